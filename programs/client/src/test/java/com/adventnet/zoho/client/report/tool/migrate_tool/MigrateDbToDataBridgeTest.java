package com.adventnet.zoho.client.report.tool.migrate_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.client.report.ApiServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

public class MigrateDbToDataBridgeTest
{
	@Test
	public void sendsTheQueriesAndConnectionToTheChosenDatabridge() throws Exception
	{
		Path dir = Files.createTempDirectory("migrate"), conf = Files.createDirectory(dir.resolve("conf"));
		String userDir = System.getProperty("user.dir");
		String precheck = new JSONObject().put("STATUS", "OK").put("RESPONSE", "{\"ZSOID\":\"55\",\"DATABRIDGELIST\":[{\"NAME\":\"office\",\"ID\":7}]}").toString();
		InputStream in = System.in;
		try (ApiServer server = new ApiServer(req -> new String[] {"200", req[0].contains("precheck") ? precheck : "{\"STATUS\":\"OK\"}"}))
		{
			Files.writeString(conf.resolve("common_params.conf"), "AUTHTOKEN=tok\nREPORT_SERVER_URL=" + server.url() + "\nUSER_EMAIL_ADDRESS=me@example.com\nON_ERROR=1\n");
			Files.writeString(conf.resolve("database_connection_params.conf"), "DBTYPE=mysql\nHOSTNAME=db.local\nUSERNAME=u\nPASSWORD=p\nPORT=3306\nDBNAME=shop\n");
			Files.writeString(conf.resolve("database_sql_queries.xml"), "<Queries><Query workspacename=\"Sales\" tablename=\"Orders\" importtype=\"APPEND\">SELECT * FROM orders</Query></Queries>");
			System.setIn(new ByteArrayInputStream("2\n".getBytes()));
			// The tool reads its conf/ files in its working folder.
			System.setProperty("user.dir", dir.toString());
			MigrateDbToDataBridge.main(new String[0]);
			assertEquals(2, server.requests.size());
			String[] req = server.requests.get(1);
			assertTrue(req[0], req[0].equals("/migratedatabridge/migratedb?authtoken=tok"));
			assertTrue(req[1], req[1].contains("Zreports-current-org=[55]"));
			JSONObject details = new JSONObject(URLDecoder.decode(req[2].substring("DETAILS=".length()), StandardCharsets.UTF_8));
			assertEquals(7, details.getJSONObject("CONNECTIONDETAILS").getLong("AGENTID"));
			JSONObject sql = details.getJSONArray("SQLDETAILS").getJSONObject(0);
			assertEquals("Sales/Orders/SELECT * FROM orders/1", sql.getString("WORKSPACENAME") + "/" + sql.getString("TABLENAME") + "/" + sql.getString("ONPREMISECUSTOMQUERY") + "/" + sql.getInt("ON_FORMAT_ERROR"));
			assertEquals("0_daily", details.getJSONObject("SCHDETAILS").getString("SCHNAME"));
		}
		finally
		{
			System.setIn(in);
			System.setProperty("user.dir", userDir);
		}
	}
}
