/*
 * Gives access to one telespace stored in a JDBC database: its name, its member rows, the current
 * user's access level and the record engines that hold its data. Each instance works on a
 * Connection handed in by the caller and passes that connection on to every engine it creates.
 * Every query method locks the connection, runs its statement and commits inside that lock, so
 * calls from several threads run one after another. The static main is a command-line tool that
 * either lists the stored telespaces, members and contacts or creates the schema and seed rows.
 */
package o5.aeiou.teledata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

public class TelespaceImpl implements Telespace
{
	/**
	 * Display name read from the telespaces table in the constructor; it stays null if the id has
	 * no row.
	 */
	protected String name;
	/**
	 * Key of this telespace, matched against telespaces.id and telespacemembers.space_id.
	 */
	protected String id;

	/**
	 * Set only when the constructor finds the telespace row; the methods below synchronize on it,
	 * so they require that row to exist.
	 */
	protected Connection conn;

	/**
	 * Expects args[0] as the database name appended to the jdbc:cloudscape: URL and args[1] as
	 * "info" or "update"; any other second argument only commits and closes. Auto-commit is off,
	 * so the whole run is committed once at the end, and any exception, including a missing
	 * argument, skips both the commit and the close.
	 */
	public static void main(String[] args)
	{
		try
		{
			Class.forName("com.ihost.cs.jdbc.CloudscapeDriver");
			Connection conn = DriverManager.getConnection("jdbc:cloudscape:" + args[0]);
			conn.setAutoCommit(false);

			if (args[1].equals("info"))
			{
				System.out.println("Telespaces");
				{
					PreparedStatement stmt = conn.prepareStatement("SELECT id, name FROM telespaces ORDER BY id");
					ResultSet rset = stmt.executeQuery();
					while (rset.next())
					{
						String tid = rset.getString(1);
						String tname = rset.getString(2);
						System.out.println("- " + tid + ": " + tname);
					}
					stmt.close();
				}

				System.out.println("Mitglieder");
				{
					// Access is printed as the raw integer from the access column, which defaults
					// to 1 for new members.
					PreparedStatement stmt = conn.prepareStatement("SELECT space_id, member_id, access FROM telespacemembers ORDER BY space_id");
					ResultSet rset = stmt.executeQuery();
					while (rset.next())
					{
						String tid = rset.getString(1);
						String mid = rset.getString(2);
						int ac = rset.getInt(3);
						System.out.println("# " + tid + ": " + mid + " (" + ac + ")");
					}
					stmt.close();
				}

				System.out.println("Kontakte");
				{
					PreparedStatement stmt = conn.prepareStatement("SELECT id, firstname, lastname, company FROM contacts ORDER BY id");
					ResultSet rset = stmt.executeQuery();
					while (rset.next())
					{
						String tid = rset.getString(1);
						String tfn = rset.getString(2);
						String tln = rset.getString(3);
						String tc = rset.getString(4);
						System.out.println("% " + tid + ": " + tfn + " " + tln + "/" + tc);
					}
					stmt.close();
				}
			}

			// Creates each table, then its index, and the ALTER TABLE steps add columns to tables
			// created a moment earlier, so the full sequence can only complete on a database that
			// has none of these tables yet. If a table already exists, the first failing statement
			// aborts the rest through the catch below.
			if (args[1].equals("update"))
			{
				System.out.println("Die Datenbank wird aktualisiert");

				{
					PreparedStatement stmt = conn.prepareStatement("CREATE TABLE telespaces (id VARCHAR(1000), name VARCHAR(1000), created BIGINT, parent VARCHAR(1000) DEFAULT '*')");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Tabelle fuer Telespaces wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("CREATE INDEX idx_telespaces ON telespaces (id, name, created, parent)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Index fuer Telespaces wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("ALTER TABLE telespaces ADD COLUMN active INTEGER DEFAULT 1");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Spalte fuer aktive Telespaces wurde erstellt");
				}

				{
					PreparedStatement stmt = conn.prepareStatement("CREATE TABLE records (space_id VARCHAR(1000), record_id BIGINT, engine VARCHAR(1000), parent_id BIGINT, object_id INTEGER, version INTEGER, published INTEGER, deleted INTEGER, publicaccess INTEGER DEFAULT 1, conflict INTEGER DEFAULT 0, created BIGINT, modified BIGINT)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Tabelle fuer Eintraege wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("CREATE INDEX idx_records ON records (space_id, record_id, engine, parent_id, object_id, version, published, deleted, publicaccess, conflict)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Index fuer Eintraege wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("ALTER TABLE records ADD COLUMN unread INTEGER DEFAULT 1");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Spalte fuer ungelesene Eintraege wurde erstellt");
				}

				{
					PreparedStatement stmt = conn.prepareStatement("CREATE TABLE recordfields (object_id INTEGER, name VARCHAR(1000), content CLOB(1G), indexed INTEGER DEFAULT 0)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Tabelle fuer Datenfelder wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("CREATE INDEX idx_recordfields ON recordfields (object_id, name, indexed)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Index fuer Datenfelder wurde erstellt");
				}

				{
					PreparedStatement stmt = conn.prepareStatement("CREATE TABLE contacts (id VARCHAR(1000), firstname VARCHAR(1000), lastname VARCHAR(1000), company VARCHAR(1000), location VARCHAR(1000), orgunit VARCHAR(1000))");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Tabelle fuer Kontakte wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("CREATE INDEX idx_contacts ON contacts (id)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Index fuer Kontakte wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("ALTER TABLE contacts ADD COLUMN email VARCHAR(1000)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Spalte fuer E-Mail-Adressen wurde erstellt");
				}

				{
					PreparedStatement stmt = conn.prepareStatement("CREATE TABLE telespacemembers (space_id VARCHAR(1000), member_id VARCHAR(1000), access INTEGER DEFAULT 1)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Tabelle fuer Mitglieder wurde erstellt");
				}
				{
					PreparedStatement stmt = conn.prepareStatement("CREATE INDEX idx_spacemembers ON telespacemembers (space_id, member_id, access)");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Index fuer Mitglieder wurde erstellt");
				}

				{
					PreparedStatement stmt = conn.prepareStatement("CREATE TABLE relaymessages (id BIGINT, addressee VARCHAR(1000), message CLOB(1G))");
					stmt.executeUpdate();
					stmt.close();
					System.out.println("Tabelle fuer ausgehende Nachrichten wurde erstellt");
				}

				// Ein Kontakt wird eingefuegt
				{
					// Seeds one contact so that the telespace inserted next has a member; its id
					// must match the member_id used in the membership insert.
					PreparedStatement stmt = conn.prepareStatement("INSERT INTO contacts (id, firstname, lastname, company, location, orgunit) VALUES ('jmuster', 'Jana', 'Muster', 'Test', 'Musterstadt', '')");
					stmt.executeUpdate();
					stmt.close();
				}

				// Das Echomail-Telespace wird registriert
				{
					// parent is omitted and takes its default '*', active takes 1 from the column
					// added above, and created holds the current time in milliseconds.
					PreparedStatement stmt = conn.prepareStatement("INSERT INTO telespaces (id, name, created) VALUES ('echomail_space', 'Echomail', ?)");
					stmt.setLong(1, System.currentTimeMillis());
					stmt.executeUpdate();
					stmt.close();
				}
				{
					// No access value is given, so this member gets the column default of 1.
					PreparedStatement stmt = conn.prepareStatement("INSERT INTO telespacemembers (space_id, member_id) VALUES ('echomail_space', 'jmuster')");
					stmt.executeUpdate();
					stmt.close();
				}

				System.out.println("Die Datenbank wurde aktualisiert");
			}

			// Single commit for the whole run, reached only if no statement threw.
			conn.commit();
			conn.close();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Loads the name for the given id. If no row matches, no exception is thrown, but name and
	 * conn stay null and later methods that lock conn fail with a NullPointerException. SQL
	 * failures are printed and rethrown as TelespaceException.
	 */
	public TelespaceImpl(String id, Connection conn, Manager manager)
	throws TelespaceException
	{
		this.id = id;
		this.manager = manager;
		try
		{
			synchronized (conn)
			{
				PreparedStatement stmt = conn.prepareStatement("SELECT name FROM telespaces WHERE id = ?");
				stmt.setString(1, id);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
				{
					name = rs.getString(1);
					this.conn = conn;
				}
				stmt.close();
				// Committing even after a read ends the transaction on the connection before other
				// users of that connection get the lock.
				conn.commit();
			}
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			throw new TelespaceException();
		}
	}

	/**
	 * Counts the rows for this space and the given member id; the parameter shadows the field, so
	 * the space id comes from getId(). Duplicate membership rows still give true.
	 */
	public boolean isMember(String id)
	throws TelespaceException
	{
		boolean res = false;
		try
		{
			synchronized (conn)
			{
				PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM telespacemembers WHERE space_id = ? AND member_id = ?");
				stmt.setString(1, getId());
				stmt.setString(2, id);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
					res = rs.getInt(1) > 0;
				rs.close();
				stmt.close();
				conn.commit();
			}
			return res;
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			throw new TelespaceException();
		}
	}

	/**
	 * Inserts without checking isMember first, so calling it twice for the same id leaves two
	 * rows; access takes its column default of 1.
	 */
	public void addMember(String id)
	throws TelespaceException
	{
		try
		{
			synchronized (conn)
			{
				PreparedStatement stmt = conn.prepareStatement("INSERT INTO telespacemembers (space_id, member_id) VALUES (?, ?)");
				stmt.setString(1, getId());
				stmt.setString(2, id);
				stmt.executeUpdate();
				stmt.close();
				conn.commit();
			}
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			throw new TelespaceException();
		}
	}

	/**
	 * Returns the distinct engine names that appear in records for this space, as a new HashSet
	 * that is empty when the space has no records.
	 */
	public Collection getEngineNames()
	throws TelespaceException
	{
		try
		{
			Collection res = new HashSet();
			synchronized (conn)
			{
				PreparedStatement stmt = conn.prepareStatement("SELECT DISTINCT engine FROM records WHERE space_id = ?");
				stmt.setString(1, getId());
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
					res.add(rs.getString(1));
				rs.close();
				stmt.close();
				conn.commit();
			}
			return res;
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			throw new TelespaceException();
		}
	}

	/**
	 * Receives deltas through postDelta and supplies the user id that getAccess looks up.
	 */
	protected Manager manager;

	public Manager getManager()
	{
		return manager;
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Builds a new engine object on every call, passing it this telespace and the connection;
	 * nothing is cached here.
	 */
	public RecordSetEngine getEngine(String name)
	{
		return new RecordSetEngineImpl(name, this, conn);
	}

	/**
	 * Forwards the delta unchanged to the manager; this class keeps no listeners of its own.
	 */
	public void postDelta(int deltaType, Object object, RecordSetEngine engine)
	{
		getManager().postDelta(deltaType, object, engine);
	}

	/**
	 * Returns the access value stored for the manager's current user in this space, -1 when that
	 * user has no membership row and -2 when the query fails. With duplicate rows, the first row
	 * returned wins.
	 */
	public int getAccess()
	{
		try
		{
			synchronized (conn)
			{
				// Die Zugriffsrechte des angemeldeten Benutzers bestimmen
				PreparedStatement stmt = conn.prepareStatement("SELECT access FROM telespacemembers WHERE space_id = ? AND member_id = ?");
				stmt.setString(1, getId());
				stmt.setString(2, getManager().getUserId());

				ResultSet rset = stmt.executeQuery();

				int access = -1;
				if (rset.next())
					access = rset.getInt(1);

				stmt.close();
				conn.commit();
				return access;
			}
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
			return -2;
		}
	}
}
