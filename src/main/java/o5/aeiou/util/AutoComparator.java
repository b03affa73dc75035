package o5.aeiou.util;

import java.util.Comparator;

/**
 * Compares two texts as numbers when both read as numbers, and as text otherwise. The result is
 * always -1, 0 or 1.
 */
public class AutoComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		String s1 = (String) o1, s2 = (String) o2;
		try
		{
			return Integer.signum(Double.compare(Double.parseDouble(s1), Double.parseDouble(s2)));
		}
		catch (NumberFormatException exc)
		{
			return Integer.signum(s1.compareTo(s2));
		}
	}
}
