package com.adventnet.zoho.db.onpremise.securityconfig.Utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * PasswordExpiryNotificationUtil class to add/remove schedule when passwordExpiry period saved to ZROP
 *
 */

public class PasswordExpiryNotificationUtil {

		
	private static final String PASSWORD_EXPIRY_SCHEDULE_NAME = "PasswordExpiryNotification";
	private static final String PASSWORD_EXPIRY_SCHEDULE_CLASS = "com.adventnet.zoho.db.onpremise.scheduler.ZROPPasswordExpiryNotification";
	private static final Logger LOGGER = Logger.getLogger(PasswordExpiryNotificationUtil.class.getName());
	
	/**
	 * Any value above zero turns the reminder on, and zero or a negative value turns it off. Each
	 * call also rewrites the org policy, so repeated calls are harmless.
	 */
	public void handlePasswordNotifySchedule(int passExpiry) {
		//when pass expiry value is greater than 0 add a schedule else remove the schedule
		if (passExpiry > 0) {
			enablePasswordExpiryNotification();
		}
		else{
			disableExpiryNotification();
		}
	}	
	/* Add the password expiry schedule to the task input table*/
	private void addScheduleForPassExpiry() {

		try {
			// The existence check means repeated enable calls do not add a second schedule with
			// the same task name.
			if (!ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME", PASSWORD_EXPIRY_SCHEDULE_NAME)) {
				ZDBSchedulerUtil.addNewZROPScheduleinTxn(PASSWORD_EXPIRY_SCHEDULE_NAME,PASSWORD_EXPIRY_SCHEDULE_CLASS,"00,02_daily");
		
				LOGGER.log(Level.INFO, "Password Expiry Notification scheduler added");
			}
		} 
		catch (Exception e) {
			// Exceptions are only logged. The org policy set just before this call stays "true"
			// even when no schedule is added.
			LOGGER.log(Level.INFO, "Password Expiry Notification scheduler addition failed due to exception :: {0}", new Object[]{e.getMessage()});
		}
		
	}  	
	/* removing the password expiry schedule when password expiry value is 0*/
	private void removeScheduleForPassExpiry() {

		try {
			// Each matching row's schedule is deleted by its INSTANCE_ID, and if there is no match
			// nothing is deleted.
			Criteria c1 = new Criteria(Column.getColumn("ZR_Task_Input", "TASK_NAME"),PASSWORD_EXPIRY_SCHEDULE_NAME, 0);
			DataObject dao = DataAccess.get("ZR_Task_Input", c1);
			Iterator<Row> iterator = dao.getRows("ZR_Task_Input");

			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long instanceId = row.getLong("INSTANCE_ID");
				ZDBSchedulerUtil.deleteSchedule(instanceId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Failed to remove password expiry notification scheduler due to exception :: {0}",
					new Object[]{e.getMessage()});
		}
	}
	/*
	Enabling the password expiry reminder notification enable for the orgs when the pass expiry period is greater than 0
	 */
	private void enablePasswordExpiryNotification() {
		// The org policy is updated before the schedule is added, and a scheduling failure does
		// not undo it.
		ZROPUtil.updateOrgPolicyForOrgs("true",OrgPolicy.Policy.ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION);
		addScheduleForPassExpiry();
	}
	/*
	Disabling the ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION while password expiry period is set to 0
	 */
	private void disableExpiryNotification() {
		ZROPUtil.updateOrgPolicyForOrgs("false",OrgPolicy.Policy.ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION);
		removeScheduleForPassExpiry();
	}
}
