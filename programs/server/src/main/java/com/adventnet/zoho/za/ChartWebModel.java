/*
 * Turns the state held by a ChartContext into the JSON that a client needs to draw a chart and
 * offer its controls. getChartView is the entry point: it wraps the result of getChartMetaInfo
 * together with the prerendered chart object and the drill arrays taken from the constructor.
 * getChartMetaInfo calls private builders in a fixed order, and each of them writes its own keys
 * into one shared JSONObject. Before getChartMetaInfo runs, callers must set legMInfo and must
 * call setDrillInfo, because both are dereferenced without a null check. The static helpers
 * isMergeAllowed and isMerged decide the merge flags that go into metaInfo.
 */
package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.za.components.ZASortUtil;
import com.adventnet.zoho.za.drilldown.ChartDrillInfo;
import com.adventnet.zoho.za.drilldown.DrillCritDetails;
import com.adventnet.zoho.za.drilldown.DrillDownInfo;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.adventnet.zoho.za.operation.NumericOperation;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.adventnet.zoho.za.propset.ZDBPropSet;
import com.adventnet.zoho.za.vmfilter.ZAVMFilterUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.zoho.reports.analytics.formula.ZAFormulaFieldInstance;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ZAConstants lets the constants LABEL_PROPS, CAN_SPLIT and ZA_CONSOLIDATED_MESSAGE
 * be used here without qualification.
 */
public class ChartWebModel implements ZAConstants {

    private ChartContext ctx = null;
    private String daoKey;
    private String subGraphType = null;
    private JSONArray lblDrillarr;
    private JSONArray clrDrillarr;
    private JSONObject lbldefdrillCol, clrdefdrillCol;
    /**
     * Holds -1 until setCacheTime is called. Nothing in this class reads it apart from its getter.
     */
    private long cacheTime = -1;
    /**
     * Passed through unchanged as "chartJSON" in getChartView. If it is null, org.json drops that
     * key.
     */
    public Object image = null;
    public String imgURL = null;
    public String serverPortCtx = null;
    private ChartDrillInfo chartDrillInfo;
    private DrillDownInfo drilDownInfo = null;
    /**
     * Must be assigned before getChartMetaInfo runs, because that method reads its legends field
     * directly.
     */
    public ZALegendUtil.MultiLegendMetaInfo legMInfo = null;

    /**
     * dyndrillDet, when non-null, must have at least five slots. They are read as the DAO key, the
     * label drill array, the color drill array, the label default drill column and the color
     * default drill column.
     */
    public ChartWebModel(ChartContext ctx, Object image, String subGraphType, Object[] dyndrillDet) {
        this.ctx = ctx;
        this.image = image;
        this.subGraphType = subGraphType;
        this.daoKey = dyndrillDet != null && dyndrillDet[0] != null ? (String) dyndrillDet[0] : null;
        // A missing array or an empty slot becomes an empty JSONArray rather than null. Because
        // these private fields are set only here, the two array fields are never null afterwards.
        this.lblDrillarr = dyndrillDet != null && dyndrillDet[1] != null ? (JSONArray) dyndrillDet[1] : new JSONArray();
        this.clrDrillarr = dyndrillDet != null && dyndrillDet[2] != null ? (JSONArray) dyndrillDet[2] : new JSONArray();
        this.lbldefdrillCol = dyndrillDet != null && dyndrillDet[3] != null ? (JSONObject) dyndrillDet[3] : null;
        this.clrdefdrillCol = dyndrillDet != null && dyndrillDet[4] != null ? (JSONObject) dyndrillDet[4] : null;
    }

    public ChartContext getChartContext() {
        return this.ctx;
    }

    public void setDrillInfo(DrillDownInfo drilDownInfo) {
        this.drilDownInfo = drilDownInfo;
    }

    public DrillDownInfo getDrillInfo() {
        return drilDownInfo;
    }

    public void setChartDrillInfo(ChartDrillInfo chartDrillInfo) {
        this.chartDrillInfo = chartDrillInfo;
    }

