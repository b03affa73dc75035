/*
 * Formats the current date in the JVM's default time zone on every call, zero-padded, so month and
 * day always have two digits.
 */
package o5.aeiou.teledata.script;

import de.saar.script.Function;

import java.text.SimpleDateFormat;
import java.util.Date;

import o5.aeiou.teledata.Record;

/**
 * today(): today's date as yyyy-MM-dd.
 */
public class TodayFunction extends Function
{
	public TodayFunction(String name, Record rec)
	{
		super(name);
	}

	public void execute()
	{
		setResult(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}
}
