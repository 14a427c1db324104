/*
 * Turns any Throwable into an HTTP status code and a JSON failure body for REST responses.
 * getFormattedExceptionInfo picks a branch by exception type, logs the exception, and builds the
 * body from failureResponseTemplate plus getResponseDataObj, returning Object[]{statusCode, body}.
 * getRestAPIExceptionMessage keeps only the body. If the per-user request lookup, localization or
 * JSON building itself throws, a hand-built JSON string with status 500 is returned instead, so
 * callers still receive a body.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.newstore.ZRStoreHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

import org.json.JSONObject;

/**
 * This class is used to get response object from exception
 * {@code getFormattedExceptionInfo(Long zuId, Throwable ex)} handles all kind of exceptions
 *  and builds a failure response for them
 */
public class ZRAPIExceptionUtil implements ZDBReportAPIErrorCodes,ZDBCommonErrorCodes,ZRAPIResponseProperties{

    private static final Logger LOGGER = Logger.getLogger(ZRAPIExceptionUtil.class.getName());
    /**
     * Used only by the fallback builder, which pastes it raw inside a JSON string literal, so this
     * text must not contain double quotes or backslashes.
     */
    private static final String UNEXPECTED_ERROR = "Sorry, an unexpected error occurred when performing this operation. "
                                                 + "Please contact support for additional information";

    /**
     * Discards the status at index 0 and returns the body at index 1; the exception is still
     * logged as a side effect.
     */
    public static String getRestAPIExceptionMessage(Long zuId, Throwable ex) {
    	Object[] responseInfo = getFormattedExceptionInfo(zuId, ex);
    	return (String)responseInfo[1];
    }
    
    /**
     * The request is built first because every localized branch needs it; if getDummyUserRequest
     * throws, control goes straight to the catch and the result is 500 with the fallback body.
     */
    public static Object[] getFormattedExceptionInfo(Long zuId, Throwable ex) {
        String response = null;
        Integer statusCode = null;
        try {
            ZDBRequest req = ZRStoreHandler.getDummyUserRequest(zuId);
            if (ex instanceof ZDBException) {
                ZDBException zdbEx = (ZDBException) ex;
                zuId = zdbEx.userId;
                // For ZDBException the HTTP status is taken from the exception itself rather than
                // chosen here.
                statusCode = zdbEx.httpStatusCode;
                LOGGER.log(Level.SEVERE, zdbEx.errorName + " error occured - ZRAPIExceptionUtil ",ex);
                // The client message comes from the exception, resolved against this request, so
                // its language follows the user.
                response = getFailureResponse(req, zdbEx.errorName, zdbEx.errorNumCode, zdbEx.getMsgForClient(req));
            }
            else if(ex instanceof WebApplicationException && ((WebApplicationException)ex).getResponse().getStatus() == 404){
            	// Only a 404 WebApplicationException maps to INVALID_API_URL; a
            	// WebApplicationException with any other status falls through to the generic 500
            	// branch.
            	statusCode = 404;
                LOGGER.log(Level.SEVERE, " Exception - INVALID RESTAPI URL - ZRAPIExceptionUtil ",ex);
            	response = getFailureResponse(req, INVALID_API_URL, "zrpt.javaerr.api.invalid_api_url");
            }
            else {
            	statusCode = 500;
                LOGGER.log(Level.SEVERE, "Unkown error occured - ZRAPIExceptionUtil ",ex);
                response = getFailureResponse(req, INTERNAL_SERVER_ERROR, "zrpt.javaerr.common.internal_server_error2");
            }
        } catch (Exception e) {
        	// Overrides any status a branch already set, e.g. a ZDBException carrying 400 whose
        	// message lookup fails still yields 500.
        	statusCode = 500;
            LOGGER.log(Level.SEVERE, "Exception while adding error info in failure template - ZRAPIExceptionUtil ",e);
            // Uses neither req nor I18NAPI, since one of those may be what failed.
            response = getFailureResponseForUnknownError(INTERNAL_SERVER_ERROR);
        }
        Object[] respInfo = {statusCode, response};
        return respInfo;
    }
    
    
    /**
     * Overload for callers that already hold a resolved summary, numeric code and message, as the
     * ZDBException branch does.
     */
    private static String getFailureResponse(ZDBRequest req, String summary, int errorCode, String errorMessage) throws Exception {
        JSONObject respObj = failureResponseTemplate(req, summary);
        JSONObject dataObj = getResponseDataObj(errorCode, errorMessage) ;
        respObj.put("data", dataObj);
        return respObj.toString();
    }
    
    /**
     * Overload that takes the summary and code from the error constant and resolves msgKey into
     * text for the request.
     */
    private static String getFailureResponse(ZDBRequest req, ZDBErrorCode error, String msgKey) throws Exception {
        JSONObject respObj = failureResponseTemplate(req, error.errorName);
        JSONObject dataObj = getResponseDataObj(error.errorCode, I18NAPI.getValForRequest(req, msgKey));
        respObj.put("data", dataObj);
        return respObj.toString();
    }

    /**
     * Built by string concatenation with no i18n call, so status is the literal "failure" and
     * errorCode is emitted as a quoted string, whereas the JSONObject path writes it as a number.
     */
    private static String getFailureResponseForUnknownError(ZDBErrorCode error) {
        return new StringBuilder()
            .append("{\"status\": \"failure\",\"summary\": \"Unexpected error\",\"data\": {")
                .append("\"errorCode\": \"").append(error.errorCode).append("\",")
                .append("\"errorMessage\": \" ").append(UNEXPECTED_ERROR).append("\"")
            .append("}}")
            .toString();
        
    }

    /**
     * The status value is a localized string looked up by key, not a fixed literal.
     */
    private static JSONObject failureResponseTemplate(ZDBRequest req, String summary) throws Exception {
        JSONObject jObj = new JSONObject();
        jObj.put("status", I18NAPI.getValForRequest(req, "zrpt.java.restapi.state_failure"));
        jObj.put("summary", summary);
        return jObj;
    }

    /**
     * Gives the inner "data" object, so the full body is {"status", "summary", "data":
     * {"errorCode", "errorMessage"}}.
     */
    private static JSONObject getResponseDataObj(int errorCode, String errorMessage) throws Exception{
        JSONObject dataObj = new JSONObject();
        dataObj.put("errorCode", errorCode);
        dataObj.put("errorMessage", errorMessage);
        return dataObj;

    }
}
