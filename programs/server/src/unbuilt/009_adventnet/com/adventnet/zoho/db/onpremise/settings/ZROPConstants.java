/*
 * Holds constants shared by the on-premise settings classes, which reach them unqualified by
 * implementing this interface. The ZropCodeMessage enum pairs each result code with a message or
 * message key, and lazily builds a code-to-message map for lookup by code. The plain String fields
 * repeat many of the same codes and add JSON response keys, request action names, role labels and
 * file paths. ANALYTICS_HOME is the parent of the process working directory and is fixed when the
 * interface is first initialised; the config and metadata paths below are built from it.
 */
package com.adventnet.zoho.db.onpremise.settings;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ZROP Constants contains fields which will be used in all the classes
 *
 */
public interface ZROPConstants {

    /**
     * Each constant holds a code and either a readable sentence (the ZROPUM_ERR and some numeric
     * codes) or a dotted message key, such as ZROP_USER_ADD_SUCCESS with "30006" and
     * "zrop.user.mgmt.js.addition.success". Two codes may share a message, as "30037" and "40002"
     * do; lookup is always by code.
     */
    enum ZropCodeMessage {
        ZROP_USER_WRITE_OPERATION_FAILED("ZROPUM_ERR09", "Unable to process post request"),
        ZROP_USER_READ_OPERATION_FAILED("ZROPUM_ERR010", "Unable to process get request"),
        ZROP_OBJECT_GET_INSTANCE_FAILED("ZROPUM_ERR011", "Unable to get instance of the required object"),
        ZROP_USER_ADD_FAILED_IN_IAM("ZROPUM_ERR12", "user addition failed in IAM"),
        ZROP_USER_DELETE_FAILED_IN_IAM("ZROPUM_ERR13", "User deletion failed in IAM"),
        ZROP_UNABLE_TO_GET_IAM_USER_STATUS("30039", "Unable to get user status from iam"),
        ZROP_UNABLE_TO_CHECK_LICENSE_PLAN("30040", "Unable to check user license plan details"),
        ZROP_UNABLE_TO_GET_IAM_USER_EMAIL_OBJECT("30043", "Unable to get UserEmail Object"),
        ZROP_ERROR("30056","Zrop Error Occured"),
        ZROP_USER_ADD_SUCCESS("30006", "zrop.user.mgmt.js.addition.success"),
        ZROP_USER_ADD_SUCCESS_SENDMAIL("30061", "zrop.user.mgmt.js.addition.success_sendmail"),
        ZROP_USER_DELETE_SUCCESS("30007", "zrop.user.mgmt.js.deletion.success"),
        ZROP_USER_ACTIVATE_SUCCESS("30008", "zrop.user.mgmt.js.activation.success"),
        ZROP_USER_DEACTIVATE_SUCCESS("30009", "zrop.user.mgmt.js.deactivation.success"),
        ZROP_USER_LIST_EXPORT_SUCCESS("30010", "zrop.user.mgmt.js.userlist.export.success"),
        ZROP_USER_PASSWORD_RESET_SUCCESS("30011", "zrop.user.reset.pwd.success"),
        ZROP_USER_PROFILE_SAVE_SUCCESS("30013", "zrop.user.profile.save.success"),
        ZROP_USER_PASSWORD_CHANGE_SUCCESS("30014", "zrop.user.profile.password.change.success"),
        ZROP_USER_GRANT_ACCESS_SUCCESS("30015", "zrop.user.mgmt.js.grant.access.touser.success"),
        ZROP_USER_REVOKE_ACCESS_SUCCESS("30016", "zrop.user.mgmt.js.revoke.access.touser.success"),
        ZROP_REMOVE_USER_SUCCESS("30017", "zrop.user.mgmt.js.remove.user.success"),
        ZROP_USER_IMPORT_SUCCESS("30018", "zrop.urmt.impusers.success"),
        ZROP_USER_IMPORT_SUCCESS_WITH_DEACTIVED_USRS("30019", "zrop.user.mgmt.import.note.about.deactivated.users"),
        ZROP_USER_ALREADY_ACTIVATED("40005", "zrop.user.mgmt.js.alreadyActivated"),
        ZROP_USER_ALREADY_DEACTIVATED("40006", "zrop.user.mgmt.js.alreadyDeActivated"),
        ZROP_UNKNOWN_ERROR("30020", "zrop.user.mgmt.js.unknown.error"),
        ZROP_PERMISSION_DENIED("30021", "zrop.user.mgmt.js.permission.denied"),
        ZROP_USER_ACTION_NOT_SUPPORTED("30023", "zrop.user.mgmt.js.action.not.supported"),
        ZROP_GET_USER_PROPS_FAILED("30024", "zrop.user.mgmt.js.props.failed"),
        ZROP_GET_USERSLIST_FAILED("30030", "zrop.user.mgmt.js.userlist.failed"),
        ZROP_GET_DBWISE_USERSLIST_FAILED("30031", "zrop.user.mgmt.js.get.dbwise.userlist.failed"),
        ZROP_USER_ADDITION_FAILED("30026", "zrop.user.mgmt.js.add.failed"),
        ZROP_USER_IMPORT_FAILED("30053", "zrop.urmt.impusers.failed"),
        ZROP_USER_DELETE_FAILED("30027", "zrop.user.mgmt.js.delete.failed"),
        ZROP_USER_ACTION_PERMISSION_DENIED("40007", "zrop.user.mgmt.js.action.permission.denied"),
        ZROP_EXCLUDED_USERS_DELETE_FAILED("40008", "zrop.user.mgmt.js.excluded.users.delete.failed"),
        ZROP_EXCLUDED_USERS_ACTIVATION_FAILED("40009", "zrop.user.mgmt.js.excluded.users.activation.failed"),
        ZROP_EXCLUDED_USERS_DEACTIVATION_FAILED("40010", "zrop.user.mgmt.js.excluded.users.deactivation.failed"),
        ZROP_USER_ACTIVATION_FAILED("30028", "zrop.user.mgmt.js.activate.failed"),
        ZROP_USER_DEACTIVATION_FAILED("30029", "zrop.user.mgmt.js.deactivate.failed"),
        ZROP_USER_EXIST_ALREADY("30025", "zrop.user.mgmt.js.already.exists"),
        ZROP_USERLIST_EXPORT_FAILED("30032", "zrop.user.mgmt.js.user.export.failed"),
        ZROP_USERLIST_MAILSETTINGS_NOTCONFIGURED("30033", "zrop.user.operation.failed.dueTo.mail.notConfigured"),
        ZROP_EMAIL_IS_NOT_VALID("30035", "zrop.user.mgmt.js.invalid.emailid"),
        ZROP_EMAIL_NOT_EXIST("30036", "zrop.user.mgmt.js.emailid.not.exist"),
        ZROP_USER_PASSWORD_RESET_FAILED("30034", "zrop.user.mgmt.js.reset.pwd.unable.to.do.operation"),
        ZROP_LICENSE_VIOLATED("30037", "zrop.user.mgmt.js.license.violated"),
        ZROP_USR_LIC_VIOLATED_VIEWERS_LIC_AVAILBLE("40002", "zrop.user.mgmt.js.license.violated"),
        ZROP_REQUEST_ADMIN_TO_ACTIVATE("30038", "zrop.user.mgmt.js.request.admin.to.activteUser"),
        ZROP_ADMIN_REMOVAL_FROM_DB_NOT_POSSIBLE("30042", "zrop.mng.share.admin.removal.is.not.possible"),
        ZROP_USER_REMOVAL_FROM_DB_FAILED("30041", "zrop.mng.share.user.removal.fromDB.failed"),
        ZROP_USER_PROFILE_SAVE_FAILED("30045", "zrop.user.profile.save.failed"),
        ZROP_USER_PASSWORD_CHANGE_FAILED("30044", "zrop.user.profile.password.change.error"),
        ZROP_USER_PASSWORD_CONFIRM_FAILED("30047", "zrop.change.password.confirm.password.dont.match"),
        ZROP_USER_PROFILE_FETCH_FAILED("30046", "zrop.user.profile.fetch.failed"),
        ZROP_USER_MGMT_EXPORT_USERS_FAILED("30048", "zrop.user.mgmt.export.failed"),
        ZROP_USER_GRANT_ACCESS_FAILED("30049", "zrop.user.mgmt.js.grant.access.touser.failed"),
        ZROP_USER_REVOKE_ACCESS_FAILED("30050", "zrop.user.mgmt.js.revoke.access.touser.failed"),
        ZROP_REMOVE_USER_FAILED("30051", "zrop.user.mgmt.js.remove.user.failed"),
        ZROP_IMPORT_UNSUPPORTED_FILE_FORMAT("30052","zrop.urmt.impusers.js.invalidfile"),
        ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD("30054","zrop.urmt.impusers.js.no.email.field"),
        ZROP_INTERNAL_ERROR("30057","zrop.license.internal.error.occurred"),
        ZROP_USER_IMPORT_FAILED_MORE_EMAIL_FIELDS_FOUND("30055","zrop.urmt.impusers.more.email.field.found"),
        ZROP_USERNAME_EXIST("40000","Login Name already exists. Please choose a different name."),
        ZROP_USER_PASSWORD_INVALID("30058", "zrop.change.password.passwords.invalid"),
        ZROP_USER_PASSWORD_SAME("30059", "zrop.change.password.new.password.same"),
        ZROP_USER_PASSWORD_LENGTH("30060", "zrpt.rebrandadmin.js.frm.multiusrsignup.passworderr"),
        ZROP_INVALID_USERNAME("40001", "zrop.urmt.invalid.username.err.msg"),
        ZROP_ACTIVATE_ZROPUSER("40003", "zrop.urmt.err.req.activate.user"),
        ZROP_USERMAIL_EXIST("40004", "zrop.urmt.exist.alt.mail");

