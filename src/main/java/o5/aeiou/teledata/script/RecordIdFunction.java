/*
 * Returns the bound record's id as decimal text, so scripts can use it like a field value.
 */
package o5.aeiou.teledata.script;

import de.saar.script.Function;

import o5.aeiou.teledata.Record;

/**
 * recordId(): the record's id.
 */
public class RecordIdFunction extends Function
{
	protected Record rec;

	public RecordIdFunction(String name, Record rec)
	{
		super(name);
		this.rec = rec;
	}

	public void execute()
	{
		setResult(String.valueOf(rec.getId()));
	}
}
