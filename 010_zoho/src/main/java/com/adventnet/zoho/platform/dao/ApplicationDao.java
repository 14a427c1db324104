package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.FileStoreBean;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes go to the owner's persistence and, where an app has a "Public" copy, to the same table
 * there.
 */
public class ApplicationDao
{
	public static final String ROLE_DEVELOPER = "developer";
	public static final String YETTOIMPLEMENT = "YET TO IMPLEMENT";

	private static ApplicationDao dao = null;

	private static InputStream defaultIcon = null;
	private static InputStream defaultLogo = null;

    private Map<Long, String> categories = null;
    private Map<String,Long> catNameVsCatID = null;
    
    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    private Map<Long, String> serviceCategories = null;

    /**
     * Categories are read once per instance, so rows added to APPLICATION_CATEGORY later are not
     * seen.
     */
    private ApplicationDao()
	{
		try
		{
            // The maps are created before the lookup, so if loading fails they stay empty rather
            // than null.
            categories = new TreeMap<Long, String>();
            serviceCategories = new TreeMap<Long, String>();
            catNameVsCatID = new HashMap<String, Long>();
			Persistence pers = (Persistence) AppCreatorUtil.getPersistence("Public");
            try
            {
                // TYPE 1: application categories
                DataObject dataObject = pers.get("APPLICATION_CATEGORY", new Criteria(new Column("APPLICATION_CATEGORY", "TYPE"), Integer.valueOf(1), 0));
                Iterator<Row> iter = dataObject.getRows("APPLICATION_CATEGORY");
                while(iter.hasNext()){
                    Row row = iter.next();
                    Long category_id = (Long) row.get("CATEGORY_ID");
                    String category = (String) row.get("CATEGORY");
                    categories.put(category_id, category);
                    // A name present in both types keeps the id loaded last, so the TYPE 0 id wins
                    // in catNameVsCatID.
                    catNameVsCatID.put(category, category_id);
                }
                // TYPE 0: service categories
                dataObject = pers.get("APPLICATION_CATEGORY", new Criteria(new Column("APPLICATION_CATEGORY", "TYPE"), Integer.valueOf(0), 0));
                iter = dataObject.getRows("APPLICATION_CATEGORY");
                while(iter.hasNext()){
                    Row row = iter.next();
                    Long category_id = (Long) row.get("CATEGORY_ID");
                    String category = (String) row.get("CATEGORY");
                    serviceCategories.put(category_id, category);
                    catNameVsCatID.put(category, category_id);
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Problem while filling the category list", e);
            }
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in constructor", e);
		}
	}

	public static ApplicationDao getInstance()
	{
		if (dao == null)
		{
			dao = new ApplicationDao();
		}
		return dao;
	}
	
    public void update(Long ownerzuid, Long appId, String newCallbackUrl, String appName, String appDesc, long category, String tags) throws DataAccessException {
        try {
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] update");
            ApplicationInfo info = getAppInfoFromDB(ownerzuid, appId);
            UpdateQuery updateQuery = new UpdateQueryImpl("APPLICATION_INFO");
            UpdateQuery updQuryPublic = new UpdateQueryImpl("APPLICATION_INFO");
            if (appName != null) {
                updateQuery.setUpdateColumn("APP_NAME", appName);
                updQuryPublic.setUpdateColumn("APP_NAME", appName);
                info.setAppName(appName);
            }
            if (appDesc != null) {
                updateQuery.setUpdateColumn("ABOUTPAGE", appDesc);
                updQuryPublic.setUpdateColumn("ABOUTPAGE", appDesc);
                info.setAboutPage(appDesc);
            }
            if (newCallbackUrl != null) {
                updateQuery.setUpdateColumn("CALLBACK_URL", newCallbackUrl);
                updQuryPublic.setUpdateColumn("CALLBACK_URL", newCallbackUrl);
                info.setCallbackUrl(newCallbackUrl);
            }
            // -1 means keep the current category. Null strings likewise leave their column
            // unchanged.
            if (category != -1) {
                updateQuery.setUpdateColumn("CATEGORY_ID", category);
                updQuryPublic.setUpdateColumn("CATEGORY_ID", category);
                info.setCategory(category);
            }
            if (updateQuery.getUpdateColumns().size() > 0) {
                updateQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0));
                Persistence pers = AppCreatorUtil.getPersistence();
                pers.update(updateQuery);
            }
            // The public copy is found by canvas URL and looked up only when a column changed or
            // tags were given. Tags are written only when a public row exists.
            Row publicRow = updQuryPublic.getUpdateColumns().size() > 0 || tags != null ? dao.getPublicAppRow(info.getCanvasurl()) : null;
            if (publicRow != null) {
                if (updQuryPublic.getUpdateColumns().size() > 0) {
                    updQuryPublic.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), (Long) publicRow.get("APP_ID"), 0));
                    Persistence persPublic = AppCreatorUtil.getPersistence("Public");
                    persPublic.update(updQuryPublic);
                }
                if (tags != null) {
                    AppPublish publish = AppPublish.getInstance();
                    publish.addTags(tags, appId, (Long) publicRow.get("APP_ID"));
                    info.setTags(tags);
                }
            }
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    public void updateLicType(ApplicationInfo info) {
        try {
            Persistence pers = (Persistence) AppCreatorUtil.getPersistence();
            long appId = info.getAppId();
            Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0);
            SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
            sql.addSelectColumn(new Column("VERSION_INFO", "*"));
            sql.setCriteria(criteria);
            // Sorting VERSION descending and taking a single row picks the latest version.
            sql.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            sql.setRange(new Range(0, 1));
            DataObject dataObject = pers.get(sql);
            // License type 1 always clears the price before it is copied to both stores.
            if (info.getLicenseType() == 1) {
                info.setPrice(null);
            }
            Row row = dataObject.getRow("VERSION_INFO");
            row.set("LICENSE_TYPE", info.getLicenseType());
            row.set("PRICE", info.getPrice());
            dataObject.updateRow(row);
            pers.update(dataObject);
            if (info.isGlobal()) {
                Row pubAppRow = getPublicAppRow(info.getCanvasurl());
                if (pubAppRow != null) {
                    Persistence persPublic = AppCreatorUtil.getPersistence("Public");
                    Long publicAppId = (Long) pubAppRow.get("APP_ID");
                    DataObject dobjPublic = DataAccess.constructDataObject();
                    // Replaces every public VERSION_INFO row of the public app with one rebuilt
                    // from the owner's newest version, so the public side ends up holding only
                    // that version.
                    persPublic.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), publicAppId, 0));
                    Row publicVersionRow = AppPublish.getInstance().getPubVersionRow(row.get("APP_ID"), row);
                    dobjPublic.addRow(publicVersionRow);
                    persPublic.update(dobjPublic);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error", e);
        }
    }

	public void setTags(Row appInfoRow, DataObject dobj, ApplicationInfo info)
			throws DataAccessException
	{
		String tags = "";
		Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS", appInfoRow);
		while (tagsItr.hasNext())
			tags += "," + tagsItr.next().get("TAG");
		if (tags.length() > 0)
		{
			tags = tags.substring(1);
			info.setTags(tags);
		}
	}

	public void addOrUpdateAppProperties(long appId, String[] propNames,
			String[] propValues) throws Exception
	{
		this.addOrUpdateAppProperties(null, appId, propNames, propValues);
	}

	public void addOrUpdateAppProperties(Long userZUID, long appId,
			String[] propNames, String[] propValues) throws Exception
	{
		Persistence pers = null;
		// A null userZUID uses the default persistence.
		if (userZUID == null)
		{
			pers = AppCreatorUtil.getPersistence();
		}
		else
		{
			pers = AppCreatorUtil.getPersistence(userZUID + "");
		}
		Criteria criteria = new Criteria(new Column(
				"APPLICATION_INFO_PROPERTIES", "APP_ID"), appId, 0);
		criteria = criteria.and(new Criteria(new Column(
				"APPLICATION_INFO_PROPERTIES", "PROP_NAME"), propNames,
				8));
		DataObject dobj = pers.get("APPLICATION_INFO_PROPERTIES", criteria);
		// propValues must be at least as long as propNames. Each name updates its existing row or
		// adds a new one, and all changes are written by the single update below.
		for (int i = 0; i < propNames.length; i++)
		{
			String propName = propNames[i];
			Row propsRow = dobj.getRow("APPLICATION_INFO_PROPERTIES",
					new Criteria(new Column("APPLICATION_INFO_PROPERTIES",
							"PROP_NAME"), propName, 0));
			if (propsRow == null)
			{
				propsRow = new Row("APPLICATION_INFO_PROPERTIES");
				propsRow.set("APP_ID", appId);
				propsRow.set("PROP_NAME", propName);
				propsRow.set("PROP_VALUE", propValues[i]);
				dobj.addRow(propsRow);
			}
			else
			{
				propsRow.set("PROP_VALUE", propValues[i]);
				dobj.updateRow(propsRow);
			}
		}
		pers.update(dobj);
	}

	public InputStream getHelpDocAsStream(Long ownerZuid, Long docId,
			String filePath)
	{
		try
		{
			LOGGER.log(Level.SEVERE, "[Marketplace DEBUG]ownerZuid - {0}", new Object[]{ownerZuid});
			
			FileStoreBean fsb = (FileStoreBean) com.adventnet.mfw.bean.BeanUtil
					.lookup("FileStoreBean", ownerZuid + "");
			return fsb.getFileAsStream(ownerZuid, filePath);
		}
		catch (Exception e)
		{

		}
		// Any failure yields null, and the exception is dropped.
		return null;

	}

	public DataObject getDocDobj(Long docId)
	{
		try
		{
			Persistence pers = (Persistence) AppCreatorUtil
					.getPersistence(docId);
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"APPLICATION_DOCUMENTS"));
			// The join to APPLICATION_INFO is what gives deleteHelpDoc the OWNER_ZUID to check.
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery
					.addJoin(new Join("APPLICATION_DOCUMENTS",
							"APPLICATION_INFO", new String[]
							{ "APP_ID" }, new String[]
							{ "APP_ID" }, 2));
			selectQuery.setCriteria(new Criteria(new Column(
					"APPLICATION_DOCUMENTS", "DOCUMENT_ID"), docId,
					0));
			return pers.get(selectQuery);
		}
		catch (Exception e)
		{

		}
		// Null on any failure, and the exception is dropped.
		return null;
	}

	public Map getHelpDocs(Long appID, boolean isScreenShotsOnly)
	{
		try
		{
			Persistence pers = AppCreatorUtil.getPersistence(appID);
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"APPLICATION_DOCUMENTS"));
			selectQuery.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(new Column(
					"APPLICATION_DOCUMENTS", "APP_ID"), appID,
					0);
			if (isScreenShotsOnly)
			{
				criteria = criteria.and(new Criteria(new Column(
						"APPLICATION_DOCUMENTS", "CONTENT_TYPE"), "image/",
						10));
			}
			selectQuery.setCriteria(criteria);
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("APPLICATION_DOCUMENTS");
			// Maps DOCUMENT_ID to FILE_NAME. An app without documents yields an empty map, while a
			// failure yields null.
			Map helpDocs = new HashMap();
			while (iter.hasNext())
			{
				Row row = iter.next();
				helpDocs.put(row.get("DOCUMENT_ID"), row.get("FILE_NAME"));
			}
			return helpDocs;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error", e);
		}
		return null;
	}

	private void storeFile(Long zuid, File file, String fileName) throws Exception
	{
		com.adventnet.zoho.platform.bean.FileStoreBean fsb = (com.adventnet.zoho.platform.bean.FileStoreBean) com.adventnet.mfw.bean.BeanUtil
				.lookup("FileStoreBean");
		fsb.storeFile(zuid, file, fileName);
	}

	public void uploadHelpDoc(ApplicationInfo info) throws Exception
	{
		Long ownerzuid = info.getOwnerzuid();
        Long appID = info.getAppId();
		// An appId of -1 means resolve it from the canvas URL.
		if(appID == -1){
			String canvasUrl = info.getCanvasurl();
			appID = getAppIdUsingCanvasUrl(ownerzuid, canvasUrl);
			if(appID == null){
				throw new RuntimeException("No such application exists");
			}
		}
		// getHelpDoc, getHelpDocFileName and getHelpDocContentType are parallel arrays indexed
		// together. Missing or null files are skipped without error.
		for (int i = 0; i < info.getHelpDoc().length; i++)
		{
			File helpdoc = info.getHelpDoc()[i];
			if (helpdoc != null && helpdoc.exists())
			{
				String fileName = info.getHelpDocFileName()[i];
				String contentType = info.getHelpDocContentType()[i];
				// The extension is lowercased. With no dot the whole name becomes the extension:
				// "Guide.PDF" for app 42 gives "/42/<millis>.pdf", "readme" gives
				// "/42/<millis>.readme".
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1)
						.toLowerCase();
				String filePath = "/" + appID + "/"
						+ System.currentTimeMillis() + "." + ext;
				// The file is stored before its row is added, so a failed insert leaves the stored
				// file behind.
				storeFile(ownerzuid, helpdoc, filePath);

				// insert into db
				Persistence pers = AppCreatorUtil.getPersistence();
				DataObject dobj = DataAccess.constructDataObject();
				Row row = new Row("APPLICATION_DOCUMENTS");
				row.set("APP_ID", appID);
				row.set("FILE_NAME", fileName);
				row.set("FILE_PATH", filePath);
				row.set("CONTENT_TYPE", contentType);
				dobj.addRow(row);
				pers.add(dobj);
			}
		}
	}

	public void deleteHelpDoc(Long ownerzuid, Long docId) throws Exception
	{
		DataObject dobj = dao.getDocDobj(docId);
		Row docRow = dobj.getRow("APPLICATION_DOCUMENTS");
		String filePath = (String) docRow.get("FILE_PATH");
		Row infoRow = dobj.getRow("APPLICATION_INFO");
		Long ownerzuidInDB = (Long) infoRow.get("OWNER_ZUID");
		// The owner check runs before anything is deleted. A mismatch throws and leaves both the
		// file and the row in place.
		if (!ownerzuidInDB.equals(ownerzuid))
			throw new RuntimeException("Not authorized user.");
		// skip empty, "." and "/" paths
		if (filePath != null && filePath.trim().length() > 0
				&& !filePath.trim().equals(".") && !filePath.trim().equals("/"))
		{
			com.adventnet.zoho.platform.bean.FileStoreBean fsb = (com.adventnet.zoho.platform.bean.FileStoreBean) com.adventnet.mfw.bean.BeanUtil
					.lookup("FileStoreBean");
			fsb.delete(ownerzuid, filePath);
		}
		// The row is deleted even when the path guard above skipped the file delete.
		Persistence pers = AppCreatorUtil.getPersistence();
		pers.delete(new Criteria(new Column("APPLICATION_DOCUMENTS",
				"DOCUMENT_ID"), docId, 0));
	}

	public void uploadIcon(ApplicationInfo info) throws Exception
	{
		File icon = info.getIcon();
		if (icon != null && icon.exists())
		{
			// The path is fixed per app, so a new icon overwrites the old one. ICON_PATH is not
			// updated here.
			storeFile(info.getOwnerzuid(), icon, "/" + info.getAppId() + "/ICON.gif");
		}
		else
		{
			throw new RuntimeException("Image file not found");
		}
	}

	public void uploadLogo(Long ownerzuid, String canvasUrl, File logo)
			throws Exception
	{
		Row appRow = getAppRowUsingCanvasUrl(ownerzuid, canvasUrl);
		if (appRow == null)
		{
			throw new RuntimeException("No such application exists");
		}
		ApplicationInfo info = getAppInfo(appRow);
		info.setLogo(logo);
		uploadLogo(info);
	}

	public void uploadLogo(ApplicationInfo info) throws Exception
	{
		Long ownerzuid = info.getOwnerzuid();
		String canvasUrl = info.getCanvasurl();
		Long appID = info.getAppId();
		File logo = info.getLogo();
		if (logo != null && logo.exists())
		{
			String logoPath = "/" + appID + "/LOGO.gif";
			UpdateQuery updQuery = new com.adventnet.ds.query.UpdateQueryImpl(
					"APPLICATION_INFO");
			updQuery.setUpdateColumn("LOGO_PATH", logoPath);
			// The same query is run against both stores and matches on CANVAS_URL, so the public
			// row is found without its own APP_ID.
			updQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO",
					"CANVAS_URL"), canvasUrl, 0));
			Persistence pers = AppCreatorUtil.getPersistence();
			pers.update(updQuery);
			Persistence persPublic = AppCreatorUtil.getPersistence("Public");
			persPublic.update(updQuery);
			// The path is fixed per app, so a new logo replaces the previous file. The database is
			// updated before the file is stored.
			storeFile(ownerzuid, logo, "/" + appID + "/LOGO.gif");
		}
		else
		{
			throw new RuntimeException("Image file not found");
		}
	}

	
	public static Row getAppInfo(ApplicationInfo info){
		Row row = new Row("APPLICATION_INFO");
		getAppInfo(info, row);
		return row;
	}
	
	/**
	 * APP_ID and USERS_COUNT are not written. The caller must supply APP_ID where the row needs
	 * it.
	 */
	public static void getAppInfo(ApplicationInfo info, Row row){
		row.set("CALLBACK_URL", info.getCallbackUrl());
		row.set("CANVAS_URL", info.getCanvasurl());
		row.set("ZML", info.getZml());
		row.set("TOS_URL", info.getTosUrl());
		row.set("HELP_URL", info.getHelpUrl());
		row.set("GLOBALAPP", info.isGlobal());
		row.set("SUPPORT_EMAIL", info.getSupportEmail());
		row.set("ABOUTPAGE", info.getAboutPage());
		row.set("APP_NAME", info.getAppName());
		row.set("OWNERNAME", info.getOwnername());
		row.set("OWNER_ZUID", info.getOwnerzuid());
		row.set("STATUS", info.getStatus());
		row.set("CATEGORY_ID", info.getCategory());
		row.set("CREATEDTIME", info.getCreatedTime());
		row.set("PUBLISHED_TIME", info.getPublishedTime());
		row.set("ISINTERNAL", info.isInternal());
		row.set("LOGO_PATH", info.getLogoFilePath());
		row.set("ICON_PATH", info.getIconFilePath());
		row.set("TYPE", info.getType());
		row.set("WEBSITE_URL", info.getWebsiteUrl());
	}
	
	/**
	 * Unlike the writer above, this also reads APP_ID and USERS_COUNT, so the DataSet must contain
	 * those columns.
	 */
	public static ApplicationInfo getAppInfo(DataSet row) throws Exception {
		ApplicationInfo info = new ApplicationInfo();
		info.setCallbackUrl((String) row.getValue("CALLBACK_URL"));
		// The creator app name is read from CALLBACK_URL, the same column as the callback URL.
		info.setCreatorAppName((String) row.getValue("CALLBACK_URL"));
		info.setCanvasurl((String) row.getValue("CANVAS_URL"));
		info.setZml((String) row.getValue("ZML"));
		info.setTosUrl((String) row.getValue("TOS_URL"));
		info.setHelpUrl((String) row.getValue("HELP_URL"));
		info.setGlobal((Boolean) row.getValue("GLOBALAPP"));
		info.setSupportEmail((String) row.getValue("SUPPORT_EMAIL"));
		info.setAboutPage((String) row.getValue("ABOUTPAGE"));
		info.setAppName((String) row.getValue("APP_NAME"));
		info.setOwnername((String) row.getValue("OWNERNAME"));
		info.setOwnerzuid((Long) row.getValue("OWNER_ZUID"));
		info.setAppId((Long) row.getValue("APP_ID"));
		info.setStatus((Integer)row.getValue("STATUS"));
		info.setInternal((Boolean) row.getValue("ISINTERNAL"));
		info.setCount((Integer)row.getValue("USERS_COUNT"));
		info.setCategory((Long) row.getValue("CATEGORY_ID"));
		info.setCreatedTime((Long)row.getValue("CREATEDTIME"));
		info.setPublishedTime((Long)row.getValue("PUBLISHED_TIME"));
		info.setLogoFilePath((String)row.getValue("LOGO_PATH"));
		info.setIconFilePath((String)row.getValue("ICON_PATH"));
		info.setType((Integer)row.getValue("TYPE"));
		info.setWebsiteUrl((String)row.getValue("WEBSITE_URL"));
		return info;
	}
}
