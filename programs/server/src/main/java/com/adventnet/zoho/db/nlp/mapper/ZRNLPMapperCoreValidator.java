package com.adventnet.zoho.db.nlp.mapper;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Expands the matched entities into every report combination whose tables the graph model accepts.
 * It is a Cartesian product per type, then across types, so the output size multiplies with each
 * alias's alternatives.
 */
public class ZRNLPMapperCoreValidator {

    private static final Logger LOGGER = Logger.getLogger(ZRNLPMapperCoreValidator.class.getName());
    private Long dbId;
    private boolean isDimNone;
    private boolean isMeaNone;
    private boolean isCriMeaNone;
    private boolean isCriDimNone;
    private Map<String, Map<Long, List<RAZEntityInfo>>> aliasVsTblEntityMap;    // <Alias Name, <TableId, List of EntityInfo in the table mapped with it>>
    private Map<String, List<String>> typeVsColAliasListMap;
    private Map<String, List<Long>> aliasVsTblIdListMap;

    /**
     * Constructor for core validator class
     *
     * @param noDimensions true if there is no dimensions.
     * @param noMeasures true if there is no measures
     * @param noCriteriaMeasure true if there is no criteria measures
     * @param noCriteriaDimension true if there is no criteria dimensions.
     * @param aliasVsTblIdListMap Alias name vs TableIdList of tables in which
     * the key is present. TableIdList will be in larger to smaller order.
     * @param aliasVsTblEntityMap <AliasName vs <Table id vs Entities present in
     * the table which matched with the given AliasName>>
     * @param typeVsColAliasListMap
     */
    public ZRNLPMapperCoreValidator(Long dbId, Map<String, List<Long>> aliasVsTblIdListMap, Map<String, Map<Long, List<RAZEntityInfo>>> aliasVsTblEntityMap,
            Map<String, List<String>> typeVsColAliasListMap, boolean noDimensions, boolean noMeasures, boolean noCriteriaMeasure, boolean noCriteriaDimension) {
        this.dbId = dbId;
        this.isDimNone = noDimensions;
        this.isMeaNone = noMeasures;
        this.isCriMeaNone = noCriteriaMeasure;
        this.isCriDimNone = noCriteriaDimension;
        this.aliasVsTblIdListMap = aliasVsTblIdListMap;
        this.aliasVsTblEntityMap = aliasVsTblEntityMap;
        this.typeVsColAliasListMap = typeVsColAliasListMap;
    }

    /**
     * This method is used to get all possible reports.
     * <ul>
     * <li>Splits all possible entities.
     * <code>getTblCombinationFromCols</code>
     * </li>
     * <li>find possible tabelcombinations.
     * <code>findPossibleReports</code></li>
     * <li>find all possible combinations of report generated from the possible
     * tabels.
     * <code>getAllCombinationsForPossibleReport</code>
     * </li>
     * </ul>
     *
     * @param req
     * @return
     * @throws Exception
     */
    public List<MapperCombination> getPossibleReports(ZDBRequest req) throws Exception {

        List<MapperCombination> allPossibleReports = new ArrayList<>();
        // With neither dimensions nor measures there is nothing to report, so an empty list is
        // returned before the graph model is loaded.
        if (isDimNone && isMeaNone) {
            return allPossibleReports;
        }

        // TableCombination for Each type of entity
        Iterator<String> typeIte = typeVsColAliasListMap.keySet().iterator();
        List<List<String>> colAliasListBytype = new ArrayList<>();
        List<Map<Set<Long>, List<List<Long>>>> tblCombinationMapList = new ArrayList<>();
        // Both lists are filled in the same pass, so index i means the same type in each. Later
        // code reads them by position in the order dimension, measure, criteria measure, criteria
        // dimension, skipping types flagged none. The map must therefore hold exactly the non-none
        // types and iterate in that order.
        while (typeIte.hasNext()) {
            String type = typeIte.next();
            Map<Set<Long>, List<List<Long>>> tblCombinationMap = new HashMap<>();
            // Groups every one-table-per-alias choice by the set of distinct tables it touches.
            // For example, aliases [a, b] with a->[1, 2] and b->[2] give {1, 2}->[[1, 2]] and
            // {2}->[[2, 2]].
            ZRNLPMapperEngineUtil.getTblCombinationFromCols(aliasVsTblIdListMap, typeVsColAliasListMap.get(type), 0, new ArrayList<Long>(), tblCombinationMap);
            tblCombinationMapList.add(tblCombinationMap);
            colAliasListBytype.add(typeVsColAliasListMap.get(type));
        }

        // Validate whether it is a valid combination of tables and get the Increaing Relation Distance Order of tablesid. 
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
        findPossibleReports(tblCombinationMapList, colAliasListBytype, graphModel, 0, new ArrayList<Set<Long>>(), allPossibleReports, new HashSet<Long>(), req);
        return allPossibleReports;
    }

