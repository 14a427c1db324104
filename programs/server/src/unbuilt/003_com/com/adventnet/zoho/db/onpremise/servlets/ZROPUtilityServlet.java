/*
 * Dispatches each request on the required ZROP_ACTION parameter to one of five utility actions:
 * importing sample data, refreshing a publish-user session, reporting the IAM URL with license
 * flags, reporting the installed build number, or listing the settings tabs the caller may see.
 * The IAM and build-number actions write java.util.Properties text straight to the response
 * writer. The settings action returns JSON through ZRSClientAPIRespConstructor. The static
 * aplusVersion is shared by all requests and keeps the last build number read.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.api.ZRSClientAPIRespConstructor;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPTrashDBUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ZROPUtilityServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ZROPUtilityServlet.class.getName());

    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String SDP_LICENSE_ENABLED = "sdp_license_status";
    private static final String SCP_LICENSE_ENABLED = "scp_license_status";

    /**
     * Resolved once at class load from the server.dir system property; if that property is unset,
     * string concatenation makes the path begin with "null".
     */
    private static String buildInfoFileName = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "build_info.properties";
    /**
     * Stays 0 until a build file is parsed, and keeps the last parsed value across requests even
     * if the file is later removed.
     */
    private static int aplusVersion = 0;

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = null;
        ZDBRequestHttpImpl req = null; 
        req = new ZDBRequestHttpImpl(request);
        String servletPath = request.getRequestURI();
        action = req.getRequiredParam("ZROP_ACTION");

        // Only ISSESSIONVALID is matched case-sensitively; the other actions use equalsIgnoreCase.
        if (action.equalsIgnoreCase("SAMPLEDEMODATA")) {
            importSampleDataForZROP(request, response);
        } else if (action.equals("ISSESSIONVALID")) {
            // keepSessionActive always returns Boolean true, so the body is always "true".
            response.getWriter().println(keepSessionActive(req.request));
        } else if (action.equalsIgnoreCase("getIAMURL")) {
            try {
                String iam_url = ZDBUtil.getIAMServerPathFromRequest(req, request.isSecure());
                Properties iamProps = new Properties();
                iamProps.setProperty(STATUS, SUCCESS);
                iamProps.setProperty(MESSAGE, iam_url);
                // The SDP customer id is optional and is recorded only when the parameter is
                // present.
                String sdpCustomerID = request.getParameter("SDP_CUSTOMER_ID");
                if ( sdpCustomerID != null ){
                    METrackUtil.addMETrackSDPMap(sdpCustomerID);
                }
                boolean isSDPLicenseEnabled = ZROPLicense.getInstance().isSDPSupported();
                iamProps.setProperty(SDP_LICENSE_ENABLED, String.valueOf( isSDPLicenseEnabled ));
                
                boolean isSCPLicenseEnabled = ZROPLicense.getInstance().isSCPSupported();
                iamProps.setProperty(SCP_LICENSE_ENABLED, String.valueOf( isSCPLicenseEnabled ));
                
                String userName = request.getParameter("EMAIL_ID");
                if (userName != null) {
                    // The user name resolves to a ZUID, and the ZUID to its email ids; only the
                    // first id is returned, and only when at least one exists.
                    String zuId = ZDBZIDUtil.getZUIDFromUserName(userName, true).toString();
                    String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(Long.parseLong(zuId));
                    if ((emailIds != null) && (emailIds.length > 0)) {
                        String userEmailId = emailIds[0];
                        iamProps.setProperty("userEmailId", userEmailId);
                    } 
                }

                LOGGER.info("DEBUG iamProps " + iamProps);
                // Properties.store with an empty comment still writes a "#" line and a timestamp
                // comment line before the escaped key=value pairs.
                iamProps.store(response.getWriter(), "");
            } catch (Exception ex) {
                // Any failure in this branch, including a user-lookup failure, surfaces as a
                // ServletException with no message or cause.
                throw new ServletException();
            }
        } else if (action.equalsIgnoreCase("getAPLUSVersion")) {
            try {
                Properties iamProps = new Properties();
                File file = new File(buildInfoFileName);
                LOGGER.log(Level.INFO, "ZROPUtilityServlet :: " + "The prodinfo file " + buildInfoFileName + "is exists ? " + file.exists());
                if (file.exists()) {
                    // For example, BUILDNUMBER=5100 in the file gives aplusVersion 5100 and the
                    // body line aplusVersion=5100; a missing key passes null to parseInt, whose
                    // exception becomes a ServletException.
                    aplusVersion = Integer.parseInt(getInstalledBuildNumber(buildInfoFileName));
                }
                iamProps.setProperty("aplusVersion", aplusVersion + "");
                iamProps.store(response.getWriter(), "");
            } catch (Exception ex) {
                throw new ServletException();
            }
        } else if (action.equalsIgnoreCase("SETTINGSPAGEREQUEST")) {
            ZRSClientAPIRespConstructor curReqClientResp = new ZRSClientAPIRespConstructor();
            // NEWLAYOUT defaults to false, and in that case nothing is written to the response.
            Boolean genNewLayoutResp = req.getBooleanParam("NEWLAYOUT", Boolean.FALSE);
            if (genNewLayoutResp) {
                JSONObject settingsResponse = new JSONObject();
                try {
                    settingsResponse.put("SETTINGOPTIONS", getSettingsOption(request));
                } catch (JSONException e) {
                   // On a JSONException the success response is still sent, without the
                   // SETTINGOPTIONS entry.
                   e.printStackTrace();
                }
                curReqClientResp.success(settingsResponse, response, request);
            }
        }
        else {
            // An unknown action is only logged; the response body stays empty.
            LOGGER.info(ZROPUtilityServlet.class.getName() + " called with invalid task");
        }
        
    }

    /**
     * Reads the PUBLISH_USER_SESSIONID cookie, stamps the current time as that session's creation
     * time and marks it valid, then returns true regardless of whether the cookie was present.
     */
    public static Object keepSessionActive(HttpServletRequest request) {
            String publishUserSessionid = SecurityUtil.getCookie(request, "PUBLISH_USER_SESSIONID");
            OneAuthUtil.updateSessionCreatedTime(System.currentTimeMillis(), publishUserSessionid);
            OneAuthUtil.setSessionValidityStatus(true, publishUserSessionid);
        return true;
    }

    /**
     * Imports the uploaded backup and records the new database id as a system property named after
     * DBNAME, e.g. DBNAME "Sales" with id 42 stores Sales_DBID = "42". Exceptions are printed and
     * swallowed, so the caller gets no error response.
     */
    private void importSampleDataForZROP(HttpServletRequest request, HttpServletResponse response) {
        try {
            long zdbId = ImportBackUpZipController.importCrossServiceXml(request, response);
            String dbName = request.getParameter("DBNAME");
            LOGGER.log(Level.INFO, "ZROPUtilityServlet::importSampleDataForZROP: DBNAME : " + dbName + " *** zdbDBID :" + zdbId);
            ZRUserAnalyticsAPI.updateSysProp(dbName + "_DBID", zdbId + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the BUILDNUMBER property, or null when the file cannot be read or lacks that key;
     * read errors are printed, not thrown.
     */
    public String getInstalledBuildNumber(String fileName) {
        Properties buildProps = new Properties();
        try (FileInputStream in = new FileInputStream(new File(fileName))) {
            buildProps.load(in);
            LOGGER.log(Level.INFO, "Currently Installed properties" + buildProps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildProps.getProperty("BUILDNUMBER");
    }
   
    /**
     * Builds a map from tab name to a fixed tab number from 1 to 15. Numbers do not shift when
     * tabs are left out: an org admin on the Personal edition without a publish-user license gets
     * MailTab 1, ProxyTab 2, RebrandTab 3, LicenseTab 7 and AdvancedSettingsTab 8, plus any tabs
     * from 11 up that their own checks allow.
     */
    public static JSONObject getSettingsOption(HttpServletRequest request) throws JSONException{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JSONObject settingsOption = new JSONObject();
        boolean enableUserSettings = true;
        // On the Personal edition, UserTab, SsoTab, ManageUserTab and ManageIntegTab are all
        // withheld.
        if(ZROPLicense.getInstance().getEdition() == ZROPLicenseConstants.Edition.Personal)
        {
            enableUserSettings = false;
        }
        if(ZDBUtil.isOrgAdminUser())
        {
            settingsOption.put("MailTab", 1);
            settingsOption.put("ProxyTab", 2);
            settingsOption.put("RebrandTab", 3);
            if(enableUserSettings)
            {
                settingsOption.put("UserTab", 4);
                if (AppResources.getBoolean("show.saml.config.tab")) {
                    settingsOption.put("SsoTab", 5);
                }
            }
            if(ZROPLicenseUtil.isPublishUserLicense()){
                settingsOption.put("PublishUserTab", 6);
            }
            settingsOption.put("LicenseTab", 7);
            settingsOption.put("AdvancedSettingsTab", 8);
        }
        // This block applies to every user, not only org admins.
        if(enableUserSettings){
            settingsOption.put("ManageUserTab", 9);
        // The integrations tab needs both the property and a non-OEM setup.
        if(AppResources.getBoolean("zrop.manage.integrations.show")&&!ZDBUtil.IS_OP_OEM)
            {
                settingsOption.put("ManageIntegTab", 10);
            }
        }
        if(ZDBUtil.SHOW_SESSION_TAB)
        {
            settingsOption.put("SessionTab", 11);
        }
        if(ZRAgentUtil.isAgentFeatureEnabled())
        {
            settingsOption.put("AgentTab", 12);
        }
        if(ZRAgentUtil.isAgentSupportAdmin())
        {
            settingsOption.put("AgentAdminTab", 13);
        }
        // This is the only check that looks at the request itself.
        if (ZROPTrashDBUtil.canShowTrashDBs(req)) 
        {
            settingsOption.put("TrashDBManagementTab", 14);
        }
        if (AppResources.getBoolean("show.addon.config.tab")) {
            // In OEM setups only org admins see the add-on tab
            boolean isAddOnTabEnabled = true;
            if(ZDBUtil.IS_OP_OEM)
            {
                if(!ZDBUtil.isOrgAdminUser())
                {
                    isAddOnTabEnabled = false;
                }
            }
            if(isAddOnTabEnabled)
            {
                settingsOption.put("AddOnTab", 15);
            }
        }
        return settingsOption;
    }
}
