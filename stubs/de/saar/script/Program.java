package de.saar.script;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for a parsed de.saar.script program: a Rhino scope holding the script's functions and
 * the Java functions bound to it.
 */
public class Program
{
	protected Scriptable scope;

	Program(Scriptable scope)
	{
		this.scope = scope;
	}

	/**
	 * Binds f under its name, replacing an earlier function of that name. Each call from the script
	 * hands f the arguments as text, executes it and returns its result.
	 */
	public void addFunction(final Function f)
	{
		ScriptableObject.putProperty(scope, f.getName(), new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope))
		{
			public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args)
			{
				String[] texts = new String[args.length];
				for (int i = 0; i < args.length; i++)
					texts[i] = Context.toString(args[i]);
				f.arguments = texts;
				f.execute();
				return f.getResult();
			}
		});
	}

	/**
	 * @return the function that the script defines under name, or null when there is none
	 */
	public Function getFunction(String name)
	{
		Object fun = ScriptableObject.getProperty(scope, name);
		if (!(fun instanceof org.mozilla.javascript.Function))
			return null;
		final org.mozilla.javascript.Function script = (org.mozilla.javascript.Function) fun;
		return new Function(name)
		{
			public void execute()
			{
				Context cx = Context.enter();
				try
				{
					Object res = script.call(cx, scope, scope, arguments);
					setResult(res instanceof Boolean ? res : Context.toString(res));
				}
				finally
				{
					Context.exit();
				}
			}
		};
	}
}
