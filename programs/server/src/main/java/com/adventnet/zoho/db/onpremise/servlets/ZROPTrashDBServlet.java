/*
 * Runs trashed-workspace operations chosen by the TASK parameter: listing trashed workspaces,
 * restoring them, deleting them, listing workspaces affected by an edition or connector set, and
 * deleting a batch of workspaces inside a transaction. GETTRASHEDDBS builds and writes its own
 * org.json response and returns early. Every other task fills one shared Gson object, which is
 * written at the end. License exceptions are turned into status, message and errcode by
 * getJSONForException, and other failures get a generic error message.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseException;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPTrashDBUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerPublishInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZROPTrashDBServlet extends HttpServlet{
    private static final Logger LOGGER = Logger.getLogger(ZROPTrashDBServlet.class.getName());
    
    public void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException {
         JsonObject resultJson = new JsonObject();
         ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
         String task = zdbRequest.getParam("TASK");
         // This branch uses its own org.json object and writes the response itself, so it never
         // reaches the shared writer at the end.
         if(task.equals("GETTRASHEDDBS")){
            JSONObject resultJSON = new JSONObject();
            try {
                // The map's keys are workspace ids as strings and its values are workspace names.
                HashMap<String,String> dbAndNameMap = ZROPTrashDBUtil.getTrashedDBList(zdbRequest.getZUID());
                Iterator<Map.Entry<String, String>> iterator = dbAndNameMap.entrySet().iterator();
                JSONArray dbList = new JSONArray();
                ArrayList<String> dbIds = new ArrayList<String>();
                ArrayList<String> allowedConns = ZROPLicenseUtil.getAllowedConnectorsList();
                Long dbId;
                long zuId = zdbRequest.getZUID();
                // In each returned row, index 0 holds the workspace id, index 1 the name and index
                // 2 the connector key; index 3 is put into the composite id.
                ArrayList<ArrayList<String>> conndbAndDBList = ZROPLicenseUtil.getConnectorDBsWithinWorkspace(zuId, new Integer[] {2, 3},ZROPLicenseUtil.getCriteria(zuId), new Integer[] {1, 2});
                for(ArrayList<String> entry : conndbAndDBList){
                    JSONObject db = new JSONObject();
                    dbId = Long.valueOf(String.valueOf(entry.get(0)));
                    // Connector workspaces get a composite DBID of the form id_row[3]_row[2], for
                    // example "123_a_b", unlike the plain numeric ids below.
                    db.put("DBID", entry.get(0)+"_"+entry.get(3)+"_"+entry.get(2)).put("NAME", entry.get(1)).put("DATASOURCENAME", ZROPLicenseUtil.getKeyFromConnMap(entry.get(2))).put("CREATEDBY", ZDBZIDUtil.getIamUser(ZROPUtil.getOwnerIdFromDBID(dbId)).getDisplayName());
                    dbList.put(db);
                    // The ids recorded here let the second loop skip workspaces that were already
                    // listed from the connector query.
                    dbIds.add(entry.get(0));
                }
                while(iterator.hasNext()){
                    JSONObject db = new JSONObject();
                    Map.Entry<String, String> ele = iterator.next();
                    dbId = Long.valueOf(String.valueOf(ele.getKey()));
                    if(dbIds.contains(String.valueOf(ele.getKey()))){
                        continue;
                    }
                    // Plain trashed workspaces use the numeric id, and their data source name is
                    // resolved against the allowed connector list.
                    db.put("DBID", dbId).put("NAME", ele.getValue()).put("DATASOURCENAME",ZROPLicenseUtil.getDataSourceName(dbId, allowedConns)).put("CREATEDBY", ZDBZIDUtil.getIamUser(ZROPUtil.getOwnerIdFromDBID(dbId)).getDisplayName());
                    dbList.put(db);
                }
                resultJSON.put("dbList", dbList);
                // The count covers both the connector entries and the remaining trashed entries.
                resultJSON.put("noofDbs", dbList.length());
                resultJSON.put("status", "sucess");
            }
            catch(Exception ex){
                // dbList is added only after both loops finish, so a failure midway returns just
                // the error status; only the exception message is logged.
                resultJSON.put("status", "error");
                LOGGER.log(Level.INFO, "Exception while fetching license details :{0}", new Object[]{ex.getMessage()});
            }
            response.setContentType("text/json");
            response.getWriter().println(resultJSON);
	    return;
         }
         if(task.equals("RESTOREDB")){
             try {
                 // The restore reads what it needs from the request itself.
                 ZROPTrashDBUtil.restoreTrashedDBsInTxn(zdbRequest);
                 resultJson.addProperty("status", "success");
                 // The message value is a key string, not display text.
                 resultJson.addProperty("message", "zrop.restore.db.js.success");
             }
             catch(ZROPLicenseException licException){
                licException.printStackTrace();
                getJSONForException(licException, resultJson);
             }
             catch (Exception ex) {
                ex.printStackTrace();
                resultJson.addProperty("status", "error");
                resultJson.addProperty("message", "zrop.restore.db.js.failure");
             }           
         }
         else if(task.equals("DELETEDB")){
             try {
                 ZROPTrashDBUtil.deleteTrashedDB(zdbRequest);
                 resultJson.addProperty("status", "success");
                 resultJson.addProperty("message", "zrop.delete.db.js.success");
             }
             catch(ZROPLicenseException licException){
                licException.printStackTrace();
                getJSONForException(licException, resultJson);
             }
             catch (Exception ex) {
                 ex.printStackTrace();
                 resultJson.addProperty("status", "error");
                 resultJson.addProperty("message", "zrop.delete.db.js.failure");
             }
         }
         else if(task.equals("LISTTOBEDELETEDDBS")){
                 try{
                    String edition = zdbRequest.getParam("EDITION");
                    ArrayList<String> allowedConn= new ArrayList<String>();                 
                    // ALLOWEDCONNS is a comma-separated list. Each trimmed name is mapped to a
                    // service, then to its versioned id, falling back to the service name. When
                    // the parameter is missing or empty, a single empty string is used, so the
                    // list is never empty.
                    if(null!=zdbRequest.getParam("ALLOWEDCONNS") && zdbRequest.getParam("ALLOWEDCONNS").length() != 0 ) {
                        List<String> allowedConnsFromreq = Arrays.asList(zdbRequest.getParam("ALLOWEDCONNS").split(","));
                        for(String conn : allowedConnsFromreq){
                        	 String service = ZROPLicenseUtil.getLicConnectorVsServicesMap().get(conn.trim());
                             allowedConn.add(ZAConnConsumerPublishInfo.serviceNameVersionIdMap.getOrDefault(service,service));
                        }                    
                    }else {
                        allowedConn.add("");
                    }
                    ArrayList<String[]> resultStrArray = ZROPLicenseUtil.getNotAllowedConnectors(allowedConn,edition);
                    // DBLIST holds the array serialized as a string inside the JSON, not as a
                    // nested array.
                    resultJson.addProperty("DBLIST", new Gson().toJsonTree(resultStrArray).getAsJsonArray().toString());
                    resultJson.addProperty("ROLE", IAMUtil.getCurrentUser().getUserRole());
                    ZROPLicense.getInstance().getEdition();
                    // The partial-deletion list is built only when the EDITION parameter is not
                    // Personal.
                    if(!edition.equals( ZROPLicenseConstants.Edition.Personal.toString()))
                    {
                            ArrayList<String[]> resultStrArray1 = ZROPTrashDBUtil.getDBListToBeDeletedPartially(allowedConn,resultStrArray,zdbRequest.getZUID());				     
                            resultJson.addProperty("PARTIALDELDBLIST", new Gson().toJsonTree(resultStrArray1).getAsJsonArray().toString());
                    }                   
                    
                 } catch(Exception ex){
                     // Unlike the license-exception path, no errcode is set here.
                     resultJson.addProperty("status", "error");
                     resultJson.addProperty("message", "Error while fetching db list to be deleted");
                 }	                
         }
         else if(task.equals("ZROPMOVEWORKSPACETOTRASH")) {
             // DBIDS may repeat, so every value of the parameter is processed.
             String[] dbIDs = req.getParameterValues("DBIDS");
		try {
                // All ids are handled in one transaction callback. An exception for any id leaves
                // the loop and is reported by the catch below, and the success properties are set
                // only after every id is done.
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {

                        /**
                         * handle DBIds and multiple DBIDs as well
                         */
                        for (int i = 0; i < dbIDs.length; i++) {
                            // Only in ZROP builds are a workspace's unsupported connectors removed
                            // before the workspace itself is deleted.
                            if (ZDBUtil.IS_ZROP_BUILD) {
                                ArrayList<String> dbIds = new ArrayList<String>();
                                dbIds.add(dbIDs[i]);
                                ArrayList<ArrayList<String>> allUnsupportedConnInWS = ZROPLicenseUtil.getListOfUnsupportedConnectorsWithinWorkspace(dbIds, -1L);
                                ZROPLicenseUtil.deleteUnsupportedConnInWS(zdbRequest, allUnsupportedConnInWS);
                            }
                            // The attribute is set on the shared request before each deleteDB
                            // call.
                            zdbRequest.setAttribute("skipdeletesharing", true);
                            ZDBMetaDataAPI.deleteDB(Long.parseLong(dbIDs[i]), zdbRequest,false);
                            // The cached config is cleared after each deletion.
                            ZDBCacheAPI.clearDBConfig(Long.parseLong(dbIDs[i]));
                        }
                        resultJson.addProperty("status", "success");
                        resultJson.addProperty("message", "zrop.delete.db.js.success");
                        return true;
                }

            }, null);
	  } catch (Exception ex) {
             resultJson.addProperty("status", "error");
             resultJson.addProperty("message", "Error while deleting workspace");              
	 }
       }
       // Every branch except GETTRASHEDDBS writes its result here; an unknown TASK yields an empty
       // JSON object.
       response.setContentType("text/json");
       response.getWriter().println(resultJson);
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }
    
     /**
      * Copies the license exception's reason message and error code into the response, with status
      * "error".
      */
     public void getJSONForException(ZROPLicenseException zropLic, JsonObject resJson) {
         resJson.addProperty("status", "error");
         resJson.addProperty("message", zropLic.getReason().getMessage());
         resJson.addProperty("errcode", zropLic.getReason().getErrCode());
    } 
    
}
