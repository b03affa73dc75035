package o5.aeiou.teledata;

/**
 * Delta interface.
 */
public interface Delta {
  // member methods
  // --------------

  /**
   * Set addressat
   * @param addressatId
   */
  void setAddressee(String addressatId);

  /**
   * Get data
   *
   * @return Data
   */
  String getData();
}
