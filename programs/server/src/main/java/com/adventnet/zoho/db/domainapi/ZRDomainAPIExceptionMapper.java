/*
 * Maps any exception that reaches it from a JAX-RS resource to a JSON failure body with status,
 * summary and a data object holding the error code and message. toResponse asks
 * getFormattedResponse for the body, and that method also records the HTTP status in a static
 * field that toResponse reads right after. Both methods lock on the class, so another thread
 * cannot overwrite the status between those two steps. A ZDBException supplies its own status,
 * code, name and client message. Any other throwable gets a generic body, with the status taken
 * from a WebApplicationException or else set to 500.
 */
package com.adventnet.zoho.db.domainapi;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.newstore.ZRStoreHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

@Provider
public class ZRDomainAPIExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Logger LOGGER = Logger.getLogger(ZRDomainAPIExceptionMapper.class.getName());
    private static int statusCode;

    public Response toResponse(Throwable ex) {
        // Holding the class lock across both calls keeps the status read on the next line tied to
        // the body just built; getFormattedResponse is static synchronized on the same lock, so
        // re-entering it here is allowed.
        synchronized (ZRDomainAPIExceptionMapper.class) {
            String response = getFormattedResponse(ex);
            return Response.status(statusCode).entity(response).build();
        }
    }

    public static synchronized String getFormattedResponse(Throwable ex) {
        String response = "";
        try {
            if (ex instanceof ZDBException) {
                Long zuId = ((ZDBException) ex).userId;
                // The request built from the exception's user id is used only as the argument to
                // getMsgForClient below.
                ZDBRequest req = ZRStoreHandler.getDummyUserRequest(zuId);
                ZDBException zdbEx = (ZDBException) ex;
                statusCode = zdbEx.httpStatusCode;
                LOGGER.log(Level.SEVERE, "Exception - ZRDomainAPIExceptionMapper ", ex);
                response = getFailureResponse(zdbEx.errorNumCode, statusCode, zdbEx.errorName, zdbEx.getMsgForClient(req));
            } else {
                // A WebApplicationException keeps the status of its own response, for example 404,
                // but still gets the generic internal-error body; every other throwable gives 500.
                statusCode = ex instanceof WebApplicationException ? ((WebApplicationException) ex).getResponse().getStatus() : 500;
                LOGGER.log(Level.SEVERE, "Error while adding error info in failure template - ZRDomainAPIExceptionMapper ", ex);
                response = getFailureResponse(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR);
            }
        }
        catch (Exception e) {
            statusCode = 500;
            LOGGER.log(Level.SEVERE, "Error while adding error info in failure template - ZRDomainAPIExceptionMapper ", e);
            response = getFailureResponse(ZDBReportAPIErrorCodes.UNEXPECTED_ERROR_WHILE_ADDING_ZDBEXCEPTION_TO_JSON);
        }
        return response;
    }

    /**
     * Builds {status: failure, summary, data: {errorCode, errorMessage, statusCode}} with
     * org.json, so the HTTP status is repeated inside data.
     */
    private static String getFailureResponse(int errorCode, int statusCode, String summary, String errorMessage) throws Exception {
        JSONObject respObj = new JSONObject();
        respObj.put("status", "failure");
        respObj.put("summary", summary);

        JSONObject dataObj = new JSONObject();
        dataObj.put("errorCode", errorCode);
        dataObj.put("errorMessage", errorMessage);
        dataObj.put("statusCode", statusCode);

        respObj.put("data", dataObj);
        return respObj.toString();
    }

    /**
     * Built by plain string concatenation with no checked exception, which lets the catch block
     * above call it. Unlike the other overload it has no statusCode field, and the error code is
     * written as a quoted JSON string.
     */
    private static String getFailureResponse(ZDBErrorCode error) {
        return "{\"status\": \"failure\"," + "\"summary\": \"Unexpected Error\"," + "\"data\": " + "{\"errorCode\": \"" + error.errorCode + "\"," + "\"errorMessage\": \"Unexpected error occurred\"}}";
    }
}
