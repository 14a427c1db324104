/*
 * Turns filter values, date and number range codes and column metadata into display-ready data for
 * charts and filters, and builds the per-column view column arrays that the formatting calls read.
 * Filter lists come back as ZAFilterData whose jump is 1 for plain values or 2 for alternating
 * value and display pairs, with display text produced through ZDBSheetFormat.formatChartData. View
 * column arrays are either taken from a field instance or built from a metadata TableModel row and
 * cached per request by column id and op code, after which their subtype slots are rewritten from
 * lazily loaded static subtype tables. addViewColForZAVC must run before the index-based
 * formatByType and formatByCustomFormat, which read the list it stores under context key 502.
 * Legend colours come from a palette, indexed by a counter kept on the ChartContext.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportConstants;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.column.ZAColumnFieldInstance;
import com.adventnet.zoho.za.filter.PredefinedFilters;
import com.adventnet.zoho.za.filter.ZAFilterData;
import com.adventnet.zoho.za.filter.ZAFilterInput;
import com.adventnet.zoho.za.operation.NumericOperation;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.sheet.ZASQLQueryConstants;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.visualization.chart.data.MultipleKey;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.awt.Paint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import org.json.JSONArray;

/**
 * Holds only static helpers; implementing the constant interfaces lets the code use names such as
 * COUNT, TIMESTAMP and ILLEGAL_NUMBER without qualification.
 */
public class ZAUIUtil implements ZAConstants,SQLQueryColConstants,ZASQLQueryConstants,ZAAxisConstants,ZAFilterConstants,ZAErrorCodes,ZDBImportConstants{
    
    

    private static Logger logger = Logger.getLogger(ZAUIUtil.class.getName());

    /**
     * Reads the filter subtype from the request's SUBTYPE parameter, defaulting to 1, and returns
     * only the data list, so the caller does not get the jump value.
     */
    public static List formatNumberFilterList(List filterList, ChartContext ctx, ZAFieldInstance fieldIns)throws Exception{
        ZDBRequest req = ctx.getZDBRequest();
        int filterType = (int) req.getLongParam("SUBTYPE", 1L);
        ZAFilterData fd = formatNumberFilterList(filterList, ctx, fieldIns, filterType);
        return fd.getDataList();
    }

    /**
     * Same formatting, with the subtype taken from the filter input, which is also attached to the
     * result.
     */
    public static ZAFilterData formatNumberFilterList(List filterList, ZAFilterInput fi)throws Exception{
        ChartContext ctx = fi.getChartContext();
        int filterType = fi.getSubTypecode();
        ZAFilterData fd = formatNumberFilterList(filterList, ctx, fi.getFieldInstance(), filterType);
        fd.setFilterInput(fi);
        return fd;
    }

    /**
     * For COUNT or NUMBER add-on fields, subtype 1 pairs plain values with display text for the
     * listed op types, and subtype 2 pairs range codes with their display text. Boolean ops are
     * paired through ZAVMFilterDataUtil. Every other case returns the list unchanged with jump 1.
     */
    public static ZAFilterData formatNumberFilterList(List filterList, ChartContext ctx, ZAFieldInstance fieldIns, int filterType)throws Exception{
        int addOnType = fieldIns.getZAOperation().getAddOnType();
        int opCode=fieldIns.getZAOperation().getOpCode();
        ZDBRequest req = ctx.getZDBRequest();
        // The op code is remapped for the filter subtype before its type is looked up; the
        // remapped code must have an entry in OPERATION_VS_TYPE_MAP, since unboxing a missing
        // entry throws NullPointerException.
        opCode = ZAFilterUtil.getNumericFilterOpCode(opCode,filterType);
        int opType = OPERATION_VS_TYPE_MAP.get(opCode);
        if(opCode==COUNT || addOnType == NUMBER){
            if(filterType == 1){
              switch(opType){
                       case 13:
                       case 14:
                       case 15:
                       case 16:
                       case 17:
                       case 18:
                       case 19:
                       case 23:
                       {
                           // Records on the request that this list is paired. A null value becomes
                           // the --NULL-- marker with display text Unknown, and other values are
                           // turned into strings before formatting, so [5, null] yields ["5",
                           // formatted "5", "--NULL--", "Unknown"].
                           req.setAttribute("JUMP", 2);
                           List newFilterList = new ArrayList();
                           for (Object value : filterList) {
                               String displayVal = null;
                               if (value == null) {
                                value = "--NULL--";
                                displayVal = "Unknown";
                               }
                               else {
                                value = value.toString();
                                displayVal = formatByType(value, ctx, fieldIns, opCode);
                               }
                               newFilterList.add(value);
                               newFilterList.add(displayVal);
                           }

                           return new ZAFilterData(newFilterList, 2);
                       }
                       // Op type 20 keeps the raw values unpaired; op types not listed here fall
                       // through to the final return, which is also unpaired.
                       case 20:
                           return new ZAFilterData(filterList, 1);

               }
            }else if(filterType == 2){
                // Subtype 2 treats each value as a range code and pairs it with its display text,
                // which is null when getNumberRangeDisplayVal does not recognise the code.
                List newFilterList = new ArrayList();
                for (String value : (List<String>)filterList) {
                    String displayVal = getNumberRangeDisplayVal(value, ctx,fieldIns);
                    newFilterList.add(value);
                    newFilterList.add(displayVal);
                }

                    return new ZAFilterData(newFilterList, 2);
                }
            }
            else if(OperationUtil.isBoolean(fieldIns.getZAOperation().getOpCode())){
                List<JSONArray> valList = ZAVMFilterDataUtil.getFormattedBooleanList(req, filterList, ctx,false);
                List resultList = new ArrayList();
                valList.stream().forEach(x -> {
                        try {
                                resultList.add(x.get(0));
                                resultList.add(x.get(1));
                        }
                        catch (Exception e) {
                                throw new RuntimeException(e);
                        }
                });
                return new ZAFilterData(resultList,2);
            }
        return new ZAFilterData(filterList,1);
    }

