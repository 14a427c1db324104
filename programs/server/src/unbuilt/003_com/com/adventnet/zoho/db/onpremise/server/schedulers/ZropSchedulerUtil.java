/*
 * Implements the scheduler utility API on top of ZropScheduler and ZropJobUtil. addSchedule
 * resolves the RepetitionInfo, allocates an instance id from a sequence, creates the repetition,
 * submits the job and then records task metadata, in that order. deleteSchedule does its metadata
 * and job removal inside one transaction. Enabling, disabling and next-fetch-time lookups combine
 * the inherited behaviour with the stored ZropJobBean and its task-engine schedule.
 * updateScheduleWithAddtnlParams turns string arrays and a map into MandatoryJobProps and
 * OptJobProps and passes them to the inherited delete-and-recreate logic.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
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
import com.zoho.reports.framework.query.Adapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZropSchedulerUtil extends ZRAbstractSchedulerUtil implements ZRSchedulerUtilAPI{
       private static final Logger LOGGER = Logger.getLogger(ZropSchedulerUtil.class.getName());
    public void setNextExecutionTime(long instanceId, long nextExTimeInMilliSecs) throws Exception{
        ZropJobUtil.setExecutionTime(instanceId, nextExTimeInMilliSecs);
    }

    public void setClassName(long instanceId, String className) throws Exception{
    }

    public Long addSchedule(MandatoryJobProps mjp, OptJobProps ojp) throws Exception {

        // Behind a per-owner setting, an hour-based repetition is checked and switched to a
        // variant name. For example a repetition whose details give "3" and HOURS gets
        // "_REPSTARTTIME" appended, while "25" or "-1" throws; other frequencies and owners keep
        // the name unchanged.
        if (mjp.ownerZuId != null && ZDBGlobalSettings.isNewImplmn(mjp.ownerZuId, "zr.periodic.schedule.repetition.based.on.starttime")) {
            String[] schdetails = APIFactoryProvider.getRepInfo().validateRefInfoStr(mjp.repetitionName);
            String timeDets = schdetails[0];
            String schFreq = schdetails[1];
            if (schFreq.equalsIgnoreCase("HOURS")) {
                int nHour = Integer.parseInt(timeDets);
                if (nHour < 0 || nHour > 24) {
                    throw new RuntimeException("Invalid 'n' hour :: " + nHour);
                }
                mjp.repetitionName = mjp.repetitionName + "_REPSTARTTIME";
            }
        }

        RepetitionInfo repInfoObj = APIFactoryProvider.getRepInfo().getRepInfoObj(mjp.getRepetitionName());
        // The instance id comes from the ZR_Task_Input.INSTANCE_ID sequence and becomes the key
        // used by the job, its repetition and its metadata.
        Long instanceId = ZDBMetaDataUtil.getNextSeqGenValue("ZR_Task_Input.INSTANCE_ID");
        if (instanceId == null || repInfoObj == null) {
            //should not come here..
            throw new RuntimeException("instanceId and repInfoObj should not be null");
        }

        // The repetition is created first because addJob needs its name for REPETITIVE jobs, and
        // both steps below use that returned name.
        String repNameOfJob = repInfoObj.createRepetionAndReturnRepName(instanceId, mjp.ocp);
        ZropScheduler.addJob(instanceId, mjp.getSchTaskClassName(), repNameOfJob, repInfoObj, ojp);
        // Metadata is written after the job is submitted; if the surrounding transaction rolls
        // back, the listener registered by addJob deletes the submitted job.
        createZRTaskMetaInfo(instanceId, mjp, ojp, repInfoObj, repNameOfJob);
        return instanceId;
    }


    public void deleteSchedule(final Long instanceId , final boolean delJobFromOurMetaDataOnly,final Adapter adapter) throws Exception {
        // Both deletions run in a single transaction, so the metadata removal and the job removal
        // commit or roll back together.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                //check if zr task is associated with TaskContext, then delete else ignore
                TaskContext tc = TaskContext.getTaskContextObj(instanceId);
                // Metadata is removed only when a TaskContext exists for the instance; otherwise
                // this step is skipped.
                if (tc != null) {
                    deleteJobFromOurMetadata(instanceId, adapter);
                }
                // With delJobFromOurMetaDataOnly set, the scheduler job is kept and only the
                // metadata is removed.
                if (!delJobFromOurMetaDataOnly) {
                    ZropJobBean jobBean = ZropJobUtil.fetchZropJob(instanceId);
                    ZropJobUtil.deleteJob(jobBean);
                }
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInTransaction(iit, null);
    }

    public void deleteScheduleTask(Long instanceId) throws Exception {
        // Each of these three methods passes to the inherited single-argument deleteSchedule.
        deleteSchedule(instanceId);
    }

    public void deleteScheduleForUnusedCRM(Long instanceId) throws Exception {
        deleteSchedule(instanceId);
    }

    public void deleteScheduleFromSchedulerGrid(Long instanceId) throws Exception {
        deleteSchedule(instanceId);
    }

    public Object getServiceID() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int enableOrDisableSchedule(Long instanceId, boolean isEnable) throws Exception {
        // The inherited method runs first and supplies the return value; the job status is then
        // set to match isEnable.
        int returnVal = super.enableOrDisableSchedule(instanceId, isEnable);
        ZropJobUtil.toggleJobStatus(instanceId, isEnable);
        return returnVal;
    }

    public Long getNextFetchTimeInMillis(Long instanceId) throws Exception {
        DataObject retryScheduleDob;
        try {
            // Any failure here, whether looking up the job bean or loading its schedule, makes the
            // method return -1 rather than throw.
            Long scheduleId = ZropJobUtil.fetchZropJob(instanceId).scheduleId;
            retryScheduleDob = PersistenceUtil.getSchedule(scheduleId, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching the schedule DO, hence returning -1");
            return -1l;
        }
        long returnTime = ScheduleUtil.calculateNextScheduleTime(retryScheduleDob, -1L, true, 5);
        LOGGER.log(Level.FINE, "returnTime :: [{0}]", new Date(returnTime));
        return returnTime;
    }

    public Long updateScheduleWithAddtnlParams(String varVal, String varType, String schedulerName, String[] schTaskDetails, boolean isEnabled, ZDBException throwExIfSchDuplicated, HashMap<String, String[]> addtnlParamsMap, boolean isUserCredReq, String timeZone, String threadPoolName) throws Exception {
        // The main parameter takes its name from schTaskDetails[2]; each entry in the map gives
        // its value at index 0 and its type at index 1, with the map key as the name.
        DefaultTaskInputParams dtIp = new DefaultTaskInputParams(varVal, schTaskDetails[2], varType);
        ArrayList<DefaultTaskInputParams> additionaldtIpList = new ArrayList<DefaultTaskInputParams>();
        for (Iterator iterator = addtnlParamsMap.keySet().iterator(); iterator.hasNext();) {
            String varName = (String) iterator.next();
            String[] varArr = addtnlParamsMap.get(varName);
            DefaultTaskInputParams addtIp = new DefaultTaskInputParams(varArr[0], varName, varArr[1]);
            additionaldtIpList.add(addtIp);
        }
        OptCalendarProps ocrp =null;
        if(timeZone!=null){
            ocrp = APIFactoryProvider.getOptCalendarProps();
            ocrp.setTimeZone(timeZone);
        }
        // The map must contain a ZUID entry whose first element parses as a long; a missing key
        // throws NullPointerException and a non-numeric value throws NumberFormatException. The
        // ZUID entry is also added to the list above as an additional parameter.
        MandatoryJobProps mjp = getMandatoryJobProps(schTaskDetails, dtIp, additionaldtIpList, schedulerName, isUserCredReq, Long.parseLong(addtnlParamsMap.get("ZUID")[0]),ocrp);
        mjp.setThreadPoolName(threadPoolName);
        OptJobProps ojp = APIFactoryProvider.getOptJobProps();

        // These four task class names get a transaction timeout of 0; every other task gets -1.
        if (schTaskDetails[0].equals("APMInitialTask") || schTaskDetails[0].equals("APMSyncTask") || schTaskDetails[0].equals("OPMSyncTask") || schTaskDetails[0].equals("OPMInitialTask")) {
            ojp.setTxnTimeOut(0);
        } else {
            ojp.setTxnTimeOut(-1);
        }
        ojp.setIsEnabled(isEnabled);
        return deleteIfExistAndCreateNewSchedule(mjp, ojp, throwExIfSchDuplicated);
    }

}
