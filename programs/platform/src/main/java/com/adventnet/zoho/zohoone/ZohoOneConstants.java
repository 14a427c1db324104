/*
 * Collects the string keys, query fragments and small int codes used in request parameters and
 * response data, grouped by topic: app creation, departments and stages, profiles and roles, users
 * and invitations, app install notifications, migration actions and privileges. All members are
 * static final, so the class holds no state and is used without instances. Several values differ
 * from their constant names, so matching a payload key means searching by value rather than by
 * name. A nested enum gives the two bundle services numeric type codes.
 */
package com.adventnet.zoho.zohoone;

public class ZohoOneConstants {

    /**
     * A query-string fragment rather than a single key: it joins two parameters with '&' and ends
     * in '=', so the id value is appended directly after it, with no leading '?' or '&' included.
     */
    public static final String CAN_CREATE_CREATOR_APP                             = "filter_custom_app_create=true&filter_zaaid=";
    /**
     * Named as the response key paired with the CAN_CREATE_CREATOR_APP request fragment above.
     */
    public static final String CAN_CREATE_CREATOR_APP_RESPONSE_KEY_IS_ALLOWED     = "is_allowed";

    public static final String CUSTOM_ACTION                                      = "custom_action";
    /**
     * Typed long, unlike the String keys around it, so it is compared numerically rather than with
     * equals.
     */
    public static final long PENDING_USER_ZUID                                    = 0;
    public static final String CREATE_APPLICATION                                 = "create_application";

    public static final String ACCOUNT_SETUP                                      = "account_setup";
    public static final String SUBSCRIPTION                                       = "subscription";
    public static final String PERMISSION                                         = "permission";
    public static final String IS_ADMINISTRATOR                                   = "is_administrator";

    /**
     * Distinct from INCLUDE_DEPARTMENT_ROLES and INCLUDE_DEPARTMENT_PROFILES further down, whose
     * values add '_roles' and '_profiles' to a singular 'include_department'.
     */
    public static final String INCLUDE_DEPARTMENTS                                = "include_departments";
    public static final String FILTER_CURRENT_USER                                = "filter_currentuser";
    public static final String DEPARTMENTS                                        = "departments";
    public static final String APPS                                               = "apps";
    public static final String DISPLAY_NAME                                        = "display_name";
    public static final String CUSTOMAPP_ID                                      = "customapp_id";
    public static final String OWNER_ZUID                                         = "owner_zuid";
    public static final String DEPARTMENT_ID                                        = "department_id";
    public static final String DEPARTMENT_NAME                                      = "department_name";
    public static final String IS_STAGING_ENABLED                                   = "is_staging_enabled";
    public static final String STAGES                                               = "stages";
    public static final String HAS_STAGING_PERMISSION                               = "has_staging_permission";
    public static final String STAGE_TYPE                                           = "stage_type";
    public static final String STAGE_DISPLAY_NAME                                   = "stage_display_name";
    public static final String STAGE_LINK_NAME                                      = "stage_link_name";
    public static final String CREATED_TIME                                         = "created_time";
    public static final String DEVELOPMENT_STAGE                                    = "development";
    public static final String TESTING_STAGE                                        = "testing";
    /**
     * The values differ from the names: ACCESS_ENABLED is 'can_access' and PUBLISH_ENABLED is
     * 'can_publish'.
     */
    public static final String ACCESS_ENABLED                                       = "can_access";
    public static final String PUBLISH_ENABLED                                      = "can_publish";

    public static final String PROFILES                                           = "profiles";
    public static final String PROFILE_ID                                         = "profile_id";
    public static final String PROFILE_NAME                                       = "profile_name";
    public static final String IAM_SORG_ROLE                                      = "iam_sorg_role";
    public static final String HAS_PERMISSION                                     = "has_permission";
    public static final String IS_DEVELOPER                                       = "is_developer";
    public static final String APP_ROLE_ID                                        = "app_role_id";
    /**
     * An int next to the APP_ROLE_ID key; it equals EDIT_PERMISSION below (both 1), so an int
     * alone cannot tell which of the two it is.
     */
    public static final int APP_ROLE_ID_VALUE                                     = 1;

