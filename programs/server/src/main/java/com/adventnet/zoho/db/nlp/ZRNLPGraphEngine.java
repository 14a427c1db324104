/*
 * Turns a parsed query object (dimensions, measures, criteria and an optional visualization type)
 * into the JSON used to create a report. getAPIJSONInputFromQueryDetails first picks a report
 * type, then calls processDimensionCol, processMeasureCol and processCriteriaCol in that order.
 * Those three calls append to one shared axis-column array and one shared report-description
 * object. The API JSON gets raw operation strings, while the description gets localized labels
 * looked up through FUNCTION_TYPE_I18N_MAP. All lookup tables are static maps filled once in the
 * static initializer and only read by the methods afterwards.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.report.ZDBAnalysisViewAPIConstants;
import com.adventnet.zoho.za.ZADataConstants;
import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.insights.Insight;
import com.zoho.nlp.raz.insights.InsightFunction;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.raz.interpretation.Function;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.interpretation.WindowFunction;
import com.zoho.nlp.raz.interpretation.WindowFunctionType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.raz.NLPTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so no instance state exists. Implementing the two constant interfaces
 * lets the code use their constants unqualified, such as FUNCTION_NOT_SUPPORTED_FOR_WIDGET_LIST in
 * checkForWidgetTypeSupport.
 */
public class ZRNLPGraphEngine implements ZDBAnalysisViewAPIConstants, ZADataConstants {

    /**
     * Positions of the three elements in the array returned by getAPIJSONInputFromQueryDetails:
     * the request JSON at 0, the report description at 1 and the chart-info object at 2.
     */
    public static final int REPORT_IDX = 0;
    public static final int REPORT_DESC_IDX = 1;
    public static final int CHART_INFO = 2;
    /**
     * Report type strings, written as "viewtype" and also used as the keys of
     * REPORT_TYPE_VS_MEA_AXIS.
     */
    public static final String TYPE_ANALYSISVIEW_STR = "chart";
    public static final String TYPE_PIVOT_STR = "pivot";
    public static final String TYPE_SUMMARY_STR = "summary";
    public static final String TYPE_WIDGET_STR = "widget";

    /**
     * processDimensionCol branches by comparing reportType.hashCode() with these values. The
     * widget type has no hash constant, so widget dimensions fall into the final group-by branch.
     */
    public static final int TYPE_ANALYSISVIEW_HASHCODE = TYPE_ANALYSISVIEW_STR.hashCode();
    public static final int TYPE_PIVOT_HASHCODE = TYPE_PIVOT_STR.hashCode();
    public static final int TYPE_SUMMARY_HASHCODE = TYPE_SUMMARY_STR.hashCode();
    
    /**
     * Axis names, lower-cased wherever they are used, both as the "type" value in the API JSON and
     * as keys of the description's "columns" object.
     */
    public static final String TOOLTIP = "TOOLTIP";
    public static final String ROW = "ROW";
    public static final String COLUMN = "COLUMN";
    public static final String DATA = "DATA";
    public static final String SUMMARIZE = "SUMMARIZE";
    /**
     * Key set to false in the chart-info object when any dimension stood for a whole table and was
     * expanded.
     */
    public static final String SHOW_CHART_INFO = "showChartInfo";


    /**
     * Window function types that are emitted as a "movingcalc" block instead of a plain window
     * function type.
     */
    private static final Set<WindowFunctionType> MOVING_CALC_WF = new HashSet<>();
    private static final Map<WindowFunctionType, String> WINDOWFUNCTION_TYPE_MAP = new HashMap<>();
    private static final Map<Function, String> FUNCTION_TYPE_MAP = new HashMap<>();
    private static final Map<InsightFunction, String> INSIGHT_FUNCTION_TYPE_MAP = new HashMap<>();
    private static final Map<VisualizationType, String> VISUALIZATION_TYPE_MAP = new HashMap<>();
    private static final Map<CriteriaType, String> CRITERIA_TYPE_MAP = new HashMap<>();

    /**
     * Maps a lower-case operation string to an i18n key. An operation without an entry, such as
     * "GEO", is shown in the description unchanged.
     */
    private static final Map<String, String> FUNCTION_TYPE_I18N_MAP = new HashMap<>();

