package com.adventnet.zoho.db.service;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's servlets through the running web app behind the licence filter, as its administrator, on a workspace of his. */
public class ServletsWebAppTest
{
	private static long workspace;
	private static long view;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		WebAppClient.start("_servlets");
		long[] made = WebAppClient.workspace("Sales", "Orders", "zdbintegreports");
		workspace = made[0];
		view = made[1];
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		WebAppClient.stop();
	}

	private static String body(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return answer[1].trim();
	}

	@Test
	public void errorServletAnswersInTheAskedFormat() throws Exception
	{
		String[] answer = request("GET", "/ErrorPage", "ZOHO_ERROR_FORMAT", "JSON");
		assertEquals("500", answer[0]);
		assertEquals(7000, new JSONObject(answer[1]).getJSONObject("response").getJSONObject("error").getInt("code"));
	}

	/**
	 * A workspace's home is its data sheet page (through the .cc servlet), once the user's plan is known: the tests' own general
	 * util answers the plan question from the user's stored plan, where the licence would answer it.
	 */
	@Test
	public void workspaceHomeServletOpensTheWorkspacesDataSheet() throws Exception
	{
		java.lang.reflect.Field util = com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		Object licensed = util.get(null);
		com.adventnet.zoho.db.api.ReportAPITestSupport.freePlan(WebAppClient.admin.getZUID());
		util.set(null, new com.adventnet.zoho.db.api.ReportAPITestSupport.EveryActionAllowed());
		try
		{
			String page = body(request("GET", "/ZRWorkspaceHomeServlet/" + workspace));
			assertTrue(page, page.contains("<p id=\"page\">/ZDBDataSheetView.cc</p>") && page.contains("<tr><th>DBNAME</th><td>Sales</td></tr>"));
			// Its address in edit mode, with no view after it, opens the same page.
			page = body(request("GET", "/workspace/" + workspace + "/edit"));
			assertTrue(page, page.contains("<p id=\"page\">/ZDBDataSheetView.cc</p>") && page.contains("<tr><th>DBNAME</th><td>Sales</td></tr>"));
			assertEquals("DB_NOT_PRESENT", new JSONObject(request("GET", "/workspace/424242")[1]).getJSONObject("data").getString("errorName"));
		}
		finally
		{
			util.set(null, licensed);
		}
	}

	/** A payment notice that the store didn't send changes no plan. */
	@Test
	public void paymentServletRefusesAnUnknownNotice() throws Exception
	{
		assertTrue(body(request("POST", "/PaymentServlet", "ZP_RS_ACTION", "SUBSCRIBE", "ZP_RS_ZUID", String.valueOf(WebAppClient.admin.getZUID()))).startsWith("RESULT=FAILURE"));
	}

	@Test
	public void nlpServletKeepsSynonymsAndDescribesTables() throws Exception
	{
		assertEquals("Synonym added successfully", body(request("POST", "/ZRNLPServlet/addsynonym", "DBID", String.valueOf(workspace), "TABLEID", String.valueOf(view), "SYNONYM", "sales")));
		JSONArray synonyms = new JSONArray(body(request("GET", "/ZRNLPServlet/getallsynonyms", "DBID", String.valueOf(workspace))));
		assertEquals("sales", synonyms.getJSONObject(0).getString("SYNONYM"));
		assertEquals("Orders", new JSONObject(body(request("GET", "/ZRNLPServlet/gettabledetailsfordb", "DBID", String.valueOf(workspace)))).getJSONObject(String.valueOf(view)).getString("name"));
		assertEquals(workspace, new JSONObject(body(request("GET", "/ZRNLPServlet/getdatamodel", "DBID", String.valueOf(workspace)))).getLong("dbid"));
	}

	/** The workspace's owner alone sets which of its tables are facts and which column is a table's default date. */
	@Test
	public void nlpServletKeepsTheOwnersTableSettings() throws Exception
	{
		String db = String.valueOf(workspace), table = String.valueOf(view);
		body(request("POST", "/ZRNLPServlet/settableconfiguration", "DBID", db, "TABLEOBJID", table, "TYPE", "FACT"));
		JSONObject setting = new JSONArray(body(request("GET", "/ZRNLPServlet/getalltableconfigurations", "DBID", db))).getJSONObject(0);
		assertEquals(view, setting.getLong("TABLEOBJID"));
		assertEquals("fact", setting.getString("TYPE"));
		body(request("POST", "/ZRNLPServlet/removetableconfiguration", "DBID", db, "TABLEOBJID", table, "TYPE", "fact"));
		assertEquals("[]", body(request("GET", "/ZRNLPServlet/getalltableconfigurations", "DBID", db)));
		body(request("POST", "/ZRNLPServlet/adddefaultcolumn", "DBID", db, "TBLOBJID", table, "COLID", "7", "TYPE", "DATE"));
		assertEquals(7, new JSONArray(body(request("GET", "/ZRNLPServlet/getalldefaultcolumns", "DBID", db))).getJSONObject(0).getLong("COLID"));
		String[] refused = WebAppClient.requestAs(9301L, "guest", "guest@example.com", "POST", "/ZRNLPServlet/settableconfiguration", "DBID", db, "TABLEOBJID", table, "TYPE", "FACT");
		assertEquals("NOT_PERMITTED_COMMON", new JSONObject(refused[1]).getJSONObject("data").getString("errorName"));
	}

	/** A chart's image names its chart, and is drawn only for those who may read it. */
	@Test
	public void mashupImageServletNeedsAChartTheUserMayRead() throws Exception
	{
		assertEquals("MISSING_PARAM", new JSONObject(request("GET", "/MashupImageServlet")[1]).getJSONObject("data").getString("errorName"));
		String[] refused = WebAppClient.requestAs(9301L, "guest", "guest@example.com", "GET", "/MashupImageServlet", "OBJID", String.valueOf(view));
		assertEquals("NOT_PERMITTED_OPERATION", new JSONObject(refused[1]).getJSONObject("data").getString("errorName"));
	}

	/** A chart's snapshot image is served decrypted from its file, as the snapshot task stores it encrypted under the file's id, to those who may read the chart. */
	@Test
	public void snapshotServletServesAStoredSnapshot() throws Exception
	{
		java.io.File file = java.io.File.createTempFile("snapshot", ".png");
		long fileId = ((Number) WebAppClient.firstValue("INSERT INTO ZDBSnapshotFiles (OBJID, PATH, CREATEDTIME) VALUES (" + view + ", '" + file.getAbsolutePath() + "', 0) RETURNING ID")).longValue();
		try (java.io.OutputStream out = com.zoho.ear.fileencryptagent.FileEncryptAgent.getInstance().getEncryptOutputStream(String.valueOf(fileId), new java.io.FileOutputStream(file), false, com.adventnet.zoho.db.util.EARUtil.REFRESH_TOKEN))
		{
			out.write("image".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		assertEquals("image", body(request("GET", "/ZDBSnapshotImageFetchForOnpremise", "action", "snapshot", "ZDBFILEID", String.valueOf(fileId), "DBID", String.valueOf(workspace), "OBJID", String.valueOf(view))));
		// A snapshot that isn't stored is answered with an error.
		assertEquals("500", request("GET", "/ZDBSnapshotImageFetchForOnpremise", "action", "snapshot", "ZDBFILEID", "424242", "DBID", String.valueOf(workspace), "OBJID", String.valueOf(view))[0]);
		// A stored one is refused to one who may not read its chart, and under a chart that isn't its own.
		assertEquals("500", WebAppClient.requestAs(9301L, "guest", "guest@example.com", "GET", "/ZDBSnapshotImageFetchForOnpremise", "action", "snapshot", "ZDBFILEID", String.valueOf(fileId), "DBID", String.valueOf(workspace), "OBJID", String.valueOf(view))[0]);
		WebAppClient.firstValue("UPDATE ZDBSnapshotFiles SET OBJID = " + (view + 1000) + " WHERE ID = " + fileId + " RETURNING ID");
		assertEquals("500", request("GET", "/ZDBSnapshotImageFetchForOnpremise", "action", "snapshot", "ZDBFILEID", String.valueOf(fileId), "DBID", String.valueOf(workspace), "OBJID", String.valueOf(view))[0]);
	}

	/** A workspace's search details name each table with its dimensions and measures (none for a table without columns). */
	@Test
	public void srlServletDescribesAWorkspacesSearchIndex() throws Exception
	{
		assertEquals("{\"Orders\":{\"" + view + "\":{\"Measure\":[],\"Dimension\":[]}}}", body(request("GET", "/ZDBSRLServlet/" + workspace + "/getinfo")));
	}

	/** The type and body of the administrator's GET. */
	private static String served(String path) throws Exception
	{
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(WebAppClient.base + path).openConnection();
		con.setRequestProperty("X-ZUID", String.valueOf(WebAppClient.admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", WebAppClient.admin.getPrimaryEmail());
		assertEquals(200, con.getResponseCode());
		return con.getContentType() + " " + new String(con.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * The files that jobs store in the local file store (on-premise: a discussion's attachment for a workspace, a connector's file for a
	 * user, a domain's logo) are served back as they were written, with their type; one that isn't stored, isn't named, or isn't the user's, is refused.
	 */
	@Test
	public void dfsFileServletsServeStoredFiles() throws Exception
	{
		com.adventnet.iam.IAMUtil.setCurrentUser(WebAppClient.admin);
		java.io.File attachment = java.io.File.createTempFile("attachment", ".png");
		java.nio.file.Files.write(attachment.toPath(), "attached".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		Long file = com.adventnet.zoho.db.dfs.DFSUtil.writeForView(attachment, workspace, "png");
		assertEquals("image/png attached", served("/ZDBDFSFileServlet?DBID=" + workspace + "&ZDBFILEID=" + file));
		assertEquals("500", WebAppClient.requestAs(9301L, "guest", "guest@example.com", "GET", "/ZDBDFSFileServlet", "DBID", String.valueOf(workspace), "ZDBFILEID", String.valueOf(file))[0]);
		file = com.adventnet.zoho.db.dfs.DFSUtil.writeTempFileForUsersWithOrgIDEncryption(new java.io.ByteArrayInputStream("a,b".getBytes(java.nio.charset.StandardCharsets.UTF_8)), "connector-image", "csv", WebAppClient.admin.getZUID(), com.adventnet.zoho.db.security.ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
		assertEquals("text/csv a,b", served("/ZDBDFSUserFileServlet?ZDBFILEID=" + file));
		assertEquals("400", WebAppClient.requestAs(9301L, "guest", "guest@example.com", "GET", "/ZDBDFSUserFileServlet", "DBID", String.valueOf(workspace), "ZDBFILEID", String.valueOf(file))[0]);
		java.io.File logo = java.io.File.createTempFile("logo", ".gif");
		java.nio.file.Files.write(logo.toPath(), "logo".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		file = com.adventnet.zoho.db.dfs.DFSUtil.writeForDomain(logo, 77L, "gif", "logo.gif");
		assertEquals("image/gif logo", served("/ZDBDomainFileServlet?DMID=77&ZDBDMFILEID=" + file));
		assertFalse(logo.exists());
		assertEquals("400", request("GET", "/ZDBDFSUserFileServlet", "ZDBFILEID", "424242")[0]);
		assertEquals("400", request("GET", "/ZDBDFSUserFileServlet")[0]);
		assertEquals("400", request("GET", "/ZDBDomainFileServlet", "DMID", "1")[0]);
	}

	/** The monitoring connectors check that their host answers: this server's own port does, a closed one or one that is no number doesn't. */
	@Test
	public void apmAndOpmServletsCheckTheirHost() throws Exception
	{
		String port = WebAppClient.base.substring(WebAppClient.base.lastIndexOf(':') + 1);
		assertEquals("success", new JSONObject(body(request("POST", "/APMIntegServlet", "action", "reachhost", "host", "127.0.0.1", "port", port, "protocol", "http:"))).getString("status"));
		assertEquals("success", new JSONObject(body(request("POST", "/OPMIntegServlet", "action", "reachhost", "host", "127.0.0.1", "port", port, "protocol", "http:"))).getString("status"));
		assertEquals("zrop.opm.host.not.reachable", new JSONObject(body(request("POST", "/OPMIntegServlet", "action", "reachhost", "host", "127.0.0.1", "port", "1", "protocol", "http:"))).getString("message"));
		assertEquals("zrop.apm.host.not.reachable", new JSONObject(body(request("POST", "/APMIntegServlet", "action", "reachhost", "host", "127.0.0.1", "port", "x", "protocol", "http:"))).getString("message"));
		assertEquals("zrop.opm.host.not.reachable", new JSONObject(body(request("POST", "/OPMIntegServlet", "action", "reachhost", "host", "127.0.0.1", "port", "x", "protocol", "http:"))).getString("message"));
	}

	@Test
	public void adminConfigServletKeepsSettingsAndListsWorkspaces() throws Exception
	{
		body(request("POST", "/ZROPAdminConfig", "task", "updateShowOneOneSessionProp", "val", "false"));
		assertEquals("false", body(request("POST", "/ZROPAdminConfig", "task", "getShowOneOneSessionProp")));
		// the alias rewrites the server's sign-in, domain and app settings: they are put back for the test classes after this one
		java.nio.file.Path conf = java.nio.file.Paths.get(System.getProperty("server.home"), "conf");
		java.nio.file.Path[] files = {conf.resolve("onpremise_configurations.yml"), conf.resolve("domain/zadomain.properties"), conf.resolve("app.properties")};
		byte[][] kept = new byte[files.length][];
		for (int i = 0; i < files.length; i++)
			kept[i] = java.nio.file.Files.readAllBytes(files[i]);
		try
		{
			assertEquals("success", new JSONObject(body(request("POST", "/ZROPAdminConfig", "task", "updateAliasUrl", "hostname", "reports.example.com"))).getString("status"));
		}
		finally
		{
			for (int i = 0; i < files.length; i++)
				java.nio.file.Files.write(files[i], kept[i]);
		}
		assertEquals("[]", body(request("POST", "/ZROPAdminConfig", "task", "getNotification")));
		assertEquals("2", new JSONObject(body(request("POST", "/ZROPAdminConfig", "task", "loadpoweredby"))).getString("poweredby"));
		assertEquals("success", new JSONObject(body(request("POST", "/ZROPAdminConfig", "task", "saveadv", "key", "zrop.chat.enabled", "val", "false"))).getString("status"));
		assertEquals("error", new JSONObject(body(request("POST", "/ZROPAdminConfig", "task", "saveadv", "key", "nosuch.setting", "val", "false"))).getString("status"));
		JSONArray workspaces = new JSONArray(new JSONObject(body(request("POST", "/ZROPAdminConfig", "task", "GETDBLIST"))).getString("DBLIST"));
		assertEquals("Sales", workspaces.getJSONArray(0).getString(0));
		assertEquals("error", new JSONObject(body(request("POST", "/ZROPAdminConfig", "task", "saveproxy"))).getString("status"));
	}

	/** The test mail goes through the SMTP server that the form names, from its address to the administrator; one that isn't there is reported. */
	@Test
	public void adminConfigServletSendsTheTestMailThroughTheGivenServer() throws Exception
	{
		com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(com.icegreen.greenmail.util.ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		String[] form = {"task", "TestPrimaryMailServer", "mode", "smtp", "authType", "basic", "userEmail", "reports@example.com", "username", "", "useUserEmail", "true",
				"serverName", "127.0.0.1", "port", String.valueOf(smtp.getSmtp().getPort()), "isTLS", "false", "isSSL", "false", "requiredAuth", "false", "password", ""};
		try
		{
			assertEquals("success", new JSONObject(body(request("POST", "/ZROPAdminConfig", form))).getString("status"));
			var mail = smtp.getReceivedMessages()[0];
			assertEquals("reports@example.com", mail.getFrom()[0].toString());
			assertEquals(WebAppClient.admin.getPrimaryEmail(), mail.getAllRecipients()[0].toString());
		}
		finally
		{
			smtp.stop();
		}
		assertEquals("error", new JSONObject(body(request("POST", "/ZROPAdminConfig", form))).getString("status"));
	}

	@Test
	public void troubleShootServletDescribesTheServer() throws Exception
	{
		assertEquals(System.getProperty("java.version"), new JSONObject(body(request("GET", "/ZROPTroubleShoot", "task", "getjvm"))).getString("Java Version"));
		String db = System.getProperty("db.url").substring(System.getProperty("db.url").lastIndexOf('/') + 1);
		assertTrue(new JSONObject(body(request("GET", "/ZROPTroubleShoot", "task", "pgdbsizes"))).has(db));
		assertEquals("none", new JSONObject(body(request("GET", "/ZROPTroubleShoot", "task", "zipitProgress"))).getString("progressStatus"));
		assertEquals("500", request("POST", "/ZROPTroubleShoot", "task", "getjvm")[0]);
		// The query tool runs the administrator's SELECT (the roles of dbtool.select), but no function of dbtool.restricted.functions, wherever it stands.
		assertEquals("[[\"name\"],[\"Sales\"]]", body(request("POST", "/ZROPTroubleShoot", "task", "querytool", "query", "SELECT NAME FROM ZDBDatabase WHERE ID = " + workspace)));
		assertEquals("zrop.qt.validate.query.error", body(request("POST", "/ZROPTroubleShoot", "task", "querytool", "query", "SELECT pg_sleep(1)")));
		assertEquals("zrop.qt.validate.query.error", body(request("POST", "/ZROPTroubleShoot", "task", "querytool", "query", "SELECT NAME FROM ZDBDatabase WHERE ID = " + workspace + " AND pg_sleep(1) IS NOT NULL")));
		assertEquals("[[\"name\"],[\"Sales\"]]", body(request("POST", "/ZROPTroubleShoot", "task", "querytool", "query", "SELECT NAME FROM ZDBDatabase WHERE NAME = 'Sales' AND ID = " + workspace)));
	}

	/** A workspace moved to the trash leaves the workspace lists; listing and restoring the trash ask the licence. */
	@Test
	public void trashServletMovesAWorkspaceToTheTrash() throws Exception
	{
		long[] stock = WebAppClient.workspace("Stock", "Items", "zdbintegreports");
		assertEquals("success", new JSONObject(body(request("POST", "/ZROPTrashDBServlet", "TASK", "ZROPMOVEWORKSPACETOTRASH", "DBIDS", String.valueOf(stock[0])))).getString("status"));
		assertEquals(2, ((Number) WebAppClient.firstValue("SELECT STATUS FROM ZDBDatabase WHERE ID = " + stock[0])).intValue());
		assertFalse(body(request("POST", "/ZROPAdminConfig", "task", "GETDBLIST")).contains("Stock"));
		assertEquals("error", new JSONObject(body(request("POST", "/ZROPTrashDBServlet", "TASK", "GETTRASHEDDBS"))).getString("status"));
		assertEquals("error", new JSONObject(body(request("POST", "/ZROPTrashDBServlet", "TASK", "ZROPMOVEWORKSPACETOTRASH", "DBIDS", "424242"))).getString("status"));
	}

	@Test
	public void publishUserMailerServletGivesTheLimitMessage() throws Exception
	{
		assertEquals("zrop.puser.exceed.error", new JSONObject(body(request("POST", "/ZROPPublishUserMailerServlet", "TASK", "GETERRORMESSAGE"))).getString("PUSERERRORMESSAGE"));
	}

	/** The admin's sign-in for the plug-in waits for its template workspace. */
	@Test
	public void aplusInitServletWaitsForTheTemplate() throws Exception
	{
		String answer = body(request("GET", "/AplusInitServlet", "task", "loginAsAdmin", "adminUsername", "admin"));
		assertTrue(answer, answer.contains("status=failed"));
	}

	/**
	 * The Jira plug-in asks the licence through its calls to the server itself (the report API's share info, the connector's plan), the
	 * publish mailer asks it directly; it refuses: the user has no access, the set-up fails, no mail goes.
	 */
	@Test
	public void jiraPluginAndPublishMailerServletsAnswerTheLicenceRefusal() throws Exception
	{
		String own = com.adventnet.zoho.db.util.ZDBGeneralUtil.hostPort;
		// The plug-in's calls to the server itself go to zdb.http.port (the jetty run sets it): here the test server's port.
		com.adventnet.zoho.db.util.ZDBGeneralUtil.hostPort = WebAppClient.base.substring(WebAppClient.base.lastIndexOf(':') + 1);
		try
		{
			JSONObject share = new JSONObject(body(request("POST", "/ZROPJiraPluginPublicServlet", "ZDBACTION", "SHAREINFO", "USEREMAIL", WebAppClient.admin.getPrimaryEmail())));
			assertEquals(WebAppClient.admin.getZUID(), (Long) share.getLong("zuid"));
			assertEquals("false", share.getString("hasViewPermission"));
			assertEquals("restapi.conn.setup.error", new JSONObject(body(request("POST", "/ZROPJiraPluginPublicServlet", "ZDBACTION", "STARTINTEG", "SERVICE", "jirasoft_opplugin"))).getString("message"));
		}
		finally
		{
			com.adventnet.zoho.db.util.ZDBGeneralUtil.hostPort = own;
		}
		assertEquals("failure", new JSONObject(body(request("POST", "/ZROPJiraPluginPublicServlet", "ZDBACTION", "INIT"))).getString("status"));
		assertEquals("{}", body(request("POST", "/ZROPPublishUserMailerServlet", "TASK", "SENDERRORMAIL", "EMAILID", "guest@example.com")));
	}

	@Test
	public void jwtHandlerNeedsItsActionAndFeature() throws Exception
	{
		assertEquals("Missing CONFIG_ACTION", new JSONObject(body(request("POST", "/ZROPJwtHandler"))).getString("message"));
		assertEquals("JWT feature is disabled", new JSONObject(body(request("POST", "/ZROPJwtHandler", "CONFIG_ACTION", "listJWTOrgs"))).getString("message"));
	}

	/** The administrator's multipart POST of the fields and one file; the body of the answer. */
	private static String upload(String path, String fileName, String content, String... fields) throws Exception
	{
		String boundary = "----servlets" + System.nanoTime();
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--").append(boundary).append("--\r\n");
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(WebAppClient.base + path).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("X-ZUID", String.valueOf(WebAppClient.admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", WebAppClient.admin.getPrimaryEmail());
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.setDoOutput(true);
		try (java.io.OutputStream out = con.getOutputStream())
		{
			out.write(form.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		return new String(con.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
	}

	/** A domain's single sign-on is configured with its identity provider's certificate, turned off and on, and removed. */
	@Test
	public void activeDirectoryConfigServletConfiguresADomainsSignOn() throws Exception
	{
		String[] domain = {"task", "saveADInfo", "adDomainName", "sso.example.com", "adDCName", "dc2.sso.example.com", "adLoginName", "administrator", "adPwd", "secret", "adDesc", "", "domainId", "null"};
		String id = new JSONObject(body(request("POST", "/ADImportConfigServlet", domain))).get("domainID").toString();
		String certificate = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----";
		assertEquals("success", new JSONObject(upload("/ADImportConfigServlet", "idp.pem", certificate, "task", "addADSSO", "DOMAINID", id, "LOGIN_URL", "https://idp.example.com/login", "LOGOUT_URL", "https://idp.example.com/logout")).getString("status"));
		JSONObject sso = new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "listADSSO"))).getJSONArray("ADSSOLIST").getJSONObject(0);
		assertEquals("https://idp.example.com/login", sso.getString("LOGIN_URL"));
		assertEquals("true", sso.getString("SSO_ENABLED"));
		String[] list = {"task", "listDomainInfo", "domainId", id};
		body(request("POST", "/ADImportConfigServlet", "task", "disablesso", "DOMAINID", id));
		assertEquals("Disabled", new JSONObject(body(request("POST", "/ADImportConfigServlet", list))).getJSONArray("domainInfoList").getJSONObject(0).getString("SSO_ENABLED"));
		body(request("POST", "/ADImportConfigServlet", "task", "enablesso", "DOMAINID", id));
		assertEquals("Enabled", new JSONObject(body(request("POST", "/ADImportConfigServlet", list))).getJSONArray("domainInfoList").getJSONObject(0).getString("SSO_ENABLED"));
		assertEquals("success", new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "deleteADSSO", "ORGID", sso.getString("ORGID")))).getString("status"));
		assertEquals(0, new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "listADSSO"))).getInt("COUNTADSSO"));
		body(request("POST", "/ADImportConfigServlet", "task", "deleteDomainInfo", "domainID", id));
	}

	@Test
	public void sslServletAnswersWithoutConfiguration() throws Exception
	{
		// No certificate was imported and the server's own settings file isn't there: no error to report.
		assertFalse(new JSONObject(body(request("GET", "/ImportSSLServlet", "task", "getCurrentInfo"))).getBoolean("error"));
		assertEquals("500", request("GET", "/ImportSSLServlet")[0]);
	}

	/**
	 * The remote database QA steps (through the remote database action) run a QA script on the database that the QA settings name for
	 * its kind and service, here this PostgreSQL, and rename a table there; a script that isn't there is refused.
	 */
	@Test
	public void remoteDBQaRunsItsScriptAndRenamesATable() throws Exception
	{
		String url = System.getProperty("db.url"), database = url.substring(url.lastIndexOf('/') + 1);
		java.io.File settings = new java.io.File(com.zoho.sas.container.AppResources.getProperty("server.dir"), "conf/ZohoDB/remotedb_qa.properties");
		java.nio.file.Path home = java.nio.file.Files.createTempDirectory("qa");
		java.nio.file.Files.createDirectories(home.resolve("qa/RemoteDB/sqlscripts"));
		java.nio.file.Files.write(home.resolve("qa/RemoteDB/sqlscripts/orders.sql"), "CREATE TABLE qa_orders (region TEXT);INSERT INTO qa_orders VALUES ('East')".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		com.zoho.sas.container.AppResources.setProperty("service.startPath", home.toString());
		java.nio.file.Files.write(settings.toPath(), ("HOSTNAME_3_0=127.0.0.1\nPORT_3_0=" + url.replaceAll(".*:(\\d+)/.*", "$1") + "\nUSERNAME_3_0=" + System.getProperty("db.user") + "\nPASSWORD_3_0=" + System.getProperty("db.password")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		try
		{
			String[] qa = {"DBNAME", database, "DBTYPE", "3", "SERVICENAME", "0"};
			body(request("POST", "/RDBAction.ma", concat(qa, "ZDBACTION", "LOADDATATOCLOUDQA", "SQLFILE", "orders")));
			body(request("POST", "/RDBAction.ma", concat(qa, "ZDBACTION", "ALTERTABLENAMEQA", "TABLENAME", "qa_orders", "ALTERNAME", "qa_sales")));
			assertEquals("East", WebAppClient.firstValue("SELECT region FROM qa_sales"));
			assertTrue(request("POST", "/RDBAction.ma", concat(qa, "ZDBACTION", "LOADDATATOCLOUDQA", "SQLFILE", "missing"))[1].contains("SQL FILE NOT FOUND"));
		}
		finally
		{
			settings.delete();
		}
	}

	private static String[] concat(String[] first, String... last)
	{
		String[] all = java.util.Arrays.copyOf(first, first.length + last.length);
		System.arraycopy(last, 0, all, first.length, last.length);
		return all;
	}

	/** A user's sign-in check that names no authentication domain is answered with an error. */
	@Test
	public void activeDirectoryUserCheckWithoutADomainIsAnError() throws Exception
	{
		assertEquals("error", new JSONObject(body(request("POST", "/ADUtilityServlet", "task", "validateUser", "loginName", "admin"))).getString("status"));
	}

	/** An Active Directory domain is kept with its controller and sign-in, listed by both servlets, refused twice, and deleted. */
	@Test
	public void activeDirectoryServletsKeepADomain() throws Exception
	{
		String[] domain = {"task", "saveADInfo", "adDomainName", "corp.example.com", "adDCName", "dc1.corp.example.com", "adLoginName", "administrator", "adPwd", "secret", "adDesc", "Main", "domainId", "null"};
		JSONObject saved = new JSONObject(body(request("POST", "/ADImportConfigServlet", domain)));
		assertEquals(saved.toString(), "success", saved.getString("status"));
		JSONObject listed = new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "listDomainInfo", "domainId", saved.get("domainID").toString()))).getJSONArray("domainInfoList").getJSONObject(0);
		assertEquals("dc1.corp.example.com", listed.getString("serverName"));
		assertEquals("administrator", listed.getString("domainLoginName"));
		assertEquals("Not Configured", listed.getString("SSO_ENABLED"));
		assertEquals("[\"corp.example.com\"]", new JSONObject(body(request("POST", "/ADUtilityServlet", "task", "loadADDomainInfo"))).getString("adDomainList"));
		assertEquals(0, new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "listADSSO"))).getInt("COUNTADSSO"));
		// A user of no domain signs in locally, not through the domain.
		assertEquals("success", new JSONObject(body(request("POST", "/ADUtilityServlet", "task", "validateUser", "loginName", "admin", "domainName", "Local Authentication"))).getString("status"));
		assertEquals("error", new JSONObject(body(request("POST", "/ADUtilityServlet", "task", "validateUser", "loginName", "admin", "domainName", "corp.example.com"))).getString("status"));
		assertEquals("error", new JSONObject(body(request("POST", "/ADImportConfigServlet", domain))).getString("status"));
		assertEquals("success", new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "deleteDomainInfo", "domainID", saved.get("domainID").toString()))).getString("status"));
		assertEquals(0, new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "getADCount"))).getInt("count"));
		assertEquals("error", new JSONObject(body(request("POST", "/ADImportConfigServlet", "task", "loadOUsUsers", "domainID", "1"))).getString("status"));
	}
}
