/*
 * Exports pairs linking monitor groups to their members as a two-column CSV. It reads
 * AM_PARENTCHILDMAPPER directly through getQueryOutput, keeping only rows whose parent is an
 * AM_HOLISTICAPPLICATION entry. It does not read the data factory.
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
import java.util.List;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONObject;

public class MGMapping extends APMModuleInfo {
    private static final Logger LOGGER=Logger.getLogger(MGMapping.class.getName());
    public MGMapping(RESTAPIConnector conn,Object[] connModInfoDet,ZDBRequest req)throws Exception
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
        try{
            // The subquery limits parents to holistic-application IDs, so mappings under other
            // kinds of parent are left out.
            String query="select PARENTID,CHILDID from AM_PARENTCHILDMAPPER where PARENTID in (select HAID from AM_HOLISTICAPPLICATION)";
            List<JSONObject> result = getQueryOutput(query);
            LOGGER.info("Monitors group mapping Count : " +result.size());
            // With no rows, only an info line is logged, and no file is created.
            if(result.size()>0)
            {
                File file = ZDBFileUtil.createNewFile(modDir, "APM Monitor Group to Monitor Mapping"+System.currentTimeMillis()+".csv");
                fw = new BufferedWriter(new FileWriter(file));
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
                String[] headers={"Business View Name","Device Name"};
                csvOut.println(headers);
                for(JSONObject row : result) {
                    // The raw PARENTID and CHILDID values are written as they come from the query,
                    // one pair per line.
                    csvOut.print(String.valueOf(row.get("PARENTID")));
                    csvOut.print(String.valueOf(row.get("CHILDID")));
                    csvOut.println();
                }
                fw.flush();
            }
            else{
                LOGGER.info("There are no monitors groups for connector : "+getConnDBInfoId());
            }
        }
        catch(IOException e){
            // An IOException is replaced by a plain Exception that carries this fixed message. The
            // finally block still closes the writer.
            throw new Exception("Error in getting mapping b/w businessviews and devices");
        }
        finally {
            if(fw!=null){
                fw.close();
            }
        }
        return 0;
    }
}
