package com.zoho.reports.framework.phantomjs;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.phantomjs.export.api.CustomExport;
import com.phantomjs.export.api.CustomExportUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs export jobs on the export server and hands back their output. */
public class PhantomExportAPI implements ExportErrorCodes
{
	private static final Logger LOGGER = Logger.getLogger(PhantomExportAPI.class.getName());

	/** The job's output file; EXPORT_SERVER_FAILED when the server writes none. */
	public static File getFileResponse(CustomExport export, ZDBRequest req) throws Exception
	{
		long start = System.currentTimeMillis();
		File file;
		try
		{
			file = CustomExportUtil.export(export);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Export of " + export.getExportType() + " failed", e); // No I18N
			throw new ZDBException(EXPORT_SERVER_FAILED, null, null);
		}
		if (file == null || !file.isFile())
		{
			throw new ZDBException(EXPORT_SERVER_FAILED, null, null);
		}
		LOGGER.log(Level.INFO, "{0} exported in {1} ms", new Object[] {export.getExportType(), System.currentTimeMillis() - start});
		return file;
	}

	/** The job's output as text (an HTML page, for instance); the output file is removed. */
	public static String getStringResponse(CustomExport export, String content, String outputFile, ZDBRequest req) throws Exception
	{
		File file = getFileResponse(export, req);
		try
		{
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		finally
		{
			file.delete();
		}
	}
}
