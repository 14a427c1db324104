/*
 * Exposes the two container calls as POST endpoints under /internal. Each wraps the servlet
 * request in a ZDBRequestHttpImpl, passes it to a shared CodeStudioService, and returns that
 * service's Response unchanged.
 */
package com.adventnet.zoho.db.onpremise.codestudio;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/internal")
public class CodeStudioURLController {
    /**
     * The service keeps no per-request fields, so one instance serves every call of this
     * controller.
     */
    private final CodeStudioService codeStudioService = new CodeStudioService();

    @POST
    @Path("/addTestInstance")
    public Response addTestInstance(@Context HttpServletRequest request) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        return codeStudioService.addTestInstance(req);
    }

    @POST
    @Path("/addContainerHost")
    public Response addContainerHost(@Context HttpServletRequest request) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        return codeStudioService.addContainerHost(req);
    }
}
