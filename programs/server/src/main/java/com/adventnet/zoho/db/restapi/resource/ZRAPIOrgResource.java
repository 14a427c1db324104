/*
 * Answers GET /org with the organization id that ZRAPIOrgUtil finds for the requesting user,
 * wrapped as a success JSON response. It takes no path parameters; the request object alone is
 * passed to the lookup.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.restapi.util.ZRAPIOrgUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/org")
public class ZRAPIOrgResource
{
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOwnOrgId(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Long zsoId = ZRAPIOrgUtil.getOrgIdForUser(req);
        String response = ZRAPIResponseUtil.getOwnOrgIdResponse(req, zsoId);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }
	
}
