package o5.aeiou.teledata;

import java.util.Collection;

//! Gateway to a state space
public interface Telespace{
  //! Returns the name of the telespace
  /**
   * @return The name of the telespace
   * @see getId
   */
  public String getName();

  //! Returns the id of the telespace
  /**
   * @return An id for the telespace
   * @see getName
   */
  public String getId();

  //! Returns a teledata recordset engine for the given engine name
  /**
   * @return A @ref RecordSetEngine
   */
  public RecordSetEngine getEngine(String name);

  /**
   * Used by engines for index lookup and creation, index refresh and change notification.
   */
  public Manager getManager();

  /**
   * @description returns the names of teledata engines of the telespace
   * @exception TelespaceException will be thrown out if a problem occurs
   */
  public Collection getEngineNames() throws TelespaceException;


  /**
   * Engines pass 1 with an added record, 2 with an updated record and 3 with a removed record id.
   */
  public void postDelta(int type, Object record, RecordSetEngine engine);


  public int getAccess();


  public boolean isMember(String id) throws TelespaceException;

  public void addMember(String id) throws TelespaceException;
}
