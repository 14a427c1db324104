/*
 * Connects the server's GenAI feature to an AI client connector. Vendor names and model mappings
 * come from a JSON file under server.home/conf, and each request is built into a chat, completion
 * or embedding payload, sent, then checked for errors and normalised. The static block replaces
 * the JVM-wide ProxySelector and Authenticator, so a thread is routed through the GenAI proxy only
 * while the thread-local flag is set around a connector call. configureProxySettings must run
 * before each call, because it rewrites the shared volatile proxy that those hooks read. Saving a
 * key validates it first, then stores an encrypted row, removes the old row, records the vendor in
 * app properties and refreshes the per-request cached token details.
 */
package com.adventnet.zoho.db.onpremise.platformai.core;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.platformai.core.PlatformAIFactoryUtil;
import com.adventnet.zoho.db.platformai.core.ZAPlatformAIConstants;
import com.adventnet.zoho.db.platformai.core.ZAPlatformAIErrorCodes;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.platformai.ai.connector.AIClientConnector;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance methods serve the factory contract: they fetch token details, send requests and
 * report whether the feature is on. The static helpers handle configuration, proxy routing and key
 * storage.
 */
public class ZROPPlatformAIFactoryUtil implements ZAPlatformAIErrorCodes, ZAPlatformAIConstants, PlatformAIFactoryUtil {

    private static final Logger                       LOGGER                      = Logger.getLogger(ZROPPlatformAIFactoryUtil.class.getName());
    /**
     * Request attribute that holds the Object[] token row. getTokenDetails(ZDBRequest) fills it on
     * first use, and refreshTokenDetailsCache overwrites it after a key is saved or deleted.
     */
    private static final String                       TOKEN_DETAILS_CACHE_KEY     = "PLATFORM_AI_TOKEN_CONFIG";

    /**
     * Vendor type codes. getVendorName, getEquivalentModel, getConfiguredVendorName and
     * sendOpenAIRequest treat every value other than CLOUDLLM as on-premise. getModelForVendorType
     * returns an empty map for any value that is neither code.
     */
    public static final int                           OPLLM                       = 1;
    public static final int                           CLOUDLLM                    = 2;

    private static final String                       CONFIGURED_VENDOR_NAME_KEY  = "za.platformai.configured.vendor.name";
    private static final String                       CONFIGURED_VENDOR_MODELS_KEY= "za.platformai.configured.vendor.models";
    /**
     * Resolved once, when the class loads. updateConfiguredVendorNameInAppProps writes the
     * configured vendor name and its model JSON into this file.
     */
    private static final String                       APP_PROPERTIES_FILE         = System.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties";

    private static final String                       OPLLM_CONFIG_PROFILE        = "zaop_opllm";
    private static final String                       OPLLM_CONN_TIMEOUT_KEY      = "zaop.genai.opllm.conn.timeout";
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes. It is kept as a string because
     * registerOpLLMConfig passes it unchanged as both the read and the connection timeout.
     */
    private static final String                       OPLLM_CONN_TIMEOUT_DEFAULT  = String.valueOf(5 * 60 * 1000);
    /**
     * The one user message sent by validateOPLLMConnectivity to prove that the endpoint answers.
     */
    private static final String                       OPLLM_CONNECTIVITY_TEST_MESSAGE = "HI";
    private static final String                       PROXY_ENABLED_KEY           = "zaop.genai.proxy.enabled";
    private static final String                       PROXY_HOST_KEY              = "zaop.genai.proxy.host";
    private static final String                       PROXY_PORT_KEY              = "zaop.genai.proxy.port";
    private static final String                       PROXY_USER_KEY              = "zaop.genai.proxy.user";
    private static final String                       PROXY_PASSWORD_KEY          = "zaop.genai.proxy.password";
    /**
     * When this and the enabled key are both true, GenAI requests get whatever proxies the
     * captured original selector returns, and no fixed host is used.
     */
    private static final String                       PROXY_USE_APP_PROXY_KEY     = "zaop.genai.proxy.use.app.proxy";

    // Original proxy selector and authenticator, kept for delegation of non-GenAI requests
    private static final ProxySelector         ORIGINAL_PROXY_SELECTOR = ProxySelector.getDefault();
    /**
     * These initializers sit above the static block, so they capture the JVM defaults before the
     * GenAI hooks replace them. The authenticator can be null when no default was set, which
     * GenAIAuthenticator checks.
     */
    private static final Authenticator         ORIGINAL_AUTHENTICATOR  = Authenticator.getDefault();

    // null means use application default proxy; Proxy.NO_PROXY means direct
    private static volatile Proxy              currentGenAIProxy     = Proxy.NO_PROXY;

    // Thread-local flag to identify GenAI requests in ProxySelector and Authenticator
    private static final ThreadLocal<Boolean>  IS_GENAI_REQUEST    = new ThreadLocal<>();

    static {
        // The connector is initialised with the server home before anything else. The two
        // setDefault calls then affect every URL connection in the JVM from class load onward, not
        // only GenAI traffic.
        AIClientConnector.initialize(System.getProperty("server.home"));
        ProxySelector.setDefault(new GenAIProxySelector());
        Authenticator.setDefault(new GenAIAuthenticator());
    }

