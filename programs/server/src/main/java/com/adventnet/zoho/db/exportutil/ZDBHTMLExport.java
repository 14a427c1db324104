/*
 * Renders report views, charts and dashboards as HTML, writes the markup to a file in a per-export
 * folder, and then either streams that folder as a zip or, for inline email, leaves the HTML and
 * the folder name on the request. getExportSettings turns request parameters into the conf map
 * that every export method reads; several methods also write back into it. Dashboards take one of
 * two paths. exportDashboard walks the grid config with ZDBDSIterator and writes each element in
 * order. exportDashboardLayoutAsHTML collects HTML per element, has the layout rendered, draws
 * charts at the sizes that rendering reports, and splices grid tables in at marker positions. Each
 * embed passes the element on through the request attribute CURRENT_DASHBOARD_ELEM and returns
 * billing units, which the callers add up.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDLayoutElement;
import com.adventnet.zoho.db.dashboard.ZDBDSIterator;
import com.adventnet.zoho.db.dashboard.ZDBDashboardConstants;
import com.adventnet.zoho.db.dashboard.ZDBDashboardElement;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtil;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.dashboard.widget.WidgetData;
import com.adventnet.zoho.db.dashboard.widget.WidgetExportUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataReqScanner;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.grid.DataSetIterator;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.grid.ZDBRow;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.jsengine.util.ZRThemeUtilJSEngine;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.qa.TestEngineServlet;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.sheet.SheetViewController;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.sheet.ZDBAnalysisGrid;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.TableDatasetModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The many constant interfaces are implemented so that constants such as STRGRAPH,
 * PVT_BORDER_CLRS, PDF_EXPORT_INLINE_SCRIPT and DATA_EMPTY can be used without qualification.
 */
