/*
 * Moves one user's MSP trial through a chain of timed steps, one step per scheduled run. The
 * user's ZUID comes from a schedule variable, and the stored trial status selects what happens.
 * Each step clears the schedule, stores the next status and sets a new run time, so the next run
 * performs the following step. The chain is 1 to 2 to 3 to 6. Status 0 only clears the schedule,
 * status 6 ends the chain, and any other status does nothing. Failures are logged and rethrown.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRMSPTrialScheduleTask extends TxnTask {
    private static final Logger LOGGER = Logger
            .getLogger(ZRMSPTrialScheduleTask.class.getName());

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {

        // The request takes its name, email and ZUID from the current security context rather than
        // from the trial user.
        ZDBRequest request = new ZDBRequestInternalThreadImpl(
                ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(),
                "ZRMSPTrialScheduleTask", ZDBSecurityAPI.getZUID());
        // The user's ZUID is the value of the schedule variable named at index 2 of the task
        // details. A non-numeric value throws NumberFormatException before anything is logged.
        Long zuId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(
                taskContext, ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS[2]));

        LOGGER.log(Level.INFO, "ZR MSP Trial - schedule started for ZUID : {0}", zuId);
        try {
            int trialStatus = ZDBTrialUser.getUserTrialStatus(zuId, request);

            // There is no default branch: any other status changes nothing, leaves the schedule
            // untouched and still logs completion.
            switch (trialStatus) {

                // Status 0: only clear the schedule
                case 0:
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), "none", ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    break;
                
                // Status 1: first reminder, next step in 5 days
                case 1:
                    // The reminder gets 10 here and 5 at status 2.
                    ZDBTrialUser.triggerMSPTrialExpReminder(zuId, request, 10);
                    // The schedule is cleared, then the status is advanced, then a new time is
                    // set. A later run therefore reads status 2 and not 1 again.
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), "none", ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    ZDBTrialUser.updateUserTrialStatus(zuId, 2);
                    // 432000000 ms is 5 × 86,400,000 ms, which is 5 days.
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), ZDBTrialUser
                            .getSchedulerExpTimeStr(432000000L),
                            ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    break;
                
                // Status 2: second reminder, next step in 5 days
                case 2:
                    ZDBTrialUser.triggerMSPTrialExpReminder(zuId, request, 5);
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), "none", ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    ZDBTrialUser.updateUserTrialStatus(zuId, 3);
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), ZDBTrialUser
                            .getSchedulerExpTimeStr(432000000L),
                            ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    break;
                
                // Status 3: downgrade, next step in 45 days
                case 3:
                    ZDBTrialUser.downgradeMSPTrial(zuId, request);
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), "none", ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    // The status jumps from 3 straight to 6. Nothing here stores 4 or 5.
                    ZDBTrialUser.updateUserTrialStatus(zuId, 6);
                    // 3888000000 ms is 45 × 86,400,000 ms, which is 45 days. The value is above
                    // the int range, so the L suffix is needed.
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), ZDBTrialUser
                            .getSchedulerExpTimeStr(3888000000L),
                            ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    break;
                
                // Status 6: delete the MSP database and clear the trial
                case 6:
                    ZDBTrialUser.deleteMSPDB(zuId, request);
                    ZDBSchedulerUtil.updateSchedule(zuId.toString(), "none", ZDBPricingConstants.MSP_TRIALSCHEDULE_TASK_DETAILS, zuId);
                    // Status 6 sets no new time, so the chain ends here.
                    ZDBPaymentAPI.clearTrialForUser(zuId);
                    break;
            }

            LOGGER.log(Level.INFO, "ZR MSP Trial - schedule completed for ZUID : {0}", zuId);

        } catch (Exception e) {
            // Rethrowing after logging lets the caller of executeTaskInTxn see the failure.
            RequestLogUtil.logException(request, e, true);
            throw e;
        }

    }

}
