package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanBean;
import com.zoho.creator.pricing.UpdatePlanImpl;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao {

	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class
			.getName());

	/**
	 * Copies an installation record from the app at oldAppLinkName to the app at newAppLinkName
	 * for ownerzuid. Nothing is written unless the old app has an installation row and the
	 * sharer's version row passes the source check.
	 */
	public void checkAndAddInstallationInfo(final String oldAppLinkName,
			final String newAppLinkName, final Long ownerzuid) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getMyUsers");
		final String ownerzuidStr = ownerzuid + "";

		// get app details
		Criteria webAppCriteria = new Criteria(new Column("WebApplication","LINK_NAME"), oldAppLinkName, 0);
		// APPLICATION_INFO is tied to WebApplication by a CALLBACK_URL equal to the link name. It
		// is also limited to this owner, so another owner's row with the same callback URL is not
		// joined.
		Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));

		SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
		selectquery.addSelectColumn(new Column(null, "*"));
		selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO",
				joinCriteria, 2));
		selectquery.addJoin(new Join("APPLICATION_INFO",
				"APP_INSTALLATION_INFO", new String[] { "APP_ID" },
				new String[] { "USER_APP_ID" }, 2));
		selectquery.setCriteria(webAppCriteria);
		Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);

		DataObject dobj = pers.get(selectquery);
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
		Row webAppRow = dobj.getRow("WebApplication");
		//check source and license type, then update installation count

		if (appInstallRow != null) {
			String sharedBy = (String) appInstallRow.get("SHARED_BY");
			String sharedTo = (String) appInstallRow.get("SHARED_TO");
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Long sharedByZUID = (Long) appInstallRow.get("SHARED_BY_ZUID");
			String sharedByZUIDStr = sharedByZUID + "";
			Long sharedToZUID = (Long) appInstallRow.get("SHARED_TO_ZUID");
			String sharedToZUIDStr = sharedByZUID + "";
			Float version = (Float) appInstallRow.get("VERSION");
			SelectQuery versionQuery = new SelectQueryImpl(
					new Table("VERSION_INFO"));
			versionQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO",
					"APP_ID"), ownerAppId, 0);
			// Both entries hold the installed version from the installation row. A null VERSION
			// throws on unboxing at this point.
			float[] betVals = new float[2];
			betVals[0] = version;
			betVals[1] = version;
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO",
					"VERSION"), betVals, 14));
			versionQuery.setCriteria(criteria);
			versionQuery.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO",
					new String[0], new String[0], 2));
			Persistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				// Version info is read from the sharer's space, through SHARED_BY_ZUID, not from
				// the installer's persistence. If that read throws, the method logs and returns
				// before anything is written.
				ownerPers = AppCreatorUtil.getPersistence(sharedByZUIDStr);
				versionDobj = ownerPers.get(versionQuery);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return;
			}
			// A new installation is recorded only when LICENSE_TYPE is 2, or the version was
			// shared without source. WITH_SOURCE is read only when LICENSE_TYPE is not 2. Both are
			// unboxed, so a null in either column throws.
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			//Check the source
			if (versionInfoRow != null
					&& (((Integer) versionInfoRow.get("LICENSE_TYPE"))
							.intValue() == 2 || !(Boolean) versionInfoRow
							.get("WITH_SOURCE"))) {
				Row appInfoRow = dobj.getRow("APPLICATION_INFO");
				// The new APPLICATION_INFO starts from the old one's fields. It then takes the new
				// link name as callback URL, the current time and the new web app's name.
				ApplicationInfo info = getAppInfo(appInfoRow);
				info.setCallbackUrl(newAppLinkName);
				info.setCreatedTime(System.currentTimeMillis());
				// webAppRow now points at the new app. If no WebApplication has newAppLinkName,
				// the get on the next line throws.
				DataObject webAppDO = pers
						.get("WebApplication", new Criteria(new Column("WebApplication","LINK_NAME"), newAppLinkName, 0));
				webAppRow = webAppDO.getRow("WebApplication");
				info.setAppName((String) webAppRow.get(2));

				//Setting the unique name for the canvasurl
				String canvasUrl = webAppRow.get(1) + "_" + newAppLinkName;
				if(canvasUrl.length() > 50){
					canvasUrl = canvasUrl.substring(0, 50);
				}

				info.setCanvasurl(canvasUrl);

				Row newAppInfoRow = getAppInfo(info);
				Row newAppInstallRow = new Row("APP_INSTALLATION_INFO");
				newAppInstallRow.set("USER_APP_ID", newAppInfoRow.get("APP_ID"));
				newAppInstallRow.set("OWNER_APP_ID", ownerAppId);
				newAppInstallRow.set("VERSION", version);
				newAppInstallRow.set("SHARED_BY", sharedBy);
				newAppInstallRow.set("SHARED_TO", sharedTo);
				newAppInstallRow.set("SHARED_BY_ZUID", sharedByZUID);
				newAppInstallRow.set("SHARED_TO_ZUID", sharedToZUID);

				// dobj still holds the rows read by the join, so the new rows go in beside them
				// and one update writes both in the installer's space.
				dobj.addRow(newAppInfoRow);
				dobj.addRow(newAppInstallRow);
				pers.update(dobj);

				// When sharer and recipient differ, the sharer's space also gets its own copy of
				// the installation row. When they are equal, only the installer's space is
				// written. A null SHARED_BY_ZUID throws here.
				if (!sharedByZUID.equals(sharedToZUID)) {
					DataObject ownerDobj = DataAccess.constructDataObject();
					Row ownerNewAppInstallRow = new Row(
							"APP_INSTALLATION_INFO");
					ownerNewAppInstallRow.set("USER_APP_ID", newAppInfoRow.get("APP_ID"));
					ownerNewAppInstallRow.set("OWNER_APP_ID", ownerAppId);
					ownerNewAppInstallRow.set("VERSION", version);
					ownerNewAppInstallRow.set("SHARED_BY", sharedBy);
					ownerNewAppInstallRow.set("SHARED_TO", sharedTo);
					ownerNewAppInstallRow.set("SHARED_BY_ZUID", sharedByZUID);
					ownerNewAppInstallRow.set("SHARED_TO_ZUID", sharedToZUID);
					ownerDobj.addRow(ownerNewAppInstallRow);
					ownerPers.update(ownerDobj);
				}
				LOGGER.log(Level.SEVERE,"[Marketplace DEBUG]sharedByZUIDStr - {0}",new Object[]{sharedByZUIDStr});

				// Adds one to the count the sharer's bean reports. The result is stored as
				// INSTALL_COUNT on the public listing found by the sharer's CANVAS_URL. If no
				// public row exists, no count is written.
				ApplicationBean ownerBean = (ApplicationBean) BeanUtil
						.lookup("ApplicationBean", sharedByZUIDStr);
				int count = ownerBean.getAppInstallationCount(ownerAppId).intValue();
				count++;


				//update owner apps installation count
				Row ownerAppRow = versionDobj.getRow("APPLICATION_INFO");
				DataObject pubDobj = getPublicAppDO((String) ownerAppRow.get("CANVAS_URL"));
				Row pubRow = pubDobj.getRow("APPLICATION_INFO");
				if (pubRow != null) {
					pubRow.set("INSTALL_COUNT", Integer.valueOf(count));
					pubDobj.updateRow(pubRow);
					AppCreatorUtil.getPersistence("Public").update(pubDobj);
				}
			}
		}
	}

	/**
	 * Returns one Properties per active MyUsers row that passes the EMAIL_ID check against
	 * ZC_EMAIL_IDS. zuid is stored as a Long through put, so getProperty("zuid") returns null and
	 * callers must use get.
	 */
	public ArrayList getMyUsers(Long loginUserZuid) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getMyUsers");
		ArrayList<Properties> myUsers = new ArrayList<>();

		Persistence pers = AppCreatorUtil.getPersistence();
		if( loginUserZuid != null )
			pers = AppCreatorUtil.getPersistence(String.valueOf(loginUserZuid));
		SelectQuery selQry = new SelectQueryImpl(new Table("MyUsers"));
		selQry.addSelectColumn(new Column("MyUsers", "*"));
		Criteria cc = new Criteria(new Column("MyUsers", "STATUS"), "Active",0);
		cc = cc.and(new Criteria(new Column("MyUsers", "EMAIL_ID"), AppCreatorUtil.getPrimitiveStringArray(DataModelConstants.ZC_EMAIL_IDS), 9));
		selQry.setCriteria(cc);

		DataObject dobj = pers.get(selQry);
		Iterator iterator = dobj.getRows("MyUsers");
		Row row = null;
		HashMap usersMap = new HashMap();
		String ulist = "";
		String username;
		Long userzuid;
		while(iterator.hasNext()){
			row = (Row) iterator.next();
			username = ((String)row.get("USER_NAME"));
			userzuid = ((Long)row.get("ZUID"));

			Properties props = new Properties();

			props.setProperty("name",username);
			props.put("zuid",userzuid);
			props.setProperty("isOnline","false");

			// Keyed by user name, so duplicate names keep only the last entry while the list keeps
			// all. ulist ends with a comma, for example "a,b,".
			usersMap.put(username,props);
			ulist+=username+",";

			myUsers.add(props);
		}

		setOnlineStatus(ulist, usersMap);

		return myUsers;
	}

	public void setOnlineStatus(String ulist, Map usersMap) throws Exception{
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao setOnlineStatus");

		final boolean isChatEnabled = false;

		final Hashtable usersStatus = new Hashtable();


		Enumeration keys = usersStatus.keys();
		String username;
		Map userMap;
		while(keys.hasMoreElements()){
			username = (String)keys.nextElement();
			userMap = (Map)usersMap.get(username);
			if(isChatEnabled)
			{
				userMap.put("isOnline",usersStatus.get(username));
			}else
			{
				userMap.put("isOnline",false);
			}
		}
	}

	public void addDefaultTaskInput(Long taskInputId,String varName, String varValue) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao addDefaultTaskInput");
		Persistence pers = AppCreatorUtil.getPersistence();
		DataObject dobj = DataAccess.constructDataObject();
		Row row = null;

		row = new Row("Scheduler_Def_Task_Input");
		// Columns are set by index. Index 4 holds the value that getTaskInputParamValue reads
		// back.
		row.set(1, taskInputId);
		row.set(3, "CHAR");
		row.set(2, varName);
		row.set(4, varValue);
		dobj.addRow(row);
		pers.add(dobj);

	}

	/**
	 * Changes every row matching both id and name. When none match, nothing changes and no row is
	 * added.
	 */
	public void updateDefaultTaskInput(Long taskInputId,String varName, String varValue) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao updateDefaultTaskInput");
		Criteria criteria = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), taskInputId, 0);
		criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), varName, 0));
		UpdateQuery updateQuery = new UpdateQueryImpl("Scheduler_Def_Task_Input");
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("VARIABLE_VALUE", varValue);
		Persistence pers = AppCreatorUtil.getPersistence();
		pers.update(updateQuery);
	}


	/**
	 * origInfo's count goes up in memory even when no public row is found. The public row gets
	 * both that count and origInfo's rating.
	 */
	public void updateInstalledAppStatus(Long taskInputId, String newCallbackUrl, ApplicationInfo origInfo, boolean isAppInstalled) throws Exception{
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao updateInstalledAppStatus");
		updateDefaultTaskInput(taskInputId, "NEW_CALLBACKURL", newCallbackUrl);
		if (isAppInstalled) {
			origInfo.setCount(origInfo.getCount() + 1);
			// update public space.
			DataObject pubDobj = getPublicAppDO(origInfo.getCanvasurl());
			Row pubRow = pubDobj.getRow("APPLICATION_INFO");
			if (pubRow != null) {
				pubRow.set("INSTALL_COUNT", Integer.valueOf(origInfo.getCount()));
				pubRow.set("AVG_RATING", Float.valueOf(origInfo.getRating()));
				pubDobj.updateRow(pubRow);
				AppCreatorUtil.getPersistence("Public").update(pubDobj);
			}
		}
	}


	public void removeDefaultTaskInput(Long taskInputId) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao removeDefaultTaskInput");
		Criteria cr = new Criteria(new Column("Scheduler_Task_Input", "SCHEDULE_ID"), taskInputId, 0);
		AppCreatorUtil.getPersistence().delete(cr);
	}

	public String getTaskInputParamValue(Long taskInputId, String paramName) throws DataAccessException{
		return getTaskInputParamValue(taskInputId, paramName, null);
	}

	public String getTaskInputParamValue(Long taskInputId, String paramName, String sharedBy) throws DataAccessException{
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getTaskInputParamValue");
		Criteria criteria = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), taskInputId, 0);
		criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), paramName, 0));
		Persistence pers;
		if(sharedBy != null){
			pers = AppCreatorUtil.getPersistence(sharedBy);
		}else{
			pers = AppCreatorUtil.getPersistence();
		}
		DataObject dobj = pers.get("Scheduler_Def_Task_Input", criteria);
		return ((String) dobj.getFirstValue("Scheduler_Def_Task_Input", 4));
	}

	public String getInstalledAppCallbackUrl(Long taskInputId) {
		return getInstalledAppCallbackUrl(taskInputId, null);
	}

	public String getInstalledAppCallbackUrl(Long taskInputId, String sharedBy) {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getInstalledAppCallbackUrl");
		try {
			 return getTaskInputParamValue(taskInputId, "NEW_CALLBACKURL", sharedBy);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception", e);
		}
		// Any failure returns this fixed string instead of null, so a null check cannot detect it.
		return "YET TO IMPLEMENT";
	}

	public Row getWebAppRow(String callbackUrl) {
		return getWebAppRow(callbackUrl, null);
	}

	public Row getWebAppRow(String callbackUrl, String ownerZuid) {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getWebAppRow");
		try {
			Persistence pers = null;
			if (ownerZuid == null) {
				pers = AppCreatorUtil.getPersistence();
			} else {
				pers = AppCreatorUtil.getPersistence(ownerZuid);
			}
			// SELECT * FROM WebApplication WHERE LINK_NAME = :1
			Table table = new Table("WebApplication");
			SelectQuery selectQuery = new SelectQueryImpl(table);
			selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column("WebApplication",
					"LINK_NAME"), callbackUrl, 0);
			selectQuery.setCriteria(criteria);
			DataObject dobj = pers.get(selectQuery);
			return dobj.getRow("WebApplication");
		} catch (Exception e) {
			// Any failure returns null, the same result as when no row matches.
			LOGGER.log(Level.SEVERE,"Exception", e);
		}
		return null;
	}

	/**
	 * A developerID of -1 skips everything. The default workspace, when present, replaces the
	 * developer ID as the space for the plan and DEVELOPER_INFO. An app limit below 10 is raised
	 * to 10, and a limit of -1 is left alone.
	 */
	public void makeDeveloper(final long developerID, final String devName, final boolean isDeveloper) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao makeDeveloper");
		if (developerID != -1) {
			Long spaceID = developerID;
			Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(Long.valueOf(developerID));
			spaceID = (defaultWorkspace != null ? defaultWorkspace : spaceID);
			Persistence per = AppCreatorUtil.getPersistence(String.valueOf(spaceID));
			UpdatePlanBean updatePlan = UpdatePlanImpl.getInstance(String.valueOf(spaceID));
			final long maxNoOfApps = updatePlan.getMaxLimit(Limit.APPS);
			if( ( maxNoOfApps != -1 ) && maxNoOfApps < 10 ){
				updatePlan.updateZCUsageProMaxlimit(Limit.APPS.getLimitName(), 10L);
			}
			boolean isRowExists = true;
			DataObject developerDO = per.get("DEVELOPER_INFO", new Criteria(new Column(
					"DEVELOPER_INFO",
					"DEVELOPER_ID"),
					Long.valueOf(developerID), 0
					));
			Row developerRow = developerDO
					.getRow("DEVELOPER_INFO");
			if (developerRow == null) {
				isRowExists = false;
				developerRow = new Row("DEVELOPER_INFO");
			}
			developerRow.set("DEVELOPER_ID", Long.valueOf(developerID));
			developerRow.set("DEVELOPER_NAME", devName);
			developerRow.set("ISDEVELOPER", Boolean.valueOf(isDeveloper));
			// REGISTERED_TIME is reset on every call, including updates of an existing row.
			developerRow.set("REGISTERED_TIME", Long.valueOf(System.currentTimeMillis()));
			if (isRowExists) {
				developerDO.updateRow(developerRow);
			} else {
				developerDO.addRow(developerRow);
			}
			per.update(developerDO);
		}
	}

	/**
	 * @param demousername
	 * @param democallbackurl
	 * @return result={ownername, dev_callback_url}
	 */
	public String[] getOwnerNameAndCallbackUrl(String demousername, String democallbackurl) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getOwnerNameAndCallbackUrl");
		Long demouserid = null;
		try {
			// demousername may be a numeric ZUID or a screen name. A number is replaced by its
			// screen name; otherwise the ZUID is looked up from the name.
			demouserid = Long.parseLong(demousername);
			demousername = Util.getScreenName(demouserid);
		} catch (NumberFormatException e) {
			demouserid = Util.getZUID(demousername);
		}

		// Stays {null, null} unless both lookups find a row. Errors are logged, not thrown.
		String[] result = { null, null };
		try {
			ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(demouserid+"");
			DataObject dobj = pers.get("APPLICATION_INFO", new Criteria( new Column("APPLICATION_INFO", "CALLBACK_URL"), democallbackurl, 0));
			Row row = dobj.getRow("APPLICATION_INFO");
			if (row != null) {
				String ownername = (String) row.get("OWNERNAME");
				// A null OWNER_ZUID becomes the string "null" here.
				String ownerzuidStr = (Long) row.get("OWNER_ZUID")+"";
				SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
				selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
				selectquery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO",new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));
				Criteria criteria = new Criteria(new Column("VERSION_INFO", "DEMO_ACCOUNT_ID"), demouserid, 0);
				criteria = criteria.and(new Criteria(new Column( "VERSION_INFO", "DEMO_LINK_NAME"), democallbackurl, 0));
				selectquery.setCriteria(criteria);
				ReadOnlyPersistence owner_pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
				DataObject owner_dobj = owner_pers.get(selectquery);
				Row owner_row = owner_dobj.getRow("APPLICATION_INFO");
				if (owner_row != null) {
					String callbackUrl = (String) owner_row.get("CALLBACK_URL");
					result = new String[] { ownername, callbackUrl };
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error : " + e);
		}
		return result;
	}

	/**
	 * Only infos whose type is neither 0 nor 1 are checked, and only the first info per callback
	 * URL is tracked. Each of those whose URL has no WebApplication row gets status 5. An empty
	 * list does nothing.
	 */
	public void updateAppStatus(ArrayList<ApplicationInfo> infos) throws Exception
	{
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao updateAppStatus");
		if (infos.size() > 0) {
			List<String> callbackUrls = new ArrayList<>();
			HashMap<String,ApplicationInfo> urlsVsInfo = new HashMap<>();
			ApplicationInfo info;
			for (int i = 0; i < infos.size(); i++) {
				info = infos.get(i);
				String callbackUrl = info.getCallbackUrl();
				if(info.getType() != 0 && info.getType() != 1 && !callbackUrls.contains(callbackUrl)){
					callbackUrls.add(callbackUrl);
					urlsVsInfo.put(callbackUrl,info);
				}
			}
			ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer();
			DataObject dobj = pers.get("WebApplication",new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrls.toArray(), 8));
			Iterator<Row> iterator = dobj.getRows("WebApplication");
			Row row = null;
			while (iterator.hasNext()) {
				row = iterator.next();
				// Column 7 is read as the link name. Every URL found is dropped, so only URLs
				// without a web application remain.
				String callbackUrl = (String) row.get(7);
				callbackUrls.remove(callbackUrl);
				urlsVsInfo.remove(callbackUrl);
			}
			// apps whose web application no longer exists
			for (int i = 0; i < callbackUrls.size(); i++) {
				String callbackUrl = callbackUrls.get(i);
				info = urlsVsInfo.get(callbackUrl);
				info.setStatus(5);
			}
		}
	}

}
