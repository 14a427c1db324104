/*
 * Groups the fixed strings and numbers that the integration code shares: relative service paths
 * with their query strings, service, scope and connector names, file-source labels, file-type
 * tokens, index positions, response codes and timeouts. Most are literals. A few are read from
 * application properties or global settings when the interface is initialized, so they keep
 * whatever those lookups returned then and don't follow later changes. Literal String and int
 * fields are compile-time constants that the compiler copies into each class using them, so
 * changing one means rebuilding those classes.
 */
package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.sas.container.AppResources;

/**
 * Zoho Gadgets integrations constants
 *
 */
public interface ZDBIntegConstants {

    //Gadgets Urls and services
    public static final String GADGETS_ISGAPP_URL = "/gapps.do?mode=isGUser";
    /**
     * The paging values are fixed in the literal, max=10000 starting at st=1, so a different limit
     * means a different string.
     */
    public static final String GADGETS_GET_GCONTACTS_URL = "/zgcont.do?mode=getGContacts&max=10000&st=1";
    public static final String GADGETS_GET_GAPPSUSERS_URL = "/gapps.do?mode=getUsers";
    public static final String GADGETS_GET_GAPPSADMINS_URL = "/gapps.do?mode=getAdmins";
    public static final String GADGETS_REVOKE_GTOKEN_URL = "/gauth.do?mode=revokeGToken";

    /**
     * This path ends with '?', so query parameters are meant to be appended straight after it
     * without another separator.
     */
    public static final String GADGETS_GET_OFFICE365_AUTH_CHECK_URL="/api/office365/v1/authentication?";
    public static final String GADGETS_GET_OFFICE365_CONTACT_URL="/api/office365/v1/contacts?select=emailAddresses";
    public static final String GADGETS_GET_OFFICE365_USER_URL="/api/office365/v1/users?select=mail";
    /**
     * One revoke request names both scopes, contacts and files, in its query.
     */
    public static final String GADGETS_REVOKE_OFFICE365TOKEN_URL="/api/office365/v1/authentication/revoke?scope=contacts,files";

    /**
     * docsLimit=1000 and nextUrl=Initial are baked into the path, so this string always requests
     * the first page.
     */
    public static final String GADGETS_GETSHEETS_URL = "/zgsyncoauth.do?mode=getMoreDocs&type=sheets&docsLimit=1000&nextUrl=Initial";
    public static final String GADGETS_GSHEET_DOWNLOAD_URL = "/zgsyncoauth.do?mode=download";
    /**
     * Read once from the application properties when the interface initializes, unlike the literal
     * constants around it.
     */
    public static final String GADGETS_ZSERVICE = AppResources.getProperty("gadgets.zservice.name");
    public static final String GADGETS_GCONTACTS = "contacts";
    public static final String GADGETS_GSHEETS = "sheets";
    public static final String GADGETS_GAPPSUSERS = "gappusers";
    /**
     * The two codes hold different values, 3 and 1, so a comparison can tell them apart.
     */
    public static final int GADGETS_GAUTH_GCONTACTS = 3;
    public static final int GADGETS_GAUTH_GDOCS = 1;
    /**
     * 15 * 1000 evaluates to 15000, the same value as ZDOCS_CONN_TIMEOUT and
     * INTEG_FILE_CONN_TIMEOUT.
     */
    public static final int GADGETS_CONN_TIMEOUT =  15 *1000;
    /**
     * 5 * 60 * 1000 evaluates to 300000, twenty times GADGETS_CONN_TIMEOUT.
     */
    public static final int GADGETS_DLOAD_GSHEETS_CONN_TIMEOUT = 5 * 60 * 1000;
    public static final String GADGETS_GCONTACTS_AUTH_EXCEP = "No authentication header information";
    public static final String GADGETS_UTF_ENCODE = "UTF-8";
    public static final String GSHEET_DOWNLOAD_ISCSCOPE = AppResources.getProperty("gadgets.gsheet.download.iscscope");
    public static final String GADWORDS_DOWNLOAD_ISCSCOPE = "GAdwordsAPI";
    public static final String GADWORDS_SERVICE_NAME = AppResources.getProperty("gadwords.service.name");
    /**
     * Holds the same literal as EXT_FILE_DWLD_SERVICENAME.
     */
    public static final String GSHEET_ZGADGETS_SERVICENAME = "ZohoGadgets";

