package com.adventnet.zoho.za.rel;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.adventnet.zoho.za.rel.model.CriteriaConfig;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;
import com.zoho.reports.analytics.query.graph.ZRRelation;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The relations (lookups) that a report's tables are joined by.
 * <p>
 * A report keeps: its join paths (ZDBPath with ZDBRelationsInPath, keyed "from_to" by table ids),
 * the tables it reaches (ZDBRelatedDBObject: VIEWID, OBJID), the relations it uses (ZDBRelatedLookup:
 * VIEWID, RELATIONID) and, without AQL, the PROCESSINCHILD property (ZDBDBObjectProps: OBJID,
 * PROPKEY, PROPVALUE) that has its lookups resolved in the child table's query.
 */
public class ZRRelUtil
{
    static final String PROCESS_IN_CHILD = "PROCESSINCHILD";
    static final String OBJ_PROPS = "ZDBDBObjectProps";

    // ---- join paths ----

    /** The join paths kept for the report, by "fromTable_toTable". */
    public static Map<String, List<ZAPathRelInfo>> getTableVsPathMapUsingViewId(long viewId, ZDBRequest req) throws Exception
    {
        Map<String, List<ZAPathRelInfo>> paths = new LinkedHashMap<String, List<ZAPathRelInfo>>();
        String sql = SQLQueryAPI.getSQLString("ZRGetPathsOfView", new Object[][] {{"VIEWID", viewId}});
        for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
        {
            paths.computeIfAbsent(row[0] + "_" + row[1], k -> new ArrayList<ZAPathRelInfo>()).add(new ZAPathRelInfo(((Number) row[2]).longValue(), null));
        }
        return paths;
    }

    /** Keeps the report's join paths in place of those it had. */
    public static void addPathInfo(Map<String, List<ZAPathRelInfo>> tablesVsPathMap, Long objId) throws Exception
    {
        ZRPathUtil.deletePathForViewId(new Long[] {objId});
        if (tablesVsPathMap == null)
        {
            return;
        }
        for (Map.Entry<String, List<ZAPathRelInfo>> e : tablesVsPathMap.entrySet())
        {
            String[] tables = e.getKey().split("_");
            Object[][] keys = {{"VIEWID", objId}, {"FROMTABLE", Long.valueOf(tables[0])}, {"TOTABLE", Long.valueOf(tables[1])}};
            SQLQueryAPI.executeUpdate("ZRInsertPath", keys, null);
            Object pathId = SQLQueryAPI.getFirstValue("ZRGetPathId", keys, null);
            List<ZAPathRelInfo> path = e.getValue();
            for (int i = 0; i < path.size(); i++)
            {
                SQLQueryAPI.executeUpdate("ZRInsertRelationInPath", new Object[][] {{"PATHID", pathId}, {"RELATIONID", path.get(i).getRelId()}, {"SEQUENCE", i}}, null);
            }
        }
    }

    /**
     * The relations the report in config needs: [0] the relations on its join paths
     * (HashSet&lt;ZAPathRelInfo&gt;), [1] whether some pair of its tables is joined in more than one
     * way, [2] the path chosen for each table, by "baseTable_table". The base is the table the
     * others are looked up from; a path the request picked (MODIFIEDPATHS, or SAVEASPATHS of the
     * report copied) wins over the shortest one.
     */
    public static List<Object> getRelationshipDependencies(WritableDataObject config, ZDBRequestHttpImpl req) throws Exception
    {
        ChartContext ctx = new ChartContext(req, config);
        ZRGraphModel graphModel = ctx.getGraphModel();
        List<Long> tables = new ArrayList<Long>(ctx.involvedTableIds());
        tables.addAll(getCriteriaTableIds(config, graphModel, req));
        ZRGraphUtil.sortTablesIdList(graphModel, tables);
        Map<String, List<ZAPathRelInfo>> picked = new LinkedHashMap<String, List<ZAPathRelInfo>>();
        for (String attr : new String[] {"SAVEASPATHS", "MODIFIEDPATHS"}) // No I18N
        {
            Map<String, List<ZAPathRelInfo>> given = (Map<String, List<ZAPathRelInfo>>) req.getAttribute(attr);
            if (given != null)
            {
                picked.putAll(given);
            }
        }
        HashSet<ZAPathRelInfo> relIds = new HashSet<ZAPathRelInfo>();
        Map<String, List<ZAPathRelInfo>> chosen = new LinkedHashMap<String, List<ZAPathRelInfo>>();
        boolean multiPath = false;
        Set<Long> unique = new LinkedHashSet<Long>(tables);
        if (!unique.isEmpty())
        {
            Long base = tables.get(tables.size() - 1);
            for (Long table : unique)
            {
                if (table.equals(base))
                {
                    continue;
                }
                List<List<Long>> paths = ZRPathUtil.getPaths(graphModel, base, table);
                multiPath |= paths.size() > 1;
                String key = base + "_" + table;
                List<ZAPathRelInfo> path = picked.get(key);
                if (path == null && !paths.isEmpty())
                {
                    path = ZAPathRelInfo.getPathMapFromOld(new LinkedHashMap<String, List<Long>>(Map.of(key, paths.get(0)))).get(key);
                }
                if (path != null)
                {
                    chosen.put(key, path);
                    relIds.addAll(path);
                }
            }
        }
        List<Object> result = new ArrayList<Object>();
        result.add(relIds);
        result.add(multiPath);
        result.add(chosen);
        return result;
    }

