/*
 * Forwards two internal operations, adding a container host and adding a test instance, as POST
 * calls to the cloud base URL. Each Response method reads request parameters, calls its String
 * counterpart, and wraps the result in a JSON 200 or in a plain-text 500 whose body never holds
 * the cause. The String methods build the target URL, then pass it to
 * executeAPIAndThrowIfAPIError, which checks the caller's role, adds auth headers, executes and
 * throws on any non-2xx status. After that call, only an exact 200 returns the body.
 */
package com.adventnet.zoho.db.onpremise.codestudio;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.bi.cloud.CloudConnection;
import com.zoho.bi.cloud.CloudErrorCodes;
import com.zoho.reports.connector.TargetURL;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CodeStudioInternalService {

	private static final Logger LOGGER = Logger.getLogger(CodeStudioInternalService.class.getName());

	public Response addContainerHost(ZDBRequest req) {
		try {
			// Any exception, whether from parameter reading, the role check or the remote call,
			// becomes the same generic 500 response, and the details go only to the log.
			String res = addContainerHost(req.getParam("hostAddress"), req.getParam("cpu"), req.getParam("memory"), req.getParam("disk"), req.getParam("score"), req.getParam("reservedBy"));
			return buildSuccessResponse(res);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed due to exception", e);
			return buildBaseResponse();
		}
	}

	public String addContainerHost(String hostAddress, String cpu, String memory, String disk, String score, String reservedBy) throws Exception {
    	TargetURL targetURL = new TargetURL(CloudConnection.getCloudBaseURL() + "/container/addContainerHost", TargetURL.Method.POST);
    	targetURL.addParam("hostAddress", hostAddress, false, false, false);
    	targetURL.addParam("cpu", cpu, false, false, false);
    	targetURL.addParam("memory", memory, false, false, false);
    	targetURL.addParam("disk", disk, false, false, false);
    	targetURL.addParam("score", score, false, false, false);
    	targetURL.addParam("reservedBy", reservedBy, false, false, false);

        executeAPIAndThrowIfAPIError(targetURL);
        // A 2xx status other than 200, such as 201 or 204, passes the helper's check but still
        // throws here.
        if (targetURL.getStatusCode() == 200) {
            return targetURL.getResponseAsString();
        } else {
            throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
        }
    }

	public Response addTestInstance(ZDBRequest req) {
		try {
			String res = addTestInstance(req.getParam("stackID"));
			return buildSuccessResponse(res);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed due to exception", e);
			return buildBaseResponse();
		}
	}

	/**
	 * Follows the same sequence as addContainerHost with the single stackID parameter: execute
	 * through the shared helper, then accept only status 200.
	 */
	public String addTestInstance(String stackID) throws Exception {
    	TargetURL targetURL = new TargetURL(CloudConnection.getCloudBaseURL() + "/container/addTestInstance", TargetURL.Method.POST);
    	targetURL.addParam("stackID", stackID, false, false, false);

        executeAPIAndThrowIfAPIError(targetURL);
        if (targetURL.getStatusCode() == 200) {
            return targetURL.getResponseAsString();
        } else {
            throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
        }
    }

	private Response buildBaseResponse() {
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed due to Exception").build();
	}

	private Response buildSuccessResponse(String obj) {
		return Response.ok(obj).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

	private Response buildFailedResponse(String obj) {
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(obj).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
     * Only users with role 1 can invoke cloud APIs.
     * Adds the system auth headers, executes the request and throws on a non-2xx status.
     */
    private static void executeAPIAndThrowIfAPIError(TargetURL targetURL) throws Exception  {

        // If the current user's role is not 1, throw error
        if(ZAAccountsUtil.getCurrentUser().getUserRole() !=1 ) {
            throw new  ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
        }

        // The ticket and headers are added only after the role check passes, so a rejected user
        // never causes a signature to be computed.
        targetURL.appendZohoTicket(null);
        targetURL.addHeader("ZS-SystemAuthorization", "SystemAuth " + SecurityUtil.sign(), true, false);
        targetURL.addHeader("serviceName", "ZROP", false, false);
        targetURL.addHeader("zuid", String.valueOf(ZAAccountsUtil.getCurrentUser().getZuid()), false, false);

        int status = targetURL.execute();
        // The status, logging URL and response body are logged before throwing, because callers
        // turn every exception into a bare 500.
        if (status < 200 || status >= 300) {
            LOGGER.log( Level.SEVERE,
                "Error occurred in API :: {0} Status :: {1} Response :: {2}",
                new Object[] {targetURL.getURLForLogging(), status, targetURL.getResponseAsString()});
            throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
        }
    }

}
