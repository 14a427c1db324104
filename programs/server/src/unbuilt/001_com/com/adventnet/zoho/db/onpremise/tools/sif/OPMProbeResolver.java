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
 * Resolves the list of OPM probes by calling the OPM server's {@code /api/json/admin/listProbes} endpoint.
 *
 * Each probe entry returned by OPM holds a PRIMARY plus (optionally) a STANDBY server entry (NAT details).
 */
public final class OPMProbeResolver {

    private static final Logger LOGGER = Logger.getLogger(OPMProbeResolver.class.getName());

    /**
     * Static helpers only; no instances.
     */
    private OPMProbeResolver() {}

    /**
     * Calls OPM listProbes and returns a list of probe entries. Each entry contains:
     *   probeName, probeId, priHost, priPort, priProtocol, priServerStatus,
     *   hasStandby (true|false), stdHost, stdPort, stdProtocol, stdServerStatus.
     *
     * @param serviceName OPM service name; "opmmsp" adds customer and region filters to the request
     * @param primaryUrl  OPM server base URL
     * @param encryptedApiKey encrypted OPM api-key
     * @return list of probes, or an empty list when there are no probes or no URL is given
     * @throws Exception when decryption or the API call fails
     */
    public static List<Map<String, String>> listProbes(String serviceName,
                                                       String primaryUrl,
                                                       String encryptedApiKey) throws Exception {
        List<Map<String, String>> probes = new ArrayList<>();
        // A null or blank URL returns before the key is decrypted or any request is made, so the
        // caller gets an empty, mutable list.
        if (primaryUrl == null || primaryUrl.trim().isEmpty()) {
            return probes;
        }
        String decryptedApiKey = EARUtil.decrypt(encryptedApiKey);
        ZDBRequest dummy = ZDBRequest.getDummyRequest("SupportDiagnostics", "", "OPMConnectivityCheck", 0L);
        Map<String, String> params = new HashMap<>();
        // Only the "opmmsp" service sends filters; every other service sends an empty parameter
        // map.
        if ("opmmsp".equals(serviceName)) {
            params.put("selCustomerID", "-1");
            params.put("regionID", "-1");
        }
        Object responseObj = OPMUtil.getAPIResponse("opm", primaryUrl, "/api/json/admin/listProbes",
                decryptedApiKey, params, true, dummy);

        // Any other result, including null, gives an empty list rather than an error.
        if (responseObj instanceof JSONArray) {
            JSONArray probeList = (JSONArray) responseObj;
            for (Object entryObj : probeList) {
                // Entries that are not objects, or that have no PRIMARY object, are skipped
                // without logging. STANDBY is optional.
                if (!(entryObj instanceof JSONObject)) continue;
                JSONObject entry = (JSONObject) entryObj;
                JSONObject primary = asJson(entry.get("PRIMARY"));
                JSONObject standby = asJson(entry.get("STANDBY"));
                if (primary == null) continue;
                // Insertion order is kept, so keys come out as probeId, probeName, the pri*
                // fields, hasStandby, then the std* fields.
                Map<String, String> probe = new LinkedHashMap<>();
                probe.put("probeId", str(primary.get("probeID")));
                probe.put("probeName", str(primary.get("name")));
                probe.put("priHost", str(primary.get("natName")));
                probe.put("priPort", str(primary.get("natPort")));
                // A missing or empty natProtocol becomes "http". Other missing fields become "".
                probe.put("priProtocol", strOr(primary.get("natProtocol"), "http"));
                probe.put("priServerStatus", str(primary.get("serverStatus")));
                if (standby != null) {
                    probe.put("hasStandby", "true");
                    probe.put("stdHost", str(standby.get("natName")));
                    probe.put("stdPort", str(standby.get("natPort")));
                    probe.put("stdProtocol", strOr(standby.get("natProtocol"), "http"));
                    probe.put("stdServerStatus", str(standby.get("serverStatus")));
                } else {
                    // hasStandby is always set, but the std* keys exist only when it is "true".
                    probe.put("hasStandby", "false");
                }
                probes.add(probe);
            }
        } else {
            // Not an array -> treat as "no probes".
            LOGGER.info("OPM listProbes returned a non-array response; treating as no probes.");
        }
        return probes;
    }

    private static JSONObject asJson(Object o) {
        return (o instanceof JSONObject) ? (JSONObject) o : null;
    }

    /**
     * null becomes "" and anything else its toString(), so a numeric natPort of 8443 becomes
     * "8443".
     */
    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * strOr(null, "http") and strOr("", "http") both give "http". A blank " " is not trimmed, so
     * it is returned as is.
     */
    private static String strOr(Object o, String fallback) {
        if (o == null) return fallback;
        String s = o.toString();
        return s.isEmpty() ? fallback : s;
    }
}
