/*
 * Ends and lists user login sessions and answers in JSON. POST handles three tasks: ending one
 * session through OneAuthUtil.logout(request), ending all regular or all publish sessions, and
 * removing publish sessions by ticket. GET returns the admin's session list for regular or publish
 * users. Only ZDBException in POST and ZROPUserMgmtException in GET become JSON error bodies.
 * Other exceptions, including the ServletException thrown for an unknown task, leave the method
 * with no body written.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserSessionManagementServlet extends HttpServlet implements ZROPConstants {

	private static final long serialVersionUID = 1L;
	private final static Logger LOGGER = Logger.getLogger(UserSessionManagementServlet.class.getName());

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		JsonObject resultJson = new JsonObject();
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
		String task = zdbRequest.getParam("TASK");
		// Used only by the deletepublishUserSession branch, to build localized messages.
		I18NMap i18n = I18NAPI.get(new ZDBRequestHttpImpl(request));

		try {
			if (task.equals("deleteZropUserSession")) {
				
				Boolean result = OneAuthUtil.logout(zdbRequest);
				// The Boolean is unboxed here. On false, no status property is added, only
				// ErrorCode and message.
				if (result) {
					resultJson.addProperty("status","success");
					resultJson.addProperty("SuccessCode", ZropCodeMessage.ZROP_USER_DELETE_SUCCESS.getCode());
					resultJson.addProperty("message", "Session terminated successfully");
				} else {
					LOGGER.severe("Error while deleting the session,Ticket---->" + zdbRequest.getParam("TICKET"));
					resultJson.addProperty("ErrorCode",ZropCodeMessage.ZROP_USER_DELETE_FAILED_IN_IAM.getCode());
					resultJson.addProperty("message", "Failure in session termination");
				}
			} else if (task.equals("closeAllUserSession")) {
				// parseBoolean is true only for "true" in any case, so a missing ISPUBLISH ends
				// regular sessions rather than publish ones.
				if(Boolean.parseBoolean(zdbRequest.getParam("ISPUBLISH"))){
					ZROPLicenseUtil.clearAllPublishUserSessions();
				}else {
					OneAuthUtil.logout();
				}
				resultJson.addProperty("status","success");
				resultJson.addProperty("SuccessCode", ZropCodeMessage.ZROP_USER_ACTIVATE_SUCCESS.getCode());
				resultJson.addProperty("message", "Session(s) terminated successfully");
			} else if (task.equals("deletepublishUserSession")) {
				try {
					// Every SESSION value is removed in order. If one removal throws, the earlier
					// ones stay removed and the reply still reports an error. A missing SESSION
					// parameter gives a null array, which the loop turns into an exception, and
					// that also takes the error path.
					String[] sessionIDs = zdbRequest.getParameterValues("SESSION");
					for(String sessionID : sessionIDs){
						OneAuthUtil.removeTicketFromDB(sessionID);
					}
					resultJson.addProperty("status", "success");
					resultJson.addProperty("message", i18n.f("zrop.publishuser.clear.success",new Object[] {"Concurrent Guest"}));
				}catch(Exception e){
					resultJson.addProperty("status", "error");
					resultJson.addProperty("message", i18n.f("zrop.publishuser.clear.fail",new Object[] {"Concurrent Guest"}));
				}
			}else {
				// ServletException is not a ZDBException, so it escapes the catch below and the
				// JSON writing after it.
				throw new ServletException(ZropCodeMessage.getI18nKey("30023"));
			}
		} catch (ZDBException ze) {

			resultJson.addProperty("status", "error");
			resultJson.addProperty("message", ze.getMsgForClient(zdbRequest));
			resultJson.addProperty("ExceptionCaused", ze.getMessage());
			ze.printStackTrace();
		}
		// Runs after every handled outcome, whether success, IAM failure or ZDBException.
		response.setContentType("text/json");
		PrintWriter out = response.getWriter();
		out.println(resultJson);

	}

	/**
	 * Writes output only on success or on ZROPUserMgmtException. Any other failure, an unknown
	 * task included, leaves the method with no JSON body.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		JsonObject resultJson = new JsonObject();
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
		String task = zdbRequest.getParam("TASK");
		I18NMap i18n = I18NAPI.get(new ZDBRequestHttpImpl(request));

		try {
			OneAuthUtil oneauth = OneAuthUtil.getInstance();

			if (task.equals("listZropUsers")) {
				String usersListStr = new Gson().toJson(oneauth.showUsersSessionListForAdmin(zdbRequest, Boolean.parseBoolean(zdbRequest.getParam("ISPUBLISH"))));
				// Read after showUsersSessionListForAdmin returns, so the count depends on that
				// call having set the request attribute.
				resultJson.addProperty("NoOfUsers", (Number) zdbRequest.getAttribute("NoOfUsers"));
				// The list is already serialized by Gson and is added as a string value, so
				// clients must parse the usersList string a second time.
				resultJson.addProperty("usersList", usersListStr);
				response.setContentType("text/json");
				PrintWriter out = response.getWriter();
				out.println(resultJson);
			} else {
				throw new ServletException(ZropCodeMessage.getI18nKey("30023"));
			}
		} catch (ZROPUserMgmtException e) {

			resultJson.addProperty("status", "error");
			resultJson.addProperty("ErrorCode", e.getZropCodeMessage().getCode());
			// The message is the localized text of the code's message key, and ExceptionCaused
			// carries the raw exception message.
			resultJson.addProperty("message", i18n.g(e.getZropCodeMessage().getMessage()));
			resultJson.addProperty("ExceptionCaused", e.getMessage());
			e.printStackTrace();
			response.setContentType("text/json");
			response.getWriter().println(resultJson);
		}

	}
}
