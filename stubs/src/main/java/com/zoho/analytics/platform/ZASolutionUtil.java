// Stand-in for the maker's analytics platform library.
package com.zoho.analytics.platform;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The solution the current request runs in. No solution marketplace stands behind this stand-in:
 * none is ever published, so a request runs in the product itself (a solution without an account)
 * unless the server sets one for its thread.
 * Users are looked up through the sign-in service.
 */
public final class ZASolutionUtil
{
	private static final ThreadLocal<ZASolution> CURRENT = ThreadLocal.withInitial(() -> new ZASolution(null, null, null, null, null, null, false));

	private ZASolutionUtil()
	{
	}

	public static ZASolution getCurrentZASolution()
	{
		return CURRENT.get();
	}

	/** The solution of the request's thread; request is the server's request object. */
	public static ZASolution getCurrentZASolution(Object request)
	{
		return CURRENT.get();
	}

	public static ZASolution getCurrentZASolution(HttpServletRequest request)
	{
		return CURRENT.get();
	}

	public static String getCurrentZASolutionZAID()
	{
		ZASolution solution = CURRENT.get();
		return solution == null ? null : solution.getZAID();
	}

	public static void setCurrentZASolution(ZASolution solution)
	{
		CURRENT.set(solution);
	}

	public static void removeCurrentZASolution()
	{
		CURRENT.remove();
	}

	/** Sets the request's solution from its domain; with no published solution the thread runs in the product itself. */
	public static void handleSolutionOrg(HttpServletRequest request, HttpServletResponse response)
	{
		CURRENT.remove();
	}

	/** The published solution of the account, or null. */
	public static ZASolution getZASolution(long zaaid)
	{
		return null;
	}

	public static ZASolution getZASolution(Long zaaid)
	{
		return null;
	}

	/** The account of the solution the id belongs to, or null when it belongs to none. */
	public static String getZASolutionAppInfoZAID(Long id)
	{
		return null;
	}

	public static User getUserbyEmail(String zaid, String email) throws Exception
	{
		return IAMProxy.getInstance().getUserAPI().getUser(email);
	}

	public static List<User> getUserListbyEmails(String zaid, String[] emails) throws Exception
	{
		List<User> users = new ArrayList<>();
		for (String email : emails)
		{
			User user = getUserbyEmail(zaid, email);
			if (user != null)
			{
				users.add(user);
			}
		}
		return users;
	}

	/** The users' ids by email; emails of no user are left out. */
	public static HashMap<String, Long> getZUIDsFromEmailIdsMap(String[] emails, String zaid, boolean needNonZohoUserZUIDs) throws Exception
	{
		HashMap<String, Long> ids = new HashMap<>();
		for (String email : emails)
		{
			User user = getUserbyEmail(zaid, email);
			if (user != null)
			{
				ids.put(email, user.getZUID());
			}
		}
		return ids;
	}
}
