// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.util;

import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.raz.RAZResource;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.interpretation.Function;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

/** Helpers of the query engine: its settings, column and function kinds. */
public final class RAZUtil
{
	private static final Set<Function> MEASURE_FUNCTIONS = EnumSet.of(Function.COUNT, Function.DISTINCT_COUNT, Function.SUM, Function.MAXIMUM, Function.MINIMUM, Function.AVERAGE,
		Function.STANDARD_DEVIATION, Function.MEDIAN, Function.MODE, Function.VARIANCE, Function.MEASURE);

	private RAZUtil()
	{
	}

	private static boolean isSet(String flag)
	{
		return Boolean.parseBoolean(RAZResource.getDynamicProp(flag));
	}

	/** Whether questions are kept as test cases. */
	public static boolean isNLPReportsInTestingMode()
	{
		return isSet(RAZConstants.TESTING_MODE);
	}

	/** Whether insights are told with the reports made from a question. */
	public static boolean findInsights()
	{
		return isSet(RAZConstants.FIND_INSIGHTS);
	}

	public static boolean doUploadRAZStats()
	{
		return isSet(RAZConstants.UPLOAD_STATS);
	}

	public static boolean doAutoSuggestCallAfterCreateReport()
	{
		return isSet(RAZConstants.AUTOSUGGEST_AFTER_CREATE_REPORT);
	}

	/** Whether tables left out of the query engine still join the others in relations. */
	public static boolean areBlackListedTablesAllowedForRelationship()
	{
		return isSet(RAZConstants.BLACKLISTED_TABLES_IN_RELATIONSHIP);
	}

	/** The tags a test case may have. */
	public static String[] getTestCaseTags()
	{
		String tags = RAZResource.getDynamicProp(RAZConstants.TESTCASE_TAGS);
		return tags == null || tags.trim().isEmpty() ? new String[0] : tags.trim().split("\\s*,\\s*");
	}

	public static boolean isMeasureFunction(Function function)
	{
		return MEASURE_FUNCTIONS.contains(function);
	}

	public static boolean isEntityTypeText(ColumnType columnType)
	{
		return RAZConstants.DIMENSION_TYPE_SET.contains(columnType);
	}

	public static boolean isEntityTypeDate(ColumnType columnType)
	{
		return RAZConstants.DATE_TYPE_SET.contains(columnType);
	}

	public static boolean isEntityTypeMeasure(ColumnType columnType)
	{
		return RAZConstants.MEASURE_TYPE_SET.contains(columnType);
	}

	public static String convertToLowerCase(String text)
	{
		return text.toLowerCase(Locale.ENGLISH);
	}

	/** The entities as an array; none for a null list. */
	public static RAZEntityInfo[] toArray(List<RAZEntityInfo> entities)
	{
		return entities == null ? new RAZEntityInfo[0] : entities.toArray(new RAZEntityInfo[0]);
	}

	/**
	 * The dimensions that best show a table named without a column. The engine here builds no data
	 * model, so it knows no column of the table to offer.
	 */
	public static Dimension[] getBestDimensionsForTable(MetaDataInformation table, Long dbID, HttpServletRequest request)
	{
		return new Dimension[0];
	}

	/** The ZUID of the signed-in user; -1 when no one is signed in. */
	public static Long getUserZUID()
	{
		com.adventnet.iam.User user = com.adventnet.iam.IAMUtil.getCurrentUser();
		return user == null || user.getZUID() == null ? -1L : user.getZUID();
	}
}
