/*
 * Tracks running SQL connections per database host and kills the ones that run longer than their
 * adapter's limit, logging slow or killed queries. addConnectionId registers a connection both in
 * an in-memory host → connection map and in a Redis sorted set scored by query start time, and
 * removeConnectionId undoes both when the query ends. A background thread calls
 * handleSlowQueriesWithSystemTime on the slave and master singletons every five seconds. That
 * method kills overdue connections from the map. On the Redis leader, it also kills stale entries
 * from the sorted set, which other app servers may have written and never removed. Both paths must
 * build the same Redis member string so that zrem matches what zadd stored.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZRAutomatedSQLIndexCreation;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ZAConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.ConnectionDetails;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorSlowQueries implements ZAConstants, SQLQueryColConstants, ZDBCommonErrorCodes
{
    private static final Logger LOGGER =  Logger.getLogger(DBErrorLogger.class.getName());
    private Map<String, ConnectionDetails> connDetails = new ConcurrentHashMap<>();
    /**
     * Host name → (connection id → details); the inner maps are created once per host and reused,
     * so entries for one host accumulate in the same map.
     */
    private Map<String, ConcurrentHashMap<String, ConnectionDetails>> hostDetails = new ConcurrentHashMap<>();
    static String columns = "(__ZDBID,TimeOfLogging,ConnectionId,UserName,Host,DBName,Command,TimeTaken,State,Info,Killed,DBServer,ModuleName,AdapterType)";
    static  DBLogger dbLogger = new DBLogger("ZDBSlowQueryLog",ZDBSecurityConstants.ERRORNAMESPACE,columns);
    /**
     * Kill limits in seconds read once at class load; the read, lookup and write properties have
     * no default, so a missing or non-numeric value makes Long.parseLong fail class
     * initialisation.
     */
    public static final Long READ_MAXTIME = Long.parseLong(AppResources.getProperty("slow.query.read.kill.time"));
    public static final Long LOOKUP_MAXTIME = Long.parseLong(AppResources.getProperty("slow.query.lookup.kill.time"));
    public static final Long SQLTABLESAVE_MAXTIME = Long.parseLong(AppResources.getProperty("slow.query.sqltablesave.kill.time","60"));
    public static final Long WRITE_MAXTIME = Long.parseLong(AppResources.getProperty("slow.query.write.kill.time"));
    public static final Long ROWCOUNT_MAXTIME = Long.parseLong(AppResources.getProperty("row.count.query.kill.time","60"));
    public static final Long CLOUD_SQL_EXPORT_MAX_TIME = Long.parseLong(ZDBGlobalSettings.get("zohodb.cloud.sql.export.timeout","150"));
    private boolean isSlave = false;
    /**
     * The only two instances; they differ solely by the slave flag, and each keeps its own host
     * map.
     */
    private static final MonitorSlowQueries MASTER_INSTANCE = new MonitorSlowQueries(false);
    private static final MonitorSlowQueries SLAVE_INSTANCE = new MonitorSlowQueries(true);
    public static final String SEPARATOR_CONST = "$#%&";
    public static final int KILLABLE_QUERIES = 1;
    public static final int SLOW_QUERIES = 2;
    public static final int KILLED_QUERIES = 3;
    public static int timeCounter = 0;

    /**
     * Blocks construction without choosing master or slave.
     */
    private MonitorSlowQueries() throws NoSuchMethodException
    {
        throw new NoSuchMethodException();
    }

    private MonitorSlowQueries(boolean isSlave)
    {
        this.isSlave = isSlave;
    }

    /**
     * Picks one of the two singletons; callers that register and later remove a connection must
     * use the same flag, or the removal looks in the other instance's map and finds nothing.
     */
    public static MonitorSlowQueries getInstance(boolean isSlave)
    {
        if(isSlave)
        {
            return SLAVE_INSTANCE;
        }
        return MASTER_INSTANCE;
    }

    public static MonitorSlowQueries getMasterInstance()
    {
       return MASTER_INSTANCE;
    }

    public static MonitorSlowQueries getSlaveInstance()
    {
       return SLAVE_INSTANCE;
    }

    private static String[] statesToSkip;
    
    static {
        statesToSkip = AppResources.getProperty("slow.query.state.skip").split(",");
    	Arrays.sort(statesToSkip);
    }

    /**
     * Registers a connection whose query has just started; the Redis member carries everything
     * needed to kill it later from any server, even after this JVM has lost its map.
     */
    public void addConnectionId(ConnectionDetails connDetObj)
    {
        String connId = connDetObj.getConnId();
        String hostname = connDetObj.getHostName();
        Adapter adapter = connDetObj.getAdapter();
        String redisKey = "";
        // putIfAbsent rather than put, so that two threads adding the first connection for a host
        // end up sharing one inner map instead of one overwriting the other.
        if(!hostDetails.containsKey(hostname)){
            ConcurrentHashMap<String, ConnectionDetails> connDet = new ConcurrentHashMap<>();
            hostDetails.putIfAbsent(hostname, connDet);
        }
        hostDetails.get(hostname).put(connId, connDetObj);
        String adapObj = ZDBGeneralUtil.objectToBase64String(adapter);
        // Key: host, connection id, serialized adapter, db master id, owner zuid, SAS customer id, max time
        redisKey = connDetObj.getHostName()+"$#%&"+connDetObj.getConnId()+"$#%&"+adapObj+"$#%&"+connDetObj.getdbMasterID().toString()+"$#%&"
                        +connDetObj.getOwnerZuid().toString()+"$#%&"+connDetObj.getSasCustomerId()+"$#%&"+adapter.getMaxTime();
        // The score is the query start time in milliseconds, which lets the leader later fetch
        // only entries older than a cutoff with a score range.
        RedisAPI.zadd(RedisConstants.GENERAL,"QUERY_KILL_REDIS_CACHE",redisKey,connDetObj.getQueryStartTime());
        LOGGER.log(Level.SEVERE,"Added connid: {0} and hostname: {1} to map and redis",new Object[]{connId, hostname});
    }

    /**
     * Called when a query ends; unknown hosts or connection ids are ignored, so a connection
     * already killed and removed by the monitor is not logged twice.
     */
    public void removeConnectionId(String connId, String hostName)
    {
        if(hostDetails.containsKey(hostName)){
            ConcurrentHashMap<String, ConnectionDetails> connDetMap = hostDetails.get(hostName);
            if(connDetMap.get(connId) != null){
                ConnectionDetails connDetObj = connDetMap.get(connId);
                Adapter adapter = connDetObj.getAdapter();
                long startTime = connDetObj.getQueryStartTime();
                String query = connDetObj.getQuery();
                long currentTime = System.currentTimeMillis();
                int killedState = connDetObj.isKilled()?1:0;
                // Logs only killed queries or those over 10 whole seconds; elapsed time is
                // integer-divided, so 10 999 ms gives 10 and is not logged, while 11 000 ms gives
                // 11 and is.
                if(connDetObj.isKilled() || ((currentTime - startTime)/1000)>10){
                    append(System.currentTimeMillis(), connId, null , hostName,
                        connDetObj.getDBSchema() ,
                        null , (currentTime - startTime)/1000, null, query, killedState,
                        connDetObj.getOwnerZuid(),adapter.getModuleName(),adapter.getClass().getName());
                    // Killed and merely slow queries are tagged differently for the index-creation
                    // store, but the Redis stats call below always uses the slow tag.
                    ZRAutomatedSQLIndexCreation.storeSlowQueriesForIndexing(killedState == 1 ? KILLED_QUERIES : SLOW_QUERIES, query, connDetObj.getOwnerZuid());
                    // A Redis failure here is only logged so that the map and Redis cleanup below
                    // still run.
                    try {
                    	RedisStats.storeSlowQueryStats(SLOW_QUERIES, connDetObj.getdbMasterID().toString(), connDetObj.getOwnerZuid().toString(), query);
                	}
                	catch(Exception e)
                	{
                		LOGGER.log(Level.SEVERE,"Exception while adding slow query stats to redis Trace: {0}", e);
                	}
                }
                hostDetails.get(hostName).remove(connId);
  	          	String adapObj = ZDBGeneralUtil.objectToBase64String(adapter);
	          	String redisKey = "";
	            // Must rebuild exactly the member written by addConnectionId, including the same
	            // Base64 adapter text and max time, or zrem removes nothing and the stale entry is
	            // later killed by the leader poll.
	            redisKey = connDetObj.getHostName()+"$#%&"+connDetObj.getConnId()+"$#%&"+adapObj+"$#%&"+connDetObj.getdbMasterID().toString()+"$#%&"+connDetObj.getOwnerZuid().toString()+"$#%&"+connDetObj.getSasCustomerId()+"$#%&"+adapter.getMaxTime();
	            RedisAPI.zrem(RedisConstants.GENERAL,"QUERY_KILL_REDIS_CACHE",redisKey);
                LOGGER.log(Level.SEVERE,"Removing connection ID from redis ConnId {0} hostname {1}",new Object[]{connId,hostName});
            }
        }
    }
    
    /**
     * First pass checks this JVM's own map against wall-clock time; the second pass, run only by
     * the Redis leader, handles entries left in Redis. Removing entries while iterating is allowed
     * because ConcurrentHashMap iterators do not throw on concurrent changes.
     */
    public void handleSlowQueriesWithSystemTime() throws Exception{
        Iterator it = hostDetails.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry hostEntry = (Map.Entry) it.next();
            String hostName = hostEntry.getKey().toString();
            ConcurrentHashMap<String, ConnectionDetails> connDetMap = (ConcurrentHashMap<String, ConnectionDetails>) hostEntry.getValue();

            Iterator itConn = connDetMap.entrySet().iterator();
            while(itConn.hasNext()){
                Map.Entry connEntry = (Map.Entry) itConn.next();
                String connId = connEntry.getKey().toString();
                ConnectionDetails connDetObj = (ConnectionDetails) connEntry.getValue();
                Adapter adapter = connDetObj.getAdapter();
                String dbMasterId = connDetObj.getdbMasterID().toString();
                String zuid = connDetObj.getOwnerZuid().toString();
                Object sasCustomerId = connDetObj.getSasCustomerId();
                long  startTime = connDetObj.getQueryStartTime();
                long maxTime = adapter.getMaxTime();
                long currentTime = System.currentTimeMillis();
                // A max time of -1 means no limit; the check uses whole seconds, so with a limit
                // of 30 a query is killed once 31 s have passed, i.e. on the first five-second
                // cycle after that.
                if(maxTime != -1 && ((currentTime - startTime)/1000)>maxTime){
                    // The thread-local is saved so the customer id set for the kill call can be
                    // undone in finally; otherwise later iterations on this monitor thread would
                    // run under the previous connection's customer context.
                    Object sasThLocal  = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();

                    try {
                        if(sasCustomerId !=null ){
                            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(sasCustomerId);
                            LOGGER.log(Level.SEVERE,"Setting SAS Customer ID : {0}",sasCustomerId);
                        }
                        SQLQueryAPI.killConn(connId,hostName,adapter,true,dbMasterId,zuid,connDetObj.getQuery());
                        LOGGER.log(Level.SEVERE,"Connection killed ConnId: {0} HostName: {1}",new Object[]{connId,hostName});
                        // Marks the details as killed before dropping them, so a holder of the
                        // same object can see it was killed.
                        connDetObj.toggleToKilledState();
                        hostDetails.get(hostName).remove(connId);
                        String adapObj = ZDBGeneralUtil.objectToBase64String(adapter);
                        String redisKey = "";
                        redisKey = connDetObj.getHostName()+"$#%&"+connDetObj.getConnId()+"$#%&"+adapObj+"$#%&"+connDetObj.getdbMasterID().toString()+"$#%&"+connDetObj.getOwnerZuid().toString()+"$#%&"+connDetObj.getSasCustomerId()+"$#%&"+adapter.getMaxTime();
                        RedisAPI.zrem(RedisConstants.GENERAL,"QUERY_KILL_REDIS_CACHE",redisKey);
                        LOGGER.log(Level.SEVERE,"Removing connection ID from redis ConnId {0} hostname {1}",new Object[]{connId,hostName});
                    }
                    catch(Exception e) {
                        // Failures are only logged and the entry stays in the map, so the kill is
                        // retried on the next cycle.
                        LOGGER.log(Level.SEVERE,"Exception while killing connection - system time ",e);
                    } catch (Error th) {
                        LOGGER.log(Level.SEVERE,"Error while killing connection - system time ",th);
                    } finally {
                        APIFactoryProvider.getThreadLocalAPI().setThreadLocal(sasThLocal);
                    }
                }
            }
        }
        // Only the leader polls Redis, so each stale entry is handled by one server at a time.
        if(ZDBGlobalSettings.get("kill.query.with.redis.app.server.restart","true").equals("true") && RedisUtil.isLeader()) {
            try {
                Long redisBufferTime = Long.parseLong(ZDBGlobalSettings.get("monitor.slow.queries.redis.poll.buffer.time","600000"));//Default is 10 minutes
                // Fetches only members whose start time is at least the buffer old (default 600
                // 000 ms, ten minutes), giving the owning server time to kill or remove its own
                // entries first.
                Map<String,Double> runningQueriesMap = RedisAPI.zrangeByScoreWithScores(RedisConstants.GENERAL,"QUERY_KILL_REDIS_CACHE",0.0,System.currentTimeMillis()-redisBufferTime);
                Iterator iter = runningQueriesMap.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry redisEntry = (Map.Entry)iter.next();
                    String connDet = redisEntry.getKey().toString();
                    Double queryStartTime = (Double) redisEntry.getValue();
                    // Each pass of the inner loop consumes the seven fields in the order
                    // addConnectionId joined them; if fewer tokens remain, nextElement throws and
                    // the catch below drops the member.
                    StringTokenizer st = new StringTokenizer(connDet,"$#%&");
                    while(st.hasMoreElements()){
                        try {
                        String hostname = st.nextElement().toString();
                        String connId = st.nextElement().toString();
                        String adapObj = st.nextElement().toString();
                        String dnMasterId = st.nextElement().toString();
                        String zuid = st.nextElement().toString();
                        String sasCustId = st.nextElement().toString();
                        String maxTime = st.nextElement().toString();
                            Adapter adapter = (Adapter)ZDBGeneralUtil.base64StringToObject(adapObj);
                            if(!maxTime.equals("-1")) {
                                // Same limit test as above but in fractional seconds; e.g. a query
                                // started 15 minutes ago with max time 60 gives 900.0 > 60 and is
                                // killed.
                                if(((System.currentTimeMillis() - queryStartTime)/1000.0)>Long.parseLong(maxTime)) {
                                    // When the adapter cannot be deserialised, the kill goes by
                                    // host name and connection id alone.
                                    if(adapter == null){
                                        LOGGER.log(Level.SEVERE,"Adapter obj is null, proceeding to kill with hostname:{0} and connId:{1}",new Object[]{hostname,connId});
                                        SQLQueryAPI.killConnWithHostName(hostname,connId,dnMasterId,zuid);
                                        LOGGER.log(Level.SEVERE,"Connection killed with data from Redis. - rptslaveadapter  ConnId: {0} HostName: {1}",new Object[]{connId,hostname});
                                    }
                                    else {
                                        Object sasThLocal  = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
                                        try {
                                            // The customer id was joined into the key as text, so
                                            // a missing id arrives as the string "null" and must
                                            // not be parsed.
                                            if (!sasCustId.equals("null")) {
                                                APIFactoryProvider.getThreadLocalAPI().setThreadLocal(Long.parseLong(sasCustId));
                                                LOGGER.log(Level.SEVERE,"Setting SAS Customer ID : {0}",sasCustId);
                                            }
                                            LOGGER.log(Level.SEVERE,"Going to kill connection with adapter by polling from Redis");
                                            SQLQueryAPI.killConn(connId,hostname,adapter,true,dnMasterId,zuid);
                                            LOGGER.log(Level.SEVERE,"Connection killed with data from Redis - using adapter ConnId: {0} HostName: {1}",new Object[]{connId,hostname});
                                        }
                                        catch(Exception e) {
                                            LOGGER.log(Level.SEVERE,"Exception while killing connection with redis via adapter",e);
                                        }
                                        finally {
                                            APIFactoryProvider.getThreadLocalAPI().setThreadLocal(sasThLocal);
                                        }

                                    }
                                    // Removed whether or not the kill call succeeded, so a failing
                                    // member is not retried on every cycle.
                                    RedisAPI.zrem(RedisConstants.GENERAL,"QUERY_KILL_REDIS_CACHE",connDet);
                                    LOGGER.log(Level.SEVERE,"Removed connection ID from redis ConnId {0}",new Object[]{connId});
                                }
                            }
                        }
                        catch(Exception e){
                            LOGGER.log(Level.SEVERE,"Exception while iteration objects from redis",e);
                            RedisAPI.zrem(RedisConstants.GENERAL,"QUERY_KILL_REDIS_CACHE",connDet);
                            LOGGER.log(Level.SEVERE,"Removed connection ID from redis after exception ConnDets {0}",new Object[]{connDet});
                        }
                        catch(Error th){
                            LOGGER.log(Level.SEVERE,"Error while killing connection - system time - redis - via adapter ",th);
                            RedisAPI.zrem(RedisConstants.GENERAL,"QUERY_KILL_REDIS_CACHE",connDet);
                            LOGGER.log(Level.SEVERE,"Removed connection ID from redis after error ConnDets {0}",new Object[]{connDet});
                        }
                    }
                }
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE,"Redis Kill Query Framework Exception : ",e);
            }
            catch (Error th)
            {
                LOGGER.log(Level.SEVERE,"UnExpected Error!!!!!!! in Redis Kill Query Framework ",th);
            }
        }
    }

    /**
     * Each call starts another monitoring thread and calls startLogging again, so it is meant to
     * be called once.
     */
    public void startMonitoring()
    {
        Thread thread = new Thread(new MonitoringRunnableSlowQueries());
        thread.start();
        dbLogger.startLogging();
    }

    /**
     * Polling loop; it always drives the slave instance, and drives the master one too unless the
     * setting turns it off.
     */
    private static class MonitoringRunnableSlowQueries implements Runnable
    {
    	
        MonitorSlowQueries ms = null;
        
        public MonitoringRunnableSlowQueries()
        {
            ms = MonitorSlowQueries.getSlaveInstance();
        }
        @Override
        public void run()
        {
            while(true)
            {
                try
                {
                    Thread.sleep(5000);
                    ms.handleSlowQueriesWithSystemTime();
                    if(ZDBGlobalSettings.get("monitor.master.queries.with.system.time","true").equals("true")) {
                        MonitorSlowQueries.getMasterInstance().handleSlowQueriesWithSystemTime();
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE,"Stack Trace : " ,e);
                }
                catch (Error th)
                {
                    LOGGER.log(Level.SEVERE,"UnExpected Error!!!!!!! in AddLogsRunnable");
                    LOGGER.log(Level.SEVERE,"Stack Trace : " ,th);
                    throw th;
                }
            }
        }
    }

    /**
     * Turns the arguments into one comma-separated SQL value list for dbLogger, so callers must
     * pass values in the order of the logger's columns; strings are escaped and quoted, null
     * becomes the word null, and other values are escaped without quotes, e.g. ("a", null, 5)
     * gives 'a',null,5.
     */
    public static void append(Object... args)
    {
        StringBuilder strBuf = new StringBuilder();
        for ( int i = 0; i < args.length; i++ )
        {
            Object value = args[i];
            if(i>0)
            {
                strBuf.append(',');
            }
            if(value instanceof String)
            {
                strBuf.append('\'').append(EscapeUtil.escSplCharsAsSQL(args[i])).append('\'');
            }
            else if(value==null)
            {
                  strBuf.append("null");
            }
            else
            {
                strBuf.append(EscapeUtil.escSplCharsAsSQL(args[i]));
            }
        }
        dbLogger.add(strBuf.toString());
    }
}
