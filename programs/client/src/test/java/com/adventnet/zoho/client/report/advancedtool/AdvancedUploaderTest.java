package com.adventnet.zoho.client.report.advancedtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.client.report.ApiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Test;

public class AdvancedUploaderTest
{
	@Test(timeout = 60000)
	public void uploadsEachQueryInBatchesAfterTheQueriesItDependsOn() throws Exception
	{
		Path dir = Files.createTempDirectory("advtool");
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:adv;DB_CLOSE_DELAY=-1");
			ApiServer server = new ApiServer(req -> new String[] {"200", req[0].contains("GETRELATEDTABLES") ? "<response><result><table name=\"Orders\"/></result></response>" : ApiServer.importAnswer(2, "imp" + req[2].length())}))
		{
			con.createStatement().execute("CREATE TABLE ORDERS(REGION VARCHAR(20), SOLD DATE); INSERT INTO ORDERS VALUES('East', DATE '2024-03-01'), ('West', NULL), ('North', NULL)");
			Files.writeString(dir.resolve("queries.xml"), "<Queries><Query dbname=\"Sales\" tablename=\"Orders\" importtype=\"TRUNCATEADD\" batchsize=\"2\">SELECT * FROM ORDERS</Query>"
				+ "<Query dbname=\"Sales\" tablename=\"Orders\" importtype=\"APPEND\">SELECT 'South' AS REGION</Query></Queries>");
			System.setProperty("TOOLHOME", dir.toString());
			System.setProperty("TEMP_DIR", "temp");
			Properties sys = new Properties(), common = new Properties(), db = new Properties();
			sys.setProperty("user.dir", dir.toString());
			sys.setProperty("IMPORT_OPTIONS_FILE", "queries.xml");
			sys.setProperty("TESTRUN", "false");
			common.setProperty("REPORT_SERVER_URL", server.url());
			db.setProperty("DBTYPE", "h2");
			db.setProperty("DRIVERCLASSNAME", "org.h2.Driver");
			db.setProperty("CONNECTIONURL", "jdbc:h2:mem:adv");
			AdvancedUploader uploader = new AdvancedUploader();
			uploader.getCommandLineArgs(new String[] {"owner@example.com", "-A", "tok"}, common);
			uploader.startUpload(sys, common, db);
			while (!StatusThread.isRunOver())
			{
				Thread.sleep(100);
			}
			assertFalse(AdvancedUploader.errorOccurred);
			assertEquals(4, server.requests.size());
			String first = server.requests.get(1)[2], second = server.requests.get(2)[2], third = server.requests.get(3)[2];
			assertTrue(first, first.contains("REGION,SOLD\nEast,01/03/2024 00:00:00\nWest,\n") && first.contains("TRUNCATEADD") && first.contains("dd/MM/yyyy HH:mm:ss"));
			assertTrue(second, second.contains("REGION,SOLD\nNorth,\n") && second.contains("imp" + first.length()));
			assertTrue(third, third.contains("REGION\nSouth\n") && third.contains("APPEND"));
			assertTrue(server.requests.get(3)[0].startsWith("/api/owner@example.com/Sales/Orders?ZOHO_ACTION=IMPORT"));
		}
	}

	@Test(timeout = 60000)
	public void onErrorGoesOnWithTheLaterQueriesEachWithItsOwnImportSettings() throws Exception
	{
		Path dir = Files.createTempDirectory("advtool");
		SecurityManager old = System.getSecurityManager();
		// The status thread ends a run that had errors with System.exit(1).
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try (ApiServer server = new ApiServer(req -> new String[] {"200", req[0].contains("GETRELATEDTABLES") ? "<response><result><table name=\"Orders\"/></result></response>" : ApiServer.importAnswer(1, "")}))
		{
			AdvancedUploader.queryIdVsUploadInfoMap.clear();
			AdvancedUploader.abortOnError = AdvancedUploader.errorOccurred = false;
			Files.writeString(dir.resolve("queries.xml"), "<Queries><Query dbname=\"Sales\" tablename=\"Missing\" importtype=\"APPEND\">SELECT * FROM NO_SUCH_TABLE</Query>"
				+ "<Query dbname=\"Sales\" tablename=\"Orders\" importtype=\"UPDATEADD\" matchingcols=\"REGION\">SELECT 'East' AS REGION</Query>"
				+ "<Query dbname=\"Sales\" tablename=\"Stock\" importtype=\"APPEND\">SELECT 'Pens' AS ITEM</Query></Queries>");
			System.setProperty("TOOLHOME", dir.toString());
			System.setProperty("TEMP_DIR", "temp");
			Properties sys = new Properties(), common = new Properties(), db = new Properties();
			sys.setProperty("user.dir", dir.toString());
			sys.setProperty("IMPORT_OPTIONS_FILE", "queries.xml");
			sys.setProperty("TESTRUN", "false");
			common.setProperty("REPORT_SERVER_URL", server.url());
			common.setProperty("ON_ERROR", "1");
			db.setProperty("DBTYPE", "h2");
			db.setProperty("DRIVERCLASSNAME", "org.h2.Driver");
			db.setProperty("CONNECTIONURL", "jdbc:h2:mem:adverr");
			AdvancedUploader uploader = new AdvancedUploader();
			uploader.getCommandLineArgs(new String[] {"owner@example.com", "-A", "tok"}, common);
			uploader.startUpload(sys, common, db);
			while (!StatusThread.isRunOver())
			{
				Thread.sleep(100);
			}
			assertTrue(AdvancedUploader.errorOccurred);
			assertEquals(3, server.requests.size());
			for (String[] req : server.requests.subList(1, 3))
			{
				boolean orders = req[0].contains("/Sales/Orders?");
				assertTrue(req[2], req[2].contains(orders ? "REGION\nEast\n" : "ITEM\nPens\n") && req[2].contains("ZOHO_MATCHING_COLUMNS") == orders);
			}
		}
		finally
		{
			AdvancedUploader.abortOnError = AdvancedUploader.errorOccurred = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
			{
				if (t instanceof StatusThread)
				{
					t.join();
				}
			}
			System.setSecurityManager(old);
		}
	}
}
