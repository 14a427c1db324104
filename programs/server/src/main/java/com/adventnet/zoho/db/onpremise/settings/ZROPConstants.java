/*
 * Holds the keys, task names, numeric response codes, file paths and admin user names used by the
 * on-premise user-management code, plus an enum that pairs each response code with a message key
 * or a plain message. ZropCodeMessage.getI18nKey turns a code string back into its message by
 * building a code-to-message map from the enum entries on first use. Many flat string constants
 * here share both name and value with an enum entry, so a change to a code has to be made in both
 * places or lookups made with the flat constant will miss.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every field in an interface is implicitly public static final. Fields that are not compile-time
 * constants (ADMINUSERS, ANALYTICS_HOME and the two AppResources paths) are evaluated once, when
 * the interface is initialized. Literal String constants are copied into each class that uses
 * them, so changing a literal takes effect there only after those classes are recompiled.
 */
public interface ZROPConstants {
  public static final String  PRODUCTNAME = "ManageEngine Reports";
  public static final String  ZROP = "ZROP";
  /** The installation folder, the parent of the working directory (bin), with a trailing separator. */
  String ANALYTICS_HOME = System.getProperty("user.dir") + File.separator + ".." + File.separator;

  public static final String STATUS = "status";
  public static final String MESSAGE = "message";
  public static final String SUCCESS = "success";
  public static final String ERROR = "error";
  public static final String WARNING = "warning";
  public static final String SUCCESSCODE = "SuccessCode";
  public static final String ERRORCODE = "ErrorCode";
  public static final String EXCEPTIONMESSAGE = "ExceptionCaused";
  public static final String ISCONFIGURED = "IsConfigured";

  public static final String MAILTABADDR = "mailTabAddr";
  public static final String LICENSETABADDR = "licenseTabAddr";
  public static final String  ZROP_ADMINISTRATOR = "administrator";
  public static final String  ZROP_ADMIN = "admin";
  /**
   * Holds the same two strings as ZROP_ADMIN and ZROP_ADMINISTRATOR. Arrays.asList returns a
   * fixed-size list, so add or remove throws UnsupportedOperationException, and contains matches
   * with String.equals, so "Admin" is not found.
   */
  public static final List<String> ADMINUSERS =  Arrays.asList("admin","administrator");
  
  public static final String  ZROP_TASK = "TASK";
  /**
   * These task values mix camel case with all-capitals forms such as ZROP_EDIT_USER_DETAILS, so a
   * match made with equals has to use exactly these spellings.
   */
  public static final String  ZROP_CHK_MAIL_CONFIGURED  = "checkMailConfigured";
  public static final String  ZROP_USER_ADD             = "addZropUser";
  public static final String  ZROP_USER_DELETE          = "deleteZropUser";
  public static final String  ZROP_USER_ACTIVATE        = "activateZropUser";
  public static final String  ZROP_USER_DEACTIVATE      = "deActivateZropUser";
  public static final String  ZROP_LIST_USERS           = "listZropUsers";
  public static final String  ZROP_USERLIST_EXPORT      = "exportZropSharedUsers";
  public static final String  ZROP_USER_USAGE           = "showUsage";
  public static final String  ZROP_USER_CHANGE_PWD      = "changepwd";
  public static final String  ZROP_USER_SAVE_PROFILE    = "saveprof";
  public static final String  ZROP_FETCH_USER_PROFILE   = "getuserprof";
  public static final String  ZROP_USER_GRANT_ACCESS    = "grantAccess";
  public static final String  ZROP_EDIT_USER_DETAILS    = "EDITUSERDETAILS";
  public static final String  ZROP_USER_REVOKE_ACCESS   = "revokeAccess";
  public static final String  ZROP_REMOVE_USER          = "removeUser";
  public static final String  ZROP_SESSION_PARAM        = "SESSION";
  public static final int     PUBLISH_USER_ZUID         = -20;
  public static final String  PUSER_GET_ERROR_MSG       = "GETERRORMESSAGE";
  public static final String  PUSER_SEND_ERROR_MAIL     = "SENDERRORMAIL";
  public static final String  EMAILID     = "EMAILID";
  
