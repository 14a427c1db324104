/*
 * Builds the JSON payloads that the on-premise settings screens render: license usage against plan
 * limits, data sources that a new connector set would remove, rebrand, contact support, about
 * dialog, advanced settings, SAML and AD SSO setup, and workspace roles. Each public method reads
 * license state, domain and rebrand data, configuration and localized strings for the request,
 * then fills a fresh JSONObject. Many of the page getters catch any exception and return status
 * false with a message rather than throwing. The class also pushes app server node priorities to
 * the leader election API and emails demo or quote requests, whose HTML body is built from request
 * parameters with each value HTML-encoded.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.adimport.util.ADImportUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.advsettings.AdvSettingsManager;
import com.adventnet.zoho.db.onpremise.settings.userManagement.ZAOPWorkspaceRoleManager;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.TransMailUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.google.gson.JsonObject;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerPublishInfo;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionAPI;
import com.zoho.sas.container.AppResources;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the logic and execution for the contents of the license, system and application settings.
 */
public class ZROPSettingsHandler {

    /**
     * Shared instance, created on the first getInstance call. The class declares no instance
     * fields, so every caller gets the same object, and it carries nothing from one request to the
     * next.
     */
    private static ZROPSettingsHandler zropSettingsHandler = null;
    private static final Logger LOGGER = Logger.getLogger(ZROPSettingsHandler.class.getName());

    /**
     * Returns an instance of ZROPSettingsHandler
     *
     * @return ZROPSettingsHandler object
     */
    public static ZROPSettingsHandler getInstance() {
        if (zropSettingsHandler == null) {
            zropSettingsHandler = new ZROPSettingsHandler();
        }
        return zropSettingsHandler;
    }

