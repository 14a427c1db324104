/*
 * Answers HTTP requests for Active Directory login and user administration, choosing its work from
 * the "task" parameter: listing AD domains, authenticating an AD user, checking that a user chose
 * the right authentication type, and moving users between orgs. Authentication runs through three
 * static helpers in order. isUserExist confirms the login belongs to the org tied to the chosen
 * domain. isValidADUser checks the password against that domain's AD server, and
 * doWebSignAuditAndNotify raises a sign-in failure alert when that check reports bad credentials.
 * A successful non-SSO login becomes a SAML response that a JSP posts onward, while other outcomes
 * are written back as JSON.
 */
package com.adventnet.adimport.servlet;

import com.adventnet.adimport.constants.ADImportConstants;
import com.adventnet.adimport.util.ADException;
import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMStatusCode;
import com.adventnet.iam.IAMUtil;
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
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.alert.AlertUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.framework.mobiledevice.MobileDeviceUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

//NO I18N
public class ADUtilityServlet extends HttpServlet implements ADImportConstants
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ADUtilityServlet.class.getName());

    /**
     * Dispatches on the task name. loadADDomainInfo and AuthenticateADUser are matched
     * case-sensitively, validateUser and moveUserToOrg ignoring case, and an unknown task is only
     * logged, so the response body stays empty.
     */
    public void service(HttpServletRequest request , HttpServletResponse response) throws ServletException,IOException 
    {
        String action = null;  
        ZDBRequestHttpImpl zdbReq = null;
        
        zdbReq = new ZDBRequestHttpImpl(request);
        ZDBUtil.getServerPath(true);       
        action = zdbReq.getRequiredParam("task");
        // Shared by every branch as the JSON reply body.
        JsonObject resultJson = new JsonObject();
        LOGGER.log(Level.INFO, "action name :{0}", new Object[]{action});
      
        if(action.equals("loadADDomainInfo"))
        {
			try {
				
				// The named query's rows are wrapped in a JSONArray and stored as a string
				// property, so clients get the list as JSON text nested inside the outer object.
				// Failures are only logged and nothing is written.
				String sql = SQLQueryAPI.getSQLString("ZAGetADDomainInfo"); //No I18N
                java.util.List domainList = SQLQueryAPI.getAsList(sql,1,AdapterUtil.getResourceMetaDataAdapter());
                JSONArray adDomainArry = new JSONArray(domainList);
                resultJson.addProperty("adDomainList", adDomainArry.toString()); //No I18N
                response.setContentType("text/json");
                response.getWriter().println(resultJson);
			}	
			catch (Exception ex) 
			{
				LOGGER.log(Level.SEVERE, "Exception while fetching domain list : {0}", new Object[]{ex});
			}
        }
      else if(action.equals("AuthenticateADUser"))
        {
            try
            {
                String serverName = "" ;
                String domainName = zdbReq.getParameter("domainName");
                String serviceURL = ADImportUtil.getServerURL();
                // Element 0 of the SSO row is read as the org id and element 1 as the SSO flag.
                // getADSSOInfo throws when the query returns no row, and the generic catch below
                // turns that into an Error reply.
                Object[] adSSOInfo = getADSSOInfo(domainName);
                boolean isSSOEnabled = Boolean.parseBoolean(String.valueOf(adSSOInfo[1]));
                // The user must exist in the domain's org before anything else is tried; otherwise
                // the reply carries the import-before-login message.
                boolean isUserExistInIAM = isUserExist(zdbReq);
                if(isUserExistInIAM)
                {
                    // AD credentials are checked even when SSO is on, so a bad password or an
                    // unreachable server surfaces as an ADException and is reported before any SSO
                    // redirect is built.
                    boolean isValidADUser = isValidADUser(zdbReq);
                    if(isSSOEnabled)
                    {
                        Long org_Id = Long.parseLong(String.valueOf(adSSOInfo[0]));
                        // With SSO on, the client gets a login URL for the org in SAML mode
                        // instead of a SAML response built here.
                        String redirectURL = serviceURL + "/login/login.jsp?ORGID=" + org_Id + "&LOGIN_MODE=saml";  // NO I18N
                        resultJson.addProperty("url", redirectURL); // NO I18N
                    }
                    else if(isValidADUser)
                    {
                        List<Object[]> domainInfoList = null;
                        String loginName = zdbReq.getParameter("loginName");
                        User user = IAMProxy.getInstance().getUserAPI().getUser(loginName);
                        if(user.getZohoID()!=null)
                        {
                            // When the user has a Zoho id, it replaces the typed login name as the
                            // SAML subject, matching the name that isValidADUser authenticates.
                            loginName = user.getZohoID();
                        }
                        String password = zdbReq.getParameter("adPwd");
                        String emailAddress = "";// NO I18N
                        emailAddress = user.getPrimaryEmail();
                        String reportsHttpsUrl = serviceURL + "/ZDBHome.cc?__IAM__ZAOP"; // NO I18N
                        // The list holds the Base64 SAML response at index 0 and the assertion
                        // consumer URL at index 1. Both go onto request attributes for the posting
                        // JSP.
                        List<Object> samlRespList = SAMLIdpUtil.generateSAMLResponse(domainName,loginName,emailAddress,zdbReq);
                        String base64EncodedSamlResp = (String) samlRespList.get(0);
                        String acsURL = (String) samlRespList.get(1);
                        LOGGER.log(Level.FINE,"generated SAML encrypted response");  // NO I18N
                        request.setAttribute("url",acsURL);
                        request.setAttribute("SAMLResponse",base64EncodedSamlResp);
                        String relayState = reportsHttpsUrl;
                        // On mobile devices the referer becomes the relay target, but only if it
                        // points at this server's host or the service URL's host. Otherwise the
                        // reports home URL stays; for example, a referer on some other host keeps
                        // the default.
                        if(MobileDeviceUtil.isMobileDevice(request))
                        {
                            String referer = request.getHeader("referer");
                            if(isServerHostURL(referer, request, serviceURL))
                            {
                                relayState = referer;
                            }
                        }
                        // RelayState is Base64-encoded from the chosen URL's bytes before the
                        // forward.
                        request.setAttribute("RelayState", Base64.getEncoder().encodeToString(relayState.getBytes()));
                        request.getRequestDispatcher("/zrop/saml/internal/PostSAMLResponse.jsp").forward(request, response); //No I18N
                    }
                    else
                    {
                        resultJson.addProperty("Error", I18NAPI.g(zdbReq,"zrop.login.page.ad.invalid.credential"));// No  I18N
                    }
                }
                else
                {
                    resultJson.addProperty("Error", I18NAPI.g(zdbReq,"zrop.login.page.ad.import.before.login"));// No  I18N
                }

            }
           
            catch(ADException ex)
            {
                Integer errcode = ex.getErrorCode();
                // 10002 means invalid AD credentials and 10001 means the AD server was
                // unreachable. Any other code is logged and reported by its message.
                if(errcode.toString().equalsIgnoreCase("10002"))
                {
                    resultJson.addProperty("Error", I18NAPI.g(zdbReq,"zrop.urmt.loginpage.invalid.error")); // No  I18N
                }
                else if(errcode.toString().equalsIgnoreCase("10001"))
                {
                    resultJson.addProperty("Error", I18NAPI.g(zdbReq,"zrop.urmt.loginpage.adnotreachable.error")); // No  I18N
                }
                else
                {
                    // Unknown codes use the exception message as the key passed to I18NAPI.g for
                    // the reply text.
                    LOGGER.log(Level.SEVERE,"Exception trace :",new Object[]{ex}); // No  I18N
                    resultJson.addProperty("Error", I18NAPI.g(zdbReq,ex.getMessage())); // No  I18N
                }
                
            }
            catch(Exception ex)
            {
            	LOGGER.log(Level.SEVERE,"Exception trace :",new Object[]{ex}); // No  I18N
                resultJson.addProperty("Error", I18NAPI.g(zdbReq,ex.getMessage())); // No  I18N
            }
           
            // Written after every outcome of this task, including the errors caught above; unlike
            // the other tasks, no content type is set here.
            response.getWriter().println(resultJson); 
        } 
        else if(action.equalsIgnoreCase("validateUser"))
        {
            try
            {
                String loginName = zdbReq.getParameter("loginName");//No I18N
                String domainName = zdbReq.getParameter("domainName");
                User user = null;
                try
                {
                    // An IAMException is logged and leaves user null, so a lookup failure is
                    // answered the same way as an unknown user.
                    user = (User)IAMProxy.getInstance().getUserAPI().getUser(loginName);

                }
                catch (IAMException e)
                {
                    LOGGER.log(Level.SEVERE,"Get An IAMException while validating user {0}" ,new Object[]{e});
                }
                if(user==null)
                {
                    resultJson.addProperty("status", "error");//No I18N
                    // The func property carries a showmsg(...) call with the localised text inside
                    // single quotes, for the client to run.
                    resultJson.addProperty("func", "showmsg('"+I18NAPI.g(zdbReq,"zrop.login.no.such.user")+"')");//No I18N
                }
                else
                {
                    long orgId = user.getZOID();
                    String domainNameFromOrg = null;
                    try
                    {
                        // A failed lookup leaves domainNameFromOrg null, which then counts as an
                        // org without an AD domain.
                        domainNameFromOrg = ADImportUtil.getInstance().getDomainNameFromOrgId(orgId);
                    }
                    catch(Exception e)
                    {
                        LOGGER.log(Level.SEVERE,"Get An Exception while validating user {0}" ,new Object[]{e});
                    }

                    // Inactive users get an error whichever domain was chosen.
                    if(user.isActive())
                    {
                        // "Local Authentication" is accepted only for users whose org has no AD
                        // domain. A null domainName with no org domain throws here, and the
                        // exception is answered with an error status.
                        if(domainNameFromOrg==null && domainName.equals("Local Authentication") )//No I18N
                        {
                            resultJson.addProperty("status", "success");//No I18N
                        }
                        else if((domainNameFromOrg!=null) && domainNameFromOrg.equalsIgnoreCase(domainName))
                        {
                            resultJson.addProperty("status", "success");//No I18N
                        }
                        else
                        {
                            resultJson.addProperty("status", "error");//No I18N
                            resultJson.addProperty("func", "showmsg('"+I18NAPI.g(zdbReq,"zrop.login.page.select.correct.auth.type")+"')");//No I18N
                        }
                    }
                    else
                    {

                        resultJson.addProperty("status", "error");//No I18N
                        resultJson.addProperty("func", "showmsg('"+I18NAPI.g(zdbReq,"zrop.login.page.user.inactive")+"')");//No I18N
                    }
                }
                response.setContentType("text/json");
                response.getWriter().println(resultJson);
            }
            catch(Exception ex)
            {
                // Any other failure yields a bare error status with no func message.
                LOGGER.log(Level.SEVERE,"Exception trace :",new Object[]{ex});
                resultJson.addProperty("status", "error");//No I18N
                response.setContentType("text/json");
                response.getWriter().println(resultJson);
            }
        }
        else if(action.equalsIgnoreCase("moveUserToOrg"))
        {
			// Only on-premise builds allow this task; elsewhere the reply is a permission error.
			if(ZDBUtil.IS_ONPREMISE_BUILD) {
			boolean status=false;
        try{
        // Only an org admin may move users.
        if(ZDBUtil.isOrgAdminUser()) {
        	String[] emailIds = zdbReq.getRequiredParamValues("email_id");
        	// An address passes when it has a local part starting with a word character, an @, one
        	// or more dot-terminated labels of letters and digits (inner hyphens or underscores
        	// allowed), and a final run of 2 to 22 letters. The lookahead caps everything after
        	// the @ at 4 to 256 characters, so a domain part like "ab.cd" (5 characters) passes.
        	String EMAIL_PATTERN_STR = "^[\\w]([\\w\\-\\.\\+\\']*)@(?=.{4,256}$)(([A-Za-z0-9]+)(([\\-\\_]*[A-Za-z0-9])*)[\\.])+[A-Za-z]{2,22}$"; // No i18n
        	Pattern pattern = Pattern.compile(EMAIL_PATTERN_STR);
        	boolean isValidEmails=true;
        	long sourceOrgId = zdbReq.getRequiredLongParam("source_org_id");
        	long destOrgId = zdbReq.getRequiredLongParam("dest_org_id");
        	// One bad value rejects the whole request, and the literal ALL is accepted alongside
        	// addresses.
        	for(String email:emailIds) {
        		if(!pattern.matcher(email).matches() && !email.equalsIgnoreCase("ALL")) {
        			isValidEmails=false;
        			break;
        		}
        	}
        	if(isValidEmails) {
        		// Only the first value decides the mode. ALL in that position moves every user
        		// from the source org to the destination, and source_org_id is used only in this
        		// case.
        		if(emailIds[0].equalsIgnoreCase("ALL"))
				{
					try
					{
						status = ZROPUtil.moveUsersToOrg(sourceOrgId,destOrgId,request);
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE,"error while moving users to {0} "); // No i18n
						resultJson.addProperty("status", "error");//No I18N
						resultJson.addProperty("message", "Error users while moving to ORG "+e.getMessage());
					}
					// An exception above leaves status false and keeps the status and message set
					// in the catch.
					if(status)
					{
						resultJson.addProperty("status", "success");//No I18N
						resultJson.addProperty("message", "Users moved to Destination ORG successfully");//No I18N
					}
					else if(!resultJson.has("status"))
					{
						resultJson.addProperty("status", "error");//No I18N
						resultJson.addProperty("message", "Error user while(s) moving to ORG");//No I18N
					}
				}
				else
				{
					// Otherwise each listed value is added to or moved into the destination org.
					// An ALL that is not first is passed on with the addresses.
					status = ZROPUtil.addOrMoveUserToOrg(emailIds,destOrgId,request);
					if(status) {
						resultJson.addProperty("status", "success");//No I18N
						resultJson.addProperty("message", "User(s) moved to Destination ORG successfully");//No I18N
					} else {
						resultJson.addProperty("status", "error");//No I18N
						resultJson.addProperty("message", "Error while user(s) moving to ORG");//No I18N
					}
				}
        	} else {
        		resultJson.addProperty("status", "error");//No I18N
				resultJson.addProperty("message", "The parameter email_id does not match the accepted input pattern");//No I18N
        	}
        } else {
        	resultJson.addProperty("status", "error");//No I18N
			resultJson.addProperty("message", "you don't have permission to perform this operation");//No I18N
        }
        }
        catch (Exception e) {
			  resultJson.addProperty("status", "error");//No I18N
			  resultJson.addProperty("message", "Error while user(s) moving to ORG "+e.getMessage());//No I18N
		}
        response.setContentType("text/json");
        response.getWriter().println(resultJson);
			} else {
				resultJson.addProperty("status", "error");//No I18N
				resultJson.addProperty("message", "you don't have permission to perform this operation");//No I18N
				response.setContentType("text/json");
				response.getWriter().println(resultJson);
			}
        }
        else 
        {
            LOGGER.info(ADUtilityServlet.class.getName()+" called with invalid task"); //No I18N

        }
       
   }  

   private static boolean isServerHostURL(String url, HttpServletRequest request, String serviceURL)
   {
       if(url == null)
       {
           return false;
       }
       try
       {
           URI uri = new URI(url);
           String scheme = uri.getScheme();
           String host = uri.getHost();
           if(host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) //No I18N
           {
               return false;
           }
           if(host.equalsIgnoreCase(request.getServerName()))
           {
               return true;
           }
           // An unparsable serviceURL throws URISyntaxException here and is also answered with
           // false.
           String serviceHost = serviceURL != null ? new URI(serviceURL).getHost() : null;
           return serviceHost != null && host.equalsIgnoreCase(serviceHost);
       }
       catch(URISyntaxException e)
       {
           return false;
       }
   }

   /**
    * Runs the ZAGetADSSOInfo query for the domain and returns its first row. An empty result makes
    * get(0) throw IndexOutOfBoundsException to the caller.
    */
   private Object[] getADSSOInfo(String domainName) throws Exception {

    String sql = SQLQueryAPI.getSQLString("ZAGetADSSOInfo", new Object[][] { //No I18N
        { "DOMAIN_NAME", domainName } //No I18N
    }, false); 

    ArrayList<Object[]> adSSOInfoList = SQLQueryAPI.getAsListOfArray(sql,
    AdapterUtil.getResourceMetaDataAdapter());
    return adSSOInfoList.get(0);
}

