/*
 * Runs a named SQL query for one user's workspaces and maps each result row by column position
 * into an ordered map of string fields. Collector writes these maps, and ConnectorFetcher reads
 * their Workspace_ID, Status and Created_By_Service. The query takes the user's ZUID, the accepted
 * creating services and a last-access cutoff built from configuration. streamWorkspaces puts off
 * the query until iteration and wraps checked failures as unchecked.
 */
package com.adventnet.zoho.db.onpremise.metrack.integdata.data;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.unuseditems.UnusedViewManager;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkspaceFetcher {

    public List<Map<String, String>> fetchWorkspaces(User user) throws Exception {
        // Must be numeric, since it is passed to Long.valueOf below.
        String userZuid = user.getZuid();

        List<Map<String, String>> userWorkspaces = new ArrayList<>();

        // The unit and the amount default to DAYS and 90 when unset, and the cutoff is the current
        // time minus that span in milliseconds.
        String timeUnit = ZDBGeneralUtil.getPropFromConfiguration("za.unused.item.threshold.timeunit", "DAYS");
        long threshold = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("za.unused.item.threshold.time", "90"));
        long thresholdTime = System.currentTimeMillis() - UnusedViewManager.convertToMilliseconds(timeUnit, threshold);

        String query = SQLQueryAPI.getSQLString("GetWorkSpaceListForAUser",
                new Object[][]{{"ZUID", Long.valueOf(userZuid)}, {"CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY},
                        {"LASTACCESSTIME", thresholdTime}});
        List<Object[]> data = SQLQueryAPI.getAsListOfArray(query, AdapterUtil.getResourceMetaDataAdapter());
        // Columns are read by fixed index up to 20, with index 3 skipped, so the query must return
        // at least 21 columns in this order.
        for (Object[] datum : data) {
            LinkedHashMap<String, String> workspace = new LinkedHashMap<>();

            // User's workspace details
            workspace.put("Workspace_ID", String.valueOf(datum[0]));
            workspace.put("Created_Time", String.valueOf(datum[1]));
            workspace.put("Status", String.valueOf(datum[2]));
            workspace.put("Created_By_Service", String.valueOf(datum[4]));

            workspace.put("Available_Views", String.valueOf(datum[5]));
            workspace.put("Deleted_Views", String.valueOf(datum[6]));
            workspace.put("Tables", String.valueOf(datum[7]));
            workspace.put("Tabular_Views", String.valueOf(datum[8]));
            workspace.put("Charts", String.valueOf(datum[9]));
            workspace.put("Pivots", String.valueOf(datum[10]));
            workspace.put("Summary_Views", String.valueOf(datum[11]));
            workspace.put("Query_Tables", String.valueOf(datum[12]));

            workspace.put("Dashboards", String.valueOf(datum[13]));
            workspace.put("Widgets", String.valueOf(datum[14]));
            workspace.put("Rows", String.valueOf(datum[15]));
            workspace.put("Email_Schedules", String.valueOf(datum[16]));
            workspace.put("Data_Alerts", String.valueOf(datum[17]));
            workspace.put("Snapshots", String.valueOf(datum[18]));
            workspace.put("Private_Links", String.valueOf(datum[19]));
            workspace.put("Unused_Views", String.valueOf(datum[20]));
            userWorkspaces.add(workspace);
        }
        return userWorkspaces;
    }

    /**
     * Each iterator() call runs the query again, and a failure comes out of iterator() as a
     * RuntimeException.
     */
    public Iterable<Map<String, String>> streamWorkspaces(User user) {
        return () -> {
            try {
                return fetchWorkspaces(user).iterator();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
