package com.zoho.reports.connector.opm.modules;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.connector.opm.OPMConnector;
import com.zoho.reports.connector.opm.OPMDataFactory;
import com.zoho.reports.connector.opm.OPMModuleInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import za.org.apache.commons.csv.CSVPrinter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Alarms extends OPMModuleInfo {
    private static final Logger LOGGER = Logger.getLogger(Alarms.class.getName());

    public Alarms(OPMConnector conn, Object[] connModInfoDet, ZDBRequest req, String moduleIdentifier) throws Exception {
        super(conn, connModInfoDet, req, moduleIdentifier);
    }

    @Override
    public int writeDataToCSV(String modDir, int mode, long fromTime, OPMDataFactory opmDataFactory) throws Exception {
        File file = ZDBFileUtil.createNewFile(modDir, getModuleString() + System.currentTimeMillis() + ".csv");
        Map<String, String> params = new HashMap<>();
        List<HashMap<String, String>> startEndDatesforAPI = getStartEndDateParamsforAPIs(mode, fromTime, opmDataFactory, "/api/json/alarm/listAlarms");

        try (BufferedWriter fw = new BufferedWriter(new FileWriter(file))) {
            CSVPrinter csvOut = new CSVPrinter(fw);
            csvOut.println(getCSVHeaders());
            String dateFormat = getCSVDateFormat("Alarm Generation Time");
            String opmDateFormat = getOPMCommonTimeFormat(opmDataFactory);
            String rowsLimit = ZDBGeneralUtil.getPropFromConfiguration("conn.opm.api.listalarms.rows", "1000");
            params.put("isFluidic", "true");
            for (HashMap<String, String> startEndDates : startEndDatesforAPI) {
                params.putAll(startEndDates);
                int totalPages = 1;
                params.put("rows", rowsLimit);
                for (int i = 1; i <= totalPages; i++) {
                    params.put("page", i + "");
                    Object obj = getAPIResponse("/api/json/alarm/listAlarms", params, true);
                    JSONObject jsonObject = (JSONObject) obj;
                    JSONArray array = (JSONArray) jsonObject.get("List");
                    if (array != null && !array.isEmpty()) {
                        if (i == 1) {
                            totalPages = Integer.parseInt(String.valueOf(jsonObject.get("total")));
                        }

                        for (Object eachObj : array) {
                            JSONObject data = (JSONObject) eachObj;
                            csvOut.print(String.valueOf(data.get("deviceName")), true);
                            csvOut.print(String.valueOf(getStatusFromCode(data.get("statusNum"))), true);
                            csvOut.print(String.valueOf(data.get("message")).replaceAll("\u0000", ""), true);
                            csvOut.print(String.valueOf(data.get("category")), true);
                            csvOut.print(String.valueOf(data.get("who")).replace("Unacknowledge", "None").replace("webclient.alert.unack", "None"), true);
                            csvOut.print(getDateString(String.valueOf(data.get("modTime")), opmDateFormat, dateFormat), true);
                            csvOut.print(String.valueOf(data.get("entity")), true);
                            csvOut.println();
                        }
                    } else {
                        LOGGER.info("There are no alarms for connector " + getConnDBInfoId());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Error in parsing alarms for OPM :" + getConnDBInfoId());
            throw e;
        }
        return 0;
    }
}
