package com.zoho.reports.analytics.query.model;

import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.rel.model.WindowFnProp;

/**
 * Facts about the fields of a chart's data query.
 */
public class ZADataProcessor
{
    /** True when the field carries a window function (a function code other than 0). */
    public static boolean isWindowingApplied(ZAFieldInstance field)
    {
        WindowFnProp wfp = field.getWindowFnProp();
        return wfp != null && wfp.getFunCode() != 0;
    }
}
