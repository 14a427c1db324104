package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZRDKIMErrorCodes {
    public static final ZDBErrorCode USER_OWNS_NO_ORG = new ZDBErrorCode(2200, "USER_OWNS_NO_ORG", "zrpt.javaerr.dkim.user_owns_no_org", 400);
}
