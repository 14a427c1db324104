/*
 * Turns Redis mode on or off and keeps the Redis cache pools in order. Switching mode adds or
 * deletes the scheduled Redis tasks and then rewrites the Redis keys in app.properties and
 * sfwprops.properties. For extra nodes, updateCacheClusterCount stores the number of enabled nodes
 * as a system property. resetCacheCluster renumbers the cache pool mappings so the indexes run
 * 1..n with no gaps. The two cache methods are synchronized on the class, so they never run at the
 * same time.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis.config;

import com.adventnet.persistence.internal.AppResources;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.COLDBService;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.config.SFWProps;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.redis.pipeline.RedisPipeCommandScheduler;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.servicelauncher.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

class RedisActionHandler
{
    private static final Logger LOGGER = Logger.getLogger(RedisActionHandler.class.getName());

    /**
     * Matches cache pool names that end in a numeric index. resetCacheCluster relies on everything
     * after the pool prefix parsing as an integer.
     */
    private static final String CACHE_POOL_NAME_PATTERN = "zdb\\.redis\\.cluster\\.cache\\d+";

    public static void switchToRedisMode() throws Exception
    {
        LOGGER.log(Level.INFO,"Going to enable redis");
        // Enabling adds the tasks first and then writes the properties, with no reload.
        updateRedisPropsAndTask(true);
    }

    public static void switchToNormalMode() throws Exception
    {
        LOGGER.log(Level.INFO,"Going to disable redis");
        updateRedisPropsAndTask(false);
    }

    /**
     * Counts the enabled nodes in the Redis node store and writes that count to the
     * "redis.cache.clusters.count" system property, but only when it differs from RedisCacheAPI's
     * current value. Errors are logged and swallowed, so callers go on with the old count.
     */
    public static synchronized void updateCacheClusterCount()
    {
         try
         {
             // Counts only enabled nodes. A disabled node does not add to the cluster count.
             long currentCount = PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().getAll().stream().filter(PCNode::isEnabled).count();
             int configuredCount = RedisCacheAPI.getClusterCount();

             if(currentCount != configuredCount)
             {
                 ZDBUtil.updateOrInsertSysPropValue("redis.cache.clusters.count", String.valueOf(currentCount));
                 LOGGER.log(Level.INFO,"Cache cluster count has been updated successfully");
             }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Failed to update cache cluster count.", e);
        }
    }

    /**
     * Remaps the cache pools to a gap-free sequence starting at 1. Each gap is filled by moving
     * the highest-numbered remaining pool's node into it. Failures are logged, not thrown, and any
     * mappings already moved stay moved.
     */
    public static synchronized void resetCacheCluster()
    {
        try
        {
            PCRedisAPI redisAPI = PCRedisAPI.INSTANCE();
            List<String> poolNames = new ArrayList<>(redisAPI.getRedisPoolManager().getPoolNamesByPattern(CACHE_POOL_NAME_PATTERN));

            if(!poolNames.isEmpty())
            {

                // This sorts the names by their numeric index. The loop depends on the queue ending with the
                // highest index.
                Collections.sort(poolNames, Comparator.comparingInt(name -> Integer.parseInt(name.replace(RedisConstants.CACHE.getPoolName(), ""))));

                // The capacity equals the list size, so addAll fits exactly.
                LinkedBlockingDeque<String> poolNameQueue = new LinkedBlockingDeque<>(poolNames.size());
                poolNameQueue.addAll(poolNames);

                // Fill gaps in the cache pool numbering by moving the highest-numbered pools down
                int previous = 0;
                // Worked example with pools 1, 3 and 4. Pool 1 matches previous=1. Pool 3 finds
                // previous=2, so pool 4 is taken from the tail and its node is mapped to pool 2.
                // Then previous=3 matches pool 3. The result is pools 1, 2 and 3.
                while (!poolNameQueue.isEmpty())
                {
                    String firstEl = poolNameQueue.pollFirst();
                    int clusterIdx = Integer.parseInt(firstEl.replace(RedisConstants.CACHE.getPoolName(), ""));
                    // Each gap before the current index pulls one pool off the tail. previous only
                    // grows, so the loop ends when it reaches clusterIdx or the queue runs dry.
                    while (++previous != clusterIdx)
                    {
                        String lastEl = poolNameQueue.pollLast();
                        // The tail is empty, so the current pool itself is moved down into the
                        // gap. For a lone pool 3: previous=1, nothing is left in the queue, so
                        // pool 3's node becomes pool 1 and the loop breaks.
                        if (lastEl == null)
                        {
                            Long nodeId = redisAPI.getRedisPoolManager().getNodeId(firstEl);
                            redisAPI.getRedisPoolManager().removeMapping(firstEl);
                            assert nodeId != null;
                            redisAPI.getRedisPoolManager().map(RedisConstants.CACHE.getPoolName() + previous, nodeId);
                            break;
                        }
                        // The old mapping is read and removed before the node is remapped under
                        // the lower index, so the node is never mapped under two pool names.
                        Long nodeId = redisAPI.getRedisPoolManager().getNodeId(lastEl);
                        redisAPI.getRedisPoolManager().removeMapping(lastEl);
                        assert nodeId != null;
                        redisAPI.getRedisPoolManager().map(RedisConstants.CACHE.getPoolName() + previous, nodeId);
                    }
                }
                LOGGER.info("Cache cluster has been reset successfully.");
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while re-setting cache cluster",e);
        }
    }

    /**
     * Toggles every Redis-dependent scheduled task, then the properties. reloadRequired=false
     * means the new values are only written to the files here.
     */
    private static void updateRedisPropsAndTask(boolean toBeEnabled) throws Exception
    {
        addOrDeletePreGenTask(toBeEnabled);
        addOrDeleteColStorePreGenTask(toBeEnabled);
        // The second element of each array is the task class name. Together with the task name, it
        // is how getInstanceId finds an existing schedule. Only the compress task gets a dedicated
        // thread pool.
        addOrDeleteRedisTask(new String[]{"RedisDataDeleteTask", "com.adventnet.zoho.db.redis.RedisDataDeleteTask"}, "6,30_daily", null, toBeEnabled);
        addOrDeleteRedisTask(new String[]{"RedisPatternPredictionTask", "com.adventnet.zoho.db.redis.RedisPatternPredictionTask"}, "1_hours", null, toBeEnabled);
        addOrDeleteRedisTask(new String[]{"RedisDataCompressTask", "com.adventnet.zoho.db.redis.RedisDataCompressTask"}, "15_Minutes", "analytics.onpremise.pregen", toBeEnabled);
        updateRedisProps(toBeEnabled,false);
    }

    /**
     * Writes the Redis switches to the configuration files and, if asked, applies them to the
     * running server. The same boolean drives all three use-redis flags.
     */
    public static void updateRedisProps(boolean toBeEnabled,boolean reloadRequired) throws Exception
    {
        Properties props = new Properties();

        props.setProperty("zrop.can.use.redis", String.valueOf(toBeEnabled));
        props.setProperty("sfw.can.use.redis", String.valueOf(toBeEnabled));
        props.setProperty("redis.can.use.critical", String.valueOf(toBeEnabled));
        // When disabled, the old cache keeps entries for 0 minutes; when enabled, for 30 minutes.
        props.setProperty("zdb.oldcache.maxtime.inmins", (toBeEnabled ? "30" : "0"));

        // zdb.cache.mode is written only when zrop.can.switch.cache.mode is true, which defaults
        // to false. It is 2 when enabling and 3 when disabling.
        if(Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.can.switch.cache.mode","false")))
        {
            int cacheMode = (toBeEnabled ? 2 : 3);
            props.setProperty("zdb.cache.mode", String.valueOf(cacheMode));
        }

        Path appPropsPAth = Paths.get(AppResources.SERVER_HOME, "conf", "app.properties");
        Path sfwPropsPath = Paths.get(AppResources.SERVER_HOME, "conf", "sfwprops.properties");
        try
        {
            // sfw.can.use.redis is written to both files: alone in sfwprops.properties, and with
            // the other keys in app.properties.
            Util.updateKeyValuePairWithRollback(sfwPropsPath, "sfw.can.use.redis", String.valueOf(toBeEnabled));
            Util.updatePropsWithRollback(appPropsPAth, props);
            LOGGER.log(Level.INFO,"property files are updated successfully");
        }
        finally
        {
            // This sits in finally, so the reload also runs when a file update threw. The
            // exception then still propagates after the reload.
            if(reloadRequired)
            {
                LOGGER.log(Level.INFO,"property files are going to reload.");
                SFWProps.loadProps(sfwPropsPath.toString());
                if(toBeEnabled){
                    // The pipeline scheduler is only started here. Disabling does not stop it.
                    RedisPipeCommandScheduler.startScheduler();
                }
                // props holds only String keys and values set above, so the casts hold.
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    ZDBGlobalSettings.addSettings((String) entry.getKey(), (String) entry.getValue());
                }
                LOGGER.log(Level.INFO,"properties were reloaded successfully.");
            }
        }
    }


    /**
     * Idempotent: it deletes only an existing task when disabling, and adds only a missing one
     * when enabling. Otherwise it does nothing.
     */
    private static void addOrDeletePreGenTask(boolean addTask) throws Exception
    {
        final String[] schedulerDetails = new String[]{
                "RedisPregenerationTask",
                "com.adventnet.zoho.db.redis.RedisPregenerationTask",
                "PregenerationTask_CLUSTERID"
        };

        Long instanceId = getInstanceId(schedulerDetails);
        if(!addTask && instanceId != null)
        {
            LOGGER.log(Level.INFO, "Going to delete pre-gen task. InstanceID - {0}", instanceId);
            ZDBSchedulerUtil.deleteSchedule(instanceId);
            LOGGER.log(Level.INFO, "pre-gen task has been deleted successfully. InstanceID - {0}", instanceId);
        }
        else if(addTask && instanceId == null)
        {
            LOGGER.info("Going to add pre-gen task.");
            // The schedule is keyed by the DB master id of the current thread's API, and it
            // repeats every 5 minutes in the pregen thread pool.
            String clusterId = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
            ZDBSchedulerUtil.updateSchedule(clusterId,String.class.getName(),
                    "5_Minutes",
                    schedulerDetails,true,null,Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE), null,true,
                    "analytics.onpremise.pregen");
            LOGGER.info("pre-gen task has been added successfully.");
        }
    }

    private static void addOrDeleteColStorePreGenTask(boolean addTask) throws Exception
    {
        final String[] schedulerDetails = new String[]{
                "ColStoreCachePregenTask",
                "com.adventnet.zoho.db.redis.ColStoreCachePregenTask",
                "Pregen_CtlrID"
        };

        Long instanceId = getInstanceId(schedulerDetails);
        // The column-store task is also deleted when enabling if ColDB is off. It exists only
        // while both Redis and ColDB are enabled.
        if(instanceId != null && (!addTask || !COLDBService.isColDBEnabled()) )
        {
            LOGGER.log(Level.INFO, "Going to delete ColStorePreGenTask. InstanceID - {0}", instanceId);
            ZDBSchedulerUtil.deleteSchedule(instanceId);
            LOGGER.log(Level.INFO, "ColStorePreGenTask has been deleted successfully. InstanceID - {0}", instanceId);
        }
        else if(addTask && instanceId == null && COLDBService.isColDBEnabled())
        {
            LOGGER.log(Level.INFO, "Going to add ColStorePreGenTask.");
            HashMap<String, String[]> varValMap = new HashMap<>();
            varValMap.put("ZUID", new String[]{ZDBSecurityConstants.SHAREINFONAMESPACE, String.class.getName()});
            varValMap.put("IS_PREMIUM",  new String[]{Boolean.FALSE.toString(), String.class.getName()});
            ZDBSchedulerUtil.updateScheduleWithAddtnlParams("CTLRID_1",String.class.getName(), "5_Minutes", schedulerDetails, true, null, varValMap, false, null, "analytics.onpremise.pregen");
            LOGGER.info("ColStorePreGenTask has been added successfully.");
        }

    }

    /**
     * Same add/delete rule as the pre-gen task. schedulerDetails[0] is the task name used in the
     * logs.
     */
    private static void addOrDeleteRedisTask(String[] schedulerDetails, String repInfo,  String threadPoolName, boolean addTask) throws Exception
    {
        Long instanceId = getInstanceId(schedulerDetails);
        if(instanceId != null && !addTask)
        {
            LOGGER.log(Level.INFO, "Going to delete {0} from task list because redis is not enabled. InstanceID - {1}",new Object[]{schedulerDetails[0],instanceId});
            ZDBSchedulerUtil.deleteSchedule(instanceId);
        }
        else if(instanceId == null && addTask)
        {
            LOGGER.log(Level.INFO, "Going to add {0} to task list.",schedulerDetails[0]);
            addTask(schedulerDetails, repInfo, threadPoolName);
        }
    }

    private static void addTask(String[] schedulerDetails,String repInfo,String threadPoolName) throws Exception
    {
        MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(schedulerDetails, null, repInfo, false);
        // Every task added here gets owner id -2 and a transaction timeout of -1. A thread pool is
        // set only when one is given.
        mjp.setOwnerZuId(-2L);
        OptJobProps ojp = APIFactoryProvider.getOptJobProps();
        ojp.setTxnTimeOut(-1);
        if(threadPoolName != null)
        {
            mjp.setThreadPoolName(threadPoolName);
        }
        ZDBSchedulerUtil.addSchedule(mjp, ojp);
    }

    /**
     * Looks up the schedule instance by task name and class. Callers treat a null result as "task
     * not scheduled".
     */
    private static Long getInstanceId(String[] schedulerDetails) throws Exception
    {
        String selectQuery = "SELECT INSTANCE_ID FROM ZR_Task_Input WHERE TASK_NAME = '"+schedulerDetails[0]+"' AND TASK_CLASS_NAME = '"+schedulerDetails[1]+"'";
        return (Long) SQLQueryAPI.getFirstValue(selectQuery, AdapterUtil.getResourceMetaDataAdapter());
    }
}
