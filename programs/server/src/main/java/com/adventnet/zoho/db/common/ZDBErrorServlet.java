/*
 * Turns a failed request into an error response whose form depends on how the request arrived.
 * serviceError sends a request marked INFLOW=false to a generic error page. Any other request goes
 * in-flow: the Throwable is resolved from the argument or request attributes and logged into a
 * ZDBException. That ZDBException then drives one output: REST-style JSON for API error URIs, an
 * XML, JSON or HTML fragment picked by getErrorFormat, a full JSP page, or a redirect script once
 * the response is committed. All working state travels in request attributes and parameters, and
 * the class itself holds only a logger.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.domain.DMLoginAction;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIExceptionUtil;
import com.adventnet.zoho.db.sas.ZDBActionRule;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementing the two constant interfaces brings error codes such as INTERNAL_SERVER_ERROR and
 * COMMON_SC_NOT_FOUND into scope unqualified.
 */
public class ZDBErrorServlet extends HttpServlet implements ZDBCommonErrorCodes, ZDBReportAPIConstants {

    private static Logger logger = Logger.getLogger(ZDBErrorServlet.class.getName());

    /**
     * Nothing is prepared at startup, because every method works from the request it is given.
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {

    }

    /**
     * Every HTTP method lands here with no Throwable, so the cause is looked up later from request
     * attributes by getException.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	serviceError(request, response, null);
    }

    public static void serviceError(HttpServletRequest request, HttpServletResponse response, Throwable th) throws ServletException, IOException {
        // Only the exact string "false" selects the redirected branch, so a missing value or
        // "FALSE" goes in-flow.
        if ("false".equals(request.getParameter("INFLOW"))) {
            serviceRedirectedError(request, response);
        } else {
            serviceInFlowError(request, response, th);
        }
    }

	/**
	 * Renders the generic internal-server-error page for a browser that came back through
	 * /ErrorPage. The error id is taken from the query string and HTML-escaped before the JSP sees
	 * it. Failures are logged and not rethrown.
	 */
	public static void serviceRedirectedError(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try{
			ZDBRequest req = new ZDBRequestHttpImpl(request);
			String errorId = request.getParameter("ERRORID");
			// A missing ERRORID becomes an empty string, so the attribute is set even without an
			// id.
			if(errorId==null){
				errorId="";
			}
			request.setAttribute("ERRORID", EscapeUtil.escSplCharsAsHTML(errorId));
			request.setAttribute("ERROR_MSG", EscapeUtil.escSplCharsAsHTML(I18NAPI.getValForRequest(req, INTERNAL_SERVER_ERROR.errorMsgKey)));
			// This is -2 here, while sendFullPageError sets -1 for the in-flow page.
			request.setAttribute("BACK", "-2");
			RequestDispatcher dispatcher = request.getRequestDispatcher("/error/ErrorPagePrefix_New.jsp");
			dispatcher.include(request, response);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Stack Trace : ",e);
		}
	}

	/**
	 * Any exception raised while building the response is caught and logged at the end, so this
	 * method never throws to the container.
	 */
	public static void serviceInFlowError(HttpServletRequest request, HttpServletResponse response, Throwable th) {
		try{
			// getException always returns a non-null Throwable, falling back to
			// INTERNAL_SERVER_ERROR, so logException always has a cause to wrap.
			th = getException(th, request);
			ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request, false);

			// The returned ZDBException supplies the status, ids, numeric code and client message
			// used by every branch below.
			ZDBException zdbEx = RequestLogUtil.logException(req, th, true);
			// The status can only change before the response is committed. Ajax iframe requests
			// get 200 whatever the error, so a 404 error still reaches them with status 200.
			if (!response.isCommitted()) {
				if (WebViewAPI.isAjaxIframeRequest(request)) {
					response.setStatus(200);
				} else {
					response.setStatus(zdbEx.httpStatusCode);
				}
			}
			String errorFormat = getErrorFormat(req);
			// API error URIs take priority over any ZOHO_*_FORMAT parameter and always get the
			// JSON text built by ZRAPIExceptionUtil.
			if (isRESTAPIFormatResponse(request)) {
				String exceptionMsg = ZRAPIExceptionUtil.getRestAPIExceptionMessage(req.getZUID(), zdbEx);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.getWriter().append(exceptionMsg);
			} else if (errorFormat != null) {
				sendFormattedErrorDetails(errorFormat, req, response, zdbEx);
			}
			else if (!response.isCommitted()) {
				sendFullPageError(zdbEx, req, response);
			} else {
				// Headers are already sent, so a script is appended that moves the browser to
				// /ErrorPage with INFLOW=false and this error's instId, which lands in
				// serviceRedirectedError.
				String scriptlet = "<script>\"'\"</script><script>window.location.href='/ErrorPage?INFLOW=false&ERRORID="+zdbEx.instId+"'</script>";
				response.getWriter().println(scriptlet);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Stack Trace : ",e);
		}
	}

