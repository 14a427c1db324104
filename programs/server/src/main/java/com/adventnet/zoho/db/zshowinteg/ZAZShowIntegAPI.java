package com.adventnet.zoho.db.zshowinteg;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONArray;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ZAZShowIntegAPI {
    /**
     * The URL that opens each view of the slideshow, in the given order. The slideshow's id goes with
     * each view; with a private link, its key too, so that the view opens without a login. Extra
     * parameters, when given, are added to each URL as they are.
     */
    public static String[] getIframeUrlsForSlides(ZDBRequest request, String[] viewIds, Long slideId, String slideKey, boolean privateLink, String extraParams) throws Exception {
        String prefix = request.getDomainMap().getServerAliasURL(request) + request.getReportsContextName() + "/open-view/";
        String[] urls = new String[viewIds.length];
        for (int i = 0; i < viewIds.length; i++) {
            StringBuilder url = new StringBuilder(prefix).append(viewIds[i]).append("?SLIDEID=").append(slideId);
            if (privateLink) {
                url.append("&SLIDEKEY=").append(URLEncoder.encode(slideKey, StandardCharsets.UTF_8));
            }
            if (extraParams != null) {
                url.append('&').append(extraParams);
            }
            urls[i] = url.toString();
        }
        return urls;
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
