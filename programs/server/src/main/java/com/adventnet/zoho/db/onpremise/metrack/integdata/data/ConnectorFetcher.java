/*
 * Turns workspace rows into connector rows. Inactive workspaces, and those created by a listed
 * push service, get one placeholder row; other workspaces get one row per data source returned for
 * them, or a single "others" row when none come back. Every row starts from the same seven-key
 * default map, so all rows share one key order. streamConnectors wraps fetchConnectors as an
 * Iterable that fetches again on each iterator() call and rethrows checked failures as unchecked.
 */
package com.adventnet.zoho.db.onpremise.metrack.integdata.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.metrack.constants.ZROPMETrackConstants;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConnectorFetcher {
    private static final List<String> PUSH_CONNECTORS = List.of("zdbintegsdp", "zdbintegscp", "zdbintegsdpmsp", "zdbintegae");

    /**
     * Fetches the Connector details for the given workspaces
     *
     * @param loginName        Login name of the user
     * @param workspaceDetails List of workspace details for which the connector details are to be fetched.
     * @return Connector details for the workspace ids passed
     * @throws Exception Exception on data fetch
     */
    public List<Map<String, String>> fetchConnectors(String loginName, List<Map<String, String>> workspaceDetails) throws Exception {

        List<Map<String, String>> connectorDetails = new ArrayList<>();
        // A single request built for the login name is shared by every workspace in this call and
        // is marked as a METrack request.
        ZDBRequest dummyRequest = InitialSetup.setDummyRequestForZROP(loginName);
        dummyRequest.setAttribute("isMeTrack", "true");
        for (Map<String, String> workspace : workspaceDetails) {
            // This parse runs before the status check, so every row, inactive ones included, needs
            // a numeric Workspace_ID or the whole call throws NumberFormatException.
            long workspaceId = Long.parseLong(workspace.get("Workspace_ID"));
            //If Workspace is not active no data or file/connector details can be fetched from the workspace.
            if ("0".equals(workspace.get("Status"))) {
                connectorDetails.add(getDefaultConnectorMap(workspace));
                continue;
            }
            //Workspaces created by push connectors get only the integration app name as connector details.
            if (PUSH_CONNECTORS.contains(workspace.get("Created_By_Service"))) {
                connectorDetails.add(getPushConnectorData(workspace));
                continue;
            }


            // The third argument is true when the user does not own the workspace.
            JSONObject connectors = ConnectorUtil.fetchDataSources(dummyRequest, workspaceId, !ZDBSecurityAPI.isDBOwner(workspaceId, dummyRequest), true);
            if (connectors == null || connectors.isEmpty()) {
                //Workspaces without any connector or file are recorded as "others".
                connectorDetails.add(getEmptyDataSource(workspace));
                continue;
            }

            // Each key of the returned object is one data source and yields one output row.
            Iterator<String> ite = connectors.keys();
            while (ite.hasNext()) {
                LinkedHashMap<String, String> connectorDetail = getDefaultConnectorMap(workspace);

                String key = ite.next();
                JSONObject connector = connectors.getJSONObject(key);
                connectorDetail.put("Connector_Name", connector.optString("connname", "NA"));
                connectorDetail.put("Sync_Status", connector.optString("statusstr", "NA"));
                // Source is taken from sourceType if present, else from dbtypename, else from
                // fileType; when fileType is also missing the value is "NA".
                String sourceType = "fileType";
                if (connector.has("sourceType") && connector.optString("sourceType") != null) {
                    sourceType = "sourceType";
                } else if (connector.has("dbtypename") && connector.optString("dbtypename") != null) {
                    sourceType = "dbtypename";
                }
                connectorDetail.put("Source", connector.optString(sourceType, "NA"));
                // With neither schtype nor isScheduleEnabled, Schedule_Details keeps its default
                // "NA"; isScheduleEnabled maps to "Scheduled" or "Not Scheduled".
                if (connector.has("schtype")) {
                    connectorDetail.put("Schedule_Details", connector.optString("schtype", "NA"));
                } else if (connector.has("isScheduleEnabled")) {
                    boolean isScheduleEnabled = connector.optBoolean("isScheduleEnabled", false);
                    connectorDetail.put("Schedule_Details", isScheduleEnabled ? "Scheduled" : "Not Scheduled");
                }
                // Stored as the text "true" or "false".
                connectorDetail.put("Live_Connect", String.valueOf(connector.optBoolean("isLiveSrc", false)));
                connectorDetail.put("Workspace_Status", workspace.get("Status"));
                connectorDetails.add(connectorDetail);
            }
        }

        return connectorDetails;
    }

    private LinkedHashMap<String, String> getPushConnectorData(Map<String, String> workspace) {
        LinkedHashMap<String, String> connectorDetail = getDefaultConnectorMap(workspace);
        // Falls back to the raw service name when the app map has no entry for it.
        connectorDetail.put("Connector_Name", ZROPMETrackConstants.INTEG_APP_MAP.getOrDefault(workspace.get("Created_By_Service"), workspace.get("Created_By_Service")));
        connectorDetail.put("Sync_Status", "NA");

        return connectorDetail;
    }

    /**
     * Used when the data source lookup returns null or an empty object; every other field stays at
     * its default.
     */
    private LinkedHashMap<String, String> getEmptyDataSource(Map<String, String> workspace) {
        LinkedHashMap<String, String> connectorDetail = getDefaultConnectorMap(workspace);
        connectorDetail.put("Connector_Name", "others");

        return connectorDetail;
    }

    /**
     * The insertion order here sets the column order. Later puts on these keys replace the values
     * without moving them, which keeps CSV headers the same across all connector rows.
     */
    private LinkedHashMap<String, String> getDefaultConnectorMap(Map<String, String> workspace) {
        LinkedHashMap<String, String> connectorDetail = new LinkedHashMap<>();
        connectorDetail.put("Workspace_ID", workspace.get("Workspace_ID"));
        connectorDetail.put("Connector_Name", "NA");
        connectorDetail.put("Sync_Status", "NA");
        connectorDetail.put("Source", "NA");
        connectorDetail.put("Schedule_Details", "NA");
        connectorDetail.put("Live_Connect", String.valueOf(Boolean.FALSE));
        connectorDetail.put("Workspace_Status", workspace.get("Status"));

        return connectorDetail;
    }

    /**
     * Fetching happens only when iterator() is called, once per call, and a checked failure comes
     * out of iterator() as a RuntimeException.
     */
    public Iterable<Map<String, String>> streamConnectors(String loginName, List<Map<String, String>> workspaceDetails) {
        return () -> {
            try {
                return fetchConnectors(loginName, workspaceDetails).iterator();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
