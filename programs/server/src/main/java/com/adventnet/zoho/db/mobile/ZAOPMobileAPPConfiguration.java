/*
 * Exposes the mobile configuration endpoints under /config as JAX-RS GET resources that delegate
 * to MobileAPPConfigUtil. The build and OAuth endpoints read outputFormat and set an XML or JSON
 * content type. Any exception from those two becomes a 500 response. The user endpoint replies
 * with an ok JSON response.
 */
package com.adventnet.zoho.db.mobile;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/config")
public class ZAOPMobileAPPConfiguration{

	/**
	 * Controller for getting build details .
	 */
	@GET
	@Path("/getBuildDetails")
	public Response getBuildDetails(@Context HttpServletRequest request) throws Exception{
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
		String outputFormat = zdbRequest.getParameter("outputFormat");
		// Any outputFormat other than XML in any letter case, including a missing one, gets the
		// JSON content type.
		MediaType mediaType = "XML".equalsIgnoreCase(outputFormat) ? MediaType.APPLICATION_XML_TYPE : MediaType.APPLICATION_JSON_TYPE;
		try{
			String out = MobileAPPConfigUtil.getBuildDetails(outputFormat);
			return Response.ok(out).type(mediaType).build();
		} catch(Exception e){
			// The error keeps the chosen content type, but its body is the raw exception message
			// rather than a formatted response.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(mediaType).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("/getOAuthDetails")
	public Response getOAuthDetails(@Context HttpServletRequest request) throws Exception{
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
		String outputFormat = zdbRequest.getParameter("outputFormat");
		MediaType mediaType = "XML".equalsIgnoreCase(outputFormat) ? MediaType.APPLICATION_XML_TYPE : MediaType.APPLICATION_JSON_TYPE;
		try{
			String out = MobileAPPConfigUtil.getOAuthAppDetails(outputFormat, request);
			return Response.ok(out).type(mediaType).build();
		} catch(Exception e){
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(mediaType).entity(e.getMessage()).build();
		}
	}

	/**
	 * Controller for getting user details .
	 */
	@GET
	@Path("/getuserdetails")
	public Response getUserDetails(@Context HttpServletRequest request) throws Exception{
		// This endpoint takes no outputFormat. A null result, such as when no user is signed in,
		// still gives an ok response with no entity.
		return Response.ok(MobileAPPConfigUtil.getUserDetails()).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
}
