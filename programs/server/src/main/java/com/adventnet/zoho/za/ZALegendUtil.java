/*
 * Builds the chart legend from a legend model that maps legend keys to colours and then writes its
 * settings into the D3 chart JSON. getLegendInfo first reads the view's legend options into a
 * MultiLegendMetaInfo. updateLegendInfo then fills that object once from the chart context: one
 * SingleLegendMetaInfo per colour column, a filter-value map built by constructing ZALegendUtil,
 * and the LegendDetail list from getLegendList. getLegendJSONData writes title, fonts, filter
 * boxes, position and the legend filter list into the chart JSON. Colour-position lookups cache
 * their index structures in the chart context so repeated calls reuse them.
 */
package com.adventnet.zoho.za;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.za.expr.ZAExprFieldInstance;
import com.adventnet.zoho.za.operation.NumericOperation;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.zoho.reports.analytics.formula.ZAFormulaFieldInstance;
import com.zoho.reports.analytics.visualization.chart.data.MultipleKey;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Instances exist only to build legendFilterValueMap in the constructor; every other member is
 * static and takes the ChartContext as a parameter.
 */
public class ZALegendUtil implements ZAConstants, ZAAxisConstants {

    /**
     * Legend values mapped to their colours.
     */
    public Map legendModel = new HashMap();
    /**
     * Filled by createLegendFilterValueMap: each legend key, or a MultipleKey of keys, maps to the
     * string sent as its filter value.
     */
    public Map<Object, String> legendFilterValueMap = new HashMap<>();
    public ChartContext ctx = null;

    /**
     * The map is built eagerly, so ctx must already hold the colour index, range object and
     * operation that createLegendFilterValueMap reads.
     */
    public ZALegendUtil(Map legendModel, ChartContext ctx) {
        this.legendModel = legendModel;
        this.ctx = ctx;
        createLegendFilterValueMap();
    }

    public Map getLegendFilterValueMap() {
        return this.legendFilterValueMap;
    }

    /**
     * Each legend key yields one entry, built item by item. With custom ranges on an aggregate
     * colour, the value is a range expression. Otherwise the key is normalised to a string and the
     * value comes from the colour operation.
     */
    public void createLegendFilterValueMap() {
        int idx = ctx.getFirstClrIdx();
        List<Object[]> customRange = ctx.getRangeObject().getLegendRanges();
        ZAOperation opInst = ctx.getZAOperation(idx);
        // Range strings are used only when custom ranges exist and the colour operation
        // aggregates; a non-aggregate colour ignores the ranges.
        boolean rangeSet = !customRange.isEmpty() && opInst.isAggregate();
        // Keys are read in the model map's iteration order, and that position i also selects the
        // range row below.
        Object[] legendValues = legendModel.keySet().toArray();
        int length = legendValues.length;

        // The key at position i is paired with customRange.get(i), so the range list needs at
        // least as many rows as the model has keys when rangeSet is true.
        for (int i = 0; i < length; i++) {
            boolean isMultipleKey = legendValues[i] instanceof MultipleKey;
            // A plain key is wrapped in a one-item MultipleKey so single and composite keys share
            // the inner loop.
            MultipleKey multipleKey = isMultipleKey ? (MultipleKey) legendValues[i] : new MultipleKey(legendValues[i]);
            MultipleKey legendMultipleKey = new MultipleKey();
            MultipleKey legendMultipleValue = new MultipleKey();
            for (int j = 0; j < multipleKey.getSize(); j++) {
                Object k, v;
                Object legendValue = multipleKey.getItem(j);
                // Every item of a composite key gets the same range string, because the row
                // depends on i, not j.
                if (rangeSet) {
                    String rangeVal;
                    Object[] rangeObj = customRange.get(i);
                    if ((rangeObj[0] == null && rangeObj[1] == null) && (i == 0)) {
                        double minClr = ctx.getRangeObject().getMinRange();
                        rangeVal = "I " + minClr;
                    } else if ((rangeObj[0] == null && rangeObj[1] == null) && (i != 0)) {
                        double maxClr = ctx.getRangeObject().getMaxRange();
                        rangeVal = "G " + maxClr;
                    } else if (rangeObj[0] == null) {
                        rangeVal = "I " + rangeObj[1];
                    } else if (rangeObj[1] == null) {
                        rangeVal = "G " + rangeObj[0];
                    } else {
                        rangeVal = "B " + rangeObj[0] + ":" + rangeObj[1];
                    }
                    k = legendValue;
                    v = rangeVal;
                } else {
                    // A positioned wrapper is unwrapped to its actual value before the null test
                    // and formatting.
                    if (legendValue instanceof ZAUtil.PosComparable) {
                        ZAUtil.PosComparable psc = (ZAUtil.PosComparable) legendValue;
                        legendValue = psc.getActualValue();
                    }
                    // Both a real null and the context's null marker map to the context's null
                    // display string, keeping the original key.
                    if (legendValue == null || legendValue.equals(ctx.getNullValueForData())) {
                        k = legendValue;
                        v = ctx.getNullValueStr();
                    } else {
                        // Dates are keyed by epoch milliseconds as a string, e.g. a Date with
                        // getTime() 1000 gives key "1000"; other values use toString().
                        String keyVal = opInst.isValDate() ? ((Date)legendValue).getTime()+"" : legendValue.toString();
                        k = keyVal;
                        v = opInst.getLegendFilterVal(legendValue);
                    }
                }
                legendMultipleKey.add(k);
                legendMultipleValue.add(v);
            }
            // A composite key stores the whole key MultipleKey against the toString of the value
            // MultipleKey; a single key stores its one key and value unwrapped.
            if (isMultipleKey) {
                legendFilterValueMap.put(legendMultipleKey, legendMultipleValue.toString());
            } else {
                // The cast holds only outside the range branch if the operation's filter value is
                // a String; range values are always strings.
                String val = (String) legendMultipleValue.iterator().next();
                Object key = legendMultipleKey.iterator().next();
                legendFilterValueMap.put(key, val);
            }
        }
    }

