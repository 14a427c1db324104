/*
 * Handles sharing for one workspace under /workspace/{workspaceId}/share: GET reads the share
 * details, POST shares views and DELETE removes shares. The workspace id is injected from the path
 * into a field, so each handler uses it without a method parameter. Both writes parse their config
 * and apply it inside a transaction callback, and they build their response only after that call
 * returns.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIShareUtil;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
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

@Path("/workspace/{workspaceId}/share")
public class ZRAPIShareResource implements ZRAPIRequestProperties
{
    /**
     * Set by JAX-RS from the path segment before a handler runs.
     */
    @PathParam("workspaceId")
	Long workspaceId;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getShareInfo(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        HashMap shareInfo = ZRAPIShareUtil.getShareInfo(req, workspaceId);

        // zaIds are looked up only for a client portal admin of this workspace and are null for
        // everyone else; the response builder receives both values.
        boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdminForDB(workspaceId, req);
        List<String> zaIds = isClientPortalAdmin ? ZDBDomainAPI.getZAIDsForZuid(req.getZUID()) : null;

        String response = ZRAPIResponseUtil.getShareInfoResponse(req, workspaceId, shareInfo, isClientPortalAdmin, zaIds);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response shareViews(@Context HttpServletRequest request) throws Exception
	{
        final ZDBRequest req = new ZDBRequestHttpImpl(request);
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
        {
            @Override
            public boolean executeCode(Object callBackData) throws Exception
            {
                // Parsed inside the callback, before any share change is made.
                final JSONObject shareInfo = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), true);
                ZRAPIShareUtil.shareViews(req, workspaceId, shareInfo);
                return true;
            }
        }, null);
        // Built after invokeInTransaction returns, so it follows the completed share.
        String response = ZRAPIResponseUtil.shareViewsResponse(req);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }
	
	@DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeShare(@Context HttpServletRequest request) throws Exception
	{
        final ZDBRequest req = new ZDBRequestHttpImpl(request);
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
        {
            @Override
            public boolean executeCode(Object callBackData) throws Exception
            {
                // As in shareViews, the config is parsed inside the callback ahead of the removal.
                final JSONObject shareInfo = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), true);
                ZRAPIShareUtil.removeShare(req, workspaceId, shareInfo);
                return true;
            }
        }, null);
        // Built only once the removal transaction call has returned.
        String response = ZRAPIResponseUtil.removeShareResponse(req);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }

}
