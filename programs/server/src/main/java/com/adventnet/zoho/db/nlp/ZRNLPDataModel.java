/*
 * Builds an in-memory model of a database's clusters, tables, columns, formula columns and table
 * relationships for the NLP layer, answers whether the database design changed since a given time,
 * and supplies table permissions. getNLPDataModel runs three bulk queries: view columns, aggregate
 * formula columns and table properties. It groups their rows by table object id, then walks the
 * graph model cluster by cluster to build NLPTable and NLPColumn objects. It then links child
 * tables to parent tables through the graph relations. getCluster reuses the same builder
 * restricted to one cluster. Each public entry point wraps the servlet request in a ZDBRequest
 * before reaching the metadata cache.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.NLPDataModelRequester;
import com.zoho.nlp.raz.datamodel.meta.ColumnPriority;
import com.zoho.nlp.raz.datamodel.meta.ColumnProperty;
import com.zoho.nlp.raz.datamodel.meta.DefaultType;
import com.zoho.nlp.raz.datamodel.meta.NLPCluster;
import com.zoho.nlp.raz.datamodel.meta.NLPColumn;
import com.zoho.nlp.raz.datamodel.meta.NLPDataBase;
import com.zoho.nlp.raz.datamodel.meta.NLPTable;
import com.zoho.nlp.raz.datamodel.meta.TablePriority;
import com.zoho.nlp.raz.interpretation.Function;
import com.zoho.nlp.raz.permissions.PermissionsInterface;
import com.zoho.nlp.raz.permissions.PermissionsSASImpl;
import com.zoho.nlp.raz.permissions.SharingLevel;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.trace.raz.NLPTracer;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelation;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * Implements the NLPDataModelRequester contract; holds no per-instance state, so every call
 * rebuilds its result from the cache and the database.
 */
public class ZRNLPDataModel implements NLPDataModelRequester {

    private static final Logger LOGGER = Logger.getLogger(ZRNLPDataModel.class.getName());
    
    /**
     * Builds the model for every cluster in the database by passing a null cluster id to the
     * private builder.
     */
    @Override
    public NLPDataBase getNLPDataModel(Long dbId, HttpServletRequest hsr) {
        
       return getNLPDataModel(dbId, null, hsr);
    }
    
