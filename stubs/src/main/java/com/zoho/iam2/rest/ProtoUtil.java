// Stand-in for the maker's identity store.
package com.zoho.iam2.rest;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ProtoUtil
{
	/** Whether the password is the user's, as set through CSPersistenceAPIImpl. */
	public static Boolean verifyPassword(String zaid, Long zuid, String password)
	{
		return CSPersistenceAPIImpl.isPassword(zuid, password);
	}

	/** The user's sign-ins from the given index; the stand-in keeps no sign-in history, so there are none. */
	public static List<JSONObject> getLoginHistory(long zuid, String ipAddress, int fromIndex, int limit)
	{
		return Collections.emptyList();
	}
}
