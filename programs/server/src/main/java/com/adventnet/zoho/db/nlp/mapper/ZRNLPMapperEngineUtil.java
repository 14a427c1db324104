/*
 * Turns column aliases into candidate table combinations, checks those combinations against the
 * database relation graph, and measures how far apart a set of tables lies in that graph.
 * getTblCombinationFromCols expands each alias into every table it may come from, validate hands
 * the resulting table sets to ZRRelUtil, and getRelDistance scores a chosen set.
 * getMappedColumnsWrapperQA is a JSON entry point. It parses four column groups, runs
 * ZRNLPMapperClusterSeperator and serialises every combination it returns. Nothing here keeps
 * state beyond constants, so all methods can be called in any order.
 */
package com.adventnet.zoho.db.nlp.mapper;

import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.nlp.datamodel.meta.ColumnDetails;
import com.zoho.nlp.datamodel.meta.TableDetails;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to provide core Util functions for MapperEngine.<br>
 * This has functions to<br>
 * <ul>
 * <li>Provide all TableId combination obtained from its type.</li>
 * <li>Add all simultaneous validated combinations.</li>
 * <li>Compute the relation distance of a set of tables.</li>
 * </ul>
 */
public class ZRNLPMapperEngineUtil {

    private static final Logger LOGGER = Logger.getLogger(ZRNLPMapperEngineUtil.class.getName());

    public static final int MIN_MAPPER_FULLCOMBINATIONS = 1;
    public static final int MIN_MAPPER_PARTIALCOMBINATIONS = 25;

    /**
     * These are the indices into the two-element list of combination lists: full combinations sit
     * at index 0 and partial ones at index 1.
     */
    public static final int FULLCOMBINAITON = 0;
    public static final int PARTIALCOMBINAITON = 1;

    private static final int RELDISTANCE_FOR_LOW_PRIORITY = 10;

    /**
     * Both lists must hold at least two elements. Full combinations are appended to full ones and
     * partial to partial, and newValidCombinations itself is left unchanged.
     */
    static void addAllCombinations(List<List<MapperCombination>> validReports, List<List<MapperCombination>> newValidCombinations) {
        validReports.get(FULLCOMBINAITON).addAll(newValidCombinations.get(FULLCOMBINAITON));
        validReports.get(PARTIALCOMBINAITON).addAll(newValidCombinations.get(PARTIALCOMBINAITON));
    }

    /**
     * Recurses once per alias. At depth n it tries every table id listed for alias n, so the
     * leaves are all ordered picks of one table per alias. For example, A→[1,2] and B→[2] give the
     * lists [1,2] and [2,2], stored under the keys {1,2} and {2}. Every alias must be a key in
     * aliasVsTblIdListMap; otherwise get returns null and iterator() throws. An empty alias list
     * stores one empty list under the empty set.
     */
    public static void getTblCombinationFromCols(Map<String, List<Long>> aliasVsTblIdListMap, List<String> colAliasList, int n, List<Long> tblIdList, Map<Set<Long>, List<List<Long>>> tblCombinationMapByTypeList) {
        if (n >= colAliasList.size()) {
            // The set key drops order and duplicates, so picks that use the same tables are
            // grouped under one key while their ordered lists are all kept.
            Set<Long> tblIdSet = new HashSet<>(tblIdList);
            List<List<Long>> tblCombinaitonList = tblCombinationMapByTypeList.get(tblIdSet);
            if (tblCombinaitonList == null) {
                tblCombinaitonList = new ArrayList<>();
                tblCombinationMapByTypeList.put(tblIdSet, tblCombinaitonList);
            }
            tblCombinaitonList.add(tblIdList);
            return;
        }
        Iterator<Long> tblIte = aliasVsTblIdListMap.get(colAliasList.get(n)).iterator();
        while (tblIte.hasNext()) {
            // Each branch gets its own copy of the prefix, so siblings never share or overwrite
            // each other's picks.
            List<Long> newTblIdList = new ArrayList<>(tblIdList);
            newTblIdList.add(tblIte.next());
            getTblCombinationFromCols(aliasVsTblIdListMap, colAliasList, (n + 1), newTblIdList, tblCombinationMapByTypeList);
        }
    }

    public static boolean validate(Set<Long> dimTbls, Set<Long> criDimtbls, Set<Long> meaTbls, ZRGraphModel graphModel, boolean isMultiPathAllowed, ZDBRequest req) throws Exception {
        return ZRRelUtil.validate(dimTbls, criDimtbls, meaTbls, graphModel, isMultiPathAllowed, req);
    }

