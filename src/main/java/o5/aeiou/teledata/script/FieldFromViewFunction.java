package o5.aeiou.teledata.script;

import de.saar.script.Function;

import java.util.Collection;
import java.util.Iterator;

import o5.aeiou.http.TeleServer;
import o5.aeiou.teledata.Record;
import o5.aeiou.teledata.RecordSetException;
import o5.aeiou.teledata.Telespace;
import o5.aeiou.teledata.ViewImpl;

/**
 * fieldFromView(engine, keyField, expression): the expression on the first record of that engine
 * whose keyField equals the current record's, "" when there is none. The telespace is the one
 * given, else the record's own.
 */
public class FieldFromViewFunction extends Function
{
	protected Record rec;
	protected Telespace telespace;
	protected TeleServer server;
	protected boolean keepFlat;

	public FieldFromViewFunction(String name, Record rec, Telespace telespace, TeleServer server, boolean keepFlat)
	{
		super(name);
		this.rec = rec;
		this.telespace = telespace;
		this.server = server;
		this.keepFlat = keepFlat;
	}

	public void execute()
	{
		Iterator iter = records().iterator();
		setResult(iter.hasNext() ? evaluate((Record) iter.next()) : "");
	}

	/**
	 * The records of the engine whose keyField equals the current record's.
	 */
	protected Collection records()
	{
		try
		{
			return space().getEngine(arguments[0]).getRecordCollectionWithField(arguments[1], rec.getField(arguments[1]));
		}
		catch (RecordSetException exc)
		{
			throw new RuntimeException(exc);
		}
	}

	protected String evaluate(Record other)
	{
		return ViewImpl.evaluate(arguments[2], other, server, space(), keepFlat);
	}

	protected Telespace space()
	{
		return telespace != null ? telespace : rec.getEngine().getTelespace();
	}
}
