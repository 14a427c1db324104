/*
 * Serves read-only REST endpoints under "templates" that list the dashboards and reports of a
 * template database, optionally narrowed to one folder or to given ids. Each path ends in an
 * optional slash and an optional numeric id. When the id is absent the handler falls back to the
 * "ids" request parameter. With neither it passes null, and the utility returns the unfiltered
 * list. Dashboard lists gain involved-view details only when specific ids were asked for; data
 * comes from ZRMobileBIUtil and is rendered by ZRMobileBIResponseUtil.
 */
package com.adventnet.zoho.db.mobilebiapi;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("templates")
public class ZRMobileBITemplateResource
{

    @GET
    @Path("/{dbId}/dashboards{p:/?}{dashId:([0-9]*)}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTemplateDashboards(@Context HttpServletRequest request, @PathParam("dbId") Long dbId, @PathParam("dashId") Long dashId) throws Exception
    {

        ZDBRequest req =  new ZDBRequestHttpImpl(request);

        // Priority is the path id, then the "ids" values, then null. For example,
        // /templates/12/dashboards/34 gives {34}, while a bare /templates/12/dashboards gives
        // null, meaning no filter.
        Long[] dashIds = dashId != null? new Long[]{dashId}: req.getParam("ids") != null? req.getRequiredLongParamValues("ids") : null;

        HashMap<Long, ArrayList<Object[]>>  involvedViewsInfo = new HashMap<>();

        ArrayList<Object[]> dashboardsList = ZRMobileBIUtil.getDashboardsForTempDB(req, dbId, dashIds);

        // View details are fetched only when ids were requested and at least one dashboard came
        // back; a full listing keeps the empty map.
        Boolean viewInfoReq = dashboardsList != null && dashboardsList.size() > 0 && dashIds != null;

        if(viewInfoReq)
        {
            // Ids are taken from index 1 of each returned row, so views are looked up only for
            // dashboards that the lookup returned. Asking for 5 and 6 when only 5 is returned
            // queries views for {5}.
            Long[] allowedDashIds = new Long[dashboardsList.size()];
            for(int i = 0; i < dashboardsList.size(); i++)
                allowedDashIds[i] = (Long)dashboardsList.get(i)[1];

            involvedViewsInfo = ZRMobileBIUtil.getInvolvedViewInfoForTempDBDashboards(req, dbId, allowedDashIds, null);
        }

       // viewInfoReq is passed for both trailing flags, so the view details and the related flag
       // are switched on or off together.
       return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForTemplateDashboardsList(req,
                dashboardsList, involvedViewsInfo, viewInfoReq, viewInfoReq));
    }

    @GET
    @Path("/{dbId}/dashboards/{dashId}/reports{p:/?}{repId:([0-9]*)}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTemplateReportsFromDashboard(@Context HttpServletRequest request, @PathParam("dbId") Long dbId, @PathParam("dashId") Long dashId, @PathParam("repId") Long repId) throws Exception
    {

        ZDBRequest req = new ZDBRequestHttpImpl(request);

        Long[] repIds = repId != null ? new Long[]{repId} : req.getParam("ids") != null ? req.getRequiredLongParamValues("ids") : null;

        // A null repIds asks for every report involved in the dashboard; otherwise only the listed
        // ids are returned.
        ArrayList<Object[]> viewList = ZRMobileBIUtil.getInvolvedViewsInfoForTempDBDashboard(req, dbId, dashId, repIds);

        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForInvolvedViewsListForDashboard(req,
                viewList, true, true));

    }

    @GET
    @Path("/{dbId}/reports{p:/?}{repId:([0-9]*)}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTemplateReports(@Context HttpServletRequest request, @PathParam("dbId") Long dbId, @PathParam("repId") Long repId) throws Exception
    {

        ZDBRequest req = new ZDBRequestHttpImpl(request);

        // Reports are looked up for the ZUID of the database's account admin; the folder variant
        // below resolves the ZUID through getZUIDFromDBId instead.
        Long zuId = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbId, req);

        Long[] repIds = repId != null ? new Long[]{repId} : req.getParam("ids") != null ? req.getRequiredLongParamValues("ids") : null;

        ArrayList<Object[]> viewList = ZRMobileBIUtil.getReportsForTempDB(req, zuId, dbId, repIds);

        // Unlike the dashboard endpoints, an empty but non-null list still counts here, so view
        // data is requested whenever ids were given.
        Boolean withViewData = repIds != null && viewList != null;

        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForTemplateReportsList(req,
                viewList, withViewData));

    }


    @GET
    @Path("/{dbId}/folder/{folderId}/dashboards{p:/?}{dashId:([0-9]*)}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTemplateDashboardsForFolder(@Context HttpServletRequest request, @PathParam("dbId") Long dbId, @PathParam("folderId") Long folderId, @PathParam("dashId") Long dashId) throws Exception
    {

        ZDBRequest req =  new ZDBRequestHttpImpl(request);

        Long[] dashIds = dashId != null? new Long[]{dashId}: req.getParam("ids") != null? req.getRequiredLongParamValues("ids") : null;

        HashMap<Long, ArrayList<Object[]>>  involvedViewsInfo = new HashMap<>();

        // Same flow as getTemplateDashboards, but the lookup is limited to the single folder named
        // in the path.
        ArrayList<Object[]> dashboardsList = ZRMobileBIUtil.getDashboardsForTempDB(req, dbId, dashIds, new Long[]{folderId});

        Boolean viewInfoReq = dashboardsList != null && dashboardsList.size() > 0 && dashIds != null;

        if(viewInfoReq)
        {
            Long[] allowedDashIds = new Long[dashboardsList.size()];
            for(int i = 0; i < dashboardsList.size(); i++)
                allowedDashIds[i] = (Long)dashboardsList.get(i)[1];

            involvedViewsInfo = ZRMobileBIUtil.getInvolvedViewInfoForTempDBDashboards(req, dbId, allowedDashIds, null);
        }

        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForTemplateDashboardsList(req,
                dashboardsList, involvedViewsInfo, viewInfoReq, viewInfoReq));
    }

    @GET
    @Path("/{dbId}/folder/{folderId}/reports{p:/?}{repId:([0-9]*)}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTemplateReportsForFolder(@Context HttpServletRequest request, @PathParam("dbId") Long dbId, @PathParam("folderId") Long folderId, @PathParam("repId") Long repId) throws Exception
    {

        ZDBRequest req = new ZDBRequestHttpImpl(request);

        Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);

        Long[] repIds = repId != null ? new Long[]{repId} : req.getParam("ids") != null ? req.getRequiredLongParamValues("ids") : null;

        // The folder id is wrapped in a one-element array, so only reports in that folder are
        // considered.
        ArrayList<Object[]> viewList = ZRMobileBIUtil.getReportsForTempDB(req, zuId, dbId, repIds, new Long[]{folderId});

        Boolean withViewData = repIds != null && viewList != null;

        return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForTemplateReportsList(req,
                viewList, withViewData));

    }
}
