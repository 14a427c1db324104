package com.adventnet.zoho.platform.dao;
import HTTPClient.NVPair;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.bean.FileStoreBean;
import com.adventnet.zoho.platform.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao {
	private Map<Long, String> categories = null;
	private Map<String, Long> catNameVsCatID = null;
	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());
	private Map<Long, String> serviceCategories = null;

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
		while (itr.hasNext()) {
			Row pageRow = itr.next();
			String fromFile = (String) pageRow.get("FILEPATH");
			String pageName = (String) pageRow.get("PAGE_NAME");
			String toFilePath = "/" + toFile + System.currentTimeMillis();
			// Pages whose names end in .js or .css get no extension at all. Every other page gets
			// ".html" after its millisecond-based file name.
			if (!pageName.endsWith(".js") && !pageName.endsWith(".css")) {
				toFilePath = toFilePath + ".html";
			}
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
			// The new rows are only added to the caller's data object, and the caller has to
			// persist it. The files, however, are already stored in the user's file store by this
			// point.
			dataObject.addRow(pagesRow);
		}
	}
	public Boolean checkIsAppUser(Long loginUserId, long appId) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(Long.valueOf(appId));
		SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_USERS"));
		sq.addSelectColumn(new Column("APPLICATION_USERS", "*"));
		Criteria userCriteria = new Criteria(new Column("APPLICATION_USERS", "APP_ID"), Long.valueOf(appId), 0);
		userCriteria = userCriteria.and(new Criteria(new Column("APPLICATION_USERS", "USERNAME_ZUID"), loginUserId, 0));
		sq.setCriteria(userCriteria);
		DataObject userDobj = pers.get(sq);
		// Any matching row counts as membership. With no row, getRow yields null and the result is
		// false.
		Row userRow = userDobj.getRow("APPLICATION_USERS");
		if (userRow != null) {
			return true;
		}
		return false;
	}

	private boolean isDemoAvailable(String ownerzuidStr, String callbackUrl) throws Exception {
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		SelectQuery sq = new SelectQueryImpl(new Table("VERSION_INFO"));
		sq.addSelectColumn(new Column("VERSION_INFO", "*"));
		sq.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
		Criteria ownerVersioninfoCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
		// This differs from the version lookup in backupAppForAppCloning only in the comparator on
		// DEMO_LINK_NAME, and it also requires STATUS 0.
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

	private void cloneAppInOwnerWorkspace(ApplicationInfo info, String fileName) throws Exception {
		String storename = info.getOwnername();
		Long ownerzuid = info.getOwnerzuid();
		String ownerzuidStr = "" + ownerzuid;
		String newAppName = info.getAppName();
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
		// The name is cut to 30 characters, then a space and the current milliseconds are added,
		// so repeated clones of one app get distinct names.
		if (newAppName.length() > 30) {
			newAppName = newAppName.substring(0, 30);
		}
		newAppName = newAppName + " " + System.currentTimeMillis();
		String appName = appBean.restoreApplication(null, ownerzuid, storename, ownerzuid, fileName, newAppName, info.isWithData());
		if (appName != null) {
			// The row is found by the original callback URL and repointed to the restored app's
			// name. This must happen before info's callback URL is overwritten below.
			Criteria ownerAppinfoCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), info.getCallbackUrl(), 0);
			DataObject ownerInfoDobj = (DataObject) ownerPers.get("APPLICATION_INFO", ownerAppinfoCrit);
			Row ownerInfoRow = ownerInfoDobj.getRow("APPLICATION_INFO");
			ownerInfoRow.set("CALLBACK_URL", appName);
			ownerInfoDobj.updateRow(ownerInfoRow);
			ownerPers.update((DataObject) ownerInfoDobj);
			Criteria ownerWebappCrit = new Criteria(new Column("WebApplication", "LINK_NAME"), appName, 0);
			DataObject ownerWebAppDobj = (DataObject) ownerPers.get("WebApplication", ownerWebappCrit);
			Row ownerWebAppRow = ownerWebAppDobj.getRow("WebApplication");
			// The restored app is flagged as a cloned copy and shown under the untruncated name,
			// without the timestamp suffix.
			ownerWebAppRow.set("STATUS", Integer.valueOf(DataModelConstants.WebApplicationStatus.PRIVATEPUBLISH_CLONED_APP.getIntValue()));
			ownerWebAppRow.set("APPLICATION_NAME", info.getAppName());
			ownerWebAppDobj.updateRow(ownerWebAppRow);
			ownerPers.update((DataObject) ownerWebAppDobj);
		}
		// This is set even when the restore returned null, so callers then see a null callback
		// URL.
		info.setCallbackUrl(appName);
	}

	protected String backupAppForAppCloning(Long ownerzuid, String callbackUrl, String storename, boolean withData) throws Exception {
		String ownerzuidstr = "" + ownerzuid;
		ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidstr);
		// The backup file name is "/" + current milliseconds + ".zip", and that name is returned
		// for the later restore.
		String fileName = "/" + System.currentTimeMillis() + ".zip";
		HashMap returnMap = appBean.backupApplication(ownerzuid, callbackUrl, storename, fileName, withData);
		// The reports mapping is updated only when the backup returned both a config id and a key.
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

	public Map getCategories() {
		return categories;
	}

	public Map getServiceCategories() {
		return serviceCategories;
	}
	public String getCategory(long catID) {
		// Service categories are consulted only when the main category map has no entry for the
		// id.
		String catName = (String) categories.get(catID);
		if (catName == null) {
			catName = (String) serviceCategories.get(catID);
		}
		return catName;
	}
	public Long getCategoryID(String category) {
		if (catNameVsCatID != null) {
			return (Long) catNameVsCatID.get(category);
		}
		// -1 means the name map is not loaded. A loaded map with no entry for the name gives null.
		return -1L;
	}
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
			// Only the ten owners with the most apps are kept, most apps first.
			sql.setRange(new Range(0, 10));
			List<Column> groupByColumns = new ArrayList();
			groupByColumns.add(new Column("APPLICATION_INFO", "OWNER_ZUID"));
			GroupByClause gbc = new GroupByClause(groupByColumns);
			sql.setGroupByClause(gbc);
			Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "STATUS"), Integer.valueOf(1), 0);
			// Only apps with GLOBALAPP true and STATUS 1 are counted.
			criteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), Boolean.TRUE, 0).and(criteria);
			sql.setCriteria(criteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			ds = relAPI.executeQuery(sql, con);
			String ulist = "";
			while (ds.next()) {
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
			// Close failures are swallowed so they cannot hide an exception from the query or
			// replace the result.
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

	public ArrayList<Properties> getPopularTags() throws Exception {
		ArrayList<Properties> tags = new ArrayList<Properties>();
		Connection con = null;
		DataSet ds = null;
		try {
			int min = -1, max = -1;
			Column countColumn = new Column("APPLICATION_TAGS", "TAG").count();
			// The count is aliased as APP_ID so the outer query over the derived table can select
			// it as APPLICATION_TAGS.APP_ID; value 2 in each result row is this count, not an app
			// id.
			countColumn.setColumnAlias("APP_ID");
			SelectQuery subsql = new SelectQueryImpl(new Table("APPLICATION_TAGS"));
			subsql.addSelectColumn(new Column("APPLICATION_TAGS", "TAG"));
			subsql.addSelectColumn(countColumn);
			subsql.addSortColumn(new SortColumn(countColumn, false));
			// The tag name breaks ties between equal counts, so which 30 tags survive the range is
			// fixed. The outer query then re-sorts those 30 alphabetically.
			subsql.addSortColumn(new SortColumn(new Column("APPLICATION_TAGS", "TAG"), true));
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
				// -1 marks that no row has been read yet. The first row sets both bounds, and
				// later rows widen one side at a time.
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
			// With no rows, min and max both stay -1, diff is 0, the loop body never runs and an
			// empty list is returned.
			int diff = max - min;
			// Scale the font size between 11 and 23 by the tag's usage count
			for (int i = 0; i < tags.size(); i++) {
				Properties props = (Properties) tags.get(i);
				int count = Integer.parseInt(props.getProperty("count"));
				// Integer division comes after the multiply to keep precision. With min 2, max 8
				// (diff 6), a count of 5 gives 12*3/6+11 = 17; min maps to 11 and max to 23. If
				// every tag has the same count (diff 0), all get 11.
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
	 * Returns null rather than an empty map when the app has no pages; customize relies on that
	 * null to decide whether to generate pages.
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

	public void customize(ApplicationInfo info, String ticket) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] customize");
		HashMap pages = getPages(info.getOwnername(), info.getCallbackUrl());
		// Pages are generated only for an app that has none yet, so calling this again does not
		// duplicate them.
		if (pages == null) {
			NVPair[] nvpairs = new NVPair[4];
			nvpairs[0] = new NVPair("applink", info.getCallbackUrl());
			nvpairs[1] = new NVPair("apikey", Util.APIKEY);
			nvpairs[2] = new NVPair("ticket", ticket);
			nvpairs[3] = new NVPair("sharedBy", info.getOwnername());
			String tabUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/getTabs.jsp";
			String tabsString = getString(Util.getContent(tabUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
			String[] tabs = tabsString.split(System.getProperty("line.separator"));
			String indexPage = "index";
			boolean firstTab = true;
			for (int i = 0; i < tabs.length; i++) {
				String tabName = tabs[i];
				// Blank lines are skipped before the first-tab check, so they never take the index
				// slot.
				if (tabName.trim().length() <= 0) {
					continue;
				}
				String pageUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/generateJSONPage.jsp?tabname=" + tabName + "&zsurl=" + info.getCanvasurl();
				String pageContent = getString(Util.getContent(pageUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
				// The first tab becomes the application's index page
				if (firstTab) {
					// The page content was fetched with the real tab name above; only the stored
					// page name becomes "index", and only for the first non-blank tab.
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
				String jsFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.js";
				String cssFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.css";
				// createNewPage is called directly, so these fixed paths skip createPage's
				// duplicate-name check and the .html suffix.
				createNewPage(info, "app.js", jsFilePath, jsContent);
				createNewPage(info, "app.css", cssFilePath, cssContent);
			} finally {
				if (jsis != null) {
					jsis.close();
				}
				if (cssis != null) {
					cssis.close();
				}
			}
			// The same ZML update is applied to the default persistence and then to the "Public"
			// one, so both copies of the APPLICATION_INFO row are marked.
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
	public void createPageInFileStore(Long ownerzuid, String filePath, String pageContent) throws Exception {
		FileStoreBean fsb = (FileStoreBean) BeanUtil.lookup("FileStoreBean");
		fsb.storeFile(ownerzuid, pageContent, filePath);
	}

	public void createPage(ApplicationInfo info, String pageName, String pageContent) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] createPage");
		Persistence pers = AppCreatorUtil.getPersistence();
		String pageFilePath = info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + ".html";
		DataObject pageDO = pers.get("APPLICATION_PAGES", new Criteria(new Column("APPLICATION_PAGES", "FILEPATH"), pageFilePath, 0));
		if (pageDO.size("APPLICATION_PAGES") > 0) {
			// The suffix is the number of matches plus one, so one existing page named "index"
			// yields "index2.html".
			pageFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + (pageDO.size("APPLICATION_PAGES") + 1) + ".html";
		}
		createNewPage(info, pageName, pageFilePath, pageContent);
	}

	public void createNewPage(ApplicationInfo info, String pageName, String pageFilePath, String pageContent) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] createNewPage");
		Persistence pers = AppCreatorUtil.getPersistence();
		DataObject dobj = DataAccess.constructDataObject();
		Row page = new Row("APPLICATION_PAGES");
		page.set("APP_ID", Long.valueOf(info.getAppId()));
		page.set("PAGE_NAME", pageName);
		page.set("FILEPATH", pageFilePath);
		dobj.addRow(page);
		// The page row is persisted before its content is written to the file store.
		pers.update(dobj);
		createPageInFileStore(info.getOwnerzuid(), pageFilePath, pageContent);
	}

	public String getPageContent(String canvasUrl, String pageName) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getPageContent");
		return "";
	}
}