    /**
     * Returns a three-element array ordered as REPORT_IDX, REPORT_DESC_IDX and CHART_INFO. For
     * example, a query with an UNKNOWN visualization, one SUM measure and no dimensions becomes a
     * widget, with one "yaxis" axis column and no "graphtype".
     */
    public static JSONArray getAPIJSONInputFromQueryDetails(RAZQuery qd, Long dbId, String title, ZDBRequest request) throws Exception{
        NLPTracer.startMethodAction("ZRNLPGraphEngine.getAPIJSONInputFromQueryDetails", new StringTrace("Starting process"));
        JSONObject jsonObj = new JSONObject();
        JSONObject reportDesc = new JSONObject();
		// Both keys must exist before the process calls run, because those calls fetch them with
		// getJSONObject and getJSONArray and append to them. org.json throws if either key is
		// absent.
		reportDesc.put("columns", new JSONObject());
		reportDesc.put("filtercolumns", new JSONArray());
        String reportType = getReportType(qd);
        // The chosen type is also stored on the request, so later code handling this request can
        // read it.
        request.setAttribute("reportType", reportType);
        jsonObj.accumulate("viewtype", reportType);
        jsonObj.accumulate("title", title);

        // Only chart reports get a graph type: the second of the two tokens InterpretationUtil
        // returns. If that token is null, no "graphtype" key is written.
        if(reportType.equals(TYPE_ANALYSISVIEW_STR)){
            VisualizationType visualizationType=qd.getVisualizationType();
            if(visualizationType!=VisualizationType.UNKNOWN){
                String[] visualizationTypeTokens = InterpretationUtil.getVisualizationTypeInString(visualizationType);
                if(visualizationTypeTokens != null && visualizationTypeTokens.length == 2 && visualizationTypeTokens[1] != null){
                    jsonObj.accumulate("graphtype", visualizationTypeTokens[1]);
                }
            }
        }

        Dimension[] allDimensions = qd.getDimensions();
        Measure[] allMeasures = qd.getMeasures();
        Criteria[] allCriterias = qd.getCriteria();

        // With more than one measure, dimensions after the first become tooltips instead of a
        // color axis.
        boolean isMultiY = allMeasures.length>1;
        JSONArray axisCols = new JSONArray();
        JSONObject chartInfoObj = new JSONObject();
        // processDimensionCol may expand table-only dimensions, but it rebinds only its own
        // parameter. The original allDimensions array is therefore what shouldSort and
        // processMeasureCol receive. Dimensions are processed first so that their entries come
        // before the measures in axisCols.
        processDimensionCol(allDimensions, axisCols, reportDesc, isMultiY, reportType, chartInfoObj, dbId, request);
        // shouldSort is evaluated before measure processing and yields one flag that applies to
        // every measure.
        processMeasureCol(allMeasures, allDimensions, axisCols, reportDesc, reportType, shouldSort(allDimensions, allMeasures, reportType), request);
        jsonObj.accumulate("axiscolumns", axisCols);
        // The API filters are returned as a separate array, while the matching description entries
        // are appended to "filtercolumns" inside the call.
        JSONArray filterCols = processCriteriaCol(allCriterias, reportDesc, request);
        jsonObj.accumulate("filters", filterCols);

        // The order of the puts must match the index constants declared at the top.
        JSONArray output = new JSONArray();
        output.put(jsonObj);
        output.put(reportDesc);
        output.put(chartInfoObj);
        NLPTracer.endMethodAction("ZRNLPGraphEngine.getAPIJSONInputFromQueryDetails", new StringTrace("Process End"), new StringTrace(jsonObj.toString()));
        return output;
    }

    public static JSONObject getAPIJSONInputFromInsights(Insight insight) throws Exception{
        JSONObject output = new JSONObject();

        return output;
    }

    /**
     * True only for exactly one measure and zero dimensions, where that measure's function is
     * neither DIMENSION nor named in FUNCTION_NOT_SUPPORTED_FOR_WIDGET_LIST. The comparison is by
     * enum name, and a null function on that measure throws a NullPointerException.
     */
    private static boolean checkForWidgetTypeSupport(Dimension[] allDimensions, Measure[] allMeasures) {
        if (allMeasures.length == 1 && allDimensions.length == 0 && !allMeasures[0].getFunction().name().equals(Function.DIMENSION.name()) && !FUNCTION_NOT_SUPPORTED_FOR_WIDGET_LIST.contains(allMeasures[0].getFunction().name())) {
            return true;
        }
        return false;
    }

