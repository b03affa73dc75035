package o5.aeiou.teledata;

import at.billix.jv2.Client;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

import o5.aeiou.relay.Transceiver;

/**
 * Manager interface.
 */
public interface Manager {
  // member methods
  // --------------

  /**
   * Get the id of the current user
   * @return UserId
   */
  String getUserId();

  /**
   * Get telespace with id
   * @param id TelespaceId
   * @return Telespace
   */
  Telespace getTelespace(String id) throws TelespaceException;

  /**
   * Does a telespace with a given id exist?
   */
  boolean doesTelespaceExist(String id);

  /**
   * Get the telespace map.
   * @return Map
   */
  Map getTelespaceMap();

  /**
   * Get the member map.
   * @return Map
   */
  Map getMemberMap();

  /**
   * Get member from a given id
   *
   * @param id Don id
   * @return Member, or <code>null</code> if there is no member with this id
   */
  Member getMember(String id);

  /**
   * Post delta in telespace
   */
  void postDelta(int type, Object obj, RecordSetEngine engine);

  /**
   * Add a listent to telespace
   * @param listener TelespaceListener
   */
  void addListener(TelespaceListener listener);

  /**
   * Add a delta listener to telespace
   * @param deltaListener
   */
  void addDeltaListener(DeltaListener deltaListener);

  Index getIndex(RecordSetEngine engine, String field);

  Index createIndex(RecordSetEngine engine, String field);

  void refreshIndexes(Record record);

  public void refreshIndexes(RecordSetEngine recordSetEngine, long id);

  public void notifyRecordsChanged(RecordSetEngine engine, Collection ids);

  public void clearObserver();

  public boolean hasBeenChanged(RecordSetEngine engine, long id, long timestamp);

  public Map getCachedRows(RecordSetEngine engine);

  public String[] callService(int id, String[] params);

  public void callServiceInThread(int id, String[] params, ServiceRunnable service);

  public Transceiver getTransceiver();

  Connection getConnection();

  void setClient(Client client);

  Client getClient();

  Telespace createTelespace(String name) throws TelespaceException;
}