    // ---- what a report reaches ----

    /** Keeps the tables the report reaches: its own and those at both ends of its relations. */
    public static void addRelatedTabObjIds(Long objId, Long parentViewId, HashSet<ZAPathRelInfo> relIds, ZRGraphModel graphModel) throws Exception
    {
        Set<Long> objIds = new LinkedHashSet<Long>();
        Object[] parentTable = graphModel.getTabDetByObjId(parentViewId);
        if (parentTable != null)
        {
            objIds.add(parentViewId);
        }
        for (ZAPathRelInfo rel : relIds)
        {
            ZRRelation relation = ZRRelationUtil.getRelInfoByRelId(graphModel, rel.getRelId());
            if (relation != null)
            {
                objIds.add(graphModel.getTableObjectIdFromTableId(relation.getChildTableId()));
                objIds.add(graphModel.getTableObjectIdFromTableId(relation.getParentTableId()));
            }
        }
        objIds.remove(null);
        replaceRows("ZDBRelatedDBObject", "OBJID", objId, objIds);
    }

    /** Keeps the relations the report uses. */
    public static void addRelatedLookUp(Long objId, HashSet<ZAPathRelInfo> relIds) throws Exception
    {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (ZAPathRelInfo rel : relIds)
        {
            ids.add(rel.getRelId());
        }
        replaceRows("ZDBRelatedLookup", "RELATIONID", objId, ids);
    }

    private static void replaceRows(String table, String column, Long viewId, Collection<Long> values) throws Exception
    {
        ZDBPersistenceUtil.getPersistence().delete(eq(table, "VIEWID", viewId));
        if (values.isEmpty())
        {
            return;
        }
        DataObject dao = new WritableDataObject();
        for (Long value : values)
        {
            Row row = new Row(table);
            row.set("VIEWID", viewId);
            row.set(column, value);
            dao.addRow(row);
        }
        ZDBPersistenceUtil.getPersistence().add(dao);
    }

    // ---- lookups resolved in the child table ----

    public static void addProcessInChildProp(Long objId) throws Exception
    {
        deleteProcessInChildForViewId(new Long[] {objId});
        DataObject dao = new WritableDataObject();
        Row row = new Row(OBJ_PROPS);
        row.set("OBJID", objId);
        row.set("PROPKEY", PROCESS_IN_CHILD);
        row.set("PROPVALUE", "true"); // No I18N
        dao.addRow(row);
        ZDBPersistenceUtil.getPersistence().add(dao);
    }

    public static void deleteProcessInChildForViewId(Long[] objIds) throws Exception
    {
        if (objIds == null || objIds.length == 0)
        {
            return;
        }
        Criteria cr = new Criteria(new Column(OBJ_PROPS, "OBJID"), objIds, QueryConstants.IN).and(eq(OBJ_PROPS, "PROPKEY", PROCESS_IN_CHILD));
        ZDBPersistenceUtil.getPersistence().delete(cr);
    }

    /** Drops the property from a report's config being saved, so that the save does not write it. */
    public static void deleteProcessInChildForViewIdInConfig(WritableDataObject config) throws Exception
    {
        if (!config.containsTable(OBJ_PROPS))
        {
            return;
        }
        List<Row> drop = new ArrayList<Row>();
        Iterator<Row> it = config.getRows(OBJ_PROPS);
        while (it.hasNext())
        {
            Row r = it.next();
            if (PROCESS_IN_CHILD.equals(r.get(2)))
            {
                drop.add(r);
            }
        }
        for (Row r : drop)
        {
            config.deleteRowIgnoreFK(r);
        }
    }

