/*
 * Saves and reads organisation-wide session rules: idle timeout and session validity as
 * auth-domain policies, plus MFA and sign-in failure notification switches kept both as org
 * policies and as advanced settings. addPolicy runs each timeout pair through handlePolicy into an
 * add map or a remove list, then pushes both to all orgs through IAMActions. getPolicy reads the
 * same names back. handleMiscAction serves the login-audit action, which runs a login-history
 * query, resolves each user once per call through a cache map, and turns each row's type and
 * operation codes into display fields via setLoginEvents.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.policies;

import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.IAMActions;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PolicyUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.model.LoginAudit;
import com.adventnet.zoho.db.onpremise.securityconfig.model.SecurityActions;
import com.adventnet.zoho.db.onpremise.securityconfig.service.SecurityPolicy;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class UserSessionService extends PolicyUtil implements SecurityPolicy {

    private static final Logger LOGGER = Logger.getLogger(UserSessionService.class.getName());
    /**
     * One IAMActions instance per service, shared by addPolicy and getPolicy for all auth-domain
     * policy reads and writes.
     */
    private final IAMActions iamActions = new IAMActions();

    @Override
    public Response addPolicy(ZDBRequest request) {
        // The config parameter must hold JSON object text; if it can't be parsed, the constructor
        // throws before any policy or setting is touched.
        JSONObject configObject = new JSONObject(request.getParameter("config"));
        Map<String, String> addPolicyMap = new HashMap<>();
        List<String> removePolicyList = new ArrayList<>();

        // The idle timeout has a floor of 30, so idleTimeOut 10 is stored as "30" and 45 stays
        // "45"; an unchecked isIdleTimeOutEnabled queues the policy for deletion instead.
        handlePolicy(configObject, "isIdleTimeOutEnabled", "idleTimeOut", AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN.getPolicyName(), addPolicyMap, removePolicyList, 30L);
        // Session validity uses the same scheme with a floor of 7, so sessionValidFor 3 becomes
        // "7".
        handlePolicy(configObject, "isSessionValidityEnabled", "sessionValidFor", AccountsConstants.AuthDomainPolicy.SESSION_VALIDITY_IN_DAYS.getPolicyName(), addPolicyMap, removePolicyList, 7L);
        // The MFA and notification switches run outside the try, so their exceptions escape the
        // method instead of becoming a failure response, and they are already applied if the
        // auth-domain update below fails.
        enableOrDisableMFA(configObject.optBoolean("enableMfa", false));
        enableOrDisableFailNotification(configObject.optBoolean("enableSignInFailNotification", false));

        try {
            // Empty collections are skipped so IAMActions is only called when there is something
            // to add or delete.
            if (!addPolicyMap.isEmpty()) {
                iamActions.addAuthDomainPolicyToAllOrgs(addPolicyMap);
            }
            if (!removePolicyList.isEmpty()) {
                iamActions.deleteAuthDomainPolicyToAllOrgs(removePolicyList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update policy due to exception - {0}", e);
            return getFailureResponse("Failed to Add Policy");
        }

        return getSuccessResponse("Configurations has been saved successfully");
    }

    @Override
    public Response getPolicy(ZDBRequest request) {
        try {
            Map<String, String> domainpolicyMap = iamActions.getAllAuthDomainPolicies();
            // A policy counts as enabled only when its name is present in the map; absent ones
            // report the same defaults, 30 and 7, that addPolicy uses as floors.
            return getSuccessResponse(new JSONObject()
                    .put("ISIDLETIMEOUT", domainpolicyMap.containsKey(AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN.getPolicyName()))
                    .put("IDLETIMEOUT", domainpolicyMap.getOrDefault(AccountsConstants.AuthDomainPolicy.TICKET_IDLE_TIME_IN_MIN.getPolicyName(), "30"))
                    .put("ISSESSIONVALIDTILL", domainpolicyMap.containsKey(AccountsConstants.AuthDomainPolicy.SESSION_VALIDITY_IN_DAYS.getPolicyName()))
                    .put("SESSIONVALIDTILL", domainpolicyMap.getOrDefault(AccountsConstants.AuthDomainPolicy.SESSION_VALIDITY_IN_DAYS.getPolicyName(), "7"))
                    .put("ISMFAENABLED", SettingsManager.getAdvSettingsManager().getChecked("zrop.tfa.enabled"))
                    .put("ISSIGNINFAILNOTIFACTION", SettingsManager.getAdvSettingsManager().getChecked("zrop.signin.failed.notifications.enabled")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get policies due to exception - {0}", e);
        }
        // Reached only when reading policies or settings threw.
        return getFailureResponse("Unable to fetch Policy Details");
    }

    @Override
    public Response handleMiscAction(String actionStr, ZDBRequest request) throws Exception {
        // Only LOGINAUDITS is handled here; any other action throws IllegalArgumentException to
        // the caller.
        SecurityActions actions = SecurityActions.fromString(actionStr);
        switch (actions) {
            case LOGINAUDITS:
                JSONObject result = getLoginAudits(request);
                // Null means getLoginAudits caught an exception and logged it.
                if (result == null) {
                    return getFailureResponse("Unable to fetch Login Audits");
                }
                return getSuccessResponse(result);
            default:
                LOGGER.log(Level.SEVERE, "Invalid action - {0}", actions);
                throw new IllegalArgumentException("Invalid action: " + actions);
        }
    }

    public void enableOrDisableMFA(boolean status) {
        // The org policy is updated first, then the advanced setting that getPolicy reports as
        // ISMFAENABLED.
        ZROPUtil.updateOrgPolicyForOrgs(String.valueOf(status), OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG);
        SettingsManager.getAdvSettingsManager().addSetting("zrop.tfa.enabled", String.valueOf(status));
        LOGGER.log(Level.INFO, "Added MFA Policy");
    }

    public void enableOrDisableFailNotification(boolean status) {
        // Enabling reads the notifiable error codes from configuration, default empty; disabling
        // pushes an empty string so the org policy holds no codes.
        String errorCodes = status ? ZDBGeneralUtil.getPropFromConfiguration("zrop.signin.failure.error.codes", "") : "";
        // The callback passed here records the same status and codes through addSignInFailProps.
        ZROPUtil.updateOrgPolicyForOrgs(errorCodes, OrgPolicy.Policy.SIGNIN_FAILURE_NOTIFIABLE_ERROR_CODES, () -> ZROPUtil.addSignInFailProps(status, errorCodes));
        SettingsManager.getAdvSettingsManager().addSetting("zrop.signin.failed.notifications.enabled", String.valueOf(status));
        LOGGER.log(Level.INFO, "Added Sign-in Failure Notifications Policy");
    }

    /**
     * Sorts one policy into addMap or removeList from its enable flag; the stored value is never
     * below limit.
     */
    private void handlePolicy(JSONObject configObject, String enableKey, String valueKey, String policyName,
            Map<String, String> addMap, List<String> removeList, long limit) {
        if (configObject.optBoolean(enableKey, false)) {
            // optLong falls back to limit when the value is missing or not numeric, so an enabled
            // policy without a value gets the floor.
            long value = configObject.optLong(valueKey, limit);
            addMap.put(policyName, String.valueOf(Math.max(value, limit)));
        } else {
            removeList.add(policyName);
        }
    }

    /**
     * Returns null on any failure so handleMiscAction can answer with a failure response.
     */
    protected JSONObject getLoginAudits(ZDBRequest request) {
        List<LoginAudit> audits = new ArrayList<>();
        try {
            // Row cap from configuration, default 100; a non-numeric value throws here and ends in
            // the null return.
            long limit = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("zrop.login.audits.limit", "100"));
            JSONObject result = new JSONObject();
            // The operation codes and the failure code passed to the query are the same ones
            // setLoginEvents checks.
            String query = SQLQueryAPI.getSQLString(
                    "getLoginHistory",
                    new Object[][]{
                        {"LOGINOPERATION", new Object[]{"144", "13", "64"}},
                        {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()},
                        {"LOGINFAILURECODES", new Object[]{"102"}},
                        {"LIMIT", limit}
                    });
            List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, AdapterUtil.getResourceMetaDataAdapter());
            // Per-call cache keyed by zuid, so several rows for one user cost one lookup.
            Map<String, User> userMap = new HashMap<>();
            data.forEach(entry -> {// date,zuid,ip_address,operation,type
                // String.valueOf turns a null column into the text "null" instead of failing.
                String date = String.valueOf(entry[0]);
                String zuid = String.valueOf(entry[1]);
                String ip_address = String.valueOf(entry[2]);
                String operation = String.valueOf(entry[3]);
                String type = String.valueOf(entry[4]);

                User user = getUserDetails(userMap, zuid);

                String userName = user != null ? user.getDisplayName() : "Unknown";
                String userRole = user != null ? ZROPLicenseUtil.getRoleStrForLic(user.getUserRole()) : "Unknown";
                // With a null user, getAuthType throws inside its own try and returns "Local
                // Authentication".
                String authType = getAuthType(user);

                LoginAudit audit = new LoginAudit(date, userName, userRole, ip_address, authType);
                // Rows whose type and operation match no branch keep whatever event fields the
                // constructor left.
                setLoginEvents(audit, type, operation);
                audits.add(audit);
            });
            result.put("data", audits);
            return result;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch the login audits due to exception - {0}", e);
        }
        return null;
    }

    private User getUserDetails(Map<String, User> userMap, String zuid) {
        User user = userMap.get(zuid);
        if (user == null) {
            try {
                // A zuid that is not a number, or a failed lookup, leaves the cache unchanged, so
                // later rows with that zuid try again and the caller receives null.
                user = ZDBZIDUtil.getIamUser(Long.valueOf(zuid));
                userMap.put(zuid, user); // Cache user for future use
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to fetch user details for ZUID:: {0}", zuid);
            }
        }
        return user;
    }

    private String getAuthType(User user) {
        try {
            // An empty service name means the user belongs to no named service and is shown as
            // local authentication.
            String orgName = ZROPUtil.getZROPServiceName(user.getZOID());
            return orgName.isEmpty() ? "Local Authentication" : orgName;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get OrgName due to exception - {0}", e);
        }
        return "Local Authentication";
    }

    /**
     * Fills event type, status, failure reason and logout fields from the row's type and operation
     * code; only login_audit and failed_audit rows are handled.
     */
    public void setLoginEvents(LoginAudit loginAudit, String type, String operation) {
        if ("login_audit".equals(type)) {
            if (operation.equals("144")) {
                loginAudit.setEventType("Logout");
                loginAudit.setStatus("Success");
                loginAudit.setFailureReason("-");
                loginAudit.setLogoutType("Idle Timeout");
                loginAudit.setLogoutBy("System");
            } else if (operation.equals("13")) {
                loginAudit.setEventType("Login");
                loginAudit.setStatus("Success");
                loginAudit.setFailureReason("-");
                loginAudit.setLogoutType("-");
                loginAudit.setLogoutBy("-");
            } else if (operation.equals("64")) {
                loginAudit.setEventType("Logout");
                loginAudit.setStatus("Success");
                loginAudit.setFailureReason("-");
                loginAudit.setLogoutType("Manual");
                // For a manual logout the logout-by field copies the audit's own user, set from
                // the display name in getLoginAudits.
                loginAudit.setLogoutBy(loginAudit.getUser());
            }
        } else if ("failed_audit".equals(type) && operation.equals("102")) {
            loginAudit.setEventType("Login");
            loginAudit.setStatus("Failure");
            loginAudit.setFailureReason("Bad Credentials");
            loginAudit.setLogoutType("-");
            loginAudit.setLogoutBy("-");
        }
    }
}