    /**
     * Measures the pixel width of text in the given font through AWT FontMetrics from a throwaway
     * Canvas.
     */
    static int getTextWidth(String text, java.awt.Font font) {
        java.awt.Canvas c = new java.awt.Canvas();
        java.awt.FontMetrics fm = c.getFontMetrics(font);
        return fm.stringWidth(text);
    }

    /**
     * Caches the model keys as an IndexHashList under the "LEGEND_CLR_VAL" context entry on first
     * use. Later calls reuse the cached list and ignore the legendModel argument, so positions
     * stay stable for the whole context.
     */
    private static IndexHashList getLegendVals(ChartContext ctx, Map legendModel) {
        IndexHashList values = (IndexHashList) ctx.getFromContext("LEGEND_CLR_VAL");
        if (values == null) {
            values = new IndexHashList();
            Iterator iterator = legendModel.keySet().iterator();
            while (iterator.hasNext()) {
                values.add(iterator.next());
            }
            ctx.addInContext("LEGEND_CLR_VAL", values);
        }
        return values;
    }

    public static int[] getClrValPosInLegend(Object clrVal, Map legendModel, List contClrBand, ChartContext ctx, int idx, int clrType) {
        return getClrValPosInLegend(new Object[]{clrVal}, legendModel, contClrBand, ctx, idx, clrType);
    }

    /**
     * Maps each colour value to its legend position. Type 2 finds the continuous band interval.
     * Type 1 finds the index in the cached key list. Any other type returns null.
     */
    public static int[] getClrValPosInLegend(Object[] clrVal, Map legendModel, List contClrBand, ChartContext ctx, int idx, int clrType) {
        if (clrType == 2) { // continuous colour bands
            int[] val = new int[clrVal.length];
            for (int i = 0, j = clrVal.length; i < j; i++) {
                // Null is tested both by value and by reference to the context null marker. In
                // band mode a null takes the last legend slot if the model has a null-marker
                // entry, else -1.
                if (clrVal[i] == null || clrVal[i] == ctx.getNullValueForData()) {
                    val[i] = legendModel.get(ctx.getNullValueForData()) == null ? -1 : legendModel.size() - 1;
                } else {
                    val[i] = ZAUtil.searchIntervalPos(contClrBand, (Number) clrVal[i]);
                }
            }
            return val;
        } else if (clrType == 1) { // discrete legend values
            // indexOf gives -1 for a value missing from the legend keys, so callers must handle
            // -1.
            IndexHashList values = getLegendVals(ctx, legendModel);
            int[] val = new int[clrVal.length];
            for (int i = 0, j = clrVal.length; i < j; i++) {
                if (clrVal[i] == null || clrVal[i] == ctx.getNullValueForData()) {
                    val[i] = values.indexOf(ctx.getNullValueForData());
                } else {
                    val[i] = values.indexOf(clrVal[i]);
                }
            }
            return val;
        } else {
            return null;
        }

    }

