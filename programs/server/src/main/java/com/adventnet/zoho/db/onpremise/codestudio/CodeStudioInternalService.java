/*
 * Forwards two admin-only operations to a cloud container API: registering a container host and
 * adding a test instance for a stack. Each ZDBRequest handler reads request parameters and calls
 * the matching String method with the current user and a null ticket. It then wraps the result in
 * a JSON 200 response, or wraps any exception in a plain 500. The String methods build a POST
 * TargetURL on the cloud base URL and pass it to executeAPIAndThrowIfAPIError, which checks the
 * role, adds the ticket and headers, and runs the call. A body is returned only for status 200.
 */
package com.adventnet.zoho.db.onpremise.codestudio;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.bi.cloud.CloudConnection;
import com.zoho.bi.cloud.CloudErrorCodes;
import com.zoho.reports.connector.TargetURL;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CodeStudioInternalService 
{
    private static final Logger LOGGER = Logger.getLogger(CodeStudioInternalService.class.getName());
    
	public Response addContainerHost(ZDBRequest req)
	{
		try
		{
            // Passing a null ticket makes executeAPIAndThrowIfAPIError fall back to the ticket of
            // the current request.
            String res = addContainerHost(req.getParam("hostAddress"),
                                                req.getParam("cpu"),
                                                req.getParam("memory"),
                                                req.getParam("disk"),
                                                req.getParam("score"),
                                                req.getParam("reservedBy"),
                                                ZAAccountsUtil.getCurrentUser(),
                                           		null);
			return buildSuccessResponse(res);
		}
		catch(Exception e)
		{
			// Every failure, including a role rejection or a non-2xx cloud status, ends here as
			// the same fixed-text 500, so the cause is visible only in this log.
			LOGGER.log(Level.SEVERE, "Failed due to exception", e);
			return buildBaseResponse();
		}
	}

    public String addContainerHost(String hostAddress, String cpu, String memory, String disk, String score, String reservedBy, User user, String ticket) throws Exception
	{
	    TargetURL targetURL = new TargetURL(CloudConnection.getCloudBaseURL() + "/container/addContainerHost", TargetURL.Method.POST);
	    targetURL.addParam("hostAddress", hostAddress, false, false, false);
	    targetURL.addParam("cpu", cpu, false, false, false);
	    targetURL.addParam("memory", memory, false, false, false);
	    targetURL.addParam("disk", disk, false, false, false);
	    targetURL.addParam("score", score, false, false, false);
	    targetURL.addParam("reservedBy", reservedBy, false, false, false);
	    // hostCategory is not taken from the request; every host added through this method is sent
	    // with the value "1".
	    targetURL.addParam("hostCategory", "1", false, false, false);
	    executeAPIAndThrowIfAPIError(targetURL, user, ticket);

	    // The execute step has already thrown for statuses outside 200 to 299, so this check only
	    // narrows that range: a 204, for example, passes there but throws here.
	    if(targetURL.getStatusCode() == 200) 
	    {
		    return targetURL.getResponseAsString();
	    }
		
		throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
	}

	public Response addTestInstance(ZDBRequest req)
	{
		try
		{
            String res = addTestInstance(req.getParam("stackID"),
                                               ZAAccountsUtil.getCurrentUser(),
                                          	   null);
			return buildSuccessResponse(res);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failed due to exception", e);
			return buildBaseResponse();
		}
	}

    public String addTestInstance(String stackID, User user, String ticket) throws Exception
	{
	    // Only stackID is supplied here; the ticket and identity headers are added by
	    // executeAPIAndThrowIfAPIError.
	    TargetURL targetURL = new TargetURL(CloudConnection.getCloudBaseURL() + "/container/addTestInstance", TargetURL.Method.POST);
	    targetURL.addParam("stackID", stackID, false, false, false);
	    executeAPIAndThrowIfAPIError(targetURL, user, ticket);

        if(targetURL.getStatusCode() == 200) 
	    {
		    return targetURL.getResponseAsString();
	    }
		
		throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
	}

    private Response buildBaseResponse()
    {
	    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed due to Exception").build();
	}

    private Response buildSuccessResponse(String obj)
    {
	    return Response.ok(obj).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

	private Response buildFailedResponse(String obj) 
	{
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(obj).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

    /**
     * The role check runs before anything is added to targetURL, so a rejected user causes no
     * network call.
     */
    private static void executeAPIAndThrowIfAPIError(TargetURL targetURL, User user, String ticket) throws Exception
	{
	    if(user.getUserRole() !=1) 
	    {
	        throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
	    }
	    // A caller-supplied ticket takes precedence; only a null one is replaced by
	    // IAMUtil.getCurrentTicket().
	    ticket = Objects.isNull(ticket)?IAMUtil.getCurrentTicket():ticket;
	    targetURL.addParam("ticket", ticket, true, true, false);
	    // The system-authorization header carries a fresh signature from SecurityUtil.sign() on
	    // each call, alongside the fixed service name and the user's zuid.
	    targetURL.addHeader("ZS-SystemAuthorization", "SystemAuth "+ SecurityUtil.sign(), true, false);
	    targetURL.addHeader("serviceName", "ZROP", false, false);
	    targetURL.addHeader("zuid", String.valueOf(user.getZuid()), false, false);
        int status = targetURL.execute();
        if(status<200 || status >=300)
        {
            // URL, status and response body are logged together, because the thrown exception
            // carries only a generic error code.
            LOGGER.log(Level.SEVERE, "Error occurred in API :: {0} Status :: {1} Response :: {2}", new Object[]{ targetURL.getURLForLogging(), status, targetURL.getResponseAsString()});
            throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
	    }
	}
}
