/*
 * Serves the current user's global notifications under /notification. GET reads the notifications
 * or their count, PUT on /preference saves preferences, PUT on the root marks all as read, and
 * DELETE clears them. Each handler calls ZRNotificationUtil with the user's ZUID, passing the
 * parsed config parameter where it needs one, and returns the matching success response.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.zoho.reports.global_notification.ZRNotificationConstants;
import com.zoho.reports.global_notification.ZRNotificationUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/notification")
public class ZRAPINotificationResource
{
	@GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGlobalNotifications(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), false);
        // notificationTypes is an optional array of integer type codes that narrows which
        // notifications are read.
        JSONArray types = ZRAPICommonUtil.getOptionalJSONArrayValue(config, "notificationTypes", true);
        // Without notificationTypes, the shared constant list is used as it is; this method only
        // reads it.
        ArrayList typesList = ZRNotificationConstants.ALL_NOTIFICATION_TYPES;
        if(types != null)
        {
            // A fresh list is built so the shared constant is not changed; for example,
            // notificationTypes [1, 3] yields a list holding 1 and 3.
            typesList = new ArrayList();
            for(int i = 0; i < types.length(); i++)
            {
                typesList.add(types.getInt(i));
            }
        }
        String response;
        // optString gives "" when type is absent, so any value other than "count" returns the
        // notifications themselves rather than their count.
        if(config.optString("type").equals("count"))
        {
            response = ZRAPIResponseUtil.getGlobalNotificationsCountResponse(req, ZRNotificationUtil.getGlobalNotifications(req.getZUID(), req, true, typesList, new JSONObject(), -1L));
        }
        else
        {
            response = ZRAPIResponseUtil.getGlobalNotificationsResponse(req, ZRNotificationUtil.getGlobalNotifications(req.getZUID(), req, false, typesList, new JSONObject(), -1L));
        }
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }

    @Path("/preference")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response setNotificationPreferences(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        String config = req.getParam("config");
        ZRNotificationUtil.setNotificationPref(req, req.getZUID(), ZRAPICommonUtil.getJSONConfiguration(config, false));
        String response = ZRAPIResponseUtil.setNotificationPreferencesResponse(req);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response markNotificationsAsRead(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Takes only the ZUID; no config is read for this call.
        ZRNotificationUtil.markNotificationsRead(req.getZUID());
        String response = ZRAPIResponseUtil.markNotificationsAsReadResponse(req);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }
	
	@DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearGlobalNotifications(@Context HttpServletRequest request) throws Exception
	{
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // Unlike the GET, this call parses the config with the flag set to true.
        ZRNotificationUtil.clearGlobalNotifications(req, req.getZUID(), ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"), true));
        String response = ZRAPIResponseUtil.clearGlobalNotificationsResponse(req);
        return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, response);
    }

}
