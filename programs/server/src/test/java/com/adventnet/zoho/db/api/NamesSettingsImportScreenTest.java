package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.service.WebAppClient.admin;
import static com.adventnet.zoho.db.service.WebAppClient.base;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.service.WebAppClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Through the web app (licence filter aside), as a fresh installation has it (its shipped settings, no key set by the test):
 * a workspace's names, the shipped encryption settings, and the import screen's own form with the data action on a chart.
 */
public class NamesSettingsImportScreenTest
{
	private static GreenMail mailbox;

	@BeforeClass
	public static void up() throws Exception
	{
		WebAppClient.start("_names");
		ReportAPITestSupport.freePlan(admin.getZUID());
		// the gateway counts an owner's calls in Redis, shared with the other runs on this machine
		com.adventnet.zoho.db.common.ZDBGlobalSettings.addSettings("zr.gateway.api.extend.users", "#" + admin.getZUID() + ":10#");
		java.lang.reflect.Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		util.set(null, new ReportAPITestSupport.EveryActionAllowed());
		mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		WebAppClient.firstValue("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
				+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', NULL, 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
	}

	@AfterClass
	public static void down() throws Exception
	{
		mailbox.stop();
		WebAppClient.stop();
	}

	/** The import screen's form on the page, posted by the administrator as a browser posts it: each of its fields with the value given (else empty), the file field with the file. */
	private static String[] postForm(String page, Map<String, String> values, String fileName, String file, String button) throws Exception
	{
		MultipartEntityBuilder form = MultipartEntityBuilder.create();
		Matcher field = Pattern.compile("name=\"(\\w+)\"").matcher(page.substring(page.indexOf("<form")));
		while (field.find())
		{
			if (page.contains("type=\"file\" name=\"" + field.group(1) + "\""))
			{
				form.addBinaryBody(field.group(1), file.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_PLAIN, fileName);
			}
			else if (!field.group(1).equals("SHOWVIEW") || button != null)
			{
				form.addTextBody(field.group(1), field.group(1).equals("SHOWVIEW") ? button : values.getOrDefault(field.group(1), ""));
			}
		}
		HttpPost post = new HttpPost(base + "/ImportDataController.cc");
		post.setHeader("X-ZUID", String.valueOf(admin.getZUID()));
		post.setHeader("X-User-Name", "admin");
		post.setHeader("X-User-Email", admin.getPrimaryEmail());
		post.setEntity(form.build());
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			return client.execute(post, answer -> new String[] {String.valueOf(answer.getStatusLine().getStatusCode()), EntityUtils.toString(answer.getEntity(), StandardCharsets.UTF_8)});
		}
	}

	/** The report API's answer to the administrator's action on the workspace (null: the account). */
	private static String[] api(String workspace, String action, String... params) throws Exception
	{
		String[] all = java.util.Arrays.copyOf(params, params.length + 8);
		System.arraycopy(new String[] {"ZOHO_ACTION", action, "ZOHO_OUTPUT_FORMAT", "JSON", "ZOHO_ERROR_FORMAT", "JSON", "ZOHO_API_VERSION", "1.0"}, 0, all, params.length, 8);
		return WebAppClient.request("POST", "/api/" + admin.getPrimaryEmail().replace("+", "%2B") + (workspace == null ? "" : "/" + workspace), all);
	}

	private static String workspace(String name) throws Exception
	{
		return api(null, "CREATEBLANKDB", "ZOHO_DATABASE_NAME", name)[1].replaceAll("(?s).*\"dbid\":(\\d+).*", "$1");
	}

