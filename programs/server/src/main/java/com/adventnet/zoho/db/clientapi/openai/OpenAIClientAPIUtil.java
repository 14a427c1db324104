package com.adventnet.zoho.db.clientapi.openai;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** The GenAI (OpenAI token) settings of an organization as the client API serves them. */
public interface OpenAIClientAPIUtil {
    /** Keeps the GenAI allowed users in step when users' roles change (old role by e-mail id). */
    void syncGenAIUsersForRoleChange(Map<String, Integer> emailToOldRole, int newRole, ZDBRequest req);

    /** Takes the users out of the GenAI allowed users, logging instead of failing. */
    void removeGenAIUsersQuietly(JSONArray emailIds, ZDBRequest req);

    /** Whether GenAI is turned on for the request's organization. */
    default boolean getGASkillStatus(ZDBRequest req) throws Exception {
        return APIFactoryProvider.getPlatformAIFactoryUtil().isGenAIEnabled(req.getZSOID(), req);
    }

    /** What a server adds to the token details beside the common fields; none by default. */
    default JSONObject getAdditionalInfo(ZDBRequest req) throws Exception {
        return new JSONObject();
    }
}
