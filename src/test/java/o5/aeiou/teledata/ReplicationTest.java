/*
 * Runs two managers, #a and #b, on separate in-memory databases that both hold test_space, and
 * passes record changes between them through a RelayServer. User ids starting with # keep the
 * managers from syncing on their own, so the sync helper decides when each transceiver posts its
 * outbox and fetches. b's listener records every change event as type and id, and the list is
 * cleared before each test.
 */
package o5.aeiou.teledata;

import static o5.aeiou.teledata.TestDatabase.add;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import o5.aeiou.relay.TransceiverImpl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RelayServer;

public class ReplicationTest
{
	static RelayServer relay;
	static Connection[] connA, connB;
	static Manager a, b;
	static List<String> events = Collections.synchronizedList(new ArrayList<>());

	/**
	 * A database with test_space, both users as members, and its two connections.
	 */
	static Connection[] database(String name, String... members) throws Exception
	{
		Connection conn = TestDatabase.create(name);
		TestDatabase.addTelespace(conn, "test_space", members);
		return new Connection[] {conn, TestDatabase.open(name)};
	}

	static Manager manager(String user, int port, Connection[] conns)
	{
		return new ManagerImpl(user, "localhost", port, conns[0], conns[1]);
	}

	static void sync(Manager... managers)
	{
		for (Manager manager : managers)
			((TransceiverImpl) manager.getTransceiver()).sync();
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		relay = new RelayServer(0);
		relay.start();
		connA = database("replA", "#a", "#b");
		connB = database("replB", "#a", "#b");
		// The managers take the relay's port from getPort rather than the 0 it was created with.
		a = manager("#a", relay.getPort(), connA);
		b = manager("#b", relay.getPort(), connB);
		b.addListener((type, tele, engine, id) -> events.add(type + " " + id));
	}

	@Before
	public void clearEvents()
	{
		events.clear();
	}

	@Test
	public void changesReachTheOtherMember() throws Exception
	{
		RecordSetEngine engineA = a.getTelespace("test_space").getEngine("Test");
		RecordSetEngine engineB = b.getTelespace("test_space").getEngine("Test");
		Record record = add(engineA, "Field1", "v1", "Field2", "v2:x");
		long id = record.getId();
		// The varargs order matters: a's sync posts its outbox first and b's sync then fetches, so
		// one call carries each change across.
		sync(a, b);
		assertEquals("v2:x", engineB.getRecord(id).getField("Field2"));

		record.setField("Field1", "w1");
		engineA.updateRecord(record);
		sync(a, b);
		assertEquals("w1", engineB.getRecord(id).getField("Field1"));

		engineA.postRecords();
		sync(a, b);
		assertEquals(2, engineB.getRecord(id).getVersion());

		engineA.removeRecord(id);
		sync(a, b);
		assertNull(engineB.getRecord(id));
		// One event arrives per sync above, in order: the add, the update, the re-post, which
		// reports the same type as the update, and the removal.
		assertEquals(List.of("1 " + id, "2 " + id, "2 " + id, "3 " + id), events);
	}

	@Test
	public void deltaThatFailsMidwayIsRolledBack() throws Exception
	{
		RecordSetEngine engineB = b.getTelespace("test_space").getEngine("Kept");
		Record record = add(engineB, "Field1", "kept");
		// a field name longer than its column fails after the old version was unpublished
		assertFalse(((ManagerImpl) b).processDelta("2:test_space:Kept:" + record.getId() + ":2:x:" + "F".repeat(1001) + ":v"));
		// Committing b's connection would make permanent any half-applied change, so the unchanged
		// field shows that the delta was rolled back.
		connB[0].commit();
		assertEquals("kept", engineB.getRecord(record.getId()).getField("Field1"));
	}