    /**
     * This method is used to find all possible report.
     *
     * @param tblCombinationMapByTypeList List <Set<Long>,List<List<Long>>>
     * having list of combination possible for each type(Dimension, Measure,
     * Criteria)
     * @param colAliasListByType List of possible columns available for each type
     * @param graphModel ZRGraphModel for the DB,
     * @param i 1st entity for reports.
     * @param validated Already validated tableIds
     * @param allPossibleReports All Possible reports generated.
     * @param validatedTables
     * @param req
     * @throws Exception Exception
     */
    private void findPossibleReports(List<Map<Set<Long>, List<List<Long>>>> tblCombinationMapByTypeList, List<List<String>> colAliasListByType, ZRGraphModel graphModel, int i, List<Set<Long>> validated, List<MapperCombination> allPossibleReports, Set<Long> validatedTables, ZDBRequest req) throws Exception {
        if (i >= tblCombinationMapByTypeList.size()) {
            int idx = 0;
            // Positions are consumed in the same fixed order as the types were added. A type
            // flagged none takes no slot and contributes an empty set.
            Set<Long> dimSet = isDimNone ? new HashSet() : validated.get(idx++);
            Set<Long> meaSet = isMeaNone ? new HashSet() : validated.get(idx++);
            Set<Long> meaCriSet = isCriMeaNone ? new HashSet() : validated.get(idx++);
            Set<Long> criDimSet = isCriDimNone ? new HashSet() : validated.get(idx++);

            // Criteria-measure tables are validated together with measure tables, while
            // criteria-dimension tables are passed on their own.
            Set<Long> totalMeaSet = new HashSet<>();
            if (!isMeaNone || !isCriMeaNone) {
                if (!isMeaNone) {
                    totalMeaSet.addAll(meaSet);
                }
                if (!isCriMeaNone) {
                    totalMeaSet.addAll(meaCriSet);
                }
            }

            if (ZRNLPMapperEngineUtil.validate(dimSet, criDimSet, totalMeaSet, graphModel, !isMeaNone, req)) {
                LOGGER.log(Level.FINE, "Valid Combinaiton(Tables) = " + ZRNLPMapperEngineUtil.stringSetToString(validatedTables)); //  NO I18N
                getAllCombinationsForPossibleReport(validated, tblCombinationMapByTypeList, colAliasListByType, 0, new ArrayList<List<Long>>(), new HashSet<Long>(), allPossibleReports, graphModel);
            }
            return;
        }
        // Picks one distinct table set per type. Only complete picks are validated, before any
        // column-level expansion happens.
        Iterator<Set<Long>> tblSetIte = tblCombinationMapByTypeList.get(i).keySet().iterator();
        while (tblSetIte.hasNext()) {
            Set<Long> tblSet = tblSetIte.next();
            // Adding new Combination and sent to find possible reports method.
            List<Set<Long>> newValidated = new ArrayList(validated);
            newValidated.add(tblSet);
            Set<Long> newValidatedTableSet = new HashSet(validatedTables);
            newValidatedTableSet.addAll(tblSet);
            findPossibleReports(tblCombinationMapByTypeList, colAliasListByType, graphModel, (i + 1), newValidated, allPossibleReports, newValidatedTableSet, req);
        }
    }

