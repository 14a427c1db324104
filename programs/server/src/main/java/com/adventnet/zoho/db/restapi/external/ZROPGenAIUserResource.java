/*
 * Handles POST and DELETE on /genai/users, which add or remove GenAI users by email address. Both
 * handlers wrap the servlet request, read the CONFIG parameter as JSON and pass its emailIds array
 * to one shared ZROPOpenAIClientAPIUtil. They answer with a status object. A ZDBException becomes
 * a failure body built by buildErrorResponse, and any other exception propagates out of the
 * handler.
 */
package com.adventnet.zoho.db.restapi.external;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.platformai.clientapi.ZROPOpenAIClientAPIUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class exposes external APIs to add or remove GenAI users through the REST API.
 */
@Path("/genai/users")
public class ZROPGenAIUserResource
{
    /**
     * A single static instance is shared by both handlers across all requests.
     */
    private static final ZROPOpenAIClientAPIUtil UTIL = new ZROPOpenAIClientAPIUtil();
    
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response addGenAIUsers(@Context HttpServletRequest request) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        try
        {
            JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("CONFIG"), true);
            // getJSONArray throws a JSONException if emailIds is missing or is not an array. That
            // is not a ZDBException, so it is not turned into a failure body.
            JSONArray emailIds = config.getJSONArray("emailIds");
            UTIL.addGenAIUsers(emailIds, req);
            return ZAAPIResponseUtil.writeResponseData(new JSONObject().put("status", "success").toString());
        }
        catch (ZDBException e)
        {
            // Only ZDBException is converted here; the error body is written by the same call that
            // writes success responses.
            return ZAAPIResponseUtil.writeResponseData(buildErrorResponse(e, req));
        }
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeGenAIUsers(@Context HttpServletRequest request) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        try
        {
            JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("CONFIG"), true);
            JSONArray emailIds = config.getJSONArray("emailIds");
            UTIL.removeGenAIUsers(emailIds, req);
            return ZAAPIResponseUtil.writeResponseData(new JSONObject().put("status", "success").toString());
        }
        catch (ZDBException e)
        {
            return ZAAPIResponseUtil.writeResponseData(buildErrorResponse(e, req));
        }
    }
    
    /**
     * Builds {status: failure, summary: errorName, data: {errorCode, errorMessage}}, where the
     * message text comes from getMsgForClient for this request.
     */
    private static String buildErrorResponse(ZDBException e, ZDBRequest req) throws Exception
    {
        JSONObject data = new JSONObject();
        data.put("errorCode", e.errorNumCode);
        data.put("errorMessage", e.getMsgForClient(req));
        
        JSONObject resp = new JSONObject();
        resp.put("status", "failure");
        resp.put("summary", e.errorName);
        resp.put("data", data);
        
        return resp.toString();
    }
}
