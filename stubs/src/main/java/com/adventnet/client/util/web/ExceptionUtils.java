// Stand-in for the maker's client view framework.
package com.adventnet.client.util.web;

/** Helpers for exceptions. */
public final class ExceptionUtils
{
	private ExceptionUtils()
	{
	}

	/** The innermost cause of the throwable (the throwable itself when it has none). */
	public static Throwable getCause(Throwable th)
	{
		Throwable cause = th;
		while (cause != null && cause.getCause() != null && cause.getCause() != cause)
		{
			cause = cause.getCause();
		}
		return cause;
	}
}
