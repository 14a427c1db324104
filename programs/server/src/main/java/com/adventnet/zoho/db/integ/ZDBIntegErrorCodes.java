package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBIntegErrorCodes {
    public static final ZDBErrorCode OFFICE365_AUTH_REQUIRED = new ZDBErrorCode(2400, "OFFICE365_AUTH_REQUIRED", "zrpt.javaerr.integ.office365_auth_required", 400);

    public static final ZDBErrorCode OFFICE365RESP_PARSE_FAILED = new ZDBErrorCode(2401, "OFFICE365RESP_PARSE_FAILED", "zrpt.javaerr.integ.office365resp_parse_failed", 500);

    public static final ZDBErrorCode OFFICE365RESP_NON_SSO = new ZDBErrorCode(2402, "OFFICE365RESP_NON_SSO", "zrpt.javaerr.integ.office365resp_non_sso", 400);

    public static final ZDBErrorCode GSHEETS_REFETCH_FAILED = new ZDBErrorCode(2403, "GSHEETS_REFETCH_FAILED", "zrpt.javaerr.integ.gsheets_refetch_failed", 500);

    public static final ZDBErrorCode ZWORKDRIVE_CREATE_SYNC_FAILED = new ZDBErrorCode(2404, "ZWORKDRIVE_CREATE_SYNC_FAILED", "zrpt.javaerr.integ.zworkdrive_create_sync_failed", 500);
}
