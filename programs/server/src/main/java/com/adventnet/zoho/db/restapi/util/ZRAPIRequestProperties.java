/*
 * Collects the string names the REST API layer uses for request parameters and config fields,
 * internal endpoint paths, mobile device registration fields, push providers, notification types,
 * and relationship, discussion and image-embedding parameters. Every field of an interface is
 * implicitly public, static and final, so a class can read these by qualified name, or unqualified
 * by implementing the interface. The String fields set from literals are compile-time constants
 * that get copied into each class using them, so changing a value means rebuilding those classes.
 * The one non-constant member is a map from notification type to a dotted string, built once when
 * the interface is initialised.
 */
package com.adventnet.zoho.db.restapi.util;

import java.util.HashMap;

public interface ZRAPIRequestProperties
{
    /**
     * A literal path with no pattern characters, so exact string comparison is enough for it.
     */
    public static final String CREATE_ORG_URL           = "/restapi/internal/v1/org";
    /**
     * Holds a regular expression, not a literal path: the trailing [0-9]+ demands one or more
     * digits, so /restapi/internal/v1/mobapp/sample/workspace/42 matches through String.matches,
     * while the same path ending in /abc, or with nothing after workspace/, does not. Comparing it
     * with equals would only match the literal bracket text.
     */
    public static final String COPY_SAMPLE_WORKSPACE_URL    = "/restapi/internal/v1/mobapp/sample/workspace/[0-9]+";

    /**
     * The value equals ZRAPIResponseProperties.AUTHKEY_KEY, so the same string names the auth key
     * on both the request and the response side.
     */
    public static final String AUTHKEY                  = "authKey"; 
    public static final String CONFIG                   = "config"; 
    public static final String CONFIG_TYPE              = "type";
    public static final String CONFIG_REGENERATE        = "regenerateKey";
    public static final String CONFIG_DOMAINNAME        = "domainName";
    public static final String CONFIG_EMAILIDS          = "emailIds";
    public static final String CONFIG_EMAILID           = "emailId";
    public static final String CONFIG_USERNAME          = "userName";
    public static final String CONFIG_PHONE_NO          = "phoneNo";
    public static final String CONFIG_TIME_TO_CONTACT   = "timeToContact";
    public static final String CONFIG_REQUIREMENT       = "requirement";
    public static final String CONFIG_COUNTRY           = "country";
    public static final String CONFIG_VIEW_IDS          = "viewIds"; 
    public static final String CONFIG_PERMISSIONS       = "permissions"; 
    public static final String CONFIG_FILTER_CRITERIA   = "filterCriteria"; 
    public static final String CONFIG_INHERIT_PARENT_FILTER_CRITERIA   = "inheritParentFilterCriteria"; 
    public static final String CONFIG_INVITE_MAIL       = "inviteMail"; 
    public static final String CONFIG_MAIL_SUBJECT      = "mailSubject"; 
    public static final String CONFIG_MAIL_MESSAGE      = "mailMessage"; 
    public static final String CONFIG_INVITE_MAIL_CC_ME = "inviteMailCCMe"; 
    /**
     * Request-side permission names. Some differ from the response-side keys in
     * ZRAPIResponseProperties; for example, deleteAllRows here is deleteAllRow there. A name read
     * under one constant therefore can't be looked up with the other.
     */
    public static final String CONFIG_READ_PERM         = "read"; 
    public static final String CONFIG_EXPORT_PERM       = "export"; 
    public static final String CONFIG_VUD_PERM          = "vud"; 
    public static final String CONFIG_ADDROW_PERM       = "addRow"; 
    public static final String CONFIG_UPDATEROW_PERM    = "updateRow"; 
    public static final String CONFIG_DELETEROW_PERM    = "deleteRow"; 
    public static final String CONFIG_DELETE_ALLROWS_PERM = "deleteAllRows"; 
    public static final String CONFIG_IMPORT_APPEND_PERM        = "importAppend"; 
    public static final String CONFIG_IMPORT_ADDORUPDATE_PERM   = "importAddOrUpdate"; 
    public static final String CONFIG_IMPORT_DELETEALLADD_PERM  = "importDeleteAllAdd"; 
    public static final String CONFIG_IMPORT_DELETEUPDATEADD_PERM = "importDeleteUpdateAdd"; 
    public static final String CONFIG_SHARE_PERM            = "share"; 
    public static final String CONFIG_VUD_SELECTEDCOLUMNS_PERM = "vudSelectedColumns";
    public static final String CONFIG_DRILLDOWN_PERM            = "drillDown"; 
    public static final String CONFIG_DISCUSSION_PERM            = "discussion"; 
    public static final String CONFIG_REMOVE_ALL_VIEWS   = "removeAllViews";
    