        private final String code;
        private final String message;
        /**
         * Stays null until the first getI18nKey call. It is volatile so that a thread reading it
         * outside the lock sees the fully built map that initializeMapping assigned.
         */
        private static volatile Map<String, String> codeVsMsg;


        ZropCodeMessage(String code, String message) {
            this.code = code;
            this.message = message;
        }


        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Returns the message stored for a code, building the map on first use. For example,
         * "30006" gives "zrop.user.mgmt.js.addition.success" and "ZROPUM_ERR09" gives "Unable to
         * process post request". An unknown code, or null, returns null.
         */
        public static String getI18nKey(String code) {
            if (codeVsMsg == null) {
                initializeMapping();
            }

            if (codeVsMsg.containsKey(code)) {
                return codeVsMsg.get(code);
            }

            return null;
        }

        /**
         * The method is synchronized and rechecks for null, so concurrent first callers build the
         * map only once. The map is filled locally and assigned in one step at the end, so readers
         * never see a half-filled map.
         */
        private static synchronized void initializeMapping() {
            if (codeVsMsg != null) {
                return;
            }
            Map<String, String> map = new HashMap<>();
            // The loop goes through values() in declaration order, so if two constants shared a
            // code, the later one's message would win.
            for (ZropCodeMessage s : ZropCodeMessage.values()) {
                map.put(s.code, s.message);
            }
            codeVsMsg = map;
        }
    }

