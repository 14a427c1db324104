package com.adventnet.zoho.db.mail;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBMailScheduleErrorCodes {
    public static final ZDBErrorCode SCH_NOT_IN_WS = new ZDBErrorCode(2500, "SCH_NOT_IN_WS", "zrpt.javaerr.mailschedule.sch_not_in_ws", 400);

    public static final ZDBErrorCode EMAILCRITERIA_MULTIVIEW_NOT_SUPPORTED = new ZDBErrorCode(2501, "EMAILCRITERIA_MULTIVIEW_NOT_SUPPORTED", "zrpt.javaerr.mailschedule.emailcriteria_multiview_not_supported", 400);
}
