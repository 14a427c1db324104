// Stand-in for the maker's task engine.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
	public TaskExecutionException(String message)
	{
		super(message);
	}

	public TaskExecutionException(Throwable cause)
	{
		super(cause);
	}

	public TaskExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
