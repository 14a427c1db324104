package com.zoho.reports.connector.zprojects;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;
import com.zoho.reports.framework.query.TemplateAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Projects connector: the portal's projects (all, or those chosen at setup) and, per module, the
 * items of each project (the module's "apiName" list: tasks, milestones, bugs...), read with the
 * token of the user who set it up and imported into the module's table. A module whose "level" is
 * "portal" is read once for the portal.
 */
public class ZRZProjectsConnector extends Connector implements ZRZProjectsConstants
{
	public ZRZProjectsConnector() throws Exception
	{
		super(ConnectorService.ZP.getGroup());
	}

	public ZRZProjectsConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.ZP.getGroup(), connDBInfoId, req);
	}

	/**
	 * Sets the connector up for the portal: its tables in the given workspace (dbId, when given) or
	 * in a new one, its row, projects (request PROJECTIDS; all when none) and modules, then the
	 * first fetch and the sync schedule.
	 */
	public void setupProcess(ZDBRequest req, Long dbId, String portalId, String service) throws Exception
	{
		String refreshToken = ConnectorUtil.getOAuthRefreshTokenForUser(req, info.getConsumerKey(service), ZRZProjectsUtil.getZProjectsServiceName(),
				ConnectorUtil.getFullOAuthAPIScopes(ZPROJECTS_API_SCOPES, ZRZProjectsUtil.getZProjectsServiceName()), req.getZUID());
		req.setAttribute("REFRESHTOKEN", refreshToken);
		String portalName = req.getParam("ORG_NAME", portalId);
		ArrayList<String> moduleList = new ArrayList<>(getSelectedModulesFromRequest(req).keySet());
		HashMap<String, String> modVsTableName = null;
		boolean isNewDB = dbId == null || dbId == 0L;
		if (isNewDB)
		{
			dbId = copyDatabase(req, moduleList, false, service);
		}
		else
		{
			modVsTableName = copyInSameDB(req, moduleList, getConnSuffixForSetupCreation(req, service, 1, portalName, dbId), dbId, service);
		}
		long connDBInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorDBInfo.CONNDBINFOID");
		String connSuffix = getConnSuffixForSetupCreation(req, service, isNewDB ? 0 : 1, portalName, dbId);
		ConnectorUtil.insConnectorDBInfo(connDBInfoId, dbId, CONN_DB_CREATED, IAMUtil.getCurrentUser().getTimezone(), ITOMIntegUtil.getScheduleTimeFromReq(req), 0, 0L,
				req.getIntParam("CLEANUPMONTHS", 12), portalName, isNewDB ? 0 : 1, connSuffix, req.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, CONN_NOT_DELETED);
		String[] projectIds = req.getParameterValues("PROJECTIDS");
		ZRZProjectsUtil.insertConnInfo(connDBInfoId, portalId, refreshToken, projectIds == null ? new ArrayList<>() : Arrays.asList(projectIds));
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
		ConnectorUtil.insConnectorUserInfo(portalId, req.getZUID(), dbId, connDBInfoId, service);
		addInitialSch(req);
		addSyncSch(req, true);
	}

	@Override
	protected void fetchAndImport(ZDBRequest req, int mode) throws Exception
	{
		ZRZProjectsDBInfo zpInfo = (ZRZProjectsDBInfo) dbInfo;
		String service = dbInfo.getConnServiceName();
		String accessToken = ConnectorUtil.getOneHourValidOAuthToken(req, dbInfo.getConnAdminZUID(), ZRZProjectsUtil.getZProjectsServiceName(), info.getConsumerKey(service), zpInfo.getRefreshToken());
		String portalId = zpInfo.getPortalId();
		List<String> selected = zpInfo.getAllSelectedProjs();
		List<String> projects = new ArrayList<>();
		JSONArray allProjects = ZRZProjectsUtil.getItems(portalId, "projects/", "projects", accessToken);
		for (int i = 0; i < allProjects.length(); i++)
		{
			String id = allProjects.getJSONObject(i).optString("id_string", String.valueOf(allProjects.getJSONObject(i).opt("id")));
			if (selected.isEmpty() || selected.contains(id))
			{
				projects.add(id);
			}
		}
		for (Object[] mod : runningStdMods().values())
		{
			String module = (String) mod[CONN_MOD_NAME];
			String apiName = info.getModuleDetails(service).get(module).getStringVal("apiName", module.toLowerCase());
			JSONArray rows = new JSONArray();
			if ("portal".equals(info.getModuleDetails(service).get(module).getStringVal("level")))
			{
				rows = ZRZProjectsUtil.getItems(portalId, apiName + "/", apiName, accessToken);
			}
			else
			{
				for (String projectId : projects)
				{
					JSONArray items = ZRZProjectsUtil.getItems(portalId, "projects/" + projectId + "/" + apiName + "/", apiName, accessToken);
					for (int i = 0; i < items.length(); i++)
					{
						JSONObject item = items.getJSONObject(i);
						rows.put(item.put("project_id", projectId));
					}
				}
			}
			importRows(req, mod, getFieldsOfModule(module), rows, mode);
		}
	}
}
