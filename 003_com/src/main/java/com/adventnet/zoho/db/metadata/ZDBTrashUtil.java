package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZDBTrashUtil {
    public static void checkEntityPermissions(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBTrashUtil.checkEntityPermissions not written yet");
    }

    public static void checkValidityAndRestoreRelationShips(Set<Long> set, Long id, ZDBRequestHttpImpl request, String name) {
        throw new UnsupportedOperationException("ZDBTrashUtil.checkValidityAndRestoreRelationShips not written yet");
    }

    public static List<Object> generateFlatViewDependenciesAndObjPropsForDB(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBTrashUtil.generateFlatViewDependenciesAndObjPropsForDB not written yet");
    }

    public static Map<Long, Set<Long>> getAllObjIdsParentDependencyMap(Map<Long,Set<Long>> map, Map<Long,List<Long>> map1, String name) {
        throw new UnsupportedOperationException("ZDBTrashUtil.getAllObjIdsParentDependencyMap not written yet");
    }

    public static List<Object> getColumnsChildDependents(List list, String name) {
        throw new UnsupportedOperationException("ZDBTrashUtil.getColumnsChildDependents not written yet");
    }

    public static List<Object> getObjIdsChildDependents(List<Long> list, Long id, String name, Boolean flag, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBTrashUtil.getObjIdsChildDependents not written yet");
    }

    public static List<String> getStatusAndSysDeletedValueForType(String name) {
        throw new UnsupportedOperationException("ZDBTrashUtil.getStatusAndSysDeletedValueForType not written yet");
    }

    public static List<Object> getTablesChildDependents(List list, String name, Boolean flag, RptSQLAdapter rptSQLAdapter, boolean flag4, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBTrashUtil.getTablesChildDependents not written yet");
    }

    public static HashMap restoreTrashView(ZDBRequestHttpImpl request, HashMap hashMap, String[] stringArr, Long id) {
        throw new UnsupportedOperationException("ZDBTrashUtil.restoreTrashView not written yet");
    }

    public static void systemDeleteDependents(List<Object> list, RptSQLAdapter rptSQLAdapter, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBTrashUtil.systemDeleteDependents not written yet");
    }

    public static void tryRestoreDependentsIfExistsOnObjRestore(Set<Long> set, Long id, ZDBRequest request, Map<Long,Set<Long>> map, Map<Long,List<Long>> map4) {
        throw new UnsupportedOperationException("ZDBTrashUtil.tryRestoreDependentsIfExistsOnObjRestore not written yet");
    }
}