    /**
     * Turns a date range code into display text. "B from-to" becomes both ends formatted and
     * joined with " to ", "L date" and "U date" become the localized to and from messages, and any
     * other leading letter raises ILLEGAL_DT_RANGE. Dates are parsed with the shared date-time or
     * date pattern, chosen by includeTime. An empty val throws from charAt.
     */
    public static String getDtRangeDisplayVal(String val,  ChartContext ctx, ZAFieldInstance fieldIns, boolean includeTime)throws Exception{
        ZAColumnFieldInstance colIns = (ZAColumnFieldInstance)fieldIns;
        ZDBRequest req = ctx.getZDBRequest();

        // The view column comes from the per-request cache keyed by the first column id and
        // TIMESTAMP, so repeated calls for the same column reuse one built array.
        Long colId = (Long)fieldIns.getColDetails().get(0)[0];
        Object [] viewColDet = getViewColRow(colId, TIMESTAMP, ctx);
        if(val.charAt(0)=='B'){
            val = val.replaceAll("B ", "");
            // After the prefix is removed, the range is split at the first '-', and both halves
            // are trimmed before parsing.
            int index = val.indexOf("-");
            String fromVal = val.substring(0, index).trim();
            String toVal = (val.substring(index+1)).trim();
            ThreadLocal<SimpleDateFormat> dateFormat = includeTime?DATETIME_FORMAT:DATE_FORMAT;
            Date fromDate = dateFormat.get().parse(fromVal);
            Date toDate = dateFormat.get().parse(toVal);
            String fromDtStr = ZDBSheetFormat.formatChartData(fromDate, viewColDet, TIMESTAMP, ctx);
            String toDtStr = ZDBSheetFormat.formatChartData(toDate, viewColDet, TIMESTAMP, ctx);
            return fromDtStr+" to "+toDtStr;
        }else if(val.charAt(0) == 'L'){
            val = val.replaceAll("L ", "");
            val = val.trim();
            ThreadLocal<SimpleDateFormat> dateFormat = includeTime?DATETIME_FORMAT:DATE_FORMAT;
            Date endDate = dateFormat.get().parse(val);
            String toDtStr = ZDBSheetFormat.formatChartData(endDate, viewColDet, TIMESTAMP, ctx);
            return I18NAPI.get(req).f("zrpt.common.customrange.js.to",toDtStr);
        }
        else if(val.charAt(0) == 'U'){
            val = val.replaceAll("U ", "");
            val = val.trim();
            ThreadLocal<SimpleDateFormat> dateFormat = includeTime?DATETIME_FORMAT:DATE_FORMAT;
            Date startDate = dateFormat.get().parse(val);
            String fromDtStr = ZDBSheetFormat.formatChartData(startDate, viewColDet, TIMESTAMP, ctx);
            return I18NAPI.get(req).f("zrpt.common.customrange.js.from",fromDtStr);
        }
        else
            throw new ZDBException(ILLEGAL_DT_RANGE, new Object[]{val}, null);
    }

    /**
     * Turns a numeric range code into display text: the first character picks the form, and the
     * number or numbers after it are formatted with the field's view column under the op code
     * remapped for subtype 2.
     */
    public static String getNumberRangeDisplayVal(String val, ChartContext ctx, ZAFieldInstance fieldIns)throws Exception{
        ZDBRequest req = ctx.getZDBRequest();
        int opCode = fieldIns.getZAOperation().getOpCode();
        String displayVal = null;
        char valChar =  val.charAt(0);
        // The code letter must be followed by a space; otherwise, and for any letter not handled
        // below, the result is null. A string shorter than two characters throws from charAt.
        char emptyChar =  val.charAt(1);
        if (emptyChar!=' ') {
            return null;
        }
        opCode=ZAFilterUtil.getNumericFilterOpCode(opCode,2);
        switch (valChar) {
            case 'B': {
                // "B" splits at the first ':', so "B 10:20" gives from "10" and to "20", each
                // formatted and joined with " to ".
                displayVal = val.replaceAll("B ", "");
                int idx = displayVal.indexOf(":");
                String fromVal = displayVal.substring(0, idx).trim();
                String toVal = (displayVal.substring(idx+1)).trim();
                displayVal = formatByType(fromVal, ctx, fieldIns, opCode)+" to "+formatByType(toVal, ctx, fieldIns, opCode);
                break;
            }
            case 'G':
                {
                    int pos = ZAFilterUtil.skipWhiteSpace( val, 1);
                    StringBuilder sbf = new StringBuilder();
                    pos = ZAFilterUtil.parseAndAppendInt( sbf, val , pos );
                    String valStr = sbf.toString();
                    Double numValue = Double.parseDouble(valStr);
                    displayVal=I18NAPI.get(req).f("zrpt.za.analysis.above",formatByType(numValue, ctx, fieldIns, opCode));
                    break;
                }
                case 'U':
                {
                    int pos = ZAFilterUtil.skipWhiteSpace( val, 1);
                    StringBuilder sbf = new StringBuilder();
                    pos = ZAFilterUtil.parseAndAppendInt( sbf, val , pos );
                    String valStr = sbf.toString();
                    Double numValue = Double.parseDouble(valStr);
                    displayVal=I18NAPI.get(req).f("zrpt.za.analysis.and_above",formatByType(numValue, ctx, fieldIns, opCode));
                    break;
                }
            case 'L':
                    {
                        int pos = ZAFilterUtil.skipWhiteSpace( val, 1);
                        StringBuilder sbf = new StringBuilder();
                        pos = ZAFilterUtil.parseAndAppendInt( sbf, val, pos );
                        String valStr = sbf.toString();
                        Double numValue = Double.parseDouble(valStr);
                        displayVal=I18NAPI.get(req).f("zrpt.common.customrange.js.below",formatByType(numValue, ctx, fieldIns, opCode));
                        break;
                    }
                    case 'E':
                    {
                        int pos = ZAFilterUtil.skipWhiteSpace( val, 1);
                        StringBuilder sbf = new StringBuilder();
                        pos = ZAFilterUtil.parseAndAppendInt( sbf, val, pos );
                        String valStr = sbf.toString();
                        Double numValue = Double.parseDouble(valStr);
                        displayVal=formatByType(numValue, ctx, fieldIns, opCode);
                        break;
                    }
            case 'I':
                    {
                        int pos = ZAFilterUtil.skipWhiteSpace( val, 1);
                        StringBuilder sbf = new StringBuilder();
                        pos = ZAFilterUtil.parseAndAppendInt( sbf, val , pos );
                        String valStr = sbf.toString();
                        Double numValue = Double.parseDouble(valStr);
                        displayVal=I18NAPI.get(req).f("zrpt.za.analysis.and_below",formatByType(numValue, ctx, fieldIns, opCode));
                        break;
                    }
            default:
                    {
                        return null;
                    }
        }
        return displayVal;
    }

