package com.adventnet.zoho.db.zshowinteg;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONArray;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;

public class ZAZShowIntegAPI {
    public static String[] getIframeUrlsForSlides(ZDBRequest request, String[] stringArr, Long id, String name, boolean flag, String name5) {
        throw new UnsupportedOperationException("ZAZShowIntegAPI.getIframeUrlsForSlides not written yet");
    }

    /** The ids of the slideshow's views, in the slideshow's order. */
    public static JSONArray getSlideshowViews(Long id, Long id1, ZDBRequest request) throws Exception {
        String query = SQLQueryAPI.getSQLString("ZDBGetSlideshowInfo", new Object[][]{{"SLIDEID", id}}, true);
        ArrayList<Object[]> slideInfo = SQLQueryAPI.getAsListOfArray(query, new RptSQLAdapter(id1));
        JSONArray viewIds = new JSONArray();
        for (Object[] row : slideInfo) {
            viewIds.put(row[1].toString());
        }
        return viewIds;
    }
}
