/*
 * Turns a chart's saved ZAViewColInst rows into a chart rule, a graph type, a renderer component
 * and per-axis display settings. getDOAsArray and its variants sort the enabled rows into slots by
 * axis. getMatchingRule takes the first entry of the rule tables whose per-axis codes fit those
 * rows, then preProcessRule, updateBubbleRules and processGeoRuleset adjust a clone of it.
 * getBestChart and handleContextAndRule store the final rule and graph in a ChartContext, which
 * getChart and getMultiYChart later read to pick and initialise a MetaComponent. getAxisProperties
 * builds a property array for each axis and caches it in the context; getAxisProps turns that
 * array into chart JSON. Other helpers remap instance keys through id maps, serialise view XML
 * back into DataObjects and hold lookup tables of property names.
 */
package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBAdditionInfoExceptionImpl;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.za.components.MetaComponent;
import com.adventnet.zoho.za.components.ZAThresholdConstants;
import com.adventnet.zoho.za.drilldown.DrillDownInfo;
import com.adventnet.zoho.za.drilldown.DrillDownModel;
import com.adventnet.zoho.za.operation.NumericOperation;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.adventnet.zoho.za.propset.ZAColorProp;
import com.adventnet.zoho.za.propset.ZAFontProp;
import com.adventnet.zoho.za.propset.ZATholdProp;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.zoho.reports.analytics.lazyload.LazyLoadUtil;
import com.zoho.reports.analytics.visualization.chart.components.ComponentFactory;
import com.zoho.reports.analytics.visualization.chart.components.ComponentUtil;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.analytics.visualization.chart.threshold.DynThresholdUtil;
import com.zoho.reports.analytics.visualization.chart.threshold.DynamicThreshold;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.table.TableModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the constant interfaces so that axis hashes such as XAXIS and YAXIS, and rule tables
 * such as RULES and MULTI_Y_RULES, are used without qualification throughout the class.
 */
public class ZDBAnalysisUtil implements ZAConstants, ZAAxisConstants, ZAThresholdConstants
{
    private static final Logger LOGGER = Logger.getLogger(ZDBAnalysisUtil.class.getName());

    /**
     * Separator between a table prefix and an id in idMap keys, and between the column id and the
     * rest of an instance key, as getColId and vciDuplicateCheckKeyGen use it.
     */
    static final String PAT = "_";

    /**
     * Together with PAT_CHAR this forms the 'F_' prefix that isFormulaCol looks for and that
     * getNewSeqValueLabel strips and restores around formula ids.
     */
    static final char FORMULA_COL = 'F';
    static final char PAT_CHAR = '_';

    /**
     * Marks a pivot criteria value that itself holds an instance key; fillPvtCrKeyValue strips the
     * marker, remaps the key and writes the marker back.
     */
    static final String VALPATSTR = "-V-";
    /**
     * A criteria pair whose key and value both equal this marker is copied unchanged by
     * fillPvtCrKeyValue, with no id lookup.
     */
    static final String NONEPATSTR = "-NA-";

    /**
     * Written between key/value pairs when fillPvtCrKeyValue rebuilds a criteria string; appending
     * the Pattern writes its pattern text.
     */
    static final Pattern NPAT = Pattern.compile("-N-");
    /**
     * Written between a key and its value when fillPvtCrKeyValue rebuilds a criteria string.
     */
    static final Pattern PPAT = Pattern.compile("-P-");

    /**
     * Put in front of the serialised element before parsing, because nodeToString writes only
     * elements and attributes and no XML declaration.
     */
    private static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Adds a count column on whichever of the X or Y axis is empty.
     */
    public static void addCountColInXOrY(DataObject ipData, ChartContext ctx) throws Exception
    {
        // Slot 0 holds the X row, slot 1 the Y row or a list of Y rows, and slot 7 the LATLNG row,
        // in the layout getDOAsArray builds.
        Object[] dataArray = getDOAsArray(ipData);
        Row toAdd = null;
        Row refRow = null;
        int axisCount = 2;
        Object yRow = dataArray[1];
        // When both X and Y are empty the LATLNG row takes Y's place, so the second branch below
        // adds the new column on the X axis and copies its column from that row.
        yRow = (dataArray[0] == null && dataArray[1] == null) ? dataArray[7] : yRow;
        // Y is empty: the new column goes on Y and copies its column from the X row, and axisCount
        // drops to 1 to record that only one axis was filled by the user.
        if (yRow == null)
        {
            refRow = (Row) dataArray[0];
            toAdd = new Row("ZAViewColInst");
            toAdd.set(7, "YAXIS");
            axisCount--;
        }
        else if (dataArray[0] == null && !ctx.isMultipleY())
        {
            refRow = (Row) yRow;
            toAdd = new Row("ZAViewColInst");
            toAdd.set(7, "XAXIS");
            axisCount--;
        }
        // The count is set only while the context still holds 0, so when convertFullDO calls
        // addMeaCategoryInXorY first, the count recorded by that call is kept.
        if (ctx.getAxisCount() == 0)
        {
            ctx.setAxisCount(axisCount);
        }
        if (toAdd != null)
        {
            toAdd.set(2, refRow.get(2));
            // A row with no column id but with a formula id is a formula column; the new row takes
            // that formula and copies the reference row's operation, data type and add-on type,
            // instead of becoming a COUNT measure on a plain column.
            if (refRow.get(3) == null && refRow.get(17) != null)
            {
                //Formula Col
                toAdd.set(17, refRow.get(17));
                toAdd.set(4, refRow.get(4));
                toAdd.set(5, refRow.get(5));
                toAdd.set(6, refRow.get(6));
            }
            else
            {
                toAdd.set(3, refRow.get(3));
                toAdd.set(4, "COUNT");
                toAdd.set(5, "MEASURE");
                toAdd.set(6, "NUMBER");
            }
            // The new row's order, column 10, is the reference order negated, e.g. an order of 3
            // gives -3; generateKey turns that into the key '-3' for the added column.
            Integer refOrder = ((Integer) refRow.get(10)).intValue() * -1;
            toAdd.set(10, refOrder);
            ctx.genRowZAOperation(toAdd);
            ipData.addRow(toAdd);
        }
    }

    /**
     * Fills the empty X or Y axis of a one-axis chart. A date-aggregated reference column gets a
     * YEAR date-category partner; any other column gets a COUNT measure partner and is itself
     * turned into a MEACATEGORY dimension. Both rows are written back into ipData and get their
     * operations regenerated in ctx.
     */
    public static void addMeaCategoryInXorY(DataObject ipData, ChartContext ctx) throws Exception
    {
        Object[] dataArray = getDOAsArray(ipData);
        Row toAdd = null;
        Row refRow = null;
        int axisCount = 2;
        // Unlike addCountColInXOrY, this method neither looks at the LATLNG slot nor checks for
        // multiple Y rows; only a null X or Y slot triggers an addition.
        if (dataArray[1] == null)
        {
            refRow = (Row) dataArray[0];
            toAdd = new Row("ZAViewColInst");
            toAdd.set(7, "YAXIS");
            axisCount--;
        }
        else if (dataArray[0] == null)
        {
            refRow = (Row) dataArray[1];
            toAdd = new Row("ZAViewColInst");
            toAdd.set(7, "XAXIS");     //no i18n
            axisCount--;
        }
        // As in addCountColInXOrY, the axis count is recorded only if no earlier call has set one.
        if (ctx.getAxisCount() == 0)
        {
            ctx.setAxisCount(axisCount);
        }
        if (toAdd != null)
        {
            // Formula columns are copied as they are, with no date or MEACATEGORY handling, and
            // the reference row stays unchanged.
            if (refRow.get(3) == null && refRow.get(17) != null)
            {
                //Formula Col
                toAdd.set(17, refRow.get(17));
                toAdd.set(4, refRow.get(4));
                toAdd.set(5, refRow.get(5));
                toAdd.set(6, refRow.get(6));
            }
            else
            {
                // The operation object is looked up by the hash code of the operation name in
                // column 4, the same name-hash scheme used for the axis checks.
                ZAOperation opInst = OperationUtil.getZAOperation(refRow.get(4).hashCode());
                toAdd.set(3, refRow.get(3));
                toAdd.set(2, refRow.get(2));
                // For a date aggregate the partner is a YEAR dimension of type ABSDATECATEGORICAL,
                // and the chart sort is reset to a fresh ZAChartSortDetails(null, 0, 0) so an
                // earlier sort no longer applies.
                if (opInst.isDtAggregate())
                {
                    toAdd.set(4, "YEAR");
                    toAdd.set(5, "DIMENSIONAL");
                    toAdd.set(6, "ABSDATECATEGORICAL");
                    ctx.setSortDetails(new ZAChartSortDetails(null, 0, 0));
                }
                else
                {
                    toAdd.set(4, "COUNT");
                    toAdd.set(5, "MEASURE");
                    toAdd.set(6, "NUMBER");

                    // The reference row itself becomes a MEACATEGORY dimension; updateRow below
                    // writes this change back into ipData.
                    refRow.set(4, "MEACATEGORY");
                    refRow.set(5, "DIMENSIONAL");
                }
            }
            // Same negated order as in addCountColInXOrY, e.g. 5 gives -5.
            Integer refOrder = ((Integer) refRow.get(10)).intValue() * new Integer(-1).intValue();
            toAdd.set(10, refOrder);
            ipData.addRow(toAdd);
            // updateRow is needed because refRow may have been rewritten above; both operations
            // are regenerated only after the DataObject holds the final rows.
            ipData.updateRow(refRow);
            ctx.genRowZAOperation(toAdd);
            ctx.genRowZAOperation(refRow);
        }
    }

