/*
 * Runs one scheduled system job whose action is picked by the OPERATION value in its task input:
 * publishing an application, installing a copy of one for a user, applying a patch, marking an
 * evaluation period as expired, or making a private clone. execute first flattens the schedule's
 * KEY/VALUE input rows into one map, then passes the needed entries to the application DAO. The
 * install, patch and private-clone branches write their outcome back onto the schedule's task
 * input or installed-app status. Publish and private-clone failures reach the owner through
 * notifyErrortoUser, while a failed install is rescheduled once and then abandoned through
 * giveUpInstall.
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

/**
 * Scheduler task with no per-run fields; each run's state lives in locals of execute, and only the
 * static logger is shared.
 */
public class SyncAppInfoTask extends ZCSystemTask
{
    protected static Logger logger = Logger.getLogger(SyncAppInfoTask.class.getName());
    
    /**
     * Every Throwable is caught inside, so nothing propagates to the scheduler; the finally block
     * runs on every path, including the early return when no install source is found.
     */
    public void execute(SystemScheduler zcSystemSchedule)
    {
    
        logger.log(Level.SEVERE, "OLD_MARKETPLACE SyncAppInfoTask execute");
        ApplicationDao dao = ApplicationDao.getInstance();
        Persistence pers = null;
        // Starts false so that, if reading the input fails, the finally block still removes the
        // stored task input.
        boolean liveRedirection = false;
        // Declared outside the try so the outer catch and the finally block can log and clean up
        // by it; it stays null if getScheduleId throws.
        Long scheduleID = null;
        
        try
        {
            scheduleID = zcSystemSchedule.getScheduleId();
            
            HashMap<String, String> map = new HashMap<String, String>();
            
            // Each row carries one KEY and one VALUE; a repeated KEY keeps the last value read,
            // and every branch below reads only from the map.
            Iterator<Map<String,String>> taskInputIt = zcSystemSchedule.getTaskInput();
            while(taskInputIt.hasNext())
            {
              Map<String, String> inputRow = taskInputIt.next();
              String varName = inputRow.get("KEY");
              String varValue = inputRow.get("VALUE");
              map.put(varName, varValue);
            }
            String operation = map.get("OPERATION");
            logger.info("Operation :: " + operation);
            // parseBoolean gives false for a missing entry, so an absent LIVEREDIRECTION means
            // normal cleanup and normal rescheduling.
            liveRedirection = Boolean.parseBoolean(map.get("LIVEREDIRECTION"));
            // A missing or unrecognised operation runs no branch; only the finally cleanup
            // happens.
            if(operation != null)
            {
                    if(operation.equals("PUBLISH_APP"))
                    {
                        String ownerzuidStr = (map.get("OWNERNAME"));
                        // new Float throws for a missing or malformed VERSION, and that error
                        // reaches only the outer catch, which logs the schedule id.
                        ApplicationInfo appinfo = dao.getAppInfoFromDB(ownerzuidStr, (map.get("CALLBACKURL")), new Float((map.get("VERSION"))), true);
                        pers = AppCreatorUtil.getPersistence(ownerzuidStr);
                        // Criteria for this app's PUBLISHTOCLIENT property row, combining an
                        // APP_ID condition with a PROP_NAME condition; it is built before the try
                        // so the success and failure paths delete the same row.
                        Criteria criteria = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), new Long(appinfo.getAppId()), 0);
                        criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "PUBLISHTOCLIENT", 0));
                        try
                        {
                            if(map.containsKey("ISORG"))
                            {
                                appinfo.setIsOrg(true);
                            }

                            // The owner zuid is swapped for the value getOrigUserId returns before
                            // the app is cloned.
                            Long origZuid = appinfo.getOrigUserId(appinfo.getOwnerzuid());
                            appinfo.setOwnerzuid(origZuid);

                            logger.info(">>>>>>>>>> Publishing "+ownerzuidStr+"'s - "+(map.get("CALLBACKURL"))+" -  Application Info "+appinfo);
                            appinfo.setPrivatePublish(Boolean.parseBoolean(map.get("PRIVATE_PUBLISH")));
                            dao.cloneAndCreateApp(appinfo, map.get("USERNAME"), map.get("TICKET"), true);
                            logger.info(">>>>>>>>>> Application successfully published :: "+ownerzuidStr+"'s - "+(map.get("CALLBACKURL"))+" -  Application Info "+appinfo);

                            // The property row is deleted only after cloneAndCreateApp has
                            // returned without error.
                            pers.delete(criteria);
                        }
                        catch(Throwable e)
                        {
                            // On failure both the property row and the APPLICATION_INFO row for
                            // this app id are deleted, the owner is told with isProduction false,
                            // and the error is rethrown wrapped so the outer catch logs it.
                            pers.delete(criteria);
                            Criteria crit= new Criteria(new Column("APPLICATION_INFO", "APP_ID"), new Long(appinfo.getAppId()), 0);
                            pers.delete(crit);
                            notifyErrortoUser(e, ownerzuidStr, appinfo.getAppName(), map.get("TICKET"), false);
                            throw new Exception(e);
                        }
                    }
                    else if(operation.equals("INSTALL_APP"))
                    {
                        logger.log(Level.SEVERE, "OLD_MARKETPLACE INSTALL_APP check");
                        boolean isAppInstalled = true;
                        // The loaded record is the install source; when it is null the branch
                        // records a failed install with an empty URL and returns.
                        ApplicationInfo origInfo =  dao.getAppInfoFromDB((map.get("OWNERNAME")), (map.get("CALLBACKURL")),true);
                        if(origInfo!=null)
                        {
                            logger.info("origInfoDetails :::: "+dao.getInfoDetails(origInfo));
                        }
                        else
                        {
                            logger.info("origInfo >>>>> null");
                            dao.updateInstalledAppStatus(scheduleID,"",origInfo,false);
                            return;
                        }

                        // info starts as the same object as origInfo, so the source's own WITHDATA
                        // flag is saved here to be put back before the status is stored.
                        boolean origInfo_withData = origInfo.isWithData();
                        ApplicationInfo info = origInfo;
                        // Boolean.valueOf gives false for a missing WITHDATA entry.
                        info.setWithData(Boolean.valueOf(map.get("WITHDATA")));
                        
                        String gappDomain = map.get("GAPP_DOMAIN");
                        if(gappDomain != null) {
                        	info.setGAppDomain(gappDomain);
                        }
                        
                        if(map.containsKey("ISORG"))
                        {
                            info.setIsOrg(true);
                        }

                        // IS_RESCHEDULED true marks a second attempt; a missing entry means first
                        // attempt.
                        boolean isResceduled = map.get("IS_RESCHEDULED") == null ? false:Boolean.valueOf(map.get("IS_RESCHEDULED")).booleanValue();
                        String intranetAppurl = null;
                        try
                        {
                            logger.info(">>>>>>>>>> Installing "+(map.get("OWNERNAME"))+"'s - "+(map.get("CALLBACKURL"))+" -  to - "+(map.get("USERNAME")));
                            // info is replaced by the object cloneAndCreateApp returns, and all
                            // later steps use that installed copy.
                            info = dao.cloneAndCreateApp(info, map.get("USERNAME"), map.get("TICKET"), false);


                            // Log the application details
                            try{
                              
                              // Errors from this logging, the property update and the ownership
                              // steps are caught below and only logged, so they never count as a
                              // failed install.
                              logger.log(Level.INFO, "[APPGALLERY_INSTALLATION] Application_Details :: Link_Name : {0,e} Login Zuid : {1} App Id : {2} User Mail Id : {3,e} Web App Id : {4} Owner Scope : {5}", new Object[]{info.getCreatorAppName(), info.getLoginZuid(), info.getAppId(), info.getUsermailID(), info.getWebAppId(), info.getOwnerzuid()});
                              
                              boolean isCreator5App = map.containsKey("ISCREATOR5APP") ? Boolean.valueOf(map.get("ISCREATOR5APP")) : false;
                              if(isCreator5App) {
                                // The ISCREATOR5APP flag is stored as an app property only when it
                                // parses as true.
                                ApplicationProperties.addOrUpdateAppProperty(info.getOwnerzuid(), info.getWebAppId(), 520, String.valueOf(isCreator5App));
                              }
                            
                              String scopeId = info.getOwnerzuid().toString();
                              String  loginUserZuid = map.get("LOGIN_USER_ZUID");
                              Long applicationId = info.getWebAppId();          
                              logger.log(Level.INFO, "[APPGALLERY_INSTALLATION_CHECK] scopeId - " + scopeId +" Zuid - " + loginUserZuid + " applicationId - " + applicationId );
                                
                              // Without LOGIN_USER_ZUID the ownership steps are skipped; with it,
                              // the user's USER_ID is read from MyUsers in the installed app's
                              // owner scope and made both org app owner and app admin.
                              if(loginUserZuid != null)
                              {
                                Criteria crit = new Criteria(new Column("MyUsers","ZUID"), loginUserZuid, 0); 
                                Row row = AppCreatorUtil.getPersistence(scopeId).get("MyUsers", crit).getRow("MyUsers");
                                Long userId = (Long)row.get("USER_ID");
                                OrgUtil.addOrUpdateOrgAppOwner(applicationId, userId, scopeId);
                                OrgUtil.changeAppAdmin(applicationId, userId);
                              } 
                            }
                            catch(Exception ex)
                            {
                              logger.log(Level.SEVERE, "[APPGALLERY_INSTALLATION] Exception in adding Permission Model Property for the User ::: (Scope ID ) : " + info.getOwnerzuid() + " App_Id : "+ info.getWebAppId() , ex);
                            }
                              
                            logger.info(">>>>>>>>>> Application successfully installed :: "+(map.get("OWNERNAME"))+"'s - "+(map.get("CALLBACKURL"))+" -  to - "+(map.get("USERNAME")));
                            if(info!=null){
                                logger.info("infoDetails >>>>>>> "+dao.getInfoDetails(info));
                            }
                            else
                            {
                                logger.info("infoDetails >>>>> null");
                            }

                            // isResceduled is reset so that a retried run which now succeeds still
                            // reaches the status update below.
                            dao.handleSpecialApplications(map,info);
                            isResceduled = false;
                        }
                        catch(Throwable e)
                        {
                            // A failure on an already rescheduled run is final: the install is
                            // given up and no further retry is made.
                            if(isResceduled)
                            {
                                isResceduled = false;
                                isAppInstalled = false;
                                giveUpInstall(info, map);
                                logger.info("Error while installing app");
                            }
                            else
                            {
                                logger.info("Rescheduling the installAppTask :: ownername "+info.getOwnername()+" :: callbackUrl :: "+info.getCallbackUrl()+" :: username :: "+map.get("USERNAME"));

                                try
                                {
                                    // The new schedule's input is marked as a retry, so its own
                                    // failure gives up. Example: a failure at time T schedules the
                                    // retry for T + 90000 ms, ninety seconds later.
                                    map.put("IS_RESCHEDULED", "true");
                                    String schedulename = "AppSyncSchedule_" + System.currentTimeMillis();
                                    Long execTime = System.currentTimeMillis() + 90000;
                                    // With live redirection no new schedule is created, yet
                                    // NEW_CALLBACKURL is still recorded and isResceduled is still
                                    // set, so the status update below is skipped.
                                    if(!liveRedirection)
                                    {
                                        Util.scheduleTask(schedulename, "SyncAppInfo", map, execTime);
                                    }
                                    dao.updateDefaultTaskInput(scheduleID,"NEW_CALLBACKURL",info.getCallbackUrl());
                                    isResceduled = true;
                                }
                                catch(Throwable rse)
                                {
                                    // No retry was scheduled, so the install is given up as on a
                                    // second failure.
                                    logger.log(Level.SEVERE, "Problem while re scheduling... ", rse);
                                    isAppInstalled = false;
                                    giveUpInstall(info, map);
                                }
                            }
                            // Only a scheduled retry rethrows, so the status update after the try
                            // runs when the install succeeded or was given up. The outer catch
                            // only logs the wrapped error.
                            if(isAppInstalled)
                            {
                                throw new RuntimeException(e);
                            }
                        }
                        // The status is stored only when no retry is pending; a given-up install
                        // stores false with info's callback URL, which giveUpInstall has set to
                        // "".
                        if(!isResceduled)
                        {
                            if(isAppInstalled)
                            {
                                // Restoring the saved flag matters because info and origInfo began
                                // as the same object and WITHDATA was overwritten from the input.
                                origInfo.setWithData(origInfo_withData);
                            }
                            if(intranetAppurl!= null)
                            {
                                dao.updateInstalledAppStatus(scheduleID,intranetAppurl,origInfo,isAppInstalled);
                            }
                            else
                            {
                                dao.updateInstalledAppStatus(scheduleID,info.getCallbackUrl(),origInfo,isAppInstalled);
                            }
                        }
                    }
                    else if(operation.equals("APPLY_PATCH"))
                    {
                        // These values are parsed outside the inner try, so a missing or
                        // non-numeric entry skips the STATUS update and is only logged by the
                        // outer catch.
                        Long userzuid  = new Long((map.get("USERNAME")));
                        Long appId  = new Long((map.get("APP_ID")));
                        int type  = new Integer((map.get("TYPE")));
                        // Stays "" when the patch step throws, so the stored STATUS is "true",
                        // "false" or "".
                        String status = "";
                        try
                        {
                            Patch patch = Patch.getInstance();
                            boolean result = false;
                            // TYPE 0 copies the patch data, and TYPE 2 applies it to production
                            // and deletes the app's patchTaskID property. Any other type does
                            // nothing and reports "false".
                            if( type == Patch.COPY_APP_DATA) // Apply
                            {
                                result = patch.copyData(userzuid,appId);
                            }
                            else if( type == Patch.PRODUCTION_APP)
                            {
                                result = patch.applyToProduction(userzuid,appId);
                                Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appId, 0);
                                cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "patchTaskID", 0));
                                AppCreatorUtil.getPersistence(""+userzuid).delete(cr);
                            }
                            status = String.valueOf(result);
                        }
                        catch(Throwable e)
                        {
                            logger.info("Problem while applying patch to "+userzuid+"'s "+appId);
                        }
                        // Runs on success and on a caught patch failure alike.
                        dao.updateDefaultTaskInput(scheduleID,"STATUS",status);
                    }
                    else if(operation.equals("APP_EVAL_PERIOD_EXPIRE_TASK"))
                    {
                        logger.log(Level.SEVERE, "OLD_MARKETPLACE APP_EVAL_PERIOD_EXPIRE_TASK check");
                        try
                        {
                            // Any failure here, including unparsable USER_WEB_APP_ID or VERSION,
                            // is only logged; no status is written back for this operation.
                            dao.setAppEvalulationPeriodExpired(map.get("USERNAME"), new Long(map.get("USER_WEB_APP_ID")), map.get("OWNERNAME"), map.get("CALLBACKURL"), new Float(map.get("VERSION")), map.get("TICKET"));
                        }
                        catch(Throwable e)
                        {
                            logger.info("Problem while updating app evalulation period expired status "+map.get("USERNAME")+"'s "+map.get("USER_WEB_APP_ID"));
                        }
                    }
                    else if(operation.equals("PRIVATE_CLONE_APP"))
                    {
                        String ownerzuidStr = (map.get("OWNERNAME"));
                        // The source record is loaded before the try, so a lookup failure skips
                        // the user notice and only reaches the outer catch.
                        ApplicationInfo appinfo = dao.getAppInfoFromDB(ownerzuidStr, (map.get("CALLBACKURL")),null, new Float((map.get("VERSION"))), false, false, false, false, true, 2);
                        try
                        {

                            logger.info(">>>>>>>>>> Private Cloning "+ownerzuidStr+"'s - "+(map.get("CALLBACKURL"))+" -  Application Info "+appinfo);
                            AppPublish.getInstance().privateCloneApp(appinfo, new Long(map.get("USERNAME")),map.get("TICKET"));
                            logger.info(">>>>>>>>>> Application successfully cloned (privately) :: "+ownerzuidStr+"'s - "+(map.get("CALLBACKURL"))+" -  Application Info "+appinfo);
                            // STATUS "1" marks success; the failure path sets it to null after
                            // notifying the owner with isProduction true.
                            dao.updateDefaultTaskInput(scheduleID,"STATUS","1");
                        }
                        catch(Throwable e)
                        {
                            notifyErrortoUser(e, ownerzuidStr, appinfo.getAppName(), map.get("TICKET"), true);
                            dao.updateDefaultTaskInput(scheduleID,"STATUS",null);
                        }
                    }
            }
        }
        catch (Throwable e)
        {
            // Only the schedule id is logged; the caught Throwable itself is not recorded.
            logger.info("Problem while executing the task "+scheduleID);
        }
        finally
        {
            try{
                // Under live redirection the stored input is kept; otherwise it is removed, and a
                // removal failure is only logged.
                if(!liveRedirection)
                {
                    dao.removeDefaultTaskInput(scheduleID);
                }
            }
            catch(Throwable e)
            {
                logger.info("Problem while removing the task input "+scheduleID);
            }
        }
    }

    /**
     * Gives an install up: the callback URL is cleared and the user is told by a message.
     */
    private void giveUpInstall(ApplicationInfo info, Map<String, String> map)
    {
        // The cleared URL is what execute later stores through updateInstalledAppStatus for a
        // given-up install.
        info.setCallbackUrl("");
        String subject = "Problem while installing Application "+info.getAppName()+".";
        String message = subject+"<br><br>"+"Please try after some time.";
        
        try
        {
            // The in-app message is addressed by the TICKET and USERNAME entries; if sending fails
            // the error is logged and the caller carries on.
            Util.addMessage(map.get("TICKET"), null, map.get("USERNAME"), subject, message);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE, "Exception", exp);
        }
    }

    /**
     * Builds two texts in parallel: an HTML message with br breaks for the in-app notice and a
     * plain-text mail body with newlines. Each notice is sent in its own try, so one failing does
     * not stop the other.
     */
    private void notifyErrortoUser(Throwable e, String userZuidStr, String appName, String ticket, boolean isProduction)
    {
        logger.log(Level.SEVERE, "OLD_MARKETPLACE SyncAppInfoTask notifyErrortoUser");
        // The zuid string must be numeric; otherwise NumberFormatException escapes before any
        // notice is built or sent.
        Long userZuid = Long.parseLong(userZuidStr);
        String userDispName = Util.getScreenName(userZuid);
        StringBuffer mailContent = new StringBuffer();
        mailContent.append("Dear " + userDispName + ", \n\n");
        if(isProduction)
        {
            mailContent.append("There is some problem while creating production version.\n\n");
        }
        else
        {
            mailContent.append("There is some problem while publishing your application " + appName + ".\n\n");
        }
        // Subject and opening line depend on isProduction: production-version wording for a
        // private clone, publishing wording otherwise.
        String subject = "Problem while publishing Application "+appName+".";
        if(isProduction)
        {
            subject = "Problem while creating production version for ["+appName+"]";
        }
        String message = subject+"<br><br>";
        // Only the listed parser, token, generation, criteria, component, populate and WEL errors
        // have their message shown as the reason; any other error gets just the support contact
        // line.
        if(e instanceof ParseException || e instanceof com.adventnet.appcreator.parser.page.ParseException
                || e instanceof com.adventnet.appcreator.parser.form.ParseException || e instanceof com.adventnet.appcreator.parser.expression.ParseException
                || e instanceof com.adventnet.appcreator.parser.application.ParseException || e instanceof GenerationException || e instanceof CriteriaException
                || e instanceof ComponentException || e instanceof PopulateException || e instanceof WELParserException
                || e instanceof AppCreatorParserException || e instanceof TokenMgrError
                || e instanceof com.adventnet.appcreator.parser.page.TokenMgrError
                || e instanceof com.adventnet.appcreator.parser.form.TokenMgrError
                || e instanceof com.adventnet.appcreator.parser.expression.TokenMgrError
                || e instanceof com.adventnet.appcreator.parser.application.TokenMgrError)
        {
            message = message+"Reason: "+e.getMessage()+"<br><br>";
            mailContent.append("Reason: "+e.getMessage()+".\n\n");

        }
        message = message+"Please contact "+DataModelConstants.SUPPORT_EMAILID+" for more details.";
        mailContent.append("Please contact "+DataModelConstants.SUPPORT_EMAILID+" for more details.\n\n");

        try
        {
            // The in-app notice is addressed by ticket and the user's display name rather than the
            // numeric zuid.
            Util.addMessage(ticket, null, userDispName, subject, message);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE, "Exception", exp);
        }

        try
        {
            String userEmailId = AppCreatorUtil.getEmailFromZuid(userZuid);
            // Mail goes out only when an address is found for the zuid; the sign-off lines are
            // appended to the mail body alone, never to the in-app message.
            if(userEmailId != null)
            {
                mailContent.append("Thanks, \n");
                mailContent.append("Zoho Creator \n\n");
                SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY, userEmailId, subject, mailContent.toString(), "TEXT", "Notification", null, "", "", false);
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE, "Exception", exp);
        }

    }
}