    /**
     * Returns an empty object when no ChartDrillInfo has been set. Where index 0 and index 1 are
     * both queried, the results go under the axis key and the color key ("drillPath" and
     * "drillClrPath", "xFreeze" and "clrFreeze"), so 0 selects the axis side and 1 the color side.
     */
    public JSONObject getChartDrillDetails() throws JSONException {
        JSONObject drillInfo = new JSONObject();
        if (this.chartDrillInfo != null) {
            drillInfo.put("axisLabel", this.chartDrillInfo.getAxisLabel());
            drillInfo.put("drillPath", this.chartDrillInfo.getDrillPathJSONArr(0));
            drillInfo.put("drillClrPath", this.chartDrillInfo.getDrillPathJSONArr(1));
            drillInfo.put("xFreeze", this.chartDrillInfo.getFreezeInfo(0));
            drillInfo.put("clrFreeze", this.chartDrillInfo.getFreezeInfo(1));
            JSONObject colInfo = this.chartDrillInfo.getColInfo();
            if (colInfo != null) {
                drillInfo.put("colInfo", colInfo);
            }
            Boolean xDisable = this.chartDrillInfo.getDisableInfo(0);
            Boolean clrDisable = this.chartDrillInfo.getDisableInfo(1);
            // The disable flags are written only when they are true, so a false flag leaves its
            // key out of the result instead of storing false.
            if (xDisable) {
                drillInfo.put("xDisable", xDisable);
            }
            if (clrDisable) {
                drillInfo.put("clrDisable", clrDisable);
            }
            // "sendDrillInfo" appears only when the drill info is not fetched from the table. The
            // optional string and Long entries below are added only when they are non-null.
            if (!this.chartDrillInfo.getFetchFromTable()) {
                drillInfo.put("sendDrillInfo", true);
            }
            String chartDimNodes = this.chartDrillInfo.getChartDimNodes();
            if (chartDimNodes != null) {
                drillInfo.put("chartDimNodes", chartDimNodes);
            }
            String aggNodes = this.chartDrillInfo.getAggNodes();
            if (aggNodes != null) {
                drillInfo.put("aggNodes", aggNodes);
            }
            Long axisDelNode = this.chartDrillInfo.getDelNode(0);
            Long clrDelNode = this.chartDrillInfo.getDelNode(1);
            if (axisDelNode != null) {
                drillInfo.put("axisDelNode", axisDelNode);
            }
            if (clrDelNode != null) {
                drillInfo.put("clrDelNode", clrDelNode);
            }
            String aggFilterNodes = this.chartDrillInfo.getAggFilterNodes();
            if (aggFilterNodes != null) {
                drillInfo.put("aggFilterNodes", aggFilterNodes);
            }
            String dimFilterNodes = this.chartDrillInfo.getDimFilterNodes();
            if (dimFilterNodes != null) {
                drillInfo.put("dimFilterNodes", dimFilterNodes);
            }
        }
        return drillInfo;
    }

    public String getSubGraphType() {
        return this.subGraphType;
    }

