package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.sas.container.AppResources;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.lowagie.text.pdf.BaseFont;
import java.awt.image.BufferedImage;
import java.io.File;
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

    public static String convertToFileNameFriendly(String name) {
        throw new UnsupportedOperationException("ZDBExportUtil.convertToFileNameFriendly not written yet");
    }

    public static File createExportDBDir(Long id) {
        throw new UnsupportedOperationException("ZDBExportUtil.createExportDBDir not written yet");
    }

    public static Map getCriteriaList(NodeList nodeList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.getCriteriaList not written yet");
    }

    public static Map<String, List> getDFCrList(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.getDFCrList not written yet");
    }

    public static String getDashBoardChildBGColor(JSONObject json) {
        throw new UnsupportedOperationException("ZDBExportUtil.getDashBoardChildBGColor not written yet");
    }

    public static Map<String,List> getDashDFDet(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.getDashDFDet not written yet");
    }

    public static boolean getDefaultUFParam(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.getDefaultUFParam not written yet");
    }

    public static String getFontColor(JSONObject json) {
        throw new UnsupportedOperationException("ZDBExportUtil.getFontColor not written yet");
    }

    public static String getFontFamily(JSONObject json, JSONObject json1, boolean flag) {
        throw new UnsupportedOperationException("ZDBExportUtil.getFontFamily not written yet");
    }

    public static BaseFont getFontForPDF(String name) {
        throw new UnsupportedOperationException("ZDBExportUtil.getFontForPDF not written yet");
    }

    public static ZDBGrid getGrid(ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBExportUtil.getGrid not written yet");
    }

    public static ZDBGrid getGridForSpecificViews(ZDBRequest request, Object obj, Object obj2, String name, String name4, Object obj5, Long id, String name7) {
        throw new UnsupportedOperationException("ZDBExportUtil.getGridForSpecificViews not written yet");
    }

    public static HashMap getImageParams(Long id, int num, int num2, boolean flag, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        throw new UnsupportedOperationException("ZDBExportUtil.getImageParams not written yet");
    }

    public static String[] getMergedHeaders(List<Object[]>[] lists, ArrayList<Object[]> arrayList, int num, boolean flag, boolean flag4, String name, String[] stringArr, boolean flag7) {
        throw new UnsupportedOperationException("ZDBExportUtil.getMergedHeaders not written yet");
    }

    public static String getMultiColorThemeType(DashboardViewConfig dashboardViewConfig) {
        throw new UnsupportedOperationException("ZDBExportUtil.getMultiColorThemeType not written yet");
    }

    public static String getPivotThemeColor(JSONObject json, JSONObject json1) {
        throw new UnsupportedOperationException("ZDBExportUtil.getPivotThemeColor not written yet");
    }

    public static String getPivotThemeNo(JSONObject json) {
        throw new UnsupportedOperationException("ZDBExportUtil.getPivotThemeNo not written yet");
    }

    public static Object getShadowStyleString(String name, String name1) {
        throw new UnsupportedOperationException("ZDBExportUtil.getShadowStyleString not written yet");
    }

    public static File getTempFile(String name, Object obj, String name2) {
        throw new UnsupportedOperationException("ZDBExportUtil.getTempFile not written yet");
    }

    public static String getUniqueName(String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.getUniqueName not written yet");
    }

    public static String getValidFileName(String name) {
        throw new UnsupportedOperationException("ZDBExportUtil.getValidFileName not written yet");
    }

    public static ArrayList<Object[]> getViewsWithExportPerm(ArrayList<Object[]> arrayList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.getViewsWithExportPerm not written yet");
    }

    public static String getZAIDForEmailWithShrCr(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.getZAIDForEmailWithShrCr not written yet");
    }

    public static Object isColorMerged(JSONObject json) {
        throw new UnsupportedOperationException("ZDBExportUtil.isColorMerged not written yet");
    }

    public static boolean isDefaultGridTheme(String name, String name1, String name2) {
        throw new UnsupportedOperationException("ZDBExportUtil.isDefaultGridTheme not written yet");
    }

    public static boolean isDefaultThemeFont(String name) {
        throw new UnsupportedOperationException("ZDBExportUtil.isDefaultThemeFont not written yet");
    }

    public static boolean isDefaultUFWithVariableExists(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.isDefaultUFWithVariableExists not written yet");
    }

    public static boolean isDefaultUFWithVariableExists(ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ZDBExportUtil.isDefaultUFWithVariableExists not written yet");
    }

    public static File saveToFile(BufferedImage bufferedImage, String name, String name2, String name3) {
        throw new UnsupportedOperationException("ZDBExportUtil.saveToFile not written yet");
    }

    public static File saveToFileForDashboard(BufferedImage bufferedImage, String name, String name2, String name3) {
        throw new UnsupportedOperationException("ZDBExportUtil.saveToFileForDashboard not written yet");
    }

    public static List updateDashViews(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBExportUtil.updateDashViews not written yet");
    }

    public static void updateNodesToElement(NodeList nodeList, Element element) {
        throw new UnsupportedOperationException("ZDBExportUtil.updateNodesToElement not written yet");
    }
}
