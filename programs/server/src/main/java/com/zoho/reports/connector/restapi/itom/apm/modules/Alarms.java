/*
 * Exports APM alarms for a connector into one CSV file per sync. It calls the ListAlarms JSON
 * endpoint, optionally limited by the given start time, and writes one row per alarm with
 * resource, status, message, technician, generation time and attribute. Responses are not kept in
 * the shared data factory. The return value is 2 when the module was skipped and 0 otherwise, and
 * resetModule clears the stored last fetch time.
 */
package com.zoho.reports.connector.restapi.itom.apm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.apm.APMModuleInfo;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Alarms extends APMModuleInfo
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

        Map<String, String> params = new HashMap<String, String>();
        // A zero start time means no lower bound: the time parameter is left out, so the endpoint
        // receives only type=all.
        if (fromTime != 0l)
        {
            params.put("time", String.valueOf(fromTime));
        }

        try
        {
            String[] headers =
            {
                "Resource ID", "Status", "Message", "Technician", "Alarm Generation Time", "Attribute ID"
            };

            params.put("type", "all");
            Object obj = getJsonResponse("/AppManager/json/ListAlarms", params);
            String responseCode = String.valueOf(((JSONObject) obj).get("response-code"));

            // Response code 4512 makes the module return 2 without reading the result or creating
            // a file. Any other code falls through to parse response.result.
            if (responseCode.equals("4512"))
            {
                LOGGER.info("Data fetching for Alarms module skipped for connector : " + getConnDBInfoId());
                return 2;
            }
            JSONArray array = (JSONArray) ((JSONObject) ((JSONObject) obj).get("response")).get("result");

            // A file is created only when the first result has a RESOURCEID. An empty array, or
            // one whose first element lacks that key, just logs and still returns 0.
            if (array.size() > 0 && array.get(0) != null && ((JSONObject) array.get(0)).get("RESOURCEID") != null)
            {
                File file = ZDBFileUtil.createNewFile(modDir, "APM Alarms" + System.currentTimeMillis() + ".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                csvOut.println(headers);

                for (Object anArray : array)
                {
                    JSONObject data = (JSONObject) anArray;
                    csvOut.print(String.valueOf(data.get("RESOURCEID")));
                    // Status gets its first letter upper-cased and the message has HTML converted
                    // to text. Missing keys come out as the string "null" through String.valueOf.
                    csvOut.print(ITOMIntegUtil.firstLettertoUpperCase(String.valueOf(data.get("STATUS"))), true);
                    csvOut.print(convertHtmlToText(String.valueOf(data.get("MESSAGE"))), true);
                    csvOut.print(String.valueOf(data.get("TECHNICIAN")), true);
                    String alarmGenTime = String.valueOf(data.get("MODTIME"));
                    csvOut.print(getDateString(alarmGenTime, null), true);
                    csvOut.print(String.valueOf(data.get("ATTRIBUTEID")), true);
                    csvOut.println();
                }
                fw.flush();
            }
            else
            {
                LOGGER.info("No alarms to fetch in this sync period for connector : " + getConnDBInfoId());
            }
        }
        catch (Exception e)
        {
            LOGGER.severe("Error in parsing alarms for APM :" + getConnDBInfoId());
            throw e;
        }
        finally
        {
            // Closing in finally releases the file even when a row fails and the exception is
            // rethrown.
            if (fw != null)
            {
                fw.close();
            }
        }
        return 0;
    }

    public void resetModule() throws Exception
    {
        // Sets the module's stored last fetch time to zero in a new transaction, apart from any
        // transaction the caller holds.
        ConnectorUtil.updConnModLastFetchTimeInNewTxn(getModuleInfoId(), 0l);
    }

}
