/*
 * Holds one record's fields as strings and loads them lazily from the recordfields table, keyed by
 * the object id. It also tracks which field names are available, loaded, changed or unchanged. A
 * constructor given an id other than -1 runs init, which lists the field names and reads the
 * version. getField then loads each field's content on first access, inside an engine transaction
 * that it opens and commits itself when none is open. setField with change marking compares
 * against the current value, so only a real difference moves a name from unchanged to changed.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordImpl implements Record
{
  protected long id;
  protected long parentId;
  protected int objectId;
  protected int version;

  protected Connection conn;
  protected RecordSetEngine engine;

  protected Map fields;
  /**
   * avail holds every known name, and loaded holds the names whose content is already in fields. A
   * name added to changed is removed from unchanged.
   */
  protected Set changed, unchanged, loaded, avail;

  public int getVersion() { return version; }
  public void setVersion(int version) { this.version = version; }
  public long getParentId() { return parentId; }
  public void setParentId(long parentId) { this.parentId = parentId; }

  /**
   * An id of -1 skips init, so a new record starts with empty sets and version 0.
   */
  public RecordImpl(RecordSetEngine engine, Connection conn)  { this(-1, -1, engine, conn); }

  public RecordImpl(long id, int objectId, RecordSetEngine engine, Connection conn)
  { 
    this.conn = conn;
    this.engine = engine;
    fields = new HashMap();
    changed = new HashSet();
    unchanged = new HashSet();
    loaded = new HashSet();
    avail = new HashSet();
    this.id = id;
    this.objectId = objectId;
    if(id != -1) init();
  }

  protected void init()
  {
    try
    {
      PreparedStatement ps = conn.prepareStatement("SELECT name FROM recordfields WHERE object_id = ?");
      ps.setInt(1, objectId);
      ResultSet rs = ps.executeQuery();
      // Each stored name starts as unchanged and available, but its content is not fetched until
      // getField asks for it.
      while(rs.next()) 
      {
        String name = rs.getString(1);
        unchanged.add(name);
        avail.add(name);
      }
      ps.close();

      ps = conn.prepareStatement("SELECT version FROM records WHERE object_id = ?");
      ps.setInt(1, objectId);
      rs = ps.executeQuery();
      rs.next();
      version = rs.getInt(1);
      ps.close();
    }
    catch(SQLException _sqle)
    {
      // SQL errors are printed and swallowed, so the constructor returns with whatever was read
      // before the failure.
      _sqle.printStackTrace();
    }
  }

  protected void loadField(String name)
  {
    try
    {
      boolean autoTransaction = false;
      // Locks the engine's connection object so that the transaction check, its start and the
      // query are not interleaved with other code holding the same lock.
      synchronized(engine.getConnection())
      {
        try
        {
           // autoTransaction becomes true only when this method opened the transaction, so the
           // commit or rollback below leaves a caller's own open transaction alone.
           if(!engine.checkTransaction()) 
	   {
             engine.forceTransaction();
 	     autoTransaction = true;
           }

           PreparedStatement ps = conn.prepareStatement("SELECT content FROM recordfields WHERE name = ? AND object_id = ?");
           ps.setString(1, name);
           ps.setInt(2, objectId);
           ResultSet rs = ps.executeQuery();
           while(rs.next()) 
           {
             String v = rs.getString(1);
             // markChanged false keeps loading from marking the field as changed. With several
             // rows, the last one wins.
             setField(name, v, false);
           }       
	   // The name is marked loaded even when no row matched, so a missing field stays null and is
	   // not queried again.
	   loaded.add(name);
           ps.close();

  	   if(autoTransaction) engine.commitTransaction();
        }
        catch(SQLException _sqle)
        {
          // A RecordSetException from the commit or rollback reaches the outer catch and is only
          // printed.
          if(autoTransaction) engine.rollbackTransaction();
          _sqle.printStackTrace();          
        }
      }
    }
    catch(RecordSetException _ree)
    {
      _ree.printStackTrace();
    }
  }

  public long getId() { return id; }
  public void setId(long id) { this.id = id; }

  public void setObjectId(int oid){ objectId = oid;  }

  /**
   * These getters return the live internal sets, so callers see later changes to them.
   */
  public Collection getFieldNames() { return avail; }
  public Collection getChangedFieldNames() { return changed; }
  public Collection getUnchangedFieldNames() { return unchanged; }
  public RecordSetEngine getEngine() { return engine; }


  /**
   * The first call reads from the database, and later calls return the cached value, including
   * values set locally.
   */
  public String getField(String name) { 
     if(!loaded.contains(name)) loadField(name); 
     return (String)fields.get(name);
  }

  public void setField(String name, String value) { setField(name, value, true); }

  /**
   * With markChanged, getField first loads the stored value. For example, a stored "5" set to "5"
   * stays unchanged, while setting it to "6" moves the name to changed. A null current value
   * always counts as a change. The value is stored either way.
   */
  public void setField(String name, String value, boolean markChanged) 
  { 
    if(markChanged) { 
      String f = getField(name);
      if(f == null || !f.equals(value))
      { 
        changed.add(name); 
        unchanged.remove(name);
	// Marking the name loaded stops a later getField from overwriting the new value with the
	// database content.
	loaded.add(name);
        avail.add(name);
      }
    }
    fields.put(name,value);
  }
  
  /**
   * A null or non-numeric field makes Long.parseLong throw NumberFormatException.
   */
  public long getFieldAsLong(String name)  throws NumberFormatException
  { return Long.parseLong(getField(name)); }

  public void setField(String name, long value) { setField(name, String.valueOf(value)); }

  /**
   * A list is kept as a single string built by DeltaImpl.implodeList, and getFieldAsList splits it
   * with explodeList.
   */
  public void setField(String name, List value) { setField(name, DeltaImpl.implodeList(value)); }
  public List getFieldAsList(String name)  { return DeltaImpl.explodeList(getField(name)); }

  public int getFieldAsInt(String name) throws NumberFormatException
  { return Integer.parseInt(getField(name)); }

  public double getFieldAsDouble(String name) throws NumberFormatException
  { return Double.parseDouble(getField(name)); }

  public void setField(String name, int value) { setField(name, String.valueOf(value)); }
  public void setField(String name, double value) { setField(name, String.valueOf(value)); }
  public String getFieldNoNull(String name) 
  { String s = getField(name); return s == null? "" : s; }

  /**
   * For example, telespace "ts", engine "news" and id 42 give "ts::news::42".
   */
  public String getWeakSignature() { return getEngine().getTelespace().getName() + "::" + getEngine().getName() + "::" + getId(); }
  public String getSignature() 
  { 
    List r = new ArrayList();
    // Values follow the iteration order of avail, a HashSet, and reading them loads every field.
    for (Iterator i = getFieldNames().iterator(); i.hasNext(); ) r.add(getField(i.next().toString()));
    return DeltaImpl.implodeList(r);
  }

  public String getFullSignature() { return getWeakSignature() + "::" + getSignature(); }

  public boolean isRead() throws RecordSetException, NoSuchRecordException
  { return getEngine().isRead(getId()); }

  public void markAsRead(boolean value) throws RecordSetException
  { getEngine().markAsRead(getId(), value); }

}