	@Test
	public void specialDeltaReachesDeltaListeners() throws Exception
	{
		List<List> deltas = new ArrayList<>();
		b.addDeltaListener(deltas::add);
		a.postDelta(Record.SPECIAL, null, a.getTelespace("test_space").getEngine("Chat"));
		sync(a, b);
		// A SPECIAL delta without a record reaches b's delta listeners as its parts: the code as
		// text, the telespace and the engine.
		assertEquals(List.of(List.of("5", "test_space", "Chat")), deltas);
	}

	@Test
	public void messagePostedWhileRelayIsDownArrivesLater() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			// Opening and closing a server socket on port 0 yields a port where no relay listens
			// yet.
			port = free.getLocalPort();
		}
		Manager lateA = manager("#a", port, connA), lateB = manager("#b", port, connB);
		Record record = add(lateA.getTelespace("test_space").getEngine("Test"), "Field1", "late");
		// With nothing listening, sync can't connect, and the message stays in a's repository
		// because remove only follows a successful exchange.
		sync(lateA);
		new RelayServer(port).start();
		sync(lateA, lateB);
		// lateB fetches into connB, the same database b reads.
		assertNotNull(b.getTelespace("test_space").getEngine("Test").getRecord(record.getId()));
	}

	@Test
	public void messageThatFailsComesAgain() throws Exception
	{
		TestDatabase.addTelespace(connA[0], "later_space", "#a", "#b");
		Record record = add(a.getTelespace("later_space").getEngine("Test"), "Field1", "again");
		sync(a, b);
		// later_space exists only in a's database, so b's process fails and leaves the message on
		// the relay without an event.
		assertEquals(List.of(), events);
		TestDatabase.addTelespace(connB[0], "later_space");
		sync(b);
		// Once b's database has the telespace, b's next sync fetches the same message again and
		// applies it.
		assertEquals(List.of("1 " + record.getId()), events);
	}

	@Test
	public void servicesAnswerThroughTheRelay() throws Exception
	{
		add(a.getTelespace("test_space").getEngine("Waiting"), "Field1", "w");
		sync(a);
		// One answer per user given: 1 for #b after a's sync posted a message for it, and 0 for an
		// unknown user.
		assertArrayEquals(new String[] {"1", "0"}, a.callService(1, new String[] {"#b", "#nobody"}));
		sync(b);
		BlockingQueue<String> answers = new LinkedBlockingQueue<>();
		ServiceRunnable service = new ServiceRunnable()
		{
			public void perform(String[] result)
			{
				answers.add(String.join(",", result));
			}

			public void failed()
			{
				answers.add("failed");
			}
		};
		a.callServiceInThread(1, new String[] {"#b"}, service);
		// After b's sync fetched and confirmed the message, the same query for #b answers 0.
		assertEquals("0", answers.poll(10, TimeUnit.SECONDS));
		a.callServiceInThread(2, new String[0], service);
		// A request the relay doesn't answer with ok reaches failed.
		assertEquals("failed", answers.poll(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void echoClientEchoesAndReportsRemovals() throws Exception
	{
		Manager alice = manager("#alice", relay.getPort(), database("echoA", "#alice", "bob"));
		database("echoB", "#alice", "bob");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is captured so the echo client's printout can be checked.
		System.setOut(new PrintStream(out, true));
		// main runs the echo client on database echoB as user bob against this relay.
		Thread client = new Thread(() -> ManagerImpl.main(new String[] {"memory:echoB", "bob", "localhost", String.valueOf(relay.getPort())}));
		try
		{
			client.start();
			RecordSetEngine engine = alice.getTelespace("test_space").getEngine("Test");
			Record record = add(engine, "Field1", "v1", "Field2", "v2");
			engine.removeRecord(record.getId());
			sync(alice);
			// join waits for the client to end, and the test's timeout bounds that wait.
			client.join();
			assertTrue(out.toString().contains("Telespace: test_space\n# 0\n# 0\n"));
			// The echo is v1 and v2 joined by an underscore, followed by the removal of that id.
			assertTrue(out.toString().contains("> v1_v2\n> removed " + record.getId() + "\n"));
		}
		finally
		{
			System.setOut(old);
		}
	}
}