    /**
     * Holder idiom: this nested class initialises only when one of its fields is first read, so
     * the JSON file is parsed on the first getter call and not when the outer class loads. If
     * loading fails, that first access throws ExceptionInInitializerError, and the JVM reports
     * NoClassDefFoundError on later accesses.
     */
    private static final class ConfigHolder {
        static final Map<Integer, String>              CLOUD_LLM_MAP;
        static final Map<Integer, String>              OP_LLM_MAP;
        static final Map<Integer, String>              CLOUD_LLM_DISPLAY_NAME_MAP;
        static final Map<Integer, String>              OP_LLM_DISPLAY_NAME_MAP;
        /**
         * Two-level maps: base model name, then vendor key, then vendor-specific model.
         * getEquivalentModel lower-cases the vendor name before the lookup, so the vendor keys in
         * the JSON must be lowercase to match.
         */
        static final Map<String, Map<String, String>>  CLOUDLLM_MODEL_MAP;
        static final Map<String, Map<String, String>>  OPLLM_MODEL_MAP;

        static {
            try {
                JSONObject configJson = loadConfigJson();

                // Map.copyOf makes every map unmodifiable, so callers of the public getters cannot
                // change the shared configuration.
                CLOUD_LLM_MAP               = Map.copyOf(loadIntegerKeyedMap(configJson, "CLOUD_LLM_MAP"));
                OP_LLM_MAP                  = Map.copyOf(loadIntegerKeyedMap(configJson, "OP_LLM_MAP"));
                CLOUD_LLM_DISPLAY_NAME_MAP  = Map.copyOf(loadIntegerKeyedMap(configJson, "CLOUD_LLM_DISPLAY_NAME_MAP"));
                OP_LLM_DISPLAY_NAME_MAP     = Map.copyOf(loadIntegerKeyedMap(configJson, "OP_LLM_DISPLAY_NAME_MAP"));
                CLOUDLLM_MODEL_MAP          = Map.copyOf(loadModelMap(configJson, "CLOUD_LLM_MODEL_MAP"));
                OPLLM_MODEL_MAP             = Map.copyOf(loadModelMap(configJson, "OP_LLM_MODEL_MAP"));

                LOGGER.log(Level.INFO, "Platform AI configuration loaded successfully from zropplatformai.json");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error loading Platform AI configuration", e);
                // A missing file, malformed JSON, a missing section or a non-numeric key all end
                // up here and fail class initialisation.
                throw new ExceptionInInitializerError("Failed to load zropplatformai.json: " + e.getMessage());
            }
        }

        private static JSONObject loadConfigJson() throws IOException {
            // Fixed location: server.home/conf/zropplatformai.json. A missing file is reported
            // with its absolute path.
            File configFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "zropplatformai.json");
            if (!configFile.exists()) {
                throw new IOException("Configuration file not found: " + configFile.getAbsolutePath());
            }
            // The bytes are decoded with the platform default charset.
            String configContent = new String(Files.readAllBytes(configFile.toPath()));
            return new JSONObject(configContent);
        }

        /**
         * Expects an object whose keys are decimal strings, for example {"1":"name"}, which
         * becomes 1 -> "name". Integer.parseInt throws on a non-numeric key, and that aborts the
         * whole load.
         */
        private static Map<Integer, String> loadIntegerKeyedMap(JSONObject configJson, String jsonKey) {
            Map<Integer, String> map = new HashMap<>();
            JSONObject json = configJson.getJSONObject(jsonKey);
            json.keys().forEachRemaining(key -> map.put(Integer.parseInt(key), json.getString(key)));
            return map;
        }

