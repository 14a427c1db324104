/*
 * Builds the APM inventory CSV, one row per monitor. Monitors come from the factory's
 * "MONITORSLIST" entry, and the probe map comes from its "PROBERENGE" entry. Before the row loop,
 * one database query builds a lookup from resource ID to sub category and category. For each
 * monitor, the code prints the raw fields, then the looked-up categories, the normalised
 * management and availability text, the health status from the base class, and the probe name
 * derived from the resource ID. The writer is closed in a finally block, so the file handle is
 * released even when writing fails part way.
 */
package com.zoho.reports.connector.restapi.itom.apm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.apm.APMModuleInfo;
import com.zoho.reports.connector.restapi.itom.common.ITOMIntegUtil;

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
import org.json.simple.JSONObject;

public class Inventory extends APMModuleInfo {
    private static final Logger LOGGER=Logger.getLogger(Inventory.class.getName());
    public Inventory(RESTAPIConnector conn,Object[] connModInfoDet,ZDBRequest req)throws Exception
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
        List<JSONObject> monitorList=(List<JSONObject>)restapiDataFactory.getObjFromFactory("MONITORSLIST");
        Map<Long, String> probeRange = (Map<Long, String>) restapiDataFactory.getObjFromFactory("PROBERENGE");
        try{
            // Only the first element is checked for a RESOURCEID. An empty list, or a first entry
            // without one, writes no file and only logs the connector ID.
            if(monitorList.size()>0 && monitorList.get(0)!=null && monitorList.get(0).get("RESOURCEID")!=null)
            {
                File file = ZDBFileUtil.createNewFile(modDir, "APM Inventory"+System.currentTimeMillis()+".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                String[] headers={"Resource ID","Monitor Name","Description","Type","IP Address","Device Name","Monitoring Port","Sub Category","Category","Management Status","Availability Status","Health Status","Probe Name"};
                csvOut.println(headers);
                // The query runs once per export, not once per monitor. Its keys are
                // String.valueOf of the database RESOURCEID, so they must match the string form of
                // the monitor's RESOURCEID for the lookup to hit.
                Map<String, List<String>> subGroupMap=getApmMonitorSubGroup();
                for(JSONObject data:monitorList){
                    String resourceid=String.valueOf(data.get("RESOURCEID"));
                    csvOut.print(resourceid);
                    csvOut.print(String.valueOf(data.get("RESOURCENAME")),true);
                    csvOut.print(String.valueOf(data.get("DESCRIPTION")),true);
                    csvOut.print(String.valueOf(data.get("TYPE")),true);
                    csvOut.print(String.valueOf(data.get("HOSTIP")),true);
                    csvOut.print(String.valueOf(data.get("DISPLAYNAME")),true);
                    // String.valueOf turns a missing port into the text "null", and the replace
                    // blanks it. The replace works on any substring, not only on the whole value.
                    csvOut.print(String.valueOf(data.get("Port")).replace("null",""),true);
                    // Index 0 holds SUBGROUP and index 1 holds DESCRIPTION, matching the "Sub
                    // Category" and "Category" headers. With no mapping, both columns become
                    // "Unknown".
                    if(subGroupMap.get(resourceid)!=null){
                        csvOut.print(subGroupMap.get(resourceid).get(0),true);
                        csvOut.print(subGroupMap.get(resourceid).get(1),true);
                    }
                    else{
                        csvOut.print("Unknown",true);
                        csvOut.print("Unknown",true);
                    }
                    // Example: Boolean true becomes "true" and then "Managed". A missing value
                    // becomes "null" and then "Unknown". Replacing "true" first cannot disturb the
                    // later replacements, because neither "UnManaged" nor "Unknown" contains a
                    // search word.
                    csvOut.print(String.valueOf(data.get("Managed")).replace("true","Managed").replace("false","UnManaged").replace("null","Unknown"),true);
                    // A missing availability becomes "Unknown" before the first-letter helper
                    // runs, so this column is never left as the text "null".
                    csvOut.print(ITOMIntegUtil.firstLettertoUpperCase(String.valueOf(data.get("AVAILABILITYSTATUS")).replace("null","Unknown")),true);
                    csvOut.print(this.getStatus(data.get("HEALTHSEVERITY"), resourceid),true);
                    // Long.parseLong throws NumberFormatException for a non-numeric ID. That
                    // exception is not an IOException, so it skips the catch below and propagates
                    // after the finally closes the file.
                    csvOut.print(this.getProbeName(Long.valueOf(Long.parseLong(resourceid)), probeRange));
                    csvOut.println();
                }
                fw.flush();
            }
            else{
                LOGGER.info("There are no monitors for connector : "+getConnDBInfoId());
            }
        }
        catch(IOException e){
            // The IOException is logged with the connector ID and rethrown unchanged to the
            // caller.
            LOGGER.severe("Error in getting devices for apm : "+getConnDBInfoId());
            throw e;
        }
        finally {
            if(fw!=null){
                fw.close();
            }
        }
        return 0;
    }

    /**
     * Joins each managed object to its resource type and then to the group description, giving one
     * [SUBGROUP, DESCRIPTION] pair per resource. If a resource ID appears in several rows, the
     * last row read wins.
     */
    private Map<String,List<String>> getApmMonitorSubGroup() throws Exception{
        String query = "Select RESOURCEID \"RESOURCEID\", SUBGROUP \"SUBGROUP\", rg.DESCRIPTION \"DESCRIPTION\"  from AM_ManagedObject mo JOIN AM_ManagedResourceType rt on (mo.TYPE=rt.RESOURCETYPE) JOIN AM_RESOURCEGROUP_DESCRIPTION rg on (rt.RESOURCEGROUP = rg.RESOURCEGROUP)";
        List<JSONObject> result = getQueryOutput(query);
        Map<String,List<String>> subGroupMap=new HashMap<>();
        for(JSONObject row : result){
            List<String> columnsList=new ArrayList<>();
            columnsList.add(String.valueOf(row.get("SUBGROUP")));
            columnsList.add(String.valueOf(row.get("DESCRIPTION")));
            subGroupMap.put(String.valueOf(row.get("RESOURCEID")),columnsList);
        }
        return subGroupMap;
    }
    /**
     * Returns "" when no probe ranges are known. Otherwise it rounds the ID down to a multiple of
     * 10,000,000 and looks that up. For example, 20000123 becomes 20000000. An ID with no matching
     * entry is labelled "Admin Server".
     */
    private String getProbeName(Long resourceid, Map<Long, String> probeRange) {
        if(probeRange.size()>0){
            // probe ranges are keyed by the start of the resource ID block
            Long allotedRange=resourceid - resourceid % 10000000L;
            String probeName = probeRange.get(allotedRange);
            return probeName==null ? "Admin Server" : probeName;
        }
        return "";
    }
}
