/*
 * Checks the schema tool's command-line output and DeltaImpl's list encoding. output captures
 * System.out and restores the old stream even when the program throws.
 */
package o5.aeiou.teledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

public class ToolsTest
{
	static String output(Runnable program)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			program.run();
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void schemaToolUpdatesOnceAndLists()
	{
		String update = output(() -> TelespaceImpl.main(new String[] {"memory:tools", "update"}));
		assertTrue(update.endsWith("Die Datenbank wurde aktualisiert\n"));
		assertEquals("Telespaces\n- echomail_space: Echomail\n"
			+ "Mitglieder\n# echomail_space: jmuster (1)\n"
			+ "Kontakte\n% jmuster: Jana Muster/Test\n",
			output(() -> TelespaceImpl.main(new String[] {"memory:tools", "info"})));
		// A second update on the same database prints no "erstellt" line, since everything already
		// exists.
		assertFalse(output(() -> TelespaceImpl.main(new String[] {"memory:tools", "update"})).contains("erstellt"));
	}

	@Test
	public void deltaEncodingEscapesColons()
	{
		assertEquals("1\\:2:3\\:4\n", output(() -> DeltaImpl.main(new String[0])));
		List<String> list = List.of("a:b", "", "c");
		// A colon inside an item is escaped with a backslash, and an empty item leaves two colons
		// in a row.
		assertEquals("a\\:b::c", DeltaImpl.implodeList(list));
		assertEquals(list, DeltaImpl.explodeList(DeltaImpl.implodeList(list)));
		List<String> paths = List.of("C:\\dir\\", "\\:", "x");
		// Backslashes already in items, including one before a colon, survive the round trip.
		assertEquals(paths, DeltaImpl.explodeList(DeltaImpl.implodeList(paths)));
		assertEquals("", DeltaImpl.implodeList(List.of()));
		// An empty list and an empty string map to each other both ways.
		assertEquals(List.of(), DeltaImpl.explodeList(""));
	}
}
