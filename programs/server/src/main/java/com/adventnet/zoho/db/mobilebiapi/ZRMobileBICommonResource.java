/*
 * Exposes REST endpoints under "common" for mobile app configuration and for named per-user
 * properties. Every handler wraps the servlet request in ZDBRequestHttpImpl and ends by passing a
 * body from ZRMobileBIResponseUtil to writeSuccessResponseIntoRespObj. Reads call the utility
 * classes directly. Each create, update and delete runs its write inside a
 * TransactionUtil.invokeInTransaction callback and builds the response only after that call
 * returns. User properties are keyed by the path name and the caller's ZUID, and are stored
 * through ZRMobileBIUserProps.
 */
package com.adventnet.zoho.db.mobilebiapi;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("common")
public class ZRMobileBICommonResource
{


    @GET
    @Path("/appconfig")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAppConfig(@Context HttpServletRequest request) throws Exception
    {

        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // The stored configuration is read outside any transaction and turned into the response
        // body in a separate step.
        JSONObject appConfig = ZRMobileBIUtil.getAppConfig(req);
        String response = ZRMobileBIResponseUtil.getResponseForAppConfigInfo(req,appConfig);
        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);

    }

    /**
     * POST and PUT on /appconfig run the same body: both parse the appConfig query parameter and
     * call addOrUpdateAppConfig, so either verb creates or replaces the configuration.
     */
    @POST
    @Path("/appconfig")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addAppConfig(@Context HttpServletRequest request, @QueryParam("appConfig") final String appConfigInfo) throws Exception
    {

        final ZDBRequest req = new ZDBRequestHttpImpl(request);

        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
      public boolean executeCode(Object callBackData) throws Exception
      {
        // The JSON is parsed inside the callback, so malformed text raises a JSONException before
        // addOrUpdateAppConfig is reached.
        JSONObject appConfig = new JSONObject(appConfigInfo);
        ZRMobileBIUtil.addOrUpdateAppConfig(req,appConfig);
        return true;
      }
    }, null);

        // This runs only after invokeInTransaction returns without throwing, so a success body is
        // never built for a write that threw.
        String response = ZRMobileBIResponseUtil.getResponseForAddOrUpdateAppConfig(req);
        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
    }

    @PUT
    @Path("/appconfig")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAppConfig(@Context HttpServletRequest request, @QueryParam("appConfig") final String appConfigInfo) throws Exception
    {
        final ZDBRequest req = new ZDBRequestHttpImpl(request);

        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
      public boolean executeCode(Object callBackData) throws Exception
      {
        JSONObject appConfig = new JSONObject(appConfigInfo);
        ZRMobileBIUtil.addOrUpdateAppConfig(req,appConfig);
        return true;
      }
    }, null);

        String response = ZRMobileBIResponseUtil.getResponseForAddOrUpdateAppConfig(req);
        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
    }

    @DELETE
    @Path("/appconfig")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAppConfig(@Context HttpServletRequest request) throws Exception
    {

        final ZDBRequest req = new ZDBRequestHttpImpl(request);
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception
            {
                // Only the caller's request is passed in; the configuration to delete is resolved
                // from it inside deleteAppConfig.
                ZRMobileBIUtil.deleteAppConfig(req);
                return true;
            }
        }, null);

        String response = ZRMobileBIResponseUtil.getResponseForDeleteAppConfig(req);
        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
    }

    @GET
    @Path("/userprop/{propName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserProperty(@Context HttpServletRequest request, @PathParam("propName") String propName) throws Exception
    {

        ZDBRequest req =  new ZDBRequestHttpImpl(request);

        // The null default means a property that is not stored reaches the response builder as a
        // null value.
        String propValue = ZRMobileBIUserProps.getMobileBIUserProp(propName, req.getZUID(), null);

        String response = ZRMobileBIResponseUtil.getResponseForGetUserProperty(req, propName, propValue);

        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
    }

    @POST
    @Path("/userprop/{propName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addUserProperty(@Context HttpServletRequest request, @PathParam("propName") String propName) throws Exception
    {
        final ZDBRequest req =  new ZDBRequestHttpImpl(request);

        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception
            {
                // POST reads the value through getRequiredParam inside the callback, while the PUT
                // handler below binds it as a query parameter that JAX-RS leaves null when it is
                // absent.
                ZRMobileBIUserProps.updateMobileBIUserProp(propName, req.getRequiredParam("propValue"), req.getZUID());
                return true;
            }
        }, null);

        String response = ZRMobileBIResponseUtil.getResponseForAddOrUpdateUserProperty(req);
        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
    }

    @PUT
    @Path("/userprop/{propName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUserProperty(@Context HttpServletRequest request, @PathParam("propName") String propName, @QueryParam("propValue") final String propValue) throws Exception
    {

        final ZDBRequest req =  new ZDBRequestHttpImpl(request);

        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception
            {
                // propValue is passed through unchecked, so a PUT without the parameter stores a
                // null value for the property.
                ZRMobileBIUserProps.updateMobileBIUserProp(propName, propValue, req.getZUID());
                return true;
            }
        }, null);

        String response = ZRMobileBIResponseUtil.getResponseForAddOrUpdateUserProperty(req);
        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
    }

    @DELETE
    @Path("/userprop/{propName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUserProperty(@Context HttpServletRequest request, @PathParam("propName") String propName) throws Exception
    {
        final ZDBRequest req =  new ZDBRequestHttpImpl(request);

        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception
            {
                // Deletion is keyed only by the path name and the caller's ZUID; the request body
                // plays no part.
                ZRMobileBIUserProps.deleteMobileBIUserProps(propName, req.getZUID());
                return true;
            }
        }, null);

        String response = ZRMobileBIResponseUtil.getResponseForDeleteUserProperty(req);
        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
    }
}