    String PRODUCTNAME = "ManageEngine Reports";
    String ZROP = "ZROP";
    /**
     * Key and value strings used when building status and message results.
     */
    String STATUS = "status";
    String MESSAGE = "message";
    String SUCCESS = "success";
    String ERROR = "error";
    String WARNING = "warning";
    String SUCCESSCODE = "SuccessCode";
    String ERRORCODE = "ErrorCode";
    String EXCEPTIONMESSAGE = "ExceptionCaused";
    String ISCONFIGURED = "IsConfigured";
    String MAILTABADDR = "mailTabAddr";
    String LICENSETABADDR = "licenseTabAddr";

    /**
     * Evaluated once. If the server runs from directory D, this is D + separator + ".." +
     * separator. It always ends with a separator, so paths below append "conf" directly.
     */
    static String ANALYTICS_HOME = System.getProperty("user.dir") + File.separator + ".." + File.separator;
    String ZROP_ADMINISTRATOR = "administrator";
    String ZROP_ADMIN = "admin";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove on ADMINUSERS throws
     * UnsupportedOperationException.
     */
    List < String > ADMINUSERS = Arrays.asList(ZROP_ADMIN, ZROP_ADMINISTRATOR);
    /**
     * Same value as ZROP_ADMIN, "admin".
     */
    String ADMIN_AUTH_DOMAINNAME = ZROP_ADMIN;
    String SERVICE_NAME_AUTHDOMAIN = "ZROP";
    String ZROP_TASK = "TASK";
    String ZROP_CHK_MAIL_CONFIGURED = "checkMailConfigured";

