/*
 * A callback with one method for a run with text arguments and one for failure.
 */
package o5.aeiou.teledata;

public interface ServiceRunnable{
  public void perform(String[] argsText);
  public void failed();
}