  public static final String  ZROP_MANAGE_SHARING_BY_USERS      = "MANAGESHARE_USERSVIEW";
  public static final String  ZROP_MANAGE_SHARING_BY_DATABASES  = "MANAGESHARE_DATABASESVIEW";
  public static final String  ZROP_USER_REMOVE_FROM_DB          = "REMOVEZROPUSERFROMDB";
  public static final String  ZROP_EXPORTUSERS_BYADMIN          = "exportUsersByAdmin";

  // Request keywords
  public static final String DBID = "DBID";
  public static final String USEREMAILID = "USEREMAILID";
  
  /**
   * Each of these codes has an enum entry with the same name and value, and for these five the
   * enum holds plain English text rather than a message key, so getI18nKey returns readable text
   * for them.
   */
  public static final String ZROP_USER_WRITE_OPERATION_FAILED = "ZROPUM_ERR09";
  public static final String ZROP_USER_READ_OPERATION_FAILED = "ZROPUM_ERR010";
  public static final String ZROP_OBJECT_GET_INSTANCE_FAILED = "ZROPUM_ERR011";

  public static final String ZROP_USER_ADD_FAILED_IN_IAM = "ZROPUM_ERR12";
  public static final String ZROP_USER_DELETE_FAILED_IN_IAM = "ZROPUM_ERR13";

  // Response keywords
  public static final String ZROP_USER_ADD_SUCCESS = "30006";
  /**
   * Every numeric code in this block, ZROP_USER_ADD_SUCCESS above included, has a ZropCodeMessage
   * entry with the same value, so getI18nKey resolves each one; 30022 appears in neither place and
   * resolves to null.
   */
  public static final String ZROP_USER_DELETE_SUCCESS = "30007";
  public static final String ZROP_USER_ACTIVATE_SUCCESS = "30008";
  public static final String ZROP_USER_DEACTIVATE_SUCCESS = "30009";
  public static final String ZROP_USER_LIST_EXPORT_SUCCESS = "30010";
  public static final String ZROP_USER_PASSWORD_RESET_SUCCESS = "30011";
  public static final String ZROP_USER_REMOVE_FROM_DB_SUCCESS = "30012";
  public static final String ZROP_USER_PROFILE_SAVE_SUCCESS = "30013";
  public static final String ZROP_USER_PASSWORD_CHANGE_SUCCESS = "30014";
  public static final String ZROP_USER_GRANT_ACCESS_SUCCESS = "30015";
  public static final String ZROP_USER_REVOKE_ACCESS_SUCCESS = "30016";
  public static final String ZROP_REMOVE_USER_SUCCESS = "30017";
  public static final String ZROP_USER_IMPORT_SUCCESS = "30018";
  public static final String ZROP_USER_IMPORT_SUCCESS_WITH_DEACTIVED_USRS = "30019";
  /**
   * A SimpleDateFormat-style pattern sitting among the codes: a two-digit day, the month's short
   * name (which follows the formatter's locale) and a four-digit year, separated by spaces.
   */
  public static final String ZROP_DATE_FORMAT = "dd MMM yyyy";
  public static final String ZROP_UNKNOWN_ERROR = "30020";
  public static final String ZROP_PERMISSION_DENIED = "30021";
  public final static String ZROP_USER_ACTION_NOT_SUPPORTED = "30023";
  public final static String ZROP_GET_USER_PROPS_FAILED = "30024";
  public static final String ZROP_USER_EXIST_ALREADY = "30025";
  public static final String ZROP_USER_ADDITION_FAILED = "30026";
  public static final String ZROP_USER_DELETE_FAILED = "30027";
  public static final String ZROP_USER_ACTIVATION_FAILED = "30028";
  public static final String ZROP_USER_DEACTIVATION_FAILED = "30029";
  public static final String ZROP_GET_USERSLIST_FAILED="30030";
  public static final String ZROP_GET_DBWISE_USERSLIST_FAILED="30031";
  public static final String ZROP_USERLIST_EXPORT_FAILED="30032";
  public static final String ZROP_USERLIST_MAILSETTINGS_NOTCONFIGURED="30033";
  public static final String ZROP_USER_PASSWORD_RESET_FAILED = "30034";
  public static final String ZROP_EMAIL_IS_NOT_VALID="30035";
  public static final String ZROP_EMAIL_NOT_EXIST ="30036";
  public static final String ZROP_LICENSE_VIOLATED = "30037";
  public static final String ZROP_REQUEST_ADMIN_TO_ACTIVATE = "30038";
  public static final String ZROP_UNABLE_TO_GET_IAM_USER_STATUS = "30039";
  public static final String ZROP_UNABLE_TO_CHECK_LICENSE_PLAN = "30040";
  public static final String ZROP_USER_REMOVAL_FROM_DB_FAILED ="30041";
  public static final String ZROP_ADMIN_REMOVAL_FROM_DB_NOT_POSSIBLE = "30042";
  public static final String ZROP_UNABLE_TO_GET_IAM_USER_EMAIL_OBJECT = "30043";
  public static final String ZROP_USER_PASSWORD_CHANGE_FAILED = "30044";
  public static final String ZROP_USER_PROFILE_SAVE_FAILED = "30045";
  public static final String ZROP_USER_PROFILE_FETCH_FAILED = "30046";
  public static final String ZROP_USER_PASSWORD_CONFIRM_FAILED = "30047";
  public static final String ZROP_USER_MGMT_EXPORT_USERS_FAILED = "30048";
  public static final String ZROP_USER_GRANT_ACCESS_FAILED = "30049";
  public static final String ZROP_USER_REVOKE_ACCESS_FAILED = "30050";
  public static final String ZROP_REMOVE_USER_FAILED = "30051";
  public static final String ZROP_IMPORT_UNSUPPORTED_FILE_FORMAT = "30052";
  public static final String ZROP_USER_IMPORT_FAILED = "30053";
  public static final String ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD = "30054";
  public static final String ZROP_USER_IMPORT_FAILED_MORE_EMAIL_FIELDS_FOUND = "30055";
  public static final String ZROP_ERROR = "30056";
  public static final String ZROP_INTERNAL_ERROR = "30057";
  public static final String ZROP_USER_PASSWORD_INVALID = "30058";
  public static final String ZROP_USER_PASSWORD_SAME = "30059";