    /**
     * Three distinct consecutive ints from 0 to 2; changing one could make it collide with another
     * or with APP_ROLE_ID_VALUE.
     */
    public static final int ACCESS_PERMISSION                                     = 0;
    public static final int EDIT_PERMISSION                                       = 1;
    public static final int EDIT_DELETE_PERMISSION                                = 2;

    public static final String ROLES                                              = "roles";
    public static final String ROLE_ID                                            = "role_id";
    public static final String ROLE_NAME                                          = "role_name";
    public static final String PARENT_ROLE_ID                                     = "parent_role_id";
    public static final String ROLE_DESCRIPTION                                   = "role_desc";
    /**
     * Human-readable sentence rather than a key; the only value in this class containing spaces.
     */
    public static final String DEFAULT_ROLE_DESCRIPTION                           = "Set of responsibilities specific to a job position in an organization";

    /**
     * EMAIL_ID, EMAILID and EMAILIDS differ in case and underscores ('email_id', 'emailId',
     * 'emailIds'), so each matches a different key.
     */
    public static final String EMAIL_ID                                           = "email_id";
    public static final String EMAILID                                            = "emailId";
    public static final String EMAILIDS                                           = "emailIds";
    public static final String EMAILS                                             = "emails";
    /**
     * Singular and plural keys ('zuid' and 'zuids') are separate entries; picking one over the
     * other changes which key is read or written.
     */
    public static final String ZUID                                               = "zuid";
    public static final String ZUIDS                                              = "zuids";
    public static final String IS_ACTIVE                                          = "is_active";

    public static final String MEMBERS_COUNT                                      = "members_count";
    public static final String PENDING_USERS                                      = "pending_users";
    public static final String ADD_AS_CONFIRMED_USER                              = "add_as_confirmed_user";
    public static final String INVITATIONS                                        = "invitations";
    public static final String OUTPUT                                             = "output";
    public static final String FAILED_USERS                                       = "failed_users";

    public static final String CAN_PUBLISH_CUSTOM_APPS                            = "can_publish_custom_apps";
    public static final String EDIT_DISPLAY_NAME                                  = "edit_display_name";
    public static final String DELETE_CUSTOM_APP                                  = "delete_custom_app";
    public static final String EDIT_CUSTOM_APP                                    = "edit_custom_app";
    public static final String IS_DELETED                                         = "is_deleted";
    public static final String IS_EDITED                                          = "is_edited";
    public static final String IS_C5_APP                                          = "is_c5_app";
    /**
     * IS_CREATOR_6 has the value 'is_creator_c6', with a 'c' the name lacks, while IS_C5_APP keeps
     * 'c5' in both name and value.
     */
    public static final String IS_CREATOR_6                                       = "is_creator_c6";
    public static final String CUSTOM_APPLICATION_ICON                            = "custom_application_icon";
    /**
     * Dotted names, unlike the snake_case values elsewhere; all five share the 'migration.'
     * prefix.
     */
    public static final String MIGRATION_FETCHPENDINGUSERS                        = "migration.fetchPendingUsers";
    public static final String MIGRATION_FETCHCUSTOMAPPS                          = "migration.fetchCustomApps";
    public static final String MIGRATION_CONFIRMINVITATION                        = "migration.confirmInvitation";
    public static final String MIGRATION_CHANGEINVITATIONSTATUS                   = "migration.changeInvitationStatus";
    public static final String MIGRATION_DELETEINVITATION                         = "migration.deleteInvitation";

    /**
     * Both names carry a GETACCOUNTINFO prefix that the values themselves do not contain.
     */
    public static final String GETACCOUNTINFO_CUSTOMAPP_MEMBERS                   = "customapp_members";
    public static final String GETACCOUNTINFO_GALLERY_APPS                        = "get_gallery_apps";
    public static final String PLAN_INFO_CHECK                                    = "plan_info";

    public static final String INCLUDE_DEPARTMENT_ROLES                           = "include_department_roles";
    public static final String INCLUDE_DEPARTMENT_PROFILES                        = "include_department_profiles";
    /**
     * Names and values diverge here: INCLUDE_DEPARTMENT_INFO is 'need_department_info' and
     * IS_ACTIVE_MEMBER is 'member_status_active'.
     */
    public static final String INCLUDE_DEPARTMENT_INFO                            = "need_department_info";
    public static final String IS_ACTIVE_MEMBER                                   = "member_status_active";

