/*
 * Keeps an in-memory two-way mapping between one field's values and the ids of an engine's
 * records. The constructor fills it from every id the engine's collection returns. refresh(Record)
 * moves a record's id from its old value set to its current one, while refresh(engine, id) only
 * takes the id out of its value set. ManagerImpl stores each index under the key toString yields
 * and calls both refresh methods for every index of an engine.
 */
package o5.aeiou.teledata;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IndexImpl implements Index {
  /**
   * Field value to the Set of Long ids that have that value; a null field value is a key like any
   * other.
   */
  protected Map ids;
  /**
   * Long id to the value it is currently filed under in ids, used to find the old set when the
   * record changes.
   */
  protected Map values;
  protected String spaceId;
  protected String engineName;
  protected String fieldName;

  /**
   * Yields spaceId:engineName:fieldName, the same key ManagerImpl.getIndex builds.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(this.spaceId).append(":");
    buf.append(this.engineName).append(":");
    buf.append(this.fieldName);
    return buf.toString();
  }

  public IndexImpl(RecordSetEngine recordSetEngine, String fieldName) {
    try {
      this.spaceId = recordSetEngine.getTelespace().getId();
      this.engineName = recordSetEngine.getName();
      this.fieldName = fieldName;
      this.ids = new HashMap();
      this.values = new HashMap();
      Collection ids = recordSetEngine.getCollection();
      for (Iterator iter = ids.iterator(); iter.hasNext();) {
        Long id = (Long) iter.next();
        Record record = recordSetEngine.getRecord(id.longValue());
        String value = record.getField(fieldName);
        Set values = (Set) this.ids.get(value);
        if (values == null) {
          values = new HashSet();
          this.ids.put(value, values);
        }
        values.add(id);
        this.values.put(id, value);
      }
    } catch (RecordSetException rse) {
      // On a RecordSetException the index keeps whatever records were filed before the failure.
      rse.printStackTrace();
    }
  }

  public Collection getCollection(String value) {
    Collection col = (Collection) this.ids.get(value);
    // Returns the stored set itself, so changes to it alter the index; an unknown value gives a
    // new empty set.
    return (col != null ? col : new HashSet());
  }

  public void refresh(RecordSetEngine recordSetEngine, long id) {
    Long idLong = new Long(id);
    String value = (String) this.values.get(idLong);
    // The id stays in values with its old value, so a later refresh(Record) for it looks in that
    // same set again.
    if (this.values.containsKey(idLong)) {
      Set values = (Set) this.ids.get(value);
      if (values != null) {
        values.remove(idLong);
      }
    }
  }

  public void refresh(Record record) {
    String value = record.getField(this.fieldName);
    Long id = new Long(record.getId());
    String oldValue = (String) this.values.get(id);
    if (this.values.containsKey(id)) {
      Set values = (Set) this.ids.get(oldValue);
      if (values != null) {
        values.remove(id);
      }
    }

    Set values = (Set) this.ids.get(value);
    if (values == null) {
      values = new HashSet();
      this.ids.put(value, values);
    }
    values.add(id);
    this.values.put(id, value);
  }
}
