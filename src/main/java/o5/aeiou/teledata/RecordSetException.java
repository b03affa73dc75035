package o5.aeiou.teledata;

//! Generic exception when dealing with @ref RecordSetEngine
public class RecordSetException extends Exception
{
  /**
   * A fixed text, the same for every failure. No cause is carried.
   */
  public String getMessage(){
    return "Record set exception";
  }
}
