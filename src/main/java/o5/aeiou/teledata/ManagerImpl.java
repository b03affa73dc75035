/*
 * Links local telespaces, stored through a JDBC connection, with other members through a
 * Transceiver. Outgoing changes go through postDelta, which sends one DeltaImpl string to each
 * other member of the telespace. Incoming strings reach processDelta through the transceiver's
 * process override; they are applied to the named engine inside a transaction and then reported to
 * TelespaceListeners, while SPECIAL messages go straight to DeltaListeners. The class also keeps
 * per-engine registries: field indexes keyed by telespace id, and a change observer and row caches
 * keyed by telespace name.
 */
package o5.aeiou.teledata;

import at.billix.jv2.Client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import o5.aeiou.relay.PersistentRepository;
import o5.aeiou.relay.Transceiver;
import o5.aeiou.relay.TransceiverImpl;

/**
 * Manager, once and for all.
 */
public class ManagerImpl implements Manager
{
  // static attributes
  // -----------------
  public static final int SYNC_PERIOD = 5000;

  // internal attributes
  // -------------------
  protected Connection conn;
  /**
   * Built in the constructor on its own repository connection; used by postDelta, callService and
   * getTransceiver.
   */
  protected Transceiver transceiver;
  protected String userId;
  protected Collection listeners;
  protected Collection deltaListeners;
  /**
   * Key telespaceId:engineName:field to one Index, as built by getIndex and createIndex.
   */
  protected Map indexes;
  /**
   * Key telespaceId:engineName to the Set of indexes created for that engine, walked by
   * refreshIndexes.
   */
  protected Map indexSets;
  /**
   * Key telespaceName::engineName::recordId to the System.currentTimeMillis value at which
   * notifyRecordsChanged last saw the record; created lazily.
   */
  protected Map observer;
  /**
   * Key telespaceName::engineName to a per-engine map handed out by getCachedRows; created lazily.
   */
  protected Map cachedRows;
  protected Client client;

  // main method
  // -----------

