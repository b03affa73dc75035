/*
 * Builds a telespace holding Items b, a and c (added in that order with counts 10, 9 and 100) and
 * Prices (a at 1 and 2, b at 5). It then checks view filtering, sorting and caching, and the
 * script functions that ViewImpl.evaluate binds.
 */
package o5.aeiou.teledata;

import static o5.aeiou.teledata.TestDatabase.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewImplTest
{
	static Telespace tele;
	static RecordSetEngine items;
	static Record a, b, c;

	@BeforeClass
	public static void setUp() throws Exception
	{
		Connection conn = TestDatabase.create("views");
		TestDatabase.addTelespace(conn, "views", "#me");
		tele = new ManagerImpl("#me", "localhost", 0, conn, TestDatabase.open("views")).getTelespace("views");
		items = tele.getEngine("Items");
		// Counts are stored as text, so 9 sorting before 10 below shows a numeric comparison.
		b = add(items, "Name", "b", "Count", "10");
		a = add(items, "Name", "a", "Count", "9");
		c = add(items, "Name", "c", "Count", "100");
		RecordSetEngine prices = tele.getEngine("Prices");
		add(prices, "Name", "a", "Price", "1");
		add(prices, "Name", "a", "Price", "2");
		add(prices, "Name", "b", "Price", "5");
	}

	static List values(Collection rows)
	{
		List values = new ArrayList();
		for (Object row : rows)
			values.add(((Row) row).getValues());
		return values;
	}

	@Test
	public void viewFiltersSortsAndCaches() throws Exception
	{
		View view = items.getView(List.of(
			new ViewColumn("Count", "field('Count')", false, -1), new ViewColumn("Name", "field('Name')", false, 0)));
		view.setFilter("field('Name') != 'c'");
		assertEquals(List.of("Count", "Name"), view.getLabels());
		Collection rows = view.getRows();
		// c is filtered out, and Count with -1 orders 9 before 10, which text order would reverse.
		assertEquals(List.of(List.of("9", "a"), List.of("10", "b")), values(rows));
		assertSame(rows, view.getRows(null, true));
		// getRows() returns the same cached collection as getRows(null, true), while keepFlat
		// false gives a separate one.
		assertNotSame(rows, view.getRows(null, false));

		// an unsorted column leaves the order to the next one
		View descending = items.getView(List.of(new ViewColumn("Kind", "'x'", false, 0), new ViewColumn("Count", "field('Count')", false, 1)));
		descending.setFilter("true");
		// Kind is the same on every row, so Count with 1 decides the order: 100, 10, 9.
		assertEquals(List.of(List.of("x", "100"), List.of("x", "10"), List.of("x", "9")), values(descending.getRows()));

		View broken = items.getView(List.of(new ViewColumn("Name", "field('Name')", false, 0)));
		broken.setFilter("field(");
		assertNull(broken.getRows());
		// A filter that can't be parsed gives null rows and leaves no transaction open.
		assertFalse(items.checkTransaction());
	}

	@Test
	public void evaluateBindsTheScriptFunctions()
	{
		assertEquals(LocalDate.now().toString(), ViewImpl.evaluate("today()", b, null));
		// The missing field adds "", so the result is "b" + "10" + "".
		assertEquals("b10", ViewImpl.evaluate("field('Name') + field('Count') + field('Missing')", b, null));
		assertEquals(String.valueOf(b.getId()), ViewImpl.evaluate("recordId()", b, null));
		assertEquals("3", ViewImpl.evaluate("1 + 2", b, null));
		// With the telespace passed in explicitly, viewColumn collects the counts of all three
		// items.
		assertEquals(Set.of("10", "9", "100"), new HashSet(DeltaImpl.explodeList(
			ViewImpl.evaluate("viewColumn('Items', \"field('Count')\")", b, null, tele))));
		assertEquals("5", ViewImpl.evaluate("fieldFromView('Prices', 'Name', \"field('Price')\")", b, null));
		// b's name matches the Prices record for b, while c matches none and gives "".
		assertEquals("", ViewImpl.evaluate("fieldFromView('Prices', 'Name', \"field('Price')\")", c, null));
		assertEquals(Set.of("1", "2"), new HashSet(DeltaImpl.explodeList(
			ViewImpl.evaluate("fieldFromViewAsList('Prices', 'Name', \"field('Price')\")", a, null))));
		// A script that can't be parsed evaluates to null.
		assertNull(ViewImpl.evaluate("field(", b, null));
	}
}
