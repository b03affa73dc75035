/*
 * Tabular view over records: column labels and definitions, rows built optionally for a server or
 * taken from a cache, a default form name and a filter expression.
 */
package o5.aeiou.teledata;

import java.util.Collection;

import o5.aeiou.http.TeleServer;

public interface View
{
	public Collection getLabels();
	public Collection getColumns();
	public Collection getRows()
	throws RecordSetException;
	public Collection getRows(TeleServer server)
	throws RecordSetException;
	public Collection getRows(TeleServer server, boolean useCache)
	throws RecordSetException;

	public String getDefaultForm();
	public void setDefaultForm(String form);

	public void setFilter(String filter);
}
