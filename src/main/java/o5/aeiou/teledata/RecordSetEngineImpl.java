/*
 * Stores versioned records of one named engine within one telespace in the records and
 * recordfields tables, over one shared JDBC connection. Each method that runs SQL itself locks on
 * the connection object, and it commits or rolls back on its own unless startTransaction has
 * opened a transaction, which commitTransaction or rollbackTransaction then ends. An update never
 * edits a row in place: it unpublishes the current row and inserts a new one with a fresh object
 * id and a higher version, which is why reads filter on published = 1 and conflict = 0. Writes
 * refresh the manager's indexes, post deltas to the telespace and then run the listeners
 * registered for that action.
 */
package o5.aeiou.teledata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//! Implementation of a record set engine
/**
 * This class is the generic implementation of a @ref RecordSetEngine.
 */
public class RecordSetEngineImpl implements RecordSetEngine{
  //! The name of the engine
  protected String name;

  //! The database connection
  /**
   * @remark Note that mulitaccess to the database is currently mutual exclusive using
   * a simple java mutex mechanism
   */
  protected Connection conn;

  //! The @ref Telespace this engine is attached to
  protected Telespace space;

  //! %Transaction flag
  /**
   * This flag indicates that all operation on the set are performed in
   * the given transaction. It is set with the method @ref startTransaction
   */
  protected boolean transaction = false;


  /**
   * Ids of records updated since the last startTransaction, handed to the manager on commit; it
   * stays null until the first startTransaction, so updateRecord checks it before adding.
   */
  protected Set changed;

  /**
   * Maps an action code, boxed as Integer, to a HashSet of Runnables, so registering the same
   * Runnable twice for one action keeps a single entry.
   */
  protected Map listeners;


  //! %Engine constructor
  public RecordSetEngineImpl(String name, Telespace space, Connection conn){
    this.name = name;
    this.conn = conn;
    this.space = space;
    this.listeners = new HashMap();
  }

  /**
   * Registers r once for each action in the array.
   */
  public void addListener(int[] actions, Runnable r){
    for(int a = 0; a < actions.length; a++){
      addListener(actions[a], r);
    }
  }

  public void addListener(int action, Runnable r){
    // Integer keys compare by value, so a freshly boxed key finds the entry created by an earlier
    // call.
    Collection c = (Collection)listeners.get(new Integer(action));
    if(c == null){
      c = new HashSet();
      listeners.put(new Integer(action), c);
    }
    c.add(r);
  }

  /**
   * Listeners run synchronously on the caller's thread while it still holds the lock on conn; a
   * listener that throws lands in the caller's catch block and surfaces as a RecordSetException.
   */
  protected void notifyListeners(int action){
    Collection c = (Collection)listeners.get(new Integer(action));
    if(c != null){
      Iterator i = c.iterator();
      while(i.hasNext()){
	Runnable r = (Runnable)i.next();
	r.run();
      }
    }
  }

  public Connection getConnection(){
    return conn;
  }

  public String getName(){
    return name;
  }

  public Telespace getTelespace(){
    return space;
  }

  /**
   * Retries startTransaction every 100 ms, printing a wait message each time, so it blocks for as
   * long as another transaction stays open; an interrupt only prints a trace and the loop keeps
   * waiting.
   */
  public void forceTransaction(){
    while(!startTransaction()){
      System.out.println("Warte auf Transaktion");
      try{
	Thread.sleep(100);
      }
      catch(InterruptedException e){
	e.printStackTrace();
      }
    }
  }

  /**
   * Only one transaction can be open per engine: a second call returns false and leaves the open
   * one alone, otherwise the changed set starts empty.
   */
  public boolean startTransaction(){
    synchronized(conn){
      if(transaction){
	return false;
      }
      transaction = true;
      changed = new HashSet();
      return true;
    }
  }

  public void commitTransaction() throws RecordSetException{
    synchronized(conn){
      try{
	// The flag is cleared before the commit, so if commit throws, the engine is no longer in a
	// transaction.
	transaction = false;
	conn.commit();
	// The collected ids reach the manager only after the commit succeeded.
	getTelespace().getManager().notifyRecordsChanged(this, changed);
      }
      catch(SQLException e){
	e.printStackTrace();
	throw new RecordSetException();
      }
    }
  }

