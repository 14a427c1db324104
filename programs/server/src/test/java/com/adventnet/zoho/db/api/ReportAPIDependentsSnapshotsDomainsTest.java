package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.domain.ZDBFetchDMInfo;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZROPSnapshotMandatoryGenTask;
import com.adventnet.zoho.db.util.EARUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report API's shared workspace and dashboard lists, a table's dependent views, a pivot's metadata, favourites, snapshot
 * images, domain workspaces, account and domain details, the administration's query monitoring and SAR scan, and the client
 * API's screenshot of a discussion, through the web app as web.xml joins it (behind the licence). Each test's requests go to
 * an owner of its own, made for the run, on the free plan.
 */
public class ReportAPIDependentsSnapshotsDomainsTest
{
	private static long nextUser = 74000000L + System.currentTimeMillis() / 1000 % 100000 * 10;

	@BeforeClass
	public static void up() throws Exception
	{
		start();
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
	}

	@AfterClass
	public static void down() throws Exception
	{
		rows("DELETE FROM ZROPMAILCONFIG RETURNING ID");
		OPMailUtil.isMailSettingsConfigured = false;
		OPMailUtil.removeMailServerPropsFromCache();
		stop();
	}

	private static String email(long zuid)
	{
		return "u" + zuid + "@zaop.com";
	}

	private static String[] call(long zuid, long ownerZuid, String workspace, String view, String action, String... params) throws Exception
	{
		String path = "/api/" + URLEncoder.encode(email(ownerZuid), "UTF-8") + (workspace == null ? "" : "/" + workspace) + (view == null ? "" : "/" + view);
		return apiAs(zuid, "u" + zuid, email(zuid), path, action, params);
	}

	private static void assertAnswer(String expected, String[] answer)
	{
		assertTrue(answer[0] + " " + answer[1], answer[1].contains(expected));
	}

	private static String id(long owner, String name) throws Exception
	{
		return rows("SELECT o.ID FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.OWNER_ZUID = " + owner + " AND o.NAME = '" + name + "'").get(0).get(0);
	}

	/** A user of the run owning the workspace "Sales" with the table "Orders" (2 rows), the chart "Chart" and the dashboard "Board" holding it: the user's id. */
	private static long owner() throws Exception
	{
		long u = nextUser++;
		freePlan(u);
		call(u, u, null, null, "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Sales");
		call(u, u, "Sales", "Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n");
		call(u, u, "Sales", "Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", analysis("Chart", "chart"));
		call(u, u, "Sales", "Orders", "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[{\"viewId\":\"" + id(u, "Chart") + "\"}]}");
		return u;
	}

	/** The amount summed by region, as a chart or a pivot. */
	private static String analysis(String title, String type)
	{
		return "{\"title\":\"" + title + "\",\"viewtype\":\"" + type + "\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}";
	}

	/** The installation's mail settings, as its administrator saves them: needed to share to users. */
	private static void mailSettings() throws Exception
	{
		if (rows("SELECT ID FROM ZROPMAILCONFIG").isEmpty())
		{
			rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', 2525, false, false, false, 'mailer', '"
					+ EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
			OPMailUtil.removeMailServerPropsFromCache();
		}
	}

