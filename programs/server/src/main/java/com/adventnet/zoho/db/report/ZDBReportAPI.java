/*
 * Creates, persists, renders and saves reports built on a parent view, and loads or copies their
 * function and format rows. createReport builds an unsaved report from a copy of the parent's
 * configuration, and saveReport either inserts it through addNewReportToDB or rewrites the
 * existing configuration. addNewReportToDB persists the object rows first, then saves the report
 * configuration under the id the database assigned. getReportGridJS renders a report as a JSON
 * grid script.
 */
package com.adventnet.zoho.db.report;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.grid.ZDBGridAPI;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.database.ZRDBViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.json.JSONObject;

public class ZDBReportAPI  implements ZDBReportQueryConstants,JavaScriptConstants,SQLQueryColConstants,ZDBGridConstants,ZDBMetaDataConstants, ZDBPermissionConstants
{
   
    public static void addNewReportToDB(ReportViewConfig rvc,ZDBRequest request) throws Exception
    {
        DataObject reportDetails = new WritableDataObject();
        // The steps run in order: object details, then base rows, then persist, then read back the
        // generated id; saveConfig needs that real id because it writes function rows keyed on
        // viewId.
        rvc.updateObjDetailsFromRequest(request);
        Long folderId = request.getOptionalLongParam("FOLDERID"); // No I18N
        rvc.copyConfig(reportDetails,request.getEmailId(),folderId,request);
        ZDBPersistenceUtil.add(reportDetails);
        rvc.viewId = (Long)reportDetails.getFirstValue("ZDBDBObject", 1); // No I18N
        rvc.saveConfig(true,request);
    }
    
