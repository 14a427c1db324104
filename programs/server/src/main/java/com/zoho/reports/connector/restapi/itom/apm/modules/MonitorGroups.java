/*
 * Writes the monitor-groups CSV: name, ID, description, probe, kind and group type. Group rows
 * come from a join of managed objects and holistic applications, run through the APM connector.
 * The probe column uses the factory's "PROBERENGE" map, rounding each group ID down to its block
 * of 10,000,000.
 */
package com.zoho.reports.connector.restapi.itom.apm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.restapi.RESTAPIConnector;
import com.zoho.reports.connector.restapi.RESTAPIDataFactory;
import com.zoho.reports.connector.restapi.itom.apm.APMConnector;
import com.zoho.reports.connector.restapi.itom.apm.APMConstants;
import com.zoho.reports.connector.restapi.itom.apm.APMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONObject;

public class MonitorGroups extends APMModuleInfo {

    private static final Logger LOGGER=Logger.getLogger(MonitorGroups.class.getName());
    public MonitorGroups(RESTAPIConnector conn,Object[] connModInfoDet,ZDBRequest req)throws Exception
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
        // This probe map is read before the try block. It is used for every row, so it must be
        // present whenever the query returns rows.
        Map<Long, String> probeRange = (Map<Long, String>) restapiDataFactory.getObjFromFactory("PROBERENGE");
        try{
            String query="select AM_ManagedObject.resourcename as \"GROUPNAME\", am_managedobject.resourceid as \"GROUPID\", " +
                    "am_managedobject.description as \"DESCRIPTION\", AM_HOLISTICAPPLICATION.type as \"TYPE\", am_holisticapplication.grouptype as \"GROUPTYPE\" " +
                    "from am_managedobject, am_holisticapplication " +
                    "where am_holisticapplication.haid=am_managedobject.resourceid";
            // connInfo is cast to APMConnector, so this module works only with that connector
            // type. Any other type throws ClassCastException here.
            List<JSONObject> result = ((APMConnector)connInfo).getAPMQueryOutput(query,null);
            LOGGER.info("Monitors group Count : " +result.size());
            if(result.size()>0) {
                File file = ZDBFileUtil.createNewFile(modDir, "APM Monitor Groups" + System.currentTimeMillis() + ".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                String[] headers = {"Group Name", "Group ID", "Description", "Probe Name", "Type", "Group Type"};
                csvOut.println(headers);
                for (JSONObject row : result) {
                    csvOut.print(String.valueOf(row.get("GROUPNAME")));
                    String resourceid = String.valueOf(row.get("GROUPID"));
                    // Only a TYPE of exactly "0" means a top-level "Monitor Group". Every other
                    // value, including a missing one (which becomes "null"), is labelled "Sub
                    // Group".
                    String type = String.valueOf(row.get("TYPE")).equals("0") ? "Monitor Group" : "Sub Group";
                    String groupType=String.valueOf(row.get("GROUPTYPE"));
                    // Group-type codes are translated through APM_MONITOR_GROUP_TYPES, and an
                    // unmapped code writes an empty cell.
                    String groupTypeVal = APMConstants.APM_MONITOR_GROUP_TYPES.get(groupType) != null ? APMConstants.APM_MONITOR_GROUP_TYPES.get(groupType) : "";
                    csvOut.print(resourceid);
                    csvOut.print(String.valueOf(row.get("DESCRIPTION")));
                    // A non-numeric GROUPID throws NumberFormatException, which passes the
                    // IOException handler and propagates.
                    csvOut.print(this.getProbeName(Long.valueOf(Long.parseLong(resourceid)), probeRange));
                    csvOut.print(type);
                    csvOut.print(groupTypeVal);
                    csvOut.println();
                }
                fw.flush();
            }
            else{
                LOGGER.info("There are no monitor groups for connector : "+getConnDBInfoId());
            }
        }
        catch(IOException e){
            e.printStackTrace();
            // The IOException's stack trace is printed, then a plain Exception with a fixed
            // message is thrown.
            throw new Exception("Error in getting monitor group details");
        }
        finally {
            if(fw!=null){
                fw.close();
            }
        }
        return 0;
    }

    /**
     * Example: ID 30004567 rounds to 30000000. A missing map entry yields "Admin Server", and an
     * empty map yields "".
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
