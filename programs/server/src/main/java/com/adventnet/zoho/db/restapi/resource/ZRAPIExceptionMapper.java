/*
 * Turns any exception that escapes a REST resource into a JSON response, with the status and body
 * worked out by ZRAPIExceptionUtil for the current user.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.zoho.db.restapi.util.ZRAPIExceptionUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Should not have logging or sending real info back to customers
 */
@Provider
public class ZRAPIExceptionMapper implements ExceptionMapper<Throwable>
{
    @Produces(MediaType.APPLICATION_JSON)
    public Response toResponse (Throwable ex)
    {
        Long zuId = ZDBSecurityAPI.getZUID();
        // Element 0 must be an Integer HTTP status and element 1 the body string, or the casts
        // below fail.
        Object[] responseInfo = ZRAPIExceptionUtil.getFormattedExceptionInfo(zuId, ex);
        int statusCode = (Integer) responseInfo[0];
        String response = (String) responseInfo[1];
        return Response.status(statusCode).entity(response).build();
    }
}
