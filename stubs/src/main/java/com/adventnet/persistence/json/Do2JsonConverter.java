// Stand-in for the maker's persistence library: writes a DataObject's rows as JSON, {"TABLE": [{"COLUMN": value, ...}, ...], ...}.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {
    public static JSONObject getSerializedJSONObject(DataObject dataObject) throws Exception {
        JSONObject json = new JSONObject();
        for (String table : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator<Row> it = dataObject.getRows(table); it.hasNext(); ) {
                rows.put(it.next().getAsJSON());
            }
            json.put(table, rows);
        }
        return json;
    }

    public static String getJsonString(DataObject dataObject) throws Exception {
        return getSerializedJSONObject(dataObject).toString();
    }
}