    /**
     * Builds a reverse lookup from a Y column index to its position among the Y indexes and caches
     * it in the context under "LEGEND_CLR_VAL".
     */
    public static int[] getMultiYClrIdxs(ChartContext ctx) {
        int[] clrIdxs = (int[]) ctx.getFromContext("LEGEND_CLR_VAL");
        if (clrIdxs == null) {
            int[] yIdxs = ctx.getYIndexes();
            // The array is sized from the last Y index, e.g. yIdxs {2, 5} gives length 6 with
            // clrIdxs[2] = 0 and clrIdxs[5] = 1. Other slots stay 0.
            clrIdxs = new int[yIdxs[yIdxs.length - 1] + 1];
            for (int i = 0, j = yIdxs.length; i < j; i++) {
                clrIdxs[yIdxs[i]] = i;
            }
            ctx.addInContext("LEGEND_CLR_VAL", clrIdxs);
        }
        return clrIdxs;
    }

    /**
     * Values are already legend positions, so this only unboxes them into an int array.
     */
    public static int[] getMultiYClrValPosInLeg(Integer[] clrVal, ChartContext ctx) {
        int[] val = new int[clrVal.length];
        for (int i = 0, j = clrVal.length; i < j; i++) {
            val[i] = clrVal[i];
        }
        return val;
    }

    /**
     * Takes a Y column index and returns its one-element position through the cached reverse
     * lookup.
     */
    public static int[] getMultiYClrValPosInLeg(int clrVal, ChartContext ctx) {
        int[] clrIdxs = getMultiYClrIdxs(ctx);
        return new int[]{clrIdxs[clrVal]};
    }

    /**
     * Formula and expression fields use their display name. Other fields take element 4 of the
     * first column-metadata entry, so that list must be non-empty.
     */
    public static String getClrDispName(ChartContext ctx, Row legRowInst) throws Exception {
        ZAFieldInstance fieldIns = ctx.getZAFieldInstance(legRowInst);
        if (fieldIns instanceof ZAFormulaFieldInstance) {
            return fieldIns.getDisplayName();
        } else if (fieldIns instanceof ZAExprFieldInstance) {
            return fieldIns.getDisplayName();
        } else {
            List<Object[]> metaList = fieldIns.getColMetaList();
            return (String) metaList.get(0)[4];
        }
    }

    /**
     * An aggregate colour that is not a date aggregate is treated as the measure category. Every
     * other colour keeps the context's op code for that index.
     */
    public static int getClrOpCode(ChartContext ctx, int clrIDX) {
        ZAOperation opInst = ctx.getZAOperation(clrIDX);
        if (opInst.isAggregate() && !opInst.isDtAggregate()) {
            return MEACATEGORY;
        } else {
            return ctx.getOpCode(clrIDX);
        }
    }

    /**
     * Holds the legend settings for one chart plus one SingleLegendMetaInfo per colour column,
     * iterated in insertion order.
     */
    public static class MultiLegendMetaInfo implements Iterable<MultiLegendMetaInfo.SingleLegendMetaInfo> {

        public static class SingleLegendMetaInfo {

            /**
             * Per-colour-column data used to format legend names and describe the colour field.
             */
            public SingleLegendMetaInfo(int clrOpCode, Object[] viewColDet, String legOperation, String legAddonType, boolean isAggClr, Long legendColId) {
                this.clrOpCode = clrOpCode;
                this.viewColDet = viewColDet;
                this.legOperation = legOperation;
                this.legAddonType = legAddonType;
                this.isAggClr = isAggClr;
                this.legendColId = legendColId;
            }

            /**
             * Leaves isAggClr at its default false.
             */
            public SingleLegendMetaInfo(int clrOpCode, Object[] viewColDet, String legOperation, String legAddonType, Long legendColId) {
                this.clrOpCode = clrOpCode;
                this.viewColDet = viewColDet;
                this.legOperation = legOperation;
                this.legAddonType = legAddonType;
                this.legendColId = legendColId;
            }

            public int clrOpCode;
            public Object[] viewColDet = null;
            public String legOperation;
            public String legAddonType = null;
            public boolean isAggClr = false;
            public Long legendColId;
        }

        /**
         * Appended in colour-index order by updateLegendInfo. getLegendName consumes it
         * positionally, one entry per item of a composite legend key.
         */
        Collection<SingleLegendMetaInfo> singleLegendMetaInfos = new LinkedList<>();