public class ZDBHTMLExport implements SQLQueryColConstants, ZDBMetaDataConstants, ZDBReportAPIConstants, 
							ZDBGridConstants, ZDBExportConstants, ZDBPricingConstants, ZDBExportErrorCodes,ZDBDashboardConstants, ZAQueryConstants, ZAChartTypes
{

	/**
	 * Used only to record failures from ZRThemeUtilJSEngine and from the snapshot builder; in both
	 * cases the export carries on.
	 */
	private static Logger logger = Logger.getLogger(ZDBHTMLExport.class.getName());
	
	/**
	 * Builds the conf map. When forSnapshot is set, fixed values replace most request parameters:
	 * title and description 0, header on, WHATTO "VIEW", WHICHVIEW "DASHBOARD", file name
	 * "SNAPSHOT_DASHBOARD", column ratio 2. SETPASSWORD, EXPPASSWORD and ISRTL are still read from
	 * the request in both modes.
	 */
	public static HashMap getExportSettings(ZDBRequest req, boolean forSnapshot) throws Exception
	{
		HashMap<String, Object> conf = new HashMap<String, Object>();
		// WHICHVIEW is required even for snapshots, because it is read before the forSnapshot
		// choice; in snapshot mode it only decides whether SELECTEDCOLUMNS is stored.
		String whichView = req.getRequiredParam("WHICHVIEW");
		// INCLUDETITLE and INCLUDEDESC are position codes. The exporters write the title or
		// description before the content on 0, after it on 1, and not at all for any other value.
		conf.put("INCLUDETITLE", (forSnapshot? 0: req.getIntParam("INCLUDETITLE", 0)));
		conf.put("INCLUDEDESC", (forSnapshot? 0: req.getIntParam("INCLUDEDESC", 0)));
		conf.put("HIDDEN", (forSnapshot ? false : req.getBooleanParam("HIDDEN", false)));
		conf.put("HEADER", (forSnapshot ? true : req.getBooleanParam("HEADER", true)));
		conf.put("ROWIDS", (forSnapshot ? false : req.getBooleanParam("ROWIDS", false)));
		// The request value is always read, but a snapshot forces false. Dashboard grids ignore
		// this key because embedViewInHTML passes true.
		Boolean includePii = req.getBooleanParam("PIICOL", false);
		conf.put("PIICOL", (forSnapshot ? false : includePii));
		conf.put("WHATTO", (forSnapshot ? "VIEW": req.getRequiredParam("WHATTO")));
		conf.put("WHICHVIEW", (forSnapshot ? "DASHBOARD": whichView));
		conf.put("EXPFILENAME", (forSnapshot ? "SNAPSHOT_DASHBOARD": req.getAttribute("EXPFILENAME")));
		conf.put("SHOWUFCR", (forSnapshot ? false : req.getBooleanParam("SHOWUFCR", false)));
		conf.put("SHOWDRILLFLOW", (forSnapshot ? false : req.getBooleanParam("SHOWDRILLFLOW",false)));
		conf.put("CANCELMAILONNODATA", (forSnapshot? false: req.getBooleanParam("CANCELMAILONNODATA", false)));
		conf.put("EMAILASINLINE", (forSnapshot? false: req.getBooleanParam("EMAILASINLINE", false)));
		conf.put("GENERATETOC", (forSnapshot? false: req.getBooleanParam("GENERATETOC", false)));
		// COLUMNRATIO drives the table layout in addGridInHTML. A value of 0 makes the callers add
		// up column widths for percentage sizing, and any value below 2 turns on
		// table-layout:fixed. The default of 2 gives neither.
		conf.put("COLUMNRATIO", (forSnapshot? 2: req.getIntParam("COLUMNRATIO", 2)));
		// Only the exact string "true" turns on multi-view mode, in which column selection is not
		// stored.
		boolean isMultiView = req.getParam("MULTIVIEW", "false").equals("true");
		String[] selectedCols;
		if(!isMultiView) {
			selectedCols =  req.getParameterValues("SELECTCOL");
			// Selected columns are kept only for SHEET and REPORT exports, joined with commas and
			// split again by every reader. For example {"Sales","Region"} is stored as
			// "Sales,Region".
			if(selectedCols != null && (whichView.equals("SHEET") || whichView.equals("REPORT"))) {
				conf.put("SELECTEDCOLUMNS" , StringUtils.join(selectedCols, ","));
			}
		}
		Boolean isPasswordProtect = req.getBooleanParam("SETPASSWORD", false);
		// Stored as the string "true" or "false"; readers parse it back with Boolean.valueOf on
		// toString().
		conf.put("SETPASSWORD", isPasswordProtect.toString());
		if(isPasswordProtect) {
			// EXPPASSWORD is present only when SETPASSWORD is true. Readers fetch it only in that
			// case and only when the export is not inline email, so a missing value is never
			// dereferenced.
			conf.put("EXPPASSWORD", req.getParameter("EXPPASSWORD"));
		}
		// Callers unbox ISRTL as a Boolean, so this key must always be set.
		conf.put("ISRTL", req.getBooleanParam("ISRTL", false));
		return conf;
	}
    
	/**
	 * Converts the grid's window into loop bounds. The start is realStartIndex minus one and the
	 * end is realEndIndex, used as an exclusive bound. So realStartIndex 1 and realEndIndex 50
	 * export rows 0 to 49. Only the columns the user may see, from getUserViewCols, are passed on.
	 */
	public static void exportViewAsHTML(Writer writer, ZDBRequest req, ZDBGrid grid, HashMap<String, Object> conf, boolean isQA) throws Exception {		
		int startIndex = grid.realStartIndex - 1;
		int endIndex = grid.realEndIndex;
		ArrayList<Object[]> userPermCols = grid.vc.getUserViewCols(req);
		exportViewAsHTML(writer, req, userPermCols, grid.xHeaderModel, grid.getFreezeIDX(), startIndex, endIndex, grid.tableData, conf, isQA, grid);
	}
	
    /**
     * Grid-less variant. With no header model, freezeIDX -1 and a null grid, it writes a single
     * header row and skips theme, compact-layout and summary-batch handling.
     */
    public static void exportViewAsHTML(Writer writer, ZDBRequest req, ArrayList<Object[]> viewCols, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<String, Object> conf, boolean isQA) throws Exception {		
		exportViewAsHTML(writer, req, viewCols, null, -1, startIndex, endIndex, tableData, conf, isQA, null);
	}	
	
    /**
     * Writes a dashboard laid out as a grid of rows and columns, either as nested tables (HTML) or
     * as divs (PDF), and returns the billing units of all embedded elements. For HTML it also zips
     * the export folder to os.
     */
    public static float exportDashboard(ZDBRequest req, OutputStream os, HashMap<String, Object> conf, File htmlFile, String folderName, long viewId, String expType, boolean isQA, boolean isFullWidthDashboard) throws FileNotFoundException, Exception {	    
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		boolean setPassword = conf.get("SETPASSWORD") != null?Boolean.valueOf(conf.get("SETPASSWORD").toString()) : false;
		// Throws a NullPointerException if SETPASSWORD is true but EXPPASSWORD was never put in
		// conf. getExportSettings stores both together.
		String password = !emailAsInline && setPassword?conf.get("EXPPASSWORD").toString():null;
	    PrintWriter writer = null;
		float unitsSpent = 0;
		try {
			writer = new PrintWriter(htmlFile);
			DashboardViewConfig vc = (DashboardViewConfig)ZDBCacheAPI.getConfig(viewId, req);
			vc.initTheme();
			// Full-width dashboards are read through the other conversion of the stored config;
			// both return the four-level array that ZDBDSIterator walks.
			Object[][][][] dashboard = isFullWidthDashboard ? vc.getConvDashboardConfig_new() : vc.getConvDashboardConfig();
			String themeType = "";
			// For inline email themeType stays "". The body class then carries no theme number,
			// and no dashboard style block is written.
			if(!emailAsInline) {
				themeType = vc.getThemePropVal("type", "");
			}
			ZDBReportAPIResponse.getPrefixRespForDashboardAsHTML(writer);
			if(!emailAsInline) {
				writer.write(appendDashboardStyle(vc));
			}
			writer.write(ZDBReportAPIResponse.getStyles("DASHBOARD", expType, true, req));
			writer.write("</head>");
			// Any non-empty isdark value adds the darkTheme class, whatever that value is.
			String darkTheme = vc.getThemePropVal("isdark","").equals("")?"":" darkTheme";
			String multiColorKey = "5".equals(themeType)?"child.border.multicolor.type":"child.title.background.multicolor.type";
			// For PDF the body class also carries dashPaper plus PAPERSIZE and PAPERSTYLE, so conf
			// must hold both keys in that case.
			writer.write("<body class='ZDBDThemeType"+ themeType +""+darkTheme+" MCType"+ZDBExportUtil.getMultiColorThemeType(vc) +" "+(expType.equals("PDF")?"dashPaper"+conf.get("PAPERSIZE")+" "+conf.get("PAPERSTYLE"):"")+"'>");
			int includeTitle = (Integer)conf.get("INCLUDETITLE");
			int includeDesc = (Integer)conf.get("INCLUDEDESC");
			if(includeTitle == 0) {
				addTitle(writer, req);
			}
			if(includeDesc == 0) {
				addDesc(writer, req);
			}
			// The flag is compared through toString(), so either a Boolean or a String "true"
			// turns it on.
			if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString())) {	    		
				Map<String, List> criteriaObject = ZDBExportUtil.getDashDFDet(req);
    			writer.write(addUFCrForHTML(criteriaObject, req));	  
    		}
			if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString())) {
				addDrillFlowForHTML(writer,req);
			}
			// With no dashboard config, the page still gets its title, description, filter
			// criteria and suffix, but no container.
			if(dashboard != null) {
			    // Called once, before any element is embedded.
			    ZDBExportUtil.updateDashViews(req);
			    writer.write("<div class='dashboardContainer "+expType+"'>");
				if (expType.equals("HTML")) {
					ZDBDSIterator iterator = new ZDBDSIterator(dashboard);
					writer.write("<table width='100%' border='0' cellspacing='10' cellpadding='0'>");
					// colCount, columnSpan and columnOpened carry state across iterations. They
					// reset at each row start and are updated each time the iterator opens a
					// column.
					int colCount = 0;long columnSpan = 1;boolean columnOpened = false;
					int count =0;
					while(iterator.hasNext())
					{
						ZDBDashboardElement elem=iterator.next();
						String type=elem.getType();
						// Empty slots, untyped elements and USERFILTERS elements still take part
						// in row and column bookkeeping, but no content is written for them.
						boolean isNull=elem.isNull() || type==null || type.equalsIgnoreCase("USERFILTERS");
						if(iterator.isRowStart()) 
						{
							colCount = 0;columnSpan = 1;
							// An HTML element whose trimmed text is exactly the page-break div
							// makes its row force a page break after it.
							if(!elem.isNull() && elem.isHTMLType() && elem.getHTMLText().trim().equals("<div pagebreak=\"true\">&nbsp;</div>")){
							    writer.write("<tr style='page-break-after:always'>");
							}
							else{
							    writer.write("<tr>");
							}
							// Each dashboard row gets its own inner table. Inline email uses 10px
							// cell spacing and other exports use 0.
							writer.write("<td><table width='100%' border='0' cellspacing="+(emailAsInline?"'10'" :"'0'")+"cellpadding='0'>");
						}
						// openColumn decides from the columns already opened and the previous
						// span. The new element's span is read only after the column opens, so it
						// governs the next decision.
						if(iterator.openColumn(colCount, columnSpan))
						{
							colCount++;
							columnSpan = elem.getColSpan();
							columnOpened = true;
							writer.write("<td valign='top' width="+ elem.getWidth() +">");
						}
						if(!isNull)
						{
						    // Set before embedding so that code reading the request during this
						    // element's export sees the right element.
						    req.setAttribute("CURRENT_DASHBOARD_ELEM", elem);
							// thememulticolortype cycles through 0 to 4 over non-empty elements
							// only. The sixth one written (count 5) gets 0 again.
							writer.write("<div class=\"ZDBDSElemPar\" style=\"width:100%;\" thememulticolortype='"+(count%5)+"'  viewtype='"+elem.getViewType()+"'>");
							// vc.viewDet[6] is passed on as the database id used to save images of
							// HTML elements.
							unitsSpent += embedElementInHTML(writer, elem, req, folderName, conf, vc.getThemeConfig(), vc.getDashClrPalette(req), (Long)vc.viewDet[6],vc.viewId, expType, isQA, count);
							writer.write("</div>");
							count++;
						}
						if(columnOpened && iterator.isColumnEnd())
						{
							columnOpened = false;
							writer.write("</td>");
						}
						if(iterator.isRowEnd())
						{
							writer.write("</tr></table>");
						}
					}
					writer.write("</table>");
				}
				else {
				    // The PDF path builds div-based markup instead and returns the running total
				    // of units, which starts from the value passed in.
				    unitsSpent = createHTMLForPDFExport(dashboard, req, writer, unitsSpent, vc, folderName, conf, expType, isQA);
				}
				writer.write("</div>");
			}
			if(includeTitle == 1) {
				addTitle(writer, req);
			}
			if(includeDesc == 1) {
				addDesc(writer, req);
			}
			
			ZDBReportAPIResponse.getSuffixRespForHTML(writer);
			// For PDF an inline script is appended after the closing suffix.
			if(expType.equals("PDF"))
			{
				String scriptWidget= PDF_EXPORT_INLINE_SCRIPT;
				writer.write(scriptWidget);
			}
			// Closing flushes the file before it is read back or zipped. The second close in
			// finally then has no effect, because closing an already closed PrintWriter does
			// nothing.
			writer.close();
			if(expType.equals("HTML")) 
			{
				if(emailAsInline)
				{
					// Throws before the file is loaded into memory if it is over the mail size
					// limit.
					ZDBMailUtil.throwsExceptionIfFileSizeExceed(htmlFile);
					String htmlContent =  ZDBFileUtil.getFileAsString(htmlFile.getAbsolutePath());
					// Turns each image source into a content-id reference, so the attachments
					// taken from the folder resolve in the mail. For example, <img
					// src='Image_12.png' /> becomes <img src='cid:Image_12.png' />.
					htmlContent = htmlContent.replaceAll("(<img)(\n)?(.*?)(\n)?(src='|src=\")", "$1$2$3$4$5cid:");
					req.setAttribute("HTMLCONTENT",htmlContent);
					req.setAttribute("ATTACHMENTS",folderName);
				}
				
				// A password only applies to downloads. The inline-email case still zips the
				// folder to os, but without a password.
				if(setPassword && !emailAsInline) {
					ZDBFileUtil.exportZippedFolderWithPassword(os, new File(ZDBExportUtil.EXPORT_DIR+folderName), password);
				}
				else 
					ZDBFileUtil.exportZippedFolder(os, new File(ZDBExportUtil.EXPORT_DIR+folderName));
			}
			return unitsSpent;
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch(Exception e) {}
			}
		    // The folder is deleted only for plain HTML downloads. Inline email keeps it because
		    // ATTACHMENTS names it, and PDF keeps it because the image URLs point into it.
		    if (expType.equals("HTML") && !emailAsInline) {
			    ZDBFileUtil.deleteZippedFolder(new File(ZDBExportUtil.EXPORT_DIR+folderName));
		    }
		}
    }
	
	/**
	 * Exports a dashboard from the free-form layout in two passes. The first builds HTML for each
	 * element and registers the charts. The second renders the whole layout, draws each chart at
	 * the size the layout reported, and writes grid tables in place of their markers. It returns
	 * {units, marker}, where the marker is "NOT_CONTAINS_MAP_AREA_CHART" unless an on-premise
	 * snapshot meets a map chart.
	 */
	public static Object[] exportDashboardLayoutAsHTML(ZDBRequest req, OutputStream os, HashMap<String, Object> conf, File htmlFile, String folderName, long viewId, String expType, boolean isQA) throws FileNotFoundException, Exception {
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		boolean isDashboardSnapshot = req.getAttribute("DASHBOARDSNAPSHOT") !=null?Boolean.parseBoolean(req.getAttribute("DASHBOARDSNAPSHOT").toString()) : false;
		boolean setPassword = conf.get("SETPASSWORD") != null?Boolean.valueOf(conf.get("SETPASSWORD").toString()) : false;
		String password = !emailAsInline && setPassword?conf.get("EXPPASSWORD").toString():null;
		PrintWriter writer = null;
		float unitsSpent = 0;
		// Each entry is {configId, viewId, image file name}, plus WidgetData at index 3 for widget
		// charts. The list fills during the first pass and is drained after the layout gives the
		// sizes.
		List<Object[]> configIdObjIdFileNameList = new ArrayList<Object[]>();
		// Filled for every view-type element, so that both the chart drawing and the grid splicing
		// can find an element again by its config id.
		HashMap<Long, ZDBDLayoutElement> configIdToElemMap = new HashMap<Long, ZDBDLayoutElement>();
		boolean isPDFExport = expType.equals("PDF");
		try {
			writer = new PrintWriter(htmlFile);
			DashboardViewConfig vc = (DashboardViewConfig)ZDBCacheAPI.getConfig(viewId, req);
			vc.initTheme();
			JSONObject dashJson = vc.getLayoutResponseForExport(req);
			dashJson = ZDBDashboardUtils.addTitleAndDescToDashViews(vc, dashJson, req);
			String themeType = "";
			if(!emailAsInline) {
				themeType = vc.getThemePropVal("type", "");
			}
			vc.getThemePropVal("isdark", "").equals("true");
			ZDBReportAPIResponse.getPrefixRespForDashboardAsHTML(writer);
			if(!emailAsInline) {
				writer.write(appendDashboardStyle(vc, true));
			}
			else {
				// Inline email gets a compatibility meta tag instead of the dashboard style block.
				writer.write("<meta http-equiv='X-UA-Compatible' content='IE=8'> ");
			}
			writer.write(ZDBReportAPIResponse.getStyles("DASHBOARD", expType, true, true, req));
			writer.write("</head>");
			String darkTheme = vc.getThemePropVal("isdark","").equals("")?"":" darkTheme";
			String multiColorKey = "5".equals(themeType)?"child.border.multicolor.type":"child.title.background.multicolor.type";
			writer.write("<body class='ZDBDThemeType"+ themeType +darkTheme+" MCType"+ZDBExportUtil.getMultiColorThemeType(vc)+"'>");
			int count = 0;
			// Title and description markup are always built. Whether they appear is decided from
			// includetitle and includedesc, which are sent along in dashJson.
			String titleContent = addTitleForNewDashboard(req);
			String descContent = addDescForNewDashboard(req);
			String ufCritContent = "";
			if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString())) {
				Map<String, List> criteriaObject = ZDBExportUtil.getDashDFDet(req);
				ufCritContent = addUFCrForHTML(criteriaObject, req, true);
			}
			if(dashJson != null) {
				ZDBExportUtil.updateDashViews(req);
				JSONObject layoutJSON = (JSONObject)dashJson.get("layout");
				// First pass: each element's JSON in the layout gets "content" and "isTablechart"
				// added in place, before the layout is rendered.
				Iterator<String> keys = layoutJSON.keys();
				while(keys.hasNext())
				{
					JSONObject curElJSON = (JSONObject)layoutJSON.get(keys.next());
					Object content = "";
					ZDBDLayoutElement dlElem = new ZDBDLayoutElement(curElJSON);
					// On-premise snapshots stop at the first map chart and return its type. The
					// writer is closed in finally, and the folder is kept because this is a
					// snapshot.
					if(dlElem.isViewType() && ZDBUtil.IS_ONPREMISE_BUILD && isDashboardSnapshot && dlElem.getType().equalsIgnoreCase("VIEW")) {
						ViewConfig viewConfig = ZDBCacheAPI.getConfig(Long.parseLong((String)curElJSON.get("viewId")), req);
						AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)viewConfig;
						String chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
						// map charts are not exported in on-premise dashboard snapshots
						if(chartType.equalsIgnoreCase("MAPAREA") || chartType.equalsIgnoreCase("MAPSCATTER")) {
							return new Object[]{unitsSpent, chartType};
						}
					}
					req.setAttribute("CURRENT_DASHBOARD_ELEM", dlElem);
					// The result is {Float units, String HTML, "true"/"false" for a table chart};
					// the casts below depend on that order.
					Object[] viewDataUnitsArr = embedElementInHTMLForDashboardLayout(dlElem, req, folderName, conf, vc.getThemeConfig(), vc.getDashClrPalette(req), (Long)vc.viewDet[6], vc.viewId, expType, isQA, count, configIdObjIdFileNameList, configIdToElemMap);
					unitsSpent += (Float)viewDataUnitsArr[0];
					content = (String)viewDataUnitsArr[1];
					String isTablechart = (String)viewDataUnitsArr[2];
					curElJSON.put("content", content);
					curElJSON.put("isTablechart", isTablechart);
					count++;
				}
				writer.write("<div class='dashboardContainer "+expType+"'>");
				JSONObject confJson = new JSONObject();
				// PDF page settings. The paper size code maps to a two-element size pair; for
				// portrait the pair is swapped, so the value listed second becomes the height. The
				// margins must be Floats in conf and are converted with getSizeInMM.
				if(isPDFExport) {
					int pSize = (Integer)conf.get("PAPERSIZE");
					String[] heightNWidth = ZDBPdfExport.PAPERSIZE_MAPPING.get(pSize);
					int zoomFactor = (Integer)conf.get("ZOOMFACTOR");
					if(((String)conf.get("PAPERSTYLE")).toLowerCase().equals("portrait")) {
						heightNWidth = new String[]{heightNWidth[1], heightNWidth[0]};
					}
					confJson.put("height", heightNWidth[0]);
					confJson.put("width", heightNWidth[1]);
					confJson.put("topmargin", ZDBPdfExport.getSizeInMM((Float)conf.get("TOPMARGIN")));
					confJson.put("rightmargin", ZDBPdfExport.getSizeInMM((Float)conf.get("RIGHTMARGIN")));
					confJson.put("leftmargin", ZDBPdfExport.getSizeInMM((Float)conf.get("LEFTMARGIN")));
					confJson.put("bottommargin", ZDBPdfExport.getSizeInMM((Float)conf.get("BOTTOMMARGIN")));
					confJson.put("zoomfactor", zoomFactor);
					confJson.put("moreElLabel", I18NAPI.getValForRequest(req, "zrpt.common.import.moreorless.js.More"));
					confJson.put("expViewsLabel", I18NAPI.getValForRequest(req, "zrpt.common.expViews"));
				}
				dashJson.put("includetitle", conf.get("INCLUDETITLE").toString());
				dashJson.put("includedesc", conf.get("INCLUDEDESC").toString());
				dashJson.put("includeufcrit", ufCritContent.equals("") ? "false" : "true");
				dashJson.put("titleContent", titleContent);
				dashJson.put("descContent", descContent);
				dashJson.put("ufCritContent", ufCritContent);
				dashJson.put("inlineEmail", emailAsInline);
				// Inline email of a dashboard that isCircularModelForExport accepts is flagged so
				// that the renderer can switch models.
				if(emailAsInline && ZDBDashboardUtils.isCircularModelForExport(vc, req)) {
					dashJson.put("circularModel", "true");
				}
				confJson.put("ISONPREMISE", ZDBUtil.IS_ONPREMISE_BUILD ? "true" : "false");
				confJson.put("isSnapShotOPReq", isDashboardSnapshot ? "true" : "false");
				String htmlResp = MashupImageServlet.getHTMLFromCustomExportForDashboardExport(dashJson, req, expType, appendDashboardStyle(vc, true), confJson);
				// the rendered layout carries the computed size of each chart block inside <dashboard-configjson>
				String regexString = Pattern.quote("<dashboard-configjson>") + "(.*?)" + Pattern.quote("</dashboard-configjson>");
				Pattern p = Pattern.compile(regexString);
				Matcher m = p.matcher(htmlResp);
				// The rendered HTML must contain a dashboard-configjson block; otherwise group(1)
				// throws IllegalStateException. The lazy match takes the first block.
				m.find();
				String finalStr = m.group(1);
				// Removes every config block and each "ZAExportRemoveContent:" token, so that
				// neither reaches the written file.
				Pattern pRemove = Pattern.compile(regexString + "|" + "ZAExportRemoveContent:");
				Matcher mRemove = pRemove.matcher(htmlResp);
				htmlResp = mRemove.replaceAll("");
				if(!isPDFExport) {
					// Browser-prefixed transforms are kept only in PDF output; other exports get
					// the standard property name.
					htmlResp = htmlResp.replaceAll("-webkit-transform", "transform");
				}
				JSONObject jsonStr = new JSONObject(finalStr);
				// Second pass: each registered chart or widget is drawn at the width and height
				// the layout reported for its config id. getJSONObject throws if the layout
				// omitted a registered id, and the Integer casts need whole-number JSON values.
				for(int i = 0; i < configIdObjIdFileNameList.size(); i++) {
					Long configId = (Long)configIdObjIdFileNameList.get(i)[0];
					Long objId = (Long)configIdObjIdFileNameList.get(i)[1];
					String fileName = (String)configIdObjIdFileNameList.get(i)[2];
					JSONObject jsonForConfigId = jsonStr.getJSONObject(configId.toString());
					int width = (Integer)jsonForConfigId.get("width");
					int height = (Integer)jsonForConfigId.get("height");
					ZDBDLayoutElement elem = configIdToElemMap.get(configId);
					req.setAttribute("CURRENT_DASHBOARD_ELEM", elem);
					boolean isWidgetChart = jsonForConfigId.getBoolean("isWidgetChart");
					int blockWidth = elem.getWidth();
					int blockHeight = elem.getHeight();
					// Smart alignment of charts defaults to on when the dashboard setting is
					// absent.
					boolean applyIntelligence = Boolean.valueOf(ZDBDashboardUtil.getDashboardSettingPropValue(elem.getDashboardId(), "dash.smartAlignCharts", Boolean.valueOf(true), req).toString());
					boolean collapseLegend = elem.isCollapseLegend();
					String legendPosition = elem.getLegendPos(req);
					if(isWidgetChart) {
						WidgetData widgetData = (WidgetData)configIdObjIdFileNameList.get(i)[3];
						// jpg for inline email and png otherwise, matching the extension chosen
						// when the file name was registered in the first pass.
						WidgetExportUtils.exportWidgetAsImage(req, objId, fileName, emailAsInline ? "jpg" : "png", folderName, width, height, vc.getThemeConfig(), vc.getDashClrPalette(req), widgetData);
					}
					else {
						exportChartAsImage(req, objId, fileName, emailAsInline ? "jpg" : "png", folderName, width, height, vc.getThemeConfig(), vc.getDashClrPalette(req), applyIntelligence, blockWidth, blockHeight, legendPosition, collapseLegend);
					}
				}
				// grid views are written in place of their GridSplitConfigId markers
				Pattern p1 = Pattern.compile("GridSplitConfigId#([0-9]+)#");
				Matcher m1 = p1.matcher(htmlResp);
				List<Long> gridElsList = new ArrayList<Long>();
				// Collects the grid config ids in document order, so that the nth id belongs to
				// the gap after the nth split piece.
				while(m1.find()) {
					Long configId = Long.parseLong(m1.group(1));
					gridElsList.add(configId);
				}
				// Splitting on the same pattern puts marker i between pieces i and i+1. For
				// example "A GridSplitConfigId#7# B" gives ["A ", " B"]: the loop writes "A ",
				// then the table of element 7, and the final piece " B" is written after the loop.
				String[] htmlRespSplitContent = htmlResp.split("GridSplitConfigId#([0-9]+)#");
				long expId = ZDBPaymentCache.getZDBAPIID("EXPORT_DATA");
				for(int strIndex = 0; strIndex < htmlRespSplitContent.length - 1; strIndex++) {
					writer.write(htmlRespSplitContent[strIndex]);
					ZDBDLayoutElement elem = configIdToElemMap.get(gridElsList.get(strIndex));
					req.setAttribute("CURRENT_DASHBOARD_ELEM", elem);
					ViewConfig viewConfig = ZDBCacheAPI.getConfig(elem.getViewId(), req);
					String chartType = "";
					if(viewConfig.isAnalysisView()) {
						AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)viewConfig;
						chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
					}
					// Layout grids are written with scrollable-table markers, and with a minimum
					// width only outside PDF. Each grid is billed as EXPORT_DATA by the rows it
					// processed.
					int rowsProcessed = embedViewInHTML(writer, req, elem.getViewId(), vc.viewId, conf, vc.getThemeConfig(), elem.getViewType(), isQA, chartType, elem.isApplyDashGlobalFilters(), elem.isUseAsFilter(), true, !isPDFExport);
					unitsSpent += ZDBFrequencyAPI.getReqUnitsForAPICall(expId, rowsProcessed);
				}
				writer.write(htmlRespSplitContent[htmlRespSplitContent.length - 1]);
				writer.write("</div>");
			}
			ZDBReportAPIResponse.getSuffixRespForHTML(writer);
			if(isPDFExport)
			{
				String scriptWidget= PDF_EXPORT_INLINE_SCRIPT;
				writer.write(scriptWidget);
			}
			writer.close();
			if(!isPDFExport)
			{
				if(emailAsInline)
				{
					ZDBMailUtil.throwsExceptionIfFileSizeExceed(htmlFile);
					String htmlContent =  ZDBFileUtil.getFileAsString(htmlFile.getAbsolutePath());
					// Adds a full-width style to each image and turns its source into a cid:
					// reference, for mail clients that render the HTML inline.
					htmlContent = htmlContent.replaceAll("(<img)(\n)?(.*?)(\n)?(src='|\")", "$1 style='width : 100%;' $2$3$4$5cid:");
					req.setAttribute("HTMLCONTENT",htmlContent);
					req.setAttribute("ATTACHMENTS",folderName);
				}
				// Snapshots are written to the file only; nothing is zipped to os.
				if(!isDashboardSnapshot) {
					if(setPassword && !emailAsInline) {
						ZDBFileUtil.exportZippedFolderWithPassword(os, new File(ZDBExportUtil.EXPORT_DIR+folderName), password);
					}
					else
						ZDBFileUtil.exportZippedFolder(os, new File(ZDBExportUtil.EXPORT_DIR+folderName));
				}
			}
			return new Object[]{unitsSpent, "NOT_CONTAINS_MAP_AREA_CHART"};
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch(Exception e) {}
			}
			// The folder is removed only for plain HTML downloads that are not snapshots; every
			// other case still reads files from it.
			if (!emailAsInline && expType.equals("HTML") && !isDashboardSnapshot) {
				ZDBFileUtil.deleteZippedFolder(new File(ZDBExportUtil.EXPORT_DIR+folderName));
			}
		}
	}
	
	// Builds the dashboard HTML used for PDF export
	public static float createHTMLForPDFExport(Object[][][][] dashboard, ZDBRequest req, PrintWriter writer, float unitsSpent, DashboardViewConfig vc,String folderName, HashMap<String, Object> conf, String expType, boolean isQA) throws Exception {
	    // Keeps its own row and column bookkeeping, parallel to the HTML path in exportDashboard,
	    // but emits divs sized in percent instead of tables.
	    int rowCount = 0;
	    ZDBDSIterator iterator = new ZDBDSIterator(dashboard);
	    writer.write("<div>");
	    int colCount = 0;int viewCount = 0;long columnSpan = 1;boolean columnOpened = false;
	    int count =0;
	    while(iterator.hasNext())
	    {
	        ZDBDashboardElement elem=iterator.next();
	        String viewType = elem.getViewType();
	        String type=elem.getType();
	        boolean isNull=elem.isNull() || type==null || type.equalsIgnoreCase("USERFILTERS");
	        boolean isWidget = viewType.equals("WIDGET");
	        if(iterator.isRowStart()) 
	        {
	            colCount = 0;columnSpan = 1;
	            writer.write("<div class='parent'>");
	        }
	        
	        if(iterator.openColumn(colCount, columnSpan))
	        {
	            colCount++;
	            columnSpan = elem.getColSpan();
	            columnOpened = true;
	            // Full-width columns get no side class. Otherwise the second column of a row is
	            // rightchildren and the others are leftchildren.
	            String className = (columnSpan == 2 ? "" : (colCount == 2 ? "rightchildren" : "leftchildren"));
	            String margin = "";
	            // Column width is the column's fraction of the page times 100, and the second
	            // column gives up 1% to its left margin. With colWidth 0.5 the left column is 50%
	            // wide and the right one is 49% wide with a 1% margin.
	            double elemwidth = elem.getColWidth() * 100;
	            if(colCount == 2){
	                margin = "margin-left:1%;";
	                elemwidth = elemwidth - 1;
	            }
	            writer.write("<div class='"+ className +"' style='"+margin+"width:"+elemwidth+"%;'>");

	        }
	        if(!isNull)
	        {
	            String style = "";
	            if(isWidget) {
	                // Widgets sit inline and are sized relative to their column. With
	                // innerColWidth 0.25 in a column of 0.5 the widget gets 50%, and a right
	                // margin of 1/0.5 = 2%, unless it is the last in its inner row or spans both
	                // columns.
	                double innerColWidth = elem.getColSpan() == 2 ? 100 : ((elem.getInnerColWidth()/(elem.getColWidth()))*100);
	                double margin = (elem.isLastInnerRowView()||(elem.getColSpan() == 2)) ? 0 : (1/elem.getColWidth());
	                style = "width:"+innerColWidth+"%;display:inline-block;margin-right:"+margin+"%;";
	            } else {
	                style ="width:100%";
	            }
	            writer.write("<div class=\"ZDBDSElemPar\" style=\""+style+"\" thememulticolortype='"+(count%5)+"'  viewtype='"+elem.getViewType()+"'>");
	            // Keeps each element from being split across PDF pages.
	            writer.write("<div style='page-break-inside: avoid;'>");
	            req.setAttribute("CURRENT_DASHBOARD_ELEM", elem);
	            unitsSpent += embedElementInHTML(writer, elem, req, folderName, conf, vc.getThemeConfig(), vc.getDashClrPalette(req), (Long)vc.viewDet[6],vc.viewId, expType, isQA, count);
	            writer.write("</div>");
	            writer.write("</div>");
	            // Only non-widget views count toward the snapshot limit below.
	            if(type.equalsIgnoreCase("VIEW") && !isWidget){
	                viewCount++;
	            }
	            count++;
	        }
	        if(columnOpened && iterator.isColumnEnd())
	        {
	            columnOpened = false;
	            writer.write("</div>");
	        }
	        if(iterator.isRowEnd())
	        {
	            writer.write("</div>");
	        }
	        if(!isNull && !type.equalsIgnoreCase("HTML")){
	            rowCount++;
	        }
	        boolean isDashboardSnapshot = false;
	        if(req.getAttribute("DASHBOARDSNAPSHOT") !=null){
	        	isDashboardSnapshot = Boolean.parseBoolean(req.getAttribute("DASHBOARDSNAPSHOT").toString());
	        }
	        // Dashboard snapshots stop after the fourth non-widget view. The outer div is still
	        // closed after the loop.
	        if(isDashboardSnapshot && viewCount >= 4) {
	            break;
	        }
	    }
	    writer.write("</div>");
	    return unitsSpent;
    }
	
	/**
	 * Entry point for HTML dashboard export. It makes a unique folder and HTML file, then picks
	 * the layout exporter or the grid exporter. __REQ_CONOBJID is set on the request first, so
	 * that later lookups see the dashboard id.
	 */
	public static float exportDashboard(ZDBRequest req, OutputStream os, long viewId, HashMap<String, Object> conf, boolean isQA) throws Exception {
        req.setAttribute("__REQ_CONOBJID", viewId);
        String zuId = ZDBSecurityAPI.getZUID().toString();
        String folderName = ZDBExportUtil.getUniqueName("exp_" + zuId + "_" + viewId + "_" + System.currentTimeMillis(), req);
        String fileName = (String) conf.get("EXPFILENAME");
        // Names shorter than four characters get a "Dashboard_" prefix, and every name gets a
        // trailing underscore. "Q1" becomes "Dashboard_Q1_" and "Sales" becomes "Sales_".
        fileName = (fileName.length() < 4 ? "Dashboard_" : "") + fileName + "_";
        File htmlFile;
        // QA exports use the plain name in the folder. ISOPQA keeps only letters, digits and
        // underscores, so "Q1 Sales_" becomes "Q1Sales_". Otherwise a temp file is made in the
        // folder.
        if (isQA) {
            htmlFile = ZDBFileUtil.createNewFile(ZDBExportUtil.EXPORT_DIR + "/"+folderName+"/", fileName + ".html");
        }
        else if (ZDBExportUtil.ISOPQA) {
            htmlFile = ZDBFileUtil.createNewFile(ZDBExportUtil.EXPORT_DIR + "/"+folderName+"/", (fileName.replaceAll("[^a-zA-Z0-9_]", "").replaceAll("\\s+", "_")) + ".html");
        }
        else {
            htmlFile = ZDBExportUtil.getTempFile(fileName, "html", folderName);
        }
	    
		DashboardViewConfig viewConfig = (DashboardViewConfig) ZDBCacheAPI.getConfig(viewId, req);
		boolean isNewDashboardViewer = req.getBooleanParam("ISNEWDASHBOARDVIEWER", false); 
		// The layout exporter is used for dashboards edited in the new editor, or when the viewer
		// asks for it through ISNEWDASHBOARDVIEWER.
		boolean isNewDashboardExport = viewConfig.isNewDashboardEdited() || isNewDashboardViewer;
		boolean isFullWidthDashboard = isNewDashboardExport ? viewConfig.isFullWidthDashboard() : false;
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		// Only inline email of a full-width new dashboard falls back to the grid exporter. A
		// column ratio that is missing or 1 becomes 2, so 1 → 2, and 0 and 3 are kept.
		if(isNewDashboardExport && (!emailAsInline || !isFullWidthDashboard)) {
            Object colRatio = conf.get("COLUMNRATIO");
            int columnRatio = (colRatio == null ? 2 : (Integer)colRatio);
            columnRatio = columnRatio == 1 ? 2 : columnRatio;
            conf.put("COLUMNRATIO", columnRatio);
            Object[] result = exportDashboardLayoutAsHTML(req, os, conf, htmlFile, folderName, viewId, "HTML", isQA);
            // Only the units are returned; the map-chart marker from the layout exporter is
            // dropped here.
            return (Float)result[0];
		} else {
			return exportDashboard(req, os, conf, htmlFile, folderName, viewId, "HTML", isQA, isFullWidthDashboard);
		}
	}
	
    /**
     * Uses counter -1, which names the image "Image_" followed by the view id.
     */
    private static String embedChartInHTML(ZDBRequest req, Long objId, String folderName, int colSpan, HashMap<String, Object> conf, JSONObject dashThemeConfig, JSONObject paletteDetails, boolean collapseLegend) throws Exception {
        return embedChartInHTML(req, objId, folderName, colSpan, conf, dashThemeConfig, paletteDetails, -1, collapseLegend);
    }
	
	/**
	 * Renders a view's chart as an image in the export folder and returns an img tag with a
	 * relative source. Any counter other than -1 names the file "Image_<counter>_". Under ISOPQA
	 * the view's display name is used, with everything but letters, digits and underscores
	 * removed.
	 */
	private static String embedChartInHTML(ZDBRequest req, Long objId, String folderName, int colSpan, HashMap<String, Object> conf, JSONObject dashThemeConfig, JSONObject paletteDetails, int counter, boolean collapseLegend) throws Exception {			
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		String fileName = counter == -1 ? "Image_"+ objId : "Image_"+ counter +"_";
		if(ZDBExportUtil.ISOPQA){
		    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		    Long dbId = ZDBMetaDataAPI.getDBIdForView(objId, req);
		    ZDBCacheAPI.getDBConfig(dbId, req);
		    fileName = vc.getDisplayName().replaceAll("[^a-zA-Z0-9_]", "").replaceAll("\\s+", "_");        
		}
		// Images are 600px wide per column span; a span of 1 is 400px tall and any other span is
		// 500px. So span 1 gives 600×400 and span 2 gives 1200×500.
		int width = colSpan*600;
		int height = colSpan == 1? 400 : 500;
	    HashMap reqParams = ZDBExportUtil.getImageParams(objId, width, height, false, false, true, false, false);		
		File imageFile = null;
		imageFile = storeImageFile(req, folderName, reqParams, fileName, emailAsInline ? "jpg" : "png", dashThemeConfig, paletteDetails, collapseLegend);
		// The source is the bare file name, which resolves because the HTML file and the images
		// share the export folder.
		return "<img src='"+imageFile.getName()+"' />";
	}
    
    /**
     * Draws one layout chart at the size the rendered layout reported. Block size, legend position
     * and collapse state are passed along, so that alignment can adapt the chart to its block.
     */
    private static void exportChartAsImage(ZDBRequest req, Long objId, String fileName, String fileExtn, String folderName, int width, int height, JSONObject dashThemeConfig, JSONObject paletteDetails, boolean applyIntelligence, int blockWidth, int blockHeight, String legendPosition, boolean collapseLegend) throws Exception {      
        HashMap reqParams = ZDBExportUtil.getImageParams(objId, width, height, false, false, true, false, false);
        storeImageFileForDashboard(req, folderName, reqParams, fileName, fileExtn, dashThemeConfig, paletteDetails, applyIntelligence, blockWidth, blockHeight, legendPosition, collapseLegend);
    }
	
	/**
	 * Sizes a chart for the PDF page. The paper width minus both margins (in inches, times 72) is
	 * scaled by 2.0833333, truncated, then scaled by the column fraction. For a width of 612 with
	 * 0.5 margins: 540 × 2.0833333 truncates to 1124, and a column of 0.5 gives 562. The height is
	 * always 500.
	 */
	private static String embedChartInHTMLForPDF(ZDBRequest req, Long objId, String folderName, int colSpan, Rectangle paperSize, HashMap<String, Object> conf, float colWidth, JSONObject dashThemeConfig, JSONObject paletteDetails, boolean collapseLegend) throws Exception {
		int width = (int) (2.0833333F * (paperSize.getWidth() - ((Float)conf.get("LEFTMARGIN")*72) - ((Float)conf.get("RIGHTMARGIN")*72)));
		width = Math.round((width * colWidth));
		int height = 500;
		String fileName = "Image_" + objId;
		HashMap reqParams = ZDBExportUtil.getImageParams(objId, width, height, false, false, true, false, false);
		File imageFile = storeImageFile(req, folderName, reqParams, fileName, "png", dashThemeConfig, paletteDetails, collapseLegend);
		return "<img class='zrchartimg' src='"+updateImgURL(imageFile.getName(), objId, folderName) +"' />";
	}
	
	/**
	 * Builds an absolute URL for ExportChart.chart carrying the file name, the server address and
	 * port passed through EARUtil.encrypt, the view id and the folder. Each value is HTML-escaped,
	 * because the URL is placed inside an attribute.
	 */
	public static String updateImgURL(String fileName, Long objId, String folderName) throws Exception {
		String serverPortCtx = EARUtil.encrypt(IPUtil.getServerIP()+":"+ZDBGeneralUtil.hostPort); 
		StringBuilder imgURLBuf = new StringBuilder(200);
		String serverURL = ZDBUtil.getServerPath(false);
		imgURLBuf.append(serverURL).append("/ExportChart.chart?").append("filename=").append(EscapeUtil.escSplCharsAsHTML(fileName)) ; //No I18N
		imgURLBuf.append("&ZDBMCSRC=").append(EscapeUtil.escSplCharsAsHTML(serverPortCtx));	//No I18N		
		imgURLBuf.append("&OBJID=").append(EscapeUtil.escSplCharsAsHTML(objId));	//No I18N		
		imgURLBuf.append("&FOLDER=").append(EscapeUtil.escSplCharsAsHTML(folderName));	//No I18N		
		return imgURLBuf.toString();
	}
	
	/**
	 * Writes one element for the grid-style exporters and returns its units. Charts cost
	 * EXPORT_CHART with zero rows, grids cost EXPORT_DATA by their row count, and HTML blocks,
	 * deleted views and widgets cost 0.
	 */
	private static float embedElementInHTML(Writer writer, ZDBDashboardElement elem, ZDBRequest req, String folderName, HashMap<String, Object> conf,  JSONObject dashThemeConfig, JSONObject paletteDetails , Long dbId,Long dashViewId, String expType, boolean isQA, int fileNameNumber) throws Exception
	{
		float units = 0;
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		// chartType is filled only where the title branch reads the analysis details; otherwise it
		// stays empty for the chart-or-grid choice below.
		String chartType = ""; 
		if(elem.isHTMLType())
		{
			// Images inside an HTML block are saved locally, and the returned text refers to them.
			// Empty text returns at once, without writing anything.
			String content = elem.saveImgsAndGetLocalHTMLText(dbId, dashViewId, folderName, expType);
			if(content == null || content.length() == 0) 
				return units;
			writer.write(content);
		}
		else if(elem.isDeleted())
		{
			writer.write("<h1 class=\"ZDBDSViewDeleted\">View Deleted</h1>");		
		}
		else if(elem.isViewType())
		{
			Long objId = elem.getViewId();
			String type = elem.getViewType();
			boolean isWidget = type.equalsIgnoreCase("Widget");
			boolean showTitle = elem.isShowTitle();
			boolean showDesc = elem.isShowDesc();
			boolean collapseLegend = elem.isCollapseLegend();
			
			// Widgets draw their own heading, so the title and description block is written only
			// for other views.
			if(!isWidget && (showDesc || showTitle)){
				writer.write("<div class=\"ZDBDSElemTitleDesc"+ (showTitle?" title":"") + " " + (showDesc?" desc":"") +"\">");
				writer.write("<div>");
				String vTitle = "";
				if(showTitle){
					vTitle = elem.getTitle();
					if ("AnalysisView".equals(type) || "Pivot".equals(type) || "SummaryView".equals(type)) {
						ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
						AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)vc;
						chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
						// A non-empty title from the analysis details replaces the element's
						// title.
						String elTitle = (String)analysisViewConfig.getAnalysisDetails()[3]; 
						vTitle = (elTitle != null && !elTitle.equals("")) ? elTitle : vTitle;
					}
					writer.write("<div class=\"ZDBDSElemTitle\">");
					writer.write(EscapeUtil.escSplCharsAsHTML(vTitle));
					writer.write("</div>");
				}
				if(showDesc){
					String desc = elem.getDesc();
					writer.write("<div class=\"ZDBDSElemDesc\">");
					writer.write(EscapeUtil.escSplCharsAsHTML(desc));
					writer.write("</div>");
				}
				writer.write("</div>");
				writer.write("</div>");
			}
			
			long expId = ZDBPaymentCache.getZDBAPIID("EXPORT_DATA");			
			// Parsed as (HTML and inline email) or widget: those cases get no padding style, and
			// every other case gets 5px.
			writer.write("<div class=\"ZDBDSElem\"" + (expType.equals("HTML") && emailAsInline || isWidget ? "" : "style=\"padding:5px;\"") + ">");
			// Analysis views are exported as images, except the chart type STRGRAPH[8], which
			// falls through to embedViewInHTML as a grid.
			if(type.equalsIgnoreCase("AnalysisView") && !chartType.equals(STRGRAPH[8])) {
				Map<String, String> viewDrillDet;
				// Drill details are fetched for every chart, whether or not SHOWDRILLFLOW will use
				// them.
				viewDrillDet = ZDBExportServlet.getDrillDetForViewInDashBrd(objId, req);
				
				if(expType.equals("PDF"))
				{
				    writer.write(embedChartInHTMLForPDF(req, objId, folderName, (int)elem.getColSpan(), ZDBPdfExport.getPaperSize(conf, -1), conf, (float)elem.getColWidth(), dashThemeConfig, paletteDetails, collapseLegend));
				    if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString())) {
    					writer.write(addDrillFlowForDashEl(viewDrillDet,req));	  
    				}
				}
                else {
                    writer.write(embedChartInHTML(req, objId, folderName, (int)elem.getColSpan(), conf, dashThemeConfig, paletteDetails, collapseLegend));
                    if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString())) {
                        writer.write(addDrillFlowForDashEl(viewDrillDet, req));   
                    }
                }
				
				expId = ZDBPaymentCache.getZDBAPIID("EXPORT_CHART");
				units = ZDBFrequencyAPI.getReqUnitsForAPICall(expId, 0);
			}
			else if(isWidget) {
				    writer.write(WidgetExportUtils.exportWidgetAsHTML(req, objId,  folderName, conf, dashThemeConfig, paletteDetails, (int)elem.getColSpan(), expType, elem, fileNameNumber));
			}
			else 
			{				
				// Grids are embedded without the new-layout markers or minimum width, and are
				// billed by the rows processed.
				int rowsProcessed = embedViewInHTML(writer, req, objId, dashViewId, conf, dashThemeConfig,  type, isQA, chartType, elem.isApplyDashGlobalFilters(),elem.isUseAsFilter(), false, false);
				units = ZDBFrequencyAPI.getReqUnitsForAPICall(expId, rowsProcessed);
			}
			writer.write("</div>");
		}
		return units;
	}
	
	// Builds the HTML content of a single element of the dashboard layout; chart images are registered for later rendering
	private static Object[] embedElementInHTMLForDashboardLayout(ZDBDLayoutElement elem, ZDBRequest req, String folderName, HashMap<String, Object> conf,  JSONObject dashThemeConfig, JSONObject paletteDetails , Long dbId,Long dashViewId, String expType, boolean isQA, int fileNameNumber, List<Object[]> configIdObjIdFileNameList, HashMap<Long,ZDBDLayoutElement> configIdToElemMap) throws Exception
	{
		float units = 0;
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
        // Snapshot status changes both the chart file naming and the form of each image source
        // below.
        boolean isDashboardSnapshot = req.getAttribute("DASHBOARDSNAPSHOT") !=null?Boolean.parseBoolean(req.getAttribute("DASHBOARDSNAPSHOT").toString()) : false;
		String chartType = "";
		StringBuilder viewData = new StringBuilder();
		boolean isTableChart = false;
		if(elem.isHTMLType())
		{
		    String content = elem.saveImgsAndGetLocalHTMLText(dbId, dashViewId, folderName, expType);
		    if(content == null || content.length() == 0) 
			    return new Object[]{units,"","false"};
			viewData.append(content);
		}
		else if(elem.isDeleted())
		{
			viewData.append("<h1 class=\"ZDBDSViewDeleted\">View Deleted</h1>");		
		}
		else if(elem.isViewType())
		{
			Long objId = elem.getViewId();
			String type = elem.getViewType();
			boolean isWidget = type.equalsIgnoreCase("Widget");
			long expId = ZDBPaymentCache.getZDBAPIID("EXPORT_DATA");
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            // Registered before the type branch, so every view element, including grids and
            // widgets, can be found later by config id.
            configIdToElemMap.put(elem.getConfigId(), elem);
            if(!isWidget) {
                if(vc.isAnalysisView()){ 
                    AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)vc;
                    chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
                    // Only analysis views can be table charts; widgets are never checked.
                    isTableChart = chartType.equals(STRGRAPH[8]);
                }
            }
            
            if(type.equalsIgnoreCase("AnalysisView") && !isTableChart) {
                
                viewData.append("<div class=\"ZDBDSElem\"  elname=\"ZDBDSElem\">");
                String fileName = "Image_"+ objId;
                File imageFile;
                // Under ISOPQA, plain HTML exports name the image from the element title, cut to
                // one less than the length of "Image_<id>". For id 42 ("Image_42", 8 characters)
                // the title "Quarterly Sales" is cut to "Quarter", giving "Image_Quarter.png".
                if(ZDBExportUtil.ISOPQA && expType.equals("HTML") && !isDashboardSnapshot) {
                    fileName = ("Image_"+ elem.getTitle().substring(0, Math.min(elem.getTitle().length(), fileName.length()-1)).replaceAll("[^a-zA-Z0-9_]", "").replaceAll("\\s+", "_")+"."+(emailAsInline?"jpg":"png")).replaceAll("\\s+", "_"); 
                    imageFile = ZDBFileUtil.createNewFile(ZDBExportUtil.EXPORT_DIR + "/"+folderName+"/", fileName);
                }
                else{
                    imageFile = ZDBExportUtil.getTempFile(fileName, emailAsInline ? "jpg" : "png", folderName);
                }

                // Only the file is reserved here. The image itself is drawn in the second pass of
                // exportDashboardLayoutAsHTML, once the layout has reported the block's size.
                configIdObjIdFileNameList.add(new Object[]{elem.getConfigId(),objId,imageFile.getName()});
                if(expType.equals("PDF")) {
                    // PDF on-premise reads the image straight from disk through a file URL; other
                    // PDF exports fetch it from the server through updateImgURL.
                    String src =  ZDBUtil.IS_ONPREMISE_BUILD ? "file:///"+ imageFile.getCanonicalPath(): updateImgURL(imageFile.getName(), objId, folderName); 
                    viewData.append("<img class=\'zrchartimg\' src=\'"+src+"' />");
                }else {
                    // Snapshots also use a file URL. Normal HTML uses the bare name, which
                    // resolves inside the zipped folder.
                    if(isDashboardSnapshot) {
                        viewData.append("<img src=\'"+"file:///"+ imageFile.getCanonicalPath()+"' />");
                    }else {
                        viewData.append("<img src="+"'"+imageFile.getName()+"' />");
                    }
                }
                
                expId = ZDBPaymentCache.getZDBAPIID("EXPORT_CHART");
                units = ZDBFrequencyAPI.getReqUnitsForAPICall(expId, 0);
            }
			else if(isWidget) {
			    viewData.append("<div class=\"ZDBDSElem\"  elname=\"ZDBDSElem\">");
			    viewData.append(WidgetExportUtils.embedWidgetInHTML(elem, req, folderName, conf, dashThemeConfig, paletteDetails, dbId, dashViewId, expType, fileNameNumber, configIdObjIdFileNameList));
			}else {
				// Grids get only an empty container here; their rows are written later by
				// exportDashboardLayoutAsHTML through embedViewInHTML.
				viewData.append("<div class=\"ZDBDSElem\"  elname=\"ZDBDSElem\"" + (expType.equals("HTML") && emailAsInline ? "" : "style=\"padding:5px;\"") + ">");
			}
			viewData.append("</div>");
			
		}
		return new Object[]{units,viewData.toString(),isTableChart ? "true" : "false"};
	}
	
	/**
	 * Fetches one view's data for a dashboard and writes it as a table, returning the number of
	 * rows processed. Analysis-style views get a ZADataReqScanner built on the analysis data
	 * object. Sheets and reports get a ZDBDataReqScanner only when some filter applies; otherwise
	 * the scanner stays null.
	 */
	private static int embedViewInHTML(Writer writer, ZDBRequest req, 
						Long viewId, Long dashViewId, HashMap<String, Object> conf, 
						JSONObject dashThemeConfig,  String viewType, 
						boolean isQA, String chartType, boolean isApplyDashUF, boolean isUseAsFilter, boolean isNewDashboardExport, boolean setTotalWidth) throws Exception
	{
		ViewConfig viewConfig = ZDBCacheAPI.getConfig(viewId, req);
		// viewDet[9] and viewDet[6] supply the parent view and database ids that the analysis
		// scanner parameters need.
		Long parentViewId = (Long)viewConfig.viewDet[9];
		Long dbId = (Long)viewConfig.viewDet[6];
		String view = "";
		ZDBDataReqScanner scanner = null;
		DataObject dbObj=null;
		// Pivot and summary views, and analysis views of the STRGRAPH[8] chart type, are read as
		// grids from their analysis data object. Legend, dynamic-filter and VM-filter criteria are
		// added to that object before scanning.
		if("Pivot".equals(viewType) || "SummaryView".equals(viewType) || ("AnalysisView".equals(viewType) && chartType.equals(STRGRAPH[8]))) {
			ZADataReqScanner zascanner = new ZADataReqScanner();
			String gridType = "";
			dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(req,viewId);
			ZADOParser.addLegendNDFCrRows(dbObj,viewId,req);
			ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(dbObj,viewId,req);
			boolean aplyDefaultUF = ZDBExportUtil.getDefaultUFParam(req);
			if(aplyDefaultUF){
				SheetViewController.addDefaultUserFilterCriteriaInBaseDO(viewId,dbObj,req);
			}
			
			zascanner.setDO(dbObj);
			if(viewType.equals("SummaryView")) {
				gridType = "summarysheet";//No I18N
				view = "SUMMARY";
			}
			else if(viewType.equals("Pivot")) {
				gridType = "pivotsheet";//No I18N
				view = "PIVOT";
			} 
			else if(viewType.equals("AnalysisView")) {
				gridType = "analysissheet";//No I18N
				view = "ANALYSIS";
			}
			// The scanner expects the order {database id, view id, parent view id, grid type}.
			Object[] dbsvParams = new Object[]{dbId, viewId, parentViewId, gridType };
			zascanner.setDBSVParams(dbsvParams);
			scanner = zascanner;
		}
		else {
			if(viewType.equals("QueryTable") || viewType.equals("Table")) {
				view = "SHEET";
			}
			else if(viewType.equals("Report")) {
				view = "REPORT";
			}
			
			String dashDfdo = req.getParameter("ZDBDASHDF");
			String dashRepFdo = req.getParameter("ZDBDASHRF");
			boolean isRepFilter = isUseAsFilter;
			// Default UF criteria take precedence. Dashboard filter criteria from ZDBDASHDF are
			// applied only when default UF is off, the element uses dashboard filters, and a
			// dashboard id is present.
			boolean aplyDefaultUF = ZDBExportUtil.getDefaultUFParam(req);
			if(aplyDefaultUF)
			{
				scanner = new ZDBDataReqScanner();
				scanner.defaultUFForDashboardExport(viewId,dashViewId,req);//setting default UF for views
			}
			else if(isApplyDashUF && dashDfdo != null && !"".equals(dashDfdo) && dashViewId != null)
			{
				scanner = new ZDBDataReqScanner();
				parseDynFilCritToScannerForExport(scanner, dashDfdo, viewId, dashViewId, req);
			}
			// ZDBDASHRF criteria are added on top of any scanner already built, and only when RAF
			// is enabled for the database and the element is used as a filter.
			if(ZARAFUtil.isRAFEnabledForDB(viewConfig.getDBID(), req) && isRepFilter && dashRepFdo != null && !"".equals(dashRepFdo) && dashViewId != null)
			{
				scanner = scanner == null ? new ZDBDataReqScanner() : scanner;
				parseDynFilCritToScannerForExport(scanner, dashRepFdo, viewId, dashViewId, req);
			}
		}
		
	
		ZDBGrid grid = ZDBExportUtil.getGridForSpecificViews(req, viewConfig, scanner, view, "view", null, viewId, "HTML");
		
		// conf is shared by all elements of one export, so WHICHVIEW is left at the type of the
		// last embedded view.
		conf.put("WHICHVIEW", view);
		
		boolean includeHidden = (Boolean)conf.get("HIDDEN");
		boolean includeRowIds = (Boolean)conf.get("ROWIDS");
		// Dashboard grids always include PIICOL columns, whatever conf says.
		boolean includePii = true;
		String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[0];
		ArrayList<Object[]> viewCols = grid.vc.viewCols;
		int totalWidth = 0;
		Object columnRatio = conf.get("COLUMNRATIO");
		// With ratio 0 the widths of the exported columns are added up, counting a width of zero
		// or less as 150. Widths 200, 0 and 120 give 470.
		if(columnRatio != null && (Integer)columnRatio == 0) {
	    		int j = viewCols.size();
	    		for(int i=0;i<j;i++) {
	    		    boolean isContinue = ZDBExportAPI.isValidColumn(viewCols, i, includeHidden, includeRowIds, (String)conf.get("WHATTO"), colArray, includePii);
				if(isContinue){
	    			    int maxWidth = (Integer)viewCols.get(i)[10];
	    			    totalWidth += (maxWidth > 0) ? maxWidth : 150;
	    			}
    			}	
		}
        ArrayList<Object[]> userPermCols = grid.vc.getUserViewCols(req);
		// Rows are written from index 0 up to realEndIndex.
		addGridInHTML(writer, view, conf, userPermCols , grid.xHeaderModel, grid.getFreezeIDX(), 0, grid.realEndIndex, grid.tableData, totalWidth, req, grid, dashThemeConfig, includePii , isNewDashboardExport , setTotalWidth);
		
		// Conditional-format rows follow pivot and summary tables only; table-style analysis
		// charts get none.
		if("Pivot".equals(viewType) || "SummaryView".equals(viewType) ) {
			writer.write(ZACondFormUtil.addFormatRowsToWriterFromDO(dbObj, req, isQA));
		}
		
		// For a SHEET whose grid window is empty, the dataset's total row count is billed instead.
		int rowCount = grid.realEndIndex - grid.realStartIndex;
		if(rowCount <= 0 && view.equalsIgnoreCase("SHEET")) {
			rowCount = grid.tableData.getTotalRowCount();
		}
		return rowCount;
		
	}
	
	/**
	 * The filter string holds two parts split by "<-ID-SPLIT->", and the second part is XML. Every
	 * descendant element of its root is copied into a new "dcdet" element with cinfo="false",
	 * which the scanner then applies to this view as a dashboard VM filter. A string without the
	 * separator throws ArrayIndexOutOfBoundsException.
	 */
	public static void parseDynFilCritToScannerForExport(ZDBDataReqScanner scanner, String dynFilDo, Long viewId, Long dashViewId, ZDBRequest req)throws Exception
	{
		String[] viewDet = dynFilDo.split("<-ID-SPLIT->");
		InputSource source = new InputSource(new StringReader(viewDet[1]));
		Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "ZDBDataReqScanner.scanRequest", req );
		Element element = doc.getDocumentElement();
		Element element1 = doc.createElement("dcdet");
		element1.setAttribute("cinfo", "false");
		NodeList nodes = element.getElementsByTagName("*");
		ZDBExportUtil.updateNodesToElement(nodes, element1);
		scanner.visitElement_vmFilterForDashboardExport(viewId, dashViewId, element1, req);
	}
	
	/**
	 * Writes a full page for one view: prefix, optional title and description, the table,
	 * conditional-format rows for pivot and summary, filter and drill details, then the suffix.
	 */
	private static void exportViewAsHTML(Writer writer, ZDBRequest req, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, int startIndex, int endIndex, ZDBDataSetModel tableData, HashMap<String, Object> conf, boolean isQA, ZDBGrid grid) throws Exception {
		int includeTitle = (Integer)conf.get("INCLUDETITLE");
		int includeDesc = (Integer)conf.get("INCLUDEDESC");
		
		String whichView = (String)conf.get("WHICHVIEW");
		String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[0];
		boolean isGridThemeNoChanged = false;
		if(grid != null) {
			// True only for grid themes 1, 2, 3, 6 and 8; the prefix uses this flag to decide
			// which stylesheet to add.
			isGridThemeNoChanged = isGridThemesCssNeeded(grid.vc.getThemeProp());
		}
		ZDBReportAPIResponse.getPrefixRespForHTML(writer, req, whichView, "HTML", isGridThemeNoChanged);
		boolean isStreamingForSummaryDisabled = "true".equals(ZDBGlobalSettings.get("za.disable.summary.streamexp"));
		// QA format rows are added to the request before the table for pivots, and for summaries
		// only when streamed summary export is turned off by the global setting.
		if( whichView.equals("PIVOT") || ( (whichView.equals("SUMMARY")) && (isStreamingForSummaryDisabled) ) ) { //No I18N
			ZACondFormUtil.addQaFormatRowsToRequest(req, isQA);
		}
		
		if(includeTitle == 0) {
			addTitle(writer, req);
		}
		if(includeDesc == 0) {
			addDesc(writer, req);
		}
		int totalWidth = 0;
		Object columnRatio = conf.get("COLUMNRATIO");
		// The special case can only turn PIICOL columns on; when it does not apply, the conf value
		// decides.
		boolean includePiiForSplCase =  ZDBExportAPI.includePiiForSplCase(grid,req);
        boolean includePii =  includePiiForSplCase ? includePiiForSplCase : (Boolean)conf.get("PIICOL");
		if(columnRatio != null && (Integer)columnRatio == 0) {
		    int j = viewCols.size();
		    for(int i=0;i<j;i++) {
		        boolean isContinue = ZDBExportAPI.isValidColumn(viewCols, i, (Boolean)conf.get("HIDDEN"), (Boolean)conf.get("ROWIDS"), (String)conf.get("WHATTO"), colArray, includePii);
	    			if(isContinue){
	    				int maxWidth = (Integer)viewCols.get(i)[10];
	    			    totalWidth += (maxWidth > 0) ? maxWidth : 150;
	    			}
	    		}	
		}
    		JSONObject dashThemeConfig = null;
    		// When CONOBJID names a dashboard, its theme styles the table; otherwise the table
    		// uses its own theme.
    		if(req.getOptionalLongParam("CONOBJID") != null) {
    			DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(req.getOptionalLongParam("CONOBJID"), req);
    			dashThemeConfig = dvc.getThemeConfig();
    		}
		addGridInHTML(writer, whichView, conf, viewCols , xHeaderModel, freezeIDX, startIndex, endIndex, tableData, totalWidth, req, grid, dashThemeConfig, includePii);
        if( whichView.equals("PIVOT")  || whichView.equals("SUMMARY")) {
			ZACondFormUtil.addFormatRowsToWriter(req, writer, isQA);
		}
		if(includeTitle == 1) {
			addTitle(writer, req);
		}
		if(includeDesc == 1) {
			addDesc(writer, req);
		}
		if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString())) {
			Map<String, List> criteriaObject = ZDBExportUtil.getDFCrList(req);
			writer.write(addUFCrForHTML(criteriaObject, req));
		}
		if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString())) {
    		addDrillFlowForHTML(writer, req);	  
    	}
		ZDBReportAPIResponse.getSuffixRespForHTML(writer);
    	}	
	
	private static void addGridInHTML(Writer writer, String whichView, HashMap<String, Object> conf, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, int startIndex, int endIndex, ZDBDataSetModel tableData, int totalWidth, ZDBRequest req, ZDBGrid grid, JSONObject dashThemeConfig, boolean includePii) throws Exception {
		addGridInHTML(writer, whichView, conf, viewCols, xHeaderModel, freezeIDX, startIndex, endIndex, tableData, totalWidth, req, grid, dashThemeConfig, includePii, false, false);
	}
	
	/**
	 * Wraps the rows in an outer table carrying the theme class and an inner mainTable. It writes
	 * the header rows when HEADER is true, and then the data rows. The theme CSS built here is
	 * written just before the table.
	 */
	private static void addGridInHTML(Writer writer, String whichView, HashMap<String, Object> conf, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, int startIndex, int endIndex, ZDBDataSetModel tableData, int totalWidth, ZDBRequest req, ZDBGrid grid, JSONObject dashThemeConfig, boolean includePii, boolean isNewDashboardExport, boolean setTotalWidth) throws Exception {
		String tableClass = "";
		String innerTableClass = "";
		String headerClassName = "";
		String headerRowClassName = "";
		String zr_Theme = tableData.getZRTheme();
		JSONObject themeProps = new JSONObject();
		if(grid != null && grid.vc != null) {
			themeProps = grid.vc.getThemeProp();
		}
		String themeColor = ZDBExportUtil.getPivotThemeColor(themeProps, dashThemeConfig);
		String themeNo = ZDBExportUtil.getPivotThemeNo(themeProps);
		String bgColor = ZDBExportUtil.getDashBoardChildBGColor(dashThemeConfig);
		String fontFamily = ZDBExportUtil.getFontFamily(themeProps, dashThemeConfig, false);
		String fontColor = ZDBExportUtil.getFontColor(dashThemeConfig);
		String styleContent = "";
		String expClassName = null;
		// Non-default themes need generated CSS. The export class name is derived only when a
		// dashboard theme is present. If the script engine fails, the error is logged and the
		// table is written without that CSS.
		if(!ZDBExportUtil.isDefaultGridTheme(themeNo, themeColor, bgColor)) {
			if(dashThemeConfig != null) {
				expClassName = ZDBExportUtil.getThemeClassName(whichView, themeNo, themeColor, bgColor, ZDBExportUtil.isColorMerged(dashThemeConfig));
			}
			try {
				styleContent = ZRThemeUtilJSEngine.getClassesForGridTheme(themeNo, themeColor, fontColor, bgColor, ZDBExportUtil.isColorMerged(dashThemeConfig), whichView, expClassName);
			}catch(Exception e) {
				logger.log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine",e);
			}
		}
		// Themes 6 and 8 use the class number of theme 3. So theme "8" on a pivot gives
		// "PivotSheet t3".
		String classThemeNo = (!themeNo.equals("6") && !themeNo.equals("8")) ? themeNo : "3";
		if(whichView.equals("PIVOT")) {
			tableClass = "PivotSheet";
			innerTableClass = "gTable";
			headerRowClassName = "chRow";
		}
		else if(whichView.equals("SUMMARY")) {
			tableClass = "PivotSheet";
			innerTableClass = "gTable";
			headerRowClassName = "chRow";
			headerClassName = "apitableheader";
		}
		else if(whichView.equals("REPORT")) {
			tableClass = "tabularSheet";
			headerClassName = "apitableheader";
		}
		else if(whichView.equals("SHEET")) {
			tableClass = dashThemeConfig != null ? "sheet" : "apitablebg";
			headerClassName = "apitableheader";
		}
		else {
			tableClass = "apitablebg";
			headerClassName = "apitableheader";
		}
		// A generated theme class replaces the view-type class entirely.
		if(expClassName != null) {
			tableClass = expClassName;
		}
		if(whichView.equals("PIVOT") || whichView.equals("SUMMARY") || whichView.equals("REPORT")) {
			tableClass = tableClass + " t" + classThemeNo;
		}
		Boolean isRTL = (Boolean)conf.get("ISRTL");
		// The indent rules for compact layout are added only for compact grids with more than one
		// row group, and never for right-to-left output; grid.pivot must be set in that case.
		if(grid != null && grid.isCompact && grid.pivot.rowList.size() > 1 && !isRTL) {
			styleContent = styleContent + getPaddingStyleForCompactView(grid.pivot.rowList.size(), Integer.parseInt(grid.pivot.getCompactIndentValue()));
		}
		if(styleContent.length() > 0) {
			writer.write("<style>" + styleContent + "</style>");
		}
		boolean includeHidden = (Boolean)conf.get("HIDDEN");
		boolean includeHeader = (Boolean)conf.get("HEADER");
		boolean includeRowIds = (Boolean)conf.get("ROWIDS");
		Object columnRatio = conf.get("COLUMNRATIO");
		// Ratios 0 and 1 fix the column layout, so the widths in the header decide the column
		// sizes.
		boolean isFixedTable = columnRatio != null && (Integer)columnRatio < 2;
		String borderClr = getBorderColor(zr_Theme);
		// A grid whose realStartIndex is 0 yields -1 from the callers, and that is moved up to 0.
		if(startIndex < 0) {
			startIndex = 0;
		}
		// Minimum width is set only when the caller asks for it and a width total exists, for
		// example 470px for the column widths 200, 0 and 120.
		writer.write("<table " + (isNewDashboardExport ? "elname=\"scrollableTable\" " : "") + "width=\"100%\" align=\"center\" style=\" " + (isFixedTable ? "table-layout:fixed;" : "") + (setTotalWidth && totalWidth > 0 ? "min-width:" + totalWidth + "px;" : "") + ";");
		// Without header rows the table gets a top border in the theme's border color, so its top
		// edge stays visible.
		if(!includeHeader) {
			writer.write("border-top: 1px solid " + borderClr + ";");
		}
		writer.write("\" cellpadding=\"0\" cellspacing=\"0\" class=\"" + tableClass + "\">");
		writer.write("<tr>");
		writer.write("<td>");
		writer.write("<table class='mainTable' " + (isNewDashboardExport ? "elname=\"mainTable\" " : "") + "border=\"0\" cellspacing=\"0\" ");
		writer.write(" cellpadding=\"3\" width=\"100%\" class=\"" + innerTableClass + "\" style=\"empty-cells: show;" + (isFixedTable ? "table-layout:fixed;" : "") + (fontFamily != null ? "font-family:" + fontFamily + ";" : "") + "\">");
		writer.write("<tbody>");
		if(includeHeader) {
			addTableHeader(writer, viewCols, xHeaderModel, freezeIDX, headerClassName, headerRowClassName, includeHidden, includeRowIds, conf, totalWidth, includePii, grid);
		}
		addTableData(writer, viewCols, tableData, startIndex, endIndex, includeHidden, includeRowIds, conf, req, grid, includePii);
		writer.write("</tbody>");
		writer.write("</table>");
		writer.write("</td>");
		writer.write("</tr>");
		writer.write("</table>");
	}
	
	/**
	 * The classes that a cell's conditional style adds (its format, KPI and text function ids,
	 * each after a space, as the QA maps translate them); "" for no style.
	 */
	public static String getConditionalFormatClass(String styleId, ZDBRequest req) {
		if(styleId == null || styleId.isEmpty()) {
			return "";
		}
		String formatId = ZACondFormUtil.getRequiredIdFromStyleId(styleId, "FID");
		String kpiId = ZACondFormUtil.getRequiredIdFromStyleId(styleId, "KID");
		String tfId = ZACondFormUtil.getRequiredIdFromStyleId(styleId, "TID");
		// Each id is replaced through its ZAQA map when that map is on the request. An id with no
		// mapping becomes null and is dropped. With FID f1 and a map {f1 → "cf_1"} and no other
		// ids, the result is " cf_1".
		if(req.getAttribute("ZAQAFORMATIDS") != null) {
			formatId = ((Map<String, String>)req.getAttribute("ZAQAFORMATIDS")).get(formatId);
		}
		if(req.getAttribute("ZAQAKPIIDS") != null) {
			kpiId = ((Map<String, String>)req.getAttribute("ZAQAKPIIDS")).get(kpiId);
		}
		if(req.getAttribute("ZAQATEXTFUNCIDS") != null) {
			tfId = ((Map<String, String>)req.getAttribute("ZAQATEXTFUNCIDS")).get(tfId);
		}
		return (formatId == null ? "" : " "+formatId) + (kpiId == null ? "" : " "+kpiId) + (tfId == null ? "" : " "+tfId);
	}

	/**
	 * Rose, Blue and Green pick their own entries; any other name gets the first entry. zr_Theme
	 * must not be null.
	 */
	public static String getBorderColor(String zr_Theme){
		String clr = PVT_BORDER_CLRS[0];
		if(zr_Theme.equals("Rose")){
			clr = PVT_BORDER_CLRS[1];
		}
		else if(zr_Theme.equals("Blue")){
			clr = PVT_BORDER_CLRS[2];
		}
		else if(zr_Theme.equals("Green")){
			clr = PVT_BORDER_CLRS[3];
		}
		return clr;
	}
	
	/**
	 * For each header level, listed from the bottom up, records the pixel widths of the frozen
	 * columns and then of each header cell, adding up the columns it spans, with a width of zero
	 * or less counted as 150. With freezeIDX 0, widths [100, 0, 80] and one header spanning two
	 * columns, the level's list is [100, 230].
	 */
	private static HashMap calcHeaderWidth(List<Object[]> xHeaderModel[], int freezeIDX, ArrayList<Object[]> viewCols){
		HashMap<Integer, ArrayList> headerWidthInfo = new HashMap<Integer, ArrayList>();
		ArrayList headerWidth = new ArrayList();
		if(xHeaderModel != null && xHeaderModel.length > 0) {
			int i, j;
			int viewColsIndex = 0;
			for(i = xHeaderModel.length-1; i >= 0; i--) {
				headerWidth = new ArrayList();
				viewColsIndex = 0;
				if(freezeIDX > -1) {
					for(j = 0; j <= freezeIDX; j++) {
						int maxWidth = (Integer)viewCols.get(viewColsIndex)[10];
						maxWidth = maxWidth > 0 ? maxWidth : 150;
						headerWidth.add(maxWidth);
						viewColsIndex++;
					}
				}
				for(int k = 0, l = xHeaderModel[i].size(), colSpanIdx; k < l; k++) {
					Object[] data = xHeaderModel[i].get(k);
					int colSpan = (Integer)data[2];
					int totalWidth = 0;
					for(colSpanIdx = 0; colSpanIdx < colSpan; colSpanIdx++) {
						int maxWidth =  (Integer)viewCols.get(viewColsIndex)[10];
						totalWidth += (maxWidth > 0 ) ? maxWidth : 150;
						viewColsIndex++;
					}
					headerWidth.add(totalWidth);
				}
				headerWidthInfo.put(i, headerWidth);
			}
		}
		return headerWidthInfo;
	}
	
	/**
	 * Writes one row per header level and then the row of column names, optionally sizing cells in
	 * percent of the total width. For right-to-left output, levels, cells and frozen placeholders
	 * are emitted in reverse. The dummy request serves only label and table-name lookups.
	 */
	private static void addTableHeader(Writer writer, ArrayList<Object[]> viewCols, List<Object[]> xHeaderModel[], int freezeIDX, String headerClassName, String headerRowClassName, boolean includeHidden, boolean includeRowIds, HashMap<String, Object> conf, int totalWidthOfCols, boolean includePii , ZDBGrid grid) throws Exception {
		ZDBRequest req= ZDBRequest.getDummyRequest("EXPORT_TAB_DISPLAYNAME", "dummymailId@mail.example", null, -4L);
		HashMap headerWidthInfo = null;
		ArrayList headerWidth = null;
		// Widths are calculated only when the caller has a total, which happens only with column
		// ratio 0.
		if(totalWidthOfCols > 0) {
			headerWidthInfo = calcHeaderWidth(xHeaderModel, freezeIDX, viewCols);
		}
		String style = "";
		Boolean isRTL = (Boolean)conf.get("ISRTL");
		boolean isCompact = (grid != null && grid.isCompact && !isRTL) ? true : false;
		if(xHeaderModel != null && xHeaderModel.length > 0) {
			int i = isRTL ? xHeaderModel.length - 1 : 0;
			int s = isRTL ? -1 : 1;
			for(; i >= 0 && i < xHeaderModel.length; i+=s) {
				if(totalWidthOfCols > 0) {
					headerWidth = (ArrayList)headerWidthInfo.get(i);
				}
				int colIndex = 0;
				writer.write("<tr class=\""+headerRowClassName+"\" height=\"27\">");
				String label = "";
				// Compact layout shows its row groups in one column, so only one frozen
				// placeholder is emitted.
				freezeIDX = (freezeIDX >= 0 && isCompact ) ? 0 : freezeIDX;
				if(freezeIDX > -1 && !isRTL) {
					for(int j = 0; j <= freezeIDX; j++) {
						if(totalWidthOfCols > 0) {							
							int maxWidth = (Integer)headerWidth.get(colIndex);
							// Each cell takes its share of the total: 230 of 470 gives about
							// 48.94%.
							double widthInPercent = (double)(maxWidth * 100)/totalWidthOfCols;
							style = " style = 'width:"+widthInPercent+"%;'";
						}
						writer.write("<td"+ style +" class=\"hRow\">&nbsp;</td>");
						colIndex++;
					}
				}
				for(int k = isRTL ? xHeaderModel[i].size() - 1 : 0; k >= 0 && k < xHeaderModel[i].size() ; k+=s) {
					Object[] data = xHeaderModel[i].get(k);
					label =  (String)data[1];
					int colSpan = (Integer)data[2];
					writer.write("<td ");
					if(totalWidthOfCols > 0) {						
						// In right-to-left order the frozen widths still sit first in the list, so
						// header k's width is found after the freezeIDX+1 frozen entries.
						int maxWidth = (Integer)headerWidth.get(isRTL ? (freezeIDX + 1) + k : colIndex);
						double widthInPercent = (double)(maxWidth * 100)/totalWidthOfCols;
						style = "style = 'width:"+widthInPercent+"%;'";
					}
					writer.write(style);
					writer.write("class=\"hRow\" style=\"text-align: center;\" colSpan=\"" + colSpan + "\">");
					writer.write("<strong>" + EscapeUtil.escSplCharsAsHTML(label) + "</strong>");
					writer.write("</td>");
					colIndex++;
				}
				if(freezeIDX > -1 && isRTL ) {
					for(int j = 0; j <= freezeIDX; j++) {
						if(totalWidthOfCols > 0) {							
							int maxWidth = (Integer)headerWidth.get(freezeIDX - j);
							double widthInPercent = (double)(maxWidth * 100)/totalWidthOfCols;
							style = " style = 'width:"+widthInPercent+"%;'";
						}
						writer.write("<td"+ style +" class=\"hRow\">&nbsp;</td>");
						colIndex++;
					}
				}
				writer.write("</tr>");
			}
		}
		
		writer.write("<tr class=\""+headerRowClassName+"\" height=\"27\">");
		ArrayList<String> duplicateColNames = new ArrayList<String>();
        // Names that appear more than once get their table name added below, but only for analysis
        // exports.
        ZDBGeneralUtil.findDuplicateColNamesInViewCols(duplicateColNames, viewCols);
        String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[0];
        
        int i = 0;
        int s;
		i = isRTL ? viewCols.size() - 1 : 0;
		s = isRTL ? -1 : 1;
		
		for(; i >= 0 && i < viewCols.size(); i+=s) {
			// In compact layout the row groups share the first column, so the remaining group
			// columns get no header cell. With three row groups, i jumps from 1 to 2 and the loop
			// moves on to 3, skipping columns 1 and 2.
			if(isCompact && i==1 && grid.pivot.rowList.size()>1) {
				i= i + (grid.pivot.rowList.size() - 2);
			}
			else {
				boolean isContinue = ZDBExportAPI.isValidColumn(viewCols, i, includeHidden, includeRowIds, (String)conf.get("WHATTO"), colArray, includePii);
				
				if(isContinue){
					// A column-specific header class replaces the default for that column and,
					// because headerClassName is not reset, for every column after it.
					if(viewCols.get(i)[28] != null) {
						headerClassName = (String)viewCols.get(i)[28];
					}
					String val = (String) viewCols.get(i)[2]; 
					// The first column of a compact pivot shows the combined label of the row
					// groups instead of its own name.
					if(isCompact && grid.pivot.rowList.size()>0 && i==0) {
						val = grid.pivot.getCompactLabel(req);
					}
					Long objId = (Long)viewCols.get(i)[30];	
			
					if(conf.containsKey("WHICHVIEW") && conf.get("WHICHVIEW").toString().equalsIgnoreCase("analysis") && duplicateColNames.contains(val)) {
						String tabName =  ZDBGeneralUtil.getTableDisplayNameFromObjid(objId, req);
						if(!tabName.equals("")) {
							tabName = " ("+tabName+") ";
						}
						else {
							tabName = "";
						}
						val = val + tabName;
					}
					if(totalWidthOfCols > 0) {						
						int maxWidth = (Integer)viewCols.get(i)[10];
						maxWidth = maxWidth > 0 ? maxWidth : 150;
						double widthInPercent = (double)(maxWidth * 100)/totalWidthOfCols;
						style = "style = 'width:"+widthInPercent+"%;'";
					}
					// An empty name is written as a non-breaking space without escaping; any other
					// name is HTML-escaped.
					int size = val.length();    
					val = (size > 0) ? val : "&nbsp;"; //No I18N
					writer.write("<td "+ style);
					writer.write("class=\""+headerClassName+"\">");
					writer.write("<strong>" + (size > 0 ? EscapeUtil.escSplCharsAsHTML(val) : val) + "</strong>");
					writer.write("</td>");
				}
			}
		}
		writer.write("</tr>");
	}
	
	/**
	 * Streams data rows batch by batch through the dataset's iterator callback, writing one tr per
	 * exported row. Summary views carry their last row into the next batch. Compact pivots
	 * rearrange group cells across extra tr lines. If CANCELMAILONNODATA is set and no rows were
	 * counted, the method throws DATA_EMPTY.
	 */
	private static void addTableData(Writer writer, final ArrayList<Object[]> viewCols, ZDBDataSetModel tableData, final int startIndex, final int endIndex, final boolean includeHidden, final boolean includeRowIds, final HashMap<String, Object> conf, final ZDBRequest req, final ZDBGrid grid, final boolean includePii) throws Exception {
		boolean suppressEmail = conf.get("CANCELMAILONNODATA") != null ? Boolean.valueOf(conf.get("CANCELMAILONNODATA").toString()) : false;
		final String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[0];
		if(grid !=null) {
			// The view type is set before iterating, so that the batches know how to read the
			// rows.
			grid.tableData.setViewType(grid.vc);
		}

		tableData.iterateInBatches(new DataSetIterator() {
			public void iterate(TableDatasetModel tdm, int startIndex, int endIndex){
				try {
					// Only analysis grids supply a chart context for formatting cell values.
					ChartContext ctx = (grid instanceof ZDBAnalysisGrid) ? ((ZDBAnalysisGrid) grid).svc.ctx : null;
					String whatToExport = (String)conf.get("WHATTO");
					boolean isDashboardSnapshot=false;
					if(req.getAttribute("DASHBOARDSNAPSHOT") !=null){
						isDashboardSnapshot = Boolean.parseBoolean(req.getAttribute("DASHBOARDSNAPSHOT").toString());
					}
					// Snapshots never write past row index 40 in a batch.
					if(isDashboardSnapshot && endIndex > 40){
						endIndex = 40;    
					}
					if(grid !=null && grid.tableData.isSummaryView() ){
						// Inserting the saved row shifts the batch down by one, so both bounds
						// move to still cover the same new rows.
						if(grid.streamedExpLastRow!=null) {
							grid.tableData.addRow(0,grid.streamedExpLastRow); //carries the previous batch's last row over so groups don't break between batches
							startIndex++;
							endIndex++;
						}
						// The table model is rebuilt after the insertion, and QA format rows are
						// refreshed for this batch.
						grid.updateTableModel();
						ZACondFormUtil.addQaFormatRowsToRequest(req,TestEngineServlet.isQAEnabledForClient(req));
					}
					boolean isPivotSutotalTop = grid != null && grid.pivot != null && grid.pivot.isSubTotalPosTopValid();
					boolean isRTL = (Boolean)conf.get("ISRTL");
					boolean isCompact = (grid != null && grid.isCompact && !isRTL) ? true : false;
					int groupSize = 0;
					if(grid != null && grid.pivot != null) {
						groupSize = grid.pivot.rowList.size();
					}
					boolean isSubTopConfigModified = false;
					for(int i = startIndex; i < endIndex; i++) {
						ZDBRow r = tableData.getRowAt(i);
						// Skipped rows are never written. In compact layout with subtotals on top,
						// their leading non-empty group labels are copied into the next row,
						// stopping at the first empty cell. ["East", "", …] puts "East" into the
						// next row's first cell, and that row is then laid out as if subtotals
						// were not on top.
						if(r.skipRow){
							if(isCompact && isPivotSutotalTop && i+1 < endIndex)
							{
								ZDBRow nextRow = tableData.getRowAt(i+1);
								for(int tempIndex =0;tempIndex < groupSize && !r.getCell(tempIndex).dispValue.equals(""); tempIndex++)
								{
									nextRow.getCell(tempIndex).dispValue = r.getCell(tempIndex).dispValue;
								}
								isSubTopConfigModified = true;
							}
						}else if(ZDBExportAPI.isValidRow( r, whatToExport, colArray)) {
							writer.write("<tr>");							 
							boolean dummyCellsForUpcomingColumns=false; 
							int currentStartColIndex = 0;
							int j = 0;
							j = isRTL ? viewCols.size() - 1 : 0;
							int s = isRTL ? -1 : 1;
							
							// Switches the copied-down row to the normal compact layout; the
							// top-subtotal setting is restored once the row is closed.
							if(isSubTopConfigModified)
							{
								isPivotSutotalTop=false;//reverses the temporary subtotal position
							}
							int len = viewCols.size();
							for(; j >= 0 && j < viewCols.size(); j+=s) {
								boolean isIndexChanged = false;
								boolean isIndentNeeded =false;
								if(isCompact){ //For handling compaction
									// to skip empty cells on left for compact(first time the cell is non empty and use that un-skipped cell in upcoming rows skipped cells)
									if(!isPivotSutotalTop && j < groupSize){
										ZDBCell curTempCell = r.getCell(j);
										if(curTempCell.dispValue.equals(""))
										{
											currentStartColIndex++;
											continue;
										}
										else if(j > currentStartColIndex && j < groupSize)
										{
											j = groupSize;
											if(j >=len){
												j = currentStartColIndex++;
												dummyCellsForUpcomingColumns = false;
												writer.write("</tr><tr>");
												continue;
											}
											else{
												dummyCellsForUpcomingColumns = true;
											}
										}
										else if(j > 0){
											isIndentNeeded = true;
										}
									}
									// With subtotals on top, the row starts at its deepest
									// non-empty group cell, indented. If empty cells were passed
									// over, j is reset to groupSize-1 after the cell is written,
									// so the loop continues with the first measure column.
									if(isPivotSutotalTop && j == 0){// Reverses the temporary subtotal position
										for(int curCellIdx = groupSize - 1; curCellIdx >= 0 ; curCellIdx--)
										{
											ZDBCell curTempCell = r.getCell(curCellIdx);
											if(!curTempCell.dispValue.equals(""))
											{
												j = curCellIdx;
												isIndentNeeded = true;
												break;
											}
											else{
												isIndexChanged = true;
											}
										}
									}
								}
								
								boolean isContinue = ZDBExportAPI.isValidColumn(viewCols, j, includeHidden, includeRowIds, whatToExport, colArray, includePii);
								if(isContinue){
									String align=(String)viewCols.get(j)[31];
									ZDBCell curCell = r.getCell(j);
									boolean isCompactNewRow = false;
									
									String convValue = curCell.getFormattedValue(null, ctx);
									
									// Blank placeholder cells drop the prefix and suffix along
									// with the value.
									convValue = dummyCellsForUpcomingColumns?"":ZACondFormUtil.setPrefixSuffix(curCell, convValue);
									
									String classId = curCell.classId;
									classId = (classId == null) ? "dataCell" : classId;
									// A bottom line is drawn on real cells, but in compact layout
									// only for rows of type 2 or from the last group column on.
									if(curCell.appendLine && !dummyCellsForUpcomingColumns && (!isCompact || r.type ==2 || j >= groupSize-1)) {
										classId += " bottomLine";
									}
									// Same id mapping as getConditionalFormatClass, done inline;
									// mapped ids are appended to the cell class.
									if(curCell.styleId != null && !dummyCellsForUpcomingColumns) {
										String styleId = curCell.styleId;
										String formatId = ZACondFormUtil.getRequiredIdFromStyleId(styleId, "FID");
										String kpiId = ZACondFormUtil.getRequiredIdFromStyleId(styleId, "KID");
										String tfId = ZACondFormUtil.getRequiredIdFromStyleId(styleId, "TID");
										if(req.getAttribute("ZAQAFORMATIDS") != null) {
											LinkedHashMap<String, String> newFormatIds = (LinkedHashMap)req.getAttribute("ZAQAFORMATIDS");
											formatId = newFormatIds.get(formatId);
										}
										if(req.getAttribute("ZAQAKPIIDS") != null) {
											LinkedHashMap<String, String> newKpiIds = (LinkedHashMap)req.getAttribute("ZAQAKPIIDS");
											kpiId = newKpiIds.get(kpiId);
										}
										if(req.getAttribute("ZAQATEXTFUNCIDS") != null) {
											LinkedHashMap<String, String> newTextFuncIds = (LinkedHashMap)req.getAttribute("ZAQATEXTFUNCIDS");
											tfId = newTextFuncIds.get(tfId);
										}
										formatId = formatId == null ? "" : " "+formatId;
										kpiId = kpiId == null ? "" : " "+kpiId;
										tfId = tfId == null ? "" : " "+tfId;
										classId = classId + formatId + kpiId + tfId;
									}
									// Data-only exports drop all formatting classes.
									if("data".equalsIgnoreCase(whatToExport)){
										classId = "dataCell";
									}
									int size = convValue.length();
									// Cells flagged isHtml are written unescaped. Every other
									// non-empty value is HTML-escaped, and empty values become
									// "&nbsp;".
									convValue = (size > 0)? (curCell.isHtml? convValue : EscapeUtil.escSplCharsAsHTML(convValue)) : "&nbsp;"; //No I18N
									// viewColDet[6] holds the column's data type. Multi-line and
									// plain text keep their line breaks, so "a\nb" becomes
									// "a<BR>b". Other types go through the sheet's
									// display-character escaping.
									String datatype =  (String)curCell.viewColDet[6];
									if(datatype.equalsIgnoreCase("MULTI_LINE") || datatype.equalsIgnoreCase("PLAIN"))
									{
										convValue = convValue.replaceAll("\\n", "<BR\\>");
									}else{
										convValue = ZDBSheetFormat.espHTMLDisplayChar(convValue);
									}
									writer.write("<td ");                    
									// The style attribute is opened and closed under the same
									// test, so a cell that only needs an indent gets an empty
									// style attribute.
									if(curCell.bgColor != null || isIndentNeeded) {
										writer.write("style=\"");
									}									
									// The padLev class matches the rules from
									// getPaddingStyleForCompactView; group column 1 gets padLev2.
									if(isIndentNeeded && j > 0)//For indentation if required
									{
										classId = classId + " padLev"+(j+1);//No I18N
									}
									// Section headers keep their own colors. For other colored
									// cells the borders take the background color, so a group
									// reads as one block; groupStatus decides whether the bottom
									// or top border is hidden too.
									if(curCell.bgColor != null && !"sectionHeader".equalsIgnoreCase(curCell.classId)) {
										writer.write("background-color:"+curCell.bgColor+";");
										writer.write("border-top-color:"+curCell.bgColor+";");
										writer.write("border-left-color:"+curCell.bgColor+";");
										
										if(curCell.groupStatus == 1) {
											writer.write("border-bottom-color:"+curCell.bgColor+";");
										}
										else if(curCell.groupStatus == 2) {
											writer.write("border-top-color:"+curCell.bgColor+";");
										}
										else if(curCell.groupStatus == 0) {
											// viewCols[16] must hold a Boolean for ungrouped
											// cells.
											if((Boolean)viewCols.get(j)[16]) {
												writer.write("border-bottom-color:"+curCell.bgColor+";");
											}
										}
									}
									if(curCell.fontColor != null && !"sectionHeader".equalsIgnoreCase(curCell.classId)) {
										writer.write("color:"+curCell.fontColor+";");
									}
			                        if(curCell.bgColor != null || isIndentNeeded ) {
			                        	writer.write("\"");
			                        }		                        
			                        writer.write("align=\""+align+"\" class=\""+ classId +"\" >");
			                    	writer.write(convValue);
			                    	writer.write("</td>");
			                    	if(isIndexChanged)//Reverses the temporary cell position
									{
										j = groupSize - 1;
									}
									if(isCompactNewRow) {
										writer.write("</tr><tr>");
									}
								
									// At the end of a compact line, if group columns remain, j
									// goes back to the next group column and a new tr starts; the
									// blank measure cells come from the previous pass.
									if(isCompact && !isPivotSutotalTop && (j+1 == len) && currentStartColIndex < groupSize - 1)
									{
										j = currentStartColIndex++;
										dummyCellsForUpcomingColumns = false;
										writer.write("</tr><tr>");
									}
								}
							}
							writer.write("</tr>");
							if(isSubTopConfigModified)
							{
								isSubTopConfigModified=false;
								isPivotSutotalTop = true;//sets back to top
							}
						}
					}
					// The batch's last row is kept for the next batch of a summary view.
					if(grid !=null && grid.tableData.isSummaryView() && grid.tableData.getRowCount() >= 1){
						grid.streamedExpLastRow = grid.tableData.getRowAt((grid.tableData.getRowCount()-1));
					}
				}catch(Exception e) {
					throw new RuntimeException(e);
				}
				// Reports the batch's endIndex after any snapshot cap or carry-over shift.
				tableData.addToRowCount(endIndex);
			}
		}, startIndex, endIndex);
		if(suppressEmail && tableData.getRowCount() == 0) {
			throw new ZDBException(DATA_EMPTY,null,null);
		}
	}
	
	/**
	 * When the TITLE attribute is just the OBJID value, the export file name is shown instead.
	 * TITLE must be set whenever OBJID is present.
	 */
	private static void addTitle(Writer writer, ZDBRequest req) throws Exception {
		Long objId = req.getOptionalLongParam("OBJID");
		String title = (String)req.getAttribute("TITLE");
		if(objId != null && title.equals(objId.toString())) {
			title = (String)req.getAttribute("EXPFILENAME");
		}
		addTitle(writer ,title);
	}
	
	/**
	 * The title block is always built; exportDashboardLayoutAsHTML decides whether it is shown.
	 */
	private static String addTitleForNewDashboard(ZDBRequest req) throws Exception {
		String title = (String)req.getAttribute("TITLE");
		StringBuilder viewData = new StringBuilder();
		viewData.append("<div id=\"titleElem\" style=\"text-align:center\">");
		viewData.append("<div class=\"apititle\" style=\"padding-bottom:3px;\">" + EscapeUtil.escSplCharsAsHTML(title) +"</div>");
		viewData.append("</div>");
		return viewData.toString();
	} 
	
	/**
	 * The outer div is returned even without a description, so the layout always has the descElem
	 * element.
	 */
	private static String addDescForNewDashboard(ZDBRequest req) throws Exception {
		String description = (String)req.getAttribute("DESCRIPTION");
		StringBuilder viewData = new StringBuilder();
		viewData.append("<div id=\"descElem\" style=\"text-align:center; padding:0 15%\">");
		if(description != null){
			viewData.append("<div class=\"apidesc\" style=\";padding-bottom:3px;\">"+ EscapeUtil.escSplCharsAsHTML(description) +"</div>");
		}
		viewData.append("</div>");
		return viewData.toString();
	} 
	
	private static void addTitle(Writer writer, String title) throws Exception {
		writer.write("<center>");
		writer.write("<div class=\"apititle\" style=\"margin-bottom:3px;\">" + EscapeUtil.escSplCharsAsHTML(title) +"</div>");
		writer.write("</center>");
	}
	
	private static void addDesc(Writer writer, ZDBRequest req) throws Exception {
		String description = (String)req.getAttribute("DESCRIPTION");
		addDesc(writer, description); 
	} 
	
	/**
	 * Only the centering tags are written when the description is null.
	 */
	private static void addDesc(Writer writer, String description) throws Exception {
		writer.write("<center>");
		if(description != null){
			writer.write("<div class=\"apidesc\" style=\"width:70%;margin-bottom:3px;\">"+ EscapeUtil.escSplCharsAsHTML(description) +"</div>");
		}
		writer.write("</center>");
	}
	
    /**
     * Exports a single chart as an HTML page with its image, zips the folder to os, and for inline
     * email also stores the HTML and folder name on the request.
     */
    public static void exportChartAsHTML(ZDBRequest req, OutputStream os, HashMap<String, Object> conf) throws Exception {
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		boolean setPassword = conf.get("SETPASSWORD") != null?Boolean.valueOf(conf.get("SETPASSWORD").toString()) : false;
		String password = !emailAsInline && setPassword?conf.get("EXPPASSWORD").toString():null;
		Long viewId = req.getRequiredLongParam("OBJID");
		String zuId = ZDBSecurityAPI.getZUID().toString();
		String folderName = ZDBExportUtil.getUniqueName("exp_" + zuId + "_" + viewId + "_" + System.currentTimeMillis(), req);
		String fileName = (String) conf.get("EXPFILENAME");
		// Short names get a "Chart_" prefix: "Q1" becomes "Chart_Q1_".
		fileName = (fileName.length() < 4 ? "Chart_" : "") + fileName + "_";
		File htmlFile;
		if (ZDBExportUtil.ISOPQA) {
			// Under ISOPQA the trailing underscore is removed before the name is cleaned.
			htmlFile = ZDBFileUtil.createNewFile(ZDBExportUtil.EXPORT_DIR + "/"+folderName+"/", (fileName.substring(0, fileName.length()-1).replaceAll("[^a-zA-Z0-9_]", "").replaceAll("\\s+", "_") + ".html"));
		}
		else {
			htmlFile = ZDBExportUtil.getTempFile(fileName, "html", folderName);
		}
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(htmlFile);
			
			ZDBReportAPIResponse.getPrefixRespForHTML(writer, req, "chart", "HTML", false);
			int includeTitle = (Integer)conf.get("INCLUDETITLE");
			int includeDesc = (Integer)conf.get("INCLUDEDESC");
			if(includeTitle == 0) {
				addTitle(writer, req);
			}
			if(includeDesc == 0) {
				addDesc(writer, req);
			}
			writer.write("<div align=\"center\">");
			JSONObject dashThemeConfig = null;
			JSONObject paletteDetails = null;
			boolean collapseLegend = false;
			if(req.getOptionalLongParam("CONOBJID") != null) {
				DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(req.getOptionalLongParam("CONOBJID"), req);
				dashThemeConfig = dvc.getThemeConfig();
				paletteDetails = dvc.getDashClrPalette(req);
			}
            // A span of 2 renders the chart at 1200×500, themed by the dashboard when CONOBJID is
            // present.
            writer.write(embedChartInHTML(req, viewId, folderName, 2, conf, dashThemeConfig, paletteDetails, collapseLegend));
			writer.write("</div>");
						
			if(includeTitle == 1) {
				addTitle(writer, req);
			}
			if(includeDesc == 1) {
				addDesc(writer, req);
			}
			if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString())) {
				Map<String, List> criteriaObject = ZDBExportUtil.getDFCrList(req);
				writer.write(addUFCrForHTML(criteriaObject, req));
			}
			if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString())) {
				addDrillFlowForHTML(writer, req);
			}
			ZDBReportAPIResponse.getSuffixRespForHTML(writer);
			writer.close();
				// The folder is zipped in every case, inline email included; only downloads get
				// the password.
				if(setPassword && !emailAsInline ) {
					ZDBFileUtil.exportZippedFolderWithPassword(os, new File(ZDBExportUtil.EXPORT_DIR+folderName), password);
				}
				else 
				ZDBFileUtil.exportZippedFolder(os, new File(ZDBExportUtil.EXPORT_DIR+folderName));
			if(emailAsInline) {
				ZDBMailUtil.throwsExceptionIfFileSizeExceed(htmlFile);
				String htmlContent =  ZDBFileUtil.getFileAsString(htmlFile.getAbsolutePath());
				// Matches exactly the tag written by embedChartInHTML, turning its source into a
				// cid: reference.
				htmlContent = htmlContent.replaceAll("<img src='", "<img src='cid:");
				req.setAttribute("HTMLCONTENT", htmlContent);
				req.setAttribute("ATTACHMENTS", folderName);
			}
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch(Exception e) {}
			}
			// The folder is kept for inline email, because ATTACHMENTS names it.
			if (!emailAsInline) {
				ZDBFileUtil.deleteZippedFolder(new File(ZDBExportUtil.EXPORT_DIR+folderName));
			}
		}
	}
	/**
	 * Reads the view's DRILLPATH and formats it as a drill-flow line; a missing or empty map gives
	 * "".
	 */
	public static String addDrillFlowForDashEl(Map<String, String> viewDrillDet, ZDBRequest req) throws DocumentException, IOException
	{
		if(viewDrillDet != null && !viewDrillDet.isEmpty()) 
		{
			String drillPath = viewDrillDet.get("DRILLPATH");
			String cr = ZDBExportServlet.getDrillDetAsStr(req, drillPath);
			return appendDrillFlowForHTML(cr, req);
		}
		return "";
	}
	/**
	 * Blank drill text gives "". Otherwise a label span and a value span are returned, both
	 * HTML-escaped.
	 */
	public static String appendDrillFlowForHTML(String cr, ZDBRequest req) throws DocumentException, IOException{
		if(cr.trim().equals("")) {
			return "";
		}
		String crStr = I18NAPI.get(req).f("zrpt.export.pdf.drill_flow",""); //No I18N
		String style = "width:70%;margin-bottom:3px;padding-left:";
		StringBuilder viewData = new StringBuilder();
		viewData.append("<div >");		
	        viewData.append("<span class=\"apiUfLblName\" style="+ style +">"+ EscapeUtil.escSplCharsAsHTML(crStr)+ "</span>");
	        viewData.append("<span class=\"apiUFValue\" style="+ style +">"+EscapeUtil.escSplCharsAsHTML(cr)+"</span>");
	        viewData.append("</div>");
		return viewData.toString();
	}
	public static void addDrillFlowForHTML(Writer writer, ZDBRequest req) throws DocumentException, IOException {
		String cr = ZDBExportServlet.getDrillDetAsStr(req);
		writer.write(appendDrillFlowForHTML(cr, req));
	}
	public static String addUFCrForHTML(Map<String, List> criteriaObject, ZDBRequest req)throws DocumentException, IOException
	{
		return addUFCrForHTML(criteriaObject, req, false);
	}
	/**
	 * Writes a heading and then UF criteria followed by RAF criteria, but only when at least one
	 * of the four lists is non-empty; otherwise the result is "". The new layout also gets the
	 * ufCritElem id.
	 */
	public static String addUFCrForHTML(Map<String, List> criteriaObject, ZDBRequest req , boolean isNewDashboardExport)throws DocumentException, IOException 
	{
		StringBuilder viewData = new StringBuilder();
		
		// Direction comes from the request parameter here, not from conf.
		boolean isRTL = req.getBooleanParam("ISRTL", false);
		
		List ufCriteriaList = criteriaObject.get("UF_CRITERIA_FOR_EXPORT");
		List rafIncludeCriteria = criteriaObject.get("RAF_INCLUDE_CRITERIA_FOR_EXPORT");
		List rafExcludeCriteria = criteriaObject.get("RAF_EXCLUDE_CRITERIA_FOR_EXPORT");
		List combinedExcludeCriteriaList = criteriaObject.get("RAF_COMBINED_EXCLUDE_CRITERIA_FOR_EXPORT");
		if((ufCriteriaList != null && ufCriteriaList.size() > 0) || (rafIncludeCriteria != null && rafIncludeCriteria.size() > 0) || (rafExcludeCriteria != null && rafExcludeCriteria.size() > 0) || (combinedExcludeCriteriaList != null && combinedExcludeCriteriaList.size() > 0))
		{
			String crStr = I18NAPI.get(req).f("zrpt.export.pdf.user_filter_crit","");	//No I18N
			viewData.append("<div "+ (isNewDashboardExport ? "id=\"ufCritElem\" " : "") + "class=\"apiRAFCombinedCriteria\"  style=\"width:70%;margin-bottom:10px;margin-left:10px;color:inherit;");
	        if(isRTL)
	        {
	        	viewData.append("text-align:right;margin-left:30%;direction:rtl;");
	        }
	        viewData.append("\">");
	        viewData.append(EscapeUtil.escSplCharsAsHTML(crStr)+ "</div>");
	        
	        String padding = "15px";
	        viewData.append("<div " + (isRTL ? "style=\"float:right;line-height: 23px;\">" : "style=\"margin-left:10px;line-height: 23px;\">"));
	        boolean isUFCriteriaPresent = false;
	        if(ufCriteriaList != null)
	        {
	        	for (int i = 0; i < ufCriteriaList.size(); i++)
	        	{
	        		// Each UF entry is a String array of {label, criteria}.
	        		String[] str = (String[])ufCriteriaList.get(i);
	        		String lblName = str[0];
	        		String cr = str[1];
	        		appendLabelAndCriteria(lblName, cr, padding, viewData, isRTL);
	        		isUFCriteriaPresent = true;
	        	}
	        }
	        
	        addRAFCriteriaToHTML(viewData, criteriaObject, isUFCriteriaPresent, isRTL, req);
	        viewData.append("</div>");
		}

		return viewData.toString();
	}
	
	/**
	 * The colon goes after the label in left-to-right output and before it in right-to-left
	 * output: "Region:" or ":Region".
	 */
	private static String getElementForLabel(String style, String padding, String labelName, boolean isRTL)
	{
		return "<span class=\"apiNEWUfLblName\" style="+ style + padding + ";>"+EscapeUtil.escSplCharsAsHTML(!isRTL ? labelName+":" : ":"+labelName) + "</span>"; 
	}
	
	private static String getElementForLabel(String style, String className, String padding, String labelName, boolean isRTL)
	{
		return "<span class=\"" + className + "\" style="+ style + padding + ";>"+EscapeUtil.escSplCharsAsHTML(!isRTL ? labelName+":" : ":"+labelName) + "</span>"; 
	}
	
	private static String getItalicElement(String style, String className, String padding, String value)
	{
		return "<span class=\"" + className + "\" style="+style+ padding + ";>" + EscapeUtil.escSplCharsAsHTML(value) + "</span>"; 
	}
	
	/**
	 * Criteria values default to 6px of padding.
	 */
	private static String getElementForCriteria(String style, String criteria)
	{
		String padding = "6px";
		return getElementForCriteria(style, padding, criteria);
	}
	
	private static String getElementForCriteria(String style, String padding, String criteria)
	{
		return "<span class=\"apiNEWUFValue\" style="+ style + padding +";color:inherit;>"+EscapeUtil.escSplCharsAsHTML(criteria)+"</span>";
	}

	/**
	 * Wraps one label and its criteria in an inline block; right-to-left output puts the criteria
	 * first. The label always has 6px of padding, and the criteria use the padding passed in.
	 */
	private static void appendLabelAndCriteria(String labelName, String criteria, String paddingCriteria, StringBuilder viewData, boolean isRTL)
	{
		String style = "width:70%;margin-bottom:10px;padding-right:";
        viewData.append("<div style=\"display: inline-block;\">");
        if(!isRTL)
        {
        	viewData.append(getElementForLabel(style, "6px", labelName, isRTL));
            viewData.append(getElementForCriteria(style, paddingCriteria, criteria));
        }
        else
        {
        	viewData.append(getElementForCriteria(style, paddingCriteria, criteria));
            viewData.append(getElementForLabel(style, "6px", labelName, isRTL));
        }
        viewData.append("</div>");
	}
	
	/**
	 * Appends the include list, then the exclude list, then each combined-exclude group as label,
	 * criteria joined by AND, and an "excluded" marker, in reverse order for right-to-left output.
	 */
	private static void addRAFCriteriaToHTML(StringBuilder viewData, Map<String, List> criteriaObject, boolean isUFCriteriaPresent, boolean isRTL, ZDBRequest req   )
	{
		String style = "width:70%;margin-bottom:10px;padding-right:";
		String padding = "15px";

		List includeCriteriaList = criteriaObject.get("RAF_INCLUDE_CRITERIA_FOR_EXPORT");
		if(includeCriteriaList != null)
		{
        	appendRAFCriteriaToViewData(includeCriteriaList, padding, viewData, isRTL);
		}
		
		List excludeCriteriaList = criteriaObject.get("RAF_EXCLUDE_CRITERIA_FOR_EXPORT");
		if(excludeCriteriaList != null)
		{
			appendRAFCriteriaToViewData(excludeCriteriaList, padding, viewData, isRTL);
		}
		
		List combinedExcludeCriteriaList = criteriaObject.get("RAF_COMBINED_EXCLUDE_CRITERIA_FOR_EXPORT");
		if(combinedExcludeCriteriaList != null)
        {
        	for(int i = 0 ; i < combinedExcludeCriteriaList.size() ; i++)
        	{
        		// Each combined group is a list of maps with RAF_COLUMN_NAME_FOR_EXPORT and
        		// RAF_CRITERIA_FOR_EXPORT.
        		List excludeArray = (List) combinedExcludeCriteriaList.get(i);
        		viewData.append("<div style=\"display: inline-block;padding-right:\">");
        		if(!isRTL)
        		{
        			viewData.append(getElementForLabel("color:inherit;" + style,"apiRAFCombinedCriteria", "6px", "Combined Criteria", isRTL));
                	appendRAFCombinedCriteriaToViewData(excludeArray, "8px", viewData, isRTL);
                	viewData.append(getElementForCriteria(style, "15px", I18NAPI.g(req, "zrpt.export.pdf.excluded")));
        		}
        		else
        		{
        			viewData.append(getElementForCriteria(style, "15px", I18NAPI.g(req, "zrpt.export.pdf.excluded")));
        			appendRAFCombinedCriteriaToViewData(excludeArray, "8px", viewData, isRTL);
        			viewData.append(getElementForLabel(style, "6px", "Combined Criteria", isRTL));
        		}
        		viewData.append("</div>");
        	}
		}
	}
	
	/**
	 * The first entry uses the padding passed in and the rest use 15px.
	 */
	private static void appendRAFCriteriaToViewData(List includeCriteriaList, String padding, StringBuilder viewData, boolean isRTL)
	{
		for(int i = 0 ; i < includeCriteriaList.size() ; i++){
    		Map criteriaDetails = (Map)includeCriteriaList.get(i);
    		String columnName = (String)criteriaDetails.get("RAF_COLUMN_NAME_FOR_EXPORT");
    		String criteria = (String)criteriaDetails.get("RAF_CRITERIA_FOR_EXPORT");
			appendLabelAndCriteria(columnName, criteria, padding, viewData, isRTL);
			padding = "15px";
    	}
	}
	
	/**
	 * Entries are joined by AND, and the padding turns to 0px for the last entry. With three
	 * entries the paddings are given, given, 0px, and AND follows the first and the second.
	 */
	private static void appendRAFCombinedCriteriaToViewData(List combinedCriteriaList, String padding, StringBuilder viewData, boolean isRTL)
	{
		String style = "width:70%;margin-bottom:10px;padding-right:";
		int len = combinedCriteriaList.size();
		for(int i = 0 ; i < len ; i++){
    		Map criteriaDetails = (Map)combinedCriteriaList.get(i);
    		String columnName = (String)criteriaDetails.get("RAF_COLUMN_NAME_FOR_EXPORT");
    		String criteria = (String)criteriaDetails.get("RAF_CRITERIA_FOR_EXPORT");
    		appendLabelAndCriteria(columnName, criteria, padding, viewData, isRTL);
    		if(i != len -1)
    		{
    			viewData.append(getItalicElement("color:inherit;" + style , "apiRAFAND", padding, "AND"));
    		}
    		if(i == len - 2)
    		{
    			padding = "0px";
    		}
    	}
	}
	
	/**
	 * Renders the chart with PWD_LOGO_OPTION_ALLOWED off and saves it to the folder. Under ISOPQA
	 * the name is cleaned and given the extension through saveToFileForDashboard; otherwise
	 * saveToFile names the file.
	 */
	private static File storeImageFile(ZDBRequest req, String folderName, HashMap reqParams, String fileName, String fileExtn, JSONObject dashThemeConfig, JSONObject paletteDetails, boolean collapseLegend) throws Exception {
		reqParams.put("PWD_LOGO_OPTION_ALLOWED",false);
		BufferedImage bufferedImage = (BufferedImage) MashupImageServlet.getImage(req, reqParams, dashThemeConfig, paletteDetails, collapseLegend);
		File imageFile =null;
		if(ZDBExportUtil.ISOPQA) {
			imageFile =  ZDBExportUtil.saveToFileForDashboard(bufferedImage, (fileName.replaceAll("[^a-zA-Z0-9_]", "").replaceAll("\\s+", "_")+"."+fileExtn), fileExtn, folderName);
		}
		else {
			imageFile =  ZDBExportUtil.saveToFile(bufferedImage, fileName, fileExtn, folderName);
		}
		return imageFile; 
	}
	
    /**
     * Renders with block size, legend settings and smart alignment, then saves the image under the
     * exact name reserved in the first pass.
     */
    private static void storeImageFileForDashboard(ZDBRequest req, String folderName, HashMap reqParams, String fileName, String fileExtn, JSONObject dashThemeConfig, JSONObject paletteDetails, boolean applyIntelligence, int blockWidth, int blockHeight, String legendPosition, boolean collapseLegend) throws Exception {
        reqParams.put("PWD_LOGO_OPTION_ALLOWED",false);
        BufferedImage bufferedImage = (BufferedImage) MashupImageServlet.getImage(req, reqParams, dashThemeConfig, paletteDetails, applyIntelligence, blockWidth, blockHeight, legendPosition, collapseLegend);
        ZDBExportUtil.saveToFileForDashboard(bufferedImage, fileName, fileExtn, folderName);
    }
    public static String appendDashboardStyle(DashboardViewConfig viewConfig) throws Exception
    {
    	return appendDashboardStyle(viewConfig, false);
    }
	/**
	 * Builds a style block from the dashboard theme: page background and text color, title and
	 * description fonts, title bar, element borders, radius, shadow and background. The moreAnchEl
	 * color rule is written only for the new layout.
	 */
	public static String appendDashboardStyle(DashboardViewConfig viewConfig ,  boolean isNewDashboardExport) throws Exception
	{
		StringBuilder cssStr = new StringBuilder();
		cssStr.append("<style type='text/css'>");
		String dashBg = viewConfig.getThemePropVal("background", "");
		String viewBg = viewConfig.getThemePropVal("child.background", "");
		String fontColor = viewConfig.getThemePropVal("font.color", "");
		String fontFamily = viewConfig.getThemePropVal("font.family", "");
		String type = viewConfig.getThemePropVal("type", "");
		// The background rule is always written, even when the theme value is empty.
		cssStr.append("\nbody ").append("{").append("\n\t background:").append(dashBg).append(" !important").append(";");
		// The text color is skipped when there is no background, when type 1 uses #ffffff, or when
		// any other type uses #f2f2f2. Type "2" with "#F2F2F2" is skipped.
		if(!dashBg.equals("") && ( !type.equals("1") || !dashBg.equalsIgnoreCase("#ffffff") ) && ( type.equals("1") || !dashBg.equalsIgnoreCase("#f2f2f2") ))
		{
			try{
				// Without a theme font color, the background itself is the starting color that
				// getSuitableFontColor adjusts.
				String suitableFontColor  = ZRThemeUtilJSEngine.getSuitableFontColor(fontColor.equals("") ? dashBg : ( fontColor ), dashBg);
				cssStr.append("\n\t color:").append(suitableFontColor).append(";");
			}catch(Exception e){
				logger.log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine",e);
			}
		}
		cssStr.append("}");
		
		if(!fontFamily.equals("")){
			cssStr.append(".ZDBDSElemTitleDesc .ZDBDSElemTitle,.ZDBDSElemTitleDesc .ZDBDSElemDesc,.apiTitle").append("{").append("\n\t font-family:").append(fontFamily).append(" !important").append(";").append("}");
		}
		addTitleOrDescFontProps(cssStr, ".ZDBDSElemTitleDesc .ZDBDSElemTitle", viewConfig,  "child.title.font.color", "child.title.font.fontname", "child.title.font.fontstyle", "child.title.font.fontsize");
		addTitleOrDescFontProps(cssStr, ".ZDBDSElemTitleDesc .ZDBDSElemDesc", viewConfig,  "child.desc.font.color", "child.desc.font.fontname", "child.desc.font.fontstyle", "child.desc.font.fontsize");
		
		String titleFontFamiliy = viewConfig.getThemePropVal("child.title.font.fontname", "");
		// The dashboard font family is applied to titles and descriptions again only when the
		// title font is unset or "Default".
		if(!fontFamily.equals("") && (titleFontFamiliy.equals("") || titleFontFamiliy.equalsIgnoreCase("Default"))){
			cssStr.append(".ZDBDSElemTitleDesc .ZDBDSElemTitle,.ZDBDSElemTitleDesc .ZDBDSElemDesc").append("{").append("\n\t font-family:").append(fontFamily).append(" !important").append(";").append("}");
		}
		
		// The try block is the body of this if, so the title, description and anchor colors are
		// computed only for a non-white view background or a set font color.
		if((!viewBg.equalsIgnoreCase("#FFFFFF") && !viewBg.equals("")) || !fontColor.equals("") )
		try{
			String anchorColor = ZRThemeUtilJSEngine.getSuitableFontColor("438CE9",viewBg.equals("") ? "#FFFFFF" : viewBg);
			String titleColor;
			String descColor;
			// Type 4 with a title background takes contrasting colors from that background, and
			// type 6 always uses white. Other types contrast with the font color or, failing that,
			// with the view background, where an empty background counts as white.
			if(type.equals("4") && !(viewConfig.getThemePropVal("child.title.background","").equals("")))
			{
				titleColor = ZRThemeUtilJSEngine.getSuitableFontColor("#FFFFFF", viewConfig.getThemePropVal("child.title.background","") , true);//trusting the user chosen title background color
				descColor = ZRThemeUtilJSEngine.getDashDescClr(titleColor);
			}
			else if(type.equals("6"))
			{
				        titleColor = "#FFFFFf";
				        descColor = "#FFFFFF";
			}
			else
			{
				titleColor = ZRThemeUtilJSEngine.getSuitableFontColor(fontColor.equals("") ? viewBg : fontColor,viewBg.equals("") ? "#FFFFFF" : viewBg);
				descColor = ZRThemeUtilJSEngine.getDashDescClr(titleColor);
			}
			cssStr.append("\n .ZDBDSElemTitle ").append("{").append("\n\t color:").append(titleColor).append(" !important").append(";").append("}");
			cssStr.append("\n .ZDBDSElemDesc ").append("{").append("\n\t color:").append(descColor).append(" !important").append(";").append("}");
			if(isNewDashboardExport)
			{
				cssStr.append("\n .moreAnchEl ").append("{").append("\n\t color:").append(anchorColor).append(" !important").append(";").append("}");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine",e);
		}
		
		// Types 1, 2 and 4 style the title bar: type 4 with a background color, types 1 and 2 with
		// a bottom border.
		if(type.equals("1") || type.equals("2") || type.equals("4")){
			cssStr.append("\n .ZDBDSElemTitleDesc ").append("{");
			if(type.equals("4")){
				cssStr.append("\n\t background-color:").append(viewConfig.getThemePropVal("child.title.background","")).append(" !important").append(";");
			}else{
				cssStr.append("\n\t border-bottom-width:").append(viewConfig.getThemePropVal("child.title.border.width.bottom","")).append("px").append(" !important").append(";").append("\n\t border-bottom-color:").append(viewConfig.getThemePropVal("child.title.border.color","")).append(" !important").append(";");
			}
			cssStr.append("}");
		}
		
		cssStr.append("\n .ZDBDSElemPar ").append("{");
		// Type 6 gets no border width, and types 1, 5 and 6 get no border color.
		if(!type.equals("6")){
			cssStr.append("\n\t border-width:").append(viewConfig.getThemePropVal("child.border.width.top","")).append("px").append(" !important").append(";");
		}
		if(!type.equals("5") && !type.equals("6") && !type.equals("1")){
			cssStr.append("\n\t border-color:").append(viewConfig.getThemePropVal("child.border.color","")).append(" !important").append(";");
		} 
		cssStr.append("\n\t border-radius:").append(viewConfig.getThemePropVal("child.border.radius","")).append("px").append(" !important").append(";");
		String shadowColor = viewConfig.getThemePropVal("child.shadow", "");
		String isDefault =  viewConfig.getThemePropVal("default", "");
		String isDark =  viewConfig.getThemePropVal("isdark", "");
		// A shadow is added when the theme sets one, or for the default theme of type 2.
		if(!shadowColor.equals("") ||( !isDefault.equals("") && type.equals("2")))
		{
			cssStr.append("\n\t box-shadow:").append(ZDBExportUtil.getShadowStyleString(shadowColor, isDark)).append(";");
		}
		
		cssStr.append("}");
		if(viewConfig.getThemePropVal("child.background","") != null){
			cssStr.append("\n .ZDBDSElemPar, .ZDBDSElem").append("{").append("\n\t background-color:").append(viewConfig.getThemePropVal("child.background","")).append(" !important").append(";").append("}"); //No OUTPUTCHECK
		}
		cssStr.append("</style>");	
		return cssStr.toString();
	}
	
	/**
	 * Maps the theme font style to CSS: plain is normal/normal, bold is normal weight bold, italic
	 * is italic with normal weight. Any other style writes neither property.
	 */
	private static void addTitleOrDescFontProps(StringBuilder cssStr, String className, DashboardViewConfig viewConfig, String fColor, String fName, String fStyle, String fSize) throws Exception
	{
		String fontStyle = null;
		String fontWeight = null;
		String _normal = "normal";
		String _fontStyle = viewConfig.getThemePropVal(fStyle, "");
		switch(_fontStyle)
		{
		  case "plain" : fontStyle = _normal;fontWeight = _normal;
		                 break;
		  case "bold": fontStyle = _normal;fontWeight = _fontStyle;
		               break;
		  case "italic" : fontStyle = _fontStyle;fontWeight = _normal;
		                  break;
		}
		
		cssStr.append("\n "+ className).append("{");
		appendValidProps(cssStr, viewConfig, fColor, "color");
		appendValidProps(cssStr, viewConfig, fName, "font-family");
		appendValidProps(cssStr, viewConfig, fSize, "font-size");
		if(fontStyle != null)cssStr.append("\n\t font-style:").append(fontStyle).append(" !important").append(";");
		if(fontWeight != null)cssStr.append("\n\t font-weight:").append(fontWeight).append(" !important").append(";");
		cssStr.append("}");
	}
	
	/**
	 * Empty values and "Default" write no rule, so the page stylesheet applies.
	 */
	private static void appendValidProps(StringBuilder cssStr, DashboardViewConfig viewConfig, String key, String cssProp) throws Exception
	{
		String pValue = viewConfig.getThemePropVal(key, "");
		if(!(pValue.equals("") || pValue.equalsIgnoreCase("Default")))
		cssStr.append("\n\t" + cssProp +":").append(pValue).append(" !important").append(";");
	}
	
	/**
	 * Writes several views into one HTML page with an optional table of contents and a
	 * scroll-to-top button, then zips the folder to os. The folder is not deleted here.
	 */
	public static void exportMultipleViewsASHTML(ZDBRequest req, OutputStream out, HashMap conf, File htmlFile, String folderName, List viewList, HttpServletResponse response) throws Exception 
	{
		PrintWriter writer = null;
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		boolean setPassword = conf.get("SETPASSWORD") != null?Boolean.valueOf(conf.get("SETPASSWORD").toString()) : false;
		String password = !emailAsInline && setPassword?conf.get("EXPPASSWORD").toString():null;
		try {
			writer = new PrintWriter(htmlFile);
			ZDBReportAPIResponse.getPrefixRespForHTML(writer, req, "DASHBOARD", "HTML", true);
			// The button is shown and hidden by the script written after the suffix.
			writer.write("<div onclick=\"goToTop();\" id=\"scrollTop\" style=\"display:none;\" ><span class='scrollTop'><span class='scrollTopArrow'></span></span></div>");
			writer.write("<div>");
			writer.write("<div style='padding: 10px 45px;'>");
			// GENERATETOC is unboxed, so conf must hold it as a Boolean.
			if((Boolean)conf.get("GENERATETOC")){
				addTOCHeaderInHTML(writer, req, viewList);
			}
			writer.write("<div>");
			for(int i = 0, j = viewList.size(); i < j; i++){
				Long viewId = (Long) viewList.get(i);
			ViewConfig viewConfig = ZDBCacheAPI.getConfig(viewId, req);
				// viewDet[8] indexes viewTypeDetails to get names such as "Pivot" or "Report".
				String viewType = ZDBExportUtil.viewTypeDetails[(Integer)viewConfig.viewDet[8]];
				String fileName = (String) viewConfig.viewDet[1];
				fileName = ZDBExportUtil.convertToFileNameFriendly(fileName);
				String chartType = "", title , desc;
				desc = viewConfig.viewDet[10] != null ?  (String)viewConfig.viewDet[10] : "";
				if("Pivot".equals(viewType) || "SummaryView".equals(viewType) || "AnalysisView".equals(viewType)) {
					AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)viewConfig;
					chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
					// Analysis views take their title from the chart title, then from the analysis
					// details, then from the file name; the description falls back to the view's
					// own.
					String[] titNDesc = analysisViewConfig.getTitleNDescForChart();
					title = titNDesc[0];
					desc = titNDesc[1] != null ? titNDesc[1] : desc;
					if(title == null) {
						title = (String)analysisViewConfig.getAnalysisDetails()[3]; 
					}
					title = (title != null && !title.equals("")) ? title : fileName;
				}
				else {
					title = fileName;
				}
				// The view id doubles as the anchor that the table-of-contents links point to.
				writer.write("<div id='" + viewId + "' style='margin-top:20px;'>");
				if(((Integer)conf.get("INCLUDETITLE")) == 0) {
					addTitle(writer, title);
				}
				if(((Integer)conf.get("INCLUDEDESC")) == 0) {
					addDesc(writer, desc);
				}
				if(viewType.equalsIgnoreCase("AnalysisView") && !chartType.equals(STRGRAPH[8])) {					
					// Charts here are 1200×500, without dashboard theming and with the legend
					// collapsed.
					writer.write(embedChartInHTML(req, viewId,  folderName, 2, conf, null, null, true));
				}
				else 
				{				
					embedTableStyledReportsInHTML(writer, req, viewType, viewId, viewConfig, conf);
				}
				if(((Integer)conf.get("INCLUDETITLE")) == 1) {
					addTitle(writer, title);
				}
				if(((Integer)conf.get("INCLUDEDESC")) == 1) {
					addDesc(writer, desc);
				}
				writer.write("</div>");
			}
			writer.write("</div></div>");
			ZDBReportAPIResponse.getSuffixRespForHTML(writer);
			writer.write("<script> window.addEventListener(\"scroll\", function(event) {"+
					"var scrollPos=document.body.scrollTop;"+
					"var scrollIcon=document.getElementById(\"scrollTop\");"+
					"if(scrollPos>0){"+
					"scrollIcon.style.display = \"\";"+
					"}"+
					"else{"+
					"scrollIcon.style.display = \"none\";"+
					"}"+
					"});"+
					"function goToTop(){"+
					"document.body.scrollTop=0;\n"+
					"document.getElementById(\"scrollTop\").style.display = \"none\";"+
					"}</script>");
			writer.close();
			if(emailAsInline)
			{
				ZDBMailUtil.throwsExceptionIfFileSizeExceed(htmlFile);
				String htmlContent =  ZDBFileUtil.getFileAsString(htmlFile.getAbsolutePath());
				htmlContent = htmlContent.replaceAll("<img src='", "<img src='cid:");
				req.setAttribute("HTMLCONTENT", htmlContent);
				req.setAttribute("ATTACHMENTS", folderName);
			}
			if(setPassword && !emailAsInline )
				ZDBFileUtil.exportZippedFolderWithPassword(out, new File(ZDBExportUtil.EXPORT_DIR+folderName), password);
			else 
				ZDBFileUtil.exportZippedFolder(out, new File(ZDBExportUtil.EXPORT_DIR+folderName));
		}
		catch(Exception e) {
			throw e;
		} 
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Writes one view's table without any dashboard or default filters. Every analysis view is
	 * read as a grid here, whatever its chart type. The section is scoped by the column selection
	 * and column ratio in conf.
	 */
	public static void embedTableStyledReportsInHTML(Writer writer, ZDBRequest req, String viewType, Long viewId, ViewConfig viewConfig, HashMap conf)
	throws Exception
	{
		try {
			String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[0];
			Long parentViewId = (Long)viewConfig.viewDet[9];
			Long dbId = (Long)viewConfig.viewDet[6];
			String view = "";
			ZDBDataReqScanner scanner = null;
			if("Pivot".equals(viewType) || "SummaryView".equals(viewType) || "AnalysisView".equals(viewType)) {
				ZADataReqScanner zascanner = new ZADataReqScanner();
				String gridType = "";
				DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(req,viewId);
				zascanner.setDO(dbObj);
				if(viewType.equals("SummaryView")) {
					gridType = "summarysheet";//No I18N
					view = "SUMMARY";
				}
				else if(viewType.equals("Pivot")) {
					gridType = "pivotsheet";//No I18N
					view = "PIVOT";
				} 
				else if(viewType.equals("AnalysisView")) {
					gridType = "analysissheet";//No I18N
					view = "ANALYSIS";
				}
				Object[] dbsvParams = new Object[]{dbId, viewId, parentViewId, gridType };
				zascanner.setDBSVParams(dbsvParams);
				scanner = zascanner;
			}
			else if(viewType.equals("QueryTable") || viewType.equals("Table")) {
				view = "SHEET";
			}
			else if(viewType.equals("Report")) {
				view = "REPORT";
			}
			ZDBGrid grid = ZDBExportUtil.getGridForSpecificViews(req, viewConfig, scanner, view, "view", null, viewId, "HTML");
			int startIndex = grid.realStartIndex - 1;
			int endIndex = grid.realEndIndex;
			// Map lookup from view type to export type, such as "Pivot" to its grid kind; this
			// decides the table classes.
			String whichView = ZDBExportUtil.viewTypeToExportTypeMap.get(viewType);
			int totalWidth = 0;
			boolean includePiiForSplCase =  ZDBExportAPI.includePiiForSplCase(grid,req);
            boolean includePii =  includePiiForSplCase ? includePiiForSplCase : (Boolean)conf.get("PIICOL");
			Object columnRatio = conf.get("COLUMNRATIO");
			if(columnRatio != null && (Integer)columnRatio == 0) {
			    int j = viewConfig.viewCols.size();
			    for(int i=0;i<j;i++) {
			        boolean isContinue = ZDBExportAPI.isValidColumn(viewConfig.viewCols, i, (Boolean)conf.get("HIDDEN"), (Boolean)conf.get("ROWIDS"), (String)conf.get("WHATTO"), colArray, includePii);
					if(isContinue){
						int maxWidth = (Integer)viewConfig.viewCols.get(i)[10];
				        totalWidth += (maxWidth > 0) ? maxWidth : 150;
					}
				}
			}
            ArrayList<Object[]> userPermCols = grid.vc.getUserViewCols(req);
			addGridInHTML(writer, whichView, conf, userPermCols, grid.xHeaderModel, grid.getFreezeIDX(), startIndex, endIndex, grid.tableData, totalWidth, req, grid, null, includePii);
			return;
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Lists each view's name as a link to the anchor that exportMultipleViewsASHTML writes with
	 * the view's id.
	 */
	public static void addTOCHeaderInHTML(Writer writer, ZDBRequest req, List viewList)
	throws Exception
	{
		try {
			writer.write("<div>" +
						"<div class=\"apititle\">"+
						 "Table of Contents" +
						"</div>" +
						"<ul style='padding-left:31px;'>"
						);
			for(int i=0, j = viewList.size(); i < j; i++) {
				Long viewId = (Long)viewList.get(i);
			ViewConfig viewConfig = ZDBCacheAPI.getConfig(viewId, req);
				String fileName = (String)viewConfig.viewDet[1];
				writer.write("<li style='font-size: 16px;margin-right: 25px;color:#333333;height:25px;'>");
					writer.write("<a style='text-decoration: none;' href='#" + viewId + "'>" + EscapeUtil.escSplCharsAsHTML(fileName) + "</a>");
				writer.write("</li>");
			}
			writer.write("</ul>" +
						"</div>");
		}catch (Exception e) {
			throw e;
		}
		
	}
	/**
	 * Writes one view as a minimal page for dashboard snapshots. Any failure is logged and
	 * swallowed, and the result is always 0.
	 */
	public static float constructDashboardHTMLForSnapshots(ZDBRequest req, OutputStream os, HashMap<String, Object> conf, File htmlFile, String folderName, long viewId, String expType, boolean isQA, String whichView)
	{
		boolean emailAsInline = conf.get("EMAILASINLINE") != null?Boolean.valueOf(conf.get("EMAILASINLINE").toString()) : false;
		PrintWriter writer = null;
		float unitsSpent = 0;	
		try {
		    	writer = new PrintWriter(htmlFile);
			String themeType = "";
			ZDBReportAPIResponse.getPrefixRespForDashboardAsHTML(writer);
			ViewConfig viewConfig = ZDBCacheAPI.getConfig(viewId, req);
			writer.write(ZDBReportAPIResponse.getStyles(whichView,expType,true,req));
			writer.write("</head>");
			
			// No theme number is added, so the body class is the bare theme prefix.
			writer.write("<body class='ZDBDThemeType"+ themeType +" MCType "+(expType.equals("PDF")?"dashPaper"+conf.get("PAPERSIZE")+" "+conf.get("PAPERSTYLE"):"")+"'>");
			writer.write("<div id='" + viewId + "' style='margin-top:20px;'>");
			writer.write("<br>"+"<br>"+"<br>");
			embedTableStyledReportsInHTML(writer, req, whichView, viewId, viewConfig, conf);
			writer.write("</div>");

			ZDBReportAPIResponse.getSuffixRespForHTML(writer);
			if(expType.equals("PDF"))
			{
				String scriptWidget= PDF_EXPORT_INLINE_SCRIPT;
				writer.write(scriptWidget);
			}
			writer.close();
		}catch(Exception e){
			logger.log(Level.INFO,"--------------------constructDashboardHTMLForSnapshots failed------------------------------"+e.getLocalizedMessage());
			e.printStackTrace();
		}
		finally {
			if (writer != null) {
				try{
					writer.close();
				}
				catch(Exception e) {}
			}
		}
		return unitsSpent;
	}
	/**
	 * Only the theme names "1", "2", "3", "6" and "8" return true; a missing theme returns false.
	 */
	private static boolean isGridThemesCssNeeded(JSONObject themeProps) throws JSONException
	{
		if(themeProps!=null && themeProps.has("zr_theme_name"))
		{
			String themeNo = themeProps.getString("zr_theme_name");
			if(themeNo.equals("1")||themeNo.equals("2")||themeNo.equals("3")||themeNo.equals("6")||themeNo.equals("8"))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Builds one padding rule per indent level after the first. The step is 10 + (factor − 1) × 5
	 * px. With 3 groups and factor 2 the step is 15: .padLev2 gets 15px and .padLev3 gets 30px.
	 */
	private static String getPaddingStyleForCompactView(int groupSize,int paddingFactor)
	{
		String styleConent ="";
		int stepLevel = 10+(paddingFactor-1)*5;//formula to equalise the gap between each step level(px)
		for(int i=1;i<groupSize;i++)
		{
			styleConent+=".padLev"+(i+1)+"{padding-left:"+(i*(stepLevel))+"px;}";
		}
		return styleConent;
	}
}
