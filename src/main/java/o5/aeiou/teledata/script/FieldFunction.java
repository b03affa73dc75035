package o5.aeiou.teledata.script;

import de.saar.script.Function;

import o5.aeiou.teledata.Record;

/**
 * field(name): the record's field, "" when it has none.
 */
public class FieldFunction extends Function
{
	protected Record rec;

	public FieldFunction(String name, Record rec)
	{
		super(name);
		this.rec = rec;
	}

	public void execute()
	{
		setResult(rec.getFieldNoNull(arguments[0]));
	}
}
