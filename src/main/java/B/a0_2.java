package B;

/** Person builder: a is the name, f marks the person as important. */
public class a0_2 {

  public CharSequence a;
  public boolean f;

  public b0_2 a() {
    return new b0_2(a, f);
  }
}
