/*
 * Provides app lookups and per-user settings changes on top of ApplicationDao and the per-user
 * Persistence from AppCreatorUtil. The getAppInfoFromDB overloads fill in defaults and hand off to
 * the shared ApplicationDao, either by canvas URL or by owner ZUID plus callback URL. The
 * getLatestInstalledAppRow overloads turn a canvas URL or owner/callback pair into an owner app
 * id, then query that user's installations for the highest version. The remaining methods write
 * UserSettings rows or application properties for one user or web app.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.ApplicationProperties;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

public class ApiDao
{
	/**
	 * ApplicationDao shared by every delegating method; it is filled only when the singleton is
	 * built, so it stays null until getInstance has run once.
	 */
	private static ApplicationDao dao = null;
	private static ApiDao apiDao = null;

	private ApiDao()
	{
		dao = ApplicationDao.getInstance();
	}
	
	/**
	 * Builds the single instance on the first call, which also sets the dao field; each later call
	 * returns that same object.
	 */
	public static ApiDao getInstance()
	{
		if(apiDao == null)
		{
			apiDao = new ApiDao();
		}
		return apiDao;
	}
	
	/**
	 * Writes fixed values (both bars shown, empty sign-out and image URLs) into the user's single
	 * UserSettings row. It inserts the row if none exists and otherwise overwrites it, so repeated
	 * calls leave the same state.
	 */
	public void rebrandAsExternalService(Long userZUID) throws Exception
	{
		boolean isBottomBar = true;
		boolean isTopBar = true;
		String signOutUrl = "";
		String imgUrl = "";
		
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
		// This local DataObject named dao hides the static ApplicationDao field for the rest of
		// the method.
		DataObject dao = pers.get("UserSettings", (Criteria)null);
		Row usrSettingsRow = dao.getRow("UserSettings");
		if(usrSettingsRow == null)
		{
			usrSettingsRow = new Row("UserSettings");
			usrSettingsRow.set("IS_TOPBAR", isTopBar);
			usrSettingsRow.set("IS_BOTTOMBAR", isBottomBar);
			usrSettingsRow.set("SIGNOUT_URL", signOutUrl);
			usrSettingsRow.set("IMAGE_URL", imgUrl);
			dao.addRow(usrSettingsRow);
		}
		else
		{
			usrSettingsRow.set("IS_TOPBAR", isTopBar);
			usrSettingsRow.set("IS_BOTTOMBAR", isBottomBar);
			usrSettingsRow.set("SIGNOUT_URL", signOutUrl);
			usrSettingsRow.set("IMAGE_URL", imgUrl);
			dao.updateRow(usrSettingsRow);
		}
		// Nothing is stored until this call commits the added or updated row.
		pers.update(dao);
	}
	
	/**
	 * Resolves the web app whose LINK_NAME equals callbackUrl, then sets its sign-in properties
	 * through the id-based overload; a matching row is expected, as its APPLICATION_ID is read
	 * without a null check.
	 */
	public void setGAppAsDefaultSignIn(Long userZUID, String callbackUrl, String domainName) throws Exception
	{
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
	
		Criteria criteria = new Criteria(new Column("WebApplication","LINK_NAME"),callbackUrl,QueryConstants.EQUAL);
		DataObject appDO = pers.get("WebApplication",criteria);
		
		Long webAppId = (Long)appDO.getRow("WebApplication").get("APPLICATION_ID");
		
		setGAppAsDefaultSignIn(userZUID,webAppId,domainName);
	}
	
	public void setGAppAsDefaultSignIn(Long userZUID, Long webAppId, String domainName) throws Exception
	{
		// Stores two properties under the current space for this app, keys 1201 and 1202;
		// addOrUpdate means a second call replaces the earlier values.
		ApplicationProperties.addOrUpdateAppProperty(AppCreatorUtil.getZohoSpaceId(), webAppId, 1201, "GoogleApps");
		ApplicationProperties.addOrUpdateAppProperty(AppCreatorUtil.getZohoSpaceId(), webAppId, 1202, domainName);
	}
	
	/**
	 * Returns null when the canvas URL maps to no app id, instead of querying installations.
	 */
	public Row getLatestInstalledAppRow(Long userZUID, String canvasUrl) throws Exception
	{
		Long ownerAppId = dao.getActualAppId(canvasUrl);
		if(ownerAppId == null) return null;
		return getLatestInstalledAppRow(userZUID, ownerAppId);
	}
	
	public Row getLatestInstalledAppRow(Long userzuid, Long ownerzuid, String callbackurl) throws Exception
	{
		ApplicationInfo info = getAppInfoFromDB(ownerzuid, callbackurl);
		if(info == null) return null;
		
		return getLatestInstalledAppRow(userzuid, Long.valueOf(info.getAppId()));
	}
	
	/**
	 * Joins APP_INSTALLATION_INFO to APPLICATION_INFO on USER_APP_ID = APP_ID, keeps rows for this
	 * owner app, sorts VERSION descending and caps the result at one row. For installs at versions
	 * 1.0, 1.2 and 2.0, only the 2.0 row survives and its APPLICATION_INFO row is returned; with
	 * no installs the result is whatever getRow yields for an empty DataObject.
	 */
	public Row getLatestInstalledAppRow(Long userZUID, Long ownerAppId) throws Exception 
	{
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
		SelectQuery appsQuery =  new SelectQueryImpl(new Table("APP_INSTALLATION_INFO")); 
		appsQuery.addSelectColumn(new Column(null,"*"));
		appsQuery.addJoin(new Join("APP_INSTALLATION_INFO","APPLICATION_INFO",new String[] {"USER_APP_ID"},new String[] {"APP_ID"},Join.INNER_JOIN));

		Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO","OWNER_APP_ID"),ownerAppId,QueryConstants.EQUAL);
		appsQuery.setCriteria(criteria);
		appsQuery.addSortColumn(new SortColumn(new Column("APP_INSTALLATION_INFO","VERSION"),false));
		appsQuery.setRange(new Range(0,1));
		
		DataObject appDO = pers.get(appsQuery);
		Row appRow = appDO.getRow("APPLICATION_INFO");
		return appRow; 
	}
	
	public ApplicationInfo getAppInfoFromDB(String canvasUrl)
	{
		return getAppInfoFromDB(canvasUrl,false);
	}
	
	public ApplicationInfo getAppInfoFromDB(String canvasUrl,boolean fillAllInfos)
	{
		// One flag switches on all five optional sections at once; version is passed as null.
		return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
	}
	
	public ApplicationInfo getAppInfoFromDB(String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount,boolean includeLicenseType)
	{
		return dao.getAppInfoFromDB(canvasUrl,version,includeInfoProps,includeTags,includeRatings,includeInstallsCount,includeLicenseType);
	}
	
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception
	{
		return getAppInfoFromDB(ownerzuid, callbackurl, false);
	}
	
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception
	{
		return getAppInfoFromDB(ownerzuid, callbackurl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
	}
	
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount,boolean includeLicenseType) throws Exception
	{
		// Passes null for the extra argument that ApplicationDao takes between callbackurl and
		// version.
		return dao.getAppInfoFromDB(ownerzuid, callbackurl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount,includeLicenseType);
	}
}
