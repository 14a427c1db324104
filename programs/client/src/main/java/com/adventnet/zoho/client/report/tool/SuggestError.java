package com.adventnet.zoho.client.report.tool;

import com.adventnet.zoho.client.report.ServerException;

/**
 * Tells the user what to check after an error of the upload tools, from the stage the error came
 * in: the database connection, the queries file, or the upload.
 */
public class SuggestError
{
	public static final int ERROR_ON_DB = 1;
	public static final int ERROR_ON_UPLOAD = 2;
	public static final int ERROR_ON_PARSE_XML = 3;

	public static boolean errOnDBCon = false;
	public static boolean errOnParseXML = false;
	public static boolean errOnUpload = false;
	/** "DBCONSOLE" when the tool runs from the console: suggestions are printed as well as logged. */
	public static String mode;
	public static String supportMailId;

	private static String database;
	private static String hostName;
	private static String port;
	private static String uploadConfFile;
	private static String connParamFile;
	private static String impConfFile;
	private static String dbOwnerEmailId;

	public static void initVar(String database, String hostName, String port, String uploadConfFile, String connParamFile, String impConfFile, String dbOwnerEmailId)
	{
		SuggestError.database = database;
		SuggestError.hostName = hostName;
		SuggestError.port = port;
		SuggestError.uploadConfFile = uploadConfFile;
		SuggestError.connParamFile = connParamFile;
		SuggestError.impConfFile = impConfFile;
		SuggestError.dbOwnerEmailId = dbOwnerEmailId;
	}

	public static void initVar(String database, String hostName, String port, String uploadConfFile, String connParamFile, String impConfFile)
	{
		initVar(database, hostName, port, uploadConfFile, connParamFile, impConfFile, null);
	}

	/**
	 * The suggestion for the stage whose flag is set, if any.
	 */
	public static void printAndLogSug(Throwable th, Rebrand rebrand, CSVUploader.ErrorLog el)
	{
		printAndLogSug(th, rebrand, el, errOnDBCon ? ERROR_ON_DB : errOnParseXML ? ERROR_ON_PARSE_XML : errOnUpload ? ERROR_ON_UPLOAD : -1);
	}

	public static void printAndLogSug(Throwable th, Rebrand rebrand, CSVUploader.ErrorLog el, int exceptionType)
	{
		String sug = getSuggestion(th, exceptionType);
		if (sug == null)
		{
			return;
		}
		if (supportMailId != null && !supportMailId.isEmpty())
		{
			sug += "\nIf the problem persists, write to " + supportMailId + ".";
		}
		sug = rebrand.replaceWithProdName("Suggestion :: " + sug + "\n");
		if ("DBCONSOLE".equals(mode))
		{
			System.out.println(sug);
		}
		el.logError(sug);
	}

	static String getSuggestion(Throwable th, int exceptionType)
	{
		switch (exceptionType)
		{
			case ERROR_ON_DB:
				return "Check that the database " + database + " on " + hostName + ":" + port + " is running and reachable, and that the connection settings in " + connParamFile + " and the queries in " + impConfFile + " are right.";
			case ERROR_ON_PARSE_XML:
				return "Check that " + impConfFile + " is well-formed XML with one Query element per upload.";
			case ERROR_ON_UPLOAD:
				String sug = "Check the user email address, the authentication settings and REPORT_SERVER_URL in " + uploadConfFile + ", and that the workspace and table named in " + impConfFile + " exist" + (dbOwnerEmailId != null ? " for " + dbOwnerEmailId : "") + ".";
				return th instanceof ServerException ? "The server refused the upload (error " + ((ServerException) th).getErrorCode() + "). " + sug : sug;
			default:
				return null;
		}
	}
}
