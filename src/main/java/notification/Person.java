/*
 * Holds a name and an importance flag, built by PersonBuilder through the package-private
 * constructor, and converts them to a framework Person.
 */
package notification;

/** A person shown by a notification style. */
public class Person {

  private final CharSequence name;
  private final boolean important;

  Person(CharSequence name, boolean important) {
    this.name = name;
    this.important = important;
  }

  android.app.Person toPerson() {
    return new android.app.Person.Builder().setName(name).setImportant(important).build();
  }
}
