/*
 * Holds the string and number constants shared across this code: key and parameter names, stage
 * and status values, names for migration steps, short bundle codes and one English default text.
 * It also holds a small enum that gives two bundle services fixed integer codes. Every field of
 * the class is public static final and no method has side effects, so callers only read values and
 * no call order applies.
 */
package com.adventnet.zoho.zohoone;

public class ZohoOneConstants
{

    /**
     * Two query parameters joined by an ampersand. The second one ends right after its equals
     * sign, so the string is incomplete until a value is appended to it.
     */
    public static final String CAN_CREATE_CREATOR_APP = "filter_custom_app_create=true&filter_zaaid=";
    public static final String CAN_CREATE_CREATOR_APP_RESPONSE_KEY_IS_ALLOWED = "is_allowed";

    public static final String CUSTOM_ACTION= "custom_action";

    public static final String CREATE_APPLICATION = "create_application" ;
    public static final String ACCOUNT_SETUP = "account_setup";
    public static final String SUBSCRIPTION = "subscription";
    public static final String PERMISSION = "permission";
    public static final String IS_ADMINISTRATOR = "is_administrator";
    public static final String INCLUDE_DEPARTMENTS = "include_departments";
    public static final String FILTER_CURRENT_USER = "filter_currentuser";
    public static final String DEPARTMENTS = "departments";
    public static final String APPS = "apps";
    public static final String DISPLAY_NAME = "display_name";
    public static final String CUSTOMAPP_ID = "customapp_id";
    public static final String OWNER_ZUID = "owner_zuid";
    public static final String DEPARTMENT_ID = "department_id";
    public static final String IS_STAGING_ENABLED = "is_staging_enabled";
    public static final String STAGES = "stages";
    public static final String STAGE_TYPE = "stage_type";
    public static final String STAGE_DISPLAY_NAME = "stage_display_name";
    public static final String STAGE_LINK_NAME = "stage_link_name";
    public static final String DEVELOPMENT_STAGE = "development";
    public static final String TESTING_STAGE = "testing"; //No I18N
    public static final String ACCESS_ENABLED = "can_access";
    public static final String PUBLISH_ENABLED = "can_publish";
    
    public static final String PROFILES = "profiles";
    public static final String PROFILE_ID = "profile_id";
    public static final String PROFILE_NAME = "profile_name";
    public static final String IAM_SORG_ROLE = "iam_sorg_role";
    public static final String HAS_PERMISSION = "has_permission";
    public static final String IS_DEVELOPER = "is_developer";
    
    /**
     * These are plain int codes rather than an enum, so any int is accepted where they are
     * expected. Only 0, 1 and 2 are defined here.
     */
    public static final int ACCESS_PERMISSION = 0;
    public static final int EDIT_PERMISSION = 1;
    public static final int EDIT_DELETE_PERMISSION = 2;

    public static final String ROLES = "roles";
    public static final String ROLE_ID = "role_id";
    public static final String ROLE_NAME = "role_name";
    public static final String PARENT_ROLE_ID = "parent_role_id";
    public static final String ROLE_DESCRIPTION = "role_desc";

    /**
     * Unlike the nearby key names, this is readable English text and not a lookup key.
     */
    public static final String DEFAULT_ROLE_DESCRIPTION = "Set of responsibilities specific to a job position in an organization";


    public static final String EMAIL_ID = "email_id";
    /**
     * "emailId" differs from EMAIL_ID's "email_id" only in casing style. The two values are
     * distinct strings and cannot stand in for each other as keys.
     */
    public static final String EMAILID = "emailId";
    public static final String EMAILIDS = "emailIds";
    public static final String EMAILS = "emails";
    /**
     * This is a long zero, not a string, so it compares with numeric user ids. It does not compare
     * with the ZUID key name below.
     */
    public static final long PENDING_USER_ZUID=0;
    public static final String ZUID = "zuid";
    public static final String ZUIDS = "zuids";
    public static final String IS_ACTIVE = "is_active";
    public static final String PENDING_USERS = "pending_users";
    public static final String INVITATIONS = "invitations";
    public static final String OUTPUT= "output";
    public static final String FAILED_USERS = "failed_users";
    
    public static final String CAN_PUBLISH_CUSTOM_APPS = "can_publish_custom_apps";
    public static final String EDIT_DISPLAY_NAME = "edit_display_name";
    public static final String DELETE_CUSTOM_APP = "delete_custom_app";
	public static final String EDIT_CUSTOM_APP = "edit_custom_app";
    public static final String IS_DELETED  = "is_deleted";
    public static final String IS_EDITED  = "is_edited";
    public static final String CUSTOM_APPLICATION_ICON = "custom_application_icon"; //No I18N