    /**
     * Returns the database model, or null when any step throws; the trace started here is ended on
     * both the success and failure paths. A null clusterID selects whole-database queries and all
     * clusters of the graph model. A non-null one limits both the queries and the cluster loop to
     * that single cluster.
     */
    private NLPDataBase getNLPDataModel(Long dbId, Long clusterID, HttpServletRequest hsr) {
        NLPTracer.startMethodAction("ZRNLPDataModel.getNLPDataModel", new StringTrace(""), true);
        Long startTime = System.currentTimeMillis(); 
        try {
            Integer tableCount = 0;
            Integer clusterCount = 0;
            Integer columnCount = 0;
            Long endTime = System.currentTimeMillis();
            NLPDataBase nlpDB = new NLPDataBase(dbId);
            ZDBRequest request = new ZDBRequestHttpImpl(hsr);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
            ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
            Set<Integer> clusterIdSet;
            ArrayList<Object[]> viewColsList = new ArrayList<>();
            List<Object[]> allAggregateCols = new ArrayList<>();
            Map<Long, List<Object[]>> tblObjIdVsAggregateCols = new HashMap<>();
            List<Object[]> tablePropsList = new ArrayList<>();
            Map<Long, Object[]> tablePropsMap = new HashMap<>();
            String fetchViewColsSql;
            String fetchAggregateColsSql;
            String fetchTablePropsSql;
            
            // Both branches set the same three SQL strings and the cluster set, so the fetch code
            // below does not depend on which scope was chosen.
            if (clusterID == null) {
                clusterIdSet = ZRGraphUtil.getClusterIdSet(zrGraphModel);
                fetchViewColsSql = SQLQueryAPI.getSQLString("ZDBViewColumnsForWholeDB", new Object[][]{{"DBID", dbId}});
                fetchAggregateColsSql = SQLQueryAPI.getSQLString("ZAFCMetaDataFetchDBID", new Object[][]{{"DBID", dbId}});
                fetchTablePropsSql = SQLQueryAPI.getSQLString("ZAFetchTablePropsForWholeDB", new Object[][]{{"DBID", dbId}});

            } else {

                // The single requested cluster id is narrowed to int to match the integer keys
                // used by the graph utilities.
                clusterIdSet = new HashSet<>();
                clusterIdSet.add(clusterID.intValue());
                Set<Long> overallTableObjIds = new HashSet<>();
                Set<Long> tableIdSet = ZRGraphUtil.getTableIdsInCluster(clusterID.intValue(), zrGraphModel);

                // Collects the table object ids (index 3 of the graph's table details) for the
                // cluster, because the OBJIDS queries filter by object id rather than by graph
                // table id.
                for (Long tableId : tableIdSet) {
                    Object[] tableDet = ZRGraphUtil.getTableDetByTableId(zrGraphModel, tableId);
                    Long tblObjId = (Long) tableDet[3];
                    overallTableObjIds.add(tblObjId);
                }
                fetchViewColsSql = SQLQueryAPI.getSQLString("ZDBViewColumnsForOBJIDS", new Object[][]{{"OBJIDS", overallTableObjIds.toArray(new Long[overallTableObjIds.size()])}});
                fetchAggregateColsSql = SQLQueryAPI.getSQLString("ZAFCMetaDataFetchOBJIDS", new Object[][]{{"OBJIDS", overallTableObjIds.toArray(new Long[overallTableObjIds.size()])}});
                fetchTablePropsSql = SQLQueryAPI.getSQLString("ZAFetchTablePropsForOBJIDs", new Object[][]{{"OBJIDS", overallTableObjIds.toArray(new Long[overallTableObjIds.size()])}});
            }
            // Rows are grouped once up front, so the table loop below does map lookups instead of
            // scanning every row per table.
            viewColsList = SQLQueryAPI.getAsListOfArray(fetchViewColsSql, new RptSQLAdapter(dbId));
            allAggregateCols = SQLQueryAPI.getAsListOfArray(fetchAggregateColsSql, new RptSQLAdapter(dbId));
            tblObjIdVsAggregateCols = constructAggregateColsMap(allAggregateCols);
            tablePropsList = SQLQueryAPI.getAsListOfArray(fetchTablePropsSql, new RptSQLAdapter(dbId));
            tablePropsMap = constructTablePropMap(tablePropsList);
            
            Map<Long, ArrayList<Object[]>> viewColsMap = constructViewColsMap(viewColsList);
            clusterCount = clusterIdSet.size();
            HashMap<String, HashMap<String, HashMap<String, IDHolder>>> connectorInfo = new HashMap<>();
            // Connector information is optional: on failure the error is logged and the empty map
            // created above is kept, so tables simply get whatever connector name the lookup
            // yields for an empty map.
            try {
                connectorInfo = ZRNLPConnectorInfoUtil.getDBIntegratedDefaultColumnNameVSID(dbId, hsr);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occured while loading connector information :{0}", e.getMessage());
            }
             
            // Each cluster becomes one NLPCluster; tables, their columns and then relationships
            // are added in that order, and the cluster is attached to the database only after its
            // relationships are filled in.
            for (Integer clusterId : clusterIdSet) {
                NLPCluster nlpCuster = new NLPCluster(dbId, clusterId.longValue());
                Set<Long> tableIdSet  = new HashSet<>();
                tableIdSet = ZRGraphUtil.getTableIdsInCluster(clusterId, zrGraphModel);
                tableCount = tableCount + tableIdSet.size();
                 
                for (Long tableId : tableIdSet) {
                    Object[] tableDet = ZRGraphUtil.getTableDetByTableId(zrGraphModel, tableId);
                    Long tblObjId = (Long) tableDet[3];
                    String tblName = (String) tableDet[2];
                    Object tableSynonymObj = null;
                    Object tablePriorityObj = null;
                    Object tableNeededForZiaObj = null;
                    String[] tableSynonyms = new String[0];
                    TablePriority tablePriority = TablePriority.DEFAULT;
                    Boolean tableNeededForZia = true;

                    // Properties are looked up by graph table id. With no row, or a row shorter
                    // than three entries, the defaults stay: no synonyms, DEFAULT priority and
                    // tableNeededForZia true.
                    Object[] tablePropOb = tablePropsMap.get(tableId);

                    if (tablePropOb != null) {
                        if (tablePropOb.length >= 3) {
                            tableSynonymObj = tablePropOb[0];
                            tablePriorityObj = tablePropOb[1];
                            tableNeededForZiaObj = tablePropOb[2];
                        }

                        // instanceof already rejects null, so the explicit null checks here are
                        // redundant but harmless. Synonyms are trimmed only at the outer ends
                        // before the comma split, so "a, b" yields "a" and " b".
                        if (tableSynonymObj != null && tableSynonymObj instanceof String) {
                            tableSynonyms = ((String) tableSynonymObj).trim().split(",");
                        }

                        if (tablePriorityObj != null && tablePriorityObj instanceof Integer) {
                            tablePriority = getTablePriority((Integer) tablePriorityObj);
                        }

                        if (tableNeededForZiaObj != null && tableNeededForZiaObj instanceof Boolean) {
                            tableNeededForZia = (Boolean) tableNeededForZiaObj;
                        }

                    }

                    // A table whose flag is false is dropped completely only when RAZUtil
                    // disallows such tables in relationships. Otherwise it is still added below,
                    // without columns, so it can take part in relationship edges.
                    if (!RAZUtil.areBlackListedTablesAllowedForRelationship() && !tableNeededForZia) {
                        continue;
                    }

                    boolean isTblFavourite = isFavTable(tablePriority);
                    Set<String> tableSynonymsSet = new LinkedHashSet<>(Arrays.asList(tableSynonyms));
                    String connectorName = ZRNLPConnectorInfoUtil.getConnectorName(new IDHolder(clusterId.longValue(), tableId, null), connectorInfo);
                    NLPTable nlpTable = new NLPTable(tableId, tblName, isTblFavourite, tableSynonymsSet, tablePriority, tableNeededForZia, connectorName, null);
                    // Only tables with the flag set get their view columns; the others enter the
                    // cluster as bare tables.
                    if (tableNeededForZia != null && tableNeededForZia) {
                        ArrayList<Object[]> columnList = viewColsMap.get(tblObjId);
                        // columnCount is incremented by the whole row count first and then
                        // decremented for each skipped internal column.
                        columnCount = columnCount + columnList.size();
                        // Created per table, so each table can have at most one default DIMENSION,
                        // one DATE and one MEASURE column.
                        Set<DefaultType> visitedDefaultTypes = new HashSet<>();

                        for (Object[] column : columnList) {
                            Long colId = (Long) column[0];
                            String columnName = (String) column[2];
                            // The internal "__ZDBID" column is excluded from the model and from
                            // the column count.
                            if (columnName.equals("__ZDBID")) {
                                columnCount--;
                                continue;
                            }

                            // Index 30 holds the column's parent table as an object id; it is
                            // converted to a graph table id so it can be compared with the table
                            // ids stored on relations.
                            Long parentTableId = (Long) column[30];
                            parentTableId = ZRGraphUtil.getTableIdByTableObjId(zrGraphModel, parentTableId);
                            ColumnType columnType = getColumnType(((Long) column[17]).toString());
                            List<Long> relationList = ZRRelationUtil.getRelations(dbId, tableId, colId, request);
                            ColumnProperty columnProperty = ColumnProperty.NO_PROPERTY;
                            // A relation where the column's table is the child marks it LOOKUP and
                            // the loop keeps scanning. One where the table is the parent marks it
                            // PRIMARY and stops, so PRIMARY wins over an earlier LOOKUP.
                            if (relationList != null) {
                                for (Long relId : relationList) {
                                    ZRRelation relation = ZRRelationUtil.getRelInfoByRelId(zrGraphModel, relId);

                                    if (parentTableId.equals(relation.getChildTableId())) {
                                        // For lookup columns whose index 60 equals REFCOL, the
                                        // type is taken from index 46 instead of index 17.
                                        Integer value = (Integer) column[60];
                                        if (value != null && Objects.equals(value.longValue(), ZDBMetaDataConstants.REFCOL)) {
                                            columnType = getColumnType(column[46].toString());
                                        }
                                        columnProperty = ColumnProperty.LOOKUP;
                                    } else if (parentTableId.equals(relation.getParentTableId())) {
                                        columnProperty = ColumnProperty.PRIMARY;
                                        break;
                                    }
                                }
                            }

                            Object synonymObject = column[64];
                            Object defaultFunctionObj = column[65];
                            Object columnPriorityObj = column[66];
                            ColumnPriority columnPriority = ColumnPriority.DEFAULT;
                            if (columnPriorityObj != null && columnPriorityObj instanceof Integer) {
                                Integer columnPriorityNo = (Integer) columnPriorityObj;
                                columnPriority = getColumnPriority(columnPriorityNo);
                            }

                            Function defaultDimensionFunction = null;
                            Function defaultMeasureFunction = null;

                            // A recognised default function is placed in the measure slot when
                            // RAZUtil classes it as a measure function, otherwise in the dimension
                            // slot. An unknown string leaves both slots null.
                            if (defaultFunctionObj != null && defaultFunctionObj instanceof String) {
                                String defaultFunString = (String) defaultFunctionObj;
                                Function defaultFunction = getRAZFunction(defaultFunString);
                                if (defaultFunction != null) {
                                    if (RAZUtil.isMeasureFunction(defaultFunction)) {
                                        defaultMeasureFunction = defaultFunction;
                                    } else {
                                        defaultDimensionFunction = defaultFunction;
                                    }
                                }
                            }

                            Set<String> synonyms = new LinkedHashSet<>();
                            if (synonymObject != null && synonymObject instanceof String) {
                                String synonymSet = (String) synonymObject;
                                synonyms = getSynonyms(synonymSet);
                            }

                            // Only HIGH priority columns can become defaults, and only the first
                            // of each kind per table in row order. For example, two HIGH text
                            // columns give DIMENSION to the first and NIL to the second.
                            DefaultType defaultType = DefaultType.NIL;
                            if (columnPriority == ColumnPriority.HIGH) {
                                if (RAZUtil.isEntityTypeText(columnType) && !visitedDefaultTypes.contains(DefaultType.DIMENSION)) {
                                    defaultType = DefaultType.DIMENSION;
                                    visitedDefaultTypes.add(DefaultType.DIMENSION);
                                } else if (RAZUtil.isEntityTypeDate(columnType) && !visitedDefaultTypes.contains(DefaultType.DATE)) {
                                    defaultType = DefaultType.DATE;
                                    visitedDefaultTypes.add(DefaultType.DATE);
                                } else if (RAZUtil.isEntityTypeMeasure(columnType) && !visitedDefaultTypes.contains(DefaultType.MEASURE)) {
                                    defaultType = DefaultType.MEASURE;
                                    visitedDefaultTypes.add(DefaultType.MEASURE);
                                }
                            }

                            // Only DATE columns (format string at index 35) and CURRENCY columns
                            // (locale at index 27) carry a format; every other type gets null.
                            String columnFormat = null;
                            if (columnType == ColumnType.DATE) {
                                columnFormat = (column[35] == null) ? null : (String) column[35];     //Date Format
                            } else if (columnType == ColumnType.CURRENCY) {
                                columnFormat = (column[27] == null) ? null : (String) column[27];     //currencyLocale
                            }

                            // Usage count comes from the database's metadata pattern object, which
                            // must be a ZRNLPMetaDataPatterns for this cast to succeed.
                            int usageCount = ((ZRNLPMetaDataPatterns) dbConfig.getMetaDataPattern(request)).getColumnUsageCount(colId, request);

                            NLPColumn nlpColumn = new NLPColumn(colId, columnName, columnType, columnProperty, defaultType, columnFormat, synonyms, usageCount, defaultMeasureFunction, defaultDimensionFunction, columnPriority, null);
                            nlpTable.addNLPColumn(nlpColumn);
                        }
                    }
                    nlpCuster.addTable(nlpTable);

                    // Formula columns are added only for tables with the flag set, after the view
                    // columns, keyed by the same table object id.
                    if (tableNeededForZia != null && tableNeededForZia) {
                        List<Object[]> aggregateCols = tblObjIdVsAggregateCols.get(tblObjId);
                        if (aggregateCols != null) {
                            for (Object[] aggregateCol : aggregateCols) {

                                long aggregateFormulaId = (Long) aggregateCol[0];
                                String aggregateFormulaName = (String) aggregateCol[1];
                                ColumnType columnType = getColumnType(aggregateCol[8].toString());
                                // Formula columns are always FORMULA_COLUMN with DefaultType NIL
                                // and no default functions; only priority and synonyms vary per
                                // row.
                                ColumnProperty columnProperty = ColumnProperty.FORMULA_COLUMN;
                                DefaultType defaultType = DefaultType.NIL;
                                ColumnPriority columnPriority = ColumnPriority.DEFAULT;
                                Integer columnPriorityObj = (Integer) aggregateCol[10];
                                if (columnPriorityObj != null) {
                                    columnPriority = getColumnPriority(columnPriorityObj);
                                }

                                Set<String> synonyms = new LinkedHashSet<>();
                                String synonymObject = (String) aggregateCol[9];

                                // Unlike view-column synonyms, which are comma separated, formula
                                // synonyms are stored as a JSON array string; a malformed string
                                // throws and makes the whole build return null.
                                if (synonymObject != null) {
                                    JSONArray jsonSynonyms = new JSONArray(synonymObject);
                                    for (int i = 0; i < jsonSynonyms.length(); i++) {
                                        synonyms.add(jsonSynonyms.getString(i));
                                    }
                                }

                                int usageCount = ((ZRNLPMetaDataPatterns) dbConfig.getMetaDataPattern(request)).getColumnUsageCount(aggregateFormulaId, request);
                                NLPColumn nlpColumn = new NLPColumn(aggregateFormulaId, aggregateFormulaName, columnType, columnProperty, defaultType, synonyms, usageCount, null, null, columnPriority, null);
                                nlpTable.addNLPColumn(nlpColumn);
                            }

                        }
                    }
                }

                // Only tables actually added to the cluster are visited. Each relation is recorded
                // once, from the child table's side, as an edge from parent to child.
                Set<Long> tableIDs = nlpCuster.getAllTables().keySet();
                for (Long tableID : tableIDs) {
                    List<Long> relIds = ZRRelationUtil.getRelations(dbId, tableID, request);
                    for (Long relId : relIds) {
                        ZRRelation relation = ZRRelationUtil.getRelInfoByRelId(zrGraphModel, relId);
                        if (relation.getChildTableId().equals(tableID)) {
                            nlpCuster.addRelationShip(relation.getParentTableId(), tableID);
                        }
                    }
                }
                nlpDB.addCluster(nlpCuster);
            }
            // The connector map, empty if loading failed, is attached to the database model as a
            // whole, not per cluster.
            nlpDB.addIntegrationInfo(connectorInfo);
            NLPTracer.endMethodAction("ZRNLPDataModel.getNLPDataModel", new StringTrace("DataModel Initial Fetch"), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, true);

            return nlpDB;
        } catch (Exception ex) {
            // Any failure while building discards the partial model; callers such as getCluster
            // must handle the null result.
            Logger.getLogger(ZRNLPDataModel.class.getName()).log(Level.SEVERE, null, ex);
            NLPTracer.endMethodAction("ZRNLPDataModel.getNLPDataModel", new StringTrace("DataModel Initial Fetch"), startTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, true);

            return null;
        }

    }

