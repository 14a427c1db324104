/*
 * The servlet picks one of four tasks from the required "task" parameter: listing AD domains as
 * JSON, authenticating an AD user, checking before login that a user's chosen authentication
 * matches their org's domain, and moving users between orgs on on-premise builds. Authentication
 * calls isUserExist first, then isValidADUser, and uses getADSSOInfo to choose between a SAML
 * login redirect and a SAML response forwarded to a JSP. Replies are either JavaScript call
 * snippets (showsuccess/showmsg) or JSON objects with "status" and "func" or "message". Exception
 * messages are passed through escapeJsString before being placed inside single-quoted JavaScript.
 */
package com.adventnet.adimport.servlet;

import com.adventnet.adimport.constants.ADImportConstants;
import com.adventnet.adimport.util.ADException;
import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.saml.util.SAMLIdpUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.resource.CodecUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Servlet for AD related tasks: domain listing, AD user authentication, user validation and moving users between orgs.
 */

public class ADUtilityServlet extends HttpServlet implements ADImportConstants {	
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ADUtilityServlet.class.getName());
	@Override
	@SuppressWarnings({"rawtypes","unchecked"})
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = null;
		ZDBRequestHttpImpl zdbReq = null;
		zdbReq = new ZDBRequestHttpImpl(request);
        ZDBUtil.getServerPath(true);

		action = zdbReq.getRequiredParam("task");
		JsonObject resultJson = new JsonObject();
		LOGGER.log(Level.INFO,"action name :{0}", new Object[]{action});
		
		// The first two task names are matched case-sensitively and the last two
		// case-insensitively. Any other value only logs and leaves the response body empty.
		if (action.equals("loadADDomainInfo")) {   //get AD Domain Info
			try {
				String sql = SQLQueryAPI.getSQLString("ZAGetADDomainInfo");
				List domainList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(null));
				// The domain list is serialized to a string and added as a string property, so
				// "adDomainList" holds JSON text nested inside the outer JSON. On failure the
				// error is only logged and nothing is written to the response.
				JSONArray adDomainArry = new JSONArray(domainList);
				resultJson.addProperty("adDomainList", adDomainArry.toString());
				response.getWriter().println(resultJson);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while fetching domain list : {0}",new Object[]{ex});
			}
		} else if(action.equals("AuthenticateADUser")){ //Authenticate AD user

			try {
				String serverName = ""; 
				String domainName = zdbReq.getParameter("domainName");
				String serviceURL = ZDBUtil.getReportsServerURL(true, false);
				// Index 0 of the row is the org id and index 1 the SSO flag. String.valueOf lets a
				// Boolean or the text "true" count as enabled, and anything else counts as
				// disabled. A domain with no row makes getADSSOInfo throw, which the generic catch
				// below turns into a showmsg reply.
				Object[] adSSOInfo = getADSSOInfo(domainName);
				boolean isSSOEnabled = Boolean.parseBoolean(String.valueOf(adSSOInfo[1]));
				boolean isUserExistInIAM = isUserExist(zdbReq); //Check the user is available in iam
				if(isUserExistInIAM) {
					// The result is used only in the non-SSO branch, but any exception raised
					// while checking credentials still ends the request in the catch blocks below,
					// even when SSO is enabled.
					boolean isValidADUser = isValidADUser(zdbReq);	//Check the user's AD credentials
					if(isSSOEnabled){ //if sso enabled
						Long org_Id = Long.parseLong(String.valueOf(adSSOInfo[0]));
						// For example, org id 5 gives serviceURL +
						// "/login/login.jsp?ORGID=5&LOGIN_MODE=saml", which the page receives as
						// the argument of showsuccess.
						String redirectURL=serviceURL +"/login/login.jsp?ORGID="+org_Id+"&LOGIN_MODE=saml"; 	//No I18N
						response.getWriter().println("showsuccess('"+redirectURL+"')");
					}else{ //if sso not enabled
						if(isValidADUser) { //credentials are true																				
							String loginName = zdbReq.getParameter("loginName");
							// The login name is swapped for the Zoho ID when one exists, the same
							// substitution isValidADUser makes before authenticating.
							User user = Util.USERAPI.getUser(loginName);
							if(user.getZohoID()!=null){
								loginName = user.getZohoID();
							}
							zdbReq.getParameter("adPwd");
							String emailAddress = ""; 
							emailAddress = user.getPrimaryEmail();
                            String reportsHttpsUrl = serviceURL + "/ZDBHome.cc";
                            // The code reads element 0 as the Base64 SAML response and element 1
                            // as the ACS URL to post it to.
                            List<Object> samlRespList = SAMLIdpUtil.generateSAMLResponse(domainName, loginName, emailAddress, zdbReq);
				 			String base64EncodedSamlResp = (String) samlRespList.get(0); 
				 			String acsURL = (String)samlRespList.get(1);
				 			LOGGER.log(Level.INFO,"generated SAML encrypted response");
				     		request.setAttribute("url", acsURL);
				     		request.setAttribute("SAMLResponse", base64EncodedSamlResp);
				     		// RelayState is the Base64 form of the ZDBHome.cc URL. getBytes uses
				     		// the platform default charset.
				     		request.setAttribute("RelayState",CodecUtil.BASE64_ENCODE(reportsHttpsUrl.getBytes()));
				     		// The forward passes this same request, with the three attributes set,
				     		// to the JSP. This needs the response to be uncommitted, so nothing
				     		// may be written to it earlier on this path.
				     		request.getRequestDispatcher("/zrop/saml/internal/PostSAMLResponse.jsp").forward(request, response);
						} else {
							response.getWriter().println("showmsg('"+I18NAPI.g(zdbReq, "zrop.login.page.ad.invalid.credential")+"')");
						} 
					}		
                } else {
    				response.getWriter().println("showmsg('"+I18NAPI.g(zdbReq, "zrop.login.page.ad.import.before.login")+"')");
				}	
			} catch (ADException ex) {
				Integer errcode = ex.getErrorCode();
				// Error codes are compared as text: 10002 maps to the invalid-credential message
				// and 10001 to the AD-not-reachable message. Any other code uses the exception
				// message as an i18n key.
				if( errcode.toString().equalsIgnoreCase("10002")){
					response.getWriter().println("showmsg('"+I18NAPI.g(zdbReq, "zrop.urmt.loginpage.invalid.error")+"')");
				} else if(errcode.toString().equalsIgnoreCase("10001")) {
					response.getWriter().println("showmsg('"+I18NAPI.g(zdbReq, "zrop.urmt.loginpage.adnotreachable.error")+"')");
				} else {
					LOGGER.log(Level.SEVERE, "Exception trace :",new Object[]{ex});
					response.getWriter().println("showmsg('"+escapeJsString(I18NAPI.g(zdbReq,ex.getMessage()))+"')");
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception trace :",new Object[]{ex});
				response.getWriter().println("showmsg('"+escapeJsString(I18NAPI.g(zdbReq,ex.getMessage()))+"')");
				
			}
		} else if(action.equalsIgnoreCase("validateUser")){ //Before Login, check if user is local/AD
			try{
				String loginName = zdbReq.getParameter("loginName");
				String domainName = zdbReq.getParameter("domainName");
				User user = null;
				// A failed IAM lookup is logged and handled like an unknown user.
				try {
					user =  Util.USERAPI.getUser(loginName);
				} catch(IAMException e) {
					LOGGER.log(Level.SEVERE, "Get An IAMException while validating user {0}", new Object[] {e});
				}
				if(user == null){
					resultJson.addProperty("status", "error");
					resultJson.addProperty("func", "showmsg('"+I18NAPI.g(zdbReq, "zrop.login.no.such.user")+"')");
				} else {
					long orgId = user.getZOID();
					String domainNameFromOrg = null;
					try {
						// If the domain lookup fails, domainNameFromOrg stays null, so the user is
						// treated as a local-authentication user.
						domainNameFromOrg = ADImportUtil.getInstance().getDomainNameFromOrgId(orgId);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Get An Exception while validating user {0}", new Object[] {e});
					}
					if(user.isActive()){
						// For example, a user whose org maps to domain "CORP" passes with
						// domainName "corp", because of the case-insensitive match, but fails with
						// "Local Authentication". A user with no mapped domain passes only with
						// that exact literal. A missing domainName parameter would throw here and
						// reach the outer catch.
						if(domainNameFromOrg == null && domainName.equals("Local Authentication")){
							resultJson.addProperty("status", "success");
						} else if(domainNameFromOrg != null && domainNameFromOrg.equalsIgnoreCase(domainName)){
							resultJson.addProperty("status", "success");
						} else {
							resultJson.addProperty("status", "error");
							resultJson.addProperty("func", "showmsg('"+I18NAPI.g(zdbReq, "zrop.login.page.select.correct.auth.type")+"')");
						}
					} else {
						resultJson.addProperty("status", "error");
						resultJson.addProperty("func", "showmsg('"+I18NAPI.g(zdbReq, "zrop.login.page.user.inactive")+"')");
					}
				}
				response.setContentType("text/json");
				response.getWriter().println(resultJson);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception trace :", new Object[]{e});
				resultJson.addProperty("status", "error");
				resultJson.addProperty("func", "showmsg('"+escapeJsString(I18NAPI.g(zdbReq,e.getMessage()))+"')");
				response.setContentType("text/json");
				response.getWriter().println(resultJson);
			}
		} else if(action.equalsIgnoreCase("moveUserToOrg")) { //Move users to another org (on-premise only)
			// Builds that are not on-premise always get the permission error without any further
			// checks.
			if(ZDBUtil.IS_ONPREMISE_BUILD){
				boolean status = false;
				try{
					if(ZDBUtil.isOrgAdminUser()) {
						String[] emailIds = zdbReq.getRequiredParamValues("email_id");
						String EMAIL_PATTERN_STR = "^[\\w]([\\w\\-\\.\\+\\']*)@(?=.{4,256}$)(([A-Za-z0-9]+)(([\\-\\_]*[A-Za-z0-9])*)[\\.])+[A-Za-z]{2,22}$";
						Pattern pattern = Pattern.compile(EMAIL_PATTERN_STR);
						boolean isValidEmails = true;
						long sourceOrgId = zdbReq.getRequiredLongParam("source_org_id");
						long destOrgId = zdbReq.getRequiredLongParam("dest_org_id");
						
						// Every value must match the pattern or be "ALL". The first bad value
						// stops the loop and rejects the whole request.
						for (String email:emailIds) {
							if (!(pattern.matcher(email).matches() || email.equalsIgnoreCase("ALL"))) {
								isValidEmails = false;
								break;
							}
						}
						if (isValidEmails) {
							// Only the first value is checked for "ALL". When it is "ALL", every
							// user of the source org is moved and the other values are ignored.
							// The source org id is used only in this branch.
							if (emailIds[0].equalsIgnoreCase("ALL")) {
								try {
									status = ZROPUtil.moveUsersToOrg(sourceOrgId, destOrgId, request);
								} catch(Exception e) {
									LOGGER.log(Level.SEVERE, "error while moving users to {0} ");
									resultJson.addProperty("status", "error");
									resultJson.addProperty("message", "Error users while moving to ORG "+e.getMessage());
								}
								if(status){
									resultJson.addProperty("status", "success");
									resultJson.addProperty("message", "Users moved to Destination ORG successfully");
								}else if(!resultJson.has("status")) {
									resultJson.addProperty("status", "error");
									resultJson.addProperty("message", "Error user while(s) moving to ORG");
								}
							} else {
								// Exceptions from this call are not caught locally, so they reach
								// the outer catch, which adds the exception text to the message.
								status = ZROPUtil.addOrMoveUserToOrg(emailIds, destOrgId, request);
								if(status){
									resultJson.addProperty("status", "success");
									resultJson.addProperty("message", "User(s) moved to Destination ORG successfully");
								}else {
									resultJson.addProperty("status", "error");
									resultJson.addProperty("message", "Error while user(s) moving to ORG");
								}
							}
						} else {
							resultJson.addProperty("status", "error");
							resultJson.addProperty("message", "The parameter email_id does not match the accepted input pattern");
						}
					} else {
						resultJson.addProperty("status", "error");
						resultJson.addProperty("message", "you don't have permission to perform this operation");
					}
				}catch(Exception e){
					resultJson.addProperty("status", "error");
					resultJson.addProperty("message", "Error while user(s) moving to ORG "+e.getMessage());
				}
				response.setContentType("text/json");
				response.getWriter().println(resultJson);
			} else {
				resultJson.addProperty("status", "error");
				resultJson.addProperty("message", "you don't have permission to perform this operation");
				response.setContentType("text/json");
				response.getWriter().println(resultJson);
			}
		} else {
			LOGGER.info(ADUtilityServlet.class.getName() + " called with invalid task");
		}
	}
	/**
	 * Encodes a value for use inside a single-quoted JavaScript string literal.
	 * @param value text to encode
	 * @return the encoded text
	 */
	private static String escapeJsString(String value) {
		// String.valueOf turns a null message into the text "null", so the loop never sees null.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '/' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * get AD Single Sign On Info from DB
	 * @param domainName AD domain name
	 * @return first row of the AD SSO info: org id and SSO enabled flag
	 * @throws Exception if the query fails
	 */
	private Object[] getADSSOInfo(String domainName) throws Exception{
        // The domain name is supplied as the DOMAIN_NAME value of the named query.
        String sql=SQLQueryAPI.getSQLString("ZAGetADSSOInfo",new Object[][]{{"DOMAIN_NAME",domainName}},false); //No i18N
        ArrayList<Object[]> adSSOInfoList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null));
        // Only the first row is returned, and an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        Object[] adSSOInfo = adSSOInfoList.get(0);
		return adSSOInfo;
	}
	
	/**
	 * Check the user is a valid AD user
	 * @param req request holding domainName, loginName and adPwd
	 * @return true if the AD credentials are valid
	 * @throws Exception if the user lookup or the AD check fails
	 */
	public static boolean isValidADUser(ZDBRequest req) throws Exception {
		String domainName= req.getParameter("domainName");
		String loginName = req.getParameter("loginName");
		String pwd = req.getParameter("adPwd");
		String serverName="";
		
		// As in the AuthenticateADUser branch, the Zoho ID replaces the login name when present,
		// and that is the name checked against AD.
		User user = Util.USERAPI.getUser(loginName);
		if(user.getZohoID()!=null){
			loginName = user.getZohoID();
		}
		boolean isValidADUser=false;
		try {
			// serverName stays "" when the domain info has no ActiveDirectoryInfo table.
			DataObject dObject = ADImportUtil.getInstance().getDomainInfo(domainName);
			if(dObject.containsTable("ActiveDirectoryInfo")){
				Row row = dObject.getFirstRow("ActiveDirectoryInfo");
				serverName=(String)row.get("SERVER_NAME"); //No I18N
			}
	        // This check runs before authenticateUser. Whatever it throws propagates to the
	        // caller, because only DataAccessException is caught here.
	        ADImportUtil.checkADCredintialsAndthrowException(serverName, domainName, loginName, pwd);  
			isValidADUser= ADAuthenticationUtil.getInstance().authenticateUser(serverName,domainName,loginName,pwd);
		} catch (DataAccessException ex) {
			// A data access failure is logged and reported as invalid credentials by returning
			// false.
			LOGGER.log(Level.SEVERE,"Error trace :{0}",new Object[]{ex});
		}
		return isValidADUser;
	}
	/**
	 * To check the user is available in iam and belongs to the domain's org
	 * @param req request holding domainName and loginName
	 * @return true if the user exists in the domain's org
	 */
	public static boolean isUserExist(ZDBRequest req) {
		String domainName= req.getParameter("domainName");
		String loginName = req.getParameter("loginName");
		boolean isUserExist=false;
		try{
			DataObject dbObject =  ADImportUtil.getInstance().getDomainInfo(domainName);
			// A domain without a DomainInfo table yields false.
			if(dbObject.containsTable("DomainInfo")){
				Row row = dbObject.getFirstRow("DomainInfo");
				Long orgId = (Long)row.get("ORG_ID");
				UserAPI userApi = IAMProxy.getInstance().getUserAPI();
				if(userApi.isUserExist(loginName)){
					User user = userApi.getUser(loginName);
					// The user must exist in IAM and belong to the org recorded for the domain. A
					// user of any other org is rejected even if the login name exists.
					if(user.getZOID()==orgId){
						isUserExist=true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing ORG_ID, is logged and reported as "user does not
			// exist".
			LOGGER.log(Level.SEVERE,"Error trace :{0}",new Object[]{e});
		}
		return isUserExist;
	}  	 
}
