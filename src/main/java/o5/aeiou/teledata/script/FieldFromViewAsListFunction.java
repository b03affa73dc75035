/*
 * Evaluates the expression on every record the inherited lookup finds, not just the first, and
 * joins the results with DeltaImpl.implodeList; with no match the list is empty and implodes to
 * "".
 */
package o5.aeiou.teledata.script;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import o5.aeiou.http.TeleServer;
import o5.aeiou.teledata.DeltaImpl;
import o5.aeiou.teledata.Record;
import o5.aeiou.teledata.Telespace;

/**
 * fieldFromViewAsList(engine, keyField, expression): as fieldFromView, over every such record,
 * joined with DeltaImpl.implodeList.
 */
public class FieldFromViewAsListFunction extends FieldFromViewFunction
{
	public FieldFromViewAsListFunction(String name, Record rec, Telespace telespace, TeleServer server, boolean keepFlat)
	{
		super(name, rec, telespace, server, keepFlat);
	}

	public void execute()
	{
		List values = new ArrayList();
		// Values keep the order of the collection records() returns.
		for (Iterator iter = records().iterator(); iter.hasNext();)
			values.add(evaluate((Record) iter.next()));
		setResult(DeltaImpl.implodeList(values));
	}
}
