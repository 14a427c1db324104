/*
 * Serves the mobile app endpoints under /mobapp: listing sample workspaces, copying one into a new
 * workspace, and sending a demo request. Each handler wraps the servlet request in a ZDBRequest,
 * does its work through the util classes and writes the built JSON back as a success response.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIMobileUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIWorkspaceUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/mobapp")
public class ZRAPIMobAppResource implements ZRAPIRequestProperties
{
	@GET
    @Path("/sample")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSampleWorkspaceInfo(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JSONArray workspaceInfo = ZRAPIWorkspaceUtil.getMobAppSampleWorkspace(req);
        String response = ZRAPIResponseUtil.getMobAppSampleWorkspaceResponse(req, workspaceInfo);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }
	
	@POST
    @Path("/sample/workspace/{workspaceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copySampleWorkspace(@Context HttpServletRequest request, @PathParam("workspaceId") final Long workspaceId) throws Exception
	{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Set on the request before the copy runs, because the same request object is passed into
        // copySampleWorkspace.
        req.setAttribute("dateTypeChangeAllowed", true);

        // The copy and the building of its response text both run inside one transaction callback.
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
        {
            @Override
            public boolean executeCode(Object callBackData) throws Exception
            {
                JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), false);
                Long newWorkspaceId = ZRAPIWorkspaceUtil.copySampleWorkspace(req, workspaceId, config);
                String response = ZRAPIResponseUtil.getCopyWorkspaceResponse(req, newWorkspaceId);
                // The anonymous class cannot assign a local of the enclosing method, so the
                // response is handed out through a request attribute.
                req.setAttribute("response", response);
                return true;
            }
        }, null);
        // Read only after invokeInTransaction returns, so the reply reflects the finished copy.
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, (String) req.getAttribute("response"));
    }
	
	@POST
    @Path("/demo")
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendDemoRequest(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The config JSON is parsed here and handed unchanged to sendDemoRequest.
        JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), false);
        ZRAPIMobileUtil.sendDemoRequest(req, config);
        String response = ZRAPIResponseUtil.sendDemoRequestResponse(req);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }

}
