package com.adventnet.zoho.db.service;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.domain.ZRDKIMRefreshScheduleTask;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A domain's DKIM record, set up and checked by the domain administration API through the running web app behind the licence
 * filter, as its administrator. The settings transmail.* point the cloud mail service at a local answerer, which answers from the
 * request: a domain's record (its selector, host name and value), and a record checked with the token it was given as verified
 * (a domain under "lapsed." as failed).
 */
public class DKIMRecordsWebAppTest
{
	private static HttpServer mail;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		mail = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mail.createContext("/internal/v1.0/internal-service/domain-dkim/", exchange -> {
			String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
			String domain = path.substring(path.lastIndexOf('/') + 1);
			JSONObject record = new JSONObject().put("domain_name", domain).put("selector", "2027").put("host_name", "2027._domainkey." + domain).put("host_value", "v=DKIM1; p=key-of-" + domain);
			if (path.contains("/validation/"))
			{
				record = new JSONObject().put("verification_status", query.contains("authtoken=mail-token") && !domain.startsWith("lapsed.") ? "verified" : "failed");
			}
			byte[] bytes = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("dkim-record", record))).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mail.start();
		System.setProperty("transmail.dkim.url", "http://127.0.0.1:" + mail.getAddress().getPort());
		System.setProperty("transmail.authtoken", "mail-token");
		System.setProperty("transmail.scope", "mail-scope");
		System.setProperty("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[32]));
		WebAppClient.start("_dkim");
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		WebAppClient.stop();
		mail.stop(0);
	}

	private static JSONObject data(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return new JSONObject(answer[1]).getJSONObject("data");
	}

	/** The record the mail service gives is kept for the administrator's organisation, verified on his check, and given again. */
	@Test
	public void domainsRecordIsKeptAndVerified() throws Exception
	{
		String zuid = String.valueOf(WebAppClient.admin.getZUID());
		JSONObject made = data(request("POST", "/domainapi/admin/dkim", "domainName", "mail.example.com", "zuid", zuid));
		assertEquals(made.toString(), "success", made.getString("configuration_status"));
		assertEquals("2027._domainkey.mail.example.com", made.getString("HOST_NAME"));
		long id = made.getLong("ID");
		assertEquals("v=DKIM1; p=key-of-mail.example.com|0", WebAppClient.firstValue("SELECT HOST_VALUE || '|' || VERIFICATION_STATUS FROM ZRDKIMRecordConfig WHERE ID = " + id));
		JSONObject checked = data(request("PUT", "/domainapi/admin/dkim?dkimRecordId=" + id + "&userOPT=0&userID=" + zuid));
		assertEquals(checked.toString(), 1, checked.getInt("updated_status_value"));
		JSONObject listed = data(request("GET", "/domainapi/admin/dkim", "userID", zuid, "userOPT", "0")).getJSONArray("dkim_domain_details").getJSONObject(0);
		assertEquals(1, listed.getInt("VERIFICATION_STATUS"));
		// A verified domain's record is the one set up again.
		assertEquals(id, data(request("POST", "/domainapi/admin/dkim", "domainName", "mail.example.com", "zuid", zuid)).getLong("ID"));
		// A record of no organisation of the user's is not checked.
		assertEquals("no_such_record_exist_for_this_user", data(request("PUT", "/domainapi/admin/dkim?dkimRecordId=424242&userOPT=0&userID=" + zuid)).getString("reason"));
	}

	/**
	 * The daily refresh that the administration action schedules checks each record again and counts a lapsed one's failures; at the
	 * fifth, the super admin of each organisation that uses it is mailed (through the installation's mail settings).
	 */
	@Test
	public void scheduledRefreshCountsALapsedRecordsFailuresAndWarnsAtTheFifth() throws Exception
	{
		String zuid = String.valueOf(WebAppClient.admin.getZUID());
		long lapsed = data(request("POST", "/domainapi/admin/dkim", "domainName", "lapsed.example.com", "zuid", zuid)).getLong("ID");
		long kept = data(request("POST", "/domainapi/admin/dkim", "domainName", "kept.example.com", "zuid", zuid)).getLong("ID");
		assertEquals("200", request("POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "ADDDKIMRECORD_REFRESH_SCHEDULER")[0]);
		long job = ((Number) WebAppClient.firstValue("SELECT j.INSTANCEID FROM ZROPJOB j JOIN TaskEngine_Task t ON t.TASK_ID = j.TASK_ID WHERE t.CLASS_NAME = '" + ZRDKIMRefreshScheduleTask.class.getName() + "'")).longValue();
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try
		{
			assertEquals("success", new JSONObject(request("POST", "/ZROPAdminConfig", "task", "savemail", "mode", "smtp", "authType", "basic", "userEmail", "reports@example.com", "username", "",
					"useUserEmail", "true", "serverName", "127.0.0.1", "port", String.valueOf(smtp.getSmtp().getPort()), "isTLS", "false", "isSSL", "false", "requiredAuth", "false", "password", "")[1]).getString("status"));
			for (int run = 0; run < 4; run++)
			{
				ScheduledRun.fire(job);
			}
			assertEquals("2|4", WebAppClient.firstValue("SELECT VERIFICATION_STATUS || '|' || FAILURE_COUNT FROM ZRDKIMRecordConfig WHERE ID = " + lapsed));
			assertEquals("1|0", WebAppClient.firstValue("SELECT VERIFICATION_STATUS || '|' || FAILURE_COUNT FROM ZRDKIMRecordConfig WHERE ID = " + kept));
			assertEquals(0, smtp.getReceivedMessages().length);
			ScheduledRun.fire(job);
			assertEquals(WebAppClient.admin.getPrimaryEmail(), smtp.getReceivedMessages()[0].getHeader("To", null));
		}
		finally
		{
			smtp.stop();
		}
	}
}
