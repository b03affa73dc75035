package o5.aeiou.teledata;

/**
 * Member interface.
 */
public interface Member {

  // member methods
  // --------------

  /**
   * Get the full name of this member.
   * @return FullName
   */
  String getFullName();

  /**
   * Get the id of this member
   * @return Id
   */
  String getId();
}