    /**
     * This method is used to get all possible combinations.
     *
     * @param possibleReportTables
     * @param tblCombinationMapByTypeList
     * @param colAliasListByType
     * @param i
     * @param tblListByType
     * @param possibleReportsList
     */
    private void getAllCombinationsForPossibleReport(List<Set<Long>> possibleReportTables, List<Map<Set<Long>, List<List<Long>>>> tblCombinationMapByTypeList, List<List<String>> colAliasListByType, int i, List<List<Long>> tblListByType, Set<Long> involvedTblIdSet, List<MapperCombination> possibleReportsList, ZRGraphModel graphModel) {
        if (i >= possibleReportTables.size()) {
            getAllTblTypeRAZEntityInfoCombinations(tblListByType, colAliasListByType, 0, new ArrayList<List<RAZEntityInfo>>(), possibleReportsList, involvedTblIdSet, graphModel);
            return;
        }
        // The set at position i was taken from this same map's keys, so the lookup finds an entry.
        Iterator<List<Long>> tblListIte = tblCombinationMapByTypeList.get(i).get(possibleReportTables.get(i)).iterator();
        // This set is shared by every branch of one valid table combination and only grows. Each
        // path adds all positions before reaching the base case, so every combination sees the
        // full union.
        involvedTblIdSet.addAll(possibleReportTables.get(i));
        while (tblListIte.hasNext()) {
            List<List<Long>> newTblListByType = new ArrayList<>(tblListByType);
            newTblListByType.add(tblListIte.next());
            getAllCombinationsForPossibleReport(possibleReportTables, tblCombinationMapByTypeList, colAliasListByType, (i + 1), newTblListByType, involvedTblIdSet, possibleReportsList, graphModel);
        }
    }

    /**
     * This method is used to get all possible combinations of cols for each
     * type for each Table Id Lis for each respective type
     *
     * @param tblListByType
     * @param colAliasListByType
     * @param i
     * @param possibleReport
     * @param possibleReportsList
     */
    private void getAllTblTypeRAZEntityInfoCombinations(List<List<Long>> tblListByType, List<List<String>> colAliasListByType, int i, List<List<RAZEntityInfo>> possibleReport, List<MapperCombination> possibleReportsList, Set<Long> involvedTblIdSet, ZRGraphModel graphModel) {
        if (i >= tblListByType.size()) {
            addPossibleReport(possibleReport, possibleReportsList, involvedTblIdSet, graphModel);
            return;
        }
        List<List<RAZEntityInfo>> columnDetailCombinations = new ArrayList<>();
        // Each produced list holds one entity per alias, in alias order, for the chosen table list
        // of this type.
        getAllRAZEntityInfoCombinations(tblListByType.get(i), colAliasListByType.get(i), 0, new ArrayList<RAZEntityInfo>(), columnDetailCombinations);
        Iterator<List<RAZEntityInfo>> colDetListIte = columnDetailCombinations.iterator();
        while (colDetListIte.hasNext()) {
            List<List<RAZEntityInfo>> newPossibleReport = new ArrayList<>(possibleReport);
            newPossibleReport.add(colDetListIte.next());
            getAllTblTypeRAZEntityInfoCombinations(tblListByType, colAliasListByType, (i + 1), newPossibleReport, possibleReportsList, involvedTblIdSet, graphModel);
        }
    }

