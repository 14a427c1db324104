package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class TableInfo {
    public static void checkIfInfoMatches(long id, String name, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("TableInfo.checkIfInfoMatches not written yet");
    }

    public static void escapeForProps(String name, boolean flag, PrintWriter printWriter) {
        throw new UnsupportedOperationException("TableInfo.escapeForProps not written yet");
    }

    public static Map getSavedInfo(String name, boolean flag, Object obj, boolean flag3, boolean flag4) {
        throw new UnsupportedOperationException("TableInfo.getSavedInfo not written yet");
    }

    public static void writeInfoForTable(Long id, ZDBRequestHttpImpl request, PrintWriter printWriter, List<String> list) {
        throw new UnsupportedOperationException("TableInfo.writeInfoForTable not written yet");
    }
}