    /**
     * Provides approximate relation distance. (RD is 0 for one table)
     *
     * @param tblSet
     * @param graphModel
     * @return
     */
    public static double getRelDistance(Set<Long> tblSet, ZRGraphModel graphModel) {
        // Copied into a list because the list overload sorts its argument in place.
        List<Long> tableIdList = new ArrayList<>(tblSet);
        return getRelDistance(tableIdList, graphModel);
    }

    /**
     * A single table scores 0. Otherwise the ids are sorted with the graph model, and the distance
     * is taken between the first and last ids only. This reorders the caller's list.
     */
    public static double getRelDistance(List<Long> tableIdList, ZRGraphModel graphModel) {
        if (tableIdList.size() == 1) {
            return 0;
        }
        ZRGraphUtil.sortTablesIdList(graphModel, tableIdList);

        return ZRGraphUtil.getRelDistance(tableIdList.get(0), tableIdList.get(tableIdList.size() - 1), graphModel);
    }

    /**
     * Each table name is mapped to its id through the graph model. The iteration order of the set
     * does not matter because the list is sorted before the distance is measured.
     */
    public static Double getRelDistance(Set<String> tblSet, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(zdbid, zdbRequest).getGraphModel();
        List<Long> tableIdList = new ArrayList<>();
        for (String tblName : tblSet) {
            tableIdList.add(graphModel.getTableIdFromTblName(tblName));
        }
        return ZRNLPMapperEngineUtil.getRelDistance(tableIdList, graphModel);
    }

    /**
     * Every id is followed by " - ", the last one included: {3,7} may give "3 - 7 - ", in the
     * set's iteration order. An empty set gives "".
     */
    public static String stringSetToString(Set<Long> set) {
        Iterator<Long> ite = set.iterator();
        StringBuilder sb = new StringBuilder();
        while (ite.hasNext()) {
            sb.append(ite.next()).append(" - ");
        }
        return sb.toString();
    }

    private static final String DIMENSION = "dimension";    //  NO I18N
    private static final String MEASURE = "measure";    //  NO I18N
    private static final String CRITERIA = "criteria";    //  NO I18N
    private static final String DIMCRITERIA = "criteriadimension";    //  NO I18N
    private static final String MEACRITERIA = "criteriameasure";    //  NO I18N

    /**
     * The request JSON may carry dimension, measure, criteriadimension and criteriameasure arrays.
     * A null array becomes an empty group. The result is one flat JSON array holding every
     * combination, and it is "[]" when none are found.
     */
    public static String getMappedColumnsWrapperQA(Long dbId, JSONObject jsonData, ZDBRequestHttpImpl request, HttpServletResponse resp) throws Exception {
        JSONArray dimJArray = (JSONArray) ZDBReportAPIUtil.getJsonValue(jsonData, DIMENSION, false);
        ColumnDetails[][] dimArray = getColumnDetailsArrayFromJSON(dimJArray, dbId, request);

        JSONArray meaJArray = (JSONArray) ZDBReportAPIUtil.getJsonValue(jsonData, MEASURE, false);
        ColumnDetails[][] meaArray = getColumnDetailsArrayFromJSON(meaJArray, dbId, request);

        JSONArray criDimJArray = (JSONArray) ZDBReportAPIUtil.getJsonValue(jsonData, DIMCRITERIA, false);
        ColumnDetails[][] criDimArray = getColumnDetailsArrayFromJSON(criDimJArray, dbId, request);

        JSONArray criMeaJArray = (JSONArray) ZDBReportAPIUtil.getJsonValue(jsonData, MEACRITERIA, false);
        ColumnDetails[][] criMeaArray = getColumnDetailsArrayFromJSON(criMeaJArray, dbId, request);
        // The logged time covers only building the separator and searching for combinations, not
        // the JSON parsing before it or the serialising after it.
        long startTime = System.nanoTime();
        ZRNLPMapperClusterSeperator clusterSeperator = new ZRNLPMapperClusterSeperator(dbId, getQDEntityInfoArr(dimArray), getQDEntityInfoArr(meaArray), getQDEntityInfoArr(criDimArray), getQDEntityInfoArr(criMeaArray), request);
        List<List<MapperCombination>> possibleReports = clusterSeperator.getReportCombinations(request.request);
        long endTime = System.nanoTime();
        LOGGER.log(Level.INFO, "Mapper Runtime:" + String.valueOf(endTime - startTime) + " ns");
        JSONArray reportArray = new JSONArray();
        // Combinations are flattened in the order of the outer list, then in the order within each
        // inner list.
        if (possibleReports != null && possibleReports.size() >= 1) {
            Iterator<List<MapperCombination>> ite = possibleReports.iterator();
            while (ite.hasNext()) {
                Iterator<MapperCombination> combiIte = ite.next().iterator();
                while (combiIte.hasNext()) {
                    reportArray.put(getJSONObjectFromCombination(combiIte.next()));
                }
            }
            return reportArray.toString();
        } else {
            return reportArray.toString();
        }
    }