	@Test
	public void sharedWorkspacesAndDashboardsAreListedToTheGuest() throws Exception
	{
		long u = owner();
		long guest = nextUser++;
		freePlan(guest);
		assertAnswer("\"result\":[]", call(guest, guest, null, null, "SHAREDWORKSPACELIST"));
		mailSettings();
		assertAnswer("Sharing has been updated", call(u, u, "Sales", null, "SHARE", "ZOHO_VIEWS", "Orders,Board", "ZOHO_EMAILS", email(guest), "ZOHO_READ", "true"));
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE OWNER_ZUID = " + u).get(0).get(0);
		JSONObject shared = new JSONObject(call(guest, guest, null, null, "SHAREDWORKSPACELIST")[1]).getJSONObject("response").getJSONArray("result").getJSONObject(0);
		assertEquals(List.of("Sales", dbId, email(u)), List.of(shared.get("workspaceName"), shared.get("workspaceId").toString(), shared.get("createdBy")));
		String board = "\"viewname\":\"Board\",\"viewid\":\"" + id(u, "Board") + "\"";
		assertAnswer(board, call(u, u, null, null, "GETDASHBOARDS", "LIST_TYPE", "OWNED"));
		assertAnswer(board, call(guest, guest, null, null, "GETDASHBOARDS", "LIST_TYPE", "SHARED"));
		assertAnswer("\"dashboards\":[]", call(guest, guest, null, null, "GETDASHBOARDS", "LIST_TYPE", "OWNED"));
		// the workspace's dashboards shared to the guest, with their workspace
		JSONObject inWorkspace = new JSONObject(call(guest, u, "Sales", null, "GETSHAREDDASHBOARDS")[1]).getJSONObject("response").getJSONObject("result").getJSONArray("dashboards").getJSONObject(0);
		assertEquals(List.of(id(u, "Board"), dbId), List.of(inWorkspace.getString("viewid"), inWorkspace.getString("dbid")));
		// the lists are the signed-in user's own
		assertAnswer("NOT_AUTHORIZED", call(guest, u, null, null, "GETDASHBOARDS"));
		assertAnswer("NOT_AUTHORIZED", call(guest, u, null, null, "SHAREDWORKSPACELIST"));
	}

	@Test
	public void aTablesDependentsPivotMetadataAndFavourites() throws Exception
	{
		long u = owner();
		call(u, u, "Sales", "Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", analysis("Pivot", "pivot"));
		String table = id(u, "Orders");
		// the chart and the pivot use the table's columns; the dashboard holds the chart
		String related = new JSONObject(call(u, u, "Sales", "Orders", "GETRELATEDVIEWSLIST", "TABLEID", table)[1]).getJSONObject("response").getJSONObject("result").getString("message");
		assertEquals(Set.of(id(u, "Board"), id(u, "Chart"), id(u, "Pivot")), Set.of(related.split(",")));
		assertAnswer("MISSING_PARAM", call(u, u, "Sales", "Orders", "GETRELATEDVIEWSLIST"));
		// the pivot's metadata is for the users the setting names
		assertAnswer("PIVOT_METADATA_API_NOT_ALLOWED", call(u, u, "Sales", "Pivot", "GETPIVOTMETADATA"));
		ZDBGlobalSettings.addSettings("zr.pivot.metadata.api.enable", "#" + u + "#");
		JSONObject meta = new JSONObject(call(u, u, "Sales", "Pivot", "GETPIVOTMETADATA")[1]).getJSONObject("response").getJSONObject("result");
		String columns = "SELECT c.ID FROM ZDBColumn c JOIN ColumnDetails d ON d.COLUMN_ID = c.ID WHERE c.PARENTVIEWID = " + table + " AND d.DISPLAY_NAME = ";
		assertEquals(rows(columns + "'Region'").get(0).get(0), meta.getJSONArray("XAXIS").getJSONArray(0).getString(1));
		assertEquals(List.of(rows(columns + "'Amount'").get(0).get(0), "SUM"), List.of(meta.getJSONArray("YAXIS").getJSONArray(0).getString(1), meta.getJSONArray("YAXIS").getJSONArray(0).getString(2)));
		assertAnswer("PIVOT_METADATA_FOR_NON_PIVOT_TYPE", call(u, u, "Sales", "Chart", "GETPIVOTMETADATA"));
		// a favourite is unmarked for its user alone, and only in its own workspace
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE OWNER_ZUID = " + u).get(0).get(0);
		call(u, u, "Sales", null, "MARKVIEWASFAVOURITE", "DBID", dbId, "OBJID", table);
		String favourite = "SELECT * FROM ZRFavouriteViews WHERE OBJID = " + table + " AND USER_ZUID = " + u;
		assertEquals(1, rows(favourite).size());
		assertAnswer("not_permitted_operation", call(nextUser++, u, "Sales", null, "UNMARKVIEWASFAVOURITE", "DBID", dbId, "OBJID", table));
		assertAnswer("\"isfavourite\":false", call(u, u, "Sales", null, "UNMARKVIEWASFAVOURITE", "DBID", dbId, "OBJID", table));
		assertEquals(0, rows(favourite).size());
	}

