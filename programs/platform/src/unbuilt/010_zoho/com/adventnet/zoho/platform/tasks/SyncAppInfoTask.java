/*
 * Runs a scheduled system job that reads the schedule's key/value input rows into one map and
 * dispatches on its OPERATION entry to publish, install, patch, expire an evaluation period for,
 * or privately clone an application. Every branch takes its parameters from that map and reports
 * back either by writing into the schedule's default task input or through the install status
 * update. Publish and private-clone failures go to notifyErrortoUser, which posts a message and
 * emails the owner. A failed install is retried once, about 90 seconds later, with IS_RESCHEDULED
 * set so a second failure ends the retries. Unless LIVEREDIRECTION is true, the task input is
 * removed after every run.
 */
package com.adventnet.zoho.platform.tasks;

import com.adventnet.appcreator.alias.CriteriaException;
import com.adventnet.appcreator.components.ComponentException;
import com.adventnet.appcreator.gensrc.GenerationException;
import com.adventnet.appcreator.parser.AppCreatorParserException;
import com.adventnet.appcreator.parser.view.ParseException;
import com.adventnet.appcreator.parser.view.TokenMgrError;
import com.adventnet.appcreator.populate.PopulateException;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.ApplicationProperties;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.appcreator.wel.util.WELParserException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.dao.AppPublish;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.dao.Patch;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.scheduler.system.SystemScheduler;
import com.zoho.creator.task.ZCSystemTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncAppInfoTask extends ZCSystemTask{

	protected static Logger logger = Logger.getLogger(SyncAppInfoTask.class.getName()); 

	/**
	 * No exception leaves this method: the outer catch takes any Throwable, including those
	 * rethrown by the branches, and only logs it.
	 */
	@Override
	public void execute(SystemScheduler zcSystemSchedule){
		ApplicationDao dao = ApplicationDao.getInstance();
		Persistence pers =null;
		// Declared outside the try so the finally block can decide whether to keep the task input,
		// even when parsing fails.
		boolean liveRedirection = false;
		// Stays null if getScheduleId throws, in which case the log and removal in the finally
		// block get null.
		Long scheduleID = null;
		try{
			scheduleID = zcSystemSchedule.getScheduleId();
			HashMap<String,String> map = new HashMap<String,String>();
			Iterator<Map<String, String>> taskInputIt = zcSystemSchedule.getTaskInput();
			while(taskInputIt.hasNext()){
				Map<String,String> inputRow = taskInputIt.next();
				String varName = inputRow.get("KEY");
				String varValue = inputRow.get("VALUE");
				// A repeated KEY overwrites the earlier value, so the last row wins.
				map.put(varName, varValue);
			}

			String operation = map.get("OPERATION");
			logger.info("Operation :: "+operation);
			// parseBoolean gives false for a missing entry or any text other than "true" in any
			// case.
			liveRedirection = Boolean.parseBoolean(map.get("LIVEREDIRECTION"));
			// A missing or unknown operation does nothing here; the finally block still runs.
			if(operation != null){
				if(operation.equals("PUBLISH_APP")){
					String ownerzuidStr = map.get("OWNERNAME");
					// A missing or non-numeric VERSION throws here, before the inner try, so none
					// of the cleanup below runs.
					ApplicationInfo appinfo = dao.getAppInfoFromDB(ownerzuidStr, map.get("CALLBACKURL"), new Float(map.get("VERSION")), true);
					pers = AppCreatorUtil.getPersistence(ownerzuidStr);
					// Built before the try so that both the success and the failure path delete
					// the same PUBLISHTOCLIENT property row of this app.
					Criteria criteria = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"),appinfo.getAppId(),0);
					criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"),"PUBLISHTOCLIENT",0));
					try{    
						if(map.containsKey("ISORG")) {
							appinfo.setIsOrg(true);
						}
						//Get Original zuid set it back to publish App Info
						Long origZuid =  appinfo.getOrigUserId(appinfo.getOwnerzuid());
						// The owner id on appinfo is replaced with the value from getOrigUserId
						// before cloning.
						appinfo.setOwnerzuid(origZuid);
						logger.info(">>>>>>>>>> Publishing "+ownerzuidStr+"'s - "+map.get("CALLBACKURL")+" -  Application Info "+appinfo);
						appinfo.setPrivatePublish(Boolean.parseBoolean(map.get("PRIVATE_PUBLISH")));
						dao.cloneAndCreateApp(appinfo, map.get("USERNAME"), map.get("TICKET"), true);
						logger.info(">>>>>>>>>> Application successfully published :: "+ownerzuidStr+"'s - "+map.get("CALLBACKURL")+" -  Application Info "+appinfo);
						pers.delete(criteria);
					}catch (Throwable e) {
						pers.delete(criteria);//If Exception occurs while cloning, remove the PUBLISHTOCLIENT props
						//If exception occurs while cloning, remove Application_Info
						Criteria crit = new Criteria(new Column("APPLICATION_INFO","APP_ID"),appinfo.getAppId(),0);
						// Besides the property row, a failed clone also deletes the
						// APPLICATION_INFO row for this app id, then the user is notified and the
						// error is rethrown to the outer catch.
						pers.delete(crit);
						notifyErrortoUser(e, ownerzuidStr, appinfo.getAppName(), map.get("TICKET"), false);
						throw new Exception(e);
					}
				}else if(operation.equals("INSTALL_APP")){
					logger.log(Level.SEVERE,"OLD_MARKETPLACE INSTALL_APP check");
					ApplicationInfo origInfo = dao.getAppInfoFromDB(map.get("OWNERNAME"), map.get("CALLBACKURL"),true);
					if(origInfo != null){
						logger.info("origInfoDetails :::: "+dao.getInfoDetails(origInfo));
					}else{
						logger.info("origInfo >>>>> null");
						// With no source app, the status is recorded as not installed with an
						// empty URL; the return still passes through the finally block.
						dao.updateInstalledAppStatus(scheduleID,"",origInfo,false);
						return;
					}
					boolean origInfo_withData = origInfo.isWithData();
					// info is the same object as origInfo, so setting WITHDATA below also changes
					// origInfo; that is why its earlier value is saved above and restored at the
					// end.
					ApplicationInfo info = origInfo;
					// A missing WITHDATA gives false, since new Boolean(null) is false.
					info.setWithData(new Boolean(map.get("WITHDATA")).booleanValue());
					String gappDomain = map.get("GAPP_DOMAIN");

					if(gappDomain != null){
						info.setGAppDomain(gappDomain);
					}

					if(map.containsKey("ISORG"))
					{
						info.setIsOrg(true);
					}
					boolean isAppInstalled = true;
					// Absent IS_RESCHEDULED means this is the first attempt.
					boolean isResceduled = map.get("IS_RESCHEDULED") == null ? false : new Boolean(map.get("IS_RESCHEDULED")).booleanValue();
					String intranetAppurl = null;
					try{
						logger.info(">>>>>>>>>> Installing "+map.get("OWNERNAME")+"'s - "+map.get("CALLBACKURL")+" -  to - "+map.get("USERNAME"));
						info = dao.cloneAndCreateApp(info, map.get("USERNAME"), map.get("TICKET"), false);
						// Errors while setting properties, owner or admin are only logged and do
						// not count as a failed install.
						try{
							logger.log(Level.INFO,"[APPGALLERY_INSTALLATION] Application_Details :: Link_Name : {0,e} Login Zuid : {1} App Id : {2} User Mail Id : {3,e} Web App Id : {4} Owner Scope : {5}",new Object[]{info.getCreatorAppName(),info.getLoginZuid(),info.getAppId(),info.getUsermailID(),info.getWebAppId(),info.getOwnerzuid()});

							// The property is written only when ISCREATOR5APP is present and
							// parses as true.
							boolean isCreator5App=map.containsKey("ISCREATOR5APP")?Boolean.valueOf(map.get("ISCREATOR5APP")):false;
							if(isCreator5App)
							{
								ApplicationProperties.addOrUpdateAppProperty(info.getOwnerzuid(),info.getWebAppId(),520,String.valueOf(isCreator5App));
							}

							/* Make the login user the owner and admin of the installed app */
							String scopeId = info.getOwnerzuid().toString();
							String loginUserZuid = map.get("LOGIN_USER_ZUID");
							Long applicationId = info.getWebAppId();
							logger.log(Level.INFO,"[APPGALLERY_INSTALLATION_CHECK] scopeId - "+scopeId+" Zuid - "+loginUserZuid+ " applicationId - "+applicationId);
							// The login user's USER_ID is looked up in the installed app's scope,
							// then made the org app owner and the app admin.
							if(loginUserZuid != null)
							{
								Criteria crit = new Criteria(new Column("MyUsers","ZUID"),loginUserZuid,0);
								Row row = AppCreatorUtil.getPersistence(scopeId).get("MyUsers",crit).getRow("MyUsers");
								Long userId = (Long) row.get("USER_ID");
								OrgUtil.addOrUpdateOrgAppOwner(applicationId,userId,scopeId);
								OrgUtil.changeAppAdmin(applicationId,userId);
							}

						}catch (Exception ex) {
							logger.log(Level.SEVERE,"[APPGALLERY_INSTALLATION] Exception in adding Permission Model Property for the User ::: (Scope ID ) : "+info.getOwnerzuid()+" App_Id : "+info.getWebAppId(),ex);
						}

						logger.info(">>>>>>>>>> Application successfully installed :: "+map.get("OWNERNAME")+"'s - "+map.get("CALLBACKURL")+" -  to - "+map.get("USERNAME"));
						if(info != null){
							logger.info("infoDetails >>>>>>> "+dao.getInfoDetails(info));
						}else{
							logger.info("infoDetails >>>>> null");
						}
						dao.handleSpecialApplications(map, info);
						// Clearing the flag on success lets the status update after the try run.
						isResceduled = false;
					}catch (Throwable e) {
						// Second failure: the callback URL is blanked, the install is marked
						// failed and the user gets a message; nothing is rethrown, so the status
						// update records the failure.
						if(isResceduled){
							isResceduled = false;
							info.setCallbackUrl("");
							isAppInstalled = false;
							String subject = "Problem while installing Application "+info.getAppName()+".";
							String message = subject + "<br><br>Please try after some time.";
							try {
								Util.addMessage(map.get("TICKET"), null, map.get("USERNAME"), subject, message);
							} 
							catch(Exception exp){
								logger.log(Level.SEVERE, "Exception", exp);
							}      
							logger.info("Error while installing app");
						}
						else{
							// First failure: the same map, now with IS_RESCHEDULED true, is
							// scheduled as a new SyncAppInfo task, and NEW_CALLBACKURL is stored
							// for this schedule.
							logger.info("Rescheduling the installAppTask :: ownername "+info.getOwnername()+" :: callbackUrl :: "+info.getCallbackUrl()+" :: username :: "+map.get("USERNAME"));
							try{
								map.put("IS_RESCHEDULED", "true");
								String schedulename = "AppSyncSchedule_"+System.currentTimeMillis();
								// For example, a failure at time T schedules the retry at T +
								// 90000 ms.
								Long execTime  =  System.currentTimeMillis()+(90*1000);//90 sec
								if(!liveRedirection){
									// Under live redirection no new task is scheduled, though the
									// flag and NEW_CALLBACKURL are still set.
									Util.scheduleTask(schedulename, "SyncAppInfo", map, execTime);
								}
								dao.updateDefaultTaskInput(scheduleID,"NEW_CALLBACKURL" , info.getCallbackUrl());
								// If scheduling throws, this line is skipped, but the rethrow
								// below still skips the status update.
								isResceduled = true;
							}catch (Throwable rse) {
								logger.info("Problem while re scheduling... ");
							}
						}
						// Only the reschedule branch rethrows, so the status update after the try runs
						// when the install succeeded or when the retry gave up.
						if(isAppInstalled){
							throw new RuntimeException(e);
						}
					}
					// Reached only after a successful install or a failed retry.
					if(!isResceduled){
						if(isAppInstalled){
							// Restores the WITHDATA value that origInfo held before this task
							// changed it.
							origInfo.setWithData(origInfo_withData);
						}
						if(intranetAppurl != null){
							dao.updateInstalledAppStatus(scheduleID,intranetAppurl,origInfo,isAppInstalled);
						}
						else{
							dao.updateInstalledAppStatus(scheduleID,info.getCallbackUrl(),origInfo,isAppInstalled);
						}
					}
				}else if(operation.equals("APPLY_PATCH")){
					// USERNAME here is parsed as a numeric zuid; bad input throws before the inner
					// try, so no STATUS is written.
					Long userzuid = new Long(map.get("USERNAME"));
					Long appId = new Long(map.get("APP_ID"));
					int type = (new Integer(map.get("TYPE"))).intValue();
					// Stays empty if the patch throws; a TYPE matching neither constant leaves
					// result false and gives "false".
					String status = "";
					try{
						Patch patch = Patch.getInstance();
						boolean result = false;
						if(type == Patch.COPY_APP_DATA){
							result = patch.copyData(userzuid, appId);
						}
						else if(type == Patch.PRODUCTION_APP){
							result = patch.applyToProduction(userzuid, appId);
							// After a production patch, the app's patchTaskID property is deleted
							// whatever the result.
							Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"),appId,0);
							cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"),"patchTaskID",0));
							AppCreatorUtil.getPersistence(""+userzuid).delete(cr);
						}
						status = String.valueOf(result);
					}catch (Throwable e) {
						logger.info("Problem while applying patch to "+userzuid+"'s "+appId);
					}
					dao.updateDefaultTaskInput(scheduleID,"STATUS" , status);
				}
				else if(operation.equals("APP_EVAL_PERIOD_EXPIRE_TASK")){
					logger.log(Level.SEVERE,"OLD_MARKETPLACE APP_EVAL_PERIOD_EXPIRE_TASK check");
					try{
						// Failures are only logged and write no status.
						dao.setAppEvalulationPeriodExpired(map.get("USERNAME"), new Long(map.get("USER_WEB_APP_ID")), map.get("OWNERNAME"), map.get("CALLBACKURL"), new Float(map.get("VERSION")), map.get("TICKET"));
					}catch (Throwable e) {
						logger.info("Problem while updating app evalulation period expired status "+map.get("USERNAME")+"'s "+map.get("USER_WEB_APP_ID"));
					}
				}
				else if(operation.equals("PRIVATE_CLONE_APP")){
					String ownerzuidStr = map.get("OWNERNAME");
					ApplicationInfo appinfo = dao.getAppInfoFromDB(ownerzuidStr, map.get("CALLBACKURL"), null, new Float(map.get("VERSION")), false, false, false, false, true, 2);
					try{
						logger.info(">>>>>>>>>> Private Cloning "+ownerzuidStr+"'s - "+map.get("CALLBACKURL")+" -  Application Info "+appinfo);
						AppPublish.getInstance().privateCloneApp(appinfo, new Long(map.get("USERNAME")), map.get("TICKET"));
						logger.info(">>>>>>>>>> Application successfully cloned (privately) :: "+ownerzuidStr+"'s - "+map.get("CALLBACKURL")+" -  Application Info "+appinfo);
						// STATUS "1" marks success; a failure stores null instead.
						dao.updateDefaultTaskInput(scheduleID,"STATUS" , "1");
					}catch (Throwable e) {
						// Passing true selects the production-version wording in the notice.
						notifyErrortoUser(e, ownerzuidStr, appinfo.getAppName(), map.get("TICKET"), true);
						dao.updateDefaultTaskInput(scheduleID,"STATUS" , null);
					}
				}
			}
		}catch (Throwable e) {
			logger.info("Problem while executing the task "+scheduleID);
		}finally{
			try{
				// Removal happens after every run, including the early return in INSTALL_APP,
				// unless live redirection is on.
				if(!liveRedirection){
					dao.removeDefaultTaskInput(scheduleID);
				}
			}catch (Throwable e) {
				logger.info("Problem while removing the task input "+scheduleID);
			}
		}
	}

	/**
	 * Builds two texts from the same parts: an HTML message with <br> breaks for Util.addMessage
	 * and a plain-text mail body. A non-numeric userZuidStr throws NumberFormatException back into
	 * the caller's catch block before anything is sent.
	 */
	private void notifyErrortoUser(Throwable e,String userZuidStr,String appName,String ticket,boolean isProduction) {
		Long userZuid = Long.parseLong(userZuidStr);
		String userDispName = Util.getScreenName(userZuid);
		StringBuffer mailContent = new StringBuffer();
		mailContent.append("Dear "+userDispName+", \n\n");
		if(isProduction){
			mailContent.append("There is some problem while creating production version.\n\n");
		}
		else{
			mailContent.append("There is some problem while publishing your application "+appName+".\n\n");
		}
		String subject = "Problem while publishing Application "+appName+".";
		// For production failures this subject replaces the publishing one, and the HTML message
		// is built from it.
		if(isProduction){
			subject = "Problem while creating production version for ["+appName+"]";
		}
		String message = subject+"<br><br>";
		// Only these parser, generation, criteria, component, populate and token errors add
		// e.getMessage() as a reason; any other error gets the generic text.
		if(e instanceof ParseException || e instanceof com.adventnet.appcreator.parser.page.ParseException || e instanceof com.adventnet.appcreator.parser.form.ParseException || e instanceof com.adventnet.appcreator.parser.expression.ParseException || e instanceof com.adventnet.appcreator.parser.application.ParseException|| e instanceof GenerationException || e instanceof CriteriaException || e instanceof ComponentException|| e instanceof PopulateException || e instanceof WELParserException|| e instanceof AppCreatorParserException || e instanceof TokenMgrError || e instanceof com.adventnet.appcreator.parser.page.TokenMgrError || e instanceof com.adventnet.appcreator.parser.form.TokenMgrError || e instanceof com.adventnet.appcreator.parser.expression.TokenMgrError || e instanceof com.adventnet.appcreator.parser.application.TokenMgrError){
		    message = message + "Reason: "+e.getMessage()+"<br><br>";
		    mailContent.append("Reason: "+e.getMessage()+".\n\n");
		}
		message = message +"Please contact "+DataModelConstants.SUPPORT_EMAILID+" for more details.";
		mailContent.append("Please contact "+DataModelConstants.SUPPORT_EMAILID+" for more details.\n\n");
		try {
			// A failure to post the message is logged and does not stop the email.
			Util.addMessage(ticket, null, userDispName, subject, message);
		} catch(Exception exp){
			logger.log(Level.SEVERE, "Exception", exp);
		}      

		try {
			String userEmailId = AppCreatorUtil.getEmailFromZuid(userZuid);
			// The sign-off is added and the mail sent only when an address is found for the zuid.
			if(userEmailId!=null){
				mailContent.append("Thanks, \n");
				mailContent.append("Zoho Creator \n\n");
				SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY,userEmailId,subject,mailContent.toString(),"TEXT","Notification",null,"","",false);
			}
		} catch(Exception exp){
			logger.log(Level.SEVERE, "Exception", exp);
		}
	}
}