    /**
     * {@code getLicensePageDetails} Used to get the details for license page in ZROPSettings
     *
     * @return {@code org.json.JSONObject} containing the details as variables
     */
    public JSONObject getLicensePageDetails(ZDBRequest req) {
        // On failure this object holds only status false. The two nested objects are attached at
        // the very end of the try block, so a failure part way through discards the partly filled
        // data.
        JSONObject licDetails = new JSONObject();

        try {
            // The license is validated before any of its flags are read. If validation throws, the
            // rest of the page is skipped and the caller gets only status false.
            ZROPLicense.getInstance().validateLicense();

            JSONObject licVariableDetails = new JSONObject();
            JSONObject licPageDetails = new JSONObject();
            I18NMap i18n = I18NAPI.get(req);
            ZROPLicense license = ZROPLicense.getInstance();

            licVariableDetails.put("ISLICEXPIRED", license.isLicenseExpired());
            // The onboarding page may be hidden on OEM builds or when the license is an issued
            // one.
            licVariableDetails.put("CAN_HIDE_ONBOARD_PAGE", ZDBUtil.IS_OP_OEM || license.isIssuedLicense());
            licPageDetails.put("canShowMailSch", license.isEmailSchLicEnabled());
            // Each canShow flag turns a section on when the edition supports it, or when an
            // unexpired license reports a violation in the matching category, so an overused limit
            // is still shown. For example, multi-server shows for the enterprise edition, and for
            // any other edition only while the license is unexpired and its violated categories
            // include "App Server" or "CStore".
            licPageDetails.put("canShowMultiServer", APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition() || (!license.isLicenseExpired() && (license.getViolatedCategs().contains("App Server") || license.getViolatedCategs().contains("CStore"))));
            // The users section is hidden only for the personal edition, and even there it
            // reappears when an unexpired license has a "Users" violation.
            licPageDetails.put("canShowUser", !APIFactoryProvider.getZRGeneralUtil().isPersonalEdition() || (!license.isLicenseExpired() && license.getViolatedCategs().contains("Users")));
            licPageDetails.put("canShowSession", APIFactoryProvider.getZRGeneralUtil().isPublishUserLicense());
            licPageDetails.put("canShowViewer", APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(null, req) || (!license.isLicenseExpired() && license.getViolatedCategs().contains("Viewer")));
            // The workspace section shows for the personal edition, or for any edition whose
            // unexpired license violates "Rows" or "Workspaces".
            licPageDetails.put("canShowWorkspace", APIFactoryProvider.getZRGeneralUtil().isPersonalEdition() || (!license.isLicenseExpired() && (license.getViolatedCategs().contains("Rows") || license.getViolatedCategs().contains("Workspaces"))));

            JSONArray licCompDetails = new JSONArray();

            // Turns each license detail component into a localized key/value row for the page
            // table, in the order that the details map yields them.
            for (ZROPLicense.ZROPLicDetailComp comp : license.getLicenseDetails().values()) {
                JSONObject components = new JSONObject();

                // The evaluation-days component is left out of the table.
                if (comp.getName().equals("EVALUATION_DAYS_LEFT")) {
                    continue;
                }
                components.put("key", i18n.g(comp.getNameI18NKey()));
                // For an expired license, the expiry date value is localized only when the
                // component marks it as an i18n key, so a literal date passes through unchanged.
                // Every other component value is always looked up as an i18n key.
                if (license.isLicenseExpired() && comp.getName().equals("EXPIRY_DATE")) {
                    components.put("value", comp.isValueI18NKey() ? i18n.g(comp.getValue()) : comp.getValue());
                } else {
                    components.put("value", i18n.g(comp.getValue()));
                }
                licCompDetails.put(components);
            }

            // The -1 defaults are overwritten at once. The service org id derived from the
            // requesting user's id scopes every plan limit queried below.
            long zuId = -1;
            long zsoId = -1;
            zuId = req.getZUID();
            zsoId = ZDBServiceOrgAPI.getServiceZSOID(zuId, req);
            int allowedUser = ZAOrgPlanAPI.getAllowedUserCount(zsoId, req);
            int allowedSch = ZAOrgPlanAPI.getAllowedMailSchedulerCount(zsoId, req, 2);
            long allowedSession = ZROPLicenseUtil.getAllowedPublishCount();
            long allowedROUsers = ZROPLicenseUtil.getAllowedNoOfRoUsers();

            licPageDetails.put("CURRENTAS", MultiAppLicenseManager.getInstance().getConfiguredNodesCount());
            licPageDetails.put("ALLOWEDAS", MultiAppLicenseManager.getInstance().getAllowedNodesCount());
            licPageDetails.put("CURRENTCSTORE", ControllerLicenseManager.getInstance().getConfiguredNodesCount());
            licPageDetails.put("CURRENTUSER", APIFactoryProvider.getZRGeneralUtil().getActiveUserCount());
            // Limits at or above 100000 are shown as the localized unrestricted label and lower
            // ones as plain digits; for example, 250 gives "250" and 100000 gives the label. The
            // scheduler limit below matches only the exact value 1000000.
            licPageDetails.put("ALLOWEDUSER", allowedUser >= 100000 ? i18n.g("zrop.license.unrestricted") : String.valueOf(allowedUser));
            licPageDetails.put("CUURECTSCH", ZDBPaymentAPI.getExistingActiveMailScheduleCount(zuId, req, zsoId));
            licPageDetails.put("ALLOWEDSCH", allowedSch == 1000000 ? i18n.g("zrop.license.unrestricted") : String.valueOf(allowedSch));
            licPageDetails.put("CURRENTSESSION", (int) ZROPLicenseUtil.getUsedPublishSessionCount());
            licPageDetails.put("ALLOWEDSESSION", allowedSession >= 100000L ? i18n.g("zrop.license.unrestricted") : String.valueOf(allowedSession));
            // The workspace count comes back untyped and is cast to Integer. Any other return type
            // throws ClassCastException, and the whole page falls back to status false.
            licPageDetails.put("CUURECTWORKSPACE", ((Integer) ZDBPaymentAPI.getExistingUserDBDetails(3, zuId, req, zsoId)).intValue());
            licPageDetails.put("ALLOWEDWORKSPACE", ZAOrgPlanAPI.getAllowedWorkspaceCount(zsoId, req));
            licPageDetails.put("ALLOWEDROWS", ZAOrgPlanAPI.getAllowedRowCount(zsoId, req, 2));
            licPageDetails.put("CURRENTROWS", ZROPLicenseUtil.getTotalRowCount(zuId));
            licPageDetails.put("ALLOWEDROUSERS", allowedROUsers >= 100000L ? i18n.g("zrop.license.unrestricted") : String.valueOf(allowedROUsers));
            licPageDetails.put("CURRENTROUSERS", ZROPUserMgmtHandler.getActiveRoUsersCount());
            licPageDetails.put("licCompDetails", licCompDetails);

            // Support phone numbers are added only for non-OEM builds. Because a parsing failure
            // there throws, it also aborts the page.
            if (!ZDBUtil.IS_OP_OEM) {
                licVariableDetails.put("phoneNumberList", getContactSupportNumberArray(req));
            }
            licVariableDetails.put("IS_ENTERPRISE_EDITION", APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition());
            licVariableDetails.put("ISLIC_VIOLATED", ZROPLicense.getInstance().isLicenseViolated());

            licDetails.put("licVariableDetails", licVariableDetails);
            licDetails.put("licPageDetails", licPageDetails);

        } catch (Exception ex) {
            // Only the exception message is logged, at INFO level, and no stack trace is kept.
            licDetails.put("status", false);
            LOGGER.log(Level.INFO, "Exception while fetching license details :{0}", new Object[]{ex.getMessage()});
        }
        return licDetails;
    }

