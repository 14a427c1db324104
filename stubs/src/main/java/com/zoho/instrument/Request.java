// Stand-in for the maker's instrumentation library.
package com.zoho.instrument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An instrumented request: its user and the remote calls (SQL, Redis, HTTP) made while serving it. */
public class Request
{
	private final List<Call> remoteCalls = new ArrayList<>();
	private long userId = -1;

	public synchronized void addRemoteCall(Call call)
	{
		remoteCalls.add(call);
	}

	public synchronized Iterator<Call> getRemoteCalls()
	{
		return new ArrayList<>(remoteCalls).iterator();
	}

	public long getUserId()
	{
		return userId;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}
}
