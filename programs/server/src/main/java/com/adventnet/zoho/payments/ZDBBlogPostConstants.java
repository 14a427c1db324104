package com.adventnet.zoho.payments;

/**
 * Constants for the blog post user properties.
 * */
public class ZDBBlogPostConstants
{
	/**
	 * Names of the user properties holding the last seen blog post version and its visit flag.
	 */
	public static final String ZRBP_VERSION = "BlogPostVersion";
	public static final String ZRBP_VISIT = "BlogPostVisit";
	/**
	 * Written whenever a new version resets the flag. Only "1" is read as visited.
	 */
	public static final String ZRBP_DEFAULTVISIT = "0";

}