    /**
     * Produces one new QDEntityInfo per column group, so the returned array has the same length as
     * the outer array passed in.
     */
    private static QDEntityInfo[] getQDEntityInfoArr(ColumnDetails[][] columnDetails2DArr) {
        List<QDEntityInfo> entityInfoList = new ArrayList<>();
        for (ColumnDetails[] columnDetailsArr : columnDetails2DArr) {
            QDEntityInfo entityInfo = new QDEntityInfo();
            entityInfoList.add(entityInfo);
        }
        return entityInfoList.toArray(new QDEntityInfo[entityInfoList.size()]);
    }

    /**
     * Entities are grouped by type through RAZMapperUtil. A type with no entities is left out of
     * the object, while "rellength" is always written from the combination's distance.
     */
    private static JSONObject getJSONObjectFromCombination(MapperCombination c) throws Exception {
        JSONObject result = new JSONObject();
        Map<QDEntityType, List<RAZEntityInfo>> entityTypeVSEntityInfo = RAZMapperUtil.getEntityTypeVSEntityInfo(c);
        RAZEntityInfo[] dim = RAZUtil.toArray(entityTypeVSEntityInfo.get(RAZQDEntityType.DIMENSION));
        RAZEntityInfo[] mea = RAZUtil.toArray(entityTypeVSEntityInfo.get(RAZQDEntityType.MEASURE));
        RAZEntityInfo[] cri = RAZUtil.toArray(entityTypeVSEntityInfo.get(RAZQDEntityType.CRITERIA));

        if (dim.length > 0) {
            result.accumulate(DIMENSION, getJSONArrayFromLocArray(dim));
        }
        if (mea.length > 0) {
            result.accumulate(MEASURE, getJSONArrayFromLocArray(mea));
        }
        if (cri.length > 0) {
            result.accumulate(CRITERIA, getJSONArrayFromLocArray(cri));
        }
        result.accumulate("rellength", c.getDistance());   //  NO I18N
        return result;
    }

    /**
     * Yields one JSON object per entity, so the array length matches colDetArr.
     */
    private static JSONArray getJSONArrayFromLocArray(RAZEntityInfo[] colDetArr) throws Exception {
        JSONArray colDetJArray = new JSONArray();
        for (int i = 0; i < colDetArr.length; i++) {
            JSONObject jsonObject = new JSONObject();
            colDetJArray.put(jsonObject);
        }
        return colDetJArray;
    }

    /**
     * Each inner JSON array is one column group, and each of its objects must carry "colname" and
     * "tablename", since getString throws when a key is absent. The graph model is fetched once
     * and reused for every lookup.
     */
    private static ColumnDetails[][] getColumnDetailsArrayFromJSON(JSONArray jsonArray, Long dbId, ZDBRequest req) throws Exception {
        if (jsonArray == null) {
            return new ColumnDetails[0][];
        }
        ZRGraphModel relModelGraph = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
        ColumnDetails[][] colDet2dArr = new ColumnDetails[jsonArray.length()][];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray col = jsonArray.getJSONArray(i);
            ColumnDetails[] colDetArr = new ColumnDetails[col.length()];
            for (int j = 0; j < col.length(); j++) {
                JSONObject colDet = col.getJSONObject(j);
                String colName = colDet.getString("colname");
                String tblDispName = colDet.getString("tablename");
                // The table is looked up by its display name, and element 0 of the returned
                // details is taken as the internal table name.
                String tableName = (String) relModelGraph.getTabDetByDispName(tblDispName)[0];
                colDetArr[j] = new ColumnDetails(new TableDetails(tblDispName, tableName, null, null, 0), colName, null, null, null, RAZDefaultType.NIL, null, null, null, 0, null);
            }
            colDet2dArr[i] = colDetArr;
        }
        return colDet2dArr;
    }
}
