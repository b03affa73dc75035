/*
 * Value holder for one view column: the label, the script expression evaluated per record to
 * produce its cell, a grouping flag and the sorting direction that ViewImpl's row comparator
 * reads.
 */
package o5.aeiou.teledata;

public class ViewColumn
{
	protected String name;
	protected String expr;
	protected boolean grouped;
	protected int sorting;

	public ViewColumn(String name, String expr, boolean grouped, int sorting)
	{
		this.name = name;
		this.expr = expr;
		this.grouped = grouped;
		this.sorting = sorting;
	}

	public String getName()
	{
		return name;
	}

	public String getExpression()
	{
		return expr;
	}

	public boolean isGrouped()
	{
		return grouped;
	}

	/**
	 * Sortierrichtung der Spalte, 0 -- nicht sortieren
	 */
	public int getSorting()
	{
		return sorting;
	}
}
