/*
 * Decides whether the login user's account can take the app owner on as a user, answering "ADD",
 * "UPGRADE" or an empty string. Both isDeveloper overloads first look the owner up in MyUsers
 * through the cached persistence, by email in one and by ZUID in the other, and answer "ADD" on a
 * match without writing anything. Otherwise they compare the active user count plus one against
 * the plan's user limit. Below the limit, the email overload adds the owner through
 * AppCreatorAuthUtil. The ZUID overload instead builds or updates the MyUsers row itself, syncs
 * the service org member and saves. Exceptions are logged, never thrown.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.security.AppCreatorAuthUtil;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppInstallation
{
	private static AppInstallation install=null;
	private static final Logger LOGGER = Logger.getLogger(AppInstallation.class.getName());
	
	
	public static AppInstallation getInstance()
	{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppInstallation getInstance");
		
		if(install==null)
		{
			install= new AppInstallation();
		}
		return install ;
	}

	/**
	 * An exception thrown before any answer is chosen yields the empty string from the end of the
	 * method.
	 */
	public String isDeveloper(String appownername,Long loginUserId)
	
	{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppInstallation isDeveloper");
		
		  String loginUser=loginUserId+"";
		  String msg="";
		  try{
				Persistence pers = AppCreatorUtil.getPersistence();
				SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
				selQuery.addSelectColumn(new Column("MyUsers","*"));
				Criteria cc = new Criteria(new Column("MyUsers","EMAIL_ID"),appownername,0);
				selQuery.setCriteria(cc);
				DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
				if(dobj.getRow("MyUsers")!=null)
				{
					DataObject usersObject=pers.get(selQuery);
					usersObject.getRow("MyUsers");

					msg="ADD";
					return msg;
				}
				else
				{
					
					
					ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);
					// Worked example: with a plan limit of 5 and 4 active users, 4+1 = 5 >= 5
					// gives "UPGRADE". A plan limit of -1 is never treated as full.
					long totalPlanUsers= UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
					int totalExistingUsers = zohoBean.getActiveUserCount()+1;
					// Only a sum of 0, which means an active count of -1, is raised to 1.
					if(totalExistingUsers == 0) totalExistingUsers++;
					if (totalPlanUsers != -1 && totalExistingUsers >= totalPlanUsers)
					{
						msg="UPGRADE";
						return msg;
					}
					else
					{
						msg="ADD";
						  try{
								// The owner joins with status Active, and "ADD" is returned only
								// if this call succeeds.
								AppCreatorAuthUtil.addUser(appownername, loginUser, "Active");
								return msg;
							} catch (Exception ze){
								LOGGER.log(Level.SEVERE, "Error:: ", ze);
							}
							
					}
					// Reached only when adding the user threw.
					return "";
				}
				
			}
			catch(Exception  e)
			{
				LOGGER.log(Level.SEVERE, "Error:: ", e);
			}	
			
		return msg;
	}
	
	/**
	 * Follows the same flow keyed on the owner's ZUID, but on the add path it writes the MyUsers
	 * row directly and needs the owner's email to do so.
	 */
	public String isDeveloper(Long appownerzuid,String appowneremail,Long loginUserId)

	{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppInstallation isDeveloper");
		
		String loginUser=loginUserId+"";
		String msg="";
		try{
			Persistence pers = AppCreatorUtil.getPersistence();
			SelectQuery selQuery = new SelectQueryImpl(new Table("MyUsers"));
			selQuery.addSelectColumn(new Column("MyUsers","*"));
			Criteria cc = new Criteria(new Column("MyUsers","ZUID"),appownerzuid,0);
			
			// Looked up before the existence check and used as USER_NAME whether the row is
			// created or updated.
			String appownername= AppCreatorUtil.getScreenNameFromZuid(appownerzuid);
			
			selQuery.setCriteria(cc);
			DataObject dobj = AppCreatorUtil.getCachedPer().get(selQuery);
			if(dobj.getRow("MyUsers")!=null)
			{
				DataObject usersObject=pers.get(selQuery);
				usersObject.getRow("MyUsers");

				msg="ADD";
				return msg;
			}
			else
			{


				ZohoCreatorBean zohoBean = AppCreatorUtil.getZohoCreatorBean(loginUser);
				long totalPlanUsers= UpdatePlanImpl.getInstance(loginUser).getMaxLimit(Limit.USERS);
				int totalExistingUsers = zohoBean.getActiveUserCount()+1;
				if(totalExistingUsers == 0) totalExistingUsers++;
				if (totalPlanUsers!= -1 && totalExistingUsers >= totalPlanUsers)
				{
					msg="UPGRADE";
					return msg;
				}
				else
				{
					msg="ADD";
					try{
						
						// The row goes into the login user's own persistence, not the one used for
						// the existence check.
						Persistence persistence = AppCreatorUtil.getPersistence(loginUser);
						Criteria cri = new Criteria(new Column("MyUsers","ZUID"), appownerzuid,0);
						DataObject dob = persistence.get("MyUsers",cri);
						Row myUserRow = dob.getRow("MyUsers");
						// May be null; the name columns then stay unset on a new row and keep
						// their old values on an existing one.
						CreatorUser user = CreatorIAMUtil.getUserByZuid(appownerzuid);
						if(myUserRow == null)
						{
							// A new row takes its registry and account ids from the login user's
							// bean, and its creation time in epoch milliseconds.
							myUserRow = new Row("MyUsers");
							myUserRow.set("ZUID", appownerzuid);
							if(user != null)
							{
								myUserRow.set("FIRST_NAME", user.getFirstName());
								myUserRow.set("LAST_NAME", user.getLastName());
							}
							myUserRow.set("EMAIL_ID", appowneremail);
							myUserRow.set("TEMP_EMAIL_ID", appowneremail);
							myUserRow.set("USER_NAME", appownername);
							myUserRow.set("STATUS", "Active");
							myUserRow.set("ROLE", "3");
							myUserRow.set("REGISTRY_ID", zohoBean.getUserRegistryId());
							myUserRow.set("ZC_ACCOUNT_ID", zohoBean.getAccountId());
							myUserRow.set("CREATED_DATETIME", System.currentTimeMillis());
							dob.addRow(myUserRow);
						}
						else
						{
							// An existing row keeps its ZUID, registry and account ids and
							// creation time, while name, status, role and both email columns are
							// overwritten.
							myUserRow.set("USER_NAME", appownername);
							if(user != null)
							{
								myUserRow.set("FIRST_NAME", user.getFirstName());
								myUserRow.set("LAST_NAME", user.getLastName());
							}
							myUserRow.set("STATUS", "Active");
							myUserRow.set("ROLE", "3");
							myUserRow.set("EMAIL_ID", appowneremail);
							myUserRow.set("TEMP_EMAIL_ID", appowneremail);
							dob.updateRow(myUserRow);
						}
						// adding in service org mem
						if(SpaceUtil.isServiceOrgExists(Long.parseLong(loginUser))){
							SpaceUtil.addOrUpdateServiceOrgMember( Long.parseLong( loginUser ),
															Long.parseLong(String.valueOf(myUserRow.get("ZUID"))),
															Integer.parseInt(String.valueOf(myUserRow.get("ROLE"))),
															String.valueOf(myUserRow.get("STATUS")));
						}
						// Runs after the service org step, so an exception there skips this save
						// and the method answers with an empty string.
						persistence.update(dob);
						return msg;
					} catch (Exception ze){
						LOGGER.log(Level.SEVERE, "Error:: ", ze);
					}
				}
				return "";
			}

		}
		catch(Exception  e)
		{
			LOGGER.log(Level.SEVERE, "Error:: ", e);
		}	

		return msg;
	}

}
