package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report API's views, sharing and users, and account families through the web app as web.xml joins it (behind the licence).
 * Each test's requests go to a workspace owner of its own, made for the run, so that the owner's calls of the minute stay under
 * the free plan's limit; the installation's free plan holds five workspaces, which the tests share.
 */
public class ReportAPIViewsSharingAccountTest
{
	private static long nextUser = 71000000L + System.currentTimeMillis() / 1000 % 100000 * 10;

	@BeforeClass
	public static void up() throws Exception
	{
		start();
	}

	@AfterClass
	public static void down() throws Exception
	{
		stop();
	}

	/** The installation's mail settings, as its administrator saves them (the password kept encrypted). */
	private static void mailSettings() throws Exception
	{
		ZDBGlobalSettings.addSettings("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[16]));
		rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', 2525, false, false, false, 'mailer', '"
				+ EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
		Thread.sleep(2);
	}

	/** No mail settings, as at installation. */
	@After
	public void noMailSettings() throws Exception
	{
		rows("DELETE FROM ZROPMAILCONFIG RETURNING ID");
		OPMailUtil.isMailSettingsConfigured = false;
		OPMailUtil.removeMailServerPropsFromCache();
		Thread.sleep(2);
	}

	/** A user of the run on the free plan, owning the workspace "Sales" with the table "Orders" (2 rows) made through the API: {zuid, dbId, objId}. */
	private static long[] owner() throws Exception
	{
		long zuid = nextUser++;
		freePlan(zuid);
		String db = call(zuid, zuid, null, null, "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Sales")[1];
		String table = call(zuid, zuid, "Sales", "Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true",
				"ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n")[1];
		return new long[] {zuid, Long.parseLong(db.replaceAll("(?s).*\"dbid\":(\\d+).*", "$1")), Long.parseLong(table.replaceAll("(?s).*\"tableId\":\"(\\d+)\".*", "$1"))};
	}

	private static String email(long zuid)
	{
		return "u" + zuid + "@zaop.com";
	}

	/** The user's POST of the action to the owner's workspace and view (either may be null). */
	private static String[] call(long zuid, long ownerZuid, String workspace, String view, String action, String... params) throws Exception
	{
		String path = "/api/" + URLEncoder.encode(email(ownerZuid), "UTF-8") + (workspace == null ? "" : "/" + workspace) + (view == null ? "" : "/" + view);
		return apiAs(zuid, "u" + zuid, email(zuid), path, action, params);
	}

	private static void assertAnswer(String expected, String[] answer)
	{
		assertTrue(answer[0] + " " + answer[1], answer[1].contains(expected));
	}

	@Test
	public void viewsAreListedRenamedMarkedAndTrashed() throws Exception
	{
		long[] o = owner();
		long u = o[0];
		String objId = String.valueOf(o[2]);
		assertAnswer("\"viewName\":\"Orders\"", call(u, u, "Sales", null, "VIEWLIST"));
		assertAnswer("\"viewname\":\"Orders\",\"viewid\":\"" + objId + "\",\"dbname\":\"Sales\"", call(u, u, "Sales", null, "GETVIEWINFO", "ZOHO_VIEW_ID", objId));
		assertAnswer("\"isviewexist\":true", call(u, u, "Sales", null, "ISVIEWEXIST", "ZOHO_VIEW_NAME", "Orders"));
		assertAnswer("View renamed successfully!", call(u, u, "Sales", null, "RENAMEVIEW", "ZOHO_VIEWNAME", "Orders", "ZOHO_NEW_VIEWNAME", "Sales Orders"));
		assertEquals("Sales Orders", rows("SELECT NAME FROM ZDBDBObject WHERE ID = " + objId).get(0).get(0));
		assertAnswer("\"viewname\":\"Sales Orders\"", call(u, u, "Sales", null, "GETVIEWNAME", "OBJID", objId));
		assertAnswer("View renamed successfully!", call(u, u, "Sales", null, "RENAMEOBJECT", "OBJID", objId, "DISPNAME", "Orders"));
		assertAnswer("\"isfavourite\":true", call(u, u, "Sales", null, "MARKVIEWASFAVOURITE", "DBID", String.valueOf(o[1]), "OBJID", objId));
		assertAnswer("\"isFavourite\":true", call(u, u, "Sales", null, "VIEWLIST"));
		assertEquals(1, rows("SELECT * FROM ZRFavouriteViews WHERE OBJID = " + objId + " AND USER_ZUID = " + u).size());
		assertAnswer("\"viewname\":\"Orders\",\"viewid\":\"" + objId + "\"", call(u, u, null, null, "RECENTITEMS"));
		assertAnswer("OBJID=" + objId + "&", call(u, u, "Sales", "Orders", "GETVIEWURL"));
		assertAnswer("\"dfsid\":\"\"", call(u, u, "Sales", "Orders", "GETSNAPSHOTIDFORVIEW"));
		assertAnswer("The view has been deleted", call(u, u, "Sales", null, "MOVETOTRASH", "OBJID", objId));
		assertEquals("0", rows("SELECT STATUS FROM ZDBDBObject WHERE ID = " + objId).get(0).get(0));
	}

	@Test
	public void theCatalogListsTheOrganisationsWorkspacesToItsAdministratorAndMapsTheirMovedIds() throws Exception
	{
		String catalog = api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Catalog")[1];
		assertAnswer("\"dbname\":\"Catalog\"", new String[] {"", catalog});
		// the ids of a workspace moved in from another data centre, as mapped for the organisation that owns it
		String moved = catalog.replaceAll("(?s).*\"dbid\":(\\d+).*", "$1");
		rows("INSERT INTO DCMImportEntries (DBID) VALUES (" + moved + ") RETURNING IMPORTID");
		rows("INSERT INTO DCMIDMap (IMPORTID, OLDID, NEWID) SELECT IMPORTID, 11, 21 FROM DCMImportEntries WHERE DBID = " + moved + " RETURNING OLDID");
		assertAnswer("\"result\":{\"11\":\"21\"}", api(path(null, null), "GETDCMIDMAP", "OLDID", "11", "OLDID", "12"));
		assertAnswer("\"Catalog\"", api(path(null, null), "DATABASEMETADATA", "ZOHO_METADATA", "ZOHO_CATALOGLIST"));
		assertAnswer("\"Catalog\"", api(path(null, null), "GETDBLISTFORINTEG"));
		// a user outside the organisation administers none
		long u = nextUser++;
		freePlan(u);
		assertAnswer("\"result\":[]", call(u, u, null, null, "DATABASEMETADATA", "ZOHO_METADATA", "ZOHO_CATALOGLIST"));
	}

	@Test
	public void viewActionsRefuseStrangersMissingViewsAndParameters() throws Exception
	{
		long[] o = owner();
		long u = o[0];
		long stranger = nextUser++;
		String objId = String.valueOf(o[2]);
		assertAnswer("NOT_PERMITTED", call(stranger, u, "Sales", null, "GETVIEWNAME", "OBJID", objId));
		assertAnswer("not_permitted_operation", call(stranger, u, "Sales", null, "MARKVIEWASFAVOURITE", "DBID", String.valueOf(o[1]), "OBJID", objId));
		assertEquals(0, rows("SELECT * FROM ZRFavouriteViews WHERE OBJID = " + objId).size());
		assertAnswer("view_not_present", call(u, u, "Sales", null, "RENAMEVIEW", "ZOHO_VIEWNAME", "Nothing", "ZOHO_NEW_VIEWNAME", "Other"));
		assertAnswer("MISSING_PARAM", call(u, u, "Sales", null, "GETVIEWINFO"));
		// the embed address is an OEM feature, which the free plan doesn't have
		assertAnswer("OEM_OPERATION_NOT_ALLOWED", call(u, u, "Sales", "Orders", "GETEMBEDURL"));
		// the owner has the views of its workspace (the catalog lists them)
		assertAnswer("\"viewName\":\"Orders\"", call(u, u, null, null, "DATABASEMETADATA", "ZOHO_METADATA", "ZOHO_CATALOGINFO", "ZOHO_DB_NAME", "Sales"));
		assertAnswer("INVALID_PARAM_VALUE", call(u, u, null, null, "DATABASEMETADATA", "ZOHO_METADATA", "ZOHO_DATATYPES"));
		assertAnswer("\"isviewexist\":true", call(u, u, "Sales", null, "ISVIEWEXIST", "ZOHO_VIEW_NAME", "Orders"));
		// a second table takes the reports of the first (none yet) into a folder that must exist; the default folder's name is its message key
		call(u, u, "Sales", "Returns", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,1\n");
		assertAnswer("folder_not_present", call(u, u, "Sales", "Returns", "CREATESIMILARVIEWS", "ZOHO_FOLDERNAME", "Nowhere", "ZOHO_REFVIEW", "Orders"));
		assertAnswer("The similar views have been created", call(u, u, "Sales", "Returns", "CREATESIMILARVIEWS", "ZOHO_FOLDERNAME", "zpt.data.explorer.tblRpt", "ZOHO_REFVIEW", "Orders"));
		assertAnswer("view_not_present", call(u, u, "Sales", null, "DELETEVIEW", "ZOHO_VIEW", "Nothing"));
		assertAnswer("View Deleted successfully!", call(u, u, "Sales", null, "DELETEVIEW", "ZOHO_VIEW", "Orders"));
		assertEquals("0", rows("SELECT STATUS FROM ZDBDBObject WHERE ID = " + objId).get(0).get(0));
	}

	@Test
	public void viewsAreSharedOnceMailIsSetUpListedAndUnshared() throws Exception
	{
		long[] o = owner();
		long u = o[0];
		String objId = String.valueOf(o[2]);
		String shared = "SELECT * FROM ZDBViewPermission WHERE OBJID = " + objId + " AND EMAILID = 'guest@zaop.com'";
		assertAnswer("\"userShareInfo\":[]", call(u, u, "Sales", null, "GETSHAREINFO"));
		// the installation shares to users only once its mail settings are made
		assertAnswer("zrop.user.mgmt.js.mail.config.must", call(u, u, "Sales", null, "SHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", "guest@zaop.com", "ZOHO_READ", "true"));
		assertEquals(0, rows(shared).size());
		mailSettings();
		assertAnswer("Sharing has been updated", call(u, u, "Sales", null, "SHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", "guest@zaop.com", "ZOHO_READ", "true"));
		assertEquals(1, rows(shared).size());
		assertEquals(List.of(List.of(String.valueOf(o[1]), "-10")), rows("SELECT DBID, ZUID FROM ZDBDBShareInfo WHERE ID IS NOT NULL AND EMAILID = 'guest@zaop.com' AND DBID = " + o[1]));
		assertAnswer("\"userShareInfo\":[{\"emailId\":\"guest@zaop.com\",\"views\":[{\"viewName\":\"Orders\",\"permissions\":{", call(u, u, "Sales", null, "GETSHAREINFO"));
		assertAnswer("\"read\":true", call(u, u, "Sales", null, "GETSHAREINFO"));
		assertEquals("true", call(u, u, "Sales", null, "ISANYVIEWSSHAREDINDB", "DBID", String.valueOf(o[1]))[1]);
		assertAnswer("Sharing has been updated", call(u, u, "Sales", null, "REMOVESHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", "guest@zaop.com"));
		assertEquals(0, rows(shared).size());
		assertAnswer("view_not_shared", call(u, u, "Sales", null, "REMOVESHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", "guest@zaop.com"));
		// the free plan has one owner a workspace
		assertAnswer("multiple_dbowners_not_allowed", call(u, u, "Sales", null, "ADDDBOWNER", "ZOHO_EMAILS", "guest@zaop.com"));
		// a plan with several owners a workspace (set as a purchase would)
		rows("UPDATE ZDBUserPlan SET MULTIPLEDBOWNER = true, LASTCONFIGMODTIME = " + System.currentTimeMillis() + " WHERE USER_ZUID = " + u + " RETURNING USER_ZUID");
		String owners = "SELECT EMAILID FROM ZDBDBAdminMembers WHERE DBID = " + o[1];
		assertAnswer("Sharing has been updated", call(u, u, "Sales", null, "ADDDBOWNER", "ZOHO_EMAILS", "guest@zaop.com"));
		assertEquals("[[guest@zaop.com]]", rows(owners).toString());
		assertAnswer("Sharing has been updated", call(u, u, "Sales", null, "REMOVEDBOWNER", "ZOHO_EMAILS", "guest@zaop.com"));
		assertEquals(0, rows(owners).size());
		assertAnswer("not_permitted_operation", call(nextUser++, u, "Sales", null, "GETSHAREINFO"));
		assertAnswer("not_permitted_operation", call(nextUser++, u, "Sales", null, "SHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", "guest@zaop.com", "ZOHO_READ", "true"));
		assertAnswer("\"dashboards\":[]", call(u, u, null, null, "GETSHAREDDASHBOARDS"));
	}

	/** The administrator takes over a user's shared workspace with a table: the copy is the administrator's, with the table's rows and shares. */
	@Test
	public void aSharedWorkspaceWithATableIsTakenOver() throws Exception
	{
		long u = owner()[0];
		mailSettings();
		assertAnswer("Sharing has been updated", call(u, u, "Sales", null, "SHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", "guest@zaop.com", "ZOHO_READ", "true"));
		String key = call(u, u, "Sales", null, "GETCOPYDBKEY")[1].replaceAll("(?s).*\"copydbkey\":\"(\\w+)\".*", "$1");
		String[] taken = api("/api/" + URLEncoder.encode(email(u), "UTF-8") + "/Sales", "ADMINTAKEOVER", "ZOHO_COPY_DB_KEY", key);
		assertEquals(taken[1], "200", taken[0]);
		String copy = taken[1].replaceAll("(?s).*\"dbid\":(\\d+).*", "$1");
		String table = rows("SELECT td.TABLE_NAME FROM TableDetails td JOIN ZDBTable zt ON zt.ID = td.TABLE_ID JOIN ZDBDBObject o ON o.ID = zt.OBJID WHERE o.NAME = 'Orders' AND o.DBID = " + copy).get(0).get(0);
		assertEquals(2, rows("SELECT * FROM " + table).size());
		// the guest's share is the copy's too
		assertEquals(1, rows("SELECT * FROM ZDBViewPermission p JOIN ZDBDBObject o ON o.ID = p.OBJID WHERE p.EMAILID = 'guest@zaop.com' AND o.NAME = 'Orders' AND o.DBID = " + copy).size());
		assertEquals(List.of(List.of("-10")), rows("SELECT ZUID FROM ZDBDBShareInfo WHERE EMAILID = 'guest@zaop.com' AND DBID = " + copy));
		String name = rows("SELECT NAME FROM ZDBDatabase WHERE ID = " + copy).get(0).get(0);
		api(path(name, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", name); // the plan counts workspaces
	}

	@Test
	public void theAdministratorAddsDeactivatesAndRemovesUsers() throws Exception
	{
		String carl = "carl" + nextUser++ + "@zaop.com";
		assertAnswer("zrop.user.mgmt.js.email.nc", api(path(null, null), "ADDUSER", "ZOHO_EMAILS", carl));
		mailSettings();
		assertAnswer("user.addition.success", api(path(null, null), "ADDUSER", "ZOHO_EMAILS", carl));
		assertAnswer("{\"emailid\":\"" + carl + "\",\"status\":\"active\"", api(path(null, null), "GETUSERS"));
		assertAnswer("deactivated.user.success", api(path(null, null), "DEACTIVATEUSER", "ZOHO_EMAILS", carl));
		assertAnswer("{\"emailid\":\"" + carl + "\",\"status\":\"inactive\"", api(path(null, null), "GETUSERS"));
		// the licence allows no further active user
		assertAnswer("zrop.user.mgmt.js.activate.failed", api(path(null, null), "ACTIVATEUSER", "ZOHO_EMAILS", carl));
		assertAnswer("\"removedusers\":[]", api(path(null, null), "REMOVEUSER", "ZOHO_EMAILS", carl));
		assertTrue(!api(path(null, null), "GETUSERS")[1].contains(carl));
		assertAnswer("zrop_user_not_present", api(path(null, null), "REMOVEUSER", "ZOHO_EMAILS", carl));
	}

	/** The tablet app's GET of the action as the user (the app's user agent), with the given headers (name, value pairs). */
	private static String tabletApp(long zuid, String action, String params, String... headers) throws Exception
	{
		Field base = ReportAPITestSupport.class.getDeclaredField("base");
		base.setAccessible(true);
		HttpURLConnection con = (HttpURLConnection) new URL(base.get(null) + "/api/" + URLEncoder.encode(email(zuid), "UTF-8") + "?ZOHO_ACTION=" + action
				+ "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0" + params).openConnection();
		con.setRequestProperty("X-ZUID", String.valueOf(zuid));
		con.setRequestProperty("X-User-Name", "u" + zuid);
		con.setRequestProperty("X-User-Email", email(zuid));
		con.setRequestProperty("User-Agent", "MobileApp iPad");
		for (int i = 0; i + 1 < headers.length; i += 2)
		{
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		return new String((con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void theTabletAppsKeyIsMadeOnceCheckedAndRemoved() throws Exception
	{
		long u = nextUser++;
		freePlan(u);
		ZDBGlobalSettings.addSettings("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[16]));
		String key = tabletApp(u, "GETZRAUTHKEY", "").replaceAll("(?s).*\"message\":\"([^\"]*)\".*", "$1");
		assertAnswer(key, new String[] {"", tabletApp(u, "GETZRAUTHKEY", "")});
		assertEquals(1, rows("SELECT * FROM ZRAuthKey WHERE ZUID = " + u).size());
		assertAnswer("\"message\":\"VALID\"", call(u, u, null, null, "GETZRAUTHKEYSTATUS", "zrauthkey", key));
		assertAnswer("\"message\":\"NOT_VALID\"", call(u, u, null, null, "GETZRAUTHKEYSTATUS", "zrauthkey", key + "0"));
		assertAnswer("MISSING_PARAM", call(u, u, null, null, "GETZRAUTHKEYSTATUS"));
		assertAnswer("\"message\":\"success\"", new String[] {"", tabletApp(u, "REMOVEZRAUTHKEY", "")});
		assertAnswer("\"message\":\"NOT_VALID\"", call(u, u, null, null, "GETZRAUTHKEYSTATUS", "zrauthkey", key));
		// a new key is made on asking again
		assertTrue(!tabletApp(u, "GETZRAUTHKEY", "&regenerate=true").contains(key));
	}

	/**
	 * The tablet app's sign-in token (its Authorization header) is deleted at the sign-in server, which the setting
	 * zdb.domain.login.iamserver points at a host of the test (over https, with a certificate made for the run and trusted by the test).
	 */
	@Test
	public void theTabletAppsSignInTokenIsDeletedAtTheSignInServer() throws Exception
	{
		File keys = File.createTempFile("signin", ".p12");
		keys.delete();
		keys.deleteOnExit();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
		km.init(store, "secret".toCharArray());
		TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
		tm.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		List<String> asked = new ArrayList<>();
		HttpsServer signIn = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		signIn.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// the server knows the token "known" alone
		signIn.createContext("/accounts/client/authtoken/delete", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			asked.add(body);
			byte[] answer = ("{\"data\":{\"response\":\"" + body.contains("authtoken=known&") + "\"}}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		signIn.start();
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		try
		{
			ZDBGlobalSettings.addSettings("zdb.domain.login.iamserver", "127.0.0.1:" + signIn.getAddress().getPort());
			long u = nextUser++;
			freePlan(u);
			assertAnswer("\"message\":\"success\"", new String[] {"", tabletApp(u, "DELETEPORTALAUTHTOKEN", "", "Authorization", "known")});
			assertAnswer("\"message\":\"failed\"", new String[] {"", tabletApp(u, "DELETEPORTALAUTHTOKEN", "", "Authorization", "unknown")});
			assertEquals(2, asked.size());
		}
		finally
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
			signIn.stop(0);
		}
	}

	@Test
	public void usersAreListedAndOnlyAnAdministratorManagesThem() throws Exception
	{
		long u = nextUser++;
		freePlan(u);
		assertAnswer("\"users\":[{\"emailid\":\"" + email(u) + "\",\"status\":\"active\"", call(u, u, null, null, "GETUSERS"));
		assertAnswer("NOT_AUTHORIZED", call(nextUser++, u, null, null, "GETUSERS"));
		assertAnswer("unauthorized_access_to_adduser", call(u, u, null, null, "ADDUSER", "ZOHO_EMAILS", "carl@zaop.com"));
		assertAnswer("zrop_unauthorized_user_to_deactivate", call(u, u, null, null, "DEACTIVATEUSER", "ZOHO_EMAILS", "carl@zaop.com"));
		assertAnswer("zrop_unauthorized_user_to_activate", call(u, u, null, null, "ACTIVATEUSER", "ZOHO_EMAILS", "carl@zaop.com"));
		assertAnswer("zrop_unauthorized_user_to_deleteuser", call(u, u, null, null, "REMOVEUSER", "ZOHO_EMAILS", "carl@zaop.com"));
		// a user signed in without a password sets one; after that the old one must be given
		assertAnswer("password.change.success", call(u, u, null, null, "CHANGEPASSWORD", "ZOHO_EMAIL", email(u), "OLD_PW", "", "NEW_PW", "n3w-Secret"));
		assertAnswer("The old password is wrong", call(u, u, null, null, "CHANGEPASSWORD", "ZOHO_EMAIL", email(u), "OLD_PW", "wrong", "NEW_PW", "0ther-Secret"));
		// a blank new password is refused, and the password stays as it was
		assertAnswer("passwords.invalid", call(u, u, null, null, "CHANGEPASSWORD", "ZOHO_EMAIL", email(u), "OLD_PW", "n3w-Secret", "NEW_PW", " "));
		assertAnswer("password.change.success", call(u, u, null, null, "CHANGEPASSWORD", "ZOHO_EMAIL", email(u), "OLD_PW", "n3w-Secret", "NEW_PW", "0ther-Secret"));
		// the report API's own keys are made for the tablet app alone; the address's owner is validated against the signed-in user
		assertAnswer("\"message\":\"success\"", call(u, u, null, null, "VALIDATE"));
		assertAnswer("\"message\":\"failure\"", call(nextUser++, u, null, null, "VALIDATE"));
		assertAnswer("NOT_PERMITTED_OPERATION", call(u, u, null, null, "GETZRAUTHKEY"));
		assertAnswer("NOT_PERMITTED_OPERATION", call(u, u, null, null, "REMOVEZRAUTHKEY"));
	}

	@Test
	public void accountAndPlanAreReadForTheOwnerAlone() throws Exception
	{
		long[] o = owner();
		long u = o[0];
		assertAnswer("\"result\":{\"dbid\":\"" + o[1] + "\",\"objid\":\"" + o[2] + "\"}", call(u, u, "Sales", "Orders", "GETINFO"));
		assertAnswer("\"allowedrows\":\"10000\"", call(u, u, null, null, "GETUSERPLANDETAILS"));
		assertAnswer("\"plan\":\"Free\"", call(u, u, null, null, "GETPLANINFO", "EMAIL", email(u)));
		assertAnswer("\"emailid\":\"" + email(u) + "\"", call(u, u, null, null, "GETUSERACCOUNTDETAILS", "EMAIL", email(u)));
		assertAnswer("\"resources\":{", call(u, u, null, null, "GETUSERRESOURCEDETAILS"));
		assertTrue(Float.parseFloat(call(u, u, "Sales", "Orders", "GETAPIUSAGEUNITS")[1].trim()) > 0);
		assertAnswer("NOT_AUTHORIZED", call(nextUser++, u, null, null, "GETUSERPLANDETAILS"));
		assertAnswer("\"result\":{}", call(u, u, null, null, "GETDCMIDMAP", "OLDID", "1"));
		// a new user (whose first request made their organisation) is on the free plan, and not yet a user of the connector's service
		String integ = call(u, u, null, null, "GETINTEGINFO", "ORGID", "1", "SERVICE", "ZohoCRM")[1];
		assertAnswer("\"PLANNAME\":\"Free\"", new String[] {"", integ});
		assertAnswer("\"USER STATUS\":0", new String[] {"", integ});
		// error reports come from the upload tool alone
		assertAnswer("NOT_AUTHORIZED", call(u, u, null, null, "ERRORREPORT", "ZOHO_ERROR_MESSAGE", "failed"));
		assertAnswer("MISSING_PARAM", call(u, u, null, null, "GETPLANINFO"));
	}
}
