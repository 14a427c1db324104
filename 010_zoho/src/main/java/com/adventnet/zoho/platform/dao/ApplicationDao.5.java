package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao
{
	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());
	
	public List getSimilarApplications(Long appId) {
		ArrayList<ApplicationInfo> similarApplications = new ArrayList<ApplicationInfo>();
		try {
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			Table origTags = new Table("APPLICATION_TAGS","ORIG_TAGS");
			Table matchingTags = new Table("APPLICATION_TAGS","MATCHING_TAGS");
			Table appInfo = new Table("APPLICATION_INFO","APP_INFO");
			
			SelectQuery selectQuery = new SelectQueryImpl(origTags);
			selectQuery.addSelectColumn(new Column("APP_INFO","*")); 
			selectQuery.addJoin(new Join(origTags,matchingTags, new String[]{"TAG"},new String[]{"TAG"},2));
			selectQuery.addJoin(new Join(matchingTags,appInfo, new String[]{"APP_ID"},new String[]{"APP_ID"},2));
			// The original app's tags are joined to every other app carrying the same tag. Only
			// global apps with STATUS 1 are kept, and the app itself is excluded.
			Criteria criteria = new Criteria(new Column("ORIG_TAGS","APP_ID"),appId,0);
			criteria = criteria.and(new Criteria(new Column("MATCHING_TAGS","APP_ID"),appId,1));
			criteria = criteria.and(new Criteria(new Column("APP_INFO","GLOBALAPP"),Boolean.TRUE,0));
			criteria = criteria.and(new Criteria(new Column("APP_INFO","STATUS"),1,0));
			selectQuery.setCriteria(criteria);
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("APP_INFO");
			while(iter.hasNext()) {
				Row row = iter.next();
				ApplicationInfo info = getAppInfo(row);
				similarApplications.add(info);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return similarApplications;
	}

	public ArrayList<ApplicationInfo> getPopularApps(int type, int startIndex, int limit)
	{
		return getPopularApps(null, -1L, null, type, startIndex, limit, false);
	}

	public ArrayList<ApplicationInfo> getPopularApps(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit, boolean sortByRating)
	{
		Criteria criteria = getAppsCriteria(searchString, categoryID, ownername, type);
		SortColumn sortCol = sortByRating ? new SortColumn(new Column("APPLICATION_INFO","AVG_RATING"), false) : new SortColumn(new Column("APPLICATION_INFO","INSTALL_COUNT"), false);
		return getApps(criteria, type, startIndex, limit, sortCol);
	}

	public ArrayList<ApplicationInfo> getRecentApps(int type, int startIndex, int limit)
	{
		return getApps(null, type, startIndex, limit, new SortColumn(new Column("APPLICATION_INFO","CREATEDTIME"), false));
	}

	public int getAppCount(String searchString, long categoryID, Object ownername, int type)
	{
		try
		{
			Criteria criteria = getAppsCriteria(searchString, categoryID, ownername, type);
			SelectQuery selectQuery = getAppsQuery(criteria, null, (searchString != null && searchString.length() > 0));
			// Counts distinct APP_IDs because the tag join can return an app once per matching
			// tag.
			selectQuery.addSelectColumn(new Column("APPLICATION_INFO","APP_ID").distinct().count());
			ApplicationBean appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean", "Public");
			return appBean.getCount(selectQuery);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Problem while getting apps count", e);
			// Any failure is logged and reported as a count of 0.
			return 0;
		}
	}

	public ArrayList<ApplicationInfo> searchApp(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit)
	{
		Criteria criteria = getAppsCriteria(searchString, categoryID, ownername, type);
		return getApps(criteria, type, startIndex, limit, null, (searchString != null && searchString.length() > 0));
	}

	private Criteria getAppsCriteria(String searchString, long categoryID, Object ownername, int type)
	{
		Criteria criteria = null;
		if(searchString!=null && searchString.length()>0)
		{
			// Any non-empty search string adds a condition on APPLICATION_TAGS.TAG, so the query
			// built from this criteria must join that table.
			criteria = new Criteria(new Column("APPLICATION_INFO","APP_NAME"),searchString,12, false);
			criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO","ABOUTPAGE"),searchString,12, false));
			criteria = criteria.or(new Criteria(new Column("APPLICATION_TAGS","TAG"),searchString,0, false));
			criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),searchString,0, false));
			// When an owner filter is given, the search no longer matches on OWNERNAME, since the
			// owner condition below already fixes it.
			if(ownername == null) {
				criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO","OWNERNAME"),searchString,0, false));
			}
		}
		// -1 means no category filter.
		if(categoryID != -1L)
		{
			Criteria catCriteria = new Criteria(new Column("APPLICATION_INFO","CATEGORY_ID"),Long.valueOf(categoryID),0);
			if(criteria == null) {
				criteria = catCriteria;
			}
			else {
				criteria = criteria.and(catCriteria);
			}
		}
		if(ownername != null)
		{
			Criteria ownerCriteria = null;
			// A Long owner is matched against OWNER_ZUID. Any other object is matched against
			// OWNERNAME.
			if(ownername instanceof Long) {
				ownerCriteria = new Criteria(new Column("APPLICATION_INFO","OWNER_ZUID"),ownername,0);
			}
			else {
				ownerCriteria = new Criteria(new Column("APPLICATION_INFO","OWNERNAME"),ownername,0, false);
			}
			if(criteria == null) {
				criteria = ownerCriteria;
			}
			else {
				criteria = criteria.and(ownerCriteria);
			}
		}
		// -1 means no type filter.
		if(type != -1)
		{
			Criteria typeCriteria = null;
			// 1000 selects both type 1 and type 2 applications
			if(type == 1000) {
				typeCriteria = new Criteria(new Column("APPLICATION_INFO","TYPE"),Integer.valueOf(1),0);
				typeCriteria = typeCriteria.or(new Criteria(new Column("APPLICATION_INFO","TYPE"),Integer.valueOf(2),0));
			}
			else {
				typeCriteria = new Criteria(new Column("APPLICATION_INFO","TYPE"),Integer.valueOf(type),0);
			}
			if(criteria == null) {
				criteria = typeCriteria;
			}
			else {
				criteria = criteria.and(typeCriteria);
			}
		}
		// The STATUS = 1 condition is always ANDed in, so this method never returns null.
		Criteria pubCriteria = new Criteria(new Column("APPLICATION_INFO","STATUS"),Integer.valueOf(1),0);
		if(criteria == null) {
			criteria = pubCriteria;
		}
		else {
			criteria = criteria.and(pubCriteria);
		}
		return criteria;
	}

	private SelectQuery getAppsQuery(Criteria criteria, SortColumn sortColumn, boolean includeTags)
	{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
		if (criteria != null)
		{
			selectQuery.setCriteria(criteria);
		}
		if (sortColumn != null)
		{
			selectQuery.addSortColumn(sortColumn);
		}
		if (includeTags)
		{
			selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"),new Table("APPLICATION_TAGS"), new String[] {"APP_ID"}, new String[] {"APP_ID"}, 1));
		}
		selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("VERSION_INFO"),	new String[]{"APP_ID"},  new String[]{"APP_ID"}, 2));
		return selectQuery;
	}

	public ArrayList<ApplicationInfo>  getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn )
	{
		return getApps(criteria, type, startIndex, limit, sortColumn, false);
	}

	public ArrayList<ApplicationInfo>  getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn, boolean includeTags )
	{
		ArrayList<ApplicationInfo> applications = new ArrayList<ApplicationInfo>();
		try
		{
			ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer("Public");
			Criteria pkListCriteria = null;
			SelectQuery selectQuery = getAppsQuery(criteria, sortColumn, false);
			// Callers pass a zero-based start, which is shifted by one before building the Range.
			// For example, startIndex 0 with limit 10 becomes Range(1, 10).
			startIndex = startIndex+1;
			// Joining APPLICATION_TAGS can repeat an app once per matching tag, so paging the
			// joined rows directly would count the same app more than once. The page is therefore
			// taken over APP_IDs grouped to one row each.
			if(includeTags) {
				// Fetch the matching primary keys first, then load the rows for them
				SelectQuery pkQuery = (SelectQuery) selectQuery.clone();
				pkQuery.addJoin(new Join(new Table("APPLICATION_INFO"),new Table("APPLICATION_TAGS"),
						new String[]{"APP_ID"},new String[]{"APP_ID"},1));
				Column pkCol = new Column("APPLICATION_INFO", "APP_ID");
				pkQuery.addSelectColumn(pkCol);
				pkQuery.setRange(new Range(startIndex, limit));
				List<Column> gbCols = new ArrayList<Column>(1);
				gbCols.add(pkCol);
				GroupByClause gbc = new GroupByClause(gbCols);
				pkQuery.setGroupByClause(gbc);
				DataObject pkDobj = pers.get(pkQuery);
				Iterator<Row> pkIter = pkDobj.getRows("APPLICATION_INFO");
				// With no key on this page, return the empty list at once rather than issue an
				// IN-style query with an empty key array.
				if(pkDobj.size("APPLICATION_INFO") <= 0) {
					return applications;
				}
				long pkArr[] = new long[pkDobj.size("APPLICATION_INFO")];
				int i = 0;
				while(pkIter.hasNext()) {
					pkArr[i] = (Long) pkIter.next().get("APP_ID");
					i++;
				}
				// This replaces the caller's criteria. The filtering already ran in pkQuery, so
				// the second query only needs the page's keys and does not join tags again.
				selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO","APP_ID"), pkArr, 8));
			}
			else {
				selectQuery.setRange(new Range(startIndex,limit));
			}
			selectQuery.addSelectColumn(new Column("APPLICATION_INFO","*")); 
			selectQuery.addSelectColumn(new Column("VERSION_INFO","*"));
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("APPLICATION_INFO");
			while(iter.hasNext()) {
				Row row = iter.next();
				ApplicationInfo info = getAppInfo(row);
				applications.add(info);
				// A version row is not guaranteed. License type and price stay unset when none is
				// found.
				Row versionRow = dobj.getRow("VERSION_INFO", row);
				if(versionRow!=null) {
					info.setLicenseType((Integer)versionRow.get("LICENSE_TYPE"));
					info.setPrice((String)versionRow.get("PRICE"));
				}		
				info.setCount((Integer)row.get("INSTALL_COUNT"));
				info.setRating((Float)row.get("AVG_RATING"));	
			}

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while searching apps : ", e);
		}	
		return applications;
	}

	public void setRating(int rating, String ratedBy, long ratedUserZUID, Long ownerzuid, Long appId, Long pubAppId) throws Exception {
		Persistence ownerPer = AppCreatorUtil.getPersistence(ownerzuid+"");
		Persistence publicPer = AppCreatorUtil.getPersistence("Public");
		// Any earlier rating by the same rater is removed from both the owner's store and the
		// public store before the new one is added, so each store keeps one rating per rater. A
		// failed delete is only logged, and the insert still runs.
		try {
			Criteria criteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), appId, 0);
			criteria = criteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
			ownerPer.delete(criteria);
			Criteria pubCriteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubAppId, 0);
			pubCriteria = pubCriteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
			publicPer.delete(pubCriteria);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while removing the rating ", e);
		}

		// update ownerPer
		DataObject ownerDobj = DataAccess.constructDataObject();
		Row row = new Row("APPLICATION_RATINGS");
		row.set("APP_ID", appId);
		row.set("RATED_BY", ratedBy);
		row.set("RATED_USER_ID", ratedUserZUID);
		row.set("RATING", rating);
		ownerDobj.addRow(row);
		ownerPer.add(ownerDobj);
		//update publicper
		DataObject publicDobj = DataAccess.constructDataObject();
		Row pubRow = new Row("APPLICATION_RATINGS");
		pubRow.set("APP_ID", pubAppId);
		pubRow.set("RATED_BY", ratedBy);
		pubRow.set("RATED_USER_ID", ratedUserZUID);
		pubRow.set("RATING", rating);
		publicDobj.addRow(pubRow);
		publicPer.add(publicDobj);
	}

	public Hashtable fetchAppInstallationCount() throws Exception 
	{
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection con = null;
		java.sql.Statement statement = null;
		ResultSet rs=null;
		try{
			con = relapi.getConnection();
			statement = con.createStatement();
			// Maps OWNER_APP_ID (Long) to its installation count (Integer).
			String sq="select OWNER_APP_ID,count(INSTALL_ID) from APP_INSTALLATION_INFO group by(OWNER_APP_ID)";
			rs=statement.executeQuery(sq);	
			Hashtable installCountHash = new Hashtable();
			while(rs.next())
			{
				installCountHash.put(rs.getLong(1), rs.getInt(2));
			}
			return installCountHash;
		}finally{
			try{
				if(rs!=null)
					rs.close();

				if(statement!=null)
					statement.close();

				if(con!= null)
					con.close();
			}catch(Exception e){}
		}
	}

	public Hashtable fetchRating() throws Exception 
	{
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection con = null;
		java.sql.Statement statement = null;
		ResultSet rs = null;
		try{
			con = relapi.getConnection();
			statement = con.createStatement();
			// Maps APP_ID (Long) to its average rating (Float).
			String sq=" select APP_ID,AVG(RATING) from APPLICATION_RATINGS group by(APP_ID)";
			rs=statement.executeQuery(sq);	
			Hashtable ratingHash = new Hashtable();
			while(rs.next())
			{
				ratingHash.put(rs.getLong(1), rs.getFloat(2));
			}
			return ratingHash;
		}finally{
			try{
				if(rs!=null)
					rs.close();

				if(statement!=null)
					statement.close();

				if(con!= null)
					con.close();
			}catch(Exception e){}
		}
	}

	public float getRating(Long appId) throws Exception
	{
		float rating = 0;
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		java.sql.Statement statement = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try{
			conn = relapi.getConnection();
			statement = conn.createStatement();
			// The GROUP BY on the single APP_ID yields at most one row. When the app has no
			// ratings, 0 is returned.
			String sq = "select AVG(APPLICATION_RATINGS.RATING) from APPLICATION_RATINGS AS APPLICATION_RATINGS where APPLICATION_RATINGS.APP_ID=? group by APPLICATION_RATINGS.APP_ID";
			pstmt = conn.prepareStatement(sq);
			pstmt.setLong(1, appId);
			rs = pstmt.executeQuery();
			while(rs.next())
			{
				rating = rs.getFloat(1);
			}
			return rating;
		}finally{
			try{
				if(rs!=null)
					rs.close();
				if(statement!=null)
					statement.close();
				if(conn!= null)
					conn.close();
			}catch(Exception e){}
		}
	}

	//Method to save to the installation info to both owner and user
	protected void appInstallInfo(long ownerAppId, long usersAppId, String ownerLinkName, String userLinkName, Long ownerZUID, String ownerName, Long userZUID, String userName, float version ) throws Exception
	{
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("APP_INSTALLATION_INFO");
		row.set("USER_APP_ID", usersAppId);
		row.set("OWNER_APP_ID", ownerAppId);
		row.set("VERSION", version);
		row.set("SHARED_BY", ownerName);
		row.set("SHARED_TO", userName);
		row.set("SHARED_BY_ZUID", ownerZUID);
		row.set("SHARED_TO_ZUID", userZUID);
		dobj.addRow(row);
		pers.update(dobj);	

		//If user is not adding his own app, insert into owner info as well
		if(!(userZUID.equals(ownerZUID)))
		{
			Persistence pers1 = AppCreatorUtil.getPersistence(ownerZUID+"");
			dobj =DataAccess.constructDataObject();				
			Row row1 = new Row("APP_INSTALLATION_INFO");
			row1.set("OWNER_APP_ID", ownerAppId);
			row1.set("USER_APP_ID", usersAppId);
			row1.set("VERSION", version);
			row1.set("SHARED_BY", ownerName);
			row1.set("SHARED_TO", userName);
			row1.set("SHARED_BY_ZUID", ownerZUID);
			row1.set("SHARED_TO_ZUID", userZUID);
			dobj.addRow(row1);
			pers1.update(dobj);
		}
	}

	private DataObject updateVersionInfo(Long appId, Float version, String demolinkname, String ownerzuidStr, Long demoAccountZuid, String demoAccountName, String dataPath) throws Exception
	{
		Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
		Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0);
		// Both bounds are the same version, so only rows for exactly that version are selected.
		criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
		SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
		sql.addSelectColumn(new Column("VERSION_INFO", "*"));
		sql.setCriteria(criteria);
		DataObject dobj = pers.get(sql);
		// Assumes a matching VERSION_INFO row exists. If none exists, row is null and the set
		// below throws.
		Row row = dobj.getRow("VERSION_INFO");
		// DEMO_LINK_NAME and DATA_PATH are always overwritten, even with null. The demo account
		// fields change only when a demo account ZUID is given.
		row.set("DEMO_LINK_NAME", demolinkname);
		if(demoAccountZuid != null){
			row.set("DEMO_ACCOUNT_NAME", demoAccountName);
			row.set("DEMO_ACCOUNT_ID", demoAccountZuid);
		}
		row.set("DATA_PATH", dataPath);
		dobj.updateRow(row);
		pers.update(dobj);

		return dobj;
	}
	
}