    /**
     * Pairs absolute date categorical filter values with display text, choosing the stored value
     * form by op type. The returned ZAFilterData carries the filter input and the jump.
     */
    public static ZAFilterData formatDateAVFilterList(List filterList, ZAFieldInstance fieldIns, ChartContext ctx, ZAFilterInput fi)throws Exception{
        int jump = 1;
        Object[] viewColDet = fieldIns.getViewCol();
        int addOnType = fieldIns.getZAOperation().getAddOnType();
        int opCode=fieldIns.getZAOperation().getOpCode();
        boolean containsNull = false;
        int opType = OPERATION_VS_TYPE_MAP.get(opCode);
        // Only absolute date categorical fields are reformatted; any other field returns its list
        // as given, with jump 1.
        if(addOnType == ABSDATECATEGORICAL){
            // List.remove(Object) drops only the first null, and it changes the caller's list. The
            // null is added back at the end after formatting, once for an unpaired list and twice
            // (value and display) for a paired one.
            if(filterList.contains(null)){
                containsNull = true;
                filterList.remove(null);
            }
            // An op type not matched below leaves the list unchanged and the jump at 1, with only
            // the null moved to the end.
            switch(opType){
                case 1:
                case 3:
                case 5:
                case 8:
                case 9:
                case 10:
                {
                    jump = 2;
                    //Format And Add Custom Seasonal Value
                    List<String> list = PredefinedFilters.SEASONAL_DT_MAP.get(opCode).getI18Ned(ctx.getZDBRequest());
                    List fetchedVals = filterList;
                    //Temp List For Formatting
                    filterList = new ArrayList(fetchedVals.size()*2+1);
                    for (Iterator iterator = fetchedVals.iterator(); iterator.hasNext();) {
                        ZAOperation zaopr = fieldIns.getZAOperation();
                        String val = iterator.next().toString();
                        //Legend values in filters differ from the SQL values
                        String crVal = zaopr.getLegendFilterVal(val);
                        int pos = list.indexOf(crVal);
                        Object filterVal=null;
                        Object dispVal=null;
                        try {
                                filterVal = list.get(pos);
                                dispVal = list.get(pos+1);
                        }
                        catch(ArrayIndexOutOfBoundsException ex) {
                                RequestLogUtil.addToAddtnlLogParams(ctx.getZDBRequest(), "Extra Params :"+list+"_____val :"+val);
                                throw ex;
                        }
                        filterList.add(filterVal);
                        filterList.add(dispVal);
                    }
                    break;
                }
                case 2:
                {
                    // Each value is stored as its string form, paired with its chart-formatted
                    // text.
                    jump = 2;
                    List dbValues = filterList;
                    filterList = new ArrayList(dbValues.size()*2+1);
                    for(Iterator<String> iterator = dbValues.iterator();iterator.hasNext();){
                        String modelVal = String.valueOf(iterator.next());
                        filterList.add(modelVal);
                        filterList.add(ZDBSheetFormat.formatChartData(modelVal, viewColDet, opCode, ctx));
                    }
                    break;
                }
                case 4:
                {
                    jump = 2;
                    List dbValues = filterList;
                    filterList = new ArrayList(dbValues.size()*2+1);
                    for(Iterator<String> iterator = dbValues.iterator();iterator.hasNext();){
                        String modelVal = String.valueOf(iterator.next());
                        filterList.add(modelVal);
                        filterList.add(ZDBSheetFormat.formatChartData(modelVal, viewColDet, opCode, ctx));
                    }
                    break;
                }
                case 6:
                {
                    jump = 2;
                    List dbValues = filterList;
                    filterList = new ArrayList(dbValues.size()*2+1);
                    for(Iterator iterator = dbValues.iterator();iterator.hasNext();){
                        Object val = iterator.next();
                        String displayVal = ZDBSheetFormat.formatChartData(val, viewColDet, opCode, ctx);
                        filterList.add(val.toString());
                        filterList.add(displayVal);
                    }
                    break;
                }
                case 7:
                {
                    jump = 2;
                    List dbValues = filterList;
                    filterList = new ArrayList(dbValues.size()*2+1);
                    for(Iterator iterator = dbValues.iterator();iterator.hasNext();){
                        Object modelVal = iterator.next();
                        // Stored values get an A prefix, while the display text is formatted from
                        // the unprefixed value.
                        filterList.add("A"+modelVal);
                        filterList.add(ZDBSheetFormat.formatChartData(modelVal.toString(), viewColDet, opCode, ctx));
                    }
                    break;
                }
                case 11:
                case 12:
                {
                    jump = 2;
                    // Op type 11 uses the date-only pattern and 12 the date-time pattern. Each
                    // value is first converted to a Date, so the stored string follows that
                    // pattern whatever type the database returned.
                    SimpleDateFormat format = opType == 11?DATE_FORMAT.get():DATETIME_FORMAT.get();
                    List dbValues = filterList;
                    filterList = new ArrayList(dbValues.size()*2+1);
                    for(Iterator iterator = dbValues.iterator();iterator.hasNext();){
                        Object iteratorVal = iterator.next();
                        Date dtVal = ZDBGeneralUtil.convertToDate(iteratorVal);
                        String modelVal = format.format(dtVal);
                        String displayVal = ZDBSheetFormat.formatChartData(dtVal, viewColDet, opCode, ctx);
                        filterList.add(modelVal.toString());
                        filterList.add(displayVal);
                    }
                    break;
                }
            }
            if(containsNull){
                filterList.add(null);
                if(jump>1){
                    filterList.add(null);
                }
            }
        }
        return new ZAFilterData(fi,filterList, jump);
    }

/**
 * Builds the chart's list of view columns, one per row from getAllInstanceByIndex in that order.
 * Each row's view column is cloned and then passed through the custom format updates for its first
 * possible position.
 */
public static void addViewColForZAVC(ChartContext ctx) throws Exception{
    Row[] allRows = ctx.getAllInstanceByIndex();
    ArrayList<Object[]> metaArray = new ArrayList<Object[]>();
    HashMap<Object, Integer> colIDVsRowPos =  (HashMap<Object, Integer>)ctx.getFromContext("403_COLID");
    for(int i=0,j=allRows.length; i<j; i++){
        Row row = allRows[i];
        Object[] viewCol = (getViewColRow(row, ctx)).clone();
        String fieldType = (String)row.get("VIEWTYPE");
        int viewType = ctx.getViewType();
        boolean mergedAxisCrit =  "YAXIS".equals(row.get("VIEWTYPE")) && "NUMBER".equals(row.get("ADDONTYPE"));
        String[] positions = ZACustomFormat.getPossiblePositionsForViewType(fieldType, viewType, ctx);
        // The merged-axis update is tried only for Y axis rows with a NUMBER add-on, when symbols
        // are merged on a multiple-Y chart other than a pie. The per-row update is skipped only
        // when that merged update returns true.
        if(!(ctx.isMergeSymbols() && ctx.isMultipleY() && mergedAxisCrit && ctx.getGraphType() != ZAChartTypes.PIE && ZACustomFormat.updateVCIMAViewCols(ctx.config, viewCol, null)))
            ZACustomFormat.updateVCIViewCols(ctx.config, row, viewCol, positions[0], true, ctx);
        metaArray.add(viewCol);
    }
    // Stored under 502 in row order, which is how formatByType and formatByCustomFormat find a
    // column by index.
    ctx.addInContext(502, metaArray);
}

