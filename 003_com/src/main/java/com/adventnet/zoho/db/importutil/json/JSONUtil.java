package com.adventnet.zoho.db.importutil.json;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class JSONUtil {
    public static void checkIfJSONFileSizeExceeds(ZDBRequest request, long id) {
        throw new UnsupportedOperationException("JSONUtil.checkIfJSONFileSizeExceeds not written yet");
    }

    public static boolean checkIfTblExistsAlready(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("JSONUtil.checkIfTblExistsAlready not written yet");
    }

    public static Row createJSONNodeColumnMap(Object obj, String name) {
        throw new UnsupportedOperationException("JSONUtil.createJSONNodeColumnMap not written yet");
    }

    public static Object generateCSV(File file, File file1, Boolean flag, List list, ZDBRequest request, Map map, Long id, JSONObject json) {
        throw new UnsupportedOperationException("JSONUtil.generateCSV not written yet");
    }

    public static long getAllowedSizeForJSONImport(ZDBRequest request) {
        throw new UnsupportedOperationException("JSONUtil.getAllowedSizeForJSONImport not written yet");
    }

    public static ArrayList getValidNodes(File file, ZDBRequestHttpImpl request, ArrayList<String> arrayList, JSONObject json) {
        throw new UnsupportedOperationException("JSONUtil.getValidNodes not written yet");
    }
}
