// Stand-in for a headless browser export server: it takes the settings; no browser is started.
package com.phantomjs.export.api;

import com.phantomjs.export.server.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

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
}
