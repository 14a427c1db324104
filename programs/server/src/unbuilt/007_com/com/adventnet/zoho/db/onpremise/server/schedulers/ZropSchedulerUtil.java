/*
 * Manages on-premise task schedules. It adds them by resolving a repetition, drawing an instance
 * id, picking a thread pool, creating the repetition and then registering both the job and its
 * meta information. Deletion runs inside one transaction, and enabling or disabling goes through
 * the parent before the local job status is changed. Next run times are computed from the
 * persisted schedule. Thread pool names come from a properties file under the server's conf
 * directory, which is read lazily into static collections shared by every instance.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.RepetitionInfo;
import com.adventnet.zoho.db.framework.server.scheduler.ZRAbstractSchedulerUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZRSchedulerUtilAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains utility methods to
 *                perform the operations like add, delete or update on a
 *                schedule.
 **/
public class ZropSchedulerUtil extends ZRAbstractSchedulerUtil implements ZRSchedulerUtilAPI {

	private static final Logger LOGGER = Logger.getLogger(ZropSchedulerUtil.class.getName());
	/**
	 * Maps each key in za_te_threadpools.properties to its pool name, static so every instance
	 * shares one copy filled by initialize.
	 */
	private static  Map<String,String> threadPoolKeyValues = new HashMap<String, String>();
	/**
	 * Collects the pool names, the values of the file, in the order the loop visits them.
	 */
	private static List<String> threadPools = new ArrayList<String>();
	
	
	
