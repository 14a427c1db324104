/*
 * Stores and reads marketplace application records (info rows, versions, tags, ratings, reviews,
 * pages, properties and installation links) across several persistence scopes: the default one,
 * the shared "Public" one, and one per owner or user ZUID string. A single lazily created instance
 * loads two category maps when it is built. Most other methods build SelectQuery or UpdateQuery
 * objects, run them through AppCreatorUtil persistences or raw RelationalAPI connections, and turn
 * the rows into ApplicationInfo through the static getAppInfo converters. Several writes that must
 * show in the public listing are made twice, once in the owner or default scope and once in
 * "Public". Installation records are likewise copied into both the installer's and the owner's
 * scope. Public-side reads usually find the owner through OWNER_ZUID on the public row, then read
 * the owner's own row again by canvas URL or callback URL.
 */
package com.adventnet.zoho.platform.dao;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.scheduler.utils.CommonScheduleUtil;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.bean.FileStoreBean;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanBean;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Data access for marketplace applications. Most reads use the "Public" persistence space, while
 * owner-side updates use the default space or the owner's ZUID space.
 * <p>
 * Reads and writes application, version, rating and installation records. Each one lives in the
 * persistence scope named by an owner or user ZUID string, or in the shared "Public" scope.
 * <p>
 * Data access for marketplace application rows, spread across owner, installing-user, default and
 * "Public" persistences.
 */
public class ApplicationDao {

	public static final String ROLE_DEVELOPER = "developer";

	/**
	 * Same text that getInstalledAppCallbackUrl returns as a literal when its lookup throws.
	 */
	public static final String YETTOIMPLEMENT = "YET TO IMPLEMENT";

	/**
	 * The one shared instance, null until the first getInstance call builds it.
	 */
	private static ApplicationDao dao = null;

	private static InputStream defaultIcon = null;

	private static InputStream defaultLogo = null;

	/**
	 * Category ID to name for the TYPE 1 category rows. It is a TreeMap, so iteration follows
	 * ascending ID. It is filled once in the constructor and handed out directly by getCategories.
	 */
	private Map<Long, String> categories = null;

	private Map<String, Long> catNameVsCatID = null;

	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

	/**
	 * Category ID to name for the TYPE 0 category rows, also ordered by ID. getCategory falls back
	 * to this map when the TYPE 1 map has no entry.
	 */
	private Map<Long, String> serviceCategories = null;

