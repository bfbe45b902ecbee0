package B;

import android.app.Person;

/** A person shown by a notification style. */
public class b0_2 {

  private final CharSequence name;
  private final boolean important;

  b0_2(CharSequence name, boolean important) {
    this.name = name;
    this.important = important;
  }

  Person toPerson() {
    return new Person.Builder().setName(name).setImportant(important).build();
  }
}