    /**
     * Action names that select an operation in request handling.
     */
    String ZROP_USER_ADD = "addZropUser";
    String ZROP_USER_DELETE = "deleteZropUser";
    String ZROP_USER_ACTIVATE = "activateZropUser";
    String ZROP_RESET_PASSWORD_FOR_USER = "resetPasswordForUser";
    String ZROP_USER_DEACTIVATE = "deActivateZropUser";
    String ZROP_LIST_USERS = "listZropUsers";
    String ZROP_USER_OWNDB = "userOwnDB";
    String ZROP_USERLIST_EXPORT = "exportZropSharedUsers";
    String ZROP_USER_USAGE = "showUsage";
    String ZROP_USER_CHANGE_PWD = "changepwd";
    String ZROP_USER_SAVE_PROFILE = "saveprof";
    String ZROP_FETCH_USER_PROFILE = "getuserprof";
    String ZROP_USER_GRANT_ACCESS = "grantAccess";
    String ZROP_EDIT_USER_DETAILS = "EDITUSERDETAILS";
    String ZROP_USER_REVOKE_ACCESS = "revokeAccess";
    String ZROP_REMOVE_USER = "removeUser";
    String ZROP_SESSION_PARAM = "SESSION";
    String ZROP_NOTIFY_ADMIN_ENABLE_ADDON = "notifyAdminEnableAddon";
    String ZROP_PUBLICUSER_NOTIFY_ADMIN_ENABLE_ADDON = "publicUserNotifyAdminEnableAddon";
    String ZROP_REQUEST_WRITE_ACCESS_TO_ADMIN = "requestAccessToAdmin";
    int PUBLISH_USER_ZUID = -20;
    String PUSER_GET_ERROR_MSG = "GETERRORMESSAGE";
    String PUSER_SEND_ERROR_MAIL = "SENDERRORMAIL";
    String EMAILID = "EMAILID";
    String ZROP_EXPORTUSERS_BYADMIN = "exportUsersByAdmin";
    String DBID = "DBID";
    String USEREMAILID = "USEREMAILID";

    /**
     * Same codes as the matching ZropCodeMessage constants. Passing one of them to getI18nKey
     * gives that constant's message: ZROP_USER_WRITE_OPERATION_FAILED gives "Unable to process
     * post request".
     */
    String ZROP_USER_WRITE_OPERATION_FAILED = "ZROPUM_ERR09";
    String ZROP_USER_READ_OPERATION_FAILED = "ZROPUM_ERR010";
    String ZROP_OBJECT_GET_INSTANCE_FAILED = "ZROPUM_ERR011";
    String ZROP_USER_ADD_FAILED_IN_IAM = "ZROPUM_ERR12";
    String ZROP_USER_DELETE_FAILED_IN_IAM = "ZROPUM_ERR13";

