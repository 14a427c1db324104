package com.adventnet.zoho.za;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chart property keys (ZAChartProperty rows) that a ChartContext reads, each with the position
 * under which it is applied.
 */
public interface ZAChartConstants
{
	Map<String, Integer> ZACP_KEYS = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>()
	{
		{
			put("zr_pvt_sum_label", 0);
			put("zr_pvt_grand_sum_label", 1);
			put("zr_hide_row_id", 2);
			put("zr_uni_col_width", 3);
			put("zr_show_grpLblRpt", 4);
			put("zr_null_value", 5);
			put("zr_wrap_colHead", 6);
			put("za_pvt_compact_label", 7);
		}
	});
}
