package com.adventnet.zoho.db.onpremise.securityconfig.service;

import com.adventnet.zoho.db.onpremise.securityconfig.service.policies.AccountLockoutPolicy;
import com.adventnet.zoho.db.onpremise.securityconfig.service.policies.IPRestrictionPolicy;
import com.adventnet.zoho.db.onpremise.securityconfig.service.policies.PasswordPolicyHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.policies.SecurityControlsHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.policies.UserSessionService;

import java.util.HashMap;
import java.util.Map;

public class SecurityPolicyFactory {
    /**
     * This static Map contains strategies for handling different security policies
     * identified by their respective strings.
     */
    private static final Map<String, SecurityPolicy> POLICY_MAP = new HashMap<>();

    // Add security policies to the POLICY_MAP
    static {
        POLICY_MAP.put("accLock", new AccountLockoutPolicy());
        POLICY_MAP.put("userSession", new UserSessionService());
        POLICY_MAP.put("password", new PasswordPolicyHandler());
        POLICY_MAP.put("secControls", new SecurityControlsHandler());
        POLICY_MAP.put("ipRestriction", new IPRestrictionPolicy());
    }

    /**
     * Retrieves the appropriate SecurityPolicy instance based on the given type.
     *
     * @param policyType the type of the security policy to retrieve.
     * @return the SecurityPolicy instance corresponding to the policy type.
     * @throws IllegalArgumentException if no policy matches the given type.
     */
    public static SecurityPolicy getPolicyHandler(String policyType) throws Exception {
        SecurityPolicy securityPolicy = POLICY_MAP.getOrDefault(policyType, null);
        if(securityPolicy == null) {
            throw new IllegalArgumentException("Invalid Policy type " + policyType);
        }
        return securityPolicy;
    }
}