    /**
     * Uses the op code of the row's own field instance.
     */
    public static Object[] getViewColRow(Row zaRow, ChartContext ctx) throws Exception {
        int opCode = ctx.getZAFieldInstance(zaRow).getZAOperation().getOpCode();
        return getViewColRow(zaRow, ctx, opCode);
    }

    public static Object[] getViewColRow(Row zaRow, ChartContext ctx, int opCode) throws Exception {
        return ctx.getZAFieldInstance(zaRow).getViewCol(opCode);
    }

    /**
     * Returns a view column for a column id and op code, built once per request and cached under
     * the key colId_opCode in the STATE_COLIDVSVC request attribute.
     */
    public static Object[] getViewColRow(Object colId, int opCode, ChartContext ctx) throws Exception {
        DataObject config = ctx.getZAConfig();
        ZDBRequest req = ctx.getZDBRequest();
        String key = colId+"_"+opCode;
        Map<Object, Object[]> colIdVsVC = (Map<Object, Object[]>)req.getAttribute("STATE_COLIDVSVC");
        if(colIdVsVC == null){
            colIdVsVC = new HashMap<Object, Object[]>();
            req.setAttribute("STATE_COLIDVSVC", colIdVsVC);
        }
        if(colIdVsVC.get(key)==null){
            // The shared STATE_VCCOUNTER attribute numbers built columns. On a first build, -1 is
            // advanced to 0 and passed in; the builder stores 1, and the value stored here is also
            // 1. The next build passes 2 and leaves 3.
            Integer counter = (Integer)req.getAttribute("STATE_VCCOUNTER");
            if(counter == null)
                counter = new Integer(-1);
            TableModel metaModel = ZAQueryUtil.getZDBMetaModel( config, ctx);
            Map<Object, Integer> colIDVsRowPos = (Map<Object, Integer>)ctx.getFromContext("403_COLID");
            Object [] vc = getViewColRow(colId, opCode, metaModel, colIDVsRowPos, (counter=++counter), ctx);
            req.setAttribute("STATE_VCCOUNTER", counter=++counter);
            colIdVsVC.put(key, vc);
        }

        Object viewCol [] = colIdVsVC.get(key);
        // A clone is returned so that callers who write slots change only their copy, not the
        // cached array. The copy is shallow, so the slot objects are shared.
        return (viewCol.clone());
    }

    /**
     * Names the column COL_ plus the counter and uses "dummy" as the class name.
     */
    public static Object[] getViewColRow(Object colID, int opCode, TableModel metaModel, Map<Object, Integer> colIDVsRowPos, int colCounter, ChartContext ctx) throws Exception {

        return getViewColRow(colID, opCode, metaModel, colIDVsRowPos, colCounter, "COL_"+colCounter, false, false, "dummy", ctx);
    }

