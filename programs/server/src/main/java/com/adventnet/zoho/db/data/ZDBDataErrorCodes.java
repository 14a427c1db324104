/*
 * Defines the data-layer error codes as interface constants. Each code pairs a number, an error
 * name, a message key and the HTTP status to report. The numbers run from 7501 to 7530 in
 * declaration order. Error names are not unique, so the numeric code is the field that tells
 * entries apart.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBErrorCode;

import javax.servlet.http.HttpServletResponse;

/**
 * Interface fields are implicitly public static final, so each code is created once when the
 * interface is initialized and shared by every class that uses it.
 */
public interface ZDBDataErrorCodes
{
    /**
     * This entry and the next share the error name DATA_PARAMETER_MISMATCH and differ only in
     * number and message key.
     */
    ZDBErrorCode PARAMETER_MISMATCH_FETCHTOTALCOUNT=new ZDBErrorCode(7501,"DATA_PARAMETER_MISMATCH","zrpt.javaerr.data.parameter_mismatch_fetchtotalcount",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode PARAMETER_MISMATCH_COLUMN=new ZDBErrorCode(7502,"DATA_PARAMETER_MISMATCH","zrpt.javaerr.data.parameter_mismatch_column",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode INVALID_FILTER=new ZDBErrorCode(7503,"INVALID_FILTER","zrpt.javaerr.data.invalid_filter",HttpServletResponse.SC_BAD_REQUEST);
    /**
     * FILTER_SUPPORT is the only entry reported with status 500; every other code here maps to
     * 400.
     */
    ZDBErrorCode FILTER_SUPPORT=new ZDBErrorCode(7504,"FILTER_SUPPORT","zrpt.javaerr.data.filter_support",HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    ZDBErrorCode UNKNOWN_COLUMN=new ZDBErrorCode(7505,"UNKNOWN_COLUMN","zrpt.javaerr.data.unknown_column",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode DATA_EXCEEDS_ERROR = new ZDBErrorCode(7506,"DATA_EXCEEDS_MAXLENGTH","zrpt.javaerr.data.data_exceeds_error",HttpServletResponse.SC_BAD_REQUEST);
    /**
     * This code, 7518 and 7519 use the five-argument constructor with true as the last value; no
     * other code here passes that argument.
     */
    ZDBErrorCode DATA_VALIDATION_ERROR = new ZDBErrorCode(7507,"DATA_VALIDATION_ERROR","zrpt.javaerr.data.data_validation_error",HttpServletResponse.SC_BAD_REQUEST,true);
    ZDBErrorCode INVALID_N_VALUE_FILTER=new ZDBErrorCode(7508,"INVALID_N_VALUE_FILTER","zrpt.javaerr.data.invalid_n_value_filter",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode INVALID_FILTER_DATE_FORMAT=new ZDBErrorCode(7509,"INVALID_FILTER_DATE_FORMAT","zrpt.javaerr.data.invalid_filter_date_format",HttpServletResponse.SC_BAD_REQUEST);    
    ZDBErrorCode INVALID_FILTER_VALUE=new ZDBErrorCode(7510,"INVALID_FILTER_VALUE","zrpt.javaerr.data.invalid_filter_value",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode NOT_NULL_COLUMN=new ZDBErrorCode(7511,"NOT_NULL_COLUMN","zrpt.javaerr.data.not_null_column",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode INVALID_DATE_FORMAT=new ZDBErrorCode(7512,"INVALID_DATE_FORMAT","zrpt.javaerr.data.invalid_date_format",HttpServletResponse.SC_BAD_REQUEST);    
    ZDBErrorCode INCOMPATIBLE_DATE_VALUE=new ZDBErrorCode(7513,"INCOMPATIBLE_DATE_VALUE","zrpt.javaerr.data.incompatible_date_value",HttpServletResponse.SC_BAD_REQUEST);    
    ZDBErrorCode INVALID_DATE_VALUE = new ZDBErrorCode(7514, "INVALID_DATE_VALUE","zrpt.javaerr.data.invalid_date_value", HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode UNKNOWN_LOOKUP_VALUE = new ZDBErrorCode(7515, "UNKNOWN_LOOKUP_VALUE","zrpt.javaerr.data.unknown_lookup_value",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode PARAM_MISMATCH_DBID = new ZDBErrorCode(7516, "PARAM_MISMATCH", "zrpt.javaerr.data.param_mismatch_dbid", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * This message key, like the one at 7524, comes from the zrpt.common namespace rather than
     * zrpt.javaerr.data.
     */
    ZDBErrorCode FILTER_INSUFFICIENT_CRITERIA = new ZDBErrorCode(7517,"FILTER_INSUFFICIENT_CRITERIA","zrpt.common.toolbar.filter.zdbalertmsg.js.specifyFilterCrit2Save", HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode DATA_VALIDATION_ERROR_IN_FIND_AND_REPLACE = new ZDBErrorCode(7518,"DATA_VALIDATION_ERROR_IN_FIND_AND_REPLACE", "zrpt.javaerr.data.data_validation_error_in_find_and_replace", HttpServletResponse.SC_BAD_REQUEST, true);
    ZDBErrorCode INVALID_DATA = new ZDBErrorCode(7519,"INVALID_DATA", "zrpt.javaerr.data.invalid_data", HttpServletResponse.SC_BAD_REQUEST, true);
    ZDBErrorCode COMMON_INVALID_DATA = new ZDBErrorCode(7520,"COMMON_INVALID_DATA", "zrpt.javaerr.data.common_invalid_data", HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode MANDATORY_COLUMN_NOT_NULL =new ZDBErrorCode(7521,"MANDATORY_COLUMN_NOT_NULL", "zrpt.javaerr.data.mandatory_column_not_null", HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode INVALID_REPLACE_DATE_VALUE = new ZDBErrorCode(7522,"INVALID_REPLACE_DATE_VALUE","zrpt.javaerr.data.invalid_replace_date_value", HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode INVALID_COLUMN_NAME = new ZDBErrorCode(7523,"INVALID_COLUMN_NAME", "zrpt.javaerr.data.invalid_column_name",HttpServletResponse.SC_BAD_REQUEST); 
    ZDBErrorCode COND_FORMAT_NOT_SUPPORTED = new ZDBErrorCode(7524,"COND_FORMAT_NOT_SUPPORTED", "zrpt.common.zdbalertmsg.js.cond_format_not_supported", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * The constant NO_TABLE_IN_VIEW reports the error name NO_TABLE_IN_DATABASE, the same name
     * used by 7528, so the reported name alone does not identify the case.
     */
    ZDBErrorCode NO_TABLE_IN_VIEW = new ZDBErrorCode(7525,"NO_TABLE_IN_DATABASE","zrpt.erdg.noTblsFound", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * The codes from 7525 through 7530 take their message keys from the zrpt.erdg namespace.
     */
    ZDBErrorCode ERDG_LIMIT_EXCEEDED =new ZDBErrorCode(7526,"ERDG_LIMIT_EXCEEDED", "zrpt.erdg.erdgLimitExceeded", HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode NO_TABLE_IN_CHART =new ZDBErrorCode(7527,"NO_TABLE_IN_CHART", "zrpt.erdg.noTblsFoundReport", HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode NO_TABLE_IN_DATABASE = new ZDBErrorCode(7528,"NO_TABLE_IN_DATABASE","zrpt.erdg.noTblsFoundDb", HttpServletResponse.SC_BAD_REQUEST);
    /**
     * Connection-pool and server-state failures are also declared with status 400, like the input
     * errors above.
     */
    ZDBErrorCode ERDG_CONNECTIONPOOL_EXHAUSTED =new ZDBErrorCode(7529,"ERDG_CONNECTIONPOOL_EXHAUSTED","zrpt.erdg.connPoolExhausted",HttpServletResponse.SC_BAD_REQUEST);
    ZDBErrorCode ERDG_SERVER_NOT_RUNNING =new ZDBErrorCode(7530,"ERDG_SERVER_NOT_RUNNING","zrpt.erdg.servernotrunning",HttpServletResponse.SC_BAD_REQUEST);
}
