/*
 * Holds default resource counters for users, databases and tables, each starting at 0, plus a
 * shared Long zero.
 */
package com.adventnet.zoho.db.resource;

import java.util.HashMap;

public interface ZRResourceConstants
{
	/*******************************************
	 *               User Resources            *
	 *******************************************/
	public static final HashMap<String, Object> USER_RESOURCE = new HashMap<String, Object>()
	{
		{
			// Each map is built by double-brace initialization, which makes an anonymous HashMap
			// subclass. The map stays mutable, so a put by any caller changes it for every other
			// user.
			put("NO_OF_DB", 0);
			put("NO_OF_USERS", 0);
		}
	};
	
	/*******************************************
	 *               Database Resources        *
	 *******************************************/
	public static final HashMap<String, Object> DB_RESOURCE = new HashMap<String, Object>()
	{
		{
			put("NO_OF_REPORTS", 0);
			put("NO_OF_QT", 0);
			put("NO_OF_SCH_MAILS", 0);
		}
	};
	
	/*******************************************
	 *               TABLE Resources        *
	 *******************************************/
	public static final HashMap<String, Object> TABLE_RESOURCE = new HashMap<String, Object>()
	{
		{
			put("ROWCOUNT", 0);
		}
	};
	
	/**
	 * This is a separately boxed instance, so compare against it with equals, not ==.
	 */
	public static final Long ZERO = new Long(0);
}