    // Fetches and formats contact support numbers as a JSON array.
    public JSONArray getContactSupportNumberArray(ZDBRequest req) throws Exception{
        // The domain's contact number string holds entries separated by '|', each in the form
        // "number :(country)". For example, "A :(B)|C" yields [{"number":"A","country":"(B)"},
        // {"number":"C","country":""}].
        String[] contactNumbersArray = ZADomainAPI.getContactNumber(req).split("\\|");
        
        List<JSONObject> contactNumbersList = Arrays.stream(contactNumbersArray)
            .map(number -> {
                // Splitting on ":(" leaves the number in parts[0] and the country plus its closing
                // parenthesis in parts[1]. Any text after a second ":(" in the same entry is
                // dropped.
                String[] parts = number.split(":\\(");
                String cleanedNumber = parts[0].trim();
                // Every ')' is stripped from the country part, which is then wrapped in exactly
                // one pair of parentheses. An entry without ":(" gets an empty country.
                String country = (parts.length > 1) ? "(" + parts[1].replace(")", "").trim() + ")" : "";
                return new JSONObject()
                        .put("number", cleanedNumber)
                        .put("country", country);
            })
            .collect(Collectors.toList());

        // The array keeps the entries in the same order as they appear in the source string.
        JSONArray contactNumbersJsonArray = new JSONArray(contactNumbersList);
        return contactNumbersJsonArray;

    }
    /**
     * {@code getListToBeDeletedDBS} Used to get the details of Data sources that are to be deleted.
     *
     * @return {@code org.json.JSONObject} containing the details of the connectors
     */
    public JSONObject getListToBeDeletedDBS(String allowedCons, String edition, ZDBRequest zdbRequest) {
        JSONObject resultJson = new JSONObject();
        try {
            // allowedCons is a comma-separated list of license connector names. Each trimmed name
            // is mapped to its service, then to a version id when serviceNameVersionIdMap has one,
            // and otherwise kept as the service name. For example, "A, B" looks up "A" and "B".
            ArrayList<String> allowedConn = new ArrayList<>();
            if (allowedCons.length() != 0) {
                List<String> allowedConnsFromreq = Arrays.asList(allowedCons.split(","));
                for (String conn : allowedConnsFromreq) {
                    String service = (String) ZROPLicenseUtil.getLicConnectorVsServicesMap().get(conn.trim());
                    allowedConn.add((String) ZAConnConsumerPublishInfo.serviceNameVersionIdMap.getOrDefault(service, service));
                }
            } else {
                // An empty input still puts a single "" entry in the list, so the list handed on
                // is never empty.
                allowedConn.add("");
            }
            // Each returned String[] describes a data source whose connector is outside the
            // allowed set for the given edition. The list goes straight into DBLIST.
            ArrayList<String[]> resultStrArray = ZROPLicenseUtil.getNotAllowedConnectors(allowedConn, edition);
            resultJson.put("DBLIST", resultStrArray);
            ZROPLicense.getInstance().getEdition();
            // When the edition does not equal the Personal constant, the method also lists data
            // sources that would be deleted only in part. That list is worked out from the allowed
            // connectors, the not-allowed list and the requester's user id.
            if (!edition.equals(ZROPLicenseConstants.Edition.Personal)) {
                ArrayList<String[]> resultStrArray1 = ZROPTrashDBUtil.getDBListToBeDeletedPartially(allowedConn, resultStrArray, zdbRequest.getZUID());
                resultJson.put("PARTIALDELDBLIST", resultStrArray1);
            }
            resultJson.put("dbListStatus", "success");
        } catch (Exception e) {
            // On error, both keys are set so that the client can check either status or
            // dbListStatus.
            resultJson.put("status", false);
            resultJson.put("dbListStatus", "error");
        }
        return resultJson;
    }

    /**
     * {@code getGracePeriodStatus} Used to get the status of grace period for multi app and controller
     *
     * @return {@code boolean} status of grace period
     */
    public boolean getGracePeriodStatus() throws Exception {
        // The status is true when either the controller store manager or the app server manager
        // reports at least one node in its grace period.
        boolean controllerNodeStaus = ControllerLicenseManager.getInstance().getNodeIdsInGracePeriod().size() > 0 ? true : false;
        boolean appserverNodeStatus = MultiAppLicenseManager.getInstance().getNodeIdsInGracePeriod().size() > 0 ? true : false;
        return controllerNodeStaus || appserverNodeStatus;
    }

    /**
     * Reports whether the database is bundled and whether a restart is still pending after the
     * last priority change.
     */
    protected JSONObject appServerAdditionalDetails() throws Exception {
        JSONObject result = new JSONObject();
        result.put("isBundledDB", CommonUtils.isBundledDB());
        result.put("isRestartPending", LeaderElectionAPI.getINSTANCE().isRestartLater());
        return result;
    }

