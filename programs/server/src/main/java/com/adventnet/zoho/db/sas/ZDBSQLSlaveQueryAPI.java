/*
 * Decides, for a data owner, whether a read query may go to a replica node of that owner's
 * database cluster or must go to the cluster address, and builds the matching Adapter. Connection
 * details (database name, credentials, cluster address and node ids) come from one lookup row,
 * node readiness comes from a status query keyed by node id, and replica freshness comes from a
 * lag check followed by a comparison of the dependent objects' metadata rows on the replica and
 * through RptSQLAdapter. getIpAndDbDetails ties these steps together, and the two
 * checkAndGetAdapter methods turn its result into an Adapter. The other public methods expose
 * parts of the same lookups, open a read-only persistence connection, and close JDBC resources
 * without throwing.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.LoadBalancedMySQLAdapter;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, so the only shared state is the logger and the lag threshold.
 */
public class ZDBSQLSlaveQueryAPI implements SQLSlaveQueryConstants {
    /**
     * Replication lag limit, used as seconds against the status query's Seconds_Behind_Master and
     * multiplied by 1000 against the time-query check in milliseconds.
     */
    public static final int SECS_BEHIND_MASTER_MAX_WAIT_TIME = 15;
    private static Logger logger = Logger.getLogger(ZDBSQLSlaveQueryAPI.class.getName());

