/*
 * Serializes one record change into a colon-separated string that ManagerImpl.processDelta parses
 * back with explodeList. getData collects the change type, the telespace id and the engine name,
 * then change-specific items, into a list. implodeList joins that list after escaping backslashes
 * and colons, and explodeList undoes the escaping, so the element order in getData must match the
 * positions processDelta reads. The addressee set before posting plays no part in the produced
 * string.
 */
package o5.aeiou.teledata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Delta class
 */
public class DeltaImpl implements Delta {
  // internal attributes
  // -------------------
  protected int change;
  /**
   * For ADDED and UPDATED this must be a Record; for REMOVED its toString is sent as the record
   * id, which processDelta parses with Long.parseLong.
   */
  protected Object obj;
  protected RecordSetEngine engine;
  protected String addressee;

  // instance methods
  // ----------------

  public DeltaImpl(int change, Object obj, RecordSetEngine engine) {
    this.change = change;
    this.obj = obj;
    this.engine = engine;
  }

  public void setAddressee(String addressee) {
    this.addressee = addressee;
  }

  public String getData() {
    List list = new ArrayList();
    // Positions 0 to 2 are the same for every change type; any other type, such as SPECIAL or
    // READ, yields just these three items.
    list.add(new Integer(this.change));
    list.add(engine.getTelespace().getId());
    list.add(engine.getName());
    switch (this.change) {
      case Record.ADDED:
      case Record.UPDATED: {
        Record record = (Record) this.obj;
        list.add(new Long(record.getId()));
        list.add(new Integer(record.getVersion()));
        // Filler at position 5: processDelta reads the version at 4 and starts field pairs at 6,
        // so removing it shifts every field name and value by one.
        list.add("x");
        for (Iterator iter = record.getFieldNames().iterator(); iter.hasNext();) {
          String field = (String) iter.next();
          list.add(field);
          list.add(record.getField(field));
        }
        break;
      }
      case Record.REMOVED: {
        list.add(this.obj);
        break;
      }
    }
    return DeltaImpl.implodeList(list);
  }

  // static methods
  // --------------

  public static String implodeList(List list) {
    // An empty list and a list holding one empty string both give "", which explodeList turns into
    // an empty list.
    if (list.size() == 0) {
      return "";
    }
    // Backslashes are doubled before colons are escaped. In the other order, the backslash added
    // before a colon would itself be doubled and would then read as an escaped backslash followed
    // by a real separator. For example, ["1:2", "3:4"] becomes 1\:2:3\:4.
    StringBuffer buf = new StringBuffer().append(
        DeltaImpl.replace(DeltaImpl.replace(list.get(0).toString(), "\\", "\\\\", true), ":", "\\:", true));
    for (int i = 1; i < list.size();) {
      String elem = DeltaImpl.replace(DeltaImpl.replace(list.get(i++).toString(), "\\", "\\\\", true), ":", "\\:", true);
      buf.append(':').append(elem);
    }
    return buf.toString();
  }

  /**
   * Replaces the first occurrence of what; when deep, it recurses on the text after it, so every
   * occurrence is replaced and inserted text is never scanned again. what must not be empty,
   * because indexOf then matches at 0 and the deep recursion would not end.
   */
  protected static String replace(String str, String what, String with, boolean deep) {
    int pos = str.indexOf(what);
    if (pos != -1) {
      StringBuffer buf = new StringBuffer();
      buf.append(str.substring(0, pos));
      buf.append(with);
      str = str.substring(pos+what.length());
      buf.append(deep ? replace(str, what, with, deep) : str);
      return buf.toString();
    }
    return str;
  }

  public static List explodeList(String str) {
    List list = new ArrayList();

    if (str.equals("")) {
      return list;
    }
    // Each unescaped colon closes an element, whose doubled backslashes are collapsed back to one.
    int pos = str.indexOf(':');
    while (pos != -1) {
      // a colon is escaped when an odd number of backslashes stands before it
      int slashes = 0;
      // pos > slashes keeps the look-back inside the string. For the text a, two backslashes,
      // colon, b: slashes ends at 2, which is even, so the colon is a separator and the first
      // element is a followed by one backslash.
      while ((pos > slashes) && (str.charAt(pos - slashes - 1) == '\\')) {
        slashes++;
      }
      if (slashes % 2 == 0) {
        list.add(DeltaImpl.replace(str.substring(0, pos), "\\\\", "\\", true));
        str = str.substring(pos + 1);
        pos = str.indexOf(':');
        continue;
      }
      // escaped separator: drop the backslash and keep the colon
      str = str.substring(0, pos-1) + ":" + str.substring(pos+1);
      // After the backslash is dropped, the kept colon sits at pos - 1, so searching from pos
      // skips it and finds the next candidate.
      pos = str.indexOf(':', pos);
    }
    list.add(DeltaImpl.replace(str, "\\\\", "\\", true));
    return list;
  }

  /**
   * Demo that prints the imploded form of two elements that each contain a colon.
   */
  public static void main(String args[]) {
    List list = new ArrayList();
    list.add("1:2");
    list.add("3:4");
    System.out.println(DeltaImpl.implodeList(list));
  }
}
