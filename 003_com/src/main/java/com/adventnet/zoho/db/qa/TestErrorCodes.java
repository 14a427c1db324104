package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public class TestErrorCodes {
    public static final long MAX_AUTH_TOKEN_REACHED = null /*VAL*/;

    public static final ZDBErrorCode COULD_NOT_LOGIN = new ZDBErrorCode(2700, "COULD_NOT_LOGIN", "zrpt.javaerr.test.could_not_login", 400);
}