    public long getCacheTime() {
        return this.cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    /**
     * Merging requires multiple Y measures and one of the listed graph and subgraph combinations.
     * It is then withdrawn if too few real measures remain.
     */
    public static boolean isMergeAllowed(ChartContext ctx) {
        int gt = ctx.getGraphType();
        String sgt = ctx.getSubGraphType();
        // Because && binds tighter than ||, "gt == 20 && DEF" forms one alternative, and the final
        // alternative is gt == 18 with a subtype that contains none of SBR, SAREA or BUBBLEPIE.
        // Type 10 qualifies for every subtype except BUTTERFLY.
        boolean isMergeAllowed = ctx.isMultipleY()
                && (gt == 12
                || gt == 13
                || gt == 20 && sgt.equals("DEF")
                || gt == 15
                || (gt == 10 && !sgt.equals("BUTTERFLY"))
                || gt == 18
                && (!sgt.contains("SBR")
                && !sgt.contains("SAREA") && !sgt.contains("BUBBLEPIE")));
        // For example, three Y indexes of which two are derived forecast columns leave 3 - 2 = 1,
        // so merging is turned off.
        if (isMergeAllowed) {
            // only one measure left once derived columns are excluded
            if (ctx.getYIndexes().length - ctx.getDataProvider().getForecastMetaResult().getDerivedColIdxToMeasureIdx().keySet().size() == 1) {
                isMergeAllowed = false;
            }
        }
        return isMergeAllowed;
    }

    public static boolean isMerged(ChartContext ctx) {
        // When merging is allowed, the result is the context's merge flag. Otherwise every non-map
        // chart reports true and a map chart reports false.
        return isMergeAllowed(ctx) ? ctx.isMergeNumAndDT() : !ctx.isMapChart();
    }

    public void updateAllowedDetForBubbleType(StringBuilder gtsb) throws Exception {
        Collection allowedGraphs = this.ctx.getAllowedGraphs();
        // Bubble is offered only for a single-Y chart that is not a lat/lng chart and does not
        // already list bubble. It is then blocked if the first color column uses a per-cell
        // threshold in its color band.
        if (!this.ctx.isMultipleY() && !allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.BUBBLE]) && !this.ctx.isLatLngChart()) {
            boolean bubbleAllowed = true;
            int clrIdx = this.ctx.getFirstClrIdx();
            if (clrIdx > -1) {
                Row clrRow = this.ctx.getInstanceByIndex(clrIdx);
                boolean isPerCellThold = ZDBAnalysisUtil.isPerCellTholdInClrBand(this.ctx, clrRow);
                bubbleAllowed = !isPerCellThold;
            }
            if (bubbleAllowed) {
                // Appends with a leading comma, because gtsb already holds the comma-joined list
                // built in getJSCAllowedGraphs.
                gtsb.append(",").append(ZAChartTypes.STRGRAPH[ZAChartTypes.BUBBLE]);
            }
        }
    }

    public void updateAllowedDetForMapChartTypes(StringBuilder gtsb) throws Exception {
        Collection allowedGraphs = this.ctx.getAllowedGraphs();
        int clrIdx = this.ctx.getFirstClrIdx();
        // Map bubble and geo heat map are added only for a single-Y chart that involves a geo
        // column, and only if they are not already in the allowed list.
        if (!this.ctx.isMultipleY() && this.ctx.isGeoColInvolved()) {
            if (!allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPBUBBLE])) {
                gtsb.append(",").append(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPBUBBLE]);
            }
            if (!allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.GEOHEATMAP])) {
                boolean isGeoHeatMapAllowed = true;
                // Without a color column (index -1), the geo heat map is allowed outright. With
                // one, the color row decides.
                if (clrIdx > -1) {
                    Row clrRow = this.ctx.getInstanceByIndex(clrIdx);
                    isGeoHeatMapAllowed = ZDBAnalysisUtil.isGeoHeatMapAllowed(this.ctx, clrRow);
                }
                if (isGeoHeatMapAllowed) {
                    gtsb.append(",").append(ZAChartTypes.STRGRAPH[ZAChartTypes.GEOHEATMAP]);
                }
            }
        }
        // STRGRAPH[MAPPIEBUBBLE] is added whenever STRGRAPH[MAPPIE] is allowed, independent of the geo checks
        // above.
        if (!allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPPIEBUBBLE]) && allowedGraphs.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPPIE])) {
            gtsb.append(",").append(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPPIEBUBBLE]);
        }
    }

    /**
     * Joins the context's allowed graph names with commas, then appends the extra bubble and map
     * types. Given {A, B} and an allowed bubble type, the result is "A,B," followed by the bubble
     * name. An empty allowed list leaves the appended text starting with a comma.
     */
    public String getJSCAllowedGraphs() throws Exception {
        Collection allowedGraphs = this.ctx.getAllowedGraphs();
        StringBuilder gtsb = new StringBuilder();
        Iterator allIterator = allowedGraphs.iterator();
        while (allIterator.hasNext()) {
            String token = (String) allIterator.next();
            // A comma is added after a token only when another token follows, so no trailing comma
            // is produced. For [A, B] this yields "A," and then "B".
            token = allIterator.hasNext() ? token + "," : token;
            gtsb.append(token);
        }
        updateAllowedDetForBubbleType(gtsb);
        updateAllowedDetForMapChartTypes(gtsb);
        return gtsb.toString();
    }

    /**
     * Collects "key,label" strings for axes that can carry thresholds. The X axis and each Y
     * measure qualify only when their operation is a NumericOperation on a numeric scale that is
     * not a date aggregate.
     */
    private List<String> getThresholdAxisInfo() throws Exception {
        List<String> keyLabel = new ArrayList();
        int xIdx = this.ctx.getXIdx();
        if (xIdx != -1) {
            ZAOperation opr = this.ctx.getZAOperation(xIdx);
            if ((opr instanceof NumericOperation) && ((NumericOperation) opr).isNumericScale() && !opr.isDtAggregate()) {
                keyLabel.add(getKeyLabel(xIdx));
            }
        }
        if (this.ctx.isMultipleY()) {
            // Forecast-derived columns are removed first, so only measures that are not derived
            // can become threshold axes.
            int[] yIdxs = Arrays.stream(this.ctx.getYIndexes()).filter(
                    tempYIdx -> !this.ctx.getDataProvider().getForecastMetaResult().getDerivedColIdxToMeasureIdx().keySet().contains(tempYIdx)
            ).toArray();
            int len = yIdxs.length;
            for (int i = 0; i < len; i++) {
                ZAOperation opr = this.ctx.getZAOperation(yIdxs[i]);
                Row row = this.ctx.getInstanceByIndex(yIdxs[i]);
                // A measure whose row value at index 11 equals 10 is left out. The single-Y branch
                // below applies the same test after the operation check.
                if (!row.get(11).equals(10)) {
                    if ((opr instanceof NumericOperation) && ((NumericOperation) opr).isNumericScale() && !opr.isDtAggregate()) {
                        keyLabel.add(getKeyLabel(yIdxs[i]));
                    }
                }
            }
        } else {
            int yIdx = this.ctx.getYIdx();
            ZAOperation opr = this.ctx.getZAOperation(yIdx);
            if ((opr instanceof NumericOperation) && ((NumericOperation) opr).isNumericScale() && !opr.isDtAggregate()) {
                Row row = this.ctx.getInstanceByIndex(yIdx);
                if (!row.get(11).equals(10)) {
                    keyLabel.add(getKeyLabel(yIdx));
                }
            }
        }
        return keyLabel;
    }

    /**
     * The key comes from the field's row. The label comes from the "chart.axis.label" property
     * stored under that key, and falls back to the field's display label when the property is
     * absent or empty.
     */
    private String getKeyLabel(int idx) throws Exception {
        Row row = this.ctx.getInstanceByIndex(idx);
        String key = ZDBAnalysisUtil.generateKey(row);
        PropertyContext propCtx = this.ctx.getPropContext();
        String lbl = propCtx.containsProperty() ? propCtx.getStringProp("chart.axis.label", key) : null;
        if (lbl == null || lbl.length() == 0) {
            ZAFieldInstance fieldIns = this.ctx.getZAFieldInstance(row);
            lbl = fieldIns.getDisplayValueForLabel();
        }
        return key + "," + lbl;
    }

    /**
     * Writes a fixed threshold setup (a count of 4 and four comma-separated color entries)
     * together with one key and label object per axis from getThresholdAxisInfo.
     */
    private void getThresholdAxisDiv(JSONObject chartInfoJSON) throws Exception {
        JSONObject thInfoJSON = new JSONObject();
        thInfoJSON.put("THOLD_COUNT", 4);
        thInfoJSON.put("THOLD_CLRS", "808080,53a7ff,dd403e,52bd50");
        chartInfoJSON.put("thInfo", thInfoJSON);
        JSONArray thAxis = new JSONArray();
        List list = getThresholdAxisInfo();
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            JSONObject thAxisJSON = new JSONObject();
            String s = itr.next().toString();
            // The split limit of 2 keeps any commas inside the label. For example, "k1,Sales,
            // East" splits into "k1" and "Sales, East".
            String[] k = s.split(",", 2);
            // The generated key is replaced by its instance reference key from the request's
            // instance map before it is sent.
            k[0] = ZDBAnalysisUtil.getVCIInstRefKey(this.ctx.getVCInstMapFromRequest(), k[0]);
            thAxisJSON.put("key", k[0]);
            thAxisJSON.put("label", k[1]);
            thAxis.put(thAxisJSON);
        }
        chartInfoJSON.put("tholdAxisDiv", thAxis);
    }

    /**
     * The CSV export view is offered unless the data provider is multi-path.
     */
    public boolean showViewForCSVExport() {
        return !this.ctx.getDataProvider().isMultiPath();
    }

    private void getPropertySetDiv(JSONObject chartInfoJSON) throws Exception {
        chartInfoJSON.put("propSet", ZDBPropSet.getZDBPropSetJSON(this.ctx,
                this.ctx.getZAConfig(), this.ctx.getVCInstMapFromRequest()));
    }

    /**
     * Each LABEL_PROPS value must be an Object[] with at least 47 entries, since index 46 is read.
     * When the map is absent or empty, "labelDiv" is not written at all.
     */
    private void getPropForm(JSONObject chartInfoJSON) throws JSONException {
        JSONObject props = ((JSONObject) this.ctx.getFromContext(LABEL_PROPS));
        if (props != null && props.length() > 0) {
            JSONArray lblProp = new JSONArray();
            int i = 0;
            Iterator<String> propIterator = props.keys();
            while (propIterator.hasNext()) {
                JSONObject lblObj = new JSONObject();
                String key = propIterator.next();
                Object[] propList = (Object[]) props.get(key);
                lblObj.put("NAME", "ZALabel");
                // FORM_KEY numbers the entries from 0 in the map's key iteration order.
                lblObj.put("FORM_KEY", i++);
                lblObj.put("KEY", propList[0]);
                lblObj.put("AXIS", propList[1]);
                lblObj.put("DISPLAY", propList[3]);
                lblObj.put("VALUE", propList[4]);
                lblObj.put("MODIFIED", propList[5]);
                lblObj.put("RANGE_SUPPORTED", propList[6]);
                lblObj.put("AUTO", propList[7]);
                // When the flag at index 45 (or index 46 for MAXVAL) is true, null is put, and
                // org.json removes the key. The client therefore receives no bound instead of a
                // stale one.
                lblObj.put("MINVAL", ((Boolean) propList[45]).booleanValue() ? null : propList[8]);
                lblObj.put("MAXVAL", ((Boolean) propList[46]).booleanValue() ? null : propList[9]);
                // A null interval or tick number becomes an empty string, so these keys are always
                // present.
                lblObj.put("INTERVAL", propList[10] == null ? "" : propList[10]);
                lblObj.put("INTERVAL_AUTO", propList[11]);
                lblObj.put("TICKNUMBER", propList[12] == null ? "" : propList[12]);
                lblObj.put("LABEL_ORDER", propList[13]);
                lblProp.put(lblObj);
            }
            chartInfoJSON.put("labelDiv", lblProp);
        }
    }

    /**
     * Builds one "axisDetails" object per axis row. The object describes the column, its filter
     * operation and its sort options, which depend on the context's sort details and the current
     * drill level.
     */
    private void getFilterInfo(JSONObject chartInfoJSON) throws Exception {
        List rows = ZAUtil.getAxisRows(this.ctx);
        ZAChartSortDetails sortDetails = this.ctx.getSortDetails();
        HashMap hm = (HashMap) this.ctx.getZDBRequest().getAttribute("DrillInfo");
        // The drill level comes from the request's "DrillInfo" map and is 0 when that attribute is
        // absent. It gates the legend sort options below.
        int drillLevel = hm != null ? ((Integer) hm.get("LEVEL")).intValue() : 0;
        Row catRow = sortDetails.getCategoryRow();
        boolean isCustSortAllowed = sortDetails.isCustSortAllowed();
        Long custSortId = sortDetails.getCustomSortId();
        boolean isLegendSortAllowed = sortDetails.isLegendSortAllowed();
        boolean isLegCustSortAllowed = sortDetails.isLegendCustSortAllowed();
        Long legendCSId = sortDetails.getLegendCustomSortId();
        Iterator iterator = rows.iterator();
        JSONArray axisInfo = new JSONArray();
        // COLUMN_INDEX is written only when RAF is enabled for this database and the context has a
        // view-column-to-index map.
        boolean isColIndexInfoNeeded = ZARAFUtil.isRAFEnabledForDB(this.ctx.getDBID(), this.ctx.zdbRequest);
        Map viewColInstToColumnIndexMap = this.ctx.getViewColInstToColumnIndexMap();
        while (iterator.hasNext()) {
            JSONObject axisObj = new JSONObject();
            Row row = (Row) iterator.next();
            ZAFieldInstance fieldIns = this.ctx.getZAFieldInstance(row);
            // Expression columns are skipped entirely, so axisDetails can have fewer entries than
            // there are axis rows.
            if (!fieldIns.isExprCol()) {

                Long id = fieldIns.getId();
                // The parent object id stays -1 without column metadata. Otherwise it is taken
                // from entry 3 of the table details, found through the table id at metadata index
                // 29.
                Long tblObjId = Long.valueOf(-1L);
                if (fieldIns.getColMetaList() != null) {
                    Long tblId = (Long) fieldIns.getColMetaList().get(0)[29];
                    Object[] tabDet = this.ctx.getGraphModel().getTabDetById(tblId);
                    tblObjId = (Long) tabDet[3];
                }

                String displayName = fieldIns.getDisplayName();
                int fieldType = fieldIns.getFieldType();

                String[] filterData = ZAFilterUtil.getOpAndFTVals((String) row.get(4),
                        (String) row.get(6));
                int sortInfo = ZASortUtil.getSortInfo(row, this.ctx);

                String operation = (String) row.get(4);
                String addonType = (String) row.get(6);
                Integer order = (Integer) row.get(10);
                Row rangeRow = this.ctx.getZAConfig().getRow("ZARange", row);

                // For system formulas, the id, display name, operation and filter data are
                // replaced with the formula's own values. The field type is set to 100, and the
                // addon type becomes NUMBER or CATEGORICAL depending on the formula's default
                // subtype.
                if (fieldIns instanceof ZAFormulaFieldInstance) {
                    ZDBFormulaConfig fc = ((ZAFormulaFieldInstance) fieldIns).getFormuConfig();
                    if (fc.isSysFormula()) {
                        id = fc.getViewColId();
                        displayName = fc.getDisplayColName();
                        operation = fc.getFormulaOp().getOperation();
                        fieldType = 100;
                        filterData[0] = fc.getFormulaOp().getOperation();
                        filterData[1] = String.valueOf(1);
                        addonType = ZDBUserDefinedTypeAPI.isNumberType(ZDBUserDefinedTypeAPI.getDefaultSubType(fc.getColDataType())).booleanValue() ? "NUMBER" : "CATEGORICAL";
                    }
                }
                // A GEO operation with no geo role falls back to a default operation derived from
                // the row's values at indexes 6 and 5. When a role exists, it is sent as GEOROLE
                // and the operation stays GEO.
                if ("GEO".equals(operation)) {
                    Integer georole = this.ctx.getZAFieldInstance(row).getGeoRole(row);
                    if (georole == null) {
                        operation = ZRMapUtil.getDefOpByMetaType((String) row.get(6), (String) row.get(5));
                    } else {
                        axisObj.put("GEOROLE", georole);
                    }
                }

                axisObj.put("VIEWTYPE", row.get(7));
                axisObj.put("ADDONTYPE", addonType);
                axisObj.put("DTYPE", row.get(5));
                axisObj.put("OPERATION", operation);
                axisObj.put("ORDER", order);
                axisObj.put("COLUMN_ID", id.toString());
                axisObj.put("DISPLAY_NAME", displayName);
                axisObj.put("FILTER_OPERATION", filterData == null ? "" : filterData[0]);
                axisObj.put("SUBTYPE", filterData == null ? "" : filterData[1]);
                // The original data type is "-1" when the field has no column metadata. Otherwise
                // it is metadata index 10.
                String odt = fieldIns.getColMetaList() == null ? "-1" : (String) fieldIns.getColMetaList().get(0)[10];
                axisObj.put("ORIGDATATYPE", odt);

                if (sortInfo != -1) {
                    axisObj.put("SORTTYPE", sortInfo);
                }
                // Category sort options go only on the row tied to the category row from the sort
                // details, and never on map charts. A custom sort id is sent only when it is set.
                if ((catRow != null) && (catRow.get(1) == row.get(1)) && !this.ctx.isMapChart()) {
                    axisObj.put("SORTALLOWED", true);
                    if (isCustSortAllowed) {
                        axisObj.put("CUSTOMSORTALLOWED", true);
                        if (custSortId != null) {
                            axisObj.put("CUSTOMBASEID", custSortId.toString());
                        }
                    }
                }

                // Legend sort options apply only to the color axis at drill level 0. A legend
                // custom sort id overwrites CUSTOMBASEID if the same row also received one from
                // the category branch.
                if ((row.get(7).equals("COLORAXIS")) && (drillLevel == 0)) {
                    if (isLegendSortAllowed) {
                        axisObj.put("LEGSORTALLOWED", true);
                    }
                    if (isLegCustSortAllowed) {
                        axisObj.put("LEGCUSTOMSORTALLOWED", true);
                        if (legendCSId != null) {
                            axisObj.put("CUSTOMBASEID", legendCSId.toString());
                        }
                    }
                }
                axisObj.put("FIELD_COL_TYPE", fieldType);
                axisObj.put("PARENT_OBJ_ID", tblObjId.toString());
                if (rangeRow != null) {
                    // The range size comes from the ZARange row linked to this axis row, at index
                    // 2.
                    axisObj.put("RANGESIZE", ZAMathUtil.remDecimalZero((Double) rangeRow.get(2)));
                }
                if (isColIndexInfoNeeded && viewColInstToColumnIndexMap != null) {
                    axisObj.put("COLUMN_INDEX", viewColInstToColumnIndexMap.get(row.get(1)));
                }
                axisInfo.put(axisObj);
            }
        }

        chartInfoJSON.put("axisDetails", axisInfo);
    }

    /**
     * Gathers the current and previously chosen graph and subgraph, the allowed graph string, and
     * the status flags for pack bubble, bubble pie and butterfly, all under "chartSelectedEl".
     */
    private void getChartSelectedInfo(JSONObject chartInfoJSON) throws Exception {
        JSONObject chartSelectedEl = new JSONObject();
        chartSelectedEl.put("selectedGraph", this.ctx.getSelectedGraph());
        chartSelectedEl.put("userGrpSel", this.ctx.prevGraphType);
        chartSelectedEl.put("userSubGrpSel", this.ctx.prevSubGraphType);
        chartSelectedEl.put("subGraphType", getSubGraphType());
        updateAllowedGraphs(chartSelectedEl);
        chartSelectedEl.put("isMultiY", this.ctx.isMultipleY());
        chartSelectedEl.put("packBubbleAllowed", this.ctx.getPackBubbleStatus());
        chartSelectedEl.put("bubblepieAllowed", this.ctx.getBubblepieStatus());
        ZAUtil.setButterflyStatus(this.ctx, chartSelectedEl);
        chartInfoJSON.put("chartSelectedEl", chartSelectedEl);
    }

    private void updateAllowedGraphs(JSONObject chartSelectedEl) throws Exception {
        chartSelectedEl.put("allowedGraphs", getJSCAllowedGraphs());
    }

    /**
     * BETTER_SPLIT is false unless the context holds a CAN_SPLIT value. In that case the value is
     * unboxed into the flag.
     */
    private void getMetaInfo(JSONObject chartInfoJSON) throws JSONException {
        boolean betterSplit = false;
        if (this.ctx.getFromContext(CAN_SPLIT) != null) {
            betterSplit = (boolean) this.ctx.getFromContext(CAN_SPLIT);
        }
        JSONObject metaInfoJSON = new JSONObject();
        metaInfoJSON.put("GRAPHNAME", this.ctx.getGraphName());
        metaInfoJSON.put("MERGEALLOWED", isMergeAllowed(this.ctx));
        metaInfoJSON.put("MERGE", isMerged(this.ctx));
        metaInfoJSON.put("BETTER_SPLIT", betterSplit);
        metaInfoJSON.put("CSVEXPVIEW", showViewForCSVExport());
        chartInfoJSON.put("metaInfo", metaInfoJSON);
    }

    /**
     * Requires setDrillInfo to have been called, since the DrillDownInfo is used without a null
     * check. It writes the drill flags, the drill path at level 0, and a breadcrumb list.
     */
    private void getDrillCritGen(JSONObject chartInfoJSON) throws Exception {
        JSONObject chartDrillInfo = getChartDrillDetails();
        DrillDownInfo drillInf = getDrillInfo();
        Map<Integer, DrillCritDetails.DrillCriteria> critDet = drillInf.getDrillCritMap();
        Boolean isNextDrillAllowed = drillInf.isNextDrillAllowed();
        Boolean isCyclicDrillReached = drillInf.isCyclicDrillReached();
        Integer drillLevel = drillInf.getDrillLevel();
        boolean isXYCatDrillable = drillInf.isXYCatDrillable();
        boolean isClrDrillable = drillInf.isClrDrillable();
        boolean isChartDrillable = drillInf.isChartDrillable();
        boolean isXYDynDrillable = drillInf.isxyDynDrillable();
        boolean isClrDynDrillable = drillInf.isclrDynDrillable();
        boolean isXpathDrill = drillInf.isXpathDrill();
        boolean isClrCritIgnoreable = drillInf.isClrCritIgnoreable();
        boolean isdynDrillreq = drillInf.isdyndrillreqperm();
        String critInfo = drillInf.getDrillCritInfo();
        JSONObject drillDetJSON = new JSONObject();
        drillDetJSON.put("critInfo", critInfo);
        drillDetJSON.put("isCyclicDrillReached", isCyclicDrillReached);
        drillDetJSON.put("isNextDrillAllowed", isNextDrillAllowed);
        drillDetJSON.put("drillLevel", drillLevel);
        drillDetJSON.put("isXYDrillable", isXYCatDrillable);
        drillDetJSON.put("isClrDrillable", isClrDrillable);
        drillDetJSON.put("isXYDynDrillable", isXYDynDrillable);
        drillDetJSON.put("isClrDynDrillable", isClrDynDrillable);
        drillDetJSON.put("isdynDrillreq", isdynDrillreq);
        drillDetJSON.put("isChartDrillable", isChartDrillable);
        drillDetJSON.put("isXpathDrill", isXpathDrill);
        drillDetJSON.put("isClrCritIgnoreable", isClrCritIgnoreable);
        chartInfoJSON.put("drillDet", drillDetJSON);

        // getChartDrillDetails never returns null, so only the drill level decides whether
        // "DrillPath" is written.
        if ((chartDrillInfo != null) && (drillLevel.intValue() == 0)) {
            chartInfoJSON.put("DrillPath", chartDrillInfo);
        }

        JSONArray bcJSON = new JSONArray();
        // Produces one breadcrumb entry per drill criteria entry, in the map's iteration order.
        // Each entry pairs the level with the criteria as HTML text.
        for (Map.Entry<Integer, DrillCritDetails.DrillCriteria> entry : critDet.entrySet()) {
            Integer level = entry.getKey();
            String crit = DrillDownUtil.getCritAsStringForHTML(entry.getValue().getCriteria());
            // Text longer than 25 characters is cut to 25 characters followed by "....". A
            // 30-character criteria therefore shows its first 25 characters and the dots, while a
            // 25-character one is shown unchanged.
            String dispcrit = crit.length() > 25 ? crit.substring(0, 25) + "...." : crit;
            JSONObject bcJSONEl = new JSONObject();
            bcJSONEl.put("drillLevel", level);
            bcJSONEl.put("value", crit);
            bcJSONEl.put("dispVal", dispcrit);
            bcJSON.put(bcJSONEl);
        }

        chartInfoJSON.put("drillBrdCrmbMdl", bcJSON);

    }

    private void getCustomFormat(JSONObject chartInfoJSON) throws Exception {
        chartInfoJSON.put("zaf", ZACustomFormat.getFormats(this.ctx));
    }

    /**
     * Copies optional request attributes and the consolidated data message into the response.
     * Missing strings are skipped.
     */
    private void getAdditionalParams(JSONObject chartInfoJSON, ZDBRequest request) throws JSONException {
        String dataMessage = (String) this.ctx.getFromContext(ZA_CONSOLIDATED_MESSAGE);
        if (dataMessage != null) {
            chartInfoJSON.put("dataMsg", dataMessage);
        }

        Boolean isShowMissingValAllowed = (Boolean) request.getAttribute("SHOWMISSINGVALUESALLOWED");
        // "isShowMissingValueAllowed" is always written: a missing or false attribute gives false.
        if (isShowMissingValAllowed != null && isShowMissingValAllowed) {
            chartInfoJSON.put("isShowMissingValueAllowed", isShowMissingValAllowed);
        } else {
            chartInfoJSON.put("isShowMissingValueAllowed", false);
        }
        String missedValFails = (String) request.getAttribute("MISSED_VAL_FAILS");
        if (missedValFails != null) {
            chartInfoJSON.put("missedValFails", missedValFails);
        }
        String aggInParMsg = (String) request.getAttribute("AGG_IN_PAR");
        if (aggInParMsg != null) {
            chartInfoJSON.put("aggInParMsg", aggInParMsg);
        }
        Boolean fromVW = (Boolean) request.getAttribute("fromVW");
        // A missing fromVW attribute is put as null, which org.json turns into an absent key.
        chartInfoJSON.put("fromVW", fromVW);
        if (request.getOptionalBooleanParam("RESETSORT") != null) {
            chartInfoJSON.put("resetSort", request.getOptionalBooleanParam("RESETSORT"));
        }
    }

    private void getLegendMetaInfo(JSONObject chartInfoJSON) throws JSONException {

        // Only the first legend entry supplies the addon type, the color operation and the
        // aggregation flag. The legend type and the color display name come from the multi-legend
        // info itself.
        ZALegendUtil.MultiLegendMetaInfo.SingleLegendMetaInfo singleLegendMetaInfo = legMInfo.iterator().next();
        JSONObject legendType = new JSONObject();
        legendType.put("addontype", singleLegendMetaInfo.legAddonType);
        legendType.put("clroperation", singleLegendMetaInfo.legOperation);
        legendType.put("legendType", legMInfo.legendType);
        legendType.put("isMultiY", ctx.isMultipleY());
        legendType.put("clrdisplayname", legMInfo.clrDisplayStr);
        legendType.put("isAggClr", singleLegendMetaInfo.isAggClr);
        chartInfoJSON.put("legendType", legendType);
    }

    /**
     * Sends one object per ZALegendDetails row, holding the client instance id, the key value, the
     * color, the saved color and an optional butterfly position.
     */
    private void getLegendDetInfo(JSONObject chartInfoJSON) throws Exception {
        JSONArray legDet = new JSONArray();

        HashMap<String, String> vcInstMap = this.ctx.getVCInstMapFromRequest();

        for (Iterator ite = this.ctx.getZAConfig().getRows("ZALegendDetails"); ite.hasNext();) {
            Row lgcl = (Row) ite.next();
            JSONObject legDetEl = new JSONObject();

            // The legend row's index-1 value selects the ZAViewColInst row, whose generated key is
            // then mapped to the request's instance id.
            Object vciId = lgcl.get(1);
            Criteria vciCr = new Criteria(new Column("ZAViewColInst", 1), vciId, 0);
            String instKey = ZDBAnalysisUtil.generateKey(this.ctx.getZAConfig().getRow("ZAViewColInst", vciCr));

            // If the request map has no entry for this key, null is put and INSTID is left out.
            legDetEl.put("INSTID", vcInstMap.get(instKey));
            legDetEl.put("KEYVALUE", lgcl.get(2));
            legDetEl.put("COLOR", lgcl.get(3));
            legDetEl.put("SAVECOLOR", lgcl.get(4));
            // BUTTERFLYPOS is written only when the row's index-5 value is non-null.
            Integer bflyPos = (Integer) lgcl.get(5);
            if (bflyPos != null) {
                legDetEl.put("BUTTERFLYPOS", lgcl.get(5));
            }

            legDet.put(legDetEl);
        }
        chartInfoJSON.put("legDetInfo", legDet);
    }

    /**
     * Builds the chart metadata by running each builder against one shared JSONObject. The legend
     * builders run only when legMInfo has legends.
     */
    public JSONObject getChartMetaInfo(ZDBRequest request) throws Exception {
        JSONObject chartInfoJSON = new JSONObject();

        Boolean isEditMode = (Boolean) request.getAttribute("EDITMODE");
        // Slider bounds are set only when EDITMODE is present and explicitly false. A missing
        // attribute skips them.
        if (isEditMode != null && !isEditMode.booleanValue()) {
            ZAVMFilterUtil.setSliderBounds(chartInfoJSON, request);
        }
        getChartSelectedInfo(chartInfoJSON);
        getFilterInfo(chartInfoJSON);
        getPropForm(chartInfoJSON);
        getThresholdAxisDiv(chartInfoJSON);
        getPropertySetDiv(chartInfoJSON);
        getDrillCritGen(chartInfoJSON);
        getMetaInfo(chartInfoJSON);
        // legMInfo must be non-null here. When it has no legends, "legendType" is sent as false
        // instead of as an object.
        if (this.legMInfo.legends != null) {
            getLegendMetaInfo(chartInfoJSON);
            getLegendDetInfo(chartInfoJSON);
            getLegendRangeInfo(chartInfoJSON);
        } else {
            chartInfoJSON.put("legendType", false);
        }
        getCustomFormat(chartInfoJSON);
        getAdditionalParams(chartInfoJSON, request);
        return chartInfoJSON;
    }

    /**
     * Sends one object per ZALegendRange row, holding the minimum, the maximum and the label.
     */
    private void getLegendRangeInfo(JSONObject chartInfoJSON) throws Exception {
        JSONArray legRangeArr = new JSONArray();
        HashMap<String, String> vcInstMap = this.ctx.getVCInstMapFromRequest();
        DataObject dao = this.ctx.getZAConfig();
        Iterator<Row> itr = dao.getRows("ZALegendRange");
        String instId = null;
        while (itr.hasNext()) {
            Row row = itr.next();
            // The instance id is resolved from the first row only and reused for every later row,
            // so all ranges carry that one id.
            if (instId == null) {
                Object vciId = row.get(2);
                Column column = new Column("ZAViewColInst", 1);
                Criteria vciCr = new Criteria(column, vciId, 0);
                String instKey = ZDBAnalysisUtil.generateKey(dao.getRow("ZAViewColInst", vciCr));
                instId = vcInstMap.get(instKey);
            }
            JSONObject legRangeObj = new JSONObject();
            legRangeObj.put("INSTID", instId);
            legRangeObj.put("MINRANGE", row.get(3));
            legRangeObj.put("MAXRANGE", row.get(4));
            legRangeObj.put("LABEL", row.get(5));
            legRangeArr.put(legRangeObj);
        }
        chartInfoJSON.put("legRangeInfo", legRangeArr);
    }

    public String getDaoKey() {
        return this.daoKey;
    }

    /**
     * Puts the metadata first and then the chart object, then adds the drill arrays and whichever
     * default drill columns are non-empty.
     */
    public JSONObject getChartView(ZDBRequest request) throws Exception {
        JSONObject chartResp = new JSONObject();
        chartResp.put("chartMetaInfo", getChartMetaInfo(request));
        chartResp.put("chartJSON", this.image);
        // These arrays are never null, because the constructor replaces missing ones with empty
        // arrays, so both keys are always present.
        if (lblDrillarr != null) {
            chartResp.put("lblDrillarr", lblDrillarr);
        }
        if (clrDrillarr != null) {
            chartResp.put("clrDrillarr", clrDrillarr);
        }
        if (lbldefdrillCol != null && lbldefdrillCol.length() > 0) {
            chartResp.put("lbldefdrillCol", lbldefdrillCol);
        }
        if (clrdefdrillCol != null && clrdefdrillCol.length() > 0) {
            chartResp.put("clrdefdrillCol", clrdefdrillCol);
        }
        return chartResp;
    }

}
