/*
 * Base class for scheduled jobs run by the task engine. The engine calls executeTask, which finds
 * the job's instance ID from the schedule and task IDs and passes it to run. run opens a new
 * transaction when one is already active, then loads the TaskContext. It records Redis statistics
 * and calls the subclass's runTask only for enabled jobs, running as the owner when no user is
 * set. A missing context deletes the job from the scheduler grid instead. After every run that has
 * a context, one-time jobs are removed from the metadata.
 */
package com.adventnet.zoho.db.common.newscheduler;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobBean;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobUtil;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

abstract class ZTask implements ZRNewSchedulerConstants,Task
{
	private static final Logger LOGGER = Logger.getLogger(ZTask.class.getName());

	/**
	 * Every exception is wrapped in a new TaskExecutionException, including the one thrown when
	 * the job bean is missing.
	 */
	@Override
	public void executeTask(com.adventnet.taskengine.TaskContext taskContext) throws TaskExecutionException {
		try {

			ZropJobBean jobBean = ZropJobUtil.fetchZropJobfromSch(taskContext.getScheduleID(),taskContext.getTaskID());

			if (jobBean == null) {
				LOGGER.log(Level.SEVERE, "Error while getting schedule details" + taskContext.getScheduleID());
				throw new TaskExecutionException("ScheduleId: " + taskContext.getScheduleID() + " not in ZropJob table in database"); //No I18N
			}
			long instanceId = jobBean.instanceId;
			run(instanceId);

		} catch (final Exception e) {
			throw new TaskExecutionException(e);
		}
	}

	/**
	 * Only logs a warning; a job that is already running keeps going.
	 */
	@Override
	public void stopTask() {
		LOGGER.warning("stopTask Operation not supported yet");
	}

	/*
	If a transaction is already active, the job is run inside a new transaction.
	 */
	public void run(long instanceId) throws Exception
	{
		TransactionManager txMgr = DataAccess.getTransactionManager();
		// JTA returns null here when no transaction is bound to the current thread.
		Transaction ttx = txMgr.getTransaction();
		if(ttx!=null)
		{
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

				@Override
				public boolean executeCode(Object callBackData) throws Exception 
				{
					// The callback passes true as trxStatus and returns true once the job has run.
					ZTask.this.run(instanceId,true);
					return true;
				}
			};

			// No callback data is needed because the instance ID is captured by the anonymous
			// class.
			ZDBPackageAccessUtil.invokeInNewTransaction(iit , null);
		}
		else
			run(instanceId,false);

	}

	public void run(long instanceId, boolean trxStatus)throws Exception
	{
		long startTime = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "Job - {0} started running",instanceId);

		// The user ID is resolved before the context so the ZUID mapping below can be repaired.
		Long userid = ZDBGeneralUtil.getUserId(instanceId);
		TaskContext tc = TaskContext.getTaskContextObj(instanceId);
		
		// Thread info is stored only when a context exists, Redis is usable and the
		// zdb.redis.pending.threads setting is true; it defaults to false.
		if (tc != null && ZDBGeneralUtil.canUseRedis() && Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.redis.pending.threads","false"))) { //No I18N
			RedisStats.storeThreadInfo(startTime, Thread.currentThread().getName(), String.valueOf( ZDBGeneralUtil.getZuidFromSASUserId( userid )), "SCHEDULE",tc.getTaskName()); //No I18N
		}


		// A result of -1 means no ZUID is mapped for this user yet, so the owner from the task row
		// is recorded.
		if(tc!= null && ZDBGeneralUtil.getZuidFromSASUserId(userid) == -1l)
		{
			// An owner ZUID of null or 0 is stored as -1; an owner of 5 is stored as 5.
			Long zuid = (tc.getOwnerZUID()!=null && tc.getOwnerZUID() != 0)?tc.getOwnerZUID():-1l;
			ZDBGeneralUtil.setSASUserAndOwnerZuIdInMap(userid, zuid);
		}

		// Returning here skips the try block, so neither postCleanup nor storeSchedule runs for a
		// job without metadata.
		if(tc == null )
		{
			deleteJobInSchedulerGrid(instanceId);
			return;
		}

		// The job runs as its owner: the owner is the thread's current user while it runs.
		boolean asOwner = IAMUtil.getCurrentUser() == null && tc.getOwnerZUID() != null && tc.getOwnerZUID() > 0;
		try
		{
			// Disabled jobs skip runTask but still go through the finally block, so a disabled
			// one-time job is deleted as well.
			if(tc.getJobStatus())  
			{
				if (asOwner) {
					IAMUtil.setCurrentUser(ZDBZIDUtil.getIamUser(tc.getOwnerZUID()));
				}
				runTask(tc);
			}
			else
			{	
				LOGGER.log(Level.INFO, "Job {0} cannot be run. Since, job is in disabled state in our meta data.",instanceId);
			}
		}
		finally
		{
			if (asOwner) {
				IAMUtil.setCurrentUser(null);
			}
			// Runs whether or not runTask threw; any exception from runTask propagates after this
			// block finishes.
			postCleanup(tc);
			LOGGER.log(Level.INFO, "Job - {0} End",instanceId);
			if(ZDBGeneralUtil.canUseRedis()) {
				// Elapsed time is measured from the startTime taken on entry to run, so it
				// includes the context lookup.
				RedisStats.storeSchedule(tc, System.currentTimeMillis() - startTime, tc.getTaskName(), String.valueOf(ZDBGeneralUtil.getZuidFromSASUserId(userid)), Thread.currentThread().getName()); //No I18N
			}
		}

	}

	/**
	 * Receives a non-null context and is called only for enabled jobs; the owner may be set as the
	 * current IAM user.
	 */
	public abstract void runTask(TaskContext taskContext) throws Exception;


	/**
	 * Called when the instance has no task input row, so the grid entry would otherwise keep
	 * firing.
	 */
	private final void deleteJobInSchedulerGrid(long instanceId) throws Exception
	{
		LOGGER.log(Level.INFO, "Job cannot be run. Since, our meta data " +
				"does not contain the data for the instanceId - {0}" , (instanceId+ " Hence deleting the job from Scheduler Grid"));

		ZDBSchedulerUtil.deleteScheduleFromSchedulerGrid(instanceId);
		LOGGER.log(Level.INFO,"Job - {0} End",instanceId); 
	}

	/**
	 * Catches its own exceptions so a failed deletion cannot replace an exception thrown by
	 * runTask.
	 */
	private final void postCleanup(TaskContext tc)
	{
		try
		{
			// A null JOBTYPE raises NullPointerException here, which the catch below logs.
			if(tc.getJobType().equals(ONETIME_JOB)){	
				LOGGER.log(Level.INFO,"Deleting one time scheduler from our metadata at end of its execution");
				// Passes true, which the variable's name describes as deleting only from this
				// code's metadata.
				boolean delFromOurMetaDataOnly = true;
				ZDBSchedulerUtil.deleteSchedule(tc.getInstanceId(),delFromOurMetaDataOnly);
			}
		}
		catch(Exception ex){ 
			LOGGER.log(Level.INFO,"Ate exception that is occured while deleting one time job {0} entry from our metadata at end of its execution",tc.getInstanceId()); 
			LOGGER.log(Level.SEVERE,"Stack Trace : ", ex);
		}
	}

}
