/*
 * Builds the JSON that a chart needs to draw itself: a per-column metadata list, the
 * axis-to-column mapping with tooltip order, the number and date formats, the plot options for
 * each sub-type, the colour palette and the forecast details. The entry point is getMetaDataJSON.
 * It lays out one entry per view-column instance, formats each entry through a JSOND3 visitor, and
 * then calls the axis, sub-type, no-data, palette and forecast builders in that order. The steps
 * share state through ChartContext. getMetaDataJSON stores the pie-percent, bubble-pie and lat/lng
 * column positions there, and getMetaDataAxisJSON reads them back, so the axis step must run after
 * the column step. The static enter and checkAndGet helpers create nested JSON objects and arrays
 * on demand along a key path.
 */
package com.adventnet.zoho.za.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.widget.WidgetUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.TestEngineServlet;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAChartSortDetails;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAColorModelUtil;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZACustomFormat;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.ZRJSChartConst;
import com.adventnet.zoho.za.operation.AbsWeekOperation;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.adventnet.zoho.za.propset.ZAColorProp;
import com.adventnet.zoho.za.rel.model.MLUtils;
import com.adventnet.zoho.za.rel.model.ZRForecaster;
import com.zoho.reports.analytics.query.model.ZADataProcessor;
import com.zoho.reports.analytics.query.model.ZADataProvider;
import com.zoho.reports.analytics.visualization.chart.components.JSMapCompUtil;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.analytics.visualization.chart.json.RCJSONObject;
import com.zoho.reports.analytics.visualization.chart.threshold.DynThresholdUtil;
import com.zoho.reports.analytics.visualization.chart.threshold.DynamicThreshold;
import com.zoho.reports.framework.mobiledevice.MobileDeviceUtil;
import com.zoho.sas.container.AppResources;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the constant interfaces so that hash-code constants such as XAXIS, YAXIS, PIE and
 * ST_BUBBLEPIE can be compared directly with String.hashCode values taken from configuration rows.
 */
@SuppressWarnings("unchecked")
public class JSONRespGenerator implements ZDBMetaDataConstants, SQLQueryColConstants, ZAUIConstants, ZAChartTypes, ZADataConstants
{
    /**
     * Maps an operation name to the data-type name the chart expects. Only TIMESTAMP is renamed,
     * to DATETIME; getDateOpr passes every other name through unchanged.
     */
    public static final Map<String,String> JSON_DATA_TYPE_MAP;
    /**
     * Maps a date operation or a data type to the customFormat key sent to the chart. Suffixes
     * such as _AXIS or _TOOLTIP are appended to these keys elsewhere. The DATE entry is an
     * exception: its value is a date pattern used as the default specifier, not a key.
     */
    public static final Map<String,String> CUSTOM_FORMAT_MAP;
    /**
     * Maps a formatting-position key, as returned by ZACustomFormat.updateViewColByViewType, to
     * the column attribute that receives that position's format. Pie_Perc and Pie_Total are
     * absent, and the loops skip them explicitly.
     */
    public static final Map<String,String> FORMAT_POSITION_MAP;

    static {
        // Each map is filled in a local HashMap and then wrapped unmodifiable, so callers cannot
        // change the shared static tables.
        Map<String,String> jsonDfMap = new HashMap<>();
        jsonDfMap.put("TIMESTAMP", "DATETIME");
        JSON_DATA_TYPE_MAP = Collections.unmodifiableMap(jsonDfMap);
        Map<String,String> cfMap = new HashMap<>();
        cfMap.put("LONG_ABSWEEK", "ABSWEEKLONGEXT");
        cfMap.put("MEDIUM_ABSWEEK", "ABSWEEKMEDIUMEXT");
        cfMap.put("SHORT_ABSWEEK", "ABSWEEKSHORTEXT");
        cfMap.put("DATE_TYPE", "FORMAT_DATE_TYPE");
        cfMap.put("FISCAL_YEAR", "FISCALYEAR");
        cfMap.put("ABSQUARTER", "ABSQUARTERFMT");
        cfMap.put("numeric", "FORMAT_NUMBER");
        cfMap.put("ordinal", "FORMAT_RANGE_VALUES");
        cfMap.put("GROUPBY_BOOLEAN", "FORMAT_BOOLEAN_VALUES");
        cfMap.put("DATE", "dd MMM YYYY");
        CUSTOM_FORMAT_MAP = Collections.unmodifiableMap(cfMap);
        Map<String,String> posMap = new HashMap<>();
        posMap.put("Datalabel", "datalabelsformat");
        posMap.put("Tooltip", "tooltipformat");
        posMap.put("Threshold", "thresholdformat");
        posMap.put("Legend", "legendformat");
        posMap.put("Axis", "axisformat");
        posMap.put("TargetLabel", "targetLabelformat");
        FORMAT_POSITION_MAP = Collections.unmodifiableMap(posMap);
    }

    @SuppressWarnings("unchecked")
    public static void enterKeyValtoJSON( JSONObject jsonResp, String key, Object value) throws JSONException
    {
        // Every value written through this helper passes through escapeForJSON, which currently
        // returns its argument unchanged. That method is therefore the single point where escaping
        // would apply for all writers.
        value = escapeForJSON( value);
        jsonResp.put( key, value);
    }
    
    @SuppressWarnings("unchecked")
    public static void enterJSONArrValue(JSONArray jsonArr, Object value)
    {
        // Uses the same escapeForJSON pass-through as enterKeyValtoJSON, so array and object
        // writes treat values the same way.
        value = escapeForJSON( value);
        jsonArr.put( value);
    }

    /**
     * Returns the value exactly as given. Both enter helpers call it, so values are stored
     * unchanged.
     */
    public static Object escapeForJSON(Object value)
    {
        return  value;
    }
    
    /**
     * Writes the main key and then each default pair at the same path. defKeys and defVals are
     * parallel arrays: defVals must be at least as long as defKeys, and a null defKeys simply
     * skips the defaults.
     */
    public static void enterJSONObjVal(JSONObject jsonResp,  String[] path,  String key, Object value, String[] defKeys, String[] defVals) throws JSONException
    {
        enterJSONObjVal(jsonResp, path, key, value);
        for (int i =0  ; defKeys !=null && i< defKeys.length; i++)
        {
            enterJSONObjVal(jsonResp, path, defKeys[i], defVals[i]);
        }
    }
    
    /**
     * Unlike the overload above, defKeys must not be null here because its length is read
     * directly. Pairs are written in array order, so a repeated key keeps its last value.
     */
    public static void enterJSONObjVal(JSONObject jsonResp,  String[] path,  String[] defKeys, String[] defVals) throws JSONException
    {
        for(int i =0  ;  i< defKeys.length; i++)
        {
            enterJSONObjVal(jsonResp, path, defKeys[i], defVals[i]);
        }
    }
     
    /**
     * A null key is ignored silently. Otherwise getCurrentJSONObj walks or creates each object
     * named in path, and the key is set on the innermost one. For example, path {"chart","plot"}
     * on an empty object yields {"chart":{"plot":{key:value}}}.
     */
    public static void enterJSONObjVal(JSONObject jsonResp, String[] path, String key, Object value) throws JSONException
    {
        if( key != null)
        {
            JSONObject curJSONObject = checkAndGetJSONObj(jsonResp,path);
            enterKeyValtoJSON( curJSONObject, key, value);
        }
    }
    
    /**
     * Single-segment form of the path writer: the string is wrapped in a one-element array, so the
     * value lands one level down under path.
     */
    public static void enterJSONObjVal(JSONObject jsonResp, String path,  String key, Object value) throws JSONException
    {
        if( key != null)
        {
            JSONObject curJSONObject = checkAndGetJSONObj(jsonResp,new String[]{path});
            enterKeyValtoJSON( curJSONObject, key, value);
        }
    }

    /**
     * A non-null raw value is converted by the ZAOperation registered at position idx in the
     * context, for example a date rendered for its grouping, before it is stored under key. A null
     * value skips conversion; org.json's put with null removes the key.
     */
    public static void formatAndEnterJSONObjValue( JSONObject jsonObj, String key, Object value, ChartContext ctx, int idx) throws JSONException
    {
        if( value != null)
        {
            ZAOperation opInst = ctx.getZAOperation(idx);
            value = opInst.getConvertedValue( value, ctx);
        }
        enterJSONObjVal(jsonObj, key, value);
    }

    /**
     * Array counterpart of formatAndEnterJSONObjValue: the converted value is appended rather than
     * keyed, and a null value is appended without conversion.
     */
    public static void formatAndEnterJSONArrValue( JSONArray jsonObj,  Object value,  ChartContext ctx, int idx) throws JSONException
    {
        if( value != null)
        {
            ZAOperation opInst = ctx.getZAOperation(idx);
            value = opInst.getConvertedValue( value, ctx);
        }
        enterJSONArrValue(jsonObj, value);
    }
    
    /**
     * Returns the converted value without writing it anywhere. It uses the same operation lookup
     * by idx as the two writers above, and null passes through unchanged.
     */
    public static Object formatJsonVal( Object value, ChartContext ctx, int idx)
    {
        if( value != null)
        {
            ZAOperation opInst = ctx.getZAOperation(idx);
            value = opInst.getConvertedValue( value, ctx);
        }
        return value;
    }

    /**
     * Appends the value to the array found or created at path, where the last element of path
     * names the array. A null value writes nothing. An Integer[] is first copied into its own
     * JSONArray, so it is appended as one nested array, and an empty Integer[] is dropped without
     * creating the target array.
     */
    public static void enterJSONArrValue(JSONObject jsonResp,  String[] path, Object value) throws JSONException
    {
        if( value != null)
        {
            if( value instanceof Integer[] ) {
                Integer[] vals = (Integer[]) value;
                int size = vals.length;
                if(size == 0) {
                    return;
                }
                JSONArray newArr = new JSONArray();
                for(int i =0;i<vals.length;i++){
                    enterJSONArrValue(newArr, vals[i]);
                }
                value = newArr;
            }
            JSONArray curJSONArr = checkAndGetJSONArray(jsonResp, path);
            enterJSONArrValue(curJSONArr, value);
        } 
    } 

    
    /**
     * Direct single-level put into jsonResp. The key is checked for null so that optional keys can
     * be passed without a guard at the caller.
     */
    public static void enterJSONObjVal(JSONObject jsonResp, String key, Object value) throws JSONException
    {
        if( key != null)
        {
            enterKeyValtoJSON(jsonResp, key, value);
        }
    }
    
    /**
     * Thin delegate to getCurrentJSONObj, kept so callers can use the checkAndGet naming alongside
     * checkAndGetJSONArray.
     */
    public static JSONObject checkAndGetJSONObj(JSONObject jsonResp,  String[] path) throws JSONException
    {
        return getCurrentJSONObj(jsonResp, path);
    }
    
    /**
     * Thin delegate to getCurrentJSONArr.
     */
    public static JSONArray checkAndGetJSONArray(JSONObject jsonResp, String []path) throws JSONException
    {
        return getCurrentJSONArr( jsonResp, path);
    }
    
    /**
     * Every element of traverseKeys except the last names an object level, and the last names the
     * array. For example, keys {"a","b"} on {} produce {"a":{"b":[]}} and return that inner array.
     * The path must hold at least one key.
     */
    public static JSONArray getCurrentJSONArr( JSONObject jsonResp, String traverseKeys[]) throws JSONException
    { 
        JSONObject nextJSONObj = jsonResp;
        for( int i=0;i<traverseKeys.length-1;i++)
        {
            String curKey = traverseKeys[i];
            if( nextJSONObj.has( curKey) )
            {
                nextJSONObj = nextJSONObj.getJSONObject( curKey);
            } 
            else
            {
                // Both branches attach a fresh RCJSONObject under curKey on the current level. At
                // i == 0 the current level is still jsonResp, which is why that branch writes to
                // jsonResp directly.
                if( i > 0 )
                {
                    JSONObject newJSONObj = new RCJSONObject();
                    enterKeyValtoJSON( nextJSONObj, curKey, newJSONObj);
                    nextJSONObj = newJSONObj;
                }
                else
                {
                    nextJSONObj = new RCJSONObject();
                    enterKeyValtoJSON( jsonResp, curKey, nextJSONObj); 
                }
            } 
        }
        String key = traverseKeys[ traverseKeys.length-1 ];
        // isNull is true both when the key is missing and when it holds JSON null, so in either
        // case a new empty array is created and stored. An existing non-array value makes
        // getJSONArray throw a JSONException.
        if( nextJSONObj.isNull( key))
        {
            JSONArray newJSONArr = new JSONArray();
            enterKeyValtoJSON( nextJSONObj, key, newJSONArr);
            return newJSONArr;
        }
        return nextJSONObj.getJSONArray( key );
    }  
    
