/*
 * Reads stored custom number, currency, percent and date formats and applies them to view-column
 * arrays, builds custom-format rows from template elements, and reports the resulting formats as
 * JSON for charts and widgets. A view column is an Object array whose slots hold the display name,
 * the subtype name, the decimal places, the symbols, the date format, the units and the alignment.
 * Format rows are found through mapper rows that link them to a view-column instance, a widget
 * config or the merged axis, and are picked by the position number in column 14. The lookup
 * methods return one format row, updateViewCols copies its fields into the array, and
 * getFormatsFromViewCol turns the array into JSON. The getFormats and getWidgetViewCols entry
 * points run this for every instance and position and gather the results into shared JSON objects
 * keyed by instance.
 */
package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.widget.WidgetConstants;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.drilldown.DrillDownModel;
import com.adventnet.zoho.za.operation.AbsWeekOperation;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.zoho.reports.analytics.query.model.ZADataProvider;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * This class used to handle the custom fromats
 *
 */
public class ZACustomFormat implements SQLQueryColConstants, ZAUIConstants {

    /**
     * Keys of the JSON returned by getFormats and getWidgetViewCols: the view columns as formatted
     * for the first position, the per-instance formats, and the instances that have stored custom
     * formats.
     */
    public static final String ZACF_VIEW_COLS = "zacfViewCols";
    public static final String ZACF_WIDGET_VCI_VIEW_COLS = "zacfWidgetVCIViewCols";
    public static final String ZACF = "zacf";
    public static final String ZACF_KEYS = "zacfKeys";
    /**
     * JSON keys written by getFormatsFromViewCol; several of them are also spelled out as literals
     * there.
     */
    private static final String DISPLAY_NAME = "displayName";
    private static final String SUBTYPE = "type";
    private static final String PARENT_TABLE = "refTblName";
    private static final String PARENT_COLUMN = "refColName";
    private static final String REF_COLUMN = "refDispCol";
    private static final String CURRENCY_FORMAT = "currencyFormat";
    private static final String ALIGNMENT = "alignment";
    private static final String THOUSANDSEP_SYMBOL = "thousandSeparator";
    private static final String DECIMALPLACES = "decimalPlaces";
    private static final String SHOWSYMBOL = "showSymbol";
    private static final String DATEFORMAT = "dateFormat";
    private static final String SHOWNEGATIVESIGN = "showNegativeSign";
    private static final String DECIMALSEP_SYMBOL = "decimalSeparator";
    private static final String USERLOCALE = "userLocale";
    private static final String DISPLAY_LABEL = "displayLabel";
    private static final String UNITS = "unitsList";
    /**
     * Subtype names as they appear in slot 6 of a view column; each must be a key of
     * SUBTYPE_NAME_TO_NO, or the format switches cannot run.
     */
    private static final String PLAIN = "PLAIN";
    private static final String MULTI_LINE = "MULTI_LINE";
    private static final String EMAIL = "EMAIL";
    private static final String URL = "URL";
    private static final String BOOLEAN = "BOOLEAN";
    public static final String NUMBER = "NUMBER";
    public static final String POSITIVE_NUMBER = "POSITIVE_NUMBER";
    public static final String AUTO_NUMBER = "AUTO_NUMBER";
    public static final String DECIMAL_NUMBER = "DECIMAL_NUMBER";
    public static final String PERCENT = "PERCENT";
    public static final String CURRENCY = "CURRENCY";
    private static final String DATE = "DATE";
    private static final String GEO = "GEO";
    private static final String GEO_NUM = "GEO_NUM";
    private static final String DATE_AS_DATE = "DATE_AS_DATE";
    private static final String NONE = "None";

    /**
     * Format family codes used by the switches in getZACustomFormatRow and updateViewCols; the
     * cases fall through from currency down to date, so the order of the cases matters.
     */
    private static final int TYPE_CURRENCY = 4;
    private static final int TYPE_PERCENT = 3;
    private static final int TYPE_DECIMAL = 2;
    private static final int TYPE_NUMBER = 1;
    private static final int TYPE_PLAINTEXT = 0;
    private static final int TYPE_DATE = 5;
    private static final int TYPE_GEO = 6;

    private static final int UNITS_LIST_IDX = 1;

    /**
     * SUBTYPE_NAME_TO_NO groups subtypes into format families, UNITS_SYMBOL_TO_FORMAT maps a units
     * symbol to its format string, and POS_NAME_TO_NUM gives the number stored in column 14 of a
     * format row for each display position.
     */
    public static final Map<String, Integer> SUBTYPE_NAME_TO_NO;
    public static final Map<String, String> UNITS_SYMBOL_TO_FORMAT;
    public static final Map<String,Integer> POS_NAME_TO_NUM;

    static {
        // Every text-like subtype maps to the plain-text code, so updateViewCols copies only the
        // alignment for it; GEO_NUM is grouped with decimals and DATE_AS_DATE with dates.
        Map<String, Integer> nameVsNo = new HashMap<String, Integer>();
        nameVsNo.put(PLAIN, 0);
        nameVsNo.put(MULTI_LINE, TYPE_PLAINTEXT);
        nameVsNo.put(EMAIL, TYPE_PLAINTEXT);
        nameVsNo.put(URL, TYPE_PLAINTEXT);
        nameVsNo.put(BOOLEAN, TYPE_PLAINTEXT);
        nameVsNo.put(NUMBER, TYPE_NUMBER);
        nameVsNo.put(POSITIVE_NUMBER, TYPE_NUMBER);
        nameVsNo.put(AUTO_NUMBER, TYPE_NUMBER);
        nameVsNo.put(DECIMAL_NUMBER, TYPE_DECIMAL);
        nameVsNo.put(PERCENT, TYPE_PERCENT);
        nameVsNo.put(CURRENCY, TYPE_CURRENCY);
        nameVsNo.put(DATE, TYPE_DATE);
        nameVsNo.put(GEO, TYPE_GEO);
        nameVsNo.put(GEO_NUM, TYPE_DECIMAL);
        nameVsNo.put(DATE_AS_DATE, TYPE_DATE);
        SUBTYPE_NAME_TO_NO = Collections.unmodifiableMap(nameVsNo);
        Map<String, String> symbolToFormat = new HashMap<String, String>();
        symbolToFormat.put("K", "k;k;:K");
        symbolToFormat.put("M", "m;m;:M");
        symbolToFormat.put("B", "b;b;:B");
        symbolToFormat.put("A", "a;a;:A");
        symbolToFormat.put("L", "l;l;:L");
        symbolToFormat.put("C", "c;c;:C");
        symbolToFormat.put("KLC", "KLC;KLC;:KLC");
        symbolToFormat.put("KMB", "KMB;KMB;:KMB");
        UNITS_SYMBOL_TO_FORMAT = Collections.unmodifiableMap(symbolToFormat);
        // Position numbers are stored in format rows and compared with Integer.equals; a name
        // missing from this map yields null, and a null never matches a stored position.
        HashMap<String, Integer> posNameToNum = new HashMap<String,Integer>();
        posNameToNum.put("Axis",1);
        posNameToNum.put("Tooltip",2);
        posNameToNum.put("Datalabel",3);
        posNameToNum.put("Threshold",4);
        posNameToNum.put("Legend",5);
        posNameToNum.put("Pie_Perc",6);
        posNameToNum.put("Pie_Total", 8);
        posNameToNum.put("TargetLabel",7);
        POS_NAME_TO_NUM = Collections.unmodifiableMap(posNameToNum);

    }

