package o5.aeiou.teledata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * In-memory databases made by the schema tool, and records added as a caller adds them.
 */
class TestDatabase
{
	static Connection create(String name) throws Exception
	{
		TelespaceImpl.main(new String[] {"memory:" + name, "update"});
		return open(name);
	}

	static Connection open(String name) throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:cloudscape:memory:" + name);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * A telespace with a fixed id and its members, as the README prepares test_space.
	 */
	static void addTelespace(Connection conn, String id, String... members) throws Exception
	{
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO telespaces (id, name, created) VALUES (?, ?, 0)");
		stmt.setString(1, id);
		stmt.setString(2, id);
		stmt.executeUpdate();
		stmt.close();
		for (String member : members)
		{
			stmt = conn.prepareStatement("INSERT INTO telespacemembers (space_id, member_id) VALUES (?, ?)");
			stmt.setString(1, id);
			stmt.setString(2, member);
			stmt.executeUpdate();
			stmt.close();
		}
		conn.commit();
	}

	static Record add(RecordSetEngine engine, String... fields) throws Exception
	{
		// record ids come from the clock: one add a millisecond
		Thread.sleep(2);
		Record record = engine.createRecord();
		for (int i = 0; i < fields.length; i += 2)
			record.setField(fields[i], fields[i + 1]);
		engine.addRecord(record);
		return record;
	}
}
