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
import java.util.Properties;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

public class CustomExportUtil
{
	private static final Logger LOGGER = Logger.getLogger(CustomExportUtil.class.getName());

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
	 * the options give them; any other format gets the content as it is. No page is drawn; the content is logged (FINE).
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
		else
		{
			Files.write(file.toPath(), (export.getContent() == null ? "" : export.getContent()).getBytes(StandardCharsets.UTF_8));
		}
		return file;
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
