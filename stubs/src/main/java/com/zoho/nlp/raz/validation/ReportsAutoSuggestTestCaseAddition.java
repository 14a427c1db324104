// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.validation;

import javax.servlet.http.HttpServletRequest;

/** Keeps typed questions and their suggestions as test cases, beside the report test cases (autosuggest_DBID.txt). */
public final class ReportsAutoSuggestTestCaseAddition
{
	private ReportsAutoSuggestTestCaseAddition()
	{
	}

	/** Whether the test case was kept. */
	public static boolean addTestCase(String testCaseJSON, Long dbID, HttpServletRequest request)
	{
		return ReportsTestCaseAddition.append("autosuggest_" + dbID + ".txt", testCaseJSON);
	}
}
