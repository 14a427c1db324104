package com.adventnet.zoho.db.clouddb;

import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages cloud database data sources: creating, testing, editing and updating connections,
 * looking up their details, and building display names.
 */
public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants,ZDBReportAPIConstants,ConnectorErrorCodes,ZDBCommonErrorCodes {

    static final Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());

    public static long createCloudDBDataSource(Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, int port, String userName, String password,String cloudDBName,Boolean useSSL,Long createdTime,Long createdBy) throws Exception
    {
        // The warehouse, S3 location, refresh token, project id, driver class and JDBC URL are all
        // passed as "".
        return createCloudDBDataSource(dbId,serviceName,dbtype, hostName,sid,instanceName,"","","","", port, "", "", userName, password,cloudDBName,useSSL,createdTime,createdBy);
    }

    public static long createCloudDBDataSource(Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation,String refreshToken, String projectId, int port,String driverClass, String jdbcUrl, String userName, String password,String cloudDBName,Boolean useSSL,Long createdTime,Long createdBy) throws Exception
    {
        // -10 is returned, and nothing is stored, when dbId is null.
        Long connId=-10L;
        boolean connSuccess=false;
        if(dbId!=null){
            // The sequence value is drawn before the test, so a failed test still uses up an id.
            connId = ZDBMetaDataUtil.getNextSeqGenValue("ZRCloudDBDataSource.CONNECTIONID");
            // Agent based connections (service 6) are not tested here
            connSuccess=serviceName == 6?true:testCloudDBConnection(serviceName,dbtype, hostName,sid,instanceName,warehouseName,s3OutputLocation,refreshToken,projectId, port, userName,password,cloudDBName,useSSL);
            if(connSuccess){
                addDataSource(connId,dbId,serviceName,dbtype, hostName, sid, instanceName, warehouseName,s3OutputLocation,projectId, refreshToken,port, driverClass, jdbcUrl, userName, password,cloudDBName,useSSL,createdTime,createdBy);
            }
        }
        return connId;
    }

    /**
     * Returns true or propagates the connection error; it never returns false. The connection is
     * opened only to prove it works and is always closed in the finally block.
     */
    public static boolean testCloudDBConnection(int serviceName,int dbtype, String hostName, String sid, String instanceName,String warehouseName, String s3OutputLocation,String refreshToken, String projectId, int port, String userName, String password,String cloudDBName,Boolean useSSL) throws Exception
    {
        if(serviceName == 6){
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
     * Ownership is checked before membership, so a non-owner gets COMMON_SC_FORBIDDEN whether or
     * not connId belongs to dbId.
     */
    public static void checkAndThrowValidConnIdWithDBIDAndDBOwner(Long connId,Long dbId,ZDBRequest req) throws Exception{
        if(ZDBSecurityAPI.isDBOwner(dbId,req)){
            checkAndThrowValidConnIdWithDBID(connId, dbId, req);
        }
        else {
            throw new ZDBException(COMMON_SC_FORBIDDEN);
        }
    }

    public static void checkAndThrowValidConnIdWithDBID(Long connId,Long dbId, ZDBRequest req) throws Exception{
        // contains uses equals, so connId must be the same boxed type as the list elements. A null
        // list is treated as a mismatch.
        List connIdList = getCloudAndLocalDBDatasourcesList(dbId);
        if(connIdList!=null && connIdList.contains(connId)){
            return ;
        }
        else{
            throw new ZDBException(CONNID_OBJID_NOTMATCHED);
        }
    }

    public static void checkAndThrowValidConnIdWithOBJID(Long connId,Long objId,ZDBRequest req)throws Exception{
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
        Object[] importProps = vc.getScheduleSet();
        Long dbId = ZDBMetaDataAPI.getDBIdForView(objId,req);
        // The connection must belong to the view's database and also equal entry 27 of the view's
        // schedule set; either failure throws CONNID_OBJID_NOTMATCHED.
        checkAndThrowValidConnIdWithDBID(connId,dbId,req);
        if(importProps[27].equals(connId)){
            return ;
        }
        else{
            throw new ZDBException(CONNID_OBJID_NOTMATCHED);
        }

    }

    public static void deleteCloudDBDatasource(Long connId,Long dbId,ZDBRequest req) throws Exception
    {
        // Order: ownership and membership first, then existence, and only then the delete.
        checkAndThrowValidConnIdWithDBIDAndDBOwner(connId,dbId,req);
        // Throws if the connection does not exist
        getCloudDBDataSourceDetails(connId);
        String sql=SQLQueryAPI.getSQLString("ZRDeleteCloudDBDatasource", new Object[][]{
                {"CONNECTIONID", connId}
        });
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(connId));
    }

    /**
     * Returns true only when the stored row was rewritten. It returns false with no test and no
     * write when every compared field matches. The casts and equals calls below are made on the
     * stored values, so they rely on getCloudDBDataSourceDetails giving non-null entries at these
     * indices.
     */
    public static boolean editCloudDBDataSource(Long connId, Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation,String refreshToken,String projectId,int port,String driverClass, String jdbcUrl, String userName, String password, String cloudDBName , Boolean useSSL, Long modifiedBy,Long agentId) throws Exception {
        boolean connExists=false;
        boolean connSuccess=false;
        Object[] ds=getCloudDBDataSourceDetails(connId);
        boolean connChanged = false;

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
                && (serviceName != 6 || (agentId!=null && ((Long)ds[20]).equals(agentId)))){

            connChanged = false;

        }

        else{
            // When only the password, the SSL flag, or (for dbtype 14) the refresh token differs,
            // the duplicate lookup is skipped. connExists then stays false, so the test-and-update
            // path below always runs.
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
            else if(dbtype == 14 && ((Long)ds[1]).equals(dbId) && !((String)ds[24]).equals(refreshToken) && ((String)ds[23]).equals(projectId)){
                connSuccess = testCloudDBConnection(serviceName,dbtype, hostName, sid, instanceName,warehouseName,s3OutputLocation,refreshToken,projectId, port, userName, password,cloudDBName,useSSL);
            }
            else{
                // Any other change is treated as a possible new target, so it must not match
                // another data source already stored for this database.
                connExists =connectionAlreadyExists(dbId,dbtype, hostName,sid,instanceName,warehouseName,s3OutputLocation,projectId,port,driverClass,jdbcUrl,userName,cloudDBName);
                // A connection that moves to a different agent is not reported as a duplicate,
                // even if the other fields match an existing source.
                if(serviceName == 6 && agentId!=null && !((Long)ds[20]).equals(agentId)){
                    connExists = false;
                }
            }
            if (!connExists) {
                connSuccess = testCloudDBConnection(serviceName,dbtype,hostName ,sid,instanceName,warehouseName,s3OutputLocation,refreshToken, projectId, port, userName, password,cloudDBName,useSSL);
                if(connSuccess){
                    // Runs only after a successful test, so unreachable settings are never saved.
                    updateCloudDBDatasource(connId,dbId,serviceName,dbtype, hostName, sid, instanceName, warehouseName,s3OutputLocation,projectId, refreshToken, port,driverClass, jdbcUrl, userName, password,cloudDBName,useSSL,modifiedBy, System.currentTimeMillis());
                    // The agent link is updated only for serviceName 6 when a different non-null
                    // agent id is given.
                    if(serviceName == 6 && agentId!=null && !((Long)ds[20]).equals(agentId)){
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

    public static ArrayList<String> getZRTableNames(Long connId) throws Exception {
        ArrayList objId = new ArrayList();
        String sql=SQLQueryAPI.getSQLString("ZRGetObjidOfCloudDBDataSource", new Object[][]{
                {"CONNECTIONID", connId}
        });
        objId =  (ArrayList) SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(connId));
        ArrayList<String> tbNames = new ArrayList<>();
        // Looks up one table name per object id, in query order.
        for(int i=0; i<objId.size();i++){
            tbNames.add(getZRtableNameFromObjid((Long)objId.get(i)));
        }
        return tbNames;
    }

    public static ArrayList<Long> getZRTableList(Long connId) throws  Exception{
        ArrayList objId = new ArrayList();
        String sql = SQLQueryAPI.getSQLString("ZRGetObjidOfCloudDBDataSource", new Object[][]{
                {"CONNECTIONID", connId}
        });
        objId = (ArrayList) SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(connId));
        return objId;
    }

    public static void updateCloudDBDatasource(Long connId,Long dbId,int serviceName,int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String projectId, String refreshToken,int port, String driverClass, String jdbcUrl, String userName, String password,String cloudDBName,Boolean useSSL, Long modifiedBy, Long modifiedTime) throws Exception {
        LOGGER.log(Level.INFO,"Updating cloud db datasource with connection id::"+connId+"by user::"+modifiedBy);
        // Every connection field is written encrypted. The port is turned into text first, because
        // getCloudDBDataSourceDetails decrypts and parses it back.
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

    public static ArrayList getCloudAndLocalDBDatasourcesList(Long dbId) throws Exception{
        String sql=SQLQueryAPI.getSQLString("ZRGetCloudAndLocalDBDataSourceList", new Object[][] {
                {"DBID", dbId}
        });
        ArrayList connId = SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(dbId));
        return connId;
    }

    public static ArrayList getCloudDBDatasourcesList(Long dbId) throws Exception{
        String sql=SQLQueryAPI.getSQLString("ZRGetCloudDBDataSourceList", new Object[][] {
                {"DBID", dbId}
        });
        ArrayList connId =(ArrayList) SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(dbId));
        return connId;
    }

    public static ArrayList getLocalDBDatasourcesList(Long dbId) throws Exception{
        String sql=SQLQueryAPI.getSQLString("ZRGetLocalDBDataSourceList", new Object[][] {
                {"DBID", dbId}
        });
        ArrayList connId =(ArrayList) SQLQueryAPI.getAsList(sql, 1,new RptSQLAdapter(dbId));
        return connId;
    }

    /**
     * Decrypts the row in place and returns it indexed by column position. It throws
     * CONNECTION_NOT_EXIST when no row matches connId.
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
        // The port is stored encrypted as text, so it is parsed back to Integer. This lets
        // editCloudDBDataSource compare it with an autoboxed int.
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
        // Both values are set to "" only when both decrypt to null, so the equals comparisons in
        // editCloudDBDataSource do not hit a null here.
        if(ds[25] == null && ds[26] == null){
            ds[25] = "";
            ds[26] = "";
        }

        // A serviceName 6 row with no agent gets a default agent id, so callers that cast ds[20]
        // to Long and compare it never see null. The on-premise build uses the local agent; other
        // builds use the disabled agent. ds[2] must hold an Integer for equals(6) to match.
        if( ds[2].equals(6) && ds[20]==null){
            if( ZDBUtil.IS_ONPREMISE_BUILD ){
                ds[20] = ZRAgentAPI.LOCAL_AGENT_OBJ.getId();
            }else{
                ds[20] = ZRAgentAPI.DISABLED_AGENT_OBJ.getId();
            }
        }

        return ds;
    }

    public static ArrayList getCloudDBDataSourceDetailsOfDatabase(Long dbId) throws Exception
    {
        String qryName = ZDBUtil.IS_ONPREMISE_BUILD ? "ZROPGetCloudDBDataSourceDetailsOfDatabase" : "ZRGetCloudDBDataSourceDetailsOfDatabase";
        String sql=SQLQueryAPI.getSQLString(qryName, new Object[][]{
                {"DBID", dbId}
        });
        ArrayList connDet = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(dbId));
        // Throws only when the query yields null. An empty list is returned as is.
        if(connDet==null){
            throw new ZDBException(CONNECTION_NOT_EXIST);
        }
        for(int i=0;i<connDet.size();i++){
            Object[] conn = (Object[])((Object[]) connDet.get(i));
            // Each row is decrypted in place with the same index layout as
            // getCloudDBDataSourceDetails. Here the port is parsed to Long.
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

    public static String constructCloudServiceNameForUI(Object[] ds) throws Exception{
        String name=null;
        // Services that allow several database types show the service name followed by the type
        // name. Services 3 and 6 show the type name alone, and all others show the service name
        // alone.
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

    public static String constructDBNameForUI(Object[] ds) throws Exception {
        String name=null;
        // Picks the SID if the database type requires one, otherwise the project id if that is
        // required, otherwise the cloud database name.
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

    public static String getCloudSourceName(Long connId) throws Exception{
        Object[] cloudSourceDet = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
        String serviceNameForUI = constructCloudServiceNameForUI(cloudSourceDet);
        String dbNameForUI = constructDBNameForUI(cloudSourceDet);
        // For example, a service name "A" and a database name "b" give "A (b)".
        String name = serviceNameForUI+" ("+dbNameForUI+")";
        return name;
    }

    public static Long getDbIdFromConnId(Long connId) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZRGetDBIDFromConnId",new Object[][]{{"CONNECTIONID",connId}});
        Long dbId = (Long)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(connId));
        return dbId;
    }
}
