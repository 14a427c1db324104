/*
 * Exposes account endpoints under the domain path: captcha digest reload, password-policy read,
 * set and disable, admin and self-service password and display-name changes, client portal user
 * removal, time zone and language updates, and auth token creation and deletion. Each method wraps
 * the servlet request in a ZDBRequestHttpImpl. It passes that request, or the ZUID read from it,
 * to ZDBDomainAPI, ZRClientPortalAPI, DomainUtils or DMLoginAction. The result comes back through
 * ZRDomainAPIResponseUtil.getSuccessResponse as an HTTP 200 JSON body. Exceptions are not caught
 * here; they propagate out to JAX-RS, where an ExceptionMapper such as ZRDomainAPIExceptionMapper
 * can turn them into a failure body.
 */
package com.adventnet.zoho.db.domainapi;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.DMLoginAction;
import com.adventnet.zoho.db.domain.DomainUtils;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("domain")
public class ZRDomainAPIResource {
    @GET
    @Path("/captcha")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCaptchaReloadDetails(@Context HttpServletRequest request) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        req.getZUID();
        JSONObject result = new JSONObject();
        // Only the digest from DMLoginAction is returned, under data.digest.
        result.put("digest", DMLoginAction.getDigest());
        return ZRDomainAPIResponseUtil.getSuccessResponse("reload_captcha_details", result);
    }

    @GET
    @Path("/pwdpolicy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPasswordPolicyConfig(@Context HttpServletRequest request) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        long zuid = req.getZUID();
        // Password policy is looked up per ZAID, and only the first ZAID found for the caller is
        // used. When the user has no ZAID, or no policy is stored, the plain string
        // passwordPolicyNotSet is returned as data with a success status rather than an error.
        List<String> zaids = ZDBDomainAPI.getZAIDsForZuid(zuid);
        if (zaids != null && zaids.size() > 0) {
            JSONObject passwordPolicyConfig = ZDBDomainAPI._getPasswordPolicyConfiguration(zaids.get(0));
            if (passwordPolicyConfig != null) {
                return ZRDomainAPIResponseUtil.getSuccessResponse("password_policy_details", passwordPolicyConfig);
            }
        }
        return ZRDomainAPIResponseUtil.getSuccessResponse("password_policy_details", "passwordPolicyNotSet");
    }

    @POST
    @Path("/pwdpolicy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response enableOrUpdatePasswordPolicyConfig(@Context HttpServletRequest request, @FormParam("pwdpolicydetails") String pwdpolicydetails) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        long zuid = req.getZUID();
        List<String> zaids = ZDBDomainAPI.getZAIDsForZuid(zuid);
        if (zaids != null && zaids.size() > 0) {
            // The form field is parsed as JSON before being passed on: an absent field passes
            // null, while malformed JSON throws out of the method. Whatever setPassworPolicy
            // returns becomes the data field.
            return ZRDomainAPIResponseUtil.getSuccessResponse("password_policy_details",
                    ZDBDomainAPI.setPassworPolicy(zaids.get(0), pwdpolicydetails != null ? new JSONObject(pwdpolicydetails) : null));
        }
        // A caller with no ZAID stores nothing and gets the same passwordPolicyNotSet marker as
        // the GET endpoint.
        return ZRDomainAPIResponseUtil.getSuccessResponse("password_policy_details", "passwordPolicyNotSet");
    }

    @POST
    @Path("/disablepwdpolicy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dissablePasswordPolicyConfig(@Context HttpServletRequest request) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        long zuid = req.getZUID();
        List<String> zaids = ZDBDomainAPI.getZAIDsForZuid(zuid);
        // Stays false when the caller has no ZAID, so the response reports
        // password_policy_disabled with data false instead of failing.
        boolean disablePPStatus = false;
        if (zaids != null && zaids.size() > 0) {
            disablePPStatus = ZRClientPortalAPI.disablePasswordpolicy(zaids.get(0));
        }
        return ZRDomainAPIResponseUtil.getSuccessResponse("password_policy_disabled", disablePPStatus);
    }

    @POST
    @Path("/changepwd")
    @Produces(MediaType.APPLICATION_JSON)
    public Response changePasswordByAdmin(@Context HttpServletRequest request, @QueryParam("emailId") String emailId) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The target user is given by the emailId query parameter, and the JSON object from
        // changePasswordGetDigestByAdmin is returned unchanged as data.
        JSONObject response = ZDBDomainAPI.changePasswordGetDigestByAdmin(req, emailId);
        return ZRDomainAPIResponseUtil.getSuccessResponse("resetpassword_byadmin", response);
    }

    @POST
    @Path("/confchangepwd")
    @Produces(MediaType.APPLICATION_JSON)
    public Response confChangePasswordByAdmin(@Context HttpServletRequest request, @FormParam("password") String password, @FormParam("repassword") String repassword, @QueryParam("digest") String digest, @QueryParam("captchaval") String captchaval, @QueryParam("forgotpwddigest") String forgotpwddigest) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Both passwords arrive as form fields, while digest, captcha value and forgot-password
        // digest come as query parameters. Password and repassword are not compared here; all
        // values are handed on as they are.
        JSONObject response = ZDBDomainAPI.confChangePasswordByAdmin(req, password, repassword, digest, captchaval, forgotpwddigest);
        return ZRDomainAPIResponseUtil.getSuccessResponse("resetpassword_confrimation_byadmin", response);
    }

    @POST
    @Path("/changedisplayname")
    @Produces(MediaType.APPLICATION_JSON)
    public Response displayNameByAdmin(@Context HttpServletRequest request, @QueryParam("emailId") String emailId, @QueryParam("newdisplayname") String newdisplayname, @QueryParam("digest") String digest, @QueryParam("captchaval") String captchaval) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The admin display-name change also takes digest and captcha values, and the returned
        // string goes into data unchanged.
        String response = ZDBDomainAPI.changeDisplayNameByAdmin(req, emailId, newdisplayname, digest, captchaval);
        return ZRDomainAPIResponseUtil.getSuccessResponse("display_name_update_by_admin", response);
    }

    @POST
    @Path("/u_changedisplayname")
    @Produces(MediaType.APPLICATION_JSON)
    public Response displayNameByUser(@Context HttpServletRequest request, @QueryParam("newdisplayname") String newdisplayname) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The self-service variant takes no email id, digest or captcha; only the request and the
        // new name are passed on.
        String response = ZDBDomainAPI.changeDisplayNameByUser(req, newdisplayname);
        return ZRDomainAPIResponseUtil.getSuccessResponse("display_name_update_by_user", response);
    }

    @POST
    @Path("/u_changepwd")
    @Produces(MediaType.APPLICATION_JSON)
    public Response changePasswordByUser(@Context HttpServletRequest request, @FormParam("password") String oldPassword, @FormParam("newpassword") String newPassword, @FormParam("repassword") String repassword) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Old, new and repeated passwords come as form fields and are passed on without any check
        // here; whatever changePasswordByUser returns becomes data.
        return ZRDomainAPIResponseUtil.getSuccessResponse("resetpassword_byadmin", ZDBDomainAPI.changePasswordByUser(req, oldPassword, newPassword, repassword));
    }

    @POST
    @Path("/deleteuserfromcp")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUserFromClientPortal(@Context HttpServletRequest request, @QueryParam("emailid") String emailId) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The query parameter is spelled emailid in lowercase here, unlike emailId on the other
        // endpoints, and clients must send that exact name.
        return ZRDomainAPIResponseUtil.getSuccessResponse("resetpassword_byadmin", ZDBDomainAPI.deleteUserFromClientPortalByAdmin(req, emailId));
    }

    @POST
    @Path("/changetimezone")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setTimeZoneForClientPortalUser(@Context HttpServletRequest request, @QueryParam("timezone") String timezone) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // data is a string built by concatenation: for example, if the setter returns true, data
        // is "success status : true".
        return ZRDomainAPIResponseUtil.getSuccessResponse("change_timezone_by_user", "success status : " + ZDBDomainAPI.setTimeZoneForClientPortalUser(timezone, req));
    }

    @POST
    @Path("/changelanguage")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setLanguageForClientPortalUser(@Context HttpServletRequest request, @QueryParam("language") String language) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Uses the same concatenated string format for data as the time zone endpoint.
        return ZRDomainAPIResponseUtil.getSuccessResponse("change_language_by_user", "success status : " + ZDBDomainAPI.setLanguageForClientPortalUser(language, req));
    }
    
    @POST
    @Path("/createtoken")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAuthtoken(@Context HttpServletRequest request) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Only the request is passed to DomainUtils.createAuthToken; the endpoint reads no
        // parameters of its own.
        return ZRDomainAPIResponseUtil.getSuccessResponse("createAuthtoken", DomainUtils.createAuthToken(req));
    }
    
    @POST
    @Path("/deletetoken")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthToken(@Context HttpServletRequest request, @QueryParam("authToken") String authToken) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The token to delete comes from the authToken query parameter and is passed along with
        // the request.
        return ZRDomainAPIResponseUtil.getSuccessResponse("deleteAuthToken", DomainUtils.deleteAuthToken(req, authToken));
    }
}