    /**
     * Builds a fresh 76-slot view column from the metadata row that colIDVsRowPos gives for colID.
     * colID must be present, since the position is unboxed. Slot 0 holds the counter, slot 47 the
     * column id, and most other slots are copied from metadata columns, preferring a reference
     * column when it is not null.
     */
    public static Object[] getViewColRow(Object colID,  int opCode, TableModel metaModel, Map<Object, Integer> colIDVsRowPos, int colCounter, String displayName, boolean grouped, boolean dateAsStr, String className,ChartContext ctx) throws Exception {
         NumericOperation numOpInst = OperationUtil.getNumericOperation(opCode);
       int metaRowPos = colIDVsRowPos.get(colID);
        // Build the view column row from the column's metadata row
        Object[] viewCol = new Object[76];
        viewCol[0] = new Long(colCounter);
        viewCol[47] = colID;
        viewCol[1]    = "COL_"+colCounter;
        viewCol[3] = null;
        viewCol[4] = null;
        viewCol[5] = new Boolean(true);
        // Slot 6 prefers metadata column 11 and falls back to 10, the same rule getMetaValues
        // applies.
        viewCol[6] = metaModel.getValueAt(metaRowPos, 11) != null ?  (metaModel.getValueAt(metaRowPos, 11)):metaModel.getValueAt(metaRowPos, 10);
        viewCol[7] = null;
        viewCol[8] = null;
        viewCol[9] = null;
        viewCol[10] = new Integer(-1);
        viewCol[11] = new Integer(colCounter);
        viewCol[12] = new Boolean(true);
        viewCol[13] = null;
        viewCol[14] = new Integer(0);
        viewCol[15]=new Integer(-1);
                // The subtype id comes from column 15, or 14 when 15 is null. It must be a Long,
                // since it is unboxed for the decimal and chart checks below.
                Object subTypeId = getMetaValues(metaModel, metaRowPos, 15, 14);
        viewCol[17] = subTypeId;
        viewCol[18] = getMetaValues(metaModel, metaRowPos, 9, 8);
        viewCol[62] = getMetaValues(metaModel, metaRowPos, 40, 40);
        viewCol[19] = null;
        viewCol[20] = null;
        viewCol[21] = null;
        viewCol[22] = null;
        viewCol[23] = new Boolean(false);
        viewCol[24] = metaModel.getValueAt(metaRowPos, 11);
        viewCol[25] = null;
        viewCol[26] = null;
        viewCol[27] = metaModel.getValueAt(metaRowPos, 16);
        viewCol[57] = getMetaValues(metaModel, metaRowPos, 38, 37);
        long actSubType = (Long)subTypeId;
        viewCol[31] = getMetaValues(metaModel, metaRowPos, 18, 17);
        viewCol[32] = getMetaValues(metaModel, metaRowPos, 20, 19);
        viewCol[33] = getMetaValues(metaModel, metaRowPos, 22, 21);
        viewCol[34] = getMetaValues(metaModel, metaRowPos, 24, 23);
        viewCol[35] = getMetaValues(metaModel, metaRowPos, 26, 25);
        // A format of MILLI, in any letter case, is replaced by the pattern of the shared
        // date-time format.
        if(viewCol[35] != null && ((String)viewCol[35]).equalsIgnoreCase("MILLI") )
                    viewCol[35] = ZAUIConstants.DATETIME_FORMAT.get().toPattern();
        viewCol[36] = getMetaValues(metaModel, metaRowPos, 28, 27);
        viewCol[42] = true;
        viewCol[43]= new Integer (-1);
        viewCol[44] = getMetaValues(metaModel, metaRowPos, 32, 31);
        viewCol[45] = getMetaValues(metaModel, metaRowPos, 34, 33);
        viewCol[71]=ctx.getNullValueForData();
        // Slot 33 must already hold an Integer from the metadata here, because the decimal update
        // casts it.
        updateDeciPlacesIfNeeded(actSubType,opCode,viewCol);
        long subType=(Long)subTypeId;
        int chartType=ctx.getGraphType();
        // For table and contingency charts, an op with data type 0 on a NUMBER or POSITIVE_NUMBER
        // column switches the view column to the decimal subtype row and sets slot 33 to 0.
        if ((chartType ==ZAChartTypes.TABLE_CHART||chartType==ZAChartTypes.CONTINGENCY)&&(numOpInst!=null&&numOpInst.getDataType() == 0)&&
                (subType == ZDBUserDefinedTypeAPI.NUMBER || subType == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER)){
                Object[] stRow=getDecimalSubTypeData();
                updateSubType(viewCol, stRow);
                viewCol[33] = new Integer(0);
        }
        ZDBRequest zdbRequest = ctx.getZDBRequest();
        // The counter is advanced again and stored on the request, and slot 2 uses the advanced
        // value: a call with colCounter 0 gives slot 1 "COL_0" and slot 2 "COL_1".
        colCounter = ++colCounter;
        zdbRequest.setAttribute("STATE_VCCOUNTER", colCounter);
        updateViewColDet(viewCol, "COL_"+colCounter, false, false, "dummy", opCode);
        return viewCol;

    }

    /**
     * getOpVsSTMap is called only so the static subtype tables get loaded. The name must be one of
     * the loaded subtype names, because updateSubType indexes into the row it finds.
     */
    public static void updateSubTypeByName(String name,Object[] vc)throws Exception {   
                 getOpVsSTMap(true);
                 Object[] stRow=stNameVsDet.get(name);
                  updateSubType(vc, stRow);
    }

    /**
     * Clones the field instance's default view column, then applies the display name, grouping
     * flag, class name and op-code subtype. Slot 0 is set last, so the counter is the only
     * numbering applied.
     */
    public static Object[] getViewColRow(Row zaRow, int opCode, int colCounter, String displayName, boolean grouped, boolean dateAsStr, String className,ChartContext ctx) throws Exception
    {
        Object[] viewCol = ctx.getZAFieldInstance(zaRow).getViewCol();
        viewCol = viewCol.clone();
        updateViewColDet( viewCol, displayName, grouped, dateAsStr, className, opCode);
        viewCol[0] = new Long(colCounter);
        return viewCol;

    }

    /**
     * Writes slots 2, 16 and 28 and, when the op code or a decimal-valued op calls for it,
     * rewrites the subtype slots.
     */
    private static void updateViewColDet(Object[] viewCol, String displayName, boolean grouped, boolean dateAsStr, String className, int opCode) throws Exception
    {

        viewCol[2] = displayName;
        viewCol[16] = grouped?Boolean.TRUE: Boolean.FALSE;
        updateSubTypeIfNeeded(viewCol, opCode, dateAsStr);
        viewCol[28] = className;
    }

    /**
     * Returns decimal places for tick labels without changing the array. Only when slot 33 is -1
     * and the op is numeric: data type 2 gives 0; type 1 gives 2 for NUMBER or POSITIVE_NUMBER and
     * 5 for DECIMAL_NUMBER, GEO_NUM or PERCENT; type 0 gives 0 or 5 for the same groups. Any other
     * case returns slot 33 as it is.
     */
    public static int getTickLabelDeciPlaces(Long subType,int opCode, Object[] viewCol){
     NumericOperation numOpInst = OperationUtil.getNumericOperation(opCode);
      int preDeciPlaces=(Integer)viewCol[33];
      if(preDeciPlaces==-1&&numOpInst!=null){
           if(numOpInst.getDataType() == 2){
            return 0;
           } else if(numOpInst.getDataType() == 1){
            if(subType == ZDBUserDefinedTypeAPI.NUMBER || subType == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) {
                    return 2;
                }
            else if(subType == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER || subType == ZDBUserDefinedTypeAPI.GEO_NUM || subType == ZDBUserDefinedTypeAPI.PERCENT) {
                return 5;
            }
           }
           else if(numOpInst.getDataType() == 0){
              if(subType == ZDBUserDefinedTypeAPI.NUMBER || subType == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) {
                    return 0;
               }
              else if(subType == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER || subType == ZDBUserDefinedTypeAPI.GEO_NUM || subType == ZDBUserDefinedTypeAPI.PERCENT) {
                return 5;
              }
           }
       }
       return preDeciPlaces;
    }

