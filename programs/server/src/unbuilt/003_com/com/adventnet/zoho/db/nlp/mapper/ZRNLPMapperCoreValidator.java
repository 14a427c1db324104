package com.adventnet.zoho.db.nlp.mapper;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.nlp.raz.dataholder.mapper.EntityInformation;
import com.zoho.nlp.raz.dataholder.mapper.MapperCombination;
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
 * This class is where all the core validations and forming of EntityInformation are done
 */

public class ZRNLPMapperCoreValidator {
    private static final Logger LOGGER = Logger.getLogger(ZRNLPMapperCoreValidator.class.getName());
    private Long                dbId;                           // DB ID on which this operation to happen
    /**
     * Each flag marks a type with no columns. A false flag means that type fills the next slot of
     * every per-type list, in the order dimension, measure, criteria measure, criteria dimension.
     */
    private boolean             isDimNone, isMeaNone, isCriMeaNone, isCriDimNone;
    private Map<String, Map<Long, List<EntityInformation>>> aliasVsTblEntityMap; // Map Alias vs Tabel->EntityInformatation Map
    private Map<String, List<String>>                      typeVsColAliasListMap; // Map of Type(Dimension,Measure,Criteria,DimCriteria,MeaCriteria) vs List of ColumnAliases of that corresponding Type
    private Map<String, List<Long>>                        aliasVsTblIdListMap; // Map Alias vs Table Id List (SHallow table List)
    
    /**
     * Constructor for ZRNLPMapperCoreValidator
     * 
     * @param dbid DB Id, used for getting DB Configuration
     * @param aliasVsTblIdListMap Map Alias vs Table Id List
     * @param aliasVsTblEntityMap Map Alias vs Table ID vs EntityInformation List
     * @param typeVsColAliasListMap Map of Type(Dimension,Measure,Criteria,DimCriteria,MeaCriteria) vs List of ColumnAliases of that corresponding Type
     * @param isDimNone GRoup By List is empty
     * @param isMeaNone Aggregation list is empty
     * @param isCriMeaNone Criteria Measure list is empty
     * @param isCriDimNone Criteria Dimension list is empty
     */
    public ZRNLPMapperCoreValidator(Long dbid, Map<String, List<Long>> aliasVsTblIdListMap, Map<String, 
            Map<Long, List<EntityInformation>>> aliasVsTblEntityMap, Map<String, List<String>> typeVsColAliasListMap, boolean isDimNone,
            boolean isMeaNone, boolean isCriMeaNone, boolean isCriDimNone) {
        this.dbId = dbid;
        this.isDimNone = isDimNone;
        this.isMeaNone = isMeaNone;
        this.isCriMeaNone = isCriMeaNone;
        this.isCriDimNone = isCriDimNone;
        this.aliasVsTblIdListMap = aliasVsTblIdListMap;
        this.aliasVsTblEntityMap = aliasVsTblEntityMap;
        this.typeVsColAliasListMap = typeVsColAliasListMap;
    }
    
