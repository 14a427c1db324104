/*
 * Wraps the gadgets service's office365 endpoints: checking whether the current user is
 * authenticated, listing the mail addresses of the user directory or of personal contacts, and
 * revoking the stored token. Each request URL is built from the gadgets base URL, the fixed
 * zservice value and the caller's current ticket. GET requests go through
 * invokeURLAndGetResponseAsString and DELETE requests through invokeURLAndDeleteToken. The two
 * parse methods read the JSON body and append matching addresses to a caller-supplied
 * StringBuilder as one comma-separated list. Nothing is shared between calls except that builder.
 */
package com.adventnet.zoho.db.integ;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;

import java.util.logging.Level;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZAOffice365IntegAPI {
	
	
	/**
	 * Returns null without any request when SHOW_OFFICE365_CONTACTS is off; otherwise returns the
	 * parsed body, and a body that is not a JSON object throws.
	 */
	public static JSONObject checkOffice365Authentication(ZDBRequest req) throws Exception {
		JSONObject response = null;
		try {
			if (ZDBUtil.SHOW_OFFICE365_CONTACTS) {
				String gadgetsURL = new StringBuilder().append(ZRGAUtil.getGadgetsUrl()).append("/api/office365/v1/authentication?")
				.append("&zservice=").append(ZDBIntegConstants.GADGETS_ZSERVICE)
				.append("&ticket=").append(IAMUtil.getCurrentTicket()).toString();
				String gResp = invokeURLAndGetResponseAsString(gadgetsURL, req);
				response = new JSONObject(gResp);
			}
		} catch (Exception ex) {
			throw ex;
		}
		return response;
	}
	
	/**
	 * True only when the check returned a body whose "response" object has isSsoUser set to true;
	 * a missing "response" key throws rather than returning false.
	 */
	public static boolean isOffice365User(ZDBRequest req) throws Exception {
		JSONObject officeAuthChek = checkOffice365Authentication(req);
		if (officeAuthChek != null) {
			JSONObject response = officeAuthChek.getJSONObject("response");
			Boolean isSsoUser = response.has("isSsoUser") && response.getBoolean("isSsoUser");
			if(isSsoUser) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends matching directory addresses to officeContacts and returns false on success; it
	 * returns true when the fetch or the parse failed and the failure was swallowed.
	 */
	public static boolean getOffice365Users(StringBuilder officeContacts, String searchStr, boolean containsCheck, ZDBRequest req)
	{
		String gadgetsURL = new StringBuilder().append(ZRGAUtil.getGadgetsUrl()).append("/api/office365/v1/users?select=mail")
		.append("&zservice=").append(ZDBIntegConstants.GADGETS_ZSERVICE)
		.append("&ticket=").append(IAMUtil.getCurrentTicket()).toString();
		boolean reFetch = req.getBooleanParam("REFETCH", false);
		try {
			String gResp = invokeURLAndGetResponseAsString(gadgetsURL, req);
			parseResponseAndGetOfficeUsers(gResp, searchStr, containsCheck, officeContacts);
		} catch (ZDBException e) {
			// A ZDBException propagates only when the request carries REFETCH=true and its error
			// code is 1018; every other ZDBException becomes a true return without logging.
			if (!reFetch || e.errCode.errorCode != 1018) {
				return true;
			}
			throw e;
		} catch (Exception e) {
			ZDBGoogleIntegAPI.logger.log(Level.SEVERE, "Stack Trace : ", e);
			return true;
		}
		return false;
	}
	
	/**
	 * Same flow and return rule as getOffice365Users, but it reads personal contacts, where each
	 * entry holds a list of addresses instead of one mail value.
	 */
	public static boolean getOffice365Contacts(StringBuilder officeContacts, String searchStr, boolean containsCheck, ZDBRequest req)
	{
		String gadgetsURL = new StringBuilder().append(ZRGAUtil.getGadgetsUrl()).append("/api/office365/v1/contacts?select=emailAddresses")
		.append("&zservice=").append(ZDBIntegConstants.GADGETS_ZSERVICE)
		.append("&ticket=").append(IAMUtil.getCurrentTicket()).toString();
		boolean reFetch = req.getBooleanParam("REFETCH", false);
		try {
			String gResp = invokeURLAndGetResponseAsString(gadgetsURL, req);
			parseResponseAndGetOfficeContacts(gResp, searchStr, containsCheck, officeContacts);
		} catch (ZDBException e) {
			if (!reFetch || e.errCode.errorCode != 1018) {
				return true;
			}
			throw e;
		} catch (Exception e) {
			ZDBGoogleIntegAPI.logger.log(Level.SEVERE, "Stack Trace : ", e);
			return true;
		}
		return false;
	}

	/**
	 * Returns the trimmed body whatever the HTTP status, so error bodies reach the parsers, which
	 * check them for a 401 code.
	 */
	public static String invokeURLAndGetResponseAsString(String url, ZDBRequest request ) throws Exception {
		HttpClient client = new HttpClient();
		// The true flag makes the manager close the socket once the connection is released, so no
		// connection outlives the call; the 15000 ms limit covers only opening the connection.
		HttpConnectionManager conn = new SimpleHttpConnectionManager(true);
		conn.getParams().setConnectionTimeout(15000);
		client.setHttpConnectionManager(conn);
		GetMethod urlMeth = new GetMethod(url);
		if(request instanceof ZDBRequestHttpImpl) {
			// The caller's remote address is forwarded only for HTTP-backed requests; other
			// request types send no such header.
			urlMeth.setRequestHeader("REMOTE_USER_IP",((ZDBRequestHttpImpl)request).request.getRemoteAddr());
		}
		String resp = "";
		try {
			client.executeMethod(urlMeth);
			resp = urlMeth.getResponseBodyAsString().trim();
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on failure, so the connection is always handed back.
			urlMeth.releaseConnection();
		}
		return resp;
	}
	
	/**
	 * Expects a body shaped {"response":{"value":[{"emailAddresses":[{"address":...}]}]}}; an
	 * address is appended only when it passes the search filter, and a comma is written before
	 * every appended address except the first.
	 */
	private static void parseResponseAndGetOfficeContacts(String contactResp, String searchStr, boolean containsCheck, StringBuilder response) throws Exception
	{
		try{
			String[] searchStrArr = null;
			boolean searchWordFound = false;
		
			// An empty or null searchStr disables filtering, so every address is appended.
			if(searchStr != null && !searchStr.equals("")) {
				searchStrArr = searchStr.split(",");
				if(searchStrArr.length > 0) {
					searchWordFound = true;
				}
			}
			JSONObject officeContact = new JSONObject(contactResp);
			JSONObject resp = officeContact.getJSONObject("response");
			JSONArray value = resp.getJSONArray("value");
			boolean entered=false;
			for(int i=0; i<value.length(); i++)
			{
				JSONArray emailAddresses = value.getJSONObject(i).getJSONArray("emailAddresses");
				for(int j=0; j < emailAddresses.length(); j++) {
					String emailId = emailAddresses.getJSONObject(j).getString("address");
					if(emailId != null) {
						if(searchWordFound) {
							if(containsCheck) {
								// This branch tests the whole searchStr, not the split words,
								// against the lowercased address: for "ab,cd", "Abc@x" gives
								// "abc@x", which does not contain "ab,cd", so nothing is appended.
								if(emailId.toLowerCase().contains(searchStr) ) {
									if(entered){
										response.append(",");
									}
									response.append(emailId);
									entered = true;
								}
							} else {
								// Each word is a prefix test on the lowercased address: for
								// "ab,cd", "Abc@x" matches "ab"; an address matching two words is
								// appended twice.
								for(String searchWord : searchStrArr) {
									if(emailId.toLowerCase().startsWith(searchWord)) {
										if(entered){
											response.append(",");
										}
										response.append(emailId);
										entered = true;
									}
								}
							}
						} else {
							if(entered)
							{
								response.append(",");
							}
							response.append(emailId);
							entered=true;
						}
					}
				}
			}
		}catch(Exception ex)
		{
			// Any failure re-parses the raw body as an error object: a code of 401 maps to
			// OFFICE365_AUTH_REQUIRED and anything else to OFFICE365RESP_PARSE_FAILED. A body that
			// is not JSON at all throws from here instead.
			JSONObject errResp = new JSONObject(contactResp);
			if(errResp.has("code")){
				int errorCode = (int)errResp.get("code");
				if(errorCode == 401){
					throw new ZDBException(ZDBIntegErrorCodes.OFFICE365_AUTH_REQUIRED, null, null);
				}
			}
			throw new ZDBException(ZDBIntegErrorCodes.OFFICE365RESP_PARSE_FAILED, null, ex.getCause());
		}
	}
	
	/**
	 * Same filtering and comma rules as the contacts parser, but each entry of "value" has one
	 * "mail" string.
	 */
	private static void parseResponseAndGetOfficeUsers(String contactResp, String searchStr, boolean containsCheck, StringBuilder response) throws Exception
	{
		try{
			String[] searchStrArr = null;
			boolean searchWordFound = false;
		
			if(searchStr != null && !searchStr.equals("")) {
				searchStrArr = searchStr.split(",");
				if(searchStrArr.length > 0) {
					searchWordFound = true;
				}
			}
			JSONObject officeContact = new JSONObject(contactResp);
			JSONObject resp = officeContact.getJSONObject("response");
			JSONArray value = resp.getJSONArray("value");
			boolean entered=false;
			for(int i=0; i<value.length(); i++)
			{
				String emailId = value.getJSONObject(i).getString("mail");
				// Entries whose mail is null or the literal text "null" are skipped.
				if(emailId != null && !"null".equals(emailId)) {
					if(searchWordFound) {
						if(containsCheck) {
							if(emailId.toLowerCase().contains(searchStr) ) {
								if(entered){
									response.append(",");
								}
								response.append(emailId);
								entered = true;
							}
						} else {
							for(String searchWord : searchStrArr) {
								if(emailId.toLowerCase().startsWith(searchWord)) {
									if(entered){
										response.append(",");
									}
									response.append(emailId);
									entered = true;
								}
							}
						}
					} else {
						if(entered)
						{
							response.append(",");
						}
						response.append(emailId);
						entered=true;
					}
				}
			}
		}catch(Exception ex)
		{
			JSONObject errResp = new JSONObject(contactResp);
			if(errResp.has("code")){
				int errorCode = (int)errResp.get("code");
				if(errorCode == 401){
					throw new ZDBException(ZDBIntegErrorCodes.OFFICE365_AUTH_REQUIRED, null, null);
				}
			}
			throw new ZDBException(ZDBIntegErrorCodes.OFFICE365RESP_PARSE_FAILED, null, ex.getCause());
		}
	}
	
	
	/**
	 * Sends a DELETE for the contacts and files scope and appends the body to resp. The body must
	 * hold "response" with both "status" and "message", or a JSON exception is thrown.
	 */
	public static void revokeOffice365Token(StringBuilder resp, ZDBRequest req) throws Exception {
		
		String revokeOfficeTokenURL = new StringBuilder().append(ZRGAUtil.getGadgetsUrl()).append("/api/office365/v1/authentication/revoke?scope=contacts,files")
		.append("&zservice=").append(ZDBIntegConstants.GADGETS_ZSERVICE)
		.append("&ticket=").append(IAMUtil.getCurrentTicket()).toString();
		try {
			String office365Resp = invokeURLAndDeleteToken(revokeOfficeTokenURL, req);
			JSONObject o365resp = new JSONObject(office365Resp);
			String status = ((JSONObject) o365resp.get("response")).getString("status");
			String errorMsg = ((JSONObject) o365resp.get("response")).getString("message");
			
			// When several addresses are authenticated, the user list from the authentication
			// check is walked and one DELETE is sent per address; if the check returns null, the
			// list is empty and the first reply is kept.
			if(!status.equals("success") && errorMsg.equals("Multiple Email Id's Authenticated")) {
				JSONObject officeAuthChek = checkOffice365Authentication(req);
				JSONArray users = officeAuthChek != null ? officeAuthChek.getJSONObject("response").getJSONArray("users") : new JSONArray();
				String emailId = null;
				for(int i = 0; i < users.length(); i++) {
					emailId = ((JSONObject)users.get(i)).getString("emailId");
					// Each reply overwrites office365Resp, so only the last address's reply is
					// appended to resp.
					office365Resp = invokeURLAndDeleteToken(revokeOfficeTokenURL + "&emailId="+emailId, req);
				}
			}
			resp.append(office365Resp);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * DELETE twin of invokeURLAndGetResponseAsString, with the same header, timeout, trimming and
	 * release rules.
	 */
	private static String invokeURLAndDeleteToken(String url, ZDBRequest request ) throws Exception {
		HttpClient client = new HttpClient();
		HttpConnectionManager conn = new SimpleHttpConnectionManager(true);
		conn.getParams().setConnectionTimeout(15000);
		client.setHttpConnectionManager(conn);
		DeleteMethod urlMeth = new DeleteMethod(url);
		if(request instanceof ZDBRequestHttpImpl) {
			urlMeth.setRequestHeader("REMOTE_USER_IP",((ZDBRequestHttpImpl)request).request.getRemoteAddr());
		}
		String resp = "";
		try {
			client.executeMethod(urlMeth);
			resp = urlMeth.getResponseBodyAsString().trim();
		} catch (Exception e) {
			throw e;
		} finally {
			urlMeth.releaseConnection();
		}
		return resp;
	}
}