  public void rollbackTransaction() throws RecordSetException{
    synchronized(conn){
      try{
	// changed is left as it is; the next startTransaction replaces it.
	transaction = false;
	conn.rollback();
      }
      catch(SQLException e){
	e.printStackTrace();
	throw new RecordSetException();
      }
    }
  }

  public boolean checkTransaction(){
    return transaction;
  }



  public Record createRecord(){
    // The record is only tied to this engine; nothing is stored until addRecord.
    return new RecordImpl(this, conn);
  }

  /**
   * 
   * @return the ids of the engine's published records that are not in conflict
   */
  public Collection getCollection() throws RecordSetException{
    Collection collection = new ArrayList();
    try{
	synchronized(conn){
	  try{
	    PreparedStatement stmt = conn.prepareStatement("SELECT record_id FROM records WHERE space_id = ? AND engine = ? AND published = 1 AND conflict = 0");
	    stmt.setString(1, getTelespace().getId());
	    stmt.setString(2, getName());

	    ResultSet rs = stmt.executeQuery();
	    while(rs.next()){
	      collection.add(new Long(rs.getLong(1)));
	    }
	    stmt.close();
	    // Outside a transaction the read closes its own database transaction; inside one, ending
	    // it is left to commitTransaction or rollbackTransaction.
	    if(!transaction){
	      conn.commit();
	    }
	  }
	  catch(Exception e){
	    if(!transaction){
	      conn.rollback();
	    }
	    throw new RecordSetException();
	  }
	}
      }
      catch(SQLException e){
	// Reached only when the rollback in the inner catch itself fails, because every other error is
	// already wrapped in a RecordSetException there.
	e.printStackTrace();
	throw new RecordSetException();
      }
      return collection;
    }

    /**
     * Same query as getCollection, limited to rows whose parent_id is 0.
     */
    public Collection getRootCollection() throws RecordSetException{
      Collection collection = new ArrayList();
      try{
	synchronized(conn){
	  try{
	    PreparedStatement stmt = conn.prepareStatement("SELECT record_id FROM records WHERE space_id = ? AND engine = ? AND published = 1 AND conflict = 0 AND parent_id = 0");
	    stmt.setString(1, getTelespace().getId());
	    stmt.setString(2, getName());

	    ResultSet rs = stmt.executeQuery();
	    while(rs.next()){
	      collection.add(new Long(rs.getLong(1)));
	    }
	    stmt.close();
	    if(!transaction){
	      conn.commit();
	    }
	  }
	  catch(Exception e){
	    if(!transaction){
	      conn.rollback();
	    }
	    throw new RecordSetException();
	  }
	}
      }
      catch(SQLException e){
	e.printStackTrace();
	throw new RecordSetException();
      }
      return collection;
    }

    /**
     * A parent of 0 yields the same ids as getRootCollection.
     */
    public Collection getChildrenCollection(long parent) throws RecordSetException{
      Collection collection = new ArrayList();
      try{
	synchronized(conn){
	  try{
	    PreparedStatement stmt = conn.prepareStatement("SELECT record_id FROM records WHERE space_id = ? AND engine = ? AND published = 1 AND conflict = 0 AND parent_id = ?");
	    stmt.setString(1, getTelespace().getId());
	    stmt.setString(2, getName());
	    stmt.setLong(3, parent);

	    ResultSet rs = stmt.executeQuery();
	    while(rs.next()){
	      collection.add(new Long(rs.getLong(1)));
	    }
	    stmt.close();
	    if(!transaction){
	      conn.commit();
	    }
	  }
	  catch(Exception e){
	    if(!transaction){
	      conn.rollback();
	    }
	    throw new RecordSetException();
	  }
	}
      }
      catch(SQLException e){
	e.printStackTrace();
	throw new RecordSetException();
      }
      return collection;
    }

  /**
   * Each id is resolved with its own getRecord query, and getRecord returns null for an id
   * unpublished in the meantime, so the result can contain nulls.
   */
  public Collection getRecordCollectionWithField(String fieldName, String fieldValue) throws RecordSetException{
    Collection collection = new ArrayList();
    Collection rcollection = getCollectionWithField(fieldName, fieldValue);
    Iterator i = rcollection.iterator();
    while(i.hasNext()){
      collection.add(this.getRecord(((Long)i.next()).longValue()));
    }
    return collection;
  }