        public String clrDisplayStr = "";
        public Map filterValMap = null;
        public String legendType = null;
        /**
         * Legend key to java.awt.Color, taken from the context's legend model; its key order sets
         * the legend list order.
         */
        public Map catVsClr = null;
        public boolean legendFilterEnabled = true;
        public boolean legendTitleVisible = true;
        public String legendTitle = "";
        public String legendPos = "AUTO";
        public int maxLength = 5;
        public boolean editMode;
        public List<LegendDetail> legends;
        public boolean legendTitleModified = false;
        public boolean useItemLength = false;
        /**
         * Set at the end of updateLegendInfo so later calls return at once instead of appending
         * duplicate column entries.
         */
        private boolean legInfoUpdated = false;

        private void addSingleLegendMetaInfo(SingleLegendMetaInfo singleLegendMetaInfo) {
            this.singleLegendMetaInfos.add(singleLegendMetaInfo);
        }

        @Override
        public Iterator<SingleLegendMetaInfo> iterator() {
            return singleLegendMetaInfos.iterator();
        }

    }

    public static class LegendDetail {

        /**
         * Character cap for a legend label when the legend is not on the left or right.
         */
        public static final int MAX_LEGEND_DISP_SIZE = 25;
        public String displayVal;
        public Object legendVal;
        public String filterVal;
        public int index;
        public String toolTip;
        public String hashClr;
        public boolean filtered = false;
        private MultiLegendMetaInfo legMInfo;

        /**
         * Every comma is replaced with "--C--", e.g. "a,b" becomes "a--C--b".
         */
        public String getFilterVal() {
            return filterVal.replaceAll(",", "--C--");
        }

        /**
         * A non-negative maxWidth is returned as is unless the info asks for per-item length.
         * Otherwise the label is measured: all of it at LEFT or RIGHT, else at most 25 characters,
         * e.g. a 30-character label at TOP is measured on its first 25.
         */
        public int getLegendItemWidth(int maxWidth) {
            if (maxWidth > -1 && !legMInfo.useItemLength) {
                return maxWidth;
            }
            int charCount = 0;
            if (displayVal != null) {
                String legPos = legMInfo.legendPos;
                if(legPos.equals("RIGHT") || legPos.equals("LEFT")) {
                    charCount = displayVal.length();
                } else {
                    int dispLen = displayVal.length();
                    charCount = dispLen > MAX_LEGEND_DISP_SIZE ? MAX_LEGEND_DISP_SIZE : dispLen;
                }
            }
            return calcLegendItemWidth(displayVal.substring(0, charCount), legMInfo);
        }

        /**
         * Width is 22 plus 20 for the filter checkbox when filtering is on outside edit mode, plus
         * the text's pixel width. Text measuring 50 px with filtering on gives 92.
         */
        public static int calcLegendItemWidth(String legend, MultiLegendMetaInfo legMInfo) {
            int width = 22;
            if (!legMInfo.editMode && legMInfo.legendFilterEnabled) {
                width += 20; //checkbox + space
            }
            width += getTextWidth(legend, ZAUIConstants.WEB_LEGEND_TEXT_FONT);
            return width;
        }
    }

    /**
     * Reports whether the colour field aggregates, reading the add-on type from row column 6 and
     * the X and Y sort orders from column 10.
     */
    private static boolean doesLegendHaveAggregate(ChartContext ctx, Row row) throws Exception {
        ZAFieldInstance fieldIns = ctx.getZAFieldInstance(row);
        String legAddOnType = row.get(6).toString();
        boolean isAgg = false;
        Row xInst  = ctx.getInstanceByIndex(ctx.getXIdx());
        Row yInst  = ctx.getInstanceByIndex(ctx.getYIdx());
        int xOrder = (Integer) xInst.get(10);
        int yOrder = (Integer) yInst.get(10);
        ZAOperation clrOpr = fieldIns.getZAOperation();
        String legOpr = fieldIns.getOperation();
        if (clrOpr.isAggregate()) {
            isAgg = true;
        }
        // When either order is negative, a pie chart whose colour is a count on an absolute-date
        // category is not counted as an aggregate. COUNT is compared with the hash code of the
        // operation string.
        if (xOrder < 0 || yOrder < 0) {
            int graphType = ctx.getGraphType();
            if (graphType == ZAChartTypes.PIE && legOpr.hashCode() == COUNT && "ABSDATECATEGORICAL".equals(legAddOnType)) {
                isAgg = false;
            }
        }
        return isAgg;
    }

