/*
 * Renders and updates the data grid for a table view. getDataGridJS builds a JSON payload from the
 * cached ViewConfig through a ZDBTableGrid and records the view in the user's recent items.
 * processEventInTxn parses a MODIFYDATASHEET XML document, applies it with ZDBDataAPI.updateData
 * and marks the request with DATAMODIFIED. processEvent then answers either with a short save
 * acknowledgement or with a regenerated grid, and getRowCountAsJS runs a count query and returns
 * its first value as text.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.grid.ZDBGridAPI;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ZAQueryUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.columnardb.ColDBResultObject;
import com.zoho.reports.columnardb.QueryDataFetcher;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class DataViewController extends TxnViewController implements JavaScriptConstants,ZDBGridConstants, SQLQueryColConstants , ZDBSecurityConstants
{
	private static Logger logger =  Logger.getLogger(DataViewController.class.getName());
	
	public static JSONObject getDataGridJS(Long viewId, ZDBGridRequest request) throws Exception{
		JSONObject jsonResp = new JSONObject();
		JSONObject grid_param = new JSONObject();
        // The same object stays referenced by jsonResp, so anything later put into grid_param
        // appears in the output.
        jsonResp.put("grid_param", grid_param);
		ViewConfig config = ZDBCacheAPI.getConfig(viewId, request);
		request.setAttribute("QUERYTABLE_RESAVE_ALLOW", true);
		ZDBTableGrid grid = new ZDBTableGrid("dg",request.getParameter("GRIDID"), config, request);
		ZDBGridAPI.setGeneralGridParams(grid, request);
		// processEventInTxn sets DATAMODIFIED to true after an update; Boolean.TRUE.equals treats
		// a missing attribute as false, and only a true value makes the grid refetch its total
		// count.
		if(Boolean.TRUE.equals(request.getAttribute("DATAMODIFIED"))){
			grid.fetchTotalCount= true;
		}	
		grid.generateScript(jsonResp);
		Boolean isFromDashBoard = request.getBooleanParam("FROMDASHBOARD", false);
		// Requests with FROMDASHBOARD true are kept out of recent items; the default false means
		// ordinary views are recorded.
		if(!isFromDashBoard){
			ZDBDataAPI.addToRecentItems(request, ZDBSecurityAPI.getZUID(), config.viewId, config.viewDet);
		}	
		return jsonResp;
	}
	
	public static String getRowCountAsJS(String countSql, long dbId, long objId, ZDBRequest request) throws Exception {
		RptSQLAdapter  dataFetchAdapter = SQLQueryAPI.getAdapter(dbId, true, I18NAPI.g(request, "zrpt.javaerr.metadata.timeexceed"), ZAQueryUtil.getAnalyticsQueryTimeOut(dbId,request,MonitorSlowQueries.SQLTABLESAVE_MAXTIME ), DataViewController.class.getName(), request);
		StringBuffer out = new StringBuffer("");
		ColDBResultObject cbrs = ColDBQueryAPI.getResultObject(new Object[] {countSql}, new QueryDataFetcher(dbId, objId, 8, request) {
				// Receives the count SQL as parameters[0] and returns the first result as an
				// array; its Adapter parameter shadows the outer dataFetchAdapter.
				public Object fetchData(Object[] parameters, Adapter dataFetchAdapter) throws Exception {
					String countSql = (String)parameters[0];
					Object[] rowCount = SQLQueryAPI.getFirstResultAsArray(countSql, dataFetchAdapter);
					return rowCount;
				}
			}, dataFetchAdapter);
		
		Object[] rowCount = (Object[])cbrs.getResultDataObject();
	 	// Only the first element is used, so a count query whose first value is 42 makes this
	 	// method return the string 42.
	 	out.append(rowCount[0].toString());
		return out.toString();
	}
	
	@Override
	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{
		super.processEvent(viewCtx, request, response, eventType);
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		Long viewId = req.getRequiredLongParam("OBJID");
		// Only the exact string true takes this path: the reply echoes GRIDID as grid_instance
		// with saved true, and no grid is rebuilt.
		if ("true".equals(request.getParameter("ONLYUICHANGE"))) {
			PrintWriter writer = response.getWriter();
			JSONObject jsonResp = new JSONObject();
			jsonResp.put("grid_instance",req.getRequiredParam("GRIDID"));
			jsonResp.put("saved", true);
			ZDBReportClientAPIUtil.setJSONContentType(response, "ONLYUICHANGE.txt");
			writer.println(jsonResp.toString());
			} else {
			// Otherwise the whole grid for OBJID is regenerated and flagged with updateView true.
			JSONObject gridResponse = getDataGridJS(viewId, new ZDBGridRequest(req,null));
			gridResponse.put("updateView", true);
			ZDBReportClientAPIUtil.setJSONContentType(response, "TABLEUPDATE.txt");
			response.getWriter().println(gridResponse.toString());
			response.getWriter().flush();
		}
		return null;
	}
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		ViewConfig vc = ZDBCacheAPI.getConfigForModification(req);
		Document doc = ZDBGeneralUtil.parseDocFromXMLRequest(req, "MODIFYDATASHEET");
		ZDBDataAPI.updateData(doc, vc, req);
		// The flag is set after updateData, so it is present only when the update returned without
		// throwing.
		request.setAttribute("DATAMODIFIED", true);
		return null;
	}
}
