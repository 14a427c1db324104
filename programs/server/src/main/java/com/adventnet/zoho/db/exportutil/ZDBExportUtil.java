package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.sas.container.AppResources;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.data.ZDBDataReqScanner;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBGridAPI;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.db.report.ZDBReportGrid;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.za.sheet.SheetViewController;
import javax.imageio.ImageIO;
import com.lowagie.text.pdf.BaseFont;
import java.awt.image.BufferedImage;
import java.io.File;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZDBExportUtil {
    /** View type name (ZDBMetaDataConstants.TYPES) to the kind of export made of it. */
    public static final Map<String, String> viewTypeToExportTypeMap = new HashMap<String, String>();
    static {
        String[][] pairs = {{"Table", "SHEET"}, {"QueryTable", "SHEET"}, {"TableView", "SHEET"}, {"Report", "REPORT"}, {"Pivot", "PIVOT"}, // No I18N
            {"SummaryView", "SUMMARY"}, {"AnalysisView", "ANALYSIS"}, {"WIDGET", "ANALYSIS"}, {"MapChart", "ANALYSIS"}, {"Dashboard", "DASHBOARD"}}; // No I18N
        for (String[] pair : pairs) {
            viewTypeToExportTypeMap.put(pair[0], pair[1]);
        }
    }

    /** The view type name for each value of viewDet[8]. */
    public static final String[] viewTypeDetails = ZDBMetaDataConstants.TYPES;

    /** The on-premise build run for QA (system property zdb.op.qa). */
    public static final boolean ISOPQA = Boolean.getBoolean("zdb.op.qa"); // No I18N

    /** The folder where exported files are written before they are sent; resolved from service.startPath. */
    public static final String EXPORT_DIR = AppResources.getProperty("service.startPath") + "/exportfiles/";

    /** The name with every char that a file name cannot hold replaced by "_". */
    public static String convertToFileNameFriendly(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim(); // No I18N
    }

    /** A new empty folder for the export of the database's views. */
    public static File createExportDBDir(Long dbId) {
        File dir = new File(EXPORT_DIR, "DB_" + dbId + "_" + ZDBFileUtil.getUniqueNumber()); // No I18N
        dir.mkdirs();
        return dir;
    }

    /**
     * The filter criteria described by the elements, for the export's note on the filters:
     * &lt;dfcr lbl="column" cr="criteria"/&gt; user filters go to UF_CRITERIA_FOR_EXPORT as
     * {label, criteria}; &lt;rafcr lbl=… cr=… type="include|exclude" [grp="n"]/&gt; report-as-filter
     * criteria go to RAF_INCLUDE_/RAF_EXCLUDE_CRITERIA_FOR_EXPORT as maps (RAF_COLUMN_NAME_FOR_EXPORT,
     * RAF_CRITERIA_FOR_EXPORT), excludes with a group to RAF_COMBINED_EXCLUDE_CRITERIA_FOR_EXPORT
     * (one list per group). UF_CRITERIA_FOR_EXPORT is always there.
     */
    public static Map getCriteriaList(NodeList nodes, ZDBRequest request) {
        Map<String, List> criteria = new HashMap<String, List>();
        List<String[]> uf = new ArrayList<String[]>();
        criteria.put("UF_CRITERIA_FOR_EXPORT", uf);
        Map<String, List> groups = new java.util.LinkedHashMap<String, List>();
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element)) {
                continue;
            }
            Element el = (Element) nodes.item(i);
            String tag = el.getTagName().toLowerCase();
            String label = el.getAttribute("lbl");
            String cr = el.hasAttribute("cr") ? el.getAttribute("cr") : el.getTextContent();
            if ("dfcr".equals(tag)) { // No I18N
                uf.add(new String[] {label, cr});
            } else if ("rafcr".equals(tag)) { // No I18N
                Map<String, String> det = new HashMap<String, String>();
                det.put("RAF_COLUMN_NAME_FOR_EXPORT", label);
                det.put("RAF_CRITERIA_FOR_EXPORT", cr);
                boolean exclude = "exclude".equalsIgnoreCase(el.getAttribute("type")); // No I18N
                String grp = el.getAttribute("grp");
                String key;
                if (exclude && grp.length() > 0) {
                    List group = groups.get(grp);
                    if (group == null) {
                        group = new ArrayList();
                        groups.put(grp, group);
                    }
                    group.add(det);
                    continue;
                }
                key = exclude ? "RAF_EXCLUDE_CRITERIA_FOR_EXPORT" : "RAF_INCLUDE_CRITERIA_FOR_EXPORT";
                List list = criteria.get(key);
                if (list == null) {
                    list = new ArrayList();
                    criteria.put(key, list);
                }
                list.add(det);
            }
        }
        if (!groups.isEmpty()) {
            criteria.put("RAF_COMBINED_EXCLUDE_CRITERIA_FOR_EXPORT", new ArrayList(groups.values()));
        }
        return criteria;
    }

    /** The criteria of the XML ("viewId&lt;-ID-SPLIT-&gt;xml" or the XML alone), see getCriteriaList. */
    private static Map<String, List> criteriaFromXML(String xml, ZDBRequest request) throws Exception {
        if (xml == null || xml.trim().length() == 0) {
            return getCriteriaList(null, request);
        }
        int split = xml.indexOf("<-ID-SPLIT->"); // No I18N
        String body = split >= 0 ? xml.substring(split + "<-ID-SPLIT->".length()) : xml; // No I18N
        org.w3c.dom.Document doc = ZDBGeneralUtil.parseXMLFromRequest(new org.xml.sax.InputSource(new java.io.StringReader(body)), "ZDBDataReqScanner.scanRequest", request); // No I18N
        return getCriteriaList(doc.getDocumentElement().getElementsByTagName("*"), request);
    }

    /** The user filter criteria sent with the export of a view (parameter ZDBDF). */
    public static Map<String, List> getDFCrList(ZDBRequest request) throws Exception {
        return criteriaFromXML(request.getParam("ZDBDF"), request);
    }

    public static String getDashBoardChildBGColor(JSONObject dashThemeConfig) {
        return dashThemeConfig == null ? null : dashThemeConfig.optString("dashChildBGColor", null);
    }

    /** The user filter criteria of the dashboard being exported (parameter ZDBDASHDF). */
    public static Map<String,List> getDashDFDet(ZDBRequest request) throws Exception {
        return criteriaFromXML(request.getParam("ZDBDASHDF"), request);
    }

    /** The default user filters of the dashboard apply to the export (APPLYDEFAULTUF, parameter or attribute). */
    public static boolean getDefaultUFParam(ZDBRequest request) throws Exception {
        Object attr = request.getAttribute("APPLYDEFAULTUF");
        if (attr != null) {
            return Boolean.parseBoolean(attr.toString());
        }
        return request.getBooleanParam("APPLYDEFAULTUF", false);
    }

    public static String getFontColor(JSONObject dashThemeConfig) {
        return dashThemeConfig == null ? null : dashThemeConfig.optString("dashFontColor", null);
    }

    /** The font of the grid's theme, else (with useDashFont) the dashboard's, else null. */
    public static String getFontFamily(JSONObject themeProps, JSONObject dashThemeConfig, boolean useDashFont) {
        String font = themeProps == null ? null : themeProps.optString("zr_font_family", null);
        if (font == null && useDashFont && dashThemeConfig != null) {
            font = dashThemeConfig.optString("dashFontFamily", null);
        }
        return font;
    }

    /** The font of that name (the file fonts/NAME.ttf of the server) for PDF text; Helvetica when there is none. */
    public static BaseFont getFontForPDF(String fontName) throws Exception {
        File file = new File(System.getProperty("server.home", "."), "fonts" + File.separator + fontName + ".ttf"); // No I18N
        if (fontName != null && file.isFile()) {
            return BaseFont.createFont(file.getPath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        }
        return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
    }

    /** The grid of the view of the request (OBJID) for an export of the given type. */
    public static ZDBGrid getGrid(ZDBRequest request, String exportType) throws Exception {
        Long viewId = request.getRequiredLongParam("OBJID");
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        String whichView = viewTypeToExportTypeMap.get(viewTypeDetails[vc.getViewType()]);
        // an analysis view's grid is described by its config, as the report API's export gives it
        ZADataReqScanner scanner = null;
        if (!"SHEET".equals(whichView) && !"REPORT".equals(whichView)) { // No I18N
            scanner = new ZADataReqScanner();
            scanner.setDO(ZDBMetaDataFetchUtil.getDOForAnalysis(request, viewId));
        }
        return getGridForSpecificViews(request, vc, scanner, whichView, "view", null, viewId, exportType); // No I18N
    }

    /**
     * The grid with all the rows of the view for an export: a table grid for tables and tabular
     * views (SHEET), a report grid (REPORT), else the grid of the analysis view, which the scanner
     * describes.
     */
    public static ZDBGrid getGridForSpecificViews(ZDBRequest request, ViewConfig vc, ZDBDataReqScanner scanner, String whichView, String whatTo, Object unused, Long viewId, String exportType) throws Exception {
        ZDBGridRequest gridReq = new ZDBGridRequest(request, scanner);
        ZDBGrid grid;
        if ("SHEET".equals(whichView)) { // No I18N
            grid = new ZDBTableGrid("dg", "11", vc, gridReq); // No I18N
        } else if ("REPORT".equals(whichView)) { // No I18N
            grid = new ZDBReportGrid("dg", "11", (ReportViewConfig) vc, gridReq); // No I18N
        } else {
            grid = SheetViewController.getDataGrid(viewId, gridReq);
        }
        ZDBGridAPI.setGeneralGridParams(grid, gridReq);
        grid.expFormat = exportType;
        grid.setIndex(-1, -1);
        grid.populateDataModel(false);
        return grid;
    }

    /**
     * The settings the chart image of a view is drawn with: its size and whether the title, the
     * description, the legend, the user filter criteria and the drill path are shown.
     */
    public static HashMap getImageParams(Long viewId, int width, int height, boolean showTitle, boolean showDesc, boolean showLegend, boolean showUFCr, boolean showDrillFlow) {
        HashMap params = new HashMap();
        params.put("VIEWID", viewId);
        params.put("WIDTH", width);
        params.put("HEIGHT", height);
        params.put("TITLEVISIBILITY", showTitle);
        params.put("DESCVISIBILITY", showDesc);
        params.put("SHOWLEGAND", showLegend);
        params.put("SHOWUFCR", showUFCr);
        params.put("SHOWDRILLFLOW", showDrillFlow);
        params.put("PWD_LOGO_OPTION_ALLOWED", true);
        params.put("SETPASSWORD", false);
        return params;
    }

    /**
     * The header of each exported column: the display name, preceded (for the columns right of
     * the frozen ones of a pivot) by the labels of the header rows above it, joined with " - ".
     * Hidden columns count only with includeHidden; with colArray given, only those column ids.
     */
    public static String[] getMergedHeaders(List<Object[]>[] xHeaderModel, ArrayList<Object[]> viewCols, int freezeIDX, boolean includeHidden, boolean includeRowIDs, String whatToExport, String[] colArray, boolean includePii) {
        List<String> selected = colArray == null ? new ArrayList<String>() : java.util.Arrays.asList(colArray);
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < viewCols.size(); i++) {
            Object[] viewCol = viewCols.get(i);
            boolean visible = viewCol[12] == null || (Boolean) viewCol[12];
            // viewCol[3] marks the row id column, exported only with the row ids (as ZDBExportAPI.isValidColumn)
            if ((!includeHidden && !visible) || (viewCol[3] != null && !includeRowIDs) || (!selected.isEmpty() && !selected.contains(String.valueOf(viewCol[0])))) {
                continue;
            }
            StringBuilder header = new StringBuilder();
            if (xHeaderModel != null && i >= freezeIDX) {
                for (List<Object[]> row : xHeaderModel) {
                    String label = labelAt(row, i - freezeIDX);
                    if (label != null) {
                        header.append(label).append(" - ");
                    }
                }
            }
            header.append(viewCol[2]);
            headers.add(header.toString());
        }
        return headers.toArray(new String[headers.size()]);
    }

    /** The label ([1]) of the header cell that spans ([2]) the given column of the row. */
    private static String labelAt(List<Object[]> row, int col) {
        int pos = 0;
        for (Object[] cell : row) {
            int span = cell[2] instanceof Number ? ((Number) cell[2]).intValue() : 1;
            if (col < pos + span) {
                return cell[1] == null ? null : cell[1].toString();
            }
            pos += span;
        }
        return null;
    }

    /** The dashboard theme's multi-colour type (multiColorType of its theme, "0" when none). */
    public static String getMultiColorThemeType(DashboardViewConfig dashboardViewConfig) throws Exception {
        JSONObject theme = dashboardViewConfig.getThemeConfig();
        return theme == null ? "0" : theme.optString("multiColorType", "0"); // No I18N
    }

    /** The grid theme's colour, else the dashboard's child background colour. */
    public static String getPivotThemeColor(JSONObject themeProps, JSONObject dashThemeConfig) {
        String color = themeProps == null ? null : themeProps.optString("zr_theme_color", null);
        return color != null ? color : getDashBoardChildBGColor(dashThemeConfig);
    }

    /** The grid theme's number (zr_theme_name); "1", the default theme, when none is set. */
    public static String getPivotThemeNo(JSONObject themeProps) {
        return themeProps == null ? "1" : themeProps.optString("zr_theme_name", "1");
    }

    /** A CSS box shadow in the colour, stronger on a dark theme. */
    public static Object getShadowStyleString(String shadowColor, String isDark) {
        return "true".equals(isDark) ? "0 2px 6px 0 " + shadowColor : "0 1px 3px 0 " + shadowColor; // No I18N
    }

    /** A new file name.extension in the export folder's sub folder. */
    public static File getTempFile(String fileName, Object extension, String folderName) throws Exception {
        File folder = ZDBFileUtil.createDirIfNotExists(EXPORT_DIR + folderName);
        return ZDBFileUtil.createNewFile(folder.getPath(), convertToFileNameFriendly(fileName) + "." + extension);
    }

    /** The name followed by the user and a unique number, for a file of this export; the folder that the name starts with stays (made if missing). */
    public static String getUniqueName(String name, ZDBRequest request) {
        File file = new File(name);
        String unique = convertToFileNameFriendly(file.getName()) + "_" + request.getZUID() + "_" + ZDBFileUtil.getUniqueNumber();
        if (file.getParentFile() == null) {
            return unique;
        }
        file.getParentFile().mkdirs();
        return new File(file.getParentFile(), unique).getPath();
    }

    /** The name as a file name: no folder part and no chars a file name cannot hold. */
    public static String getValidFileName(String name) {
        return convertToFileNameFriendly(new File(name).getName());
    }

    /** The views of the list ([0] the view id) that the user may export. */
    public static ArrayList<Object[]> getViewsWithExportPerm(ArrayList<Object[]> views, ZDBRequest request) throws Exception {
        ArrayList<Object[]> allowed = new ArrayList<Object[]>();
        for (Object[] view : views) {
            if (ZDBSecurityAPI.isOperationAllowed((Long) view[0], request, "CANEXPORT")) { // No I18N
                allowed.add(view);
            }
        }
        return allowed;
    }

    /** The domain of the mail's receivers whose share criteria apply (attribute EMAILZAID), else the user's. */
    public static String getZAIDForEmailWithShrCr(ZDBRequest request) {
        Object zaId = request.getAttribute("EMAILZAID");
        return zaId != null ? zaId.toString() : request.getZAID();
    }

    /** The dashboard's theme keeps one colour for its widgets (isColorMerged). */
    public static boolean isColorMerged(JSONObject dashThemeConfig) {
        return dashThemeConfig != null && dashThemeConfig.optBoolean("isColorMerged", false);
    }

    /** The grid keeps the default theme: theme 1 with no colour of its own and no background. */
    public static boolean isDefaultGridTheme(String themeNo, String themeColor, String bgColor) {
        return (themeNo == null || "1".equals(themeNo)) && themeColor == null && bgColor == null;
    }

    public static boolean isDefaultThemeFont(String fontFamily) {
        return fontFamily == null || fontFamily.trim().length() == 0 || "default".equalsIgnoreCase(fontFamily.trim()); // No I18N
    }

    public static boolean isDefaultUFWithVariableExists(ZDBRequest request) throws Exception {
        return isDefaultUFWithVariableExists(request, true);
    }

    /**
     * The export applies default user filters (APPLYDEFAULTUF) and one of them uses a variable
     * such as ${CURRENTUSER}, so each mail receiver gets an export of its own. singleView: the
     * view is OBJID, else the views are OBJIDS.
     */
    public static boolean isDefaultUFWithVariableExists(ZDBRequest request, boolean singleView) throws Exception {
        if (!getDefaultUFParam(request)) {
            return false;
        }
        Object[] objIds;
        if (singleView) {
            objIds = new Object[] {request.getRequiredLongParam("OBJID")};
        } else {
            String ids = request.getParam("OBJIDS");
            if (ids == null) {
                return false;
            }
            objIds = ids.split(",");
        }
        Object count = SQLQueryAPI.getFirstValue("ZDBCountDefaultUFWithVariable", new Object[][] {{"OBJIDS", objIds}}, null);
        return count != null && ((Number) count).longValue() > 0;
    }

    /** Writes the image as name.extension in the export folder's sub folder. */
    public static File saveToFile(BufferedImage image, String fileName, String extension, String folderName) throws Exception {
        File file = getTempFile(fileName, extension, folderName);
        ImageIO.write(image, extension, file);
        return file;
    }

    /** As saveToFile; the name already holds its extension. */
    public static File saveToFileForDashboard(BufferedImage image, String fileName, String extension, String folderName) throws Exception {
        File folder = ZDBFileUtil.createDirIfNotExists(EXPORT_DIR + folderName);
        File file = new File(folder, convertToFileNameFriendly(fileName));
        ImageIO.write(image, extension, file);
        return file;
    }

    /**
     * The user filters of each view of the dashboard being exported, from the parameter
     * ZDBDASHVIEWDF: entries "viewId&lt;-ID-SPLIT-&gt;xml" separated by "&lt;-VIEW-SPLIT-&gt;", as
     * {viewId, xml}.
     */
    public static List updateDashViews(ZDBRequest request) {
        List<String[]> views = new ArrayList<String[]>();
        String param = request.getParam("ZDBDASHVIEWDF");
        if (param == null || param.length() == 0) {
            return views;
        }
        for (String entry : param.split(java.util.regex.Pattern.quote("<-VIEW-SPLIT->"))) { // No I18N
            int split = entry.indexOf("<-ID-SPLIT->"); // No I18N
            if (split > 0) {
                views.add(new String[] {entry.substring(0, split).trim(), entry.substring(split + "<-ID-SPLIT->".length())}); // No I18N
            }
        }
        return views;
    }

    /** The file name for a download's Content-Disposition: URL-encoded for IE and Edge, quotes dropped for the others. */
    public static String getValidFilename(String fileName, String browser) throws Exception {
        String name = getValidFileName(fileName);
        if ("IE".equals(browser) || "EDGE".equals(browser)) { // No I18N
            return java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"); // No I18N
        }
        return name.replace("\"", "");
    }

    /** The CSS class of a grid theme inside an exported dashboard: the view, theme number, colours and whether colours are merged. */
    public static String getThemeClassName(String whichView, String themeNo, String themeColor, String bgColor, Object isColorMerged) {
        StringBuilder name = new StringBuilder("zrExp").append(whichView == null ? "" : whichView.toLowerCase()).append("Theme").append(themeNo == null ? "1" : themeNo); // No I18N
        name.append('_').append(themeColor == null ? "def" : themeColor.replaceAll("[^A-Za-z0-9]", "")); // No I18N
        name.append('_').append(bgColor == null ? "def" : bgColor.replaceAll("[^A-Za-z0-9]", "")); // No I18N
        if (Boolean.TRUE.equals(isColorMerged)) {
            name.append("_m"); // No I18N
        }
        return name.toString();
    }

    /** The grid of the analysis view (OBJID) built from the given configuration (for an export per mail receiver). */
    public static ZDBGrid getGridForAnalysisViews(ZDBRequest request, String exportType, DataObject data) throws Exception {
        request.setAttribute("CURRENTDO", data);
        return getGrid(request, exportType);
    }

    /** Copies each element of the list under the element. */
    public static void updateNodesToElement(NodeList nodes, Element element) {
        for (int i = 0; i < nodes.getLength(); i++) {
            element.appendChild(element.getOwnerDocument().importNode(nodes.item(i), true));
        }
    }
}
