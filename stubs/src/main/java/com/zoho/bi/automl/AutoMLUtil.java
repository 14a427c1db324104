// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.automl;

/** Whether the machine-learning feature is open; it is a paid feature and the stand-in store answers unpaid. */
public final class AutoMLUtil
{
	private AutoMLUtil()
	{
	}

	/** request is the server's request object. */
	public static boolean isAutoMLEnabledForPlan(long zsoId, Object request)
	{
		return false;
	}

	public static boolean isTrialAvailable(Object request)
	{
		return false;
	}
}
