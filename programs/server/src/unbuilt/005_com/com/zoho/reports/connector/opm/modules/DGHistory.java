/*
 * Writes one CSV row per device group from the factory's GROUPS_LIST, giving status counts, the
 * group's health status and its sync time. Each group object carries a HEALTHSTATUSCOUNT map keyed
 * by integer codes and an AVAILSTATUSCOUNT map keyed by names. No file is made when the list is
 * empty, and the method returns 0 either way.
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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONObject;

public class DGHistory extends OPMModuleInfo {
	private static final Logger LOGGER = Logger.getLogger(DGHistory.class.getName());
	
	public DGHistory(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req, String moduleIdentifier) throws Exception {
		super(conn, connModInfoDet, req, moduleIdentifier);
	}
	
	@Override
	public int writeDataToCSV(String modDir, int mode, long lastFetchTime, OPMDataFactory opmDataFactory) throws Exception {
		@SuppressWarnings("unchecked")
		List<JSONObject> groupsInfo = (List<JSONObject>) opmDataFactory.getObjFromFactory("GROUPS_LIST");
		if (!groupsInfo.isEmpty()) {
			File file = ZDBFileUtil.createNewFile(modDir, getModuleString() + System.currentTimeMillis() + ".csv");
			try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))){
				CSVPrinter csvOut = new CSVPrinter(bw);
				csvOut.println(getCSVHeaders());
				for(JSONObject groupObj : groupsInfo) {
					csvOut.print(groupObj.get("ID").toString());
					csvOut.print(groupObj.get("DISPNAME").toString());
					@SuppressWarnings("unchecked")
					Map<Integer, Integer> healthStatusInfo = (Map<Integer, Integer>) groupObj.get("HEALTHSTATUSCOUNT");
					@SuppressWarnings("unchecked")
					Map<String, Integer> availStatusInfo = (Map<String, Integer>) groupObj.get("AVAILSTATUSCOUNT");
					// Codes absent from a map are written as 0; the column order is health codes
					// 1, 2, 3, 5, then Up, Down, Unknown, then health code 7.
					csvOut.print(healthStatusInfo.getOrDefault(1, 0).toString());
					csvOut.print(healthStatusInfo.getOrDefault(2, 0).toString());
					csvOut.print(healthStatusInfo.getOrDefault(3, 0).toString());
					csvOut.print(healthStatusInfo.getOrDefault(5, 0).toString());
					csvOut.print(availStatusInfo.getOrDefault("Up", 0).toString());
					csvOut.print(availStatusInfo.getOrDefault("Down", 0).toString());
					csvOut.print(availStatusInfo.getOrDefault("Unknown", 0).toString());
					csvOut.print(healthStatusInfo.getOrDefault(7, 0).toString());
					csvOut.print(groupObj.get("HEALTHSTATUS").toString());
					// SYNCTIME is reformatted to the CSV's Sync Time format, with null passed as
					// the input format.
					csvOut.print(getDateString(groupObj.get("SYNCTIME").toString(), null, getCSVDateFormat("Sync Time")));
					csvOut.println();
				}
			} catch(Exception ex) {
				// Logs and rethrows so the caller sees the failure; rows already written stay in
				// the file.
				LOGGER.log(Level.SEVERE, "Error while writing the Device Group History data. ErrorTrace: ", ex);
				throw ex;
			}
		}
		return 0;
	}
}