	/**
	 * Passes the escaped message and ids to the JSP as request attributes. REQ_ERROR_CODE holds
	 * the application's numeric code and ERROR_CODE holds the HTTP status.
	 */
	private static void sendFullPageError(ZDBException zdbEx, ZDBRequestHttpImpl req, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		int httpStatusCode = zdbEx.httpStatusCode;
		req.setAttribute("ERRORID", EscapeUtil.escSplCharsAsHTML(zdbEx.errId));
		String errMsg = EscapeUtil.escSplCharsAsHTML(zdbEx.getMsgForClient(req));
		int errorCode = zdbEx.errorNumCode;
		req.setAttribute("ERROR_MSG", errMsg);
		req.setAttribute("BACK", "-1");
		req.setAttribute("REQ_ERROR_CODE", errorCode);
		req.setAttribute("ERROR_CODE", httpStatusCode);
		RequestDispatcher dispatcher = req.request.getRequestDispatcher("/error/ErrorPagePrefix_New.jsp");
		dispatcher.include(req.request, response);
	}

	/**
	 * Precedence runs ZOHO_ERROR_FORMAT (XML or JSON), then ZOHO_OUTPUT_FORMAT (JSON or XML), then
	 * HTML for Ajax, then XML for API calls, else null. For example, ZOHO_ERROR_FORMAT=csv with
	 * ZOHO_OUTPUT_FORMAT=json yields "json" in its original case.
	 */
	public static String getErrorFormat(ZDBRequest req) throws IOException {
		String outputFormat = req.getParam("ZOHO_OUTPUT_FORMAT");
		String errorFormat = req.getParam("ZOHO_ERROR_FORMAT");
		String responseFormat = null;
		if (errorFormat != null) {
			if ("XML".equalsIgnoreCase(errorFormat) || "JSON".equalsIgnoreCase(errorFormat)) {
				responseFormat = errorFormat;
			}
		}
		if (responseFormat == null) {
			if (outputFormat != null) {
				if ("JSON".equalsIgnoreCase(outputFormat) || "XML".equalsIgnoreCase(outputFormat)) {
					responseFormat = outputFormat;
				}
			}
		}
		//Checking for Ajax Request
		if (responseFormat == null) {
			// The Ajax check needs the raw servlet request, so other ZDBRequest implementations
			// skip it.
			if (req instanceof ZDBRequestHttpImpl) {
				if (WebViewAPI.isAjaxRequest(((ZDBRequestHttpImpl) req).request)) {
					responseFormat = "HTML";
				}
			}
		}
		//API CALLS
		if (responseFormat == null) {
			if (Boolean.TRUE.equals(req.getAttribute("ZDB_IS_API_CALL"))) {
				responseFormat = "XML";
			}
		}
		return responseFormat;
	}

