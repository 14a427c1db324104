package com.adventnet.zoho.db.notification;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface ZRNotificationErrorCodes {

    public static final ZDBErrorCode THRESHOLD_LIMIT_EXCEED_FOR_ROWLIMIT = new ZDBErrorCode(3200, "THRESHOLD_LIMIT_EXCEED_FOR_ROWLIMIT", "zrpt.javaerr.notification.threshold_limit_exceed_for_rowlimit", 400);

    public static final ZDBErrorCode THRESHOLD_LIMIT_EXCEED_FOR_USERLIMIT = new ZDBErrorCode(3201, "THRESHOLD_LIMIT_EXCEED_FOR_USERLIMIT", "zrpt.javaerr.notification.threshold_limit_exceed_for_userlimit", 400);
}
