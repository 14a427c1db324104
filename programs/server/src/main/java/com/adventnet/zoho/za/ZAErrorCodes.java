/*
 * Defines the fixed catalogue of ZDBErrorCode constants for this module. Each constant is built
 * from a number, a short name, a message key or text, and a last number, which is 400, 403, 406,
 * 500 or 301 here. Because the fields sit in an interface they are implicitly public, static and
 * final. They are created once when the interface is first initialized and are shared by every
 * caller and by any class that implements the interface. Numbers, short names and keys each repeat
 * across constants, so only the constant itself singles out one error.
 */
package com.adventnet.zoho.za;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Holds no methods, so implementing it only brings these constant names into the implementing
 * class's scope without qualification.
 */
public interface ZAErrorCodes
{
	/**
	 * Arguments run in the same order in every entry: number, short name, message key, then the
	 * last number; the numbers in this first run climb by one from 7701.
	 */
	public static final ZDBErrorCode ZA_DROP_X_Y_CODE = new ZDBErrorCode(7701,"DROP_X_Y","zrpt.javaerr.za_drop_x_y_code", 400);
	public static final ZDBErrorCode ZA_NO_GRAPH_CODE = new ZDBErrorCode(7702,"NO_CHART_POSSIBLE","zrpt.javaerr.za_no_graph_code", 400);
	/**
	 * Unlike its neighbours, the third argument here is the bare placeholder {0} rather than a
	 * dotted key, so no fixed message text is attached to this code in this interface.
	 */
	public static final ZDBErrorCode ZA_REM_CLR_COL = new ZDBErrorCode(7703,"REMOVE_CLR_FIELD","{0}", 400);
	/**
	 * The short name NOT_ALLOWED_VAL differs from the constant's own name, so searching for either
	 * string finds only one side of the pairing.
	 */
	public static final ZDBErrorCode ZA_SQL_INJECTION_CODE = new ZDBErrorCode(7704,"NOT_ALLOWED_VAL","zrpt.javaerr.za_sql_injection_code", 400);
	public static final ZDBErrorCode ZA_DROP_SUM_CODE = new ZDBErrorCode(7705,"DROP_SUMMARY","zrpt.javaerr.za_drop_sum_code", 400);
	public static final ZDBErrorCode ZA_DROP_PIVOT_CODE = new ZDBErrorCode(7706,"DROP_PIVOT","zrpt.javaerr.za_drop_pivot_code", 400);
	/**
	 * First entry whose last number is 500 instead of 400; the interface mixes the two freely
	 * rather than grouping them.
	 */
	public static final ZDBErrorCode MAP_FILE_READ_ERROR =  new ZDBErrorCode(7707,"ZA_MAP_FILE_READ_ERROR","zrpt.javaerr.map_file_read_error", 500);
	public static final ZDBErrorCode UNSUPPORTED_OPERATION =  new ZDBErrorCode(7708,"UNSUPPORTED_OPERATION","zrpt.javaerr.unsupported_operation", 400);
	public static final ZDBErrorCode WRONG_FUNCTION =  new ZDBErrorCode(7709,"WRONG_FUNCTION","zrpt.javaerr.wrong_function", 400);
	/**
	 * This entry and the next two share the short name ILLEGAL_FORMAT and the last number 500 and
	 * differ only in number and key, so the short name alone cannot tell them apart; 7730 and 7731
	 * below reuse the same short name.
	 */
	public static final ZDBErrorCode ILLEGAL_FORMAT_CATEGORICAL =  new ZDBErrorCode(7710,"ILLEGAL_FORMAT","zrpt.javaerr.illegal_format_categorical", 500);
	public static final ZDBErrorCode ILLEGAL_FORMAT_NUMERICAL =  new ZDBErrorCode(7711,"ILLEGAL_FORMAT","zrpt.javaerr.illegal_format_numerical", 500);
	public static final ZDBErrorCode ILLEGAL_FORMAT_KEY_PRESENT =  new ZDBErrorCode(7712,"ILLEGAL_FORMAT","zrpt.javaerr.illegal_format_key_present", 500);
	public static final ZDBErrorCode CHART_FILE_NOT_FOUND = new ZDBErrorCode(7713,"CHART_FILE_NOT_FOUND","zrpt.javaerr.chart_file_not_found", 400);
	public static final ZDBErrorCode ZA_VUD_NO_RANGE =	new ZDBErrorCode(7714, "ZA_VUD_NO_RANGE","zrpt.javaerr.za_vud_no_range", 400);
	/**
	 * This key is also used by WRONG_QUERY_FORMAT on the next line, so the two codes share message
	 * text while keeping different numbers and short names.
	 */
	public static final ZDBErrorCode UNHANDLED_ERROR =	new ZDBErrorCode(7715, "UNHANDLED_ERROR","zrpt.javaerr.common.filter_unhandled_error", 500);
	public static final ZDBErrorCode WRONG_QUERY_FORMAT = new ZDBErrorCode(7716, "WRONG_QUERY_FORMAT", "zrpt.javaerr.common.filter_unhandled_error", 500);
	public static final ZDBErrorCode MAX_LESS_THAN_MIN  = new ZDBErrorCode(7717, "MAX_LESS_THAN_MIN", "zrpt.javaerr.max_less_than_min", 400);
	public static final ZDBErrorCode ZA_INTERNAL_ERROR_CODE = new ZDBErrorCode(7718, "ZA_INTERNAL_ERROR", "zrpt.javaerr.za_internal_error_code", 500);
	public static final ZDBErrorCode ILLEGAL_DT_RANGE =  new ZDBErrorCode(7719, "ILLEGAL_DT_RANGE", "zrpt.javaerr.illegal_dt_range", 400);
	public static final ZDBErrorCode ILLEGAL_NUMBER =  new ZDBErrorCode(7720, "ILLEGAL_NUMBER", "zrpt.javaerr.illegal_number", 400);
	public static final ZDBErrorCode NULL_COL_NOT_ALLOWED =  new ZDBErrorCode(7721, "ILLEGAL_VALUE", "zrpt.javaerr.null_col_not_allowed", 400);
	public static final ZDBErrorCode ILLEGAL_DATE_FORMAT =  new ZDBErrorCode(7722, "ILLEGAL_DATE_FORMAT", "zrpt.javaerr.illegal_date_format", 400);
	public static final ZDBErrorCode IMPROPER_PIVOT_CRITERIA =  new ZDBErrorCode(7723, "PIVOT_CRITERIA_NOT_MATCHES", "zrpt.javaerr.improper_pivot_criteria", 500);
	public static final ZDBErrorCode ILLEGAL_PARAMS =  new ZDBErrorCode(7724, "ILLEGAL_PARAMS", "zrpt.javaerr.illegal_params", 400);
	public static final ZDBErrorCode ILLEGAL_COLUMN =  new ZDBErrorCode(7725, "ILLEGAL_COLUMN", "zrpt.javaerr.illegal_column", 400);
	public static final ZDBErrorCode SUBTYPE_NOT_SUPPORTED_INZAOPR = new ZDBErrorCode(7726, "SUBTYPE_NOT_MATCHES_ZAOPERATION", "zrpt.javaerr.subtype_not_supported_inzaopr", 500);
	public static final ZDBErrorCode ZA_MULTIY_LIMIT_EXCEED =new ZDBErrorCode(7727, "Y_EXCEED_LIMIT","zrpt.javaerr.za_multiy_limit_exceed", 400);
	public static final ZDBErrorCode ZA_NO_SUCH_OPERATION = new ZDBErrorCode(7728, "ZA_NO_SUCH_OPERATION", "zrpt.javaerr.za_no_such_operation", 500);
	public static final ZDBErrorCode ZA_IN_APPROPRIATE_OPTION =new ZDBErrorCode(7729, "ZA_IN_APPROPRIATE_OPTION","zrpt.javaerr.za_in_appropriate_option", 500);
	public static final ZDBErrorCode ILLEGAL_CHARS_IN_NUMERICAL = new ZDBErrorCode(7730, "ILLEGAL_FORMAT", "zrpt.javaerr.illegal_chars_in_numerical", 500);
	public static final ZDBErrorCode ILLEGAL_FORMAT_UNKNOWN_KEY = new ZDBErrorCode(7731, "ILLEGAL_FORMAT","zrpt.javaerr.unknown_key_present", 500);
	public static final ZDBErrorCode CHART_IMAGE_NOT_FOUND = new ZDBErrorCode(7732, "CHART_IMAGE_NOT_FOUND","zrpt.javaerr.chart_image_not_found", 400);
	public static final ZDBErrorCode ILLEGAL_OBJID =new ZDBErrorCode(7733, "ILLEGAL_OBJID","zrpt.javaerr.illegal_objid", 400);
	public static final ZDBErrorCode REQUIRE_PARAM = new ZDBErrorCode(7734, "MISSING_PARAM", "zrpt.javaerr.common.db_require_param", 400);
    public static final ZDBErrorCode FILENAME_NOT_SENT = new ZDBErrorCode(7735, "FILENAME_NOT_SENT", "zrpt.javaerr.common.dfs_filename_not_sent", 400);
    /**
     * From here through DEFVAL_NOTVALID the numbers land on values already taken above: 7728
     * matches ZA_NO_SUCH_OPERATION, and 7730 to 7735 match ILLEGAL_CHARS_IN_NUMERICAL through
     * FILENAME_NOT_SENT, so each of these numbers on its own matches two constants.
     */
    public static final ZDBErrorCode ZA_VUD_MULTITABLE_NOT_SUPPORT = new ZDBErrorCode(7728, "VUD_MULTI_TABLE", "zrpt.javaerr.common.vud_multi_table", 400);
	/**
	 * The third argument is plain English text, not a dotted key, making this one of two entries
	 * without a dotted key, alongside the {0} of ZA_REM_CLR_COL.
	 */
	public static final ZDBErrorCode ZA_VMF_VIEW_AGG_NOT_SUPPORT = new ZDBErrorCode(7730, "AGG_NOT_SUPPORT", "Aggregate not supported", 500);
	public static final ZDBErrorCode INVALID_NUMBER_FORMAT =  new ZDBErrorCode(7731, "INVALID_NUMBER_FORMAT", "zrpt.javaerr.common.invalid_number_format", 400);
	public static final ZDBErrorCode VMFILTER_REMOVED = new ZDBErrorCode(7732, "VMFILTER_REMOVED", "zrpt.javaerr.api.vmFilterRemoved", 400);
	public static final ZDBErrorCode PARSE_EXCEPTION = new ZDBErrorCode(7733, "PARSE_EXCEPTION", "zrpt.javaerr.common.parse_exception", 500);
	public static final ZDBErrorCode COLUMN_REMOVED = new ZDBErrorCode(7734, "COLUMN_REMOVED", "zrpt.javaerr.common.column_removed", 400);
	public static final ZDBErrorCode DEFVAL_NOTVALID = new ZDBErrorCode(7735, "DEFVAL_NOTVALID", "zrpt.javaerr.common.defVal_NotValid", 400);
	public static final ZDBErrorCode MULTIPATH_NOT_ALLOWED = new ZDBErrorCode(7736, "MULTIPATH_NOT_ALLOWED", "zrpt.VMFview.more.path", 400);
	/**
	 * First entry whose last number is 403; PRE_FETCH_FAILED is the only other one.
	 */
	public static final ZDBErrorCode INVALID_FILTER_CRITERIA_INVOLVED = new ZDBErrorCode(7737, "INVALID_FILTER_CRITERIA_INVOLVED", "zrpt.javaerr.fc.invalid_fc", 403);
	public static final ZDBErrorCode FILTER_CRITERIA_AMBIGOUS_COLUMN = new ZDBErrorCode(7738, "FILTER_CRITERIA_AMBIGOUS_COLUMN", "zrpt.javaerr.fc.ambigous_column", 400);
	public static final ZDBErrorCode UNRELATED_CRITERIA_INVOLVED_IN_FILTER_CRITERIA = new ZDBErrorCode(7739, "UNRELATED_CRITERIA_INVOLVED_IN_FILTER_CRITERIA", "zrpt.javaerr.fc.unrelated_criteria", 400);
	public static final ZDBErrorCode UNRELATED_CRITERIA_INVOLVED_IN_ZOHO_CRITERIA = new ZDBErrorCode(7740, "UNRELATED_CRITERIA_INVOLVED_IN_ZOHO_CRITERIA", "zrpt.javaerr.fc.unrelated_zoho_criteria", 400);
	public static final ZDBErrorCode INVALID_ZOHO_CRITERIA_INVOLVED = new ZDBErrorCode(7741, "INVALID_ZOHO_CRITERIA_INVOLVED", "zrpt.javaerr.fc.invalid_zoho_criteria", 400);
	public static final ZDBErrorCode AGG_FORMULA_EMPTY_LIST = new ZDBErrorCode(7742, "INVALID_AGGREGATE_FORMULA","zrpt.javaerr.za.agg.formula.empty", 400);
	/**
	 * The key here comes from a toolbar pivot namespace rather than the javaerr keys around it.
	 */
	public static final ZDBErrorCode OVERLAP_VUD_NOT_SUPPORTED =  new ZDBErrorCode(7743, "OVERLAP_VUD", "zrpt.common.toolbar.pivot.zdbalertmsg.js.vudnotsupported", 400);
	public static final ZDBErrorCode DATA_EXCEED_LIMIT =  new ZDBErrorCode(7744, "COLUMN_DATA_EXCEED_LIMIT", "zrpt.javaerr.chart.col_data_exceed", 500);
	public static final ZDBErrorCode CUSTOMSORT_NOT_ALLOWED = new ZDBErrorCode(7745, "CUSTOMSORT_NOT_ALLOWED", "zrpt.javaerr.cs.notallowed", 400);
	/**
	 * FORCEFUL_HACK_DROP reuses both this key and the last number 500, differing only in number
	 * and short name.
	 */
	public static final ZDBErrorCode FORCEFUL_CACHE_DROP = new ZDBErrorCode(7746, "FORCEFUL_CACHE_DROP", "zdb.clear.cache.hack.za", 500);
	/**
	 * Number 7747 is skipped before this entry and 7749 before REFRESH_BROWSER, so the sequence is
	 * not contiguous.
	 */
	public static final ZDBErrorCode PRE_FETCH_FAILED = new ZDBErrorCode(7748, "PRE_FETCH_FAILED", "zrpt.common.pre.fetch.failed", 403);
	/**
	 * Shares its key with VMFILTER_REMOVED, so both codes carry the same message key despite
	 * different numbers and names.
	 */
	public static final ZDBErrorCode REFRESH_BROWSER = new ZDBErrorCode(7750, "REFRESH_BROWSER", "zrpt.javaerr.api.vmFilterRemoved", 400);
	public static final ZDBErrorCode FORCEFUL_HACK_DROP = new ZDBErrorCode(7751, "FORCEFUL_HACK_DROP", "zdb.clear.cache.hack.za", 500);
	public static final ZDBErrorCode MULTI_STAT_FN_ERROR = new ZDBErrorCode(7752, "MULTI_STAT_FN_ERROR", "zrpt.javaerr.multi.stat.fn", 400);
	public static final ZDBErrorCode STAT_FN_SUMMARY_ERROR = new ZDBErrorCode(7753, "STAT_FN_SUMMARY_ERROR", "zrpt.javaerr.stat.fn.summary", 400);
	public static final ZDBErrorCode FORMULACOL_REF_NOTPRESENT = new ZDBErrorCode(7754, "FORMULACOL_REF_NOTPRESENT", "zdb.formulaco.refcol.notpresent.za", 500);
	public static final	ZDBErrorCode TIME_EXCEED_ERROR = new ZDBErrorCode(7755,"TIME_EXCEED_ERROR","zrpt.javaerr.metadata.timeexceed",	500);
	/**
	 * 7756 is skipped here, and LINE_RENDERER_EX on the next line reuses this key with a different
	 * number and name.
	 */
	public static final	ZDBErrorCode WRONG_INDEX = new ZDBErrorCode(7757,"WRONG_INDEX","zdb.index.error",500);
	public static final ZDBErrorCode LINE_RENDERER_EX = new ZDBErrorCode(7758,"LINE_RENDERER_EX","zdb.index.error",500);
	public static final	ZDBErrorCode CHART_EXCEED_MAXDATA = new ZDBErrorCode(7759,"CHART_EXCEED_MAXDATA","zrpt.javaerr.chart.dataexceed",500);
	/**
	 * Starts a run through NO_DB_PERMISSION in which every entry has the last number 406 and a key
	 * under the variable namespace.
	 */
	public static final ZDBErrorCode DUPLICATE_USER_VARIABLE = new ZDBErrorCode(7760, "DUPLICATE_USER_VARIABLE", "zrpt.javaerr.variable.duplicateName", 406);
	public static final ZDBErrorCode EMAIL_ALREADY_EXISTS = new ZDBErrorCode(7761, "EMAIL_ALREADY_EXISTS", "zrpt.javaerr.variable.duplicateEmail", 406);
	public static final ZDBErrorCode BLANK_EMAIL = new ZDBErrorCode(7762, "BLANK_EMAIL", "zrpt.javaerr.variable.blankEmail", 406);
	public static final ZDBErrorCode INVALID_DOMAIN = new ZDBErrorCode(7763, "INVALID_DOMAIN", "zrpt.javaerr.variable.invalidDomain", 406);
	public static final ZDBErrorCode INVALID_VAR_NAME = new ZDBErrorCode(7764, "INVALID_VAR_NAME", "zrpt.javaerr.variable.invalidVar", 406);
	/**
	 * Reuses the duplicateEmail key of EMAIL_ALREADY_EXISTS while keeping its own number and short
	 * name.
	 */
	public static final ZDBErrorCode DUPLICATE_EMAIL = new ZDBErrorCode(7765, "DUPLICATE_EMAIL", "zrpt.javaerr.variable.duplicateEmail", 406);
	public static final ZDBErrorCode BLANK_VARIABLE_NAME = new ZDBErrorCode(7766, "BLANK_VARIABLE_NAME", "zrpt.javaerr.variable.blankVar", 406);
	public static final ZDBErrorCode VALUE_ALREADY_EXISTS = new ZDBErrorCode(7767, "VALUE_ALREADY_EXISTS", "zrpt.javaerr.variable.dupValue", 406);
	public static final ZDBErrorCode DUPLICATE_DEF_VALUE = new ZDBErrorCode(7768, "DUPLICATE_DEF_VALUE", "zrpt.javaerr.variable.dupDefValue", 406);
	public static final ZDBErrorCode NO_DB_PERMISSION = new ZDBErrorCode(7769, "NO_DB_PERMISSION", "zrpt.javaerr.variable.noDBPerm", 406);
	public static final ZDBErrorCode INVALID_CHART=new ZDBErrorCode(7770, "INVALID_CHART", "zrpt.javaerr.za_invalid_chart", 400);
	public static final ZDBErrorCode IMPROPER_FILEFOLDER_NAME =  new ZDBErrorCode(7771, "IMPROPER_FILEFOLDER_NAME", "zrpt.javaerr.common.filefolderinvalidformat", 400);
	/**
	 * This entry and the next two all use number 7772. The first two also share the short name
	 * IMPROPER_VMF_LABEL_NAME and differ only by key, while DUPLICATE_VMFILTER_NAME differs in
	 * name, key and its last number 406.
	 */
	public static final ZDBErrorCode VMF_LABEL_NAME_EMPTY =  new ZDBErrorCode(7772, "IMPROPER_VMF_LABEL_NAME", "zrpt.javaerr.za.filter.vmfilter.label.empty", 400);
	public static final ZDBErrorCode VMF_LABEL_NAME_IMPROPER =  new ZDBErrorCode(7772, "IMPROPER_VMF_LABEL_NAME", "zrpt.javaerr.za.filter.vmfilter.label.improper", 400);
	public static final ZDBErrorCode DUPLICATE_VMFILTER_NAME = new ZDBErrorCode(7772, "DUPLICATE_VMFILTER_NAME", "zrpt.javaerr.api.vmFilterDuplicateName", 406);
	/**
	 * Numbers are not in line order here: 7775 and 7776 come before 7773 and 7774. Both reappear
	 * later, 7775 for CHROMEHEADLESS_SERVER_DOWN, and 7776 for
	 * MULTI_TABLE_CRITERIA_NOT_POSSIBLE_NXN and CHROMEHEADLESS_SERVER_BUSY.
	 */
	public static final ZDBErrorCode INVALID_VIEW_FORMULA = new ZDBErrorCode(7775, "INVALID_VIEW_FORMULA", "zrpt.javaerr.common.parseviewformulafailed", 400);
	public static final ZDBErrorCode INVALID_COLUMN_USED_IN_VIEW_FORMULA = new ZDBErrorCode(7776, "INVALID_COLUMN_USED_IN_VIEW_FORMULA", "zrpt.javaerr.common.invalidcolumnusedinfomrula", 400);
	public static final ZDBErrorCode HEADLESS_MAP_EXPORT_FAILED = new ZDBErrorCode(7773, "HEADLESS_MAP_EXPORT_FAILED", "zrpt.javaerr.za.export.chrome.map.failed", 400);
	/**
	 * 7800 stands apart from the 77xx range used by every other entry.
	 */
	public static final ZDBErrorCode INVALID_CELL_RADIUS = new ZDBErrorCode(7800, "INVALID_CELL_RADIUS", "zrpt.javaerr.cellradius.invalid", 406);
	/**
	 * The only entry with last number 301, and the third to use 7732, after CHART_IMAGE_NOT_FOUND
	 * and VMFILTER_REMOVED.
	 */
	public static final ZDBErrorCode VMFILTER_DEPRECATED = new ZDBErrorCode(7732, "VMFILTER_DEPRECATED", "zrpt.javaerr.api.vmFilterDeprecated", 301);
	public static final ZDBErrorCode NOT_AUTHORIZED = new ZDBErrorCode(7774, "NOT_AUTHORIZED", "zrpt.common.javaerr.not_authorized", 400);
	public static final  ZDBErrorCode MULTI_TABLE_CRITERIA_NOT_POSSIBLE_NXN = new ZDBErrorCode(7776, "MULTI_TABLE_CRITERIA_NOT_POSSIBLE_NXN","zrpt.javaerr.fc.multi_fc_NotPossible_NxN", 400);
	/**
	 * 7777 is used by this entry and by the two CHROMEHEADLESS file entries below, all three with
	 * the last number 400.
	 */
	public static final  ZDBErrorCode MULTI_TABLE_AGG_FORMULA_NOT_POSSIBLE_NXN = new ZDBErrorCode(7777, "MULTI_TABLE_AGG_FORMULA_NOT_POSSIBLE_NXN","zrpt.javaerr.za.multi.agg.formula.not_possible_NxN", 400);
	public static final ZDBErrorCode CHROMEHEADLESS_SERVER_DOWN = new ZDBErrorCode(7775, "CHROMEHEADLESS_SERVER_DOWN", "zrpt.javaerr.za.export.chrome.server.unavailable", 400);
	public static final ZDBErrorCode CHROMEHEADLESS_SERVER_BUSY = new ZDBErrorCode(7776, "CHROMEHEADLESS_SERVER_BUSY", "zrpt.javaerr.za.export.chrome.server.busy", 400);
	public static final ZDBErrorCode CHROMEHEADLESS_FILEGEN_FAILED = new ZDBErrorCode(7777, "CHROMEHEADLESS_FILEGEN_FAILED", "zrpt.javaerr.za.export.chrome.filegen.failed", 400);
	public static final ZDBErrorCode CHROMEHEADLESS_FILE_EMPTY = new ZDBErrorCode(7777, "CHROMEHEADLESS_FILE_EMPTY", "zrpt.javaerr.za.export.chrome.file.empty", 400);
	/**
	 * Numbered 7780, after which the last two entries step back to 7778 and 7779.
	 */
	public static final ZDBErrorCode CHROMEHEADLESS_INSTALL_PATH_ERR = new ZDBErrorCode(7780, "CHROMEHEADLESS_INSTALL_PATH_ERR", "zrpt.javaerr.za.export.chrome.install.path", 400);
	/**
	 * Shares its key with IMPROPER_FILTER_CONFIG on the next line, so both yield the same message
	 * key under different numbers and names.
	 */
	public static final ZDBErrorCode IMPROPER_RAF_CRITERIA = new ZDBErrorCode(7778, "IMPROPER_RAF_CRITERIA", "zrpt.filter.improper.config", 400);
	public static final ZDBErrorCode IMPROPER_FILTER_CONFIG = new ZDBErrorCode(7779, "IMPROPER_FILTER_CONFIG", "zrpt.filter.improper.config", 400);
}
