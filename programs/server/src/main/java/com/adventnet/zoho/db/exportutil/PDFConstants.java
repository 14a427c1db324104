package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.dashboard.widget.WidgetConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants of PDF exports.
 */
public class PDFConstants
{
	/** The character drawn for a conditional format's KPI icon, by the icon's number (1 to 8). */
	public static final Map<String, String> KPICODESPDF;

	static
	{
		Map<String, String> codes = new HashMap<>();
		for(int i = 0; i < WidgetConstants.KPICODESPDF.length; i++)
		{
			codes.put(String.valueOf(i + 1), WidgetConstants.KPICODESPDF[i]);
		}
		KPICODESPDF = Collections.unmodifiableMap(codes);
	}
}
