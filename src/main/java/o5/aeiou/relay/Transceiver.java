package o5.aeiou.relay;

/**
 * Carries messages to other users through the relay server.
 */
public interface Transceiver
{
  /**
   * Syncs with the relay at once and then every period ms, on a daemon thread when daemon is true.
   */
  void schedule(int period, boolean daemon);

  /**
   * Keeps the message for the addressee until a sync has handed it to the relay.
   */
  void post(String addressee, String message);

  /**
   * @return the relay's result strings, or null when the relay can't be reached or answers with an error
   */
  String[] callService(int id, String[] params);
}
