/*
 * Serves view requests under one workspace path as a JAX-RS resource. Each handler wraps the
 * servlet request in a ZDBRequest and calls a ZRAPIViewUtil or ZRAPIShareUtil helper. It then has
 * ZRAPIResponseUtil build a JSON string and returns it through writeSuccessResponseIntoRespObj.
 * The workspace id comes from the path into a field, and most handlers pass it to their helper.
 * The snapshot handler differs: it writes image bytes straight to the servlet response and returns
 * an empty 200.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIShareUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIViewUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/workspace/{workspaceId}/view")
public class ZRAPIViewResource implements ZRAPIRequestProperties
{
	/**
	 * Filled from the {workspaceId} segment of the class-level path, so every handler here can
	 * read it without declaring its own parameter.
	 */
	@PathParam("workspaceId")
	Long workspaceId;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getViewList(@Context HttpServletRequest request) throws Exception 
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// The config parameter is optional: a missing or empty value yields an empty JSONObject,
		// while malformed JSON ends in INVALID_JSON_CONFIGURATION.
		JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), false);
		ArrayList<Object[]> viewList = ZRAPIViewUtil.getViewListForWorkspace(req, workspaceId, config );
		// isShared is false only when isDBOwnerAndNotDBAdmin returns true; every other caller,
		// admins included, gets the shared form of the list.
		boolean isShared = !(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(workspaceId, req));
		String response = ZRAPIResponseUtil.getViewListForWorksapceResponse(req, viewList, isShared);
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
	}

	@GET
	@Path("{viewId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getViewInfo(@Context HttpServletRequest request, @PathParam("viewId") Long viewId) throws Exception 
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// Only viewId is passed here; workspaceId is not part of this lookup.
		Object[] viewInfo = ZRAPIViewUtil.getViewInfo(req, viewId);
		String response = ZRAPIResponseUtil.getViewInfoResponse(req, viewInfo);
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
	}

	@GET
	@Path("{viewId}/userpermission")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUserPermissionForView(@Context HttpServletRequest request, @PathParam("viewId") Long viewId) throws Exception 
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// The workspace-membership check on viewId runs before the permission lookup, so a view id
		// is first checked against the path's workspaceId.
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(viewId, workspaceId, req);
		int[] permArr =  ZRAPIShareUtil.getUserPermissionForView(req, viewId);
		String response = ZRAPIResponseUtil.getUserPermissionForViewResponse(req, permArr);
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
	}

	@POST
	@Path("{viewId}/favourite")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addFavouriteView(@Context HttpServletRequest request, @PathParam("viewId") Long viewId) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZRAPIViewUtil.addFavouriteView(req, workspaceId,viewId);
		String response = ZRAPIResponseUtil.addFavouriteViewResponse(req);
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
	}

	@DELETE
	@Path("{viewId}/favourite")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeFavouriteView(@Context HttpServletRequest request, @PathParam("viewId") Long viewId) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZRAPIViewUtil.removeFavouriteView(req, workspaceId,viewId);
		String response = ZRAPIResponseUtil.removeFavouriteViewResponse(req);
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
	}

	@GET
	@Path("{viewId}/snapshot")
	public Response getSnapshotForView(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("viewId") Long viewId) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// A null id means the view has no stored snapshot, and nothing is written to the response
		// body.
		Long dfsId = ZRAPIViewUtil.getSnapshotIdForView(req,workspaceId,viewId);
		if(dfsId != null)
		{
			ZRAPIViewUtil.getSnapshotImage(req,workspaceId,dfsId,response);
		}

		// The status is 200 whether or not an image was written, because getSnapshotImage has
		// already written any bytes to the servlet response.
		return Response.status(200).build();
	}

}
