/*
 * Serves admin endpoints under the admin path for DKIM records, per-property user listings and
 * client portal configuration values. DKIM read and status update accept a user as either a
 * numeric ZUID or an email id, chosen by userOPT, and resolve it to a ZUID before calling
 * ZRDKIMConfigurationUtil. Config reads and writes go straight to ZDBDomainAPI, keyed by zaid and
 * configname. Every result comes back through ZRDomainAPIResponseUtil as a success envelope.
 */
package com.adventnet.zoho.db.domainapi;

import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZRDKIMConfigurationUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("admin")
public class ZRDomainAdminActionResource {
    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/dkim")
    public Response getDKIMRecord(@Context HttpServletRequest request, @QueryParam("userID") String userID, @QueryParam("userOPT") int userOPT) throws Exception {
        long zuid;
        // A userOPT of 0 means userID is the numeric ZUID, so userID=12345 gives zuid 12345. Any
        // other value, such as 1, treats userID as an email id to look up. A missing userOPT binds
        // to 0 because the parameter is a primitive int, and a non-numeric userID then throws
        // NumberFormatException.
        if (userOPT == 0) {
            zuid = Long.parseLong(userID);
        } else {
            zuid = ZDBZIDUtil.getZUIDFromEmailId(userID);
        }
        JSONObject response = ZRDKIMConfigurationUtil.getDKIMRecordDetails_AdminPage(zuid);
        // The DKIM details object is extended in place with the user's email id, full name and
        // ZUID before it is returned.
        response.put("emailid", ZDBZIDUtil.getEmailIdFromZUID(zuid));
        response.put("name", ZDBZIDUtil.getFullName(Long.valueOf(zuid)));
        response.put("zuid", zuid);
        return ZRDomainAPIResponseUtil.getSuccessResponse("dkim_record_details", response);
    }

    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/dkim")
    public Response configureDKIMRecord(@Context HttpServletRequest request, @FormParam("domainName") String domainName, @FormParam("zuid") long zuid) throws Exception {
        // Here the ZUID comes straight from the form, with no email-id lookup as in the GET and
        // PUT endpoints.
        JSONObject dkim_details = ZRDKIMConfigurationUtil.configureDKIMRecord_AdminPage(domainName, zuid);
        return ZRDomainAPIResponseUtil.getSuccessResponse("dkim_record_details", dkim_details);
    }

    @PUT
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/dkim")
    public Response updateDKIMRecordStatus(@Context HttpServletRequest request, @QueryParam("dkimRecordId") long dkimRecordId, @QueryParam("userID") String userID, @QueryParam("userOPT") int userOPT) throws Exception {
        long zuId;
        // Uses the same userOPT choice as the GET endpoint: 0 parses userID as a ZUID, any other
        // value looks it up as an email id.
        if (userOPT == 0) {
            zuId = Long.parseLong(userID);
        } else {
            zuId = ZDBZIDUtil.getZUIDFromEmailId(userID);
        }
        JSONObject dkim_details = ZRDKIMConfigurationUtil.updateDKIMVerificationStatus_AdminPage(dkimRecordId, zuId);
        return ZRDomainAPIResponseUtil.getSuccessResponse("dkim_record_details", dkim_details);
    }

    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/dmpropinfo")
    public Response getDMPropInfo(@Context HttpServletRequest request, @QueryParam("property") String prop, @QueryParam("userCriteria") String users) throws Exception {
        // Turns userCriteria into a parenthesized list string: ALL gives (0,1), ACTIVE gives (1),
        // and any other value, for example INACTIVE, gives (0).
        String userCriteria = users.equals("ALL") ? "(0,1)" : users.equals("ACTIVE") ? "(1)" : "(0)";
        JSONArray response = ZDBDomainAPI.getDMPropInfo(prop, userCriteria);
        return ZRDomainAPIResponseUtil.getSuccessResponse("dmprop_details", response);
    }
    
    @GET
    @Path("/configvalue")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig(@Context HttpServletRequest request, @QueryParam("zaid") String zaid, @QueryParam("configname") String configname) throws Exception {
        JSONObject res = new JSONObject();
        res.put("configname", configname);
        // configvalue holds whatever getClientPortalConfig returns for that zaid and name.
        res.put("configvalue", ZDBDomainAPI.getClientPortalConfig(zaid, configname));
        return ZRDomainAPIResponseUtil.getSuccessResponse("configvalue", res);
    }

    @POST
    @Path("/configvalue")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateConfigValue(@Context HttpServletRequest request, @QueryParam("zaid") String zaid, @QueryParam("configname") String configname, @QueryParam("configvalue") String configvalue) throws Exception {
        JSONObject res = new JSONObject();
        // status holds the boolean from the update.
        boolean value =  ZDBDomainAPI.updateClientPortalConfig(zaid, configname, configvalue);
        res.put("status", value);
        res.put("configname", configname);
        // The value is read back after the update rather than echoed from the request, so the
        // response shows what getClientPortalConfig now returns.
        res.put("configvalue", ZDBDomainAPI.getClientPortalConfig(zaid, configname));  
        return ZRDomainAPIResponseUtil.getSuccessResponse("configvalue", res);
    }
}
