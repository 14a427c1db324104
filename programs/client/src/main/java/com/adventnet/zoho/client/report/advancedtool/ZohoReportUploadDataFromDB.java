package com.adventnet.zoho.client.report.advancedtool;

import com.adventnet.zoho.client.report.tool.Rebrand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Starts the advanced upload tool: reads the settings files named by the CONFFILE and
 * CONN_PARAMS_FILE system properties under TOOLHOME, takes the credentials from the command line
 * or the settings, runs AdvancedUploader and ends when every upload is over.
 */
public class ZohoReportUploadDataFromDB
{
	public static final Logger LOGGER = Logger.getLogger(ZohoReportUploadDataFromDB.class.getName());
	/** The upload log: logs/uploadlog.txt under TOOLHOME once the tool runs. */
	public static Writer logWriter = new PrintWriter(System.out) {
		public void close()
		{
			flush();
		}
	};

	public static void main(String[] args) throws Exception
	{
		// Errors can be reported before the settings name the product.
		AdvancedUploader.rebrand = new Rebrand(new Properties());
		File logFile = new File(System.getProperty("TOOLHOME"), "logs" + File.separator + "uploadlog.txt");
		logFile.getParentFile().mkdirs();
		logWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);

		AdvancedUploader uploader = new AdvancedUploader();
		Properties sysProperties = uploader.getSystemProperties();
		String toolHome = sysProperties.getProperty("user.dir") + File.separator;
		Properties commonProperties = uploader.getPropertiesFromFile(toolHome + sysProperties.getProperty("CONFFILE"));
		Properties dbProperties = uploader.getPropertiesFromFile(toolHome + sysProperties.getProperty("CONN_PARAMS_FILE"));
		if (commonProperties == null || dbProperties == null)
		{
			AdvancedUploader.quitAbnormally();
		}
		uploader.getCommandLineArgs(args, commonProperties);
		uploader.startUpload(sysProperties, commonProperties, dbProperties);
		while (!StatusThread.isRunOver() && !AdvancedUploader.needToExit)
		{
			Thread.sleep(500);
		}
		if (AdvancedUploader.errorOccurred)
		{
			AdvancedUploader.quitAbnormally();
		}
		AdvancedUploader.quitNormally();
	}
}
