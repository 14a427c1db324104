package com.adventnet.zoho.za.expr;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.operation.AggregateOperation;
import com.adventnet.zoho.za.operation.ZAQueryCol;
import com.adventnet.zoho.za.operation.ZAQueryIP;
import com.singularsys.jep.Jep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * A view formula: an expression over the other columns of a chart, worked out per row after the
 * query. The stored expression names a column as the variable vc_ID (the ID of its
 * ZAViewColInst row); shown to the user, a column is "N. name" (its position on the data axes) and,
 * in a saved copy of the view, "instKey. name".
 */
public class ZAExprAggrOperation extends AggregateOperation
{
	/** The value of a column that is empty in a row. */
	public static final Object NULLOBJ = new Object()
	{
		public String toString()
		{
			return "NULL";
		}
	};

	/** The operators an expression may use. */
	public static final ArrayList<String> ALLOWEDOPER = new ArrayList<String>(Arrays.asList("+", "-", "*", "/", "%", "^", "(", ")", ","));

	/** "key. name" in double quotes: a column reference as the user writes it. */
	private static final Pattern QUOTED_REF = Pattern.compile("\"([^.\"]+)\\.[^\"]*\"");
	/** vc_ID: a column as a variable of the expression. */
	private static final Pattern VAR_REF = Pattern.compile("vc_(-?\\d+)");

	public ZAExprAggrOperation(String operation)
	{
		super(operation, "VIEWFORMULA");
	}

	public boolean isExprCol()
	{
		return true;
	}

	/** The columns are worked out after the query, so the query only carries a place for them. */
	public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception
	{
		return new ZAQueryCol("NULL");
	}

	/** A parser for the report's view formulas. */
	public static Jep getCustomisedJepForReportFormula()
	{
		return new Jep();
	}

	/**
	 * A saved expression ("instKey. name" references) as a stored one: instKeyMap gives a saved key's
	 * key in this view, and cidMapping that key's (as a number) column instance ID.
	 */
	public static StringBuilder getConvFormulaFromFormula(String formula, HashMap<String, String> instKeyMap, Map cidMapping)
	{
		StringBuilder sb = new StringBuilder();
		Matcher m = QUOTED_REF.matcher(formula);
		int pos = 0;
		while (m.find())
		{
			sb.append(formula, pos, m.start());
			String key = instKeyMap.get(m.group(1).trim());
			Object id = key == null ? null : cidMapping.get(Integer.valueOf(key));
			sb.append(id == null ? m.group() : "vc_" + id);
			pos = m.end();
		}
		return sb.append(formula.substring(pos));
	}

	/**
	 * The stored expression of the column vci as its shown form (element 0) and its saved form
	 * (element 1), each a list of pieces; vcNames and instVcNames give each referenced column's shown
	 * and saved reference. vcInstVsExprs gains, for each referenced column, the name of this one.
	 */
	public static ArrayList<Object> parseViewCols(Row vci, String expr, HashMap<Long, String> vcNames, HashMap<Long, String> instVcNames, HashMap<Long, HashSet<String>> vcInstVsExprs)
	{
		ArrayList<String> shown = new ArrayList<String>();
		ArrayList<String> saved = new ArrayList<String>();
		Matcher m = VAR_REF.matcher(expr);
		int pos = 0;
		while (m.find())
		{
			String text = expr.substring(pos, m.start());
			shown.add(text);
			saved.add(text);
			Long id = Long.valueOf(m.group(1));
			shown.add(vcNames.containsKey(id) ? vcNames.get(id) : m.group());
			saved.add(instVcNames.containsKey(id) ? instVcNames.get(id) : m.group());
			HashSet<String> dependents = vcInstVsExprs.get(id);
			if (dependents == null)
			{
				dependents = new HashSet<String>();
				vcInstVsExprs.put(id, dependents);
			}
			dependents.add(String.valueOf(vci.get(16)));
			pos = m.end();
		}
		String rest = expr.substring(pos);
		shown.add(rest);
		saved.add(rest);
		ArrayList<Object> result = new ArrayList<Object>();
		result.add(shown);
		result.add(saved);
		return result;
	}

	/**
	 * Checks an expression as the user writes it ("N. name" for the N-th column of the data axes)
	 * and gives it in its saved form ("instKey. name") with the list of the instance keys it uses;
	 * dataAxisVsInstkeyMap holds the instance key of each data axis column in order.
	 */
	public static String[] validateExpression(String formula, JSONArray dataAxisVsInstkeyMap) throws Exception
	{
		StringBuilder expr = new StringBuilder();
		StringBuilder check = new StringBuilder();
		ArrayList<String> keys = new ArrayList<String>();
		Matcher m = Pattern.compile("\"(\\d+)\\.([^\"]*)\"").matcher(formula);
		int pos = 0;
		while (m.find())
		{
			String between = formula.substring(pos, m.start());
			expr.append(between);
			check.append(between);
			int idx = Integer.parseInt(m.group(1));
			if (idx < 1 || idx > dataAxisVsInstkeyMap.length())
			{
				throw new IllegalArgumentException("Unknown column " + m.group());
			}
			String instKey = dataAxisVsInstkeyMap.get(idx - 1).toString();
			expr.append('"').append(instKey).append('.').append(m.group(2)).append('"');
			check.append("vc_").append(idx);
			if (!keys.contains(instKey))
			{
				keys.add(instKey);
			}
			pos = m.end();
		}
		String rest = formula.substring(pos);
		expr.append(rest);
		check.append(rest);
		getCustomisedJepForReportFormula().parse(check.toString());
		return new String[] { expr.toString(), String.join(",", keys) };
	}
}
