// Stand-in for the maker's client view framework.
package com.adventnet.client.view.web;

import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers to the page's requests. */
public final class WebViewAPI
{
	private WebViewAPI()
	{
	}

	public static boolean isAjaxRequest(HttpServletRequest request)
	{
		return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With")) || isAjaxIframeRequest(request);
	}

	/** A request that a hidden frame posts (a file upload) and that wants its answer as a page. */
	public static boolean isAjaxIframeRequest(HttpServletRequest request)
	{
		return "true".equalsIgnoreCase(request.getParameter("ajaxiframe"));
	}

	/**
	 * Writes the result as JSON: STATUS (success or failure), MESSAGE when given, then the entries
	 * of values. Nothing more is to be rendered, so it gives null.
	 */
	public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean success, String message, Map<?, ?> values) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("STATUS", success ? "success" : "failure");
		if (message != null)
		{
			json.put("MESSAGE", message);
		}
		if (values != null)
		{
			for (Map.Entry<?, ?> e : values.entrySet())
			{
				json.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : e.getValue());
			}
		}
		response.setContentType(isAjaxIframeRequest(request) ? "text/html;charset=UTF-8" : "application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
		return null;
	}
}
