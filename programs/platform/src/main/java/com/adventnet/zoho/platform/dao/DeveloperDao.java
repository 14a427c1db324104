/*
 * Reads and writes developer profiles kept in the DEVELOPER_INFO table. getDevelopersQuery builds
 * one query, filtered by optional search text and sorted by an optional column. getDevelopersCount
 * turns that query into a count, and searchDevelopers turns it into a page of DeveloperInfo
 * objects read from the "Public" persistence. updateProfile writes an edited profile to the
 * default persistence, sends the display name and locale to the identity service, then replaces
 * the developer's row in the "Public" persistence that searches read. The skillset and
 * professional-service lookups only read the four maps held by the one shared instance.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCUsers;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All database related operations for developers
 */
public class DeveloperDao
{
	/**
	 * Shared instance returned by getInstance; it is created on the first call and reused by every
	 * later call.
	 */
	private static DeveloperDao dao = null;
	/**
	 * Professional-service ID to name, read by getAllProfessionalServices and
	 * getProfessionalService.
	 */
	private Map<Long, String> allProfessionalServices = null;
	/**
	 * Reverse of the map above, from service name to ID.
	 */
	private Map<String, Long> profServiceVsProfServiceID = null;
	private Map<Long, String> allMasterSkillsets = null;
	private Map<String, Long> masterSkillsetVsMasterSkillsetID = null;
	
	static private Logger logger = Logger.getLogger(DeveloperDao.class.getName());
	
	private DeveloperDao()
	{
	}

	public static DeveloperDao getInstance()
	{
		if(dao == null)
		{
			dao = new DeveloperDao();
		}

		return dao;
	}
	
	/**
	 * A null searchString leaves the query unfiltered, so every developer row matches. A non-null
	 * one matches rows whose name, about-me text or company name contains it. No select columns
	 * are added here; each caller adds the ones it needs.
	 */
	private SelectQuery getDevelopersQuery(String searchString, SortColumn sortColumn)
	{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DEVELOPER_INFO"));

		if(searchString != null)
		{
			// 12: contains comparison, case-insensitive
			Criteria criteria = new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_NAME"), searchString,  12, false);
			criteria =  criteria.or(new Criteria(new Column("DEVELOPER_INFO", "ABOUT_ME"), searchString,  12, false));
			criteria =  criteria.or(new Criteria(new Column("DEVELOPER_INFO", "COMPANY_NAME"), searchString,  12, false));
			selectQuery.setCriteria(criteria);
		}
		
		if(sortColumn != null)
		{
			selectQuery.addSortColumn(sortColumn);
		}
		
		return selectQuery;
	}
	
	public int getDevelopersCount(String searchString)
	{
		try
		{
			SelectQuery selectQuery = getDevelopersQuery(searchString, null);
			// Counts DEVELOPER_ID under the same criteria, so the count agrees with the rows
			// searchDevelopers pages through for the same search text.
			selectQuery.addSelectColumn(new Column("DEVELOPER_INFO", "DEVELOPER_ID").count());
		
			ApplicationDao appDao = ApplicationDao.getInstance();

			int count = appDao.getCount(selectQuery);
		
			return count;	
		}
		catch(Exception e)
		{
			// Any failure is logged and reported as zero, the same value as a search with no
			// matches.
			logger.log(Level.SEVERE, "Problem while getting apps count", e);
			return 0;
		}
	}
	
	public ArrayList<DeveloperInfo> getRecentDevelopers(String searchString, int startIndex, int limit )
	{
		// REGISTERED_TIME with the ascending flag false sorts the newest registrations first.
		return searchDevelopers(searchString, startIndex, limit, new SortColumn(new Column("DEVELOPER_INFO","REGISTERED_TIME"), false));
	}
	
	public ArrayList<DeveloperInfo> searchDevelopers(String searchString, int startIndex, int limit, SortColumn sortColumn)
	{
		ArrayList<DeveloperInfo>  developers = new ArrayList<DeveloperInfo>();
	
		try
		{
			Persistence pers = AppCreatorUtil.getPersistence("Public");
		
			SelectQuery selectQuery = getDevelopersQuery(searchString, sortColumn);
			selectQuery.addSelectColumn(new Column(null, "*"));
			// Limits the result to one page of at most limit rows, beginning at startIndex.
			selectQuery.setRange(new Range(startIndex, limit));

			DataObject dobj = pers.get(selectQuery);

			Iterator<Row> iter = dobj.getRows("DEVELOPER_INFO");

			while(iter.hasNext())
			{
				Row developerRow = iter.next();
				DeveloperInfo developerInfo = new DeveloperInfo();

				// DEVELOPER_ID holds the developer's ZUID, and the name column fills both the
				// owner name and the display name.
				developerInfo.setZUID((Long)developerRow.get("DEVELOPER_ID"));
				developerInfo.setIsDeveloper(true);
				developerInfo.setOwnername((String)developerRow.get("DEVELOPER_NAME"));
				developerInfo.setDisplayName((String)developerRow.get("DEVELOPER_NAME"));
				developerInfo.setAboutMe((String)developerRow.get("ABOUT_ME"));
				developerInfo.setEmailId((String)developerRow.get("EMAILID"));
				developerInfo.setIsEmailVisible((Boolean)developerRow.get("IS_EMAIL_VISIBLE"));
				developerInfo.setWebsiteUrl((String)developerRow.get("WEBSITE_URL"));
				developerInfo.setWikiUrl((String)developerRow.get("WIKI_URL"));
				developerInfo.setCompanyName((String)developerRow.get("COMPANY_NAME"));
				developerInfo.setPhoneNo((String)developerRow.get("PHONE_NO"));
				// REGISTERED_TIME is stored as epoch milliseconds and is wrapped into a Date here.
				developerInfo.setDevelopersince(new Date((Long)developerRow.get("REGISTERED_TIME")));

				developers.add(developerInfo);
			}
		}
		catch(Exception e)
		{
			// Rows collected before an error are still returned, so a failure partway through the
			// loop gives a partial list and an early failure gives an empty one.
			logger.log(Level.SEVERE, "Error while searching developers : ", e);
		}
		
		return developers;	
	}
	