    /**
     * Success codes. Passing one to getI18nKey gives the matching message key, for example "30061"
     * gives "zrop.user.mgmt.js.addition.success_sendmail".
     */
    String ZROP_USER_ADD_SUCCESS = "30006";
    String ZROP_USER_ADD_SUCCESS_SENDMAIL = "30061";
    String ZROP_USER_DELETE_SUCCESS = "30007";
    String ZROP_USER_ACTIVATE_SUCCESS = "30008";
    String ZROP_USER_DEACTIVATE_SUCCESS = "30009";
    String ZROP_USER_LIST_EXPORT_SUCCESS = "30010";
    String ZROP_USER_PASSWORD_RESET_SUCCESS = "30011";
    String ZROP_USER_PROFILE_SAVE_SUCCESS = "30013";
    String ZROP_USER_PASSWORD_CHANGE_SUCCESS = "30014";
    String ZROP_USER_GRANT_ACCESS_SUCCESS = "30015";
    String ZROP_USER_REVOKE_ACCESS_SUCCESS = "30016";
    String ZROP_REMOVE_USER_SUCCESS = "30017";
    String ZROP_USER_IMPORT_SUCCESS = "30018";
    String ZROP_USER_IMPORT_SUCCESS_WITH_DEACTIVED_USRS = "30019";
    /**
     * SimpleDateFormat-style pattern: abbreviated month, two-digit day, a comma with no following
     * space, then the four-digit year.
     */
    String ZROP_DATE_FORMAT = "MMM dd,yyyy";

    /*Constants for error message from backend*/
    String ZROP_UNKNOWN_ERROR = "30020";
    /**
     * Each of these codes is also defined in ZropCodeMessage under the same name, so getI18nKey
     * resolves it.
     */
    String ZROP_PERMISSION_DENIED = "30021";
    String ZROP_USER_ACTION_NOT_SUPPORTED = "30023";
    String ZROP_GET_USER_PROPS_FAILED = "30024";
    String ZROP_USER_EXIST_ALREADY = "30025";
    String ZROP_USER_ADDITION_FAILED = "30026";
    String ZROP_USER_DELETE_FAILED = "30027";
    /**
     * The 400xx codes share the lookup with the 300xx codes; getI18nKey handles both.
     */
    String ZROP_USER_ACTION_PERMISSION_DENIED = "40007";
    String ZROP_EXCLUDED_USERS_DELETE_FAILED = "40008";
    String ZROP_EXCLUDED_USERS_ACTIVATION_FAILED = "40009";
    String ZROP_EXCLUDED_USERS_DEACTIVATION_FAILED = "40010";
    String ZROP_USER_ACTIVATION_FAILED = "30028";
    String ZROP_USER_DEACTIVATION_FAILED = "30029";

