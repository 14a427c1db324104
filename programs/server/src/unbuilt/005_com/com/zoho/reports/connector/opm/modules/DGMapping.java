/*
 * Writes a group-to-device mapping CSV from the factory's GROUPS_LIST, with one row of group ID,
 * display name and device for each device in each group's DEVICES list. An empty group list
 * creates no file, and a group with no devices adds no rows; the method returns 0 in both cases.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONObject;

public class DGMapping extends OPMModuleInfo {
	private static final Logger LOGGER = Logger.getLogger(DGMapping.class.getName());
	
	public DGMapping(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req, String moduleIdentifier) throws Exception {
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
					String groupID = groupObj.get("ID").toString();
					String groupName = groupObj.get("DISPNAME").toString();
					@SuppressWarnings("unchecked")
					List<String> devices = (List<String>) groupObj.get("DEVICES");
					for(String device : devices) {
						// Each pair is written as a complete three-column row, so the group ID and
						// name repeat for every device.
						csvOut.println(new String[]{groupID, groupName, device});
					}
				}
			} catch(Exception ex) {
				// Logs and rethrows; any rows already written stay in the file.
				LOGGER.log(Level.SEVERE, "Error while writing the DG Mapping data. ErrorTrace: ", ex);
				throw ex;
			}
		}
		return 0;
	}
}