	/**
	 * Returns the message, not a code. The message loses every ';' only when errorName is in the
	 * list. For example, "Limit reached; upgrade" becomes "Limit reached upgrade" for
	 * EXCEEDING_USR_PLN_ROWCOUNT, and is unchanged for any other name.
	 */
	public static String isPricingErrorCode(String errorName, String errorMsg) {
		// The set is rebuilt on every call.
		Set<String> pricingErrorCodesSet = new HashSet<String>(Arrays.asList("EXCEEDING_USR_PLN_ROWCOUNT",
				"EXCEEDING_USR_PLN_DBCOUNT", "EXCEEDING_USR_PLN_QTCOUNT", "EXCEEDING_USR_PLN_USRCOUNT", "ROWCNT_VIOLATION_CREATE_TBL", "TRIAL_NOT_ALLOWED",
				"ROWCNT_VIOLATION_COPY_DB", "MULTIPLE_DBOWNERS_NOT_ALLOWED", "QTCNT_VIOLATION_COPY_DB", "SCH_IMPORT_NOT_ALLOWED", "USRCOUNT_VIOLATION_USRACTIVATE",
				"HACKING_MANAGE_QUERYTABLE_TAB", "REBRAND_NOT_ALLOWED", "BACKUP_NOT_ALLOWED", "NO_EXTRA_USERS_FOR_FREE_PLAN", "DEACTIVATED_QRY_TABLE",
				"EXCEEDING_USR_PLN_REPORTCOUNT", "REPORTCNT_VIOLATION_COPY_DB", "REGENERATE_VIOLATION", "PUBLISHCNT_VIOLATION", "SHARING_TO_DBGROUP_VIOLATION",
				"CREATE_DBGROUP_VIOLATION", "EXCEEDING_USR_PLN_SCHMAILCOUNT", "SCHMAIL_NOTSUPPORTED", "MAIL_NOTSUPPORTED", "PUBLIC_DB_LISTING_REMOVAL_NOT_ALLOWED",
				"ZOHO_PROJECTS_INTEG_NOT_ALLOWED", "GANALYTICS_MULTI_CLIENT_NOT_ALLOWED", "SLIDESHOW_NOT_ALLOWED", "INVALID_PLANID", "INVALID_USERID",
				"PLAN_CHANGE_FAILED", "TRIAL_REQUEST_FAILED", "TRIAL_DOWNGRADE_FAILED", "PLAN_CHANGE_PAYMENT_FAILED", "SHARE_TO_DEACTIVATED_USR"
				,"LIVECHAT_NOT_ALLOWED"));
		if (pricingErrorCodesSet.contains(errorName)) {
			errorMsg = errorMsg.replaceAll(";", "");
		}
		return errorMsg;
	}

	/**
	 * Matching is case-insensitive, so each non-null value getErrorFormat can return hits one
	 * branch; any other string writes nothing.
	 */
	public static void sendFormattedErrorDetails(String errorFormat, ZDBRequest req, HttpServletResponse response, ZDBException zdbEx) throws IOException, Exception {
		if ("XML".equalsIgnoreCase(errorFormat)) {
			sendErrorDetailsAsXML(req, response, zdbEx);
		} else if ("JSON".equalsIgnoreCase(errorFormat)) {
			sendErrorDetailsAsJSON(req, response, zdbEx);
		} else if ("HTML".equalsIgnoreCase(errorFormat)) {
			sendErrorDetailsAsHTML(req, response, zdbEx);
		}
	}

	/**
	 * Writes, for example, <response uri="..."
	 * action="EXPORT"><error><code>n</code><message>text</message></error></response>. The uri and
	 * action attributes are omitted when absent, action is upper-cased, and all values are
	 * HTML-escaped.
	 */
	public static void sendErrorDetailsAsXML(ZDBRequest req, HttpServletResponse response, ZDBException zdbEx) throws IOException {
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.append("\n");
		out.append("<response ");
		String uri = (String) req.getAttribute("ZDB_REQ_URI");
		if (uri != null) {
			out.append("uri=\"").append(EscapeUtil.escSplCharsAsHTML(uri)).append("\"");
		}
		String action = req.getParameter("ZOHO_ACTION");
		if (action != null && action.trim().length() != 0) {
			out.append(" action=\"").append(EscapeUtil.escSplCharsAsHTML(action.toUpperCase())).append("\"");
		}
		out.append('>');
		out.append("\n<error>");
		out.append("\n");
		out.append("<code>" + zdbEx.errorNumCode + "</code>");
		out.append("\n");
		out.append("<message>");
		// remove ; for pricing page from error message
		String errmsg = ZDBErrorServlet.isPricingErrorCode(zdbEx.errorName, zdbEx.getMsgForClient(req));
		out.append(EscapeUtil.escSplCharsAsHTML(errmsg));
		out.append("</message>\n</error>\n</response>");
	}