    /**
     * Formats each item of a composite key with the matching column entry and joins them through
     * MultipleKey.toString. The info must hold at least as many entries as the key has items.
     */
    private static String getLegendName(ChartContext ctx, MultiLegendMetaInfo info, MultipleKey categories) throws Exception {
        MultipleKey multipleLegendName = new MultipleKey();
        Iterator<MultiLegendMetaInfo.SingleLegendMetaInfo> singleLegendMetaItr = info.iterator();
        for (Object category : categories) {
            MultiLegendMetaInfo.SingleLegendMetaInfo singleLegendMetaInfo = singleLegendMetaItr.next();
            String legendName = getLegendName(singleLegendMetaInfo.viewColDet, ctx, singleLegendMetaInfo.clrOpCode, category);
            multipleLegendName.add(legendName);
        }
        return multipleLegendName.toString();
    }

    /**
     * With view-column details the category is formatted through the sheet formatter with the
     * colour op code. Without them it uses toString, and a graph series may override that with its
     * row's column 16 name when that value is non-null.
     */
    private static String getLegendName(Object[] viewColDet, ChartContext ctx, int clrOpCode, Object category) throws Exception {
        String legendName;
        if (viewColDet != null) {
            legendName = com.adventnet.zoho.db.data.ZDBSheetFormat.formatChartData(category, viewColDet, clrOpCode, ctx);
        } else {
            legendName = category.toString();
            if (category instanceof ZAUtil.GraphSeries) {
                Row rowInst = ((ZAUtil.GraphSeries) category).getVCRow();
                String mulYLegendName = (String) rowInst.get(16);
                legendName = mulYLegendName != null ? mulYLegendName : legendName;
            }
        }
        return legendName;
    }

    /**
     * Builds one LegendDetail per key of catVsClr in the map's order, computing its value, display
     * name, colour and filter value, then numbers them 0, 1, 2 and so on.
     */
    public static List<LegendDetail> getLegendList(MultiLegendMetaInfo info, Map legendOrderToDetMap, ChartContext ctx) throws Exception {
        if (info == null) {
            return null;
        }
        // catVsClr and legendType must be set first; updateLegendInfo assigns both before calling
        // here.
        Iterator iterator = info.catVsClr.keySet().iterator();
        List<LegendDetail> legends = new ArrayList<>();
        ZAOperation opr = null;
        int clrIdx = ctx.getFirstClrIdx();
        if (clrIdx != -1) {
            opr = ctx.getZAOperation(clrIdx);
        }
        while (iterator.hasNext()) {
            LegendDetail det = new LegendDetail();
            det.legMInfo = info;
            Long legendColId = null;
            Object tempCategory = iterator.next();
            boolean isMultipleKey = tempCategory instanceof MultipleKey;
            MultipleKey categories = isMultipleKey ? (MultipleKey) tempCategory : new MultipleKey(tempCategory);
            String legendOperation = null;
            Color clr = (Color) info.catVsClr.get(tempCategory);
            MultipleKey legendVals = new MultipleKey();

            for (Object category : categories) {
                Object actCategory = category;
                if (category instanceof ZAUtil.PosComparable) {
                    ZAUtil.PosComparable zaComp = (ZAUtil.PosComparable) category;
                    category = zaComp.getSource();
                }
                String legendVal;
                // The value goes through the source of a positioned wrapper for the null and date
                // tests, but its actual value for the string.
                if ((category == null) || (category == ctx.getNullValueForData())) {
                    legendVal = ctx.getNullValueForData();
                } else if (opr != null && opr.isValDate()) {
                    legendVal = ((java.util.Date) category).getTime() + "";
                } else {
                    // actCategory still holds the wrapper, so its actual value is used even though
                    // category was replaced by the source.
                    if (actCategory instanceof ZAUtil.PosComparable) {
                        legendVal = ((ZAUtil.PosComparable) actCategory).getActualValue().toString();
                    } else {
                        legendVal = category.toString();
                    }
                }
                legendVals.add(legendVal);
            }

            // A single key stores a bare string so it can match the unwrapped keys that
            // createLegendFilterValueMap stores.
            det.legendVal = isMultipleKey ? legendVals : legendVals.iterator().next();
            det.displayVal = getLegendName(ctx, info, categories);
            det.toolTip = det.displayVal;
            // Numeric range keys are matched by their string form
            Map<Object, Object> hackedFilterValMap = info.filterValMap == null ? new HashMap<>() : (Map<Object, Object>) ((Map<Object, Object>) info.filterValMap).entrySet().stream().collect(Collectors.toMap(entry -> {
                Object key = entry.getKey();
                if (key instanceof com.zoho.reports.analytics.visualization.chart.data.MultipleKey) {
                    com.zoho.reports.analytics.visualization.chart.data.MultipleKey multipleKey = (com.zoho.reports.analytics.visualization.chart.data.MultipleKey) key;
                    com.zoho.reports.analytics.visualization.chart.data.MultipleKey newMultipleKey = new com.zoho.reports.analytics.visualization.chart.data.MultipleKey();
                    multipleKey.forEach(o -> newMultipleKey.add(o instanceof com.zoho.reports.analytics.visualization.chart.data.NumericRange ? o.toString() : o));
                    key = newMultipleKey;
                }
                return key;
            }, Map.Entry::getValue));
            // The display name is used when there is no filter map or no entry for this legend
            // value.
            det.filterVal = info.filterValMap != null && hackedFilterValMap.get(det.legendVal) != null ? hackedFilterValMap.get(det.legendVal).toString() : det.displayVal;

            // For multiple Y series the column id and the operation from row column 4 are read
            // from the series row.
            if (info.legendType.equals("MULTIY") && tempCategory instanceof ZAUtil.GraphSeries) {
                Row rowInst = ((ZAUtil.GraphSeries) tempCategory).getVCRow();
                ZAFieldInstance fieldIns = ctx.getZAFieldInstance(rowInst);
                legendColId = fieldIns.getId();
                legendOperation = (String) rowInst.get(4);
            }
            det.hashClr = ZAUtil.getHashColor(clr);

            // For multiple Y the filter value is always "columnId-operation", overwriting the map
            // lookup; for a non-series key both parts are the string "null".
            det.filterVal = info.legendType.equals("MULTIY") ? legendColId + "-" + legendOperation : det.filterVal;

            legends.add(det);
        }
        // Indexes follow list order, so they match positions in the returned list.
        for (int i = 0, j = legends.size(); i < j; i++) {
            legends.get(i).index = i;
        }
        return legends;
    }