	public void updateProfile(DeveloperInfo developerInfo)  throws Exception
	{	
		// Without a ZUID there is no key for the row, so nothing is written anywhere.
		if(developerInfo.getZUID() == null)
		{
			return;
		}
		
		long developerID = developerInfo.getZUID();

		String developerName= null;

		ZCUsers zcUser = PublicUserMetaManagerBeanImpl.getInstance().getZCUsersByZuid(developerID);
		
		// When a creator user record exists for the ZUID, the screen name is looked up by ZUID;
		// otherwise it is looked up by the email address.
		if(zcUser != null)
		{
			developerName = Util.getScreenName(developerID);
		}
		else
		{
			developerName = ZCAccountUsers.getInstance().getScreenName(developerInfo.getEmailId());
		}
		
		Persistence per = AppCreatorUtil.getPersistence();
		// Fetches any existing row for this developer; whether a row is found decides between
		// update and insert below.
		DataObject developerDO = per.get("DEVELOPER_INFO", new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), developerID, 0));
		
		IAMProxy proxy                 = IAMProxy.getInstance();
		UserAPI userAPI                = proxy.getUserAPI();

		CreatorUser user = CreatorUser.getUserByZuid(developerID);

		String emailId = developerInfo.getEmailId();
		boolean isEmailVisible = developerInfo.isEmailVisible();
		
		// Visibility is forced off when there is no email address, so an empty address is never
		// shown as visible.
		if(emailId == null || emailId.length() == 0)
		{
			isEmailVisible = false;
		}
		
		boolean isRowExists = true;
		
		Row developerRow = developerDO.getRow("DEVELOPER_INFO");

		if(developerRow == null)
		{
			isRowExists = false;
			developerRow = new Row("DEVELOPER_INFO");
			// The registration time is copied from the creator user only when the row is new; an
			// existing row keeps its stored time.
			developerRow.set("REGISTERED_TIME", user.getRegisteredTime());
		}
		
		developerRow.set("DEVELOPER_ID", developerID);
		developerRow.set("DEVELOPER_NAME", developerName);
		developerRow.set("ISDEVELOPER", developerInfo.isDeveloper());
		developerRow.set("ABOUT_ME", developerInfo.getAboutMe());
		developerRow.set("EMAILID",developerInfo.getEmailId());
		developerRow.set("IS_EMAIL_VISIBLE",isEmailVisible);
		developerRow.set("WIKI_URL",developerInfo.getWikiUrl());
		developerRow.set("WEBSITE_URL", developerInfo.getWebsiteUrl());
		developerRow.set("COMPANY_NAME", developerInfo.getCompanyName());
		developerRow.set("PHONE_NO", developerInfo.getPhoneNo());

		if(isRowExists)
		{
			developerDO.updateRow(developerRow);
		}
		else
		{
			developerDO.addRow(developerRow);
		}

		// Saves the insert or update to the default persistence before the identity service calls
		// run.
		per.update(developerDO);	
		
		// The country is set on the user first, so changeLocale below passes the new value.
		user.setCountry(developerInfo.getCountry());
	
		// Only the display name comes from developerInfo. First and last name, Skype ID and gender
		// are the user's current values, passed back unchanged.
		userAPI.changeProfile(developerID,user.getFirstName(),user.getLastName(),developerInfo.getDisplayName(),user.getSkypeId(),user.getGender());
		userAPI.changeLocale(developerID,user.getCountry(),user.getLanguage(),developerInfo.getTimeZone());
	
		// replace the developer's copy in the public persistence
		Persistence publicPers = AppCreatorUtil.getPersistence("Public");
		// Deleting and then adding replaces the public copy whether or not one existed. The same
		// row written above is added, so both persistences hold the same values.
		publicPers.delete(new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"),developerID,0));
	
		DataObject publicDO = DataAccess.constructDataObject();
		publicDO.addRow(developerRow);
		publicPers.add(publicDO);
	}
	
	public Map getAllProfessionalServices()
	{
		return allProfessionalServices;
	}
	
	public String getProfessionalService(long serviceID)
	{
		// serviceID is autoboxed to a Long key for the lookup.
		return allProfessionalServices.get(serviceID);
	}
	
	public Long getProfessionalServiceID(String servicename)
	{
		// Returns -1 while the reverse map is not loaded; once it is loaded, an unknown name gives
		// null instead.
		if(profServiceVsProfServiceID != null)
		{
			return profServiceVsProfServiceID.get(servicename);
		}
		
		return -1L;
	}
	
	public  Map getAllMasterSkillsets()
	{
		return allMasterSkillsets;
	}
	
	public String getMasterSkillset(long skillsetID)
	{
		return allMasterSkillsets.get(skillsetID);
	}
	
	public Long getMasterSkillsetID(String skillsetname)
	{
		// Same rule as for services: -1 before the map is loaded, null for an unknown skillset
		// name after.
		if(masterSkillsetVsMasterSkillsetID != null)
		{
			return masterSkillsetVsMasterSkillsetID.get(skillsetname);
		}
		
		return -1L;
	}
}
