package com.zoho.reports.variable;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A workspace's variables: creating, renaming and deleting them, and the forms they take in
 * criteria (${name}) and formulas (V_ and the id).
 */
public class ZRVariableUtil implements ZRVariableConstants
{
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{[^}]*\\}");
	private static final Pattern QUOTED_VARIABLE = Pattern.compile("'\\$\\{([^}]*)\\}'");
	private static final Pattern BARE_VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");
	private static final Pattern MASKED_QUOTED = Pattern.compile("'S\\$_\\{([^}]*)\\}'");
	private static final Pattern MASKED_BARE = Pattern.compile("'\\$_\\{([^}]*)\\}'");
	private static final Pattern VARIABLE_ID = Pattern.compile("\"?V_(\\d+)\"?");

	/** The data types whose values compare as text. */
	public static void addAllStringDataTypesIntoArrayList(ArrayList<String> list)
	{
		for (String type : new String[] {"PLAIN", "MULTI_LINE", "EMAIL", "URL", "AUTO_NUMBER", "LOOKUP", "CHAR", "VARCHAR", "TEXT"})
		{
			list.add(type);
		}
	}

	public static void addSystemVariablesIntoArrayList(ArrayList<String> list)
	{
		list.add(SYSTEM_LOGIN_EMAIL);
		list.add(SYSTEM_LOGIN_FULLNAME);
		list.add(SYSTEM_LOGIN_FIRSTNAME);
		list.add(SYSTEM_LOGIN_LASTNAME);
	}

	/**
	 * Makes the variables in a criteria parse as text: '${x}' becomes 'S$_{x}' and a bare ${x}
	 * becomes '$_{x}'. unmaskVariableInParseCriteria turns them back.
	 */
	public static String maskVariableInParseCriteria(String criteria)
	{
		if (criteria == null || !criteria.contains("${"))
		{
			return criteria;
		}
		String masked = QUOTED_VARIABLE.matcher(criteria).replaceAll("'S\\$_{$1}'");
		return BARE_VARIABLE.matcher(masked).replaceAll("'\\$_{$1}'");
	}

	public static String unmaskVariableInParseCriteria(String criteria)
	{
		if (criteria == null || !criteria.contains("$_{"))
		{
			return criteria;
		}
		String unmasked = MASKED_QUOTED.matcher(criteria).replaceAll("'\\${$1}'");
		return MASKED_BARE.matcher(unmasked).replaceAll("\\${$1}");
	}

	/** The first variable (${name}) in the text, marks included; null when there is none. */
	public static String getVariableName(String text)
	{
		if (text == null)
		{
			return null;
		}
		Matcher m = VARIABLE.matcher(text);
		return m.find() ? m.group() : null;
	}

	/**
	 * Puts in the expression, for each variable named by V_ and its id, the variable's value for
	 * the user (else the organization's default) as a literal; a variable without one stands for
	 * all values and becomes 1.
	 */
	public static String replaceVarIdWithItsValue(String expr, ZDBRequest req, Long dbId) throws Exception
	{
		if (expr == null || !expr.contains(VARIABLE_ID_PREFIX))
		{
			return expr;
		}
		ZRDBVarInfo info = ZDBCacheAPI.getDBConfig(dbId, req).getZRDBVarInfo();
		Matcher m = VARIABLE_ID.matcher(expr);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String varName = info.getVariableNameFromVariableID(Long.valueOf(m.group(1)));
			if (varName == null)
			{
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
				continue;
			}
			List<String> values = info.getValueListOfVariable(varName, req.getZUID(), req.getZAID());
			if (values.isEmpty())
			{
				values = info.getDefaultValueListOfVariable(varName, req.getZAID());
			}
			String literal = "1";
			if (!values.isEmpty() && !ALL_VALUE.equals(values.get(0)))
			{
				String value = values.get(0);
				literal = value.matches("-?\\d+(\\.\\d+)?") ? value : "'" + EscapeUtil.escSplCharsAsSQL(value) + "'";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(literal));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static void checkName(Long dbId, Long varId, String varName, ZDBRequest req) throws Exception
	{
		Long existing = ZDBCacheAPI.getDBConfig(dbId, req).getZRDBVarInfo().getVariableIdFromVariableName(varName);
		if (varName == null || varName.trim().isEmpty() || varName.contains("}") || (existing != null && !existing.equals(varId)))
		{
			throw new ZDBException(ZRVariableErrors.UNAUTHORIZED_VAR_ACTION, null, null, dbId);
		}
	}

	/** Adds a variable to the workspace and returns its id. */
	public static Long createVariable(Long dbId, String varName, ZDBRequest req) throws Exception
	{
		checkName(dbId, null, varName, req);
		SQLQueryAPI.executeUpdate("ZRInsertVariable", new Object[][] {{"DBID", dbId}, {"VARNAME", varName}}, null);
		Long varId = ((Number) SQLQueryAPI.getFirstValue("ZRGetVariableId", new Object[][] {{"DBID", dbId}, {"VARNAME", varName}}, null)).longValue();
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		return varId;
	}

	public static void editVariableName(Long dbId, Long varId, String varName, ZDBRequest req) throws Exception
	{
		checkName(dbId, varId, varName, req);
		if (SQLQueryAPI.executeUpdate("ZRRenameVariable", new Object[][] {{"DBID", dbId}, {"VARID", varId}, {"VARNAME", varName}}, null) == 0)
		{
			throw new ZDBException(ZRVariableErrors.UNAUTHORIZED_VAR_ACTION, null, null, dbId);
		}
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}

	/**
	 * Deletes the variables with their values. A variable that aggregate formulas use is kept
	 * unless deleteFC is set: then the result lists, under FORMULAS, each such variable with the
	 * formulas using it, and nothing is deleted. Null when the variables were deleted.
	 */
	public static HashMap<String, HashMap<String, ArrayList<String>>> deleteVariables(Long dbId, Long[] varIds, boolean deleteFC, ZDBRequest req) throws Exception
	{
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		HashMap<String, ArrayList<String>> varNameVsFormulas = new HashMap<>();
		for (Long varId : varIds)
		{
			String varName = dbConfig.getZRDBVarInfo().getVariableNameFromVariableID(varId);
			if (varName == null)
			{
				throw new ZDBException(ZRVariableErrors.UNAUTHORIZED_VAR_ACTION, null, null, dbId);
			}
			String sql = SQLQueryAPI.getSQLString("ZRVarInAllAggForm", new Object[][] {{"VAR_ID", varId}}, true);
			ArrayList<Object> formulas = SQLQueryAPI.getAsList(sql, 1, null);
			if (!formulas.isEmpty())
			{
				ArrayList<String> ids = new ArrayList<>();
				for (Object formula : formulas)
				{
					ids.add(String.valueOf(formula));
				}
				varNameVsFormulas.put(varName, ids);
			}
		}
		if (!varNameVsFormulas.isEmpty() && !deleteFC)
		{
			HashMap<String, HashMap<String, ArrayList<String>>> result = new HashMap<>();
			result.put("FORMULAS", varNameVsFormulas);
			return result;
		}
		for (Long varId : varIds)
		{
			ZRVariableAPI.deleteAllValuesOfVariable(varId, dbId, req);
			SQLQueryAPI.executeUpdate("ZRDeleteVariable", new Object[][] {{"DBID", dbId}, {"VARID", varId}}, null);
		}
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
		return null;
	}
}
