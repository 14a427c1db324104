// Stand-in for a headless browser export server: its settings only; no browser is started.
package com.phantomjs.export.server;

import java.util.Properties;

/** The export server's settings, read from properties by their upper-case keys. */
public class ServerConfig
{
	public static int poolsize = 5;
	public static int connecttimeout = 30000;
	public static int killCount = 50;
	public static boolean killServer = true;
	public static int readTimeoutBuffer = 5000;
	public static boolean trackServer = false;
	public static int ulimit = 1024;
	public static int stackSize = 1024;
	public static int maxExportTime = 120000;

	/** Every property given, the ones named above included. */
	private static final Properties SETTINGS = new Properties();

	public static synchronized void resetProps(Properties props)
	{
		SETTINGS.putAll(props);
		poolsize = intProp(props, "POOLSIZE", poolsize);
		connecttimeout = intProp(props, "CONNECTTIMEOUT", connecttimeout);
		killCount = intProp(props, "KILLCOUNT", killCount);
		killServer = Boolean.parseBoolean(props.getProperty("KILLSERVER", String.valueOf(killServer)).trim());
		readTimeoutBuffer = intProp(props, "READTIMEOUTBUFFER", readTimeoutBuffer);
		trackServer = Boolean.parseBoolean(props.getProperty("TRACKSERVER", String.valueOf(trackServer)).trim());
		ulimit = intProp(props, "ULIMIT", ulimit);
		stackSize = intProp(props, "STACKSIZE", stackSize);
		maxExportTime = intProp(props, "MAXEXPORTTIME", maxExportTime);
	}

	public static synchronized String getProperty(String key)
	{
		return SETTINGS.getProperty(key);
	}

	private static int intProp(Properties props, String key, int current)
	{
		String value = props.getProperty(key);
		return value == null ? current : Integer.parseInt(value.trim());
	}
}