  public Collection getCollectionWithField(String fieldName, String fieldValue) throws RecordSetException{
    // The manager's index for this field is created on first use and reused afterwards.
    Index index = getTelespace().getManager().getIndex(this, fieldName);
    if(index == null){
      index = getTelespace().getManager().createIndex(this, fieldName);
    }
    return index.getCollection(fieldValue);
  }

  public Collection getCollectionWithFields(String fieldName, String fieldValue) throws RecordSetException{
    // Names and values are paired by position: a value list shorter than the name list makes
    // i2.next() throw NoSuchElementException, and surplus values are ignored.
    Collection names = DeltaImpl.explodeList(fieldName);
    Collection values = DeltaImpl.explodeList(fieldValue);

    Iterator i1 = names.iterator();
    Iterator i2 = values.iterator();

    Index[] indexes = new Index[names.size()];
    String[] fvalues = new String[names.size()];

    int g = 0;
    while(i1.hasNext()){
      String f = (String)i1.next();
      String v = (String)i2.next();
      Index index = getTelespace().getManager().getIndex(this, f);
      if(index == null){
	index = getTelespace().getManager().createIndex(this, f);
      }
      indexes[g] = index;
      fvalues[g] = v;
      g++;
    }

    Collection collection = new ArrayList();
    // Keeps the published, non-conflicting ids that appear under every name and value pair, an AND
    // of all pairs; with an empty name list every id from getCollection matches.
    Collection rcollection = getCollection();
    Iterator j = rcollection.iterator();
    while(j.hasNext()){
      Long id = (Long)j.next();
      boolean matches = true;
      for(int h = 0; h < indexes.length; h++){
	// The index is asked again for every id and field, so 100 ids and 2 fields take up to 200
	// lookups, fewer when break stops at the first miss.
	if(!(indexes[h].getCollection(fvalues[h]).contains(id))){
	  matches = false;
	  break;
	}
      }
      if(matches){
	collection.add(id);
      }
    }
    return collection;
  }

  /**
   * Retrieves a single record from the database identified by this
   * record's id.
   * @param id the id of the requested record
   * @return the matching @ref Record, or null, if the given id
   * doesn't exist, or the record has not been published, or is in conflict state
   */  public Record getRecord(long id) throws RecordSetException{
    Record record = null;
    try{
      synchronized(conn){
	try{
	  PreparedStatement stmt = conn.prepareStatement("SELECT object_id, parent_id FROM records WHERE record_id = ? AND space_id = ? AND engine = ? AND published = 1 AND conflict = 0");
	  stmt.setLong(1, id);
	  stmt.setString(2, getTelespace().getId());
	  stmt.setString(3, getName());

	  ResultSet rs = stmt.executeQuery();
	  if(rs.next()){
	    record = new RecordImpl(id, rs.getInt(1), this, conn);
	    record.setParentId(rs.getLong(2));
	  }
	  stmt.close();
	  if(!transaction){
	    conn.commit();
	  }
	  // READ listeners fire even when no row matched and null is returned.
	  notifyListeners(Record.READ);
	}
	catch(Exception e){
	  if(!transaction){
	    conn.rollback();
	  }
	  throw new RecordSetException();
	}
      }
    }
    catch(SQLException e){
      e.printStackTrace();
      throw new RecordSetException();
    }
    return record;
  }

  //! Removes the given record
  /**
   * @param id the id of the record in question
   * @description This method doesn't really remove the requested @ref Record, but
   *  simply marks it as an unpublished, deleted entry.
   * @exception RecordSetException will be thrown out of general problems connecting
   * to the database.
   */
  public void removeRecord(long id) throws RecordSetException{
    removeRecord(id, true);
  }

