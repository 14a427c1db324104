package com.adventnet.zoho.db.autogenviews;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBUserProps;

public class ZDBAutoGenUtil {
    /** Sample view status of a table: the sample views are offered. */
    public static final int SAMPLE_VIEWS_OFFERED = 0;
    /** Sample view status of a table: the sample views are not offered. */
    public static final int SAMPLE_VIEWS_NOT_OFFERED = 1;

    /**
     * The sample view status a new table starts with: not offered for a table whose rows are
     * typed in (flag) or for a user who chose not to see the offer (user property SAMPLEVIEWS
     * DONTSHOW), else offered.
     */
    public static int getSampleViewStatus(boolean flag, ZDBRequest request) throws Exception {
        if (flag || "DONTSHOW".equals(ZDBUserProps.getUserProp("SAMPLEVIEWS", request, "NOTPRESENT"))) { // No I18N
            return SAMPLE_VIEWS_NOT_OFFERED;
        }
        return SAMPLE_VIEWS_OFFERED;
    }
}
