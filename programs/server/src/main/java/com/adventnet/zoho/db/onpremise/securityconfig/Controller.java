/*
 * Exposes REST endpoints under /policy that send each request to a security-policy handler chosen
 * by the policyName path segment. Every method wraps the servlet request in a ZDBRequestHttpImpl,
 * asks SecurityPolicyFactory for the handler matching policyName, and returns that handler's
 * Response unchanged. Validation and the reply body are therefore decided by the handler, not
 * here.
 */
package com.adventnet.zoho.db.onpremise.securityconfig;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PolicyUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.service.SecurityPolicy;
import com.adventnet.zoho.db.onpremise.securityconfig.service.SecurityPolicyFactory;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/policy")
public class Controller extends PolicyUtil {

    /**
     * A POST to /policy/{name}/add matches this method rather than doPostAction, because JAX-RS
     * prefers the template with more literal characters.
     */
    @POST
    @Path("/{policyName}/add")
    @Produces( MediaType.APPLICATION_JSON)
    public Response addAccLockoutPolicy(@Context HttpServletRequest request, @PathParam("policyName") String policyType) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        SecurityPolicy policy = SecurityPolicyFactory.getPolicyHandler(policyType);
        return policy.addPolicy(req);
    }

    /**
     * Matches single-segment paths only; paths with a second segment go to doGetAction.
     */
    @GET
    @Path("/{policyName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response accLockPolicy(@Context HttpServletRequest request, @PathParam("policyName") String policyType) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        SecurityPolicy policy = SecurityPolicyFactory.getPolicyHandler(policyType);
        return policy.getPolicy(req);
    }
    
    /**
     * Any POST action other than add arrives here, with the action name taken from the path; for
     * example, POST /policy/x/unlock passes "unlock" to handleMiscAction.
     */
    @POST
    @Path("/{policyName}/{action}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response doPostAction(@Context HttpServletRequest request, @PathParam("policyName") String policyType, @PathParam("action") String action) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        SecurityPolicy policy = SecurityPolicyFactory.getPolicyHandler(policyType);
        return policy.handleMiscAction(action,req);
    }
    
    /**
     * GET requests reach the same handleMiscAction as doPostAction, with the same action and
     * request arguments and no separate HTTP method argument.
     */
    @GET
    @Path("/{policyName}/{action}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response doGetAction(@Context HttpServletRequest request, @PathParam("policyName") String policyType, @PathParam("action") String action) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        SecurityPolicy policy = SecurityPolicyFactory.getPolicyHandler(policyType);
        return policy.handleMiscAction(action,req);
    }
    
}
