package com.zoho.reports.connector.zohopeople;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.framework.query.TemplateAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * A People connector: each module is a form of the People organization, whose records are read
 * with the token of the user who set the connector up and imported into the module's table.
 */
public class ZRZPeopleConnector extends Connector implements ZRZPeopleConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZRZPeopleConnector.class.getName());

	public ZRZPeopleConnector() throws Exception
	{
		super(ConnectorService.ZOHOPEOPLE.getGroup());
	}

	public ZRZPeopleConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.ZOHOPEOPLE.getGroup(), connDBInfoId, req);
	}

	/**
	 * Sets the connector up for the organization (orgDets: id, name): its tables in the given
	 * workspace (dbId, when given) or in a new one, its row and modules, then the first fetch and
	 * the sync schedule.
	 */
	public void setupProcess(ZDBRequest req, Long dbId, String[] orgDets, String refreshToken, String accessToken) throws Exception
	{
		String service = ConnectorService.ZOHOPEOPLE.getService();
		ArrayList<String> moduleList = new ArrayList<>(getSelectedModulesFromRequest(req).keySet());
		HashMap<String, String> modVsTableName = null;
		boolean isNewDB = dbId == null || dbId == 0L;
		if (isNewDB)
		{
			dbId = copyDatabase(req, moduleList, false, service);
		}
		else
		{
			modVsTableName = copyInSameDB(req, moduleList, getConnSuffixForSetupCreation(req, service, 1, orgDets[1], dbId), dbId, service);
		}
		long connDBInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorDBInfo.CONNDBINFOID");
		String connSuffix = getConnSuffixForSetupCreation(req, service, isNewDB ? 0 : 1, orgDets[1], dbId);
		ConnectorUtil.insConnectorDBInfo(connDBInfoId, dbId, CONN_DB_CREATED, IAMUtil.getCurrentUser().getTimezone(), ITOMIntegUtil.getScheduleTimeFromReq(req), 0, 0L,
				req.getIntParam("CLEANUPMONTHS", 12), orgDets[1], isNewDB ? 0 : 1, connSuffix, req.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, CONN_NOT_DELETED);
		ZRZPeopleUtil.insertConnInfo(connDBInfoId, orgDets[0], orgDets[1], refreshToken);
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
		ConnectorUtil.insConnectorUserInfo(orgDets[0], req.getZUID(), dbId, connDBInfoId, service);
		addInitialSch(req);
		addSyncSch(req, true);
		LOGGER.log(Level.INFO, "People connector {0} set up in workspace {1} ({2})", new Object[] {connDBInfoId, dbId, ZDBCacheAPI.getDBConfig(dbId, req).getDBName()});
	}

	@Override
	protected void fetchAndImport(ZDBRequest req, int mode) throws Exception
	{
		ZRZPeopleDBInfo peopleInfo = (ZRZPeopleDBInfo) dbInfo;
		String accessToken = ZRZPeopleUtil.getOneHourValidOAuthToken(req, dbInfo.getConnAdminZUID(), ZRZPeopleUtil.getZPeopleServiceName(),
				info.getConsumerKey(dbInfo.getConnServiceName()), peopleInfo.getRefreshToken());
		for (Object[] mod : runningStdMods().values())
		{
			String module = (String) mod[CONN_MOD_NAME];
			JSONArray rows = ZRZPeopleUtil.getFormRecords(module, accessToken);
			importRows(req, mod, getFieldsOfModule(module), rows, mode);
		}
	}
}
