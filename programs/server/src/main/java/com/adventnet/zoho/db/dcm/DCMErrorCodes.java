package com.adventnet.zoho.db.dcm;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface DCMErrorCodes {

    public static final ZDBErrorCode DOWNLOAD_FROM_IAM_FAILED = new ZDBErrorCode(3100, "DOWNLOAD_FROM_IAM_FAILED", "zrpt.javaerr.dcm.download_from_iam_failed", 500);

    public static final ZDBErrorCode CALL_NOT_ALLOWED = new ZDBErrorCode(3101, "CALL_NOT_ALLOWED", "zrpt.javaerr.dcm.call_not_allowed", 400);
}
