/*
 * Runs the login-page operations of a custom domain: single and batch sign-up, sign-in, forgotten
 * and changed passwords, and sign-out, with execute choosing one by the ZDBACTION parameter. Most
 * operations build a GET URL for the identity service and fetch it through
 * DomainUtils.getConnResultAsString, then read the result and cause fields of the JSON reply. The
 * URL carries the domain map's API key, a signed iscsignature, and a client id and secret. The
 * ...FromRequest methods read and check request parameters, often a captcha digest and value,
 * before calling the matching worker method. Sign-in keeps a count of failed attempts in Redis for
 * each domain and email, and that count decides when the next attempt must include a captcha.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.iam.AuthAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.payments.ZDBManageUsersUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.TokenPairManager;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.mobiledevice.MobileDeviceUtil;
import com.zoho.resource.AuthHeader;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action. Error codes such as HIP_IMAGE_MISMATCH are used unqualified through the
 * implemented interface.
 */
public class DMLoginAction extends Action implements CustomDomainErrorCodes {
    private static final Logger LOGGER = Logger.getLogger(DMLoginAction.class.getName());

    /**
     * The captcha is verified first, so a wrong digest and value pair raises HIP_IMAGE_MISMATCH
     * before any sign-up call is made. login_name is optional and defaults to the empty string,
     * which the URL builder then leaves out.
     */
    public static String signUpFromRequest(ZDBRequest request) throws Exception {
        AuthAPI authApi = IAMProxy.getInstance().getAuthAPI();
        String digest = request.getRequiredParam("digest");
        String captchaval = request.getRequiredParam("captchaval");

        if (!authApi.verifyCAPTCHA(digest, captchaval)) {
            throw new ZDBException(HIP_IMAGE_MISMATCH);
        }

        return signUp(request
                    , request.getDomainMap()
                    , request.getParam("login_name", "")
                    , request.getRequiredParam("email")
                    , request.getRequiredParam("full_name")
                    , request.getRequiredParam("password")
                    , request.getRequiredParam("repassword")
                    );
    }
    /**
     * Rejects mismatched passwords and emails already known to the domain's portal, then calls the
     * six-argument signUp and turns a failure reply into a ZDBException. On success it returns the
     * reply as JSON text. If the reply has no result key, it returns the raw reply unchanged.
     */
    public static String signUp(ZDBRequest request, ZDBDomainMap dm, String loginName, String email, String fullName, String password, String repassword) throws Exception {
        if (!password.equals(repassword)) {
            throw new ZDBException(PASSWORD_CONFIRM_MISMATCH);
        }

        String respStr = "";

        // Check if existing user
	String zaId = dm.getZAID();
        // The user is looked up by email within the portal identified by the domain's ZAID. A
        // non-null user means the email is taken, so the service is never called.
        AccountsProto.Account.User user = ZRClientPortalAPI.getUser(email,zaId);
        if (user != null) {
            throw new ZDBException(EMAIL_ALREADY_TAKEN);
        }

        respStr = signUp(loginName, password, email, fullName, dm, request);
        // The reply must parse as JSON; otherwise the constructor throws and the exception
        // propagates to the caller.
        JSONObject jsonResp = new JSONObject(respStr);

        if (jsonResp.has("result")) {
            String result = (String) jsonResp.get("result");
            if (result.equals("success")) {
                return jsonResp.toString();
            }
            else {
                Object errCauseObj = jsonResp.get("cause");
                if (errCauseObj == null) {
                    throw new ZDBException(DM_UNKNOWN_IAM_ERROR, new Object[]{jsonResp.toString()}, null);
                }
                String errCause = errCauseObj.toString();
                String errCode = "";
                String errReason = "";
                // The cause is split on colons. With three or more parts, the second part is the
                // service error code and the third is the reason. For example, "A:U105:taken"
                // gives errCode "U105". A cause with fewer than three parts leaves errCode empty
                // and falls to the generic branch.
                String[] errMsg = errCause.split(":");
                if (errMsg.length > 2) {
                    errCode = errMsg[1];
                    errReason = errMsg[2];
                }
                if (errCode.equals("U105")) {
                    // Duplicate user name
                    throw new ZDBException(LOGIN_NAME_ALREADY_TAKEN);
                }
                else if (errCode.equals("U106")) {
                    // Duplicate email
                    throw new ZDBException(EMAIL_ALREADY_TAKEN);
                }
                else {
                    // Any other code reports the last colon-separated segment as the reason. For a
                    // cause with no colon, that segment is the whole cause text.
                    errReason = errMsg[errMsg.length - 1];
                    throw new ZDBException(DM_UNKNOWN_IAM_ERROR, new Object[]{errReason}, null);
                }
            }
        }

        // Reached only when the reply carries no result key.
        return respStr;
    }

