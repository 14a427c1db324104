package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.exportutil.ZDBImageExport;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants
{
	private static HashMap getPDFExportSettings(ZDBRequest request, String title, ArrayList<Object[]> viewCols) throws Exception
	{
		HashMap conf = new HashMap();
		String whichView = (String) request.getAttribute("WHICHVIEW");
		conf.put("WHICHVIEW", whichView);

		int paperSize = 4;
		String paperStyle = "Portrait";

		ZDBDomainMap dm = request.getDomainMap();
		Long dbId = (Long) request.getAttribute("DBID");
		// Without DBID the powered-by flag is always false.
		boolean isPoweredReq = dbId != null ? dm.showZRinPDF(dbId, request) : false;
		conf.put("POWERED", isPoweredReq);

		Boolean includePiiCols = ZDBSecurityAPI.isDBOwner(dbId,request) ? request.getBooleanParam("ZOHO_SHOW_PERSONALCOLS",false):true;

		if(request.getParam("ZOHO_PAPERSIZE") != null)
		{
			paperSize = request.getIntParam("ZOHO_PAPERSIZE",4);
			if(paperSize < 0 || paperSize > 5)
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] { paperSize, "ZOHO_PAPERSIZE", "0,1,2,3,4 and 5" },null);
			}
		}
		if(request.getParam("ZOHO_PAPERSTYLE") != null)
		{
			paperStyle= request.getParameter("ZOHO_PAPERSTYLE");
			if(!"Portrait".equalsIgnoreCase(paperStyle) && !"Landscape".equalsIgnoreCase(paperStyle))
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] {  paperStyle, "ZOHO_PAPERSTYLE", "Portrait and Landscape" },null);
			}
		}

		conf.put("PAPERSIZE",paperSize);
		conf.put("PAPERSTYLE",paperStyle);
		// WHICHVIEW must be set on the request before this call, since a null value fails here.
		if(whichView.equalsIgnoreCase("SHEET") || whichView.equalsIgnoreCase("REPORT"))
		{
			String selCols = request.getParam("ZOHO_SELECTED_COLUMNS");
			if(selCols != null)
			{
				String selColIds = validateAndGetColumnIds(selCols, viewCols);
				conf.put("SELECTEDCOLUMNS",selColIds);
			}
		}
		float margin_top   = 0.25f;
		float margin_bottom= 0.25f;
		float margin_left  = 0.25f;
		float margin_right = 0.25f;
		if(request.getParam("ZOHO_TOPMARGIN") != null)
		{
			margin_top   =  request.getRequiredFloatParam("ZOHO_TOPMARGIN");
		}
		if(request.getParam("ZOHO_BOTTOMMARGIN") != null)
		{
			margin_bottom=  request.getRequiredFloatParam("ZOHO_BOTTOMMARGIN");
		}
		if(request.getParam("ZOHO_LEFTMARGIN") != null)
		{
			margin_left  =  request.getRequiredFloatParam("ZOHO_LEFTMARGIN");
		}
		if(request.getParam("ZOHO_RIGHTMARGIN") != null)
		{
			margin_right =   request.getRequiredFloatParam("ZOHO_RIGHTMARGIN");
		}

		// The margins are stored before they are checked. A bad value still throws, so the whole
		// map is discarded.
		conf.put("TOPMARGIN",margin_top);
		chkMarginValue(margin_top);
		conf.put("BOTTOMMARGIN",margin_bottom);
		chkMarginValue(margin_bottom);
		conf.put("LEFTMARGIN",margin_left);
		chkMarginValue(margin_left);
		conf.put("RIGHTMARGIN",margin_right);
		chkMarginValue(margin_right);

		int showTitle = 0;
		int showDesc = 0;
		if(request.getParam("ZOHO_SHOW_TITLE") != null)
		{
			showTitle = request.getIntParam("ZOHO_SHOW_TITLE",0);
			if(showTitle < 0 || showTitle > 2)
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] { showTitle, "ZOHO_SHOW_TITLE", "0,1 and 2" }, null);
			}
		}
		if(request.getParam("ZOHO_SHOW_DESC") != null)
		{
			showDesc = request.getIntParam("ZOHO_SHOW_DESC",0);
			if(showDesc < 0 || showDesc > 2)
			{
				throw new ZDBException(INVALID_API_PARAM, new Object[] { showDesc, "ZOHO_SHOW_DESC", "0,1 and 2" }, null);
			}
		}

		conf.put("HEADER", request.getBooleanParam("ZOHO_INCLUDE_HEADER", true));
		conf.put("ROWIDS", request.getBooleanParam("ZOHO_INCLUDE_ROWIDS", false));
		conf.put("PIICOL",includePiiCols);
		// Only 0 and 1 are accepted, and 1 is the default.
		int columnRatio = request.getIntParam("ZOHO_COLUMN_WIDTH_RATIO", 1);
		if( columnRatio < 0 || columnRatio > 1 )
		{
			throw new ZDBException(INVALID_API_PARAM, new Object[] { columnRatio, "ZOHO_COLUMN_WIDTH_RATIO", "0 or 1" }, null);
		}
		//default values for the positions of header and footer elements
		HashMap<String, Integer> defValMap = new HashMap<String, Integer>();
		defValMap.put("ZOHO_HEAD_LEFT",1);
		defValMap.put("ZOHO_HEAD_CENTER",0);
		defValMap.put("ZOHO_HEAD_RIGHT",2);
		defValMap.put("ZOHO_FOOT_LEFT",0);
		defValMap.put("ZOHO_FOOT_CENTER",3);
		defValMap.put("ZOHO_FOOT_RIGHT",0);
		boolean showHiddenCols=request.getBooleanParam("ZOHO_SHOW_HIDDENCOLS", true);
		conf.put("HIDDEN",showHiddenCols);
		conf.put("SHOWTITLE",showTitle);
		conf.put("SHOWDESC",showDesc);
		conf.put("COLUMNRATIO",columnRatio);
		conf.put("LANGUAGE", request.getParam("ZOHO_EXPORT_LANGUAGE", "0"));

		//Separate db keys added for header and footer.ZDBHEAD,ZDBFOOT
		String[] position = {"LEFT", "CENTER", "RIGHT"};

		String[] headfooter = {"HEAD", "FOOT"};

		for (int i = 0; i < headfooter.length; i++) {

			for (int j = 0; j < position.length; j++) {
				// For example, HEAD and CENTER read the parameter ZOHO_HEAD_CENTER and store
				// ZDBHEADCENTER, with its text under ZDBHEADCENTERTXT.
				String idName = "ZOHO_" + headfooter[i] + "_" + position[j];
				String confName = "ZDB" + headfooter[i] + position[j];

				// The default comes from defValMap and is unboxed, so every name this loop builds
				// must have an entry there or a NullPointerException is thrown.
				int val = request.getIntParam(idName, defValMap.get(idName));

				validatePositionVal(idName,val);

				conf.put(confName, val);

				// Position value 1 always shows the report title. Any other value takes the
				// caller's ZOHO_<HEAD|FOOT>_<POS>_TEXT, or an empty string when it is absent.
				if(val == 1){
					conf.put(confName + "TXT", title);
				}else {

					conf.put(confName + "TXT", request.getParam(idName + "_TEXT", ""));

				}
			}
		}
		conf.put("GENERATETOC", false);
		conf.put("ISRTL", request.getBooleanParam("ISRTL" , false));

		return conf;
	}

	private static void validatePositionVal(String parameter,int val){

		if(val < 0 || val > 6)
		{
			throw new ZDBException(INVALID_API_PARAM, new Object[] { val, parameter, "0,1,2,3,4,5 and 6" }, null);
		}
	}



	/**
	 * Maps comma-separated display names, matched case-insensitively against viewCol[2], to the
	 * ids in viewCol[0], keeping the request order. For example, "sales,Region" against Region=5
	 * and Sales=7 gives "7,5". Tokens are not trimmed, empty tokens are skipped, duplicates are
	 * kept, and an unknown name throws SELECT_COLUMN_NOT_PRESENT.
	 */
	public static String validateAndGetColumnIds(String selCols,
			ArrayList<Object[]> viewCols) {
		String selColIds = "";
		StringTokenizer strTok = new StringTokenizer(selCols, ",");
		boolean isFirst = true;
		while (strTok.hasMoreTokens()) {
			String col = strTok.nextToken();
			boolean columnNotPresent = true;
			for (int i = 0; i < viewCols.size(); i++) {
				Object[] viewCol = (Object[]) viewCols.get(i);
				String colDispName = (String) viewCol[2];
				if (colDispName.equalsIgnoreCase(col)) {
					if (!isFirst) {
						selColIds += ",";
					}
					isFirst = false;
					selColIds += viewCol[0];
					columnNotPresent = false;
					break;
				}
			}
			if (columnNotPresent) {
				throw new ZDBException(SELECT_COLUMN_NOT_PRESENT, new Object[] { col }, null);
			}
		}
		
		return selColIds;
	}
	/**
	 * Each margin must lie within 0 to 1 inclusive. The default is 0.25.
	 */
	private static void chkMarginValue(Float marginValue)
	{
		float value = marginValue.floatValue();
		if(value < 0 || value > 1)
		{
			throw new ZDBException(ZDBCommonErrorCodes.MARGIN_VALUE_EXCEEDS, null,null);
		}
	}

	public static void setHeaders(ZDBRequestHttpImpl request,HttpServletResponse response, String action)
	{
		String responseType = request.getRequiredParam("ZOHO_OUTPUT_FORMAT").toLowerCase();
		String contentType = null;
		String fileExt = request.getParam("ZOHO_IMAGE_FORMAT");
		// The image format is checked before the content type is built. The bare extension is
		// needed for "image/png" or "image/jpg", and the dot is added later.
		if(responseType.equalsIgnoreCase("IMAGE"))
		{
			if(fileExt == null)
			{
				fileExt = "png";
			}
			else if (!fileExt.equalsIgnoreCase("PNG") && !fileExt.equalsIgnoreCase("JPG") && !fileExt.equalsIgnoreCase("JPEG"))
			{
				throw new ZDBException(INVALID_IMAGE_FORMAT,null,null);
			}
		}
		// This check stands apart from the chain below. That chain starts at XLS, so CSV matches
		// none of its branches and keeps this content type.
		if(responseType.equalsIgnoreCase("CSV"))
		{
			contentType = "text/csv;charset=UTF-8";
			fileExt = ".csv";
		}
		if(responseType.equalsIgnoreCase("XLS"))
		{
			contentType ="application/vnd.ms-excel";
			// The value 1 selects .xlsx and any other number selects .xls. A non-numeric value
			// throws NumberFormatException, and the content type stays application/vnd.ms-excel
			// either way.
			int exportFormat = Integer.parseInt(request.getParam("ZOHO_XLS_FORMAT", "0"));
			fileExt = exportFormat == 1 ? ".xlsx" : ".xls";
		}
		else if(responseType.equalsIgnoreCase("XML"))
		{
			contentType ="text/xml;charset=UTF-8";
			fileExt = ".xml";
		}
		else if(responseType.equalsIgnoreCase("IMAGE"))
		{
			contentType = "image/"+fileExt;
			fileExt = "."+fileExt;
		}
		else if(responseType.equalsIgnoreCase("PDF"))
		{
			contentType = "application/pdf";
			fileExt = ".pdf";
		}
		else if(responseType.equalsIgnoreCase("HTML"))
		{
			// HTML and JSON set no extension. Only CSV, XLS, IMAGE and PDF exports get a download
			// file name.
			contentType ="text/html;charset=UTF-8";
		}
		else if(responseType.equalsIgnoreCase("JSON"))
		{
			contentType = "application/json;charset=UTF-8";
		}
		ZDBExportServlet.fix_IE_ExportIssue(response, request.request);
		if(action.equalsIgnoreCase("EXPORT") && (responseType.equalsIgnoreCase("CSV") 
				|| responseType.equalsIgnoreCase("XLS")
				|| responseType.equalsIgnoreCase("IMAGE") || responseType.equalsIgnoreCase("PDF")))
		{
			String fileName = (String) request.getAttribute("TABLENAME");
            if(fileName == null)
            {
            	fileName = "Untitled-1";
            }
            // Each run of non-word characters becomes a single underscore, which also keeps quotes
            // out of the header. For example, "Sales Report (Q1)" becomes "Sales_Report_Q1_".
            fileName = fileName.replaceAll("\\W+", "_"); 
            fileName = fileName+fileExt;
			response.setHeader("Content-Disposition", "attachment;filename=\""+fileName+"\"");
		}
		response.setHeader("Content-Type",contentType);
	}

	private static HashMap getRequestParams(ZDBRequest req) throws Exception
	{
		// The size defaults to 500 by 400 when the caller gives none.
		int width = req.getIntParam("ZOHO_WIDTH", 500);
		int height = req.getIntParam("ZOHO_HEIGHT", 400);
		Boolean titleVisibility = req.getBooleanParam("ZOHO_TITLE", false);
		Boolean descVisibility = req.getBooleanParam("ZOHO_DESCRIPTION", false);
		boolean showLegend = req.getBooleanParam("ZOHO_LEGEND", true);
		boolean showUFCr = req.getBooleanParam("SHOWUFCR", false);
		boolean showDrillFlow = req.getBooleanParam("SHOWDRILLFLOW", false);
		Long viewId = (Long) req.getAttribute("OBJID");

		HashMap reqParams = new HashMap();

		reqParams.put("WIDTH", width);
		reqParams.put("HEIGHT", height);
		reqParams.put("TITLEVISIBILITY", titleVisibility);
		reqParams.put("DESCVISIBILITY", descVisibility);
		reqParams.put("SHOWLEGAND", showLegend);
		reqParams.put("SHOWUFCR", showUFCr);
		reqParams.put("SHOWDRILLFLOW", showDrillFlow);
		reqParams.put("VIEWID",viewId);
		ZDBImageExport.allowedPwdLogoOptInImg(viewId,req);
		boolean pwdOpt = true;
		// An explicit ZOHO_PWD_LOGO_OPTION leaves the flag true. Without it, the domain map
		// decides from the database configuration.
		if(req.getOptionalIntParam("ZOHO_PWD_LOGO_OPTION") == null) {
			// viewDet[6] holds the database id and is unboxed, so it must not be null.
			long dbId = (Long) ZDBCacheAPI.getConfig(viewId,req).viewDet[6];
			ZDBDomainMap dm = req.getDomainMap();
			pwdOpt = dm.showPwdLogo(true, ZDBCacheAPI.getDBConfig(dbId,req),req);
		}
		reqParams.put("PWD_LOGO_OPTION_ALLOWED",pwdOpt);
		return reqParams;
	}
}
