/*
 * Holds a contact's id and names as given; getFullName joins first and last name with one space,
 * so Jana and Muster give "Jana Muster".
 */
package o5.aeiou.teledata;

/**
 * A contact, as getMember reads it from the contacts table.
 */
public class MemberImpl implements Member {
  protected String id;
  protected String firstName;
  protected String lastName;
  protected String address;

  public MemberImpl(String id, String firstName, String lastName, String address) {
    this.id = id;
    this.firstName = firstName;
    this.lastName = lastName;
    this.address = address;
  }

  public String getFullName() {
    return this.firstName + " " + this.lastName;
  }

  public String getId() {
    return this.id;
  }
}
