/*
 * Answers GET /view/{viewId} with the details of one view. The injected view id is looked up
 * through ZRAPIViewUtil, and the returned row is turned into a success JSON response.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIViewUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/view/{viewId}")
public class ZRAPIViewInfoResource
{
    /**
     * Filled from the {viewId} path segment before getViewInfoFromId runs.
     */
    @PathParam("viewId")
    Long viewId;
	
	@GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getViewInfoFromId(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Object[] viewInfo = ZRAPIViewUtil.getViewInfo(req, viewId);
        String response = ZRAPIResponseUtil.getViewInfoResponse(req, viewInfo);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }
	
}