    /**
     * With no measures the answer is true whatever the dimensions are. Otherwise it is true only
     * with no dimensions and all measures from one table. For example, two measures from tables A
     * and B give false, while two from table A give true.
     */
    private static boolean checkForSummaryTypeSupport(Dimension[] allDimensions, Measure[] allMeasures) {
        if (allMeasures.length < 1) {
            return true;
        }
        if (allDimensions.length != 0) {
            return false;
        }
        String tableName = allMeasures[0].getTableName();
        for (int i = 1; i < allMeasures.length; i++) {
            if (!allMeasures[i].getTableName().equals(tableName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in a fixed order: an explicit visualization type wins, then widget, summary,
     * pivot, and finally chart. For example, 2 dimensions with 1 measure give chart, 2 dimensions
     * with 2 measures give pivot, and 3 dimensions give pivot whatever the measure count.
     */
    private static String getReportType(RAZQuery qd){

        VisualizationType visualizationType=qd.getVisualizationType();
        if(visualizationType!=VisualizationType.UNKNOWN){
            // The first token is the report type. A null array, a length other than 2, or a null
            // first token falls through to the structural checks below.
            String[] visualziationTokens = InterpretationUtil.getVisualizationTypeInString(visualizationType);
            if(visualziationTokens != null && visualziationTokens.length == 2 && visualziationTokens[0] != null){
				return visualziationTokens[0];
			}
        }

        Dimension[] allDimensions = qd.getDimensions();
        Measure[] allMeasures = qd.getMeasures();

        // Widget is tested before summary because one measure with no dimensions also satisfies
        // the summary check.
        if (checkForWidgetTypeSupport(allDimensions, allMeasures)) {
            return TYPE_WIDGET_STR;
        }
        if (checkForSummaryTypeSupport(allDimensions, allMeasures)) {
            return TYPE_SUMMARY_STR;
        }
        if (allDimensions.length > 2 || (allDimensions.length == 2 & allMeasures.length > 1)) {
            return TYPE_PIVOT_STR;
        }
        return TYPE_ANALYSISVIEW_STR;
    }

    /**
     * Decides whether every measure gets a sort entry. It is only ever true for a chart with at
     * most one measure. It turns false if any measure is NO_SORT, any dimension already carries
     * asc or desc, or any dimension is a DATE column. For example, a chart with one DEFAULT-sorted
     * measure and one DEFAULT-sorted text dimension returns true.
     */
    private static boolean shouldSort(Dimension[] dimensions, Measure[] measures, String reportType) {
        if (!(reportType.equals(TYPE_ANALYSISVIEW_STR) && measures.length <= 1)) {
            return false;
        }
        for (Measure m : measures) {
            if (m.getSortType() == SortType.NO_SORT) {
                return false;
            }
        }
        for (Dimension d : dimensions) {
            // A dimension with an explicit sort keeps the ordering, so the measure sort is
            // suppressed.
            if (SORT_TYPE_STR_MAP.get(d.getSortType()) != null) {
                return false;
            }
            if (d.getColumnType() == ColumnType.DATE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one axis-column entry and one description entry per dimension, after first expanding
     * every table-only dimension into the dimensions RAZUtil picks for that table. The request is
     * cast to ZDBRequestHttpImpl only when such a dimension is present, so another request type
     * fails with a ClassCastException only in that case.
     */
    public static void processDimensionCol(Dimension[] dimensions, JSONArray axisCols, JSONObject reportDesc, boolean isMultiY, String reportType, JSONObject chartInfoObj, Long dbID, ZDBRequest request) throws Exception {
        JSONObject axesList = reportDesc.getJSONObject("columns");
        boolean firstCol = true;
        boolean colorAxisPresent = false;
        I18NMap i18n = I18NAPI.get(request);
        List<Dimension> refinedDimensions = new ArrayList<>();
        for (Dimension dimension : dimensions) {
            if (dimension.isTableAlone()) {
                chartInfoObj.put(SHOW_CHART_INFO, Boolean.FALSE);
                refinedDimensions.addAll(Arrays.asList(RAZUtil.getBestDimensionsForTable(dimension.getMetaDataInformation(), dbID, ((ZDBRequestHttpImpl) request).request)));
            } else {
                refinedDimensions.add(dimension);
            }
        }
        // From here on, the loop works on the expanded array, which can be longer than the input
        // array.
        dimensions = refinedDimensions.toArray(new Dimension[refinedDimensions.size()]);
        for(int i=0; i<dimensions.length; i++){
            Dimension d = dimensions[i];
            JSONObject jsonObj = new JSONObject();
            String operation = getFunctionTypeInString(d.getFunction());
            String colName = d.getColumnName();
            String axisName;
            JSONObject axis = new JSONObject();

			jsonObj.accumulate("tablename", d.getTableName());
            axis.put("column", colName);
			axis.put("partblname", d.getTableName());
            // Chart rules: the first dimension is the x-axis, the second is the color axis only
            // when there is a single measure, and every other dimension is a tooltip. For example,
            // 3 dimensions with 1 measure give xaxis, coloraxis, tooltip, and with 2 measures they
            // give xaxis, tooltip, tooltip.
            if(reportType.hashCode() == TYPE_ANALYSISVIEW_HASHCODE){ // Analysis view
                if(firstCol){
                    axisName = "XAXIS".toLowerCase();
                    // A GEO column on the x-axis overrides the mapped operation with "GEO", which
                    // has no i18n entry.
                    if (ColumnType.GEO.equals(d.getColumnType())) {
                        operation = "GEO";
                    }
                    firstCol = false;
                	// Only the x-axis dimension passes its sort on, and only when it is asc or
                	// desc.
                	String sortType = SORT_TYPE_STR_MAP.get(d.getSortType());
					if(sortType != null){
						jsonObj.accumulate("sort", sortType);
					}
                }else if(!isMultiY && !colorAxisPresent){
                    axisName = "COLORAXIS".toLowerCase();
                    colorAxisPresent = true;
                }else{
                    axisName = TOOLTIP.toLowerCase();
                }
            }else if(reportType.hashCode() == TYPE_PIVOT_HASHCODE){
                axisName = ROW.toLowerCase();
                String sortType = SORT_TYPE_STR_MAP.get(d.getSortType());
                if(sortType != null){
                    jsonObj.accumulate("sort", sortType);
                }
            }else {
                // Summary and widget dimensions are grouped. A "measure" operation is rewritten to
                // "dimension" because a group-by column cannot carry a measure operation.
                axisName = "GROUPBY".toLowerCase();
				if(operation.equalsIgnoreCase("measure")) operation = "dimension";
                if(reportType.hashCode() == TYPE_SUMMARY_HASHCODE){
                	String sortType = SORT_TYPE_STR_MAP.get(d.getSortType());
					if(sortType != null){
						jsonObj.accumulate("sort", sortType);
					}
                }
            }
			// Each jsonObj is new, so accumulate behaves like put for these keys.
			jsonObj.accumulate("type", axisName);
			jsonObj.accumulate("columnname", colName);
			jsonObj.accumulate("operation", operation);
            axisCols.put(jsonObj);
			// The description stores the localized label, while the API entry keeps the raw
			// operation string.
			axis.put("operation", FUNCTION_TYPE_I18N_MAP.containsKey(operation) ? i18n.g(FUNCTION_TYPE_I18N_MAP.get(operation)) : operation);
            // Description entries are grouped into one array per axis name under "columns", and
            // the array is created the first time that axis name appears.
            JSONArray axisJArray = (JSONArray) ZDBReportAPIUtil.getJsonValue(axesList, axisName, false);
            if(axisJArray == null){
                axisJArray = new JSONArray();
                axesList.put(axisName, axisJArray);
            }
            axisJArray.put(axis);
        }
    }

    /**
     * Default axis for every measure per report type. processMeasureCol reads it again for each
     * measure because the axis can be overridden.
     */
    private static final Map<String, String> REPORT_TYPE_VS_MEA_AXIS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put(TYPE_ANALYSISVIEW_STR, "YAXIS".toLowerCase());
        put(TYPE_PIVOT_STR, DATA.toLowerCase());
        put(TYPE_SUMMARY_STR, SUMMARIZE.toLowerCase());
        put(TYPE_WIDGET_STR, "YAXIS".toLowerCase());
    }});


    /**
     * Widgets file their measure under "datacolumn" in the description, while the API JSON still
     * says "yaxis".
     */
    private static final Map<String, String> WIDGET_AXIS_VS_DISPLAY_NAME = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("YAXIS".toLowerCase(), "DATACOLUMN".toLowerCase());
    }});

    /**
     * Only ascending and descending map to strings. Any other SortType gives null, which callers
     * treat as having no explicit sort.
     */
    private static final Map<SortType, String> SORT_TYPE_STR_MAP = Collections.unmodifiableMap(new HashMap<SortType, String>() {{
        put(SortType.ASCENDING, "asc");
        put(SortType.DESCENDING, "desc");
    }});

    /**
     * Builds one axis-column entry and one description entry per measure. The operation falls back
     * to "sum" when the function is null or unmapped. A window function is attached only for chart
     * and pivot reports, based on dimensions[0]. That array must therefore hold at least one
     * dimension whenever such a measure has a window function, or the index access throws.
     */
    public static void  processMeasureCol(Measure[] measures, Dimension[] dimensions, JSONArray axisCols, JSONObject reportDesc, String reportType, boolean applySort, ZDBRequest request) throws Exception {

        JSONObject axesList = reportDesc.getJSONObject("columns");
        String axisName = REPORT_TYPE_VS_MEA_AXIS.get(reportType);
        I18NMap i18n = I18NAPI.get(request);

        for(int i=0; i<measures.length; i++){

            Measure m = measures[i];
            // Reset on every iteration, because the DIMENSION override and the widget renaming
            // below both change axisName.
            axisName = REPORT_TYPE_VS_MEA_AXIS.get(reportType);
            JSONObject jsonObj = new JSONObject();
            String colName = m.getColumnName();
			JSONObject axis = new JSONObject();
			
			jsonObj.accumulate("tablename", m.getTableName());
            axis.put("column", colName);
            axis.put("partblname", m.getTableName());
			String function = getFunctionTypeInString(m.getFunction());
            WindowFunction windowFunction = m.getWindowFunction();
            // For example, a measure whose function has no entry in FUNCTION_TYPE_MAP is sent as
            // "sum".
            String operation = (function==null) ? "sum" : function;
            jsonObj.accumulate("columnname", colName);
            if(windowFunction != null){
                WindowFunctionType wf = windowFunction.getWindowFunctionType();
                String windowFunctionType = getWindowFunctionTypeInString(wf);
                JSONObject windowFunctionJSONObject = new JSONObject();
                windowFunctionJSONObject.put("type", windowFunctionType);
                // A moving calculation uses a window of one previous and one next value, includes
                // the current value and skips nulls. The aggregate name goes in "calculation"; for
                // example, MOVING_AVERAGE gives calculation "average" with type "movingcalc".
                if(MOVING_CALC_WF.contains(wf)){
                    JSONObject movingCalJSONObj = new JSONObject();
                    movingCalJSONObj.put("calculation", windowFunctionType);
                    movingCalJSONObj.put("previous", 1);
                    movingCalJSONObj.put("next", 1);
                    movingCalJSONObj.put("includecurrent", Boolean.TRUE);
                    movingCalJSONObj.put("includenull", Boolean.FALSE);
                    windowFunctionJSONObject.put("type", "movingcalc");
                    windowFunctionJSONObject.put("movingcalc", movingCalJSONObj);
                } else {
                    windowFunctionJSONObject.put("type", windowFunctionType);
                }

                // Charts anchor the window function on the x-axis and pivots on the row. For any
                // other report type, the built window function object is discarded.
                if(reportType!=null &&  reportType.equals(TYPE_ANALYSISVIEW_STR)){
                    // dimensions here is the caller's unexpanded array, so a table-only first
                    // dimension provides the base field as it stands.
                    windowFunctionJSONObject.put("basefield", dimensions[0].getColumnName());
                    windowFunctionJSONObject.put("basetable", dimensions[0].getTableName());
                    windowFunctionJSONObject.put("basefieldposition", "xaxis");
                    windowFunctionJSONObject.put("basefun", getFunctionTypeInString(dimensions[0].getFunction()));
                    jsonObj.accumulate("windowfunction", windowFunctionJSONObject);
                }else if(reportType!=null && reportType.equals(TYPE_PIVOT_STR)){
                    windowFunctionJSONObject.put("basefield", dimensions[0].getColumnName());
                    windowFunctionJSONObject.put("basetable", dimensions[0].getTableName());
                    windowFunctionJSONObject.put("basefieldposition", "row");
                    windowFunctionJSONObject.put("basefun", getFunctionTypeInString(dimensions[0].getFunction()));
                    jsonObj.accumulate("windowfunction", windowFunctionJSONObject);
                }
            }
            // With sorting enabled, a measure with no explicit direction is sorted descending. For
            // example, DEFAULT becomes "desc", while ASCENDING stays "asc".
            if (applySort){
            	String sortType =  SORT_TYPE_STR_MAP.get(m.getSortType());
				jsonObj.accumulate("sort", sortType != null ? sortType : "desc");
            }
            // A measure whose function is DIMENSION is placed as a row (pivot) or group-by
            // (summary) column instead of on the measure axis. axisName is reset for each
            // measure, so later measures in the same call are not affected.
            if (m.getFunction().name().equals("DIMENSION")) {
                // For chart and widget reports, a DIMENSION measure keeps the measure axis and its
                // mapped operation.
                switch (reportType) {
                    case TYPE_PIVOT_STR:
                        axisName = ROW.toLowerCase();
                        operation = "DIMENSION".toLowerCase();
                        break;
                    case TYPE_SUMMARY_STR:
                        axisName = "GROUPBY".toLowerCase();
                        operation = "DIMENSION".toLowerCase();
                        break;
                }
            }
			// put is used instead of accumulate, so these keys hold a single value.
			jsonObj.put("type", axisName);
			jsonObj.put("operation", operation);
			axisCols.put(jsonObj);
			axis.put("operation", FUNCTION_TYPE_I18N_MAP.containsKey(operation) ? i18n.g(FUNCTION_TYPE_I18N_MAP.get(operation)) : operation);
            // Renaming happens after the API entry is written, so only the description key changes
            // to "datacolumn".
            if (reportType.equals(TYPE_WIDGET_STR)) {
                axisName = WIDGET_AXIS_VS_DISPLAY_NAME.get(axisName);
            }
            JSONArray axisJArray = (JSONArray) ZDBReportAPIUtil.getJsonValue(axesList, axisName, false);
            if(axisJArray == null){
                axisJArray = new JSONArray();
                axesList.put(axisName, axisJArray);
            }
            axisJArray.put(axis);
        }
    }

    /**
     * Builds one API filter and one description entry per criterion whose type InterpretationUtil
     * can name. Criteria with a null type string are skipped entirely. The API filter's "exclude"
     * flag is the negation of the inclusion flag, and the value array must be non-null.
     */
    public static JSONArray processCriteriaCol(Criteria[] criterias, JSONObject reportDesc, ZDBRequest request) throws Exception {

        JSONArray filterCols = new JSONArray();
        I18NMap i18n = I18NAPI.get(request);
        JSONArray filterArr = reportDesc.getJSONArray("filtercolumns");
        for(int i=0; i<criterias.length; i++){

            Criteria c = criterias[i];
			String filterType = InterpretationUtil.getCriteriaTypeInString(c.getCriteriaType());
            if(filterType != null){
                JSONObject jsonObj = new JSONObject();
                String colNameStr = c.getColumnName();
				String operation = getFunctionTypeInString(c.getFunction());
                boolean exclude = !(c.isCriteriaIncluded()); //inverted
                JSONObject axis = new JSONObject();
				
				jsonObj.accumulate("tablename", c.getTableName());
				axis.put("column", colNameStr);
				axis.put("partblname", c.getTableName());
                JSONArray filterVals = new JSONArray();
                String[] criteria = c.getCriteriaValue();
                // The values are kept in their original order.
                for(int j=0; j<criteria.length; j++){
                    filterVals.put(criteria[j]);
                }

                jsonObj.accumulate("columnname", colNameStr);
                jsonObj.accumulate("operation", operation);
                jsonObj.accumulate("filtertype", filterType);
                jsonObj.accumulate("values", filterVals);
                jsonObj.accumulate("exclude", exclude);
                filterCols.put(jsonObj);
				axis.put("operation", FUNCTION_TYPE_I18N_MAP.containsKey(operation) ? i18n.g(FUNCTION_TYPE_I18N_MAP.get(operation)) : operation);
                axis.put("filtertype", filterType);
                axis.put("filtervalues", filterVals);
                filterArr.put(axis);
            }
        }
        return filterCols;
    }

    public static void getSortDetails(RAZQuery q){

        Dimension[] d = q.getDimensions();
        Measure[] m = q.getMeasures();
        SortType dst = SortType.DEFAULT;
        SortType mst = SortType.DEFAULT;
        if(d.length >0)
            dst = q.getDimensions()[0].getSortType();
        if(m.length>0)
            mst = q.getMeasures()[0].getSortType();

    }

	static{
        // These types also appear in WINDOWFUNCTION_TYPE_MAP under aggregate names, which
        // processMeasureCol writes as the moving calculation.
        MOVING_CALC_WF.add(WindowFunctionType.MOVING_SUM);
        MOVING_CALC_WF.add(WindowFunctionType.MOVING_AVERAGE);
        MOVING_CALC_WF.add(WindowFunctionType.MOVING_MAXIMUM);
        MOVING_CALC_WF.add(WindowFunctionType.MOVING_MINIMUM);

		WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.NORMAL, "normal");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.RUNNING_TOTAL, "runtotal");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.TOTAL_PERCENTAGE, "pctoftotal");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.DIFFERENCE, "difffrom");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.DIFFERENCE_PERCENTAGE, "pctdifffrom");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.PREVIOUS_PERCENTAGE, "pctofprevval");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.GROUP_100_PERCENTAGE, "hundredpctgrp");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.MOVING_SUM, "sum");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.MOVING_AVERAGE, "average");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.MOVING_MAXIMUM, "max");
        WINDOWFUNCTION_TYPE_MAP.put(WindowFunctionType.MOVING_MINIMUM, "min");

        // GEO and ACTUAL both map to "actual", so both get the same group-by label. Unlisted
        // Function values map to null.
        FUNCTION_TYPE_MAP.put(Function.DIMENSION, "dimension");
        FUNCTION_TYPE_MAP.put(Function.MEASURE, "measure");
        FUNCTION_TYPE_MAP.put(Function.RANGE, "range");
        FUNCTION_TYPE_MAP.put(Function.MAXIMUM, "max");
        FUNCTION_TYPE_MAP.put(Function.MINIMUM, "min");
        FUNCTION_TYPE_MAP.put(Function.SUM, "sum");
        FUNCTION_TYPE_MAP.put(Function.AVERAGE, "average");
        FUNCTION_TYPE_MAP.put(Function.COUNT, "count");
        FUNCTION_TYPE_MAP.put(Function.DISTINCT_COUNT, "dc");
        FUNCTION_TYPE_MAP.put(Function.STANDARD_DEVIATION,"stddev");
        FUNCTION_TYPE_MAP.put(Function.VARIANCE, "variance");
        FUNCTION_TYPE_MAP.put(Function.ACTUAL, "actual");
        FUNCTION_TYPE_MAP.put(Function.MODE, "mode");
        FUNCTION_TYPE_MAP.put(Function.MEDIAN, "median");
        FUNCTION_TYPE_MAP.put(Function.GEO, "actual");
        FUNCTION_TYPE_MAP.put(Function.YEAR, "year");
        FUNCTION_TYPE_MAP.put(Function.ABS_QUARTER, "absquarter");
        FUNCTION_TYPE_MAP.put(Function.ABS_MONTH, "absmonth");
        FUNCTION_TYPE_MAP.put(Function.ABS_WEEK, "absweek");
        FUNCTION_TYPE_MAP.put(Function.FULLDATE, "fulldate");
        FUNCTION_TYPE_MAP.put(Function.QUARTER, "quarter");
        FUNCTION_TYPE_MAP.put(Function.MONTH, "month");
        FUNCTION_TYPE_MAP.put(Function.WEEK, "week");
        FUNCTION_TYPE_MAP.put(Function.WEEKDAY, "weekday");
        FUNCTION_TYPE_MAP.put(Function.DAY, "day");
        FUNCTION_TYPE_MAP.put(Function.HOUR, "hour");
        FUNCTION_TYPE_MAP.put(Function.DATE_TIME, "datetime");
        FUNCTION_TYPE_MAP.put(Function.SEASONAL, "seasonal");
        FUNCTION_TYPE_MAP.put(Function.RELATIVE, "relative");
        FUNCTION_TYPE_MAP.put(Function.YEAR_DISTINCT_COUNT, "ydc");
        FUNCTION_TYPE_MAP.put(Function.MONTH_DISTINCT_COUNT, "mdc");
        FUNCTION_TYPE_MAP.put(Function.QUARTER_DISCTINCT_COUNT, "qdc");
        FUNCTION_TYPE_MAP.put(Function.WEEK_DISTINCT_COUNT, "wdc");
        FUNCTION_TYPE_MAP.put(Function.HOUR_DISTINCT_COUNT, "hdc");
        FUNCTION_TYPE_MAP.put(Function.WEEKDAY_DISTINCT_COUNT, "wddc");
        FUNCTION_TYPE_MAP.put(Function.QUARTER_YEAR_DISTINCT_COUNT, "qydc");
        FUNCTION_TYPE_MAP.put(Function.WEEK_YEAR_DISTINCT_COUNT, "wydc");
        FUNCTION_TYPE_MAP.put(Function.MONTH_YEAR_DISCTINCT_COUNT, "mydc");
        FUNCTION_TYPE_MAP.put(Function.DATE_DISTINCT_COUNNT, "ddc");
        FUNCTION_TYPE_MAP.put(Function.DATE_TIME_DISTINCT_COUNT, "dtdc");

        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.SUM, "sum");
        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.MAXIMUM, "max");
        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.MINIMUM, "min");
        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.AVERAGE, "average");
        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.LATEST, "latest");
        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.PREVIOUS, "previous");
        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.DIFFERENCE, "difffrom");
        INSIGHT_FUNCTION_TYPE_MAP.put(InsightFunction.DIFFERENCE_PERCENTAGE, "pctdifffrom");

		// Keys must equal the strings used in FUNCTION_TYPE_MAP, or those operations appear
		// untranslated in the description.
		FUNCTION_TYPE_I18N_MAP.put("dimension", "zrpt.chartview.dimension");
        FUNCTION_TYPE_I18N_MAP.put("measure", "zrpt.chartview.measure");
        FUNCTION_TYPE_I18N_MAP.put("range", "zrpt.chartview.range");
        FUNCTION_TYPE_I18N_MAP.put("max", "zr.deffunc.js.max");
        FUNCTION_TYPE_I18N_MAP.put("min", "zr.deffunc.js.min");
        FUNCTION_TYPE_I18N_MAP.put("sum", "zr.deffunc.js.sum");
        FUNCTION_TYPE_I18N_MAP.put("average", "zr.deffunc.js.avg");
        FUNCTION_TYPE_I18N_MAP.put("count", "zr.deffunc.js.count");
        FUNCTION_TYPE_I18N_MAP.put("dc", "zr.deffunc.js.distcount");
        FUNCTION_TYPE_I18N_MAP.put("stddev", "zr.deffunc.js.stddev");
        FUNCTION_TYPE_I18N_MAP.put("variance", "zr.deffunc.js.variance");
        FUNCTION_TYPE_I18N_MAP.put("actual", "zr.deffunc.js.groupby");
        FUNCTION_TYPE_I18N_MAP.put("year", "zr.deffunc.js.year");
        FUNCTION_TYPE_I18N_MAP.put("absquarter", "zr.deffunc.js.absquarter");
        FUNCTION_TYPE_I18N_MAP.put("absmonth", "zr.deffunc.js.absmonth");
        FUNCTION_TYPE_I18N_MAP.put("absweek", "zr.deffunc.js.absweek");
        FUNCTION_TYPE_I18N_MAP.put("fulldate", "zr.deffunc.js.date");
        FUNCTION_TYPE_I18N_MAP.put("quarter", "zr.deffunc.js.quarter");
        FUNCTION_TYPE_I18N_MAP.put("month", "zr.deffunc.js.month");
        FUNCTION_TYPE_I18N_MAP.put("week", "zr.deffunc.js.week");
        FUNCTION_TYPE_I18N_MAP.put("weekday", "zr.deffunc.js.weekday");
        FUNCTION_TYPE_I18N_MAP.put("day", "zr.deffunc.js.day");
        FUNCTION_TYPE_I18N_MAP.put("hour", "zr.deffunc.js.hour");
        FUNCTION_TYPE_I18N_MAP.put("datetime", "zr.deffunc.js.timestamp");
        FUNCTION_TYPE_I18N_MAP.put("seasonal", "zrpt.chartview.seasonal");
        FUNCTION_TYPE_I18N_MAP.put("relative", "zrpt.chartview.relative");
        FUNCTION_TYPE_I18N_MAP.put("ydc", "zr.deffunc.js.ydc");
        FUNCTION_TYPE_I18N_MAP.put("mdc", "zr.deffunc.js.mdc");
        FUNCTION_TYPE_I18N_MAP.put("qdc", "zr.deffunc.js.qdc");
        FUNCTION_TYPE_I18N_MAP.put("wdc", "zr.deffunc.js.wdc");
        FUNCTION_TYPE_I18N_MAP.put("hdc", "zr.deffunc.js.hdc");
        FUNCTION_TYPE_I18N_MAP.put("wddc", "zr.deffunc.js.wddc");
        FUNCTION_TYPE_I18N_MAP.put("qydc", "zr.deffunc.js.qydc");
        FUNCTION_TYPE_I18N_MAP.put("wydc", "zr.deffunc.js.wydc");
        FUNCTION_TYPE_I18N_MAP.put("mydc", "zr.deffunc.js.mydc");
        FUNCTION_TYPE_I18N_MAP.put("ddc", "zr.deffunc.js.ddc");
        FUNCTION_TYPE_I18N_MAP.put("dtdc", "zr.deffunc.js.dtdc");
	
        // Each value has the form report type, underscore, graph type, which
        // getVisualizationTypeInString splits apart. Each value contains exactly one underscore,
        // so the split never yields more than two tokens.
        VISUALIZATION_TYPE_MAP.put(VisualizationType.SUMMARY, "summary_");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.PIVOT, "pivot_");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__TABLE, "chart_table chart");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__PIE, "chart_pie");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__RING, "chart_ring");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__BAR, "chart_bar");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__STACKED_BAR, "chart_stacked bar");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__STACKED_AREA_WITH_POINTS, "chart_stacked area with points");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__STACKED_SMOOTH_AREA, "chart_stacked smooth area");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__STACKED_SMOOTH_AREA_WITH_POINTS, "chart_stacked smooth area with points");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__STACKED_AREA, "chart_stacked area");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__LINE, "chart_line");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__LINE_WITH_POINTS, "chart_line with points");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__SMOOTH_LINE, "chart_smooth line");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__SMOOTH_LINE_WITH_POINTS, "chart_smooth line with points");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__STEP, "chart_step");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__SCATTER, "chart_scatter");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__AREA, "chart_area");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__AREA_WITH_POINTS, "chart_area with points");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__SMOOTH_AREA, "chart_smooth area");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__SMOOTH_AREA_WITH_POINTS, "chart_smooth area with points");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__FUNNEL, "chart_funnel");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__WEB, "chart_web");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__WEB_WITHOUT_FILL, "chart_web without fill");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__COMBO, "chart_combo");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__COMBO_STACKED_BAR, "chart_combo stacked bar");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__COMBO_STACKED_BAR_WITH_SMOOTH_LINE, "chart_combo bar with smooth line");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__MAP_SCATTER, "chart_map scatter");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__MAP_BUBBLE, "chart_map bubble");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__MAP_FILLED, "chart_map filled");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__BUBBLE, "chart_bubble");
        VISUALIZATION_TYPE_MAP.put(VisualizationType.CHART__PACKED_BUBBLE, "chart_packed bubble");

        // Criteria types without an entry return null from getCriteriaTypeInString.
        CRITERIA_TYPE_MAP.put(CriteriaType.INDIVIDUAL_VALUES, "individualvalues");
        CRITERIA_TYPE_MAP.put(CriteriaType.RANGE, "range");
        CRITERIA_TYPE_MAP.put(CriteriaType.RANKING, "ranking");
        CRITERIA_TYPE_MAP.put(CriteriaType.RANKING_PCT, "rankingpct");
        CRITERIA_TYPE_MAP.put(CriteriaType.YEAR, "year");
        CRITERIA_TYPE_MAP.put(CriteriaType.QUARTER, "quarter");
        CRITERIA_TYPE_MAP.put(CriteriaType.MONTH, "month");
        CRITERIA_TYPE_MAP.put(CriteriaType.WEEK, "week");
        CRITERIA_TYPE_MAP.put(CriteriaType.DAY, "day");
        CRITERIA_TYPE_MAP.put(CriteriaType.HOUR, "hour");
        CRITERIA_TYPE_MAP.put(CriteriaType.WEEKDAY, "weekday");
        CRITERIA_TYPE_MAP.put(CriteriaType.ABS_QUARTER, "absquarter");
        CRITERIA_TYPE_MAP.put(CriteriaType.ABS_WEEK, "absweek");
        CRITERIA_TYPE_MAP.put(CriteriaType.ABS_MONTH, "absmonth");
        CRITERIA_TYPE_MAP.put(CriteriaType.FULLDATE, "fulldate");
        CRITERIA_TYPE_MAP.put(CriteriaType.DATE, "date");
        CRITERIA_TYPE_MAP.put(CriteriaType.DATE_TIME, "datetime");

    }

    /**
     * A null argument or a type missing from the map both give null.
     */
    public static String getWindowFunctionTypeInString(WindowFunctionType windowFunction) {
        return windowFunction != null ? WINDOWFUNCTION_TYPE_MAP.get(windowFunction) : null;
    }

    public static String getFunctionTypeInString(Function function) {
        return function != null ? FUNCTION_TYPE_MAP.get(function) : null;
    }

    private static String getInsightFunctionTypeInString(InsightFunction function) {
        return function != null ? INSIGHT_FUNCTION_TYPE_MAP.get(function) : null;
    }

    /**
     * Always returns a two-element array. For example, "chart_stacked bar" gives ["chart",
     * "stacked bar"], while "summary_" gives ["summary", null] because split drops the trailing
     * empty string. An unmapped type leaves both slots null.
     */
    public static String[] getVisualizationTypeInString(VisualizationType visualizationEnumType) {
        String[] visualizationTypes = new String[2];
		String visualizationType=VISUALIZATION_TYPE_MAP.get(visualizationEnumType);
		if (visualizationType != null) {
			String[] tempTokens=visualizationType.split("_");
			for (int i=0; i<tempTokens.length; i++) {
				visualizationTypes[i]=tempTokens[i];
			}
		}
        return visualizationTypes;
    }

    /**
     * A plain lookup, so a null or unmapped type returns null.
     */
    public static String getCriteriaTypeInString(CriteriaType function) {
        return CRITERIA_TYPE_MAP.get(function);
    }
}
