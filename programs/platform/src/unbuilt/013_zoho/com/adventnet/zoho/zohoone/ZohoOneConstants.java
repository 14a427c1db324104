/*
 * Holds shared constants: string names for app, stage, profile, role, user, invitation, migration,
 * permission and installation-action fields, plus a few int and long values. The class has no
 * methods or state, and every member is a public static final compile-time constant, so the
 * compiler copies each value into the classes that read it; changing a value here means
 * recompiling those callers too.
 */
package com.adventnet.zoho.zohoone;

/**
 * No constructor is declared, so Java supplies a public one, but every member is static and needs
 * no instance.
 */
public class ZohoOneConstants
{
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
	public static final String TESTING_STAGE = "testing";
	/**
	 * The names here don't match their values: ACCESS_ENABLED holds "can_access" and
	 * PUBLISH_ENABLED holds "can_publish", so search by value when tracing where a field comes
	 * from.
	 */
	public static final String ACCESS_ENABLED = "can_access";
	public static final String PUBLISH_ENABLED = "can_publish";

	public static final String PROFILES = "profiles";
	public static final String PROFILE_ID = "profile_id";
	public static final String PROFILE_NAME = "profile_name";
	public static final String IAM_SORG_ROLE = "iam_sorg_role";
	public static final String HAS_PERMISSION = "has_permission";
	public static final String IS_DEVELOPER = "is_developer";
	/**
	 * The three levels are numbered 0, 1 and 2 in that order, so renumbering them changes any
	 * value already stored or compared elsewhere.
	 */
	public static final int ACCESS_PERMISSION = 0;
	public static final int EDIT_PERMISSION = 1;
	public static final int EDIT_DELETE_PERMISSION = 2;

	public static final String ROLES = "roles";
	public static final String ROLE_ID = "role_id";
	public static final String ROLE_NAME = "role_name";
	public static final String PARENT_ROLE_ID = "parent_role_id";
	public static final String EMAIL_ID = "email_id";

	/**
	 * This camelCase "emailId" sits beside the snake_case "email_id" above; string matching is
	 * exact, so the two are never interchangeable.
	 */
	public static final String EMAILID = "emailId";
	public static final String EMAILIDS = "emailIds";
	public static final String EMAILS = "emails";

	public static final String ZUID = "zuid";
	public static final String ZUIDS = "zuids";
	public static final String IS_ACTIVE = "is_active";
	
	public static final String PENDING_USERS = "pending_users";
	public static final String INVITATIONS = "invitations";

	public static final String OUTPUT = "output";
	public static final String FAILED_USERS = "failed_users";

	
	/**
	 * A long zero rather than a string, kept apart from the field names.
	 */
	public static final long PENDING_USER_ZUID = 0;
	public static final String CUSTOM_ACTION = "custom_action";
	public static final String CUSTOM_APPLICATION_ICON = "custom_application_icon";

	//-- Permissions --//
	public static final String CAN_PUBLISH_CUSTOM_APPS = "can_publish_custom_apps";
	public static final String EDIT_DISPLAY_NAME = "edit_display_name";
	public static final String DELETE_CUSTOM_APP = "delete_custom_app";
	public static final String EDIT_CUSTOM_APP = "edit_custom_app";


	public static final String IS_DELETED = "is_deleted";
	public static final String IS_EDITED = "is_edited";
	
	/**
	 * All five migration names share the "migration." prefix followed by a camelCase action word.
	 */
	public static final String MIGRATION_FETCHPENDINGUSERS = "migration.fetchPendingUsers";
	public static final String MIGRATION_FETCHCUSTOMAPPS = "migration.fetchCustomApps";
	public static final String MIGRATION_CONFIRMINVITATION = "migration.confirmInvitation";
	public static final String MIGRATION_CHANGEINVITATIONSTATUS = "migration.changeInvitationStatus";
	public static final String MIGRATION_DELETEINVITATION = "migration.deleteInvitation";

	public static final String GETACCOUNTINFO_CUSTOMAPP_MEMBERS = "customapp_members";
	public static final String PLAN_INFO_CHECK = "plan_info";
	
	//-- Installation actions --//
	public static final String CREATE_CUSTOM_APP = "create_custom_app";
	public static final String CUSTOM_APP_INSTALLATION_COMPLETE = "custom_app_installation_complete_notification";
	public static final String APP_NAME = "app_name";
	public static final String APP_ICON_NAME = "app_icon_name";
	public static final String APP_ICON_THEME = "app_icon_theme";
	public static final String APP_ICON_TYPE = "app_icon_type";
	public static final String INSTALLED_APP_NAME = "installed_app_name";
	public static final String INSTALLER_ZUID = "installer_zuid";
	public static final String ADMIN = "admin";
	public static final String DEVELOPERS = "developers";
	public static final String USERS = "users";
	/**
	 * The value is the bare word "status", so it doesn't show on its own that it relates to
	 * installation.
	 */
	public static final String APP_INSTALL_STATUS = "status";
	public static final String APP_INSTALL_STATUS_SUCCESS = "success";
	public static final String APP_INSTALL_STATUS_FAILED = "failed";
	/**
	 * Again the names differ from the values: IS_ZOHO_ONE holds "from_bundle" and
	 * REQUEST_FROM_ZOHO_ONE holds "frameorigin".
	 */
	public static final String IS_ZOHO_ONE = "from_bundle";
	public static final String REQUEST_FROM_ZOHO_ONE = "frameorigin";
	/**
	 * This is a query-string fragment rather than a single name; it ends with "filter_zaaid=", so
	 * text appended to it becomes that parameter's value, e.g. appending "123" gives
	 * "filter_custom_app_create=true&filter_zaaid=123".
	 */
	public static final String CAN_CREATE_CREATOR_APP = "filter_custom_app_create=true&filter_zaaid=";
	public static final String CAN_CREATE_CREATOR_APP_RESPONSE_KEY_IS_ALLOWED = "is_allowed";
	
	public static final String NOTIFICATION_RESULT = "notification_result";
	
	public static final String CAN_BE_MIGRATED = "can_be_migrated";
	/**
	 * Unlike the other values, this one is in upper case, matching its own constant name.
	 */
	public static final String APPACCOUNT_STATUS = "APPACCOUNT_STATUS";
  public static final String VERSION = "version";
  public static final String APP_VERSION_UPGRADE = "app_version_upgrade";
  /**
   * A short code, "c6", compared with any value stored under the "version" name only by exact
   * string match.
   */
  public static final String VERSION_C6 = "c6";
}