    /**
     * These five values use a dotted "migration." form. The other keys in this class use
     * underscores.
     */
    public static final String MIGRATION_FETCHPENDINGUSERS = "migration.fetchPendingUsers";
    public static final String MIGRATION_FETCHCUSTOMAPPS = "migration.fetchCustomApps";
    public static final String MIGRATION_CONFIRMINVITATION = "migration.confirmInvitation";
    public static final String MIGRATION_CHANGEINVITATIONSTATUS = "migration.changeInvitationStatus";
    public static final String MIGRATION_DELETEINVITATION = "migration.deleteInvitation";

    public static final String GETACCOUNTINFO_CUSTOMAPP_MEMBERS = "customapp_members";
    public static final String PLAN_INFO_CHECK = "plan_info";
    
    
    public static final String CREATE_CUSTOM_APP = "create_custom_app"; //No I18N
    public static final String CUSTOM_APP_INSTALLATION_COMPLETE = "custom_app_installation_complete_notification"; //No I18N

    public static final String APP_NAME = "app_name"; //No I18N
    public static final String INSTALLED_APP_NAME = "installed_app_name"; //No I18N
    public static final String INSTALLER_ZUID = "installer_zuid"; //No I18N
    public static final String ADMIN = "admin"; //No I18N
    public static final String DEVELOPERS = "developers"; //No I18N
    public static final String USERS = "users"; //No I18N
    public static final String APP_ZARID = "app_zarid"; //No I18N
    
    /**
     * The key "status" pairs with the two values on the next lines. Both values are lowercase, so
     * matching against them is case-sensitive unless the caller normalises the text.
     */
    public static final String APP_INSTALL_STATUS = "status";
    public static final String APP_INSTALL_STATUS_SUCCESS = "success";
    public static final String APP_INSTALL_STATUS_FAILED = "failed";
    /**
     * The constant's name and its value "from_bundle" do not match. Anything matched against this
     * constant sees only the string value.
     */
    public static final String IS_ZOHO_ONE = "from_bundle"; //No I18N
    public static final String REQUEST_FROM_ZOHO_ONE = "frameorigin"; //No I18N
    public static final String NOTIFICATION_RESULT = "notification_result"; //No I18N
    public static final String CAN_BE_MIGRATED = "can_be_migrated"; //No I18N
    /**
     * The value is uppercase and identical to the constant's name, unlike the lowercase keys
     * around it.
     */
    public static final String APPACCOUNT_STATUS = "APPACCOUNT_STATUS"; //No I18N

    public static final String VERSION = "version"; //No I18N
    public static final String APP_VERSION_UPGRADE = "app_version_upgrade"; //No I18N
    public static final String VERSION_C6 = "c6"; //No I18N

    /**
     * These three keys share the "_c_zc_" prefix, which marks them apart from the unprefixed keys
     * above.
     */
    public static final String BUNDLE_ORIGIN = "_c_zc_bundle_origin";
    public static final String SCOPE_ID_KEY="_c_zc_scope_id";
    public static final String SCOPE_NAME_KEY="_c_zc_scope_name";

    /**
     * These two-letter codes are separate from the numeric BundleServices codes below. Nothing in
     * this class maps one set to the other.
     */
    public static final String ZOHO_ONE = "ZO";
    public static final String ZOHO_DIRECTORY = "ZD";
    public static final String ZBSM = "ZB";
    public static final String USER_NOT_FOUND = "USER_NOT_FOUND";
    /**
     * The codes 1 and 2 passed here differ from the ordinals, which are 0 and 1. Callers wanting
     * the code must use type(), not ordinal().
     */
    public enum BundleServices 
    {
        ZOHO_DIRECTORY(1),
        ZOHO_ONE(2);
        
        /**
         * This field is assigned only by the constructor and no setter exists, so each constant's
         * code stays fixed even though the field is not final.
         */
        private int type;
        
        private BundleServices(int type)
        {
            this.type = type;
        }
        
        /**
         * Returns the code given at construction. For example, ZOHO_ONE.type() returns 2, while
         * ZOHO_ONE.ordinal() returns 1.
         */
        public int type()
        {
            return type;
        }
    }

    public static final String APP_PERMISSION = "app_permission"; //No I18N
}
