/*
 * Declares the connector error codes as shared ZDBErrorCode constants, each built once when the
 * interface is initialized. Every constructor call passes a number, a name equal to the field's
 * own name, a string key, and a last int that is 400, 403, 408 or 500 here. The numbers are
 * distinct: 24001 to 24053 plus 1117014, so the next free number in that run is 24054. Declaration
 * order does not follow number order, and several constants share one key, so a key alone does not
 * identify a code.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface ConnectorErrorCodes
{
	/**
	 * The numbering starts at 24001, and each constant down to CONN_SYNC_TIMEOUT_ERROR adds one,
	 * ending at 24045.
	 */
	public static final ZDBErrorCode DB_INITIAL_IN_PROGRESS = new ZDBErrorCode(24001,"DB_INITIAL_IN_PROGRESS","zrpt.javaerr.sf.db_initial_inprogress",400);
	public static final ZDBErrorCode DB_SYNC_INPROGRESS = new ZDBErrorCode(24002,"DB_SYNC_INPROGRESS","zrpt.javaerr.sf.db_sync_inprogress",400);
	public static final ZDBErrorCode DB_INITIAL_FETCH = new ZDBErrorCode(24003,"DB_INITIAL_FETCH","zrpt.javaerr.sf.db_initial_fetch",400);

	/**
	 * Shares its key with CONN_SYNCNOW_CNT_EXCEEDED (24007), so the two differ only in their
	 * number and name.
	 */
	public static final ZDBErrorCode SYNCNOW_CNT_EXCEEDED = new ZDBErrorCode(24004,"SYNCNOW_CNT_EXCEEDED","zrpt.javaerr.integ.syncnow_cnt_exceeded",400);
	/**
	 * Shares its key with CONN_DATATYPE_CHANGE, though the last argument is 500 here and 400
	 * there.
	 */
	public static final ZDBErrorCode IMPORT_DATA_PROBLEM = new ZDBErrorCode(24005, "IMPORT_DATA_PROBLEM", "zrpt.crm.err.general_error", 500);
	public static final ZDBErrorCode CONN_ANOTHER_SYNC_INPROGRESS = new ZDBErrorCode(24006,"CONN_ANOTHER_SYNC_INPROGRESS","zrpt.crm.err.another_sync_in_progress",400);
	public static final ZDBErrorCode CONN_SYNCNOW_CNT_EXCEEDED = new ZDBErrorCode(24007, "CONN_SYNCNOW_CNT_EXCEEDED", "zrpt.javaerr.integ.syncnow_cnt_exceeded", 400);
	public static final ZDBErrorCode CONN_USER_CLOSED = new ZDBErrorCode(24008, "CONN_USER_CLOSED", "zrpt.javaerr.integ.user_closed", 400);
	public static final ZDBErrorCode CONN_CONXN_200_STATUS_CODE_ERROR = new ZDBErrorCode(24009, "CONN_CONXN_200_STATUS_CODE_ERROR", "zrpt.javaerr.general_error", 500);
	public static final ZDBErrorCode CONN_SERVICE_NAME_NOTVALID = new ZDBErrorCode(24010, "CONN_SERVICE_NAME_NOTVALID", "zrpt.javaerr.conn_service_name_invalid", 500);
	public static final ZDBErrorCode CONN_EDIT_SETTINGS_SAVE_FAILED = new ZDBErrorCode(24011, "CONN_EDIT_SETTINGS_SAVE_FAILED", "zrpt.javaerr.integ.edit_settings_save_failure", 400);
	/**
	 * CONN_DB_ALREADY_EXISTS_IN_ORG and CONN_DB_ALREADY_EXISTS_FOR_USER (24019) are separate codes
	 * with separate keys, one for the same-org case and one for the same-user case.
	 */
	public static final ZDBErrorCode CONN_DB_ALREADY_EXISTS_IN_ORG = new ZDBErrorCode(24012, "CONN_DB_ALREADY_EXISTS_IN_ORG", "zrpt.javaerr.integ.conn.db.already.exists.in_same_org", 400);
	public static final ZDBErrorCode ADDON_EXPIRED = new ZDBErrorCode(24013, "ADDON_EXPIRED", "zrpt.zpinteg.js.projects_addon_expired",400);
	public static final ZDBErrorCode ADDON_ALREADY_IN_SAME_STATUS = new ZDBErrorCode(24014, "ADDON_ALREADY_IN_SAME_STATUS", "zrpt.javaerr.connector.addon_same_status", 400);
	/**
	 * The last value 403 is used only by the two trial codes and the two plan-limit codes, 24015
	 * to 24018.
	 */
	public static final ZDBErrorCode CONN_TRIAL_USED_SAMEUSER = new ZDBErrorCode(24015, "CONN_TRIAL_USED_SAMEUSER", "zrpt.javaerr.connector.trial_used_sameuser", 403);
	public static final ZDBErrorCode CONN_TRIAL_USED_DIFFUSER = new ZDBErrorCode(24016, "CONN_TRIAL_USED_DIFFUSER", "zrpt.javaerr.connector.trial_used_diffuser", 403);
	public static final ZDBErrorCode CONN_LIMIT_EXCEEDS_FOR_A_PLAN = new ZDBErrorCode(24017, "CONN_LIMIT_EXCEEDS_FOR_A_PLAN", "zrpt.javaerr.connector.numlimitperplanexceederr", 403);
	public static final ZDBErrorCode CONN_LIMIT_EXCEEDS_FOR_A_TRIAL_PLAN = new ZDBErrorCode(24018, "CONN_LIMIT_EXCEEDS_FOR_A_TRIAL_PLAN", "zrpt.javaerr.connector.numlimitpertrialexceederr", 403);
	public static final ZDBErrorCode CONN_DB_ALREADY_EXISTS_FOR_USER = new ZDBErrorCode(24019, "CONN_DB_ALREADY_EXISTS_FOR_USER", "zrpt.javaerr.integ.conn.db.already.exists.for.same.user", 400);
	public static final ZDBErrorCode CONN_ADMINTAKEOVER_INPROGRESS = new ZDBErrorCode(24020, "CONN_ADMINTAKEOVER_INPROGRESS", "zrpt.javaerr.connector.admintakeover_inprogress", 400);
	public static final ZDBErrorCode CONN_WRITE_NOTALLOWED_ROMODE = new ZDBErrorCode(24021, "CONN_WRITE_NOTALLOWED_ROMODE", "zrpt.javaerr.connector.write_notallowed_romode", 400);
	public static final ZDBErrorCode CONN_COL_DELETE_FAILED = new ZDBErrorCode(24022, "CONN_COL_DELETE_FAILED", "zrpt.crm.err.sync_col_delete_err", 400);
	public static final ZDBErrorCode CONN_NOT_ASSOCIATED_TO_DB = new ZDBErrorCode(24023, "CONN_NOT_ASSOCIATED_TO_DB", "zrpt.javaerr.connector.conn_not_asso_with_db", 400);
	public static final ZDBErrorCode CONN_DATATYPE_CHANGE = new ZDBErrorCode(24024, "CONN_DATATYPE_CHANGE", "zrpt.crm.err.general_error", 400);
	public static final ZDBErrorCode URL_CANNOT_CHANGE_TOSTRING = new ZDBErrorCode(24025, "URL_CANNOT_CHANGE_TOSTRING", "zrpt.javaerr.connector.url_cannot_convert_to_string", 500);
	/**
	 * The key here equals the name. The next two codes, URL_NOT_EXECUTED, and 24040 to 24042 do
	 * the same, while every other code uses a dotted key.
	 */
	public static final ZDBErrorCode CONN_PRIC_ERROR_LOG = new ZDBErrorCode(24026, "CONN_PRIC_ERROR_LOG", "CONN_PRIC_ERROR_LOG", 400);
	public static final ZDBErrorCode CRM_INSTANT_ERROR_LOG = new ZDBErrorCode(24027, "CRM_INSTANT_ERROR_LOG", "CRM_INSTANT_ERROR_LOG", 400);
	public static final ZDBErrorCode CONNECTOR_DELETED = new ZDBErrorCode(24028, "CONNECTOR_DELETED", "CONNECTOR_DELETED", 400);
	public static final ZDBErrorCode REINIT_CNT_EXCEEDED = new ZDBErrorCode(24029, "REINIT_CNT_EXCEEDED", "zrpt.javaerr.integ.reinit_cnt_exceeded", 400);
	public static final ZDBErrorCode FREE_USER_NOT_ALLOWED = new ZDBErrorCode(24030, "FREE_USER_NOT_ALLOWED", "zrpt.javaerr.connector.free_user_not_allowed", 400);
	public static final ZDBErrorCode CONN_AUTH_NEEDED = new ZDBErrorCode(24031, "CONN_AUTH_NEEDED", "zrpt.javaerr.connector.conn_iscticket_del", 400);
	public static final ZDBErrorCode CONN_UNKNOWN_CONNECTOR_KEY = new ZDBErrorCode(24032, "CONN_UNKNOWN_CONNECTOR_KEY", "zrpt.javaerr.unknown_conn_key", 400);
	public static final ZDBErrorCode CONN_ZIP_FILE_CREATION_EXPLOIT = new ZDBErrorCode(24033, "CONN_ZIP_FILE_CREATION_EXPLOIT", "zrpt.javaerr.connector.zip_file_extract_exploit", 400);
	public static final ZDBErrorCode CONN_SCHEDULETYPE_NOT_ALLOWD = new ZDBErrorCode(24034, "CONN_SCHEDULETYPE_NOT_ALLOWD", "zrpt.javaerr.scheduletype_not_allowed", 400);
	/**
	 * URL_CONSTRUCTION_ERROR through CONN_CONNECTION_FAILED, 24035 to 24038, all pass 500 as the
	 * last value.
	 */
	public static final ZDBErrorCode URL_CONSTRUCTION_ERROR = new ZDBErrorCode(24035, "URL_CONSTRUCTION_ERROR", "zrpt.javaerr.connector.error_in_url_construction", 500);
	public static final ZDBErrorCode ERROR_WHILE_READING_RESPONSE = new ZDBErrorCode(24036, "ERROR_WHILE_READING_RESPONSE", "zrpt.javaerr.connector.error_in_while_reading_response", 500);
	public static final ZDBErrorCode URL_NOT_EXECUTED = new ZDBErrorCode(24037, "URL_NOT_EXECUTED", "URL_NOT_EXECUTED", 500);
	public static final ZDBErrorCode CONN_CONNECTION_FAILED = new ZDBErrorCode(24038, "CONN_CONNECTION_FAILED", "zrpt.javaerr.connector.connection_err", 500);
	public static final ZDBErrorCode CONNECTOR_ALREADY_IMPORTED_IN_DB = new ZDBErrorCode(24039, "CONNECTOR_ALREADY_IMPORTED_IN_DB", "zrpt.javaerr.connector.already_imp", 400);
	public static final ZDBErrorCode CONNECTOR_MIGRATION_INCOMPATIBLE = new ZDBErrorCode(24040, "CONNECTOR_MIGRATION_INCOMPATIBLE", "CONNECTOR_MIGRATION_INCOMPATIBLE", 400);
	public static final ZDBErrorCode CONNECTOR_MIGRATION_NEEDED = new ZDBErrorCode(24041, "CONNECTOR_MIGRATION_NEEDED", "CONNECTOR_MIGRATION_NEEDED", 400);
	public static final ZDBErrorCode CONNECTOR_SERVICE_NAME_NOT_MATCHED = new ZDBErrorCode(24042, "CONNECTOR_SERVICE_NAME_NOT_MATCHED", "CONNECTOR_SERVICE_NAME_NOT_MATCHED", 400);
	/**
	 * CONNECTOR_DELETED_BY_PLAN (24043) is separate from CONNECTOR_DELETED (24028) and has a
	 * dotted key rather than its own name.
	 */
	public static final ZDBErrorCode CONNECTOR_DELETED_BY_PLAN = new ZDBErrorCode(24043, "CONNECTOR_DELETED_BY_PLAN", "zrpt.conn.downgrade_delete", 400);
	public static final ZDBErrorCode INTEG_DEFAULTS_PARSE_ERROR = new ZDBErrorCode(24044, "INTEG_DEFAULTS_PARSE_ERROR", "zrpt.conn.integdef.parse_err", 500);
	/**
	 * The value 408 appears only here. This is the last code of the consecutive run, and the codes
	 * below are numbered out of order.
	 */
	public static final ZDBErrorCode CONN_SYNC_TIMEOUT_ERROR = new ZDBErrorCode(24045, "CONN_SYNC_TIMEOUT_ERROR", "zrpt.javaerr.connector.sync_timeout", 408);
	/**
	 * Numbered 24051 yet declared before 24046 to 24050, and it shares the key
	 * zrpt.conn.colnames.notincsv with NOT_ENOUGHT_COLUMNS_TO_IMPORT.
	 */
	public static final ZDBErrorCode COLUMN_NOT_FOUND_IN_CSV_FOR_DELETE_RECORDS = new ZDBErrorCode(24051, "COLUMN_NOT_FOUND_IN_CSV_FOR_DELETE_RECORDS", "zrpt.conn.colnames.notincsv", 500);
	public static final ZDBErrorCode NOT_ENOUGHT_COLUMNS_TO_IMPORT = new ZDBErrorCode(24046, "NOT_ENOUGHT_COLUMNS_TO_IMPORT", "zrpt.conn.colnames.notincsv", 500);
	/**
	 * 24050 is declared ahead of 24047 to 24049, which follow below.
	 */
	public static final ZDBErrorCode CONN_MAX_ENTITY_SELECTED = new ZDBErrorCode(24050, "CONN_MAX_ENTITY_SELECTED", "zrpt.conn.selmaxentity", 500);

	/**
	 * 24047 to 24049 carry keys for invalid column names, table names and values, all with the
	 * last value 400.
	 */
	public static final ZDBErrorCode INVALID_CONNECTOR_COLUMNNAME = new ZDBErrorCode(24047, "INVALID_CONNECTOR_COLUMNNAME", "zrpt.conn.invalid_colnames", 400);
	public static final ZDBErrorCode INVALID_CONNECTOR_TABLENMAE = new ZDBErrorCode(24048, "INVALID_CONNECTOR_TABLENMAE", "zrpt.conn.invalid_tablenames", 400);
	public static final ZDBErrorCode INVALID_CONNECTOR_VALUE = new ZDBErrorCode(24049, "INVALID_CONNECTOR_VALUE", "zrpt.conn.invalid_values", 400);
	/**
	 * 1117014 lies outside the 24001 to 24053 run used by every other constant here.
	 */
	public static final ZDBErrorCode CONN_IMPROPER_JSON = new ZDBErrorCode(1117014,"CONN_IMPROPER_JSON","zrpt.conn.improper.jsonresponse",400);

	/** More fields are selected for the module {0} than the {1} a table may take. */
	public static final ZDBErrorCode CONN_FIELDS_COUNT_EXCEEDED = new ZDBErrorCode(24052, "CONN_FIELDS_COUNT_EXCEEDED", "zrpt.conn.fields_count_exceeded", 400);

	/** A lookup between the tables {0} and {1} of different connectors (or of none). */
	public static final ZDBErrorCode CONN_LOOKUP_ACROSS_CONNECTORS = new ZDBErrorCode(24053, "CONN_LOOKUP_ACROSS_CONNECTORS", "zrpt.conn.lookup_across_connectors", 400);


}
