/*
 * Builds a CSV that maps each business view to the devices in it. For every entry in the factory's
 * BV_LIST it derives the internal view name and asks the business-details endpoint for that view.
 * It then writes one row of display name and device name per device returned. Views that report an
 * API error or have no device details are logged and skipped, so one such view does not stop the
 * rest.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BVMapping extends OPMModuleInfo
{
    private static final Logger LOGGER = Logger.getLogger(BVMapping.class.getName());

    public BVMapping(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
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
        // One parameter map is shared by every request. Only bvName is set, and it is overwritten
        // for each view.
        Map<String, String> params = new HashMap<>();

        List<JSONObject> bvList = (List<JSONObject>) restapiDataFactory.getObjFromFactory("BV_LIST");
        try
        {
            if ((bvList.size() > 0) && (bvList.get(0) != null) && (bvList.get(0).get("displayName") != null))
            {
                File file = ZDBFileUtil.createNewFile(modDir, "OPM Business View to Device Mapping" + System.currentTimeMillis() + ".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);

                csvOut.println(new String[]{"Business View Name", "Device Name"});

                for (JSONObject bvObj : bvList)
                {

                    // The request name is the part before the first _bv; for example, Core_bv
                    // gives Core. A name without _bv is used whole. A missing name throws
                    // NullPointerException here, which propagates to the caller.
                    String bv = bvObj.get("name").toString().split("_bv")[0];
                    String bvDispName = bvObj.get("displayName") + "";
                    params.put("bvName", bv);

                    Object obj = getJsonResponse("/api/json/businessview/getBusinessDetailsView", params);

                    // Responses that are not JSON objects, including null, produce no rows and no
                    // log entry.
                    if ((obj != null) && (obj instanceof JSONObject))
                    {
                        JSONObject jsonObject = (JSONObject) obj;
                        if (jsonObject.get("error") != null)
                        {
                            JSONObject errObject = (JSONObject) jsonObject.get("error");
                            LOGGER.info("BV API Error ==> " + errObject.get("message"));
                            continue;
                        }
                        try
                        {
                            // A missing BusinessDetailsView or Details makes this line or the loop
                            // throw NullPointerException. The catch below treats that as a view
                            // with no mapped devices.
                            JSONArray array = (JSONArray) ((JSONObject) jsonObject.get("BusinessDetailsView")).get("Details");
                            for (Object anArray : array)
                            {
                                JSONObject data = (JSONObject) anArray;
                                csvOut.println(new String[]{bvDispName, data.get("name").toString()});
                            }
                        }
                        catch (NullPointerException e)
                        {
                            LOGGER.info("BV did not have any devices mapped, skipping : " + bv);
                        }
                    }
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
            throw new Exception("Error in getting mapping b/w businessviews and devices");
        }
        finally
        {
            if (fw != null) fw.close();
        }
        return 0;
    }
}
