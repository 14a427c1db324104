/*
 * Builds the configuration JSON that a browser page receives, from per-request state, domain
 * branding, user properties, payment and trial status, and build settings.
 * initalizeCommonInfoToRequest has to run first: it works out a few flags and stores them as
 * request attributes (ZUID, DOMAINMAP, ISCUSTOMDOMAIN, ISPUBLICUSER, ISREQFROMHOMEPAGE,
 * STANDALONE, INTEGRATIONMODE). The common client, user and build methods and the Reports client
 * and user methods read those attributes back, so calling any of them earlier fails with a
 * NullPointerException. The add methods come in security, client, user and build groups, as a
 * common set plus Reports and OP variants, and all of them write into the same JSONObject that the
 * caller owns. Several keys are written by more than one method, and because JSONObject.put
 * replaces an existing value, the method called last decides what the page sees.
 */
package com.adventnet.zoho.db.home;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.wms.api.WmsApi;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.DataSheetController;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.IntegrationAPIAction;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.db.zohoone.ZohoOneHandlerUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.framework.mobiledevice.MobileDeviceUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ZRSClientJSONConstructorUtil {

    /**
     * Key looked up in ZDBGlobalSettings for the creator-plus server URL; used only when
     * configuration-based lookup is unavailable (see addReportsUserRelatedInfoToJSON).
     */
    public static final String CREATOR_PLUS_DOMAIN_APPPROP = "creatorplus.server.url";
    public static final String CREATOR_PLUS_DOMAIN_CONFIG = "creatorplus.internal.domain";

    /**
     * Computes the per-request flags once and stores them as request attributes, so the later add
     * methods share one consistent view of the request. The userDoesNotHaveSchema argument is
     * accepted but not read here.
     */
    public static void initalizeCommonInfoToRequest(ZDBRequestHttpImpl req, boolean userDoesNotHaveSchema) throws Exception {

        // A missing ISHOME attribute means the request is not a home page request; when the
        // attribute is present it must be a Boolean, or the cast throws ClassCastException.
        boolean isHomePageReq = Boolean.FALSE;
        if(req.getAttribute("ISHOME") != null){
            isHomePageReq = (Boolean) req.getAttribute("ISHOME");
        }

        // Home page requests are never standalone. Any other request is standalone when it has no
        // DBID parameter or has STANDALONE=true. For example, a request with DBID set and no
        // STANDALONE parameter yields false, while one without DBID yields true whatever
        // STANDALONE says.
        boolean standAlone = isHomePageReq ? Boolean.FALSE : req.getParameter("DBID") == null || req.getBooleanParam("STANDALONE", Boolean.FALSE);
        boolean isPublicUser = ZDBSecurityAPI.isPublicUser();
        boolean integrationMode = isHomePageReq ? Boolean.FALSE : Boolean.FALSE;

        // The domain map is fetched once here and shared through the DOMAINMAP attribute, so every
        // later method reads branding from the same instance.
        ZDBDomainMap dm = req.getDomainMap();
        boolean isCustomDomain = dm.isCustomDomain();

        // Every attribute set below is read back with a cast and unboxing by the add methods, so
        // none of these lines may be dropped without also changing those readers.
        req.setAttribute("ZUID", ZDBSecurityAPI.getZUID());
        req.setAttribute("DOMAINMAP", dm);
        req.setAttribute("ISCUSTOMDOMAIN", isCustomDomain);
        req.setAttribute("ISPUBLICUSER", isPublicUser);
        req.setAttribute("ISREQFROMHOMEPAGE", isHomePageReq);
        req.setAttribute("STANDALONE", standAlone);
        req.setAttribute("INTEGRATIONMODE", integrationMode);

    }


    /**
     * Sends the page the CSRF cookie value and the name of the request parameter that must carry
     * it, so that the client can echo the token on later state-changing calls. It reads only the
     * raw servlet request, so it does not depend on initalizeCommonInfoToRequest.
     */
    public static void addCommonSecurityInfoToJSON(JSONObject responseJSON, ZDBRequestHttpImpl req, boolean userDoesNotHaveSchema) throws Exception {

        HttpServletRequest request = req.request;

        String csrfToken = SecurityUtil.getCSRFCookie(request);
        String csrfParamName = SecurityUtil.getCSRFParamName(request);

        responseJSON.put("CSRFTOKEN", csrfToken);
        responseJSON.put("CSRFPARAM", csrfParamName);

    }


    /**
     * Fills in page-chrome settings: browser and device flags, the workspace name and description,
     * copy-workspace and admin links, and branding from the domain map. It relies on the
     * attributes set by initalizeCommonInfoToRequest and reads them with unboxing casts, so a
     * missing ZUID, ISREQFROMHOMEPAGE, ISPUBLICUSER or STANDALONE attribute throws
     * NullPointerException.
     */
    public static void addCommonClientRelatedInfoToJSON(JSONObject responseJSON, ZDBRequestHttpImpl req, boolean userDoesNotHaveSchema) throws Exception {

        String userAgent = req.getHeader("user-agent");
        // Matches only user agents that contain the MSIE token; a null header counts as not IE.
        boolean isIE = userAgent != null && userAgent.indexOf("MSIE") > -1;
        HttpServletRequest request = req.request;

        long zuId = (Long) req.getAttribute("ZUID");

        ZDBDomainMap dm = (ZDBDomainMap) req.getAttribute("DOMAINMAP");

        boolean isHomePageReq = (Boolean) req.getAttribute("ISREQFROMHOMEPAGE");
        boolean isPublicUser = (Boolean) req.getAttribute("ISPUBLICUSER");
        boolean isStandAlone = (Boolean) req.getAttribute("STANDALONE");
        Boolean isCustomDomain = (Boolean) req.getAttribute("ISCUSTOMDOMAIN");

        // The downgrade summary lookup is skipped for public users and for users without a schema,
        // and the result is then false. Only the remaining users trigger the payment API call.
        boolean showSmryDlg = userDoesNotHaveSchema || isPublicUser ? Boolean.FALSE : ZDBPaymentAPI.getDowngradeSumDlgStatus(zuId, req);

        boolean isMobileDevice = MobileDeviceUtil.isMobileDevice(req);
        boolean isIOS = MobileDeviceUtil.isIosDevice(request);
        boolean isAndroid = MobileDeviceUtil.isAndroidDevice(request);
        // These are inline HTML style attributes meant for templates, not booleans. On a home page
        // nothing is hidden. Elsewhere, a public user or a standalone page gets
        // style='display:none', and any other case gets an empty string.
        String hideOnStandAlone = isHomePageReq ? "" : (isPublicUser || isStandAlone) ? "style='display:none'" : "";
        String hideOnNotLoggedIn = isPublicUser ? "style='display:none'" : "";

        String dbName = "";
        String dbDesc = "";
        // DBID is optional, so dbId is null on pages without one. DBID is also written to the JSON
        // as an empty string in that case.
        Long dbId = req.getOptionalLongParam("DBID");
        // On non-home pages the cached DBConfig supplies the workspace details array, from which
        // index 1 is taken as the name and index 2 as the description. Home pages keep both as
        // empty strings.
        if (!isHomePageReq) {
            DBConfig config = ZDBCacheAPI.getDBConfig(dbId, req);
            Object[] dbDet = config.getDBDetails();
            dbName = (String) dbDet[1];
            dbDesc = (String) dbDet[2];
        }
        // The copy-workspace menu item is looked up only for a non-home, non-standalone page;
        // otherwise it stays empty, which also turns SHOWCOPYDBLINK off.
        String cpDBItem = (isHomePageReq || isStandAlone) ? "" : DataSheetController.getCopyDBMItem(dbId, req);
        Boolean showCopyDBLink = !isHomePageReq && !cpDBItem.isEmpty() && !ZDBUtil.IS_DEMO;
        // Both branches of this choice yield an empty string, so the take-over link is always
        // empty and the next line sets ENABLEADMINTAKEOVERLINK to display: none on every path.
        String adminTakeOverLink = (isStandAlone || isHomePageReq) ? "" : "";
        String showAdminTakeOverLink = isHomePageReq ? "display: none" : (adminTakeOverLink.isEmpty()) ? "display: none" : "";

        // The header stays visible only when the domain map's header option is exactly 1; any
        // other value produces the hide style.
        String hideOnHeaderOpt = dm.getHeaderOpt(req) == 1 ? "" : "style='display:none'";
        boolean isNLPAllowedForUser = ZDBSecurityProvider.isAllowedNLPUser(req);

        /* Common */
        responseJSON.put("ISIE", isIE);
        responseJSON.put("DBID", dbId != null ? dbId.toString() : "");
        responseJSON.put("ISNLPALLOWEDFORUSER", isNLPAllowedForUser);
        responseJSON.put("ENABLESUBSCRIPTIONLLINK", dm.isEnableSubsLink(req));
        responseJSON.put("ENABLEFEEDBACKLINK", dm.isEnableFBackLink());
        responseJSON.put("ENABLEHELPLINK", dm.isEnableHelpLink());
        responseJSON.put("HEADERSIGNINTEXT", dm.getHeaderSin(req));
        responseJSON.put("HELPLINKTIP", dm.getHeaderHelp(req));
        responseJSON.put("ENABLESIGNOUTLINK", dm.isEnableSoutLink());
        responseJSON.put("SUBSCRIPTIONTEXT", dm.getHeaderSubs(req));
        responseJSON.put("ISSTANDALONE", isStandAlone);
        responseJSON.put("CPDBITEM", cpDBItem);
        responseJSON.put("SHOWCOPYDBLINK", showCopyDBLink);
        responseJSON.put("SHOWZRLINKS", dm.showZRLinks());
        // SAS builds read the demo workspace id from global settings and other builds read it from
        // a system property. Both fall back to the same literal when the setting is absent.
        responseJSON.put("DEFAULTDEMOWORKSPACE", ZDBUtil.IS_SAS_BUILD ? ZDBGlobalSettings.get("demo.database.dbid","4000000037680") : ZDBUtil.getZdbSysProbValue("Super_Store_Sales_SampleDB_DBID", "4000000037680")); //No I18N
        responseJSON.put("ADMINTAKEOVERLINK", adminTakeOverLink);
        responseJSON.put("ENABLEADMINTAKEOVERLINK", showAdminTakeOverLink);
        responseJSON.put("SHOWLIVECHAT", ZDBGlobalSettings.showLiveChat(zuId,req));
        responseJSON.put("DOMAINHEADERHOME", dm.getHeaderHme(req));
        responseJSON.put("ENABLEHOMELINK", dm.isEnableHmeLink());
        responseJSON.put("DOMAINURL", dm.getLogoLinkURL(req));
        responseJSON.put("DOMAINLOGO", dm.getUserLogo(req));
        responseJSON.put("DOMAINLOGOWHITE", dm.getWhiteProductLogo(req));
        responseJSON.put("HEADERZAPPS", dm.getHeaderZApps(req));
        responseJSON.put("PRODUCTICON", dm.getProductIcon(req));
        responseJSON.put("HEADERWHATSNEWTEXT", dm.getHeaderWhtNew(req));
        responseJSON.put("SHOWMAKEDBPUBLIC", ZDBUtil.SHOW_MAKE_DB_PUBLIC);
        responseJSON.put("SHOWDGSMRYDLG", showSmryDlg);
        responseJSON.put("ISMOBILEDEVICE", isMobileDevice);
        // The client picks its landing view from this key: home page requests get ZDBHome and any
        // other request gets ZDBDataSheetView.
        responseJSON.put("LANDINGPAGE", isHomePageReq ? "ZDBHome" : "ZDBDataSheetView");
        // STANDALONE repeats the value already sent as ISSTANDALONE, read again from the request
        // attribute.
        responseJSON.put("STANDALONE", (Boolean) req.getAttribute("STANDALONE"));
        responseJSON.put("INTEGRATIONMODE", (Boolean) req.getAttribute("INTEGRATIONMODE"));
        responseJSON.put("FAVICONURL", dm.getFavIcon(req));
        responseJSON.put("HIDEONSTANDALONE", hideOnStandAlone);
        responseJSON.put("HIDEONNOTLOGGEDIN", hideOnNotLoggedIn);
        responseJSON.put("DBNAME", dbName);
        responseJSON.put("DBDESC", dbDesc);
        responseJSON.put("HIDEONHEADEROPT", hideOnHeaderOpt);
        responseJSON.put("ISIOS", isIOS);
        responseJSON.put("ISANDROID", isAndroid);
        responseJSON.put("PRODUCTNAME", dm.getProductName(req));
        responseJSON.put("ISSOLUTIONCUSTOMDOMAIN", ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain());
        responseJSON.put("ZIANAME", dm.getZiaName(req));
        responseJSON.put("DEMODATABASE", ZDBGlobalSettings.get("demo.database.dbid","4000000037680"));
        responseJSON.put("ENABLEZAPPSLINK", dm.isEnableZAppsLink());
        responseJSON.put("WMSJSURL", WmsApi.getJSURL("wmsbar.js"));
        responseJSON.put("WMSCSSURL", WmsApi.getCSSURL("wmsbar.css"));
        responseJSON.put("ZIASEARCHURLPATH", AppResources.getProperty("zia.search.url.path"));
        responseJSON.put("HOMETAB", ZDBUserProps.getUserProp("HOMETAB",req,"databases"));
        responseJSON.put("WORKSPACEREADMORELINK", ZDBGlobalSettings.get("zrs.workspace.readmorelink"));
        // SUBFOLDERENABLED is only added for non-home pages, so on a home page the key is absent
        // from the JSON rather than set to false.
        if (!isHomePageReq) {
            responseJSON.put("SUBFOLDERENABLED", ZDBGlobalSettings.isZASubFolEnabled(zuId, dbId, req));
        }

    }

    /**
     * Adds the signed-in user's identity, plan and trial status, domain flags, onboarding and tour
     * state, and the workspace to redirect to from the home page. It also writes the trial-ended
     * details into request attributes for later page rendering. It needs ZUID, ISPUBLICUSER,
     * STANDALONE, INTEGRATIONMODE, ISCUSTOMDOMAIN, DOMAINMAP and ISREQFROMHOMEPAGE from
     * initalizeCommonInfoToRequest.
     */
    public static void addCommonUserRelatedInfoToJSON(JSONObject responseJSON, ZDBRequestHttpImpl req, boolean userDoesNotHaveSchema) throws Exception {

        long zuId = (Long) req.getAttribute("ZUID");
        boolean isPublicUser = (Boolean) req.getAttribute("ISPUBLICUSER");
        // A customer counts as paid only when the user is neither on the free plan nor a trial
        // user. Public users and users without a schema are reported as unpaid without any payment
        // lookup.
        boolean isPaidCust = isPublicUser || userDoesNotHaveSchema ? Boolean.FALSE : !ZDBPaymentAPI.isFreePlan(zuId, req) && !ZDBTrialUser.isTrialUser(zuId,req);
        // trialEnded is forced to false for public and schema-less users, so the whole trial-ended
        // block below runs only for signed-in users who have a schema.
        boolean trialEnded = isPublicUser || userDoesNotHaveSchema ? Boolean.FALSE : ZDBHomeController.isTrialEnded(zuId,req);

        boolean isStandAlone = (Boolean) req.getAttribute("STANDALONE");
        boolean isIntegMode = (Boolean) req.getAttribute("INTEGRATIONMODE");

        ZDBDomainMap dm = (ZDBDomainMap) req.getAttribute("DOMAINMAP");

        boolean isDMAdmin = ZDBDomainAPI.isDMAdmin(req);
        boolean isWhiteLabelAdmin = ZDBDomainAPI.isClientPortalAdmin(zuId,req);
        boolean isCustomDomain = (Boolean) req.getAttribute("ISCUSTOMDOMAIN");
        boolean isZohoDomain = dm.isZoho();
        boolean isFujiDomain = dm.isFuji();
        boolean isBaihuiDomain = dm.isZohoCN();
        boolean isEUDomain = dm.isZohoEU();
        boolean isDomainAvailable = dm.isDomainAvailable();

        String emailID = ZDBSecurityAPI.getEmailId();
        // Calendar.getInstance() uses the server JVM's default time zone, so TIMEZONE shows the
        // server's short standard-time name, not a per-user setting.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        String dispTimeZone = timeZone.getDisplayName(false, TimeZone.SHORT);
        String iamURL = ZDBUtil.getIAMServerPathFromRequest(req,true);
        boolean isLogoRebrand = dm.isRebrandLogoPresent();
        String customDlgId = ZDBGlobalSettings.getCustomDlgId(zuId, req);

        // This block runs only when the trial has ended. It prepares the data for the
        // trial-extension dialog and mirrors it into request attributes so that code rendering the
        // page later can read the same values.
        if(trialEnded){
            Boolean isThirtyDaysTrial = ZDBPaymentAPI.thirtyDaysTrialNeeded(zuId);
            // Element 0 of the trial details is cast to Long and read as epoch milliseconds. It is
            // formatted as an abbreviated month, a day without a leading zero and a four-digit
            // year, using the JVM default locale and time zone.
            String trialEndDate = new SimpleDateFormat("MMM d, yyyy").format(new Date((Long) ZDBTrialUser.getTrialUserDetails(zuId, req)[0]));
            Boolean trialExtendDialog = ZDBUserProps.getUserProp("TRIAL_EXTENDED", req, "0").equals("0");
            // The count of how often the extension dialog has been shown is stored as a string
            // user property. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            String dlgShownCountUserProp = ZDBUserProps.getUserProp("NO_OF_EXTND_DLG_SHOWN",req,"0");
            int dlgShownCount = Integer.parseInt(dlgShownCountUserProp);
            // The checkbox appears only once the dialog has already been shown twice. For example,
            // the stored count goes 0 to 1, then 1 to 2, and on the third ended-trial request the
            // code reads 2, shows the checkbox and stops incrementing.
            Boolean canShowChkbox = (dlgShownCount >= 2);
            if(!canShowChkbox){
                ZDBUserProps.updateUserPropInTxn("NO_OF_EXTND_DLG_SHOWN", dlgShownCount+1+"",zuId, req);
            }
            responseJSON.put("TRIAL_END_DATE", trialEndDate);
            responseJSON.put("IS_THIRTY_DAYS_TRIAL", isThirtyDaysTrial);
            responseJSON.put("TRIAL_EXTEND_DIALOG", trialExtendDialog);
            responseJSON.put("CAN_SHOW_CHKBOX",canShowChkbox);
            req.setAttribute("TRIAL_END_DATE", trialEndDate);
            req.setAttribute("IS_THIRTY_DAYS_TRIAL", isThirtyDaysTrial);
            req.setAttribute("TRIAL_EXTEND_DIALOG", trialExtendDialog);
            req.setAttribute("CAN_SHOW_CHKBOX",canShowChkbox);
        }

        HttpServletRequest request = req.request;
        // Both suite-organisation lookups run for every caller, because the CRM-plus flags and the
        // expired or inactive branch below depend on them.
        boolean isZohoSuiteOrgUserTrialExpired = ZRSuite.isSuiteOrgUserExpiredByZuId(zuId);
        boolean isZohoOneOrgUserActive = ZohoSuiteHandlerUtil.isZohoSuiteUserActive(zuId);

        /*--Resources Common info Start--*/
        boolean isCRMPlusPortal = (request.getAttribute("ISCRMPLUSPORTAL") != null) ? (Boolean) request.getAttribute("ISCRMPLUSPORTAL") : false;
        // -1 stands in for an absent CRMPLUS_REPORTS_ADMIN_SOID attribute, so the admin-org
        // comparison further down treats a missing value as a mismatch with any real org id.
        long crmplusReportsAdminSOID = (request.getAttribute("CRMPLUS_REPORTS_ADMIN_SOID") != null) ? (Long) request.getAttribute("CRMPLUS_REPORTS_ADMIN_SOID") : -1L;
        boolean isCRMPlusUser = (request.getAttribute("ISCRMPLUSUSER") != null) ? (Boolean) request.getAttribute("ISCRMPLUSUSER") : false;
        // A CRM-plus user can access the resource only when both conditions hold: the suite user
        // is active and the suite trial has not expired. Non-CRM-plus users get false for all
        // three flags.
        boolean isCRMPlusUserActive = isCRMPlusUser ? isZohoOneOrgUserActive : false;
        boolean isCRMPlusUserTrialExpired = isCRMPlusUser ? isZohoSuiteOrgUserTrialExpired : false;
        boolean canCRMPlusUserAccessResource = (isCRMPlusUserActive) ? (!isCRMPlusUserTrialExpired) : false;

        boolean isZohoOneUser = (request.getAttribute("ISZOHOONEUSER") != null) ? (Boolean) request.getAttribute("ISZOHOONEUSER") : false;

        String dbIdForRedirection = "";

        // For an ISZOHOONEUSER user, either an expired suite trial or an inactive suite status
        // takes this branch. Any other user's shared-list flag comes from ZDBHomeController
        // instead.
        if (isZohoOneUser && (isZohoSuiteOrgUserTrialExpired || !isZohoOneOrgUserActive)) {
            /* For an expired or inactive Zoho One user, mark the shared workspace list as enabled
            * and report the created workspace count as zero
            */
            responseJSON.put("ENABLE_SHARED_DB_LIST", true);
            responseJSON.put("CREATEDDATABASESCOUNT", 0L);
        } else {
            responseJSON.put("ENABLE_SHARED_DB_LIST", ZDBHomeController.checkIfSharedToMeEnabled(req));
        }

        // Redirecting to a workspace is considered only for home page requests on non-custom
        // domains, and only when the home parameter is not true. A request carrying home=true
        // therefore always lands on the home page itself.
        if((Boolean) req.getAttribute("ISREQFROMHOMEPAGE") && (!isCustomDomain && req.getBooleanParam("home", false) == false)) { //Workspace redirection only for non custom domains

            // The candidate is the DEFAULTDB user property. An empty string means there is no
            // candidate, and every check below clears dbIdForRedirection back to empty to cancel
            // the redirect.
            dbIdForRedirection = ZDBUserProps.getUserProp("DEFAULTDB", req, ""); //Get DefaultDB

            if (!dbIdForRedirection.equals("")) {
                long dbId = Long.parseLong(dbIdForRedirection);
                // A missing status and any status other than 1 both cancel the default workspace,
                // and so does a user who neither owns it nor has any of its views shared. The null
                // check runs before the comparison so that status is never unboxed as null.
                Integer status = (Integer) ZDBMetaDataUtil.getDBStatusForId(dbId);

                dbIdForRedirection = ((status == null || status != 1) || (!ZDBSecurityAPI.isDBOwnerOrAnyViewsShared(dbId, req))) ? "" : dbIdForRedirection;
            }

            // This fallback applies only when no usable default remains and CREATEDDATABASESCOUNT
            // is exactly 1; in that case the single CREATEDDBID becomes the target. A count of 0
            // or 2 leaves the redirect empty.
            if (dbIdForRedirection.equals("") && req.getAttribute("CREATEDDATABASESCOUNT") != null && (Long) req.getAttribute("CREATEDDATABASESCOUNT") == 1) {
                dbIdForRedirection = req.getAttribute("CREATEDDBID").toString(); //If only one Workspace is available then show that Workspace
            }

            // Inside a CRM-plus portal, the target workspace's owner is resolved to the super
            // admin's org id, and that id is compared with the portal's admin org.
            if (!dbIdForRedirection.equals("") && isCRMPlusPortal) { //In CRM Plus portal prevent redirection to other portal.(Egg: from service=crmplus redirecting to CRM Plus shared to others)
                long dbIdRedirectNum = Long.valueOf(dbIdForRedirection);
                long zuidFromDBID = ZDBZIDUtil.getZUIDFromDBId(dbIdRedirectNum, req);
                long adminSoidOfZUID = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuidFromDBID);

                // The org mismatch cancels the redirect only when the request carries a
                // from_service parameter. For example, with a portal admin org of 5, an owner org
                // of 9 and from_service present, the redirect is dropped.
                if (crmplusReportsAdminSOID != adminSoidOfZUID && req.getParameter("from_service") != null) {
                    dbIdForRedirection = ""; // workspace owner's org differs from the portal's admin org
                }

                // A user who owns the target workspace but fails the CRM-plus access check is not
                // redirected into it.
                if (!dbIdForRedirection.equals("") && !canCRMPlusUserAccessResource && zuidFromDBID == zuId) {
                    dbIdForRedirection = "";
                }
            }

            // Outside the CRM-plus portal, the referer URL is inspected instead. A malformed
            // referer makes new URL throw MalformedURLException out of this method.
            if(!dbIdForRedirection.equals("") && !isCRMPlusPortal) { //In Resources prevent redirection to CRM Plus portal( Egg: ref=zrs&src=header redirection to CRM Plus portal)
                // Check the referer's from_service and soid params against the workspace owner's org
                String referer = req.getHeader("referer");
                if (referer != null) {
                    URL refererURL = new URL(referer);
                    String queryString = refererURL.getQuery();
                    if (queryString != null) {
                        String fromServiceVal = "", key = "";

                        Long soidVal = null;
                        // The query string is split on '&' and each key is compared
                        // case-insensitively. Values are taken as raw text without URL decoding, a
                        // repeated key keeps its last value, and a non-numeric soid throws
                        // NumberFormatException.
                        String[] params = queryString.split("&");
                        for (String param : params) {
                            if(!param.isEmpty() && param.indexOf('=') > -1){
                                key = param.substring(0, param.indexOf('='));                         
                                if(key.equalsIgnoreCase("from_service")){
                                    fromServiceVal = param.substring(param.indexOf('=') + 1);
                                } else if(key.equalsIgnoreCase("soid")){
                                    soidVal = Long.valueOf(param.substring(param.indexOf('=') + 1));
                                }
                            }
                        }

                        // For example, a referer query of from_service=crmplus&soid=42 whose
                        // target workspace belongs to an owner with admin org 7 cancels the
                        // redirect. A matching org, or any other from_service value, keeps it.
                        if (fromServiceVal.equalsIgnoreCase("crmplus") && soidVal != null) {
                            long dbIdRedirectNum = Long.valueOf(dbIdForRedirection);
                            long zuidFromDBID = ZDBZIDUtil.getZUIDFromDBId(dbIdRedirectNum, req);
                            long adminSoidOfZUID = ZDBServiceOrgAPI.getSuperAdminsZsoid(zuidFromDBID);

                            if (adminSoidOfZUID != soidVal) {
                                dbIdForRedirection = ""; // workspace owner's org differs from the referer's soid
                            }
                        }
                    }
                }

            }

        }

        // DBIDFORREDIRECTION is always written, with an empty string meaning no redirect; this
        // also covers requests that skipped the redirection checks.
        responseJSON.put("DBIDFORREDIRECTION", dbIdForRedirection);
        /*--Resources common info  End--*/

        responseJSON.put("ZUID",zuId);
        responseJSON.put("EMAILID", emailID);
        // The photo URL is the IAM server path followed by /file?t=user&ID=<zuid>&fs=thumb. For
        // example, zuId 12 produces .../file?t=user&ID=12&fs=thumb.
        responseJSON.put("USERPROFILEPHOTO",iamURL + "/file?t=user&ID=" + zuId + "&fs=thumb");
        responseJSON.put("USERFULLNAME",ZDBSecurityAPI.getFullName());
        responseJSON.put("IAMURL",iamURL);
        responseJSON.put("TIMEZONE",dispTimeZone);
        // Public and schema-less users are reported as not trial-eligible without a call to
        // ZDBTrialUser.
        responseJSON.put("ISTRIALALLOWED",userDoesNotHaveSchema || isPublicUser ? Boolean.FALSE : ZDBTrialUser.isTrialAllowed(zuId, req));
        responseJSON.put("ISCRMULTIMATEUSER", IntegrationAPIAction.isCRMUltimateUser(zuId,req));
        responseJSON.put("CANSHOWGETTINGSTARTDLG", Boolean.valueOf(ZDBUserProps.getUserProp("CANSHOWGETTINGSTARTDLG", req, "false")));
        responseJSON.put("CANSHOWGSDLGMOBILE", Boolean.valueOf(ZDBUserProps.getUserProp("CANSHOWGSDLGMOBILE", req, "true")));
        responseJSON.put("ISFIRSTSIGNIN", isFirstSignIn(req));
        responseJSON.put("ISBUSINESSDASHBOARDSIGNUP", req.getAttribute("IS_BUSINESSDASHBOARD_PAGE_SIGNUP") != null ? (Boolean)req.getAttribute("IS_BUSINESSDASHBOARD_PAGE_SIGNUP") : false);
        // If the IS_DIRECT_SIGNUP attribute is absent, null is passed to put, and org.json's
        // JSONObject.put removes the key instead of storing a null value.
        responseJSON.put("ISDIRECTSIGNUP", req.getAttribute("IS_DIRECT_SIGNUP") != null ? (Boolean) req.getAttribute("IS_DIRECT_SIGNUP") : null);
        responseJSON.put("ZDB_MAIN_TITLE", dm.getHmePgBrowserTxt(req));
        responseJSON.put("ISPAIDCUSTOMER", isPaidCust);
        responseJSON.put("PLANNAME", ZDBPaymentAPI.getUserPlanName(zuId,req));
        responseJSON.put("ISPUBLICUSER", isPublicUser);
        responseJSON.put("CURRENTTHEME", ZDBUserProps.getUserProp("THEME", req,"dark_theme3"));
        // The logout URL is built as the reports context name, then the servlet context path, then
        // /login/logout.jsp?serviceurl= and the configured redirect URL, inserted without
        // encoding. When no redirect URL is configured the parameter is left empty, and public
        // users get an empty LOGOUTURL.
        responseJSON.put("LOGOUTURL", isPublicUser ? ""
                : req.getReportsContextName() + req.request.getContextPath() + "/login/logout.jsp?serviceurl="+(AppResources.getProperty("zdb.logout.redirect.url") != null ? AppResources.getProperty("zdb.logout.redirect.url") : ""));
        responseJSON.put("TRIALEXPIRED", trialEnded);
        responseJSON.put("ISTRIALUSER", isPublicUser ? Boolean.FALSE : ZDBTrialUser.isTrialUser(zuId,req));
        // Both branches are cast to Object so that the conditional yields a Boolean false for
        // public users and the day count for everyone else, instead of the compiler trying to
        // reconcile the two types.
        responseJSON.put("REMAININGTRIALPERIOD", isPublicUser ? (Object) Boolean.FALSE : (Object) ZDBTrialUser.getRemainingTrialDays(zuId,req));
        responseJSON.put("ISDMADMIN", isDMAdmin);
        responseJSON.put("ISWHITELABELADMIN", isWhiteLabelAdmin);
        responseJSON.put("ISCUSTOMDOMAIN", isCustomDomain);
        responseJSON.put("ISZOHODOMAIN", isZohoDomain);
        responseJSON.put("ISFUJIDOMAIN", isFujiDomain);
        responseJSON.put("ISBAIHUIDOMAIN", isBaihuiDomain);
        responseJSON.put("ISEUDOMAIN",isEUDomain);
        responseJSON.put("ISDOMAINAVAILABLE", isDomainAvailable);
        responseJSON.put("ISDOMAINREBRANDED", ZDBDomainAPI.isRebranded(req));
        responseJSON.put("SUPPORTMAILID", ZDBDomainAPI.getSupportMailId(req));
        responseJSON.put("SUPPORTNUMBER", ZDBDomainAPI.getContactNumber(req));
        responseJSON.put("ISUSERPHOTOPRESENT", (ZDBSecurityAPI.hasContactImage(zuId)));
        responseJSON.put("isLogoRebrand", isLogoRebrand);
        responseJSON.put("showTLSWarningMsg", ZDBGlobalSettings.checkTLSVersion(req.request));
        responseJSON.put("ISPAGETOURENABLED",ZDBGlobalSettings.isPageTourEnabled(Long.valueOf(zuId),req));
        responseJSON.put("HOMETOURSTATUS",ZDBUserProps.getUserProp("HOME_TOUR",req,"0"));
        responseJSON.put("EXPLORERTOURSTATUS",ZDBUserProps.getUserProp("EXPLORER_TOUR",req,"0"));
        responseJSON.put("ISZIAHOTSPOTENABLED", ZDBGlobalSettings.isHotspotEnabled(Long.valueOf(zuId),"zia",req));
        // The Zia hotspot, like SHOWWELCOMEDLG below, is driven by a string user property:
        // CANSHOWZIAHOTSPOT is true only while ZIA_HOTSPOT is still 0, and SHOWWELCOMEDLG is true
        // only when the property equals 1.
        responseJSON.put("CANSHOWZIAHOTSPOT", ZDBUserProps.getUserProp("ZIA_HOTSPOT",req,"0").equals("0"));
        responseJSON.put("ISDATEASDATEENABLE", ZDBGeneralUtil.isDateAsDateEnabled());
        responseJSON.put("SHOWWELCOMEDLG", ZDBUserProps.getUserProp("SHOWWELCOMEDLG", req, "0").equals("1")); //No i18N
        responseJSON.put("IS_IMPORTTDATA_BTN_DISABLED", ZDBUtil.IS_IMPORTTDATA_BTN_DISABLED);
        responseJSON.put("SHOWNCUSTOMPOPUP", !customDlgId.equals(""));
        responseJSON.put("CUSTOMPOPUPCONTENT", customDlgId.equals("") ? "" : ZDBGlobalSettings.getCustomPopupInfo(customDlgId));
        responseJSON.put("DISABLEFEEDBACK", AppResources.getBoolean("feedback.disable"));

        // Add hotspot urls if ZIA HOTSPOT is enabled
        if(ZDBGlobalSettings.isHotspotEnabled(zuId, "zia", req)){
        	responseJSON.put("HOTSPOTURLS", hotspotURLs(req));
        }
    }


    /**
     * Adds build and deployment settings: build-type flags, paths and hashed resource URLs, server
     * URLs from the domain map, integration options and lazy-load snippets. It needs the DOMAINMAP
     * attribute, because a null map makes the getServerURL call throw NullPointerException.
     */
    public static void addCommonBuildRelatedInfoToJSON(JSONObject responseJSON, ZDBRequestHttpImpl req) throws Exception {

        boolean isDev = ZDBContentCacheServlet.ISDEVELOPMENTMODE;
        String reqScheme = req.getScheme();
        String contextPath = req.request.getContextPath();
        String jsPath = FilesListUtil.getJSPath(req);
        String commonThemeDir = FilesListUtil.getThemeDir(req);
        String i18nKeysURL = FilesListUtil.getHashedURL(I18NAPI.getFileNameOfI18NKeysForJS(req), req, "JS");
        String serverVersion = AppResources.getProperty("zdb.server.version");
        // Boolean.parseBoolean accepts true in any letter case and treats a missing setting,
        // through the false default, as off.
        boolean checkServerVersion = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.client.checkversion", "false"));

        ZDBDomainMap dm = (ZDBDomainMap) req.getAttribute("DOMAINMAP");

        /* Common */
        responseJSON.put("ISDEVELOPMENTMODE", isDev);
        responseJSON.put("REQUESTSCHEME", reqScheme);
        responseJSON.put("REPORTSCONTEXTNAME", req.getReportsContextName());
        responseJSON.put("CONTEXTPATH", contextPath);
        responseJSON.put("JSPATH", jsPath);
        responseJSON.put("FONTNAME", FilesListUtil.getFontName(req));
        responseJSON.put("MARKETINGNAMESPACE", ZDBSecurityConstants.MARKETINGNAMESPACE);
        responseJSON.put("ISOPBUILD", ZDBUtil.IS_ONPREMISE_BUILD);
        responseJSON.put("ISSASBUILD", ZDBUtil.IS_SAS_BUILD);
        responseJSON.put("ISOPOEMBUILD", ZDBUtil.IS_OP_OEM);
        responseJSON.put("COMMONTHEMEDIR", commonThemeDir);
        responseJSON.put("ISDEMO", ZDBUtil.IS_DEMO);
        responseJSON.put("I18NKEYS", i18nKeysURL);
        responseJSON.put("SERVERVERSION", serverVersion);
        responseJSON.put("CHECKSERVERVERSION", checkServerVersion);
        responseJSON.put("READONLYMODE", ZDBGeneralUtil.READONLYMODE);
        responseJSON.put("REPORTSSERVERURL", dm.getServerURL(req));
        responseJSON.put("REPORTSSERVERALIASURL", dm.getServerAliasURL(req));
        responseJSON.put("ZAPPSTLD", dm.getZAppsTLD());
        responseJSON.put("GADGETSSERVERURL", ZDBUtil.GADGETS_SERVER_URL);
        responseJSON.put("GADGETSEMBERSERVERURL", ZDBUtil.GADGETS_EMBED_SERVER_URL);
        responseJSON.put("CONTACTSSERVERURL", IAMProxy.getContactsServerURL(true));
        responseJSON.put("GADGETSZSERVICE", ZDBIntegConstants.GADGETS_ZSERVICE);
        responseJSON.put("EXTLISTURLS", ZDBIntegConstants.EXT_FILE_LIST_URL);
        responseJSON.put("ENABLEAZURELIVECONNECT", RemoteDBAPI.isAzureLiveEnabled(req.getZUID(), req));
        responseJSON.put("ENABLEOAUTHODATA", ZDBGlobalSettings.isNewImplmn(Long.valueOf(req.getZUID()),"zdb.odata.oauth.enable"));
        responseJSON.put("ALLOWEDGDRIVEFILETYPES", ZDBGlobalSettings.get("gadgets.allowed.gdrive.files.list","gcsv,gsheet,csv,htm,html,xls,xlsx"));
        responseJSON.put("ALLOWEDCLOUDFILETYPES", ZDBGlobalSettings.get("gadgets.allowed.cloud.files.list","html,xml,json,csv,xls,xlsx,zwriter,zsheet"));
        responseJSON.put("EXTDRIVESERVICE", "zreports");
        responseJSON.put("ENABLEGDRIVE", req.getDomainMap().isEnableGDrive());

        responseJSON.put("CANSHOWZDOCSOPT", ZDBIntegrationUtil.canShowZDOCSOpt(req));
        responseJSON.put("CANSHOWZWORKDRIVEOPT", ZDBIntegrationUtil.canShowZWorkDriveOpt(req));
        responseJSON.put("CANSHOWEXTERNALDRIVEOPTS", ZDBIntegrationUtil.canShowExternalDriveOpt(req));
        
        // Unlike CHECKSERVERVERSION, this flag uses a case-sensitive equals, so only the exact
        // text true enables user analytics and a value such as TRUE leaves it off.
        responseJSON.put("ENABLEUSERANALYTICS", "true".equals(ZDBGlobalSettings.get("zdb.useranalytics.enable", "false")));
        responseJSON.put("USERANALYTICSLIMIT", ZDBGlobalSettings.get("zdb.zruseranalytics.limit", "10"));
        // These three lazy-load keys are also written by addLazyLoadInfoToJson. Either method
        // alone gives the page all three snippets.
        responseJSON.put("JSLAZYLOADSTRING", FilesListUtil.getLzLoadSnippet(req));
        responseJSON.put("CSSLAZYLOADSTRING", FilesListUtil.getLzLoadSnippetCSS(req));
        responseJSON.put("SVGLAZYLOADSTRING", FilesListUtil.getLzLoadSVGImages(req));
        responseJSON.put("ISSAMPLEDBPOPULATED", APIFactoryProvider.getZRGeneralUtil().isSampleDBPopulated());
    }


    /** The snippets through which the page loads its scripts, styles and images on demand. */
    public static void addLazyLoadInfoToJson(JSONObject responseJSON, ZDBRequestHttpImpl req) throws Exception {
        // Writes the same three keys as the end of addCommonBuildRelatedInfoToJSON, for callers
        // that need only the lazy-load snippets.
        responseJSON.put("JSLAZYLOADSTRING", FilesListUtil.getLzLoadSnippet(req));
        responseJSON.put("CSSLAZYLOADSTRING", FilesListUtil.getLzLoadSnippetCSS(req));
        responseJSON.put("SVGLAZYLOADSTRING", FilesListUtil.getLzLoadSVGImages(req));
    }

    /** Whether the user sees the 6.0 interface (user property IS_6_0_UI_ENABLED, on by default). */
    public static void add_6_0_UI_InfoToJSON(JSONObject responseJSON, ZDBRequestHttpImpl req) throws Exception {
        // Boolean.valueOf returns true only for the text true in any case, so a stored value such
        // as yes turns the interface off; a missing property falls back to true.
        responseJSON.put("IS_6_0_UI_ENABLED", Boolean.valueOf(ZDBUserProps.getUserProp("IS_6_0_UI_ENABLED", req, "true")));
    }

    /** The user's theme and the folder of the common theme files. */
    public static void addThemesToJSON(JSONObject responseJSON, ZDBRequestHttpImpl req) throws Exception {
        // CURRENTTHEME is also written by addCommonUserRelatedInfoToJSON and COMMONTHEMEDIR by
        // addCommonBuildRelatedInfoToJSON. Both read the same sources, so calling this afterwards
        // writes the same values again.
        responseJSON.put("CURRENTTHEME", ZDBUserProps.getUserProp("THEME", req, "dark_theme3"));
        responseJSON.put("COMMONTHEMEDIR", FilesListUtil.getThemeDir(req));
    }

    public static void addReportsSecurityInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

    }


    /**
     * Adds Reports client settings: third-party widget URLs, import options, live-connect state
     * and the subscription upgrade link. It needs the ZUID attribute from
     * initalizeCommonInfoToRequest.
     */
    public static void addReportsClientRelatedInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

        long zuid = (Long) req.getAttribute("ZUID");
        HttpServletRequest request = req.request;
        // A missing CAN_REDIRECT_TO_ZOHO_ONE_ORG attribute counts as false.
        boolean canRedirectZohoOneOrgPage = request.getAttribute("CAN_REDIRECT_TO_ZOHO_ONE_ORG") != null ? (Boolean)request.getAttribute("CAN_REDIRECT_TO_ZOHO_ONE_ORG") : false;
        ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution();
        String upgradeLink;

        // The upgrade link is chosen in priority order. First comes the suite-organisation
        // subscription link when redirection is allowed. Next, a default domain instance whose
        // isZoho() is false uses the subscription.url setting. Then a solution on its own custom
        // domain uses that solution's link, and in every other case the link is built from the
        // store settings.
        if(canRedirectZohoOneOrgPage) {
            upgradeLink = ZohoOneHandlerUtil.getZohoOneOrgSubscriptionLink(zuid);
        } else {
            if (!ZDBDomainAPI.getDefaultInst(req).isZoho()) {
                upgradeLink= ZDBGlobalSettings.get("subscription.url");
            } else {
                if(zaSolution.isSolutionCustomDomain()) {
                    upgradeLink = zaSolution.getSubscriptionLink();
                } else {
                    // The store link adds serviceId from store.zr.service.id, and customId is the
                    // super admin's org id for the current solution's ZAID, converted to a string
                    // and encrypted for cross-service use before being appended.
                    upgradeLink = ZDBGlobalSettings.get("store.new.url") + "?serviceId="+ZDBGlobalSettings.get("store.zr.service.id")+"&customId="
                            + EARUtil.encryptWithCommonKeyForCrossService("STOREHANDLER", "ZohoPayments", ZDBServiceOrgAPI.getSuperAdminsZsoid(zuid,ZASolutionUtil.getCurrentZASolution(req).getZAID())+"", true, true);
                }

            }

        }

        /* Reports*/
        responseJSON.put("MICS_JS_URL", FilesListUtil.getHashedURL("thirdparty/js/mics.js", req, "JS"));
        responseJSON.put("MICS_CSS_URL", FilesListUtil.getHashedURL("thirdparty/css/mics.css", req, "CSS"));
        responseJSON.put("MICS_DOMAIN_URL", ZDBGlobalSettings.get("mics.domain.url"));
        responseJSON.put("DATATYPEOPTIONSVALUE", ZDBUserDefinedTypeAPI.dataTypeOptionsValue);
        responseJSON.put("UPGRADELINK", upgradeLink);
        responseJSON.put("CANSHOWIMPORTFROMCLOUDDB", ZDBIntegrationUtil.canShowCloudDbOpt(req));
        responseJSON.put("CANSHOWIMPORTFROMLOCALDB", ZDBIntegrationUtil.canShowLocalDatabaseOpt(req));

        responseJSON.put("CANREDIRECTTOZOHOONEORGPAGE", canRedirectZohoOneOrgPage);
        responseJSON.put("ISRDBENABLED", RemoteDBAPI.canShowLiveConnect(zuid, req));
        responseJSON.put("ZRFROMEMAIL", req.getDomainMap().getEmailIdForDataExport());
        // Both lookups pass null as the default. If a property is unset, put receives null and
        // org.json drops the key, so the client sees no key at all rather than an empty value.
        responseJSON.put("BANNERVERSIONJSON", ZDBUserProps.getUserProp("BannerVersion",req,null));
        responseJSON.put("LEFTNAVIGTYPE", ZDBUserProps.getUserProp("LEFT_NAV_VIEWBY_TYPE",req,null)); 
    }


    /**
     * Adds the Reports user's portal and suite membership flags, creator-plus links, onboarding
     * tour state and launcher visibility. It needs the ZUID and ISCUSTOMDOMAIN attributes from
     * initalizeCommonInfoToRequest.
     */
    public static void addReportsUserRelatedInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

        long zuId = (Long) req.getAttribute("ZUID");
        HttpServletRequest request = req.request;
        String creatorPlusCreateUrl = "", creatorPlusServerUrl = "", creatorPlusHomeUrl = "";
        
        
        boolean isZohoSuiteOrgUserTrialExpired = ZRSuite.isSuiteOrgUserExpiredByZuId(zuId);
        boolean isZohoOneOrgUserActive = ZohoSuiteHandlerUtil.isZohoSuiteUserActive(zuId);
        
        /*--Resources Common info Start--*/
        boolean isCRMPlusUser = (request.getAttribute("ISCRMPLUSUSER") != null) ? (Boolean) request.getAttribute("ISCRMPLUSUSER") : false;
        boolean isZohoOneUser = (request.getAttribute("ISZOHOONEUSER") != null) ? (Boolean) request.getAttribute("ISZOHOONEUSER") : false;
        boolean isZohoOnePortal = (request.getAttribute("ISZOHOONEPORTAL") != null) ? (Boolean) request.getAttribute("ISZOHOONEPORTAL") : false;
        // Org expiry is checked only in an ISZOHOONEPORTAL portal, using the ZOHOONEORG attribute;
        // in any other portal the flag is false and no lookup is made.
        boolean isZOneTrialExpiredPortal = isZohoOnePortal ? ZohoSuiteHandlerUtil.isSuiteOrgExpired(request.getAttribute("ZOHOONEORG")) : false;
        boolean canRedirectZohoOneOrgPage = request.getAttribute("CAN_REDIRECT_TO_ZOHO_ONE_ORG") != null ? (Boolean)request.getAttribute("CAN_REDIRECT_TO_ZOHO_ONE_ORG") : false;
        boolean isCRMPlusPortal = (request.getAttribute("ISCRMPLUSPORTAL") != null) ? (Boolean) request.getAttribute("ISCRMPLUSPORTAL") : false;
        // As in the user-info method, -1 stands in for a missing admin org. The value is sent to
        // the client as CRMPLUSREPORTSADMINSOID.
        long crmplusReportsAdminSOID = (request.getAttribute("CRMPLUS_REPORTS_ADMIN_SOID") != null) ? (Long)request.getAttribute("CRMPLUS_REPORTS_ADMIN_SOID") : -1L;
        boolean isCRMPlusUserActive = isCRMPlusUser ? isZohoOneOrgUserActive : false;
        boolean isCRMPlusUserTrialExpired = isCRMPlusUser ? isZohoSuiteOrgUserTrialExpired : false;
        // This repeats the CRM-plus derivation from addCommonUserRelatedInfoToJSON: the user has
        // access only if they are a CRM-plus user, active and not trial-expired.
        boolean canCRMPlusUserAccessResource = (isCRMPlusUserActive) ? (!isCRMPlusUserTrialExpired) : false;        
        boolean isCreatorPlusUser = (request.getAttribute("ISCREATORPLUSUSER") != null) ? (Boolean) request.getAttribute("ISCREATORPLUSUSER") : false; 
        boolean isCreatorPlusPortal = (request.getAttribute("ISCREATORPLUSPORTAL") != null) ? (Boolean) request.getAttribute("ISCREATORPLUSPORTAL") : false; 
        // Without an ADMIN_PARENT_ZAAID attribute, SUITEPORTALORGID falls back to
        // ZohoSuiteHandlerUtil.EMPTY_PARENT_ZAAID.
        long suitePortalOrgId = (request.getAttribute("ADMIN_PARENT_ZAAID") != null) ? (Long)request.getAttribute("ADMIN_PARENT_ZAAID"):ZohoSuiteHandlerUtil.EMPTY_PARENT_ZAAID;
        
        // The creator-plus URLs are filled only for creator-plus users; all three stay empty
        // strings for everyone else.
        if(isCreatorPlusUser) {
            if(ZDBGeneralUtil.canGetPropFromConfiguration()) {
                String creatorPlusUrlFromConfiguration = ZDBGeneralUtil.getPropFromConfiguration(CREATOR_PLUS_DOMAIN_CONFIG);
                    creatorPlusServerUrl = creatorPlusUrlFromConfiguration == null ? "https://creatorplus.zoho.com" : "https://" + creatorPlusUrlFromConfiguration;
            }else {
                creatorPlusServerUrl = ZDBGlobalSettings.get(CREATOR_PLUS_DOMAIN_APPPROP, "https://creatorplus.zoho.com"); 
            }
            creatorPlusHomeUrl = creatorPlusServerUrl+"/home";
            creatorPlusCreateUrl = creatorPlusServerUrl+"/create"; 
        }
        
        boolean isCustomDomain = (Boolean) req.getAttribute("ISCUSTOMDOMAIN");
        // A missing CANSHOWCREATESCHEMAOPT attribute means the create-schema option is hidden.
        boolean canShowCreateSchemaOpt = request.getAttribute("CANSHOWCREATESCHEMAOPT") == null ? Boolean.FALSE : (Boolean) request.getAttribute("CANSHOWCREATESCHEMAOPT");
        
        // The launcher is shown only when three things hold: the request is in an ISZOHOONEPORTAL
        // portal, that org has not expired, and the enable.one.launcher rollout flag is on for
        // this user.
        boolean canShowZohoOneLauncher = isZohoOnePortal && !isZOneTrialExpiredPortal && ZDBGlobalSettings.isNewImplmn(zuId, "enable.one.launcher");
        boolean isNLPAllowedForUser = ZDBSecurityProvider.isAllowedNLPUser(req);
        
        // This copies the request attribute as is, so when addCommonUserRelatedInfoToJSON has set
        // CREATEDDATABASESCOUNT to 0, whichever of the two methods runs later decides the value; a
        // missing attribute removes the key.
        responseJSON.put("CREATEDDATABASESCOUNT", req.getAttribute("CREATEDDATABASESCOUNT"));
        responseJSON.put("ISMAILCONFIGURED", APIFactoryProvider.getZRGeneralUtil().isMailConfigured());

        // The page-tour check uses ZDBSecurityAPI.getZUID() directly rather than the ZUID
        // attribute. HOMEPGTOURIMG is present only when the tour is enabled.
        if (ZDBGlobalSettings.isPageTourEnabled(ZDBSecurityAPI.getZUID(), req))
        {
            JSONObject homePgTourImg = new JSONObject();
            homePgTourImg.put("WS_JPG", FilesListUtil.getHashedURL("themes/common/images/pageTour/workspace.jpg", req, "CSS"));
            homePgTourImg.put("DB_JPG", FilesListUtil.getHashedURL("themes/common/images/pageTour/Dashboard.jpg", req, "CSS"));
            homePgTourImg.put("IMP_JPG", FilesListUtil.getHashedURL("themes/common/images/pageTour/import.jpg", req, "CSS"));
            responseJSON.put("HOMEPGTOURIMG", homePgTourImg);
        }

        // If SHOW_CRMPLUS_LOGO is unset, this puts null, so SHOWCRMPLUSLOGO is left out of the
        // JSON.
        responseJSON.put("SHOWCRMPLUSLOGO", (Boolean) req.getAttribute("SHOW_CRMPLUS_LOGO"));
        responseJSON.put("ISCRMPLUSUSER", isCRMPlusUser);
        responseJSON.put("ISCREATORPLUSUSER", isCreatorPlusUser);
        responseJSON.put("ISCREATORPLUSPORTAL",isCreatorPlusPortal);
        responseJSON.put("ISZOHOONEPORTAL",isZohoOnePortal);
        responseJSON.put("SUITEPORTALORGID",suitePortalOrgId);
        responseJSON.put("CPHOMEURL", creatorPlusHomeUrl);
        responseJSON.put("CPCREATEURL", creatorPlusCreateUrl);
        responseJSON.put("CPBASEURL", creatorPlusServerUrl);
        responseJSON.put("ISZOHOONEUSER", isZohoOneUser);
        responseJSON.put("CANREDIRECTZOHOONEORGPAGE", canRedirectZohoOneOrgPage);
        responseJSON.put("ISCRMPLUSUSERACTIVE", isCRMPlusUserActive);
        responseJSON.put("ISCRMPLUSUSERTRIALEXPIRED", isCRMPlusUserTrialExpired);
        responseJSON.put("CANCRMPLUSUSERACCESSRESOURCE", canCRMPlusUserAccessResource);
        responseJSON.put("ISCRMPLUSPORTAL", isCRMPlusPortal);
        responseJSON.put("CRMPLUSREPORTSADMINSOID",crmplusReportsAdminSOID);
        responseJSON.put("CAN_SHOW_CREATE_SCHEMA_OPT", canShowCreateSchemaOpt);
        responseJSON.put("IMPORTTOURSTATUS",ZDBUserProps.getUserProp("IMPORT_TOUR",req,"0"));
        responseJSON.put("ISIMPORTTOURCOMPLETED",ZDBUserProps.getUserProp("IMPORT_TOUR_COMPLETED",req,"0").equals("1"));
        responseJSON.put("SHOWZOHOONELAUNCHER", canShowZohoOneLauncher);
        responseJSON.put("ISNLPALLOWEDFORUSER", isNLPAllowedForUser);
    }


    public static void addReportsBuildRelatedInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

        // The NLP conversation flag is decided per user from the request's email id. The two URLs
        // are read from application properties, and any that is unset is left out of the JSON,
        // following org.json's handling of null values.
        responseJSON.put("ISNLPTESTINGMODEENABLED",APIFactoryProvider.getZRGeneralUtil().isNLPTestingEnabled());
        responseJSON.put("ISNLPCONVERSATIONENABLEDFORUSER",APIFactoryProvider.getZRGeneralUtil().isNLPConversationEnabledForUser(req.getEmailId()));
        responseJSON.put("SALESIQURL", AppResources.getProperty("salesiq.livechat.url"));
        responseJSON.put("PHONEBRIDGEURL", AppResources.getProperty("phonebridge.server.url"));

    }


    public static void addOPSecurityInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

    }


    public static void addOPClientRelatedInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

        // OP client settings are delegated entirely to the general utility returned by
        // APIFactoryProvider, which writes into the same JSON.
        APIFactoryProvider.getZRGeneralUtil().addClientRelatedInfoToJSON(responseJSON, req);

    }


    public static void addOPUserRelatedInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

        HttpServletRequest request = req.request;
        // The raw servlet request is wrapped in a new ZDBRequestHttpImpl to resolve the IAM path.
        // The photo URL follows the same /file?t=user&ID=<zuid>&fs=thumb pattern as
        // USERPROFILEPHOTO, but takes the ZUID from ZDBSecurityAPI rather than the request
        // attribute.
        String photoURL = ZDBUtil.getIAMServerPathFromRequest(new ZDBRequestHttpImpl(request),true) + "/file?t=user&ID=" + ZDBSecurityAPI.getZUID() +"&fs=thumb";
        responseJSON.put("PHOTOURL", photoURL);
        responseJSON.put("IS_HELP_ICON_DISABLED", ZDBUtil.IS_HELP_ICON_DISABLED);

    }


    public static void addOPBuildRelatedInfoToJSON(JSONObject responseJSON,  ZDBRequestHttpImpl req) throws Exception {

        // The domain properties file sits at service.startPath/conf/domain/zadomain.properties,
        // joined with the platform's file separator and reread on every call.
        String domainFile = AppResources.getProperty("service.startPath") + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
        boolean isAplusBuild = ZDBUtil.IS_APLUS_BUILD;    //No i18n
        boolean isOpOem = ZDBUtil.IS_OP_OEM;
        boolean isTrimmedBuild = APIFactoryProvider.getZRGeneralUtil().isTrimmedBuild();

        Properties zadomainProps = ZDBFileUtil.readPropertiesFile(domainFile);

        /* Op-Build Specifc */
        responseJSON.put("DID", ZDBUtil.getDID());
        responseJSON.put("ISAPLUSBUILD", isAplusBuild);
        responseJSON.put("ISOPOEM", isOpOem);
        responseJSON.put("ISTRIMMEDBUILD", isTrimmedBuild);
        responseJSON.put("ISAWSHOSTED", ZDBUtil.IS_AWS_HOSTED);
        // Each header switch defaults to true when its property is absent. Boolean.parseBoolean
        // turns any value other than true, in any case, into false. ENABLEHELPLINK here replaces
        // the value written by addCommonClientRelatedInfoToJSON if this method runs later.
        responseJSON.put("ENABLEHELPLINK", Boolean.parseBoolean(zadomainProps.getProperty("HEADER_LINKS_HELP_COM", "true")));
        responseJSON.put("ENABLEZROPNOTIF", Boolean.parseBoolean(zadomainProps.getProperty("HEADER_LINKS_ZROP_NOTIF_COM", "true")));
        responseJSON.put("ENABLEHEADER", Boolean.parseBoolean(zadomainProps.getProperty("CUSTOM_DASHBOARD_SHOW_HEADER", "true")));

    }

    /**
     * Reports whether this request is the user's first sign-in, read from the IS_FIRST_SIGNIN
     * attribute; the attribute is optional and counts as false when missing.
     */
    public static Boolean isFirstSignIn(ZDBRequestHttpImpl req){
     
       return req.getAttribute("IS_FIRST_SIGNIN") != null ? (Boolean) req.getAttribute("IS_FIRST_SIGNIN") : false;
    }
       
	/**
	 * Returns the hotspot tutorial video URLs under MP4 and WEBM, each mapping ZIA to the same
	 * three clips in the same order. The client can therefore pair the two formats by position,
	 * and each URL is hashed through the CSS resource type.
	 */
	public static JSONObject hotspotURLs(ZDBRequestHttpImpl req) throws Exception {
		
		JSONObject hotspotURLs = new JSONObject();
		JSONObject mp4URLs = new JSONObject();
		JSONObject webmURLs = new JSONObject();
		
		mp4URLs.put("ZIA", new String[] { 
			FilesListUtil.getHashedURL("themes/common/images/hotspot/zia/1_askQuestions.mp4", req, "CSS"), 
			FilesListUtil.getHashedURL("themes/common/images/hotspot/zia/2_smartInterpretation.mp4", req, "CSS"),
			FilesListUtil.getHashedURL("themes/common/images/hotspot/zia/3_buildZia.mp4", req, "CSS")
		});
		hotspotURLs.put("MP4", mp4URLs);
		
		webmURLs.put("ZIA", new String[] { 
			FilesListUtil.getHashedURL("themes/common/images/hotspot/zia/1_askQuestions.webm", req, "CSS"), 
			FilesListUtil.getHashedURL("themes/common/images/hotspot/zia/2_smartInterpretation.webm", req, "CSS"),
			FilesListUtil.getHashedURL("themes/common/images/hotspot/zia/3_buildZia.webm", req, "CSS")
		});
		hotspotURLs.put("WEBM", webmURLs);
		
		return hotspotURLs;
	}
}
