package com.adventnet.zoho.db.service;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.sas.container.AppResources;

import java.io.File;

/**
 * For the server's tests: the database layer as the server's start sets it up, once per run: the
 * tables of conf/<module>/schema/*.sql and the named SQL that conf/ZohoDB/SQLFiles.txt lists
 * (server.home is the build's classes folder, where the parts' resources are copied).
 */
public final class ServerTestSupport
{
	private static boolean started;

	private ServerTestSupport()
	{
	}

	public static synchronized void startDatabaseLayer() throws Exception
	{
		if (!started)
		{
			PersistenceInitializer.initialize(AppResources.getProperty("server.home") + File.separator + "conf");
			ZDBService.initializeSQLAPI();
			started = true;
		}
	}
}
