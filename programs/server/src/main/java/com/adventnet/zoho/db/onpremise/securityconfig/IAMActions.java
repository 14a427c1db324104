/*
 * Applies and reads organization-wide security settings through the IAM and Accounts services:
 * auth-domain policies, account lockout, password rules, IP allowlists, payload encryption flags
 * and OAuth client registration. Most bulk writes take the org list from ZROPUtil, append the
 * partner org, keep orgs whose status is 1, and update each org's default auth domain separately.
 * A failure on one org is logged and the loop moves on to the next org. Auth-domain and password
 * policy reads use the partner org as the reference, the lockout read uses the current user's auth
 * domains, and the IP allowlist read samples the regular orgs. Password and payload-encryption
 * changes also write matching keys to the YAML properties through ZROPUtil.updateYamlProperties.
 */
package com.adventnet.zoho.db.onpremise.securityconfig;

import com.adventnet.iam.AuthDomainVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgIPRange;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.UserAPI;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PasswordExpiryNotificationUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.service.policies.UserSessionService;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.ear.payloadencryptagent.EARKeyManager;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMActions {
	
	/**
	 * These three public fields are taken from the IAMProxy singleton when an instance is created.
	 */
	public IAMProxy iamProxy = IAMProxy.getInstance();
	public OrgAPI orgAPI = iamProxy.getOrgAPI();
	public UserAPI userAPI = iamProxy.getUserAPI();

	/**
	 * Records from this class are logged under the UserSessionService logger name.
	 */
	private static final Logger LOGGER = Logger.getLogger(UserSessionService.class.getName());

	private final AuthDomainVOAPI authDomainVOAPI = IAMProxy.getInstance().getAuthDomainVOAPI();
	private final PasswordExpiryNotificationUtil expiryNotificationUtil = new PasswordExpiryNotificationUtil();

    /**
     * Pushes policyMap into the default auth domain of each active org. Only IAMException is
     * caught per org, so the method returns normally even when some orgs fail, while an unchecked
     * exception escapes the lambda and stops the remaining orgs.
     */
    public void addAuthDomainPolicyToAllOrgs(Map<String, String> policyMap) throws Exception {
        List<Org> orgs = ZROPUtil.getAllOrgs();
        // The partner org is appended to the list from getAllOrgs so it gets the same policy, but
        // it still has to pass the status filter below.
        orgs.add(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()));
        orgs.stream().filter(org -> org.getOrgStatus() == 1)
                .forEach(org -> {
					try {
						authDomainVOAPI.updateAuthDomainPolicy(String.valueOf(org.getZOID()),
								AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, policyMap);
					} catch (IAMException e) {
						LOGGER.log(Level.SEVERE,"Failed to add policy for the org - {0} due to Exception - {1}",
								new Object[]{org.getZOID(), e});
					}
				});
	}

	/**
	 * Removes the named policies from each active org's default auth domain. Unlike the add path,
	 * any Exception per org is caught and logged.
	 */
	public void deleteAuthDomainPolicyToAllOrgs(List<String> policies) throws Exception {
		List<Org> orgs = ZROPUtil.getAllOrgs();
		orgs.add(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()));
		orgs.stream().filter(org -> org.getOrgStatus() == 1)
				.forEach(org -> {
					try {
						authDomainVOAPI.deleteAuthDomainPolicy(String.valueOf(org.getZOID()),
								AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, policies);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Failed to delete policy for the org - {0} due to Exception - {1}",
								new Object[]{org.getZOID(), e});
					}
				});
	}

	/**
	 * Reads only the partner org's policies. A null result becomes an empty map, and the raw Map
	 * cast turns the API's return type into Map<String, String> without a check.
	 */
	public Map<String, String> getAllAuthDomainPolicies() throws Exception {
		String adminZoid = String.valueOf(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()).getZOID());
		return (Map) Optional.ofNullable(authDomainVOAPI.getAuthDomainPolicies(adminZoid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME))
				.orElse(Collections.emptyMap());
	}

	/**
	 * Writes the three lockout values to the default auth domain of the given account. For
	 * example, duration 30, failedAttempts 5 and lockPeriod 15 are sent on a builder with no other
	 * fields set.
	 */
	public void addAccLckPolicy(String zaid, int duration, int failedAttempts, int lockPeriod) {
		// Any failure is logged and rethrown, so the caller can tell whether the lockout policy was
		// stored.
		try {
			AccountsProto.Account.AuthDomain.Builder adb = AccountsProto.Account.AuthDomain.newBuilder().setDuration(duration)
					.setAllowedFailedLoginAttempts(failedAttempts).setLockPeriod(lockPeriod);
			RestProtoUtil.POSTonPUT(Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME), adb.build());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to add due to exception - {0}", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns an empty map when the user has no auth domains or none has all three values above
	 * zero. For example, with domains [lock 0, attempts 5, duration 30] and [lock 15, attempts 5,
	 * duration 30], the first is skipped because lockPeriod is 0, and the second fills the map.
	 */
	public Map<String, Integer> getAccLockOutPolicy() throws Exception {
		Map<String, Integer> policy = new HashMap<>();
		ArrayList<AccountsProto.Account.AuthDomain> allAuthDomains = IAMUtil.getUserAuthDomainsInOrder(ZAAccountsUtil.getCurrentUser());
		if (allAuthDomains != null) {
			// Use the first auth domain that has a complete lockout configuration
			for (AccountsProto.Account.AuthDomain authDomain : allAuthDomains) {
				int lockPeriod = authDomain.getLockPeriod();
				int allowedFailedAttempts = authDomain.getAllowedFailedLoginAttempts();
				int duration = authDomain.getDuration();
				if (lockPeriod > 0 && allowedFailedAttempts > 0 && duration > 0) {
					policy.put("duration", duration);
					policy.put("allowedFailedAttempts", allowedFailedAttempts);
					policy.put("lockPeriod", lockPeriod);
					break;
				}
			}
		}
		return policy;
	}

    /**
     * The notification schedule is updated from the policy's expiry days before any org is
     * changed. One PasswordPolicy object is shared, and setZID rewrites it before each org's
     * update, so the stream has to stay sequential.
     */
    public void addPasswordPolicyToAllOrgs(Map<String, Object> passwordPolicyMap) throws Exception {
		PasswordPolicy passwordPolicy = new PasswordPolicy(passwordPolicyMap);
		expiryNotificationUtil.handlePasswordNotifySchedule(passwordPolicy.getPasswordExpiryDays());
        List<Org> orgs = ZROPUtil.getAllOrgs();
        orgs.add(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()));
        // Orgs that use SAML authentication are left unchanged, as are inactive orgs.
        orgs.stream().filter(org -> org.getOrgStatus() == 1 && !org.isUsingSAMLAuthentication())
                .forEach(org -> {
					try {
						String zaid = String.valueOf(org.getZOID());
						passwordPolicy.setZID(org.getZOID());
						authDomainVOAPI.updatePasswordPolicy(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, passwordPolicy);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Failed to update password policy to the org - {0} due to exception - {1}",
								new Object[]{org.getZOID(), e});
					}
				});
		// Runs after every org update has been attempted, whether or not any failed. It mirrors
		// the three complexity settings into the YAML properties. Map.of rejects null values.
		Map<String, Object> map = Map.of(
				"min.password.special.character", passwordPolicy.getMinimumSpecialChars(),
				"min.password.numeric.character", passwordPolicy.getMinimumNumericChars(),
				"enable.password.mixedcase.check", passwordPolicy.isMixedCaseEnforced());
		ZROPUtil.updateYamlProperties(map);
	}

	public PasswordPolicy getPasswordPolicy() throws Exception {
		String adminZoid = String.valueOf(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()).getZOID());
		return authDomainVOAPI.getPasswordPolicy(adminZoid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
	}

	public void deletePasswordPolicyToAllOrgs() throws Exception {
		// Passes -1 in place of an expiry-day count before any org's policy is removed.
		expiryNotificationUtil.handlePasswordNotifySchedule(-1);
		List<Org> orgs = ZROPUtil.getAllOrgs();
		orgs.add(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()));
		orgs.stream().filter(org -> org.getOrgStatus() == 1 && !org.isUsingSAMLAuthentication())
				.forEach(org -> {
					try {
						authDomainVOAPI.deletePasswordPolicy(String.valueOf(org.getZOID()), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Failed to remove password policy to the org - {0} due to exception - {1}",
								new Object[]{org.getZOID(), e});
					}
				});
		// Resets the YAML complexity keys to one special character, one numeric character and
		// mixed case enabled. These are given as strings, whereas the add path passes the policy's
		// own values.
		Map<String, Object> map = Map.of(
				"min.password.special.character", "1",
				"min.password.numeric.character", "1",
				"enable.password.mixedcase.check", "true");
		ZROPUtil.updateYamlProperties(map);
	}

    public void addIPRestrictionPolicy(String[] allowedIps, boolean enableForAdmin) throws Exception {

        // These checks run before any org is changed.
        if(allowedIps.length == 0) {
            throw new RuntimeException("List of allowed IPs cannot be empty");
        }
        for(String ip : allowedIps) {
            if(ip.split("-").length != 2) {
                throw new RuntimeException("Invalid IP range format: " + ip);
            }
        }
        List<Org> orgs = ZROPUtil.getAllOrgs();
        if(orgs == null || orgs.isEmpty()) {
            // Even an empty org list is rejected before the partner org is touched.
            throw new RuntimeException("Org List is empty");
        }
        Org adminOrg = orgAPI.getOrg(ZROPUtil.getPartnerOrgId());

        // When enableForAdmin is false, all of the partner org's ranges are removed and it is left
        // out of the loop. When it is true, the partner org is handled like any other org,
        // including the status check.
        if(enableForAdmin) {
            orgs.add(adminOrg);
        } else {
            orgAPI.deleteAllAllowedIPRangeForOrg(adminOrg.getZOID());
        }


        for(Org org : orgs){
            if(org.getOrgStatus() != 1) {
                continue;
            }
            // Existing ranges are cleared with role -1 before the new ones are added, so the list
            // is replaced rather than appended to. This call is not caught, so a failure here
            // stops the loop: earlier orgs keep the new list and later orgs are not updated.
            orgAPI.deleteAllAllowedIPRangeForOrgUserRole(org.getZOID(), -1);
            for(String ip : allowedIps) {
                String[] ipRange = ip.split("-");
                if(ipRange.length != 2) {
                    throw new RuntimeException("Invalid IP range format: " + ip);
                }
                try {
                    orgAPI.addAllowedIPRange( org.getZOID(), ipRange[0], ipRange[1]);
                } catch (Exception e) {
                    // Failures per range are logged, and the remaining ranges and orgs are still
                    // processed.
                    LOGGER.log(Level.SEVERE, "Failed to add IP restriction policy for org - {0} due to Exception - {1}", new Object[] {org.getZOID(), e});
                }
            }
        }
    }


    /**
     * Builds a map with isEnabled, allowedIPs and ipRestrictionForAdminOrg. The partner org is not
     * in the scanned list. Ranges come from the first active org that has any, which is enough
     * when addIPRestrictionPolicy gave every org the same list.
     */
    public Map<String, Object> getIPRestrictionPolicy() throws Exception {
        Map<String, Object> ipRestrictionPolicy = new HashMap<>();
        Set<String> allowedIPs = new HashSet<>();
        List<Org> orgs = ZROPUtil.getAllOrgs();
        for(Org org : orgs) {
            if(org.getOrgStatus() != 1) {
                continue;
            }
            try {
                List<OrgIPRange> orgIPRanges = orgAPI.getAllowedIPsForOrg(org.getZOID());
                for(OrgIPRange orgIPRange : orgIPRanges) {
                    for(IPRange ipRange : orgIPRange.getIPRanges()) {
                        String range = ipRange.getFromIPAsString() + "-" + ipRange.getToIPAsString();
                        allowedIPs.add(range);
                    }
                }
                // The Set drops duplicate ranges. The scan stops at the first org that yields
                // ranges, and orgs that throw are logged and skipped.
                if(!allowedIPs.isEmpty()) {
                    break;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to fetch IP restriction policy for org - {0} due to Exception - {1}", new Object[] {org.getZOID(), e});
            }
        }

        Org adminOrg = orgAPI.getOrg(ZROPUtil.getPartnerOrgId());

        try {
            List<OrgIPRange> orgIPRanges = orgAPI.getAllowedIPsForOrg(adminOrg.getZOID());
            // The flag is true only when the partner org has at least one OrgIPRange whose first
            // entry has a non-null range list. A lookup failure sets it to false.
            ipRestrictionPolicy.put("ipRestrictionForAdminOrg", !orgIPRanges.isEmpty() && orgIPRanges.get(0).getIPRanges() != null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch IP restriction policy for admin org - {0} due to Exception - {1}", new Object[] {adminOrg.getZOID(), e});
            ipRestrictionPolicy.put("ipRestrictionForAdminOrg", false);
        }

        // isEnabled depends only on the regular orgs, not on the partner org's flag.
        ipRestrictionPolicy.put("isEnabled", !allowedIPs.isEmpty());
        ipRestrictionPolicy.put("allowedIPs", allowedIPs);
        return ipRestrictionPolicy;
    }

    /**
     * Clears every range on each active org, including the partner org, and logs failures per org.
     */
    public void deleteIPRestrictionPolicy() throws Exception {
        List<Org> orgs = ZROPUtil.getAllOrgs();
        orgs.add(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()));
        for(Org org : orgs) {
            if(org.getOrgStatus() != 1) {
                continue;
            }
            try {
                orgAPI.deleteAllAllowedIPRangeForOrgUserRole(org.getZOID(), -1);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to delete IP restriction policy for org - {0} due to Exception - {1}", new Object[] {org.getZOID(), e});
            }
        }
    }

    public void enablePayloadEncryption() throws Exception {
		try {
			// The label "0" names the generated key pair and is also stored as
			// payload.encryption.keyId, so both refer to the same key.
			String keyLabel = "0";
			Map<String, Object> map = Map.of(
					"enable.payload.encryption", "true",
					"payload.encryption.keyId", keyLabel);
			// The key pair is generated before the YAML is written. Any Exception from either step
			// is logged and rethrown to the caller.
			EARKeyManager.generateRequestKeyPair(keyLabel);
			ZROPUtil.updateYamlProperties(map);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to enable payload encryption due to exception - {0}", e);
			throw e;
		}
	}

	/**
	 * Only the two YAML properties change here. No key pair is touched.
	 */
	public void disablePayloadEncryption() throws Exception {
		Map<String, Object> map = Map.of(
				"enable.payload.encryption", "false",
				"payload.encryption.keyId", "");
		ZROPUtil.updateYamlProperties(map);
	}

	/**
	 * Registers a new OAuth client for zuid and returns its credentials. The ID and secret are
	 * each built from "1000." plus a 4-character random code, with the boolean set to true for the
	 * ID and false for the secret. The client uses domain "System", ZID type 1, and zuid as both
	 * owner and creator.
	 */
	public Map<String, String> addOAuthCredentialsInIAM(int client_type, String client_name, String zuid) throws Exception {
        String clientId = AccountsUtil.generateClientCredentials("1000."+AccountsUtil.generateRandomCode(4), "1000", true);
        String clientSecret = AccountsUtil.generateClientCredentials("1000."+AccountsUtil.generateRandomCode(4),"1000", false);

        String homePageUrl = ZDBUtil.getFQDNServerUrl(true) + "/ZDBHome.cc";

        OAuthResourceProto.OAuthAppGroup.OAuthClient.Builder clientBuilder = OAuthResourceProto.OAuthAppGroup.OAuthClient.newBuilder()
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setClientDomain("System")
                .setClientName(client_name)
                .setClientType(client_type)
                .setZidType(1)
                .setZid(zuid)
                .setHomePageUrl(homePageUrl)
                .setCreatedBy(zuid);

        // The app group is looked up from the newly generated client ID, so the POST goes to the
        // group that owns that ID. Both headers are set to true before sending.
        String appGroupID = OAuth2Util.getOAuthGroupForClientID(clientId);
        OAuthResource.OAuthClientURI oauthClientUri = OAuthResource.getOAuthClientURI(appGroupID);
        oauthClientUri.addHeader("X-OAuth-Sync", "true");
        oauthClientUri.addHeader("X-OAuth-unified-secret", "true");
        oauthClientUri.POST(clientBuilder.build());

        return Map.of("clientId", clientId, "clientSecret", clientSecret);
    }

}