    /**
     * Success returns normally and every other outcome throws, so the caller learns the result
     * only from whether an exception is raised. The confirmation check runs before any service
     * call.
     */
    public static void changepass(ZDBRequest request) throws Exception {
        String password = request.getRequiredParam("password");
        String repassword = request.getRequiredParam("repassword");
        if (!password.equals(repassword)) {
            throw new ZDBException(PASSWORD_CONFIRM_MISMATCH);
        }
        String digest = request.getRequiredParam("digest");
        ZDBDomainMap dm = request.getDomainMap();
        // The raw reply is kept in resp so that each thrown error can carry it.
        String resp = changepass(password, digest, dm).trim(); // No I18N
        JSONObject errResp = null;
        try {
            errResp = new JSONObject(resp);
        }
        catch (Exception e) {
            // A reply that is not JSON is reported as a parser error that carries the raw reply
            // text.
            throw new ZDBException( FORGOT_PWD_PARSER_ERROR, null, e.getCause(), resp);
        }
        if (errResp.has("result")) {
            String error = (String) errResp.get("result");
            if ("failure".equals(error)) {
                String cause = (String) errResp.get("cause");
                // Known password-policy causes are matched by substring and replaced with a short
                // readable message. For example, a cause containing the PP108 text becomes
                // "Numeric characters in password is less than the required length". Any unmatched
                // cause goes into the FORGOT_PWD_USER_INPUT_INVALID error unchanged.
                if (cause.contains("ResourceException: PP109: ResourceException: PP109: Password should be in mixed case")) {
                    cause = "Password should be in mixed case";
                }
                else if (cause.contains("ResourceException: PP108: ResourceException: PP108: Numeric characters in password is less than the required length")) {
                    cause = "Numeric characters in password is less than the required length";
                }
                else if(cause.contains("ResourceException: PP103: ResourceException: PP103: Password present in the password history")) {
                    cause = "Password present in the password history";
                }
                else if(cause.contains("ResourceException: Z101: java.lang.Exception: method :: PasswordHandler.digestChangeUserPassword ; HandlerInfo :: ActionType :: PRE;") || cause.contains("ResourceException: PP104: ResourceException: PP104: Password is same as loginname")) {
                    cause = "Password should not be same as your username or part of e-mail address";
                }
                throw new ZDBException(FORGOT_PWD_USER_INPUT_INVALID, new Object[]{cause}, null, resp);
            }
            if ("success".equals(error)) {
                return;
            }
        }

        // Reached when the reply has no result key, or when result is neither "failure" nor
        // "success".
        throw new ZDBException( FORGOT_PWD_PARSER_ERROR, null,null, resp);
    }

    /**
     * Builds the changepassword URL and returns the raw response body. Password and digest are
     * URL-encoded; the API key is appended as it stands.
     */
    public static String changepass(String password, String digest, ZDBDomainMap dm) throws Exception {
        String operation = "changepassword";
        String url = DomainUtils.getIAMDomainLoginUrl() 
                         + "?operation=" + operation 
                         + "&apikey=" + dm.getAPIKey()
                         + "&password=" + URLEncoder.encode(password, "UTF-8")
                         + "&DIGEST=" + URLEncoder.encode(digest, "UTF-8")
                         + "&iscsignature=" + SecurityUtil.sign();
        // The client id and secret come from the domain map itself. signUp, signIn and forgotPwd
        // instead read them from the client portal looked up for the domain.
        url += "&client=" + dm.getZAID() + "&acpsecret=" + dm.getACPSecretKey();    // No I18N
        return DomainUtils.getConnResultAsString(url);
    }

