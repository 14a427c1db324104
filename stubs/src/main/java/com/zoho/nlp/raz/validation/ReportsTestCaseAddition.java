// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.validation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps questions and the reports made from them as test cases of the query engine: one JSON line
 * each, in nlp_testcases/reports_DBID.txt under the server home (the working folder without one).
 */
public final class ReportsTestCaseAddition
{
	private static final Logger LOGGER = Logger.getLogger(ReportsTestCaseAddition.class.getName());

	private ReportsTestCaseAddition()
	{
	}

	/** Whether the test case was kept. */
	public static boolean addTestCase(String testCaseJSON, Long dbID, HttpServletRequest request)
	{
		return append("reports_" + dbID + ".txt", testCaseJSON);
	}

	static synchronized boolean append(String fileName, String testCaseJSON)
	{
		File dir = new File(System.getProperty("server.home", "."), "nlp_testcases");
		try
		{
			Files.createDirectories(dir.toPath());
			Files.write(new File(dir, fileName).toPath(), (testCaseJSON.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return true;
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Could not keep the test case", e);
			return false;
		}
	}
}
