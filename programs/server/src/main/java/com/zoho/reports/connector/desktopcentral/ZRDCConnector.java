package com.zoho.reports.connector.desktopcentral;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A Desktop Central family connector: each module is a report table of the endpoint management
 * server, read from its report data call (setting connector.dc.api.moduledata, given the table
 * name) at the address and with the token stored at setup, and imported into the module's table.
 */
public class ZRDCConnector extends Connector implements ZRDCConstants
{
	private int mode = SYNC_MODE;

	public ZRDCConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.DESKTOP_CENTRAL_OP.getGroup(), connDBInfoId, req);
	}

	/** The kind of run (1 the first fetch, 2 a sync) that decides how the tables are imported. */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	protected void fetchAndImport(ZDBRequest req, int runMode) throws Exception
	{
		Object[] dets = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("GetDCConnAddressAndToken", new Object[][] {{"CONNDBINFOID", dbInfo.getConnectorDBInfoId()}}), null);
		if (dets == null || dets.length == 0)
		{
			throw new ZDBException(ConnectorErrorCodes.CONNECTOR_DELETED, null, null);
		}
		String address = (String) dets[0];
		String authToken = ZDBUtil.IS_ONPREMISE_BUILD ? EARUtil.decrypt(dets[1]) : (String) dets[1];
		String dataPath = ZDBGlobalSettings.get("connector.dc.api.moduledata", "");
		for (Object[] mod : runningStdMods().values())
		{
			String module = (String) mod[CONN_MOD_NAME];
			String response = ZRDCUtil.getResponseFromURL(address + dataPath + "?tableName=" + URLEncoder.encode(module, StandardCharsets.UTF_8), authToken, dbInfo.getConnServiceName());
			if (response.isEmpty())
			{
				throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null, module);
			}
			JSONObject data = new JSONObject(response).getJSONObject("message_response");
			importRows(req, mod, getFieldsOfModule(module), data.getJSONArray("data"), mode == INITIAL_MODE ? INITIAL_MODE : runMode);
		}
	}
}