    protected JSONObject updateAppServerNodePriorities(ZDBRequest request) throws Exception {
        // nodePriorities is a JSON object keyed by node id with integer priorities; for example,
        // {"101":1,"102":2} becomes {101L→1, 102L→2}. Parsing happens before the try block, so a
        // missing parameter, malformed JSON, a non-numeric key or a non-integer value throws to
        // the caller instead of returning status error.
        String nodePrioritiesParam = request.getRequiredParam("nodePriorities");
        boolean restartLater = request.getBooleanParam("restartLater", Boolean.FALSE);
        Map<Long, Integer> nodePriorities = new HashMap<>();
        JSONObject nodePrioritiesJson = new JSONObject(nodePrioritiesParam);
        Iterator<String> i = nodePrioritiesJson.keys();
        while (i.hasNext()) {
            String key = i.next();
            nodePriorities.put(Long.parseLong(key), nodePrioritiesJson.getInt(key));
        }
        JSONObject result = new JSONObject();
        I18NMap i18n = I18NAPI.get(request);
        try {
            // Priorities are applied before the restart-later flag. If the update throws, the flag
            // is left unchanged and the result carries status error with no message.
            LeaderElectionAPI.getINSTANCE().updateNodePriorities(nodePriorities);
            LeaderElectionAPI.getINSTANCE().setRestartLater(restartLater);
            result.put("status", "success");
            result.put("message", i18n.g("zrop.dist.appserver.order.success"));
        } catch (Exception e) {
            result.put("status", "error");
        }
        return result;
    }

    /**
     * {@code getRebrandTabDetails} Used to get the details of "Rebrand" that are to be shown under system settings
     *
     * @return {@code org.json.JSONObject} containing the details shown in "Rebrand"
     */
    public JSONObject getRebrandTabDetails(ZDBRequest zdbRequest) {
        JSONObject resultJson = new JSONObject();
        try {
            I18NMap i18n = I18NAPI.get(zdbRequest);

            // showLicenseUpgrade is true when the plan of the admin user's service org does not
            // allow rebranding. That makes it the same for every requester.
            resultJson.put("productName", ZADomainAPI.getProductName(zdbRequest));
            resultJson.put("showLicenseUpgrade", !ZAOrgPlanAPI.isRebrandingAllowed(ZDBServiceOrgAPI.getServiceZSOID(ZROPUtil.getAdminUserId()), zdbRequest));

            // common i18n
            resultJson.put("logoSupportedFormats", i18n.g("zrop.rebrand.img.supported"));
            // The same resource flag also gates the powered-by logo label added further down.
            resultJson.put("canShowPoweredByOption", AppResources.getBoolean("show.custom.poweredby.logo"));

            // oem build only
            if (ZDBUtil.IS_OP_OEM) {
                resultJson.put("faviconLabel", i18n.g("zrop.rebrand.favicon.label"));
                resultJson.put("loaderLabel", i18n.g("zrop.rebrand.loader.label"));
                resultJson.put("loaderSupportedFormats", i18n.g("zrop.rebrand.loader.support"));
                // The loader setting drives two flags: "1" makes both showGifLoader and
                // isLoaderRebranded true, "0" makes both false, and any other value marks the
                // loader as rebranded without the GIF option.
                resultJson.put("showGifLoader", ZADomainAPI.getRebrandLoader().equals("1"));
                resultJson.put("productNameLabel", i18n.g("zrop.rebranding.product_name"));
                resultJson.put("isLoaderRebranded", !ZADomainAPI.getRebrandLoader().equals("0"));
                resultJson.put("faviconSupportedFormats", i18n.g("zrop.rebrand.favicon.supported"));
            }

            if (AppResources.getBoolean("show.custom.poweredby.logo")) {
                resultJson.put("poweredByLogoLabel", i18n.g("zrop.rebranding.poweredby.logo"));
            }
        } catch (Exception e) {
            // A failure after some keys were set leaves those keys in the response next to status
            // false.
            LOGGER.log(Level.SEVERE, "Error while fetching rebrand tab details", e);
            resultJson.put("status", false);
            resultJson.put("message", "Failed to fetch rebrand details");
        }
        return resultJson;
    }

