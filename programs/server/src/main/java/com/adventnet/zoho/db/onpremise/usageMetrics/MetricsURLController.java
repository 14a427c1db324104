/*
 * Exposes the usage-metrics dashboard as JSON GET endpoints. Each endpoint hands its work to one
 * shared UsageMetricsImpl, which runs the query or lookup and builds the whole Response, including
 * the status. Endpoints that need request context (org, locale or query parameters) first wrap the
 * servlet request in a ZDBRequest; the rest ignore the request. The top-N limits come from
 * configuration-backed fields that the impl inherits from UsageMetricsConstants.
 */
package com.adventnet.zoho.db.onpremise.usageMetrics;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("")
public class MetricsURLController
{
    /**
     * Created along with the controller, so the workspace and user limits it carries are read from
     * configuration once per controller instance, not once per request.
     */
    private final UsageMetricsImpl usageMetrics = new UsageMetricsImpl();

    @GET
    @Path("/fetchTopWorkSpacesByRows")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchTopWorkSpacesByRows(@Context HttpServletRequest request)
    {
        // With no configuration entry this limit is 10, so the bar chart shows at most ten
        // workspaces.
        return usageMetrics.fetchTopWorkspaces(usageMetrics.workspacelimit);
    }

    @GET
    @Path("/fetchTopUsersByWorkspaceCount")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchTopUsersByWorkspaceCount(@Context HttpServletRequest request)
    {
        return usageMetrics.fetchTopUsers(usageMetrics.userslimit);
    }

    @GET
    @Path("/fetchUnUsedDashBoards")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchUnUsedDashBoards(@Context HttpServletRequest request)
    {
        // The array holds the component type codes the query filters on through its TYPE
        // parameter; the result is an unused-versus-used count for those types.
        return usageMetrics.fetchUnUsedComponent(new Object[]{7});
    }

    @GET
    @Path("/fetchUnUsedTables")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchUnUsedTables(@Context HttpServletRequest request)
    {
        // Two type codes are passed, so the used and unused counts cover both types together.
        return usageMetrics.fetchUnUsedComponent(new Object[]{0, 6});
    }

    @GET
    @Path("/fetchUnUsedReports")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchUnUsedReports(@Context HttpServletRequest request)
    {
        return usageMetrics.fetchUnUsedComponent(new Object[]{2, 3, 4, 1});
    }

    @GET
    @Path("/fetchPostgresMetrics")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchPostgresMetrics(@Context HttpServletRequest request)
    {
        return usageMetrics.fetchPostgresMetrics();
    }

    @GET
    @Path("/getUsersConsumption")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchUsersConsumption(@Context HttpServletRequest request)
    {
        // Wrapped so the impl can resolve the allowed user count for the request's org.
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        return usageMetrics.fetchUsersConsumption(req);
    }

    @GET
    @Path("/getViewersConsumption")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchViewersConsumption(@Context HttpServletRequest request)
    {
        return usageMetrics.fetchViewersConsumption();
    }

    @GET
    @Path("/getCGGuestConsumption")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchConCurrentGuestConsumption(@Context HttpServletRequest request)
    {
        return usageMetrics.fetchConCurrentGuestConsumption();
    }

    @GET
    @Path("/fetchLicenseDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchLicenseDetails(@Context HttpServletRequest request)
    {
        // Wrapped so license values flagged as translation keys are rendered in the request's
        // locale.
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        return usageMetrics.fetchLicenseDetails(req);
    }

    @GET
    @Path("/fetchActiveUserSessions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchActiveUserSessions(@Context HttpServletRequest request)
    {
        return usageMetrics.fetchActiveUserSessions();
    }
    @GET
    @Path("/fetchNodeMetrics")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchNodeMetrics(@Context HttpServletRequest request)
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The optional "server" query parameter picks which server's node metrics are returned.
        return usageMetrics.fetchNodeMetrics(req);
    }
}
