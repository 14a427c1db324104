/*
 * Prepares the analytics home page for a signed-in user and handles the org actions posted back
 * from it. The class is a transactional view controller. updateViewModelInTxn picks one of two
 * paths. The first is for a user whose account maps to no domain name and who has a schema; it
 * runs the first-sign-in setup in handleFreshUsers, which covers user refresh, plan setup, CRM and
 * marketing records and user props. The second is for other users; it sets home page flags and may
 * send the welcome mail. Both paths then put a small JSON string of render data on the request.
 * processEventInTxn dispatches on ZDBACTION to create, rename, set as default, unsubscribe from or
 * delete a service org. The static helpers share state through request attributes and user props
 * such as ZR_SERVICE_USED, WELCOME_MAIL_SENT and SIGNUPDATAPUSHINMICS, which decide whether
 * first-sign-in work, the welcome mail and the signup push run again.
 */
package com.adventnet.zoho.db.home;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.qa.MarketingInfo;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBSalesCRMUtil;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.adventnet.zoho.payments.ZRSalesCRMProperties;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

/**
 * Home page view controller; the implemented interfaces bring in the constants it uses, such as
 * SHAREINFONAMESPACEZSOID for the shared-database count query.
 */
public class ZDBHomeController extends TxnViewController implements JavaScriptConstants, ZDBSecurityConstants, ZDBCommonErrorCodes, ZDBPricingConstants, ConnectorConstants, ZDBPaymentErrorCodes, ZRSalesCRMProperties{

