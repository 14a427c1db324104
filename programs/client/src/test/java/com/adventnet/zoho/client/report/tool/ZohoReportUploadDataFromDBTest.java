package com.adventnet.zoho.client.report.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.client.report.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

public class ZohoReportUploadDataFromDBTest
{
	@Test(timeout = 120000)
	public void uploadsTheRowsOfEachQueryAsCsv() throws Exception
	{
		Path dir = Files.createTempDirectory("uploadtool");
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:tool;DB_CLOSE_DELAY=-1"); ApiServer server = new ApiServer(req -> new String[] {"200", ApiServer.importAnswer(2, "")}))
		{
			con.createStatement().execute("CREATE TABLE ORDERS(REGION VARCHAR(20), AMOUNT INT, NOTE VARCHAR(20)); INSERT INTO ORDERS VALUES('East', 10, 'a,b'), ('West', 20, NULL)");
			Files.writeString(dir.resolve("conn.conf"), "DBTYPE=h2\nDRIVERCLASSNAME=org.h2.Driver\nCONNECTIONURL=jdbc:h2:mem:tool\n");
			Files.writeString(dir.resolve("upload.conf"), "REPORT_SERVER_URL=" + server.url() + "\nLINES_TO_SEND=100\nSET_EMPTY_FORNULL=true\nZOHO_ON_IMPORT_ERROR=ABORT\n");
			Files.writeString(dir.resolve("queries.xml"), "<Queries><Query id=\"1\" workspacename=\"Sales\" tablename=\"Orders\" importtype=\"APPEND\" batchimport=\"false\">SELECT REGION, AMOUNT, NOTE FROM ORDERS ORDER BY AMOUNT</Query></Queries>");
			String[][] props = {{"user.dir", dir.toString()}, {"CONN_PARAMS_FILE", "conn.conf"}, {"IMPORT_OPTIONS_FILE", "queries.xml"}, {"CONFFILE", "upload.conf"}, {"TEMP_DIR", dir.resolve("temp").toString()}, {"LOAD_JAR", "false"}};
			String userDir = System.getProperty("user.dir");
			for (String[] p : props)
			{
				System.setProperty(p[0], p[1]);
			}
			assertEquals(0, exitStatusOf(() -> ZohoReportUploadDataFromDB.main(new String[] {"owner@example.com", "-A", "tok1"})));
			System.setProperty("user.dir", userDir);
			assertEquals(1, server.requests.size());
			String[] req = server.requests.get(0);
			assertTrue(req[0], req[0].startsWith("/api/owner@example.com/Sales/Orders?ZOHO_ACTION=IMPORT") && req[0].endsWith("&authtoken=tok1"));
			for (String part : new String[] {"REGION,AMOUNT,NOTE\nEast,10,\"a,b\"\nWest,20,\n", "APPEND", "ABORT", "DBMS_h2"})
			{
				assertTrue(part, req[2].contains(part));
			}
		}
	}