	@Test
	public void aWorkspacesSnapshotIsItsNewestChartImage() throws Exception
	{
		long u = owner();
		assertAnswer("\"dfsid\":\"\"", call(u, u, "Sales", null, "GETSNAPSHOTIDFORDB"));
		// asking for the chart's image queues it; the snapshot task draws it
		call(u, u, "Sales", "Chart", "GETSNAPSHOTIDFORVIEW");
		new ZROPSnapshotMandatoryGenTask().executeTask((TaskContext) null);
		String file = rows("SELECT ID FROM ZDBSnapshotFiles WHERE OBJID = " + id(u, "Chart")).get(0).get(0);
		assertAnswer("\"dfsid\":\"" + file + "\"", call(u, u, "Sales", null, "GETSNAPSHOTIDFORDB"));
		assertAnswer("NOT_PERMITTED_COMMON", call(nextUser++, u, "Sales", null, "GETSNAPSHOTIDFORDB"));
	}

	/** The client API's POST to the path as the user (its action the path's last part). */
	private static String client(long zuid, String path, String... params) throws Exception
	{
		return apiAs(zuid, "u" + zuid, email(zuid), path, "-", params)[1];
	}

	@Test
	public void aScreenshotIsAttachedToAChartsDiscussion() throws Exception
	{
		long u = owner();
		String chart = id(u, "Chart");
		String views = "/clientapi/db/" + rows("SELECT ID FROM ZDBDatabase WHERE OWNER_ZUID = " + u).get(0).get(0) + "/view/" + chart + "/";
		String discussion = new JSONObject(client(u, views + "GETDISCUSSIONS")).getJSONObject("data").getJSONObject("discussions").keys().next();
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String shot = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
		String attach = views + "discussion/" + discussion + "/reply/0/ATTACHFILE";
		JSONObject posted = new JSONObject(client(u, attach, "OBJTYPE", "SCREENSHOT", "COMMENT", "Look", "SCREENSHOT", shot)).getJSONObject("data");
		assertEquals("Look", posted.getString("comment"));
		List<List<String>> stored = rows("SELECT ATTACHMENT_DETAILS FROM ZRCACOMMENTS WHERE OBJID = " + chart + " AND DISCUSSION_ID = " + discussion + " AND ZUID = " + u);
		assertEquals(posted.getString("uploadedFileDFSId"), new JSONObject(stored.get(0).get(0)).getString("attachmentDFSId"));
		assertTrue(stored.toString(), new JSONObject(stored.get(0).get(0)).getString("attachmentFileName").matches("screenshot_\\d+\\.png"));
		// the file comes back through its chart's discussion, and not through another owner's chart
		String[] file = {"ZDBFILEID", posted.getString("uploadedFileDFSId"), "FILENAME", "shot.png", "UPLOADEDBY", String.valueOf(u)};
		assertTrue(client(u, views + "DOWNLOADFILE", file).contains("PNG"));
		long other = owner();
		String theirs = "/clientapi/db/" + rows("SELECT ID FROM ZDBDatabase WHERE OWNER_ZUID = " + other).get(0).get(0) + "/view/" + id(other, "Chart") + "/";
		String refused = client(other, theirs + "DOWNLOADFILE", file);
		assertTrue(refused, refused.contains("\"status\":\"failure\""));
		call(other, other, "Sales", null, "DELETEDATABASE", "ZOHO_DATABASE_NAME", "Sales"); // the plan counts workspaces
		// another user may not take part in the chart's discussion
		long stranger = nextUser++;
		freePlan(stranger);
		assertTrue(client(stranger, attach, "OBJTYPE", "SCREENSHOT", "COMMENT", "Mine", "SCREENSHOT", shot).contains("\"status\":\"failure\""));
		assertEquals(1, rows("SELECT * FROM ZRCACOMMENTS WHERE OBJID = " + chart).size());
	}

