package com.adventnet.zoho.db.clientapi.dbusers;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users of a workspace from a configuration {userInfo: [{zaid, workspaceIds, emailIds}], role,
 * inviteMail, mailSubject, mailMessage}; a zaid of "-1" is the default domain.
 */
public class ZADBUserUtil {
    /** The workspace role whose users are the workspace's admins; other roles leave them plain users. */
    public static final int WORKSPACE_ADMIN_ROLE = 1;

    /** Adds the users to the workspace, in the caller's transaction, and mails them the invitation when inviteMail is set. */
    public static void addDBUsers(ZDBRequestHttpImpl request, long id, JSONObject json) throws Exception {
        JSONArray userInfo = json.getJSONArray("userInfo");
        for (int i = 0; i < userInfo.length(); i++) {
            JSONObject users = userInfo.getJSONObject(i);
            if (!isForWorkspace(users, id)) {
                continue;
            }
            ArrayList<String> emailIds = getEmailIds(users);
            ZRDBUserUtil.addDbUser(request, ZDBZIDUtil.getZUIDFromDBId(id, request), emailIds.toArray(new String[0]), id, users.optString("zaid", "-1"));
            if (json.optBoolean("inviteMail", false)) {
                for (String emailId : emailIds) {
                    ZDBMailUtil.send(json.getString("mailSubject"), json.getString("mailMessage"), emailId, null, request.getEmailId(), true, true, null, null, null, null);
                }
            }
        }
    }

    /** Makes the users admins of the workspace for the admin role, else takes them out of its admins. */
    public static void changeWorkspaceUsersRoles(ZDBRequestHttpImpl request, long id, JSONObject json) throws Exception {
        int role = json.getInt("role");
        JSONArray userInfo = json.getJSONArray("userInfo");
        for (int i = 0; i < userInfo.length(); i++) {
            JSONObject users = userInfo.getJSONObject(i);
            if (!isForWorkspace(users, id)) {
                continue;
            }
            if (role == WORKSPACE_ADMIN_ROLE) {
                ZDBSecurityUtil.addNewUserInGroupOrDBOwners(request, id, getDomainId(users), true, getEmailIds(users), request.getZDBAction());
            } else {
                ZDBSecurityUtil.removeUsersInGroupOrDBOwners(request, id, getDomainId(users), "ZDBDelAdminUsers", true, getEmailIds(users)); // No I18N
            }
        }
    }

    private static boolean isForWorkspace(JSONObject users, long id) {
        JSONArray workspaceIds = users.getJSONArray("workspaceIds");
        for (int i = 0; i < workspaceIds.length(); i++) {
            if (Long.parseLong(String.valueOf(workspaceIds.get(i))) == id) {
                return true;
            }
        }
        return false;
    }

    private static ArrayList<String> getEmailIds(JSONObject users) {
        ArrayList<String> emailIds = new ArrayList<String>();
        JSONArray emails = users.getJSONArray("emailIds");
        for (int i = 0; i < emails.length(); i++) {
            emailIds.add(emails.getString(i));
        }
        return emailIds;
    }

    private static String getDomainId(JSONObject users) {
        String zaid = users.optString("zaid", "-1");
        return "-1".equals(zaid) ? null : zaid;
    }
}