    /**
     * Paging and sorting names only; nothing here limits their values, such as a non-negative
     * start index or a particular sort order.
     */
    public static final String CONFIG_START_INDEX           = "startIndex";
    public static final String CONFIG_NO_OF_RESULT          = "noOfResult";
    public static final String CONFIG_SORTED_COLUMN         = "sortedColumn";
    public static final String CONFIG_SORTED_ORDER          = "sortedOrder";
    
    public static final String ORG_NAME                 = "orgName";
    public static final String ORG_DESC                 = "orgDesc";
    public static final String IS_ANALYTICS_USER        = "isAnalyticsUser";
    public static final String IS_TRIAL_USER            = "isTrialUser";
    public static final String TRIAL_PLAN_ID            = "trialPlanId";
    public static final String IS_MOBILE_APP            = "isMobileApp";
    public static final String SOURCE                   = "source";
    public static final String PLAN_NAME                = "planName";
    public static final String ADD_ONS                  = "addOns";
    public static final String NEW_ORG_CREATION          = "newOrgCreation";
    public static final String REASON = "reason";
    
    public static final String PLAN_INFO                = "planInfo";
    
    public static final String CONFIG_WORKSPACEKEY              = "workspaceKey";
    public static final String CONFIG_NEW_WORKSPACE_NAME        = "newWorkspaceName";
    public static final String CONFIG_NEW_WORKSPACE_DESC        = "newWorkspaceDesc";
    public static final String CONFIG_COPY_WITH_DATA            = "copyWithData";
    public static final String CONFIG_COPY_WITH_IMPORT_SOURCE   = "copyWithImportSource";
    public static final String CONFIG_CREATEDBY_SERVICE         = "createdByService";
    public static final String CONFIG_SELECTED_TABLES           = "selectedTables";
    public static final String CONFIG_IS_INTEGRATION = "isIntegration";
    
    /**
     * Another literal path, unlike COPY_SAMPLE_WORKSPACE_URL, so it needs no pattern matching.
     */
    public static final String GET_ZRAUTHKEY_URL = "/restapi/internal/v1/authkey";
    public static final String TYPE_GETAUTHKEY = "getauthkey";
    public static final String TYPE_AUTHKEYSTATUS = "authkeystatus";
    public static final String TYPE_ALL_ORG = "allorg";
    public static final String TYPE_MY_ORG = "myorg";
    
    public static final String TYPE_SHARED_ORG = "sharedorg";
    public static final String SCOPE = "zohoanalytics.fullaccess.all";
    public static final String SERVICENAME = "zohoreports";
    public static final String USER_AGENT = "Zoho Analytics Mobile";
    /**
     * Uppercase platform names; under equals, a lowercase value such as android is a different
     * string.
     */
    public static final String ANDROID = "ANDROID"; 
    public static final String IOS = "IOS";
    
    /**
     * Same spelling as the standard HTTP Authorization header name.
     */
    public static final String AUTHORIZATION_KEY = "Authorization";
    public static final String OS_KEY = "os";
    public static final String IP_KEY = "ip";
    public static final String PACKAGE_KEY = "package";
    public static final String REGISTRATIONKEY_KEY = "registrationKey";
    public static final String PROVIDER_KEY = "provider";
    public static final String APP_ID_KEY = "appId";
    public static final String DEVICE_TOKEN_KEY = "deviceToken";
    public static final String APNSMODE_KEY = "apnsMode";
    public static final String INSTALLATION_ID_KEY = "installationId";
    public static final String CHANNEL_KEY = "channel";
    public static final String OS_INFO_KEY = "osInfo";
    public static final String DEVICE_INFO_KEY = "deviceInfo";
    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String APP_GROUP_KEY = "appGroup";
    
