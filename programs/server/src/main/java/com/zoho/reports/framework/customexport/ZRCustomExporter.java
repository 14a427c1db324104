package com.zoho.reports.framework.customexport;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.phantomjs.export.api.CustomExport;
import com.zoho.reports.framework.phantomjs.PhantomExportAPI;
import com.zoho.reports.framework.phantomjs.PhantomServerUtil;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

/** Draws a view as an image: the view's chart model, in the dashboard's theme, handed to an export engine. */
public abstract class ZRCustomExporter
{
	protected final ZRCustomExportInfo info;

	protected ZRCustomExporter(ZRCustomExportInfo info)
	{
		this.info = info;
	}

	/** The image file (png) of the view. */
	public File getExportedFile() throws Exception
	{
		DataObject data = MashupImageServlet.getZAExportDO(info.req, info.viewId);
		JSONObject chart = MashupImageServlet.getJsonData(info.req, info.viewId, info.width, info.height, info.titleVisibility, info.descVisibility, info.logoOptAllowed,
				info.showUFCr, info.showDrillFlow, data, info.paletteDetails, info.legendPosition, info.collapseLegend, info.legendDisableForQa);
		String outputFile = ZDBExportUtil.EXPORT_DIR + "ImageChart" + UUID.randomUUID() + ".png"; // No I18N
		CustomExport export = PhantomServerUtil.getCustomExportInfo(chart.toString(), outputFile, info.width, info.height, chart.has("geo"), null, false);
		JSONObject options = export.getOptions();
		options.put("applyIntelligence", info.applyIntelligence);
		options.put("blockWidth", info.blockWidth);
		options.put("blockHeight", info.blockHeight);
		if (info.dashThemeJSON != null)
		{
			options.put("theme", info.dashThemeJSON);
			options.putOpt("bgColor", info.dashThemeJSON.optString("widgetBGColor", null));
			options.putOpt("fontColor", info.dashThemeJSON.optString("widgetFontColor", null));
		}
		return export(export);
	}

	/** Runs the export on this exporter's engine. */
	protected File export(CustomExport export) throws Exception
	{
		return PhantomExportAPI.getFileResponse(export, info.req);
	}
}