    /**
     * Marks only the currently published version as deleted; a repeated call matches no row, yet
     * indexes are still refreshed and REMOVED listeners still run, while propagate false only
     * suppresses the delta.
     */
    public void removeRecord(long id, boolean propagate) throws RecordSetException{
    try{
      synchronized(conn){
	try{
	  PreparedStatement stmt = conn.prepareStatement("UPDATE records SET published = 0, deleted = 1 WHERE record_id = ? AND space_id = ? AND engine = ? AND published = 1");
	  stmt.setLong(1, id);
	  stmt.setString(2, getTelespace().getId());
	  stmt.setString(3, getName());
	  stmt.executeUpdate();
	  stmt.close();
	  getTelespace().getManager().refreshIndexes(this, id);
	  if(propagate){
	    // The delta carries only the id, boxed as Long, because the row is no longer readable.
	    postDelta(Record.REMOVED, new Long(id));
	  }
	  if(!transaction){
	    conn.commit();
	  }

	  notifyListeners(Record.REMOVED);
	}
	catch(Exception e){
	  if(!transaction){
	    conn.rollback();
	  }
	  e.printStackTrace();
	  throw new RecordSetException();
	}
      }
    }
    catch(SQLException e){
      e.printStackTrace();
      throw new RecordSetException();
    }
  }

