package com.zoho.reports.connector.desktopcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Desktop Central sync, fired as its schedule fires. A local answerer on 127.0.0.1 plays the endpoint management
 * server: it records the calls and fails each one (its report data isn't served), so a connector with a module records a
 * failed sync and mails its owner about it (no mail server is configured here, so that mail fails the run).
 */
public class ZRDCSyncSchTaskTest
{
	private static final long OWNER = 8201L;
	private static final String SERVICE = ConnectorService.DESKTOP_CENTRAL_OP.getService();
	private static final List<String> CALLS = new CopyOnWriteArrayList<>();
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			CALLS.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		ScheduledRun.start();
		CreatorUser.remember(OWNER, "owner", "owner@example.com");
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
		ZDBGlobalSettings.addSettings("connector.dc.api.moduledata", "/api/reportdata");
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	/** A connector of the owner with the given modules, its sync scheduled; returns its id. */
	private static long connector(String... modules) throws Exception
	{
		long id = System.nanoTime();
		ConnectorUtil.insConnectorDBInfo(id, 1, 200, "UTC", "10,00_daily", 0, 0L, 12, "DC " + id, 0, "", OWNER, 0, SERVICE, TemplateAPI.NULL_OBJECT, 0);
		SQLQueryAPI.execute("INSERT INTO DCConnDetails (CONNDBINFOID, ADDRESS, AUTHTOKEN) VALUES (" + id + ", 'http://127.0.0.1:" + server.getAddress().getPort() + "', '" + EARUtil.encrypt("token-" + id) + "')", null);
		for (int i = 0; i < modules.length; i++)
		{
			SQLQueryAPI.execute("INSERT INTO ConnectorModuleInfo (CONNMODINFOID, CONNDBINFOID, STATUS, OBJID, LASTFETCHTIME, MODULENAME) VALUES (" + (id + i) + ", " + id + ", 0, 1, 0, '" + modules[i] + "')", null);
		}
		ZDBRequestInternalThreadImpl req = new ZDBRequestInternalThreadImpl("owner", "owner@example.com", null, OWNER);
		new ZRDCConnector(id, req).addSyncSch(req, true);
		return id;
	}

	private static String state(long id) throws Exception
	{
		return String.valueOf(SQLQueryAPI.getFirstResultAsArray("SELECT STATUS || ':' || FAILURECOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + id, null)[0]);
	}

	private static void fire(long id) throws Exception
	{
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("DCSyncSchTask", String.valueOf(id), "DESKTOPCENTRALSYNCCONNDBID"));
	}

	@Test
	public void aModuleTheServerFailsMakesTheSyncRecordedAsFailed() throws Exception
	{
		long id = connector("Computers");
		try
		{
			fire(id);
			fail("the failure mail went without a mail server");
		}
		catch (TaskExecutionException noMailServer)
		{
			assertTrue(String.valueOf(noMailServer.getMessage()).contains("MAIL_SEND_FAILED [owner@example.com]"));
		}
		assertEquals(List.of("/api/reportdata?tableName=Computers token-" + id), CALLS.subList(CALLS.size() - 1, CALLS.size()));
		assertEquals("3:1", state(id));
	}

	@Test
	public void aConnectorWithoutModulesSyncsAndADisabledOneIsLeftAlone() throws Exception
	{
		long id = connector();
		fire(id);
		assertEquals("200:0", state(id));

		long disabled = connector("Computers");
		ZDBGlobalSettings.addSettings("connector." + SERVICE + ".sync.disable", "#" + OWNER + "#");
		try
		{
			int calls = CALLS.size();
			fire(disabled);
			assertEquals(calls, CALLS.size());
			assertEquals("200:0", state(disabled));
		}
		finally
		{
			ZDBGlobalSettings.addSettings("connector." + SERVICE + ".sync.disable", "");
		}
	}

	@Test
	public void moduleDetailsListTheColumnsOfTheModulesTable() throws Exception
	{
		assertEquals("[\"resource_id\",\"computer_name\",\"os_name\",\"agent_version\"]", ZRDCUtil.getModuleDetails("Computers").getJSONArray("Computers").toString());
	}
}
