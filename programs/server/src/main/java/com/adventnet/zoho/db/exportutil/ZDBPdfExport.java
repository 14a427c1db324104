/*
 * Builds PDF documents with the com.lowagie iText classes for grids (sheets, reports, pivots,
 * summaries), charts, whole dashboards and bundles of several views, and reads and stores the
 * per-user PDF export settings. Each export entry point follows the same steps. It derives a page
 * Rectangle from PAPERSIZE and PAPERSTYLE, registers a PDFPageSetting as the writer's page event,
 * applies optional AES encryption and opens the Document. It then adds the title and description
 * before the content (SHOWTITLE/SHOWDESC 0) or after it (1), followed by optional filter criteria
 * and drill flow. Grid content runs through addTableHeader and then addTableData, which streams
 * rows in batches into one Table and flushes it whenever it would overflow a page. The static
 * class-to-index map, bold-class lists and theme colour maps are filled once in the static
 * initialisers and then wrapped as unmodifiable; setClass and the font choice depend on them.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDLayoutElement;
import com.adventnet.zoho.db.dashboard.ZDBDSIterator;
import com.adventnet.zoho.db.dashboard.ZDBDashboardElement;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.dashboard.widget.WidgetExportUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataReqScanner;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBPdfFontUtil.ZDBPdfFontSelector;
import com.adventnet.zoho.db.framework.server.exportutil.PdfGenExport;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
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
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.sheet.SheetViewController;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.sheet.ZDBAnalysisGrid;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfPageLabels;
import com.lowagie.text.pdf.PdfWriter;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.integ.RptSQLAdapter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ZDBPdfExport implements SQLQueryColConstants,ZAChartTypes, ZDBGridConstants, ZAQueryConstants, ZDBExportErrorCodes,  ZDBPricingConstants, ZDBReportAPIConstants, ZDBSecurityConstants, ZDBMetaDataConstants, ZDBExportConstants, ZAUIConstants

{
	/**
	 * Colour for view titles and the TOC heading. addTitle and addTOC set it on the selector's
	 * shared font objects each time they run, so those fonts keep it for any later text.
	 */
	public static Color tableTitleColor =  new Color(0x2C,0x6E,0xD5);
	/**
	 * Grey table border colour, kept as a public static for other export code.
	 */
	public static Color tblBorderColor  =  new Color(0xAA,0xAA,0xAA);
	/**
	 * A single shared instance is needed because ZDBPdfFontSelector is an inner class and is
	 * created as fontUtil.new ZDBPdfFontSelector(language).
	 */
	public static ZDBPdfFontUtil fontUtil = new ZDBPdfFontUtil();
	/**
	 * Maps each CSS class name from cssClasses to its row index. setClass and getFontForCell unbox
	 * the looked-up value, so a class id that is not listed in cssClasses makes them throw a
	 * NullPointerException.
	 */
	private static Map mapping = new HashMap();
        /**
         * Class ids drawn in the bold font for every grid type. Filled by initBoldCell and then
         * replaced by an unmodifiable view.
         */
        private static List<String> boldCellClassId = new ArrayList<String>();
        /**
         * Class ids drawn bold only when the grid type is 4 (see the bold test in addTableData and
         * getDataValueChunkAndSetInDataparaIfNeeded).
         */
        private static List<String> summaryBoldCellClassId = new ArrayList<String>();
        /**
         * Theme name to four colour strings. The getters read index 0 as lightest, 1 as light, 2
         * as dark and 3 as darkest.
         */
        private static Map<String,String[]> pvtThemeMap = new HashMap<String,String[]>();
        /**
         * Theme name to border colour string, read by getBorderColor.
         */
        private static Map<String,String > pvtBorderClrMap = new HashMap<String,String>();
        private static final int POSITION_TOP=0;
        private static final int POSITION_BOTTOM=1;
        private static final int POSITION_NONE=2;
	private static Logger logger = Logger.getLogger(ZDBPdfExport.class.getName());
	/**
	 * Paper code to {width, height} strings, sent as page-width and page-height to the PDF
	 * generation service. The codes 0 to 4 are the same ones getPaperSize maps to Letter, Legal,
	 * Tabloid, A3 and A4.
	 */
	public static final Map<Integer,String[]> PAPERSIZE_MAPPING;
	/**
	 * Built in a local map first, so the final field is assigned exactly once.
	 */
	static
	{
		Map<Integer,String[]> paperSizeMap =  new HashMap<Integer,String[]>();
		paperSizeMap.put(0,new String[]{"216","279"});
		paperSizeMap.put(1,new String[]{"216","356"});
		paperSizeMap.put(2,new String[]{"279","432"});
		paperSizeMap.put(3,new String[]{"297","420"});
		paperSizeMap.put(4,new String[]{"210","297"});
		PAPERSIZE_MAPPING = paperSizeMap;
	}
    /**
     * The row index of each class name is its style index. setClass switches on that index, and
     * theme maps use it as the string key ("0" to "15"). Names in the same row share an index:
     * "groupSumPrevRowExists" and "groupSummary" both map to 14.
     */
    public static String[][] cssClasses =  { {  "colHeadL"  }
					,{  "colHeadR"  }
					,{  "dL"        }
					,{  "dR"        }
					,{  "sL"        }
					,{  "sR"        }
					,{  "tL"        }
					,{  "tR"        }
					,{  "tL padRight"   }
					,{  "tR padRight"   }
					,{  "groupCell" }
					,{  "dataCell"  }
                    ,{  "groupCellEnd"  }
                    ,{  "groupColStartCell" }
                    ,{  "groupSumPrevRowExists","groupSummary" }
					,{  "sectionHeaderLast","sectionHeader" }
				                        };
    /**
     * Static initialisers run in textual order, so cssClasses above is already built when initCss
     * reads it. The four init methods must run before any export uses mapping or the theme maps.
     */
    static
	{
		initCss();
		initBoldCell();
                initThemes();
                initBorderClr();
	}
	/**
	 * Exports one page range of an in-memory grid. The grid's realStartIndex is treated as 1-based
	 * and converted to a 0-based start, and realEndIndex is used as an exclusive end. Example:
	 * realStartIndex 1 and realEndIndex 50 export rows 0 to 49.
	 */
	public static void exportViewAsPDF(ZDBGrid grid ,HashMap<String,Object> conf, String title, String desc, HttpServletResponse response, ZDBRequest req, OutputStream out) throws Exception
	{
		// addTableData iterates i from startIndex while i < endIndex, which is why one is
		// subtracted here and not from the end.
		int startIndex = (grid.realStartIndex -1 );
		int endIndex = grid.realEndIndex;
		// Only the columns this user may see are passed on. Hidden, row-id and PII filtering
		// happens later in getValidColAsList.
		ArrayList<Object[]> userPermCols = grid.vc.getUserViewCols(req);
		exportViewAsPDF(userPermCols,grid.xHeaderModel,grid.getFreezeIDX(),startIndex,endIndex,grid.tableData,conf,title,desc,response,req,out,grid);
	}

	/**
	 * Variant without a grid. There is no multi-level header model, freezeIDX is -1 and the grid
	 * is null, so no theme map, compact pivot handling or summary streaming applies.
	 */
	public static void exportViewAsPDF(ArrayList<Object[]> viewCols,int startIndex,int endIndex,ZDBDataSetModel tableData, HashMap<String,Object> conf, String title, String desc, HttpServletResponse response, ZDBRequest req,OutputStream out) throws Exception
	{
		exportViewAsPDF(viewCols,null,-1,startIndex,endIndex,tableData,conf,title,desc,response,req,out,null);

	}

	/**
	 * Shared worker for both public variants. It filters the columns, sizes the page from the
	 * visible column count, resolves theme colours and fonts into a map, and writes the title and
	 * description around the table. It finishes with the criteria and drill-flow paragraphs and
	 * closes the document, which flushes the PDF to out.
	 */
	private static void exportViewAsPDF(ArrayList<Object[]> viewCols,List<Object[]>[] xHeaderModel, int freezeIDX,int startIndex,int endIndex,ZDBDataSetModel tableData, HashMap<String,Object> conf, String title, String desc, HttpServletResponse response, ZDBRequest req,OutputStream out, ZDBGrid grid) throws Exception
	{
		 ZDBPdfFontSelector fontSel;
		 Document document;
 		 PdfWriter writer;
		 PDFPageSetting pdfSetting;
		 Table table;

                 int visibleColumn=0;
                 List colList=new ArrayList();

                 boolean includeHiddenCols = false;
                 boolean includeRowIds = false;
                 boolean includePii = false;
                 // When the special case applies, PII columns are included even if PIICOL is
                 // false. If PIICOL is absent from conf, includePii stays false whatever this
                 // returns.
                 boolean includePiiSplCol = ZDBExportAPI.includePiiForSplCase(grid,req);
                 if(conf.get("HIDDEN") != null){
                     includeHiddenCols = (Boolean)conf.get("HIDDEN");
                        }
                 if(conf.get("ROWIDS") != null)
                 {
                     includeRowIds = (Boolean)conf.get("ROWIDS");
                 }
                  if(conf.get("PIICOL") != null)
                 {
                     includePii = includePiiSplCol ? includePiiSplCol : (Boolean)conf.get("PIICOL");
                 }
     // SETPASSWORD defaults to false when missing. When it is true, EXPPASSWORD must be present or
     // toString throws.
     boolean isPasswordProtected = conf.get("SETPASSWORD") != null ? (Boolean) conf.get("SETPASSWORD") : false;
     String password = isPasswordProtected ? conf.get("EXPPASSWORD").toString() : null;

                 // An explicit column selection passes includeHiddenCols = true, so hidden columns
                 // the user picked are kept. Otherwise the HIDDEN flag decides.
                 if(conf.containsKey("SELECTEDCOLUMNS")){
                     String[] colArray = conf.get("SELECTEDCOLUMNS").toString().split(",");
                     colList = getValidColAsList(viewCols,true,includeRowIds,colArray,includePii);
                        visibleColumn = colList.size();
                       }
                 else
                    {
                    // An empty colArray means no selection filter is applied by isValidColumn.
                    colList = getValidColAsList(viewCols,includeHiddenCols,includeRowIds,new String[0],includePii);
                   visibleColumn = colList.size();
                   }

                 // ISRTL must be present in conf; unboxing a missing value throws.
                 boolean isRTL = (Boolean)conf.get("ISRTL");
                 // In compact (non-RTL) pivot layout all row-header columns collapse into one.
                 // Example: 8 columns with 3 row fields give 8 - 2 = 6 table columns.
                 // addTableHeader and addTableData skip the same columns.
                 if(grid != null && grid.isCompact && grid.pivot.rowList.size() > 1 && !isRTL)
                {
                    visibleColumn -= grid.pivot.rowList.size()-1;
                }
        // The column count only matters for the automatic size (PAPERSIZE 5). It is taken before
        // the count is clamped to 1, so 0 columns still gives A4.
        Rectangle paperSize = getPaperSize(conf,visibleColumn);
                 pdfSetting = new PDFPageSetting(req, conf, paperSize);
                
                 // LANGUAGE may be stored as a String or a number, so it is parsed from its string
                 // form.
                 String language = ZDBPdfFontUtil.getLanguage(Integer.parseInt(conf.get("LANGUAGE").toString()));
                 fontSel = fontUtil.new ZDBPdfFontSelector(language);
                 document = new Document(paperSize, pdfSetting.leftMargin, pdfSetting.rightMargin, pdfSetting.topMargin, pdfSetting.bottomMargin);
                 // The writer must exist and encryption must be configured before document.open();
                 // iText rejects encryption changes after the document is opened.
                 writer = PdfWriter.getInstance(document,out);
       if (isPasswordProtected)
       {
         writer.setEncryption(password.getBytes(), null, PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_PRINTING,
                 PdfWriter.ENCRYPTION_AES_128);
       }
                 // The page event draws page decorations, so title is assigned before
                 // document.open() triggers the first page.
                 writer.setPageEvent(pdfSetting);

                 pdfSetting.title = title;

                 document.open();
        document.add(new Phrase(""));
               // A Table needs at least one column, so an export with no permitted columns still
               // builds a one-column table.
               if(visibleColumn<1){
                visibleColumn=1;
             }


		// Theme colours keyed by style index strings ("0" to "15") plus "border", "type",
		// "fontFamily" and, for some themes, "alter1". It stays null when the default theme and
		// font apply.
		Map<String,String[]> map = null;
        JSONObject themeProps = new JSONObject();
        if(grid != null && grid.vc != null)
       {
          themeProps = grid.vc.getThemeProp();
          }
        JSONObject dashThemeConfig = null;
        // Inside a dashboard (CONOBJID present) the dashboard's theme can override the view's own
        // theme colours and font.
        if(req.getOptionalLongParam("CONOBJID") != null){
        dashThemeConfig = ((DashboardViewConfig)ZDBCacheAPI.getConfig(req.getOptionalLongParam("CONOBJID"),req)).getThemeConfig();
        }
        String themeColor = ZDBExportUtil.getPivotThemeColor(themeProps , dashThemeConfig);
        String themeNo = ZDBExportUtil.getPivotThemeNo(themeProps);
        String fontFamily = ZDBExportUtil.getFontFamily(themeProps, dashThemeConfig, true);
        String fontColor = ZDBExportUtil.getFontColor(dashThemeConfig);
        String bgColor = ZDBExportUtil.getDashBoardChildBGColor(dashThemeConfig);

        // Non-default themes get their colours from the script engine. If that throws, map stays
        // null and the default theme colours are used.
        if( !ZDBExportUtil.isDefaultGridTheme(themeNo, themeColor, bgColor) ) {
           try {
               map = ZRThemeUtilJSEngine.getColorsForTheme(themeNo, themeColor, fontColor, bgColor, ZDBExportUtil.isColorMerged(dashThemeConfig));
               map.put("type", new String[]{themeNo.toString()});
               map.put("fontFamily", new String[]{fontFamily});
           } catch(Exception e) {
               logger.log(Level.SEVERE, "No Such Method or Script Exception in ZRThemeUtilJSEngine", e);
           }

        } else if(!ZDBExportUtil.isDefaultThemeFont(fontFamily)) {
          // Default colours with a custom font: the map holds only fontFamily. It has no "0" key,
          // so setClass and addTableHeader keep the default colours.
          map = new HashMap<String,String[]>();
          map.put("fontFamily", new String[]{fontFamily});
        }
          // Stored on the grid because addTableData reads the theme map from grid.themeMap, not
          // from this local.
          if(grid != null) {
            grid.themeMap = map;
          }
		// One Table is reused for the whole export. addTableData repeatedly adds it to the
		// document and clears its body rows.
		table = new Table(visibleColumn);

		Color tableBorder = null;

		// The theme's border colour wins; otherwise the border comes from the dataset's own theme
		// name via pvtBorderClrMap.
		if (map != null && map.get("border") != null)
		{
			tableBorder = getColorObj(map.get("border")[0]);
		}
		else
		{
			tableBorder = getBorderColor(tableData.getZRTheme());
		}


		// Theme number "1" removes the outer table border. themeNo must be non-null here.
		if (themeNo.equals("1"))
		{
			table.setBorder(Rectangle.NO_BORDER);
		}
		else
		{
			table.setBorderColor(tableBorder);
		}
		table.setWidth(100);
		table.setPadding(2);

		String whichView = (String) conf.get("WHICHVIEW");
		  LinkedHashMap<String,JSONObject> formatMap = new LinkedHashMap<String,JSONObject>();
                  // Global switch. When it is set, summary views are not streamed and their
                  // conditional-format rows are loaded once up front, like pivots.
                  boolean isStreamingForSummaryDisabled=  "true".equals( ZDBGlobalSettings.get("za.disable.summary.streamexp") );
	    // Conditional-format definitions (keyed by style id) are needed before any cell is styled.
	    // A streamed summary loads them per batch inside addTableData instead.
	    if(whichView.equals("PIVOT") || (whichView.equals("SUMMARY") && isStreamingForSummaryDisabled))
           {
                         ZACondFormUtil.addFormatRowsToPDFMap(req, formatMap);
             }

		// SHOWTITLE 0 places the title before the table and 1 after it; any other value omits it.
		// SHOWDESC works the same way for the description.
		if (((Integer)conf.get("SHOWTITLE")).intValue() == 0) addTitle(document, title, fontSel);
		if (((Integer)conf.get("SHOWDESC")).intValue() == 0) addDesc(document, desc, fontSel);

		// Three parallel arrays with one slot per table column. colWidth grows with the longest
		// text, headerWidth keeps the header text lengths so colWidth can be reset after each
		// page, and colWidthRatio holds percentages for proportional widths.
		int[] colWidth= new int[visibleColumn];
		int[] headerWidth= new int[visibleColumn];
		float[] colWidthRatio = new float[visibleColumn];
        int j = 0;
        int totalWidth = 0;
        // Sums the stored widths of the exported columns, using 150 when a width is not positive.
        // Example: widths 100, 0 and 200 give 450. It is the denominator for proportional column
        // widths.
        j=viewCols.size();
        for (int i=0; i<j; i++)
        {
            if (!colList.contains(viewCols.get(i)[0].toString())) continue;
            int maxWidth = (Integer) viewCols.get(i)[10];
            totalWidth += maxWidth > 0 ? maxWidth : 150;
        }
         // HEADER must be present in conf; it decides whether header rows are emitted.
         boolean includeHeader = (Boolean) conf.get("HEADER");
        if (includeHeader)
        {
            addTableHeader(viewCols,xHeaderModel,freezeIDX,table,colList,colWidth,headerWidth,tableData.getZRTheme(),conf, map, grid, fontSel);
        }

		// Adds the data rows; it writes the table to the document page by page as it fills.
		addTableData(viewCols,xHeaderModel,table,conf,startIndex,endIndex,tableData,document,writer,colList,colWidth,headerWidth,req,colWidthRatio,totalWidth,formatMap,grid,fontSel);

		if (((Integer)conf.get("SHOWTITLE")).intValue() == 1) addTitle(document, title, fontSel);
		if (((Integer)conf.get("SHOWDESC")).intValue() == 1) addDesc(document, desc, fontSel);

         // The criteria and drill-flow paragraphs always follow the table, after any trailing
         // title or description.
         if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString()))
                 {
                    Map<String,List> criteriaObject = ZDBExportUtil.getDFCrList(req);
                   addUFCrForPdf(document, criteriaObject,req,fontSel);
                  }
         if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString()))
         {
            addDrillFlowForPdf(document,req,fontSel);
         }


		// Closing the document writes the remaining content and the trailer to out.
		document.close();
	}

	/**
	 * Returns the ids (as strings) of the columns isValidColumn accepts, in view order. Callers
	 * test membership with colList.contains(viewCols[i][0].toString()), so the ids must be
	 * compared as strings.
	 */
	private static ArrayList getValidColAsList(ArrayList userPermCols,boolean includeHiddenCols,boolean includeRowIds,String[] colArray,boolean includePii)
        {
            ArrayList colList = new ArrayList();
         for(int k=0,l=userPermCols.size();k<l;k++)
            {
             String colId = ((Object[])userPermCols.get(k))[0].toString();
             boolean isContinue = ZDBExportAPI.isValidColumn(userPermCols,k,includeHiddenCols,includeRowIds,"view",colArray,includePii);

                 if(isContinue){
                        colList.add(colId);
                        }
                }
            return colList;
                }

    /**
     * Chart export for the view named by the OBJID request parameter.
     */
    public static void exportChartAsPDF(ZDBRequest req, HashMap<String,Object> conf, String title, String desc, HttpServletResponse response, OutputStream out) throws Exception
    {
        Long viewId = req.getRequiredLongParam("OBJID");
        exportChartAsPDF(viewId,req,conf,title,desc,response,out);
    }
	/**
	 * Writes a single chart image between the optional title, description, filter criteria and
	 * drill flow. The image is sized from the page width by addChartInPDF.
	 */
	public static void exportChartAsPDF(Long viewId, ZDBRequest req, HashMap<String,Object> conf, String title, String desc, HttpServletResponse response, OutputStream out) throws Exception
	{
        // Passing -1 columns makes the automatic size fall back to A4.
        Rectangle paperSize =  getPaperSize(conf, -1);
     boolean isPasswordProtected = conf.get("SETPASSWORD") != null ? (Boolean) conf.get("SETPASSWORD") : false;
     String password = isPasswordProtected ? conf.get("EXPPASSWORD").toString() : null;
        PDFPageSetting pdfSetting = new PDFPageSetting(req, conf, paperSize);
        String language = ZDBPdfFontUtil.getLanguage(Integer.parseInt(conf.get("LANGUAGE").toString()));
        ZDBPdfFontSelector	fontSel = fontUtil.new ZDBPdfFontSelector(language);

		Document document = new Document(paperSize, pdfSetting.leftMargin, pdfSetting.rightMargin,
										pdfSetting.topMargin, pdfSetting.bottomMargin);
		PdfWriter writer = PdfWriter.getInstance(document,out);
		if (isPasswordProtected)
        {
          writer.setEncryption(password.getBytes(), null, PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_PRINTING,
               PdfWriter.ENCRYPTION_AES_128);
        }
		writer.setPageEvent(pdfSetting);

        pdfSetting.title = title;

		document.open();

		if (((Integer)conf.get("SHOWTITLE")).intValue() == 0) addTitle(document, title, fontSel);
		if (((Integer)conf.get("SHOWDESC")).intValue() == 0) addDesc(document, desc, fontSel);
        JSONObject dashThemeConfig = null;
		JSONObject paletteDetails = null;
        // Only charts inside a dashboard use the dashboard's theme and colour palette; otherwise
        // both stay null.
        if(req.getOptionalLongParam("CONOBJID") != null){
                DashboardViewConfig dvc = (DashboardViewConfig)ZDBCacheAPI.getConfig(req.getOptionalLongParam("CONOBJID"),req);
                dashThemeConfig = dvc.getThemeConfig();
		paletteDetails = dvc.getDashClrPalette(req);
        }
        // collapseLegend is false for a stand-alone chart.
        addChartInPDF(req,conf,pdfSetting,document,viewId,writer,dashThemeConfig, paletteDetails,false);

		if (((Integer)conf.get("SHOWTITLE")).intValue() == 1) addTitle(document, title, fontSel);
		if (((Integer)conf.get("SHOWDESC")).intValue() == 1) addDesc(document, desc, fontSel);
        if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString()))
                {
                    Map<String,List> criteriaObject = ZDBExportUtil.getDFCrList(req);
                addUFCrForPdf(document, criteriaObject,req,fontSel);
		}
		if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString()))
        {
            addDrillFlowForPdf(document,req,fontSel);

        }
		document.close();
	}

        /**
         * Maps a numeric view type to the WHICHVIEW name used across the export code. Types 0, 6
         * and any unlisted value (including 5) give "SHEET".
         */
        public static String getWhichViewByViewType(int viewType)
        {
            switch(viewType)
            {
                   case 0       : case 6    : return "SHEET";
                    case 1         : return "REPORT";
                    case 2   : return "ANALYSIS";
                    case 3          : return "PIVOT";
                    case 4        : return "SUMMARY";
                    case 7:     return "DASHBOARD";
                    case 8:  return "WIDGET";
            }
            return "SHEET";
        }

        /**
         * Maps PAPERSIZE codes 0 to 4 to fixed iText sizes. Code 5 sizes the page from the column
         * count: more than 6 columns gives 100 points per column, otherwise 595; the height is
         * always 842. Example: 10 columns give 1000 x 842. A code outside 0 to 5 leaves the result
         * null.
         */
        public static Rectangle getPaperSize(HashMap<String,Object> conf,int visibleColumn)
        {

               Rectangle paperSize = null;

               switch((Integer)conf.get("PAPERSIZE"))
               {
                 case 0  : paperSize = PageSize.LETTER;   break;

                 case 1  : paperSize = PageSize.LEGAL;    break;

                 case 2  : paperSize = PageSize.TABLOID;  break;

                 case 3  : paperSize = PageSize.A3;       break;

                 case 4  : paperSize = PageSize.A4;       break;

                 case 5 :
                    {
                        if(visibleColumn <= 0)
                        {
                            paperSize = PageSize.A4;
                        }
                        else
                        {
                            // 595 x 842 points is the A4 portrait size, so narrow grids match A4
                            // and wide grids widen the page instead of squeezing the columns.
                            int x = visibleColumn > 6 ? (visibleColumn * 100) : 595;
                            paperSize = new Rectangle(x, 842);
                        }
                    }
                    break;
               }

               // Landscape rotates every fixed size. The automatic size is rotated only for
               // ANALYSIS views, because its width already follows the columns.
               if("Landscape".equals((String)conf.get("PAPERSTYLE")) && ((((Integer)conf.get("PAPERSIZE")).intValue() != 5) || "ANALYSIS".equals(conf.get("WHICHVIEW"))))
               {
                    paperSize = paperSize.rotate();
               }

               return paperSize;
       }
    /**
     * Display name for the paper code. Code 2 reads "A4" for dashboards and "Tabloid" otherwise;
     * codes 5 and unknown fall back to "Letter".
     */
    public static String getPaperSizeTxt(HashMap<String,Object> conf){
                    switch((Integer)conf.get("PAPERSIZE"))
               {
                 case 0  : return  "Letter";

                 case 1  : return "Legal";

                 case 2  : return "DASHBOARD".equals(conf.get("WHICHVIEW"))?"A4":"Tabloid";

                 case 3  : return "A3";

                 case 4  : return "A4";
               }
                    return "Letter";
                 }

	/**
	 * Exports a dashboard as one view after another down the pages and returns the summed request
	 * units. The request attribute must be set before the views are embedded, because later code
	 * reads the containing dashboard from it.
	 */
	public static float exportDashboardInSingleColLayout(ZDBRequest req, long viewId,HashMap<String,Object> conf,HttpServletResponse response,OutputStream out) throws Exception
	{
      req.setAttribute("__REQ_CONOBJID" , viewId);
           Rectangle paperSize =  getPaperSize(conf, -1);
     boolean isPasswordProtected = conf.get("SETPASSWORD") != null ? (Boolean) conf.get("SETPASSWORD") : false;
     String password = isPasswordProtected ? conf.get("EXPPASSWORD").toString() : null;
       PDFPageSetting pdfSetting = new PDFPageSetting(req, conf, paperSize);
      String language = ZDBPdfFontUtil.getLanguage(Integer.parseInt(conf.get("LANGUAGE").toString()));
        // TOC and widget handling come from request parameters here, not from conf. GENERATEWIDGET
        // 0 skips widgets, and values below 2 set newPage, which drives the page breaks between
        // elements.
        boolean generateTOC = req.getBooleanParam("GENERATETOC",false);
        int widgetIndex = req.getIntParam("GENERATEWIDGET",0);
       String title =(String) req.getAttribute("TITLE");
        String desc =(String) req.getAttribute("DESCRIPTION");

	    ZDBPdfFontSelector fontSel = fontUtil.new ZDBPdfFontSelector(language);
		Document document = new Document(paperSize, pdfSetting.leftMargin, pdfSetting.rightMargin,
										pdfSetting.topMargin, pdfSetting.bottomMargin);
		PdfWriter writer = PdfWriter.getInstance(document,out);
		if (isPasswordProtected)
        {
          writer.setEncryption(password.getBytes(), null, PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_PRINTING,
          PdfWriter.ENCRYPTION_AES_128);
        }
        // Page numbering starts with no offset; addTOC changes the offset later if a table of
        // contents is added.
        pdfSetting.pageOffset = 0;
		writer.setPageEvent(pdfSetting);

		// Linear page mode is required because addTOC later calls writer.reorderPages, which iText
		// only allows in that mode.
		writer.setLinearPageMode();
        pdfSetting.title = title;
     	DashboardViewConfig vc =(DashboardViewConfig)ZDBCacheAPI.getConfig(viewId,req);
		boolean isNewDashboardViewer = req.getBooleanParam("ISNEWDASHBOARDVIEWER", false);
		// Dashboards never edited in the new editor, outside the new viewer, use the old 4-D
		// layout; all others use the JSON layout.
		if(!vc.isNewDashboardEdited() && !isNewDashboardViewer)
        {
			return embedDashboardViewsInSingleColLayout(req, vc, document, widgetIndex, generateTOC, pdfSetting, conf, writer, viewId, title, desc, fontSel);
        }
		else
        {
			return embedDashboardViewsInSingleColLayout_New(req, vc, document, widgetIndex, generateTOC, pdfSetting, conf, writer, viewId, title, desc, fontSel);
        }
	}

	/**
	 * Walks the old 4-D dashboard layout. For each view element it may start a new page, add a TOC
	 * marker, filter criteria and the title or description, then embeds the element as a chart, a
	 * widget or a table. Returns the summed request units.
	 */
	private static float embedDashboardViewsInSingleColLayout(ZDBRequest req, DashboardViewConfig vc, Document document,int widgetIndex,boolean generateTOC,PDFPageSetting pdfSetting,HashMap<String,Object> conf,PdfWriter writer, long viewId, String title, String desc, ZDBPdfFontSelector fontSel) throws Exception
	{
		int lev = 0;
		float units=0;
		String chartType = "";
        List dashViewList= new LinkedList();
		// May be null; then the document is opened and closed with nothing added.
		Object [][][][] dashboard = vc.getConvDashboardConfig();
		 document.open();
		if (dashboard != null)
		 {
            dashViewList=ZDBExportUtil.updateDashViews(req);
            Map<String,List> criteriaObject = ZDBExportUtil.getDashDFDet(req);
			ZDBDSIterator iterator = new ZDBDSIterator(dashboard);
			// newPage is true when GENERATEWIDGET is 0 or 1. Each element after the first then
			// starts a new page; otherwise only where the layout iterator asks for one.
			boolean newPage=widgetIndex<2;
			boolean levStart=false;
			req.setAttribute("WIDGETNEWPAGE",newPage);
           		
			String language = ZDBPdfFontUtil.getLanguage(Integer.parseInt(pdfSetting.language));
			BaseFont otherLanguageBaseFont = null;
            if( ! "ENGLISH".equals(language) ){
               otherLanguageBaseFont = ZDBPdfFontUtil.getBaseFontForLang(language ,"");
            }
            
            
			// The iterator yields elements in layout order. Non-view and null elements are passed
			// over.
			while(iterator.hasNext())
			{
			  ZDBDashboardElement elem = iterator.next();
			  String type = elem.getViewType();
              boolean isWidget=type.equalsIgnoreCase("Widget");
				String vTitle = elem.getTitle();

				// Analysis-based views prefer their own title (analysis details[3]) when it is
				// non-empty. Their chart type decides below whether they become an image or a
				// table.
				if ("AnalysisView".equals(type) || "Pivot".equals(type) || "SummaryView".equals(type))
				{
					ViewConfig viewConfig = ZDBCacheAPI.getConfig(elem.getViewId(),req);
					AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)viewConfig;
					String elTitle = (String) analysisViewConfig.getAnalysisDetails()[3];
					if (elTitle != null && !elTitle.equals(""))
					{
						vTitle = elTitle;
					}
					chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
				}
				// Widgets are dropped when GENERATEWIDGET is 0, and empty layout slots are always
				// dropped.
				if((isWidget &&widgetIndex==0) || elem.isNull() ){continue;}
			  // Downstream export code reads the current element from this request attribute.
			  req.setAttribute("CURRENT_DASHBOARD_ELEM" , elem);
			  if (elem.isViewType())
			  {
				// levStart is false until the first element is written, so the document never
				// starts with a blank page.
				if ((newPage || iterator.createNewPage()) && levStart)
                {  document.newPage(); }
	            // The TOC marker is keyed by the running level number; widgets get no entry.
	            if( generateTOC && !isWidget) { createTOC(pdfSetting, document, lev, vTitle,fontSel); }

	            if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString()) )
                {
					// Analysis views use the filter XML recorded for that view in dashViewList
					// ([0] is the view id, [1] the XML); other views show the dashboard-wide
					// criteria.
					if ("AnalysisView".equals(type) || "Pivot".equals(type) || "SummaryView".equals(type))
                     {
                       for(int i=0 ;i<dashViewList.size();i++)
                      {
                        String[] viewdet = (String[])dashViewList.get(i);
                       long ID =Long.parseLong( viewdet[0]);
                        if(ID == elem.getViewId()){
                       Map<String,List> criteriaObject_uf = getDashviewDFDet(req,viewdet[1]);
                      addUFCrForPdf(document, criteriaObject_uf,req,fontSel);
                       break;
                      }
					 }
                      }

                       else{
                            addUFCrForPdf(document, criteriaObject,req,fontSel);
                          }

                              }
		       if (((Integer)conf.get("SHOWTITLE")).intValue() == 0 && !isWidget) addTitle(document, vTitle,fontSel);
               if (((Integer)conf.get("SHOWDESC")).intValue() == 0 && !isWidget) addDesc(document, elem.getDesc(), fontSel);

			   // Analysis views become chart images unless their chart type equals STRGRAPH[8];
			   // those are rendered as a table by embedViewInPdf.
			   if (type.equalsIgnoreCase("analysisview") && !chartType.equals(STRGRAPH[8]))
			   {
				   units=units+addChartInPDF(req,conf,pdfSetting,document,elem.getViewId(), writer, vc.getThemeConfig(), vc.getDashClrPalette(req),elem.isCollapseLegend());
				   if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString()))
                   {
				       addDrillFlowForDashEl(document, elem.getViewId(), req, fontSel);
                   }

			   }
			   else if(isWidget)
               {
                 // Widgets are drawn by the widget exporter at the page width, using the language
                 // font when the language is not English.
                 WidgetExportUtils.exportWidgetAsPDF(req, elem.getViewId(), vc.getThemeConfig(), vc.getDashClrPalette(req), document, pdfSetting.paperWidth, otherLanguageBaseFont);
                 // Cancels the lev++ below, so widgets use no TOC level and the level keys of
                 // later views stay consecutive.
                 lev--;
			   }
			   else
			   {
					// Tables, reports, pivots and summaries are rebuilt as grids with the
					// dashboard's filters and theme, then written as tables.
					units=units+embedViewInPdf(req, type, elem.getViewId(), viewId, conf,vc.getThemeConfig(),document,writer,chartType,elem.isApplyDashGlobalFilters(),elem.isUseAsFilter(),fontSel);
			   }

			   if (((Integer)conf.get("SHOWTITLE")).intValue() == 1 && !isWidget) addTitle(document, vTitle,fontSel);
			   if (((Integer)conf.get("SHOWDESC")).intValue() == 1 && !isWidget) addDesc(document, elem.getDesc(),fontSel);
				// From here on, later elements may trigger page breaks.
				levStart = true;
				lev++;
			  }
			}
			// addTOC needs a fresh page because it takes the current page number as the first page
			// of the table of contents.
			if (generateTOC)
            {
				pdfSetting.isShowHeader = false;
				document.newPage();
				pdfSetting.isShowFooter = false;
				addTOC(pdfSetting,writer,document,fontSel);
			}
			// iText refuses to close a document with no pages, so an empty dashboard still gets
			// one page with an empty chunk.
			if (!levStart)
			{
				document.newPage();
				document.add(new Chunk(""));
			}
		}

		document.close();
		return units;
	}

	 /**
	  * Same element handling as the old layout, read from the layout JSON of the new dashboard
	  * editor. Page breaks differ: a break precedes every element after the first, except that
	  * consecutive widgets stay on one page when GENERATEWIDGET is 2 or more.
	  */
	 private static float embedDashboardViewsInSingleColLayout_New(ZDBRequest req, DashboardViewConfig vc, Document document,int widgetIndex,boolean generateTOC,PDFPageSetting pdfSetting,HashMap<String,Object> conf,PdfWriter writer, long viewId, String title, String desc, ZDBPdfFontSelector fontSel) throws Exception
	 {
		int lev = 0;
		float units=0;
		String chartType = "";
        List dashViewList= new LinkedList();
		// Titles and descriptions are merged into the layout JSON so that elem.getTitle and
		// elem.getDesc can return them.
		JSONObject dashboard = vc.getLayoutResponseForExport(req);
        dashboard = ZDBDashboardUtils.addTitleAndDescToDashViews(vc, dashboard, req);
		 document.open();
		 if (dashboard != null) {
             dashViewList=ZDBExportUtil.updateDashViews(req);
             Map<String,List> criteriaObject = ZDBExportUtil.getDashDFDet(req);
			 // newPage is true when GENERATEWIDGET is 0 or 1, which forces a page per widget;
			 // otherwise consecutive widgets share a page.
			 boolean newPage = widgetIndex<2;
			 boolean levStart=false;
			 req.setAttribute("WIDGETNEWPAGE",newPage);
			 Iterator<String> iterator;
			 JSONObject layoutJSON = (JSONObject) dashboard.get("layout");
			 iterator = layoutJSON.keys();
			 JSONObject curElJSON;
			 String prevElType = "";
			 String language = ZDBPdfFontUtil.getLanguage(Integer.parseInt(pdfSetting.language));
			 BaseFont otherLanguageBaseFont = null;
             if( ! "ENGLISH".equals(language) ){
                  otherLanguageBaseFont = ZDBPdfFontUtil.getBaseFontForLang(language ,"");
             }
            
            
			// Elements come out in the key order of the layout JSON object.
			while(iterator.hasNext())
			{
               curElJSON = (JSONObject) layoutJSON.get(iterator.next());
               ZDBDLayoutElement elem = new ZDBDLayoutElement(curElJSON);
			  String type;

			// Only VIEW entries are exported; every other layout entry type is passed over.
			if(!elem.getType().equals("VIEW"))
            {
				continue;
			}
			type = elem.getViewType();
			boolean isWidget = type.equalsIgnoreCase("Widget");
			String vTitle = elem.getTitle();

			if ("AnalysisView".equals(type) || "Pivot".equals(type) || "SummaryView".equals(type))
            {
				ViewConfig viewConfig = ZDBCacheAPI.getConfig(elem.getViewId(),req);
				AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)viewConfig;
				String elTitle = (String) analysisViewConfig.getAnalysisDetails()[3];
				if (elTitle != null && !elTitle.equals(""))
                    vTitle = elTitle;
                chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
			}
			// GENERATEWIDGET 0 drops widgets entirely.
			if(isWidget && widgetIndex == 0){
				continue;
			}
			req.setAttribute("CURRENT_DASHBOARD_ELEM" , elem);
			if (elem.isViewType())
            {
				// consecutive widgets share a page unless each widget gets its own page
				if (!newPage && prevElType.equalsIgnoreCase("Widget") && isWidget){}
                else if(levStart)
                { 
                    // Every element after the first starts a new page unless it is a widget
                    // directly following another widget while widgets share pages.
                    document.newPage(); 
                }

				// Recorded after the break decision, so the next element is compared with this
				// one.
				prevElType=type;
				if (generateTOC && !isWidget) { createTOC(pdfSetting, document, lev, vTitle,fontSel); }

				if(conf.containsKey("SHOWUFCR") && "true".equals(conf.get("SHOWUFCR").toString()) )
                {
					if ("AnalysisView".equals(type) || "Pivot".equals(type) || "SummaryView".equals(type))
                    {
						for(int i=0 ;i<dashViewList.size();i++)
                        {
							String[] viewdet = (String[])dashViewList.get(i);
							long ID =Long.parseLong( viewdet[0]);
							if(ID == elem.getViewId())
                            {
								 Map<String,List> criteriaObject_UF = getDashviewDFDet(req,viewdet[1]);
								 addUFCrForPdf(document, criteriaObject_UF,req,fontSel);
								break;
							}
						}
					}
					else
                    {
						addUFCrForPdf(document, criteriaObject,req,fontSel);
					}
				}

				if (((Integer)conf.get("SHOWTITLE")).intValue() == 0 && !isWidget) addTitle(document, vTitle,fontSel);
				if (((Integer)conf.get("SHOWDESC")).intValue() == 0 && !isWidget) addDesc(document, elem.getDesc(), fontSel);

				// Chart image unless the chart type equals STRGRAPH[8], in which case the view
				// goes through embedViewInPdf as a table.
				if (type.equalsIgnoreCase("analysisview") && !chartType.equals(STRGRAPH[8]))
                {
					units=units+addChartInPDF(req,conf,pdfSetting,document,elem.getViewId(), writer, vc.getThemeConfig(), vc.getDashClrPalette(req),elem.isCollapseLegend());
					if(conf.containsKey("SHOWDRILLFLOW") && "true".equals(conf.get("SHOWDRILLFLOW").toString()))
                    {
						addDrillFlowForDashEl(document, elem.getViewId(), req, fontSel);
					}

				}
				else if(isWidget)
                {
					WidgetExportUtils.exportWidgetAsPDF(req, elem.getViewId(), vc.getThemeConfig(), vc.getDashClrPalette(req), document, pdfSetting.paperWidth,otherLanguageBaseFont);
					// Offsets the lev++ below so widgets do not use a TOC level.
					lev--;
				}
				else
				{
					units=units+embedViewInPdf(req, type, elem.getViewId(), viewId, conf,vc.getThemeConfig(),document,writer,chartType,elem.isApplyDashGlobalFilters(),elem.isUseAsFilter(),fontSel);
				}

				if (((Integer)conf.get("SHOWTITLE")).intValue() == 1 && !isWidget) addTitle(document, vTitle,fontSel);
				if (((Integer)conf.get("SHOWDESC")).intValue() == 1 && !isWidget) addDesc(document, elem.getDesc(),fontSel);
				levStart = true;
				lev++;
			  }
			}
			// addTOC starts on a fresh page because it takes that page number as the split point
			// between content and the table of contents.
			if (generateTOC)
            {
				pdfSetting.isShowHeader = false;
				  document.newPage();
				 pdfSetting.isShowFooter = false;
				addTOC(pdfSetting,writer,document,fontSel);

			}
			// Guarantees at least one page, since iText cannot close a document with no pages.
			if (!levStart)
			{
				 document.newPage();
				 document.add(new Chunk(""));
			}
		}

		 document.close();
		 return units;

	 }

       /**
        * Variant without a dashboard theme; the view's own theme applies.
        */
       private static float embedViewInPdf(ZDBRequest req, String type, long viewId, Long dashViewId, HashMap<String,Object> conf, Document document,PdfWriter writer,String chartType, boolean isApplyDashUF, boolean isUseAsFilter, ZDBPdfFontSelector fontSel ) throws Exception
       {
            return embedViewInPdf(req,type,viewId,dashViewId,conf,null,document,writer,chartType,isApplyDashUF,isUseAsFilter,fontSel);
       }

       /**
        * Rebuilds one view as a grid with the right request scanner and writes it as a table into
        * the open document. Returns the request units for the exported rows. Plain tables and
        * reports get a ZDBDataReqScanner carrying dashboard filters; pivot, summary and tabular
        * analysis views get a ZADataReqScanner built from the view's DataObject.
        */
       private static float embedViewInPdf(ZDBRequest req, String type, long viewId, Long dashViewId, HashMap<String,Object> conf,JSONObject dashThemeConfig, Document document,PdfWriter writer, String chartType, boolean isApplyDashUF, boolean isUseAsFilter, ZDBPdfFontSelector fontSel) throws Exception
	   {
        ZDBDataReqScanner scanner = null;

		ViewConfig viewConfig = ZDBCacheAPI.getConfig(viewId,req);

		Long parentViewId = (Long) viewConfig.viewDet[9];

		Long dbId = (Long) viewConfig.viewDet[6];
        String view = "";
        float units=0;

        LinkedHashMap<String,JSONObject> formatPDF = new LinkedHashMap<String,JSONObject>();
        String whichView = req.getParam("WHICHVIEW","FOLDEREXPORT");
		// Everything except pivots, summaries and analysis views with chart type STRGRAPH[8] is a
		// plain table or report. Those only need the filter scanner; the scanner stays null when
		// no filter applies.
		if (!"Pivot".equals(type) && !"SummaryView".equals(type) && !(chartType.equals(STRGRAPH[8]) && "AnalysisView".equals(type)))
		{
			if (type.equals("QueryTable") || type.equals("Table"))
			{
				view = "SHEET";
			}
			else if (type.equals("Report"))
			{
				view = "REPORT";
			}

			String dashDfdo = req.getParameter("ZDBDASHDF");
			String dashRepFdo = req.getParameter("ZDBDASHRF");
            boolean isRepFilter = isUseAsFilter;

            // In a dashboard export with default filters requested, the view's default user
            // filters replace the dashboard's dynamic filters.
            boolean aplyDefaultUF = ZDBExportUtil.getDefaultUFParam(req);
            if(whichView.equals("DASHBOARD") && aplyDefaultUF)
            {
                scanner = new ZDBDataReqScanner();
                scanner.defaultUFForDashboardExport(viewId,dashViewId,req);
            }
            else if (isApplyDashUF && dashDfdo != null && !"".equals(dashDfdo) && dashViewId != null)
            {
                // Otherwise the dashboard's dynamic filter XML (ZDBDASHDF) applies, but only if
                // the element honours global filters and a dashboard id is known. Multi-view
                // export passes a null dashboard id, so no dashboard filter applies there.
                scanner = new ZDBDataReqScanner();
                ZDBHTMLExport.parseDynFilCritToScannerForExport(scanner,dashDfdo,viewId,dashViewId,req);
            }
            // Report-as-filter criteria (ZDBDASHRF) are added on top of any scanner built above,
            // so both filters can apply together.
            if (ZARAFUtil.isDashRpFilEnabled(req) && isRepFilter && dashRepFdo != null && !"".equals(dashRepFdo) && dashViewId != null)
            {
                scanner = scanner == null ? new ZDBDataReqScanner() : scanner;
                ZDBHTMLExport.parseDynFilCritToScannerForExport(scanner,dashRepFdo,viewId,dashViewId,req);
            }
		}
		else
		{
			// Analysis-based views are filtered through their DataObject: legend and dynamic
			// filter rows in dashboards, otherwise the default user filter criteria if requested.
			// View-level filters are added when needed.
			ZADataReqScanner zascanner = new ZADataReqScanner();
			String gridType = "";
			DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(req,viewId);
			if(whichView.equals("DASHBOARD")){
				ZADOParser.addLegendNDFCrRows(dbObj, viewId, req);
			}
            else if(ZDBExportUtil.getDefaultUFParam(req)){
                SheetViewController.addDefaultUserFilterCriteriaInBaseDO(viewId,dbObj,req);
            }
            ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(dbObj,viewId,req);
			zascanner.setDO(dbObj);
            // Collects this view's conditional-format definitions so addTableData can resolve
            // style ids into colours, bold, alignment and KPI icons.
            ZACondFormUtil.addFormatRowsToPDFMapFromDO(dbObj, req,formatPDF);

			if (type.equals("SummaryView"))
			{
				gridType = "summarysheet";
				view = "SUMMARY";
			}
			else if (type.equals("Pivot"))
			{
				gridType = "pivotsheet";
				view = "PIVOT";
			}
			else if (type.equals("AnalysisView"))
			{
				gridType = "analysissheet";
				view = "ANALYSIS";
			}

			// The scanner needs the database id, view id, parent view id and grid type string to
			// build the analysis grid.
			Object[] dbsvParams = {dbId, viewId, parentViewId, gridType};
			zascanner.setDBSVParams(dbsvParams);
			scanner = zascanner;
		}

		// Fetches the data grid for the chosen view kind through the shared export utility,
		// requested for PDF output.
		ZDBGrid grid = ZDBExportUtil.getGridForSpecificViews(req,viewConfig,scanner,view,"view",null,viewId,"PDF");

		ViewConfig vc = grid.vc;
        ArrayList colList = new ArrayList();

                int totalWidth = 0;
        ArrayList<Object[]> userPermCols = grid.vc.getUserViewCols(req);

            // Collects the exported column ids and sums their widths (150 when not positive) for
            // proportional widths. Hidden columns and row ids are always excluded here.
            for(int k=0,l=userPermCols.size();k<l;k++)
            {
				String colId = userPermCols.get(k)[0].toString();
				// Outside a multi-view export this is true, so PII columns are always included. In
				// a multi-view export PIICOL decides unless the special case applies.
				boolean includePiiSplCol = req.getParam("MULTIVIEW","false").equals("true") ? ZDBExportAPI.includePiiForSplCase(grid,req) : true;
				boolean includePii = includePiiSplCol ? includePiiSplCol : (Boolean)conf.get("PIICOL");
				boolean isContinue = ZDBExportAPI.isValidColumn(userPermCols,k,false,false,"view",new String[0],includePii);

                if(isContinue)
                {
                    colList.add(colId);

                    int maxWidth = (Integer) userPermCols.get(k)[10];
                    totalWidth += maxWidth > 0 ? maxWidth : 150;
                }
            }
        int visibleColumn = colList.size();

        // Compact pivots collapse their row-header columns into one, matching the skipping in
        // addTableHeader and addTableData.
        if(grid != null && grid.isCompact && grid.pivot.rowList.size() > 1 && !(Boolean)conf.get("ISRTL"))
        {
            visibleColumn -= grid.pivot.rowList.size()-1;
        }

        // A Table needs at least one column.
        if(visibleColumn < 1){
                visibleColumn=1;
             }

        Table table = new Table(visibleColumn);


		// Embedded views always use the default named theme for borders and header colours; any
		// custom colours come from the theme map below.
		String zr_Theme = "default";

		table.setBorderColor(getBorderColor(zr_Theme));

		table.setWidth(100);
		table.setPadding(2);

		int[] colWidth  = new int[visibleColumn];
		int[] headerWidth = new int[visibleColumn];
		float[] colWidthRatio = new float[visibleColumn];

		// HEADER must be present in conf.
		boolean includeHeader = (Boolean) conf.get("HEADER");

		Map<String,String[]> map = null;
        JSONObject themeProps = grid.vc.getThemeProp();
        String themeColor = ZDBExportUtil.getPivotThemeColor(themeProps , dashThemeConfig);
        String themeNo = ZDBExportUtil.getPivotThemeNo(themeProps);

        String fontFamily = ZDBExportUtil.getFontFamily(themeProps, dashThemeConfig, true);
        String fontColor = ZDBExportUtil.getFontColor(dashThemeConfig);
        String bgColor = ZDBExportUtil.getDashBoardChildBGColor(dashThemeConfig);

        // Non-default themes get their colours from the script engine; on failure map stays null
        // and default colours are used.
        if( !ZDBExportUtil.isDefaultGridTheme(themeNo, themeColor, bgColor) ) {
           try {
               map = ZRThemeUtilJSEngine.getColorsForTheme(themeNo, themeColor, fontColor, bgColor, ZDBExportUtil.isColorMerged(dashThemeConfig));
               map.put("type", new String[]{themeNo.toString()});
               map.put("fontFamily", new String[]{fontFamily});

		} catch(Exception e) {
               logger.log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine", e);

		}
		}else if(!ZDBExportUtil.isDefaultThemeFont(fontFamily)){
          map = new HashMap<String,String[]>();
          map.put("fontFamily", new String[]{fontFamily});
		}
             // addTableData reads the theme map from the grid, so it must be set before rows are
             // written.
             grid.themeMap = map;
             if (includeHeader)
		{
			addTableHeader(userPermCols,grid.xHeaderModel,grid.getFreezeIDX(),table,colList,colWidth,headerWidth,zr_Theme,conf,map, grid, fontSel);
		}


		addTableData(vc,table,conf,grid ,document,writer,colList,colWidth,headerWidth,req,colWidthRatio,totalWidth,formatPDF,fontSel);

		// Units are charged for EXPORT_DATA according to the grid's end index.
		long expId = ZDBPaymentCache.getZDBAPIID("EXPORT_DATA");
		units= ZDBFrequencyAPI.getReqUnitsForAPICall(expId,(int)grid.endIndex);
        return units;
        }

    /**
     * Parses one view's dashboard filter XML into the criteria map that addUFCrForPdf expects.
     * Every descendant element of the root is passed to the criteria builder.
     */
    private static Map<String,List> getDashviewDFDet(ZDBRequest req, String viewdet) throws Exception
    {

      InputSource source = new InputSource(new StringReader(viewdet));
      org.w3c.dom.Document doc = ZDBGeneralUtil.parseXMLFromRequest( source, "ZDBDataReqScanner.scanRequest", req);
      org.w3c.dom.Element element = doc.getDocumentElement();
      NodeList nodes = element.getElementsByTagName("*");
      return ZDBExportUtil.getCriteriaList(nodes,req);
     }



	 /**
	  * Dashboard export through the PDF generation service with the old dashboard HTML and the
	  * content not at full width.
	  */
	 public static float exportDashboardThroughPDFGEN(ZDBRequest req,String outFile,OutputStream out,long viewId,HashMap<String,Object> conf) throws Exception
	 {
		return exportDashboardThroughPDFGEN(req, outFile,out, viewId, conf,false,false);
	 }
     /**
      * Renders the dashboard to index.html in a unique folder under EXPORT_DIR. It sends that HTML
      * with page size, margins, zoom and an optional password to the PDF generation service, which
      * writes the PDF to out. The folder is deleted in finally whether or not the export succeeds.
      * Returns the request units of the HTML export.
      */
     public static float exportDashboardThroughPDFGEN(ZDBRequest req,String outFile,OutputStream out,long viewId,HashMap<String,Object> conf, boolean isNewDashboardExport, boolean isFullWidthDashboard) throws Exception
    {
         File htmlFile = null;
         ObjectOutputStream oos = null;
         InputStream ins = null;
         DataOutputStream dos = null;

         String zuId  = ZDBSecurityAPI.getZUID().toString();

         PdfGenExport pdfexpo = APIFactoryProvider.getPDFGENAPI();

         // The folder name combines user, view and time and is made unique for this request, so
         // concurrent exports do not share files.
         String folderName = ZDBExportUtil.getUniqueName("exp_"+zuId+"_"+viewId+"_"+System.currentTimeMillis(),req);

		DashboardViewConfig viewConfig = (DashboardViewConfig)ZDBCacheAPI.getConfig(viewId,req);
        // The password flag comes from the request here; the password itself is read only if the
        // flag is set.
        Boolean isPasswordProtected = req.getBooleanParam("SETPASSWORD",false);

         try
         {
             req.setAttribute("__REQ_CONOBJID" , viewId);

             // The folder may not exist yet; mkdirs creates any missing parent directories.
             File parentDirFile = new File(ZDBExportUtil.EXPORT_DIR+folderName);

             if(!parentDirFile.exists())
              parentDirFile.mkdirs();
             String fileN = ZDBExportUtil.EXPORT_DIR+folderName+"/index.html";
             htmlFile = new File(fileN);
             float units = 0;
             String topMargin = "0";
             String bottomMargin = "0";
             String rightMargin = "0";
             String leftMargin = "0";


              // The old export returns only units. The layout-based export returns an array whose
              // first slot is the units as a Float.
              if(!isNewDashboardExport) {
            units = ZDBHTMLExport.exportDashboard(req,null,conf,htmlFile,folderName,viewId,"PDF",false,isFullWidthDashboard); 
              }
              else {
            Object[] result = ZDBHTMLExport.exportDashboardLayoutAsHTML(req,null,conf,htmlFile,folderName,viewId,"PDF",false);
            units = (Float)result[0];

              }
             // conf margins are in inches; the service receives whole millimetres (see
             // getSizeInMM). The values must be Floats.
             topMargin =  getSizeInMM((Float)conf.get("TOPMARGIN"));
             bottomMargin =  getSizeInMM((Float)conf.get("BOTTOMMARGIN"));
             rightMargin =  getSizeInMM((Float)conf.get("RIGHTMARGIN"));
             leftMargin =  getSizeInMM((Float)conf.get("LEFTMARGIN"));

             // The service receives the HTML file's content rather than a path.
             String content = pdfexpo.getHTMLContent(htmlFile);
             int pSize  = (Integer)conf.get("PAPERSIZE");
             // ZOOMFACTOR is a percentage; it is sent as a fraction, so 100 becomes "1.0".
             int zoomFactor = (Integer)conf.get("ZOOMFACTOR");
             // The automatic size (code 5) is sent as A4, the size getPaperSize gives it without a
             // column count.
             String[] heightNWidth=PAPERSIZE_MAPPING.get(pSize == 5 ? 4 : pSize);


	         // Parameters for the PDF generation service. The page orientation is the lower-cased
	         // PAPERSTYLE, such as "portrait".
	         HashMap<String, String> dataMaptoSend = new HashMap<String, String>();

		     dataMaptoSend.put("uid", zuId);
             dataMaptoSend.put("api-key", "Zoho Reports");
             dataMaptoSend.put("viewtype", ((String)conf.get("PAPERSTYLE")).toLowerCase());
             dataMaptoSend.put("top-margin", topMargin);
             dataMaptoSend.put("bottom-margin", bottomMargin);
             dataMaptoSend.put("left-margin", leftMargin);
             dataMaptoSend.put("right-margin", rightMargin);
             dataMaptoSend.put("page-width", heightNWidth[0]);
             dataMaptoSend.put("page-height", heightNWidth[1]);
         // Each call carries a fresh signature from SecurityUtil.sign() alongside the user id.
         dataMaptoSend.put("iscsignature", SecurityUtil.sign());
			 // Sent only for protected exports. A missing EXPPASSWORD parameter fails through
			 // getRequiredParam.
			 if(isPasswordProtected)
             {
				String password = req.getRequiredParam("EXPPASSWORD");
				 dataMaptoSend.put("password", password);
             }
           // The layout-based dashboard export sends no zoom factor.
           if(!isNewDashboardExport) {
        	   dataMaptoSend.put("zoom-factor", String.valueOf(zoomFactor/100f));
           }
        // On-premise builds pass the HTML inline in the parameter map as well.
        if(ZDBUtil.IS_ONPREMISE_BUILD) {
        	 dataMaptoSend.put("html-content", content);
         }

		 pdfexpo.pdfgen(content,dataMaptoSend,dos,ins,out);
		 return units;
         }
         catch(ZDBException zex)
         {
             // Application errors pass through unchanged. Any other failure, including I/O with
             // the service, is reported as PDF_SERVER_NOT_RESPOND.
             throw zex;
         }
         catch(Exception ex)
         {
             throw new ZDBException(PDF_SERVER_NOT_RESPOND, null, ex);
         }
         finally
         {
             // Runs on success and failure alike, so no exported HTML or assets stay on disk.
             ZDBFileUtil.deleteZippedFolder(new File(ZDBExportUtil.EXPORT_DIR+folderName));
             if(oos != null) try{oos.close();}catch(Exception e){}
             if(dos != null) try{dos.close();}catch(Exception e){}
             if(ins != null) try{ins.close();}catch(Exception e){}
         }
    }


    /**
     * Appends "&name=value" without URL-encoding the value.
     */
    private static void appendParam(StringBuilder strBuf, String paramName, String paramVal)
    {
        strBuf.append ('&').append (paramName).append ('=').append (paramVal);
     }




  /**
   * Converts inches to whole millimetres as a string. Example: 0.25 in is 6.35 mm, which gives
   * "6"; 1 in gives "25". A null argument throws on unboxing.
   */
  public static String getSizeInMM(Float sizeInInch)
  {
            Double inchToMM = 25.4;
            return Long.toString( Math.round(sizeInInch*inchToMM) );
  }


  /**
   * Reads the stream to its end in 1 KB chunks and returns all bytes. The stream is not closed
   * here; the caller owns it.
   */
  public static byte[] readStream(InputStream is) throws Exception
  {
		ByteArrayOutputStream bos = null;
		try
		{
			bos = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			// read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
			// loop ends only at end of stream.
			while( (len=is.read(buf))>0 )
			{
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		}
		catch (Exception e)
    	{
			throw e;
		}
		finally
		{
			if (bos != null) try{bos.close();}catch(Exception e){}
		}
	}

  /**
   * Writes several views into one PDF, each on its own page, with an optional bookmarked table of
   * contents at the front. SELECTEDVIEW is a comma-separated list of view ids. Analysis charts
   * become images; everything else becomes a table.
   */
  public static void exportMultiChart(ZDBRequest req, HashMap<String,Object> conf, HttpServletResponse response, OutputStream out) throws Exception
  {

		Rectangle paperSize =  getPaperSize(conf, -1);
		// SELECTEDVIEW must be present and hold numeric ids; an empty value fails in
		// Long.parseLong.
		String[] viewArray = ((String)conf.get("SELECTEDVIEW")).split(",");
        ViewConfig vConf = ZDBCacheAPI.getConfig(Long.parseLong(viewArray[0]),req);
        Long dbId = (Long) vConf.viewDet[6];

    boolean isPasswordProtected = conf.get("SETPASSWORD") != null ? (Boolean) conf.get("SETPASSWORD") : false;
    String password = isPasswordProtected ? conf.get("EXPPASSWORD").toString() : null;

        PDFPageSetting pdfSetting = new PDFPageSetting(req, conf, paperSize);
        String language = ZDBPdfFontUtil.getLanguage(Integer.parseInt(conf.get("LANGUAGE").toString()));
          ZDBPdfFontSelector fontSel = fontUtil.new ZDBPdfFontSelector(language);
		Document document = new Document(paperSize, pdfSetting.leftMargin, pdfSetting.rightMargin,
										pdfSetting.topMargin, pdfSetting.bottomMargin);
		PdfWriter writer = PdfWriter.getInstance(document,out);
        // Page numbering starts with no offset; addTOC shifts it if a table of contents is
        // generated.
        pdfSetting.pageOffset = 0;


		if (isPasswordProtected)
        {
          writer.setEncryption(password.getBytes(), null, PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_PRINTING,
          PdfWriter.ENCRYPTION_AES_128);
        }
		writer.setPageEvent(pdfSetting);

		writer.setLinearPageMode();


		int lev = 0;
		// GENERATETOC must be a Boolean in conf; unboxing a missing value throws.
		boolean generateTOC = (Boolean) conf.get("GENERATETOC");
        for(int i=0,j=viewArray.length;i<j;i++)
		{
			Long viewId = Long.parseLong(viewArray[i]);

			ViewConfig viewConfig = ZDBCacheAPI.getConfig(viewId,req);
			// viewDet[8] indexes the view type names used below ("AnalysisView", "Pivot",
			// "SummaryView" and others).
			String viewType = ZDBExportUtil.viewTypeDetails[(Integer)viewConfig.viewDet[8]];

			dbId = (Long) viewConfig.viewDet[6];

			String chartType = "";
			String desc = (String)viewConfig.viewDet[10];
			String title;
			// Title: non-analysis views use their display name. Analysis views use the chart
			// title, then analysis details[3], then the display name if those are null or empty.
			// Description: the chart description when present, else viewDet[10].
			if (!"AnalysisView".equals(viewType) && !"Pivot".equals(viewType) && !"SummaryView".equals(viewType))
			{
				title = (String)viewConfig.viewDet[1];
			}
			else
			{
				AnalysisViewConfig analysisViewConfig = (AnalysisViewConfig)viewConfig;
				chartType = (String)analysisViewConfig.getAnalysisDetails()[1];
                String[] titNDesc = analysisViewConfig.getTitleNDescForChart();
                title            = titNDesc[0];
                desc             = titNDesc[1]!=null ? titNDesc[1] : desc;
                if(title == null){
                    title = (String) analysisViewConfig.getAnalysisDetails()[3];
                }
				String displayName = (String) viewConfig.viewDet[1];
				title = title == null || title.equals("") ? displayName : title;
			}
			pdfSetting.title = title;

			// The document opens lazily on the first view; every later view starts a new page.
			if (lev>0)
			 {
				document.newPage();
			 }
			else
             {
				document.open();
             }
			// The TOC marker precedes the view's content so its link lands at the top of the view.
			if (generateTOC) { createTOC(pdfSetting, document, lev, title,fontSel); }
			lev++;

			if (((Integer)conf.get("SHOWTITLE")).intValue() == 0) addTitle(document, title,fontSel);
			if (((Integer)conf.get("SHOWDESC")).intValue() == 0) addDesc(document, desc,fontSel);
			// Charts become images unless their type equals STRGRAPH[8]; those are tables.
			if ("AnalysisView".equals(viewType) && !chartType.equals(STRGRAPH[8]))
			{
				addChartInPDF(req,conf,pdfSetting,document,viewId, writer,null,null, false);
			}
			else
			{
				// Dashboard filters are requested, but with a null dashboard id embedViewInPdf
				// applies none.
				embedViewInPdf(req,viewType,viewId,null,conf,document,writer,chartType,true,false,fontSel);
			}
			if (((Integer)conf.get("SHOWTITLE")).intValue() == 1) addTitle(document, title,fontSel);
			if (((Integer)conf.get("SHOWDESC")).intValue() == 1) addDesc(document, desc,fontSel);
  		}
		// addTOC starts on a fresh page because it takes the current page number as the point
		// where the table of contents begins.
		if (generateTOC)
		{
			pdfSetting.isShowHeader = false;
			document.newPage();
			pdfSetting.isShowFooter = false;
			addTOC(pdfSetting,writer,document,fontSel);
		}

		document.close();
 	}


  	/**
  	 * Adds an invisible one-space chunk tagged with the level number and records the title for the
  	 * table of contents. pdfSetting.list keeps the order, and pdfSetting.map holds {title chunk,
  	 * Rectangle, page-number string} per level.
  	 */
  	private static void createTOC(PDFPageSetting pdfSetting, Document document, int lev, String title,ZDBPdfFontSelector fontSel) throws Exception
	{
		String level = ""+lev;
		// iText passes a generic tag to the page event's onGenericTag when the chunk is laid out,
		// with its position on the page.
		Chunk ck = new Chunk(" ",fontSel.chkFont).setGenericTag(level);
		Chunk ck1 = new Chunk(title,fontSel.chkFont);
		// This method fills only slot 0. addTOC reads slot 1 as the tag's Rectangle and slot 2 as
		// its page-number string, so those must be filled by the time addTOC runs.
		Object[] obj = new Object[3];
		obj[0] = ck1;
		// Levels are stringified counters; a repeated level would overwrite the earlier map entry
		// while the list keeps both keys.
		pdfSetting.list.add(level);
		pdfSetting.map.put(level,obj);
		document.add(new Paragraph(ck));
	}

	/**
	 * Writes the table of contents on the pages starting at the current one, moves those pages to
	 * the front, and labels them with roman numerals while the content pages restart at 1. The TOC
	 * and each entry are also added as PDF bookmarks.
	 */
	private static void addTOC(PDFPageSetting pdfSetting,PdfWriter writer, Document document,ZDBPdfFontSelector fontSel) throws Exception
	{
		PdfContentByte cb = writer.getDirectContent();
		// split is the first TOC page. Every page before it is content.
		int split = writer.getPageNumber();
		PdfOutline rootOutline = cb.getRootOutline();
		// Jumps to the top of the first TOC page; y 10000 is above any page height, so the view
		// opens at the very top.
		PdfAction linkTOC = PdfAction.gotoLocalPage(split,new PdfDestination(PdfDestination.XYZ,0,10000,0),writer);
		PdfOutline root = new PdfOutline(rootOutline, linkTOC, "Table Of Contents");
		// Tells the page event to number the pages from here in roman numerals starting at 1
		// (offset 1 - split).
		pdfSetting.roman = true;
		pdfSetting.pageOffset = 1-split;
		float top = document.top();
		float bottom = document.bottom();
		float left = document.left();
		float right = document.right();
		Font tocFont = fontSel.tocFont;
		tocFont.setColor(tableTitleColor);
		ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
								   new Phrase("Table Of Contents",tocFont), (left+right)/2, top-25, 0);
		// The heading takes the top 50 points of the first TOC page; later TOC pages restart 20
		// points below the top.
		float offset = top-50;
		for (int k=0;k<pdfSetting.list.size();k++)
		{
			// Entries are written in the order createTOC recorded them.
			Object[] obj1 =pdfSetting.map.get(pdfSetting.list.get(k));
			Chunk ck1 = new Chunk(((Chunk)obj1[0]).getContent());
			Rectangle rect = (Rectangle) obj1[1];
			String number = (String) obj1[2];
			// Two separate PdfActions: one for the clickable TOC line and one for the bookmark,
			// both pointing to the tagged position on the entry's page.
			PdfAction link = PdfAction.gotoLocalPage(Integer.parseInt(number),new PdfDestination(PdfDestination.XYZ,rect.getLeft(),rect.getTop(),0),writer);
			PdfAction link2 = PdfAction.gotoLocalPage(Integer.parseInt(number),new PdfDestination(PdfDestination.XYZ,rect.getLeft(),rect.getTop(),0),writer);
			// Bookmarks are added directly under the root outline, beside the "Table Of Contents"
			// entry rather than inside it.
			PdfOutline child1 = new PdfOutline(rootOutline, link2,ck1.getContent());
			ck1.setFont(fontSel.dataFont);
			textLine(cb,offset,left,right," -",fontSel.headerFont,new Phrase(ck1), new Phrase(number), link);
			offset = offset-20;
			// Entries are 20 points apart; once the next line would fall below the bottom margin,
			// a new TOC page is started.
			if (offset < bottom)
			{
				offset = top-20;
				document.newPage();
			}
		}
		// Closes the last TOC page; the page it opens is empty and is left out of the count below.
		document.newPage();
		int totalPages = writer.getPageNumber()-1;
		// reorderPages needs every page number from 1 to totalPages exactly once. Example: content
		// pages 1 to 4 and TOC pages 5 to 6 (split 5, totalPages 6) give {5, 6, 1, 2, 3, 4}.
		int[] reorder = new int[totalPages];
		for (int k=split;k<=totalPages;k++)
		{
			reorder[k-split] = k;
		}
		// off is the number of TOC pages minus one; content pages go to positions off + 1 onwards.
		int off = totalPages-split;
		for (int k=1;k<split;k++)
		{
			reorder[off+k] = k;
		}
		// Number of TOC pages now at the front; 2 in the example above.
		pdfSetting.tocPages = off+1;
		writer.reorderPages(reorder);

		PdfPageLabels pageLabels =  new PdfPageLabels();
		pageLabels.addPageLabel(1,PdfPageLabels.LOWERCASE_ROMAN_NUMERALS);
		// Content numbering starts after the TOC pages: with 2 TOC pages that is physical page 3,
		// using style 0, decimal numbering.
		pageLabels.addPageLabel(totalPages-split+2,0);
		writer.setPageLabels(pageLabels);
		// Viewers open the document with the bookmark panel shown.
		writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
	}

	/**
	 * Draws a line with phraseLeft at the left edge, phraseRight right-aligned at the right edge
	 * and repeated connect text between them. Optionally the whole line, 12 points tall from the
	 * baseline y, is made a link.
	 */
	public static void textLine(PdfContentByte cb, float y, float left, float right, String connect, Font fontConnect, Phrase phraseLeft, Phrase phraseRight, PdfAction link)
	{
		float phraseLeftWidth = ColumnText.getWidth(phraseLeft);
		float phraseRightWidth = ColumnText.getWidth(phraseRight);
		// Space between the two phrases. Example: a 500-point line with a 100-point title and a
		// 20-point page number leaves 380.
		float widthRemaining = (right-left) - phraseRightWidth-phraseLeftWidth;

		ColumnText.showTextAligned(cb, Element.ALIGN_LEFT,
								   phraseLeft, left, y, 0);

		if (connect != null)
		{
			// The connector is repeated floor(space / connector width) - 2 times, leaving a gap on
			// each side. Example: 380 / 5 = 76, so 74 repeats.
			float cw = ColumnText.getWidth(new Phrase(connect,fontConnect));
			int rep = (int)(widthRemaining/cw);
			rep = rep-2;
			if (rep > 0)
			{
				StringBuffer sb = new StringBuffer();
				for (int k=0;k<rep;k++)
					sb.append(connect);

				// The leader ends 5 points before the page number.
				ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT,
									   new Phrase(sb.toString(),fontConnect), right-phraseRightWidth-5, y, 0);
			}
		}
		ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT,
								   phraseRight, right, y, 0);

		if (link != null)
		{
			// The clickable area spans the full width, from the baseline to 12 points above it.
			cb.setAction(link, left, y, right, y+12);
		}
	}

	/**
	 * Renders the chart to an image file at twice the target size, scales it back down to fit the
	 * text width, adds it and deletes the file. Returns the EXPORT_CHART request units.
	 */
	private static float addChartInPDF(ZDBRequest req,HashMap<String,Object> conf,PDFPageSetting pdfSetting,Document document,Long viewId, PdfWriter writer,JSONObject dashThemeProps, JSONObject paletteDetails,boolean collapseLegend) throws Exception
	{
		float units=0;
		int width;
		// Both branches use the full width between the margins.
		if ((((Integer)conf.get("PAPERSIZE")).intValue() == 1) &&  "Landscape".equals((String)conf.get("PAPERSTYLE")))
		{
			width = (int)(pdfSetting.paperWidth-pdfSetting.leftMargin-pdfSetting.rightMargin);
		}
		else
		{
			width = (int)(pdfSetting.paperWidth-pdfSetting.leftMargin-pdfSetting.rightMargin);
		}
		int height;
		// Landscape charts are half as tall as wide, minus 20 points; portrait charts use a 4:3
		// ratio. Example: width 500 gives 230 in landscape and 375 in portrait.
		if ("Landscape".equals((String)conf.get("PAPERSTYLE")))
		{
			height = (width/2)-20;
		}
		else
		{
			height = (width*3)/4;
		}
		// Rendering at 2x and scaling down gives the image twice the pixel density of its printed
		// size.
		int scale = 2;

		File file = MashupImageServlet.getFileFromCustomExport(req,viewId,width*scale,height*scale,false,false,false,false,false,dashThemeProps,paletteDetails, collapseLegend);
		Image img = Image.getInstance(file.getAbsolutePath());
		img.scaleAbsolute(width,height);
		// The temporary image file is removed once Image.getInstance has loaded it.
		file.delete();
		document.add(img);

		// Chart exports are charged with a row count of 0.
		long expId = ZDBPaymentCache.getZDBAPIID("EXPORT_CHART");
		units = ZDBFrequencyAPI.getReqUnitsForAPICall(expId,0);
		return units;
	}

	/**
	 * Centred title paragraph. The shared title font is recoloured on every call.
	 */
	private static void addTitle(Document document, String title, ZDBPdfFontSelector fontSel) throws DocumentException
	{
		fontSel.tableNameFont.setColor(tableTitleColor);
		Paragraph titlePara = new Paragraph(title,fontSel.tableNameFont);
		titlePara.setAlignment(Paragraph.ALIGN_CENTER);
		document.add(titlePara);
	}

	/**
	 * Null or empty descriptions add nothing.
	 */
	private static void addDesc(Document document, String desc, ZDBPdfFontSelector fontSel) throws DocumentException
	{
		if (desc != null && !desc.equals(""))
		{
			Paragraph descPara = new Paragraph(desc,fontSel.dataFont);
			descPara.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(descPara);
		}
	}


	/**
	 * Adds the drill path of one dashboard chart; nothing is added when the element has no drill
	 * details.
	 */
	public static void addDrillFlowForDashEl(Document document, Long objId, ZDBRequest req, ZDBPdfFontSelector fontSel) throws DocumentException, IOException
	{
		Map<String,String> viewDrillDet = ZDBExportServlet.getDrillDetForViewInDashBrd(objId, req);
		if(viewDrillDet != null){
			String drillPath = viewDrillDet.get("DRILLPATH");
			String cr = ZDBExportServlet.getDrillDetAsStr(req, drillPath);
			appendDrillFlowForPdf(document, cr, req ,fontSel);
		}
	}


	/**
	 * Writes a left-aligned paragraph with the localised drill-flow label followed by the drill
	 * path. cr must be non-null; blank text adds nothing.
	 */
	private static void appendDrillFlowForPdf(Document document,String cr,ZDBRequest req,ZDBPdfFontSelector fontSel) throws DocumentException
	{
		if(cr.trim().equals("")){
			return;
		}
		Paragraph Crit = new Paragraph();
		Phrase phrase  =  new Phrase();
		String crStr = I18NAPI.get(req).f("zrpt.export.pdf.drill_flow", "");
	   	Chunk chunkHesding = new Chunk(crStr,fontSel.lblFont);
    	phrase.add(chunkHesding);
		Chunk chunkCr = new Chunk(cr,fontSel.crFont);
		phrase.add(chunkCr);

		Crit.add(phrase);
		Crit.setAlignment(Element.ALIGN_LEFT);
		document.add(Crit);
	}

	/**
	 * Drill flow of the current request's view.
	 */
	private static void addDrillFlowForPdf(Document document,ZDBRequest req,ZDBPdfFontSelector fontSel) throws DocumentException
	{
		String cr = ZDBExportServlet.getDrillDetAsStr( req);
		appendDrillFlowForPdf(document, cr, req,fontSel);
	}

    /**
     * Adds a paragraph headed by the localised filter label. It lists the user filter criteria,
     * then the include, exclude and combined-exclude criteria. Nothing is added when all four
     * lists are null or empty. RTL output reverses each label/value pair and right-aligns the
     * paragraph.
     */
    private static void addUFCrForPdf(Document document, Map<String,List> criteriaObject,ZDBRequest req,ZDBPdfFontSelector fontSel) throws DocumentException
	{
		 List crList = criteriaObject.get("UF_CRITERIA_FOR_EXPORT");

       List rafIncludeCriteria = criteriaObject.get("RAF_INCLUDE_CRITERIA_FOR_EXPORT");
       List rafExcludeCriteria = criteriaObject.get("RAF_EXCLUDE_CRITERIA_FOR_EXPORT");
       List combinedExcludeCriteriaList = criteriaObject.get("RAF_COMBINED_EXCLUDE_CRITERIA_FOR_EXPORT");
		// Each list may be missing from the map, so every one is checked for null before its size
		// is read.
		if( (crList!=null && crList.size() > 0) ||  (rafIncludeCriteria !=  null && rafIncludeCriteria.size() > 0) || (rafExcludeCriteria != null && rafExcludeCriteria.size() > 0) || (combinedExcludeCriteriaList !=  null && combinedExcludeCriteriaList.size() > 0))
		{
			Paragraph Crit = new Paragraph();
            			Phrase phrase  =  new Phrase();
            			String crStr = I18NAPI.get(req).f("zrpt.export.pdf.user_filter_crit", "");
                        Chunk chunkHesding = new Chunk(crStr+"\n",fontSel.lblFont);
                        // RTL comes from the request here, unlike the grid code, which reads it
                        // from conf.
                        boolean isRTL = req.getBooleanParam("ISRTL", false);
			             phrase.add(chunkHesding);
           boolean isCriteriaAdded = false;
			// Each user filter entry is {label, criteria text}; entries are separated by tabs.
			for (int i=0;crList != null && i<crList.size();i++)
			{
				String[] str = (String[])crList.get(i);

            String cr = str[1] ;

                appendLabelAndCriteria(str[0],cr,phrase,fontSel,isRTL);
                phrase.add("\t \t");
          isCriteriaAdded = true;

			}
      // isCriteriaAdded tells the include/exclude writer whether a separator is needed before its
      // first entry.
      addRAFCriteriaToPDF(phrase, criteriaObject, isCriteriaAdded,fontSel,isRTL,req);
			Crit.add(phrase);
			Crit.add("\n \n");
			// Trailing blank lines separate the criteria from the content that follows.
			Crit.setAlignment(isRTL ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
			document.add(Crit);
            	}
  }

   /**
    * Appends the include, exclude and combined-exclude criteria. The isCriteriaAdded argument (and
    * the include list being present) decides whether a tab separator goes before the exclude list
    * and before each combined group in left-to-right output.
    */
   private static void addRAFCriteriaToPDF(Phrase phrase, Map<String, List> criteriaObject,boolean isCriteriaAdded, ZDBPdfFontSelector fontSel, boolean isRTL,ZDBRequest req)
    {
      List includeCriteriaList = criteriaObject.get("RAF_INCLUDE_CRITERIA_FOR_EXPORT");
      if(includeCriteriaList != null)
      {
        appendRAFCriteriaToPhrase(includeCriteriaList, phrase,fontSel,isRTL);
        isCriteriaAdded = true;
      }

      List excludeCriteriaList = criteriaObject.get("RAF_EXCLUDE_CRITERIA_FOR_EXPORT");
      if(excludeCriteriaList != null)
      {
        // A non-null include list counts as added even when empty, so a separator still precedes
        // the exclude list.
        if(isCriteriaAdded)
        {
          phrase.add("\t ");
        }
        appendRAFCriteriaToPhrase(excludeCriteriaList, phrase,fontSel,isRTL);
        isCriteriaAdded = true;
      }

      List combinedExcludeCriteriaList = criteriaObject.get("RAF_COMBINED_EXCLUDE_CRITERIA_FOR_EXPORT");
      // Each combined group is a list of criteria maps shown as "Combined Criteria: a AND b …
      // excluded", or in reverse order for RTL.
      if (combinedExcludeCriteriaList != null)
      {
        for (int i = 0; i < combinedExcludeCriteriaList.size(); i++)
        {
          List excludeArray = (List)combinedExcludeCriteriaList.get(i);
		  // This label is not localised, unlike the "excluded" text.
		  String label = "Combined Criteria";
		  Chunk chunkCombineCriteria = new Chunk(isRTL ? " :"+label : label+": ",fontSel.boldFont);
		  String value = I18NAPI.g(req,"zrpt.export.pdf.excluded");
		  Chunk excludedString = new Chunk(value,fontSel.crUFFont);
		
          // Left-to-right: separator, label, criteria, then the excluded marker. RTL reverses this
          // and puts the separator after the group.
          if(!isRTL)
		  {
			if(isCriteriaAdded)
			 {
				 phrase.add("\t ");
			 }
			 phrase.add(chunkCombineCriteria);
			appendRAFCombinedCriteriaToViewData(excludeArray, phrase,fontSel,isRTL);
			phrase.add(excludedString);
		  }
		  else
		  {

			phrase.add(excludedString);
			appendRAFCombinedCriteriaToViewData(excludeArray, phrase,fontSel,isRTL);
			phrase.add(chunkCombineCriteria);
			phrase.add("\t \t");
		  } 
        }
      }
    }

  /**
   * Joins the group's column/criteria pairs with tab-surrounded "AND"; none follows the last pair.
   */
  private static void appendRAFCombinedCriteriaToViewData(List combinedCriteriaList, Phrase phrase,ZDBPdfFontSelector fontSel,boolean isRTL)
  {

    for(int i = 0, len = combinedCriteriaList.size(); i < len; i++)
    {
      Map criteriaDetails = (Map) combinedCriteriaList.get(i);
      String columnName = (String) criteriaDetails.get("RAF_COLUMN_NAME_FOR_EXPORT");
      String criteria = (String) criteriaDetails.get("RAF_CRITERIA_FOR_EXPORT");

      appendLabelAndCriteria(columnName, criteria, phrase,fontSel,isRTL);

      // No separator after the final pair.
      if(i == len-1)
      {
        continue;
      }
      phrase.add("\t\t");
      phrase.add(new Chunk("AND",fontSel.crUFFont));
      phrase.add("\t ");
    }
  }

  /**
   * Writes each include or exclude entry as a label/criteria pair separated by tab-space-tab, with
   * none after the last.
   */
  private static void appendRAFCriteriaToPhrase(List includeCriteriaList, Phrase phrase,ZDBPdfFontSelector fontSel,boolean isRTL)
  {
    for(int i = 0, len = includeCriteriaList.size(); i < len; i++)
    {
      Map criteriaDetails = (Map) includeCriteriaList.get(i);

      String columnName = (String) criteriaDetails.get("RAF_COLUMN_NAME_FOR_EXPORT");
      String criteria = (String) criteriaDetails.get("RAF_CRITERIA_FOR_EXPORT");
      appendLabelAndCriteria(columnName, criteria, phrase,fontSel,isRTL);

      if(i == len-1)
      {
        continue;
      }
      phrase.add("\t \t");
    }
  }

  /**
   * Writes "Column: criteria" in the label and criteria fonts. RTL puts the criteria first and the
   * label as " :Column" after it. Example: "East :Region".
   */
  private static void appendLabelAndCriteria(String columnName,String criteria,Phrase phrase,ZDBPdfFontSelector fontSel,boolean isRTL)
  {
    Chunk chunklbl = new Chunk(isRTL ? " :"+columnName : columnName+": ",fontSel.lblUFFont);
    Chunk chunkCr = new Chunk(criteria,fontSel.crUFFont);
    // RTL order is criteria then label.
    if (isRTL)
    {
      phrase.add(chunkCr);
      phrase.add(chunklbl);
      return;
    }
    phrase.add(chunklbl);
    phrase.add(chunkCr);
  }


   /**
    * Adds the header rows to the table and records each column's header text length. Multi-level
    * headers come first (one table row per xHeaderModel level, with blank cells over the frozen
    * columns), then one row of column names. Theme map colours replace the default theme colours,
    * and a custom English font replaces fontSel.headerFont for all later header and bold cells.
    */
   private static void addTableHeader(ArrayList<Object[]> viewCols,java.util.List<Object[]>[] xHeaderModel,int freezeIDX,Table table,List colList,int[] colWidth,int[] headerWidth,String zr_Theme,HashMap<String,Object> conf,Map<String,String[]> map, ZDBGrid grid, ZDBPdfFontSelector fontSel) throws Exception {
        // A dummy request used only to look up table display names for duplicate column names.
        ZDBRequest req = ZDBRequest.getDummyRequest("EXPORT_TAB_DISPLAYNAME", "dummymailId@company.example", null,-4L);
	    int counterforVisibleColumn = 0;
        String label = "";
        Boolean isRTL = (Boolean)conf.get("ISRTL");
        int j;
        Color bgColor, borderClr, fontColor = null;
        // Default header colours come from the named theme; fontColor stays null unless the theme
        // map defines it.
        bgColor = getDarkestColor(zr_Theme);
        borderClr = getBorderColor(zr_Theme);
        // A map holding only fontFamily (default colours with a custom font) keeps the named
        // theme's colours.
        if(map != null){
            if(map.containsKey("0")){
                bgColor =  getColorObj(map.get("0")[0]);
                fontColor =  getColorObj(map.get("0")[1]);
                borderClr = getColorObj(map.get("border")[0]);
            }
            // Custom grid fonts are applied only for English. Other languages keep the selector's
            // language font so their glyphs render.
            if(map.get("fontFamily")[0] != null && "ENGLISH".equals(fontSel.language)){
            // The bold font name is the family name lower-cased, with spaces removed and "bold"
            // appended. Example: "Open Sans" gives "opensansbold".
            String fontToBeCreated = map.get("fontFamily")[0].replace(" ", "").toLowerCase() + "bold";
            BaseFont headerBaseFont = ZDBExportUtil.getFontForPDF(fontToBeCreated);
            fontSel.headerFont = new Font(headerBaseFont, fontSel.headerFont.getSize());
            }
        }
        Object[] data;
        Cell cell;
        Object type;
        // Compact layout applies only left to right. Frozen row-header columns then collapse to
        // the single column 0.
        boolean isCompact = grid != null && grid.isCompact && !isRTL;
        freezeIDX = freezeIDX >= 0 && isCompact ? 0 : freezeIDX;
        // Only grids with multi-level headers (pivots) have a header model; null skips straight to
        // the column-name row.
        if(xHeaderModel != null)
{
    // Each level's row is built as the RTL items (last to first), then blank frozen-column cells,
    // then the left-to-right items. In RTL the frozen blanks therefore end up on the right.
    for (int i = 0; i < xHeaderModel.length; i++) {
        label = "";
        counterforVisibleColumn=0;
        // Each item is {?, label, colspan, type}. Dummy headers lose every border when they are
        // the final cell; other cells get a bottom border plus a right border except the final
        // cell.
        if(isRTL){
            for(int k= xHeaderModel[i].size() - 1, l=-1; k > l; k--){
                data = xHeaderModel[i].get(k);
                label = (String)data[1];
                int colSpan = (Integer)data[2];
                type = data[3] ;
                int border = Rectangle.BOTTOM;
                if((Integer) type == DUMMY_HEADER){
                    border = k-1 != l ? border | Rectangle.RIGHT : Rectangle.NO_BORDER;
                }
                else if(k-1 != l){
                    border |= Rectangle.RIGHT;
                }

                cell = getHeaderCell(label, border, bgColor, borderClr, fontColor, fontSel);
                cell.setColspan(colSpan);
                table.addCell(cell);
                // Width tracking is recorded only at the column where a spanned cell starts, then
                // the counter advances by the span.
                colWidth[counterforVisibleColumn]=colWidth[counterforVisibleColumn]<label.length() ?label.length():colWidth[counterforVisibleColumn];
                headerWidth[counterforVisibleColumn]=headerWidth[counterforVisibleColumn]<label.length() ?label.length():headerWidth[counterforVisibleColumn];
                counterforVisibleColumn +=  colSpan;

            }
        }

        // Frozen columns 0 to freezeIDX get empty header cells. Only the last level draws a bottom
        // line, and the last frozen cell draws a right line to separate the frozen area.
        if(freezeIDX > -1){
            for(j = 0; j <= freezeIDX ; j++){
                cell = null;
                label = "";
                int border = Rectangle.NO_BORDER;
                if(i == xHeaderModel.length-1){
                    border |= Rectangle.BOTTOM;
                }

                if(j == freezeIDX){
                    border |= Rectangle.RIGHT;
                }
                cell = getHeaderCell(label, border, bgColor, borderClr, fontColor, fontSel);
                table.addCell(cell);
                colWidth[counterforVisibleColumn] =colWidth[counterforVisibleColumn]<label.length() ?label.length():colWidth[counterforVisibleColumn];
                headerWidth[counterforVisibleColumn]=headerWidth[counterforVisibleColumn]<label.length() ?label.length():headerWidth[counterforVisibleColumn];
                counterforVisibleColumn++;

            }
        }

        // Left-to-right levels follow the frozen blanks; the border rules mirror the RTL branch
        // with the final cell at the right end.
        if(!isRTL){
            for(int k= 0, l=xHeaderModel[i].size(); k < l; k++){
                data = xHeaderModel[i].get(k);
                label = (String)data[1];
                int colSpan = (Integer)data[2];
                type = data[3] ;

                int border = Rectangle.BOTTOM;
                if((Integer) type == DUMMY_HEADER){
                    border = k+1 != l ? border | Rectangle.RIGHT : Rectangle.NO_BORDER;
                }
                else if(k+1 != l){
                    border |= Rectangle.RIGHT;
                }

                cell = getHeaderCell(label, border, bgColor, borderClr, fontColor, fontSel);
                cell.setColspan(colSpan);
                table.addCell(cell);
                colWidth[counterforVisibleColumn]=colWidth[counterforVisibleColumn]<label.length() ?label.length():colWidth[counterforVisibleColumn];
                headerWidth[counterforVisibleColumn]=headerWidth[counterforVisibleColumn]<label.length() ?label.length():headerWidth[counterforVisibleColumn];
                counterforVisibleColumn +=  colSpan;

            }
        }
    }

}
        // Column-name row, walking viewCols backwards for RTL.
        counterforVisibleColumn=0;
        ArrayList<String> duplicateColNames = new ArrayList<String>();
        // Column names that occur more than once are collected so analysis views can qualify them
        // with their table name.
        ZDBGeneralUtil.findDuplicateColNamesInViewCols(duplicateColNames,viewCols);
		// i runs from the last column down to 0 in RTL, otherwise from 0 up; the bounds test ends
		// the loop in either direction.
		for(int i = isRTL ? viewCols.size()-1 : 0, s = isRTL ? -1 : 1; (i >= 0 && i < viewCols.size()) ; i += s)
		{
            // In compact pivots, columns 1 to rowList.size()-1 are merged into column 0. Reaching
            // column 1 jumps past them: with 3 row fields, i goes from 1 to 2 and the loop step
            // moves it to 3.
            if( isCompact && i == 1 && grid.pivot.rowList.size() > 1)
            {
               i += grid.pivot.rowList.size()-2;
                                    continue;
               }
			String colId = viewCols.get(i)[0].toString();
			if (colList.contains(colId))
			{
				String header = (String) (viewCols.get(i))[2];
                // The merged compact column 0 gets the pivot's compact label instead of the first
                // row field's name.
                if(isCompact && grid.pivot.rowList.size() > 0 && i == 0)
                {
                    header = grid.pivot.getCompactLabel(req);
                }
				Long objId = (Long)viewCols.get(i)[30];
                // For analysis views a duplicate name gets the source table's display name, as in
                // "Sales (Orders) ".
                if(conf.containsKey("WHICHVIEW") && (conf.get("WHICHVIEW").toString()).equalsIgnoreCase("analysis"))
                {
                    if(duplicateColNames.contains(header))
                    {
                        String tabName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objId,req);
                        if (!tabName.equals(""))
                        {
                            tabName = " (" + tabName + ") ";
                        }
                        else
                        {
                            tabName = "";
                        }
                        header = header + tabName;
                    }
                }
				int border = -1;
				// colWidth.length is the table's column count, so the last visible header cell has
				// no right border.
				if (counterforVisibleColumn+1 == colWidth.length)
				{
					border = Cell.BOTTOM;
				}
				else
				{
					border = Cell.BOTTOM | Cell.RIGHT;
				}

                cell = getHeaderCell(header, border, bgColor, borderClr, fontColor, fontSel);
				table.addCell(cell);
				// colWidth and headerWidth start at the header length; colWidth later grows with
				// data, and headerWidth lets it be reset on every new page.
				colWidth[counterforVisibleColumn]=colWidth[counterforVisibleColumn]<header.length() ?header.length():colWidth[counterforVisibleColumn];
				headerWidth[counterforVisibleColumn]=headerWidth[counterforVisibleColumn]<header.length() ?header.length():headerWidth[counterforVisibleColumn];

				counterforVisibleColumn++;

			}
		}
	}

	/**
	 * Adapter that takes the row range, columns, header model and data from the grid before
	 * writing the rows.
	 */
	private static void addTableData(ViewConfig vc,Table table,HashMap<String,Object> conf,ZDBGrid grid,Document document,PdfWriter writer,List colList,int[] colWidth,int[] headerWidth,ZDBRequest req,float[] colWidthRatio,int totalWidth,LinkedHashMap<String,JSONObject> formatPDF, ZDBPdfFontSelector fontSel) throws Exception
	{
		int startIndex = grid.realStartIndex -1;
		int endIndex = grid.realEndIndex;
		ArrayList<Object[]> userPermCols = grid.vc.getUserViewCols(req);
		addTableData(userPermCols,grid.xHeaderModel,table,conf,startIndex,endIndex,grid.tableData,document,writer,colList,colWidth,headerWidth,req,colWidthRatio,totalWidth,formatPDF,grid,fontSel);
	}

  /**
   * Builds a centred header cell with a 2-point border on the requested sides. The theme font
   * colour is set on the shared fontSel.headerFont, so it persists for later uses of that font,
   * including bold data cells.
   */
  private static Cell getHeaderCell(String label,int border, Color bgColor, Color borderClr, Color fontColor, ZDBPdfFontSelector fontSel) throws Exception
  {
    if(fontColor != null)
    {
      fontSel.headerFont.setColor(fontColor);
    }
    Paragraph headerPara = new Paragraph(label, fontSel.headerFont);
		Cell cell = new Cell(headerPara);

		cell.setBorderWidth(2);
    cell.setBorder(border);
    cell.setBorderColor(borderClr);

		if (bgColor != null)
		{
			cell.setBackgroundColor(bgColor);
		}
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    return cell;
  }

	/**
	 * Streams rows from startIndex (inclusive) to endIndex (exclusive) through the dataset's batch
	 * iterator and turns each row into one or more table rows. When the table no longer fits the
	 * page it trims rows until it does, writes the table and clears its body for the next page,
	 * keeping the header rows so they repeat. Compact pivots place each row-group level on its own
	 * indented row. Theme, conditional formats and KPI icons decide each cell's font, colour,
	 * alignment and borders.
	 */
	private static void addTableData(ArrayList<Object[]> viewCols,java.util.List<Object[]>[] xHeaderModel,Table table,HashMap<String,Object> conf,int startIndex,int endIndex,ZDBDataSetModel tableData,Document document,PdfWriter writer,List colList,int[] colWidth,int[] headerWidth,ZDBRequest req,float[] colWidthRatio,int totalWidthAlltheColumns,LinkedHashMap<String,JSONObject> formatPDF, ZDBGrid grid, ZDBPdfFontSelector fontSel) throws Exception
	{
      // With CANCELMAILONNODATA true, an export with no rows throws DATA_EMPTY after iteration so
      // scheduled mails can be cancelled.
      boolean suppressEmail = conf.get("CANCELMAILONNODATA") != null? Boolean.valueOf(conf.get("CANCELMAILONNODATA").toString()).booleanValue():false;

		// One table row per header-model row, plus the column-name row. Page breaks keep at least
		// this many rows. With HEADER off there are no header rows.
		int headerRowSize = !(Boolean)conf.get("HEADER") ? 0 : (xHeaderModel != null ? xHeaderModel.length+1 : 1);

		// COLUMNRATIO 0 sizes columns by their stored widths as percentages of
		// totalWidthAlltheColumns. Any other value or a missing value sizes them by text length.
		Object columnRatio = conf.get("COLUMNRATIO");
		boolean isWidthInProportion = (columnRatio != null && (Integer)columnRatio==0);
		// The same selection used for the columns also filters the rows through isValidRow.
		String[] colArray = conf.containsKey("SELECTEDCOLUMNS") ? conf.get("SELECTEDCOLUMNS").toString().split(",") : new String[0];

		// A negative start, as when realStartIndex is 0, is clamped to the first row.
		if (startIndex < 0) startIndex = 0;
		// The dataset must know the view type before rows are formatted.
		if(grid != null) {
		   grid.tableData.setViewType(grid.vc);
        }
        // The callback may run once per batch; the indexes it receives delimit that batch's rows.
        tableData.iterateInBatches(new DataSetIterator(){
            public void iterate(TableDatasetModel tdm,int startIndex, int endIndex )
            {
                try
                {

    // Analysis grids supply their chart context for number and date formatting; other grids format
    // without one.
    final ChartContext ctx = grid instanceof ZDBAnalysisGrid ? ((ZDBAnalysisGrid)grid).svc.ctx : null;
                    final Map<String,String[]> map = grid != null ? grid.themeMap : null;
                    final int gridType = grid != null ? grid.tableData.getGridType() : -1;
                    // Summary views carry the previous batch's last row into this batch. It is
                    // inserted at index 0 and the range moves up by one, so updateTableModel can
                    // see it as the preceding row but it is not exported again.
                    if(grid != null && grid.tableData.isSummaryView() )
                    {
                     if( grid.streamedExpLastRow != null )
                    {
                            grid.tableData.addRow(0,grid.streamedExpLastRow );
                            startIndex++;
                            endIndex++;
                         }
                     // Rebuilds the summary model for this batch, then loads the
                     // conditional-format definitions it needs.
                     grid.updateTableModel();
                     ZACondFormUtil.addFormatRowsToPDFMap(req, formatPDF);
                    }

                    BaseFont gridBf = null;
                    BaseFont gridBoldBf = null;
                    boolean  isCustomFontFamily = false;
                    // Custom theme fonts are used only for English, as in the header; otherwise
                    // the selector's language fonts apply.
                    if ( map != null && map.get("fontFamily")[0] != null && "ENGLISH".equals(fontSel.language) )
                    {
                       isCustomFontFamily = true;
                       gridBf = ZDBExportUtil.getFontForPDF( map.get("fontFamily")[0].replace(" ", "").toLowerCase() );
                       gridBoldBf = ZDBExportUtil.getFontForPDF( map.get("fontFamily")[0].replace(" ", "").toLowerCase() + "bold" );
                     }

                    // Whether pivot subtotals sit above their groups; this changes how compact
                    // rows pick their group label.
                    boolean isPivotSutotalTop = grid != null && grid.pivot != null && grid.pivot.isSubTotalPosTopValid();
                    boolean isRTL = (Boolean)conf.get("ISRTL");
                    boolean isCompact = grid != null && grid.isCompact && !isRTL;
                    int indentLevel =  0;
                    if(isCompact)
                    {
                        // Compact indentation step, used below: each level is indented by (10 + 5
                        // × (indentLevel − 1)) × column index points.
                        indentLevel = Integer.parseInt(grid.pivot.getCompactIndentValue());
                    }

                    int groupSize=0;
                    if(grid != null && grid.pivot !=  null)
                    {
                        groupSize=grid.pivot.rowList.size();
                    }
                    boolean isSubTopConfigModified = false;

                    // i is also moved backwards by the page-overflow handling below, so rows
                    // removed from a full page are rebuilt on the next one.
                    for(int i = startIndex; i < endIndex ; i++)
                    {
                        ZDBRow r = tableData.getRowAt(i);
                      // Skipped rows are never exported.
                      if (r.skipRow)
                      {
                        // In compact top-subtotal layout a skipped row's leading group labels are
                        // copied into the next row, up to the first empty one, so those labels
                        // still appear.
                        if(isCompact && isPivotSutotalTop && i+1 < endIndex)
                        {

                            ZDBRow nextRow = tableData.getRowAt(i+1);
                            for(int tempIndex = 0; tempIndex < groupSize; tempIndex ++)
                            {
                                if(r.getCell(tempIndex).dispValue.equals(""))
                                break;
                                nextRow.getCell(tempIndex).dispValue = r.getCell(tempIndex).dispValue;
                            }
                            isSubTopConfigModified = true;

                        }
                        continue;
                      }
                      // Rows outside the SELECTEDCOLUMNS selection are dropped.
                      if(!ZDBExportAPI.isValidRow(r,"view",colArray))
                      {
                        continue;
                      }
                      // counterforVisibleColumn is the table column being filled and is reset when
                      // a compact row wraps to a new table row. actualColCount counts every cell
                      // of the data row.
                      int              counterforVisibleColumn=0;
                      int              actualColCount = 0;
                      // When true, the rest of the current table row is filled with blank,
                      // unstyled cells: measure columns are left empty on rows that show a higher
                      // group level.
                      boolean dummyCellsForUpcomingColumns = false;
                      // Counts the leading group columns already shown or empty; each wrap of a
                      // compact row starts at this column.
                      int currentStartColIndex = 0;

                    // Columns run right to left for RTL; j may be reassigned inside the loop by
                    // the compact logic.
                    for(int j = isRTL ? viewCols.size()-1 : 0, sign = isRTL ? -1 : 1; (j >= 0 && j < viewCols.size()) ; j += sign)
                     {

                         boolean isIndexChanged = false;

                         boolean isIntendNeeded = false;

                            // Bottom-subtotal compact rows: empty group cells are skipped. The
                            // first non-empty one is shown (indented if not column 0), and
                            // reaching a second non-empty one jumps to the measure columns as
                            // blanks. At the last column the row wraps back to the next group
                            // level. Example with groups A, B, C and measures x, y: "A,–,–", then
                            // "B,–,–", then "C,x,y".
                            if(isCompact)
                            {
                                     if(!isPivotSutotalTop && j < groupSize)
                                    {
                                    ZDBCell curTempCell= r.getCell(j);
                                        if (curTempCell.dispValue.equals(""))
                                            {
                                                currentStartColIndex++;
                                                continue;
                                            }
                                            // A deeper non-empty group label exists, so this table
                                            // row ends here; the remaining columns are emitted as
                                            // blanks and the label waits for a later pass.
                                            if(j > currentStartColIndex && j < groupSize)
                                            {

                                              // Jump to the first measure column.
                                              j = groupSize;
                                              // A grid made only of group columns has no measures
                                              // to blank out, so it wraps immediately to the next
                                              // group level.
                                              if(j >= viewCols.size())
                                              {
                                                  j = currentStartColIndex++;
                                                  dummyCellsForUpcomingColumns = false;
                                                  counterforVisibleColumn = 0;
                                                  continue;
                                              }
                                              // Marks the rest of this table row as blank filler
                                              // cells.
                                              dummyCellsForUpcomingColumns = true;
                                            }
                                            else if(j > 0)
                                            {

                                             // This cell is the deepest level for this pass and is
                                             // shown indented by its column index.
                                             isIntendNeeded = true;

                                            }
                                    }
                                    // Top-subtotal compact rows show a single group cell: the
                                    // deepest non-empty label, found by scanning from the last
                                    // group column down.
                                    if(isPivotSutotalTop && j == 0)
                                    {
                                        // isIndexChanged is set when the deepest group cell is
                                        // empty, so after this cell j is moved to groupSize - 1 to
                                        // continue with the measures.
                                        for(int curCellIdx = groupSize-1; curCellIdx >= 0; curCellIdx--)
                                        {

                                                ZDBCell curTempCell= r.getCell(curCellIdx);
                                                if(!curTempCell.dispValue.equals(""))
                                                {

                                                    j = curCellIdx;
                                                    isIntendNeeded=true;
                                                    break;
                                            }

                                                isIndexChanged = true;
                                        }
                                    }

                            }
                            // Columns outside colList are left out; their index still advances j.
                            String colId = viewCols.get(j)[0].toString();
                        String dataType = viewCols.get(j)[6].toString();
                            // A skipped column leaves the table column counter unchanged, so table
                            // columns stay contiguous.
                            if(!colList.contains(colId)) continue;
                            String colAlignment = viewCols.get(j)[31].toString();
                            ZDBCell curCell = r.getCell(j);
                        String className = curCell.classId;
                        String bgColor = (String)curCell.bgColor;
                            String fontColor = (String)curCell.fontColor;

                            // The theme's font colour for the cell class wins over the cell's own
                            // font colour.
                            String classFontColor = ZDBPdfExport.getFontForCell(curCell,map);
                            fontColor = classFontColor != null ? classFontColor : fontColor;
                        Boolean isCellBold=null;
                        boolean isCellItalic = false;
                            boolean isIconOnly = false;
                            String cellAlign = null;
                            Chunk kpi = null;
                        boolean hasKPI=false;
                        String kpiContent ="";
                        Font kpiFont = null;
                        Integer kpiIconAlign=Integer.valueOf(1);
                        Boolean kpiIconPos=Boolean.valueOf(true);
                        // Conditional formats apply through the cell's style id, except on blank
                        // filler cells. They can set font colour, bold, italic, alignment,
                        // icon-only display and a KPI icon.
                        if(curCell.styleId!=null  && !dummyCellsForUpcomingColumns)
                       {
                            String styleId=curCell.styleId;
                            // A KID part in the style id points to a KPI definition in formatPDF.
                            String kpiId=ZACondFormUtil.getRequiredIdFromStyleId(styleId,"KID");
                            String condFontColor=ZACondFormUtil.getColor(curCell.styleId,3,req);
                            fontColor=condFontColor==null?fontColor:condFontColor;
                            isCellBold=ZACondFormUtil.checkCellBold(curCell.styleId,req);
                            isCellItalic=ZACondFormUtil.checkCellItalic(curCell.styleId,req);
                            cellAlign=ZACondFormUtil.checkCellAlign(curCell.styleId, req);
                            isIconOnly = ZACondFormUtil.checkIconOption(curCell.styleId,req);

                            // KPI definitions give the icon code, colour, alignment (1 left, 2
                            // centre, otherwise right) and placement flag.
                            if(kpiId!=null)
                            {
                                hasKPI=true;
				JSONObject kpiInfo=formatPDF.get(kpiId);
				// The icon code is translated into a glyph rendered with the font below.
				kpiContent=PDFConstants.KPICODESPDF.get(kpiInfo.getString("KPIICON"));
                                String kpiColor= kpiInfo.getString("ICONCOLOR");
                                kpiIconAlign=kpiInfo.getInt("ICONALIGN");
                                kpiIconPos=kpiInfo.getBoolean("ICONPLACEMENT");
                                // The KPI glyphs are drawn with the "symbola" font from
                                // PDF_FONT_MAP.
                                String symbolaFont= ZDBExportConstants.PDF_FONT_MAP.get("symbola");

                                BaseFont bf=null;
                                try
                                {
                                  // If the symbol font cannot be loaded, Helvetica is used so the
                                  // export continues.
                                  bf = BaseFont.createFont(symbolaFont, BaseFont.IDENTITY_H, false);
                                }
                                catch(Exception e)
                                {
                                  bf = BaseFont.createFont("Helvetica", "Cp1252", false);
                                }

                                // ICONCOLOR must be a colour string that Color.decode accepts.
                                kpiFont=new Font(bf, 12f, Font.getStyleValue("plain"), Color.decode(kpiColor));
                            }
                       }
                        // Formats the value, then adds any conditional prefix or suffix; blank
                        // filler cells print nothing.
                        String convValue = curCell.getFormattedValue(null,ctx);
                        convValue = dummyCellsForUpcomingColumns ? "" : ZACondFormUtil.setPrefixSuffix(curCell, convValue);
                            if(className == null) className = "dataCell";

                            Chunk dataValue = null;
                            Paragraph dataPara = new Paragraph();

                        // Theme fonts when set, else the language fonts from the selector.
                        BaseFont bf = gridBf;
                        BaseFont boldBf = gridBoldBf;
                        if(bf == null){
                        bf = fontSel.getBaseFont();
                        }
                        if(boldBf == null){
                          boldBf  = fontSel.getBoldBaseFont();
                          }

                         // Bold cells are those with a summary bold class in grid type 4, a bold
                         // class, row type 2, or any conditional bold setting (even bold = false).
                         // Without a font colour they use the shared header font, whatever the
                         // conditional bold or italic says.
                         if((gridType == 4 && ZDBPdfExport.summaryBoldCellClassId.contains(className))  || ZDBPdfExport.boldCellClassId.contains(className) || r.type==2 || isCellBold != null)
                        {
                          // With a colour, the font is bold, bold italic, italic or regular
                          // according to the conditional bold and italic settings; with no
                          // conditional bold it is plain bold. All are 10 points.
                          if(fontColor != null)
                          {
                            Font colorFont=new Font(boldBf, 10);
                            if(isCellBold!=null && !isCellBold && isCellItalic)
                            {
                              colorFont = new Font(bf,10,Font.ITALIC);
                            }
                            else if(isCellBold!=null && isCellBold && isCellItalic)
                              colorFont = new Font(boldBf,10,Font.ITALIC);
                            else if(isCellBold!=null && !isCellBold && !isCellItalic)
                              colorFont = new Font(bf,10);
                            colorFont.setColor(ZDBPdfExport.getColorObj(fontColor));
                            dataValue = new Chunk(convValue, colorFont);
                          }
                          else
                          {
                            dataValue = new Chunk(convValue, fontSel.headerFont);
                          }
                        }
                        else if(!dataType.equalsIgnoreCase("URL"))
                        {
                          // Non-URL values: a colour gives a 10-point font (italic if set);
                          // otherwise the theme font or the selector's data font.
                          if(fontColor != null)
                          {
                            Font colorFont = new Font(bf, 10);
                            if(isCellItalic)
                              colorFont = new Font(bf,10,Font.ITALIC);
                            colorFont.setColor(ZDBPdfExport.getColorObj(fontColor));
                            dataValue = new Chunk(convValue, colorFont);
                          }
                          else
                          {
                              dataValue = new Chunk(convValue, isCustomFontFamily ? new Font(bf, 10) : fontSel.dataFont);
                          }
                        }
                        else
                        {
                          // URL values become a link whose target is the displayed text itself.
                          Anchor anchor = new Anchor();
                          if(fontColor != null)
                          {
                            Font colorFont = new Font(bf, 10);
                            if(isCellItalic)
                              colorFont = new Font(bf,10,Font.ITALIC);
                            colorFont.setColor(ZDBPdfExport.getColorObj(fontColor));
                            anchor.setFont(colorFont);
                          }
                          else
                          {
                              anchor.setFont(isCustomFontFamily ? new Font(bf, 10) : fontSel.dataFont);
                          }
                          anchor.add(convValue);
                          anchor.setReference(convValue);
                          dataPara.add(anchor);
                        }


                          // KPI layout: icon-only shows just the icon. Alignment 1 puts the icon
                          // before the value and 3 after it; when placement is false, four spaces
                          // pad between them.
                          if(hasKPI)
                          {
                                  // Icon-only cells drop the value; paragraph alignment follows
                                  // the icon alignment.
                                  if(isIconOnly)
                             {
                                kpi = new Chunk(kpiContent,kpiFont);
                                dataPara.add(kpi);
                                int kpiAlign = kpiIconAlign.intValue()==1 ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT;
                                dataPara.setAlignment(kpiAlign);
                            }
                            else if(kpiIconAlign.intValue()==1)
                            {
                                // Alignment 1 puts the icon first; four trailing spaces separate
                                // it from the value when placement is false.
                                kpiContent = kpiIconPos.booleanValue() ? kpiContent : kpiContent+"    ";
                                kpi = new Chunk(kpiContent,kpiFont);
                                dataPara.add(kpi);
                                dataPara.add(dataValue);
                            }

                            else if(kpiIconAlign.intValue()==3)
                            {
                                // Alignment 3 puts the icon last; four leading spaces separate it
                                // when placement is false.
                                kpiContent = kpiIconPos.booleanValue() ? kpiContent : "    "+kpiContent;
                                kpi = new Chunk(kpiContent,kpiFont);
                                dataPara.add(dataValue);
                                dataPara.add(kpi);
                            }

                          }
                          else
                          {
                                dataPara.add(dataValue);
                          }
                            // Compact group labels are indented by level. Example: indentLevel 2
                            // at column 2 gives (10 + 5) × 2 = 30 points.
                            if ( isIntendNeeded  &&   j > 0 && j < groupSize  )
                            {
                                dataPara.setIndentationLeft( (10 + (5 * (indentLevel - 1))) * j);
                            }
                            Cell cell = new Cell();
                            cell.addElement(dataPara);
                        // Alignment precedence: icon-only KPI, then conditional alignment, then
                        // the column's own alignment.
                        if(hasKPI && isIconOnly){
                        int kpiCellAlign = kpiIconAlign.intValue()==1 ? Element.ALIGN_LEFT : (kpiIconAlign.intValue()==2 ? Element.ALIGN_CENTER : Element.ALIGN_RIGHT);
                            cell.setHorizontalAlignment(kpiCellAlign);
                           }
                           else if(cellAlign!=null)
                           {
                            int cellAlignVal=cellAlign.equals("Left")?Element.ALIGN_LEFT:(cellAlign.equals("Right")?Element.ALIGN_RIGHT:Element.ALIGN_CENTER);
                            cell.setHorizontalAlignment(cellAlignVal);
                            }
                            else if(colAlignment.equals("Left")){
                                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            }
                            else if(colAlignment.equals("Right")) {
                                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                            }
                            else if(colAlignment.equals("Center")){
                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            }

                            // The last table column draws no right border in most styles.
                            boolean isLastCell = counterforVisibleColumn+1 == colWidth.length;
                        // Filler cells and compact group cells above the last group level do not
                        // get the cell's extra bottom line, except on row type 2.
                        ZDBPdfExport.setClass(curCell,cell,isLastCell,tableData.getZRTheme(), req,map, i, dummyCellsForUpcomingColumns || (isCompact && r.type != 2 && j < (groupSize-1)));
                        // The cell's own "#RRGGBB" background overrides the colour setClass chose,
                        // including theme and conditional colours.
                        if (bgColor != null)
                        {
                          String r1 = bgColor.substring(1, 3);
                          String g = bgColor.substring(3,5);
                          String b = bgColor.substring(5);
                          cell.setBackgroundColor(new Color(Integer.valueOf(r1,16).intValue(),Integer.valueOf(g,16).intValue(),Integer.valueOf(b,16).intValue()));
                        }
                            table.addCell(cell);

                            // Proportional mode uses the stored width as a whole-number
                            // percentage, by integer division. Example: 150 × 100 / 450 gives 33.
                            if (isWidthInProportion)
                            {
                                int maxWidth = (Integer) viewCols.get(j)[10];

                                maxWidth = maxWidth > 0 ? maxWidth : 150;
                                float widthInPercent = (maxWidth * 100) / totalWidthAlltheColumns;
                                colWidthRatio[counterforVisibleColumn] = widthInPercent;
                            }
                            else
                            {
                                // Text mode tracks the longest text per column; colWidthfn caps it
                                // when the widths are applied.
                                colWidth[counterforVisibleColumn] = colWidth[counterforVisibleColumn]<convValue.length() ?convValue.length():colWidth[counterforVisibleColumn];
                            }

                            counterforVisibleColumn++;
                            actualColCount++;

                            // After a top-subtotal group cell picked from below the last group
                            // column, skip the remaining group columns.
                            if(isIndexChanged)
                                j=groupSize-1;

                            // Bottom-subtotal compact rows wrap back to the next group level after
                            // the last column until every level has had its own table row.
                            if(    isCompact
                                && !isPivotSutotalTop
                                && (j + 1 == viewCols.size())
                                && (currentStartColIndex < (groupSize-1)))
                            {
                                    j = currentStartColIndex++;
                                    dummyCellsForUpcomingColumns = false;
                                    counterforVisibleColumn = 0;
                                }
                        }

						// Widths must be set before fitsPage so the measured row heights match the
						// final layout.
						ZDBPdfExport.setWidth(table, isWidthInProportion, colWidth, colWidthRatio);

                        // fitsPage checks, with a 20-point margin, whether the whole table still
                        // fits on the current page.
                        if(!writer.fitsPage(table,20))
                        {
                            // Rows are removed from the end, and i moves back past skipped rows,
                            // until the table fits. At least the header rows plus one body row
                            // stay, so the loop always ends. The for loop's i++ then rebuilds the
                            // removed rows on the next page.
                            int tableSize = table.size();
                            if(tableSize > headerRowSize+1)
                            {
                                do
                                {
                                    table.deleteLastRow();
                                    do
                                    {
                                        --i;
                                    }
                                    while((i >= 0) && (tableData.getRowAt(i).skipRow));
                                }
                                while(!writer.fitsPage(table,20) && (table.size() > headerRowSize+1) && (i >= 0));
                            }

                            // The last row on the page gets a closing bottom border before the
                            // table is written.
                            changeBorderForLastRow(table);
                            document.add(table);

                            // Removes all body rows but keeps the header rows, so they repeat at
                            // the top of the next page.
                            tableSize = table.size();
                            for(int s = headerRowSize; s < tableSize; s++)
                                table.deleteLastRow();

                            document.newPage();

                            // Column widths restart from the header lengths so each page is sized
                            // by its own content.
                            for(int col=0; col < colWidth.length; col++)
                                colWidth[col] = headerWidth[col];
                        }
                            if(isSubTopConfigModified)
                            {
                                isSubTopConfigModified = false;
                                isPivotSutotalTop = true;
                            }
                    }

                    // The summary's last row of this batch is kept for the next batch (see the
                    // insertion at index 0 above).
                    if(grid != null && grid.tableData.isSummaryView() && grid.tableData.getRowCount() >= 1 )
                    {
                        grid.streamedExpLastRow =  grid.tableData.getRowAt( grid.tableData.getRowCount()-1 );
                    }
                }
                catch(Exception e)
                {
                    // iterate cannot throw checked exceptions, so failures are wrapped and surface
                    // from iterateInBatches.
                    throw new RuntimeException(e);
                }
                // Tells the dataset how many rows this batch covered.
                tableData.addToRowCount(endIndex);
            }
        }, startIndex, endIndex);

      // Raised only after all batches have run.
      if(suppressEmail && tableData.getRowCount() == 0)
         throw new ZDBException(DATA_EMPTY,null,null);
      // Writes the rows left over after the last page break; a table with only header rows is not
      // written.
      if (table.size() > headerRowSize)
      {
				changeBorderForLastRow(table);
              	document.add(table);                                //Add last set of cell which doesn't fit in the earlier page.
      }
	}

    /** Closes the last row of a table that is split across pages with a bottom border. */
    static void changeBorderForLastRow(Table table)
    {
        // The last row may contain empty positions or spanned cells, so only Cell instances get
        // the bottom border; an empty table is left unchanged.
        int last = table.size() - 1;
        for (int col = 0; last >= 0 && col < table.getColumns(); col++)
        {
            Object cell = table.getElement(last, col);
            if (cell instanceof Cell)
            {
                ((Cell) cell).enableBorderSide(Rectangle.BOTTOM);
            }
        }
    }

    /**
     * Applies the proportional percentages or the capped text lengths as relative column widths.
     */
    static void setWidth(Table table,Boolean isWidthInProportion, int[] colWidth, float[] colWidthRatio) throws BadElementException
    {
        if (isWidthInProportion)
        {
            table.setWidths(colWidthRatio);
        }
        else
        {
            table.setWidths(colWidthfn(colWidth));
        }
    }

    /**
     * Caps each text length at 15 in place (so the caller's colWidth changes) and returns the
     * lengths as relative widths. Example: lengths 3, 40 and 8 become widths in the ratio 3:15:8.
     */
    private static float[] colWidthfn(int[] colWidth)
    {
        int tot = 0;
        for (int c = 0; c < colWidth.length; c++)
        {
            if (colWidth[c] > 15)
                colWidth[c] = 15;
        }
        // iText treats these as relative weights, so only their proportions matter.
        float[] columnWidth = new float[colWidth.length];
        for(int c= 0; c < columnWidth.length; c++)
            columnWidth[c] = colWidth[c];
        return columnWidth;
    }
	/**
	 * Builds the export conf from the request and validates the margins. It also stores the
	 * settings rows to persist in the EXPORTSETTINGS request attribute. The header/footer settings
	 * are taken from the request only for the database owner; other users get the fixed defaults.
	 */
	public static HashMap getPDFExportSettings(ZDBRequest req,String whichView,String title) throws Exception
	{
		HashMap conf=new HashMap();
         // In multi-view exports SELECTOBJID picks the view whose database decides the owner and
         // branding; otherwise OBJID does.
         boolean isMultiView=req.getRequiredBooleanParam("MULTIVIEW");
        Long viewId=isMultiView?req.getRequiredLongParam("SELECTOBJID"):req.getRequiredLongParam("OBJID");
		ZDBDomainMap dm = req.getDomainMap();	

	    ViewConfig vc = ZDBCacheAPI.getConfig(viewId,req);
		Object[] viewDet = vc.viewDet;
		Long dbId   = (Long) viewDet[6];
        // POWERED records whether the domain shows the product branding in PDFs for this database.
        conf.put("POWERED",dm.showZRinPDF(dbId,req));
        conf.put("WHICHVIEW",whichView);
        conf.put("PAPERSIZE",req.getRequiredIntParam("PAPERSIZE"));
        conf.put("PAPERSTYLE",req.getRequiredParam("PAPERSTYLE"));
        conf.put("HIDDEN",req.getBooleanParam("HIDDEN",false));
        conf.put("HEADER",req.getBooleanParam("HEADER",true));
        conf.put("ROWIDS",req.getBooleanParam("ROWIDS",false));
                Boolean includePii=req.getBooleanParam("PIICOL",false);
                conf.put("PIICOL",includePii);
        conf.put("CANCELMAILONNODATA",req.getBooleanParam("CANCELMAILONNODATA",false));
        // COLUMNRATIO defaults to 1, text-length column widths.
        conf.put("COLUMNRATIO", req.getIntParam("COLUMNRATIO",1));
        Boolean isPasswordProtect = req.getBooleanParam("SETPASSWORD", false);
        conf.put("SETPASSWORD", isPasswordProtect);

        // The password is stored only when protection is requested.
        if(isPasswordProtect)
        {
          conf.put("EXPPASSWORD", req.getParameter("EXPPASSWORD"));
        }

                // Column selection applies to single sheet or report exports only.
                if(isMultiView==false)
                        {
                        String []selectedCols=req.getParameterValues("SELECTCOL");
                        if(selectedCols!=null && (whichView.equals("SHEET") || whichView.equals("REPORT")))
                    conf.put("SELECTEDCOLUMNS",StringUtils.join( selectedCols, ","));
			    	}
		
			else	
			{	
			String selectedView="";
			 	// Each selected view must allow export for this user before it joins the
			 	// comma-separated SELECTEDVIEW list.
			 	for(int i=0,j=req.getRequiredParamValues("SELECTOBJID").length;i<j;i++)
		    	{
					if(i>0)
				 selectedView+=",";
				long view= Long.valueOf(req.getRequiredParamValues("SELECTOBJID")[i]);
                                ZDBSecurityAPI.validateIfOperationAllowed(view,req,"CANEXPORT"," to export");
				selectedView+=view;
		     	}
                
                conf.put("SELECTEDVIEW",selectedView);	
		
		    }
	
   		  // Each margin is required and must lie within 0 to 1; chkMarginValue throws otherwise.
   		  conf.put("TOPMARGIN",     req.getRequiredFloatParam("TOPMARGIN"));
          chkMarginValue(req.getRequiredFloatParam("TOPMARGIN"));
  		  conf.put("BOTTOMMARGIN",  req.getRequiredFloatParam("BOTTOMMARGIN"));
          chkMarginValue(req.getRequiredFloatParam("BOTTOMMARGIN"));
  		  conf.put("LEFTMARGIN",    req.getRequiredFloatParam("LEFTMARGIN"));
          chkMarginValue(req.getRequiredFloatParam("LEFTMARGIN"));
          conf.put("RIGHTMARGIN",   req.getRequiredFloatParam("RIGHTMARGIN"));
          chkMarginValue(req.getRequiredFloatParam("RIGHTMARGIN"));
          // SHOWTITLE and SHOWDESC default to 0, placing them before the content.
          conf.put("SHOWTITLE",req.getIntParam("SHOWTITLE",0));
          conf.put("SHOWDESC",req.getIntParam("SHOWDESC",0));
          conf.put("GENERATETOC",req.getBooleanParam("GENERATETOC",false));
          // LANGUAGE is kept as a string code, "0" by default.
          conf.put("LANGUAGE", req.getParam("LANGUAGE", "0"));
        conf.put("SHOWUFCR",req.getBooleanParam("SHOWUFCR",false));
		conf.put("SHOWDRILLFLOW",req.getBooleanParam("SHOWDRILLFLOW",false));
		conf.put("GENERATEWIDGET",req.getIntParam("GENERATEWIDGET",0));
        conf.put("ISRTL",req.getBooleanParam("ISRTL",false));
                
		 // Six header/footer slots named ZDBHEAD/ZDBFOOT + LEFT/CENTER/RIGHT. A slot value of 1
		 // uses the view title as its text; any other value takes the text from the slot's TXT
		 // parameter.
		 String[] position=new String[]{"LEFT","CENTER","RIGHT"};
                 String[] headfooter=new String[]{"HEAD","FOOT"};

                 for(int i=0;i< headfooter.length ;i++)
                 {
                   for(int j=0;j<position.length;j++)
                       {
                          String idName="ZDB"+headfooter[i]+position[j];
                          int val=req.getRequiredIntParam(idName);
                          conf.put(idName,val);
                          // Value 1 means the slot shows the title.
                          if(val==1)
                            conf.put(idName+"TXT",title); 
                          else                          
                            conf.put(idName+"TXT",req.getParameter(idName+"TXT"));
			   }
		   }
		 // Every settings row is {property name, value string, user id}.
		 Long zuId = ZDBSecurityAPI.getZUID();
		 boolean isDbOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
		 String []commonPropName=new String[] {"BOTTOMMARGIN","LANGUAGE","LEFTMARGIN","PAPERSIZE","PAPERSTYLE",
                 "RIGHTMARGIN","SHOWDESC","SHOWTITLE","TOPMARGIN","SHOWUFCR","HIDDEN","GENERATETOC","SHOWDRILLFLOW","GENERATEWIDGET","COLUMNRATIO"};

         
		 String []ownerPropName=new String[]{"ZDBFOOTCENTER","ZDBFOOTCENTERTXT","ZDBFOOTLEFT","ZDBFOOTLEFTTXT","ZDBFOOTRIGHT","ZDBFOOTRIGHTTXT",
                 "ZDBHEADCENTER","ZDBHEADCENTERTXT","ZDBHEADLEFT","ZDBHEADLEFTTXT","ZDBHEADRIGHT","ZDBHEADRIGHTTXT"};
		 int exportSettingsLength =commonPropName.length+ownerPropName.length;
		 // 15 common properties plus 12 header/footer properties give 27 rows.
		 Object [][]exportSettings=new Object[exportSettingsLength][3];
		 addExportSettingsInfo(exportSettings,commonPropName, conf, zuId,0);
         int commonParamsLen = commonPropName.length; 

		 // Owner-only properties come from conf for the database owner. Every listed key must have
		 // a non-null value there, because its toString is called.
		 if(isDbOwner)
		 {
		   addExportSettingsInfo(exportSettings,ownerPropName,conf, zuId,commonParamsLen); 
		 }
		 else
		 {
           // Positional defaults for ownerPropName, matching the values setDefaultExportPref gives
           // the same keys.
           String []propValue=new String[]{"3","","0","","0","","0","0","1","","2",""};        
		   addDefExportSettingsInfo(exportSettings,ownerPropName,propValue, zuId,commonParamsLen); 
	     }
		 // Persisting these rows happens outside this method.
		 req.setAttribute("EXPORTSETTINGS", exportSettings);
         return conf;
    }


	/**
	 * Fills rows startPos onward with each name, its conf value as a string and the user id.
	 * exportSettings must have room for startPos + propName.length rows.
	 */
	public static void addExportSettingsInfo(Object [][]exportSettings,String []propName,HashMap conf, Long zuId,int startPos)   
    {
      for (int i=startPos,j=0,len=propName.length;i<startPos+len;i++,j++)
      {
        exportSettings[i][0] = propName[j];
        exportSettings[i][1] = conf.get(propName[j]).toString();
        exportSettings[i][2] = zuId;
      }
    }
    /**
     * Same as addExportSettingsInfo but takes the values from the parallel propValue array.
     */
    public static void addDefExportSettingsInfo(Object [][]exportSettings,String []propName,String[]propValue,Long zuId,int startPos)   
    {
      for (int i=startPos,j=0,len=propName.length;i<startPos+len;i++,j++)
      {
        exportSettings[i][0] = propName[j];
        exportSettings[i][1] = propValue[j];
        exportSettings[i][2] = zuId;
      }
    }

    //Returns a HashMap which contains PDF export settings of a particular user of the current DB.

    public static HashMap getPdfUserPreferences(Long dbId,ZDBRequest request)throws Exception
    {
         // Starts from the defaults and overlays the user's stored settings. For users other than
         // the database owner, the owner's stored header/footer settings are overlaid as well.
         // LANGUAGE ends up non-null.
         HashMap hm = new HashMap();
         Long zuId  = ZDBSecurityAPI.getZUID();
         Long zsoId = null;
         Long dbOwnerZuId = ZDBZIDUtil.getZUIDFromDBId(dbId,request);
         // This user id gets the defaults only, with no stored settings read.
         if(zuId.longValue() == -20L)
         {
           hm = setDefaultExportPref(hm,request);
         }
         else
         {
             // The stored settings live in the user's service-org store; for this marker value the
             // database owner's org is used instead.
             zsoId=ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);

            if(zsoId.longValue() == -9753L)
            {
                zsoId=ZDBServiceOrgAPI.getIfZsoIdExist(dbOwnerZuId, request);
            }

            // Each returned row holds the property name in [1] and its value in [2].
            String sql = SQLQueryAPI.getSQLString("ZDBGetExportProps",new Object[][]{{"USER_ZUID",zuId}});
            ArrayList<Object[]> props = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId.toString()));
             if(props.isEmpty())
             {
               hm = setDefaultExportPref(hm,request);
             }
             else
             {
                // Defaults first, so properties the user never saved keep their default values.
                hm = setDefaultExportPref(hm,request);

                int len = props.size();
                for(int i = 0 ; i < len;i++)
                {
                    hm.put(props.get(i)[1],props.get(i)[2]);
                }
            }
			
		 }
         // Non-owners always see the owner's header and footer, whatever they saved themselves.
         boolean isDbOwner = ZDBSecurityAPI.isDBOwner(dbId, request);
         if(!isDbOwner)
         {
          zsoId=ZDBServiceOrgAPI.getIfZsoIdExist(dbOwnerZuId, request);
          String query = SQLQueryAPI.getSQLString("ZDBGetExportProps",null,new Object[][]{{"USER_ZUID",dbOwnerZuId}});
          ArrayList<Object[]> dbOwnerProps = SQLQueryAPI.getAsListOfArray(query,new RptSQLAdapter(zsoId.toString()));

             int j = dbOwnerProps.size();

             for(int i=0;i<j;i++)
             {
                  Object[] dbOwnerPropObj = dbOwnerProps.get(i);
                  String key = (String) dbOwnerPropObj[1];
                  // Only header and footer keys are taken from the owner's settings.
                  if(key.contains("ZDBHEAD") || key.contains("ZDBFOOT"))
                  {
                    hm.put(key,dbOwnerPropObj[2]);
                  }
             }
         }
		 // Covers a stored LANGUAGE row with a null value.
		 if(hm.get("LANGUAGE") == null)
		 {
			  hm.put("LANGUAGE","0");
		 }
         return hm;
       }
   /**
    * Returns the index of the request locale's language in langs as a string. The first match
    * wins, so "en" always gives "0", "zh" "1" and "ja" "2"; anything else falls back to "0".
    */
   public static String getDefLocaleLang(ZDBRequest req)
           {
              String[] langs={"en","zh","ja","en","en"};
              String[] localeInfo = I18NAPI.getLocaleInfo(req,null);
              String selLang="0";
              for(int i=0;i<langs.length;i++)
               {
                  if(localeInfo[0].equals(langs[i]))
                  {
                   selLang=i+"";
                   break;
                  }
              }
              return selLang;
          }
   /**
    * Puts the default export settings into hm, as strings, and returns the same map.
    */
   public static HashMap setDefaultExportPref(HashMap hm,ZDBRequest req)
         {
            String[] propName=new String[]{"BOTTOMMARGIN","GENERATETOC","LANGUAGE","LEFTMARGIN",
                         "PAPERSIZE","PAPERSTYLE","RIGHTMARGIN","SHOWDESC","SHOWTITLE","TOPMARGIN",
                         "ZDBFOOTCENTER","ZDBFOOTCENTERTXT","ZDBFOOTLEFT","ZDBFOOTLEFTTXT","ZDBFOOTRIGHT",
                         "ZDBFOOTRIGHTTXT","ZDBHEADCENTER","ZDBHEADCENTERTXT","ZDBHEADLEFT","ZDBHEADLEFTTXT",
                         "ZDBHEADRIGHT","ZDBHEADRIGHTTXT","SHOWUFCR","HIDDEN","SHOWDRILLFLOW","ZOOMFACTOR","COLUMNRATIO"};
            // Values line up with propName by position: margins 0.25, TOC "true", the locale's
            // language, paper code "5" (automatic size), Portrait, zoom "100" and COLUMNRATIO "1".
            String[] propValue=new String[]{"0.25","true",getDefLocaleLang(req),"0.25","5","Portrait","0.25","0","0",
                        "0.25","3","","0","","0","","0","0","1","","2","","false","false","false","100","1"};
           for(int i=0;i<propName.length;i++)
           {
            hm.put(propName[i],propValue[i]);
           }
        return hm;
   }

    /**
     * Runs the object query against the database's store and keeps only the views this user may
     * export.
     */
    private static ArrayList<Object[]> getViewsForMultiPDF(String sql,ZDBRequest req,Long dbId) throws Exception

    {
        ArrayList<Object[]> objsList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(dbId));
        return ZDBExportUtil.getViewsWithExportPerm(objsList,req);

    }

    /**
     * ISFOLDEREXP chooses between all objects of the database and the objects of one folder
     * (FOLDERID then required).
     */
    public static ArrayList<Object[]> getViewsForMultiPDF(ZDBRequest req) throws Exception
    {
        boolean isFolderExp = req.getBooleanParam("ISFOLDEREXP",false);
        Long dbId = req.getRequiredLongParam("DBID");
          String sql = !isFolderExp ? SQLQueryAPI.getSQLString("ZDBGetObjsForDB",new Object[][]{{"DBID",dbId}}) : SQLQueryAPI.getSQLString("ZDBGetObjsForFolder",new Object[][]{{"FOLDERID",req.getRequiredLongParam("FOLDERID")}});
          return getViewsForMultiPDF(sql, req,dbId);
    }

  /**
   * Same permission filtering, applied to the objects returned by the CSV query.
   */
  public static ArrayList<Object[]> getViewsForMultiCSV(ZDBRequest req) throws Exception
     {
       Long dbId = req.getRequiredLongParam("DBID");
       String sql =SQLQueryAPI.getSQLString("ZDBGetCSVObjsForDB",new Object[][]{{"DBID",dbId}});
       return getViewsForMultiPDF(sql, req,dbId);

  }

    /**
     * Margins must lie between 0 and 1 inclusive; anything else raises MARGIN_VALUE_EXCEEDS. A
     * null argument throws on unboxing.
     */
    public static void chkMarginValue(Float marginValue){
          float value  = marginValue.floatValue();
            if(value < 0 || value > 1){
                  throw new ZDBException(MARGIN_VALUE_EXCEEDS ,null,null);
                }
    }

    /**
     * zr_Theme must be one of "default", "Rose", "Blue" or "Green"; any other name passes null to
     * getColorObj, which then throws.
     */
    public static Color getBorderColor(String zr_Theme)
    {
        return getColorObj(pvtBorderClrMap.get(zr_Theme));
    }

    /**
     * Index 3 of the theme's colours is the darkest; an unknown theme name throws.
     */
    public static Color getDarkestColor(String zr_Theme)
    {
        String clrVal = pvtThemeMap.get(zr_Theme)[3];
        return getColorObj(clrVal);
    }

    public static Color getDarkColor(String zr_Theme)
    {
        String clrVal = pvtThemeMap.get(zr_Theme)[2];
        return getColorObj(clrVal);
    }

    public static Color getLightColor(String zr_Theme)
    {
        String clrVal = pvtThemeMap.get(zr_Theme)[1];
        return getColorObj(clrVal);
    }
    public static Color getLightestColor(String zr_Theme)
    {
        String clrVal = pvtThemeMap.get(zr_Theme)[0];
        return getColorObj(clrVal);
    }
    /**
     * Returns the theme map's font colour (slot [1]) for the cell's class, or null when there is
     * no map or no entry for that index. A null class id counts as "dataCell".
     */
    public static String getFontForCell(ZDBCell dbCell ,Map<String,String[]> map){

        if(map == null){
            return null;
        }

        String className = dbCell.classId;

        if(className == null){
            className = "dataCell";
        }
        // The class must be listed in cssClasses; otherwise unboxing the missing index throws.
        int index=(Integer)mapping.get(className);
        String[] stringArr = map.get(String.valueOf(index));

        return stringArr != null ? stringArr[1] : null;

    }


    /** The theme's font colour for a cell of the class (as getFontForCell does for a grid cell). */
    public static String getFontForClass(String classId, Map<String,String[]> map){
        // A blank cell carries just the class id for the lookup.
        ZDBCell dbCell = new ZDBCell(null, null, null);
        dbCell.classId = classId;
        return getFontForCell(dbCell, map);
    }

    /**
     * The value's chunk in the font the grid export gives it: bold for bold classes, type-2 rows
     * and conditional bold, else the data font; in the colour given. A URL's value is added to the
     * paragraph as a link instead (and the chunk is null).
     */
    public static Chunk getDataValueChunkAndSetInDataparaIfNeeded(Paragraph dataPara, BaseFont bf, BaseFont boldBf, String dataType, String convValue, ZDBPdfFontSelector fontSel, String className, int gridType, boolean isTypeTwoRow, String fontColor, boolean isCustomFontFamily, Boolean isCellBold, boolean isCellItalic){
        // Falls back to the selector's language fonts when no theme font is given.
        if(bf == null){
            bf = fontSel.getBaseFont();
        }
        if(boldBf == null){
            boldBf = fontSel.getBoldBaseFont();
        }
        if(className == null) className = "dataCell";
        // Same bold rule as the grid export: summary bold classes in grid type 4, bold classes,
        // type-2 rows or any conditional bold value.
        if((gridType == 4 && summaryBoldCellClassId.contains(className)) || boldCellClassId.contains(className) || isTypeTwoRow || isCellBold != null)
        {
            if(fontColor == null)
            {
                return new Chunk(convValue, fontSel.headerFont);
            }
            Font colorFont = new Font(boldBf, 10);
            if(isCellBold != null && !isCellBold && isCellItalic)
                colorFont = new Font(bf,10,Font.ITALIC);
            else if(isCellBold != null && isCellBold && isCellItalic)
                colorFont = new Font(boldBf,10,Font.ITALIC);
            else if(isCellBold != null && !isCellBold && !isCellItalic)
                colorFont = new Font(bf,10);
            colorFont.setColor(getColorObj(fontColor));
            return new Chunk(convValue, colorFont);
        }
        // Non-bold text uses 10-point regular or italic in the given colour; with no colour, the
        // theme font or the selector's data font.
        Font font = isCustomFontFamily ? new Font(bf, 10) : fontSel.dataFont;
        if(fontColor != null)
        {
            font = isCellItalic ? new Font(bf,10,Font.ITALIC) : new Font(bf, 10);
            font.setColor(getColorObj(fontColor));
        }
        // The anchor's reference is the displayed value, so the text itself is the link target.
        if(dataType != null && dataType.equalsIgnoreCase("URL"))
        {
            Anchor anchor = new Anchor();
            anchor.setFont(font);
            anchor.add(convValue);
            anchor.setReference(convValue);
            dataPara.add(anchor);
            return null;
        }
        return new Chunk(convValue, font);
    }

    /** The value with its KPI icon (left or right of it, or the icon alone), or the value alone. */
    public static void insertDataAndKPIorDataAlone(Paragraph dataPara, Chunk dataValue, boolean hasKPI, boolean isIconOnly, String kpiContent, Font kpiFont, Integer kpiIconAlign, Boolean kpiIconPos){
        // With no KPI the value alone is added; a null value (already added as a link) adds
        // nothing.
        if(!hasKPI)
        {
            if(dataValue != null)
            {
                dataPara.add(dataValue);
            }
            return;
        }
        // Icon alignment 1 is left; any other value right-aligns the icon-only paragraph.
        if(isIconOnly)
        {
            dataPara.add(new Chunk(kpiContent,kpiFont));
            dataPara.setAlignment(kpiIconAlign.intValue()==1 ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
        }
        else if(kpiIconAlign.intValue()==1)
        {
            // Four spaces separate icon and value when the placement flag is false.
            dataPara.add(new Chunk(kpiIconPos.booleanValue() ? kpiContent : kpiContent+"    ",kpiFont));
            if(dataValue != null)
            {
                dataPara.add(dataValue);
            }
        }
        else if(kpiIconAlign.intValue()==3)
        {
            if(dataValue != null)
            {
                dataPara.add(dataValue);
            }
            dataPara.add(new Chunk(kpiIconPos.booleanValue() ? kpiContent : "    "+kpiContent,kpiFont));
        }
    }

    /** The cell's alignment: an icon-only KPI's, else the conditional format's, else the column's. */
    public static void setCellAlignment(Cell cell, boolean hasKPI, boolean isIconOnly, Integer kpiIconAlign, String cellAlign, String colAlignment){
        // Icon alignment 1 is left, 2 centre, anything else right.
        if(hasKPI && isIconOnly)
        {
            cell.setHorizontalAlignment(kpiIconAlign.intValue()==1 ? Element.ALIGN_LEFT : (kpiIconAlign.intValue()==2 ? Element.ALIGN_CENTER : Element.ALIGN_RIGHT));
        }
        else if(cellAlign != null)
        {
            cell.setHorizontalAlignment(cellAlign.equals("Left") ? Element.ALIGN_LEFT : (cellAlign.equals("Right") ? Element.ALIGN_RIGHT : Element.ALIGN_CENTER));
        }
        else if("Left".equals(colAlignment))
        {
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        }
        else if("Right".equals(colAlignment))
        {
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        }
        else if("Center".equals(colAlignment))
        {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        }
    }

    /** setClass for a cell known by its class, conditional style, bottom line and background. */
    public static void setClassId(String classId, String styleId, boolean appendLine, Object bgColor, Cell pdfCell, boolean isLastCell, String zr_Theme, ZDBRequest req, Map<String,String[]> map, Integer rowNum, boolean noNeedOfAppendLine){
        // A blank cell carries the given class, style, line flag and background into setClass.
        ZDBCell dbCell = new ZDBCell(null, null, null);
        dbCell.classId = classId;
        dbCell.styleId = styleId;
        dbCell.appendLine = appendLine;
        dbCell.bgColor = bgColor;
        setClass(dbCell, pdfCell, isLastCell, zr_Theme, req, map, rowNum, noNeedOfAppendLine);
    }

    /**
     * Variant without theme map or row number; the extra bottom line is always allowed.
     */
    public static void setClass(ZDBCell dbCell , Cell pdfCell , boolean isLastCell , String zr_Theme , ZDBRequest req ){
        setClass( dbCell , pdfCell , isLastCell , zr_Theme , req ,null,null,false);
    }

    /**
     * Sets the cell's borders, background and top alignment from its class index. The named theme
     * gives the base colours; a theme map with colours ("0" present) replaces the background and
     * border colour. The cell's appendLine flag adds a bottom line unless noNeedOfAppendLine is
     * set. A conditional-format background overrides everything except "-1".
     */
    public static void setClass(ZDBCell dbCell , Cell pdfCell , boolean isLastCell , String zr_Theme , ZDBRequest req ,Map<String,String[]> map,Integer rowNum,boolean noNeedOfAppendLine)
    {
        String className = dbCell.classId;
        // An empty theme name means the default theme; zr_Theme must not be null.
        if(zr_Theme.isEmpty()){
            zr_Theme = "default";
        }

        if(className == null){
            className = "dataCell";
        }
        // Example: "dL" maps to 2, a right border except in the last column, with the light theme
        // colour.
        int index=(Integer)mapping.get(className);
        pdfCell.setBorderWidth(2);
        int border = 0;
        String bgCol=(String)dbCell.bgColor;
        Color bgColor = null;
        // White unless a case below sets another colour.
        bgColor = new Color(255,255,255);
        int type = -1;
        // The theme type matters only for map themes with colours. Types 1, 3, 6 and 8 drop the
        // right border in cases 3, 5, 11 and 14.
        if( map != null && map.containsKey("0"))
        {
            type = Integer.parseInt(map.get("type")[0]);
        }
        // Cases follow the cssClasses rows; the class's own background is used only by the group
        // classes (cases 10 to 14).
        switch(index)
        {
            case 0:
                border = Rectangle.BOTTOM | Rectangle.TOP | Rectangle.RIGHT ;
                bgColor = getDarkestColor(zr_Theme);
                break;
            case 1:
                border = Rectangle.BOTTOM | Rectangle.TOP | Rectangle.RIGHT ;
                bgColor = getDarkColor(zr_Theme);
                break;
            case 2:
                border = isLastCell ? Rectangle.NO_BORDER : Rectangle.RIGHT;
                bgColor = getLightColor(zr_Theme);
                break;
            case 3:
                border = !isLastCell &&  type != 1  && type != 3 && type != 6 && type != 8 ? Rectangle.RIGHT : Rectangle.NO_BORDER;
                bgColor = getLightestColor(zr_Theme);
                break;
            case 4:
                border = isLastCell ?   Rectangle.BOTTOM  : Rectangle.BOTTOM | Rectangle.RIGHT;
                bgColor = getDarkestColor(zr_Theme);
                break;
            case 5:
                border = !isLastCell &&  type != 1  && type != 3 && type != 6 && type != 8 ? Rectangle.BOTTOM | Rectangle.RIGHT : Rectangle.BOTTOM ;
                bgColor = getDarkColor(zr_Theme);
                break;
            case 6:
                border = Rectangle.NO_BORDER;
                bgColor = getLightestColor(zr_Theme);
                break;
            case 7:
                border = Rectangle.NO_BORDER;
                 bgColor = getLightestColor(zr_Theme);
                break;
            case 8:
                border = isLastCell ? Rectangle.NO_BORDER : Rectangle.RIGHT;
                bgColor = getLightestColor(zr_Theme);
                break;
            case 9:
                border = isLastCell ? Rectangle.NO_BORDER : Rectangle.RIGHT;
                bgColor = getLightestColor(zr_Theme);
                break;
            // groupCell: a right border and the cell's own colour, else light grey (236, 236,
            // 236).
            case 10:
                border = Rectangle.RIGHT;
                bgColor = bgCol !=null ? getColorObj(bgCol) :new Color(236,236,236);
                break;
            case 11:
                border = !isLastCell && type != 1 && type != 3 && type != 6 && type != 8 ? Rectangle.BOTTOM | Rectangle.RIGHT : Rectangle.BOTTOM;
                bgColor = bgCol != null ? getColorObj(bgCol) : new Color(255,255,255);
                break;
            case 12:
                border = Rectangle.BOTTOM | Rectangle.RIGHT ;
                bgColor = bgCol != null ? getColorObj(bgCol) : new Color(236,236,236);
                break;
            case 13:
                border = Rectangle.BOTTOM | Rectangle.RIGHT ;
                bgColor =bgCol !=null ? getColorObj(bgCol) :new Color(236,236,236);
                break;
            case 14:
                border = !isLastCell && type != 1 && type != 3 && type != 6 && type != 8 ? Rectangle.BOTTOM | Rectangle.RIGHT : Rectangle.BOTTOM;
                bgColor = bgCol !=null ? getColorObj(bgCol) :new Color(229,229,229);
                break;
            case 15:
                border = Rectangle.BOTTOM;
                bgColor = new Color(236,236,236);
                break;
        }


        // A theme map with colours replaces the switch's background. Theme type "8" stripes the
        // odd rows with "alter1", and every other cell takes the map entry for its class index.
        if( map != null && map.containsKey("0") ){

            if(rowNum !=null && rowNum % 2 != 0 && map.get("type")[0].equals("8")){
                 bgColor = getColorObj(map.get("alter1")[0]);
            }else{
                bgColor =  getColorObj(map.get(String.valueOf(index))[0]);
            }
            // Border colour comes from the theme map if it has colours, else from the named theme.
            pdfCell.setBorderColor(getColorObj(map.get("border")[0]));
		}else{
            pdfCell.setBorderColor(getBorderColor(zr_Theme));
		}
        // Added after the switch so the extra bottom line combines with the class's borders.
        if(dbCell.appendLine && !noNeedOfAppendLine){
            border |=Rectangle.BOTTOM;
        }


        // A conditional-format background wins unless it is missing or "-1".
        if(dbCell.styleId!=null)
            {
                String condBgColor=ZACondFormUtil.getColor(dbCell.styleId,2, req);
                bgColor=condBgColor==null||condBgColor.equals("-1")?bgColor:getColorObj(condBgColor);
            }
		pdfCell.setBackgroundColor(bgColor);
		pdfCell.setBorder(border);
		// Top alignment keeps multi-line and single-line cells in a row aligned at the top.
		pdfCell.setVerticalAlignment(Element.ALIGN_TOP);
	}

	/**
	 * Parses "#RRGGBB" into a Color. Example: "#2C6ED5" gives (44, 110, 213). Strings shorter than
	 * 7 characters are logged and turned into black; characters after the seventh are ignored. A
	 * null string throws.
	 */
	private static Color getColorObj(String color)
	{
        if(color.length()<7)
        {
            logger.log(Level.SEVERE, "getColorObj length is less than 7. Received color:"+color);
            color = "#000000";
        }
        // Character 0 is taken to be '#' and is skipped.
        String red = color.substring(1, 3);
        String green = color.substring(3,5);
        String blue = color.substring(5, 7);

        Color colorObj = new Color(Integer.valueOf(red,16).intValue(),Integer.valueOf(green,16).intValue(),Integer.valueOf(blue,16).intValue());

        return colorObj;
	}

  /**
   * Maps every class name to the index of its row in cssClasses, then freezes the map.
   */
  private static void initCss()
  {
     for(int i=0;i<cssClasses.length;i++)
     {
         for(int j=0;j<cssClasses[i].length;j++)
         {
             mapping.put(cssClasses[i][j],Integer.valueOf(i));
         }
     }
     // Later code only reads mapping, so it is swapped for an unmodifiable view once filled.
     mapping = Collections.unmodifiableMap(mapping);
  }
  /**
   * Fills both bold lists and then makes them unmodifiable.
   */
  private static void initBoldCell()
  {
    boldCellClassId.add("sectionHeaderLast");
    boldCellClassId.add("sectionHeader");
    boldCellClassId.add("sL");
    boldCellClassId.add("sR");
    // "hRow" is bold but has no entry in cssClasses, so it has no style index.
    boldCellClassId.add("hRow");
    boldCellClassId.add("colHeadL");
    boldCellClassId.add("colHeadR");
    summaryBoldCellClassId.add("groupCell");
    summaryBoldCellClassId.add("groupCellEnd");

    boldCellClassId =  Collections.unmodifiableList(boldCellClassId);
    summaryBoldCellClassId =  Collections.unmodifiableList(summaryBoldCellClassId);

  }
  /**
   * The four named themes and their colour arrays come from the constants this class implements.
   */
  private static void initThemes()
  {
            pvtThemeMap.put("default",DEF_BG_CLR);
            pvtThemeMap.put("Rose",ROSE_BG_CLR);
            pvtThemeMap.put("Blue",BLUE_BG_CLR);
            pvtThemeMap.put("Green",GREEN_BG_CLR);
            pvtThemeMap = Collections.unmodifiableMap(pvtThemeMap);
  }
  /**
   * Border colours in the same theme order as initThemes.
   */
  private static void initBorderClr()
  {
        pvtBorderClrMap.put("default",PVT_BORDER_CLRS[0]);
        pvtBorderClrMap.put("Rose",PVT_BORDER_CLRS[1]);
        pvtBorderClrMap.put("Blue",PVT_BORDER_CLRS[2]);
        pvtBorderClrMap.put("Green",PVT_BORDER_CLRS[3]);
        pvtBorderClrMap=Collections.unmodifiableMap(pvtBorderClrMap);
  }
}
