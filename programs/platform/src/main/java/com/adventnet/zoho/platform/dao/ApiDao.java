/*
 * Per-user database helpers for applications and the Google Apps integration. They rewrite a
 * user's UserSettings row, store Google Apps sign-in properties for a web application, create a
 * Google Apps ISC ticket record, and find the newest installed copy of an owner's application.
 * Each write opens the user's Persistence through AppCreatorUtil, edits one DataObject and saves
 * it with a single update call. Lookups by canvas URL or by owner plus callback URL turn into an
 * application id through the shared ApplicationDao, then go to the id-based query.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.ApplicationProperties;
import com.adventnet.appcreator.wel.util.WorkEngineUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton reached only through getInstance, because the constructor is private.
 */
public class ApiDao {
	/**
	 * Static, and set only by the constructor, so it is filled once the first getInstance call has
	 * built the instance.
	 */
	private static ApplicationDao dao = null;
	private static ApiDao apiDao = null;
	
	private ApiDao() {
		dao = ApplicationDao.getInstance();
	}
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static ApiDao getInstance() {
		if(apiDao == null) {
			apiDao = new ApiDao();
		}
		return apiDao;
	}
	
	/**
	 * Sets the user's UserSettings row to fixed values: both bars on, and empty sign-out and image
	 * URLs.
	 */
	public void rebrandAsExternalService(Long userZUID) throws Exception {
		boolean isBottomBar = true, isTopBar = true;
		String signOutUrl = "", imgUrl = "";
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
		// The local DataObject named dao hides the static ApplicationDao field inside this method.
		// A null Criteria reads the UserSettings table with no filter.
		DataObject dao=pers.get("UserSettings",(Criteria)null);
        Row usrSettingsRow= dao.getRow("UserSettings");
        // A missing row is added and an existing one is updated. Either way, the changes reach
        // storage only through pers.update below.
        if(usrSettingsRow==null){
            usrSettingsRow=new Row("UserSettings");
            usrSettingsRow.set("IS_TOPBAR", isTopBar);
	    	usrSettingsRow.set("IS_BOTTOMBAR",isBottomBar);
	    	usrSettingsRow.set("SIGNOUT_URL", signOutUrl);
	    	usrSettingsRow.set("IMAGE_URL",imgUrl);
	    	dao.addRow(usrSettingsRow);
        }
        else {
        	usrSettingsRow.set("IS_TOPBAR", isTopBar);
        	usrSettingsRow.set("IS_BOTTOMBAR",isBottomBar);
	    	usrSettingsRow.set("SIGNOUT_URL", signOutUrl);
	    	usrSettingsRow.set("IMAGE_URL",imgUrl);
        	dao.updateRow(usrSettingsRow);
        }
        pers.update(dao);
	}
	
