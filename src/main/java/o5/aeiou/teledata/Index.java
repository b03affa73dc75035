/*
 * Maps one field's values to record ids, kept current through refresh.
 */
package o5.aeiou.teledata;

import java.util.Collection;

public interface Index {

  Collection getCollection(String key);

  public void refresh(RecordSetEngine recordSetEngine, long id);

  public void refresh(Record record);
}
