// Stand-in for the maker's instrumentation library.
package com.zoho.instrument;

/** A remote call made while serving a request: its type (SQ for SQL, RE for Redis, HS and HT for HTTP) and how long it took in ms. */
public class Call
{
	private final String callType;
	private final long duration;

	public Call(String callType, long duration)
	{
		this.callType = callType;
		this.duration = duration;
	}

	public String getCallType()
	{
		return callType;
	}

	public long getDuration()
	{
		return duration;
	}
}