    String ZROP_GET_USERSLIST_FAILED = "30030";
    String ZROP_GET_DBWISE_USERSLIST_FAILED = "30031";
    String ZROP_USERLIST_EXPORT_FAILED = "30032";
    String ZROP_USERLIST_MAILSETTINGS_NOTCONFIGURED = "30033";
    String ZROP_USER_PASSWORD_RESET_FAILED = "30034";
    String ZROP_EMAIL_IS_NOT_VALID = "30035";
    String ZROP_EMAIL_NOT_EXIST = "30036";
    String ZROP_LICENSE_VIOLATED = "30037";
    String ZROP_USR_LIC_VIOLATED_VIEWERS_LIC_AVAILBLE = "40002";
    String ZROP_REQUEST_ADMIN_TO_ACTIVATE = "30038";
    String ZROP_UNABLE_TO_GET_IAM_USER_STATUS = "30039";
    String ZROP_UNABLE_TO_CHECK_LICENSE_PLAN = "30040";
    String ZROP_USER_REMOVAL_FROM_DB_FAILED = "30041";
    String ZROP_ADMIN_REMOVAL_FROM_DB_NOT_POSSIBLE = "30042";
    String ZROP_UNABLE_TO_GET_IAM_USER_EMAIL_OBJECT = "30043";
    String ZROP_USER_PASSWORD_CHANGE_FAILED = "30044";
    String ZROP_USER_PROFILE_SAVE_FAILED = "30045";
    String ZROP_USER_PROFILE_FETCH_FAILED = "30046";
    String ZROP_USER_PASSWORD_CONFIRM_FAILED = "30047";
    String ZROP_USER_MGMT_EXPORT_USERS_FAILED = "30048";
    String ZROP_USER_GRANT_ACCESS_FAILED = "30049";
    String ZROP_USER_REVOKE_ACCESS_FAILED = "30050";
    String ZROP_REMOVE_USER_FAILED = "30051";
    String ZROP_IMPORT_UNSUPPORTED_FILE_FORMAT = "30052";
    String ZROP_USER_IMPORT_FAILED = "30053";
    String ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD = "30054";
    String ZROP_USER_IMPORT_FAILED_MORE_EMAIL_FIELDS_FOUND = "30055";
    String ZROP_ERROR = "30056";
    String ZROP_INTERNAL_ERROR = "30057";
    String ZROP_USER_PASSWORD_INVALID = "30058";
    String ZROP_USER_PASSWORD_SAME = "30059";
    String ZROP_USER_PASSWORD_LENGTH = "30060";
    /**
     * Same code as enum constant ZROP_ACTIVATE_ZROPUSER, although the names differ.
     */
    String ZROP_ACTIVATE_USER="40003";
    /**
     * Codes "40005" and "40006" match the enum constants ZROP_USER_ALREADY_ACTIVATED and
     * ZROP_USER_ALREADY_DEACTIVATED.
     */
    String ZROP_ALREADY_ACTIVATED_USER = "40005";
    String ZROP_ALREADY_DEACTIVATED_USER = "40006";
    /**
     * Built from ANALYTICS_HOME when the interface is initialised, so a later change to user.dir
     * does not move these paths.
     */
    String ZA_DOMAIN_PROPS =  ANALYTICS_HOME + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
    String INSTALL_TXT =  ANALYTICS_HOME + "conf" + File.separator + "install.txt";

    /**
     * "40000" maps in the enum to a readable English sentence rather than a message key, so
     * callers that treat the result as a key would show it as text.
     */
    String USERNAMEALREADYEXIST ="40000";
    String INVALIDUSERNAME = "40001";
    /**
     * "40004" matches enum constant ZROP_USERMAIL_EXIST.
     */
    String USERMAILEXISTASALTMAIL ="40004";
    /**
     * Role labels as plain strings.
     */
    String ADMINUSER = "Server Administrator";
    String MANAGER = "Manager";
    String ROUSER = "Viewer";
    String QSETUPCREDENTIAL = "QuickSetupOAuthCredential";
    /**
     * Ends with a separator, so file names can be appended directly; the tables file next to it is
     * a single file under conf.
     */
    String SIF_METADATA_DIR =  ANALYTICS_HOME+ "conf" + File.separator + "SIFMetadata" + File.separator;
    String SIF_METADATA_TABLES_FILE =  ANALYTICS_HOME + "conf" + File.separator + "SIFMetadataTables.conf";
    String TYPE1="ANNOUNCEMENT";
    String TYPE2="INPRODUCT_WARNING";
    /**
     * Settings page path with a fragment that selects the license tab.
     */
    String LICENSETAB ="/ZROPSettingsNew.cc#licencetab";
    int DURATION = 5000;
    String CLASS_CRITICAL= "zrop-critical";
    String ZAOP="ZAOP";
    String APLUS= "APLUS";

    String CREATOR_CLIENT_ID="kL14LzX6EvHGLIrGRBpGasOpT3w2A0aUGgmbXlF1T3pO63T4Odkpkw==";
    String CREATOR_CLIENT_SECRET="Z/PuAO9o7FbezFDaQSl8XIh9Ed0XaxdjExfTL9y040UERBO8q6G/3BG4kvwNP1ak";
    String CREATOR_REFRESH_TOKEN="AOs4U+2UndJaUVL/etdFxx7CZdKuJsVAWKrIXrp+C8FTKJedGHDRVN1N+hIl+MpwVEffPz+y7MI2qxltC68zfj/32YaLqoOU";
    /**
     * Suffix string, named as appended to form a sample database's DBID key.
     */
    String SAMPLEDB_DBID_SUFFIX="_SampleDB_DBID";

}
