package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBImportErrorCodes {
    public static final ZDBErrorCode ZROP_MAPDATA_UNAVAILABLE = new ZDBErrorCode(2300, "ZROP_MAPDATA_UNAVAILABLE", "zrpt.javaerr.import.zrop_mapdata_unavailable", 400);

    public static final ZDBErrorCode XML_PARSER_FAILED = new ZDBErrorCode(2301, "XML_PARSER_FAILED", "zrpt.javaerr.import.xml_parser_failed", 500);

    public static final ZDBErrorCode XLS_PARSER_FAILED = new ZDBErrorCode(2302, "XLS_PARSER_FAILED", "zrpt.javaerr.import.xls_parser_failed", 500);

    public static final ZDBErrorCode URL_UNKNOWN_ERROR = new ZDBErrorCode(2303, "URL_UNKNOWN_ERROR", "zrpt.javaerr.import.url_unknown_error", 500);

    public static final ZDBErrorCode URL_THROW_500_ERROR = new ZDBErrorCode(2304, "URL_THROW_500_ERROR", "zrpt.javaerr.import.url_throw_500_error", 500);

    public static final ZDBErrorCode URL_CONNECTION_TIMEOUT = new ZDBErrorCode(2305, "URL_CONNECTION_TIMEOUT", "zrpt.javaerr.import.url_connection_timeout", 400);

    public static final ZDBErrorCode URL_COMMUNICATION_FAILURE_UNKNOWNHOST = new ZDBErrorCode(2306, "URL_COMMUNICATION_FAILURE_UNKNOWNHOST", "zrpt.javaerr.import.url_communication_failure_unknownhost", 500);

    public static final ZDBErrorCode UNAUTHORIZED_ACCESS_DIGEST = new ZDBErrorCode(2307, "UNAUTHORIZED_ACCESS_DIGEST", "zrpt.javaerr.import.unauthorized_access_digest", 400);

    public static final ZDBErrorCode UNAUTHORIZED_ACCESS = new ZDBErrorCode(2308, "UNAUTHORIZED_ACCESS", "zrpt.javaerr.import.unauthorized_access", 400);

    public static final ZDBErrorCode UNABLE_TO_PARSE_TABLE_CONFIG = new ZDBErrorCode(2309, "UNABLE_TO_PARSE_TABLE_CONFIG", "zrpt.javaerr.import.unable_to_parse_table_config", 400);

    public static final ZDBErrorCode UNABLE_TO_IMPORT = new ZDBErrorCode(2310, "UNABLE_TO_IMPORT", "zrpt.javaerr.import.unable_to_import", 400);

    public static final ZDBErrorCode STATISTICAL_PARSER_FAILED = new ZDBErrorCode(2311, "STATISTICAL_PARSER_FAILED", "zrpt.javaerr.import.statistical_parser_failed", 500);

    public static final ZDBErrorCode SELECTED_MATCHEDCOLS_MISMATCH = new ZDBErrorCode(2312, "SELECTED_MATCHEDCOLS_MISMATCH", "zrpt.javaerr.import.selected_matchedcols_mismatch", 400);

    public static final ZDBErrorCode REUPLOADFILE_AGAIN = new ZDBErrorCode(2313, "REUPLOADFILE_AGAIN", "zrpt.javaerr.import.reuploadfile_again", 400);

    public static final ZDBErrorCode RESOURCE_NOT_FOUND = new ZDBErrorCode(2314, "RESOURCE_NOT_FOUND", "zrpt.javaerr.import.resource_not_found", 404);

    public static final ZDBErrorCode REQUEST_NOT_PROPER = new ZDBErrorCode(2315, "REQUEST_NOT_PROPER", "zrpt.javaerr.import.request_not_proper", 400);

    public static final ZDBErrorCode PASTED_DATA_EMPTY = new ZDBErrorCode(2316, "PASTED_DATA_EMPTY", "zrpt.javaerr.import.pasted_data_empty", 400);

    public static final ZDBErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE = new ZDBErrorCode(2317, "NUMBER_OF_FIELDS_EXCEEDS_SIZE", "zrpt.javaerr.import.number_of_fields_exceeds_size", 400);

    public static final ZDBErrorCode NON_200_STATUS_CODE_ERROR = new ZDBErrorCode(2318, "NON_200_STATUS_CODE_ERROR", "zrpt.javaerr.import.non_200_status_code_error", 500);

    public static final ZDBErrorCode MATCHING_COL_NOT_FOUND = new ZDBErrorCode(2319, "MATCHING_COL_NOT_FOUND", "zrpt.javaerr.import.matching_col_not_found", 404);

    public static final ZDBErrorCode JSON_PARSER_FAILED = new ZDBErrorCode(2320, "JSON_PARSER_FAILED", "zrpt.javaerr.import.json_parser_failed", 500);

    public static final ZDBErrorCode INVALID_URL = new ZDBErrorCode(2321, "INVALID_URL", "zrpt.javaerr.import.invalid_url", 400);

    public static final ZDBErrorCode INVALID_CREDENTIAL_DIGEST = new ZDBErrorCode(2322, "INVALID_CREDENTIAL_DIGEST", "zrpt.javaerr.import.invalid_credential_digest", 400);

    public static final ZDBErrorCode INVALID_CREDENTIAL = new ZDBErrorCode(2323, "INVALID_CREDENTIAL", "zrpt.javaerr.import.invalid_credential", 400);

    public static final ZDBErrorCode INSUFFICIENT_DATA = new ZDBErrorCode(2324, "INSUFFICIENT_DATA", "zrpt.javaerr.import.insufficient_data", 400);

    public static final ZDBErrorCode IMPORT_MATCHING_COLUMN_NOT_PRESENT = new ZDBErrorCode(2325, "IMPORT_MATCHING_COLUMN_NOT_PRESENT", "zrpt.javaerr.import.import_matching_column_not_present", 404);

    public static final ZDBErrorCode IFMA_NOT_DONE = new ZDBErrorCode(2326, "IFMA_NOT_DONE", "zrpt.javaerr.import.ifma_not_done", 400);

    public static final ZDBErrorCode FTP_COMMUNICATION_FAILURE_UNKNOWNHOST = new ZDBErrorCode(2327, "FTP_COMMUNICATION_FAILURE_UNKNOWNHOST", "zrpt.javaerr.import.ftp_communication_failure_unknownhost", 500);

    public static final ZDBErrorCode FILE_NOT_FOUND_INSERVER = new ZDBErrorCode(2328, "FILE_NOT_FOUND_INSERVER", "zrpt.javaerr.import.file_not_found_inserver", 404);

    public static final ZDBErrorCode FILE_NOT_FOUND = new ZDBErrorCode(2329, "FILE_NOT_FOUND", "zrpt.javaerr.import.file_not_found", 404);

    public static final ZDBErrorCode FILE_EXCEEDS_SIZE_WEB = new ZDBErrorCode(2330, "FILE_EXCEEDS_SIZE_WEB", "zrpt.javaerr.import.file_exceeds_size_web", 400);

    public static final ZDBErrorCode FILE_EXCEEDS_SIZE_LOCAL = new ZDBErrorCode(2331, "FILE_EXCEEDS_SIZE_LOCAL", "zrpt.javaerr.import.file_exceeds_size_local", 400);

    public static final ZDBErrorCode FILE_EXCEEDS_SIZE_DOMAIN = new ZDBErrorCode(2332, "FILE_EXCEEDS_SIZE_DOMAIN", "zrpt.javaerr.import.file_exceeds_size_domain", 400);

    public static final ZDBErrorCode FILE_EXCEEDS_IMPORT_LINES = new ZDBErrorCode(2333, "FILE_EXCEEDS_IMPORT_LINES", "zrpt.javaerr.import.file_exceeds_import_lines", 400);

    public static final ZDBErrorCode FILE_EMPTY = new ZDBErrorCode(2334, "FILE_EMPTY", "zrpt.javaerr.import.file_empty", 400);

    public static final ZDBErrorCode EMPTY_FILE_NAME = new ZDBErrorCode(2335, "EMPTY_FILE_NAME", "zrpt.javaerr.import.empty_file_name", 400);

    public static final ZDBErrorCode EMPTY_DATA = new ZDBErrorCode(2336, "EMPTY_DATA", "zrpt.javaerr.import.empty_data", 400);

    public static final ZDBErrorCode DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT = new ZDBErrorCode(2337, "DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT", "zrpt.javaerr.import.design_modified_matchingcols_notpresent", 400);

    public static final ZDBErrorCode ADD_SSH_HOSTKEY_FAILED = new ZDBErrorCode(2338, "ADD_SSH_HOSTKEY_FAILED", "zrpt.javaerr.import.add_ssh_hostkey_failed", 500);

    public static final ZDBErrorCode CPDB_QR_PARSE = new ZDBErrorCode(2339, "CPDB_QR_PARSE", "zrpt.javaerr.import.cpdb_qr_parse", 400);

    public static final ZDBErrorCode COLUMNNAME_NULL = new ZDBErrorCode(2340, "COLUMNNAME_NULL", "zrpt.javaerr.import.columnname_null", 400);

    public static final ZDBErrorCode FTP_LOGIN_ERROR = new ZDBErrorCode(2341, "FTP_LOGIN_ERROR", "zrpt.javaerr.import.ftp_login_error", 500);

    public static final ZDBErrorCode FTP_SSL_ERROR = new ZDBErrorCode(2342, "FTP_SSL_ERROR", "zrpt.javaerr.import.ftp_ssl_error", 500);

    public static final ZDBErrorCode INTERNAL_SFTP_FAIL = new ZDBErrorCode(2343, "INTERNAL_SFTP_FAIL", "zrpt.javaerr.import.internal_sftp_fail", 500);

    public static final ZDBErrorCode INVALID_FILE_CONTENT = new ZDBErrorCode(2344, "INVALID_FILE_CONTENT", "zrpt.javaerr.import.invalid_file_content", 400);

    public static final ZDBErrorCode SSH_ACCEPTED_KEY_CHANGED = new ZDBErrorCode(2345, "SSH_ACCEPTED_KEY_CHANGED", "zrpt.javaerr.import.ssh_accepted_key_changed", 400);

    public static final ZDBErrorCode SSH_UNKNOWN_HOSTKEY = new ZDBErrorCode(2346, "SSH_UNKNOWN_HOSTKEY", "zrpt.javaerr.import.ssh_unknown_hostkey", 400);

    public static final ZDBErrorCode UNABLE_TO_CONNECT_TO_PORT = new ZDBErrorCode(2347, "UNABLE_TO_CONNECT_TO_PORT", "zrpt.javaerr.import.unable_to_connect_to_port", 400);

    public static final ZDBErrorCode UNABLE_TO_GET_FILE = new ZDBErrorCode(2348, "UNABLE_TO_GET_FILE", "zrpt.javaerr.import.unable_to_get_file", 400);

    public static final ZDBErrorCode NO_COLS_MATCH = new ZDBErrorCode(2349, "NO_COLS_MATCH", "zrpt.javaerr.import.no_cols_match", 400);

    public static final ZDBErrorCode NO_COLS_MATCH_ONPREMISE_DB = new ZDBErrorCode(2350, "NO_COLS_MATCH_ONPREMISE_DB", "zrpt.javaerr.import.no_cols_match_onpremise_db", 400);

    public static final ZDBErrorCode GSHEET_SCH_NEWCOL = new ZDBErrorCode(2351, "GSHEET_SCH_NEWCOL", "zrpt.javaerr.import.gsheet_sch_newcol", 400);

    public static final ZDBErrorCode IMPORT_IN_PROGRESS = new ZDBErrorCode(2352, "IMPORT_IN_PROGRESS", "zrpt.javaerr.import.import_in_progress", 409);

    public static final ZDBErrorCode IMPORT_NOT_FOUND_OR_OVERRIDDEN = new ZDBErrorCode(2353, "IMPORT_NOT_FOUND_OR_OVERRIDDEN", "zrpt.javaerr.import.import_not_found_or_overridden", 409);

    public static final ZDBErrorCode IMPORT_ABORTED = new ZDBErrorCode(2354, "IMPORT_ABORTED", "zrpt.javaerr.import.import_aborted", 400);

    public static final ZDBErrorCode INVALID_IMPORT_TYPE = new ZDBErrorCode(2355, "INVALID_IMPORT_TYPE", "zrpt.javaerr.import.invalid_import_type", 400);

    public static final ZDBErrorCode INVALID_ON_ERROR = new ZDBErrorCode(2356, "INVALID_ON_ERROR", "zrpt.javaerr.import.invalid_on_error", 400);

    public static final ZDBErrorCode CREATOR_ADDCOL_IN_IMPORT_DEBUG = new ZDBErrorCode(2357, "CREATOR_ADDCOL_IN_IMPORT_DEBUG", "zrpt.javaerr.import.creator_addcol_in_import_debug", 500);
}
