/*
 * Declares what a record store offers: getting, creating, adding, updating and removing records by
 * id, and collections filtered by parent or field value. It also covers transaction control,
 * listeners and per-record read flags. RecordImpl uses getConnection, checkTransaction,
 * forceTransaction, commitTransaction and rollbackTransaction to wrap its lazy field loads.
 */
package o5.aeiou.teledata;

import java.sql.Connection;
import java.util.Collection;

public interface RecordSetEngine
{
  /**
   * These access levels are plain distinct numbers, not bit flags, because AUTHOR (0x3) equals
   * MANAGER | EDITOR.
   */
  public static final int MANAGER = 0x1;
  public static final int EDITOR = 0x2;
  public static final int AUTHOR = 0x3;
  public static final int DEPOSITOR = 0x4;
  public static final int READER = 0x5;
  public static final int NOACCESS = 0x0;

  public String getName();
  public Telespace getTelespace();

  public Record getRecord(long id) throws RecordSetException;
  public Record createRecord();
  public void addRecord(Record record) throws RecordSetException;
  public void updateRecord(Record record) throws RecordSetException;
  public void updateRecord(Record record, boolean propagate) throws RecordSetException;
  public void updateRecord(Record record, int version) throws RecordSetException;
  public void removeRecord(long id) throws RecordSetException;
  public void removeRecord(long id, boolean propagate) throws RecordSetException;

  public int getSize() throws RecordSetException;
  public Collection getCollection() throws RecordSetException;
  public Collection getRootCollection() throws RecordSetException;
  public Collection getChildrenCollection(long parentId) throws RecordSetException;
  public Collection getCollectionWithField(String name, String value) throws RecordSetException;
  public Collection getRecordCollectionWithField(String name, String value) throws RecordSetException;
  public Collection getCollectionWithFields(String name, String value) throws RecordSetException;

  public boolean startTransaction();
  public void forceTransaction();
  public void commitTransaction() throws RecordSetException;
  public void rollbackTransaction() throws RecordSetException;
  public View getView(Collection columns); 
  public void postRecords();
  /**
   * RecordImpl calls this first, and calls forceTransaction only when it returns false.
   */
  public boolean checkTransaction();
  public Connection getConnection();

  /**
   * The array form registers one listener for several event codes.
   */
  public void addListener(int event, Runnable listener);
  public void addListener(int[] event, Runnable listener);

  public void markAsRead(long id, boolean value) throws RecordSetException;

  /**
   * Declared to throw NoSuchRecordException for an id the store does not hold.
   */
  public boolean isRead(long id) throws RecordSetException, NoSuchRecordException;
}