    public static final int SCH_GSHEETS_TABLENAME = 1;
    /**
     * SCH_GSHEETS_DBNAME is 0 and SCH_GSHEETS_TABLENAME is 1, so they address consecutive
     * positions.
     */
    public static final int SCH_GSHEETS_DBNAME = 0;

    /**
     * Shares the value 0 with SCH_GSHEETS_DBNAME, so the two compare equal by value.
     */
    public static final int SCH_GSHEET_INSTANCE_ID = 0;
    /**
     * Declares three constants in one statement, and each keeps its own literal.
     */
    public static final String ZOHO_INTEG_REPORTS = "zdbintegreports", ZOHO_INTEG_GDRIVE ="zdbgdriveinteg",ZOHO_INTEG_REMOTEDB = "zdbintegremotedb";
    public static final String ZOHO_INTEG_CREATOR = "zdbintegcreator";
    public static final String ZOHO_INTEG_MSP = "zdbintegmsp"; // No I18N
    public static final String ZOHO_INTEG_DOCS = "zdbintegdocs"; // No I18N
    public static final String ZOHO_INTEG_RECRUIT = "zdbintegrecruit"; // No I18N
    public static final String ZOHO_INTEG_ZSM = "zdbintegzsm"; // No I18N
    public static final String ZOHO_INTEG_SDP = "zdbintegsdp"; // No I18N
    public static final String ZOHO_INTEG_SDPMSP = "zdbintegsdpmsp"; // No I18N
    public static final String INTEGSDP_PROJECT_TIMEKY_TABLE = "TimeKey";
    public static final String INTEGSDP_PROJECT_DATE_TABLE ="Date";
    public static final String ZOHO_INTEG_GANAL = "zdbintegganal"; // No I18N
    public static final String ZOHO_INTEG_GADW = "zdbinteggadw"; // No I18N
    public static final String ZOHO_INTEG_SDPONDEMAND = "zdbintegsdpondemand"; // No I18N
    public static final String ZOHO_INTEG_START = "zdbintegstart";
    public static final String ZOHO_INTEG_SCP = "zdbintegscp";
    public static final String ZOHO_INTEG_SURVEY = "zdbintegsurvey";
    public static final String ZOHO_INTEG_PEOPLE = "zdbintegpeople"; // No I18N
    /**
     * Unlike the other keys in this group, this value starts with zrinteg rather than zdbinteg.
     */
    public static final String ZOHO_INTEG_AUDIT = "zrintegaudit";
     
    /**
     * Both paths fix zservice=zreports in the query, the same value that EXT_FILE_SERVICE holds.
     */
    public static final String GADGETS_ADWORDS_CLIENTINFO_URL = "/zgadw.do?mode=getAccountInfo&zservice=zreports";
    public static final String GADGETS_ADWORDS_REPORTS_DOWNLOAD_URL = "/zgadw.do?mode=downloadReport&zservice=zreports";

    // Zoho docs integrations
    public static final int ZDOCS_CONN_TIMEOUT = 15000;
    public static final String ZDOCS_DWLD_ISCSCOPE = "docsdownloadapi";
    public static final String  ZDCOS_DWLD_SERVIENAME = "ZohoPC";
    /**
     * These three paths have no leading slash and end with '?', unlike the slash-prefixed paths
     * above.
     */
    public static final String ZWORKDRIVE_DWLD_URL = "zoho/v1/workdrive/download?";
    public static final String ZWORKDRIVE_SYNC_CONFIG = "zoho/v1/workdrive/sync/create?";
    public static final String ZWORKDRIVE_SYNC_DWLD_URL = "zoho/v1/workdrive/sync/download?";
    public static final String SYNC_URL = "zgsyncoauth.do";
    /**
     * Reads the same property as the three derived URLs below, and each of those fields calls
     * getProperty on its own.
     */
    public static final String GADGETS_URL = AppResources.getProperty("zapp.cloud.url");

