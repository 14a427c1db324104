/*
 * Writes a device inventory CSV that combines three sources. The first is the device list in the
 * factory's DEVICES_LIST. The second is one down-devices request, whose names set each row's Up or
 * Down availability. The third is a per-device summary request for RAM, polling, protocol, ping,
 * packet loss and managed state. When a summary response carries error code 5004, the method stops
 * calling the summary endpoint for the remaining devices, leaves those columns blank, and derives
 * management status from the health status instead.
 */
package com.zoho.reports.connector.restapi.itom.opm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.opm.OPMModuleInfo;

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
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DevicesInventory extends OPMModuleInfo
{
    private static final Logger LOGGER = Logger.getLogger(DevicesInventory.class.getName());

    public DevicesInventory(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
    {
        super(conn, connModInfoDet, req);
    }

    @Override
    public boolean saveResponsesInFactory()
    {
        return false;
    }

    @Override
    public int writeDataToCSV(String modDir, int mode, long fromTime, RESTAPIDataFactory restapiDataFactory) throws Exception
    {
        Map<String, String> params = new HashMap<>();
        BufferedWriter fw = null;
        List<JSONObject> devicesList = (List<JSONObject>) restapiDataFactory.getObjFromFactory("DEVICES_LIST");
        try
        {
            // The file and its header row are written before the list is checked, so an empty
            // device list still leaves a header-only CSV.
            File file = ZDBFileUtil.createNewFile(modDir, "OPM Inventory" + System.currentTimeMillis() + ".csv");
            fw = new BufferedWriter(new FileWriter(file));
            CSVPrinter csvOut = new CSVPrinter(fw);
            csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);

            String[] headers = {"Device Name", "IP Address", "Display Name", "Type", "Category", "Vendor", "Interface Count", "SNMP Enabled?", "Ram Size (MB)", "Polling Interval (Mins)", "Availability Protocol", "Performance Protocol", "Ping Enabled?", "Packet Loss", "Availability", "Health Status", "Management Status", "Probe Name"};
            csvOut.println(headers);

            // Fetched once per run. The lookup below matches on the exact device name.
            List<String> downDevices = getDownDevicesList();
            boolean isCentral = false;
            if ((devicesList.size() > 0) && (devicesList.get(0) != null) && (devicesList.get(0).get("deviceName") != null))
            {
                for (JSONObject deviceObj : devicesList)
                {
                    String deviceName = deviceObj.get("deviceName").toString();

                    params.put("name", deviceName);

                    JSONObject data = new JSONObject();
                    // Once isCentral is set, data stays an empty JSONObject, so every summary
                    // field reads null and is blanked by the replace calls below.
                    if (!isCentral)
                    {
                        Object obj = getJsonResponse("/api/json/device/getDeviceSummary", params);
                        data = (JSONObject) obj;
                    }

                    // json-simple reads whole numbers as Long, so the code is compared with the
                    // Long literal 5004l; an Integer 5004 would not be equal. The device that
                    // receives this error still gets a row. Its summary columns come out blank
                    // and, since isCentral is now set, its management status is derived from the
                    // health status.
                    if ((data.get("error") != null) && (((JSONObject) data.get("error")).get("code").equals(5004l)))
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

                    csvOut.print(deviceName, true);
                    csvOut.print(deviceObj.get("ipaddress") + "", true);
                    csvOut.print(deviceObj.get("displayName") + "", true);
                    csvOut.print(deviceObj.get("type") + "", true);
                    csvOut.print(deviceObj.get("category") + "", true);
                    csvOut.print(deviceObj.get("vendorName") + "", true);
                    // Concatenation turns a missing value into the text null, and replace removes
                    // it to leave an empty cell.
                    csvOut.print((deviceObj.get("interfaceCount") + "").replace("null", ""));// Interface Count
                    csvOut.print(deviceObj.get("isSNMP") + "");
                    // A RAM size of NA is also blanked; for example, NA becomes an empty cell.
                    csvOut.print((data.get("ramSize") + "").replace("NA", "").replace("null", ""));
                    csvOut.print((data.get("pollPeriod") + "").replace("null", ""));
                    csvOut.print((data.get("pollUsing") + "").replace("null", ""), true);
                    csvOut.print((data.get("deviceProtocol") + "").replace("null", ""), true);
                    csvOut.print((data.get("isDevicePingable") + "").replace("null", ""));
                    csvOut.print((data.get("packetLoss") + "").replace("null", ""));
                    csvOut.print(availability, true);
                    String healthStatus = deviceObj.get("statusStr") + "";
                    csvOut.print(healthStatus, true);
                    if (isCentral)
                    {
                        csvOut.print(healthStatus.equals("Unknown") ? "UnManaged" : "Managed"); // No device summary on central OPM, so derive it from the health status
                    }
                    else
                    {
                        // true becomes Managed, false becomes UnManaged, and a missing value
                        // becomes an empty cell.
                        csvOut.print((data.get("managed") + "").replace("null", "").replaceAll("true", "Managed").replaceAll("false", "UnManaged"), true);
                    }
                    csvOut.print((deviceObj.get("probeName") + "").replace("null", ""));

                    csvOut.println();
                }
                fw.flush();
            }
            else
            {
                LOGGER.info("There are no devices for connector : " + getConnDBInfoId());
            }
        }
        catch (IOException e)
        {
            LOGGER.severe("Error in getting devices for opm : " + getConnDBInfoId());
            throw e;
        }
        finally
        {
            if (fw != null) fw.close();
        }
        return 0;
    }


    /**
     * Collects the names listed under DownDevices.Details in the down-devices response. If Details
     * is absent, the list is empty and every device is reported Up. If DownDevices itself is
     * absent, the lookup throws NullPointerException.
     */
    private List<String> getDownDevicesList() throws Exception
    {
        List<String> downDevicesList = new ArrayList<>();

        Map<String, String> params = new HashMap<>();
        Object obj = getJsonResponse("/api/json/discovery/getDownDevices", params);

        JSONArray array = (JSONArray) ((JSONObject) ((JSONObject) obj).get("DownDevices")).get("Details");
        if (array != null)
        {
            for (Object anArray : array)
            {
                JSONObject data = (JSONObject) anArray;
                downDevicesList.add(data.get("name") + "");
            }
        }
        return downDevicesList;
    }
}
