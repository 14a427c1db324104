package com.adventnet.zoho.za;

/**
 * Operations of the date filters of a view (ZAVMFilters, column 5), compared by the hash of their
 * name as the other operation codes are: a range of absolute dates, or a date relative to today.
 */
public interface ZAFilterConstants
{
    int FILTER_DT_ABS_FUNC = "DT_ABS_FUNC".hashCode(); // No I18N
    int FILTER_DT_REL_FUNC = "DT_REL_FUNC".hashCode(); // No I18N
}
