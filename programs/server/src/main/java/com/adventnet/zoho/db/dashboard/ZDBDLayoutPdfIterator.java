package com.adventnet.zoho.db.dashboard;

import java.util.List;
import org.json.JSONObject;

/** The elements of a dashboard's PDF export: each layout row (ZDBDashboardUtils.getDashboardConfig) with its entry of the layout config. */
public class ZDBDLayoutPdfIterator extends ZDBDashboardIterator {
    public ZDBDLayoutPdfIterator(List<Object[]> layoutRows, JSONObject layoutConfig) {
        for (Object[] row : layoutRows) {
            JSONObject item = layoutConfig.optJSONObject(String.valueOf(row[0]));
            if (item != null) {
                elements.add(new ZDBDLayoutElement(item));
            }
        }
    }
}
