package com.adventnet.zoho.db.onpremise.servlets;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.onpremise.global_notification.ZDBEventNotificationUtil;
import com.adventnet.zoho.db.onpremise.global_notification.ZROPServiceNotification;
import com.adventnet.zoho.db.onpremise.settings.advsettings.AdvSettingsManager;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdminConfigServletTest {

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	private static JSONObject call(String... params) throws Exception {
		return new JSONObject(serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, params)).body.toString());
	}

	@Test
	public void advancedSettingIsStoredAndUnknownKeysRefused() throws Exception {
		assertEquals("success", call("task", "saveadv", "key", "zrop.snapshots.enabled", "val", "false").getString("status"));
		assertEquals("false", queryOne("SELECT VAL FROM ZROPADVANCEDSETTINGS WHERE KEY = ?", "zrop.snapshots.enabled"));

		assertEquals("error", call("task", "saveadv", "key", "zrop.unknown.setting", "val", "true").getString("status"));
		assertNull(queryOne("SELECT VAL FROM ZROPADVANCEDSETTINGS WHERE KEY = ?", "zrop.unknown.setting"));
	}

	@Test
	public void aliasHostNameIsStoredForTheServerAndSignIn() throws Exception {
		// the alias rewrites the server's sign-in, domain and app settings: they are put back for the test classes after this one
		java.nio.file.Path conf = java.nio.file.Paths.get(System.getProperty("server.home"), "conf");
		java.nio.file.Path[] files = {conf.resolve("onpremise_configurations.yml"), conf.resolve("domain/zadomain.properties"), conf.resolve("app.properties")};
		byte[][] kept = new byte[files.length][];
		for (int i = 0; i < files.length; i++) {
			kept[i] = java.nio.file.Files.readAllBytes(files[i]);
		}
		try {
			assertEquals("success", call("task", "updateAliasUrl", "hostname", "reports.example.com").getString("status"));
			assertEquals("https://reports.example.com", queryOne("SELECT VAL FROM ZROPADVANCEDSETTINGS WHERE KEY = ?", "zrop.alias.url.value"));
			String signInSettings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(com.adventnet.zoho.db.util.ZDBUtil.IAM_OPCONF_YAML)), "UTF-8");
			assertTrue(signInSettings.contains("url: https://reports.example.com/iam"));
		} finally {
			for (int i = 0; i < files.length; i++) {
				java.nio.file.Files.write(files[i], kept[i]);
			}
		}
	}

	@Test
	public void primaryMailAndLanguageAreChanged() throws Exception {
		// the task rewrites the sign-in, domain and install settings: they are put back for the test classes after this one
		java.nio.file.Path conf = java.nio.file.Paths.get(System.getProperty("server.dir", System.getProperty("server.home")), "conf");
		java.nio.file.Path[] files = {conf.resolve("onpremise_configurations.yml"), conf.resolve("domain/zadomain.properties"), conf.resolve("install.txt")};
		byte[][] kept = new byte[files.length][];
		for (int i = 0; i < files.length; i++) {
			kept[i] = java.nio.file.Files.exists(files[i]) ? java.nio.file.Files.readAllBytes(files[i]) : null;
		}
		try {
			// the task keeps the user's country, which the sign-in service holds once the user's profile names one
			serve(new UserManagementServlet(), request("POST", 1050L, "mailowner@example.com", "TASK", "saveprof", "country", "fr", "lang", "en", "timezone", "Europe/Paris"));
			JSONObject answer = new JSONObject(serve(new AdminConfigServlet(), request("POST", 1050L, "mailowner@example.com", "task", "savePrimaryMail",
					"adminemailid", "mailowner.new@example.com", "language", "fr")).body.toString());
			assertTrue(answer.getBoolean("isEmailUpdated"));
			assertTrue(answer.getBoolean("isLanguageSet"));
			com.adventnet.iam.User user = com.adventnet.iam.IAMProxy.getInstance().getUserAPI().getUser(1050L);
			assertEquals("mailowner.new@example.com", user.getPrimaryEmail());
			assertEquals("fr", user.getLanguage());
		} finally {
			for (int i = 0; i < files.length; i++) {
				if (kept[i] == null) {
					java.nio.file.Files.deleteIfExists(files[i]);
				} else {
					java.nio.file.Files.write(files[i], kept[i]);
				}
			}
		}
	}

	@Test
	public void notificationIsShownUntilCleared() throws Exception {
		update("DELETE FROM EventNotification");
		JSONObject record = new JSONObject().put("CREATOR_ID", "100").put("CATEGORY", "Event").put("TITLE", "Upgrade").put("DESCRIPTION", "Build notes &amp; fixes")
				.put("START_DATETIME", new java.sql.Timestamp(System.currentTimeMillis() - 3600000L)).put("END_DATETIME", new java.sql.Timestamp(System.currentTimeMillis() + 3600000L))
				.put("VIEWABLE_BUILD_NUMBER_START", "-1").put("VIEWABLE_BUILD_NUMBER_END", "999999").put("EDITION", "[ALL]").put("IS_READ", false).put("IS_VIEWABLE", true).put("IS_TESTING", false);
		ZDBEventNotificationUtil.addEventNotificationRecord(record, true);

		org.json.JSONArray shown = new org.json.JSONArray(serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "task", "getNotification")).body.toString());
		assertEquals(1, shown.length());
		assertEquals("<b>Upgrade</b><br>Build notes & fixes", shown.getJSONObject(0).getString("value"));
		assertEquals("zrop-event", shown.getJSONObject(0).getString("cssclass"));

		serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "task", "clearNotification", "creatorID", shown.getJSONObject(0).getString("id")));
		assertEquals("[]", serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "task", "getNotification")).body.toString());
	}

	@Test
	public void serviceNotificationsOfAWorkspacePageListTheEvents() throws Exception {
		update("DELETE FROM EventNotification");
		JSONObject record = new JSONObject().put("CREATOR_ID", "100").put("CATEGORY", "Event").put("TITLE", "Upgrade").put("DESCRIPTION", "Build notes")
				.put("START_DATETIME", new java.sql.Timestamp(System.currentTimeMillis() - 3600000L)).put("END_DATETIME", new java.sql.Timestamp(System.currentTimeMillis() + 3600000L))
				.put("VIEWABLE_BUILD_NUMBER_START", "-1").put("VIEWABLE_BUILD_NUMBER_END", "999999").put("EDITION", "[ALL]").put("IS_READ", false).put("IS_VIEWABLE", true).put("IS_TESTING", false);
		ZDBEventNotificationUtil.addEventNotificationRecord(record, true);
		AdvSettingsManager.getInstance().addSetting(AdvSettingsManager.NOTIFICATIONSENABLED, "true");
		ZDBDomainAPI.init();
		System.setProperty("zdb.template.gallery.feature.enabled", "true");
		try {
			assertEquals(1, ZROPServiceNotification.getServiceNotifications(new ZDBRequestHttpImpl(request("GET", ADMIN_ZUID, ADMIN_EMAIL, "dbId", "1"))).length());
		} finally {
			System.clearProperty("zdb.template.gallery.feature.enabled");
		}
	}

	@Test
	public void oneOnOneSessionOfferIsTurnedOffForTheUser() throws Exception {
		update("DELETE FROM ZDBUserProps WHERE USER_ZUID = ? AND PROPNAME = 'show.oneOnOne.session'", ADMIN_ZUID);
		assertEquals("true", serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "task", "getShowOneOneSessionProp")).body.toString());
		serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "task", "updateShowOneOneSessionProp"));
		assertEquals("false", serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "task", "getShowOneOneSessionProp")).body.toString());
	}

	@Test
	public void mailSettingsAreSavedAndReadWithoutSecrets() throws Exception {
		JSONObject saved = call("task", "savemail", "mode", "smtp", "authType", "basic", "userEmail", "reports@example.com", "username", "mailer",
				"useUserEmail", "false", "serverName", "127.0.0.1", "port", "2525", "isTLS", "true", "isSSL", "false", "requiredAuth", "true", "password", "mail-secret");
		assertEquals("success", saved.getString("status"));
		String stored = queryOne("SELECT PASSWORD FROM ZROPMAILCONFIG");
		assertNotNull(stored);
		assertNotEquals("mail-secret", stored);

		JSONObject mail = call("task", "maildata");
		assertEquals("127.0.0.1", mail.getString("HOST"));
		assertEquals("2525", mail.getString("PORT"));
		assertEquals("smtp", mail.getString("MODE"));
		assertEquals("reports@example.com", mail.getString("ADMINEMAIL"));
		assertFalse(mail.has("PASSWORD"));
		String signInSettings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(com.adventnet.zoho.db.util.ZDBUtil.IAM_OPCONF_YAML)), "UTF-8");
		assertTrue(signInSettings.contains("mail.smtp.host: 127.0.0.1"));
	}

	@Test
	public void manualProxyIsStoredReadAndDisabled() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			String port = String.valueOf(proxy.getLocalPort());
			JSONObject saved = call("task", "saveproxy", "proxyType", "manualproxy", "host", "127.0.0.1", "port", port,
					"username", "proxyuser", "password", "secret", "nonProxyHosts", "localhost|127.0.0.1", "isAuthRequired", "true");
			assertEquals("success", saved.getString("status"));
			JSONObject read = call("task", "proxydata");
			assertEquals("127.0.0.1", read.getString("host"));
			assertEquals(port, read.getString("port"));
			assertEquals("proxyuser", read.getString("username"));
			assertEquals("1", read.getString("proxytype"));
			assertFalse(read.has("password"));
			assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		} finally {
			assertEquals("success", call("task", "saveproxy", "proxyType", "disableproxy").getString("status"));
		}
		assertEquals("0", call("task", "proxydata").getString("proxytype"));
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("https.proxyPassword"));
	}

	@Test
	public void proxyIsSavedWithoutTheOptionalParameters() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			String port = String.valueOf(proxy.getLocalPort());
			assertEquals("success", call("task", "saveproxy", "proxyType", "manualproxy", "host", "127.0.0.1", "port", port, "isAuthRequired", "false").getString("status"));
			assertEquals(port, call("task", "proxydata").getString("port"));
			assertEquals("success", call("task", "saveproxy", "proxyType", "autoproxy").getString("status"));
			assertEquals("2", call("task", "proxydata").getString("proxytype"));
		} finally {
			assertEquals("success", call("task", "saveproxy", "proxyType", "disableproxy").getString("status"));
			System.clearProperty("java.net.useSystemProxies");
		}
	}

	@Test
	public void unreachableProxyIsNotStored() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		JSONObject saved = call("task", "saveproxy", "proxyType", "manualproxy", "host", "127.0.0.1", "port", String.valueOf(port),
				"username", "", "password", "", "nonProxyHosts", "", "isAuthRequired", "false");
		assertEquals("error", saved.getString("status"));
		assertNull(queryOne("SELECT HOST FROM ZROPProxyConfig WHERE PORT = ?", port));
	}

	@Test
	public void backupSettingsAreSavedToTheScheduleAndReadBack() throws Exception {
		String directory = java.nio.file.Files.createTempDirectory("backups").toFile().getCanonicalPath();
		assertEquals("success", call("task", "savebackupsettings", "directory", directory, "interval", "3", "retaincount", "2", "adminstatus", "true", "time", "02:30").getString("status"));
		assertEquals("150", queryOne("SELECT c.TIME_OF_DAY FROM Calendar c JOIN Schedule s ON s.SCHEDULE_ID = c.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'FWBackupSchedule'"));

		JSONObject read = call("task", "getbackupsettings");
		assertEquals(directory, read.getString("directory"));
		assertEquals("2", read.getString("retaincount"));
		assertEquals("3", read.getString("interval"));
		assertEquals("02", read.getString("backupHours"));
		assertEquals("30", read.getString("backupMinutes"));
		assertTrue(read.getBoolean("adminstatus"));

		// The schedule fires: the backup task named for it writes the database into the directory.
		String taskClass = queryOne("SELECT CLASS_NAME FROM TaskEngine_Task WHERE TASK_NAME = 'FWBackupTask'");
		((com.adventnet.taskengine.Task) Class.forName(taskClass).getDeclaredConstructor().newInstance()).executeTask(null);
		String zip = queryOne("SELECT BACKUP_ZIPNAME FROM BackupDetails ORDER BY BACKUP_ENDTIME DESC LIMIT 1");
		try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(new java.io.File(directory, zip))) {
			assertNotNull(file.getEntry("zropadvancedsettings.copy"));
		}
		assertTrue(call("task", "getbackupsettings").getString("lastSuccessfulBackupTime").matches("\\w+ \\d\\d, \\d{4} \\d\\d:\\d\\d"));
	}

	@Test
	public void pausedBackupKeepsAtLeastDailyInterval() throws Exception {
		assertEquals("success", call("task", "savebackupsettings", "directory", "", "interval", "0", "retaincount", "undefined", "adminstatus", "false", "time", "23:05").getString("status"));
		assertEquals("4", queryOne("SELECT i.ADMIN_STATUS FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = 'FWBackupTask'"));

		JSONObject read = call("task", "getbackupsettings");
		assertFalse(read.getBoolean("adminstatus"));
		assertEquals("1", read.getString("interval"));
		assertEquals("1", read.getString("retaincount"));
		assertEquals(read.getString("examplePath"), read.getString("directory"));
	}
}
