/*
 * Wraps the ZR_Task_Input row of one scheduler instance and exposes its columns through typed
 * getters. Instances are made only by getTaskContextObj, which returns null when the instance has
 * no row. Default inputs from ZR_Default_Task_Input are fetched on the first request and cached in
 * a field. The name-to-value map built from them is cached the same way, so later calls reuse both
 * without another query.
 */
package com.adventnet.zoho.db.common.newscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

import java.util.HashMap;
import java.util.Iterator;

public class TaskContext
{
	/**
	 * Set once at construction and used as the filter for every query this class makes.
	 */
	private final Long instanceId;
	/**
	 * Holds the task input row loaded at construction; every column getter reads from it without
	 * querying again.
	 */
	private final DataObject zr_task_input_row_dobj;

	/**
	 * Null means either not yet fetched or no default rows exist; in the second case each request
	 * queries again.
	 */
	private DataObject zr_default_task_inputs;

	/**
	 * Built once on first request and then returned as is, even when it is empty.
	 */
	private HashMap<String,String> zr_def_task_inputs_varval_map;

	/**
	 * Private so that every instance comes from getTaskContextObj with a non-empty task input
	 * DataObject.
	 */
	private TaskContext(Long instanceId, DataObject zr_ti){
		this.instanceId = instanceId;
		this.zr_task_input_row_dobj = zr_ti;
	}

	/**
	 * Returns null, rather than throwing, when no task input row exists, so callers must check for
	 * null; ZTask treats null as a deleted job.
	 */
	public static TaskContext getTaskContextObj(Long instanceId) throws Exception
	{
		if(instanceId == null){
			throw new RuntimeException("instanceid cannot be null to get the TaskContext object");
		}
		DataObject zr_task_input_dobj = getZRTaskInputRowAsDataObject(instanceId);
		if( zr_task_input_dobj != null && !zr_task_input_dobj.isEmpty() )
		{
			return new TaskContext(instanceId,zr_task_input_dobj);
		}
		return null;
	}

	/**Returns the ZR_Task_Input row of the instanceid as DataObject;
	 * it is empty if no instance is found*/
	private static DataObject getZRTaskInputRowAsDataObject(Long instanceId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZR_Task_Input"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria c = new Criteria(new Column("ZR_Task_Input", "INSTANCE_ID"), instanceId, 0);
		sql.setCriteria(c);
		// The persistence handle is chosen by the instance ID, so the same ID drives both the
		// lookup and the row filter.
		return ZDBPersistenceUtil.getPurePersistence(instanceId).get(sql);
	}

	/**
	 * Unlike the task input lookup, this turns an empty result into null, which
	 * getZRDefTaskInputsVarValMap checks for.
	 */
	private static DataObject getZRDefaultTaskInputsAsDataObj(Long instanceId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZR_Default_Task_Input"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria c = new Criteria(new Column("ZR_Default_Task_Input", "INSTANCE_ID"), instanceId, 0);
		sql.setCriteria(c);
		DataObject dobj = ZDBPersistenceUtil.getPurePersistence(instanceId).get(sql);
		if(!dobj.isEmpty()){
			return dobj;
		}
		return null;
	}


	public Long getInstanceId() {
		return instanceId;
	}

	/**
	 * @return the zr_default_task_inputs
	 */
	public DataObject getZRDefaultTaskInputs() throws Exception{
		// The first call loads the rows; later calls return the cached DataObject.
		if(zr_default_task_inputs==null){
			zr_default_task_inputs = getZRDefaultTaskInputsAsDataObj(instanceId);
		}
		return zr_default_task_inputs;
	}

	/**If enabled, returns true
	 * otherwise, false*/
	public boolean getJobStatus() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		// The cast unboxes to boolean, so a null ISENABLED value raises NullPointerException here.
		return (Boolean) zr_ti_row.get("ISENABLED");
	}

	public Long getOwnerZUID() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		return (Long) zr_ti_row.get("OWNERZUID");
	}

	public String getJobType() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		return (String)zr_ti_row.get("JOBTYPE");
	}

	public String getTaskName() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		return (String)zr_ti_row.get("TASK_NAME");
	}

	/** Returns the repetition frequency, or null if not set
	 */
	public String getRepetitiveFreq() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		Object val = zr_ti_row.get("REPETITIVE_FREQ");
		// A null column value is returned as null, not as an empty string.
		return (val!=null?(String)val:null);
	}

	public String getRepNameOfSchedulerGrid() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		Object val = zr_ti_row.get("REPNAME_IN_SCHEDULER_GRID");
		return (val!=null?(String)val:null);
	}

	public String getRepetitionName() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		return (String)zr_ti_row.get("REPETITION_NAME");
	}

	public String getThreadPoolName() throws Exception{
		Row zr_ti_row = zr_task_input_row_dobj.getRow("ZR_Task_Input");
		return (String)zr_ti_row.get("THREAD_POOL_NAME");
	}

	/**
	 * Turns each default input row into one entry keyed by VARIABLE_NAME.
	 */
	public HashMap<String,String> getZRDefTaskInputsVarValMap() throws Exception{
		if(this.zr_def_task_inputs_varval_map!=null){
			return this.zr_def_task_inputs_varval_map;
		}
		// Called only for its side effect of filling zr_default_task_inputs.
		if(this.zr_default_task_inputs==null){
			getZRDefaultTaskInputs();
		}
		this.zr_def_task_inputs_varval_map = new HashMap<String,String>();
		// With no default rows the cached map stays empty.
		if(this.zr_default_task_inputs!=null && !this.zr_default_task_inputs.isEmpty()){
			Iterator zr_default_task_input_rows = this.zr_default_task_inputs.getRows("ZR_Default_Task_Input");
			while(zr_default_task_input_rows.hasNext()){
				Row inputRow = (Row)zr_default_task_input_rows.next();
				String varName = (String) inputRow.get("VARIABLE_NAME");
				String varValue = (String) inputRow.get("VARIABLE_VALUE");
				// If two rows share a VARIABLE_NAME, the row iterated later overwrites the earlier
				// value.
				this.zr_def_task_inputs_varval_map.put(varName, varValue);
			}
		}
		return this.zr_def_task_inputs_varval_map;
	}
}
