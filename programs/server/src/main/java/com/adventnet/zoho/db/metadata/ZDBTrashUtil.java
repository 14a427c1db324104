package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZDBTrashUtil {
    /** Only a user who may modify the object restores it (or its columns). */
    public static void checkEntityPermissions(Long id, ZDBRequestHttpImpl request) throws Exception {
        ZDBSecurityAPI.validateModifyPermission(id, request, " for restoring this view"); // No I18N
    }

    /** Turns the relations on again whose two tables are both active; a relation to a table still in the trash stays off. */
    public static void checkValidityAndRestoreRelationShips(Set<Long> relIds, Long id, ZDBRequestHttpImpl request, String name) throws Exception {
        if (relIds.isEmpty()) {
            return;
        }
        DataObject rels = DataAccess.get("ZDBTableRelInfo", new Criteria(Column.getColumn("ZDBTableRelInfo", "ID"), relIds.toArray(), QueryConstants.IN));
        Set<Long> tableIds = new HashSet<Long>();
        for (Iterator<Row> it = rels.getRows("ZDBTableRelInfo"); it.hasNext();) {
            Row rel = it.next();
            tableIds.add(toLong(rel.get("CHILD_TABLE_ID")));
            tableIds.add(toLong(rel.get("PARENT_TABLE_ID")));
        }
        Map<Long, Long> tableObjIds = new HashMap<Long, Long>();
        for (Iterator<Row> it = DataAccess.get("ZDBTable", new Criteria(Column.getColumn("ZDBTable", "ID"), tableIds.toArray(), QueryConstants.IN)).getRows("ZDBTable"); it.hasNext();) {
            Row table = it.next();
            tableObjIds.put(toLong(table.get("ID")), toLong(table.get("OBJID")));
        }
        Set<Long> activeObjs = withStatus(new HashSet<Long>(tableObjIds.values()), "ACTIVE");
        List<Long> valid = new ArrayList<Long>();
        for (Iterator<Row> it = rels.getRows("ZDBTableRelInfo"); it.hasNext();) {
            Row rel = it.next();
            if (activeObjs.contains(tableObjIds.get(toLong(rel.get("CHILD_TABLE_ID")))) && activeObjs.contains(tableObjIds.get(toLong(rel.get("PARENT_TABLE_ID"))))) {
                valid.add(toLong(rel.get("ID")));
            }
        }
        if (!valid.isEmpty()) {
            UpdateQueryImpl uq = new UpdateQueryImpl("ZDBTableRelInfo");
            uq.setUpdateColumn("ISACTIVE", 1);
            uq.setCriteria(new Criteria(Column.getColumn("ZDBTableRelInfo", "ID"), valid.toArray(), QueryConstants.IN));
            DataAccess.update(uq);
        }
    }

    /**
     * The objects of the database: [0] each object's direct parents (the objects whose columns it
     * uses); [1] each object's [STATUS, SYSTEMDELETED].
     */
    public static List<Object> generateFlatViewDependenciesAndObjPropsForDB(Long dbId, ZDBRequest request) throws Exception {
        Map<Long, Set<Long>> flat = new HashMap<Long, Set<Long>>();
        Map<Long, List<Long>> props = new HashMap<Long, List<Long>>();
        for (Iterator<Row> it = DataAccess.get("ZDBDBObject", new Criteria(Column.getColumn("ZDBDBObject", "DBID"), dbId, QueryConstants.EQUAL)).getRows("ZDBDBObject"); it.hasNext();) {
            Row obj = it.next();
            Object sysDeleted = obj.get("SYSTEMDELETED");
            props.put(toLong(obj.get("ID")), new ArrayList<Long>(Arrays.asList(toLong(obj.get("STATUS")), sysDeleted == null ? 0L : toLong(sysDeleted))));
            flat.put(toLong(obj.get("ID")), new HashSet<Long>());
        }
        if (!props.isEmpty()) {
            Map<Long, Long> colOwner = new HashMap<Long, Long>();
            for (Iterator<Row> it = DataAccess.get("ZDBColumn", new Criteria(Column.getColumn("ZDBColumn", "PARENTVIEWID"), props.keySet().toArray(), QueryConstants.IN)).getRows("ZDBColumn"); it.hasNext();) {
                Row col = it.next();
                colOwner.put(toLong(col.get("ID")), toLong(col.get("PARENTVIEWID")));
            }
            for (Iterator<Row> it = DataAccess.get("ZDBViewColumn", new Criteria(Column.getColumn("ZDBViewColumn", "VIEWID"), props.keySet().toArray(), QueryConstants.IN)).getRows("ZDBViewColumn"); it.hasNext();) {
                Row viewCol = it.next();
                Long viewId = toLong(viewCol.get("VIEWID"));
                Long owner = colOwner.get(toLong(viewCol.get("COLUMNID")));
                if (owner != null && !owner.equals(viewId)) {
                    flat.get(viewId).add(owner);
                }
            }
        }
        List<Object> result = new ArrayList<Object>();
        result.add(flat);
        result.add(props);
        return result;
    }

    /** Each object's parents, direct and through other objects, of the kind (see getStatusAndSysDeletedValueForType) by their props. */
    public static Map<Long, Set<Long>> getAllObjIdsParentDependencyMap(Map<Long,Set<Long>> flat, Map<Long,List<Long>> objProps, String kind) {
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>();
        for (Long objId : objProps.keySet()) {
            Set<Long> parents = new HashSet<Long>();
            List<Long> pending = new ArrayList<Long>(flat.get(objId) != null ? flat.get(objId) : Collections.<Long>emptySet());
            Set<Long> seen = new HashSet<Long>();
            while (!pending.isEmpty()) {
                Long parent = pending.remove(pending.size() - 1);
                if (!seen.add(parent) || parent.equals(objId)) {
                    continue;
                }
                List<Long> props = objProps.get(parent);
                if (props != null && isOfKind(props, kind)) {
                    parents.add(parent);
                }
                if (flat.get(parent) != null) {
                    pending.addAll(flat.get(parent));
                }
            }
            result.put(objId, parents);
        }
        return result;
    }

    /**
     * What depends on the columns: [0] the views that use them, directly or through the columns
     * of other such views; [1] the columns of those views. The columns' own views are left out.
     */
    public static List<Object> getColumnsChildDependents(List list, String name) throws Exception {
        Set<Long> owners = new HashSet<Long>();
        if (!list.isEmpty()) {
            Iterator<Row> cols = DataAccess.get("ZDBColumn", new Criteria(Column.getColumn("ZDBColumn", "ID"), list.toArray(), QueryConstants.IN)).getRows("ZDBColumn");
            while (cols.hasNext()) {
                owners.add(toLong(cols.next().get("PARENTVIEWID")));
            }
        }
        return collectDependents(owners, new ArrayList<Long>(list), name);
    }

    /**
     * What depends on the objects (tables and views) of the database: [0] the views that use
     * their columns, directly or through other views, the objects themselves left out; [1] the
     * columns of those views.
     */
    public static List<Object> getObjIdsChildDependents(List<Long> list, Long id, String name, Boolean flag, ZDBRequest request) throws Exception {
        return collectDependents(new HashSet<Long>(list), columnsOfViews(list), name);
    }

    /**
     * The STATUS and SYSTEMDELETED values (as SQL lists) of the objects of a kind: ACTIVE (status
     * 1), DELETED (moved to the trash by a user), SYSDELETED (trashed with what they depended on),
     * ALLDELETED (both), ALL.
     */
    public static List<String> getStatusAndSysDeletedValueForType(String name) {
        switch (name.toUpperCase()) {
            case "ACTIVE":
                return Arrays.asList("1", "0");
            case "DELETED":
                return Arrays.asList("0", "0");
            case "SYSDELETED":
                return Arrays.asList("0", "1");
            case "ALLDELETED":
                return Arrays.asList("0", "0,1");
            default:
                return Arrays.asList("0,1", "0,1");
        }
    }

    /** As getObjIdsChildDependents, for tables; with flag, the dashboards that hold the dependent views too. */
    @SuppressWarnings("unchecked")
    public static List<Object> getTablesChildDependents(List list, String name, Boolean flag, RptSQLAdapter rptSQLAdapter, boolean flag4, ZDBRequest request) throws Exception {
        List<Object> result = collectDependents(new HashSet<Long>(list), columnsOfViews(list), name);
        Set<Long> views = (Set<Long>) result.get(0);
        if (Boolean.TRUE.equals(flag) && !views.isEmpty()) {
            Set<Long> boards = new HashSet<Long>();
            Iterator<Row> rows = DataAccess.get("ZRDashboardLayout", new Criteria(Column.getColumn("ZRDashboardLayout", "VIEWID"), views.toArray(), QueryConstants.IN)).getRows("ZRDashboardLayout");
            while (rows.hasNext()) {
                boards.add(toLong(rows.next().get("DASHBOARDID")));
            }
            views.addAll(withStatus(boards, name));
        }
        return result;
    }

    /**
     * Restores the views from the trash, with the dependents that were trashed because of them.
     * Null when restored; otherwise the answer to send: the trashed parents (PARENTVIEWS) that
     * must be restored first.
     */
    public static HashMap restoreTrashView(ZDBRequestHttpImpl request, HashMap hashMap, String[] objIdStrArr, Long dbId) throws Exception {
        List<Object> maps = generateFlatViewDependenciesAndObjPropsForDB(dbId, request);
        Map<Long, Set<Long>> flat = (Map<Long, Set<Long>>) maps.get(0);
        Map<Long, List<Long>> props = (Map<Long, List<Long>>) maps.get(1);
        Map<Long, Set<Long>> deleted = getAllObjIdsParentDependencyMap(flat, props, "ALLDELETED");
        Set<Long> objIds = new HashSet<Long>();
        Set<String> objIdStrs = new HashSet<String>();
        for (String objStr : objIdStrArr) {
            objIds.add(Long.valueOf(objStr));
            objIdStrs.add(objStr);
        }
        Set<Long> missing = new HashSet<Long>();
        for (Long objId : objIds) {
            checkEntityPermissions(objId, request);
            if (deleted.get(objId) != null) {
                missing.addAll(deleted.get(objId));
            }
        }
        missing.removeAll(objIds);
        if (!missing.isEmpty()) {
            HashMap hm = hashMap != null ? hashMap : new HashMap();
            hm.put("RESTORED", "false"); // No I18N
            hm.put("PARENTVIEWS", new ArrayList<Long>(missing)); // No I18N
            return hm;
        }
        String[] ids = objIdStrs.toArray(new String[objIdStrs.size()]);
        ZDBMetaDataAPI.checkNameDuplicates(dbId, ids);
        ZDBMetaDataAPI.updateFolderDet(ids, dbId, request);
        ZDBMetaDataAPI.checkAndUpdateInDashboardConfig(ids, dbId, request);
        ZDBMetaDataAPI.restoreMultipleViews(ids, dbId, request, true);
        ZDBMetaDataAPI.restoreSnapshots(ids, dbId, request);
        for (Long objId : objIds) {
            if (props.get(objId) != null) {
                props.get(objId).set(0, 1L);
            }
        }
        tryRestoreDependentsIfExistsOnObjRestore(objIds, dbId, request, getAllObjIdsParentDependencyMap(flat, props, "ALLDELETED"), props);
        ZDBCacheAPI.setDBConfigAndDDLModified(dbId, request);
        return null;
    }

    /** Moves the dependents that getObjIdsChildDependents found to the trash, marked as trashed with what they depended on. */
    @SuppressWarnings("unchecked")
    public static void systemDeleteDependents(List<Object> list, RptSQLAdapter rptSQLAdapter, ZDBRequest request) throws Exception {
        Set<Long> views = (Set<Long>) list.get(0);
        Set<Long> cols = (Set<Long>) list.get(1);
        if (!views.isEmpty()) {
            UpdateQueryImpl uq = new UpdateQueryImpl("ZDBDBObject");
            uq.setUpdateColumn("STATUS", 0);
            uq.setUpdateColumn("SYSTEMDELETED", 1);
            uq.setCriteria(new Criteria(Column.getColumn("ZDBDBObject", "ID"), views.toArray(), QueryConstants.IN));
            DataAccess.update(uq);
            ZDBCacheAPI.setConfigModified(views.toArray(new Long[0]), request);
        }
        if (!cols.isEmpty()) {
            UpdateQueryImpl uq = new UpdateQueryImpl("ZDBColumn");
            uq.setUpdateColumn("STATUS", 0);
            uq.setCriteria(new Criteria(Column.getColumn("ZDBColumn", "ID"), cols.toArray(), QueryConstants.IN));
            DataAccess.update(uq);
        }
    }

    /** Follows the views that use the columns (ZDBViewColumn), then the columns of those views, until no new view turns up. */
    private static List<Object> collectDependents(Set<Long> seen, List<Long> cols, String type) throws Exception {
        HashSet<Long> views = new HashSet<Long>();
        HashSet<Long> viewCols = new HashSet<Long>();
        while (!cols.isEmpty()) {
            Set<Long> users = new HashSet<Long>();
            // a table's or query's columns (ZDBViewColumn), a chart's or pivot's (ZAViewColInst)
            for (String[] use : new String[][] {{"ZDBViewColumn", "COLUMNID"}, {"ZAViewColInst", "COLUMN_ID"}}) {
                Iterator<Row> rows = DataAccess.get(use[0], new Criteria(Column.getColumn(use[0], use[1]), cols.toArray(), QueryConstants.IN)).getRows(use[0]);
                while (rows.hasNext()) {
                    Long viewId = toLong(rows.next().get("VIEWID"));
                    if (!seen.contains(viewId)) {
                        users.add(viewId);
                    }
                }
            }
            users = withStatus(users, type);
            seen.addAll(users);
            views.addAll(users);
            cols = columnsOfViews(users);
            viewCols.addAll(cols);
        }
        List<Object> result = new ArrayList<Object>();
        result.add(views);
        result.add(viewCols);
        return result;
    }

    private static List<Long> columnsOfViews(Collection<Long> viewIds) throws Exception {
        List<Long> cols = new ArrayList<Long>();
        if (viewIds.isEmpty()) {
            return cols;
        }
        Iterator<Row> rows = DataAccess.get("ZDBColumn", new Criteria(Column.getColumn("ZDBColumn", "PARENTVIEWID"), viewIds.toArray(), QueryConstants.IN)).getRows("ZDBColumn");
        while (rows.hasNext()) {
            cols.add(toLong(rows.next().get("ID")));
        }
        return cols;
    }

    /** The objects among the ids whose status and system-deleted mark fit the kind (see getStatusAndSysDeletedValueForType). */
    private static Set<Long> withStatus(Set<Long> ids, String type) throws Exception {
        if (ids.isEmpty() || "ALL".equalsIgnoreCase(type)) {
            return ids;
        }
        List<String> params = getStatusAndSysDeletedValueForType(type);
        Criteria crit = new Criteria(Column.getColumn("ZDBDBObject", "ID"), ids.toArray(), QueryConstants.IN)
                .and(Column.getColumn("ZDBDBObject", "STATUS"), toInts(params.get(0)), QueryConstants.IN);
        if (!"ACTIVE".equalsIgnoreCase(type)) {
            crit = crit.and(Column.getColumn("ZDBDBObject", "SYSTEMDELETED"), toInts(params.get(1)), QueryConstants.IN);
        }
        Set<Long> kept = new HashSet<Long>();
        Iterator<Row> rows = DataAccess.get("ZDBDBObject", crit).getRows("ZDBDBObject");
        while (rows.hasNext()) {
            kept.add(toLong(rows.next().get("ID")));
        }
        return kept;
    }

    private static Integer[] toInts(String list) {
        String[] parts = list.split(",");
        Integer[] vals = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++) {
            vals[i] = Integer.valueOf(parts[i].trim());
        }
        return vals;
    }

    private static Long toLong(Object val) {
        return val == null ? null : ((Number) val).longValue();
    }

    /**
     * After objects were restored: restores the objects that were trashed with them (system
     * deleted) and that no other trashed parent holds back, and then theirs in turn.
     */
    public static void tryRestoreDependentsIfExistsOnObjRestore(Set<Long> restoredIds, Long dbId, ZDBRequest request, Map<Long,Set<Long>> flat, Map<Long,List<Long>> objProps) throws Exception {
        Map<Long, Set<Long>> all = getAllObjIdsParentDependencyMap((Map<Long, Set<Long>>) generateFlatViewDependenciesAndObjPropsForDB(dbId, request).get(0), objProps, "ALL");
        Set<Long> restored = new HashSet<Long>(restoredIds);
        List<String> toRestore = new ArrayList<String>();
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Map.Entry<Long, List<Long>> e : objProps.entrySet()) {
                Long objId = e.getKey();
                if (restored.contains(objId) || !isOfKind(e.getValue(), "SYSDELETED")) {
                    continue;
                }
                Set<Long> heldBy = new HashSet<Long>(flat.get(objId) != null ? flat.get(objId) : Collections.<Long>emptySet());
                heldBy.removeAll(restored);
                if (!heldBy.isEmpty() || all.get(objId) == null || Collections.disjoint(all.get(objId), restored)) {
                    continue;
                }
                e.getValue().set(0, 1L);
                e.getValue().set(1, 0L);
                restored.add(objId);
                toRestore.add(objId.toString());
                changed = true;
            }
        }
        if (toRestore.isEmpty()) {
            return;
        }
        String[] ids = toRestore.toArray(new String[toRestore.size()]);
        ZDBMetaDataAPI.updateFolderDet(ids, dbId, request);
        ZDBMetaDataAPI.restoreMultipleViews(ids, dbId, request, false);
        UpdateQueryImpl uq = new UpdateQueryImpl("ZDBDBObject");
        uq.setUpdateColumn("SYSTEMDELETED", 0);
        uq.setCriteria(new Criteria(Column.getColumn("ZDBDBObject", "ID"), toLongs(toRestore), QueryConstants.IN));
        DataAccess.update(uq);
    }

    private static Long[] toLongs(List<String> ids) {
        Long[] vals = new Long[ids.size()];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = Long.valueOf(ids.get(i));
        }
        return vals;
    }

    /** Whether an object of the props [STATUS, SYSTEMDELETED] is of the kind (see getStatusAndSysDeletedValueForType). */
    private static boolean isOfKind(List<Long> props, String kind) {
        List<String> vals = getStatusAndSysDeletedValueForType(kind);
        return Arrays.asList(vals.get(0).split(",")).contains(String.valueOf(props.get(0)))
                && ("ACTIVE".equalsIgnoreCase(kind) || Arrays.asList(vals.get(1).split(",")).contains(String.valueOf(props.get(1))));
    }
}
