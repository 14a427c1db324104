/*
 * Writes the names of all business views held in the factory's BV_LIST into a one-column CSV file,
 * with one row per view under a single header. No API call is made, so the list must already be in
 * the factory.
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
import java.util.List;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONObject;

public class BusinessViews extends OPMModuleInfo
{
    private static final Logger LOGGER = Logger.getLogger(BusinessViews.class.getName());

    public BusinessViews(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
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

        List<JSONObject> bvList = (List<JSONObject>) restapiDataFactory.getObjFromFactory("BV_LIST");
        try
        {
            // Only the first entry is checked for a displayName. An empty list logs a message and
            // creates no file.
            if ((bvList.size() > 0) && (bvList.get(0) != null) && (bvList.get(0).get("displayName") != null))
            {
                File file = ZDBFileUtil.createNewFile(modDir, "OPM Business Views" + System.currentTimeMillis() + ".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                csvOut.println(new String[]{"Business View Name"});
                for (JSONObject bv : bvList)
                {
                    // A later entry without displayName is still written, as the text null,
                    // because concatenation turns a missing value into that string.
                    csvOut.println(new String[]{bv.get("displayName") + ""});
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
