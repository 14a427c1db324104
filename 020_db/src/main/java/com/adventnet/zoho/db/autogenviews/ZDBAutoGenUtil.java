package com.adventnet.zoho.db.autogenviews;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZDBAutoGenUtil {
    public static int getSampleViewStatus(boolean flag, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBAutoGenUtil.getSampleViewStatus not written yet");
    }
}