    /**
     * Plain concatenation adds no separator, so the property value alone decides whether a slash
     * sits between the base and cloudpicker.do.
     */
    public static final String EXT_FILE_DWLD_URL = AppResources.getProperty("zapp.cloud.url")+ "cloudpicker.do";

    public static final String GADGETS_NEW_API = AppResources.getProperty("zapp.cloud.url")+ "api/";
    public static final String ZROP_GADGETS_NEW_API = "/zropgadgetsapi/";
    public static final String EXT_FILE_DWLD_URL_BOX_FOR_ONPREMISE = "/boxdownload.do";
    public static final String EXT_FILE_DWLD_URL_ONEDRIVE_FOR_ONPREMISE = "/zskydrivesync.do";

    public static final String EXT_FILE_LIST_URL = AppResources.getProperty("zapp.cloud.url")+ "CloudPicker";

    /**
     * Looked up once in the global settings when the interface initializes. The second argument is
     * a comma-separated list of extensions in the same form.
     */
    public static final String ALLOWED_GDRIVE_FILETYPES = ZDBGlobalSettings.get("gadgets.allowed.gdrive.files.list", "gcsv,gsheet,csv,htm,html,xls,xlsx");
    public static final String ALLOWED_CLOUD_FILETYPES = ZDBGlobalSettings.get("gadgets.allowed.cloud.files.list", "html,xml,json,csv,xls,xlsx,zwriter,zsheet");
    public static final String EXT_FILE_DWLD_SERVICENAME = "ZohoGadgets";
    public static final String EXT_FILE_SERVICE = "zreports";
    public static final String EXT_FILE_DWLD_ISCSSCOPE = "cloudSync";
    public static final String DROPBOX_FILE_SOURCE = "dropbox";
    public static final String BOX_FILE_SOURCE = "box";
    /**
     * The stored label is skydrive, not onedrive, so comparisons must use this value rather than
     * anything derived from the field name.
     */
    public static final String ONEDRIVE_FILE_SOURCE = "skydrive";
    public static final String ONEDRIVE_OFFICE365_FILE_SOURCE = "office365";

    public static final String DROPBOX_FILE_MODE = "getFileFromPath";
    /**
     * BOX_FILE_MODE and ONEDRIVE_FILE_MODE hold the same string, so a mode value alone can't tell
     * these two sources apart.
     */
    public static final String BOX_FILE_MODE = "download";
    public static final String ONEDRIVE_FILE_MODE = "download";

    public static final String GDRIVE_API = "/gdrive";
    public static final String WATCH_API_MODE = "watch";
    public static final String GDRIVE_EXTN = "zanalytics";

    public static final String GOOGLE_TEAM_DRIVE_API = "google/v1/drive";

    public static final String ONEDRIVE_FILE_DWLD_OAUTH_SCOPE = "evernoteSync.CREATE";
    public static final String ONEDRIVE_OFFICE_FILE_DWLD_OAUTH_SCOPE = "officeSync.READ"; 
    public static final String TEAMDRIVE_FILE_DWLD_OAUTH_SCOPE = "google.drive.ALL";
    public static final String ZWORKDRIVE_FILE_DWLD_OAUTH_SCOPE = "cloudpicker.workdrive.READ";

