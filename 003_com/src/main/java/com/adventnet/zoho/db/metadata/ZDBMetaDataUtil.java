package com.adventnet.zoho.db.metadata;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.ArrayList;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ZDBMetaDataUtil {
    public static final Object[] TYPES = null /*VAL*/;

    public static Row addFolderView(Long id, Object obj) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.addFolderView not written yet");
    }

    public static void addNewColumns(ArrayList<String> arrayList, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.addNewColumns not written yet");
    }

    public static void appendWidgetMap(JSONObject json, HashMap<String,String> hashMap) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.appendWidgetMap not written yet");
    }

    public static void checkColumnNameExists(String name, Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.checkColumnNameExists not written yet");
    }

    public static void checkObjectNameExists(String name, Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.checkObjectNameExists not written yet");
    }

    public static void checkObjectNameExists(String name, Long id, Long id2) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.checkObjectNameExists not written yet");
    }

    public static void checkTableNameExists(String name, Long id, Long id2) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.checkTableNameExists not written yet");
    }

    public static void constructRelTableColDetails(Long id, ZDBRequestHttpImpl request, PrintWriter printWriter) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.constructRelTableColDetails not written yet");
    }

    public static Row createColumnDetails(Object obj, String name, String name2, int num, Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createColumnDetails not written yet");
    }

    public static Object createDBObjectInfo(Object obj) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createDBObjectInfo not written yet");
    }

    public static Object createZAAnalysisView(Long id, Long id1, String name, Object obj, boolean flag, String name5, Object obj6, boolean flag7, boolean flag8, String name9) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZAAnalysisView not written yet");
    }

    public static Object createZAViewColInst(Long id, Long id1, String name, String name3, String name4, String name5, Object obj, Object obj7, Object obj8, int num) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZAViewColInst not written yet");
    }

    public static Object createZAWidgetKeyValue(Long id, String name, String name2) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZAWidgetKeyValue not written yet");
    }

    public static Row createZDBColumn(Object obj, Object obj1, Long id, Integer num, boolean flag, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZDBColumn not written yet");
    }

    public static Row createZDBViewColumn(Object obj, Object obj1, int num) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZDBViewColumn not written yet");
    }

    public static Row createZDBViewColumn(Long id, Object obj, int num, Object[] objectArr, boolean flag) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZDBViewColumn not written yet");
    }

    public static Object createZRCustomGeoLocationsDet(Long id, Long id1, Integer num, String name, Object obj, Object obj5, Object obj6) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZRCustomGeoLocationsDet not written yet");
    }

    public static Object createZRGeoHierarchyDet(Long id, Long id1, Long id2, Long id3, String name, Long id5, Long id6, String name7) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZRGeoHierarchyDet not written yet");
    }

    public static Object createZRUserTableSeqIDGeneration(Long id, Long id1) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.createZRUserTableSeqIDGeneration not written yet");
    }

    public static void dropIndex(ArrayList arrayList, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.dropIndex not written yet");
    }

    public static ArrayList dropIndexFromAdmin(long id, long id1, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.dropIndexFromAdmin not written yet");
    }

    public static void dropIndexOnColumnDelete(String name, ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.dropIndexOnColumnDelete not written yet");
    }

    public static void dropIndexesForTextColAlter(ArrayList arrayList, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.dropIndexesForTextColAlter not written yet");
    }

    public static ArrayList<Object[]> fillUserTableAndColumnList(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.fillUserTableAndColumnList not written yet");
    }

    public static String getAllowedDBsToListBasedOnCreatedByServices() {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices not written yet");
    }

    public static Object getAlterQuery(String name, String name1, String name2, Integer num, boolean flag, Object obj, Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getAlterQuery not written yet");
    }

    public static Object[] getColDetails(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getColDetails not written yet");
    }

    public static Long getColumnIdForColumnName(Long id, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getColumnIdForColumnName not written yet");
    }

    public static String getDBDataType(String name, int num, String name2) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getDBDataType not written yet");
    }

    public static long getDBIDFromZuId(String name, Long id, boolean flag) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getDBIDFromZuId not written yet");
    }

    public static Object getDBStatusForId(long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getDBStatusForId not written yet");
    }

    public static String getDatabaseNameForId(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getDatabaseNameForId not written yet");
    }

    public static String getDefaultValue(String name, String name1) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getDefaultValue not written yet");
    }

    public static String getIDXName(String name, String name1) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getIDXName not written yet");
    }

    public static ArrayList getIndexStatus(long id, long id1) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getIndexStatus not written yet");
    }

    public static ArrayList getIndexStatus(Object obj, ArrayList<Long> arrayList, int num) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getIndexStatus not written yet");
    }

    public static int getMaxViewIndex(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getMaxViewIndex not written yet");
    }

    public static Object getNextObjectName(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getNextObjectName not written yet");
    }

    public static long getNextSeqGenValue(String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getNextSeqGenValue not written yet");
    }

    public static Long getObjIdForTableId(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getObjIdForTableId not written yet");
    }

    public static Object[] getPKColDetails(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getPKColDetails not written yet");
    }

    public static SequenceGenerator getSequenceGenerator(Object obj) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getSequenceGenerator not written yet");
    }

    public static Long getTableIdForObjectId(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getTableIdForObjectId not written yet");
    }

    public static String getTableNameForObjectId(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getTableNameForObjectId not written yet");
    }

    public static Object getUVHInstance(String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getUVHInstance not written yet");
    }

    public void getUniqueValueGeneratorNameFromTable(String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getUniqueValueGeneratorNameFromTable not written yet");
    }

    public static ZRUserTableSeqIDGenerator getZRUserTableUniqueIDGenerator(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator not written yet");
    }

    public static ZRUserTableSeqIDGenerator getZRUserTableUniqueIDGenerator(Long id, boolean flag) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator not written yet");
    }

    public static String handleObjectName(Long id, ZDBRequestHttpImpl request, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.handleObjectName not written yet");
    }

    public static boolean idxPresentInMetaOrTbl(String name, String name1) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.idxPresentInMetaOrTbl not written yet");
    }

    public static boolean idxPresentInMetaOrTbl(String name, String name1, boolean flag, String name3, long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.idxPresentInMetaOrTbl not written yet");
    }

    public static void initialize() {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.initialize not written yet");
    }

    public static boolean isCreatedBy(Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.isCreatedBy not written yet");
    }

    public static boolean isNumericType(long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.isNumericType not written yet");
    }

    public static Object isParentTable(Long id, Long id1) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.isParentTable not written yet");
    }

    public static boolean isParentTableFK(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.isParentTableFK not written yet");
    }

    public static boolean isRelationalTable(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.isRelationalTable not written yet");
    }

    public static void makeDBAsTemplate(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.makeDBAsTemplate not written yet");
    }

    public static Object reCreateNeededIndexForTextColAlter(Long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.reCreateNeededIndexForTextColAlter not written yet");
    }

    public static void recoverColumns(ZDBRequestHttpImpl request, Long id, Long id2, ArrayList arrayList) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.recoverColumns not written yet");
    }

    public static void setFailureJSONForRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Exception exception) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.setFailureJSONForRequest not written yet");
    }

    public static void shiftViewColumnIndex(ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.shiftViewColumnIndex not written yet");
    }

    public static void validateColumn(ViewConfig vc, Long id, String name) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.validateColumn not written yet");
    }

    public static void validateDBName(String name, long id) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.validateDBName not written yet");
    }

    public static String validateDBName(String name, Long id, boolean flag) {
        throw new UnsupportedOperationException("ZDBMetaDataUtil.validateDBName not written yet");
    }
}