	/**
	 * Finds the web application whose LINK_NAME equals callbackUrl, then passes its APPLICATION_ID
	 * to the id-based overload.
	 */
	public void setGAppAsDefaultSignIn(Long userZUID, String callbackUrl, String domainName) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
		Criteria criteria = new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0);
		DataObject appDO = pers.get("WebApplication", criteria);
		Long webAppId = (Long)appDO.getRow("WebApplication").get("APPLICATION_ID");
		
		setGAppAsDefaultSignIn(userZUID, webAppId, domainName);
	}
	
	/**
	 * Writes two properties under the Zoho space id for this application: key 1201 gets
	 * "GoogleApps" and key 1202 gets the domain name. The userZUID argument is not read here.
	 */
	public void setGAppAsDefaultSignIn(Long userZUID, Long webAppId, String domainName) throws Exception {
		ApplicationProperties.addOrUpdateAppProperty(AppCreatorUtil.getZohoSpaceId(), webAppId, 
				1201, "GoogleApps");
		ApplicationProperties.addOrUpdateAppProperty(AppCreatorUtil.getZohoSpaceId(), webAppId, 
				1202, domainName);
	}
	
	/**
	 * Adds, at most once per account, a ZC_Account_ISC_Config row that holds an ISC ticket for the
	 * Gapps service.
	 */
	public void initISCTicketForGApps(Long userZUID, Long zuid, String userTicket,
			String ipAddress) throws Exception {
		// Reads the account together with its ZUID mapping and ISC config rows in one query, so
		// the later checks run against this one DataObject.
		SelectQuery zcAccConfigQuery = new SelectQueryImpl(new Table("ZC_Account"));
		zcAccConfigQuery.addSelectColumn(new Column(null, "*"));
		zcAccConfigQuery.addJoin(new Join("ZC_Account", "ZC_Account_ZUID", new String[]{"ZC_ACCOUNT_ID"}, new String[]{"ZC_ACCOUNT_ID"}, 1));
		zcAccConfigQuery.addJoin(new Join("ZC_Account", "ZC_Account_ISC_Config", new String[]{"ZC_ACCOUNT_ID"}, new String[]{"ZC_ACCOUNT_ID"}, 1));
		int serviceId = WorkEngineUtil.getServiceID("Gapps");
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
		DataObject dobj = pers.get(zcAccConfigQuery);
		Criteria criteria = new Criteria(new Column("ZC_Account_ISC_Config", "SERVICE_ID"), serviceId, 0);
		Row zcAccISCConfigRow = dobj.getRow("ZC_Account_ISC_Config", criteria);
		// A config row already present for this service ends the method after a log entry, so no
		// second ticket is created.
		if(zcAccISCConfigRow != null) {
			Logger.getLogger(ApiDao.class.getName()).log(Level.SEVERE, "ApiDao :: initISCTicketForGApps :: ZC_ACCOUNT_ISC_CONFIG tracking :: serviceId :: {0}", serviceId);
			return;
		}
		// With no ZUID mapping, the method makes sure an account row exists and links it to the
		// given zuid before the ticket row refers to it.
		if(!dobj.containsTable("ZC_Account_ZUID")) {
			Row zcAccountRow = dobj.getRow("ZC_Account");
			if(zcAccountRow == null) {
				zcAccountRow = new Row("ZC_Account");
				dobj.addRow(zcAccountRow);
			}
			Row zcAccountZUIDRow = new Row("ZC_Account_ZUID");
			zcAccountZUIDRow.set("ZC_ACCOUNT_ID", zcAccountRow.get("ZC_ACCOUNT_ID"));
			zcAccountZUIDRow.set("ZOHO_ACCOUNT_ID", zuid);
			dobj.addRow(zcAccountZUIDRow);
		}
		Row zcAcc = dobj.getRow("ZC_Account");
		String iscScope = WorkEngineUtil.getISCScope(serviceId);
		String desc = "ISC Ticket for Creator gallery app";
		// Asks IAM for a ticket scoped to this service, based on the caller's user ticket and IP
		// address, for the current service name.
		String iscTicket = IAMProxy.getInstance().getAuthAPI().generateISCTicket(userTicket,
				IAMProxy.getInstance().getCurrentServiceName(), iscScope, desc, ipAddress);
		zcAccISCConfigRow = new Row("ZC_Account_ISC_Config");
		zcAccISCConfigRow.set("ZC_ACCOUNT_ID", zcAcc.get("ZC_ACCOUNT_ID"));
		zcAccISCConfigRow.set("SERVICE_ID", serviceId);
		zcAccISCConfigRow.set("ISC_TICKET", iscTicket);
		dobj.addRow(zcAccISCConfigRow);
		// One update saves every row added above: the account row, the ZUID mapping and the ISC
		// config row.
		pers.update(dobj);
	}
	
	/**
	 * Returns null when the canvas URL maps to no application id. Otherwise it uses the id-based
	 * lookup.
	 */
	public Row getLatestInstalledAppRow(Long userZUID, String canvasUrl) throws Exception {
		Long ownerAppId = dao.getActualAppId(canvasUrl);
		if(ownerAppId == null) {
			return null;
		}
		return getLatestInstalledAppRow(userZUID, ownerAppId);
	}
	
	/**
	 * Finds the application by owner and callback URL. It returns null if none exists, or else
	 * looks up the latest installation of that app id.
	 */
	public Row getLatestInstalledAppRow(Long userzuid, Long ownerzuid, String callbackurl) throws Exception {
		ApplicationInfo info = getAppInfoFromDB(ownerzuid, callbackurl);
		if(info == null) {
			return null;
		}
		return getLatestInstalledAppRow(userzuid,Long.valueOf(info.getAppId()));
	}
	
	/**
	 * This method returns the latest installed version of app row from APPLICATION_INFO table
	 * @param userZUID user zuid 
	 * @param ownerAppId ownerApp Id
	 * @return latest installed version of app row
	 * @throws Exception
	 */
	public Row getLatestInstalledAppRow(Long userZUID, Long ownerAppId) throws Exception  {
		// Joins each installation to its APPLICATION_INFO row (USER_APP_ID = APP_ID) and keeps
		// only rows for this owner app. It sorts by VERSION with the ascending flag false and
		// keeps the first single row through Range(0, 1). So if versions 1.0, 1.2 and 2.0 are
		// installed, the row for 2.0 is returned.
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
		SelectQuery appsQuery = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
		appsQuery.addSelectColumn(new Column(null, "*"));
		appsQuery.addJoin(new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[] {"USER_APP_ID"}, new String[] {"APP_ID"}, 2));
		Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), ownerAppId, 0);
		appsQuery.setCriteria(criteria);
		appsQuery.addSortColumn(new SortColumn(new Column("APP_INSTALLATION_INFO", "VERSION"), false));
		appsQuery.setRange(new Range(0, 1));
		DataObject appDO = pers.get(appsQuery);
		return appDO.getRow("APPLICATION_INFO");
	}
	
	public ApplicationInfo getAppInfoFromDB(String canvasUrl) {
		return getAppInfoFromDB(canvasUrl, false);
	}
	
	/**
	 * A single flag turns on all five optional parts together. The version is null.
	 */
	public ApplicationInfo getAppInfoFromDB(String canvasUrl, boolean fillAllInfos) {
		return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
	}
	
	public ApplicationInfo getAppInfoFromDB(String canvasUrl, Float version, boolean includeInfoProps,
			boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) {
		return dao.getAppInfoFromDB(canvasUrl, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType);
	}
	
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception {
		return getAppInfoFromDB(ownerzuid, callbackurl, false);
	}
	
	/**
	 * Same as the canvas variant: the one flag switches on all five optional parts, with a null
	 * version.
	 */
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
		return getAppInfoFromDB(ownerzuid, callbackurl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
	}
	
	/**
	 * Hands the call to ApplicationDao and passes null as the third argument, between the callback
	 * URL and the version.
	 */
	public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, Float version, boolean includeInfoProps,
			boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) throws Exception {
		return dao.getAppInfoFromDB(ownerzuid, callbackurl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType);
	}
}
