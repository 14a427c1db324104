package com.zoho.reports.metadata.organization;

import com.adventnet.zoho.db.security.ZAOrgAccessRestrictUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads an organization's settings and access restrictions as they are stored now. */
public class ZROrganizationProvider
{
	public static ZROrganization getOrganization(Long orgId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetOrgProps", new Object[][] {{"ORGID", orgId}});
		Map<String, String> props = new LinkedHashMap<>();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(String.valueOf(orgId))))
		{
			props.put((String) row[0], row[1] == null ? null : row[1].toString());
		}
		return new ZROrganization(orgId, props);
	}

	public static ZAOrgSecurityController getOrgAccessRestrictions(long orgId) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(String.valueOf(orgId));
		Map<String, Boolean> props = new HashMap<>();
		String sql = SQLQueryAPI.getSQLString("ZAGetOrgAccessProps", new Object[][] {{"ZSOID", orgId}});
		Object[] row = SQLQueryAPI.getFirstResultAsArray(sql, adapter);
		List<String> columns = ZAOrgSecurityController.accessColumns();
		for (int i = 0; row != null && i < columns.size(); i++)
		{
			props.put(columns.get(i), row[i] != null && (Boolean.TRUE.equals(row[i]) || "1".equals(row[i].toString()) || "true".equalsIgnoreCase(row[i].toString())));
		}
		ArrayList<Object[]> allowedIPs = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZDBGetOrgIPRange", new Object[][] {{"ZSOID", orgId}}), adapter);
		Map<String, ArrayList<String>> domains = new HashMap<>();
		for (Map.Entry<String, String> type : ZAOrgAccessRestrictUtil.TYPE_VS_TABLE_NAMES.entrySet())
		{
			String domainSql = SQLQueryAPI.getSQLString("ZAGetTrustedDomains", new Object[][] {{"TABLE", type.getValue()}, {"ZSOID", orgId}});
			domains.put(type.getKey(), SQLQueryAPI.getAsList(domainSql, 1, adapter));
		}
		return new ZAOrgSecurityController(props, allowedIPs, domains);
	}
}
