// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.util;

import com.zoho.nlp.finder.dbmeta.ColumnType;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Constants of the query engine. */
public final class RAZConstants
{
	public static final String FIND_INSIGHTS = "RAZ_FIND_INSIGHTS";
	public static final String UPLOAD_STATS = "RAZ_UPLOAD_STATS";
	public static final String AUTOSUGGEST_AFTER_CREATE_REPORT = "RAZ_AUTOSUGGEST_AFTER_CREATE_REPORT";
	public static final String TESTING_MODE = "RAZ_TESTING_MODE";
	public static final String BLACKLISTED_TABLES_IN_RELATIONSHIP = "RAZ_BLACKLISTED_TABLES_IN_RELATIONSHIP";
	public static final String TESTCASE_TAGS = "RAZ_TESTCASE_TAGS";

	/** The settings the application may change while it runs (see RAZResource); "true" turns a flag on, tags are comma-separated. */
	public static final String[] DYNAMIC_APPPROPERTIES = {FIND_INSIGHTS, UPLOAD_STATS, AUTOSUGGEST_AFTER_CREATE_REPORT, TESTING_MODE, BLACKLISTED_TABLES_IN_RELATIONSHIP, TESTCASE_TAGS};

	public static final Set<ColumnType> DATE_TYPE_SET = Collections.unmodifiableSet(EnumSet.of(ColumnType.DATE));
	public static final Set<ColumnType> DIMENSION_TYPE_SET = Collections.unmodifiableSet(EnumSet.of(ColumnType.PLAIN, ColumnType.MULTI_LINE, ColumnType.EMAIL, ColumnType.URL, ColumnType.BOOLEAN, ColumnType.GEO));
	public static final Set<ColumnType> MEASURE_TYPE_SET = Collections.unmodifiableSet(EnumSet.of(ColumnType.NUMBER, ColumnType.POSITIVE_NUMBER, ColumnType.DECIMAL_NUMBER, ColumnType.CURRENCY, ColumnType.PERCENT, ColumnType.AUTO));

	private RAZConstants()
	{
	}
}