    /**
     * {@code getContactSupportDetails} Used to get the details of "Contact Support" that are to be shown under system settings
     *
     * @return {@code org.json.JSONObject} containing the details shown in "Contact Support"
     */
    public JSONObject getContactSupportDetails(ZDBRequest req) {
        JSONObject response = new JSONObject();
        try {
            // OP - get contact support details
            response.put("contactSupportNumbers", getContactSupportNumberArray(req));
            // If parsing the numbers above throws, the mail id is never added and the response
            // carries status false.
            response.put("supportMailId", ZADomainAPI.getSupportMailId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching contact support details", e);
            response.put("status", false);
            response.put("message", "Failed to fetch contact support details");
        }
        return response;
    }

    /**
     * {@code getAboutDialogDetails} Used to get the details of "About" dialog that are to be shown in the product
     *
     * @return {@code org.json.JSONObject} containing the details shown in "About" dialog
     */
    public JSONObject getAboutDialogDetails(ZDBRequest req) {
        JSONObject response = new JSONObject();
        try {
            I18NMap i18n = I18NAPI.get(req);
            ZADomainMap dm = req.getDomainMap();
            ZADomainMap defDm = ZADomainAPI.getDefaultDomainMap();

            // The link comes from the request's own domain map, while serviceUrl comes from the
            // default domain map. A rebranded domain can therefore supply a different link from
            // the default one.
            String rebrandLink = dm.getLogoLinkURL(req);
            String serviceUrl = defDm.getLogoLinkURL(req);
            String logoUrl = ZDBRebrandUtil.getLogoURL(req, -1L, -1L);
            // Latest build info is fetched only on non-OEM builds while the internet is reported
            // available. Otherwise the key is still sent, as an empty string.
            boolean isOnline = ZROPUtil.IS_INTERNET_AVAILABLE;
            boolean showLatestBuild = !ZDBUtil.IS_OP_OEM && isOnline;
            boolean showCopyright = !ZADomainAPI.isRebranded() && !ZDBUtil.IS_OP_OEM;
            String currentYear = new SimpleDateFormat("yyyy").format(new Date());

            response.put("productName", ZADomainAPI.getProductName(req));
            response.put("editionName", i18n.g(ZROPLicense.getInstance().getEdition().getI18nKey()));
            response.put("versionStr", ZROPSupportUtil.getProductInfo().getProperty("VERSION"));
            response.put("buildNumStr", ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER"));
            // Null links and logo URLs become "", so these keys are always present for the client.
            // The same logo URL fills both serviceLogo and logoSrc.
            response.put("rebrandLink", (rebrandLink == null) ? "" : rebrandLink);
            response.put("serviceUrl", (serviceUrl == null) ? "" : serviceUrl);
            response.put("serviceLogo", (logoUrl == null) ? "" : logoUrl);
            response.put("logoSrc", (logoUrl == null) ? "" : logoUrl);
            response.put("showLatestBuild", showLatestBuild);
            response.put("showCopyright", showCopyright);

            // common i18n
            response.put("editionLabel", i18n.g("zrop.about.prod.edition"));
            response.put("versionLabel", i18n.g("zrop.about.prod.version"));
            response.put("buildLabel", i18n.g("zrop.about.prod.buildno"));
            response.put("copyrightText", i18n.f("zrpt.login.allrightsreserved", new Object[]{currentYear}));

            if (showLatestBuild) {
                response.put("latestBuildHtml", ZROPSupportUtil.getLatestBuildInfo(req));
            } else {
                response.put("latestBuildHtml", "");
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            LOGGER.log(Level.SEVERE, "Error while fetching about dialog details ,{0}", new Object[]{e.getMessage()});
            response.put("status", false);
            response.put("message", "Failed to fetch about dialog details");
        }
        return response;
    }

    /**
     * {@code getAdvSettingsDetails} This method is used to get the details of "Advanced settings" details that are to be shown under system settings
     *
     * @return {@code org.json.JSONObject} containing the details shown in "Advanced settings"
     */
    public JSONObject getAdvSettingsDetails(ZDBRequest req) {
        JSONObject response = new JSONObject();
        try {
            I18NMap i18n = I18NAPI.get(req);
            AdvSettingsManager advMgr = SettingsManager.getAdvSettingsManager();
            long zuId = req.getZUID();

            // get details related to chat, metrack, loginbanner, notifications and logs
            ZROPLicenseConstants.LicenseType licenseType = ZROPLicense.getInstance().getLicenseType();
            // Only license types T, E and R count as valid. Any other type hides chat, the access
            // log and the activity log, whatever the user's role.
            boolean isValidLicense = licenseType == ZROPLicenseConstants.LicenseType.T || licenseType == ZROPLicenseConstants.LicenseType.E || licenseType == ZROPLicenseConstants.LicenseType.R;
            // Both log sections also need an org admin user and the matching log feature enabled
            // for the requesting user.
            boolean showAccessLog = isValidLicense && ZDBUtil.isOrgAdminUser() && APIFactoryProvider.getZRGeneralUtil().isAuditLogEnabledForUser(zuId, req);
            boolean showActivityLog = isValidLicense && ZDBUtil.isOrgAdminUser() && APIFactoryProvider.getZRGeneralUtil().isActivityLogEnabledForUser(zuId, req);
            boolean showMetrack = !ZDBUtil.IS_OP_OEM;
            // Chat also needs a non-OEM build and admin privileges on the request.
            boolean showChat = isValidLicense && !ZDBUtil.IS_OP_OEM && ZROPUtil.hasAdminPrivileges(req);
            boolean showNotifications = !ZDBUtil.IS_OP_OEM;
            boolean showLoginBanner = !ZDBUtil.IS_OP_OEM;
            
            response.put("showMetrack", showMetrack);
            response.put("showChat", showChat);
            response.put("showNotifications", showNotifications);
            response.put("showLoginBanner", showLoginBanner);
            response.put("showAccessLog", showAccessLog);
            response.put("showActivityLog", showActivityLog);

            // Each enabled value is sent only when its show flag is true. The client must
            // therefore treat a missing value as hidden rather than disabled.
            if (showMetrack) {
                response.put("metrackEnabled", advMgr.getBooleanValue("zrop.me.track.enabled"));
                response.put("metrackHelpLink", i18n.g("zrop.links.advsettings.metrack"));
            }

            if (showChat) {
                response.put("chatEnabled", advMgr.getBooleanValue("zrop.chat.js.enabled"));
            }

            if (showNotifications) {
                response.put("notificationsEnabled", advMgr.getBooleanValue("zrop.notifications.enabled"));
            }

            if (showLoginBanner) {
                response.put("loginBannerEnabled", advMgr.getBooleanValue("zrop.loginbanner.enabled"));
            }

            if (showAccessLog) {
                response.put("accessLogEnabled", APIFactoryProvider.getZRGeneralUtil().isAccessLogEnabled(req, zuId));
            }

            if (showActivityLog) {
                response.put("activityLogEnabled", APIFactoryProvider.getZRGeneralUtil().isActivityLogEnabled(req, zuId));
            }

            // common details
            response.put("allowPrivateIp", Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("import.allow.privateIP", "false")));
            response.put("aliasUrl", advMgr.getAliasUrl());
            // The port is read from the port properties on every call, under the https key.
            response.put("currentPort", ZDBUtil.loadPortProps().getProperty("reports.https.port"));

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching advanced settings details", e);
            response.put("status", false);
            response.put("message", "Failed to fetch advanced settings details");
        }
        return response;
    }

    /**
     * {@code getSamlConfigDetails} Used to get the details of SAML configuration.
     *
     * @return {@code org.json.JSONObject} containing the details shown in SAML config page.
     */
    public JSONObject getSamlConfigDetails(ZDBRequest req) {
        JSONObject response = new JSONObject();
        try {
            I18NMap i18n = I18NAPI.get(req);
            
            // saml list with org details
            JsonObject samlData = ZROPSamlHandler.listSAMLOrgs();
            
            // populate response with saml data
            response.put("status", true);
            response.put("samlCount", ZROPUtil.getSamlCount());
            response.put("isOemBuild", ZDBUtil.IS_OP_OEM);
            // extract data from gson response
            response.put("orgCount", samlData.get("orgCount").getAsInt());
            response.put("orgList", new JSONArray(samlData.get("orgList").getAsString()));
            response.put("userrole", samlData.get("userrole").getAsInt());
            response.put("addUserOrgId", samlData.get("addUserOrgId").getAsLong());
            
            // get all i18n labels
            putSamlConfigLabels(i18n, response);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching SAML config details", e);
            response.put("status", false);
            response.put("message", "Failed to fetch SAML config details");
        }
        return response;
    }
    
    /**
     * Many of these label keys match those in the AD SSO label set, such as noConfigDisplayText,
     * helpLinkUrl and saveBtnLabel, though the localized texts differ.
     */
    private void putSamlConfigLabels(I18NMap i18n, JSONObject response) {
        response.put("noConfigDisplayText", i18n.g("zrpt.urmt.no.config.display"));
        response.put("helpLinkUrl", i18n.g("zrpt.saml.help.link.url"));
        response.put("ssoConfigLabel", i18n.g("zrpt.label.saml.config"));
        response.put("nameColumnLabel", i18n.g("zrpt.agent.js.edit.label"));
        response.put("addToolbarBtnLabel", i18n.g("zrop.samlconfig.js.addnew"));
        response.put("loginUrlLabel", i18n.g("zrop.urml.identity.login.url"));
        response.put("metaDataLabel", i18n.g("zrop.urmt.meta.data"));
        response.put("logoutUrlLabel", i18n.g("zrop.urmt.idp.provider.logout"));
        response.put("publicKeyLabel", i18n.g("zrop.samlconfig.publickey"));
        response.put("supportedFileFormats", i18n.g("zrop.supported.file_format_only"));
        response.put("ssoImageLabel", i18n.g("zrpt.saml.config.image"));
        response.put("saveBtnLabel", i18n.g("zrpt.common.savebtn"));
        response.put("saveAssociateBtnLabel", i18n.g("zrpt.saml.save.associate"));
        response.put("associateHeadLabel", i18n.g("zrpt.saml.save.associate.head"));
        response.put("associateUsersBtnLabel", i18n.g("zrpt.saml.associate.users"));
        response.put("associateSkipLabel", i18n.g("zrpt.saml.associate.skip"));
        response.put("deleteConfirmMessage", i18n.g("zrpt.urmt.dowant.delete"));
        response.put("deleteSameOrgMessage", i18n.g("zrpt.saml.config.delete.sameorg"));
        response.put("deleteWithUserSecondaryAdminMessage", i18n.g("zrpt.saml.config.delete.with.user.as.secondaryadmin"));
        response.put("deleteWithUserMessage", i18n.g("zrpt.saml.config.delete.with.user"));
        response.put("associateHead1", i18n.g("zrpt.saml.associate.head1"));
        response.put("associateHead2", i18n.g("zrpt.saml.associate.head2"));
        response.put("noBtnLabel", i18n.g("zrpt.common.nobtn"));
        response.put("yesBtnLabel", i18n.g("zrpt.common.yesbtn"));
    }

    /**
     * {@code getAdSsoConfigDetails} Used to get the details of Active Directory SSO.
     *
     * @return {@code org.json.JSONObject} containing the details shown in AD SSO config page.
     */
    public JSONObject getAdSsoConfigDetails(ZDBRequest req) {
        JSONObject response = new JSONObject();
        try {
            I18NMap i18n = I18NAPI.get(req);
            
            // boolean checks
            response.put("status", true);
            response.put("isOemBuild", ZDBUtil.IS_OP_OEM);
            // The OS flag is sent together with the unsupported-OS message label so that the
            // client can choose what to show.
            response.put("isWindows", ADImportUtil.isWindowsOS());
            
            // get all i18n labels
            putAdSsoConfigLabels(i18n, response);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching AD SSO config details", e);
            response.put("status", false);
            response.put("message", "Failed to fetch AD SSO config details");
        }
        return response;
    }
    
    /**
     * {@code putAdSsoConfigLabels} Puts all i18n labels for AD SSO config.
     *
     * @param i18n I18NMap instance for getting localized strings
     * @param response JSONObject to put the labels in
     */
    private void putAdSsoConfigLabels(I18NMap i18n, JSONObject response) {
        // ad sso specific
        response.put("isAdSsoMode", true);
        // The isAdSsoMode flag set above is what sets this label set apart from the SAML one. Many
        // of the other key names are shared between the two.
        response.put("unsupportedOsMessage", i18n.g("zrop.urmt.ad.js.support.os.msg"));
        response.put("noConfigDisplayText", i18n.g("zrpt.urmt.ad.sso.no.config.display"));
        response.put("helpLinkUrl", i18n.g("zrop.adsso.js.help.link"));
        response.put("addNewDomainLabel", i18n.g("zrop.urmt.addnew.domain"));
        response.put("configureNowLabel", i18n.g("zrop.user.mgmt.js.config.now"));
        response.put("addToolbarBtnLabel", i18n.g("zrpt.label.activedirectory.sso"));
        response.put("ssoConfigLabel", i18n.g("zrpt.label.activedirectory.sso"));
        response.put("nameColumnLabel", i18n.g("zrop.urmt.label.domain"));
        response.put("loginUrlLabel", i18n.g("zrop.urml.identity.login.url"));
        response.put("logoutUrlLabel", i18n.g("zrop.urmt.idp.provider.logout"));
        response.put("metaDataLabel", i18n.g("zrop.urmt.meta.data"));
        response.put("publicKeyLabel", i18n.g("zrop.urmt.label.adfs"));
        response.put("supportedFileFormats", i18n.g("zrop.supported.file_format_AD"));
        response.put("saveBtnLabel", i18n.g("zrpt.common.savebtn"));
        response.put("deleteConfirmMessage", i18n.g("zrop.urmt.js.adsso.delete.popupmsg"));
        response.put("noBtnLabel", i18n.g("zrop.user.mgmt.js.disable.users.no"));
        response.put("yesBtnLabel", i18n.g("zrop.user.mgmt.js.disable.users.yes"));
        response.put("editTooltip", i18n.g("zrop.urmt.js.ad.sso.edit.tooltipmsg"));
        response.put("deleteTooltip", i18n.g("zrop.urmt.js.ad.sso.delete.tooltipmsg"));
    }

    /**
     * {@code sendDemoOrQuoteReq} Used to send demo or quote request
     *
     * @return {@code org.json.JSONObject} containing status of the request
     */
    /** The requester's own workspaces with their shared users and roles, and the org's active users. */
    public JSONObject getWorkspaceRolesDetails(ZDBRequestHttpImpl req) {
        // A new manager is built for each call and bound to the given request.
        return new ZAOPWorkspaceRoleManager(req).getWorkspaceRolesDetails();
    }

    /** Assigns or removes the workspace roles that the request's config and deleteConfig name. */
    public JSONObject bulkAssignWorkspaceRoleUsers(ZDBRequestHttpImpl req) {
        // Like the getter above, this uses a fresh manager bound to this request.
        return new ZAOPWorkspaceRoleManager(req).bulkAssignWorkspaceRoleUsers();
    }

    public JSONObject sendDemoOrQuoteReq(ZDBRequest req) {
        JSONObject response = new JSONObject();
        try {
            // This flag picks both the recipient and the subject wording, and the body builder
            // reads it again.
            boolean isDemo = req.getBooleanParam("isDemo", false);
            
            String[] ccAddr = null;

            String productName = ZADomainAPI.getProductName();
            String toAddr;
            String fromAddr;
            String subject;

            // in APLUS builds quote requests go to the sales mail id with support in cc
            if (ZDBUtil.IS_APLUS_BUILD) {
                if (isDemo) {
                    // In these builds, demo requests go to the support mail id and no one is
                    // copied.
                    toAddr = ZADomainAPI.getSupportMailId();
                } else {
                    toAddr = InstallTxt.getProp("sales.emailid");
                    ccAddr = new String[]{ZADomainAPI.getSupportMailId()};
                }
            } else {
                // In all other builds, both kinds of request go to the support mail id with no
                // copy.
                toAddr = ZADomainAPI.getSupportMailId();
            }

            String htmlBody = buildDemoOrQuoteEmailContent(req);
            subject = productName + (isDemo ? " New Demo Request Submitted" : " New Sales Quote Request Submitted");
            // The current user's primary email is passed as both of the first two arguments to the
            // mail call.
            fromAddr = ZAAccountsUtil.getCurrentUser().getPrimaryEmail();

            // send mail
            TransMailUtil.send(fromAddr, fromAddr, toAddr, ccAddr, null, subject, htmlBody, null, null, null, null, null, null, null, null, null, null, null, null, "user_generated", null, null, null, req);

            response.put("status", true);
            response.put("message", I18NAPI.g(req, "zrop.settings.demoQuote.request.success"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while sending demo or quote request", e);
            response.put("status", false);
            // A failure whose message equals the mail layer's no-configuration key, ignoring case,
            // is reported with the NOMAILCONFIG error code. Every other failure gets the general
            // contact-support message.
            if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("zrpt.javaerr.mailerr.noconfigerr")) {
                response.put("error", "NOMAILCONFIG");
                response.put("message", I18NAPI.g(req, "zrop.common.error.unable.to.email"));
            } else {
                response.put("message", req.g("zrop.1.contact.support.error.general"));
            }
        }
        return response;
    }

    /**
     * Build email content for demo or quote request
     */
    private String buildDemoOrQuoteEmailContent(ZDBRequest req) {
        StringBuilder html = new StringBuilder();
        
        String username = req.getParam("username");
        String emailid = req.getParam("emailid");
        // A missing telephone shows as "-". The username and email id have no fallback and are
        // encoded exactly as received.
        String telephone = (req.getParam("telephone") == null) ? "-" : req.getParam("telephone");
        String users = req.getParam("users");
        String dashboardViewers = req.getParam("dashboardViewers");
        boolean isDemo = req.getBooleanParam("isDemo", false);
        String country = req.getParam("country");

        html.append("<div>");
        
        if (isDemo) {
            html.append("<p>Hello Team,</p><br>")
                .append("A new Personalized Demo Request has been submitted through the in-app form. Here are the details: <br>");
        } else {
            html.append("<p>Hello Team,</p><br>")
                .append("A new Sales Quote Request has been submitted through the in-app form. Here are the details: <br>");
        }
        
        html.append("<br /><table border='1' cellpadding='5' cellspacing='0' width='100%'><tbody>");
        html.append("<tr><td>").append("User Name").append("</td><td>").append(IAMEncoder.encodeHTML(username)).append("</td></tr>");
        html.append("<tr><td>").append("EMAIL ID").append("</td><td>").append(IAMEncoder.encodeHTML(emailid)).append("</td></tr>");
        html.append("<tr><td>").append("Phone Number").append("</td><td>").append(IAMEncoder.encodeHTML(telephone)).append("</td></tr>");

        // The users, dashboard viewers and country rows appear only when their parameters were
        // sent.
        if (users != null) {
            html.append("<tr><td>").append("USERS").append("</td><td>").append(IAMEncoder.encodeHTML(users)).append("</td></tr>");
        }

        if (dashboardViewers != null) {
            html.append("<tr><td>").append("Dashboard viewers").append("</td><td>").append(IAMEncoder.encodeHTML(dashboardViewers)).append("</td></tr>");
        }

        if (country != null) {
            html.append("<tr><td>").append("COUNTRY").append("</td><td>").append(IAMEncoder.encodeHTML(country)).append("</td></tr>");
        }

        // Evaluation days come from the license rather than the request, so this value is appended
        // without HTML encoding.
        html.append("<tr><td>").append("Evaluation days Left").append("</td><td>").append(ZROPLicense.getInstance().getEvaluationDaysLeft()).append("</td></tr>");
        html.append("</tbody></table></div>");
        
        html.append("<br>Please follow up with the requester at your earliest convenience. <br><br>Note: This is an auto generated email. Please do not reply to this conversation.");

        return html.toString();
    }
    
}