    /**
     * Push provider names held in uppercase; comparison is case-sensitive, so use the constants as
     * they stand rather than retyping the text.
     */
    public static final String PROVIDER_BAIDU = "BAIDU";
    public static final String PROVIDER_JPUSH = "JPUSH";
    public static final String PROVIDER_PUHSYME = "PUHSYME";
    public static final String PROVIDER_FCM = "FCM";
    
    public static final String CLEAR_CODE = "delete_code";
    /**
     * Held as a String, not a number, so it must be compared with equals against another String;
     * an int -10, or the text with surrounding spaces, would not match.
     */
    public static final String CLEAR_ALL = "-10";
    
    /**
     * Notification type names; five of these six have an entry in NOTIFICATION_TITLE_MAP below.
     */
    public static final String ALERT_NOTIFICATION = "ALERT";
    public static final String SHARE_NOTIFICATION = "SHARE";
    public static final String GROUP_NOTIFICATION = "GROUP";
    public static final String ADMIN_NOTIFICATION = "ADMIN";
    public static final String CLEAR_NOTIFICATION = "CLEAR";
    public static final String SCHEDULE_NOTIFICATION = "SCHEDULE";
    /**
     * Double-brace initialisation creates an anonymous HashMap subclass whose instance initialiser
     * runs the five put calls. The requested capacity of 5 becomes a table of 8, with a resize
     * threshold of 6 at the default 0.75 load factor, so all five entries fit without a resize.
     * CLEAR_NOTIFICATION has no entry, so get(CLEAR_NOTIFICATION) returns null. final fixes only
     * the reference: put or remove from any caller changes this one shared map for every user, and
     * HashMap does no locking.
     */
    public static final HashMap<String,String> NOTIFICATION_TITLE_MAP = new HashMap<String,String>(5) {{
        put(ALERT_NOTIFICATION, "zrpt.alert.js.alert.default.subject");
        put(SHARE_NOTIFICATION, "zrpt.acs.notification.share_notification");
        put(GROUP_NOTIFICATION, "zrpt.acs.notification.group_notification");
        put(ADMIN_NOTIFICATION, "zrpt.acs.notification.admin_notification");
        put(SCHEDULE_NOTIFICATION, "zrpt.acs.notification.schedule_notification");
    }};
    
    /**
     * Parameter names for a relationship between a parent table column and a child table column;
     * the column ids use the short forms parentColId and childColId.
     */
    public static final String PARENT_TABLE_ID = "parentTableId";
    public static final String PARENT_COLUMN_ID = "parentColId";
    public static final String CHILD_TABLE_ID = "childTableId";
    public static final String CHILD_COLUMN_ID = "childColId";
    public static final String DATE_OPERATION = "dateOperation";
    public static final String REL_TYPE = "relType";
    public static final String ACTION = "action";
    /**
     * Same text as ZRAPIResponseProperties.REL_ID.
     */
    public static final String RELATION_ID = "relId";
    
    public static final String DFSID = "dfsId";
    public static final String FILE_NAME = "fileName";
    public static final String UPLOAD_BY = "uploadBy";
    public static final String COMMENT = "comment";
    public static final String REPLY_ID = "replyId";
    public static final String DISCUSSION_ID = "discussionId";
    public static final String SHAREDVIEW_ID = "sharedViewId";
    public static final String SHAREDREPORT_ID = "sharedReportId";
    /**
     * PARAM_SCREENSHOT is SCREENSHOT in uppercase, while COMMENT_TYPE_SCREENSHOT is screenShot.
     * String comparison is case-sensitive, so the two never match each other.
     */
    public static final String PARAM_SCREENSHOT = "SCREENSHOT";
    public static final String COMMENT_TYPE_SCREENSHOT = "screenShot";
    public static final String COMMENT_TYPE_FILE = "attachFile";
    public static final String COMMENT_TYPE_SHAREREPORTS = "shareReports";
    
    /**
     * Parameter names for embedding a view with image size, alternate text and alignment; they
     * hold names only, with no default sizes or allowed values.
     */
    public static final String COLLABORATORS = "collaborators";
    public static final String DISPLAY_URL_AS = "displayURLAs";
    public static final String IMAGE_HEIGHT = "imageHeight";
    public static final String IMAGE_WIDTH = "imageWidth";
    public static final String IS_USR_DEF_IMG_SIZE = "isUsrDefImgSize";
    public static final String ALTERNATE_TEXT = "alternateText";
    public static final String ALIGNMENT = "alignment";
}