  /**
   * Both paths are built from the server.dir property read once at interface initialization, so a
   * value set for that property afterwards is not seen here.
   */
  public static final String ZA_DOMAIN_PROPS = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";
  public static final String INSTALL_TXT  = AppResources.getProperty("server.dir") + File.separator + "conf" + File.separator + "install.txt";

  
  
  /**
   * Matches the enum entry ZROP_USERNAME_EXIST, whose message is literal English text, not a key.
   */
  public static final String USERNAMEALREADYEXIST = "40000";

  
  /**
   * Matches the enum entry ZROP_INVALID_USERNAME, although the two names differ.
   */
  public static final String INVALIDUSERNAME = "40001";

  
  /**
   * Pairs each code with the string that getI18nKey returns. Most messages are dotted message
   * keys, but some (the ZROPUM_ERR entries, 30039, 30040, 30043, 30056 and 40000) are plain
   * sentences. Entries are not in code order, and the lookup does not rely on that order.
   */
  public enum ZropCodeMessage {
    ZROP_USER_WRITE_OPERATION_FAILED("ZROPUM_ERR09", "Unable to process post request"),
    ZROP_USER_READ_OPERATION_FAILED("ZROPUM_ERR010", "Unable to process get request"),
    ZROP_OBJECT_GET_INSTANCE_FAILED("ZROPUM_ERR011", "Unable to get instance of the required object"),
    ZROP_USER_ADD_FAILED_IN_IAM("ZROPUM_ERR12", "user addition failed in IAM"),
    ZROP_USER_DELETE_FAILED_IN_IAM("ZROPUM_ERR13", "User deletion failed in IAM"),
    ZROP_UNABLE_TO_GET_IAM_USER_STATUS("30039","Unable to get user status from iam"),
    ZROP_UNABLE_TO_CHECK_LICENSE_PLAN("30040","Unable to check user license plan details"),
    
    ZROP_UNABLE_TO_GET_IAM_USER_EMAIL_OBJECT("30043","Unable to get UserEmail Object"),
    
