/*
 * Serves the mobile BI dashboard REST endpoints: listing, reading, creating, editing, sharing,
 * trashing and restoring dashboards and the reports inside them. Each handler wraps the servlet
 * request in a ZDBRequestHttpImpl and passes it to ZRMobileBIUtil for the work. The result is then
 * turned into JSON by ZRMobileBIResponseUtil and wrapped by writeSuccessResponseIntoRespObj.
 * Handlers that change data do so inside ZDBPackageAccessUtil.invokeInTransaction callbacks. A
 * value built inside a callback reaches the outer method through a "response" request attribute,
 * because an anonymous class cannot assign the enclosing method's local variables.
 */
package com.adventnet.zoho.db.mobilebiapi;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil.InvokeInsideTransaction;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Every path below is relative to "dashboards", so for example "/{dashId}/favourite" answers
 * "dashboards/12/favourite".
 */
@Path("dashboards")
public class ZRMobileBIDashboardResource {

	/**
	 * Lists the caller's own dashboards and those shared with them. Both lists are fetched before
	 * one combined response is built.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDashboards(@Context HttpServletRequest request)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		
		ArrayList<Object[]> myDashboardsList = ZRMobileBIUtil.getMyDashboards(req);
		ArrayList<Object[]> sharedDashboardsList = ZRMobileBIUtil.getSharedDashboards(req);
		
		String response = ZRMobileBIResponseUtil.getResponseForAllDashboards(req, myDashboardsList, sharedDashboardsList);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
	}
	
	/**
	 * Returns one dashboard together with the views it contains. The lookup path depends on
	 * whether the caller owns the dashboard's database.
	 */
	@GET
	@Path("/{dashId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDashboard(@Context HttpServletRequest request,@PathParam("dashId")Long dashId)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ArrayList<Object[]> dashboardInfo = new ArrayList<Object[]>();
		HashMap<Long, ArrayList<Object[]>> involvedViewsInfo = new HashMap<>();
		
		// The database is resolved from the dashboard id so the ownership check below can run
		// against it.
		Long dbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId);
		
