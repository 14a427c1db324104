package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.exportutil.ZDBHTMLExport;
import com.adventnet.zoho.db.exportutil.ZDBPdfExport;
import com.adventnet.zoho.db.exportutil.ZDBXLSExport;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

	/**
	 * Accepts one or more JavaScript identifiers joined by dots, such as "cb" or
	 * "app.handlers.onData". Anything with brackets, parentheses, spaces or quotes fails, so only
	 * a plain name is echoed into the response.
	 */
	private static final Pattern CALLBACK_FUNCTION_PATTERN = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*$");

	/**
	 * Writes the requested view (or SQL query result) to the response in the
	 * requested format (CSV, XLS, XML, JSON, PDF, HTML or IMAGE) and records
	 * the API usage afterwards.
	 */
	private static void handleExportWithResp(ZDBRequest request, HttpServletResponse resp, String responseType, ViewConfig config, ZADataReqScanner scanner, Long objId, Long dbId, String tableName, String whichView, boolean isSQLQuery, ArrayList<Object[]> sqlViewCols, ZDBDataSetModel tdm, int startIndex, int endIndex) throws Exception 
	{
		// This runs before any output is written. Slots 0, 1 and 2 of its result are used only
		// when usage is recorded at the end, and they belong to the originally requested object
		// even if HTML "base" export switches to another one.
		Object[] exportReqDetails = isExportAPIAllowed(whichView, responseType, objId, dbId, request);
		int noOfRows = 0;
		// Stays 0 except for dashboard exports, whose exporters return the units to record.
		float units = 0;
		ZDBGrid grid = null;
		// Dashboards can only be exported as PDF or HTML. This check comes before the format
		// branches so other formats never reach dashboard config.
		if(whichView.equals("DASHBOARD") && ( !responseType.equalsIgnoreCase("PDF") && !responseType.equalsIgnoreCase("HTML"))) {
			throw new ZDBException(INVALID_API_PARAM,new Object[]{responseType,"ZOHO_OUTPUT_FORMAT","PDF and HTML"},null);
		}
		else if(responseType.equalsIgnoreCase("CSV")) 
		{
			if(!isSQLQuery) 
			{
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
				ZDBExportAPI.exportViewAsCSV(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId),request);
			}
			else 
			{
				ZDBExportAPI.exportViewAsCSV(resp.getWriter(), sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId));
			}
		} 
		else if(responseType.equalsIgnoreCase("XLS")) 
		{
			if(!isSQLQuery) 
			{
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
				ZDBXLSExport.exportViewAsXLS(grid, resp.getOutputStream(), getXLSExportSettings(request, config.viewCols, dbId),request,objId,resp);
				// The XLS count comes from the total records count and is narrowed from long to
				// int. The fallback below would use the total row count instead.
				noOfRows = new Long(grid.tableData.getTotalRecordsCount()).intValue();
			}
			else 
			{
				ZDBXLSExport.exportViewAsXLS(resp.getOutputStream(),sqlViewCols, startIndex, endIndex, tdm, getXLSExportSettings(request, sqlViewCols, dbId),request,objId,resp,grid);
			}
		} 
		else if(responseType.equalsIgnoreCase("XML")) 
		{
			// The prefix and criteria must be written before the rows, and the suffix after them,
			// or the XML document is not well formed.
			ZDBReportAPIResponse.getPrefixRespForXML(resp.getWriter(), request);
			String criteria = ZDBSecurityAPI.getCriteria(request);
			ZDBReportAPIResponse.getCriteriaRespForXML(resp.getWriter(), criteria);
			if(!isSQLQuery) 
			{
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, "view", null, objId, responseType);
				ZDBExportAPI.exportViewAsXML(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId), request, true);
			} 
			else 
			{
				ZDBExportAPI.exportViewAsXML(resp.getWriter(),sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId), request, true);
			}
			ZDBReportAPIResponse.getSuffixRespForXML(resp.getWriter());
		} 
		else if(responseType.equalsIgnoreCase("JSON")) 
		{
            // Boolean.valueOf gives true only for "true" in any case. A missing or other value
            // selects the wrapped JSON format.
            boolean useKeyValFormat = Boolean.valueOf(request.getParameter("KEY_VALUE_FORMAT"));
            if(useKeyValFormat)
            {
                String jsFunc = request.getParam("ZOHO_CALLBACK_FUNCTION");
                // The name is checked before anything is written, so a rejected callback produces
                // an error instead of a half-written padded response.
                if(jsFunc != null && !CALLBACK_FUNCTION_PATTERN.matcher(jsFunc).matches())
                {
                    throw new ZDBException(INVALID_API_PARAM,new Object[]{jsFunc,"ZOHO_CALLBACK_FUNCTION","a JavaScript function name"},null);
                }
                if(jsFunc != null)
                {
                    // With a callback, the body is wrapped as name( ... ); so it can be loaded as
                    // a script. Without one, plain key/value JSON is written.
                    resp.getWriter().write(jsFunc + "(");
                }
                if(!isSQLQuery) 
                {
                    grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
                    ZDBExportAPI.exportViewAsJsonKeyValFormat(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId), request);
                } 
                else 
                {
                        ZDBExportAPI.exportViewAsJsonKeyValFormat(resp.getWriter(),sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId), request);
                }
                if(jsFunc != null)
                {
                    resp.getWriter().write(");");
                }
            }
            else
            {
                ZDBReportAPIResponse.getPrefixRespForJSON(resp.getWriter(), request);
                String criteria = ZDBSecurityAPI.getCriteria(request);
                boolean isValidJSON = request.getBooleanParam("ZOHO_VALID_JSON", false);
                ZDBReportAPIResponse.getCriteriaRespForJSON(resp.getWriter(), criteria, isValidJSON);
                if(!isSQLQuery) 
                {
                    grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, request.getParam("ZOHO_WHATTO", "view"), null, objId, responseType);
                    ZDBExportAPI.exportViewAsJSON(resp.getWriter(), grid, getExportSettings(request, config.viewCols, dbId), request, true);
                } 
                else 
                {
                    ZDBExportAPI.exportViewAsJSON(resp.getWriter(),sqlViewCols, startIndex, endIndex, tdm, getExportSettings(request, sqlViewCols, dbId), request, true);
                }
                ZDBReportAPIResponse.getSuffixRespForJSON(resp.getWriter(), request);
            }
		} 
		else if(responseType.equalsIgnoreCase("PDF")) 
		{
			String title = "";
			String desc = "";
			if(!isSQLQuery) 
			{
				desc = (String)config.viewDet[10];
			}
			if(whichView.equalsIgnoreCase("ANALYSIS")
					||whichView.equalsIgnoreCase("PIVOT")
					||whichView.equalsIgnoreCase("SUMMARY"))
			{
				AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig )config;
				String chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
				String[] titNDesc = analysisViewConfig.getTitleNDescForChart();
				title  = titNDesc[0];
				// The chart's own description wins over the view description when it is present.
				desc  = titNDesc[1] != null ? titNDesc[1] : desc;
				if(title == null)
				{
					title  = (String)analysisViewConfig.getAnalysisDetails()[3];
				}
				String displayName = (String)config.viewDet[1];
				// Title falls back in order: chart title, then analysis detail 3 when the title is
				// null, then the view's display name when still null or empty.
				title = title == null || "".equals(title) ? displayName : title;
				// Table charts, pivots and summaries export as data grids. Every other chart type
				// is rendered as a chart.
				if(chartType.equalsIgnoreCase("TABLE_CHART")||whichView.equalsIgnoreCase("PIVOT")||whichView.equalsIgnoreCase("SUMMARY"))
				{
					grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, "view", null, objId, responseType);
					ZDBPdfExport.exportViewAsPDF(grid, getPDFExportSettings(request, title, config.viewCols), title, desc, resp,request,resp.getOutputStream());
				}
				else 
				{
					ZDBPdfExport.exportChartAsPDF(objId,request, getPDFExportSettings(request, title, config.viewCols), title, desc, resp,resp.getOutputStream());
					noOfRows = -1;
				}
			}
			else if(whichView.equals("DASHBOARD")) 
			{
				title = (String)config.viewDet[1];
				request.setAttribute("EXPFILENAME", title);
				desc = (String)config.viewDet[10];
				request.setAttribute("TITLE", title);
				request.setAttribute("DESCRIPTION", desc);
				
				HashMap conf = getHTMLExportSettings(request, config.viewCols, dbId);
				conf.put("EXPFILENAME", title);
				conf = getPDFExportSettingsForDashboard(request, conf);
				
				// 1 (the default) keeps the dashboard layout. Any other value exports a single
				// column.
				int exportAsInLayout = request.getIntParam("ZOHO_DASHBOARD_LAYOUT", 1);
				DashboardViewConfig viewConfig = (DashboardViewConfig) ZDBCacheAPI.getConfig(objId, request);
				boolean isNewDashboardViewer = request.getBooleanParam("ISNEWDASHBOARDVIEWER", false);
				boolean fromNewDashboard = viewConfig.isNewDashboardEdited() || isNewDashboardViewer;
				// Full width applies only to dashboards from the new editor or viewer. Otherwise
				// it is always false.
				boolean isFullWidthDashboard = fromNewDashboard ? viewConfig.isFullWidthDashboard() : false;
				if(exportAsInLayout == 1)
				{
					units = ZDBPdfExport.exportDashboardThroughPDFGEN(request, title, resp.getOutputStream(), objId.longValue(), conf, (fromNewDashboard && !isFullWidthDashboard), isFullWidthDashboard);
				}
				else
				{
					units = ZDBPdfExport.exportDashboardInSingleColLayout(request, objId,getPDFExportSettings(request, title, config.viewCols),resp,resp.getOutputStream());
				}
			}
			else if(!isSQLQuery) 
			{
				title = (String)config.viewDet[1];
				grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, "view", null, objId, responseType);
				ZDBPdfExport.exportViewAsPDF(grid, getPDFExportSettings(request, title, config.viewCols), title, desc, resp,request,resp.getOutputStream());
			}
			else 
			{
				ZDBPdfExport.exportViewAsPDF(sqlViewCols, startIndex, endIndex, tdm, getPDFExportSettings(request, title, sqlViewCols), title, desc, resp,request,resp.getOutputStream());
			}
		} 
		else if(responseType.equalsIgnoreCase("HTML")) 
		{
			// With "base", the export moves to the object in viewDet[9], which is shown as a
			// SHEET. Export permission is checked again for that object, and its config and name
			// replace the requested ones.
			if(request.getParam("ZOHO_WHATTO", "view").equalsIgnoreCase("base") && !isSQLQuery) 
			{
				objId = (Long)config.viewDet[9];
				ZDBSecurityAPI.validateIfOperationAllowed(objId, request, "CANEXPORT", " "+I18NAPI.getValForRequest(request, "zrpt.java.api.to_export"));
				config = ZDBCacheAPI.getConfig(objId, request);
				tableName = (String)config.viewDet[1];
				whichView = "SHEET";
			}
			request.getParam("ZOHO_THEME", "brown");
			request.setAttribute("TITLE", tableName);
			String desc = "";
			if(!isSQLQuery) 
			{
				desc = (String)config.viewDet[10];
			}
			request.setAttribute("DESCRIPTION", desc);
			String whatto = request.getParam("ZOHO_WHATTO", "view");
			HashMap conf = isSQLQuery ? getHTMLExportSettings(request, sqlViewCols, dbId) : getHTMLExportSettings(request, config.viewCols, dbId);
			if(!isSQLQuery) 
			{
				if(!"DASHBOARD".equals(whichView)) 
				{
					grid = ZDBExportUtil.getGridForSpecificViews(request, config, scanner, whichView, whatto, null, objId, responseType);
					ZDBHTMLExport.exportViewAsHTML(resp.getWriter(), request, grid, conf,false);
				}
				else 
				{
					// Headers are set before the zip body is written, because they cannot change
					// once the output stream is committed.
					resp.setHeader("Content-Type","application/zip");
					resp.setHeader( "Content-Disposition", "attachment;filename=\""+tableName+".zip\"" );
					conf.put("EXPFILENAME", tableName);
					units = ZDBHTMLExport.exportDashboard(request, resp.getOutputStream(), objId.longValue(), conf,false);
					noOfRows = -1;
				}
			}
			else 
			{
				ZDBHTMLExport.exportViewAsHTML(resp.getWriter(), request, sqlViewCols, startIndex, endIndex, tdm, conf,false);
			}
		} 
		else if(responseType.equalsIgnoreCase("IMAGE")) 
		{
			if(!"ANALYSIS".equals (whichView)) 
			{
				throw new ZDBException(IMAGE_RESP_NOT_POSSIBLE, null,null);
			}
			String contentTypeParam = request.getParam("ZOHO_IMAGE_FORMAT", "png");
			String contentType = "png";
			// ImageIO names the format "jpeg". Any value other than "jpg" falls back to png.
			if("jpg".equalsIgnoreCase(contentTypeParam))
			{
				contentType = "jpeg";
			}
			BufferedImage image = (BufferedImage)MashupImageServlet.getImage(request, getRequestParams(request));
			// The image is buffered in memory so Content-Length is known before the body is sent.
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			ImageIO.write(image, contentType , bufStream);
			int size = bufStream.size(); 
			resp.setIntHeader("Content-Length", size );
			bufStream.writeTo( resp.getOutputStream() );
			noOfRows = -1;
		} 
		else 
		{
			ZDBReportExceptionAPI.throwInvalidRespFormat(responseType,"EXPORT");
		}
		// This fallback runs only while the count is still 0. A count of -1 marks exports with no
		// row count (charts, dashboards, images) and is recorded as is. When there is no grid and
		// no SQL result, such as a dashboard PDF, the count stays 0.
		if(noOfRows == 0)
		{
		 noOfRows=  isSQLQuery ? tdm.getTotalRowCount() : (grid != null)?grid.tableData.getTotalRowCount():0;
		}
		ZDBFrequencyAPI.updateUserAPIResourcesInfo((Long)exportReqDetails[0], request.getZUID(), (Long)exportReqDetails[1], noOfRows, (Long)exportReqDetails[2], false, units, request);
	}
	
}
