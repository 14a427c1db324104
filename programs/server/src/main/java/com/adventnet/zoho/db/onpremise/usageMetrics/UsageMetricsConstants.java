/*
 * Holds the shared key names, chart type names and top-N limits for the usage metrics dashboard.
 * UsageMetricsImpl inherits them by extending this class, so they are package-private instance
 * fields. Each new instance reads the two limits from configuration.
 */
package com.adventnet.zoho.db.onpremise.usageMetrics;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;

/**
 * Constants used in the Usage Metrics dashboard.
 */
public class UsageMetricsConstants
{
    /**
     * Key names for node and component details.
     */
    String hostName="HOSTNAME";
    String component_type="COMPONENT_TYPE";
    String installationPath="INSTALLATION_PATH";
    String isMetricsAvailable="IS_METRICS_AVAILABLE";
    String upTime="UPTIME";
    String cstore = "CSTORE";
    String appserver = "APPSERVER";
    String redis = "REDIS";
    String database = "DATABASE";

    /**
     * Read again for every new instance; a non-numeric configured value makes Long.valueOf throw
     * NumberFormatException, so the instance cannot be constructed.
     */
    Long workspacelimit= Long.valueOf(ZDBGeneralUtil.getPropFromConfiguration("zrop.usage.metrics.workspace.limit", "10"));
    Long userslimit= Long.valueOf(ZDBGeneralUtil.getPropFromConfiguration("zrop.usage.metrics.users.limit","5"));
    /**
     * JSON keys that getChartData and the response template use to build each payload.
     */
    String type = "type";
    String dataStr = "data";
    String series_data = "seriesData";
    String chart_type = "chartType";
    String column_data = "columnData";
    String data_index = "dataindex";
    String column_name = "columnname";
    String data_type = "datatype";
    String ordinal = "ordinal";
    String numeric = "numeric";
    String success = "success";
    String failure = "failure";
    String status = "status";
    String result = "result";

    //usage keywords
    String used = "Used";
    String free = "Free";
    String unused = "UnUsed";
    String name = "name";
    String deadlocks = "deadlocks";
    String rows = "rows";
    String connections = "connections";
    String size = "size";
    /**
     * Dial charts use this key for the upper bound, for example the allowed user count.
     */
    String maxRange = "maxRange";
    String users = "Users";

    //Supported Charts
    String bar = "bar";
    String pie = "pie";
    String dial = "dial";
}
