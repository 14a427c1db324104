package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The test engine's reference files and the upload of the test results: the results (CSV) are
 * imported through the server's import API into the results table, at the URL set as
 * qa.tcsresult.importurl.
 */
public class TestEngine {

	private static final Logger LOGGER = Logger.getLogger(TestEngine.class.getName());

	/** The reference file; a missing one is reported as a mismatch. */
	public static File getRefFile(String refDir, String fileName, StringBuilder errorMsgBuf) throws Exception
	{
		return getRefFile(refDir, fileName, errorMsgBuf, true);
	}

	/** The reference file; with throwIfMissing false a missing file is left for the caller to report. */
	public static File getRefFile(String refDir, String fileName, StringBuilder errorMsgBuf, boolean throwIfMissing) throws Exception
	{
		File refFile = new File(refDir + "/" + fileName);
		if(throwIfMissing && !refFile.exists())
		{
			errorMsgBuf.append(" , ").append("REFERENCE_IMAGE_NOT_GIVEN");
			throw new ZDBException(ZAImageChecker.IMAGE_INFO_MISMATCH, new Object[]{errorMsgBuf.toString()}, null);
		}
		return refFile;
	}

	/** Adds the results to the history of runs. */
	public static void importTblDataAppend(StringBuilder data) throws Exception
	{
		importTblData(data, "APPEND", null); // No I18N
	}

	/** Updates each test case's last result (matched on TESTCASEID), adding new test cases. */
	public static void importTblDataUpdateadd(StringBuilder data) throws Exception
	{
		importTblData(data, "UPDATEADD", "TESTCASEID"); // No I18N
	}

	private static void importTblData(StringBuilder data, String importType, String matchingCols) throws Exception
	{
		StringBuilder body = new StringBuilder();
		body.append("ZOHO_ACTION=IMPORT&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0"); // No I18N
		body.append("&ZOHO_AUTO_IDENTIFY=true&ZOHO_ON_IMPORT_ERROR=SETCOLUMNEMPTY&ZOHO_CREATE_TABLE=false"); // No I18N
		body.append("&ZOHO_IMPORT_TYPE=").append(importType); // No I18N
		if(matchingCols != null)
		{
			body.append("&ZOHO_MATCHING_COLUMNS=").append(URLEncoder.encode(matchingCols, "UTF-8")); // No I18N
		}
		body.append("&ZOHO_IMPORT_DATA=").append(URLEncoder.encode(data.toString(), "UTF-8")); // No I18N

		HttpURLConnection conn = (HttpURLConnection) new URL(ZDBGlobalSettings.get("qa.tcsresult.importurl")).openConnection(); // No I18N
		conn.setRequestMethod("POST"); // No I18N
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // No I18N
		try(OutputStream os = conn.getOutputStream())
		{
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = conn.getResponseCode();
		InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		String response = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
		conn.disconnect();
		if(status >= 400)
		{
			throw new IOException("Import of the test results (" + importType + ") failed with " + status + ": " + response); // No I18N
		}
		LOGGER.log(Level.INFO, "Test results imported ({0})", importType); // No I18N
	}
}