    // ---- filters and criteria ----

    /** The tables a filter of the report may be on: the tables it uses and those they look up to (table ids). */
    public static Set<Long> getAllowedFilterTable(ChartContext ctx, DataObject dao) throws Exception
    {
        ZRGraphModel graphModel = ctx.getGraphModel();
        Set<Long> allowed = new LinkedHashSet<Long>();
        for (Long tableId : ctx.involvedTableIds())
        {
            allowed.addAll(ZRGraphUtil.getRelatedTablesId(graphModel, tableId));
        }
        return allowed;
    }

    /**
     * Whether a dashboard's user filter (ZAVMFilters: 3 column, 21 formula) applies to the report:
     * its table must be one the report's tables reach. With no config given, the stored report's
     * tables count. A filter whose table is not known is let through.
     */
    public static boolean isRowAllowedToAddInView(ZDBRequest req, DataObject dao, Long viewId, Row vmfRow) throws Exception
    {
        Long filterTblObjId = ViewConfigUtil.getTblObjIdForTheRow(vmfRow, 3, 21, req);
        if (filterTblObjId == null)
        {
            return true;
        }
        Set<Long> allowedObjIds = new HashSet<Long>();
        if (dao != null)
        {
            ChartContext ctx = new ChartContext(req, dao);
            for (Long tableId : getAllowedFilterTable(ctx, dao))
            {
                allowedObjIds.add(ctx.getGraphModel().getTableObjectIdFromTableId(tableId));
            }
        }
        else
        {
            ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
            ZRGraphModel graphModel = vc.getGraphModel(req);
            for (Long objId : vc.getAllInvolvedTblObjIds(req))
            {
                Long tableId = graphModel.getTableIdFromObjId(objId);
                if (tableId != null)
                {
                    for (Long related : ZRGraphUtil.getRelatedTablesId(graphModel, tableId))
                    {
                        allowedObjIds.add(graphModel.getTableObjectIdFromTableId(related));
                    }
                }
            }
        }
        return allowedObjIds.contains(filterTblObjId);
    }

    /**
     * The report's string criteria (ZDBStringCriteria: 3 the criteria with display names): [0] the
     * ids of the columns it names (null when there is none), [1] the criteria with the tables' and
     * columns' own names.
     */
    public static Object[] getStringCriteriaInvCols(WritableDataObject config, ZDBRequestHttpImpl req) throws Exception
    {
        Row strCr = config.getRow("ZDBStringCriteria");
        String criteria = strCr == null ? null : (String) strCr.get(3);
        if (criteria == null || criteria.trim().isEmpty())
        {
            return new Object[] {null, null};
        }
        Long dbId = (Long) config.getRow("ZDBDBObject").get("DBID");
        CriteriaConfig cc = new CriteriaConfig(criteria, ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel(), req);
        return new Object[] {cc.getColumnIds(), cc.getDBCriteria()};
    }

    private static Set<Long> getCriteriaTableIds(DataObject config, ZRGraphModel graphModel, ZDBRequest req) throws Exception
    {
        Set<Long> ids = new LinkedHashSet<Long>();
        Row strCr = config.getRow("ZDBStringCriteria");
        String criteria = strCr == null ? null : (String) strCr.get(3);
        if (criteria != null && !criteria.trim().isEmpty())
        {
            for (String name : new CriteriaConfig(criteria, graphModel, req).getSortedTableNameList())
            {
                ids.add(graphModel.getTableIdFromTblName(name));
            }
        }
        ids.remove(null);
        return ids;
    }

    // ---- checks of table combinations ----

    /** Whether a lookup from the child table to the parent table would close a loop of lookups. */
    public static boolean isCyclic(long dbId, Long parTableId, Long childTableId) throws Exception
    {
        if (parTableId == null || childTableId == null)
        {
            return false;
        }
        ZRGraphModel graphModel = ZRGraphUtil.createGraphModel(dbId);
        return ZRGraphUtil.isChild(graphModel, childTableId, parTableId);
    }

