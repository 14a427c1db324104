/*
 * Collects a database's columns by data type and groups them by how their tables relate to a set
 * of input tables, for the NLP layer that maps words to columns. The type lists below choose which
 * column types are fetched. The `getColumnsBasedOnType*` methods turn table object ids into
 * `IDHolder` (cluster, table, column) triples. `getMetaDataInformationFromColID` resolves those
 * triples into `MetaDataInformation` objects. `getAssociatedColumnsByType` and its multi-request
 * variant return a list of column sets whose positions match the `*_IDX` constants, with every
 * column ranked by relational distance. `getAssociatedCols` then merges selected slots in the
 * order given by a priority array.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.nlp.mapper.ZRNLPMapperEngineUtil;
import com.adventnet.zoho.za.rel.ZRRelGraphNode;
import com.adventnet.zoho.za.rel.ZRRelationshipModelGraph;
import com.adventnet.zoho.za.rel.model.internal.TableComparatorString;
import com.zoho.nlp.finder.dbmeta.ColumnType;
import com.zoho.nlp.finder.dbmeta.RankStage;
import com.zoho.nlp.finder.dbmeta.RelationalDistanceRank;
import com.zoho.nlp.finder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.meta.MetaDataInformation;
import com.zoho.nlp.raz.datamodelapi.DataModelAPI;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.trace.raz.NLPTracer;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRNLPRelModelAPIUtil {

    /**
     * The logger is named after `ZRNLPRelModelAPI` rather than this class, so its output appears
     * under that logger name; it is used only for the timing lines of the multi-request method.
     */
    public static final Logger LOGGER = Logger.getLogger(ZRNLPRelModelAPI.class.getName());

    /**
     * Measure types fetched by `getNumericColumns`, `getMeasures` and `getAllNumericColumns`. Each
     * list here is built with a double-brace anonymous `ArrayList` and wrapped with
     * `Collections.unmodifiableList`, so any later `add` or `remove` throws
     * `UnsupportedOperationException`.
     */
    public static final List<Long> NUMERIC_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.CURRENCY);
        add(ZDBUserDefinedTypeAPI.PERCENT);
        add(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER);
        add(ZDBUserDefinedTypeAPI.NUMBER);
        add(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER);
    }});

    /**
     * Single-type list used by `getCurrencyColumns`; currency is also part of
     * `NUMERIC_DATA_TYPES`, so those columns appear in both results.
     */
    public static final List<Long> CURRENCY_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.CURRENCY);
    }});

    /**
     * Normal-priority dimension types; `getTextColumns` and `getDimensions` read from these.
     */
    public static final List<Long> DIMENSION_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.GEO);
        add(ZDBUserDefinedTypeAPI.PLAIN);
    }});

    public static final List<Long> DATE_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.DATE);
    }});
    /**
     * Boolean also appears in `DIMENSION_DATA_TYPE_LOW_PRIORITY`, so boolean columns come back
     * with the low-priority dimensions.
     */
    public static final List<Long> BOOLEAN_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.BOOLEAN);
    }});

    /**
     * Dimension types that are kept apart from normal dimensions and land in the `*_DIM_LP_IDX`
     * slots. Priority arrays place these after every normal dimension slot.
     */
    public static final List<Long> DIMENSION_DATA_TYPE_LOW_PRIORITY = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ViewConfig.PARENT_DIM_COL_TYPE);
        add(ZDBUserDefinedTypeAPI.BOOLEAN);
        add(ZDBUserDefinedTypeAPI.MULTI_LINE);
        add(ZDBUserDefinedTypeAPI.EMAIL);
        add(ZDBUserDefinedTypeAPI.URL);
    }});

    /**
     * Measure types that land in the `*_MEA_LP_IDX` slots. This list includes key, reference and
     * auto-number columns, which are kept out of `NUMERIC_DATA_TYPES`.
     */
    public static final List<Long> MEASURE_DATA_TYPE_LOW_PRIORITY = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ViewConfig.PARENT_MEA_COL_TYPE);
        add(ZDBUserDefinedTypeAPI.FKCOL);
        add(ZDBUserDefinedTypeAPI.REFCOL);
        add(ZDBUserDefinedTypeAPI.RELCOL);
        add(ZDBUserDefinedTypeAPI.AUTO_NUMBER);
    }});

    /**
     * Union of the type lists above. Boolean is added twice, so a loop over this list meets that
     * type twice; a `Set` result absorbs the duplicate ids.
     */
    public static final List<Long> ALL_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.DATE);
        add(ZDBUserDefinedTypeAPI.PLAIN);
        add(ZDBUserDefinedTypeAPI.GEO);
        add(ZDBUserDefinedTypeAPI.CURRENCY);
        add(ZDBUserDefinedTypeAPI.PERCENT);
        add(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER);
        add(ZDBUserDefinedTypeAPI.NUMBER);
        add(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER);
        add(ZDBUserDefinedTypeAPI.BOOLEAN);
        add(ViewConfig.PARENT_DIM_COL_TYPE);
        add(ZDBUserDefinedTypeAPI.BOOLEAN);
        add(ZDBUserDefinedTypeAPI.MULTI_LINE);
        add(ZDBUserDefinedTypeAPI.EMAIL);
        add(ZDBUserDefinedTypeAPI.URL);
        add(ViewConfig.PARENT_MEA_COL_TYPE);
        add(ZDBUserDefinedTypeAPI.FKCOL);
        add(ZDBUserDefinedTypeAPI.REFCOL);
        add(ZDBUserDefinedTypeAPI.RELCOL);
        add(ZDBUserDefinedTypeAPI.AUTO_NUMBER);

    }});

    /**
     * Differs from `NUMERIC_DATA_TYPES` only by also holding `AUTO_NUMBER`.
     */
    public static final List<Long> ALL_NUMERIC_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.CURRENCY);
        add(ZDBUserDefinedTypeAPI.PERCENT);
        add(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER);
        add(ZDBUserDefinedTypeAPI.NUMBER);
        add(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER);
        add(ZDBUserDefinedTypeAPI.AUTO_NUMBER);
    }});

    /**
     * Extends `DIMENSION_DATA_TYPES` with the boolean, multi-line, email and URL types that are
     * otherwise treated as low priority.
     */
    public static final List<Long> ALL_DIMENSION_DATA_TYPES = Collections.unmodifiableList(new ArrayList<Long>() {{
        add(ZDBUserDefinedTypeAPI.GEO);
        add(ZDBUserDefinedTypeAPI.PLAIN);
        add(ZDBUserDefinedTypeAPI.BOOLEAN);
        add(ZDBUserDefinedTypeAPI.MULTI_LINE);
        add(ZDBUserDefinedTypeAPI.EMAIL);
        add(ZDBUserDefinedTypeAPI.URL);
    }});

    /**
     * Database-wide form: with no base table, every table in the graph model is scanned, subject
     * to the permission check in `getColumnsBasedOnTypeDB`.
     */
    public static List<IDHolder> getAllNumericColumns(Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(NUMERIC_DATA_TYPES, zdbid, zdbRequest);
    }

    public static List<IDHolder> getAllTextColumns(Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(DIMENSION_DATA_TYPES, zdbid, zdbRequest);
    }

    public static List<IDHolder> getAllDateColumn(Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(DATE_DATA_TYPES, zdbid, zdbRequest);
    }

    public static List<IDHolder> getAllLowPriorityDimnsionCols(Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(DIMENSION_DATA_TYPE_LOW_PRIORITY, zdbid, zdbRequest);
    }

    /**
     * Base-table form: only tables in the same graph cluster as `baseTblObjId` are scanned.
     */
    public static List<IDHolder> getAllNumericColumns(Long baseTblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(NUMERIC_DATA_TYPES, baseTblObjId, zdbid, zdbRequest);
    }

    public static List<IDHolder> getAllTextColumns(Long baseTblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(DIMENSION_DATA_TYPES, baseTblObjId, zdbid, zdbRequest);
    }

    public static List<IDHolder> getAllDateColumn(Long baseTblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(DATE_DATA_TYPES, baseTblObjId, zdbid, zdbRequest);
    }

    public static List<IDHolder> getAllLowPriorityDimnsionCols(Long baseTblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(DIMENSION_DATA_TYPE_LOW_PRIORITY, baseTblObjId, zdbid, zdbRequest);
    }

    /**
     * `viewId` is used as the table object id. Columns already in `existingColIds` are removed
     * before the ids are resolved to metadata.
     */
    public static Set<MetaDataInformation> getNumericColumns(Long viewId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, NUMERIC_DATA_TYPES, zdbid, existingColIds, zdbRequest), zdbid, zdbRequest);
    }

    /**
     * Same as the overload above but keeps every numeric column, including any the caller has
     * already chosen.
     */
    public static Set<MetaDataInformation> getNumericColumns(Long viewId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, NUMERIC_DATA_TYPES, zdbid, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getCurrencyColumns(Long viewId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, CURRENCY_DATA_TYPES, zdbid, zdbRequest), zdbid, zdbRequest);
    }

    /**
     * Low-priority measures across the whole database, gathered as bare `IDHolder` triples without
     * resolving metadata.
     */
    public static List<IDHolder> getAllLowPriorityMeasureCols(Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(MEASURE_DATA_TYPE_LOW_PRIORITY, zdbid, zdbRequest);
    }

    public static List<IDHolder> getAllLowPriorityMeasureCols(Long baseTblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(MEASURE_DATA_TYPE_LOW_PRIORITY, baseTblObjId, zdbid, zdbRequest);
    }

    /**
     * Text here means the types in `DIMENSION_DATA_TYPES`, that is geo and plain; chosen columns
     * in `existingColIds` are excluded.
     */
    public static Set<MetaDataInformation> getTextColumns(Long viewId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, DIMENSION_DATA_TYPES, zdbid, existingColIds, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getTextColumns(Long viewId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, DIMENSION_DATA_TYPES, zdbid, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getDateColumn(Long viewId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, DATE_DATA_TYPES, zdbid, existingColIds, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getDateColumn(Long viewId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, DATE_DATA_TYPES, zdbid, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getLowPriorityDimnsionCols(Long viewId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, DIMENSION_DATA_TYPE_LOW_PRIORITY, zdbid, existingColIds, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getLowPriorityDimnsionCols(Long viewId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, DIMENSION_DATA_TYPE_LOW_PRIORITY, zdbid, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getLowPriorityMeasureCols(Long viewId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, MEASURE_DATA_TYPE_LOW_PRIORITY, zdbid, existingColIds, zdbRequest), zdbid, zdbRequest);
    }

    public static Set<MetaDataInformation> getLowPriorityMeasureCols(Long viewId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getMetaDataInformationFromColID(getColumnsBasedOnType(viewId, MEASURE_DATA_TYPE_LOW_PRIORITY, zdbid, zdbRequest), zdbid, zdbRequest);
    }

    /**
     * Passes a null base table, which selects the all-tables branch below.
     */
    public static List<IDHolder> getColumnsBasedOnTypeDB(List<Long> colTypes, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(colTypes, null, zdbid, zdbRequest);
    }

    /**
     * The result list keeps the iteration order of the table-id set. Within one table the ids come
     * from a `HashSet`, so their order there is not fixed. Both lookups are timed with
     * `System.nanoTime` and reported to `NLPTracer` as nanosecond durations.
     */
    public static List<IDHolder> getColumnsBasedOnTypeDB(List<Long> colTypes, Long baseTableObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        Long startGraphTime = System.nanoTime();
        // The graph model comes from the cached `DBConfig` for `zdbid` and is shared by both
        // branches of the table-id lookup.
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(zdbid, zdbRequest).getGraphModel();
        Long endGraphTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("Graph model loading Time", endGraphTime - startGraphTime);
        Set<Long> tblObjIdSet;
        Long startTime = System.nanoTime();
        // A null base table widens the scan from one cluster to every table in the model.
        if (baseTableObjId == null) {
            tblObjIdSet = ZRGraphUtil.getAllTableObjIds(graphModel);
        } else {
            tblObjIdSet = ZRGraphUtil.getTableObjIdsInSameCluster(baseTableObjId, graphModel);
        }
        Long endTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("Getting table IDS", endTime - startTime);
        Iterator<Long> tblIte = tblObjIdSet.iterator();
        List<IDHolder> columns = new ArrayList<IDHolder>();
        while (tblIte.hasNext()) {
            Long tblObjId = tblIte.next();
            // Tables the requesting user may not view are skipped entirely, so their columns never
            // reach NLP matching.
            if (ZRNLPDataModelAPIUtil.hasViewPermission(tblObjId, zdbid, zdbRequest)) {
                columns.addAll(getColumnsBasedOnType(tblObjId, colTypes, zdbid, zdbRequest));
            }
        }
        return columns;
    }

    /**
     * Set-returning form that also drops already-chosen columns; it delegates with a null base
     * table.
     */
    public static Set<IDHolder> getColumnsBasedOnTypeDB(List<Long> colTypes, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getColumnsBasedOnTypeDB(colTypes, null, zdbid, existingColIds, zdbRequest);
    }

    /**
     * Works like the list-returning version but passes `existingColIds` down, so chosen columns
     * are removed per table, and results merge into a `HashSet`. It does not report timings.
     */
    @Deprecated
    public static Set<IDHolder> getColumnsBasedOnTypeDB(List<Long> colTypes, Long baseTableObjId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(zdbid, zdbRequest).getGraphModel();
        Long tableID = ZRGraphUtil.getTableIdByTableObjId(graphModel, baseTableObjId);
        Long clusterID = 0L + ZRGraphUtil.getClusterIdByTableId(graphModel, tableID).intValue();
        Set<Long> tblObjIdSet;
        // As in the list version, null means every table and a value means the base table's
        // cluster.
        if (baseTableObjId == null) {
            tblObjIdSet = ZRGraphUtil.getAllTableObjIds(graphModel);
        } else {
            tblObjIdSet = ZRGraphUtil.getTableObjIdsInSameCluster(baseTableObjId, graphModel);
        }
        Iterator<Long> tblIte = tblObjIdSet.iterator();
        Set<IDHolder> columns = new HashSet<IDHolder>();
        while (tblIte.hasNext()) {
            Long tblObjId = tblIte.next();
            if (ZRNLPDataModelAPIUtil.hasViewPermission(tblObjId, zdbid, zdbRequest)) {
                columns.addAll(getColumnsBasedOnType(tblObjId, colTypes, zdbid, existingColIds, zdbRequest));
            }
        }
        return columns;
    }

    @Deprecated
    public static Set<IDHolder> getColumnsBasedOnType(Long tblObjId, List<Long> colTypes, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        Long startTime = System.nanoTime();
        List<Long> cols;
        Set<IDHolder> columns = new HashSet<IDHolder>();
        // `ViewConfig` supplies both the graph model and the per-type column lists used below.
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, zdbRequest);
        ZRGraphModel graphModel = vc.getGraphModel(zdbRequest);
        Long tableID = ZRGraphUtil.getTableIdByTableObjId(graphModel, tblObjId);
        // The cluster id object is converted to `Long` through its `int` value; for example a
        // cluster id of 3 becomes 3L.
        Long clusterID = 0L + ZRGraphUtil.getClusterIdByTableId(graphModel, tableID).intValue();
        Iterator<Long> colTypeIte = colTypes.iterator();
        while (colTypeIte.hasNext()) {
            cols = vc.getAllColIDsOfType(colTypeIte.next(), zdbRequest);
            // A type the table does not use yields null here and adds nothing.
            if (cols != null) {
                for (Long columnID : cols) {                    
                    columns.add(new IDHolder(clusterID, tableID, columnID));
                }
            }
        }
        // Subtraction happens after all types are gathered, so an existing column is removed
        // whichever type list produced it.
        columns.removeAll(existingColIds);
        Long endTime = System.nanoTime();                
        return columns;
    }

    @Deprecated
    public static Set<IDHolder> getColumnsBasedOnType(Long tblObjId, List<Long> colTypes, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        Set<IDHolder> columns = new HashSet<IDHolder>();
        List<Long> cols;
        Long startViewConfigTime = System.nanoTime();
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, zdbRequest);
        ZRGraphModel graphModel = vc.getGraphModel(zdbRequest);
        Long tableID = ZRGraphUtil.getTableIdByTableObjId(graphModel, tblObjId);
        // This is the same int-based conversion of the cluster id as in the excluding overload, so
        // triples from both methods compare equal.
        Long clusterID = 0L + ZRGraphUtil.getClusterIdByTableId(graphModel, tableID).intValue();
        Long endViewConfigTime = System.nanoTime();
        NLPTracer.updatedModuleTimeLog("View config", endViewConfigTime - startViewConfigTime);
        Iterator<Long> colTypeIte = colTypes.iterator();
        while (colTypeIte.hasNext()) {            
            // The outer loop follows the order of `colTypes`, but a `HashSet` result does not keep
            // that order.
            cols = vc.getAllColIDsOfType(colTypeIte.next(), zdbRequest);
            if (cols != null) {
                for (Long columnID : cols) {                    
                    columns.add(new IDHolder(clusterID, tableID, columnID));
                }
            }
        }
        return columns;
    }

    /**
     * Defaults to including date columns, so dimensions here are text plus date.
     */
    public static Set<MetaDataInformation> getDimensions(Long tblObjId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getDimensions(tblObjId, false, zdbid, existingColIds, zdbRequest);
    }

    public static Set<MetaDataInformation> getDimensions(Long tblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getDimensions(tblObjId, false, zdbid, zdbRequest);
    }

    /**
     * Text columns are added before date columns into a `LinkedHashSet`. Text columns therefore
     * come first when the set is iterated, while order inside each group follows the resolved
     * `HashSet`. When `withoutDateCols` is true, date columns are left out so that callers can
     * file them into a separate date slot.
     */
    public static Set<MetaDataInformation> getDimensions(Long tblObjId, boolean withoutDateCols, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        Set<MetaDataInformation> colDetList = new LinkedHashSet<MetaDataInformation>();
        colDetList.addAll(getTextColumns(tblObjId, zdbid, zdbRequest));
        if (!withoutDateCols) {
            colDetList.addAll(getDateColumn(tblObjId, zdbid, zdbRequest));
        }
        return colDetList;
    }

    /**
     * Same as the overload above, but columns in `existingColIds` are removed from both the text
     * and date lookups.
     */
    public static Set<MetaDataInformation> getDimensions(Long tblObjId, boolean withoutDateCols, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        Set<MetaDataInformation> colDetList = new LinkedHashSet<MetaDataInformation>();
        colDetList.addAll(getTextColumns(tblObjId, zdbid, existingColIds, zdbRequest));
        if (!withoutDateCols) {
            colDetList.addAll(getDateColumn(tblObjId, zdbid, existingColIds, zdbRequest));
        }
        return colDetList;
    }

    /**
     * Measures are only the `NUMERIC_DATA_TYPES` columns; low-priority measures are fetched
     * separately.
     */
    public static Set<MetaDataInformation> getMeasures(Long tblObjId, Long zdbid, Set<IDHolder> existingColIds, ZDBRequest zdbRequest) throws Exception {
        return getNumericColumns(tblObjId, zdbid, existingColIds, zdbRequest);
    }

    public static Set<MetaDataInformation> getMeasures(Long tblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        return getNumericColumns(tblObjId, zdbid, zdbRequest);
    }
    //Order - baseDimLocs, baseMeaLocs, baseDimLocsLowPriority, baseMeaLocsLowPriority,
//					  parDimLocs, parMeaLocs, parDimLocsLowPriority, parMeaLocsLowPriority,
//					  childDimLocs, childMeaLocs, childDimLocsLowPriority, childMeaLocsLowPriority,
//                                          baseDateLoc, parDateLoc, childDateLoc
    public final static int BASE_DIM_IDX = 0;
    public final static int BASE_MEA_IDX = 1;
    public final static int BASE_DIM_LP_IDX = 2;
    public final static int BASE_MEA_LP_IDX = 3;
    public final static int PAR_DIM_IDX = 4;
    public final static int PAR_MEA_IDX = 5;
    public final static int PAR_DIM_LP_IDX = 6;
    public final static int PAR_MEA_LP_IDX = 7;
    public final static int CHILD_DIM_IDX = 8;
    public final static int CHILD_MEA_IDX = 9;
    public final static int CHILD_DIM_LP_IDX = 10;
    public final static int CHILD_MEA_LP_IDX = 11;
    public final static int BASE_DATE_IDX = 12;
    public final static int PAR_DATE_IDX = 13;
    public final static int CHILD_DATE_IDX = 14;

    /**
     * Slots 15–17 hold the caller's own columns, split by kind after the 0–14 slots are filled.
     */
    public final static int EXISTING_DIM_IDX = 15;
    public final static int EXISTING_MEA_IDX = 16;
    public final static int EXISTING_DATE_IDX = 17;

    /**
     * Slots 18–23 are filled only by `getAssociatedColumnsByTypeForMultipleReqs`;
     * `getAssociatedColumnsByType` returns 18 sets, indices 0 through 17.
     */
    public final static int BASE_DIM_FIL_IDX = 18;
    public final static int BASE_MEA_FIL_IDX = 19;
    public final static int BASE_DIM_LP_FIL_IDX = 20;
    public final static int BASE_MEA_LP_FIL_IDX = 21;
    public final static int PAR_DIM_FIL_IDX = 22;
    public final static int CHILD_DIM_FIL_IDX = 23;


    /**
     * Short priority lists of slot indices: dimensions and string filters look at base then parent
     * tables, measures and numeric filters at base then child tables, and date filters at base
     * then parent date slots.
     */
    public final static int[] BEST_ASSO_DIM_PRIORITY = {BASE_DIM_IDX, PAR_DIM_IDX};
    public final static int[] BEST_ASSO_MEA_PRIORITY = {BASE_MEA_IDX, CHILD_MEA_IDX};  //measure value exists in child and base
    public final static int[] BEST_ASSO_NUM_FILTER_PRIORITY = {BASE_MEA_IDX, CHILD_MEA_IDX};  //measure value exists in child and base
    public final static int[] BEST_ASSO_STR_FILTER_PRIORITY = {BASE_DIM_IDX, PAR_DIM_IDX};
    public final static int[] BEST_ASSO_DATE_FILTER_PRIORITY = {BASE_DATE_IDX, PAR_DATE_IDX};

    /**
     * Records each input column as an `IDHolder` triple so that it is excluded from every lookup,
     * and collects the distinct table names that form the base group. Returns null when `columns`
     * is null or empty. The per-table map built here is not passed to the delegate.
     */
    public static List<Set<MetaDataInformation>> getAssociatedColumnsByType(MetaDataInformation[] columns, boolean isFilterRequest, Long zdbid, ZDBRequest zdbRequest) throws Exception {

        if (columns != null && columns.length >= 1) {

            Set<String> tblNameList = new HashSet<String>();

            Map<String, Set<MetaDataInformation>> inputColumnMetaDataInformations = new HashMap<String, Set<MetaDataInformation>>();
            Set<IDHolder> existingColIds = new HashSet<IDHolder>();
            for (int i = 0; i < columns.length; i++) {
                String tblName = columns[i].getTableName();
                Long colId = columns[i].getColumnID();
                // The triple uses the column's own cluster and table ids, matching the triples
                // built in `getColumnsBasedOnType`, so `removeAll` can find them.
                existingColIds.add(new IDHolder(columns[i].getClusterID(),columns[i].getTableID(),colId));
                tblNameList.add(tblName);
                Set<MetaDataInformation> colSet = inputColumnMetaDataInformations.get(tblName);
                if (colSet == null) {
                    colSet = new LinkedHashSet<MetaDataInformation>();
                    inputColumnMetaDataInformations.put(tblName, colSet);
                }
                colSet.add(columns[i]);
            }
            // Because `tblNameList` is a set, several input columns from one table give a single
            // base table.
            return getAssociatedColumnsByType(existingColIds, tblNameList, isFilterRequest, zdbid, zdbRequest);
        } else {
            return null;
        }

    }

    /**
     * Starts from one table with nothing excluded and no filter mode, so date columns are grouped
     * with dimensions and the date and existing slots come back empty.
     */
    public static List<Set<MetaDataInformation>> getAssociatedColumnsByType(Long baseTblObjId, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        Set<String> tblNameList = new HashSet<String>();
        // The table-details map is keyed by table object id, and element 0 of its array value is
        // cast to the table name; a missing key makes this line throw.
        String tableName = (String) ZRGraphUtil.getTableDetByTableObjId(zdbid, zdbRequest).get(baseTblObjId)[0];
        tblNameList.add(tableName);
        return getAssociatedColumnsByType(new HashSet(), tblNameList, false, zdbid, zdbRequest);
    }

    /**
     * Builds the fixed-position list described at the index constants. It works from the base
     * tables named in `tblNameList`, the parent tables returned by `getParentTablesByLevels` and
     * the child tables returned by `getChildTablesByLevels`. Every lookup excludes
     * `existingColIds`. In filter mode, dates are kept out of dimensions and gathered into slots
     * 12–14; otherwise those slots stay empty and dates sit with dimensions. Each returned column
     * then gets a relational-distance rank.
     */
    public static List<Set<MetaDataInformation>> getAssociatedColumnsByType(Set<IDHolder> existingColIds, Set<String> tblNameList, boolean isFilterRequest, Long zdbid, ZDBRequest zdbRequest) throws Exception {

        Set<MetaDataInformation> baseDimLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> baseMeaLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> baseDimLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> baseMeaLocsLowPriority = new LinkedHashSet<MetaDataInformation>();

        Set<MetaDataInformation> parDimLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> parMeaLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> parDimLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> parMeaLocsLowPriority = new LinkedHashSet<MetaDataInformation>();

        Set<MetaDataInformation> childDimLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> childMeaLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> childDimLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> childMeaLocsLowPriority = new LinkedHashSet<MetaDataInformation>();

        Set<MetaDataInformation> baseDateLoc = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> parDateLoc = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> childDateLoc = new LinkedHashSet<MetaDataInformation>();

        // The relationship graph from the cached `DBConfig` supplies the base, parent and child
        // table nodes below.
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(zdbid, zdbRequest);
        ZRRelationshipModelGraph relModel = dbConfig.getRelModelGraph();
        Map<String, Set<String>> tablematchedNodeMap = new HashMap<String, Set<String>>();

        // Names are copied to a list and sorted with `TableComparatorString` using the
        // relationship graph, so node lookup follows a set order rather than `HashSet` order.
        List<String> microCluster = new ArrayList<String>(tblNameList);
        Collections.sort(microCluster, new TableComparatorString(relModel));
        // Each node's object id is then used as the table object id for every column lookup.
        List<ZRRelGraphNode> baseNodes = relModel.getNodeListFromTblNames(microCluster, zdbRequest);
        Iterator<ZRRelGraphNode> baseNodeIte = baseNodes.iterator();
        while (baseNodeIte.hasNext()) {
            ZRRelGraphNode node = baseNodeIte.next();
            Long viewId = node.getObjId();

            // All four lookups run per base table and are merged into the base slots, so columns
            // from several base tables pool together.
            Set<MetaDataInformation> dimLocsLowPriority = getLowPriorityDimnsionCols(viewId, zdbid, existingColIds, zdbRequest);
            Set<MetaDataInformation> meaLocs = getMeasures(viewId, zdbid, existingColIds, zdbRequest);
            Set<MetaDataInformation> meaLocsLowPriority = getLowPriorityMeasureCols(viewId, zdbid, existingColIds, zdbRequest);
            Set<MetaDataInformation> dimLocs;
            // Filter requests split date columns out of the dimensions so that date filters can
            // pick from their own slot.
            if (!isFilterRequest) {
                dimLocs = getDimensions(viewId, zdbid, existingColIds, zdbRequest);
            } else {
                dimLocs = getDimensions(viewId, true, zdbid, existingColIds, zdbRequest);
                baseDateLoc.addAll(getDateColumn(viewId, zdbid, existingColIds, zdbRequest));
            }
            baseDimLocs.addAll(dimLocs);
            baseMeaLocs.addAll(meaLocs);
            baseDimLocsLowPriority.addAll(dimLocsLowPriority);
            baseMeaLocsLowPriority.addAll(meaLocsLowPriority);
        }

        // Parent tables get the same grouping as base tables, with results pooled into the `par*`
        // slots.
        List<ZRRelGraphNode> parNodes = relModel.getParentTablesByLevels(microCluster, zdbRequest);
        Iterator<ZRRelGraphNode> parNodeIte = parNodes.iterator();
        while (parNodeIte.hasNext()) {
            ZRRelGraphNode node = parNodeIte.next();
            Long viewId = node.getObjId();
            if (!isFilterRequest) {
                parDimLocs.addAll(getDimensions(viewId, zdbid, existingColIds, zdbRequest));
            } else {
                parDimLocs.addAll(getDimensions(viewId, true, zdbid, existingColIds, zdbRequest));
                parDateLoc.addAll(getDateColumn(viewId, zdbid, existingColIds, zdbRequest));
            }

            parMeaLocs.addAll(getMeasures(viewId, zdbid, existingColIds, zdbRequest));
            parDimLocsLowPriority.addAll(getLowPriorityDimnsionCols(viewId, zdbid, existingColIds, zdbRequest));
            parMeaLocsLowPriority.addAll(getLowPriorityMeasureCols(viewId, zdbid, existingColIds, zdbRequest));
        }

        // Child tables fill the `child*` slots the same way.
        List<ZRRelGraphNode> childNodes = relModel.getChildTablesByLevels(microCluster, zdbRequest);
        Iterator<ZRRelGraphNode> childNodeIte = childNodes.iterator();
        while (childNodeIte.hasNext()) {
            ZRRelGraphNode node = childNodeIte.next();
            Long viewId = node.getObjId();
            if (!isFilterRequest) {
                childDimLocs.addAll(getDimensions(viewId, zdbid, existingColIds, zdbRequest));
            } else {
                childDimLocs.addAll(getDimensions(viewId, true, zdbid, existingColIds, zdbRequest));
                childDateLoc.addAll(getDateColumn(viewId, zdbid, existingColIds, zdbRequest));
            }
            childMeaLocs.addAll(getMeasures(viewId, zdbid, existingColIds, zdbRequest));
            childDimLocsLowPriority.addAll(getLowPriorityDimnsionCols(viewId, zdbid, existingColIds, zdbRequest));
            childMeaLocsLowPriority.addAll(getLowPriorityMeasureCols(viewId, zdbid, existingColIds, zdbRequest));
        }

        // The order of these `add` calls defines indices 0–14 and must stay in step with the
        // `*_IDX` constants and every priority array.
        List<Set<MetaDataInformation>> colsByType = new ArrayList<Set<MetaDataInformation>>();

        colsByType.add(baseDimLocs);
        colsByType.add(baseMeaLocs);
        colsByType.add(baseDimLocsLowPriority);
        colsByType.add(baseMeaLocsLowPriority);

        colsByType.add(parDimLocs);
        colsByType.add(parMeaLocs);
        colsByType.add(parDimLocsLowPriority);
        colsByType.add(parMeaLocsLowPriority);

        colsByType.add(childDimLocs);
        colsByType.add(childMeaLocs);
        colsByType.add(childDimLocsLowPriority);
        colsByType.add(childMeaLocsLowPriority);

        colsByType.add(baseDateLoc);
        colsByType.add(parDateLoc);
        colsByType.add(childDateLoc);

        Set<MetaDataInformation> existingDimLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> existingMeaLocs = new LinkedHashSet<MetaDataInformation>();
        Set<MetaDataInformation> existingDateLocs = new LinkedHashSet<MetaDataInformation>();

        // The existing triples are resolved back to metadata so they can be sorted into dimension,
        // measure and date slots; a copy of the set is passed.
        Set<MetaDataInformation> existingMetaDataInformation = getMetaDataInformationFromColID(new HashSet<IDHolder>(existingColIds), zdbid, zdbRequest);

        Iterator<MetaDataInformation> existingColIte = existingMetaDataInformation.iterator();
        while (existingColIte.hasNext()) {
            MetaDataInformation c = existingColIte.next();
            ColumnType cType = c.getColumnType();
            // Date is checked first, so a type in both the date and dimension sets of
            // `RAZConstants` is filed as date; types in none of the three sets are dropped.
            if (RAZConstants.DATE_TYPE_SET.contains(cType)) {
                existingDateLocs.add(c);
            } else if (RAZConstants.DIMENSION_TYPE_SET.contains(cType)) {
                existingDimLocs.add(c);
            } else if (RAZConstants.MEASURE_TYPE_SET.contains(cType)) {
                existingMeaLocs.add(c);
            }
        }

        // At this point the list holds 15 entries, so inserting at index 15 appends. Each
        // following index equals the new size, so these three calls must run in this order.
        colsByType.add(EXISTING_DIM_IDX, existingDimLocs);
        colsByType.add(EXISTING_MEA_IDX, existingMeaLocs);
        colsByType.add(EXISTING_DATE_IDX, existingDateLocs);

        // Every column in every slot, including the existing ones, is ranked by the relational
        // distance of the base tables plus that column's table. For example, a base set {A} and a
        // column of table B give the distance for {A, B}. A column of A gives the distance for
        // {A}.
        Iterator<Set<MetaDataInformation>> colSetIte = colsByType.iterator();
        while (colSetIte.hasNext()) {
            Set<MetaDataInformation> colSet = colSetIte.next();
            Iterator<MetaDataInformation> colIte = colSet.iterator();
            while (colIte.hasNext()) {
                MetaDataInformation c = colIte.next();
                // A fresh set is built per column, so adding the column's table does not leak into
                // the next column's computation.
                Set<String> currTblNameList = new HashSet<String>() ;
                currTblNameList.addAll(tblNameList);
                currTblNameList.add(c.getTableName());
                c.updateRank(RankStage.RelationalDistance,new RelationalDistanceRank( ZRNLPMapperEngineUtil.getRelDistance(currTblNameList,zdbid,zdbRequest)));
            }
        }

        return colsByType;

    }

    /**
     * Removes from `baseSet` every column also in `alreadyPresentLocs`; for example base {a, b, c}
     * and present {b} leave base {a, c}. An empty `alreadyPresentLocs` returns at once, and the
     * second `removeAll` runs only when the first one changed `baseSet`.
     */
    public static void removeAlreadyPresentColumns(Set<MetaDataInformation> baseSet, Set<MetaDataInformation> alreadyPresentLocs) {
        if (alreadyPresentLocs.size() < 1) {
            return;
        }
        boolean modified = baseSet.removeAll(alreadyPresentLocs);
        if (modified) {
            alreadyPresentLocs.removeAll(baseSet);
        }

    }
    /**
     * Full priority arrays used by `getAssociatedCols`: for dimensions, normal base, parent and
     * child slots come before the low-priority ones. Measures prefer child slots over parent
     * slots.
     */
    public final static int[] ASSO_DIM_PRIORITY = {BASE_DIM_IDX, PAR_DIM_IDX, CHILD_DIM_IDX, BASE_DIM_LP_IDX, PAR_DIM_LP_IDX, CHILD_DIM_LP_IDX};
    public final static int[] ASSO_MEA_PRIORITY = {BASE_MEA_IDX, CHILD_MEA_IDX, PAR_MEA_IDX, BASE_MEA_LP_IDX, CHILD_MEA_LP_IDX, PAR_MEA_LP_IDX};
    /**
     * Filter variants end with the matching existing slot, so the caller's own columns come after
     * every associated column.
     */
    public final static int[] ASSO_NUM_FILTER_PRIORITY = {BASE_MEA_IDX, CHILD_MEA_IDX, PAR_MEA_IDX, BASE_MEA_LP_IDX, CHILD_MEA_LP_IDX, PAR_MEA_LP_IDX, EXISTING_MEA_IDX};
    public final static int[] ASSO_STR_FILTER_PRIORITY = {BASE_DIM_IDX, PAR_DIM_IDX, CHILD_DIM_IDX, BASE_DIM_LP_IDX, PAR_DIM_LP_IDX, CHILD_DIM_LP_IDX, EXISTING_DIM_IDX};
    public final static int[] ASSO_DATE_FILTER_PRIORITY = {BASE_DATE_IDX, PAR_DATE_IDX, CHILD_DATE_IDX, EXISTING_DATE_IDX};
    /**
     * The first four entries point at filter slots 18, 22, 23 and 20, which exist only in the
     * 24-slot list from the multi-request method. The last two entries are the normal parent and
     * child low-priority dimension slots.
     */
    public final static int[] ASSO_DIM_FIL_PRIORITY = {BASE_DIM_FIL_IDX,PAR_DIM_FIL_IDX,CHILD_DIM_FIL_IDX,BASE_DIM_LP_FIL_IDX,PAR_DIM_LP_IDX, CHILD_DIM_LP_IDX};//take dimensions of parent and child tables and low priority colss
    public final static int[] ASSO_MEA_FIL_PRIORITY = {BASE_MEA_FIL_IDX, CHILD_MEA_IDX, PAR_MEA_IDX, BASE_MEA_LP_IDX, CHILD_MEA_LP_IDX, PAR_MEA_LP_IDX};

    
    /**
     * Concatenates the chosen slots in priority order into a `LinkedHashSet`, so a column seen in
     * an earlier slot keeps that position and later repeats are dropped. For example, with
     * `BEST_ASSO_MEA_PRIORITY` all base measures come first, followed by child measures not
     * already listed. Null or empty `columns` makes the grouping return null, and the first `get`
     * call then fails.
     */
    public static List<MetaDataInformation> getAssociatedCols(MetaDataInformation[] columns, int[] idxPriorityOrder, boolean isFilterRequest, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        List<Set<MetaDataInformation>> colsByType = getAssociatedColumnsByType(columns, isFilterRequest, zdbid, zdbRequest);
        Set<MetaDataInformation> prioritizedMetaDataInformationList = new LinkedHashSet<MetaDataInformation>();
        // Each index must be below the size of the grouped list, which is 18 here.
        for (int i = 0; i < idxPriorityOrder.length; i++) {
            prioritizedMetaDataInformationList.addAll(colsByType.get(idxPriorityOrder[i]));
        }
        // The set is copied into a list so callers get indexed access in the priority order.
        List<MetaDataInformation> associatedCols = new ArrayList<MetaDataInformation>();
        associatedCols.addAll(prioritizedMetaDataInformationList);
        return associatedCols;
    }

    /**
     * Same priority merge, starting from a single base table with nothing excluded and no filter
     * mode.
     */
    public static List<MetaDataInformation> getAssociatedCols(Long baseTblObjId, int[] idxPriorityOrder, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        List<Set<MetaDataInformation>> colsByType = getAssociatedColumnsByType(baseTblObjId, zdbid, zdbRequest);
        Set<MetaDataInformation> prioritizedMetaDataInformationList = new LinkedHashSet<MetaDataInformation>();
        for (int i = 0; i < idxPriorityOrder.length; i++) {
            prioritizedMetaDataInformationList.addAll(colsByType.get(idxPriorityOrder[i]));
        }
        List<MetaDataInformation> associatedCols = new ArrayList<MetaDataInformation>();
        associatedCols.addAll(prioritizedMetaDataInformationList);
        return associatedCols;
    }

    /**
     * Asks `DataModelAPI.getMetaCandidates` to turn triples into metadata objects and wraps the
     * array in a `HashSet`, so the result has no set order.
     */
    public static Set<MetaDataInformation> getMetaDataInformationFromColID(Set<IDHolder> colDetArray, Long zdbid, ZDBRequest zdbRequest) throws Exception {

        // `zdbRequest` must be a `ZDBRequestHttpImpl`, because its `request` field is read after a
        // cast; any other implementation throws `ClassCastException` here.
        return new HashSet<MetaDataInformation>(Arrays.asList(DataModelAPI.getMetaCandidates(colDetArray, zdbid, null, ((ZDBRequestHttpImpl) zdbRequest).request)));
    }

    /**
     * Builds the normal 0–14 slots, the existing slots 15–17 and the filter slots 18–23 in a
     * single pass, so both normal and filter requests can be served from one result. Returns null
     * for a null or empty array, and logs the total time in milliseconds.
     */
    public static List<Set<MetaDataInformation>> getAssociatedColumnsByTypeForMultipleReqs(MetaDataInformation[] columns, Long zdbid, ZDBRequest zdbRequest) throws Exception {
        long startTime = System.nanoTime();
        // The base table names and excluded triples are gathered exactly as in
        // `getAssociatedColumnsByType`.
        if (columns != null && columns.length >= 1) {
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(zdbid, zdbRequest);
            Set<String> tblNameList = new HashSet<String>();
            ZRRelationshipModelGraph relModel = dbConfig.getRelModelGraph();
            Map<String, Set<MetaDataInformation>> inputMetaDataInformation = new HashMap<String, Set<MetaDataInformation>>();
            Set<IDHolder> existingColIds = new HashSet<IDHolder>();
            for (int i = 0; i < columns.length; i++) {
                String tblName = columns[i].getTableName();
                Long colId = columns[i].getColumnID();
                existingColIds.add(new IDHolder(columns[i].getClusterID(),columns[i].getTableID(),colId));
                tblNameList.add(tblName);
                Set<MetaDataInformation> colSet = inputMetaDataInformation.get(tblName);
                if (colSet == null) {
                    colSet = new LinkedHashSet<MetaDataInformation>();
                    inputMetaDataInformation.put(tblName, colSet);
                }
                colSet.add(columns[i]);
            }

            // Each `ForFilter` set is stored at one of the `*_FIL_IDX` slots 18–23.
            Set<MetaDataInformation> baseDimLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> baseMeaLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> baseDimLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> baseMeaLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> baseDimLocsForFilter = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> baseMeaLocsForFilter = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> baseDimLocsLowPriorityForFilter = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> baseMeaLocsLowPriorityForFilter = new LinkedHashSet<MetaDataInformation>();

            Set<MetaDataInformation> parDimLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> parMeaLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> parDimLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> parMeaLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> parDimLocsForFilter = new LinkedHashSet<MetaDataInformation>();
            
            Set<MetaDataInformation> childDimLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> childMeaLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> childDimLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> childMeaLocsLowPriority = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> childDimLocsForFilter = new LinkedHashSet<MetaDataInformation>();

            Set<MetaDataInformation> baseDateLoc = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> parDateLoc = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> childDateLoc = new LinkedHashSet<MetaDataInformation>();

            List<String> microCluster = new ArrayList<String>(tblNameList);
            Collections.sort(microCluster, new TableComparatorString(relModel));
            List<ZRRelGraphNode> baseNodes = relModel.getNodeListFromTblNames(microCluster, zdbRequest);
            Iterator<ZRRelGraphNode> baseNodeIte = baseNodes.iterator();
            while (baseNodeIte.hasNext()) {
                ZRRelGraphNode node = baseNodeIte.next();
                Long viewId = node.getObjId();

                // These three lookups exclude the caller's columns and feed the normal base slots.
                Set<MetaDataInformation> dimLocsLowPriority = getLowPriorityDimnsionCols(viewId, zdbid, existingColIds, zdbRequest);
                Set<MetaDataInformation> meaLocs = getMeasures(viewId, zdbid, existingColIds, zdbRequest);
                Set<MetaDataInformation> meaLocsLowPriority = getLowPriorityMeasureCols(viewId, zdbid, existingColIds, zdbRequest);

                // The filter counterparts do not exclude the caller's columns, so a filter may
                // target a column already in use.
                Set<MetaDataInformation> dimLocsLowPriorityForFilter = getLowPriorityDimnsionCols(viewId, zdbid, zdbRequest);
                Set<MetaDataInformation> meaLocsForFilter = getMeasures(viewId, zdbid, zdbRequest);
                Set<MetaDataInformation> meaLocsLowPriorityForFilter = getLowPriorityMeasureCols(viewId, zdbid, zdbRequest);

                Set<MetaDataInformation> dimLocs;
                // Filter dimensions omit dates and exclude existing columns, and the dates go to
                // `baseDateLoc`. This means slot 12 is filled here even though date columns also
                // appear among the normal dimensions.
                dimLocs = getDimensions(viewId, true, zdbid, existingColIds, zdbRequest);
                baseDateLoc.addAll(getDateColumn(viewId, zdbid, existingColIds, zdbRequest));
                baseDimLocsForFilter.addAll(dimLocs);
                baseMeaLocsForFilter.addAll(meaLocsForFilter);
                baseDimLocsLowPriorityForFilter.addAll(dimLocsLowPriorityForFilter);
                baseMeaLocsLowPriorityForFilter.addAll(meaLocsLowPriorityForFilter);

                // `dimLocs` is reassigned with dates included, so the normal base dimension slot
                // differs from the filter one only by its date columns.
                dimLocs = getDimensions(viewId, zdbid, existingColIds, zdbRequest);

                baseDimLocs.addAll(dimLocs);
                baseMeaLocs.addAll(meaLocs);
                baseDimLocsLowPriority.addAll(dimLocsLowPriority);
                baseMeaLocsLowPriority.addAll(meaLocsLowPriority);
            }

            // Unlike the base tables, parent and child lookups here pass no `existingColIds`, so
            // none of their slots exclude the caller's columns.
            List<ZRRelGraphNode> parNodes = relModel.getParentTablesByLevels(microCluster, zdbRequest);
            Iterator<ZRRelGraphNode> parNodeIte = parNodes.iterator();
            while (parNodeIte.hasNext()) {
                ZRRelGraphNode node = parNodeIte.next();
                Long viewId = node.getObjId();
                // Each parent table fills both the normal dimension set (with dates) and the
                // filter dimension set (without dates), along with its own date slot.
                parDimLocs.addAll(getDimensions(viewId, zdbid, zdbRequest));
                parDimLocsForFilter.addAll(getDimensions(viewId, true, zdbid, zdbRequest));
                parDateLoc.addAll(getDateColumn(viewId, zdbid, zdbRequest));
                parMeaLocs.addAll(getMeasures(viewId, zdbid, zdbRequest));
                parDimLocsLowPriority.addAll(getLowPriorityDimnsionCols(viewId, zdbid, zdbRequest));
                parMeaLocsLowPriority.addAll(getLowPriorityMeasureCols(viewId, zdbid, zdbRequest));
            }

            // Child tables fill the same pair of normal and filter dimension sets, plus date,
            // measure and low-priority sets.
            List<ZRRelGraphNode> childNodes = relModel.getChildTablesByLevels(microCluster, zdbRequest);
            Iterator<ZRRelGraphNode> childNodeIte = childNodes.iterator();
            while (childNodeIte.hasNext()) {
                ZRRelGraphNode node = childNodeIte.next();
                Long viewId = node.getObjId();
                childDimLocs.addAll(getDimensions(viewId, zdbid, zdbRequest));
                childDimLocsForFilter.addAll(getDimensions(viewId, true, zdbid, zdbRequest));
                childDateLoc.addAll(getDateColumn(viewId, zdbid, zdbRequest));
                childMeaLocs.addAll(getMeasures(viewId, zdbid, zdbRequest));
                childDimLocsLowPriority.addAll(getLowPriorityDimnsionCols(viewId, zdbid, zdbRequest));
                childMeaLocsLowPriority.addAll(getLowPriorityMeasureCols(viewId, zdbid, zdbRequest));
            }
            // Slots 0–14 are added in the same order as in `getAssociatedColumnsByType`, so the
            // shared index constants apply to both results.
            List<Set<MetaDataInformation>> colsByType = new ArrayList<Set<MetaDataInformation>>();

            colsByType.add(baseDimLocs);
            colsByType.add(baseMeaLocs);
            colsByType.add(baseDimLocsLowPriority);
            colsByType.add(baseMeaLocsLowPriority);

            colsByType.add(parDimLocs);
            colsByType.add(parMeaLocs);
            colsByType.add(parDimLocsLowPriority);
            colsByType.add(parMeaLocsLowPriority);

            colsByType.add(childDimLocs);
            colsByType.add(childMeaLocs);
            colsByType.add(childDimLocsLowPriority);
            colsByType.add(childMeaLocsLowPriority);

            colsByType.add(baseDateLoc);
            colsByType.add(parDateLoc);
            colsByType.add(childDateLoc);

            Set<MetaDataInformation> existingDimLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> existingMeaLocs = new LinkedHashSet<MetaDataInformation>();
            Set<MetaDataInformation> existingDateLocs = new LinkedHashSet<MetaDataInformation>();

            // The existing slots hold the caller's own objects rather than fresh lookups. The
            // ranking loop below therefore sets the relational-distance rank on the objects in
            // `columns` themselves.
            Set<MetaDataInformation> existingMetaDataInformation = new LinkedHashSet<MetaDataInformation>(Arrays.asList(columns));

            Iterator<MetaDataInformation> existingColIte = existingMetaDataInformation.iterator();
            while (existingColIte.hasNext()) {
                MetaDataInformation c = existingColIte.next();
                ColumnType cType = c.getColumnType();
                if (RAZConstants.DATE_TYPE_SET.contains(cType)) {
                    existingDateLocs.add(c);
                } else if (RAZConstants.DIMENSION_TYPE_SET.contains(cType)) {
                    existingDimLocs.add(c);
                } else if (RAZConstants.MEASURE_TYPE_SET.contains(cType)) {
                    existingMeaLocs.add(c);
                }
            }

            // Appended in order, so these become indices 15, 16 and 17.
            colsByType.add(existingDimLocs);
            colsByType.add(existingMeaLocs);
            colsByType.add(existingDateLocs);

            // The order of these six calls must match `BASE_DIM_FIL_IDX` through
            // `CHILD_DIM_FIL_IDX`, indices 18 to 23.
            colsByType.add(baseDimLocsForFilter);
            colsByType.add(baseMeaLocsForFilter);
            colsByType.add(baseDimLocsLowPriorityForFilter);
            colsByType.add(baseMeaLocsLowPriorityForFilter);
            colsByType.add(parDimLocsForFilter);
            colsByType.add(childDimLocsForFilter);
            
            // Ranking covers all 24 slots. A column reached through several slots is ranked again
            // with the same table set, so it gets the same distance.
            Iterator<Set<MetaDataInformation>> colSetIte = colsByType.iterator();
            while (colSetIte.hasNext()) {
                Set<MetaDataInformation> colSet = colSetIte.next();
                Iterator<MetaDataInformation> colIte = colSet.iterator();
                while (colIte.hasNext()) {
                    MetaDataInformation c = colIte.next();
                    Set<String> currTblNameList = new HashSet<String>() ;
                    currTblNameList.addAll(tblNameList);
                    currTblNameList.add(c.getTableName());
                    c.updateRank(RankStage.RelationalDistance,new RelationalDistanceRank( ZRNLPMapperEngineUtil.getRelDistance(currTblNameList,zdbid,zdbRequest)));
                }
            }

            long endTime = System.nanoTime();
            // Nanoseconds are divided by 1,000,000.0 to give milliseconds with a fraction; for
            // example, 2,500,000 ns is logged as 2.5ms.
            LOGGER.log(Level.INFO, "getAssociatedColumnsByTypeForMultipleReqs - Total Time-" + ((endTime - startTime) / 1000000.0) + "ms");
            LOGGER.log(Level.INFO, "----------------------------------------------------------------------------------------------------------------------------------------------------------------");

            return colsByType;
        } else {
            // A null or empty input yields null rather than an empty list, so callers must check
            // before indexing.
            return null;
        }
    }

}
