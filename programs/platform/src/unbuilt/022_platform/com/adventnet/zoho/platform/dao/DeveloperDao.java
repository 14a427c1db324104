/*
 * Reads and writes developer profiles kept in the DEVELOPER_INFO table. getDevelopersQuery builds
 * the shared base query with an optional search filter and an optional sort, and the count and
 * search methods each add their own select columns to it. searchDevelopers pages rows from the
 * Public persistence into DeveloperInfo objects. updateProfile upserts the row in the default
 * persistence, pushes the display name and locale to IAM, and then replaces the copy in Public,
 * which is the copy the search reads. The read methods log failures and return 0 or the list built
 * so far, while updateProfile lets exceptions through.
 */
package com.adventnet.zoho.platform.dao;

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
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCUsers;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeveloperDao {
	private static DeveloperDao dao = null;

	private Map<Long, String> allProfessionalServices = null;
	private Map<String, Long> profServiceVsProfServiceID = null;

	private Map<Long, String> allMasterSkillsets = null;
	private Map<String, Long> masterSkillsetVsMasterSkillsetID = null;
	
	private static Logger logger = Logger.getLogger(DeveloperDao.class.getName());

	private DeveloperDao() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DeveloperDao getInstance() {
		if (dao == null) {
			dao = new DeveloperDao();
		}

		return dao;
	}


	/**
	 * A null search string adds no criteria, so every row matches; otherwise a row matches when
	 * its developer name, about-me or company name meets comparator code 12 against the search
	 * string.
	 */
	private SelectQuery getDevelopersQuery(String searchString, SortColumn sortColumn)
	{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DEVELOPER_INFO"));

		if (searchString != null) {
			Criteria criteria = new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_NAME"), searchString,
					12, false);
			criteria = criteria.or(new Criteria(new Column("DEVELOPER_INFO", "ABOUT_ME"), searchString,
					12, false));

			criteria = criteria.or(new Criteria(new Column("DEVELOPER_INFO", "COMPANY_NAME"), searchString,
					12, false));

			selectQuery.setCriteria(criteria);
		}
		if (sortColumn != null) {
			selectQuery.addSortColumn(sortColumn);
		}

		return selectQuery;
	}

	/**
	 * No sort is set because only a count is read, and on any failure 0 is returned, the same as
	 * when nothing matches.
	 */
	public int getDevelopersCount(String searchString) {
		
		logger.log(Level.SEVERE, "[OLD_MARKETPLACE log] DeveloperDao getDevelopersCount");

		try {
			SelectQuery selectQuery = getDevelopersQuery(searchString, null);
			selectQuery.addSelectColumn(new Column("DEVELOPER_INFO", "DEVELOPER_ID").count());
			
			ApplicationDao appDao = ApplicationDao.getInstance();
			// ApplicationDao runs the count on the query built here.
			return appDao.getCount(selectQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting apps count", e);
		}
		return 0;
	}

	/**
	 * Uses REGISTERED_TIME as the sort column, with false as its direction flag.
	 */
	public ArrayList<DeveloperInfo> getRecentDevelopers(String searchString, int startIndex, int limit) {
		return searchDevelopers(searchString, startIndex, limit,
				new SortColumn(new Column("DEVELOPER_INFO", "REGISTERED_TIME"), false));
	}

	/**
	 * startIndex and limit go straight into the query's Range, so paging is done by the query.
	 * Rows come from the Public persistence, the copy that updateProfile refreshes.
	 */
	public ArrayList<DeveloperInfo> searchDevelopers(String searchString, int startIndex, int limit, SortColumn sortColumn) {
		
		logger.log(Level.SEVERE, "[OLD_MARKETPLACE log] DeveloperDao searchDevelopers");
		
		ArrayList<DeveloperInfo> developers = new ArrayList<DeveloperInfo>();
		try {
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			SelectQuery selectQuery = getDevelopersQuery(searchString, sortColumn);
			// A null table name with "*" selects every column.
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.setRange(new Range(startIndex, limit));
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("DEVELOPER_INFO");
			while (iter.hasNext()) {
				Row developerRow = (Row) iter.next();
				DeveloperInfo developerInfo = new DeveloperInfo();
				developerInfo.setZUID((Long) developerRow.get("DEVELOPER_ID"));
				// Each returned row is marked as a developer without reading its ISDEVELOPER
				// column, and DEVELOPER_NAME fills both the owner name and the display name.
				developerInfo.setIsDeveloper(true);
				developerInfo.setOwnername((String) developerRow.get("DEVELOPER_NAME"));
				developerInfo.setDisplayName((String) developerRow.get("DEVELOPER_NAME"));
				developerInfo.setAboutMe((String) developerRow.get("ABOUT_ME"));
				developerInfo.setEmailId((String) developerRow.get("EMAILID"));
				developerInfo.setIsEmailVisible((Boolean) developerRow.get("IS_EMAIL_VISIBLE"));
				developerInfo.setWebsiteUrl((String) developerRow.get("WEBSITE_URL"));
				developerInfo.setWikiUrl((String) developerRow.get("WIKI_URL"));
				developerInfo.setCompanyName((String) developerRow.get("COMPANY_NAME"));
				developerInfo.setPhoneNo((String) developerRow.get("PHONE_NO"));
				// REGISTERED_TIME holds epoch milliseconds; a null value here throws, and the
				// catch below then returns only the developers mapped before that row.
				developerInfo.setDevelopersince(new Date(((Long) developerRow.get("REGISTERED_TIME")).longValue()));
				developers.add(developerInfo);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while searching developers : ", e);
		}

		return developers;
	}


	/**
	 * A null ZUID returns at once with nothing written.
	 */
	public void updateProfile(DeveloperInfo developerInfo) throws Exception
	{
		logger.log(Level.SEVERE, "[OLD_MARKETPLACE log] DeveloperDao updateProfile");

		if (developerInfo.getZUID() == null) {
			return;
		}

		long developerID = developerInfo.getZUID();

		// If a ZCUsers record exists with the ZUID as space id, the screen name comes from the
		// ZUID; otherwise it is looked up by the profile's email.
		ZCUsers zcUser = PublicUserMetaManagerBeanImpl.getInstance().getZCUsersBySpaceId(developerID);
		String developerName = null;
		if (zcUser != null) {
			developerName = Util.getScreenName(developerID);
		} else {
			developerName = ZCAccountUsers.getInstance().getScreenName(developerInfo.getEmailId());
		}

		Persistence per = AppCreatorUtil.getPersistence();
		
		DataObject developerDO = per.get("DEVELOPER_INFO",
				new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), developerID, 0));
		
		IAMProxy proxy = IAMProxy.getInstance();
		UserAPI userAPI = proxy.getUserAPI();

		// The IAM user supplies the registration time for a new row, and the profile fields that
		// the IAM calls below re-send unchanged.
		CreatorUser user = CreatorIAMUtil.getUserByZuid(developerID);
		
		String emailId = developerInfo.getEmailId();
		boolean isEmailVisible = developerInfo.isEmailVisible();
		
		// Visibility is forced off for a null or empty email; for example, an empty email with
		// visibility true is stored as false.
		if (emailId == null || emailId.length() == 0) {
			isEmailVisible = false;
		}
		boolean isRowExists = true;
		Row developerRow = developerDO.getRow("DEVELOPER_INFO");
		if (developerRow == null) {
			isRowExists = false;
			developerRow = new Row("DEVELOPER_INFO");
			// Registration time is set only on insert, so an existing row keeps its original
			// value.
			developerRow.set("REGISTERED_TIME", Long.valueOf(user.getRegisteredTime()));
		}
		// All other columns are overwritten on each call, including with nulls from the input.
		developerRow.set("DEVELOPER_ID", Long.valueOf(developerID));
		developerRow.set("DEVELOPER_NAME", developerName);
		developerRow.set("ISDEVELOPER", Boolean.valueOf(developerInfo.isDeveloper()));
		developerRow.set("ABOUT_ME", developerInfo.getAboutMe());
		developerRow.set("EMAILID", developerInfo.getEmailId());
		developerRow.set("IS_EMAIL_VISIBLE", Boolean.valueOf(isEmailVisible));
		developerRow.set("WIKI_URL", developerInfo.getWikiUrl());
		developerRow.set("WEBSITE_URL", developerInfo.getWebsiteUrl());
		developerRow.set("COMPANY_NAME", developerInfo.getCompanyName());
		developerRow.set("PHONE_NO", developerInfo.getPhoneNo());
		if (isRowExists) {
			developerDO.updateRow(developerRow);
		} else {
			developerDO.addRow(developerRow);
		}
		// The default copy is saved before the IAM calls, so if either call throws, the database
		// row is already changed while the Public copy is left as it was.
		per.update(developerDO);
		// Only the display name comes from the input; first and last name and the other profile
		// fields are re-sent from the current IAM user.
		userAPI.changeProfile(developerID, user.getFirstName(), user.getLastName(), developerInfo.getDisplayName(), user.getSkypeId(), user.getGender());
		// Country and time zone come from the input, while the language stays as IAM has it.
		userAPI.changeLocale(developerID, developerInfo.getCountry(), user.getLanguage(), developerInfo.getTimeZone());

		// mirror the profile into the public space
		Persistence publicPers = AppCreatorUtil.getPersistence("Public");
		// Deleting before adding replaces the public row whether or not one existed.
		publicPers.delete(new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"),developerID , 0));
		
		DataObject publicDO = DataAccess.constructDataObject();
		// The same Row saved above is added to a fresh DataObject for the Public space.
		publicDO.addRow(developerRow);
		publicPers.add(publicDO);
	}

}
