package com.adventnet.zoho.platform.dao;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.FileStoreBean;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Data access for marketplace applications. Most reads use the "Public" persistence space, while
 * owner-side updates use the default space or the owner's ZUID space.
 */
public class ApplicationDao {

	public static final String ROLE_DEVELOPER = "developer";

	public static final String YETTOIMPLEMENT = "YET TO IMPLEMENT";

	private static ApplicationDao dao = null;

	private static InputStream defaultIcon = null;

	private static InputStream defaultLogo = null;

	private Map<Long, String> categories = null;

	private Map<String, Long> catNameVsCatID = null;

	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

	private Map<Long, String> serviceCategories = null;

	// Loads categories of type 1 into categories and of type 0 into serviceCategories
	private ApplicationDao() {
		try {
			categories = new TreeMap<Long, String>();
			serviceCategories = new TreeMap<Long, String>();
			catNameVsCatID = new HashMap<String, Long>();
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
					catNameVsCatID.put(category, category_id);
				}

			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Problem while filling the category list", e);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in constructor", e);
		}
	}

	/**
	 * The instance is created on the first call. The category maps are read once, in the
	 * constructor, and this class never reloads them.
	 */
	public static ApplicationDao getInstance() {
		if (dao == null) {
			dao = new ApplicationDao();
		}
		return dao;
	}


	/**
	 * Joins the TAG values of the rows linked to appInfoRow with commas. For example, "a" and "b"
	 * build ",a,b", and dropping the leading comma gives "a,b". When there are no tags, info is
	 * left unchanged.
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

	public void addOrUpdateAppProperties(long appId, String propNames[], String propValues[])
			throws Exception {
		addOrUpdateAppProperties(null, appId, propNames, propValues);
	}

	/**
	 * propValues must be at least as long as propNames, because value i is written for name i. A
	 * null userZUID uses the default persistence space instead of the user's space.
	 */
	public void addOrUpdateAppProperties(Long userZUID, long appId, String propNames[],
			String propValues[]) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao addOrUpdateAppProperties");

		Persistence pers = null;

		if (userZUID == null) {
			pers = AppCreatorUtil.getPersistence();
		}
		else {
			pers = AppCreatorUtil.getPersistence("" + userZUID);
		}

		// One read fetches this app's existing rows for the given names. Each name is then matched
		// within that result, so no extra query runs per name.
		Criteria criteria = new Criteria(new Column(
				"APPLICATION_INFO_PROPERTIES", "APP_ID"),
				Long.valueOf(appId),
				0);
		criteria = criteria.and(new Criteria(new Column(
				"APPLICATION_INFO_PROPERTIES", "PROP_NAME"),
				propNames,
				8));

		DataObject dobj = pers
				.get("APPLICATION_INFO_PROPERTIES", criteria);
		for (int i = 0; i < propNames.length; i++) {
			String propName = propNames[i];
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
		// New rows and updated rows are written together in a single update call.
		pers.update(dobj);

	}

	/**
	 * Maps DOCUMENT_ID to FILE_NAME. Returns an empty map when nothing matches and null on any
	 * error, so callers must handle both cases.
	 */
	public Map getHelpDocs(Long appID, boolean isScreenShotsOnly) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getHelpDocs");
		try {
			Persistence pers = AppCreatorUtil.getPersistence(appID);
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"APPLICATION_DOCUMENTS"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column(
					"APPLICATION_DOCUMENTS",
					"APP_ID"), appID,
					0);
			// Narrows the result by checking CONTENT_TYPE against "image/".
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

	private void storeFile(Long zuid, File file, String fileName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao storeFile");
		FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean");
		fsb.storeFile(zuid, file, fileName);
	}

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
	 * The stored path is built from the app ID. For example, app 42 gives "/42/LOGO.gif". A null
	 * or nonexistent logo file throws a RuntimeException before anything is written.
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
			// Rows are matched by CANVAS_URL, not by app ID. The same update runs in both the
			// default space and the "Public" space.
			updQuery.setCriteria(new Criteria(new Column(
					"APPLICATION_INFO", "CANVAS_URL"),
					canvasUrl, 0));
			Persistence pers = AppCreatorUtil.getPersistence();
			pers.update(updQuery);
			Persistence persPublic = AppCreatorUtil.getPersistence("Public");
			persPublic.update(updQuery);

			// The file is stored only after both rows have been updated. If this call throws,
			// LOGO_PATH already holds the new path.
			storeFile(ownerzuid, logo, "/" + appID + "/LOGO.gif");
		}
		else {
			throw new RuntimeException("Image file not found");
		}
	}

	public static Row getAppInfo(ApplicationInfo info) {
		Row row = new Row("APPLICATION_INFO");
		getAppInfo(info, row);
		return row;
	}


	/**
	 * APP_ID is not copied into the row. The caller must supply the row's identity.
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

	public static ApplicationInfo getAppInfo(DataSet row) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
		ApplicationInfo info = new ApplicationInfo();
		info.setCallbackUrl((String) row.getValue("CALLBACK_URL"));
		// CALLBACK_URL fills both the callback URL and the creator app name.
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
		// Only this DataSet version reads USERS_COUNT. The Row version does not set the count.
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

	private DataObject getAppInfoDO(Long appid, boolean includeTags) throws DataAccessException {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfoDO");
		try {

			Persistence pers = AppCreatorUtil.getPersistence("Public");
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"APPLICATION_INFO"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			// The tag rows are joined only on request. Without them, setTags finds nothing and the
			// tags remain unset.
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
			// Every failure is rethrown as a DataAccessException, so callers handle a single
			// exception type.
			throw new DataAccessException(e);
		}
	}

	public ApplicationInfo getAppInfo(Long appid) throws DataAccessException {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
		return getAppInfo(appid, false);
	}

	/**
	 * The app is read from the "Public" space. Tags are filled only when includeTags is true.
	 */
	public ApplicationInfo getAppInfo(Long appid, boolean includeTags) throws DataAccessException {
		DataObject dobj = getAppInfoDO(appid, includeTags);
		Row row = dobj.getRow("APPLICATION_INFO");
		ApplicationInfo appInfo = getAppInfo(row);
		setTags(row, dobj, appInfo);
		return appInfo;
	}


	/**
	 * Errors are logged and not thrown. info is marked non-global only after every step succeeds.
	 */
	public void removeFromGallery(Long ownerzuid, ApplicationInfo info) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao removeFromGallery");
		try {
			UpdateQuery up = new UpdateQueryImpl("APPLICATION_INFO");
			Criteria updCriteria = new Criteria(new Column("APPLICATION_INFO",
					"CANVAS_URL"), info.getCanvasurl(), 0);
			up.setCriteria(updCriteria);
			up.setUpdateColumn("GLOBALAPP", Boolean.FALSE);
			// Only types 0 and 1 have their STATUS changed here. Other types keep their current
			// status.
			if (info.getType() == 0 || info.getType() == 1)
			{
				up.setUpdateColumn("STATUS", 8);
			}
			// The owner's copy is updated by CANVAS_URL in the owner's ZUID space.
			Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
			pers.update(up);

			// Remove the published copy and its related data from the public space
			Row publicRow = getPublicAppRow(info.getCanvasurl());
			// The public row's APP_ID keys all four deletes. If no public copy exists, nothing is
			// deleted.
			if (publicRow != null) {
				Long publicAppId = (Long) publicRow.get("APP_ID");
				Persistence pers_public = AppCreatorUtil.getPersistence("Public");
				pers_public.delete(new Criteria(new Column("APPLICATION_INFO",
						"APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("VERSION_INFO",
						"APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_TAGS",
						"APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_RATINGS",
						"APP_ID"), publicAppId, 0));
			}

			info.setGlobal(Boolean.FALSE);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while removing app [CanvasUrl: "
					+ info.getCanvasurl() + "] from gallery.", e);
		}
	}

	/**
	 * Returns the first matching row from the "Public" space. Returns null when nothing matches or
	 * when any error occurs.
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

	private Document getDocument(String urlStr, String method, NVPair[] params, String context)
			throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDocument");
		LOGGER.log(Level.FINEST, "URL " + urlStr + " params "
				+ Arrays.toString(params));
		URL url = new URL(urlStr);
		HTTPConnection con = new HTTPConnection(url);
		// Without a context, each call gets its own, built from the current time, for example
		// "DEFAULT 1700000000000".
		if (context == null)
			context = "DEFAULT " + System.currentTimeMillis();
		con.setContext(context);
		// Clears the proxy for this connection.
		con.setCurrentProxy(null, -1);
		HTTPResponse response = null;
		// Only a method equal to "POST", ignoring case, sends params. Any other value, including
		// null, issues a GET without params. url.getFile() keeps both the path and the query
		// string.
		if (method != null && method.equalsIgnoreCase("POST"))
			response = con.Post(url.getFile(), params);
		else
			response = con.Get(url.getFile());

		LOGGER.log(Level.FINEST, "Response statuscode " + response.getStatusCode());
		// Any status of 400 or above returns null instead of throwing. Callers must check for
		// null.
		if (response.getStatusCode() >= 400) {
			return null;
		}
		DocumentBuilder db = SecurityUtil.getDocumentBuilder();
		// The body is always decoded as UTF-8, whatever charset the response declares.
		InputSource inSource = new InputSource(new InputStreamReader(
				response.getInputStream(), "UTF-8"));
		Document document = db.parse(inSource);
		return document;
	}
	
	private void changeInternalAppAccess(boolean isPublic,String ownerzuidStr,
			String linkName) throws Exception
	{
		Persistence pers=AppCreatorUtil.getPersistence(ownerzuidStr);
		Criteria criteria = new Criteria(new Column("WebApplication", "LINK_NAME"),linkName,0);	
		// The app ID is read from column index 1 of the first WebApplication row whose LINK_NAME
		// matches.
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
}
