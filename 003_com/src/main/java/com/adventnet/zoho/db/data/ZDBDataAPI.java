package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import org.w3c.dom.Document;

public class ZDBDataAPI {
    public static void addDervColsForColIds(ArrayList<Long> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.addDervColsForColIds not written yet");
    }

    public static void addToRecentItems(ZDBRequestHttpImpl request, Long id, Integer num, String name, Long id4, Long id5) {
        throw new UnsupportedOperationException("ZDBDataAPI.addToRecentItems not written yet");
    }

    public static String checkAndGetOnTheFlyFormula(Long id, String name, String name2, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.checkAndGetOnTheFlyFormula not written yet");
    }

    public static int deleteAllRows(ViewConfig vc, boolean flag, HashMap hashMap, String name, ZDBRequest request, String name5) {
        throw new UnsupportedOperationException("ZDBDataAPI.deleteAllRows not written yet");
    }

    public static void fetchAllChildQueryTableDetails(ArrayList<Long> arrayList, Object obj, boolean flag) {
        throw new UnsupportedOperationException("ZDBDataAPI.fetchAllChildQueryTableDetails not written yet");
    }

    public static void getAllFormulaColMap(LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap1, LinkedHashMap<String,String> linkedHashMap2, LinkedHashMap<String,String> linkedHashMap3, LinkedHashMap<Integer,String> linkedHashMap4, ArrayList<Object[]> arrayList, ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getAllFormulaColMap not written yet");
    }

    public static ArrayList<Object[]> getColsInvInFormula(Long id) {
        throw new UnsupportedOperationException("ZDBDataAPI.getColsInvInFormula not written yet");
    }

    public static ArrayList<String> getCreatedDateInvCols(Long id, ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.getCreatedDateInvCols not written yet");
    }

    public static ArrayList<Object[]> getCurrentDateInvCols(Long id, ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.getCurrentDateInvCols not written yet");
    }

    public static ArrayList<Object[]> getDervColsForTable(Long id) {
        throw new UnsupportedOperationException("ZDBDataAPI.getDervColsForTable not written yet");
    }

    public static ArrayList<String> getDervColsNameForTable(Long id, ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("ZDBDataAPI.getDervColsNameForTable not written yet");
    }

    public static ArrayList<String> getDynamicDervColsNameForTable(Long id, ArrayList<Object[]> arrayList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getDynamicDervColsNameForTable not written yet");
    }

    public static String getFilterWhere(ZDBTableGrid zDBTableGrid) {
        throw new UnsupportedOperationException("ZDBDataAPI.getFilterWhere not written yet");
    }

    public static String getFilterWhere(ZDBTableGrid zDBTableGrid, boolean flag) {
        throw new UnsupportedOperationException("ZDBDataAPI.getFilterWhere not written yet");
    }

    public static void getInfoForUpdateData(ViewConfig vc, ArrayList<String> arrayList, LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap3, LinkedHashMap<String,String> linkedHashMap4, LinkedHashMap<String,String> linkedHashMap5, LinkedHashMap<Integer,String> linkedHashMap6, Object[] objectArr, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getInfoForUpdateData not written yet");
    }

    public static String getInsertSQL(String name, String name1, StringBuilder stringBuilder) {
        throw new UnsupportedOperationException("ZDBDataAPI.getInsertSQL not written yet");
    }

    public static Object getJoinClause(ZDBTableGrid zDBTableGrid) {
        throw new UnsupportedOperationException("ZDBDataAPI.getJoinClause not written yet");
    }

    public static SQLQueryContext getSQLForView(String name, ViewConfig vc, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getSQLForView not written yet");
    }

    public static SQLQueryContext getSQLForView(String name, ViewConfig vc, boolean flag, boolean flag3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.getSQLForView not written yet");
    }

    public static Object[] getTrashViewDetails(Long id) {
        throw new UnsupportedOperationException("ZDBDataAPI.getTrashViewDetails not written yet");
    }

    public static String getUpdateSQL(String name, String name1) {
        throw new UnsupportedOperationException("ZDBDataAPI.getUpdateSQL not written yet");
    }

    public static String getUpdateSQL(String name, String name1, String[] stringArr) {
        throw new UnsupportedOperationException("ZDBDataAPI.getUpdateSQL not written yet");
    }

    public static Object[] getViewDetailsForGrid(Long id) {
        throw new UnsupportedOperationException("ZDBDataAPI.getViewDetailsForGrid not written yet");
    }

    public static Object[] getViewDetailsForGridWOE(Long id) {
        throw new UnsupportedOperationException("ZDBDataAPI.getViewDetailsForGridWOE not written yet");
    }

    public static void initVariables() {
        throw new UnsupportedOperationException("ZDBDataAPI.initVariables not written yet");
    }

    public static void setIntegDBDetails(Long id, DBConfig dBConfig, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataAPI.setIntegDBDetails not written yet");
    }

    public static void setQueryTableAsNeedsRefresh(ArrayList<Long> arrayList, Long id, ZDBRequest request, Long id3) {
        throw new UnsupportedOperationException("ZDBDataAPI.setQueryTableAsNeedsRefresh not written yet");
    }

    public static void updateAggDerivedColumnValues(String name, LinkedHashMap linkedHashMap) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateAggDerivedColumnValues not written yet");
    }

    public static void updateAllDerivedColumns(String name, LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap2, LinkedHashMap<String,String> linkedHashMap3, LinkedHashMap<String,String> linkedHashMap4) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateAllDerivedColumns not written yet");
    }

    public static void updateData(Document document, ViewConfig vc, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateData not written yet");
    }

    public static void updateDerivedColumnValues(String name, LinkedHashMap linkedHashMap, DBServerIpCred dBServerIpCred) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateDerivedColumnValues not written yet");
    }

    public static String updateSqlForInvCols(ArrayList<Object[]> arrayList, LinkedHashMap<String,String> linkedHashMap, LinkedHashMap<String,String> linkedHashMap2, String name, LinkedHashMap<String,String> linkedHashMap4, boolean flag) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateSqlForInvCols not written yet");
    }

    public static void updateStatDerivedColumnValues(String name, LinkedHashMap linkedHashMap) {
        throw new UnsupportedOperationException("ZDBDataAPI.updateStatDerivedColumnValues not written yet");
    }
}
