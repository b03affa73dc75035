/*
 * A row of values that may group child rows, with a long id.
 */
package o5.aeiou.teledata;

import java.util.Collection;

public interface Row
{
  Collection getValues();

  boolean isGroup();

  Collection getRows();

  long getId();
}
