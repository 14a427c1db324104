/*
 * Loads the active object ids for the schedule instance and turns them into a request parameter
 * map through ZDBMailScheduleTask, using the run details' email criteria. It stores the map and
 * the id list on the run details, then hands them to the email id fetcher set through setNext.
 */
package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Map;

public class ZDBMailSchRunParamMapConstructor implements IZDBMailSchRunParamMapConstructor {

	Long instanceId;
	Boolean isMultiView;
	Long dbId;

	IZDBMailSchRunEmailIdFetcher emailIdFetcher;

	public ZDBMailSchRunParamMapConstructor(Long instanceId, Boolean isMultiView, Long dbId){
		this.instanceId=instanceId;
		this.isMultiView=isMultiView;
		this.dbId=dbId;
	}

	@Override
	public void setNext(IZDBMailSchRunEmailIdFetcher emailIdFetcher){
		this.emailIdFetcher=emailIdFetcher;
	}

	@Override
	public String[] constructParamMap(ZDBMailScheduleRunDetails schRunDetails) throws Exception{
		String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", null, new Object[][]{{"INSTANCE_ID", instanceId}});
		ArrayList objList = SQLQueryAPI.getAsList(schObjsStr, 1, null);
		// The request must be a ZDBRequestInternalThreadImpl for the cast below to succeed, as it
		// is when the account validator rebuilds it.
		Map paramMap = ZDBMailScheduleTask.constructParamMap(instanceId, isMultiView, dbId, objList, schRunDetails.getEmailCriteria());
		((ZDBRequestInternalThreadImpl)schRunDetails.getRequest()).setParameterMap(paramMap);
		schRunDetails.setObjList(objList);
		return emailIdFetcher.fetchEmailIds(schRunDetails);
	}
}
