package o5.aeiou.teledata;

import java.util.Collection;
import java.util.List;

/**
 * Record interface.
 */
public interface Record {
  // constants
  // ---------
  public static final int ADDED = 1;
  public static final int UPDATED = 2;
  public static final int REMOVED = 3;
  public static final int READ = 4;
  public static final int SPECIAL = 5;

  // member methods
  // --------------

  /**
   * Get the record id
   * @return Long
   */
  public long getId();

  /**
   * Set the record id
   */
  public void setId(long id);

  /**
   * Set the object id
   */
  public void setObjectId(int id);

  /**
   * Get the version number
   * @return Version
   */
  public int getVersion();

  /**
   * Set the version number
   */
  public void setVersion(int version);

  /**
   * get parent
   * @return Id
   */
  public long getParentId();

  /**
   * Set parent
   * @param parentId Id
   */
  public void setParentId(long parentId);

  /**
   * Get the engine of this record
   * @return The record set engine
   */
  public RecordSetEngine getEngine();

  /**
   * Get field names
   * @return The field names set
   */
  public Collection getFieldNames();

  public Collection getChangedFieldNames();

  public Collection getUnchangedFieldNames();

  public String getField(String name);

  public String getFieldNoNull(String name);

  public void setField(String name, String value);

  public List getFieldAsList(String name);

  public void setField(String name, List list);

  public long getFieldAsLong(String name) throws NumberFormatException;

  public void setField(String name, long value);

  public double getFieldAsDouble(String name) throws NumberFormatException;

  public int getFieldAsInt(String name) throws NumberFormatException;

  public void setField(String name, int value);

  public void setField(String name, double value);

  public String getWeakSignature();

  public String getSignature();

  public String getFullSignature();

  public boolean isRead() throws RecordSetException, NoSuchRecordException;

  public void markAsRead(boolean read) throws RecordSetException;
}
