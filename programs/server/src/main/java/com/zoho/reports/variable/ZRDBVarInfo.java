package com.zoho.reports.variable;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables of one workspace with their values. A value belongs to an organization (its
 * zaId) and applies to the users listed with it; a value listed for nobody is the default of
 * that organization.
 */
public class ZRDBVarInfo implements ZRVariableConstants
{
	private final Long dbId;
	private final HashMap<String, Long> varNameVsVarId = new LinkedHashMap<>();
	private final HashMap<Long, String> varIdVsVarName = new LinkedHashMap<>();
	private final HashMap<Long, HashMap<String, HashMap<String, ArrayList<String>>>> varIdVsValVsZaIdVsEmailList = new HashMap<>();

	/** From the rows of ZRGetVarInfo: VARID, VARNAME, VALUE, ZAID, EMAIL (value, organization and email null where missing). */
	public ZRDBVarInfo(ArrayList<Object[]> varInfoList, Long dbId)
	{
		this.dbId = dbId;
		for (Object[] row : varInfoList)
		{
			Long varId = ((Number) row[0]).longValue();
			String varName = (String) row[1];
			varNameVsVarId.put(varName, varId);
			varIdVsVarName.put(varId, varName);
			if (row[2] == null)
			{
				continue;
			}
			String zaId = row[3] == null ? "" : row[3].toString();
			ArrayList<String> emails = varIdVsValVsZaIdVsEmailList.computeIfAbsent(varId, k -> new HashMap<>())
					.computeIfAbsent((String) row[2], k -> new HashMap<>()).computeIfAbsent(zaId, k -> new ArrayList<>());
			if (row[4] != null && !emails.contains(row[4]))
			{
				emails.add((String) row[4]);
			}
		}
	}

	public Long getDBId()
	{
		return dbId;
	}

	public HashMap<String, Long> getVarNameVsVarId()
	{
		return varNameVsVarId;
	}

	public HashMap<Long, String> getVarIdVsVarName()
	{
		return varIdVsVarName;
	}

	/** Each variable's name in lower case with its id, for formulas that name variables in any case. */
	public HashMap<String, Long> getVarNameLowerCaseVsVarId()
	{
		HashMap<String, Long> map = new HashMap<>();
		for (Map.Entry<String, Long> e : varNameVsVarId.entrySet())
		{
			map.put(e.getKey().toLowerCase(), e.getValue());
		}
		return map;
	}

	/** Each variable as formulas name it (V_ and its id) with its name. */
	public HashMap<String, String> getVarIDStringVsVarName()
	{
		HashMap<String, String> map = new HashMap<>();
		for (Map.Entry<Long, String> e : varIdVsVarName.entrySet())
		{
			map.put(VARIABLE_ID_PREFIX + e.getKey(), e.getValue());
		}
		return map;
	}

	public HashMap<Long, HashMap<String, HashMap<String, ArrayList<String>>>> getVarIdVsValVsZaIdVsEmailList()
	{
		return varIdVsValVsZaIdVsEmailList;
	}

	/** The names of the variables, a new list each time. */
	public ArrayList<String> getVariableNames()
	{
		return new ArrayList<>(varNameVsVarId.keySet());
	}

	public boolean isVariableDefined(String varName)
	{
		return varNameVsVarId.containsKey(varName);
	}

	public Long getVariableIdFromVariableName(String varName)
	{
		return varNameVsVarId.get(varName);
	}

	public String getVariableNameFromVariableID(Long varId)
	{
		return varIdVsVarName.get(varId);
	}

	/** The values of the variable for the organization: those listed for the email, or when forDefault those listed for nobody. */
	private List<String> values(Long varId, String zaId, String email, boolean forDefault)
	{
		List<String> values = new ArrayList<>();
		HashMap<String, HashMap<String, ArrayList<String>>> valMap = varId == null ? null : varIdVsValVsZaIdVsEmailList.get(varId);
		if (valMap == null)
		{
			return values;
		}
		for (Map.Entry<String, HashMap<String, ArrayList<String>>> val : valMap.entrySet())
		{
			for (Map.Entry<String, ArrayList<String>> org : val.getValue().entrySet())
			{
				if (zaId != null && !zaId.equals(org.getKey()))
				{
					continue;
				}
				boolean matches = forDefault ? org.getValue().isEmpty() : email != null && containsIgnoreCase(org.getValue(), email);
				if (matches && !values.contains(val.getKey()))
				{
					values.add(val.getKey());
				}
			}
		}
		return values;
	}

	private static boolean containsIgnoreCase(List<String> list, String s)
	{
		for (String item : list)
		{
			if (item.equalsIgnoreCase(s))
			{
				return true;
			}
		}
		return false;
	}

	public List<String> getValueListOfVariable(String varName, String email, String zaId)
	{
		return values(varNameVsVarId.get(varName), zaId, email, false);
	}

	public List<String> getValueListOfVariable(String varName, Long zuId, String zaId) throws Exception
	{
		return getValueListOfVariable(varName, ZDBZIDUtil.getEmailIdFromZUID(zuId), zaId);
	}

	public List<String> getDefaultValueListOfVariable(String varName, String zaId)
	{
		return values(varNameVsVarId.get(varName), zaId, null, true);
	}

	/** The defaults of the variable for the organization, separated by commas. */
	public String getDefaultValueStringOfVariable(Long varId, String zaId)
	{
		return String.join(",", values(varId, zaId, null, true));
	}

	/** The defaults of the variable for every organization, separated by commas. */
	public String getAllDefaultValueStringOfVariable(Long varId)
	{
		return String.join(",", values(varId, null, null, true));
	}

	/** The value of a system variable (system.login.email, fullname, firstname, lastname) for the user of the email. */
	public List<String> getValueListOfSystemVariable(String varName, String email) throws Exception
	{
		List<String> values = new ArrayList<>();
		if (SYSTEM_LOGIN_EMAIL.equals(varName))
		{
			values.add(email);
			return values;
		}
		User user = ZDBZIDUtil.getIamUser(email);
		if (user != null)
		{
			String fullName = ((user.getFirstName() == null ? "" : user.getFirstName()) + " " + (user.getLastName() == null ? "" : user.getLastName())).trim();
			String value = SYSTEM_LOGIN_FULLNAME.equals(varName) ? fullName
					: SYSTEM_LOGIN_FIRSTNAME.equals(varName) ? user.getFirstName()
					: SYSTEM_LOGIN_LASTNAME.equals(varName) ? user.getLastName() : null;
			if (value != null)
			{
				values.add(value);
			}
		}
		return values;
	}

	public List<String> getValueListOfSystemVariable(String varName, Long zuId) throws Exception
	{
		return getValueListOfSystemVariable(varName, ZDBZIDUtil.getEmailIdFromZUID(zuId));
	}
}
