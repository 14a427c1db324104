/*
 * Builds a CSV of per-device availability percentages from the OPM getReportsData API, using the
 * report ID stored under "Devices Availability" in the factory's REPORTS_LIST map. writeDataToCSV
 * skips the fetch for modules other than "Today's Availability of Devices" once the daily sync is
 * done. Otherwise it writes the header row, builds one shared parameter map and calls handleAPI
 * once per time window. handleAPI turns each returned graphDetails entry into a row, and
 * getAvailInfoInPercents converts the six duration strings, parsed by getMilliseconds, into shares
 * of their sum. The module name decides both the extra report parameters and which date stamps
 * each row.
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

import org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AvailabilityHistory extends OPMModuleInfo {
	private static final Logger LOGGER = Logger.getLogger(AvailabilityHistory.class.getName());
	
	public AvailabilityHistory(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req, String moduleIdentifier) throws Exception {
		super(conn, connModInfoDet, req, moduleIdentifier);
	}
	
	@Override
	public int writeDataToCSV(String modDir, int mode, long lastFetchTime, OPMDataFactory opmDataFactory) throws Exception {
		// The today module is fetched on every run; other modules return 2 without creating a file
		// once isDailySyncCompleted reports the day as done.
		if(!getModuleString().equals("Today's Availability of Devices")) {
			if(isDailySyncCompleted(lastFetchTime)) {
				LOGGER.log(Level.INFO, "Daily sync completed for: {0}", getModuleString());
				return 2;
			}
		}
		// The name carries the current time, so each run writes a new file in modDir;
		// try-with-resources closes the writer on success or exception.
		File file = ZDBFileUtil.createNewFile(modDir, getModuleString() + System.currentTimeMillis() + ".csv");
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))){
			CSVPrinter csvOut = new CSVPrinter(bw);
			csvOut.println(getCSVHeaders());
			
			//remaining fetches happen here
			@SuppressWarnings("unchecked")
			Map<String, String> reportVsIdMap = (Map<String, String>) opmDataFactory.getObjFromFactory("REPORTS_LIST");
			// A missing report entry still produces a request, with the literal string "null" as
			// reportID.
			String devAvailReportId = reportVsIdMap.getOrDefault("Devices Availability", "null");
			
			Map<String, String> params = new HashMap<>();
			params.put("reportID", devAvailReportId);
			params.put("viewAs", "json");
			params.put("timeWindow", "0-24");
			
			// Only the non-today modules send these extra report options; the today module sends
			// just reportID, viewAs, timeWindow and time.
			if(!getModuleString().equals("Today's Availability of Devices")) {
				params.put("show", "Show Report");
				params.put("category", "0");
				params.put("bview", "All");
				params.put("isBusinessHour", "false");
				params.put("showType", "0");
				params.put("top", "10");
				params.put("dataType", "1");
			}
			
			// A List means a sequence of day boundaries; anything else is sent through toString as
			// the time value.
			Object timePeriodParams = getTimePeriodParams(lastFetchTime);
			if(timePeriodParams instanceof List) {
				String dateFormat = "yyyy-MM-dd";
				params.put("time", "custom");
				List<Long> daysList = (List<Long>)timePeriodParams;
				// n boundaries give n-1 one-day windows: for boundaries D0, D1, D2 the loop sends
				// D0–D1 then D1–D2, each formatted yyyy-MM-dd with both hours 0. The same map is
				// reused, so each pass overwrites the window keys before the call.
				for(int i = 0; i < daysList.size() - 1; i++) {
					params.put("startTime", new SimpleDateFormat(dateFormat).format(new Date(daysList.get(i))));
					params.put("endTime", new SimpleDateFormat(dateFormat).format(new Date(daysList.get(i + 1))));
					params.put("startHour", "0");
					params.put("endHour", "0");
					handleAPI(csvOut, params);
				}
			} else {
				params.put("time", timePeriodParams.toString());
				handleAPI(csvOut, params);
			}
		} catch(Exception ex) {
			// Logs then rethrows, so the caller still sees the failure; the file already created
			// is not removed here.
			LOGGER.log(Level.SEVERE, "Exception while fetching availability data. Error Trace: ", ex);
			throw ex;
		}
		return 0;
	}
	
	private void handleAPI(CSVPrinter csvOut, Map<String, String> params) throws Exception {
		Object apiResponse = getAPIResponse("/api/json/reports/getReportsData", params, true);
		// An object response is an error: the message comes from result.message when result
		// exists, otherwise from error.message, and nothing is written for this window.
		if(apiResponse instanceof JSONObject) {
			String errorMsg = ((JSONObject) apiResponse).get("result") != null? 
					String.valueOf(((JSONObject)((JSONObject) apiResponse).get("result")).get("message")) :
					String.valueOf(((JSONObject)((JSONObject) apiResponse).get("error")).get("message"));
			LOGGER.log(Level.INFO, "Could not get device availability data for connector: {0}, Error message: {1}", 
					new Object[] {getConnDBInfoId(), errorMsg});
		} else {
			// Otherwise the response is treated as an array and only its first element is used; a
			// null or empty array means no data.
			JSONObject devAvailData = apiResponse != null && !((JSONArray)apiResponse).isEmpty()? 
					(JSONObject)((JSONArray)apiResponse).get(0) : null;
			String dateFormat = getOPMCommonTimeFormat();
			// Rows need both data and a known OPM time format; a format equal to the string "null"
			// skips the window.
			if(devAvailData != null && !dateFormat.equals("null")) {
				String timeStamp = getDateString(String.valueOf(((JSONObject)devAvailData.get("clientParams")).get("genAt")), 
						dateFormat, getCSVDateFormat("Time Period"));
				// For the today module the row date is the report's genAt time; other modules
				// replace it with the window's startTime, so every row of a daily window carries
				// that day.
				if(!getModuleString().equals("Today's Availability of Devices"))
					timeStamp = getDateString(params.get("startTime"), "yyyy-MM-dd", getCSVDateFormat("Time Period"));
				JSONArray devAvailDataArr = (JSONArray)devAvailData.get("graphDetails");
				if (devAvailDataArr != null && !devAvailDataArr.isEmpty()) {
					for(Object object : devAvailDataArr) {
						JSONObject jsonObject = (JSONObject) object;
						// Columns per row: device name, then the six percentages in the order
						// uptime, onHold, maintenance, down, dependentUnavailable, NOTMONITORED,
						// then the timestamp.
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
				} else 
					LOGGER.log(Level.SEVERE, "No data fetched for the period {0} and {1}", 
						new Object[] {params.getOrDefault("startTime", ""), params.getOrDefault("endTime", "")});
			} else {
				LOGGER.info("There is no Device Availability data for the connector: " + getConnDBInfoId());
			}
		}
	}
	
	private JSONObject getAvailInfoInPercents(JSONObject jsonObject) {
		JSONObject availInfoInPercents = new JSONObject();
		float uptime = getMilliseconds(jsonObject.get("uptime"));
		float onHold = getMilliseconds(jsonObject.get("onHold"));
		float maintenance = getMilliseconds(jsonObject.get("maintenance"));
		float down = getMilliseconds(jsonObject.get("down"));
		float dependentUnavailable = getMilliseconds(jsonObject.get("dependentUnavailable"));
		float notMonitored = getMilliseconds(jsonObject.get("NOTMONITORED"));
		
		// Each percentage is its duration over the sum of all six, formatted to two decimals; e.g.
		// 18h uptime and 6h down with the rest zero give 75.00 and 25.00. If all six are zero,
		// each value is 0/0, which is NaN in float arithmetic and formats as NaN.
		float totalTime = uptime + onHold + maintenance + down + dependentUnavailable + notMonitored;
		availInfoInPercents.put("uptime", String.format("%.2f", uptime / totalTime * 100));
		availInfoInPercents.put("onHold", String.format("%.2f", onHold / totalTime * 100));
		availInfoInPercents.put("maintenance", String.format("%.2f", maintenance / totalTime * 100));
		availInfoInPercents.put("down", String.format("%.2f", down / totalTime * 100));
		availInfoInPercents.put("dependentUnavailable", String.format("%.2f", dependentUnavailable / totalTime * 100));
		availInfoInPercents.put("NOTMONITORED", String.format("%.2f", notMonitored / totalTime * 100));
		
		return availInfoInPercents;
	}
	
	private long getMilliseconds(Object duration) {
		// The whole duration string must match OPM_DURATION_PATTERN; any mismatch is logged and
		// aborts the fetch with IllegalStateException, which writeDataToCSV logs and rethrows.
		Matcher m =  OPM_DURATION_PATTERN.matcher(duration.toString());
		if (!m.matches()) {
			LOGGER.log(Level.SEVERE, "Exception while parsing the duration string: {0}", new Object[] {duration});
			throw new IllegalStateException();
		}
		long milliseconds = 0;
		// Groups 1 to 4 are scaled by the day, hour, minute and second constants and summed;
		// callers only use ratios of these totals.
		milliseconds += getObjAsInt(m.group(1)) * ONE_DAY_IN_MILLIS;
		milliseconds += getObjAsInt(m.group(2)) * ONE_HOUR_IN_MILLIS;
		milliseconds += getObjAsInt(m.group(3)) * ONE_MINUTE_IN_MILLIS;
		milliseconds += getObjAsInt(m.group(4)) * ONE_SECOND_IN_MILLIS;
		return milliseconds;
	}
}
