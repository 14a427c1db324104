package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class returns the json object of the response for viewlist based upon given search condition.
 * <p>
 */
public class ZDBReportSearchAPIResponse implements ZDBReportAPIConstants, ZDBExportConstants, SQLQueryColConstants, ZDBSecurityConstants
        , ZDBMetaDataErrorCodes {

    /**
     * This method returns the json object for get viewlist based on search.
     * @param viewList
     *              ArrayList<Object[]> - Search result
     * @return JSONObject - JSON Object of the Search result
     * @throws Exception - Throws an exception if an error occurs.
     */
    public static JSONObject getViewListAsJSON(ArrayList<Object[]> viewList, ZDBRequest req) throws Exception {
        // Empty input still yields the "keys" array, paired with an empty "values" array.
        JSONObject viewListObj = new JSONObject();

        // Keys are sent once and each row in "values" is a positional array, so this order must
        // match the order the row values are put below.
        JSONArray key = new JSONArray();
        JSONArray viewListArray = new JSONArray();

        key.put("viewName");
        key.put("viewId");
        key.put("type");
        key.put("dbId");
        key.put("createdTime");
        key.put("createdBy");
        key.put("modifiedTime");
        key.put("modifiedBy");

        // Each row must hold eight elements in query order. Casting a null or non-Long element to
        // long throws, and that aborts the whole response.
        for(int i=0; i<viewList.size(); i++){
            Object[] views = viewList.get(i);

            String viewName = (String)views[0];
            long viewId = (long)views[1];
            String type = (String) views[2];
            long dbId = (long)views[3];
            long createdTime = (long)views[4];
            // Owner and modifier are stored as ZUIDs and are sent as email ids. The viewer's ids
            // are never sent.
            String createdBy = ZDBZIDUtil.getEmailIdFromZUID((long)views[5]);
            long modifiedTime = (long)views[6];
            String modifiedBy = ZDBZIDUtil.getEmailIdFromZUID((long)views[7]);

            JSONArray value = new JSONArray();
            value.put(viewName);
            value.put(viewId);
            value.put(type);
            value.put(dbId);
            value.put(createdTime);
            value.put(createdBy);
            value.put(modifiedTime);
            value.put(modifiedBy);

            viewListArray.put(value);
        }
        viewListObj.put("keys", key);
        viewListObj.put("values", viewListArray);
        return viewListObj;
    }
}
