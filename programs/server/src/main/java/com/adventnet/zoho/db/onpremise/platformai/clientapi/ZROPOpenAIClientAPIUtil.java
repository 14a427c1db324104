/*
 * Serves the GenAI token settings to the client API: it reads the stored token row and reshapes it
 * into a JSON status document, saves a new key, vendor, user and feature configuration, edits the
 * allowed-user list and revokes the token. Token state is not held in this class; each operation
 * rereads it with getTokenDetails as a positional Object[] and reads its slots by index. Write
 * paths run that reread and the update inside TransactionUtil.invokeInTransaction. Callers pass
 * email ids while the stored list holds ZUIDs, so resolveEmailsToZUIDs and resolveZUIDsToEmails
 * convert between them and drop entries that do not resolve. The role-change and quiet-removal
 * methods funnel into addGenAIUsers or removeGenAIUsers and log failures instead of rethrowing
 * them.
 */
package com.adventnet.zoho.db.onpremise.platformai.clientapi;

import com.adventnet.zoho.db.clientapi.openai.OpenAIClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.general.ZRGeneralUtil;
import com.adventnet.zoho.db.onpremise.platformai.core.ZROPPlatformAIFactoryUtil;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.platformai.core.ZAPlatformAIConstants;
import com.adventnet.zoho.db.platformai.core.ZAPlatformAIErrorCodes;
import com.adventnet.zoho.db.platformai.core.ZAPlatformAIUtil;
import com.adventnet.zoho.db.restapi.util.ZAAIAPIUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.reports.pregen.PregenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZROPOpenAIClientAPIUtil implements OpenAIClientAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(ZROPOpenAIClientAPIUtil.class.getName());

    /**
     * Builds the response in two layers. Token keys are added only when a row exists and its
     * status is active (full detail) or revoked (status and users only). With no row or any other
     * status those keys are absent. Skill status, extra info, vendor options, the two property
     * flags and the add-on states are added in every case.
     */
    public JSONObject getTokenDetailsAsJSON(ZDBRequest req) throws Exception {

        LOGGER.log(Level.FINE, "Fetching GenAI token details for zsoId={0}", req.getZSOID());

        JSONObject tokenDetJSON = new JSONObject();

        Object[] tokenDetails  = APIFactoryProvider.getPlatformAIFactoryUtil().getTokenDetails(req);
        // Slot 2 holds the status. The row is null-checked first, so an unconfigured tenant yields
        // a null status instead of a NullPointerException.
        Integer tokenStatus    = tokenDetails != null ? (Integer) tokenDetails[2] : null;

        if(tokenDetails != null && ZAPlatformAIConstants.TOKEN_ACTIVE.equals(tokenStatus)) {

            JSONObject configuredFeatures = ZAAIAPIUtil.getConfiguredFeatures(tokenDetails);
            JSONObject allowedUsers       = ZAAIAPIUtil.getGenAIConfiguredUsers(tokenDetails);

            String openAIOrgId = (String) tokenDetails[7];
            // Only the presence of the org id in slot 7 is reported, never its value.
            boolean isOrgIdConfigured = openAIOrgId != null && !openAIOrgId.isEmpty();

            // A null slot 9 becomes "". A stored value is decrypted, and if decryption throws, the
            // raw stored string is kept so the response still carries an endpoint.
            String opLLMEndpoint = tokenDetails[9] != null ? tokenDetails[9].toString() : "";
            if(opLLMEndpoint != null && !opLLMEndpoint.isEmpty()) {
                try {
                    opLLMEndpoint = EARUtil.decrypt(opLLMEndpoint);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to decrypt OP LLM endpoint, falling back to stored value", e);
                }
            }

            Integer vendorType = (Integer) tokenDetails[11];
            Object  vendorId   = tokenDetails[10];

            if(vendorType != null) {
                tokenDetJSON.put("vendorType", vendorType);
            }
            if(vendorId != null) {
                tokenDetJSON.put("vendorId", vendorId);
            }

            boolean isKeyConfigured;
            // getVendorOptions tags the cloud-map vendors with vendorType 2. Those count as
            // configured when slot 8 is set, and all others when slot 9 (the endpoint slot) is
            // set. Example: vendorType 1 with an endpoint stored and slot 8 null gives true.
            if(Integer.valueOf(2).equals(vendorType)) {
                isKeyConfigured = tokenDetails[8] != null;
            } else {
                isKeyConfigured = tokenDetails[9] != null;
            }

            tokenDetJSON.put("status", tokenStatus);
            tokenDetJSON.put("enabledFeatures", configuredFeatures);
            // Stored ZUIDs are turned back into emails, and those without an email are dropped, so
            // the list can be shorter than the stored one.
            tokenDetJSON.put("allowedUsers", resolveZUIDsToEmails(allowedUsers.getJSONArray("users")));
            tokenDetJSON.put("isAPIKeyConfigured", isKeyConfigured);
            tokenDetJSON.put("isOrgIdConfigured", isOrgIdConfigured);
            tokenDetJSON.put("endpoint", opLLMEndpoint);

        } else if (tokenDetails != null && ZAPlatformAIConstants.TOKEN_REVOKED.equals(tokenStatus)) {
            JSONObject allowedUsers = ZAAIAPIUtil.getGenAIConfiguredUsers(tokenDetails);
            tokenDetJSON.put("status", tokenStatus);
            tokenDetJSON.put("allowedUsers", resolveZUIDsToEmails(allowedUsers.getJSONArray("users")));
        }

        // Always-computed — returned regardless of token status
        tokenDetJSON.put("genaiSkillStatus", getGASkillStatus(req));
        tokenDetJSON.put("additionalInfo",   getAdditionalInfo(req));
        tokenDetJSON.put("vendorOptions",    getVendorOptions());
        // The property is compared with the exact string "true", so a value such as "TRUE" gives
        // false.
        tokenDetJSON.put("isZiaEmbedding",   "true".equals(ZDBGeneralUtil.getPropFromConfiguration("zaswim.genai.embedding.zia.migrated", "false")));
        // Hide the Viewer role in the "Allowed Users" view
        tokenDetJSON.put("hideViewerRoleAllowedUsers", ZDBGeneralUtil.isPropEnabled("zaop.genai.allowedusers.hide.viewers", true));

        ZRGeneralUtil zrGeneralUtil = APIFactoryProvider.getZRGeneralUtil();
        // Boolean.TRUE.equals maps a null answer to false. The two nlppythonserver keys below are
        // put as returned, without this mapping.
        boolean isGenAIDownloaded = Boolean.TRUE.equals(zrGeneralUtil.isAddOnDownloaded("genai"));
        boolean isGenAIUptodate = Boolean.TRUE.equals(zrGeneralUtil.isAddOnUptodate("genai"));
        boolean isZiaDownloaded = Boolean.TRUE.equals(zrGeneralUtil.isAddOnDownloaded("zia"));
        boolean isZiaUptodate = Boolean.TRUE.equals(zrGeneralUtil.isAddOnUptodate("zia"));
        boolean isGenAIUpdateAvailable = Boolean.TRUE.equals(zrGeneralUtil.isAddOnUpdatesAvailable("genai"));
        boolean isZiaUpdateAvailable = Boolean.TRUE.equals(zrGeneralUtil.isAddOnUpdatesAvailable("zia"));
        tokenDetJSON.put("ISGENAIDOWNLOADED", isGenAIDownloaded);
        tokenDetJSON.put("ISGENAIUPTODATE", isGenAIUptodate);
        tokenDetJSON.put("ISZIADOWNLOADED", isZiaDownloaded);
        tokenDetJSON.put("ISZIAUPTODATE", isZiaUptodate);
        tokenDetJSON.put("ISNLPPYTHONSERVERDOWNLOADED", zrGeneralUtil.isAddOnDownloaded("nlppythonserver"));
        tokenDetJSON.put("ISNLPPYTHONSERVERUPTODATE", zrGeneralUtil.isAddOnUptodate("nlppythonserver"));
        tokenDetJSON.put("ISGENAIUPDATEAVAILABLE", isGenAIUpdateAvailable);
        tokenDetJSON.put("ISZIAUPDATEAVAILABLE", isZiaUpdateAvailable);
        // Readiness is derived from the six normalized flags, not from the raw add-on answers.
        tokenDetJSON.put("genAIReadinessStatus", ZROPGeneralUtil.checkGenAIReadiness(isGenAIUpdateAvailable, isZiaUpdateAvailable, isGenAIUptodate, isZiaUptodate, isGenAIDownloaded, isZiaDownloaded));
        return tokenDetJSON;
    }

    /**
     * Cloud-map entries come first, tagged vendorType 2, then entries from the other map tagged 1.
     * Each group is ordered by vendor id.
     */
    private static JSONArray getVendorOptions() {
        JSONArray vendorOptions = new JSONArray();
        addVendorOptions(vendorOptions, ZROPPlatformAIFactoryUtil.getCloudLlmMap(), 2);
        addVendorOptions(vendorOptions, ZROPPlatformAIFactoryUtil.getOpLlmMap(), 1);
        return vendorOptions;
    }

    /**
     * Sorting by key fixes the order whatever map type is passed. Example: the map {3:"c", 1:"a"}
     * with type 1 appends {vendorType 1, vendorId 1, value "a"} and then {1, 3, "c"}.
     */
    private static void addVendorOptions(JSONArray vendorOptions, Map<Integer, String> vendorMap, int vendorType) {
        vendorMap.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
            .forEach(entry -> {
                JSONObject vendorOption = new JSONObject();
                vendorOption.put("vendorType", vendorType);
                vendorOption.put("vendorId", entry.getKey());
                vendorOption.put("value", entry.getValue());
                vendorOptions.put(vendorOption);
            });
    }

    /**
     * vendorType, vendorId and enabledFeatureIds are required, since getInt and getJSONArray throw
     * when they are missing. orgId turns from "" into null, and isAPIKeyModified defaults to true.
     * Emails are resolved before the transaction opens, so unknown emails are skipped rather than
     * failing the save.
     */
    public void saveTokenConfiguration(JSONObject config, ZDBRequest request) throws Exception {

        int vendorType = config.getInt("vendorType");
        int vendorID = config.getInt("vendorId");
        String apikey = config.optString("apiKey", "");
        String orgId = emptyToNull(config.optString("orgId", ""));
        String endpoint = config.optString("endpoint", "");
        boolean isAPIKeyModified = config.optBoolean("isAPIKeyModified", true);
        JSONArray allowedUserEmailsJSON = config.optJSONArray("allowedUserEmailIds");
        JSONArray allowedUserZUIDs = resolveEmailsToZUIDs(allowedUserEmailsJSON);
        JSONArray enabledFeatureIds = config.getJSONArray("enabledFeatureIds");

        LOGGER.log(Level.INFO, "Saving GenAI token configuration for zsoId={0}: vendorType={1}, vendorId={2}, allowedUserCount={3}",
                new Object[]{request.getZSOID(), vendorType, vendorID, allowedUserZUIDs.length()});

        // The row is reread inside the transaction so the decision below uses current state.
        TransactionUtil.invokeInTransaction(callBackData -> {
            Object[] tokenDetails = APIFactoryProvider.getPlatformAIFactoryUtil().getTokenDetails(request);
            Long openAIConfigID = tokenDetails != null ? (Long) tokenDetails[4] : null;
            Integer tokenStatus = tokenDetails != null ? (Integer) tokenDetails[2] : null;
            // The key is verified and stored again when the caller marks it modified, when no row
            // exists, or when the token is not active. Otherwise the config id from slot 4 is
            // reused. Example: an active token with isAPIKeyModified false skips verification and
            // only users and features are written.
            if(isAPIKeyModified || tokenDetails == null || !ZAPlatformAIConstants.TOKEN_ACTIVE.equals(tokenStatus)) {
                openAIConfigID = ZROPPlatformAIFactoryUtil.verifyAndAddAPIKey(apikey, orgId, endpoint, vendorID, vendorType, openAIConfigID, request);
            }
            // If verification returns no config id, users and features are not written.
            if (openAIConfigID != null) {
                // An empty roles array is passed together with the full resolved user list and the
                // feature payload.
                ZAPlatformAIUtil.updatePlatformAIUsersAndFeatures(openAIConfigID, new JSONArray(), allowedUserZUIDs, buildFeaturePayload(enabledFeatureIds), request);
            }
            return true;
        }, null);

        LOGGER.log(Level.INFO, "GenAI token configuration saved for zsoId={0}", request.getZSOID());

    }

    /**
     * Wraps the ids as {"features": {first key: ids, second key: []}}, so only the first feature
     * group carries entries.
     */
    private static JSONObject buildFeaturePayload(JSONArray enabledFeatureIds) {
        JSONObject features = new JSONObject();
        features.put("openai", enabledFeatureIds);
        features.put("zia", new JSONArray());
        return new JSONObject().put("features", features);
    }

    /**
     * Lets an optional field sent as "" be stored as null.
     */
    private static String emptyToNull(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * A null or empty input returns an empty array without any lookup. Output keeps input order,
     * skips ZUIDs that have no email, and repeats an email for a repeated ZUID.
     */
    private static JSONArray resolveZUIDsToEmails(JSONArray zuidsJSON) throws Exception {

        JSONArray emails = new JSONArray();
        if(zuidsJSON == null || zuidsJSON.isEmpty()) {
            return emails;
        }

        List<Long> zuidList = new ArrayList<>();
        for(int i = 0; i < zuidsJSON.length(); i++) {
            zuidList.add(zuidsJSON.getLong(i));
        }

        // All ZUIDs are resolved in one batch call, and results are read back per ZUID.
        HashMap<Long, String> zuidToEmail = ZDBZIDUtil.getEmailIdsFromZuIds(zuidList, false, true, false);

        for(Long zuid : zuidList) {
            String email = zuidToEmail.get(zuid);
            if(email != null) {
                emails.put(email);
            }
        }

        return emails;
    }

    /**
     * Mirrors resolveZUIDsToEmails in the other direction. Each email is looked up by its exact
     * string, and any that fail to resolve are logged and skipped. A list of only unknown emails
     * therefore yields an empty array.
     */
    private static JSONArray resolveEmailsToZUIDs(JSONArray emailsJSON) throws Exception {

        JSONArray zuids = new JSONArray();
        if(emailsJSON == null || emailsJSON.isEmpty()) {
            return zuids;
        }

        List<String> emailList = new ArrayList<>();
        for(int i = 0; i < emailsJSON.length(); i++) {
            emailList.add(emailsJSON.getString(i));
        }

        HashMap<String, Long> emailToZUID = ZDBZIDUtil.getZUIDsFromEmailIds(emailList, false);

        for(String email : emailList) {
            Long uid = emailToZUID.get(email);
            if(uid != null) {
                zuids.put(uid);
            } else {
                LOGGER.log(Level.WARNING, "GenAI allowed-user email could not be resolved to a ZUID and will be skipped: {0}", email);
            }
        }

        return zuids;
    }

    /**
     * Merges the resolved ZUIDs into the stored list. With no token row it throws GENAI_NOT_SETUP
     * from inside the transaction callback.
     */
    public void addGenAIUsers(JSONArray emailIds, ZDBRequest req) throws Exception {

        LOGGER.log(Level.INFO, "Adding {0} user(s) to GenAI allowed-users list for zsoId={1}",
                new Object[]{emailIds.length(), req.getZSOID()});

        JSONArray newZUIDs = resolveEmailsToZUIDs(emailIds);

        TransactionUtil.invokeInTransaction(callBackData -> {

            Object[] tokenDetails = APIFactoryProvider.getPlatformAIFactoryUtil().getTokenDetails(req);
            if(tokenDetails == null) {
                LOGGER.log(Level.WARNING, "Cannot add GenAI users — GenAI is not configured for zsoId={0}", req.getZSOID());
                throw new ZDBException(ZAPlatformAIErrorCodes.GENAI_NOT_SETUP);
            }

            // Slot 4 holds the config id, and it is read without a null check because the row was
            // checked above.
            Long openAIConfigID = (Long) tokenDetails[4];
            JSONObject existingUsers = ZAAIAPIUtil.getGenAIConfiguredUsers(tokenDetails);
            JSONArray existingZUIDs = existingUsers.getJSONArray("users");
            JSONArray existingRoles = existingUsers.getJSONArray("roles");

            // The set deduplicates against the stored users and also within the new list, because
            // add returns false for any id already present. Example: stored [10, 20] and new [20,
            // 30, 30] give [10, 20, 30], added 1, logged as 2 already present.
            Set<Long> existingSet = toSet(existingZUIDs);

            int addedCount = 0;
            for(int i = 0; i < newZUIDs.length(); i++) {
                long uid = newZUIDs.getLong(i);
                if(existingSet.add(uid)) {
                    existingZUIDs.put(uid);
                    addedCount++;
                }
            }

            // Existing roles are passed back as read and features as null, so only the user list
            // is changed.
            ZAPlatformAIUtil.updatePlatformAIUsersAndFeatures(openAIConfigID, existingRoles, existingZUIDs, null, req);

            LOGGER.log(Level.INFO, "Added {0} new user(s) to GenAI allowed-users list for zsoId={1} ({2} already present)",
                    new Object[]{addedCount, req.getZSOID(), newZUIDs.length() - addedCount});

            return true;
        }, null);

    }

    /**
     * Rebuilds the stored user list without the resolved ZUIDs and throws GENAI_NOT_SETUP when no
     * token row exists.
     */
    public void removeGenAIUsers(JSONArray emailIds, ZDBRequest req) throws Exception {

        LOGGER.log(Level.INFO, "Removing {0} user(s) from GenAI allowed-users list for zsoId={1}",
                new Object[]{emailIds.length(), req.getZSOID()});

        JSONArray zuidsToRemove = resolveEmailsToZUIDs(emailIds);

        TransactionUtil.invokeInTransaction(callBackData -> {

            Object[] tokenDetails = APIFactoryProvider.getPlatformAIFactoryUtil().getTokenDetails(req);
            if(tokenDetails == null) {
                LOGGER.log(Level.WARNING, "Cannot remove GenAI users — GenAI is not configured for zsoId={0}", req.getZSOID());
                throw new ZDBException(ZAPlatformAIErrorCodes.GENAI_NOT_SETUP);
            }

            Long openAIConfigID = (Long) tokenDetails[4];
            JSONObject existingUsers = ZAAIAPIUtil.getGenAIConfiguredUsers(tokenDetails);
            JSONArray existingZUIDs = existingUsers.getJSONArray("users");
            JSONArray existingRoles = existingUsers.getJSONArray("roles");

            // Filtering keeps the stored order. Example: stored [10, 20, 30] and remove [20, 99]
            // give [10, 30], and 99 has no effect.
            Set<Long> removeSet = toSet(zuidsToRemove);
            JSONArray updatedZUIDs = new JSONArray();
            for(int j = 0; j < existingZUIDs.length(); j++) {
                long uid = existingZUIDs.getLong(j);
                if(!removeSet.contains(uid)) {
                    updatedZUIDs.put(uid);
                }
            }

            ZAPlatformAIUtil.updatePlatformAIUsersAndFeatures(openAIConfigID, existingRoles, updatedZUIDs, null, req);

            LOGGER.log(Level.INFO, "GenAI allowed-users list now has {0} user(s) for zsoId={1} (was {2})",
                    new Object[]{updatedZUIDs.length(), req.getZSOID(), existingZUIDs.length()});

            return true;
        }, null);

    }

    /**
     * Collects the array's ids into a HashSet for constant-time membership checks; duplicates
     * collapse.
     */
    private static Set<Long> toSet(JSONArray zuids) {
        Set<Long> set = new HashSet<>();
        for(int i = 0; i < zuids.length(); i++) {
            set.add(zuids.getLong(i));
        }
        return set;
    }

    /**
     * Runs the named revoke query and then the embedding metadata deletion in one transaction,
     * both through the adapter for this zsoId.
     */
    public JSONObject revokeOpenAIToken(ZDBRequest req) throws Exception {

        LOGGER.log(Level.INFO, "Revoking GenAI/OpenAI token for zsoId={0}", req.getZSOID());

        TransactionUtil.invokeInTransaction(callBackData -> {
            String sqlString = SQLQueryAPI.getSQLString("ZAOPOpenAIRevokeToken");
            SQLQueryAPI.executeUpdate(sqlString, AdapterUtil.getResourceMetaDataAdapter("" + req.getZSOID()));
            PregenUtil.executeEmbeddingMetaDeletion(AdapterUtil.getResourceMetaDataAdapter("" + req.getZSOID()));
            return true;
        }, null);

        // Unregistration only runs once invokeInTransaction has returned without throwing. The
        // "success" response is likewise only reached on that path.
        ZROPPlatformAIFactoryUtil.unregisterOpLLMConfig();

        LOGGER.log(Level.INFO, "GenAI/OpenAI token revoked for zsoId={0}", req.getZSOID());

        JSONObject resp = new JSONObject();
        resp.put("revokeStatus", "success");
        return resp;
    }

    /**
     * Uses role 5 as the SA role, following the variable names. Only a move into or out of role 5
     * triggers a sync. Example: 3→4 returns at once, and 3→5 adds the user.
     */
    public void syncGenAIUserForRoleChange(String emailId, int oldRole, int newRole, ZDBRequest req) {
        boolean wasSecAdmin = (oldRole == 5);
        boolean isSecAdmin  = (newRole == 5);
        if (wasSecAdmin == isSecAdmin) {
            return; // SA status unchanged — no GenAI sync needed
        }
        syncGenAIUsersForRoleChange(Collections.singletonMap(emailId, oldRole), newRole, req);
    }

    @Override
    public void syncGenAIUsersForRoleChange(Map<String, Integer> emailToOldRole, int newRole, ZDBRequest req) {
        boolean isSecAdmin = (newRole == 5);

        // Quick filter: only collect emails whose SA status actually changed
        JSONArray emailIds = new JSONArray();
        for (Map.Entry<String, Integer> entry : emailToOldRole.entrySet()) {
            boolean wasSecAdmin = entry.getValue() != null
                    && entry.getValue() == 5;
            if (wasSecAdmin != isSecAdmin) {
                emailIds.put(entry.getKey());
            }
        }

        if (emailIds.length() == 0) {
            return; // No SA role change in this bulk set — skip GenAI sync
        }

        try {
            if (APIFactoryProvider.getPlatformAIFactoryUtil().getTokenDetails(req) == null) {
                return; // GenAI not configured
            }
            if (isSecAdmin) {
                addGenAIUsers(emailIds, req);
            } else {
                removeGenAIUsers(emailIds, req);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to sync GenAI allowed-users for bulk role change", e);
        }
    }

    @Override
    public void removeGenAIUsersQuietly(JSONArray emailIds, ZDBRequest req) {
        try {
            removeGenAIUsers(emailIds, req);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to remove GenAI allowed-users on deletion", e);
        }
    }

}