  public static void main(String args[])
  {
    // Demo run with the arguments database path, user id, relay host and port; a missing or
    // non-numeric argument ends up in the outer catch.
    try
    {
      // create connection
      Class.forName("com.ihost.cs.jdbc.CloudscapeDriver");
      Connection conn = DriverManager.getConnection("jdbc:cloudscape:" + args[0]);
      conn.setAutoCommit(false);
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

      // sign into server
      Connection conn2 = DriverManager.getConnection("jdbc:cloudscape:" + args[0]);
      conn2.setAutoCommit(false);
      conn2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      // conn2 goes only to the transceiver's repository, so that repository runs on a connection
      // and transaction separate from conn.
      Manager manager = new ManagerImpl(args[1], args[2], Integer.parseInt(args[3]), conn, conn2);

      // Prints each incoming added record and then removes it locally; REMOVED notifications are
      // printed with their id.
      manager.addListener(new TelespaceListener()
      {
          @Override
          public void notify(int deltaType, Telespace tele, RecordSetEngine engine, long id)
          {
            switch (deltaType)
            {
              case Record.ADDED:
              {
                try
                {
                  Record atom = engine.getRecord(id);
                  String f1 = atom.getField("Field1");
                  String f2 = atom.getField("Field2");
                  System.out.println("> " + f1 + "_" + f2);
                  engine.removeRecord(id);
                }
                catch (RecordSetException ex)
                {
                  ex.printStackTrace();
                }
                break;
              }
            }
            if (deltaType == Record.REMOVED)
            {
              System.out.println("> removed " + id);
            }
          }
      });

      // telespace
      Telespace tele = null;
      try
      {
        tele = manager.getTelespace("test_space");
        System.out.println("Telespace: " + tele.getName());

        // engine
        RecordSetEngine engine = tele.getEngine("Test");
        System.out.println("# " + engine.getSize());
        engine.forceTransaction();
        try
        {
          // Sets Field1 of every root record to its Field2 value inside one forced transaction,
          // rolled back on any exception.
          Collection ids = engine.getRootCollection();
          System.out.println("# " + ids.size());
          for (Iterator iter = ids.iterator(); iter.hasNext();)
          {
            long id = ((Long) iter.next()).longValue();
            Record record = engine.getRecord(id);
            String field1 = record.getField("Field1");
            String field2 = record.getField("Field2");
            System.out.println(id);
            record.setField("Field1", field2);
          }
          engine.commitTransaction();
        }
        catch (Exception ex)
        {
          engine.rollbackTransaction();
          ex.printStackTrace();
        }
        // Gives the transceiver time to exchange deltas before conn is rolled back and closed.
        Thread.sleep(20000);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      conn.rollback();
      conn.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  // constructors
  // ------------

  public ManagerImpl(String userId, String host, int port, Connection conn)
  {
    // Single-connection form: the transceiver's repository shares conn with the queries in this
    // class.
    this(userId, host, port, conn, conn);
  }

  public ManagerImpl(String userId, String host, int port, Connection conn, Connection conn2)
  {
    this.conn = conn;
    this.userId = userId;

    // open connection
    this.transceiver = new TransceiverImpl(host, port, new PersistentRepository(conn2), userId)
    {
      @Override
      public boolean process(String message)
      {
        // Every message the transceiver hands over is decoded and applied by processDelta, and its
        // result is returned unchanged.
        return processDelta(message);
      }
    };

    // properties
    this.listeners = new ArrayList();
    this.deltaListeners = new ArrayList();
    this.indexes = new HashMap();
    this.indexSets = new HashMap();

    // transceiver
    if (!this.userId.startsWith("#"))
    {
      // User ids starting with "#" get no periodic schedule; every other user is scheduled with
      // SYNC_PERIOD.
      this.transceiver.schedule(SYNC_PERIOD, true);
    }
  }

  // instance methods
  // ----------------

  protected boolean processDelta(String message)
  {
    try
    {
      // The layout comes from DeltaImpl.getData: 0 type, 1 telespace id, 2 engine name, 3 record
      // id; ADDED and UPDATED add 4 version, 5 a filler and name/value pairs from 6. For example,
      // 1:sp:Test:42:3:x:Field1:a adds record 42 at version 3 with Field1 set to a.
      List delta = DeltaImpl.explodeList(message);
      int type = Integer.parseInt((String) delta.get(0));

      // special handling
      if (type == Record.SPECIAL)
      {
        // SPECIAL messages skip every database step and reach only the delta listeners, which get
        // the whole decoded list.
        notifyDeltaListeners(delta);
        return true;
      }

      String telespaceId = (String) delta.get(1);
      String engineName = (String) delta.get(2);
      long id = Long.parseLong((String) delta.get(3));

      // get infrastructure
      Telespace telespace = getTelespace(telespaceId);
      // A parse error or TelespaceException before this point falls to the outermost catch and
      // returns false without any rollback.
      RecordSetEngine engine = telespace.getEngine(engineName);

      try
      {
        // Apply and commit share one transaction, so a failure part-way is followed by
        // rollbackTransaction.
        engine.forceTransaction();
        try
        {
          switch (type)
          {
            case Record.ADDED:
            case Record.UPDATED:
            {
              // get version
              int version = Integer.parseInt((String) delta.get(4));

              // reconstruct record
              Record record = engine.createRecord();
              // Pairs start after the filler at 5. With an odd number of items the last name has
              // no value, so delta.get throws, the transaction is rolled back and false is
              // returned.
              for (int i = 6; i < delta.size(); i += 2)
              {
                record.setField((String) delta.get(i), (String) delta.get(i + 1));
              }
              // The id is set after the fields; ADDED and UPDATED both end in updateRecord with
              // the version sent by the other side.
              record.setId(id);

              // update the record
              engine.updateRecord(record, version);
              break;
            }
            case Record.REMOVED:
            {
              engine.removeRecord(id, false);
              break;
            }
          }
          engine.commitTransaction();
          // Listeners run only after the commit, so they see the applied state; an exception they
          // throw is caught below and makes this return false.
          notifyListeners(type, telespace, engine, id);
          return true;
        }
        catch (Exception ex)
        {
          System.out.println(
              "Delta kann nicht verarbeitet werden: " + telespaceId + "/" + engineName + "/" + id);
          ex.printStackTrace();
          engine.rollbackTransaction();
          return false;
        }
      }
      catch (NullPointerException nullEx)
      {
        // If getEngine returned null, forceTransaction throws NullPointerException before the
        // inner try is entered, and it is reported here.
        System.err.println("Null-Zeiger-Ausnahme im Telespace '" + telespaceId + "' in der DB-Engine '" + engineName + "'");
        return false;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }

  public String getUserId()
  {
    return this.userId;
  }

  public Telespace getTelespace(String id) throws TelespaceException
  {
    // Each call builds a new TelespaceImpl on the shared connection; nothing is cached, so two
    // calls with one id give two objects.
    return new TelespaceImpl(id, this.conn, this);
  }

  public boolean doesTelespaceExist(String id)
  {
    boolean exists = false;
    try
    {
      // Locking conn keeps this statement and its commit from interleaving with the other locked
      // queries of this class.
      synchronized (this.conn)
      {
        PreparedStatement prepStat = this.conn.prepareStatement("SELECT COUNT(*) FROM telespaces WHERE id = ?");
        prepStat.setString(1, id);
        ResultSet result = prepStat.executeQuery();
        if (result.next())
        {
          // An SQLException leaves exists false, so a database failure looks the same as a missing
          // telespace.
          exists = (result.getInt(1) > 0);
        }
        result.close();
        prepStat.close();
        this.conn.commit();
      }
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
    }
    return exists;
  }

  public Map getTelespaceMap()
  {
    Map map = new HashMap();
    try
    {
      synchronized (this.conn)
      {
        // Selects only active top-level telespaces (parent '*') that the current user belongs to,
        // mapped id to name; an SQLException gives null rather than an empty map.
        PreparedStatement prepStat = this.conn.prepareStatement("SELECT s.id, s.name FROM telespaces s, telespacemembers m WHERE s.active = 1 AND s.parent = '*' AND s.id = m.space_id AND m.member_id = ?");
        prepStat.setString(1, getUserId());
        ResultSet result = prepStat.executeQuery();
        while (result.next())
        {
          map.put(result.getString(1), result.getString(2));
        }
        result.close();
        prepStat.close();
        this.conn.commit();
        return map;
      }
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  public Member getMember(String id)
  {
    MemberImpl member = null;
    try
    {
      synchronized (this.conn)
      {
        PreparedStatement prepStat = this.conn.prepareStatement("SELECT firstname, lastname, email FROM contacts WHERE id = ?");
        prepStat.setString(1, id);
        ResultSet result = prepStat.executeQuery();
        while (result.next())
        {
          // Rows whose first name starts with "#" are skipped; if several rows match, the last
          // kept one wins, and if none is kept the result is null.
          if (!result.getString(1).startsWith("#"))
          {
            String firstName = result.getString(1);
            String lastName = result.getString(2);
            String address = result.getString(3);
            member = new MemberImpl(id, firstName, lastName, address);
          }
        }
        result.close();
        prepStat.close();
        this.conn.commit();
        return member;
      }
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
      // On failure, returns the member built from rows read before the exception, or null.
      return member;
    }
  }

  public Map getMemberMap()
  {
    Map map = new HashMap();
    try
    {
      synchronized (this.conn)
      {
        PreparedStatement prepStat = this.conn.prepareStatement("SELECT id, firstname, lastname FROM contacts");
        ResultSet result = prepStat.executeQuery();
        while (result.next())
        {
          String id = result.getString(1);
          // Ids starting with "#" are left out; each value is first and last name joined by one
          // space.
          if (!id.startsWith("#"))
          {
            String firstName = result.getString(2);
            String lastName = result.getString(3);
            map.put(id, firstName + " " + lastName);
          }
        }
        result.close();
        prepStat.close();
        this.conn.commit();
        return map;
      }
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  public Telespace createTelespace(String name) throws TelespaceException
  {
    // The id is the name plus ":" plus the current millisecond count, e.g. Team:<millis> for the
    // name Team; DeltaImpl escapes that colon when the id travels in a delta.
    String id = name + ":" + System.currentTimeMillis();
    try
    {
      synchronized (this.conn)
      {
        try
        {
          PreparedStatement prepStat = this.conn.prepareStatement("INSERT INTO telespaces (id, name, created) VALUES (?, ?, ?)");
          prepStat.setString(1, id);
          prepStat.setString(2, name);
          prepStat.setLong(3, System.currentTimeMillis());
          prepStat.executeUpdate();
          prepStat.close();

          // The creator becomes the first member, with access 1; both inserts commit together or
          // are rolled back together.
          PreparedStatement prepStat2 = this.conn.prepareStatement("INSERT INTO telespacemembers (space_id, member_id, access) VALUES (?, ?, 1)");
          prepStat2.setString(1, id);
          prepStat2.setString(2, getUserId());
          prepStat2.executeUpdate();
          prepStat2.close();
          this.conn.commit();
        }
        catch (SQLException ex)
        {
          this.conn.rollback();
          // Rethrown to the outer catch, which turns it into a TelespaceException.
          throw ex;
        }
        return getTelespace(id);
      }
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
      throw new TelespaceException();
    }
  }

  public void postDelta(int type, Object obj, RecordSetEngine engine)
  {
    try
    {
      // Every member of the engine's telespace except the current user receives the delta.
      PreparedStatement prepStat = this.conn.prepareStatement("SELECT member_id FROM telespacemembers WHERE space_id = ? AND member_id <> ?");
      prepStat.setString(1, engine.getTelespace().getId());
      prepStat.setString(2, getUserId());
      ResultSet result = prepStat.executeQuery();
      Collection addressees = new ArrayList();
      while (result.next())
      {
        addressees.add(result.getString(1));
      }
      prepStat.close();

      // post delta
      Delta delta = new DeltaImpl(type, obj, engine);
      // One DeltaImpl serves all addressees; getData builds the same string each time because the
      // addressee is not part of it.
      for (Iterator iter = addressees.iterator(); iter.hasNext();)
      {
        String addressee = (String) iter.next();
        delta.setAddressee(addressee);
        this.transceiver.post(addressee, delta.getData());
      }
    }
    catch (SQLException ex)
    {
      // On a database error no addressee gets the delta, and the caller is not told.
      ex.printStackTrace();
    }
  }

  public void addListener(TelespaceListener listener)
  {
    synchronized (this.listeners)
    {
      // Locked against notifyListeners, which iterates the same list under the same lock.
      this.listeners.add(listener);
    }
  }

  public void addDeltaListener(DeltaListener listener)
  {
    synchronized (this.deltaListeners)
    {
      this.deltaListeners.add(listener);
    }
  }

  protected void notifyListeners(int deltaType, Telespace tele, RecordSetEngine engine, long id)
  {
    synchronized (this.listeners)
    {
      for (Iterator iter = this.listeners.iterator(); iter.hasNext();)
      {
        TelespaceListener listener = (TelespaceListener) iter.next();
        // Listeners are called in registration order while the lock is held.
        listener.notify(deltaType, tele, engine, id);
      }
    }
  }

  protected void notifyDeltaListeners(List delta)
  {
    synchronized (this.deltaListeners)
    {
      for (Iterator iter = this.deltaListeners.iterator(); iter.hasNext();)
      {
        DeltaListener listener = (DeltaListener) iter.next();
        listener.notify(delta);
      }
    }
  }

  public Index getIndex(RecordSetEngine engine, String field)
  {
    StringBuffer buf = new StringBuffer();
    // Builds telespaceId:engineName:field, the key createIndex stores under; null means no index
    // was created for that field.
    buf.append(engine.getTelespace().getId()).append(":");
    buf.append(engine.getName()).append(":");
    buf.append(field);
    return (Index) this.indexes.get(buf.toString());
  }

  public Index createIndex(RecordSetEngine engine, String field)
  {
    StringBuffer indexBuf = new StringBuffer();
    indexBuf.append(engine.getTelespace().getId()).append(":");
    indexBuf.append(engine.getName()).append(":");
    indexBuf.append(field);
    StringBuffer setBuf = new StringBuffer();
    setBuf.append(engine.getTelespace().getId()).append(":");
    setBuf.append(engine.getName());
    IndexImpl index = new IndexImpl(engine, field);
    // A second createIndex for the same field replaces the entry here.
    this.indexes.put(indexBuf.toString(), index);
    // The engine-level set lets refreshIndexes reach every index of one engine without knowing the
    // field names.
    Set indexes = (Set) this.indexSets.get(setBuf.toString());
    if (indexes == null)
    {
      indexes = new HashSet();
      this.indexSets.put(setBuf.toString(), indexes);
    }
    indexes.add(index);
    return index;
  }

  /**
   * For a changed record, each index of its engine refiles the record under its current field
   * value.
   */
  public void refreshIndexes(Record record)
  {
    RecordSetEngine engine = record.getEngine();
    StringBuffer setBuf = new StringBuffer();
    setBuf.append(engine.getTelespace().getId()).append(":");
    setBuf.append(engine.getName());
    Set indexes = (Set) this.indexSets.get(setBuf.toString());
    if (indexes != null)
    {
      for (Iterator iter = indexes.iterator(); iter.hasNext();)
      {
        Index index = (Index) iter.next();
        index.refresh(record);
      }
    }
  }

  /**
   * For a removed id, each index of the engine drops the id from its value set.
   */
  public void refreshIndexes(RecordSetEngine engine, long id)
  {
    StringBuffer setBuf = new StringBuffer();
    setBuf.append(engine.getTelespace().getId()).append(":");
    setBuf.append(engine.getName());
    Set indexes = (Set) this.indexSets.get(setBuf.toString());
    if (indexes != null)
    {
      for (Iterator iter = indexes.iterator(); iter.hasNext();)
      {
        Index index = (Index) iter.next();
        index.refresh(engine, id);
      }
    }
  }

  public void notifyRecordsChanged(RecordSetEngine engine, Collection ids)
  {
    if (this.observer == null)
    {
      this.observer = new HashMap();
    }
    synchronized (this.observer)
    {
      StringBuffer buf = new StringBuffer();
      // Keys use the telespace name and engine name, matching hasBeenChanged and getCachedRows but
      // not the id-based index keys.
      buf.append(engine.getTelespace().getName()).append("::");
      buf.append(engine.getName()).append("::");
      // All ids passed in one call get the same timestamp.
      Long ts = new Long(System.currentTimeMillis());
      for (Iterator iter = ids.iterator(); iter.hasNext();)
      {
        Object id = iter.next();
        this.observer.put(buf.toString() + id, ts);
      }
    }
  }

  public void clearObserver()
  {
    if (this.observer == null)
    {
      this.observer = new HashMap();
    }
    synchronized (this.observer)
    {
      this.observer.clear();
    }
  }

  public boolean hasBeenChanged(RecordSetEngine engine, long id, long timestamp)
  {
    if (this.observer != null)
    {
      synchronized (this.observer)
      {
        StringBuffer buf = new StringBuffer();
        buf.append(engine.getTelespace().getName()).append("::");
        buf.append(engine.getName()).append("::");
        buf.append(id);
        Long ts = (Long) this.observer.get(buf.toString());
        // Returns true only when the record was marked at or after timestamp. For example, if it
        // was marked at 1000, asking with 900 gives true and asking with 1100 gives false.
        // Unmarked ids, and a missing observer, give false.
        if ((ts == null) || (ts.longValue() < timestamp))
        {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  public Map getCachedRows(RecordSetEngine engine)
  {
    if (this.cachedRows == null)
    {
      this.cachedRows = new HashMap();
    }
    StringBuffer buf = new StringBuffer();
    buf.append(engine.getTelespace().getName()).append("::");
    buf.append(engine.getName());
    Map map = (Map) this.cachedRows.get(buf.toString());
    if (map == null)
    {
      map = new HashMap();
      // Returns the stored map itself, created empty on first request, so callers fill and read
      // the cache directly.
      this.cachedRows.put(buf.toString(), map);
    }
    return map;
  }

  public String[] callService(int id, String[] params)
  {
    return this.transceiver.callService(id, params);
  }

  public void callServiceInThread(final int id, final String[] params, final ServiceRunnable service)
  {
    (new Thread(new Runnable()
    {
        // Each call gets its own new thread, and perform or failed runs on that thread; a null
        // result from callService counts as failure.
        public void run()
        {
          String[] result = callService(id, params);
          if (result != null)
          {
            service.perform(result);
          }
          else
          {
            service.failed();
          }
        }
    })).start();
  }

  public Connection getConnection()
  {
    // The same connection that the queries in this class lock on.
    return this.conn;
  }

  public void setClient(Client client)
  {
    this.client = client;
  }

  public Client getClient()
  {
    return this.client;
  }

  public Transceiver getTransceiver()
  {
    return this.transceiver;
  }
}