    /**
     * Reads legend settings from the view row: column 9 is filter enabled, column 11 title
     * modified, column 10 the title. A null position defaults to "AUTO".
     */
    public static MultiLegendMetaInfo getLegendInfo(ChartContext ctx, String legendPos, Row viewRow, boolean editMode) throws Exception {
        MultiLegendMetaInfo info = new MultiLegendMetaInfo();
        info.editMode = editMode;
        info.legendPos = legendPos;
        if (info.legendPos == null) {
            info.legendPos = "AUTO";
        }
        // Unboxing throws if column 9 or 11 is null.
        info.legendFilterEnabled = (Boolean) viewRow.get(9);
        if (editMode) {
            info.legendFilterEnabled = false;
        }
        info.legendTitleModified = (Boolean) viewRow.get(11);
        if (info.legendTitleModified) {
            info.legendTitle = (String) viewRow.get(10);
        }
        // A modified but blank title hides the title and stores "". An unmodified title stays
        // visible and is filled later by updateLegendInfo.
        boolean emptyTitle = info.legendTitleModified && (info.legendTitle == null || info.legendTitle.trim().length() == 0);
        if (emptyTitle) {
            info.legendTitleVisible = false;
            info.legendTitle = "";
        } else {
            info.legendTitleVisible = true;
        }
        return info;
    }