/**
 * Authenticates the request's login name and password against the AD server recorded for the
 * chosen domain. A DataAccessException while reading domain data is logged and gives false. An
 * ADException from either credential step propagates; for code 10002, a sign-in failure alert is
 * attempted first.
 */
public static boolean isValidADUser(ZDBRequest req) throws Exception
{
    String domainName = req.getParameter("domainName");
    String loginName = req.getParameter("loginName");
    String pwd = req.getParameter("adPwd");
    String serverName = "" ;
    User user =  IAMProxy.getInstance().getUserAPI().getUser(loginName);
    if(user.getZohoID()!=null)
    {
        loginName = user.getZohoID();
    }
    boolean isValidADUser = false;	           
    try
    {
        DataObject dObject  = ADImportUtil.getInstance().getDomainInfo(domainName);
        // Without an ActiveDirectoryInfo table, the server name stays empty and is still passed to
        // both checks.
        if(dObject.containsTable("ActiveDirectoryInfo"))
        {				
            Row row = dObject.getFirstRow("ActiveDirectoryInfo");
            serverName = (String)row.get("SERVER_NAME"); 
        }
        // Both checks run with the Zoho id in place of the login name when the user has one. The
        // boolean result comes from authenticateUser.
        ADImportUtil.checkADCredintialsAndthrowException(serverName,domainName,loginName,pwd);
        isValidADUser = ADAuthenticationUtil.getInstance().authenticateUser(serverName,domainName,loginName,pwd);
    }
    catch(DataAccessException ex)
    {
		LOGGER.log(Level.SEVERE,"Error trace :{0}",new Object[]{ex}); // No  I18N

    }
    
    catch(ADException e)
    {
        // 10002: invalid AD credentials
        if(e.getErrorCode() == Integer.parseInt("10002"))
        {
            doWebSignAuditAndNotify(req,user);
        }
        // Rethrown so that service can map the error code to a message.
        throw e;
    }
    
    return isValidADUser;
}
/**
 * Sends a sign-in failure alert for an org user when the invalid-password code is listed among the
 * configured notifiable codes and the user's org has a policy. The raw servlet request comes from
 * a cast to ZDBRequestHttpImpl. Any exception, including a failed cast, is logged and swallowed,
 * so the caller's own error path is unaffected.
 */
