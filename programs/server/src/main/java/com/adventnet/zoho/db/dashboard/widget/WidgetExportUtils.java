/*
 * Renders dashboard widgets for export to PDF, HTML and image files. Each entry point starts from
 * getCrAppliedWidgetData, which adds filter criteria to the widget's DataObject before WidgetData
 * is built. Chart widgets (isD3Charts) are drawn to a temporary image file through
 * getFileFromCustomExport. Value and KPI widgets are laid out cell by cell from WIDGETLAYOUTINFO,
 * as PdfPTable cells in asPDF or as labelled divs in asHTML. Colors and fonts come from
 * getThemeConfig, which merges widget and dashboard colors, and getStyleConfigs, which resolves
 * one style object per layout position. exportWidgetAsPDF, exportWidgetAsHTML, asPDF and asHTML
 * catch a theme failure and fall back to stored widget styles with WIDGETDEFAULTSTYLE colors; the
 * HTML paths open a holder with appendHolder that the caller must close with matching tags.
 */
package com.adventnet.zoho.db.dashboard.widget;

import com.adventnet.client.util.EscapeUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.ZDBDLayoutElement;
import com.adventnet.zoho.db.dashboard.ZDBDashboardElement;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.exportutil.ZDBHTMLExport;
import com.adventnet.zoho.db.exportutil.ZDBPdfExport;
import com.adventnet.zoho.db.jsengine.util.ZRThemeUtilJSEngine;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.sheet.SheetViewController;
import com.adventnet.zoho.za.util.MashupImageServlet;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class WidgetExportUtils implements WidgetConstants{
    /**
     * One-column table with a single centered "No Data Available" row, built once when the class
     * loads; if building the style fails, the error is only logged and the table keeps whatever
     * was set before the failure.
     */
    private static final PdfPTable NODATA_TABLE;
    /**
     * Counter read only in QA mode by embedWidgetInHTML to give each reserved chart image its own
     * name ("Image_widget0", "Image_widget1", ...); being static, it keeps counting across exports
     * for as long as the class is loaded.
     */
    public static int widgetCountForQA = 0;
    
    static{
        NODATA_TABLE=new PdfPTable(1);

        try {
            NODATA_TABLE.setSpacingBefore(10.0f);
            NODATA_TABLE.setSpacingAfter(15.0f);
            // With a null language font, getFont takes the family from the NODATA style's
            // FONT-FAMILY entry.
            Font font = getFont(new JSONObject(WIDGETDEFAULTSTYLE.get("NODATA")), null);
            PdfPCell cell = getPDFCell("No Data Available", font,1,1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            NODATA_TABLE.addCell(cell);
            NODATA_TABLE.setWidthPercentage(100.0f);
        }catch (Exception ex) {
            Logger.getLogger(WidgetExportUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    
    /**
     * Adds one width-locked PdfPTable for the widget to doc. Chart widgets get a label row above
     * an image row sized from paperWidth; all other widgets are laid out by asPDF. Theme failures
     * are caught, so the chart is still exported with stored styles and no background.
     */
    public static void exportWidgetAsPDF(ZDBRequest req, Long objId, JSONObject dashThemeConfig,
            JSONObject paletteDetails, Document doc, float paperWidth,
            BaseFont otherLanguageBaseFont) throws Exception {
        PdfPTable table;
        WidgetData widgetData= getCrAppliedWidgetData(req,objId);

        // GENERATEWIDGET defaults to 0 and is read only for the final alignment: 0 or 1 centers
        // the table, 2 or more puts it on the left.
        int widgetIndex = req.getIntParam("GENERATEWIDGET", 0);

        if (widgetData.isD3Charts()) {
            
            table = new PdfPTable(1);

            float pdfExportTableWidth = 0;
            
            String preferredBGColor = null;
            
            boolean useTheme = true;
            
            Map<String, String> themeConfig = null;
            
            Map<String, JSONObject> styleConfigs = null;
            
            try {
                // getStyleConfigs may call into the script engine for default colors and can
                // throw; the catch turns theming off, so the label falls back to stored styles and
                // cells get no background color.
                themeConfig = getThemeConfig(widgetData.bgColor, widgetData.widgetFontColor, dashThemeConfig);
                
                styleConfigs = getStyleConfigs(widgetData, themeConfig, WIDGETLAYOUTINFO.get(widgetData.getLayout()), false,true);

                preferredBGColor = themeConfig.get("preferredBGColor");
            } catch (Exception ex) {
                useTheme = false;
                Logger.getLogger(WidgetExportUtils.class.getName()).log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine", ex);
            }
            
            Color bgColorObj = null;
                
            // preferredBGColor is expected as "#RRGGBB": the first character is dropped and the
            // rest parsed as hex, e.g. "#1A2B3C" gives 0x1A2B3C. Without a theme color bgColorObj
            // stays null and the cells keep no background.
            if (useTheme && preferredBGColor != null) {

                Integer colorRGB = Integer.parseInt(preferredBGColor.substring(1), 16);

                bgColorObj = new Color(colorRGB);
            }

            String label = widgetData.formatLabelForWidgetChartExport();

            JSONObject styleObj = null;
            if (useTheme) {
                styleObj = styleConfigs.get("LEGENDLABEL");
            } else {
                // Without a theme, the stored LEGEND LABEL style is used, and a missing COLOR is
                // filled from the LEGENDLABEL default so that getFont has a color to decode.
                styleObj = WidgetUtils.getWidgetStyleForExport(widgetData, "LEGEND", "LABEL");
                if (!styleObj.has("COLOR")) {
                    styleObj.put("COLOR", WIDGETDEFAULTSTYLE.get("LEGENDLABEL").get("COLOR"));
                }
            }

            Font font = getFont(styleObj, otherLanguageBaseFont);
            
            PdfPCell labelCell = getPDFCell(label, font,1,1);
            
            // Single-line width of the label text in points, measured before the chart is added; a
            // long label can be wider than the chart and then decides the table width.
            float labelCellWidth = ColumnText.getWidth(labelCell.getPhrase());
            
            int alignment = Element.ALIGN_LEFT;
            
            String textAlign = null;
            
            if (styleObj.has("TEXT-ALIGN")) {
                textAlign = styleObj.getString("TEXT-ALIGN");
            }
            
            // "right" and "left" (any case) map directly, any other TEXT-ALIGN value centers, and
            // a style without TEXT-ALIGN keeps left.
            if (textAlign != null) {
                if (textAlign.equalsIgnoreCase("right")) {
                    alignment = Element.ALIGN_RIGHT;
                } else if (textAlign.equalsIgnoreCase("left")) {
                    alignment = Element.ALIGN_LEFT;
                } else {
                    alignment = Element.ALIGN_CENTER;
                }
            }
            
            labelCell.setHorizontalAlignment(alignment);
            
            labelCell.setBackgroundColor(bgColorObj);
                       
            table.addCell(labelCell);
            
            //Chart
            
            int width = (int) (paperWidth / 2);
            
            // The chart is half the paper width wide and half of that high; e.g. paperWidth 595
            // gives width 297 and height 148, integer division truncating both.
            int height = width/2;

            File file = null;

            String legendColor = null;
            
            if (paletteDetails != null) {
                // The third entry of the palette's DETAILS array becomes the legend color; with no
                // palette it stays null and no legend color is sent.
                legendColor =  paletteDetails.getJSONArray("DETAILS").getString(2);
            }

            JSONObject legendValueStyleJSON = getLegendValueStyleConfig(widgetData);
            
            // Dashboard colors are passed only with theming on; getFileFromCustomExport then drops
            // them again if the widget has its own background.
            if (useTheme) {
                file = getFileFromCustomExport(req, widgetData.getExportJSON(), width, height, legendValueStyleJSON,themeConfig.get("widgetBGColor"), themeConfig.get("widgetFontColor"),themeConfig.get("dashChildBGColor"), themeConfig.get("dashFontColor"), legendColor, themeConfig.get("dashFontFamily"));
            } else {
                file = getFileFromCustomExport(req, widgetData.getExportJSON(), width, height, legendValueStyleJSON, null, null, null, null, null, null);
            }
            
            Image img = Image.getInstance(file.getAbsolutePath());
            
            img.scaleAbsolute(width, height);

            PdfPCell chartCell = new PdfPCell(img);
            
            chartCell.setBorderWidth(0.0f);
            
            chartCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            
            chartCell.setBackgroundColor(bgColorObj);

            // Table width is the wider of chart and label, plus 2 points, e.g. chart 297 and label
            // 320 give 322; locking it keeps the cells from stretching to the page width.
            pdfExportTableWidth = width > labelCellWidth ? width : labelCellWidth;
            
            table.addCell(chartCell);
            
            table.setTotalWidth(pdfExportTableWidth + 2.0f);
            
            table.setLockedWidth(true);

            // The rendered file is temporary and is removed only after Image.getInstance has
            // loaded it, so this delete must stay after that call.
            file.delete();
        } else {
            table = asPDF(widgetData,req, dashThemeConfig, otherLanguageBaseFont);
        }
        
        table.setHorizontalAlignment(widgetIndex < 2 ? Element.ALIGN_CENTER : Element.ALIGN_LEFT);
        
        doc.add(table);
    }

    /**
     * Loads the widget's DataObject and adds criteria to it in place: legend rows via
     * addLegendNDFCrRows, VM filter criteria, and the default user filter only when
     * getDefaultUFParam is true. getWidgetData reads the object last, so every criterion must be
     * added before it or the exported values would not reflect it.
     */
    public static WidgetData getCrAppliedWidgetData(ZDBRequest req, Long objId) throws Exception{
        DataObject dataObject = ZDBMetaDataFetchUtil.getDOForAnalysis(req, objId);
        ZADOParser.addLegendNDFCrRows(dataObject, objId, req);
        ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(dataObject, objId, req);
        boolean applyDefaultUf = ZDBExportUtil.getDefaultUFParam(req);
        if(applyDefaultUf) SheetViewController.addDefaultUserFilterCriteriaInBaseDO(objId, dataObject, req);
        return WidgetUtils.getWidgetData(req, dataObject);
    }

    /**
     * Returns the opening wrapper markup, unclosed. Inline email outside the new dashboard export
     * gets one <button>, which callers close with "</button>"; every other case gets two nested
     * divs, closed with "</div></div>". Callers must pick the closing form from the same flags
     * they passed here.
     */
    private static String appendHolder(boolean isInlineEmail, boolean isD3Charts, String preferredBGColor, boolean isNewDashboardExport) {
        String str;
        if (isInlineEmail && !isNewDashboardExport) {
            str = "<button style='padding: 0; background-color: "+(preferredBGColor != null ? preferredBGColor : "white")+"; border: medium none;'>";
        } else {
            // With a null color this gives style="padding:5px"; with "#EEEEEE" it gives
            // style="background-color:#EEEEEE;padding:5px". The inner div's class is "widgetholder
            // widgetChart" for charts and "widgetholder value" otherwise, and elname attributes
            // appear only in the new dashboard export.
            str = "<div "+(isNewDashboardExport ? "elname=\"widgetBgEl\" " : "")+"style=" + (preferredBGColor != null ? "\"background-color:" + preferredBGColor + ";" : "\"") + "padding:5px\">";
            str += "<div "+(isNewDashboardExport && !isD3Charts ? "elname=\"widgetHolder\" " : "")+"class='widgetholder" + (isD3Charts ? " widgetChart" : " value") + "'>";
        }
        return str;
    }
    
    /**
     * Returns the HTML fragment for one widget. A chart widget is rendered now into an image file
     * saved in folderName and referenced by an <img> tag; any other widget is built by asHTML.
     * fileNameNumber keeps image names apart when several widgets share a folder.
     */
    public static String exportWidgetAsHTML(ZDBRequest req, Long objId, String folderName, HashMap<String, Object> conf, JSONObject dashThemeConfig, JSONObject paletteDetails, int colSpan, String expType, ZDBDashboardElement elem, int fileNameNumber) throws Exception {
        
        // The EMAILASINLINE value may be any object; its string form is parsed, so only "true" in
        // any case turns inline mode on, and a missing entry means false.
        boolean isInlineEmail = (conf.get("EMAILASINLINE") != null)?Boolean.valueOf(conf.get("EMAILASINLINE").toString()):false;
        
        WidgetData widgetData = getCrAppliedWidgetData(req,objId);
        
        boolean isD3Charts = widgetData.isD3Charts();
        
        StringBuilder viewData = new StringBuilder();
        if (isD3Charts) {
            boolean useTheme = true;
            
            String preferredBGColor = null;
            
            Map<String, String> themeConfig = null;
            
            Map<String, JSONObject> styleConfigs = null;

            try {
                themeConfig = getThemeConfig(widgetData.bgColor, widgetData.widgetFontColor, dashThemeConfig);
                
                styleConfigs = getStyleConfigs(widgetData, themeConfig, WIDGETLAYOUTINFO.get(widgetData.getLayout()), false, false);

                preferredBGColor = themeConfig.get("preferredBGColor");
            } catch (Exception ex) {
                useTheme = false;
                Logger.getLogger(WidgetExportUtils.class.getName()).log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine", ex);
            }
            
            // With theming off no background color is passed, so the holder carries only its
            // padding.
            viewData.append(appendHolder(isInlineEmail, isD3Charts, useTheme ? preferredBGColor : null, false));
            
            viewData.append(getWidgetChartLabel(widgetData, useTheme, styleConfigs));

            String fileName = "Image_widget" + fileNameNumber + "_reports";
            
            // Inline email images are saved as jpg, all others as png; the buffer drawn below is
            // opaque, so neither format keeps transparency.
            String fileExtn = (isInlineEmail ) ? "jpg" : "png";
            
            // Height is 200 for a one-column widget and 300 otherwise; outside PDF the width is
            // 300 per column, so colSpan 2 gives a 600 by 300 image.
            int height = (colSpan == 1) ? 200 : 300;
            
            int width;

            if (expType.equals("PDF")) {
                Rectangle paperSize = ZDBPdfExport.getPaperSize(conf, -1);
                // Paper width minus both margins, each margin value multiplied by 72, then times
                // the fixed factor and truncated; e.g. 612 with margins 0.5 and 0.5 gives 540,
                // then 1124. LEFTMARGIN and RIGHTMARGIN must be Float objects in conf or the casts
                // throw.
                width = (int) (2.0833333f * (paperSize.getWidth() - ((Float) conf.get("LEFTMARGIN") * 72) - ((Float) conf.get("RIGHTMARGIN") * 72)));
                // The width is then scaled by the element's column width and by the ratio of inner
                // to outer column width, rounding after each step.
                width = Math.round((float) width * (float) elem.getColWidth());
                width = Math.round((float) width * (float) (elem.getInnerColWidth() / elem.getColWidth()));
                
            } else {
                width = colSpan * 300;
            }
            
            String legendColor = null;
            
            if (paletteDetails != null) {
                legendColor =  paletteDetails.getJSONArray("DETAILS").getString(2);
            }
            
            File file = null;

            JSONObject legendValueStyleJSON = getLegendValueStyleConfig(widgetData);
            
            if (useTheme) {
                file = getFileFromCustomExport(req, widgetData.getExportJSON(), width, height, legendValueStyleJSON,themeConfig.get("widgetBGColor"), themeConfig.get("widgetFontColor"),themeConfig.get("dashChildBGColor"), themeConfig.get("dashFontColor"), legendColor, themeConfig.get("dashFontFamily"));
            } else {
                file = getFileFromCustomExport(req, widgetData.getExportJSON(), width, height, legendValueStyleJSON, null, null, null, null, null, null);
            }
            
            // The rendered file is read back and drawn onto an opaque buffer of exactly width by
            // height; transparent pixels take the widget's own bgColor, or white when it has none,
            // without consulting the dashboard theme.
            java.awt.Image img = ImageIO.read(file);

            BufferedImage buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            Graphics2D g2 = buffImg.createGraphics();

            Color bgColorObj = null;

            if(widgetData.bgColor!=null){
                Integer colorRGB = Integer.parseInt(widgetData.bgColor.substring(1), 16);
                bgColorObj = new Color(colorRGB);
            }else{
                bgColorObj = Color.white;
            }
            
            g2.drawImage(img, 0, 0, bgColorObj, null);
            
            g2.dispose();
            
            file.delete();
            
            File imageFile;
            
            // In QA mode every character other than letters, digits and underscore is stripped
            // from the name, which is passed with its extension to saveToFileForDashboard;
            // otherwise saveToFile receives the base name and extension separately.
            if (ZDBExportUtil.ISOPQA) {
                imageFile = ZDBExportUtil.saveToFileForDashboard(buffImg, fileName.replaceAll("[^a-zA-Z0-9_]","").replaceAll("\\s+","_") + "." + fileExtn, fileExtn, folderName);
            } else {
            
                imageFile = ZDBExportUtil.saveToFile(buffImg, fileName, fileExtn, folderName);
            }
            
            // PDF output refers to the image through the URL built by updateImgURL and marks it
            // with class zrchartimg; other output uses the saved file's bare name.
            String src = expType.equals("PDF") ? ZDBHTMLExport.updateImgURL(imageFile.getName(), objId, folderName) : imageFile.getName();
            
            viewData.append("<img");
            
            if (expType.equals("PDF")) {
                viewData.append(" class='zrchartimg'");
            }
            
            viewData.append(" src='" + src + "' />");
        } else {
            viewData.append(asHTML(widgetData, dashThemeConfig, isInlineEmail,false));
        }
        
        // Closes the holder in the form appendHolder chose for the same isInlineEmail value, which
        // was called with the new-export flag off.
        if (isInlineEmail) {
            viewData.append("</button>");
        } else {
            viewData.append("</div></div>");
        }

        return viewData.toString();
    }
    
    /**
     * Renders a chart widget straight into an image file in folderName with the given name,
     * extension and size. WidgetData comes from the caller, so criteria are not reapplied here,
     * and unlike the PDF and HTML paths a theme failure is not caught but propagates.
     */
    public static void exportWidgetAsImage(ZDBRequest req, Long objId, String fileName, String fileExtn, String folderName, int width, int height, JSONObject dashThemeConfig, JSONObject paletteDetails,WidgetData widgetData) throws Exception {

        Map<String, String> themeConfig = getThemeConfig(widgetData.bgColor, widgetData.widgetFontColor, dashThemeConfig);
        
        String legendColor = null;
        
        if (paletteDetails != null) {

            legendColor =  paletteDetails.getJSONArray("DETAILS").getString(2);
        }
        
        JSONObject legendValueStyleJSON = getLegendValueStyleConfig(widgetData);
        
        // Theme colors are always passed here; getFileFromCustomExport still drops the dashboard
        // colors when the widget has its own background.
        File file = getFileFromCustomExport(req, widgetData.getExportJSON(), width, height, legendValueStyleJSON, themeConfig.get("widgetBGColor"), themeConfig.get("widgetFontColor"),themeConfig.get("dashChildBGColor"), themeConfig.get("dashFontColor"), legendColor, themeConfig.get("dashFontFamily"));

        java.awt.Image img = ImageIO.read(file);

        BufferedImage buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2 = buffImg.createGraphics();

        Color bgColorObj = null;

        if (widgetData.bgColor != null) {
            Integer colorRGB = Integer.parseInt(widgetData.bgColor.substring(1), 16);
            bgColorObj = new Color(colorRGB);
        } else {
            bgColorObj = Color.white;
        }

        g2.drawImage(img, 0, 0, bgColorObj, null);

        g2.dispose();

        file.delete();

        // fileName is used as given, with none of the character stripping done in the QA branches.
        ZDBExportUtil.saveToFileForDashboard(buffImg, fileName, fileExtn, folderName);
    }
    
    /**
     * Builds the new dashboard export's HTML for one layout element. For a chart no image is drawn
     * here: a file is only reserved, an entry is appended to configIdObjIdFileNameList, and an
     * <img> pointing at that file is written. For charts, theme and style failures are not caught
     * and propagate to the caller.
     */
    public static String embedWidgetInHTML(ZDBDLayoutElement elem, ZDBRequest req, String folderName, HashMap<String, Object> conf, JSONObject dashThemeConfig, JSONObject paletteDetails, Long dbId, Long dashViewId, String expType, int fileNameNumber, List<Object[]> configIdObjIdFileNameList) throws Exception{
             
        boolean isInlineEmail = (conf.get("EMAILASINLINE") != null)?Boolean.valueOf(conf.get("EMAILASINLINE").toString()):false;
        
        Long objId = elem.getViewId();
        
        // The DASHBOARDSNAPSHOT attribute is parsed from its string form; if it is absent the
        // export is not treated as a snapshot.
        boolean isDashboardSnapshot = req.getAttribute("DASHBOARDSNAPSHOT")!=null ? Boolean.parseBoolean(req.getAttribute("DASHBOARDSNAPSHOT").toString()):false;
        
        WidgetData widgetData = getCrAppliedWidgetData(req,objId);
        
        boolean isD3Charts = widgetData.isD3Charts();
        
        StringBuilder viewData = new StringBuilder();
        if (isD3Charts) {
            
            Map<String, String> themeConfig = getThemeConfig(widgetData.bgColor, widgetData.widgetFontColor, dashThemeConfig);
            
            String preferredBGColor = themeConfig.get("preferredBGColor");
            
            Map<String, JSONObject> styleConfigs = getStyleConfigs(widgetData, themeConfig, WIDGETLAYOUTINFO.get(widgetData.getLayout()), false, false);

            viewData.append(appendHolder(isInlineEmail, isD3Charts, preferredBGColor, true));
            
            viewData.append(getWidgetChartLabel(widgetData, true, styleConfigs, true));
            
            String fileName = "Image_widget" + fileNameNumber + "_reports";
            
            String fileExtn = (isInlineEmail ) ? "jpg" : "png";
            
            // QA mode names the file from the shared counter and creates it directly under
            // EXPORT_DIR/folderName; otherwise ZDBExportUtil supplies a temporary file for the
            // name and extension.
            File imageFile;
            if (ZDBExportUtil.ISOPQA) {
                fileName = "Image_widget" + widgetCountForQA++;
                imageFile = ZDBFileUtil.createNewFile(ZDBExportUtil.EXPORT_DIR + "/" + folderName + "/", fileName.replaceAll("[^a-zA-Z0-9_]","").replaceAll("\\s+","_") + "." + fileExtn);
            } else {
                imageFile = ZDBExportUtil.getTempFile(fileName, fileExtn, folderName);
            }

            // Each entry is {config id, view id, file name without path, WidgetData}; code reading
            // the list depends on this order and on the file name matching the one written into
            // the <img> tag.
            configIdObjIdFileNameList.add(new Object[]{elem.getConfigId(), objId, imageFile.getName(), widgetData});
            
            if (!isDashboardSnapshot) {
                if (expType.equals("PDF")) {
                    String src = ZDBUtil.IS_ONPREMISE_BUILD?"file:///"+imageFile.getCanonicalPath():ZDBHTMLExport.updateImgURL(imageFile.getName(), objId, folderName);
                    viewData.append("<img class='zrchartimg' src='" + src + "' />");
                } else {
                    viewData.append("<img src='" + imageFile.getName() + "' />");
                }
            }else {
                viewData.append("<img src='file:///"+imageFile.getCanonicalPath()+"' />");
            }
        } else {
            viewData.append(asHTML(widgetData, dashThemeConfig, isInlineEmail,true));
        }
        
        // The new dashboard export always opens the two divs, inline email included.
        viewData.append("</div></div>");
        
        return viewData.toString();
    }
    
    /**
     * Lays out a value or KPI widget as a PdfPTable, one cell per WIDGETLAYOUTINFO entry in order,
     * with two columns when the KPI symbol is shown and one otherwise. The locked total width is
     * the widest cell plus 2 points, or, for layouts 4 to 6 with the symbol, the sum of the two
     * tracked column widths plus 2.
     */
    private static PdfPTable asPDF(WidgetData widgetData,ZDBRequest req, JSONObject dashThemeConfig, BaseFont otherLanguageBaseFont) throws Exception{
        
        int layout=widgetData.getLayout();

        JSONObject data = widgetData.getDataForExport();
        
        ArrayList<String[]> layoutInfo = WIDGETLAYOUTINFO.get(layout);
        
        boolean showKPISymbol = widgetData.showKPISymbol();
        
        // Span pairs {rowspan, colspan} are read by the same index as the layout entries; without
        // the KPI symbol the list is empty and every cell spans one row and one column.
        ArrayList<Integer[]> rowcolSpanInfo = showKPISymbol ? WIDGETROWCOLSPANINFO.get(layout) : new ArrayList<>();
        
        int cols = showKPISymbol ? 2 : 1;
        
        PdfPTable table = new PdfPTable(cols);

        table.setSpacingBefore(10.0f);

        table.setSpacingAfter(15.0f);

        float pdfExportTableWidth = 0;
        
        float[] widthArray = new float[2];

        boolean useTheme = true;
        
        Map<String, String> themeConfig = null;
        
        String preferredBGColor = null;
        
        Map<String, JSONObject> styleConfigs = null;
        
        try {
            themeConfig = getThemeConfig(widgetData.bgColor, widgetData.widgetFontColor, dashThemeConfig);

            preferredBGColor = themeConfig.get("preferredBGColor");

            styleConfigs = getStyleConfigs(widgetData, themeConfig, layoutInfo, showKPISymbol, true);
        } catch (Exception ex) {
            useTheme = false;
            Logger.getLogger(WidgetExportUtils.class.getName()).log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine", ex);
        }

        Color bgColorObj = null;

        if (useTheme && preferredBGColor != null) {

            Integer colorRGB = Integer.parseInt(preferredBGColor.substring(1), 16);

            bgColorObj = new Color(colorRGB);
        }

        // Each layout entry is {position, key}; the KPI entry is skipped entirely when the symbol
        // is hidden.
        for (int i = 0, j = layoutInfo.size(); i < j; i++) {
            
            String[] curPosition=layoutInfo.get(i);
            
            String position=curPosition[0];
            
            String positionKey=curPosition[1];
            
            int rowspan = (rowcolSpanInfo.isEmpty()) ? 1 : rowcolSpanInfo.get(i)[0];
            
            int colspan = (rowcolSpanInfo.isEmpty()) ? 1 : rowcolSpanInfo.get(i)[1];
            
            boolean isKPI = position.equals("kpi");

            JSONObject positionConfig = widgetData.getWidgetConfig(position);

            String innerHTML = null;
            
            if(isKPI){
                
                if(!showKPISymbol){
                    continue;
                }
                JSONObject kpiJSON=data.getJSONObject("KPI");
                String operation = (kpiJSON.has("OPERATION")) ? kpiJSON.getString("OPERATION") : "POSITIVE";
                Integer iconIdx=positionConfig.getInt(operation);
                // The icon index is stored in the widget config under the operation (POSITIVE when
                // the KPI data has none) and is 1-based, so index 1 picks KPICODESPDF[0]; the
                // operation then becomes the style key.
                innerHTML=KPICODESPDF[iconIdx-1];
                positionKey=operation;
            }else{
                JSONObject posData=data.getJSONObject(position);
                // When the position's data has no entry for the key, its OPERATION value is shown
                // instead.
                innerHTML = posData.has(positionKey) ? posData.getString(positionKey) : posData.getString("OPERATION");
            }
            
            // VALUE entries share the OPERATION style, so key "VALUE" at position "opr1" looks up
            // the style "opr1OPERATION".
            positionKey = positionKey.equals("VALUE") ? "OPERATION" : positionKey;

            JSONObject styleObj = null;
            
            if (useTheme) {
                styleObj = styleConfigs.get(position + positionKey);
            } else {
                // The stored-style fallback here reads WIDGETDEFAULTSTYLE without a null check, so
                // it expects an entry for every key reached when COLOR is missing.
                styleObj = WidgetUtils.getWidgetStyleForExport(widgetData, position, positionKey);
                if (!styleObj.has("COLOR")) {
                    styleObj.put("COLOR", WIDGETDEFAULTSTYLE.get(position + positionKey).get("COLOR"));
                }
            }
                        
            if (isKPI) {
                // In the theme path getStyleConfigs has already applied these symbol styles;
                // applying them again gives the same result because an existing COLOR is kept.
                setWidgetSymbolStyles(styleObj, positionKey);
            }
            
            Font font = getFont(styleObj, otherLanguageBaseFont);
            
            PdfPCell cell = getPDFCell(innerHTML, font, rowspan, colspan);
            
            float cellWidth = ColumnText.getWidth(cell.getPhrase());
            
            if (pdfExportTableWidth < cellWidth) {
                pdfExportTableWidth = cellWidth;
            }

            // For layouts 4 to 6 with the symbol, the KPI cell's width goes to column 2 and the
            // running maximum of the other cells to column 1, leaving out cells spanning both
            // columns; e.g. a value cell of 80 followed by a KPI cell of 30 gives widths {80, 30}
            // and a total of 112.
            if (layout >= 4 && layout <= 6 && colspan < 2 && showKPISymbol) {
                if (isKPI) {
                    widthArray[1] = cellWidth;
                } else {
                    widthArray[0] = pdfExportTableWidth;
                }
            }
            int alignment;

            String textAlign = null;
            
            if (styleObj.has("TEXT-ALIGN")){
                textAlign = styleObj.getString("TEXT-ALIGN");
                if (textAlign.equalsIgnoreCase("right")) {
                    alignment = Element.ALIGN_RIGHT;
                } else if (textAlign.equalsIgnoreCase("left")) {
                    alignment = Element.ALIGN_LEFT;
                } else {
                    alignment = Element.ALIGN_CENTER;
                }
            } else {
                // Without TEXT-ALIGN the first cell is left-aligned and every later cell
                // right-aligned.
                alignment = i == 0 ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT;
            }


            cell.setHorizontalAlignment(alignment);

            cell.setBackgroundColor(bgColorObj);

            // The KPI symbol cell is always placed bottom-left, replacing whatever horizontal
            // alignment its style set above.
            if (isKPI) {
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            }
            
            table.addCell(cell);
        }

        if (layout >= 4 && layout <= 6 && showKPISymbol) {
            table.setWidths(widthArray);
            table.setTotalWidth(widthArray[0]+widthArray[1]+2.0f);
        } else {
            table.setTotalWidth(pdfExportTableWidth + 2.0f);
        }
        
        table.setLockedWidth(true);

        return table;
    }
    
    
    /**
     * Collects six color and font entries; the widget's own background wins over the dashboard's
     * child.background for preferredBGColor, e.g. widget null and child "#F5F5F5" give "#F5F5F5".
     * Missing values are stored as null, and dashThemeConfig itself must not be null.
     */
    public static Map<String, String> getThemeConfig(String widgetBGColor, String widgetFontColor, JSONObject dashThemeConfig) throws Exception{
        String dashChildBGColor = dashThemeConfig.has("child.background") ? dashThemeConfig.getString("child.background") : null;

        //Preferred bgcolor
        
        String preferredBGColor = widgetBGColor != null ? widgetBGColor : dashChildBGColor;

        // Dash Font Color

        String dashFontColor = (dashThemeConfig.has("font.color")) ? dashThemeConfig.getString("font.color") : null;

        String dashFontFamily = (dashThemeConfig.has("font.family")) ? dashThemeConfig.getString("font.family") : null;
        
        Map<String, String> themeConfig = new HashMap<>();

        themeConfig.put("widgetBGColor", widgetBGColor);

        themeConfig.put("widgetFontColor", widgetFontColor);

        themeConfig.put("dashChildBGColor", dashChildBGColor);

        themeConfig.put("preferredBGColor", preferredBGColor);

        themeConfig.put("dashFontColor", dashFontColor);

        themeConfig.put("dashFontFamily", dashFontFamily);

        return themeConfig;
    }
    
    /**
     * Resolves one style object per layout entry, keyed position plus key (the KPI entry by its
     * operation, VALUE by OPERATION), normalizing fonts and turning placeholder or missing colors
     * into real ones. A first pass builds the styles and notes which need default colors; a second
     * pass fills those colors in.
     */
    private static Map<String, JSONObject> getStyleConfigs(WidgetData widgetData, Map<String, String> themeConfig, ArrayList<String[]> layoutInfo, boolean showKPISymbol, boolean isPDFExport) throws Exception {
        Map<String, JSONObject> styleConfigs = new HashMap<>();
        
        boolean needDefaultColors = false;
        
        Map<String, JSONObject> colorsMap = new HashMap<>();
        
        String bgColor = themeConfig.get("widgetBGColor");
        
        String themeColor = null;
        
        String dashFontColor = null;
        
        String widgetFontColor = themeConfig.get("widgetFontColor");
        
        // Dashboard background and font color are considered only when the widget has no
        // background of its own, so a widget with its own background ignores the dashboard font
        // color.
        if (bgColor == null) {
            themeColor = themeConfig.get("dashChildBGColor");
            dashFontColor = themeConfig.get("dashFontColor");
        }

        // White counts as no background, e.g. a widget background of "#ffffff" leaves bgColor
        // null, which selects the fixed defaults below.
        if ((bgColor != null && bgColor.equalsIgnoreCase("#FFFFFF")) || (themeColor != null && themeColor.equalsIgnoreCase("#FFFFFF"))) {
            bgColor = null;
            themeColor = null;
        }
        
        bgColor = bgColor != null ? bgColor : themeColor;
        
        String fontColor = widgetFontColor != null ? widgetFontColor : dashFontColor;

        Map<String, String> defaultColors = null;
        
        // Fixed defaults apply when there is no background or a known font color: no font color
        // gives "#000000" as primary and "#404040" as secondary, a known one is used for both.
        // Only a non-white background with no font color leaves defaults to the script engine
        // after the loop.
        if (bgColor == null || fontColor != null) {
            defaultColors = new HashMap<>();
            if (fontColor == null) {
                defaultColors.put("primary-color", "#000000");
                defaultColors.put("secondary-color", "#404040");
            } else {
                defaultColors.put("primary-color", fontColor);
                defaultColors.put("secondary-color", fontColor);
            }
        }

        for (int i = 0, j = layoutInfo.size(); i < j; i++) {
            
            String[] curPosition = layoutInfo.get(i);
            
            String position = curPosition[0];
            
            String positionKey = curPosition[1];
            
            boolean isKPI = position.equals("kpi");
            
            if (isKPI) {
                
                if (!showKPISymbol) {
                    continue;
                }
                
                JSONObject data = widgetData.getDataForExport();
                
                JSONObject kpiJSON = data.getJSONObject("KPI");
                
                String operation = (kpiJSON.has("OPERATION")) ? kpiJSON.getString("OPERATION") : "POSITIVE";
                
                positionKey = operation;
            }

            positionKey = positionKey.equals("VALUE") ? "OPERATION" : positionKey;
            
            JSONObject styleObj = WidgetUtils.getWidgetStyleForExport(widgetData, position, positionKey);

            // A "Default" family becomes the dashboard's font family, or "Proxima Nova" when the
            // dashboard sets none.
            if (styleObj.has("FONT-FAMILY") && styleObj.getString("FONT-FAMILY").equalsIgnoreCase("Default")) {
                if (themeConfig.get("dashFontFamily") != null) {
                    styleObj.put("FONT-FAMILY", themeConfig.get("dashFontFamily"));
                } else {
                    styleObj.put("FONT-FAMILY", "Proxima Nova");
                }
            }

            // The KPI symbol and the "opr1OPERATION" entry take the primary default color; every
            // other entry takes the secondary one.
            boolean isPrimary = false;

            if (isKPI) {
                if (styleObj.has("ISDEFAULT")) {
                    styleObj.remove("ISDEFAULT");
                }
                isPrimary = true;
                if (isPDFExport) {
                    setWidgetSymbolStyles(styleObj, positionKey);
                }
            } else {
                if ((position + positionKey).equals("opr1OPERATION")) {
                    isPrimary = true;
                }
            }
            
            // Styles flagged ISDEFAULT get the placeholder names "primary-color" or
            // "secondary-color", replaced in the second pass; non-KPI styles with no COLOR at all
            // record their primary flag in colorsMap instead.
            if (styleObj.has("ISDEFAULT")) {

                if (isPrimary) {
                    styleObj.put("COLOR", "primary-color");
                } else {
                    styleObj.put("COLOR", "secondary-color");
                }

                needDefaultColors = true;

            } else {
                if (!isKPI && !styleObj.has("COLOR")) {
                    JSONObject colorConfig = new JSONObject();
                    colorConfig.put("isPrimary", isPrimary);
                    colorsMap.put(position + positionKey, colorConfig);
                    needDefaultColors = true;
                }
            }
            
            if (styleObj.has("ISDEFAULT")) {
                styleObj.remove("ISDEFAULT");
            }
            
            String fontFamily = styleObj.has("FONT-FAMILY") ? styleObj.getString("FONT-FAMILY") : null;
            
            // PDF gets only the mapped family, since getFont loads one font by name; HTML gets the
            // CSS fallback list "old,new".
            if (fontFamily != null && ZADataConstants.OLD_TO_NEW_FONT_FAMILY.containsKey(fontFamily)) {
                String alternateFontFamily = ZADataConstants.OLD_TO_NEW_FONT_FAMILY.get(fontFamily);
                fontFamily = isPDFExport ? alternateFontFamily : fontFamily + "," + alternateFontFamily;
                styleObj.put("FONT-FAMILY", fontFamily);
            }
                        
            styleConfigs.put(position + positionKey, styleObj);
        }

        // The script engine is asked only when some style needs defaults and none were fixed
        // above; its exceptions propagate to the caller, which in most paths then turns theming
        // off.
        if (needDefaultColors && defaultColors == null) {
            defaultColors = ZRThemeUtilJSEngine.getDefaultFontColors(bgColor, fontColor);
        }
        
        // Keys containing "kpi" are skipped, so the KPI symbol keeps the color set above. Any
        // other entry still without COLOR was recorded in colorsMap in the first pass; placeholder
        // names are replaced and explicit colors are left as they are.
        for (String key : styleConfigs.keySet()) {
            if(key.contains("kpi")) {
                continue;
            }
            JSONObject styleObj = styleConfigs.get(key);
            
            if (!styleObj.has("COLOR")) {
                styleObj.put("COLOR", colorsMap.get(key).getBoolean("isPrimary") ? defaultColors.get("primary-color") : defaultColors.get("secondary-color"));
            } else {
                String color = styleObj.getString("COLOR");
                if (color.equals("primary-color")) {
                    styleObj.put("COLOR", defaultColors.get("primary-color"));
                } else if (color.equals("secondary-color")) {
                    styleObj.put("COLOR", defaultColors.get("secondary-color"));
                }
            }
        }
        
        return styleConfigs;
    }
    
    /**
     * Returns a legend value style only for layout 9 and only when the stored style is not flagged
     * as default; otherwise the result is null and the renderer receives no legend value style.
     * Old font family names are mapped to their new ones.
     */
    private static JSONObject getLegendValueStyleConfig(WidgetData data) throws Exception {
        JSONObject legendValueStyleJSON = null;
        if (data.getLayout() == 9) {
            legendValueStyleJSON = WidgetUtils.getWidgetStyleForExport(data, "LEGEND", "VALUE");
            if(legendValueStyleJSON.has("ISDEFAULT") && legendValueStyleJSON.getBoolean("ISDEFAULT")){
                return null;
            }
            if (legendValueStyleJSON.has("FONT-FAMILY")) {
                String fontFamily = legendValueStyleJSON.getString("FONT-FAMILY");
                if (ZADataConstants.OLD_TO_NEW_FONT_FAMILY.containsKey(fontFamily)) {
                    legendValueStyleJSON.put("FONT-FAMILY", ZADataConstants.OLD_TO_NEW_FONT_FAMILY.get(fontFamily));
                }
            }
        }
        return legendValueStyleJSON;
    }

    /**
     * Forces the KPI symbol font: Symbola at size 40, plain style and weight. An existing COLOR is
     * kept; otherwise NEGATIVE and POSITIVE get their own fixed colors and any other key gets
     * "#000000".
     */
    private static void setWidgetSymbolStyles(JSONObject styleObj, String positionKey) throws Exception {
        String fontFamily = "Symbola";
        String fontSize = "40";
        String fontColor = styleObj.has("COLOR") ? styleObj.getString("COLOR") : (positionKey.equals("NEGATIVE") ? "#EB3C3B" : (positionKey.equals("POSITIVE") ? "#00AD5D" : "#000000"));
        styleObj.put("FONT-FAMILY", fontFamily);
        styleObj.put("FONTSIZE", fontSize);
        styleObj.put("COLOR", fontColor);
        styleObj.put("FONT-STYLE", "plain");
        styleObj.put("FONT-WEIGHT", "plain");
    }
    
    /**
     * Wraps the text in a borderless paragraph cell with zero right padding, bottom padding 5 and
     * no wrapping, so ColumnText.getWidth of its phrase matches the single line callers use to
     * size the table. innerHTML must be a String or the cast throws.
     */
    private static PdfPCell getPDFCell(Object innerHTML, Font font, int rowspan, int colspan) throws Exception{
        
        Paragraph para = new Paragraph((String) innerHTML, font);

        PdfPCell cell = new PdfPCell(para);

        cell.setColspan(colspan);

        cell.setUseAscender(true);

        cell.setBorder(Rectangle.NO_BORDER);

        cell.setPaddingRight(0);

        cell.setPaddingBottom(5);

        cell.setNoWrap(true);

        return cell;
    }
    
    /**
     * Builds an iText font from a style object; a language base font, when given, replaces
     * FONT-FAMILY. FONTSIZE, FONT-STYLE and COLOR must all be present or getString throws, and
     * COLOR must be something Color.decode accepts, e.g. "#404040".
     */
    private static Font getFont(JSONObject styleConfig, BaseFont otherLanguageBaseFont) throws Exception{
        
        BaseFont baseFont;
        if (otherLanguageBaseFont != null) {
            baseFont = otherLanguageBaseFont;
        } else {
            // The family name loses its spaces and is lowercased before lookup, e.g. "Proxima
            // Nova" becomes "proximanova".
            String fontToBeCreated = styleConfig.getString("FONT-FAMILY").replace(" ", "").toLowerCase();

            baseFont = ZDBExportUtil.getFontForPDF(fontToBeCreated);
        }

        float fontSize = Float.parseFloat(styleConfig.getString("FONTSIZE"));

        // Only FONT-STYLE sets bold or italic here; FONT-WEIGHT is not read.
        int fontStyle = Font.getStyleValue(styleConfig.getString("FONT-STYLE"));
        
        Color fontColor = Color.decode(styleConfig.getString("COLOR"));

        return new Font(baseFont, fontSize, fontStyle, fontColor);
    }
    
    private static String getWidgetChartLabel(WidgetData widgetData, boolean useTheme, Map<String, JSONObject> styleConfigs) throws Exception {
        return getWidgetChartLabel(widgetData, useTheme, styleConfigs, false);
    }
        
    /**
     * Returns the chart label as one escaped div with class LEGENDLABEL, styled from the theme's
     * LEGENDLABEL entry or, without a theme, from the stored legend label style with the default
     * color filled in.
     */
    private static String getWidgetChartLabel(WidgetData widgetData, boolean useTheme, Map<String, JSONObject> styleConfigs, boolean isNewDashboardExport) throws Exception{
        
        StringBuilder builder = new StringBuilder();

        String label = widgetData.formatLabelForWidgetChartExport();

        String className = "LEGENDLABEL";

        JSONObject styleObj = null;
        
        if (useTheme) {
            styleObj = styleConfigs.get(className);
        } else {
            styleObj = WidgetUtils.getWidgetStyleForExport(widgetData, "LEGEND", "LABEL");
            if (!styleObj.has("COLOR")) {
                styleObj.put("COLOR", WIDGETDEFAULTSTYLE.get(className).get("COLOR"));
            }
        }
        
        getHTML(builder, className, getInlineStyle(styleObj), label);

        return builder.toString();
    }
    
    /**
     * Builds the HTML for a value or KPI widget: the opening holder from appendHolder, then one
     * labelled div per layout entry. The holder is not closed here; callers append the closing
     * tags.
     */
    private static String asHTML(WidgetData widgetData, JSONObject dashThemeConfig, boolean isInlineEmail,boolean isNewDashboardExport) throws Exception{
        
        StringBuilder builder = new StringBuilder();
        int layout = widgetData.getLayout();
        ArrayList<String[]> layoutInfo = WIDGETLAYOUTINFO.get(layout);
        JSONObject data = widgetData.getDataForExport();
        boolean useTheme = true;
        Map<String, String> themeConfig = null;
        String preferredBGColor = null;
        Map<String, JSONObject> styleConfigs = null;
        try {
            themeConfig = getThemeConfig(widgetData.bgColor, widgetData.widgetFontColor, dashThemeConfig);
            styleConfigs = getStyleConfigs(widgetData, themeConfig, layoutInfo, widgetData.showKPISymbol(), false);
            preferredBGColor = themeConfig.get("preferredBGColor");
        } catch (Exception ex) {
            useTheme = false;
            Logger.getLogger(WidgetExportUtils.class.getName()).log(Level.SEVERE, "Nashorn Engine:No Such Method or Script Exception in ZRThemeUtilJSEngine", ex);
        } 
        
        // The chart flag is always false here, so the inner div gets class "widgetholder value".
        builder.append(appendHolder(isInlineEmail, false, useTheme ? preferredBGColor : null,isNewDashboardExport));

        for (int i = 0, j = layoutInfo.size(); i < j; i++) {
            
            String[] curPosition = layoutInfo.get(i);
            
            String position = curPosition[0];
            
            String positionKey = curPosition[1];
            
            boolean isKPI = position.equals("kpi");

            JSONObject positionConfig = widgetData.getWidgetConfig(position);

            String innerHTML = null;

            if (isKPI) {

                // A hidden KPI symbol still writes one closing div, the same extra "</div>"
                // written after a shown symbol, so the markup count does not depend on the symbol.
                if (!widgetData.showKPISymbol()) {
                    builder.append("</div>");
                    continue;
                }
                
                JSONObject kpiJSON = data.getJSONObject("KPI");
                String operation = (kpiJSON.has("OPERATION")) ? kpiJSON.getString("OPERATION") : "POSITIVE";
                Integer iconIdx = positionConfig.getInt(operation);
                // Same 1-based index as in asPDF, but into KPIICONSTYLE, whose entry is used as
                // markup rather than text.
                innerHTML = KPIICONSTYLE[iconIdx - 1];
                positionKey = operation;
            } else {
                JSONObject posData = data.getJSONObject(position);
                innerHTML = posData.has(positionKey) ? posData.getString(positionKey) : posData.getString("OPERATION");
            }

            // The class name is taken before the key is rewritten for the style lookup, e.g.
            // "opr1" with key "VALUE" gives class "opr1OPERATION".
            String className = position + ( positionKey.equals("VALUE") ? "OPERATION" : positionKey);

            // In KPI layouts a "kpiholder" div opens before the VALUE cell; this method writes no
            // matching close for it other than the extra "</div>" at the KPI entry.
            if (widgetData.isKPILayout() && positionKey.equals("VALUE")) {
                builder.append("<div class='kpiholder'>");
            }
            
            positionKey = positionKey.equals("VALUE") ? "OPERATION" : positionKey;

            JSONObject styleObj = null;

            if (useTheme) {
                styleObj = styleConfigs.get(position + positionKey);
            } else {
                styleObj = WidgetUtils.getWidgetStyleForExport(widgetData, position, positionKey);
                
                if (!styleObj.has("COLOR") && WIDGETDEFAULTSTYLE.get(position + positionKey) != null) {
                    styleObj.put("COLOR", WIDGETDEFAULTSTYLE.get(position + positionKey).get("COLOR"));
                }
            }

            if (styleObj.has("ISDEFAULT")) {
                styleObj.remove("ISDEFAULT");
            }

            // The KPI icon is passed unescaped because it is markup; every other value is escaped
            // by getHTML.
            getHTML(builder, className, getInlineStyle(styleObj), innerHTML, isKPI);

            if (isKPI) {
                builder.append("</div>");
            }
        }

        return builder.toString();
    
    }
    
    /**
     * Turns a style object into CSS declarations "key:value;" with lowercased keys, in the
     * JSONObject's key order; e.g. {"COLOR":"#404040"} gives "color:#404040;".
     */
    public static StringBuilder getInlineStyle(JSONObject styleObject) throws Exception {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = styleObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = styleObject.getString(key);
            if (key.equals("COLOR")) {
                // A COLOR value shorter than six characters is left-padded to six and the padding
                // spaces become zeros, e.g. "fff" becomes "000fff"; longer values are unchanged.
                value = String.format("%6s", value).replace(' ', '0');
            }
            builder.append(key.toLowerCase()).append(':').append(value).append(';');
        }
        return builder;
    }

    public static void getHTML(StringBuilder builder, Object cssName, StringBuilder style, Object innerHTML) throws IOException {
        getHTML(builder, cssName, style, innerHTML, false);
    }
    
    /**
     * Writes one div with elname "widgetLabel", the given class and the style inserted as is
     * inside single quotes; content is escaped with EscapeUtil unless it is a KPI icon.
     */
    public static void getHTML(StringBuilder builder, Object cssName, StringBuilder style, Object innerHTML, boolean isKPIIcon) throws IOException{
        builder.append("<div elname=\"widgetLabel\" class='").append(cssName).append("' style='").append(style).append("'>");
        String innerHTMLStr = isKPIIcon ? (String) innerHTML : EscapeUtil.escSplCharsAsHTML(innerHTML);
        builder.append(innerHTMLStr).append("</div>");
    }

    /**
     * Normalizes colors before the mashup image servlet renders the chart to a file. The returned
     * file belongs to the caller, and every caller here deletes it after reading.
     */
    private static File getFileFromCustomExport(ZDBRequest req, JSONObject jsonData, int width, int height, JSONObject legendValueStyleJSON, String bgColor, String widgetFontColor, String themeColor, String dashFontColor, String chartLegendColor, String fontFamily) throws Exception{
        
        // A widget with its own background ignores the dashboard background, dashboard font color
        // and legend color.
        if (bgColor != null) {
            themeColor = null;
            dashFontColor = null;
            chartLegendColor = null;
        }
        
        // White, from the widget or the dashboard, is sent as no background at all, the same rule
        // getStyleConfigs applies.
        if ((bgColor != null && bgColor.equalsIgnoreCase("#FFFFFF")) || (themeColor != null && themeColor.equalsIgnoreCase("#FFFFFF"))) {
            bgColor = null;
            themeColor = null;
        }
        
        // Old font family names are replaced by their new names, matching what the PDF style path
        // loads.
        if (fontFamily != null && ZADataConstants.OLD_TO_NEW_FONT_FAMILY.containsKey(fontFamily)) {
            fontFamily = ZADataConstants.OLD_TO_NEW_FONT_FAMILY.get(fontFamily);
        }
        
        return MashupImageServlet.getFileFromCustomExportForWidget(req, jsonData, width, height, legendValueStyleJSON, bgColor, widgetFontColor, themeColor, dashFontColor, chartLegendColor, fontFamily);
    }
}
