package com.adventnet.zoho.db.importutil.json;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.bi.fileparseutil.FileParseUtil;
import com.zoho.bi.fileparseutil.FileParserExternalAPI;
import com.zoho.bi.fileparseutil.FileUtilException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class JSONUtil {
    /** Throws when the JSON file is larger than the user may import. */
    public static void checkIfJSONFileSizeExceeds(ZDBRequest request, long size) throws Exception {
        long allowed = getAllowedSizeForJSONImport(request);
        if (size > allowed) {
            throw new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_WEB, new Object[] {allowed / (1024 * 1024)}, null);
        }
    }

    /** The import goes into a table that is stored already. */
    public static boolean checkIfTblExistsAlready(Long objId, ZDBRequest request) {
        return objId != null && !ViewConfig.isNew(objId);
    }

    /** The row that maps a column to the JSON node its values are read from. */
    public static Row createJSONNodeColumnMap(Object colId, String jsonNode) {
        Row row = new Row("JSONNodeColumnMap");
        row.set("COLUMNID", colId);
        row.set("JSONNODE", jsonNode);
        return row;
    }

    /** Writes the JSON file's records as CSV into csvFile, within the user's column, line and size limits. */
    public static Object generateCSV(File jsonFile, File csvFile, Boolean retainColNames, List allowedNodes, ZDBRequest request, Map nodeDispNameMap, Long id, JSONObject json) throws Exception {
        int maxColumns = ZDBImportUtil.getImportMaxColCountForUser(request, 1000);
        int maxColumnCount = Integer.parseInt(ZDBGlobalSettings.get("max.allowed.cols", Integer.toString(maxColumns)));
        Long maxAllowedLines = Long.parseLong(ZDBGlobalSettings.get("max.allowed.lines"));
        return FileParseUtil.convertJSONToCSV(retainColNames, allowedNodes != null ? allowedNodes : new ArrayList(), nodeDispNameMap, maxColumnCount, getAllowedSizeForJSONImport(request), false,
                checkIfTblExistsAlready(id, request), maxAllowedLines, jsonFile.getPath(), csvFile.getPath(), "");
    }

    /** The largest JSON file (bytes) that may be imported (setting import.json.max.size.mb, in MB). */
    public static long getAllowedSizeForJSONImport(ZDBRequest request) {
        return Long.parseLong(ZDBGlobalSettings.get("import.json.max.size.mb", "100")) * 1024L * 1024L; // No I18N
    }

    /**
     * The selected nodes that the file's records hold, in the order selected; empty when none is.
     * json is the XML file as JSON, or null for a JSON file.
     */
    public static ArrayList getValidNodes(File file, ZDBRequestHttpImpl request, ArrayList<String> selectedNodes, JSONObject json) throws Exception {
        int maxColumns = ZDBImportUtil.getImportMaxColCountForUser(request, 1000);
        int maxColumnCount = Integer.parseInt(ZDBGlobalSettings.get("max.allowed.cols", Integer.toString(maxColumns)));
        try {
            return FileParserExternalAPI.getAllowedNodes(file, selectedNodes, json, maxColumnCount);
        } catch (FileUtilException e) {
            if (e.errCode == FileUtilException.INVALID_COLUMNS_SELECTED) {
                return new ArrayList();
            }
            throw e;
        }
    }
}