    /**
     * Sorts the enabled ZAViewColInst rows into eight slots: 0 X, 1 Y, 2 color, 3 text, 4 group
     * list, 5 size, 6 threshold, 7 LATLNG. For the single-row slots a later row of the same axis
     * overwrites an earlier one; only Y and group collect several rows, and an axis with no rows
     * leaves its slot null.
     */
    public static Object[] getDOAsArray(DataObject doData) throws DataAccessException
    {
        Object[] data = new Object[8];
        Iterator iterator = doData.getRows("ZAViewColInst");
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            // Column 8 is the enable flag; disabled rows are left out of every slot.
            Boolean enable = (Boolean) row.get(8);
            if (enable)
            {
                Object viewType = row.get(7);
                // The axis name in column 7 is matched by its hash code against the axis constants
                // of the implemented interfaces.
                int vtHash = viewType.hashCode();

                if (vtHash == XAXIS)
                {
                    data[0] = row;
                    continue;
                }
                else if (vtHash == YAXIS)
                {
                    // Y starts as a single Row and becomes a List only when a second Y row turns
                    // up, so callers must test slot 1 with instanceof before casting.
                    Object ob = data[1];
                    List<Row> rowList;
                    if (ob == null)
                    {
                        data[1] = row;
                        continue;
                    }
                    else
                    {
                        if (ob instanceof Row)
                        {
                            rowList = new ArrayList<Row>();
                            rowList.add((Row) ob);
                            data[1] = rowList;
                        }
                        else
                        {
                            rowList = (List<Row>) ob;
                        }
                        rowList.add(row);
                        continue;
                    }
                }
                else if (vtHash == COLORAXIS)
                {
                    data[2] = row;
                    continue;
                }
                else if (vtHash == TEXTAXIS)
                {
                    data[3] = row;
                    continue;
                }
                else if (vtHash == SIZEAXIS)
                {
                    data[5] = row;
                    continue;
                }
                else if (vtHash == THRESHOLD)
                {
                    data[6] = row;
                    continue;
                }
                else if (vtHash == LATLNG)
                {
                    data[7] = row;
                    continue;
                }
                else if (vtHash == GROUP)
                {
                    // Group always ends up as a List, even when it holds a single row.
                    List<Row> grpList = (List<Row>) data[4];
                    if (grpList == null)
                    {
                        grpList = new ArrayList<Row>();
                        data[4] = grpList;
                    }
                    grpList.add(row);
                }
            }
        }
        return data;
    }

    /**
     * Result of getDOAsArrayForChartRules: orgArray is the full axis array, trimArray a six-slot
     * copy without repeated columns, and hasDuplicates tells whether anything was left out of the
     * trimmed copy.
     */
    public static class ChartRuleDO
    {

        public boolean hasDuplicates = false;
        public Object[] orgArray = null;
        public Object[] trimArray = null;
    }

    /**
     * Builds both arrays, treating two rows as the same column when RowSet says they share a
     * column id, or a formula id when a column id is missing. X and Y are always kept; color, text
     * and group are checked against columns seen earlier in that order.
     */
    public static ChartRuleDO getDOAsArrayForChartRules(DataObject doData, ChartContext ctx) throws DataAccessException
    {
        ChartRuleDO ruleDO = new ChartRuleDO();
        // Uses the slot layout of getDOAsArray but stops at size; threshold and LATLNG rows are
        // not carried into the trimmed array.
        Object[] data = new Object[6];
        //Returns data in which element '0' - X, '1' - Y, '2' - Color, '3' - Text, '4' - Group, '5' - Size
        //first, find x,y
        Object[] doArray = getDOAsArray(doData);
        ruleDO.orgArray = doArray;
        ruleDO.trimArray = data;
        //set used col insts to find duplicates.
        HashSet set = new HashSet();
        Row xRow = (Row) doArray[0];
        if (xRow != null)
        {
            data[0] = xRow;
            set.add(new RowSet(xRow));
        }
        Object yRow = doArray[1];
        if (yRow != null)
        {
            // With multi-Y already set in the context, a lone Y row is wrapped in a list in both
            // arrays, so getMatchingRule sees a List and takes its multi-Y path.
            if ((yRow instanceof Row) && ctx.isMultipleY())
            {
                List rowList = new ArrayList();
                rowList.add((Row) yRow);
                data[1] = rowList;
                doArray[1] = rowList;
                set.add(new RowSet((Row) yRow));
            }
            else if (yRow instanceof Row)
            {
                data[1] = yRow;
                set.add(new RowSet((Row) yRow));
            }
            else
            {
                List rowList = (List) yRow;
                for (int k = 0, l = rowList.size(); k < l; k++)
                {
                    Row r = (Row) rowList.get(k);
                    set.add(new RowSet(r));
                }
                data[1] = rowList;
            }
        }
        Row clrRow = (Row) doArray[2];
        if (clrRow != null)
        {
            // An aggregated color column may repeat a column already on X or Y and stays in the
            // trimmed array; a repeated non-aggregated color column is left out and flagged.
            ZAOperation opInst = ctx.getZAOperation(clrRow);
            boolean isAggregate = opInst.isAggregate();
            if (set.contains(new RowSet(clrRow)))
            {
                if (isAggregate)
                {
                    data[2] = clrRow;
                }
                else
                {
                    ruleDO.hasDuplicates = true;
                }
            }
            else
            {
                data[2] = clrRow;
            }
            // Only non-aggregated color columns are remembered, so text or group on the same
            // column as an aggregated color does not count as a repeat.
            if (!isAggregate)
            {
                //add into set only when the clr row is not aggr
                set.add(new RowSet(clrRow));
            }
        }
        Row txtRow = (Row) doArray[3];
        if (txtRow != null)
        {
            if (!set.contains(new RowSet(txtRow)))
            {
                data[3] = txtRow;
                set.add(new RowSet(txtRow));
            }
            else
            {
                ruleDO.hasDuplicates = true;
            }
        }
        // Size is copied without any duplicate check.
        Row sizeRow = (Row) doArray[5];
        if (sizeRow != null)
        {
            data[5] = sizeRow;
        }
        Object grpRow = doArray[4];
        if (grpRow != null)
        {
            if (grpRow instanceof Row)
            {
                if (!set.contains(new RowSet((Row) grpRow)))
                {
                    data[4] = grpRow;
                    set.add(new RowSet((Row) grpRow));
                }
                else
                {
                    ruleDO.hasDuplicates = true;
                }
            }
            else
            {
                // Group rows that repeat a column already used on another axis are left out and
                // flagged; a column repeated inside the group list itself is dropped silently,
                // keeping its first row, and does not set the flag.
                List oldGrpList = (List) grpRow;
                List grpList = new ArrayList();
                HashSet<RowSet> groupSet = new HashSet<RowSet>();
                for (int k = 0, l = oldGrpList.size(); k < l; k++)
                {
                    Row r = (Row) oldGrpList.get(k);
                    RowSet key = new RowSet(r);
                    if (!set.contains(key))
                    {
                        if (!groupSet.contains(key))
                        {
                            groupSet.add(new RowSet(r));
                            grpList.add(r);
                        }
                    }
                    else
                    {
                        ruleDO.hasDuplicates = true;
                    }
                }
                data[4] = grpList;
            }
        }
        return ruleDO;
    }

    /**
     * Builds the instance maps for a view only when the request's KEYMAPS attribute has no entry
     * for viewId. With no attribute at all an empty map is used, so the ZADOParser calls always
     * run; the four maps are created here and passed to ZADOParser to fill.
     */
    public static void initializeVCInstMap(ZDBRequest req, long viewId, DataObject finalDO) throws Exception
    {
        Object keyMaps = req.getAttribute("KEYMAPS");
        HashMap<String, HashMap<String, HashMap<String, String>>> viewIdvsMap = (keyMaps == null) ? new HashMap<String, HashMap<String, HashMap<String, String>>>() : (HashMap<String, HashMap<String, HashMap<String, String>>>) keyMaps;
        String innerViewId = viewId + "";
        if (!viewIdvsMap.containsKey(innerViewId))
        {
            Map cidMapping = new HashMap();
            HashMap<String, String> instKeyMap = new HashMap<String, String>();
            HashMap<String, String> vcInstMap = new HashMap<String, String>();
            HashMap<String, String> savedInstMap = new HashMap<String, String>();

            ZADOParser.setVCInstMapValues(finalDO, vcInstMap, instKeyMap, cidMapping);
            ZADOParser.getOtherPropIndexes(finalDO, vcInstMap, instKeyMap, savedInstMap, req, viewId);
        }
    }

    /**
     * Builds a comparison key from the row's column id, operation, data type, add-on type, column
     * 11, three values of its ZAViewColFunc row and the formula id, joined by PAT. A missing
     * function row or null column contributes the text 'null', e.g.
     * '12_SUM_MEASURE_NUMBER_x_null_null_null_null' for a row whose column 11 holds 'x' and that
     * has no function row or formula.
     */
    public static String vciDuplicateCheckKeyGen(Row r, DataObject dao) throws Exception
    {
        Row vciFunc = dao.getRow("ZAViewColFunc", r);
        StringBuilder key = new StringBuilder();
        key.append(r.get(3)).append(PAT).append(r.get(4)).append(PAT).append(r.get(5)).append(PAT).append(r.get(6)).append(PAT).append(r.get(11)).append(PAT).append(vciFunc != null ? vciFunc.get(3) : null).append(PAT).append(vciFunc != null ? vciFunc.get(4) : null).append(PAT).append(vciFunc != null ? vciFunc.get(5) : null).append(PAT).append(r.get(17));
        return key.toString();
    }

    /**
     * Global cap read from the za.max.allowed.chart.data setting, 1000000 when unset; a setting
     * that is not a number makes parseLong throw NumberFormatException.
     */
    public static Long getMaxAllowedDataPoints()
    {
        return Long.parseLong(ZDBGlobalSettings.get("za.max.allowed.chart.data", "1000000"));
    }

    /**
     * Pivot data-point limit: the database's pivot row limit times 100, divided among the fields
     * that multiply the number of cells. The database id is column 7 of the first ZDBDBObject row.
     */
    public static Long getMaxAllowedDataPoints(DataObject ipData, ZDBRequest req) throws Exception
    {
        Row dbObjRow = ipData.getFirstRow("ZDBDBObject");
        Long dbId = (Long) dbObjRow.get(7);
        Long maxRows = getMaxRowForPivot(dbId, req);
        // This undivided limit is returned as it is when the za.disable.pvtDataLimitProp setting
        // is 'true'.
        Long defLimit = (long) Math.floor(maxRows * 100L);
        boolean disableLimitProp = "true".equals(ZDBGlobalSettings.get("za.disable.pvtDataLimitProp"));
        if (disableLimitProp)
        {
            return defLimit;
        }
        int textColCount = 0;
        int rowColCount = 0;
        int columnColCount = 0;
        Iterator<Row> zaViewRows = ipData.getRows("ZAViewColInst");
        // Disabled rows are counted as well, since the enable flag is not checked here.
        while (zaViewRows.hasNext())
        {
            Row zaRow = zaViewRows.next();
            if (zaRow.get(7).equals("YAXIS"))
            {
                rowColCount++;
            }
            else if (zaRow.get(7).equals("TEXTAXIS"))
            {
                textColCount++;
            }
            else if (zaRow.get(7).equals("XAXIS"))
            {
                columnColCount++;
            }
        }
        int colCountToConsider;
        // With any column (X) field only text fields divide the limit; without one, text and row
        // (Y) fields do. E.g. 2000 pivot rows, one X, two Y and three text fields give 200000 / 3
        // = 66666 by long division.
        if (columnColCount > 0)
        {
            colCountToConsider = textColCount;
        }
        else
        {
            colCountToConsider = textColCount + rowColCount;
        }
        // No dividing field counts as 1, which avoids a division by zero and returns the full
        // limit.
        colCountToConsider = (colCountToConsider > 0) ? colCountToConsider : 1;
        defLimit = (long) Math.floor((maxRows * 100L) / colCountToConsider);
        return defLimit;
    }

    /**
     * Starts from the global max.allowed.pvtrows.alluser setting and lets the database owner's
     * PIVOTROWCOUNT user property override it, the global value being passed as the default. The
     * owner's id is element 4 of the database details.
     */
    public static Long getMaxRowForPivot(Long dbId, ZDBRequest req) throws Exception
    {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        Long ownerZuid = (Long) dbConfig.getDBDetails()[4];
        long maxRows = Long.parseLong(ZDBGlobalSettings.get("max.allowed.pvtrows.alluser"));
        maxRows = Long.parseLong(ZDBUserProps.getUserProp("PIVOTROWCOUNT", req, ownerZuid, maxRows + ""));
        return maxRows;
    }

    /**
     * Wraps a Row so that hash sets compare column instances by their column, not by the Row
     * itself; getDOAsArrayForChartRules uses it to find repeated columns across axes.
     */
    public static class RowSet
    {

        Row r;

        public RowSet(Row r)
        {
            this.r = r;
        }

        @Override
        public boolean equals(Object newRow)
        {
            // Hash codes are compared first as a shortcut. Equal hashes then need equal column
            // ids, or, when either column id is null, equal non-null formula ids; rows with
            // neither id never compare equal.
            if (hashCode() == newRow.hashCode())
            {
                RowSet rs = (RowSet) newRow;
                // The argument is cast without a type check, so only RowSet objects may be
                // compared with it.
                Object orgColId = r.get(3),
                 compColId = rs.r.get(3);
                if (orgColId != null && compColId != null)
                {
                    return orgColId.equals(compColId);
                }
                else
                {
                    Object orgFormId = r.get(17),
                     compFormId = rs.r.get(17);
                    return ((orgFormId != null) && (compFormId != null)) ? orgFormId.equals(compFormId) : false;
                }
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            // Mirrors equals: the column id's hash first, then the formula id's, and the identity
            // hash for rows with neither.
            if (r.get(3) != null)
            {
                return r.get(3).hashCode();
            }
            else if (r.get(17) != null)
            {
                return r.get(17).hashCode();
            }
            else
            {
                return super.hashCode();
            }

        }
    }

    /**
     * Map from each row's order key to the row, built once per context and cached under
     * ORDER_VS_VIEWCOLINST; later changes to the config rows are not reflected in the cached map.
     */
    public static HashMap<String, Row> getOrderVsViewColInst(ChartContext ctx) throws Exception
    {
        HashMap<String, Row> orderVsInstMap = (HashMap<String, Row>) ctx.getFromContext(ORDER_VS_VIEWCOLINST);
        if (orderVsInstMap == null)
        {
            orderVsInstMap = getOrderVsViewColInst(ctx.getZAConfig());
            ctx.addInContext(ORDER_VS_VIEWCOLINST, orderVsInstMap);
        }
        return orderVsInstMap;
    }

    /**
     * Includes disabled rows. Rows with no order are skipped, and when two rows share an order the
     * later one replaces the earlier in the map.
     */
    public static HashMap<String, Row> getOrderVsViewColInst(DataObject data) throws Exception
    {
        HashMap<String, Row> orderVsInstMap = new HashMap<String, Row>();
        Iterator iterator = data.getRows("ZAViewColInst");
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            String key = generateKey(row);
            if (key != null)
            {
                orderVsInstMap.put(key, row);
            }
        }
        return orderVsInstMap;
    }

    /**
     * Cached per context under ROWLIST_BY_AXISTYPE, in the same way as getOrderVsViewColInst.
     */
    public static List<Row>[] getDOAsArrayOfList(ChartContext ctx) throws Exception
    {
        List<Row>[] rowListByType = (List<Row>[]) ctx.getFromContext(ROWLIST_BY_AXISTYPE);
        if (rowListByType == null)
        {
            rowListByType = getDOAsArrayOfList(ctx.getZAConfig());
            ctx.addInContext(ROWLIST_BY_AXISTYPE, rowListByType);
        }
        return rowListByType;
    }

    /**
     * Same slot layout as getDOAsArray, but every filled slot is a List, so X, color and the other
     * single-row slots keep all their rows instead of the last one; slots with no rows stay null.
     */
    public static List<Row>[] getDOAsArrayOfList(DataObject doData) throws Exception
    {
        List<Row>[] data = new List[8];
        Iterator iterator = doData.getRows("ZAViewColInst");
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            Boolean enable = (Boolean) row.get(8);
            if (enable)
            {
                Object viewType = row.get(7);
                int vtHash = viewType.hashCode();
                int pos = -1;
                if (vtHash == XAXIS)
                {
                    pos = 0;
                }
                else if (vtHash == YAXIS)
                {
                    pos = 1;
                }
                else if (vtHash == COLORAXIS)
                {
                    pos = 2;
                }
                else if (vtHash == TEXTAXIS)
                {
                    pos = 3;
                }
                else if (vtHash == GROUP)
                {
                    pos = 4;
                }
                else if (vtHash == SIZEAXIS)
                {
                    pos = 5;
                }
                else if (vtHash == THRESHOLD)
                {
                    pos = 6;
                }
                else if (vtHash == LATLNG)
                {
                    pos = 7;
                }
                List<Row> grpList = data[pos];
                if (grpList == null)
                {
                    grpList = new ArrayList<Row>();
                    data[pos] = grpList;
                }
                grpList.add(row);
            }
        }
        return data;
    }

    /**
     * Returns the first MULTI_Y_RULES entry that fits when Y holds several rows. Per axis a rule
     * code of 3 fits anything, 5 an empty axis or a MEASURE, 6 an empty axis or a DIMENSIONAL, 7
     * an empty axis or an aggregate, 8 an aggregate or expression column, and any other code must
     * equal the axis data-type hash.
     */
    private static int[] getMatchingRuleForMultiY(Object[] doArray, ChartContext ctx, DataObject data, ZDBRequest req) throws Exception
    {
        int[] axisArray = new int[4];//just x , y , color and txt.[0-x, 1-y, 2-color, 3-txt]
        ZAOperation[] axisInst = new ZAOperation[4];
        // Works on a copy of the Y list, so appending the LATLNG row for a chart without X does
        // not alter doArray; that row is then checked like any other Y row.
        List yRow = new ArrayList((List) doArray[1]);
        if (doArray[0] == null && doArray.length > 7 && doArray[7] != null)
        {
            yRow.add(doArray[7]);
        }
        // y can hold several rows; a single y row is used directly in the axis check below
        int yLen = yRow.size();
        int[] yArray = new int[yLen];
        ZAOperation[] yInst = new ZAOperation[yLen];
        for (int i = 0; i < yLen; i++)
        {
            Row row = (Row) yRow.get(i);
            yArray[i] = row.get(5).hashCode();
            yInst[i] = ctx.getZAOperation(row);
        }
        // Slot 1 of axisArray is reached only when the rule's Y code is 3, which fits anything;
        // any other Y code is checked row by row against yArray below.
        int yDT = 3;
        ZAOperation yOp = null;
        if (yLen == 1)
        {
            yDT = yArray[0];
            yOp = yInst[0];
        }
        for (int i = 0; i < 4; i++)
        {
            if (i == 1)
            {
                axisArray[i] = yDT;
                axisInst[i] = yOp;
            }
            else
            {
                Row row = (Row) doArray[i];
                if (row != null)
                {
                    axisArray[i] = row.get(5).hashCode();
                    axisInst[i] = ctx.getZAOperation(row);
                }
                else
                {
                    // An empty axis gets code 4, which rule codes 5 and 6 accept as well as 3.
                    axisArray[i] = 4;
                    axisInst[i] = null;
                }
            }
        }
        int[] grpArray = null;
        ZAOperation[] grpInst = null;
        if (doArray[4] != null)
        {
            List grpList = (List) doArray[4];
            grpArray = new int[grpList.size()];
            grpInst = new ZAOperation[grpList.size()];
            int size = grpList.size();
            for (int i = 0; i < size; i++)
            {
                Row row = (Row) grpList.get(i);
                grpArray[i] = row.get(5).hashCode();
                grpInst[i] = ctx.getZAOperation(row);
            }
        }
        // Rules are tried in table order, and the first whose X, Y, color, text and group codes
        // all fit is returned, being the shared table entry itself.
        int length = MULTI_Y_RULES.length;
        rules:
        for (int i = 0; i < length; i++)
        {
            int[] rule = MULTI_Y_RULES[i];
            for (int j = 0; j < 4; j++)
            {
                // Multi-Y: every Y row must fit the rule's Y code on its own; a single row that
                // does not fit moves the search on to the next rule.
                if (j == 1 && rule[1] != 3)
                {
                    //so y is multi here....so check whether its all in similar range or not.
                    for (int k = 0; k < yLen; k++)
                    {
                        if ((rule[1] == 5) && (yArray[k] == 4 || yArray[k] == MEASURE))
                        {
                        }
                        else if ((rule[1] == 6) && (yArray[k] == 4 || yArray[k] == DIMENSIONAL))
                        {
                        }
                        else if (rule[1] == 7 && ((yInst[k] == null) || yInst[k].isAggregate()))
                        {
                        }
                        else if ((rule[1] == 8 && yInst[k].isAggregate()) || ((rule[1] == 8 && yInst[k].isExprCol())))
                        {
                        }
                        else if (rule[1] != yArray[k])
                        {
                            continue rules;
                        }
                    }
                }
                else
                {
                    boolean aggOpr = false;
                    if (axisInst[j] != null)
                    {
                        aggOpr = axisInst[j].isAggregate() || axisInst[j].isExprCol();
                    }
                    if (rule[j] == 3)
                    {
                    }
                    else if ((rule[j] == 5) && (axisArray[j] == 4 || axisArray[j] == MEASURE))
                    {
                    }
                    else if ((rule[j] == 6) && (axisArray[j] == 4 || axisArray[j] == DIMENSIONAL))
                    {
                    }
                    else if (rule[j] == 7 && ((axisInst[j] == null) || aggOpr))
                    {
                    }
                    else if ((rule[j] == 8 && aggOpr) || ((rule[j] == 8 && aggOpr)))
                    {
                    }
                    else if (rule[j] != axisArray[j])
                    {
                        continue rules;
                    }
                }
            }
            // Every group row must fit the rule's group code in slot 4; a code of 3, or no group
            // rows at all, skips the check.
            if (grpArray != null && rule[4] != 3)
            {
                for (int j = 0, grpLength = grpArray.length; j < grpLength; j++)
                {
                    if (rule[4] == 5 && (grpArray[j] == 4 || grpArray[j] == MEASURE))
                    {
                    }
                    else if (rule[4] == 6 && (grpArray[j] == 4 || grpArray[j] == DIMENSIONAL))
                    {
                    }
                    else if (rule[4] == 7 && (grpInst[j] == null || grpInst[j].isAggregate()))
                    {
                    }
                    else if ((rule[4] == 8 && grpInst[j].isAggregate()) || ((rule[4] == 8 && grpInst[j].isAggregate())))
                    {
                    }
                    else if (rule[4] != grpArray[j])
                    {
                        continue rules;
                    }
                }
            }
            return rule;
        }
        // no proper rule matching...so give exception..
        //If color is measure but invalid color, throw exception even if chart is multiy
        String errorMsg = null;
        // The error message asks for an X column when X is empty and, when a color column is
        // present, names it for removal; when both apply the parts are joined with '.\n'.
        if (doArray[0] == null)
        {
            errorMsg = I18NAPI.getValForRequest(req, "zrpt.za.chart.drop_clm_x");
        }
        if (doArray[2] != null)
        {
            if (errorMsg != null)
            {
                errorMsg = errorMsg + ".\n"; //no i18n
            }
            else
            {
                errorMsg = "";
            }
            Row clrRow = (Row) doArray[2];
            ZAFieldInstance fieldIns = ctx.getZAFieldInstance(clrRow);
            String displColName = fieldIns.getDisplayName();
            errorMsg = errorMsg + I18NAPI.get(req).f("zrpt.za.chart.rmv_field_color", displColName);
        }
        throw new ZDBException(ZAErrorCodes.ZA_REM_CLR_COL, new Object[]
                {
                        errorMsg
                }, null);
    }

    /**
     * Returns the rule for the dragged columns and the view type: the summary rule for types 10,
     * 3, 4 and 8; a LATLNG rule for map charts of type 2; the multi-Y matcher when Y is a list;
     * otherwise the first RULES entry that fits X, Y, color, text and group.
     */
    private static int[] getMatchingRule(Object[] doArray, ChartContext ctx, int type, DataObject data, ZDBRequest req) throws Exception
    {
        // Recording multi-Y in the context here lets preProcessRule, updateBubbleRules and
        // processGeoRuleset read it later.
        if (doArray[1] instanceof List)
        {
            ctx.setMultipleY(true);
        }
        //Returns data in which element '0' - X, '1' - Y, '2' - Color, '3' - Text, '4' - Group, '5' - Size
        //rule according to this.
        if (type == 10 || type == 3 || type == 4 || type == 8)
        {
            // Type 4 needs a Y or a group column and type 3 needs at least one of X, Y or text;
            // otherwise a specific ZDBException is thrown before any rule is returned.
            if (type == 4 && doArray[1] == null && doArray[4] == null)
            {
                throw new ZDBException(ZAErrorCodes.ZA_DROP_SUM_CODE, null, null);
            }
            if (type == 3 && doArray[1] == null && doArray[0] == null && doArray[3] == null)
            {
                throw new ZDBException(ZAErrorCodes.ZA_DROP_PIVOT_CODE, null, null);
            }

            return SUMMARY_VIEW_RULE;
        }
        if (doArray[1] instanceof List)
        {
            //its multi Y
            //special rule here.
            if (ctx.isLatLngChart() && type == 2)
            {
                int[] rule = DUMMY_LATLNG_RULE;
                rule[7] = 19;
                return processGeoRuleset(rule, ctx, doArray);
            }
            else
            {
                // The multi-Y rule goes through preProcessRule and the geo pass just as a single-Y
                // rule does.
                int[] rule = getMatchingRuleForMultiY(doArray, ctx, data, req);
                rule = preProcessRule(rule, doArray, ctx);
                return processGeoRuleset(rule, ctx, doArray);
            }
        }
        else if (ctx.isLatLngChart() && type == 2)
        {
            int[] rule = DUMMY_LATLNG_RULE;
            return processGeoRuleset(rule, ctx, doArray);
        }
        ZAOperation[] axisInst = new ZAOperation[4];//just x , y , color and txt.[0-x, 1-y, 2-color, 3-txt]
        int[] axisArray = new int[4];//just x , y , color and txt.[0-x, 1-y, 2-color, 3-txt]
        Boolean emptyList = true;
        // Single-Y path: slots 0 to 3 are each a single Row here, coded by their data-type hash in
        // column 5, or 4 when empty.
        for (int i = 0; i < 4; i++)
        {
            Row row = (Row) doArray[i];
            if (row != null)
            {
                emptyList = false;

                axisArray[i] = row.get(5).hashCode();
                axisInst[i] = ctx.getZAOperation(row);
            }
            else
            {
                axisArray[i] = 4;
                axisInst[i] = null;
            }
        }
        int[] grpArray = null;
        ZAOperation[] grpInst = null;
        if (doArray[4] != null)
        {
            List grpList = (List) doArray[4];
            grpArray = new int[grpList.size()];
            grpInst = new ZAOperation[grpList.size()];
            Iterator itr = grpList.iterator();
            int size = grpList.size();
            for (int i = 0; i < size; i++)
            {
                Row row = (Row) grpList.get(i);
                grpArray[i] = row.get(5).hashCode();
                grpInst[i] = ctx.getZAOperation(row);
            }
        }

        int length = RULES.length;
        rules:
        for (int i = 0; i < length; i++)
        {
            int[] rule = RULES[i];
            for (int j = 0; j < 4; j++)
            {
                // Unlike the multi-Y matcher, code 8 here accepts only aggregates, not expression
                // columns.
                boolean aggOpr = false;
                if (axisInst[j] != null)
                {
                    aggOpr = axisInst[j].isAggregate();
                }

                if (rule[j] == 3)
                {
                }
                else if ((rule[j] == 5) && (axisArray[j] == 4 || axisArray[j] == MEASURE))
                {
                }
                else if ((rule[j] == 6) && (axisArray[j] == 4 || axisArray[j] == DIMENSIONAL))
                {
                }
                else if (rule[j] == 7 && ((axisInst[j] == null) || aggOpr))
                {
                }
                else if ((rule[j] == 8)
                        && (aggOpr))
                {
                }
                else if (rule[j] != axisArray[j])
                {
                    continue rules;
                }
            }
            // Group codes 3, 5, 6 and 7 work as they do for the axes; code 8 gets no special case
            // for groups, so it must equal the group row's data-type hash.
            if (grpArray != null && rule[4] != 3)
            {
                for (int j = 0, grpLength = grpArray.length; j < grpLength; j++)
                {
                    if (rule[4] == 5 && (grpArray[j] == 4 || grpArray[j] == MEASURE))
                    {
                    }
                    else if (rule[4] == 6 && (grpArray[j] == 4 || grpArray[j] == DIMENSIONAL))
                    {
                    }
                    else if (rule[4] == 7 && (grpInst[j] == null || grpInst[j].isAggregate()))
                    {
                    }
                    else if (rule[4] != grpArray[j])
                    {
                        continue rules;
                    }
                }
            }
            // Every change made by the later steps is done on a clone, so the entry in RULES
            // itself is left unchanged.
            rule = preProcessRule(rule, doArray, ctx);
            return processGeoRuleset(rule, ctx, doArray);
        }
        // Thrown when no single-Y rule fits the dragged columns.
        throw new ZDBException(ZAErrorCodes.ZA_DROP_X_Y_CODE, null, null);
    }

    /**
     * Turns the butterfly option off when rule slot 10 is 111 or when a single-Y chart has no
     * color column; it never turns the option on.
     */
    private static void setButterflyRule(int[] rule, Object[] doArray, ChartContext ctx)
    {
        if (rule[10] == 111
                || (!ctx.isMultipleY() && ((Row) doArray[2]) == null))
        {
            ctx.setButterflyStatus(false);
        }
    }

    /**
     * Adjusts a matched rule to the columns actually dragged, cloning before each change so the
     * rule tables stay untouched. Slot 6 becomes the context's meta type and slot 7 the default
     * graph; slots 8 to 26 are per-graph entries that handleContextAndRule compares with
     * ZAChartTypes.NOT_SUPPORTED.
     */
    private static int[] preProcessRule(int[] rule, Object[] doArray, ChartContext ctx) throws Exception
    {
        // The condition comes down to a single-Y chart where X or Y is empty; the base row is Y
        // when X is empty, otherwise X.
        if (!ctx.isMultipleY() && (doArray[0] == null || ((doArray[1] == null && (doArray[0] != null || doArray[1] != null)))))
        {
            Row baseRow = (doArray[0] == null) ? (Row) doArray[1] : (Row) doArray[0];
            boolean isFormula = baseRow.get(3) == null && baseRow.get(17) != null;
            // A lone formula column takes its meta type from slot 13, gets 13 as default graph and
            // sets graph slots 9, 10, 11, 17 and 18 to 111.
            if (isFormula)//dragged formula
            {
                rule = rule.clone();
                rule[6] = rule[13];
                rule[7] = 13;
                rule[9] = 111;
                rule[18] = 111;
                rule[10] = 111;
                rule[11] = 111;
                rule[17] = 111;
            }
        }
        // With X and Y both set, a date aggregate on either one takes its meta type from slot 12
        // with default graph 13 and sets the same five graph slots to 111 as the formula case.
        if (!ctx.isMultipleY() && doArray[0] != null && doArray[1] != null)
        {
            Row xRow = (Row) doArray[0], yRow = (Row) doArray[1];
            boolean isDtAggregate = ctx.getZAOperation(xRow).isDtAggregate() || ctx.getZAOperation(yRow).isDtAggregate();
            if (isDtAggregate)
            {
                rule = rule.clone();
                rule[6] = rule[12];
                rule[7] = 13;
                rule[9] = 111;
                rule[11] = 111;
                rule[17] = 111;
                rule[18] = 111;
                rule[10] = 111;
            }
        }
        // Window functions, statistical functions and showing missing values each set slot 8 to
        // 111.
        if (ctx.hasWindowFunction() || ctx.hasStatFunction() || ctx.hasShowMissingValue())
        {
            rule = rule.clone();
            rule[8] = 111;
        }
        // updateBubbleRules always returns a clone, so the rule can be changed in place from here
        // on without touching the tables.
        rule = updateBubbleRules(rule, ctx, doArray);
        // Without X the remaining X-based adjustments are skipped and the rule returns as it
        // stands.
        if (doArray[0] == null)
        {
            return rule;
        }
        Row clrRow = (Row) doArray[2];
        Row xRow = (Row) doArray[0];
        // Slot 25 becomes 1 only when X and Y are both symbol or date axes, color is an aggregate
        // or date aggregate, and any text and every group column are aggregates too.
        if (!ctx.isMultipleY() && doArray[0] != null && doArray[1] != null && clrRow != null)
        {
            Row yRow = (Row) doArray[1];
            ZAOperation xOper = ctx.getZAOperation(xRow);
            boolean isXDimensional = xOper.isXYSymbol() || xOper.isDateAxis();
            ZAOperation yOper = ctx.getZAOperation(yRow);
            boolean isYDimensional = yOper.isXYSymbol() || yOper.isDateAxis();
            ZAOperation clrOper = ctx.getZAOperation(clrRow);
            boolean isClrAggregate = clrOper.isAggregate() || clrOper.isDtAggregate();
            Row textRow = (Row) doArray[3];
            boolean validTextRow = true;
            if (textRow != null)
            {
                ZAOperation textOper = ctx.getZAOperation(textRow);
                validTextRow = textOper.isAggregate();
            }
            boolean validTooltipRow = true;
            List<Row> grpList = (List<Row>) doArray[4];
            if (grpList != null)
            {
                for (Iterator<Row> itr = grpList.iterator(); itr.hasNext();)
                {
                    Row groupRow = itr.next();
                    ZAOperation grpOper = ctx.getZAOperation(groupRow);
                    if (!grpOper.isAggregate())
                    {
                        validTooltipRow = false;
                        break;
                    }
                }
            }
            if (isXDimensional && isYDimensional && isClrAggregate && validTextRow && validTooltipRow)
            {
                rule = rule.clone();
                rule[25] = 1;
            }
        }

        // defGraphLine picks graph 12 over 13 later on. The SHOW_LINE_FOR_SCATTER database
        // property turns it on when the default graph is 13 and slot 12 is not 111; failing that,
        // an ABSDATECATEGORICAL X turns it on unless a color column's color type is not 1.
        boolean defGraphLine = false;
        if (rule[7] == 13 && rule[12] != 111)
        {
            DBConfig dbConf = ZDBCacheAPI.getDBConfig((Long) ctx.getZAConfig().getRow("ZDBDBObject").get(7), ctx.getZDBRequest());
            defGraphLine = dbConf.getDBProp("SHOW_LINE_FOR_SCATTER") != null && (dbConf.getDBProp("SHOW_LINE_FOR_SCATTER").equals("true"));
        }
        if (!defGraphLine)
        {
            defGraphLine = (xRow != null && xRow.get(6).hashCode() == ABSDATECATEGORICAL);
            if (defGraphLine && clrRow != null)
            {
                defGraphLine = ctx.getZAOperation(clrRow).getClrType() == 1;
            }
        }
        // This branch writes into the rule without cloning; updateBubbleRules above has already
        // made it a private copy.
        if (isPerCellTholdInClrBand(ctx, clrRow))
        {
            // a per-cell threshold colour band restricts the allowed charts
            rule[10] = 111;
            rule[11] = 111;
            rule[13] = 111;
            rule[20] = 111;
            rule[7] = 12;
        }
        if (clrRow != null)
        {
            ZAOperation clrOp = ctx.getZAOperation(clrRow);

            // An aggregated color column sets slot 18 to 111.
            if (clrOp.isAggregate())
            {
                rule[18] = 111;
            }
        }

        // For default graphs 9, 10, 11, 15, 16, 17, 18 and 20 the rule falls back to graph 12 or
        // 13 when a dimensional X meets a non-aggregated Y, or a dimensional Y meets a
        // non-aggregated X.
        int gt = rule[7];
        if ((gt == 10) || (gt == 9) || (gt == 11) || (gt == 17) || (gt == 18) || (gt == 15) || (gt == 16) || (gt == 20))
        {
            Object yOb = doArray[1];
            if (xRow != null && yOb != null)
            {
                int xDTCode = xRow.get(5).hashCode();
                boolean change = false;
                if (yOb instanceof Row)
                {
                    Row yRow = (Row) yOb;
                    int yDTCode = yRow.get(5).hashCode();
                    ZAOperation yOpInst = ctx.getZAOperation(yRow);
                    ZAOperation xOpInst = ctx.getZAOperation(xRow);
                    change = ((xDTCode == DIMENSIONAL) && !yOpInst.isAggregate()) || ((yDTCode == DIMENSIONAL) && !xOpInst.isAggregate());
                }
                else
                {
                    // With several Y rows only a dimensional X is tested: an expression column
                    // clears the flag, a plain aggregate leaves it unchanged, and any other row
                    // sets it and ends the loop, so a later expression column cannot clear it
                    // again.
                    if (xDTCode == DIMENSIONAL)
                    {
                        List<Row> yRows = (List<Row>) yOb;
                        int length = yRows.size();
                        for (int i = 0; i < length; i++)
                        {
                            ZAOperation yOpInst = ctx.getZAOperation(yRows.get(i));
                            if (yOpInst.isExprCol())
                            {
                                change = false;
                            }
                            else if (yOpInst.isAggregate() && !yOpInst.isDtAggregate())
                            {
                            }
                            else
                            {
                                change = true;
                                break;
                            }
                        }
                    }
                }
                if (change)
                {
                    // The fallback uses slot 12 and graph 12 when defGraphLine is set, otherwise
                    // slot 13 and graph 13, and sets graph slots 9, 10, 11, 15, 16, 17 and 18 to
                    // 111.
                    int[] dupRule = rule.clone();
                    dupRule[6] = defGraphLine ? dupRule[12] : dupRule[13];
                    dupRule[7] = defGraphLine ? 12 : 13;
                    dupRule[9] = 111;
                    dupRule[10] = 111;
                    dupRule[11] = 111;
                    dupRule[17] = 111;
                    dupRule[18] = 111;
                    dupRule[15] = 111;
                    dupRule[16] = 111;

                    return dupRule;
                }
            }
        }
        // Reached only when no fallback applied: defGraphLine alone moves the default to graph 12,
        // with its meta type taken from slot 12.
        if (defGraphLine)
        {
            int[] dupRule = rule.clone();
            dupRule[6] = dupRule[12];
            dupRule[7] = 12;
            return dupRule;
        }
        return rule;
    }

    /**
     * True only when a color column exists and its operation is an aggregate.
     */
    public static boolean isGeoHeatMapAllowed(ChartContext ctx, Row clrRow) throws Exception
    {
        if (clrRow != null)
        {
            ZAOperation clrOpr = ctx.getZAOperation(clrRow);
            return clrOpr.isAggregate();
        }
        return false;
    }

    /**
     * True when the config has per-cell thresholds and the color column is aggregated or has the
     * NUMBER add-on type in column 6.
     */
    public static boolean isPerCellTholdInClrBand(ChartContext ctx, Row clrRow) throws Exception
    {
        List perCellThold = DynThresholdUtil.getPerCellThold(ctx.getZAConfig());
        if (clrRow != null && !perCellThold.isEmpty())
        {
            ZAOperation clrOpr = ctx.getZAOperation(clrRow);
            if (clrOpr.isAggregate() || clrRow.get(6).hashCode() == NUMBER)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For multi-Y charts, stores in the context whether every Y row is aggregated; getMultiYChart
     * reads that status to choose the packed bubble subtype. A single-Y chart returns false and
     * leaves the stored status unchanged.
     */
    private static boolean isMulYPackedBubbleAllowed(ChartContext ctx, Object[] doArray)
    {
        boolean packBubble = false;
        if (ctx.isMultipleY())
        {
            Object yObj = doArray[1];
            // Slot 1 can still be a single Row when multi-Y came from the context rather than from
            // a Y list.
            if (!(yObj instanceof Row))
            {
                packBubble = true;
                List rowList = (List) yObj;
                for (int k = 0, l = rowList.size(); k < l; k++)
                {
                    Row yRow = (Row) rowList.get(k);
                    ZAOperation opr = ctx.getZAOperation(yRow);
                    if (!opr.isAggregate())
                    {
                        packBubble = false;
                        break;
                    }
                }
            }
            else
            {
                Row yRow = (Row) yObj;
                ZAOperation opr = ctx.getZAOperation(yRow);
                if (opr.isAggregate())
                {
                    packBubble = true;
                }
            }
            ctx.setPackBubbleStatus(packBubble);

        }
        return packBubble;
    }

    /**
     * Always clones first, so every later in-place change in preProcessRule works on a copy.
     * Without a size column, slot 20 is set to 111 unless packed bubbles are allowed; with a size
     * column, a multi-Y chart without X is rejected as INVALID_CHART.
     */
    private static int[] updateBubbleRules(int[] rule, ChartContext ctx, Object[] doArray) throws Exception
    {
        rule = rule.clone();

        Row sizeRow = (Row) doArray[5];
        if (sizeRow == null)
        {
            if (!isMulYPackedBubbleAllowed(ctx, doArray))
            {
                rule[20] = isMulYPackedBubbleAllowed(ctx, doArray) ? rule[20] : 111;
            }
        }
        else
        {
            if (ctx.isMultipleY() && doArray[0] == null)
            {
                throw new ZDBException(ZAErrorCodes.INVALID_CHART, null, null);
            }
        }
        return rule;
    }

    /**
     * Adjusts the map slots on a clone of the rule. Without a geo column, slots 19, 21, 22, 23, 24
     * and 26 are all set to 111; with one, unusable map graphs are cleared and slot 7 is set to
     * the best remaining map graph.
     */
    public static int[] processGeoRuleset(int[] rule, ChartContext ctx, Object[] doArray) throws Exception
    {
        Row sizeRow = (Row) doArray[5];
        Row clrRow = (Row) doArray[2];
        Boolean isMultiY = ctx.isMultipleY();
        rule = rule.clone();
        Boolean hasGeoCol = ctx.isGeoColInvolved();
        Integer georole = ctx.getInvGeorole();
        boolean isGeoHeatMapAllowed = isGeoHeatMapAllowed(ctx, clrRow);
        if (!hasGeoCol)
        {
            rule[26] = 111;
            rule[22] = 111;
            rule[24] = 111;
            rule[23] = 111;
            rule[21] = 111;
            rule[19] = 111;
        }
        else
        {
            // Slot 22 is dropped for a geo role of 4 or above. Slots 23 and 24 need a color column
            // or multi-Y; when they are kept, slot 24 takes slot 23's value.
            rule[22] = (georole >= 4) ? 111 : rule[22];
            rule[23] = rule[24] = ((clrRow == null) && !isMultiY) ? 111 : rule[23];
            // Without a size column slots 24 and 21 are set to 111, whatever the step above left
            // in them.
            if (sizeRow == null)
            {
                rule[24] = 111;
                rule[21] = 111;
            }
            // An aggregated color column sets slot 26 to 7, enabling the geo heat map entry.
            rule[26] = isGeoHeatMapAllowed ? 7 : rule[26];
            // Default map graph: 26 when slot 26 is not 111; else, if slot 23 is 111, 19 without a
            // size column or 21 with one; otherwise 23 without size or 24 with it. E.g. no heat
            // map, a color column and no size column give 23.
            Integer bestGrph = ((rule[26] == 111) ? ((rule[23] == 111) ? ((sizeRow == null) ? 19 : 21) : ((sizeRow == null) ? 23 : 24)) : 26);
            rule[7] = bestGrph;
        }
        return rule;
    }

    /**
     * Type 2 is not 10, so the view type held by the new context replaces it.
     */
    public static ChartContext getBestChart(DataObject data, ZDBRequest req) throws Exception
    {
        return getBestChart(data, req, 2);
    }

    /**
     * Creates the ChartContext for the view, matches a rule and stores it through
     * handleContextAndRule. Only type 10 is kept as passed; any other type is replaced by the
     * context's view type.
     */
    public static ChartContext getBestChart(DataObject data, ZDBRequest req, int type) throws Exception
    {
        int[] rule = null;
        ChartContext ctx = new ChartContext(req, data);
        if (type != 10)
        {
            type = ctx.getViewType();
        }
        if (type == 2)
        {
            // For chart views the rule is matched on the full array and, when repeated columns
            // were found, again on the trimmed array; the full-array match alone decides the
            // butterfly status.
            ChartRuleDO ruleDo = getDOAsArrayForChartRules(data, ctx);
            int[] baseRule = getMatchingRule(ruleDo.orgArray, ctx, type, data, req);
            setButterflyRule(baseRule, ruleDo.orgArray, ctx);
            if (ruleDo.hasDuplicates)
            {
                int[] trimRule = getMatchingRule(ruleDo.trimArray, ctx, type, data, req);
                if (trimRule != null)
                {
                    rule = trimRule.clone();
                    int start = 8;
                    int end = rule.length;

                    // From slot 8 on, a graph that the trimmed rule marks 111 but the full rule
                    // allows takes the full rule's value, e.g. trimmed 111 and full 5 give 5.
                    for (int i = start; i < end; i++)
                    {
                        if (rule[i] == 111 && baseRule[i] != 111)
                        {
                            rule[i] = baseRule[i];
                        }
                    }
                    // Slot 17 is set to 111 whenever the original array has a text column, even
                    // when both matches allowed it.
                    if (rule[17] != 111 && ruleDo.orgArray[3] != null)
                    {
                        rule[17] = 111;
                    }
                }
            }
            else
            {
                rule = baseRule;
            }
        }
        else
        {
            Object[] doArray = getDOAsArray(data);
            rule = getMatchingRule(doArray, ctx, type, data, req);
        }
        if (rule == null)
        {
            throw new ZDBException(ZAErrorCodes.ZA_NO_GRAPH_CODE, null, null);
        }
        handleContextAndRule(data, req, ctx, rule);
        // Type 8 always ends as a table chart, replacing whatever graph handleContextAndRule
        // chose.
        if (type == 8)
        {
            ctx.setGraphType(ZAChartTypes.TABLE_CHART);
        }
        return ctx;
    }

    /**
     * Stores the rule's meta type, the saved graph types and the rule in the context, then chooses
     * the graph type and records the allowed graph names. ZAAnalysisView column 3 holds the saved
     * graph, column 6 its subtype and column 5 the merge flag.
     */
    public static void handleContextAndRule(DataObject data, ZDBRequest req, ChartContext ctx, int[] rule) throws Exception
    {
        ctx.setMetaType(rule[6]);
        String prevGraphType = (String) data.getFirstRow("ZAAnalysisView").get(3);
        String prevSubGraphType = (String) data.getFirstRow("ZAAnalysisView").get(6);
        ctx.setPrevGraphTypeVal(prevGraphType, prevSubGraphType);
        ctx.setRule(rule);

        Collection allowedGraphs = new HashSet();
        int start = 8;
        int end = 26;

        // Slots 8 to 26 inclusive are turned into graph names through ctx.getGraphName, so the
        // allowed set holds names and is compared with saved graph names.
        for (int i = start; i <= end; i++)
        {
            if (rule[i] != ZAChartTypes.NOT_SUPPORTED)
            {
                allowedGraphs.add(ctx.getGraphName(i));
            }
        }
        Row sizeRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, "SIZEAXIS", data); //NO I18n
        Boolean hasGeoCol = ctx.isGeoColInvolved();
        // A saved graph other than BEST is kept when the rule still allows it; every other case
        // below applies to BEST or falls through to the rule's default.
        if (!prevGraphType.equals("BEST") && allowedGraphs.contains(prevGraphType))
        {
            ctx.setGraphType(ctx.getGraphType(prevGraphType));
        }
        else if (prevGraphType.equals("BEST") && ctx.hasHundredPercGroup())
        {
            if (allowedGraphs.contains("PIE"))
            {
                ctx.setGraphType(ZAChartTypes.PIE);
            }
            else if (allowedGraphs.contains("SBR"))
            {
                ctx.setGraphType(ZAChartTypes.STACKED_BAR);
            }
            else if (allowedGraphs.contains("LINE"))
            {
                ctx.setGraphType(ZAChartTypes.LINE);
            }
            else
            {
                ctx.setGraphType(ZAChartTypes.SCATTER);
            }
        }
        else if (prevGraphType.equals("BEST") && hasGeoCol)
        {
            // Geo columns prefer the geo heat map, then a map pie, in bubble form with a size
            // column, and otherwise a map bubble or map scatter depending on the size column.
            Integer chartType = (allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.GEOHEATMAP])) ? ZAChartTypes.GEOHEATMAP : (allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPPIE])) ? ((sizeRow != null) ? ZAChartTypes.MAPPIEBUBBLE : ZAChartTypes.MAPPIE) : ((sizeRow != null) ? ZAChartTypes.MAPBUBBLE : ZAChartTypes.MAPSCATTER);
            ctx.setGraphType(chartType);
        }
        else if (prevGraphType.equals("BEST") && sizeRow != null && allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.BUBBLE]))
        {
            ctx.setGraphType(ZAChartTypes.BUBBLE);
        }
        else if (prevGraphType.equals("BEST") && allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.HEATMAP]))
        {
            ctx.setGraphType(ZAChartTypes.HEATMAP);
        }
        else
        {
            // Also used when a saved graph other than BEST is no longer allowed by the rule.
            ctx.setGraphType(rule[7]);

        }
        ctx.setAllowedGraphs(allowedGraphs);
        // The single flag in ZAAnalysisView column 5 sets both the number/date merge and the
        // symbol merge.
        Boolean merge = (Boolean) data.getValue("ZAAnalysisView", 5, (Row) null);
        ctx.setMergeNumAndDT(merge);
        ctx.setMergeSymbols(merge);
    }

    /**
     * Axis label for a single instance: a chart.axis.label property stored under the row's order
     * key wins over the field's display value.
     */
    public static String getLabel(ChartContext context, int idx) throws Exception
    {
        Row vRow = context.getInstanceByIndex(idx);
        ZAFieldInstance fieldIns = context.getZAFieldInstance(vRow);
        String dispLabel = fieldIns.getDisplayValueForLabel();
        PropertyContext propCtx = context.getPropContext();
        String valueLabel = propCtx.containsProperty() ? propCtx.getStringProp("chart.axis.label", generateKey(vRow)) : null;
        return valueLabel != null ? valueLabel : dispLabel;
    }

    /**
     * Label for a set of instances, taken from slot 4 of getAxisProperties; axisPos -1 is passed,
     * and the whole property array is cached in the context as a side effect.
     */
    public static String getLabel(ChartContext ctx, int[] idxArray) throws Exception
    {
        Object[] propList = getAxisProperties(ctx, idxArray, -1);
        return (String) propList[4];
    }

    /**
     * Rewrites the criteria held in column colIdx of the row through idMap; a null or empty
     * criteria is left as it is.
     */
    public static void fillPvtCrKeyValue(Row pvCrRow, Map<String, Object> idMap, int colIdx, boolean similarTable)
    {
        String criteria = (String) pvCrRow.get(colIdx);
        if (criteria != null && !(criteria.equals("")))
        {
            pvCrRow.set(colIdx, fillPvtCrKeyValue(criteria, idMap, similarTable));
        }
    }

    /**
     * Array form: colIdx is the same 1-based column number as in the Row form, so the value sits
     * at index colIdx - 1.
     */
    public static void fillPvtCrKeyValue(Object[] pvCrRow, Map<String, Object> idMap, int colIdx, boolean similarTable)
    {
        String criteria = (String) pvCrRow[colIdx - 1];
        if (criteria != null && !(criteria.equals("")))
        {
            pvCrRow[colIdx - 1] = fillPvtCrKeyValue(criteria, idMap, similarTable);
        }
    }

    /**
     * Rebuilds a pivot criteria string pair by pair. Each key is remapped with getNewInstKey; a
     * value starting with VALPATSTR has the key after the marker remapped too, and other values
     * are copied. With similarTable false and 'ZAViewColInst_12' mapped to 40L, key '12' with
     * value 'abc' becomes '40-P-abc'.
     */
    public static String fillPvtCrKeyValue(String criteria, Map<String, Object> idMap, boolean similarTable)
    {
        StringBuffer keyBuffer = new StringBuffer();
        List keyValList = PivotUtil.getSortKeyValList(criteria);
        ArrayList<String> keyList = (ArrayList) keyValList.get(0);
        ArrayList<String> valList = (ArrayList) keyValList.get(1);
        for (int i = 0, j = keyList.size(); i < j; i++)
        {
            String key = keyList.get(i);
            String val = valList.get(i);
            if (i > 0)
            {
                keyBuffer.append(NPAT);
            }
            if (key.equals(NONEPATSTR) && val.equals(NONEPATSTR)) //no i18n
            {
                keyBuffer.append(key).append(PPAT).append(val);
            }
            else
            {
                keyBuffer.append(getNewInstKey(key, idMap, similarTable)).append(PPAT);
                if (val.startsWith(VALPATSTR))
                {
                    keyBuffer.append(VALPATSTR).append(getNewInstKey(val.substring(VALPATSTR.length()), idMap, similarTable));
                }
                else
                {
                    keyBuffer.append(val);
                }
            }
        }
        // NPAT's text is '-N-', so a trailing separator in the input is kept in the output.
        if (criteria.endsWith(NPAT.toString()))
        {
            keyBuffer.append(NPAT);
        }
        return keyBuffer.toString();
    }

    /**
     * Rewrites slot 1 of a property-instance row unless it is 'static', always with similarTable
     * false.
     */
    public static void fillPropInstVal(Object[] propInstRow, Map<String, Object> idMap)
    {
        String instKey = (String) propInstRow[1];
        if (instKey.equals("static"))
        {
            return;
        }
        propInstRow[1] = fillPropInstVal(instKey, idMap, false);
    }

    /**
     * Handles two key shapes. With an underscore only the part before the first '_' is remapped as
     * a column id, e.g. '12_SUM' gives '40_SUM' when 'ColumnDetails_12' maps to 40. Without one,
     * each comma token is remapped: the text inside its last parentheses as a column id, or a bare
     * token as an instance id.
     */
    public static String fillPropInstVal(String instKey, Map<String, Object> idMap, boolean similarTable)
    {
        if (instKey.equals("static"))
        {
            return "static";
        }
        StringBuilder keyBuffer = new StringBuilder();
        if (instKey.contains("_"))
        {
            String[] key = instKey.split("_", 2);
            String newVal = getNewSeqValueLabel(key[0], idMap, similarTable, false).toString();
            keyBuffer.append(newVal).append("_").append(key[1]);
        }
        else
        {
            StringTokenizer tokenizer = new StringTokenizer(instKey, ",");
            while (tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken();
                if (token.lastIndexOf("(") != -1)    //token will be something like Automatic(2349468029)
                {
                    int startIdx = token.lastIndexOf("(");
                    int endIdx = token.lastIndexOf(")");
                    String prefix = token.substring(0, startIdx + 1);
                    String oldVal = token.substring(startIdx + 1, endIdx);
                    Object newVal = getNewSeqValueLabel(oldVal, idMap, similarTable, false);
                    String suffix = token.substring(endIdx);

                    keyBuffer.append(prefix);
                    keyBuffer.append(newVal);
                    keyBuffer.append(suffix);
                }
                else    //token will be like 51802345
                {
                    // A bare token is treated as a view-column-instance id, so a 'NEG' prefix on
                    // it is kept through the remapping.
                    Object newVal = getNewSeqValueLabel(token, idMap, similarTable, true);
                    keyBuffer.append(newVal);
                }
                if (tokenizer.hasMoreTokens())
                {
                    keyBuffer.append(",");
                }
            }
        }
        instKey = keyBuffer.toString();
        return instKey;
    }

    /**
     * Replaces the column id at the start of an instance key. When the whole key is the id it is
     * looked up as a view-column-instance id, otherwise as a column or formula id.
     */
    private static String getNewInstKey(String instKey, Map<String, Object> idMap, boolean similarTable)
    {
        String oldColId = getColId(instKey);
        boolean isVCIReplace = oldColId.equals(instKey);
        String newColId = getNewSeqValueLabel(oldColId, idMap, similarTable, isVCIReplace).toString();
        // String.replace swaps every occurrence of the old id in the key, not only the leading
        // one.
        instKey = instKey.replace(oldColId, newColId);
        return instKey;
    }

    /**
     * Maps one old id to its new value through idMap. Unless similarTable is set, lookup keys
     * carry a table prefix and PAT: ZAViewColInst for instance ids, ZDBFormulaColumn for 'F_' ids,
     * ColumnDetails otherwise. An id with no mapping is kept, and formula ids keep their prefix,
     * e.g. 'F_7' with 7 mapped to 9 gives 'F_9'.
     */
    private static Object getNewSeqValueLabel(String oldVal, Map idMap, boolean similarTable, boolean isVCIReplace)
    {
        boolean isFormula = isFormulaCol(oldVal);
        Object newVal = null;
        if (isVCIReplace)
        {
            boolean isNegVCI = isVirtualVCI(oldVal);
            // A 'NEG' prefix is stripped for the lookup and put back afterwards, e.g. 'NEG12' with
            // 12 mapped to 40 gives 'NEG40', and an unmapped 'NEG12' stays 'NEG12'.
            oldVal = isNegVCI ? oldVal.substring(3) : oldVal;
            Object vciId = similarTable ? idMap.get(oldVal) : idMap.get("ZAViewColInst" + PAT + oldVal);
            // idMap values may be plain Longs or UniqueValueHolder objects, whose held Long is
            // used; any other value leaves newVal null and the old id is used instead.
            if (vciId instanceof Long)
            {
                newVal = (Long) vciId;
            }
            else if (vciId instanceof UniqueValueHolder)
            {
                Long vciIdVal = (Long) ((UniqueValueHolder) vciId).getValue();
                newVal = vciIdVal;
            }
            if (isNegVCI)
            {
                newVal = "NEG" + (newVal == null ? oldVal : newVal);
            }
        }
        else if (isFormula)
        {
            String oldLongVal = oldVal.substring(2);
            newVal = similarTable ? idMap.get(oldLongVal) : idMap.get("ZDBFormulaColumn" + PAT + oldLongVal);
        }
        else
        {
            newVal = similarTable ? idMap.get(oldVal) : idMap.get("ColumnDetails" + PAT + oldVal);
        }
        // Falls back to the old id; for formula ids the 'F_' prefix is taken off here because it
        // is added back just below.
        if (newVal == null)
        {
            newVal = isFormula ? oldVal.substring(2) : oldVal;
        }
        if (isFormula)
        {
            newVal = FORMULA_COL + PAT + newVal;
        }
        return newVal;
    }

    /**
     * Remaps the ids in a label map's KEY and DISPKEY entries, which are stored under the hash
     * codes of those names. Every KEY token must wrap its id in parentheses; DISPKEY tokens may be
     * bare ids, which are remapped as instance ids, and are joined again with ' , '.
     */
    public static void fillLblSeqValues(Map idMap, HashMap keyMap, boolean similarTable)
    {
        String key = (String) keyMap.get("KEY".hashCode());
        String displayKey = (String) keyMap.get("DISPKEY".hashCode());
        StringBuffer keyBuffer = new StringBuffer();
        StringBuffer dKeyBuffer = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(key, ",");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            int startIdx = token.lastIndexOf("(");
            int endIdx = token.lastIndexOf(")");
            String prefix = token.substring(0, startIdx + 1);
            String oldVal = token.substring(startIdx + 1, endIdx);
            Object newVal = getNewSeqValueLabel(oldVal, idMap, similarTable, false);
            String suffix = token.substring(endIdx);

            keyBuffer.append(prefix + newVal + suffix);
            if (tokenizer.hasMoreTokens())
            {
                keyBuffer.append(",");
            }
        }
        tokenizer = new StringTokenizer(displayKey, ",");
        while (tokenizer.hasMoreTokens())
        {
            // DISPKEY tokens are trimmed, so the spaces around the ' , ' separators are dropped
            // before the id is found.
            String token = tokenizer.nextToken().trim();
            Object newVal = null;
            int startIdx = token.lastIndexOf("(");
            int endIdx = token.lastIndexOf(")");

            if (startIdx > -1)
            {
                String prefix = token.substring(0, startIdx + 1);

                String oldVal = token.substring(startIdx + 1, endIdx);
                newVal = getNewSeqValueLabel(oldVal, idMap, similarTable, false);
                String suffix = token.substring(endIdx);

                dKeyBuffer.append(prefix + newVal + suffix);
            }
            else
            {
                String oldVal = token;
                newVal = getNewSeqValueLabel(oldVal, idMap, similarTable, true);
                dKeyBuffer.append(newVal);
            }

            if (tokenizer.hasMoreTokens())
            {
                dKeyBuffer.append(" , "); //no i18n
            }
        }
        keyMap.put("KEY".hashCode(), keyBuffer.toString()); //no i18n
        keyMap.put("DISPKEY".hashCode(), dKeyBuffer.toString()); //no i18n
    }

    /**
     * Key used to group Y rows for multi-Y indexing. NUMBER measures and COUNT on CATEGORICAL
     * return only the add-on type, so SUM and AVG measures on NUMBER columns share the key
     * 'NUMBER'; any other row returns operation, data type and add-on type run together, e.g.
     * 'YEARDIMENSIONALABSDATECATEGORICAL'.
     */
    public static String getOprString(Row yRow)
    {
        String addOnType = (String) yRow.get(6);
        String operation = (String) yRow.get(4);
        String dType = (String) yRow.get(5);
        if ((addOnType.equals("NUMBER") && dType.equals("MEASURE")) || (addOnType.equals("CATEGORICAL") && operation.equals("COUNT")))
        {
            return addOnType;
        }
        else
        {
            return operation + dType + addOnType;
        }
    }

    /**
     * Rewrites column columnIndex of every row the iterator yields, either through the map
     * directly or through PivotUtil.getNewCritStr. A row whose new value is null is removed
     * through the iterator, and all removed values are then logged together as one
     * FORCEFUL_HACK_DROP exception with the DataObject's text, under an internal request, without
     * anything being thrown.
     */
    public static void changeInstance(Iterator daoItr, int columnIndex, HashMap map, boolean directMap, DataObject data)
    {
        StringBuilder sb = new StringBuilder();
        boolean removed = false;
        while (daoItr.hasNext())
        {
            Row daoRow = (Row) daoItr.next();
            String oldVal = (String) daoRow.get(columnIndex);
            String newVal = directMap ? (String) map.get(oldVal) : PivotUtil.getNewCritStr(oldVal, map);
            if (newVal == null)
            {
                sb.append(oldVal).append("\n");
                removed = true;
                daoItr.remove();
            }
            else
            {
                daoRow.set(columnIndex, newVal);
            }
        }
        if (removed)
        {
            Exception e = new ZDBAdditionInfoExceptionImpl("PROP ERROR :" + sb.toString() + " \nDATA :" + data.toString(), new RuntimeException());
            ZDBRequest request = new ZDBRequestInternalThreadImpl("internaluser", "internaluser@mail.example", null, -226L);
            ZDBException ex = new ZDBException(ZAErrorCodes.FORCEFUL_HACK_DROP, null, e); //no i18n
            RequestLogUtil.logException(request, ex, false);
        }
    }

    /**
     * For a COMBO view whose subtype is BAR or SBR and that has no color column, gives every Y row
     * a ZAComboMultiY row. An existing row of combo type 2 gets columns 2 and 3 set to 1; a
     * missing row is added with column 2 at 0 and column 3 at 1 for SBR or 0 for BAR. Rows of
     * other combo types are left unchanged.
     */
    public static void correctComboProps(DataObject fullDO) throws Exception
    {
        Row zaRow = fullDO.getFirstRow("ZAAnalysisView");
        String sgt = (String) zaRow.get(6);
        Row clrRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, "COLORAXIS", fullDO);
        if (zaRow.get(3).equals("COMBO") && (sgt.equals("BAR") || sgt.equals("SBR")) && clrRow == null)
        {
            Iterator<Row> ite = fullDO.getRows("ZAViewColInst");
            boolean isSpline = false;
            while (ite.hasNext())
            {
                Row vcRow = ite.next();
                if (((String) vcRow.get(7)).equals("YAXIS"))
                {
                    Object id = vcRow.get(1);
                    // The combo row is found by the Y row's id in column 1, matched against VCID.
                    Row comboRow = fullDO.getRow("ZAComboMultiY", new Criteria(new Column("ZAComboMultiY", "VCID"), id, 0));
                    if (comboRow != null)
                    {
                        Integer comboType = (Integer) comboRow.get("COMBOTYPE");
                        if (comboType.intValue() == 2)
                        {
                            if (!isSpline)
                            {
                                isSpline = true;
                            }
                            comboRow.set(2, Integer.valueOf(1));
                            comboRow.set(3, Integer.valueOf(1));
                        }
                    }
                    else
                    {
                        Row cRow = new Row("ZAComboMultiY");
                        cRow.set(1, id);
                        cRow.set(2, Integer.valueOf(0));
                        int subgt = sgt.equals("SBR") ? 1 : 0;
                        cRow.set(3, Integer.valueOf(subgt));
                        fullDO.addRow(cRow);
                    }
                }
            }
        }
    }

    /**
     * The key that maps, properties and labels use for an instance is its order in column 10 as
     * text, e.g. order 3 gives '3'; a row with no order gives null.
     */
    public static String generateKey(Row row)
    {
        Object id = row.get(10);
        return id != null ? id.toString() : null;
    }

    /**
     * Accepts a Long, a UniqueValueHolder holding a Long, or an Integer. Any other type, null
     * included, gives the empty string, while a holder whose value is null gives null.
     */
    public static String convertVciIdToString(Object id)
    {
        String vciID = "";
        if (id instanceof Long)
        {
            Long instId = (Long) id;
            vciID = instId == null ? null : instId.toString();
        }
        else if (id instanceof UniqueValueHolder)
        {
            Long instId = (Long) ((UniqueValueHolder) id).getValue();
            vciID = instId == null ? null : instId.toString();
        }
        else if (id instanceof Integer && id != null)
        {
            vciID = ((Integer) id).toString();
        }
        return vciID;
    }

    /**
     * Caches, per view id in the request attribute MULTIY_INSTANCE, a map from getOprString to a
     * two-item list: the comma-joined order keys of the Y rows sharing that string, and their
     * reference keys from vcInstMap. E.g. two NUMBER measures with orders 1 and 2 and an empty
     * vcInstMap give 'NUMBER' -> ['1,2', '1,2']. A view already in the attribute is skipped.
     */
    public static void setMultiYIndexes(DataObject dao, ZDBRequest req, HashMap<String, String> vcInstMap, String viewId) throws DataAccessException
    {
        HashMap<String, HashMap<String, ArrayList<String>>> viewIdVsMultiYKey = (HashMap<String, HashMap<String, ArrayList<String>>>) req.getAttribute("MULTIY_INSTANCE");
        viewIdVsMultiYKey = viewIdVsMultiYKey == null ? new HashMap<String, HashMap<String, ArrayList<String>>>() : viewIdVsMultiYKey;
        if (!viewIdVsMultiYKey.containsKey(viewId))
        {
            Criteria cr = new Criteria(new Column("ZAViewColInst", "VIEWTYPE"), "YAXIS", 0);
            Iterator<Row> yItr = dao.getRows("ZAViewColInst", cr);
            HashMap<String, ArrayList<String>> multiYIndex = new HashMap<String, ArrayList<String>>();
            while (yItr.hasNext())
            {
                Row yRow = yItr.next();
                String oprString = getOprString(yRow);
                String genKey = generateKey(yRow);
                if (multiYIndex.containsKey(oprString))
                {
                    ArrayList vciInstKey = multiYIndex.get(oprString);
                    vciInstKey.set(0, vciInstKey.get(0) + "," + genKey);
                    vciInstKey.set(1, vciInstKey.get(1) + "," + getVCIInstRefKey(vcInstMap, genKey));
                    multiYIndex.put(oprString, vciInstKey);
                }
                else
                {
                    ArrayList vciInstKey = new ArrayList(2);
                    vciInstKey.add(0, genKey);
                    vciInstKey.add(1, getVCIInstRefKey(vcInstMap, genKey));
                    multiYIndex.put(oprString, vciInstKey);
                }
            }
            viewIdVsMultiYKey.put(viewId, multiYIndex);
            req.setAttribute("MULTIY_INSTANCE", viewIdVsMultiYKey);
        }
    }

    /**
     * Builds, or takes from the context cache, the 47-slot property array for one axis made of the
     * given instances. Slots 0 to 13 hold the reference key, axis name, display key and value,
     * label, range flags, range, interval and tick count; the border, font, threshold and grid
     * helpers fill the later slots.
     */
    public static Object[] getAxisProperties(ChartContext ctx, int[] idxArray, int axisPos) throws Exception
    {
        // Indexes of derived forecast columns are filtered out first, so they never add to the
        // key, the label or the range check.
        Set<Integer> derivedColIdxs = ctx.getDataProvider().getForecastMetaResult().getDerivedColIdxToMeasureIdx().keySet();
        idxArray = Arrays.stream(idxArray).filter(idx -> !derivedColIdxs.contains(idx)).toArray();

        Object[] propList = new Object[47];
        int length = idxArray.length;
        Row[] rows = new Row[length];
        HashMap<String, String> vcInstMap = ctx.getVCInstMapFromRequest();
        String axis = null;
        boolean isReversed = false;
        int indexVal = 0;
        StringBuffer entireKey = new StringBuffer();
        for (int i = 0; i < length; i++)
        {
            indexVal = idxArray[i];
            rows[i] = ctx.getInstanceByIndex(indexVal);
            Row vRow = rows[i];
            String tempAxis = (String) vRow.get(7);
            if (axis == null)
            {
                axis = tempAxis;
            }
            else if (!tempAxis.equals(axis))
            {
                throw new RuntimeException("Mismatch in axis");
            }
            entireKey.append(generateKey(vRow));
            if (i < length - 1)
            {
                entireKey.append(",");
            }
            // isReversed is set when any instance is the sort's category row with sort-by 0 and
            // sort type 1; it ends up in slot 43, which getAxisProps writes as 'reversed'.
            ZAChartSortDetails sortDetails = ctx.getSortDetails();
            if (vRow != null)
            {
                if (sortDetails.getCategoryRow() != null)
                {
                    if (vRow.equals(sortDetails.getCategoryRow()))
                    {
                        if (sortDetails.getSortBy() == 0 && sortDetails.getSortType() == 1)
                        {
                            isReversed = true;
                        }
                    }
                }
            }

        }
        String key = entireKey.toString();
        PropertyContext propCtx = ctx.getPropContext();
        String valueLabel = propCtx.containsProperty() ? propCtx.getStringProp("chart.axis.label", key) : null;

        // The cache is a JSONObject in the context under LABEL_PROPS keyed by the comma-joined
        // order keys, so a second call with the same instances returns the first array, whatever
        // axisPos it passes.
        JSONObject map = (JSONObject) ctx.getFromContext(ZAConstants.LABEL_PROPS);
        if (map == null)
        {
            map = new JSONObject();
            ctx.addInContext(LABEL_PROPS, map);
        }
        if (!map.has(key))
        {
            String displayKey = key;
            String displayValue = null;
            String value = null;
            Boolean modified = false;
            StringBuffer displayBuf = new StringBuffer();
            List dispNames = (List) ctx.getFromContext(ZAConstants.SRC_COLNAMES);
            for (int i = 0; i < length; i++)
            {
                if (i > 0)
                {
                    displayBuf.append(" , ");
                }
                Row vRow = rows[i];
                ctx.getZAFieldInstance(vRow);
                // Display names come from the context's SRC_COLNAMES list, indexed by each
                // instance's original index.
                String dispName = (String) dispNames.get(idxArray[i]);
                displayBuf.append(dispName);
            }
            displayValue = displayBuf.toString();
            if (valueLabel != null)
            {
                value = valueLabel;
                modified = true;
            }
            if (!modified)
            {
                value = displayValue;
            }
            int graphType = ctx.getGraphType();
            int sgt = ctx.getSubGraphType().hashCode();
            // Range settings apply only to graphs in RANGE_SUPPORTED_CHARTS outside the butterfly
            // subtype, and only when every instance is a numeric operation on a numeric scale and
            // not a date aggregate.
            boolean isRangeSupported = RANGE_SUPPORTED_CHARTS.contains(graphType) && (sgt != ST_BUTTERFLY);
            if (isRangeSupported)
            {
                for (int i = 0, j = rows.length; i < j; i++)
                {
                    ZAOperation opInst = ctx.getZAOperation(rows[i]);
                    if (!opInst.isNumeric() || (!((NumericOperation) opInst).isNumericScale()) || opInst.isDtAggregate())
                    {
                        isRangeSupported = false;
                        break;
                    }
                }
            }
            Double minAxisRow = null, maxAxisRow = null, axisInterval = null, tickNum = null;
            if (propCtx.containsProperty())
            {
                minAxisRow = propCtx.getDoubleProp("chart.axis.minValue", key);
                maxAxisRow = propCtx.getDoubleProp("chart.axis.maxValue", key);
                axisInterval = propCtx.getDoubleProp("chart.axis.intervalValue", key);
                tickNum = propCtx.getDoubleProp("chart.axis.tickNumber", key);
            }
            // The range is automatic when neither minimum nor maximum is set, and the interval is
            // automatic when neither interval nor tick count is set.
            boolean isAuto = (minAxisRow == null && maxAxisRow == null);
            boolean isIntervalAuto = (axisInterval == null && tickNum == null);
            propList = new Object[47];
            propList[13] = indexVal;
            propList[0] = getVCIInstRefKey(vcInstMap, key);
            propList[1] = axis;
            propList[2] = displayKey;
            propList[3] = displayValue;
            propList[4] = value;
            propList[5] = modified.toString();
            propList[6] = isRangeSupported;
            propList[7] = isAuto;
            propList[11] = isIntervalAuto;
            propList[45] = false;
            propList[46] = false;
            if (isRangeSupported)
            {
                if (!isIntervalAuto)
                {
                    propList[10] = axisInterval;
                    propList[12] = tickNum;
                }
                // A manual range may leave one end open, flagged in slots 45 and 46 so that
                // getAxisProps leaves it out. The maximum must be strictly above the minimum: min
                // 10 with max 10 throws MAX_LESS_THAN_MIN naming the display value.
                if (!isAuto)
                {
                    propList[45] = (minAxisRow == null);
                    propList[46] = (maxAxisRow == null);
                    propList[8] = minAxisRow;
                    propList[9] = maxAxisRow;
                    if (propList[8] == null && propList[9] == null)
                    {
                        throw new RuntimeException("Null values are not allowed in Minimum-Maximum range setting");
                    }
                    if (propList[9] != null && propList[8] != null && (((Number) propList[9]).doubleValue() <= ((Number) propList[8]).doubleValue()))
                    {
                        throw new ZDBException(ZAErrorCodes.MAX_LESS_THAN_MIN, new Object[]
                                {
                                    propList[3]
                                }, null);
                    }
                }
                else
                {
                    // An automatic range on a supported axis stores 0.0 and 1.0, which
                    // getAxisProps ignores because slot 7 is true.
                    propList[8] = new Double(0.0);
                    propList[9] = new Double(1.0);
                }
            }
            addBorderProperty(propCtx, propList);
            getShowAxisProp(propList, axis, propCtx);
            getLabelFontProperties(propList, axis, propCtx, ctx);
            getTickLabelFontProperties(propList, axis, propCtx, ctx);
            getThresholdProperties(ctx, propList, propCtx, key, axis, axisPos);

            getGridLineProperties(propList, propCtx);
            // X axis text direction from the static chart.xTextDirection property, written to slot
            // 28 and used as the tick-label rotation: unset gives 'auto', '1' gives 0, '2' gives
            // 90 and any other value 45.
            if (axis.hashCode() == XAXIS)
            {
                String propVal = propCtx.getStringProp("chart.xTextDirection", "static");
                if (propVal == null)
                {
                    propList[28] = "auto";
                }
                else
                {
                    propList[28] = (propVal.equals("1")) ? 0 : ((propVal.equals("2")) ? 90 : 45);
                }
            }
            propList[43] = isReversed;
            map.put(key, propList);
        }
        else
        {
            propList = (Object[]) map.get(key);
        }
        return propList;
    }

    /**
     * Fills slots 38 to 42 with the chart border's stroke width, layout, style, color and line
     * style. Layout 5 gives width -1 and layout 4 keeps width 1; otherwise the chart.border stroke
     * style decides, 0 for style 0 or the width from PropertyContext.getBorderStrokeProp. Line
     * style is 1 with no stroke property, 0 for stroke style 0 and 2 otherwise.
     */
    private static void addBorderProperty(PropertyContext propCtx, Object[] propList) throws Exception
    {
        int strokeWidth = 1;
        String style = "solid";
        String bdrStrokeProp = propCtx.getStringProp("chart.border", "static");
        int lineStyle = 1;
        int strokeStyle = -1;
        if (bdrStrokeProp != null)
        {
            strokeStyle = PropertyContext.getStrokeStyle(bdrStrokeProp);
            lineStyle = strokeStyle == 0 ? 0 : 2;
        }
        int layout = propCtx.getBorderType();
        if (layout == 5)
        {
            strokeWidth = -1;
        }
        else if (layout == 4)
        {

        }
        else if (bdrStrokeProp != null)
        {
            if (strokeStyle == 0)
            {
                strokeWidth = 0;
            }
            else if (strokeStyle > 0)
            {
                ArrayList<Object> prop = PropertyContext.getBorderStrokeProp(strokeStyle);
                if (prop.size() > 0)
                {
                    style = (String) prop.get(0);
                    strokeWidth = (Integer) prop.get(1);
                }
            }
        }
        ZAColorProp bdrClrProp = propCtx.getColorProp("chart.border", "static");
        String clr = null;
        if (bdrClrProp != null)
        {
            // The mask drops the alpha byte and the format pads to six lowercase hex digits, e.g.
            // pure red gives '#ff0000'.
            clr = "#" + String.format("%06x", bdrClrProp.startClr.getRGB() & 0xFFFFFF);
        }
        propList[38] = strokeWidth;
        propList[39] = layout;
        propList[40] = style;
        propList[41] = clr;
        propList[42] = lineStyle;
    }

    /**
     * Returns the mapped reference key, or the key itself when vcInstMap has none; a comma-joined
     * multi-instance key is looked up whole, not per instance.
     */
    public static String getVCIInstRefKey(HashMap<String, String> vcInstMap, String key)
    {
        String refKey = key;
        if (vcInstMap.containsKey(key))
        {
            refKey = vcInstMap.get(key);
        }
        return refKey;
    }

    /**
     * Replaces the id in each comma token of a display key with the column's display name, taken
     * from column 4 of the meta model at the row position given by the 403_COLID map. The id is
     * the text inside the token's first parentheses, or the whole trimmed token when it has none.
     * Tokens with a single parenthesis, an id that does not parse or an unknown position are kept
     * unchanged.
     */
    public static String getDisplayValuefromKey(ChartContext ctx, String displayKey)
    {
        TableModel metaModel = (TableModel) ctx.getFromContext("402_METAMODEL");
        Map columnIDVsRowPos = (Map) ctx.getFromContext("403_COLID");
        StringBuffer displayBuf = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(displayKey, ",");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            int idx1 = token.indexOf("(");
            int idx2 = token.indexOf(")");
            String noToken = null;
            if (idx1 > -1 && idx2 > -1)
            {
                noToken = token.substring(idx1 + 1, idx2);
                noToken = noToken.trim();
            }
            else if (idx1 == -1 && idx2 == -1)
            {
                noToken = token.trim();
            }
            if (noToken != null)
            {
                Long id = null;
                try
                {
                    // A token that is not a number is only logged at INFO level and then copied
                    // through unchanged.
                    id = new Long(Long.parseLong(noToken));
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.INFO, "Exception while parsing colinstance ID {0} : {1}", new String[]
                            {
                                token, noToken
                            });
                }
                if (id != null)
                {
                    Integer pos = (Integer) columnIDVsRowPos.get(id);
                    if (pos != null)
                    {
                        String displayName = (String) metaModel.getValueAt(pos.intValue(), 4);
                        // display names may contain regex special characters, so they are escaped
                        token = token.replaceAll(id.toString(), EscapeUtil.escRegExCharAsJavaString(displayName));
                    }
                }
            }
            displayBuf.append(token);
            if (tokenizer.hasMoreTokens())
            {
                displayBuf.append(",");
            }
        }
        return displayBuf.toString();
    }

    /**
     * Finds the config's ZAViewColInst row with the same primary key, column 1, as the given row.
     */
    public static Row getVCRow(ChartContext ctx, Row vcipRow) throws Exception
    {
        Row pkRow = new Row("ZAViewColInst");
        pkRow.set(1, vcipRow.get(1));
        return ctx.getZAConfig().getRow("ZAViewColInst", pkRow);
    }

    /**
     * Picks and initialises the component for a multi-Y chart. The saved graph in ZAAnalysisView
     * column 3 is used when its rule slot is supported; otherwise the context keeps its current
     * graph. A BUBBLE graph with packed bubbles allowed and no size column is switched to the
     * PACKEDBUBBLE subtype first.
     */
    private static MetaComponent getMultiYChart(DataObject data, ChartContext context) throws Exception
    {
        ComponentFactory cf = ComponentUtil.getFactoryInstance();
        Row zaView = data.getRow("ZAAnalysisView");
        int graphType = context.getGraphType((String) zaView.get(3));
        int newMetaType = context.getRule()[graphType];
        if (graphType == ZAChartTypes.BUBBLE && newMetaType != ZAChartTypes.NOT_SUPPORTED && context.isMultipleY() && context.getPackBubbleStatus())
        {
            Row sizeRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, "SIZEAXIS", data); //NO I18n
            if (sizeRow == null)
            {
                String bubbleSubType = "PACKEDBUBBLE"; //no i18n
                context.setSubGraphType(bubbleSubType);
            }
        }
        if (newMetaType != ZAChartTypes.NOT_SUPPORTED)
        {
            context.setGraphType(graphType);
            context.setSelectedGraph(context.getGraphName(graphType));
            context.setMetaType(newMetaType);
        }
        else
        {
            context.setSelectedGraph(context.getGraphName(context.getGraphType()));
        }
        // Reread because the branch above may or may not have replaced the graph type.
        graphType = context.getGraphType();
        MetaComponent metaComponent = null;
        // Components are tried in order: XY charts, then BAR, STACKED_BAR, WEB and COMBO, then
        // PIE, then map charts.
        if (XYCOMPONENT_CHARTS.contains(graphType))
        {
            metaComponent = cf.getMultiXYComponent();

        }
        else if (graphType == ZAChartTypes.BAR || graphType == ZAChartTypes.STACKED_BAR || graphType == ZAChartTypes.WEB || graphType == ZAChartTypes.COMBO)
        {
            metaComponent = cf.getMultiYCategoryComponent();
        }
        else if ((graphType == ZAChartTypes.PIE))
        {
            metaComponent = cf.getMultiYCategoryPieComponent();
        }
        else if (context.isMapChart())
        {
            metaComponent = cf.getMultiYMapComponent();
        }

        metaComponent.init(data, context);
        return metaComponent;
    }

    /**
     * Rendering entry point: resets a butterfly subtype that the context no longer allows to DEF,
     * hands multi-Y charts to getMultiYChart and otherwise chooses a component from the graph and
     * meta types.
     */
    public static MetaComponent getChart(DataObject data, ChartContext context) throws Exception
    {
        if (context.getSubGraphType().hashCode() == ST_BUTTERFLY && !context.isButterflyChartAllowed())
        {
            context.setSubGraphType("DEF");
        }
        if (context.isMultipleY())
        {
            return getMultiYChart(data, context);
        }

        // The rule slot of the current graph gives the meta type; when that slot is unsupported,
        // the meta type already in the context is kept.
        int graphType = context.getGraphType();
        int newMetaType = context.getRule()[graphType];
        if (newMetaType != ZAChartTypes.NOT_SUPPORTED)
        {
            context.setGraphType(graphType);
            context.setSelectedGraph(context.getGraphName(graphType));
            context.setMetaType(newMetaType);
        }
        else
        {
            context.setSelectedGraph(context.getGraphName(context.getGraphType()));
        }
        ComponentFactory cf = ComponentUtil.getFactoryInstance();

        int metaType = context.getMetaType();
        graphType = context.getGraphType();
        MetaComponent metaComponent = null;
        if (graphType == ZAChartTypes.TABLE_CHART)
        {
            metaComponent = cf.getTableComponent();
        }
        else if (XYCOMPONENT_CHARTS.contains(graphType) || graphType == "SBR".hashCode())
        {
            if (metaType == ZAChartTypes.MEA_BAR)
            {
                addMeaCategoryInXorY(data, context);
            }
            metaComponent = cf.getXYComponent();
        }
        else if (metaType == ZAChartTypes.CATEGORY_CHART)
        {
            metaComponent = cf.getCategoryComponent();
        }
        else if (metaType == ZAChartTypes.CAT_PIE)
        {
            metaComponent = cf.getCategoryPieComponent();
        }
        else if (metaType == ZAChartTypes.MEA_PIE)
        {
            metaComponent = cf.getMeaPieComponent();
        }
        else if (metaType == ZAChartTypes.MEA_BAR)
        {
            metaComponent = cf.getMeaBarComponent();
        }
        else if (metaType == ZAChartTypes.CAT_MAPCHART)
        {
            metaComponent = cf.getMapComponent();
        }
        metaComponent.init(data, context);
        return metaComponent;
    }

    /**
     * Serialises the element back to XML text with nodeToString, parses it into a DataObject and
     * returns the drill-down configuration that DrillDownModel builds from it.
     */
    public static DataObject getDOFromXML(Element element, ZDBRequest req) throws Exception
    {
        StringBuffer sbf = new StringBuffer();
        nodeToString(sbf, element);
        String doString = XMLHEADER + sbf.toString();
        DataObject baseData = ZADOParser.parseDOFromReader(new StringReader(doString), "ZDBAnalysisUtil.getDOFromXML", req);
        DrillDownModel dm = new DrillDownModel(req, baseData);
        return dm.getDrillDownConfig();
    }

    /**
     * Same serialisation as getDOFromXML, but parsed with the dashboard parser and returned
     * without drill-down processing.
     */
    public static DataObject getDashDOFromXML(Element element, ZDBRequest req) throws Exception
    {
        StringBuffer sbf = new StringBuffer();
        nodeToString(sbf, element);
        String doString = XMLHEADER + sbf.toString();
        return ZDBDashBoardUFDOParser.parseDOFromReader(new StringReader(doString), "ZDBDashBoardUtil.getDOFromreader", req);
    }

    /**
     * Delegates to ZDBWidgetDOParser with the last flag false; getWidgetDOFromXML_new passes true.
     */
    public static DataObject getWidgetDOFromXML(Element root, String placeOfCall, ZDBRequest req, XSSUtil xssUtil) throws Exception
    {
        return ZDBWidgetDOParser.convertToDO(root, placeOfCall, req, xssUtil, false);
    }

    public static DataObject getWidgetDOFromXML_new(Element zaData, String placeOfCall, ZDBRequest req, XSSUtil xssUtil) throws Exception
    {
        return ZDBWidgetDOParser.convertToDO(zaData, placeOfCall, req, xssUtil, true);
    }

    /**
     * Writes the element, its attributes and its element children recursively. Text, comment and
     * other non-element nodes are dropped, so only elements and attribute values survive;
     * attribute values are escaped as HTML and each attribute is followed by a space.
     */
    private static void nodeToString(StringBuffer sbf, Element element)
    {
        sbf.append("<" + element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        if (attrs != null)
        {
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Attr attr = (Attr) attrs.item(i);
                if (attr.getName() != null)
                {
                    sbf.append(" " + attr.getName() + "=\"" + EscapeUtil.escSplCharsAsHTML(attr.getValue()) + "\" ");
                }
            }
        }
        sbf.append(">\n");
        NodeList nodes = element.getChildNodes();
        if (nodes != null)
        {
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element child = (Element) node;
                    nodeToString(sbf, child);
                }
            }
        }
        sbf.append("</" + element.getTagName() + ">\n");
    }

    /**
     * Matches a rule for viewType and applies the saved graph type when the rule allows it. Except
     * for view types 3 and 4, it then adds partner columns: MEA_BAR and MEA_PIE get the
     * MEACATEGORY/COUNT pair and then a count column, and the category, category-pie and XY-symbol
     * types only the count column.
     */
    public static void convertFullDO(DataObject data, ZDBRequest req, ChartContext ctx, int viewType) throws Exception
    {
        Object[] doArray = getDOAsArray(data);
        int[] rule = getMatchingRule(doArray, ctx, viewType, data, req);
        if (rule != null)
        {
            ctx.setMetaType(rule[6]);
            ctx.setGraphType(rule[7]);
            ctx.setRule(rule);
            Row zaView = data.getRow("ZAAnalysisView");
            int graphType = ctx.getGraphType((String) zaView.get(3));
            int newMetaType = ctx.getRule()[graphType];
            if (newMetaType != ZAChartTypes.NOT_SUPPORTED)
            {
                ctx.setGraphType(graphType);
                ctx.setSelectedGraph(ctx.getGraphName(graphType));
                ctx.setMetaType(newMetaType);
            }
            else
            {
                ctx.setSelectedGraph(ctx.getGraphName(ctx.getGraphType()));
            }
        }
        if (viewType != 3 && viewType != 4)
        {
            int metaType = ctx.getMetaType();
            if (metaType == ZAChartTypes.MEA_BAR || metaType == ZAChartTypes.MEA_PIE)
            {
                addMeaCategoryInXorY(data, ctx);
                addCountColInXOrY(data, ctx);
            }
            else if (metaType == ZAChartTypes.CATEGORY_CHART || metaType == ZAChartTypes.CAT_PIE || metaType == ZAChartTypes.XYSYMBOLIC_TYPE)
            {
                addCountColInXOrY(data, ctx);
            }
        }
    }

    /**
     * Deletes ZAViewColInst rows that repeat an earlier row: a row with a column id when its
     * operation was already seen for that id, and a row without one when its formula id was
     * already seen. The first row of each kind is kept, disabled rows count too, and deletion
     * waits until the scan is done so the iterator is not disturbed.
     */
    public static void removeFnColDuplicatedRows(DataObject data) throws Exception
    {
        HashSet<Object> formulaSet = new HashSet<>();
        HashMap<Object, Set> idVsOp = new HashMap<>();
        Iterator iterator = data.getRows("ZAViewColInst");
        List<Row> rowsToDelete = new ArrayList<>();
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            Object colID = row.get(3);
            Object opCode = row.get(4);
            if (colID != null)
            {
                Set opSet = idVsOp.get(colID);
                if (opSet != null)
                {
                    LOGGER.log(Level.INFO, "ROW : " + row + " : \n opCode : " + opCode + "\n opSet : " + opSet);
                    if (!opSet.add(opCode))
                    {
                        rowsToDelete.add(row);
                    }
                }
                else
                {
                    HashSet set = new HashSet<>();
                    set.add(opCode);
                    idVsOp.put(colID, set);
                }
                continue;
            }
            Object formulaID = row.get(17);
            if (formulaSet.contains(formulaID))
            {
                rowsToDelete.add(row);
            }
            else
            {
                formulaSet.add(formulaID);
            }
        }
        for (int i = 0; i < rowsToDelete.size(); i++)
        {
            data.deleteRow(rowsToDelete.get(i));
        }
    }

    String sql = null;

    /**
     * Switches to one of the fallback graphs 10, 12, 13, 15, 16, 17 or 19 and returns its
     * initialised component, or null for any other graph. Forecast data takes the multi-series
     * components and keeps its subtype; otherwise the subtype is reset to DEF in both the view row
     * and the context.
     */
    public static MetaComponent getAlternateComponent(int newGraph, ChartContext ctx, DataObject ipData, String message, boolean isImgMashup) throws Exception
    {
        ComponentFactory cf = ComponentUtil.getFactoryInstance();
        if (!(newGraph == 13 || newGraph == 12 || newGraph == 10 || newGraph == 15 || newGraph == 16 || newGraph == 17 || newGraph == 19))
        {
            return null;
        }
        String graphType = (String) ipData.getValue("ZAAnalysisView", 3, (Row) null);
        // The message is stored only when the saved graph is set and is not BEST.
        if (graphType != null && !graphType.equals("BEST"))
        {
            ctx.addInContext(ZAConstants.DATAEXCEED_MESSAGE, message);
        }
        ctx.setGraphType(newGraph);
        ctx.setSelectedGraph(ctx.getGraphName(ctx.getGraphType()));
        MetaComponent comp = null;
        boolean setDefaultSGT = false;
        if ((newGraph == 13 || newGraph == 12 || newGraph == 15 || newGraph == 16))
        {
            setDefaultSGT = true;
            // Multi-Y alone also takes the multi-XY component but, unlike forecast data, still
            // resets the subtype.
            if (!ctx.isMultipleY() && !ctx.getDataProvider().hasForecast())
            {
                comp = cf.getXYComponent();
            }
            else
            {
                comp = cf.getMultiXYComponent();
                if (ctx.getDataProvider().hasForecast())
                {
                    setDefaultSGT = false;
                }
            }
        }
        else if (newGraph == 10 || newGraph == 17)
        {
            setDefaultSGT = true;
            if (ctx.getDataProvider().hasForecast())
            {
                comp = cf.getMultiYCategoryComponent();
                setDefaultSGT = false;
            }
            else
            {
                comp = cf.getCategoryComponent();
            }
        }
        else if (newGraph == 19)
        {
            setDefaultSGT = true;
            comp = cf.getMapComponent();
        }
        if (setDefaultSGT)
        {
            Row row = ipData.getRow("ZAAnalysisView");
            row.set(6, "DEF");
            ctx.setSubGraphType("DEF");
        }
        comp.init(ipData, ctx);
        // The mashup flag is set only after init has run.
        comp.setImgMashup(isImgMashup);
        return comp;
    }

    /**
     * Builds, without throwing, a ZDBException with error code 11111, name
     * SUBTYPE_NOT_MATCHES_ZAOPERATION and status 500 that wraps the cause.
     */
    public static ZDBException getZDBRuntimeError(String message, Throwable cause) throws ZDBException
    {
        return new ZDBException(new ZDBErrorCode(11111, "SUBTYPE_NOT_MATCHES_ZAOPERATION", message, 500), null, cause);
    }

    /**
     * Column id at the start of an instance key, up to the first PAT. For formula keys the search
     * starts at index 2 to skip 'F_', e.g. 'F_7_SUM' gives 'F_7' and '12_SUM' gives '12'; a key
     * with no PAT is returned whole.
     */
    public static String getColId(String instKey, boolean isFormula)
    {
        int endIndex = isFormula ? instKey.indexOf(PAT, 2) : instKey.indexOf(PAT);
        return endIndex != -1 ? instKey.substring(0, endIndex) : instKey;
    }

    public static String getColId(String instKey)
    {
        return getColId(instKey, isFormulaCol(instKey));
    }

    /**
     * Keys beginning 'F_' are formula columns; a key shorter than two characters makes charAt
     * throw StringIndexOutOfBoundsException.
     */
    public static boolean isFormulaCol(String instKey)
    {
        return instKey.charAt(0) == FORMULA_COL && instKey.charAt(1) == PAT_CHAR;
    }

    /**
     * Instance keys that begin with 'NEG' are virtual; getNewSeqValueLabel strips the prefix for
     * lookup and restores it.
     */
    public static boolean isVirtualVCI(String instKey)
    {
        return instKey.indexOf("NEG") == 0;
    }

    /**
     * Opcodes in TIME_DATATYPE give 'time', then those in NUMERIC_DATATYPE give 'numeric', and any
     * other opcode 'ordinal'; an opcode in both sets gives 'time'.
     */
    public static String getDataType(int opcode)
    {
        String datatype = "ordinal";
        if (TIME_DATATYPE.contains(opcode))
        {
            datatype = "time";
        }
        else if (NUMERIC_DATATYPE.contains(opcode))
        {
            datatype = "numeric";
        }

        return datatype;
    }

    /**
     * Fills threshold slots 29 to 37 of an axis property array from the properties
     * chart.threshold1 to chart.threshold4, for every instance in the comma-joined instKey that
     * has the threshold. Nothing is set when the context has no dynamic threshold, it is not
     * allowed, or no properties exist.
     */
    private static void getThresholdProperties(ChartContext ctx, Object[] propList, PropertyContext propCtx, String instKey, String axis, int axisPos) throws Exception
    {
        DynamicThreshold dynThold = ctx.getDynThreshold();
        if ((dynThold == null) || (!dynThold.getAllowed()))
        {
            return;
        }
        if (propCtx.containsProperty())
        {
            boolean isLazyLoad = LazyLoadUtil.isLazyLoadAllowed(ctx.zdbRequest);
            String propName = "chart.threshold";
            JSONArray thNameArr = new JSONArray();
            JSONArray thLblArr = new JSONArray();
            JSONArray thValArr = new JSONArray();
            JSONArray thClrArr = new JSONArray();
            JSONArray thScopeArr = new JSONArray();
            JSONArray thFuncArr = new JSONArray();
            JSONArray thStyleArr = new JSONArray();
            JSONArray thStrokeArr = new JSONArray();
            int valueIdx = -1;

            boolean dynFunc = false;
            HashMap<String, List<Object[]>> queryDataMap = new HashMap<>();
            int tholdLen = 4;
            for (int tholdNum = 1; tholdNum <= tholdLen; tholdNum++)
            {
                String curPropName = propName + tholdNum;
                String scopePropName = curPropName + ".scope";
                String funcPropName = curPropName + ".func";
                String stylePropName = curPropName + ".style";

                HashMap<Object, HashMap<String, Object>> instMap = propCtx.getInstMapFromPropCtx(curPropName);
                String[] instKeys = instKey.contains(",") ? instKey.split(",") : new String[]
                        {
                            instKey
                        };
                for (String curKey : instKeys)
                {
                    if (instMap == null || !instMap.containsKey(propCtx.getSurrogateInstID(curKey)))
                    {
                        continue;
                    }
                    Double thScope = propCtx.getDoubleProp(scopePropName, curKey);
                    if (thScope == null)
                    {
                        thScope = new Double(0.0);
                    }

                    // valueIdx advances for each scope-0 entry and for a first entry of any scope
                    // other than 1; e.g. scopes 0, 1, 0 give indexes 0, 0, 1, written as names
                    // '{{val(0)}}', '{{val(0)}}', '{{val(1)}}'.
                    if ((thScope == 0.0) || valueIdx == -1)
                    {
                        if (thScope != 1.0)
                        {
                            valueIdx += 1;
                        }
                    }

                    ZATholdProp thProp = propCtx.getTholdProp(curPropName, curKey);
                    if (thProp != null)
                    {
                        // A threshold property remaps the scope: 0 becomes 2 and any other value
                        // 3, and the function branch below tests for 2.
                        thScope = (thScope == 0.0) ? 2.0 : 3.0;
                    }
                    Double thFunc = propCtx.getDoubleProp(funcPropName, curKey);
                    Double thVal = null;
                    if (thFunc != null)
                    {
                        // Scope 2 takes its value from another column; with lazy loading the value
                        // is left null and the threshold info is recorded in the context instead.
                        // Other scopes compute the value from the function directly.
                        if (thScope == 2.0)
                        {
                            if (isLazyLoad)
                            {
                                thVal = null;
                                ctx.getDynThreshold().setEntireTblTholdInfo(curPropName, axis, axisPos, valueIdx);
                            }
                            else
                            {
                                thVal = DynThresholdUtil.getValueFromOtherCol(ctx, thFunc.intValue(), curPropName, curKey, axis, queryDataMap);
                            }
                        }
                        else
                        {
                            thVal = DynThresholdUtil.getThresholdValue(ctx, thFunc.intValue(), curKey, axis);
                        }
                        thFuncArr.put(thFunc);
                        dynFunc = true;
                    }
                    else
                    {
                        // Without a function the fixed value is read from the property, and 0 is
                        // recorded as its function.
                        thVal = propCtx.getDoubleProp(curPropName, curKey);
                        thFuncArr.put(0);
                    }

                    Double styleProp = propCtx.getDoubleProp(stylePropName, curKey);
                    String thStyle = "solid";
                    // Style codes: unset, 0 or 1 give solid; other even codes give dashed and odd
                    // ones solid. Codes 3 and 4 widen the stroke to 2, 5 and 6 to 3, and all
                    // others keep 1.
                    if (styleProp != null && !(styleProp == 0.0 || styleProp == 1.0))
                    {
                        thStyle = (styleProp % 2.0 == 0.0) ? "dashed" : "solid";
                    }
                    if (thScope == 1.0 && (styleProp == null || styleProp == 0.0) && ctx.getGraphType() == ZAChartTypes.LINE)
                    {
                        //Default Selection for Line Charts as Dashed.
                        thStyle = "dashed";
                    }

                    int stroke = 1;
                    if (styleProp != null)
                    {
                        if (styleProp == 3.0 || styleProp == 4.0)
                        {
                            stroke = 2;
                        }
                        else if (styleProp == 5.0 || styleProp == 6.0)
                        {
                            stroke = 3;
                        }
                    }
                    String thName = propCtx.getStringProp(curPropName, curKey);

                    ZAColorProp thClr = propCtx.getColorProp(curPropName, curKey);
                    // The color is read without a null check, so every threshold present in
                    // instMap must also carry a color property.
                    String clr = "#" + String.format("%06x", thClr.startClr.getRGB() & 0xFFFFFF);

                    // NaN values are stored as null in the values array.
                    thVal = (thVal == null || Double.isNaN(thVal)) ? null : thVal;
                    thNameArr.put("{{val(" + valueIdx + ")}}");
                    thLblArr.put(thName);
                    thValArr.put(thVal);
                    thClrArr.put(clr);
                    thScopeArr.put(thScope);
                    thStyleArr.put(thStyle);
                    thStrokeArr.put(stroke);
                }
            }

            // The arrays are stored only when at least one threshold was found; slot 33 then marks
            // them as shown.
            if (thNameArr.length() != 0 && thValArr.length() != 0 && thClrArr.length() != 0)
            {
                propList[33] = true;
                propList[29] = thNameArr;
                propList[30] = thLblArr;
                propList[31] = thValArr;
                propList[32] = thClrArr;
                propList[34] = thScopeArr;
                propList[35] = thFuncArr;
                propList[36] = thStyleArr;
                propList[37] = thStrokeArr;
            }
            // Marks the context's dynamic threshold only when some entry used a function, never
            // clearing it.
            if (dynFunc)
            {
                dynThold.setDynamicFunction(dynFunc);
            }
        }
    }

    /**
     * With a static chart.axis.gridLine stroke property, slot 22 shows the grid unless the stroke
     * style is 0, slots 20 and 21 take the style and width from getBorderStrokeProp (width 0 when
     * it returns nothing), and slot 19 the hex color. Without the property these slots stay unset.
     */
    public static void getGridLineProperties(Object[] propList, PropertyContext propCtx) throws Exception
    {
        String gridStrokeProp = propCtx.getStringProp("chart.axis.gridLine", "static");
        int type;
        if (gridStrokeProp != null)
        {
            type = PropertyContext.getStrokeStyle(gridStrokeProp);
            boolean showGrid = type != 0;

            propList[22] = showGrid;
            ArrayList<Object> prop = PropertyContext.getBorderStrokeProp(type);
            if (prop.size() > 0)
            {
                propList[20] = prop.get(0);
                propList[21] = prop.get(1);
            }
            else
            {
                propList[21] = 0;
            }
            ZAColorProp bdrClrProp = propCtx.getColorProp("chart.axis.gridLine", "static");
            if (bdrClrProp != null)
            {
                String clr = "#" + String.format("%06x", bdrClrProp.startClr.getRGB() & 0xFFFFFF);
                propList[19] = clr;
            }
        }
    }

    /**
     * Slot 44 is true, showing the axis, when no static show property exists; any stored value
     * hides it. Every axis other than X reads the Y property.
     */
    public static void getShowAxisProp(Object[] propList, String axis, PropertyContext propCtx) throws Exception
    {
        String propName = (axis.hashCode() == XAXIS) ? "chart.xAxis.show" : "chart.yAxis.show";
        String hide = propCtx.getStringProp(propName, "static");
        propList[44] = (hide == null);
    }

    /**
     * Writes the axis-title font into slots 16 name, 14 color, 15 size, 17 style and 18 weight.
     */
    public static void getLabelFontProperties(Object[] propList, String axis, PropertyContext propCtx, ChartContext ctx) throws Exception
    {
        String propName = (axis.hashCode() == XAXIS) ? "chart.xAxis.labelFont" : "chart.yAxis.labelFont";
        getFontProperties(ctx, propCtx, propName, propList, 16, 14, 15, 17, 18);
    }

    /**
     * Writes the tick-label font into slots 25 name, 23 color, 24 size, 26 style and 27 weight.
     */
    public static void getTickLabelFontProperties(Object[] propList, String axis, PropertyContext propCtx, ChartContext ctx) throws Exception
    {
        String propName = (axis.hashCode() == XAXIS) ? "chart.xAxis.tickFont" : "chart.yAxis.tickFont";
        getFontProperties(ctx, propCtx, propName, propList, 25, 23, 24, 26, 27);
    }

    /**
     * Leaves the slots untouched when no static font property exists or the graph is a WEB chart.
     */
    public static void getFontProperties(ChartContext ctx, PropertyContext propCtx, String propName, Object[] propList, int fontName, int fontColor, int fontSize, int fontStyle, int fontWeight) throws Exception
    {
        ZAFontProp fontProp = propCtx.getFontProp(propName, "static");
        if (fontProp == null || ctx.getGraphType() == ZAChartTypes.WEB)
        {
            return;
        }
        applyFontProperties(propList, fontProp, fontName, fontColor, fontSize, fontStyle, fontWeight);
    }

    /**
     * Style 2 sets only the style slot to italic, style 1 only the weight slot to bold, and any
     * other style the weight to normal; the other slot keeps whatever it held.
     */
    public static void applyFontProperties(Object[] propList, ZAFontProp fontProp, int fontName, int fontColor, int fontSize, int fontStyle, int fontWeight)
    {
        propList[fontName] = fontProp.fontName;
        propList[fontSize] = fontProp.fontSize;
        propList[fontColor] = "#" + String.format("%06x", fontProp.fontColor.getRGB() & 0xFFFFFF);
        if (fontProp.fontStyle == 2)
        {
            propList[fontStyle] = "italic";
        }
        else if (fontProp.fontStyle == 1)
        {
            propList[fontWeight] = "bold";
        }
        else
        {
            propList[fontWeight] = "normal";
        }
    }

    /**
     * Returns 'GC <index>' for the drillable category axis when this axis shows it: X shows an
     * XAXIS drill row, or a YAXIS one on horizontal charts, and Y shows a YAXIS one on vertical
     * charts. It returns null when there is no drill model, drill is not allowed, the chart is not
     * XY-category drillable, or the row belongs to the other axis.
     */
    private static String getDrillCriteria(ChartContext ctx, boolean isXAxis, boolean isHorizontal) throws Exception
    {
        String criteria = null;
        DrillDownModel dm = ctx.getDrillModel();
        if (dm != null)
        {
            DrillDownInfo ddInfo = dm.getDrillInfo();
            if (dm.isDrillAllowedForUsr() && ddInfo.isXYCatDrillable())
            {
                Row drillAxisRow = dm.getDrillableCatAxisRow();
                if (drillAxisRow != null)
                {
                    int drillAxis = drillAxisRow.get(7).hashCode();
                    if ((isXAxis && (drillAxis == XAXIS || (drillAxis == YAXIS && isHorizontal)))
                            || (!isXAxis && (drillAxis == YAXIS && !isHorizontal)))
                    {
                        int idx = ctx.getIndexByInstance(drillAxisRow);
                        criteria = "GC " + idx; //no i18n
                    }
                }
            }
        }
        return criteria;
    }

    /**
     * Turns an axis property array from getAxisProperties into chart JSON; each selectFromRoot
     * moves the JSOND3 cursor to a part of the axis object, and the following attr calls write
     * into that part.
     */
    public static JSONObject getAxisProps(ChartContext ctx, Object[] axisPropList, boolean isXAxis, boolean isHorizontal, int pos) throws Exception
    {
        JSOND3 d3 = new JSOND3();
        String sgt = ctx.getSubGraphType();
        int gt = ctx.getGraphType();
        // Graph 25 hides the grid when the stroke width in slot 21 is unset or 0.
        if (gt == 25)
        {
            Integer axisStroke = (Integer) axisPropList[21];
            if (axisStroke == null || axisStroke == 0)
            {
                d3 = d3.selectFromRoot("grid").attr("show", Boolean.valueOf(false));
            }
        }
        // Axis-line styling is skipped for graph 17 and for packed bubbles.
        if (!(gt == 17 || (sgt.hashCode() == ST_PACKEDBUBBLE && ctx.getPackBubbleStatus())))
        {
            setAxisStyle(d3, ctx, axisPropList, isXAxis, pos);
        }
        d3 = d3.selectFromRoot("label");
        d3.attr("text", axisPropList[4]).
                attr("fontFamily", axisPropList[16]).
                attr("fontColor", axisPropList[14]).
                attr("fontSize", axisPropList[15]).
                attr("fontStyle", axisPropList[17]).
                attr("fontWeight", axisPropList[18]);

        // Secondary Y axes, pos above 0, get a margin of 5 on both sides of the label.
        if (!isXAxis && pos > 0)
        {
            d3.attr("marginRight", Integer.valueOf(5)).attr("marginLeft", Integer.valueOf(5));
        }

        d3 = d3.selectFromRoot("ticklabel");
        String criteria = getDrillCriteria(ctx, isXAxis, isHorizontal);
        if (criteria != null)
        {
            d3.attr("criteria", criteria); //no i18n
        }
        d3.attr("fontFamily", axisPropList[25]).attr("fontColor", axisPropList[23]).
                attr("fontSize", axisPropList[24]).
                attr("fontStyle", axisPropList[26]).
                attr("fontWeight", axisPropList[27]).
                attr("rotation", axisPropList[28]);
        // Without drill criteria the tick labels get the default cursor.
        if (criteria == null)
        {
            d3.selectFromRoot("ticklabel", "events").attr("cursor", "default");
        }

        d3 = d3.selectRoot();
        d3.attr("reversed", axisPropList[43]);

        // A hidden axis keeps its structure but hides the label, shrinks tick labels to font size
        // 0 and tick marks to stroke width 0.
        if (!(Boolean) axisPropList[44])
        {
            d3.selectFromRoot("label").attr("show", Boolean.valueOf(false));
            d3.selectFromRoot("ticklabel").attr("fontSize", Integer.valueOf(0));
            d3.selectFromRoot("tickmark").attr("strokeWidth", Integer.valueOf(0));
        }
        // Manual range: each end not flagged as open in slots 45 and 46 is written.
        if (!(Boolean) axisPropList[7])
        {
            if (!(Boolean) axisPropList[45])
            {
                d3.attr("minRange", axisPropList[8]);
            }
            if (!(Boolean) axisPropList[46])
            {
                d3.attr("maxRange", axisPropList[9]);
            }
        }
        if (!(Boolean) axisPropList[11])
        {
            d3.attr("interval", axisPropList[10]);
        }
        // The tick count is written even when slot 12 is null.
        d3.attr("tickCount", axisPropList[12]);

        JSONArray thNameArr = (JSONArray) axisPropList[29];
        if (thNameArr != null)
        {
            // DynThresholdUtil.getTholdProps turns the threshold slots into display values;
            // nothing is drawn when its first element is null.
            Object[] tholdProps = DynThresholdUtil.getTholdProps(axisPropList);
            if (tholdProps[0] != null)
            {
                d3 = d3.selectRoot();
                d3.select("threshold", "line").attr("show", axisPropList[33]).
                        attr("values", tholdProps[1]).attr("color", tholdProps[2]).attr("dashStyle", tholdProps[3]).attr("strokeWidth", tholdProps[4]);
                d3.select("label").attr("text", tholdProps[0]).attr("name", tholdProps[5]).attr("fontColor", tholdProps[2]).attr("hAlign", "left"); //no i18n
            }
        }
        if (!isXAxis)
        {
            ctx.getPropContext().getStringProp("chart.axis.gridLine", "static");
            // Grid color, style and width are applied only to Y axes.
            d3 = d3.selectFromRoot("grid").attr("color", axisPropList[19]).attr("style", axisPropList[20]).attr("strokeWidth", axisPropList[21]);
        }
        if (ctx.getGraphType() == ZAChartTypes.WEB)
        {
            setWebChartProperties(d3, isXAxis);
        }

        return (JSONObject) d3.getFromRoot();
    }

    /**
     * Web charts get a thin grey grid; the Y axis is made invisible with transparent color and
     * labels, no axis line or tick marks, and a range starting at 0.
     */
    private static void setWebChartProperties(JSOND3 d3, boolean isXAxis) throws JSONException
    {
        d3.selectFromRoot("grid").attr("color", "grey").attr("strokeWidth", Double.valueOf(0.5));
        if (!isXAxis)
        {
            d3.attr("color", "transparent");
            d3.selectFromRoot("axisline").attr("show", Boolean.valueOf(false));
            d3.selectRoot().attr("minRange", Integer.valueOf(0));
            d3.select("tickmark").attr("size", Integer.valueOf(0));
            d3.selectFromRoot("ticklabel").attr("fontColor", "transparent");
            d3.selectFromRoot("label").attr("fontColor", "transparent");
        }
    }

    /**
     * Heat maps hide the axis line for layouts 0 and 5 and give tick marks size 0, showing the X
     * axis line again for cell shapes 1 and 2. After that, layout 4, or layout 0 with line style
     * 1, leaves the axis line as it is.
     */
    private static void setAxisStyle(JSOND3 d3, ChartContext ctx, Object[] axisPropList, boolean isXAxis, int pos) throws Exception
    {
        int layout = (Integer) axisPropList[39];
        int lineStyle = (Integer) axisPropList[42];
        if (ctx.getGraphType() == ZAChartTypes.HEATMAP)
        {
            if (layout == 0 || layout == 5)
            {
                d3.selectFromRoot("axisline").attr("show", Boolean.valueOf(false));
            }
            d3.selectFromRoot("tickmark").attr("size", Integer.valueOf(0));

            if (isXAxis)
            {
                int cellShape = ctx.getPropContext().getCellShape();
                if (cellShape == 1 || cellShape == 2)
                {
                    d3.selectFromRoot("axisline").attr("show", Boolean.valueOf(true));
                }
            }
        }

        if (layout == 4 || (layout == 0 && lineStyle == 1))
        {
            return;
        }
        else
        {
            d3 = d3.selectFromRoot("axisline");
            // Line style 0: only axes with pos other than 0 show a line, and it gets no further
            // styling.
            if (lineStyle == 0)
            {
                d3.attr("show", Boolean.valueOf(pos != 0));
                return;
            }
            boolean show = isShowAxisLine(d3, ctx, layout, isXAxis, pos);
            d3.attr("show", Boolean.valueOf(show));
            // A custom stroke applies only when the line style is not 1 and the line shows; axes
            // with pos above 1 use a light grey instead of the border color.
            if (lineStyle != 1 && show)
            {
                int strokeWidth = (Integer) axisPropList[38];
                String color = (String) axisPropList[41];
                d3.attr("style", axisPropList[40]);
                d3.attr("strokeWidth", Integer.valueOf(strokeWidth));
                if (color != null)
                {
                    if (pos > 1)
                    {
                        color = "#ececec";
                    }
                    d3.attr("color", color);
                }
            }
            return;
        }
    }

    /**
     * Per layout: 2 hides X and shows Y axes except pos 1; 3 shows only X; 5 shows only axes with
     * pos 2 or more; any other layout shows X and Y axes except pos 1, hiding Y on heat maps. In
     * layout 2 and the default case a pos-1 Y axis also gets stroke width -1.
     */
    private static boolean isShowAxisLine(JSOND3 d3, ChartContext ctx, int layout, boolean isXAxis, int pos) throws JSONException
    {
        boolean show;
        switch (layout)
        {
            case 2:
                show = !isXAxis;
                if (!isXAxis)
                {
                    show = pos != 1;
                    if (pos == 1)
                    {
                        d3.attr("strokeWidth", Integer.valueOf(-1));
                    }
                }
                break;
            case 3:
                show = isXAxis;
                break;
            case 5:
                show = (pos != 0 && pos != 1);
                break;
            default:
                show = isXAxis;
                if (!isXAxis)
                {
                    show = pos != 1;
                    if (ctx.getGraphType() == ZAChartTypes.HEATMAP)
                    {
                        show = false;
                    }
                    if (pos == 1)
                    {
                        d3.attr("strokeWidth", Integer.valueOf(-1));
                    }
                }
                break;
        }
        return show;
    }

    /**
     * Same as the two-argument form with LATLNG rows included.
     */
    public static Row getGeoCol(DataObject data) throws DataAccessException
    {
        return getGeoCol(data, Boolean.TRUE);
    }

    /**
     * Returns the first ZAViewColInst row that has a GEO operation on the X axis, or, with
     * includeGeoAgg, that also may be any LATLNG row; null when none matches.
     */
    public static Row getGeoCol(DataObject data, Boolean includeGeoAgg) throws DataAccessException
    {
        Criteria cr = new Criteria(new Column("ZAViewColInst", 4), "GEO", 0, true)
                .and(new Criteria(new Column("ZAViewColInst", 7), "XAXIS", 0, true));
        Criteria crit = cr.or(new Criteria(new Column("ZAViewColInst", 7), "LATLNG", 0, true));
        return data.getRow("ZAViewColInst", includeGeoAgg ? crit : cr);
    }

    /**
     * Maps stored property names to shorter alias names; initAliasVsActualPropNameMap holds the
     * same pairs reversed, so an entry added here needs its mirror there.
     */
    public static Map<String, String> initActualVsAliasPropNameMap()
    {
        Map<String, String> actualToAliasPropName = new HashMap<>();
        actualToAliasPropName.put("chart.axis.gridLine.type", "axis.gridline.type");
        actualToAliasPropName.put("chart.axis.gridLine.color", "axis.gridline.color");

        actualToAliasPropName.put("chart.axis.minValue", "axis.minValue");
        actualToAliasPropName.put("chart.axis.maxValue", "axis.maxValue");
        actualToAliasPropName.put("chart.axis.intervalValue", "axis.intervalValue");
        actualToAliasPropName.put("chart.axis.tickNumber", "axis.tickNumber");
        actualToAliasPropName.put("chart.axis.label", "axis.label");
        actualToAliasPropName.put("chart.xAxis.show", "axis.xAxis.show");
        actualToAliasPropName.put("chart.yAxis.show", "axis.yAxis.show");
        actualToAliasPropName.put("chart.xAxis.labelFont", "axis.xAxis.labelFont");
        actualToAliasPropName.put("chart.yAxis.labelFont", "axis.yAxis.labelFont");
        actualToAliasPropName.put("chart.xAxis.tickFont", "axis.xAxis.tickFont");
        actualToAliasPropName.put("chart.yAxis.tickFont", "axis.yAxis.tickFont");

        actualToAliasPropName.put("chart.funnel.design", "funnel.design");
        actualToAliasPropName.put("chart.funnel.conversion", "funnel.conversion");
        actualToAliasPropName.put("funnel.conversion.label", "funnel.conversionLabel");
        actualToAliasPropName.put("funnel.conversion.font", "funnel.conversionFont");
        actualToAliasPropName.put("conversion.rate.exists", "funnel.conversionRateExists");

        actualToAliasPropName.put("ring.show.total", "ring.showTotal");
        actualToAliasPropName.put("ring.total.label", "ring.totalLabel");
        actualToAliasPropName.put("ring.total.font", "ring.totalFont");

        actualToAliasPropName.put("legend.clrrange.type", "legend.clrRangeType");
        actualToAliasPropName.put("chart.legend.type", "legend.type");
        actualToAliasPropName.put("legend.title.font", "legend.valueFont");
        actualToAliasPropName.put("legend.value.font", "legend.titleFont");

        actualToAliasPropName.put("chart.border.type", "border.type");
        actualToAliasPropName.put("chart.border.color", "border.color");
        actualToAliasPropName.put("chart.border.outline", "border.outline");

        //Diff Chart
        actualToAliasPropName.put("chart.pie.dataItemLabel", "pie.dataItemLabel");
        actualToAliasPropName.put("packbubble.datalabel", "packbubble.dataLabel");
        actualToAliasPropName.put("heatmap.datalabel", "heatmap.dataLabel");

        //General
        actualToAliasPropName.put("chart.title", "title");
        actualToAliasPropName.put("chart.description", "description");
        actualToAliasPropName.put("chart.missingValue", "missingValue");
        actualToAliasPropName.put("chart.nullValue", "nullValue");
        actualToAliasPropName.put("chart.backgroundColor", "backgroundColor");
        actualToAliasPropName.put("chart.default.clr", "defaultColor");
        actualToAliasPropName.put("chart.dataLabelFont", "dataLabelFont");
        actualToAliasPropName.put("chart.weekYearFormat", "weekYearFormat");
        actualToAliasPropName.put("chart.palette", "palette");
        actualToAliasPropName.put("chart.isDataLabel", "isDataLabel");
        actualToAliasPropName.put("chart.cell.radius", "cell.radius");
        actualToAliasPropName.put("chart.cell.shape", "cell.shape");
        actualToAliasPropName.put("chart.isStackedDataLabel", "isStackedDataLabel");
        actualToAliasPropName.put("chart.isAreaMarker", "isAreaMarker");
        actualToAliasPropName.put("chart.isLineMarker", "isLineMarker");
        actualToAliasPropName.put("chart.xTextDirection", "xTextDirection");
        return actualToAliasPropName;
    }

    /**
     * Reverse of initActualVsAliasPropNameMap, pair for pair.
     */
    public static Map<String, String> initAliasVsActualPropNameMap()
    {
        Map<String, String> aliasToActualPropName = new HashMap<>();
        aliasToActualPropName.put("axis.gridline.type", "chart.axis.gridLine.type");
        aliasToActualPropName.put("axis.gridline.color", "chart.axis.gridLine.color");

        aliasToActualPropName.put("axis.minValue", "chart.axis.minValue");
        aliasToActualPropName.put("axis.maxValue", "chart.axis.maxValue");
        aliasToActualPropName.put("axis.intervalValue", "chart.axis.intervalValue");
        aliasToActualPropName.put("axis.tickNumber", "chart.axis.tickNumber");
        aliasToActualPropName.put("axis.label", "chart.axis.label");
        aliasToActualPropName.put("axis.xAxis.show", "chart.xAxis.show");
        aliasToActualPropName.put("axis.yAxis.show", "chart.yAxis.show");
        aliasToActualPropName.put("axis.xAxis.labelFont", "chart.xAxis.labelFont");
        aliasToActualPropName.put("axis.yAxis.labelFont", "chart.yAxis.labelFont");
        aliasToActualPropName.put("axis.xAxis.tickFont", "chart.xAxis.tickFont");
        aliasToActualPropName.put("axis.yAxis.tickFont", "chart.yAxis.tickFont");

        aliasToActualPropName.put("funnel.design", "chart.funnel.design");
        aliasToActualPropName.put("funnel.conversion", "chart.funnel.conversion");
        aliasToActualPropName.put("funnel.conversionLabel", "funnel.conversion.label");
        aliasToActualPropName.put("funnel.conversionFont", "funnel.conversion.font");
        aliasToActualPropName.put("funnel.conversionRateExists", "conversion.rate.exists");

        aliasToActualPropName.put("ring.showTotal", "ring.show.total");
        aliasToActualPropName.put("ring.totalLabel", "ring.total.label");
        aliasToActualPropName.put("ring.totalFont", "ring.total.font");

        aliasToActualPropName.put("legend.clrRangeType", "legend.clrrange.type");
        aliasToActualPropName.put("legend.type", "chart.legend.type");
        aliasToActualPropName.put("legend.valueFont", "legend.title.font");
        aliasToActualPropName.put("legend.titleFont", "legend.value.font");

        aliasToActualPropName.put("border.type", "chart.border.type");
        aliasToActualPropName.put("border.color", "chart.border.color");
        aliasToActualPropName.put("border.outline", "chart.border.outline");

        //Diff Chart
        aliasToActualPropName.put("pie.dataItemLabel", "chart.pie.dataItemLabel");
        aliasToActualPropName.put("packbubble.dataLabel", "packbubble.datalabel");
        aliasToActualPropName.put("heatmap.dataLabel", "heatmap.datalabel");

        //General
        aliasToActualPropName.put("title", "chart.title");
        aliasToActualPropName.put("description", "chart.description");
        aliasToActualPropName.put("missingValue", "chart.missingValue");
        aliasToActualPropName.put("nullValue", "chart.nullValue");
        aliasToActualPropName.put("backgroundColor", "chart.backgroundColor");
        aliasToActualPropName.put("defaultColor", "chart.default.clr");
        aliasToActualPropName.put("dataLabelFont", "chart.dataLabelFont");
        aliasToActualPropName.put("weekYearFormat", "chart.weekYearFormat");
        aliasToActualPropName.put("palette", "chart.palette");
        aliasToActualPropName.put("isDataLabel", "chart.isDataLabel");
        aliasToActualPropName.put("cell.radius", "chart.cell.radius");
        aliasToActualPropName.put("cell.shape", "chart.cell.shape");
        aliasToActualPropName.put("isStackedDataLabel", "chart.isStackedDataLabel");
        aliasToActualPropName.put("isAreaMarker", "chart.isAreaMarker");
        aliasToActualPropName.put("isLineMarker", "chart.isLineMarker");
        aliasToActualPropName.put("xTextDirection", "chart.xTextDirection");
        return aliasToActualPropName;
    }

    /**
     * Tags each stored property name with one of four type codes, zdbs, zdbc, zdbf or zdbd; a name
     * not listed gets null from get.
     */
    public static Map<String, String> initPropNameVsPropTypeMap()
    {
        Map<String, String> propNameVsPropType = new HashMap<>();
        propNameVsPropType.put("chart.title", "zdbs");
        propNameVsPropType.put("chart.description", "zdbs");
        propNameVsPropType.put("chart.nullValue", "zdbs");
        propNameVsPropType.put("chart.missingValue", "zdbs");
        propNameVsPropType.put("chart.axis.label", "zdbs");
        propNameVsPropType.put("chart.axis.gridLine", "zdbs");
        propNameVsPropType.put("chart.border", "zdbs");
        propNameVsPropType.put("chart.axis.gridLine.type", "zdbs");
        propNameVsPropType.put("chart.border.type", "zdbs");
        propNameVsPropType.put("ring.show.total", "zdbs");
        propNameVsPropType.put("ring.total.label", "zdbs");
        propNameVsPropType.put("chart.xAxis.show", "zdbs");
        propNameVsPropType.put("chart.yAxis.show", "zdbs");
        propNameVsPropType.put("chart.isDataLabel", "zdbs");
        propNameVsPropType.put("chart.isStackedDataLabel", "zdbs");
        propNameVsPropType.put("chart.palette", "zdbs");
        propNameVsPropType.put("chart.weekYearFormat", "zdbs");
        propNameVsPropType.put("chart.xTextDirection", "zdbs");
        propNameVsPropType.put("conversion.rate.exists", "zdbs");
        propNameVsPropType.put("funnel.conversion.label", "zdbs");
        propNameVsPropType.put("chart.isLineMarker", "zdbs");
        propNameVsPropType.put("chart.isAreaMarker", "zdbs");

        propNameVsPropType.put("chart.backgroundColor", "zdbc");
        propNameVsPropType.put("chart.default.clr", "zdbc");
        propNameVsPropType.put("chart.axis.gridLine.color", "zdbc");
        propNameVsPropType.put("chart.border.color", "zdbc");

        propNameVsPropType.put("ring.total.font", "zdbf");
        propNameVsPropType.put("chart.dataLabelFont", "zdbf");
        propNameVsPropType.put("chart.xAxis.labelFont", "zdbf");
        propNameVsPropType.put("chart.yAxis.labelFont", "zdbf");
        propNameVsPropType.put("chart.xAxis.tickFont", "zdbf");
        propNameVsPropType.put("chart.yAxis.tickFont", "zdbf");
        propNameVsPropType.put("legend.title.font", "zdbf");
        propNameVsPropType.put("legend.value.font", "zdbf");
        propNameVsPropType.put("funnel.conversion.font", "zdbf");

        propNameVsPropType.put("packbubble.datalabel", "zdbd");
        propNameVsPropType.put("heatmap.datalabel", "zdbd");

        propNameVsPropType.put("chart.border.outline", "zdbd");

        propNameVsPropType.put("chart.axis.minValue", "zdbd");
        propNameVsPropType.put("chart.axis.maxValue", "zdbd");
        propNameVsPropType.put("chart.axis.intervalValue", "zdbd");
        propNameVsPropType.put("chart.axis.tickNumber", "zdbd");
        propNameVsPropType.put("chart.pie.dataItemLabel", "zdbd");
        propNameVsPropType.put("chart.funnel.conversion", "zdbd");
        propNameVsPropType.put("chart.funnel.design", "zdbd");
        propNameVsPropType.put("chart.legend.type", "zdbd");
        propNameVsPropType.put("chart.cell.shape", "zdbd");
        propNameVsPropType.put("chart.cell.radius", "zdbd");
        propNameVsPropType.put("legend.clrrange.type", "zdbd");
        return propNameVsPropType;
    }

    /**
     * Marks each property as static or dynamic. The dynamic ones, the axis label and the four axis
     * range and interval properties, are those getAxisProperties reads per instance key rather
     * than under 'static'.
     */
    public static Map<String, String> initPropNameVsStaticOrDynamicMap()
    {
        Map<String, String> propNameVsStaticOrDynamic = new HashMap<>();
        propNameVsStaticOrDynamic.put("chart.title", "static");
        propNameVsStaticOrDynamic.put("chart.description", "static");
        propNameVsStaticOrDynamic.put("chart.nullValue", "static");
        propNameVsStaticOrDynamic.put("chart.missingValue", "static");
        propNameVsStaticOrDynamic.put("chart.axis.gridLine", "static");
        propNameVsStaticOrDynamic.put("chart.axis.gridLine.type", "static");
        propNameVsStaticOrDynamic.put("chart.axis.gridLine.color", "static");
        propNameVsStaticOrDynamic.put("chart.backgroundColor", "static");
        propNameVsStaticOrDynamic.put("chart.border", "static");
        propNameVsStaticOrDynamic.put("chart.border.type", "static");
        propNameVsStaticOrDynamic.put("chart.border.color", "static");
        propNameVsStaticOrDynamic.put("chart.default.clr", "static");
        propNameVsStaticOrDynamic.put("chart.border.outline", "static");
        propNameVsStaticOrDynamic.put("ring.show.total", "static");
        propNameVsStaticOrDynamic.put("ring.total.label", "static");
        propNameVsStaticOrDynamic.put("ring.total.font", "static");
        propNameVsStaticOrDynamic.put("chart.dataLabelFont", "static");
        propNameVsStaticOrDynamic.put("chart.xAxis.show", "static");
        propNameVsStaticOrDynamic.put("chart.yAxis.show", "static");
        propNameVsStaticOrDynamic.put("chart.xAxis.labelFont", "static");
        propNameVsStaticOrDynamic.put("chart.yAxis.labelFont", "static");
        propNameVsStaticOrDynamic.put("chart.isDataLabel", "static");
        propNameVsStaticOrDynamic.put("chart.isStackedDataLabel", "static");
        propNameVsStaticOrDynamic.put("chart.palette", "static");
        propNameVsStaticOrDynamic.put("chart.weekYearFormat", "static");
        propNameVsStaticOrDynamic.put("chart.xTextDirection", "static");
        propNameVsStaticOrDynamic.put("chart.xAxis.tickFont", "static");
        propNameVsStaticOrDynamic.put("chart.yAxis.tickFont", "static");
        propNameVsStaticOrDynamic.put("chart.pie.dataItemLabel", "static");
        propNameVsStaticOrDynamic.put("conversion.rate.exists", "static");
        propNameVsStaticOrDynamic.put("funnel.conversion.label", "static");
        propNameVsStaticOrDynamic.put("chart.funnel.conversion", "static");
        propNameVsStaticOrDynamic.put("chart.funnel.design", "static");
        propNameVsStaticOrDynamic.put("packbubble.datalabel", "static");
        propNameVsStaticOrDynamic.put("heatmap.datalabel", "static");
        propNameVsStaticOrDynamic.put("chart.legend.type", "static");
        propNameVsStaticOrDynamic.put("chart.isLineMarker", "static");
        propNameVsStaticOrDynamic.put("chart.isAreaMarker", "static");
        propNameVsStaticOrDynamic.put("chart.cell.shape", "static");
        propNameVsStaticOrDynamic.put("chart.cell.radius", "static");
        propNameVsStaticOrDynamic.put("legend.title.font", "static");
        propNameVsStaticOrDynamic.put("legend.value.font", "static");
        propNameVsStaticOrDynamic.put("funnel.conversion.font", "static");
        propNameVsStaticOrDynamic.put("legend.clrrange.type", "static");
        propNameVsStaticOrDynamic.put("chart.axis.label", "dynamic");

        propNameVsStaticOrDynamic.put("chart.axis.minValue", "dynamic");
        propNameVsStaticOrDynamic.put("chart.axis.maxValue", "dynamic");
        propNameVsStaticOrDynamic.put("chart.axis.intervalValue", "dynamic");
        propNameVsStaticOrDynamic.put("chart.axis.tickNumber", "dynamic");
        return propNameVsStaticOrDynamic;
    }

    /**
     * Maps the separate API names for grid-line and border type and color back to the single
     * stored property each belongs to.
     */
    public static Map<String, String> APINameToActualPropName()
    {
        Map<String, String> apiNameToActualPropName = new HashMap<>();
        apiNameToActualPropName.put("chart.axis.gridLine.type", "chart.axis.gridLine");
        apiNameToActualPropName.put("chart.axis.gridLine.color", "chart.axis.gridLine");
        apiNameToActualPropName.put("chart.border.type", "chart.border");
        apiNameToActualPropName.put("chart.border.color", "chart.border");
        return apiNameToActualPropName;
    }
}