	/**
	 * Each optional field writes its own trailing comma and "error" always comes last, so the
	 * object stays well-formed with or without uri and action. Values use JS escaping, and the
	 * content type is text/javascript.
	 */
	public static void sendErrorDetailsAsJSON(ZDBRequest req, HttpServletResponse response, ZDBException zdbEx) throws IOException {
		response.setContentType("text/javascript");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.append("\n{\n \"response\":{");
		String uri = (String) req.getAttribute("ZDB_REQ_URI");
		if (uri != null) {
			out.append("\n   \"uri\":\"").append(EscapeUtil.escSplCharsAsJS(uri)).append("\",");
		}
		String action = req.getParameter("ZOHO_ACTION");
		if (action != null && action.trim().length() != 0) {
			out.append("\n   \"action\":\"").append(EscapeUtil.escSplCharsAsJS(action.toUpperCase())).append("\",");
		}
		out.append("\n   \"error\":{");
		out.append("\n     \"code\":").append(String.valueOf(zdbEx.errorNumCode)).append(",");
		// remove ; for pricing page from error message
		String errmsg = ZDBErrorServlet.isPricingErrorCode(zdbEx.errorName, zdbEx.getMsgForClient(req));
		out.append("\n     \"message\":\"").append(EscapeUtil.escSplCharsAsJS(errmsg)).append("\"\n   }\n }\n}");
	}

	/**
	 * Emits a hidden div in which each value is framed by NAME_START and NAME_END marker lines.
	 * Error pages are recognised by the RESPONSE_STATUS value __ERROR__PAGE.
	 */
	public static void sendErrorDetailsAsHTML(ZDBRequest req, HttpServletResponse response, ZDBException zdbEx) throws IOException, Exception {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// Refresh browser note when the client version differs, except on on-premise builds
		String defZVersion = AppResources.getProperty("zdb.server.version");
		String curZVersion = req.getParameter("_ZVER_");
		String additionalMsg = "";
		// The refresh-browser note is appended when the client's _ZVER_ differs from the server
		// version, including when it is absent, except on on-premise builds.
		if (!defZVersion.equals(curZVersion) && !ZDBUtil.IS_ONPREMISE_BUILD) {
			additionalMsg = I18NAPI.get(req).f("zrpt.common.refresh_browser.note", req.getDomainMap().getProductName(req));
		}
		out.println("<div style='display:none'>");
		addAttrToResponse(out, "STATUS_MESSAGE", zdbEx.getMsgForClient(req) + additionalMsg);
		addAttrToResponse(out, "ERRORNUMCODE", String.valueOf(zdbEx.errorNumCode));
		addAttrToResponse(out, "ERRORCODE", zdbEx.errorName);
		addAttrToResponse(out, "ERRORINSTANCE", zdbEx.errId);
		// OTHER_DETAILS appears only when args exist and the exception asks for them;
		// Arrays.toString renders them like "[a, b]".
		if (zdbEx.args != null) {
			if (zdbEx.needsOtherDetails) {
				addAttrToResponse(out, "OTHER_DETAILS", Arrays.toString(zdbEx.args));
			}
		}
		addAttrToResponse(out, "RESPONSE_STATUS", "__ERROR__PAGE");
		addAttrToResponse(out, "HTTP_STATUS_CODE", String.valueOf(zdbEx.httpStatusCode));
		addHipIfNeeded(req, out);
		out.println("</div>");
	}

	/**
	 * For example, ("ERRORCODE", "X") writes a newline and a space, then ERRORCODE_START, a
	 * newline, the escaped X, a newline and ERRORCODE_END.
	 */
	public static void addAttrToResponse(PrintWriter out, String attrName, String attrValue) {
		out.append("\n ");
		out.append(attrName).append("_START\n").append(EscapeUtil.escSplCharsAsHTML(attrValue)).append("\n").append(attrName).append("_END");
	}
	