    ZROP_ERROR("30056", "Zrop Error Occured"),
    ZROP_USER_ADD_SUCCESS("30006", "zrop.user.mgmt.js.addition.success"),
    ZROP_USER_DELETE_SUCCESS("30007", "zrop.user.mgmt.js.deletion.success"),
    ZROP_USER_ACTIVATE_SUCCESS("30008", "zrop.user.mgmt.js.activation.success"),
    ZROP_USER_DEACTIVATE_SUCCESS("30009", "zrop.user.mgmt.js.deactivation.success"),
    ZROP_USER_LIST_EXPORT_SUCCESS("30010", "zrop.user.mgmt.js.userlist.export.success"),
    ZROP_USER_PASSWORD_RESET_SUCCESS("30011", "zrop.user.reset.pwd.success"),
    ZROP_USER_REMOVE_FROM_DB_SUCCESS("30012", "zrop.user.removed.fromDB.success"),
    ZROP_USER_PROFILE_SAVE_SUCCESS("30013", "zrop.user.profile.save.success"),
    ZROP_USER_PASSWORD_CHANGE_SUCCESS("30014", "zrop.user.profile.password.change.success"),
    ZROP_USER_GRANT_ACCESS_SUCCESS("30015", "zrop.user.mgmt.js.grant.access.touser.success"),
    ZROP_USER_REVOKE_ACCESS_SUCCESS("30016", "zrop.user.mgmt.js.revoke.access.touser.success"),
    ZROP_REMOVE_USER_SUCCESS("30017", "zrop.user.mgmt.js.remove.user.success"),
    
    ZROP_USER_IMPORT_SUCCESS("30018", "zrop.urmt.impusers.success"),
    ZROP_USER_IMPORT_SUCCESS_WITH_DEACTIVED_USRS("30019", "zrop.user.mgmt.import.note.about.deactivated.users"),
    ZROP_UNKNOWN_ERROR("30020", "zrop.user.mgmt.js.unknown.error"),
    ZROP_PERMISSION_DENIED("30021", "zrop.user.mgmt.js.permission.denied"),
    ZROP_USER_ACTION_NOT_SUPPORTED("30023", "zrop.user.mgmt.js.action.not.supported"),
    ZROP_GET_USER_PROPS_FAILED("30024", "zrop.user.mgmt.js.props.failed"),
    ZROP_GET_USERSLIST_FAILED("30030", "zrop.user.mgmt.js.userlist.failed"),
    ZROP_GET_DBWISE_USERSLIST_FAILED("30031", "zrop.user.mgmt.js.get.dbwise.userlist.failed"),
    ZROP_USER_ADDITION_FAILED("30026", "zrop.user.mgmt.js.add.failed"),
    ZROP_USER_IMPORT_FAILED("30053", "zrop.urmt.impusers.failed"),
    
