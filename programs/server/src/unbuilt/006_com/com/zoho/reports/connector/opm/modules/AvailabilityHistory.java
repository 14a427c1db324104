/*
 * Fetches the device availability report from OPM and writes one CSV row per device, giving each
 * state's share of the measured time as a percentage. writeDataToCSV stores the OPM time format in
 * the dateFormat field and builds the report request. It then calls handleAPI once for a single
 * period, or once per consecutive pair of day boundaries. handleAPI parses the reply, turns each
 * duration string into milliseconds through getMilliseconds, converts those to percentages with
 * getAvailInfoInPercents and prints the rows. The "Today's Availability of Devices" module skips
 * the daily-sync check, sends fewer parameters and stamps rows with the report's generation time
 * instead of the requested start date.
 */
package com.zoho.reports.connector.opm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.opm.OPMConnector;
import com.zoho.reports.connector.opm.OPMDataFactory;
import com.zoho.reports.connector.opm.OPMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import za.org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AvailabilityHistory extends OPMModuleInfo {
    
private static final Logger LOGGER = Logger.getLogger(AvailabilityHistory.class.getName());
/**
 * Set from the OPM common time format at the start of each writeDataToCSV call and read by
 * handleAPI to parse genAt, so handleAPI depends on that call having run first; the literal string
 * "null" here makes handleAPI write no rows.
 */
private String dateFormat;

    public AvailabilityHistory(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req, String moduleIdentifier) throws Exception {
        super(conn, connModInfoDet, req, moduleIdentifier);
    }
    
    @Override
    public int writeDataToCSV(String modDir, int mode, long lastFetchTime, OPMDataFactory opmDataFactory) throws Exception {
        
        dateFormat = getOPMCommonTimeFormat(opmDataFactory);

        // Only the dated module can stop early: once isDailySyncCompleted reports the day done, 2
        // is returned before any file is created, while every path that reaches the file returns 0
        // or throws.
        if(!getModuleString().equals("Today's Availability of Devices") && isDailySyncCompleted(lastFetchTime)) {
            LOGGER.log(Level.INFO, "Daily sync completed for: {0}", getModuleString());
            return 2;
        }
        File file = ZDBFileUtil.createNewFile(modDir, getModuleString() + System.currentTimeMillis() + ".csv");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            CSVPrinter csvOut = new CSVPrinter(bw);
            csvOut.println(getCSVHeaders());
            
            Map<String, String> reportVsIdMap = (Map<String, String>) opmDataFactory.getObjFromFactory("REPORTS_LIST");
            // When the reports list has no "Devices Availability" entry, the literal string "null"
            // is sent as the report ID.
            String devAvailReportId = reportVsIdMap.getOrDefault("Devices Availability", "null");
            
            Map<String, String> params = new HashMap<>();
            params.put("reportID", devAvailReportId);
            params.put("viewAs", "json");
            params.put("timeWindow", "0-24");
            // The today module sends only reportID, viewAs, timeWindow and time; these extra query
            // values apply to the dated module alone.
            if(!getModuleString().equals("Today's Availability of Devices")) {
                params.put("show", "Show Report");
                params.put("category", "0");
                params.put("bview", "All");
                params.put("isBusinessHour", "false");
                params.put("showType", "0");
                params.put("top", "10");
                params.put("dataType", "1");
            }
            Object timePeriodParams = getTimePeriodParams(lastFetchTime);
            if(timePeriodParams instanceof List) { // Multiple days
                // This local format shadows the field, so days are sent as yyyy-MM-dd while
                // handleAPI still reads the OPM format from the field.
                String dateFormat = "yyyy-MM-dd";
                params.put("time", "custom");
                List<Long> daysList = (List) timePeriodParams;
                // Each adjacent pair of boundaries becomes one request from day i up to day i+1
                // starting at hour 0, so three timestamps give two requests and a list of one or
                // zero elements sends none. The same params map is overwritten on each pass.
                for(int i=0; i<daysList.size()-1; i++) {
                    params.put("startTime", new SimpleDateFormat(dateFormat).format(new Date(daysList.get(i))));
                    params.put("endTime", new SimpleDateFormat(dateFormat).format(new Date(daysList.get(i+1))));
                    params.put("startHour", "0");
                    params.put("endHour", "0");
                    handleAPI(csvOut, params);
                }
            }
            else { // Single day
                // Any non-list value is sent as the time parameter through its toString form, and
                // no startTime or endTime is set.
                params.put("time", timePeriodParams.toString());
                handleAPI(csvOut, params);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching availability data. Error Trace: ", e);
            throw e;
        }

        return 0;
    }
    
    private void handleAPI(CSVPrinter csvOut, Map<String, String> params) throws Exception {
        Object apiResponse = getAPIResponse("/api/json/reports/getReportsData", params, true);
            // A JSON object instead of an array is treated as an error reply. Its message is read
            // from result when present, otherwise from error, and is only logged, so the sync goes
            // on with no rows for this period.
            if(apiResponse instanceof JSONObject) {
                String errorMsg = 
                        ((JSONObject) apiResponse).get("result") != null ? 
                            String.valueOf(((JSONObject) ((JSONObject) apiResponse).get("result")).get("message")) :
                            String.valueOf(((JSONObject) ((JSONObject) apiResponse).get("error")).get("message")) ;
                LOGGER.log(Level.INFO, "Could not get device availability data for connector: {0}, Error message: {1}",
                          new Object[]{getConnDBInfoId(), errorMsg});
            }
            else {
                // Only the first report in the array is used; a null or empty reply leaves
                // devAvailData null.
                JSONObject devAvailData = (apiResponse != null && !((JSONArray) apiResponse).isEmpty()) ? (JSONObject) ((JSONArray) apiResponse).get(0) : null;
                String timeStamp;
                if(devAvailData == null || dateFormat.equals("null")) {          
                    LOGGER.info("There is no Device Availability data for the connector: " + getConnDBInfoId());
                }
                else {
                    // For the today module the period stamp is the report's genAt converted from
                    // the OPM format; the dated module replaces it with the requested startTime,
                    // so each row carries the day it covers.
                    timeStamp = getDateString(String.valueOf(((JSONObject)devAvailData.get("clientParams")).get("genAt")), dateFormat, getCSVDateFormat("Time Period"));
                    if(!getModuleString().equals("Today's Availability of Devices")) {
                        timeStamp = getDateString(params.get("startTime"), "yyyy-MM-dd", getCSVDateFormat("Time Period"));
                    }
                    JSONArray devAvailDataArr = (JSONArray) devAvailData.get("graphDetails");
                    if(devAvailDataArr == null || devAvailDataArr.isEmpty()) {
                        LOGGER.log(Level.SEVERE, "No data fetched for the period {0} and {1}",
                          new Object[]{params.getOrDefault("startTime", ""), params.getOrDefault("endTime", "")});
                        } else {
                        for (Object object : devAvailDataArr) {
                            JSONObject jsonObject = (JSONObject) object;
                            // Each row holds the device name (quoted through the true flag), then
                            // the six state percentages in this order, then the period stamp.
                            csvOut.print(jsonObject.get("deviceName").toString(), true);
                            JSONObject availInfoInPercents = getAvailInfoInPercents(jsonObject);
                            csvOut.print(availInfoInPercents.get("uptime").toString());
                            csvOut.print(availInfoInPercents.get("onHold").toString());
                            csvOut.print(availInfoInPercents.get("maintenance").toString());
                            csvOut.print(availInfoInPercents.get("down").toString());
                            csvOut.print(availInfoInPercents.get("dependentUnavailable").toString());
                            csvOut.print(availInfoInPercents.get("NOTMONITORED").toString());
                            csvOut.print(timeStamp);
                            csvOut.println();
                        }
                    }
                }
            }
    }
    
    /**
     * Converts the six duration strings to milliseconds and gives each as a share of their sum
     * with two decimals; for example 18 hours up and 6 hours down give 75.00 and 25.00, with the
     * other four at 0.00. If all six are zero, each 0/0 float division formats as NaN.
     */
    private JSONObject getAvailInfoInPercents(JSONObject jsonObject) {
        JSONObject availInfoInPercents = new JSONObject();
        float uptime = getMilliseconds(jsonObject.get("uptime"));
        float onHold = getMilliseconds(jsonObject.get("onHold"));
        float maintenance = getMilliseconds(jsonObject.get("maintenance"));
        float down = getMilliseconds(jsonObject.get("down"));
        float dependentUnavailable = getMilliseconds(jsonObject.get("dependentUnavailable"));
        float NOTMONITORED = getMilliseconds(jsonObject.get("NOTMONITORED"));
        float totalTime = uptime + onHold + maintenance + down + dependentUnavailable + NOTMONITORED;
        availInfoInPercents.put("uptime", String.format("%.2f", uptime / totalTime * 100));
        availInfoInPercents.put("onHold",String.format("%.2f", onHold / totalTime * 100));
        availInfoInPercents.put("maintenance",String.format("%.2f", maintenance / totalTime * 100));
        availInfoInPercents.put("down",String.format("%.2f", down / totalTime * 100));
        availInfoInPercents.put("dependentUnavailable",String.format("%.2f", dependentUnavailable / totalTime * 100));
        availInfoInPercents.put("NOTMONITORED", String.format("%.2f", NOTMONITORED / totalTime * 100));
        return availInfoInPercents;
    }
    
    private long getMilliseconds(Object duration) {
        // The whole string must match OPM_DURATION_PATTERN. A mismatch is logged and thrown as
        // IllegalStateException, which aborts handleAPI and is rethrown from the catch in
        // writeDataToCSV.
        Matcher m = OPM_DURATION_PATTERN.matcher(duration.toString());
        if(!m.matches()) {
            LOGGER.log(Level.SEVERE, "Exception while parsing the duration string: {0}", new Object[]{duration});
            throw new IllegalStateException();
        }
        // Groups 1 to 4 are weighted by the day, hour, minute and second constants and summed.
        long milliseconds = 0;
        milliseconds += (getObjAsInt(m.group(1)) * ONE_DAY_IN_MILLIS); // days part
        milliseconds += (getObjAsInt(m.group(2)) * ONE_HOUR_IN_MILLIS); // hours part
        milliseconds += (getObjAsInt(m.group(3)) * ONE_MINUTE_IN_MILLIS); // minutes part
        milliseconds += (getObjAsInt(m.group(4)) * ONE_SECOND_IN_MILLIS); // seconds part
        return milliseconds;
    }
    
}