	@Override
	public void initialize() {
		
		try {
			// The path depends on the system property server.dir; when it is unset, string
			// concatenation produces a path beginning with "null".
			String fileName = System.getProperty("server.dir") + File.separator + "conf"+ File.separator + "za_te_threadpools.properties";
			Properties props = new Properties();
			// try-with-resources closes the stream even when load fails.
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
				props.load(in);
			}
			for(Object key : props.keySet()) {
				threadPoolKeyValues.put(key.toString(), props.get(key).toString());
				threadPools.add(props.get(key).toString());
			}
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.INFO, "Exception occurred while retrieving threadpool keys ", e);
		}
		catch (IOException e) {
			LOGGER.log(Level.INFO, "Exception occurred while retrieving threadpool keys ", e);
		}
		
	}

	@Override
	public void viewZRTaskThreadPools(String zsoid, Appendable out) {
		
		
	}

	@Override
	public void modifyZRTaskThreadPool(String zsoid, String threadPoolName, Appendable out) {
	
		
	}

	@Override
	public Object getServiceID() throws Exception 
	{
		throw new UnsupportedOperationException("Not supported yet.");
		
	}

	@Override
	public void viewZRTaskThreadPools(Long zsoid, Appendable out) {
		
	}

	@Override
	public void modifyZRTaskThreadPool(Long zsoid, String threadPoolName, Appendable out) {
		
	}

	@Override
	public void setNextExecutionTime(long instanceId, long nextExTimeInMilliSecs) throws Exception {

		// Stores the next execution time on the local job record for this instance.
		ZropJobUtil.setExecutionTime(instanceId, nextExTimeInMilliSecs);
	}

	@Override
	public void setClassName(long instanceId, String genericClassName)
			throws Exception {
	}

	@Override
	public Long addSchedule(MandatoryJobProps mandatoryJobProps, OptJobProps optionalJobProperties) throws Exception {
		
		// The start-time-based hourly behaviour applies only when an owner is set and the feature
		// check passes for that owner.
		if(mandatoryJobProps.ownerZuId != null  && ZDBGlobalSettings.isNewImplmn(mandatoryJobProps.ownerZuId, "zr.periodic.schedule.repetition.based.on.starttime"))
		{
		   	//hourly repetition to be based on start time
			String[] schdetails = APIFactoryProvider.getRepInfo().validateRefInfoStr(mandatoryJobProps.repetitionName);
			// Element 0 is read as the count and element 1 as the unit.
			String timeDets = schdetails[0] ;
        	String schFreq = schdetails[1];
        	if(schFreq.equalsIgnoreCase("HOURS")) //no i18n
        	{
        		// For example, ["3", "HOURS"] gives nHour 3, which passes, and the repetition name
        		// gains "_REPSTARTTIME". A count of 25 throws RuntimeException, and a non-numeric
        		// count throws NumberFormatException.
        		int nHour = Integer.parseInt(timeDets);
        		 if(nHour < 0 || nHour > 24){
                     throw new RuntimeException("Invalid 'n' hour :: "+nHour);
        		 }
        		 mandatoryJobProps.repetitionName += "_REPSTARTTIME";
        	}
		}
		// The lookup runs after the possible suffix was appended, so suffixed names resolve to
		// their own repetition object.
		RepetitionInfo repObj = APIFactoryProvider.getRepInfo().getRepInfoObj(mandatoryJobProps.getRepetitionName());
		// One sequence value keys the job, the repetition and the meta information alike.
		Long instanceId = ZDBMetaDataUtil.getNextSeqGenValue("ZR_Task_Input.INSTANCE_ID");
		
		if(instanceId != null && repObj != null){
			// The pool is set before the repetition is created so that the repetition and the job
			// are built with the resolved pool.
			repObj.setThreadPoolName(mandatoryJobProps.getThreadPoolName());
			String repName = repObj.createRepetionAndReturnRepName(instanceId, mandatoryJobProps.ocp);
			ZropScheduler.addJob(instanceId, mandatoryJobProps, repName, repObj, optionalJobProperties);
			createZRTaskMetaInfo(instanceId, mandatoryJobProps, optionalJobProperties, repObj, repName);
		   
		   }else{
               // No job or meta information is created in this case, though a non-null sequence
               // value has already been drawn.
               throw new RuntimeException("instanceId and repInfoObj should not be null");
		   }
		
		return instanceId;
	}

	@Override
	public void deleteSchedule(final Long instanceId, final boolean deleteOnlyFromOurMeta, final Adapter adapter) throws Exception {
		// Meta deletion and job deletion share one transaction through this callback.
		TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction()
        {
            @Override
            public boolean executeCode(Object callBackData) throws Exception 
            {
                TaskContext tc = TaskContext.getTaskContextObj(instanceId);
                // Our metadata is removed only when a task context exists for the instance.
                if(tc != null)
                {
                    deleteJobFromOurMetadata(instanceId, adapter);
                }
                // With deleteOnlyFromOurMeta set, the stored job itself is kept.
                if(!deleteOnlyFromOurMeta)
                {
                	ZropJobBean jobBean = ZropJobUtil.fetchZropJob(instanceId);
                	ZropJobUtil.deleteJob(jobBean);
                }
                return true;
               
            }
            
        };
        TransactionUtil.invokeInTransaction(iit,null);	
	}
	
	@Override
	public void deleteScheduleTask(Long instanceId) throws Exception {
		
		// Delegates to the single-argument deleteSchedule.
		deleteSchedule(instanceId);
		
	}

	@Override
	public void deleteScheduleForUnusedCRM(Long instanceId) throws Exception {
		
		deleteSchedule(instanceId);
		
	}

	@Override
	public void deleteScheduleFromSchedulerGrid(Long instanceId, String failedTGrpName) throws Exception {
		// failedTGrpName is not used; the schedule is deleted the same way as in the other delete
		// methods.
		deleteSchedule(instanceId);
		
	}
	
	@Override
	public int enableOrDisableSchedule(Long instanceId, boolean isEnabled) throws Exception {
		// The parent update runs first; if it throws, the local job status is left unchanged.
		int returnVal = super.enableOrDisableSchedule(instanceId, isEnabled);
		ZropJobUtil.toggleJobStatus(instanceId, isEnabled);
		return returnVal;
	}

	@Override
	public Long getNextFetchTimeInMillis(Long instanceId) throws Exception {
		DataObject retryScheduleDob;
		try {
			ZropJobBean zropJob = ZropJobUtil.fetchZropJob(instanceId);
			// A missing job leads to a NullPointerException here, which the catch turns into the
			// -1 result.
			Long scheduleId = zropJob.scheduleId;
			retryScheduleDob = PersistenceUtil.getSchedule(scheduleId,true);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching the schedule DO, hence returning -1");
			// -1 tells the caller that no next time could be computed.
			return -1l;
		}
		
		long returnTime = ScheduleUtil.calculateNextScheduleTime(retryScheduleDob, -1l,true,5);
		LOGGER.log(Level.FINE,"returnTime :: [{0}]", new Date(returnTime));
		return returnTime;
	}

	@Override
	public Long updateScheduleWithAddtnlParams(String scheduleIdentifierValue, String repetationType,
			String taskClassName, String[] procKeyValues, boolean enableSchedule,
			ZDBException throwExIfSchDuplicated, HashMap<String, String[]> addtnlParamsMap,
			boolean isUserCredRequired, String timeZone,String threadPoolName) throws Exception {
		
		// procKeyValues needs at least three entries: element 2 names the main input and element 0
		// is checked below for the task type.
		DefaultTaskInputParams dtIp = new DefaultTaskInputParams(scheduleIdentifierValue, procKeyValues[2], repetationType);
		ArrayList<DefaultTaskInputParams> additionaldtIpList= new ArrayList<DefaultTaskInputParams>();
		for(String varName : addtnlParamsMap.keySet())
		{
			String[] varArr = addtnlParamsMap.get(varName);
			// Each extra parameter is built from element 0 and element 1 of its array around the
			// map key, in the same argument order as the main input.
			DefaultTaskInputParams addtIp = new DefaultTaskInputParams(varArr[0], varName, varArr[1]);
			additionaldtIpList.add(addtIp);
		}
		
		OptCalendarProps  ocrp = null;
		// Calendar properties are created only when a time zone is given; otherwise null is passed
		// on.
		if(timeZone != null)
		{
            ocrp = APIFactoryProvider.getOptCalendarProps();
            ocrp.setTimeZone(timeZone);
		}
		
		// addtnlParamsMap must contain "ZUID" with a numeric first element, which becomes the
		// owner id; a missing key fails with NullPointerException.
		MandatoryJobProps mjp = getMandatoryJobProps(procKeyValues, dtIp, additionaldtIpList,taskClassName,isUserCredRequired,Long.parseLong(addtnlParamsMap.get("ZUID")[0]),ocrp);
		mjp.setThreadPoolName(threadPoolName);
		OptJobProps ojp = APIFactoryProvider.getOptJobProps();
		
		//OPM and APM tasks get a transaction timeout of 0, all others -1
		if(procKeyValues[0].equals("APMInitialTask") || procKeyValues[0].equals("APMSyncTask") || procKeyValues[0].equals("OPMSyncTask") || procKeyValues[0].equals("OPMInitialTask"))
		{
			ojp.setTxnTimeOut(0);
		}
		else{
			ojp.setTxnTimeOut(-1);
		}
		ojp.setIsEnabled(enableSchedule);
		// Any existing schedule with the same identity is deleted and a new one is created; the id
		// of the new schedule is returned.
		return deleteIfExistAndCreateNewSchedule(mjp, ojp, throwExIfSchDuplicated);
	}

	@Override
	public String getThreadPoolName(String key) {
		// The file is read on first use. If it is missing or empty, the map stays empty, so every
		// later call reads the file again.
		if(ZropSchedulerUtil.threadPoolKeyValues.size() <= 0) {
			initialize();
			
		}
		// Returns null for a key that the file does not define.
		return ZropSchedulerUtil.threadPoolKeyValues.get(key);
		
	}

	
	@Override
	public String getActualThreadPoolName(String sthreadPoolName, Long zsoid) {
		// zsoid is ignored, so the name is returned unchanged for every org.
		return sthreadPoolName;   
	}
	

}
