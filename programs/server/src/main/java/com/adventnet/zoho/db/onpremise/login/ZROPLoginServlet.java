/*
 * Serves the on-premise login endpoint: GET and POST both read the TASK parameter, dispatch to
 * ZROPLoginHandler and write one JSON object with a status field. "changepwd" changes the
 * password, drops the cached ticket of the calling session and refreshes the login page's
 * default-password state; "getTicket" returns the IAM ticket on success. Each exception type is
 * mapped to status "error" plus its error code and a localized or IAM-supplied message.
 */
package com.adventnet.zoho.db.onpremise.login;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class ZROPLoginServlet extends HttpServlet implements ZROPConstants{
	private static final Logger LOGGER = Logger.getLogger(ZROPLoginServlet.class.getName());
	private final static String STATUS = "status";
	private final static String MESSAGE = "message";
	private final static String SUCCESS = "success";
	private final static String GET_TICKET = "getTicket";
	private static String langDir  = System.getProperty("server.home") + File.separator + "lib"
			+ File.separator + "iam" + File.separator + "resources";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JsonObject resultJson = new JsonObject();
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
		// A request without TASK makes the comparisons below throw, which the generic catch
		// reports as status error with no message.
		String task = zdbRequest.getParam("TASK");

		I18NMap i18n = I18NAPI.get(zdbRequest);
		try{

			ZROPLoginHandler zropLoginHandler = new ZROPLoginHandler();

			if(task.equalsIgnoreCase("changepwd")){
				zropLoginHandler.changePassword(zdbRequest);
				// Runs only after changePassword returns normally, so the cached ticket is kept
				// when validation or IAM fails.
				TicketManager.clearCache(IAMUtil.getTicket(request));
				resultJson.addProperty("SuccessCode", ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_SUCCESS.getCode());
				resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_SUCCESS.getMessage()));
				ZROPUserMgmtHandler.getInstance();
				ZROPUserMgmtHandler.handleDefPasswordInLoginPage();
			}
			
			// Checked independently of changepwd; a TASK matching neither branch still answers
			// status success with no other fields.
			if(task.equalsIgnoreCase("getTicket")) {
				JSONObject result = zropLoginHandler.getTicket(zdbRequest);
				// getTicket throws on any failed login, so RESULT is normally TRUE here and TICKET
				// is present.
				if(result.get("RESULT").equals("TRUE"))
				{
					resultJson.addProperty("TICKET",(String)result.get("TICKET"));
				}
				resultJson.addProperty("RESULT",(String)result.get("RESULT"));				
			}
			resultJson.addProperty(STATUS, SUCCESS);
		} catch(ZDBException ze) {
			resultJson.addProperty(STATUS, "error");
			resultJson.addProperty(MESSAGE, ze.getMsgForClient(zdbRequest));
			resultJson.addProperty("ExceptionCaused", ze.getMessage());
			ze.printStackTrace();
		}catch(ZROPUserMgmtException e){
			resultJson.addProperty(STATUS, "error");
			resultJson.addProperty("ErrorCode", e.getZropCodeMessage().getCode());
			resultJson.addProperty(MESSAGE, i18n.g(e.getZropCodeMessage().getMessage()));
			resultJson.addProperty("ExceptionCaused", e.getMessage());
			e.printStackTrace();
		}catch(IAMException e){
			resultJson.addProperty(STATUS, "error");
			resultJson.addProperty("ErrorCode", e.getErrorCode());
			resultJson.addProperty(MESSAGE, e.getErrorDescription());
			resultJson.addProperty("ExceptionCaused", e.getMessage());
			e.printStackTrace();
		}catch(Exception e){
			resultJson.addProperty(STATUS, "error");
			e.printStackTrace();
		}
		// Written after the try so every outcome, success or error, sends a JSON body.
		response.setContentType("text/json");
		response.getWriter().println(resultJson);
	}
}
