/*
 * Exports an OPM connector's performance monitor readings and device availability into one CSV
 * with the columns device name, attribute, value and polled time. writeDataToCSV takes the device
 * list from the data factory, opens the file and writes the header. It then picks the v1 or v2
 * report-data endpoint by build number and appends availability rows last. For each device, the
 * monitor list is fetched first, then one POST is made per date range. Only the v2 path throttles,
 * through the apiCallStartTime field it shares with checkAPILimitNPause; that field must be set
 * before the first throttle check.
 */
package com.zoho.reports.connector.restapi.itom.opm.modules;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.restapi.DataFetcher;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.opm.OPMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PerformanceMetrics extends OPMModuleInfo {

	private static final Logger LOGGER = Logger.getLogger(PerformanceMetrics.class.getName());
	/**
	 * Start in milliseconds of the current throttling window. The v2 writer sets it before its
	 * loop, and checkAPILimitNPause resets it whenever a window ends or a pause finishes.
	 */
	private long apiCallStartTime;
	
	public PerformanceMetrics(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception {
		super(conn, connModInfoDet, req);
	}
	
	@Override
	public boolean saveResponsesInFactory() {
		return false;
	}
	
	@Override
	public int writeDataToCSV(String modDir, int mode, long fromTime, RESTAPIDataFactory restapiDataFactory) throws Exception {
		BufferedWriter fw = null;
		// The factory must already hold the device list under "DEVICES_LIST", as a list of JSON
		// objects carrying deviceName and displayName.
		List<JSONObject> deviceList = (List) restapiDataFactory.getObjFromFactory("DEVICES_LIST");
		int buildNumber = getConnDbInfo().getBuildNumber();
		try {
			// Only the first entry is checked for a deviceName. When it has none, no file is
			// created and nothing is written.
			if ( deviceList.size() > 0 && deviceList.get(0) != null && deviceList.get(0).get("deviceName") != null) {
				// The millisecond suffix keeps repeated runs writing into the same module
				// directory from reusing a file name.
				File file = ZDBFileUtil.createNewFile(modDir, "OPM Performance Details" + System.currentTimeMillis() + ".csv");
				fw = new BufferedWriter(new FileWriter(file));
				CSVPrinter csvOut = new CSVPrinter(fw);
				csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
				csvOut.println(new String[]{"Device Name", "Attribute", "Value", "Device Polled Time"});
				// Builds below 12000 (for example 11900) use the v1 endpoint with no call limit.
				// Build 12000 and later use the v2 endpoint with per-window throttling.
				if ( buildNumber < Integer.parseInt("12000") ) {
					writeV1PerfMonitorDataToCSV(csvOut, deviceList, mode, fromTime, restapiDataFactory, buildNumber);
	            } else {
	            	writeV2PerfMonitorDataToCSV(csvOut, deviceList, mode, fromTime, restapiDataFactory, buildNumber);
	            }
				// Availability rows follow the metric rows in the same file for both versions, so
				// they appear after all monitor data.
				writeDeviceAvailabilityToCSV(csvOut, restapiDataFactory);
				fw.flush();
			} else {
				LOGGER.info("There are no devices for connector : " + getConnDBInfoId()+ ". Hence cannot get performace metrics");
				
			}
		}
		catch (IOException e) {
			LOGGER.severe("Error in getting performance monitors for opm : " + getConnDBInfoId());
			throw e;
		}
		finally {
			if (fw != null) {
				fw.close();
			}
		}
		return 0;
	}
	
	private void writeV1PerfMonitorDataToCSV(CSVPrinter csvOut, List<JSONObject> deviceList, int mode, long fromTime, RESTAPIDataFactory restapiDataFactory, int buildNumber) throws Exception {
		Map<String, String> params = new HashMap<>();
		// The base-class helper returns one parameter map per date range. Each map is merged into
		// the request in turn, giving one call per device per range.
		List<HashMap<String, String>> startEndDatesforPerf = getStartEndDateParamsforAPIs(mode, fromTime, restapiDataFactory, "/api/json/device/getReportData");
		LOGGER.log(Level.INFO, "OPM_V1_PERFORMANCE_METRICS_FETCH_START_TIME: {0}. Connector: {1}", new Object[] {new Date(System.currentTimeMillis()), getConnDBInfoId()});
		for (JSONObject deviceObj : deviceList) {
			String deviceName = String.valueOf(deviceObj.get("deviceName"));
			String displayName = String.valueOf(deviceObj.get("displayName"));
			// The same params map is reused for every device and range. Keys are overwritten, so
			// date keys from the previous range persist unless the next range map supplies them
			// again.
			params.put("deviceList", deviceName);
			params.put("monitorList", StringUtils.join(getPerfMonitorListAsMap(deviceName).keySet(), ","));
			params.put("timePeriod", "custom");
			params.put("timeWindow","0-24");
			params.put("view","graph");
			for (HashMap<String, String> map : startEndDatesforPerf) {
				params.putAll(map);
				JSONObject monitorsList = (JSONObject) getJsonResponse(new DataFetcher(getConnDbInfo().getBaseURL() + "/api/json/device/getReportData", params,"POST", 30 * 1000));
				// An error response skips only this date range; the device's remaining ranges are
				// still requested.
				if (monitorsList.get("error") != null) {
					LOGGER.info("Could not get performance monitors for " + deviceName + ". Error Message :" + ((JSONObject) monitorsList.get("error")).get("message"));
					continue;
				}
				// In the v1 response, each top-level key is a monitor name. Its value is an object
				// keyed by the device's display name, holding points with x in epoch seconds and y
				// as the value.
				for (Object key : monitorsList.keySet()) {
					JSONArray array = (JSONArray) ((JSONObject) monitorsList.get(key)).get(displayName);
					if (array != null && array.size() > 0) {
						for (Object value : array) {
							JSONObject attrVal = (JSONObject) value;
							csvOut.print(deviceName, true);
							csvOut.print((String) key, true);
							csvOut.print(String.valueOf(attrVal.get("y")));
							String time = String.valueOf(attrVal.get("x"));
							// v1 times are in seconds, so 1700000000 becomes 1700000000000 ms
							// before formatting. The formatter uses the JVM default time zone.
							Date d = new Date(Long.parseLong(time) * 1000L);
							String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
							csvOut.print(timeStamp, true);
							csvOut.println();
						}
					}
					else {
						LOGGER.info("The device " + displayName+ " has no performance monitors. Connector : " + getConnDBInfoId());
					}				
				}
			}			
		}	
		LOGGER.log(Level.INFO, "OPM_V1_PERFORMANCE_METRICS_FETCH_END_TIME: {0}. Connector: {1}", new Object[] {new Date(System.currentTimeMillis()), getConnDBInfoId()});
	}
	
	private void writeV2PerfMonitorDataToCSV(CSVPrinter csvOut, List<JSONObject> deviceList, int mode, long fromTime, RESTAPIDataFactory restapiDataFactory, int buildNumber) throws Exception {
		Map<String, String> params = new HashMap<>();
		List<HashMap<String, String>> startEndDatesforPerf = getStartEndDateParamsforAPIs(mode, fromTime, restapiDataFactory, "/api/json/v2/device/getReportData");
		LOGGER.log(Level.INFO, "OPM_V2_PERFORMANCE_METRICS_FETCH_START_TIME: {0}. Connector: {1}", new Object[] {new Date(System.currentTimeMillis()), getConnDBInfoId()});
		// The counter starts at 1 and the window starts now, so the first request counts as call 1
		// of the first window.
		int apiCount = 1;
		apiCallStartTime = System.currentTimeMillis();
		for (JSONObject deviceObj : deviceList) {
			String deviceName = String.valueOf(deviceObj.get("deviceName"));
			String displayName = String.valueOf(deviceObj.get("displayName"));
			Map<String, String> perfMonitorListMap = getPerfMonitorListAsMap(deviceName);
			// A device with no monitors skips every report call, including when the monitor lookup
			// returned an error object. v1 still sends the request with an empty monitorList.
			if(!perfMonitorListMap.isEmpty()){
				String perfMonitorList = StringUtils.join(perfMonitorListMap.keySet(), ",");
				params.put("deviceList", deviceName);
				params.put("monitorList", perfMonitorList);
				params.put("timePeriod", "custom");
				params.put("timeWindow","0-24");
				params.put("view","graph");
				for (HashMap<String, String> map : startEndDatesforPerf) {
					params.putAll(map);
					// The throttle check runs before each request and may reset the counter to 1;
					// the counter is incremented after the call, whether or not the call
					// succeeded.
					apiCount = checkAPILimitNPause(apiCount);
					JSONObject monitorsList = (JSONObject) getJsonResponse(new DataFetcher(getConnDbInfo().getBaseURL() + "/api/json/v2/device/getReportData", params,"POST", 30 * 1000));
					if (monitorsList.get("error") != null) {
						LOGGER.info("Could not get performance monitors for " + deviceName + ". Error Message :" + ((JSONObject) monitorsList.get("error")).get("message"));
					} else {
						// Each v2 key is a monitor label mapped to an array of objects. Each
						// object's data array holds triples of time in milliseconds, value and
						// monitor name.
						for (String monitor : (Set<String>) monitorsList.keySet()) {
							JSONArray monitorArray = (JSONArray) monitorsList.get(monitor);
							// The " - Percentage" suffix is stripped only from labels that contain
							// "%": "Load% - Percentage" becomes "Load%", while a label without "%"
							// keeps its suffix.
							String monitorVal = monitor.contains("%") ? monitor.replace(" - Percentage", "") : monitor;
							if (monitorArray != null && !monitorArray.isEmpty()) {
								for (Object object : monitorArray) {
									JSONArray monitorDataArray = (JSONArray) ((JSONObject) object).get("data");
									if(monitorDataArray != null && !monitorDataArray.isEmpty()){
										// Points are keyed by their timestamp string, so a later
										// triple with the same time replaces an earlier one.
										// HashMap iteration also means rows are not written in
										// time order.
										HashMap<String, JSONObject> monitorDataMap = new HashMap<String, JSONObject >();
										monitorDataArray.forEach(eachObj -> {
											JSONArray eachObjArr = (JSONArray) eachObj;
											monitorDataMap.put(eachObjArr.get(0).toString(), new JSONObject() {
												{
													put("value", eachObjArr.get(1));
													put("monitorName", eachObjArr.get(2));
												}
											});
										});
										monitorDataMap.forEach((time, valMonitorObj) -> {
											csvOut.print(deviceName, true);
											String monitorName = valMonitorObj.get("monitorName").toString();
											// This is a substring test on the comma-joined policy
											// names. A matching monitor name keeps the plain
											// label; otherwise the name is appended, so label
											// "Disk" with name "C" becomes "Disk - C".
											monitorName = perfMonitorList.contains(monitorName) ? monitorVal : monitorVal + " - " + monitorName;
											csvOut.print(monitorName, true);
											csvOut.print(valMonitorObj.get("value").toString(), true);
											// v2 times are already milliseconds, so unlike v1 no
											// scaling is applied.
											Date date = new Date(Long.parseLong(time));
											csvOut.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") .format(date), true);
											csvOut.println();
										});
									}
									else {
										LOGGER.info("The device " + displayName + " has no performance monitors. Connector : " + getConnDBInfoId());
									}
								}
							}
						}
					}
					apiCount++;
				}
			} else{
				LOGGER.log(Level.INFO, "The device {0} has no monitors to fetch the data. Connector: {1}", new Object[] {deviceName, getConnDBInfoId()});
			}
		}
		LOGGER.log(Level.INFO, "OPM_V2_PERFORMANCE_METRICS_FETCH_END_TIME: {0}. Connector: {1}", new Object[] {new Date(System.currentTimeMillis()), getConnDBInfoId()});
	}

	/**
	 * Reads the limits from global settings on every call, with defaults of 500 calls per
	 * 60-second window and a 60-second pause. If the window has elapsed, a new window starts and
	 * the count restarts at 1. If the count reaches the limit inside the window, the thread
	 * sleeps, then a new window starts. With the defaults, reaching call 500 after 40 seconds
	 * pauses the fetch for 60 seconds.
	 */
	private int checkAPILimitNPause(int apiCount) throws Exception {
		int apiLimit = Integer.parseInt(ZDBGlobalSettings.get("conn.opm.api.limit", "500"));
		int apiCallsTimeLimit = Integer.parseInt(ZDBGlobalSettings.get("conn.opm.apicalls.time.limit", "60"));
		int sleepTime = Integer.parseInt(ZDBGlobalSettings.get("conn.opm.api.sleep.time", "60"));
		LOGGER.log(Level.FINE, "###DEBUG###API Count: {0}, API Calls Time Limit: {1}, API Calls sleep time: {2}, API Limit: {3}", new Object[]{apiCount, apiCallsTimeLimit, sleepTime, apiLimit});
		if( (System.currentTimeMillis() - apiCallStartTime) >= (apiCallsTimeLimit*1000L) ) {
			apiCallStartTime = System.currentTimeMillis();
			return 1;
		}
		if( apiCount >= apiLimit && (System.currentTimeMillis() - apiCallStartTime) < (apiCallsTimeLimit*1000L) ) {
			LOGGER.log(Level.INFO, "OPM API Calls exceeds {0} per minute. Data Fetch Process will start after {1} seconds.", new Object[]{apiLimit, sleepTime});
			Thread.sleep(sleepTime*1000L);
			apiCallStartTime = System.currentTimeMillis();
			return 1;
		}
		return apiCount;
	}

	/**
	 * Looks up the "Devices Availability" report id in "REPORTS_LIST". When that key is absent,
	 * the literal string "null" is sent as the report id.
	 */
	private void writeDeviceAvailabilityToCSV(CSVPrinter csvOut, RESTAPIDataFactory restapiDataFactory) throws Exception {
		Map<String, String> reportVsIdMap = (Map<String, String>) restapiDataFactory.getObjFromFactory("REPORTS_LIST");
		String devAvailReportId = reportVsIdMap.getOrDefault("Devices Availability", "null");
		Map<String, String> params = new HashMap<>();
		params.put("reportID", devAvailReportId);
		params.put("viewAs", "json");
		Object apiResponse = getJsonResponse(new DataFetcher(getConnDbInfo().getBaseURL() + "/api/json/reports/getReportsData", params, "GET", 30 * 1000));
		// An object response signals failure. Its message is read from "result" when present,
		// otherwise from "error".
		if ( apiResponse instanceof JSONObject ) {
			String errorMsg = ((JSONObject) apiResponse).get("result") != null ? String.valueOf(((JSONObject) ((JSONObject) apiResponse).get("result")).get("message")) : String.valueOf(((JSONObject) ((JSONObject) apiResponse).get("error")).get("message"));
			LOGGER.log(Level.INFO, "Could not get device availability data for connector: {0}, Error message: {1}", new Object[]{getConnDBInfoId(), errorMsg});
		} else {
			// A successful response is an array, and only its first element is used. An empty
			// array, or a common time format of "null", produces no rows.
			JSONObject devAvailData = apiResponse != null && !((JSONArray) apiResponse).isEmpty() ? (JSONObject) ((JSONArray) apiResponse).get(0) : null;
			String dateFormat = getOPMCommonTimeFormat();
			if (devAvailData != null && !dateFormat.equals("null")) {
				// Every row gets the report's generation time converted with the connector's time
				// format, not a per-device poll time.
				String timeStamp = getDateString(String.valueOf(((JSONObject) devAvailData.get("clientParams")).get("genAt")), dateFormat);
				JSONArray devAvailDataArr = (JSONArray) devAvailData.get("graphDetails");
				for (Object object : devAvailDataArr) {
					JSONObject jsonObject = (JSONObject) object;
					csvOut.print(jsonObject.get("deviceName").toString(), true);
					csvOut.print("Devices Availability");
					csvOut.print(jsonObject.get("availability").toString());
					csvOut.print(timeStamp);
					csvOut.println();
				}
			} else {
				LOGGER.info("There is no Device Availability data for the connector: "+ getConnDBInfoId());
			}
		}
	}
	
	/**
	 * Maps each policyName to its monitorName for one device. Callers join the keys with commas to
	 * build monitorList. If the same policy name appears twice, the later entry is kept. An object
	 * response is logged and an empty map returned, so callers treat the device as having no
	 * monitors.
	 */
	private Map<String, String> getPerfMonitorListAsMap(String deviceName) throws Exception {
		Map<String, String> monitorsListMap = new HashMap<>();
		Map<String, String> params = new HashMap<>();
		params.put("deviceList", deviceName);
		Object object = getJsonResponse(new DataFetcher(getConnDbInfo().getBaseURL() + "/api/json/device/fetchMonitorsList", params,"POST", 30 * 1000));		
		if (object instanceof JSONObject) {
			LOGGER.info(((JSONObject) object).toJSONString());
			return monitorsListMap;
		}
		JSONArray array = (JSONArray) object;
		if (array != null) {
			for (Object obj : array) {
				JSONObject jsonObject = (JSONObject) obj;
				String perfMon = (String) jsonObject.get("policyName");
				String monitorName = (String) jsonObject.get("monitorName");
				monitorsListMap.put(perfMon, monitorName);
			}
		}
		return monitorsListMap;
	}
}