    /**
     * Runs once per legend info and only after the context holds LEGEND_MODEL; otherwise it
     * returns without marking the info updated, so a later call can retry.
     */
    public static void updateLegendInfo(ChartContext ctx) throws Exception {
        MultiLegendMetaInfo info = ctx.getLegendInfo();
        if (info == null || info.legInfoUpdated) {
            return;
        }
        Object legModel = ctx.getFromContext(LEGEND_MODEL);
        if (legModel == null) {
            return;
        } else {
            info.catVsClr = (Map) legModel;
        }
        LinkedHashSet<Integer> clrIdxs = ctx.getClrIdxs();
        String clrDispName = null;
        // clrDispName and clrDisplayStr end with the last colour column's name, since each pass
        // overwrites them.
        for (Integer clrIDX : clrIdxs) {
            Row legRowInst = ctx.getInstanceByIndex(clrIDX);
            ZAFieldInstance fieldIns = ctx.getZAFieldInstance(legRowInst);
            Long legendColId = fieldIns.getId();
            String legAddonType = legRowInst.get(6).toString();
            String legOperation = legRowInst.get(4).toString();
            clrDispName = getClrDispName(ctx, legRowInst);
            info.clrDisplayStr = clrDispName;
            int clrOpCode = getClrOpCode(ctx, clrIDX);
            Object[] viewColDet = fieldIns.getViewCol(clrOpCode);
            // For number colours the filter stays on only outside edit mode with a non-scale
            // numeric operation. It copies the current flag, so the loop can only turn filtering
            // off, never on.
            if (legAddonType.equals("NUMBER")) {
                boolean numericLegendFilterEnable = false;
                ZAOperation opInst = ctx.getZAOperation(legRowInst);
                if (opInst instanceof NumericOperation) { //could be count on numeric column
                    NumericOperation numOp = (NumericOperation) opInst;
                    if (!info.editMode && !numOp.isNumericScale()) {
                        numericLegendFilterEnable = info.legendFilterEnabled;
                    }
                }
                info.legendFilterEnabled = numericLegendFilterEnable;
            } else if(legAddonType.equals("ABSDATECATEGORICAL")) {
                ZAOperation opInst = ctx.getZAOperation(legRowInst);
                if(opInst.isDtAggregate()) {
                    info.legendFilterEnabled = false;
                }
            }
            boolean isAggClr = doesLegendHaveAggregate(ctx, legRowInst);
            MultiLegendMetaInfo.SingleLegendMetaInfo singleLegendMetaInfo = new MultiLegendMetaInfo.SingleLegendMetaInfo(clrOpCode, viewColDet, legOperation, legAddonType, isAggClr, legendColId);
            info.addSingleLegendMetaInfo(singleLegendMetaInfo);
        }
        // Single-Y charts build the filter map and take the legend type from the first colour
        // row's column 6; multiple Y uses "MULTIY" and no filter map.
        if (!ctx.isMultipleY()) {
            info.filterValMap = new ZALegendUtil(info.catVsClr, ctx).getLegendFilterValueMap();
            Row row = ctx.getInstanceByIndex(ctx.getFirstClrIdx());
            List list = row.getValues();
            info.legendType = list.get(6).toString();
        } else if (ctx.isMultipleY()) {
            info.legendType = "MULTIY";
        }

        // An unmodified title becomes the last colour column's name, or "Legend" when there are no
        // colour columns.
        if(!info.legendTitleModified) {
            info.legendTitle = clrDispName != null ? clrDispName: "Legend";
        }
        // legendType and filterValMap must be set before this call, since getLegendList reads
        // both.
        info.legends = getLegendList(info, ctx.getLegendOrderToDetMap(), ctx);
        info.legInfoUpdated = true;
    }