	/** A multipart POST of the fields (and a logo) as the user, as the domain's request form sends it. */
	private static String[] form(long zuid, String path, String... fields) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			body.append("--part\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		body.append("--part\r\nContent-Disposition: form-data; name=\"LOGO\"; filename=\"logo.png\"\r\n\r\nPNG\r\n--part--\r\n");
		Field base = ReportAPITestSupport.class.getDeclaredField("base");
		base.setAccessible(true);
		HttpURLConnection con = (HttpURLConnection) new URL(base.get(null) + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("X-ZUID", String.valueOf(zuid));
		con.setRequestProperty("X-User-Name", "u" + zuid);
		con.setRequestProperty("X-User-Email", email(zuid));
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
		con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		return new String[] {String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
	}

	/**
	 * A workspace joins its owner's domain once the owner administers a domain with a client portal (the domain asked for by its
	 * form, its portal made, enabled by the server's administrator; the team's mail about the request fails here, no mail server).
	 */
	@Test
	public void aWorkspaceJoinsAndLeavesItsOwnersDomain() throws Exception
	{
		long u = owner();
		String db = rows("SELECT ID FROM ZDBDatabase WHERE OWNER_ZUID = " + u).get(0).get(0);
		assertAnswer("\"code\":7059", call(u, u, null, null, "ENABLEDOMAINDB", "DBNAME", "Sales")); // not authorized
		String domain = "reports" + u + ".example.com";
		form(u, "/ZRDomainActionController.cc", "ZDBACTION", "ADDANDUPDATEDM", "DMNAME", domain, "DMTYPE", "0");
		new ZDBFetchDMInfo("FetchingDomains").run();
		String dmId = rows("SELECT ID FROM ZRCustomDomain WHERE DOMAINNAME = '" + domain + "'").get(0).get(0);
		assertEquals("Client Portal Created Successfully", apiAs(u, "u" + u, email(u), "/ZDBDomainAction.ma", "-", "ZDBACTION", "CREATECLIENTPORTAL", "DMNAME", domain)[1].trim());
		api("/ZDBDomainAction.ma", "-", "ZDBACTION", "UPDATEDMINFO", "DMID", dmId, "STATUS", "true");
		new ZDBFetchDMInfo("FetchingDomains").run();
		String joined = "SELECT DOMAINID FROM ZDBDatabase WHERE ID = " + db;
		assertAnswer("Domain Feature has been enabled", call(u, u, null, null, "ENABLEDOMAINDB", "DBNAME", "Sales"));
		assertEquals(dmId, rows(joined).get(0).get(0));
		assertAnswer("Database already enabled", call(u, u, null, null, "ENABLEDOMAINDB", "DBNAME", "Sales"));
		assertAnswer("Domain Feature has been disabled", call(u, u, null, null, "DISABLEDOMAINDB", "DBNAME", "Sales"));
		assertEquals(null, rows(joined).get(0).get(0));
		assertAnswer("Database already disabled", call(u, u, null, null, "DISABLEDOMAINDB", "DBNAME", "Sales"));
		assertAnswer("db_not_present", call(u, u, null, null, "ENABLEDOMAINDB", "DBNAME", "Nothing"));
	}

	@Test
	public void accountDomainInfoAndTheAdministrationsActions() throws Exception
	{
		long u = nextUser++;
		freePlan(u);
		JSONObject account = new JSONObject(call(u, u, null, null, "GETZRUSERACCOUNTDETAILS", "EMAIL", email(u))[1]).getJSONObject("response").getJSONObject("result").getJSONObject("account");
		assertEquals(List.of(email(u), String.valueOf(u), "Free", "10000"), List.of(account.get("emailid"), account.get("zuid"), account.get("plan"), account.get("allowedrows")));
		assertAnswer("MISSING_PARAM", call(u, u, null, null, "GETZRUSERACCOUNTDETAILS"));
		// the default domain's support address (the installation's)
		assertAnswer("\"supportmailid\":\"op+admin@zaop.com\"", call(u, u, null, null, "GETDOMAININFO"));
		// query monitoring is the server administrators'; a single installation registers no database servers of a cluster to watch
		assertAnswer("NOT_ZDB_ADMIN_USER", call(u, u, null, null, "QUERYMONITORING"));
		ZDBGlobalSettings.addSettings("zdb.admin.users", admin.getPrimaryEmail());
		assertEquals(List.of("200", ""), List.of(api(path(null, null), "QUERYMONITORING")));
		// this edition does not support the SAR scan
		assertAnswer("\"code\":7000", call(u, u, null, null, "SARSCAN"));
	}
}
