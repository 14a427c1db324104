package com.adventnet.zoho.db.util;

public class ZDBTimeZoneUtil {
    public static final Object TIMEZONE_VS_DISP_MAP = null /*VAL*/;

    public static final String TIMEZONE_AND_DISP_JSON = "TIMEZONE_AND_DISP_JSON";
}
