package com.adventnet.zoho.db.onpremise.server.util;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The embed URL of an entry of EmbedURL.json, asked of an analytics server on this machine that answers with the criteria it was sent. */
public class ZROPUtilTest
{
	@Test
	public void embedCriteriaTakesTheRequestParametersAsValues() throws Exception
	{
		HttpServer analytics = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		analytics.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String criteria = URLDecoder.decode(body.replaceAll(".*ZOHO_CRITERIA=([^&]*).*", "$1"), StandardCharsets.UTF_8);
			byte[] answer = ("<response><result>" + criteria.replace("&", "&amp;").replace("<", "&lt;") + "</result></response>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		analytics.start();
		File json = new File(ZROPUtil.EMBEDURL_JSON_FILE);
		boolean madeDir = json.getParentFile().mkdirs();
		try
		{
			Files.writeString(json.toPath(), "{\"sales\":{\"URL\":\"http://127.0.0.1:" + analytics.getAddress().getPort() + "\",\"AUTHTOKEN\":\"t\",\"EMAILID\":\"admin@example.com\","
					+ "\"WORKSPACE\":\"Sales\",\"VIEWNAME\":\"Orders\",\"ZOHO_CRITERIA\":\"(\\\"Id\\\"=###id### and \\\"Region\\\"='###region###')\"}}");
			assertEquals("(\"Id\"=42 and \"Region\"='East')", ZROPUtil.getEmbedURL("sales", Map.of("id", new String[] {"42"}, "region", new String[] {"East"}), "EMBED"));
			// A value is a value wherever the placeholder stands: it can't add to the filter.
			assertEquals("(\"Id\"='42 or 1=1' and \"Region\"='East'' or ''1''=''1')",
					ZROPUtil.getEmbedURL("sales", Map.of("id", new String[] {"42 or 1=1"}, "region", new String[] {"East' or '1'='1"}), "EMBED"));
		}
		finally
		{
			analytics.stop(0);
			json.delete();
			if (madeDir)
			{
				json.getParentFile().delete();
			}
		}
	}
}
