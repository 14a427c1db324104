package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queries and updates app, installation and version records across the per-user stores and the
 * public store.
 */
public class ApplicationDao {

	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class
			.getName());

	/**
	 * Returns true only when the installed app's shared version is marked without source. It
	 * returns false when there is no installation row, no version row, or the sharer's store
	 * fails.
	 */
	public boolean isInstalledAppIsSourceRestricted(String userzuidStr,
			String appLinkName) throws Exception {
		boolean isSourceRestricted = false;
		Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO",
				"CALLBACK_URL"), appLinkName, 0);
		SelectQuery selectquery = new SelectQueryImpl(new Table(
				"APPLICATION_INFO"));

		selectquery.addSelectColumn(new Column(null, "*"));
		selectquery.addJoin(new Join("APPLICATION_INFO",
				"APP_INSTALLATION_INFO", new String[] { "APP_ID" },
				new String[] { "USER_APP_ID" }, 2));

		selectquery.setCriteria(appInfoCriteria);
		Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
		DataObject dobj = pers.get(selectquery);
		// Null when the app has no installation row, i.e. it was not installed from someone else.
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
		if (appInstallRow != null) {
			String sharedByZuidStr = (Long) appInstallRow.get("SHARED_BY_ZUID") + "";
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Float version = (Float) appInstallRow.get("VERSION");
			SelectQuery versionQuery = new SelectQueryImpl(new Table(
					"VERSION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO",
					"APP_ID"), ownerAppId, 0);
			// Both bounds of this criteria are the installed version.
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO",
					"VERSION"), new float[] { version, version },
					14));
			versionQuery.setCriteria(criteria);
			versionQuery.addSortColumn(new SortColumn(new Column(
					"VERSION_INFO", "VERSION"), false));
			// Only the first row after sorting is fetched.
			versionQuery.setRange(new Range(0, 1));
			Persistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				ownerPers = AppCreatorUtil
						.getPersistence(sharedByZuidStr);
				versionDobj = ownerPers.get(versionQuery);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				// A failed lookup is logged and reported as not restricted.
				return isSourceRestricted;
			}
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				// WITH_SOURCE must be non-null; it is unboxed here.
				if (!(Boolean) versionInfoRow.get("WITH_SOURCE")) {
					isSourceRestricted = true;
				}
				
			}
		}
		return isSourceRestricted;
	}
	
	/**
	 * Returns -1 when the app is not an installed copy, when the login user is the sharer, when
	 * the sharer's store cannot be read, or when the version includes source. Otherwise it returns
	 * 0, or the number stored as WITHOUT_SOURCE_OPTION.
	 */
	public int getInstalledAppSourceRestrictionStatus(String userzuidStr,
			String loginUserIdStr, String appLinkName) throws Exception {
		// Throws NumberFormatException if the login user id is not numeric.
		Long loginUserId = Long.parseLong(loginUserIdStr);
		int status = -1;
		Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO",
				"CALLBACK_URL"), appLinkName, 0);
		SelectQuery selectquery = new SelectQueryImpl(new Table(
				"APPLICATION_INFO"));

		selectquery.addSelectColumn(new Column(null, "*"));
		selectquery.addJoin(new Join("APPLICATION_INFO",
				"APP_INSTALLATION_INFO", new String[] { "APP_ID" },
				new String[] { "USER_APP_ID" }, 2));

		selectquery.setCriteria(appInfoCriteria);
		ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(userzuidStr);
		DataObject dobj = pers.get(selectquery);
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
		if (appInstallRow != null) {
			Long sharedByZuid = (Long) appInstallRow.get("SHARED_BY_ZUID");
			// Requires SHARED_BY_ZUID to be non-null; the sharer is never restricted from their
			// own app.
			if (sharedByZuid.equals(loginUserId)) {
				return status;
			}
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Float version = (Float) appInstallRow.get("VERSION");
			SelectQuery versionQuery = new SelectQueryImpl(new Table(
					"APPLICATION_INFO"));
			versionQuery.addSelectColumn(new Column(null, "*"));
			versionQuery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
			versionQuery.addJoin(new Join("APPLICATION_INFO","APPLICATION_INFO_PROPERTIES",new String[]{"APP_ID"},new String[]{"APP_ID"},1));
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO",
					"APP_ID"), ownerAppId, 0);
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO",
					"VERSION"), new float[] { version, version },
					14));
			versionQuery.setCriteria(criteria);
			
			versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			ReadOnlyPersistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				ownerPers = AppCreatorUtil.getCachedPer(sharedByZuid+"");
				versionDobj = ownerPers.get(versionQuery);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return status;
			}
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				if (!(Boolean) versionInfoRow.get("WITH_SOURCE")) {
					status = 0;
					Row propsRow = versionDobj.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION", 0));
					if(propsRow != null){
						// PROP_VALUE must hold an integer string or parsing throws.
						status = Integer.parseInt((String)propsRow.get("PROP_VALUE"));
					}
				}
				
			}
		}
		return status;
	}

	/**
	 * Adds APPLICATION_INFO and APP_INSTALLATION_INFO entries for the cloned
	 * app when the installed version has licence type 2 or is without source
	 * 
	 * @param oldAppLinkName
	 *            the linkname of the installed app
	 * @param newAppLinkName
	 *            the linkname of the cloned app
	 * @throws Exception
	 */
	public void checkAndAddInstallationInfo(String oldAppLinkName,
			String newAppLinkName, String ownerzuidStr) throws Exception {
		// Throws NumberFormatException if the owner id string is not numeric.
		checkAndAddInstallationInfo(oldAppLinkName, newAppLinkName, new Long(
				ownerzuidStr));
	}

	/**
	 * Re-reads the installed app and its installation by the old link name; the join criteria also
	 * require the app info to belong to this owner, so installations owned by others are never
	 * copied.
	 */
	public void checkAndAddInstallationInfo(String oldAppLinkName,
			String newAppLinkName, Long ownerzuid) throws Exception {
		String ownerzuidStr = ownerzuid + "";
		Criteria webAppCriteria = new Criteria(new Column("WebApplication",
				"LINK_NAME"), oldAppLinkName, 0);
		Criteria joinCriteria = new Criteria(new Column("WebApplication",
				"LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"),
				0);
		joinCriteria = joinCriteria.and(new Criteria(new Column(
				"APPLICATION_INFO", "OWNER_ZUID"), ownerzuid,
				0));

		SelectQuery selectquery = new SelectQueryImpl(new Table(
				"WebApplication"));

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
		dobj.getRow("WebApplication");
		if (appInstallRow != null) {
			String sharedBy = (String) appInstallRow.get("SHARED_BY");
			String sharedTo = (String) appInstallRow.get("SHARED_TO");
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Long sharedByZUID = (Long) appInstallRow.get("SHARED_BY_ZUID");
			String sharedByZUIDStr = sharedByZUID + "";
			Long sharedToZUID = (Long) appInstallRow.get("SHARED_TO_ZUID");
			String sharedToZUIDStr = sharedByZUID + "";
			Float version = (Float) appInstallRow.get("VERSION");

			SelectQuery versionQuery = new SelectQueryImpl(new Table(
					"VERSION_INFO"));
			versionQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO",
					"APP_ID"), ownerAppId, 0);
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO",
					"VERSION"), new float[] { version, version },
					14));
			versionQuery.setCriteria(criteria);
			versionQuery.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO",
					new String[] {}, new String[] {}, 2));
			Persistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				ownerPers = AppCreatorUtil.getPersistence(sharedByZUIDStr);
				versionDobj = ownerPers.get(versionQuery);
			} catch (Exception ex) {
				// If the sharer's store cannot be read, the failure is logged and nothing is
				// added.
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return;
			}
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				// Both fields are unboxed, so LICENSE_TYPE and WITH_SOURCE must be non-null.
				if (((Integer) versionInfoRow.get("LICENSE_TYPE")) == 2
						|| (!(Boolean) versionInfoRow.get("WITH_SOURCE"))) {
					Row appInfoRow = dobj.getRow("APPLICATION_INFO");
					ApplicationInfo info = ApplicationDao
							.getAppInfo(appInfoRow);
					info.setCallbackUrl(newAppLinkName);
					info.setCreatedTime(System.currentTimeMillis());
					DataObject webAppDO = pers.get("WebApplication",
							new Criteria(new Column("WebApplication",
									"LINK_NAME"), newAppLinkName,
									0));
					Row webAppRow = webAppDO.getRow("WebApplication");
					// Reads the WebApplication row by column position, so a change to that table's
					// column order changes what is copied here.
					info.setAppName((String) webAppRow.get(2));

					String canvasUrl = webAppRow.get(1) + "_"
							+ newAppLinkName;
					// The canvas URL is capped at 50 characters: a 30-character value from column
					// 1, "_" and a 25-character link name give 56, cut to the first 50.
					if (canvasUrl.length() > 50) {
						canvasUrl = canvasUrl.substring(0, 50);
					}
					info.setCanvasurl(canvasUrl);
					Row newAppInfoRow = ApplicationDao.getAppInfo(info);
					Row newAppInstallRow = new Row("APP_INSTALLATION_INFO");
					// The new installation points at the APP_ID of the cloned app's info row, so
					// both rows go into the same data object and are written by one update.
					newAppInstallRow.set("USER_APP_ID",
							newAppInfoRow.get("APP_ID"));
					newAppInstallRow.set("OWNER_APP_ID", ownerAppId);
					newAppInstallRow.set("VERSION", version);
					newAppInstallRow.set("SHARED_BY", sharedBy);
					newAppInstallRow.set("SHARED_TO", sharedTo);
					newAppInstallRow.set("SHARED_BY_ZUID",sharedByZUID);
					newAppInstallRow.set("SHARED_TO_ZUID",sharedToZUID);
					dobj.addRow(newAppInfoRow);
					dobj.addRow(newAppInstallRow);
					pers.update(dobj);
					// A second installation row goes into the sharer's store only when sharer and
					// recipient differ.
					if(!(sharedByZUID.equals(sharedToZUID))){
						DataObject ownerDobj = DataAccess.constructDataObject();
						Row ownerNewAppInstallRow = new Row("APP_INSTALLATION_INFO");
						ownerNewAppInstallRow.set("USER_APP_ID",
								newAppInfoRow.get("APP_ID"));
						ownerNewAppInstallRow.set("OWNER_APP_ID", ownerAppId);
						ownerNewAppInstallRow.set("VERSION", version);
						ownerNewAppInstallRow.set("SHARED_BY", sharedBy);
						ownerNewAppInstallRow.set("SHARED_TO", sharedTo);
						ownerNewAppInstallRow.set("SHARED_BY_ZUID",sharedByZUID);
						ownerNewAppInstallRow.set("SHARED_TO_ZUID",sharedToZUID);
						ownerDobj.addRow(ownerNewAppInstallRow);
						ownerPers.update(ownerDobj);
					}
					LOGGER.log(Level.SEVERE,
							"[Marketplace DEBUG]sharedByZUIDStr - {0}",
							new Object[] { sharedByZUIDStr });
					ApplicationBean ownerBean = (ApplicationBean) BeanUtil
							.lookup("ApplicationBean", sharedByZUIDStr);
					// The recorded count plus one becomes the public install count; an owner with
					// 4 installations gives 5.
					int count = ownerBean.getAppInstallationCount(ownerAppId)
							.intValue() + 1;
					// This row comes from the APPLICATION_INFO joined into the version query, so
					// its CANVAS_URL identifies the sharer's app.
					Row ownerAppRow = versionDobj.getRow("APPLICATION_INFO");
					DataObject pubDobj = getPublicAppDO((String) ownerAppRow
							.get("CANVAS_URL"));
					Row pubRow = pubDobj.getRow("APPLICATION_INFO");
					// With no public app row the count is left unchanged and nothing is written to
					// the public store.
					if (pubRow != null) {
						pubRow.set("INSTALL_COUNT", Integer.valueOf(count));
						pubDobj.updateRow(pubRow);
						Persistence publicPer = AppCreatorUtil
								.getPersistence("Public");
						publicPer.update(pubDobj);
					}
				}

			}

		}
	}
	
	/**
	 * True if the owner has at least one app with GLOBALAPP set; one row is enough, so the range
	 * is limited to one.
	 */
	public boolean hasPublishedApps(String ownerZuid) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(ownerZuid);
		SelectQuery appsQuery = new SelectQueryImpl(new Table(
				"APPLICATION_INFO"));
		appsQuery.addSelectColumn(new Column("APPLICATION_INFO", "APP_ID"));
		appsQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO",
				"GLOBALAPP"), Boolean.TRUE, 0));
		appsQuery.setRange(new Range(0, 1));
		DataObject dobj = pers.get(appsQuery);
		Row appRow = dobj.getRow("APPLICATION_INFO");
		if (appRow == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * True if the owner has a non-global app whose STATUS is 7 or 8.
	 */
	public boolean hasUnapprovedApps(String ownerZuid) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(ownerZuid);
		SelectQuery appsQuery = new SelectQueryImpl(new Table(
				"APPLICATION_INFO"));
		appsQuery.addSelectColumn(new Column("APPLICATION_INFO", "APP_ID"));
		Criteria appCrit = new Criteria(new Column("APPLICATION_INFO",
				"GLOBALAPP"), Boolean.FALSE, 0);
		Criteria statusCrit = new Criteria(new Column("APPLICATION_INFO",
				"STATUS"), Integer.valueOf(7),
				0);
		statusCrit = statusCrit.or(new Criteria(new Column("APPLICATION_INFO",
				"STATUS"),
				Integer.valueOf(8),
				0));
		appCrit = appCrit.and(statusCrit);
		appsQuery.setCriteria(appCrit);
		appsQuery.setRange(new Range(0, 1));
		DataObject dobj = pers.get(appsQuery);
		Row appRow = dobj.getRow("APPLICATION_INFO");
		if (appRow == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * True if the owner has a non-global app with at least one APPLICATION_USERS row.
	 */
	public boolean hasPrivatePublishedApps(String ownerZuid) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(ownerZuid);
		SelectQuery appsQuery = new SelectQueryImpl(new Table(
				"APPLICATION_INFO"));
		appsQuery.addSelectColumn(new Column("APPLICATION_INFO", "APP_ID"));
		appsQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_USERS",
				new String[] { "APP_ID" }, new String[] { "APP_ID" },
				2));
		appsQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO",
				"GLOBALAPP"), Boolean.FALSE, 0));
		appsQuery.setRange(new Range(0, 1));
		DataObject dobj = pers.get(appsQuery);
		Row appRow = dobj.getRow("APPLICATION_INFO");
		if (appRow == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the default store rather than a per-user one; the range limits the check to a single
	 * row.
	 */
	public boolean hasInstalledApps(Long ownerzuid) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence();
		SelectQuery appsQuery = new SelectQueryImpl(new Table(
				"APP_INSTALLATION_INFO"));
		appsQuery.addSelectColumn(new Column("APP_INSTALLATION_INFO",
				"INSTALL_ID"));
		Criteria criteria = new Criteria(new Column(
				"APP_INSTALLATION_INFO", "SHARED_TO_ZUID"), ownerzuid,
				0);
		criteria = criteria.and(new Criteria(new Column(
				"APP_INSTALLATION_INFO", "SHARED_BY_ZUID"), ownerzuid,
				1));
		
		appsQuery.setCriteria(criteria);
		appsQuery.setRange(new Range(0, 1));
		DataObject dobj = pers.get(appsQuery);
		Row appInstallationRow = dobj.getRow("APP_INSTALLATION_INFO");
		if (appInstallationRow == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * The first branch matches web apps with no app info; the second matches non-global app info
	 * filtered on STATUS. In both cases the web app must have no installation row and must not be
	 * in the PRIVATEPUBLISH_CLONED_APP status.
	 */
	public boolean hasUnPublishedApps(Long ownerzuid) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(String.valueOf(ownerzuid));

		SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
		selectquery.addSelectColumn(new Column("WebApplication","APPLICATION_ID"));
		
		Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"),
				new Column("APPLICATION_INFO", "CALLBACK_URL"),
				0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO","OWNER_ZUID"),ownerzuid,0));
		selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, 1));
		selectquery.addJoin(new Join("APPLICATION_INFO","APP_INSTALLATION_INFO", new String[] { "APP_ID" }, new String[] { "USER_APP_ID" }, 1));

		Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), null, 0);
		Criteria listCrit = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), Boolean.FALSE,0);
		listCrit = listCrit.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), new int[] { 7, 8 }, 9));
		criteria = criteria.or(listCrit);
		// Keeps only web apps with no matching installation row, so installed copies are not
		// counted.
		criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_INFO", "USER_APP_ID"), null, 0));
		criteria = criteria.and(ZCCriteria.get(new Column("WebApplication", "STATUS"),Integer.valueOf(DataModelConstants.WebApplicationStatus.PRIVATEPUBLISH_CLONED_APP.getIntValue()),1));
		selectquery.setCriteria(criteria);
		selectquery.setRange(new Range(0, 1));
		DataObject dobj = pers.get(selectquery);
		Row appInstallationRow = dobj.getRow("WebApplication");
		if (appInstallationRow == null) {
			return false;
		} 
		return true;
	}
	
	/**
	 * Unlike the checks above, returns true when no row matches.
	 */
	public boolean isWebAppsEmpty() throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence();
		SelectQuery appsQuery = new SelectQueryImpl(new Table(
				"WebApplication"));
		appsQuery.addSelectColumn(new Column("WebApplication", "APPLICATION_ID"));
		Criteria cr = AppCreatorUtil.filterAllExcludableAppsCriteria();
		cr = cr.and(new Criteria(new Column("WebApplication", "APP_TYPE"), new Integer[] {Integer.valueOf(3), Integer.valueOf(4)}, 9));
		appsQuery.setCriteria(cr);
		appsQuery.setRange(new Range(0, 1));
		DataObject dobj = pers.get(appsQuery);
		Row appRow = dobj.getRow("WebApplication");
		if (appRow == null) {
			return true;
		}
		return false;
	}

}
