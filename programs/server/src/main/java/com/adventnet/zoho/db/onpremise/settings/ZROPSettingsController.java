/*
 * Builds the data model for the on-premise settings page. updateViewModelInTxn resolves the
 * current user's service org and domain, sets request attributes based on whether that user has a
 * domain and a schema, and then calls putSettingsPageInfo. That method validates the license
 * singleton and stores page markers on the request. It then collects license, edition, domain
 * branding, locale and feature flags into one JSONObject, which it stores on the request as a
 * string under JSONINFO. processEventInTxn handles no events, and updateViewModel only delegates
 * to the parent controller.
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
import com.zoho.mickeyclient.action.ActionForward;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.sas.container.AppResources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Transactional view controller for the settings page; the page model is filled only through
 * request attributes, and the class keeps no fields of its own.
 */
public class ZROPSettingsController extends TxnViewController
{


	/**
	 * Both branches end in putSettingsPageInfo, so JSONINFO and the page markers are set for every
	 * user; only the attributes added beforehand and the boolean argument differ.
	 */
	public void updateViewModelInTxn(ViewContext viewCtx) throws Exception
	{
		// The wrapper and the raw servlet request refer to the same request, so attributes set
		// through either one reach the view.
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		HttpServletRequest request = viewCtx.getRequest();

		// Resolution chain: user id to service org id, then user id to the IAM user, then that
		// user's ZAID to a domain name.
		long zuId = ZDBSecurityAPI.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getServiceZSOID(zuId);
		User user = ZDBZIDUtil.getIamUser(zuId);
		String domainName = ZADomainAPI.getDomainNameFromZAID(user.getZaid());
		// The first branch is taken only when no domain name is found and a schema exists for the
		// service org; a user with a domain name, or with no schema, takes the else branch.
		if((domainName == null) && (ZRDefaultUserHandler.isSchemaExist(zsoId)))
		{
			ZDBHomeController.handleFreshUsers(request);
			putSettingsPageInfo(request, req, false);
		}
		else
		{
			// The else branch adds CANSHOWCREATESCHEMAOPT and the night-mode flag to the request
			// before the shared JSON is built.
			ZRDefaultUserHandler.setAttributesForSchemaLessUsers(req);
			request.setAttribute("CANSHOWCREATESCHEMAOPT", true);
			request.setAttribute("isNightModeEnabled", ZDBUtil.isNightModeEnabled(req));
			putSettingsPageInfo(request, req, true);
		}
	}