    /**
     * Returns {DBServerIpCred, isSlaveIp, cluster address}. The credential points at the secondary
     * slave, the slave, or the cluster address, and isSlaveIp is true only in the first two cases.
     */
    public static Object[] getIpAndDbDetails(Long objId, Long ownerZUID, ArrayList dependantTableIds) throws Exception {
        boolean isSlaveIp = false;
        // Lookup row layout used here: 0 database name, 1 user, 2 password, 3 cluster address, 6
        // master id, 7 slave id, 8 secondary slave id.
        Object[] reqDetToConnectMstOrSlv = getReqDetToConnectMstOrSlv(ownerZUID);
        String dbName= reqDetToConnectMstOrSlv[0].toString();
        String userName = reqDetToConnectMstOrSlv[1].toString();
        String passWord = reqDetToConnectMstOrSlv[2].toString();
        String clustAddr = reqDetToConnectMstOrSlv[3].toString();
        Long masterId =(Long) reqDetToConnectMstOrSlv[6];
        Long slaveId =(Long) reqDetToConnectMstOrSlv[7];
        // The secondary slave is considered only when the qt.hit.secondaryslave setting is "true"
        // and the row has an id; otherwise 0 marks it as absent.
        boolean isSSlaveHit = Boolean.parseBoolean(ZDBGlobalSettings.get("qt.hit.secondaryslave", "false"));
        Long sslaveId = isSSlaveHit && reqDetToConnectMstOrSlv[8] != null ? (Long) reqDetToConnectMstOrSlv[8] : new Long(0l);
        ArrayList<Long> serverIds = new ArrayList<>();
        serverIds.add(masterId);
        serverIds.add(slaveId);
        if(sslaveId != 0l){
        	serverIds.add(sslaveId);
        }
        // One status query covers all ids, and its rows are matched back to the nodes by the node
        // id in column 6. Column 1 holds the node's IP.
        ArrayList<Object[]> serverStatus = getSerAndResStatOfMastOrSlv(serverIds);
        Object[] mastGridSerAndResStat = null, slvGridSerAndResStat = null, sslaveGridSerAndResStat = null;
        for(int i=0; i<serverStatus.size(); i++) {
            Object[] temp = serverStatus.get(i);
            Long nodeid = Long.valueOf(temp[6].toString());
            if(nodeid.equals(masterId)) {
                mastGridSerAndResStat = temp;
            } else if(nodeid.equals(slaveId)) {
                slvGridSerAndResStat = temp;
            } else if(nodeid.equals(sslaveId)) {
                sslaveGridSerAndResStat = temp;
            }
        }
        String ipAddr = clustAddr;
        logger.log(Level.INFO, " Cluster IP :: "+ipAddr);
        String slvIpAddr = slvGridSerAndResStat[1].toString();
        logger.log(Level.INFO, " SLAVE IP :: "+slvIpAddr);
        // This single credential object is returned in every branch, and its ipAddr is rewritten
        // below to point at whichever node is chosen.
        DBServerIpCred dbSerIpCred = new DBServerIpCred(slvIpAddr, userName, passWord, dbName);
        // The && short-circuits, so the replica is queried for lag only after both the master and
        // the slave report all status flags ready.
        if( isMstOrSlvReadyToUse(mastGridSerAndResStat, " Master ") && isMstOrSlvReadyToUse(slvGridSerAndResStat, "  Slave  ") && canHitOnSlave(dbSerIpCred, objId, dependantTableIds, ownerZUID, "  Slave  ")
        ) {
        	if(sslaveId != 0l){
        		String sslaveIpAddr = sslaveGridSerAndResStat[1].toString();
                logger.log(Level.INFO, " SECONDARY SLAVE IP :: "+sslaveIpAddr);
            	// The IP is switched before the check because the private canHitOnSlave opens its
            	// slave adapter from this same credential.
            	dbSerIpCred.ipAddr = sslaveIpAddr;
            	if(isMstOrSlvReadyToUse(sslaveGridSerAndResStat, "  Secondary Slave  ") && canHitOnSlave(dbSerIpCred, objId, dependantTableIds, ownerZUID, " Secondary Slave ")){
            		isSlaveIp = true;
                    return new Object[] {dbSerIpCred, isSlaveIp, clustAddr};
            	} else {
    	        	// The secondary slave was not usable, so the credential points back at the
    	        	// slave that already passed its checks.
    	        	dbSerIpCred.ipAddr = slvIpAddr;
    	       }
        	}
            isSlaveIp = true;
            return new Object[] {dbSerIpCred, isSlaveIp, clustAddr};
        } else {
            // Fallback when the master or the slave is not ready, or the slave lags: the cluster
            // address is used and isSlaveIp stays false.
            dbSerIpCred.ipAddr = ipAddr;
            return new Object[] {dbSerIpCred, isSlaveIp, clustAddr};
        }
    }

   
  /**
   * Checks lag on an already open connection. It first reads a time value and only falls back to
   * the replica status query when that value is missing, too old, or cannot be queried.
   */
  public static boolean canHitOnSlave(Connection con,String hostName,final ArrayList<Long> dependantTableIds,final Long ownerZUID,final String slaveName) throws Exception {
       
       String mysqlTimeQry =   SQLQueryAPI.getSQLString("ZDBGetMysqlTimeQry");
       
       SQLQueryAPI.ResultSetHandler handler = new SQLQueryAPI.ResultSetHandler() {
          public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
              if (rs.next()) {
                  String mysqlTime = rs.getString("Time");
                  if (mysqlTime != null) {
                      // The Time column is read as epoch seconds. For example, "1000" becomes
                      // 1,000,000 ms, and with a current time of 1,010,000 ms the difference of
                      // 10,000 is under 15,000, so the dependent-object check runs.
                      Long mysqlTimeVal = (Long.parseLong(mysqlTime)) * 1000;
                      Long currTime = System.currentTimeMillis();
                      Long diffTimeVal = currTime - mysqlTimeVal;
                      logger.log(Level.INFO, "Mysql.TimeTable.Time :: " + mysqlTime + " :: diffTime :: " + diffTimeVal + " In " + slaveName + " IP :" + hostName);
                      if (diffTimeVal < (SECS_BEHIND_MASTER_MAX_WAIT_TIME) * 1000) {
                          Object[] obj = (Object[]) callBackData;
                          // The handler has finished reading rs before this reuses the same
                          // Statement, since executing another query on a JDBC Statement closes
                          // its open ResultSet.
                          return isTheDepObjReplOver(dependantTableIds, (Statement) obj[0], ownerZUID, null, slaveName);
                      } else {
                          
                          // The time value is too old, so the decision goes to the replica status
                          // lag instead of failing outright.
                          return checkCanHitOnSlaveUsingSlaveStatus(con, hostName ,dependantTableIds , ownerZUID, slaveName);
                      }
                  } else {
                      return false;
                  }
              } else {
                  
                  // No time row also defers to the replica status check.
                  return checkCanHitOnSlaveUsingSlaveStatus(con, hostName ,dependantTableIds , ownerZUID, slaveName);
              }
          }
      };
      