	@Test(timeout = 120000)
	public void aFailedQueryOnPostgresqlLeavesTheLaterQueriesTheirOwnImportAndTheRunFailed() throws Exception
	{
		Path dir = Files.createTempDirectory("uploadtool");
		String warned = "<response action=\"IMPORT\"><result><importSummary><successRowCount>1</successRowCount><warnings>1</warnings><tableId>42</tableId><importId></importId></importSummary></result></response>";
		try (ApiServer server = new ApiServer(req -> new String[] {"200", req[0].contains("/Stock?") ? warned : ApiServer.importAnswer(1, "")}))
		{
			Files.writeString(dir.resolve("conn.conf"), "DBTYPE=postgresql\nDRIVERCLASSNAME=org.postgresql.Driver\nCONNECTIONURL=" + System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/zdb")
				+ "\nUSERNAME=" + System.getProperty("db.user", "zdb") + "\nPASSWORD=" + System.getProperty("db.password", "zdb") + "\n");
			Files.writeString(dir.resolve("upload.conf"), "REPORT_SERVER_URL=" + server.url() + "\nLINES_TO_SEND=100\nON_ERROR=1\n");
			Files.writeString(dir.resolve("queries.xml"), "<Queries><Query id=\"1\" workspacename=\"Sales\" tablename=\"Orders\" importtype=\"UPDATEADD\" matchingcols=\"REGION\" batchimport=\"false\">SELECT 'East' AS REGION, 10 AS AMOUNT</Query>"
				+ "<Query id=\"2\" workspacename=\"Sales\" tablename=\"Missing\" importtype=\"APPEND\" batchimport=\"false\">SELECT * FROM no_such_table</Query>"
				+ "<Query id=\"3\" workspacename=\"Sales\" tablename=\"Stock\" importtype=\"APPEND\" batchimport=\"false\">SELECT 'Pens' AS ITEM</Query></Queries>");
			String[][] props = {{"user.dir", dir.toString()}, {"CONN_PARAMS_FILE", "conn.conf"}, {"IMPORT_OPTIONS_FILE", "queries.xml"}, {"CONFFILE", "upload.conf"}, {"TEMP_DIR", dir.resolve("temp").toString()}, {"LOAD_JAR", "false"}};
			String userDir = System.getProperty("user.dir");
			for (String[] p : props)
			{
				System.setProperty(p[0], p[1]);
			}
			Field exitStatus = ZohoReportUploadDataFromDB.class.getDeclaredField("exitStatus");
			exitStatus.setAccessible(true);
			try
			{
				// The failed query's error outweighs the later upload's row warnings (65).
				assertEquals(1, exitStatusOf(() -> ZohoReportUploadDataFromDB.main(new String[] {"owner@example.com", "-A", "tok1"})));
			}
			finally
			{
				System.setProperty("user.dir", userDir);
				exitStatus.setInt(null, 0);
			}
			assertEquals(2, server.requests.size());
			assertTrue(server.requests.get(0)[2].contains("ZOHO_MATCHING_COLUMNS"));
			String stock = server.requests.get(1)[2];
			assertTrue(stock, stock.contains("item\nPens\n") && !stock.contains("ZOHO_MATCHING_COLUMNS"));
		}
	}

	/** Runs the tool's main and returns the status it exits with. */
	private static int exitStatusOf(Main main) throws Exception
	{
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm)
			{
			}

			public void checkExit(int status)
			{
				throw new ExitException(status);
			}
		});
		try
		{
			main.run();
			return -1;
		}
		catch (ExitException e)
		{
			return e.status;
		}
		finally
		{
			System.setSecurityManager(old);
		}
	}

	interface Main
	{
		void run() throws Exception;
	}

	static class ExitException extends SecurityException
	{
		final int status;

		ExitException(int status)
		{
			this.status = status;
		}
	}

	@Test
	public void batchesKeepQuotedLineBreaksTogetherAndChainTheImport() throws Exception
	{
		File csv = File.createTempFile("rows", ".csv");
		Files.writeString(csv.toPath(), "A,B\n1,\"x\ny\"\n2,z\n3,w\n");
		try (ApiServer server = new ApiServer(req -> new String[] {"200", ApiServer.importAnswer(2, "imp" + req[2].length())}))
		{
			Properties props = new Properties();
			props.setProperty("AUTHTOKEN", "tok");
			props.setProperty("REPORT_SERVER_URL", server.url());
			CSVUploader.StandAloneClient rc = new CSVUploader.StandAloneClient(props);
			rc.importDataInBatches(rc.getURI("o@x.com", "Db", "Tb"), "TRUNCATEADD", csv, new HashMap(), 2, 0L);
			assertEquals(2, server.requests.size());
			String first = server.requests.get(0)[2], second = server.requests.get(1)[2];
			assertTrue(first, first.contains("A,B\n1,\"x\ny\"\n2,z\n") && !first.contains("3,w"));
			assertTrue(second, second.contains("A,B\n3,w\n") && second.contains("imp" + first.length()));
			assertTrue(first.matches("(?s).*ZOHO_IMPIDSTR\"\\s+.*start.*") && first.matches("(?s).*ZOHO_CANCOMMIT\"\\s+.*false.*"));
			assertTrue(second.matches("(?s).*ZOHO_CANCOMMIT\"\\s+.*true.*"));
		}
	}
}
