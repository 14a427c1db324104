package com.adventnet.zoho.db.clientapi.dbusers;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import org.json.JSONObject;

public class ZADBUserUtil {
    public static void addDBUsers(ZDBRequestHttpImpl request, long id, JSONObject json) {
        throw new UnsupportedOperationException("ZADBUserUtil.addDBUsers not written yet");
    }

    public static void changeWorkspaceUsersRoles(ZDBRequestHttpImpl request, long id, JSONObject json) {
        throw new UnsupportedOperationException("ZADBUserUtil.changeWorkspaceUsersRoles not written yet");
    }
}
