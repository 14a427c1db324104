/*
 * Builds the IAM sign-in and forgot-password URLs the login screen redirects to. On on-premise
 * builds the sign-in URL can instead be a SAML request for an organization, taken from the
 * request, the service URL, a default SAML org or the client's SSO-enabled domain. It reserves a
 * per-user data space on first login, under a Redis thread-level lock keyed by user on cloud
 * builds. It also records a changed primary email by marking the configs of shared databases
 * modified. Two paths rewrite IAM's language and CSS files once after the admin password changes;
 * they share the sys prop zrop.login.style.appended and the class monitor.
 */
package com.adventnet.zoho.db.login;

import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.bi.serverframework.redis.sync.RedisLockTask;
import com.zoho.bi.serverframework.redis.sync.RedisSyncUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;
import com.zoho.store.util.ReferralAPI;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ZDBLoginUtil {
    
    private static Logger logger = Logger.getLogger(ZDBLoginUtil.class.getName());
    private static Boolean is_service_used_by_admin = false;
    
    private ZDBLoginUtil() {    
    }
    
    /**
     * Builds the URL in layers. The base is IAM's URL, or on-premise the one derived from the
     * request. Then come the path and query, the load_ifr flag and the serviceurl. A customized
     * login page replaces the whole result. Example on cloud over https with isLoadIfr true and
     * serviceurl "/home": base +
     * "/login?servicename=S&hide_secure=true&hide_signup=true&newtheme=true&load_ifr=true&serviceurl="
     * + the encoded server URL + "/home".
     */
    public static String getIAMServerURLForLoginScreen(HttpServletRequest request, boolean isLoadIfr) throws Exception
    {
       
        String serviceName = AppResources.getProperty("service.name");
        String ZROP_LOGIN1_CSS = System.getProperty("server.home")+File.separator+"op_files"+File.separator+"reportsop-login1.css";
        String IAM_LOGIN_CSS = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"iam3login.css";  
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String iamServerURL = IAMProxy.getIAMServerURL();
        String langDir = System.getProperty("server.home")+File.separator+"lib"+File.separator+"iam"+File.separator+"resources";
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            iamServerURL = ZDBUtil.getIAMServerPathFromRequest(new ZDBRequestHttpImpl(request), true);
        }
        // Keeps the bare base URL before any path is appended, for the customized login page case
        // at the end.
        String origIAMURL = iamServerURL;
        String serviceurl = req.getParameter("serviceurl");
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            boolean adminPasswordCanged = ZDBUtil.getStatus();
            String cssAppended = ZDBUtil.getZdbSysProbValue("zrop.login.style.appended");
            // Checked once outside and again inside the lock, so only one thread rewrites the
            // files and sets the prop. A static synchronized method locks the same
            // ZDBLoginUtil.class monitor, so this block and hideDefCredFromLoginPage exclude each
            // other.
            if(adminPasswordCanged && !"true".equals(cssAppended)){
                synchronized(ZDBLoginUtil.class){
                    if(!"true".equals(ZDBUtil.getZdbSysProbValue("zrop.login.style.appended"))){
                        ZDBFileUtil.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.OR", "");
                        ZDBFileUtil.mergeFiles(IAM_LOGIN_CSS, ZROP_LOGIN1_CSS);
                        ZDBUtil.updateOrInsertSysPropValue("zrop.login.style.appended", "true");
                    }
                }
            }
        }
            // Used only on the non-on-premise branch; on-premise always goes to "/login" or to a
            // SAML URL.
            String endUri = "/signin";
        if(isLoadIfr)
        {
            endUri = "/login";
        }
        boolean loginPageCustomized = AppResources.getBoolean("zrop.loginpage.customized");
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            String loginMode = request.getParameter("LOGIN_MODE");
            String samlOrgId = request.getParameter("ORGID");
            String samlOrgName = null;
            // Decoded and lower-cased copy so the login_mode and orgid checks ignore case, while
            // serviceurl keeps its original text. A null serviceurl skips the service-URL SAML
            // branch.
            String tempServUrl = serviceurl !=null ? URLDecoder.decode(serviceurl, "UTF-8").toLowerCase() : null ;
            long orgId = -1;
            String samlUrl = "";

            // Explicit SAML login: ORGID is parsed when present, otherwise the default SAML org is
            // used. If that yields -1 and ORGNAME is given, the org is looked up by name. A
            // non-numeric ORGID throws NumberFormatException.
            if((loginMode != null && loginMode.equalsIgnoreCase("saml"))) {
               if(samlOrgId != null && !samlOrgId.isEmpty()) {
                   orgId = Long.parseLong(samlOrgId);
               }
               else {
                   orgId = APIFactoryProvider.getZRGeneralUtil().getSamlOrgId();
               }
               samlOrgName = request.getParameter("ORGNAME");
               if(orgId == -1 && samlOrgName != null) {
                   orgId = APIFactoryProvider.getZRGeneralUtil().getSamlOrgId(samlOrgName);
               }
               samlUrl = iamServerURL + "/samlauthrequest?ZOID=" + orgId;
               

           }
            else if(tempServUrl != null && (tempServUrl.contains("&login_mode=saml") || tempServUrl.contains("?login_mode=saml")))
            {
                // Strips the SAML marker wherever it sits, so it is not sent on to IAM. For
                // example "/x?login_mode=saml&orgid=5" becomes "/x?orgid=5", and a trailing
                // "?login_mode=saml" is dropped.
                serviceurl = serviceurl.replaceAll("(?i)&login_mode=saml", "").replaceAll("(?i)\\?login_mode=saml&", "?").replaceAll("(?i)\\?login_mode=saml$", "");
                // The org id is the text after the first "orgid=" up to the next "&". For example
                // "...&orgid=42&a=b" gives 42. Without it, the default SAML org is used.
                String[] urlSplit = tempServUrl.split("orgid=");
                if(urlSplit.length > 1) {
                    orgId = Long.parseLong(urlSplit[1].split("&")[0]);
                }
                if(orgId == -1 ) {
                    orgId = APIFactoryProvider.getZRGeneralUtil().getSamlOrgId();
                }
                samlUrl = iamServerURL + "/samlauthrequest?ZOID=" + orgId;
               
            }
            else {
            // Not a SAML request. Read LOGIN_PAGE from the request, or else from serviceurl's
            // query. Unless it is true, try single sign-on by the client's domain.
            String login = null;
                if (request.getParameter("LOGIN_PAGE") != null){
                	login = request.getParameter("LOGIN_PAGE");
                }
                else if(serviceurl != null) {
                    // Splits at a "?" not followed by another "?". For "/home?LOGIN_PAGE=true&x=1"
                    // this gives arr[1] = "LOGIN_PAGE=true&x=1" and login "true". If the parameter
                    // repeats, the last one wins.
                    String[] arr = serviceurl.split("\\?(?!\\?)");
                    if(arr.length > 1 && arr[1] != null && arr[1].contains("LOGIN_PAGE")) {
                        for(String param : arr[1].split("&")) {
                            if(param.startsWith("LOGIN_PAGE=")) {
                                login = param.substring("LOGIN_PAGE=".length());
                            }
                        }
                    }
                } 
                boolean loginpage;
                if(login != null) {
                	// Only "true", in any case, gives true; any other value keeps the SSO lookup.
                	loginpage = Boolean.parseBoolean(login);
                }
                else {
                	loginpage = false;
                }
                if (!loginpage)
                {
                    // Reverse DNS of the client address; getHostName and getCanonicalHostName may
                    // wait on DNS lookups.
                    String remoteAddr = request.getRemoteAddr();
                    InetAddress inetAddress = InetAddress.getByName(remoteAddr);
                    String computerName = inetAddress.getHostName();
                    String hostName = inetAddress.getCanonicalHostName();
                    logger.log(Level.INFO,"Host name from the request {0} ,ip address {1} and the computer name {2}",new Object[]{hostName,remoteAddr,computerName});
                    // obj[0] is the Boolean result; when it is true, obj[1] holds the
                    // organization's id as a Long.
                    Object[] obj = ADImportUtil.isSSOEnabledDomain(hostName);
                    logger.log(Level.INFO,"sso enabled domain {0}",obj[0]);
                    boolean flag = (boolean) obj[0];
                    if(flag)
                    {
                        long orgIdforAD = (Long) obj[1];
                        samlUrl = iamServerURL + "/samlauthrequest?ZOID=" + orgIdforAD;
                        logger.log(Level.INFO, "saml url with org id {0}",samlUrl);
                        orgId = orgIdforAD;
                    }
                }
            }
            // Any branch that found an org id switches to its SAML URL. Later parameters are added
            // with "&", which works because the SAML URL already has "?ZOID=".
            if(orgId != -1)
            {
                iamServerURL = samlUrl;
            }
            else
            {
                iamServerURL = iamServerURL + "/login?servicename="+serviceName+"&newtheme=true";
            }
            }
        else
        {
         iamServerURL = iamServerURL + endUri + "?servicename="+serviceName+"&hide_secure=true&hide_signup=true&newtheme=true";
        }
        if(isLoadIfr)
        {
            iamServerURL = iamServerURL + "&load_ifr=true";
        }
        // Makes serviceurl absolute by prefixing the server URL on https, or on http only for
        // on-premise. A null serviceurl then becomes the server URL alone.
        if("https".equals(request.getScheme()) || (request.getScheme().equals("http") && ZDBUtil.IS_ONPREMISE_BUILD))
        {
            serviceurl = req.getServerURL()+(serviceurl != null ? serviceurl : "");
        }
        if(serviceurl != null && serviceurl.length() > 0){
            iamServerURL = iamServerURL +"&serviceurl="+URLEncoder.encode(serviceurl, "UTF-8");
        }
        // A customized login page discards everything built above, including SAML and serviceurl.
        if(loginPageCustomized)
        {
            iamServerURL = origIAMURL+"/accounts/signin";
        }
       
        return iamServerURL;
    }

    /**
     * Hides the default credentials shown on the login page once the admin password has changed:
     * the sign-in pages' IAM.OR text is emptied and the product's login style is merged into IAM's.
     * Done once (zrop.login.style.appended); a failure is logged and retried on the next call.
     */
    public static synchronized void hideDefCredFromLoginPage()
    {
        // Returns at once until the admin password has changed, and after the files were rewritten
        // once.
        if(!ZDBUtil.getStatus() || "true".equals(ZDBUtil.getZdbSysProbValue("zrop.login.style.appended")))
        {
            return;
        }
        String home = System.getProperty("server.home") + File.separator;
        try
        {
            ZDBFileUtil.writeIntoIAMLangFileGroup(home+"lib"+File.separator+"iam"+File.separator+"resources", "MessageResources_", "IAM.OR", "");
            ZDBFileUtil.mergeFiles(home+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"iam3login.css", home+"op_files"+File.separator+"reportsop-login1.css");
            ZDBUtil.updateOrInsertSysPropValue("zrop.login.style.appended", "true");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Could not hide the default credentials from the login page", e);
        }
    }

    /**
     * IAM base URL + "/password", with the registration link hidden, the language of the request's
     * locale and the service name.
     */
    public static String getIAMServerForgotPasswordLink(HttpServletRequest request)
    {
        String serviceName = AppResources.getProperty("service.name");
        new ZDBRequestHttpImpl(request);
        String passwordURL = IAMProxy.getIAMServerURL();
        passwordURL = passwordURL + "/password?hide_reg_link=true&service_language="+ request.getLocale().getLanguage()+"&servicename="+serviceName;
        return passwordURL;
    }
    
    /**
     * Same as the three-argument form with a null zaid.
     */
    public static void createNameSpace(Long zuId, ZDBRequest req) throws Exception {
        createNameSpace(zuId, null, req);
    }

    /**
     * On-premise runs directly. Cloud runs the work under a Redis lock keyed "CREATE_NAMESPACE_" +
     * zuId, so parallel first requests of one user do not reserve twice. A false status is logged
     * as skipped.
     */
    public static void createNameSpace(Long zuId, String zaid, ZDBRequest req) throws Exception
    {
        String key = "CREATE_NAMESPACE_" + zuId;
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            _createNameSpace(zuId, zaid, req);
        }else {
            RedisLockTask lock = (Object callBackData) -> {
                _createNameSpace(zuId, zaid, req);
                return true;
            };
            boolean status = RedisSyncUtil.threadLevelLock(RedisConstants.GENERAL, lock, null, key);
            if(status) {
                logger.log(Level.INFO, "Reserving namespace completed for zuId; " + zuId);
            }else{
                logger.log(Level.INFO,  "Reserving namespace skipped because another thread was reserving the namespace. zuId: " + zuId );
            }
        }
    }

    /**
     * The data space is named by the zsoId derived from zuId, zaid and ORG_NAME. userdb=UPDATE
     * handles a primary-email change and needs an existing data space; otherwise it logs and
     * returns. Any other call reserves the space only when it is absent, so repeat logins do
     * nothing here.
     */
    private static void _createNameSpace(Long zuId, String zaid, ZDBRequest req) throws Exception {
        String userdb = req.getParameter("userdb");
        String orgName = req.getParam("ORG_NAME");
        Long zsoId = ZDBServiceOrgAPI.generateZsoIdForZuId(zuId, zaid, orgName);
        if("UPDATE".equals(userdb))
        {
            if(!APIFactoryProvider.getPersistenceAPI().dataSpaceExists(zsoId.toString()))
            {
                RequestLogUtil.logException(req, new ZDBException(ZDBCommonErrorCodes.PRIMARY_EMAILID_CHANGE_FOR_NONZR_USER,null, null,zuId),true);
                return;
            }
            try
            {
                // A failure here is logged against the request and not rethrown.
                updateSharedDBConfigForChangedEmailId(zuId);
            }
            catch(Exception e)
            {
                RequestLogUtil.logException(req, new ZDBException(ZDBCommonErrorCodes.PRIMARY_EMAILID_CHANGE_FAILED,null,e,zuId),true);
            }
        }
        else if(!APIFactoryProvider.getPersistenceAPI().dataSpaceExists(zsoId.toString()))
        {
            APIFactoryProvider.getPersistenceAPI().reserveDataSpace(zsoId.toString());
            try {
                // For the dcimport URI, the stored default-namespace user property in IAM is
                // deleted. Failures are logged and swallowed so the reservation goes on.
                if (req.getRequestURI() != null && "/reportsapi/dcimport".equals(req.getRequestURI())) {
                    boolean delStatus = ZRDefaultOrgSpaceUtil.deleteUserPropertyInIAM(zuId, "zreports_defaultnamespace_prop", req);
                    logger.log(Level.INFO, "ZDBLoginUtil :: Invalid schema in defaultorgspace prop  deleted zuId : {0} delStatus : {1}", new Object[]{zuId, delStatus});
                }
                logger.log(Level.INFO, "Reserve dataspace URI {0}", new Object[]{req.getRequestURI()});
            }catch (Exception e){
                logger.log(Level.INFO,"Exception occured while deleting (user props) default namespace in IAM side..{0}",new Object[]{req.getRequestURI()});
            }
            ZRDefaultOrgSpaceUtil.setDefaultSpaceIfNotSetBefore(zuId, zaid);
            // Hands the new zsoId to later processing of the same request through a request
            // attribute.
            req.setAttribute("ZSOID_FOR_MICS", zsoId.toString());
            // Map referral details for the newly created zsoId
            try
            {
                // The cast expects the HTTP-backed request; any exception here, including a failed
                // cast, is logged and does not undo the reservation.
                HttpServletRequest httpReq = ((ZDBRequestHttpImpl)req).request;
                JSONObject userDetails = new JSONObject();
                ReferralAPI.mapReferralAsync(String.valueOf(zsoId), ZDBPricingConstants.ZOHO_REPORTS_SERVICE_ID, httpReq, userDetails);
                logger.log(Level.INFO, "Referral API invoked successfully for the zsoId - {0}", new Object[]{String.valueOf(zsoId)});
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE, "Exception while calling referral API - zsoId - "+zsoId, ex);
            }
        }
    }
    
    /**
     * Runs in one transaction. It marks the user's plan config modified and walks every database
     * shared with the user. For each it marks the owner's plan config modified and bumps the
     * config modification time of the database and its objects. It then marks the user's DB
     * configs modified.
     */
    public static void updateSharedDBConfigForChangedEmailId(final Long zuId) throws Exception
    {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
        {
            @Override
            public boolean executeCode(Object callBackData) throws Exception 
            {
                logger.log(Level.INFO, "Updating DB Cache for the Modified Primary Email id...");
                ArrayList dbIdList = ZDBSecurityAPI.getSharedDatabasesForUserZUID(zuId);
                ZDBPaymentCache.setPlanConfigModified(zuId);
                // Raw list; each element is cast to Long as the database id.
                for(int i=0;i<dbIdList.size();i++)
                {
                    Long dbId = (Long)dbIdList.get(i);
                    ZDBPaymentCache.setPlanConfigModified(ZDBSecurityAPI.getDBOwnerZUID(dbId, null));
                    SQLQueryAPI.executeUpdate("ZDBUpdateConfigModTimeForDB", new Object[][]{{"DBID",dbId}}, new RptSQLAdapter(dbId), true);
                    SQLQueryAPI.executeUpdate("ZDBUpdateConfigModTimeForDBObjects", new Object[][]{{"DBID",dbId}}, new RptSQLAdapter(dbId), true);
                }
                ZDBCacheAPI.setDBConfigsModifiedForAnUser(zuId);
                return true;
            }
        }, null);
        logger.log(Level.INFO, "Finished Updating DBCache for the modified Primary Email id entries in all tables...");
    }

    /**
     * False unless the global setting is "true". Then true for a URI containing "open-view", or
     * when OBJID is given without DBID.
     */
    public static boolean checkIfCreateOrgRestrictedURI(ZDBRequest request) {
        if("true".equalsIgnoreCase(ZDBGlobalSettings.get("za.skip.orgcreation.restricted.endpoints", "false"))){
            return request.getRequestURI().contains("open-view") || (request.getParam("OBJID") != null && request.getParam("DBID") == null);
        }
        return false;
    }
}
