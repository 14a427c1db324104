package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Errors of the report API and its REST form. Numbers run from 8100 (UNKNOWN_COLUMN_IN_CRITERIA has the
 * number that ZDBFilterCriteriaUtil maps); each entry is followed by its message key and HTTP status.
 */
public interface ZDBReportAPIErrorCodes {

	ZDBErrorCode INVALID_JSON_CONFIGURATION = new ZDBErrorCode(8100, "INVALID_JSON_CONFIGURATION", "zrpt.javaerr.api.invalid_json_configuration", 400);
	ZDBErrorCode ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION = new ZDBErrorCode(8101, "ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION", "zrpt.javaerr.api.attribute_not_present_in_json_configuration", 400);
	ZDBErrorCode VIEW_NOT_SPECIFIED = new ZDBErrorCode(8102, "VIEW_NOT_SPECIFIED", "zrpt.javaerr.api.view_not_specified", 400);
	ZDBErrorCode ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED = new ZDBErrorCode(8103, "ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED", "zrpt.javaerr.api.admin_takeover_not_allowed_no_org_owned", 403);
	ZDBErrorCode ORGID_NOT_EXIST = new ZDBErrorCode(8104, "ORGID_NOT_EXIST", "zrpt.javaerr.api.orgid_not_exist", 404);
	ZDBErrorCode INVALID_COLUMNS_SELECTED = new ZDBErrorCode(8105, "INVALID_COLUMNS_SELECTED", "zrpt.javaerr.api.invalid_columns_selected", 400);
	ZDBErrorCode ADMIN_TAKEOVER_NOT_ALLOWED = new ZDBErrorCode(8106, "ADMIN_TAKEOVER_NOT_ALLOWED", "zrpt.javaerr.api.admin_takeover_not_allowed", 403);
	ZDBErrorCode VIEWS_NOT_FOUND = new ZDBErrorCode(8107, "VIEWS_NOT_FOUND", "zrpt.javaerr.api.views_not_found", 404);
	ZDBErrorCode UNEXPECTED_ERROR_WHILE_ADDING_ZDBEXCEPTION_TO_JSON = new ZDBErrorCode(8108, "UNEXPECTED_ERROR_WHILE_ADDING_ZDBEXCEPTION_TO_JSON", "zrpt.javaerr.api.unexpected_error_while_adding_zdbexception_to_json", 500);
	ZDBErrorCode SHARE_INVALID_EMAIL_ADDRESS = new ZDBErrorCode(8109, "SHARE_INVALID_EMAIL_ADDRESS", "zrpt.javaerr.api.share_invalid_email_address", 400);
	ZDBErrorCode SECURITY_CONTROLS_IP_MANDATORY_ERROR = new ZDBErrorCode(8110, "SECURITY_CONTROLS_IP_MANDATORY_ERROR", "zrpt.javaerr.api.security_controls_ip_mandatory_error", 400);
	ZDBErrorCode OEM_OPERATION_NOT_ALLOWED = new ZDBErrorCode(8111, "OEM_OPERATION_NOT_ALLOWED", "zrpt.javaerr.api.oem_operation_not_allowed", 403);
	ZDBErrorCode NOT_DBOWNER = new ZDBErrorCode(8112, "NOT_DBOWNER", "zrpt.javaerr.api.not_dbowner", 403);
	ZDBErrorCode INVALID_CRITERIA = new ZDBErrorCode(8113, "INVALID_CRITERIA", "zrpt.javaerr.api.invalid_criteria", 400);
	ZDBErrorCode INVALID_CHART_TYPE_PARAM = new ZDBErrorCode(8114, "INVALID_CHART_TYPE_PARAM", "zrpt.javaerr.api.invalid_chart_type_param", 400);
	ZDBErrorCode INVALID_API_PARAM = new ZDBErrorCode(8115, "INVALID_API_PARAM", "zrpt.javaerr.api.invalid_api_param", 400);
	ZDBErrorCode EMPTY_JSON_CONFIGURATION = new ZDBErrorCode(8116, "EMPTY_JSON_CONFIGURATION", "zrpt.javaerr.api.empty_json_configuration", 400);
	ZDBErrorCode EMPTY_JSON_ATTRIBUTE_FOUND = new ZDBErrorCode(8117, "EMPTY_JSON_ATTRIBUTE_FOUND", "zrpt.javaerr.api.empty_json_attribute_found", 400);
	ZDBErrorCode BLOCKED_USER = new ZDBErrorCode(8118, "BLOCKED_USER", "zrpt.javaerr.api.blocked_user", 403);
	ZDBErrorCode ADMIN_TAKEOVER_NOT_ALLOWED_INVALID_CPDB_KEY = new ZDBErrorCode(8119, "ADMIN_TAKEOVER_NOT_ALLOWED_INVALID_CPDB_KEY", "zrpt.javaerr.api.admin_takeover_not_allowed_invalid_cpdb_key", 403);
	ZDBErrorCode CANNOT_CHANGE_TO_SAME_ROLE = new ZDBErrorCode(8120, "CANNOT_CHANGE_TO_SAME_ROLE", "zrpt.javaerr.api.cannot_change_to_same_role", 400);
	ZDBErrorCode CANNOT_MOVE_TO_INVALID_ORG = new ZDBErrorCode(8121, "CANNOT_MOVE_TO_INVALID_ORG", "zrpt.javaerr.api.cannot_move_to_invalid_org", 400);
	ZDBErrorCode COPY_DB_OPERATION_NOT_ALLOWED = new ZDBErrorCode(8122, "COPY_DB_OPERATION_NOT_ALLOWED", "zrpt.javaerr.api.copy_db_operation_not_allowed", 403);
	ZDBErrorCode DOMAIN_DOES_NOT_BELONGS_TO_USER = new ZDBErrorCode(8123, "DOMAIN_DOES_NOT_BELONGS_TO_USER", "zrpt.javaerr.api.domain_does_not_belongs_to_user", 400);
	ZDBErrorCode DOMAIN_NOT_EXIST = new ZDBErrorCode(8124, "DOMAIN_NOT_EXIST", "zrpt.javaerr.api.domain_not_exist", 404);
	ZDBErrorCode EXCEEDING_USR_PLN_USRCOUNT_REMOVE_OP = new ZDBErrorCode(8125, "EXCEEDING_USR_PLN_USRCOUNT_REMOVE_OP", "zrpt.javaerr.api.exceeding_usr_pln_usrcount_remove_op", 400);
	ZDBErrorCode INVALID_API_URL = new ZDBErrorCode(8126, "INVALID_API_URL", "zrpt.javaerr.api.invalid_api_url", 400);
	ZDBErrorCode INVALID_TYPE = new ZDBErrorCode(8127, "INVALID_TYPE", "zrpt.javaerr.api.invalid_type", 400);
	ZDBErrorCode READ_PERM_SHOULD_BE_TRUE_FOR_SHARING = new ZDBErrorCode(8128, "READ_PERM_SHOULD_BE_TRUE_FOR_SHARING", "zrpt.javaerr.api.read_perm_should_be_true_for_sharing", 400);
	ZDBErrorCode REMOVESHARE_ALL_VIEWS_PRESENT = new ZDBErrorCode(8129, "REMOVESHARE_ALL_VIEWS_PRESENT", "zrpt.javaerr.api.removeshare_all_views_present", 400);
	ZDBErrorCode REST_API_ACCESS_NOT_AUTHORIZED_ERROR = new ZDBErrorCode(8130, "REST_API_ACCESS_NOT_AUTHORIZED_ERROR", "zrpt.javaerr.api.rest_api_access_not_authorized_error", 403);
	ZDBErrorCode REST_API_FAILURE_DUETO_UNKNOWN_ERR = new ZDBErrorCode(8131, "REST_API_FAILURE_DUETO_UNKNOWN_ERR", "zrpt.javaerr.api.rest_api_failure_dueto_unknown_err", 500);
	ZDBErrorCode ROLE_CHANGE2VIEWER_NOT_ALLOWED = new ZDBErrorCode(8132, "ROLE_CHANGE2VIEWER_NOT_ALLOWED", "zrpt.javaerr.api.role_change2viewer_not_allowed", 403);
	ZDBErrorCode UNAUTHORIZED_ACCESS_TO_ADDUSER = new ZDBErrorCode(8133, "UNAUTHORIZED_ACCESS_TO_ADDUSER", "zrpt.javaerr.api.unauthorized_access_to_adduser", 403);
	ZDBErrorCode USERS_NOT_PRESENT_IN_ORG = new ZDBErrorCode(8134, "USERS_NOT_PRESENT_IN_ORG", "zrpt.javaerr.api.users_not_present_in_org", 404);
	ZDBErrorCode ZROP_ACTIVATE_ZROPUSER = new ZDBErrorCode(8135, "ZROP_ACTIVATE_ZROPUSER", "zrpt.javaerr.api.zrop_activate_zropuser", 400);
	ZDBErrorCode ZROP_LICENSE_VIOLATED = new ZDBErrorCode(8136, "ZROP_LICENSE_VIOLATED", "zrpt.javaerr.api.zrop_license_violated", 403);
	ZDBErrorCode ZROP_NOT_ALLOW_TO_DEACTIVATE_USER = new ZDBErrorCode(8137, "ZROP_NOT_ALLOW_TO_DEACTIVATE_USER", "zrpt.javaerr.api.zrop_not_allow_to_deactivate_user", 403);
	ZDBErrorCode ZROP_NOT_ALLOW_TO_DELETE_USER = new ZDBErrorCode(8138, "ZROP_NOT_ALLOW_TO_DELETE_USER", "zrpt.javaerr.api.zrop_not_allow_to_delete_user", 403);
	ZDBErrorCode ZROP_UNAUTHORIZED_USER_TO_ACTIVATE = new ZDBErrorCode(8139, "ZROP_UNAUTHORIZED_USER_TO_ACTIVATE", "zrpt.javaerr.api.zrop_unauthorized_user_to_activate", 403);
	ZDBErrorCode ZROP_UNAUTHORIZED_USER_TO_DEACTIVATE = new ZDBErrorCode(8140, "ZROP_UNAUTHORIZED_USER_TO_DEACTIVATE", "zrpt.javaerr.api.zrop_unauthorized_user_to_deactivate", 403);
	ZDBErrorCode ZROP_UNAUTHORIZED_USER_TO_DELETEUSER = new ZDBErrorCode(8141, "ZROP_UNAUTHORIZED_USER_TO_DELETEUSER", "zrpt.javaerr.api.zrop_unauthorized_user_to_deleteuser", 403);
	ZDBErrorCode ZROP_USER_NOT_PRESENT = new ZDBErrorCode(8142, "ZROP_USER_NOT_PRESENT", "zrpt.javaerr.api.zrop_user_not_present", 404);
	ZDBErrorCode CRITERIA_PARSE_ERROR = new ZDBErrorCode(8143, "CRITERIA_PARSE_ERROR", "zrpt.javaerr.api.criteria_parse_error", 400);
	ZDBErrorCode UNKNOWN_COLUMN_IN_CRITERIA = new ZDBErrorCode(8004, "UNKNOWN_COLUMN_IN_CRITERIA", "zrpt.javaerr.api.unknown_column_in_criteria", 400);
	ZDBErrorCode VERSION_INCOMPATIBLE = new ZDBErrorCode(8145, "VERSION_INCOMPATIBLE", "zrpt.javaerr.api.version_incompatible", 400);
	ZDBErrorCode ADD_ROW_REQUEST_STILL_IN_PROGRESS = new ZDBErrorCode(8146, "ADD_ROW_REQUEST_STILL_IN_PROGRESS", "zrpt.javaerr.api.add_row_request_still_in_progress", 409);
	ZDBErrorCode USING_TICKET = new ZDBErrorCode(8147, "USING_TICKET", "zrpt.javaerr.api.using_ticket", 400);
	ZDBErrorCode TEMPLATE_VIEWLIST_API_NOT_ALLOWED = new ZDBErrorCode(8148, "TEMPLATE_VIEWLIST_API_NOT_ALLOWED", "zrpt.javaerr.api.template_viewlist_api_not_allowed", 403);
	ZDBErrorCode TABLE_NAME_NOT_SPECIFIED = new ZDBErrorCode(8149, "TABLE_NAME_NOT_SPECIFIED", "zrpt.javaerr.api.table_name_not_specified", 400);
	ZDBErrorCode SELECT_COLUMN_NOT_PRESENT = new ZDBErrorCode(8150, "SELECT_COLUMN_NOT_PRESENT", "zrpt.javaerr.api.select_column_not_present", 400);
	ZDBErrorCode PIVOT_METADATA_FOR_NON_PIVOT_TYPE = new ZDBErrorCode(8151, "PIVOT_METADATA_FOR_NON_PIVOT_TYPE", "zrpt.javaerr.api.pivot_metadata_for_non_pivot_type", 400);
	ZDBErrorCode PIVOT_METADATA_API_NOT_ALLOWED = new ZDBErrorCode(8152, "PIVOT_METADATA_API_NOT_ALLOWED", "zrpt.javaerr.api.pivot_metadata_api_not_allowed", 403);
	ZDBErrorCode OLD_TLS_API_REQUEST = new ZDBErrorCode(8153, "OLD_TLS_API_REQUEST", "zrpt.javaerr.api.old_tls_api_request", 400);
	ZDBErrorCode NO_ORG_OWNED_USER = new ZDBErrorCode(8154, "NO_ORG_OWNED_USER", "zrpt.javaerr.api.no_org_owned_user", 400);
	ZDBErrorCode NO_COLUMN_PRESENT = new ZDBErrorCode(8155, "NO_COLUMN_PRESENT", "zrpt.javaerr.api.no_column_present", 400);
	ZDBErrorCode INVALID_VIEW_TYPE_IN_REQUEST = new ZDBErrorCode(8156, "INVALID_VIEW_TYPE_IN_REQUEST", "zrpt.javaerr.api.invalid_view_type_in_request", 400);
	ZDBErrorCode INVALID_VIEW_TYPE = new ZDBErrorCode(8157, "INVALID_VIEW_TYPE", "zrpt.javaerr.api.invalid_view_type", 400);
	ZDBErrorCode INVALID_IMAGE_FORMAT = new ZDBErrorCode(8158, "INVALID_IMAGE_FORMAT", "zrpt.javaerr.api.invalid_image_format", 400);
	ZDBErrorCode INVALID_CRITERIA_SQL_EXPORT = new ZDBErrorCode(8159, "INVALID_CRITERIA_SQL_EXPORT", "zrpt.javaerr.api.invalid_criteria_sql_export", 400);
	ZDBErrorCode INVALID_ADDROW_PARAM = new ZDBErrorCode(8160, "INVALID_ADDROW_PARAM", "zrpt.javaerr.api.invalid_addrow_param", 400);
	ZDBErrorCode IMAGE_RESP_NOT_POSSIBLE = new ZDBErrorCode(8161, "IMAGE_RESP_NOT_POSSIBLE", "zrpt.javaerr.api.image_resp_not_possible", 400);
	ZDBErrorCode COPYREPORT_NAME_DUPLICATION_ERROR = new ZDBErrorCode(8162, "COPYREPORT_NAME_DUPLICATION_ERROR", "zrpt.javaerr.api.copyreport_name_duplication_error", 400);
	ZDBErrorCode INVALID_ACTION = new ZDBErrorCode(8163, "INVALID_ACTION", "zrpt.javaerr.api.invalid_action", 400);
	ZDBErrorCode INVALID_OUTPUT_FORMAT = new ZDBErrorCode(8164, "INVALID_OUTPUT_FORMAT", "zrpt.javaerr.api.invalid_output_format", 400);
	ZDBErrorCode API_UNITS_EXCEEDED = new ZDBErrorCode(8165, "API_UNITS_EXCEEDED", "zrpt.javaerr.api.api_units_exceeded", 429);
	ZDBErrorCode API_FREQUENCY_EXCEEDED = new ZDBErrorCode(8166, "API_FREQUENCY_EXCEEDED", "zrpt.javaerr.api.api_frequency_exceeded", 429);
	ZDBErrorCode INVALID_DATATYPE = new ZDBErrorCode(8167, "INVALID_DATATYPE", "zrpt.javaerr.api.invalid_datatype", 400);
	ZDBErrorCode BACKUP_NOT_ALLOWED_FOR_REMOTEDB = new ZDBErrorCode(8168, "BACKUP_NOT_ALLOWED_FOR_REMOTEDB", "zrpt.javaerr.api.backup_not_allowed_for_remotedb", 400);
}
