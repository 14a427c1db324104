// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.config;

import com.zoho.bi.serverframework.SFWInitializer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** The framework's properties (sfwprops.properties); the server's initializer answers first. */
public final class SFWProps
{
	private static volatile Properties props = new Properties();
	private static volatile SFWInitializer initializer;

	private SFWProps()
	{
	}

	public static void setInitializer(SFWInitializer init)
	{
		initializer = init;
	}

	/** Reads the file anew, in place of what was read before. */
	public static void loadProps(String path) throws Exception
	{
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(path))
		{
			loaded.load(in);
		}
		props = loaded;
	}

	public static String getProperty(String key, String defaultValue)
	{
		String value = initializer == null ? null : initializer.getProperty(key);
		if (value == null)
		{
			value = props.getProperty(key);
		}
		return value == null ? defaultValue : value;
	}
}
