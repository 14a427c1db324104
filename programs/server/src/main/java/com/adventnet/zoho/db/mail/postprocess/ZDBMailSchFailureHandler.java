/*
 * Sends the failure mails for one failed schedule run, using the database id, schedule id, request
 * and schedule name given at construction. Both entry points build the team mail from the
 * schedule's audit query, shown as an HTML table, and look up the support addresses, mail suffix
 * and domain through the failure mail details. The scheduled-run handler gets a failure count from
 * its fetcher and uses it to choose whether to send the customer mail, a disable warning, or to
 * disable the schedule and lower the stored schedule count. The user-triggered handler has no
 * count: it always mails both the team and the owner.
 */
package com.adventnet.zoho.db.mail.postprocess;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.adventnet.zoho.db.mail.ZDBMailScheduleUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
This class sends failure messages when a MailSch fails.
The audit details go to the team; after repeated failures the customer is warned
and the schedule is disabled.
 */
public class ZDBMailSchFailureHandler 
{

    private static Logger logger = Logger.getLogger(ZDBMailSchFailureHandler.class.getName());
    private long dbId;
    private long mailSchId;
    private ZDBRequest req;
    private Throwable ex;
    private String schName;

    public ZDBMailSchFailureHandler(long dbId,long mailSchId,ZDBRequest req,Throwable ex,String schName) 
    {
        this.dbId = dbId;
        this.mailSchId = mailSchId;
        this.req = req;
        this.ex = ex;
        this.schName = schName;
    }

    /**
     * Escalation depends only on the count from the fetcher; this method does not change that
     * count.
     */
    public void handleSchFailure(IZDBMailSchFailureMsgFetcher failureMsgFetcher) throws Exception 
    {

        //common msg builder for all mailSch
        String sql = SQLQueryAPI.getSQLString("ZDBGetMailSchAuditQry",new Object[][] {{"INSTANCE_ID", mailSchId }},true);
        // The audit query is keyed by the schedule id, while the adapter is built from the
        // database id.
        String msgForTeam = SQLQueryAPI.getResultAsHtmlTable(sql,new RptSQLAdapter(dbId));

        int auditCount = failureMsgFetcher.getFailureAuditCount();

        String ownerEmailId = ZDBSecurityAPI.getDBOwnerEmailId(dbId, req);
        String subject = I18NAPI.get(req).f("zrpt.common.mailsch_failed_subject",mailSchId,ownerEmailId,auditCount);
        
        ZDBMailSchFailureMailDetails failureMailDetails = ZDBMailScheduleUtil.getFailureMailDetails(dbId, req, schName);
        String zrSupMailId = failureMailDetails.getZrSupMailId();
        String supMailId = failureMailDetails.getSupMailId();
        String eMailSuffix = failureMailDetails.getEMailSuffix();
        String domainName = failureMailDetails.getDomainName();
                
        // The team mail goes out on every call, before any threshold check, to the audit address
        // of the default domain instance.
        ZDBMailUtil.send(subject,msgForTeam,ZADomainAPI.getDefaultInst(req).getAuditMailId(),zrSupMailId, zrSupMailId,true,false,eMailSuffix,"system_generated",null,null);
        logger.log(Level.INFO,"Audit count for the Normal MailSch ID :: {0} and Count on Error {1}",new Object[]{mailSchId,auditCount});

        int warnMailCnt = ZDBMailScheduleTask.MAIL_SCHEDULE_WARNING_MAIL_COUNT;
        // Customer steps run only on multiples of the warning count: with a warning count of 3
        // they run at 3, 6, 9 and so on, and a count of 4 skips them.
        if(auditCount >= warnMailCnt && auditCount % warnMailCnt == 0)
        {
            boolean sendMailToCust = ZDBMailScheduleTask.ISMAILSCH_FAIL_MSG_SEND_TO_CUST;
            // The customer message is built even when the customer flag is off, because the
            // disable warning below still sends it.
            String msgForCust = failureMsgFetcher.getFailureMsgForCustomer(failureMailDetails);
            if(sendMailToCust)
            {                
                String failSub = I18NAPI.get(req).g("zrpt.common.mailsch_failed_subject_cust");
                ZDBMailUtil.send(failSub,msgForCust,ownerEmailId,supMailId, supMailId,true,false,eMailSuffix,"system_generated",domainName,null); 
            }

            // The warning is sent whether or not the customer flag is set, and only when the count
            // one below the disable count is also a multiple: with a warning count of 3 and a
            // disable count of 10, it goes out at 9.
            if(auditCount == ZDBMailScheduleTask.MAIL_SCHEDULE_DISABLE_MAIL_COUNT - 1)
            {
                String failWarnSub = I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_disable_warning_sub");
                ZDBMailUtil.send(failWarnSub,msgForCust,ownerEmailId,supMailId, supMailId,true,false,eMailSuffix,"system_generated",domainName,null);
            }
            else if(auditCount >= ZDBMailScheduleTask.MAIL_SCHEDULE_DISABLE_MAIL_COUNT)
            {
                ZDBSchedulerUtil.enableOrDisableSchedule(mailSchId, false);
                long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
                String zaId = ZDBMailScheduleUtil.getZaIdForMailSchedule(mailSchId);
                // The schedule's current count is negated, so a count of 4 is passed as -4,
                // undoing the positive count added when the schedule was created.
                int schCount = ZDBMailScheduleUtil.getMailScheduleCount(mailSchId,zaId,dbId,req,false);
                ZDBMailScheduleUtil.refreshAndUpdateMailSchCount(dbId,req,(-1*schCount),zuId);
                
                if(sendMailToCust)
                {
                    String failDisSub = I18NAPI.get(req).g("zrpt.javaerr.mailsch.mailsch_disabled_sub");
                    ZDBMailUtil.send(failDisSub,msgForCust,ownerEmailId,supMailId, supMailId,true,false,eMailSuffix,"system_generated",domainName,null);
                }
            }
        }
    }
    
