package notification;

/** Person builder: name, and whether the person is important. */
public class PersonBuilder {

  public CharSequence name;
  public boolean important;

  public Person build() {
    return new Person(name, important);
  }
}