    /**
     * Walks every key as an object level, creating missing levels as RCJSONObject, and returns the
     * last one reached. An empty path returns jsonResp itself. A key holding a non-object value
     * makes getJSONObject throw a JSONException.
     */
    public static JSONObject getCurrentJSONObj(JSONObject jsonResp, String traverseKeys[]) throws JSONException
    { 
        JSONObject nextJSONObj = jsonResp;
        for( int i=0;i<traverseKeys.length;i++)
        {
            String curKey = traverseKeys[i];
            if( nextJSONObj.has( curKey) )
            {
                nextJSONObj = nextJSONObj.getJSONObject( curKey);
            } 
            else
            {
                if( i > 0 )
                {
                    JSONObject newJSONObj = new RCJSONObject();
                    enterKeyValtoJSON( nextJSONObj, curKey, newJSONObj);
                    nextJSONObj = newJSONObj;
                }
                else
                {
                    nextJSONObj = new RCJSONObject();
                    enterKeyValtoJSON( jsonResp, curKey, nextJSONObj); 
                }
            } 
        }
        if( nextJSONObj == null)
        {
            return new RCJSONObject();
        }
        return nextJSONObj;
    }   
    
    /*
     * To Construct MetaDataJSON 
     */
    
    public static void getMetaDataJSON( ChartContext ctx, JSOND3 d3, boolean isHorizontal, boolean isImgMashUp) throws Exception
    {
    	// Delegates with isJSMultiYCategoryComponent false, so forecast series positions follow
    	// getYIdxsOrderingForSeriesData rather than the raw Y index order.
    	getMetaDataJSON( ctx, d3, isHorizontal, isImgMashUp, false);
    }
    
    /**
     * Works in two passes. The first pass turns each ZAViewColInst row into a datum {row, data
     * index, instance position} and appends extra synthetic columns. The second pass has a JSOND3
     * visitor write one metadata.columns entry per datum, and the remaining builders run
     * afterwards. The data index is the column position in the data rows sent to the chart. The
     * instance position indexes ctx.getZAOperation and the display-name list.
     */
    public static void getMetaDataJSON( ChartContext ctx, JSOND3 d3, boolean isHorizontal, boolean isImgMashUp , boolean isJSMultiYCategoryComponent) throws Exception
    {
        DataObject dao = ctx.getZAConfig();
        Iterator vciRows = dao.getRows("ZAViewColInst");
        
        int clrIdx = ctx.getFirstClrIdx();
        ZAOperation clrOpInst = clrIdx > -1 ? ctx.getZAOperation( clrIdx) : null;
        // A colour operation of clr type 2 marks a continuous colour scale. That column then takes
        // data index 2, and the text, size and group columns each shift up by one.
        boolean isContinousClr = (clrOpInst != null && clrOpInst.getClrType() == 2) ? true : false;


        boolean hasLtlngIdx = ctx.getLatLngIdx() != -1 ? true : false;

        // Group columns start after the optional text column. For example, with no text column and
        // two group indexes, groups take 2 and 3, and sizeIdx becomes 2 + 2 = 4. With continuous
        // colour, every one of these is shifted up by 1.
        int grpDataIdx = ctx.getTextIdx() != -1 ? 3 : 2;
        int sizeIdx = grpDataIdx;
        
        int yStartIdx = -1;

        sizeIdx = sizeIdx 
                    + (ctx.getGroupIDX() != null ? ctx.getGroupIDX().length : 0);
        
        int vciCount = 0;
        int maxIdx = -1;
        
        Row valRow = null;
        Row latLngRow = null;
        int latLngVciIdx = -1;
        int latLngPosIdx = -1;
        int dataColIndex;
        int latLngdataColIndex = -1;
        List<Object[] >  datumList = new ArrayList<>(dao.size("ZAViewColInst"));
        boolean isWidget = (ctx.getViewType() == 8);
        while(vciRows.hasNext())
        {
             Row row = (Row) vciRows.next();
             if(ctx.checkIfTempRow(row)){
            	 continue;
             }
             // Column 7 holds the axis name, such as XAXIS or YAXIS. Its hash code is matched
             // against the interface constants.
             String axis = (String) row.get(7);
             int axisHC = axis.hashCode();
             dataColIndex = -1;

             if (isWidget)
            {
                // For the widget view type, the data index comes entirely from WidgetUtils by
                // axis, and none of the chart-axis rules below apply.
                dataColIndex = WidgetUtils.getDataIndex(axisHC);
            }
            else if (axisHC == XAXIS) {
                // Horizontal charts swap the two value positions: the X field goes to data index 1
                // and the Y field to 0. valRow records whichever row holds the values, and the
                // pie, bubble-pie and threshold columns added later are cloned from it.
                dataColIndex = isHorizontal ? 1 : 0;
                if (isHorizontal) {
                    valRow = row;
                }
            }
            else if (axisHC == YAXIS) {
                dataColIndex = isHorizontal ? 0 : 1;

                // yStartIdx records the instance position of the first Y row. The
                // dynamic-threshold datum reuses it, and getMetaDataAxisJSON receives it.
                if (yStartIdx == -1) {
                    yStartIdx = vciCount;
                }

                if (!isHorizontal) {
                    valRow = row;
                }
            }
            else if (axisHC == LATLNG)
            {
                // latLngPosIdx is computed but not read later in this method. The lat/lng row is
                // held back because its data index must come after all other columns, and that
                // index is known only once the loop ends. It still consumes an instance position
                // so that later rows keep their positions.
                latLngPosIdx = hasLtlngIdx ? 1 : 0;
                latLngRow = row;
                latLngVciIdx = vciCount;
                vciCount++;
                continue;
            }
            else if (axisHC == COLORAXIS && isContinousClr == true)
            {
                dataColIndex = 2;
            }
            else if (axisHC == TEXTAXIS)
            {
                dataColIndex = 2 + (isContinousClr == true ? 1 : 0);
            }
            else if (axisHC == SIZEAXIS)
            {
                dataColIndex = sizeIdx + (isContinousClr == true ? 1 : 0);
            }
            else if (axisHC == GROUP)
            {
                // Post-increment gives successive group rows consecutive indexes. For example,
                // with continuous colour and no text, two group rows get 2+1=3 and 3+1=4.
                dataColIndex = grpDataIdx++ + (isContinousClr == true ? 1 : 0);
            }
            // Rows whose axis matches no branch are still added, with data index -1. The visitor
            // later omits dataindex for them.
            datumList.add(new Object[]
                            { row, dataColIndex, vciCount });

            if (dataColIndex > maxIdx) {
                maxIdx = dataColIndex;
            }
            
            vciCount++;
            
        }

        // With a lat/lng index in context, the lat/lng column sits one past the highest data
        // index. For example, a maxIdx of 2 gives 3.
        latLngdataColIndex = maxIdx + ( hasLtlngIdx ? 1 : 0 );
        if(latLngRow != null )
        {
            // Re-inserts the lat/lng datum at its original instance position, so the metadata
            // column order still matches the row order from the config.
            datumList.add(latLngVciIdx, new Object[]{latLngRow, latLngdataColIndex , latLngVciIdx  });
        }
        int gt = ctx.getGraphType();
        int sgt = ctx.getSubGraphType().hashCode();
        ZDBRequest req = ctx.getZDBRequest();
        // Pie charts get an extra percent column cloned from the value row. Its axis is cleared to
        // null so that the visitor's null-axis branch formats it as a percentage. Its list
        // position is stored in context as PIE_PERCENT_COL_IDX for getMetaDataAxisJSON.
        if (gt == PIE)
        {
            ctx.addInContext(ZRJSChartConst.PIE_PERCENT_COL_IDX, datumList.size());
            // valRow must be non-null here: a pie chart is expected to have a value row on the Y
            // axis, or on the X axis when horizontal.
            Row row = (Row) valRow.clone();
            row.set(7, null);
            row.set("DISPLAYNAME", I18NAPI.getValForRequest(req,"zrpt.home.import.step2.js.percent"));
            maxIdx++;
            // This datum has only two entries. The visitor never reads position 2 for it, because
            // the null axis sends it to the pie branch first.
            datumList.add(new Object[]
                            { row, maxIdx });
              
        }
        
        // Bubble-pie charts, and combos whose sub-type mentions BUBBLEPIE, get an extra null-axis
        // column at the next data index. Its list position is stored as BUBBLEPIE_COL_IDX for the
        // tooltip setup.
        if( (sgt == ST_BUBBLEPIE) || ( gt == COMBO && ctx.getSubGraphType().contains("BUBBLEPIE") ) )
        {
            ctx.addInContext(ZRJSChartConst.BUBBLEPIE_COL_IDX, datumList.size());
            Row row = (Row) valRow.clone();
            row.set(7, null);
            maxIdx++;
            datumList.add(new Object[]{row, maxIdx, vciCount } );
        }
        
        // A second datum for the same lat/lng row is appended at the end, and its position is
        // stored as LATLNG_TOOLTIPCOL_IDX. getMetaDataAxisJSON adds that position to the tooltip.
        if( ctx.getLatLngIdx() != -1 ) {
            ctx.addInContext(ZRJSChartConst.LATLNG_TOOLTIPCOL_IDX, datumList.size());
            datumList.add(new Object[]{latLngRow, latLngdataColIndex , latLngVciIdx  });
           
        }
        
        // For a single-Y chart with per-cell thresholds under chart.threshold, a clone relabelled
        // DynThreshold is added. Its data index is 1, or 2 when a lat/lng index exists. The
        // original value row travels as the fourth datum entry so that its formattings can be
        // looked up.
        if( !ctx.isMultipleY() && valRow != null)
        {
            String instId = valRow.get(10).toString();
            if(  DynThresholdUtil.hasPerCellThold( ctx.getPropContext() ,"chart.threshold", instId) )
            {
                Row row = (Row) valRow.clone();
                row.set( 7,"DynThreshold");
                DynamicThreshold dynThold = ctx.getDynThreshold();
                if( dynThold != null)
                {
                    datumList.add(new Object[]{row,  1+  ( hasLtlngIdx ? 1 : 0 ), yStartIdx, valRow });
                    int refAxisIdx = isHorizontal ? ctx.getXIdx() : ctx.getYIdx() ;
                    int tHoldColIndex = datumList.size() - 1;
                    // Records in the threshold's formatMap which metadata column, the last one
                    // just added, carries the threshold format for the value axis.
                    dynThold.formatMap.put( refAxisIdx , tHoldColIndex);
                }
            }
        }

        List dispNames = (List) ctx.getFromContext(ZAConstants.SRC_COLNAMES);
        ArrayList<Object[]> viewCols = (ArrayList<Object[]>)ctx.getFromContext(502);
        
        String dbNullValue = (String)req.getAttribute("DBNULLVALUE");
        String nullValProp = ctx.getPropContext().getStringProp("chart.nullValue", "static");

        // The null-value label is chosen in order: the chart.nullValue property, then the
        // request's DBNULLVALUE attribute, then the literal Unknown.
        String nullValue = nullValProp != null ? nullValProp : dbNullValue != null ? dbNullValue 
        		:"Unknown";
        
        
        // Binds datumList to metadata.columns, so the visitor below runs once per datum in list
        // order and receives that datum's column JSON.
        d3.selectAllFromRoot("metadata","columns").data( datumList).enter();
        final Map viewColInstToColumnIndexMap =  new HashMap();
        // The running column counter is passed in an Object[] because an Integer cannot change.
        // The visitor reads args[0] and writes back the incremented value on each call.
        final Integer index= Integer.valueOf(0);
        d3.visitor(new JSOND3.DatumVisitor()
        {

            @Override
            public Object getValue(Object datum, int idx, JSONObject colJSON,
                    int parIdx, JSOND3.Selection parSelection, Object... args) {
            		try {
                    Integer indexCount = (Integer) args[0];
                    Object[] datumVal = (Object[]) datum;
                    Row vciRow = (Row) datumVal[0];
                    JSONObject formatJson = null;
                    // Maps the instance key in column 1 of the row to its metadata column
                    // position. Synthetic clones share their source row's key, so a later datum
                    // for the same key overwrites the earlier mapping.
                    viewColInstToColumnIndexMap.put(vciRow.get(1), indexCount);
                    args[0] = indexCount + 1;
                    
                    String axis = (String) vciRow.get(7);

                    // A null axis marks one of the synthetic columns added above: pie percent,
                    // bubble pie, or a plain numeric column otherwise.
                    if(axis == null)
                    {
                        if( gt == PIE ){
                            String dispVal = (String) vciRow.get("DISPLAYNAME");
                            colJSON.put("dataindex", datumVal[1]);
                            colJSON.put("columnname", dispVal);
                            Object viewColDet[] = ZAUIUtil.getViewColRow(vciRow, ctx).clone();
                            // Before asking for formattings, the axis is set to YAXIS, so that
                            // updateViewColByViewType treats the clone like the Y column and can
                            // return its Pie_Perc entry.
                            vciRow.set( 7, "YAXIS" ); 
                            HashMap<String,Object[]> otherFormattings = ZACustomFormat.updateViewColByViewType(ctx,vciRow,viewColDet.clone());
                            Object[] viewColFmt = otherFormattings.containsKey("Pie_Perc") ? otherFormattings.get("Pie_Perc") : null;
                            // Without a custom Pie_Perc format, the percent column defaults to a
                            // numeric format with a % suffix, one decimal place and no trailing
                            // zeros. For example, 12.50 is shown as 12.5%.
                            if(viewColFmt == null)
                            {
                                JSOND3 d3 = new JSOND3(colJSON);
                                d3.attr("datatype", "numeric");
                                d3.select("numeric");
                                formatJson = new JSONObject();
                                formatJson.put("suffix", "%");
                                formatJson.put("decimalPlaces", 1);
                                formatJson.put("trailingZeros", false);
                                d3.attr("format", formatJson);
                                return null;
                            }
                            // Slot 17 is the sub-type that updateFormatJSON and constructFormatOpt
                            // compare against the PERCENT and CURRENCY constants. It is set to 8
                            // before the custom Pie_Perc format is rendered with a SUM operation.
                            viewColFmt[17] = 8L;
                            appendNumericFormattingDet(new JSOND3(colJSON),viewColFmt,null,"numeric",nullValue,"SUM",false,null,ctx);
                            return null;
                        }
                        else if(  ( gt == BUBBLE && sgt == ZAChartTypes.ST_BUBBLEPIE ) || ( gt == COMBO && ctx.getSubGraphType().contains("BUBBLEPIE") ))
                        {
                            // Bubble-pie columns borrow the value axis, XAXIS when the Y dimension
                            // flag is set, for formatting. The operation is taken from the order
                            // index in column 10 minus 1, or from the datum's instance position
                            // minus 1 when column 10 gives a negative index.
                            vciRow.set( 7,  ctx.getYDimension() ? "XAXIS" :"YAXIS" ); 
                            int vciIdx = ( (Integer) vciRow.get(10) ) -1;
                            vciIdx = vciIdx > -1 ? vciIdx : ( (Integer) datumVal[2] ) -1 ;
                            ZAOperation optInst = ctx.getZAOperation(vciIdx);
                            String dataType = ZDBAnalysisUtil.getDataType(optInst.getOpCode()); 

                            getFormattingDet (d3, colJSON, dataType, vciRow, optInst, ctx, nullValue, viewCols);
                            if(!ctx.isMultipleY())
                            {
                                // With one Y, the column is named after the measure. With several
                                // Y columns, the single bubble-pie column is labelled Count
                                // instead.
                                colJSON.put("columnname",  dispNames.get(vciIdx));
                            }
                            else
                            {
                                colJSON.put("columnname",  "Count");
                            }
                            colJSON.put( "dataindex",(Integer) datumVal[1]);
                            return null; 
                            
                        }
                        else
                        {
                            String dispVal = (String) vciRow.get("DISPLAYNAME");
                            colJSON.put("columnname", dispVal);
                            JSOND3 d3 = new JSOND3(colJSON);
                            d3.attr("datatype", "numeric"); 
                            return null;
                        }
                    }

                    int dataColIndex =  (Integer) datumVal[1] ;
                    int vciIdx = (Integer) datumVal[2];

                    ZAOperation optInst = ctx.getZAOperation(vciIdx);                                       
                    String dataType = ZDBAnalysisUtil.getDataType(optInst.getOpCode());
                    if (axis.equals("DynThreshold")) {
                    	
                    	// The threshold column uses the value field's view-column settings,
                    	// relabelled DynThreshold. Its formattings come from the original value
                    	// row carried as datum entry 3. In appendNumericFormattingDet, the
                    	// DynThreshold label makes only the Threshold position format apply.
                    	String dispLabel = "DynThreshold";
                        colJSON.put("columnname", dispLabel); 
                        ZAFieldInstance fieldIns = ctx.getZAFieldInstance(vciRow);
                        Object[] viewColDet = fieldIns.getViewCol(optInst.getOpCode());
                        Object[] formattedVCI = viewColDet.clone(); 
                        formattedVCI[1]= dispLabel;
                        String operation = optInst.getOperation();
                        HashMap otherFormattings = ZACustomFormat.updateViewColByViewType(ctx,(Row) datumVal[3], formattedVCI);
                        JSOND3 d3 = new JSOND3(colJSON);
                        
                        appendNumericFormattingDet(  d3, formattedVCI, null, dataType, nullValue, operation, ZACustomFormat.isCustomMultiYApplied( ctx.getZAConfig() ) , otherFormattings,ctx);
                        colJSON.put( "dataindex",dataColIndex);
                        return null; 
                    }
                    
                    if(ctx.getViewType() == 8 && axis.equals("YAXIS"))
                    {
                        // For widgets, the Y column's data type is re-derived from the widget
                        // config, so it may differ from the operation's type.
                        dataType = WidgetUtils.getDataType(ctx.getZAConfig(), dataType);
                    }
                    
                    getFormattingDet (d3, colJSON, dataType, vciRow, optInst, ctx, nullValue, viewCols);                   

                    
                    final PropertyContext propCtx = ctx.getPropContext();
                    Integer orderIdx = (Integer) vciRow.get(10);
                    // A per-column axis label comes from the chart.axis.label property keyed by
                    // the order index in column 10. It is looked up only when the property context
                    // has properties and the row has an order index.
                    String valueLabel = propCtx.containsProperty() && orderIdx != null ? propCtx.getStringProp("chart.axis.label", orderIdx.toString()) : null;
                    
                    String dispLabel;
                    // Column names are chosen in order: column 16 of the row, then a non-empty
                    // chart.axis.label value, then the source display name at the instance
                    // position.
                    if(vciRow.get(16) != null)
                    {
                        dispLabel = (String) vciRow.get(16);
                    }
                    else if( valueLabel != null && !valueLabel.equals(""))
                    {
                        dispLabel =  valueLabel;
                    }
                    else
                    {
                        dispLabel = (String) dispNames.get(vciIdx);
                    }
                    colJSON.put("columnname", dispLabel);
                    if( dataColIndex > -1)
                    {
                        colJSON.put( "dataindex",dataColIndex);
                    }
                }
                catch(RuntimeException re){throw re;}
                catch(Exception ex){throw new  RuntimeException(ex.getMessage(),ex);} 
                
            return null;       
            
        }} , new Object[]{index});

        
        
        // The instance-to-column map filled by the visitor is published to the context for later
        // consumers.
        ctx.setViewColInstToColumnIndexMap(viewColInstToColumnIndexMap);
        // The remaining builders must run after the visitor, because getMetaDataAxisJSON reads the
        // PIE_PERCENT, BUBBLEPIE and LATLNG context positions stored above.
        getMetaDataAxisJSON( ctx, d3, isHorizontal ,yStartIdx );
        setRelatedSubGraphTypeJSON( ctx, d3);
        setNoDataHandler(ctx, d3);
        getDBColorPaletteInfo( ctx, d3, isImgMashUp);
        addForecastMetaInfo(d3, ctx, req, isJSMultiYCategoryComponent);

        
    }
    private static void setNoDataHandler(ChartContext ctx,JSOND3 d3) throws JSONException
    {
        // Writes the localized no-data message under noDataHandler.text at the root.
        d3.selectFromRoot("noDataHandler").attr("text", I18NAPI.getValForRequest(ctx.getZDBRequest(), "zrpt.za.chart.no_data_available" ));
    }
    
