// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.datatypeutil;

/** Geographic type detection; the server names the class that looks places up. */
public final class GeoDataTypeDetectionClass
{
	private static volatile String lookupClassName;

	private GeoDataTypeDetectionClass()
	{
	}

	public static void initialiseClass(String className)
	{
		lookupClassName = className;
	}
}
