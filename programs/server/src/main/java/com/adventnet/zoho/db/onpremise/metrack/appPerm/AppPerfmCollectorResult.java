/*
 * Collects app performance metric rows into one JSON array, through overloads that take arrays,
 * single objects, maps or lists of maps, and names the form those rows are uploaded under.
 */
package com.adventnet.zoho.db.onpremise.metrack.appPerm;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPerfmCollectorResult {

    /**
     * The getter returns this array itself, so changes a caller makes to it change this result.
     */
    private final JSONArray appWisePerfMetricsJson = new JSONArray();

    public void addAppWisePerfMetrics(JSONArray appWisePerfMetrics) {
        for (int i = 0; i < appWisePerfMetrics.length(); i++) {
            appWisePerfMetricsJson.put(appWisePerfMetrics.get(i));
        }
    }

    public void addAppWisePerfMetrics(JSONObject appWisePerfMetric) {
        appWisePerfMetricsJson.put(appWisePerfMetric);
    }

    /**
     * Each map becomes one JSONObject, appended in list order.
     */
    public void addAppWisePerfMetrics(final List<Map<String, String>> appWisePerfMetrics) {
        appWisePerfMetrics.stream().map(JSONObject::new).forEach(appWisePerfMetricsJson::put);
    }

    public void addAppWisePerfMetrics(Map<String, String> appWisePerfMetric) {
        appWisePerfMetricsJson.put(new JSONObject(appWisePerfMetric));
    }

    public JSONArray getAppWisePerfMetricsJSON() {
        return appWisePerfMetricsJson;
    }

    public String getAppWisePerfMetricsFormName() {
        return "input_app_performance_metrics";
    }
}