    ZROP_USER_DELETE_FAILED("30027", "zrop.user.mgmt.js.delete.failed"),
    ZROP_USER_ACTIVATION_FAILED("30028", "zrop.user.mgmt.js.activate.failed"),
    ZROP_USER_DEACTIVATION_FAILED("30029", "zrop.user.mgmt.js.deactivate.failed"),
    ZROP_USER_EXIST_ALREADY("30025", "zrop.user.mgmt.js.already.exists"),
    ZROP_USERLIST_EXPORT_FAILED("30032", "zrop.user.mgmt.js.user.export.failed"),
    ZROP_USERLIST_MAILSETTINGS_NOTCONFIGURED("30033", "zrop.user.operation.failed.dueTo.mail.notConfigured"),
    ZROP_EMAIL_IS_NOT_VALID("30035", "zrop.user.mgmt.js.invalid.emailid"),
    ZROP_EMAIL_NOT_EXIST("30036", "zrop.user.mgmt.js.emailid.not.exist"),
    ZROP_USER_PASSWORD_RESET_FAILED("30034", "zrop.user.mgmt.js.reset.pwd.unable.to.do.operation"),
    ZROP_LICENSE_VIOLATED("30037", "zrop.user.mgmt.js.license.violated"),
    ZROP_REQUEST_ADMIN_TO_ACTIVATE("30038","zrop.user.mgmt.js.request.admin.to.activteUser"),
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
    ZROP_IMPORT_UNSUPPORTED_FILE_FORMAT("30052", "zrop.urmt.impusers.js.invalidfile"),
    ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD("30054", "zrop.urmt.impusers.js.no.email.field"),
    ZROP_INTERNAL_ERROR("30057", "zrop.license.internal.error.occurred"),  
    ZROP_USER_IMPORT_FAILED_MORE_EMAIL_FIELDS_FOUND("30055", "zrop.urmt.impusers.more.email.field.found"),
    /**
     * The message here is a literal sentence, so callers that treat every result of getI18nKey as
     * a key get this text back unchanged.
     */
    ZROP_USERNAME_EXIST("40000", "Login Name alredy exist please use other names"),
    ZROP_USER_PASSWORD_INVALID("30058", "zrop.change.password.passwords.invalid"),
    ZROP_USER_PASSWORD_SAME("30059", "zrop.change.password.new.password.same"),
    ZROP_INVALID_USERNAME("40001", "zrop.urmt.invalid.username.err.msg"),
    /**
     * Codes 30060, 30061 and the 400xx entries other than 40000 and 40001 have no flat string
     * constant, so they can only be reached through these enum entries or their raw values.
     */
    ZROP_USER_ADD_SUCCESS_SENDMAIL("30061", "zrop.user.mgmt.js.addition.success_sendmail"),
    ZROP_USER_ALREADY_ACTIVATED("40005", "zrop.user.mgmt.js.alreadyActivated"),
    ZROP_USER_ALREADY_DEACTIVATED("40006", "zrop.user.mgmt.js.alreadyDeActivated"),
    ZROP_USER_ACTION_PERMISSION_DENIED("40007", "zrop.user.mgmt.js.action.permission.denied"),
    ZROP_EXCLUDED_USERS_DELETE_FAILED("40008", "zrop.user.mgmt.js.excluded.users.delete.failed"),
    ZROP_EXCLUDED_USERS_ACTIVATION_FAILED("40009", "zrop.user.mgmt.js.excluded.users.activation.failed"),
    ZROP_EXCLUDED_USERS_DEACTIVATION_FAILED("40010", "zrop.user.mgmt.js.excluded.users.deactivation.failed"),
    /**
     * Shares its message key with ZROP_LICENSE_VIOLATED, so codes 30037 and 40002 resolve to the
     * same key.
     */
    ZROP_USR_LIC_VIOLATED_VIEWERS_LIC_AVAILBLE("40002", "zrop.user.mgmt.js.license.violated"),
    ZROP_USER_PASSWORD_LENGTH("30060", "zrpt.rebrandadmin.js.frm.multiusrsignup.passworderr"),
    ZROP_ACTIVATE_ZROPUSER("40003", "zrop.urmt.err.req.activate.user"),
    ZROP_USERMAIL_EXIST("40004", "zrop.urmt.exist.alt.mail"),
    ZROP_WORKSPACION_RESTRICTED_FOR_VIEWER("40011", "zrop.user.mgmt.js.workspace.creation.restricted.for.viewer")
    ;
    
   

    private final String code;
    private final String message;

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
     * Stays null until the first getI18nKey call. Being volatile, it lets a thread that sees a
     * non-null value also see the fully filled map that was built before the assignment.
     */
    private static volatile Map<String, String> codeVsMsg;

    /**
     * Builds the map lazily and then returns the message for an exact code. For example, "30006"
     * returns "zrop.user.mgmt.js.addition.success", while an unknown code or null returns null.
     * Two threads calling this at the same moment for the first time can each build a map; both
     * hold the same entries and the last assignment wins.
     */
    public static String getI18nKey(String code) {
      if (codeVsMsg == null) {
        initializeMapping();
      }
      // HashMap accepts a null key, so a null code reaches this check, fails it and falls through
      // to return null rather than throwing.
      if (codeVsMsg.containsKey(code)) {
        return codeVsMsg.get(code);
      }
      return null;
    }

    /**
     * If two entries ever shared a code, HashMap.put would keep the message of the later entry in
     * declaration order.
     */
    private static void initializeMapping() {
      Map<String, String> mapping = new HashMap<String, String>();
      for (ZropCodeMessage s : ZropCodeMessage.values()) {
        mapping.put(s.code, s.message);
      }
      // The field is published only after the local map is complete, so readers never see a partly
      // filled map.
      codeVsMsg = mapping;
    }
  }
}
