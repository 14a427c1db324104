package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A table's structure and data as a properties file (table name, row count, each column's data
 * type, each row in column order), and its comparison with a reference file kept under
 * qa/Reference; a differing file is kept under qa/MisMatch.
 */
public class TableInfo {

    private static final String QA_DIR = AppResources.getProperty("service.startPath") + "/qa/"; // No I18N

    /** Throws the differences of the table from the reference file; the new info is then kept under qa/MisMatch/tables. */
    public static void checkIfInfoMatches(long objId, String fileName, ZDBRequestHttpImpl request) throws Exception {
        String[] skipCols = request.getParameterValues("ZOHO_QA_SKIP_COLUMNS");
        StringWriter newText = new StringWriter();
        PrintWriter newInfoWriter = new PrintWriter(newText);
        writeInfoForTable(objId, request, newInfoWriter, skipCols == null ? null : Arrays.asList(skipCols));
        newInfoWriter.flush();
        Map<String, String> newInfo = new LinkedHashMap<>(getSavedInfo(new StringReader(newText.toString()), true));
        Map<String, String> savedInfo = getSavedInfo(fileName, true, null, true, false);

        StringBuilder mismatches = new StringBuilder();
        for (Map.Entry<String, String> entry : newInfo.entrySet()) {
            String oldValue = savedInfo.remove(entry.getKey());
            if (!entry.getValue().equals(oldValue)) {
                mismatches.append("Mismatch in ").append(entry.getKey()).append(":: New Value = ").append(entry.getValue()).append(":: Old Value = ").append(oldValue).append('\n'); // No I18N
            }
        }
        for (Map.Entry<String, String> entry : savedInfo.entrySet()) {
            mismatches.append("New value not present for key ").append(entry.getKey()).append(":: Old Value = ").append(entry.getValue()).append('\n'); // No I18N
        }
        if (mismatches.length() > 0) {
            File mismatchDir = new File(QA_DIR + "MisMatch/tables"); // No I18N
            mismatchDir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(mismatchDir, fileName))) {
                out.write(newText.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            throw new ZDBException(TestErrorCodes.TABLE_INFO_MISMATCH, new Object[] {mismatches.toString()}, null);
        }
    }

    // Writes the text escaped as a properties file reads it back: in a key every space is
    // escaped, in a value only a leading one.
    public static void escapeForProps(String text, boolean isKey, PrintWriter printWriter) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case ' ':
                    printWriter.append(i == 0 || isKey ? "\\ " : " ");
                    break;
                case '\t':
                    printWriter.append("\\t");
                    break;
                case '\n':
                    printWriter.append("\\n");
                    break;
                case '\r':
                    printWriter.append("\\r");
                    break;
                case '\f':
                    printWriter.append("\\f");
                    break;
                case '\\': case '=': case ':': case '#': case '!':
                    printWriter.append('\\').append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        printWriter.append(String.format("\\u%04X", (int) c));
                    } else {
                        printWriter.append(c);
                    }
            }
        }
    }

    /**
     * The saved reference file (qa/Reference/tables for a table's info, qa/Reference/projects
     * otherwise; subDir, when given, below it) as key and value. A missing file throws when
     * throwIfMissing, else gives no entries; keepOrder keeps the file's order.
     */
    public static Map getSavedInfo(String fileName, boolean isTableInfo, Object subDir, boolean throwIfMissing, boolean keepOrder) throws Exception {
        File refFile = new File(QA_DIR + "Reference/" + (isTableInfo ? "tables" : "projects") + (subDir == null ? "" : "/" + subDir) + "/" + fileName); // No I18N
        if (!refFile.exists()) {
            if (throwIfMissing) {
                throw new ZDBException(TestErrorCodes.TABLE_INFO_MISMATCH, new Object[] {"REFERENCE_FILE_NOT_GIVEN " + refFile.getPath()}, null); // No I18N
            }
            return keepOrder ? new LinkedHashMap<String, String>() : new HashMap<String, String>();
        }
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(refFile), StandardCharsets.ISO_8859_1)) {
            return getSavedInfo(in, keepOrder);
        }
    }

    private static Map<String, String> getSavedInfo(java.io.Reader in, boolean keepOrder) throws Exception {
        Map<String, String> info = keepOrder ? new LinkedHashMap<String, String>() : new HashMap<String, String>();
        Properties props = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                info.put((String) key, (String) value);
                return super.put(key, value);
            }
        };
        props.load(in);
        return info;
    }

    /** The table's name, row count, its columns' data types and its rows (sorted), leaving out the columns to skip. */
    public static void writeInfoForTable(Long objId, ZDBRequestHttpImpl request, PrintWriter printWriter, List<String> skipCols) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        List<String> columns = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        writeProp("tablename", vc.getDisplayName(), printWriter); // No I18N
        for (Object[] col : vc.viewCols) {
            String dispName = (String) col[2];
            if ("__ZDBID".equals(col[1]) || (skipCols != null && skipCols.contains(dispName))) { // No I18N
                continue;
            }
            columns.add(dispName);
            writeProp("column." + dispName, String.valueOf(vc.getColMetaModelByColId((Long) col[0])[12]), printWriter); // No I18N
            String name = (String) col[1];
            com.zoho.reports.framework.formula.CustomFormulaConfig formula = vc.getCustomFormulaConfig((Long) col[0]);
            select.append(select.length() == 0 ? "" : ", ").append(formula != null ? "(" + formula.getDispActFormula() + ")" : name.startsWith("\"") ? name : '"' + name.replace("\"", "\"\"") + '"');
        }
        List<Object[]> rows = columns.isEmpty() ? new ArrayList<Object[]>() : SQLQueryAPI.getAsListOfArray("SELECT " + select + " FROM " + vc.getTableName() + " ORDER BY " + select, new RptSQLAdapter(vc.getDBID())); // No I18N
        writeProp("rowcount", String.valueOf(rows.size()), printWriter); // No I18N
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < columns.size(); j++) {
                row.append(j == 0 ? "" : ",").append(rows.get(i)[j]);
            }
            writeProp("row." + (i + 1), row.toString(), printWriter); // No I18N
        }
        printWriter.flush();
    }

    private static void writeProp(String key, String value, PrintWriter printWriter) {
        escapeForProps(key, true, printWriter);
        printWriter.append('=');
        escapeForProps(value, false, printWriter);
        printWriter.append('\n');
    }
}