    /**
     * Sends the signup request and returns the raw body. When the domain uses the custom page
     * model, the request goes to the SSO URL with no password. Otherwise it goes to the domain
     * login URL and includes the encoded password.
     */
    public static String signUp(final String loginName, final String password, final String email, final String fullName, final ZDBDomainMap dm, final ZDBRequest req) throws Exception {
        String url = "";
        String operation;
        operation = "signup";
        // An empty loginName omits the parameter entirely. For example, "" adds nothing, while
        // "bob" adds "&login_name=bob".
        String loginParam = loginName.equals("") ? "" : "&login_name=" + URLEncoder.encode(loginName, "UTF-8");
        String apiKey = dm.getAPIKey();
	boolean isSSO = dm.isCustomPageModel();
        if (isSSO) {
            url += DomainUtils.getIAMSSOUrl() + "?operation=" + operation
                          + "&apikey=" + apiKey
                          + "&email=" + URLEncoder.encode(email, "UTF-8")
                          + loginParam
                          + "&full_name=" + URLEncoder.encode(fullName, "UTF-8")
                          + "&iscsignature=" + SecurityUtil.sign();
        } else {
            url += DomainUtils.getIAMDomainLoginUrl() + "?operation=" + operation 
                          + "&apikey=" + apiKey
                          + "&email=" + URLEncoder.encode(email, "UTF-8")
                          + loginParam
                          + "&password=" + URLEncoder.encode(password, "UTF-8")
                          + "&full_name=" + URLEncoder.encode(fullName, "UTF-8") 
                          + "&iscsignature=" + SecurityUtil.sign();
        }
        // The client credentials come from the portal resolved for this domain.
        ZRClientPortal cp = ZRClientPortalAPI.getClientPortalForDomain(dm);
        // redirecturl is the domain's server URL followed by /ZDBHome.cc, appended without
        // URL-encoding.
        url += "&client=" + cp.getZAID() + "&acpsecret=" + cp.getACPSecretKey() 
               + "&redirecturl=" + dm.constructServerURL(req, dm.getDomainName()) + "/ZDBHome.cc"; // No I18N
        return DomainUtils.getConnResultAsString(url);
    }

