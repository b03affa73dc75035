/*
 * Tests ManagerImpl against an in-memory database that the schema tool builds. The tests cover
 * telespaces, contacts and membership, as well as record versions, parents, removal, field
 * indexes, typed fields, signatures, read flags, transactions and listeners. Every test shares the
 * connection, manager and telespace that setUp makes once. Each test therefore works in an engine
 * name of its own, so its records stay apart from the others.
 */
package o5.aeiou.teledata;

import static o5.aeiou.teledata.TestDatabase.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

public class ManagerImplTest
{
	static Connection conn;
	static Manager manager;
	static Telespace tele;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// create runs the schema tool's update on a fresh database named manager, and the manager
		// gets both this connection and a second one opened on the same database.
		conn = TestDatabase.create("manager");
		TestDatabase.addTelespace(conn, "space", "#me");
		// a user id with # keeps the manager from syncing with a relay
		manager = new ManagerImpl("#me", "localhost", 0, conn, TestDatabase.open("manager"));
		tele = manager.getTelespace("space");
	}

	@Test
	public void telespacesOfTheUser() throws Exception
	{
		Telespace created = manager.createTelespace("Projekt");
		// A created telespace's id is its name followed by a colon; the map from getTelespaceMap
		// is keyed by that id and holds the name as value.
		assertTrue(created.getId().startsWith("Projekt:"));
		assertEquals("Projekt", created.getName());
		assertTrue(manager.doesTelespaceExist(created.getId()));
		assertFalse(manager.doesTelespaceExist("nowhere"));
		Map map = manager.getTelespaceMap();
		assertEquals("Projekt", map.get(created.getId()));
		// echomail_space comes from the schema tool's data with jmuster as its only member, so the
		// map for #me leaves it out.
		assertFalse(map.containsKey("echomail_space"));

		// a user id longer than its column fails the membership after the telespace row was written
		Manager longId = new ManagerImpl("#" + "u".repeat(1000), "localhost", 0, conn, TestDatabase.open("manager"));
		try
		{
			longId.createTelespace("Waise");
			fail();
		}
		catch (TelespaceException expected)
		{
		}
		// Committing would make permanent any telespace row left pending on this shared
		// connection, so a count of 0 shows that the failed create undid its own write.
		conn.commit();
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM telespaces WHERE name = 'Waise'");
		rs.next();
		assertEquals(0, rs.getInt(1));
	}

	@Test
	public void contactsLeaveOutHiddenIds() throws Exception
	{
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO contacts (id, firstname, lastname) VALUES (?, ?, ?)");
		stmt.setString(1, "#system");
		stmt.setString(2, "System");
		stmt.setString(3, "Konto");
		stmt.executeUpdate();
		stmt.close();
		conn.commit();
		Member member = manager.getMember("jmuster");
		assertEquals("jmuster", member.getId());
		assertEquals("Jana Muster", member.getFullName());
		assertNull(manager.getMember("nobody"));
		// The #system contact inserted above is missing from the map, which holds just jmuster
		// from the schema tool's data, with the id as key and the full name as value.
		assertEquals(Map.of("jmuster", "Jana Muster"), manager.getMemberMap());
	}

	@Test
	public void membershipAccessAndEngineNames() throws Exception
	{
		Telespace team = manager.createTelespace("Team");
		// A telespace the user created reports access 1, while echomail_space, where #me is not a
		// member, reports -1.
		assertEquals(1, team.getAccess());
		assertEquals(-1, manager.getTelespace("echomail_space").getAccess());
		assertFalse(team.isMember("jmuster"));
		team.addMember("jmuster");
		assertTrue(team.isMember("jmuster"));
		add(team.getEngine("Notes"), "Text", "x");
		add(team.getEngine("Tasks"), "Text", "y");
		// After one record goes into each of Notes and Tasks, the new telespace's engine names are
		// exactly those two.
		assertEquals(Set.of("Notes", "Tasks"), team.getEngineNames());
	}

	@Test
	public void recordsAreVersionedAndSoftRemoved() throws Exception
	{
		RecordSetEngine engine = tele.getEngine("Records");
		Record root = add(engine, "Title", "first");
		Record child = engine.createRecord();
		child.setParentId(root.getId());
		child.setField("Title", "child");
		// Keeps the child's add at least a millisecond after root's, as TestDatabase.add does,
		// because record ids come from the clock.
		Thread.sleep(2);
		engine.addRecord(child);
		assertEquals(2, engine.getSize());
		// Only the record without a parent is a root, and the child is listed under root's id.
		assertEquals(List.of(root.getId()), engine.getRootCollection());
		assertEquals(List.of(child.getId()), engine.getChildrenCollection(root.getId()));

		Record loaded = engine.getRecord(root.getId());
		assertEquals(1, loaded.getVersion());
		loaded.setField("Title", "second");
		engine.updateRecord(loaded);
		Record updated = engine.getRecord(root.getId());
		// A stored record starts at version 1, and one updateRecord takes it to 2 along with the
		// new field value.
		assertEquals(2, updated.getVersion());
		assertEquals("second", updated.getField("Title"));

		engine.removeRecord(child.getId());
		assertNull(engine.getRecord(child.getId()));
		assertEquals(1, engine.getSize());
		// After removeRecord the child can't be fetched and drops out of both the size and the
		// collection, while root stays.
		assertEquals(List.of(root.getId()), engine.getCollection());
	}

	@Test
	public void readsReportDatabaseErrors() throws Exception
	{
		Connection lost = TestDatabase.open("manager");
		// The engine is obtained while the connection is open; closing the connection afterwards
		// makes every read below fail.
		RecordSetEngine engine = new ManagerImpl("#me", "localhost", 0, lost).getTelespace("space").getEngine("Records");
		lost.close();
		// Each of the four reads must report the closed connection as a RecordSetException;
		// returning normally fails the test.
		for (Callable read : List.<Callable>of(engine::getCollection, engine::getRootCollection, () -> engine.getChildrenCollection(1), () -> engine.getRecord(1)))
		{
			try
			{
				read.call();
				fail();
			}
			catch (RecordSetException expected)
			{
			}
		}
	}

	@Test
	public void indexesFollowAddsUpdatesAndRemovals() throws Exception
	{
		RecordSetEngine engine = tele.getEngine("Cities");
		Record graz = add(engine, "City", "Graz", "Kind", "x");
		add(engine, "City", "Wien", "Kind", "x");
		// The lookup returns the ids of the records whose field equals the value, and the HashSet
		// comparison ignores their order.
		assertEquals(Set.of(graz.getId()), new HashSet(engine.getCollectionWithField("City", "Graz")));
		Record other = add(engine, "City", "Graz", "Kind", "y");
		assertEquals(Set.of(graz.getId(), other.getId()), new HashSet(engine.getCollectionWithField("City", "Graz")));
		// Names and values are joined with colons and matched pairwise, so City=Graz with Kind=y
		// matches only the third record.
		assertEquals(List.of(other.getId()), engine.getCollectionWithFields("City:Kind", "Graz:y"));

		Record moved = engine.getRecord(graz.getId());
		moved.setField("City", "Linz");
		engine.updateRecord(moved);
		// Moving City from Graz to Linz removes the record from the Graz lookup and files it under
		// Linz with Kind still x.
		assertEquals(Set.of(other.getId()), new HashSet(engine.getCollectionWithField("City", "Graz")));
		Record found = (Record) engine.getRecordCollectionWithField("City", "Linz").iterator().next();
		assertEquals("x", found.getField("Kind"));

		engine.removeRecord(other.getId());
		// Removing the last Graz record leaves that lookup empty.
		assertTrue(engine.getCollectionWithField("City", "Graz").isEmpty());
	}

	@Test
	public void fieldsKeepTheirTypesAndChanges() throws Exception
	{
		RecordSetEngine engine = tele.getEngine("Fields");
		Record record = engine.createRecord();
		record.setField("Count", 42);
		record.setField("Price", 2.5);
		record.setField("Tags", List.of("a:b", "c"));
		engine.addRecord(record);

		Record loaded = engine.getRecord(record.getId());
		assertEquals(42L, loaded.getFieldAsLong("Count"));
		assertEquals(2.5, loaded.getFieldAsDouble("Price"), 0);
		// The reloaded values come back through the typed getters, and the list item's colon
		// survives.
		assertEquals(List.of("a:b", "c"), loaded.getFieldAsList("Tags"));
		assertEquals("", loaded.getFieldNoNull("Missing"));
		loaded.setField("Count", "42");
		loaded.setField("Price", 3);
		// Count set to the text 42 counts as unchanged because it equals the stored 42, while
		// Price going from 2.5 to 3 is a change; Tags was never touched.
		assertEquals(Set.of("Price"), loaded.getChangedFieldNames());
		assertEquals(Set.of("Count", "Tags"), loaded.getUnchangedFieldNames());
		// The weak signature is telespace, engine and record id joined by two colons.
		assertEquals("space::Fields::" + record.getId(), loaded.getWeakSignature());
		// The signature is the field values imploded into a list, with Tags nested as its own
		// imploded "a\:b:c"; the sets compare without order.
		assertEquals(Set.of("42", "3", DeltaImpl.implodeList(List.of("a:b", "c"))), new HashSet(DeltaImpl.explodeList(loaded.getSignature())));
		assertEquals(loaded.getWeakSignature() + "::" + loaded.getSignature(), loaded.getFullSignature());
	}

	@Test
	public void readFlagIsClearedByANewVersion() throws Exception
	{
		RecordSetEngine engine = tele.getEngine("Mail");
		Record record = add(engine, "Subject", "hi");
		assertFalse(record.isRead());
		record.markAsRead(true);
		assertTrue(engine.isRead(record.getId()));
		engine.updateRecord(record);
		// markAsRead sets the flag the engine reports by id, and storing a new version with
		// updateRecord clears it again on the record.
		assertFalse(record.isRead());
		try
		{
			// An id with no record throws NoSuchRecordException instead of answering false.
			engine.isRead(12345L);
			fail();
		}
		catch (NoSuchRecordException expected)
		{
		}
	}

	@Test
	public void transactionsReportCommittedChanges() throws Exception
	{
		RecordSetEngine engine = tele.getEngine("Tx");
		Record kept = add(engine, "N", "1");
		// Taken before this test's changes, as the since-time for hasBeenChanged.
		long before = System.currentTimeMillis();
		assertTrue(engine.startTransaction());
		// startTransaction returns true when it opens a transaction and false while one is already
		// open.
		assertFalse(engine.startTransaction());
		add(engine, "N", "2");
		engine.rollbackTransaction();
		assertFalse(engine.checkTransaction());
		// The rollback undoes the add of N=2, leaving one record and no open transaction.
		assertEquals(1, engine.getSize());

		engine.forceTransaction();
		kept.setField("N", "3");
		engine.updateRecord(kept);
		// An update inside a transaction is not reported by hasBeenChanged until
		// commitTransaction.
		assertFalse(manager.hasBeenChanged(engine, kept.getId(), before));
		engine.commitTransaction();
		assertTrue(manager.hasBeenChanged(engine, kept.getId(), before));
		// A since-time one second in the future excludes the committed change.
		assertFalse(manager.hasBeenChanged(engine, kept.getId(), System.currentTimeMillis() + 1000));
		manager.clearObserver();
		assertFalse(manager.hasBeenChanged(engine, kept.getId(), before));
		// Both lookups of the Tx engine give the same cached rows object.
		assertSame(manager.getCachedRows(engine), manager.getCachedRows(tele.getEngine("Tx")));
	}

	@Test
	public void engineListenersRunPerActionCode() throws Exception
	{
		RecordSetEngine engine = tele.getEngine("Listened");
		List<Integer> seen = new ArrayList<>();
		engine.addListener(new int[] {Record.ADDED, Record.UPDATED}, () -> seen.add(12));
		engine.addListener(Record.REMOVED, () -> seen.add(3));
		engine.addListener(Record.READ, () -> seen.add(4));
		Record record = add(engine, "A", "1");
		engine.getRecord(record.getId());
		engine.updateRecord(record);
		engine.removeRecord(record.getId());
		// Trace: the add fires ADDED (12), getRecord fires READ (4), the update fires UPDATED (12)
		// and the removal fires REMOVED (3); the int array registers one listener for both codes.
		assertEquals(List.of(12, 4, 12, 3), seen);
	}
}