	/** A table is not made under the name of another of its workspace's objects; a view is shared to two addresses of no user, once each. */
	@Test
	public void namesAreTakenOnce() throws Exception
	{
		workspace("Names");
		String design = "{\"TABLENAME\":\"%s\",\"COLUMNS\":[{\"COLUMNNAME\":\"Region\",\"DATATYPE\":\"PLAIN\"}]}";
		assertTrue(api("Names", "CREATETABLE", "ZOHO_TABLE_DESIGN", String.format(design, "Sales"))[1].contains("Table created successfully!"));
		String[] again = api("Names", "CREATETABLE", "ZOHO_TABLE_DESIGN", String.format(design, "sales"));
		assertTrue(again[1], again[1].contains("\"code\":2672"));
		assertEquals(1L, WebAppClient.firstValue("SELECT COUNT(*) FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = 'Names' AND LOWER(o.NAME) = 'sales'"));

		for (String email : new String[] {"first@example.com", "second@example.com"})
		{
			String[] shared = api("Names", "SHARE", "ZOHO_VIEWS", "Sales", "ZOHO_EMAILS", email, "ZOHO_READ", "true");
			assertEquals(shared[1], "200", shared[0]);
		}
		assertTrue(api("Names", "SHARE", "ZOHO_VIEWS", "Sales", "ZOHO_EMAILS", "second@example.com", "ZOHO_READ", "true")[1].contains("already_shared_to_user"));
	}

	/** The shipped settings encrypt a workspace's copy key and seal the invitation mail's sign-up link. */
	@Test
	public void shippedSettingsKeepCopyKeysAndSignInvitations() throws Exception
	{
		workspace("Keys");
		String[] key = api("Keys", "GETCOPYDBKEY");
		assertTrue(key[0] + key[1], key[1].matches("(?s).*\"copydbkey\":\"\\w+\".*"));
		String[] added = WebAppClient.request("POST", "/PricingAction.ma", "ZDBACTION", "ADDNEWUSER", "EMAILIDS", "invited@example.com", "PATTERN", "ALL", "MODE", "ALL", "NEXTSET", "0");
		assertEquals(added[1], "200", added[0]);
		assertTrue(mailbox.waitForIncomingEmail(5000, 1));
		String mail = GreenMailUtil.getWholeMessage(mailbox.getReceivedMessages()[0]);
		assertTrue(mail, mail.contains("To: invited@example.com") && mail.contains("Subject: zrpt.signup.invitemsg.signupsub"));
	}

	/** The import screen's form previews an uploaded file for a new table, then imports it (the fields left empty, as the delimiter, sent empty); the data action shows a chart of it as its sheet. */
	@Test
	public void importScreenFormPreviewsAndImportsAndTheChartShows() throws Exception
	{
		String dbId = workspace("Screen");
		String page = WebAppClient.request("GET", "/ImportDataController.cc", "DBID", dbId, "FILETYPE", "CSV")[1];
		Map<String, String> values = new java.util.HashMap<>(Map.of("ZDBACTION", "CREATETABLE", "DBID", dbId, "TABLENAME", "Orders", "FILETYPE", "CSV", "LOCATION", "FILE",
				"ZDBFILENAME", "orders.csv", "FIRSTROWISFIELDS", "true"));
		String[] preview = postForm(page, values, "orders.csv", "Region,Amount\nEast,10\nWest,20\nEast,5\n", "Show");
		assertEquals(preview[1], "200", preview[0]);
		assertTrue(preview[1], preview[1].contains("&quot;name&quot;:&quot;Amount&quot;"));
		values.put("ZDBACTION", "IMPORTDATA");
		values.put("FILENAME", preview[1].replaceAll("(?s).*<th>FILENAME</th><td>([^<]+)</td>.*", "$1"));
		String[] imported = postForm(preview[1], values, "", "", null);
		assertTrue(imported[1], imported[1].contains("\"IM_SUCCESS\":\"3\""));

		api("Screen/Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"Amount by Region\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},"
				+ "{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		Object chart = WebAppClient.firstValue("SELECT ID FROM ZDBDBObject WHERE DBID = " + dbId + " AND NAME = 'Amount by Region'");
		String[] sheet = WebAppClient.request("POST", "/ZDBReportAction.ma", "ZDBACTION", "SHOWREPORT", "OBJID", String.valueOf(chart));
		assertTrue(sheet[1], sheet[1].contains("\"data\":[[[\"East\"],[\"15\",\"15\"]],[[\"West\"],[\"20\",\"20\"]]]"));
	}
}
