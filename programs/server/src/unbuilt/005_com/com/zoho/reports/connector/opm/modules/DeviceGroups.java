/*
 * Writes the device groups found under GROUPS_LIST in the data factory to a new CSV file in the
 * module directory. The file name carries a timestamp, and each group becomes one row with its
 * display name, id, description and availability. The method returns 0 whether or not any rows
 * were written.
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

public class DeviceGroups extends OPMModuleInfo
{
	private static final Logger LOGGER = Logger.getLogger(DeviceGroups.class.getName());

	public DeviceGroups(OPMConnector conn,Object[] connModInfoDet,ZDBRequest req,String moduleIdentifier) throws Exception
	{
		super(conn,connModInfoDet,req,moduleIdentifier);
	}

	@Override
	public int writeDataToCSV(String modDir,int mode,long lastFetchTime,OPMDataFactory opmDataFactory) throws Exception
	{
		List<JSONObject> groupsInfo = (List<JSONObject>)opmDataFactory.getObjFromFactory("GROUPS_LIST");
		// An empty list creates no file at all.
		if(!groupsInfo.isEmpty())
		{
			File file = ZDBFileUtil.createNewFile(modDir,getModuleString()+System.currentTimeMillis()+".csv");
			try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))) 
			{
				CSVPrinter csvOut = new CSVPrinter(bw);
				csvOut.println(getCSVHeaders());
				for (JSONObject groupObj : groupsInfo) 
				{
					// Values are printed in a fixed order, so getCSVHeaders has to list the same
					// four columns in that order.
					csvOut.print(groupObj.get("DISPNAME").toString());
					csvOut.print(groupObj.get("ID").toString());
					csvOut.print(groupObj.get("DESCRIPTION").toString());
					// Each "NA" in the availability text is removed, so an availability of "NA"
					// becomes an empty cell.
					csvOut.print(groupObj.get("AVAILABILITY").toString().replaceAll("NA",""));
					csvOut.println();
				}

			} 
			catch (Exception e) 
			{
				// The error is logged and then rethrown. The try-with-resources still closes the
				// writer.
				LOGGER.log(Level.SEVERE,"Error while writing the Device Groups data. ErrorTrace: ",e);
				throw e;
			}
		}
		return 0;
	}
}
