package com.zoho.gadgets.client.microsoft.v1;

import com.zoho.gadgets.server.util.microsoft.Office365ApiCallUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JAX-RS endpoints for Office 365 account authentication, consent, photo and account removal.
 */
@Path("/authentication")
public class Office365Authentication {

	/**
	 * These hold the last reply and status. Methods that never assign status reply with whatever
	 * value it holds, 200 at start.
	 */
	JSONObject responseData = null;
	int status = 200;

	Office365ApiCallUtils officeUtils = null;

	public Office365Authentication() {
		officeUtils = new Office365ApiCallUtils();
	}

	/*
	 * this is only for authenticating account. any other process should not be done
	 * here.
	 * 
	 * this will check if the caller program has been authenticated or not and
	 * return the result with its status code.
	 */

	@GET
	@Produces("application/json;charset=UTF-8")
	public Response isAuthenticated(@Context HttpServletRequest request) {

		responseData = officeUtils.isAuthenticatedNew(request.getRequestURI());
		// The HTTP status is taken from the body's "code". getInt throws JSONException if the key
		// is missing or not numeric.
		status = responseData.getInt("code");

		return Response.status(status).entity(responseData.toString()).build();
	}

	@GET
	@Path("/combined")
	@Produces("application/json;charset=UTF-8")
	public Response isAuthenticatedOld(@Context HttpServletRequest request) {

		JSONObject v1Response = officeUtils.forceV1AuthResponse();
		JSONObject v2Response = officeUtils.isAuthenticatedNew(request.getRequestURI());

		JSONObject combinedResponse = new JSONObject().put("v2", v2Response.getJSONObject("response")).put("v1",
				v1Response);
		responseData = v2Response.put("response", combinedResponse);
		// The combined reply is always 200, whatever "code" either lookup carried.
		status = 200;

		return Response.status(status).entity(responseData.toString()).build();
	}

	/*
	 * this will return a list of all e-mails which has been authenticated
	 */
	@GET
	@Path("/email")
	@Produces("application/json;charset=UTF-8")
	public Response getAllEmail(@Context HttpServletRequest request) {
		JSONArray userCollection = officeUtils.getAuthenticatedUsers();
		responseData = new JSONObject();
		responseData.put("users", userCollection);
		return Response.status(status).entity(responseData.toString()).build();
	}

	/*
	 * this flushes out the consents for every permission for the present currently
	 * requesting user
	 */
	@POST
	@Path("/consent")
	@Produces("application/json;charset=UTF-8")
	public Response requireConsentNextTime(@Context HttpServletRequest request) {

		responseData = officeUtils.requireConsentNextTime(request.getRequestURI());
		status = responseData.getInt("code");
		return Response.status(status).entity(responseData.toString()).build();

	}

	/*
	 * this gives all the consent details of currently requesting user
	 */
	@GET
	@Path("/consent")
	@Produces("application/json;charset=UTF-8")
	public Response getConsentStatus(@Context HttpServletRequest request) {

		responseData = officeUtils.getConsentStatus(request.getRequestURI());
		status = responseData.getInt("code");
		return Response.status(status).entity(responseData.toString()).build();
	}

	/*
	 * this will return photo of currently logged in user.
	 */
	@GET
	@Path("/photo")
	@Produces("application/json;charset=UTF-8")
	public Response getPhotoByEmail(@Context HttpServletRequest request) {
		responseData = new JSONObject();
		responseData.put("photo", officeUtils.getCurrentUserPhoto());

		return Response.status(status).entity(responseData.toString()).build();

	}

	/*
	 * this will reset or remove the attributes passed within the scope by the
	 * caller program.
	 */
	@DELETE
	@Path("/revoke")
	@Produces("application/json;charset=UTF-8")
	public Response deleteScope(@Context HttpServletRequest request) {
		// Null when the request has no "scope" parameter, and passed on as is.
		String scope = request.getParameter("scope");
		responseData = officeUtils.deleteOffice365tokenNonSSO(scope, request.getRequestURI());
		return Response.status(status).entity(responseData.toString()).build();
	}

	@PUT
	@Path("/{accountId}")
	@Produces("application/json;charset=UTF-8")
	public Response editPermissions(@Context HttpServletRequest request,
			@PathParam("accountId") String accountId) {
		// "me" stands for the currently requesting user and is passed on as null.
		if (accountId.equals("me")) {
			accountId = null;

		}
		status = responseData.getInt("code");
		return Response.status(status).entity(responseData.toString()).build();

	}

	/*
	 * this will remove the user account and its tokens for the calling program.
	 */
	@DELETE
	@Path("/{accountId}")
	@Produces("application/json;charset=UTF-8")
	public Response removeEntry(@Context HttpServletRequest request, @PathParam("accountId") String accountId) {
		// "me" stands for the currently requesting user
		if (accountId.equals("me")) {
			accountId = null;

		}

		responseData = officeUtils.removeMappedAccount(accountId);
		// A null result from removeMappedAccount is answered with 204 and no body, so "code" is
		// never read.
		if (responseData == null) {
			return Response.status(Response.Status.NO_CONTENT).build();
		}

		status = responseData.getInt("code");
		return Response.status(status).entity(responseData.toString()).build();

	}

}