    /**
     * Unlike getTickLabelDeciPlaces, only data type 1 changes slot 33, and the value is written
     * into the array. Other cases leave -1 in place.
     */
    public static void updateDeciPlacesIfNeeded(Long subType,int opCode, Object[] viewCol){

       NumericOperation numOpInst = OperationUtil.getNumericOperation(opCode);
       int preDeciPlaces=(Integer)viewCol[33];
       if(preDeciPlaces==-1&&numOpInst!=null&&numOpInst.getDataType() == 1){
            if(subType == ZDBUserDefinedTypeAPI.NUMBER || subType == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) {
                    viewCol[33] = 2;
                }
            if(subType == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER || subType == ZDBUserDefinedTypeAPI.GEO_NUM || subType == ZDBUserDefinedTypeAPI.PERCENT) {
                viewCol[33] = 5;
            }
       }
    }

    /**
     * Returns the reference column's value when it is not null, else the other column's. For
     * example, reference 18 holding null and column 17 holding 2 gives 2.
     */
    public static Object getMetaValues(TableModel metaModel, int metaRowPos, int refColCons, int colCons){
        Object refColValue =  metaModel.getValueAt(metaRowPos, refColCons);
        return refColValue != null ? refColValue : metaModel.getValueAt(metaRowPos, colCons);
    }

/**
 * Lazily loaded first row of the ZAZDBDecimalST query, returned as the same array to every caller.
 * updateSubType only reads it, and getNewDecimalFormat copies the view column before applying it.
 */
private static Object decimalST[]=null;
    public static Object[] getDecimalSubTypeData()throws Exception{
	if(decimalST==null){
            String query = SQLQueryAPI.getSQLString("ZAZDBDecimalST");
            decimalST = SQLQueryAPI.getAsListOfArray(query, null).get(0);
	}
	return decimalST;
    }

