// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.dxengine;

/** Whether the code studio is open; it is a paid feature and the stand-in store answers unpaid. */
public final class DXEngineUtil
{
	private DXEngineUtil()
	{
	}

	/** request is the server's request object. */
	public static boolean codeStudioEnabledForPlan(long zsoId, Object request)
	{
		return false;
	}

	public static boolean isTrialAvailable(Object request)
	{
		return false;
	}
}