    /**
     * Batch sign-up. One captcha check covers the whole batch. userinfo is a JSON array of objects
     * with emailid, displayname and, for non-SSO domains, password. Each user is signed up on
     * their own and gets a [status, message] pair under their email. Emails that succeeded are
     * then added as product users in one transaction, and the collected result is printed with a
     * fresh captcha digest.
     */
    public static void signUpMultiUserFromRequest(ZDBRequest req, HttpServletResponse resp, ZDBDomainMap dm) throws Exception {
        int EMAILID=0;
        int DISPLAYNAME=1;
        int USERNAME=2;
        int PASSWORD=3;
        int LANGUAGE=3;
        
        AuthAPI authApi = IAMProxy.getInstance().getAuthAPI();
        String digest = req.getRequiredParam("digest");
        String captchaval = req.getRequiredParam("captchaval");
        boolean isSSO = dm.isCustomPageModel();
        String apiKey = dm.getAPIKey();
        List<String> signUpUsrEmailIds = new ArrayList<>();
        
        if (!authApi.verifyCAPTCHA(digest, captchaval)) {
            throw new ZDBException(HIP_IMAGE_MISMATCH);
        }
        
        // userinfo must parse as a JSON array; otherwise the call throws before any user is
        // processed.
        JSONArray users = new JSONArray(req.getParameter("userinfo"));
        JSONObject usrDet, signupInfo = new JSONObject();
        for(int i=0;i<users.length();i++){
            usrDet = users.getJSONObject(i);
            JSONArray statusArr = new JSONArray();
            String email = usrDet.getString("emailid");
            String full_name = usrDet.getString("displayname");
            // SSO sign-ups carry no password, so that key is not read for them.
            String password = isSSO ? "" : usrDet.getString("password");
            try {
                String signUpRes="" ;
                if(isSSO){
                    // The SSO path calls the URL builder directly, which skips the existing-user
                    // check. The non-SSO path goes through the validating signUp and passes the
                    // password as its own confirmation, so the mismatch check always passes.
                    signUpRes = signUp("", "", email, full_name, dm, req);
                }else{
                    signUpRes = signUp(req, dm, "", email, full_name, password, password);
                }
                // For non-SSO users, the validating signUp throws on a failure reply, so the
                // failure branch below mainly serves the SSO path. A reply without result makes
                // getString throw, and that is caught below.
                JSONObject jsonObj  = new JSONObject(signUpRes);                
                String result = jsonObj.getString("result");
                if (result.equals("success")) {
                    statusArr.put("success");statusArr.put("");
                    signUpUsrEmailIds.add(email);
                }else{
                    statusArr.put("failure");
                    statusArr.put(jsonObj.getString("cause"));
                }
            }catch (ZDBException ex) {
                // A ZDBException gives its client-facing message, and any other exception gives a
                // fixed text. Either way the loop goes on to the next user.
                statusArr.put("failure");statusArr.put(ex.getMsgForClient(req));
            }catch (Exception ex) {
                statusArr.put("failure");statusArr.put("Invalid values passed !");
            }
            // Entries are keyed by email, so a duplicate email in the batch replaces the earlier
            // status entry.
            signupInfo.put(email, statusArr);
        }
        
        // Copied into final locals so that the anonymous transaction callback can read them.
        final int sLen = signUpUsrEmailIds.size();
        final String clientPortalId = dm.getZAID();
	// Registers every successfully signed-up email under the requesting user's ZUID for the
	// domain's portal. This runs even when sLen is zero.
	ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
		String zdbAction = req.getParameter("ZDBACTION");
		ZDBManageUsersUtil.addUsers(Long.valueOf(req.getZUID())                                                       
						, signUpUsrEmailIds.toArray(new String[sLen])
						, req
						, zdbAction
						, clientPortalId);
		return true;
            }
	};                
	// Runs only after all sign-ups are attempted. An exception here propagates, so no per-user
	// result is printed.
	ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        
        RequestLogUtil.addToAddtnlLogParams(req, "Action: Multiusersignup, isSSO :: "+isSSO+", SuccessCount :: "+sLen);
        
        //dummy digest
        signupInfo.put("DIGEST", getDigest());
        resp.getWriter().println(signupInfo.toString());
    }

    /**
     * Both email and password are required; the sign-in itself happens in signIn.
     */
    public static String signInFromRequest(ZDBRequest request) throws Exception {
        String email = request.getRequiredParam("email");
        String password = request.getRequiredParam("password");
        ZDBDomainMap dm = request.getDomainMap();
        return signIn(email, password, dm, request);
    }

    /**
     * Sign-in with a captcha after repeated failures. The Redis key joins DM_LOGIN_ACTION, the
     * domain name and the email, and it holds the failure count. A captcha is demanded when the
     * domain enables captchas, a counter exists, and the count has reached the domain's threshold.
     * The reply JSON is returned with extra flags added.
     */
    public static String signIn(String email, String password, ZDBDomainMap dm, ZDBRequest request) throws Exception{

        String redisKey = "DM_LOGIN_ACTION"+dm.getDomainName()+"_"+email;
        String value = RedisAPI.get(RedisConstants.GENERAL, redisKey);
        // A missing counter counts as 0. For example, with a threshold of 3 and a stored "3", a
        // captcha is required.
        Integer maxFailCountInt = value != null ? Integer.parseInt(value) : 0;
        Boolean isCaptchaEnabled = dm.isCaptchaEnabled();
        int captchaFailureCount = dm.captchaFailureCount();
        if(isCaptchaEnabled && value != null && maxFailCountInt>= captchaFailureCount)
        {
              AuthAPI authApi = IAMProxy.getInstance().getAuthAPI();
              String digest = request.getParam("digest");
              String captchaval = request.getParam("captchaval");
              // The optional getParam is used here, so a missing digest or value gives
              // ENTER_CAPTCHA_TEXT rather than failing on a required parameter.
              if(digest == null || captchaval == null) {
                  throw new ZDBException(ENTER_CAPTCHA_TEXT);
              }

              if (!authApi.verifyCAPTCHA(digest, captchaval)) {
                  throw new ZDBException(HIP_IMAGE_MISMATCH);
              }
        }
        String pEmail = email;
        String operation = "signin";
        String apiKey = dm.getAPIKey();
        String clientPortalURLParams = null;
        
        ZRClientPortal cp = ZRClientPortalAPI.getClientPortalForDomain(dm);
        clientPortalURLParams = "&client=" + cp.getZAID() + "&acpsecret=" + cp.getACPSecretKey();    // No I18N

        String url =  DomainUtils.getIAMDomainLoginUrl() + "?operation=" + operation 
                        + "&apikey=" + apiKey
                        + "&email=" + URLEncoder.encode(pEmail, "UTF-8") 
                        + "&password=" + URLEncoder.encode(password, "UTF-8")
                        +"&iscsignature="+SecurityUtil.sign();
        
        // Searches the referer's query string for a serviceurl parameter, matching the name
        // without regard to case and stopping at the first match. The value is decoded, prefixed
        // with the server URL and encoded as a whole. For example, serviceurl=%2Freport becomes
        // encode(serverURL + "/report"). With try.encode.redirecturl on, only the server URL is
        // encoded and the raw value is appended.
        String referer = request.getHeader("referer");
        String redirectURL = null;
        if(referer != null) {
            // A referer that is not an absolute URL makes the URL constructor throw, and the
            // exception propagates.
            URL refererURL = new URL(referer);
            String queryString = refererURL.getQuery();
            if(queryString != null) {
                String[] params = queryString.split("&");
                for(String param : params) {
                    // Parameters without '=' are skipped. The key is taken up to the first '='.
                    if(!param.isEmpty() && param.indexOf('=') >= 0) {
                        String key;
                        key = param.substring(0, param.indexOf('='));
                        if(key.equalsIgnoreCase("serviceurl"))
                        {
                           String val = param.substring(param.indexOf('=')+1);
                           redirectURL = URLEncoder.encode(request.getServerURL() + ZDBReportAPIUtil.urlDecode(val), "UTF-8");
				           if(Boolean.parseBoolean(ZDBGlobalSettings.get("try.encode.redirecturl", "false"))) {
                                redirectURL = URLEncoder.encode(request.getServerURL(), "UTF-8") + val;
                             }
                            break;
                         }
				  }
             }
            }
              
        }
        
        // With no serviceurl in the referer, the redirect is the home page. It is encoded only
        // when try.encode.redirecturl is on; otherwise it is appended raw.
        if(redirectURL == null) {
			redirectURL = request.getServerURL()+"/ZDBHome.cc";
			if(Boolean.parseBoolean(ZDBGlobalSettings.get("try.encode.redirecturl", "false"))) {
            	redirectURL = URLEncoder.encode(redirectURL, "UTF-8");
        	}
        }
        url += "&redirecturl="+redirectURL;
                             
        if (clientPortalURLParams != null) {
            url += clientPortalURLParams;
        }

        String resp = DomainUtils.getConnResultAsString(url);
        
        JSONObject jsonObj  = new JSONObject(resp);
        // Every failure reply gets isExpired and showDigest set to "false" unless a branch below
        // changes them. An expired password gets a reset link from expiredPassword, marked with
        // &isExpired=true.
        if (jsonObj.has("result")) {
            String error =(String) jsonObj.get("result");
            if ("failure".equals(error)) {
                jsonObj.put("isExpired", "false");
                jsonObj.put("showDigest", "false");
                String cause = (String) jsonObj.get("cause");
                if (cause.contains("ResourceException: PP105: Password expired")) {
                    String reDirectUrl = expiredPassword(email, dm, request);
                    if (reDirectUrl != null) {
                        reDirectUrl+="&isExpired=true";
                        jsonObj.put("isExpired", "true");
                        jsonObj.put("reDirectUrl", reDirectUrl);
                    }
                }else if (cause.contains("INVALID_CREDENTIALS") && isCaptchaEnabled) {
                    if (maxFailCountInt < captchaFailureCount) {
                        ++maxFailCountInt;
                        RedisAPI.setExpire(RedisConstants.GENERAL, redisKey, maxFailCountInt.toString(), 1296000);
                    }
                    if (maxFailCountInt >= captchaFailureCount){
                        String digestNew = getDigest();
                        jsonObj.put("showDigest", "true");
                        jsonObj.put("digest", digestNew);                        
                    }
                }
            }
            else {
                // Any result other than failure resets a non-zero counter to "0" instead of
                // deleting the key.
                if (value != null && !value.equals("0")) {
                        RedisAPI.setExpire(RedisConstants.GENERAL, redisKey,"0", 1296000);
                }
            }
        }
       return jsonObj.toString();
    }

    /**
     * Starts the forgot-password flow only to get its digest, and returns the change-password page
     * URL that carries it. Returns null when the reply's result is not "success". Unlike
     * forgotPwdFromRequest, it sends no mail.
     */
    public static String expiredPassword(String usrMail, ZDBDomainMap dm, ZDBRequest request)throws Exception {
        String resp = forgotPwd(usrMail, dm);
        JSONObject errResp = new JSONObject(resp);
        if (errResp.has("result")) {
            String error = (String) errResp.get("result");
            if ("success".equals(error)) {
                String dig = (String) errResp.get("digest");
                return request.getServerURL() +request.getReportsContextName()+ "/domain/DomainSpecificChngPwd.jsp?digest=" + dig;
            }
        }
        return null;
    }

    /**
     * Checks the captcha, asks the service to start a password reset, and on success mails the
     * user a reset link. A failure cause is passed through unchanged; a reply that is not JSON, or
     * one with no known result, gives a parser error.
     */
    public static void forgotPwdFromRequest(ZDBRequest request) throws Exception {
        String usrMail = request.getRequiredParam("email");
        String digest = request.getRequiredParam("digest");
        String captchaval = request.getRequiredParam("captchaval");
        AuthAPI authApi = IAMProxy.getInstance().getAuthAPI();
        if (!authApi.verifyCAPTCHA(digest, captchaval)) {
            throw new ZDBException(HIP_IMAGE_MISMATCH);
        }
        String resp = forgotPwd(usrMail, request.getDomainMap());
        JSONObject errResp = null;
        try {
            errResp = new JSONObject(resp);
        }
        catch (Exception e) {
            throw new ZDBException( FORGOT_PWD_PARSER_ERROR, null,e.getCause(),resp);
        }
        if (errResp.has("result")) {
            String error = (String) errResp.get("result");
            if ("failure".equals(error)) {
                String cause = (String) errResp.get("cause");
                throw new ZDBException(FORGOT_PWD_USER_INPUT_INVALID, new Object[]{cause},null,resp);
            }
            if ("success".equals(error)) {
                String dig = (String) errResp.get("digest");
                ZDBDomainMap dm = request.getDomainMap();
                String fullName = ""; //No I18N
		    	// The user's display name is read from the portal with the domain's ZAID and
		    	// secret. If the lookup returns null, the next line throws.
		    	AccountsProto.Account.User user = ZRClientPortalAPI.getClientUser(dm.getZAID(), usrMail, dm.getACPSecretKey());
                fullName = user.getDisplayName();
                // Values for the {forgot_url}, {product_name} and {full_name} keys are handed to
                // getForgotPwdMailContent. The forgot URL carries the digest from the reply.
                HashMap hm = new HashMap();
                hm.put("{forgot_url}", request.getServerURL() +request.getReportsContextName()+ "/domain/DomainSpecificChngPwd.jsp?digest=" + dig);
                hm.put("{product_name}", dm.getProductName(request));
                hm.put("{full_name}", fullName);

                String sub = dm.getProductName(request)+" - Reset Password Request";                    // No I18N
                String message = dm.getForgotPwdMailContent(hm);    

                ZDBMailUtil.send(sub, message, usrMail, dm.getForgotPwdMailId(request), dm.getForgotPwdMailId(request), true, true, dm.getEMailSuffix(request), "system_generated", dm.getDomainName(), null);

                return;
            }
        }

        throw new ZDBException( FORGOT_PWD_PARSER_ERROR, null,null,resp);
    }

    /**
     * Builds the forgotpassword URL with a trimmed API key and the encoded email, and returns the
     * raw body. The reply's digest is what the reset links are built from.
     */
    public static String forgotPwd(String email, ZDBDomainMap dm) throws Exception {
        String operation = "forgotpassword";
        String url = DomainUtils.getIAMDomainLoginUrl() 
                        + "?operation=" + operation 
                        + "&apikey=" + dm.getAPIKey().trim() // No I18N
                        + "&email=" + URLEncoder.encode(email, "UTF-8")
                        + "&iscsignature=" + SecurityUtil.sign();
        ZRClientPortal cp = ZRClientPortalAPI.getClientPortalForDomain(dm);
        url += "&client=" + cp.getZAID() + "&acpsecret=" + cp.getACPSecretKey();    // No I18N

        return DomainUtils.getConnResultAsString(url);
    }

    /**
     * Dispatches on the required ZDBACTION. Responses are written directly and every path returns
     * null, so Struts never forwards. An unknown action does nothing. forgotpassword and
     * changepass write no body on success.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest httpRequest, HttpServletResponse response) throws Exception {
        ZDBRequest request = new ZDBRequestHttpImpl(httpRequest);
        String oper = request.getRequiredParam("ZDBACTION");
        if ("signup".equals(oper)) {
            ZDBDomainMap dm = request.getDomainMap();
            String signUpResp = signUpFromRequest(request);
            // The notification is sent only when the domain has it configured.
            // sendSignUpNotification itself checks the reply for success.
            if (dm.isConfiguredSignUpNotification()) {
                sendSignUpNotification(signUpResp, request, dm);
            }
            response.getWriter().print(new JSONObject(signUpResp));
        }
        else if("multiusersignup".equals(oper)) {
            // Batch sign-up resolves the domain from the DOMAINNAME parameter, not from the
            // request's domain map.
            String dmName = request.getRequiredParam("DOMAINNAME");
            ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dmName);
            signUpMultiUserFromRequest(request,response,dm);             
        }
        else if ("forgotpassword".equals(oper)) {
            forgotPwdFromRequest(request);
        }
        else if ("changepass".equals(oper)) {
            changepass(request);
        }
        else if ("signin".equals(oper)) {
            sendResponse(signInFromRequest(request), response);
        }
        else if ("ipadsignin".equals(oper)) {
            // Allowed for mobile devices, or for any client when the iPad login restriction is
            // off. A failed sign-in reply is passed through unchanged. A successful one also gets
            // an auth token created from the same credentials, added as AUTHTOKEN together with
            // ISMOBILEDEVICE.
            if (MobileDeviceUtil.isMobileDevice(request) || !DomainUtils.isIpadLoginRestriction()) {
                String ticketResp = signInFromRequest(request);
                JSONObject jsonObj  = new JSONObject(ticketResp);
                String result = (String) jsonObj.get("result");
                if (result.equals("success")) {
                    String email = request.getRequiredParam("email");
                    String password = request.getRequiredParam("password");
                    
                    ZDBDomainMap dm = request.getDomainMap();
                    String zaId = dm.getZAID();
                    String resp = DomainUtils.createAuthToken(email, password,zaId);
                    if (resp == null) {
                        throw new ZDBException(DM_AUTHTOKEN_GEN_FAILED);
                    }
                    JSONObject respJson = new JSONObject(resp);                    
                    // A token reply without data is treated as an error: its error.msg is logged
                    // and DM_AUTHTOKEN_GEN_FAILED is thrown.
                    if (!respJson.has("data")) {
                        JSONObject error = respJson.getJSONObject("error");
                        LOGGER.log(Level.SEVERE, " User {0}.  cuase {1}", new Object[]{request.getRequiredParam("email"), error.getString("msg")}); 
                        throw new ZDBException(DM_AUTHTOKEN_GEN_FAILED);                       
                    }
                    JSONObject authtoken = respJson.getJSONObject("data");
                    jsonObj.put("AUTHTOKEN", authtoken.getString("token")); // No I18N
                    jsonObj.put("ISMOBILEDEVICE", "true"); // No I18N                    
                }
                sendResponse(jsonObj.toString(), response);
            } else {
                throw new ZDBException(DM_IPAD_LOGIN_NOT_ALLOWED, null, null);
            }
        }
        else if("signout".equals(oper)){
	    	// The redirect target is the customized logout URL, then the login URL, then the
	    	// domain's server URL; a blank value counts as missing at each step.
	    	ZDBDomainMap dm = request.getDomainMap();
            String logoutURL = dm.getCustomizedLogoutURL();
            String loginURL = dm.getCustomizedLoginURL();

            String urlToRedirect = logoutURL;

            if(urlToRedirect == null || "".equals(urlToRedirect.trim())) {
                urlToRedirect = loginURL;
            }

            if(urlToRedirect == null || "".equals(urlToRedirect.trim())) {
                urlToRedirect = dm.getServerURL(request);
            }
            // Under the new sign-out, turned on by a global setting or for plugin domains, auth
            // tokens found in the cookie and in the Authorization header are deleted through the
            // Accounts API. Their headers are then removed and the response redirects straight to
            // the target. Otherwise the current auth header is cleared and the redirect goes
            // through the context root with logout=true and the target as serviceurl.
            boolean isNewSignout = "true".equals(ZDBGlobalSettings.get("zr.wl.newsignout", "false"));
            if (isNewSignout || dm.isPluginDomain()) {
                String zaid = dm.getZAID();

                AuthHeaderManager manager1 = TokenPairManager.initFromCookie(httpRequest, zaid, true);

                if (manager1 != null) {
                    if (manager1.getAuthHeader(zaid) != null) {
                        String authTok = manager1.getAuthHeader(zaid).getAuthtoken();
                        // Only tokens longer than two characters are sent for deletion.
                        if (authTok != null && authTok.length() > 2) {
                            Accounts.getAuthTokenDetailsURI(zaid, "_@DOUBLE_SLASH@", authTok).DELETE();
                        }
                    }
                }
                AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(httpRequest, response, manager1, zaid);

                AuthHeaderManager manager2 = AuthHeaderManager.initFromAuthorizationHeader(httpRequest);
                if (manager2 != null) {
                    if (manager2.getAuthHeader(zaid) != null) {
                        String authTok = manager2.getAuthHeader(zaid).getAuthtoken();
                        if (authTok != null && authTok.length() > 2) {
                            Accounts.getAuthTokenDetailsURI(zaid, "_@DOUBLE_SLASH@", authTok).DELETE();
                        }
                    }
                }
                AuthHeaderManager.removeAuthHeaderForAuthHeaderManager(httpRequest, response, manager2, zaid);
                response.sendRedirect(urlToRedirect.trim());
            }
            else { 
                AuthHeaderManager.clearAuthToken(AuthHeader.getCurrentAuthHeader());
                response.sendRedirect(request.getReportsContextName()+"/?logout=true&serviceurl="+urlToRedirect.trim()); // No I18N
            }
        }
        else if("samllogout".equals(oper)) {
           ZDBDomainMap dm = request.getDomainMap();
           if(dm.isSAML()){
           String zaid = dm.getZAID();
           boolean isRebrandedReq = dm.isRebrandedSamlRequest();
           AuthHeaderManager manager1 = TokenPairManager.initFromCookie(httpRequest, zaid, true);
           if(manager1 != null && manager1.getAuthHeader(zaid) != null) {
               manager1.removeAuthHeaderByZaid(zaid, false);
               if (!isRebrandedReq) {
                   manager1.setCookieDomain(httpRequest.getServerName());
                   manager1.setCookie(httpRequest,response); 
               }
           }
           String logoutUrl;
           if (isRebrandedReq) {
               logoutUrl = dm.getServerURL(request) + "/accounts/logout";
           } else {
               IAMProxy.getInstance();
               logoutUrl = IAMProxy.getClientServerURL() + "/accounts/logout";
           }
           String serviceUrl = dm.getServerURL(request);
           if(serviceUrl != null) {
               logoutUrl += "?client_portal=true&zaid=" + zaid + "&serviceurl="+URLEncoder.encode(serviceUrl,"UTF-8");
           }
           response.sendRedirect(logoutUrl);
           return null;
           
           }
          }
        return null;
    }

    /**
     * Mails the domain's support address, with the default instance's support address as sender,
     * only when the sign-up reply's result is success. The new user's display name is looked up by
     * email in the domain's portal.
     */
    private void sendSignUpNotification(String resp, ZDBRequest request, ZDBDomainMap dm) throws Exception{
        JSONObject jsonResp = new JSONObject(resp);
        if (jsonResp.get("result").equals("success")) {
            String email = request.getRequiredParam("email");
            String userFullName = "-";
			userFullName = ZRClientPortalAPI.getUser(email, dm.getZAID()).getDisplayName();

            String sub = dm.getProductName(request)+" - New User Sign-up Notification";                     // No I18N
            String body =   "Dear Site Administrator,<BR><BR>This is to notify you that a new user with E-Mail ID "+email+" (User Name: " + userFullName + ") has signed up through your "+
                            "White Label portal <b>"+
                            request.getDomainName()+"</b>.<BR><BR><BR>Thank you,<BR>Dataview Team";   // No I18N
            ZDBMailUtil.send(sub, body, dm.getSupportMailId(request), ZDBDomainAPI.getDefaultInst(request).getSupportMailId(request), ZDBDomainAPI.getDefaultInst(request).getSupportMailId(request), true, false, "", "system_generated", dm.getDomainName(), null);
        }
    }

    /**
     * Writes content as plain text without closing or flushing the writer.
     */
    public static void sendResponse( String content, HttpServletResponse response) throws Exception{
          response.setContentType("text/plain"); // No I18N
          response.getWriter().print(content);
    }
    public static void main(String  []args) throws Exception{
    }

    public static void staticSignUp() throws Exception {
        String id = "1005"; // No I18N
        String loginName = "demouser"+id;
        String password = "demopass"; // No I18N
        String email = "demo+"+id+"@mail.example";
        String fullName = "Demo User"; // No I18N
    }

    public static boolean checkIfHttps(HttpServletRequest req, HttpServletResponse resp)  throws Exception{
        String serviceURL = getServiceURL(req);
        String schemeToCheck = DomainUtils.USE_HTTPS ? "https" : "http";    // No I18N
        if (schemeToCheck.equals(req.getScheme())) {
            if(serviceURL.isEmpty()) {
                    serviceURL = "/?"; // No I18N
            }
             req.setAttribute("SERVICEURL", serviceURL);
            return true;
        }
	String url = schemeToCheck + "://" + req.getServerName() + req.getServletPath()+ "?"; // No I18N
        if (Boolean.parseBoolean(ZDBGlobalSettings.get("construct.serviceurl.clienportal", "false"))) { // No I18N
            if (!serviceURL.startsWith("http")) { // No I18N
                serviceURL = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + (serviceURL.isEmpty() ? "/?" : serviceURL); // No I18N
            }
        }
        if (Boolean.parseBoolean(ZDBGlobalSettings.get("append.serviceurl.sendredirect", "true"))) { // No I18N
            if(!serviceURL.isEmpty()) url += ("&serviceurl=" + URLEncoder.encode(serviceURL,"UTF-8")); // No I18N
        }   
        resp.sendRedirect(url);
       return false;

    }
        /**
         * A missing serviceurl parameter becomes the empty string, and any other value is trimmed.
         */
        private static String getServiceURL(HttpServletRequest req){
       String serviceURL = req.getParameter("serviceurl"); // No I18N
        serviceURL = serviceURL != null ? serviceURL.trim():""; // No I18N

        return serviceURL;
    }
    
    /**
     * Each call asks the auth API for a new captcha digest.
     */
    public static String getDigest() throws Exception {
        AuthAPI authApi = IAMProxy.getInstance().getAuthAPI();
        return authApi.generateCAPTCHA();
    }
    /**
     * False for null, the empty string and the literal text "null"; true for anything else.
     */
    private boolean isValid(Object value) {
      return value != null && !value.equals("") && !value.equals("null");
    }
}
