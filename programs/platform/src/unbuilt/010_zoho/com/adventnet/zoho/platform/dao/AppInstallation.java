/*
 * Manages which users may develop in an account, plus a bulk reset of evaluation status. Each
 * isDeveloper overload first checks MyUsers through the cached persistence; a known user is
 * reactivated if needed and reported as "ADD". For a new user it compares the active user count
 * plus one against the plan's USERS limit, returning "UPGRADE" when full, or adding the user and
 * returning "ADD". The ZUID overload writes the MyUsers row itself and keeps any service
 * organisation membership in step; any caught failure yields an empty string.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.security.AppCreatorAuthUtil;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.edit.util.ServiceUtil;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppInstallation
{
	private static AppInstallation install = null;
	private static final Logger LOGGER = Logger.getLogger(AppInstallation.class.getName());

	public static AppInstallation getInstance()
	{
		if (install == null)
		{
			install = new AppInstallation();
		}
		return install;
	}

	/**
	 * The update query sets no criteria, so EVALUATION_STATUS becomes 0 on every WebApplication
	 * row reachable through the login user's persistence.
	 */
	public void upgradeEvalApps(String loginUser) throws DataAccessException
	{
		Persistence pers = AppCreatorUtil.getPersistence(loginUser);
		UpdateQuery uq = new UpdateQueryImpl("WebApplication");
		uq.setUpdateColumn("EVALUATION_STATUS", 0);
		pers.update(uq);

	}

	/**
	 * Matches the existing user by EMAIL_ID and adds a new one through AppCreatorAuthUtil. It
	 * returns "ADD", "UPGRADE" or an empty string; every Exception is caught and logged, so
	 * callers see only the string.
	 */
	public String isDeveloper(String appownername, Long loginUserId)
	{
		String loginUser = loginUserId + "";
		String msg = "";
		try
		{
			Persistence pers = AppCreatorUtil.getPersistence();

			SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
			selQuery.addSelectColumn(new Column("MyUsers", "*"));
			Criteria cc = new Criteria(new Column("MyUsers", "EMAIL_ID"), appownername, QueryConstants.EQUAL);
			selQuery.setCriteria(cc);

			// The presence check reads the cached persistence, but the CREATE_PERM value is then
			// read from a fresh query on the plain persistence.
			DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
			if (dobj.getRow("MyUsers") != null)
			{
				DataObject usersObject = pers.get(selQuery);
				Row row = usersObject.getRow("MyUsers");
				String userRole = (String) row.get("CREATE_PERM");
				// A null CREATE_PERM throws here, which the outer catch turns into an empty
				// result.
				if (userRole.equals("InActive"))
				{
					BusinessUtil.changePermission(loginUser, appownername, "Active");
				}
				msg = "ADD";
				return msg;
			}
			ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);

			// A limit of -1 is treated as unlimited and skips the check below.
			long totalPlanUsers = UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
			// Plus one counts the user about to be added. With a limit of 5, 4 active users give 5
			// >= 5 and "UPGRADE"; 3 active users give 4 and the add goes ahead.
			int totalExistingUsers = zohoBean.getActiveUserCount() + 1;
			// Reached only if the active count is -1, so the total is never below 1.
			if (totalExistingUsers == 0)
			{
				totalExistingUsers++;
			}
			if (totalPlanUsers != -1 && totalExistingUsers >= totalPlanUsers)
			{
				msg = "UPGRADE";
				return msg;
			}
			else
			{
				msg = "ADD";
				try
				{
					AppCreatorAuthUtil.addUser(appownername, loginUser, "Active");
					return msg;
				}
				catch (Exception ze)
				{
					LOGGER.log(Level.SEVERE, "Error:: ", ze);
				}
				// Reached only when adding the user failed, so a failed add reports an empty
				// string rather than "ADD".
				return "";
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error:: ", e);
		}
		return msg;
	}

	/**
	 * Same flow as the email overload, but the user is matched by ZUID and the screen name from
	 * that ZUID is used for the permission change and USER_NAME.
	 */
	public String isDeveloper(Long appownerzuid, String appowneremail, Long loginUserId)
	{
		String loginUser = loginUserId + "";
		String msg = "";
		try
		{
			Persistence pers = AppCreatorUtil.getPersistence();

			SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
			selQuery.addSelectColumn(new Column("MyUsers", "*"));
			Criteria cc = new Criteria(new Column("MyUsers", "ZUID"), appownerzuid, QueryConstants.EQUAL);
			String appownername = AppCreatorUtil.getScreenNameFromZuid(appownerzuid);

			selQuery.setCriteria(cc);

			DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
			if (dobj.getRow("MyUsers") != null)
			{
				DataObject usersObject = pers.get(selQuery);
				Row row = usersObject.getRow("MyUsers");
				String userRole = (String) row.get("CREATE_PERM");
				if (userRole.equals("InActive"))
				{
					BusinessUtil.changePermission(loginUser, appownername, "Active");
				}
				msg = "ADD";
				return msg;
			}

			ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);
			long totalPlanUsers = UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
			int totalExistingUsers = zohoBean.getActiveUserCount() + 1;
			if (totalExistingUsers == 0)
			{
				totalExistingUsers++;
			}
			if (totalPlanUsers != -1 && totalExistingUsers >= totalPlanUsers)
			{
				msg = "UPGRADE";
				return msg;
			}
			else
			{
				
				msg = "ADD";
				try
				{
					// Reads the owner's MyUsers row from the login user's persistence; a missing
					// row is built with all fields, and an existing one has its name, status,
					// permission, role and email rewritten.
					Persistence persistence = AppCreatorUtil.getPersistence(loginUser);
					Criteria cri = new Criteria(new Column("MyUsers", "ZUID"), appownerzuid, QueryConstants.EQUAL);
					DataObject dob = persistence.get("MyUsers", cri);
					Row myUserRow = dob.getRow("MyUsers");
					CreatorUser user = CreatorUser.getUserByZuid(appownerzuid);
					if (myUserRow == null)
					{
						myUserRow = new Row("MyUsers");
						myUserRow.set("ZUID", appownerzuid);
						// CreatorUser may return null, in which case first and last names are left
						// unset.
						if (user != null)
						{
							myUserRow.set("FIRST_NAME", user.getFirstName()); //No I18N
							myUserRow.set("LAST_NAME", user.getLastName()); //No I18N
						}		

						myUserRow.set("EMAIL_ID", appowneremail); //No I18N
						myUserRow.set("USER_NAME", appownername); //No I18N
						myUserRow.set("STATUS", "Active"); //No I18N
						myUserRow.set("CREATE_PERM", "Active"); //No I18N
						myUserRow.set("ROLE", "3"); //No I18N
						myUserRow.set("REGISTRY_ID", zohoBean.getUserRegistryId()); //No I18N
						// Both columns hold the current service constant as a base-16 string; a
						// constant of 10 is stored as "a".
						myUserRow.set("SERVICES", Integer.toString(ServiceUtil.getCurrentServiceConstant(),16)); //No I18N
						myUserRow.set("SERVICE_STATUS", Integer.toString(ServiceUtil.getCurrentServiceConstant(),16)); //No I18N
						dob.addRow(myUserRow);
					}
					else
					{
						myUserRow.set("USER_NAME", appownername);
						if (user != null)
						{
							myUserRow.set("FIRST_NAME", user.getFirstName()); //No I18N
							myUserRow.set("LAST_NAME", user.getLastName()); //No I18N
						}
						myUserRow.set("STATUS", "Active"); //No I18N
						myUserRow.set("CREATE_PERM", "Active"); //No I18N
						myUserRow.set("ROLE", "3"); //No I18N
						myUserRow.set("EMAIL_ID", appowneremail);
						dob.updateRow(myUserRow);

					}
	                // Service organisation membership is synced only when one exists, using the
	                // ZUID, ROLE and STATUS just put on the row, so ROLE "3" is passed as 3.
	                if(SpaceUtil.isServiceOrgExists(Long.parseLong(loginUser)))
				    {
					    SpaceUtil.addOrUpdateServiceOrgMember(Long.parseLong(loginUser), Long.parseLong(String.valueOf(myUserRow.get("ZUID"))), Integer.parseInt(String.valueOf(myUserRow.get("ROLE"))), String.valueOf(myUserRow.get("STATUS")));
				    }

					// Commits the inserted or updated row; an exception up to here is caught below
					// and the method returns an empty string.
					persistence.update(dob);
					return msg;

				}
				catch (Exception ze)
				{
					LOGGER.log(Level.SEVERE, "Error:: ", ze);
				}
				return "";
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error:: ", e);
		}
		// Only reached after the outer catch, where msg is still empty.
		return msg;
	}

	

}
