package com.adventnet.zoho.db.onpremise.tools.sif;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.connector.opm.OPMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Resolves the list of OPM probes (and their PRIMARY/STANDBY collectors) for a
 * service by calling the OPM {@code /api/json/admin/listProbes} API.
 * <p>
 * Contract: {@link #listProbes} returns {@code List<Map<String,String>>}, one map
 * per probe, with these keys:
 * <ul>
 *   <li>{@code probeId}, {@code probeName} — always present for a probe.</li>
 *   <li>{@code priHost}, {@code priPort}, {@code priProtocol}, {@code priServerStatus} —
 *       the PRIMARY collector.</li>
 *   <li>{@code hasStandby} — {@code "true"} when a STANDBY collector is registered,
 *       otherwise {@code "false"}.</li>
 *   <li>{@code stdHost}, {@code stdPort}, {@code stdProtocol}, {@code stdServerStatus} —
 *       the STANDBY collector (only present when {@code hasStandby} is {@code "true"}).</li>
 * </ul>
 * Missing values are empty strings; a missing protocol defaults to {@code http}.
 */
public final class OPMProbeResolver {

    private static final Logger LOGGER = Logger.getLogger(OPMProbeResolver.class.getName());

    private OPMProbeResolver() {
    }

    /**
     * Calls OPM {@code /api/json/admin/listProbes} with the given primary URL,
     * decrypts the API key, and parses PRIMARY/STANDBY into the flattened map contract
     * described in the class docs.
     *
     * @param serviceName      the service name ({@code opm} or {@code opmmsp});
     *                         for {@code opmmsp} the customer and region parameters are set to {@code -1}
     * @param primaryUrl       the primary OPM server URL
     * @param encryptedApiKey  the encrypted API key
     * @return list of probe maps (one per probe); empty when the URL is blank or the API returns no probes
     * @throws Exception if the call fails or the API key cannot be decrypted
     */
    public static List<Map<String, String>> listProbes(String serviceName, String primaryUrl, String encryptedApiKey) throws Exception {

        List<Map<String, String>> result = new ArrayList<>();
        // A blank URL returns before the key is decrypted, so a missing or bad key raises nothing
        // in that case.
        if (primaryUrl == null || primaryUrl.trim().isEmpty()) {
            return result;
        }

        // Decryption failures are not caught; they reach the caller.
        String apiKey = EARUtil.decrypt(encryptedApiKey);

        ZDBRequest req = ZDBRequest.getDummyRequest("SupportDiagnostics", "", "OPMConnectivityCheck", 0L);
        Map<String, String> params = new HashMap<>();
        // The match is exact and case-sensitive. Calling equals on the literal keeps a null
        // serviceName from throwing.
        if ("opmmsp".equals(serviceName)) {
            params.put("selCustomerID", "-1");
            params.put("regionID",      "-1");
        }

        // The product name passed is always "opm", even for opmmsp; the two differ only in the
        // extra parameters.
        Object resp = OPMUtil.getAPIResponse("opm", primaryUrl, "/api/json/admin/listProbes", apiKey, params, true, req);

        // Any non-array result, including null, becomes an empty list rather than an error.
        if (!(resp instanceof JSONArray)) {
            LOGGER.info("OPM listProbes returned a non-array response; treating as no probes.");
            return result;
        }

        for (Object elem : (JSONArray) resp) {
            // Array elements that are not JSON objects are skipped without logging.
            if (!(elem instanceof JSONObject)) {
                continue;
            }
            JSONObject entry   = (JSONObject) elem;
            JSONObject primary = asJson(entry.get("PRIMARY"));
            JSONObject standby = asJson(entry.get("STANDBY"));

            // Entries without a PRIMARY collector are skipped.
            if (primary == null) {
                continue;
            }

            Map<String, String> probe = new LinkedHashMap<>();
            // probeId and probeName come from the PRIMARY object, not from the top-level entry.
            probe.put("probeId",   str(primary.get("probeID")));
            probe.put("probeName", str(primary.get("name")));
            probe.put("priHost",   str(primary.get("natName")));
            probe.put("priPort",   str(primary.get("natPort")));
            probe.put("priProtocol",     strOr(primary.get("natProtocol"), "http"));
            probe.put("priServerStatus", str(primary.get("serverStatus")));

            // A STANDBY value that is missing or is not a JSON object counts as no standby.
            if (standby != null) {
                probe.put("hasStandby",      "true");
                probe.put("stdHost",         str(standby.get("natName")));
                probe.put("stdPort",         str(standby.get("natPort")));
                probe.put("stdProtocol",     strOr(standby.get("natProtocol"), "http"));
                probe.put("stdServerStatus", str(standby.get("serverStatus")));
            } else {
                probe.put("hasStandby", "false");
            }
            result.add(probe);
        }
        return result;
    }

    private static JSONObject asJson(Object o) {
        return (o instanceof JSONObject) ? (JSONObject) o : null;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Both null and an empty string fall back to the default, so a protocol of "" becomes "http".
     */
    private static String strOr(Object o, String fallback) {
        if (o == null) {
            return fallback;
        }
        String s = o.toString();
        return s.isEmpty() ? fallback : s;
    }
}
