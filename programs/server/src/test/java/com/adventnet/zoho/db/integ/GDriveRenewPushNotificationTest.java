package com.adventnet.zoho.db.integ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The renewal of the Drive change notifications, fired as its schedule fires. A local answerer on 127.0.0.1 plays the
 * accounts server (the user's tokens) and the gadgets server's Drive API (a channel named after the document and table).
 */
public class GDriveRenewPushNotificationTest
{
	private static final long ZUID = 81234567L;

	@Test
	public void channelsNearTheirExpiryAreReplacedAndAFailedRenewalLeavesItsChannel() throws Exception
	{
		List<String> authorizations = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String path = exchange.getRequestURI().getPath();
			String body;
			int status = 200;
			if (path.endsWith("/oauth/v2/internal/token"))
			{
				body = "{\"refresh_token\":\"r-" + form.get("zuid") + "\"}";
			}
			else if (path.endsWith("/oauth/v2/token"))
			{
				body = "{\"access_token\":\"a-" + form.get("refresh_token") + "\",\"expires_in\":3600}";
			}
			else if ("broken".equals(form.get("gdocId")))
			{
				status = 500;
				body = "{}";
			}
			else
			{
				authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
				body = "{\"channelId\":\"ch-" + form.get("gdocId") + "-" + form.get("viewId") + "\",\"expiration\":" + (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)) + "}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("zdb.gadgets.server.url", base + "/gadgets");
		System.setProperty("iam.users", ZUID + ":drive:drive@zaop.com");
		try
		{
			ScheduledRun.start();
			ZDBGlobalSettings.addSettings("accounts.server.url", base + "/accounts");
			ZDBGlobalSettings.addSettings("gdrive.client.id", "gdrive-client");
			Long instanceId = ZDBSchedulerUtil.addNewZROPScheduleinTxn("GPushNotificationSync", GDriveRenewPushNotification.class.getName(), "6_hours");
			long now = System.currentTimeMillis();
			SQLQueryAPI.execute("DELETE FROM ZDBGDrivePushNotification", null);
			SQLQueryAPI.execute("INSERT INTO ZDBGDrivePushNotification (VIEWID, DBID, ZUID, GDOCID, CHANNELID, EXPIRYTIME) VALUES "
					+ "(9001, 90, " + ZUID + ", 'doc1', 'old1', " + (now + TimeUnit.HOURS.toMillis(1)) + "), "
					+ "(9002, 90, " + ZUID + ", 'broken', 'old2', " + (now + TimeUnit.HOURS.toMillis(2)) + "), "
					+ "(9003, 90, " + ZUID + ", 'doc3', 'old3', " + (now + TimeUnit.DAYS.toMillis(5)) + ")", null);

			ScheduledRun.fire(instanceId);

			assertEquals("ch-doc1-9001", channel(9001));
			assertTrue((Long) SQLQueryAPI.getFirstValue("SELECT EXPIRYTIME FROM ZDBGDrivePushNotification WHERE VIEWID = 9001", null) > now + TimeUnit.DAYS.toMillis(6));
			assertEquals("old2", channel(9002));
			assertEquals("old3", channel(9003));
			assertEquals(List.of("Zoho-oauthtoken a-r-" + ZUID), authorizations);
		}
		finally
		{
			server.stop(0);
		}
	}

	private static Object channel(long viewId) throws Exception
	{
		return SQLQueryAPI.getFirstValue("SELECT CHANNELID FROM ZDBGDrivePushNotification WHERE VIEWID = " + viewId, null);
	}
}