    /**
     * Attaches the current palette as ZRCLRPALETTE. In an image mashup only the palette is sent.
     * Otherwise the palette is looked up without the mashup flag, and the default-palette flag and
     * the previous palette (OTHERPALETTE) are added as well.
     */
    public static void getDBColorPaletteInfo( ChartContext ctx, JSOND3 d3, boolean isImgMashUp)  throws Exception
    {
        boolean isGeoHeatMap = ctx.getGraphType() == GEOHEATMAP; 
        JSONObject clrPaletteInfo;
        if( isImgMashUp)
        {
            clrPaletteInfo =  ZAColorModelUtil.getCurrentChartColorPalette( ctx.getPropContext() ,ctx.getDBID() ,  ctx.getZDBRequest(), isImgMashUp, isGeoHeatMap);
            d3.selectRoot().attr("ZRCLRPALETTE", clrPaletteInfo );
        }
        else
        {
            clrPaletteInfo =  ZAColorModelUtil.getCurrentChartColorPalette( ctx.getPropContext(),ctx.getDBID() , ctx.getZDBRequest(), false, isGeoHeatMap);
            d3.selectRoot().attr("ZRCLRPALETTE", clrPaletteInfo );
            d3.selectRoot().attr("isDefPlt",Boolean.valueOf(ZAColorModelUtil.isDefaultPaletteSetForChart( ctx.getPropContext(),ctx.getDBID().longValue(),ctx.getZDBRequest())));        
            d3.selectRoot().attr("OTHERPALETTE", ZAColorModelUtil.getOldPlt( ctx.getPropContext(),ctx.getDBID().longValue() ,ctx.getZDBRequest()));
        }
    }
    
    public static void setLineThickness(JSOND3 d3) throws JSONException
    {
        // Sets the line stroke width to 3 and makes legend selection highlight the line series.
        d3.selectFromRoot("chart","plot","plotoptions","line").attr("strokeWidth", 3);
        d3.selectFromRoot("chart","plot","plotoptions","line","legendHighlightEffect").attr("selectedSeries","HIGHLIGHT_LINE");
    }
    
    public static void addForecastPlotOptions( 
            @NotNull JSONObject src, 
            @NotNull ZAColorProp colorProp, 
            @Nullable Integer strokeWidth, 
            @Nullable ZRForecaster.ForecastInput.DashStyle dashStyle,
            boolean isForecastConnectedToActualSeries) throws JSONException {
        // Puts the start colour and a fresh plotoptions object on src, replacing any plotoptions
        // already there. The trailing getJSONObject result is discarded.
        src.put( "color", colorProp.getStartClrHex() )
           .put( "plotoptions", new JSONObject() )
           .getJSONObject("plotoptions");
        // strokeWidth and dashStyle are written only when both are given. The dash style's enum
        // name is lowercased.
        if(strokeWidth!= null && dashStyle!=null)
           {
	        	src.getJSONObject( "plotoptions" )
	                    .put( "strokeWidth", strokeWidth )
	                    .put( "dashStyle", dashStyle.toString().toLowerCase() );
           }
    }

    public static void addForecastPlotOptions( 
            @NotNull JSONObject src, 
            @NotNull ZAColorProp colorProp, 
            @NotNull  Integer   transparency, 
            boolean isForecastConnectedToActualSeries) throws JSONException {
        // Starts from the base overload with no stroke or dash, then overrides with area settings.
        // Fill opacity is 1 - transparency/100; for example, 30 gives 0.7. Markers are turned off.
        addForecastPlotOptions(src, colorProp,null,null, isForecastConnectedToActualSeries);
        src.getJSONObject( "plotoptions" )
       .put( "fillOpacity", 1 - (transparency / 100D) )
       .put( "strokeOpacity", 1)
       .put( "strokeWidth", 1)
       .put( "marker", new JSONObject() )
       .getJSONObject( "marker" )
       .put( "enabled", false );
    }
    /**
     * Converts a date pattern for the chart: every y becomes Y, and the first SSS becomes MILLI.
     * For example, yyyy-MM-dd HH:mm:ss.SSS becomes YYYY-MM-dd HH:mm:ss.MILLI. The argument must
     * not be null, because new StringBuilder(null) throws.
     */
    private static String getFormattingForCharts(String format)
    {
        StringBuilder  fmt = new StringBuilder (format);
        while((fmt.indexOf("y") >= 0) ){
            int index = fmt.indexOf("y");
            fmt.setCharAt(index, 'Y');
        }
        int milliIdx = fmt.indexOf("SSS");
        if(milliIdx >= 0) {
            fmt = fmt.replace(milliIdx, milliIdx+3, "MILLI");
        }
        format = fmt.toString();
        return format;
    }