public static void doWebSignAuditAndNotify(ZDBRequest req,User user){

    try
    {
        HttpServletRequest request = ((ZDBRequestHttpImpl)req).request;
        IAMStatusCode.StatusCode invalidPassword = IAMStatusCode.StatusCode.INVALID_PASSWORD;
        String code = invalidPassword.getCode();

        if ((user.isOrgUser()) && (AccountsConfiguration.SIGNIN_FAILURE_NOTIFIABLE_ERROR_CODES.checkCommaSpearatedList(code, false)))
        {
            if(Util.ORGAPI.getOrgPolicy(IAMUtil.getLong(user.getZoid()))!=null)
            {
                AlertUtil.notifySigninFailure(user,request,code);
            }
        }

    }
    catch (Exception e)
    {
        LOGGER.log(Level.SEVERE,"Failed to send sign-in fail email notification - {0}",new Object[]{e});
    }
}

/**
 * True only when the domain has a DomainInfo row and the login name exists as a user whose org id
 * equals that row's ORG_ID. Any exception is logged and gives false, so lookup failures read as
 * the user not existing.
 */
public static boolean isUserExist(ZDBRequest req)
{

    String domainName = req.getParameter("domainName");
    String loginName = req.getParameter("loginName");
    boolean isUserExist = false;
    try
    {
        DataObject dbObject  = ADImportUtil.getInstance().getDomainInfo(domainName);
        if(dbObject.containsTable("DomainInfo"))
        {
            Row row = dbObject.getFirstRow("DomainInfo");
            Long orgId = (Long)row.get("ORG_ID");
            UserAPI userApi = IAMProxy.getInstance().getUserAPI();
            if(userApi.isUserExist(loginName) && userApi.getUser(loginName).getZOID() == orgId)
            {
                isUserExist = true;
            }
        }
    }
    catch(Exception e)
    {
		LOGGER.log(Level.SEVERE,"Error trace :{0}",new Object[]{e}); // No  I18N
    }
    return isUserExist;
}    
    
}
