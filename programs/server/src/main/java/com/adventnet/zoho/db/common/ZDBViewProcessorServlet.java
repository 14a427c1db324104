package com.adventnet.zoho.db.common;

import javax.servlet.http.HttpServletRequest;

/**
 * Paths under which the pages of views find their content.
 */
public class ZDBViewProcessorServlet {

	/**
	 * The path of the web application that serves the request ("" at the root), before which the
	 * page's scripts, styles and images are requested.
	 */
	public static String getContentPath(HttpServletRequest request) {
		String contextPath = request.getContextPath();
		return contextPath == null ? "" : contextPath;
	}
}
