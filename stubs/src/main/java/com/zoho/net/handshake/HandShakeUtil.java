// Stand-in for the maker's shared libraries.
package com.zoho.net.handshake;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class HandShakeUtil
{
	/** Whether the installation's server is running: something takes connections on its HTTP or HTTPS port of ../conf/port.properties on this machine. */
	public static boolean isServerListening() throws IOException
	{
		Properties ports = new Properties();
		try (InputStream in = new FileInputStream("../conf/port.properties"))
		{
			ports.load(in);
		}
		for (String key : new String[] { "reports.http.port", "reports.https.port" })
		{
			String port = ports.getProperty(key);
			if (port != null && !port.trim().isEmpty())
			{
				try (Socket socket = new Socket())
				{
					socket.connect(new InetSocketAddress("localhost", Integer.parseInt(port.trim())), 1000);
					return true;
				}
				catch (IOException e)
				{
					// nothing listens on this port
				}
			}
		}
		return false;
	}
}
