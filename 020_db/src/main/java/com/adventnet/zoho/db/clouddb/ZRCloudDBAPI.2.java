package com.adventnet.zoho.db.clouddb;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.DBConnection;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.ZRAgentConstants;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Static helpers for cloud database connections, sample data fetching, CSV import setup
 *  and batch import parameters.
 */
public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants, ZDBReportAPIConstants, ConnectorErrorCodes, ZDBCommonErrorCodes {
    final static Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());

    /**
     * The stored value is used as epoch milliseconds. A null result fails when it is unboxed for
     * the Date.
     */
    public static String getLastSyncTime(Long connId, String userTimeZone) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRGetLastSyncTime", new Object[][]{{"CONNECTIONID",connId}});
        Long lastFetch = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
        Date d = new Date(lastFetch);
        String dbLastFetchTime = ConnectorUtil.getDateTimeStrWithTimeZone(d, userTimeZone);
        return dbLastFetchTime;
    }

    /**
     * Each copied slot of connDet goes under the label at the same index of
     * CLOUDDBDATASOURCE_LABEL. Slot 1 and slots 12 to 20 are not copied.
     */
    public static JSONObject getConnDetAsJson(Object[] connDet, ZDBRequest req) throws Exception{

        Long zuId = req.getZUID();
        JSONObject connParams = new JSONObject();
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(0), connDet[0].toString());
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(2), connDet[2]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(3), connDet[3]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(4), connDet[4]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(5), connDet[5]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(6), connDet[6]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(7), connDet[7]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(8), connDet[8]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(21), connDet[21]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(22), connDet[22]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(23), connDet[23]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(9), connDet[9]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(10), connDet[10]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(11), connDet[11]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(24), connDet[24]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(25), connDet[25]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(26), connDet[26]);
        // Only an Integer equal to 6 matches here, because a Long 6 is not equal to an Integer.
        if(connDet[2].equals(6)) {
            Long agentId = (Long) connDet[20];
            connParams.put("AGENTID", agentId.toString());
            Boolean selectAgent = true;
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            // When the id equals -9753, the installed-agent check is skipped and selectAgent stays
            // true.
            if (zsoId != -9753) {
                List<ZRAgent> agentList = ZRAgentAPI.getInstalledAgent(zuId);
                for (int i = 0; i < agentList.size(); i++) {
                    ZRAgent agent = agentList.get(i);
                    if (agentId.equals(agent.getId())) {
                        if(agent.getStatus() == ZRAgentConstants.AgentStatus.ENABLED) {
                            selectAgent = false;
                            break;
                        }
                    }
                }
            }
            // SELECTAGENT is true unless the stored agent is installed and ENABLED. In that case
            // the agent's name and status are also sent.
            if(selectAgent) {
                connParams.put("AGENTNAME", ZRAgentAPI.getAgentObj(agentId).getDisplayName());
                connParams.put("AGENTSTATUS", ZRAgentAPI.getAgentObj(agentId).getDisplayStatus());
            }
            connParams.put("SELECTAGENT", selectAgent);
        }

        return connParams;
    }

    public static File getFileObj(Long zuId) throws Exception {
        File fileObj = null;
        // The zuId digits and the current milliseconds are joined with no separator. For example,
        // 42 and 1700000000000 give "421700000000000".
        String compFileName = String.valueOf(zuId) + System.currentTimeMillis();
        fileObj = ZDBFileUtil.createTempFile(compFileName, ".csv", ZDBImportUtil.IMPORTED_FILE_DIR);
        return fileObj;
    }

    public static File getFileObj(Object prefix, int batchno) throws Exception {
        File fileObj = null;
        // The prefix must be a String, or the cast throws. For example, prefix "abc" and batch 3
        // give "abc_3_".
        String compFileName = (String)prefix + "_" + batchno + "_";
        fileObj = ZDBFileUtil.createTempFile(compFileName, ".csv", CLOUDDB_FILE_DIR);
        return fileObj;
    }

    public static void fetchSampleData(Long connId, String query, File cloudDBFileDirObj, Boolean isColumnChkNeeded,String viewName,ZDBRequest req) throws Exception {
    	Object[] connDetails = getCloudDBDataSourceDetails(connId);
    	// The slot order here must match getCloudDBDataSourceDetails. The int casts need Integer
    	// values and throw NullPointerException on null.
    	fetchSampleData((int)(connDetails[2]),(int)(connDetails[3]),(String)(connDetails[4]),(String)(connDetails[9]),
    							(String)(connDetails[8]),(String)(connDetails[21]),
    							(String)(connDetails[22]),(String)(connDetails[24]),(String)(connDetails[23]),(int)(connDetails[5]),
    							(String)(connDetails[6]),(String)(connDetails[7]),
    							(String)(connDetails[10]),(Boolean)(connDetails[11]),query, cloudDBFileDirObj, isColumnChkNeeded,viewName,req);
    }
    
    public static void fetchSampleData(int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, 
    		String s3OutputLocation, String refreshToken, String projectId,  int port, String userName, String password, 
    		String cloudDBName, Boolean useSSL, String query, File cloudDBFileDirObj, Boolean isColumnChkNeeded,String viewName, ZDBRequest req) throws Exception {
        DBConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection(serviceName,dbtype,hostName, sid, instanceName, warehouseName,s3OutputLocation,
			refreshToken,projectId,port,userName,password, cloudDBName,useSSL);
            // The query is validated after the connection is opened. If validation throws, the
            // finally block still closes the connection.
            validateSelectQuery(req, query);
            // Auto-commit is turned off before the statement is created because some drivers apply
            // the fetch size only outside auto-commit mode.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            // Integer.MIN_VALUE is the fetch size some drivers take as a request to stream rows
            // instead of buffering the whole result. Other types fetch 1000 rows at a time.
            if(DbTypeUtil.getDBTypeObj(dbtype).getString( "SET_FETCHSIZE_AS_INTEGER_MIN_VALUE").equals("TRUE")){
                stmt.setFetchSize(Integer.MIN_VALUE);
            }
            else{
                stmt.setFetchSize(1000);
            }
            rs = stmt.executeQuery(query);
            WriteData wd = null;
            wd = new WriteData(cloudDBFileDirObj,conn,rs,true,isColumnChkNeeded,viewName,req);

            // Wait for the writer thread; on timeout interrupt it and kill the connection if it does not stop
            Thread t = null;
            long fileWriteTimeout = 0;
            // The writer starts while this thread holds wd's monitor, so a notify it issues on wd
            // cannot run before wait begins. Object.wait must also be called inside this block.
            synchronized (wd) {
                t = new Thread(wd);
                // The timeout is in milliseconds, as Object.wait expects. A value of 0 waits with
                // no limit, and a non-numeric setting throws NumberFormatException. For example,
                // 600000 waits 600000 ms here and then gives the join 6000 ms.
                fileWriteTimeout = Long.parseLong(ZDBUserProps.getUserProp("clouddb.file.write.timeout", req, ZDBImportUtil.getImportZuid(req), ZDBGlobalSettings.get("clouddb.file.write.timeout")));
                t.start();
                wd.wait(fileWriteTimeout);
            }
            // A writer that is not completed either failed, and its own exception is rethrown, or
            // is still running, which is treated as a timeout.
            if(!wd.isCompleted){
                if(wd.exception == null) {
                    t.interrupt();
                    // After the interrupt the writer gets a hundredth of the timeout to stop.
                    t.join(fileWriteTimeout / 100);

                    // If the writer did not stop on the interrupt, killing the connection is the
                    // remaining way to end its blocked read.
                    if (!wd.isInterrupted) {
                        LOGGER.log(Level.SEVERE, "Killing SSH tunnel dbtype:  "+ dbtype+", host: "+hostName);
                        conn.killConnection();
                        LOGGER.log(Level.SEVERE, " SSHTunnel abruptly killed for dbtype:  "+ dbtype+", host: "+hostName);
                    }
                    throw new ZDBException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR,new Object[]{wd.hm.get("SUPPORT_MAID_ID")},null);
                }
                else{
                    throw wd.exception;
                }
            }
        }catch(SQLException sqlEx){
            // Only SQLException is wrapped, with the driver message. Every other exception,
            // including the timeout ZDBException, is rethrown unchanged.
            throw new ZDBException(QUERY_EXECUTE_ERROR, new Object[]{sqlEx.getMessage()},sqlEx);
        }catch(Exception ex){
            throw ex;
        }finally{
            if(rs!=null) {
                rs.close();
            }
            if(stmt!=null) {
                stmt.close();
            }
            if(conn!=null) {
                conn.close();
            }
        }
    }

    public static Long createEmptyTableWithCSV(Long dbId, String tableName, String filename, String dateFormat, int onFormatError,boolean autoIdentify,ZDBRequest req) throws Exception {
        ImportConfig ic = new ImportConfig();
        ic.fileNameInServer = filename;
        // The file is read as comma-delimited with double quotes. '\0' means no comment character.
        ic.delimChar = ',';
        ic.quoteChar = '"';
        ic.commentChar = '\0';
        ic.dateFormat = dateFormat;
        ic.onImError = onFormatError;
        // The file path and the LOCATION attribute are set before schema detection and import run.
        ic.getFilePath(req);
        req.setAttribute("LOCATION", "CLOUDDATABASE");
        if (autoIdentify) {
            ic.identifyTableSchema(false, null, req);
        } else {
            ic.extractTableSchemaDetails(req);
        }
        ArrayList<Integer> invalidCols = new ArrayList<Integer>();
        DataObject tableDetails = new WritableDataObject();
        int sampleViewStatus = ZDBAutoGenUtil.getSampleViewStatus(false, req);
        ImportDataController.createTableDetails(tableDetails, ic, tableName, dbId, invalidCols, "", req, sampleViewStatus);
        // The new table's object id is column 1 of the first ZDBDBObject row.
        Long objid =  (Long) tableDetails.getFirstValue("ZDBDBObject", 1);
        StringBuilder enterData = null;
        ImportResult ir = null;
        ir = ImportDataController.importData(req, tableDetails, ic, false,enterData,false );
        Object[] ob= ListDBObjectsController.getDefaultFolderInfo(dbId);
        Object folderId = ob[0];
        ImportDataController.addViewToFolder(req,folderId,objid);
        ViewConfig vc = ZDBCacheAPI.getConfig(objid,req);
        ZDBImportUtil.setDateFormat(vc, ic,objid);
        return objid;
    }

       public static void addLookup(Long objId, Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception {
           HashMap<String, Object> hm = new HashMap<>();
           hm.put("IM_OBJID", objId);
           hm.put("DBID",dbId);
           ImportDataController.createLookuponImport(hm, req, response);
       }

    /**
     * This overwrites selected slots of the stored props. i uses the same fetch-type codes as
     * setBatchImpParams: 1 and 3 keep the table name, and 2 keeps the custom query.
     */
    public static Object[] setImportPropsForCloudDBTblForExistImportProp(Long objid,String schImpType, String matchingcols,int onImpError,Long connId,int i,String tbName, String schema, String customQuery) throws Exception {
        Object importProps[] = ZDBImportUtil.getImportProps(objid);
        importProps[4] = schImpType;
        importProps[5] = matchingcols;
        importProps[14] = 0;
        importProps[12] = onImpError;
        importProps[27] = connId;
        importProps[29] = i;
        importProps[30] = (i==1 || i==3) ? tbName : null;
        importProps[31] = schema;
        importProps[32] = (i==2)?customQuery:null;
        return importProps;
    }

    public static Object[] setImportPropsForCloudDBTbl(Long objid,String schImpType, String matchingcols,String dateFormat,int onImpError,boolean canAddNewCol,Long connId,int i,String tbName, String schema, String customQuery) {
        // The array has 40 slots, and slots not assigned below stay null.
        Object[] impProps = new Object[8 + 16 + 16];
        impProps[0] = objid;
        impProps[1] = "CSV";
        impProps[2] = "CLOUDDATABASE";
        impProps[3] = "DATABASEDATA";
        impProps[4] = schImpType;
        impProps[5] = matchingcols;
        impProps[6] = "true";
        impProps[7] = dateFormat ;
        impProps[8] = 0;
        impProps[9] =2;
        impProps[10] = 0;
        impProps[11] = "";
        impProps[14] = 0;
        impProps[12] =onImpError;
        impProps[13] = "";
        impProps[17] = canAddNewCol;
        impProps[18] = false;
        impProps[19] = false;
        impProps[20] = 0;
        impProps[21] = 0;
        impProps[22] = false;
        impProps[23] = false;
        impProps[25] = 1;
        impProps[27]= connId;
        impProps[29] = i;
        impProps[30] = (i==1 || i==3) ? tbName : null;
        impProps[31] = schema;
        impProps[32] = (i==2)?customQuery:null;
        impProps[38] = null;
        return impProps;
    }

    public static void saveCloudDBTblImpProps(Object[] impProps) throws Exception {
        ZDBImportUtil.setImportProps(impProps);
    }

    public static Object cloudDBTblConnId(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRIsCloudDBTable", new Object[][]{{"OBJID",objId}});
        Object connId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        return connId;
    }

    public static boolean isCloudDB(Long dbId,ZDBRequest req) throws Exception {
        Long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
        // An owner id of -20 skips the enabled check. The decision then rests on whether a
        // connection is recorded.
        if (zuId.longValue() != -20L && !isCloudDBEnabled(req)) {
            return false;
        }
        String sql = SQLQueryAPI.getSQLString("ZRIsCloudDB", new Object[][]{{"DBID",dbId}});
        Object connId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
        return (connId==null)?false:true;
    }

    public static boolean isCloudDBEnabled(ZDBRequest req) throws Exception {
        return ZDBIntegrationUtil.canShowCloudDbOpt(req);
    }

    public static JSONObject setBatchImpParams(Long dbId,Long connId,List objId,JSONObject tabledetails,int onImpError,String scheduleImpType,boolean canAddNewCol, String  matchCols, String dateFormat, int datafetchtype,JSONObject params) throws Exception {
        params.put("DBID", dbId);
        params.put("CONNECTIONID",connId);
        params.put("ISEXIST", true);
        params.put("ISSCHEDULED",false);
        params.put("ONIMPERROR",onImpError);
        params.put("SCHEDULEIMPORTTYPE",scheduleImpType);
        params.put("CANADDNEWCOLUMN",canAddNewCol);
        // DATEFORMAT is always this fixed pattern, in both overloads.
        params.put("DATEFORMAT","dd/MM/yyyy HH:mm:ss");
        params.put("DATAFETCHTYPE",datafetchtype);
        JSONArray viewId = new JSONArray(objId);
        params.put("OBJID",viewId);
        if(matchCols!=null){
           params.put("MATCHINGCOLS",matchCols);
        }
        JSONArray cloudSourceTblName = new JSONArray();
        JSONArray cloudSourceSchema = new JSONArray();
        JSONArray reportsTblName = new JSONArray();
        // The three arrays are parallel: index k in each describes the same table. Type 2 leaves
        // the schema array empty, and any other type leaves all three empty.
        if(datafetchtype == 1 ) {
            JSONObject singleTblOrQuery = (JSONObject)tabledetails.get("SINGLETABLEORQUERY");
            String schema = null;
            // ONPREMISESCHEMA is optional. The JSONException is swallowed and null is put in its
            // place.
            try{
               schema = (String) singleTblOrQuery.get("ONPREMISESCHEMA");
            }catch (JSONException e){

            }
            cloudSourceSchema.put(schema);
            cloudSourceTblName.put(singleTblOrQuery.get("ONPREMISETBNAME"));
            reportsTblName.put(singleTblOrQuery.get("ZOHOREPORTSTBNAME"));
        } else if(datafetchtype == 2 ) {
            JSONObject singleTblOrQuery = (JSONObject) tabledetails.get("SINGLETABLEORQUERY");
            cloudSourceTblName.put(singleTblOrQuery.get("ONPREMISECUSTOMQUERY"));
            reportsTblName.put(singleTblOrQuery.get("ZOHOREPORTSTBNAME"));
        } else if(datafetchtype == 3){
            JSONArray multipleTbl = new JSONArray();
            multipleTbl = (JSONArray)tabledetails.get("MULTIPLETABLE");
            JSONObject singleTbl = new JSONObject();
            for (int i =0 ;i < multipleTbl.length() ;i++) {
                singleTbl = multipleTbl.getJSONObject(i);
                String schema = null;
                try{
                    schema = (String) singleTbl.get("ONPREMISESCHEMA");
                }catch (JSONException e){}
                cloudSourceSchema.put(schema);
                reportsTblName.put(singleTbl.get("ZOHOREPORTSTBNAME"));
                cloudSourceTblName.put(singleTbl.get("ONPREMISETBNAME"));
            }
        }
        params.put("CLOUDSOURCETABLENAME",cloudSourceTblName);
        params.put("CLOUDSOURCESCHEMANAME",cloudSourceSchema);
        params.put("REPORTSTABLENAME",reportsTblName);
        return params;
    }

    public static JSONObject setBatchImpParams(Long connId,Long objId,ZDBRequest req) throws Exception {
        JSONObject params = new JSONObject();
        params.put("CONNECTIONID",connId);
        params.put("OBJID",objId);
        params.put("ISEXIST", true);
        params.put("ISSCHEDULED",true);
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
        // The scheduled overload rebuilds its parameters from the view's stored schedule set
        // instead of from the caller.
        Object importProps[] = vc.getScheduleSet();
        Object[] viewDet = vc.viewDet;
        // Slot 6 of viewDet holds the database id.
        Long dbId = (Long) viewDet[6];
        params.put("DBID", dbId);
        params.put("ONIMPERROR",importProps[12]);
        String importType = (String)importProps[4];
        params.put("SCHEDULEIMPORTTYPE",importType);
        params.put("DATEFORMAT","dd/MM/yyyy HH:mm:ss");
        params.put("CANADDNEWCOLUMN",importProps[17]);
        String matchCols = importProps[5].toString();
        String existCols = "";
        // Matching columns are resolved only for UPDATEADD and DELETEUPDATEADD imports, and only
        // when some are stored.
        if((importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD")  ) && (matchCols != null && !matchCols.trim().equals(""))) {
                // Stored matching columns are comma-separated column ids, and they are turned into
                // names. For example, "101,205" becomes "Region,Amount" when viewCols rows have id
                // 101 named Region and id 205 named Amount.
                StringTokenizer tokenizer = new StringTokenizer(matchCols, ",");
                int count = tokenizer.countTokens();
                String[] existColsArr = new String[count];
                int counter = 0;
                while (tokenizer.hasMoreTokens()) {
                    String matchCold = tokenizer.nextToken();
                    boolean colExists=false;
                    for (int i = 0, j = vc.viewCols.size(); i < j; i++) {
                        if (((Long) vc.viewCols.get(i)[0]).longValue() == Long.parseLong(matchCold)) {
                            // A comma goes before every name except the first.
                            if (counter > 0) {
                                existCols = existCols + ",";
                            }
                            String colName = vc.viewCols.get(i)[2].toString();
                            existCols = existCols + colName;
                            existColsArr[counter++] = colName;
                            colExists=true;
                            break;
                        }
                    }
                    // Any id no longer among the view's columns aborts the whole call. A
                    // non-numeric token fails earlier, in Long.parseLong.
                    if(!colExists)
                    {
                        throw new ZDBException(ZDBImportErrorCodes.DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT,new Object[0],null);
                    }
                }
               params.put("MATCHINGCOLS",existCols);
            }
        return params;
    }

}
