package com.adventnet.zoho.db.srl;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.bi.serverframework.redis.sync.RedisLockTask;
import com.zoho.bi.serverframework.redis.sync.RedisSyncUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBSRLUtil 
{
	private static final Logger LOGGER    = Logger.getLogger(ZDBSRLUtil.class.getName());
	/**
	 * To check whether SRL is enabled for this ZUID
	 */
	public static boolean isSRLAllowedForUser(Long zuid)
	{
		// A user is allowed unless the zuid is in the SRL_BLACKLIST_ZUIDS Redis set. zuid must not
		// be null.
		return !RedisAPI.sismember(RedisConstants.GENERAL,"SRL_BLACKLIST_ZUIDS",zuid.toString());
	}
	
	/**
	 * To check whether SRL deatils can be obtained by querying Actual DB for columns which cannot qualify as ENUM based on group_concat.
	 */
	public static boolean allowEnumCalcByQueryingDB()
	{
		// This is off unless the setting is explicitly "true".
		return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.enum.calc.query.db", "false")); 
	}
    	
    /**
    * This is used For identifying the length of group_concat_max_Len for the given ZUID.
    * @param zuid
    * @return Group Concat max length value that needs to framed in sql statements for the given user.
    */
    public static Integer getGroupConcatMaxSizeForUser(Long zuid)
    {
    	// Row count times (item length + 3). For example 50 items of at most 100 characters gives
    	// 50 * 103 = 5150. The multiplication is int arithmetic, so the two settings must keep the
    	// product within int range.
    	return (getSRLEnumMaxSizeForUser(zuid)*(getSRLEnumItemMaxLengthForUser(zuid)+3));
    }
    
    /**
    * Get the Number of Enum values per row for this ZUID for SRL processing
    * @param zuid
    * @return SRL Enum Row Count for the ZUID
    */
    public static Integer getSRLEnumMaxSizeForUser(Long zuid)
    {
    	// The default "-1" contains no '#', so an unset setting always falls back to the constant.
    	String zuIdAndItsSRLEnumCount = ZDBGlobalSettings.get("zdb.user.srl.enum.row.count", "-1");
    	String zuIdSeachPat = "#"+zuid+":";
    	int i=0;
    	if((i = zuIdAndItsSRLEnumCount.indexOf(zuIdSeachPat)) == -1)
    	{
    		return ZDBSRLConstants.ENUM_SRL_COUNT;
    	}
    	else
    	{
    		// Setting format is "#zuid:value#zuid:value#". With "#123:50#456:20#" and zuid 123, i
    		// is the '#' before 123, the substring is "123:50" and the value is 50. The leading
    		// '#' and trailing ':' in the search pattern keep zuid 23 from matching inside 123. A
    		// matched entry must be followed by a '#', otherwise the end index is -1 and substring
    		// throws.
    		zuIdAndItsSRLEnumCount = zuIdAndItsSRLEnumCount.substring( (i+1) , zuIdAndItsSRLEnumCount.indexOf("#", (i+1)));
    		LOGGER.log(Level.FINE, "ZUId And Its SRL Enum Size :: {0}", zuIdAndItsSRLEnumCount);
    		return Integer.parseInt(zuIdAndItsSRLEnumCount.split(":")[1]);
    	}
    }
    
    /**
     * Gets the maximum length for a SRL enum item of a user
     * @param zuid
     */
    public static Integer getSRLEnumItemMaxLengthForUser(Long zuid)
    {
    	String zuIdAndItsSRLEnumLength = ZDBGlobalSettings.get("zdb.user.srl.enum.length", "-1");
    	String zuIdSeachPat = "#"+zuid+":";
    	int i=0;
    	if((i = zuIdAndItsSRLEnumLength.indexOf(zuIdSeachPat)) == -1)
    	{
    		return ZDBSRLConstants.MAX_SRL_ENUM_ITEM_SIZE;
    	}
    	else
    	{
    		// Same "#zuid:value#" layout as the enum row count setting. A matched entry needs a
    		// closing '#' or substring throws.
    		zuIdAndItsSRLEnumLength = zuIdAndItsSRLEnumLength.substring( (i+1) , zuIdAndItsSRLEnumLength.indexOf("#", (i+1)));
    		LOGGER.log(Level.FINE, "ZUId And Its SRL Enum Length :: {0}", zuIdAndItsSRLEnumLength);
    		return Integer.parseInt(zuIdAndItsSRLEnumLength.split(":")[1]);
    	}
    }
    
    /**
     * To get the Implementation class for SRL Data Updation based on the database
     * @param dbId
     * @param req
     * @throws Exception
     */
    public static ZDBSRLDataUpdationTask getSRLTaskObjBasedOnDatabase(Long dbId, ZDBRequest req) throws Exception
    {
    	boolean isAdvanvedEngineDB      = ColDBAdminUtil.isVWUser(dbId, req);
    	boolean hitDBQueryForMysql      = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.query.for.mysql","false"));  
    	DBConfig dbConf                 = ZDBCacheAPI.getDBConfig(dbId, req);
    	Long zuid                       = dbConf.getDBOwnerZuId();
    	
    	// The blacklist check comes before any task is built, so blacklisted owners always get
    	// null, whatever the engine or settings are.
    	if(!isSRLAllowedForUser(zuid))
    	{
    		return null;
    	}

    	// for advanced engine data connections
    	if(isAdvanvedEngineDB)
    	{
    		if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.groupconcat.enable.adv.engine", "true")))
    		{
    			return new ZDBSRLAdvOptDataUpdationTask(dbId, zuid, req);
    		}
    		else
    		{
    			return new ZDBSRLAdvStoreDataUpdationTask(dbId, zuid, req, true);
    		}
    	}
    	else if(hitDBQueryForMysql)    // for primary data connections - hit mysql database
    	{
    		return  new ZDBSRLAdvStoreDataUpdationTask(dbId, zuid, req, false);
    	}
    	else // for primary db
    	{
    		if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.groupconcat.enable", "true")))
    		{
    			// default implementation
    			return new ZDBSRLPrimaryOptDataUpdationTask(dbId, zuid, req);
    		}
    		else
    		{
    			return new ZDBSRLPrimaryStoreDataUpdationTask(dbId, zuid, req);
    		}
    	}
    }
    
    /**
     * Call this with a lock so that multiple threads dont compute srl for same db table
     * @param dbId
     * @param bufferTime
     * @param req
     * @throws Exception
     */
	public static boolean lockAndComputeSRL(Long dbId,Long bufferTime, ZDBRequest req) throws Exception
	{
		return lockAndComputeSRL(dbId, bufferTime, req, false);
	}
	
	/**
	 * Call this with a lock so that multiple threads dont compute srl for same db table
	 * @param dbId
	 * @param bufferTime
	 * @param req
	 * @param isScheduler
	 * @throws Exception
	 */
	public static boolean lockAndComputeSRL(Long dbId,Long bufferTime, ZDBRequest req, boolean isScheduler) throws Exception                              
    {
		return lockAndComputeSRL(dbId, bufferTime, req, isScheduler, false);
    }
	
	/**
	 * Call this with a lock so that multiple threads dont compute srl for same db table
	 * 
	 * @param dbId
	 * @param bufferTime
	 * @param req
	 * @param isScheduler
	 * @param processIfOnlyNew - if specified we would validate whether We have already processed this same state of data
	 * @throws Exception
	 */
	public static boolean lockAndComputeSRL(final Long dbId,final Long bufferTime, final ZDBRequest req, final boolean isScheduler,final boolean processIfOnlyNew) throws Exception                              
    {
		// The caller's thread local is saved here and restored in finally, so switching it to this
		// dbId never leaks out, even when an error occurs.
		Object thLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
		try
		{
			APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
			RedisLockTask lock = new RedisLockTask()
			{
				@Override
				public boolean executeCode(Object callBackData) throws Exception
				{
					if(SRLDataGenerationThread.canProcessSRLForDB(dbId, req))
					{
						ZDBSRLDataUpdationTask srlObj = getSRLTaskObjBasedOnDatabase(dbId, req);
						// A null task means the owner is blacklisted. Either case skips
						// computation without throwing.
						if(srlObj == null || !srlObj.canBeProcessedForSRL(bufferTime, isScheduler, processIfOnlyNew))
						{
							return false;
						}
						srlObj.computeSRLDataForDbId();
						// The dbId is scored with the current time only after a full computation
						// ends without throwing. Skipped or blacklisted databases are not
						// recorded.
						RedisAPI.zadd(RedisConstants.GENERAL, "PREGENERATION_QUEUEDBID_DATA_MODIFIED_SRL__FULLSRLCOMPUTATION", dbId.toString(), System.currentTimeMillis());
					}
					return true;
				}
			};
			// One lock per dbId, so two threads never compute SRL for the same database at once.
			// The lock time comes from a setting and defaults to 3600. Neither the lock's result
			// nor executeCode's result reaches the return value. True here only means that nothing
			// was thrown.
			RedisSyncUtil.threadLevelLock(RedisConstants.GENERAL, lock, null, "SRL_PROCESS_THREAD_LOCK_"+dbId, Integer.parseInt(ZDBGlobalSettings.get("zdb.srl.dbid.lock.time","3600")));
		}
		catch(Throwable t)
		{
			LOGGER.log(Level.SEVERE, "Exception while computing SRL for DBID::"+dbId,t);
			// On any failure the lock is released right away, so the next attempt does not wait
			// for it to expire. The key must stay identical to the one used when locking.
			RedisSyncUtil.releaseLock(RedisConstants.GENERAL,"SRL_PROCESS_THREAD_LOCK_"+dbId);
			return false;
		}
		finally
		{
			APIFactoryProvider.getThreadLocalAPI().setThreadLocal(thLocal);
		}
		return true;
    }

    /**
     * In this we are gonna categorize the Dimenion column and measure column for a given dbid based on
     * Column subtype
     * 
     * @param dbId
     * @throws Exception
     */
    public static void updateColTypeBasedOnSubType(final Long dbId) throws Exception
    {
        LOGGER.log(Level.INFO,"ColType updation for DBID: {0} based on column subtype",new Object[]{dbId});
        String q = SQLQueryAPI.getSQLString("ZDBDBLiveObjects",new Object[][]{{"DBID",dbId}});
        ArrayList<Long> objIds = SQLQueryAPI.getAsList(q,1,new RptSQLAdapter(dbId));        
        // [colId,subType,colDisName] - a row in the list
        for(Long objId : objIds)
        {
            String sql = SQLQueryAPI.getSQLString("ZDBSRLGetColDets",new Object[][]{{"OBJID",objId}});
            ArrayList<Object[]> colList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
            ArrayList<Long> meaColIds = new ArrayList<Long>();
            ArrayList<Long> dimColIds = new ArrayList<Long>();
            ArrayList<Long> bothColIds = new ArrayList<Long>();
            ArrayList<Long> noneColIds = new ArrayList<Long>();
            // This starts empty. updateColTypesInDatabase fills it with the NONE columns before it
            // sets their SRL flag.
            ArrayList<Long> colsNotNeededForSRL = new ArrayList<Long>();
            for(int i=0;i<colList.size();i++)
            {
                Object[] objArr = colList.get(i);
                Long colId      = (Long)objArr[0];
                Long subType    = (Long)objArr[1];
                String colDispName  = (String)objArr[2];
                
                // A name-based result wins only when it is DIMENSION. Any other result, including
                // null, falls back to the subtype mapping, which must not return null.
                Long type = APIFactoryProvider.getZDBSRLColTypeUtil().getColTypeBasedOnColumnName(colDispName, subType);
                if(type != null && type.equals(ZDBSRLConstants.DIMENSION))
                {                             
                    dimColIds.add(colId);
                }
                else
                {
                    Long coltype = APIFactoryProvider.getZDBSRLColTypeUtil().getColTypeForSubtype(subType);
                    if(coltype.equals(ZDBSRLConstants.MEASURE)) 
                    {	
                        meaColIds.add(colId);
                    }
                    else if(coltype.equals(ZDBSRLConstants.DIMENSION))
                    {
                        dimColIds.add(colId);
                    }
                    else if(coltype.equals(ZDBSRLConstants.BOTH)) 
                    {	
                        bothColIds.add(colId);
                    }
                    else
                    {
                        noneColIds.add(colId);
                    }
                }
            }
            final ArrayList<Long> meaColIdss = meaColIds , dimColIdss = dimColIds , bothColIdss = bothColIds, noneColIdss= noneColIds,
                colNotNeededss = colsNotNeededForSRL;
            // Each object's updates go through a separate invokeInNewTransaction call. An
            // exception ends the loop, and later objects are not updated.
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
            {
                public boolean executeCode(Object callBackData) throws Exception
                {
                    updateColTypesInDatabase(dbId, meaColIdss, dimColIdss, bothColIdss,noneColIdss,colNotNeededss);
                    return true;
                }
            },null);
        }
    }
    
  /**
   * colType analysis based on column usage in the worksheet
   * The qualification rule    
   * 1.   if measure column used as dim > measure
   * @param dbId
   * @throws Exception
   */
  public static void updateColTypeBasedOnUsage(final Long dbId)throws Exception    
  {
    LOGGER.log(Level.INFO,"ColType updation for DBID: {0}",new Object[]{dbId});
        String sql = SQLQueryAPI.getSQLString("ZDBSRLGetAnalyticsDTypesForDBID",new Object[][]{{"DBID",dbId}});
        ArrayList<Object[]> typeList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
        ArrayList<Long> dimColIds = new ArrayList<Long>();
        StringBuilder sb=new StringBuilder();
        sb.append("Measure columns that are qualified as dimensions are as follows:");       
          for(int i=0;i<typeList.size();i++)
          {
              Object[] objArr = typeList.get(i);
              Long colId      = (Long)objArr[0];
              Long meaAsDim   = (Long)objArr[1];
              Long meaCount   = (Long)objArr[2];
              // Strictly greater, so a column used equally often as dimension and as measure is
              // not collected.
              if(meaAsDim>meaCount)
              {
                  dimColIds.add(colId);
              }
          }
          if(!dimColIds.isEmpty())
            {
              LOGGER.log(Level.INFO,"ColType analysis for DBID: {0} completed and the measure columns that are detected as dimensions are :: {1}",new Object[]{dbId,Arrays.toString(dimColIds.toArray())});
            }
  }
    
    /**
     * To update colType
     * @param dbId
     * @param meaColIds
     * @param dimColIds
     * @throws Exception
     */
    public static void updateColTypesInDatabase(final Long dbId, final ArrayList<Long> meaColIds, final ArrayList<Long> dimColIds,final ArrayList<Long> bothColIds) throws Exception
    {
      // Passes null for the NONE and not-needed lists, so only the measure, dimension and both
      // updates can run.
      updateColTypesInDatabase(dbId, meaColIds, dimColIds, bothColIds, null, null);
    }
    /**
     * To update colType
     * @param dbId
     * @param meaColIds
     * @param dimColIds
     * @param bothColIds
     * @param noneColIds
     * @param colsNotNeededForSRL
     * @throws Exception
     */
    public static void updateColTypesInDatabase(final Long dbId, final ArrayList<Long> meaColIds, final ArrayList<Long> dimColIds,final ArrayList<Long> bothColIds,final ArrayList<Long> noneColIds,final ArrayList<Long> colsNotNeededForSRL) throws Exception
    {
        java.lang.String sql;
        // Null or empty lists are skipped, so no update is issued with an empty id set.
        if(meaColIds != null && !meaColIds.isEmpty())
        {
            sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateColType",new Object[][]{{"COLTYPE",ZDBSRLConstants.MEASURE},{"COLIDS",meaColIds.toArray()}});
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        }
        
        if(dimColIds != null && !dimColIds.isEmpty())
        {
            sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateColType",new Object[][]{{"COLTYPE",ZDBSRLConstants.DIMENSION},{"COLIDS",dimColIds.toArray()}});
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        }
        
        if(bothColIds != null && !bothColIds.isEmpty())
        {
            sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateColType",new Object[][]{{"COLTYPE",ZDBSRLConstants.BOTH},{"COLIDS",bothColIds.toArray()}});
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        }
        
        if(noneColIds != null && !noneColIds.isEmpty())
        {
            sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateColType",new Object[][]{{"COLTYPE",ZDBSRLConstants.NONE},{"COLIDS",noneColIds.toArray()}});
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
            // This mutates the caller's list. It must be non-null whenever noneColIds is
            // non-empty. It must also run before the flag update below so that NONE columns are
            // marked as not needed for SRL.
            colsNotNeededForSRL.addAll(noneColIds);
        }
        
        // to update the isneededforsrl column
        if(colsNotNeededForSRL != null && !colsNotNeededForSRL.isEmpty())
        {
            // Every column collected here, including those added from noneColIds, gets
            // ISNEEDEDFORSRL set to false.
            sql = SQLQueryAPI.getSQLString("ZDBSRLUpdateIfSRLNeededFlag",new Object[][]{{"COLIDS",colsNotNeededForSRL.toArray()},{"ISNEEDEDFORSRL",false}});
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        }
    }
    
    /**
     * This is used for deleting all SRL related objects for the given dbid
     * Delete the SRL meta entry for that dbid
     * Dropping the SRL related tables for that dbid -- Measures & Dimension & Dates
     * @param dbId
     * @throws Exception
     */
    public static void deleteEntryFromSRLTableForDbId(Long dbId) throws Exception
    {
    	// The meta entry is deleted first, and then the three tables are dropped. Table names are
    	// the prefixes SRL_, SRL_MEASURE_ and SRL_DATE_ followed by the dbId. An exception from
    	// any step stops the remaining steps.
    	String sql = SQLQueryAPI.getSQLString("ZDBDelEntryFromSRLTabForDBID",new Object[][]{{"DBID",dbId}});
    	Integer res = SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
    	LOGGER.log(Level.INFO, "SRL Meta Entry deleted for DBID ::"+dbId+" Status::"+res);
    	
    	sql = SQLQueryAPI.getSQLString("ZDBSRLDropTable",new Object[][]{{"TABNAME","SRL_"+dbId}});
        res = SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        LOGGER.log(Level.INFO,"SRL Table deleted for DBID ::"+dbId+" Status::"+res);
        
        sql = SQLQueryAPI.getSQLString("ZDBSRLDropTable",new Object[][]{{"TABNAME","SRL_MEASURE_"+dbId}});
        res = SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        LOGGER.log(Level.INFO,"SRL Measure Table deleted for DBID ::"+dbId+" Status::"+res);
        
        sql = SQLQueryAPI.getSQLString("ZDBSRLDropTable",new Object[][]{{"TABNAME","SRL_DATE_"+dbId}});
        res = SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        LOGGER.log(Level.INFO,"SRL Date Table deleted for DBID ::"+dbId+" Status::"+res);
    }

}
