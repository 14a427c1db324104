package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.sun.net.httpserver.HttpServer;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The test results upload, fired as its schedule fires: the results that the test runs stored are imported into the results table. */
public class QAResultUploadScheduleTest
{
	private static final long DBID = 9601, OBJID = 9602;
	private static final List<String> IMPORTS = new ArrayList<String>();
	private static int status = 200;
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
		// The results table's import address: a server on this machine that records each import.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			IMPORTS.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		ZDBGlobalSettings.addSettings("qa.tcsresult.importurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/results");
		ZDBGlobalSettings.addSettings("QATCSRESULTZUID", "9600");
		ZDBGlobalSettings.addSettings("QATCSRESULTDBID", String.valueOf(DBID));
		ZDBGlobalSettings.addSettings("QATCSRESULTOBJID", String.valueOf(OBJID));
		while (RedisAPI.rpop(RedisConstants.GENERAL, "QA_TCSDFSID") != null)
		{
		}
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	/** A test run's results, stored as the test engine stores them and queued for the upload. */
	private static long results(String line) throws Exception
	{
		Long dfsId = DFSUtil.writeForViewQA(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), null, DBID, OBJID, "csv");
		RedisAPI.lpush(RedisConstants.GENERAL, "QA_TCSDFSID", String.valueOf(dfsId));
		return dfsId;
	}

	private static long stored(long dfsId) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBDFSFileConfig WHERE ID = " + dfsId, null)).longValue();
	}

	private static void fire() throws Exception
	{
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("QAResultUploadSchedule", QAResultUploadSchedule.class.getName(), "5_Minutes"));
	}

	@Test
	public void queuedResultsAreAppendedAndUpdatedInTheResultsTableThenRemoved() throws Exception
	{
		IMPORTS.clear();
		long first = results("TC1,click,PASS,,2026-12-17,,a.txt,M1,Sales,,,,");
		long second = results("TC2,type,FAIL,timeout,2026-12-17,,b.txt,M1,Sales,,,,");
		fire();
		assertEquals(2, IMPORTS.size());
		assertTrue(IMPORTS.get(0), IMPORTS.get(0).contains("ZOHO_IMPORT_TYPE=APPEND&") && IMPORTS.get(0).contains("TESTCASEID,CMD,RESULT,MESSAGE,Modified Time,VALIDATOR,FileName,MILESTONE_NAME,DATABASE,AQLRESULT,JSONRESULT,FILEFORMAT,JSERRORLOG\nTC1,click,PASS,,2026-12-17,,a.txt,M1,Sales,,,,\nTC2,type,FAIL,timeout"));
		assertTrue(IMPORTS.get(1), IMPORTS.get(1).contains("ZOHO_IMPORT_TYPE=UPDATEADD&ZOHO_MATCHING_COLUMNS=TESTCASEID&"));
		assertEquals(0, stored(first) + stored(second));
		assertEquals(0L, (long) RedisAPI.llen(RedisConstants.GENERAL, "QA_TCSDFSID"));
		// Nothing queued: nothing is imported.
		fire();
		assertEquals(2, IMPORTS.size());
	}

	@Test
	public void aRefusedImportFailsTheRunAndKeepsTheResultsForTheNextRun() throws Exception
	{
		status = 500;
		try
		{
			long dfsId = results("TC3,click,PASS,,2026-12-17,,c.txt,M1,Sales,,,,");
			try
			{
				fire();
				fail("the refused import went unnoticed");
			}
			catch (Exception expected)
			{
			}
			assertEquals(1, stored(dfsId));
			// The next run, with the import accepted, uploads them.
			status = 200;
			fire();
			assertEquals(0, stored(dfsId));
		}
		finally
		{
			status = 200;
		}
	}
}