		// Owners who are not DB admins read it as one of "my" dashboards. Everyone else goes
		// through the shared-dashboard lookup, which also needs the database id.
		if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req)){
			dashboardInfo = ZRMobileBIUtil.getMyDashboardInfo(req,dashId);
			if(dashboardInfo != null && dashboardInfo.size() > 0){
				// The ids in column 0 of each info row are collected so the involved views of all
				// returned dashboards can be fetched in one call. Passing null as the third
				// argument requests no narrowing to particular views.
				Long[] dashIdsList = new Long[dashboardInfo.size()];
				for( int i=0;i<dashboardInfo.size(); i++){
					dashIdsList[i] = (Long) dashboardInfo.get(i)[0];
				}
				involvedViewsInfo = ZRMobileBIUtil.getInvolvedViewsInfoForMyDashboards(req,dashIdsList,null);
			}
			
		}
		else{
			dashboardInfo = ZRMobileBIUtil.getSharedDashboardInfo(req,dbId,dashId);
			if(dashboardInfo.size() > 0){
				ArrayList<Object[]> involViews = ZRMobileBIUtil.getInvolvedViewsInfoForSharedDashboard(req, dbId, dashId,null);
				// The shared lookup returns one list, so it is keyed by the requested dashId to
				// match the map shape the owner branch produces.
				involvedViewsInfo.put(dashId, involViews);
			}
		}
		String response = ZRMobileBIResponseUtil.getResponseForDashboardInfoWithInvolvedViews(req,dashboardInfo,involvedViewsInfo);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
	}
	
	/**
	 * Returns the caller's recently accessed dashboards, formatted by ZRMobileBIResponseUtil.
	 */
	@GET
	@Path("/recentviews")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getRecentlyAccessedDashboards(@Context HttpServletRequest request)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ArrayList<Object[]> recentViews = ZRMobileBIUtil.getRecentlyAccessedDashboards(req);
		String response = ZRMobileBIResponseUtil.getResponseForRecentlyAccessedDashboard(recentViews);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(response);
	}
	
	/**
	 * Records that the caller opened a view. The insert runs in a transaction and the reply
	 * carries no view data.
	 */
	@POST
	@Path("/recentviews/{viewId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response addRecentlyAccessedDashboard(@Context HttpServletRequest request,@PathParam("viewId") Long viewId)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRMobileBIUtil.addViewIntoRecentViews(req, viewId);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForAddRecentView());
	}
	
	/**
	 * The template makes the slash and the digits after "reports" optional. One handler therefore
	 * serves both "dashboards/12/reports" for all reports and "dashboards/12/reports/34" for a
	 * single report.
	 */
	@GET
	@Path("/{dashId}/reports{p:/?}{repId:([0-9]*)}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getReports(@Context HttpServletRequest request,@PathParam("dashId")Long dashId,@PathParam("repId")Long repId,@QueryParam("RECORDSTART") Integer recordStart)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// The RECORDSTART query value is passed to getReportsResponse through a request attribute
		// rather than as an argument.
		req.setAttribute("RECORDSTART", recordStart);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIUtil.getReportsResponse(req,dashId,repId));
	}
	
	/**
	 * POST form of the reports read, with the same optional repId path. It does not set the
	 * RECORDSTART attribute that the GET form sets.
	 */
	@POST
	@Path("/{dashId}/reports{p:/?}{repId:([0-9]*)}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getReportsFromPostBody(@Context HttpServletRequest request,@PathParam("dashId")Long dashId,@PathParam("repId")Long repId)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIUtil.getReportsResponse(req,dashId,repId));
	}
	
	/**
	 * Returns the stored settings of one report. Only the owner of its database or the owner of
	 * the report itself may read them.
	 */
	@GET
	@Path("/reports/{repId}/settings")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getSettings(@Context HttpServletRequest request,@PathParam("repId")Long repId)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		Long dbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(repId);
		// Stored as the DBID attribute before the permission check so later calls on this request
		// can read the database id.
		req.setAttribute("DBID", dbId);
		
		JSONObject settingsJson = new JSONObject();
		
		if(!ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isObjectOwner(repId, req)){
			throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION,new Object[]{ZDBSecurityAPI.getFullName()},null);
		}
		// Fills settingsJson in place rather than returning a new object.
		ZRMobileBIUtil.getSettingsInfoAsJson(settingsJson, req,repId);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(settingsJson.toString());
	}
	
	/**
	 * Saves new settings for a report in a dashboard, then returns the refreshed view info for
	 * that report alone.
	 */
	@PUT
	@Path("/{dashId}/reports/{repId}/settingsUpdate")
	@Produces({MediaType.APPLICATION_JSON})
	public Response applySettings(@Context HttpServletRequest request,@PathParam("dashId")Long dashId,@PathParam("repId")Long repId)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// The dashboard id travels to the settings code as the request's __REQ_CONOBJID attribute.
		req.setAttribute("__REQ_CONOBJID", dashId);
		
		final Long[] objIds = new Long[]{repId};
		
		Long dbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(repId);
		// This check is stricter than getSettings: only the database owner may change settings,
		// and the operation label "Settings Update" goes to the validation.
		ZDBSecurityAPI.validateIfDBOwner(dbId, req,"Settings Update");

		// The body is parsed before the transaction starts. Its "settings_json" member holds the
		// settings, and org.json's getJSONObject throws if that key is missing or not an object.
		final JSONObject settingsJson = ZDBGeneralUtil.parseJSONFromStreamRequest(req);
		
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRMobileBIUtil.updateOrAddSettingsForAnalysisView(repId,dashId,settingsJson.getJSONObject("settings_json"),req);
				// The report is flagged as config-modified in the same transaction as the settings
				// write, so the two changes go through together.
				ZDBCacheAPI.setConfigModified(objIds,req);
				return true;
			}
		},null);
		
		ArrayList<Object[]> viewList = new ArrayList<Object[]>();
		
		// Only the report in objIds is re-read, choosing the owner or shared lookup the same way
		// getDashboard does. The true flag goes to the response builder.
		if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req)){
			viewList = ZRMobileBIUtil.getInvolvedViewsInfoForMyDashboard(req,dashId,objIds);
		}
		else{
			viewList = ZRMobileBIUtil.getInvolvedViewsInfoForSharedDashboard(req,dbId,dashId,objIds);
		}
				
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForInvolvedViewsListForDashboard(req, viewList,true));
	}
	
	/**
	 * Creates a dashboard named dashboardName in the database destDbId from the dashInfo JSON. The
	 * new id comes back through the "response" attribute.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response createDashboard(@Context HttpServletRequest request,@QueryParam("dashboardName")String dashName,@QueryParam("destDbId")Long destDbId,@QueryParam("dashInfo")String dashInfoStr)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				// Parsing happens inside the callback, so malformed dashInfo throws before
				// createDashboard is reached.
				JSONObject dashInfo = new JSONObject(dashInfoStr);
				Long dashId = ZRMobileBIUtil.createDashboard(req, destDbId, dashName, dashInfo);
				String response = ZRMobileBIResponseUtil.getResponseForCreateDashboard(dashId);
				req.setAttribute("response", response);
				return true;
			}
		}, null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj((String)req.getAttribute("response"));
	}
	
	/**
	 * Replaces a dashboard's definition with JSON taken from the dashInfo query parameter or, when
	 * that is absent, from the request body. Only the database owner or the dashboard owner may do
	 * this.
	 */
	@PUT
	@Path("/{dashId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateDashboard(@Context HttpServletRequest request,@PathParam("dashId")Long dashId,@QueryParam("dashInfo")String dashInfoStr)throws Exception{
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				Long dbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId);
				if(!ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isObjectOwner(dashId, req)){
					throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION,new Object[]{ZDBSecurityAPI.getFullName()},null);
				}
				
				InputStream inputStream = null;
				String dashInfoBody = null;
				JSONObject jsonObj;
				try {
					// Without the query parameter, the dashboard info is read from the request body
					if(dashInfoStr == null) {
						// The raw servlet stream is read through the wrapper's request field. A
						// null encoding makes commons-io use the platform default charset.
						inputStream  = ((ZDBRequestHttpImpl)req).request.getInputStream();
						dashInfoBody = IOUtils.toString(inputStream, (String)null);
					}
				} 
				catch (Exception ex) {
					throw ex;
				} 
				finally {
					// The body stream is closed in the finally block whether reading succeeded or
					// not.
					if (inputStream != null) {
						inputStream.close();
					}
				}
				// The query parameter wins when both are present. With dashInfo=null the body text
				// read above is parsed instead.
				jsonObj = new JSONObject(dashInfoStr == null ? dashInfoBody : dashInfoStr);
				ZRMobileBIUtil.modifyDashboard(req, dashId, jsonObj);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForUpdateDashboard());
	}
	
	/**
	 * Adds a dashboard copied from the template tempDashId into the database destDbId.
	 */
	@POST
	@Path("/add")
	@Produces({MediaType.APPLICATION_JSON})
	public Response addDashboardFromTemplate(@Context HttpServletRequest request,@QueryParam("tempDashId")Long tempDashId,@QueryParam("dashInfo")String dashInfoStr,@QueryParam("destDbId")Long destDbId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				new JSONObject(dashInfoStr);
				Map<Long,Long> newRepIds = ZRMobileBIUtil.addDashboardFromTemplate(req,tempDashId,destDbId);
				// The returned map pairs template ids with the ids of their new copies, so the new
				// dashboard's id is looked up by tempDashId.
				String response = ZRMobileBIResponseUtil.getResponseForAddDashboard(newRepIds.get(tempDashId));
				req.setAttribute("response", response);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj((String)req.getAttribute("response"));
	}
	
	/**
	 * Deletes the dashboards listed in the required "ids" parameter. The reply is built from the
	 * request after the transaction ends.
	 */
	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteDashboards(@Context HttpServletRequest request)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				Long[] dashIds = req.getRequiredLongParamValues("ids");
				ZRMobileBIUtil.deleteDashboardsAlone(req, dashIds);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForDeleteDashboards(req));
	}
	
	/**
	 * Single-id form of deleteDashboards, using the same deleteDashboardsAlone call with a
	 * one-element array.
	 */
	@DELETE
	@Path("/{dashId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteDashboard(@Context HttpServletRequest request,@PathParam("dashId")Long dashId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRMobileBIUtil.deleteDashboardsAlone(req, new Long[] {dashId});
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForDeleteDashboards(req));
	}
	
	/**
	 * Lists the caller's deleted views held in the trash.
	 */
	@GET
	@Path("/trashview")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDeletedDashboards(@Context HttpServletRequest request)throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ArrayList<Object[]> trashList = ZRMobileBIUtil.getDeletedViews(req);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForTrashDashboards(req, trashList));
	}
	
	/**
	 * Restores the trashed dashboards named in the required "ids" parameter.
	 */
	@POST
	@Path("/trashview")
	@Produces({MediaType.APPLICATION_JSON})
	public Response restoreDashboards(@Context HttpServletRequest request)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				Long[] dashIds = req.getRequiredLongParamValues("ids");
				ZRMobileBIUtil.restoreDashboards(req, dashIds);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForRestoreDashboards(req));
	}
	
	/**
	 * Single-id form of restoreDashboards for one dashboard taken from the path.
	 */
	@POST
	@Path("/trashview/{dashId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response restoreDashboard(@Context HttpServletRequest request,@PathParam("dashId")Long dashId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRMobileBIUtil.restoreDashboards(req, new Long[] {dashId});
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForRestoreDashboards(req));
	}
	
	/**
	 * Marks a dashboard as a favourite of the caller. The reply is built from the request and the
	 * dashboard id.
	 */
	@POST
	@Path("/{dashId}/favourite")
	@Produces({MediaType.APPLICATION_JSON})
	public Response addDashboardAsFavourite(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId)throws Exception{
		final ZDBRequest req= new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRMobileBIUtil.markDashboardAsFavourite(req, dashId);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForAddFavourite(req,dashId));
	}
	
	/**
	 * Removes a dashboard from the caller's favourites. This is the DELETE counterpart of
	 * addDashboardAsFavourite on the same path.
	 */
	@DELETE
	@Path("/{dashId}/favourite")
	@Produces({MediaType.APPLICATION_JSON})
	public Response removeDashboardFromFavourite(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZRMobileBIUtil.removeDashboardFromFavourite(req, dashId);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForRemoveFavourite(req,dashId));
	}
	
	/**
	 * Removes reports from a dashboard and returns the ids of the views actually deleted. The
	 * optional repId path segment works as in getReports.
	 */
	@DELETE
	@Path("/{dashId}/reports{p:/?}{repId:([0-9]*)}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteViews(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId,@PathParam("repId")final Long repId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				// A report id in the path wins over the "ids" parameter
				Long[] repIds = repId!=null?new Long[]{repId}:(req.getParam("ids")!=null?req.getRequiredLongParamValues("ids"):null);
				// With no repId in the path and no "ids" parameter, repIds is null. For example,
				// DELETE "dashboards/12/reports" with no ids stops here with VIEW_NOT_SPECIFIED
				// before anything is deleted.
				if(repIds == null || repIds.length == 0){
					throw new ZDBException(ZDBReportAPIErrorCodes.VIEW_NOT_SPECIFIED, null,null);
				}
				List<Long> deletedView = ZRMobileBIUtil.deleteViewsFromDashboard(req, dashId, repIds);
				String response = ZRMobileBIResponseUtil.getResponseForDeleteViews(deletedView);
				req.setAttribute("response", response);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj((String) req.getAttribute("response"));
		
	}
	
	/**
	 * Copies a dashboard and returns the new dashboard's id.
	 */
	@POST
	@Path("/{dashId}/copy")
	@Produces({MediaType.APPLICATION_JSON})
	public Response copyDashboard(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				// The isMobileBIAPI flag is set on the request handed to copyDashboard before the
				// copy runs.
				req.setAttribute("isMobileBIAPI", true);
				Long newDashId = ZRMobileBIUtil.copyDashboard(req, dashId);
				String response = ZRMobileBIResponseUtil.getResponseForCopyDashboard(newDashId);
				req.setAttribute("response",response);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj((String)req.getAttribute("response"));
	}
	
	/**
	 * Shares the single dashboard in the path using the JSON in the required shareInfo parameter.
	 */
	@POST
	@Path("/{dashId}/share")
	@Produces({MediaType.APPLICATION_JSON})
	public Response shareDashboard(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId)throws Exception{
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				Long[] dashIds = new Long[]{dashId};
				if(dashIds == null || dashIds.length == 0){
					throw new ZDBException(ZDBReportAPIErrorCodes.VIEW_NOT_SPECIFIED, null,null);
				}
				
				// shareInfo is required here, so a request without it fails before shareDashboards
				// is called.
				JSONObject shareInfo = ZRAPICommonUtil.getJSONConfiguration(req.getRequiredParam("shareInfo"),true);
				ZRMobileBIUtil.shareDashboards(req, dashIds, shareInfo);
				return true;
			}
		}, null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForShareDashboards());
	}
	
	/**
	 * Bulk form of sharing: the dashboards come from the required "ids" parameter and the settings
	 * from the shareInfo query string.
	 */
	@POST
	@Path("/share")
	@Produces({MediaType.APPLICATION_JSON})
	public Response shareDashboards(@Context HttpServletRequest request,@QueryParam("shareInfo")final String shareInfoStr)throws Exception{
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				Long[] dashIds = req.getRequiredLongParamValues("ids");
				if(dashIds == null || dashIds.length == 0){
					throw new ZDBException(ZDBReportAPIErrorCodes.VIEW_NOT_SPECIFIED, null,null);
				}
				
				// The shareInfo text is parsed with plain org.json here, unlike the
				// single-dashboard handler, which uses ZRAPICommonUtil.getJSONConfiguration.
				JSONObject shareInfo = new JSONObject(shareInfoStr);
				ZRMobileBIUtil.shareDashboards(req, dashIds, shareInfo);
				return true;
			}
		}, null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForShareDashboards());
	}
	
	/**
	 * Adds a report built from the template tempRepId into the dashboard in the path.
	 */
	@POST
	@Path("/{dashId}/reports/add")
	@Produces({MediaType.APPLICATION_JSON})
	public Response addReportFromTemplate(@Context HttpServletRequest request,@PathParam("dashId")final Long desDashId,@QueryParam("tempRepId")final Long tempRepId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				Map<Long,Long> newRepIds = ZRMobileBIUtil.addReportFromTemplate(req,desDashId,tempRepId);
				// The map returned by addReportFromTemplate is keyed by template id, so tempRepId
				// selects the new report's id.
				String response = ZRMobileBIResponseUtil.getResponseForAddReports(newRepIds.get(tempRepId));
				req.setAttribute("response", response);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj((String)req.getAttribute("response"));
	}
	
	/**
	 * Copies one report to the dashboard named by destDashId. For example, POST
	 * "dashboards/12/reports/34/copy" with no destDashId copies report 34 back into dashboard 12.
	 */
	@POST
	@Path("/{dashId}/reports/{repId}/copy")
	@Produces({MediaType.APPLICATION_JSON})
	public Response copyReport(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId,@PathParam("repId")final Long repId)throws Exception{
		final ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				Long desDashId = req.getLongParam("destDashId",dashId);
				req.setAttribute("isMobileBIAPI", true);
				Map<Long,Long> newRepIds = ZRMobileBIUtil.copyReports(req,dashId,desDashId,new Long[]{repId});
				// The response pairs each source report id with its new id from the map.
				String response = ZRMobileBIResponseUtil.getResponseForCopyReports(new Long[]{repId},newRepIds);
				req.setAttribute("response", response);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj((String)req.getAttribute("response"));
	}
	
	/**
	 * Duplicates one report into destDashId, which defaults to the source dashboard, and applies
	 * the dashInfo JSON to the result.
	 */
	@POST
	@Path("/{dashId}/reports/{repId}/duplicate")
	@Produces({MediaType.APPLICATION_JSON})
	public Response duplicateReport(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId,@PathParam("repId")final Long repId,@QueryParam("dashInfo")final String dashInfoStr)throws Exception{
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				req.setAttribute("isMobileBIAPI", true);
				Long desDashId = req.getLongParam("destDashId", dashId);
				JSONObject jsonObj = new JSONObject(dashInfoStr);
				ZRMobileBIUtil.duplicateReports(req, dashId, desDashId, new Long[] {repId}, jsonObj);
				return true;
			}
		}, null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForUpdateDashboard());
	}
	
	/**
	 * Renames a dashboard and sets its description, passing newName and newDesc on unchanged.
	 */
	@PUT
	@Path("/{dashId}/rename")
	@Produces({MediaType.APPLICATION_JSON})
	public Response renameDashboard(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId,@QueryParam("newName")final String newName,@QueryParam("newDesc")final String newDesc)throws Exception{
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				ZRMobileBIUtil.renameDashboard(req, dashId, newName, newDesc);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForRenameView());
	}
	
	/**
	 * Renames one report within a dashboard and sets its description.
	 */
	@PUT
	@Path("/{dashId}/reports/{repId}/rename")
	@Produces({MediaType.APPLICATION_JSON})
	public Response renameReport(@Context HttpServletRequest request,@PathParam("dashId")final Long dashId,@PathParam("repId")final Long repId,@QueryParam("newName")final String newName,@QueryParam("newDesc")final String newDesc)throws Exception{
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				ZRMobileBIUtil.renameViweInDashboard(req, dashId, repId, newName, newDesc);
				return true;
			}
		},null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForRenameView());
	}
	
	/**
	 * Sets a report's chart type and sub-type from the gt and sgt query values, which are passed
	 * on unchanged.
	 */
	@PUT
	@Path("/reports/{repId}/charttype")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateGraphNSubGraphType(@Context HttpServletRequest request,@PathParam("repId")final Long repId,@QueryParam("gt") final String gt,@QueryParam("sgt") final String sgt)throws Exception{
		ZDBPackageAccessUtil.invokeInTransaction(new InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBRequest req = new ZDBRequestHttpImpl(request);
				ZRMobileBIUtil.updateGraphNSubGraphType(repId, gt, sgt, req);
				return true;
			}
		}, null);
		return ZRMobileBIResponseUtil.writeSuccessResponseIntoRespObj(ZRMobileBIResponseUtil.getResponseForUpdateGraphNSubGraphType());
	}
}