	public static ReportViewConfig createReport(Long dummyObjId,Long parentViewId,ZDBRequest request) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig(parentViewId,request);
		ReportViewConfig rvc = new ReportViewConfig();
		vc.createCopy(rvc);
		// Without a given id a dummy id is taken, so the report can be used before it is saved.
		rvc.viewId = (dummyObjId == null)?ZDBCacheAPI.getNextDummyObjId():dummyObjId;
		Object[] viewDet = new Object[25];
		// Slot 0 is the parent's table, used as the FROM table of the report query; slot 9 links
		// back to the parent view, and slots 2 and 15 share the creation time. Unset slots stay
		// null.
		viewDet[0] = vc.viewDet[0];
		viewDet[1] = ZDBMetaDataUtil.getNextObjectName((Long)vc.viewDet[6],request);
		viewDet[2] = System.currentTimeMillis();
		viewDet[3] = 1;
		viewDet[4] = vc.viewDet[4];
		viewDet[5] = null;
		viewDet[6] = vc.viewDet[6];
		viewDet[7] = ZDBSecurityAPI.getZUID();
		viewDet[9] = vc.viewId;
		viewDet[8] = 1;
		viewDet[11] = request.getZUID();
		viewDet[15] = viewDet[2];
		rvc.viewDet = viewDet;
		// An empty model means the report starts with no functions until an update supplies them.
		rvc.functions = new DefaultTableModel();
		rvc.viewCols = getReportViewCols(vc.getUserViewCols(request));
		rvc.virtualCols = new ArrayList(); 
		return rvc;
	}
	
	/**
	 * Returns a new list holding the same column arrays, so changes to an array affect both lists.
	 */
	public static ArrayList<Object[]> getReportViewCols(ArrayList<Object[]> viewCols)
	{
		ArrayList<Object[]> reportViewCols = new ArrayList<Object[]>();
		for(int i=0; i< viewCols.size();i++)
		{
			Object[] viewColObj = viewCols.get(i);
			reportViewCols.add(viewColObj);
		}
		return reportViewCols;
	}
	
	public static JSONObject getReportGridJS(ReportViewConfig rvc,ZDBGridRequest request) throws Exception{
		JSONObject jsonResp = new JSONObject();
		JSONObject grid_param = new JSONObject();
		jsonResp.put("grid_param",grid_param); // No I18N
		ZDBReportGrid grid = new ZDBReportGrid("dg",request.getParameter("GRIDID"),rvc,request); // No I18N
		ZDBGridAPI.setGeneralGridParams(grid, request);
		grid.generateScript(jsonResp);
		// Reports opened from a dashboard are not added to recent items.
		Boolean isFromDashBoard = request.getBooleanParam("FROMDASHBOARD", false); // No I18N
		if(!isFromDashBoard)
		{
			ZDBDataAPI.addToRecentItems(request, ZDBSecurityAPI.getZUID(), rvc.viewId,rvc.viewDet);
		}
		return jsonResp;
	}
	
	public static JSONObject getReportGridJS(Long reportId,ZDBGridRequest request) throws Exception {
		// The cast throws ClassCastException if the id belongs to a configuration that is not a
		// report.
		ReportViewConfig rvc = (ReportViewConfig) ZDBCacheAPI.getConfig(reportId,request);
		return getReportGridJS(rvc,request);
	}
	 
	public static void saveReport(ReportViewConfig rvc,ZDBRequest request,HttpServletResponse response) throws Exception{
		if(rvc.isNew())
		{
			Long dbId = rvc.getDBID();
			Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
			// When one more report is not allowed, the method returns without saving and without
			// dropping the cache.
			if(!ZDBPaymentAPI.isNewReportAllowed(zuId, dbId, 1, request, true)) {
				return;
			}
			addNewReportToDB(rvc,request);
			ZDBReportClientAPIUtil.setJSONContentType(response , "SAVEREPORT.txt"); // No I18N
			ZDBMetaDataUtil.writeViewPropsAsJSON(response.getWriter() , rvc , ZDBPermissionsHandler.getPermissionForUser(rvc.viewId, request));
			ZRResource.updateUserReportsCount(1, dbId, zuId);
                        ZDBDataAPI.addToRecentItems(request,rvc.viewId,Integer.valueOf(1),rvc.getDisplayName(),dbId,zuId);
		}
		else
		{
			// Existing reports go through saveConfig(false), which deletes and re-inserts their
			// function rows.
			rvc.saveConfig(false,request);
		}
		// Drops the database's cached view list so the saved or new report is picked up.
		ZRCacheProvider.dropCache(rvc.getDBID(), ZRDBViews.class);
	}
	
	public static TableModel getReportFunctions(Long objId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBFetchReportFunctions",new Object[][] {{"OBJID",objId}}); // No I18N
		// Columns follow the layout of the function table: view id, column id, function, index.
		return SQLQueryAPI.getAsTableModel(sql,null,new RptSQLAdapter(objId));
	}
	
	public static void updateFormatInReport(HashMap colFmtMap,Long viewId) throws Exception {
		Iterator itr = colFmtMap.keySet().iterator();
		while(itr.hasNext())
		{
			Long colId = (Long)itr.next();
			List<Object[]> fmtDetails = (List)colFmtMap.get(colId);
			// Columns with no format list are skipped; unlike the check in saveConfig, every
			// format of a column is inserted here.
			if(fmtDetails == null)
			{
				continue;
			}
			int z = fmtDetails.size();
			for(int y=0;y<z;y++)
			{
				Object[] fmtRow = fmtDetails.get(y);
				// Each copied format gets a fresh sequence id; slots 1 and 2 are display formula
				// and formula, 3 and 4 the data and summary cell flags, 5 the summary function, 6
				// and 7 the colors.
				Long fmtId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBFormat.ID");
				String formula = (String)fmtRow[2];
				String dispFormula= (String)fmtRow[1];
				String summaryFn = (String)fmtRow[5];
				// A null summary function is passed as the template's null marker rather than a
				// Java null.
				Object summaryFnObj = summaryFn == null ? TemplateAPI.NULL_OBJECT:summaryFn;
				String sql = SQLQueryAPI.getSQLString("ZDBInsertFormat",new Object[][]{{"ID",fmtId},{"VIEWID",viewId},{"COLID",colId},{"FORMULA",formula},{"DISPFORMULA",dispFormula},{"DATACELL",fmtRow[3]},{"SUMMARYCELL",fmtRow[4]},{"FUNCTION",summaryFnObj},{"BGCOLOR",fmtRow[6]},{"FONTCOLOR",fmtRow[7]}}); // No I18N
				SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(viewId));
			}
		}
	}
	
}
