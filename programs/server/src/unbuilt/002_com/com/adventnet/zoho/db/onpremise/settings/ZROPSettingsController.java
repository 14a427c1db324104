/*
 * Builds the model for the on-premise settings page. The transactional view hook decides from two
 * checks which request attributes to set: whether the user's account maps to a domain name, and
 * whether a schema exists for the user's service org. In both cases it then calls
 * putSettingsPageInfo. That method validates the license and collects user, domain, license, build
 * and feature flags into one JSONObject, which it stores as a string in the JSONINFO request
 * attribute. The page sends no events here: processEventInTxn returns null, and the
 * non-transactional hook only delegates to the superclass.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.gallery.masterclient.ZAMasterClientUtil;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.home.ZRSClientJSONConstructorUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.me.aplus.meprime.MEPrimeUtil;
import com.zoho.mickeyclient.action.ActionForward;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.sas.container.AppResources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class implements encapsulations for ZROP in Settings page
 *
 */
public class ZROPSettingsController extends TxnViewController {

    /**
     * Resolves the current user id, its service org id, the IAM user and the domain name mapped to
     * that user's account id. The domain name and the schema check below choose the branch.
     */
    @Override
    public void updateViewModelInTxn(ViewContext viewCtx) throws Exception {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        HttpServletRequest request = viewCtx.getRequest();
        long zuId = ZDBSecurityAPI.getZUID();
        Long zsoId = ZDBServiceOrgAPI.getServiceZSOID(zuId);
        User user = ZDBZIDUtil.getIamUser(zuId);
        String domainName = ZADomainAPI.getDomainNameFromZAID(user.getZaid());

        // The first path is taken only when there is no mapped domain name and a schema exists. A
        // user with a mapped domain name goes to the second path even if a schema exists.
        if (domainName == null && ZRDefaultUserHandler.isSchemaExist(zsoId))
        {
            ZDBHomeController.handleFreshUsers(request);
            putSettingsPageInfo(request, req, false);
        }
        else
        {
            // Before the shared page info is built, the second path marks the page so that the
            // create-schema option can be shown. It also records the night mode state on the
            // servlet request.
            ZRDefaultUserHandler.setAttributesForSchemaLessUsers(req);
            request.setAttribute("CANSHOWCREATESCHEMAOPT", true);
            request.setAttribute("isNightModeEnabled", ZDBUtil.isNightModeEnabled(req));
            putSettingsPageInfo(request, req, true);
        }
    }

