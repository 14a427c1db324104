package com.zoho.reports.variable;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The values of a workspace's variables. */
public class ZRVariableAPI implements ZRVariableConstants
{
	/**
	 * Adds the values, value i with organization zaIds[i] and the users emails[i] (a group given
	 * by its id); a value for nobody is the organization's default.
	 */
	public static void addValuesForVariable(Long dbId, Long varId, List<String> values, List<String> zaIds, List<ArrayList<String>> emails, ZDBRequest req) throws Exception
	{
		for (int i = 0; i < values.size(); i++)
		{
			SQLQueryAPI.executeUpdate("ZRInsertVariableValue", new Object[][] {{"VARID", varId}, {"VALUE", values.get(i)}, {"ZAID", zaIds.get(i)}}, null);
			Long valueId = ((Number) SQLQueryAPI.getFirstValue("ZRGetLastVariableValueId", new Object[][] {{"VARID", varId}}, null)).longValue();
			for (String email : emails.get(i))
			{
				SQLQueryAPI.executeUpdate("ZRInsertVariableValueEmail", new Object[][] {{"VALUEID", valueId}, {"EMAIL", email}}, null);
			}
		}
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}

	/** Whether none of the values (JSON: Values, each with Value, Emails and Zaid) is a default, listed for nobody. */
	public static boolean checkIfDefaultValMissing(String jsonValues)
	{
		JSONArray values = new JSONObject(jsonValues).getJSONArray("Values");
		for (int i = 0; i < values.length(); i++)
		{
			if (values.getJSONObject(i).getJSONArray("Emails").length() == 0)
			{
				return false;
			}
		}
		return true;
	}

	public static void deleteAllValuesOfVariable(Long varId, Long dbId, ZDBRequest req) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRDeleteVariableValueEmails", new Object[][] {{"VARID", varId}}, null);
		SQLQueryAPI.executeUpdate("ZRDeleteVariableValues", new Object[][] {{"VARID", varId}}, null);
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}

	/** Removes the deleted groups from the users that the workspace's variable values are listed for. */
	public static void removeDeletedGroupVarValues(Long dbId, Long[] groupIds, ZDBRequest req) throws Exception
	{
		String[] ids = new String[groupIds.length];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = String.valueOf(groupIds[i]);
		}
		if (ids.length > 0 && SQLQueryAPI.executeUpdate("ZRDeleteVariableValueEmailsOfDB", new Object[][] {{"DBID", dbId}, {"EMAILS", ids}}, null) > 0)
		{
			ZDBCacheAPI.setDBConfigModified(dbId, req);
		}
	}

	/** After a variable changed: the workspace's settings and views are read again, so formulas and views take its new name and values. */
	public static void updateFormulasAndViewsUsingVariables(Long varId, Long dbId, ZDBRequest req) throws Exception
	{
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
	}
}
