// Stand-in for the maker's configuration library.
package com.zoho.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's configuration: a system property of the name, else the entry of
 * conf/configuration.properties under the server home (read once).
 */
public final class Configuration
{
	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
	private static Properties properties;

	private Configuration()
	{
	}

	private static synchronized Properties properties()
	{
		if (properties == null)
		{
			properties = new Properties();
			File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "configuration.properties");
			if (file.isFile())
			{
				try (InputStream in = Files.newInputStream(file.toPath()))
				{
					properties.load(in);
				}
				catch (IOException e)
				{
					LOGGER.log(Level.WARNING, "Could not read " + file, e);
				}
			}
		}
		return properties;
	}

	/** The value, or null when it is not configured. */
	public static String getString(String key)
	{
		String value = System.getProperty(key);
		return value != null ? value : properties().getProperty(key);
	}

	public static String getString(String key, String defaultValue)
	{
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	/** The value as a number, or the default when it is not configured or no number. */
	public static int getInteger(String key, int defaultValue)
	{
		String value = getString(key);
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