    /**
     * Only HIGH priority counts as favourite; MEDIUM, LOW and DEFAULT do not.
     */
    private static Boolean isFavTable(TablePriority tablePriority) {
        if(tablePriority == TablePriority.HIGH){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Maps stored codes 0, 1 and 2 to LOW, MEDIUM and HIGH; any other code falls back to MEDIUM,
     * not DEFAULT. The switch unboxes its argument, so the caller must pass a non-null value,
     * which the instanceof check upstream ensures.
     */
    private static TablePriority getTablePriority(Integer tablePriority) {
        switch (tablePriority) {
            case 0:
                return TablePriority.LOW;
            case 1:
                return TablePriority.MEDIUM;
            case 2:
                return TablePriority.HIGH;
        }
        return TablePriority.MEDIUM;
    }

    /**
     * Same code mapping as for tables, but null or any unknown code yields DEFAULT, so a value of
     * 5 gives DEFAULT here while the table mapping gives MEDIUM.
     */
    public ColumnPriority getColumnPriority(Integer columnPriorityNo) {
        if (columnPriorityNo != null) {
            switch (columnPriorityNo) {
                case 0:
                    return ColumnPriority.LOW;
                case 1:
                    return ColumnPriority.MEDIUM;
                case 2:
                    return ColumnPriority.HIGH;
            }
        }
        return ColumnPriority.DEFAULT;
    }
    
    /**
     * Matching is on the lower-cased name, so "SUM" and "sum" both give SUM; null or any unlisted
     * name returns null, which callers treat as no default function.
     */
    public static Function getRAZFunction(String reportsFunction) {
        if (reportsFunction != null) {
            String lowerCasedReportsFunction = RAZUtil.convertToLowerCase(reportsFunction);
            switch (lowerCasedReportsFunction) {
                case "groupby":
                    return Function.ACTUAL;
                case "count":
                    return Function.COUNT;
                case "dc":
                    return Function.DISTINCT_COUNT;
                case "sum":
                    return Function.SUM;
                case "max":
                    return Function.MAXIMUM;
                case "min":
                    return Function.MINIMUM;
                case "avg":
                    return Function.AVERAGE;
                case "std":
                    return Function.STANDARD_DEVIATION;
                case "median":
                    return Function.MEDIAN;
                case "stats_mode":
                    return Function.MODE;
                case "var":
                    return Function.VARIANCE;
                case "continuous":
                    return Function.MEASURE;
                case "discrete":
                    return Function.DIMENSION;
                case "geo":
                    return Function.GEO;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Splits on commas without trimming and keeps first-seen order while dropping exact
     * duplicates. For example, "a, b,a" gives "a" and " b"; null gives an empty set.
     */
    public static Set<String> getSynonyms(String synonymSet) {
        if (synonymSet != null) {
            return new LinkedHashSet<>(Arrays.asList(synonymSet.split(",")));

        }
        return new LinkedHashSet<>();
    }

    /**
     * Reports a change when the latest design modification time of the database's tables is
     * strictly newer than lastFetchTime.
     */
    @Override
    public Boolean isDBModified(Long dbId, Long lastFetchTime, HttpServletRequest hsr) {
        try {
            String sql = SQLQueryAPI.getSQLString("ZDBMaxDesignModTimeForTblsInDB", new Object[][]{{"DBID", dbId}});
            Long maxTime = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
            // If the query yields null, unboxing throws, and like any other failure this falls
            // through to returning true, so callers refetch rather than keep a possibly stale
            // model.
            return maxTime > lastFetchTime;
        } catch (Exception ex) {
            Logger.getLogger(ZRNLPDataModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    /**
     * Builds a model limited to the one cluster and extracts it, so only that cluster's rows are
     * queried. Returns null when the build fails or the cluster is absent from the result.
     */
    @Override
    public NLPCluster getCluster(Long dbId, Long clusterID, HttpServletRequest hsr) {
        try {
            ZDBRequest request = new ZDBRequestHttpImpl(hsr);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
            ZRGraphModel zrGraphModel = dbConfig.getGraphModel();
            NLPDataBase nlpDB = getNLPDataModel(dbId, clusterID, hsr);
            if(nlpDB == null) {
                return null;
            }
            return nlpDB.getCluster(clusterID);
        } catch (Exception ex) {
            Logger.getLogger(ZRNLPDataModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Database admins and owners get SharingLevel ALL, everyone else TABLE. The permitted table
     * ids are computed in both cases and passed to the permissions object.
     */
    @Override
    public PermissionsInterface getPermissionDetails(Long dbID, HttpServletRequest request) throws Exception {

        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Boolean isAdminOrOwner = ZRNLPDataModelAPIUtil.isDBAdminOrDBOwner(dbID, req);
        SharingLevel sharingLevel;
        if (isAdminOrOwner) {
            sharingLevel = SharingLevel.ALL;
        } else {
            sharingLevel = SharingLevel.TABLE;
        }

        Set<Long> permittedIDs = getPermittedTables(dbID, req);

        PermissionsInterface permissionsInterface = new PermissionsSASImpl(permittedIDs, sharingLevel, false, true, false);
        return permissionsInterface;
    }

    /**
     *
     * @param dbID
     * @return Returns the TableIds after getting the List of permitted Table
     * Object Ids
     */
    private Set<Long> getPermittedTables(Long dbID, ZDBRequest request) throws Exception {
        // Permitted ids are fetched as table object ids and then translated to graph table ids,
        // the ids the rest of the model uses.
        Set<Long> permittedTableIDs = ZRNLPUtil.getTableIDForTableObjIDs(dbID, request, ZRNLPUtil.getPermittedObjIDS(dbID, request));

        return permittedTableIDs;
    }

    /**
     * Merges plain column synonyms and formula synonyms into one map keyed by column or formula
     * id. Each id gets a HashSet, so duplicates collapse and order is not kept.
     */
    private Map<Long, Set<String>> getSynonymMap(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRNLPGetAllSynonymsInDB", new Object[][]{{"DBID", dbId}});
        ArrayList<Object[]> synonyms = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));

        sql = SQLQueryAPI.getSQLString("ZRNLPGetAllFormulaSynonymsInDB", new Object[][]{{"DBID", dbId}});
        synonyms.addAll(SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId)));

        Map<Long, Set<String>> colIdVsSynonyms = new HashMap<>();
        Iterator<Object[]> ite = synonyms.iterator();

        while (ite.hasNext()) {
            Object[] synonymRow = ite.next();
            Long colId = (Long) synonymRow[0];
            String synonym = (String) synonymRow[1];

            Set<String> synonymList = colIdVsSynonyms.get(colId);
            if (synonymList == null) {
                synonymList = new HashSet<>();
                colIdVsSynonyms.put(colId, synonymList);
            }

            synonymList.add(synonym);
        }

        return colIdVsSynonyms;
    }

    /**
     * Inverts table settings rows into type code to set of table ids; a table with several setting
     * types appears under each of them.
     */
    private Map<Integer, Set<Long>> getTableConfigurationsMap(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRNLPGetAllTableSettings", new Object[][]{{"DBID", dbId}});
        ArrayList<Object[]> tableConfigurations = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));

        Map<Integer, Set<Long>> tableConfigurationsMap = new HashMap<>();
        Iterator<Object[]> ite = tableConfigurations.iterator();

        while (ite.hasNext()) {
            Object[] tblConfigDet = ite.next();
            Long tblId = (Long) tblConfigDet[0];
            Integer type = (Integer) tblConfigDet[1];

            Set<Long> tblDefaultColsMap = tableConfigurationsMap.get(type);

            if (tblDefaultColsMap == null) {
                tblDefaultColsMap = new HashSet<>();
                tableConfigurationsMap.put(type, tblDefaultColsMap);
            }
            tblDefaultColsMap.add(tblId);
        }
        return tableConfigurationsMap;
    }

    /**
     * Translates the stored numeric column type code, passed as a string, into the NLP ColumnType.
     * Some codes share a type, such as "9" and "22" for DATE. Any unlisted code, including an
     * empty string, gives NO_TYPE; a null argument throws inside the string switch.
     */
    private ColumnType getColumnType(String type) {
        switch (type) {
            case "1":
                return ColumnType.PLAIN;
            case "2":
                return ColumnType.MULTI_LINE;
            case "3":
                return ColumnType.EMAIL;
            case "4":
                return ColumnType.NUMBER;
            case "5":
                return ColumnType.POSITIVE_NUMBER;
            case "6":
                return ColumnType.DECIMAL_NUMBER;
            case "7":
                return ColumnType.CURRENCY;
            case "8":
                return ColumnType.PERCENT;
            case "9":
            case "22":
                return ColumnType.DATE;
            case "10":
                return ColumnType.BOOLEAN;
            case "13":
            case "18":
                return ColumnType.AUTO;
            case "19":
                return ColumnType.URL;
            case "21":
            case "23":
                return ColumnType.GEO;
        }
        return ColumnType.NO_TYPE;
    }

    /**
     * Builds table id to map of column id to default type code. The column id comes from index 2
     * when present, otherwise index 3. A repeated column id within a table keeps the type from the
     * last row.
     */
    private Map<Long, Map<Long, Integer>> getDefaultColumnMap(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRNLPAllDeafultColsForDB", new Object[][]{{"DBID", dbId}});
        ArrayList<Object[]> defaultColumns = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));

        Map<Long, Map<Long, Integer>> defaultColMap = new HashMap<>();
        Iterator<Object[]> ite = defaultColumns.iterator();

        while (ite.hasNext()) {
            Object[] defColDet = ite.next();
            Long tblId = (Long) defColDet[0];
            Integer type = (Integer) defColDet[1];

            Long colId;
            if (defColDet[2] == null) {
                colId = (Long) defColDet[3];
            } else {
                colId = (Long) defColDet[2];
            }

            Map<Long, Integer> tblDefaultColsMap = defaultColMap.get(tblId);
            if (tblDefaultColsMap == null) {
                tblDefaultColsMap = new HashMap<>();
                defaultColMap.put(tblId, tblDefaultColsMap);
            }
            tblDefaultColsMap.put(colId, type);
        }
        return defaultColMap;
    }
    /**
     * Groups rows by the table object id at index 67, starting a new group each time the id
     * changes, so rows for one table must arrive contiguously; a table id that reappears later
     * replaces its earlier group. For ids 5, 5, 7 this yields groups for 5 (two rows) and 7 (one
     * row), plus an entry under the starting key 0 holding an empty list.
     */
    private Map<Long, ArrayList<Object[]>> constructViewColsMap(ArrayList<Object[]> viewColsList) {
        Map<Long, ArrayList<Object[]>> viewColsMap = new HashMap<>();
        Long tblObjId = 0L;
        ArrayList<Object[]> viewColsObjArray = new ArrayList<>();
        
        for (Object[] viewCols : viewColsList) {
            
            Long newtblObjId = (Long) viewCols[67];
            if (!Objects.equals(tblObjId, newtblObjId)) {
                viewColsMap.put(tblObjId, viewColsObjArray);
                viewColsObjArray = new ArrayList<>();
                tblObjId = newtblObjId;               
            }
            viewColsObjArray.add(viewCols);
        }
        // The last group is only stored after the loop, since no further id change triggers its
        // put.
        viewColsMap.put(tblObjId, viewColsObjArray);
        return viewColsMap;
    }
    /**
     * Keys each properties row by index 0 and keeps indexes 1 to 3 in that order (synonyms,
     * priority, flag) as read by the builder. A duplicate key keeps the last row.
     */
    private Map<Long, Object[]> constructTablePropMap(List<Object[]> tablePropsList) {
       Map<Long, Object[]> tablePropMap = new HashMap<>();
       for (Object[] tableProp : tablePropsList) {
        long tableId = (Long)tableProp[0];
        Object [] objArr = {tableProp[1],tableProp[2],tableProp[3]};
        tablePropMap.put(tableId, objArr);
       }
       return tablePropMap;
    }
    /**
     * Groups formula rows by the table object id at index 5, keeping query order within each
     * table. The primitive cast requires that id to be non-null.
     */
    private Map<Long, List<Object[]>> constructAggregateColsMap(List<Object[]> allAggregateCols) {
        Map<Long, List<Object[]>> tblObjIdToAggregateCols = new HashMap<>();
        for(Object[] aggregateCol : allAggregateCols) {
            long tblObjId = (long)aggregateCol[5];
            List<Object[]> aggregateColsForObjId = tblObjIdToAggregateCols.get(tblObjId);
            if(aggregateColsForObjId == null) {
                aggregateColsForObjId = new LinkedList<>();
                tblObjIdToAggregateCols.put(tblObjId,  aggregateColsForObjId);
            }
            aggregateColsForObjId.add(aggregateCol);
        }
        return tblObjIdToAggregateCols;
    }
}
