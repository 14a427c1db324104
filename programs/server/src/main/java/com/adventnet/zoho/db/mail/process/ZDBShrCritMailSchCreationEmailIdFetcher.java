/*
 * Works out which recipients of a schedule instance should get mail. It loads the scheduled and
 * group email ids, lower-cases and de-duplicates them, keeps the active ones and checks the count
 * limit. It then drops untrusted domains and, on on-premise builds, users that are not valid. With
 * several recipients it builds a processor that creates a share-criteria schedule per recipient.
 * With one it limits the request to that recipient's objects. Either processor is chained behind
 * the relative filter assessor, which returns the result.
 */
package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.mail.ZDBMailScheduleUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBShrCritMailSchCreationEmailIdFetcher implements IZDBMailSchRunEmailIdFetcher {

	/**
	 * The logger is named after ZDBMailSchRunEmailIdFetcher, so these records appear under that
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(ZDBMailSchRunEmailIdFetcher.class.getName());
	private Long instanceId;
	private Long dbId;
	private String zaId;

	public ZDBShrCritMailSchCreationEmailIdFetcher(Long instanceId, Long dbId, String zaId) {
		this.instanceId=instanceId;
		this.dbId=dbId;
		this.zaId=zaId;
	}

	IZDBMailSchRelativeFilterAssessor relativeFilterAssessor;

	@Override
	public void setNext(IZDBMailSchRelativeFilterAssessor relativeFilterAssessor) {
		this.relativeFilterAssessor=relativeFilterAssessor;
		
	}

	@Override
	public String[] fetchEmailIds(ZDBMailScheduleRunDetails schRunDetails) throws Exception {
		ZDBRequest req = schRunDetails.getRequest();
		String[] emailIds=null;
		String schMailsStr = SQLQueryAPI.getSQLString("ZDBScheduledAndGrpEmailIds", null, new Object[][]{{"INSTANCE_ID", instanceId}});
		ArrayList<String> mailList = SQLQueryAPI.getAsList(schMailsStr, 1, null);
		// No configured recipients is an error, unlike the empty lists after filtering below,
		// which end quietly.
		if(mailList.size() == 0){
			throw new ZDBException(ZDBExportErrorCodes.NO_MAIL_RECIPIENTS);
		}
		/**
		 * fetching how many recipients are active
		 */
		emailIds = mailList.stream().toArray(String[]::new);
		emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
		emailIds = ZDBMailScheduleUtil.getActiveMailIds(emailIds, zaId, dbId, req, false, ZDBCacheAPI.getDBConfig(dbId, req));
		if(emailIds.length == 0){
			throw new ZDBException(ZDBExportErrorCodes.NO_ACTIVE_MAIL_RECIPIENTS);
		}
		// The limit is checked on the count of active recipients, before untrusted domains are
		// removed.
		ZDBMailScheduleUtil.throwExcepifSchMailIdCountExceeded(emailIds.length, req);	
		
		ArrayList<String> tempMailList = new ArrayList<String>(Arrays.asList(emailIds));
		Iterator <String> iter = tempMailList.iterator();
		// Removing through the iterator avoids a ConcurrentModificationException while filtering
		// the list in place.
		while(iter.hasNext()){
			String emailId = iter.next();
			if(!ZDBSecurityAPI.checkIfTrustedDomainForEmailView(emailId, req)){
				logger.log(Level.INFO, "EMAIL NOT SENT TO : {0} Email Address not in trusted domains list", emailId);
				iter.remove();
			}
		}
		emailIds = tempMailList.toArray(new String[tempMailList.size()]);
		if(ZDBUtil.IS_ONPREMISE_BUILD){
			emailIds = APIFactoryProvider.getZRGeneralUtil().getValidUsers(emailIds);
			if(emailIds.length == 0){
				logger.log(Level.INFO, "ALL THE USERS CONFIGURED ARE EITHER INACTIVE OR NOT ADDED AT ALL");
				return new String[] {"SUCCESS"};
			}
		}
		// Untrusted or invalid recipients end the run with "SUCCESS" instead of an exception, so
		// nothing is mailed and no error is raised.
		if(emailIds.length == 0){
			logger.log(Level.INFO, "ALL THE USERS CONFIGURED ARE UNTRUSTED DOMAIN USERS");
			return new String[] {"SUCCESS"};
		}
		schRunDetails.setEmailIds(emailIds);
		schRunDetails.setRequest(req);
		/**
		 * if no. of active users is more than 1, then one schedule needs to be created for each mail id and add share criteria for each
		 * else do as per normal flow
		 */
		IZDBMailSchRunProcessor runProcessor;
		// Two or more recipients get one schedule each with its own share criteria; a
		// user-triggered run picks a different one-time parameter creator.
		if(emailIds.length>1){
			IZDBMailOneTimeSchParamMapCreator additionalParamMapCreator;
			if(schRunDetails.isUserTriggered()){
				additionalParamMapCreator = new ZDBMailUserTriggeredOneTimeSchParamMapCreator(dbId, schRunDetails.getSchName(), schRunDetails.getZuId());
			}else{
				additionalParamMapCreator = new ZDBMailOneTimeSchParamMapCreator(dbId, schRunDetails.getSchName(), schRunDetails.getZuId());
			}
			runProcessor = new ZDBShrCritMailSchCreator(dbId, schRunDetails.getZuId(), schRunDetails.getSchName(), schRunDetails.isMultiView(), zaId, schRunDetails.getInstanceId(), additionalParamMapCreator);
		}else{
			// Exactly one recipient remains here, since the empty case has already returned.
			String emailId = emailIds[0]; 
			/**
			 * emailid validation to check if there are no objids in the scheduledetails and the mailid has no 
			 * access to selected objid's in the selected Range
			 */
			schRunDetails.setEmailIds(new String[]{emailId});
			// These attributes go on the request that is then passed to the shared-object check
			// for this single recipient.
			schRunDetails.getRequest().setAttribute("EMAILADD", emailId);
			schRunDetails.getRequest().setAttribute("EMAILZAID", zaId == null ? "-1" : zaId);
			ArrayList<Long> objList = schRunDetails.getObjList();
			List<String> unSharedViewNameList = ZDBMailScheduleUtil.throwExcepIfNoObjSharedToEmailId(objList, emailId, zaId, schRunDetails.getRequest(), dbId, schRunDetails.getSchName());
			// Views not shared with the recipient are reported to the account admin, but the run
			// continues with the remaining objects.
			if(unSharedViewNameList.size() > 0){
				Map<String, List<String>> unsharedEmailIdToViewNameMap = new HashMap<String, List<String>>();
				unsharedEmailIdToViewNameMap.put(emailId, unSharedViewNameList);
				ZDBMailScheduleUtil.sendUnsentViewsDetailMailToAccountAdmin(unsharedEmailIdToViewNameMap, dbId, req, schRunDetails.getSchName());
			}
			schRunDetails.setObjList(objList);
			// The parameter map is copied, not edited in place; SELECTOBJID is replaced by the
			// object ids as strings, e.g. objList [101, 202] gives {"101", "202"}.
			Map paramMap = new HashMap<>(req.getParameterMap());
			paramMap.put("SELECTOBJID", (String[])objList.stream().map(e->e.toString()).toArray(String[]::new));
			((ZDBRequestInternalThreadImpl)schRunDetails.getRequest()).setParameterMap(paramMap);
			runProcessor = new ZDBMailSchRunProcessor(schRunDetails.getExportType());
		}

		// The chosen processor must be linked to the assessor before the check, since the assessor
		// passes the run details on to it.
		relativeFilterAssessor.setNext(runProcessor);
		return relativeFilterAssessor.checkSchForRelativeFilters(schRunDetails);
	}	
}
