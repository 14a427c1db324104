/*
 * Walks each active user and streams that user's workspaces. For each workspace it may fetch
 * connector rows, prefixes workspace IDs with the customer ID, and hands each row to the
 * configured writers and, when enabled, to a JSON result. The Builder fills the private fields and
 * requires the user and workspace fetchers; the connector fetcher and both writers are optional
 * and are skipped when null. The customer ID is read once, at build time.
 */
package com.adventnet.zoho.db.onpremise.metrack.integdata;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.ConnectorFetcher;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.UserFetcher;
import com.adventnet.zoho.db.onpremise.metrack.integdata.data.WorkspaceFetcher;
import com.me.tools.zcutil.METrack;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Collector {
    private UserFetcher userFetcher;
    private WorkspaceFetcher workspaceFetcher;
    private ConnectorFetcher connectorFetcher;
    private OutputWriter workspaceWriter;
    private OutputWriter connectorWriter;
    /**
     * When false, collect() returns a CollectorResult with empty arrays and rows reach only the
     * writers.
     */
    private boolean streamToJson = false;
    private String customerID;

    private Collector() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public CollectorResult collect() throws Exception {
        CollectorResult result = new CollectorResult();

        Collection<User> users = userFetcher.fetchActiveUsers();
        for (User user : users) {
            Iterable<Map<String, String>> workspaces = workspaceFetcher.streamWorkspaces(user);

            for (Map<String, String> ws : workspaces) {
                if (connectorFetcher != null) {
                    // Connectors are fetched before ws has its Workspace_ID prefixed below,
                    // because the fetcher parses that value as a long.
                    Iterable<Map<String, String>> connectors = connectorFetcher.streamConnectors(user.getLoginName(), List.of(ws));

                    for (Map<String, String> conn : connectors) {
                        // Connector rows carry the raw workspace ID copied from ws, so they need
                        // their own prefix.
                        updateWorkspaceId(conn, "Workspace_ID");
                        if (connectorWriter != null) connectorWriter.write(List.of(conn));
                        // optionally accumulate in JSON
                        if (streamToJson) result.addConnector(conn);
                    }
                }

                updateWorkspaceId(ws, "Workspace_ID");
                if (workspaceWriter != null) workspaceWriter.write(List.of(ws));

                if (streamToJson) result.addWorkspace(ws);
            }
        }

        return result;
    }

    /**
     * Rewrites the value in place. For example, customer ID "C1" and Workspace_ID "123" give
     * "C1_123"; a missing key gives "C1_"; an empty customer ID gives "_123".
     */
    private Map<String, String> updateWorkspaceId(Map<String, String> data, String key) {
        data.put(key, customerID + "_" + data.getOrDefault(key, ""));
        return data;
    }

    public static class Builder {
        private final Collector collector = new Collector();

        public Builder userFetcher(UserFetcher userFetcher) {
            collector.userFetcher = userFetcher;
            return this;
        }

        public Builder workspaceFetcher(WorkspaceFetcher workspaceFetcher) {
            collector.workspaceFetcher = workspaceFetcher;
            return this;
        }

        public Builder connectorFetcher(ConnectorFetcher connectorFetcher) {
            collector.connectorFetcher = connectorFetcher;
            return this;
        }

        public Builder workspaceOutputWriter(OutputWriter workspaceOutputWriter) {
            collector.workspaceWriter = workspaceOutputWriter;
            return this;
        }

        public Builder connectorOutputWriter(OutputWriter connectorOutputWriter) {
            collector.connectorWriter = connectorOutputWriter;
            return this;
        }

        public Builder streamToJson(boolean streamToJson) {
            collector.streamToJson = streamToJson;
            return this;
        }

        public Collector build() {
            if (collector.userFetcher == null || collector.workspaceFetcher == null) {
                throw new IllegalStateException("UserFetcher, WorkspaceFetcher are required");
            }

            try {
                // Any failure here leaves an empty customer ID rather than failing the build.
                collector.customerID = METrack.getCustomerID();
            } catch (Exception e) {
                collector.customerID = "";
            }

            return collector;
        }
    }

}
