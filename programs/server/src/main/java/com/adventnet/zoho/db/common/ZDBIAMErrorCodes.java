package com.adventnet.zoho.db.common;

/**
 * Errors raised by the sign-in and security layer. MAPPING holds the errors that the security
 * filter reports by name (IAMSecurityException's error code); each is turned into the entry of the
 * same name, with the offending parameter's name as {0}.
 */
public interface ZDBIAMErrorCodes {

	ZDBErrorCode RO_MODE = new ZDBErrorCode(7300, "RO_MODE", "zrpt.javaerr.iam.ro_mode", 503);
	ZDBErrorCode FILE_SIZE_MORE_THAN_ALLOWED_SIZE = new ZDBErrorCode(7301, "FILE_SIZE_MORE_THAN_ALLOWED_SIZE", "zrpt.javaerr.iam.file_size_more_than_allowed_size", 413);
	ZDBErrorCode INVALID_CSRF_TOKEN = new ZDBErrorCode(7302, "INVALID_CSRF_TOKEN", "zrpt.javaerr.iam.invalid_csrf_token", 400);
	ZDBErrorCode REMOTE_IP_LOCKED = new ZDBErrorCode(7303, "REMOTE_IP_LOCKED", "zrpt.javaerr.iam.remote_ip_locked", 403);
	ZDBErrorCode WRITE_OPERATION_NOT_ALLOWED = new ZDBErrorCode(7304, "WRITE_OPERATION_NOT_ALLOWED", "zrpt.javaerr.iam.ro_mode", 503);
	ZDBErrorCode INVALID_EMAIL_API = new ZDBErrorCode(7305, "INVALID_EMAIL_API", "zrpt.javaerr.iam.invalid_email_api", 400);
	ZDBErrorCode PATTERN_NOT_MATCHED = new ZDBErrorCode(7306, "PATTERN_NOT_MATCHED", "zrpt.javaerr.iam.pattern_not_matched", 400);
	ZDBErrorCode MORE_THAN_MAX_LENGTH = new ZDBErrorCode(7307, "MORE_THAN_MAX_LENGTH", "zrpt.javaerr.iam.more_than_max_length", 400);
	ZDBErrorCode LESS_THAN_MIN_LENGTH = new ZDBErrorCode(7308, "LESS_THAN_MIN_LENGTH", "zrpt.javaerr.iam.less_than_min_length", 400);
	ZDBErrorCode UNABLE_TO_PARSE_DATA_TYPE = new ZDBErrorCode(7309, "UNABLE_TO_PARSE_DATA_TYPE", "zrpt.javaerr.iam.unable_to_parse_data_type", 400);
	ZDBErrorCode EXTRA_PARAM_FOUND = new ZDBErrorCode(7310, "EXTRA_PARAM_FOUND", "zrpt.javaerr.iam.extra_param_found", 400);
	ZDBErrorCode URL_ROLLING_THROTTLES_LIMIT_EXCEEDED = new ZDBErrorCode(7311, "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", "zrpt.javaerr.iam.url_throttles_limit_exceeded", 429);
	ZDBErrorCode INVALID_METHOD = new ZDBErrorCode(7312, "INVALID_METHOD", "zrpt.javaerr.iam.invalid_method", 405);
	ZDBErrorCode URL_RULE_NOT_CONFIGURED = new ZDBErrorCode(7313, "URL_RULE_NOT_CONFIGURED", "zrpt.javaerr.iam.url_rule_not_configured", 404);

	ZDBErrorCode[] MAPPING = {FILE_SIZE_MORE_THAN_ALLOWED_SIZE, INVALID_CSRF_TOKEN, REMOTE_IP_LOCKED, WRITE_OPERATION_NOT_ALLOWED,
			PATTERN_NOT_MATCHED, MORE_THAN_MAX_LENGTH, LESS_THAN_MIN_LENGTH, UNABLE_TO_PARSE_DATA_TYPE, EXTRA_PARAM_FOUND,
			URL_ROLLING_THROTTLES_LIMIT_EXCEEDED, INVALID_METHOD, URL_RULE_NOT_CONFIGURED};
}
