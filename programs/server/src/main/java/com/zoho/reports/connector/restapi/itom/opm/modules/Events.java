/*
 * Exports the event list from the OPM server into a single CSV named as alarm history. It first
 * requires the server's common time format, then makes one listEvents request with no parameters
 * and writes one row per event. On servers whose build number is 12000 or above, the event time
 * comes from modTimeLong. Below that, it comes from the time string passed to getDateString with
 * the server's format.
 */
package com.zoho.reports.connector.restapi.itom.opm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.opm.OPMDBInfo;
import com.zoho.reports.connector.restapi.itom.opm.OPMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Events extends OPMModuleInfo
{
    private static final Logger LOGGER = Logger.getLogger(Events.class.getName());

    public Events(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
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
        String format = getOPMCommonTimeFormat();
        // The format is compared with the text null, so a format that came back as that string
        // stops the run before any request is made or any file is created.
        if (format.equals("null"))
        {
            throw new Exception("Error getting date format from OPM : " + getConnDBInfoId());
        }
        String[] headers = {"Event ID", "Device Name", "Message", "Category", "Severity", "Event Generation Time"};
        try
        {
            Object obj = getJsonResponse("/api/json/events/listEvents", params);
            if (obj instanceof JSONObject)
            {
                LOGGER.info(getConnDBInfoId() + "==>" + ((JSONObject) obj).get("message"));
                // A JSON object instead of an array is logged as a server message, and the method
                // returns 2 rather than the 0 returned after a normal run or an empty result.
                return 2;
            }

            JSONArray array = (JSONArray) obj;
            // Only the first element is checked for an id. An empty array logs a message and
            // creates no file.
            if ((array.size() > 0) && (array.get(0) != null) && (((JSONObject) array.get(0)).get("id") != null))
            {
                File file = ZDBFileUtil.createNewFile(modDir, "OPM Alarm History" + System.currentTimeMillis() + ".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);

                csvOut.println(headers);
                // Read once before the loop, since every row uses the same choice of time source.
                int buildNumber = ((OPMDBInfo) connInfo.dbInfo).getBuildNumber();

                for (Object anArray : array)
                {
                    JSONObject data = (JSONObject) anArray;
                    csvOut.print(data.get("id") + "");
                    csvOut.print(data.get("source") + "", true);
                    csvOut.print((data.get("text") + "").replaceAll("\0", ""), true);
                    csvOut.print(data.get("category") + "", true);
                    csvOut.print(data.get("severity") + "", true);
                    String timeStamp;
                    // modTimeLong is epoch milliseconds, formatted in the JVM default time zone.
                    // Below the threshold, the time string is passed to getDateString with the
                    // format fetched above.
                    if (buildNumber >= 12000)
                    {
                        Date date = new Date(Long.parseLong(data.get("modTimeLong") + ""));
                        timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    }
                    else
                    {
                        timeStamp = getDateString(data.get("time") + "", format);
                    }
                    csvOut.print(timeStamp, true);
                    csvOut.println();
                }
                fw.flush();
            }
            else
            {
                LOGGER.info("There are no events for opm connector \"" + connInfo.dbInfo.getConnectorDBInfoId() + "\" in this sync period");
            }
        }
        catch (Exception e)
        {
            LOGGER.severe("Error in getting events for opm : " + connInfo.dbInfo.connectorDBInfoId);
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (fw != null) fw.close();
        }
        return 0;
    }
}
