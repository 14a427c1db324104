/*
 * Serves account lockout settings: addPolicy range-checks three lockout values and pushes them to
 * every org that does not use SAML authentication, getPolicy returns the current policy, and
 * handleMiscAction unlocks users or lists those still locked. Org updates go through the
 * IAMActions field, and unlocks go through the userAPI field inherited from PolicyUtil. Failures
 * for single orgs or users are logged and collected, so one failure does not stop the rest.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.policies;

import com.adventnet.iam.Org;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.securityconfig.IAMActions;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PolicyUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.model.SecurityActions;
import com.adventnet.zoho.db.onpremise.securityconfig.service.SecurityPolicy;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.zoho.accounts.AccountsProto;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLockoutPolicy extends PolicyUtil implements SecurityPolicy {
    private static final Logger LOGGER = Logger.getLogger(AccountLockoutPolicy.class.getName());
    private final IAMActions iamActions = new IAMActions();

    @Override
    public Response addPolicy(ZDBRequest request) {
        // This is parsed before the try, so a missing or malformed config parameter is thrown to
        // the caller instead of becoming a failure response.
        JSONObject configObject = new JSONObject(request.getParameter("config"));
        try {
            /* Values outside the allowed range become -1, which disables the lockout */
            int duration = validateOrDefault(configObject.optInt("duration"), 5, 20);
            int accLockPeriod = validateOrDefault(configObject.optInt("accountLockPeriod"), 15, 60);
            int maxFailedAttempts = validateOrDefault(configObject.optInt("maxFailedAttempts"), 3, 20);
            // The policy is pushed even when a value is -1; the check below only picks the
            // message.
            updatePolicy(duration, maxFailedAttempts, accLockPeriod);
            if (duration < 0 || accLockPeriod < 0 || maxFailedAttempts < 0) {
                return getSuccessResponse("Account lockout has been disabled successfully.");
            }
            return getSuccessResponse("Account lockout has been configured successfully.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to to add account lockout policy due to exception - {0}", e);
            return getFailureResponse("Failed to configure account lockout settings. Please try again.");
        }
    }

    @Override
    public Response getPolicy(ZDBRequest request) {
        try {
            return getSuccessResponse(iamActions.getAccLockOutPolicy());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to to while fetching locked users due to exception - {0}", e);
            return getFailureResponse("Unable to fetch Policy Details");
        }
    }

    @Override
    public Response handleMiscAction(String actionStr, ZDBRequest request) throws Exception {
        // An unknown name throws IllegalArgumentException from fromString; a known action other
        // than the two cases reaches the default branch and also throws.
        SecurityActions action = SecurityActions.fromString(actionStr);
        switch (action) {
            case UNLOCKUSERS: //Unlocking Users
                JSONObject unlockResult = unlockUsers(request);
                if (unlockResult == null) {
                    return getFailureResponse("Failed to unlock users. Please try again.");
                }
                return getSuccessResponse(unlockResult);
            case GETLOCKEDUSERS:
                JSONObject response = new JSONObject();
                Map<String, Integer> policy = iamActions.getAccLockOutPolicy();
                // The lockout counts as enabled whenever the returned policy map has any entry.
                response.put("isPolicyEnabled", !policy.isEmpty());
                response.put("lockedUsers", fetchLockedUsers(request));
                return getSuccessResponse(response);
            default:
                LOGGER.log(Level.SEVERE, "Invalid action - {0}", action);
                throw new IllegalArgumentException("Invalid action: " + action);
        }
    }

    /**
     * Unlocks the accounts of the given users.
     * Returns null if none of them could be unlocked.
     */
    protected JSONObject unlockUsers(ZDBRequest request) {
        I18NMap i18n = I18NAPI.get(request);
        String[] userIdsArr = request.getParameterValues("zuids");
        JSONObject result = new JSONObject();
        JSONArray successIds = new JSONArray();
        JSONArray failedIds = new JSONArray();
        Arrays.stream(userIdsArr).forEach(id -> {
            try {
                unlockerUserAccount(id);
                successIds.put(id);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to unlock user - {0} due to Exception - {1}", new Object[]{id, e});
                failedIds.put(id);
            }

        });
        // Null is returned only when every id failed, which includes an empty zuids list; a
        // partial success returns both id lists.
        if (failedIds.length() == userIdsArr.length) {
            return null;
        }
        result.put("msg", i18n.g("zrop.settings.js.users.unlocked"));
        result.put("successIds", successIds);
        result.put("failedIds", failedIds);
        return result;
    }

    private void unlockerUserAccount(String zuid) throws Exception {
        userAPI.releaseSigninFailureLock(zuid);
    }

    /**
     * Applies the account lockout policy to every org that does not use SAML authentication.
     */
    void updatePolicy(int duration, int maxFailedAttempts, int accLockPeriod) throws Exception {
        // The partner org is appended to the org list so it is updated along with the others.
        List<Org> orgs = ZROPUtil.getAllOrgs();
        orgs.add(orgAPI.getOrg(ZROPUtil.getPartnerOrgId()));
        /* Adding Policy to Each Org */
        AtomicBoolean failed = new AtomicBoolean(false);
        // The filter skips SAML orgs and leaves them unchanged.
        Optional.ofNullable(orgs).orElseThrow(() -> new RuntimeException("Org List is empty")).stream()
                .filter(org -> !org.isUsingSAMLAuthentication())
                .forEach(org -> {
                    // Each org is tried in turn, and an error is logged and flagged rather than
                    // thrown, so the remaining orgs are still updated.
                    try {
                        iamActions.addAccLckPolicy(String.valueOf(org.getZOID()), duration,
                                maxFailedAttempts, accLockPeriod);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while updating policy to OrgId {0}. Reason: {1} Trace: {2}", new Object[]{org.getZOID(), e.getMessage(), e.getStackTrace()});
                        failed.set(true);
                    }
                });
        // After the loop, any failed org turns the whole call into an exception, which addPolicy
        // reports as a failure even though other orgs may already hold the new values.
        if (failed.get()) {
            throw new RuntimeException("Failed to update the account lockout policy for some orgs");
        }
    }

    private int validateOrDefault(int value, int min, int max) {
        // Bounds are inclusive: with min 5 and max 20, both 5 and 20 are kept, while 4 or 21 give
        // -1.
        return (value >= min && value <= max) ? value : -1;
    }

    /**
     * Merges the admin's users list with its roList and keeps only users whose lock time is still
     * in the future, adding display fields to each kept user map in place.
     */
    private List<Map<String, Object>> fetchLockedUsers(ZDBRequest request) throws Exception {
        ZROPUserMgmtHandler zropUserMgmtHandler = ZROPUserMgmtHandler.getInstance();
        Map<String, List<Map<String, Object>>> allUsersList = zropUserMgmtHandler.showUsersListForAdmin(request);
        List<Map<String, Object>> usersList = allUsersList.get("usersList");
        List<Map<String, Object>> roList = allUsersList.get("roList");
        /*
        * Going through all the users and keeping only those who are still locked
        */
        return Stream.concat(usersList.stream(), roList.stream())
                .filter(user -> {
                    try {
                        String zuid = user.get("USER_ZUID").toString();
                        AccountsProto.Account.User.UserExtendedInfo uExInfo = Util.USERAPI.getUserExtendedInfo(zuid);
                        // A user with no extended info is treated as unlocked.
                        long lockedUntil = uExInfo == null ? -1 : uExInfo.getLockedUntil();
                        /*If user is unlocked (-1) or is not locked anymore (System.currentTimeMillis() > lockedUntil)*/
                        if (lockedUntil == -1 || System.currentTimeMillis() > lockedUntil) {
                            return false;
                        }
                        // A blank or absent ORGNAME is shown as local authentication.
                        if (user.getOrDefault("ORGNAME", "").toString().isEmpty()) {
                            user.put("ORGNAME", "Local Authentication");
                        }
                        // The format uses the server's default time zone and locale.
                        String lockedTill = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(lockedUntil));
                        user.put("LOCKEDUNTIL", lockedTill);
                        return true;
                    } catch (Exception e) {
                        // A user whose lock state cannot be read is left out rather than failing
                        // the whole list.
                        LOGGER.log(Level.SEVERE, "Failed to to check user Lockout duration due to exception - {0}", e);
                        return false;
                    }
                })
                .collect(Collectors.toList()); // Collect as a List
    }
}
