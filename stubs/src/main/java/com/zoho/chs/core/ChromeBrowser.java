// Stand-in for the maker's headless browser service: it reaches a running Chrome through its remote debugging endpoint.
package com.zoho.chs.core;

import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** A running headless Chrome, found at the host and port of the setting chromeheadless.backstage.serverip ("[[host,port]]"). */
public class ChromeBrowser
{
	private final String webSocketDebuggerUrl;

	private ChromeBrowser(String webSocketDebuggerUrl)
	{
		this.webSocketDebuggerUrl = webSocketDebuggerUrl;
	}

	/** Connects to the Chrome that is already running: asks its debugging endpoint for the browser's address. */
	public static ChromeBrowser connect() throws IOException
	{
		String server = AppResources.getProperty("chromeheadless.backstage.serverip");
		if (server == null)
		{
			throw new IOException("No headless Chrome is configured (chromeheadless.backstage.serverip)");
		}
		String[] hostPort = server.replace("[", "").replace("]", "").replace("\"", "").split(",");
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + hostPort[0].trim() + ":" + hostPort[1].trim() + "/json/version").openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(2000);
		try (InputStream in = conn.getInputStream())
		{
			return new ChromeBrowser(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("webSocketDebuggerUrl"));
		}
		finally
		{
			conn.disconnect();
		}
	}

	/** Asks the browser to close, over its DevTools protocol. */
	public void closeBrowser() throws Exception
	{
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(webSocketDebuggerUrl), new WebSocket.Listener()
		{
		}).get(5, TimeUnit.SECONDS);
		socket.sendText(new JSONObject().put("id", 1).put("method", "Browser.close").toString(), true).get(5, TimeUnit.SECONDS);
		socket.abort();
	}
}
