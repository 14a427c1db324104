package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trial of a paid plan. A user's trial is one record: {trial end time, status, plan on trial,
 * trial start time}, the times in epoch milliseconds and the status one of the TRIAL_* states of
 * ZDBPricingConstants. A user counts as on trial while the status is TRIAL_ALIVE up to
 * EXTENDED_TRIAL_ALIVE and the end time has not passed; the store grants trials, this class only
 * records and ends them.
 */
public class ZDBTrialUser implements ZDBPricingConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZDBTrialUser.class.getName());

	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The trial record read from the database: {end time, status, plan id, start time}, or null. */
	public static Object[] getTrailUserDetailsToUpdateUserPlanConfig(long zuId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetTrialUserDetails", new Object[][] { { "ZUID", zuId } });
		Object[] row = SQLQueryAPI.getFirstResultAsArray(sql, null);
		if (row == null || row.length < 4 || row[0] == null)
		{
			return null;
		}
		return new Object[] { ((Number) row[0]).longValue(), ((Number) row[1]).intValue(), ((Number) row[2]).longValue(),
				row[3] == null ? null : ((Number) row[3]).longValue() };
	}

	/** The user's trial record as the plan cache holds it, or null when the user never had a trial. */
	public static Object[] getTrialUserDetails(long zuId, ZDBRequest req) throws Exception
	{
		UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, req);
		return upConf != null ? upConf.trailUserDetails : getTrailUserDetailsToUpdateUserPlanConfig(zuId);
	}

	private static boolean isAlive(Object[] details)
	{
		if (details == null)
		{
			return false;
		}
		int status = (Integer) details[1];
		return status >= TRIAL_ALIVE && status <= EXTENDED_TRIAL_ALIVE && (Long) details[0] > System.currentTimeMillis();
	}

	public static boolean isTrialUser(long zuId, ZDBRequest req) throws Exception
	{
		return isAlive(getTrialUserDetails(zuId, req));
	}

	/** Reads the record itself, bypassing the plan cache. */
	public static boolean isTrialUser(long zuId) throws Exception
	{
		return isAlive(getTrailUserDetailsToUpdateUserPlanConfig(zuId));
	}

	/** The trial status, or -1 when the user never had a trial. */
	public static int getUserTrialStatus(long zuId, ZDBRequest req) throws Exception
	{
		Object[] details = getTrialUserDetails(zuId, req);
		return details == null ? -1 : (Integer) details[1];
	}

	/** Whole days left in a running trial, counting a started day; 0 when not on trial. */
	public static int getRemainingTrialDays(long zuId, ZDBRequest req) throws Exception
	{
		Object[] details = getTrialUserDetails(zuId, req);
		if (!isAlive(details))
		{
			return 0;
		}
		long left = (Long) details[0] - System.currentTimeMillis();
		return (int) ((left + DAY - 1) / DAY);
	}

	/** A trial is offered once, to a user on the free plan who never had one. */
	public static boolean isTrialAllowed(long zuId, ZDBRequest req) throws Exception
	{
		return getTrialUserDetails(zuId, req) == null && ZDBPaymentAPI.isFreePlan(zuId, req);
	}

	/** The MSP trial is offered to a user who holds no paid plan and never had the MSP plan on trial. */
	public static boolean isMSPTrialAllowed(long zuId, ZDBRequest req) throws Exception
	{
		if (ZDBPaymentAPI.isPaidPlanUser(req, zuId))
		{
			return false;
		}
		long mspPlanId = ZDBPaymentCache.getPlanId(6);
		if (ZDBPaymentAPI.getUserPlanId(zuId, req) == mspPlanId)
		{
			return false;
		}
		Object[] details = getTrialUserDetails(zuId, req);
		return details == null || (Long) details[2] != mspPlanId;
	}

	public static void updateUserTrialStatus(long zuId, int status) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBSetTrialUserStatus", new Object[][] { { "ZUID", zuId }, { "STATUS", status } });
		SQLQueryAPI.executeUpdate(sql, null);
		ZDBPaymentCache.setPlanConfigModified(zuId);
	}

	/** The day the given number of days from now, in the billing date form. */
	public static String getExpiryDate(int days)
	{
		return ZDBPaymentUtil.getReportsCreatedDateString(System.currentTimeMillis() + days * DAY);
	}

	/** The scheduler name of a one-time run the given milliseconds from now. */
	public static String getSchedulerExpTimeStr(long afterMillis) throws Exception
	{
		return ZDBSchedulerUtil.getOneTimeSchedulerName(afterMillis);
	}

	public static void userTrialPlanSignUp(Long trialPlanId, Object[] profile, ZDBRequest req, Long zuId, long trialPeriod, boolean isFirstSignIn) throws Exception
	{
		userTrialPlanSignUp(trialPlanId, profile, req, zuId, trialPeriod, isFirstSignIn, null, false);
	}

	/**
	 * Moves the user to the trial plan the store granted (profile is {description, profile id, billing
	 * date, pay period}) and records the trial for trialPeriod milliseconds from now. An extended trial
	 * keeps the start time of the first one.
	 */
	public static void userTrialPlanSignUp(Long trialPlanId, Object[] profile, ZDBRequest req, Long zuId, long trialPeriod, boolean isFirstSignIn, ArrayList<Object[]> addOns, boolean isExtendTrial) throws Exception
	{
		ZDBPaymentAPI.planChange(trialPlanId, profile, true, addOns, req, isFirstSignIn, zuId);
		long now = System.currentTimeMillis();
		long startTime = now;
		Object[] old = getTrailUserDetailsToUpdateUserPlanConfig(zuId);
		if (isExtendTrial && old != null && old[3] != null)
		{
			startTime = (Long) old[3];
		}
		Object[][] values = { { "ZUID", zuId }, { "TRIAL_END_DATE", now + trialPeriod }, { "STATUS", isExtendTrial ? EXTENDED_TRIAL_ALIVE : TRIAL_ALIVE },
				{ "PLANID", ZDBPaymentCache.getPlanIdForTrialId(trialPlanId) }, { "TRIAL_START_DATE", startTime } };
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBDeleteTrialUser", new Object[][] { { "ZUID", zuId } }), null);
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZDBAddTrialUser", values), null);
		ZDBPaymentCache.setPlanConfigModified(zuId);
		LOGGER.log(Level.INFO, "Trial of plan {0} recorded for ZUID {1} till {2}", new Object[] { trialPlanId, zuId, new Date(now + trialPeriod) });
	}

	/**
	 * The store's trial expiry run: "TrialExpiry" holds the expired profiles (ZP_RS_PROFILE and the
	 * org id SSID); each user goes back to the free edition. True when every profile was handled.
	 */
	public static boolean processTrialExpiryScheduler(Properties paymentProps) throws Exception
	{
		ArrayList<Properties> expired = (ArrayList<Properties>) paymentProps.get("TrialExpiry");
		ZDBRequest req = ZDBPaymentUtil.getDummyRequest();
		boolean updated = true;
		for (Properties profile : expired)
		{
			try
			{
				Long zuId = ZDBServiceOrgAPI.getAndValidateZuid(Long.parseLong(profile.getProperty("SSID")));
				if (getTrailUserDetailsToUpdateUserPlanConfig(zuId) == null)
				{
					continue;
				}
				Object[] billingInfo = { "Trial expired", profile.getProperty("ZP_RS_PROFILE") };
				ZDBPaymentAPI.downgradeToFreeEdition(billingInfo, true, req, zuId);
			}
			catch (Exception e)
			{
				updated = false;
				LOGGER.log(Level.SEVERE, "Trial expiry failed for profile " + profile, e);
			}
		}
		return updated;
	}

	/** Tells the user that the MSP trial ends in the given number of days. */
	public static void triggerMSPTrialExpReminder(long zuId, ZDBRequest req, int daysLeft) throws Exception
	{
		String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId, req, false);
		String subject = I18NAPI.get(req).f("zrpt.msptrial.expiry.reminder.sub", daysLeft);
		String message = I18NAPI.get(req).f("zrpt.msptrial.expiry.reminder.body", ZDBZIDUtil.getFullName(zuId), daysLeft,
				getExpiryDate(daysLeft));
		mailer(req, subject, message, emailId, true);
	}

	/** Ends the MSP trial: the user goes back to the free edition. */
	public static void downgradeMSPTrial(long zuId, ZDBRequest req) throws Exception
	{
		Object[] billingInfo = { "MSP Trial plan expired", ZDBPaymentAPI.getUserProfileId(zuId, req) };
		ZDBPaymentAPI.downgradeToFreeEdition(billingInfo, false, req, zuId);
	}

	/** Deletes the user's databases that the MSP integration created. */
	public static void deleteMSPDB(long zuId, ZDBRequest req) throws Exception
	{
		for (Object[] db : ZDBMetaDataAPI.getDBsForUser(zuId))
		{
			Long dbId = ((Number) db[0]).longValue();
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
			if ("zdbintegmsp".equalsIgnoreCase(dbConfig.getCreatedByService()))
			{
				ZDBMetaDataAPI.deleteDB(dbId, req, false);
			}
		}
	}

	/**
	 * Sends a payment notice: to the support team for "support" or an empty recipient, else to the
	 * given address.
	 */
	public static void mailer(ZDBRequest req, String subject, String message, String to, boolean isHTML) throws Exception
	{
		if (to == null || to.length() == 0 || to.equals("support"))
		{
			ZDBMailUtil.sendToSupport(subject, message, req);
			return;
		}
		String from = ZDBMailUtil.getMonitoringMailId();
		ZDBMailUtil.send(subject, message, to, from, from, isHTML, true, null, ZDBMailUtil.SYSTEM_GENERATED, req.getDomainName(), null);
	}
}
