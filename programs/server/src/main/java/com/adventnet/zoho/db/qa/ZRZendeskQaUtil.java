package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.TargetURL;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QA of the Zendesk connector: before a sync the test account is changed by the calls of
 * qa/zendesk/presync.json (each with method, path and params), made at the account of the setting
 * qa.zendesk.url with the Authorization header of the setting qa.zendesk.authorization.
 */
public class ZRZendeskQaUtil {
    private static final Logger LOGGER = Logger.getLogger(ZRZendeskQaUtil.class.getName());

    public static void processPreSyncOps(ZDBRequestHttpImpl request) throws Exception {
        File opsFile = new File(AppResources.getProperty("service.startPath") + "/qa/zendesk/presync.json"); // No I18N
        JSONArray ops = new JSONArray(new String(Files.readAllBytes(opsFile.toPath()), "UTF-8")); // No I18N
        String accountUrl = ZDBGlobalSettings.get("qa.zendesk.url"); // No I18N
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            TargetURL.Method method = TargetURL.Method.valueOf(op.getString("method")); // No I18N
            TargetURL target = new TargetURL(accountUrl + op.getString("path"), method); // No I18N
            target.addHeader("Authorization", ZDBGlobalSettings.get("qa.zendesk.authorization"), true, false); // No I18N
            JSONObject params = op.optJSONObject("params"); // No I18N
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    target.addParam(key, params.get(key).toString(), false, false, method != TargetURL.Method.GET);
                }
            }
            int status = target.execute();
            if (status < 200 || status >= 300) {
                throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
            }
            LOGGER.log(Level.INFO, "Zendesk pre-sync call {0} {1} done", new Object[] {method, op.getString("path")}); // No I18N
        }
    }
}