    /**
     * To get all the combination report in Full and Partial Complete Combination
     * @param request WebClient Request
     * @return All possible combinations in Full and Partial Complete Combination 
     * @throws Exception exception
     */
    public List<MapperCombination> getPossibleReports(ZDBRequest request) throws Exception {
        List<MapperCombination> allPossibleReports = new ArrayList<MapperCombination>();
        // Without group-by or aggregation columns no report can be formed, so criteria alone give
        // an empty result.
        if(isDimNone && isMeaNone) {
            return allPossibleReports;
        }
        // Slot i of both lists below belongs to the i-th key of this map. The leaf code reads the
        // slots as dimension, measure, criteria measure, criteria dimension among the types
        // present, so the key order must match the None flags.
        Iterator<String> typeIte = typeVsColAliasListMap.keySet().iterator();
        List<List<String>> colAliasListBytype = new ArrayList<List<String>>();
        List<Map<Set<Long>, List<List<Long>>>> tblCombinationMapList = new ArrayList<Map<Set<Long>, 
                List<List<Long>>>>();    
        while(typeIte.hasNext()) {
            String type = typeIte.next();
            Map<Set<Long>, List<List<Long>>> tblCombinationMap = new HashMap<Set<Long>, List<List<Long>>>();
            // This groups every choice of one table per column by the set of tables chosen. For
            // example, columns A and B, with A in tables 1 and 2 and B in table 2, give {1,2} ->
            // [[1,2]] and {2} -> [[2,2]]. A column with no tables leaves the map empty, so no
            // report is produced.
            ZRNLPMapperEngineUtil.getTblCombinationFromCols(aliasVsTblIdListMap,
                    typeVsColAliasListMap.get(type),0, new ArrayList<Long>(),tblCombinationMap);
            tblCombinationMapList.add(tblCombinationMap);
            colAliasListBytype.add(typeVsColAliasListMap.get(type));
        }
        // The graph model is fetched once here and reused by every validation and distance
        // calculation below.
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, request).getGraphModel();
        findPossibleReports(tblCombinationMapList,colAliasListBytype,graphModel,0,
                new ArrayList<Set<Long>>(),allPossibleReports,new HashSet<Long>() , request);
        return allPossibleReports;
    }
    
    /**
     * To find All Possible Reports for Full and Partial Complete Combination
     * @param tblCombinationMapByTypeList Map of Type(Dimension,Measure,Criteria,DimCriteria,MeaCriteria) vs Table Id Combinations List for all indexed columns
     * @param colAliasListByType List of ColumnAliases of that corresponding Type
     * @param graphModel ZRGraphModel
     * @param i Current Index of iteration of tblCombinationMapByTypeList
     * @param validated List of Validated combined validated table sets of all types
     * @param allPossibleReports All possible reports List
     * @param validatedTables Set of All tables used for Validation - Used for maintaining temp table of tables
     * @param request WebClient Request
     * @throws Exception exception
     */
    private void findPossibleReports(List<Map<Set<Long>, List<List<Long>>>> tblCombinationMapByTypeList,List<List<String>> colAliasListByType,
            ZRGraphModel graphModel, int i,List<Set<Long>> validated,List<MapperCombination> allPossibleReports,
            Set<Long> validatedTables,
            ZDBRequest request) throws Exception {
        // Leaf: one table set has been picked per type, and the slots are read in the order the
        // None flags declare.
        if(i >= tblCombinationMapByTypeList.size()) {
            int idx = 0;
            Set<Long> dimSet = (isDimNone?new HashSet<Long>():validated.get(idx++));
            Set<Long> meaSet = (isMeaNone?new HashSet<Long>():validated.get(idx++));
            Set<Long> meaCriSet = (isCriMeaNone?new HashSet<Long>():validated.get(idx++));
            Set<Long> criDimSet = (isCriDimNone?new HashSet<Long>():validated.get(idx++));
            
            Set<Long> totalMeaSet = new HashSet<Long>();
            // Measure and criteria-measure tables are validated together as one measure side.
            if(!isMeaNone || !isCriMeaNone) {
                if(!isMeaNone) {
                    totalMeaSet.addAll(meaSet);
                }
                if(!isCriMeaNone) {
                    totalMeaSet.addAll(meaCriSet);
                }
            }
            // Multiple relationship paths are allowed only when aggregation columns exist.
            if(ZRNLPMapperEngineUtil.validate(dimSet,criDimSet,totalMeaSet,graphModel,!isMeaNone,request)){
                // validatedTables holds the union of all chosen sets and is used only for this log
                // line.
                LOGGER.log(Level.FINE,"Valid Combinaiton(Tables) = " + 
                        ZRNLPMapperEngineUtil.stringSetToString(validatedTables));
                getAllCombinationsForPossibleReport(validated,tblCombinationMapByTypeList, 
                        colAliasListByType,0, new ArrayList<List<Long>>(), 
                        new HashSet<Long>(), allPossibleReports, graphModel);
            }
            return;
        }
        // Every table set of this type is tried against every set chosen for earlier types, so the
        // leaf count is the product of the key counts. For example, 3 and 2 keys give 6
        // validations.
        Iterator<Set<Long>> tblSetIte = tblCombinationMapByTypeList.get(i).keySet().iterator();
        while(tblSetIte.hasNext()) {
            Set<Long> tblSet = tblSetIte.next();
            // The copies keep sibling branches from seeing each other's choices.
            List<Set<Long>> newValidated = new ArrayList<Set<Long>>(validated);
            newValidated.add(tblSet);
            Set<Long> newValidatedTableSet = new HashSet<Long>(validatedTables);
            newValidatedTableSet.addAll(tblSet);
            findPossibleReports(tblCombinationMapByTypeList, colAliasListByType , graphModel, i+1,
                    newValidated,allPossibleReports,newValidatedTableSet, request);
        }
    }
    
    /**
     * To form all combination of list of EntityInformation possible
     * @param possibleReportTables Valid list of tables in order - corresponds to index mapped to each type
     * @param tblCombinationMapByTypeList Map of Type(Dimension,Measure,Criteria,DimCriteria,MeaCriteria) vs Table Id Combinations List for all indexed columns
     * @param colAliasListByType List of ColumnAliases of that corresponding Type
     * @param i Current Index of iteration of tblCombinationMapByTypeList
     * @param tblListByType Current Iterated List of order of tables
     * @param involvedTblIdSet Involved tables Id Set
     * @param possibleReportsList All possible reports List of Type list of list of tables
     * @param graphModel ZRGraphModel
     */
    private void getAllCombinationsForPossibleReport(List<Set<Long>> possibleReportTables,List<Map<Set<Long>,
            List<List<Long>>>> tblCombinationMapByTypeList, List<List<String>> colAliasListByType,
            int i, List<List<Long>> tblListByType,
            Set<Long> involvedTblIdSet,
            List<MapperCombination> possibleReportsList, ZRGraphModel graphModel) {
        if(i >= possibleReportTables.size()) {
            getAllTblTypeEntityInformationCombinations(tblListByType, colAliasListByType,
                    0,new ArrayList<List<EntityInformation>>(), possibleReportsList, involvedTblIdSet, graphModel);
            return;
        }
        // The chosen set is a key of this same map, so the lookup finds the per-column table lists
        // grouped under it.
        Iterator<List<Long>> tblListIte = tblCombinationMapByTypeList.get(i).get(possibleReportTables.get(i)).iterator();
        // This set is shared, not copied. Every branch at a level adds the same table set, so by
        // the leaf it holds the union of all chosen sets; for example, {1,2} and {2,5} give
        // {1,2,5}.
        involvedTblIdSet.addAll(possibleReportTables.get(i));
        while(tblListIte.hasNext()) {
            List<List<Long>> newTblListByType = new ArrayList<List<Long>>(tblListByType);
            newTblListByType.add(tblListIte.next());
            getAllCombinationsForPossibleReport(possibleReportTables,tblCombinationMapByTypeList,
                    colAliasListByType,i+1,newTblListByType, involvedTblIdSet , possibleReportsList, graphModel);
        }
    }
    
    /**
     * To form all combination of list of EntityInformation possible
     * @param tblListByType All Type valid Table List 
     * @param colAliasListByType ColumnAlias List
     * @param i Current Index of iteration of tblListByType
     * @param possibleReport Formed possible Report Type wise
     * @param possibleReportsList All possible reports List of Type list of list of EntityInformation
     * @param involvedTblIdSet Involved tables Id Set
     * @param graphModel ZRGraphModel
     */
    private void getAllTblTypeEntityInformationCombinations(List<List<Long>> tblListByType,
            List<List<String>> colAliasListByType, int i, List<List<EntityInformation>> possibleReport,
            List<MapperCombination> possibleReportsList, Set<Long> involvedTblIdSet, ZRGraphModel graphModel) {
        if(i >= tblListByType.size()) {
            addPossibleReport(possibleReport,possibleReportsList, involvedTblIdSet, graphModel);
            return;
        }
        // Each per-column table list expands into all EntityInformation choices, and the recursion
        // then takes the product across types.
        List<List<EntityInformation>> columnDetailCombinations = new ArrayList<List<EntityInformation>>();
        getAllEntityInformationCombinations(tblListByType.get(i), 
                colAliasListByType.get(i), 0, new ArrayList<EntityInformation>(), columnDetailCombinations);
        Iterator<List<EntityInformation>> colDetListIte = columnDetailCombinations.iterator();
        while(colDetListIte.hasNext()) {
            List<List<EntityInformation>> newPossibleReport = new ArrayList<List<EntityInformation>>(possibleReport);
            newPossibleReport.add(colDetListIte.next());
            getAllTblTypeEntityInformationCombinations(tblListByType,colAliasListByType,i+1,newPossibleReport,
                    possibleReportsList,involvedTblIdSet, graphModel);
        }
    }
    
    /**
     * To form all combination of EntityInformation possible for all Type
     * @param tblIdList List of valid indexed tables IDs
     * @param aliasList ColumnAlias List
     * @param i Current Index of iteration of tblIdList
     * @param colDetList Formed EntityInformation list so far
     * @param columnDetailsCombinationList All possible EntityInformation lists
     */
    private void getAllEntityInformationCombinations(List<Long> tblIdList, List<String> aliasList, int i,
            List<EntityInformation> colDetList, 
            List<List<EntityInformation>> columnDetailsCombinationList) {
        if(i >= tblIdList.size()) {
            // colDetList is a fresh copy from the caller, so it can be stored as is.
            columnDetailsCombinationList.add(colDetList);
            return;
        }                
        // Every alias and table pair offered in aliasVsTblIdListMap needs an entry here, or this
        // throws NullPointerException. An empty entity list drops that branch.
        Iterator<EntityInformation> colDetIte = aliasVsTblEntityMap.get(aliasList.get(i)).get(tblIdList.get(i)).iterator();
        while(colDetIte.hasNext()) {
            List<EntityInformation> newLocList = new ArrayList<EntityInformation>(colDetList);
            newLocList.add(colDetIte.next());
            getAllEntityInformationCombinations(tblIdList, aliasList,i+1,newLocList, columnDetailsCombinationList);
        }
    }
    
    /**
     * To add Possible Report 
     * @param matchedEntityInformations List of all EntityInformation List of all types
     * @param possibleReportsList All possible reports list
     * @param involvedTblIdSet Involved table Ids
     * @param graphModel ZRGraphModel
     */
    private void addPossibleReport(List<List<EntityInformation>> matchedEntityInformations,
            List<MapperCombination> possibleReportsList,
            Set<Long> involvedTblIdSet,ZRGraphModel graphModel) {
        int index = 0;
        // Slots are consumed in the order dimension, measure, criteria measure, criteria
        // dimension, skipping types flagged None, which matches how they were filled.
        EntityInformation[] dimension = (isDimNone?new EntityInformation[0]:
            matchedEntityInformations.get(index++).toArray(new EntityInformation[0]));
        EntityInformation[] measure = (isMeaNone?new EntityInformation[0]:matchedEntityInformations.get(index++).toArray(new EntityInformation[0]));
        // Both criteria kinds are flattened into one array, with criteria-measure entries first.
        List<EntityInformation> criteriaList = new ArrayList<EntityInformation>();
        if(!isCriMeaNone) {
            criteriaList.addAll(matchedEntityInformations.get(index++));
        }
        if(!isCriDimNone) {
            criteriaList.addAll(matchedEntityInformations.get(index++));
        }
        EntityInformation[] criteria = (isCriDimNone && isCriMeaNone)? new EntityInformation[0]
                :criteriaList.toArray(new EntityInformation[0]);
        // The distance covers all tables of the combination, and a single table gives 0. The table
        // count is passed alongside it.
        Double relDistance = 0.0+ZRNLPMapperEngineUtil.getRelDistance(involvedTblIdSet, graphModel);
        MapperCombination newCombination = new MapperCombination(dimension,measure,criteria,relDistance,involvedTblIdSet.size());
        possibleReportsList.add(newCombination);
    }
}