        /**
         * Expects {"base":{"vendor":"model"}}. Each inner object becomes its own map, put under
         * the base model name.
         */
        private static Map<String, Map<String, String>> loadModelMap(JSONObject configJson, String jsonKey) {
            Map<String, Map<String, String>> modelMap = new HashMap<>();
            JSONObject json = configJson.getJSONObject(jsonKey);
            json.keys().forEachRemaining(model -> {
                Map<String, String> vendorMap = new HashMap<>();
                JSONObject vendorJson = json.getJSONObject(model);
                vendorJson.keys().forEachRemaining(vendor -> vendorMap.put(vendor, vendorJson.getString(vendor)));
                modelMap.put(model, vendorMap);
            });
            return modelMap;
        }
    }

    /**
     * The first call to any of these getters triggers the one-time file load in ConfigHolder.
     */
    public static Map<Integer, String> getCloudLlmMap() {
        return ConfigHolder.CLOUD_LLM_MAP;
    }

    public static Map<Integer, String> getOpLlmMap() {
        return ConfigHolder.OP_LLM_MAP;
    }

    public static Map<Integer, String> getCloudLlmDisplayNameMap() {
        return ConfigHolder.CLOUD_LLM_DISPLAY_NAME_MAP;
    }

    public static Map<Integer, String> getOpLlmDisplayNameMap() {
        return ConfigHolder.OP_LLM_DISPLAY_NAME_MAP;
    }

    private static Map<String, Map<String, String>> getCloudLlmModelMap() {
        return ConfigHolder.CLOUDLLM_MODEL_MAP;
    }

    private static Map<String, Map<String, String>> getOpLlmModelMap() {
        return ConfigHolder.OPLLM_MODEL_MAP;
    }

    /**
     * Picks the cloud or on-premise map by type and looks up base model, then the lower-cased
     * vendor name. It returns null when either level is missing. For example, ("m", "Vendor",
     * CLOUDLLM) reads cloud["m"]["vendor"], and a missing "m" falls back to an empty map, which
     * yields null.
     */
    public static String getEquivalentModel(String openAiModel, String vendorName, int vendorType) {
        Map<String, Map<String, String>> modelMap = vendorType == CLOUDLLM ? getCloudLlmModelMap() : getOpLlmModelMap();
        return modelMap.getOrDefault(openAiModel, Map.of()).get(vendorName.toLowerCase());
    }

    // isV1API is used only for CHAT category; when true, the system message is taken from the "chat" array, otherwise "context" and "messages" are read from the body.
    public JSONObject sendOpenAIRequest(String apiKey, String orgID, String endpoint, int vendorID, int vendorType, JSONObject body, String category, boolean isV1API) throws Exception {
        // Flow: resolve the vendor, set the proxy, choose a connector, stamp routing keys into the
        // body, build the payload, call the connector under the GenAI flag, check for errors,
        // normalise tool calls, then add status, model and vendor to the response.
        String vendorName = getVendorName(vendorID, vendorType);
        // Re-read on every request, so a change to the proxy configuration takes effect on the
        // next call without a restart.
        configureProxySettings();

        JSONObject tokenObj = new JSONObject();
        AIClientConnector clientConnector;
        // Cloud vendors take the API key, and the organisation ID when one is non-empty, in the
        // token object. The connector is chosen by vendor name alone.
        if (vendorType == CLOUDLLM) {
            tokenObj.put("access_token", apiKey);
            if (orgID != null && !orgID.isEmpty()) {
                tokenObj.put("organization_id", orgID);
            }
            clientConnector = new AIClientConnector(vendorName);
        } else {
            // On-premise configuration is registered only when the profile has none for this
            // vendor, so the endpoint passed here is ignored once a registration exists.
            // validateOPLLMConnectivity registers afresh, and unregisterOpLLMConfig clears the
            // profile.
            if (AIClientConnector.getConfig(OPLLM_CONFIG_PROFILE, vendorName) == null) {
                registerOpLLMConfig(vendorName, endpoint);
            }
            clientConnector = new AIClientConnector(vendorName, OPLLM_CONFIG_PROFILE);
        }

        // Mutates the caller's body. constructChatObject and processToolCalls read the category,
        // isV1API, vendorName and vendorType keys added here.
        prepareRequestBody(body, category, isV1API, vendorName, vendorType);
        JSONObject chatObj = constructChatObject(body);
        long startTime = System.currentTimeMillis();
        JSONObject responseObj;
        // The flag is set only around the connector call, so the proxy hooks route just this
        // thread's connections. Removing it in finally keeps a pooled thread from carrying the
        // flag into unrelated work, even when the call throws.
        IS_GENAI_REQUEST.set(true);
        try {
            responseObj = clientConnector.generatePAIFormatData(tokenObj, chatObj);
        } finally {
            IS_GENAI_REQUEST.remove();
        }
        long endTime = System.currentTimeMillis();
        // Log request and response when zaop.genai.print.logger is enabled
        if (ZDBGeneralUtil.getPropFromConfiguration("zaop.genai.print.logger", "true").equalsIgnoreCase("true")) {
            LOGGER.log(Level.INFO, "ChatObj for {0} is - {1}", new Object[]{vendorName, chatObj});
            LOGGER.log(Level.INFO, "Response from {0} is - {1}", new Object[]{vendorName, responseObj});
        }
        // Dividing by 1000.0 keeps the fraction, so 1534 ms is logged as 1.534 seconds.
        LOGGER.log(Level.INFO, "Request execution time: {0} seconds", (endTime - startTime) / 1000.0);
        // Runs before the response is touched further. Any exception it throws skips tool-call
        // processing and the status fields.
        handleIfError(responseObj);
        processToolCalls(responseObj, body);
        responseObj.put("api_success_status", true);
        // Records the model actually sent, which may be the vendor-mapped name rather than the one
        // requested.
        responseObj.put("model", chatObj.get("model"));

        responseObj.put("ai_vendor", getVendorName(vendorID, vendorType));
        return responseObj;
    }

    public Object[] getTokenDetails(Long zsoId) throws Exception {
        // A null zsoId selects adapter key "0". The named query takes no parameters, and only its
        // first row is returned.
        String adapterKey = zsoId != null ? zsoId.toString() : "0";
        String sqlString = SQLQueryAPI.getSQLString("ZAOPOpenAIToken", new Object[][]{});
        return SQLQueryAPI.getFirstResultAsArray(sqlString, AdapterUtil.getResourceMetaDataAdapter(adapterKey));
    }

    @Override
    public Object[] getTokenDetails(ZDBRequest req) throws Exception {
        // Without a request there is nowhere to cache, so every call queries the database.
        if (req == null) {
            return getTokenDetails((Long) null);
        }

        // Cache token details per request to avoid repeated DB calls
        Object cachedTokenDetails = req.getAttribute(TOKEN_DETAILS_CACHE_KEY);
        // Within one request, the first lookup is stored and later lookups reuse it, until
        // refreshTokenDetailsCache replaces it.
        if (cachedTokenDetails != null) {
            return (Object[]) cachedTokenDetails;
        }

        // Always passes a null zsoId, so the lookup uses adapter key "0" whatever the request
        // belongs to.
        Object[] tokenDetails = getTokenDetails((Long) null);
        req.setAttribute(TOKEN_DETAILS_CACHE_KEY, tokenDetails);
        return tokenDetails;
    }

    /**
     * Overwrites any existing keys of the same names in the body. These keys carry the routing
     * information from the public entry points to constructChatObject.
     */
    private static void prepareRequestBody(JSONObject body, String category, boolean isV1API, String vendorName, int vendorType) {
        body.put("category",   category);
        body.put("isV1API",    isV1API);
        body.put("vendorName", vendorName);
        body.put("vendorType", vendorType);
    }

    /**
     * For non-embedding responses, marks the first returned message as the assistant's and sets
     * finish_reason to "tool_calls" or "stop". Every tool call is tagged with type "function". A
     * missing data object, messages array or first message is logged and swallowed, leaving the
     * response as it was up to that point.
     */
    private static void processToolCalls(JSONObject responseObj, JSONObject body) {
        try {
            if (body.getString("category").equalsIgnoreCase("EMBEDDING"))
                return;
            JSONObject firstMessage = (JSONObject) responseObj.getJSONObject("data").getJSONArray("messages").get(0);
            firstMessage.put("role", "assistant");
            if (!firstMessage.has("tool_calls")) {
                // When tools were offered but the model answered in plain text, only a warning is
                // logged, and the message still finishes with "stop".
                if (body.has("tools")) { // fallback: log warning when tool call was expected but not returned
                    LOGGER.log(java.util.logging.Level.WARNING, "LLM returned plain text instead of a tool call. Setting finish_reason to stop.");
                }
                firstMessage.put("finish_reason", "stop");
                return;
            }
            firstMessage.put("finish_reason", "tool_calls");
            JSONArray toolCalls = firstMessage.getJSONArray("tool_calls");
            for (int i = 0; i < toolCalls.length(); i++) {
                toolCalls.getJSONObject(i).put("type", "function");
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "Error processing tool calls", e);
        }
    }

    /**
     * Returns at once when the response has no error object. Otherwise it marks the response
     * failed and maps known vendor errors to specific codes. Insufficient quota and an invalid API
     * key always throw; every other error throws the generic code only when the configuration flag
     * allows it.
     */
    public static void handleIfError(JSONObject responseObj) throws ZDBException {
        JSONObject error = responseObj.optJSONObject("error");
        if (error == null) return;
        LOGGER.log(Level.SEVERE, "Platform AI API error: {0}", responseObj);
        responseObj.put("api_success_status", false);
        JSONObject api_error = error.optJSONObject("api_error");
        if (api_error == null) {
            // Compared case-sensitively, so only the exact text "true" throws. Any other value
            // returns, leaving api_success_status false.
            if ("true".equals(ZDBGeneralUtil.getPropFromConfiguration("za.openai.errorresp.throw", "true"))) {
                throw new ZDBException(OPENAI_API_ERROR);
            }
            return;
        }
        // optString gives an empty string for a missing type, which matches neither known case and
        // falls through to the generic handling.
        String errorType = api_error.optString("type");
        if (errorType != null) {
            if (errorType.equals("insufficient_quota")) {
                throw new ZDBException(OPENAI_TOKEN_LIMIT_EXCEEDED);
            }
            if (errorType.equals("invalid_request_error")) {
                String code = api_error.optString("code");
                if (code.equals("invalid_api_key")) {
                    throw new ZDBException(OPENAI_INVALID_APIKEY);
                }
            }
        }
        if ("true".equals(ZDBGeneralUtil.getPropFromConfiguration("za.openai.errorresp.throw", "true"))) {
            throw new ZDBException(OPENAI_API_ERROR);
        }
    }

    /**
     * Builds the connector payload from the stamped body. The category switch is case-sensitive,
     * so an unrecognised or differently cased category produces a payload holding only the model.
     */
    private static JSONObject constructChatObject(JSONObject body) {
        JSONObject obj = new JSONObject();
        String category = body.getString("category");
        String model = getModelForVendor(body);
        switch (category) {
            // Completion and embedding both require a contents array, since getJSONArray throws
            // when it is absent. dimensions is copied only when the caller supplied it.
            case "COMPLETION", "EMBEDDING" -> {
                obj.put("contents", body.getJSONArray("contents"));
                obj.put("category", category.toLowerCase());
                if (body.has("dimensions")) {
                    obj.put("dimensions", body.get("dimensions"));
                }
            }
            // Chat payloads take context and messages from processChatMessages, pass tools through
            // unchanged, and add optional per-model limits read from the configuration.
            case "CHAT" -> {
                processChatMessages(obj, body);
                obj.put("category", category.toLowerCase());
                if (body.has("tools")) {
                    obj.put("tools", body.getJSONArray("tools"));
                }
                // Include optional model-scoped request parameters from configuration
                Integer maxTokens = getMaxTokensForModel(model);
                if (maxTokens != null) {
                    obj.put("max_tokens", maxTokens);
                }
                // The key is built from the mapped model name. For example, model "Model-A:8B"
                // reads zaop.genai.reasoningeffort.model-a.8b.
                String reasoningEffort = getConfiguredStringForModel(model, "reasoningeffort");
                if (reasoningEffort != null) {
                    obj.put("reasoning_effort", reasoningEffort);
                }
            }
            default -> {
            }
        }
        // Set for every category, including unknown ones, using the vendor-mapped name from
        // getModelForVendor.
        obj.put("model", model);
        return obj;
    }

    /**
     * A missing, empty or whitespace-only value counts as unset and returns null. Any other value
     * is returned trimmed.
     */
    private static String getConfiguredStringForModel(String model, String propSuffix) {
        String configuredValue = ZDBGeneralUtil.getPropFromConfiguration(buildModelPropKey(propSuffix, model));
        return (configuredValue == null || configuredValue.trim().isEmpty()) ? null : configuredValue.trim();
    }

    /**
     * Parses the per-model maxtokens value. Text such as "4k" is logged and ignored, so the
     * request goes out without max_tokens rather than failing.
     */
    private static Integer getMaxTokensForModel(String model) {
        String configuredValue = getConfiguredStringForModel(model, "maxtokens");
        if (configuredValue == null) {
            return null;
        }
        try {
            return Integer.parseInt(configuredValue);
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Invalid {0} value \"{1}\", ignoring", new Object[]{buildModelPropKey("maxtokens", model), configuredValue});
            return null;
        }
    }

    /**
     * Lower-cases with Locale.ROOT and turns ':' into '.'. For example, ("maxtokens",
     * "Model-A:8B") gives zaop.genai.maxtokens.model-a.8b.
     */
    private static String buildModelPropKey(String propSuffix, String model) {
        return "zaop.genai." + propSuffix + "." + model.toLowerCase(java.util.Locale.ROOT).replace(':', '.');
    }

    /**
     * With isV1API true, a system message at index 0, or else at index 1, becomes the context and
     * is removed from the body's own chat array. Any later system messages stay in messages. An
     * empty chat array gives an empty context and a new empty array. Otherwise context and
     * messages are read directly, with empty defaults.
     */
    private static void processChatMessages(JSONObject obj, JSONObject body) {
        String context = "";
        JSONArray messages = new JSONArray();

        if (body.getBoolean("isV1API")) {
            JSONArray chatArray = body.getJSONArray("chat");
            if (!chatArray.isEmpty()) {
                JSONObject firstMsg = chatArray.getJSONObject(0);
                // Index 0 is read with getString, which throws when role is missing. Index 1 is
                // read with optString and is tolerant of a missing role.
                if ("system".equalsIgnoreCase(firstMsg.getString("role"))) {
                    context = firstMsg.getString("content");
                    chatArray.remove(0);
                    // messages is the body's chat array itself, now without the system entry, so
                    // the caller's body sees the removal too.
                    messages = chatArray;
                }
                else if (chatArray.length() > 1 && "system".equalsIgnoreCase(chatArray.getJSONObject(1).optString("role"))) {
                    JSONObject secondMsg = chatArray.getJSONObject(1);
                    context = secondMsg.getString("content");
                    chatArray.remove(1);
                    messages = chatArray;
                }
                else {
                    messages = chatArray;
                }
            }
        } else {
            context  = body.optString("context", "");
            messages = body.optJSONArray("messages");
            if (messages == null) messages = new JSONArray();
        }
        obj.put("context", context);
        obj.put("messages", messages);
    }

    /**
     * Cloud requests to the vendor named openai keep the caller's model name. Every other vendor
     * gets the mapped name when one exists. For example, vendor "x" with model "m" and no mapping
     * sends "m" unchanged.
     */
    private static String getModelForVendor(JSONObject body) {
        String vendorName = body.getString("vendorName");
        int vendorType = body.getInt("vendorType");
        String model = body.getString("model");
        if (vendorName.equalsIgnoreCase("openai") && vendorType == CLOUDLLM) { // OpenAI cloud models are used as-is
            return model;
        }
        String equivalentModel = getEquivalentModel(model, vendorName, vendorType);
        return equivalentModel != null ? equivalentModel : model;
    }

    @Override
    public boolean isGenAIEnabled(Long zsoId, ZDBRequest req) throws Exception {
        // Depends only on the configuration key, which defaults to false. The organisation ID and
        // the request are not consulted.
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.genai.feature.enabled", "false"));
    }

    /**
     * Prefers the configured display name. A missing or empty one falls back to the internal
     * vendor name, which is itself empty for an unknown ID.
     */
    public String getConfiguredVendorName(Integer vendorId, Integer vendorType) {
        Map<Integer, String> vendorDisplayNameMap = (vendorType == CLOUDLLM) ? getCloudLlmDisplayNameMap() : getOpLlmDisplayNameMap();
        String configuredVendorDisplayName = vendorDisplayNameMap.get(vendorId);
        return (configuredVendorDisplayName == null || configuredVendorDisplayName.isEmpty()) ? getVendorName(vendorId, vendorType) : configuredVendorDisplayName;
    }

    /**
     * Steps run in a fixed order: validate, insert the new row, delete the old row, update app
     * properties, refresh the cache. Validation comes first, so a bad key or unreachable endpoint
     * stores nothing. Any exception stops the remaining steps and is logged, then rethrown.
     */
    public static Long verifyAndAddAPIKey(String apiKey, String orgId, String endpoint, int vendorID, int vendorType, Long existingConfigId, ZDBRequest request) throws Exception {
        String vendorName = getVendorName(vendorID, vendorType);
        try {
            LOGGER.log(Level.INFO, "Verifying and saving API key for vendor {0} with vendorType {1}", new Object[]{vendorName, vendorType});
            // Vendor types other than the two codes skip validation and go straight to storage.
            if (vendorType == CLOUDLLM) {
                // Validate cloud LLM token
                validateCloudLLMToken(vendorName, apiKey, orgId);
            }
            if (vendorType == OPLLM) {
                // Validate opLLM connectivity by sending a lightweight test chat request
                validateOPLLMConnectivity(vendorName, endpoint);
            }
            Long newConfigId = insertAIDetInDB(apiKey, orgId, endpoint, vendorID, vendorType, request);
            // A null existingConfigId skips deletion. Otherwise the old row and the embedding
            // metadata are removed, and the cache is refreshed.
            deleteExistingConfig(existingConfigId, request);
            updateConfiguredVendorNameInAppProps(vendorID, vendorType);
            // Refreshed again so the request attribute reflects the newly inserted row.
            refreshTokenDetailsCache(request);
            LOGGER.log(Level.INFO, "Successfully saved API key for vendor {0} with configId {1}", new Object[]{vendorName, newConfigId});
            return newConfigId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to verify and save API key for vendor " + vendorName + " with vendorType " + vendorType, e);
            throw e;
        }
    }

    /**
     * An unknown vendor ID resolves to an empty name, which logs a warning and writes nothing.
     * Otherwise both keys are set in AppResources for the running server and written to
     * app.properties so they persist.
     */
    private static void updateConfiguredVendorNameInAppProps(int vendorID, int vendorType) {
        String vendorName = getVendorName(vendorID, vendorType);
        if (vendorName.isEmpty()) {
            LOGGER.log(Level.WARNING, "Unable to resolve vendor for vendorID: {0}, vendorType: {1}", new Object[]{vendorID, vendorType});
            return;
        }
        JSONObject vendorModels = getVendorModelsAsJson(vendorName, vendorType);
        Properties appProps = new Properties();
        appProps.setProperty(CONFIGURED_VENDOR_NAME_KEY, vendorName);
        appProps.setProperty(CONFIGURED_VENDOR_MODELS_KEY, vendorModels.toString());
        AppResources.setProperty(CONFIGURED_VENDOR_NAME_KEY, vendorName);
        AppResources.setProperty(CONFIGURED_VENDOR_MODELS_KEY, vendorModels.toString());
        ZDBFileUtil.writeIntoPropertyFile(APP_PROPERTIES_FILE, appProps);
    }

    /**
     * Builds base-to-vendor model JSON from the sorted base names. The openai cloud vendor maps
     * each base to itself. Other vendors include only the bases with a non-empty mapping under the
     * lower-cased vendor key. For example, bases a->{x:"a-x"} and b->{} with vendor "X" give
     * {"a":"a-x"}.
     */
    private static JSONObject getVendorModelsAsJson(String vendorName, int vendorType) {
        JSONObject vendorModels = new JSONObject();
        Map<String, Map<String, String>> modelMap = getModelMapForVendorType(vendorType);
        if (modelMap.isEmpty()) {
            return vendorModels;
        }
        ArrayList<String> baseModels = new ArrayList<>(modelMap.keySet());
        Collections.sort(baseModels);
        if (vendorType == CLOUDLLM && vendorName.equalsIgnoreCase("openai")) {
            for (String baseModel : baseModels) {
                vendorModels.put(baseModel, baseModel);
            }
            return vendorModels;
        }
        String vendorKey = vendorName.toLowerCase(Locale.ENGLISH);
        for (String baseModel : baseModels) {
            Map<String, String> vendorMappings = modelMap.get(baseModel);
            if (vendorMappings == null) {
                continue;
            }
            String mappedModel = vendorMappings.get(vendorKey);
            if (mappedModel != null && !mappedModel.isEmpty()) {
                vendorModels.put(baseModel, mappedModel);
            }
        }
        return vendorModels;
    }

    /**
     * Unknown vendor types log a warning and return an empty immutable map, which callers treat as
     * having no models.
     */
    private static Map<String, Map<String, String>> getModelMapForVendorType(int vendorType) {
        if (vendorType == CLOUDLLM) {
            return getCloudLlmModelMap();
        }
        if (vendorType == OPLLM) {
            return getOpLlmModelMap();
        }
        LOGGER.log(Level.WARNING, "Unknown vendor type while resolving model map: {0}", vendorType);
        return Map.of();
    }

    // ---------- GenAI Proxy Support ----------

    private static void configureProxySettings() {
        // Produces one of three states for the shared field: NO_PROXY for a direct connection,
        // null to defer to the application's proxy, or an explicit HTTP proxy. A proxy that is
        // enabled but lacks a host or port falls back to a direct connection.
        boolean proxyEnabled = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(PROXY_ENABLED_KEY, "false"));
        if (!proxyEnabled) {
            currentGenAIProxy = Proxy.NO_PROXY;
            return;
        }
        boolean useAppProxy = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(PROXY_USE_APP_PROXY_KEY, "false"));
        if (useAppProxy) {
            currentGenAIProxy = null; // signals GenAIProxySelector to use the application's default proxy dynamically
            LOGGER.log(Level.INFO, "GenAI proxy configured to use application default proxy");
            return;
        }
        String host = ZDBGeneralUtil.getPropFromConfiguration(PROXY_HOST_KEY, "");
        String port = ZDBGeneralUtil.getPropFromConfiguration(PROXY_PORT_KEY, "");
        if (host.isEmpty() || port.isEmpty()) {
            LOGGER.log(Level.WARNING, "GenAI proxy is enabled but host/port is not configured \u2014 using direct connection");
            currentGenAIProxy = Proxy.NO_PROXY;
            return;
        }
        // Integer.parseInt throws on a non-numeric port, and InetSocketAddress rejects ports
        // outside 0 to 65535. Either exception reaches the calling send or validate method. For
        // example, host "proxy.local" and port "3128" give an HTTP proxy at that address.
        currentGenAIProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
        LOGGER.log(Level.INFO, "GenAI proxy configured: {0}:{1}", new Object[]{host, port});
    }

    // ProxySelector — intercepts routing decisions and delegates to the application ProxySelector for non-GenAI requests.
    private static class GenAIProxySelector extends ProxySelector {

        /**
         * Flagged GenAI threads get the original selector's answer when the field is null, and
         * otherwise a one-element list holding the GenAI proxy, where NO_PROXY means direct.
         * Unflagged threads always get the original selector's answer.
         */
        @Override
        public List<Proxy> select(URI uri) {
            if (Boolean.TRUE.equals(IS_GENAI_REQUEST.get())) {
                if (currentGenAIProxy == null) {
                    // use application default proxy
                    List<Proxy> appProxies = ORIGINAL_PROXY_SELECTOR.select(uri);
                    LOGGER.log(Level.INFO, "GenAI request routing: PROXY (application default)");
                    return appProxies;
                }
                LOGGER.log(Level.INFO, "GenAI request routing: {0}", currentGenAIProxy == Proxy.NO_PROXY ? "DIRECT" : "PROXY");
                return Collections.singletonList(currentGenAIProxy);
            }
            return ORIGINAL_PROXY_SELECTOR.select(uri);
        }

        /**
         * Failure reports are always forwarded to the original selector, whether or not the
         * request was a GenAI request.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            ORIGINAL_PROXY_SELECTOR.connectFailed(uri, sa, ioe);
        }
    }

    // Authenticator — passes credentials only when the request is a GenAI request and an authenticated proxy is in use.
    private static class GenAIAuthenticator extends Authenticator {

        /**
         * Returns the configured credentials only for a proxy challenge on a flagged thread using
         * an explicit proxy, not the application proxy or a direct connection. The user and
         * password are read at each challenge. An empty user, or any other case, passes every
         * requesting detail to the original authenticator, or returns null when there is none.
         */
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (getRequestorType() == RequestorType.PROXY
                    && Boolean.TRUE.equals(IS_GENAI_REQUEST.get())
                    && currentGenAIProxy != null
                    && currentGenAIProxy != Proxy.NO_PROXY) {
                String user     = ZDBGeneralUtil.getPropFromConfiguration(PROXY_USER_KEY, "");
                String password = ZDBGeneralUtil.getPropFromConfiguration(PROXY_PASSWORD_KEY, "");
                if (!user.isEmpty()) {
                    return new PasswordAuthentication(user, password.toCharArray());
                }
            }
            // Fall back to application default for all other cases
            if (ORIGINAL_AUTHENTICATOR != null) {
                return ORIGINAL_AUTHENTICATOR.requestPasswordAuthenticationInstance(
                        getRequestingHost(), getRequestingSite(), getRequestingPort(),
                        getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
                        getRequestingURL(), getRequestorType());
            }
            return null;
        }
    }

    // ---------- OpLLM Config Management ----------

    private static void registerOpLLMConfig(String vendorName, String endpoint) {
        // The same timeout value serves as both the read and the connection timeout. A null
        // endpoint is registered as an empty base URL.
        String timeout = ZDBGeneralUtil.getPropFromConfiguration(OPLLM_CONN_TIMEOUT_KEY, OPLLM_CONN_TIMEOUT_DEFAULT);
        HashMap<String, String> cfg = new HashMap<>();
        cfg.put("api_base_url",        endpoint != null ? endpoint : "");
        cfg.put("read_timeout",        timeout);
        cfg.put("connection_timeout",  timeout);
        AIClientConnector.registerConfig(OPLLM_CONFIG_PROFILE, vendorName, cfg);
        LOGGER.log(Level.INFO, "Registered opLLM config for vendor {0} under profile {1}", new Object[]{vendorName, OPLLM_CONFIG_PROFILE});
    }

    /**
     * Stores one 12-column row keyed by the next ZAOpenAIConfig.ID sequence value, which is
     * returned as the new config ID. Any error other than a ZDBException is replaced by the portal
     * setup error code. Because the exception is passed as a message parameter, only its text is
     * logged, not its stack trace.
     */
    private static Long insertAIDetInDB(String apiKey, String organizationID, String opLLMEndpoint, int vendorID, int vendorType, ZDBRequest req) throws ZDBException {
        try {
            Long openAISeqID = ZDBMetaDataUtil.getNextSeqGenValue("ZAOpenAIConfig.ID");
            java.util.ArrayList<Object[]> portalConfig = new java.util.ArrayList<Object[]>();
            Object[] insRow = new Object[12];

            insRow[0] = openAISeqID;
            insRow[1] = req.getZSOID();
            insRow[2] = -1;
            insRow[3] = System.currentTimeMillis();
            insRow[4] = req.getZUID();
            insRow[5] = ZAPlatformAIConstants.TOKEN_ACTIVE;
            insRow[6] = -1;
            // Organization ID, API key and opLLM endpoint are stored encrypted; null values are stored as empty strings.
            insRow[7] = EARUtil.encrypt(organizationID != null ? organizationID : "");
            insRow[8] = EARUtil.encrypt(apiKey != null ? apiKey : "");
            insRow[9] = EARUtil.encrypt(opLLMEndpoint != null ? opLLMEndpoint : "");
            insRow[10] = vendorID;
            insRow[11] = vendorType;
            portalConfig.add(insRow);

            String sqlString = SQLQueryAPI.getSQLString("ZAOpenAIInsertConfig", new Object[][]{{"TOKENCONFIG", portalConfig}});
            SQLQueryAPI.executeUpdate(sqlString, AdapterUtil.getResourceMetaDataAdapter("" + req.getZSOID()));
            return openAISeqID;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while inserting configuration: {0}", e);
            if (e instanceof ZDBException) {
                throw (ZDBException) e;
            }
            throw new ZDBException(ZAPlatformAIErrorCodes.OPEN_AI_PORTAL_SETUP_ERROR);
        }
    }

    /**
     * Deletion and the embedding-metadata cleanup both use the request's ZSOID adapter. A null
     * existingConfigId does nothing.
     */
    private static void deleteExistingConfig(Long existingConfigId, ZDBRequest req) throws Exception {
        if (existingConfigId == null) return;
        String sqlString = SQLQueryAPI.getSQLString("ZAOpenAIDeleteConfig", new Object[][]{{"ID", existingConfigId}});
        SQLQueryAPI.executeUpdate(sqlString, AdapterUtil.getResourceMetaDataAdapter("" + req.getZSOID()));
        PregenUtil.executeEmbeddingMetaDeletion(AdapterUtil.getResourceMetaDataAdapter("" + req.getZSOID()));
        refreshTokenDetailsCache(req);
    }

    /**
     * Removes the whole profile, covering every vendor, whereas a connectivity failure unregisters
     * only one vendor.
     */
    public static void unregisterOpLLMConfig() {
        AIClientConnector.unregisterConfig(OPLLM_CONFIG_PROFILE);
        LOGGER.log(Level.INFO, "Unregistered opLLM config profile {0}", OPLLM_CONFIG_PROFILE);
    }

    /**
     * Uses a new instance and the Long overload, which always queries the database, so the cached
     * value is replaced rather than reused. The request must be non-null.
     */
    private static void refreshTokenDetailsCache(ZDBRequest req) throws Exception {
        req.setAttribute(TOKEN_DETAILS_CACHE_KEY, new ZROPPlatformAIFactoryUtil().getTokenDetails((Long) null));
    }

    /**
     * Resolves the ID through the cloud or on-premise map and returns an empty string for an
     * unknown ID, never null.
     */
    private static String getVendorName(int vendorID, int vendorType) {
        Map<Integer, String> vendorMap = (vendorType == CLOUDLLM) ? getCloudLlmMap() : getOpLlmMap();
        String vendor = vendorMap.get(vendorID);
        return (vendor != null) ? vendor : "";
    }

    /**
     * Registers the endpoint, then sends one "HI" chat through the same proxy routing as a real
     * request, with an empty token object. Any exception, including one from handleIfError,
     * unregisters this vendor and is rethrown. On success the registration stays, so later
     * sendOpenAIRequest calls skip registering.
     */
    private static void validateOPLLMConnectivity(String vendorName, String endpoint) throws Exception {
        // Register the opLLM config for the connectivity test
        registerOpLLMConfig(vendorName, endpoint);
        try {
            JSONObject body = buildOPLLMConnectivityRequestBody(vendorName);
            JSONObject chatObj = constructChatObject(body);
            AIClientConnector clientConnector = new AIClientConnector(vendorName, OPLLM_CONFIG_PROFILE);
            // The opLLM test sends an empty token object and is routed like a real GenAI request.
            configureProxySettings();
            JSONObject responseObj;
            IS_GENAI_REQUEST.set(true);
            try {
                responseObj = clientConnector.generatePAIFormatData(new JSONObject(), chatObj);
            } finally {
                IS_GENAI_REQUEST.remove();
            }
            handleIfError(responseObj);
        } catch (Exception e) {
            // Connectivity failed — unregister the config and propagate
            AIClientConnector.unregisterConfig(OPLLM_CONFIG_PROFILE, vendorName);
            LOGGER.log(Level.INFO, "Unregistered opLLM config for vendor {0} after connectivity failure", vendorName);
            throw e;
        }
    }

    /**
     * Builds a body in the non-V1 shape, with an empty context and a single user message, then
     * stamps it as CHAT for the on-premise type so that constructChatObject can process it.
     */
    private static JSONObject buildOPLLMConnectivityRequestBody(String vendorName) {
        JSONObject body = new JSONObject();
        body.put("model", getConnectivityValidationModel(vendorName, OPLLM));
        body.put("context", "");

        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", OPLLM_CONNECTIVITY_TEST_MESSAGE);
        messages.put(message);
        body.put("messages", messages);

        prepareRequestBody(body, "CHAT", false, vendorName, OPLLM);
        return body;
    }

    /**
     * Returns a base model name, which constructChatObject maps later: the alphabetically first
     * base with a non-empty mapping for this vendor, else the first base overall. An empty map
     * yields a fixed default name. For example, bases [a, b] where only b maps the vendor return
     * "b".
     */
    private static String getConnectivityValidationModel(String vendorName, int vendorType) {
        Map<String, Map<String, String>> modelMap = getModelMapForVendorType(vendorType);
        if (modelMap.isEmpty()) {
            return "gpt-3.5-turbo";
        }

        ArrayList<String> baseModels = new ArrayList<>(modelMap.keySet());
        Collections.sort(baseModels);
        String vendorKey = vendorName.toLowerCase(Locale.ENGLISH);

        for (String baseModel : baseModels) {
            Map<String, String> vendorMappings = modelMap.get(baseModel);
            if (vendorMappings == null) {
                continue;
            }
            String mappedModel = vendorMappings.get(vendorKey);
            if (mappedModel != null && !mappedModel.isEmpty()) {
                return baseModel;
            }
        }

        return baseModels.get(0);
    }

    /**
     * Builds the token object the same way as sendOpenAIRequest and calls the connector's
     * validateToken under the GenAI flag, so the cloud check uses the configured proxy. Errors in
     * the result go through handleIfError.
     */
    private static void validateCloudLLMToken(String vendorName, String apiKey, String orgId) throws Exception {
        JSONObject tokenObj = new JSONObject();
        tokenObj.put("access_token", apiKey);
        if (orgId != null && !orgId.isEmpty()) {
            tokenObj.put("organization_id", orgId);
        }
        AIClientConnector clientConnector = new AIClientConnector(vendorName);
        configureProxySettings();
        JSONObject validationResult;
        IS_GENAI_REQUEST.set(true);
        try {
            validationResult = clientConnector.validateToken(tokenObj);
        } finally {
            IS_GENAI_REQUEST.remove();
        }
        handleIfError(validationResult);
    }
}