    /**
     * Sends one team mail and one customer mail on every call; it does not count failures, check
     * thresholds, disable the schedule or check the customer flag.
     */
    public void handleUserTriggeredSchFailure(IZDBUserTriggeredMailSchFailureMsgFetcher failureMsgFetcher) throws Exception
    {
        //common msg builder for all mailSch
        String sql = SQLQueryAPI.getSQLString("ZDBGetMailSchAuditQry",new Object[][] {{"INSTANCE_ID", mailSchId }},true);
        String msgForTeam = SQLQueryAPI.getResultAsHtmlTable(sql,new RptSQLAdapter(dbId));

        String ownerEmailId = ZDBSecurityAPI.getDBOwnerEmailId(dbId, req);
        // The literal "USER_TRIGGERED" takes the place of the failure count in the team subject.
        String subject = I18NAPI.get(req).f("zrpt.common.mailsch_failed_subject",mailSchId,ownerEmailId,"USER_TRIGGERED");
        
        ZDBMailSchFailureMailDetails failureMailDetails = ZDBMailScheduleUtil.getFailureMailDetails(dbId, req, schName);
        String zrSupMailId = failureMailDetails.getZrSupMailId();
        String supMailId = failureMailDetails.getSupMailId();
        String eMailSuffix = failureMailDetails.getEMailSuffix();
        String domainName = failureMailDetails.getDomainName();
                
        ZDBMailUtil.send(subject,msgForTeam,ZADomainAPI.getDefaultInst(req).getAuditMailId(),zrSupMailId, zrSupMailId,true,false,eMailSuffix,"system_generated",null,null);
        
        
        String msgForCust = failureMsgFetcher.getFailureMsgForCustomer(failureMailDetails);
        String failSub = I18NAPI.get(req).g("zrpt.common.mailsch_failed_subject_cust");
        ZDBMailUtil.send(failSub,msgForCust,ownerEmailId,supMailId, supMailId,true,false,eMailSuffix,"system_generated",domainName,null);
    }
}
