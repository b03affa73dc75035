/*
 * Checked exception for a missing record; its message is fixed.
 */
package o5.aeiou.teledata;

public class NoSuchRecordException extends Exception
{
  public String getMessage()
  {
    return "No such record record exception";
  }
}