    /**
     * Writes legend settings onto the D3 JSON builder; attr applies to the node chosen by the
     * latest selectFromRoot.
     */
    public static void getLegendJSONData(Row vRow, JSOND3 d3, String legTitleVal, boolean isLegFilter, boolean isImgMashup, ChartContext ctx) throws Exception {
        ZDBRequest req = ctx.getZDBRequest();
        com.adventnet.zoho.za.propset.PropertyContext propCtx = ctx.getPropContext();

        Boolean legTitleMod = (Boolean) vRow.get(11);
        // A modified title comes from view column 10; otherwise the passed title is used.
        String legTitle = legTitleMod ? (String) vRow.get(10) : legTitleVal;
        d3.selectFromRoot("legend", "title").attr("text", legTitle);
        com.adventnet.zoho.za.propset.ZAFontProp fontProp = propCtx.getFontProp("legend.title.font", "static");
        if (fontProp != null) {
            propCtx.getLegendFontProps(d3, fontProp);
        }
        // A null or empty title sets show to false on the current selection.
        if (legTitle == null || legTitle.equals("")) {
            d3.attr("show", false);
        }
        com.adventnet.zoho.za.propset.ZAFontProp legFontProp = propCtx.getFontProp("legend.value.font", "static");
        if (legFontProp != null) {
            d3.selectFromRoot("legend");
            propCtx.getLegendFontProps(d3, legFontProp);
        }
        // With filtering on, the colour boxes show a white check mark and the select-all box gets
        // a localised tooltip; with it off, the select-all box is hidden.
        d3.selectFromRoot("legend", "filter").attr("enabled", isLegFilter);
        if (isLegFilter) {
            d3.selectFromRoot("legend", "colorBox").attr("text", "&#10003;").attr("fontColor", "#ffffff").attr("fontSize", 11);
            d3.selectFromRoot("legend", "selectAllBox", "tooltip").attr("content", I18NAPI.getValForRequest(req, "zrpt.chartview.noLegendErrMsg"));
        } else {
            d3.selectFromRoot("legend", "selectAllBox").attr("show", false);
        }
        
        // Image mashups use 14 px colour boxes and always hide select-all, overriding the filter
        // setting above.
        if(isImgMashup) {
            d3.selectFromRoot("legend", "colorBox").attr("size", 14);
            d3.selectFromRoot("legend", "selectAllBox").attr("show", false);
        }
        
        d3.selectFromRoot("legend").attr("isImgMashup", isImgMashup);

        String legPos = (String) vRow.get(8);
        // The ZOHO_LEGEND request parameter overrides column 8: true keeps the position but turns
        // "NONE" into "RIGHT"; false forces "NONE".
        Boolean zohoLegAttr = req.getBooleanParam("ZOHO_LEGEND", null);
        if (zohoLegAttr != null) {
            legPos = (zohoLegAttr) ? ((!legPos.equals("NONE")) ? legPos : "RIGHT") : "NONE";
        }
        int sgt = ctx.getSubGraphType().hashCode();
        // Butterfly charts with AUTO position are moved to "TOPCENTER".
        if (legPos.equals("AUTO") && sgt == ZAChartTypes.ST_BUTTERFLY) {
            legPos = "TOPCENTER";
        }
        d3.selectFromRoot("legend");
        // Matching is by substring, so "TOPCENTER" gives vAlign top with a 15% height cap;
        // positions without TOP or BOTTOM are centred.
        if (legPos.contains("TOP")) {
            d3.attr("vAlign", "top");
            d3.attr("maxHeight", "15%");
        } else if (legPos.contains("BOTTOM")) {
            d3.attr("vAlign", "bottom");
            d3.attr("maxHeight", "15%");
        } else {
            d3.attr("vAlign", "center");
        }
        // Side and automatic positions switch to a vertical, top-aligned layout, overriding the
        // vAlign set above, e.g. "AUTO" ends with vAlign top and hAlign right.
        if (legPos.equals("LEFT") || legPos.equals("RIGHT") || legPos.equals("AUTO") || legPos.equals("DEF")) {
            d3.attr("vAlign", "top");
            d3.attr("layout", "vertical");
        }
        // Any position not containing LEFT or CENTER aligns right; "NONE" also disables the
        // legend.
        if (legPos.contains("LEFT")) {
            d3.attr("hAlign", "left");
        } else if (legPos.contains("CENTER")) {
            d3.attr("hAlign", "center");
        } else {
            if (legPos.contains("NONE")) {
                d3.attr("enabled", false);
            }
            d3.attr("hAlign", "right");
        }
        // A centred butterfly legend registers the plot init event "legendInCenter".
        if (sgt == ZAChartTypes.ST_BUTTERFLY && (legPos.contains("CENTER"))) {
            d3.selectFromRoot("chart", "plot", "events").attr("init", "legendInCenter");
        }

        
                // When the context holds a legend filter list, its instance keys and display
                // values go out as two arrays of the same order, with the multiple-Y flag.
                List legendOrderToLegDet_js = ctx.getLegendFilterList();
                
                if( legendOrderToLegDet_js  != null ) {
                   org.json.JSONObject legFilterInfo = new org.json.JSONObject();
                 
                   int len = legendOrderToLegDet_js.size();
                   org.json.JSONArray legId = new org.json.JSONArray();
                   org.json.JSONArray dispValue = new org.json.JSONArray();

                   // Each element must be a LegendOrderDetails, or the cast throws.
                   for (int i=0; i<len; i++){
                        LegendOrderDetails legDet = (LegendOrderDetails)legendOrderToLegDet_js.get(i);
                        legId.put(legDet.instKey);
                        dispValue.put(legDet.displayValue);
                   }

                   legFilterInfo.put("legId", legId);
                   legFilterInfo.put("dispValue", dispValue);
                   legFilterInfo.put("isMultiY", ctx.isMultipleY());

                  d3.selectFromRoot("legend").attr("legFilterInfo", legFilterInfo);
                } 
    }
}
