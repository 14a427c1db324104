package com.zoho.reports.connector.opm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.connector.opm.OPMConnector;
import com.zoho.reports.connector.opm.OPMDataFactory;
import com.zoho.reports.connector.opm.OPMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Events extends OPMModuleInfo {

    private static final Logger LOGGER = Logger.getLogger(Events.class.getName());

    public Events(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req, String moduleIdentifier) throws Exception {
        super(conn, connModInfoDet, req, moduleIdentifier);
    }

    @Override
    public int writeDataToCSV(String modDir, int mode, long fromTime, OPMDataFactory opmDataFactory) throws Exception {
        File file = ZDBFileUtil.createNewFile(modDir, getModuleString() + System.currentTimeMillis() + ".csv");
        Map<String, String> params = new HashMap<>();
        String format = getOPMCommonTimeFormat(opmDataFactory);
        if (format.equals("null")) {
            throw new Exception("Error getting date format from OPM : " + getConnDBInfoId());
        }
        try (BufferedWriter fw = new BufferedWriter(new FileWriter(file));) {
            Object obj = getAPIResponse("/api/json/events/listEvents", params, true);
            if (obj instanceof JSONObject) {
                LOGGER.info(getConnDBInfoId() + "==>" + ((JSONObject) obj).get("message"));
                return 2;
            }
            JSONArray array = (JSONArray) obj;
            if (array.size() > 0 && array.get(0) != null && ((JSONObject) array.get(0)).get("id") != null) {
                CSVPrinter csvOut = new CSVPrinter(fw);
                csvOut.println(getCSVHeaders());
                String dateFormat = getCSVDateFormat("Event Generation Time");
                int buildNumber = getConnDbInfo().getBuildNumber();
                for (Object anArray : array) {
                    String timeStamp;
                    JSONObject data = (JSONObject) anArray;
                    csvOut.print(String.valueOf(data.get("id")));
                    csvOut.print(String.valueOf(data.get("source")), true);
                    csvOut.print(String.valueOf(data.get("text")).replaceAll("\u0000", ""), true);
                    csvOut.print(String.valueOf(data.get("category")), true);
                    csvOut.print(String.valueOf(data.get("severity")), true);
                    if (buildNumber >= 12000) {
                        Date date = new Date(Long.parseLong(String.valueOf(data.get("modTimeLong"))));
                        timeStamp = new SimpleDateFormat(dateFormat).format(date);
                    } else {
                        timeStamp = getDateString(String.valueOf(data.get("time")), format, dateFormat);
                    }
                    csvOut.print(timeStamp, true);
                    csvOut.println();
                }
            } else {
                LOGGER.info("There are no events for opm connector \"" + getConnDBInfoId() + "\" in this sync period");
            }
        } catch (Exception e) {
            LOGGER.severe("Error in getting events for opm : " + getConnDBInfoId());
            LOGGER.log(Level.SEVERE, "Error trace: ", e);
            throw e;
        }
        return 0;
    }

}
