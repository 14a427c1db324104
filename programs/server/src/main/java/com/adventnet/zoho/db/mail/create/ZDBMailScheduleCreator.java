/*
 * Checks a mail schedule request and then passes it to a writer that stores it. A fetcher first
 * builds the details from the request. Which checks run depends on whether email criteria or share
 * criteria apply, and each path may also set the schedule count the writer uses. Every recipient
 * address is then checked against trusted domains. Only after all checks pass does the writer run.
 * The database config is then marked as modified, and the new instance id is added to the activity
 * log.
 */
package com.adventnet.zoho.db.mail.create;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.mail.ZDBMailScheduleErrorCodes;
import com.adventnet.zoho.db.mail.ZDBMailScheduleUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;

public class ZDBMailScheduleCreator 
{
    /**
     * The request is the one shared source of parameters; the fetcher, the checks and the audit
     * attributes all read from it.
     */
    ZDBRequest req;

    public ZDBMailScheduleCreator(ZDBRequest req) 
    {
        this.req = req;       
    }

    public void createNewSchedule(IZDBMailSchCreationDetailsFetcher mailSchDetailsFetcher,IZDBMailSchCreationDBWriter mailSchCreationDBWriter) throws Exception
    {
        ZDBMailSchCreationDetails mailSchCreationDetails = mailSchDetailsFetcher.getMailSchCreationDetails(req);

        String[] emailIds = mailSchCreationDetails.getEmailIds();
        Long dbId = mailSchCreationDetails.getDbId();
        String zaId = mailSchCreationDetails.getZaId();

        boolean isShrCritApplied = mailSchCreationDetails.isShrCritApplied();
        boolean isEmailCritApplied = mailSchCreationDetails.isEmailCriteriaApplied();
        String emailCriteria = mailSchCreationDetails.getEmailCriteria();

        // Email criteria take priority over share criteria when both flags are set.
        if(isEmailCritApplied)
        {
            if(mailSchCreationDetails.isMultiView())
            {
                throw new ZDBException(ZDBMailScheduleErrorCodes.EMAILCRITERIA_MULTIVIEW_NOT_SUPPORTED);
            }
            // OBJID is required on this path only; the criteria are checked against that object,
            // and the FROMDASHBOARD flag defaults to false.
            Long objId = (Long)req.getRequiredLongParam("OBJID");
            boolean isDashBoard = (boolean)req.getBooleanParam("FROMDASHBOARD", false);
            ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(objId, emailCriteria, req, isDashBoard);

            // A schedule with email criteria counts as one schedule, however many addresses it
            // has.
            mailSchCreationDetails.setSchCount(1);
        }
        else if(isShrCritApplied)
        {
            // Whether inactive mail ids raise an exception is left to the caller through this
            // flag, which defaults to false.
            boolean throwExcepOnInactiveMailIds = req.getBooleanParam("CHECK_FOR_INACTIVE_MAILIDS", false);
            // The returned array replaces emailIds, so the count check, the schedule count and the
            // trusted-domain loop below all use this list rather than the fetched one.
            emailIds = ZDBMailScheduleUtil.getActiveMailIds(emailIds, zaId, dbId, req, throwExcepOnInactiveMailIds, ZDBCacheAPI.getDBConfig(dbId, req));
            ZDBMailScheduleUtil.throwExcepifSchMailIdCountExceeded(emailIds.length, req);
            mailSchCreationDetails.setSchCount(emailIds.length);
        }
	    // This count check runs on every path, including plain schedules with neither kind of
	    // criteria.
	    ZDBMailScheduleUtil.throwExcepifSchMailIdCountExceeded(emailIds.length, req);
        // The owner check is done once, before the loop, and reused for each address.
        boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);
	    for(String email : emailIds)
        {
            ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainEmailView(email, req, isWorkspaceCreator);
        }
	
        // The writer runs only if none of the checks above threw an exception.
        Long instanceId = mailSchCreationDBWriter.addMailScheduleEntries(mailSchCreationDetails);
        ZDBCacheAPI.setDBConfigModified(dbId);
        // When the audit rule attribute is present, the activity log attribute is expected to be
        // set too; it is cast and used without a null check.
        if(req.getAttribute("AUDITRULEOBJ") != null) 
        {
            ZAActivityLogInfo activityLogInfo=(ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"INSTANCEID",instanceId); 
        }
    }
}
