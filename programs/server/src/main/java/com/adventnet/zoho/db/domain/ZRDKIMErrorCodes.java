package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZRDKIMErrorCodes {
    public static final ZDBErrorCode USER_OWNS_NO_ORG = new ZDBErrorCode(2200, "USER_OWNS_NO_ORG", "zrpt.javaerr.dkim.user_owns_no_org", 400);

    public static final ZDBErrorCode DKIM_CONFIGURE_ERROR = new ZDBErrorCode(2201, "DKIM_CONFIGURE_ERROR", "zrpt.javaerr.dkim.dkim_configure_error", 500);

    public static final ZDBErrorCode DKIM_MAX_COUNT_EXCEEDED = new ZDBErrorCode(2202, "DKIM_MAX_COUNT_EXCEEDED", "zrpt.javaerr.dkim.dkim_max_count_exceeded", 400);

    public static final ZDBErrorCode DKIM_USER_NOT_CONFIRMED = new ZDBErrorCode(2203, "DKIM_USER_NOT_CONFIRMED", "zrpt.javaerr.dkim.dkim_user_not_confirmed", 400);

    public static final ZDBErrorCode DKIM_VERIFY_ERROR = new ZDBErrorCode(2204, "DKIM_VERIFY_ERROR", "zrpt.javaerr.dkim.dkim_verify_error", 500);
}
