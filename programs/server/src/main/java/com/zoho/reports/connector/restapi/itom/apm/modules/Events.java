/*
 * Exports APM event history by querying the Event table directly rather than calling a JSON
 * endpoint. getEventRange first summarises events after the start time into rows of count, minimum
 * ID and maximum ID. writeDataToCSV then walks each row's ID span in batches sized by a global
 * setting and writes one CSV file per non-empty batch. Rows whose text is DISTR_DUMMY are excluded
 * both when ranges are computed and when rows are written. The method returns 0 whenever it
 * completes.
 */
package com.zoho.reports.connector.restapi.itom.apm.modules;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.apm.APMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONObject;

public class Events extends APMModuleInfo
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

        long fetchFromTime = (Long) restapiDataFactory.getObjFromFactory("INITIALSYNCFROMDATE");
        // A zero start time falls back to INITIALSYNCFROMDATE from the data factory. That value is
        // unboxed, so a missing entry fails with NullPointerException.
        fromTime = fromTime == 0l ? fetchFromTime : fromTime;
        // Batch size comes from apm.event.batch.size, with a default of 10000. A non-numeric
        // setting fails here with NumberFormatException.
        long step = Long.parseLong(ZDBGlobalSettings.get("apm.event.batch.size", "10000"));

        List<Long[]> eventProps = getEventRange(fromTime);

        for(Long[] probe : eventProps)
        {
            // Rows from getEventRange with missing values are empty arrays, so only complete rows
            // of count, minimum and maximum are processed.
            if(probe.length==3)
            {
                try
                {
                    // Each batch covers IDs from fromId up to but not including fromId plus step.
                    // For example, with minimum 5, maximum 25000 and step 10000, the batches are
                    // [5,10005), [10005,20005) and [20005,30005). The loop stops once fromId
                    // passes the maximum.
                    for(long fromId = probe[1]; fromId <= probe[2]; fromId += step)
                    {
                        long toId = fromId + step;
                        String[] headers =
                        {
                            "Event ID", "Resource ID", "Attribute", "Severity", "Event Generation Time", "Message", "Event Type"
                        };
                        // Message text is cut inside the SQL substring call to the number of
                        // characters in apm.events.text.length.limit, 300 by default.
                        String msgLimit = ZDBGlobalSettings.get("apm.events.text.length.limit", "300");
                        // The join matches Event.CATEGORY to the attribute ID cast to VARCHAR, so
                        // events whose category names no attribute are not returned. Results come
                        // ordered by ID.
                        String query = "Select ID as ID , Severity as SEVERITY, TTIME as TTIME , SOURCE as SOURCE , Groupname as GROUPNAME, OwnerName as OWNERNAME, " + "AM_ATTRIBUTES.Attribute as ATTRIBUTE, substring(TEXT,1,"+ msgLimit +") as TEXT From Event join AM_Attributes on " + "(Event.CATEGORY=CAST(AM_Attributes.ATTRIBUTEID as VARCHAR))  where ID >= " + (fromId)+ " and ID < " + (toId) + " ORDER BY ID";
                        List<JSONObject> array = getQueryOutput(query);
                        // A new file is created for each batch whose first row has an ID, so one
                        // sync can produce several CSV files. Empty batches only log.
                        if (array.size() > 0 && array.get(0) != null && array.get(0).get("ID") != null)
                        {
                            File file = ZDBFileUtil.createNewFile(modDir, "APM Alarm History" + System.currentTimeMillis() + ".csv");
                            fw = new BufferedWriter(new FileWriter(file));
                            CSVPrinter csvOut = new CSVPrinter(fw);
                            csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                            csvOut.println(headers);

                            for (Object anArray : array)
                            {
                                JSONObject data = (JSONObject) anArray;
                                if(data.get("ID")!=null&&!String.valueOf(data.get("TEXT")).equals("DISTR_DUMMY"))
                                {
                                    String eventID = String.valueOf(data.get("ID"));
                                    csvOut.print(eventID);
                                    csvOut.print(String.valueOf(data.get("SOURCE")));
                                    csvOut.print(String.valueOf(data.get("ATTRIBUTE")), true);
                                    // getStatus turns the severity into a status text and also
                                    // receives the event ID. The last column carries GROUPNAME
                                    // under the Event Type header.
                                    csvOut.print(getStatus(data.get("SEVERITY"), eventID), true);
                                    csvOut.print(getDateString(String.valueOf(data.get("TTIME")), null));
                                    csvOut.print(convertHtmlToText(String.valueOf(data.get("TEXT"))));
                                    csvOut.print(String.valueOf(data.get("GROUPNAME")));
                                    csvOut.println();
                                }
                            }
                            fw.flush();
                            fw.close();
                        }
                        else
                        {
                            LOGGER.info("No events to fetch in this sync period for connector : " + getConnDBInfoId());
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.severe(e.toString());
                    e.printStackTrace();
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
            else
            {
                LOGGER.info("No events to fetch in this sync period for connector : " + getConnDBInfoId());
            }
        }
        return 0;
    }

    private List<Long[]> getEventRange(long fromTime) throws Exception
    {
        // Grouping by ID divided by 10000000 yields one row per block of IDs. Each row holds the
        // count and the lowest and highest qualifying ID in that block. Only events with TTIME
        // after fromTime are counted.
        String query = "Select count(*) as COUNT, MIN(ID) as MINID, MAX(ID) as MAXID from Event where TEXT != 'DISTR_DUMMY' and TTIME > "+fromTime+" group by id/10000000";
        List<JSONObject> result = getQueryOutput(query);

        List<Long[]> eventRanges = new ArrayList<Long[]>();

        for(JSONObject row : result)
        {
            Long[] rowValues;
            try
            {
                // A missing COUNT, MINID or MAXID throws NullPointerException on toString. Values
                // are parsed from their text form, so any numeric result type becomes Long.
                String count = row.get("COUNT").toString();
                String minId = row.get("MINID").toString();
                String maxId = row.get("MAXID").toString();
                rowValues= new Long[]{Long.parseLong(count),Long.parseLong(minId),Long.parseLong(maxId)};
            }
            catch(NullPointerException e)
            {
                // a range row with missing values is kept as an empty entry
                rowValues = new Long[]{};
            }
            eventRanges.add(rowValues);
        }
        return eventRanges;
    }
}
