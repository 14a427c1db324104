// Stand-in for the maker's persistence library: reads the JSON of Do2JsonConverter back into a DataObject, each value in its column's type.
package com.adventnet.persistence.json;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.ColumnValues;
import org.json.JSONArray;
import org.json.JSONObject;

public class Json2DoConverter {
    /**
     * The rows come in as new rows to add. Column names are matched to the table's without regard
     * to case (Do2JsonConverter writes them in lower case). The flag is taken for the callers and
     * changes nothing here.
     */
    public static DataObject transformJsonString(String json, boolean flag) throws Exception {
        JSONObject obj = new JSONObject(json);
        DataObject d = new WritableDataObject();
        for (String table : obj.keySet()) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            JSONArray rows = obj.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                Row row = new Row(table);
                for (String key : r.keySet()) {
                    String col = key;
                    if (td != null) {
                        for (String name : td.getColumnNames()) {
                            if (name.equalsIgnoreCase(key)) {
                                col = name;
                            }
                        }
                    }
                    Object v = r.isNull(key) ? null : r.get(key);
                    row.set(col, ColumnValues.convert(table, col, v));
                }
                d.addRow(row);
            }
        }
        return d;
    }
}
