/*
 * Holds the fixed values the OPM connector shares: schedule variable names, positions in the
 * cached connection row, global-setting keys, mail template keys, sync progress codes, table and
 * column display names, OpManager REST paths and a date pattern per path. Every member is static
 * and final, so the class has no state and is only read. The map at the end is keyed by some of
 * the REST path constants, and looking up a path that has no entry there returns null.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OPMConstants {
	
	public static final String PRODNAME = "ManageEngine OpManager";
	public static final String CONNKEY = "opm";
	/**
	 * Scheduler variable names that carry the connection id into scheduled tasks; OPMInitialTask
	 * reads the first of them and parses its value as a long.
	 */
	public static final String INITIAL_SCH_VAR_NAME = "OPMINITIALCONNDBID";
	public static final String SYNC_SCH_VAR_NAME = "OPMSYNCCONNDBID";
	public static final String SYNC_SCHNOW_VAR_NAME = "OPMSYNCNOWCONNDBID";
	/**
	 * Array positions in the connection row cached by OPMDBInfo: position 17 is read as the API
	 * key String and position 18 as the build number Integer.
	 */
	public static final int CONN_DB_OPM_APIKEY = 17;
	public static final int CONN_DB_OPM_BUILDNUMBER = 18;
	public static final String OPM_INTEG_ENABLE_KEY = "zrop.opm.integ.enable";
	public static final String OPM_INTEG_NEWTBL_ENABLE_KEY = "zrop.opm.integ.newtbl.enable";
	public static final String INITIAL_SYNC_PROCESS = "ZROP-OPM NOTIFICATION:  OPM INITIAL SYNC PROCESS";
	public static final String SYNC_PROCESS = "ZROP-OPM NOTIFICATION: OPM SYNC PROCESS";
	public static final String OPM_INITIAL_SUCCESS_MAIL = "OPM_INITIAL_SUCCESS_MAIL";
    public static final String OPM_INITIAL_FAILURE_MAIL = "OPM_INITIAL_FAILURE_MAIL";
    public static final String OPM_SYNC_FAILURE_MAIL = "OPM_SYNC_FAILURE_MAIL";
    public static final String OPM_SYNC_SUCCESS_MAIL = "OPM_SYNC_SUCCESS_MAIL";
    public static final String OPM_ROWCOUNT_EXCEEDED_MAIL = "OPM_ROWCOUNT_EXCEEDED_MAIL";
    public static final String OPM_SYNC_FAILS_CONTINUOUSLY_WARNING_MAIL = "OPM_SYNC_FAILS_CONTINUOUSLY_WARNING_MAIL";
    public static final String OPM_SYNC_SCHEDULER_DISABLED_MAIL = "OPM_SYNC_SCHEDULER_DISABLED_MAIL";
    public static final int SYNC_FAILURE_INITIAL_COUNT = 0;
	/**
	 * Progress codes for a connection, rising from created (0) to initial sync done (100) to later
	 * sync done (200).
	 */
	public static final int OPM_CREATED = 0;
	public static final int OPM_INITIAL_SUCCESS = 100;
	public static final int OPM_SYNC_SUCCESS = 200;
	/**
	 * Display names of the OPM data sets.
	 */
	public static final String OPMINVENTORY = "OPM Inventory";
	public static final String OPMALARMS = "OPM Alarms";
	public static final String OPMEVENTS = "OPM Alarm History";
	public static final String OPMBVHISTORY = "OPM Business View History";
	public static final String OPMBIZVIEW = "OPM Business Views";
	public static final String OPMBVMAP = "OPM Business View to Device Mapping";
	public static final String OPMPERFDATA = "OPM Performance Details";
    /**
     * The names are listed out of numeric order; each maps to exactly the number shown, which
     * covers 1 through 5 and then 7.
     */
    public static final  int STATUS_CODE_CRITICAL = 1;
    public static final  int STATUS_CODE_CLEAR = 5;
    public static final  int STATUS_CODE_TROUBLE = 2;
    public static final  int STATUS_CODE_UNKNOWN = 7;
    public static final  int STATUS_CODE_ATTENTION = 3;
    public static final int STATUS_CODE_SERVICE_DOWN = 4;
    public static final String OPM_LAST_SYNC_APLUS_BUILD = "previous.aplus.build";
    /**
     * Build thresholds for the JSON API and the v2 API, held as strings even though OPMDBInfo
     * returns the build number as an Integer.
     */
    public static final String OPM_API_SUPPORTED_BUILD = "11600";
    public static final String OPM_V2_API_SUPPORTED_BUILD = "12000";
    public static final String OPM_V2_API_MODIFIED_BUILD_PROP = "conn.opm.api.modified.build";
    public static final String OPM_EVENT_GENERATION_TIME = "Event Generation Time";
    public static final String OPM_DEVICE_POLLED_TIME = "Device Polled Time";
    public static final String OPM_SYNC_TIME = "Sync Time";
    public static final String OPM_DEVICES_LIST = "DEVICES_LIST";
    public static final String OPM_REPORTVSID_MAP = "REPORTS_LIST";
    public static final String OPM_BV_LIST = "BV_LIST";
	/**
	 * 31 days in milliseconds: 31 × 24 × 60 × 60 × 1000 = 2,678,400,000. It is a Long object, so
	 * arithmetic with it unboxes the value.
	 */
	public static final Long THIRTY_ONE_DAY_IN_MILLIS = 2678400000L; 
	public static final String OPM_INITIAL_SYNC_FROM_TIME = "INITIALSYNCFROMDATE";
    public static final String OPM_DEVICES_AVAILABILITY = "Devices Availability";
	public static final String OPM_NEED_DEVICES_AVAILABILITY = "opm.need.device.availability";
    /**
     * REST paths relative to the OpManager server; the two v2 entries at the end sit under
     * /api/json/v2 and parallel the older listDevices and getReportData paths.
     */
    public static final String OPM_LISTALARMS_API = "/api/json/alarm/listAlarms";
    public static final String OPM_GETBUSINESSDETAILSVIEW_API = "/api/json/businessview/getBusinessDetailsView";
    public static final String OPM_GETDEVICESUMMARY_API = "/api/json/device/getDeviceSummary";
    public static final String OPM_GETDOWNDEVICES_API = "/api/json/discovery/getDownDevices";
    public static final String OPM_LISTEVENTS_API = "/api/json/events/listEvents";
    public static final String OPM_GETREPORTDATA_API = "/api/json/device/getReportData";
    public static final String OPM_GETREPORTSDATA_API = "/api/json/reports/getReportsData";
    public static final String OPM_FETCHMONITORSLIST_API = "/api/json/device/fetchMonitorsList";
	public static final String OPM_GETBUSINESSVIEW_API = "/api/json/businessview/getBusinessView";
	public static final String OPM_LISTDEVICES_API = "/api/json/device/listDevices";
	public static final String OPM_GETREPORTSLIST_API = "/api/json/reports/getReportsList";
	public static final String OPM_LICENSEDETAILS_API = "/api/json/admin/licenseDetails";
	public static final String OPM_GETSYSTEMSETTINGSDETAILS_API = "/api/json/admin/getSystemSettingsDetails";
    public static final String OPM_LISTDEVICES_V2_API = "/api/json/v2/device/listDevices";
    public static final String OPM_GETREPORTDATA_V2_API = "/api/json/v2/device/getReportData";

    /**
     * Gives the date pattern for each REST path. Only listAlarms has a time part; both
     * getReportData paths are date-only. The anonymous HashMap subclass is filled in its
     * initializer and then wrapped read-only, so calling put on this map throws
     * UnsupportedOperationException.
     */
    public static final Map<String,String> OPM_API_DATEFORMATS = Collections.unmodifiableMap(new HashMap<String,String>(){
        {
            put(OPMConstants.OPM_LISTALARMS_API,"yyyy-MM-dd HH:mm:ss");
            put(OPMConstants.OPM_GETREPORTDATA_API,"yyyy-MM-dd");
            put(OPMConstants.OPM_GETREPORTDATA_V2_API,"yyyy-MM-dd");

        }
    });
	
}
