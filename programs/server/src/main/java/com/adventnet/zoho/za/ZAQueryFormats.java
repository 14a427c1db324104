package com.adventnet.zoho.za;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL fragments with ${NAME} place holders. parse splits a template once into its literal text and
 * the names of its place holders; format fills the names in.
 */
public class ZAQueryFormats
{
	/** A place holder of a parsed template. */
	private static final class Var
	{
		final String name;

		Var(String name)
		{
			this.name = name;
		}
	}

	/** The template as literal strings and place holders, in order. */
	public static Object[] parse(String template)
	{
		List<Object> parts = new ArrayList<Object>();
		int pos = 0;
		while (pos < template.length())
		{
			int start = template.indexOf("${", pos);
			int end = start < 0 ? -1 : template.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				parts.add(template.substring(pos));
				break;
			}
			if (start > pos)
			{
				parts.add(template.substring(pos, start));
			}
			parts.add(new Var(template.substring(start + 2, end)));
			pos = end + 1;
		}
		return parts.toArray();
	}

	/** Fills a parsed template from {name, value} pairs. */
	public static String format(Object[] format, Object[][] values)
	{
		Map<Object, Object> map = new HashMap<Object, Object>();
		for (Object[] pair : values)
		{
			map.put(pair[0], pair[1]);
		}
		return format(format, map);
	}

	/** Fills a parsed template from a map of names to values; an unknown name is an error. */
	public static String format(Object[] format, Map values)
	{
		StringBuilder sb = new StringBuilder();
		for (Object part : format)
		{
			if (part instanceof Var)
			{
				String name = ((Var) part).name;
				if (!values.containsKey(name))
				{
					throw new IllegalArgumentException("No value for ${" + name + "}");
				}
				sb.append(values.get(name));
			}
			else
			{
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/** A text column compared byte by byte, so that groups differ in case. */
	public static final Object[] BINARY_FORMAT = parse("BINARY ${COLUMN}");
	/** PostgreSQL already tells groups apart by case: the column as it is, so that its value can be selected beside the group. */
	public static final Object[] BINARY_FORMAT_PGSQL = parse("${COLUMN}");
	/** Remote databases take the column as it is. */
	public static final Object[] BINARY_FORMAT_REM = parse("${COLUMN}");

	/** A boolean column against true or false. */
	public static final Object[] BOOLEAN_EQUAL = parse("${COL} = ${VAL}");
	/** A boolean column against a condition such as " = 1 " or " is NULL ". */
	public static final Object[] BOOL_EQUAL = parse("(${COL}${VAL})");
	/** A boolean column within a range given as two conditions. */
	public static final Object[] BOOL_RANGE = parse("((${COL}${FIRSTVAL}) or (${COL}${SECONDVAL}))");

	// Week numbering where week 1 holds the first day of the (fiscal) year and a week starts on
	// WEEKSTARTDAY (1 Sunday … 7 Saturday). YS is the first day of the year that holds the date.
	private static final String DT = "${FROMUNIXCOLNAME}";
	private static final String YS = "MAKEDATE(YEAR(" + DT + "),1)";
	private static final String FYS = "if(MONTH(" + DT + ")>=${STARTMONTH}, STR_TO_DATE(concat(YEAR(" + DT + "),'-',${STARTMONTH},'-01'),'%Y-%m-%d'), STR_TO_DATE(concat(YEAR(" + DT
			+ ")-1,'-',${STARTMONTH},'-01'),'%Y-%m-%d'))";
	private static final String FY = "(YEAR(" + FYS + ")+if(${STARTMONTH}>1,1,0))";

	private static String weekNo(String yearStart)
	{
		return "(FLOOR((DATEDIFF(" + DT + "," + yearStart + ")+((DAYOFWEEK(" + yearStart + ")-${WEEKSTARTDAY}+7)%7))/7)+1)";
	}

	private static String weekStart(String yearStart)
	{
		return "GREATEST(" + yearStart + ", date_add(date(" + DT + "), INTERVAL ((${WEEKSTARTDAY}-7-DAYOFWEEK(" + DT + "))%7) DAY))";
	}

	private static String weekEnd(String yearStart)
	{
		return "LEAST(date_add(" + yearStart + ", INTERVAL 1 YEAR) - INTERVAL 1 DAY, date_add(date(" + DT + "), INTERVAL (((${WEEKSTARTDAY}-7-DAYOFWEEK(" + DT + "))%7)+6) DAY))";
	}

	/** year*100 + week. */
	public static final Object[] JAN1WEEK1MODE_WEEKANDYEAR_QUERY = parse("(YEAR(" + DT + ")*100+" + weekNo(YS) + ")");
	public static final Object[] JAN1WEEK1MODE_WEEKANDYEAR_FISCAL_QUERY = parse("(" + FY + "*100+" + weekNo(FYS) + ")");

	/** The week as the range of its days, e.g. "29 Dec 2013 - 04 Jan 2014", cut at the year's ends. */
	public static final Object[] JAN1WEEK1MODE_WEEKANDYEAR_LONGWEEK_SEARCH_QUERY = parse(
			"concat(date_format(" + weekStart(YS) + ",'%d %b %Y'),' - ',date_format(" + weekEnd(YS) + ",'%d %b %Y'))");
	public static final Object[] JAN1WEEK1MODE_WEEKANDYEAR_LONGWEEK_SEARCH_FISCAL_QUERY = parse(
			"concat(date_format(" + weekStart(FYS) + ",'%d %b %Y'),' - ',date_format(" + weekEnd(FYS) + ",'%d %b %Y'))");
}
