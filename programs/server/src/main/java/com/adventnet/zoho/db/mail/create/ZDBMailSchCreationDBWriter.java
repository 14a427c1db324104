/*
 * Creates the stored entries for a new mail schedule once its limits have been checked. The method
 * reads every value it needs from the details object, then runs the multi-view, payment and
 * per-database count checks, and then saves the database mail settings. Only after that does it
 * register the schedule task. The task instance id it gets back decides whether the schedule
 * properties and the stored schedule count are written as well. The id is returned to the caller
 * in every case, including the failure value -1.
 */
package com.adventnet.zoho.db.mail.create;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.mail.ZDBMailScheduleUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;

public class ZDBMailSchCreationDBWriter implements IZDBMailSchCreationDBWriter 
{
    @Override
    public Long addMailScheduleEntries(ZDBMailSchCreationDetails mailSchCreationDetails) throws Exception
    {
        Long zuId = mailSchCreationDetails.getZuId();
        ZDBRequest req = mailSchCreationDetails.getReq();
        Long dbId = mailSchCreationDetails.getDbId();
        String schName = mailSchCreationDetails.getSchName();
        String zaId = mailSchCreationDetails.getZaId();
        String schedulePeriod = mailSchCreationDetails.getSchPeriod();
        String timeZone = mailSchCreationDetails.getTimeZone();
        boolean schedStatus = true;
        String emailCriteria = mailSchCreationDetails.getEmailCriteria();
        
        // All limit checks come before the schedule is registered, so an exception from any of
        // them stops the method before anything is created.
        ZDBMailScheduleUtil.throwExcepIfMultiViewCountExceeded(req);
        
        // The creator sets this count to 1 for email criteria and to the number of remaining mail
        // ids for share criteria; otherwise it is whatever the fetcher supplied.
        int newSchCount = mailSchCreationDetails.getSchCount();
        ZDBPaymentAPI.isNewMailSchAllowed(zuId,true,newSchCount,req,2);
        // The per-database count check runs only when all three conditions hold; because of
        // short-circuit evaluation, a false early condition skips the later lookups.
        if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(req, dbId) && ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId)) 
        {
            ZRDBUserUtil.checkAndThrowIfDBSchMailCountExceed(newSchCount, true, dbId, req);
        }

        ZDBMailUtil.checkNSaveMailSettingsForDB(req, dbId);
        
        String schVarType = "java.lang.String";
        // The schedule variable joins the database id and the schedule name, so database 42 with
        // schedule "Weekly" gives "42_Weekly".
        String schVar = dbId +"_"+ schName;
        Long instanceId = ZDBMailScheduleAction.updateSchedule(schVar, schVarType, schedulePeriod, ZDBMailScheduleAction.MAIL_SCHEDULE_TASK_DETAILS, schedStatus, ZDBZIDUtil.getZUIDFromDBId(dbId, req), timeZone);      
        // An id of -1 means no schedule was created: the properties and the count update are
        // skipped, but -1 is still returned.
        if(!instanceId.equals(-1L))
        {
            ZDBMailScheduleSettings.addMailScheduleProps(req, instanceId, dbId, schName, false, zaId, emailCriteria);
            ZDBMailScheduleUtil.refreshAndUpdateMailSchCount(dbId, req, newSchCount, zuId);
        }

        return instanceId;
    }
}
