/*
 * Lists the caller's workspaces as JSON, choosing owned ones, shared ones or both from the "type"
 * field of the optional config parameter. Each branch fetches the needed list or lists from
 * ZRAPIWorkspaceUtil and takes a localized summary text. It then hands both to ZRAPIResponseUtil,
 * and the shared success writer returns the result.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIWorkspaceUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/workspace")
public class ZRAPIWorkspaceResource implements ZDBReportAPIErrorCodes, ZRAPIRequestProperties
{

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllWorkspaces(@Context HttpServletRequest request) throws Exception 
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), false);
		// With no config or no "type" key the default "allorg" applies; for example
		// {"type":"sharedorg"} takes only the shared branch.
		String type = config.optString("type", "allorg");
		String response = null, summary = null;
		if(type.equals("allorg"))
		{
			// Both lists are fetched so that the combined response can carry owned and shared
			// workspaces side by side.
			ArrayList<Object[]> myWorkspaceList = ZRAPIWorkspaceUtil.getMyWorkspaceList(req);
			ArrayList<Object[]> sharedWorkspaceList = ZRAPIWorkspaceUtil.getSharedWorkspaceList(req);
			// The summary is resolved per request, so its language follows the caller rather than
			// the server.
			summary = I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_all_workspace_list_summary");
			response = ZRAPIResponseUtil.getAllWorkspaceListResponse(req, summary, myWorkspaceList, sharedWorkspaceList);
		}
		else if(type.equals("myorg"))
		{
			ArrayList<Object[]> myWorkspaceList = ZRAPIWorkspaceUtil.getMyWorkspaceList(req);	
			summary = I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_my_workspace_list_summary");
			response = ZRAPIResponseUtil.getWorkspaceListResponse(req, summary, myWorkspaceList);
		}
		else if(type.equals("sharedorg"))
		{
			ArrayList<Object[]> sharedWorkspaceList = ZRAPIWorkspaceUtil.getSharedWorkspaceList(req);
			summary = I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_shared_workspace_list_summary");
			response = ZRAPIResponseUtil.getWorkspaceListResponse(req, summary, sharedWorkspaceList);
		}	
		else
		{
			// Matching is exact and case-sensitive, so a value such as "MyOrg" or "all" lands here
			// and is reported with INVALID_TYPE, carrying the rejected type.
			throw new ZDBException(INVALID_TYPE,new Object[]{type},null);
		}
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
	}
}