    public static String getDateOpr(ZAOperation optInst){
        // Renames TIMESTAMP to DATETIME through JSON_DATA_TYPE_MAP and passes every other
        // operation name through.
        String dataType = optInst.getOperation();
        if(JSON_DATA_TYPE_MAP.containsKey(dataType)) {
            dataType = JSON_DATA_TYPE_MAP.get(dataType);
        }
        return dataType;
    }

    /**
     * Maps the week-year format code to a CUSTOM_FORMAT_MAP key: 0 gives SHORT, 1 gives MEDIUM, 2
     * gives LONG, and any other code falls back to SHORT.
     */
    private static String getWeekNYrFmt(int fmt) {
        switch(fmt)
        {
            case 0:
                return "SHORT_ABSWEEK";
            case 1:
                return "MEDIUM_ABSWEEK";
            case 2: 
                return "LONG_ABSWEEK";
            default:
                return "SHORT_ABSWEEK";
        }
    }
    /**
     * Returns the JVM default time-zone ID, sent as serverId for on-premise builds.
     */
    private static String getServerId()
    {
        TimeZone timeZone = TimeZone.getDefault();

        return timeZone.getID();
    }
    
    /**
     * Returns whether the JVM default time zone observes daylight saving, sent as isdst for
     * on-premise builds.
     */
    private static boolean isDSTPresent()
    {
        TimeZone timeZone = TimeZone.getDefault();

        return timeZone.useDaylightTime();
    }
    
    /**
     * Writes the formatting for one column into colJSON. It branches three ways on data type: time
     * for date groupings, numeric for measures (which may be turned into ordinal), and everything
     * else for date parts and categories. chartJSON is used only to set metadata-level flags.
     */
    private static void getFormattingDet(JSOND3 chartJSON, JSONObject colJSON, String dataType, Row vciRow, ZAOperation optInst, ChartContext ctx, String nullValue, ArrayList<Object[]> viewCols) throws Exception
    {
        JSOND3 d3 = new JSOND3(colJSON);
        d3.createIfNot(true);
        String operation = optInst.getOperation();
        d3.attr("operation", operation);
        boolean useUTC = AppResources.getBoolean("zdb.use.utc"); 
        
        String weekModeProp = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getDBProp("WEEK_MODE");
        // Week mode defaults to 1 when the database config has no WEEK_MODE value.
        int weekMode = weekModeProp != null ? Integer.parseInt(weekModeProp) : 1;
        
        Object[] viewColDet;
        // Takes the view-column settings from the prepared viewCols list by context index, falling
        // back to order index minus 1. When viewCols is absent, or column 11 equals 10, they come
        // from the field instance instead.
        if(viewCols != null && (Integer)  vciRow.get(11) != 10)
        {
            int idx = ctx.getIndexByInstance(vciRow) >= 0 ? ctx.getIndexByInstance(vciRow) : (Integer)  vciRow.get(10) -1;
            viewColDet = viewCols.get(idx);
        }
        else
        {
            ZAFieldInstance fieldIns = ctx.getZAFieldInstance(vciRow);
            viewColDet = fieldIns.getViewCol( optInst.getOpCode() );
        }

        // Works on a copy, because updateViewColByViewType may modify it. The original viewColDet
        // is still needed for axis merging and the Hebrew check.
        Object[] formattedVCI = viewColDet.clone();
        HashMap<String,Object[]> otherFormattings =  ZACustomFormat.updateViewColByViewType(ctx,vciRow,formattedVCI);
        
        if( dataType.equals("time") ){
        	ZAChartSortDetails sortDetails = ctx.getSortDetails();
			// A time column is marked discrete when it is the sort's category row and the sort is
			// by value 1.
			if(sortDetails != null && sortDetails.getCategoryRow() != null){
	        	if(sortDetails.getCategoryRow().equals(vciRow) && sortDetails.getSortBy()== 1)
					d3.attr("useDiscrete", Boolean.valueOf(true));
	        }
            String dateOpr = getDateOpr(optInst);
            d3.attr("datatype", dataType);
            d3.select(dataType);
            d3.attr("subfunction", dateOpr);
            d3.attr("useUTC", useUTC);
            d3.attr("weekMode", weekMode);
            d3.attr("nullformatting", nullValue);
            // For absolute weeks, the week-year format code chosen by AbsWeekOperation selects
            // SHORT, MEDIUM or LONG, and the format gets the matching ABSWEEK...EXT key. Fiscal
            // months are sent zero-based: a fiscal start in April (4) becomes 3. The week start
            // day is zero-based the same way.
            if (dateOpr.hashCode() == ABSWEEK) {
                int format = AbsWeekOperation.getWeekYearFormat(ctx, formattedVCI);
                dateOpr = getWeekNYrFmt(format);
                FiscalYear fYear = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
                if(fYear != null)
                {
                    d3.attr("startMonth",fYear.getFiscalMonth()-1);
                    d3.attr("fyFormat", fYear.getYearFormat());
                    d3.attr("fyPrefix", "FY");
                }
                d3.attr("startWeekDay", ctx.getWeekStartDayPropVal()-1);
                if (CUSTOM_FORMAT_MAP.get(dateOpr)  != null) {
                    d3.select("format").attr("customFormat",CUSTOM_FORMAT_MAP.get(dateOpr));
                }
                // Re-selects the data-type object from the root after descending into format, so
                // the position formattings that follow land beside format rather than inside it.
                d3.selectFromRoot(dataType);
                setOtherFormattingsForDateTypeOpr(d3,otherFormattings,operation);
            }
            else if (dateOpr.hashCode() == DATE) {
                d3.attr("inputformat", "timestamp");
                String dateFmt = CUSTOM_FORMAT_MAP.get(dateOpr);
                // A stored pattern in slot 35 overrides the default dd MMM YYYY. Either way it
                // passes through getFormattingForCharts, so dd MMM yyyy is sent as dd MMM YYYY.
                dateFmt = formattedVCI[35] == null ? dateFmt : (String) formattedVCI[35];
                dateFmt = getFormattingForCharts(dateFmt);
                d3.select("format").attr("specifier", dateFmt);
                d3.selectFromRoot(dataType);
                setOtherFormattingsForDateTypeOpr(d3,otherFormattings,operation);
            }
            else {
                d3.attr("inputformat", "timestamp");
                FiscalYear fYear = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
                int oprHash = dateOpr.hashCode();
                if(fYear != null)
                {
                    // With a fiscal year configured, absolute quarters are flagged FISCAL_QUARTER,
                    // and YEAR is renamed FISCAL_YEAR, so its customFormat becomes FISCALYEAR.
                    if(oprHash == ZADataConstants.ABSQUARTER) {
                        d3.attr("FISCAL_QUARTER", true);
                    } else if(oprHash == ZADataConstants.YEAR) {
                        dateOpr = "FISCAL_YEAR";
                    }
                    d3.attr("startMonth",fYear.getFiscalMonth()-1);
                    d3.attr("fyFormat", fYear.getYearFormat());
                    d3.attr("fyPrefix", "FY"); //NO I18N
                }
                
                String dateFmt = (String) formattedVCI[35];
                String defFmt =  ZACustomFormat.getDefFormatForOperation(dateOpr,ctx);
                dateFmt = dateFmt != null ? dateFmt :  defFmt ;
                dateFmt = getFormattingForCharts(dateFmt);
                // The explicit date specifier is sent only for absolute months and raw timestamps.
                // Other groupings rely on their customFormat key, which is set only when
                // CUSTOM_FORMAT_MAP has an entry, such as ABSQUARTER to ABSQUARTERFMT.
                if( oprHash == ZADataConstants.ABSMONTH || operation.equals("TIMESTAMP") ) {
                d3.select("format").attr("specifier", dateFmt);
                }
                if (CUSTOM_FORMAT_MAP.get(dateOpr) != null) {
                d3.select("format").attr("customFormat", CUSTOM_FORMAT_MAP.get(dateOpr));
                d3.attr("dateFmt", dateFmt);                    }
                d3.selectFromRoot(dataType);
                setOtherFormattingsForDateTypeOpr(d3,otherFormattings,operation);
            }
    	}
        else if(dataType.equals("numeric")) {
            // Discrete and MEACATEGORY numeric groupings are sent as ordinal ranges rather than
            // numbers.
            boolean numericColor = vciRow.get(7).hashCode() == COLORAXIS;
            boolean isDiscrete = vciRow.get(4).hashCode() == DISCRETE;
            boolean isMeaCategory = vciRow.get(4).hashCode() == MEACATEGORY;
            if(isDiscrete || isMeaCategory) {
                dataType = "ordinal";
            }
            // On line, area, stacked-area and web charts, a numeric colour column whose operation
            // type is in the listed set is also treated as ordinal.
            if (numericColor && (ctx.getGraphType() == LINE || ctx.getGraphType() == AREA || ctx.getGraphType() == STACKED_AREA || ctx.getGraphType() == WEB)){
                int opType = OPERATION_VS_TYPE_MAP.get(optInst.getOpCode()).intValue();
                if(opType == 15 || opType == 28 || opType == 27 || opType == 16 || opType == 17 || opType == 19 ||
                        opType == 18 || opType == 20 || opType == 23 || opType == 13 || opType == 26) {
                    dataType = "ordinal";
                }
            }

            Object[] axisFormatVCI = null;
            if(dataType.equals("numeric")) {
                // The merged axis format is computed only for columns that are still numeric, so
                // ordinal columns reach appendNumericFormattingDet without an axis format.
                axisFormatVCI = ZACustomFormat.mergedAxisFormatting(ctx,vciRow,viewColDet);
                // A currency format string of exactly iw;IL; (case-insensitive) raises a
                // metadata-level hebrewcurrency flag.
                Boolean isHebrew = viewColDet[27] != null && ((String)viewColDet[27]).equalsIgnoreCase("iw;IL;");
                if(isHebrew) {
                chartJSON.selectFromRoot("metadata").attr("hebrewcurrency", true);
                }
            }
            if (vciRow.get(3) == null) {
                // A null column 3 marks a formula-based column, so the formatting operation is
                // resolved from the formula instead.
                operation = ZACustomFormat.getFormulaOperation(vciRow, ctx, operation);
            }

            boolean isHundredPercChart = isHundredPercentChart(ctx) && vciRow.get(7).equals("YAXIS") ;
        
            appendNumericFormattingDet(d3,formattedVCI,axisFormatVCI,dataType,nullValue,operation,
                    ZACustomFormat.isCustomMultiYApplied(ctx.getZAConfig()) ,otherFormattings,isHundredPercChart,ctx);
            
        }
        else {
            d3.attr("datatype", dataType);
            d3.select(dataType);
            d3.attr("nullformatting", nullValue);
            String dateFmt = (String) formattedVCI[35];
            String opr = operation;
            FiscalYear fYear = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
            if(fYear != null && operation.equals("MONTH")) {
                d3.attr("startMonth", fYear.getFiscalMonth()-1);
            }
            if(operation.equals("WEEKDAY")) {
                d3.attr("startWeekDay", ctx.getWeekStartDayPropVal()-1);
            }
            // Month, week, weekday, quarter and hour parts share the DATE_TYPE format, which also
            // carries the stored date pattern. Other operations look up CUSTOM_FORMAT_MAP by their
            // own name; for example, GROUPBY_BOOLEAN gets FORMAT_BOOLEAN_VALUES.
            if(operation.equals("MONTH") || operation.equals("WEEK") || operation.equals("WEEKDAY") || operation.equals("QUARTER") || operation.equals("HOUR")) {
                opr = "DATE_TYPE";
            }
            if (CUSTOM_FORMAT_MAP.get(opr)  != null) {
                JSONObject formatJson = new JSONObject();
                formatJson.put("customFormat",CUSTOM_FORMAT_MAP.get(opr));
                if(opr.equals("DATE_TYPE")) {
                    formatJson.put("dateFmt",dateFmt);
                }
                d3.attr("format",formatJson);
            }
            if(otherFormattings!=null && (opr.equals("DATE_TYPE"))) {
                // oprType keeps the real part name, such as MONTH, because the position formats
                // below are keyed only by DATE_TYPE.
                d3.attr("oprType",operation);
                setOtherFormattingsForDateTypeOpr(d3,otherFormattings,opr);
            }

        }
        // On-premise builds also send the server time zone, its DST flag, the UTC setting and the
        // time-zone-fix setting, so that client-side date rendering can match the server.
        if(ZDBUtil.IS_ONPREMISE_BUILD) {
            chartJSON.selectFromRoot("metadata").attr("serverId", getServerId()); 
            chartJSON.selectFromRoot("metadata").attr("isdst", isDSTPresent());
            chartJSON.selectFromRoot("metadata").attr("useUTC", useUTC);
            chartJSON.selectFromRoot("metadata").attr("useTzFix",AppResources.getBoolean("zrop.use.timezone.fix")); 
        }
    }