    /**
     * Whether dimensions, filters and measures of these tables can go in one report: some table
     * must look up to (or be) every one of them, and, unless several ways of joining are allowed,
     * each must be reached from it in one way only.
     */
    public static Boolean validate(Set<Long> selDim, Set<Long> filDim, Set<Long> selMea, ZRGraphModel graphModel, boolean isMultiPathAllowed, ZDBRequest req) throws Exception
    {
        List<Long> all = new ArrayList<Long>(new LinkedHashSet<Long>(union(selDim, filDim, selMea)));
        all.remove(null);
        if (all.size() <= 1)
        {
            return Boolean.TRUE;
        }
        Long base = ZRGraphUtil.getCommonChildsBtwParents(graphModel, all);
        if (base == null)
        {
            return Boolean.FALSE;
        }
        if (!isMultiPathAllowed)
        {
            for (Long table : all)
            {
                if (!table.equals(base) && ZRPathUtil.getPaths(graphModel, base, table).size() > 1)
                {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * The same check for AQL, where measures of several tables may be combined: each dimension
     * and filter table (with the extra tables) must be a measure table or one it looks up to;
     * without measures, some table must look up to all of them.
     */
    public static boolean validateAQL(Set<Long> selDim, Set<Long> filDim, Set<Long> selMea, HashSet extraTbls, ZRGraphModel graphModel) throws Exception
    {
        Set<Long> dims = union(selDim, filDim, extraTbls);
        dims.remove(null);
        if (selMea == null || selMea.isEmpty())
        {
            return dims.size() <= 1 || ZRGraphUtil.getCommonChildsBtwParents(graphModel, new ArrayList<Long>(dims)) != null;
        }
        for (Long dim : dims)
        {
            boolean reached = false;
            for (Long mea : selMea)
            {
                reached |= ZRGraphUtil.isChild(graphModel, dim, mea);
            }
            if (!reached)
            {
                return false;
            }
        }
        return true;
    }

    private static Set<Long> union(Set... sets)
    {
        Set<Long> all = new LinkedHashSet<Long>();
        for (Set s : sets)
        {
            if (s != null)
            {
                all.addAll(s);
            }
        }
        return all;
    }

    // ---- relations of the database ----

    /**
     * Foreign keys of the database's tables that the database enforces but that have no relation
     * yet (ConstraintDefinition with FKDefinition and FKColumnDefinition, no ZDBTableRelInfo with
     * their CONSTRAINT_ID) get their relation, tied to the constraint.
     */
    public static void addRelInfoForMissingConstraints(Long dbId, ZDBRequest req) throws Exception
    {
        ZRGraphModel graphModel = ZRGraphUtil.createGraphModel(dbId);
        Set<Long> tableIds = ZRGraphUtil.getTableIds(graphModel);
        if (tableIds.isEmpty())
        {
            return;
        }
        DataObject cons = ZDBPersistenceUtil.getPersistence().get("ConstraintDefinition", new Criteria(new Column("ConstraintDefinition", "TABLE_ID"), tableIds.toArray(), QueryConstants.IN));
        Iterator<Row> it = cons.getRows("ConstraintDefinition");
        boolean added = false;
        while (it.hasNext())
        {
            Row con = it.next();
            Object constId = con.get("CONSTRAINT_ID");
            DataObject fkCols = ZDBPersistenceUtil.getPersistence().get("FKColumnDefinition", eq("FKColumnDefinition", "FK_CONSTRAINT_ID", constId));
            Row fkCol = fkCols.getRow("FKColumnDefinition");
            if (fkCol == null || !ZDBPersistenceUtil.getPersistence().get("ZDBTableRelInfo", eq("ZDBTableRelInfo", "CONSTRAINT_ID", constId)).isEmpty())
            {
                continue;
            }
            Row fkDef = ZDBPersistenceUtil.getPersistence().get("FKDefinition", eq("FKDefinition", "FK_CONSTRAINT_ID", constId)).getRow("FKDefinition");
            if (fkDef == null)
            {
                continue;
            }
            Long childTable = ((Number) con.get("TABLE_ID")).longValue();
            Long parentTable = ((Number) fkDef.get(2)).longValue();
            if (ZRGraphUtil.isChild(graphModel, childTable, parentTable))
            {
                continue;
            }
            Long relId = ZRLookupAPI.addNewLookup(dbId, ((Number) fkCol.get("FK_LOCAL_COL_ID")).longValue(), ((Number) fkCol.get("FK_REF_COL_ID")).longValue(), childTable, parentTable, false, req);
            DataObject rel = ZDBPersistenceUtil.getPersistence().get("ZDBTableRelInfo", eq("ZDBTableRelInfo", "ID", relId));
            Row relRow = rel.getRow("ZDBTableRelInfo");
            relRow.set("CONSTRAINT_ID", constId);
            rel.updateRow(relRow);
            ZDBPersistenceUtil.getPersistence().update(rel);
            added = true;
        }
        if (added)
        {
            ZDBCacheAPI.setDBConfigModified(dbId, req);
        }
    }

    static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }
}
