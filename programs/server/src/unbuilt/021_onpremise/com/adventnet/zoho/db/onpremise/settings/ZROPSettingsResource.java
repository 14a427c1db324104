/*
 * Exposes the on-premise settings screens as JAX-RS endpoints under zropSettings/. Each endpoint
 * wraps the servlet request in ZDBRequestHttpImpl, delegates to the shared ZROPSettingsHandler or
 * to the MailConfiguration singleton, and returns the resulting JSON as text. Every endpoint
 * follows the same pattern: it starts from an empty JSONObject, replaces it with the delegate's
 * result, and picks the HTTP code from a boolean. That boolean turns false when the delegate
 * throws or, for most endpoints, when the result carries "status": false. The class keeps no
 * per-request state; the only shared state is the handler reference fixed when the class loads.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.settings.mail.MailConfiguration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("zropSettings/")
public class ZROPSettingsResource extends HttpServlet {
	/**
	 * Obtained once when the class loads and reused by every endpoint except
	 * getAppServerAdditionalDetails, which fetches the instance again on each call.
	 */
	private static final ZROPSettingsHandler ZROP_SETTINGS_HANDLER = ZROPSettingsHandler.getInstance();
	@GET
	@Path("getlicenseDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLicenseDetails(@Context HttpServletRequest request) {
		// Stays an empty object if the handler throws, so a failed call answers 500 with the body
		// {}.
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			response = ZROP_SETTINGS_HANDLER.getLicensePageDetails(new ZDBRequestHttpImpl(request));
			// A missing "status" key counts as success, so a result of {"data":…} gives 200. A
			// result of {"status":false,…} gives 500 and still sends that same body.
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@GET
	@Path("getDistGracePeriod")
	public Response getDistGracePeriodStatus() {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			// The handler's boolean is wrapped under isNodeInGrace, so a node in grace answers 200
			// with {"isNodeInGrace":true}. If the call throws, the key is never added and the
			// reply is 500 with {}.
			response.put("isNodeInGrace", ZROP_SETTINGS_HANDLER.getGracePeriodStatus());
		} 
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@GET
	@Path("getRebrandTabDetails")
	public Response getRebrandTabDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			response = ZROP_SETTINGS_HANDLER.getRebrandTabDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@GET
	@Path("getAppServerAdditionalDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAppServerAdditionalDetails() {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			// Fetches the singleton again instead of using the field. The result's status key is
			// not read, so only an exception produces 500.
			ZROPSettingsHandler zropSettingsHandler = ZROPSettingsHandler.getInstance() ;
			response = zropSettingsHandler.appServerAdditionalDetails();
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@POST
	@Path("updateAppServerNodePriorities")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateAppServerNodePriorities(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			// POST endpoint that changes node priorities. The handler reads what it needs from the
			// wrapped request, and its status flag decides between 200 and 500.
			response = ZROP_SETTINGS_HANDLER.updateAppServerNodePriorities(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
			
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	@GET
	@Path("getMailConfigDetails")
	public Response getMailConfigDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			// Mail settings are served by MailConfiguration rather than the settings handler, with
			// the same mapping from status to HTTP code.
			MailConfiguration mailConfiguration = MailConfiguration.getInstance();
			response = mailConfiguration.getMailConfigDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@GET
	@Path("getAdvSettingsDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAdvSettingsDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			response = ZROP_SETTINGS_HANDLER.getAdvSettingsDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
			
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@POST
	@Path("/saveMailConfigDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveMailConfigDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			MailConfiguration mailConfiguration = MailConfiguration.getInstance();
			// Saving goes through the same singleton as the read and test endpoints. A result with
			// "status":false becomes a 500, while the body still carries the delegate's details.
			response = mailConfiguration.saveMailConfigDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@POST
	@Path("testMailConfigDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response testMailConfigDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			MailConfiguration mailConfiguration = MailConfiguration.getInstance();
			// Unlike the neighbouring endpoints, this one does not consult the result's status
			// key. Any result that returns without throwing is sent with 200, even one that
			// reports a failed test.
			response = mailConfiguration.testMailConfigDetails(new ZDBRequestHttpImpl(request));
			
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@GET
	@Path("getContactSupportDetails")
	public Response getContactSupportDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			response = ZROP_SETTINGS_HANDLER.getContactSupportDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
	
	}
	
	@GET
	@Path("getAboutDialogDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAboutDialogDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			response = ZROP_SETTINGS_HANDLER.getAboutDialogDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
		
	}
	
	@POST
	@Path("submitdemoOrQuoteReq")
	public Response submitdemoOrQuoteReq(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			// Maps to the handler's sendDemoOrQuoteReq; clients call the route path, not the
			// handler name.
			response = ZROP_SETTINGS_HANDLER.sendDemoOrQuoteReq(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
	}
	
	@GET
	@Path("getSamlConfigDetails")
	public Response getSamlConfigDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			// The SAML and AD SSO reads differ only in the handler method they call, and both
			// treat an absent status as success.
			response = ZROP_SETTINGS_HANDLER.getSamlConfigDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
	}
	
	@GET
	@Path("getAdSsoConfigDetails")
	public Response getAdSsoConfigDetails(@Context HttpServletRequest request) {
		JSONObject response = new JSONObject();
		boolean status = true;
		try {
			response = ZROP_SETTINGS_HANDLER.getAdSsoConfigDetails(new ZDBRequestHttpImpl(request));
			status = response.optBoolean("status", true);
		}
		catch (Exception e) {
			status = false;
		}
		return Response.status((status) ? 200 : 500).entity(response.toString()).build();
	}
}
