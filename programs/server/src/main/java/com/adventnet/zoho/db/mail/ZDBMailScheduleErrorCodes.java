package com.adventnet.zoho.db.mail;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBMailScheduleErrorCodes {
    public static final ZDBErrorCode SCH_NOT_IN_WS = new ZDBErrorCode(2500, "SCH_NOT_IN_WS", "zrpt.javaerr.mailschedule.sch_not_in_ws", 400);

    public static final ZDBErrorCode EMAILCRITERIA_MULTIVIEW_NOT_SUPPORTED = new ZDBErrorCode(2501, "EMAILCRITERIA_MULTIVIEW_NOT_SUPPORTED", "zrpt.javaerr.mailschedule.emailcriteria_multiview_not_supported", 400);

    public static final ZDBErrorCode ALL_SCH_PAUSEERROR = new ZDBErrorCode(2502, "ALL_SCH_PAUSEERROR", "zrpt.javaerr.mailschedule.all_sch_pauseerror", 500);

    public static final ZDBErrorCode ALL_SCH_RUNERROR = new ZDBErrorCode(2503, "ALL_SCH_RUNERROR", "zrpt.javaerr.mailschedule.all_sch_runerror", 500);

    public static final ZDBErrorCode DUPLICATE_SCHEDULE = new ZDBErrorCode(2504, "DUPLICATE_SCHEDULE", "zrpt.javaerr.mailschedule.duplicate_schedule", 400);

    public static final ZDBErrorCode MULTIVIEW_COUNT_EXCEEDED = new ZDBErrorCode(2505, "MULTIVIEW_COUNT_EXCEEDED", "zrpt.javaerr.mailschedule.multiview_count_exceeded", 400);
}