    /**
     * Forces the subtype slot to PERCENT before copying, so updateViewCols takes the percent
     * branch and copies showSymbol and the numeric fields. The array passed in is changed and
     * returned; a null array gives null.
     */
    public static Object[] getPiePercFormat(Row zacfRow, Object[] viewCol) throws Exception {
        Object[] miscViewColFmt = null;
        if (viewCol != null) {
            viewCol[6] = PERCENT;
            updateViewCols(zacfRow, viewCol);
            miscViewColFmt = viewCol;
        }
        return miscViewColFmt;

    }

    /**
     * View type 2 with a PIE graph type is the only combination treated as a pie here.
     */
    public static boolean isPie(int viewType, ChartContext chartContext) {
        return (viewType == 2 && chartContext.getGraphType() == ZAChartTypes.PIE);
    }

    /**
     * Returns the format JSON for every view-column instance of the chart, plus the request's
     * instance-key map under INST_KEYS.
     */
    public static JSONObject getFormats(ChartContext chartContext) throws Exception {

        return getViewColFormats(chartContext);
    }

    /**
     * Column 7 of the instance row holds the field type. A GROUP field in view type 8 takes its
     * format from the widget config at the LEGEND position; any other field gets formats per
     * display position. Both return a map of the formats for positions other than the first.
     */
    public static HashMap updateViewColByViewType(ChartContext chartContext, Row vciRow, Object[] viewCol) throws Exception {
        String fieldType = (String) vciRow.get(7);
        DataObject dataObject = chartContext.getZAConfig();
        if ((chartContext.getViewType() == 8) && fieldType.equals("GROUP")) {
            return updateWCViewColByPosition(dataObject, vciRow, viewCol, "LEGEND");
        } else {
            return updateViewColsFormat(dataObject, vciRow, viewCol, fieldType, chartContext);
        }
    }

    /**
     * Finds the widget config row whose column 3 equals the given position and whose column 4 is
     * OPERATION, then formats the column for it. Returns null when no such config row exists.
     */
    public static HashMap updateWCViewColByPosition(DataObject dataObject, Row vciRow, Object[] viewCol, String position) throws Exception {
        Criteria criteria = new Criteria(new Column("ZAWidgetConfig", 3), position, 0);
        criteria.and(new Criteria(new Column("ZAWidgetConfig", 4), "OPERATION", 0));
        Row row = dataObject.getRow("ZAWidgetConfig", criteria);
        if (row != null) {
            return updateWCPositionViewCol(dataObject, vciRow, row, viewCol);
        }
        return null;
    }

    /**
     * Formats the view column for each position that applies to the field and view type. The first
     * position changes the array passed in; every later position works on a shallow copy made
     * after the first position was applied, so it inherits that format unless its own row
     * overrides it.
     */
    public static HashMap updateViewColsFormat(DataObject dataObject, Row vciRow, Object[] viewCol, String fieldType, ChartContext ctx) throws Exception {
        int viewType = ctx.getViewType();
        HashMap<String, Object[]> fmtForOthrPos = new HashMap<>();
        String[] positions = ZACustomFormat.getPossiblePositionsForViewType(fieldType, viewType, ctx);
        // Applies the operation's default date format before any stored row is read, so positions
        // without a stored row still show the default.
        updateQtrNMnthFormatInViewCol(vciRow, null, viewCol, ctx, false);
        for (int i = 0; i < positions.length; i++) {
            Row zacfRow = getVCIZACFRow(dataObject, vciRow, positions[i], i == 0);
            if (zacfRow != null) {
                if (i == 0) {
                    updateQtrNMnthFormatInViewCol(vciRow, zacfRow, viewCol, ctx, false);
                    updateViewCols(zacfRow, viewCol);
                } else {
                    // The copy is taken inside the loop, so it already carries the changes of the
                    // first position and of the date step.
                    Object[] viewColCloned = viewCol.clone();
                    updateQtrNMnthFormatInViewCol(vciRow, zacfRow, viewColCloned, ctx, false);
                    updateViewCols(zacfRow, viewColCloned);
                    fmtForOthrPos.put(positions[i], viewColCloned);
                }
                // For Pie_Perc the entry just stored is replaced by a percent version built from
                // another copy of the current array.
                if (positions[i].equals("Pie_Perc")) {
                    Object[] pieFormat = getPiePercFormat(zacfRow, viewCol.clone());
                    fmtForOthrPos.put(positions[i], pieFormat);
                }
            }
        }
        return fmtForOthrPos;
    }

    /**
     * Applies the format stored for one position to the array passed in and reports whether a
     * stored row was found. The date step always runs, so even without a stored row the
     * operation's default date format is set.
     */
    public static boolean updateVCIViewCols(DataObject dataObject, Row vciRow, Object[] viewCol, String pos, boolean isFirstPos, ChartContext ctx) throws Exception {
        Row zacfRow = getVCIZACFRow(dataObject, vciRow, pos, isFirstPos);
        String type = (String) viewCol[6];
        // Date subtypes on a non-TIMESTAMP operation (column 4) first get a date format normalized
        // to the chart date format; a stored row may then replace it.
        if ((type.equals(DATE) || type.equals(DATE_AS_DATE)) && !((String) vciRow.get(4)).equals("TIMESTAMP")) {
            viewCol[35] = ZDBSheetFormat.getNormalizedDateFormat(viewCol, ZDBSheetFormat.CHART_DATE_FORMAT);
        }
        if (zacfRow == null) {
            updateQtrNMnthFormatInViewCol(vciRow, zacfRow, viewCol, ctx, true);
            return false;
        } else {
            // Pie_Perc is always shown as a percent, so the subtype changes before updateViewCols
            // picks its branch.
            if (pos.equals("Pie_Perc")) {
                viewCol[6] = ZACustomFormat.PERCENT;
            }
            updateQtrNMnthFormatInViewCol(vciRow, zacfRow, viewCol, ctx, true);
            updateViewCols(zacfRow, viewCol);
            return true;
        }

    }

    /**
     * Widget version of the lookup: no date handling and no Pie_Perc override, only a copy of the
     * stored row for the position.
     */
    public static boolean updateWCViewCols(DataObject dataObject, Row wcRow, Object[] viewCol, String pos, boolean isFirstRow) throws Exception {
        Row zacfRow = getWCZACFRow(dataObject, wcRow, pos, isFirstRow);
        if (zacfRow == null) {
            return false;
        } else {
            updateViewCols(zacfRow, viewCol);
            return true;
        }

    }

    /**
     * Formats the widget operation column for each format position of the config's position name.
     * The subtype is adjusted to the operation first, so the format switch uses the adjusted type.
     * The display name becomes the axis name followed by the operation's display text in
     * parentheses; for an axis named Sales and a display text X it reads "Sales (X)".
     */
    public static HashMap updateWCPositionViewCol(DataObject dataObject, Row vciRow, Row wcRow, Object[] viewCol) throws Exception {
        String axisOperation = (String) vciRow.get(4);
        String axisName = (String) viewCol[1];
        String operation = (String) vciRow.get(5);
        String position = (String) wcRow.get(3);
        String[] fmtPositions = getFormatTypeForEachWidgetPosition(position);
        HashMap<String, Object[]> fmtForOthrPos = new HashMap<>();
        updateWidgetVCType(viewCol, axisOperation, operation);
        for (int i = 0; i < fmtPositions.length; i++) {
            Row zacfRow = getWCZACFRow(dataObject, wcRow, fmtPositions[i], i == 0);
            if (zacfRow != null) {
                if (i == 0) {
                    updateViewCols(zacfRow, viewCol);
                    viewCol[2] = axisName + " (" + WidgetConstants.OPERATIONVSDISPLAYVALUE.get(operation) + ")";
                } else {
                    // Copies for later positions start from the array after the first position was
                    // applied, as in updateViewColsFormat.
                    Object[] viewColCloned = viewCol.clone();
                    updateViewCols(zacfRow, viewColCloned);
                    viewColCloned[2] = axisName + " (" + WidgetConstants.OPERATIONVSDISPLAYVALUE.get(operation) + ")";
                    fmtForOthrPos.put(fmtPositions[i], viewColCloned);
                }
            }

        }
        return fmtForOthrPos;
    }

