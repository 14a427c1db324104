/*
 * Writes one device-inventory CSV for an OPM connector module from the device list held in the
 * data factory. It writes a header row, then fills the rows with one of two writers, chosen by the
 * server build number. The older-build writer makes extra API calls: it fetches the down-device
 * list once, and a summary for each device. The newer-build writer reads every column from the
 * list entry itself. Both writers emit the same nineteen columns in the same order.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DevicesInventory extends OPMModuleInfo
{
	private static final Logger LOGGER = Logger.getLogger(DevicesInventory.class.getName());

	public DevicesInventory(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req,String moduleIdentifier) throws Exception 
	{
		super(conn, connModInfoDet, req,moduleIdentifier);
	}

	@SuppressWarnings("unchecked")

	@Override
	public int writeDataToCSV(String modDir, int mode, long fromTime,OPMDataFactory opmDataFactory) throws Exception 
	{
		// The current-millisecond suffix gives each run its own file name inside modDir.
		File file = ZDBFileUtil.createNewFile(modDir, getModuleString()+System.currentTimeMillis()+".csv");
		List<JSONObject> devicesList = (List<JSONObject>)opmDataFactory.getObjFromFactory("DEVICES_LIST");
		try (BufferedWriter fw = new BufferedWriter(new FileWriter(file))) 
		{
			CSVPrinter csvOut = new CSVPrinter(fw);
			csvOut.println(getCSVHeaders());
			// Rows are written only when the first entry has a deviceName; otherwise the file
			// keeps just the header row.
			if (devicesList.size() > 0 && devicesList.get(0) != null && devicesList.get(0).get("deviceName") != null)
			{
				int buildNumber = getConnDbInfo().getBuildNumber();
				// For example, build 125177 or later takes the V3 writer, while build 125000 takes
				// the V1/V2 writer.
				if (buildNumber >= 125177) 
				{
					parseV3DevicesInfo(devicesList, csvOut);
				}
				else
				{
					parseV1V2DevicesInfo(devicesList, csvOut);
				}
			}
			else 
			{
				LOGGER.info("There are no devices for connector : "+getConnDBInfoId());
			}
		} 
		catch (IOException e) 
		{
			// The writer is still closed by try-with-resources, and the rethrow passes the failure
			// on to the caller.
			LOGGER.severe("Error in getting devices for opm : "+getConnDBInfoId());	
			throw e;
		}
		// Reached only on success, and the result is then always 0.
		return 0;
	}

	@SuppressWarnings("unchecked")

	private void parseV1V2DevicesInfo(List<JSONObject> devicesList, CSVPrinter csvOut) throws Exception
	{
		// Once set, isCentral stays true for the rest of the loop, so later devices skip the
		// summary call. Their data stays an empty object, and their summary columns come out
		// blank.
		boolean isCentral = false;
		// Fetched once, before the loop, and shared by every device's availability check.
		List<String> downDevices = getDownDevicesList();
		Map<String,String> params = new HashMap<String,String>();
		for (JSONObject deviceObj : devicesList)
		{
			String deviceName = deviceObj.get("deviceName").toString();
			// The same map is reused, so the name entry is overwritten for each device.
			params.put("name", deviceName);
			JSONObject data = new JSONObject();
			if(!isCentral) 
			{
				Object obj = getAPIResponse("/api/json/device/getDeviceSummary",params,true);
				data = (JSONObject)obj;
			}
			// Central OPM answers getDeviceSummary with error code 5004
			if(data.get("error")!=null && ((JSONObject)data.get("error")).get("code").equals(5004L)) 
			{
				LOGGER.info("Central OPM, cannot get device summary, don't call deviceSummary API");
				isCentral = true;
			}
			String availability;
			if (downDevices.contains(deviceName))
			{
				availability = "Down";
			}
			else
			{
				availability = "Up";
			}
			csvOut.print(deviceName,true);
			csvOut.print(String.valueOf(deviceObj.get("ipaddress")),true);
			csvOut.print(String.valueOf(deviceObj.get("displayName")),true);
			csvOut.print(String.valueOf(deviceObj.get("type")),true);
			csvOut.print(String.valueOf(deviceObj.get("category")),true);
			csvOut.print(String.valueOf(deviceObj.get("vendorName")),true);
			// String.valueOf turns a missing key into "null", which replace then blanks. This also
			// strips "null" from anywhere inside a real value.
			csvOut.print(String.valueOf(deviceObj.get("interfaceCount")).replace("null",""));
			csvOut.print(String.valueOf(deviceObj.get("isSNMP")));
			// A ramSize of "NA" is blanked as well, just like a missing one.
			csvOut.print(String.valueOf(data.get("ramSize")).replace("NA","").replace("null",""));
			csvOut.print(String.valueOf(data.get("pollPeriod")).replace("null",""));
			csvOut.print(String.valueOf(data.get("pollUsing")).replace("null",""),true);
			csvOut.print(String.valueOf(data.get("deviceProtocol")).replace("null",""),true);
			csvOut.print(String.valueOf(data.get("isDevicePingable")).replace("null",""));
			csvOut.print(String.valueOf(data.get("packetLoss")).replace("null",""));
			csvOut.print(availability,true);
			String healthStatus = String.valueOf(deviceObj.get("statusStr"));
			csvOut.print(healthStatus,true);
			// A central server gives no managed flag, so it is derived from the health text:
			// "Unknown" becomes UnManaged, and anything else becomes Managed.
			if(isCentral) 
			{
				csvOut.print(healthStatus.equals("Unknown") ? "UnManaged" : "Managed");
			}
			else
			{
				csvOut.print(String.valueOf(data.get("managed")).replace("null","").replaceAll("true", "Managed").replaceAll("false","UnManaged"),true);
			}
			csvOut.print(String.valueOf(deviceObj.get("probeName")).replace("null", ""));
			csvOut.println();
		}

	}

	/**
	 * No API calls are made here; the availability and managed columns come straight from each
	 * entry.
	 */
	private void parseV3DevicesInfo(List<JSONObject> devicesList,CSVPrinter csvOut) 
	{
		for (JSONObject deviceObj : devicesList)
		{
			String deviceName  = deviceObj.get("deviceName").toString();
			csvOut.print(deviceName,true);
			csvOut.print(String.valueOf(deviceObj.get("ipaddress")),true);
			csvOut.print(String.valueOf(deviceObj.get("displayName")),true);
			csvOut.print(String.valueOf(deviceObj.get("type")),true);
			csvOut.print(String.valueOf(deviceObj.get("category")),true);
			csvOut.print(String.valueOf(deviceObj.get("vendorName")),true);
			csvOut.print(String.valueOf(deviceObj.get("interfaceCount")).replace("null",""));
			csvOut.print(String.valueOf(deviceObj.get("isSNMP")));
			csvOut.print(String.valueOf(deviceObj.get("ramSize")).replaceAll("NA|null",""));
			// A missing interval becomes 0. Integer division then gives 300 to "5" and 90 to "1".
			// Any non-numeric text throws NumberFormatException and ends the whole write.
			int pollInterval = Integer.parseInt(String.valueOf(deviceObj.get("monitoringInterval")).replace("null","0"));
			csvOut.print(String.valueOf(pollInterval/60));
			csvOut.print(String.valueOf(deviceObj.get("pollUsing")).replace("null",""),true);
			csvOut.print(String.valueOf(deviceObj.get("spollProtocol")).replace("null",""),true);
			csvOut.print(String.valueOf(deviceObj.get("isDevicePingable")).replace("null",""));
			csvOut.print(String.valueOf(deviceObj.get("packetLoss")).replace("null",""));
			// Only a state of "1" yields Up; any other value, including a missing one, yields
			// Down.
			csvOut.print(String.valueOf(deviceObj.get("state")).equals("1") ? "Up" : "Down");
			csvOut.print(String.valueOf(deviceObj.get("statusStr")),true);
			csvOut.print(String.valueOf(deviceObj.get("managed")).replace("null","").replaceAll("true", "Managed").replaceAll("false","UnManaged"),true);
			csvOut.print(String.valueOf(deviceObj.get("probeName")).replace("null", ""));
			csvOut.println();
		}
	}

	/**
	 * Reads the names under DownDevices.Details in the API response. A missing Details array gives
	 * an empty list, so every device is then reported Up.
	 */
	@SuppressWarnings("unchecked")

	private List<String> getDownDevicesList() throws Exception
	{
		List<String> downDevicesList  = new ArrayList<>();
		Map<String,String> params = new HashMap<String,String>();
		Object obj = getAPIResponse("/api/json/discovery/getDownDevices", params,true);
		JSONArray array = (JSONArray)((JSONObject)((JSONObject)obj).get("DownDevices")).get("Details");
		if (array != null)
		{
			for (Object anArray : array) 
			{
				JSONObject data = (JSONObject) anArray;
				downDevicesList.add(String.valueOf(data.get("name")));
			}
		}
		return downDevicesList;
	}
}
