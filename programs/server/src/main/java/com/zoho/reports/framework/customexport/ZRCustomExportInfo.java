package com.zoho.reports.framework.customexport;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import org.json.JSONObject;

/** What an image export of a view asks for: the view, the size, what is shown and the dashboard's theme. */
public class ZRCustomExportInfo
{
	final ZDBRequest req;
	final Long viewId;
	final int width;
	final int height;
	final boolean titleVisibility;
	final boolean descVisibility;
	final boolean logoOptAllowed;
	final boolean showUFCr;
	final boolean showDrillFlow;
	final JSONObject dashThemeJSON;
	final JSONObject paletteDetails;
	final boolean legendDisableForQa;
	final boolean applyIntelligence;
	final int blockWidth;
	final int blockHeight;
	final String legendPosition;
	final Boolean collapseLegend;

	public ZRCustomExportInfo(ZDBRequest req, Long viewId, int width, int height, boolean titleVisibility, boolean descVisibility, boolean logoOptAllowed, boolean showUFCr,
			boolean showDrillFlow, JSONObject dashThemeJSON, JSONObject paletteDetails, boolean legendDisableForQa, boolean applyIntelligence, int blockWidth, int blockHeight,
			String legendPosition, Boolean collapseLegend)
	{
		this.req = req;
		this.viewId = viewId;
		this.width = width;
		this.height = height;
		this.titleVisibility = titleVisibility;
		this.descVisibility = descVisibility;
		this.logoOptAllowed = logoOptAllowed;
		this.showUFCr = showUFCr;
		this.showDrillFlow = showDrillFlow;
		this.dashThemeJSON = dashThemeJSON;
		this.paletteDetails = paletteDetails;
		this.legendDisableForQa = legendDisableForQa;
		this.applyIntelligence = applyIntelligence;
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
		this.legendPosition = legendPosition;
		this.collapseLegend = collapseLegend;
	}

	/** Whether exports go to headless Chrome (setting chromeheadless.export.enabled) instead of the export server. */
	public boolean useChromeHeadless()
	{
		return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("chromeheadless.export.enabled", "false"));
	}
}