    /**
     * Takes the subtype row mapped to the op code, from the pivot map when dateAsStr is set. When
     * there is none, an op with data type 1 on a NUMBER or POSITIVE_NUMBER column gets the decimal
     * row; otherwise the view column is left alone.
     */
    private static void updateSubTypeIfNeeded(Object[] viewColDet, int opCode, boolean dateAsStr) throws Exception
    {
        Object[] stRow = getOpVsSTMap(dateAsStr).get(new Integer(opCode));
        if (stRow == null) {
            NumericOperation numOpInst = OperationUtil.getNumericOperation(opCode);
              Long subTypeID=(Long)viewColDet[17];
            if (numOpInst != null && numOpInst.getDataType() == 1&&(subTypeID.equals(ZDBUserDefinedTypeAPI.NUMBER)||subTypeID.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER))) {
                stRow=getDecimalSubTypeData();
            }
        }
        if (stRow != null)
            updateSubType(viewColDet, stRow);
    }

    /**
     * Copies the subtype row's fields 1, 0 and 3 into view column slots 6, 17 and 18. Field 1 is
     * the name that initOpVsSTMap keys rows by, which is why slot 6 is compared as the subtype
     * name elsewhere.
     */
    public static void updateSubType(Object[] viewColDet, Object[] stRow)
    {
        viewColDet[6] = stRow[1];
        viewColDet[17] = stRow[0];
        viewColDet[18] = stRow[3];
    }

    /**
     * Op code to subtype row, for plain and dateAsStr lookups; all three tables are filled
     * together by initOpVsSTMap.
     */
    private static volatile Map<Integer, Object[]> opVsSubType = null;
    private static volatile Map<Integer, Object[]> pivotOprVsSubType = null;
    private static volatile HashMap<String, Object[]> stNameVsDet = null;
    public static void initOpVsSTMap() throws Exception
    {

        // The maps are built locally and published only once filled, with opVsSubType set last.
        // If the block ends with an exception, a later call builds them again.
        if (opVsSubType == null)
        {
            Map<Integer, Object[]> opMap = new HashMap<Integer, Object[]>() ;
            Map<Integer, Object[]> pivotMap = new HashMap<Integer, Object[]>();
            HashMap<String, Object[]> nameMap = new HashMap();

            String query = SQLQueryAPI.getSQLString("ZDBNoAndPlainST");
            ArrayList<Object[]> listRows = SQLQueryAPI.getAsListOfArray(query, null);
            // Rows are keyed by field 1; a repeated name keeps the later row.
            for (int i = 0, size = listRows.size(); i < size; ++i)
            {
                Object[] row = listRows.get(i);
                String name = (String) row[1];
                nameMap.put(name, row);
            }


            Collection<ZAOperation> allOps = OperationUtil.getAllOperations();
            for (Iterator<ZAOperation> iterator = allOps.iterator(); iterator.hasNext();)
            {
                ZAOperation op = iterator.next();
                // Each operation is asked twice: getSubType(false) fills the plain map and
                // getSubType(true) the pivot map. A null name leaves the op code out, and a name
                // absent from the query result aborts the whole build with
                // SUBTYPE_NOT_SUPPORTED_INZAOPR.
                for (int i = 0; i < 2; i++)
                {
                    boolean checkBool = i != 0;
                    Map<Integer, Object[]> dataMap = (i == 0 ? opMap : pivotMap);
                    String st = op.getSubType(checkBool);
                    if (st != null)
                    {
                        Object[] stData = nameMap.get(st);
                        if (stData == null)
                        {
                            throw new ZDBException(SUBTYPE_NOT_SUPPORTED_INZAOPR, new String[]{st}, null);
                        }
                        dataMap.put(op.getOpCode(), stData);
                    }

                }
            }
            // Concurrent first calls can each run the build, and the last assignments are the ones
            // kept.
            stNameVsDet = nameMap;
            pivotOprVsSubType = Collections.unmodifiableMap(pivotMap);
            opVsSubType = Collections.unmodifiableMap(opMap);

        }
    }

    /**
     * Loads the tables if needed; dateAsStr selects the map built from getSubType(true).
     */
    private static Map<Integer, Object[]> getOpVsSTMap( boolean dateAsStr) throws Exception {
        initOpVsSTMap();
        return (dateAsStr ? pivotOprVsSubType : opVsSubType);
    }

    /**
     * Formats a fixed sample date with the pattern and keeps the pattern when the result is at
     * most 20 characters. Otherwise it falls back to dd-MMM-yyyy, adding the time for TIMESTAMP
     * and milliseconds when the pattern has SSS. For example, yyyy-MM-dd HH:mm:ss gives 19
     * characters and is kept, while yyyy-MM-dd HH:mm:ss.SSS gives 23 and becomes dd-MMM-yyyy
     * HH:mm:ss.SSS for TIMESTAMP.
     */
    public static String getAbrDateFormat( String format , int opCode) throws Exception{
        SimpleDateFormat ff= new SimpleDateFormat(format);
        Calendar cal = GregorianCalendar.getInstance();
        cal.clear();
        cal.set(99, 8, 25, 11, 50, 50);
        Date dt = cal.getTime();
        String str = ff.format(dt);
         if(str.length()>20){
             String dateFormat =  "dd-MMM-yyyy";
             if(opCode == TIMESTAMP){
                 dateFormat += " HH:mm:ss";
                 if(format.contains("SSS")){
                     dateFormat += ".SSS";
                 }
             }

             return dateFormat;
         }
            return format;
    }

    /**
     * An empty string stays empty; any other value is wrapped, so 12.5 gives " (12.5%)". The value
     * must not be null, since equals is called on it.
     */
    public static String getPercentString( Object value ) throws Exception
    {
        if(value.equals("")){
            return "";
        }
        return " ("+value+"%)";
    }

    /**
     * Formats with newFormat in place of slot 35 of the stored view column, then puts the old
     * format back, because the list under 502 is shared by later calls for the same index.
     */
    public static String formatByCustomFormat(Object value, ChartContext ctx, int selColIdx, String newFormat) throws Exception
    {
        ArrayList<Object[]> viewCols = (ArrayList<Object[]>) ctx.getFromContext(502);
        Object[] viewColDet = viewCols.get(selColIdx);
        String oldFormat = (String)viewColDet[35];
        viewColDet[35] = newFormat;
        String str = ZDBSheetFormat.formatChartData(value, viewColDet, ctx.getOpCode(selColIdx), ctx);
        viewColDet[35] = oldFormat;
        return str;
    }

    /**
     * Index-based formatting reads the list stored by addViewColForZAVC, so that must have run for
     * this context. The op code is taken from the context for the same index.
     */
    public static String formatByType(Object value, ChartContext ctx, int selColIdx) throws Exception {
        ArrayList<Object[]> viewCols = (ArrayList<Object[]>) ctx.getFromContext(502);
        Object[] viewColDet = viewCols.get(selColIdx);
        return ZDBSheetFormat.formatChartData(value, viewColDet,ctx.getOpCode(selColIdx), ctx);
    }

    /**
     * Uses the field instance's view column with a caller-chosen op code, as the filter formatting
     * above does after remapping op codes.
     */
    public static String formatByType(Object value, ChartContext ctx, ZAFieldInstance fieldIns, int opCode) throws Exception {
        Object[] viewColDet = fieldIns.getViewCol();
        return ZDBSheetFormat.formatChartData(value, viewColDet,opCode, ctx);
    }

    public static String formatByType(Object value, ChartContext ctx, ZAFieldInstance fieldIns) throws Exception
    {
        Object[] viewColDet = fieldIns.getViewCol();
        return ZDBSheetFormat.formatChartData(value, viewColDet, fieldIns.getZAOperation().getOpCode(), ctx);
    }

    /**
     * Starts from the view column of the first index.
     */
    public static Object[] getCommonNumberViewCol(ChartContext ctx, int[] idx) throws Exception {
        Object[] viewColDet = getViewColRow(ctx.getInstanceByIndex(idx[0]), ctx);
        return getCommonNumberViewCol(ctx, idx, viewColDet);
    }

    /**
     * Builds one view column for several numeric series. The subtype is kept only when every
     * series shares the subtype name and, for currency and number types, the locale; otherwise a
     * decimal copy is used. The unit with the lowest order wins. Any non-numeric operation raises
     * ILLEGAL_NUMBER.
     */
    public static Object[] getCommonNumberViewCol(ChartContext ctx, int[] idx, Object[] viewColDet) throws Exception {
        Object subType = viewColDet[6];
        long subTypeId = (Long) viewColDet[17];
        Object country = null;
        // The locale is compared only for these subtypes, and a missing one counts as "en;US;".
        if (subTypeId == ZDBUserDefinedTypeAPI.CURRENCY || subTypeId == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER || subTypeId == ZDBUserDefinedTypeAPI.GEO_NUM || subTypeId == ZDBUserDefinedTypeAPI.NUMBER || subTypeId == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) {
            country = viewColDet[27] == null ? "en;US;" : viewColDet[27];
        }
        int unitOrder = getUnitOrder((String) viewColDet[57]);
        boolean same = true;
        for (int i = 0, j = idx.length; i < j; i++) {
            ZAOperation opInst = ctx.getZAOperation(idx[i]);
            if(!opInst.isNumeric()){
                throw new ZDBException(ILLEGAL_NUMBER, null, null);
            }
            Object[] newViewColDet = getViewColRow(ctx.getInstanceByIndex(idx[i]), ctx);
            // After a mismatch, comparison stops, but each remaining index is still checked for
            // being numeric and still counts toward the unit.
            if (same) {
                Object newSubType = newViewColDet[6];
                same = subType.equals(newSubType);
                if (country != null && same) {
                    Object newCountry = newViewColDet[27] == null ? "en;US;" : newViewColDet[27];
                    same = country.equals(newCountry);
                }
            }
            // The lowest order wins: with series in K and M the orders are 2 and 3, so K is kept;
            // a series with no unit has order 1, which beats both.
            int newUnitOrder = getUnitOrder((String) newViewColDet[57]);
            if (newUnitOrder < unitOrder) {
                unitOrder = newUnitOrder;
            }
        }
        if (!same)
        {
            // A mismatch switches a copy to the decimal subtype; otherwise the given array itself
            // is changed.
            viewColDet = getNewDecimalFormat(viewColDet);
        }

        // Order 1 maps back to null, which clears slot 57.
        viewColDet[57] = getUnitValue(unitOrder);
        return viewColDet;

    }

    /**
     * Maps A to 0, null or any other value to 1, K to 2, M to 3 and B to 4, so taking the minimum
     * prefers A over everything and no unit over K, M or B.
     */
    private static int getUnitOrder(String unitValue)
    {
        if (unitValue == null) {
            return 1;
        }
        switch (unitValue) {
            case "A":
                return 0;
            case "K":
                return 2;
            case "M":
                return 3;
            case "B":
                return 4;
            default:
                return 1;
        }
    }

    private static String getUnitValue(int unitOrder)
    {
        switch (unitOrder)
        {
            case 0:
                return "A";
            case 2:
                return "K";
            case 3: return "M";
            case 4:
                return "B";
        }
        return null;
    }

    /**
     * True only when every index has a numeric op with data type 2; an empty idx gives true.
     */
    private static boolean isAllInteger(ChartContext ctx, int[] idx) throws Exception
    {
        for(int i=0, j=idx.length; i<j; i++)
        {
           int opCode = ctx.getOpCode(idx[i]);
           NumericOperation opInst =  OperationUtil.getNumericOperation(opCode);
           if (opInst == null || opInst.getDataType() != 2)
           {
               return false;
           }
        }
        return true;
    }

    /**
     * Copies the array before applying the decimal subtype, so the caller's view column keeps its
     * original subtype.
     */
    public static Object[] getNewDecimalFormat(Object[] viewColDet) throws Exception
    {
        Object newInst[] = new Object[viewColDet.length];
        System.arraycopy(viewColDet, 0, newInst, 0, viewColDet.length);
        updateSubType(newInst, getDecimalSubTypeData());
        return newInst;
    }