	/**
	 * Returning null means this controller forwards nowhere on events; all output comes from the
	 * view-model update.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		return null;
	}

	/**
	 * userDoesNotHaveSchema receives false from the fresh-user branch and true from the other
	 * branch.
	 */
	public void putSettingsPageInfo(HttpServletRequest request, ZDBRequestHttpImpl req, boolean userDoesNotHaveSchema) throws Exception
	{
		long zuId = ZDBSecurityAPI.getZUID();
		ZADomainMap dm = req.getDomainMap();
		boolean isPublicUser = ZDBSecurityAPI.isPublicUser();
		ZADomainMap defDm = ZADomainAPI.getDefaultDomainMap();

		// License validation runs before any attribute is set, and before the expiry, violation
		// and edition checks below read the same singleton.
		ZROPLicense.getInstance().validateLicense();

		request.setAttribute("ISZROPSETTINGS", true);
		request.setAttribute("LANDINGPAGE", "ZROPSettings");

		req.setAttribute("ZUID", zuId);
		req.setAttribute("DOMAINMAP", dm);
		req.setAttribute("DEFDM", defDm);

		JSONObject responseJSON = new JSONObject();

		boolean canShowTrashdb = ZROPTrashDBUtil.canShowTrashDBs(req);
		boolean enableUserSettings = true;

		// Personal edition turns user settings off; every other edition leaves them enabled.
		if(ZROPLicense.getInstance().getEdition() == ZROPLicenseConstants.Edition.Personal)
		{
			enableUserSettings = false;
		}

		String productName = ZADomainAPI.getProductName();
		// These flags and the empty database name and description are fixed on this page and go
		// into the JSON unchanged.
		boolean showUpgrade = false;
		boolean standAlone = false;
		boolean integrationMode = false;
		// Produces an inline style that hides elements for public users, and an empty string for
		// signed-in users.
		String hideOnNotLoggedIn = ZDBSecurityAPI.isPublicUser() ? "style='display:none'" : "";
		String dbName = "";
		String dbDesc = "";
		boolean isHome = false;
		int deActCount = ZDBPaymentAPI.getDeActivatedQueryTableCount(ZDBServiceOrgAPI.getServiceZSOID(zuId), req);
		// Header elements are shown only when the domain's header option equals 1; any other value
		// yields the hiding style.
		String hideOnHeaderOpt = dm.getHeaderOpt(req) == 1 ? "" : "style='display:none'";
		boolean isOnPremise = ZDBUtil.IS_ONPREMISE_BUILD;
		// A request parameter overrides the application property. For example,
		// hide.header.tab=false in the query gives false even if the property is true, and any
		// value other than "true" also gives false.
		boolean hideHeader = request.getParameter("hide.header.tab") != null ? request.getParameter("hide.header.tab").equals("true") : AppResources.getBoolean("hide.header.tab");
		String rebrandLink = dm.getLogoLinkURL(req);
		boolean isCustomDomain = dm.isCustomDomain();
		boolean isHomeDashboard = isCustomDomain && dm.isHomeDashboard() && standAlone && (req.getBooleanParam("TABVIEWS", false)) && (!isPublicUser);
		// If the attribute is absent the flag is false; if it is present, it is cast to Boolean.
		boolean showCRMPlusLogo = req.getAttribute("SHOW_CRMPLUS_LOGO") != null ? (Boolean) req.getAttribute("SHOW_CRMPLUS_LOGO") : false;
		String reportsContextName = req.getReportsContextName();
		boolean isAplusBuild = ZDBUtil.IS_APLUS_BUILD;
		boolean isOpOem = ZDBUtil.IS_OP_OEM;
		boolean isTrimmedBuild = APIFactoryProvider.getZRGeneralUtil().isTrimmedBuild();
		// Default avatar path sent to the client as PHOTOURL.
		String photoURL = "/iam/v2/components/images/user_2.png";
		String iamUrl = ZDBUtil.getIAMServerPathFromRequest(req, true);
		String emailID = ZDBSecurityAPI.getEmailId();
		// Page title is the product name followed by the localized settings title, joined by one
		// space.
		String title = productName + " " + I18NAPI.get(req).g("zrop.settings.page.title");
		// Hashed URL of the JS i18n key file for the request's locale.
		String i18nKeysURL = FilesListUtil.getHashedURL(I18NAPI.getFileNameOfI18NKeysForJS(req), req, "JS");
		boolean showSession = ZDBUtil.SHOW_SESSION_TAB;
		boolean isAgentFeatureEnabled = ZRAgentUtil.isAgentFeatureEnabled();
		boolean isAgentAdmin = ZRAgentUtil.isAgentSupportAdmin();
		String contextPath = req.request.getContextPath();
		boolean isJIRASWOpPlugin = ZDBUtil.isJIRASW_OP_PLUGIN;
		ZROPLicense zropLicense = ZROPLicense.getInstance();

		responseJSON.put("CANSHOWTRASHDB", canShowTrashdb);
		responseJSON.put("ENABLEUSERSETTINGS", enableUserSettings);
		responseJSON.put("PRODUCTNAME", productName);
		responseJSON.put("SHOWUPGRADE", showUpgrade);
		responseJSON.put("STANDALONE", standAlone);
		responseJSON.put("INTEGRATIONMODE", integrationMode);
		responseJSON.put("isNightModeEnabled", ZDBUtil.isNightModeEnabled(req));
		responseJSON.put("HIDEONNOTLOGGEDIN", hideOnNotLoggedIn);
		responseJSON.put("DBNAME", dbName);
		responseJSON.put("DBDESC", dbDesc);
		responseJSON.put("ISHOME", isHome);
		responseJSON.put("DEACTCOUNT", deActCount);
		responseJSON.put("HIDEONHEADEROPT", hideOnHeaderOpt);
		responseJSON.put("ISONPREMISE", isOnPremise);
		responseJSON.put("HIDE_HEADER", hideHeader);
		responseJSON.put("REBRANDLINK", rebrandLink);
		responseJSON.put("ISHOMEDASHBOARD", isHomeDashboard);
		responseJSON.put("SHOWCRMPLUSLOGO", showCRMPlusLogo);
		responseJSON.put("REPORTSCONTEXTNAME", reportsContextName);
		responseJSON.put("ISREBRANDLOADER", ZADomainAPI.getRebrandLoader());
		responseJSON.put("ISCUSTOMDOMAIN", isCustomDomain);
		responseJSON.put("ISZOHODOMAIN", dm.isZoho());
		responseJSON.put("ISFUJIDOMAIN", false);
		responseJSON.put("ISDOMAINADMIN", ZADomainAPI.isDMAdmin(req));
		responseJSON.put("DOMAINURL", dm.getLogoLinkURL(req));
		responseJSON.put("DOMAINHEADERHOME", dm.getHeaderHme(req));
		responseJSON.put("ENABLEHOMELINK", dm.isEnableHmeLink());
		responseJSON.put("DID", ZDBUtil.getDID());
		responseJSON.put("ISAPLUSBUILD", isAplusBuild);
		responseJSON.put("ISOPOEM", isOpOem);
		responseJSON.put("ISTRIMMEDBUILD", isTrimmedBuild);
		responseJSON.put("ISDEMO", ZDBUtil.IS_DEMO);
		responseJSON.put("ENABLESUBSCRIPTIONLLINK", dm.isEnableSubsLink(req));
		responseJSON.put("READONLYMODE", ZDBGeneralUtil.READONLYMODE);
		responseJSON.put("ENABLEHELPLINK", dm.isEnableHelpLink());
		responseJSON.put("ISPUBLICUSER", isPublicUser);
		responseJSON.put("ENABLESIGNOUTLINK", dm.isEnableSoutLink());
		responseJSON.put("PHOTOURL", photoURL);
		responseJSON.put("IAMURL", iamUrl);
		// When the referer property is not configured, a fixed referral link is used instead.
		responseJSON.put("REFERERURL", AppResources.getProperty("signout.refererwidget.referlink") != null ? AppResources.getProperty("signout.refererwidget.referlink") : "https://referrals.example/html/referral/index.html?servicename=ZohoReports");
		responseJSON.put("USERFULLNAME", ZDBSecurityAPI.getFullName());
		responseJSON.put("EMAILID", emailID);
		responseJSON.put("ZUID", zuId);
		responseJSON.put("ZROPSETTINGSTITLE", title);
		responseJSON.put("I18NKEYS", i18nKeysURL);
		responseJSON.put("SHOWSESSION", showSession);
		responseJSON.put("ISAGENTFEATUREENABLED", isAgentFeatureEnabled);
		responseJSON.put("ISAGENTADMIN", isAgentAdmin);

		// These helpers add lazy-load, UI and theme entries to the same JSON object before the
		// remaining flags are added.
		ZRSClientJSONConstructorUtil.addLazyLoadInfoToJson(responseJSON, req);
		ZRSClientJSONConstructorUtil.add_6_0_UI_InfoToJSON(responseJSON, req);
		ZRSClientJSONConstructorUtil.addThemesToJSON(responseJSON, req);
		responseJSON.put("FONTFAMILY_ENABLED", ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zaclient.fontfamily.enable"));
		responseJSON.put("LANDINGPAGE", "ZROPSETTINGS");
		responseJSON.put("CONTEXTPATH", contextPath);

		responseJSON.put("DOMAINLOGO", dm.getUserLogo(req));
		responseJSON.put("DOMAINLOGOWHITE", dm.getWhiteProductLogo(req));
		responseJSON.put("ISLOGOREBRAND", dm.isLogoRebranded());
		// Public users get an empty logout URL. Others get context name + context path +
		// "/login/logout.jsp?serviceurl=" + the configured redirect URL, or nothing after "=" when
		// that property is unset.
		responseJSON.put("LOGOUTURL", isPublicUser ? "" : req.getReportsContextName() + req.request.getContextPath() + "/login/logout.jsp?serviceurl=" + (AppResources.getProperty("zdb.logout.redirect.url") != null ? AppResources.getProperty("zdb.logout.redirect.url") : ""));
		responseJSON.put("DISABLEFEEDBACK", AppResources.getBoolean("feedback.disable"));
		responseJSON.put("ISROLICENABLED", APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(req.getZSOID(), req));
		// A fresh wrapper around the raw request is passed here and at the admin-privilege check
		// below.
		responseJSON.put("ISROUSER", ZDBSecurityAPI.isROUser(zuId, new ZDBRequestHttpImpl(request)));
		responseJSON.put("ISMAILSCHCOMPONENTENABLED", APIFactoryProvider.getZRGeneralUtil().isEmailSchLicEnabled());
		responseJSON.put("ISSTANDARDEDITION", APIFactoryProvider.getZRGeneralUtil().isStandardEdition());
		responseJSON.put("ISJIRASWOPPLUGIN", isJIRASWOpPlugin);
		responseJSON.put("ISNEW_DUAL_THEME_ENABLED", ZDBGlobalSettings.isNewImplmn(zuId, "zaclient.enable.newtheme.zuid"));
		responseJSON.put("ISLICEXPIRED", ZROPLicense.getInstance().isLicenseExpired());
		responseJSON.put("ISLIC_VIOLATED", ZROPLicense.getInstance().isLicenseViolated());
		responseJSON.put("DC_DISABLED_FEATURES", ZDBGlobalSettings.getDisabledFeaturesInDC());
		// Each IS_*_VIOLATED flag tests whether the license's violated-category collection
		// contains an exact category label: "Rows", "Users", "Workspaces", "Scheduled Emails" or
		// "Viewer".
		responseJSON.put("IS_ROW_VIOLATED", zropLicense.getViolatedCategs().contains("Rows"));
		responseJSON.put("isDarkModeFeatureEnabled", Boolean.parseBoolean(com.zoho.sas.container.AppResources.getProperty("op.night.mode.feature.enabled")));
		responseJSON.put("IS_USER_VIOLATED", zropLicense.getViolatedCategs().contains("Users"));
		responseJSON.put("IS_DB_VIOLATED", zropLicense.getViolatedCategs().contains("Workspaces"));
		responseJSON.put("SHOWUSERID", APIFactoryProvider.getZRGeneralUtil().canShowUserID(zuId));
		responseJSON.put("SHOWCHANGEPASSWORD", APIFactoryProvider.getZRGeneralUtil().canShowChangePassOpt(zuId));
		responseJSON.put("IS_MAIL_VIOLATED", zropLicense.getViolatedCategs().contains("Scheduled Emails"));
		responseJSON.put("IS_ROUSER_VIOLATED", zropLicense.getViolatedCategs().contains("Viewer"));
		responseJSON.put("SUPPORTMAILID", ZADomainAPI.getSupportMailId(req));
		// user role 5 marks an on-premise secondary admin
		responseJSON.put("OP_SECONDARY_ADMIN", 5 == Util.USERAPI.getUser(req.getEmailId()).getUserRole());
		// True when this node is not the primary app in the multi-app distribution.
		responseJSON.put("IS_MAS_CHILD_SERVER", !PCAppDistribution.INSTANCE().isPrimaryApp());
		responseJSON.put("HAS_ADMIN_PRIVILEGES", ZROPUtil.hasAdminPrivileges(new ZDBRequestHttpImpl(request)));
		responseJSON.put("ISJWTFEATUREENABLED", AppResources.getBoolean("show.jwt.config.tab"));
		responseJSON.put("CURRENTZSOID", req.getZSOID());
		Boolean isMigrationFeatureEnabled = AppResources.getBoolean("za.workspace.migration.feature.enabled");
		responseJSON.put("ISMIGRATIONFEATUREENABLED", isMigrationFeatureEnabled);
		// Linked workspaces are enabled only when they can be shown and are also allowed.
		responseJSON.put("IS_LINKED_WORKSPACE_ENABLED", ZAMasterClientUtil.canShowLinkedWorkspace() && ZAMasterClientUtil.isLinkedWorkspaceAllowed());
		responseJSON.put("isOnline", ZROPUtil.IS_INTERNET_AVAILABLE);
		responseJSON.put("isRedisEnabled", AppResources.getBoolean("redis.feature.enabled"));
		responseJSON.put("isMultiAppFeatureEnabled", AppResources.getBoolean("multiServer.feature.enabled"));
		// Violation state of the multi-server license and of the controller license, each read
		// from its own singleton.
		responseJSON.put("isMultiServerViolated", MultiAppLicenseManager.getInstance().isLicenseViolated());
		responseJSON.put("isCstoreViolated", ControllerLicenseManager.getInstance().isLicenseViolated());
		responseJSON.put("IS_ENTERPRISE_EDITION", APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition());
        // RTL availability and RTL mode are both evaluated per user from the wrapper's user id.
        responseJSON.put( "IS_RTL_SWITCH_ENABLED" , ZDBGlobalSettings.isRTLSupportedForUser( req , req.getZUID() ) );
        responseJSON.put( "LOCALEINFO" , I18NAPI.getLocaleInfo( req , null ) );
        responseJSON.put( "ISRTLENABLED" , ZDBGlobalSettings.isRTLModeEnabledForUser( req , req.getZUID() ) );
        responseJSON.put( "unreadNotificationCount" , ZRNotificationUtil.getUnreadNotificationsCount( zuId , req ) );
		// This shared helper adds further client fields to the same object; keys it writes may
		// replace entries set above.
		APIFactoryProvider.getZRGeneralUtil().addClientRelatedInfoToJSON(responseJSON, req);
		responseJSON.put("ISMAILCONFIGURED", APIFactoryProvider.getZRGeneralUtil().isMailConfigured());
        // The JSON is serialized once, at the end, so entries must be added before this line to
        // reach the page.
        request.setAttribute("JSONINFO", responseJSON.toString());
	}

	/**
	 * Adds nothing to the parent behaviour.
	 */
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		super.updateViewModel(viewCtx);
	}

}
