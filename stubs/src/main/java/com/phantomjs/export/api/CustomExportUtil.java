// Stand-in for a headless browser export server: it takes the settings and writes plain output; no browser is started.
package com.phantomjs.export.api;

import com.phantomjs.export.server.ServerConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

import org.json.JSONObject;

public class CustomExportUtil
{
	private static final Logger LOGGER = Logger.getLogger(CustomExportUtil.class.getName());
	/** The pixels of a unit of a dashboard layout's grid. */
	private static final int UNIT = 15;

	/** Reads the settings file, when there is one, then the given properties over it, into the server's settings. */
	public static void startCustomExport(Properties props, String fileLocation) throws IOException
	{
		Properties settings = new Properties();
		File file = fileLocation == null ? null : new File(fileLocation);
		if (file != null && file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				settings.load(in);
			}
		}
		settings.putAll(props);
		ServerConfig.resetProps(settings);
		LOGGER.info("Custom export settings taken; pool size " + ServerConfig.poolsize + ", ports from " + ServerConfig.getProperty("MINPORTRANGE"));
	}

	/**
	 * Writes the export's output file: an image format (png, jpg, jpeg, gif) gets a canvas of the
	 * export's size (800 x 600 when none is given) in its background colour with its title, where
	 * the options give them; a dashboard layout's page (DashboardLayoutExport) gets its blocks laid
	 * out (see layoutPage); any other format gets the content as it is. No page is drawn; the content is logged (FINE).
	 */
	public static File export(CustomExport export) throws IOException
	{
		LOGGER.fine(() -> "Export " + export.getExportType() + " to " + export.getOutputFile() + ": " + export.getContent());
		File file = new File(export.getOutputFile());
		if (file.getParentFile() != null)
		{
			file.getParentFile().mkdirs();
		}
		String name = file.getName().toLowerCase();
		String format = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
		if (format.matches("png|jpg|jpeg|gif"))
		{
			int width = export.getWidth() > 0 ? export.getWidth() : 800;
			int height = export.getHeight() > 0 ? export.getHeight() : 600;
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(parseColor(export.getOptions().optString("bgColor", null), Color.WHITE));
			g.fillRect(0, 0, width, height);
			g.setColor(parseColor(export.getOptions().optString("fontColor", null), Color.BLACK));
			String title = export.getOptions().optString("title", "");
			if (!title.isEmpty())
			{
				g.drawString(title, 10, 20);
			}
			g.dispose();
			ImageIO.write(image, format.equals("jpeg") ? "jpg" : format, file);
		}
		else if ("DashboardLayoutExport".equals(export.getExportType()))
		{
			Files.write(file.toPath(), layoutPage(new JSONObject(export.getContent()).getJSONObject("layoutJson")).getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			Files.write(file.toPath(), (export.getContent() == null ? "" : export.getContent()).getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * The layout's page: the dashboard's title, description and filters when included, then each
	 * block placed by its grid place and size (UNIT pixels a unit) with its title and content; a
	 * view drawn as a grid gets the marker GridSplitConfigId#configId#. The block sizes under their
	 * config ids (width, height, isWidgetChart) follow in a dashboard-configjson block.
	 */
	private static String layoutPage(JSONObject dashboard)
	{
		StringBuilder page = new StringBuilder();
		for (String part : new String[] {"title", "desc", "ufcrit"})
		{
			page.append("true".equals(dashboard.optString("include" + part)) ? dashboard.optString(part.equals("ufcrit") ? "ufCritContent" : part + "Content") : "");
		}
		JSONObject layout = dashboard.getJSONObject("layout");
		List<JSONObject> blocks = new ArrayList<>();
		layout.keySet().forEach(key -> blocks.add(layout.getJSONObject(key)));
		blocks.sort(Comparator.comparingInt((JSONObject b) -> b.optInt("y")).thenComparingInt(b -> b.optInt("x")));
		JSONObject sizes = new JSONObject();
		int bottom = 0;
		StringBuilder placed = new StringBuilder();
		for (JSONObject block : blocks)
		{
			int width = block.optInt("width") * UNIT, height = block.optInt("height") * UNIT;
			bottom = Math.max(bottom, (block.optInt("y") + block.optInt("height")) * UNIT);
			String title = block.optString("title", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			placed.append("<div class='ZDBDSElemPar' viewtype='").append(block.optString("viewType")).append("' style='position:absolute;overflow:hidden;left:").append(block.optInt("x") * UNIT)
					.append("px;top:").append(block.optInt("y") * UNIT).append("px;width:").append(width).append("px;height:").append(height).append("px;'>")
					.append(title.isEmpty() ? "" : "<div class='ZDBDSElemTitle'>" + title + "</div>").append(block.optString("content", ""));
			boolean view = block.has("viewId") && !block.optBoolean("deleted"), widget = "WIDGET".equalsIgnoreCase(block.optString("viewType"));
			if (view && !widget && (!"AnalysisView".equals(block.optString("viewType")) || "true".equals(block.optString("isTablechart"))))
			{
				placed.append("GridSplitConfigId#").append(block.get("configId")).append('#');
			}
			placed.append("</div>");
			sizes.put(String.valueOf(block.get("configId")), new JSONObject().put("width", width).put("height", height).put("isWidgetChart", widget));
		}
		page.append("<div class='dashboardLayout' style='position:relative;height:").append(bottom).append("px;'>").append(placed).append("</div>");
		return page.append("<dashboard-configjson>").append(sizes).append("</dashboard-configjson>").toString();
	}

	private static Color parseColor(String value, Color fallback)
	{
		try
		{
			return value == null || value.isEmpty() ? fallback : Color.decode(value);
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}
}
