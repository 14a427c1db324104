/*
 * Relays two container administration calls to a cloud endpoint over POST: registering a container
 * host and adding a test instance. Each public method copies request parameters into a TargetURL
 * and hands it to executeAPIAndThrowIfAPIError. That helper rejects users whose role is not 1,
 * attaches signed system headers plus the caller's zuid, and throws on any non-2xx status. The
 * caller then maps the outcome to a JAX-RS response: exactly 200 returns the remote body as JSON,
 * any other 2xx returns that body with status 500, and every exception yields a plain-text 500.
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

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CodeStudioService {
    private static final Logger LOGGER = Logger.getLogger(CodeStudioService.class.getName());

    public Response addContainerHost(ZDBRequest req) {
        TargetURL targetURL = new TargetURL(CloudConnection.getCloudBaseURL() + "/container/addContainerHost", TargetURL.Method.POST);
        // The six parameters are copied by name with no checks in this method, so the remote
        // service sees the values as the client sent them.
        targetURL.addParam("hostAddress", req.getParam("hostAddress"), false, false, false);
        targetURL.addParam("cpu", req.getParam("cpu"), false, false, false);
        targetURL.addParam("memory", req.getParam("memory"), false, false, false);
        targetURL.addParam("disk", req.getParam("disk"), false, false, false);
        targetURL.addParam("score", req.getParam("score"), false, false, false);
        targetURL.addParam("reservedBy", req.getParam("reservedBy"), false, false, false);
        try {
            executeAPIAndThrowIfAPIError(targetURL);
            // Only status 200 counts as success; a 201 or 204 passes the 2xx check in the helper
            // yet lands in the failed branch below.
            if (targetURL.getStatusCode() == HttpServletResponse.SC_OK) {
                return buildSuccessResponse(targetURL.getResponseAsString());
            }
            return buildFailedResponse(targetURL.getResponseAsString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed due to exception", e);
            return buildBaseResponse();
        }
    }

    public Response addTestInstance(ZDBRequest req) {
        TargetURL targetURL = new TargetURL(CloudConnection.getCloudBaseURL() + "/container/addTestInstance", TargetURL.Method.POST);
        // Only stackID is forwarded; success and failure are mapped the same way as in
        // addContainerHost.
        targetURL.addParam("stackID", req.getParam("stackID"), false, false, false);
        try {
            executeAPIAndThrowIfAPIError(targetURL);
            if (targetURL.getStatusCode() == HttpServletResponse.SC_OK) {
                return buildSuccessResponse(targetURL.getResponseAsString());
            }
            return buildFailedResponse(targetURL.getResponseAsString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed due to exception", e);
            return buildBaseResponse();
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
     * The role check runs before any header is signed or any request is sent, so a rejected user
     * causes no remote call.
     */
    private static void executeAPIAndThrowIfAPIError(TargetURL targetURL) throws Exception{
        if (ZAAccountsUtil.getCurrentUser().getUserRole() != 1) {
            throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
        }
        targetURL.appendZohoTicket(null);
        targetURL.addHeader("ZS-SystemAuthorization", "SystemAuth " + SecurityUtil.sign(), true, false);
        targetURL.addHeader("serviceName", "ZROP", false, false);
        targetURL.addHeader("zuid", String.valueOf(ZAAccountsUtil.getCurrentUser().getZuid()), false, false);
        int status = targetURL.execute();
        // Accepts 200 through 299; a 302 or 404, for example, is logged with the response body and
        // turned into a ZDBException.
        if (status >= HttpServletResponse.SC_OK && status < HttpServletResponse.SC_MULTIPLE_CHOICES) {
            return;
        }
        LOGGER.log(Level.SEVERE, "Error occurred in API :: {0} Status :: {1} Response :: {2}",
            new Object[]{targetURL.getURLForLogging(), status, targetURL.getResponseAsString()});
        throw new ZDBException(CloudErrorCodes.CLOUD_API_ERROR);
    }

}
