/*
 * Builds the rows of a view by running a script filter over each record of an engine's root
 * collection and evaluating each column's script expression for the records that pass. Rows land
 * in a TreeSet ordered by the columns' sorting settings. Parsed programs, filter results per
 * record signature and the time of each build sit in static maps shared by all instances, while
 * the last result collection is kept per instance. Record reading for one build runs inside a
 * forced engine transaction that is committed at the end or rolled back on failure.
 */
package o5.aeiou.teledata;

import de.saar.script.Function;
import de.saar.script.Program;
import de.saar.script.ProgramBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import o5.aeiou.http.TeleServer;
import o5.aeiou.teledata.script.FieldFromViewAsListFunction;
import o5.aeiou.teledata.script.FieldFromViewFunction;
import o5.aeiou.teledata.script.FieldFunction;
import o5.aeiou.teledata.script.RecordIdFunction;
import o5.aeiou.teledata.script.TodayFunction;
import o5.aeiou.teledata.script.ViewColumnFunction;
import o5.aeiou.util.AutoComparator;

public class ViewImpl implements View
{
	/**
	 * labels is filled from the column names on the first call and never rebuilt.
	 */
	protected Collection columns, labels;
	protected String defaultForm, filter;
	protected RecordSetEngine engine;
	/**
	 * Rows of the last build, null after a failed one; returned as they are when getRows is asked
	 * to use the cache.
	 */
	protected Collection resultSet;

	public ViewImpl(RecordSetEngine engine, Collection columns)
	{
		this.engine = engine;
		this.columns = columns;
	}

	public String getDefaultForm()
	{
		return defaultForm;
	}

