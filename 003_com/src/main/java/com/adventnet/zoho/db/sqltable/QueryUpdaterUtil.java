package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBRequest;

public class QueryUpdaterUtil {
    public static final String QT_OUTFILE_DIR = "QT_OUTFILE_DIR";

    public static void changeTheEngineType(String name, String name1, Long id) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.changeTheEngineType not written yet");
    }

    public static void delTempFileForQtOLDImpl(long id, String name, Long id2) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.delTempFileForQtOLDImpl not written yet");
    }

    public static int executeSelectIntoQuery_Old(String name, Long id, String name2, Object[] objectArr, Long id4) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.executeSelectIntoQuery_Old not written yet");
    }

    public static int fillTheTable_old(String name, Long id, String name2, ZDBRequest request, String name4, Long id5) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.fillTheTable_old not written yet");
    }

    public static Object getColumnNamesAsStringWithCommaSeparator_Old(String name, Long id, Object obj) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.getColumnNamesAsStringWithCommaSeparator_Old not written yet");
    }

    public static String[] getSelectIntoAndLoadDataQueriesForGivenSelQuery_Old(String name, String name1, String name2) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.getSelectIntoAndLoadDataQueriesForGivenSelQuery_Old not written yet");
    }

    public static boolean handleCustomFormulaCols(Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.handleCustomFormulaCols not written yet");
    }

    public static void renameTableAndDropTable(String name, String name1, Object obj) {
        throw new UnsupportedOperationException("QueryUpdaterUtil.renameTableAndDropTable not written yet");
    }
}
