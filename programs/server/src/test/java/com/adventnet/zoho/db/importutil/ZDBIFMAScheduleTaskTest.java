package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Import from mail attachments: the mailbox is GreenMail on this machine, and the mail service's attachment API in front of it
 * (HTTPS, as the task calls it, with the access token that the task takes from the service's token endpoint once the API refuses
 * the one it has) answers from that mailbox; the table's settings are saved through the import screen's controller
 * and the schedule fired as the scheduler fires it.
 */
public class ZDBIFMAScheduleTaskTest
{
	private static final String CATCH_ALL = "imports@zaop.com";
	private static GreenMail mailbox;
	private static HttpsServer mailApi;
	private static HttpServer token;
	private static SSLSocketFactory defaultFactory;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		System.setProperty("zr.task.threadpoolname", "analytics.onpremise.default");
		mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		// The installation's mail settings point at the mailbox, where the failure notices land.
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
		rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
				+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
		// The mail service's API over HTTPS with a certificate made for this run, trusted by this run alone.
		File store = File.createTempFile("mailapi", ".p12");
		store.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store))
		{
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		mailApi = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mailApi.setHttpsConfigurator(new HttpsConfigurator(tls));
		mailApi.createContext("/api/mail", x -> {
			Map<String, String> q = new HashMap<>();
			for (String p : x.getRequestURI().getRawQuery().split("&"))
			{
				if (p.contains("="))
				{
					q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
				}
			}
			byte[] body = "{\"status\":\"MESSAGE_NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8);
			int status = 404;
			if (!"Zoho-oauthtoken fresh".equals(x.getRequestHeaders().getFirst("Authorization")))
			{
				body = "{\"errorCode\":\"INVALID_OAUTHTOKEN\"}".getBytes(StandardCharsets.UTF_8);
				status = 401;
			}
			else try
			{
				for (MimeMessage m : mailbox.getReceivedMessages())
				{
					if ("getAttachment".equals(q.get("action")) && CATCH_ALL.equals(q.get("emailid")) && q.get("messageid").equals(m.getMessageID()))
					{
						MimeMultipart parts = (MimeMultipart) m.getContent();
						for (int i = 0; i < parts.getCount(); i++)
						{
							if (Part.ATTACHMENT.equalsIgnoreCase(parts.getBodyPart(i).getDisposition()) && q.get("attachName").equals(parts.getBodyPart(i).getFileName()))
							{
								body = parts.getBodyPart(i).getInputStream().readAllBytes();
								status = 200;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				throw new java.io.IOException(e);
			}
			x.sendResponseHeaders(status, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		mailApi.start();
		// The mail service's token endpoint: a new access token for the refresh token of the settings.
		token = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		token.createContext("/token", x -> {
			byte[] body = (new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("refresh_token=kept") ? "{\"access_token\":\"fresh\"}" : "{\"error\":\"invalid_code\"}")
					.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		token.start();
		ZDBGlobalSettings.addSettings("ifma.token.url", "http://127.0.0.1:" + token.getAddress().getPort() + "/token");
		ZDBGlobalSettings.addSettings("ifma.refresh.token", "kept");
		ZDBGlobalSettings.addSettings("ifma.client.id", "imports");
		ZDBGlobalSettings.addSettings("ifma.client.secret", "secret");
		ZDBGlobalSettings.addSettings("ifma.mail.url", "https://127.0.0.1:" + mailApi.getAddress().getPort());
		ZDBGlobalSettings.addSettings("ifma.catchall.email", CATCH_ALL);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		rows("DELETE FROM ZROPMAILCONFIG RETURNING ID");
		OPMailUtil.isMailSettingsConfigured = false;
		OPMailUtil.removeMailServerPropsFromCache();
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		mailApi.stop(0);
		token.stop(0);
		mailbox.stop();
		ReportAPITestSupport.stop();
	}

	/** A mail received for the table: the row that the mail service records for it (message id, table, sender, attachment). */
	private static void received(String messageId, String objId, String sender, String attachment) throws Exception
	{
		rows("INSERT INTO ZDBImportMailAttachScheduleDet (MESSAGEID, OBJID, SENT_FROM_EMAIL, ATTACHMENTNAME, SCHEDULETIME, STATUS) VALUES ('" + messageId + "', " + objId + ", '" + sender + "', '"
				+ attachment + "', " + System.currentTimeMillis() + ", 0) RETURNING MESSAGEID");
	}

	/** The task's schedule as the administrator's action makes it (every 15 minutes, in the common space), over the window of mails received up to now. */
	private static void fire() throws Exception
	{
		Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
		APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(ZDBImportMailAttachmentConstants.IFMA_COMMON_SPACE_USER);
		List<DefaultTaskInputParams> window = List.of(new DefaultTaskInputParams("0", "scheduleStartTime", "java.lang.String"),
				new DefaultTaskInputParams(String.valueOf(System.currentTimeMillis() + 1), "scheduleEndTime", "java.lang.String"));
		Long schedule = ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(
				ZDBSchedulerUtil.getMandatoryJobProps(ZDBImportMailAttachmentConstants.IFMA_MAIN_SCH_DETAILS, null, window, "15_Minutes", true, null, null), APIFactoryProvider.getOptJobProps());
		APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
		ScheduledRun.fire(schedule);
	}

	/**
	 * The owner keeps the table's mail settings (append, failure notices, one allowed sender); the allowed sender mails a CSV to the
	 * table's address: its rows are appended and the mail's row is gone. A mail that the mailbox doesn't hold is not imported: the
	 * sender is told that its download failed, and its row is gone too.
	 */
	@Test
	public void mailedCsvAttachmentIsAppendedToTheTable() throws Exception
	{
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Mailed");
		api(path("Mailed", "Sales"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Day,Amount\n2024-01-05,10\n");
		String objId = rows("SELECT zt.OBJID FROM ZDBDatabase d INNER JOIN ZDBDBObject o ON o.DBID = d.ID INNER JOIN ZDBTable zt ON zt.OBJID = o.ID WHERE d.NAME = 'Mailed'").get(0).get(0);
		// The table's import settings as the importer keeps them for a table imported from a CSV file.
		rows("INSERT INTO ZDBImportProps (OBJID, FILETYPE, FILELOCATION, ENCRYPTED_URL, IMPORTTYPE, MATCHCOLS, FIRSTROWHEADER, DATEFORMAT, IMP_SEPARATOR, TEXTQUALIFIER, SKIPROWS, COMMENTCHAR, ONIMPERROR, FAILURECOUNT,"
				+ " CANADDNEWCOLUMN, IMPORTHIDDENROWS, IMPORTHIDDENCOLS, THOUSANDSEPSYMBOL, DECIMALSEPSYMBOL, IMPORTFORMULACOLS, RETAIN_COLNAMES, AUTHENTICATIONTYPE) VALUES ("
				+ objId + ", 'CSV', 'LOCAL', '" + EARUtil.encrypt("sales.csv") + "', 'APPEND', '', 'true', '', 0, 2, 0, '', 0, 0, false, false, false, 0, 0, false, false, 0) RETURNING OBJID");
		String[] saved = api("/ImportDataController.cc", "IFMA", "ZDBACTION", "SAVEMAILATTACHCONF", "OBJID", objId, "IMPORTTYPE", "APPEND", "FIRSTROWHEADER", "true",
				"ZOHO_ON_FORMAT_ERROR", "0", "FAILURENOTIFICATION", "true", "CANADDNEWCOLUMN", "false", "WHITELISTEMAILID", "sender@example.com");
		assertEquals(saved[1], "200", saved[0]);
		String address = rows("SELECT FILE_FORWARDED_TO_EMAIL FROM ZDBImportMailAttachConf WHERE OBJID = " + objId).get(0).get(0);

		GreenMailUtil.sendAttachmentEmail(address, "sender@example.com", "March", "the sales", "Day,Amount\n2024-03-05,7\n".getBytes(StandardCharsets.UTF_8), "text/csv", "march.csv", "sales",
				mailbox.getSmtp().getServerSetup());
		String messageId = mailbox.getReceivedMessages()[0].getMessageID();
		received(messageId, objId, "sender@example.com", "march.csv");
		received("<gone@example.com>", objId, "sender@example.com", "april.csv");
		fire();

		assertEquals("Day,Amount\n2024-01-05,10\n2024-03-05,7\n", api(path("Mailed", "Sales"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
		assertTrue(rows("SELECT MESSAGEID FROM ZDBImportMailAttachScheduleDet").isEmpty());
		MimeMessage notice = mailbox.getReceivedMessages()[mailbox.getReceivedMessages().length - 1];
		assertEquals("sender@example.com", notice.getAllRecipients()[0].toString());
		assertEquals("Import of april.csv failed", notice.getSubject());
		assertTrue(GreenMailUtil.getBody(notice), GreenMailUtil.getBody(notice).contains("download"));
	}
}
