/*
 * Holds a Row's values, group flag, child rows and id exactly as passed to the constructor; each
 * getter returns the stored reference, not a copy.
 */
package o5.aeiou.teledata;

import java.util.Collection;

public class RowImpl implements Row
{
  protected Collection values;

  boolean group;

  protected Collection rows;

  protected long id;

  public RowImpl(Collection values, boolean group, Collection rows, long id){
    this.values = values;
    this.group = group;
    this.rows = rows;
    this.id = id;
  }

  public Collection getValues(){
    return values;
  }

  public boolean isGroup(){
    return group;
  }

  public Collection getRows(){
    return rows;
  }

  public long getId(){
    return id;
  }
}
