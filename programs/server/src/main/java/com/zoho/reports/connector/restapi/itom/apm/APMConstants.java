/*
 * Holds the APM connector's shared constants: schedule variable names, slot indexes into the
 * connection detail array, status and result codes, table and column names, setting keys, API
 * paths and a lookup of monitor group type codes. The values are fixed at class load and read by
 * the other connector classes.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class APMConstants {
    public static final String PRODNAME = "ManageEngine AppManager";

    public static final String CONNKEY = "apm";

    /**
     * These names must match the third entry of the schedule descriptors in APMCommonInfo and the
     * variable read by APMInitialTask.
     */
    public static final String INITIAL_SCH_VAR_NAME = "APMINITIALCONNDBID";
    public static final String SYNC_SCH_VAR_NAME = "APMSYNCCONNDBID";
    public static final String SYNC_SCHNOW_VAR_NAME = "APMSYNCNOWCONNDBID";

    /**
     * Indexes into connDBInfoDetails as read and written by APMDBInfo, so they must line up with
     * the column order of its detail query.
     */
    public static final int CONN_DB_APM_APIKEY = 17;
    public static final int CONN_DB_APM_BUILDNUMBER = 18;
    public static final int CONN_DB_PREVIOUS_APM_BUILDNUMBER = 19;
    public static final int CONN_DB_PREVIOUS_APLUS_BUILDNUMBER = 20;

    public static final String INITIAL_SYNC_PROCESS = "ZROP-APM NOTIFICATION:  APM INITIAL SYNC PROCESS";
    public static final String SYNC_PROCESS = "ZROP-APM NOTIFICATION: APM SYNC PROCESS";

    public static final int SYNC_FAILURE_INITIAL_COUNT = 0;



    /**
     * Result codes for the initial sync, a full sync and a partially completed sync.
     */
    public static final int APM_INITIAL_SUCCESS = 100;
    public static final int APM_SYNC_SUCCESS = 200;
    public static final int APM_SYNC_PARTIAL_COMPLETE = 300;



    public static final String APM_AVAILSTATUS_UP="Up";
    public static final String APM_AVAILSTATUS_DOWN="Down";

    /**
     * Table names created in the reporting database.
     */
    public static final String APMINVENTORY = "APM Inventory";

    public static final String APMALARMS = "APM Alarms";

    public static final String APMEVENTS = "APM Alarm History";
    public static final String APMMGHISTORY = "APM Monitor Group History";

    public static final String APMMGROUP = "APM Monitor Groups";

    public static final String APMMGMAP = "APM Monitor Group to Monitor Mapping";

    public static final String APMPERFDATA = "APM Performance Metrics";
    public static final String APMDAILYPERFDATA = "APM Daily Performance Metrics";
    public static final String APM_EVENT_GENERATION_TIME="Event Generation Time";
    public static final String APM_POLLED_TIME="Polled Time";
    public static final String APM_SYNC_TIME="Sync Time";


    /**
     * Positions of the cycle start time, starting resource id and completion status within a
     * performance-cycle record.
     */
    public static final int APM_MOD_DB_PERF_CYCLE_START_TIME = 0;
    public static final int APM_MOD_DB_PERF_STARTING_RES_ID = 1;
    public static final int APM_MOD_DB_PERF_CYCLE_COMP_STATUS = 2;

    /**
     * Keys for settings looked up elsewhere; their values are not defined here.
     */
    public static final String APM_EVENTS_BATCH_SIZE = "apm.event.batch.size";//number of alarms to be processed together
    public static final String APM_MONITORS_BATCH_SIZE = "apm.monitor.batch.size";//number of monitors to be processed together
    public static final String APM_PERF_DATA_INITIAL_FETCH_BATCH_SIZE = "apm.perf.initial.batch.size";
    public static final String APM_EVENTS_HISTORY_TIME = "apm.event.history.time";
    public static final String APM_PERF_DATA_FETCH_FREQUENCY = "apm.perf.data.fetch.frequency";
    public static final String APM_PERF_DATA_FETCH_BATCH_SIZE = "apm.perf.batch.size"; //number of monitors based on the perf data is fetched
    public static final String APM_PERF_DATA_FETCH_START_TIME = "apm.perf.data.fetch.start.time"; //perf data fetch start time of the day
    public static final String APM_PERF_DATA_FETCH_END_TIME = "apm.perf.data.fetch.end.time"; //perf data fetch end time of the day

    public static final String APM_MGLIST = "MGLIST";
    public static final String APM_MONITORS_LIST = "MONITORSLIST";
    public static final String APM_PROBE_RANGE = "PROBERENGE";
    public static final String APM_ATT_LIST = "ATTLIST";
    public static final String APM_CUSTOM_ATT_LIST = "CUSTOMATTLIST";
    public static final String APM_INITIAL_SYNC_FROM_TIME = "INITIALSYNCFROMDATE";
    /**
     * Pattern for performance timestamps: three-letter month, two-digit day, four-digit year, then
     * a 12-hour clock with minutes and an AM/PM marker.
     */
    public static final String APM_APIDATEFORMAT_PERF = "MMM dd, yyyy hh:mm a";


    /**
     * Alarm severity codes: 1 is critical, 4 is warning and 5 is clear.
     */
    public static final int STATUS_CODE_CRITICAL= 1;
    public static final int STATUS_CODE_CLEAR= 5;
    public static final int STATUS_CODE_WARNING= 4;

    /**
     * A string, so it is compared against an error code read as text rather than an HTTP integer
     * status.
     */
    public static final String HTTPCODE_APIKEY_WRONG="4004";

    /**
     * A build number threshold that callers can compare the server's build against.
     */
    public static final int APM_API_CHANGES_MILESTONE_ONE = 13000;


    /**
     * The int part 6*24*60*60 = 518400 is multiplied by 1000L, so the product, 518,400,000, is
     * computed as a long.
     */
    public static final Long SIX_DAY_IN_MILLIS = 6 * 24 * 60 * 60 * 1000L;
    /**
     * The product is 2,678,400,000, which is above Integer.MAX_VALUE, so the trailing L is what
     * keeps it from overflowing.
     */
    public static final Long THIRTY_ONE_DAY_IN_MILLIS = 31 * 24 * 60 * 60 * 1000L;


    /**
     * Maps group type code strings to labels. Double-brace initialization builds an anonymous
     * HashMap subclass, and the unmodifiable wrapper makes any later put throw
     * UnsupportedOperationException.
     */
    public static final Map<String, String> APM_MONITOR_GROUP_TYPES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("1","Monitor Group");
        put("2","Web Application Group");
        put("3","VMware Virtual Infrastructure");
        put("4","VMware Horizon View");
        put("1001","End User Transaction (URL) Group");
        put("1002","Web Server Group");
        put("1003","Application Server Group");
        put("1004","Database Group");
        put("1005","Database Cluster");
        put("1006","Servers Group");
        put("1007","Network Devices Group");
        put("1008","Edge Devices Group");
        put("1009","Data Center");
        put("1010","Cluster");
        put("1011","Site24x7");
        put("1012","Resource Pool");
        put("1013","Xen Resource Pool");
    }});

    /**
     * Paths relative to the server base URL for the JSON APIs.
     */
    public static final String APM_LISTALARMS_API = "/AppManager/json/ListAlarms";
    public static final String APM_SHOWPOLLEDDATA_API = "/AppManager/json/ShowPolledData";
    public static final String APM_GETQUERYOUTPUT_API = "/AppManager/json/GetQueryOutput";
    public static final String APM_LISTMONITORGROUPS_API = "/AppManager/json/ListMonitorGroups";
    public static final String APM_LISTMONITOR_API = "/AppManager/json/ListMonitor";
}
