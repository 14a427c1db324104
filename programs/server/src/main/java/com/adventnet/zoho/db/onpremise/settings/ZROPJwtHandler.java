/*
 * Serves JWT single sign-on settings for organizations over HTTP, with GET and POST handled the
 * same way and every reply written as one JSON object carrying a status and either a message or a
 * response. The CONFIG_ACTION parameter picks the path. enable or update builds org properties and
 * custom request-parameter lists and passes them to ZROPUtil.updateOrgJWTAuth. disable deletes JWT
 * auth for a comma-separated list of orgs, and listJWTOrgs reports each active org whose JWT auth
 * is enabled. An enable call with no org id first creates a new org under the acting user's org,
 * and all helpers work only on the request and the JSONObject passed in.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.JWTAuthentication;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.RequestParameter;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.zoho.accounts.JWTConstants;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no instance fields, so all per-request state lives in locals and in the JSONObject
 * built for each call.
 */
public class ZROPJwtHandler extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(ZROPJwtHandler.class.getName());

    /**
     * Keys and status values of the JSON reply; a failure is reported with the status value
     * "error".
     */
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String FAILURE = "error";

    /**
     * Accepted CONFIG_ACTION values, matched case-sensitively with equals, so "Enable" falls
     * through to the invalid-action reply.
     */
    private static final String ENABLE = "enable";
    private static final String UPDATE = "update";
    private static final String DISABLE = "disable";
    private static final String LIST_ORGS = "listJWTOrgs";
    /**
     * Fixed name of the login response entry; the token field name the user supplies becomes that
     * entry's value, not its name.
     */
    private static final String JWT_TOKEN_PARAM = "JWT_TOKEN_PARAM";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // POST is routed to doGet, so both verbs accept the same parameters and give the same JSON
        // reply.
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
        String action = request.getParameter("CONFIG_ACTION");
        JSONObject resp = new JSONObject();

        try
        {
            // Checked before the feature flag, so a request with no action reports the missing
            // action even when JWT is switched off. Each early exit writes the reply and returns,
            // so the shared writeResponse at the end runs at most once per request.
            if (action == null || action.trim().isEmpty())
            {
                resp.put(STATUS, FAILURE);
                resp.put(MESSAGE, "Missing CONFIG_ACTION");
                writeResponse(response, resp);
                return;
            }
            if (!isJWTFeatureEnabled())
            {
                resp.put(STATUS, FAILURE);
                resp.put(MESSAGE, "JWT feature is disabled");
                writeResponse(response, resp);
                return;
            }

            // enable and update share one method, which reads CONFIG_ACTION again to tell them
            // apart.
            if (ENABLE.equals(action) || UPDATE.equals(action))
            {
                upsertJWTAuth(request, zdbRequest, resp);
            }
            else if (DISABLE.equals(action))
            {
                disableJWTAuth(request, zdbRequest, resp);
            }
            else if (LIST_ORGS.equals(action))
            {
                resp.put(STATUS, SUCCESS);
                resp.put("response", listJWTOrgs());
            }
            else
            {
                resp.put(STATUS, FAILURE);
                resp.put(MESSAGE, "Invalid CONFIG_ACTION");
            }
        }
        catch (Exception e)
        {
            // Any exception from the handlers, including NumberFormatException from a bad org id
            // and IllegalArgumentException from algorithm or key checks, becomes an error reply
            // carrying the exception message; work done before the throw, such as a newly created
            // org or earlier deletions, is not undone here.
            LOGGER.log(Level.SEVERE, "Error while processing JWT action", e);
            resp.put(STATUS, FAILURE);
            resp.put(MESSAGE, e.getMessage() == null ? "JWT configuration failed" : e.getMessage());
        }

        writeResponse(response, resp);
    }

    /**
     * Builds the org's JWT settings from the request, filling each field the request leaves blank
     * from the org's current JWT auth, or from fixed defaults when there is none. Without
     * jwt_orgid only enable proceeds, by creating a new org; with an org id, enable and update
     * both edit that org but differ in how a missing key is handled, as decided in
     * resolveSigningKey.
     */
    private void upsertJWTAuth(HttpServletRequest request, ZDBRequest zdbRequest, JSONObject resp) throws Exception
    {
        String orgIdParam = request.getParameter("jwt_orgid");
        String action = request.getParameter("CONFIG_ACTION");
        boolean isUpdateAction = UPDATE.equals(action);
        boolean isEnableAction = ENABLE.equals(action);

        // A blank or missing org id is the create-new-org path for enable; for update it is an
        // error.
        if (orgIdParam == null || orgIdParam.trim().isEmpty())
        {
            if (isEnableAction)
            {
                String providedDisplayName = request.getParameter("jwt_display_name");
                // The org is created first, so if a later step throws, the new org remains and the
                // reply is an error.
                long orgId = createOrgForJWTEnable(providedDisplayName);

                // Read from the org just created, so whatever it returns serves as fallback values
                // the same way as for an existing org.
                JWTAuthentication enabledAuth = ZROPUtil.getOrgJWTAuth(orgId);
                String providedLoginUrl = request.getParameter("jwt_login_url");
                String providedLogoutUrl = request.getParameter("jwt_logout_url");
                String providedSecretKey = trimToNull(request.getParameter("jwt_hsa_secret_key"));
                // An uploaded key file wins over the jwt_rsa_public_key text field; both are
                // trimmed, and a blank result counts as absent.
                String providedPublicKey = trimToNull(ZROPUtil.getSAMLPublicKeyFromUploadedFile(request));
                if (providedPublicKey == null)
                {
                    providedPublicKey = trimToNull(request.getParameter("jwt_rsa_public_key"));
                }
                JWTConstants.JWTAlgs algorithm = resolveJWTAlgorithm(request.getParameter("jwt_algorithm"), providedSecretKey, providedPublicKey, enabledAuth);
                // isUpdateAction is always false on this path, so HS256 without a secret gets a
                // generated key and RS256 without a public key throws.
                String key = resolveSigningKey(algorithm, providedSecretKey, providedPublicKey, isUpdateAction, enabledAuth, request.getParameter("jwt_algorithm"));
                List<RequestParameter> customParams = getCustomParams(request);
                List<RequestParameter> deletedParams = getDeletedCustomParams(request, enabledAuth, customParams);

                Properties orgProps = new Properties();
                // The org property carries the ZAID derived from the numeric ZOID, not the ZOID
                // itself.
                orgProps.setProperty("orgId", RestProtoUtil.getZAIDFromZOID(orgId));
                String finalDisplayName = resolveValue(providedDisplayName, enabledAuth != null ? enabledAuth.getDisplayName() : "JWT Authentication");
                String finalLoginUrl = resolveValue(providedLoginUrl, enabledAuth != null ? enabledAuth.getLoginURL() : "");
                String finalLogoutUrl = resolveValue(providedLogoutUrl, enabledAuth != null ? enabledAuth.getLogoutURL() : "");
                orgProps.setProperty("displayName", finalDisplayName);
                orgProps.setProperty("loginUrl", finalLoginUrl);
                orgProps.setProperty("logoutUrl", finalLogoutUrl);
                orgProps.setProperty("algorithm", algorithm.name());
                // A null key means the update leaves the key as it is, so no key property is set.
                if (key != null)
                {
                    orgProps.setProperty("key", key);
                }

                boolean status = ZROPUtil.updateOrgJWTAuth(orgProps, customParams, deletedParams);
                if (status)
                {
                    resp.put(STATUS, SUCCESS);
                    // orgid in the reply is the numeric ZOID, which is how the caller learns the
                    // id of a newly created org.
                    resp.put("orgid", orgId);
                    resp.put(MESSAGE, I18NAPI.g(zdbRequest, "zrpt.urmt.saml.successfully"));
                }
                else
                {
                    resp.put(STATUS, FAILURE);
                    resp.put(MESSAGE, "JWT configuration update failed");
                }
                return;
            }
            // Reached only for update without an org id.
            resp.put(STATUS, FAILURE);
            resp.put(MESSAGE, "Missing jwt_orgid");
            return;
        }

        // Parsed after trimming; a non-numeric value throws NumberFormatException, which doGet
        // reports as an error before any settings are read.
        long orgId = Long.parseLong(orgIdParam.trim());
        String providedDisplayName = request.getParameter("jwt_display_name");
        // May be null for an org with no JWT auth yet; each fallback below then uses its default,
        // a display name of JWT Authentication and empty login and logout URLs.
        JWTAuthentication existingAuth = ZROPUtil.getOrgJWTAuth(orgId);
        String providedLoginUrl = request.getParameter("jwt_login_url");
        String providedLogoutUrl = request.getParameter("jwt_logout_url");
        String providedSecretKey = trimToNull(request.getParameter("jwt_hsa_secret_key"));
        String providedPublicKey = trimToNull(ZROPUtil.getSAMLPublicKeyFromUploadedFile(request));
        if (providedPublicKey == null)
        {
            providedPublicKey = trimToNull(request.getParameter("jwt_rsa_public_key"));
        }

        JWTConstants.JWTAlgs algorithm = resolveJWTAlgorithm(request.getParameter("jwt_algorithm"), providedSecretKey, providedPublicKey, existingAuth);
        // isUpdateAction is true only for update, so an enable call naming an existing org is
        // treated as new when deciding whether a key is required or generated.
        String key = resolveSigningKey(algorithm, providedSecretKey, providedPublicKey, isUpdateAction, existingAuth, request.getParameter("jwt_algorithm"));
        List<RequestParameter> customParams = getCustomParams(request);
        List<RequestParameter> deletedParams = getDeletedCustomParams(request, existingAuth, customParams);

        Properties orgProps = new Properties();
        orgProps.setProperty("orgId", RestProtoUtil.getZAIDFromZOID(orgId));
        String finalDisplayName = resolveValue(providedDisplayName, existingAuth != null ? existingAuth.getDisplayName() : "JWT Authentication");
        String finalLoginUrl = resolveValue(providedLoginUrl, existingAuth != null ? existingAuth.getLoginURL() : "");
        String finalLogoutUrl = resolveValue(providedLogoutUrl, existingAuth != null ? existingAuth.getLogoutURL() : "");
        orgProps.setProperty("displayName", finalDisplayName);
        orgProps.setProperty("loginUrl", finalLoginUrl);
        orgProps.setProperty("logoutUrl", finalLogoutUrl);
        orgProps.setProperty("algorithm", algorithm.name());
        if (key != null)
        {
            orgProps.setProperty("key", key);
        }

        boolean status = ZROPUtil.updateOrgJWTAuth(orgProps, customParams, deletedParams);
        if (status)
        {
            resp.put(STATUS, SUCCESS);
            resp.put("orgid", orgId);
            resp.put(MESSAGE, I18NAPI.g(zdbRequest, "zrpt.urmt.saml.successfully"));
        }
        else
        {
            resp.put(STATUS, FAILURE);
            resp.put(MESSAGE, "JWT configuration update failed");
        }
    }

    /**
     * Creates a new org under the acting user's org and returns its numeric id. A user whose role
     * is 5 acts through the hidden admin instead; the finally block switches the current user back
     * only if that swap happened, so the caller's identity is restored even when creation throws.
     */
    private long createOrgForJWTEnable(String requestedDisplayName) throws Exception
    {
        User originalUser = ZAAccountsUtil.getCurrentUser();
        boolean switchedUser = false;
        try
        {
            User actingUser = originalUser;
            if (actingUser != null && actingUser.getUserRole() == 5)
            {
                actingUser = ZROPUtil.getHiddenAdmin();
                switchedUser = true;
            }
            if (actingUser == null)
            {
                throw new IllegalArgumentException("Unable to resolve current user for JWT org creation");
            }

            // The acting user's ZOID is passed as the partner org id the new org is created under.
            long partnerOrgId = actingUser.getZOID();
            String productName = resolveJWTProductName(requestedDisplayName);

            // The product is registered with empty URLs and an empty public key; the JWT settings
            // are applied afterwards by updateOrgJWTAuth.
            Properties prodProps = new Properties();
            prodProps.setProperty("productName", productName);
            prodProps.setProperty("loginUrl", "");
            prodProps.setProperty("logoutUrl", "");
            prodProps.setProperty("changePasswordURL", "");
            prodProps.setProperty("publicKey", "");

            Properties orgProps = ZROPUtil.createOrgForPartner(partnerOrgId, prodProps);
            // Throws NumberFormatException if the returned properties lack a numeric orgId.
            return Long.parseLong(orgProps.getProperty("orgId"));
        }
        finally
        {
            if (switchedUser && originalUser != null)
            {
                ZROPUtil.changeCurrentUser(originalUser);
            }
        }
    }

    /**
     * Strips every character outside ASCII letters and digits, e.g. "Sales Team-2!" gives
     * "SalesTeam2"; a null, blank or all-symbol name such as "!!!" gives JWTORG.
     */
    private String resolveJWTProductName(String requestedDisplayName)
    {
        String fallback = "JWTORG";
        String displayName = trimToNull(requestedDisplayName);
        if (displayName == null)
        {
            return fallback;
        }
        String normalized = displayName.replaceAll("[^A-Za-z0-9]", "");
        return normalized.isEmpty() ? fallback : normalized;
    }

    /**
     * Deletes JWT auth one org at a time in list order; e.g. "12, ,34" deletes 12 and 34 and skips
     * the blank entry. A non-numeric entry throws partway, leaving earlier deletions done while
     * the reply reports an error.
     */
    private void disableJWTAuth(HttpServletRequest request, ZDBRequest zdbRequest, JSONObject resp) throws Exception
    {
        String orgIdList = request.getParameter("jwt_orgIdList");
        if (orgIdList == null || orgIdList.trim().isEmpty())
        {
            resp.put(STATUS, FAILURE);
            resp.put(MESSAGE, "Missing jwt_orgIdList");
            return;
        }

        String[] orgIds = orgIdList.split(",");
        for (String orgIdStr : orgIds)
        {
            if (orgIdStr != null && !orgIdStr.trim().isEmpty())
            {
                ZROPUtil.deleteOrgJWTAuth(Long.parseLong(orgIdStr.trim()));
            }
        }
        // Success here reflects only that no deletion call threw.
        resp.put(STATUS, SUCCESS);
        resp.put(MESSAGE, I18NAPI.g(zdbRequest, "zrpt.urmt.sso.disabled"));
    }

    /**
     * Public and static, so it can be called without a servlet instance. Goes over all orgs from
     * ZROPUtil, skips null and inactive ones, and includes an org only if its JWT auth exists and
     * is enabled. Any exception ends the scan and is only logged, so the caller gets the orgs
     * gathered so far, with orgCount matching that shorter list.
     */
    public static JSONObject listJWTOrgs()
    {
        JSONObject result = new JSONObject();
        JSONArray orgList = new JSONArray();
        try
        {
            OrgAPI orgAPI = IAMProxy.getInstance().getOrgAPI();
            List<Org> orgs = ZROPUtil.getAllOrgs();
            if (orgs != null)
            {
                for (Org org : orgs)
                {
                    if (org == null || !org.isActive())
                    {
                        continue;
                    }
                    String zaid = RestProtoUtil.getZAIDFromZOID(org.getZOID());
                    // JWT auth is looked up by ZAID, while orgId in the output is the numeric
                    // ZOID.
                    JWTAuthentication jwtAuth = orgAPI.getJWTAuthentication(zaid);
                    if (jwtAuth != null && jwtAuth.isEnabled())
                    {
                        JSONObject map = new JSONObject();
                        map.put("orgId",  org.getZOID());
                        map.put("orgName", org.getDisplayName());
                        map.put("displayName", jwtAuth.getDisplayName());
                        map.put("loginUrl", jwtAuth.getLoginURL());
                        map.put("logoutUrl", jwtAuth.getLogoutURL());
                        map.put("algorithm", jwtAuth.getAlgorithm().name());
                        // Always true here, since disabled entries are filtered out above.
                        map.put("status", jwtAuth.isEnabled());
                        map.put("customParams", getCustomParamsJson(jwtAuth));
                        orgList.put(map);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while listing JWT orgs", e);
        }
        result.put("orgCount", orgList.length());
        result.put("orgList", orgList);
        return result;
    }

    /**
     * Maps the parameter case-insensitively: "0" or "hs256" give HS256, "1" or "RS256" give RS256,
     * blank gives HS256. Anything else throws IllegalArgumentException, which doGet returns as the
     * error message.
     */
    private static JWTConstants.JWTAlgs getJWTAlgorithm(String algorithmParam)
    {
        if (algorithmParam == null || algorithmParam.trim().isEmpty())
        {
            return JWTConstants.JWTAlgs.HS256;
        }
        // Locale.ENGLISH keeps upper-casing independent of the server's default locale.
        String value = algorithmParam.trim().toUpperCase(Locale.ENGLISH);
        if ("0".equals(value) || "HS256".equals(value))
        {
            return JWTConstants.JWTAlgs.HS256;
        }
        if ("1".equals(value) || "RS256".equals(value))
        {
            return JWTConstants.JWTAlgs.RS256;
        }
        throw new IllegalArgumentException("Unsupported JWT algorithm. Allowed: HS256/RS256");
    }

    /**
     * Picks the algorithm in this order: an explicit parameter, then RS256 if a public key was
     * sent, then HS256 if a secret was sent, then the org's current algorithm, then HS256. E.g. no
     * algorithm parameter with both keys sent gives RS256, since the public key is checked first.
     */
    private static JWTConstants.JWTAlgs resolveJWTAlgorithm(String algorithmParam, String secretKey, String publicKey, JWTAuthentication existingAuth)
    {
        String trimmedAlgorithm = trimToNull(algorithmParam);
        if (trimmedAlgorithm != null)
        {
            return getJWTAlgorithm(trimmedAlgorithm);
        }
        if (publicKey != null)
        {
            return JWTConstants.JWTAlgs.RS256;
        }
        if (secretKey != null)
        {
            return JWTConstants.JWTAlgs.HS256;
        }
        if (existingAuth != null && existingAuth.getAlgorithm() != null)
        {
            return existingAuth.getAlgorithm();
        }
        return JWTConstants.JWTAlgs.HS256;
    }

    /**
     * Returns the key to store, or null to leave the key property unset. For HS256 a sent secret
     * is used, otherwise a new random key is made unless this is an update that keeps HS256. For
     * RS256 a sent public key is used, otherwise a missing key throws unless this is an update
     * that keeps RS256.
     */
    private static String resolveSigningKey(JWTConstants.JWTAlgs algorithm, String secretKey, String publicKey, boolean isUpdateAction, JWTAuthentication existingAuth, String requestedAlgorithm)
    {
        if (algorithm == JWTConstants.JWTAlgs.HS256)
        {
            if (secretKey != null)
            {
                return secretKey;
            }
            if (!isUpdateAction)
            {
                return generateRandomKey();
            }
            // On update a key is generated only when the request names an algorithm and the org is
            // not already on HS256; e.g. switching an RS256 org to HS256 with no secret yields a
            // generated key, while an update naming no algorithm yields null.
            if (trimToNull(requestedAlgorithm) != null && (existingAuth == null || existingAuth.getAlgorithm() != JWTConstants.JWTAlgs.HS256))
            {
                return generateRandomKey();
            }
            return null;
        }
        if (publicKey != null)
        {
            return publicKey;
        }
        if (!isUpdateAction)
        {
            throw new IllegalArgumentException("RSA public key is required for RS256");
        }
        // Switching to RS256 without a key fails, but an update of an org already on RS256 may
        // omit the key; with no algorithm named, RS256 with no public key can only come from the
        // org's current algorithm, so null is returned.
        if (trimToNull(requestedAlgorithm) != null && (existingAuth == null || existingAuth.getAlgorithm() != JWTConstants.JWTAlgs.RS256))
        {
            throw new IllegalArgumentException("RSA public key is required when switching to RS256");
        }
        return null;
    }

    /**
     * A non-blank provided value wins, trimmed; otherwise the fallback is used trimmed, and a null
     * or blank fallback gives an empty string. E.g. "  " with fallback " Portal " gives "Portal".
     */
    private static String resolveValue(String providedValue, String fallbackValue)
    {
        String trimmed = trimToNull(providedValue);
        return trimmed != null ? trimmed : getOrDefault(fallbackValue, "");
    }

    /**
     * Null and whitespace-only both become null, which callers treat as not provided.
     */
    private static String trimToNull(String value)
    {
        if (value == null)
        {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String getOrDefault(String value, String defaultValue)
    {
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /**
     * Joins a "jwt" prefix, the current time in milliseconds and a random UUID with its hyphens
     * removed, so the result holds only letters, digits and one underscore.
     */
    private static String generateRandomKey()
    {
        return ("jwt" + System.currentTimeMillis() + "_" + UUID.randomUUID()).replace("-", "");
    }

    /**
     * Reads the show.jwt.config.tab application flag; when it is false, doGet rejects every
     * request that names an action.
     */
    private static boolean isJWTFeatureEnabled()
    {
        return AppResources.getBoolean("show.jwt.config.tab");
    }

    /**
     * Collects custom login and logout request parameters plus the login response token name. For
     * login and logout separately, a parseable JSON array parameter replaces the single name and
     * value fields, even if the array is empty; a blank or unparseable array falls back to the
     * single fields. Returns null, not an empty list, when nothing was collected.
     */
    private static List<RequestParameter> getCustomParams(HttpServletRequest request)
    {
        List<RequestParameter> params = new ArrayList<>();
        boolean hasMultipleLoginParams = addRequestParamsFromJson(params, request.getParameter("jwt_login_req_params"), RequestParameter.RequestType.LOGIN_REQUEST);
        boolean hasMultipleLogoutParams = addRequestParamsFromJson(params, request.getParameter("jwt_logout_req_params"), RequestParameter.RequestType.LOGOUT_REQUEST);
        if (!hasMultipleLoginParams)
        {
            addRequestParam(params, request.getParameter("jwt_login_req_param_name"), request.getParameter("jwt_login_req_param_value"), RequestParameter.RequestType.LOGIN_REQUEST);
        }
        if (!hasMultipleLogoutParams)
        {
            addRequestParam(params, request.getParameter("jwt_logout_req_param_name"), request.getParameter("jwt_logout_req_param_value"), RequestParameter.RequestType.LOGOUT_REQUEST);
        }
        addLoginResponseRequestParam(params, request.getParameter("jwt_login_resp_param_name"), request.getParameter("jwt_login_resp_param_value"));
        // Collapses repeated names per type, so each type and name pair reaches updateOrgJWTAuth
        // once.
        List<RequestParameter> dedupedParams = deduplicateRequestParams(params);
        return dedupedParams.isEmpty() ? null : dedupedParams;
    }

    /**
     * Builds the list of parameters to remove, as entries with a type and name and no value, and
     * returns null when that list is empty.
     */
    private static List<RequestParameter> getDeletedCustomParams(HttpServletRequest request, JWTAuthentication existingAuth, List<RequestParameter> newParams) throws IAMException
    {
        List<RequestParameter> params = new ArrayList<>();
        Set<String> deletedParamKeys = new HashSet<>();
        Set<String> newLoginRequestNames = new HashSet<>();
        Set<String> newLogoutRequestNames = new HashSet<>();
        boolean hasLoginResponse = false;

        // Names are gathered trimmed per type; the login response counts only when its name is
        // exactly JWT_TOKEN_PARAM.
        if (newParams != null)
        {
            for (RequestParameter newParam : newParams)
            {
                if (newParam == null || newParam.getRequestType() == null)
                {
                    continue;
                }

                if (newParam.getRequestType() == RequestParameter.RequestType.LOGIN_REQUEST && trimToNull(newParam.getParamName()) != null)
                {
                    newLoginRequestNames.add(newParam.getParamName().trim());
                }
                else if (newParam.getRequestType() == RequestParameter.RequestType.LOGOUT_REQUEST && trimToNull(newParam.getParamName()) != null)
                {
                    newLogoutRequestNames.add(newParam.getParamName().trim());
                }
                else if (newParam.getRequestType() == RequestParameter.RequestType.LOGIN_RESPONSE && JWT_TOKEN_PARAM.equals(newParam.getParamName()))
                {
                    hasLoginResponse = true;
                }
            }
        }

        if (existingAuth != null)
        {
            List<RequestParameter> existingParams = existingAuth.getRequestParameters();
            if (existingParams != null)
            {
                for (RequestParameter existingParam : existingParams)
                {
                    if (existingParam == null || existingParam.getRequestType() == null || trimToNull(existingParam.getParamName()) == null)
                    {
                        continue;
                    }

                    // The branches below split on whether each existing name is repeated in the
                    // request, but both halves add the same deletion, so each existing login
                    // request, logout request and JWT_TOKEN_PARAM login response entry with a
                    // non-blank name is listed, whether kept or dropped; deletedParamKeys stops a
                    // name stored twice from being listed twice.
                    if (existingParam.getRequestType() == RequestParameter.RequestType.LOGIN_REQUEST && !newLoginRequestNames.contains(existingParam.getParamName().trim()))
                    {
                        String paramName = existingParam.getParamName().trim();
                        if (deletedParamKeys.add(getParamKey(RequestParameter.RequestType.LOGIN_REQUEST, paramName)))
                        {
                            params.add(new RequestParameter(RequestParameter.RequestType.LOGIN_REQUEST, paramName));
                        }
                    }
                    else if (existingParam.getRequestType() == RequestParameter.RequestType.LOGOUT_REQUEST && !newLogoutRequestNames.contains(existingParam.getParamName().trim()))
                    {
                        String paramName = existingParam.getParamName().trim();
                        if (deletedParamKeys.add(getParamKey(RequestParameter.RequestType.LOGOUT_REQUEST, paramName)))
                        {
                            params.add(new RequestParameter(RequestParameter.RequestType.LOGOUT_REQUEST, paramName));
                        }
                    }
                    else if (existingParam.getRequestType() == RequestParameter.RequestType.LOGIN_RESPONSE && JWT_TOKEN_PARAM.equals(existingParam.getParamName()) && !hasLoginResponse)
                    {
                        if (deletedParamKeys.add(getParamKey(RequestParameter.RequestType.LOGIN_RESPONSE, JWT_TOKEN_PARAM)))
                        {
                            params.add(new RequestParameter(RequestParameter.RequestType.LOGIN_RESPONSE, JWT_TOKEN_PARAM));
                        }
                    }
                    else if (existingParam.getRequestType() == RequestParameter.RequestType.LOGIN_REQUEST && newLoginRequestNames.contains(existingParam.getParamName().trim()))
                    {
                        String paramName = existingParam.getParamName().trim();
                        if (deletedParamKeys.add(getParamKey(RequestParameter.RequestType.LOGIN_REQUEST, paramName)))
                        {
                            params.add(new RequestParameter(RequestParameter.RequestType.LOGIN_REQUEST, paramName));
                        }
                    }
                    else if (existingParam.getRequestType() == RequestParameter.RequestType.LOGOUT_REQUEST && newLogoutRequestNames.contains(existingParam.getParamName().trim()))
                    {
                        String paramName = existingParam.getParamName().trim();
                        if (deletedParamKeys.add(getParamKey(RequestParameter.RequestType.LOGOUT_REQUEST, paramName)))
                        {
                            params.add(new RequestParameter(RequestParameter.RequestType.LOGOUT_REQUEST, paramName));
                        }
                    }
                    else if (existingParam.getRequestType() == RequestParameter.RequestType.LOGIN_RESPONSE && JWT_TOKEN_PARAM.equals(existingParam.getParamName()) && hasLoginResponse)
                    {
                        if (deletedParamKeys.add(getParamKey(RequestParameter.RequestType.LOGIN_RESPONSE, JWT_TOKEN_PARAM)))
                        {
                            params.add(new RequestParameter(RequestParameter.RequestType.LOGIN_RESPONSE, JWT_TOKEN_PARAM));
                        }
                    }
                }
            }
        }

        // Names from the explicit deletion fields are appended afterwards without passing through
        // deletedParamKeys, so a name already listed above can appear again.
        addDeletedRequestParam(params, request.getParameter("jwt_deleted_login_req_param_name"), RequestParameter.RequestType.LOGIN_REQUEST);
        addDeletedRequestParam(params, request.getParameter("jwt_deleted_logout_req_param_name"), RequestParameter.RequestType.LOGOUT_REQUEST);
        // A login response deletion is added if either its name or value field is non-blank, and
        // the entry always uses JWT_TOKEN_PARAM as its name.
        addDeletedLoginResponseRequestParam(params, request.getParameter("jwt_deleted_login_resp_param_name"), request.getParameter("jwt_deleted_login_resp_param_value"));
        return params.isEmpty() ? null : params;
    }

    /**
     * Keys entries by type and trimmed name; a later entry overwrites an earlier one's value but
     * keeps its first position, since LinkedHashMap keeps insertion order on re-put. E.g. login
     * a=1, logout a=2, login a=3 gives login a=3 then logout a=2. Entries with a null type or
     * blank name are dropped, and values are trimmed, with null becoming empty.
     */
    private static List<RequestParameter> deduplicateRequestParams(List<RequestParameter> params)
    {
        Map<String, RequestParameter> deduped = new LinkedHashMap<>();
        for (RequestParameter param : params)
        {
            if (param == null || param.getRequestType() == null || trimToNull(param.getParamName()) == null)
            {
                continue;
            }
            String normalizedName = param.getParamName().trim();
            String key = getParamKey(param.getRequestType(), normalizedName);
            String value = getOrDefault(param.getParamValue(), "");
            deduped.put(key, new RequestParameter(param.getRequestType(), normalizedName, value));
        }
        return new ArrayList<>(deduped.values());
    }

    /**
     * E.g. LOGIN_REQUEST and "uid" give "LOGIN_REQUEST::uid", so the same name under two types
     * stays distinct.
     */
    private static String getParamKey(RequestParameter.RequestType requestType, String paramName)
    {
        return requestType.name() + "::" + paramName;
    }

    /**
     * Shapes stored parameters for listJWTOrgs: full login and logout arrays, the first of each
     * also as flat fields, and the login response value as the token field name. With no stored
     * parameters the object is empty, without even the two arrays.
     */
    private static JSONObject getCustomParamsJson(JWTAuthentication jwtAuth) throws IAMException
    {
        JSONObject customParams = new JSONObject();
        JSONArray loginReqParams = new JSONArray();
        JSONArray logoutReqParams = new JSONArray();
        List<RequestParameter> params = jwtAuth.getRequestParameters();
        if (params == null || params.isEmpty())
        {
            return customParams;
        }
        for (RequestParameter param : params)
        {
            if (param == null || param.getRequestType() == null)
            {
                continue;
            }
            if (param.getRequestType() == RequestParameter.RequestType.LOGIN_REQUEST)
            {
                JSONObject item = new JSONObject();
                item.put("paramName", param.getParamName());
                item.put("paramValue", param.getParamValue());
                loginReqParams.put(item);
                if (!customParams.has("loginReqParamName"))
                {    // Also expose the first login request param name and value as single fields
                    customParams.put("loginReqParamName", param.getParamName());
                    customParams.put("loginReqParamValue", param.getParamValue());
                }
            }
            else if (param.getRequestType() == RequestParameter.RequestType.LOGOUT_REQUEST)
            {
                JSONObject item = new JSONObject();
                item.put("paramName", param.getParamName());
                item.put("paramValue", param.getParamValue());
                logoutReqParams.put(item);
                if (!customParams.has("logoutReqParamName"))
                {    // Also expose the first logout request param name and value as single fields
                    customParams.put("logoutReqParamName", param.getParamName());
                    customParams.put("logoutReqParamValue", param.getParamValue());
                }
            }
            else if (param.getRequestType() == RequestParameter.RequestType.LOGIN_RESPONSE && JWT_TOKEN_PARAM.equals(param.getParamName()))
            {
                // If several JWT_TOKEN_PARAM entries exist, the last one's value is kept.
                customParams.put("loginRespParamName", JWT_TOKEN_PARAM);
                customParams.put("loginRespParamValue", param.getParamValue());
            }
        }
        customParams.put("loginReqParams", loginReqParams);
        customParams.put("logoutReqParams", logoutReqParams);
        return customParams;
    }

    /**
     * Returns true whenever the text parses as a JSON array, even one adding no entries, which
     * tells getCustomParams to skip the single-field parameters; blank or unparseable text returns
     * false. Non-object elements are skipped, and a blank value is stored as empty.
     */
    private static boolean addRequestParamsFromJson(List<RequestParameter> params, String jsonArrayString, RequestParameter.RequestType requestType)
    {
        String trimmedJson = trimToNull(jsonArrayString);
        if (trimmedJson == null)
        {
            return false;
        }
        JSONArray entries;
        try
        {
            entries = new JSONArray(trimmedJson);
        }
        catch (Exception ignored)
        {
            return false;
        }
        for (int i = 0; i < entries.length(); i++)
        {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null)
            {
                continue;
            }
            // name is read only as optString's default, so it is used only when paramName is
            // absent; a paramName of "" gives a blank name and the entry is skipped.
            String name = trimToNull(entry.optString("paramName", entry.optString("name", "")));
            if (name != null)
            {
                String value = trimToNull(entry.optString("paramValue", entry.optString("value", "")));
                params.add(new RequestParameter(requestType, name, value == null ? "" : value));
            }
        }
        return true;
    }

    private static void addRequestParam(List<RequestParameter> params, String paramName, String paramValue, RequestParameter.RequestType requestType)
    {
        if (paramName == null || paramName.trim().isEmpty())
        {
            return;
        }
        params.add(new RequestParameter(requestType, paramName.trim(), getOrDefault(paramValue, "")));
    }

    /**
     * Stores the token field name as the value of a LOGIN_RESPONSE entry named JWT_TOKEN_PARAM.
     * E.g. name "token" with a blank value stores "token"; name "a" with value "b" stores "b".
     */
    private static void addLoginResponseRequestParam(List<RequestParameter> params, String paramName, String paramValue)
    {
        String tokenParamName = trimToNull(paramValue);
        if (tokenParamName == null)  // if value is not provided, fall back to name
        {
            tokenParamName = trimToNull(paramName);
        }
        if (tokenParamName == null)
        {
            return;
        }
        params.add(new RequestParameter(RequestParameter.RequestType.LOGIN_RESPONSE, JWT_TOKEN_PARAM, tokenParamName));
    }

    /**
     * Deletion entries carry only type and trimmed name; a blank name adds nothing.
     */
    private static void addDeletedRequestParam(List<RequestParameter> params, String paramName, RequestParameter.RequestType requestType)
    {
        if (paramName == null || paramName.trim().isEmpty())
        {
            return;
        }
        params.add(new RequestParameter(requestType, paramName.trim()));
    }

    private static void addDeletedLoginResponseRequestParam(List<RequestParameter> params, String deletedName, String deletedValue)
    {
        if (trimToNull(deletedName) == null && trimToNull(deletedValue) == null)
        {
            return;
        }
        params.add(new RequestParameter(RequestParameter.RequestType.LOGIN_RESPONSE, JWT_TOKEN_PARAM));
    }

    /**
     * println writes the JSON followed by a line separator, with content type text/json.
     */
    private static void writeResponse(HttpServletResponse response, JSONObject resp) throws IOException
    {
        response.setContentType("text/json");
        response.getWriter().println(resp.toString());
    }
}
