// Stand-in for the maker's instrumentation library: no agent instruments requests here; a host may set the request that a thread serves.
package com.zoho.instrument;

/** The instrumented request that the current thread serves. */
public class InstrumentManager
{
	private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

	/** The current thread's request; null when the thread serves none that is instrumented. */
	public static Request getCurrentRequest()
	{
		return CURRENT.get();
	}

	/** Starts (or, with null, ends) the instrumentation of the current thread's request. */
	public static void setCurrentRequest(Request request)
	{
		if (request == null)
		{
			CURRENT.remove();
		}
		else
		{
			CURRENT.set(request);
		}
	}
}