    public static final String CREATE_CUSTOM_APP                                  = "create_custom_app";
    public static final String CREATE_GALLERY_APP                                 = "create_gallery_app";
    /**
     * The only entry in this group with the '_notification' suffix, which CREATE_CUSTOM_APP and
     * CREATE_GALLERY_APP lack.
     */
    public static final String CUSTOM_APP_INSTALLATION_COMPLETE                   = "custom_app_installation_complete_notification";
    public static final String APP_NAME                                           = "app_name";
    public static final String CUSTOM_APP_URI                                     = "customapp_uri";
    public static final String CUSTOM_APP_LINK_NAME                               = "customapp_link_name";
    public static final String CUSTOM_APP_SETTINGS_URI                            = "customapp_settings_uri";
    public static final String INSTALLED_APP_NAME                                 = "installed_app_name";
    public static final String INSTALLER_ZUID                                     = "installer_zuid";
    public static final String ADMIN                                              = "admin";
    public static final String DEVELOPERS                                         = "developers";
    public static final String USERS                                              = "users";
    public static final String APP_ZARID                                          = "app_zarid";
    public static final String APP_INSTALL_STATUS                                 = "status";
    /**
     * Named as values for the 'status' key held in APP_INSTALL_STATUS, whose name does not match
     * its value.
     */
    public static final String APP_INSTALL_STATUS_SUCCESS                         = "success";
    public static final String APP_INSTALL_STATUS_FAILED                          = "failed";
    /**
     * IS_ZOHO_ONE is 'from_bundle' and REQUEST_FROM_ZOHO_ONE is 'frameorigin'; neither value
     * contains the words of its name.
     */
    public static final String IS_ZOHO_ONE                                        = "from_bundle";
    public static final String REQUEST_FROM_ZOHO_ONE                              = "frameorigin";
    public static final String NOTIFICATION_RESULT                                = "notification_result";

    public static final String CAN_BE_MIGRATED                                    = "can_be_migrated";
    /**
     * Upper-case value, the only entry in this group written that way.
     */
    public static final String APPACCOUNT_STATUS                                  = "APPACCOUNT_STATUS";
    public static final String VERSION                                            = "version";
    public static final String APP_VERSION_UPGRADE                                = "app_version_upgrade";
    public static final String VERSION_C6                                         = "c6";
    /**
     * All three values share the '_c_zc_' prefix.
     */
    public static final String BUNDLE_ORIGIN                                      = "_c_zc_bundle_origin";
    public static final String SCOPE_ID_KEY                                       = "_c_zc_scope_id";
    public static final String SCOPE_NAME_KEY                                     = "_c_zc_scope_name";

    /**
     * Two-letter codes; ZOHO_ONE and ZOHO_DIRECTORY share names with BundleServices constants, so
     * inside that enum the unqualified names refer to the enum constants, not to these strings.
     */
    public static final String ZOHO_ONE                                           = "ZO";
    public static final String ZOHO_DIRECTORY                                     = "ZD";
    public static final String ZBSM                                               = "ZB";
    /**
     * Its value repeats its name, unlike most keys here.
     */
    public static final String USER_NOT_FOUND                                     = "USER_NOT_FOUND";

    /**
     * APP_ID and USER_ID are plain 'app_id' and 'user_id', distinct from APP_ZARID ('app_zarid')
     * and ZUID ('zuid') above.
     */
    public static final String PRIVILEGES                                         = "privileges";
    public static final String PRIVILEGE_ID                                       = "privilege_id";
    public static final String IS_SELECTED                                        = "is_selected";
    public static final String APP_ID                                             = "app_id";
    public static final String USER_ID                                            = "user_id";

    /**
     * Each service carries an explicit type code one above its ordinal: ZOHO_DIRECTORY has ordinal
     * 0 and type 1, ZOHO_ONE ordinal 1 and type 2. Reordering the constants changes ordinals but
     * not type(), so stored or compared values should use type().
     */
    public enum BundleServices {
        ZOHO_DIRECTORY(1),
        ZOHO_ONE(2);

        /**
         * Set only by the constructor, so each constant's code is fixed when the enum is loaded.
         */
        private int type;

        private BundleServices(int type) {
            this.type = type;
        }

        public int type() {
            return this.type;
        }
    }
}