/**
 * Counts the characters after the first '.' in Double.toString, so 3.25 gives 2 and 5.0 gives 1; a
 * string without '.' gives 0.
 */
public static Integer getDecimalPlaceValue(Double value){
      String str=value.toString();
      Integer index=str.indexOf(".");
      index=index<0?0:str.length()-index-1;
      return index;
    }

   /**
    * Post-increment hands the current clrCounter to the lookup and advances it for the next
    * legend.
    */
   public static Paint getLegendPaint(Object val,ChartContext ctx) throws Exception{
        return getLegendPaint(val,ctx,ctx.clrCounter++);
    }

/**
 * Picks a colour for a legend value. The value, or each part of a MultipleKey, is normalised into
 * a lookup key, and a colour already in the legend map is reused. Otherwise a palette colour is
 * taken at the counter, after skipping counters listed in the embed filter values and adjusting
 * for the null position.
 */
private static Paint getLegendPaint(Object value, ChartContext ctx, int counter)throws Exception{
                List embedFilterValList = ctx.getEmbedFilterValList();
 		Map legendMap = ctx.getLegendMap();
		Set legendClrSet = (Set)ctx.getFromContext("legendClrSet");
	        Set reservedDefClrSet = (Set)ctx.getFromContext("reservedDefaultClrSet");
		if(reservedDefClrSet==null){
		     reservedDefClrSet = new HashSet();
	   	     ctx.addInContext("reservedDefaultClrSet", reservedDefClrSet);
                }
		MultipleKey legendKey = new MultipleKey();
		MultipleKey key;
		if(value instanceof MultipleKey){
			key = (MultipleKey)value;
		}else{
			key = new MultipleKey(value);
		}
		// Dates become their millisecond value as a string, graph series use field 1 of their view
		// column row, null stays null, and other values use toString.
		for (Object val : key){
			Object instVal = null;
			if(val  instanceof Date){
				val = ((Date)val).getTime();
				instVal = val.toString();
			}
			else if(val instanceof ZAUtil.GraphSeries){
				Row vcrow = ((ZAUtil.GraphSeries)val).getVCRow();
				instVal = vcrow.get(1);
			}
			else if(val != null){
				instVal = val.toString();
			}
			legendKey.add(instVal);
		}
		// Each counter listed in the embed filter values is skipped by taking the next one from
		// clrCounter.
		while(embedFilterValList.contains(counter)){
		counter = ctx.clrCounter++;
		 }
		// Counters at or past the null position are shifted down by one; -1 means no null
		// position.
		if(ctx.nullPosition!=-1&&counter>=ctx.nullPosition){counter=counter-1;}
                // This method only reads legendMap; when it has no entry, a palette colour is
                // chosen instead.
                Paint paint = (Paint)legendMap.get(legendKey);
             if(paint==null){
		 // The counter wraps around the palette: with 10 colours, counter 12 picks index 2.
		 paint = ZA_CATEGORY_CLRS[counter%ZA_CATEGORY_CLRS.length];
                // A palette colour already listed in legendClrSet is reserved and skipped, so
                // legendClrSet must be in the context when this loop is reached. Skipping stops
                // once the reserved set holds half the palette, so with 10 colours a used colour
                // is returned after 5 are reserved.
                while(paint!=null&&legendClrSet.contains(paint)&&reservedDefClrSet.size()<ZA_CATEGORY_CLRS.length/2){
				reservedDefClrSet.add(paint);
				counter = ctx.clrCounter++;
			 paint = ZA_CATEGORY_CLRS[counter%ZA_CATEGORY_CLRS.length];
				}
				ctx.addInContext("reservedDefaultClrSet", reservedDefClrSet);
	   }
		return paint;

	}
}