    //update view col for mergeaxis based on position
    public static boolean updateVCIMAViewCols(DataObject dataObject, Object[] viewCol, String position) throws Exception {
        // Only mapper rows of the merged axis are searched; a null position matches only format
        // rows that have no stored position.
        Row zacfRow = getVCMAToCFRow(dataObject, position);
        if (zacfRow == null) {
            return false;
        } else {
            if (position != null && position.equals("Pie_Perc")) {
                viewCol[6] = ZACustomFormat.PERCENT;
            }
            updateViewCols(zacfRow, viewCol);
            return true;
        }
    }

    /**
     * True when a merged-axis mapper leads to a format row with no position; positioned rows never
     * match the null position.
     */
    public static boolean isCustomMultiYApplied(DataObject dao) throws Exception {
        return getVCMAToCFRow(dao,null)!=null;
    }

    //ZDB: Format data method For Widget
    public static JSONObject getWidgetViewCols(ChartContext chartContext, Object[] viewCol) throws Exception {
        // Builds one entry per widget OPERATION config, keyed by its position name, then adds the
        // view-column instance formats into the same JSON objects.
        JSONObject zaf = new JSONObject();
        JSONObject formats = new JSONObject();
        JSONObject customFormatKeys = new JSONObject();
        JSONObject zacfViewCols = new JSONObject();
        DataObject dataObject = chartContext.getZAConfig();
        ZDBRequest req = chartContext.getZDBRequest();
        Criteria vciCriteria = new Criteria(new Column("ZAViewColInst", 7), "GROUP", 0);
        Row groupRow = dataObject.getRow("ZAViewColInst", vciCriteria);
        // The operation of the GROUP instance drives the subtype change in updateWidgetVCType for
        // every config.
        String axisOperation = getAxisOperation(groupRow, chartContext);
        String axisName = (String) viewCol[1];
        Criteria criteria = new Criteria(new Column("ZAWidgetConfig", 4), "OPERATION", 0);
        Iterator iterator = dataObject.getRows("ZAWidgetConfig", criteria);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String position = (String) row.get(3);
            String operation = (String) row.get(5);
            String[] fmtPositions = getFormatTypeForEachWidgetPosition(position);
            JSONObject instanceFormat = new JSONObject();
            JSONArray pos = new JSONArray();
            Object[] zacfViewCol = null;
            int noOfCustFmts = 0;
            // Each format position starts from a fresh copy of the base column, so changes for one
            // position never reach the next one.
            for (int i = 0; i < fmtPositions.length; i++) {
                Object[] curViewCol = viewCol.clone();
                curViewCol[2] = axisName + " (" + WidgetConstants.OPERATIONVSDISPLAYVALUE.get(operation) + ")";
                updateWidgetVCType(curViewCol, axisOperation, operation);
                if (ZACustomFormat.updateWCViewCols(dataObject, row, curViewCol, fmtPositions[i], i == 0)) {
                    customFormatKeys.put(position, Boolean.TRUE);
                    instanceFormat.put(fmtPositions[i], getFormatsFromViewCol(curViewCol, "", null));
                    noOfCustFmts++;
                } else if (i == 0) {
                    instanceFormat.put(fmtPositions[i], getFormatsFromViewCol(curViewCol, "", null));
                    instanceFormat.put("NotModified", true);
                    noOfCustFmts++;
                }
                // The first position's column is the one reported under ZACF_VIEW_COLS, whether or
                // not a stored row changed it.
                if (i == 0) {
                    zacfViewCol = curViewCol;
                }
                pos.put(fmtPositions[i]);
            }
            // FORMAT_IN_TABLE uses the column before any widget adjustment or custom format.
            instanceFormat.put("FORMAT_IN_TABLE", getFormatsFromViewCol(viewCol.clone(), "", null));
            instanceFormat.put("positions", pos);
            // An APPLYTOALL flag stored in the request by getZACustomFormatRow takes precedence;
            // otherwise it is true only when exactly one position produced an entry.
            Boolean isApplyToAll = (Boolean) req.getAttribute("APPLYTOALL_" + position);
            if (isApplyToAll == null) {
                isApplyToAll = noOfCustFmts == 1 ? true : false;
            }
            instanceFormat.put("APPLYTOALL", isApplyToAll.booleanValue());
            formats.put(position, instanceFormat);
            zacfViewCols.put(position, zacfViewCol);
        }
        _getViewColFormats(chartContext, formats, customFormatKeys, zacfViewCols);
        zaf.put(ZACF, formats);
        zaf.put(ZACF_KEYS, customFormatKeys);
        zaf.put(ZACF_VIEW_COLS, zacfViewCols);
        return zaf;
    }

    //ZDB: get the ZACustomFormat row based on the template Element
    public static Row getZACustomFormatRow(Element child, Long viewId, String placeOfCall, String instKey, ZDBRequest req) throws Exception {
        // Builds an unsaved format row from the attributes of a template element; column 2 holds
        // the view id.
        Row zaCustomFormat = new Row("ZACustomFormat");
        zaCustomFormat.set(2, viewId);
        Integer type = ZDBGeneralUtil.getOptionalIntAttr(child, SUBTYPE, placeOfCall);
        String position = ZDBGeneralUtil.getAttr(child, "pos", false, placeOfCall);
        // With an instance key, the apply-to-all flag is stored in the request, where
        // getWidgetViewCols and _getViewColFormats read it back.
        boolean applyToAll = ZDBGeneralUtil.getOptionalBooleanAttr(child,"all",placeOfCall,false);
        if(instKey!=null)
            req.setAttribute("APPLYTOALL_"+instKey, applyToAll);
        // The position name is stored as its number in column 14; a Pie_Perc position forces the
        // percent type whatever the type attribute says.
        if (position != null) {
            zaCustomFormat.set(14, POS_NAME_TO_NUM.get(position));
            if (position.equals("Pie_Perc")) {
                type = TYPE_PERCENT;
            }
        }
        boolean showSymbol = false;
        // The switch needs a type, either from the type attribute or from a Pie_Perc position. The
        // cases fall through: currency sets its own columns and then the percent, numeric and date
        // columns, percent sets showSymbol and then the numeric and date columns, and so on.
        switch (type) {
            case TYPE_PLAINTEXT:
            case TYPE_GEO:
                break;
            case TYPE_CURRENCY:
                String currencyFormat = ZDBGeneralUtil.getAttr(child, "cs", false, placeOfCall);
                boolean negativeSymbol = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ns", placeOfCall, true);
                // A currency symbol of None or no symbol means no symbol is shown, and column 12
                // falls back to "en;US;". With cs set to None, showSymbol stays false and column
                // 12 becomes "en;US;".
                showSymbol = (currencyFormat != null && !currencyFormat.equals(NONE)) ? true : false;
                zaCustomFormat.set(7, negativeSymbol);
                zaCustomFormat.set(12, (currencyFormat == null || currencyFormat.equals(NONE)) ? "en;US;" : currencyFormat);
            case TYPE_PERCENT:
                // For a percent, the ss attribute (default true) decides; for a currency that fell
                // through, type is not percent and the value from the currency case is kept.
                showSymbol = (type == TYPE_PERCENT && ZDBGeneralUtil.getOptionalBooleanAttr(child, "ss", placeOfCall, true)) || showSymbol;
                zaCustomFormat.set(6, showSymbol);
            case TYPE_NUMBER:
            case TYPE_DECIMAL:
                Integer thousandSeparator = ZDBGeneralUtil.getOptionalIntAttr(child, "ts", placeOfCall);
                // The thousand separator flag is true only for a value above zero; the separator
                // code itself is stored as read, null included.
                boolean thousandSeparatorSymbol = (thousandSeparator != null && thousandSeparator > 0) ? true : false;
                boolean userLocale = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ul", placeOfCall, false);
                Integer decimalPlaces = ZDBGeneralUtil.getOptionalIntAttr(child, "dp", placeOfCall);
                String units = ZDBGeneralUtil.getAttr(child, "us", false, placeOfCall);
                // A missing units attribute is stored as None.
                units = units == null ? NONE : units;
                zaCustomFormat.set(4, decimalPlaces);
                zaCustomFormat.set(5, thousandSeparatorSymbol);
                zaCustomFormat.set(10, thousandSeparator);
                zaCustomFormat.set(9, userLocale);
                zaCustomFormat.set(13, units);
                Integer decimalSeparator = ZDBGeneralUtil.getOptionalIntAttr(child, "ds", placeOfCall);
                zaCustomFormat.set(11, decimalSeparator);
            case TYPE_DATE:
                // Only the date type reads the dt attribute; numeric types that fall through get a
                // fixed date-time pattern.
                String dateFormat = type == TYPE_DATE ? ZDBGeneralUtil.getAttr(child, "dt", false, placeOfCall) : "dd MMM, yyyy HH:mm:ss";
                zaCustomFormat.set(8, dateFormat);
                break;
            default:
                throw new Exception("Unsupported Type");
        }
        // The alignment is read for every supported type, plain text and geo included.
        String alignment = ZDBGeneralUtil.getAttr(child, "al", false, placeOfCall);
        zaCustomFormat.set(3, alignment);
        return zaCustomFormat;
    }

    /**
     * Runs only when the request has an OBJKEY parameter and the data object has no format table
     * yet. For each instance whose column 7 equals the given view type and whose subtype is
     * NUMBER, it adds a format with units "A" at position 1 (Axis in POS_NAME_TO_NUM), together
     * with a mapper row linking the two.
     */
    public static void addCustomFormatRowIfZia(DataObject data, ChartContext ctx, String viewType) throws Exception {
        ZDBRequest req = ctx.getZDBRequest();
        if (req.getParam("OBJKEY") != null && !data.containsTable("ZACustomFormat")) {
            Iterator vciRows = data.getRows("ZAViewColInst");
            while (vciRows.hasNext()) {
                Row vciRow = (Row) vciRows.next();
                if (vciRow.get(7).equals(viewType) && vciRow.get(6).equals(NUMBER)) {
                    Object[] viewCol = ZAUIUtil.getViewColRow(vciRow, ctx);
                    // The subtype resolved by getViewColRow can differ from column 6 of the row;
                    // instances resolved as PERCENT or AUTO_NUMBER get no automatic format.
                    if (!(viewCol[6].equals(PERCENT) || viewCol[6].equals(AUTO_NUMBER))) {
                        Row cfRow = new Row("ZACustomFormat");
                        cfRow.set(2, vciRow.get(2));
                        cfRow.set("UNITS", "A");
                        cfRow.set("POSITION", 1);
                        Row vcToCfRow = new Row("ZAVCToCFMapper");
                        // The format's ID in column 1 is read right after the row is built, so the
                        // mapper refers to the same value the format row holds.
                        vcToCfRow.set("FORMAT_ID", cfRow.get(1));
                        vcToCfRow.set("VIEWCOLINST_ID", vciRow.get(1));
                        data.addRow(cfRow);
                        data.addRow(vcToCfRow);
                    }
                }
            }
        }
    }

    /**
     * Copies the dt attribute into column 8 only for the period operations in this list; any other
     * operation leaves the row's date format as it is.
     */
    public static void updateDateTypeFormatsInRow(Element child, Row vciRow, Row zacfRow, String placeOfCall) {
        String opr = (String) vciRow.get(4);
        if (opr.equals("ABSQUARTER") || opr.equals("ABSMONTH") || opr.equals("QUARTER") || opr.equals("MONTH") || opr.equals("WEEK") || opr.equals("WEEKDAY") || opr.equals("HOUR") || opr.equals("ABSWEEK")) {
            String dateFormat = ZDBGeneralUtil.getAttr(child, "dt", false, placeOfCall);
            zacfRow.set(8, dateFormat);
        }
    }

    /**
     * Links one format to every instance whose subtype is NUMBER, one merged-axis mapper row per
     * instance, in a new data object.
     */
    public static DataObject getViewColMergeAxisDO(DataObject dataObject, UniqueValueHolder customFormatUVH) throws Exception {
        DataObject zacfMapping = new WritableDataObject();
        Criteria criteria = new Criteria(new Column("ZAViewColInst", 6), NUMBER, 0);
        Iterator<Row> viewColInstIte = dataObject.getRows("ZAViewColInst", criteria);
        while (viewColInstIte.hasNext()) {
            Row row = viewColInstIte.next();
            UniqueValueHolder viewColInstUVH = (UniqueValueHolder) row.get(1);
            zacfMapping.addRow(getViewColMergeAxisMapping(customFormatUVH, viewColInstUVH));
        }
        return zacfMapping;
    }

    /**
     * The three mapper builders differ only in table name: column 2 holds the format id and column
     * 1 the id of the linked row.
     */
    public static Row getViewColMapping(UniqueValueHolder formatId, UniqueValueHolder viewColId) {
        Row row = new Row("ZAVCToCFMapper");
        row.set(2, formatId);
        row.set(1, viewColId);
        return row;
    }

    public static Row getWidgetConfigMapping(UniqueValueHolder formatId, UniqueValueHolder widgetConfigId) {
        Row row = new Row("ZAWCToCFMapper");
        row.set(2, formatId);
        row.set(1, widgetConfigId);
        return row;
    }

    public static Row getViewColMergeAxisMapping(UniqueValueHolder formatId, UniqueValueHolder viewColId) {
        Row row = new Row("ZAVCMAToCFMapper");
        row.set(2, formatId);
        row.set(1, viewColId);
        return row;
    }

    // This will fetch all view col formats
    private static JSONObject getViewColFormats(ChartContext chartContext) throws Exception {
        // Unlike getWidgetViewCols, the formatted view columns collected here are not put into the
        // result.
        JSONObject zaf = new JSONObject();
        JSONObject formats = new JSONObject();
        JSONObject customFormatKeys = new JSONObject();
        JSONObject zacfViewCols = new JSONObject();
        JSONObject instKeys = new JSONObject(chartContext.getVCInstMapFromRequest());
        _getViewColFormats(chartContext, formats, customFormatKeys, zacfViewCols);
        zaf.put(ZACF, formats);
        zaf.put(ZACF_KEYS, customFormatKeys);
        zaf.put("INST_KEYS", instKeys);
        return zaf;
    }

    /**
     * Fills the three JSON objects passed in, for every view-column instance and then for the
     * merged number axis. When drilled below the base level, instances and config come from the
     * base context, and the current context's instances are kept as a fallback at the same index.
     */
    private static void _getViewColFormats(ChartContext chartContext, JSONObject formats, JSONObject customFormatKeys, JSONObject zacfViewCols) throws Exception {
        DrillDownModel dm = chartContext.getDrillModel();
        ChartContext baseCtx = null;
        Row[] rows = null;
        Row[] rowsAfterDrill = null;
        ArrayList<Row> rowsList = new ArrayList<>();
        DataObject DO = null;

        if (dm != null && dm.basectx != null && !dm.isInBaseLevel()) {
            baseCtx = dm.basectx;
            DataObject dao = baseCtx.config;
            Iterator baseDORows = dao.getRows("ZAViewColInst");
            while (baseDORows.hasNext()) {
                int i = 0;
                rowsList.add((Row) baseDORows.next());
            }
            rows = rowsList.toArray(new Row[rowsList.size()]);
            DO = dao;
            rowsAfterDrill = chartContext.getAllInstanceByIndex();
        } else {
            rows = chartContext.getAllInstanceByIndex();
            DO = chartContext.config;
        }

        Object[] viewCol = null;
        int viewType = chartContext.getViewType();
        int type = -1;
        ZDBRequest req = chartContext.getZDBRequest();
        // The fallback assumes the drilled instance list lines up by index with the base list.
        for (int idx = 0; idx < rows.length; idx++) {
            Row row = rows[idx];
            ZAFieldInstance fieldInstance;
            try {
                fieldInstance = ((dm != null) && (dm.basectx != null) && !dm.isInBaseLevel()) ? dm.basectx.getZAFieldInstance(row) : chartContext.getZAFieldInstance(row);
                if ((dm != null) && (dm.basectx != null) && !dm.isInBaseLevel()) {
                    DO = baseCtx.config;
                }
            } catch (Exception e) {
                row = rowsAfterDrill[idx];
                DO = chartContext.config;
                fieldInstance = chartContext.getZAFieldInstance(row);
            }
            Object[] viewColDet = fieldInstance.getViewCol();
            Object[] curViewCol = viewColDet.clone();
            String displayName = fieldInstance.getDisplayName();
            String displayLabel = ZAOperationUtil.getDisplayString((String) (row.get(4)), displayName, chartContext.getZDBRequest());
            curViewCol[2] = displayName;
            String vcColInstKey = PivotUtil.genColCriteria(chartContext, row);
            // A key of "1000" is replaced by the reference key found in the request's instance map
            // under the instance's 1-based index; for index 2 the lookup uses "3".
            vcColInstKey = ((vcColInstKey != null) && vcColInstKey.equals("1000")) ? ZDBAnalysisUtil.getVCIInstRefKey(chartContext.getVCInstMapFromRequest(), String.valueOf(chartContext.getIndexByInstance(row) + 1)) : vcColInstKey;
            // Instances without a key are left out of every result object.
            if (vcColInstKey == null || vcColInstKey.isEmpty()) {
                continue;
            }
            // The family code found here is used below to pick the merged-axis column.
            int viewColType = ZACustomFormat.SUBTYPE_NAME_TO_NO.get((String) curViewCol[6]);
            String fieldType = (String) row.get(7);
            String[] positions = ZACustomFormat.getPossiblePositionsForViewType(fieldType, viewType, chartContext);
            JSONArray pos = new JSONArray();
            JSONObject instanceFormat = new JSONObject();
            int noOfCustFmts = 0;
            if (positions != null) {
                for (int i = 0; i < positions.length; i++) {
                    // Resets the subtype each round, since a Pie_Perc round sets it to PERCENT in
                    // place.
                    curViewCol[6] = viewColDet[6];
                    if (ZACustomFormat.updateVCIViewCols(DO, row, curViewCol, positions[i], i == 0, chartContext)) {
                        customFormatKeys.put(vcColInstKey, Boolean.TRUE);
                        instanceFormat.put(positions[i], getFormatsFromViewCol(curViewCol, displayLabel, positions[i]));
                        noOfCustFmts++;
                    } else if ((i == 0) || (ZACustomFormat.isPie(viewType, chartContext))) {
                        if (ZACustomFormat.isPie(viewType, chartContext)) {
                            Object[] viewColCloned = viewColDet.clone();
                            viewColCloned[2] = displayName;
                            if (positions[i].equals("Pie_Perc")) {
                                viewColCloned[33] = 1;
                            } else if (positions[i].equals("Pie_Total")) {
                                viewColCloned[57] = "A";
                            }
                            instanceFormat.put(positions[i], getFormatsFromViewCol(viewColCloned, displayLabel, positions[i]));
                        } else {
                            instanceFormat.put(positions[i], getFormatsFromViewCol(curViewCol, displayLabel, positions[i]));
                        }
                        instanceFormat.put("NotModified", true);
                        noOfCustFmts++;
                    }
                    pos.put(positions[i]);
                }
            }
            // FORMAT_IN_TABLE reflects the column before any position format, with only the
            // display name set.
            Object[] tableViewCol = viewColDet.clone();
            tableViewCol[2] = displayName;
            instanceFormat.put("FORMAT_IN_TABLE", getFormatsFromViewCol(tableViewCol, displayLabel, null));
            instanceFormat.put("positions", pos);
            // As in getWidgetViewCols, a stored request flag wins; otherwise APPLYTOALL is true
            // when exactly one entry was recorded for the instance.
            Boolean isApplyToAll = (Boolean) req.getAttribute("APPLYTOALL_" + vcColInstKey);
            if (isApplyToAll == null) {
                isApplyToAll = noOfCustFmts == 1 ? true : false;
            }
            instanceFormat.put("APPLYTOALL", isApplyToAll.booleanValue());
            String axisType = (String) row.get("VIEWTYPE");
            instanceFormat.put("AXISTYPE", axisType);
            formats.put(vcColInstKey, instanceFormat);
            // Among Y-axis instances, the one with the highest family code supplies the
            // merged-axis column; a currency (4) beats a number (1).
            boolean validAxis = "YAXIS".equals(fieldType);
            if (validAxis && ((viewCol == null) || type < viewColType)) {
                viewCol = viewColDet.clone();
                type = viewColType;
            }
            zacfViewCols.put(vcColInstKey, curViewCol);
        }
        HashMap<String, ArrayList<String>> viewIdVsMultiYKey = chartContext.getMultiyIndexes();
        // The merged entry is added only for several Y measures that remain after derived columns
        // are removed, with the NUMBER key present in the multi-Y index map; the second key of
        // that list identifies the entry.
        if (viewIdVsMultiYKey.containsKey(NUMBER) && chartContext.isMultipleY() && ZACustomFormat.isMultiYWithoutDerivedColumns(chartContext)) {
            String instKey = viewIdVsMultiYKey.get(NUMBER).get(1);
            viewCol[2] = I18NAPI.g(chartContext.zdbRequest, "zrpt.chartview.js.mergeaxis");
            JSONObject format = new JSONObject();
            // For a pie, the merged percent view starts with 1 decimal place; ring and semi-ring
            // pies also get a Pie_Total view with 2 decimal places, units "A" and the original
            // subtype restored.
            if (ZACustomFormat.isPie(viewType, chartContext)) {
                Object[] viewColClone = viewCol.clone();
                boolean formatModified = false;
                viewColClone[33] = 1;
                if (ZACustomFormat.updateVCIMAViewCols(DO, viewColClone, "Pie_Perc")) {
                    formatModified = true;
                }
                format.put("Pie_Perc", ZACustomFormat.getFormatsFromViewCol(viewColClone, "", null));
                if (chartContext.getSubGraphType().equals("RING") || chartContext.getSubGraphType().equals("SEMIRING")) {
                    viewColClone[33] = 2;
                    viewColClone[57] = "A";
                    viewColClone[6] = viewCol[6];
                    if (ZACustomFormat.updateVCIMAViewCols(DO, viewColClone, "Pie_Total")) {
                        formatModified = true;

                    }
                    format.put("Pie_Total", ZACustomFormat.getFormatsFromViewCol(viewColClone, "", null));
                }
                // The merged key is marked custom when either pie position found a stored row.
                if (formatModified) {
                    customFormatKeys.put(instKey, Boolean.TRUE);
                }
                JSONArray positions = (!chartContext.getSubGraphType().equals("RING") && !chartContext.getSubGraphType().equals("SEMIRING")) ? new JSONArray("[Pie_Perc]") : new JSONArray("[Pie_Perc, Pie_Total]");
                format.put("positions", positions);
            } else {
                // For other charts the merged format is applied in place to the chosen column and
                // reported under the DEFAULT position.
                if (ZACustomFormat.updateVCIMAViewCols(DO, viewCol, null)) {
                    customFormatKeys.put(instKey, Boolean.TRUE);
                }
                format.put("DEFAULT", ZACustomFormat.getFormatsFromViewCol(viewCol, "", null));
                JSONArray positions = new JSONArray("[DEFAULT]");
                format.put("positions", positions);
            }
            formats.put(instKey, format);
        }
    }

    /**
     * Counts Y measures, leaving out derived columns when a data provider exists. With 3 Y indexes
     * and 2 derived columns, 3 - 2 = 1, so the result is false.
     */
    private static boolean isMultiYWithoutDerivedColumns(ChartContext ctx) {
        if (ctx.getDataProvider() != null) {
            ZADataProvider dataProvider = ctx.getDataProvider();
            return ctx.getYIndexes().length - dataProvider.getForecastMetaResult().getDerivedColIdxToMeasureIdx().size() > 1;
        } else {
            return ctx.getYIndexes().length > 1;
        }
    }

    /**
     * Returns the merged-axis format for the instance's group of Y indexes, or null when merging
     * does not apply or the instance is in no group.
     */
    public static Object[] mergedAxisFormatting(ChartContext ctx, Row vciRow, Object[] viewColDet) throws Exception {
        if (ctx.isMultipleY() && ZACustomFormat.isMultiYWithoutDerivedColumns(ctx) && ctx.isMergeSymbols()) {
            List<int[]> idx = OperationUtil.splitYIndexes(ctx);
            int curIdx = ctx.getIndexByInstance(vciRow);
            int[] curIdxArr = null;
            // The inner break leaves only the inner loop, so if the index appears in several
            // groups the last of them is used.
            for (int i = 0; i < idx.size(); i++) {
                int[] idxArr = idx.get(i);
                for (int j = 0; j < idxArr.length; j++) {
                    if (idxArr[j] == curIdx) {
                        curIdxArr = idxArr;
                        break;
                    }
                }
            }
            if (curIdxArr != null) {
                // Builds a common number column for the group from a copy of the given details,
                // then applies any unpositioned merged-axis format to it.
                Object[] axisFormatVCI = ZAUIUtil.getCommonNumberViewCol(ctx, curIdxArr, viewColDet.clone());
                ZACustomFormat.updateVCIMAViewCols(ctx.getZAConfig(), axisFormatVCI, null);
                return axisFormatVCI;
            }
        }
        return null;
    }

    /**
     * Converts the view-column slots into the JSON keys the client reads. Pie_Perc is always
     * reported as PERCENT, whatever the slot holds.
     */
    private static JSONObject getFormatsFromViewCol(Object[] viewCol, String displayLabel, String pos) throws Exception {
        JSONObject instanceFormats = new JSONObject();
        instanceFormats.put(DISPLAY_NAME, viewCol[2]);
        if ((pos != null) && pos.equals("Pie_Perc")) {
            instanceFormats.put(SUBTYPE, ZACustomFormat.PERCENT);
        } else {
            instanceFormats.put(SUBTYPE, viewCol[6]);
        }
        instanceFormats.put("refTblName",viewCol[8]);
        instanceFormats.put("refColName",viewCol[7]);
        instanceFormats.put("refDispCol",viewCol[9]);
        // The symbol is reported as None only when showSymbol is exactly false; a null flag still
        // reports the stored symbol.
        instanceFormats.put("currencyFormat", Boolean.FALSE.equals(viewCol[34]) ? "None" : viewCol[27]);
        instanceFormats.put("alignment",viewCol[31]);
        instanceFormats.put("thousandSeparator",viewCol[32]);
        instanceFormats.put("decimalPlaces",viewCol[33]);
        instanceFormats.put("showSymbol",viewCol[34]);
        instanceFormats.put("dateFormat",viewCol[35]);
        instanceFormats.put("showNegativeSign",viewCol[36]);
        instanceFormats.put("decimalSeparator",viewCol[44]);
        instanceFormats.put("userLocale",viewCol[45]);
        // Missing units are reported as None, as they are stored.
        String units = (String) viewCol[57];
        units = units == null ? NONE : units;
        instanceFormats.put(UNITS, units);
        instanceFormats.put(DISPLAY_LABEL, displayLabel);
        return instanceFormats;
    }

    /**
     * Follows each mapper row of the instance to its format row. An unpositioned row is kept only
     * when this is the first position and stays a fallback, while a row stored with the requested
     * position wins at once. With mappings to A (no position) and B (position 3), a request for
     * Datalabel returns B; a later-position request for Axis returns null.
     */
    public static Row getVCIZACFRow(DataObject dataObject, Row row, String pos, boolean isFirstPos) throws Exception {
        Criteria criteria = new Criteria(new Column("ZAVCToCFMapper", 1), row
                .get(1), 0);
        Iterator vcToCF = dataObject.getRows("ZAVCToCFMapper", criteria);
        if (vcToCF == null) {
            return null;
        } else {
            Row zacfRow = null;
            while (vcToCF.hasNext()) {
                Row vcToCfRow = (Row) vcToCF.next();
                Criteria zacfCriteria = new Criteria(new Column("ZACustomFormat", "ID"), vcToCfRow
                        .get(2), 0);
                Row custFmtRow = dataObject.getRow("ZACustomFormat", zacfCriteria);
                Integer posInRow = (Integer) custFmtRow.get(14);
                if (posInRow == null && isFirstPos) {
                    zacfRow = custFmtRow;
                } else if (posInRow != null && posInRow.equals(POS_NAME_TO_NUM.get(pos))) {
                    zacfRow = custFmtRow;
                    break;
                }
            }
            return zacfRow;
        }
    }

    /**
     * Same selection as getVCIZACFRow, over the widget-config mapper table.
     */
    private static Row getWCZACFRow(DataObject dataObject, Row row, String pos, boolean isFirstRow) throws Exception {
        Criteria criteria = new Criteria(new Column("ZAWCToCFMapper", 1), row
                .get(1), 0);
        Iterator wcToCF = dataObject.getRows("ZAWCToCFMapper", criteria);
        if (wcToCF == null) {
            return null;
        } else {
            Row zacfRow = null;
            while (wcToCF.hasNext()) {
                Row wcToCFRow = (Row) wcToCF.next();
                Criteria zacfCriteria = new Criteria(new Column("ZACustomFormat", "ID"), wcToCFRow
                        .get(2), 0);
                Row custFmtRow = dataObject.getRow("ZACustomFormat", zacfCriteria);
                Integer posInRow = (Integer) custFmtRow.get(14);
                if (posInRow == null && isFirstRow) {
                    zacfRow = custFmtRow;
                } else if (posInRow != null && posInRow.equals(POS_NAME_TO_NUM.get(pos))) {
                    zacfRow = custFmtRow;
                    break;
                }
            }
            return zacfRow;
        }
    }

    /**
     * Unlike the other lookups, an unpositioned row is accepted for any position, and a later
     * unpositioned row replaces an earlier one until a row with the matching position is found.
     */
    private static Row getVCMAToCFRow(DataObject dataObject, String pos) throws Exception {
        Iterator<Row>vcMAToCFIte = dataObject.getRows("ZAVCMAToCFMapper");
        Row zacfRow = null;
        while (vcMAToCFIte.hasNext()) {
            Row vcMAToCF = vcMAToCFIte.next();
                Criteria zacfCriteria = new Criteria(new Column("ZACustomFormat", "ID"), vcMAToCF.get(2), 0);
                Row custFmtRow = dataObject.getRow("ZACustomFormat", zacfCriteria);
                Integer posInRow = (Integer) custFmtRow.get(14);
                if (posInRow == null) {
                    zacfRow = custFmtRow;
                } else if (posInRow != null && posInRow.equals(POS_NAME_TO_NUM.get(pos))) {
                    zacfRow = custFmtRow;
                    break;
                }
            }
        return zacfRow;
    }

    /**
     * View types 3 and 4 have only DEFAULT, type 8 uses the widget positions for the field type,
     * and type 2 depends on the field type and the chart; any other view type gets DEFAULT.
     */
    public static String[] getPossiblePositionsForViewType(String fieldType, int viewType, ChartContext ctx) {
        if (viewType == 3) {
            return new String[]{"DEFAULT"};
        } else if (viewType == 4) {
            return new String[]{"DEFAULT"};
        } else if (viewType == 8) {
            return ZACustomFormat.getFormatTypeForEachWidgetPosition(fieldType);
        } else {
            int chartType = ctx.getGraphType();
            if (viewType == 2) {
                switch (fieldType) {
                    case "XAXIS":
                    case "YAXIS":
                        if (chartType == ZAChartTypes.PIE) {
                            // A pie with several Y measures offers only Datalabel.
                            if (ctx.isMultipleY()) {
                                return new String[]{"Datalabel"};
                            } else {
                                // Category chart type 7 places the legend on the X instance and 8
                                // on the Y instance; any other value means no legend index, and
                                // the full pie list is returned.
                                int graphType = ctx.getFromContext(ZAConstants.CATEGORY_CHART_TYPE) != null ? (int) ctx.getFromContext(ZAConstants.CATEGORY_CHART_TYPE) : -1;
                                boolean hasX = ctx.isCorresAxisAvlbl("XAXIS");
                                boolean hasY = ctx.isCorresAxisAvlbl("YAXIS");
                                int legIdx = 
                                    (graphType == 7)?ctx.getXIdx():(graphType == 8)?ctx.getYIdx():-1;
                                boolean sameAxis = 
                                             ((graphType == 7) && fieldType.equals("XAXIS")) ||
                                             ((graphType == 8) && fieldType.equals("YAXIS")),
                                        isSpecialDateAxis = false;
                                if (legIdx != -1) {
                                    Row legRowInst = ctx.getInstanceByIndex(legIdx);
                                    String opr = (String) legRowInst.get(4);
                                    String addOnType = legRowInst.get(6).toString();
                                    // A legend axis counts as a special date axis when its column
                                    // 6 is NUMBER, or when it is ABSDATECATEGORICAL with an
                                    // operation other than YEAR or DAY.
                                    isSpecialDateAxis = (addOnType != null) && (addOnType.equals("NUMBER") || (addOnType.equals("ABSDATECATEGORICAL") && (!(opr.equals("YEAR") || opr.equals("DAY")))));
                                    if (isSpecialDateAxis && sameAxis) //It contains legend only in corresponding axis
                                    {
                                        // Both branches return Legend; with neither axis available
                                        // the code goes on to the Datalabel check below.
                                        if ((hasX && !hasY) || (!hasX && hasY)) {
                                            return new String[]{"Legend"};
                                        } else if (hasX && hasY) {
                                            return new String[]{"Legend"};
                                        }
                                    }
                                    if (sameAxis) {
                                        return new String[]{"Datalabel"};
                                    }
                                }
                                // Ring and semi-ring pies add Pie_Total to the Datalabel and
                                // Pie_Perc positions.
                                return (!ctx.getSubGraphType().equals("RING") && !ctx.getSubGraphType().equals("SEMIRING")) ? new String[]{"Datalabel", "Pie_Perc"} : new String[]{"Datalabel", "Pie_Perc", "Pie_Total"};
                            }
                        }
                        // Reached by non-pie X and Y axes.
                        return new String[]{"DEFAULT", "Axis", "Tooltip", "Datalabel", "Threshold"};
                    case "COLORAXIS":
                        return new String[]{"DEFAULT", "Legend", "Tooltip"};
                    case "TEXTAXIS":
                        return new String[]{"DEFAULT", "Datalabel", "Tooltip"};
                }
                return new String[]{"DEFAULT"};
            }
            return new String[]{"DEFAULT"};
        }
    }

    /**
     * Names containing "opr" and YAXIS have only DEFAULT; LEGEND, GROUP, THRESHOLD and TEXTAXIS
     * have three positions each; any other name gives null.
     */
    public static String[] getFormatTypeForEachWidgetPosition(String position) {
        if (position.contains("opr") || position.equals("YAXIS")) {
            return new String[]{"DEFAULT"};
        } else {
            switch (position) {
                case "LEGEND":
                case "GROUP":
                    return new String[]{"DEFAULT", "Datalabel", "Tooltip"};
                case "THRESHOLD":
                    return new String[]{"DEFAULT", "TargetLabel", "Tooltip"};
                case "TEXTAXIS":
                    return new String[]{"DEFAULT", "Axis", "Tooltip"};
            }
        }
        return null;
    }

    public static void updateViewCols(Row zaCustomFormat, Object[] viewCol) throws Exception {
        Integer type = SUBTYPE_NAME_TO_NO.get((String) viewCol[6]);
        // Cases fall through in the same order as in getZACustomFormatRow. Currency copies the
        // negative-sign flag, plus its symbol and showSymbol when a symbol is stored, percent copies showSymbol, and every
        // numeric type copies decimals, locale, units and both separators. The subtype in
        // viewCol[6] must be a key of SUBTYPE_NAME_TO_NO, otherwise the lookup yields null and the
        // switch cannot run.
        switch (type) {
            case TYPE_PLAINTEXT:
            case TYPE_GEO:
                break;
            case TYPE_CURRENCY:
                // The negative-sign flag is copied for every currency; the symbol and showSymbol
                // only when a symbol is stored.
                viewCol[36] = zaCustomFormat.get(7);
                if (zaCustomFormat.get(12) != null) {
                    viewCol[27] = zaCustomFormat.get(12);
                    viewCol[34] = zaCustomFormat.get(6);
                }
            case TYPE_PERCENT:
                // A currency keeps the showSymbol it just set; a percent takes column 6.
                viewCol[34] = type == TYPE_CURRENCY ? viewCol[34] : zaCustomFormat.get(6);
            case TYPE_NUMBER:
            case TYPE_DECIMAL:
                viewCol[33] = zaCustomFormat.get(4);
                viewCol[45] = zaCustomFormat.get(9);
                viewCol[57] = zaCustomFormat.get(13);
                viewCol[32] = zaCustomFormat.get(10);
                viewCol[44] = zaCustomFormat.get(11);
            case TYPE_DATE:
                // Only the date type copies the stored date format, and only when ZDBImportUtil
                // accepts it; numeric types falling through keep their date slot.
                if (type == TYPE_DATE && ZDBImportUtil.isValidDateFormat(zaCustomFormat.get(8).toString())) {
                    viewCol[35] = zaCustomFormat.get(8);
                }
                break;
            default:
                throw new Exception("Unsupported Type");
        }
        // Alignment is copied for every supported type, plain text and geo included.
        viewCol[31] = zaCustomFormat.get(3);
    }

    /**
     * Sets slot 35 either to the stored date format or to the operation's default. The stored
     * format is used only with a stored row, when the chart is not drilled, is at its base level,
     * serves the dialog, or the field is TEXTAXIS, GROUP or COLORAXIS. For a MONTH field on a
     * drilled Y axis outside the dialog, the default "MMM" is used.
     */
    private static void updateQtrNMnthFormatInViewCol(Row vciRow, Row zacfRow, Object[] viewCol, ChartContext ctx, boolean forDlg) throws Exception {
        DrillDownModel dm = ctx.getDrillModel();
        String operation = (String) vciRow.get(4);
        String viewType = (String) vciRow.get(7);
        String defFormat = ZACustomFormat.getDefFormatForOperation(operation, ctx);
        if ((zacfRow != null) && ((dm == null) || dm.isInBaseLevel() || forDlg || viewType.equals("TEXTAXIS") || viewType.equals("GROUP") || viewType.equals("COLORAXIS"))) {
            // Only date and period operations take the stored format, and the method returns so
            // the default cannot replace it.
            if (operation.equals("ABSQUARTER") || operation.equals("ABSMONTH") || operation.equals("QUARTER") || operation.equals("MONTH") || operation.equals("WEEK") || operation.equals("WEEKDAY") || operation.equals("HOUR") || operation.equals("ABSWEEK") || operation.equals("DATE") || operation.equals("TIMESTAMP") || operation.equals("YEAR") || operation.equals("DAY")) {
                String dateFmt = (String) zacfRow.get(8);
                if (!dateFmt.equals(viewCol[35])) {
                    viewCol[35] = dateFmt;
                }
                return;
            }
        }
        if (defFormat != null) {
            // fall back to the default date format of the operation
            viewCol[35] = defFormat;
        }
    }

    /**
     * Gives the default pattern for a date or period operation. DATE has a default only for view
     * types 2 and 8, TIMESTAMP only for view type 2, and YEAR, DAY and other operations have none,
     * so callers leave the date slot as it is.
     */
    public static String getDefFormatForOperation(String opr, ChartContext ctx) throws Exception {
        int viewType = ctx.getViewType();
        boolean isAnalysisView = viewType == 2;
        boolean isWidget = viewType == 8;
        switch (opr) {
            case "ABSQUARTER":
                return "qq yyyy";
            case "QUARTER":
                return "qq";
            case "ABSMONTH":
                return "MMM yyyy";
            case "MONTH":
                return "MMM";
            case "ABSWEEK":
                // The week-year pattern comes from AbsWeekOperation for this context.
                return String.valueOf(AbsWeekOperation.getWeekYearFormat(ctx, null));
            case "WEEK":
                return "WWWW";
            case "WEEKDAY":
                return "EEE";
            case "HOUR":
                return "24-h";
            case "DATE": {
                if (isAnalysisView || isWidget) {
                    return "dd MMM yyyy";
                }
                return null;
            }
            case "TIMESTAMP": {
                if (isAnalysisView) {
                    return "dd MMM yyyy HH:mm:ss";
                }
                return null;
            }
            case "YEAR":
                return null;
            case "DAY":
                return null;
            default:
                return null;
        }
    }

    // Adjusts the format type of a widget view column to the shown value operation
    private static void updateWidgetVCType(Object[] viewCol, String axisOpr, String showValOpr) throws Exception {
        // A null decimal count becomes 0 so the comparisons below can unbox it.
        Integer deciPlaces = (Integer) (viewCol[33] == null ? 0 : viewCol[33]);
        viewCol[33] = deciPlaces;
        boolean isCurOrPercent = (CURRENCY.equals(viewCol[6]) || PERCENT.equals(viewCol[6]));
        // The checks run in order: PERCENTOFPREV always gives a percent, AVG gives a decimal
        // unless the column is already currency or percent, and COUNT, DC and YDC give positive
        // numbers. A percent with -1 decimal places gets 2.
        if (showValOpr.equals("PERCENTOFPREV")) {
            viewCol[6] = PERCENT;
            viewCol[17] = ZDBUserDefinedTypeAPI.PERCENT;
            deciPlaces = deciPlaces < 0 ? 2 : deciPlaces;
            viewCol[33] = deciPlaces;
        } else if ((showValOpr.equals("AVG") || axisOpr.equals("AVG")) && !isCurOrPercent) {
            viewCol[6] = DECIMAL_NUMBER;
            viewCol[17] = ZDBUserDefinedTypeAPI.DECIMAL_NUMBER;
        } else if (axisOpr.equals("COUNT") || axisOpr.equals("DC") || axisOpr.equals("YDC")) {
            viewCol[6] = POSITIVE_NUMBER;
            viewCol[17] = ZDBUserDefinedTypeAPI.POSITIVE_NUMBER;
            // Counts get -1 decimal places; the percent branch above turns a negative value into
            // 2.
            viewCol[33] = -1;
        }
    }

    /**
     * An instance with a column id (column 3) uses its own operation; one without is treated as a
     * formula.
     */
    public static String getAxisOperation(Row row, ChartContext chartContext) throws Exception {
        Long columnId = (Long) row.get(3);
        String operation = (String) row.get(4);
        if (columnId != null) {
            return operation;
        } else {
            return getFormulaOperation(row, chartContext, operation);
        }
    }

    /**
     * Column 17 holds the formula id; without one the given operation is returned.
     */
    public static String getFormulaOperation(Row row, ChartContext chartContext, String operation) throws Exception {
        ZDBRequest req = chartContext.getZDBRequest();
        Long formulaId = (Long) row.get(17);
        if (formulaId == null) {
            return operation;
        }
        Long parentObjId = ViewConfigUtil.getTblObjIdForFormulaId(formulaId, req);
        // When the formula's table cannot be found, the chart's parent view is used to load its
        // config.
        if (parentObjId == null) {
            parentObjId = chartContext.getParentViewId();
        }
        ZDBFormulaConfig fc = ZDBCacheAPI.getConfig(parentObjId, req).getFormulaConfig(formulaId, req);
        // Only a system formula replaces the operation with its own; other formulas keep the
        // instance's operation.
        if (fc.isSysFormula()) {
            return fc.getFormulaOp().getOperation();
        } else {
            return operation;
        }
    }
}
