// Stand-in for the maker's web messaging client: messages are posted to the messaging server at wms.server.url; with none set they are only logged.
package com.adventnet.wms.api;

import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WmsApi
{
	private static final Logger LOGGER = Logger.getLogger(WmsApi.class.getName());

	/** Sends the message to the user's web clients through the messaging server. */
	public static void sendCustomMessage(String userId, String message) throws IOException
	{
		String server = server();
		if (server.isEmpty())
		{
			LOGGER.log(Level.FINE, "No messaging server; message for {0} not sent: {1}", new Object[] {userId, message});
			return;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(server + "/custommessage?uid=" + URLEncoder.encode(userId, "UTF-8")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream())
		{
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		int status = conn.getResponseCode();
		conn.disconnect();
		if (status >= 400)
		{
			throw new IOException("Messaging server answered " + status);
		}
	}

	/** The address of the messaging server's script of the given name. */
	public static String getJSURL(String name)
	{
		return server() + "/js/" + name;
	}

	/** The address of the messaging server's style sheet of the given name. */
	public static String getCSSURL(String name)
	{
		return server() + "/css/" + name;
	}

	private static String server()
	{
		String server = AppResources.getProperty("wms.server.url", "");
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}
}
