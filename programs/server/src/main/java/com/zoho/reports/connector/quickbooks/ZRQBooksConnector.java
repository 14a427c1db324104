package com.zoho.reports.connector.quickbooks;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.TargetURL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A QuickBooks connector: each module is an entity of the company, read with the query call of
 * the QuickBooks API (setting connector.quickbooks.api.url) in pages, and imported into the module's table.
 */
public class ZRQBooksConnector extends Connector
{
	private static final int ROWS_PER_CALL = 1000;

	public ZRQBooksConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.QUICKBOOKS.getGroup(), connDBInfoId, req);
	}

	@Override
	protected void fetchAndImport(ZDBRequest req, int mode) throws Exception
	{
		ZRQBooksDBInfo qbInfo = (ZRQBooksDBInfo) dbInfo;
		String url = ZDBGlobalSettings.get("connector.quickbooks.api.url", "") + "/v3/company/" + qbInfo.getCompanyId() + "/query";
		for (Object[] mod : runningStdMods().values())
		{
			String entity = (String) mod[CONN_MOD_NAME];
			JSONArray rows = new JSONArray();
			for (int start = 1; ; start += ROWS_PER_CALL)
			{
				TargetURL get = new TargetURL(url, TargetURL.Method.GET);
				get.addHeader("Authorization", "Bearer " + qbInfo.getAccessToken(), true, false);
				get.addHeader("Accept", "application/json", false, false);
				get.addParam("query", "select * from " + entity + " STARTPOSITION " + start + " MAXRESULTS " + ROWS_PER_CALL, false, false, false);
				if (get.execute() != 200)
				{
					throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
				}
				JSONObject result = get.getResponseAsJSONObject().optJSONObject("QueryResponse");
				JSONArray page = result == null ? null : result.optJSONArray(entity);
				if (page == null)
				{
					break;
				}
				for (int i = 0; i < page.length(); i++)
				{
					rows.put(page.get(i));
				}
				if (page.length() < ROWS_PER_CALL)
				{
					break;
				}
			}
			importRows(req, mod, getFieldsOfModule(entity), rows, mode);
		}
	}
}
