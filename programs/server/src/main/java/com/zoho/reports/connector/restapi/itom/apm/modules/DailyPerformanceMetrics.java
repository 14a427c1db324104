/*
 * Exports daily aggregated performance data for APM monitors into one CSV file. writeDataToCSV
 * reads the attribute lists and the monitor list that earlier steps placed in the data factory. It
 * merges default, custom and configuration-file attributes into one map from resource ID to
 * attribute IDs. It then sends one ShowPolledData request per resource and attribute pair. Each
 * archived point with both an average and a time becomes a row of average, minimum, maximum and
 * polled time. Nothing is kept in the factory, and the method returns 0 whenever it completes.
 */
package com.zoho.reports.connector.restapi.itom.apm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.apm.APMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DailyPerformanceMetrics extends APMModuleInfo
{

    private static final Logger LOGGER = Logger.getLogger(DailyPerformanceMetrics.class.getName());


    public DailyPerformanceMetrics(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception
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
        // The APM build number decides below whether the datafrequency parameter is sent.
        int apmBuildNumber = getConnDbInfo().getBuildNumber();
        // ATTLIST is cast to monitor type to attribute IDs, CUSTOMATTLIST to resource ID to
        // attribute IDs, and MONITORSLIST to monitor JSON objects. These casts are unchecked, so a
        // factory entry of another type fails only where it is used.
        Map<String, List<Long>> monTypeToAttList = (Map<String, List<Long>>) restapiDataFactory.getObjFromFactory("ATTLIST");
        Map<Long, List<Long>> resIdToAttList = (Map<Long, List<Long>>)restapiDataFactory.getObjFromFactory("CUSTOMATTLIST");
        List<JSONObject> monitorList = (List<JSONObject>) restapiDataFactory.getObjFromFactory("MONITORSLIST");

        // All three add steps write into this one map keyed by resource ID. The TreeMap keeps
        // resources in ascending ID order for the request loop.
        TreeMap<Long, List<Long>> monitorToAttributes = new TreeMap<Long, List<Long>>();
        addDefaultAttrToList(monitorToAttributes, monitorList, monTypeToAttList);
        addCustomAttrToList(monitorToAttributes, resIdToAttList);
        addAttrFromConfFile(monitorToAttributes, monTypeToAttList);
        TreeMap<Long, List<Long>> monitorsToFetch = getMonitorsToFetch(monitorToAttributes);
        writeDailyPerformanceMetricsToCsv(modDir, monitorsToFetch, apmBuildNumber);
        return 0;
    }

    private void writeDailyPerformanceMetricsToCsv(String directory, Map<Long, List<Long>> monitorsToFetch, int apmBuildNumber ) throws Exception
    {
        BufferedWriter fw = null;
        // Period 0 is sent on every request as a fixed value, not derived from the sync window.
        String syncPeriodParam ="0";
        try
        {
            // With an empty monitor map no file is created, and the method only logs.
            if (monitorsToFetch.size() > 0)
            {
                File file = ZDBFileUtil.createNewFile(directory, "APM Daily Performance Metrics" + System.currentTimeMillis() + ".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                csvOut.println(new String[]{
                    "Resource ID", "Attribute", "Average Value", "Minimum Value", "Maximum Value", "Polled Time"
                });
                for (Map.Entry<Long, List<Long>> monitor : monitorsToFetch.entrySet())
                {
                    String resourceId = String.valueOf(monitor.getKey());
                    List<Long> attributesArray = monitor.getValue();
                    // A resource mapped to null is treated as having no attributes and produces no
                    // request.
                    attributesArray = attributesArray == null ? new ArrayList<Long>() : attributesArray;
                    for (Long attributeObj : attributesArray)
                    {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("resourceid", resourceId);
                        params.put("type", "all");
                        String attributeID = attributeObj.toString();
                        params.put("attributeID", attributeID);
                        params.put("period", syncPeriodParam);
                        // Builds from 13000 up also get datafrequency, fixed at 1 by
                        // getSyncFrequency. Older builds receive only resourceid, type,
                        // attributeID and period. For example, build 12900 sends four parameters
                        // and build 13000 sends five.
                        if(apmBuildNumber >= 13000)
                        {
                            params.put("datafrequency", getSyncFrequency());
                        }
                        Object jsonObj = getJsonResponse("/AppManager/json/ShowPolledData", params);
                        // Only the first element of response.result is read. It supplies both the
                        // ArchiveData points and the attribute name written on every row for this
                        // pair.
                        JSONObject resJson = (JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) jsonObj).get("response")).get("result")).get(0);
                        JSONArray attributeDetailsArray = (JSONArray) resJson.get("ArchiveData");
                        String attName = String.valueOf(resJson.get("AttributeName"));
                        if (attributeDetailsArray != null && attributeDetailsArray.size() > 0)
                        {
                            for (Object anAttributeDetailsArray : attributeDetailsArray)
                            {
                                JSONObject data = (JSONObject) anAttributeDetailsArray;
                                Object avgValue = data.get("AvgValue");
                                Object time = data.get("DateTime");
                                // A point needs both AvgValue and DateTime to be written;
                                // otherwise it is logged and skipped. A missing MinValue or
                                // MaxValue is written as an empty cell rather than the text null.
                                if (avgValue != null && time != null)
                                {
                                    csvOut.print(resourceId, true);
                                    csvOut.print(attName, true);
                                    csvOut.print(String.valueOf(avgValue));
                                    Object minValue = data.get("MinValue");
                                    minValue = minValue == null ? "" : minValue;
                                    Object maxValue = data.get("MaxValue");
                                    maxValue = maxValue == null ? "" : maxValue;
                                    csvOut.print(String.valueOf(minValue));
                                    csvOut.print(String.valueOf(maxValue));
                                    // Unlike Alarms, which passes null, this call passes an
                                    // explicit date pattern to getDateString.
                                    csvOut.print(getDateString(String.valueOf(time), "MMM dd, yyyy hh:mm a"), true);
                                    csvOut.println();
                                }
                                else
                                {
                                    LOGGER.log(Level.SEVERE, "Attribute value " + String.valueOf(avgValue) + " for Connector : " + getConnDBInfoId() + ". Resource ID : " + resourceId + ". AttributeID " + attributeID);
                                }
                            }
                        }
                    }
                }
                fw.flush();
            }
            else
            {
                LOGGER.info("There are no monitors for connector : " + getConnDBInfoId() + ". Hence cannot get performance monitors");
            }
        }
        catch (IOException e)
        {
            // Only IOException is logged here before rethrowing. Other exceptions, such as a
            // failed cast on the response, propagate without this log line, while the finally
            // block still closes the file.
            LOGGER.severe("Error in getting performance monitors for apm : " + getConnDBInfoId());
            throw e;
        }
        finally
        {
            if (fw != null)
            {
                fw.close();
            }
        }
    }

    /**
     * Copies the entries into a list, sorts it by resource ID and rebuilds a TreeMap from it. The
     * result holds the same entries as the input in ascending key order. A null key would throw
     * NullPointerException in the comparator.
     */
    public TreeMap<Long, List<Long>> getMonitorsToFetch(Map<Long, List<Long>> monitorToAttributes)
    {
        TreeMap<Long, List<Long>> monitorsList = new TreeMap<Long, List<Long>>();
        List<Map.Entry<Long, List<Long>>> monitors = new ArrayList<Map.Entry<Long, List<Long>>>(monitorToAttributes.entrySet());
        Collections.sort(monitors, new Comparator<Map.Entry<Long, List<Long>>>() {
            @Override
            public int compare(Map.Entry<Long, List<Long>> o1, Map.Entry<Long, List<Long>> o2)
            {
                return (o1.getKey().compareTo(o2.getKey()));
            }
        });
        for (Map.Entry<Long, List<Long>> entry : monitors)
        {
            monitorsList.put(entry.getKey(), entry.getValue());
        }
        LOGGER.info("Getting performance metrics for resources");
        return monitorsList;
    }
    
    /**
     * Always 1. It is sent as datafrequency only for builds 13000 and above.
     */
    private String getSyncFrequency()
    {
        return "1";
    }
}
