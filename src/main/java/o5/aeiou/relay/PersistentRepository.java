/*
 * Stores messages waiting for the relay in the relaymessages table under ascending ids, lists them
 * oldest first, and deletes them by id. Each of the three operations locks the shared connection
 * and commits before releasing it, so statements from different callers don't interleave on that
 * connection. getMessages hands ids back as strings, and remove parses them back to a long.
 */
package o5.aeiou.relay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The outbox: messages posted and not yet taken by the relay, kept in the relaymessages table in
 * the order posted.
 */
public class PersistentRepository
{
  protected Connection conn;

  public PersistentRepository(Connection conn)
  {
    this.conn = conn;
  }

  public void store(String addressee, String message) throws SQLException
  {
    synchronized (this.conn)
    {
      // On an empty table MAX(id) is SQL NULL, getLong returns 0 and the first id is 1; with ids 1
      // and 4 kept, the next id is 5.
      PreparedStatement prepStat = this.conn.prepareStatement("SELECT MAX(id) FROM relaymessages");
      ResultSet result = prepStat.executeQuery();
      long id = 1;
      if (result.next())
      {
        id = result.getLong(1) + 1;
      }
      prepStat.close();

      PreparedStatement prepStat2 = this.conn.prepareStatement("INSERT INTO relaymessages (id, addressee, message) VALUES (?, ?, ?)");
      prepStat2.setLong(1, id);
      prepStat2.setString(2, addressee);
      prepStat2.setString(3, message);
      prepStat2.executeUpdate();
      prepStat2.close();
      this.conn.commit();
    }
  }

  /**
   * @return each kept message as {id, addressee, message}, oldest first
   */
  public List getMessages() throws SQLException
  {
    List list = new ArrayList();
    synchronized (this.conn)
    {
      PreparedStatement prepStat = this.conn.prepareStatement("SELECT id, addressee, message FROM relaymessages ORDER BY id");
      ResultSet result = prepStat.executeQuery();
      while (result.next())
      {
        list.add(new String[] {result.getString(1), result.getString(2), result.getString(3)});
      }
      result.close();
      prepStat.close();
      this.conn.commit();
    }
    return list;
  }

  public void remove(String id) throws SQLException
  {
    synchronized (this.conn)
    {
      PreparedStatement prepStat = this.conn.prepareStatement("DELETE FROM relaymessages WHERE id = ?");
      // The id is the string getMessages returned, so a non-numeric one throws
      // NumberFormatException before anything is deleted.
      prepStat.setLong(1, Long.parseLong(id));
      prepStat.executeUpdate();
      prepStat.close();
      this.conn.commit();
    }
  }
}