    /**
     * No events are processed for this view; returning null means no forward is chosen.
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        return null;
    }

    /**
     * Reads everything into locals first, then copies them into responseJSON under fixed keys,
     * adds keys from several helper utilities, and serializes the object at the end. Any exception
     * from a lookup propagates, and JSONINFO is then not set.
     */
    public void putSettingsPageInfo(HttpServletRequest request, ZDBRequestHttpImpl req, boolean userDoesNotHaveSchema) throws Exception {

        long zuId = ZDBSecurityAPI.getZUID();
        ZADomainMap dm = req.getDomainMap();
        boolean isPublicUser = ZDBSecurityAPI.isPublicUser();
        ZADomainMap defDm = ZADomainAPI.getDefaultDomainMap();
        // Validation runs before any license state is read. The edition, expiry and violation
        // values further down come from the same singleton after this call.
        ZROPLicense.getInstance().validateLicense();

        request.setAttribute("ISZROPSETTINGS", true);
        request.setAttribute("LANDINGPAGE", "ZROPSettings");

        req.setAttribute("ZUID", zuId);
        req.setAttribute("DOMAINMAP", dm);
        req.setAttribute("DEFDM", defDm);

        JSONObject responseJSON = new JSONObject();

        boolean canShowTrashdb = ZROPTrashDBUtil.canShowTrashDBs(req);

        // Only the Personal edition turns user settings off; every other edition leaves the flag
        // true.
        boolean enableUserSettings = true;
        if (ZROPLicense.getInstance().getEdition() == ZROPLicenseConstants.Edition.Personal) {
            enableUserSettings = false;
        }
        String productName = ZADomainAPI.getProductName();
        // showUpgrade, standAlone, integrationMode, dbName, dbDesc and isHome are fixed here, so
        // the page gets false or empty values for those keys on every request.
        boolean showUpgrade = false;
        boolean standAlone = false;
        boolean integrationMode = false;
        // Holds an inline style attribute string, not a boolean: "style='display:none'" for public
        // users and an empty string otherwise.
        String hideOnNotLoggedIn = ZDBSecurityAPI.isPublicUser() ? "style='display:none'" : "";
        String dbName = "";
        String dbDesc = "";
        boolean isHome = false;
        int deActCount = ZDBPaymentAPI.getDeActivatedQueryTableCount(ZDBServiceOrgAPI.getServiceZSOID(zuId), req);
        // A header option of 1 shows the header. Any other value produces the hiding style string.
        String hideOnHeaderOpt = dm.getHeaderOpt(req) == 1 ? "" : "style='display:none'";
        boolean isOnPremise = ZDBUtil.IS_ONPREMISE_BUILD;
        // The request parameter wins over the application property. "true" gives true, while any
        // other present value, such as "TRUE" or "1", gives false because equals is
        // case-sensitive. Without the parameter, the hide.header.tab property decides.
        boolean hideHeader = request.getParameter("hide.header.tab") != null ? request.getParameter("hide.header.tab").equals("true") : AppResources.getBoolean("hide.header.tab");
        String rebrandLink = dm.getLogoLinkURL(req);
        boolean isCustomDomain = dm.isCustomDomain();
        // standAlone is false, so this is false regardless of the other terms. Evaluation stops
        // there, which means getBooleanParam and the public-user test are not reached.
        boolean isHomeDashboard = isCustomDomain && dm.isHomeDashboard() && standAlone && req.getBooleanParam("TABVIEWS", false) && !isPublicUser;
        // An absent attribute gives false. A present one is cast to boolean, so a value of another
        // type throws ClassCastException.
        boolean showCRMPlusLogo = req.getAttribute("SHOW_CRMPLUS_LOGO") != null ? (boolean)req.getAttribute("SHOW_CRMPLUS_LOGO") : false ;
        String reportsContextName = req.getReportsContextName();
        boolean isAplusBuild = ZDBUtil.IS_APLUS_BUILD;
        boolean isOpOem = ZDBUtil.IS_OP_OEM;
        boolean isTrimmedBuild = APIFactoryProvider.getZRGeneralUtil().isTrimmedBuild();
        // A fixed default avatar path; the page gets no per-user photo from this method.
        String photoURL = "/iam/v2/components/images/user_2.png";
        String iamUrl = ZDBUtil.getIAMServerPathFromRequest(req, true);
        String emailID = ZDBSecurityAPI.getEmailId();
        // The title is the product name, a space, then the localized settings title. For example,
        // "Analytics" plus "Settings" gives "Analytics Settings".
        String title = productName + " " + I18NAPI.get(req).g("zrop.settings.page.title");
        String i18nKeysURL = FilesListUtil.getHashedURL(I18NAPI.getFileNameOfI18NKeysForJS(req), req, "JS");
        boolean showSession = ZDBUtil.SHOW_SESSION_TAB;
        boolean isAgentFeatureEnabled = ZRAgentUtil.isAgentFeatureEnabled();
        boolean isAgentAdmin = ZRAgentUtil.isAgentSupportAdmin();
        String contextPath = req.request.getContextPath();
        boolean isJIRASWOpPlugin = ZDBUtil.isJIRASW_OP_PLUGIN;
        ZROPLicense zropLicense = ZROPLicense.getInstance();

        // From here on, the locals are copied under upper-case keys. A few values, such as the
        // night mode state and the rebrand loader, are computed inline instead.
        responseJSON.put("CANSHOWTRASHDB",canShowTrashdb);
        responseJSON.put("ENABLEUSERSETTINGS",enableUserSettings);
        responseJSON.put("PRODUCTNAME",productName);
        responseJSON.put("SHOWUPGRADE",showUpgrade);
        responseJSON.put("STANDALONE",standAlone);
        responseJSON.put("INTEGRATIONMODE",integrationMode);
        responseJSON.put("isNightModeEnabled", ZDBUtil.isNightModeEnabled(req));
        responseJSON.put("HIDEONNOTLOGGEDIN",hideOnNotLoggedIn);
        responseJSON.put("DBNAME",dbName);
        responseJSON.put("DBDESC",dbDesc);
        responseJSON.put("ISHOME",isHome);
        responseJSON.put("DEACTCOUNT",deActCount);
        responseJSON.put("HIDEONHEADEROPT",hideOnHeaderOpt);
        responseJSON.put("ISONPREMISE",isOnPremise);
        responseJSON.put("HIDE_HEADER",hideHeader);
        responseJSON.put("REBRANDLINK",rebrandLink);
        responseJSON.put("ISHOMEDASHBOARD",isHomeDashboard);
        responseJSON.put("SHOWCRMPLUSLOGO",showCRMPlusLogo);
        responseJSON.put("REPORTSCONTEXTNAME",reportsContextName);
        responseJSON.put("ISREBRANDLOADER", ZADomainAPI.getRebrandLoader());

        responseJSON.put("ISCUSTOMDOMAIN",isCustomDomain);
        responseJSON.put("ISZOHODOMAIN", dm.isZoho());
        responseJSON.put("ISFUJIDOMAIN",false);
        responseJSON.put("ISDOMAINADMIN",ZADomainAPI.isDMAdmin(req));
        // Uses the same getLogoLinkURL call as REBRANDLINK, so DOMAINURL and REBRANDLINK carry the
        // same value.
        responseJSON.put("DOMAINURL",dm.getLogoLinkURL(req));
        responseJSON.put("DOMAINHEADERHOME",dm.getHeaderHme(req));
        responseJSON.put("ENABLEHOMELINK",dm.isEnableHmeLink());
        responseJSON.put("DID",ZDBUtil.getDID());

        responseJSON.put("ISAPLUSBUILD",isAplusBuild);
        responseJSON.put("ISOPOEM",isOpOem);
        responseJSON.put("ISTRIMMEDBUILD",isTrimmedBuild);
        responseJSON.put("ISDEMO",ZDBUtil.IS_DEMO);
        responseJSON.put("ENABLESUBSCRIPTIONLLINK",dm.isEnableSubsLink(req));
        responseJSON.put("READONLYMODE",ZDBGeneralUtil.READONLYMODE);
        responseJSON.put("ENABLEHELPLINK",dm.isEnableHelpLink());
        responseJSON.put("ISPUBLICUSER",isPublicUser);
        responseJSON.put("ENABLESIGNOUTLINK",dm.isEnableSoutLink());
        
        responseJSON.put("PHOTOURL",photoURL);
        responseJSON.put("IAMURL",iamUrl);
        // The configured referral link is used when the property is set. Otherwise a built-in
        // default link is used.
        responseJSON.put("REFERERURL",AppResources.getProperty("signout.refererwidget.referlink") != null ? AppResources.getProperty("signout.refererwidget.referlink") : "https://referrals.zoho.com/html/referral/index.html?servicename=ZohoReports");
        responseJSON.put("USERFULLNAME",ZDBSecurityAPI.getFullName());
        responseJSON.put("EMAILID",emailID);
        responseJSON.put("ZUID",zuId);
        responseJSON.put("ZROPSETTINGSTITLE",title);
        responseJSON.put("I18NKEYS",i18nKeysURL);
        responseJSON.put("SHOWSESSION",showSession);

        responseJSON.put("ISAGENTFEATUREENABLED",isAgentFeatureEnabled);
        responseJSON.put("ISAGENTADMIN",isAgentAdmin);
        
        // These helpers write their own keys into the same object. They run after the fixed keys
        // above, so they see those keys already present.
        ZRSClientJSONConstructorUtil.addLazyLoadInfoToJson(responseJSON, req);
        ZRSClientJSONConstructorUtil.add_6_0_UI_InfoToJSON(responseJSON, req);
        ZRSClientJSONConstructorUtil.addThemesToJSON(responseJSON, req);

        responseJSON.put("FONTFAMILY_ENABLED", ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zaclient.fontfamily.enable"));
        // The JSON key holds "ZROPSETTINGS", while the request attribute set earlier holds
        // "ZROPSettings". These are separate stores, and both are set.
        responseJSON.put("LANDINGPAGE", "ZROPSETTINGS");
        responseJSON.put("CONTEXTPATH",contextPath);
        responseJSON.put("DOMAINLOGO",dm.getUserLogo(req));
        responseJSON.put("DOMAINLOGOWHITE",dm.getWhiteProductLogo(req));
        responseJSON.put("ISLOGOREBRAND",dm.isLogoRebranded());
        // Public users get an empty logout URL. Everyone else gets the reports context name, the
        // servlet context path and the logout page, with serviceurl taken from
        // zdb.logout.redirect.url or left empty when that property is unset.
        responseJSON.put("LOGOUTURL",isPublicUser ? "" : req.getReportsContextName() + req.request.getContextPath() + "/login/logout.jsp?serviceurl=" + (AppResources.getProperty("zdb.logout.redirect.url") != null ? AppResources.getProperty("zdb.logout.redirect.url") : ""));
        responseJSON.put("DISABLEFEEDBACK",AppResources.getBoolean("feedback.disable"));

        responseJSON.put("ISROLICENABLED",APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(req.getZSOID(),req));
        // Wraps the same servlet request in a fresh ZDBRequestHttpImpl instead of reusing req.
        responseJSON.put("ISROUSER",ZDBSecurityAPI.isROUser(zuId,new ZDBRequestHttpImpl(request)));

        responseJSON.put("ISMAILSCHCOMPONENTENABLED",APIFactoryProvider.getZRGeneralUtil().isEmailSchLicEnabled());
        responseJSON.put("ISSTANDARDEDITION",APIFactoryProvider.getZRGeneralUtil().isStandardEdition());
        responseJSON.put("ISJIRASWOPPLUGIN",isJIRASWOpPlugin);
        responseJSON.put("ISNEW_DUAL_THEME_ENABLED",ZDBGlobalSettings.isNewImplmn(zuId,"zaclient.enable.newtheme.zuid"));

        responseJSON.put("ISLICEXPIRED",ZROPLicense.getInstance().isLicenseExpired());
        responseJSON.put("ISLIC_VIOLATED",ZROPLicense.getInstance().isLicenseViolated());
        responseJSON.put("DC_DISABLED_FEATURES",ZDBGlobalSettings.getDisabledFeaturesInDC());

        // Each IS_*_VIOLATED key tests whether one exact category name, such as "Rows", "Users" or
        // "Viewer", is in the violated-category collection. The collection is fetched again for
        // every key.
        responseJSON.put ( "IS_ROW_VIOLATED", zropLicense.getViolatedCategs ( ).contains ( "Rows" ) );
        responseJSON.put("isDarkModeFeatureEnabled",Boolean.parseBoolean(AppResources.getProperty("op.night.mode.feature.enabled")));

        responseJSON.put ( "IS_USER_VIOLATED", zropLicense.getViolatedCategs ( ).contains ( "Users" ) );
        responseJSON.put ( "IS_DB_VIOLATED", zropLicense.getViolatedCategs ( ).contains ( "Workspaces" ) );
        responseJSON.put ( "SHOWUSERID" , APIFactoryProvider.getZRGeneralUtil().canShowUserID(zuId) );
        responseJSON.put ( "SHOWCHANGEPASSWORD",APIFactoryProvider.getZRGeneralUtil().canShowChangePassOpt(zuId) );
        responseJSON.put ( "IS_MAIL_VIOLATED", zropLicense.getViolatedCategs ( ).contains ( "Scheduled Emails" ) );
        responseJSON.put ( "IS_ROUSER_VIOLATED", zropLicense.getViolatedCategs ( ).contains ( "Viewer" ) );
        responseJSON.put ( "SUPPORTMAILID",ZADomainAPI.getSupportMailId(req) );
        // True only when the role code of the user looked up by email equals 5.
        responseJSON.put ( "OP_SECONDARY_ADMIN", 5 == Util.USERAPI.getUser(req.getEmailId()).getUserRole());
        // True when this application is not the primary one in the multi-app distribution.
        responseJSON.put("IS_MAS_CHILD_SERVER",!PCAppDistribution.INSTANCE().isPrimaryApp());
        responseJSON.put("HAS_ADMIN_PRIVILEGES", ZROPUtil.hasAdminPrivileges(new ZDBRequestHttpImpl(request)));
        responseJSON.put("ISJWTFEATUREENABLED", AppResources.getBoolean("show.jwt.config.tab"));
        responseJSON.put("CURRENTZSOID",req.getZSOID());
        Boolean isMigrationFeatureEnabled = AppResources.getBoolean("za.workspace.migration.feature.enabled");
        responseJSON.put("ISMIGRATIONFEATUREENABLED", isMigrationFeatureEnabled);
        // Linked workspaces are reported as enabled only when both checks pass. The second check
        // is skipped when the first fails.
        responseJSON.put("IS_LINKED_WORKSPACE_ENABLED", ZAMasterClientUtil.canShowLinkedWorkspace() && ZAMasterClientUtil.isLinkedWorkspaceAllowed());
        responseJSON.put("isOnline", ZROPUtil.IS_INTERNET_AVAILABLE);
        responseJSON.put("isRedisEnabled", AppResources.getBoolean("redis.feature.enabled"));
        responseJSON.put("isMultiAppFeatureEnabled", AppResources.getBoolean("multiServer.feature.enabled"));
        responseJSON.put("isMultiServerViolated", MultiAppLicenseManager.getInstance().isLicenseViolated());
        responseJSON.put("isCstoreViolated", ControllerLicenseManager.getInstance().isLicenseViolated());
        responseJSON.put("IS_ENTERPRISE_EDITION", APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition());
        responseJSON.put("ISGENAIDOWNLOADED", APIFactoryProvider.getZRGeneralUtil().isAddOnDownloaded("genai"));
        responseJSON.put("ISGENAIUPTODATE", APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("genai"));
        // The org-level setting and the user's admin privileges must both allow it. The privilege
        // check runs only if the org-level check passes.
        responseJSON.put("ISGENAIENABLED", APIFactoryProvider.getPlatformAIFactoryUtil().isGenAIEnabled(req.getZSOID(), req) && ZROPUtil.hasAdminPrivileges(req));
        responseJSON.put("ISZIADOWNLOADED",APIFactoryProvider.getZRGeneralUtil().isAddOnDownloaded("zia"));
        responseJSON.put("ISZIAUPTODATE",APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("zia"));
        responseJSON.put("IS_RTL_SWITCH_ENABLED", ZDBGlobalSettings.isRTLSupportedForUser(req, req.getZUID()));
        responseJSON.put("LOCALEINFO", I18NAPI.getLocaleInfo(req, null));
        responseJSON.put("ISRTLENABLED", ZDBGlobalSettings.isRTLModeEnabledForUser(req, req.getZUID()));
        responseJSON.put("unreadNotificationCount", ZRNotificationUtil.getUnreadNotificationsCount(zuId, req));
        APIFactoryProvider.getZRGeneralUtil().addClientRelatedInfoToJSON(responseJSON,req);
        responseJSON.put("ISMAILCONFIGURED", APIFactoryProvider.getZRGeneralUtil().isMailConfigured());
        responseJSON.put("MEPRIME_ENABLED", MEPrimeUtil.isMEPrimeEnabled());
        // Serialized last, so only keys put before this line reach the page. The page receives a
        // JSON string, not the object.
        request.setAttribute("JSONINFO",responseJSON.toString());
    }

    /**
     * Adds nothing to the superclass behavior; the settings model is built only in the
     * transactional hook above.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);
    }
}
