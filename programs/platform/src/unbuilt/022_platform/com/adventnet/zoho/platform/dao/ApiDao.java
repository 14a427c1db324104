/*
 * Holds one shared instance that writes a user's branding and sign-in settings and forwards
 * application-info lookups. rebrandAsExternalService inserts or updates the user's UserSettings
 * row with fixed values: both bars on, and empty sign-out and image URLs. The callback-URL form of
 * setGAppAsDefaultSignIn resolves the web application id by LINK_NAME and hands it to the id form,
 * which stores two app properties. The getAppInfoFromDB overloads fill in defaults and pass
 * through to the ApplicationDao held in a static field. The private constructor sets that field,
 * so it is in place before any instance can use it.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.ApplicationProperties;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiDao 
{
	
	/**
	 * Assigned only in the constructor; inside rebrandAsExternalService a local variable of the
	 * same name hides it.
	 */
	private static ApplicationDao dao = null;
	private static ApiDao apiDao = null;
	
	private static final Logger LOGGER = Logger.getLogger(AppInstallation.class.getName());
	
	private ApiDao() {
		dao = ApplicationDao.getInstance();
	}
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static ApiDao getInstance()
	{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppDao isDeveloper");
		
		if ( apiDao == null )
		{
			apiDao = new ApiDao();
		}
		
		return apiDao;
	}
	
	
	public void rebrandAsExternalService(Long userZUID) throws Exception
	{
		
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppDao rebrandAsExternalService");
		
		// Every call writes the same four settings, so repeating the call leaves the row
		// unchanged.
		boolean isBottomBar = true;
		boolean isTopBar = true;
		String signOutUrl = "";
		String imgUrl = "";

		Persistence pers = AppCreatorUtil.getPersistence(""+userZUID);
		// A null criteria reads the UserSettings table without a filter, and only one row from the
		// result is then read and written.
		DataObject dao = pers.get("UserSettings",(Criteria)null);
		Row usrSettingsRow = dao.getRow("UserSettings");
		if(usrSettingsRow == null)
		{
			usrSettingsRow = new Row("UserSettings");
			
			usrSettingsRow.set("IS_TOPBAR" , isTopBar);
			usrSettingsRow.set("IS_BOTTOMBAR" , isBottomBar);
			usrSettingsRow.set("SIGNOUT_URL" , signOutUrl);
			usrSettingsRow.set("IMAGE_URL" , imgUrl);
			
			dao.addRow(usrSettingsRow);
		}
		else
		{
			usrSettingsRow.set("IS_TOPBAR" , isTopBar);
			usrSettingsRow.set("IS_BOTTOMBAR" , isBottomBar);
			usrSettingsRow.set("SIGNOUT_URL" , signOutUrl);
			usrSettingsRow.set("IMAGE_URL" , imgUrl);
			
			dao.updateRow(usrSettingsRow);
		}
		
		// The added or updated row reaches storage only through this call.
		pers.update(dao);

		
	}
	
	/**
	 * Expects a WebApplication row whose LINK_NAME equals callbackUrl; that row's APPLICATION_ID
	 * becomes the id passed on.
	 */
	public void setGAppAsDefaultSignIn(Long userZUID, String callbackUrl, String domainName) throws Exception
	{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] AppDao setGAppAsDefaultSignIn");
		
		Persistence pers = AppCreatorUtil.getPersistence(""+userZUID);
		Criteria criteria = new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0);
		DataObject appDO = pers.get("WebApplication", criteria);
		Long webAppId = (Long)appDO.getRow("WebApplication").get("APPLICATION_ID");
		
		setGAppAsDefaultSignIn(userZUID, webAppId, domainName);
	}

	
	public void setGAppAsDefaultSignIn(Long userZUID, Long webAppId, String domainName) throws Exception
	{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] AppDao setGAppAsDefaultSignIn");
		
		// sign-in gateway type and its domain are stored as app properties
		ApplicationProperties.addOrUpdateAppProperty( AppCreatorUtil.getZohoSpaceId(), webAppId, 1201, "GoogleApps" );
		ApplicationProperties.addOrUpdateAppProperty( AppCreatorUtil.getZohoSpaceId(), webAppId, 1202, domainName );
	}

	/**
	 * One flag turns all five optional parts on or off together, and version is left null.
	 */
	public ApplicationInfo getAppInfoFromDB( String canvasUrl, boolean fillAllInfos)
	{
		return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
	}
	
	/**
	 * Leaves every optional part out.
	 */
	public ApplicationInfo getAppInfoFromDB( String canvasUrl)
	{
		return getAppInfoFromDB(canvasUrl, false);
	}

	public ApplicationInfo getAppInfoFromDB( String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType)
	{
		return dao.getAppInfoFromDB(canvasUrl, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType);
	}
	
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception
	{
		return getAppInfoFromDB(ownerzuid, callbackurl, false);
	}
	
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception
	{
		return getAppInfoFromDB(ownerzuid, callbackurl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
	}
	
	public ApplicationInfo getAppInfoFromDB( Long ownerzuid, String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) throws Exception
	{
		// An extra null goes to ApplicationDao between the URL and the version; the caller's
		// callback URL arrives here as canvasUrl.
		return dao.getAppInfoFromDB(ownerzuid, canvasUrl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType);
	}

}