    /**
     * Each upper-case token equals its own field name, except ONEDRIVEOFFICE365 and XML_2.
     */
    public static final String CSV = "CSV";
    public static final String XLS = "XLS";
    public static final String JSON = "JSON";
    public static final String HTML = "HTML";
    public static final String XLSX = "XLSX";
    public static final String ACCDB = "ACCDB";
    public static final String MDB = "MDB";
    public static final String GSHEET = "GSHEET";
    public static final String GOOGLE_TEAMDRIVE = "GOOGLE_TEAMDRIVE";
    public static final String DROPBOX = "DROPBOX";
    public static final String BOX = "BOX";
    public static final String ONEDRIVE = "ONEDRIVE";
    public static final String ONEDRIVEOFFICE365 = "ONEDRIVE_OFFICE365";
    public static final String ZDOCS = "ZDOCS";
    public static final String  ZWORKDRIVE = "ZWORKDRIVE";
    public static final String GDRIVE = "GDRIVE";
    public static final String DATABASE = "DATABASE";
    public static final String XML_2 = "XML";

    //Parameters list
    public static final int  URL_INDEX = 0;
    /**
     * URL_INDEX, PARAMS_INDEX and ACCESSTOKEN_INDEX are 0, 1 and 2, so an array read with all
     * three needs at least three slots.
     */
    public static final int  PARAMS_INDEX = 1;
    public static final int ACCESSTOKEN_INDEX =2;


    //Response code obtained from server
    public static final int UNAUTHORIZRED_RESP_CODE =5401;
    public static final int FILE_NOT_FOUND_RESP_CODE =5404;

    public static final int INTEG_FILE_CONN_TIMEOUT =  15 *1000;

    //Scopes
    public static final String	ZOHO_REPORTS_INTEG_SCOPE = "zrintegscope"; //NO OUTPUTTRANSLATION

    public static final String GADGETS_RESPONSE_TYPE ="gadgets";
    public static final String GET_ACCOUNT_ID = "/v1/getAllAccountsInfo";
    public static final String ZOHO_INTEG_SDP_TEMPLATE_DBNAME = "ME ServiceDesk Plus Analytics";
    public static final int HUNDRED_CHAR_SUPPORTED_VERSION = 3300;
    public static final String COMPACTVERSION = "APLUSCompactVersion";
    /**
     * Holds the same literal as ZOHO_INTEG_SDP_TEMPLATE_DBNAME.
     */
    public static final String INTEG_SDP_DBNAME = "ME ServiceDesk Plus Analytics";
    public static final String INTEG_SDP_MSP_DBNAME = "ME ServiceDesk Plus MSP Analytics";
    
    public static final String INTEG_SCP_DBNAME = "ME SupportCenter Plus Analytics";
    public static final String INTEG_APM_OPM_DBNAME = "ManageEngine IT Operational Analytics";
    public static final String SUPER_STORE_DBNAME = "Super Store Sales";
    public static final String SDP_USERNAME_APLUS = "sdp-template-user@templates.example"; //No I18N
    public static final String SDP_MSP_USERNAME_APLUS = "sdpmsp-template-user@templates.example"; //No I18N
    public static final String SCP_USERNAME_APLUS = "scp-template-user@templates.example";//No I18N
    /**
     * These are lower-case service keys, and SDP and SDPMSP below hold the same words in upper
     * case.
     */
    public static final String SDP_SERVICE_KEY = "sdp";
    public static final String SDP_MSP_SERVICE_KEY = "sdpmsp";
    public static final String SCP_SERVICE_KEY = "scp";
    public static final String ITOA_CONNECTOR_KEY = "ITOA";
    /**
     * Each underscored name matches a display name above with every space replaced by an
     * underscore; for example, INTEG_SCP_DBNAME maps to SCP_DBNAME and INTEG_APM_OPM_DBNAME maps
     * to ITOA_DBNAME.
     */
    public static final String SDP_DBNAME = "ME_ServiceDesk_Plus_Analytics";
    public static final String SDP_MSP_DBNAME = "ME_ServiceDesk_Plus_MSP_Analytics";
    public static final String SCP_DBNAME = "ME_SupportCenter_Plus_Analytics";
    public static final String ITOA_DBNAME = "ManageEngine_IT_Operational_Analytics";
    public static final String SDP = "SDP";
    public static final String SDPMSP = "SDPMSP";
    
}
