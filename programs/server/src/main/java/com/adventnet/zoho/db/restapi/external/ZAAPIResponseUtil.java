package com.adventnet.zoho.db.restapi.external;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the responses of the external REST resources.
 */
public class ZAAPIResponseUtil
{
    /**
     * Wraps a JSON body, success or failure as the body itself says, in a JSON response.
     */
    public static Response writeResponseData(String data)
    {
        return Response.ok(data, MediaType.APPLICATION_JSON).build();
    }
}
