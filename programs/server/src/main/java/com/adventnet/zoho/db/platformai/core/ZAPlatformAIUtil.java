package com.adventnet.zoho.db.platformai.core;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZAPlatformAIUtil {
    /**
     * Stores who may use GenAI on the token row configId: the roles and the users' ZUIDs. With
     * features ({"features":{"openai":[ids],"zia":[ids]}}) the enabled features are stored too;
     * without, the stored ones stay.
     */
    public static void updatePlatformAIUsersAndFeatures(Long configId, JSONArray roles, JSONArray zuids, JSONObject features, ZDBRequest request) throws Exception {
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter("" + request.getZSOID());
        SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZAOpenAIUpdateAllowedUsers", new Object[][]{{"ID", configId}, {"ALLOWEDUSERS", zuids.toString()}, {"ALLOWEDROLES", roles.toString()},
                {"MODIFIEDBY", request.getZUID()}, {"MODIFIEDTIME", System.currentTimeMillis()}}), adapter);
        if (features != null) {
            SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZAOpenAIUpdateFeatures", new Object[][]{{"ID", configId}, {"FEATURES", features.toString()}}), adapter);
        }
    }
}
