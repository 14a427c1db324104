/*
 * Builds the JSON envelopes that the resources return: a status of success or failure, a summary
 * string, and an optional payload under data or errorData. Both success and failure are sent with
 * HTTP 200, so clients must read the status field to tell them apart.
 */
package com.adventnet.zoho.db.domainapi;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class ZRDomainAPIResponseUtil {
    private static String getSuccessResponseObject(String summary, Object response) throws Exception {
        JSONObject respObj = new JSONObject();
        respObj.put("status", "success");
        respObj.put("summary", summary);
        // A null payload leaves the key out entirely, so the one-argument overloads produce only
        // status and summary.
        if (response != null) {
            respObj.put("data", response);
        }
        return respObj.toString();
    }

    private static String getFailureResponseObject(String summary, Object response) throws Exception {
        JSONObject respObj = new JSONObject();
        respObj.put("status", "failure");
        respObj.put("summary", summary);
        if (response != null) {
            respObj.put("errorData", response);
        }
        return respObj.toString();
    }

    public static Response getSuccessResponse(String summary, Object response) throws Exception {
        return Response.status(200).entity(getSuccessResponseObject(summary, response)).build();
    }

    public static Response getSuccessResponse(String summary) throws Exception {
        return getSuccessResponse(summary, null);
    }

    public static Response getFailureResponse(String summary, Object response) throws Exception {
        return Response.status(200).entity(getFailureResponseObject(summary, response)).build();
    }

    public static Response getFailureResponse(String summary) throws Exception {
        return getFailureResponse(summary, null);
    }
}
