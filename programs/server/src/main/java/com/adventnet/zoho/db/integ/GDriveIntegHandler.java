package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import org.json.JSONObject;

/**
 * Tables opened from Google Drive: the gadgets server watches the Drive document for changes and
 * keeps a Drive file for the table ("name.zanalytics") that opens it. Calls go to the gadgets
 * server's GDrive API with the owner's OAuth token.
 */
public class GDriveIntegHandler {

    /** An access token of the user for the gadgets server's Drive scope, valid an hour. */
    public static String getOneHourValidOAuthToken(ZDBRequest request, Long zuId) throws Exception {
        return ConnectorUtil.getOneHourValidOAuthTokenByScope(request, zuId, "ZohoGadgets", ZDBGlobalSettings.get("gdrive.client.id"), "gdrive.ALL");
    }

    /**
     * Asks the gadgets server to notify changes of the Drive document gdocId, and records the
     * channel for the table (in the shared namespace, where the renewal task reads it). A renewal
     * (isNew false) replaces the table's earlier channel.
     */
    public static void configurePushNotification(ZDBRequest request, String gdocId, Long dbId, long objId, long zuId, boolean isNew) throws Exception {
        JSONObject resp = callGDriveAPI(request, zuId, "watchDoc", "gdocId", gdocId, "viewId", String.valueOf(objId));
        RptSQLAdapter adapter = new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
        if (!isNew) {
            SQLQueryAPI.executeUpdate("DeletePushNotificationEntry", new Object[][]{{"VIEWID", objId}}, adapter);
        }
        SQLQueryAPI.executeUpdate("AddPushNotificationEntry", new Object[][]{{"VIEWID", objId}, {"DBID", dbId}, {"ZUID", zuId}, {"GDOCID", gdocId},
                {"CHANNELID", resp.getString("channelId")}, {"EXPIRYTIME", resp.optLong("expiration", 0L)}}, adapter);
    }

    /** Has the gadgets server create the table's Drive file, and records its Drive id for the table. */
    public static void createNewGDriveResource(ZDBRequest request, String tableName, Long dbId, long objId, long zuId) throws Exception {
        JSONObject resp = callGDriveAPI(request, zuId, "createResource", "name", tableName + "." + ZDBIntegConstants.GDRIVE_EXTN, "viewId", String.valueOf(objId), "dbId", String.valueOf(dbId));
        SQLQueryAPI.executeUpdate("AddGDocInfo", new Object[][]{{"VIEWID", objId}, {"RESOURCEID", resp.getString("resourceId")}}, new RptSQLAdapter(objId));
    }

    /** Has the gadgets server delete the table's Drive file, when the table has one. */
    public static void deleteresourceinGDrive(ZDBRequest request, Long objId, long zuId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("GetGDocInfo", new Object[][]{{"VIEWID", objId}});
        Object resourceId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        if (resourceId != null) {
            callGDriveAPI(request, zuId, "deleteResource", "resourceId", resourceId.toString());
        }
    }

    /** POSTs the mode and the name-value pairs to the gadgets server's GDrive API and returns its JSON answer. */
    private static JSONObject callGDriveAPI(ZDBRequest request, long zuId, String mode, String... params) throws Exception {
        TargetURL post = new TargetURL(ZDBUtil.GADGETS_SERVER_URL + ZDBIntegConstants.GDRIVE_API, TargetURL.Method.POST);
        post.addParam("mode", mode, false, false, true);
        post.addParam("zservice", ZDBIntegConstants.GADGETS_ZSERVICE, false, false, true);
        for (int i = 0; i + 1 < params.length; i += 2) {
            post.addParam(params[i], params[i + 1], false, false, true);
        }
        post.addHeader("Authorization", "Zoho-oauthtoken " + getOneHourValidOAuthToken(request, zuId), true, false);
        int status = post.execute();
        if (status != 200) {
            throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
        }
        return post.getResponseAsJSONObject();
    }
}
