package com.zoho.reports.framework.phantomjs;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.phantomjs.export.api.CustomExport;
import com.zoho.sas.container.AppResources;

import java.io.File;

import org.json.JSONObject;

/** The export server this server uses, and the export jobs of charts, widgets and dashboard layouts. */
public class PhantomServerUtil
{
	/** The address of the dedicated export server (setting phantom.server); empty when exports run here. */
	public static String getPhantomServer()
	{
		String server = AppResources.getProperty("phantom.server");
		return server == null ? "" : server.trim();
	}

	/** Whether this server is the dedicated export server (setting phantom.dedicated.server). */
	public static boolean isPhantomServer()
	{
		return "true".equalsIgnoreCase(AppResources.getProperty("phantom.dedicated.server"));
	}

	/** A chart drawn from its JSON model; a map chart takes its geo files. */
	public static CustomExport getCustomExportInfo(String chartJSON, String outputFile, int width, int height, boolean isGeo, JSONObject geoFiles, boolean isWidget)
	{
		JSONObject options = new JSONObject();
		options.put("isGeo", isGeo);
		options.put("isWidget", isWidget);
		if (geoFiles != null)
		{
			options.put("geoFiles", geoFiles);
		}
		return new CustomExport(chartJSON, outputFile, width, height, "ImageChart", options);
	}

	/** A dashboard of the old layout, drawn from its HTML. */
	public static CustomExport getCustomExportInfoForOldDashLayout(String htmlSource, String outputFile)
	{
		return new CustomExport(htmlSource, outputFile, 0, 0, "DashLayoutExport", null);
	}

	/** A dashboard of the new layout, drawn from its layout JSON. */
	public static CustomExport getCustomExportInfoForNewDashLayout(String layoutJSON, String outputFile)
	{
		return new CustomExport(layoutJSON, outputFile, 0, 0, "DashboardLayoutExport", null);
	}

	/** A dashboard's image for a mail body: its images are read from the folder, served at the server's address. */
	public static CustomExport getInlineImageForNewDashLayout(String content, String outputFile, String folderName, String serverPortCtx, String serverPath)
	{
		JSONObject options = new JSONObject();
		options.put("folderName", folderName);
		options.put("serverPortCtx", serverPortCtx);
		options.put("serverPath", serverPath);
		return new CustomExport(content, outputFile, 0, 0, "DashboardLayoutInlineMail", options);
	}

	/** A dashboard widget's chart, in the dashboard's colours and font, as a file. */
	public static File getFileFromCustomExportForWidget(ZDBRequest req, JSONObject jsonData, int width, int height, String outputFile, JSONObject legendValueStyleJSON,
			String bgColor, String widgetFontColor, String themeColor, String dashFontColor, String chartLegendColor, String fontFamily) throws Exception
	{
		JSONObject options = new JSONObject();
		options.put("isWidget", true);
		options.putOpt("legendValueStyle", legendValueStyleJSON);
		options.putOpt("bgColor", bgColor);
		options.putOpt("fontColor", widgetFontColor);
		options.putOpt("themeColor", themeColor);
		options.putOpt("dashFontColor", dashFontColor);
		options.putOpt("legendColor", chartLegendColor);
		options.putOpt("fontFamily", fontFamily);
		return PhantomExportAPI.getFileResponse(new CustomExport(jsonData.toString(), outputFile, width, height, "ImageChart", options), req);
	}
}
