package com.zoho.reports.agent.importutil;

import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;

import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** Requests on tables imported from files on a user's machine. */
public class ZROnPremiseImport
{
	/** Writes the file, agent and sync state of the table (OBJID) of the local file connection (CONNECTIONID). */
	public static void fetchDetailsForLocalFile(ZDBRequest req, HttpServletResponse response) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		Object[] conn = ZROnPremiseImportAPI.getLocalFileConnection(connId);
		JSONObject result = new JSONObject();
		result.put("CONNECTIONID", String.valueOf(connId));
		result.put("OBJID", String.valueOf(objId));
		result.put("cloudServiceName", "Local File");
		result.put("ISLOCALFILE", true);
		if (conn != null)
		{
			result.put("FILEPATH", conn[3]);
			result.put("LASTSYNCTIME", conn[4]);
			if (conn[2] != null)
			{
				ZRAgent agent = ZRAgentAPI.getAgentObj(((Number) conn[2]).longValue());
				HashMap<String, String> statusKeys = ZROnPremiseImportAPI.getAgentStatusMap();
				result.put("AGENTID", String.valueOf(agent.getId()));
				result.put("AGENTNAME", agent.getDisplayName() + " ( " + I18NAPI.getValForRequest(req, statusKeys.get(agent.getDisplayStatus().toString())) + " ) ");
			}
		}
		result.put("STATUS", ZROnPremiseImportAPI.getTableStatusWithObjid(objId));
		ZDBReportClientAPIUtil.setJSONContentType(response, "FETCHDETAILSFORLOCALFILE.txt");
		response.getWriter().write(result.toString());
	}
}
