package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.util.Util;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao {

	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

	/**
	 * Returns owner app id mapped to a list of property maps, one per install row. Each list keeps
	 * the row order the query's sort columns produce.
	 */
	public HashMap getInstalledApplications(Long ownerzuid) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInstalledApplications");
		HashMap installedApps = new HashMap();
		DataObject dobj = getInstalledApplicationsDO(ownerzuid);
		Iterator<Row> iter = dobj.getRows("NEW_INSTALL_INFO");
		while (iter.hasNext()) {
			Row row = iter.next();
			// Assumes each install row has its APPLICATION_INFO row in the same DataObject; a null
			// here fails on the next line.
			Row appInfoRow = dobj.getRow("APPLICATION_INFO", row);
			boolean isPatchAvailable = false;
			ArrayList installedAppsList;
			if (installedApps.containsKey(row.get("OWNER_APP_ID"))) {
				installedAppsList = (ArrayList) installedApps.get(row.get("OWNER_APP_ID"));
			} else {
				installedAppsList = new ArrayList();
			}
			HashMap props = new HashMap();
			props.put("appName", appInfoRow.get("APP_NAME"));
			props.put("appLinkName", appInfoRow.get("CALLBACK_URL"));
			props.put("userAppId", row.get("USER_APP_ID"));
			props.put("ownerAppId", row.get("OWNER_APP_ID"));
			// CREATEDTIME is unboxed, so a null value throws NullPointerException.
			props.put("installedOn", new Date((Long)appInfoRow.get("CREATEDTIME")));
			props.put("sharedBy", row.get("SHARED_BY"));
			props.put("sharedTo", row.get("SHARED_TO"));
			props.put("version", row.get("VERSION"));
			boolean isDataCopyAllowed = false;
			Criteria criteria = new Criteria(new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), row.get("OWNER_APP_ID"), 0);
			// The query brings in every older install row for all apps, so this in-memory criteria
			// repeats the join's owner-app and version conditions to pick the one belonging to
			// this install row.
			criteria = criteria.and(new Criteria(new Column("OLD_INSTALL_INFO", "VERSION"),row.get("VERSION"), 7));
			Row oldInstallInfoRow = dobj.getRow("OLD_INSTALL_INFO", criteria);
			// Copying old data is allowed only when an older install exists and no copied-data
			// property row is present. The property join only admits rows named
			// IS_DATA_COPIED_FROM_OLDAPP with value "true", so any row found here means the data
			// was already copied.
			if (oldInstallInfoRow != null && dobj.getRow("APPLICATION_INFO_PROPERTIES", appInfoRow) == null) {
				isDataCopyAllowed = true;
			}
			props.put("allowToCopyData", isDataCopyAllowed);
			installedAppsList.add(props);
			if (!installedApps.containsKey(row.get("OWNER_APP_ID"))) {
				installedApps.put(row.get("OWNER_APP_ID"), installedAppsList);
			}
		}
		return installedApps;
	}

	private DataObject getInstalledApplicationsDO(Long ownerzuid) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInstalledApplicationsDO");
		// Installed apps are read from the owner's own persistence, addressed by the zuid as a
		// string.
		Persistence pers = AppCreatorUtil.getPersistence("" + (Long) ownerzuid);
		SelectQuery selectquery = new SelectQueryImpl(new Table(
					"WebApplication"));
		selectquery.addSelectColumn(new Column(null, "*"));
		Criteria joinCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
		joinCriteria = joinCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0));
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
		selectquery.addJoin(new Join("WebApplication", "WebApplication", "APPLICATION_INFO",
			"APPLICATION_INFO", joinCriteria, 2));
		selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO",
			new String[] {
				"APP_ID"
			}, new String[] {
				"USER_APP_ID"
			}, "APPLICATION_INFO","NEW_INSTALL_INFO", 2));

		selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), false));
		selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "VERSION"), false));
		selectquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "CREATEDTIME"), false));

		// OLD_INSTALL_INFO is a second alias of APP_INSTALLATION_INFO, joined on the same owner
		// app id plus a version comparison. It feeds the allowToCopyData check in
		// getInstalledApplications.
		joinCriteria = new Criteria(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "VERSION"),new Column("OLD_INSTALL_INFO", "VERSION"), 5));
		selectquery.addJoin(new Join("APP_INSTALLATION_INFO",
			"NEW_INSTALL_INFO", "APP_INSTALLATION_INFO", "OLD_INSTALL_INFO", joinCriteria,1));

		// The property name and value sit in the join condition rather than the WHERE criteria, so
		// apps without that property row are not dropped from the result.
		joinCriteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"),"IS_DATA_COPIED_FROM_OLDAPP", 0));
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_VALUE"), "true", 0));
		selectquery.addJoin(new Join("APPLICATION_INFO",
			"APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES","APPLICATION_INFO_PROPERTIES", joinCriteria,1));
		// This criteria applies to the whole joined query, so apps with no matching install row
		// are left out.
		Criteria criteria = new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_TO_ZUID"), ownerzuid, 0);
		criteria = criteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_BY_ZUID"), ownerzuid, 1));
		selectquery.setCriteria(criteria);
		DataObject dobj = pers.get(selectquery);
		return dobj;
	}

	/**
	 * A status of "reject" selects 8 and any other value selects 7. A null status throws
	 * NullPointerException.
	 */
	public ArrayList<ApplicationInfo> getServices(String status,boolean isAllServices) throws Exception{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getServices");
		ArrayList<ApplicationInfo> services=new ArrayList();
		int statusInt = 7;
		if(status.equals("reject")) {
			statusInt = 8;
		}
		Persistence ownerPersistence = AppCreatorUtil.getPersistence();
		SelectQuery serviceSq=new SelectQueryImpl(new Table("APPLICATION_INFO"));
		serviceSq.addSelectColumn(new Column(null,"*"));
		Criteria serviceCri=new Criteria(new Column("APPLICATION_INFO", "STATUS"), statusInt, 0);
		// When isAllServices is false, only rows with TYPE 2 are returned.
		if(!isAllServices) {
			serviceCri = serviceCri.and(new Criteria(new Column("APPLICATION_INFO", "TYPE"),2,0));
		}

		serviceSq.setCriteria(serviceCri);
		DataObject serviceDobj=ownerPersistence.get(serviceSq);
		Iterator<Row> serviceItr=serviceDobj.getRows("APPLICATION_INFO");
		while(serviceItr.hasNext()) {
			Row serviceRow=serviceItr.next();
			ApplicationInfo info = getAppInfo(serviceRow);
			services.add(info);
		}
		return services;
	}

	/**
	 * Upsert keyed by ZUID and PROP_NAME: it inserts when no row exists and otherwise overwrites
	 * PROP_VALUE.
	 */
	public void addOrUpdateProperty(long zuid, String propName, String propValue) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao addOrUpdateProperty");
		Persistence pers = AppCreatorUtil.getPersistence();
		Criteria criteria = new Criteria(new Column("USER_PROPERTY", "ZUID"), zuid, 0);
		criteria = criteria.and(new Criteria(new Column("USER_PROPERTY", "PROP_NAME"), propName, 0));

		DataObject dobj = pers.get("USER_PROPERTY", criteria);
		// If several rows match, only the one getRow returns is updated.
		Row row = dobj.getRow("USER_PROPERTY");
		if (row == null) {
			row = new Row("USER_PROPERTY");
			row.set("ZUID", zuid);
			row.set("PROP_NAME", propName);
			row.set("PROP_VALUE", propValue);
			dobj.addRow(row);
		} else {
			row.set("PROP_VALUE", propValue);
			dobj.updateRow(row);
		}
		pers.update(dobj);
	}

	public DataObject getInstallationRequest(long appId, Long requestedByZuid, int status) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInstallationRequest");
		Persistence pers = AppCreatorUtil.getPersistence();
		Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), appId, 0);
		criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), requestedByZuid, 0));
		criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), status, 0));

		DataObject dobj = pers.get("APP_INSTALLATION_REQUESTS", criteria);
		return dobj;
	}

	/**
	 * A new request is stored only when this user has no request with status 1 for the app.
	 * Otherwise nothing is written.
	 */
	public void requestApp(ApplicationInfo info, Long userZUID, String ticket, String serverPrefix) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao requestApp");
		long appId = info.getAppId();
		Long ownerZUID = info.getOwnerzuid();
		String ownername = info.getOwnername();
		String username = Util.getScreenName(userZUID);

		Persistence pers = AppCreatorUtil.getPersistence();
		Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), appId, 0);
		criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), userZUID, 0));
		criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), 1, 0));

		DataObject dobj = pers.get("APP_INSTALLATION_REQUESTS", criteria);
		Row row = dobj.getRow("APP_INSTALLATION_REQUESTS");

		if (row == null) {
			// One timestamp is shared by both copies so the two stored rows match.
			long requestedTime = System.currentTimeMillis();
			row = new Row("APP_INSTALLATION_REQUESTS");
			row.set("APP_ID", appId);
			row.set("OWNERNAME", ownername);
			row.set("REQUESTED_BY", username);
			row.set("OWNERNAME_ZUID", ownerZUID);
			row.set("REQUESTED_BY_ZUID", userZUID);
			row.set("STATUS", 1);
			row.set("REQUESTEDTIME", requestedTime);
			dobj.addRow(row);
			pers.update(dobj);

			// A separate Row with the same values is built for the owner's persistence rather than
			// reusing the row already added to dobj.
			Row row1 = new Row("APP_INSTALLATION_REQUESTS");
			row1.set("APP_ID", appId);
			row1.set("OWNERNAME", ownername);
			row1.set("REQUESTED_BY", username);
			row1.set("OWNERNAME_ZUID", ownerZUID);
			row1.set("REQUESTED_BY_ZUID", userZUID);
			row1.set("STATUS", 1);
			row1.set("REQUESTEDTIME", requestedTime);

			// The owner-side copy is written after the default-side update has completed.
			Persistence pers1 = AppCreatorUtil.getPersistence("" + ownerZUID);
			DataObject dobj1 = DataAccess.constructDataObject();
			dobj1.addRow(row1);
			pers1.update(dobj1);
		}
	}

	public boolean isInstalledAppIsPremiumLicensed(String oldAppLinkName, String userzuidStr) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao isInstalledAppIsPremiumLicensed");
		boolean isPremiumLicensed = false;

		//get user installed app info
		Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"),oldAppLinkName,0);
		SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
		selectquery.addSelectColumn(new Column(null, "*"));
		selectquery.addJoin(new Join("APPLICATION_INFO",
						"APP_INSTALLATION_INFO", new String[] {
				"APP_ID"
		}, new String[] {
				"USER_APP_ID"
		}, 2));
		selectquery.setCriteria(appInfoCriteria);

		Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
		DataObject dobj = pers.get(selectquery);
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");

		// With no install row for this link name, the result is false.
		if(appInstallRow != null){
			String sharedByZuidStr = "" + (Long)appInstallRow.get("SHARED_BY_ZUID");
			Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
			Float version = (Float)appInstallRow.get("VERSION");

			SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			versionQuery.addJoin(new Join("APPLICATION_INFO",
							"VERSION_INFO", new String[] {
					"APP_ID"
			}, new String[] {
					"APP_ID"
			}, 2));
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"),ownerAppId, 0);
			// The installed version is passed as both values of the pair the comparator takes. The
			// descending sort with Range(0, 1) keeps at most one VERSION_INFO row.
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"),new float[]{version,version}, 14));
			versionQuery.setCriteria(criteria);
			versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			versionQuery.setRange(new Range(0, 1));

			Persistence ownerPers = null;
			DataObject versionDobj = null;
			// Any failure opening or reading the sharer's persistence is logged and reported as
			// not premium rather than thrown.
			try {
				ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
				versionDobj = ownerPers.get(versionQuery);
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return isPremiumLicensed;
			}

			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				// LICENSE_TYPE is unboxed for the comparison, so a null value throws.
				if((Integer)versionInfoRow.get("LICENSE_TYPE") == 2){
					isPremiumLicensed = true;
				}

			}
		}

		return isPremiumLicensed;
	}

	public boolean isInstalledAppIsSourceRestricted(String userzuidStr, String appLinkName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao isInstalledAppIsSourceRestricted");
		boolean isSourceRestricted = false;

		//get user installed app info
		Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"),appLinkName,0);
		SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
		selectquery.addSelectColumn(new Column(null, "*"));
		selectquery.addJoin(new Join("APPLICATION_INFO",
						"APP_INSTALLATION_INFO", new String[] {
				"APP_ID"
		}, new String[] {
				"USER_APP_ID"
		}, 2));
		selectquery.setCriteria(appInfoCriteria);

		Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
		DataObject dobj = pers.get(selectquery);
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");

		if(appInstallRow != null){
			String sharedByZuidStr = "" + (Long)appInstallRow.get("SHARED_BY_ZUID");
			Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
			Float version = (Float)appInstallRow.get("VERSION");

			SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"),ownerAppId, 0);
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"),new float[]{version,version}, 14));
			versionQuery.setCriteria(criteria);
			versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			versionQuery.setRange(new Range(0, 1));

			Persistence ownerPers = null;
			DataObject versionDobj = null;
			// As in the premium check, a failure reading the sharer's data returns false.
			try {
				ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
				versionDobj = ownerPers.get(versionQuery);
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return isSourceRestricted;
			}

			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				Boolean isWithSource = (Boolean)versionInfoRow.get("WITH_SOURCE");
				// WITH_SOURCE is unboxed, so a null value throws NullPointerException.
				if(!isWithSource){
					isSourceRestricted = true;
				}
			}
		}

		return isSourceRestricted;
	}

	/**
	 * Returns -1 in several cases: no install row, the install was shared by the login user,
	 * reading the sharer's data fails, or the version includes source. Otherwise it returns 0 or
	 * the stored option.
	 */
	public int getInstalledAppSourceRestrictionStatus(String userzuidStr, String loginUserIdStr, String appLinkName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getInstalledAppSourceRestrictionStatus");
		// Parsed before any query, so a non-numeric id throws before anything is read.
		Long loginUserId = Long.parseLong(loginUserIdStr);
		int status = -1;

		//get user installed app info
		Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"),appLinkName,0);
		SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
		selectquery.addSelectColumn(new Column(null, "*"));
		selectquery.addJoin(new Join("APPLICATION_INFO",
						"APP_INSTALLATION_INFO", new String[] {
				"APP_ID"
		}, new String[] {
				"USER_APP_ID"
		}, 2));
		selectquery.setCriteria(appInfoCriteria);

		// Uses the cached read-only persistence, unlike the two checks above.
		ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(userzuidStr);
		DataObject dobj = pers.get(selectquery);
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");

		if(appInstallRow != null){
			Long sharedByZuid = (Long)appInstallRow.get("SHARED_BY_ZUID");
			// SHARED_BY_ZUID must be non-null here, or equals throws.
			if(sharedByZuid.equals(loginUserId)){// if app installed by same user - no restrictions
				return status;
			}
			Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
			Float version = (Float)appInstallRow.get("VERSION");

			SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			versionQuery.addSelectColumn(new Column(null, "*"));
			versionQuery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
			versionQuery.addJoin(new Join("APPLICATION_INFO","APPLICATION_INFO_PROPERTIES", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 1));
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"),ownerAppId, 0);
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"),new float[]{version,version}, 14));
			versionQuery.setCriteria(criteria);
			versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));

			ReadOnlyPersistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				ownerPers = AppCreatorUtil.getCachedPer(""+sharedByZuid);
				versionDobj = ownerPers.get(versionQuery);
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return status;
			}

			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				Boolean isWithSource = (Boolean) versionInfoRow.get("WITH_SOURCE");
				if (!isWithSource) {
					status = 0;
					// Only reached when the version excludes source. Status defaults to 0 unless
					// the WITHOUT_SOURCE_OPTION property overrides it; a non-numeric PROP_VALUE
					// throws NumberFormatException.
					Row propsRow = versionDobj.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION", 0));
					if (propsRow != null) {
						status = Integer.parseInt((String) propsRow.get("PROP_VALUE"));
					}
				}
			}
		}

		return status;
	}

	public void checkAndAddInstallationInfo(String oldAppLinkName, String newAppLinkName, String ownerzuidStr) throws Exception {
		// new Long throws NumberFormatException for a non-numeric string before the Long overload
		// runs.
		checkAndAddInstallationInfo(oldAppLinkName,newAppLinkName,new Long(ownerzuidStr));
	}

}
