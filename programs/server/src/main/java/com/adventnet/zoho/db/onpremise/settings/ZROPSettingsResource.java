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

/**
 * <p>
 * This file contains the endpoints used by the settings pages
 * such as the About Dialog, Email configurations and the SAML SSO configuration.
 * </p>
 */
@Path("zropSettings/")
public class ZROPSettingsResource extends HttpServlet {

    /**
     * The handler is fetched once when the class loads, and every request to this resource shares
     * that one instance.
     */
    private static final ZROPSettingsHandler ZROP_SETTINGS_HANDLER = ZROPSettingsHandler.getInstance();

    @GET
    @Path("getlicenseDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLicenseDetails(@Context HttpServletRequest request) {
        // If the handler throws, this empty object is what gets sent, so a 500 response carries
        // the body "{}".
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            response = ZROP_SETTINGS_HANDLER.getLicensePageDetails(new ZDBRequestHttpImpl(request));
            // A handler can report failure by putting "status": false in its result, which gives a
            // 500 with that body. If the key is absent, the call counts as a success.
            status = response.optBoolean("status", true);
        }catch(Exception e){
            status = false;
        }
        // The status code is only ever 200 or 500. Finer failure details travel in the JSON body.
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    @GET
    @Path("getDistGracePeriod")
    public Response getDistGracePeriodStatus() {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            // The grace flag is wrapped under "isNodeInGrace". No "status" key is read here, so
            // only an exception produces a 500.
            response.put("isNodeInGrace", ZROP_SETTINGS_HANDLER.getGracePeriodStatus());
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Path used for getting the rebrand tab details.
     * </p>
     *
     * @param request : HttpServletRequest
     * @return Response of the request in the JSON format
     */
    @GET
    @Path("getRebrandTabDetails")
    public Response getRebrandTabDetails(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            response = ZROP_SETTINGS_HANDLER.getRebrandTabDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    @GET
    @Path("getAppServerAdditionalDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAppServerAdditionalDetails() {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            // Unlike the other endpoints, the handler is fetched again here rather than taken from
            // the static field, and its result is sent without reading a "status" flag.
            ZROPSettingsHandler zropSettingsHandler = ZROPSettingsHandler.getInstance();
            response = zropSettingsHandler.appServerAdditionalDetails();
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    @POST
    @Path("updateAppServerNodePriorities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAppServerNodePriorities(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            // This is a POST that changes node priorities. A "status": false from the handler maps
            // to 500 just as on the read endpoints.
            response = ZROP_SETTINGS_HANDLER.updateAppServerNodePriorities(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to get the mail configuration details.
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     */
    @GET
    @Path("getMailConfigDetails")
    public Response getMailConfigDetails(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            // Mail endpoints go through the MailConfiguration singleton, not the settings handler.
            MailConfiguration mailConfiguration = MailConfiguration.getInstance();
            response = mailConfiguration.getMailConfigDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to get the advanced settings details.
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     */
    @GET
    @Path("getAdvSettingsDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAdvSettingsDetails(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            response = ZROP_SETTINGS_HANDLER.getAdvSettingsDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to save the mail configuration details.
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     *
     * @see MailConfiguration#saveMailConfigDetails
     */
    @POST
    @Path("/saveMailConfigDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveMailConfigDetails(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try {
            MailConfiguration mailConfiguration = MailConfiguration.getInstance();
            // Saving follows the same rule: "status": false in the handler's result becomes a 500
            // with that body.
            response = mailConfiguration.saveMailConfigDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        } catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to test the mail configuration.
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     *
     * @see MailConfiguration#testMailConfigDetails
     */
    @POST
    @Path("testMailConfigDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response testMailConfigDetails(@Context HttpServletRequest request){
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            MailConfiguration mailConfiguration = MailConfiguration.getInstance();
            // The result's "status" flag is not consulted here. A mail test that reports failure
            // in its body still returns 200 unless an exception is thrown.
            response = mailConfiguration.testMailConfigDetails(new ZDBRequestHttpImpl(request));
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to get the contact support details.
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     *
     * @see ZROPSettingsHandler#getContactSupportDetails
     */
    @GET
    @Path("getContactSupportDetails")
    public Response getContactSupportDetails(@Context HttpServletRequest request){
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            // The contact support details are passed through unchanged. Only the "status" flag
            // decides the HTTP code.
            response  = ZROP_SETTINGS_HANDLER.getContactSupportDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to get the about dialog details displayed in the front end
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     *
     * @see ZROPSettingsHandler#getAboutDialogDetails
     */
    @GET
    @Path("getAboutDialogDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAboutDialogDetails(@Context HttpServletRequest request) {
        JSONObject response  = new JSONObject();
        boolean status = true;
        try{
            response = ZROP_SETTINGS_HANDLER.getAboutDialogDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        } catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to submit the details sent through the demo or quote request form.
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     *
     * @see ZROPSettingsHandler#sendDemoOrQuoteReq
     */
    @POST
    @Path("submitdemoOrQuoteReq")
    public Response submitdemoOrQuoteReq(@Context HttpServletRequest request){
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            // This is a POST that sends the demo or quote request. A "status": false from the
            // handler gives a 500 and keeps the handler's body.
            response = ZROP_SETTINGS_HANDLER.sendDemoOrQuoteReq(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        }
        catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    @GET
    @Path("getSamlConfigDetails")
    public Response getSamlConfigDetails(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            // SAML settings use the same status rule as the other read endpoints.
            response = ZROP_SETTINGS_HANDLER.getSamlConfigDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        }catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    @GET
    @Path("getAdSsoConfigDetails")
    public Response getAdSsoConfigDetails(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try {
            // AD SSO settings use the same status rule as the SAML endpoint above.
            response = ZROP_SETTINGS_HANDLER.getAdSsoConfigDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        } catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to get the workspace roles details
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     *
     * @see ZROPSettingsHandler#getWorkspaceRolesDetails
     */
    @GET
    @Path("getWorkspaceRolesDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWorkspaceRolesDetails(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try{
            response = ZROP_SETTINGS_HANDLER.getWorkspaceRolesDetails(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        } catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

    /**
     * <p>
     * Used to Bulk assign users to workspace roles
     * </p>
     *
     * @param request HttpServletRequest containing information from the front end
     * @return Response in the JSON format
     *
     * @see ZROPSettingsHandler#bulkAssignWorkspaceRoleUsers
     */
    @POST
    @Path("bulkAssignWorkspaceRoleUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkAssignWorkspaceRoleUsers(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();
        boolean status = true;
        try {
            // This is a bulk write. Whether a partial outcome means success is decided by the
            // handler through its "status" flag.
            response = ZROP_SETTINGS_HANDLER.bulkAssignWorkspaceRoleUsers(new ZDBRequestHttpImpl(request));
            status = response.optBoolean("status", true);
        } catch(Exception e){
            status = false;
        }
        return Response.status(status == true ? 200 : 500).entity(response.toString()).build();
    }

}
