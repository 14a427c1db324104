package com.zoho.reports.integ;

/**
 * A JVM shutdown hook that frees a resource (a connection, a lock) when the server stops.
 * ADDING_SHUTDOWNHOOKS_ALLOWED is whether connections get such a hook by default.
 */
public abstract class ShutDownHook extends Thread
{
	public static final boolean ADDING_SHUTDOWNHOOKS_ALLOWED = Boolean.parseBoolean(System.getProperty("zr.connection.shutdownhooks", "true"));

	public abstract void freeResources();

	@Override
	public void run()
	{
		freeResources();
	}
}