	public void setDefaultForm(String defaultForm)
	{
		this.defaultForm = defaultForm;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public Collection getColumns()
	{
		return columns;
	}

	public Collection getLabels()
	{
		if (labels == null)
		{
			labels = new ArrayList();
			Iterator iter = columns.iterator();
			while (iter.hasNext())
			{
				ViewColumn column = (ViewColumn) iter.next();
				labels.add(column.getName());
			}
		}
		return labels;
	}

	/**
	 * Both shorter overloads end in the three-argument form without the cache; this one passes a
	 * null server.
	 */
	public Collection getRows()
	throws RecordSetException
	{
		return getRows(null);
	}

	public Collection getRows(TeleServer server)
	throws RecordSetException
	{
		return getRows(server, false);
	}

	public Collection getRows(TeleServer server, boolean useCache)
	throws RecordSetException
	{
		// Key for lastCalls; for example, space Echomail with engine tasks gives
		// "Echomail::tasks".
		String resultSetId = engine.getTelespace().getName() + "::" + engine.getName();

		// The cache check comes before any work, so a cached return does not update lastCalls.
		if (useCache && (resultSet != null))
			return resultSet;

		Collection rows = new TreeSet(new RowComparator(columns));
		// Started before any record access, so the commit or rollback below closes every read of
		// this build.
		engine.forceTransaction();
		try
		{
			Iterator recordIds = engine.getRootCollection().iterator();
			boolean first = true;
			// This exact source string is the key into the static program cache, so equal filters
			// across views share one parsed Program.
			String src = "function eval() { return (" + getFilter() + "); }";
			Program prog = (Program) code.get(src);
			if (prog == null)
			{
				prog = ProgramBuilder.newInstance().parse(src);
				code.put(src, prog);
			}
			engine.getTelespace().getManager().getCachedRows(engine);
			while (recordIds.hasNext())
			{
				long recId = ((Long) recordIds.next()).longValue();
				Record rec = engine.getRecord(recId);
				Boolean res = null;

				// Checked inside the loop, so a missing Program yields null only when the engine
				// has at least one record; that early return leaves lastCalls untouched.
				if (prog == null)
				{
					System.out.println("Syntaxfehler: " + getFilter());
					engine.rollbackTransaction();
					resultSet = null;
					return null;
				}
				// Die Bedingung wird ausgewertet
				String key = getFilter() + "::" + rec.getFullSignature();
				// Results are cached per filter text and full record signature, so a record is
				// re-evaluated only when either differs; for example, filter x with signature s is
				// stored under "x::s".
				Boolean bres = (Boolean) matchCache.get(key);
				if (bres == null)
				{
					// The shared Program gets its field function rebound to the current record
					// before each run, since one parsed instance serves every record and every
					// view using this filter.
					prog.addFunction(new FieldFunction("field", rec));
					Function eval = prog.getFunction("eval");
					eval.execute();
					// Any result whose text is not exactly "true" counts as no match.
					res = (eval.getResult().toString().equals("true") ? Boolean.TRUE : Boolean.FALSE);
					matchCache.put(key, res);
				}
				else
					res = bres;

				if (res.booleanValue())
				{
					String val;
					// nur beim ersten Treffer und ohne Cache wird voll ausgewertet
					boolean firstUncached = !useCache && first;
					Collection values = new ArrayList();
					Iterator coliter = columns.iterator();
					while (coliter.hasNext())
					{
						ViewColumn col = (ViewColumn) coliter.next();
						String expr = col.getExpression();
						// The flag is true only for the first matching record, and only when
						// useCache is false.
						val = evaluate(expr, rec, server, firstUncached);
						if (val == null)
							val = "[Fehler bei der Auswertung des Ausdrucks]";
						values.add(val);
					}
					// Because RowComparator never reports equality, each matching record adds its
					// own row even when its values coincide with another row's.
					rows.add(new RowImpl(values, false, null, rec.getId()));
					first = false;
				}
			}
			engine.commitTransaction();
		}
		catch (Exception exc)
		{
			engine.rollbackTransaction();
			exc.printStackTrace();
			rows = null;
		}
		// Stamped after a successful build and after a caught failure alike.
		lastCalls.put(resultSetId, new Long(System.currentTimeMillis()));
		resultSet = rows;
		return rows;
	}

	/**
	 * Passing a bare null selects the Telespace overload, which evaluates with no telespace and
	 * keepFlat true.
	 */
	public static String evaluate(String expr, Record rec, TeleServer server)
	{
		return evaluate(expr, rec, server, null);
	}

	public static String evaluate(String expr, Record rec, TeleServer server, boolean useEvaluator)
	{
		return evaluate(expr, rec, server, null, useEvaluator);
	}

	public static String evaluate(String expr, Record rec, TeleServer server, Telespace telespace)
	{
		return evaluate(expr, rec, server, telespace, true);
	}

	/**
	 * code maps wrapped source to its parsed Program, matchCache maps filter::signature to a
	 * Boolean, and lastCalls maps space::engine to the time of the last build in milliseconds.
	 */
	protected static Map code = new HashMap();
	protected static Map matchCache = new HashMap();
	protected static Map lastCalls = new HashMap();

	/**
	 * Parses or reuses the cached program, binds the record, telespace and server into the script
	 * functions, and returns the result as text. It gives null when no Program was obtained and
	 * "XXX" when execution throws.
	 */
	public static String evaluate(String expr, Record rec, TeleServer server, Telespace telespace, boolean keepFlat)
	{
		String src = "function eval() { return (" + expr + "); }";
		Program prog = (Program) code.get(src);
		if (prog == null)
		{
			prog = ProgramBuilder.newInstance().parse(src);
			code.put(src, prog);
		}
		if (prog == null)
		{
			System.out.println("Syntaxfehler: " + expr);
			return null;
		}
		// Functions are re-added on every call because the cached Program is shared and must see
		// this call's record.
		prog.addFunction(new TodayFunction("today", rec));
		prog.addFunction(new FieldFunction("field", rec));
		prog.addFunction(new RecordIdFunction("recordId", rec));
		prog.addFunction(new ViewColumnFunction("viewColumn", telespace, server, keepFlat));
		prog.addFunction(new FieldFromViewFunction(
			"fieldFromView", rec, telespace, server, keepFlat));
		prog.addFunction(new FieldFromViewAsListFunction(
			"fieldFromViewAsList", rec, telespace, server, keepFlat));
		Function eval = prog.getFunction("eval");
		try
		{
			eval.execute();
			return eval.getResult().toString();
		}
		catch (Exception exc)
		{
			System.out.println("Source: " + src);
			exc.printStackTrace();
			return "XXX";
		}
	}

	/**
	 * Compares rows column by column in column order, skipping columns whose sorting is 0; each
	 * row must hold one value per column.
	 */
	static class RowComparator implements Comparator
	{
		protected AutoComparator comp;
		protected Collection cols;

		public RowComparator(Collection cols)
		{
			comp = new AutoComparator();
			this.cols = cols;
		}

		public int compare(Object o1, Object o2)
		{
			Row r1 = (Row) o1, r2 = (Row) o2;
			Iterator iter1;
			String val1, val2;
			iter1 = cols.iterator();
			Iterator vals1 = r1.getValues().iterator();
			Iterator vals2 = r2.getValues().iterator();
			while (iter1.hasNext())
			{
				ViewColumn col = (ViewColumn) iter1.next();
				val1 = (String) vals1.next();
				val2 = (String) vals2.next();
				if (col.getSorting() == 0)
					continue;
				// A column decides when its sorting value equals the comparator result or its
				// negation: with sorting 1, a result of 1 returns -1, a result of -1 returns 1,
				// and a result of 0 moves on to the next column.
				if (col.getSorting() == comp.compare(val1, val2))
					return -1;
				else
				if (col.getSorting() == -comp.compare(val1, val2))
					return 1;
			}
			// Ties end in -1 rather than 0, so the TreeSet keeps rows with equal values as
			// separate entries.
			return -1;
		}
	}
}
