package com.adventnet.zoho.db.common;

import javax.servlet.http.HttpServletRequest;

/**
 * URLs of this service as the client reached it.
 */
public class URLUtil {

	/**
	 * The scheme, host and, when not the scheme's default, port of the request, e.g.
	 * https://reports.example.com or http://localhost:8080; the context name follows it.
	 */
	public static String getDBServiceURL(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		boolean defaultPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
		return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
	}
}
