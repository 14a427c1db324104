package com.adventnet.zoho.db.common;

/**
 * Errors common to all parts of the server. Numbers run from 7000 (7068 is the wait for a duplicate
 * request that timed out); each entry is followed by its message key and HTTP status.
 */
public interface ZDBCommonErrorCodes {

	ZDBErrorCode INTERNAL_SERVER_ERROR = new ZDBErrorCode(7000, "INTERNAL_SERVER_ERROR", "zrpt.javaerr.common.internal_server_error", 500);
	ZDBErrorCode COMMON_SC_BAD_REQUEST = new ZDBErrorCode(7001, "COMMON_SC_BAD_REQUEST", "zrpt.javaerr.common.sc_bad_request", 400);
	ZDBErrorCode COMMON_SC_FORBIDDEN = new ZDBErrorCode(7002, "COMMON_SC_FORBIDDEN", "zrpt.javaerr.common.sc_forbidden", 403);
	ZDBErrorCode COMMON_SC_NOT_FOUND = new ZDBErrorCode(7003, "COMMON_SC_NOT_FOUND", "zrpt.javaerr.common.sc_not_found", 404);
	ZDBErrorCode COMMON_SC_REQUEST_TIMEOUT = new ZDBErrorCode(7004, "COMMON_SC_REQUEST_TIMEOUT", "zrpt.javaerr.common.sc_request_timeout", 408);
	ZDBErrorCode COMMON_SC_REQUEST_ENTITY_TOO_LARGE = new ZDBErrorCode(7005, "COMMON_SC_REQUEST_ENTITY_TOO_LARGE", "zrpt.javaerr.common.sc_request_entity_too_large", 413);
	ZDBErrorCode COMMON_SC_REQUEST_URI_TOO_LONG = new ZDBErrorCode(7006, "COMMON_SC_REQUEST_URI_TOO_LONG", "zrpt.javaerr.common.sc_request_uri_too_long", 414);
	ZDBErrorCode PAGE_NOT_FOUND = new ZDBErrorCode(7007, "PAGE_NOT_FOUND", "zrpt.javaerr.common.page_not_found", 404);
	ZDBErrorCode QUERY_TIME_EXCEEDED = new ZDBErrorCode(7008, "QUERY_TIME_EXCEEDED", "zrpt.javaerr.common.query_time_exceeded", 400);
	ZDBErrorCode REQUEST_POST_TOO_LARGE = new ZDBErrorCode(7009, "REQUEST_POST_TOO_LARGE", "zrpt.javaerr.common.request_post_too_large", 413);
	ZDBErrorCode UNABLE_TO_SET_REFERENCE = new ZDBErrorCode(7010, "UNABLE_TO_SET_REFERENCE", "zrpt.javaerr.common.unable_to_set_reference", 400);
	ZDBErrorCode ACCESS_DENIED = new ZDBErrorCode(7011, "ACCESS_DENIED", "zrpt.javaerr.common.access_denied", 403);
	ZDBErrorCode UNKNOWN_ACTION = new ZDBErrorCode(7012, "UNKNOWN_ACTION", "zrpt.javaerr.common.unknown_action", 400);
	ZDBErrorCode FEATURE_DISABLED = new ZDBErrorCode(7013, "FEATURE_DISABLED", "zrpt.javaerr.common.feature_disabled", 403);
	ZDBErrorCode MISSING_PARAM = new ZDBErrorCode(7014, "MISSING_PARAM", "zrpt.javaerr.common.missing_param", 400);
	ZDBErrorCode INVALID_PARAM_VALUE = new ZDBErrorCode(7015, "INVALID_PARAM_VALUE", "zrpt.javaerr.common.invalid_param_value", 400);
	ZDBErrorCode PARAM_LENGTH_EXCEEDED = new ZDBErrorCode(7016, "PARAM_LENGTH_EXCEEDED", "zrpt.javaerr.common.param_length_exceeded", 400);
	ZDBErrorCode PARAM_VALUE_OUT_OF_RANGE = new ZDBErrorCode(7017, "PARAM_VALUE_OUT_OF_RANGE", "zrpt.javaerr.common.param_value_out_of_range", 400);
	ZDBErrorCode API_MALFORMED_URL = new ZDBErrorCode(7018, "API_MALFORMED_URL", "zrpt.javaerr.common.api_malformed_url", 400);
	ZDBErrorCode XSS_STRING_NOT_ALLOWED = new ZDBErrorCode(7019, "XSS_STRING_NOT_ALLOWED", "zrpt.javaerr.common.xss_string_not_allowed", 400);
	ZDBErrorCode NEGATIVE_ZUID_PASSED = new ZDBErrorCode(7020, "NEGATIVE_ZUID_PASSED", "zrpt.javaerr.common.negative_zuid_passed", 400);
	ZDBErrorCode KEYS_AND_VALUES_LENGTH_IS_NOT_SIMILAR = new ZDBErrorCode(7021, "KEYS_AND_VALUES_LENGTH_IS_NOT_SIMILAR", "zrpt.javaerr.common.keys_and_values_length_is_not_similar", 400);
	ZDBErrorCode INVALID_DEFAULT_VALUE = new ZDBErrorCode(7022, "INVALID_DEFAULT_VALUE", "zrpt.javaerr.common.invalid_default_value", 400);
	ZDBErrorCode MARGIN_VALUE_EXCEEDS = new ZDBErrorCode(7023, "MARGIN_VALUE_EXCEEDS", "zrpt.javaerr.common.margin_value_exceeds", 400);
	ZDBErrorCode NO_COLUMNS_FOUND_ERROR = new ZDBErrorCode(7024, "NO_COLUMNS_FOUND_ERROR", "zrpt.javaerr.common.no_columns_found_error", 400);
	ZDBErrorCode COMMENT_NOT_FOUND = new ZDBErrorCode(7025, "COMMENT_NOT_FOUND", "zrpt.javaerr.common.comment_not_found", 404);
	ZDBErrorCode SLIDESHOW_VIEWLIST_CANNOTBEEMPTY = new ZDBErrorCode(7026, "SLIDESHOW_VIEWLIST_CANNOTBEEMPTY", "zrpt.javaerr.common.slideshow_viewlist_cannotbeempty", 400);
	ZDBErrorCode SCH_USER_INFO_NOTPRESENT = new ZDBErrorCode(7027, "SCH_USER_INFO_NOTPRESENT", "zrpt.javaerr.common.sch_user_info_notpresent", 400);
	ZDBErrorCode SYS_PROP_KEY_INVALIED = new ZDBErrorCode(7028, "SYS_PROP_KEY_INVALIED", "zrpt.javaerr.common.sys_prop_key_invalid", 400);
	ZDBErrorCode SYS_PRO_KEY_VALUE_FOUND = new ZDBErrorCode(7029, "SYS_PRO_KEY_VALUE_FOUND", "zrpt.javaerr.common.sys_prop_key_value_found", 400);
	ZDBErrorCode ERROR_WHILE_MODIFYING_DBPROP = new ZDBErrorCode(7030, "ERROR_WHILE_MODIFYING_DBPROP", "zrpt.javaerr.common.error_while_modifying_dbprop", 500);
	ZDBErrorCode CHECK_AND_GET_CACHED_RESPONSE = new ZDBErrorCode(7031, "CHECK_AND_GET_CACHED_RESPONSE", "zrpt.javaerr.common.check_and_get_cached_response", 500);
	ZDBErrorCode DUPLICATE_REQ_WAIT_TIMEOUT_ERR = new ZDBErrorCode(7068, "DUPLICATE_REQ_WAIT_TIMEOUT_ERR", "zrpt.javaerr.common.duplicate_req_wait_timeout", 503);
	ZDBErrorCode CANNOT_RETRIEVE_COLORMODEL = new ZDBErrorCode(7032, "CANNOT_RETRIEVE_COLORMODEL", "zrpt.javaerr.common.cannot_retrieve_colormodel", 500);
	ZDBErrorCode CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED = new ZDBErrorCode(7033, "CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED", "zrpt.javaerr.common.client_api_response_format_not_followed", 500);
	ZDBErrorCode CONNECTION_UNKNOWN_ISSUE = new ZDBErrorCode(7034, "CONNECTION_UNKNOWN_ISSUE", "zrpt.javaerr.common.connection_unknown_issue", 500);
	ZDBErrorCode CROSSGRIDSAMPLEDBLIST_ERROR = new ZDBErrorCode(7035, "CROSSGRIDSAMPLEDBLIST_ERROR", "zrpt.javaerr.common.crossgridsampledblist_error", 500);
	ZDBErrorCode CROSSGRIDTEMPLATEDBSLIST_ERROR = new ZDBErrorCode(7036, "CROSSGRIDTEMPLATEDBSLIST_ERROR", "zrpt.javaerr.common.crossgridtemplatedbslist_error", 500);
	ZDBErrorCode GRIDSHIFT_ERROR = new ZDBErrorCode(7037, "GRIDSHIFT_ERROR", "zrpt.javaerr.common.gridshift_error", 500);
	ZDBErrorCode DFS_MIME_TYPE_ERROR = new ZDBErrorCode(7038, "DFS_MIME_TYPE_ERROR", "zrpt.javaerr.common.dfs_mime_type_error", 400);
	ZDBErrorCode IMPORT_UNHANDLED_ERROR = new ZDBErrorCode(7039, "IMPORT_UNHANDLED_ERROR", "zrpt.javaerr.common.import_unhandled_error", 500);
	ZDBErrorCode TABLEDESIGN_UNHANDLED_ERROR = new ZDBErrorCode(7040, "TABLEDESIGN_UNHANDLED_ERROR", "zrpt.javaerr.common.tabledesign_unhandled_error", 500);
	ZDBErrorCode SHARED_PARENT_REVOKED_CANT_RESTORE = new ZDBErrorCode(7041, "SHARED_PARENT_REVOKED_CANT_RESTORE", "zrpt.javaerr.common.shared_parent_revoked_cant_restore", 400);
	ZDBErrorCode SNAPSHOT_DESIGN_MOD_CANT_RESTORE = new ZDBErrorCode(7042, "SNAPSHOT_DESIGN_MOD_CANT_RESTORE", "zrpt.javaerr.common.snapshot_design_mod_cant_restore", 400);
	ZDBErrorCode SYSTEM_TABLE_CANT_RESTORE = new ZDBErrorCode(7043, "SYSTEM_TABLE_CANT_RESTORE", "zrpt.javaerr.common.system_table_cant_restore", 400);
	ZDBErrorCode TRIAL_EXTENSION_FAILED = new ZDBErrorCode(7044, "TRIAL_EXTENSION_FAILED", "zrpt.javaerr.common.trial_extension_failed", 500);
	ZDBErrorCode PRIMARY_EMAILID_CHANGE_FAILED = new ZDBErrorCode(7045, "PRIMARY_EMAILID_CHANGE_FAILED", "zrpt.javaerr.common.primary_emailid_change_failed", 500);
	ZDBErrorCode PRIMARY_EMAILID_CHANGE_FOR_NONZR_USER = new ZDBErrorCode(7046, "PRIMARY_EMAILID_CHANGE_FOR_NONZR_USER", "zrpt.javaerr.common.primary_emailid_change_for_non_product_user", 400);
	ZDBErrorCode ZR_RESERVE_DATASPACE_ERROR = new ZDBErrorCode(7047, "ZR_RESERVE_DATASPACE_ERROR", "zrpt.javaerr.common.reserve_dataspace_error", 500);
	ZDBErrorCode ZR_UNRESERVE_DATASPACE_ERROR = new ZDBErrorCode(7048, "ZR_UNRESERVE_DATASPACE_ERROR", "zrpt.javaerr.common.unreserve_dataspace_error", 500);
	ZDBErrorCode ACS_EXCEPTION = new ZDBErrorCode(7049, "ACS_EXCEPTION", "zrpt.javaerr.common.acs_exception", 500);
	ZDBErrorCode ACS_DUPLICATE_INS_EXCEPTION = new ZDBErrorCode(7050, "ACS_DUPLICATE_INS_EXCEPTION", "zrpt.javaerr.common.acs_duplicate_ins_exception", 400);
	ZDBErrorCode ACS_UNABLE_TO_DELETE_INS = new ZDBErrorCode(7051, "ACS_UNABLE_TO_DELETE_INS", "zrpt.javaerr.common.acs_unable_to_delete_ins", 500);
	ZDBErrorCode WEB_OAUTH_CLIENT_INVALID = new ZDBErrorCode(7052, "WEB_OAUTH_CLIENT_INVALID", "zrpt.javaerr.common.web_oauth_client_invalid", 400);
	ZDBErrorCode WEB_OAUTH_CONNECTION_TIMEOUT = new ZDBErrorCode(7053, "WEB_OAUTH_CONNECTION_TIMEOUT", "zrpt.javaerr.common.web_oauth_connection_timeout", 504);
	ZDBErrorCode WEB_OAUTH_INVALID_ACCESSTOKEN_URL = new ZDBErrorCode(7054, "WEB_OAUTH_INVALID_ACCESSTOKEN_URL", "zrpt.javaerr.common.web_oauth_invalid_accesstoken_url", 400);
	ZDBErrorCode WEB_OAUTH_INVALID_CODE = new ZDBErrorCode(7055, "WEB_OAUTH_INVALID_CODE", "zrpt.javaerr.common.web_oauth_invalid_code", 400);
	ZDBErrorCode WEB_OAUTH_INVALID_CREDENTIALS = new ZDBErrorCode(7056, "WEB_OAUTH_INVALID_CREDENTIALS", "zrpt.javaerr.common.web_oauth_invalid_credentials", 401);
	ZDBErrorCode WEB_OAUTH_INVALID_REFRESHTOKEN_URL = new ZDBErrorCode(7057, "WEB_OAUTH_INVALID_REFRESHTOKEN_URL", "zrpt.javaerr.common.web_oauth_invalid_refreshtoken_url", 400);
	ZDBErrorCode WEB_OAUTH_INVALID_REQUESTTOKEN_URL = new ZDBErrorCode(7058, "WEB_OAUTH_INVALID_REQUESTTOKEN_URL", "zrpt.javaerr.common.web_oauth_invalid_requesttoken_url", 400);
	ZDBErrorCode NOT_AUTHORIZED = new ZDBErrorCode(7059, "NOT_AUTHORIZED", "zrpt.javaerr.common.not_authorized", 403);
	ZDBErrorCode NOT_ZDB_ADMIN_USER = new ZDBErrorCode(7060, "NOT_ZDB_ADMIN_USER", "zrpt.javaerr.common.not_server_admin_user", 403);
	ZDBErrorCode DDL_LOCK_ENABLED = new ZDBErrorCode(7061, "DDL_LOCK_ENABLED", "zrpt.javaerr.common.ddl_lock_enabled", 409);
	ZDBErrorCode NOT_A_TABLE = new ZDBErrorCode(7062, "NOT_A_TABLE", "zrpt.javaerr.common.not_a_table", 400);
	ZDBErrorCode BROWSER_NOT_SUPPORTED = new ZDBErrorCode(7063, "BROWSER_NOT_SUPPORTED", "zrpt.javaerr.common.browser_not_supported", 400);
	ZDBErrorCode UNICODE_COLUMN_NAME_ERROR = new ZDBErrorCode(7064, "UNICODE_COLUMN_NAME_ERROR", "zrpt.javaerr.common.unicode_column_name_error", 400);
	ZDBErrorCode DESIGN_MODIFIED = new ZDBErrorCode(7065, "DESIGN_MODIFIED", "zrpt.javaerr.common.design_modified", 409);
	ZDBErrorCode REQUEST_READ_FAILURE = new ZDBErrorCode(7066, "REQUEST_READ_FAILURE", "zrpt.javaerr.common.request_read_failure", 400);
}