      Statement st = null;
      ResultSet rs = null ;
      try {   
          st = con.createStatement();
          try {
              rs = st.executeQuery(mysqlTimeQry);
          } catch (Exception ex) {
              logger.log(Level.SEVERE, "Error During Execution of Mysql.TimeTable.Time Query", ex);
             
              return checkCanHitOnSlaveUsingSlaveStatus(con, hostName , dependantTableIds , ownerZUID, slaveName);
          }
          // The handler is invoked directly rather than through SQLQueryAPI, and it receives the
          // statement so follow-up queries run on the same connection.
          return (boolean) handler.handleResult(rs, new Object[] {st});
      } finally {
          closeRS(rs);
          closeST(st);
      }
    }
   /**
    * Decides from the Seconds_Behind_Master column of the replica status query run on the given
    * connection. No row or a null value gives false.
    */
   public static boolean checkCanHitOnSlaveUsingSlaveStatus(Connection con,String hostName,final ArrayList<Long> dependantTableIds,final Long ownerZUID,final String slaveName) throws Exception {
       
       
       String showSlaveStatQuery =   SQLQueryAPI.getSQLString("ZDBGetShowSlaveStatQry");
       SQLQueryAPI.ResultSetHandler handler = new SQLQueryAPI.ResultSetHandler() {
          public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
              if(!rs.next()) {
                  return false;
              }
              String Seconds_Behind_Master_Str = rs.getString("Seconds_Behind_Master");
              logger.log(Level.INFO, "Secs behind master :: " + Seconds_Behind_Master_Str + " In " + slaveName + " IP :" + hostName);
              if(Seconds_Behind_Master_Str == null) {
                  return false;
              }
              // A non-numeric value throws NumberFormatException out of this method.
              int Seconds_Behind_Master = new Integer(Seconds_Behind_Master_Str);
              // Strict comparison: 14 seconds proceeds to the object check, and 15 or more gives
              // false.
              if(Seconds_Behind_Master < SECS_BEHIND_MASTER_MAX_WAIT_TIME) {
                  Object[] obj = (Object[]) callBackData;
                  return isTheDepObjReplOver(dependantTableIds, (Statement)obj[0], ownerZUID, null, slaveName);
              } else {
                  return false;
              }
          }
       };

       Statement st = null;
       ResultSet rs = null ;
       try{
           st = con.createStatement();
           rs = st.executeQuery(showSlaveStatQuery);
           return (boolean) handler.handleResult(rs, new Object[] {st});
       }finally{
           closeRS(rs);
           closeST(st);
       }
       
   }
   
   /**
    * Closes quietly and logs any failure, so cleanup in finally blocks never replaces the original
    * exception.
    */
   public static void closeRS(ResultSet rs){
        if(rs != null){
             try{
                rs.close();
             }catch(Exception ex ){
                logger.log(Level.SEVERE, "Stack Trace : ", ex);
             }
        }
   }
   
   /**
    * Same quiet-close rule as closeRS, for statements.
    */
   public static void closeST(Statement st){
     if(st != null){
       try{
          st.close();
       }catch(Exception ex ){
          logger.log(Level.SEVERE, "Stack Trace : ", ex);
       }
     }
   }
   /**
    * Runs the replica status query on the node named by slaveIpCred through an RptSlaveAdapter.
    * Unlike the public variants it passes objId, so a single object can be checked when no
    * dependent list is given.
    */
   private static boolean canHitOnSlave(DBServerIpCred slaveIpCred, final Long objId, final ArrayList<Long> dependantTableIds, final Long ownerZUID, final String slaveName) throws Exception {
        String showSlaveStatQuery =   SQLQueryAPI.getSQLString("ZDBGetShowSlaveStatQry");

        SQLQueryAPI.ResultSetHandler handler = new SQLQueryAPI.ResultSetHandler() {
            public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
                if(!rs.next()) {
                    return false;
                }
                String Seconds_Behind_Master_Str = rs.getString("Seconds_Behind_Master");
                logger.log(Level.INFO, "Secs behind master :: {0}"+ Seconds_Behind_Master_Str + " In " + slaveName + " IP :" + slaveIpCred.ipAddr);
                if(Seconds_Behind_Master_Str == null) {
                    return false;
                }
                int Seconds_Behind_Master = new Integer(Seconds_Behind_Master_Str);
                if(Seconds_Behind_Master < SECS_BEHIND_MASTER_MAX_WAIT_TIME) {
                    // rs.getStatement() keeps the replication comparison on the same replica
                    // connection.
                    return isTheDepObjReplOver(dependantTableIds, rs.getStatement(), ownerZUID, objId, slaveName);
                } else {
                    return false;
                }
            }
        };
        return (Boolean) SQLQueryAPI.executeQuery(showSlaveStatQuery,handler, null, new RptSlaveAdapter(slaveIpCred));
    }

    /**
     * Maps the user id through getIfZsoIdExist and returns the first row of the connection-details
     * query for that id.
     */
    private static Object[] getReqDetToConnectMstOrSlv(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZDBQryToGetReqDetToConctMastOrSlv", new Object[][]{{"ZUID", zsoId.toString()}});
        return SQLQueryAPI.getFirstResultAsArray(sql, SQLQueryAPI.getJbossDBAdapter());
    }

    private static ArrayList<Object[]> getSerAndResStatOfMastOrSlv(Long mastOrSlavId) throws Exception {
        ArrayList<Long> idList = new ArrayList<>();
        idList.add(mastOrSlavId);
        return getSerAndResStatOfMastOrSlv(idList);
    }

    /**
     * Throws on an empty id list. Each returned row carries the IP in column 1, four status flags
     * in columns 2 to 5, and the node id in column 6.
     */
    private static ArrayList<Object[]> getSerAndResStatOfMastOrSlv(ArrayList<Long> mastOrSlavId) throws Exception {
        if(mastOrSlavId.isEmpty()) {
            throw new RuntimeException("serverids List can't be empty");
        }
        String sql = SQLQueryAPI.getSQLString("ZDBQryToGetStatusOfMastOrSlv", new Object[][]{{"MSTORSLVID", mastOrSlavId.toArray()}}, true);
        return SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getJbossDBAdapter());

    }

    /**
     * Ready only when all four flags equal 1. For example, flags 1,1,1,0 give false, and a
     * non-Integer value throws ClassCastException.
     */
    private static boolean isMstOrSlvReadyToUse(Object[] mstOrSlvGridSerAndGridResStat, String masterOrSlave) throws Exception {
        int gridSerAdmStat = (Integer) mstOrSlvGridSerAndGridResStat[2];
        int gridSerOprStat = (Integer) mstOrSlvGridSerAndGridResStat[3];
        int gridResAdmStat = (Integer) mstOrSlvGridSerAndGridResStat[4];
        int gridRedOprStat = (Integer) mstOrSlvGridSerAndGridResStat[5];
        boolean stat = (gridSerAdmStat == 1 && gridSerOprStat == 1 && gridResAdmStat == 1 && gridRedOprStat == 1);
        logger.log(Level.INFO, " is {0} ReadyToUse ::  {1}" , new Object[]{masterOrSlave, stat});
        return stat;
    }

    /**
     * Returns {zuid, database name, cluster address, master IP, slave IP, secondary slave IP or
     * null, email for zuid, lookup column 9}, using the same secondary-slave setting as
     * getIpAndDbDetails.
     */
    public static Object[] getSchemaDetails(Long zuid) throws Exception {
       Object[] obj = new Object[8] ;
       Object[]  schema = getReqDetToConnectMstOrSlv(zuid);
       obj[0] = zuid;
       obj[1]= schema[0];
       obj[2]= schema[3];
        
       ArrayList<Long> serverIds = new ArrayList<>();
       Long masterId =(Long) schema[6];
       Long slaveId =(Long) schema[7];
       boolean isSSlaveHit = Boolean.parseBoolean(ZDBGlobalSettings.get("qt.hit.secondaryslave", "false"));
       Long sslaveId = isSSlaveHit && schema[8] != null ? (Long) schema[8] : new Long(0l);
       serverIds.add(masterId);
       serverIds.add(slaveId);
       if(sslaveId != 0l){
           serverIds.add(sslaveId);
       }
       ArrayList<Object[]> serverStatus = getSerAndResStatOfMastOrSlv(serverIds);
       Object[] mastGridSerAndResStat = null, slvGridSerAndResStat = null ,sslaveGridSerAndResStat = null ;
       String clustAddr = schema[3].toString();
       for(int i=0; i<serverStatus.size(); i++) {
            Object[] temp = serverStatus.get(i);
            Long nodeid = Long.valueOf(temp[6].toString());
            if(nodeid.equals(masterId)) {
                mastGridSerAndResStat = temp;
            } else if(nodeid.equals(slaveId)) {
                slvGridSerAndResStat = temp;
            }else if(nodeid.equals(sslaveId)){
                sslaveGridSerAndResStat = temp;
            }
        }
        // The master's own IP is reported only when its flags show it ready. Otherwise the cluster
        // address stands in, while the slave IP is reported without any readiness check.
        String ipAddr = isMstOrSlvReadyToUse(mastGridSerAndResStat, " Master ") ? mastGridSerAndResStat[1].toString() : clustAddr;
        String MasterIP = ipAddr; 
        String slvIpAddr = slvGridSerAndResStat[1].toString();
        String SlaveIP = slvIpAddr;
        obj[3] = MasterIP;
        obj[4] = SlaveIP;
        if(sslaveId != 0l ){
           String sslaveIpAddr = sslaveGridSerAndResStat[1].toString();
           obj[5] = sslaveIpAddr ;
        } else { 
            obj[5] = null;
        }
       obj[6] = ZDBZIDUtil.getEmailIdFromZUID(zuid.longValue()) ;
       obj[7] = schema[9] ;
       
       return obj;
        
    }

    /**
     * Returns {zuid, database name, cluster address, master IP, slave IP, secondary slave IP,
     * user, password}. It ignores the secondary-slave setting and readiness flags, and leaves an
     * IP slot null when its node has no status row.
     */
    public static Object[] getUserSchemaAndIpDetails(Long zuid) throws Exception {
        Object[] obj = new Object[8];
        Object[] schema = getReqDetToConnectMstOrSlv(zuid);
        obj[0] = zuid;
        obj[1]= schema[0];
        obj[2]= schema[3];
        obj[6] = schema[1];
        obj[7] = schema[2];
        ArrayList<Long> serverIds = new ArrayList<Long>();
        Long masterId =(Long) schema[6];
        Long slaveId =(Long) schema[7];
        Long sslaveId =(Long) schema[8];
        // Only non-null ids are queried. If all three are null, the empty list makes the status
        // lookup throw.
        if(masterId != null){
        	serverIds.add(masterId);
        }
        if(slaveId != null){
        	serverIds.add(slaveId);
        }
        if(sslaveId != null){
        	serverIds.add(sslaveId);
        }
        ArrayList<Object[]> serverStatus = getSerAndResStatOfMastOrSlv(serverIds);
        Object[] mastGridSerAndResStat = null, slvGridSerAndResStat = null ,sslaveGridSerAndResStat = null ;
        for(int i=0; i<serverStatus.size(); i++) {
            Object[] temp = serverStatus.get(i);
            Long nodeid = Long.valueOf(temp[6].toString());
            if(nodeid.equals(masterId)) {
                mastGridSerAndResStat = temp;
                obj[3] = mastGridSerAndResStat[1].toString();
            } else if(nodeid.equals(slaveId)) {
                slvGridSerAndResStat = temp;
                obj[4] = slvGridSerAndResStat[1].toString();
            }else if(nodeid.equals(sslaveId)){
                sslaveGridSerAndResStat = temp;
                obj[5] = sslaveGridSerAndResStat[1].toString();
            }
        }
        return obj;
    }

    /**
     * Compares only the current row of each result set, using columns 1 to 3 (logged as ID,
     * LASTMODIFIEDTIME and LASTDESIGNMODTIME) as exact string matches. Any mismatch gives false.
     */
    private static boolean isSlaveDetSyncWithMastDet(final ResultSet slaveDet, final ResultSet masterDet, String slaveName) throws Exception {
        logger.log(Level.INFO, "ID in master and slave:");
        String inMaster = masterDet.getString(1);
        String inSlave = slaveDet.getString(1);
        logger.log(Level.INFO, " ID :: " + inMaster + " In Master : " + inSlave + slaveName);
        if(!inMaster.equals(inSlave)) {
            return false;
        }
        inMaster = masterDet.getString(2);
        inSlave = slaveDet.getString(2);
        logger.log(Level.INFO, " LASTMODIFIEDTIME :: " + inMaster + " In Master : " + inSlave + slaveName);
        if(!inMaster.equals(inSlave)) {
            return false;
        }
        inMaster = masterDet.getString(3);
        inSlave = slaveDet.getString(3);
        logger.log(Level.INFO, " LASTDESIGNMODTIME :: " + inMaster + " In Master : " + inSlave + slaveName);
        return inMaster.equals(inSlave);
    }

    /**
     * Runs the same replication-status query on the replica statement and through RptSQLAdapter,
     * then compares the first rows to decide whether the replica has caught up for the dependent
     * objects.
     */
    private static boolean isTheDepObjReplOver(final ArrayList<Long> dependantTableIds, final Statement st, Long ownerZUID, Long objId, final String slaveName) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ownerZUID);
        String qryToCheckReplicationStatus = null;
        ResultSet slaveDet = null;
        try {
            // A null list means a single object check by objId. With no objId either, there is
            // nothing to compare and the result is true.
            if(dependantTableIds == null) {
                if(objId == null) {
                    logger.log(Level.INFO, "objid is null, hence returned true");
                    return true;
                }
                qryToCheckReplicationStatus = SQLQueryAPI.getSQLString("ZDBQueryToCheckRepStat",new Object[][] {{"OBJID",objId}} );
            } else {
                // An empty dependency list is treated as nothing to verify.
                if(dependantTableIds.isEmpty()) {
                    logger.log(Level.INFO, "Dependenttableids list contain zero elements, hence returned true");
                    return true;
                }
                qryToCheckReplicationStatus = SQLQueryAPI.getSQLString("ZDBGetQueryTblDepDetails",new Object[][] {{"DEPOBJIDSLIST",dependantTableIds}} );
            }
            // The replica result is opened first and passed as the context of the second query, so
            // both results are available inside one handler.
            slaveDet = st.executeQuery(qryToCheckReplicationStatus);
            return (boolean) SQLQueryAPI.executeQuery( qryToCheckReplicationStatus, new SQLQueryAPI.ResultSetHandler() {
                public Object handleResult(ResultSet masterDet, Object context) throws Exception {
                    ResultSet slaveDet = (ResultSet) context;
                    try{
                        if(masterDet.next()){
                            if(slaveDet.next()){
                                return isSlaveDetSyncWithMastDet(slaveDet , masterDet, slaveName);
                            } else {
                                return false;
                            }
                        } else {
                            // When the other side has no row, the result is true only if the
                            // replica also has none. A row on only one side means the two are not
                            // in sync.
                            return !slaveDet.next();
                        }
                    } finally {
                        if(slaveDet != null) {
                            try {
                                slaveDet.close();
                            } catch (Exception ex){
                                logger.log(Level.SEVERE, "Stack trace : ", ex);
                            }
                        }

                    }
                }
            }, slaveDet, new RptSQLAdapter(zsoId.toString()));
        } finally {
            // slaveDet may already have been closed by the handler. Closing a closed JDBC
            // ResultSet has no effect, so this close still covers the cases where the handler
            // never ran.
            if(slaveDet != null) {
                try {
                    slaveDet.close();
                } catch (Exception ex){
                    logger.log(Level.SEVERE, "Stack trace : ", ex);
                }
            }
        }
    }

   /**
    * No objId is passed, so freshness is judged only by dependantTableIds, and a null or empty
    * list skips the object comparison.
    */
   public static Adapter checkAndGetAdapterWithoutKillTime( ArrayList dependantTableIds, Long dbOwnerZuId) throws Exception {
       
       Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(dbOwnerZuId);
       Object[] ipAndDbDetails = getIpAndDbDetails(null, dbOwnerZuId, dependantTableIds);
       DBServerIpCred dbSerIpCred = (DBServerIpCred) ipAndDbDetails[0];
       boolean isSlaveIp = (Boolean)ipAndDbDetails[1];
       logger.log(Level.INFO, "action PREVIEW :: Ip Address,which is going to be used by the select query:{0} :: isSlaveIp :{1}", new Object[]{dbSerIpCred.ipAddr, isSlaveIp});
       // A usable replica gets a slave adapter bound to the chosen node. Otherwise the adapter is
       // built for the owner's service org id.
       if (isSlaveIp) {
            return new RptSlaveAdapter(dbSerIpCred);
       } else {
            return new RptSQLAdapter(zsoId.toString());
       }
   }


    /**
     * Same choice as checkAndGetAdapterWithoutKillTime, but the chosen adapter carries the kill
     * settings and this class name.
     */
    public static Adapter checkAndGetAdapter( ArrayList dependantTableIds, Long zuId,
                 boolean killableQry, String killMsg, long killTime, long dbId) throws Exception {
		Object[] ipAndDbDetails = getIpAndDbDetails(null, zuId, dependantTableIds);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		DBServerIpCred dbSerIpCred = (DBServerIpCred) ipAndDbDetails[0];
		boolean isSlaveIp = (Boolean) ipAndDbDetails[1];
		logger.log(Level.INFO,"action PREVIEW :: Ip Address,which is going to be used by the select query:{0} :: isSlaveIp :{1}", new Object[] { dbSerIpCred.ipAddr, isSlaveIp });
		if (isSlaveIp) {
		    // When load balancing is allowed, the adapter is built from dbId, zuId and the
		    // dependency list rather than from the credential chosen above.
		    return ZDBGeneralUtil.canUseLoadBalancedAdapter()
					? new LoadBalancedMySQLAdapter(dbId, zuId, dependantTableIds, killableQry, killMsg, killTime, "QUERYTABLE")
							: new RptSlaveAdapter(dbSerIpCred, killableQry, killMsg, killTime, ZDBSQLSlaveQueryAPI.class.getName());
	     }else{
			return new RptSQLAdapter(zsoId.toString(), killableQry, killMsg, killTime,ZDBSQLSlaveQueryAPI.class.getName());
		}
	}

    
    /**
     * Returns the cluster address column with no readiness or lag check.
     */
    public static String getDBSerIpAddr(Long ownerZUID) throws Exception{
        Object[] reqDetToConnectMstOrSlv = getReqDetToConnectMstOrSlv(ownerZUID);
        return reqDetToConnectMstOrSlv[3].toString();
    }
    /**
     * Builds credentials for the cluster address only, so no node selection happens here.
     */
    public static DBServerIpCred getDBSerIpCredToConnect(Long ownerZUID) throws Exception {
        Object[] reqDetToConnectMstOrSlv = getReqDetToConnectMstOrSlv(ownerZUID);
        String dbName= reqDetToConnectMstOrSlv[0].toString();
        String userName = reqDetToConnectMstOrSlv[1].toString();
        String passWord = reqDetToConnectMstOrSlv[2].toString();
        String clustAddr = reqDetToConnectMstOrSlv[3].toString();
        return new DBServerIpCred(clustAddr, userName, passWord, dbName);
    }
    /**
     * First row for the cluster IP. The caller reads slave id and IP from columns 4 and 5 and
     * secondary slave id and IP from columns 6 and 7.
     */
    public static Object[] getMasterSlvSslvidsOfCluster(String clusterIp) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetMasterSlvSslvidsOfCluster", new Object[][]{{"CLUSTERIP", clusterIp}});
        return SQLQueryAPI.getFirstResultAsArray(sql, SQLQueryAPI.getJbossDBAdapter());
    }
    /**
     * Uses the single-id status lookup and judges only the first row. No rows gives false.
     */
    public static boolean canUseTheGivenNode(Long nodeId,String nodeType) throws Exception {
        ArrayList<Object[]> nodeDets = getSerAndResStatOfMastOrSlv(nodeId);
        if(nodeDets != null && !nodeDets.isEmpty()) {
            return isMstOrSlvReadyToUse(nodeDets.get(0), nodeType);
        } else {
            return false;
        }
    }
    /**
     * Prefers the secondary slave, then the slave, judged only by readiness flags with no lag
     * check. Returns null when the cluster lookup fails or neither node is usable.
     */
    public static String getSSlvOrSlvIpThatCanBeUsedInCluster(String clusterIp) throws Exception {
        Object[] clusterDets = getMasterSlvSslvidsOfCluster(clusterIp);
        if(clusterDets == null) {
            logger.log(Level.INFO, "clusterDets object is null that is problem in Fetching in Master,Slave and Sec Slave details of given cluster {0}" ,clusterIp);
            return null;
        }
        Long sSlaveId = (Long) clusterDets[6];
        String secSlaveIp = (String)clusterDets[7];
        Long slaveId = (Long) clusterDets[4];
        String slaveIp = (String)clusterDets[5];
        if(sSlaveId != null && canUseTheGivenNode(sSlaveId, "Sec Slave")) {
            return secSlaveIp;
        } else if (slaveId != null && canUseTheGivenNode(slaveId, "Slave")){
            return slaveIp;
        } else {
            logger.log(Level.INFO, "Both Sec Slave -- {0} and Slave -- {1} cann't be used of cluster -- {2}",new Object[]{secSlaveIp, slaveIp, clusterIp});
            return null;
        }
    }
    
    /**
     * The returned connection is not closed here, so the caller must close it.
     */
    public static Connection getROPersistenceConnection() throws Exception {
        boolean isOnPremise = ZDBUtil.IS_ONPREMISE_BUILD;
        String useNewCode = ZDBGlobalSettings.get("use.new.ro.persistence.code", "true");
        Connection con ;
        // The default for the setting is "true", so the older RelationalAPI path is taken only on
        // on-premise builds or when the setting holds any other value.
        if(isOnPremise || (!"true".equals(useNewCode))){
               con = RelationalAPI.getInstance().getConnection();
        } else {
            logger.log(Level.INFO, "New ROPersistence code");
            con = APIFactoryProvider.getPersistenceAPI().getSlaveDataSourceConnection();
        }
        return con;
    }
    /**
     * Runs the adapter's connection-id query on con and returns the second column of the first row
     * as a string, or null when no row comes back.
     */
    public static String getConnectionHostName(Connection con, Adapter adapter) throws Exception{
        ResultSet crs = null;
        Statement cst = null;
        try{
            String conStr = adapter.getConnIdQry();
	    cst = con.createStatement();
	    crs = cst.executeQuery(conStr);
	    if(crs.next()) {
		 return(crs.getObject(2).toString());
	    }
       }finally{
           closeRS(crs);
	   closeST(cst);
       }  
      return null;
    }


}