	// Loads categories of type 1 into categories and of type 0 into serviceCategories
	private ApplicationDao() {
		// The three maps are created before any query runs. If the Public lookup then fails, they
		// stay empty rather than null, so getCategory, getCategoryID and the getters still return
		// instead of throwing.
		try {
			categories = new TreeMap<Long, String>();
			serviceCategories = new TreeMap<Long, String>();
			catNameVsCatID = new HashMap<String, Long>();
			// Categories always come from the shared Public scope, never from an owner's scope, so
			// every caller sees the same list.
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			try {
				DataObject dataObject = pers.get("APPLICATION_CATEGORY", new Criteria(
						new Column("APPLICATION_CATEGORY", "TYPE"), Integer.valueOf(1), 0));
				Iterator<Row> iter = dataObject.getRows("APPLICATION_CATEGORY");
				while (iter.hasNext()) {
					Row row = iter.next();
					Long category_id = (Long) row.get("CATEGORY_ID");
					String category = (String) row.get("CATEGORY");
					categories.put(category_id, category);
					catNameVsCatID.put(category, category_id);
				}

				dataObject = pers.get("APPLICATION_CATEGORY", new Criteria(
						new Column("APPLICATION_CATEGORY", "TYPE"), Integer.valueOf(0), 0));
				iter = dataObject.getRows("APPLICATION_CATEGORY");
				while (iter.hasNext()) {
					Row row = iter.next();
					Long category_id = (Long) row.get("CATEGORY_ID");
					String category = (String) row.get("CATEGORY");
					serviceCategories.put(category_id, category);
					// This loop runs after the TYPE 1 loop. When the same category name exists in
					// both types, the name-to-ID map ends up holding the TYPE 0 ID.
					catNameVsCatID.put(category, category_id);
				}

			}
			catch (Exception e) {
				// The failure is only logged. The instance is still built and keeps whatever rows
				// were loaded before the exception, which can mean TYPE 1 categories without any
				// TYPE 0 ones.
				LOGGER.log(Level.SEVERE, "Problem while filling the category list", e);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in constructor", e);
		}
	}

	/**
	 * The first call builds the instance, which runs the two category queries. Every later call
	 * returns that same object, so categories are never reloaded while the JVM runs.
	 */
	public static ApplicationDao getInstance() {
		if (dao == null) {
			dao = new ApplicationDao();
		}
		return dao;
	}


	/**
	 * Joins the TAG values of APPLICATION_TAGS rows linked to appInfoRow into a comma-separated
	 * string. For tags a and b the loop builds ",a,b", then the leading comma is cut to give
	 * "a,b". The rows are looked up inside dobj, not the database, so dobj must come from a query
	 * joined to APPLICATION_TAGS or no tags are found. With no tags, info's tag value is left as
	 * it was.
	 */
	public void setTags(Row appInfoRow, DataObject dobj, ApplicationInfo info) throws DataAccessException {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setTags");
		String tags = "";
		Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS", appInfoRow);
		while (tagsItr.hasNext()) {
			tags = tags + "," + tagsItr.next().get("TAG");
		}
		if (tags.length() > 0) {
			tags = tags.substring(1);
			info.setTags(tags);
		}
	}

	/**
	 * Passes a null ZUID, so the overload below writes to the default scope rather than to a
	 * user's scope.
	 */
	public void addOrUpdateAppProperties(long appId, String propNames[], String propValues[])
			throws Exception {
		addOrUpdateAppProperties(null, appId, propNames, propValues);
	}

	/**
	 * Adds or updates property rows for one app in a single round trip. One fetch loads every
	 * existing row whose name is in propNames. Each name is then looked up in memory and either
	 * added or updated, and one update writes them all. Names and values are paired by index, so
	 * propValues must be at least as long as propNames or the loop throws.
	 */
	public void addOrUpdateAppProperties(Long userZUID, long appId, String propNames[],
			String propValues[]) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao addOrUpdateAppProperties");

		Persistence pers = null;

		if (userZUID == null) {
			pers = AppCreatorUtil.getPersistence();
		}
		else {
			// A non-null ZUID selects that user's scope by its decimal text, for example 12345
			// becomes the scope name "12345".
			pers = AppCreatorUtil.getPersistence("" + userZUID);
		}

		Criteria criteria = new Criteria(new Column(
				"APPLICATION_INFO_PROPERTIES", "APP_ID"),
				Long.valueOf(appId),
				0);
		// Narrowing the fetch to the requested names keeps the in-memory lookups below small and
		// limited to relevant rows.
		criteria = criteria.and(new Criteria(new Column(
				"APPLICATION_INFO_PROPERTIES", "PROP_NAME"),
				propNames,
				8));

		DataObject dobj = pers
				.get("APPLICATION_INFO_PROPERTIES", criteria);
		for (int i = 0; i < propNames.length; i++) {
			String propName = propNames[i];
			// Searches the already fetched DataObject in memory by name, so there is no extra
			// query per property. A null result means the property is new for this app.
			Row propsRow = dobj
					.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(
							new Column("APPLICATION_INFO_PROPERTIES",
									"PROP_NAME"), propName, 0));
			if (propsRow == null) {
				propsRow = new Row("APPLICATION_INFO_PROPERTIES");
				propsRow.set("APP_ID", Long.valueOf(appId));
				propsRow.set("PROP_NAME", propName);
				propsRow.set("PROP_VALUE", propValues[i]);

				dobj.addRow(propsRow);
			}
			else {
				propsRow.set("PROP_VALUE", propValues[i]);
				dobj.updateRow(propsRow);
			}
		}
		// One persistence call commits every addition and change made in the loop together.
		pers.update(dobj);

	}

	/**
	 * Returns DOCUMENT_ID mapped to FILE_NAME for the app's documents. Any exception returns null,
	 * so callers must tell null (failure) from an empty map (no documents).
	 */
	public Map getHelpDocs(Long appID, boolean isScreenShotsOnly) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getHelpDocs");
		try {
			// The scope is chosen from the numeric app ID here, not from an owner ZUID string as
			// in most other methods.
			Persistence pers = AppCreatorUtil.getPersistence(appID);
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"APPLICATION_DOCUMENTS"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column(
					"APPLICATION_DOCUMENTS",
					"APP_ID"), appID,
					0);
			// With isScreenShotsOnly, an extra CONTENT_TYPE condition against the text "image/" is
			// ANDed onto the app filter.
			if (isScreenShotsOnly) {
				criteria = criteria.and(new Criteria(new Column(
						"APPLICATION_DOCUMENTS",
						"CONTENT_TYPE"), "image/", 10));
			}
			selectQuery.setCriteria(criteria);
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("APPLICATION_DOCUMENTS");
			Map helpDocs = new HashMap();
			while (iter.hasNext()) {
				Row row = iter.next();
				helpDocs.put(row.get("DOCUMENT_ID"),
						row.get("FILE_NAME"));
			}
			return helpDocs;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error",e);
			return null;
		}

	}

	/**
	 * Stores the file through the FileStoreBean looked up without a scope name, under the given
	 * ZUID and relative path.
	 */
	private void storeFile(Long zuid, File file, String fileName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao storeFile");
		FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean");
		fsb.storeFile(zuid, file, fileName);
	}

	/**
	 * Finds the app in the owner's scope by canvas URL and hands off to the ApplicationInfo
	 * version. Throws RuntimeException before anything is written when no row matches.
	 */
	public void uploadLogo(Long ownerzuid, String canvasUrl, File logo)
			throws Exception {
		Row appRow = getAppRowUsingCanvasUrl(ownerzuid, canvasUrl);
		if (appRow == null) {
			throw new RuntimeException("No such application exists");
		}
		ApplicationInfo info = getAppInfo(appRow);
		info.setLogo(logo);
		uploadLogo(info);
	}

	/**
	 * Requires info's logo to name an existing file, otherwise throws RuntimeException before any
	 * write. The stored path comes from the app ID, so app 42 gets "/42/LOGO.gif". That path is
	 * set as LOGO_PATH in both the default and Public scopes, and the file itself is stored last.
	 */
	public void uploadLogo(ApplicationInfo info) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao uploadLogo");

		Long ownerzuid = info.getOwnerzuid();
		String canvasUrl = info.getCanvasurl();
		Long appID = info.getAppId();
		File logo = info.getLogo();
		if (logo != null && logo.exists()) {
			String logoPath = "/" + appID + "/LOGO.gif";
			UpdateQuery updQuery = new UpdateQueryImpl("APPLICATION_INFO");
			updQuery.setUpdateColumn("LOGO_PATH", logoPath);
			// The rows are matched by CANVAS_URL rather than APP_ID, so one UpdateQuery serves
			// both scopes even though the public copy carries its own APP_ID.
			updQuery.setCriteria(new Criteria(new Column(
					"APPLICATION_INFO", "CANVAS_URL"),
					canvasUrl, 0));
			Persistence pers = AppCreatorUtil.getPersistence();
			pers.update(updQuery);
			Persistence persPublic = AppCreatorUtil.getPersistence("Public");
			persPublic.update(updQuery);

			// The file is stored after both database updates. If storing fails, LOGO_PATH already
			// names a path that holds no new file.
			storeFile(ownerzuid, logo, "/" + appID + "/LOGO.gif");
		}
		else {
			throw new RuntimeException("Image file not found");
		}
	}

	/**
	 * Builds a fresh APPLICATION_INFO row from info. APP_ID, USERS_COUNT, INSTALL_COUNT and
	 * AVG_RATING are not copied, so the new row does not take the source app's ID.
	 */
	public static Row getAppInfo(ApplicationInfo info) {
		Row row = new Row("APPLICATION_INFO");
		getAppInfo(info, row);
		return row;
	}


	/**
	 * Copies info's fields onto an existing row in place. Status, category, published time and
	 * type go through valueOf, so those columns always get a boxed value. Columns this method does
	 * not name keep what the row already held.
	 */
	public static void getAppInfo(ApplicationInfo info, Row row) {
		row.set("CALLBACK_URL", info.getCallbackUrl());
		row.set("CANVAS_URL", info.getCanvasurl());
		row.set("ZML", info.getZml());
		row.set("TOS_URL", info.getTosUrl());
		row.set("HELP_URL", info.getHelpUrl());
		row.set("GLOBALAPP", Boolean.valueOf(info.isGlobal()));
		row.set("SUPPORT_EMAIL", info.getSupportEmail());
		row.set("ABOUTPAGE", info.getAboutPage());
		row.set("APP_NAME", info.getAppName());
		row.set("OWNERNAME", info.getOwnername());
		row.set("OWNER_ZUID", info.getOwnerzuid());
		row.set("STATUS", Integer.valueOf(info.getStatus()));
		row.set("CATEGORY_ID", Long.valueOf(info.getCategory()));
		row.set("CREATEDTIME", info.getCreatedTime());
		row.set("PUBLISHED_TIME", Long.valueOf(info.getPublishedTime()));
		row.set("ISINTERNAL", Boolean.valueOf(info.isInternal()));
		row.set("LOGO_PATH", info.getLogoFilePath());
		row.set("ICON_PATH", info.getIconFilePath());
		row.set("TYPE", Integer.valueOf(info.getType()));
		row.set("WEBSITE_URL", info.getWebsiteUrl());
	}

	/**
	 * Reads the DataSet's current position by column name, so the caller must already have
	 * advanced it onto a row; there is no null guard. Unlike the Row overload it also reads
	 * USERS_COUNT.
	 */
	public static ApplicationInfo getAppInfo(DataSet row) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
		ApplicationInfo info = new ApplicationInfo();
		info.setCallbackUrl((String) row.getValue("CALLBACK_URL"));
		// CALLBACK_URL feeds both the callback URL and the creator app name, so the two start out
		// equal.
		info.setCreatorAppName((String) row.getValue("CALLBACK_URL"));
		info.setCanvasurl((String) row.getValue("CANVAS_URL"));
		info.setZml((String) row.getValue("ZML"));
		info.setTosUrl((String) row.getValue("TOS_URL"));
		info.setHelpUrl((String) row.getValue("HELP_URL"));
		info.setGlobal(((Boolean) row.getValue("GLOBALAPP")));
		info.setSupportEmail((String) row.getValue("SUPPORT_EMAIL"));
		info.setAboutPage((String) row.getValue("ABOUTPAGE"));
		info.setAppName((String) row.getValue("APP_NAME"));
		info.setOwnername((String) row.getValue("OWNERNAME"));
		info.setOwnerzuid((Long) row.getValue("OWNER_ZUID"));
		info.setAppId((Long) row.getValue("APP_ID"));
		info.setStatus((Integer) row.getValue("STATUS"));
		info.setInternal(((Boolean) row.getValue("ISINTERNAL")));
		info.setCount((Integer) row.getValue("USERS_COUNT"));
		info.setCategory((Long) row.getValue("CATEGORY_ID"));
		info.setCreatedTime((Long) row.getValue("CREATEDTIME"));
		info.setPublishedTime((Long) row.getValue("PUBLISHED_TIME"));
		info.setLogoFilePath((String) row.getValue("LOGO_PATH"));
		info.setIconFilePath((String) row.getValue("ICON_PATH"));
		info.setType((Integer) row.getValue("TYPE"));
		info.setWebsiteUrl((String) row.getValue("WEBSITE_URL"));
		return info;
	}

	/**
	 * Returns null for a null row. That lets chains such as getPublicAppInfo pass a missing app
	 * straight through as null. Otherwise it does the same mapping as the DataSet version, minus
	 * USERS_COUNT.
	 */
	public static ApplicationInfo getAppInfo(Row row) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
		if (row == null) {
			return null;
		}
		ApplicationInfo info = new ApplicationInfo();
		info.setCallbackUrl((String) row.get("CALLBACK_URL"));
		info.setCreatorAppName((String) row.get("CALLBACK_URL"));
		info.setCanvasurl((String) row.get("CANVAS_URL"));
		info.setZml((String) row.get("ZML"));
		info.setTosUrl((String) row.get("TOS_URL"));
		info.setHelpUrl((String) row.get("HELP_URL"));
		info.setGlobal(((Boolean) row.get("GLOBALAPP")));
		info.setSupportEmail((String) row.get("SUPPORT_EMAIL"));
		info.setAboutPage((String) row.get("ABOUTPAGE"));
		info.setAppName((String) row.get("APP_NAME"));
		info.setOwnername((String) row.get("OWNERNAME"));
		info.setOwnerzuid((Long) row.get("OWNER_ZUID"));
		info.setAppId((Long) row.get("APP_ID"));
		info.setStatus((Integer) row.get("STATUS"));
		info.setInternal(((Boolean) row.get("ISINTERNAL")));
		info.setCategory((Long) row.get("CATEGORY_ID"));
		info.setCreatedTime((Long) row.get("CREATEDTIME"));
		info.setPublishedTime((Long) row.get("PUBLISHED_TIME"));
		info.setLogoFilePath((String) row.get("LOGO_PATH"));
		info.setIconFilePath((String) row.get("ICON_PATH"));
		info.setType((Integer) row.get("TYPE"));
		info.setWebsiteUrl((String) row.get("WEBSITE_URL"));
		return info;
	}

	/**
	 * Loads the app's row from Public by APP_ID. Any failure, including scope lookup, is wrapped
	 * in DataAccessException so callers handle a single exception type.
	 */
	private DataObject getAppInfoDO(Long appid, boolean includeTags) throws DataAccessException {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfoDO");
		try {

			Persistence pers = AppCreatorUtil.getPersistence("Public");
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"APPLICATION_INFO"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			// The tag join is optional. Without it the DataObject holds no APPLICATION_TAGS rows,
			// and setTags later finds nothing.
			if (includeTags) {
				selectQuery.addJoin(new Join("APPLICATION_INFO",
						"APPLICATION_TAGS",
						new String[] { "APP_ID" },
						new String[] { "APP_ID" },
						1));
			}
			selectQuery.setCriteria(new Criteria(new Column(
					"APPLICATION_INFO", "APP_ID"),
					appid, 0));
			DataObject dobj = pers.get(selectQuery);
			return dobj;
		}
		catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	public ApplicationInfo getAppInfo(Long appid) throws DataAccessException {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
		return getAppInfo(appid, false);
	}

	/**
	 * Tags are filled only when includeTags is true. With false the DataObject carries no tag rows
	 * and setTags leaves the info's tags unset.
	 */
	public ApplicationInfo getAppInfo(Long appid, boolean includeTags) throws DataAccessException {
		DataObject dobj = getAppInfoDO(appid, includeTags);
		Row row = dobj.getRow("APPLICATION_INFO");
		ApplicationInfo appInfo = getAppInfo(row);
		setTags(row, dobj, appInfo);
		return appInfo;
	}


	/**
	 * Unlists an app. The owner's row gets GLOBALAPP false, then the public copy and its versions,
	 * tags and ratings are deleted from Public. Failures are only logged and the method returns
	 * normally, so callers cannot tell whether any step ran.
	 */
	public void removeFromGallery(Long ownerzuid, ApplicationInfo info) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao removeFromGallery");
		try {
			UpdateQuery up = new UpdateQueryImpl("APPLICATION_INFO");
			Criteria updCriteria = new Criteria(new Column("APPLICATION_INFO",
					"CANVAS_URL"), info.getCanvasurl(), 0);
			up.setCriteria(updCriteria);
			up.setUpdateColumn("GLOBALAPP", Boolean.FALSE);
			// Only external services and products get STATUS 8 here. getServices selects 8 for
			// "reject", and getUnPublishedApplications leaves 7 and 8 out of its unlisted set.
			if (info.getType() == ApplicationInfo.EXTERNAL_SERVICES || info.getType() == ApplicationInfo.EXTERNAL_PRODUCTS)
			{
				up.setUpdateColumn("STATUS", 8);
			}
			Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
			pers.update(up);

			// Remove the published copy and its related data from the public space
			Row publicRow = getPublicAppRow(info.getCanvasurl());
			// The public row is found by canvas URL, and its own APP_ID drives the deletes, since
			// it need not equal the owner's APP_ID.
			if (publicRow != null) {
				Long publicAppId = (Long) publicRow.get("APP_ID");
				Persistence pers_public = AppCreatorUtil.getPersistence("Public");
				// Deletes cover APPLICATION_INFO, VERSION_INFO, APPLICATION_TAGS and
				// APPLICATION_RATINGS only. The REJECTED and DELETED branches of changeStatus also
				// remove APPLICATION_INFO_PROPERTIES.
				pers_public.delete(new Criteria(new Column("APPLICATION_INFO",
						"APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("VERSION_INFO",
						"APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_TAGS",
						"APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_RATINGS",
						"APP_ID"), publicAppId, 0));
			}

			// Reached only when every step above succeeded, so after a caught failure the caller's
			// info still shows the app as global.
			info.setGlobal(Boolean.FALSE);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while removing app [CanvasUrl: "
					+ info.getCanvasurl() + "] from gallery.", e);
		}
	}

	/**
	 * Single-column lookup in Public, where the caller names the column. Every exception is
	 * swallowed and returns null, the same result as no match.
	 */
	public Row getAppRow(String columnName, String columnValue) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppRow");
		Row row = null;
		try {
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			DataObject dataObject = pers.get("APPLICATION_INFO", new Criteria(new Column(
					"APPLICATION_INFO", columnName), columnValue,
					0));
			row = dataObject.getRow("APPLICATION_INFO");
		}
		catch (Exception ignore) {
		}
		return row;
	}

	/**
	 * Fetches a URL with the HTTPClient library, POSTing params when method is POST (any case) and
	 * GETting otherwise. It then parses the body as UTF-8 XML. A status of 400 or above returns
	 * null rather than throwing, so callers must check for null.
	 */
	private Document getDocument(String urlStr, String method, NVPair[] params, String context)
			throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDocument");
		LOGGER.log(Level.FINEST, "URL " + urlStr + " params "
				+ Arrays.toString(params));
		URL url = new URL(urlStr);
		HTTPConnection con = new HTTPConnection(url);
		// Without a caller context, the current milliseconds make the context name distinct per
		// call, so separate calls do not share one context.
		if (context == null)
			context = "DEFAULT " + System.currentTimeMillis();
		con.setContext(context);
		// Clears any proxy, so the request goes straight to the host named in the URL.
		con.setCurrentProxy(null, -1);
		HTTPResponse response = null;
		if (method != null && method.equalsIgnoreCase("POST"))
			response = con.Post(url.getFile(), params);
		else
			response = con.Get(url.getFile());

		LOGGER.log(Level.FINEST, "Response statuscode " + response.getStatusCode());
		// Any status from 400 up, client or server error, gives null; lower codes, including
		// redirects, are parsed as XML.
		if (response.getStatusCode() >= 400) {
			return null;
		}
		DocumentBuilder db = SecurityUtil.getDocumentBuilder();
		InputSource inSource = new InputSource(new InputStreamReader(
				response.getInputStream(), "UTF-8"));
		Document document = db.parse(inSource);
		return document;
	}
	
	/**
	 * Finds the WebApplication by link name in the owner's scope and takes column index 1 of that
	 * row as the application ID. The owner's creator bean then makes it public or private. If no
	 * row has that link name, getRow returns null and the chained get throws NullPointerException.
	 */
	private void changeInternalAppAccess(boolean isPublic,String ownerzuidStr,
			String linkName) throws Exception
	{
		Persistence pers=AppCreatorUtil.getPersistence(ownerzuidStr);
		Criteria criteria = new Criteria(new Column("WebApplication", "LINK_NAME"),linkName,0);	
		Long appID=(Long)pers.get("WebApplication",criteria).getRow("WebApplication").get(1);
		ZohoCreatorBean zcBean=AppCreatorUtil.getZohoCreatorBean(ownerzuidStr);
		if(isPublic)
		{
			zcBean.makeApplicationPublic(appID, ownerzuidStr);
		}
		else
		{
			zcBean.makeApplicationPrivate(appID, ownerzuidStr);
		}
	}

	/**
	 * Copies every page of the owner's app from the owner's file store into the user's. Each copy
	 * gets an APPLICATION_PAGES row that points at userAppId and is added to the caller's
	 * dataObject. The rows are not saved here, so the caller must update dataObject afterwards.
	 */
	private void cloneAppPages(DataObject dataObject, long ownerAppId, Object userAppId, Long ownerzuid, Long userZUID) throws Exception {
		FileStoreBean ownerFSB = (FileStoreBean) BeanUtil.lookup("FileStoreBean", "" + ownerzuid);
		FileStoreBean userFSB = (FileStoreBean) BeanUtil.lookup("FileStoreBean", "" + userZUID);
		Persistence ownerPers = AppCreatorUtil.getPersistence("" + ownerzuid);
		SelectQuery pagesQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
		pagesQuery.addSelectColumn(new Column(null, "*"));
		pagesQuery.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "APP_ID"), Long.valueOf(ownerAppId), 0));
		DataObject pagesDO = ownerPers.get(pagesQuery);
		Iterator<Row> itr = (Iterator<Row>) pagesDO.getRows("APPLICATION_PAGES");
		String toFile = userZUID + "/";
		int pageIndex = 0;
		while (itr.hasNext()) {
			Row pageRow = itr.next();
			String fromFile = (String) pageRow.get("FILEPATH");
			String pageName = (String) pageRow.get("PAGE_NAME");
			// The target joins the user's folder, the current milliseconds and a running index.
			// For user 7 at time 1000, the third page gets "/7/1000_2". The index keeps names
			// distinct when several pages are copied within the same millisecond.
			String toFilePath = "/" + toFile + System.currentTimeMillis() + "_" + (pageIndex++);
			// Pages whose names end in .js or .css get no extension at all. Every other page gets
			// ".html" after its millisecond-and-index file name.
			if (!pageName.endsWith(".js") && !pageName.endsWith(".css")) {
				toFilePath = toFilePath + ".html";
			}
			// The stream is closed in finally even if storing fails. The exception then propagates
			// before this page's row is added.
			InputStream is = null;
			try {
				is = ownerFSB.getFileAsStream(ownerzuid, fromFile);
				userFSB.storeFile(userZUID, is, toFilePath);
			} finally {
				if (is != null) {
					is.close();
				}
			}
			Row pagesRow = new Row("APPLICATION_PAGES");
			pagesRow.set("APP_ID", userAppId);
			pagesRow.set("PAGE_NAME", pageName);
			pagesRow.set("FILEPATH", toFilePath);
			dataObject.addRow(pagesRow);
		}
	}

	/**
	 * True when APPLICATION_USERS has a row for this app and login ZUID, read in the scope chosen
	 * by the app ID. The result is always TRUE or FALSE, never null.
	 */
	public Boolean checkIsAppUser(Long loginUserId, long appId) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(Long.valueOf(appId));
		SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_USERS"));
		sq.addSelectColumn(new Column("APPLICATION_USERS", "*"));
		Criteria userCriteria = new Criteria(new Column("APPLICATION_USERS", "APP_ID"), Long.valueOf(appId), 0);
		userCriteria = userCriteria.and(new Criteria(new Column("APPLICATION_USERS", "USERNAME_ZUID"), loginUserId, 0));
		sq.setCriteria(userCriteria);
		DataObject userDobj = pers.get(sq);
		Row userRow = userDobj.getRow("APPLICATION_USERS");
		if (userRow != null) {
			return true;
		}
		return false;
	}

	/**
	 * Looks in the owner's scope for a VERSION_INFO row of the app with this callback URL. It
	 * applies the same DEMO_LINK_NAME and STATUS 0 conditions as the non-private branch of
	 * getDemoAppInfoDobj. True therefore corresponds to that query finding rows for any version.
	 */
	private boolean isDemoAvailable(String ownerzuidStr, String callbackUrl) throws Exception {
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		SelectQuery sq = new SelectQueryImpl(new Table("VERSION_INFO"));
		sq.addSelectColumn(new Column("VERSION_INFO", "*"));
		sq.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
		Criteria ownerVersioninfoCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
		ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
		ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(0), 0));
		sq.setCriteria(ownerVersioninfoCrit);
		DataObject versionDobj = (DataObject) ownerPers.get(sq);
		if (versionDobj.size("VERSION_INFO") > 0) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Restores a backup zip, as named by backupAppForAppCloning, into a new application in the
	 * owner's own space. It then points the owner's APPLICATION_INFO row from the old callback URL
	 * to the new link name. The new WebApplication is marked as a cloned private-publish app with
	 * the original display name.
	 */
	private void cloneAppInOwnerWorkspace(ApplicationInfo info, String fileName) throws Exception {
		String storename = info.getOwnername();
		Long ownerzuid = info.getOwnerzuid();
		String ownerzuidStr = "" + ownerzuid;
		String newAppName = info.getAppName();
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
		// Long names are cut to their first 30 characters, then a space and the current
		// milliseconds are appended. A 40-character name at time 1000 becomes its first 30
		// characters plus " 1000", which keeps repeated clones distinct.
		if (newAppName.length() > 30) {
			newAppName = newAppName.substring(0, 30);
		}
		newAppName = newAppName + " " + System.currentTimeMillis();
		// The owner is passed both as restoring user and as target, so the clone lands in the
		// owner's own space.
		String appName = appBean.restoreApplication(null, ownerzuid, storename, ownerzuid, fileName, newAppName, info.isWithData());
		if (appName != null) {
			// At this point the owner's info row still holds the old callback URL, which is how it
			// is found before being pointed at appName.
			Criteria ownerAppinfoCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), info.getCallbackUrl(), 0);
			DataObject ownerInfoDobj = (DataObject) ownerPers.get("APPLICATION_INFO", ownerAppinfoCrit);
			Row ownerInfoRow = ownerInfoDobj.getRow("APPLICATION_INFO");
			ownerInfoRow.set("CALLBACK_URL", appName);
			ownerInfoDobj.updateRow(ownerInfoRow);
			ownerPers.update((DataObject) ownerInfoDobj);
			Criteria ownerWebappCrit = new Criteria(new Column("WebApplication", "LINK_NAME"), appName, 0);
			DataObject ownerWebAppDobj = (DataObject) ownerPers.get("WebApplication", ownerWebappCrit);
			Row ownerWebAppRow = ownerWebAppDobj.getRow("WebApplication");
			ownerWebAppRow.set("STATUS", Integer.valueOf(DataModelConstants.WebApplicationStatus.PRIVATEPUBLISH_CLONED_APP.getIntValue()));
			ownerWebAppRow.set("APPLICATION_NAME", info.getAppName());
			ownerWebAppDobj.updateRow(ownerWebAppRow);
			ownerPers.update((DataObject) ownerWebAppDobj);
		}
		// Runs even when the restore returned null, so info's callback URL then becomes null.
		info.setCallbackUrl(appName);
	}

	/**
	 * Backs the app up to a zip named by the current milliseconds, for example "/1000.zip", and
	 * returns that name for restoring. The reports mapping is refreshed only when the backup
	 * result carries both ZC_DBCONFIG_ID and PRIVATE_KEY. The version row for that refresh is
	 * chosen by the callback URL plus a DEMO_LINK_NAME condition.
	 */
	protected String backupAppForAppCloning(Long ownerzuid, String callbackUrl, String storename, boolean withData) throws Exception {
		String ownerzuidstr = "" + ownerzuid;
		ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidstr);
		String fileName = "/" + System.currentTimeMillis() + ".zip";
		HashMap returnMap = appBean.backupApplication(ownerzuid, callbackUrl, storename, fileName, withData);
		if (returnMap.get("ZC_DBCONFIG_ID") != null && returnMap.get("PRIVATE_KEY") != null) {
			SelectQuery sq = new SelectQueryImpl(new Table("VERSION_INFO"));
			sq.addSelectColumn(new Column("VERSION_INFO", "*"));
			sq.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
			Criteria ownerVersioninfoCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
			ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 0));
			sq.setCriteria(ownerVersioninfoCrit);
			Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidstr);
			DataObject versionDobj = (DataObject) ownerPers.get(sq);
			Row versionRow = versionDobj.getRow("VERSION_INFO");
			AppScriptUtil.updateReportsMappingTableinPublicDB((Long) returnMap.get("ZC_DBCONFIG_ID"), (String) returnMap.get("PRIVATE_KEY"), null, (Long) versionRow.get("VERSION_ID"), 4);
		}
		return fileName;
	}

	/**
	 * Returns the live map built in the constructor, not a copy. Changes a caller makes to it
	 * alter the category list every later caller sees.
	 */
	public Map getCategories() {
		return categories;
	}

	public Map getServiceCategories() {
		return serviceCategories;
	}

	/**
	 * Tries the TYPE 1 map first, then the TYPE 0 map. Returns null when the ID is in neither.
	 */
	public String getCategory(long catID) {
		String catName = (String) categories.get(catID);
		if (catName == null) {
			catName = (String) serviceCategories.get(catID);
		}
		return catName;
	}

	/**
	 * An unknown name gives null, not -1. -1 comes back only when the reverse map itself is null.
	 */
	public Long getCategoryID(String category) {
		if (catNameVsCatID != null) {
			return (Long) catNameVsCatID.get(category);
		}
		return -1L;
	}

	/**
	 * Ranks owners of apps that are GLOBALAPP true and STATUS 1 by how many such apps each owns,
	 * largest first. Returns up to ten as Properties with name, zuid, count and isOnline "false".
	 * Runs on a raw RelationalAPI connection rather than a scoped persistence. Both the connection
	 * and the data set are closed in finally, and close errors are ignored.
	 */
	public ArrayList<Properties> getTopDevelopers() throws Exception {
		ArrayList<Properties> developers = new ArrayList();
		Connection con = null;
		DataSet ds = null;
		try {
			Column countColumn = new Column("APPLICATION_INFO", "OWNER_ZUID").count();
			SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			sql.addSelectColumn(new Column("APPLICATION_INFO", "OWNERNAME"));
			sql.addSelectColumn(new Column("APPLICATION_INFO", "OWNER_ZUID"));
			sql.addSelectColumn(countColumn);
			sql.addSortColumn(new SortColumn(countColumn, false));
			// Range(0, 10) limits the result to the first ten groups after sorting by count.
			sql.setRange(new Range(0, 10));
			List<Column> groupByColumns = new ArrayList();
			groupByColumns.add(new Column("APPLICATION_INFO", "OWNER_ZUID"));
			GroupByClause gbc = new GroupByClause(groupByColumns);
			sql.setGroupByClause(gbc);
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "STATUS"), Integer.valueOf(1), 0);
			criteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), Boolean.TRUE, 0).and(criteria);
			sql.setCriteria(criteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sql, con);
			String ulist = "";
			while (ds.next()) {
				// Values are read by position 1 to 3, matching the order in which the three select
				// columns were added.
				String ownerName = (String) ds.getValue(1);
				Long ownerzuid = (Long) ds.getValue(2);
				Integer appsCount = (Integer) ds.getValue(3);
				Properties props = new Properties();
				props.setProperty("name", ownerName);
				props.setProperty("zuid", ownerzuid.toString());
				props.setProperty("count", appsCount.toString());
				props.setProperty("isOnline", "false");
				ulist = ulist + ownerName + ",";
				developers.add(props);
			}
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception exception) {
			}
		}
		return developers;
	}

	/**
	 * An inner grouped query picks the 30 most used tags, with ties broken alphabetically. The
	 * outer query over that derived table sorts them alphabetically. Each tag then gets a font
	 * size scaled between the least and the most used of those 30.
	 */
	public ArrayList<Properties> getPopularTags() throws Exception {
		ArrayList<Properties> tags = new ArrayList<Properties>();
		Connection con = null;
		DataSet ds = null;
		try {
			int min = -1, max = -1;
			Column countColumn = new Column("APPLICATION_TAGS", "TAG").count();
			// The count is aliased APP_ID so the outer query can select it by a column name of the
			// derived table. The read below parses that value as a String.
			countColumn.setColumnAlias("APP_ID");
			SelectQuery subsql = new SelectQueryImpl(new Table("APPLICATION_TAGS"));
			subsql.addSelectColumn(new Column("APPLICATION_TAGS", "TAG"));
			subsql.addSelectColumn(countColumn);
			subsql.addSortColumn(new SortColumn(countColumn, false));
			subsql.addSortColumn(new SortColumn(new Column("APPLICATION_TAGS", "TAG"), true));
			// Range(0, 30) is applied to the inner query, so the 30 are chosen by count before the
			// outer alphabetical sort.
			subsql.setRange(new Range(0, 30));
			List<Column> groupByColumns = new ArrayList();
			groupByColumns.add(new Column("APPLICATION_TAGS", "TAG"));
			GroupByClause gbc = new GroupByClause(groupByColumns);
			subsql.setGroupByClause(gbc);
			SelectQuery sql = new SelectQueryImpl(new DerivedTable("APPLICATION_TAGS", subsql));
			sql.addSelectColumn(new Column("APPLICATION_TAGS", "TAG"));
			sql.addSelectColumn(new Column("APPLICATION_TAGS", "APP_ID"));
			sql.addSortColumn(new SortColumn(new Column("APPLICATION_TAGS", "TAG"), true));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sql, con);
			while (ds.next()) {
				String tag = (String) ds.getValue(1);
				Integer count = Integer.parseInt((String) ds.getValue(2));
				// min stays -1 until the first row, which sets both bounds. Group counts are at
				// least one, so -1 never collides with a real count.
				if (min == -1) {
					min = count;
					max = count;
				} else if (count < min) {
					min = count;
				} else if (count > max) {
					max = count;
				}
				Properties props = new Properties();
				props.setProperty("tag", tag);
				props.setProperty("count", count.toString());
				tags.add(props);
			}
			int diff = max - min;
			// Scale the font size between 11 and 23 by the tag's usage count
			for (int i = 0; i < tags.size(); i++) {
				Properties props = (Properties) tags.get(i);
				int count = Integer.parseInt(props.getProperty("count"));
				// Linear scale. With min 2 and max 8 (diff 6), a tag used 5 times gets 12*3/6+11 =
				// 17, the least used gets 11 and the most used 23. When every count is equal, diff
				// is 0, each tag gets 11 and no division happens.
				int size = diff == 0 ? 11 : 12 * (count - min) / diff + 11;
				props.setProperty("fontsize", String.valueOf(size));
			}
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception exception) {
			}
		}
		return tags;
	}

	/**
	 * Returns PAGE_ID mapped to PAGE_NAME for the app with this callback URL, read in the scope
	 * named by ownerName. Returns null rather than an empty map when there are no pages, and
	 * customize treats that null as its signal to generate pages.
	 */
	public HashMap getPages(String ownerName, String callbackUrl) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getPages");
		HashMap pages = null;
		Persistence pers = AppCreatorUtil.getPersistence(ownerName);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
		selectQuery.addSelectColumn(new Column(null, "*"));
		selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_PAGES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
		selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0));
		DataObject dobj = pers.get(selectQuery);
		if (dobj.size("APPLICATION_PAGES") > 0) {
			pages = new HashMap();
			Iterator<Row> iterator = (Iterator<Row>) dobj.getRows("APPLICATION_PAGES");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				pages.put(row.get("PAGE_ID"), row.get("PAGE_NAME"));
			}
		}
		return pages;
	}

	private String getString(InputStream is) throws IOException {
		return Util.getString(is);
	}

	/**
	 * Runs only when getPages finds no pages. It asks the creator host for the app's tab names and
	 * fetches generated content for each non-blank tab. Each result is stored as a page, the first
	 * one named "index". It then adds app.js and app.css copied from the server's static files,
	 * and sets ZML to "Z" in both the default and Public scopes.
	 */
	public void customize(ApplicationInfo info, String ticket) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] customize");
		HashMap pages = getPages(info.getOwnername(), info.getCallbackUrl());
		// Because ZML and pages are written only inside this branch, a second call after pages
		// exist does nothing.
		if (pages == null) {
			NVPair[] nvpairs = new NVPair[4];
			nvpairs[0] = new NVPair("applink", info.getCallbackUrl());
			nvpairs[1] = new NVPair("apikey", Util.APIKEY);
			nvpairs[2] = new NVPair("ticket", ticket);
			nvpairs[3] = new NVPair("sharedBy", info.getOwnername());
			String tabUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/getTabs.jsp";
			String tabsString = getString(Util.getContent(tabUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
			// Tab names are split on the JVM's line separator; blank entries are skipped inside
			// the loop.
			String[] tabs = tabsString.split(System.getProperty("line.separator"));
			String indexPage = "index";
			boolean firstTab = true;
			for (int i = 0; i < tabs.length; i++) {
				String tabName = tabs[i];
				if (tabName.trim().length() <= 0) {
					continue;
				}
				String pageUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/generateJSONPage.jsp?tabname=" + tabName + "&zsurl=" + info.getCanvasurl();
				// The same nvpairs, including the ticket, are posted for every tab, with the
				// current milliseconds as a fresh context.
				String pageContent = getString(Util.getContent(pageUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
				// The first tab becomes the application's index page
				if (firstTab) {
					// Only the stored page name changes; the content was already fetched with the
					// real tab name.
					tabName = indexPage;
					firstTab = false;
				}
				createPage(info, tabName, pageContent);
			}
			info.getAppName();
			String jsUrl = System.getProperty("server.home") + "/webapps/zohocreator/platform/js/creator.js";
			String cssUrl = System.getProperty("server.home") + "/webapps/zohocreator/platform/images/creator.css";
			FileInputStream jsis = null;
			FileInputStream cssis = null;
			try {
				jsis = new FileInputStream(new File(jsUrl));
				String jsContent = getString(jsis);
				cssis = new FileInputStream(new File(cssUrl));
				String cssContent = getString(cssis);
				// These fixed paths go straight to createNewPage, so they skip createPage's
				// free-name search and its numeric suffix.
				String jsFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.js";
				String cssFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.css";
				createNewPage(info, "app.js", jsFilePath, jsContent);
				createNewPage(info, "app.css", cssFilePath, cssContent);
			} finally {
				// Each stream is closed only if it was opened. If reading the js file throws,
				// cssis is still null and only jsis is closed.
				if (jsis != null) {
					jsis.close();
				}
				if (cssis != null) {
					cssis.close();
				}
			}
			// The same ZML change is built twice because each UpdateQuery goes to a different
			// scope, default first and then Public.
			UpdateQuery up = new UpdateQueryImpl("APPLICATION_INFO");
			up.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), info.getCallbackUrl(), 0));
			up.setUpdateColumn("ZML", "Z");
			Persistence pers = AppCreatorUtil.getPersistence();
			pers.update(up);
			up = new UpdateQueryImpl("APPLICATION_INFO");
			up.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), info.getCallbackUrl(), 0));
			up.setUpdateColumn("ZML", "Z");
			pers = AppCreatorUtil.getPersistence("Public");
			pers.update(up);
		}
	}

	/**
	 * Writes the page text under filePath for the owner, through the FileStoreBean looked up
	 * without a scope name.
	 */
	public void createPageInFileStore(Long ownerzuid, String filePath, String pageContent) throws Exception {
		FileStoreBean fsb = (FileStoreBean) BeanUtil.lookup("FileStoreBean");
		fsb.storeFile(ownerzuid, pageContent, filePath);
	}

	/**
	 * Finds a FILEPATH not yet used in the default scope and creates the page there. The first
	 * candidate has no leading slash ("owner/canvas/name.html"). Every retried candidate starts
	 * with "/", so a taken first path leads to checks of "/owner/canvas/name2.html" and onward.
	 */
	public void createPage(ApplicationInfo info, String pageName, String pageContent) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] createPage");
		Persistence pers = AppCreatorUtil.getPersistence();
		String pageFilePath = info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + ".html";
		DataObject pageDO = pers.get("APPLICATION_PAGES", new Criteria(new Column("APPLICATION_PAGES", "FILEPATH"), pageFilePath, 0));
		int suffix = 1;
		while (pageDO.size("APPLICATION_PAGES") > 0) {
			// The suffix is the next free number, so one existing page named "index" yields
			// "index2.html".
			suffix++;
			pageFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + suffix + ".html";
			pageDO = pers.get("APPLICATION_PAGES", new Criteria(new Column("APPLICATION_PAGES", "FILEPATH"), pageFilePath, 0));
		}
		createNewPage(info, pageName, pageFilePath, pageContent);
	}

	/**
	 * Adds the APPLICATION_PAGES row in the default scope first, then writes the content to the
	 * file store. If the store call fails, the row is already saved.
	 */
	public void createNewPage(ApplicationInfo info, String pageName, String pageFilePath, String pageContent) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] createNewPage");
		Persistence pers = AppCreatorUtil.getPersistence();
		DataObject dobj = DataAccess.constructDataObject();
		Row page = new Row("APPLICATION_PAGES");
		page.set("APP_ID", Long.valueOf(info.getAppId()));
		page.set("PAGE_NAME", pageName);
		page.set("FILEPATH", pageFilePath);
		dobj.addRow(page);
		pers.update(dobj);
		createPageInFileStore(info.getOwnerzuid(), pageFilePath, pageContent);
	}

	public String getPageContent(String canvasUrl, String pageName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getPageContent");
		return "";
	}

    /**
     * Returns the page row joined to its app row from the default scope. An unknown page ID gives
     * a DataObject with neither row.
     */
    public DataObject getAppInfoFromPage(Long pageId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getAppInfoFromPage");
        Persistence pers = AppCreatorUtil.getPersistence();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        selectQuery.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
        DataObject dobj = pers.get(selectQuery);
        return dobj;
    }

    /**
     * Renames a page. When the page's old name equals the app's CALLBACK_URL, the app's
     * CALLBACK_URL is renamed too. Both changes go out in one update of the joined DataObject.
     */
    public void renamePage(Long pageId, String pageName) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] renamePage");
        DataObject dobj = getAppInfoFromPage(pageId);
        Row appRow = dobj.getRow("APPLICATION_INFO");
        Row pageRow = dobj.getRow("APPLICATION_PAGES");
        //to handle the default page case, if it is updated the callback url of the application also should be updated
        String indexPage = (String) appRow.get("CALLBACK_URL");
        String oldPageName = (String) pageRow.get("PAGE_NAME");
        if (oldPageName.equals(indexPage)) {
            appRow.set("CALLBACK_URL", pageName);
            dobj.updateRow(appRow);
        }
        // The page row is updated whether or not the app row changed, and both are written by the
        // single update below.
        pageRow.set("PAGE_NAME", pageName);
        dobj.updateRow(pageRow);
        Persistence pers = AppCreatorUtil.getPersistence();
        pers.update(dobj);
    }

    /**
     * Sets any caller-named column on the page with this ID in the default scope. The page ID
     * arrives here as a String, unlike the Long used by renamePage.
     */
    public void updatePage(String pageId, String columnName, Object value) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] updatePage");
        UpdateQuery up = new UpdateQueryImpl("APPLICATION_PAGES");
        up.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
        up.setUpdateColumn(columnName, value);
        Persistence pers = AppCreatorUtil.getPersistence();
        pers.update(up);
    }

    /**
     * Adds a review row in the owner's scope, stamped with the current milliseconds. Nothing is
     * deleted first, so one reviewer can have several reviews, unlike setRating.
     */
    public void addReview(long appid, Long ownerzuid, String reviewer, long reviewerZUID, String reviewtitle, String reviewcomment) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] addReview");
        Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("APPLICATION_REVIEWS");
        row.set("APP_ID", appid);
        row.set("REVIEWER", reviewer);
        row.set("REVIEWER_ZUID", reviewerZUID);
        row.set("TITLE", reviewtitle);
        row.set("COMMENT", reviewcomment);
        row.set("DATE", System.currentTimeMillis());
        dobj.addRow(row);
        pers.update(dobj);
    }

    /**
     * Lists the app's reviews from the owner's scope, newest DATE first.
     */
    public ArrayList<HashMap> getReviews(Long ownerzuid, long appid) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getReviews");
        ArrayList<HashMap> reviews = new ArrayList<>();
        Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
        Criteria criteria = new Criteria(new Column("APPLICATION_REVIEWS", "APP_ID"), appid, 0);
        SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_REVIEWS"));
        sql.addSelectColumn(new Column("APPLICATION_REVIEWS", "*"));
        sql.setCriteria(criteria);
        sql.addSortColumn(new SortColumn(new Column("APPLICATION_REVIEWS", "DATE"), false));
        DataObject dobj = pers.get(sql);
        Iterator<Row> iter = dobj.getRows("APPLICATION_REVIEWS");
        while (iter.hasNext()) {
            Row row1 = iter.next();
            // Columns are read by position 3 to 6, mapped to reviewer, title, comment and date.
            // The mapping therefore follows APPLICATION_REVIEWS' column order, not its names.
            String reviewer = (String) row1.get(3);
            String reviewtitle = (String) row1.get(4);
            String reviewcomment = (String) row1.get(5);
            Long date = (Long) row1.get(6);
            HashMap<String, Object> props = new HashMap<>();
            props.put("reviewer", reviewer);
            props.put("reviewtitle", reviewtitle);
            props.put("reviewcomment", reviewcomment);
            props.put("date", new Date(date));
            reviews.add(props);
        }
        return reviews;
    }

    /**
     * Fills props with developer profile fields. props must already hold "zuid" as a Long. The
     * fields are read in the developer's default workspace scope, or in the ZUID's own scope when
     * there is no default workspace. A missing DEVELOPER_INFO row leaves the text fields null and
     * both flags false.
     */
    public void setProfile(HashMap props, boolean needMoreInfo) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] setProfile");
        Long zuid = (Long) props.get("zuid");
        // The ZUID is the fallback scope; the line below replaces it with the default workspace
        // when one exists.
        Long spaceID = zuid;
        Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(zuid);
        spaceID = defaultWorkspace != null ? defaultWorkspace : spaceID;
        Persistence per = AppCreatorUtil.getPersistence("" + spaceID);
        DataObject dobj = per.get("DEVELOPER_INFO", new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), zuid, 0));
        Row developerRow = dobj.getRow("DEVELOPER_INFO");
        String aboutMe = null;
        String wikiUrl = null;
        boolean isEmailVisible = false;
        boolean isDeveloper = false;
        String websiteUrl = null;
        String companyName = null;
        String emailId = null;
        String phoneNo = null;
        Long registeredTime = null;
        // When no developer row exists, every field keeps its default and registeredTime stays
        // null, which forces the user lookup below.
        if (developerRow != null) {
            aboutMe = (String) developerRow.get("ABOUT_ME");
            wikiUrl = (String) developerRow.get("WIKI_URL");
            websiteUrl = (String) developerRow.get("WEBSITE_URL");
            isEmailVisible = (Boolean) developerRow.get("IS_EMAIL_VISIBLE");
            isDeveloper = (Boolean) developerRow.get("ISDEVELOPER");
            emailId = (String) developerRow.get("EMAILID");
            companyName = (String) developerRow.get("COMPANY_NAME");
            phoneNo = (String) developerRow.get("PHONE_NO");
            registeredTime = (Long) developerRow.get("REGISTERED_TIME");
        }
        props.put("aboutme", aboutMe);
        props.put("isEmailVisible", isEmailVisible);
        props.put("isDeveloper", isDeveloper);
        props.put("wikiUrl", wikiUrl);
        props.put("websiteUrl", websiteUrl);
        props.put("emailId", emailId);
        props.put("companyName", companyName);
        props.put("phoneNo", phoneNo);
        try {
            // The user lookup runs when more info is requested or no registration time is stored.
            // developersince is put only in the second case, from the user record, so a stored
            // REGISTERED_TIME never reaches props.
            if (needMoreInfo || registeredTime == null) {
                IAMProxy.getInstance();
                CreatorUser user = CreatorUser.getUserByZuid(zuid);
                if (user != null) {
                    if (user.getCountry() != null) {
                        props.put("country", user.getCountry());
                    }
                    // Inside this branch registeredTime is replaced by the user record's time
                    // before being formatted as a Date.
                    if (registeredTime == null) {
                        registeredTime = user.getRegisteredTime();
                        props.put("developersince", new Date(registeredTime));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error", e);
        }
        // Chat and online flags are set to off on every call, whatever the lookups returned.
        props.put("isChatEnabled", false);
        props.put("isOnline", "false");
    }

    /**
     * Popular apps with no search, category or owner filter (-1 and nulls), sorted by install
     * count.
     */
    public ArrayList<ApplicationInfo> getPopularApps(int type, int startIndex, int limit) {
        return this.getPopularApps(null, -1, null, type, startIndex, limit, false);
    }

    /**
     * Sorts by AVG_RATING or INSTALL_COUNT, both descending. Tags are joined only for a non-empty
     * search string, since only then can the criteria reference APPLICATION_TAGS.TAG.
     */
    public ArrayList<ApplicationInfo> getPopularApps(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit, boolean sortByRating) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getPopularApps");
        Criteria criteria = this.getAppsCriteria(searchString, categoryID, ownername, type);
        SortColumn sortCol = sortByRating ? new SortColumn(new Column("APPLICATION_INFO", "AVG_RATING"), false) : new SortColumn(new Column("APPLICATION_INFO", "INSTALL_COUNT"), false);
        return this.getApps(criteria, type, startIndex, limit, sortCol, (searchString != null && searchString.length() > 0));
    }

    /**
     * Passes null criteria, so this listing has no STATUS filter. getPopularApps and searchApp get
     * theirs from getAppsCriteria.
     */
    public ArrayList<ApplicationInfo> getRecentApps(int type, int startIndex, int limit) {
        return this.getApps(null, type, startIndex, limit, new SortColumn(new Column("APPLICATION_INFO", "CREATEDTIME"), false));
    }

    /**
     * Counts distinct APP_IDs under the same filters and tag join as searchApp, through the Public
     * ApplicationBean. Any error returns 0, the same as an empty result.
     */
    public int getAppCount(String searchString, long categoryID, Object ownername, int type) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppCount");
        try {
            Criteria criteria = this.getAppsCriteria(searchString, categoryID, ownername, type);
            SelectQuery selectQuery = this.getAppsQuery(criteria, null, (searchString != null && searchString.length() > 0));
            // distinct is needed because the tag join repeats an app once per tag; two tags would
            // otherwise count the app twice.
            selectQuery.addSelectColumn(new Column("APPLICATION_INFO", "APP_ID").distinct().count());
            ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", "Public");
            return appBean.getCount(selectQuery);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting apps count", e);
            return 0;
        }
    }

    /**
     * Same filters and tag rule as getAppCount, with no sort column, so the result order is
     * whatever the query returns.
     */
    public ArrayList<ApplicationInfo> searchApp(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit) {
        Criteria criteria = this.getAppsCriteria(searchString, categoryID, ownername, type);
        return this.getApps(criteria, type, startIndex, limit, null, (searchString != null && searchString.length() > 0));
    }

    /**
     * Builds the listing filter. An optional search block ORs name, about page, tag, callback URL
     * and, when no owner is given, owner name. Category, owner and type filters are each ANDed
     * when set. STATUS 1 is always ANDed last, so the result is never null.
     */
    private Criteria getAppsCriteria(String searchString, long categoryID, Object ownername, int type) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppsCriteria");
        Criteria criteria = null;
        if (searchString != null && searchString.length() > 0) {
            criteria = new Criteria(new Column("APPLICATION_INFO", "APP_NAME"), searchString, 12, false);
            criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO", "ABOUTPAGE"), searchString, 12, false));
            criteria = criteria.or(new Criteria(new Column("APPLICATION_TAGS", "TAG"), searchString, 0, false));
            criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), searchString, 0, false));
            // With an owner filter present, the owner-name term is left out of the search, since
            // the owner condition below already fixes that column.
            if (ownername == null) {
                criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO", "OWNERNAME"), searchString, 0, false));
            }
        }

        // -1 is the "any category" value, matching what the short getPopularApps overload passes.
        if (categoryID != -1) {
            Criteria catCriteria = new Criteria(new Column("APPLICATION_INFO", "CATEGORY_ID"), categoryID, 0);
            if (criteria == null) {
                criteria = catCriteria;
            } else {
                criteria = criteria.and(catCriteria);
            }
        }

        if (ownername != null) {
            Criteria ownerCriteria = null;
            // A Long is matched against OWNER_ZUID and any other object against OWNERNAME, so a
            // ZUID passed as a String is compared to names.
            if (ownername instanceof Long) {
                ownerCriteria = new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownername, 0);
            } else {
                ownerCriteria = new Criteria(new Column("APPLICATION_INFO", "OWNERNAME"), ownername, 0, false);
            }
            if (criteria == null) {
                criteria = ownerCriteria;
            } else {
                criteria = criteria.and(ownerCriteria);
            }
        }

        if (type != -1) {
            Criteria typeCriteria = null;
            // type 1000 matches both type 1 and type 2
            if (type == ApplicationInfo.PRODUCTS) {
                typeCriteria = new Criteria(new Column("APPLICATION_INFO", "TYPE"), Integer.valueOf(1), 0);
                typeCriteria = typeCriteria.or(new Criteria(new Column("APPLICATION_INFO", "TYPE"), Integer.valueOf(2), 0));
            } else {
                typeCriteria = new Criteria(new Column("APPLICATION_INFO", "TYPE"), type, 0);
            }
            if (criteria == null) {
                criteria = typeCriteria;
            } else {
                criteria = criteria.and(typeCriteria);
            }
        }

        // Filter all the public apps
        Criteria pubCriteria = new Criteria(new Column("APPLICATION_INFO", "STATUS"), Integer.valueOf(1), 0);
        if (criteria == null) {
            criteria = pubCriteria;
        } else {
            criteria = criteria.and(pubCriteria);
        }
        return criteria;
    }

    /**
     * Builds the base listing query without select columns; callers add their own. VERSION_INFO is
     * always joined, and APPLICATION_TAGS only on request.
     */
    private SelectQuery getAppsQuery(Criteria criteria, SortColumn sortColumn, boolean includeTags) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppsQuery");
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }

        if (sortColumn != null) {
            selectQuery.addSortColumn(sortColumn);
        }

        if (includeTags) {
            selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("APPLICATION_TAGS"), new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
        }

        // Join type 2 is passed for VERSION_INFO in every listing query built here.
        selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("VERSION_INFO"), new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        return selectQuery;
    }

    public ArrayList<ApplicationInfo> getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn) {
        return this.getApps(criteria, type, startIndex, limit, sortColumn, false);
    }

    /**
     * Returns one page of apps from the cached Public persistence. type is taken as a parameter
     * but the filter comes only from criteria. Install count and rating come from the public row's
     * own columns.
     */
    public ArrayList<ApplicationInfo> getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn, boolean includeTags) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getApps");
        ArrayList<ApplicationInfo> applications = new ArrayList<>();
        try {
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer("Public");
            Criteria pkListCriteria = null;
            SelectQuery selectQuery = this.getAppsQuery(criteria, sortColumn, false);
            // The caller's start index is shifted by one before use as the Range start, so a
            // caller's 0 becomes 1.
            startIndex += 1;
            // With tags, paging runs on a grouped APP_ID query first, so an app with several tags
            // occupies one slot per page. The main query then fetches exactly those IDs.
            if (includeTags) {
                SelectQuery pkQuery = (SelectQuery) selectQuery.clone();
                pkQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("APPLICATION_TAGS"), new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
                Column pkCol = new Column("APPLICATION_INFO", "APP_ID");
                pkQuery.addSelectColumn(pkCol);
                pkQuery.setRange(new Range(startIndex, limit));
                List<Column> gbCols = new ArrayList<>(1);
                gbCols.add(pkCol);
                GroupByClause gbc = new GroupByClause(gbCols);
                pkQuery.setGroupByClause(gbc);
                DataObject pkDobj = pers.get(pkQuery);
                Iterator<Row> pkIter = pkDobj.getRows("APPLICATION_INFO");
                if (pkDobj.size("APPLICATION_INFO") <= 0) {
                    return applications;
                }
                // Sized from the row count so every returned ID fits. An empty ID page has already
                // returned the empty list above.
                long[] pkArr = new long[pkDobj.size("APPLICATION_INFO")];
                int i = 0;
                while (pkIter.hasNext()) {
                    pkArr[i++] = (Long) pkIter.next().get("APP_ID");
                }
                // Replacing the criteria drops any TAG condition, which the main query cannot
                // evaluate without the tag join. The ID list already reflects the search.
                selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), pkArr, 8));
            } else {
                selectQuery.setRange(new Range(startIndex, limit));
            }

            selectQuery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
            selectQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
            DataObject dobj = pers.get(selectQuery);
            Iterator<Row> iter = dobj.getRows("APPLICATION_INFO");

            while (iter.hasNext()) {
                Row row = iter.next();
                ApplicationInfo info = getAppInfo(row);
                applications.add(info);
                // The version row linked to this app row. When several versions exist, only the
                // one getRow returns supplies license type and price.
                Row versionRow = dobj.getRow("VERSION_INFO", row);
                if (versionRow != null) {
                    info.setLicenseType((Integer) versionRow.get("LICENSE_TYPE"));
                    info.setPrice((String) versionRow.get("PRICE"));
                }
                // These two columns on the public row are the ones checkAndAddInstallationInfo and
                // updateInstalledAppStatus write.
                info.setCount((Integer) row.get("INSTALL_COUNT"));
                info.setRating((Float) row.get("AVG_RATING"));
            }
        } catch (Exception e) {
            // Errors are logged and the list collected so far is returned, so a mid-way failure
            // gives a partial page, not an exception.
            LOGGER.log(Level.SEVERE, "Error while searching apps : ", e);
        }
        return applications;
    }

    /**
     * Replaces one user's rating in two places: the owner's scope under appId and Public under
     * pubAppId. Old rows with the same RATED_BY are deleted first, and delete failures are only
     * logged. A new row is then added in each scope. If the public add throws, the owner's row is
     * already written.
     */
    public void setRating(int rating, String ratedBy, long ratedUserZUID, Long ownerzuid, Long appId, Long pubAppId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setRating");
        Persistence ownerPer = AppCreatorUtil.getPersistence("" + ownerzuid);
        Persistence publicPer = AppCreatorUtil.getPersistence("Public");

        try {
            // Matching on RATED_BY as well as APP_ID is what keeps each rater to one row per app.
            Criteria criteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), appId, 0);
            criteria = criteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
            ownerPer.delete(criteria);

            Criteria pubCriteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubAppId, 0);
            pubCriteria = pubCriteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
            publicPer.delete(pubCriteria);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing the rating ", e);
        }

        // The owner's add runs first. Exceptions from here on propagate, unlike the deletes above.
        DataObject ownerDobj = DataAccess.constructDataObject();
        Row row = new Row("APPLICATION_RATINGS");
        row.set("APP_ID", appId);
        row.set("RATED_BY", ratedBy);
        row.set("RATED_USER_ID", ratedUserZUID);
        row.set("RATING", rating);
        ownerDobj.addRow(row);
        ownerPer.add(ownerDobj);

        DataObject publicDobj = DataAccess.constructDataObject();
        Row pubRow = new Row("APPLICATION_RATINGS");
        pubRow.set("APP_ID", pubAppId);
        pubRow.set("RATED_BY", ratedBy);
        pubRow.set("RATED_USER_ID", ratedUserZUID);
        pubRow.set("RATING", rating);
        publicDobj.addRow(pubRow);

        publicPer.add(publicDobj);
    }

    /* This method is for getting the installed count of apps */
    public Hashtable fetchAppInstallationCount() throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao fetchAppInstallationCount");
        // Uses plain JDBC on the default RelationalAPI connection. Maps OWNER_APP_ID (Long) to its
        // installation count (Integer), and apps with no installations are absent rather than 0.
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection con = null;
        java.sql.Statement statement = null;
        ResultSet rs = null;
        try {
            con = relapi.getConnection();
            statement = con.createStatement();
            // Grouping by OWNER_APP_ID gives one row per owner app, so each key is put once.
            String sq = "select OWNER_APP_ID,count(INSTALL_ID) from APP_INSTALLATION_INFO group by(OWNER_APP_ID)";
            rs = statement.executeQuery(sq);
            Hashtable installCountHash = new Hashtable();
            while (rs.next()) {
                installCountHash.put(rs.getLong(1), rs.getInt(2));
            }
            return installCountHash;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ee) { }
        }
    }

    /**
     * Maps APP_ID to its average RATING as a Float over the default connection; apps with no
     * ratings are absent from the table.
     */
    public Hashtable fetchRating() throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao fetchRating");
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection con = null;
        java.sql.Statement statement = null;
        ResultSet rs = null;
        try {
            con = relapi.getConnection();
            statement = con.createStatement();
            String sq = " select APP_ID,AVG(RATING) from APPLICATION_RATINGS group by(APP_ID)";
            rs = statement.executeQuery(sq);
            Hashtable ratingHash = new Hashtable();
            while (rs.next()) {
                ratingHash.put(rs.getLong(1), rs.getFloat(2));
            }
            return ratingHash;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ee) { }
        }
    }

    /**
     * Averages one app's ratings through a prepared statement with appId bound. With no ratings
     * the loop never runs and the result stays 0. A null appId throws when unboxed by setLong.
     */
    public float getRating(Long appId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getRating");
        float rating = 0f;

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            conn = relapi.getConnection();
            statement = conn.createStatement();
            String sq = "select AVG(APPLICATION_RATINGS.RATING) from APPLICATION_RATINGS AS APPLICATION_RATINGS where APPLICATION_RATINGS.APP_ID=? group by APPLICATION_RATINGS.APP_ID";
            pstmt = conn.prepareStatement(sq);
            pstmt.setLong(1, appId);
            rs = pstmt.executeQuery();
            // Grouping by the single filtered APP_ID gives at most one row, so the loop sets
            // rating at most once.
            while (rs.next()) {
                rating = rs.getFloat(1);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return rating;
    }

    /**
     * Records an installation in the installing user's scope. A second identical record goes into
     * the owner's scope when the two ZUIDs differ, so a user installing their own app stores just
     * one.
     */
    protected void appInstallInfo(long ownerAppId, long usersAppId, String ownerLinkName, String userLinkName, Long ownerZUID, String ownerName, Long userZUID, String userName, float version) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao appInstallInfo");
        Persistence pers = AppCreatorUtil.getPersistence("" + userZUID);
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

        // the owner's scope gets its own copy of the installation record
        if (!userZUID.equals(ownerZUID)) {
            Persistence pers1 = AppCreatorUtil.getPersistence("" + ownerZUID);
            dobj = DataAccess.constructDataObject();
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

    /**
     * Sets demo link, optional demo account and data path on the owner's version row for appId and
     * this exact version, then returns the updated DataObject. If no version matches, getRow
     * returns null and the next set throws.
     */
    private DataObject updateVersionInfo(Long appId, Float version, String demolinkname, String ownerzuidStr, Long demoAccountZuid, String demoAccountName, String dataPath) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao updateVersionInfo");
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0);
        // The version is matched against the pair {version, version}, the same form used for
        // exact-version matches throughout this class.
        criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version, version}, 14));
        SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
        sql.addSelectColumn(new Column("VERSION_INFO", "*"));
        sql.setCriteria(criteria);
        DataObject dobj = pers.get(sql);
        Row row = dobj.getRow("VERSION_INFO");
        row.set("DEMO_LINK_NAME", demolinkname);
        // Demo account columns change only when demoAccountZuid is given; otherwise the previous
        // demo account stays on the row.
        if (demoAccountZuid != null) {
            row.set("DEMO_ACCOUNT_NAME", demoAccountName);
            row.set("DEMO_ACCOUNT_ID", demoAccountZuid);
        }
        row.set("DATA_PATH", dataPath);
        dobj.updateRow(row);
        pers.update(dobj);
        return dobj;
    }

    /**
     * Reads the owner's cached scope: app info joined to versions for this callback URL, newest
     * version first. Public apps need a DEMO_LINK_NAME condition and version STATUS 0; private
     * apps instead need version STATUS 3.
     */
    protected DataObject getDemoAppInfoDobj(Long ownerzuid, String callbackUrl, float version, boolean isPrivateApp) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDemoAppInfoDobj");
        ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer("" + ownerzuid);
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
        selectquery.addSelectColumn(new Column("VERSION_INFO", "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
        // a version of -1 means any version
        if (version != -1) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version, version}, 14));
        }

        // Private apps are selected by version STATUS alone, with no DEMO_LINK_NAME condition.
        if (!isPrivateApp) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(0), 0));
        } else {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(3), 0));
        }
        selectquery.setCriteria(criteria);
        // The descending sort puts the newest version first when version is -1 and several rows
        // match.
        selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
        DataObject dobj = pers.get(selectquery);
        return dobj;
    }

    /**
     * Builds info from the owner's app row, then swaps in the demo. The callback URL becomes
     * DEMO_LINK_NAME and the owner name becomes DEMO_ACCOUNT_NAME. Returns null when no app row
     * comes back.
     */
    public ApplicationInfo getDemoAppInfo(Long ownerzuid, String callbackUrl, float version) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDemoAppInfo");
        DataObject dobj = getDemoAppInfoDobj(ownerzuid, callbackUrl, version, false);

        Row appRow = dobj.getRow("APPLICATION_INFO");
        if (appRow == null) {
            return null;
        }

        ApplicationInfo info = getAppInfo(appRow);

        // The first VERSION_INFO row in the DataObject supplies the demo values.
        Row row = dobj.getRow("VERSION_INFO");
        String demoLinkName = (String) row.get("DEMO_LINK_NAME");
        String demoAccountName = (String) row.get("DEMO_ACCOUNT_NAME");
        info.setCallbackUrl(demoLinkName);
        info.setOwnername(demoAccountName);
        return info;
    }

    /**
     * Counts this owner app's APP_INSTALLATION_INFO rows through getCount on the default
     * connection.
     */
    public Integer getAppInstallationCount(long appId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInstallationCount");
        SelectQuery sql = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        sql.addSelectColumn(new Column("APP_INSTALLATION_INFO", "INSTALL_ID").count());
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), appId, 0);
        sql.setCriteria(criteria);
        return getCount(sql);
    }

    /**
     * Runs a one-value query on the default RelationalAPI connection. Returns the first column of
     * the first row as an Integer, or 0 when no row comes back. The query must select a count
     * whose value arrives as Integer, or the cast throws.
     */
    public Integer getCount(SelectQuery sql) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getCount");
        Integer count = 0;

        Connection con = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            if (ds.next()) {
                // A null value in the first column becomes a null result rather than 0.
                count = (Integer) ds.getValue(1);
            }
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Public-scope lookup by canvas URL; the DataObject is empty when the URL is unknown.
     */
    public DataObject getPublicAppDO(String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getPublicAppDO");
        Persistence pubPers = AppCreatorUtil.getPersistence("Public");
        return pubPers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0));
    }

    /**
     * Null when the canvas URL has no public row.
     */
    public Row getPublicAppRow(String canvasUrl) throws Exception {
        return getPublicAppDO(canvasUrl).getRow("APPLICATION_INFO");
    }

    public ApplicationInfo getPublicAppInfo(String canvasUrl) throws Exception {
        return getAppInfo(getPublicAppRow(canvasUrl));
    }

    public Row getActualAppRow(String canvasUrl) throws Exception {
        Row prow = getPublicAppRow(canvasUrl);
        return getActualAppRow(prow);
    }

    /**
     * Maps a public row back to the owner's own row. It takes OWNER_ZUID and CANVAS_URL from the
     * public row and reads APPLICATION_INFO again in that owner's scope. A null input or no owner
     * match gives null.
     */
    public Row getActualAppRow(Row prow) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getActualAppRow");
        Row appRow = null;
        if (prow != null) {
            String ownerzuidStr = "" + (Long) prow.get("OWNER_ZUID");
            String canvasUrl = (String) prow.get("CANVAS_URL");
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);

            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            DataObject dobj = pers.get("APPLICATION_INFO", criteria);
            appRow = dobj.getRow("APPLICATION_INFO");
        }
        return appRow;
    }

    /**
     * Null when either the public or the owner row is missing; otherwise the owner's APP_ID, not
     * the public one.
     */
    public Long getActualAppId(String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getActualAppId");
        Row appRow = getActualAppRow(canvasUrl);
        if (appRow == null) {
            return null;
        }
        return (Long) appRow.get("APP_ID");
    }

    /**
     * Owner-scope lookup by canvas URL; null when the owner has no such app.
     */
    public Row getAppRowUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppRowUsingCanvasUrl");
        Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
        DataObject dobj = pers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0));
        return dobj.getRow("APPLICATION_INFO");
    }

    public Long getAppIdUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppIdUsingCanvasUrl");
        Row appRow = getAppRowUsingCanvasUrl(ownerzuid, canvasUrl);
        if (appRow == null) {
            return null;
        }
        return (Long) appRow.get("APP_ID");
    }

    /**
     * Reads from the default scope, not the owner's, and takes only the highest VERSION. License
     * type and price stay unchanged when the app has no version row.
     */
    public void setVersionInfoFromDB(ApplicationInfo info) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setVersionInfoFromDB");
        SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria crit = new Criteria(new Column("VERSION_INFO", "APP_ID"), info.getAppId(), 0);
        sql.setCriteria(crit);
        // latest version only
        sql.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), Boolean.FALSE));
        sql.setRange(new Range(0, 1));

        // Range(0, 1) after the descending sort keeps only the top version row.
        Persistence pers = AppCreatorUtil.getPersistence();
        DataObject dobj = pers.get(sql);
        Row versionRow = dobj.getRow("VERSION_INFO");
        if (versionRow != null) {
            info.setLicenseType((Integer) versionRow.get("LICENSE_TYPE"));
            info.setPrice((String) versionRow.get("PRICE"));
        }
    }

    public ApplicationInfo getAppInfoFromDB(String canvasUrl) {
        return getAppInfoFromDB(canvasUrl, false);
    }

    /**
     * One flag drives all five include options. version is null, so with license info requested
     * the newest version is picked.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl, boolean fillAllInfos) {
        return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

    /**
     * Starts from the canvas URL's public row to find the owner and type. CREATOR_APPS are passed
     * to the owner-scope overload by callback URL. Other types are read here from the owner's
     * cached scope by canvas URL. A missing app or any exception returns null.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] canvasUrl: {0} version: {1} includeInfoProps: {2} includeInfoProps:{3} includeTags: {4} includeRatings: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[]{canvasUrl, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType});
        try {
            Row pubRow = getPublicAppRow(canvasUrl);
            if (pubRow == null) {
                LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] App not exists for (canvasUrl) : " + canvasUrl);
                return null;
            }
            String ownerzuidStr = "" + (Long) pubRow.get("OWNER_ZUID");
            int type = (Integer) pubRow.get("TYPE");
            // The delegated call passes a null status, so there STATUS 2 rows are excluded.
            if (type == ApplicationInfo.CREATOR_APPS) {
                String callbackurl = (String) pubRow.get("CALLBACK_URL");
                return getAppInfoFromDB(ownerzuidStr, callbackurl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
            }
            // This path serves the types that are not CREATOR_APPS and matches on CANVAS_URL in
            // the owner's scope.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            if (includeInfoProps) {
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            }
            if (includeTags) {
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            }
            // Without a version, the versions are sorted newest first so getRow below picks the
            // latest. With a version, the join type changes and the version condition limits the
            // match.
            if (includeLicenseType) {
                int joinType = 1;
                if (version != null) {
                    joinType = 2;
                } else {
                    selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                }
                selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, joinType));
            }
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
            // The version condition references VERSION_INFO, so it only makes sense together with
            // the license join above.
            if (version != null) {
                criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version, version}, 14));
            }
            selectQuery.setCriteria(criteria);
            // The owner's cached persistence is used, so a very recent write may not show here
            // yet.
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
            DataObject dobj = pers.get(selectQuery);
            Row row = dobj.getRow("APPLICATION_INFO");
            if (row == null) {
                return null;
            }
            LOGGER.log(Level.SEVERE, "[Marketplace DEBUG]ownerzuidStr - {0}", new Object[]{ownerzuidStr});
            ApplicationInfo info = getAppInfo(row);
            setTags(row, dobj, info);
            ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
            if (includeRatings) {
                // Rating comes from the owner's ApplicationBean, not from this instance's
                // getRating.
                info.setRating(ownerBean.getRating(info.getAppId()));
            }
            if (includeLicenseType) {
                Row versionInfoRow = dobj.getRow("VERSION_INFO");
                if (versionInfoRow != null) {
                    info.setLicenseType((Integer) versionInfoRow.get("LICENSE_TYPE"));
                    info.setVersion((Float) versionInfoRow.get("VERSION"));
                    info.setWithData((Boolean) versionInfoRow.get("HAS_DATA"));
                    info.setWithSource((Boolean) versionInfoRow.get("WITH_SOURCE"));
                    info.setPrice((String) versionInfoRow.get("PRICE"));
                    Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                    if (eperiod != null) {
                        info.setEvaluationPeriod((Integer) eperiod);
                    }
                }
            }

            return info;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app details from user scope (canvasUrl) : " + canvasUrl, e);
            return null;
        }
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception {
        // A null ZUID stays null instead of becoming the text "null", which would name a scope.
        return getAppInfoFromDB((ownerzuid == null ? null : "" + ownerzuid), callbackurl);
    }

    protected ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId) throws Exception {
        return getAppInfoFromDB(ownerzuid, appId, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB((ownerzuid == null ? null : "" + ownerzuid), callbackurl, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, null);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId, boolean fillAllInfos) throws Exception {
        // Passes a null callback URL so the lookup falls back to appId. The nine-argument
        // Long-ZUID overload below adds the null status.
        return getAppInfoFromDB(ownerzuid, null, appId, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Float version, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, version, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, null);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) throws Exception {
        return getAppInfoFromDB((ownerzuid == null ? null : "" + ownerzuid), callbackurl, appId, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
    }

    /**
     * Looks an app up in the owner's cached scope, by callback URL or by appId when callbackurl is
     * null. status acts only as a switch. Any non-null value selects rows with STATUS 2, and null
     * excludes STATUS 2; the passed number itself is never compared. Any exception is logged and
     * gives null.
     */
    public ApplicationInfo getAppInfoFromDB(String ownerzuid,String callbackurl, Long appId,Float version, boolean includeInfoProps, boolean includeTags,
            boolean includeRatings, boolean includeInstallsCount,boolean includeLicenseType, Integer status) throws Exception {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ownerzuid: {0} callbackurl: {1} appId: {2} version:{3} includeInfoProps: {4} " +
    			"includeTags: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[]{ownerzuid, callbackurl, appId, version, includeInfoProps, includeTags, includeInstallsCount, includeLicenseType});
    	 try {
             SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
             selectQuery.addSelectColumn(new Column(null, "*"));
             // Properties are joined whenever license data is wanted, because the
             // WITHOUT_SOURCE_OPTION check below reads them from the same DataObject.
             if (includeLicenseType || includeInfoProps) {
                 selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", new String[] { "APP_ID" },
                         new String[] { "APP_ID" }, Join.LEFT_JOIN));
             }
            if (includeTags) {
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[] { "APP_ID" },
                        new String[] { "APP_ID" }, Join.LEFT_JOIN));
            }
             if (includeLicenseType) {
                 int joinType = Join.LEFT_JOIN;
                 // A fixed version uses the inner join, so only that version can match. Otherwise
                 // the left join keeps apps with no versions, and the descending sort puts the
                 // newest version first.
                 if (version != null) {
                     joinType = Join.INNER_JOIN;
                 } else {
                     selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                 }
                 selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] { "APP_ID" },
                         new String[] { "APP_ID" }, joinType));
             }
             Criteria criteria = null;
             // callbackurl wins when both it and appId are given; appId is read only when
             // callbackurl is null.
             if (callbackurl != null) {
                 criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackurl,
                         QueryConstants.EQUAL);
             }
             else {
                 criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, QueryConstants.EQUAL);
             }
             // Only whether status is null matters here. Passing 5, for example, still selects
             // STATUS 2.
             if (status != null) {
                 criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),
                         Integer.valueOf(2), QueryConstants.EQUAL));
             }
             else {
                 criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),
                         Integer.valueOf(2), QueryConstants.NOT_EQUAL));
             }
             if (version != null) {
                 criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] { version, version },
                         QueryConstants.BETWEEN));
             }

             selectQuery.setCriteria(criteria);
             ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuid);
             DataObject dobj = pers.get(selectQuery);
             Row row = dobj.getRow("APPLICATION_INFO");
             if (row == null) {
                 return null;
            }
             ApplicationInfo info = getAppInfo(row);
            
            setTags(row, dobj, info);

             // Install count and rating come from the owner's ApplicationBean, looked up by the
             // owner string.
             ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuid);
             if (includeInstallsCount) {
                 info.setCount(ownerBean.getAppInstallationCount(info.getAppId()));
             }
             if (includeRatings) {
                  info.setRating(ownerBean.getRating(info.getAppId()));
             }
             if (includeLicenseType) {
                 Row versionInfoRow = dobj.getRow("VERSION_INFO");
                 if (versionInfoRow != null) {
                     info.setLicenseType((Integer) versionInfoRow.get("LICENSE_TYPE"));
                     info.setVersion((Float) versionInfoRow.get("VERSION"));
                     info.setWithData((Boolean) versionInfoRow.get("HAS_DATA"));
                    info.setWithSource((Boolean) versionInfoRow.get("WITH_SOURCE"));
                    info.setPrice((String)versionInfoRow.get("PRICE"));
                    Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                    if(eperiod != null) {
                       info.setEvaluationPeriod((Integer)eperiod);
                    }
                    // For an app shipped without source, WITHOUT_SOURCE_OPTION equal to the text
                    // "1" sets hideScriptOnly. Any other value, or no property row, leaves it
                    // false.
                    if(!info.isWithSource()) {
                       Row propsRow = dobj.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION", QueryConstants.EQUAL));
                       if(propsRow != null && String.valueOf(1).equals(propsRow.get("PROP_VALUE"))) {
                          info.setHideScriptOnly(true);
                       }
                    }
                }
             }
             return info;
    	 } catch (Exception e) {
    		 LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app info from user scope (ownerzuid) : " +ownerzuid+" (callbackUrl) : " + callbackurl+" (appId) "+appId, e);
    	 }
    	// Reached only after a caught exception, since every successful path returns inside the
    	// try.
    	return null;
    }

	/**
	 * Builds info from a WebApplication row, not APPLICATION_INFO: ID, name, description, creation
	 * time and link name, flagged internal with ZML "I". toString on the name, description or link
	 * name throws if that column is null.
	 */
	private  ApplicationInfo getWebAppInfo(Row row) {
		  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getWebAppInfo");
	        ApplicationInfo info = new ApplicationInfo();

	        Long appId = (Long) row.get("APPLICATION_ID");
	        String appName = row.get("APPLICATION_NAME").toString();
	        info.setWebAppId(appId);
	        info.setAppName(appName);
	        info.setAboutPage(row.get("DESCRIPTION").toString());
	        info.setCreatedTime(((Timestamp) row.get("CREATION_DATE")).getTime());
	        info.setCallbackUrl(row.get("LINK_NAME").toString());
	        info.setInternal(true);
	        info.setZml("I");
	        return info;
	}

	/**
	 * Multi-line debug summary of an info's identity fields. A null info gives fixed text, and any
	 * exception from a getter gives null.
	 */
	public String getInfoDetails(ApplicationInfo origInfo) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInfoDetails");
    	try {
	    	if(origInfo == null){
	    		return "App Info is null";
	    	}
	    	StringBuilder sb = new StringBuilder();
	    	
	    	sb.append("APPID >>>>> "+origInfo.getAppId()+" | APPNAME >>>>> "+origInfo.getAppName());
	         sb.append("\n");
	         sb.append("OWNERZUID >>>>> "+origInfo.getOwnerzuid()+" | OWNERNAME >>>>> "+origInfo.getOwnername());
	         sb.append("\n");
	         sb.append("LOGINZUID >>>>> "+origInfo.getLoginZuid()+" | USEREMAILD >>>>> "+origInfo.getUsermailID());
	         sb.append("\n");
	         sb.append("CALLBACKURL >>>>> "+origInfo.getCallbackUrl()+" | CANVASURL >>>>> "+origInfo.getCanvasurl());
	         sb.append("\n");
	         sb.append("CREATORAPPNAME >>>>> "+origInfo.getCreatorAppName()+" | PORTALID >>>>> "+origInfo.getPortalId());
	         sb.append("\n");
	         sb.append("STATUS >>>>> "+origInfo.getStatus()+" | VERSION >>>>> "+origInfo.getVersion());
	         sb.append("\n");
	         sb.append("DEVELOPEROWNERZUID  >>>>> "+origInfo.getDeveloperOwnerzuid()+" | DEVELOPEROWNERNAME >>>>> "+origInfo.getDeveloperOwnername());
	         sb.append("\n");
	         sb.append("LIVEREDIRECTION >>>>> "+origInfo.getLiveRedirection()+" | ISORG >>>>> "+origInfo.getIsOrg());
	    	
	       return sb.toString();
    	}catch(Exception ex) {
    		LOGGER.severe("Error :: "+ex);
    		return null;
    	}
	}

    /**
     * Lists the owner's WebApplications that are not listed for sale: those with no matching
     * APPLICATION_INFO, or unlisted ones whose STATUS is not 7 or 8. Excludable apps and APP_TYPE
     * 4 are dropped. So are apps joined to an installation record, and link names whose STATUS 2
     * row has a globally listed twin.
     */
    public ArrayList getUnPublishedApplications(Long ownerzuid) throws Exception {
    	  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getUnPublishedApplications");
        String ownerzuidStr = "" + ownerzuid;
        ArrayList<ApplicationInfo> unpublishedApps = new ArrayList<ApplicationInfo>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));
        // The join requires both a link-name match and the owner's ZUID, so rows of installed apps
        // from other owners do not attach.
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO",
                "CALLBACK_URL"), QueryConstants.EQUAL);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid,
                QueryConstants.EQUAL));
        selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, Join.LEFT_JOIN));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[] { "APP_ID" },
                new String[] { "USER_APP_ID" }, Join.LEFT_JOIN));
        selectquery.addJoin(new Join(new Table("APPLICATION_INFO", "APPLICATION_INFO"), new Table("APP_INSTALLATION_INFO",
                "OWNER_APP_INSTALL_INFO"), new String[] { "APP_ID" }, new String[] { "OWNER_APP_ID" }, Join.LEFT_JOIN));
        // Either no APPLICATION_INFO was joined (null callback URL), or the app is unlisted and
        // not in status 7 or 8.
        Criteria publicCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), null, QueryConstants.EQUAL);
        Criteria listCrit = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"),false,
                QueryConstants.EQUAL);
        listCrit = listCrit.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), new int[]{7,8}, QueryConstants.NOT_IN));
        publicCrit = publicCrit.or(listCrit);
        publicCrit = publicCrit.and(AppCreatorUtil.filterAllExcludableAppsCriteria());
        publicCrit = publicCrit.and(new Criteria(new Column("WebApplication", "APP_TYPE"), Integer.valueOf(4),
                QueryConstants.NOT_EQUAL));
        selectquery.setCriteria(publicCrit);
        DataObject dobj = pers.get(selectquery);
        List<String> callbackUrls = new ArrayList<String>(1);
        // Collects link names whose joined info row is in STATUS 2, to check whether the same link
        // also has a global row.
        Iterator<Row> appItr = dobj.getRows("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "STATUS"),
                Integer.valueOf(2), QueryConstants.EQUAL));
        while (appItr.hasNext()) {
            Row row = appItr.next();
            callbackUrls.add((String) row.get("CALLBACK_URL"));
        }
        // The extra query runs only when some STATUS 2 rows were found, which avoids an empty IN
        // list.
        if (callbackUrls.size() > 0) {
            Criteria crt = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrls.toArray(),
                    QueryConstants.IN);
            crt = crt.and(new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), true, QueryConstants.EQUAL));
            DataObject ppDobj = pers.get("APPLICATION_INFO", crt);
            Iterator<Row> appPPItr = ppDobj.getRows("APPLICATION_INFO");
            while(appPPItr.hasNext()) {
                Row row = appPPItr.next();
                // Removes these WebApplication rows from the in-memory result only. No update is
                // issued, so the database is unchanged.
                dobj.deleteRows("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"), (String) row.get("CALLBACK_URL"),
                        QueryConstants.EQUAL));
            }
        }
        Iterator<Row> iter = dobj.getRows("WebApplication");
        while (iter.hasNext()) {
            Row row = iter.next();
            Row appInfoRow = dobj.getRow("APPLICATION_INFO", row);
            // An app is kept when it has no info row, or when its info row has no joined
            // installation record.
            if (appInfoRow == null || dobj.getRow("APP_INSTALLATION_INFO", appInfoRow) == null) {
                ApplicationInfo info = getWebAppInfo(row);
                unpublishedApps.add(info);
            }
        }
        return unpublishedApps;
    }

    /**
     * Lists the owner's unlisted apps (GLOBALAPP false), newest PUBLISHED_TIME first. An app
     * survives only if its link name still has a WebApplication passing the basic exclusion
     * filter, it has at least one version and at least one APPLICATION_USERS row. Each result
     * carries latest version, license, price, evaluation period, user names, install count and
     * rating.
     */
    public ArrayList getPrivatePublishedApplications(Long ownerzuid,boolean nolimit) throws Exception {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getPrivatePublishedApplications");
        String ownerzuidStr = "" + ownerzuid;
        ArrayList<ApplicationInfo> privatePublishedApps = new ArrayList<ApplicationInfo>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
        // Counts and ratings are fetched once for all the owner's apps and looked up per app in
        // the final loop.
        Hashtable installCountHash = ownerBean.fetchAppInstallationCount();
        Hashtable ratingHash = ownerBean.fetchRating();
        SelectQuery appquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        appquery.addSelectColumn(new Column(null, "*"));
        Criteria appCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, QueryConstants.EQUAL);
        appCriteria = appCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, QueryConstants.EQUAL));
     appquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "PUBLISHED_TIME"), false));
        appquery.setCriteria(appCriteria);
        Map<String, Row> linkNameVsAppInfo = new LinkedHashMap<String, Row>();
        Iterator<Row> iterator = pers.get(appquery).getRows("APPLICATION_INFO");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // Keeps the first row per callback URL. With the newest PUBLISHED_TIME first, that is
            // the latest publish. Blank URLs are skipped.
            if (StringUtils.isNotBlank((String) row.get("CALLBACK_URL")) && !(linkNameVsAppInfo.containsKey((String) row.get("CALLBACK_URL")))) {
                linkNameVsAppInfo.put((String) row.get("CALLBACK_URL"), row);
            }
        }

        if (!linkNameVsAppInfo.isEmpty()) {
            SelectQuery webquery = new SelectQueryImpl(new Table("WebApplication"));
            webquery.addSelectColumn(new Column("WebApplication", "LINK_NAME"));
            webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_ID"));
            webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_NAME"));
	            // The web query is limited to the collected link names, so a link without a
	            // surviving WebApplication is treated as junk below.
	            Criteria webCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
	            webCriteria = webCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), linkNameVsAppInfo.keySet().toArray(), QueryConstants.IN));
	            webquery.setCriteria(webCriteria);
	            HashMap<Object, Object> webAppList = new HashMap<Object, Object>();
	            Iterator<Row> iterator1 = pers.get(webquery).getRows("WebApplication");
	            while (iterator1.hasNext()) {
	                Row row = iterator1.next();
	                webAppList.put(row.get("LINK_NAME"), row);
	            }
	            Set<String> junkList = new HashSet<String>();
	            // Junk links are collected first and removed after the loop, since removing keys
	            // inside the keySet loop would break the iteration.
	            for (String linkName : linkNameVsAppInfo.keySet()) {
	                if (!webAppList.containsKey(linkName)) {
	                    junkList.add(linkName);
	                }
	            }
	            for (String linkName : junkList) {
	                linkNameVsAppInfo.remove(linkName);
	            }

	            // Survivors are keyed again by APP_ID in a LinkedHashMap, which keeps the
	            // publish-time order.
	            Map<Long, Row> appIdVsAppInfo = new LinkedHashMap<Long, Row>();
	            for (Row row : linkNameVsAppInfo.values()) {
	                appIdVsAppInfo.put((Long) row.get("APP_ID"), row);
	            }
                SelectQuery versionquery = new SelectQueryImpl(new Table("VERSION_INFO"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION_ID"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "LICENSE_TYPE"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "PRICE"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "APP_ID"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "EVALUATION_PERIOD"));
                versionquery.setCriteria(new Criteria(new Column("VERSION_INFO", "APP_ID"), appIdVsAppInfo.keySet().toArray(), QueryConstants.IN));
                // Versions come newest first, so the first row seen for each app is its latest
                // version.
                versionquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                HashMap<Long, Object> versionList = new HashMap<Long, Object>();
                Iterator<Row> iter = pers.get(versionquery).getRows("VERSION_INFO");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // Later rows for the same app are ignored, leaving one version row per app.
                    if (!versionList.containsKey((Long) row.get("APP_ID"))) {
                        versionList.put((Long) row.get("APP_ID"), row);
                    }
                }
                Set<Long> junkAppIdList = new HashSet<Long>();
                for (Long appId : appIdVsAppInfo.keySet()) {
                    if (!versionList.containsKey(appId)) {
                        junkAppIdList.add(appId);
                    }
                }
	            SelectQuery appUsersquery = new SelectQueryImpl(new Table("APPLICATION_USERS"));
	            appUsersquery.addSelectColumn(new Column(null, "*"));
	            appUsersquery.setCriteria(new Criteria(new Column("APPLICATION_USERS", "APP_ID"), appIdVsAppInfo.keySet().toArray(), QueryConstants.IN));
	            // The commons MultiValueMap appends each put to a per-key list. The contains check
	            // skips a user name already listed, so each app's list has distinct names.
	            MultiValueMap map = new MultiValueMap();
	            Iterator<Row> iterator2 = pers.get(appUsersquery).getRows("APPLICATION_USERS");
	            while (iterator2.hasNext()) {
	                Row row = iterator2.next();
	                if (map.containsKey((Long) row.get("APP_ID"))) {
	                    ArrayList<String> list = (ArrayList) map.get((Long) row.get("APP_ID"));
	                    if (!list.contains((String) row.get("USER_NAME")))
	                        map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
	                }
	                else
	                    map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
	            }
	            for (Long appId : appIdVsAppInfo.keySet()) {
	                if (!map.containsKey(appId)) {
	                    junkAppIdList.add(appId);
	                }
	            }
	            // Apps with no version or no users are removed here, so the version lookup in the
	            // next loop always finds a row.
	            for (Long appId : junkAppIdList) {
	                appIdVsAppInfo.remove(appId);
	            }
	            for (Long appId : appIdVsAppInfo.keySet()) {
	                Row row = appIdVsAppInfo.get(appId);
	                String callBackURL = (String) row.get("CALLBACK_URL");
	                ApplicationInfo info = getAppInfo(row);
	                Row licInfoRow = (Row) versionList.get(appId);
	                Row webAppRow = (Row) webAppList.get(callBackURL);
	                info.setVersion((Float) licInfoRow.get("VERSION"));
	                info.setLicenseType((Integer) licInfoRow.get("LICENSE_TYPE"));
	                info.setPrice((String)licInfoRow.get("PRICE"));
                    Object eperiod = licInfoRow.get("EVALUATION_PERIOD");
                    if(eperiod != null) {
                       info.setEvaluationPeriod((Integer)eperiod);
                    }
	                List<String> installedUsers = new ArrayList<String>();
	                installedUsers = (ArrayList)map.get(appId);
	                info.setInstalledUsers(installedUsers);
	                // Apps absent from the precomputed tables keep the info's default count and
	                // rating.
	                if (installCountHash.get(info.getAppId()) != null) {
	                    info.setCount(((Integer) installCountHash.get(info.getAppId()))); 
	                }
	                if (ratingHash.get(info.getAppId()) != null) {
	                    info.setRating((Float) ratingHash.get(info.getAppId()));  
	                }
	                // The web application ID is set only when the link-name lookup found a row.
	                if (webAppRow != null) {
	                    info.setWebAppId((Long) webAppRow.get("APPLICATION_ID"));
	                }
                    info.setAppName((String) webAppRow.get("APPLICATION_NAME"));
                    privatePublishedApps.add(info);
                }
            }
        return privatePublishedApps;
    }

    /**
     * Returns whether the owner's scope holds a WebApplication whose link name equals the row's
     * CALLBACK_URL and passes the basic exclusion filter. true means such a row was found.
     */
    public boolean isDeletedApplication(Long ownerzuid, Row appInfoRow) throws Exception {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao isDeletedApplication");
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid + "");
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria cr = new Criteria(new Column("WebApplication", "LINK_NAME"), appInfoRow.get("CALLBACK_URL"), QueryConstants.EQUAL);
        cr = cr.and(AppCreatorUtil.filterBasicExcludableAppsCriteria());
        sql.setCriteria(cr);
        DataObject dobj = pers.get(sql);
        return dobj.containsTable("WebApplication");
    }

	/**
	 * Groups the user's installed apps by OWNER_APP_ID into lists of property maps.
	 * allowToCopyData is true when the DataObject holds another installation of the same owner app
	 * that passes the version comparison below, and the app has no joined
	 * IS_DATA_COPIED_FROM_OLDAPP property.
	 */
	public HashMap getInstalledApplications(Long ownerzuid) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInstalledApplications");
		HashMap installedApps = new HashMap();
		DataObject dobj = getInstalledApplicationsDO(ownerzuid);
		Iterator<Row> iter = dobj.getRows("NEW_INSTALL_INFO");
		while (iter.hasNext()) {
			Row row = iter.next();
			Row appInfoRow = dobj.getRow("APPLICATION_INFO", row);
			boolean isPatchAvailable = false;
			ArrayList installedAppsList;
			// The list for an owner app is reused when seen before; rows arrive sorted by
			// OWNER_APP_ID, so they group together.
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
			// installedOn is the CREATEDTIME of the user's installed copy, not of the installation
			// record.
			props.put("installedOn", new Date((Long)appInfoRow.get("CREATEDTIME")));
			props.put("sharedBy", row.get("SHARED_BY"));
			props.put("sharedTo", row.get("SHARED_TO"));
			props.put("version", row.get("VERSION"));
			boolean isDataCopyAllowed = false;
			// Searches the OLD_INSTALL_INFO rows already in the DataObject for the same owner app
			// with the version comparison code 7 against this row's version.
			Criteria criteria = new Criteria(new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), row.get("OWNER_APP_ID"), 0);
			criteria = criteria.and(new Criteria(new Column("OLD_INSTALL_INFO", "VERSION"),row.get("VERSION"), 7));
			Row oldInstallInfoRow = dobj.getRow("OLD_INSTALL_INFO", criteria);
			// The joined property row exists only when the value is "true", so its absence means
			// the data has not yet been copied.
			if (oldInstallInfoRow != null && dobj.getRow("APPLICATION_INFO_PROPERTIES", appInfoRow) == null) {
				isDataCopyAllowed = true;
			}
			props.put("allowToCopyData", isDataCopyAllowed);
			installedAppsList.add(props);
			// The list is put into the map only on first sight. Later rows add to the same list
			// object already stored.
			if (!installedApps.containsKey(row.get("OWNER_APP_ID"))) {
				installedApps.put(row.get("OWNER_APP_ID"), installedAppsList);
			}
		}
		return installedApps;
	}

	/**
	 * Joins the owner's WebApplications to their APPLICATION_INFO rows (owner ZUID match, basic
	 * exclusion filter). NEW_INSTALL_INFO holds the records where the app is the installed copy.
	 * OLD_INSTALL_INFO holds other records of the same owner app passing a version comparison.
	 * IS_DATA_COPIED_FROM_OLDAPP properties set to "true" are joined too.
	 */
	private DataObject getInstalledApplicationsDO(Long ownerzuid) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInstalledApplicationsDO");
		Persistence pers = AppCreatorUtil.getPersistence("" + (Long) ownerzuid);
		SelectQuery selectquery = new SelectQueryImpl(new Table(
					"WebApplication"));
		selectquery.addSelectColumn(new Column(null, "*"));
		// The exclusion filter sits inside the join criteria, so excluded web applications are not
		// attached.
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

		// Sorted by owner app, then version and created time, each descending, so
		// getInstalledApplications sees each owner app's rows together.
		selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), false));
		selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "VERSION"), false));
		selectquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "CREATEDTIME"), false));

		// Old and new records are paired by owner app, plus the version comparison code 5 between
		// their versions.
		joinCriteria = new Criteria(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "VERSION"),new Column("OLD_INSTALL_INFO", "VERSION"), 5));
		selectquery.addJoin(new Join("APP_INSTALLATION_INFO",
			"NEW_INSTALL_INFO", "APP_INSTALLATION_INFO", "OLD_INSTALL_INFO", joinCriteria,1));

		// The property join carries both the name and the value "true", so only rows marking
		// copied data attach.
		joinCriteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"),"IS_DATA_COPIED_FROM_OLDAPP", 0));
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_VALUE"), "true", 0));
		selectquery.addJoin(new Join("APPLICATION_INFO",
			"APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES","APPLICATION_INFO_PROPERTIES", joinCriteria,1));
		// SHARED_TO_ZUID must be this ZUID, with a second condition comparing SHARED_BY_ZUID
		// against the same ZUID.
		Criteria criteria = new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_TO_ZUID"), ownerzuid, 0);
		criteria = criteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_BY_ZUID"), ownerzuid, 1));
		selectquery.setCriteria(criteria);
		DataObject dobj = pers.get(selectquery);
		return dobj;
	}

	/**
	 * Lists apps in the default scope: STATUS 8 when status is "reject", 7 for any other text.
	 * Unless isAllServices, only TYPE 2 is kept. A null status throws on equals.
	 */
	public ArrayList<ApplicationInfo> getServices(String status,boolean isAllServices) throws Exception{
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getServices");
		ArrayList<ApplicationInfo> services=new ArrayList();
		// Every text other than "reject" falls back to 7, so a misspelt status still returns the 7
		// list.
		int statusInt = 7;
		if(status.equals("reject")) {
			statusInt = 8;
		}
		Persistence ownerPersistence = AppCreatorUtil.getPersistence();
		SelectQuery serviceSq=new SelectQueryImpl(new Table("APPLICATION_INFO"));
		serviceSq.addSelectColumn(new Column(null,"*"));
		Criteria serviceCri=new Criteria(new Column("APPLICATION_INFO", "STATUS"), statusInt, 0);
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
	 * Adds or updates one USER_PROPERTY per ZUID and name in the default scope; repeated calls
	 * update the same row.
	 */
	public void addOrUpdateProperty(long zuid, String propName, String propValue) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao addOrUpdateProperty");
		Persistence pers = AppCreatorUtil.getPersistence();
		Criteria criteria = new Criteria(new Column("USER_PROPERTY", "ZUID"), zuid, 0);
		criteria = criteria.and(new Criteria(new Column("USER_PROPERTY", "PROP_NAME"), propName, 0));

		DataObject dobj = pers.get("USER_PROPERTY", criteria);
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

	/**
	 * Returns the default-scope request rows for this app, requester and status; the DataObject is
	 * empty when none exist.
	 */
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
	 * Records a pending request (STATUS 1) once per app and user. If the default scope already has
	 * a pending one, nothing is written. Otherwise the row goes to the default scope and a copy
	 * with the same timestamp goes to the owner's scope.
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

		// Only STATUS 1 rows count as existing, so a request with any other status does not block
		// a new one.
		DataObject dobj = pers.get("APP_INSTALLATION_REQUESTS", criteria);
		Row row = dobj.getRow("APP_INSTALLATION_REQUESTS");

		if (row == null) {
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

			// A separate Row object is built for the owner's copy so each scope gets its own row.
			Row row1 = new Row("APP_INSTALLATION_REQUESTS");
			row1.set("APP_ID", appId);
			row1.set("OWNERNAME", ownername);
			row1.set("REQUESTED_BY", username);
			row1.set("OWNERNAME_ZUID", ownerZUID);
			row1.set("REQUESTED_BY_ZUID", userZUID);
			row1.set("STATUS", 1);
			row1.set("REQUESTEDTIME", requestedTime);

			Persistence pers1 = AppCreatorUtil.getPersistence("" + ownerZUID);
			DataObject dobj1 = DataAccess.constructDataObject();
			dobj1.addRow(row1);
			pers1.update(dobj1);
		}
	}

	/**
	 * Goes from the user's installed copy (by link name) to its installation record, then to the
	 * owner's version row for that owner app and version. true only when LICENSE_TYPE is 2. No
	 * installation row, an owner-scope error or no version row each give false.
	 */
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
		// An installed copy is recognised by its installation record; a user's own app has none
		// and yields false.
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");

		if(appInstallRow != null){
			String sharedByZuidStr = "" + (Long)appInstallRow.get("SHARED_BY_ZUID");
			Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
			Float version = (Float)appInstallRow.get("VERSION");

			// The APPLICATION_INFO join restricts the version to the owner app named in the
			// installation record.
			SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			versionQuery.addJoin(new Join("APPLICATION_INFO",
							"VERSION_INFO", new String[] {
					"APP_ID"
			}, new String[] {
					"APP_ID"
			}, 2));
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"),ownerAppId, 0);
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"),new float[]{version,version}, 14));
			versionQuery.setCriteria(criteria);
			versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			versionQuery.setRange(new Range(0, 1));

			Persistence ownerPers = null;
			DataObject versionDobj = null;
			// Failure to reach the owner's scope is logged and treated as "not premium" rather
			// than thrown.
			try {
				ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
				versionDobj = ownerPers.get(versionQuery);
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return isPremiumLicensed;
			}

			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				// LICENSE_TYPE is unboxed for the comparison, so a null value would throw.
				if((Integer)versionInfoRow.get("LICENSE_TYPE") == 2){
					isPremiumLicensed = true;
				}

			}
		}

		return isPremiumLicensed;
	}

	/**
	 * Follows the same path as the premium check but reads WITH_SOURCE. true when the installed
	 * version was published without source; errors and missing rows give false.
	 */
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

			// Queries VERSION_INFO alone, since ownerAppId already names the owner's app.
			SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"),ownerAppId, 0);
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"),new float[]{version,version}, 14));
			versionQuery.setCriteria(criteria);
			versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			versionQuery.setRange(new Range(0, 1));

			Persistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
				versionDobj = ownerPers.get(versionQuery);
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return isSourceRestricted;
			}

			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				// WITH_SOURCE is unboxed by the negation, so a null column would throw.
				Boolean isWithSource = (Boolean)versionInfoRow.get("WITH_SOURCE");
				if(!isWithSource){
					isSourceRestricted = true;
				}
			}
		}

		return isSourceRestricted;
	}

	/**
	 * Returns -1 for no restriction: not an installed copy, installed from the login user's own
	 * app, owner lookup failed, or version with source. Returns 0 when the version lacks source
	 * and has no WITHOUT_SOURCE_OPTION property. Otherwise returns that property parsed as an
	 * integer, so "1" returns 1.
	 */
	public int getInstalledAppSourceRestrictionStatus(String userzuidStr, String loginUserIdStr, String appLinkName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getInstalledAppSourceRestrictionStatus");
		// A non-numeric login ID throws NumberFormatException before any query.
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

		// Both scopes here are read through cached persistences, unlike the two checks above.
		ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(userzuidStr);
		DataObject dobj = pers.get(selectquery);
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");

		if(appInstallRow != null){
			Long sharedByZuid = (Long)appInstallRow.get("SHARED_BY_ZUID");
			if(sharedByZuid.equals(loginUserId)){// if app installed by same user - no restrictions
				return status;
			}
			Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
			Float version = (Float)appInstallRow.get("VERSION");

			SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			versionQuery.addSelectColumn(new Column(null, "*"));
			versionQuery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
			// The properties join lets the WITHOUT_SOURCE_OPTION row be found in the same
			// DataObject.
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
				// A non-numeric property value throws NumberFormatException from parseInt.
				if (!isWithSource) {
					status = 0;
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
		// new Long parses the ZUID text and throws NumberFormatException on non-numeric input.
		checkAndAddInstallationInfo(oldAppLinkName,newAppLinkName,new Long(ownerzuidStr));
	}

	/**
	 * When an installed app gets a new link name, copies its installation onto the new app, but
	 * only for license type 2 or versions without source. It builds a new APPLICATION_INFO row
	 * with the new link, a canvas URL and the current time, and adds a matching installation
	 * record. The owner gets a copy when the ZUIDs differ, and the public install count is raised
	 * by one.
	 */
	public void checkAndAddInstallationInfo(final String oldAppLinkName,
			final String newAppLinkName, final Long ownerzuid) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getMyUsers");
		final String ownerzuidStr = ownerzuid + "";

		// get app details
		Criteria webAppCriteria = new Criteria(new Column("WebApplication","LINK_NAME"), oldAppLinkName, 0);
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
			// The owner's version row for the exact installed version, matched against the pair
			// {version, version}.
			SelectQuery versionQuery = new SelectQueryImpl(
					new Table("VERSION_INFO"));
			versionQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO",
					"APP_ID"), ownerAppId, 0);
			float[] betVals = new float[2];
			betVals[0] = version;
			betVals[1] = version;
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO",
					"VERSION"), betVals, 14));
			versionQuery.setCriteria(criteria);
			// The APPLICATION_INFO join supplies the owner's CANVAS_URL, used below to find the
			// public row whose count is raised.
			versionQuery.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO",
					new String[0], new String[0], 2));
			Persistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				ownerPers = AppCreatorUtil.getPersistence(sharedByZUIDStr);
				versionDobj = ownerPers.get(versionQuery);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return;
			}
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			//Check the source
			if (versionInfoRow != null
					&& (((Integer) versionInfoRow.get("LICENSE_TYPE"))
							.intValue() == 2 || !(Boolean) versionInfoRow
							.get("WITH_SOURCE"))) {
				// Starts from the old app's info row, so name, category and other fields carry
				// over before the new values are set.
				Row appInfoRow = dobj.getRow("APPLICATION_INFO");
				ApplicationInfo info = getAppInfo(appInfoRow);
				info.setCallbackUrl(newAppLinkName);
				// The new app's creation time is now, which later drives evaluation expiry for
				// licence 2 apps.
				info.setCreatedTime(System.currentTimeMillis());
				DataObject webAppDO = pers
						.get("WebApplication", new Criteria(new Column("WebApplication","LINK_NAME"), newAppLinkName, 0));
				webAppRow = webAppDO.getRow("WebApplication");
				// Column index 2 of the new WebApplication row is used as the display name, index
				// 1 below as the canvas prefix.
				info.setAppName((String) webAppRow.get(2));

				//Setting the unique name for the canvasurl
				String canvasUrl = webAppRow.get(1) + "_" + newAppLinkName;
				// The joined canvas URL is cut to its first 50 characters, so a 60-character
				// result keeps only 50.
				if(canvasUrl.length() > 50){
					canvasUrl = canvasUrl.substring(0, 50);
				}

				info.setCanvasurl(canvasUrl);

				// getAppInfo(info) does not copy APP_ID, so the new row's APP_ID is whatever the
				// new Row holds, and the installation record below reads it.
				Row newAppInfoRow = getAppInfo(info);
				Row newAppInstallRow = new Row("APP_INSTALLATION_INFO");
				newAppInstallRow.set("USER_APP_ID", newAppInfoRow.get("APP_ID"));
				newAppInstallRow.set("OWNER_APP_ID", ownerAppId);
				newAppInstallRow.set("VERSION", version);
				newAppInstallRow.set("SHARED_BY", sharedBy);
				newAppInstallRow.set("SHARED_TO", sharedTo);
				newAppInstallRow.set("SHARED_BY_ZUID", sharedByZUID);
				newAppInstallRow.set("SHARED_TO_ZUID", sharedToZUID);

				// Both new rows are added to the DataObject fetched above and written with one
				// update in this scope.
				dobj.addRow(newAppInfoRow);
				dobj.addRow(newAppInstallRow);
				pers.update(dobj);

				// Only a cross-user install needs the owner-side copy, matching appInstallInfo's
				// rule.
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

				ApplicationBean ownerBean = (ApplicationBean) BeanUtil
						.lookup("ApplicationBean", sharedByZUIDStr);
				// The count from the owner's bean plus one is written to the public row, so 4
				// recorded installs store 5.
				int count = ownerBean.getAppInstallationCount(ownerAppId).intValue();
				count++;


				//update owner apps installation count
				Row ownerAppRow = versionDobj.getRow("APPLICATION_INFO");
				// The public row is found through the owner app's canvas URL; if it is missing, no
				// count is stored anywhere.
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
	 * Lists active MyUsers of the login user's scope, or of the default scope when null. An
	 * EMAIL_ID condition against the ZC_EMAIL_IDS list is applied. Each entry is a Properties with
	 * name, zuid and isOnline "false".
	 */
	public ArrayList getMyUsers(Long loginUserZuid) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getMyUsers");
		ArrayList<Properties> myUsers = new ArrayList<>();

		Persistence pers = AppCreatorUtil.getPersistence();
		// The default-scope persistence is fetched first and then replaced whenever a login ZUID
		// is given.
		if( loginUserZuid != null )
			pers = AppCreatorUtil.getPersistence(String.valueOf(loginUserZuid));
		SelectQuery selQry = new SelectQueryImpl(new Table("MyUsers"));
		selQry.addSelectColumn(new Column("MyUsers", "*"));
		Criteria cc = new Criteria(new Column("MyUsers", "STATUS"), "Active",0);
		// The email condition uses comparison code 9 against the configured ZC_EMAIL_IDS array.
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
			// zuid is stored as a Long with put, so Properties.getProperty("zuid") returns null;
			// read it with get.
			props.put("zuid",userzuid);
			props.setProperty("isOnline","false");

			usersMap.put(username,props);
			ulist+=username+",";

			myUsers.add(props);
		}

		// usersMap is keyed by user name, so two rows with the same name leave only the later
		// Properties in the map.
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

	/**
	 * Adds one Scheduler_Def_Task_Input row in the default scope, setting columns by position.
	 * Position 4 holds the value that getTaskInputParamValue reads back.
	 */
	public void addDefaultTaskInput(Long taskInputId,String varName, String varValue) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao addDefaultTaskInput");
		Persistence pers = AppCreatorUtil.getPersistence();
		DataObject dobj = DataAccess.constructDataObject();
		Row row = null;

		row = new Row("Scheduler_Def_Task_Input");
		// Columns are chosen by index, so the order of these set calls does not matter.
		row.set(1, taskInputId);
		row.set(3, "CHAR");
		row.set(2, varName);
		row.set(4, varValue);
		dobj.addRow(row);
		pers.add(dobj);

	}

	/**
	 * Changes VARIABLE_VALUE for the schedule ID and variable name in the default scope. No row is
	 * created when none matches.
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
	 * Stores the new callback URL as task input NEW_CALLBACKURL. When the app was installed, it
	 * raises origInfo's count by one in memory. It then writes that count and the info's current
	 * rating to the public row found by canvas URL.
	 */
	public void updateInstalledAppStatus(Long taskInputId, String newCallbackUrl, ApplicationInfo origInfo, boolean isAppInstalled) throws Exception{
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao updateInstalledAppStatus");
		updateDefaultTaskInput(taskInputId, "NEW_CALLBACKURL", newCallbackUrl);
		if (isAppInstalled) {
			// The count change is made on the caller's object, so the caller sees the new value
			// even if the public row is missing.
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

	/**
	 * Deletes Scheduler_Task_Input rows for the ID, a different table from the
	 * Scheduler_Def_Task_Input rows that add and update write.
	 */
	public void removeDefaultTaskInput(Long taskInputId) throws Exception {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao removeDefaultTaskInput");
		Criteria cr = new Criteria(new Column("Scheduler_Task_Input", "SCHEDULE_ID"), taskInputId, 0);
		AppCreatorUtil.getPersistence().delete(cr);
	}

	public String getTaskInputParamValue(Long taskInputId, String paramName) throws DataAccessException{
		return getTaskInputParamValue(taskInputId, paramName, null);
	}

	/**
	 * Reads the default scope, or the sharedBy scope when given. Returns position 4 of the first
	 * row matching schedule ID and variable name, the position addDefaultTaskInput stores the
	 * value in.
	 */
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
		// getFirstValue takes the value from the first matching row only.
		return ((String) dobj.getFirstValue("Scheduler_Def_Task_Input", 4));
	}

	public String getInstalledAppCallbackUrl(Long taskInputId) {
		return getInstalledAppCallbackUrl(taskInputId, null);
	}

	/**
	 * Any exception is logged and gives the literal "YET TO IMPLEMENT", the same text as
	 * YETTOIMPLEMENT, not null.
	 */
	public String getInstalledAppCallbackUrl(Long taskInputId, String sharedBy) {
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getInstalledAppCallbackUrl");
		try {
			 return getTaskInputParamValue(taskInputId, "NEW_CALLBACKURL", sharedBy);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception", e);
		}
		// Reached only after a caught exception; a successful lookup returns from inside the try.
		return "YET TO IMPLEMENT";
	}

	public Row getWebAppRow(String callbackUrl) {
		return getWebAppRow(callbackUrl, null);
	}

	/**
	 * Looks the WebApplication up by link name in the default scope or the given owner's scope.
	 * Errors are logged and give null, the same as no match.
	 */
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
			LOGGER.log(Level.SEVERE,"Exception", e);
		}
		return null;
	}

	/**
	 * For any ID other than -1, works in the developer's default workspace, or their own ZUID
	 * scope when none exists. Raises the plan's app limit to 10 when it is finite (not -1) and
	 * below 10. Then adds or updates DEVELOPER_INFO with name, flag and REGISTERED_TIME set to
	 * now.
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
			// -1 stands for no limit, so unlimited plans are left alone; a limit of 3, for
			// example, becomes 10.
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
			// REGISTERED_TIME is set on every call, so calling again for an existing developer
			// resets it to now.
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
		// demousername may be a numeric ZUID or a screen name. A number is parsed and also turned
		// into the screen name; any other text has its ZUID looked up.
		LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getOwnerNameAndCallbackUrl");
		Long demouserid = null;
		try {
			demouserid = Long.parseLong(demousername);
			demousername = Util.getScreenName(demouserid);
		} catch (NumberFormatException e) {
			demouserid = Util.getZUID(demousername);
		}

		// Both entries stay null when any later step throws or finds nothing.
		String[] result = { null, null };
		try {
			ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(demouserid+"");
			DataObject dobj = pers.get("APPLICATION_INFO", new Criteria( new Column("APPLICATION_INFO", "CALLBACK_URL"), democallbackurl, 0));
			Row row = dobj.getRow("APPLICATION_INFO");
			// The demo account's row names the real owner. The owner's scope is then searched for
			// a version whose demo account and demo link both match, and its app's CALLBACK_URL is
			// returned as the development link.
			if (row != null) {
				String ownername = (String) row.get("OWNERNAME");
				String ownerzuidStr = (Long) row.get("OWNER_ZUID")+"";
				SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
				selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
				selectquery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO",new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));
				// Matching both DEMO_ACCOUNT_ID and DEMO_LINK_NAME ties the result to this demo
				// copy only.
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
	 * Marks infos DELETED in memory when their callback URL has no WebApplication in the default
	 * cached scope. External services and products are skipped. Only the first info per URL is
	 * considered. Nothing is written to the database.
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
				// Duplicate URLs are skipped, so a later info with an already seen URL keeps its
				// status.
				if(info.getType() != ApplicationInfo.EXTERNAL_SERVICES && info.getType() != ApplicationInfo.EXTERNAL_PRODUCTS && !callbackUrls.contains(callbackUrl)){
					callbackUrls.add(callbackUrl);
					urlsVsInfo.put(callbackUrl,info);
				}
			}
			// An empty infos list never reaches this query, because the size check above returns
			// first.
			ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer();
			DataObject dobj = pers.get("WebApplication",new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrls.toArray(), 8));
			Iterator<Row> iterator = dobj.getRows("WebApplication");
			Row row = null;
			while (iterator.hasNext()) {
				row = iterator.next();
				// Column index 7 is read as the link name. Each URL found is removed, leaving only
				// URLs with no web application.
				String callbackUrl = (String) row.get(7);
				callbackUrls.remove(callbackUrl);
				urlsVsInfo.remove(callbackUrl);
			}
			// apps whose web application no longer exists
			for (int i = 0; i < callbackUrls.size(); i++) {
				String callbackUrl = callbackUrls.get(i);
				info = urlsVsInfo.get(callbackUrl);
				info.setStatus(ApplicationInfo.DELETED);
			}
		}
	}

	/**
	* Returns App properties map for Evaluation Apps.
	* Properties Map contains expireTime, Price and ownername
	* @param userzuidStr
	* @param callbackUrl
	* @return the evaluation properties, empty if the app is not an evaluation app
	* @throws Exception
	*/
	public HashMap getEvaluationAppProperties(String userzuidStr, String callbackUrl) throws Exception
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getEvaluationAppProperties");
		// Returns an empty map unless the link name belongs to an installed copy whose owner
		// version has LICENSE_TYPE 2.
		HashMap properties = new HashMap();
		Long userzuid = new Long(userzuidStr);
		Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
		SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"),new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
		joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), userzuid, 0));
		sql.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, 1));
		sql.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[] {"APP_ID"}, new String[] {"USER_APP_ID"}, 1));
		sql.setCriteria(new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0));
		DataObject appDO = pers.get(sql);
		// Both joins are type 1, so a WebApplication without an installation row still comes back
		// and simply yields the empty map here.
		Row appInstallRow = appDO.getRow("APP_INSTALLATION_INFO");
		if(appInstallRow!=null)
		{
			Row appInfoRow = appDO.getRow("APPLICATION_INFO",appInstallRow);
			String sharedBy = (String) appInstallRow.get("SHARED_BY");
			String sharedByZuidStr = ""+(Long) appInstallRow.get("SHARED_BY_ZUID");
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Float version = (Float) appInstallRow.get("VERSION");
			SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), ownerAppId, 0);
			// The version pair {version, version} matches exactly the version that was installed.
			float[] betVals = new float[] {version, version};
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), betVals, 14));
			versionQuery.setCriteria(criteria);
			Persistence ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
			DataObject versionDobj = ownerPers.get(versionQuery);
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if(versionInfoRow!=null)
			{
				// License type 2 marks an evaluation app
				if(((Integer)versionInfoRow.get("LICENSE_TYPE")).intValue()==2)
				{
					Integer evaluationPeriod = (Integer)versionInfoRow.get("EVALUATION_PERIOD");
					String price= (String) versionInfoRow.get("PRICE");
					Long createdTime = (Long) appInfoRow.get("CREATEDTIME");
					// Expiry is the installed copy's CREATEDTIME plus the evaluation days in
					// milliseconds. 24L keeps the sum in long arithmetic: 30 days add 30*86400000
					// = 2592000000, which is beyond int range.
					Long expireTime = createdTime + (evaluationPeriod.intValue()*24L*60*60*1000);
					properties.put("expireTime", expireTime);
					properties.put("price", price);
					properties.put("ownerAppId", ownerAppId);
					properties.put("ownername", sharedBy);
					// SimpleDateFormat uses the JVM's default locale and time zone, so the same
					// expiry can show as different text on different servers.
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
					properties.put("expireson", sdf.format(new Date(expireTime.longValue())));
					// Column index 2 of the linked WebApplication row is taken as the app name, as
					// in checkAndAddInstallationInfo.
					properties.put("appname", appDO.getRow("WebApplication",appInfoRow).get(2));
				}
			}
		}
		return properties;
	}

	/**
	 * Returns App Properties map of given App.
	 * @param appID
	 * @param ownerzuidStr
	 * @return property names mapped to their values
	 * @throws DataAccessException
	 */
	public HashMap getAppProperties(Long appID, String ownerzuidStr) throws DataAccessException
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getAppProperties");
		// Collects the app's properties from the owner's scope; any failure is wrapped in
		// DataAccessException.
		HashMap properties = new HashMap();
		try {
			Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
			SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
			sql.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appID, 0);
			sql.setCriteria(criteria);
			DataObject appPropDO = pers.get(sql);
			if(appPropDO!=null)
			{
				Iterator<Row> iter  = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
				while(iter.hasNext())
				{
					Row appPropRow = iter.next();
					String propName = (String)appPropRow.get("PROP_NAME");
					String propValue = (String)appPropRow.get("PROP_VALUE");
					// When two rows share a PROP_NAME, the later one overwrites the earlier in the
					// map.
					properties.put(propName, propValue);
				}
			}
			return properties;
		} catch (Exception e) {
		  throw new DataAccessException(e);
		}
	}

	/**
	 * Returns App properties map for given App Criteria.
	 * @param cr
	 * @param ownerzuidStr
	 * @return property names mapped to their values
	 * @throws DataAccessException
	 */
	public HashMap getAppProperties(Criteria cr,String ownerzuidStr) throws DataAccessException
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppProperties");
		// The caller's criteria are used unchanged, with no APP_ID filter added, so they alone
		// decide which properties are merged.
		HashMap properties = new HashMap();
		try {
			Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
			SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
			sql.addSelectColumn(new Column(null, "*"));
			sql.setCriteria(cr);
			DataObject appPropDO = pers.get(sql);
			if(appPropDO!=null)
			{
				Iterator<Row> iter  = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
				while(iter.hasNext())
				{
					Row appPropRow = iter.next();
					String propName = (String)appPropRow.get("PROP_NAME");
					String propValue = (String)appPropRow.get("PROP_VALUE");
					properties.put(propName, propValue);
				}
			}
			return properties;
		} catch (Exception e) {
		  throw new DataAccessException(e);
		}
	}

	/**
	 * Sets ApplicationInfo object tags field with exact DB data.
	 * @param info
	 * @throws DataAccessException
	 */
	public void setTagsFromDB(ApplicationInfo info) throws DataAccessException{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setTagsFromDB");
	    // Reads tags by app ID in the owner's scope and joins them as setTags does. On failure it
	    // prints the stack trace and throws a DataAccessException without the cause.
	    String tags = "";
		try{
     		Persistence pers = AppCreatorUtil.getPersistence(""+info.getOwnerzuid());
			Criteria tagCriteria = new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), Long.valueOf(info.getAppId()),0);	
			DataObject dobj = pers.get("APPLICATION_TAGS", tagCriteria);
			Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS");
			while(tagsItr.hasNext()){
				tags = tags + "," + tagsItr.next().get("TAG");
			}
			if(tags.length() > 0){
				// Only a non-empty result is stored, so an app with no tags keeps info's earlier
				// tag value.
				tags = tags.substring(1); 
				info.setTags(tags); 
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
			throw new DataAccessException();
		}	
	}

	/** 
	 * Changes the status of WebApplication in the DB.
	 * @param appInfo
	 * @param status
	 * @param isInternal
	 * @throws Exception
	 */
	public void changeStatus(ApplicationInfo appInfo, int status, boolean isInternal) throws Exception{
      // Reads the owner's row by canvas URL together with its highest version, then applies one of
      // four transitions. PUBLIC for internal apps lists it in the owner and Public scopes.
      // UNAPPROVED unlists it and republishes through AppPublish. REJECTED unlists it and deletes
      // the public copy. DELETED from UNAPPROVED or REJECTED deletes everything in both scopes.
      // Other combinations change nothing.
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao changeStatus");
		try{
			Persistence ownerPers = AppCreatorUtil.getPersistence(""+appInfo.getOwnerzuid());
			Persistence publicPers;
			DataObject publicDobj;
			
			SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			sq.addSelectColumn(new Column(null, "*"));
			sq.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
			Criteria cri = new Criteria(new Column("APPLICATION_INFO","CANVAS_URL"),appInfo.getCanvasurl(),0);
			sq.setCriteria(cri);
			// The descending sort with Range(0, 1) keeps only the highest version row.
			sq.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
			sq.setRange(new Range(0, 1));
			DataObject dobj = ownerPers.get(sq);
			Row appInfoRow = dobj.getRow("APPLICATION_INFO");
			Row versionRow = dobj.getRow("VERSION_INFO", appInfoRow);
			
			if(appInfoRow!=null){				
				// A PUBLIC request for a non-internal app matches no branch and leaves every row
				// unchanged.
				if(status == ApplicationInfo.PUBLIC && isInternal){
					boolean global = Boolean.TRUE;
					appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
					appInfoRow.set("STATUS", Integer.valueOf(status));
					dobj.updateRow(appInfoRow);
					versionRow.set("STATUS", Integer.valueOf(0));
					dobj.updateRow(versionRow);
					ownerPers.update(dobj);
					appInfo.setStatus(status);
					appInfo.setGlobal(global);
					appInfo.setVersion((Float)versionRow.get("VERSION"));
					appInfo.setLicenseType((Integer)versionRow.get("LICENSE_TYPE"));
					appInfo.setPrice((String)versionRow.get("PRICE"));
					// Set tags from DB.
					setTagsFromDB(appInfo);

					// Mirror the new status into the public application row
					publicPers = AppCreatorUtil.getPersistence("Public");
					Row publicInfoRow = getPublicAppRow(appInfo.getCanvasurl());
					publicDobj = publicPers.get("APPLICATION_INFO", publicInfoRow);
					publicInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
					publicInfoRow.set("STATUS", Integer.valueOf(status));
					publicDobj.updateRow(publicInfoRow);
					publicPers.update(publicDobj);

					// Retrieving version row from version table after successful update in application info
					Criteria publicVersionCrit = new Criteria(new Column("VERSION_INFO","APP_ID"),publicInfoRow.get("APP_ID"),0);
					// Only the first public VERSION_INFO row for the public APP_ID gets STATUS 0,
					// even when several versions exist.
					publicDobj = publicPers.get("VERSION_INFO",publicVersionCrit);
					Row publicVersionRow = publicDobj.getRow("VERSION_INFO");
					publicVersionRow.set("STATUS", Integer.valueOf(0));
					publicDobj.updateRow(publicVersionRow);
					publicPers.update(publicDobj);
				} 
				else if(status == ApplicationInfo.UNAPPROVED){
					// Unlisting sets version STATUS 1 in the owner's scope before AppPublish
					// writes the public side.
					boolean global = Boolean.FALSE;
					appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
					appInfoRow.set("STATUS", Integer.valueOf(status));
					dobj.updateRow(appInfoRow);
					versionRow.set("STATUS", Integer.valueOf(1));
					dobj.updateRow(versionRow);
					ownerPers.update(dobj);
					ownerPers.update(dobj);
					appInfo.setStatus(status);
					appInfo.setGlobal(global);
					AppPublish publish = AppPublish.getInstance();
					publish.addUpdatePublicInfos(appInfo, versionRow);
				}else if(status == ApplicationInfo.REJECTED){
					// Rejection sets version STATUS 2 in the owner's scope, then removes the
					// public copy below, including its properties.
					boolean global = Boolean.FALSE;
					appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
					appInfoRow.set("STATUS", Integer.valueOf(status));
					dobj.updateRow(appInfoRow);
					versionRow.set("STATUS", Integer.valueOf(2));
					dobj.updateRow(versionRow);
					ownerPers.update(dobj);
					ownerPers.update(dobj);
					// Remove the public copy of the application
					Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
					if(pubRow!=null){
						publicPers = AppCreatorUtil.getPersistence("Public");
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("VERSION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), pubRow.get("APP_ID"),0));
					}
				}
				else if(status == ApplicationInfo.DELETED && (appInfo.getStatus()==ApplicationInfo.UNAPPROVED || appInfo.getStatus()==ApplicationInfo.REJECTED)){
					// Requires the caller's info to already show UNAPPROVED or REJECTED; the new
					// status alone does not delete.
					long appId = ((Long) appInfoRow.get("APP_ID")).longValue();
					ownerPers.delete(new Criteria(new Column("APPLICATION_INFO","APP_ID"), Long.valueOf(appId),0));
					ownerPers.delete(new Criteria(new Column("VERSION_INFO","APP_ID"), Long.valueOf(appId),0));
					ownerPers.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"), appInfoRow.get("APP_ID"),0));
					ownerPers.delete(new Criteria(new Column("APPLICATION_RATINGS","APP_ID"), appInfoRow.get("APP_ID"),0));
					ownerPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), appInfoRow.get("APP_ID"),0));
					Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
					if(pubRow!=null){
						publicPers = AppCreatorUtil.getPersistence("Public");
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("VERSION_INFO","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_TAGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS","APP_ID"), pubRow.get("APP_ID"),0));
						publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"), pubRow.get("APP_ID"),0));
					}
				}
			}
		} catch (Exception exp){
			// Any failure is printed and rethrown as a bare Exception without message or cause, so
			// callers must look at the printed trace for details.
			exp.printStackTrace();
			throw new Exception();
		}
	}

	/**
	 * Handling the some special applications like apitite.
	 * @param map
	 * @param info
	 */
	public void handleSpecialApplications(HashMap map,ApplicationInfo info){
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao handleSpecialApplications");
		try{
			// Reads CALLBACKURL and USERNAME from the map. USERNAME is used both as the ZUID for
			// the paid-user check and as the scope name.
			String appName = (String) map.get("CALLBACKURL");
			String loginUserZuid = (String) map.get("USERNAME");
			Long appId = info.getWebAppId();
			String appOwner = info.getOwnername();
			// Applies only to one fixed owner and link name. For a paid user, it enables every
			// ZC_Event of the web application in that user's scope. Errors are logged and ignored.
			if("sampleowner".equals(appOwner)){
				if("apitite".equals(appName)){
					boolean isPaidUser = BusinessUtil.isPaidUser(loginUserZuid);	
					if(isPaidUser){
						Persistence pers = AppCreatorUtil.getPersistence(loginUserZuid);
						Criteria criteria = new Criteria(new Column("ZC_Event", "APPLICATION_ID"), appId, 0);
						SelectQuery sql = new SelectQueryImpl(new Table("ZC_Event"));
						sql.addSelectColumn(new Column("ZC_Event", "*"));
						sql.setCriteria(criteria);
						DataObject dobj = pers.get(sql);
						Iterator<Row> iter = dobj.getRows("ZC_Event");
						while(iter.hasNext()){
							Row eventRow = iter.next();
							Long eventID = (Long) eventRow.get("EVENT_ID");
							CommonScheduleUtil.enableEvent(eventID);
						}
					}
				}
			}
		}catch (Exception exp){
			LOGGER.log(Level.SEVERE, " Problem while handling special applications ::: ", exp);
		}
		
	}

	/**
	 * Returns latest in development or globalized app row information.
	 * @param appid
	 * @param sharedByZuid
	 * @param isProdApp
	 * @return the referenced WebApplication row, or null if none
	 * @throws Exception
	 */
	public Row getDevelopmentOrProdcutionAppRow(Long appid, Long sharedByZuid,boolean isProdApp) throws Exception{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDevelopmentOrProdcutionAppRow");
		// The Ref prefix aliases a second APPLICATION_INFO and WebApplication pair, reached
		// through the installation record. The query returns the web application on the other side
		// of the install.
		String ALIAS = "Ref";
		Persistence  pers = AppCreatorUtil.getPersistence(""+sharedByZuid);
		SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
		sql.addSelectColumn(new Column(ALIAS+"WebApplication", "*"));
		Join j1 = new Join("WebApplication", "APPLICATION_INFO", new String[]{"LINK_NAME"}, new String[]{"CALLBACK_URL"}, 2);
		sql.addJoin(j1);
		
		// For a production app, the given app is the owner side (APP_ID to OWNER_APP_ID) and Ref
		// is the installed copy. Otherwise the given app is the installed copy (APP_ID to
		// USER_APP_ID) and Ref is the owner app.
		if(isProdApp){
			Join j2 = new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"OWNER_APP_ID"}, 2);
			sql.addJoin(j2);
			Join j3 = new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[]{"USER_APP_ID"}, new String[]{"APP_ID"},"APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO", 2);
			sql.addJoin(j3);
		}
		else{
			Join j2 = new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, 2);
			sql.addJoin(j2);
			Join j3 = new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[]{"OWNER_APP_ID"},new String[]{"APP_ID"}, "APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO", 2);
			sql.addJoin(j3);
		}
		// The Ref WebApplication is reached from the Ref info row's CALLBACK_URL to LINK_NAME, the
		// same link used by the first join.
		Join j4 = new Join(ALIAS+"APPLICATION_INFO", "WebApplication", new String[] {"CALLBACK_URL"},new String[] {"LINK_NAME"}, ALIAS+"APPLICATION_INFO", ALIAS+"WebApplication", 2);
		sql.addJoin(j4);
		Criteria cr = new Criteria(new Column("WebApplication","APPLICATION_ID"),appid,0); 
		// SHARED_BY_ZUID and SHARED_TO_ZUID are both compared with the same ZUID, so only installs
		// a user made of their own app qualify.
		cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_BY_ZUID"),sharedByZuid,0)); 
		cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_TO_ZUID"),sharedByZuid,0));
		sql.setCriteria(cr);
		DataObject dobj = pers.get(sql);
		// Null when no matching install link exists.
		return dobj.getRow(ALIAS+"WebApplication");
	}

	/**
	 * Returns boolean value whether latest development or published version is applyed to production apps instances.
	 * @param appid - Development version Web Application Id.  
	 * @return false if a patch task is recorded and has no status yet, true otherwise
	 * @throws Exception
	 */
	public boolean isApplyPatchCompletedForProductionApp(Long appid) throws Exception
	{
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao isApplyPatchCompletedForProductionApp");
	// true unless a patchTaskID property exists in the default scope and the patch status for that
	// task is null.
	boolean applyPatchCompleted =  true;
	Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appid, 0);
	cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "patchTaskID", 0));
	DataObject dobj = AppCreatorUtil.getPersistence().get("APPLICATION_INFO_PROPERTIES", cr);
	Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
	if(appInfoProp!=null){
		String taskID = (String) appInfoProp.get("PROP_VALUE");
		Patch patch = Patch.getInstance();
		// A non-numeric task ID throws NumberFormatException here rather than returning false.
		String status = patch.getPatchStatus(Long.parseLong(taskID));
		if(status == null){
			applyPatchCompleted =  false;
		}	
	}
		return applyPatchCompleted;
	}

	/**
	 *  Returns boolean value whether given property is exist for given application.
	 * @param zuid
	 * @param appid
	 * @param propName
	 * @return true if the property row exists
	 * @throws Exception
	 */
	public boolean isPropertyPresent(String zuid, Long appid, String propName) throws Exception{
      // Uses the given ZUID's scope, or the default scope when zuid is null.
      LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao isPropertyPresent");
	Persistence pers = null;
	if(zuid!=null){
		pers = AppCreatorUtil.getPersistence(zuid);
	}else {
		pers = AppCreatorUtil.getPersistence();
	}
	Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appid, 0);
	cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), propName, 0));
	DataObject dobj = pers.get("APPLICATION_INFO_PROPERTIES", cr);
	Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
	if(appInfoProp!=null){
		return true;
	}else {
		return false;
	}
	}
}
