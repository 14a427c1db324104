/*
 * Gathers workspace and connector rows in two JSON arrays and names the form each array belongs
 * to; Collector adds rows one at a time when JSON output is on.
 */
package com.adventnet.zoho.db.onpremise.metrack.integdata;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CollectorResult {

    private final JSONArray workspacesJson = new JSONArray();
    private final JSONArray connectorsJson = new JSONArray();

    public void addWorkspace(Map<String, String> ws) {
        // org.json wraps the map as a JSON object when it is put into the array.
        workspacesJson.put(ws);
    }

    public void addConnector(Map<String, String> conn) {
        connectorsJson.put(conn);
    }

    public void addWorkspaces(List<Map<String, String>> wsList) {
        for (Map<String, String> ws : wsList) {
            workspacesJson.put(ws);
        }
    }

    public void addConnectors(List<Map<String, String>> connList) {
        for (Map<String, String> conn : connList) {
            connectorsJson.put(conn);
        }
    }

    /**
     * Returns the live array, so rows added later show up in it.
     */
    public JSONArray getWorkspacesJSON() {
        return workspacesJson;
    }

    public JSONArray getConnectorsJSON() {
        return connectorsJson;
    }

    public String getWorkspaceFormName() {
        return "input_workspace_details";
    }

    public String getConnectorFormName() {
        return "input_connector_details";
    }
}
