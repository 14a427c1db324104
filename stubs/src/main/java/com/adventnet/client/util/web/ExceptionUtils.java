// Stand-in for the maker's client view framework.
package com.adventnet.client.util.web;

/** Helpers for exceptions. */
public final class ExceptionUtils
{
	private ExceptionUtils()
	{
	}

	/** The throwable's cause; null when it has none (its callers walk the chain with it). */
	public static Throwable getCause(Throwable th)
	{
		Throwable cause = th == null ? null : th.getCause();
		return cause == th ? null : cause;
	}
}
