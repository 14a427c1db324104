/*
 * Writes one snapshot row per business view into a new CSV file. It uses the BV_LIST entries
 * already held in the data factory rather than calling the API. Each row carries the view's
 * display name, device totals, error count, mapped health status, alarm count and a sync time.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONObject;

public class BVHistory extends OPMModuleInfo
{
    private static final Logger LOGGER = Logger.getLogger(Events.class.getName());

    public BVHistory(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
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

        // The list must already be in the factory under BV_LIST. A null list fails at size()
        // before any file is created.
        List<JSONObject> bvList = (List<JSONObject>) restapiDataFactory.getObjFromFactory("BV_LIST");
        // Taken once before the loop, so every row in this run shares the same sync time,
        // formatted in the JVM default time zone.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        try
        {
            // Only the first entry is checked for a displayName. An empty list logs a message and
            // creates no file.
            if ((bvList.size() > 0) && (bvList.get(0) != null) && (bvList.get(0).get("displayName") != null))
            {
                File file = ZDBFileUtil.createNewFile(modDir, "OPM Business View History" + System.currentTimeMillis() + ".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                csvOut.println(new String[]{"Business View Name", "Total Devices Count", "Error Devices Count", "Health Status", "Alarms Count", "Sync Time"});
                for (JSONObject bv : bvList)
                {
                    csvOut.print(bv.get("displayName") + "", true);
                    // Counts are written through string concatenation, so a missing count appears
                    // as the text null.
                    csvOut.print("" + bv.get("total"));
                    csvOut.print("" + bv.get("error"));
                    csvOut.print(getStatusFromCode(bv.get("status") + ""), true);
                    csvOut.print("" + bv.get("alarms"));
                    csvOut.print(timeStamp);
                    csvOut.println();
                }
                fw.flush();
            }
            else
            {
                LOGGER.info("There are no business views for connector : " + getConnDBInfoId());
            }
        }
        catch (IOException e)
        {
            LOGGER.severe("Error in getting business views of opm : " + getConnDBInfoId());
            throw e;
        }
        finally
        {
            if (fw != null) fw.close();
        }
        return 0;
    }
}
