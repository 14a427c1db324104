package com.zoho.reports.connector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.framework.query.TemplateAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A connector whose service pushes the data itself: at setup and on each sync the service is asked
 * (setting connector.&lt;service&gt;.push.url) to send the modules' data, which it imports into the
 * modules' tables and then tells of (the ...NOTIFY actions), setting each module's status.
 */
public abstract class PushConnector extends Connector
{
	private static final String OPTIONS_TABLE = "PushConnectorOptions";

	protected PushConnector(String group) throws Exception
	{
		super(group);
	}

	protected PushConnector(String group, long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(group, connDBInfoId, req);
	}

	/**
	 * Sets the connector up: its tables in the given workspace (dbId, when given) or in a new one,
	 * its row (for the organization of the request's ORGID, when given), modules and selected
	 * fields and the options (PushConnectorOptions, sent to the service with each push), then the
	 * first push and the sync schedule.
	 */
	protected void setupPushConnector(ZDBRequest req, Long dbId, String service, JSONObject options) throws Exception
	{
		ArrayList<String> moduleList = new ArrayList<>(getSelectedModulesFromRequest(req).keySet());
		String connectorName = getClientName(req, service);
		HashMap<String, String> modVsTableName = null;
		boolean isNewDB = dbId == null || dbId == 0L;
		if (isNewDB)
		{
			dbId = copyDatabase(req, moduleList, false, service);
		}
		else
		{
			modVsTableName = copyInSameDB(req, moduleList, getConnSuffixForSetupCreation(req, service, 1, connectorName, dbId), dbId, service);
		}
		long connDBInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorDBInfo.CONNDBINFOID");
		String connSuffix = getConnSuffixForSetupCreation(req, service, isNewDB ? 0 : 1, connectorName, dbId);
		ConnectorUtil.insConnectorDBInfo(connDBInfoId, dbId, CONN_DB_CREATED, IAMUtil.getCurrentUser().getTimezone(), ITOMIntegUtil.getScheduleTimeFromReq(req), 0, 0L,
				req.getIntParam("CLEANUPMONTHS", 12), connectorName, isNewDB ? 0 : 1, connSuffix, req.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, CONN_NOT_DELETED);
		HashMap<String, Long> tableIds = ConnectorUtil.getTableDisplayNameAndObjId(dbId);
		List<Object[]> modules = new ArrayList<>();
		for (String module : moduleList)
		{
			long objId = tableIds.get(modVsTableName != null ? modVsTableName.get(module) : module);
			AdminAction.addViewProps("zdb.system.table", "true", objId, req);
			modules.add(new Object[] {ZDBMetaDataUtil.getNextSeqGenValue("ConnectorModuleInfo.CONNMODINFOID"), connDBInfoId, CONN_MOD_TO_BE_INITIATED, objId, 0L, module});
		}
		AdminAction.addDBProps("zdb.system.table", "true", dbId, req);
		ConnectorUtil.insConnectorModInfo(modules);
		dbInfo = info.getConnectorDBInfo(connDBInfoId, req);
		insertSelCols(req, service);
		String orgId = req.getParameter("ORGID");
		if (orgId != null)
		{
			ConnectorUtil.insConnectorUserInfo(orgId, req.getZUID(), dbId, connDBInfoId, service);
		}
		DataObject dobj = new WritableDataObject();
		Row row = new Row(OPTIONS_TABLE);
		row.set("CONNDBINFOID", connDBInfoId);
		row.set("OPTIONS", (options == null ? new JSONObject() : options).toString());
		dobj.addRow(row);
		DataAccess.add(dobj);
		addInitialSch(req);
		addSyncSch(req, true);
	}

	/** The options stored at setup. */
	private JSONObject getOptions() throws Exception
	{
		Row row = DataAccess.get(OPTIONS_TABLE, new Criteria(Column.getColumn(OPTIONS_TABLE, "CONNDBINFOID"), dbInfo.getConnectorDBInfoId(), QueryConstants.EQUAL)).getRow(OPTIONS_TABLE);
		return row == null ? new JSONObject() : new JSONObject((String) row.get("OPTIONS"));
	}

	/** Asks the service to push the running modules' data (all of it on the first push, the changes on a sync). */
	@Override
	protected void fetchAndImport(ZDBRequest req, int mode) throws Exception
	{
		String service = dbInfo.getConnServiceName();
		JSONArray modules = new JSONArray();
		for (Object[] mod : runningStdMods().values())
		{
			String module = (String) mod[CONN_MOD_NAME];
			modules.put(new JSONObject().put("CONNMODINFOID", mod[CONN_MOD_INFO_ID]).put("MODULE", module).put("OBJID", mod[CONN_MOD_OBJID])
					.put("LASTFETCHTIME", mod[CONN_MOD_LASTFETCHTIME]).put("FIELDS", new JSONArray(getFieldsOfModule(module))));
		}
		JSONObject body = new JSONObject().put("CONNDBINFOID", dbInfo.getConnectorDBInfoId()).put("DBID", dbInfo.getDBID()).put("ZUID", dbInfo.getConnAdminZUID())
				.put("MODE", mode == INITIAL_MODE ? "INITIAL" : "SYNC").put("MODULES", modules).put("OPTIONS", getOptions());
		TargetURL post = new TargetURL(ZDBGlobalSettings.get("connector." + service + ".push.url", ""), TargetURL.Method.POST);
		post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		if (post.execute() / 100 != 2)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
		}
	}
}
