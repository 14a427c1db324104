package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public class TestErrorCodes {
    public static final ZDBErrorCode MAX_AUTH_TOKEN_REACHED = new ZDBErrorCode(2701, "MAX_AUTH_TOKEN_REACHED", "zrpt.javaerr.test.max_auth_token_reached", 400);

    public static final ZDBErrorCode COULD_NOT_LOGIN = new ZDBErrorCode(2700, "COULD_NOT_LOGIN", "zrpt.javaerr.test.could_not_login", 400);

    public static final ZDBErrorCode TABLE_INFO_MISMATCH = new ZDBErrorCode(2799, "TABLE_INFO_MISMATCH", "zrpt.javaerr.test.table_info_mismatch", 400);
}
