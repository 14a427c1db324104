/*
 * Exposes two POST endpoints under /internal, and each one wraps the servlet request in a
 * ZDBRequest and hands it to the shared CodeStudioInternalService, which builds the whole
 * response.
 */
package com.adventnet.zoho.db.onpremise.codestudio;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/internal")
public class CodeStudioURLController {

	/**
	 * One service instance is kept per controller instance, and the service keeps no state other
	 * than its static logger.
	 */
	private final CodeStudioInternalService codeStudioService =  new CodeStudioInternalService();

	@POST
	@Path("/addTestInstance")
	public Response addTestInstance(@Context javax.servlet.http.HttpServletRequest request) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		return codeStudioService.addTestInstance(req);
	}

	@POST
	@Path("/addContainerHost")
	public Response addContainerHost(@Context javax.servlet.http.HttpServletRequest request) throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		return codeStudioService.addContainerHost(req);
	}
}
