/*
 * Maps REST calls under workspace/{workspaceId}/lookup to listing, adding, deleting and editing
 * lookup relationships, each first checked with isDBOwner. Add and edit parse the request's config
 * parameter, stamp in the workspace id, a fixed action and, for edit, the relation id from the
 * path, then pass it to ZAClientAPIUtil.performLookupAction, which runs the change in a
 * transaction. Delete calls the lookup framework directly inside its own invokeInTransaction
 * wrapper. The three change endpoints answer with a localized success template once the change
 * returns.
 */
package com.adventnet.zoho.db.clientapi.lookup;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.clientapi.ZRClientAPIResponseUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("workspace/{workspaceId}/lookup")
public class ZALookupAPI implements ZDBReportAPIErrorCodes,ZRAPIRequestProperties{

	/**
	 * Shared by all four endpoints; filled from the class-level path.
	 */
	@PathParam("workspaceId")
	Long workspaceId;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public Response getDBLookupDetails( @Context HttpServletRequest request) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		if(!ZDBSecurityAPI.isDBOwner(workspaceId,req)) {
			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_view_workspace_details"),"");
		}
		StringBuilder response = new StringBuilder();
		// The response body is whatever text getDBDetailsResponse builds for the workspace, given
		// a freshly wrapped request, and is returned with status 200.
		response.append(ZRAPIResponseUtil.getDBDetailsResponse(workspaceId, new ZDBRequestHttpImpl(request)));
        return Response.status(200).entity(response.toString()).build();
    }
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
    public Response addLookup(@Context HttpServletRequest request) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		if(!ZDBSecurityAPI.isDBOwner(workspaceId,req)) {
			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_add_lookup"),"");
		}
		JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"),true);
		config.put("workspaceId", workspaceId);
		// The action is forced to ADD, replacing any action the client put in its config.
		config.put("action", "ADD");
		ZAClientAPIUtil.performLookupAction(config, req);
		JSONObject respObj = ZRClientAPIResponseUtil.successResponseTemplate(req,I18NAPI.getValForRequest(req,"zrpt.metadata.lookup.add"));
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, respObj.toString());
	}
	
	@DELETE
	@Path("{relationId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteLookup(@Context HttpServletRequest request,@PathParam("relationId") final Long relId) throws Exception {
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		if(!ZDBSecurityAPI.isDBOwner(workspaceId,req)) {
			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_delete_lookup"),"");
		}
		// The delete runs inside invokeInTransaction, the same wrapper performLookupAction uses;
		// the boolean flags passed to deleteLookup are fixed for this endpoint.
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object arg) throws Exception {
				 ZRLookupAPI.deleteLookup(workspaceId,relId,false,true,false,true,req);
				 return true; 
			}
		},null);
		
		// The success response is built only after invokeInTransaction returns.
		JSONObject respObj = ZRClientAPIResponseUtil.successResponseTemplate(req,I18NAPI.getValForRequest(req,"zrpt.metadata.lookup.delete"));
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, respObj.toString());
	}
	
	@PUT
	@Path("{relationId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response editLookup(@Context HttpServletRequest request,@PathParam("relationId") final Long relId) throws Exception {
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		if(!ZDBSecurityAPI.isDBOwner(workspaceId,req)) {
			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_edit_lookup"),"");
		}
		JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"),true);
		// The relation id from the path replaces any relId in the body; performLookupAction's EDIT
		// branch requires it.
		config.put("relId", relId);
		config.put("workspaceId", workspaceId);
		config.put("action", "EDIT");
		ZAClientAPIUtil.performLookupAction(config, req);
		JSONObject respObj = ZRClientAPIResponseUtil.successResponseTemplate(req,I18NAPI.getValForRequest(req,"zrpt.metadata.lookup.edit"));
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, respObj.toString());
	}
}
