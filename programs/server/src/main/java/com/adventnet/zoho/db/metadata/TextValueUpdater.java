package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptions;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * After a copy has drawn new surrogates, points the names built from them at the new ids: table
 * names T_id (TableDetails ids) and column names C_id (ColumnDetails ids), in the names themselves
 * and in the expressions and criteria that use them. Ids the copy did not remap stay.
 */
public class TextValueUpdater {
    private static final Pattern ID_NAME = Pattern.compile("\\b([CT])_([0-9]+)\\b");

    /** The tables whose text may hold table or column names. */
    private static final String[] TEXT_TABLES = {"TableDetails", "ColumnDetails", "ZDBFormulaColumn", "ZDBSysFormulaColumn", "ZAViewColExpr", "ZDBCriteria", "ZACriteria", "ZDBFilter", "ZDBQueryTblRefInfo"}; // No I18N

    private final TableDataFetcher fetcher;
    private final Map<String,Object> idMap;

    public TextValueUpdater(TableDataFetcher tableDataFetcher, Map<String,Object> idMap, ZDBCopyDBOptions zDBCopyDBOptions, ZDBRequest request) {
        this.fetcher = tableDataFetcher;
        this.idMap = idMap;
    }

    public void updateTextFields() {
        // Several tables share one list of joined rows; each list is updated once.
        Set<List<Object[]>> done = Collections.newSetFromMap(new IdentityHashMap<List<Object[]>, Boolean>());
        for (String tableName : TEXT_TABLES) {
            List<Object[]> rows = fetcher.getData(tableName);
            if (rows == null || !done.add(rows)) {
                continue;
            }
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    if (row[i] instanceof String) {
                        row[i] = mapNames((String) row[i], idMap);
                    }
                }
            }
        }
    }

    /** The text with its names T_id and C_id pointed at the ids the copy's id map gives them. */
    public static String mapNames(String text, Map<String,Object> idMap) {
        Matcher m = ID_NAME.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object newId = idMap.get(("T".equals(m.group(1)) ? "TableDetails_" : "ColumnDetails_") + m.group(2)); // No I18N
            m.appendReplacement(sb, newId != null ? m.group(1) + "_" + newId : m.group());
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
