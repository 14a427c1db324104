package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.ZVDashboardAPI;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.report.ZDBAnalysisViewAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

	private void createAnalysisView(Long objId, ZDBRequestHttpImpl request, HttpServletResponse resp, String responseType, Long dbId, Long zuId, boolean isUpdate) throws Exception {
		String jsonString = request.request.getParameter("ZOHO_VIEW_DATA");//No I18N
		JSONObject jsonData = new JSONObject(jsonString);
		ZDBRequest req = ZDBAnalysisViewAPI.createAnalysisView(jsonData, request, objId, dbId, zuId, isUpdate, resp);
		Long viewId = (Long)req.getAttribute("OBJID_APIREQUEST");//No I18N
		// This clears any body already buffered, but not headers, so only the API response is
		// written. The servlet API throws IllegalStateException if the response is already
		// committed.
		resp.resetBuffer();
		resp.getWriter().write(ZDBReportAPIResponse.getRespForCreateAnalysisView(req, dbId, viewId, isUpdate));
	}
	
	private void createDashboard(ZDBRequestHttpImpl request, HttpServletResponse response, Long dbId) throws Exception {
		JSONObject streamedData = ZDBGeneralUtil.parseJSONFromStreamRequest(request);
		JSONObject responseJSON = ZVDashboardAPI.createNewDashboardAndAddReports(request, dbId, streamedData);
		String responseMessage = ZDBReportAPIResponse.getResponseForCreateDashboard(request, responseJSON);
		response.getWriter().write(responseMessage);
	}

	public static Object[] getTableDetails(ZDBRequest request, boolean throwExpIfNotPresent, boolean isImport) throws Exception {
		// ZUID is stored as a string by parseURLAndSetAsAttributes. A non-numeric value makes
		// parseLong throw NumberFormatException.
		Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));//No I18N
		String dbName = (String)request.getAttribute("DBNAME");//No I18N
		String tableName = (String)request.getAttribute("TABLENAME");//No I18N
	
		return getTableDetails(request, throwExpIfNotPresent, isImport, zuId, dbName, tableName);
	}
	
	/**
	 * isImport picks the query. Import looks up a table ID by TABLENAME, and other calls look up
	 * the object by VIEWNAME. Both are scoped to the owner and the database name.
	 */
	public static Object[] getTableDetails(ZDBRequest request, boolean throwExpIfNotPresent,boolean isImport, Long zuId, String dbName ,String tableName ) throws Exception {
		String sql = "";//No I18N
		if(isImport) {
			sql = SQLQueryAPI.getSQLString("ZDBGetTableIdFromURL", new Object[][]{{"OWNER_ZUID", zuId},{"DBNAME", dbName},{"TABLENAME", tableName}}); //No I18N
		}
		else {
			sql = SQLQueryAPI.getSQLString("ZDBGetObjFromURL", new Object[][]{{"OWNER_ZUID", zuId},{"DBNAME", dbName},{"VIEWNAME", tableName}}); //No I18N
		}
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
		// The query runs through an adapter built from the service-org ID, which must be non-null
		// for toString.
		Object[] result = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(zsoId.toString()));
		if(result == null) {
			// The database ID is looked up first so throwDBNotPresent is checked before the view
			// error. If that call returns, the view-not-present error follows.
			if(throwExpIfNotPresent) {
				sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME", dbName}, {"OWNER_ZUID", zuId}});//No I18N
				Long dbId = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
				ZDBReportExceptionAPI.throwDBNotPresent(dbId, request);
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT,new Object[]{tableName,dbName},null);
			}
			else {
				// null is returned only when nothing matched and the caller asked not to throw.
				return null;
			}
		}
		else {
			return result;
		}
	}

	private void parseURLAndSetAsAttributes(ZDBRequestHttpImpl request) throws Exception {
		HashMap<String, String> properties = ZDBReportAPIUtil.getAPIComponents(request.request);
		request.setAttribute("TABLENAME", properties.get("TABLENAME"));//No i18N
		request.setAttribute("DBNAME", properties.get("DBNAME")); //No i18N
		request.setAttribute("ZUID", properties.get("ZUID"));//No i18N
	}
	
	/**
	 * Returns delimiter, header, hidden-column, row-ID and personal-column settings as strings.
	 * Absent delimiter parameters are passed on as null.
	 */
	private static HashMap getExportSettings(ZDBRequest request, ArrayList<Object[]> viewCols, Long dbId) throws Exception {
		HashMap<Object, String> conf = new HashMap<>();
		
		String fDelim = request.getParam("ZOHO_DELIMITER");//No I18N
		String rDelim = request.getParam("ZOHO_RECORD_DELIMITER");//No I18N
		String qualifier = request.getParam("ZOHO_QUOTED");//No I18N
		Boolean includeHeader = request.getBooleanParam("ZOHO_INCLUDE_HEADER", true);//No i18N
		Boolean showHiddenCols = request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", true);//No i18N
		Boolean includeRowIds = request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false);//No i18N
		
		String whichView = (String) request.getAttribute("WHICHVIEW");//No I18N
		conf.put("WHICHVIEW", whichView);//No I18N
		
		// Non-owners always get "true" here. Only a database owner's setting comes from the
		// request parameter, which defaults to false.
		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId, request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false).booleanValue() : true;
			
		if(fDelim != null) {
			// The pattern admits exactly one character from 0 to 4, so the array lookup below
			// cannot go out of bounds. For example, 4 selects PIPE. Leading zeros and spaces are
			// rejected.
			if(!fDelim.matches("^[0-4]$")) {//No I18N
				throw new ZDBException(INVALID_API_PARAM, new Object[]{fDelim, "ZOHO_DELIMITER","0,1,2,3 and 4"}, null); //No I18N
			}
			String fDelims[] = new String[]{"COMMA","TAB","SEMICOLON","SPACE","PIPE"};//No I18N
			fDelim = fDelims[request.getRequiredIntParam("ZOHO_DELIMITER")];//No I18N
		}
		
		if(rDelim != null) {
			// Only the exact strings 0, 1 and 2 pass, mapping to DOS, UNIX and MAC in that order.
			if(!rDelim.equalsIgnoreCase("0") && !rDelim.equalsIgnoreCase("1") && !rDelim.equalsIgnoreCase("2")){//No I18N
				throw new ZDBException(INVALID_API_PARAM, new Object[]{rDelim, "ZOHO_RECORD_DELIMITER","0,1 and 2"}, null); //No I18N
			}
			String rDelims[] = new String[]{"DOS","UNIX","MAC"};//No I18N
			rDelim = rDelims[request.getRequiredIntParam("ZOHO_RECORD_DELIMITER")];//No I18N
		}
		
		if(qualifier != null) {
			// 0 maps to SINGLE and 1 to DOUBLE.
			if(!qualifier.equalsIgnoreCase("0") && !qualifier.equalsIgnoreCase("1")){//No I18N
				throw new ZDBException(INVALID_API_PARAM, new Object[]{qualifier, "ZOHO_QUOTED","0 and 1"}, null); //No I18N
			}
			String qualifiers[] = new String[]{"SINGLE","DOUBLE"};//No I18N
			qualifier = qualifiers[request.getRequiredIntParam("ZOHO_QUOTED")];//No I18N
		}
		
		// Selected columns apply only to SHEET and REPORT. For other view types the parameter is
		// ignored.
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS"); //No I18N
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS", selColIds);
			}
		}
		conf.put("FDELIM", ZDBGeneralUtil.convertClientValues(fDelim));//No I18N
		conf.put("RDELIM", ZDBGeneralUtil.convertClientValues(rDelim));//No I18N
		conf.put("QUALIFIER", ZDBGeneralUtil.convertClientValues(qualifier));//No I18N
		conf.put("HEADER", includeHeader.toString());//No I18N
		conf.put("HIDDEN", showHiddenCols.toString());//No I18N
		conf.put("ROWIDS", includeRowIds.toString());//No I18N
		conf.put("PIICOL",includePiiCols.toString());//No I18N
		String whatto = request.getParam("ZOHO_WHATTO", "view");//No I18N
		conf.put("WHATTO", whatto);//No I18N
		conf.put("ISRTL", request.getBooleanParam("ISRTL", false).toString());//No i18N
		return conf;
	}

	/**
	 * The hidden-column and header defaults match the delimited export. The XLS format number is
	 * passed through as given, defaulting to 0.
	 */
	private static HashMap getXLSExportSettings(ZDBRequest request, ArrayList<Object[]> viewCols, Long dbId) throws Exception {
		HashMap<Object, String> conf = new HashMap<>();
		
		Boolean includeHeader = request.getBooleanParam("ZOHO_INCLUDE_HEADER", true);//No i18N
		Boolean showHiddenCols = request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", true);//No i18N
		Boolean includeRowIds = request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false);//No i18N
		String whichView = (String) request.getAttribute("WHICHVIEW");//No I18N
		conf.put("WHICHVIEW", whichView);//No I18N
		
		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId, request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false).booleanValue() : true;
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS"); //No I18N
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS", selColIds);
			}
		}
		
		conf.put("HEADER", includeHeader.toString());//No I18N
		conf.put("HIDDEN", showHiddenCols.toString());//No I18N
		conf.put("ROWIDS", includeRowIds.toString());//No I18N
		conf.put("PIICOL",includePiiCols.toString());//No I18N
		String whatto = request.getParam("ZOHO_WHATTO", "view");//No I18N
		conf.put("WHATTO", whatto);//No I18N
		conf.put("XLSEXPFORMAT", request.getIntParam("ZOHO_XLS_FORMAT", 0).toString());//No I18N
		conf.put("ISRTL", request.getBooleanParam("ISRTL", false).toString());//No i18N
		return conf;
	}
	
	/**
	 * Returns true or throws. "under" is refused for REPORT and SHEET, and "data" for ANALYSIS and
	 * SHEET. whatTo is compared case-insensitively, but the view type must match exactly.
	 */
	private static boolean validateWhatToForXLS(String whatTo,String whichView) {
		if(whatTo.equalsIgnoreCase("under") && (whichView.equals("REPORT") || whichView.equals("SHEET"))) {
			throw new ZDBException(INVALID_API_PARAM, new Object[]{whatTo, "ZOHO_WHATTO","under"}, null); //No I18N
		}
		else if(whatTo.equalsIgnoreCase("data") && (whichView.equals("ANALYSIS") || whichView.equals("SHEET"))) {
			throw new ZDBException(INVALID_API_PARAM, new Object[]{whatTo, "ZOHO_WHATTO","data"}, null); //No I18N
		}
		return true;
	}

	/**
	 * Unlike the other export settings, values here are stored as Integer and Boolean objects, not
	 * strings. Hidden columns default to false here, not true.
	 */
	public static HashMap getHTMLExportSettings(ZDBRequest request, ArrayList<Object[]> viewCols, Long dbId) throws Exception {
		String whichView = (String) request.getAttribute("WHICHVIEW");//No I18N
		
		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId, request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false).booleanValue() : true;
		
		HashMap<String, Object> conf = new HashMap<>();
		int includeTitle = 0;
		// The title and description options are range-checked only when the parameter is sent.
		// Otherwise they stay 0.
		if(request.getParam("ZOHO_INCLUDETITLE") != null){
			includeTitle = request.getIntParam("ZOHO_INCLUDETITLE", 0);
			if(includeTitle < 0 || includeTitle > 2) {
				throw new ZDBException(INVALID_API_PARAM, new Object[]{includeTitle ,"ZOHO_INCLUDETITLE","0,1 and 2"},null);//No I18N
			}
		}
		conf.put("INCLUDETITLE",includeTitle);//No I18N
		
		int includeDesc = 0;
		if(request.getParam("ZOHO_INCLUDEDESC") != null) {
			includeDesc = request.getIntParam("ZOHO_INCLUDEDESC", 0);//No I18N
			if(includeDesc < 0 || includeDesc > 2) {
				throw new ZDBException(INVALID_API_PARAM, new Object[]{includeDesc ,"ZOHO_INCLUDEDESC","0,1 and 2"},null);//No I18N
			}
		}
		conf.put("INCLUDEDESC",includeDesc);//No I18N
		
		conf.put("HEADER", request.getBooleanParam("ZOHO_INCLUDE_HEADER", true));//No I18N
		
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS"); //No I18N
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS", selColIds);
			}
		}
		
		// The HTML column ratio accepts 0 to 2 with default 2. The PDF settings accept only 0 or
		// 1.
		int columnRatio = request.getIntParam("ZOHO_COLUMN_WIDTH_RATIO", 2);
		if(columnRatio < 0 || columnRatio > 2) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{columnRatio ,"ZOHO_COLUMN_WIDTH_RATIO","0,1 or 2"},null);//No i18N			
		}
		conf.put("COLUMNRATIO", columnRatio);
		conf.put("HIDDEN", request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", false));//No I18N
		conf.put("ROWIDS", request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false));//No I18N
		conf.put("PIICOL",includePiiCols);//No I18N
		String whatto = request.getParam("ZOHO_WHATTO", "view");//No I18N
		conf.put("WHATTO", whatto);//No I18N
		// This runs after the selected-columns step, so column validation still uses the original
		// view type. "under" then forces the stored view to SHEET.
		if(whatto.equalsIgnoreCase("under"))//No I18N
		{
			whichView = "SHEET";//No I18N
		}
		conf.put("WHICHVIEW", whichView);//No I18N
		conf.put("ISRTL", request.getBooleanParam("ISRTL", false));//No i18N
		return conf;
	}
	
	public static HashMap getPDFExportSettingsForDashboard(ZDBRequest request,HashMap conf) throws Exception {
		ZDBDomainMap dm = (ZDBDomainMap)request.getDomainMap();
		Long dbId = (Long) request.getAttribute("DBID");//No I18N
		// POWERED is false when the request carries no DBID attribute.
		boolean isPoweredReq = dbId != null ? dm.showZRinPDF(dbId, request) : false;
		conf.put("POWERED", isPoweredReq);//No I18N
		
		// Paper size accepts 0 to 4 and defaults to 2.
		int paperSize = request.getIntParam("ZOHO_PAPERSIZE", 2);
		if(paperSize < 0 || paperSize > 4) {
			throw new ZDBException(INVALID_API_PARAM, new Object[]{paperSize ,"ZOHO_PAPERSIZE","0,1,2,3 and 4"},null);//No I18N
		}
		
		String paperStyle = request.getParam("ZOHO_PAPERSTYLE","Portrait");//No i18N
		// The paper style check is case-insensitive, but the value is stored as sent. For example,
		// "landscape" stays lowercase.
		if(!"Portrait".equalsIgnoreCase(paperStyle) && !"Landscape".equalsIgnoreCase(paperStyle)) {//No i18N
			throw new ZDBException(INVALID_API_PARAM,new Object[]{paperStyle,"ZOHO_PAPERSTYLE", "Portrait and Landscape"},null);//No I18N
		}
		conf.put("PAPERSIZE", paperSize);//No I18N
		conf.put("PAPERSTYLE", paperStyle);//No I18N
		
		float margin_top = request.getFloatParam("ZOHO_TOPMARGIN", 0.25f);
		float margin_bottom = request.getFloatParam("ZOHO_BOTTOMMARGIN", 0.25f);
		float margin_left = request.getFloatParam("ZOHO_LEFTMARGIN", 0.25f);
		float margin_right = request.getFloatParam("ZOHO_RIGHTMARGIN", 0.25f);
		
		// conf is the caller's map, updated in place. A margin stored here stays in it even if a
		// later check throws.
		conf.put("TOPMARGIN",margin_top);//No I18N
		chkMarginValue(margin_top);
		conf.put("BOTTOMMARGIN",margin_bottom);//No I18N
		chkMarginValue(margin_bottom);
		conf.put("LEFTMARGIN",margin_left);//No I18N
		chkMarginValue(margin_left);
		conf.put("RIGHTMARGIN",margin_right);//No I18N
		chkMarginValue(margin_right);
		
		
		int showTitle = request.getIntParam("ZOHO_SHOW_TITLE", 0);
		if(showTitle < 0 || showTitle > 2) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{showTitle ,"ZOHO_SHOW_TITLE","0,1 and 2"},null);//No i18N
		}
		int showDesc = request.getIntParam("ZOHO_SHOW_DESC", 0);
		if(showDesc < 0 || showDesc > 2) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{showDesc ,"ZOHO_SHOW_DESC","0,1 and 2"},null);//No i18N
		}
		int zoomFactor = request.getIntParam("ZOHO_ZOOM_FACTOR", 100);
		// Zero is rejected and 100 is accepted, so valid values are 1 to 100.
		if(zoomFactor <= 0 || zoomFactor > 100) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{zoomFactor ,"ZOHO_ZOOM_FACTOR","Between 0 to 100"},null);//No I18N
		}
		
		int columnRatio = request.getIntParam("ZOHO_COLUMN_WIDTH_RATIO", 1);
		if(columnRatio < 0 || columnRatio > 1) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{columnRatio ,"ZOHO_COLUMN_WIDTH_RATIO","0 or 1"},null);//No i18N
		}
		conf.put("INCLUDETITLE", showTitle);//No I18N
		conf.put("INCLUDEDESC", showDesc);//No I18N
		conf.put("ZOOMFACTOR", zoomFactor);//No I18N
		conf.put("COLUMNRATIO", columnRatio);//No I18N
		
		return conf;
	}

}
