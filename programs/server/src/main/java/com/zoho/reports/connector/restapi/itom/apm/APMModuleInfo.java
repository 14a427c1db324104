package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.restapi.RESTAPIConnModule;
import com.zoho.reports.connector.restapi.RESTAPIConnector;

import java.io.File;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class APMModuleInfo extends RESTAPIConnModule {

    private static final Logger LOGGER = Logger.getLogger(APMModuleInfo.class.getName());

    public APMModuleInfo(RESTAPIConnector conn, Object[] connModInfoDet, ZDBRequest req) throws Exception {
        super(conn, connModInfoDet, req);
    }

    public long getConnDBInfoId() {
        return getConnDbInfo().getConnectorDBInfoId();
    }

    public APMDBInfo getConnDbInfo() {
       return ((APMDBInfo) connInfo.getDBInfo());
   }

    /**
     * returns the status of the monitor
     * @param statusStr status of APM resource
     * @return string value of the severity of the monitor status
     */
    public String getStatus(Object statusStr, String resId){
        String status;
        if(statusStr == null || statusStr.equals("-")){
            return "Unknown";
        }
        int statusCode = Integer.parseInt(String.valueOf(statusStr));

        switch (statusCode){
            case 1:
                status="Critical";
                break;
            case 4:
                status="Warning";
                break;
            case 5:
                status="Clear";
                break;
            default:
                status="Unknown";
                break;
        }

        return status;
    }

    /**
     * Return the date value in the format required by ZReport.
     * @param dateString date to convert; milliseconds since epoch when inDateFormat is null
     * @param inDateFormat format of the date in dateString
     * @return the date as yyyy-MM-dd HH:mm:ss, or dateString unchanged if it cannot be parsed
     * @throws ParseException
     */
    public String getDateString(String dateString, String inDateFormat) throws ParseException {
        String zropDate;
        try {
            Date date;
            if (inDateFormat == null) {
                date = new Date(Long.parseLong(dateString));
            } else {
                date = new SimpleDateFormat(inDateFormat).parse(dateString);
            }
            zropDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (ParseException | NumberFormatException e) {
            zropDate = dateString;
        }
        return zropDate;
    }

     public List<JSONObject> getQueryOutput(String query) throws Exception {
        return ((APMConnector) connInfo).getAPMQueryOutput(query, getModuleString());
    }

    protected String convertHtmlToText(String html) {
        return html.replaceAll("<br>", "\n")
                .replaceAll("<li>", "*")
                .replaceAll("</li>", "")
                .replaceAll("<ol>", "")
                .replaceAll("</ol>", "")
                .replaceAll("&nbsp;", " ")
                .replaceAll("\u0000", "");
    }

    public void addDefaultAttrToList(Map<Long, List<Long>> monitorToAttributes, List<JSONObject> monitorList, Map<String, List<Long>> monTypeToAttList){
        for(JSONObject monitor: monitorList){
            Long resId = Long.parseLong(String.valueOf(monitor.get("RESOURCEID")));
            String type = String.valueOf(monitor.get("TYPE"));
            List<Long> attrList = monTypeToAttList.get(type);
            monitorToAttributes.put(resId, attrList);
        }
    }

    public void addCustomAttrToList(Map<Long, List<Long>> monitorToAttributes, Map<Long, List<Long>> resIdToAttList) {
        for (Map.Entry<Long, List<Long>> entry : resIdToAttList.entrySet()) {
            Long resourceId = entry.getKey();
            List<Long> defaultAttributes = monitorToAttributes.get(resourceId);
            List<Long> customAttributes = resIdToAttList.get(resourceId);
            if (defaultAttributes != null && customAttributes != null) {
                List<Long> allAttributes = new ArrayList<>();
                allAttributes.addAll(defaultAttributes);
                allAttributes.addAll(customAttributes);
                monitorToAttributes.put(resourceId, allAttributes);
            }
        }
    }

    public void addAttrFromConfFile(Map<Long, List<Long>> monitorToAttributes, Map<String, List<Long>> monTypeToAttList){
        String path = System.getProperty("server.home") + File.separator + "conf" + File.separator + "ZROP" + File.separator + "APMInteg.Conf";
        File confFile = new File(path);
        try (FileReader confReader = new FileReader(confFile)) {
            String connDbInfoId = String.valueOf(getConnDBInfoId());
            JSONObject jsonObj = (JSONObject) new JSONParser().parse(confReader);
            JSONArray resIdArray = (JSONArray) jsonObj.get(connDbInfoId);
            if (resIdArray != null && resIdArray.size() > 0) {
                List<Long> resIdList = new ArrayList<>();
                for(Object resObj: resIdArray){
                    Long resId = Long.parseLong(String.valueOf(resObj));
                    resIdList.add(resId);
                }
                Map<Long, String> resIdToType = getMonitorTypes(resIdList);
                for (Map.Entry<Long, String> entry : resIdToType.entrySet()) {
                    String type = entry.getValue();
                    monitorToAttributes.put(entry.getKey(), monTypeToAttList.get(type));
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Loading resources from conf file failed for APM connector :" + getConnDbInfo());
        }
    }

    private Map<Long, String> getMonitorTypes(List<Long> resIds) throws Exception {
        String resIdSepByCommas = StringUtils.join(resIds.iterator(), ',');
        String query = "select RESOURCEID as \"RESID\", TYPE as \"TYPE\" from AM_ManagedObject where RESOURCEID in (" + resIdSepByCommas + ")";
        List<JSONObject> result = getQueryOutput(query);
        Map<Long, String> resIdToType = new HashMap<>();
        for (JSONObject row: result) {
            Long resId = Long.valueOf(String.valueOf(row.get("RESID")));
            String type = String.valueOf(row.get("TYPE"));
            resIdToType.put(resId, type);
        }
        return resIdToType;
    }
}
