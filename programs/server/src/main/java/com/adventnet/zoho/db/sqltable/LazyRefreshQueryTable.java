/*
 * Periodically schedules refresh work for query tables, grouped by database.
 * startLazyRefreshThread builds a fixed-size executor and starts one poller thread running run().
 * After each sleep, if the pool has a free thread, the poller calls getQueryTablesToRefresh to map
 * database ids to their query table ids. It then submits one QTRefreshRunnable per database that
 * is not listed in dbIdInCopyingState. isQueryTableIdle separately reads a single table's
 * running-process value.
 */
package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LazyRefreshQueryTable implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(LazyRefreshQueryTable.class.getName());
	public static Map<Long,Long> qtIdDbId  =  new ConcurrentHashMap<Long,Long>();
    /**
     * Databases in this list are skipped by the poller; it is a synchronized list so other threads
     * can add or remove ids while the poller checks it.
     */
    public static List<Long> dbIdInCopyingState = Collections.synchronizedList(new ArrayList<Long>());
    private static LazyRefreshThreadPoolExecutor executor;
    private static boolean isInitial = true;
    /**
     * Parsed once at class load with a default of 1, so a non-numeric setting fails class
     * initialisation; it is both the pool size and the free-thread threshold in run().
     */
    final private static int THREADPOOLSIZE = Integer.parseInt(ZDBGlobalSettings.get("zdb.qt.refresh.thread.count", "1"));
	
	
	
	
	  public static HashMap<Long,List<Long>> getQueryTablesToRefresh(boolean isExcludeInProgressTables) throws Exception {
		    //fetch all qt's order by db and qt's old values
		    
		    String query = SQLQueryAPI.getSQLString("QueryTablesToRefresh", new Object[0][]);
		    if(isExcludeInProgressTables) {
		    	//Exclude queries with running process as any other than NONE
		    	query = query + " AND RUNNINGPROCESS = 'NONE'";
		    }
		    query = query + " ORDER BY QTIME";
		    HashMap<Long,Long> objIds = new LinkedHashMap<Long,Long>();
		    // The LinkedHashMap keeps the QTIME order of the rows; a repeated key keeps one entry,
		    // whose value the helper decides.
		    SQLQueryAPI.getAsHashmap(query, objIds, 1, 2, false,null);
		    //qt's order by db, so it will be in non linear sequence
		    HashMap<Long,List<Long>> lazyRefreshQueue = new LinkedHashMap<Long,List<Long>>();
		    // Regroups each entry under its value, keeping first-seen order: entries (5→1), (7→2),
		    // (9→1) become {1:[5,9], 2:[7]}.
		    for (Map.Entry<Long, Long> entry : objIds.entrySet()) {
		    	if(lazyRefreshQueue.containsKey(entry.getValue()) == false) {
		    		lazyRefreshQueue.put(entry.getValue(), new ArrayList<Long>());
		    	}
		    	lazyRefreshQueue.get(entry.getValue()).add(entry.getKey());
			}
		    return lazyRefreshQueue;
		  }
	
	public LazyRefreshQueryTable() {
		
	}

	public static void startLazyRefreshThread()
	{
		
		if("false".equals(ZDBGlobalSettings.get("zdb.qt.refresh.and.show.data", "false"))){
			
			Thread th = new Thread(new LazyRefreshQueryTable());
		    // The executor is assigned before the thread starts, so run() never sees it unset; a
		    // second call replaces it and starts another poller.
		    executor = new LazyRefreshThreadPoolExecutor(THREADPOOLSIZE, THREADPOOLSIZE, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		    th.start();
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			HashMap<Long, List<Long>> qtRefreshMap = new HashMap<Long ,List<Long>>();
			while(true)
			{
				//Processing every 5 minutes by default
				Thread.sleep(Long.parseLong(ZDBGlobalSettings.get("zdb.qt.refresh.thread.sleep.time", "300000")));
				
				
				//checking number of running threads
				if(executor.getActiveCount() < THREADPOOLSIZE) {
					
					try {
					if(isInitial) {
						//fetch query tables to refresh thread
						//on the first run, in-progress query tables are not excluded
						qtRefreshMap = LazyRefreshQueryTable.getQueryTablesToRefresh(!isInitial);
						isInitial = false;
					} else {
						qtRefreshMap = LazyRefreshQueryTable.getQueryTablesToRefresh(false);
					}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Error while fetching the query tables to refresh, retrying on the next poll", e);
						continue;
					}
					if(qtRefreshMap.size() == 0) {
						//no working query tables
						LOGGER.log(Level.INFO, "Refresh Queue Empty");
						continue;
					}
					
					for (Map.Entry<Long, List<Long>> entry : qtRefreshMap.entrySet()) {
					    LOGGER.log(Level.SEVERE,"The DBID for query table refresh is {0}",entry.getKey());
					    // Databases currently being copied are left for a later poll.
					    if(!dbIdInCopyingState.contains(entry.getKey())) {
					    	LOGGER.log(Level.SEVERE,"The DBID {0} is not in copyting state",entry.getKey());
				    		LOGGER.log(Level.SEVERE,"The querytables in the above DBID are {0}",entry.getValue());
				    		try {
				    			executor.execute(new QTRefreshRunnable(entry.getKey(), entry.getValue()));
				    		} catch (Exception e) {
				    			LOGGER.log(Level.INFO, "DBID {0} Already exists ", entry.getKey());
				    		}
					    }
					}
					LOGGER.log(Level.INFO,"In Progress Tasks :: "+executor.getQueue().toString());
				} else {
					LOGGER.log(Level.INFO,"Executor Engaged :: In Progress Tasks  :: "+executor.getQueue().toString()+ " Tasks :: "+ executor.getActiveCount());
				}
				
			}
			
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO,"Error while processing the lazy refresh query table thread {0}",e.toString());
		} 
	}
	
	public static boolean isQueryTableIdle(Long qtId)throws Exception{
		String sql = SQLQueryAPI.getSQLString("GetQueryTableRunningProcess", new Object[][] {{"ID", qtId}});
		Object runningStatus = SQLQueryAPI.getFirstValue(sql, null);
		// Matches NONE case-insensitively; any other value counts as busy.
		if(runningStatus.toString().equalsIgnoreCase("NONE")) {
			//no longer running
			return true;
		}
		return false;
	}

}
