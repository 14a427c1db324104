package com.adventnet.zoho.db.report;

import java.util.Arrays;
import java.util.List;

public interface ZDBAnalysisViewAPIConstants {
    /** Functions whose measure a single-number widget can't show: the widget computes only sums, counts, distinct counts, averages, maxima and minima. */
    List<String> FUNCTION_NOT_SUPPORTED_FOR_WIDGET_LIST = Arrays.asList("ACTUAL", "MEDIAN", "MODE", "STANDARD_DEVIATION", "VARIANCE", "RANGE"); // No I18N
}