	/**
	 * The lookup order is the explicit argument, the filter's stored exception, the JSP exception,
	 * the container error exception, a status code from __ZDB_HTTP_ERROR_CODE, and finally
	 * INTERNAL_SERVER_ERROR. The result is never null.
	 */
	public static Throwable getException(Throwable th, HttpServletRequest request) {
		if (th == null) {
			th = (Throwable) request.getAttribute("zrpt.error.thrown.fromfilter.zdbexception");
		}
		if (th == null) {
			th = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
		}
		if (th == null) {
			th = (Throwable) request.getAttribute("javax.servlet.error.exception");
		}
		if (th == null) {
			String httpStatusCodeParam = request.getParameter("__ZDB_HTTP_ERROR_CODE");
			// -1 stays when the parameter is absent or unparsable, and it maps to no code, so the
			// internal-error fallback applies.
			int httpStatusCode = -1;
			if (httpStatusCodeParam != null) {
				try {
					httpStatusCode = Integer.parseInt(httpStatusCodeParam);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Stack Trace : ",ex);
				}
			}
			th = getExceptionForStatusCode(httpStatusCode);
		}
		if (th == null) {
			th = new ZDBException(INTERNAL_SERVER_ERROR, null, null);
			th.fillInStackTrace();
		}
		return th;
	}

	/**
	 * Only 400, 403, 404, 408, 413 and 414 map to a code; any other value returns null.
	 */
	private static ZDBException getExceptionForStatusCode(int httpStatusCode) {
		ZDBErrorCode errCode = null;
		if (httpStatusCode == 400) {
			errCode = COMMON_SC_BAD_REQUEST;
		} else if (httpStatusCode == 403) {
			errCode = COMMON_SC_FORBIDDEN;
		} else if (httpStatusCode == 404) {
			errCode = COMMON_SC_NOT_FOUND;
		} else if (httpStatusCode == 408) {
			errCode = COMMON_SC_REQUEST_TIMEOUT;
		} else if (httpStatusCode == 413) {
			errCode = COMMON_SC_REQUEST_ENTITY_TOO_LARGE;
		} else if (httpStatusCode == 414) {
			errCode = COMMON_SC_REQUEST_URI_TOO_LONG;
		}
		if (errCode == null) {
			return null;
		}
		ZDBException ex = new ZDBException(errCode, null, null);
		ex.fillInStackTrace();
		return ex;
	}

	/**
	 * The DIGEST attribute is added only when the request carries an action rule that requires a
	 * UI HIP.
	 */
	private static void addHipIfNeeded(ZDBRequest req, PrintWriter out) throws Exception {
		ZDBActionRule ar = getRuleIfPresent(req);
		if(ar==null){
			return;
		}
		if(ar.isUIHipRequired()) {
			addAttrToResponse(out, "DIGEST", DMLoginAction.getDigest());
		}
	}

	// Action rule stored on the request, or null if none was set
	private static ZDBActionRule getRuleIfPresent(ZDBRequest req){
		return (ZDBActionRule)req.getAttribute("__ZDB_ACTIONRULE__");
	}
	
	/**
	 * The container's error request URI attribute is read; when it is absent the answer is false.
	 */
	private static boolean isRESTAPIFormatResponse(HttpServletRequest request) {
		String path = (String) request.getAttribute(javax.servlet.RequestDispatcher.ERROR_REQUEST_URI);
		if (path == null) {
			return false;
		}
		// Prefix matching means, for example, /restapi/v2/x qualifies while /api/restapi/x does
		// not.
		if ((path.startsWith("/domainapi/") || path.startsWith("/mobilebiapi/") || path.startsWith("/restapi/")
				|| path.startsWith("/clientapi/") || path.startsWith("/reports/clientapi/")
				|| path.startsWith("/connectorapi/") || path.startsWith("/reports/connectorapi/") || path.startsWith("/internalconnectorapi/"))) {
			return true;
		}
		return false;
	}
}
