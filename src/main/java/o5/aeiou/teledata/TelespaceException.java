package o5.aeiou.teledata;

//! Generic exception when dealing with telespaces
public class TelespaceException extends Exception
{
  /**
   * A fixed text, the same for every failure. No cause is carried.
   */
  public String getMessage(){
    return "Telespace exception";
  }
}
