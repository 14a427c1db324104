package com.zoho.reports.connector.pmp;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.TargetURL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Password Manager Pro (or PAM360) connector: each module is a list of the server's REST API
 * (the module's "apiPath", e.g. /restapi/json/v1/resources), read with the stored API token and
 * imported into the module's table.
 */
public class PMPConnector extends Connector
{
	public PMPConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.PASSWORDMANAGERPRO.getGroup(), connDBInfoId, req);
	}

	@Override
	protected void fetchAndImport(ZDBRequest req, int mode) throws Exception
	{
		PMPDBInfo pmpInfo = (PMPDBInfo) dbInfo;
		String service = dbInfo.getConnServiceName();
		for (Object[] mod : runningStdMods().values())
		{
			String module = (String) mod[CONN_MOD_NAME];
			TargetURL get = new TargetURL(pmpInfo.getAddress() + info.getModuleDetails(service).get(module).getStringVal("apiPath", ""), TargetURL.Method.GET);
			get.addHeader("AUTHTOKEN", pmpInfo.getAuthToken(), true, false);
			if (get.execute() != 200)
			{
				throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
			}
			JSONObject operation = get.getResponseAsJSONObject().getJSONObject("operation");
			JSONArray rows = operation.optJSONArray("Details");
			importRows(req, mod, getFieldsOfModule(module), rows == null ? new JSONArray() : rows, mode);
		}
	}
}
