/*
 * Publishes applications by writing APPLICATION_INFO and VERSION_INFO rows in an owner's
 * persistence and mirroring them into the persistence obtained under "Public", where an app is
 * matched by its canvas URL. The update method drives the main path: it loads the app's newest
 * version, adds a new version row or reuses the current one, then for non-private publishes runs
 * addTags, addUpdatePublicInfos and changeStatus in that order. createService, updateService and
 * addAppInfo build or edit the app and version rows directly. privateCloneApp restores a backup of
 * an app into another user's account as a renamed "-dev" copy, and on failure resets the app type
 * and rethrows. The only shared state is the singleton created by getInstance.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.applicationdetails.ApplicationDetailsApi;
import com.zoho.creator.config.util.PropertiesUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppPublish {
	/**
	 * Holds the single instance; it stays null until the first getInstance call creates it.
	 */
	private static AppPublish publish = null;
	private static final Logger LOGGER = Logger.getLogger(AppPublish.class.getName());

	/**
	 * This method is used to create AppPublish object
	 * 
	 * @return AppPublish object
	 */
	public static AppPublish getInstance() {
		if (publish == null) {
			publish = new AppPublish();
		}
		return publish;
	}

	/**
	 * This method is used to make application private to specified users
	 * 
	 * @param myWorkspaceActiveUsers
	 *            users list corresponding to zuid's
	 * @param appId
	 *            application id
	 * @param versionId
	 *            version id
	 * @param appOwner
	 *            owner whose persistence is used, or null for the current one
	 * @throws Exception
	 */
	public void addClientsForPrivatePublish(Long[] myWorkspaceActiveUsers, Long appId, Long versionId, String appOwner)
			throws Exception {
		Persistence pers = null;
		// A null appOwner selects the persistence from the no-argument getPersistence call instead
		// of one looked up by owner.
		if (appOwner != null) {
			pers = AppCreatorUtil.getPersistence(appOwner);
		} else {
			pers = AppCreatorUtil.getPersistence();
		}
		DataObject dataObject = DataAccess.constructDataObject();
		// Screen names for all zuids are fetched in one call before the loop. A zuid with no entry
		// in the map gets a null USER_NAME.
		HashMap<Long, String> zuidVsScreenName = AppCreatorUtil.getScreenNameFromZuid(myWorkspaceActiveUsers);
		for (int i = 0; i < myWorkspaceActiveUsers.length; i++) {
			Long zuid = myWorkspaceActiveUsers[i];
			Row row = new Row("APPLICATION_USERS");
			row.set("APP_ID", appId);
			row.set("VERSION_ID", versionId);
			row.set("USER_NAME", zuidVsScreenName.get(zuid));
			row.set("USERNAME_ZUID", zuid);
			dataObject.addRow(row);
		}
		// All user rows go out in a single update call. An empty zuid array leaves the data object
		// empty.
		pers.update(dataObject);
	}

	/**
	 * This method is used to make application private to specified users
	 * 
	 * @param myWorkspaceActiveUsers
	 *            users list corresponding to zuid's
	 * @param appId
	 *            application id
	 * @param versionId
	 *            version id
	 * @throws Exception
	 */
	public void addClientsForPrivatePublish(Long[] myWorkspaceActiveUsers, Long appId, Long versionId)
			throws Exception {
		// Passes a null owner, so the no-argument persistence is used.
		addClientsForPrivatePublish(myWorkspaceActiveUsers, appId, versionId, null);
	}

	/**
	 * This method is used to create and update version
	 * 
	 * @param info
	 *            ApplicationInfo object
	 * @return application id, or -1 on failure
	 */
	public long update(ApplicationInfo info) {
		return update(null, info);
	}

	/**
	 * This method is used to update version
	 * 
	 * @param myclients
	 *            list of user names
	 * @param info
	 *            ApplicationInfo object
	 * @return application id, or -1 on failure
	 */
	public long update(String[] myclients, ApplicationInfo info) {
		// Returns -1 before any query when the owner zuid is missing, because that zuid selects
		// the persistence at 144.
		if (info.getOwnerzuid() == null) {
			return -1;
		}
		try {

			// The inner join to VERSION_INFO matches only apps that already have a version. For a
			// private publish, the join to APPLICATION_USERS also brings that version's user rows
			// into the data object, so they can be deleted at 177.
			SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			selectquery.addSelectColumn(new Column(null, "*"));
			selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] { "APP_ID" },
					new String[] { "APP_ID" }, Join.INNER_JOIN));
			if (info.isPrivatePublish()) {
				selectquery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_USERS", new String[] { "APP_ID" },
						new String[] { "APP_ID" }, Join.INNER_JOIN));
			}
			Criteria ownerNameCrit = new Criteria(new Column("APPLICATION_INFO", "OWNERNAME"), info.getOwnername(),
					QueryConstants.EQUAL);
			Criteria callbackurlCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"),
					info.getCallbackUrl(), QueryConstants.EQUAL);
			// Owner name and callback URL together identify the app.
			selectquery.setCriteria(ownerNameCrit.and(callbackurlCrit));
			// Sorting by VERSION descending with Range(1, 1) keeps only the first row, which is
			// the newest version.
			selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			selectquery.setRange(new Range(1, 1));
			Persistence pers = AppCreatorUtil.getPersistence(String.valueOf(info.getOwnerzuid()));
			// If nothing matches, row is null and the resulting exception ends in the catch, which
			// returns -1.
			DataObject dataObject = pers.get(selectquery);
			Row row = dataObject.getRow("APPLICATION_INFO");
			// Status 1 is used for a private publish and 7 otherwise. It is set on info before
			// getAppInfo(info, row) so that call sees it.
			if (info.isPrivatePublish()) {
				info.setStatus(1);
			} else {
				info.setStatus(7);
			}
			ApplicationDao.getAppInfo(info, row);
			dataObject.updateRow(row);
			// License type 1 clears the price before it is copied into the version row at 186.
			if (info.getLicenseType() == 1) {
				info.setPrice(null);
			}
			// Chooses the version number. With no version row the app gets 1.0 in a new row. If
			// the newest row has DEMO_LINK_NAME set, a new row gets old+1, so 2.0 becomes 3.0.
			// Otherwise the newest row is reused with its version unchanged.
			Float version = new Float(0);
			Row oldVersionRow = dataObject.getRow("VERSION_INFO");
			Row versionRow = new Row("VERSION_INFO");
			if (oldVersionRow == null) {
				version = version + 1;
				dataObject.addRow(versionRow);
			} else {
				version = (Float) oldVersionRow.get("VERSION");
				if (oldVersionRow.get("DEMO_LINK_NAME") != null) {
					version = version + 1;
					dataObject.addRow(versionRow);
				} else {
					versionRow = oldVersionRow;
					// The -1 placed here is overwritten with the real APP_ID at 181, before
					// anything is written.
					versionRow.set("APP_ID", new Long(-1));
					dataObject.updateRow(versionRow);
					// Remove the existing private publish users of this version

					if (info.isPrivatePublish()) {
						// Deletion works only because the join at 134 loaded these
						// APPLICATION_USERS rows into the data object. Only the rows of the reused
						// VERSION_ID are removed.
						Criteria userCriteria = new Criteria(new Column("APPLICATION_USERS", "VERSION_ID"),
								(Long) versionRow.get("VERSION_ID"), QueryConstants.EQUAL);
						dataObject.deleteRows("APPLICATION_USERS", userCriteria);
					}
				}
			}
			versionRow.set("APP_ID", row.get("APP_ID"));
			versionRow.set("HAS_DATA", info.isWithData());
			versionRow.set("WITH_SOURCE", info.isWithSource());
			versionRow.set("LICENSE_TYPE", info.getLicenseType());
			versionRow.set("VERSION", version);
			versionRow.set("PRICE", info.getPrice());
			versionRow.set("EVALUATION_PERIOD", info.getEvaluationPeriod());
			// Public publishes reset the version STATUS to 0. Private ones keep the existing
			// status, or leave it unset on a new row.
			if (!info.isPrivatePublish()) {
				versionRow.set("STATUS", 0);
			}
			// Writes the chosen version back into info so the caller can read it.
			info.setVersion(version);
			// One update commits the app row, the new or reused version row and any user deletions
			// together.
			pers.update(dataObject);
			// Without source, WITHOUT_SOURCE_OPTION is stored as "1" when only scripts are hidden
			// and "0" otherwise. This is written after the main update, against the APP_ID read
			// from the row.
			if (info.isWithSource() == false) {
				String[] propNames = { "WITHOUT_SOURCE_OPTION" };
				String[] propValues = { String.valueOf(0) };
				if (info.isHideScriptOnly()) {
					propValues[0] = String.valueOf(1);
				}
				ApplicationDao dao = ApplicationDao.getInstance();
				dao.addOrUpdateAppProperties(((Long) row.get("APP_ID")).longValue(), propNames, propValues);
			}
			// For a public publish, tags are replaced in the owner scope first. The two-argument
			// addTags passes publicAppId 0, so it skips the public copy. addUpdatePublicInfos then
			// mirrors the app and writes the public tags.
			if (!info.isPrivatePublish()) {
				addTags(info.getTags(), (Long) row.get("APP_ID"));
				addUpdatePublicInfos(info, versionRow);
				ApplicationDao.getInstance().changeStatus(info, 1, true);
			}
			return (Long) row.get("APP_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
			return -1;
		}
	}

	/**
	 * This method is used to add or update the application in the public scope.
	 * @param info
	 * @param versionRow
	 */
	public void addUpdatePublicInfos(ApplicationInfo info, Row versionRow) {
		// A null info does nothing. Every other failure is logged at 271 and not rethrown, so
		// callers continue.
		if (info != null) {
			try {
				boolean addRating = false;
				SelectQuery selectquryPublic = new SelectQueryImpl(new Table("APPLICATION_INFO"));
				selectquryPublic.addSelectColumn(new Column(null, "*"));
				// The left join finds the public app even when it has no version rows yet.
				selectquryPublic.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] { "APP_ID" },
						new String[] { "APP_ID" }, Join.LEFT_JOIN));
				// The public copy is located only by canvas URL.
				Criteria canvasurlCrit = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), info.getCanvasurl(),
						QueryConstants.EQUAL);
				selectquryPublic.setCriteria(canvasurlCrit);
				Persistence persPublic = AppCreatorUtil.getPersistence("Public");
				DataObject dobjPublic = persPublic.get(selectquryPublic);
				Row pubAppRow = dobjPublic.getRow("APPLICATION_INFO");
				long publicAppId = -1;
				// An existing public app keeps its APP_ID and ratings. A new one is added with
				// addRating set, so the owner's ratings are copied once at 269.
				if (pubAppRow != null) {
					publicAppId = (Long) pubAppRow.get("APP_ID");
					ApplicationDao.getAppInfo(info, pubAppRow);
					// Install count and average rating come from info and overwrite the public
					// values on both paths.
					pubAppRow.set("INSTALL_COUNT", info.getCount());
					pubAppRow.set("AVG_RATING", info.getRating());
					dobjPublic.updateRow(pubAppRow);
					addRating = false;
				} else {
					pubAppRow = new Row("APPLICATION_INFO");
					ApplicationDao.getAppInfo(info, pubAppRow);
					pubAppRow.set("INSTALL_COUNT", info.getCount());
					pubAppRow.set("AVG_RATING", info.getRating());
					dobjPublic.addRow(pubAppRow);
					addRating = true;
				}

				// Only an app that already existed has old versions, and they are deleted so the
				// single row added at 258 becomes its only version.
				if (publicAppId != -1) {
					// delete the existing versions from public scope
					persPublic.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), publicAppId,
							QueryConstants.EQUAL));
				}

				// add version row while updating application
				Row publicVersionRow = getPubVersionRow(pubAppRow.get("APP_ID"), versionRow);
				// The version row copies values from the owner's versionRow under the public
				// APP_ID.
				dobjPublic.addRow(publicVersionRow);
				persPublic.update(dobjPublic);

				// APP_ID is read again after the update because, for a newly added app,
				// publicAppId is still -1 at this point.
				publicAppId = (Long) pubAppRow.get("APP_ID");
				// When info carries no tags, setTagsFromDB fills them before the public tags are
				// rewritten.
				if (info.getTags() == null) {
					ApplicationDao dao = ApplicationDao.getInstance();
					dao.setTagsFromDB(info);
				}
				addTagsInPublicScope(info.getTags(), publicAppId);

				if (addRating) {
					addRatingsInPublicScope(info.getAppId(), info.getCallbackUrl(), publicAppId);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, " Problem while adding/updating in Public Scope ::: ", ex);
			}
		}
	}

	/**
	 * This method is used to get public version row
	 * @param publicAppId
	 * @param versionRow
	 * @return
	 */
	public Row getPubVersionRow(Object publicAppId, Row versionRow) {
		// Builds a fresh row holding only these seven columns. Other columns of versionRow, such
		// as DEMO_LINK_NAME or DATA_PATH, are not copied.
		Row publicVersionRow = new Row("VERSION_INFO");
		publicVersionRow.set("APP_ID", publicAppId);
		publicVersionRow.set("VERSION", versionRow.get("VERSION"));
		publicVersionRow.set("HAS_DATA", versionRow.get("HAS_DATA"));
		publicVersionRow.set("LICENSE_TYPE", versionRow.get("LICENSE_TYPE"));
		publicVersionRow.set("WITH_SOURCE", versionRow.get("WITH_SOURCE"));
		publicVersionRow.set("PRICE", versionRow.get("PRICE"));
		publicVersionRow.set("EVALUATION_PERIOD", versionRow.get("EVALUATION_PERIOD"));
		publicVersionRow.set("STATUS", versionRow.get("STATUS"));
		return publicVersionRow;
	}

	/**
	 * This method is used to add ratings into public scope
	 * 
	 * @param appID
	 * @param canvasUrl
	 * @param publicAppId
	 */
	private void addRatingsInPublicScope(Long appID, String canvasUrl, Long publicAppId) {
		try {
			// Ratings are read from the current user's persistence, using the owner-scope app id.
			Persistence pers = AppCreatorUtil.getPersistence();
			SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_RATINGS"));
			selectquery.addSelectColumn(new Column(null, "*"));
			selectquery.setCriteria(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), appID,
					QueryConstants.EQUAL));
			DataObject dobj = pers.get(selectquery);
			Iterator itr = dobj.getRows("APPLICATION_RATINGS");
			Persistence persPublic = AppCreatorUtil.getPersistence("Public");
			DataObject dobjPublic = DataAccess.constructDataObject();
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				// Each rating row is repointed to the public app id and then inserted with add
				// rather than update.
				r.set("APP_ID", publicAppId);
				dobjPublic.addRow(r);
			}
			persPublic.add(dobjPublic);
		} catch (Exception ex) {
			// Failures are logged only. The public app stays written without its ratings.
			LOGGER.log(Level.SEVERE, "Problem while updating ratings data in public scope ::: ", ex);
		}
	}

	/**
	 * This method is used to add tags when add new application
	 * 
	 * @param tags
	 *            tags details
	 * @param appId
	 *            application id
	 */
	public void addTags(String tags, Long appId) throws Exception {
		// A publicAppId of 0 stops the three-argument overload from touching the public scope.
		addTags(tags, appId, new Long(0));
	}

	/**
	 * This method used to add application tags details
	 * 
	 * @param tags
	 *            tags details
	 * @param appId
	 *            application id
	 * @param publicAppId
	 *            public App Id
	 * @throws Exception
	 */
	public void addTags(String tags, Long appId, Long publicAppId) throws Exception {
		// Any non-zero publicAppId also repeats the tags in the public scope after the owner rows
		// are saved.
		boolean updatePublic = (publicAppId.longValue() == 0) ? false : true;
		if (appId == null) {
			throw new RuntimeException("No such application exists.");
		}

		Persistence pers = AppCreatorUtil.getPersistence();
		// All existing tags of the app are deleted first, so the call replaces the tag set rather
		// than adding to it. A null or empty tags string therefore clears every tag.
		pers.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), appId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.constructDataObject();
		// Tags are comma-separated and trimmed, and blank entries are dropped. For example, "crm,
		// ,sales " stores "crm" and "sales". Duplicates are not removed.
		String tagsArray[] = (tags == null) ? new String[0] : tags.split(",");
		for (int i = 0; i < tagsArray.length; i++) {
			String tag = tagsArray[i].trim();
			if (tag.length() > 0) {
				Row row = new Row("APPLICATION_TAGS");
				row.set("APP_ID", appId);
				row.set("TAG", tag);
				dataObject.addRow(row);
			}
		}
		pers.update(dataObject);

		if (updatePublic) {
			// Passes the raw string, which the public method splits and trims the same way.
			addTagsInPublicScope(tags, publicAppId);
		}
	}

	/**
	 * This method is used to add tags in public scope
	 * 
	 * @param tags
	 * @param publicAppId
	 * @throws Exception
	 */
	public void addTagsInPublicScope(String tags, Long publicAppId) throws Exception {
		Persistence persPublic = AppCreatorUtil.getPersistence("Public");
		DataObject dobjPublic = DataAccess.constructDataObject();
		// Public tags of the app are deleted before the new ones are written. A null or empty tags
		// string leaves it with none.
		persPublic.delete(
				new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), publicAppId, QueryConstants.EQUAL));

		String tagsArray[] = (tags == null) ? new String[0] : tags.split(",");
		for (int i = 0; i < tagsArray.length; i++) {
			String tag = tagsArray[i].trim();
			if (tag.length() > 0) {
				Row rowPublic = new Row("APPLICATION_TAGS");
				rowPublic.set("APP_ID", publicAppId);
				rowPublic.set("TAG", tag);
				dobjPublic.addRow(rowPublic);
				// update runs inside the loop on the same data object, which grows by one row per
				// kept tag.
				persPublic.update(dobjPublic);
			}
		}
	}

	/**
	 * This method is used to implement create service application. create service
	 * application i.e., shown as creator service.
	 * 
	 * @param info
	 *            ApplicationInfo object
	 * @return true if the operation is successful. false otherwise.
	 */
	public boolean createService(ApplicationInfo info) throws DataAccessException {
		// A null info returns false without touching storage.
		if (info != null) {
			try {
				Persistence pers = AppCreatorUtil.getPersistence();
				DataObject dobj = DataAccess.constructDataObject();
				// getAppInfo builds a new APPLICATION_INFO row. Its APP_ID is read here, before
				// the update, so the version row can refer to it.
				Row serviceInfoRow = ApplicationDao.getAppInfo(info);
				dobj.addRow(serviceInfoRow);
				if (info.getLicenseType() == 1) {
					info.setPrice(null);
				}
				Row versionRow = new Row("VERSION_INFO");
				versionRow.set("APP_ID", serviceInfoRow.get("APP_ID"));
				versionRow.set("VERSION", new Float(1));
				versionRow.set("HAS_DATA", info.isWithData());
				versionRow.set("WITH_SOURCE", info.isWithSource());
				versionRow.set("LICENSE_TYPE", info.getLicenseType());
				versionRow.set("PRICE", info.getPrice());
				versionRow.set("EVALUATION_PERIOD", info.getEvaluationPeriod());
				// A new service always starts at version 1.0 with version STATUS 1.
				versionRow.set("STATUS", 1);
				dobj.addRow(versionRow);
				info.setVersion(new Float(1));
				pers.update(dobj);
				AppPublish publish = AppPublish.getInstance();
				// Tags use the new APP_ID. setAppId must run before addUpdatePublicInfos, because
				// that method passes info.getAppId() when copying ratings.
				publish.addTags(info.getTags(), (Long) serviceInfoRow.get("APP_ID"));
				info.setAppId((Long) serviceInfoRow.get("APP_ID"));
				publish.addUpdatePublicInfos(info, versionRow);
				ApplicationDao dao = ApplicationDao.getInstance();
				// A logo is uploaded only if the file exists, and an upload failure is logged
				// without failing the call.
				if ((info.getLogo() != null) && info.getLogo().exists()) {
					try {
						dao.uploadLogo(info);
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "Error in uploadLogo ", ex);
					}
				}
				return true;
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, "Exception", exp);
				throw new DataAccessException();
			}
		}
		return false;
	}

	/**
	 * This method is used to implement update service application. update service
	 * application i.e., shown as creator service.
	 * 
	 * @param info
	 *            ApplicationInfo object
	 * @return true if the operation is successful. false otherwise.
	 */
	public boolean updateService(ApplicationInfo info) throws DataAccessException {
		if (info != null) {
			Long appId = -1L;
			String tags = info.getTags();
			try {
				Persistence pers = AppCreatorUtil.getPersistence();
				SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
				selectquery.addSelectColumn(new Column(null, "*"));
				selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] { "APP_ID" },
						new String[] { "APP_ID" }, Join.INNER_JOIN));
				// Finds the app by canvas URL in the current persistence and keeps only its newest
				// version, through the descending sort and Range(1, 1). With no match, appRow is
				// null and the call ends in DataAccessException.
				selectquery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), info.getCanvasurl(),
						QueryConstants.EQUAL));
				selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
				selectquery.setRange(new Range(1, 1));
				DataObject ownerDobj = pers.get(selectquery);
				Row appRow = ownerDobj.getRow("APPLICATION_INFO");
				appRow.set("ABOUTPAGE", info.getAboutPage());
				appRow.set("APP_NAME", info.getAppName());
				appRow.set("CATEGORY_ID", Long.valueOf(info.getCategory()));
				appRow.set("TYPE", info.getType());
				appRow.set("WEBSITE_URL", info.getWebsiteUrl());
				// GLOBALAPP false and STATUS 7 are set on both the row and info, so the public
				// mirror written at 494 gets the same values.
				appRow.set("GLOBALAPP", false);
				appRow.set("STATUS", 7);
				info.setGlobal(false);
				info.setStatus(7);

				// License type 1 clears the price before it is set on the version row.
				if (info.getLicenseType() == 1) {
					info.setPrice(null);
				}
				Row versionRow = ownerDobj.getRow("VERSION_INFO");
				versionRow.set("LICENSE_TYPE", info.getLicenseType());
				versionRow.set("PRICE", info.getPrice());
				versionRow.set("STATUS", 1);

				// Tags and the public mirror are written here, and addUpdatePublicInfos reads the
				// versionRow values set just above. The owner's app and version rows are saved
				// only afterwards, at 497.
				addTags(tags, Long.valueOf(info.getAppId()));
				addUpdatePublicInfos(info, versionRow);
				ownerDobj.updateRow(appRow);
				ownerDobj.updateRow(versionRow);
				pers.update(ownerDobj);

			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, "Exception", exp);
				throw new DataAccessException();
			}
			return true;
		}
		return false;
	}

	/**
	 * This method is used to add an application with its first version.
	 * 
	 * @param info
	 *            ApplicationInfo object.
	 * @param versionStatus
	 *            status of the version row
	 * @return appId the primary key of APPLICATION_INFO table, or -1 on failure.
	 */

	public long addAppInfo(ApplicationInfo info, int versionStatus) {
		try {
			Persistence pers = AppCreatorUtil.getPersistence();
			DataObject dobj = DataAccess.constructDataObject();
			// Builds the app row and links a 1.0 version row to its APP_ID, the same way
			// createService does, but with no tags, public copy or logo.
			Row ro = ApplicationDao.getAppInfo(info);
			dobj.addRow(ro);
			if (info.getLicenseType() == 1) {
				info.setPrice(null);
			}
			Row versionRow = new Row("VERSION_INFO");
			versionRow.set("APP_ID", ro.get("APP_ID"));
			versionRow.set("VERSION", new Float(1));
			versionRow.set("HAS_DATA", info.isWithData());
			versionRow.set("WITH_SOURCE", info.isWithSource());
			versionRow.set("LICENSE_TYPE", info.getLicenseType());
			versionRow.set("PRICE", info.getPrice());
			versionRow.set("EVALUATION_PERIOD", info.getEvaluationPeriod());
			// The caller chooses the version status, unlike createService, which always uses 1.
			versionRow.set("STATUS", versionStatus);
			dobj.addRow(versionRow);
			info.setVersion(new Float(1));
			pers.update(dobj);
			// The app id is copied into info only after a successful update. Any failure is logged
			// and gives -1.
			info.setAppId((Long) ro.get("APP_ID"));
			return (Long) ro.get("APP_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
		}
		return -1;
	}

	/**
	 * This method is used to clone an application into the given user's account
	 * as a production version.
	 * 
	 * @param info
	 *            ApplicationInfo object.
	 * @param userzuid
	 *            zuid of the target user
	 * @param ticket
	 *            ticket used to add the notification message
	 */
	public void privateCloneApp(ApplicationInfo info, Long userzuid, String ticket) throws Throwable {
		// The screen name is looked up before the try, so a failure here skips the cleanup in the
		// catch block.
		String userScreenName = Util.getScreenName(userzuid);
		try {
			// Restore Related
			Long ownerzuid = info.getOwnerzuid();
			String ownerzuidstr = ownerzuid + "";
			String storename = info.getOwnername();
			String newAppName = info.getAppName();
			String callbackUrl = info.getCallbackUrl();
			boolean withData = info.isWithData();

			ApplicationDao dao = ApplicationDao.getInstance();
			// Backs up the owner's app to a file, then restores that file into the target user's
			// account. appName is the link name of the restored app.
			String fileName = dao.backupAppForAppCloning(ownerzuid, callbackUrl, storename, withData);
			ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup("ApplicationBeanForInstallApp", ownerzuidstr);
			String appName = appBean.restoreApplication(null, ownerzuid, storename, userzuid, fileName, newAppName,
					withData);

			String userzuidStr = userzuid + "";
			Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
			// Loads WebApplication rows whose link name is either the restored name or the
			// original callback URL, then merges the owner's demo version data into the same data
			// object.
			DataObject webAppDO = pers.get("WebApplication", new Criteria(
					new Column("WebApplication", "LINK_NAME"), new String[] { appName, callbackUrl }, QueryConstants.IN));
			DataObject versiondob = dao.getDemoAppInfoDobj(ownerzuid, callbackUrl, -1.0F, true);
			webAppDO.merge(versiondob);

			// The copy's link name is the original with "-dev" appended. For example, "orders"
			// becomes "orders-dev".
			String newCallbackUrl = callbackUrl + "-dev";
			ApplicationInfo newInfo = new ApplicationInfo();
			String userStoreName = userScreenName;
			newInfo.setAppName(newAppName);
			newInfo.setOwnername(userScreenName);
			newInfo.setOwnerzuid(userzuid);
			newInfo.setInternal(true);
			newInfo.setCreatorAppName(newCallbackUrl);
			newInfo.setCallbackUrl(newCallbackUrl);
			newInfo.setZml(info.getZml());
			newInfo.setCategory(info.getCategory());
			newInfo.setIsAdded(true);
			newInfo.setAboutPage(info.getAboutPage());

			Row devWebAppRow = webAppDO.getRow("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"),
					appName, QueryConstants.EQUAL));
			// The canvas URL is the user zuid, an underscore and the restored APPLICATION_ID, cut
			// to its first 50 characters when longer.
			String canvasUrl = userzuidStr + "_" + devWebAppRow.get("APPLICATION_ID");
			if (canvasUrl.length() > 50) {
				canvasUrl = canvasUrl.substring(0, 50);
			}
			newInfo.setCanvasurl(canvasUrl);

			Row row = ApplicationDao.getAppInfo(newInfo);
			webAppDO.addRow(row);

			// The restored row takes the new name and link name and is marked APP_TYPE 6. The same
			// names are then pushed through ApplicationDetailsApi.
			devWebAppRow.set("APPLICATION_NAME", newAppName);
			devWebAppRow.set("LINK_NAME", newCallbackUrl);
			devWebAppRow.set("APP_TYPE", 6);
			webAppDO.updateRow(devWebAppRow);

			ApplicationDetailsApi appDetails = new ApplicationDetailsApi((Long) devWebAppRow.get("APPLICATION_ID"));
			appDetails.changeAppLinkName(newCallbackUrl);
			appDetails.changeAppName(newAppName);

			// The version row records the backup file in DATA_PATH. One update then saves the new
			// app row, the renamed web app and the version together.
			Row versionRow = webAppDO.getRow("VERSION_INFO");
			versionRow.set("DATA_PATH", fileName);
			webAppDO.updateRow(versionRow);
			pers.update(webAppDO);

			Long appId = (Long) row.get("APP_ID");
			Float version = (Float) versionRow.get("VERSION");
			// Records the link between the source app and the new copy, including both link names,
			// both accounts and the version.
			dao.appInstallInfo(info.getAppId(), appId, callbackUrl, newCallbackUrl, ownerzuid, storename, userzuid,
					userStoreName, version);
			dao.addOrUpdateAppProperties(((Long) devWebAppRow.get("APPLICATION_ID")).longValue(),
					new String[] { "lastUpdated" }, new String[] { "" + System.currentTimeMillis() });

			// Deletes the prodAppCreateTaskID property of the source app in the user's persistence
			// once the clone has succeeded.
			Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"),
					Long.valueOf(info.getAppId()), QueryConstants.EQUAL);
			cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "prodAppCreateTaskID",
					QueryConstants.EQUAL));
			AppCreatorUtil.getPersistence("" + userzuid).delete(cr);
			// Failures in the notification message or the mail are logged only and do not undo the
			// clone.
			try {
				String message = "Created a production version for " + info.getAppName() + " application";
				Util.addMessage(ticket, null, info.getOwnername(), message, message);
				
				String userEmailId = AppCreatorUtil.getEmailFromZuid(userzuid);
				String mailSubject = "Production version created - " + info.getAppName();
				String fromAddr = DataModelConstants.MAILAPIEMAIL_KEY;
				String appUrl = "http://"+BusinessUtil.getRebrandValForKey("creatorservername")+"/" + userScreenName + "/" + callbackUrl + "/";
				StringBuffer mailContent = new StringBuffer();
				// The screen name, URL and app name are HTML-escaped before being placed into the
				// HTML mail body.
				mailContent.append("Dear "+escapeHtml(userScreenName)+", <br><br>");
				mailContent.append("Production version for application <a href='"+escapeHtml(appUrl)+"'>"+escapeHtml(info.getAppName())+"</a> has been successfully created.<br><br>");
				mailContent.append("Now onwards it will be listed in your home page.<br><br>");
				mailContent.append("Thanks, <br>");
				mailContent.append("Zoho Creator <br><br>");
				mailContent.append("<br>PS: This is a System generated email and please do not reply to this mail.");
				SendMailUtil.sendUserNotificationMails(fromAddr, userEmailId, mailSubject, mailContent.toString(), "HTML", "Notification", null, "", "", false);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while sending message: ", e);
			}
		} catch (Throwable e) {
			// On any failure, the same task property is removed and the WebApplication with the
			// original callback URL in the user's account is set back to APP_TYPE 1. The error is
			// then logged and rethrown.
			String userzuidStr = userzuid + "";
			Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
			Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"),
					Long.valueOf(info.getAppId()), QueryConstants.EQUAL);
			cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "prodAppCreateTaskID",
					QueryConstants.EQUAL));
			pers.delete(cr);
			
			DataObject webAppDO = pers.get("WebApplication", new Criteria(
					new Column("WebApplication", "LINK_NAME"), info.getCallbackUrl(), QueryConstants.EQUAL));
			Row webAppRow=webAppDO.getRow("WebApplication");
			webAppRow.set("APP_TYPE",1);
			webAppDO.updateRow(webAppRow);
			pers.update(webAppDO);
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			LOGGER.log(Level.SEVERE, "Error in privateCloneApp ", e);
			try {
				boolean isLocalServer = false;

				try {
					// A failure to read the dev-setup flag is ignored, and the report shows false.
					isLocalServer = PropertiesUtil.StaticResource.getIsDevSetup();
				} catch (Exception e1) {

				}
				String message = "Problem while cloning application\n";
				message = message + "\nIs Local Server : " + isLocalServer;
				message = message + "\nCreator Host : " + DataModelConstants.ZC_SETUPNAME;

				message = message + "\n\nApplication Details:\n";
				message = message + "\nAppName : " + info.getAppName();
				message = message + "\nAppLinkName : " + info.getCallbackUrl();

				message = message + "\nFrom Account : " + info.getOwnername();
				message = message + "\nTo Account : " + userScreenName;

				LOGGER.log(Level.SEVERE,
						CreatorExceptionTag.PRIVATE_APP_CLONE_ISSUE.toString()
								+ " :: [Private Clone App] Problem while cloning application " + message,
						e);

			} catch (Exception se) {
				LOGGER.log(Level.SEVERE, "Error in privateCloneApp sendMail error : ", se);
			}
			// Rethrows the original Throwable after cleanup, so callers still see the failure.
			throw e;
		}
	}

	/**
	 * Escapes the five HTML-significant characters; null becomes the text "null". For example, a<b
	 * & 'c' gives a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String text) {
		String value = String.valueOf(text);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each character is mapped on its own and text is never unescaped first, so "&amp;"
			// becomes "&amp;amp;".
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
