package o5.aeiou.teledata;

import java.util.List;

/**
 * DeltaListener interface.
 */
public interface DeltaListener {
  /**
   * Notify Listener
   */
  void notify(List delta);
}
