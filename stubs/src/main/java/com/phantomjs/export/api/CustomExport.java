// Stand-in for a headless browser export server: one export job, the page content and where its output goes.
package com.phantomjs.export.api;

import org.json.JSONObject;

/** An export: the content (chart JSON or page HTML), the output file (its extension gives the format), the size and the options. */
public class CustomExport
{
	private final String content;
	private final String outputFile;
	private final int width;
	private final int height;
	private final String exportType;
	private final JSONObject options;

	public CustomExport(String content, String outputFile, int width, int height, String exportType, JSONObject options)
	{
		this.content = content;
		this.outputFile = outputFile;
		this.width = width;
		this.height = height;
		this.exportType = exportType;
		this.options = options == null ? new JSONObject() : options;
	}

	public String getContent()
	{
		return content;
	}

	public String getOutputFile()
	{
		return outputFile;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public String getExportType()
	{
		return exportType;
	}

	public JSONObject getOptions()
	{
		return options;
	}
}