    /**
     * Forces zero decimal places for NUMBER and POSITIVE_NUMBER columns when the units format in
     * slot 57 is missing on either copy, or is unchanged between the original and formatted
     * copies.
     */
    private static void updateDecimalPlacesForNumberTypes(Object viewColDet[], Object[] formattedVCI )
    {
        if( ( formattedVCI[6].equals("POSITIVE_NUMBER") || formattedVCI[6].equals("NUMBER") )
             && ( formattedVCI[57] == null || viewColDet[57] == null || formattedVCI[57].equals(viewColDet[57]) ) ){

            formattedVCI[33] = 0;
        }
    }
    
    /**
     * Adds one format object per position key, such as Tooltip or Axis, under the attribute named
     * by FORMAT_POSITION_MAP. A null map adds nothing.
     */
    private static void setOtherFormattingsForDateTypeOpr(JSOND3 d3,HashMap<String,Object[]> otherFormattings,String opr) throws JSONException{
        if (otherFormattings == null){
            return;
        }
        for (String key:otherFormattings.keySet()) {
            Object posFormat[] = otherFormattings.get(key);
            JSONObject posSpecificFmt = new JSONObject();
            String dateFmt = (String) posFormat[35];
            dateFmt = getFormattingForCharts(dateFmt);
            if (opr.equals("DATE_TYPE") || opr.equals("ABSQUARTER")) {
                // DATE_TYPE and ABSQUARTER keys get a position-specific customFormat. For example,
                // a Tooltip entry for DATE_TYPE gets FORMAT_DATE_TYPE_TOOLTIP, together with the
                // converted pattern.
                posSpecificFmt.put("customFormat",CUSTOM_FORMAT_MAP.get(opr)+"_"+key.toUpperCase());
                posSpecificFmt.put("dateFmt",dateFmt);
            }
            if(opr.equals("ABSWEEK")){
                // For absolute weeks, the stored pattern holds the week-year format code, which is
                // parsed as an integer. For example, 2 selects LONG_ABSWEEK and thus
                // ABSWEEKLONGEXT. A non-numeric value throws NumberFormatException.
                String weekFmt = getWeekNYrFmt(Integer.valueOf(dateFmt));

                posSpecificFmt.put("customFormat",CUSTOM_FORMAT_MAP.get(weekFmt));
            }
            if((opr.hashCode() == DATE) ||(opr.hashCode() == TIMESTAMP) ||  opr.hashCode() == ABSMONTH) {
                posSpecificFmt.put("specifier",dateFmt);
            }
            // Pie_Perc has no entry in FORMAT_POSITION_MAP, so it is skipped after its object is
            // built.
            if (key.equals("Pie_Perc")) {
                continue;
            }
            d3.attr(FORMAT_POSITION_MAP.get(key), posSpecificFmt);
        }
    }
    
    /**
     * Delegates with no multi-Y merge and no position formattings.
     */
    public static void appendNumericFormattingDet(JSOND3 d3, Object[] formattedVCI,Object[] axisFormatVCI, String dataType, String nullValue, String operation,ChartContext ctx) throws Exception {
        appendNumericFormattingDet(d3,formattedVCI,axisFormatVCI,dataType,nullValue,operation,false,null,ctx);
    }

    /**
     * Delegates with the hundred-percent flag off.
     */
    public static void appendNumericFormattingDet(JSOND3 d3, Object[] formattedVCI,Object[] axisFormatVCI, String dataType, String nullValue, String operation,boolean isMultiYFormatApplied,HashMap<String,Object[]> otherFormattings,ChartContext ctx) throws Exception {
        appendNumericFormattingDet(d3,formattedVCI,axisFormatVCI,dataType,nullValue,operation,isMultiYFormatApplied,otherFormattings,false,ctx);
    }

    /**
     * Writes datatype, null label and format for a numeric or ordinal column. It then derives
     * axisformat, stackLabelsformat, percentformat and the per-position formats from the format
     * array and the optional axis and position arrays.
     */
    public static void appendNumericFormattingDet(JSOND3 d3, Object[] formattedVCI,Object[] axisFormatVCI, String dataType, String nullValue, String operation,boolean isMultiYFormatApplied,HashMap<String,Object[]> otherFormattings,boolean isHundredPercentChart,ChartContext ctx) throws JSONException
    {

        d3.attr("datatype", dataType);
        d3.select(dataType);
        d3.attr("nullformatting", nullValue);
        
        JSONObject formatJSON;
        JSONObject axisFormatJSON;
        Integer deciPlaces = (Integer) formattedVCI[33];
        String colType = (String)  formattedVCI[6];
        // Precedence groups this as: (decimals -1 or 0 and POSITIVE_NUMBER), or COUNT, or an
        // operation ending in DC. Any of these marks the values as integers, unless the chart is
        // hundred-percent.
        if(!isHundredPercentChart && ((deciPlaces == -1 || deciPlaces == 0) && colType.equals("POSITIVE_NUMBER")|| operation.equals("COUNT") || operation.endsWith("DC")) ){
          d3.attr("subfunction","integer");
        }
        /*
        * The Below if condition is used to take care of a rare case where the decimal places
        * will be -1 and the operation is Formula and its colType is not +ve Number or Number
        */
        else if( deciPlaces == -1 && operation.equals("AGG_FORMULA") && !colType.equals("POSITIVE_NUMBER") && !colType.equals("NUMBER")) {
            // An AGG_FORMULA column on a non-number type with unset decimals (-1) gets 2 decimal
            // places before the format is built.
            formattedVCI[33] = 2 ;
        }
        formatJSON = constructFormatOpt( formattedVCI, dataType);
        d3.attr ("format", formatJSON);
        // trailingZeros is set on formatJSON after it has been attached under format.
        formatJSON.put("trailingZeros", true);
        final int sgt = ctx.getSubGraphType().hashCode();
        if(sgt == ST_BUTTERFLY) {
            formatJSON.put("signEnabled", false);
        }
        axisFormatJSON = axisFormatVCI != null ? constructFormatOpt(axisFormatVCI,dataType) : new JSONObject();
        if(sgt == ST_BUTTERFLY) {
            axisFormatJSON.put("signEnabled", false);
        }
        d3.attr("axisformat", axisFormatJSON);
        // Without a separate axis format, the axis reuses the data format object. With a multi-Y
        // merge, axisformat is rebuilt from the axis array with separators taken from the data
        // array, and a copy with a _STACKLABEL customFormat is sent as stackLabelsformat; for
        // numeric data this is FORMAT_NUMBER_STACKLABEL.
        if(axisFormatVCI == null) {
            d3.attr("axisformat", formatJSON);
        }
        else if(isMultiYFormatApplied) {

            JSOND3 mergeJSON = updateFormatJSON(axisFormatVCI, dataType);
            DecimalFormat df = (DecimalFormat) ZDBSheetFormat.getNumberFormat( formattedVCI,true, 2);
            updateSeparatorSym(mergeJSON, formattedVCI, df);
            d3.attr("axisformat", mergeJSON.getRoot());
            JSONObject stackLabelsFormat = new JSONObject(mergeJSON.getRoot().toString());
            stackLabelsFormat.put("customFormat" ,CUSTOM_FORMAT_MAP.get(dataType) + "_STACKLABEL");
            d3.attr("stackLabelsformat", stackLabelsFormat);
        }
        // These settings apply to axisFormatJSON. In the branches above where another object
        // replaced axisformat, that object is used only as the hundred-percent percentformat
        // below.
        axisFormatJSON.put("trailingZeros",false);
        axisFormatJSON.put("customFormat", CUSTOM_FORMAT_MAP.get(dataType) + "_AXIS");
        if (isHundredPercentChart && otherFormattings.get("Datalabel")== null){
            d3.attr("percentformat", axisFormatJSON);
        }
        if(otherFormattings!=null) {
            for (String key:otherFormattings.keySet()) {
                Object[] posFormat = otherFormattings.get(key);
                JSONObject posSpecificFmt = constructFormatOpt(posFormat, dataType);
                if(sgt == ST_BUTTERFLY) {
                    posSpecificFmt.put("signEnabled", false);
                }
                if(key.equals("Legend")) {
                    posSpecificFmt.put("trailingZeros",false);
                }
                // Each position format gets a customFormat of the data type's key plus the
                // uppercased position. For example, numeric with Tooltip gives
                // FORMAT_NUMBER_TOOLTIP.
                posSpecificFmt.put("customFormat" ,CUSTOM_FORMAT_MAP.get(dataType) + "_" + key.toUpperCase()); 
                // For the threshold column, labelled DynThreshold by getMetaDataJSON, only the
                // Threshold position is used. It replaces format, axisformat is cleared, and the
                // loop stops there.
                if (formattedVCI[1] == "DynThreshold") {
                    if (key.equals("Threshold")) {
                        d3.attr("format",posSpecificFmt);
                        d3.attr("axisformat", null);
                        break;
                    }
                    continue;
                }
                else if(key.equals("Pie_Perc") || key.equals("Pie_Total")){
                    continue;
                }
                else if(key.equals("Axis") && isMultiYFormatApplied)
                {
                    continue;
                }
                else if(key.equals("Axis")){
                    d3.attr("axisformat", posSpecificFmt,-1);
                    posSpecificFmt.put("trailingZeros",false);
                }
                // Without a multi-Y merge, the data-label format also serves as stackLabelsformat.
                // On hundred-percent charts it also serves as percentformat, with trailing zeros
                // off.
                if(key.equals("Datalabel") && !isMultiYFormatApplied){
                    d3.attr("stackLabelsformat",posSpecificFmt);
                }
                if (key.equals("Datalabel") && isHundredPercentChart){
                    posSpecificFmt.put("trailingZeros",false);
                    d3.attr("percentformat",posSpecificFmt );
                }
                d3.attr(FORMAT_POSITION_MAP.get(key),posSpecificFmt);
                
            }
        }
    }

    /**
     * Starts a format object with the data type's customFormat key. A units format from slot 57 is
     * added unless it is null, None, undefined, or the column is a percentage. Decimal places from
     * slot 33 are added unless they are -1.
     */
    public static JSOND3 updateFormatJSON(Object[] formattedVCI,String dataType) throws JSONException{
        JSOND3 formatJSON = new JSOND3();
        formatJSON.attr("customFormat", CUSTOM_FORMAT_MAP.get(dataType));
        String formatInfo = (formattedVCI[57] != null && !"None".equalsIgnoreCase((String) formattedVCI[57])) ? (String) formattedVCI[57] : null ;
        Long subType = (Long) formattedVCI[17];
        if( ( formatInfo != null) && !"undefined".equalsIgnoreCase(formatInfo) && ( !subType.equals(ZDBUserDefinedTypeAPI.PERCENT) ))
        {
           formatJSON.attr("unitsFormat", formatInfo); 
        }
        Integer deciPlaces = (Integer) formattedVCI[33];
        if( deciPlaces != -1 )
        {
            formatJSON.attr("decimalPlaces", deciPlaces);
        }
        return formatJSON;
    }

