package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenUtil;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.database.DBConnection;
import com.adventnet.zoho.db.database.DirectDBConnection;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.database.RedshiftSSHTunneledConnection;
import com.adventnet.zoho.db.database.SSHTunneledConnection;
import com.adventnet.zoho.db.database.SSHTunneling;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.odatafeed.ZRODataAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.ZRAgentConstants;
import com.zoho.reports.agent.importutil.ZRLocalFileUpdateSyncNowCountTask;
import com.zoho.reports.agent.importutil.ZROnPremiseImportAPI;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.Base64;

/**
 * Manages cloud database data sources: creating, testing, editing and updating connections,
 * looking up their details, and building display names.
 *
 * Static helpers for cloud database connections, sample data fetching, CSV import setup
 *  and batch import parameters.
 *
 * Handles CloudDB connector and sync operations: query validation, sync detail
 * and schedule reporting, import listeners, import configuration, and connector
 * listing.
 *
 * Entry point for cloud-database imports. The nested WriteData streams a source ResultSet into CSV
 * files and hands them to batch import.
 */
@SuppressWarnings("unchecked")
public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants,ZDBReportAPIConstants,ConnectorErrorCodes,ZDBCommonErrorCodes {

    static final Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());

    /**
     * Delegates to the full overload with empty strings for warehouse, S3 location, refresh token,
     * project id, driver class and JDBC URL, so those fields are never null on this path.
     */
    public static long createCloudDBDataSource(Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, int port, String userName, String password,String cloudDBName,Boolean useSSL,Long createdTime,Long createdBy) throws Exception
    {
        return createCloudDBDataSource(dbId,serviceName,dbtype, hostName,sid,instanceName,"","","","", port, "", "", userName, password,cloudDBName,useSSL,createdTime,createdBy);
    }

    /**
     * Returns a new sequence-generated connection id when dbId is given, or -10 when dbId is null.
     * testCloudDBConnection either returns true or throws, so a failed test leaves this method
     * through the exception and nothing is inserted. addDataSource skips the insert for the -10 id
     * and throws DATA_SOURCE_ALREADY_EXISTS when an identical connection already exists in the
     * database.
     */
    public static long createCloudDBDataSource(Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation,String refreshToken, String projectId, int port,String driverClass, String jdbcUrl, String userName, String password,String cloudDBName,Boolean useSSL,Long createdTime,Long createdBy) throws Exception
    {
        Long connId=-10L;
        boolean connSuccess=false;
        if(dbId!=null){
            // The id is drawn before the connection test and the duplicate check, so a failure in
            // either leaves this sequence value unused.
            connId = ZDBMetaDataUtil.getNextSeqGenValue("ZRCloudDBDataSource.CONNECTIONID");
            // Agent based connections (service 6) are not tested here
            connSuccess=serviceName == LOCALDATABASE?true:testCloudDBConnection(serviceName,dbtype, hostName,sid,instanceName,warehouseName,s3OutputLocation,refreshToken,projectId, port, userName,password,cloudDBName,useSSL);
            if(connSuccess){
                addDataSource(connId,dbId,serviceName,dbtype, hostName, sid, instanceName, warehouseName,s3OutputLocation,projectId, refreshToken,port, driverClass, jdbcUrl, userName, password,cloudDBName,useSSL,createdTime,createdBy);
            }
        }
        return connId;
    }

    /**
     * Returns true once getConnection succeeds, and the finally block closes the connection it
     * opened. It never returns false: every failure from getConnection propagates as the
     * ZDBException that method builds. Connections of the local-database service are not opened at
     * all and count as working.
     */
    public static boolean testCloudDBConnection(int serviceName,int dbtype, String hostName, String sid, String instanceName,String warehouseName, String s3OutputLocation,String refreshToken, String projectId, int port, String userName, String password,String cloudDBName,Boolean useSSL) throws Exception
    {
        if(serviceName == LOCALDATABASE){
            return true;
        }
        Connection conn = null;
        try{
            conn=getConnection(serviceName,dbtype, hostName,sid,instanceName, warehouseName,s3OutputLocation, refreshToken,projectId, port, userName,password,cloudDBName,useSSL);
            return true;
        }
        catch(Exception ex){
            throw ex;
        }
        finally {
            if(conn!=null){
                conn.close();
            }
        }
    }

    /**
     * Only the database owner passes. The connection must then also be one of that database's own
     * connections; otherwise COMMON_SC_FORBIDDEN or CONNID_OBJID_NOTMATCHED is thrown.
     */
    public static void checkAndThrowValidConnIdWithDBIDAndDBOwner(Long connId,Long dbId,ZDBRequest req) throws Exception{
        if(ZDBSecurityAPI.isDBOwner(dbId,req)){
            checkAndThrowValidConnIdWithDBID(connId, dbId, req);
        }
        else {
            throw new ZDBException(COMMON_SC_FORBIDDEN);
        }
    }

    /**
     * Membership test over the ids returned by getCloudAndLocalDBDatasourcesList. A null list or
     * an id not in it gives CONNID_OBJID_NOTMATCHED, and the contains check relies on Long.equals,
     * so the id must have the same numeric value and the Long type.
     */
    public static void checkAndThrowValidConnIdWithDBID(Long connId,Long dbId, ZDBRequest req) throws Exception{
        List connIdList = getCloudAndLocalDBDatasourcesList(dbId);
        if(connIdList!=null && connIdList.contains(connId)){
            return ;
        }
        else{
            throw new ZDBException(CONNID_OBJID_NOTMATCHED);
        }
    }

    /**
     * Checks two things in order. First, the connection must belong to the view's database.
     * Second, slot 27 of the view's import properties, where setImportPropsForCloudDBTbl stores
     * the connection id, must equal connId. Both failures raise the same CONNID_OBJID_NOTMATCHED
     * code.
     */
    public static void checkAndThrowValidConnIdWithOBJID(Long connId,Long objId,ZDBRequest req)throws Exception{
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
        Object[] importProps = vc.getScheduleSet();
        Long dbId = ZDBMetaDataAPI.getDBIdForView(objId,req);
        checkAndThrowValidConnIdWithDBID(connId,dbId,req);
        if(importProps[27].equals(connId)){
            return ;
        }
        else{
            throw new ZDBException(CONNID_OBJID_NOTMATCHED);
        }

    }

    /**
     * Only the database owner can delete, and only a connection of that database. The row is
     * removed through the ZRDeleteCloudDBDatasource template after the existence check.
     */
    public static void deleteCloudDBDatasource(Long connId,Long dbId,ZDBRequest req) throws Exception
    {
        checkAndThrowValidConnIdWithDBIDAndDBOwner(connId,dbId,req);
        // Throws if the connection does not exist
        getCloudDBDataSourceDetails(connId);
        String sql=SQLQueryAPI.getSQLString("ZRDeleteCloudDBDatasource", new Object[][]{
                {"CONNECTIONID", connId}
        });
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(connId));
    }

    /**
     * Compares the new settings with the stored, decrypted row and returns true only when the row
     * was updated. When every field matches (and, for the local-database service, the same agent
     * is given), nothing is written and false is returned. Otherwise three branches catch changes
     * that keep the same target: password only, SSL flag only, or a BigQuery refresh token within
     * the same project. Any other change first goes through the duplicate check.
     */
    public static boolean editCloudDBDataSource(Long connId, Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation,String refreshToken,String projectId,int port,String driverClass, String jdbcUrl, String userName, String password, String cloudDBName , Boolean useSSL, Long modifiedBy,Long agentId) throws Exception {
        boolean connExists=false;
        boolean connSuccess=false;
        Object[] ds=getCloudDBDataSourceDetails(connId);
        boolean connChanged = false;

        // Full equality test of every stored slot against the inputs; for the local-database
        // service the agent id must also be given and be unchanged, so a missing agent id counts
        // as a change.
        if( ((Long)ds[1]).equals(dbId)
                && ((Integer)ds[3]).equals(dbtype)
                && ((String)ds[24]).equals(refreshToken)
                && ((String)ds[4]).equals(hostName)
                && ((String)ds[9]).equals(sid)
                && ((String)ds[23]).equals(projectId)
                && ((String)ds[8]).equals(instanceName)
                && ((String)ds[21]).equals(warehouseName)
                && ((String)ds[22]).equals(s3OutputLocation)
                && ((String)ds[25]).equals(driverClass)
                && ((String)ds[26]).equals(jdbcUrl)
                && ((String)ds[6]).equals(userName)
                && ((String)ds[10]).equals(cloudDBName)
                && ((String)ds[7]).equals(password)
                && ((Integer)ds[5]).equals(port)
                && ((Boolean)ds[11]).equals(useSSL)
                && (serviceName != LOCALDATABASE || (agentId!=null && ((Long)ds[20]).equals(agentId)))){

            connChanged = false;

        }

        else{
            // Target fields equal and only the password changed; port, SSL, project id, driver
            // class and JDBC URL are not compared in this branch. The new password is tested here
            // and again in the save step below.
            if(((Long)ds[1]).equals(dbId)
                    && ((Integer)ds[3]).equals(dbtype)
                    && ((String)ds[4]).equals(hostName)
                    && ((String)ds[9]).equals(sid)
                    && ((String)ds[8]).equals(instanceName)
                    && ((String)ds[21]).equals(warehouseName)
                    && ((String)ds[22]).equals(s3OutputLocation)
                    && ((String)ds[6]).equals(userName)
                    && ((String)ds[10]).equals(cloudDBName)
                    && ((String)ds[24]).equals(refreshToken)
                    && !((String)ds[7]).equals(password)){
                connSuccess = testCloudDBConnection(serviceName,dbtype, hostName, sid, instanceName,warehouseName,s3OutputLocation,refreshToken,projectId, port, userName, password,cloudDBName,useSSL);
            }
            else if(((Long)ds[1]).equals(dbId)
                    && ((Integer)ds[3]).equals(dbtype)
                    && ((String)ds[4]).equals(hostName)
                    && ((String)ds[9]).equals(sid)
                    && ((String)ds[8]).equals(instanceName)
                    && ((String)ds[21]).equals(warehouseName)
                    && ((String)ds[22]).equals(s3OutputLocation)
                    && ((String)ds[6]).equals(userName)
                    && ((String)ds[10]).equals(cloudDBName)
                    && ((String)ds[24]).equals(refreshToken)
                    && ((String)ds[7]).equals(password)
                    && !((Boolean)ds[11]).equals(useSSL)){
                connSuccess = testCloudDBConnection(serviceName,dbtype, hostName, sid, instanceName,warehouseName,s3OutputLocation,refreshToken,projectId, port, userName, password,cloudDBName,useSSL);
            }
            else if(dbtype == BIGQUERY && ((Long)ds[1]).equals(dbId) && !((String)ds[24]).equals(refreshToken) && ((String)ds[23]).equals(projectId)){
                connSuccess = testCloudDBConnection(serviceName,dbtype, hostName, sid, instanceName,warehouseName,s3OutputLocation,refreshToken,projectId, port, userName, password,cloudDBName,useSSL);
            }
            else{
                // Any other change could point at a target that already has a connection in this
                // database, so the duplicate check runs. For the local-database service a
                // different agent id overrides a found duplicate, so the same settings can be
                // moved to another agent.
                connExists =connectionAlreadyExists(dbId,dbtype, hostName,sid,instanceName,warehouseName,s3OutputLocation,projectId,port,driverClass,jdbcUrl,userName,cloudDBName);
                if(serviceName == LOCALDATABASE && agentId!=null && !((Long)ds[20]).equals(agentId)){
                    connExists = false;
                }
            }
            // Every path except a detected duplicate ends here. The connection is tested, the row
            // is updated with the current time as modified time, and the agent link is moved when
            // the agent changed. connChanged turns true only after the update; a failed test
            // throws and leaves the stored row as it was.
            if (!connExists) {
                connSuccess = testCloudDBConnection(serviceName,dbtype,hostName ,sid,instanceName,warehouseName,s3OutputLocation,refreshToken, projectId, port, userName, password,cloudDBName,useSSL);
                if(connSuccess){
                    updateCloudDBDatasource(connId,dbId,serviceName,dbtype, hostName, sid, instanceName, warehouseName,s3OutputLocation,projectId, refreshToken, port,driverClass, jdbcUrl, userName, password,cloudDBName,useSSL,modifiedBy, System.currentTimeMillis());
                    if(serviceName == LOCALDATABASE && agentId!=null && !((Long)ds[20]).equals(agentId)){
                        ZRAgentUtil.updateAgentIdAndConnectionId(connId,agentId);
                    }
                    connChanged = true;
                }
            } else {
                throw new ZDBException(DATA_SOURCE_ALREADY_EXISTS);
            }
        }
        return connChanged;
    }

    /**
     * Maps each report object tied to the connection to its report table name, one lookup query
     * per object id, in the order the ids were returned.
     */
    public static ArrayList<String> getZRTableNames(Long connId) throws Exception {
        ArrayList objId = new ArrayList();
        String sql=SQLQueryAPI.getSQLString("ZRGetObjidOfCloudDBDataSource", new Object[][]{
                {"CONNECTIONID", connId}
        });
        objId =  SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(connId));
        ArrayList<String> tbNames = new ArrayList<>();
        for(int i=0; i<objId.size();i++){
            tbNames.add(getZRtableNameFromObjid((Long)objId.get(i)));
        }
        return tbNames;
    }

    /**
     * Same object-id query as getZRTableNames, returning the ids without the name lookup.
     */
    public static ArrayList<Long> getZRTableList(Long connId) throws  Exception{
        ArrayList objId = new ArrayList();
        String sql = SQLQueryAPI.getSQLString("ZRGetObjidOfCloudDBDataSource", new Object[][]{
                {"CONNECTIONID", connId}
        });
        objId = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(connId));
        return objId;
    }

    /**
     * Overwrites every stored field of the connection. Host, port, user, password and refresh
     * token use the one-argument EARUtil.encrypt; the other strings use the variant with a false
     * second argument. The port is encrypted as its decimal string, which
     * getCloudDBDataSourceDetails parses back into a number.
     */
    public static void updateCloudDBDatasource(Long connId,Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String projectId, String refreshToken,int port, String driverClass, String jdbcUrl, String userName, String password,String cloudDBName,Boolean useSSL, Long modifiedBy, Long modifiedTime) throws Exception {
        LOGGER.log(Level.INFO,"Updating cloud db datasource with connection id::"+connId+"by user::"+modifiedBy);
        String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBDataSource", new Object[][] {
                {"CONNECTIONID",connId},
                {"DBID",dbId},
                {"SERVICENAME",serviceName},
                {"DBTYPE",dbtype},
                {"USESSL",useSSL},
                {"MODIFIEDBY",modifiedBy},
                {"MODIFIEDTIME",modifiedTime},
                {"ENCRYPTED_HOSTNAME", EARUtil.encrypt(hostName)},
                {"ENCRYPTED_PORT", EARUtil.encrypt(port+"")},
                {"ENCRYPTED_USERNAME", EARUtil.encrypt(userName)},
                {"ENCRYPTED_PASSWORD", EARUtil.encrypt(password)},
                {"ENCRYPTED_INSTANCENAME", EARUtil.encrypt(instanceName,false)},
                {"ENCRYPTED_WAREHOUSENAME", EARUtil.encrypt(warehouseName,false)},
                {"ENCRYPTED_S3OUTPUTLOCATION", EARUtil.encrypt(s3OutputLocation,false)},
                {"ENCRYPTED_PROJECTID", EARUtil.encrypt(projectId,false)},
                {"ENCRYPTED_SID", EARUtil.encrypt(sid,false)},
                {"ENCRYPTED_REFRESHTOKEN", EARUtil.encrypt(refreshToken)},
                {"ENCRYPTED_CLOUDDATABASENAME", EARUtil.encrypt(cloudDBName,false)},
                {"ENCRYPTED_DRIVERCLASS", EARUtil.encrypt(driverClass,false)},
                {"ENCRYPTED_JDBCURL", EARUtil.encrypt(jdbcUrl,false)},
        });
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(connId));
    }

    /**
     * Ids of all the database's connections, both cloud and local;
     * checkAndThrowValidConnIdWithDBID uses this list for its membership test.
     */
    public static ArrayList getCloudAndLocalDBDatasourcesList(Long dbId) throws Exception{
        String sql=SQLQueryAPI.getSQLString("ZRGetCloudAndLocalDBDataSourceList", new Object[][] {
                {"DBID", dbId}
        });
        return SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(dbId));
    }

    public static ArrayList getCloudDBDatasourcesList(Long dbId) throws Exception{
        String sql=SQLQueryAPI.getSQLString("ZRGetCloudDBDataSourceList", new Object[][] {
                {"DBID", dbId}
        });
        return SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(dbId));
    }

    public static ArrayList getLocalDBDatasourcesList(Long dbId) throws Exception{
        String sql=SQLQueryAPI.getSQLString("ZRGetLocalDBDataSourceList", new Object[][] {
                {"DBID", dbId}
        });
        return SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(dbId));
    }

    /**
     * Loads one connection row (on-premise builds use their own query template) and decrypts the
     * stored fields in place, so callers read plain values by slot. The port comes back as an
     * Integer parsed from the decrypted text, e.g. a stored "5432" becomes 5432. No row gives
     * CONNECTION_NOT_EXIST.
     */
    public static Object[] getCloudDBDataSourceDetails(Long connId) throws Exception
    {
        String qryName = ZDBUtil.IS_ONPREMISE_BUILD ? "ZROPGetCloudDBDataSourceDetails" : "ZRGetCloudDBDataSourceDetails";
        String sql=SQLQueryAPI.getSQLString(qryName, new Object[][]{
                {"CONNECTIONID", connId}
        });
        Object[] ds=SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(connId));
        if(ds==null){
            throw new ZDBException(CONNECTION_NOT_EXIST);
        }
        ds[4] = EARUtil.decrypt(ds[4]);
        ds[5] = Integer.parseInt(EARUtil.decrypt(ds[5]));
        ds[6] = EARUtil.decrypt(ds[6]);
        ds[7] = EARUtil.decrypt(ds[7]);
        ds[8] = EARUtil.decrypt(ds[8]);
        ds[21] = EARUtil.decrypt(ds[21]);
        ds[22] = EARUtil.decrypt(ds[22]);
        ds[23] = EARUtil.decrypt(ds[23]);
        ds[9] = EARUtil.decrypt(ds[9]);
        ds[10] = EARUtil.decrypt(ds[10]);
        ds[24] = EARUtil.decrypt(ds[24]);
        ds[25] = EARUtil.decrypt(ds[25]);
        ds[26] = EARUtil.decrypt(ds[26]);
        // The JDBC driver class and URL are set to empty strings only when both are missing. This
        // keeps the string comparisons in editCloudDBDataSource and the String casts in callers
        // working on value-based connections.
        if(ds[25] == null && ds[26] == null){
            ds[25] = "";
            ds[26] = "";
        }

        // An agent connection with no agent recorded gets a default agent id: the local agent on
        // on-premise builds, otherwise the disabled agent object. After this, slot 20 is set for
        // every service-6 row, and getConnDetAsJson and getConnectorDetsforDB can cast it to Long.
        if( ds[2].equals(6) && ds[20]==null){
            if( ZDBUtil.IS_ONPREMISE_BUILD ){
                ds[20] = ZRAgentAPI.LOCAL_AGENT_OBJ.getId();
            }else{
                ds[20] = ZRAgentAPI.DISABLED_AGENT_OBJ.getId();
            }
        }

        return ds;
    }

    /**
     * Decrypts every connection row of the database in the same way as
     * getCloudDBDataSourceDetails, except that the port becomes a Long here instead of an Integer.
     * A null result throws CONNECTION_NOT_EXIST; an empty list is returned unchanged.
     */
    public static ArrayList getCloudDBDataSourceDetailsOfDatabase(Long dbId) throws Exception
    {
        String qryName = ZDBUtil.IS_ONPREMISE_BUILD ? "ZROPGetCloudDBDataSourceDetailsOfDatabase" : "ZRGetCloudDBDataSourceDetailsOfDatabase";
        String sql=SQLQueryAPI.getSQLString(qryName, new Object[][]{
                {"DBID", dbId}
        });
        ArrayList connDet = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(dbId));
        if(connDet==null){
            throw new ZDBException(CONNECTION_NOT_EXIST);
        }
        for(int i=0;i<connDet.size();i++){
            Object[] conn = ((Object[]) connDet.get(i));
            conn[4] = EARUtil.decrypt(conn[4]);
            conn[5] = Long.parseLong(EARUtil.decrypt(conn[5]));
            conn[6] = EARUtil.decrypt(conn[6]);
            conn[7] = EARUtil.decrypt(conn[7]);
            conn[8] = EARUtil.decrypt(conn[8]);
            conn[21] = EARUtil.decrypt(conn[21]);
            conn[22] = EARUtil.decrypt(conn[22]);
            conn[23] = EARUtil.decrypt(conn[23]);
            conn[9] = EARUtil.decrypt(conn[9]);
            conn[10] = EARUtil.decrypt(conn[10]);
            conn[24] = EARUtil.decrypt(conn[24]);
            conn[25] = EARUtil.decrypt(conn[25]);
            conn[26] = EARUtil.decrypt(conn[26]);
            if (conn[25] == null && conn[26] == null) {
                conn[25] = "";
                conn[26] = "";
            }
            if(conn[2].equals(6) && conn[20]==null){
                if( ZDBUtil.IS_ONPREMISE_BUILD ){
                    conn[20] = ZRAgentAPI.LOCAL_AGENT_OBJ.getId();
                }else {
                    conn[20] = ZRAgentAPI.DISABLED_AGENT_OBJ.getId();
                }
            }
            connDet.set(i,conn);
        }
        return connDet;
    }

    /**
     * Label for the service. Services in CLOUD_SERVICE_WITH_MULTIPLE_DBTYPE show the service
     * label, a space and the database type's NAME. Services 3 and 6 show only the type's NAME. All
     * others show only the service label from SERVICENAME_LIST.
     */
    public static String constructCloudServiceNameForUI(Object[] ds) throws Exception{
        String name=null;
        if(CLOUD_SERVICE_WITH_MULTIPLE_DBTYPE.contains(ds[2])){
            name = SERVICENAME_LIST.get((Integer)ds[2]);
            name+=" "+(DbTypeUtil.getDBTypeObj((Integer)ds[3]).getString("NAME"));
        }
        else{
            if(((Integer)ds[2]) == 3 || ((Integer)ds[2]) == 6){
                name = (DbTypeUtil.getDBTypeObj((Integer)ds[3]).getString("NAME"));
            }
            else{
                name = SERVICENAME_LIST.get((Integer)ds[2]);
            }

        }
        return name;
    }

    /**
     * Chooses which stored field names the database, using the REQUIREMENT flags in the type's
     * JSON: the SID (slot 9) when SID is required, else the project id (slot 23) when a project id
     * is required, else the database name (slot 10).
     */
    public static String constructDBNameForUI(Object[] ds) throws Exception {
        String name=null;
        if(DbTypeUtil.getDBTypeObj((Integer)ds[3]).getJSONObject("SID").getString("REQUIREMENT").equals("TRUE")){
            name = (String) ds[9];
        }
        else if(DbTypeUtil.getDBTypeObj((Integer)ds[3]).getJSONObject("PROJECTID").getString("REQUIREMENT").equals("TRUE")){
            name = (String) ds[23];
        }
        else{
            name = (String) ds[10];
        }
        return name;
    }

    /**
     * Joins the two labels as "service (database)", e.g. a service label S and database sales give
     * "S (sales)".
     */
    public static String getCloudSourceName(Long connId) throws Exception{
        Object[] cloudSourceDet = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
        String serviceNameForUI = constructCloudServiceNameForUI(cloudSourceDet);
        String dbNameForUI = constructDBNameForUI(cloudSourceDet);
        return serviceNameForUI+" ("+dbNameForUI+")";
    }

    public static Long getDbIdFromConnId(Long connId) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZRGetDBIDFromConnId",new Object[][]{{"CONNECTIONID",connId}});
        return (Long)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(connId));
    }

    /**
     * Formats the connection's last fetch time in the given time zone. The stored value is unboxed
     * into new Date, so the connection must already have a last fetch time.
     */
    public static String getLastSyncTime(Long connId, String userTimeZone) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRGetLastSyncTime", new Object[][]{{"CONNECTIONID",connId}});
        Long lastFetch = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
        Date d = new Date(lastFetch);
        return ConnectorUtil.getDateTimeStrWithTimeZone(d, userTimeZone);
    }

    /**
     * Builds the edit-form JSON from a decrypted details row, keyed by the CLOUDDBDATASOURCE_LABEL
     * names. For agent connections it also tells the form whether the user must choose an agent
     * again.
     */
    public static JSONObject getConnDetAsJson(Object[] connDet, ZDBRequest req) throws Exception{

        Long zuId = req.getZUID();
        JSONObject connParams = new JSONObject();
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(CONNECTIONID), connDet[0].toString());
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(SERVICENAME), connDet[2]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE), connDet[3]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(HOSTNAME), connDet[4]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(PORT), connDet[5]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(USERNAME), connDet[6]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(PASSWORD), connDet[7]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(INSTANCENAME), connDet[8]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(WAREHOUSENAME), connDet[21]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(S3OUTPUTLOCATION), connDet[22]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(PROJECTID), connDet[23]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(SID), connDet[9]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME), connDet[10]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(USESSL), connDet[11]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(REFRESHTOKEN), connDet[24]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(DRIVERCLASS), connDet[25]);
        connParams.put(CLOUDDBDATASOURCE_LABEL.get(JDBCURLNAME), connDet[26]);
        // SELECTAGENT starts true and turns false only when the stored agent is among the user's
        // installed agents and is ENABLED. The installed-agent lookup runs only when
        // getIfZsoIdExist returns a value other than -9753. When a choice is still needed, the
        // stored agent's display name and status are added so the form can show them.
        if(connDet[2].equals(6)) {
            Long agentId = (Long) connDet[20];
            connParams.put("AGENTID", agentId.toString());
            Boolean selectAgent = true;
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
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
            if(selectAgent) {
                connParams.put("AGENTNAME", ZRAgentAPI.getAgentObj(agentId).getDisplayName());
                connParams.put("AGENTSTATUS", ZRAgentAPI.getAgentObj(agentId).getDisplayStatus());
            }
            connParams.put("SELECTAGENT", selectAgent);
        }

        return connParams;
    }

    /**
     * Temp CSV in the imported-file directory. Its prefix is the user id and the current
     * milliseconds joined without a separator, e.g. zuId 42 and time 1234 give "421234".
     */
    public static File getFileObj(Long zuId) throws Exception {
        File fileObj = null;
        String compFileName = String.valueOf(zuId) + System.currentTimeMillis();
        fileObj = ZDBFileUtil.createTempFile(compFileName, ".csv", ZDBImportUtil.IMPORTED_FILE_DIR);
        return fileObj;
    }

    /**
     * Temp CSV in CLOUDDB_FILE_DIR named prefix_batch_, with prefix required to be a String. For
     * example, prefix "1000_77" and batch 2 give a name starting "1000_77_2_" and ending ".csv".
     */
    public static File getFileObj(Object prefix, int batchno) throws Exception {
        File fileObj = null;
        String compFileName = (String)prefix + "_" + batchno + "_";
        fileObj = ZDBFileUtil.createTempFile(compFileName, ".csv", CLOUDDB_FILE_DIR);
        return fileObj;
    }

    /**
     * Reads the stored, decrypted connection and forwards its slots to the full overload. The int
     * cast on slot 5 works because getCloudDBDataSourceDetails stores the port as an Integer.
     */
    public static void fetchSampleData(Long connId, String query, File cloudDBFileDirObj, Boolean isColumnChkNeeded,String viewName,ZDBRequest req) throws Exception {
    	Object[] connDetails = getCloudDBDataSourceDetails(connId);
    	fetchSampleData((int)(connDetails[2]),(int)(connDetails[3]),(String)(connDetails[4]),(String)(connDetails[9]),
    							(String)(connDetails[8]),(String)(connDetails[21]),
    							(String)(connDetails[22]),(String)(connDetails[24]),(String)(connDetails[23]),(int)(connDetails[5]),
    							(String)(connDetails[6]),(String)(connDetails[7]),
    							(String)(connDetails[10]),(Boolean)(connDetails[11]),query, cloudDBFileDirObj, isColumnChkNeeded,viewName,req);
    }

    /**
     * Opens the connection, validates the query as a SELECT, runs it with auto-commit off, and
     * lets a WriteData thread write the header and the first rows into cloudDBFileDirObj. The
     * result set, statement and connection are closed in this method's finally block, although
     * WriteData.sample also closes the result set and connection when it ends.
     */
    public static void fetchSampleData(int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, 
    		String s3OutputLocation, String refreshToken, String projectId,  int port, String userName, String password, 
    		String cloudDBName, Boolean useSSL, String query, File cloudDBFileDirObj, Boolean isColumnChkNeeded,String viewName, ZDBRequest req) throws Exception {
        DBConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection(serviceName,dbtype,hostName, sid, instanceName, warehouseName,s3OutputLocation,
			refreshToken,projectId,port,userName,password, cloudDBName,useSSL);
            // Validation runs after the connection is opened, so a connection error is reported
            // before any problem with the query.
            validateSelectQuery(req, query);
            // Auto-commit is turned off before the statement is created; PostgreSQL's JDBC driver,
            // for example, honours a fetch size only outside auto-commit mode.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            // Types flagged SET_FETCHSIZE_AS_INTEGER_MIN_VALUE get Integer.MIN_VALUE, which MySQL
            // Connector/J reads as a request to stream rows one by one. All other types fetch 1000
            // rows per round trip.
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
            // The thread is started and wait is entered while this thread holds wd's monitor.
            // WriteData.run needs the same monitor to call notify, so a very fast write cannot
            // signal before this thread is waiting.
            synchronized (wd) {
                t = new Thread(wd);
                // The timeout comes from the user property, falling back to the global setting,
                // and is passed to Object.wait in milliseconds; a value of 0 would make wait block
                // until notified.
                fileWriteTimeout = Long.parseLong(ZDBUserProps.getUserProp("clouddb.file.write.timeout", req, ZDBImportUtil.getImportZuid(req), ZDBGlobalSettings.get("clouddb.file.write.timeout")));
                t.start();
                wd.wait(fileWriteTimeout);
            }
            // Not completed and no recorded exception means the wait ran out. The writer is
            // interrupted and given a hundredth of the timeout to stop, e.g. 300000 ms gives a
            // 3000 ms join. If WriteData has not set isInterrupted, the underlying connection is
            // killed to break a blocked read, and the timeout error carries the support mail id.
            if(!wd.isCompleted){
                if(wd.exception == null) {
                    t.interrupt();
                    t.join(fileWriteTimeout / 100);

                    if (!wd.isInterrupted) {
                        LOGGER.log(Level.SEVERE, "Killing SSH tunnel dbtype:  "+ dbtype+", host: "+hostName);
                        conn.killConnection();
                        LOGGER.log(Level.SEVERE, " SSHTunnel abruptly killed for dbtype:  "+ dbtype+", host: "+hostName);
                    }
                    throw new ZDBException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR,new Object[]{wd.hm.get("SUPPORT_MAID_ID")},null);
                }
                else{
                    // An exception recorded by the writer thread is rethrown here on the caller's
                    // thread.
                    throw wd.exception;
                }
            }
        }catch(SQLException sqlEx){
            // Driver errors from running the query are wrapped as QUERY_EXECUTE_ERROR with the
            // driver's message.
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

    /**
     * Creates a report table from a CSV file already on the server. The file is read as
     * comma-separated, double-quoted and without comment lines. The schema comes from
     * identifyTableSchema when autoIdentify is set, otherwise from extractTableSchemaDetails on
     * the request. The table is then created, the file's data imported, the view placed in the
     * database's default folder and the date format saved. The new object id is read from the
     * first ZDBDBObject row of the created details.
     */
    public static Long createEmptyTableWithCSV(Long dbId, String tableName, String filename, String dateFormat, int onFormatError,boolean autoIdentify,ZDBRequest req) throws Exception {
        ImportConfig ic = new ImportConfig();
        ic.fileNameInServer = filename;
        ic.delimChar = ',';
        ic.quoteChar = '"';
        ic.commentChar = '\0';
        ic.dateFormat = dateFormat;
        ic.onImError = onFormatError;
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

       /**
        * Passes the new object and its database to the import controller's lookup creation,
        * through the property map it expects.
        */
       public static void addLookup(Long objId, Long dbId, ZDBRequest req, HttpServletResponse response) throws Exception {
           HashMap<String, Object> hm = new HashMap<>();
           hm.put("IM_OBJID", objId);
           hm.put("DBID",dbId);
           ImportDataController.createLookuponImport(hm, req, response);
       }

    /**
     * Updates an existing import-properties array in place and returns it. Slot 29 holds the
     * data-fetch type i. The table name stays in slot 30 only for types 1 and 3, and the custom
     * query goes into slot 32 only for type 2. For example, i=2 stores the query and nulls the
     * table name.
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

    /**
     * Builds a new 40-slot import-properties array (8 + 16 + 16) for a table fed from a
     * connection. Slot 27 holds the connection id that checkAndThrowValidConnIdWithOBJID later
     * compares, and slots 29 to 32 follow the same fetch-type rule as the method above. Slots not
     * assigned here stay null.
     */
    public static Object[] setImportPropsForCloudDBTbl(Long objid,String schImpType, String matchingcols,String dateFormat,int onImpError,boolean canAddNewCol,Long connId,int i,String tbName, String schema, String customQuery) {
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
        return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
    }

    /**
     * A database counts as cloud-backed when the ZRIsCloudDB query returns a value. For owners
     * other than ZUID -20, a disabled cloud-database feature returns false before that query runs.
     */
    public static boolean isCloudDB(Long dbId,ZDBRequest req) throws Exception {
        Long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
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

    /**
     * Fills params for an initial batch import from the wizard's table details. The date format is
     * always dd/MM/yyyy HH:mm:ss, whatever dateFormat is passed, which is the pattern
     * writeRecordInFile uses for DATE and TIMESTAMP columns. The arrays get one entry per table.
     * Types 1 and 3 store the source table and its schema; type 2 stores the custom query in place
     * of the table name and adds no schema entry.
     */
    public static JSONObject setBatchImpParams(Long dbId,Long connId,List objId,JSONObject tabledetails,int onImpError,String scheduleImpType,boolean canAddNewCol, String  matchCols, String dateFormat, int datafetchtype,JSONObject params) throws Exception {
        params.put("DBID", dbId);
        params.put("CONNECTIONID",connId);
        params.put("ISEXIST", true);
        params.put("ISSCHEDULED",false);
        params.put("ONIMPERROR",onImpError);
        params.put("SCHEDULEIMPORTTYPE",scheduleImpType);
        params.put("CANADDNEWCOLUMN",canAddNewCol);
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
        if(datafetchtype == 1 ) {
            JSONObject singleTblOrQuery = (JSONObject)tabledetails.get("SINGLETABLEORQUERY");
            String schema = null;
            // The source schema key is optional. When it is missing, get throws, and null is
            // stored so the schema array stays aligned with the table array by index.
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
            // Type 3 appends source schema, report table name and source table name for each
            // table, keeping the three arrays aligned by index.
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

    /**
     * Rebuilds the import params for a scheduled run from the view's saved import properties: slot
     * 12 is error handling, 4 the import type, 17 the add-new-column flag and 5 the matching
     * column ids. For UPDATEADD and DELETEUPDATEADD, the comma-separated matching column ids are
     * turned into the current column names. A column id no longer present in the view aborts with
     * DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT.
     */
    public static JSONObject setBatchImpParams(Long connId,Long objId,ZDBRequest req) throws Exception {
        JSONObject params = new JSONObject();
        params.put("CONNECTIONID",connId);
        params.put("OBJID",objId);
        params.put("ISEXIST", true);
        params.put("ISSCHEDULED",true);
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
        Object importProps[] = vc.getScheduleSet();
        Object[] viewDet = vc.viewDet;
        Long dbId = (Long) viewDet[6];
        params.put("DBID", dbId);
        params.put("ONIMPERROR",importProps[12]);
        String importType = (String)importProps[4];
        params.put("SCHEDULEIMPORTTYPE",importType);
        params.put("DATEFORMAT","dd/MM/yyyy HH:mm:ss");
        params.put("CANADDNEWCOLUMN",importProps[17]);
        String matchCols = importProps[5].toString();
        String existCols = "";
        // Example: matching ids "101,205", where the view has column 101 "Id" and column 205
        // "Email", give MATCHINGCOLS "Id,Email". The comma is added only once at least one column
        // has been found.
        if((importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD")  ) && (matchCols != null && !matchCols.trim().equals(""))) {
                StringTokenizer tokenizer = new StringTokenizer(matchCols, ",");
                int count = tokenizer.countTokens();
                String[] existColsArr = new String[count];
                int counter = 0;
                while (tokenizer.hasMoreTokens()) {
                    String matchCold = tokenizer.nextToken();
                    boolean colExists=false;
                    for (int i = 0, j = vc.viewCols.size(); i < j; i++) {
                        if (((Long) vc.viewCols.get(i)[0]).longValue() == Long.parseLong(matchCold)) {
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
                    if(!colExists)
                    {
                        throw new ZDBException(ZDBImportErrorCodes.DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT,new Object[0],null);
                    }
                }
               params.put("MATCHINGCOLS",existCols);
            }
        return params;
    }

	/**
	 * Runnable that runs one query on the given statement and keeps either the result set or the
	 * SQLException. Its monitor is notified in every case, so batchFilesAndImport, waiting on it,
	 * wakes up. Only SQLException is caught; any other exception still reaches finally and
	 * notifies, leaving the flag false and sqlEx null, which the caller handles like a timeout.
	 */
	private static class QueryTimeout implements Runnable {

		/**
		 * Set only after executeQuery returns; stays false after a failure and while the query is
		 * still running.
		 */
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
			return rs;
		}

		public void run() {
			try {
				rs = stmt.executeQuery(query);
				isQueryExcuted = true;
			} catch(SQLException sqlEx) {
				isQueryExcuted = false;
				this.sqlEx = sqlEx;
			} finally {
				synchronized(this) {
					notify();
				}
			}
		}
	}

	/**
	 * Builds params for importing into one existing view with an explicit TABLECONFIG and
	 * OVERRIDEIMPPROPS false; CANADDNEWCOLUMN is always true here. tabledetails must contain
	 * SINGLETABLEORQUERY whatever the fetch type, or get throws JSONException. Only fetch types 1
	 * and 2 fill the source arrays, and unlike the first overload no report table names are added.
	 */
	public static JSONObject setBatchImpParams(Long connId, Long dbId, Long objId, JSONObject tabledetails, int onImpError, String scheduleImpType, String dateFormat, String tableConfig, int datafetchtype, String matchCols, ZDBRequest req) throws Exception {
		JSONObject params = new JSONObject();
		params.put("DBID", dbId);
		params.put("CONNECTIONID", connId);
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		vc.getScheduleSet();
		JSONArray objid = new JSONArray();
		objid.put(objId);
		params.put("OBJID", objid);
		params.put("ISEXIST", true);
		params.put("ISSCHEDULED", false);
		params.put("ONIMPERROR", onImpError);
		params.put("SCHEDULEIMPORTTYPE", scheduleImpType);
		params.put("CANADDNEWCOLUMN", true);
		params.put("DATEFORMAT", "dd/MM/yyyy HH:mm:ss");
		params.put("DATAFETCHTYPE", datafetchtype);
		params.put("TABLECONFIG", tableConfig);
		params.put("OVERRIDEIMPPROPS", false);
		
		JSONObject tblorquery = (JSONObject) tabledetails.get("SINGLETABLEORQUERY");
		
		if(matchCols != null){
			params.put("MATCHINGCOLS", matchCols);
		}
		JSONArray cloudSourceTblName = new JSONArray();
		JSONArray cloudSourceSchema =  new JSONArray();
		if(datafetchtype == 1){
			cloudSourceTblName.put(tblorquery.get("ONPREMISETBNAME"));
			String schema = null;
			try{
				schema = (String) tblorquery.get("ONPREMISESCHEMA");
			}catch(JSONException e){
				// schema is optional; null is stored when absent
			}
			cloudSourceSchema.put(schema);
		}
		else if(datafetchtype == 2){
			cloudSourceTblName.put(tblorquery.get("ONPREMISECUSTOMQUERY"));
		}
		params.put("CLOUDSOURCETABLENAME", cloudSourceTblName);
		params.put("CLOUDSOURCESCHEMANAME", cloudSourceSchema);
		return params;
	}

	/**
	 * Schedules a one-time initial sync that carries the whole params JSON as its string input.
	 * The delay handed to getOneTimeSchedulerName is clouddb.import.schedule.starttime, 120000 by
	 * default. The task class depends on the service, because local-database connections have
	 * their own initial-sync task.
	 */
	public static void createBatchSchedule(JSONObject params, Long zuId, int serviceName) throws Exception {
		String batchParams = params.toString();
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
		String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		ZDBSchedulerUtil.updateSchedule(batchParams, "java.lang.String", schedulerName, getTaskDetailsForInitialSync(serviceName), true, null, zuId, null, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	/**
	 * Service slot of the decrypted row; an unknown id throws CONNECTION_NOT_EXIST.
	 */
	public static int getCloudServiceName(Long connId) throws Exception {
		Object[] cloudSourceDet = getCloudDBDataSourceDetails(connId);		
		return (Integer) cloudSourceDet[2];
	}

	/**
	 * The local-database service has its own task descriptions; every other service uses the
	 * cloud-database import schedule task.
	 */
	public static String[] getTaskDetailsForScheduleSync(int serviceName) {
		return serviceName == LOCALDATABASE ? ZRLocalDBImportScheduleTask.LOCALDB_IMP_SCHEDULE_DETAILS : ZRCloudDBImportScheduleTask.CLOUDDB_IMP_SCHEDULE_DETAILS;
	}

	public static String[] getTaskDetailsForInitialSync(int serviceName) {
		if(serviceName == LOCALDATABASE) {
			return ZRLocalDBInitialSyncTask.LOCALDB_INITIAL_SYNC_DETAILS;
		}
		return ZRCloudDBBatchImportTask.CLOUDDB_BATCH_IMP_DETAILS;
	}

	/**
	 * Reads the current failure count and the configured warning count, stores the next count, and
	 * sends a warning mail when the threshold is reached. With warnCount 3, a stored 0 becomes 1
	 * and 1 becomes 2; at 2 the stored value is written as 0 and the mail is sent. With warnCount
	 * 0, 0 < -1 is false, so 0 is always written and no mail goes out.
	 */
	public static void updateFailureCountAndSendWarningmail(Long connId, Long zuId, ZDBRequest req) throws Exception {
		int failurecount = 0;
		String sql = SQLQueryAPI.getSQLString("ZRGetFailureCountFailWarnMailCnt", new Object[][] {{"CONNECTIONID", connId}});
		Object[] res = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(connId));
		int failCountInTbl = (Integer) res[0];
		int warnCount = (Integer) res[1];

		// The failure count resets to 0 once it reaches warnCount - 1
		if (failCountInTbl < warnCount-1) {
			failurecount = failCountInTbl + 1;
		}

		String sql1 = SQLQueryAPI.getSQLString("ZRUpdateLastSyncTimeAndFailureCount", new Object[][] {{"CONNECTIONID", connId}, {"FAILURECOUNT", Integer.valueOf(failurecount)}});
		SQLQueryAPI.executeUpdate(sql1, new RptSQLAdapter(connId));
		LOGGER.log(Level.INFO, "Failure Count updated for the connectionid:" +connId+"with failurecount"+failurecount);

		if (failCountInTbl >= warnCount - 1 && warnCount != 0) {
			// A failure to send the mail is logged and not rethrown, so the count update that has
			// already run stays in place.
			try {
				ZRCloudDBSyncMonitorScheduleTask.sendWarningEmail(connId, warnCount, zuId, req);
			} catch (Exception e) {
				LOGGER.log( Level.SEVERE, "Stack Trace :: ", e );
			}
		}
	}

	/**
	 * Replaces the connection's recurring sync schedule, with the connection id as the task's
	 * string input. schName names the frequency; checkAndRemoveHourlySch passes "none".
	 */
	public static void updateCloudDBSyncSchedule(Long connId, String schName, String timezone, Long zuId, int serviceName) throws Exception {
		ZDBSchedulerUtil.updateSchedule(Long.toString(connId), "java.lang.String", schName, getTaskDetailsForScheduleSync(serviceName), true, null, zuId, timezone, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	/**
	 * Schedules the daily sync-now count task under a name built from the current minute of the
	 * day. For example, 14:35 gives 14*60+35 = 875 and the name "875_daily". The hour and minute
	 * come from the server's default time zone, while the schedule is registered with the user's
	 * time zone. A type of "CLOUD" picks the cloud-database task; any other value picks the
	 * local-file one.
	 */
	public static void createSyncNowUpdateSchedule(Long connId, ZDBRequest req, String type) throws Exception {
		Long zuId = req.getZUID();
		new Date(System.currentTimeMillis());
		Calendar c = Calendar.getInstance();
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		
		int timeInMin = hr * 60 + min;
		String schName = timeInMin + "_daily";
		String[] schTaskDetails =  type.equals("CLOUD") ? ZRCloudDBUpdateSyncNowCountTask.CLOUDDB_SYNCNOWUPDATE_DETAILS : ZRLocalFileUpdateSyncNowCountTask.LOCALFILE_SYNCNOWUPDATE_DETAILS;
		String timezone=ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
		ZDBSchedulerUtil.updateSchedule(connId.toString(), "java.lang.String", schName, schTaskDetails, true, null, zuId, timezone, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	public static void createSyncNowUpdateSchedule(Long connId, ZDBRequest req) throws Exception {
		createSyncNowUpdateSchedule(connId, req, "CLOUD");
	}

	/**
	 * Syncs one table. After confirming the connection owns the object, it sets the object's sync
	 * status to 0 and adds a one-time schedule of the connection's recurring-sync task.
	 * CONNECTIONID is the schedule's unique input, and OBJID and ZUID are added as extra inputs.
	 */
	public static void syncCloudDBTable(Long connId, Long objId, ZDBRequest req) throws Exception {
		checkAndThrowValidConnIdWithOBJID(connId, objId, req);
		updateZRCloudDBSyncDetailsTable(objId, Integer.valueOf(0));
		
		Long zuId = req.getZUID();
		
		int serviceName = getCloudServiceName(connId);
		// Same start delay as createBatchSchedule and connectorSyncNow:
		// clouddb.import.schedule.starttime, 120000 by default.
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
        String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
  		DefaultTaskInputParams uniqDtIp = null;	    
  		ArrayList<DefaultTaskInputParams>  additionaldtIpList = new ArrayList<DefaultTaskInputParams>();
  		
        uniqDtIp = new DefaultTaskInputParams(Long.toString(connId), "CONNECTIONID", "java.lang.Long");       
        DefaultTaskInputParams dtIp2 = new DefaultTaskInputParams(Long.toString(objId), "OBJID", "java.lang.Long");
 	   	additionaldtIpList.add(dtIp2);
 	   	DefaultTaskInputParams dtIp3 = new DefaultTaskInputParams(Long.toString(zuId), "ZUID", "java.lang.Long");
 	   	additionaldtIpList.add(dtIp3); 	   	
 	   	MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(getTaskDetailsForScheduleSync(serviceName), uniqDtIp, additionaldtIpList, schedulerName, false, zuId, null);		
		// The job runs in the connector thread pool, like the other schedules created in this
		// class.
		mjp.setThreadPoolName(ZR_DB_CONNECTOR_THREADPOOL_NAME);
 	    ZDBSchedulerUtil.addSchedule(mjp, null);
	}

	public static void updateCloudDBSyncSchedule(Long connId, String schName, String timezone, Long zuId) throws Exception {
		int serviceName = getCloudServiceName(connId);
		updateCloudDBSyncSchedule(connId, schName, timezone, zuId, serviceName);
	}

	public static void updateSchFailWarnMailCnt(Long connId, int count) throws Exception {
		SQLQueryAPI.executeUpdate("ZDBUpdateSchFailWarnMailCnt", new Object[][] {{"SCHEDULEFAILUREWARNMAILCOUNT", count}, {"CONNECTIONID", connId}}, new RptSQLAdapter(connId));
	}

	public static Object getSchFailWarnMailCnt(Long connId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetSchFailWarnMailCnt", new Object[][] {{"CONNECTIONID", connId}});
		return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
	}

	/**
	 * Manual sync of a whole connection, limited by the sync-now counter in slot 18. Every table
	 * of the connection is set to sync status 0, then a one-time sync-now task is scheduled with
	 * the usual start delay; local-database connections use their own task descriptions.
	 */
	public static void connectorSyncNow(Long connId, Long dbId, Long zuId, ZDBRequest req) throws Exception {
		checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
		Object[] connDet = getCloudDBDataSourceDetails(connId);		
		int serviceName = (Integer) connDet[2];
		int syncNowCount = (Integer) connDet[18];
		// A count of 4 passes and is stored as 5; a count of 5 gives 6 > 5 and is rejected. The
		// count is raised before any table is reset or scheduled.
		if(syncNowCount + 1 > 5){
			throw new ZDBException(CONN_SYNCNOW_CNT_EXCEEDED);
		}
		
		SQLQueryAPI.executeUpdate("ZRUpdateSyncNowCount", new Object[][] {{"CONNECTIONID", connId}, {"SYNCNOWCOUNT", Integer.valueOf(syncNowCount+1)}}, new RptSQLAdapter(connId));
		
		List objIdList= new ArrayList();
		objIdList = getZRTableList(connId);
		for(Object objId: objIdList){
			updateZRCloudDBSyncDetailsTable((Long)objId, Integer.valueOf(0));
			
		}	
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
		String schName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		ZDBSchedulerUtil.updateSchedule(Long.toString(connId), "java.lang.String", schName, serviceName == LOCALDATABASE ? ZRLocalDBImportScheduleTask.LOCALDB_SYNC_NOW_DETAILS : ZRCloudDBImportScheduleTask.CLOUDDB_SYNC_NOW_DETAILS, true, null, zuId, null, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	/**
	 * Builds a table grid over the view and returns the JSON that the grid's header and permission
	 * script generators fill in.
	 */
	public static  JSONObject getColumnAndPermissionDetails(Long viewId, HttpServletRequest request) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBGridRequest gridReq = new ZDBGridRequest(req, null);
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, gridReq);
        ZDBGrid grid = new ZDBTableGrid("dg", "11", vc, gridReq);
        JSONObject jsonResp = new JSONObject();
        grid.generateHeaderScript(jsonResp);
        grid.generatePermissionScript(jsonResp);
        return jsonResp;
	}

	/**
	 * Hourly schedules are refused only to free-plan users who do not have the per-user
	 * hourly-schedule enablement.
	 */
	public static Boolean isHourlySchAllowed(Long zuId, ZDBRequest req) throws Exception {
		if(ZDBPaymentAPI.isFreePlan(zuId, req) && !ZDBIntegrationUtil.userEnableForHourlySchedule(zuId, req)) {
			return false;
		}
		return true;
	}

	/**
	 * When the connection's current schedule type (slot 1) is HOURS and the user may no longer use
	 * hourly schedules, the schedule is replaced with "none" and true is returned. In every other
	 * case nothing changes and false is returned.
	 */
	public static Boolean checkAndRemoveHourlySch(Long connId, Long zuId, ZDBRequest req) throws Exception {
		Object[] scheduleDet =  ZDBImportSchedule.getScheduleType(connId, "CLOUDDB_IMP_SCHEDULE_DETAILS");
		Boolean isRemoved = false;
		if(scheduleDet != null) {

			if((scheduleDet[1]!= null) && (scheduleDet[1].equals("HOURS"))) {
				if(isHourlySchAllowed(zuId, req)) {
					return isRemoved;
				}
				LOGGER.log(Level.INFO, "Hourly scheduled disabled for connection id::" + connId);

				updateCloudDBSyncSchedule(connId, "none", null, null);
				isRemoved = true;
			}
		}
		return isRemoved;
	}

	/**
	 * Runs a scheduled or initial import of one table. The stored connection is opened in schedule
	 * mode, the query validated and run on a QueryTimeout thread, and the rows streamed through
	 * WriteData, which writes and uploads CSV batches. On success WriteData's import id string is
	 * returned. The query-timeout, write-timeout and exception paths record an import audit row
	 * with status 2 and return "error_<objid>" instead of throwing.
	 */
	public static String batchFilesAndImport(Long connId, Long objId, String query, String[] cloudSourceTableName, String viewName, JSONObject params, ZDBRequest req) throws Exception {
		
		DBConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
		    // true marks the call as scheduled, which changes how getConnection reports login and
		    // network errors.
		    conn = getConnection(connId,true);
			int dbtype = getDBTypeFromConnId(connId);
			validateSelectQuery(req, query);
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			
			if(DbTypeUtil.getDBTypeObj(dbtype).getString("SET_FETCHSIZE_AS_INTEGER_MIN_VALUE").equals("TRUE")) {
				stmt.setFetchSize(Integer.MIN_VALUE);
			}
			else {
				// Other types use the per-user CLOUDDBQUERYFETCHSIZE, 1000 by default.
				stmt.setFetchSize(getFetchSizeForUser(req));
			}
			
			// The timeout is in milliseconds. Only database types listed in
			// clouddb.querytimeout.db also get a driver-side timeout, in whole seconds: 300000 ms
			// gives 300 s, and 1500 ms gives 1 s.
			long queryTimeout = Long.parseLong(ZDBUserProps.getUserProp("clouddb.query.execute.timeout", req, ZDBGlobalSettings.get("clouddb.query.execute.timeout")));
		    if(setQueryTimeOutForDB(dbtype)) {
		    	LOGGER.log(Level.INFO, " Setting query timeout: "+queryTimeout);
				stmt.setQueryTimeout((int)(queryTimeout/(long)1000));
			}
		    // Run the query in a separate thread so that it can be cancelled when it exceeds the timeout
		    QueryTimeout qt = new QueryTimeout(query, stmt);
		    Thread t = null;
		    synchronized(qt) {
			    t = new Thread(qt);
	 	    	t.start();
		    	// The wait allows 10% beyond the timeout, e.g. 300000 ms waits 330000 ms, which
		    	// leaves room for a driver-side timeout to surface first as an SQLException.
		    	qt.wait(queryTimeout + queryTimeout/10);
		    }
		    // Query not finished. If it failed, sqlEx holds the cause; if it is still running, it
		    // is cancelled either through the connection's own cancel query or with
		    // Statement.cancel. Either way the failure is logged, audited as QUERYFAILED with
		    // status 2, and the error string is returned.
		    if(!qt.isQueryExcuted) {
		    	LOGGER.log(Level.INFO, "Cancelling Statement");
				if(qt.sqlEx == null) {
					if(conn.cancelStatementImplented()) {
						LOGGER.log(Level.INFO, "Cancelling via another query");
						conn.cancelStatement();
					} 
					else {
						LOGGER.log(Level.INFO, "Using statement cancel");
		    			stmt.cancel();
		    		}
		    	}
		    	ZDBException ex = new ZDBException(QUERY_EXECUTE_ERROR, new Object[]{qt.sqlEx != null ? qt.sqlEx.getMessage() : "Called Cancel On Statement."}, qt.sqlEx);
				String errorMsg = com.adventnet.zoho.db.qa.RequestLogUtil.logException(req, ex, true).getMsgForClient(req);
				updateImportAudit(objId, errorMsg, "QUERYFAILED", 2, (String) params.get("SCHEDULEIMPORTTYPE"),req);
				return "error_"+objId; 	
		    }
		    
		    // Reads the result set the query thread stored. Because the query thread writes it
		    // before notify inside the same monitor this thread waited on, the value is visible
		    // here.
		    rs = qt.rs;
			WriteData wd = null;
			// The current user is captured on this thread because WriteData runs on another thread
			// and sets it there with IAMUtil.setCurrentUser.
			User user = IAMUtil.getCurrentUser();
			// cloudSourceTableName is null for custom queries; otherwise slot 0 is the table and
			// slot 1 the schema.
			String tableName = cloudSourceTableName != null ? cloudSourceTableName[0] : null;
			String schema = cloudSourceTableName != null ? cloudSourceTableName[1] : null;
			wd = new WriteData(conn, rs, objId, false, tableName, schema, viewName, query, params, user, req);
			Thread write = null;
			long fileWriteTimeout = 0;
		    // Same start-then-wait under the writer's monitor as in fetchSampleData, so the
		    // writer's notify cannot come before the wait.
		    synchronized(wd) {
			    write = new Thread(wd);
	 	    	fileWriteTimeout = Long.parseLong(ZDBUserProps.getUserProp("clouddb.file.write.timeout", req, ZDBImportUtil.getImportZuid(req), ZDBGlobalSettings.get("clouddb.file.write.timeout")));
	 	    	write.start();
		    	wd.wait(fileWriteTimeout);
		    }
		    // Only a timeout with no recorded exception is handled here. When WriteData recorded
		    // an exception, action has already reported it through
		    // DataUploadHandler.handleFileUploadFailure, and impStr is returned as it stands.
		    if(!wd.isCompleted && wd.exception == null) {
		    	write.interrupt();
				write.join(fileWriteTimeout/100);
				if(!wd.isInterrupted) {
					LOGGER.log(Level.SEVERE," "+"Killing SSH Tunnel for Connection Id:  " +connId);
		            conn.killConnection();
					LOGGER.log(Level.SEVERE," "+"SSHTunnel abruptly killed for Connection Id:  " +connId);
		        }
				ZDBException ex = new ZDBException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR, new Object[] {wd.hm.get("SUPPORT_MAID_ID")}, null);
				String errorMsg = com.adventnet.zoho.db.qa.RequestLogUtil.logException(req, ex, true).getMsgForClient(req);
				updateImportAudit(objId, errorMsg, "QUERYFAILED", 2, (String) params.get("SCHEDULEIMPORTTYPE"),req);
				return "error_"+objId;  	
		    }
		    return wd.impStr;
		}  catch(Exception ex) {
			String errorMsg = com.adventnet.zoho.db.qa.RequestLogUtil.logException(req, ex, true).getMsgForClient(req);
			updateImportAudit(objId, errorMsg, "QUERYFAILED", 2, (String) params.get("SCHEDULEIMPORTTYPE"), req);
			return "error_"+objId;
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(stmt != null) {
				stmt.close();
			}
			if(conn != null) {
				conn.close();
			}
		}
	}

    /**
     * Opens a connection from the stored, decrypted settings and passes isFromSchedule on to the
     * error mapping.
     */
    public static DBConnection getConnection(Long connId, boolean isFromSchedule) throws Exception {
        Object[] connDetails = getCloudDBDataSourceDetails(connId);
        return getConnection((int) connDetails[2]
                ,(int) connDetails[3]
                ,(String) connDetails[4]
                ,(String) connDetails[9]
                ,(String) connDetails[8]
                ,(String) connDetails[21]
                ,(String) connDetails[22]
                ,(String) connDetails[24]
                ,(String) connDetails[23]
                ,(int) connDetails[5]
                ,(String) connDetails[6]
                ,(String) connDetails[7]
                ,(String) connDetails[10]
                ,(Boolean) connDetails[11]
                ,isFromSchedule
            );
    }

    public static DBConnection getConnection(int serviceName, int dbtype, String hostName, String sid,String instanceName,String warehouseName, String s3OutputLocation,String refreshToken, String projectId, int port, String userName, String password, String cloudDBName, Boolean useSSL)
            throws Exception {
        return getConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation,refreshToken, projectId, port, userName, password, cloudDBName, useSSL,false);
    }

    /**
     * Same as the Long overload with isFromSchedule false; callers holding a Long reach it through
     * longValue().
     */
    public static DBConnection getConnection(long connId) throws Exception {
        Object[] connDetails = getCloudDBDataSourceDetails(connId);
        return getConnection((int) connDetails[2]
                ,(int) connDetails[3]
                ,(String) connDetails[4]
                ,(String) connDetails[9]
                ,(String) connDetails[8]
                ,(String) connDetails[21]
                ,(String) connDetails[22]
                ,(String) connDetails[24]
                ,(String) connDetails[23]
                ,(int) connDetails[5]
                ,(String) connDetails[6]
                ,(String) connDetails[7]
                ,(String) connDetails[10]
                ,(Boolean) connDetails[11]
                ,false
        );
    }

    /**
     * Refuses hosts that resolve to addresses IPUtil.isPrivateIP flags, or to localhost. The
     * refusal is skipped for the local-database service (OPLOCALDATABASE on on-premise builds) and
     * when zdb.clouddb.localhost.check.enable is false. It then opens the connection and sets its
     * network timeout. Driver failures are turned into ZDBException codes: first by database type
     * and error code, then by walking the cause chain for network exceptions, and finally into a
     * general error.
     */
    private static DBConnection getConnection(int serviceName, int dbtype, String hostName, String sid,String instanceName,String warehouseName,String s3OutputLocation,String refreshToken, String projectId, int port, String userName, String password, String cloudDBName, Boolean useSSL, boolean isFromSchedule)
            throws Exception {
        DBConnection conn = null;
        try {
            boolean isPrivateIPAddress = false;
            // Windows-authenticated SQL Server on on-premise builds takes the host as DOMAIN\host,
            // and only the part after the backslash is checked. A host without a backslash gives
            // SQL_WINDOWS_HOSTNAME_ERROR, and this path skips the private-address refusal below.
            if (dbtype == SQLSERVERWINDOWSAUTHENTICATION && ZDBUtil.IS_ONPREMISE_BUILD) {//SQL SERVER windows credential
                // The Java literal "\\\\" is the regex for one literal backslash, so DOMAIN\db01
                // splits into DOMAIN and db01.
                String[] splitHostName = hostName.split("\\\\");
                try {
                    isPrivateIPAddress = isPrivateIPAddress(splitHostName[1]);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    throw new ZDBException(SQL_WINDOWS_HOSTNAME_ERROR);
                }
            } else {
                JSONObject dbObj = DbTypeUtil.getDBTypeObj(dbtype);
                // A SNOWFLAKE host may be entered as a bare account name. The
                // .snowflakecomputing.com suffix is appended before resolving, as getConnectionURL
                // does when it builds the URL.
                if (serviceName == SNOWFLAKE) {// this condition is only for Snowflake
                    if(!hostName.contains(".snowflakecomputing.com")) {
                        String snowflakeEndpoint = hostName +".snowflakecomputing.com";
                        isPrivateIPAddress = isPrivateIPAddress(snowflakeEndpoint);
                    } else {
                        isPrivateIPAddress = isPrivateIPAddress(hostName);
                    }
                } else if (dbObj.getString("HOSTNAME_REQUIRED").equals("TRUE")) {
                    // Types that need a host name are checked, except the AMAZONATHENA service.
                    if(serviceName != AMAZONATHENA) {
                        isPrivateIPAddress = isPrivateIPAddress(hostName);
                    }
                }

                int servName;
                if (ZDBUtil.IS_ONPREMISE_BUILD) {
                    servName = OPLOCALDATABASE;//onpremise build
                } else {
                    servName = LOCALDATABASE;//production(or)staging
                }
                if (isPrivateIPAddress && serviceName != servName && Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.clouddb.localhost.check.enable", "true"))) {
                    throw new ZDBException(DBLOCALHOST_ERROR);
                }
            }
            LOGGER.log(Level.INFO, "Connecting to cloud db");
            conn = getDBConnection(serviceName, dbtype, hostName, sid, instanceName,warehouseName,s3OutputLocation,refreshToken, projectId, port, userName, password, cloudDBName, useSSL);
            // import.clouddb.networktimeout is in seconds and is multiplied by 1000 here, e.g. the
            // default 60 becomes 60000.
            conn.setNetworkTimeout(Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.networktimeout", "60")) * 1000, dbtype);
            return conn;
        } catch (UnknownHostException uke) {
            if (serviceName == SNOWFLAKE) {
                throw new ZDBException(UNKNOWN_ACCOUNTNAME_ERROR);
            }
            throw new ZDBException(UNKNOWN_DBHOST_ERROR);
        } catch (SQLException sqlEx) {
            LOGGER.log(Level.INFO, "Exception occured in connecting to cloud db::{0}", sqlEx.getMessage());
            String errMsg = sqlEx.getMessage();
            int errCode = sqlEx.getErrorCode();
            String zohoIPHelpDoc = ZDBGlobalSettings.get("zoho.publicip.doc");
            Throwable th = sqlEx.getCause();
            boolean isNetWorkError = canShowIPAddressesError(th, isFromSchedule);
            if (dbtype == ORACLE && !isNetWorkError) {
                switch (errCode) {
                    // Oracle driver error code 17002 gets a message that includes the public-IP
                    // help document; any other Oracle code gives the general connection error.
                    case 17002:
                        throw new ZDBException(DB_CONN_ERR_ORCL_IOEXP, new Object[]{sqlEx.getMessage(), zohoIPHelpDoc}, sqlEx);
                    default:
                        throw new ZDBException(CONNECTION_ESTABLISH_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            } else if (((dbtype == SQLSERVER) || (dbtype == AZURESQLDATABASE) || (dbtype == AZURESQLWAREHOUSE)) && !isNetWorkError) {
                // The specific login and missing-database messages are used only outside
                // schedules; scheduled calls get the general error with the driver's message.
                if (errCode == SQLSERVER_LOGIN_ERROR && isFromSchedule == false) {
                    throw new ZDBException(DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                } else if (errCode == SQLSERVER_DB_DOES_NOT_EXIST && isFromSchedule == false) {
                    throw new ZDBException(DB_CONN_ERR_DB_NOT_PRESENT, new Object[]{cloudDBName}, sqlEx);
                } else {
                    throw new ZDBException(CONNECTION_ESTABLISH_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            } else if (((dbtype == POSTGRESQL) || (dbtype == REDSHIFTDB) || (dbtype == HEROKUPOSTGRESQL) || (dbtype == AURORAPGSQL)) && !isNetWorkError) {
                throw new ZDBException(CONNECTION_ESTABLISH_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
            } else if (dbtype == ATHENADB) {
                if (errCode == ATHENA_AWSREGION_ERROR) {//AWSREGION_NOTFOUND
                    throw new ZDBException(ATHENA_AWSREGION_NOTFOUND, new Object[]{hostName}, sqlEx);
                } else if(errCode == ATHENA_LOGIN_ERROR) {
                    throw new ZDBException(ATHENA_DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                }
            } else if (dbtype == BIGQUERY) {
                if(errCode == BIGQUERY_PROJECTID_ERROR) {
                    throw new ZDBException(BIGQUERY_PROJECT_NOTFOUND, new Object[]{projectId}, sqlEx);
                }
            } else if ((dbtype == MYSQL) || (dbtype == MARIADB) || (dbtype == AURORAMYSQL) || (dbtype == MEMSQL)) {
                if (errCode == MYSQL_LOGIN_ERROR && isFromSchedule == false) {
                    errMsg = "Access denied for user " + userName + ". Login failed.";
                    throw new ZDBException(DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                } else if (errCode == MYSQL_DB_DOES_NOT_EXIST && isFromSchedule == false) {
                    throw new ZDBException(DB_CONN_ERR_DB_NOT_PRESENT, new Object[]{cloudDBName}, sqlEx);
                }
            } else if(dbtype == SNOWFLAKEDB) {
                if(errCode == 200002 && errMsg.contains("Error code: 390420")) {
                    throw new ZDBException(DB_CONN_ERR_CONNECT_ERROR, new Object[]{sqlEx.getMessage(), zohoIPHelpDoc}, sqlEx);
                } else if(errCode == SNOWFLAKE_LOGIN_ERROR) {
                    throw new ZDBException(DB_CONN_ERR_LOGIN, new Object[]{userName}, sqlEx);
                }
            }
            // Walks getCause() from the driver exception's cause; the first recognised network
            // exception decides the code. A refused connection on the PostgreSQL family is not
            // mapped here, and the walk goes on to deeper causes.
            while (th != null) {
                errMsg = th.getMessage();
                if (th instanceof UnknownHostException) {
                    if (serviceName == AMAZONATHENA) {
                        throw new ZDBException(UNKNOWN_S3OUTPUTLOCATION_ERROR);
                    } else if (serviceName == SNOWFLAKE) {
                        throw new ZDBException(UNKNOWN_ACCOUNTNAME_ERROR);
                    }
                    throw new ZDBException(UNKNOWN_DBHOST_ERROR);
                } else if (th instanceof ConnectException) {
                    if (errMsg.equalsIgnoreCase("Connection refused")) {
                        if ((dbtype != POSTGRESQL) && (dbtype != REDSHIFTDB) && (dbtype != HEROKUPOSTGRESQL) && (dbtype != AURORAPGSQL)) {
                            throw new ZDBException(DB_CONN_ERR_CONN_REFUSED, new Object[]{sqlEx.getMessage()}, sqlEx);
                        }
                    } else if (errMsg.equalsIgnoreCase("Connection timed out")) {
                        throw new ZDBException(DB_CONN_ERR_CONN_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
                    }
                } else if (th instanceof NoRouteToHostException) {
                    if (errMsg.equalsIgnoreCase("No route to host")) {
                        throw new ZDBException(DB_CONN_ERR_NOROUTETOHOST, new Object[]{sqlEx.getMessage()}, sqlEx);
                    }
                } else if ((th instanceof SocketTimeoutException) && (dbtype == DB2)) {
                    throw new ZDBException(DB_CONN_ERR_ORCL_IOEXP, new Object[]{sqlEx.getMessage()}, sqlEx);
                } else if (th instanceof SocketTimeoutException && errMsg.equalsIgnoreCase("connect timed out")) {
                    throw new ZDBException(DB_CONN_ERR_SOCK_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
                } else if ((isNetWorkError)) {
                    throw new ZDBException(DB_CONN_ERR_SOCK_ERROR, new Object[]{sqlEx.getMessage(), zohoIPHelpDoc}, sqlEx);
                }
                th = th.getCause();
            }
            LOGGER.log(Level.INFO, "Error occured in connecting to cloud db" + sqlEx.getMessage());
            // Fallback: a message longer than 200 characters is cut to its first 100 plus "...". A
            // 250-character message becomes 103 characters; a 180-character message is kept whole.
            throw new ZDBException(CONNECTION_ESTABLISH_ERROR_GENERAL, new Object[]{sqlEx.getLocalizedMessage().length() > 200 ? sqlEx.getLocalizedMessage().substring(0, 100) + "..." : sqlEx.getLocalizedMessage()}, null);
        }
    }

    /**
     * Only the immediate cause is tested. The IP-address hint is withheld from client-portal users
     * and from scheduled calls, which then get the more general codes.
     */
    private static boolean canShowIPAddressesError(Throwable th, boolean isFromSchedule) {
        User user = IAMUtil.getCurrentUser();
        return (th instanceof SocketTimeoutException || th instanceof SocketException || th instanceof ConnectException) &&
                !(user != null && user.isClientPortalUser()) &&
                !isFromSchedule;
    }

    /**
     * Driver class for a service and type pair. Two fixed pairs return built-in driver names; all
     * others read DRIVER_CLASS from the type's JSON, replaced by OP_DRIVER_CLASS on on-premise
     * builds when that key exists. A JSON error is logged and null is returned.
     */
    public static String getClassName(int serviceName, int dbType) {
        if(serviceName == AZURE && dbType == SQLSERVER) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        if(serviceName == REDSHIFT && dbType == POSTGRESQL) {
            return "com.amazon.redshift.jdbc42.Driver";
        }
        try {
            JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj(dbType);
            String driverClassName = dbTypeObj.getString("DRIVER_CLASS"); //No I18N
            if(ZDBUtil.IS_ONPREMISE_BUILD && dbTypeObj.has("OP_DRIVER_CLASS")) {//No I18N
                driverClassName = dbTypeObj.getString("OP_DRIVER_CLASS"); //No I18N
            }
            return driverClassName;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Error occurred while parsing dbtypes json", e);
            return null;
        }
    }

    /**
     * Passes empty strings for warehouse, refresh token and project id.
     */
    public static String getConnectionURL(int serviceName, int dbType, String hostName, String sid, String instanceName ,int port, String dbName, Boolean useSSL)
            throws Exception {
        return getConnectionURL(serviceName,dbType,hostName,sid,instanceName,"","","",port,dbName,useSSL);
    }

    /**
     * Fills the type's JDBC URL template. The placeholders <HOSTNAME>, <PORT>, <DATABASENAME> and
     * <NAME_SYNTAX> for optional parameters are replaced, then proxy settings are appended for
     * types that ask for them. Three service and type pairs skip the template and use fixed URL
     * forms. A missing key in the type JSON is logged and null is returned.
     */
    public static String getConnectionURL(int serviceName, int dbType, String hostName, String sid, String instanceName,String warehouseName,String refreshToken,String projectId, int port, String dbName, Boolean useSSL)
            throws Exception {
        if(serviceName == AZURE && dbType == SQLSERVER) {
            String azure = "jdbc:sqlserver://" + hostName + ":" + port + ";databaseName=" + dbName + ";ssl=require"; //No I18N
            return azure;
        }
        if(serviceName == REDSHIFT && dbType == POSTGRESQL) {
            String redshift = "jdbc:redshift://" + hostName + ":" + port + "/" + dbName;
            if(useSSL) {
                redshift += "?ssl=true";
            }
            return redshift;
        }
        if(serviceName == HEROKU && dbType == POSTGRESQL) {
            return "jdbc:postgresql://" + hostName + ":" + port + "/" + dbName + "?OpenSourceSubProtocolOverride=true&ssl=true";
        }
        StringBuilder toReturn = new StringBuilder();
        JSONObject dbTypeObj = null;
        try {
            dbTypeObj = DbTypeUtil.getDBTypeObj(dbType);
            String jdbc = dbTypeObj.getString("JDBCURL");

            // The template's <DOMAINNAME> takes the part before the backslash.
            if (dbType == SQLSERVERWINDOWSAUTHENTICATION && ZDBUtil.IS_ONPREMISE_BUILD) {//SQL SERVER windows credential
                String[] splitHostName = hostName.split("\\\\");
                jdbc = jdbc.replaceAll("<DOMAINNAME>", splitHostName[0]);
                hostName = splitHostName[1]; //keep only the host part after the domain
            }
            if (jdbc.contains("<HOSTNAME>")) {
                if(serviceName == SNOWFLAKE) {
                    if(!hostName.contains(".snowflakecomputing.com")) {
                        hostName = hostName +".snowflakecomputing.com";
                    }
                }
                jdbc = jdbc.replaceAll("<HOSTNAME>", escapeRegexReplacementParam(hostName));
            }
            if (jdbc.contains("<PORT>")) {
                jdbc = jdbc.replaceAll("<PORT>", String.valueOf(port));
            }
            // The database name is substituted only for types whose DATABASENAME_REQUIRED is TRUE;
            // SNOWFLAKE database names are uppercased first.
            Boolean dbNameNeeded = "TRUE".equals(dbTypeObj.getString("DATABASENAME_REQUIRED"));
            if (dbNameNeeded && jdbc.contains("<DATABASENAME>")) {
                if(serviceName == SNOWFLAKE) {
                    dbName = dbName.toUpperCase();
                }
                jdbc = jdbc.replaceAll("<DATABASENAME>", escapeRegexReplacementParam(dbName));
            }
            // OPTIONAL_PARAMS lists parameter names. For each one marked required, its SYNTAX
            // snippet with the value inserted replaces <NAME_SYNTAX>. A required parameter with no
            // value, or a name not handled below, has its placeholder removed. If SID's SYNTAX
            // were ";sid=<SID>" and sid "ORCL", <SID_SYNTAX> would become ";sid=ORCL". Parameters
            // not marked required are left untouched.
            if (dbTypeObj.has("OPTIONAL_PARAMS")) {
                String[] optionalParams = String.valueOf(dbTypeObj.get("OPTIONAL_PARAMS")).split(",");
                for(String optParam : optionalParams) {
                    if("TRUE".equals(dbTypeObj.getJSONObject(optParam).getString("REQUIREMENT"))) {
                        if(optParam.equals("INSTANCENAME") && instanceName != null && !instanceName.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(instanceName));

                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if(optParam.equals("WAREHOUSENAME") && warehouseName != null && !warehouseName.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            // The warehouse name is uppercased before it is inserted.
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(warehouseName.toUpperCase()));
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if (optParam.equals("SID") && sid != null && !sid.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(sid));
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if (optParam.equals("PROJECTID") && projectId != null && !projectId.isEmpty()) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            optParamSyntax = optParamSyntax.replaceAll("<" + optParam + ">", escapeRegexReplacementParam(projectId));
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", escapeRegexReplacementParam(optParamSyntax));
                        } else if (optParam.equals("SSL") && useSSL) {
                            String optParamSyntax = dbTypeObj.getJSONObject(optParam).getString("SYNTAX");
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", optParamSyntax);
                        } else if(optParam.equals("OAUTH") && refreshToken != null && !refreshToken.isEmpty()) {
                            Integer queryTimeout = Integer.parseInt(ZDBUserProps.getUserProp("clouddb.query.execute.timeout", null, ZDBSecurityAPI.getZUID(), ZDBGlobalSettings.get("clouddb.query.execute.timeout")));
                            String oauthParam = ";OAuthRefreshToken=" + refreshToken + ";OAuthClientId=" + ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTID") + ";OAuthClientSecret=" + ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTSECRET") + ";Timeout=" + queryTimeout;
                            jdbc = jdbc.replaceAll("<" + optParam + ">", oauthParam);
                        } else {
                            jdbc = jdbc.replaceAll("<" + optParam + "_" + "SYNTAX" + ">", "");
                        }
                    }
                }
            }
            toReturn.append(jdbc);
            // Types flagged SET_PROXY_IN_URL get the proxy host, port, user and password appended
            // as semicolon-separated URL properties.
            if ("TRUE".equals(dbTypeObj.getString("SET_PROXY_IN_URL"))) {
                String proxyDetails = ";ProxyHost="+ ConnectorUtil.ProxySettings.getHost()+";ProxyPort="+ ConnectorUtil.ProxySettings.getPort()
                        +";ProxyUsername="+ ConnectorUtil.ProxySettings.getUsername()+";ProxyPassword="+ ConnectorUtil.ProxySettings.getPassword();
                toReturn.append(proxyDetails);
            }
            return toReturn.toString();
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Error occurred while parsing dbtypes json", e);
            return null;
        }
    }

	/**
	 * Inserts the encrypted row unless connId is the -10 that createCloudDBDataSource returns for
	 * a null dbId. A duplicate in the same database throws DATA_SOURCE_ALREADY_EXISTS before the
	 * insert. The values are positional, so their order must follow the ZRCreateCloudDataSource
	 * template.
	 */
	public static void addDataSource(Long connId,Long dbId,int serviceName,int dbtype,String hostName,String sid,String instanceName,String warehouseName,String s3OutputLocation,String projectId,String refreshToken,int port,String driverClass,String jdbcUrl,String userName,String password,String cloudDBName,Boolean useSSL,Long createdTime,Long createdBy) throws Exception{
		if(connId.longValue() != -10L){ 
			boolean connExists = connectionAlreadyExists(dbId,dbtype,hostName,sid,instanceName,warehouseName,s3OutputLocation,projectId,port,driverClass,jdbcUrl,userName,cloudDBName);
			if(connExists){
				throw new ZDBException(DATA_SOURCE_ALREADY_EXISTS);
			}
			Object[] obj = new Object[]{connId,dbId,serviceName,dbtype,useSSL,createdBy,createdTime,EARUtil.encrypt(hostName),EARUtil.encrypt(port+""),EARUtil.encrypt(userName),EARUtil.encrypt(password),EARUtil.encrypt(instanceName,false),EARUtil.encrypt(warehouseName,false),EARUtil.encrypt(s3OutputLocation,false),EARUtil.encrypt(projectId,false),EARUtil.encrypt(refreshToken,false),EARUtil.encrypt(sid,false),EARUtil.encrypt(cloudDBName,false),EARUtil.encrypt(driverClass,false),EARUtil.encrypt(jdbcUrl,false)};
			List<Object[]> varInfo = new ArrayList<Object[]>();
			varInfo.add(obj);
			String sql = SQLQueryAPI.getSQLString("ZRCreateCloudDataSource", new Object[][]{{"VARINFO",varInfo}});
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(connId));
		}
	}

	/**
	 * Checks if a data source is already present for the given credentials in the given database
	 * @param dbId
	 * @param dbtype
	 * @param hostName
	 * @param sid
	 * @param instanceName
	 * @param warehouseName
	 * @param s3OutputLocation
	 * @param projectId
	 * @param port
	 * @param driverClass
	 * @param jdbcUrl
	 * @param userName
	 * @param dbName
	 * @return
	 * @throws Exception
	 */
	public static boolean connectionAlreadyExists(Long dbId,int dbtype,String hostName,String sid,String instanceName,String warehouseName,String s3OutputLocation,String projectId,int port,String driverClass,String jdbcUrl,String userName,String dbName) throws Exception {
		// Matching is done on encrypted values, so it depends on EARUtil.encrypt returning the
		// same text for the same input. Value-based JDBC connections are matched on driver class,
		// URL and user. All others are matched on host, port, instance, warehouse, S3 location,
		// project, SID, user and database name; password, SSL and refresh token are not part of
		// the match.
		String sql = null;
		if(dbtype == JDBCCONNECTION){
			Object[][] connInfo = new Object[][]{{"DBID",dbId},{"DATABASETYPE",dbtype},{"ENCRYPTED_DRIVERCLASS",EARUtil.encrypt(driverClass)},{"ENCRYPTED_JDBCURL",EARUtil.encrypt(jdbcUrl)},{"ENCRYPTED_USERNAME",EARUtil.encrypt(userName)}};
			sql = SQLQueryAPI.getSQLString("ZRCheckDataSourceExistsForJDBC", connInfo);
		}else{
			Object[][] connInfo = new Object[][]{{"DBID",dbId},{"DATABASETYPE",dbtype},{"ENCRYPTED_HOSTNAME",EARUtil.encrypt(hostName)},{"ENCRYPTED_PORT",EARUtil.encrypt(port+"")},{"ENCRYPTED_INSTANCENAME",EARUtil.encrypt(instanceName)},{"ENCRYPTED_WAREHOUSENAME",EARUtil.encrypt(warehouseName)},{"ENCRYPTED_S3OUTPUTLOCATION",EARUtil.encrypt(s3OutputLocation)},{"ENCRYPTED_PROJECTID",EARUtil.encrypt(projectId)},{"ENCRYPTED_SID",EARUtil.encrypt(sid)},{"ENCRYPTED_USERNAME",EARUtil.encrypt(userName)},{"ENCRYPTED_CLOUDDATABASENAME",EARUtil.encrypt(dbName)}};
			sql = SQLQueryAPI.getSQLString("ZRCheckDataSourceExists", connInfo);
		}
		Long connId = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
		if(connId == null) {
			return false;
		}
		return true;
	}

	/**
	 * Populate lookup details for the foreign keys among the given tables
	 * @param connId
	 * @param dbId
	 * @param tbls
	 * @throws Exception
	 */
	public static void fetchLookup(Long connId, Long dbId, ArrayList<String> tbls) throws Exception{
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = getConnection(connId.longValue());
			DatabaseMetaData md = conn.getMetaData();
			for(String tbl : tbls) {
				if (rs != null) {
					rs.close();
				}
				// Catalog and schema are passed as null, so per JDBC they do not narrow the
				// search, and tables with this name in any schema are included.
				rs = md.getImportedKeys(null, null, tbl);
				while(rs.next()) {
					String pk_Tbl = rs.getString("PKTABLE_NAME");
					if(tbls.contains(pk_Tbl)) {
						String fk_Tbl = rs.getString("FKTABLE_NAME");
						String pk_Col = rs.getString("PKCOLUMN_NAME");
						String fk_Col = rs.getString("FKCOLUMN_NAME");
						Long parObjId = getObjIdForLookup(connId, pk_Tbl);
						Long childObjId = getObjIdForLookup(connId, fk_Tbl);
						ZRODataAPI.addLookupDetails(dbId, parObjId, childObjId,pk_Col, fk_Col);
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}finally {
			if (rs != null) {
				rs.close();
			}if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Finds the report object by its encrypted source table name within the connection; null when
	 * there is none.
	 */
	private static Long getObjIdForLookup(Long connId, String tableName) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetObjIdForLookUp", new Object[][]{{"CONNECTIONID",connId},{"ENCRYPTED_ONPREMISETBNAME",EARUtil.encrypt(tableName)}});
		return (Long) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(connId));
	}

	/**
	 * Get list of table names from the cloud database with the given connection details
	 * @return
	 * @throws Exception
	 */
	public static List<String[]> getCloudDBTableNamesAsList(int serviceName, int dbtype,String hostName,String sid,String instanceName,String warehouseName,String s3OutputLocation,String refreshToken ,String projectId,int port,String userName,String password, String dbName,Boolean useSSL) throws Exception {
		Connection conn = null;
		ResultSet rs = null;
		List<String[]> tbNames = new ArrayList<String[]>();	
		try {
			conn = getConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation, refreshToken, projectId, port, userName, password, dbName, useSSL);
			DatabaseMetaData dbMetaData = conn.getMetaData();
			JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj(dbtype);
			Boolean schemaSupported = isSchemaSupported(dbtype);
			String[] typeArgs = dbTypeObj.getString("TABLE_TYPE").split(",");
			if(dbTypeObj.getString("SEND_USER_NAME_FOR_TABLES_LIST").equals("TRUE")){
				rs = dbMetaData.getTables(null, userName.toUpperCase(), null, typeArgs);
			} else if(dbTypeObj.has("SEND_DBNAME_AS_SCHEMA_PATTERN") && dbTypeObj.getString("SEND_DBNAME_AS_SCHEMA_PATTERN").equals("TRUE")) {
				rs = dbMetaData.getTables(null, dbName, null, typeArgs);
			} else if(dbTypeObj.has("SEND_DBNAME_AS_CATALOG") && dbTypeObj.getString("SEND_DBNAME_AS_CATALOG").equals("TRUE")) {
				rs = dbMetaData.getTables(dbName, null, null, typeArgs);
			} else if(dbTypeObj.has("SEND_DBNAME_IN_CAPS_AS_CATALOG") && dbTypeObj.getString("SEND_DBNAME_IN_CAPS_AS_CATALOG").equals("TRUE")) {
				rs = dbMetaData.getTables(dbName.toUpperCase(), null, null, typeArgs);
			}
			else{
				rs = dbMetaData.getTables(null, null, null, typeArgs);
			}
			/* For service 11, skip tables whose TABLE_CAT does not match the projectId */
			while(rs.next()){
				if(serviceName == GOOGLEBIGQUERY) {
					if(!rs.getString("TABLE_CAT").equalsIgnoreCase(projectId)) {
						continue;
					}
				}
				String scheme = rs.getString("TABLE_SCHEM");
				String tblname = rs.getString("TABLE_NAME");
				// Each entry is {table} or {table, schema}. The schema is kept only for types with
				// schema support, so schema "public" and table "orders" on a type without it give
				// {"orders", null}, which checkIfSchemaInfoPresent treats as schema-less.
				String[] tblNmaeWithScheme =scheme != null ? new String[2]:new String[1];
				tblNmaeWithScheme[0]=tblname;
				if(scheme != null && schemaSupported) {
					tblNmaeWithScheme[1] = scheme;
				}
				tbNames.add(tblNmaeWithScheme);
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			if (conn != null) {
				conn.close();
			}
			if (rs != null) {
				rs.close();
			}
		}

		return tbNames;
	}

	/**
	 * Get list of tables from Cloud with connId
	 * @param connId
	 * @return
	 * @throws Exception
	 */
	public static List<String[]> getCloudDBTableNamesAsList(Long connId) throws Exception{
		// Same listing from a stored connection with fewer narrowing rules: the uppercased user
		// name as schema, or the database name as schema for service 10, otherwise none. The
		// connection is opened first and the stored details are read again to get the type.
		List<String[]> tbNames = new ArrayList<String[]>();	
		ResultSet rs = null;
		Connection conn = null;
		try{
			conn = getConnection(connId.longValue());
			Object[] connDetails = getCloudDBDataSourceDetails(connId);
			DatabaseMetaData dbMetaData = conn.getMetaData();
			Boolean schemaSupported = isSchemaSupported((Integer)connDetails[3]);
			JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj((Integer)connDetails[3]);
			String[] typeArgs = dbTypeObj.getString("TABLE_TYPE").split(",");
			
			if(DbTypeUtil.getDBTypeObj((Integer)connDetails[3]).getString("SEND_USER_NAME_FOR_TABLES_LIST").equals("TRUE")){
				rs = dbMetaData.getTables(null, ((String)connDetails[6]).toUpperCase(), null, typeArgs);
			}else if(((Integer)connDetails[2]).intValue() == 10){
				rs = dbMetaData.getTables(null, (String) connDetails[10], null, typeArgs);	
			}else{
				rs = dbMetaData.getTables(null, null, null, typeArgs);
			}
			
			while(rs.next()) {
				String scheme = rs.getString("TABLE_SCHEM");
				String tblname = rs.getString("TABLE_NAME");
				String[] tblNmaeWithScheme = scheme != null ? new String[2]:new String[1];
				tblNmaeWithScheme[0]=tblname;
				if(scheme != null && schemaSupported) {
					tblNmaeWithScheme[1] = scheme;
				}
				tbNames.add(tblNmaeWithScheme);
			}
			return tbNames;
		}
		catch(Exception e){
			throw e;
		}finally {
			if(conn != null) {
				conn.close();
			}
			if(rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * get report table name associated with object id
	 * @param objId
	 * @return
	 * @throws Exception
	 */
	private static String getZRtableNameFromObjid(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("GetZRTableNameFromObjid", new Object[][]{{"OBJID",objId}});
		return (String) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
	}

	/**
	 * Get the Respective Cloud Table Name Using ObjectID
	 * @param objid
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String getSourceTableNameFromObjid(Long objid,ZDBRequest req) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		Object[] importProps = vc.getScheduleSet();
		// Slot 30 is null for fetch type 2, where the query is stored in slot 32 instead.
		return (String) importProps[30];
	}

	/**
	 * Retrieves source query from the object Id
	 * @param objid
	 * @param req
	 * @return source query
	 * @throws Exception
	 */
	public static String getSourceQueryFromObjid(Long objid,ZDBRequest req) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		Object[] impProps = vc.getScheduleSet();
		// Slot 32 is set only for fetch type 2 and is null otherwise.
		return (String) impProps[32];
	}

	/**
	 * Get the fetch Data fetch type from the object Id
	 * @param objid
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static Integer getFetchDataFetchTypeFromObjid(Long objid,ZDBRequest req) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		Object[] importProps = vc.getScheduleSet();
		// Slot 29 is the data-fetch type: 1 single table, 2 custom query, 3 multiple tables, as
		// used by setBatchImpParams.
		return (Integer) importProps[29];
	}

	/**
	 * get Cloud DB type from connection Id
	 * @param connId
	 * @return
	 * @throws Exception
	 */
	public static Integer getDBTypeFromConnId(Long connId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetDBTypeFromConnId", new Object[][]{{"CONNECTIONID",connId}});
		return (Integer) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(connId));
	}

	/**
	 * Parses through String.valueOf, so a Long, an Integer or a numeric string is accepted; null
	 * becomes the text "null" and fails with NumberFormatException.
	 */
	private static long getObjectAsLong(Object obj) {
		String valAsStr = String.valueOf(obj);
		return Long.parseLong(valAsStr);
	}

	/**
	 * Check whether schema is required or not
	 * @param dbtype
	 * @return
	 * @throws Exception
	 */
	public static Boolean isSchemaSupported(int dbtype) throws Exception {
		// org.json's getString throws JSONException when the type has no SCHEMA_REQUIRED key.
		return DbTypeUtil.getDBTypeObj(dbtype).getString("SCHEMA_REQUIRED").equals("TRUE");
	}

	/**
	 * To get sample query for the given table name
	 *
	 */
	public static String getSampleQuery(int dbtype,String[] tblNamewithSchema) throws Exception{
		// The schema is used only when the array has a non-null second slot.
		return getSampleQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), null);
	}

	public static String getSampleQuery(int dbtype,String[] tblNamewithSchema, String databaseName) throws Exception{
		return getSampleQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), databaseName);
	}

	// Escapes '$' so that the name is taken literally as a replaceAll replacement
	public static String escapeRegexReplacementParam(String tblName) {
		// Only $ is escaped, e.g. a$b becomes a\$b.
		if(tblName.contains("$")) {
			tblName = tblName.replace("$", "\\$");
		}
		
		return tblName;
	}

	/**
	 * To get sample query for the given table name and it's schema
	 * @param dbtype
	 * @param tblNamewithSchema
	 * @param containsSchema
	 * @param databaseName
	 * @return
	 * @throws Exception
	 */
	public static String getSampleQuery(int dbtype,String[] tblNamewithSchema, boolean containsSchema, String databaseName) throws Exception{
		return getSampleQuery(dbtype, tblNamewithSchema[0], containsSchema ? tblNamewithSchema[1] : null, databaseName);
	}

	/**
	 * Uses SAMPLE_QUERY, or SAMPLE_QUERY_WITH_SCHEMA when a schema is given, and fills
	 * <TABLENAME>, <SCHEMANAME> and, when a database name is given, <DATABASENAME>. If the
	 * template were SELECT * FROM <SCHEMANAME>.<TABLENAME>, schema s and table t would give SELECT
	 * * FROM s.t; any quoting comes from the template.
	 */
	public static String getSampleQuery(int dbtype,String tableName, String schemaName, String databaseName) throws Exception {
		String query = null;
		if(schemaName == null){
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SAMPLE_QUERY");
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
		}
		else {
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SAMPLE_QUERY_WITH_SCHEMA");
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
			query = query.replaceAll("<SCHEMANAME>", escapeRegexReplacementParam(schemaName));
		}
		if(databaseName != null && query.contains("<DATABASENAME>")) {
			query = query.replaceAll("<DATABASENAME>", escapeRegexReplacementParam(databaseName));
		}
		return query;
	}

	/**
	 * A one-slot array, as built when the source gave no schema, counts as schema-less.
	 */
	private static boolean checkIfSchemaInfoPresent(String[] tblName) {
		return tblName.length > 1 && tblName[1] != null;
	}

	private static String[] getSchemaNameAndTableName(String tblName) {
		return new String [2];
	}

	/**
	 * To get select query for the given table name
	 * @param dbtype
	 * @param tblNamewithSchema
	 * @return
	 * @throws Exception
	 */
	/**
	 * The dataset of the first table a BigQuery custom query reads: "dataset" of
	 * [project.]dataset.table after FROM, with or without back quotes; null when there is none.
	 */
	public static String setDatasetNameFromCustomQuery(String query) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bFROM\\s+([`\\w.-]+)").matcher(query);
		if(!m.find()) {
			return null;
		}
		// Example: FROM `proj.sales.orders` splits into proj, sales and orders and returns sales;
		// FROM orders has one part and returns null. Only the first FROM followed by a name-like
		// token is read, so FROM ( does not match.
		String[] parts = m.group(1).replace("`", "").split("\\.");
		return parts.length > 1 ? parts[parts.length - 2] : null;
	}

	public static String getSelectTableQuery(int dbtype,String[] tblNamewithSchema) throws Exception{
		return getSelectTableQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), null);
	}

	public static String getSelectTableQuery(int dbtype,String[] tblNamewithSchema, String databaseName) throws Exception{
		return getSelectTableQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), databaseName);
	}

	/**
	 * To get select query for the given table name and it's schema(if any)
	 * @param dbtype
	 * @param tblNamewithSchema
	 * @param schemaNamePresent
	 * @param databaseName
	 * @return
	 * @throws Exception
	 */
	public static String getSelectTableQuery(int dbtype,String[] tblNamewithSchema, boolean schemaNamePresent, String databaseName) throws Exception {
		return getSelectTableQuery(dbtype, tblNamewithSchema[0], schemaNamePresent ? tblNamewithSchema[1] : null, databaseName);
	}

	/**
	 * Same substitution as getSampleQuery, using the SELECT_TABLE_QUERY and
	 * SELECT_TABLE_QUERY_WITH_SCHEMA templates.
	 */
	public static String getSelectTableQuery(int dbtype,String tableName, String schemaName, String databaseName) throws Exception {
		String query = null;
		if(schemaName == null) {
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SELECT_TABLE_QUERY");
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
		}else {
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SELECT_TABLE_QUERY_WITH_SCHEMA");
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
			query = query.replaceAll("<SCHEMANAME>", escapeRegexReplacementParam(schemaName));
		}
		
		if(databaseName != null && query.contains("<DATABASENAME>")) {
			query = query.replaceAll("<DATABASENAME>", escapeRegexReplacementParam(databaseName));
		}
		
		return query;
	}

	/************************************
	 * For CSV data fetch
	 ************************************/
	/**
	 * Get column count from ResultSet
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private static int getColCountFromRS(ResultSet rs) throws SQLException{
		ResultSetMetaData rsMetaData = null;
		rsMetaData = rs.getMetaData();
		return rsMetaData.getColumnCount();
	}

	/**
	 * Get array of column type from ResultSet
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private static Integer[] getColumnTypesFromRS(ResultSet rs) throws SQLException{
		ResultSetMetaData rsMetaData = null;
		rsMetaData = rs.getMetaData();
		int colCount = getColCountFromRS(rs);
		// Sized colCount+1 so the array is indexed by 1-based JDBC column number; slot 0 stays
		// null.
		Integer[] colTypes = new Integer[colCount+1];
		for(int c =1;c<=colCount;c++){
			colTypes[c] = rsMetaData.getColumnType(c);
		}
		return colTypes;
	}

	/**
	 * Write column name in CSV file
	 * @param hm
	 * @param csvPrinter
	 * @param rs
	 * @param isColumnChkNeeded
	 * @param viewName
	 * @throws SQLException
	 * @throws Exception
	 */
	public static void writeColumnName(Map<String,Object> hm, CSVPrinter csvPrinter, ResultSet rs, Boolean isColumnChkNeeded, String viewName) throws SQLException, Exception{
		int maxColCnt = (Integer) hm.get("MAX_COLUMN_COUNT");
		ResultSetMetaData rsMetaData = null;
		rsMetaData = rs.getMetaData();
		int colCount = getColCountFromRS(rs);
		// The column limit is checked only when isColumnChkNeeded is true; WriteData's import
		// constructor leaves it false, so only the sample path can fail here. A count above
		// MAX_COLUMN_COUNT is then allowed up to the user's own limit; with limits 255 and 500,
		// 300 columns pass and 600 throw NUMBER_OF_FIELDS_EXCEEDS_SIZE.
		if(isColumnChkNeeded && colCount > maxColCnt) {
			maxColCnt = (Integer) hm.get("MAX_COLUMN_COUNT_FOR_USR");
			if(colCount > maxColCnt){
				throw new ZDBException(ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE,new Object[]{maxColCnt,colCount,hm.get("SUPPORT_MAID_ID")}, null, viewName);
			}
		}
		for(int i=1;i<=colCount;i++){
			// Column labels are used, not names, so aliases in a custom query become the CSV
			// header.
			csvPrinter.print(rsMetaData.getColumnLabel(i));
		}
		csvPrinter.println();
	}

	/**
	 * Writes each record in CSV file
	 * @param colCount
	 * @param colTypes
	 * @param csvPrinter
	 * @param rs
	 * @throws Exception
	 */
	private static void writeRecordInFile(int colCount, Integer[] colTypes, CSVPrinter csvPrinter, ResultSet rs) throws Exception {
		// One print per column. VARCHAR values are written as they are; TIMESTAMP and DATE use
		// dd/MM/yyyy HH:mm:ss in the JVM's default time zone; every other type is written as
		// getObject().toString() trimmed. Nulls become empty fields, and the row's line break is
		// printed by the caller.
		for(int i=1;i<=colCount;i++){
			int type = colTypes[i];
			if(type==Types.VARCHAR){
				String strData = rs.getString(i);
				csvPrinter.print(strData == null ? "" : strData);
			}else if(type == Types.TIMESTAMP){
				Timestamp t = rs.getTimestamp(i);
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String formattedDate = t == null ? "" : df.format(t);
				csvPrinter.print(formattedDate);
			}else if (type==Types.DATE){
				java.sql.Date t = rs.getDate(i);
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String formattedDate = t == null ? "" : df.format(t);
				csvPrinter.print(formattedDate);
			}else{
				Object obj = rs.getObject(i);
				csvPrinter.print(obj == null ? "" : obj.toString().trim());
			}
		}

	}

	/**
	 * Accepts only a SELECT that has a FROM clause and no CREATE, FOR UPDATE or INTO part, as
	 * parsed with the converter's parse-timeout check. A non-SELECT gives INVALID_SQL, a forbidden
	 * part INVALID_SQL_NOT_ALLOWED and a parse error PARSE_FAILURE. Only the local copy loses a
	 * trailing semicolon; callers run their own string unchanged.
	 */
	public static void validateSelectQuery(ZDBRequest request, String customQuery) throws Exception {
		try {
			SwisSQLAPI sSQLApi = new SwisSQLAPI();

			if (customQuery.endsWith(";")) {
				// Remove ; from the custom query.
				customQuery = customQuery.substring(0, customQuery.length() - 1);
			}
			sSQLApi.setSQLString(customQuery);
			ZohoDBConversion zc = new ZohoDBConversion();
			SwisSQLStatement origSwisStmt = zc.queryParseTimeOutCheck(customQuery);
			if (!(origSwisStmt instanceof SelectQueryStatement)) {
				throw new ZDBException(INVALID_SQL, null, null, customQuery);
			}
			SelectQueryStatement origSelectQuery = (SelectQueryStatement) origSwisStmt;
			if (origSelectQuery.getCreateStatement() != null || origSelectQuery.getForUpdateStatement() != null || origSelectQuery.getIntoStatement() != null || origSelectQuery.getFromClause() == null) {
				throw new ZDBException(INVALID_SQL_NOT_ALLOWED, null, null, customQuery);
			}
		} catch (ParseException pe) {
			LOGGER.log(Level.INFO, "Error whoile parsing query::" + customQuery);
			throw new ZDBException(PARSE_FAILURE, null, pe, customQuery);
		}
	}

	/**
	 * Adds schedule information to resp only when the connection has a cloud-database import
	 * schedule: the schedule details, the failure-warning mail count, the schedule's time zone
	 * (the user's zone when none is stored) and that zone's short display name. Without a schedule
	 * resp is left unchanged.
	 */
	public static void fetchSyncDet(Long connId, JSONObject resp, ZDBRequest req) throws Exception {
		Object[] scheduleDetails = ZDBImportSchedule.getScheduleType(connId, "CLOUDDB_IMP_SCHEDULE_DETAILS");
		JSONArray schDet = new JSONArray();

		if (scheduleDetails != null) {

			for (Object i : scheduleDetails) {
				schDet.put(i);
			}

			resp.put("scheduleDetails", schDet);

			String scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(connId, "CLOUDDB_IMP_SCHEDULE_DETAILS");

			if (scheduleTimeZone == null) {
				scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(req.getZUID(), req, true));
			}
			TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);

			String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);

			Integer count = (Integer) getSchFailWarnMailCnt(connId);

			resp.put("schWarnMailCount", count);

			resp.put("scheduleTimeZone", scheduleTimeZone);

			resp.put("displayTimeZone", displayTimeZone);
		}
	}

	public static void importStartListener(HashMap hm) throws Exception {
		// Import start hook that reads OBJID from the map and sets the object's sync status to 1
		// through the new-transaction update.
		updateZRCloudDBSyncDetailsTable((Long) hm.get("OBJID"), Integer.valueOf(1));
	}

	public static void importEndListener(HashMap hm) throws Exception {
		// Import end hook that stores the map's SYNCSTATUS and the current time as last fetch
		// time; the null connection id is written as 1 by the called method.
		updateZRCloudDBSyncDetailsTable(null, (Long) hm.get("OBJID"), (int) hm.get("SYNCSTATUS"), System.currentTimeMillis());
	}

	/**
	 * localhost in any letter case, with surrounding spaces, counts as private without a lookup.
	 * Any other name is resolved and the resulting address is tested with IPUtil.isPrivateIP. A
	 * name that cannot be resolved throws UnknownHostException, which getConnection maps to
	 * UNKNOWN_DBHOST_ERROR, or to UNKNOWN_ACCOUNTNAME_ERROR for SNOWFLAKE.
	 */
	private static boolean isPrivateIPAddress(String ipAddress) throws Exception {
		try {
			if(ipAddress.trim().equalsIgnoreCase("localhost")) {
				return true;
			}
			InetAddress address = InetAddress.getByName(ipAddress);
			return IPUtil.isPrivateIP(address.getHostAddress());
		} catch (UnknownHostException uke) {
			throw uke;
		}
	}

	/**
	 * Import settings for the CSV files WriteData writes: comma delimiter, double quote, no
	 * comment character, a header row, and the first symbols of the thousand and decimal separator
	 * lists. A TABLECONFIG param is copied to the request and parsed into the column schema.
	 * DATEFORMAT is optional, while ONIMPERROR must be present and be an Integer.
	 */
	private static ImportConfig constructImportConfig(JSONObject paramObj, ZDBRequest req) throws Exception {

		ImportConfig ic = new ImportConfig();

		ic.delimChar = ',';
		ic.quoteChar = '"';
		ic.commentChar = '\0';
		ic.headerPresent = true;
		ic.separators[0] = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[0];
		ic.separators[1] = ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[0];

		if (paramObj.has("TABLECONFIG") && paramObj.getString("TABLECONFIG") != null) {
			req.setAttribute("TABLECONFIG", paramObj.getString("TABLECONFIG"));
			ic.extractTableSchemaDetails(req);
		}

		if (paramObj.has("DATEFORMAT") && paramObj.getString("DATEFORMAT") != null) {

			ic.dateFormat = paramObj.getString("DATEFORMAT");
		}
		ic.onImError = (Integer) paramObj.get("ONIMPERROR");

		return ic;
	}

	/**
	 * Upload options for DataUploadHandler that describe the files WriteData writes: the first row
	 * holds field names, codes 0 and 2 for delimiter and quoting, no skipped rows and code 0 for
	 * both separators. On on-premise builds the comment character is an empty string instead of
	 * the NUL char. MATCHINGCOLS, a comma-separated name list, becomes a String array, e.g.
	 * "Id,Email" gives [Id, Email].
	 */
	private static HashMap constructHashMap(JSONObject paramObj, ZDBRequest req) throws Exception {

		HashMap hm = new HashMap();

		hm.put("FILETYPE", "CSV");
		hm.put("LOCATION", "CLOUDDATABASE");
		hm.put("ZDBFILENAME", "DATABASEDATA");
		hm.put("ZDBEXIMPORTTYPE", paramObj.getString("SCHEDULEIMPORTTYPE"));
		hm.put("FIRSTROWISFIELDS", true);

		if (paramObj.has("DATEFORMAT") && paramObj.getString("DATEFORMAT") != null) {
			hm.put("ZOHO_DATE_FORMAT", paramObj.getString("DATEFORMAT"));
		}

		hm.put("ZOHO_DELIMITER", 0);
		hm.put("ZOHO_QUOTED", 2);
		hm.put("ZOHO_SKIPTOP", 0);
		hm.put("ZOHO_COMMENTCHAR", '\0');

		if (ZDBUtil.IS_ONPREMISE_BUILD) {
			hm.put("ZOHO_COMMENTCHAR", "");
		}

		hm.put("ZOHO_THOUSAND_SEP", 0);
		hm.put("ZOHO_DECIMAL_SEP", 0);

		if (paramObj.has("CANADDNEWCOLUMN") && paramObj.getString("CANADDNEWCOLUMN") != null) {
			hm.put("CANADDNEWCOLUMN", paramObj.get("CANADDNEWCOLUMN"));
		}

		if (paramObj.has("MATCHINGCOLS") && paramObj.get("MATCHINGCOLS") != null && !"".equals(paramObj.get("MATCHINGCOLS"))) {

			String[] matchColsArr = paramObj.getString("MATCHINGCOLS").split(",");

			hm.put("ZOHO_MATCHING_COLUMNS", matchColsArr);
		}

		hm.put("ZOHO_ONIMPORTERROR", paramObj.get("ONIMPERROR"));
		hm.put("CONNECTIONID", paramObj.get("CONNECTIONID"));
		hm.put("ONPREMISEQUERYTYPE", paramObj.get("DATAFETCHTYPE"));

		return hm;
	}

	/**
	 * Writes status and last fetch time to the object's sync row through executeUpdateInNewTxn;
	 * updateSyncDetailsTable below runs the same statement with executeUpdate. A null connection
	 * id is sent as 1, and a null time as the template's NULL_OBJECT.
	 */
	public static void updateZRCloudDBSyncDetailsTable(Long connId, Long objId, int status, Long lastFetchTime) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSyncDetailsTable", new Object[][] { { "OBJID", objId }, { "CONNECTIONID", Long.valueOf(connId == null ? 1L : connId.longValue()) }, { "STATUS", status }, { "LASTFETCHTIME", lastFetchTime == null ? TemplateAPI.NULL_OBJECT : lastFetchTime } }, true);

		SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
	}

	public static void updateSyncDetailsTable(Long connId, Long objId, int status, Long lastFetchTime) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSyncDetailsTable", new Object[][] { { "OBJID", objId }, { "CONNECTIONID", Long.valueOf(connId == null ? 1L : connId.longValue()) }, { "STATUS", status }, { "LASTFETCHTIME", lastFetchTime == null ? TemplateAPI.NULL_OBJECT : lastFetchTime } }, true);
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
	}

	/**
	 * Sets only the sync status of the object's row through executeUpdateInNewTxn;
	 * updateSyncDetailsTable issues the same statement with plain executeUpdate.
	 */
	public static void updateZRCloudDBSyncDetailsTable(Long objId, Integer syncStatus) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSTableSyncStatus", new Object[][] { { "SYNCSTATUS", syncStatus }, { "OBJID", objId } });

		SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
	}

	public static void updateSyncDetailsTable(Long objId, Integer syncStatus) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSTableSyncStatus", new Object[][] { { "SYNCSTATUS", syncStatus }, { "OBJID", objId } });
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
	}

	/**
	 * Adds one JSON entry per connection of the database to connectors, keyed clouddb_<connection
	 * id>, with its label, counts, schedule, time zone, last fetch time and per-table status. A
	 * connection with no tables is left out. Services 0, 2, 4 and 13 show the service and type
	 * names, service 3 the type name, and others the service label. Agent connections also get the
	 * agent's name and status and the upload-tool help link.
	 */
	public static void getConnectorDetsforDB(Long dbId, JSONObject connectors, ZDBRequest req) throws Exception {

		ArrayList<Object[]> connectorsList = getCloudDBDataSourceDetailsOfDatabase(dbId);
		for (Object[] connArr : connectorsList) {
			JSONObject conn = new JSONObject();
			String helpLink = I18NAPI.getValForRequest(req, "zrpt.links.js.clouddbimport");

			conn.put("conndbid", (Long) connArr[0]);
			conn.put("dbid", dbId);
			conn.put("service", "clouddb");

			String name = null;
			if (((int) connArr[2] == 0) || ((int) connArr[2] == 4) || ((int) connArr[2] == 2) || ((int) connArr[2] == 13)) {
				// Service name followed by the database type name
				name = SERVICENAME_LIST.get((int) connArr[2]);
				name = name + " " + DbTypeUtil.getDBTypeObj((int) connArr[3]).getString("NAME");
			} else if (((int) connArr[2] == 3)) {
				name = DbTypeUtil.getDBTypeObj((Integer) connArr[3]).getString("NAME");
			} else {
				name = SERVICENAME_LIST.get((int) connArr[2]);
			}
			if (((int) connArr[2] == 6)) {
				conn.put("isAgentDetailNeeded", true);
				conn.put("agentNameLabel", I18NAPI.getValForRequest(req, "zrpt.conn.js.agentName"));
				ZRAgent agent = ZRAgentAPI.getAgentObj((Long) connArr[20]);
				conn.put("agentName", agent.getDisplayName());
				conn.put("agentStatusLabel", I18NAPI.getValForRequest(req, "zrpt.conn.agentStatus"));
				conn.put("agentStatus", agent.getDisplayStatus());
				helpLink = I18NAPI.getValForRequest(req, "zrpt.links.js.uploadTool");

			}

			conn.put("connname", name);

			conn.put("failurecount", (int) connArr[16]);

			conn.put("syncnowcount", (int) connArr[18]);

			conn.put("helplink", helpLink);

			conn.put("failurecount", (int) connArr[16]);

			conn.put("isCloudDBSrc", true);

			conn.put("isauthreq", false);

			conn.put("isDisconnected", false);

			conn.put("ismodstatusreq", true);

			conn.put("hasextrainfo", true);

			// "Not Applicable" from the scheduler is shown as "-".
			String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime("CLOUDDB_IMP_SCHEDULE_DETAILS", connArr[0].toString(), req);
			if (nextSchTime.equals("Not Applicable")) {
				nextSchTime = "-";
			}

			conn.put("nextschtime", nextSchTime);

			Object[] schdet = ZDBImportSchedule.getScheduleType((Long) connArr[0], "CLOUDDB_IMP_SCHEDULE_DETAILS");

			String schType = null;
			String scheduleTimeZone = null;

			long zuId = req.getZUID();

			// With a schedule, times are shown in the schedule's own time zone, or the user's when
			// none is stored. Without one, the user's zone is used and the type reads as not
			// scheduled.
			if (schdet != null) {

				scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone((Long) connArr[0], "CLOUDDB_IMP_SCHEDULE_DETAILS");

				if (scheduleTimeZone == null) {

					scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				}

				TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);

				String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);

				schType = ZDBImportSchedule.getSchedulerName(schdet, req, displayTimeZone);

			} else {

				String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));

				scheduleTimeZone = userTimeZone;

				schType = I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
			}

			conn.put("timezone", scheduleTimeZone);

			conn.put("schtype", schType);

			conn.put("issyncnowavbl", true);

			conn.put("delconn", true);

			conn.put("maxsyncnowcount", 5);

			conn.put("isretryinitavbl", true);

			conn.put("isdailysch", true);

			conn.put("issuperadmin", ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req));

			conn.put("istimezonereq", false);

			conn.put("iscleanupavbl", false);

			conn.put("isconncleanupallowed", false);

			// Slot 19 is the connection's last fetch time, formatted in the schedule's time zone;
			// "-" when it has never run.
			Long lastFetch = (Long) connArr[19];

			String dbLastFetchTime = null;

			if (lastFetch != null) {
				Date d = new Date(lastFetch);
				dbLastFetchTime = ConnectorUtil.getDateTimeStrWithTimeZone(d, scheduleTimeZone);
			} else {
				dbLastFetchTime = "-";
			}

			conn.put("lastfetchtime", dbLastFetchTime);

			conn.put("issubnameavbl", true);

			// Same choice as constructDBNameForUI: SID, else project id, else database name,
			// according to the type's REQUIREMENT flags.
			if (DbTypeUtil.getDBTypeObj((Integer) connArr[3]).getJSONObject("SID").getString("REQUIREMENT").equals("TRUE")) {
				conn.put("storedconnname", connArr[9]);
			} else if (DbTypeUtil.getDBTypeObj((Integer) connArr[3]).getJSONObject("PROJECTID").getString("REQUIREMENT").equals("TRUE")) {
				conn.put("storedconnname", connArr[23]);
			} else {
				conn.put("storedconnname", connArr[10]);
			}

			conn.put("connnamemsg", I18NAPI.g(req, "zrpt.databasedata.database.name"));

			conn.put("isModSyncNeeded", true);

			conn.put("isModSummaryNeeded", true);

			conn.put("modEditNeeded", true);

			// Each row from ZRGetTableDetForConnector holds: 0 object id, 1 report table name, 2
			// and 3 the encrypted source table and schema, 4 the last fetch time and 5 the sync
			// status.
			ArrayList<Object[]> tableDet = ZRCloudDBAPI.getTableDetForConnector((Long) connArr[0]);
			if (!tableDet.isEmpty()) {
				DateFormat.getDateTimeInstance();

				JSONArray arr = new JSONArray();

				List status = new ArrayList();

				for (Object[] mod : tableDet) {

					JSONObject modObj = new JSONObject();
					modObj.put("modname", (String) mod[1]);
					String srcTblName = EARUtil.decrypt(mod[2]);
					String srcSchName = EARUtil.decrypt(mod[3]);

					// No source table means the data comes from a custom query
					if (srcTblName == null) {
						srcTblName = "-- " + I18NAPI.g(req, "zrpt.databasedata.selecttable.customquery") + " --";
					}

					modObj.put("modsrcname", srcTblName);
					modObj.put("modschname", srcSchName);

					Long tablLastFetch = (Long) mod[4];
					String tablLastFetchStr = null;

					if (tablLastFetch == null) {
						tablLastFetchStr = "-";

					} else {
						Date d1 = new Date((Long) mod[4]);

						tablLastFetchStr = ConnectorUtil.getDateTimeStrWithTimeZone(d1, scheduleTimeZone);
					}

					modObj.put("modlftime", tablLastFetchStr);
					modObj.put("modstatus", I18NAPI.g(req, MODSTATUSMESSAGE.get((int) mod[5])));

					status.add((int) mod[5]);

					modObj.put("objId", mod[0].toString());
					arr.put(modObj);
				}

				conn.put("modarr", arr);

				// A default status 3 with a not-applicable message is set first;
				// setStatusAndStatusMsg overrides it when any table status matches one of its
				// cases.
				conn.put("status", 3);
				conn.put("statusstr", I18NAPI.g(req, "zrpt.importutil.sch.notapplicable"));
				conn.put("isSyncNowAllowed", false);

				setStatusAndStatusMsg(conn, status, req);
				connectors.put("clouddb" + "_" + (Long) connArr[0], conn);
			}
		}
	}

	/**
	 * Reduces the list of table statuses to one connection status by priority: 1 or 0 first, then
	 * 3, 4, 7, 2, 6 and 5. For example, statuses [5, 2] give message 2, connection status 3 and
	 * sync-now allowed, while [2, 0] give message 1 with sync-now refused. A list with none of
	 * these values keeps what the caller set.
	 */
	public static void setStatusAndStatusMsg(JSONObject conn, List status, ZDBRequest req) throws Exception {

		if ((status.contains(1)) || (status.contains(0))) {

			conn.put("status", 4);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(1)));
			conn.put("isSyncNowAllowed", false);

		} else if (status.contains(3)) {

			conn.put("status", 4);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(3)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(4)) {

			conn.put("status", 3);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(4)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(7)) {

			conn.put("status", 4);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(7)));
			conn.put("isSyncNowAllowed", false);

		} else if (status.contains(2)) {

			conn.put("status", 3);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(2)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(6)) {

			conn.put("status", 1);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(6)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(5)) {

			conn.put("status", 1);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(5)));
			conn.put("isSyncNowAllowed", true);

		}
	}

	public static ArrayList getTableDetForConnector(Long connId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetTableDetForConnector", new Object[][] { { "CONNECTIONID", connId } });
		ArrayList tableDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(connId));
		return tableDet;

	}

	/**
	 * Requires a row for the object; the cast to int unboxes the value, so a null cannot be
	 * returned.
	 */
	public static int getTableStatusWithObjid(Long objId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetTableDetWithObjId", new Object[][] { { "OBJID", objId } });
		return (int) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
	}

    /**
     * Records a failed or empty import as an audit row with all counts 0 and errorMsg as the error
     * report. Its import string is the current milliseconds, an underscore and dummyImpStr, e.g.
     * "<millis>_QUERYFAILED". Both the audit row and the sync row update, which reuses the same
     * start time, go through the new-transaction path.
     */
    public static void updateImportAudit(Long objId, String errorMsg, String dummyImpStr, int status, String importType, ZDBRequest req) throws Exception{
        Long lastImportTime = System.currentTimeMillis();
        String sql = SQLQueryAPI.getSQLString("ZDBSetImportAudit", new Object[][]{
            {"OBJID", objId},
            {"IMPORTEDTIME", lastImportTime},
            {"TOTCOLS", 0},
            {"SUCCESSCOLS", 0},
            {"TOTROWS", 0},
            {"SUCCESSROWS", 0},
            {"WARNROWS", 0},
            {"FAILROWS", 0},
            {"ERRORREPORT", errorMsg},
            {"IMPORTTIMEEND", System.currentTimeMillis()},
            {"IMPORT_STR", System.currentTimeMillis()+"_"+dummyImpStr},
            {"IMPORTTYPE", importType},
            {"ZUID", Long.valueOf(req.getZUID())}});                    
        
        SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
        
        updateZRCloudDBSyncDetailsTable(null, objId, status, lastImportTime);
    }

    /**
     * Times one batch of WriteData.action for logging: readStart/readEnd around each rs.next() and
     * writeStart/writeEnd around each row write. setCurrentBatch moves to the next batch number
     * and clears the row count and timestamps but not the totals, so logBatchDetails reports times
     * summed since the logger was created.
     */
    private static class CloudDBBatchLogger {
        long objid;
        int currentbatchCount;
        long totReadTimePerBatch;
        long totWriteTimePerBatch;
        long readTimeStart;
        long readTimeEnd;
        long writeTimeStart;
        long writeTimeEnd;
        int currentRow;
        
        CloudDBBatchLogger(long objid,int currentbatchCount) {
            this.objid=objid;
            this.currentbatchCount=currentbatchCount;
            totReadTimePerBatch=0L;
            totWriteTimePerBatch=0L;
        }
        
        
        void readStart(int currentRow) {
            this.currentRow=currentRow;
            readTimeStart=System.currentTimeMillis();
            readTimeEnd=0L;
        }
        
        void readEnd() {
            readTimeEnd=System.currentTimeMillis();
            totReadTimePerBatch=totReadTimePerBatch + (readTimeEnd-readTimeStart);
        }
        
        void writeStart() {
            writeTimeStart=System.currentTimeMillis();
            writeTimeEnd=0L;
        }
        
        void writeEnd() {
            writeTimeEnd=System.currentTimeMillis();
            totWriteTimePerBatch=totWriteTimePerBatch + (writeTimeEnd-writeTimeStart);
        }
        
        
        void setCurrentBatch(int currentbatchCount) {
            this.currentbatchCount=currentbatchCount;
            this.currentRow=0;
            reset();
        }
        
        void logBatchDetails() {
            LOGGER.log(Level.INFO, "Total Time to Read from Source "+currentRow + " lines for Batch "+currentbatchCount +" for obj "+objid +" :: "+totReadTimePerBatch);
            LOGGER.log(Level.INFO, "Total Time to Write To File "+currentRow + " lines for Batch "+currentbatchCount +" for obj "+objid +" :: "+totWriteTimePerBatch);
        }
        
        void reset() {
            this.readTimeStart=0L;
            this.readTimeEnd=0L;
            this.writeTimeStart=0L;
            this.writeTimeEnd=0L; 
        }
        
        void logForFailure() {
            LOGGER.log(Level.INFO, "Current Line read: "+this.currentRow+" for batch "+this.currentbatchCount+" for OBJID: "+this.objid+" TotalReadTime: "+this.totReadTimePerBatch+" TotalWriteTime: "+this.totWriteTimePerBatch+" readTimeStart: "+this.readTimeStart+" readTimeEnd: "+this.readTimeEnd+" writeTimeStart: "+this.writeTimeStart+" writeTimeEnd: "+this.writeTimeEnd);
        }
   
    
    }

    /**
     * Runnable that turns a ResultSet into CSV on its own thread. The sample constructor writes a
     * header and the first rows into a given file. The import constructor splits all rows into
     * batch files and uploads each one through DataUploadHandler. The creating thread waits on
     * this object's monitor; run notifies it, and isCompleted, exception and impStr tell how the
     * work ended.
     */
    private static class WriteData implements Runnable {
        File fileObj = null;
        Long objId = null;
        ZDBRequest request = null;
        /**
         * Filled by setProp with the import user, the support mail id and the limits; read by
         * writeColumnName and by the callers' timeout messages.
         */
        Map <String,Object> hm = new HashMap<String,Object>();
        Connection conn = null;
        ResultSet rs = null;
        private Exception exception = null;
        /**
         * Set only after sample or action returns normally, which includes the interrupted return
         * inside action's catch.
         */
        boolean isCompleted = false;
        CSVStrategy strategy = null;
        boolean isSample = false;
        JSONObject params = null;
        String cloudSourceTableName = null;
        String cloudSourceSchema = null;
        String viewName = null;
        String query = null;
        
        User user = null;
        String impStr = null;
        Boolean autoIdentify = false;
        Boolean overrideImpProps = false;
        Boolean isColumnChkNeeded = false;
        /**
         * Set by action when its loop ended because the thread was interrupted; the waiting caller
         * then skips killing the connection.
         */
        boolean isInterrupted = false;
        
        WriteData(File cloudDBFileDirObj, Connection conn, ResultSet rs, boolean isSample, boolean isColumnChkNeeded, String viewName, ZDBRequest request) throws Exception{
            fileObj = cloudDBFileDirObj;
            this.request = request;                      
            this.rs = rs;
            this.conn = conn;
            this.isSample = isSample;
            this.isColumnChkNeeded = isColumnChkNeeded;
            this.viewName = viewName;
            
            setProp();
        }
                
        WriteData(Connection conn, ResultSet rs, Long objId, boolean isSample, String cloudSourceTableName, String cloudSourceSchema, String viewName, String query, JSONObject params, User user, ZDBRequest request) throws Exception{
            this.objId  = objId;
            this.request = request;                      
            this.rs = rs;
            this.conn = conn;
            this.isSample = isSample;
            this.params = params;
            this.cloudSourceTableName = cloudSourceTableName;
            this.cloudSourceSchema = cloudSourceSchema;
            this.viewName = viewName;
            this.query = query;
            this.user = user;
            
            setProp();
        }

       /**
        * Runs inside both constructors, on the creating thread, reading the column limits and the
        * user-scoped size and row limits from the request.
        */
       private void setProp() throws Exception {
            ZDBDomainMap dm = request.getDomainMap();
            hm.put("ZUID", ZDBImportUtil.getImportZuid(request));
            hm.put("SUPPORT_MAID_ID", dm.getSupportMailId(this.request));
            hm.put("MAX_COLUMN_COUNT", ImportConfig.MAXFIELDCOUNT);
            hm.put("MAX_COLUMN_COUNT_FOR_USR", ZDBImportUtil.getImportMaxColCountForUser(this.request, ImportConfig.MAXFIELDCOUNT));
            hm.put("MAX_DATA_SIZE", ZDBUserProps.getUserProp("clouddb.max.data.size", request, ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("clouddb.max.data.size")));
            hm.put("MAX_ROW_ALLOWED", ZDBUserProps.getUserProp("clouddb.max.row", request, ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("clouddb.max.row")));
        }
        
        @Override
        public void run() {
            char constDelim = ',';
            char constQuote = '"';
            char constComment = CSVStrategy.COMMENTS_DISABLED;
            
           // Same comma and double quote as constructImportConfig and constructHashMap, with
           // comments disabled.
           strategy = new CSVStrategy(constDelim,constQuote,constComment);
           // Gives this thread the user captured by batchFilesAndImport; the sample constructor
           // leaves user null.
           IAMUtil.setCurrentUser(user);       
           try {
               if(isSample) {
                   sample();
               }
               else {
                   action();
               }
               isCompleted = true;
           } catch(ZDBException ex) {
               isCompleted = false;
               exception = ex;         
           } catch(Exception ex) {
               isCompleted = false;
               exception = ex;
           } finally {
               // wake up the thread waiting for this write to finish
               synchronized (this) {
                   this.notify();
               }
           }     
        }
        
     
        /**
         * Writes the header, with the column-count check, then data rows while the thread is not
         * interrupted. rs.next() runs before the count test and only counts 0 to 50 are written,
         * so at most 51 rows end up in the file. The writer, result set and connection are closed
         * here.
         */
        private void sample() throws Exception {
            Writer writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                CSVPrinter csvPrinter = new CSVPrinter(writer);
                csvPrinter.setStrategy(strategy);
                writeColumnName(hm, csvPrinter, rs, this.isColumnChkNeeded, viewName);
                int colCount = getColCountFromRS(rs);
                Integer[] colTypes = getColumnTypesFromRS(rs);
                int count = 0;
                while((!Thread.currentThread().isInterrupted()) && rs.next() && count<=50) {
                    writeRecordInFile(colCount,colTypes,csvPrinter, rs);
                    csvPrinter.println();
                    count++;
                }
            } catch(Exception ex) {
                throw ex;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        throw e;
                    }
                }
                if(rs!=null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
        }
       
        /**
         * Streams all rows into batch files of at most maxRowPerFile lines. Each full file is
         * uploaded as a non-final batch and the last file as the final one. Limits come from
         * clouddb.max.row.per.file and clouddb.max.data.size for the view's owner and
         * clouddb.max.row for the importing user. The size test uses integer division, so with a
         * limit of 1000 bytes a total of 999 passes and 1000 fails. A failure not caused by an
         * interrupt is reported through a DataUploadHandler in a new transaction and rethrown.
         */
        private void action() throws Exception {
            
            long fileSizeInByte = 0L;
            int fileCnt = 1; 
            int totLinesWrittenPerBatch = 0;
            long totLinesWritten = 0L;
            CSVPrinter csvPrinter = null;
            Writer writer = null;
            ImportConfig ic = null;
            HashMap impProp = null;
            boolean fileSent = true;
            CloudDBBatchLogger batchlogger = new CloudDBBatchLogger(objId,fileCnt); 
            try {
                Long zuId = (Long)hm.get("ZUID");
                Long ownerZuid = ZDBZIDUtil.getZUIDFromObjId(objId, request);
                Boolean emptyFileHandlingNeeded = Boolean.parseBoolean(ZDBUserProps.getUserProp("zdb.emptyfile.handling.needed", request, ownerZuid, "false"));
                Boolean isTruncateAdd = params.getString("SCHEDULEIMPORTTYPE").equals("TRUNCATEADD");
                int maxRowPerFile = Integer.parseInt(ZDBUserProps.getUserProp("clouddb.max.row.per.file", request,ownerZuid, ZDBGlobalSettings.get("clouddb.max.row.per.file")));
                long maxDataSize = getObjectAsLong(ZDBUserProps.getUserProp("clouddb.max.data.size", request, ownerZuid, ZDBGlobalSettings.get("clouddb.max.data.size")));
                long maxRowAllow = getObjectAsLong(ZDBUserProps.getUserProp("clouddb.max.row", request,ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("clouddb.max.row")));
                String batchStartTime =String.valueOf(System.currentTimeMillis());
                // autoIdentify is true when params have no TABLECONFIG; it and overrideImpProps
                // are passed to every DataUploadHandler built below.
                autoIdentify = !(params.has("TABLECONFIG")) || params.get("TABLECONFIG") == null;
                overrideImpProps = params.has("OVERRIDEIMPPROPS") && params.getBoolean("OVERRIDEIMPPROPS");
                ic = constructImportConfig(params, this.request);
                impProp = constructHashMap(params, this.request);

                
                // Any import id string left on the request from an earlier import is removed, so
                // impStr is read from this import's first upload.
                if (this.request.getAttribute("ZOHO_IMPIDSTR") != null) {
                    this.request.removeAttribute("ZOHO_IMPIDSTR");
                }
                
                if(cloudSourceTableName!=null) {
                   impProp.put("ONPREMISETBNAME", cloudSourceTableName);
                   impProp.put("ONPREMISESCHEMA", cloudSourceSchema);
                }
                else {
                  impProp.put("ONPREMISECUSTOMQUERY", query);
                }
                    
                // The first file's prefix is the start time, an underscore and the object id, e.g.
                // 1000 and 77 give a name starting "1000_77_1_".
                if(objId != null) {
                    fileObj = getFileObj((batchStartTime+"_"+String.valueOf(objId)),fileCnt);
                }
                else {
                    fileObj = getFileObj(batchStartTime,fileCnt);
                }
                
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                csvPrinter = new CSVPrinter(writer);
                csvPrinter.setStrategy(strategy);
                int colCount = getColCountFromRS(rs);
                Integer[] colTypes = getColumnTypesFromRS(rs);
                writeColumnName(hm, csvPrinter, rs, this.isColumnChkNeeded, viewName);
                fileSent = false;
                LOGGER.log(Level.INFO, "Batch file write started for table with objid ::" + objId);
                // Timing of each read covers the rs.next() call; currentRow records how many lines
                // the batch had at that point.
                batchlogger.readStart(totLinesWrittenPerBatch);
                while((!Thread.currentThread().isInterrupted()) && rs.next()) {
                    batchlogger.readEnd();
                    batchlogger.writeStart();
                    writeRecordInFile(colCount,colTypes,csvPrinter, rs);
                    batchlogger.writeEnd();
                    totLinesWrittenPerBatch++;
                    csvPrinter.println();
                    
                    // batch file is full: upload it and start the next one
                    if(totLinesWrittenPerBatch==maxRowPerFile) {
                        // The writer is closed first so buffered data reaches the file and
                        // fileObj.length() counts it.
                        if (writer != null) {
                            writer.close();
                        }
                        
                        // Size is summed over all files so far. Here totLinesWrittenPerBatch
                        // equals maxRowPerFile, so the third full file of 50000 rows gives 150000,
                        // checked against clouddb.max.row before the upload.
                        fileSizeInByte += fileObj.length();                         
                        totLinesWritten = (fileCnt*totLinesWrittenPerBatch);                        
                        if((fileSizeInByte/maxDataSize)>0 || totLinesWritten>maxRowAllow) {
                            throw new ZDBException(DATA_SIZE_LARGE_SCHEDULE_ERROR, new Object[] { hm.get("SUPPORT_MAID_ID") }, null);
                        }                        
                        
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (Exception e) {
                                throw e;
                            }
                        }
                        
                        LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload started for table with objid ::" + objId);
                        // Uploads the full file as a non-final batch in its own transaction.
                        callBatchImport(ic, impProp, false, false);                        
                        LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload Completed for table with objid ::" + objId);
                        batchlogger.logBatchDetails();
                        batchlogger.reset();
                        fileSent = true;
                        
                        // Only the first upload's import id string is kept; batchFilesAndImport
                        // returns it.
                        if(fileCnt==1) {
                            impStr = (String) request.getAttribute("ZOHO_IMPIDSTR");
                        }
                        
                        fileCnt++;
                        batchlogger.setCurrentBatch(fileCnt);
                        // Later files join the start time and the object id without an underscore,
                        // e.g. 1000 and 77 give a name starting "100077_2_".
                        if(objId != null) {
                            fileObj = getFileObj((batchStartTime+String.valueOf(objId)),fileCnt);
                        }
                        else {
                            fileObj = getFileObj(batchStartTime,fileCnt);
                        }
                        
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), "UTF-8"));
                        csvPrinter = new CSVPrinter(writer);
                        csvPrinter.setStrategy(strategy);
                        // Every new file repeats the header row, because the upload settings say
                        // the first row holds field names.
                        writeColumnName(hm, csvPrinter, rs, this.isColumnChkNeeded, viewName);

                        fileSent = false;
                        totLinesWrittenPerBatch=0;                                               
                    }
                    // Timing for the next read starts here, after any switch to a new batch.
                    batchlogger.readStart(totLinesWrittenPerBatch);
                }
                batchlogger.readEnd();
                                
                // After the loop the last file's size is added. The row total is
                // (fileCnt-1)*maxRowPerFile plus the partial batch, e.g. two full files of 50000
                // and 1200 more rows give 101200.
                fileSizeInByte += fileObj.length();
                totLinesWritten = ((fileCnt - 1) * (long) maxRowPerFile) + totLinesWrittenPerBatch;
                // A loop ended by an interrupt is flagged, so the waiting thread knows the writer
                // stopped on its own.
                if(Thread.currentThread().isInterrupted()) {
                    isInterrupted = true;
                }              
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Exception occured while closing writer");
                    }
                }
                
                // Same limits as the per-batch check, applied to the totals including the last
                // file.
                if ((fileSizeInByte/maxDataSize) > 0 || totLinesWritten > maxRowAllow) {
                    throw new ZDBException(DATA_SIZE_LARGE_SCHEDULE_ERROR);
                }
                
                // Outcome depends on the rows in the last file and the file number. Rows in it
                // give a final upload. No rows in the first file means an empty source. No rows
                // after at least one full batch, e.g. exactly 100000 rows with 50000 per file,
                // gives a final empty call that only updates the sync status entry.
                if(!fileSent) {
                    if(totLinesWrittenPerBatch!=0 || fileCnt==1) {
                        if(totLinesWrittenPerBatch==0 && fileCnt==1) {
                            // An empty source is uploaded as a header-only final batch when
                            // empty-file handling is enabled for the owner and the import type is
                            // TRUNCATEADD. Otherwise it is audited as a success with status 5, and
                            // impStr becomes "<millis>_<objid>".
                            if(emptyFileHandlingNeeded && isTruncateAdd) {
                                LOGGER.log(Level.INFO, "New implementation for TruncateAdd for the obj id :: {0}", objId);
                                callBatchImport(ic, impProp, true, false);
                            } else {
                                LOGGER.log(Level.INFO, "Source table empty for table with objid ::"+ objId);
                                updateImportAudit(objId, "", "SUCCESS", 5, (String) params.get("SCHEDULEIMPORTTYPE"), request);
                                impStr = System.currentTimeMillis() + "_" + objId;
                            }
                        }
                        else {
                            LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload started for table with objid ::" + objId);
                            callBatchImport(ic, impProp, true, false);
                            LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload Completed for table with objid ::" + objId);
                            batchlogger.logBatchDetails();
                            batchlogger.reset();
                            if(fileCnt==1) {
                                impStr = (String) request.getAttribute("ZOHO_IMPIDSTR");
                            }
                        }
                    }
                    else {
                        LOGGER.log(Level.INFO, "Batch " + (fileCnt) + "final batch empty due to check (but no error) for table with objid ::" + objId);
                        callBatchImport(ic, impProp, true, true);
                    }
                }
            }
            catch(Exception e) {
                // When the thread was interrupted by the caller's timeout, the error is only
                // logged and the method returns normally, so run sets isCompleted. Otherwise the
                // failure is reported in a new transaction through a DataUploadHandler for this
                // object and then rethrown.
                if(Thread.currentThread().isInterrupted()) {
                    String errorMsg =  RequestLogUtil.logException(request, e, true).getMsgForClient(request);
                    batchlogger.logForFailure();
                    LOGGER.log(Level.INFO,"Write thread interrupted for objid::"+objId+" Error Msg:"+errorMsg);
                    return;
                }
                else {
                    batchlogger.logForFailure();
                    LOGGER.log(Level.INFO, "Exception occurred while writing batch" + fileCnt + ".Exception is::" + e.getMessage() + " Batch " + (fileCnt) + " upload started for table with objid ::" + objId);
                    final ImportConfig impconfig = ic;
                    final HashMap map = impProp;
                    String errorMsg =  RequestLogUtil.logException(request, e, true).getMsgForClient(request);
                    ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                            // objId == null is passed in the new-import position and true in the
                            // final-batch position, so the failure closes the import.
                            DataUploadHandler dObj = new DataUploadHandler(request, objId == null, true, objId, params.has("DBID") ? Long.valueOf(params.getLong("DBID")) : null, viewName, "", impconfig, map, "com.adventnet.zoho.db.clouddb.ZRCloudDBAPI", autoIdentify, overrideImpProps);
                            request.setAttribute("ZOHO_IMPIDSTR", dObj.impStr);
                            dObj.handleFileUploadFailure(errorMsg);
                            return true;
                        }
                    };
                    ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
                    LOGGER.log(Level.INFO, "Batch " + (fileCnt) + " upload completed for table with objid ::" + objId);
                    throw e;
                }
            }
            finally {
                // A failure to close the writer here is rethrown from finally and replaces any
                // exception already propagating.
                LOGGER.log(Level.INFO, "Batch file write completed for table with objid ::"+objId);
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        throw e;
                    }
                }
                if(rs!=null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
           }
        }

        /**
         * Uploads the current fileObj in a new transaction through a DataUploadHandler that is
         * never a new import; a final empty batch only updates the sync status entry. The
         * handler's import id string is put on the request before the upload. action reads impStr
         * from it after the first batch, and the failure log below uses it to tell a later batch
         * from the first.
         */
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

    /**
     * Same as the full overload with SSL off.
     */
    public static DBConnection getDBConnection(int serviceName, int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String refreshToken, String projectId, int port, String userName, String password, String cloudDBName) throws Exception{
        return getDBConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation, refreshToken, projectId, port, userName, password, cloudDBName, false);
    }

    /**
     * Picks the connection class. When local SSH tunnelling is on and the type requires it, the
     * REDSHIFT and PANOPLY services get the Redshift tunnel class and other services the generic
     * tunnel; the tunnel classes take no S3 location. Otherwise a direct connection is made. The
     * user name may first be rewritten for Azure hosts.
     */
    public static DBConnection getDBConnection(int serviceName, int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String refreshToken, String projectId, int port, String userName, String password, String cloudDBName, Boolean useSSL) throws Exception{
        userName = addInstanceNameToUserIfAzure(userName, hostName, serviceName);
        if (SSHTunneling.useLocalSSHTunnel() && DbTypeUtil.getDBTypeObj(dbtype).getString("SSH_TUNNELLING_REQUIRED").equals("TRUE")) {
            if (serviceName == REDSHIFT || serviceName == PANOPLY) {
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
        if(serviceName == AZURE && (!userName.contains("@")) && isAzureHost){
            userName = userName+"@"+hostName;
        }
        return userName;
    }

    /**
     * Adds driver-specific timeout properties, with units that differ by driver. With the default
     * 60 seconds, MySQL types get connectTimeout 60000 and PostgreSQL types loginTimeout 60.
     * Snowflake gets Integer values instead of strings, along with the per-user query timeout.
     * Types not listed get no timeout properties.
     */
    public static void setTimeout(Properties connectionProperties, int dbtype) throws Exception
    {
        Integer loginTimeout = Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "60"));
        Integer networkTimeout = Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.networktimeout", "60"));
        Integer queryTimeout = Integer.parseInt(ZDBUserProps.getUserProp("clouddb.query.execute.timeout", null, ZDBSecurityAPI.getZUID(), ZDBGlobalSettings.get("clouddb.query.execute.timeout")));
        if (dbtype == POSTGRESQL || dbtype == REDSHIFTDB || dbtype == HEROKUPOSTGRESQL || dbtype == AURORAPGSQL) {
            connectionProperties.put("loginTimeout", "" + loginTimeout); // in seconds
            connectionProperties.put("socketTimeout", "" + networkTimeout); // in seconds
            connectionProperties.put("cancelSignalTimeout", "" + networkTimeout); // in seconds
        } else if(dbtype == SQLSERVER) {
            connectionProperties.put("loginTimeout", "" + loginTimeout); // in seconds
            connectionProperties.put("socketTimeout", "" + (networkTimeout * 1000)); // in milliseconds
        }else if(dbtype == MYSQL || dbtype == AURORAMYSQL || dbtype == MARIADB || dbtype == MEMSQL){
            connectionProperties.put("connectTimeout", "" + (loginTimeout * 1000)); // in milliseconds
            connectionProperties.put("socketTimeout", "" + (networkTimeout * 1000)); // in milliseconds
        }else if(dbtype == SNOWFLAKEDB){
            connectionProperties.put("loginTimeout", loginTimeout); // in seconds
            connectionProperties.put("networkTimeout", networkTimeout); // in seconds
            connectionProperties.put("queryTimeout", queryTimeout);
        }else if(dbtype == ATHENADB){
            connectionProperties.put("connection_timeout", "" + (networkTimeout * 1000));
            connectionProperties.put("socket_timeout", "" + (networkTimeout * 1000));
        }
    }

    /**
     * Reads TABLENAME and SCHEMANAME from the request; the text "null" sent by the client becomes
     * a real null.
     */
    public static String[] getTableNameWithSchema(ZDBRequest req) {
        String[] tableNameWithSchema = new String[2];

        tableNameWithSchema[0] = req.getParameter("TABLENAME");
        tableNameWithSchema[1] = "null".equals(req.getParameter("SCHEMANAME"))? null : req.getParameter("SCHEMANAME");

        return tableNameWithSchema;
    }

    /**
     * A missing ONPREMISESCHEMA makes getString throw, and the schema becomes null.
     */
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

    /**
     * Reads entry i of two parallel arrays. The schema becomes null when the entry cannot be read
     * as a string or is the text "null".
     */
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

    /**
     * True when the type's number appears in the comma-separated clouddb.querytimeout.db setting,
     * e.g. "2,5" enables types 2 and 5. An empty setting splits into one empty entry and enables
     * none.
     */
    private static boolean setQueryTimeOutForDB(int dbtype){

        String[] allowedDBTypes =  ZDBGlobalSettings.get("clouddb.querytimeout.db","").split(",");

        for (String allowedDBtype : allowedDBTypes) {
            if (allowedDBtype.equals(dbtype+"")){
                return true;
            }
        }
        return false;

    }

    /**
     * Per-user CLOUDDBQUERYFETCHSIZE, 1000 by default; a non-numeric value throws
     * NumberFormatException.
     */
    private static int getFetchSizeForUser(ZDBRequest req) throws Exception{
        int fetchSize = Integer.parseInt(ZDBUserProps.getUserProp("CLOUDDBQUERYFETCHSIZE", req, "1000"));
        LOGGER.log(Level.INFO, "Fetch Size: " + fetchSize);
        return fetchSize;
    }

    /**
     * Same list test as setQueryTimeOutForDB, against the clouddb.viewsenable.db user property
     * with default "-1". A lookup error is logged and treated as an empty list.
     */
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

    /**
     * Local-file connections are checked first; otherwise the stored service slot decides.
     */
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

    /**
     * Connection of the database linked to the agent, or null when there is none.
     */
    public static Long getConnIDFromAgentIdAndDbId(Long agentId,Long dbId) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZRGetConnIdFromAgentIdAndDbIdForDB", new Object[][] { { "AGENTID", agentId },{ "DBID", dbId } } );
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    /**
     * This getter and the two below read the BigQuery OAuth client id, authorization URL and scope
     * from ZRCloudDBAction.GBQ_OAUTH2PARAMS.
     */
    public static String getGoogleBigQueryClientId() {
        return ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("CLIENTID");
    }

    public static String getGoogleBigQueryAuthURL() {
        return ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("AUTHURI");
    }

    public static String getGoogleBigQueryScope() {
        return ZRCloudDBAction.GBQ_OAUTH2PARAMS.get("SCOPE");
    }

    /**
     * Server URL and reports context name followed by the fixed OAuth response page; the edit
     * variant below points at its own page.
     */
    public static String getOAuth2RedirectURL(ZDBRequest req) {
        String serverUrl = req.getServerURL() + req.getReportsContextName();
        return serverUrl + "/import/CloudDBOAuth2ResponseRedirect.jsp";
    }

    public static String getOAuth2EditRedirectURL(ZDBRequest req) {
        String serverUrl = req.getServerURL() + req.getReportsContextName();
        return serverUrl + "/import/CloudDBOAuth2EditResponseRedirect.jsp";
    }

    /**
     * Looks up HELP_LINK_<service> in the type's JSON, e.g. HELP_LINK_3 for service 3; null when
     * the key is absent or the JSON cannot be read.
     */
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

    /**
     * AES encryption of strings, with the key built from SECRET_KEY's bytes. Output is MIME
     * Base64, which breaks lines every 76 characters, so decrypt uses the MIME decoder that
     * accepts them. Cipher.getInstance("AES") uses the provider's default mode and padding, so
     * both directions must use the same provider to agree.
     */
    public static class PwdEncryptor {

        private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

        public static String encrypt(String str) throws Exception {
            SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher ecipher = Cipher.getInstance("AES");
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] utf8 = str.getBytes("UTF-8");
            byte[] enc = ecipher.doFinal(utf8);
            return Base64.getMimeEncoder().encodeToString(enc);
        }

        public static String decrypt(String str) throws Exception {
            SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher dcipher = Cipher.getInstance("AES");
            dcipher.init(Cipher.DECRYPT_MODE, key);
            byte[] dec = Base64.getMimeDecoder().decode(str);
            byte[] utf8 = dcipher.doFinal(dec);
            return new String(utf8, "UTF-8");
        }
    }
}