    /**
     * This method is used to find all columns required for a report for making
     * the table
     *
     * @param tblIdList
     * @param aliasList
     * @param i
     * @param colDetList
     * @param columnDetailsCombinationList
     */
    private void getAllRAZEntityInfoCombinations(List<Long> tblIdList, List<String> aliasList, int i, List<RAZEntityInfo> colDetList, List<List<RAZEntityInfo>> columnDetailsCombinationList) {
        // tblIdList and aliasList are parallel: element i is the table chosen for alias i. Both
        // come from the same alias list, so their lengths match.
        if (i >= tblIdList.size()) {
            columnDetailsCombinationList.add(colDetList);
            return;
        }
        // A missing (alias, table) entry in aliasVsTblEntityMap makes this throw a
        // NullPointerException. An empty entity list yields no combinations for this branch.
        Iterator<RAZEntityInfo> colDetIte = aliasVsTblEntityMap.get(aliasList.get(i)).get(tblIdList.get(i)).iterator();

        while (colDetIte.hasNext()) {
            List<RAZEntityInfo> newLocList = new ArrayList<>(colDetList);
            newLocList.add(colDetIte.next());
            getAllRAZEntityInfoCombinations(tblIdList, aliasList, (i + 1), newLocList, columnDetailsCombinationList);
        }

    }

    /**
     * This method is used to build a combination from the matched entityInfos
     * and add it to the possible reports.
     *
     * @param matchedRAZEntityInfos
     */
    private void addPossibleReport(List<List<RAZEntityInfo>> matchedRAZEntityInfos, List<MapperCombination> possibleReportsList, Set<Long> involvedTblIdSet, ZRGraphModel graphModel) {
        int index = 0;
        // Reads by position in the same order findPossibleReports used for table sets.
        RAZEntityInfo[] dimension = isDimNone ? new RAZEntityInfo[0] : matchedRAZEntityInfos.get(index++).toArray(new RAZEntityInfo[0]);
        RAZEntityInfo[] measure = isMeaNone ? new RAZEntityInfo[0] : matchedRAZEntityInfos.get(index++).toArray(new RAZEntityInfo[0]);
        // In the merged criteria list, criteria-measure entities come before criteria-dimension
        // ones.
        List<RAZEntityInfo> criteriaList = new ArrayList<>();
        if (!isCriMeaNone) {
            criteriaList.addAll(matchedRAZEntityInfos.get(index++));
        }
        if (!isCriDimNone) {
            criteriaList.addAll(matchedRAZEntityInfos.get(index++));
        }
        RAZEntityInfo[] criteria = (isCriDimNone && isCriMeaNone) ? new RAZEntityInfo[0] : criteriaList.toArray(new RAZEntityInfo[0]);
        // Adding 0.0 unboxes and reboxes the primitive result into a Double. A single involved
        // table gives 0.
        Double relDistance = 0.0 + ZRNLPMapperEngineUtil.getRelDistance(involvedTblIdSet, graphModel);
        // involvedTblIdSet is the same instance for every combination built from one table
        // combination. Its size counts distinct tables, so [2, 2] counts as 1.
        MapperCombination newCombination = new MapperCombination(getRAZEntityInfo(dimension, measure, criteria), relDistance, involvedTblIdSet.size());
        possibleReportsList.add(newCombination);
    }

    /**
     * Output order is all dimensions, then measures, then criteria.
     */
    private EntityInfo[] getRAZEntityInfo(RAZEntityInfo[] dimension, RAZEntityInfo[] measure, RAZEntityInfo[] criteria) {
        List<EntityInfo> entityInfoList = new ArrayList<>();
        updateEntityInfo(dimension, entityInfoList, RAZQDEntityType.DIMENSION);
        updateEntityInfo(measure, entityInfoList, RAZQDEntityType.MEASURE);
        updateEntityInfo(criteria, entityInfoList, RAZQDEntityType.CRITERIA);
        return entityInfoList.toArray(new EntityInfo[entityInfoList.size()]);
    }

    /**
     * Sets the type on the entity instance held in aliasVsTblEntityMap. The same instance is
     * reused by every combination that picks it, and each call overwrites the previous type.
     */
    private void updateEntityInfo(RAZEntityInfo[] entityInfoArr, List<EntityInfo> targetEntityInfoList, RAZQDEntityType entityType) {
        for (RAZEntityInfo entityInfo : entityInfoArr) {
            entityInfo.setQdEntityType(entityType);
            targetEntityInfoList.add(entityInfo);
        }
    }
}
