package de.saar.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Stand-in for the de.saar.script builder: parses script source with Rhino into a Program.
 */
public class ProgramBuilder
{
	public static ProgramBuilder newInstance()
	{
		return new ProgramBuilder();
	}

	/**
	 * Runs src once in a fresh scope, so the functions it declares are defined there.
	 * @return the Program, or null when src has a syntax error
	 */
	public Program parse(String src)
	{
		Context cx = Context.enter();
		try
		{
			Scriptable scope = cx.initStandardObjects();
			cx.evaluateString(scope, src, "script", 1, null);
			return new Program(scope);
		}
		catch (RhinoException exc)
		{
			return null;
		}
		finally
		{
			Context.exit();
		}
	}
}
