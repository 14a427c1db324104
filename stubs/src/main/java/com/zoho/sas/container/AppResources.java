// Stand-in for the maker's application container.
package com.zoho.sas.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The application's settings: what the loaded property files set, then the JVM's system
 * properties, then the application's settings file, conf/app.properties under server.home, which
 * the container reads when it starts. server.home (and server.dir, and the service's start path service.startPath) default
 * to the system property server.home, else the working folder.
 */
public final class AppResources
{
	private static final Properties PROPS = new Properties();

	public static final String SERVER_HOME = System.getProperty("server.home", System.getProperty("user.dir"));

	private static final Properties APP_PROPERTIES = new Properties();

	static
	{
		File file = new File(SERVER_HOME, "conf" + File.separator + "app.properties");
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				APP_PROPERTIES.load(in);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}

	private AppResources()
	{
	}

	public static void load(String path) throws IOException
	{
		try (InputStream in = new FileInputStream(path))
		{
			Properties loaded = new Properties();
			loaded.load(in);
			synchronized (PROPS)
			{
				PROPS.putAll(loaded);
			}
		}
	}

	/** Loads the file; the owner argument is kept for the container's callers and not used. */
	public static void load(Object owner, String path) throws IOException
	{
		load(path);
	}

	public static String getProperty(String key)
	{
		String value = PROPS.getProperty(key);
		if (value == null)
		{
			value = System.getProperty(key);
		}
		if (value == null)
		{
			value = APP_PROPERTIES.getProperty(key);
		}
		if (value == null && ("server.home".equals(key) || "server.dir".equals(key) || "service.startPath".equals(key)))
		{
			value = SERVER_HOME;
		}
		return value;
	}

	public static String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public static void setProperty(String key, String value)
	{
		if (value == null)
		{
			PROPS.remove(key);
		}
		else
		{
			PROPS.setProperty(key, value);
		}
	}

	public static boolean getBoolean(String key)
	{
		return Boolean.parseBoolean(getProperty(key));
	}

	/** The value as a number; null when it is not set. */
	public static Integer getInteger(String key)
	{
		String value = getProperty(key);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	public static int getInteger(String key, int defaultValue)
	{
		Integer value = getInteger(key);
		return value == null ? defaultValue : value;
	}

	public static long getLong(String key, long defaultValue)
	{
		String value = getProperty(key);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}
}
