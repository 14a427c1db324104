/*
 * Selects which TLS protocol versions and cipher suites the server's Connector uses, limited to
 * allow-lists read from configuration. saveConfig filters the requested lists and rejects the save
 * when no chosen cipher fits both the chosen protocols and the key algorithm of the keystore named
 * in server.xml. Otherwise it stores the lists as system properties and as Connector attributes.
 * getConfig returns the stored lists with the allow-lists, and updateSSLDetailsOnStart copies the
 * current server.xml values into the system properties. errorMsg carries the rejection reason from
 * saveConfig to saveConfigFailureMessage on the same instance.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.XMLFilehandlerUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.SecurityControls;
import com.adventnet.zoho.db.onpremise.ssl.ImportSSLConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSLConfigHandler implements SecurityControls {

    private static final Logger LOGGER = Logger.getLogger(SSLConfigHandler.class.getName());

    private static final String TLS_PROTOCOLS = "tls.protocols";

    private static final String TLS_CIPHERS = "tls.ciphers";

    /**
     * Read once at class load, using the shown defaults when the setting is absent. The value is
     * split on commas without trimming, so configured entries must have no spaces to match
     * exactly.
     */
    private static final List<String> ALLOWED_TLS_PROTOCOLS = Arrays.asList(ZDBGeneralUtil.getPropFromConfiguration("security.tls.protocols.allowed", "TLSv1.2,TLSv1.3").split(","));

    private static final List<String> ALLOWED_TLS_CIPHERS = Arrays.asList(ZDBGeneralUtil.getPropFromConfiguration("security.tls.ciphers.allowed","TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_AES_256_GCM_SHA384,TLS_AES_128_GCM_SHA256").split(","));

    /**
     * Set only when the cipher check rejects a save and never cleared, so once set it remains this
     * instance's failure text; while it is null, saveConfigFailureMessage falls back to generic
     * text.
     */
    private String errorMsg = null;

    private static final String KEYSTORE_FILE = "KEYSTOREFILE";
    private static final String KEYSTORE_PASS = "KEYSTOREPASS";

    @Override
    public boolean saveConfig(ZDBRequest req) {

        JSONObject configObject = new JSONObject(req.getParameter("config"));
        JSONArray tlsProtocols = configObject.optJSONArray("tls");
        JSONArray ciphers = configObject.optJSONArray("ciphers");

        List<String> filteredTls = validateJsonArrayToList(tlsProtocols, ALLOWED_TLS_PROTOCOLS);

        List<String> filteredCiphers = validateJsonArrayToList(ciphers, ALLOWED_TLS_CIPHERS);

        // An empty cipher list or an empty protocol list leaves no valid cipher and is rejected
        // here, so both lists are non-empty past this point.
        if (checkForInvalidCiphersAndThrowError(filteredTls, filteredCiphers)) {
            return false;
        }

        Map<String, String> attributeValueMap = new LinkedHashMap<>();

        if (!filteredTls.isEmpty()) {
            String tlsProtocolsToUpdate = String.join(",", filteredTls);
            addProperty(TLS_PROTOCOLS, tlsProtocolsToUpdate);
            attributeValueMap.put("sslEnabledProtocols", tlsProtocolsToUpdate);
        }

        if (!filteredCiphers.isEmpty()) {
            String cipherSuitesToUpdate = String.join(",", filteredCiphers);
            addProperty(TLS_CIPHERS, cipherSuitesToUpdate);
            attributeValueMap.put("ciphers", cipherSuitesToUpdate);
        }

        XMLFilehandlerUtil xmlFilehandlerUtil = new XMLFilehandlerUtil();
        // Writes the collected attributes into the Connector in server.xml; the success message
        // asks for a restart to apply them.
        xmlFilehandlerUtil.updateServerXmlConfigSafely(attributeValueMap);
        return true;
    }

    @Override
    public JSONObject getConfig(ZDBRequest req) {
        String tlsProtocols = ZDBUtil.getZdbSysProbValue(TLS_PROTOCOLS, "");
        String tlsCiphers = ZDBUtil.getZdbSysProbValue(TLS_CIPHERS, "");

        return new JSONObject()
                .put("tls", tlsProtocols.isEmpty() ? new JSONArray() : new JSONArray(tlsProtocols.split(",")))
                .put("ciphers", tlsCiphers.isEmpty() ? new JSONArray() : new JSONArray(tlsCiphers.split(",")))
                .put("allowedTlsProtocols", ALLOWED_TLS_PROTOCOLS)
                .put("allowedTlsCiphers", ALLOWED_TLS_CIPHERS);
    }

    @Override
    public String saveConfigSuccessMessage() {
        return "SSL configuration saved successfully. Please restart the Analytics Plus service to apply the changes.";
    }

    @Override
    public String saveConfigFailureMessage() {
        // Returns the rejection reason set during saveConfig when there is one, otherwise the
        // generic text; it only makes sense after saveConfig has run on this instance.
        return Objects.requireNonNullElse(errorMsg, "Failed to save SSL configuration. Please check the logs for more info");
    }

    /**
     * Exceptions from the update are logged and swallowed, so neither saveConfig nor
     * updateSSLDetailsOnStart learns of a failed write.
     */
    private static void addProperty(String propKey, String propValue) {
        try {
            ZDBUtil.updateOrInsertSysPropValue(propKey, propValue);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to save ciphers due to exception - {0}", e);
        }
    }

    /**
     * For each protocol, creates an SSLContext initialised with default managers, opens an
     * unconnected socket limited to that protocol and records the suites the socket reports as
     * enabled. A protocol name the runtime rejects is logged and is simply missing from the map.
     */
    private HashMap<String, List<String>> getSupportedCiphers(List<String> tlsProtocols) {
        HashMap<String, List<String>> supportedCiphers = new HashMap<>();

        tlsProtocols.forEach(protocol -> {
            try {
                SSLContext context = SSLContext.getInstance(protocol);
                context.init(null, null, null);
                SSLSocketFactory factory = context.getSocketFactory();

                SSLSocket socket = (SSLSocket) factory.createSocket();
                socket.setEnabledProtocols(new String[]{protocol});
                List<String> ciphers = Arrays.asList(socket.getEnabledCipherSuites());
                supportedCiphers.put(protocol, ciphers);
                socket.close();

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to fetch the protocol details due to the error - {0}", e);
            }
        });
        return supportedCiphers;
    }

    /**
     * A null array yields an empty list; matching is exact and case-sensitive, and request order
     * and duplicates are kept.
     */
    private List<String> validateJsonArrayToList(JSONArray array, List<String> allowedValues) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String val = array.getString(i);
            if (allowedValues.contains(val)) {
                list.add(val);
            }
        }
        return list;
    }

    /**
     * Returns true, without throwing, when the save must be rejected: no cipher is both offered by
     * a selected protocol and compatible with the keystore key. One valid cipher is enough to
     * pass, and the other filtered ciphers are then saved too.
     */
    private boolean checkForInvalidCiphersAndThrowError(List<String> filteredTls, List<String> filteredCiphers) {
        HashMap<String, List<String>> supportedCiphers = getSupportedCiphers(filteredTls);
        Map<String, String> existingKeyStoreInfo = getExistingKeyStoreInfo();
        // A keystore that cannot be read gives a null algorithm, which makes every cipher
        // incompatible and so rejects the save.
        String keyAlg = getKeyAlgorithmFromKeystore(existingKeyStoreInfo.get(KEYSTORE_FILE), existingKeyStoreInfo.get(KEYSTORE_PASS));

        boolean hasValidCipherCombination = false;
        List<String> inValidCiphers = new ArrayList<>();

        for (String cipher : filteredCiphers) {
            boolean supportedByTls = supportedCiphers.values().stream().anyMatch(list -> list.contains(cipher));
            boolean compatibleWithKey = isCipherCompatibleWithKeyAlg(cipher, keyAlg, filteredTls);

            if (supportedByTls && compatibleWithKey) {
                hasValidCipherCombination = true;
            } else {
                inValidCiphers.add(cipher);
            }
        }

        if (!hasValidCipherCombination) {
            errorMsg = "None of the selected ciphers are valid for the selected TLS versions and keystore key algorithm";
            return true;
        }

        return false;
    }

    /**
     * Uses PKCS12 for a .pfx path and JKS otherwise, then returns the algorithm of the first alias
     * whose key opens with the store password, such as "RSA" or "EC". Null means no such key or a
     * logged failure while loading.
     */
    private String getKeyAlgorithmFromKeystore(String keystorePath, String password) {
        try {
            String type = keystorePath.endsWith(".pfx") ? "PKCS12" : "JKS";
            KeyStore ks = KeyStore.getInstance(type);
            try (FileInputStream fis = new FileInputStream(keystorePath)) {
                ks.load(fis, password.toCharArray());
            }

            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Key key = ks.getKey(alias, password.toCharArray());
                if (key != null) {
                    return key.getAlgorithm();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error loading keystore. Due to Exception - {0}", e);
        }
        return null;
    }


    /**
     * Classifies by cipher name, checking TLS_AES_ first because those TLS 1.3 names carry no
     * key-exchange part. Example: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 with key "RSA" passes only
     * when TLSv1.2 is selected, and the same name with an "EC" key fails. Names matching none of
     * the three patterns are incompatible.
     */
    private boolean isCipherCompatibleWithKeyAlg(String cipher, String keyAlg, List<String> filteredTls) {
        if (cipher == null || keyAlg == null) return false;

        cipher = cipher.toUpperCase();
        keyAlg = keyAlg.toUpperCase();

        boolean supportsTls13 = filteredTls.stream().anyMatch(tls -> tls.equalsIgnoreCase("TLSv1.3"));
        boolean supportsTls12 = filteredTls.stream().anyMatch(tls -> tls.equalsIgnoreCase("TLSv1.2"));

        if (cipher.startsWith("TLS_AES_")) {
            return supportsTls13 && (keyAlg.contains("RSA") || keyAlg.contains("EC") || keyAlg.contains("ECDSA"));
        } else if (cipher.contains("_RSA_")) {
            return supportsTls12 && keyAlg.contains("RSA");
        } else if (cipher.contains("_ECDSA_")) {
            return supportsTls12 && (keyAlg.contains("EC") || keyAlg.contains("ECDSA"));
        }

        return false;
    }

    /**
     * Reads the keystore file and password attributes from the Connector in server.xml and
     * prefixes the file with the home path. If decryption fails, the stored password value is used
     * unchanged.
     */
    private Map<String, String> getExistingKeyStoreInfo() {
        String keyStoreFile = ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.CONF_PATH + "server.xml", "Connector", "keystoreFile");
        String keyStorePass = ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.CONF_PATH + "server.xml", "Connector", "keystorePass");
        try {
            keyStorePass = EARUtil.decrypt(keyStorePass);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failed to decrypt the password due to exception - {0}" , e);
        }
        return Map.of(KEYSTORE_FILE, ImportSSLConstants.HOME_PATH + keyStoreFile, KEYSTORE_PASS, keyStorePass);
    }

    /**
     * Static, so it needs no instance. Copies the Connector's current cipher and protocol
     * attributes into the system properties after filtering them against the allow-lists. An
     * attribute that is absent, or left empty after filtering, leaves its property unchanged.
     */
    public static void updateSSLDetailsOnStart() {
        String ciphers = ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.CONF_PATH + "server.xml", "Connector", "ciphers");
        String tlsProtocols = ZDBFileUtil.getPropValueFromXMLFile(ImportSSLConstants.CONF_PATH + "server.xml", "Connector", "sslEnabledProtocols");

        if (!Objects.isNull(ciphers)) {
            String filteredCiphers = getFilteredString(ciphers, ALLOWED_TLS_CIPHERS);
            if (!filteredCiphers.isEmpty()) {
                addProperty(TLS_CIPHERS, filteredCiphers);
            }
        }
        if (!Objects.isNull(tlsProtocols)) {
            String filteredProtocols = getFilteredString(tlsProtocols, ALLOWED_TLS_PROTOCOLS);
            if (!filteredProtocols.isEmpty()) {
                addProperty(TLS_PROTOCOLS, filteredProtocols);
            }
        }
    }

    /**
     * Unlike validateJsonArrayToList, this trims each entry and drops duplicates. Example with the
     * default list: " TLSv1.3, TLSv1.1,TLSv1.3" gives "TLSv1.3".
     */
    private static String getFilteredString(String element, List<String> allowedList) {
        return Arrays.stream(element.split(","))
                .map(String::trim)
                .filter(allowedList::contains)
                .distinct()
                .collect(Collectors.joining(","));
    }
}
