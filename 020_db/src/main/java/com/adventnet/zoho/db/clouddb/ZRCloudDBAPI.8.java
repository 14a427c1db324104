package com.adventnet.zoho.db.clouddb;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.DBConnection;
import com.adventnet.zoho.db.database.DirectDBConnection;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.database.RedshiftSSHTunneledConnection;
import com.adventnet.zoho.db.database.SSHTunneledConnection;
import com.adventnet.zoho.db.database.SSHTunneling;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.agent.importutil.ZROnPremiseImportAPI;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants, ZDBReportAPIConstants, ConnectorErrorCodes, ZDBCommonErrorCodes {

    private static class WriteData implements Runnable {
        File fileObj = null;
        Long objId = null;
        ZDBRequest request = null;
        JSONObject params = null;
        String viewName = null;
        String impStr = null;
        Boolean autoIdentify = false, overrideImpProps = false;

        public void callBatchImport(final ImportConfig ic, final HashMap impProp, final Boolean isLastBatch, final Boolean isEmpty) throws Exception {
            final ImportConfig impconfig = ic;
            final HashMap map = impProp;
            final Boolean isFinal = isLastBatch;
            final Boolean isEmptyFile = isEmpty;
            final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(final Object callBackData) throws Exception {
                    try {
                        final boolean isNewImport = false;
                        final Long dbId = params.has("DBID") ? params.getLong("DBID") : null;
                        final String callBackObj = "com.adventnet.zoho.db.clouddb.ZRCloudDBAPI";

                        final DataUploadHandler dObj = new DataUploadHandler(request, Boolean.valueOf(isNewImport), isFinal, objId, dbId, viewName, "", impconfig, map, callBackObj, autoIdentify, overrideImpProps);
                        request.setAttribute("ZOHO_IMPIDSTR", dObj.impStr);

                        if (isFinal && isEmptyFile) {
                            dObj.upateSynStatusEntry();
                        } else {
                            dObj.upload(fileObj);
                        }

                        LOGGER.log(Level.INFO, "Uploaded file for batch import with import str ::" + dObj.impStr);

                        return true;
                    } catch (Exception e) {
                        if (request.getAttribute("ZOHO_IMPIDSTR") != null) {
                            LOGGER.log(Level.INFO, "Batch upload failed for import str ::" + request.getAttribute("ZOHO_IMPIDSTR"));
                        } else {
                            LOGGER.log(Level.INFO, "Initial Batch upload failed for objid ::" + objId);
                        }

                        throw e;
                    }
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        }
    }

    private static class QueryTimeout implements Runnable {
        private boolean isQueryExcuted = false;
        private String query = null;
        private SQLException sqlEx = null;
        private ResultSet rs = null;
        private Statement stmt = null;

        public QueryTimeout(String query, Statement stmt) {
            this.query = query;
            this.stmt = stmt;
        }

        public ResultSet getResultSet() {
            return this.rs;
        }

        @Override
        public void run() {
            try {
                rs = stmt.executeQuery(query);
                isQueryExcuted = true;
            } catch (SQLException sqlEx) {
                isQueryExcuted = false;
                this.sqlEx = sqlEx;
            } finally {
                synchronized(this) {
                    notify();
                }
            }
        }
    }

    /*package private*/ static final Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());

    public static DBConnection getDBConnection(int serviceName, int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String refreshToken, String projectId, int port, String userName, String password, String cloudDBName) throws Exception{
        return getDBConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation, refreshToken, projectId, port, userName, password, cloudDBName, false);
    }

    public static DBConnection getDBConnection(int serviceName, int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String refreshToken, String projectId, int port, String userName, String password, String cloudDBName, Boolean useSSL) throws Exception{
        userName = addInstanceNameToUserIfAzure(userName, hostName, serviceName);
        if (SSHTunneling.useLocalSSHTunnel() && DbTypeUtil.getDBTypeObj(dbtype).getString("SSH_TUNNELLING_REQUIRED").equals("TRUE")) {
            if (serviceName == 1 || serviceName == 12) {
                return new RedshiftSSHTunneledConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, refreshToken, projectId, port, userName, password, cloudDBName, useSSL);
            } else {
                return new SSHTunneledConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, refreshToken, projectId, port, userName, password, cloudDBName, useSSL);
            }
        } else {
            return new DirectDBConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation, refreshToken, projectId, port, userName, password, cloudDBName, useSSL);
        }
    }

    public static String addInstanceNameToUserIfAzure(String userName, String hostName, int serviceName) {
        String azureHostsDomains = ZDBGlobalSettings.get("import.clouddb.azuredomains", "database.windows.net,database.secure.windows.net");
        String[] azureHosts = azureHostsDomains.split(",");
        boolean isAzureHost = false;
        for(String azureHost: azureHosts){
            if (hostName.contains(azureHost) && !azureHost.equals("")) {
                isAzureHost = true;
            }
        }
        if(serviceName == 2 && (!userName.contains("@")) && isAzureHost){
            userName = userName+"@"+hostName;
        }
        return userName;
    }

    public static void setTimeout(Properties connectionProperties, int dbtype) throws Exception
    {
        Integer loginTimeout = Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "60"));
        Integer networkTimeout = Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.networktimeout", "60"));
        Integer queryTimeout = Integer.parseInt(ZDBUserProps.getUserProp("clouddb.query.execute.timeout", null, ZDBSecurityAPI.getZUID(), ZDBGlobalSettings.get("clouddb.query.execute.timeout")));
        if (dbtype == 3 || dbtype == 20 || dbtype == 18 || dbtype == 21) {
            connectionProperties.put("loginTimeout", "" + loginTimeout); // in seconds
            connectionProperties.put("socketTimeout", "" + networkTimeout); // in seconds
            connectionProperties.put("cancelSignalTimeout", "" + networkTimeout); // in seconds
        } else if(dbtype == 1) {
            connectionProperties.put("loginTimeout", "" + loginTimeout); // in seconds
            connectionProperties.put("socketTimeout", "" + (networkTimeout * 1000)); // in milliseconds
        }else if(dbtype == 0 || dbtype == 5 || dbtype == 4 || dbtype == 17){
            connectionProperties.put("connectTimeout", "" + (loginTimeout * 1000)); // in milliseconds
            connectionProperties.put("socketTimeout", "" + (networkTimeout * 1000)); // in milliseconds
        }else if(dbtype == 12){
            connectionProperties.put("loginTimeout", loginTimeout); // in seconds
            connectionProperties.put("networkTimeout", networkTimeout); // in seconds
            connectionProperties.put("queryTimeout", queryTimeout);
        }else if(dbtype == 13){
            connectionProperties.put("connection_timeout", "" + (networkTimeout * 1000));
            connectionProperties.put("socket_timeout", "" + (networkTimeout * 1000));
        }
    }

    public static String[] getTableNameWithSchema(ZDBRequest req) {
        String[] tableNameWithSchema = new String[2];

        tableNameWithSchema[0] = req.getParameter("TABLENAME");
        tableNameWithSchema[1] = "null".equals(req.getParameter("SCHEMANAME"))? null : req.getParameter("SCHEMANAME");

        return tableNameWithSchema;
    }

    public static String[] getTableNameWithSchema(JSONObject singleTbl) throws Exception{
        String[] tableNameWithSchema = new String[2];

        tableNameWithSchema[0] = singleTbl.getString("ONPREMISETBNAME");
        try {
            tableNameWithSchema[1] = singleTbl.getString("ONPREMISESCHEMA");
        }
        catch (JSONException e){
            tableNameWithSchema[1] = null;
        }

        return tableNameWithSchema;
    }

    public static String[] getTableNameWithSchema(JSONArray cloudSourceTblArray, JSONArray cloudSourceSchemaArray,int i) throws Exception{
        String[] tableNameWithSchema = new String[2];

        tableNameWithSchema[0] = cloudSourceTblArray.getString(i);
        try {
            tableNameWithSchema[1] = "null".equals(cloudSourceSchemaArray.getString(i)) ? null : cloudSourceSchemaArray.getString(i);
        }
        catch(JSONException e){
            tableNameWithSchema[1] = null;
        }
        return tableNameWithSchema;
    }

    private static boolean setQueryTimeOutForDB(int dbtype){

        String[] allowedDBTypes =  ZDBGlobalSettings.get("clouddb.querytimeout.db","").split(",");

        for (String allowedDBtype : allowedDBTypes) {
            if (allowedDBtype.equals(dbtype+"")){
                return true;
            }
        }
        return false;

    }

    private static int getFetchSizeForUser(ZDBRequest req) throws Exception{
        int fetchSize = Integer.parseInt(ZDBUserProps.getUserProp("CLOUDDBQUERYFETCHSIZE", req, "1000"));
        LOGGER.log(Level.INFO, "Fetch Size: " + fetchSize);
        return fetchSize;
    }

    private static boolean isViewSupported(int dbtype){

        String[] allowedDBTypes = new String[0];
        try{
            allowedDBTypes =  ZDBUserProps.getUserProp("clouddb.viewsenable.db",null,"-1").split(",");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while checking view support for clouddb",e);
        }

        for (String allowedDBtype : allowedDBTypes) {
            if (allowedDBtype.equals(dbtype+"")){
                return true;
            }
        }
        return false;

    }

    public static boolean isAgentImportConnId(Long connId) throws Exception{
        if(ZROnPremiseImportAPI.isLocalFileConnId(connId)){
            return true;
        }
        Object[] connection = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);

        // connection type 6 marks an agent connection
        if (connection[2].equals(6)) {
            return true;
        }
        return false;
    }

    public static Long getConnIDFromAgentIdAndDbId(Long agentId,Long dbId) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZRGetConnIdFromAgentIdAndDbIdForDB", new Object[][] { { "AGENTID", agentId },{ "DBID", dbId } } );
        Long connId = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
        return connId;
    }

    public static String getGoogleBigQueryClientId() {
        return ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTID");
    }

    public static String getGoogleBigQueryAuthURL() {
        return ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("AUTHURI");
    }

    public static String getGoogleBigQueryScope() {
        return ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("SCOPE");
    }

    public static String getOAuth2RedirectURL(ZDBRequest req) {
        String serverUrl = req.getServerURL() + req.getReportsContextName();
        return serverUrl + "/import/CloudDBOAuth2ResponseRedirect.jsp";
    }

    public static String getOAuth2EditRedirectURL(ZDBRequest req) {
        String serverUrl = req.getServerURL() + req.getReportsContextName();
        return serverUrl + "/import/CloudDBOAuth2EditResponseRedirect.jsp";
    }

    public static String getHelpLink(int servicename, int dbType) {
        String link  = null;
        try {
            JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj(dbType);
            if (dbTypeObj.has("HELP_LINK_" + servicename)) {
                link = dbTypeObj.getString("HELP_LINK_" + servicename);
            }
        }
        catch (JSONException e){
            LOGGER.log(Level.SEVERE,"Error occurred while parsing dbtypes json",e);
        }
        return link;
    }

    public static class PwdEncryptor {

        private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

        public static String encrypt(String str) throws Exception {
            SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher ecipher = Cipher.getInstance("AES");
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] utf8 = str.getBytes("UTF-8");
            byte[] enc = ecipher.doFinal(utf8);
            return new BASE64Encoder().encode(enc);
        }

        public static String decrypt(String str) throws Exception {
            SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher dcipher = Cipher.getInstance("AES");
            dcipher.init(Cipher.DECRYPT_MODE, key);
            byte[] dec = new BASE64Decoder().decodeBuffer(str);
            byte[] utf8 = dcipher.doFinal(dec);
            return new String(utf8, "UTF-8");
        }
    }
}
