/*
 * Bridges the report scheduler API to the on-premise job store. Creating a schedule resolves
 * repetition info, takes a new instance id from a sequence, builds the repetition, adds the job
 * through ZropScheduler and then records task meta info, in that order. Deletion, enabling and
 * next-run queries go through ZropJobUtil, some inside a transaction. The two static collections
 * are shared by all instances and filled from a properties file, either by initialize or lazily on
 * the first pool lookup; several interface methods are empty.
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

public class ZropSchedulerUtil extends ZRAbstractSchedulerUtil implements ZRSchedulerUtilAPI{
    private static final Logger LOGGER = Logger.getLogger(ZropSchedulerUtil.class.getName());  
    
    /**
     * Maps each key in the thread-pool properties file to its pool name; getThreadPoolName reads
     * from it.
     */
    private static final Map<String,String> threadPoolKeyValues = new HashMap<String,String>();
    /**
     * Collects the same pool names as the map values, in the key set's iteration order.
     */
    private static final List threadPools = new ArrayList();  
    @Override
    public void initialize() {
        try 
        {
            // The path is built from the server.dir system property; if it is unset, the
            // concatenation starts with "null", the open fails and the FileNotFoundException
            // branch runs.
            String fileName=System.getProperty("server.dir")+ File.separator+"conf"+File.separator+"za_te_threadpools.properties";            
            Properties props = new Properties();
            // The stream is closed by try-with-resources before the keys are copied, since the
            // properties are already in memory.
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName)))
            {
                props.load(in);
            }
            for (Object key : props.keySet()) 
                {               
                 threadPoolKeyValues.put(key.toString(), props.get(key).toString());
                 threadPools.add(props.get(key).toString());
                }
        } 
        catch (FileNotFoundException ex) {
                // A missing or unreadable file is only logged, so the map stays empty and
                // getThreadPoolName keeps retrying the load and returning null.
                LOGGER.log(Level.INFO, "Exception occurred while retrieving threadpool keys ",ex);
        } 
        catch (IOException ex) {
                LOGGER.log(Level.INFO, "Exception occurred while retrieving threadpool keys ",ex);
        }
    }
   
    @Override
    public void viewZRTaskThreadPools(String zsoid, Appendable out) {
       
    }

    @Override
    public void modifyZRTaskThreadPool(String zsoid, String oldGroupName, Appendable out) {
       
    }    

    @Override
    public void setNextExecutionTime(long instanceId, long nextExTimeInMilliSecs) throws Exception {
        ZropJobUtil.setExecutionTime(instanceId, nextExTimeInMilliSecs);
    }

    @Override
    public void setClassName(long instanceId, String className) throws Exception {
       
    }
    
    @Override
    public Long addSchedule(MandatoryJobProps mjp, OptJobProps ojp) throws Exception {
        
        // When an owner is set and the start-time repetition setting is on, hourly schedules get a
        // distinct repetition name. For example, if the validated details are "6" and "HOURS", the
        // name gains the suffix "_REPSTARTTIME" before the lookup below.
        if(mjp.ownerZuId!=null && ZDBGlobalSettings.isNewImplmn(mjp.ownerZuId, "zr.periodic.schedule.repetition.based.on.starttime"))
        {
            String[] schdetails = APIFactoryProvider.getRepInfo().validateRefInfoStr(mjp.repetitionName);
            String timeDets = schdetails[0];
            String schFreq = schdetails[1];
            if(schFreq.equalsIgnoreCase("HOURS"))
            {
                // A non-numeric count here throws NumberFormatException before anything is
                // created.
                int nHour = Integer.parseInt(timeDets );

                // Accepts 0 through 24 inclusive.
                if( nHour < 0 || nHour > 24)
                {
                    throw new RuntimeException("Invalid 'n' hour :: "+nHour);
                }

                mjp.repetitionName = mjp.repetitionName+"_REPSTARTTIME";
            }
        }
        RepetitionInfo repInfoObj = APIFactoryProvider.getRepInfo().getRepInfoObj(mjp.getRepetitionName());
        // The id comes from the ZR_Task_Input.INSTANCE_ID sequence and is shared by the
        // repetition, the job and the meta info created below.
        Long instanceId = ZDBMetaDataUtil.getNextSeqGenValue("ZR_Task_Input.INSTANCE_ID");
        if(instanceId == null || repInfoObj==null)
        {
            throw new RuntimeException("instanceId and repInfoObj should not be null");
        }
        // The pool name is set before the repetition is created, so the repetition and job built
        // from this object carry it.
        repInfoObj.setThreadPoolName(mjp.getThreadPoolName());
        String repNameOfJob = repInfoObj.createRepetionAndReturnRepName(instanceId,mjp.ocp);	
        ZropScheduler.addJob(instanceId, mjp, repNameOfJob,repInfoObj,ojp);
        createZRTaskMetaInfo(instanceId,mjp,ojp,repInfoObj,repNameOfJob);
        
        return instanceId;
        
    }

    @Override
    public void deleteSchedule(final Long instanceId, final boolean delJobFromOurMetaDataOnly, final Adapter adapter) throws Exception {
        // Both steps run in one transaction callback. Metadata is removed only when a task context
        // exists for the id, while the job itself is deleted unless the caller asked for
        // metadata-only removal.
        TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction()
            {
            @Override
            public boolean executeCode(Object callBackData) throws Exception
                {
                TaskContext tc = TaskContext.getTaskContextObj(instanceId);
                if(tc != null)
                    {
                    deleteJobFromOurMetadata(instanceId,adapter);
                    }
              if(!delJobFromOurMetaDataOnly)
                    {
                     ZropJobBean jobBean = ZropJobUtil.fetchZropJob(instanceId);
                     ZropJobUtil.deleteJob(jobBean);
                    }
                return true; 
               }
            };
        TransactionUtil.invokeInTransaction(iit, null);
    }

    @Override
    public void deleteScheduleTask(Long instanceId) throws Exception {
        // These variants ignore their extra arguments and use the single-argument inherited
        // delete.
        deleteSchedule(instanceId);
    }

    @Override
    public void deleteScheduleForUnusedCRM(Long instanceId) throws Exception {
        deleteSchedule(instanceId);
    }

    @Override
    public void deleteScheduleFromSchedulerGrid(Long instanceId, String threadPoolName) throws Exception {
        deleteSchedule(instanceId);
    }

    @Override
    public int enableOrDisableSchedule(Long instanceId, boolean isEnable) throws Exception {
        // The inherited enable/disable runs first and its result is returned; the job status is
        // toggled afterwards.
        int returnVal = super.enableOrDisableSchedule(instanceId, isEnable);
        ZropJobUtil.toggleJobStatus(instanceId, isEnable);
        return returnVal;
    }   
           
    @Override
    public Long getNextFetchTimeInMillis(Long instanceId) throws Exception {
        DataObject retryScheduleDob ;
        
        try {
        	// Any failure in finding the job or its schedule is logged and reported as -1 instead
        	// of thrown.
        	Long scheduleId = ZropJobUtil.fetchZropJob(instanceId).scheduleId;
            retryScheduleDob = PersistenceUtil.getSchedule(scheduleId, true);
        } catch (Exception e) {
           e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching the schedule DO, hence returning -1");
           return -1l;          
         }
        long returnTime = ScheduleUtil.calculateNextScheduleTime(retryScheduleDob, -1L, true, 5);
        LOGGER.log(Level.FINE, "returnTime :: [{0}]",  new Date(returnTime));
        return returnTime;
    }

	@Override
	public Long updateScheduleWithAddtnlParams(String varVal, String varType, String schedulerName, String[] schTaskDetails,
			boolean isEnabled, ZDBException throwExIfSchDuplicated, HashMap<String, String[]> addtnlParamsMap, boolean isUserCredReq, String timeZone, String threadPoolName )
			throws Exception {
		// schTaskDetails[2] names the main input variable. Each additional map entry holds the
		// value at [0] and the type at [1].
		DefaultTaskInputParams dtIp	= new DefaultTaskInputParams(varVal, schTaskDetails[2], varType);
		ArrayList<DefaultTaskInputParams> additionaldtIpList = new ArrayList<>();
		// Every map entry becomes an input parameter, including ZUID.
		for(String varName : addtnlParamsMap.keySet()) {
			String[] varArr = addtnlParamsMap.get(varName);
			DefaultTaskInputParams addtIp = new DefaultTaskInputParams(varArr[0], varName, varArr[1]);
			additionaldtIpList.add(addtIp);
		}
		// Calendar properties are built only when a time zone is given; otherwise null is passed
		// on.
		OptCalendarProps ocrp = null;
		if(timeZone != null) {
			ocrp = APIFactoryProvider.getOptCalendarProps();
			ocrp.setTimeZone(timeZone);
		}
		// The map must contain a ZUID entry whose first element parses as a long, otherwise this
		// line throws.
		MandatoryJobProps mjp = getMandatoryJobProps(schTaskDetails, dtIp, additionaldtIpList, schedulerName, isUserCredReq,Long.parseLong(addtnlParamsMap.get("ZUID")[0]),ocrp);
		mjp.setThreadPoolName(threadPoolName);
		OptJobProps ojp = APIFactoryProvider.getOptJobProps();
		// These four task names get a transaction timeout of 0; every other task gets -1.
		if(schTaskDetails[0].equals("APMInitialTask") || schTaskDetails[0].equals("APMSyncTask") || schTaskDetails[0].equals("OPMSyncTask") || schTaskDetails[0].equals("OPMInitialTask")) {
		    ojp.setTxnTimeOut(0);
		} else {
		    ojp.setTxnTimeOut(-1);
		}
		ojp.setIsEnabled(isEnabled);
		return deleteIfExistAndCreateNewSchedule(mjp, ojp, throwExIfSchDuplicated);
	}
	
        
   @Override
    public Object getServiceID() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void viewZRTaskThreadPools(Long innerWorkspaceID, Appendable out) {
        
    }

    @Override
    public void modifyZRTaskThreadPool(Long innerWorkspaceID, String oldGroupName, Appendable out) {
       
    }
   @Override
    public String getThreadPoolName(String key) 
    {
        // An empty map triggers a load from the properties file, so a missing key yields null.
        if(threadPoolKeyValues.size()<=0)
        {
         initialize();
        }
      return threadPoolKeyValues.get(key);
    }

   @Override
    public String getActualThreadPoolName(String threadPoolName, Long zsoid)
    {
        // The name is returned unchanged and zsoid is not used.
        return threadPoolName;
    }
}