    private static Logger logger = Logger.getLogger( ZDBHomeController.class.getName());
    /**
     * Stored as the LANDINGPAGE request attribute; handleFreshUsers compares against it to decide
     * whether the signup push happens during this request.
     */
    private static String homeLandingPage = "ZDBHome";

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);
    }

    /**
     * Builds the home page model inside the transaction. The first branch is taken when the user's
     * ZAID has no domain name and ZRDefaultUserHandler reports a schema for the zsoId; every other
     * user takes the else branch. Both branches end in putInfoNeededToRenderHomepage, with a flag
     * saying whether the user lacks a schema.
     */
    @Override
    public void updateViewModelInTxn(ViewContext viewCtx) throws Exception {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        HttpServletRequest request = viewCtx.getRequest();
        long zuId = ZDBSecurityAPI.getZUID();
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        // Set before handleFreshUsers runs, because that method reads LANDINGPAGE through a
        // wrapper it builds over this same request.
        request.setAttribute("LANDINGPAGE",homeLandingPage);
        ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution();
        User user = ZDBZIDUtil.getIamUser(zuId);
        String domainName = ZDBDomainAPI.getDomainNameFromZAID(user.getZaid());

        if (domainName == null && ZRDefaultUserHandler.isSchemaExist(zsoId)) {
            // handleFreshUsers reads handleFirstSignin to decide whether to refresh users and
            // record marketing data, so this attribute must be set before that call.
            request.setAttribute("handleFirstSignin", true);

            handleFreshUsers(request);
            // Runs after handleFreshUsers. It pushes the signup event only if SIGNUPDATAPUSHINMICS
            // is "false", which happens when an earlier first-sign-in request did not come from
            // the home landing page.
            pushMicsDataForNewSignup( request );
            
            APIFactoryProvider.getZRGeneralUtil().handleOTAdminTask(req);
            // false is passed because this branch needs the user to have a schema.
            this.putInfoNeededToRenderHomepage(request, req, false);
        }
        else {
            ZRDefaultUserHandler.setAttributesForSchemaLessUsers(req);
            // Create-org option is shown only to users allowed to create an org for the current
            // solution's ZAID who are not client portal users.
            request.setAttribute("CANSHOWCREATESCHEMAOPT", ZDBServiceOrgAPI.isUserAllowedToCreateOrg(zuId,req,ZASolutionUtil.getCurrentZASolution().getZAID()) && !user.isClientPortalUser());
            request.setAttribute("CANSHOWIMPORTFROMCLOUDDB", ZDBIntegrationUtil.canShowCloudDbOpt(req));
            request.setAttribute("IMPORTFROMCLOUDALLOWED", AppResources.getBoolean("show.create.import.from.cloud.storage.view"));
            request.setAttribute("ENABLE_SHARED_DB_LIST", checkIfSharedToMeEnabled(req));
            // The welcome mail is only considered when neither the request's domain map nor the
            // current solution uses a custom domain.
            if(!req.getDomainMap().isCustomDomain() && !zaSolution.isSolutionCustomDomain()){
            	String isWelMailSent = ZDBUserProps.getUserProp("WELCOME_MAIL_SENT", zuId);
                // A missing prop counts as not sent; only the exact string "true" stops the send
                // here.
                boolean welMailSent = isWelMailSent != null && isWelMailSent.equals("true");
                if(!welMailSent){
                    String emailId = ZDBSecurityAPI.getEmailId();
                    String usrLang = ZDBZIDUtil.getUserLanguage(emailId);
                    logger.log(Level.INFO, "lang: {0}", usrLang);
                    // Called with the user's IAM language before the welcome mail is built from
                    // req.
                    I18NAPI.get(req, usrLang, null, null);
                    sendWelcomeMail(req, emailId);
                }
            }
            this.putInfoNeededToRenderHomepage(request, req, true);
        }
        req.setAttribute("IAMSERVERURL",IAMProxy.getIAMServerURL());
    }

    /**
     * Handles one posted action chosen by the required ZDBACTION parameter. The checks are
     * separate ifs, but an action string can equal at most one of them, so at most one block runs.
     * An unknown action does nothing. The method always returns null, and each block passes its
     * exceptions up to the caller.
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        String action = req.getRequiredParam("ZDBACTION");
        String orgDesc= req.getParam("ORG_DESC");
        Long zuId = req.getZUID();

        if (action.equals("CREATEORG")) {
            try {
            	// Throws before any schema is allocated if the user may not create an org for the
            	// current solution.
            	ZDBServiceOrgAPI.throwExcepIfUserNotAllowedToCreateOrg(zuId,req,ZASolutionUtil.getCurrentZASolution().getZAID());
            	ZRDefaultUserHandler.allocateSchema(zuId, request, true);
            	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
	    		// The description is stored only when the lookup after allocation returns an id
	    		// other than -9753.
	    		if(zsoId!=-9753)
	    		{
	    			ZDBServiceOrgAPI.setOrgDescription(zsoId, orgDesc);
	    		}
	    		// Switches the thread-local domain to the new org's id, so later work in this
	    		// request runs against the new org.
	    		APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
            }
            catch(Exception ex) {
                throw ex;
            }
        }
        if(action.equals("RENAMEORGNAME")){
            try {
                Long zsoId = req.getLongParam("ZSOID",-9753L);
                // The rename is allowed only when the requested ZSOID equals the caller's
                // super-admin zsoId. A missing ZSOID defaults to -9753 and is compared the same
                // way; any mismatch throws a plain Exception.
                if(ZDBServiceOrgAPI.getSuperAdminsZsoid(req.getZUID()).longValue() == zsoId.longValue()){
                    String newOrgName = req.getParam("NEWORGNAME");
                    String newOrgDesc = req.getParam("NEWORGDESC");
                    ZDBReportClientAPIUtil.renameOrgName(zsoId, newOrgName, newOrgDesc, true);
                }else{
                    throw new Exception();
                }
            }catch (Exception ex) {
                throw ex;
            }
        }
        if(action.equals("SETDEFAULTORG"))
        {
            // A missing ZSOID is passed on as -9753; setDefaultServiceOrg receives it unchanged.
            Long zsoId=req.getLongParam("ZSOID", -9753L);
            ZDBServiceOrgAPI.setDefaultServiceOrg(zuId, zsoId);
        }
        if(action.equals("UNSUBSCRIBEORG")){
            // Keeps the current thread-local so the finally block can restore it after
            // unsubscribing under the target org's domain, whether unsubscribe succeeds or throws.
            Object oldTL = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
            try {
                Long zsoId = req.getRequiredLongParam("ZSOID");
                APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
                ZDBSecurityAPI.unsubscribeOrganization(zsoId, req);
            }
            catch (ZDBException ex){
                throw ex;               
            }
            finally{
                APIFactoryProvider.getThreadLocalAPI().setThreadLocal(oldTL);
            }            
          }
          if(action.equals("DELETEOWNORG")){
          	// Deletion always targets the caller's own org found from their ZUID, never a request
          	// parameter; -9753 from the lookup is rejected as ZSOID_NOT_VALID.
          	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID());
          	if(zsoId == -9753) {
          		throw new ZDBException(ZDBSecurityErrorCodes.ZSOID_NOT_VALID,null,null);
          	}
              ZDBSecurityAPI.deleteOwnOrganization(zsoId,req);
          }
        return null;
    }

    /**
     * Builds the full home page JSON: common info first, then either the on-premise or the hosted
     * additions, chosen by IS_ONPREMISE_BUILD. Unlike putInfoNeededToRenderHomepage, it stores the
     * JSONObject itself, not its string form, under JSONINFO.
     */
    public void putNewHomepageInfoIntoRequest(HttpServletRequest request, ZDBRequestHttpImpl req , boolean userDoesNotHaveSchema) throws Exception {

        request.setAttribute("ISHOME",true);
        JSONObject responseJSON = new JSONObject();

        // Runs before any JSON is built, with the same schema flag the JSON helpers receive.
        ZRSClientJSONConstructorUtil.initalizeCommonInfoToRequest(req , userDoesNotHaveSchema);

        putReportsAndOPCommonInfoIntoJSON(responseJSON,req  , userDoesNotHaveSchema);
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            putOPSpecificInfoIntoJSON(responseJSON , req);
        }
        else{
            putReportsSpecificInfoIntoJSON(responseJSON, req);
        }

        request.setAttribute("JSONINFO", responseJSON);

    }

    /**
     * Stores a minimal JSON string under JSONINFO: the login-dependent style, the standalone and
     * integration flags, the browser title, the MSIE flag, the email and the hashed URL of the JS
     * i18n keys file. On a first sign-in it also sets USERPAYMENTINFOSIZE.
     */
    public void putInfoNeededToRenderHomepage(HttpServletRequest request, ZDBRequestHttpImpl req , boolean userDoesNotHaveSchema) throws Exception {

        request.setAttribute("ISHOME",true);
        JSONObject neededResponseJSON = new JSONObject();

        ZRSClientJSONConstructorUtil.initalizeCommonInfoToRequest(req , userDoesNotHaveSchema);

        // Unboxing cast: if ISPUBLICUSER is not present on req after the initialisation above,
        // this throws NullPointerException.
        boolean isPublicUser = (boolean)req.getAttribute("ISPUBLICUSER");
        // Public users get an inline style that hides elements meant for logged-in users; everyone
        // else gets an empty string.
        String hideOnNotLoggedIn = (isPublicUser == true) ? "style='display:none'" : "";

        ZDBDomainMap dm = (ZDBDomainMap) req.getAttribute("DOMAINMAP");
        String i18nKeysURL = FilesListUtil.getHashedURL(I18NAPI.getFileNameOfI18NKeysForJS(req),req,"JS");

        String userAgent = req.getHeader( "user-agent" );
        // A missing user-agent header gives false rather than an error.
        boolean isIE = userAgent != null && userAgent.indexOf( "MSIE" ) > -1;

        String emailID = ZDBSecurityAPI.getEmailId();
        // USERPAYMENTINFOSIZE is true when CRM report data exists for the email. A failed lookup
        // is logged at SEVERE and leaves the attribute unset, so the page still renders.
        if (ZRSClientJSONConstructorUtil.isFirstSignIn(req)) {
            ArrayList<HashMap<String, String>> userPaymentInfo = new ArrayList<>();
            try {
                userPaymentInfo = ZDBSalesCRMUtil.getUserDataFromReports(ZDBSecurityAPI.getEmailId());
                request.setAttribute("USERPAYMENTINFOSIZE", userPaymentInfo.size() > 0);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Error while adding USERPAYMENTINFOSIZE to response: ", e);
            }
        }      

        neededResponseJSON.put("HIDEONNOTLOGGEDIN" , hideOnNotLoggedIn);
        // The Boolean casts pick JSONObject.put(String, Object); if the attribute is absent, the
        // null value removes the key instead of storing false.
        neededResponseJSON.put("ISSTANDALONE" , (Boolean)req.getAttribute("STANDALONE"));
        neededResponseJSON.put("INTEGRATIONMODE" , (Boolean)req.getAttribute("INTEGRATIONMODE"));
        neededResponseJSON.put("ZDB_MAIN_TITLE" , dm.getHmePgBrowserTxt(req));
        neededResponseJSON.put("ISIE" , isIE);
        neededResponseJSON.put("EMAILID" , emailID );
        neededResponseJSON.put("I18NKEYS" , i18nKeysURL );

        // Stored as a string; putNewHomepageInfoIntoRequest stores the object itself under the
        // same key.
        request.setAttribute("JSONINFO", neededResponseJSON.toString());
    }

    /**
     * Adds the info shared by hosted and on-premise builds, plus the allowed connector domains
     * under connAllowedDomains.
     */
    public void putReportsAndOPCommonInfoIntoJSON(JSONObject responseJSON, ZDBRequestHttpImpl req , boolean userDoesNotHaveSchema) throws Exception {
        ZRSClientJSONConstructorUtil.addCommonSecurityInfoToJSON(responseJSON, req , userDoesNotHaveSchema);
        ZRSClientJSONConstructorUtil.addCommonClientRelatedInfoToJSON(responseJSON , req  , userDoesNotHaveSchema);
        ZRSClientJSONConstructorUtil.addCommonUserRelatedInfoToJSON(responseJSON, req  , userDoesNotHaveSchema);
        ZRSClientJSONConstructorUtil.addCommonBuildRelatedInfoToJSON(responseJSON,req);
        responseJSON.put("connAllowedDomains", ConnectorUtil.getZAAllowedDomains(req));
    }

    /**
     * Hosted-build additions; putNewHomepageInfoIntoRequest calls this only when
     * IS_ONPREMISE_BUILD is false.
     */
    public void putReportsSpecificInfoIntoJSON(JSONObject responseJSON , ZDBRequestHttpImpl req) throws Exception {
        ZRSClientJSONConstructorUtil.addReportsSecurityInfoToJSON(responseJSON,req);
        ZRSClientJSONConstructorUtil.addReportsClientRelatedInfoToJSON(responseJSON,req);
        ZRSClientJSONConstructorUtil.addReportsUserRelatedInfoToJSON(responseJSON,req);
        ZRSClientJSONConstructorUtil.addReportsBuildRelatedInfoToJSON(responseJSON,req);
    }

    /**
     * On-premise additions, called only when IS_ONPREMISE_BUILD is true.
     */
    public void putOPSpecificInfoIntoJSON(JSONObject responseJSON , ZDBRequestHttpImpl req) throws Exception {
         ZRSClientJSONConstructorUtil.addOPSecurityInfoToJSON(responseJSON,req);
        ZRSClientJSONConstructorUtil.addOPClientRelatedInfoToJSON(responseJSON,req);
        ZRSClientJSONConstructorUtil.addOPUserRelatedInfoToJSON(responseJSON,req);
        ZRSClientJSONConstructorUtil.addOPBuildRelatedInfoToJSON(responseJSON,req);
    }

    /**
     * Runs one-time setup when isFirstSignIn holds and returns true in that case, false otherwise.
     * The setup refreshes users, fills the plan config if missing, writes CRM and marketing
     * records and sets first-use user props, including ZR_SERVICE_USED. That prop makes later
     * isFirstSignIn calls return false, so the work does not repeat.
     */
    public static boolean handleFreshUsers( HttpServletRequest request ) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        if( isFirstSignIn( req ) )
        {
                long zuId = ZDBSecurityAPI.getZUID();
                Object handleMarInfo = req.getAttribute("handleFirstSignin");
                // Set for every first-sign-in request, whether or not handleFirstSignin is
                // present.
                req.setAttribute("skipSecurityControlCheckForFirstSigninReq",true);

                if(handleMarInfo != null && (boolean)handleMarInfo) {
                    /**
                     * User Refresh happens only in the first sign in
                     */
                    String encryptedZuId = req.getParam("OZ");
                    Long dbId = req.getOptionalLongParam("DBID");
                    // Passed to refreshUsers unchanged when neither DBID nor OZ is given, or when
                    // OZ fails to decrypt, since the empty catch keeps this default.
                    Long adminZuId = -10L;

                    // DBID takes precedence; OZ is only decrypted when DBID is absent.
                    if(dbId != null) {
                        adminZuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
                    } else if(encryptedZuId != null){
                        String decryptionKey = ZDBSecurityAPI.SECRET_KEY.get("OZ");
                        try {
                            adminZuId = Long.valueOf(CryptoUtil.decrypt(decryptionKey, encryptedZuId));
                        }
                        catch (Exception e) {

                        }
                    }
                    APIFactoryProvider.getZRGeneralUtil().refreshUsers(zuId, adminZuId, req);
                }

                // Plan setup runs only when no plan limits exist for the user yet, so a repeated
                // request does not reset the plan.
                if(!ZDBPaymentCache.isUserPlanLimitsExists(zuId)) {
                    Boolean fromWebTryNow = req.getOptionalBooleanParam("WEBSITETRYNOW");

                    long trialPlanId = ZDBPaymentCache.getPlanId(0);
                    // Both ids start as plan index 0, so a user who is neither an isGAppsAdmin
                    // user nor a WEBSITETRYNOW user gets a non-trial plan-0 config.
                    long targetPlanId = ZDBPaymentCache.getPlanId(0);

                    boolean isGAppsAdmin = ZDBGoogleIntegAPI.isGAppAdmin(req);

                    if (isGAppsAdmin) {
                        targetPlanId = ZDBPaymentCache.getPlanId(14);
                    } else if(fromWebTryNow != null && fromWebTryNow) {
                        int planIdx = Integer.parseInt(req.getRequiredParam("PLANID"));
                        // Evaluated as (planIdx != 1 && planIdx < 13) || planIdx > 15. So 1, 13,
                        // 14 and 15 are kept. Other values of 2 or less become 14 and the rest
                        // become 15; for example 0 gives 14, 5 gives 15 and 16 gives 15.
                        if(planIdx!=1 && planIdx < 13 || planIdx > 15) {
                            planIdx = planIdx <= 2 ? 14 : 15;
                        }
                        targetPlanId = ZDBPaymentAPI.getPlanId(planIdx);
                        trialPlanId = ZDBPaymentCache.getTrialPlanId(targetPlanId);
                    }
                    // isTrial is true when the try-now path picked a trial id different from plan
                    // 0, or for an isGAppsAdmin user, whose trial id stays at plan 0.
                    boolean isTrial = trialPlanId != ZDBPaymentCache.getPlanId(0) || isGAppsAdmin;
                    // EMREPORTST is absent on most requests and then defaults to false.
                    boolean isTrialExtended = req.getBooleanParam("EMREPORTST",false);
                    ZDBPaymentAPI.initUserPlanConfig(targetPlanId, isTrial, req, zuId, isTrialExtended);
                    req.setAttribute("IS_TRIAL_ENABLED_DURING_SIGNUP", isTrial);
                }

                if (handleMarInfo != null && (boolean)handleMarInfo) {
                    ZDBDomainMap dm = req.getDomainMap();
                    // Despite its name, this flag gates the CRM user details and note below, which
                    // are skipped on custom domains and on-premise builds.
                    boolean sendWelMail = !dm.isCustomDomain() && !ZDBUtil.IS_ONPREMISE_BUILD;
                    Cookie[] cookies = request.getCookies();

                    // Must run before the reads below, which take MARKETING_SOURCE,
                    // MARKETING_REFERRAL_URL and COOKIE_UID from req attributes.
                    extractMarketingInfoFromCookies(req, cookies);

                    if (sendWelMail) {
                        String marketingSource = (String) req.getAttribute("MARKETING_SOURCE");
                        String marketingReferralURL = (String) req.getAttribute("MARKETING_REFERRAL_URL");
                        String cookieUid = (String) req.getAttribute("COOKIE_UID");
                        // Mobile app signups send a fixed label instead of the browser referer to
                        // CRM and to the business dashboard check.
                        boolean isMobileSignup = request.getAttribute("isMobileAppSignup") == null ? false : (boolean)request.getAttribute("isMobileAppSignup");
                        String referer = isMobileSignup ? "Analytics Mobile Application" : request.getHeader("referer");
                        request.setAttribute("IS_BUSINESSDASHBOARD_PAGE_SIGNUP", isBusinessDashboardSignUp(referer));
                        // The "First time login_on_" text ends with the current epoch
                        // milliseconds.
                        ZDBSalesCRMUtil.addUserDetails(req.getEmailId(), "First time login_on_" + System.currentTimeMillis(), 0, zuId, ZDBZIDUtil.getUserCountry(req), ZDBGeneralUtil.getAnalyticsServerUrl(), marketingSource, marketingReferralURL, cookieUid, referer);
                        ZDBSalesCRMUtil.addNotes(req.getEmailId(), "User's first time login", "The user logged in to the Zoho Analytics for the first time on " + new Date());
                    }

                    User curuser = IAMUtil.getCurrentUser();
                    Long registeredTime = curuser.getRegisteredTime();
                    request.setAttribute("REGISTEREDTIME", registeredTime);

                    // Marks the service as used; isFirstSignIn returns false from now on.
                    ZDBUserProps.updateUserProp("ZR_SERVICE_USED", "true", req);
                    if(ZDBGlobalSettings.get("zr.newdashboard.newusers.enable","false").equals("true")){
                        ZDBUserProps.updateUserProp("ZR_NEWDASHBOARD_ENABLE_FORUSER","true", req);
                    }
                    ZDBUserProps.updateUserProp("REPORTS_FIRST_ACCESSTIME", String.valueOf(System.currentTimeMillis()), req);
                    ZDBUserProps.updateUserProp("CANSHOWGETTINGSTARTDLG","true",req);
                    ZDBUserProps.updateUserProp("CANSHOWGSDLGMOBILE","true",req);
                    if (ZRDBUserUtil.isDBResourceLimitFeatureEnabled()) {
                        ZDBUserProps.updateUserProp("zdb.api.dbresource.migration","true",req);
                    }
                    request.setAttribute("IS_FIRST_SIGNIN", true);
                    request.setAttribute("IS_DIRECT_SIGNUP", ZDBSalesCRMUtil.isDirectSignUpUser(curuser));
                    // Reads the same cookie array as the extraction above, here looking for the
                    // userDataForMarketing cookie.
                    addNewUserDataInMarketingDB(req, cookies);
                }
                
                // Runs on every first sign-in, including calls where handleFirstSignin is absent.
                Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
				ZRDefaultOrgSpaceUtil.updateDefaultSpaceForUser(zuId, zsoId);

                Object landingPage = req.getAttribute("LANDINGPAGE");
                // Only on SAS builds, and only while za.mics.signuppush.newmodel is "true", which
                // is also its default.
                if( ZDBUtil.IS_SAS_BUILD && "true".equals(ZDBGlobalSettings.get("za.mics.signuppush.newmodel","true"))){
	                // Pushes the signup event only when LANDINGPAGE equals homeLandingPage.
	                // Otherwise it sets SIGNUPDATAPUSHINMICS to "false", which makes
	                // pushMicsDataForNewSignup send the event on a later call.
	                if(landingPage != null && homeLandingPage.equals(landingPage))
	                {
	               	 try { 
	                     String referrer = request.getHeader("referer");
	                     logger.log(Level.FINEST, "REFERER: {0}", referrer);
	                     referrer = referrer != null ? referrer : "Unknown"; 
	                     JSONObject paramInfo = new JSONObject();
	                     paramInfo.put("REFERER", referrer); 
	                     logger.log(Level.INFO, "ADDING SIGNUP INFO FOR ZUID : {0}", zuId);
	                     APIFactoryProvider.getFeatureTrakerAPI().addCurrentReq(request, "/NewSignup", paramInfo); 
		                 }
	                 catch (Exception e) { 
	               	   logger.log(Level.SEVERE, "Error while adding signup information with error: ", e);
	                     }
	               }
	               else {
	               	logger.log(Level.INFO, "Mics data not pushed... call not from home page {0}",zuId);
	               	ZDBUserProps.updateUserProp("SIGNUPDATAPUSHINMICS", "false", req);  
	                   }
               }
                logger.log(Level.INFO, "***Hanlde Fresh Users task completed***");
                return true; // Returns true only for First time signin
        }
        return false;
    }

    /**
     * A null referer gives false; otherwise true when the URL contains the business dashboards
     * page name anywhere.
     */
    public static boolean isBusinessDashboardSignUp(String signupRefererUrl) throws Exception{
        return (signupRefererUrl!=null && signupRefererUrl.contains("business-dashboards.html"));
    }
    
    /**
     * Copies the marketing source, referral and uid cookies into req attributes, defaulting each
     * to an empty string. With duplicate names, the last cookie wins. A null cookie array throws
     * inside the try, and that is logged at INFO; none of the three attributes are then set, so
     * later reads of them get null.
     */
    public static void extractMarketingInfoFromCookies( ZDBRequest req,Cookie[] cookies ){
        try {
            String marketingSource = "";
            String marketingReferralURL = "";
            String cookieUid = "";
            for ( Cookie cookie : cookies ) {
                String cookieName = cookie.getName();
                String cookieValue = cookie.getValue();        
                if ("ZohoMarkSrc".equals(cookieName)) {
                    marketingSource = cookieValue;
                } else if("ZohoMarkRef".equals(cookieName)) {
                    marketingReferralURL = cookieValue;
                } else if ("cookie-uid".equals(cookieName)) {
                    cookieUid = cookieValue;
                }
            }   
            req.setAttribute("MARKETING_SOURCE", marketingSource);
            req.setAttribute("MARKETING_REFERRAL_URL", marketingReferralURL);
            req.setAttribute("COOKIE_UID", cookieUid);        
        } catch(Exception ex) {
            logger.log(Level.INFO, "EXTRACTING MARKETING INFO FAILED: extracting the marketing source, referral url & cookie-uid from the cookies failed." + ex.getMessage());
        }
    }
    /**
     * URL-decodes the first userDataForMarketing cookie, parses it as JSON and records it as
     * signup info; later cookies with the same name are ignored. A null array, bad encoding or
     * invalid JSON is logged at INFO and swallowed.
     */
    public static void addNewUserDataInMarketingDB( ZDBRequest req, Cookie[] cookies ){
        try {
            String userDataForMarketing = null;
            for(Cookie cookie : cookies) {
                if("userDataForMarketing".equals(cookie.getName())) {
                    userDataForMarketing = ZDBReportAPIUtil.urlDecode(cookie.getValue());
                    JSONObject marketingObj = new JSONObject(userDataForMarketing);
                    MarketingInfo.addSignUPInfo(req, marketingObj);
                    break;
                }
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "ADDING MARKETINGDB FAILED: Adding the user's first signup in marketing DB failed " + e.getMessage());
        }
    }
    
    /**
     * For a first sign-in, starts a trial config for the plan at planIdx and records CRM details
     * and first-use props. ZR_SERVICE_USED is among them, so later calls take the else branch. On
     * later calls only "zdbintegmsp" (any case) does anything: when an MSP trial is allowed,
     * current trial users get a notice mail, and then the MSP trial plan derived from planIdx is
     * applied.
     */
    public static void handleIntegUsers( ZDBRequest req, int planIdx, String integService ) throws Exception {
        
        long zuId = ZDBSecurityAPI.getZUID();
        long targetPlanId = ZDBPaymentCache.getPlanId(planIdx);

        if (isFirstSignIn(req)) {
            // Uses the four-argument overload with isTrial fixed to true, unlike the
            // plan-selection logic in handleFreshUsers.
            ZDBPaymentAPI.initUserPlanConfig(targetPlanId, true, req, zuId);
            ZDBSalesCRMUtil.addUserDetails(req.getEmailId(), "First time login_on_" + System.currentTimeMillis(), 0, zuId, ZDBZIDUtil.getUserCountry(req), ZDBGeneralUtil.getAnalyticsServerUrl());
            ZDBSalesCRMUtil.addNotes(req.getEmailId(), "User's first time login", "The user logged in to the Zoho Analytics for the first time on " + new Date());
            ZDBUserProps.updateUserProp("ZR_SERVICE_USED", "true", req);
            ZDBUserProps.updateUserProp("REPORTS_FIRST_ACCESSTIME", String.valueOf(System.currentTimeMillis()), req);
        }
        else {
            if (integService.equalsIgnoreCase("zdbintegmsp")) {
                if (ZDBTrialUser.isMSPTrialAllowed(zuId,req))
                {
                	// The mail goes only to users still in a trial; the MSP trial plan below is
                	// applied in both cases.
                	if(ZDBTrialUser.isTrialUser(zuId,req))
                    {
                        String user = ZDBZIDUtil.getFullName(zuId);
                        String emailId = req.getEmailId();
                        String mailSub = I18NAPI.get(req).f("zrpt.msptrial.for.trialUser.sub", "MSP - trial", ZDBDomainAPI.getProductName(req));
                        String mailMsg = I18NAPI.get(req).f("zrpt.msptrial.for.trialUser.body", user, emailId,ZDBPaymentAPI.getUserPlanName(zuId, req) + " - Trial", ZDBPaymentAPI.getUserProfileId(zuId, req));        
                        ZDBTrialUser.mailer(req, mailSub, mailMsg, "",false);
                    }
                    long trialPlanId = ZDBPaymentCache.getTrialPlanId(targetPlanId);
                    ZDBStoreActions.MSPTrialPlanForUser(zuId, trialPlanId, req, null,false);
                }
            }
        }
    }

    /**
     * Reads the user's status for the integration service mapped from createdByService, then
     * commits two separate transactions. The first always sets that status to 1. The second starts
     * the integration trial only if the status read before the update was 0 and the user is on a
     * free plan. For example, a free-plan user with initial status 0 gets both the entry and the
     * trial; any other initial status gets only the entry. Because the transactions are separate,
     * the status change stays committed even if enabling the trial fails.
     */
    public static void handleExtendedTrialForIntegUser( ZDBRequest req, int planIdx, String createdByService,boolean extendedTrail ) throws Exception {
        
        long zuId = ZDBSecurityAPI.getZUID();
        String integService = ConnectorUtil.CREATEDBYSERVICE_VS_INTEGSERVICENAME_MAP.get(createdByService);
        // Captured before the update so the second transaction sees the original status, not the 1
        // written by the first.
        int integServiceSts = ZDBPaymentCache.getUserPlanLimits(zuId,req).getZServiceStatus(integService);

        logger.log(Level.INFO, "ZServise initial status for ZUID {0}, CreatedByService {1} : {2}", new Object[] {zuId, createdByService, integServiceSts });
        ZDBPackageAccessUtil.invokeInNewTransaction(callback -> {
            ZServiceIntegUtil.addZServiceEntry(zuId,integService,1, null );
            logger.log(Level.INFO, "ZServise status changed for ZUID {0}, CreatedByService {1} : {2}", new Object[] {zuId, createdByService, 1 });
            return true;
        }, null);

        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                //If integ service of this user not enabled before and user plan is free plan, then start integrated plan trail
                if(integServiceSts == 0 && ZDBPaymentAPI.isFreePlan(zuId, req) ) {
                    ZDBPaymentUtil.enableTrialForIntegUser( planIdx, integService, zuId, req, extendedTrail );
                    logger.log(Level.INFO, "Trial Enabled for ZUID {0}, CreatedByService {1}", new Object[] {zuId, createdByService });
                }
                return true;
            }
        }, null);
    }

    /**
     * Sends the welcome mail at most once per user. It returns early when zdb.stop.welcome_mailer
     * is "true" or WELCOME_MAIL_SENT is already "true" in any case. It then sets the prop in a new
     * transaction after a successful send.
     */
    public static void sendWelcomeMail( ZDBRequest req, String emailId) throws Exception {
        Boolean skipWelcomeMailer = "true".equals(ZDBGlobalSettings.get("zdb.stop.welcome_mailer", "false"));
        if(skipWelcomeMailer){
            return;
        }

        Long userZuId = ZDBZIDUtil.getZUIDFromEmailId(emailId);
        String welMailSent = ZDBUserProps.getUserProp("WELCOME_MAIL_SENT", userZuId);
        if(welMailSent != null && welMailSent.equalsIgnoreCase("true")) {
            return;
        }
        ZDBDomainMap dm = req.getDomainMap();        
        String mgrMailId = I18NAPI.g(req,"zrpt.domain.manager_mail_id");
        String subject = dm.getWelcomeMailSub(req);
        String message = dm.getWelcomeMailContent(req);

        // Stays null if the IAM lookup fails; the other-region check below then never matches.
        String country = null;
        try {
            User user = ZDBZIDUtil.getIamUser(emailId);
            country = user.getCountry();
        }
        catch (Exception e){
             logger.log(Level.INFO, "Fetching country for region separation failed with message :: " + e.getMessage());
        }
        String auGridSeparation = ZDBGlobalSettings.get("salescrm.welcome.mail.au.region.separation","false");
        String serverUrl = ZDBGeneralUtil.getAnalyticsServerUrl();
        String otherRegions = ZDBGlobalSettings.get("zdb.welcome_mail.other_regions");

        // The AU check runs first, so an AU-server request never uses the other-region content. It
        // requires the separation setting to be "true" and the server URL to equal au.server.url.
        if(auGridSeparation.equalsIgnoreCase("true") && serverUrl.equals( ZDBGlobalSettings.get("au.server.url","") )) {
            mgrMailId = I18NAPI.g( req, "zrpt.domain.au_region_manager_mail_id" );
            message = dm.getWelcomeMailContentForAURegion(req);
        }
        else if(otherRegions !=null && country != null && otherRegions.indexOf("#"+country+"#")>= 0){
            mgrMailId = I18NAPI.g( req, "zrpt.domain.other_region_manager_mail_id" );
            message = dm.getWelcomeMailContentForOtherRegion(req);
        }


        // Returning here leaves WELCOME_MAIL_SENT unset.
        if(mgrMailId == null) { // manager mail id is not defined for this product
            return;
        }
        
        try {         
        	// If the send throws, the prop update is skipped and the error is only logged, so a
        	// later call tries again.
        	ZDBMailUtil.send(subject, message, emailId, mgrMailId, mgrMailId, true, false, null, "system_generated", req.getDomainName(), req.getZSOID());
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBUserProps.updateUserProp("WELCOME_MAIL_SENT", "true", userZuId);
                    return true;
                }
            }, null);
        } catch(Exception e) {
            RequestLogUtil.logException(req, e, false);
        }
    }

    /**
     * Returns false for public users and for users whose ZAID has a domain name. Otherwise it
     * returns true while ZR_SERVICE_USED is "false" in any case, or unset, since unset defaults to
     * "false".
     */
    public static boolean isFirstSignIn(ZDBRequest req) throws Exception {
        User user = ZDBZIDUtil.getIamUser(req.getZUID());
        String domainName = ZDBDomainAPI.getDomainNameFromZAID(user.getZaid());
        if (!ZDBSecurityAPI.isPublicUser() && domainName == null) {
            return "false".equalsIgnoreCase(ZDBUserProps.getUserProp("ZR_SERVICE_USED", req, "false"));
        }
        return false;
    }

    /**
     * Counts the user's created databases with the integration services excluded; the first value
     * of the named query is cast to Long.
     */
    public static long getCreatedDBCount(Long zuId) throws Exception {
        List<String> serviceToBeExcluded = ZDBMetaDataAPI.integServiceList();
        String createddbcountsql = SQLQueryAPI.getSQLString("ZDBGetCreatedDatabasesCount",new Object[][]{{"ZUID", zuId},{"SERVICELIST",serviceToBeExcluded}});
        return (Long)SQLQueryAPI.getFirstValue(createddbcountsql, null);
    }

    /**
     * Enables the shared-to-me list only for users with no created databases and at least one
     * shared database. ZUID -20 returns false before any query. Examples: created 0 and shared 3
     * gives true; created 2 gives false without counting shared databases.
     */
    public static boolean checkIfSharedToMeEnabled(ZDBRequest req) throws Exception
    {
    	Long zuId = req.getZUID();
    	if(zuId == -20L) {
            return false;    		
    	}
        long createdDatabasesCount = getCreatedDBCount(zuId);
        req.setAttribute("CREATEDDATABASESCOUNT", createdDatabasesCount);
        // With exactly one created database, its id is stored as CREATEDDBID. The method still
        // returns false below, because the count is above zero.
        if(createdDatabasesCount == 1) {
        	
        	        String createddbs = SQLQueryAPI.getSQLString("ZDBGetDBIDSForTheUser", new Object[][]{{"ZUID", zuId},{"SERVICELIST",ZDBMetaDataAPI.integServiceList()}});
                    long createdDBID = (long) SQLQueryAPI.getFirstValue(createddbs, null);                    
                    req.setAttribute("CREATEDDBID",createdDBID);
                    
        }
        if (createdDatabasesCount > 0) {
            return false;
        }
        long sharedDatabasesCount =  getSharedDatabaseCount(zuId,req);        
        if (sharedDatabasesCount > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Caches the count per request in SHARED_DATABASE_COUNT, so repeat calls on the same request
     * skip the query. The query runs through an RptSQLAdapter built on the share-info namespace
     * constant.
     */
    public static long getSharedDatabaseCount(long zuId, ZDBRequest req) throws Exception
    {
    	Object sharedDbCntObj = req.getAttribute("SHARED_DATABASE_COUNT");
    	if(sharedDbCntObj != null) {
    		return (long) sharedDbCntObj;
    	}
    	
        String shareddbcountsql = SQLQueryAPI.getSQLString("ZDBGetSharedDatabasesCount", new Object[][]{{"ZUID", zuId}});
        long sharedDatabasesCount = (long) SQLQueryAPI.getFirstValue(shareddbcountsql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        req.setAttribute("SHARED_DATABASE_COUNT", sharedDatabasesCount);
        
        return sharedDatabasesCount;
    }

    /**
     * True only when every condition holds: trial status 0, TRIAL_EXTENDED not "2" (default "0"),
     * a free plan with zero cost per term, a non-custom domain, a database the check allows
     * showing, no ZohoOne org redirect, no CRM Plus portal, and the provider allows the extend
     * dialog. The && chain stops at the first false check.
     */
    public static boolean isTrialEnded(long zuId, ZDBRequest req) throws Exception {
        boolean isPaidCust = ZDBPaymentAPI.getUserCostPerTerm(zuId, req) > 0;
        boolean trialEnded = ZDBTrialUser.getUserTrialStatus(zuId, req) == 0 && !ZDBUserProps.getUserProp("TRIAL_EXTENDED", req, "0").equals("2")
                            && ZDBPaymentAPI.isFreePlan(zuId, req) && !isPaidCust && !req.getDomainMap().isCustomDomain() && ZDBPaymentAPI.canShowIfUserHasDatabase(zuId) && !ZohoOneHandlerUtil.canRedirectZohoOneOrgPage(zuId) && !ZohoBundleHandlerUtil.isCRMPlusPortal(zuId, req)
                            && ZDBSecurityProvider.canShowTrialExtendDialog(req);

        return trialEnded;
    }
    
    /**
     * Sends a pending signup event for users who pass the same public-user and domain checks as
     * isFirstSignIn. It acts only when SIGNUPDATAPUSHINMICS is "false" in any case. After a
     * successful push it deletes the prop, so the push happens once; a failed push leaves the prop
     * in place, so a later call tries again.
     */
    public static void pushMicsDataForNewSignup(HttpServletRequest request) throws Exception
    {
    	ZDBRequest req = new ZDBRequestHttpImpl(request);
        long zuid = req.getZUID();
        User user = ZDBZIDUtil.getIamUser(zuid);
        String domainName = ZDBDomainAPI.getDomainNameFromZAID(user.getZaid());
        if (!ZDBSecurityAPI.isPublicUser() && domainName == null) {
            boolean micsDataNotPushed = "false".equalsIgnoreCase(ZDBUserProps.getUserProp("SIGNUPDATAPUSHINMICS", zuid));
            if (micsDataNotPushed) {
                try {
                    String referrer = request.getHeader("referer");
                    logger.log(Level.FINEST, "REFERER: {0}", referrer);
                    referrer = referrer != null ? referrer : "Unknown"; 
                    JSONObject paramInfo = new JSONObject();
                    paramInfo.put("REFERER", referrer); 
                    logger.log(Level.INFO, "INTEG USERS - ADDING SIGNUP INFO FOR ZUID : {0}", zuid);
                    APIFactoryProvider.getFeatureTrakerAPI().addCurrentReq(request, "/NewSignup", paramInfo); 
                    ZDBUserProps.deleteUserProps("SIGNUPDATAPUSHINMICS", zuid);
                }
                catch (Exception e) { 
                	logger.log(Level.SEVERE, "Error while adding integ users signup information with error: ", e);
                  }
            }
        }
    }
}
