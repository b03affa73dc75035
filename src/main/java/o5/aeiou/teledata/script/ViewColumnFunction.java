/*
 * Builds a one-column view on the named engine of the telespace given at construction, using the
 * expression as both label and code and a filter that keeps every record. It then takes that
 * column's value from each row and joins the values with DeltaImpl.implodeList.
 */
package o5.aeiou.teledata.script;

import de.saar.script.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import o5.aeiou.http.TeleServer;
import o5.aeiou.teledata.DeltaImpl;
import o5.aeiou.teledata.RecordSetException;
import o5.aeiou.teledata.Row;
import o5.aeiou.teledata.Telespace;
import o5.aeiou.teledata.View;
import o5.aeiou.teledata.ViewColumn;

/**
 * viewColumn(engine, expression): the values of the expression over a view of that engine of the
 * telespace (filter true), in the view's row order, joined with DeltaImpl.implodeList.
 */
public class ViewColumnFunction extends Function
{
	protected Telespace telespace;
	protected TeleServer server;
	protected boolean keepFlat;

	public ViewColumnFunction(String name, Telespace telespace, TeleServer server, boolean keepFlat)
	{
		super(name);
		this.telespace = telespace;
		this.server = server;
		this.keepFlat = keepFlat;
	}

	public void execute()
	{
		// A last argument of 0 leaves the column unsorted, as ViewImplTest shows.
		View view = telespace.getEngine(arguments[0]).getView(
			Collections.singletonList(new ViewColumn(arguments[1], arguments[1], false, 0)));
		view.setFilter("true");
		List values = new ArrayList();
		try
		{
			// Each row holds only the one column built above, so its first value is the
			// expression's result.
			for (Iterator iter = view.getRows(server, keepFlat).iterator(); iter.hasNext();)
				values.add(((Row) iter.next()).getValues().iterator().next());
		}
		catch (RecordSetException exc)
		{
			// The database failure is rethrown unchecked so that it leaves execute.
			throw new RuntimeException(exc);
		}
		setResult(DeltaImpl.implodeList(values));
	}
}
