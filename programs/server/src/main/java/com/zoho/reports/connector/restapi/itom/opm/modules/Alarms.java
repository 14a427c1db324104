/*
 * Exports alarms from the OPM server to CSV. It asks the base class for a list of date-range
 * parameter maps for the alarm list endpoint, calls that endpoint once per range, and writes each
 * non-empty result to its own timestamped CSV file under modDir. A JSON object in place of the
 * expected array ends the whole run early with 0.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Alarms extends OPMModuleInfo
{
    private static final Logger LOGGER = Logger.getLogger(Alarms.class.getName());

    public Alarms(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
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
        BufferedWriter fw = null;
        Map<String, String> params = new HashMap<>();
        List<HashMap<String, String>> startEndDatesforAPI = getStartEndDateParamsforAPIs(mode, fromTime, restapiDataFactory, "/api/json/alarm/listAlarms");
        try
        {
            String[] headers = {"Device Name", "Status", "Message", "Category", "Technician", "Alarm Generation Time", "Entity"};

            for (HashMap<String, String> startEndDates : startEndDatesforAPI)
            {
                // The same map is reused across ranges. putAll overwrites the keys the current
                // range supplies, and any key supplied only by an earlier range stays in the
                // request.
                params.putAll(startEndDates);
                Object obj = getJsonResponse("/api/json/alarm/listAlarms", params);
                // A JSON object instead of an array is taken as a message from the server. It is
                // logged and the method returns at once, which skips the remaining ranges but
                // keeps any files already written.
                if (obj instanceof JSONObject)
                {
                    LOGGER.info(getConnDBInfoId() + "==>" + ((JSONObject) obj).get("message"));
                    return 0;
                }

                JSONArray array = (JSONArray) obj;
                // Only the first element is checked for a deviceName. An empty array, or one whose
                // first entry lacks it, writes no file for this range.
                if ((array.size() > 0) && (array.get(0) != null) && (((JSONObject) array.get(0)).get("deviceName") != null))
                {
                    File file = ZDBFileUtil.createNewFile(modDir, "OPM Alarms" + System.currentTimeMillis() + ".csv");
                    fw = new BufferedWriter(new FileWriter(file));
                    CSVPrinter csvOut = new CSVPrinter(fw);
                    csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                    csvOut.println(headers);
                    for (Object anArray : array)
                    {
                        JSONObject data = (JSONObject) anArray;
                        csvOut.print(data.get("deviceName") + "", true);
                        csvOut.print(getStatusFromCode(data.get("status")) + "", true);
                        // Concatenating with an empty string turns a missing field into the text
                        // null. NUL characters are stripped from the message before it reaches the
                        // CSV.
                        csvOut.print((data.get("message") + "").replaceAll("\0", ""), true);
                        csvOut.print(data.get("category") + "", true);
                        // Unacknowledged alarms show as None; for example, who =
                        // webclient.alert.unack becomes None.
                        csvOut.print((data.get("who") + "").replace("Unacknowledge", "None").replace("webclient.alert.unack", "None"), true);
                        // modTimeLong is epoch milliseconds. If it is missing, the text null fails
                        // Long.parseLong with NumberFormatException, which the catch below logs
                        // and rethrows. Formatting uses the JVM default time zone.
                        Long alarmGenTime = Long.parseLong(data.get("modTimeLong") + "");
                        String zropTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(alarmGenTime));
                        csvOut.print(zropTimeFormat, true);
                        csvOut.print(data.get("entity") + "", true);
                        csvOut.println();
                    }
                    fw.flush();
                    fw.close();
                    // Clearing the reference keeps the finally block from closing this writer a
                    // second time. Only a writer left open by an exception is closed there.
                    fw = null;
                }
                else
                {
                    LOGGER.info("There are no alarms for connector " + getConnDBInfoId());
                }
            }
            return 0;
        }
        catch (Exception e)
        {
            LOGGER.severe("Error in parsing alarms for OPM :" + getConnDBInfoId());
            throw e;
        }
        finally
        {
            if (fw != null) fw.close();
        }
    }
}