  /**
   * Stores the given record as a new record with version 1 and
   * assigns it a fresh id and object id.
   */
  public void addRecord(Record record) throws RecordSetException{
    try{
      synchronized(conn){
	try{
	  // Current millis shifted left by two bits, ORed with a random number below 10000 masked to
	  // its low two bits; millis 1000 and random 4567 give 4000 | 3 = 4003, so two adds in the
	  // same millisecond differ only in those bits.
	  long id = System.currentTimeMillis()<<2 | ((long)(Math.random() * 10000))&3;
	  // Object ids are the maximum over the whole table plus one, across all spaces and engines;
	  // on an empty table MAX is NULL, getInt returns 0 and oid becomes 1.
	  PreparedStatement stmt1 = conn.prepareStatement("SELECT MAX(object_id) FROM records");
	  ResultSet rs = stmt1.executeQuery();
	  int oid = 1;
	  if(rs.next()){
	    oid = rs.getInt(1) + 1;
	  }
	  stmt1.close();

	  // A new record starts at version 1, published, not deleted, with publicaccess 1, no
	  // conflict, and equal created and modified times.
	  PreparedStatement stmt = conn.prepareStatement("INSERT INTO records (space_id, record_id, engine, parent_id, object_id, version, published, deleted, publicaccess, conflict, created, modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	  stmt.setString(1, getTelespace().getId());
	  stmt.setLong(2, id);
	  stmt.setString(3, getName());
	  stmt.setLong(4, record.getParentId());
	  stmt.setInt(5, oid);
	  stmt.setInt(6, 1);
	  stmt.setInt(7, 1);
	  stmt.setInt(8, 0);
	  stmt.setInt(9, 1);
	  stmt.setInt(10, 0);
	  long current = System.currentTimeMillis();
	  stmt.setLong(11, current);
	  stmt.setLong(12, current);
	  stmt.executeUpdate();
	  stmt.close();

	  Collection fields = record.getFieldNames();
	  for(Iterator i = fields.iterator(); i.hasNext(); ){
	    String name = (String)i.next();
	    String value = record.getField(name);

	    // Each field becomes one recordfields row keyed by the object id, stored with indexed 0.
	    PreparedStatement stmt2 = conn.prepareStatement("INSERT INTO recordfields (object_id, name, indexed, content) VALUES (?, ?, ?, ?)");
	    stmt2.setInt(1, oid);
	    stmt2.setString(2, name);
	    stmt2.setInt(3, 0);
	    stmt2.setString(4, value);
	    stmt2.executeUpdate();
	    stmt2.close();
	  }

	  // The record object gets its id, object id and version only after all inserts succeeded, so
	  // a failure leaves its old values in place.
	  record.setId(id);
	  record.setObjectId(oid);
	  record.setVersion(1);
	  getTelespace().getManager().refreshIndexes(record);
	  postDelta(Record.ADDED, record);
	  if(!transaction){
	    conn.commit();
	  }

	  notifyListeners(Record.ADDED);
	}
	catch(Exception e){
	  if(!transaction){
	    conn.rollback();
	  }
	  throw new RecordSetException();
	}
      }
    }
    catch(SQLException e){
      e.printStackTrace();
      throw new RecordSetException();
    }
  }

  public void updateRecord(Record record) throws RecordSetException{
    // Computes the next version and posts an UPDATED delta.
    updateRecord(record, true);
  }

  public void updateRecord(Record record,  int version) throws RecordSetException{
    // Stores the given version as it is and posts no delta.
    updateRecord(record, false, version);
  }

  public void updateRecord(Record record, boolean propagate) throws RecordSetException{
    updateRecord(record, propagate, -1);
  }

  /**
   * The unread column holds the inverse of the flag, so read true stores 0; only the published row
   * is updated, and a later updateRecord inserts a row that does not set unread.
   */
  public void markAsRead(long id, boolean read) throws RecordSetException{
    try{
      synchronized(conn){
	try{
	  PreparedStatement stmt = conn.prepareStatement("UPDATE records SET unread = ? WHERE record_id = ? AND space_id = ? AND engine = ? AND published = 1");
	  stmt.setInt(1, read?0:1);
	  stmt.setLong(2, id);
	  stmt.setString(3, getTelespace().getId());
	  stmt.setString(4, getName());
	  stmt.executeUpdate();
	  stmt.close();
	  if(!transaction){
	    conn.commit();
	  }
	}
	catch(Exception e){
	  if(!transaction){
	    conn.rollback();
	  }
	  e.printStackTrace();
	  throw new RecordSetException();
	}
      }
    }
    catch(SQLException e){
      e.printStackTrace();
      throw new RecordSetException();
    }
  }

  /**
   * Returns true when unread is 0 and false only when it is 1; unlike getRecord, conflicting rows
   * are not filtered out.
   */
  public boolean isRead(long id) throws RecordSetException, NoSuchRecordException{
    try{
      synchronized(conn){
	try{
	  PreparedStatement stmt = conn.prepareStatement("SELECT unread FROM records WHERE record_id = ? AND space_id = ? AND engine = ? AND published = 1");
	  stmt.setLong(1, id);
	  stmt.setString(2, getTelespace().getId());
	  stmt.setString(3, getName());

	  ResultSet rs = stmt.executeQuery();
	  int u = -1;
	  if(rs.next()){
	    u = rs.getInt(1);
	  }
	  rs.close();
	  stmt.close();
	  if(!transaction){
	    conn.commit();
	  }
	  // u stays -1 only when no published row matched.
	  if(u == -1){
	    throw new NoSuchRecordException();
	  }
	  else if(u == 1){
	    return false;
	  }
	  else{
	    return true;
	  }
	}
	catch(NoSuchRecordException e){
	  // Caught separately so the generic catch below does not turn it into a RecordSetException;
	  // the commit above has already run.
	  throw e;
	}
	catch(Exception e){
	  if(!transaction){
	    conn.rollback();
	  }
	  e.printStackTrace();
	  throw new RecordSetException();
	}
      }
    }
    catch(SQLException e){
      e.printStackTrace();
      throw new RecordSetException();
    }
  }

  protected void updateRecord(Record record, boolean propagate, int version) throws RecordSetException{
    try{
      synchronized(conn){
	try{
	  // MAX counts unpublished versions too, so stored versions 1 and 2 give v = 3, and a record
	  // id with no rows gives NULL, read as 0, so v = 1.
	  PreparedStatement stmt2 = conn.prepareStatement("SELECT MAX(version) FROM records WHERE record_id = ? AND space_id = ? AND engine = ?");
	  stmt2.setLong(1, record.getId());
	  stmt2.setString(2, getTelespace().getId());
	  stmt2.setString(3, getName());
	  ResultSet rs2 = stmt2.executeQuery();
	  int v = 1;
	  if(rs2.next()){
	    v = rs2.getInt(1) + 1;
	  }
	  stmt2.close();
	  // A given version, such as one that a delta carries, is stored as it is.
	  if(version != -1){
	    v = version;
	  }

	  // The previous row is unpublished rather than changed, so its object id and fields remain as
	  // an older version; a removed record gets a new published row with deleted 0.
	  PreparedStatement stmt3 = conn.prepareStatement("UPDATE records SET published = 0 WHERE record_id = ? AND space_id = ? AND engine = ? AND published = 1");
	  stmt3.setLong(1, record.getId());
	  stmt3.setString(2, getTelespace().getId());
	  stmt3.setString(3, getName());
	  stmt3.executeUpdate();
	  stmt3.close();

	  PreparedStatement stmt1 = conn.prepareStatement("SELECT MAX(object_id) FROM records");
	  ResultSet rs = stmt1.executeQuery();
	  int oid = 1;
	  if(rs.next()){
	    oid = rs.getInt(1) + 1;
	  }
	  stmt1.close();

	  PreparedStatement stmt = conn.prepareStatement("INSERT INTO records (space_id, record_id, engine, parent_id, object_id, version, published, deleted, publicaccess, conflict, created, modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	  stmt.setString(1, getTelespace().getId());
	  stmt.setLong(2, record.getId());
	  stmt.setString(3, getName());
	  stmt.setLong(4, record.getParentId());
	  stmt.setInt(5, oid);
	  stmt.setInt(6, v);
	  stmt.setInt(7, 1);
	  stmt.setInt(8, 0);
	  stmt.setInt(9, 1);
	  stmt.setInt(10, 0);
	  long current = System.currentTimeMillis();
	  stmt.setLong(11, current);
	  stmt.setLong(12, current);
	  stmt.executeUpdate();
	  stmt.close();

	  Collection fields = record.getFieldNames();
	  for(Iterator i = fields.iterator(); i.hasNext(); ){
	    String name = (String)i.next();
	    String value = record.getField(name);

	    PreparedStatement stmt4 = conn.prepareStatement("INSERT INTO recordfields (object_id, name, indexed, content) VALUES (?, ?, ?, ?)");
	    stmt4.setInt(1, oid);
	    stmt4.setString(2, name);
	    stmt4.setInt(3, 0);
	    stmt4.setString(4, value);
	    stmt4.executeUpdate();
	    stmt4.close();
	  }

	  // Sets the id to its own value, leaving it unchanged.
	  record.setId(record.getId());
	  record.setObjectId(oid);
	  record.setVersion(v);
	  getTelespace().getManager().refreshIndexes(record);
	  if(propagate){
	    postDelta(Record.UPDATED, record);
	  }
	  // Ids are collected only once startTransaction has created the set.
	  if(changed != null){
	    changed.add(new Long(record.getId()));
	  }
	  if(!transaction){
	    conn.commit();
	  }

	  notifyListeners(Record.UPDATED);
	}
	catch(Exception e){
	  if(!transaction){
	    conn.rollback();
	  }
	  e.printStackTrace();
	  throw new RecordSetException();
	}
      }
    }
    catch(SQLException e){
      e.printStackTrace();
      throw new RecordSetException();
    }
  }

  public int getSize() throws RecordSetException{
    int size = -1;
    try{
      synchronized(conn){
	try{
	  PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(record_id) FROM records WHERE space_id = ? AND engine = ? AND published = 1 AND conflict = 0");
	  stmt.setString(1, getTelespace().getId());
	  stmt.setString(2, getName());

	  ResultSet rs = stmt.executeQuery();
	  // Set to 0 before reading, so the -1 start value is never returned; failures throw instead.
	  size = 0;
	  if(rs.next()){
	    size = rs.getInt(1);
	  }
	  stmt.close();
	  if(!transaction){
	    conn.commit();
	  }
	}
	catch(Exception e){
	  if(!transaction){
	    conn.rollback();
	  }
	  throw new RecordSetException();
	}
      }
    }
    catch(SQLException e){
      e.printStackTrace();
      throw new RecordSetException();
    }
    return size;
  }

  /**
   * content is the Record for ADDED and UPDATED and the boxed id for REMOVED; the telespace
   * receives this engine as the source.
   */
  protected void postDelta(int type, Object content){
    getTelespace().postDelta(type, content, this);
  }

  /**
   * Re-posts every visible record as an UPDATED delta inside one transaction, waiting for it
   * through forceTransaction; each getRecord also fires READ listeners, and errors are printed,
   * not rethrown.
   */
  public void postRecords(){
    try{
      forceTransaction();
      try{
	Iterator i = getCollection().iterator();
	while(i.hasNext()){
	  Long id = (Long)i.next();
	  postDelta(Record.UPDATED, getRecord(id.longValue()));
	}
	commitTransaction();
      }
      catch(Exception e){
	// Rolls back after any failure while posting; a failing rollback is caught by the outer block
	// and only printed.
	rollbackTransaction();
	e.printStackTrace();
      }
    }
    catch(RecordSetException e){
      e.printStackTrace();
    }
  }

  public View getView(Collection collection){
    // Binds the given id collection to this engine as a ViewImpl.
    return new ViewImpl(this, collection);
  }
}
