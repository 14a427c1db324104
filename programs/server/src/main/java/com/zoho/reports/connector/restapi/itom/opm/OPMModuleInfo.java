/*
 * Shared base for OPM modules that pull data from the server through the REST connector framework.
 * It exposes the OPM connection row and maps OPM status codes to labels. It also reads the
 * server's common time format, reformats dates, and splits a sync period into request windows
 * whose parameter names depend on the API being called.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.restapi.RESTAPIConnModule;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public abstract class OPMModuleInfo extends RESTAPIConnModule {

    public OPMModuleInfo(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception {
        super(conn, connModInfoDet, req);
    }

    public long getConnDBInfoId() {
        return getConnDbInfo().getConnectorDBInfoId();
    }

    /**
     * Casts the connector's DB info, so that info must be an OPMDBInfo.
     */
    public OPMDBInfo getConnDbInfo() {
        return (OPMDBInfo) connInfo.getDBInfo();
    }

    /*
    Maps the status from OPM into string
     */
    public String getStatusFromCode(Object statusStr) {
        // A null status gives Unknown; otherwise the value's text is parsed, so a non-numeric
        // value throws NumberFormatException. Codes 1 to 5 have their own labels, while 7 and
        // every other code give Unknown.
        if(statusStr == null) {
            return "Unknown";
        }
        int statusCode = Integer.valueOf(statusStr.toString());
        String status;
        switch (statusCode) {
            case 1:
                status = "Critical";
                break;
            case 2:
                status = "Trouble";
                break;
            case 3:
                status = "Attention";
                break;
            case 4:
                status = "Service Down";
                break;
            case 5:
                status = "Clear";
                break;
            case 7:
                status = "Unknown";
                break;
            default:
                status = "Unknown";
                break;
        }
        return status;
    }

    /**
     * Reads COMMON_TIMEFORMAT from the system settings endpoint. If the key is absent, the result
     * is the text "null".
     */
    protected String getOPMCommonTimeFormat() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        Object obj = getJsonResponse("/api/json/admin/getSystemSettingsDetails", params);
        return String.valueOf(((JSONObject) obj).get("COMMON_TIMEFORMAT"));
    }

    /**
     * Parses dateString in the given pattern and rewrites it in the fixed yyyy-MM-dd HH:mm:ss
     * form. Text that doesn't match the pattern throws ParseException.
     */
    protected String getDateString(String dateString, String inputFormat) throws ParseException {
        DateFormat df = new SimpleDateFormat(inputFormat);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(df.parse(dateString));
    }

    /**
     * Builds the date parameters for one or more calls to api, covering fromTime up to now. A
     * short gap gives one window, while a gap longer than the configured interval is cut into
     * windows of that many days.
     */
    protected List<HashMap<String,String>> getStartEndDateParamsforAPIs(int mode, long fromTime, RESTAPIDataFactory restapiDataFactory, String api){
        // Mode 1 is the initial fetch, which starts from the configured sync-from date
        if(mode == 1){
            fromTime = (long) restapiDataFactory.getObjFromFactory("INITIALSYNCFROMDATE");
        }

        // Dates use the per-API pattern, and hours are taken from a Calendar in the default time
        // zone.
        String dateFormat = OPMConstants.OPM_API_DATEFORMATS.get(api);
        long currentTime = System.currentTimeMillis();

        List<HashMap<String,String>> startEndDatesforPerf = new ArrayList<>();
        HashMap<String,String> params = new HashMap<>();
        Calendar cal = Calendar.getInstance();

        String endHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String endDateStr = new SimpleDateFormat(dateFormat).format(cal.getTime());

        // For a single window, the start is moved back two hours (7,200,000 ms) before fromTime,
        // and the end is now.
        Date startDate = new Date(fromTime - (2 * 60 *60 *1000L));
        String startDateStr = new SimpleDateFormat(dateFormat).format(startDate);
        cal.setTime(startDate);
        String startHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

        long timeGap = (currentTime - fromTime);
        // The window length in days comes from connector.opm.performance.metrics.fetch.interval,
        // with a default of 90.
        long interval = Long.parseLong(ZDBGlobalSettings.get("connector.opm.performance.metrics.fetch.interval","90"));

        // Only gaps longer than one interval are split. With interval 90 and a gap of 200 days,
        // windows start at fromTime, +90 and +180 days, giving three maps, and the last ends 270
        // days after fromTime, past now. These windows start exactly at fromTime, without the
        // two-hour back-off.
        if(timeGap > (interval * 24 * 60 * 60 * 1000L)){

            while(fromTime < currentTime){
                params = new HashMap<>();
                startDate = new Date(fromTime);
                Date endDate = new Date((fromTime + (interval * 24 * 60 * 60 * 1000L)));

                endDateStr = new SimpleDateFormat(dateFormat).format(endDate);
                cal.setTime(endDate);
                endHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
                startDateStr = new SimpleDateFormat(dateFormat).format(startDate);
                cal.setTime(startDate);
                startHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

                // The getReportData endpoints take a date and an hour for each end, and listAlarms
                // takes fromTime and toTime. Any other api leaves the map empty, but that map is
                // still added.
                switch(api){
                    case "/api/json/device/getReportData":
                    case "/api/json/v2/device/getReportData":
                        params.put("startDate", startDateStr);
                        params.put("startHour", startHour);
                        params.put("endDate", endDateStr);
                        params.put("endHour", endHour);
                        break;
                    case "/api/json/alarm/listAlarms":
                        params.put("fromTime", startDateStr);
                        params.put("toTime", endDateStr);
                        break;
                }
                fromTime += (interval * 24 * 60 * 60 * 1000L);
                startEndDatesforPerf.add(params);
            }

            return startEndDatesforPerf;
        }else {
            switch(api){
                case "/api/json/device/getReportData":
                case "/api/json/v2/device/getReportData":
                    params.put("startDate", startDateStr);
                    params.put("startHour", startHour);
                    params.put("endDate", endDateStr);
                    params.put("endHour", endHour);
                    break;
                case "/api/json/alarm/listAlarms":
                    params.put("fromTime", startDateStr);
                    params.put("toTime", endDateStr);
                    break;
            }

            startEndDatesforPerf.add(params);
        }

        return startEndDatesforPerf;
    }
}
