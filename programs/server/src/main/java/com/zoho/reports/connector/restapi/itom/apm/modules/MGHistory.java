/*
 * Writes a snapshot CSV of monitor groups taken from the factory's "MGLIST" entry. Each row holds
 * the group ID and name, its critical, warning, clear, up, down and unknown counts, its health and
 * availability status, and one shared sync time. Nothing is queried here, and the writer is closed
 * in a finally block.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONObject;

public class MGHistory extends APMModuleInfo {
    private static final Logger LOGGER=Logger.getLogger(MGHistory.class.getName());
    public MGHistory(RESTAPIConnector conn,Object[] connModInfoDet,ZDBRequest req)throws Exception
    {
        super(conn,connModInfoDet,req);
    }

    @Override
    public boolean saveResponsesInFactory(){
        return false;
    }

    @Override
    public int writeDataToCSV(String modDir,int mode,long fromTime, RESTAPIDataFactory restapiDataFactory) throws Exception {
        BufferedWriter fw=null;
        List<JSONObject> mgList = (List<JSONObject>)restapiDataFactory.getObjFromFactory("MGLIST");
        // The timestamp is taken once, before the loop, in the JVM's default time zone. Every row
        // of this export therefore carries the same "Sync Time".
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        try{
            // An empty list, or a first entry without RESOURCEID, writes no file and returns 0
            // without logging anything.
            if(mgList.size()>0 && mgList.get(0)!=null && mgList.get(0).get("RESOURCEID")!=null)
            {
                File file = ZDBFileUtil.createNewFile(modDir, "APM Monitor Group History"+System.currentTimeMillis()+".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                String[] headers={"Group ID","Group Name","Devices in Critical State","Devices in Warning State","Devices in Clear","Devices Up","Devices Down","Availability Unknown Count",
                        "Health Unknown Count","Health Status","Availability Status","Sync Time"};
                csvOut.println(headers);
                // Entries are cast to JSONObject one by one, so any element of another type throws
                // ClassCastException mid-file.
                for (Object mg : mgList) {
                    JSONObject data = (JSONObject) mg;
                    String resId = String.valueOf(data.get("RESOURCEID"));
                    csvOut.print(resId);
                    csvOut.print(String.valueOf(data.get("DISPLAYNAME")),true);
                    // Counts are printed with String.valueOf, so a missing count appears as the
                    // text "null" rather than blank or zero.
                    csvOut.print(String.valueOf(data.get("CRITICALCOUNT")));
                    csvOut.print(String.valueOf(data.get("WARNINGCOUNT")));
                    csvOut.print(String.valueOf(data.get("CLEARCOUNT")));
                    csvOut.print(String.valueOf(data.get("UPCOUNT")));
                    csvOut.print(String.valueOf(data.get("DOWNCOUNT")));
                    csvOut.print(String.valueOf(data.get("AvailabilityUnknownCount")));
                    csvOut.print(String.valueOf(data.get("HealthUnknownCount")));
                    // Health text comes from the base class's getStatus, which is given both the
                    // severity and the group ID.
                    csvOut.print(this.getStatus(data.get("HEALTHSEVERITY"), resId));
                    // Only the substrings "up" and "down" are capitalised. For example, "down"
                    // becomes "Down", while any other value passes through as is, including "null"
                    // when the value is missing.
                    csvOut.print(String.valueOf(data.get("AVAILABILITYSTATUS")).replace("up","Up").replace("down","Down"));
                    csvOut.print(timeStamp, true);
                    csvOut.println();
                }
                fw.flush();
            }
        }
        catch(IOException e){
            // The stack trace is printed and the error logged with the connector ID, then the same
            // IOException is rethrown.
            e.printStackTrace();
            LOGGER.severe("Error in getting business views of apm : "+getConnDBInfoId());
            throw e;
        }
        finally {
            if(fw!=null){
                fw.close();
            }
        }
        return 0;
    }
}
