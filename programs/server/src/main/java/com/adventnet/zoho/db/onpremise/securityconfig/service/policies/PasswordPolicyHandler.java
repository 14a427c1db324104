/*
 * Adds, removes and reads a password policy applied across all orgs. addPolicy reads an action
 * from the config JSON and either builds a policy map from that JSON with defaults or deletes the
 * policy. getPolicy returns the stored policy with some keys hidden, and handleMiscAction is
 * refused. Every error in addPolicy, including an unknown action, ends in the same failure
 * response.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.policies;

import com.adventnet.iam.PasswordPolicy;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.securityconfig.IAMActions;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PolicyUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.model.SecurityActions;
import com.adventnet.zoho.db.onpremise.securityconfig.service.SecurityPolicy;
import com.zoho.iam2.rest.ProtoUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class PasswordPolicyHandler extends PolicyUtil implements SecurityPolicy {
    private static final Logger LOGGER = Logger.getLogger(PasswordPolicyHandler.class.getName());
    private final IAMActions iamActions = new IAMActions();
    /**
     * These keys are stripped from the policy data before getPolicy returns it, so their values
     * never reach the caller.
     */
    private final List<String> keysToRemove = Arrays.asList("ZID",
            "MAX_INVALID_LOGINATTEMPT", "ACCOUNT_LOCK_PERIOD",
            "DICTIONARY_CHECK_ENABLED", "MIN_LENGTH_TO_IGNORE_CHECKS", "PASSWORD_MIN_AGE");

    @Override
    public Response addPolicy(ZDBRequest request) {
        try {
            JSONObject configObject = new JSONObject(request.getParameter("config"));
            // getString throws when action is absent, and the catch below turns that into a
            // failure response.
            String action = configObject.getString("action");
            SecurityActions securityActions = SecurityActions.fromString(action);
            ProtoUtil.getLoginHistory(request.getZUID(),null,1,20);
            switch (securityActions) {
                case ADD:
                    Map<String,Object> passwordPolicy = handlePasswordPolicy(configObject);
                    iamActions.addPasswordPolicyToAllOrgs(passwordPolicy);
                    return getSuccessResponse("Password Policy has been added successfully.");
                case DELETE:
                    iamActions.deletePasswordPolicyToAllOrgs();
                    return getSuccessResponse("Password Policy has been removed successfully.");
                default:
                    LOGGER.log(Level.SEVERE, "Invalid action - {0}", action);
                    throw new IllegalArgumentException("Invalid action: " + action);
            }

        } catch (Exception e) {
            // Errors from delete also land here and return the message about failing to add.
            LOGGER.log(Level.SEVERE, "Failed to due to exception - {0}", e);
            return getFailureResponse("Failed to Add Policy");
        }
    }

    @Override
    public Response getPolicy(ZDBRequest request) {
        try {
            PasswordPolicy passwordPolicy = iamActions.getPasswordPolicy();
            JSONObject result = new JSONObject();
            // A null policy yields only isEnabled false, with no policy key.
            if (passwordPolicy == null) {
                result.put("isEnabled", false);
            } else {
                Map<String, Object> policy = passwordPolicy.getData();
                // Removal works on the map returned by getData, and keys that are absent are
                // simply ignored.
                keysToRemove.forEach(policy::remove);
                result.put("isEnabled", true);
                result.put("policy", policy);
            }
            return getSuccessResponse(result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch password policy due to exception - {0}", e);
            return getFailureResponse("Unable to fetch Policy Details");
        }
    }

    @Override
    public Response handleMiscAction(String action, ZDBRequest request) throws Exception {
        throw new RuntimeException("Not Allowed");
    }

    /**
     * Copies the supported fields from the request config and fills any missing one with a
     * default: lengths 8 to 250, no special or numeric minimum, no mixed case, and -1 for expiry
     * and history.
     */
    private Map<String,Object> handlePasswordPolicy(JSONObject config){
        Map<String,Object> policyMap = new HashMap<>();
        policyMap.put("MIN_LEN", config.optInt("MIN_LEN", 8));
        policyMap.put("MAX_LEN", config.optInt("MAX_LEN", 250));
        policyMap.put("MIN_SPECIAL_CHARS", config.optInt("MIN_SPECIAL_CHARS", 0));
        policyMap.put("MIN_NUMERIC_CHARS", config.optInt("MIN_NUMERIC_CHARS", 0));
        policyMap.put("MIXED_CASE", config.optBoolean("MIXED_CASE", false));
        policyMap.put("PASS_EXPIRY", config.optInt("PASS_EXPIRY", -1));
        policyMap.put("PASSWORD_HISTORY", config.optInt("PASSWORD_HISTORY", -1));
        // This takes the MAX_LEN value, so a config with MAX_LEN 100 sets it to 100, and an absent
        // MAX_LEN gives 250.
        policyMap.put("MIN_LENGTH_TO_IGNORE_CHECKS", config.optInt("MAX_LEN", 250));
        // Sequence and continuous-character limits default to 0.
        policyMap.put("MIN_SEQUENCE_LENGTH", config.optInt("MIN_SEQUENCE_LENGTH", 0));
        policyMap.put("MIN_CONTINUOUS_CHARS", config.optInt("MIN_CONTINUOUS_CHARS", 0));
        return policyMap;
    }
}
