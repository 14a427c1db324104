/*
 * Error codes for APM failures, each with a numeric code, a name, a message key and HTTP status
 * 400. They have package access, so only classes in this package can refer to them.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public class APMErrorCodes {
    //error starts with 400 - client error API
    static final ZDBErrorCode APM_CANT_REACH =new ZDBErrorCode(40000001,"APM_CANT_REACH","zrop.apm.cant.communicate",400);

    static final ZDBErrorCode APM_CANT_PARSE =new ZDBErrorCode(40000003,"APM_CANT_PARSE","zrop.apm.cant.parse",400);

    static final ZDBErrorCode APM_ROLE_VIOLATION = new ZDBErrorCode(40000004, "APM_ROLE_VIOLATION", "zrop.apm.role.nonadmin", 400);

    static final ZDBErrorCode APM_API_KEY_INVALID = new ZDBErrorCode(40000005, "APM_API_KEY_INVALID", "zrop.apm.apikey.incorrect", 400);

}
