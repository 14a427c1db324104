/*
 * Builds a CSV of per-device CPU utilization rows from the OPM getReportsData API, using the
 * "Devices by CPU Utilization" report ID from the factory's REPORTS_LIST map. Two global settings
 * pick the sync style: daily, on by default, and hourly, off by default. writeDataToCSV returns 2
 * when an enabled style's sync is already complete. Otherwise it writes the header and calls
 * handleAPI once per day or per hour window with a shared parameter map. handleAPI maps each
 * graphDetails array to a row stamped with the window's start.
 */
package com.zoho.reports.connector.opm.modules;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.opm.OPMConnector;
import com.zoho.reports.connector.opm.OPMDataFactory;
import com.zoho.reports.connector.opm.OPMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CPUUtilization extends OPMModuleInfo {
	private static final Logger LOGGER = Logger.getLogger(CPUUtilization.class.getName());
	
	public CPUUtilization(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req, String moduleIdentifier) throws Exception {
		super(conn, connModInfoDet, req, moduleIdentifier);
	}
	
	@Override
	public int writeDataToCSV(String modDir, int mode, long lastFetchTime, OPMDataFactory opmDataFactory) throws Exception {
		boolean dailySyncEnabled = Boolean.parseBoolean(ZDBGlobalSettings.get("conn.opm.dailysync.enabled", "true"));
		boolean hourlySyncEnabled = Boolean.parseBoolean(ZDBGlobalSettings.get("conn.opm.hourlysync.enabled", "false"));
		// Daily is checked first; when it is enabled but not yet complete, the hourly check still
		// runs if hourly sync is also on.
		if (dailySyncEnabled && isDailySyncCompleted(lastFetchTime)) {
			LOGGER.log(Level.INFO, "Daily sync completed for: {0}", getModuleString());
			return 2;
		}
		else if (hourlySyncEnabled && isHourlySyncCompleted(lastFetchTime)) {
			LOGGER.log(Level.INFO, "Hourly sync completed for: {0}", getModuleString());
			return 2;
		}
		File file = ZDBFileUtil.createNewFile(modDir, getModuleString() + System.currentTimeMillis() + ".csv");
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))){
			CSVPrinter csvOut = new CSVPrinter(bw);
			csvOut.println(getCSVHeaders());
			
			//remaining fetches happen here
			@SuppressWarnings("unchecked")
			Map<String, String> reportVsIdMap = (Map<String, String>) opmDataFactory.getObjFromFactory("REPORTS_LIST");
			
			// A missing entry sends the literal string "null" as reportID.
			String cpuUtilizationReportId = reportVsIdMap.getOrDefault("Devices by CPU Utilization", "null");
			
			Map<String, String> params = new HashMap<>();
			params.put("reportID", cpuUtilizationReportId);
			params.put("viewAs", "json");
			params.put("timeWindow", "0-24");
			params.put("show", "Show Report");
			params.put("time", "custom");
			params.put("category", "0");
			params.put("bview", "All");
			params.put("isBusinessHour", "false");
			params.put("showType", "0");
			params.put("top", "10");
			params.put("dataType", "1");
			
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			
			// Daily mode decides the fetch even when hourly is also enabled. getTimePeriodParams
			// is cast straight to a list of day boundaries, and n boundaries give n-1 requests
			// with both hours 0.
			if(dailySyncEnabled) {
				Object timePeriodParams = getTimePeriodParams(lastFetchTime);
				List<Long> daysList = (List<Long>)timePeriodParams;
				for(int i = 0; i < daysList.size() - 1; i++) {
					params.put("startTime", df.format(new Date(daysList.get(i))));
					params.put("endTime", df.format(new Date(daysList.get(i + 1))));
					params.put("startHour", "0");
					params.put("endHour", "0");
					handleAPI(csvOut, params);
				}
			}
			else {
				// Hourly mode walks one-hour windows from lastFetchTime while the window start is
				// before now; e.g. from 10:00 with now 12:30 it sends 10–11, 11–12 and 12–13. A
				// window starting at 23 ends on the next date with endHour 0.
				long currTime = System.currentTimeMillis();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(lastFetchTime);
				while(cal.getTimeInMillis() < currTime) {
					params.put("startTime", df.format(cal.getTimeInMillis()));
					params.put("startHour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
					cal.add(Calendar.HOUR_OF_DAY, 1);
					params.put("endTime", df.format(cal.getTimeInMillis()));
					params.put("endHour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
					handleAPI(csvOut, params);
				}
			}
		} catch(Exception ex) {
			// Logs and rethrows; the file already created is not removed here.
			LOGGER.log(Level.SEVERE, "Exception while fetching cpu utilization data. Error Trace: ", ex);
			throw ex;
		}
		return 0;
	}
	
	private void handleAPI(CSVPrinter csvOut, Map<String, String> params) throws Exception {
		Object apiResponse = getAPIResponse("/api/json/reports/getReportsData", params, true);
		if(apiResponse instanceof JSONObject) {
			// An object response is an error whose message comes from result.message, else from
			// error.message; nothing is written for the window.
			String errorMsg = ((JSONObject) apiResponse).get("result") != null? 
					String.valueOf(((JSONObject)((JSONObject) apiResponse).get("result")).get("message")) :
					String.valueOf(((JSONObject)((JSONObject) apiResponse).get("error")).get("message"));
			LOGGER.log(Level.INFO, "Could not get the data for module {0}. connector: {1}, Error message: {2}", 
					new Object[] {getModuleString(), getConnDBInfoId(), errorMsg});
		} else {
			JSONObject cpuData = apiResponse != null && !((JSONArray)apiResponse).isEmpty()? (JSONObject)((JSONArray)apiResponse).get(0) : null;
			if (cpuData != null) {
				JSONArray cpuDataArr = (JSONArray)cpuData.get("graphDetails");
				if (cpuDataArr != null && !cpuDataArr.isEmpty()) {
					// One timestamp per call, built from the window's start date and hour, so
					// every row of the window shares it; in daily mode the hour is 0.
					String timeStamp = getDateString(params.get("startTime") + " " + params.get("startHour"), 
							"yyyy-MM-dd HH", getCSVDateFormat("Time Period"));
					for(Object dataArr : cpuDataArr) {
						JSONArray objArray = (JSONArray) dataArr;
						// Each entry is an array; its elements are written in index order 1, 4, 2,
						// 3, followed by the timestamp.
						csvOut.print(String.valueOf(objArray.get(1)));
						csvOut.print(String.valueOf(objArray.get(4)));
						csvOut.print(String.valueOf(objArray.get(2)));
						csvOut.print(String.valueOf(objArray.get(3)));
						csvOut.print(timeStamp);
						csvOut.println();
					}
				} else
					LOGGER.info("Data not available for the selected period.");
			} else {
				LOGGER.info("There is no Device CPU Utilization data for the connector: " + getConnDBInfoId());
			}
		}
	}
}
