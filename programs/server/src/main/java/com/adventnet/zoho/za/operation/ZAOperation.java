package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.za.ChartContext;

import java.util.Comparator;

/**
 * An operation applied to a column of an analysis view: an aggregate (SUM, COUNT…), a grouping, or
 * a part of a date. OperationUtil keeps one instance per operation code.
 */
public interface ZAOperation
{
	/** The operation's code: the hash of its persisted name. */
	int getOpCode();

	/** The SQL function or keyword the operation applies. */
	String getOperation();

	/** The name under which the operation is stored with a view column. */
	String getPersistedOperation();

	/** The add-on type code of the values the operation yields (CATEGORICAL, NUMBER…). */
	int getAddOnType();

	boolean isAggregate();

	/** An aggregate of dates, such as the earliest date. */
	boolean isDtAggregate();

	boolean isNumeric();

	boolean isValDate();

	boolean isDateAxis();

	boolean isXYSymbol();

	boolean isGeoCol();

	boolean isExprCol();

	/** Whether values are drawn as text for the given graph type and add-on type. */
	boolean isString(int graphType, int addOnType);

	/** 0 for operations that are no part of a date, 1 for date parts of a day or longer, 2 for parts of a day. */
	int getDateType();

	/** How the operation colours a chart: 1 by category, 2 on a continuous scale, 3 not at all. */
	int getClrType();

	/** The sub type of the values' format, such as "POSITIVE_NUMBER" or "PLAIN". */
	String getSubType(boolean dateAsStr);

	/** A model value as the value the chart and its filters use. */
	Object getConvertedValue(Object value, ChartContext ctx);

	/** A value as it is shown for the given group type. */
	Object getDispVal(Object value, int grpType);

	/** A value as it goes into a legend filter. */
	String getLegendFilterVal(Object value);

	/** A value written as text (in a pivot's criteria) back as the value of the operation's kind. */
	Object getOrigValFromString(String value, int opCode) throws Exception;

	/** Columns of a multi-Y chart whose keys are equal are drawn on one axis. */
	String getMultiYMergeKey();

	ZACompUtil.ZAComparator getComparator();

	/** The comparator for the given sort context (such as a pivot header). */
	Comparator getComparator(int sortContext);
}
