package de.saar.script;

/**
 * Stand-in for a de.saar.script function: a named function that execute() runs on the arguments
 * of the current call and that leaves its value in the result (text, Boolean or number as text).
 */
public abstract class Function
{
	protected String name;
	protected String[] arguments = new String[0];
	protected Object result;

	public Function(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public abstract void execute();

	public Object getResult()
	{
		return result;
	}

	protected void setResult(Object result)
	{
		this.result = result;
	}
}