    /**
     * When slot 45 is true, separators, and a currency prefix or suffix, come from the
     * DecimalFormat symbols. The currency string is split on semicolons with backslash escaping;
     * with exactly four parts, for example p;q;r;s, the prefix is s followed by a space and no
     * suffix is sent. When slot 45 is false, separators are looked up by index in the symbol
     * tables using slots 32 and 44.
     */
    public static void  updateSeparatorSym(JSOND3 formatJSON, Object[] formattedVCI,DecimalFormat df) throws JSONException
    {
        formatJSON.attr("ISINDIANSUBCONTUSER", ZDBSheetFormat.isIndianSubcontinentUser());
        if((boolean)formattedVCI[45])
        {
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            String thouSep = dfs.getGroupingSeparator()+"";
            String deciSep = dfs.getDecimalSeparator()+"";
            formatJSON.attr("thousandSeperator", thouSep);
            formatJSON.attr("decimalSeperator", deciSep);
            String currencyFormat = (String)formattedVCI[27];
            String[] formatInfo = ZDBParseUtil.splitString(currencyFormat, ';', '\\');
            Long subType = (Long) formattedVCI[17];
            boolean isCurrPercField = (boolean) formattedVCI[34];
            if(isCurrPercField && (df!=null) && ( subType.equals(ZDBUserDefinedTypeAPI.PERCENT) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY) )){
                String prefix = ((formatInfo.length == 4)) ? (formatInfo[3] + " ") : (df.getPositivePrefix());
                if(!((prefix == null) || (prefix.length() == 0))){
                    formatJSON.attr("currency",prefix);
                }
                String suffix = ((formatInfo.length == 4)) ? null : (df.getPositiveSuffix());
                if(!((suffix == null) || (suffix.length() == 0))){
                    formatJSON.attr("suffix",suffix);
                }
            }
        }
        else {
            String thouSep = JS_THOUSAND_SEP_SYMBOL[((Integer)formattedVCI[32])];
            formatJSON.attr("thousandSeperator", thouSep);
            char deciSep = DECIMAL_SEP_SYMBOL[((Integer)formattedVCI[44])];
            formatJSON.attr("decimalSeperator",Character.valueOf(deciSep));
        }
    }

    /**
     * Builds the complete format object: the base from updateFormatJSON, then the currency prefix
     * and suffix, then separators. Percent fields skip the four-part prefix rule and always use
     * the DecimalFormat prefix and suffix. When slot 45 is true, updateSeparatorSym runs the
     * currency rule again and may overwrite these values.
     */
    public static JSONObject constructFormatOpt(Object[] formattedVCI, String dataType) throws JSONException 
    {
        JSOND3 formatJSON =  updateFormatJSON(formattedVCI, dataType);
        Long subType = (Long) formattedVCI[17];
        DecimalFormat df = (DecimalFormat) ZDBSheetFormat.getNumberFormat( formattedVCI,true,2);
        String currencyFormat = (String)formattedVCI[27];
        String[] formatInfo = ZDBParseUtil.splitString(currencyFormat, ';', '\\');
        boolean isCurrPercField = (boolean) formattedVCI[34];

        if(isCurrPercField && (df!=null) && ( subType.equals(ZDBUserDefinedTypeAPI.PERCENT) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY) )){
            String prefix = ((formatInfo.length == 4) && !subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) ? (formatInfo[3] + " ") : (df.getPositivePrefix());
            if(!((prefix == null) || (prefix.length() == 0))){
                formatJSON.attr("currency",prefix);
            }
            String suffix = ((formatInfo.length == 4) && !subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) ? null : (df.getPositiveSuffix());
            if(!((suffix == null) || (suffix.length() == 0))){
                formatJSON.attr("suffix",suffix);
            }
        }
        updateSeparatorSym(formatJSON,formattedVCI,df);
        return formatJSON.getRoot();
    }
    
    /**
     * Copies an int array into a JSONArray in order; for example, {3,5} becomes [3,5].
     */
    public static JSONArray asJSONArray(int[] primArr) {
        int len = primArr.length;
        JSONArray dest = new JSONArray();
        for( int i = 0; i < len; i++) {
            dest.put( primArr[i] );
        }       
        return dest;
    }
    
    /**
     * Returns idx unchanged, so every index passed through it by the axis builder is used as given
     * and yStartIdx has no effect.
     */
    public static int getCorrectionIdx( ChartContext ctx, int idx, int yStartIdx)
    {
      return idx;
    }
     
    /**
     * Fills metadata.axes with the column positions for x, y, clr, z and label, and the ordered
     * tooltip list. isUniqueToolTipIdx keeps one tooltip entry per distinct field definition. When
     * QA is enabled for the client, a parallel tooltipQA list is written as well.
     */
    public static void getMetaDataAxisJSON( ChartContext ctx, JSOND3 d3, boolean isHorizontal, int yStartIdx) throws Exception {
        final ZDBRequest req = ctx.getZDBRequest();
        final boolean qaEnabled = TestEngineServlet.isQAEnabledForClient(req);
        
        // Widgets use a fixed layout with x at 0 and y at [0].
        if (ctx.getViewType() == 8) {
            getWidgetMetaDataAxisJSON(ctx, d3);
            return;
        }
        
        boolean isMultiY = ctx.isMultipleY();
        int xIdx = ctx.getXIdx();
        int yId = ctx.getYIdx();

        // Multi-Y charts split their Y indexes into groups through OperationUtil. A single-Y chart
        // builds the groups itself: the lat/lng index first, then the Y index unless that Y is a
        // temporary geo column.
        List<int[]> splitYIdx = isMultiY ? OperationUtil.splitYIndexes(ctx) : new ArrayList<int[]>();
        
        if (isHorizontal) {
            int temp = xIdx;
            xIdx = yId;
            yId = temp;
        }

        if (!isMultiY) {
            
            int latLngIdx = ctx.getLatLngIdx();
            if (latLngIdx != -1) {
                splitYIdx.add(new int[] { latLngIdx });
            }
            if(!ctx.checkIfTempGeoColByIdx(yId)) {
                int[] yIdArr = { yId };
                splitYIdx.add(yIdArr);
            }
        }
        
        int clrIdx = ctx.getFirstClrIdx();
        int textIdx = ctx.getTextIdx();
        int[] grpIdx = ctx.getGroupIDX();
        int sizeIdx = ctx.getSizeIdx();
        ArrayList<String> uniqueVCIs = new ArrayList<>(ctx.getZAConfig().size("ZAViewColInst"));

        d3.selectFromRoot("metadata", "axes");
        JSOND3 yToolTipD3 = new JSOND3();
        int grpType = ctx.getGraphType();
            
        String subGrpType = ctx.getSubGraphType();
        int subGrp = subGrpType.hashCode();

        for (int i = 0; i < splitYIdx.size(); i++) {
            int[] curYId = splitYIdx.get(i);
            int[] tempIdx = new int[curYId.length];
            for(int m =0 ; m<curYId.length; m++)
            {
                int curIdx = curYId[m];
                tempIdx[m] = getCorrectionIdx(ctx, curIdx, yStartIdx);
            }
            // A single-Y packed-bubble chart uses the size column as its y, instead of the Y
            // group.
            if (  ( sizeIdx != -1 && !isMultiY && subGrp == ZAChartTypes.ST_PACKEDBUBBLE  ) )
            {
                d3.attr("y", asJSONArray( new int[] { sizeIdx }), 2);
            }
            else
            {
                d3.attr("y", asJSONArray(tempIdx), 2);
            }
            
            // Y tooltips are collected in a separate builder so they can be appended after the x
            // tooltip. Bubble-pie charts drop them, and their tooltip is set at the end instead.
            if(subGrp != ST_BUBBLEPIE && !subGrpType.equals("CUSTOM_BUBBLEPIE")){

                yToolTipD3.attr("tooltip", asJSONArray(tempIdx), 1);
            }
            else{
                yToolTipD3 = null;
            }

            // Registers the Y fields as seen. A later x, colour, text, size or group field with
            // the same definition then adds no duplicate tooltip.
            for(int toolY =0 ; toolY<curYId.length;toolY++){
                isUniqueToolTipIdx(ctx, curYId[toolY], uniqueVCIs);
            }

        }
        
        if (xIdx != -1) {
            int tempXIdX = getCorrectionIdx(ctx, xIdx, yStartIdx);
            d3.attr("x", tempXIdX, 1);
            if (isUniqueToolTipIdx(ctx, xIdx, uniqueVCIs)) {
                d3.attr("tooltip", tempXIdX, 1);
                
            }
            if (qaEnabled)
            {
                d3.attr("tooltipQA", tempXIdX, 1);
            }
        }
        
        // Reads the lat/lng tooltip position stored by getMetaDataJSON, so that method must have
        // run on this context first.
        if (ctx.getLatLngIdx() != -1) {
            int latlngIdx = (Integer) ctx.getFromContext(ZRJSChartConst.LATLNG_TOOLTIPCOL_IDX);
            d3.attr("tooltip",latlngIdx,1);
        }
        
        if (yToolTipD3 != null) {
            JSONArray yToolTipArr = (JSONArray) yToolTipD3.getFromRoot("tooltip");
            for (int ytool = 0; ytool < yToolTipArr.length(); ytool++) {
                d3.attr("tooltip", yToolTipArr.get(ytool), 1);
                if(qaEnabled) {
                    d3.attr("tooltipQA", yToolTipArr.get(ytool), 1);
                }
            }
        }
        
        if (clrIdx != -1) {
            int tempClrIdX = getCorrectionIdx(ctx, clrIdx, yStartIdx);
            // On pie charts, the colour index is sent as clr only when the first colour index came
            // from the UI, and it is never added to the tooltip there.
            if ((grpType != PIE) || ctx.isFirstClrIdxFromUI()){
                d3.attr("clr", tempClrIdX, 1);
            }
            if (grpType != PIE && isUniqueToolTipIdx(ctx, clrIdx, uniqueVCIs) ){
                d3.attr("tooltip", tempClrIdX, 1);
            }
            if (qaEnabled && ((grpType != PIE) || ctx.isFirstClrIdxFromUI())){
                d3.attr("tooltipQA", tempClrIdX, 1);
            }
        }
        final boolean isPie = grpType == PIE;
        // Text labels are skipped for pies on mobile phones. Map-pie charts take their label
        // column from JSMapCompUtil, and a result of -1 adds no label.
        if (textIdx != -1 && !(isPie && MobileDeviceUtil.isMobilePhone(ctx.getZDBRequest()))) {
            int tempTextIdX = getCorrectionIdx(ctx, textIdx, yStartIdx);
            if (ctx.isMapChart()) {
            tempTextIdX = (grpType == MAPPIE || grpType == MAPPIEBUBBLE) ? JSMapCompUtil.getValTxtColIdxForMapPie(ctx) : tempTextIdX;
                if (tempTextIdX != -1) {
                    d3.attr( "label", tempTextIdX, 1);
                }
            }
            if (isUniqueToolTipIdx(ctx, textIdx, uniqueVCIs)) {
                d3.attr("tooltip", tempTextIdX, 1);
            }
            if (qaEnabled)
            {
                d3.attr("tooltipQA", tempTextIdX, 1);
            }
        }
        else
        {
            // When there is no text column, packed-bubble charts with the bubble status set, and
            // heatmaps, may get data labels from their own label properties.
            if(subGrp == ZAChartTypes.ST_PACKEDBUBBLE && ctx.getPackBubbleStatus())
            {
                showPackedBubbleLabel(ctx, d3, xIdx, yId);
            }
            else if(grpType == HEATMAP)
            {
                showHeatMapLabel(ctx, d3);
            }
        }
        
        // The result is discarded. The call runs only so that the HUNDRED_PERCENT_CHART flag is
        // stored in context when it applies.
        isHundredPercentChart(ctx);  
        
        if(sizeIdx != -1) {
            int tempSizeIdX = getCorrectionIdx(ctx, sizeIdx, yStartIdx);
            // The size column is sent as z only for charts listed in CHARTS_WITH_SIZE, and for
            // combos whose sub-type mentions BUBBLE. It can still appear in the tooltip otherwise.
            if ((CHARTS_WITH_SIZE.contains(grpType)) || (grpType == COMBO && subGrpType.contains("BUBBLE"))){
                d3.attr("z", tempSizeIdX, 1);
                
            }
            if(isUniqueToolTipIdx(ctx, sizeIdx, uniqueVCIs)) {
                d3.attr("tooltip", tempSizeIdX, 1);
                
            }
            if (qaEnabled)
            {
                d3.attr("tooltipQA", tempSizeIdX, 1);
            }
        }
        if (grpIdx != null) {
            for(int toolY =0 ; toolY<grpIdx.length;toolY++){
                if(isUniqueToolTipIdx(ctx, grpIdx[toolY], uniqueVCIs)) {
                    int tempIdx = getCorrectionIdx(ctx, grpIdx[toolY], yStartIdx);
                    d3.attr("tooltip", tempIdx, 1);
                }
                if (qaEnabled)
                {
                    int tempIdx = getCorrectionIdx(ctx, grpIdx[toolY], yStartIdx);
                    d3.attr("tooltipQA", tempIdx, 1);
                }
            }
        }
        if(grpType == PIE)
        {
            // Adds the percent column stored by getMetaDataJSON both as percent and as the last
            // tooltip entry.
            int percentIdx = (int) ctx.getFromContext(ZRJSChartConst.PIE_PERCENT_COL_IDX);
            d3.attr("percent",percentIdx,1);
            d3.attr("tooltip",percentIdx,1);
            if (qaEnabled)
            {
                d3.attr("tooltipQA",percentIdx,1);
            }
        }
        
        if( ( grpType == BUBBLE && subGrp == ST_BUBBLEPIE ) || subGrpType.equals("CUSTOM_BUBBLEPIE") )
        {
            int tempIdx = (int) ctx.getFromContext(ZRJSChartConst.BUBBLEPIE_COL_IDX);
            if(!ctx.isMultipleY())
            {
                d3.attr("tooltip",tempIdx,1);
                if (qaEnabled)
                {
                    d3.attr("tooltipQA",tempIdx,1);
                }
            }
            else
            {
              // For multi-Y bubble pies, the tooltip is a two-element template. For example, Y
              // indexes {1,2} and column 5 give ["{{col(1)}}{{col(2)}}", "{{val(5)}}"].
              int yIdxs[] = ctx.getYIndexes();
              String str = ""; 
              for(int i = 0;i<yIdxs.length; i++)
              {                  
                  int yIdx = yIdxs[i];
                  str = str +  "{{col(" + yIdx + ")}}" ;
              }
              JSONArray subD3 = new JSONArray(); 
              subD3.put(str);
              subD3.put( "{{val(" + tempIdx+ ")}}" );
              d3.attr("tooltip",subD3,2);
              if (qaEnabled)
              {
                  d3.attr("tooltipQA",subD3,2);
              }
            }
        }
        else if( grpType == COMBO && subGrpType.contains("BUBBLEPIE") && !subGrpType.equals("CUSTOM_BUBBLEPIE") ) 
        {
            int tempIdx = (int) ctx.getFromContext(ZRJSChartConst.BUBBLEPIE_COL_IDX);
            d3.attr("tooltip",tempIdx,1);
            if (qaEnabled)
            {
                d3.attr("tooltipQA",tempIdx,1);
            }
        }
        
    }
    
    /**
     * True only for stacked bar or stacked area charts whose Y instance has column 11 equal to 9
     * and a ZAViewColFunc row with COLORAXIS in column 5. In that case it also stores
     * HUNDRED_PERCENT_CHART in the context.
     */
    public static boolean isHundredPercentChart(ChartContext ctx) throws Exception
    {
        boolean isHundredPercent =  false;
        int grpType = ctx.getGraphType();
        int yId = ctx.getYIdx();
        if(grpType == STACKED_BAR || grpType == STACKED_AREA) {
            Row vRow = ctx.getInstanceByIndex(yId);
            int showValAs = (int) vRow.get(11);
            Row vcInstfunc = (Row)ctx.config.getRow("ZAViewColFunc", vRow);
            Object baseFieldPos = null;
            if (vcInstfunc != null) {
                
                baseFieldPos = vcInstfunc.get(5);
            }
            if((showValAs == 9) && ("COLORAXIS".equals(baseFieldPos))) {
                ctx.addInContext(ZRJSChartConst.HUNDRED_PERCENT_CHART, true);
                isHundredPercent =  true;
            }
        }
          
        return isHundredPercent;
    }
    
    /**
     * Builds a signature from columns 3, 4, 5, 6, 11 and 17 of the instance plus its function
     * row's columns 3 to 5, where a missing function row appends null. The first call for a
     * signature records it and returns true, and later calls with an equal signature return false.
     * Call order therefore decides which index keeps the tooltip.
     */
    public static boolean isUniqueToolTipIdx ( ChartContext ctx, int idx, ArrayList<String> uniqueVCIs ) throws DataAccessException{
       boolean isUniqueRow =  false;
       Row vciRow = ctx.getInstanceByIndex(idx);
       Row vcInstfunc = (Row)ctx.config.getRow("ZAViewColFunc", vciRow); 
       Object baseField = null;
       Object baseFieldFun = null;
       Object baseFieldPos = null;
       if(vcInstfunc != null) {
           baseField = vcInstfunc.get(3);
           baseFieldFun = vcInstfunc.get(4);
           baseFieldPos = vcInstfunc.get(5);
       }
       StringBuilder str = new StringBuilder();
       str.append(vciRow.get(3));
       str.append(vciRow.get(4));
       str.append(vciRow.get(5));
       str.append(vciRow.get(6));
       str.append(vciRow.get(11));
       str.append(baseField);
       str.append(baseFieldFun);
       str.append(baseFieldPos);
       str.append(vciRow.get(17));
       String vciString = str.toString();
       if (!uniqueVCIs.contains(vciString)) {
           uniqueVCIs.add(vciString);
           isUniqueRow = true;
       }
       return isUniqueRow;
    }
    
    private static void showPackedBubbleLabel( ChartContext ctx, JSOND3 d3, int xIdx, int yIdx) throws Exception
    {
        int labelProp = ctx.getPropContext().getPackedBubbleLabelProp();
        
        // Label mode 1 shows the x value followed either by the size value (one axis) or by each Y
        // value. For example, x 0 and Y {1,2} give ["{{val(0)}}","{{val(1)}}","{{val(2)}}"].
        if(labelProp == 1)
        {
            JSONArray dataLbl = new JSONArray();
            dataLbl.put( "{{val("+ xIdx +")}}");
            
            int[] yIdxs = ctx.isMultipleY() ? ctx.getYIndexes() : new int[] {yIdx};
            
            if(ctx.getAxisCount() == 1){
                dataLbl.put("{{val(" + ctx.getSizeIdx() + ")}}");
            }
            else{
                for(int yId : yIdxs) {
                    dataLbl.put( "{{val("+ yId +")}}" );
                }
            }
            d3.selectFromRoot("chart","plot","plotoptions","packedbubble","datalabels").attr("show", true)
                                            .attr("showAs", dataLbl);
            
            setDataLabelFont(ctx, d3);
        }
    }
    
    private static void showHeatMapLabel( ChartContext ctx, JSOND3 d3) throws Exception {
        int labelProp = ctx.getPropContext().getHeatMapLabelProp();

        // Label mode 1 labels each cell with the first colour column and applies the data-label
        // font under heatmap.datalabels.
        if (labelProp == 1) {
            d3.attr("label", ctx.getFirstClrIdx(), 1);
            d3.selectFromRoot("chart", "plot", "plotoptions", "heatmap", "datalabels");
            setDataLabelFont(ctx, d3);
        }
    }

    private static void setDataLabelFont( ChartContext ctx, JSOND3 d3) throws Exception
    {
        ctx.getPropContext().getDataLabelFontProps(d3, false);
        // Re-selects metadata.axes after the font properties are written, because
        // getMetaDataAxisJSON keeps adding axis attributes through the same builder afterwards.
        d3.selectFromRoot("metadata","axes");
    }

    /**
     * Returns, for grouping fields that appear only off the category and colour axes, a key made
     * of the column ID, the operation and the range size when present, mapped to the first index
     * seen. For example, ID 42, DISCRETE and range 10 give 42DISCRETE10.
     */
    public static Map getGroupByJSON (ChartContext ctx,JSOND3 d3, boolean isHorizontal) throws Exception{
        Map<String,Integer> catClrMap = new HashMap<String,Integer>();
        Map<String,Integer> otherMap = new HashMap<String,Integer>();
        Row allRows[]= ctx.getAllInstanceByIndex();
        int catAxis = isHorizontal ? YAXIS : XAXIS;
        for (Row row : allRows) {
            ZAOperation oprInst = ctx.getZAOperation(row);
            int aot = oprInst.getAddOnType();
            String opr = oprInst.getOperation();
            if (aot == CATEGORICAL || aot == ABSDATECATEGORICAL || (aot == ZADataConstants.NUMBER && (opr.equals("DISCRETE") ||
                    opr.equals("MEACATEGORY") || opr.equals("CONTINUOUS"))) ){
                Object colId = row.get("COLUMN_ID");
                String oper = (String) row.get("OPERATION");
                String key = colId+oper;
                Row rangeRow = ctx.getZAConfig().getRow("ZARange",row);
                if (rangeRow != null) {
                    Number size = (Number) rangeRow.get(2);
                    key = key+size.toString();
                }
                int viewType = row.get("VIEWTYPE").hashCode();
                int idx = ctx.getIndexByInstance(row);
                // Continuous numeric grouping on the colour axis counts as an other-axis field,
                // not as a category or colour field.
                boolean isCatorClr = viewType == catAxis || (viewType == COLORAXIS && !((aot == ZADataConstants.NUMBER) && (opr.equals("CONTINUOUS"))));
                if (isCatorClr && !catClrMap.containsKey(key)) {
                    catClrMap.put(key,idx);
                } else if (!isCatorClr && !otherMap.containsKey(key)) {
                    otherMap.put(key,idx);
                }
            }
        }
        // Keys already used on the category or colour axis are removed, so the result holds only
        // groupings not shown there.
        for (String objKey:catClrMap.keySet()) {
           otherMap.remove(objKey);
        }
        return otherMap;
    }  
    
    public static void getWidgetMetaDataAxisJSON( ChartContext ctx, JSOND3 d3) throws JSONException
    {
        d3.selectFromRoot("metadata", "axes");
        d3.attr("x", 0, 1);
        d3.attr("y", asJSONArray(new int[]{0}), 2);
    }
    
    /**
     * Sets plot options by sub-type. Semi pies and rings get half-circle angles of -1.57 to 1.57
     * with max radius 350. Rings get a 65% inner radius. Splines use monotone mode, and step lines
     * use step-after mode without markers.
     */
    public static void setRelatedSubGraphTypeJSON( ChartContext ctx, JSOND3 d3) throws Exception
    {
        
        int grpType = ctx.getGraphType();
        String subGrpType = ctx.getSubGraphType();
        int hashCode = subGrpType.hashCode();
        boolean isLineSpline = hashCode == ST_SPLINE || hashCode == ST_SPLINEWPOINT;
        boolean isAreaSpline = hashCode == ST_SPLINEAREA || hashCode == ST_SPLINEAREAWPOINT || hashCode == ST_STKSPLINEAREA || hashCode == ST_STKSPLINEAREAWPOINT;
        boolean isStep = hashCode == ST_STEP;
        
        d3.selectFromRoot("chart","plot","plotoptions");
        
        if (grpType == PIE && hashCode != ST_FUNNEL){
            boolean isSemi = hashCode == ST_SEMIPIE || hashCode == ST_SEMIRING;
            boolean isRing = hashCode == ST_RING || hashCode == ST_SEMIRING;
            d3.select("pie");
            if (isSemi){
                d3.attr("startAngle","-1.57")
                  .attr("endAngle","1.57")
                  .attr("maxRadius",350);
            }
            if (isRing) {
                d3.attr("innerRadius","65%");
            }
        }
        else if (isLineSpline){
            d3.select("line").attr("mode","monotone");
        }
        else if (isAreaSpline) {
            d3.select("area").attr("mode", "monotone");
        }
        else if(isStep){
            d3.select("line").attr("mode","step-after");
            d3.select("marker").attr("enabled",false);
        }
              
        d3.selectFromRoot("chart", "plot", "plotoptions");
        if ((grpType == LINE)) {
            // Line markers are disabled for the ST_WPOINT and ST_SPLINEWPOINT sub-types. Area
            // markers are enabled only for the listed point sub-types.
            boolean withOutPoints = hashCode == ST_WPOINT || hashCode == ST_SPLINEWPOINT;
            d3.select("line", "marker").attr("enabled",!withOutPoints);
        }
        else if( (grpType == AREA || grpType == STACKED_AREA) ){
            boolean withPoints = hashCode == ST_POINT || hashCode == ST_SPLINEAREAWPOINT || hashCode == ST_STKSPLINEAREAWPOINT;
            d3.select("area", "marker").attr("enabled",withPoints);
        }
        else if (grpType == COMBO) {
            // Combos read chart.isLineMarker and chart.isAreaMarker string properties, where
            // column 2 is the key and column 3 the value. A missing property means the markers
            // stay enabled.
            Row lmRow = ctx.getZAConfig().getRow("ZAStringProp",new Criteria(new Column("ZAStringProp",2),"chart.isLineMarker",0));
            boolean lineMarker = lmRow != null ? Boolean.parseBoolean((String)lmRow.get(3)) : true;
            Row amRow = ctx.getZAConfig().getRow("ZAStringProp",new Criteria(new Column("ZAStringProp",2),"chart.isAreaMarker",0));
            boolean areaMarker = amRow != null ? Boolean.parseBoolean((String)amRow.get(3)) : true;
            if(!lineMarker) {
                d3.selectFromRoot("chart", "plot", "plotoptions", "line", "marker").attr("enabled",false);
            }
            if(!areaMarker) {
                d3.selectFromRoot("chart", "plot", "plotoptions", "area", "marker").attr("enabled",false);
            }
        }
        
        // The ST_WFILL sub-type sets the web fill opacity to 0.
        if(hashCode == ST_WFILL) {
            d3.select("web").attr("fillOpacity", 0);
        }
            
    }

    /**
     * Looks up the series colour first by the key itself and then by its string form, returning
     * the low 24 RGB bits as six hex digits. For example, pure red gives #ff0000. A null series
     * name gives #737373, and a missing entry gives null.
     */
    public static String getLegendColorHexForCat(Map legMap, Object seriesName) {
        if(seriesName != null ){
            if(legMap.containsKey(seriesName)) {
                Color legClr = (Color)legMap.get(seriesName);
                return "#"+String.format("%06x",(legClr.getRGB() & 0xFFFFFF));
            }
            else if(legMap.containsKey(seriesName.toString())){
                Color legClr = (Color)legMap.get(seriesName.toString());
                return "#"+String.format("%06x",(legClr.getRGB() & 0xFFFFFF));
            }
        }
        else{
            return "#737373";
        }
        return null;
    }  

    /**
     * Places a "forecast" object at the root of d3 holding what is needed to plot the forecast
     * and confidence series atop the data, or an error message when forecasting is not possible.
     * <p/>
     * Forecast series and confidence series are identified by the position at which they would be
     * placed in the series[] array.
     * @param d3 JSON directed object
     * @param ctx chart context
     * @param req request
     * @param isJSMultiYCategoryComponent whether the y indexes are used in their plain order
     */
    @SuppressWarnings("unchecked")
    public static void addForecastMetaInfo(JSOND3 d3, ChartContext ctx, ZDBRequest req, boolean isJSMultiYCategoryComponent) throws Exception {
        JSONObject forecastJSON = new JSONObject();
        // Series positions are indexes into yIdxs. The plain Y order is used for multi-Y category
        // components; otherwise each measure is followed by its forecast and lower-confidence
        // columns.
        List<Integer> yIdxs = isJSMultiYCategoryComponent ? Arrays.stream(ctx.getYIndexes()).boxed().collect(Collectors.toList()) : getYIdxsOrderingForSeriesData(ctx);
        ZADataProvider dataProvider = ctx.getDataProvider();
        ZRForecaster.ForecastMetaResult forecastMetaResult = dataProvider.getForecastMetaResult();

        boolean canForecast = ZRForecaster.canForecast(dataProvider, ctx);
        JSONObject primary = new JSONObject();
        forecastJSON.put("primary", primary);
        // When forecasting is not possible, each applicable check overwrites errorMsg, so the last
        // one wins, in this order: per-cell threshold, measure filter, windowing, bubble combo.
        // The forecast object is attached only if a non-empty message remains.
        if (!canForecast){
            if(forecastMetaResult.getForecastInputSize()>0 && ZRForecaster.isPerCellThresholdEnabled(ctx.getZAConfig())) {
                String errorMsg = I18NAPI.get(req).f("zrpt.chartview.forecast.cannot_forecast_due_to_percell");
                primary.put("errorMsg", errorMsg);
            }
            if(forecastMetaResult.getForecastInputSize()>0 && ZRForecaster.isMeasureFiltersApplied(ctx)) {
                String errorMsg = I18NAPI.get(req).f("zrpt.chartview.forecast.cannot_forecast_due_to_measure_filter");
                primary.put("errorMsg", errorMsg);
            }
            Collection<String> colNamesWithWindowing = new LinkedList<>();
            for(Map.Entry<Integer, ZRForecaster.ForecastInput> entry : forecastMetaResult.getForecastInputMap().entrySet()){
                int measureIdx = entry.getKey();
                ZAFieldInstance measure = dataProvider.fieldIns[measureIdx];
                if(ZADataProcessor.isWindowingApplied(measure)){
                    colNamesWithWindowing.add(measure.getDisplayName());
                }
            }
            if(!colNamesWithWindowing.isEmpty()) {
                // The list's string form is stripped of its brackets. For example, [Sales, Cost]
                // becomes Sales, Cost.
                String names = colNamesWithWindowing.toString();
                names = names.substring(1, names.length()-1);
                String errorMsg = I18NAPI.get(req).f("zrpt.chartview.forecast.cannot_forecast_due_to_windowing", names);
                primary.put("errorMsg", errorMsg);
            }
            if(forecastMetaResult.getForecastInputSize()>0 && ctx.getGraphType()== COMBO && ctx.getSubGraphType().contains("BUBBLE")) {
                String errorMsg = I18NAPI.get(req).f("zrpt.chartview.forecast.bubbleNoForecast");
                primary.put("errorMsg", errorMsg);
            }
            String errorMsg = primary.has("errorMsg") ? primary.getString("errorMsg") : null;
            if(!Objects.isNull(errorMsg) && !errorMsg.isEmpty()) {
            d3.selectRoot().attr("forecast", forecastJSON); 
            }
            return;
        }

        Collection<String> instKeysThatCanBeForecast = new LinkedList<>();
        Collection<String> instKeysThatHaveBeenForecast = new LinkedList<>();

        // Sorts each forecastable measure's instance key into the already-forecast list when a
        // forecast input exists for it, and into the can-be-forecast list otherwise.
        for(ZAFieldInstance measure : ZRForecaster.getMeasureColsWhichCanBeForecast(dataProvider)){
            int measureIdx = dataProvider.getIndex(measure);
            String order = ZDBAnalysisUtil.generateKey(ctx.getInstanceByIndex(measureIdx));
            String instKey = ZDBAnalysisUtil.getVCIInstRefKey(ctx.getVCInstMapFromRequest(), order);

            if(forecastMetaResult.getForecastInput(measureIdx)!=null){
                instKeysThatHaveBeenForecast.add(instKey);
            } else {
                instKeysThatCanBeForecast.add(instKey);
            }
        }
        int timeAxisIdx = dataProvider.getIndex(ZRForecaster.getTimeAxis(dataProvider));
        String timeAxisOrderKey  = ZDBAnalysisUtil.generateKey(dataProvider.metaRow[timeAxisIdx]);
        String timeAxisInstKey = ZDBAnalysisUtil.getVCIInstRefKey(ctx.getVCInstMapFromRequest(), timeAxisOrderKey);
        StringBuilder errorMsg = new StringBuilder();
        // Appends the messages for each kind of failed measure in a fixed order. errorMsg is set
        // only when at least one applies.
        errorMsg.append(MLUtils.getErrorMsg(forecastMetaResult.getMeasuresWithIgnoreLastNPtsGreaterThanDataPts(), "zrpt.chartview.forecast.cannot_forecast_due_to_ignore_pts_grt_data_pts", req));
        errorMsg.append(MLUtils.getErrorMsg(forecastMetaResult.getMeasuresWithNoData(), "zrpt.chartview.forecast.cannot_forecast_due_to_no_data", req));
        errorMsg.append(MLUtils.getErrorMsg(forecastMetaResult.getMeasuresThatCantBeForecastDueZRConstraints(), "zrpt.chartview.forecast.cannot_forecast_due_to_windowing", req));
        errorMsg.append(MLUtils.getErrorMsg(forecastMetaResult.getMeasuresWithoutMinDataPoints(), "zrpt.chartview.forecast.cannot_forecast_due_to_min_data", req));
        errorMsg.append(MLUtils.getErrorMsg(forecastMetaResult.getMeasuresThatCantBeForecastByZLabs(), "zrpt.chartview.forecast.cannot_forecast_due_to_data", req));
        errorMsg.append(MLUtils.getErrorMsg(forecastMetaResult.getMeasuresWithHighMissingValuePercent(), "zrpt.chartview.forecast.cannot_forecast_due_to_high_missing_values", req));

        if(errorMsg.length()>0) {
            primary.put("errorMsg",errorMsg);
        }

        primary.put("timeAxisInstKey", timeAxisInstKey);
        primary.put("instKeysThatCanBeForecast",instKeysThatCanBeForecast);
        primary.put("instKeysThatHaveBeenForecast",instKeysThatHaveBeenForecast);
        
        d3.selectRoot().attr("forecast", forecastJSON); 

        // The secondary position maps are added only when a forecast was actually produced.
        // Otherwise the object carries only the primary keys and lists.
        if(!forecastMetaResult.hasForecast()){
            return;
        }
        JSONObject secondary = new JSONObject();
        forecastJSON.put("secondary", secondary);

        // positions are indexed based on the series[] array
        Map<Integer,Integer> parentSeriesPositionToForecastSeriesPosition = new HashMap<>();
        forecastMetaResult.getMeasureIdxToForecastIdx().forEach((parentColIdx, forecastColIdx)->{
            // Converts column indexes to series positions. For example, with yIdxs [1,4,5,2] and
            // measure 1 forecast into column 4, the entry is 0 to 1. An index missing from yIdxs
            // maps to -1.
            Integer i = parentSeriesPositionToForecastSeriesPosition.put(yIdxs.indexOf(parentColIdx), yIdxs.indexOf(forecastColIdx));
        });

        Map<Integer,Integer> parentSeriesPositionToForecastConfidenceSeriesPosition = new HashMap<>();
        forecastMetaResult.getMeasureIdxToLowerLimitConfidenceIdx().forEach((parentColIdx, confidenceColIdx)->{
            Integer i = parentSeriesPositionToForecastConfidenceSeriesPosition.put(yIdxs.indexOf(parentColIdx), yIdxs.indexOf(confidenceColIdx));
        });

        Collection<Integer> derivedSeriesIdxWithPriorDataPointToForecast = forecastMetaResult.getMeasureIdxsWithPriorDataPointToForecast().stream().mapToInt(yIdxs::indexOf).boxed()
                .collect(Collectors.toCollection(LinkedList::new));

        secondary.put("parentSeriesPositionToForecastSeriesPosition", parentSeriesPositionToForecastSeriesPosition);
        secondary.put("parentSeriesPositionToForecastConfidenceSeriesPosition", parentSeriesPositionToForecastConfidenceSeriesPosition);
        secondary.put("derivedSeriesIdxWithPriorDataPointToForecast", derivedSeriesIdxWithPriorDataPointToForecast);
    }
    /**
     * Lists the non-derived Y indexes in their original order, each followed by its forecast
     * column and then its lower-limit confidence column when present. For example, Y [1,2,4,5]
     * with 4 as the forecast and 5 as the lower limit of 1 gives [1,4,5,2]. Upper-limit columns
     * are not re-added; the initial capacity subtracts their count.
     */
    public static List<Integer> getYIdxsOrderingForSeriesData(ChartContext ctx) {
        ZADataProvider dataProvider = ctx.getDataProvider();
        ZRForecaster.ForecastMetaResult forecastMetaResult = dataProvider.getForecastMetaResult();        
        Map<Integer, Integer> derivedForecastColIdxToParentColIdx = forecastMetaResult.getDerivedColIdxToMeasureIdx(); 
        List<Integer> nonDerivedYIdxs = Arrays.stream(ctx.getYIndexes()).filter(yIdx -> !derivedForecastColIdxToParentColIdx.containsKey(yIdx)).boxed().collect(Collectors.toList());        
        List<Integer> allYIdxs = new ArrayList<>( ctx.getYIndexes().length - forecastMetaResult.getMeasureIdxToUpperLimitConfidenceIdx().size());
        for(Integer yIdx : nonDerivedYIdxs) {
            allYIdxs.add(yIdx);
            Integer fIdx = forecastMetaResult.getMeasureIdxToForecastIdx().get(yIdx);
            if(fIdx!=null)
                allYIdxs.add(fIdx);
            Integer cIdx = forecastMetaResult.getMeasureIdxToLowerLimitConfidenceIdx().get(yIdx);
            if(cIdx !=null){
                allYIdxs.add(cIdx);
            }
        }
        return allYIdxs;
    }


}
