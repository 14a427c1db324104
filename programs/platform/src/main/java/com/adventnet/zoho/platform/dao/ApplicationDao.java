/*
 * Reads and writes marketplace application records across two kinds of store. The records are
 * APPLICATION_INFO rows with their versions, tags, pages, documents, reviews, ratings, properties,
 * installations and install requests. The stores are per-owner persistences, picked from a zuid,
 * space or app id, and a shared "Public" persistence that mirrors listed apps. A lazily created
 * singleton loads the category maps once from the public store. Many methods build a SelectQuery
 * or UpdateQuery, run it through AppCreatorUtil or RelationalAPI, and map rows to ApplicationInfo
 * with the static getAppInfo converters. Changes to a listed app are applied to the owner's row
 * and then to the public copy found by canvas URL, the key that joins the two stores. Publishing
 * and installing go through cloneAndCreateApp, which backs up and restores apps through
 * ApplicationBean and records each installation in both the owner's and the user's store.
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
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SendMailUtil;
import com.adventnet.appcreator.util.SpaceUtil;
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
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanBean;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Writes go to the owner's persistence and, where an app has a "Public" copy, to the same table
 * there.
 * <p>
 * Data access methods for applications, their pages, reviews and developer profiles.
 * <p>
 * Queries and updates app, installation and version records across the per-user stores and the
 * public store.
 * <p>
 * Data access helpers for users, scheduler task inputs, web apps, developers and evaluation
 * status; each method reads or writes the persistence picked from the zuid, space id or owner
 * passed in, or the default one when none is given.
 */
public class ApplicationDao
{
	public static final String ROLE_DEVELOPER = "developer";
	/**
	 * getInstalledAppCallbackUrl returns this same text as a literal when its lookup fails, so
	 * callers can compare its result with this constant.
	 */
	public static final String YETTOIMPLEMENT = "YET TO IMPLEMENT";

	/**
	 * The shared instance, created by getInstance. Instance methods such as update and
	 * deleteHelpDoc call through this field rather than through this. The constructor is private,
	 * so the field is always set by the time any instance method runs.
	 */
	private static ApplicationDao dao = null;

	private static InputStream defaultIcon = null;
	private static InputStream defaultLogo = null;

    /**
     * Application categories (TYPE 1) keyed by id. The TreeMap keeps getCategories in ascending id
     * order. The constructor fills it once and nothing refreshes it later.
     */
    private Map<Long, String> categories = null;
    /**
     * Reverse lookup from category name to id for both kinds. Service categories are loaded
     * second, so a name used by both kinds keeps the service category's id.
     */
    private Map<String,Long> catNameVsCatID = null;
    
    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    /**
     * Service categories (TYPE 0) keyed by id, also kept in ascending id order and filled only by
     * the constructor.
     */
    private Map<Long, String> serviceCategories = null;

    /**
     * Loads both category maps from the public store. A failure is logged and leaves the maps
     * empty or partly filled, but the instance is still created, so later lookups return null
     * instead of throwing.
     */
    private ApplicationDao()
	{
		try
		{
            categories = new TreeMap<Long, String>();
            serviceCategories = new TreeMap<Long, String>();
            catNameVsCatID = new HashMap<String, Long>();
			// Any failure to obtain the public persistence lands in the outer catch, after all
			// three maps already exist.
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

	/**
	 * Creates the instance on first use and returns the same one afterwards. The category maps
	 * therefore show the database as it was at that first call.
	 */
	public static ApplicationDao getInstance()
	{
		if (dao == null)
		{
			dao = new ApplicationDao();
		}
		return dao;
	}
	
    /**
     * Applies the non-null fields, and the category unless it is -1, to the owner's
     * APPLICATION_INFO row for appId in the default persistence. If a public copy exists for the
     * app's canvas URL, the same columns go to that copy by its own APP_ID, and its tags are
     * replaced through AppPublish. The ApplicationInfo loaded at the start is kept in step but is
     * neither returned nor saved. Every failure is wrapped in DataAccessException.
     */
    public void update(Long ownerzuid, Long appId, String newCallbackUrl, String appName, String appDesc, long category, String tags) throws DataAccessException {
        try {
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] update");
            // Loaded before any update so that the canvas URL is known for the public lookup
            // further down.
            ApplicationInfo info = getAppInfoFromDB(ownerzuid, appId);
            UpdateQuery updateQuery = new UpdateQueryImpl("APPLICATION_INFO");
            // A second query is needed because the public copy has a different APP_ID, so its
            // criteria must differ from the owner's.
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
            // -1 means leave the category as it is. Any other value, including 0, is written.
            if (category != -1) {
                updateQuery.setUpdateColumn("CATEGORY_ID", category);
                updQuryPublic.setUpdateColumn("CATEGORY_ID", category);
                info.setCategory(category);
            }
            // With no column set, no update is issued. A call that passes only tags therefore
            // touches only the public store.
            if (updateQuery.getUpdateColumns().size() > 0) {
                updateQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0));
                Persistence pers = AppCreatorUtil.getPersistence();
                pers.update(updateQuery);
            }
            // The public row is looked up only when something will be written to it. A call with
            // all fields null, category -1 and no tags does no public read.
            Row publicRow = updQuryPublic.getUpdateColumns().size() > 0 || tags != null ? dao.getPublicAppRow(info.getCanvasurl()) : null;
            if (publicRow != null) {
                if (updQuryPublic.getUpdateColumns().size() > 0) {
                    // The public store is keyed by its own APP_ID, taken from the row found by
                    // canvas URL, never by the owner's appId.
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

    /**
     * Copies licence type and price from info onto the app's newest VERSION_INFO row (VERSION
     * descending, first row only) in the default persistence. For a global app with a public copy,
     * all of the copy's version rows are then deleted and replaced by one row that AppPublish
     * builds from the updated owner row. Errors are only logged, so callers are not told about a
     * failure.
     */
    public void updateLicType(ApplicationInfo info) {
        try {
            Persistence pers = (Persistence) AppCreatorUtil.getPersistence();
            long appId = info.getAppId();
            Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0);
            SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
            sql.addSelectColumn(new Column("VERSION_INFO", "*"));
            sql.setCriteria(criteria);
            sql.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            sql.setRange(new Range(0, 1));
            DataObject dataObject = pers.get(sql);
            // Licence type 1 carries no price. Both info and the row written below get null.
            if (info.getLicenseType() == 1) {
                info.setPrice(null);
            }
            // If the app has no version row, the next line throws and the catch at the end only
            // logs it.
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
                    // Removing every public version row first means the copy ends up with exactly
                    // the one row added below.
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

	/**
	 * Joins the TAG values of the APPLICATION_TAGS rows linked to appInfoRow in dobj into a
	 * comma-separated string. For tags "crm" and "sales" it sets "crm,sales". Tag rows are only
	 * present if the query that built dobj joined APPLICATION_TAGS. With no tags, info's tags stay
	 * as they were.
	 */
	public void setTags(Row appInfoRow, DataObject dobj, ApplicationInfo info)
			throws DataAccessException
	{
		String tags = "";
		Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS", appInfoRow);
		while (tagsItr.hasNext())
			tags += "," + tagsItr.next().get("TAG");
		if (tags.length() > 0)
		{
			// Drops the comma the loop puts before every tag, including the first.
			tags = tags.substring(1);
			info.setTags(tags);
		}
	}

	/**
	 * Same upsert, run against the default persistence.
	 */
	public void addOrUpdateAppProperties(long appId, String[] propNames,
			String[] propValues) throws Exception
	{
		this.addOrUpdateAppProperties(null, appId, propNames, propValues);
	}

	/**
	 * Upserts name/value pairs in APPLICATION_INFO_PROPERTIES for appId, matching the two arrays
	 * by index, so propValues must be at least as long as propNames. The user's persistence is
	 * used when userZUID is given, the default one otherwise. All adds and updates are sent in one
	 * call at the end.
	 */
	public void addOrUpdateAppProperties(Long userZUID, long appId,
			String[] propNames, String[] propValues) throws Exception
	{
		Persistence pers = null;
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
		// One query loads the existing rows for all listed names. The loop then looks each name up
		// inside this DataObject instead of querying again.
		criteria = criteria.and(new Criteria(new Column(
				"APPLICATION_INFO_PROPERTIES", "PROP_NAME"), propNames,
				8));
		DataObject dobj = pers.get("APPLICATION_INFO_PROPERTIES", criteria);
		for (int i = 0; i < propNames.length; i++)
		{
			String propName = propNames[i];
			Row propsRow = dobj.getRow("APPLICATION_INFO_PROPERTIES",
					new Criteria(new Column("APPLICATION_INFO_PROPERTIES",
							"PROP_NAME"), propName, 0));
			// No stored row for this name, so a new row with the value at the same index is added.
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

	/**
	 * Streams a stored help file from the owner's file store by filePath. The bean is looked up
	 * with the owner's zuid as key. Any exception, such as a missing bean or file, gives null and
	 * nothing is logged.
	 */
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
		return null;

	}

	/**
	 * Loads one APPLICATION_DOCUMENTS row together with its APPLICATION_INFO row, joined on
	 * APP_ID, from the persistence chosen by the document id. deleteHelpDoc needs both rows for
	 * its owner check. Errors give null silently.
	 */
	public DataObject getDocDobj(Long docId)
	{
		try
		{
			Persistence pers = (Persistence) AppCreatorUtil
					.getPersistence(docId);
			SelectQuery selectQuery = new SelectQueryImpl(new Table(
					"APPLICATION_DOCUMENTS"));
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
		return null;
	}

	/**
	 * Maps DOCUMENT_ID to FILE_NAME for the app's documents. It returns an empty map when there
	 * are none and null after a logged error.
	 */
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
			// Screenshots are the documents whose CONTENT_TYPE passes this test against "image/".
			if (isScreenShotsOnly)
			{
				criteria = criteria.and(new Criteria(new Column(
						"APPLICATION_DOCUMENTS", "CONTENT_TYPE"), "image/",
						10));
			}
			selectQuery.setCriteria(criteria);
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("APPLICATION_DOCUMENTS");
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

	/**
	 * Writes the file under fileName, which is used as a path inside the zuid's file store. This
	 * bean lookup passes no key.
	 */
	private void storeFile(Long zuid, File file, String fileName) throws Exception
	{
		com.adventnet.zoho.platform.bean.FileStoreBean fsb = (com.adventnet.zoho.platform.bean.FileStoreBean) com.adventnet.mfw.bean.BeanUtil
				.lookup("FileStoreBean");
		fsb.storeFile(zuid, file, fileName);
	}

	/**
	 * Stores each existing help file of info under "/<appId>/<millis>.<ext>" and records an
	 * APPLICATION_DOCUMENTS row for it in the default persistence. An appId of -1 is first
	 * resolved from the owner's canvas URL, and an unknown URL throws. The file, name and
	 * content-type arrays are read by the same index, so they must line up.
	 */
	public void uploadHelpDoc(ApplicationInfo info) throws Exception
	{
		Long ownerzuid = info.getOwnerzuid();
        Long appID = info.getAppId();
		if(appID == -1){
			String canvasUrl = info.getCanvasurl();
			appID = getAppIdUsingCanvasUrl(ownerzuid, canvasUrl);
			if(appID == null){
				throw new RuntimeException("No such application exists");
			}
		}
		// A null or missing file at an index is skipped rather than treated as an error.
		for (int i = 0; i < info.getHelpDoc().length; i++)
		{
			File helpdoc = info.getHelpDoc()[i];
			if (helpdoc != null && helpdoc.exists())
			{
				String fileName = info.getHelpDocFileName()[i];
				String contentType = info.getHelpDocContentType()[i];
				// The extension is everything after the last dot, lower-cased. "Guide.PDF" gives
				// "pdf". A name without a dot gives the whole name, because lastIndexOf returns -1
				// and substring starts at 0, so "README" gives "readme".
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1)
						.toLowerCase();
				// For app 42 and a PDF this builds "/42/<current millis>.pdf". The clock value
				// keeps paths of separate uploads apart.
				String filePath = "/" + appID + "/"
						+ System.currentTimeMillis() + "." + ext;
				// The file is written before its row is added. If the add fails, the stored file
				// has no matching row.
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

	/**
	 * Removes one help document. It checks that the caller owns the app, deletes the stored file
	 * unless the path is blank, "." or "/", then deletes the row by DOCUMENT_ID from the default
	 * persistence.
	 */
	public void deleteHelpDoc(Long ownerzuid, Long docId) throws Exception
	{
		// getDocDobj returns null on error, in which case the next line throws.
		DataObject dobj = dao.getDocDobj(docId);
		Row docRow = dobj.getRow("APPLICATION_DOCUMENTS");
		String filePath = (String) docRow.get("FILE_PATH");
		Row infoRow = dobj.getRow("APPLICATION_INFO");
		Long ownerzuidInDB = (Long) infoRow.get("OWNER_ZUID");
		// Ownership is checked before anything is deleted, so a mismatch leaves both the file and
		// the row in place.
		if (!ownerzuidInDB.equals(ownerzuid))
			throw new RuntimeException("Not authorized user.");
		// skip empty, "." and "/" paths
		if (filePath != null && filePath.trim().length() > 0
				&& !filePath.trim().equals(".") && !filePath.trim().equals("/"))
		{
			// The bean is looked up without a key, and the delete uses the caller's zuid, which
			// the check above has shown equals the stored owner.
			com.adventnet.zoho.platform.bean.FileStoreBean fsb = (com.adventnet.zoho.platform.bean.FileStoreBean) com.adventnet.mfw.bean.BeanUtil
					.lookup("FileStoreBean");
			fsb.delete(ownerzuid, filePath);
		}
		// The row goes after the file, so a file-store failure leaves the row in place.
		Persistence pers = AppCreatorUtil.getPersistence();
		pers.delete(new Criteria(new Column("APPLICATION_DOCUMENTS",
				"DOCUMENT_ID"), docId, 0));
	}

	/**
	 * Stores the icon at the fixed path "/<appId>/ICON.gif" whatever its real format, the path
	 * getIconAsStream reads. No database row changes. A null or missing file throws.
	 */
	public void uploadIcon(ApplicationInfo info) throws Exception
	{
		File icon = info.getIcon();
		if (icon != null && icon.exists())
		{
			storeFile(info.getOwnerzuid(), icon, "/" + info.getAppId() + "/ICON.gif");
		}
		else
		{
			throw new RuntimeException("Image file not found");
		}
	}

	/**
	 * Resolves the app row in the owner's store by canvas URL and builds ApplicationInfo from it.
	 * The logo path then uses the stored APP_ID. An unknown URL throws before any file is read.
	 */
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

	/**
	 * Sets LOGO_PATH to "/<appId>/LOGO.gif" on the APPLICATION_INFO rows with this canvas URL,
	 * then stores the file there. A null or missing logo throws before anything is written.
	 */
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
			updQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO",
					"CANVAS_URL"), canvasUrl, 0));
			Persistence pers = AppCreatorUtil.getPersistence();
			pers.update(updQuery);
			// The same UpdateQuery fits the public store because it filters by canvas URL, which
			// the owner's row and the public copy share, not by APP_ID.
			Persistence persPublic = AppCreatorUtil.getPersistence("Public");
			persPublic.update(updQuery);
			// The file is written only after both row updates have succeeded.
			storeFile(ownerzuid, logo, "/" + appID + "/LOGO.gif");
		}
		else
		{
			throw new RuntimeException("Image file not found");
		}
	}

	
	/**
	 * Builds a new, unsaved APPLICATION_INFO row from info. APP_ID is never set from info. Callers
	 * such as createPageApp and cloneAndCreateApp read APP_ID from the new row and save it
	 * themselves.
	 */
	public static Row getAppInfo(ApplicationInfo info){
		Row row = new Row("APPLICATION_INFO");
		getAppInfo(info, row);
		return row;
	}
	
	/**
	 * Copies info's fields into an existing row, overwriting those columns. APP_ID, counts,
	 * ratings and tags are not touched, so this can refresh a row without changing its key.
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
	 * Maps a DataSet row by column name. Unlike the Row overload it also reads USERS_COUNT into
	 * the count. Casts throw if a column holds another type.
	 */
	public static ApplicationInfo getAppInfo(DataSet row) throws Exception {
		ApplicationInfo info = new ApplicationInfo();
		info.setCallbackUrl((String) row.getValue("CALLBACK_URL"));
		// CALLBACK_URL fills both callbackUrl and creatorAppName, as in the Row overload.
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

	/**
	 * Maps an APPLICATION_INFO row to a new ApplicationInfo. Version data, counts, ratings and
	 * tags are left for callers to set.
	 */
	public static ApplicationInfo getAppInfo(Row row){

		// A null row gives null, so callers can pass a getRow result straight in.
		if(row == null){
			return null;
		}
		ApplicationInfo info = new ApplicationInfo();
		info.setCallbackUrl((String)row.get("CALLBACK_URL"));
		info.setCreatorAppName((String)row.get("CALLBACK_URL"));
		info.setCanvasurl((String)row.get("CANVAS_URL"));
		info.setZml((String)row.get("ZML"));
		info.setTosUrl((String)row.get("TOS_URL"));
		info.setHelpUrl((String)row.get("HELP_URL"));
		info.setGlobal((Boolean)row.get("GLOBALAPP"));
		info.setSupportEmail((String)row.get("SUPPORT_EMAIL"));
		info.setAboutPage((String)row.get("ABOUTPAGE"));
		info.setAppName((String)row.get("APP_NAME"));
		info.setOwnername((String)row.get("OWNERNAME"));
		info.setOwnerzuid((Long)row.get("OWNER_ZUID"));
		info.setAppId((Long)row.get("APP_ID"));
		info.setStatus((Integer)row.get("STATUS"));
		info.setInternal((Boolean)row.get("ISINTERNAL"));
		info.setCategory((Long)row.get("CATEGORY_ID"));
		info.setCreatedTime((Long)row.get("CREATEDTIME"));
		info.setPublishedTime((Long)row.get("PUBLISHED_TIME"));
		info.setLogoFilePath((String)row.get("LOGO_PATH"));
		info.setIconFilePath((String)row.get("ICON_PATH"));
		info.setType((Integer)row.get("TYPE"));
		info.setWebsiteUrl((String)row.get("WEBSITE_URL"));
		return info;
	}

	/**
	 * Reads an app from the public store by APP_ID. With includeTags, tag rows are joined so that
	 * setTags can find them.
	 */
	private DataObject getAppInfoDO(Long appid, boolean includeTags) throws DataAccessException{
		try{
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
			selectQuery.addSelectColumn(new Column(null,"*"));
			// The tag join is optional because setTags reads only rows that the query itself
			// returned.
			if(includeTags){
				selectQuery.addJoin(new Join("APPLICATION_INFO","APPLICATION_TAGS",new String[]{"APP_ID"},new String[]{"APP_ID"},1));
			}
			selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appid,0));
			return pers.get(selectQuery);
		}
		catch(Exception e){
			throw new DataAccessException(e);
		}
	}

	/**
	 * Same lookup without tags. appid is a public-store id.
	 */
	public ApplicationInfo getAppInfo(Long appid) throws DataAccessException{
		return getAppInfo(appid, false);
	}

	/**
	 * appid must be a public-store id, because getAppInfoDO queries the public persistence and not
	 * the owner's.
	 */
	public ApplicationInfo getAppInfo(Long appid, boolean includeTags) throws DataAccessException{
		DataObject dobj = getAppInfoDO(appid, includeTags);
		Row row = dobj.getRow("APPLICATION_INFO");		
		ApplicationInfo appInfo = getAppInfo(row);
		setTags(row,dobj,appInfo);
		return appInfo;
	}

	/**
	 * Unlists an app. It sets GLOBALAPP false on the owner's rows with this canvas URL, then
	 * deletes the public copy's info, version, tag and rating rows. info is marked non-global only
	 * after all of this succeeds. Errors are only logged.
	 */
	public void removeFromGallery(Long ownerzuid, ApplicationInfo info){
		try {
			UpdateQuery up = new UpdateQueryImpl("APPLICATION_INFO");
			Criteria updCriteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), info.getCanvasurl(), 0);
			up.setCriteria(updCriteria);
			up.setUpdateColumn("GLOBALAPP", false);
			// External services and products also get STATUS 8 when unlisted. Other app types keep
			// their status.
			if(info.getType() == ApplicationInfo.EXTERNAL_SERVICES || info.getType() == ApplicationInfo.EXTERNAL_PRODUCTS) {
				up.setUpdateColumn("STATUS", 8);
			}
			Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
			pers.update(up);
			Row publicRow = getPublicAppRow(info.getCanvasurl());
			if(publicRow != null) {
				Long publicAppId = (Long)publicRow.get("APP_ID");
				Persistence pers_public = AppCreatorUtil.getPersistence("Public");
				// These deletes use the public copy's own APP_ID, found by canvas URL, which
				// differs from the owner's id.
				pers_public.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), publicAppId, 0));
				pers_public.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), publicAppId, 0));
			}
			info.setGlobal(false);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while removing app [CanvasUrl: "+info.getCanvasurl()+"] from gallery.", e);
		}
	}

	/**
	 * Returns the first public APPLICATION_INFO row whose columnName equals columnValue. Any
	 * error, such as an unknown column, gives null without logging.
	 */
	public Row getAppRow (String columnName, String columnValue) {
		Row row = null;
		try {
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			DataObject dataObject = pers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", columnName), columnValue, 0));
			row = dataObject.getRow("APPLICATION_INFO");
		} catch(Exception e)
		{

		}
		return row;
	}

    /**
     * Fetches urlStr and parses the body as UTF-8 XML with the DocumentBuilder from SecurityUtil.
     * It uses POST with params when method is "POST" in any case, and GET otherwise. A status of
     * 400 or more gives null instead of an exception.
     */
    private Document getDocument(String urlStr, String method, NVPair[] params, String context ) throws Exception {
        Document document=null;
        LOGGER.log(Level.FINEST, "URL "+urlStr+" params "+Arrays.toString(params));
        URL url= new URL(urlStr);
        HTTPConnection con=new HTTPConnection(url);
        // Without a caller context, a unique "DEFAULT <millis>" context is made, so this request
        // does not share connection context with others.
        if(context==null){
            context="DEFAULT "+System.currentTimeMillis();
        }
        con.setContext(context);
        // Sets no proxy, so the connection is made directly.
        con.setCurrentProxy(null,-1);
        HTTPResponse response=null;
        if(method!=null && method.equalsIgnoreCase("POST")){
            // Only url.getFile(), the path with its query string, is sent. The host and port come
            // from the HTTPConnection built from the URL.
            response=con.Post(url.getFile(),params);
        }
        else{
            response=con.Get(url.getFile());
        }
        LOGGER.log(Level.FINEST, "Response statuscode "+response.getStatusCode());
        // Client and server errors give null. getRecentDiscussions turns that into an exception.
        if( response.getStatusCode()>=400){
            return null;
        }else{
            DocumentBuilder db=SecurityUtil.getDocumentBuilder();
            org.xml.sax.InputSource inSource= new InputSource(new InputStreamReader(response.getInputStream(),"UTF-8"));
            document=db.parse(inSource);
        }
        return document;
    }

    /**
     * Finds the WebApplication by link name in the given owner's store and makes it public or
     * private through that owner's creator bean.
     */
    private void changeInternalAppAccess(boolean isPublic, String ownerzuidStr, String linkName) throws Exception {
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        Criteria criteria = new Criteria(new Column("WebApplication","LINK_NAME"), linkName, 0);
        // The application id is read from position 1 of the row, not by name. A link name with no
        // row makes getRow return null and this line throw.
        Long appID = (Long)pers.get("WebApplication", criteria).getRow("WebApplication").get(1);
        ZohoCreatorBean zcBean = AppCreatorUtil.getZohoCreatorBean(ownerzuidStr);
        if(isPublic) zcBean.makeApplicationPublic(appID, ownerzuidStr);
        else zcBean.makeApplicationPrivate(appID, ownerzuidStr);
    }

	/**
	 * Copies every page file of the owner's app into the user's file store. Matching
	 * APPLICATION_PAGES rows pointing at userAppId are added to the caller's dataObject without
	 * saving, so the caller saves them together with the new app row.
	 */
	private void cloneAppPages(DataObject dataObject,long ownerAppId,Object userAppId,Long ownerzuid,Long userZUID) throws Exception {

		FileStoreBean ownerFSB = (FileStoreBean) BeanUtil.lookup("FileStoreBean", ownerzuid+"");
		FileStoreBean userFSB = (FileStoreBean) BeanUtil.lookup("FileStoreBean", userZUID+"");

		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuid+"");
		SelectQuery pagesQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));//No I18N
		pagesQuery.addSelectColumn(new Column(null,"*"));
		pagesQuery.setCriteria(new Criteria(new Column("APPLICATION_PAGES","APP_ID"),ownerAppId,0));
		DataObject pagesDO = ownerPers.get(pagesQuery);

		Iterator<Row> itr = pagesDO.getRows("APPLICATION_PAGES");//No I18N

		String toFile = userZUID + "/";
		// The index rises with each page, so pages copied in the same millisecond still get
		// distinct paths. For user 77, page "index" gets "/77/<millis>_0.html", and "app.js" gets
		// "/77/<millis>_1" with no extension.
		int pageIndex = 0;
		while(itr.hasNext()) {
			Row pageRow = itr.next();
			String fromFile = (String) pageRow.get("FILEPATH");//No I18N
			String pageName = (String) pageRow.get("PAGE_NAME");//No I18N
			// The stored path is "/<userZUID>/<current millis>_<page index>", plus ".html" unless the page name
			// ends in ".js" or ".css".
			String toFilePath = "/" + toFile + System.currentTimeMillis() + "_" + (pageIndex++);
			if(!pageName.endsWith(".js") && !pageName.endsWith(".css")) {
				toFilePath += ".html";
			}
			// The stream is closed in finally even when storing fails, and the exception still
			// propagates.
			InputStream is = null;
			try {
				is = ownerFSB.getFileAsStream(ownerzuid,fromFile);
				userFSB.storeFile(userZUID, is, toFilePath);
			} finally {
				if(is != null) {
					is.close();
				}
			}

			// The new row keeps the page name and points at the copied file, not at the owner's
			// path.
			Row pagesRow = new Row("APPLICATION_PAGES");//No I18N
			pagesRow.set("APP_ID", userAppId);//No I18N
			pagesRow.set("PAGE_NAME", pageName);//No I18N
			pagesRow.set("FILEPATH", toFilePath);//No I18N
			dataObject.addRow(pagesRow);
		}
	}

	/**
	 * True when APPLICATION_USERS has a row for this app and this user. The persistence is chosen
	 * from the app id.
	 */
	public Boolean checkIsAppUser(Long loginUserId,long appId) throws Exception{
		Persistence pers = AppCreatorUtil.getPersistence(Long.valueOf(appId));
		SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_USERS"));//No I18N
		sq.addSelectColumn(new Column("APPLICATION_USERS","*"));//No I18N
		Criteria userCriteria = new Criteria(new Column("APPLICATION_USERS","APP_ID"),appId,0);//No I18N
		userCriteria = userCriteria.and(new Criteria(new Column("APPLICATION_USERS","USERNAME_ZUID"),loginUserId,0)); //No I18N
		sq.setCriteria(userCriteria);
		DataObject userDobj = pers.get(sq);
		Row userRow = userDobj.getRow("APPLICATION_USERS");//No I18N
		if(userRow != null){
			return true;
		}
		return false;
	}

	/**
	 * True when the owner's app with this callback URL has a version row with STATUS 0 and a
	 * DEMO_LINK_NAME that is not null. cloneAndCreateApp treats that as a republish.
	 */
	private boolean isDemoAvailable(String ownerzuidStr,String callbackUrl) throws Exception{
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		SelectQuery sq = new SelectQueryImpl(new Table("VERSION_INFO"));//No I18N
		sq.addSelectColumn(new Column("VERSION_INFO","*"));//No I18N
		sq.addJoin(new Join("VERSION_INFO","APPLICATION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, 2));//No I18N
		Criteria ownerVersioninfoCrit = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),callbackUrl,0);//No I18N
		// Comparator 1 against null excludes versions without a demo link.
		ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),null,1));//No I18N
		ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO","STATUS"),Integer.valueOf(0),0));//No I18N
		sq.setCriteria(ownerVersioninfoCrit);
		DataObject versionDobj = ownerPers.get(sq);
		if(versionDobj.size("VERSION_INFO")>0){//No I18N
			return Boolean.TRUE;
		}
		else{
			return Boolean.FALSE;
		}
	}

	/**
	 * Restores the backup zip as a new app in the owner's own account. The owner's
	 * APPLICATION_INFO row is then pointed at the restored link name. Its WebApplication is marked
	 * with the cloned private-publish status and given the original display name. info's callback
	 * URL is always replaced, with null when the restore returned null.
	 */
	private void cloneAppInOwnerWorkspace(ApplicationInfo info, String fileName) throws Exception {
		String storename = info.getOwnername();
		Long ownerzuid = info.getOwnerzuid();
		String ownerzuidStr = ownerzuid+"";
		String newAppName = info.getAppName();
		Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
		ApplicationBean appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuidStr);
		// The name is cut to 30 characters before the suffix. A 40-character name keeps its first
		// 30.
		if(newAppName.length() > 30){
			newAppName = newAppName.substring(0,30);
		}
		// The space and clock suffix keep the restored app's name apart from the original, e.g.
		// "Orders" becomes "Orders <millis>".
		newAppName += " "+System.currentTimeMillis();
		String appName = appBean.restoreApplication(null, ownerzuid, storename, ownerzuid, fileName, newAppName, info.isWithData());
		if(appName != null) {
			Criteria ownerAppinfoCrit = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),info.getCallbackUrl(),0);//No I18N
			DataObject ownerInfoDobj = ownerPers.get("APPLICATION_INFO",ownerAppinfoCrit);//No I18N
			Row ownerInfoRow = ownerInfoDobj.getRow("APPLICATION_INFO");//No I18N
			// From here the owner's marketplace record refers to the clone, not to the app it was
			// published from.
			ownerInfoRow.set("CALLBACK_URL",appName);//No I18N
			ownerInfoDobj.updateRow(ownerInfoRow);
			ownerPers.update(ownerInfoDobj);
			Criteria ownerWebappCrit = new Criteria(new Column("WebApplication","LINK_NAME"),appName,0);//No I18N
			DataObject ownerWebAppDobj = ownerPers.get("WebApplication",ownerWebappCrit);//No I18N
			Row ownerWebAppRow = ownerWebAppDobj.getRow("WebApplication");//No I18N
			// cloneAndCreateApp and hasUnPublishedApps look for this status, so the clone is
			// treated as part of the private publish and not as a separate app.
			ownerWebAppRow.set("STATUS",Integer.valueOf(DataModelConstants.WebApplicationStatus.PRIVATEPUBLISH_CLONED_APP.getIntValue()));//No I18N
			ownerWebAppRow.set("APPLICATION_NAME",info.getAppName());//No I18N
			ownerWebAppDobj.updateRow(ownerWebAppRow);
			ownerPers.update(ownerWebAppDobj);
		}
		// Done even when appName is null, so callers see the outcome of the restore in info.
		info.setCallbackUrl(appName);
	}

	/**
	 * Backs up the owner's app to "/<millis>.zip" and returns that path. When the backup reports
	 * both a database config id and a key, the owner's version row that has no demo link is read.
	 * Its VERSION_ID is then passed to AppScriptUtil along with them.
	 */
	protected String backupAppForAppCloning(Long ownerzuid,String callbackUrl,String storename,boolean withData) throws Exception {

		String ownerzuidstr= ownerzuid+"";
		ApplicationBean appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuidstr);
		String fileName = "/"+System.currentTimeMillis()+".zip";
		HashMap returnMap = appBean.backupApplication(ownerzuid,callbackUrl,storename,fileName,withData);
		// Both keys must be present. If either is missing, only the backup path is returned.
		if(returnMap.get("ZC_DBCONFIG_ID")!=null && returnMap.get("PRIVATE_KEY")!=null)
		{
			SelectQuery sq = new SelectQueryImpl(new Table("VERSION_INFO"));//No I18N
			sq.addSelectColumn(new Column("VERSION_INFO","*"));//No I18N
			sq.addJoin(new Join("VERSION_INFO","APPLICATION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, 2));//No I18N
			Criteria ownerVersioninfoCrit = new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),callbackUrl,0);//No I18N
			ownerVersioninfoCrit = ownerVersioninfoCrit.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),null,0));//No I18N
			sq.setCriteria(ownerVersioninfoCrit);
			Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidstr);
			DataObject versionDobj = ownerPers.get(sq);
			// Assumes such a version row exists. If none does, versionRow is null and the next
			// line throws.
			Row versionRow = versionDobj.getRow("VERSION_INFO");
			AppScriptUtil.updateReportsMappingTableinPublicDB((Long)returnMap.get("ZC_DBCONFIG_ID"),(String)returnMap.get("PRIVATE_KEY"),null,(Long)versionRow.get("VERSION_ID"),4);
		}
		return fileName;
	}

    /**
     * Handles three flows. A public publish backs up the owner's app and restores it into the demo
     * account. A private publish clones it into the owner's account, unless a demo already exists,
     * records the version and schedules an install task for each client. An install restores the
     * newest demo's data into the user's account, copies its pages and records the installation.
     * On failure during a publish, the app is removed from the gallery if no version has a demo
     * link, and the error is logged and rethrown.
     */
    public ApplicationInfo cloneAndCreateApp(ApplicationInfo info,String username,String ticket,boolean isPublish) throws Throwable
    {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] cloneAndCreateApp info - {0}",new Object[]{info});
        String ownername = info.getOwnername();
        Long ownerzuid = info.getOwnerzuid();
        String ownerzuidStr = ownerzuid+"";
        try
        {
            boolean withData = info.isWithData();
            boolean isPrivatePublish = info.isPrivatePublish();
            boolean isRePublish = false;
            Long userzuid = null;
            // username may be a numeric zuid or a screen name. Either way both userzuid and
            // username end up filled.
            try
            {
                userzuid = Long.parseLong(username);
                username = Util.getScreenName(userzuid); 
            }
            catch (NumberFormatException nfe)
            { 
                // A non-numeric value is taken as a screen name and resolved to a zuid.
                userzuid = Util.getZUID(username); 
            }
            String userzuidStr = userzuid+"";
            String newAppName = info.getAppName();
            String appName = "";
            String fileName = null;
            ApplicationBean appBean = null;
            DataObject versiondob = null;
            ApplicationInfo tmp = new ApplicationInfo();
            Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
            Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
            // A publish backs up the owner's current app. The zip path is stored below as the
            // version's DATA_PATH.
            if(isPublish)
            {
            		appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuidStr);
            		tmp.setGlobal(!isPrivatePublish);
            		tmp.setOwnername(ownername);
                fileName = backupAppForAppCloning(ownerzuid, info.getCallbackUrl(), ownername, withData);
                // An existing demo version in status 0 means a republish. For a private publish
                // that skips both the owner-side clone and the client install tasks.
                isRePublish = isDemoAvailable(ownerzuidStr, info.getCallbackUrl());
                if(isPrivatePublish && !isRePublish)
                {
                	cloneAppInOwnerWorkspace(info, fileName);
                }
            }
            else
            {
                // Installs use a different bean key, and take the backup path from the newest demo
                // version (-1 means any version).
                appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBeanForInstallApp",ownerzuidStr);
                tmp.setOwnername(username);
                versiondob =  getDemoAppInfoDobj(ownerzuid, info.getCallbackUrl(), -1, false);
                Row versionRow = versiondob.getRow("VERSION_INFO");
                fileName = (String) versionRow.get("DATA_PATH");
                Long ownerAppId = (Long)versionRow.get("APP_ID");
                DataObject appInstallDO = pers.get("APP_INSTALLATION_INFO",new Criteria(new Column("APP_INSTALLATION_INFO","OWNER_APP_ID"),ownerAppId,0));
				// If this user already has an installation of the owner's app, the version is
				// appended to the name. "Orders" at version 2.0 becomes "Orders 2.0", so the two
				// copies keep distinct names.
				if(appInstallDO.size("APP_INSTALLATION_INFO") > 0){
					Float version1 = (Float)versionRow.get("VERSION");
                    newAppName = info.getAppName()+" "+version1; 
				}  
                // A version saved without data forces a structure-only restore, and info records
                // that choice.
                if(!(Boolean) versionRow.get("HAS_DATA"))
                {
                  withData = false;
                  info.setWithData(withData); 
                }
            }
             Row row = null;
             DataObject webAppDO = null;
             Row webAppRow = null;
             boolean isOrg = info.getIsOrg();
            // Public publish and install both restore a new app into the user's account. Private
            // publish skips this block, so row and webAppRow stay null and appName stays as first
            // set.
            if ( (isPublish && !isPrivatePublish) || (!isPublish) )
            {
            		appName = appBean.restoreApplication(null,ownerzuid,ownername,userzuid,fileName,newAppName,withData,isOrg);
                tmp.setInternal(true);
                tmp.setCreatorAppName(appName);         
                tmp.setCallbackUrl(appName);
	            tmp.setZml(info.getZml());
	            tmp.setCategory(info.getCategory());
	            tmp.setIsAdded(true);
	            tmp.setAboutPage(info.getAboutPage());
                DataObject dataObject = (DataObject)DataAccess.constructDataObject();
                row = getAppInfo(tmp);
                dataObject.addRow(row);
                webAppDO = pers.get("WebApplication",new Criteria(new Column("WebApplication","LINK_NAME"),appName,0));
                webAppRow = webAppDO.getRow("WebApplication");
                // The display name is read from position 2 of the WebApplication row, and position
                // 1 feeds the canvas URL below.
                row.set("APP_NAME", (String)webAppRow.get(2));                                  
                // The canvas URL is "<userzuid>_<value at position 1>", cut to 50 characters. Any
                // characters past the 50th are dropped, so a long zuid and long value are
                // truncated together.
                String canvasUrl = userzuid+"_"+webAppRow.get(1);
                if (canvasUrl.length()>50)
                {
                    canvasUrl = canvasUrl.substring(0,50);
                }
                row.set("CANVAS_URL",canvasUrl);
                tmp.setCanvasurl(canvasUrl);
                tmp.setAppName((String)row.get("APP_NAME"));
                tmp.setWebAppId((Long)webAppRow.get("APPLICATION_ID") );
                if(!isPublish)
                {
                     // Pages are copied only for installs, and into the same dataObject, so the
                     // app row and its page rows are saved in one update.
                     cloneAppPages(dataObject,info.getAppId(),row.get("APP_ID"),ownerzuid,userzuid);
                }
                // Saves the new app row built from tmp, and for installs its copied pages.
                pers.update(dataObject);
            }          
            // Publish branch. It records the demo on the owner's version and, for a first private
            // publish, installs the app for each client.
            if ( isPublish )
            {
                	String demoAccName = username;
                    Long demoAccZuid = userzuid;
                    // A private publish records no demo account, only the link name and data path.
                    if(isPrivatePublish)
                    {
                    	demoAccZuid = null;
                    	demoAccName = null;
                    }
                    // The version is matched exactly by info's version number, and its demo link,
                    // account and data path are overwritten.
                    DataObject versionDobjForPublish = updateVersionInfo(info.getAppId(), info.getVersion(), appName,ownerzuidStr,demoAccZuid,demoAccName,fileName);
                    // Only a first private publish schedules installs. A republish only updates
                    // the version row.
                    if(isPrivatePublish && !isRePublish)
                    {
                        Row versionRow = versionDobjForPublish.getRow("VERSION_INFO");
                        SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_USERS"));
                        sql.addSelectColumn(new Column("APPLICATION_USERS","*"));
                        sql.setCriteria(new Criteria(new Column("APPLICATION_USERS","VERSION_ID"),(Long)versionRow.get("VERSION_ID"),0));
                        DataObject myUserDobj = ownerPers.get(sql);
                        Iterator myClientRowsItr = myUserDobj.getRows("APPLICATION_USERS");
                        LOGGER.log(Level.SEVERE,"[Marketplace DEBUG]username - {0}",new Object[]{username});
                        while(myClientRowsItr.hasNext())
                        {
                	      		long taskId = -1;
                	      		Row myClientRow = (Row) myClientRowsItr.next();
				       	// Each APPLICATION_USERS client of this version is mapped through info to
				       	// its original user id, and that user's ApplicationBean schedules the
				       	// install.
				       	Long userZuid = info.getOrigUserId((Long)myClientRow.get("USERNAME_ZUID"));
                		// info is shared across the loop, so each client's id overwrites the
                		// previous one before its task is scheduled.
                		info.setIsOrg(userZuid+"");
                	      		ApplicationBean application = (ApplicationBean) BeanUtil.lookup("ApplicationBean",userZuid+"");
                	      		taskId = application.scheduleInstallAppTask(info, withData, userZuid, ticket);
                	      		// A task id of -1 aborts the whole call, which runs the failure
                	      		// handling below.
                	      		if(taskId == -1){
                	      			throw new RuntimeException("Task ID cannot be -1. Problem while scheduling the installApp task.");
                	      		}
                    	    }
            	 }
            }
            else
            {
            		// Install branch. The new app's APP_ID and the demo version are written as an
            		// installation in the user's store and, for another user's app, in the owner's
            		// store as well.
            		Long appId = (Long)row.get("APP_ID");
            		Float version1 = (Float)versiondob.getRow("VERSION_INFO").get("VERSION");
            		appInstallInfo(info.getAppId(),appId,info.getCallbackUrl(),appName,ownerzuid,ownername,userzuid,username,version1);
            }
		String userEmailId = null;
            if ( isPublish )
            {
                if(!isPrivatePublish)
                {
                    // A public publish makes the restored demo app public and turns off the
                    // secured-connection flag for it by name.
                    changeInternalAppAccess(true, userzuidStr, appName);
	      	    AppCreatorUtil.setSecuredConnection((String)row.get("APP_NAME"),false);
	       }
            }
            else
            {
                  try
                  {
        	    // Only installs that carry a domain set the default sign-in and rebrand. A failure
        	    // here is logged and the install still succeeds.
        	    if(info.getGAppDomain()!=null)
                  {
			ApiDao apiDao = ApiDao.getInstance();
        	      apiDao.setGAppAsDefaultSignIn(userzuid,(Long)webAppRow.get(1), info.getGAppDomain());
			apiDao.rebrandAsExternalService(userzuid);
                  }
			   }
                  catch(Exception e)
                  {
			LOGGER.log(Level.SEVERE,"Problem while updating the app with GApp domain in ["+username+"]. InstallApp detail : ["+ info.getOwnerzuid()+"] - ["+ info.getCallbackUrl()+"]",e);
                  }
            }
            String insallappsucmsgmail = AppCreatorUtil.getMessage(com.adventnet.appcreator.util.GeneralUtil.getLocale(userzuidStr),"zc.app.publish.insallappsucmsgmail",new String[]{username,appName,info.getAppName()});
            try
            {
                // Installs notify both the owner and the user. A failure to send either message is
                // logged and does not fail the call.
                if(!isPublish)
                {
                    String message = username + " has added your " + info.getAppName() + " application";
                    com.adventnet.zoho.platform.util.Util.addMessage(ticket,null,ownername,message,message);
                    String installsuccessmsg=AppCreatorUtil.getMessage(com.adventnet.appcreator.util.GeneralUtil.getLocale(userzuidStr),"zc.app.publish.installmsg",new String[]{info.getAppName()});
                    com.adventnet.zoho.platform.util.Util.addMessage(ticket,null,username,installsuccessmsg,installsuccessmsg);
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception occured while sending message: ",e);
            }
           // Returns tmp, which describes the new app, not the info passed in. For a private
           // publish it carries little more than the owner name and the global flag.
           return tmp;
        }
        catch (Throwable e)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            LOGGER.log(Level.SEVERE,"Exception",e);
            LOGGER.log(Level.SEVERE,"Error in cloneAndCreateApp ",e);
            String publishErrorMessage = null;
            String publishErrorTrace = null;
            // Cleanup runs only for a publish. If the owner's app still has no version with a demo
            // link, it is taken out of the gallery.
            if (isPublish)
            {
                try{
                    Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
                    SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
                    sq.addSelectColumn(new Column(null,"*"));
                    Join join1 = new Join("APPLICATION_INFO","VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},2);
                    
                    // For a private publish the query also joins APPLICATION_USERS.
                    if(info.isPrivatePublish()){
                        sq.addJoin(new Join("APPLICATION_INFO","APPLICATION_USERS",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
                    }
                    
                    sq.addJoin(join1);
                    Criteria cri = new Criteria(new Column("VERSION_INFO","APP_ID"),new Long(info.getAppId()),0);
                    cri = cri.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),null,1));
                    sq.setCriteria(cri);
                    DataObject dobj = pers.get(sq);
                    Row versionRow = dobj.getRow("VERSION_INFO");
                    // No version with a demo link means the publish left nothing usable, so the
                    // listing is removed.
                    if (versionRow == null)
                    {
                        removeFromGallery(info.getOwnerzuid(), info);
                    }
                }
                catch(Exception ex){
                    StringWriter sw1 = new StringWriter() ;
                    PrintWriter pw1 = new PrintWriter(sw1);
                    publishErrorMessage = ex.getMessage();
                    ex.printStackTrace(pw1);
                    publishErrorTrace = sw1.toString();
                    LOGGER.log(Level.SEVERE,"Error in changing the globalapp status of an app while publish process fail ",ex);
                }
            }
            try
            {
	            	// The report notes whether this is a development setup and names the host
	            	// setup, to place the failure.
	            	boolean isLocalServer = PropertiesUtil.StaticResource.getIsDevSetup();
                String message = "Problem while cloning application\n";
                message = message + "\nIs Local Server : "+ isLocalServer;
                message = message + "\nCreator Host : "+ com.adventnet.appcreator.util.DataModelConstants.ZC_SETUPNAME;
	        	  message = message + "\n\nApplication Details:\n";
	        	  message = message + "\nAppName : "+ info.getAppName() ;
	              message = message + "\nAppLinkName : "+ info.getCallbackUrl() ;
	              message = message + "\nFrom Account : "+ ownername;
	              message = message + "\nTo Account : "+ username;
                // Details of a cleanup failure are added to the same logged report.
                if(publishErrorMessage != null && publishErrorTrace != null){
                    message = message + "\n\nPublish Error Message : "+ publishErrorMessage;
                    message = message + "\n\nPublish Error StackTrace : \n\n"+ publishErrorTrace;
                }
                LOGGER.log(Level.SEVERE, CreatorExceptionTag.APP_CLONE_ISSUE.toString() + " :: " +"[Clone App] Problem while cloning application " + message, e);
            }
            catch(Exception se)
            {
                LOGGER.log(Level.SEVERE,"Error in cloneAndCreateApp sendMail error : ",se);
            }
            // The original throwable is rethrown after logging, so callers still see the first
            // failure.
            throw e;
        }
    }

    /**
     * Returns the field itself, not a copy. A change made through the result affects every later
     * lookup.
     */
    public Map getCategories()
    {
        return categories;
    }

    public Map getServiceCategories()
    {
        return this.serviceCategories;
    }

    /**
     * Looks in application categories first, then in service categories. It returns null when the
     * id is in neither.
     */
    public String getCategory(long catID)
    {
        String catName = categories.get(new Long(catID));
	 if (catName == null)
	 {
	 	catName = serviceCategories.get(new Long(catID));
	 }
        return catName;
    }

    /**
     * An unknown name gives null from the map, not -1.
     */
    public Long getCategoryID(String category)
    {
        if (null != catNameVsCatID)
        {
            return catNameVsCatID.get(category);
        }
        else
        {
            return new Long(-1);
        }
    }

    /**
     * Reads at most the first five <item> entries of an RSS feed fetched by POST. Each becomes a
     * Properties with title, link, description and author. It throws when the fetch returns null.
     */
    public ArrayList getRecentDiscussions() throws Exception
    {
        ArrayList recentDiscussions = new ArrayList();
        String docUrl = "http://discussions"+PropertiesUtil.ZCProperties.getCreatorDomain()+"/ForumRss.do?fId=2266000000010972&forumGroupId=2266000000002001";
        Document document = getDocument(docUrl, "POST", null, "RECENT_DISCUSSIONS"+System.currentTimeMillis());
        if (document == null)
        {
            throw new RuntimeException("Problem while fetching the recent discussions ");
        }
        NodeList items = document.getElementsByTagName("item");
        // min(5, number of items), so a shorter feed is read in full.
        int length = (items.getLength()>5) ? 5 : items.getLength();
        for (int i=0;i<length;i++)
        {
            Node item = items.item(i);
            NodeList childs = item.getChildNodes();
            String title = null, link = null, desc = null, author = null;
            for (int j=0;j<childs.getLength();j++)
            {
                Node child = childs.item(j);
                if (child.getNodeName().equalsIgnoreCase("title"))
                {
                    title = child.getFirstChild().getTextContent();
                }
                else if (child.getNodeName().equalsIgnoreCase("link"))
                {
                    link = child.getFirstChild().getTextContent();
                }
                else if (child.getNodeName().equalsIgnoreCase("description"))
                {
                    desc = child.getFirstChild().getTextContent();
                    // Replaces every markup tag with a space, so "<b>Hi</b> there" becomes " Hi
                    // there".
                    desc = desc.replaceAll("<[^>]*>", " ");
                    // Cut to 150 characters, and "..." is appended whether or not anything was
                    // cut.
                    if (desc.length()>150){desc = desc.substring(0, 150);}
                    desc = desc+"...";
                }
                else if (child.getNodeName().equalsIgnoreCase("dc:creator") || child.getNodeName().equalsIgnoreCase("author"))
                {
                    author = child.getFirstChild().getTextContent();
                }
            }
            // setProperty rejects null values, so every item must have all four children. A
            // missing one makes this throw.
            Properties props = new Properties();
            props.setProperty("title", title);
            props.setProperty("link", link);
            props.setProperty("description", desc);
            props.setProperty("author", author);
            recentDiscussions.add(props);
        }
        return recentDiscussions;
    }

    /**
     * Returns the ten owners with the most listed apps (GLOBALAPP true and STATUS 1), counted per
     * OWNER_ZUID in descending order. The query runs directly on a RelationalAPI connection. The
     * DataSet and connection are closed in finally, and errors while closing are ignored. Every
     * entry reports isOnline "false".
     */
    public ArrayList<Properties> getTopDevelopers() throws Exception
    {
        ArrayList<Properties> developers = new ArrayList<Properties>();
        Connection con = null;
        DataSet ds = null;
        try
        {
        	Column countColumn = new Column("APPLICATION_INFO","OWNER_ZUID").count();
        	SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        	sql.addSelectColumn(new Column("APPLICATION_INFO","OWNERNAME"));
        	sql.addSelectColumn(new Column("APPLICATION_INFO","OWNER_ZUID"));
        	sql.addSelectColumn(countColumn);
        	// Sorting by the count makes Range(0,10) keep the ten owners with the most apps.
        	sql.addSortColumn(new SortColumn(countColumn,false));
        	sql.setRange(new Range(0,10));
        	List<Column> groupByColumns = new ArrayList<Column>();
        	groupByColumns.add(new Column("APPLICATION_INFO","OWNER_ZUID"));
        	GroupByClause gbc = new GroupByClause(groupByColumns);
        	sql.setGroupByClause(gbc);
        	Criteria criteria = new Criteria(new Column("APPLICATION_INFO","STATUS"),Integer.valueOf(1),0);
    	    // Both filters apply, so unlisted apps and apps in any other status are not counted.
    	    criteria = new Criteria(new Column("APPLICATION_INFO","GLOBALAPP"),true,0).and(criteria);
            sql.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            String ulist = "";
            while (ds.next())
            {
                String ownerName = (String)ds.getValue(1);
                Long ownerzuid = (Long)ds.getValue(2);
                // Columns are read by position in select order: name, zuid, count.
                Integer appsCount = (Integer)ds.getValue(3);
                Properties props = new Properties();
                props.setProperty("name", ownerName);
                props.setProperty("zuid", ownerzuid.toString());
                props.setProperty("count", appsCount.toString());
                props.setProperty("isOnline", "false");
                ulist += ownerName + ",";
                developers.add(props);
            }
        }
        finally
        {
			// Closing errors are swallowed, so they never hide the result or an earlier exception.
			try
            {
                if(ds != null)
                {
                    ds.close();
                    ds = null;
                }
                if(con != null)
                {
                    con.close();
                    con = null;
                }
            }
            catch(Exception e)
            {
            }
        }    	
        return developers;
    }

    /**
     * Picks the 30 most used tags, ties broken alphabetically, then returns them in alphabetical
     * order. Each tag gets a font size from 11 to 23 scaled by its count. Resources are closed in
     * finally as in getTopDevelopers.
     */
    public ArrayList<Properties> getPopularTags() throws Exception
    {
        ArrayList<Properties> tags = new ArrayList<Properties>();
        Connection con = null;
        DataSet ds = null;
        try
        {
            // find the min and max
            int min = -1;
            int max = -1;
            Column countColumn = new Column("APPLICATION_TAGS","TAG").count();
            // The count is aliased as APP_ID so that the outer query over the derived table can
            // select it under that column name.
            countColumn.setColumnAlias("APP_ID");
            SelectQuery subsql = new SelectQueryImpl(new Table("APPLICATION_TAGS"));
            subsql.addSelectColumn(new Column("APPLICATION_TAGS","TAG"));
            subsql.addSelectColumn(countColumn);
            subsql.addSortColumn(new SortColumn(countColumn,false));
            subsql.addSortColumn(new SortColumn(new Column("APPLICATION_TAGS","TAG"),true));
            subsql.setRange(new Range(0,30));
        	List<Column> groupByColumns = new ArrayList<Column>();
        	groupByColumns.add(new Column("APPLICATION_TAGS","TAG"));
        	GroupByClause gbc = new GroupByClause(groupByColumns);
        	subsql.setGroupByClause(gbc);
            // The outer query reads the 30 rows of the subquery and only changes their order to
            // TAG ascending.
            SelectQuery sql = new SelectQueryImpl(new DerivedTable("APPLICATION_TAGS",subsql));
            sql.addSelectColumn(new Column("APPLICATION_TAGS","TAG"));
            sql.addSelectColumn(new Column("APPLICATION_TAGS","APP_ID"));
            sql.addSortColumn(new SortColumn(new Column("APPLICATION_TAGS","TAG"),true));            
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            while (ds.next())
            {
                String tag = (String) ds.getValue(1);
                // The count arrives under the APP_ID alias and is parsed from a String.
                Integer count = Integer.parseInt((String) ds.getValue(2));
                // The first row sets both bounds. Later rows widen whichever bound they pass.
                if (min == -1)
                {
                    min = count;
                    max = count;
                }
                else if (count<min)
                {
                    min = count;
                }
                else if (count>max)
                {
                    max = count;
                }
                Properties props = new Properties();
                props.setProperty("tag", tag);
                props.setProperty("count", count.toString());
                tags.add(props);
            }
            // calculate relative font size
            int diff = max - min;
            for (int i=0;i<tags.size();i++)
            {
                Properties props = tags.get(i);
                int count = Integer.parseInt(props.getProperty("count"));
                // Linear scale from 11 at min to 23 at max. With min 2, max 14 and count 8 the
                // size is 11 + 12*6/12 = 17. When all counts are equal, every tag gets 11, which
                // also avoids dividing by zero.
                int size = (diff == 0) ? 11 : 11 + (12*(count-min)/(diff));
                props.setProperty("fontsize", String.valueOf(size));
            }
        }
        finally
        {
	        	try
            {
                if(ds != null)
                {
                    ds.close();
                    ds = null;
                }
                if(con != null)
                {
                    con.close();
                    con = null;
                }
            }
            catch(Exception e)
            {
            }
        }
        return tags;
    }

    /**
     * Accepts a numeric zuid or a screen name. A value that is not a number is resolved to a zuid
     * before the delete.
     */
    public void delete(String ownerzuid,String callbackUrl) throws DataAccessException
    {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] delete");
        try
        {
            delete(new Long(ownerzuid),callbackUrl);
        }
        catch (NumberFormatException nfe)
        {
            delete(Long.valueOf(Util.getZUID(ownerzuid)),callbackUrl);
        }
    }

  /**
   * Deletes the non-global app with this callback URL from the default persistence, with its tags,
   * pages, users and installation row, in one update. If it was an installed copy, the matching
   * installation row in the original owner's store is deleted too. The owner's public
   * INSTALL_COUNT is then recomputed from the owner's count.
   */
  public void delete(Long ownerzuid, String callbackUrl) throws DataAccessException
    {
    try
    {
      // Only non-global apps match, so a listed app is never deleted by this method.
      Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, 0);
      appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0));
      SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
      selectquery.addSelectColumn(new Column(null, "*"));
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APPLICATION_PAGES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
      // The installation is joined by USER_APP_ID, so only the row describing this app as an
      // installed copy is found.
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, 1));
      selectquery.addJoin(new  Join("APPLICATION_INFO", "APPLICATION_USERS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
      
      selectquery.setCriteria(appInfoCriteria);

      DataObject appInfoDO = AppCreatorUtil.getPersistence().get(selectquery);
      Row infoRow = appInfoDO.getRow("APPLICATION_INFO");
      if (infoRow != null)
        {
        // Child rows linked to the info row are marked for deletion in the DataObject before the
        // info row itself.
        appInfoDO.deleteRows("APPLICATION_TAGS", infoRow);
        appInfoDO.deleteRows("APPLICATION_PAGES", infoRow);
        appInfoDO.deleteRows("APPLICATION_USERS", infoRow);
        Row installRow = appInfoDO.getRow("APP_INSTALLATION_INFO", infoRow);
        if (installRow != null) {
          appInfoDO.deleteRow(installRow);
        }
        appInfoDO.deleteRow(infoRow);
        AppCreatorUtil.getPersistence().update(appInfoDO);
        if (installRow != null) {
          // The original owner's zuid and app id come from the installation row read before the
          // delete.
          Long origAppOwnerZuid = (Long)installRow.get("SHARED_BY_ZUID");
          String origAppOwnerZuidStr = origAppOwnerZuid+"";
          Long origAppId = (Long)installRow.get("OWNER_APP_ID");
          Criteria installAppCriteria = new Criteria(new Column("APP_INSTALLATION_INFO", "USER_APP_ID"), infoRow.get("APP_ID"), 0);
          installAppCriteria = installAppCriteria.and(new Criteria(new Column("APP_INSTALLATION_INFO", "SHARED_TO_ZUID"), ownerzuid, 0));
          AppCreatorUtil.getPersistence(origAppOwnerZuidStr).delete(installAppCriteria);
          ApplicationInfo origInfo = getAppInfoFromDB(origAppOwnerZuid, origAppId);
          LOGGER.log(java.util.logging.Level.SEVERE,"[Marketplace DEBUG]origAppOwnerZuidStr - {0}", new Object[]{origAppOwnerZuidStr});
          ApplicationBean ownerBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean", origAppOwnerZuidStr);
          if (origInfo != null)
            {
            origInfo.setCount(ownerBean.getAppInstallationCount(origAppId).intValue() - 1);
            
            // The owner's canvas URL finds the public copy whose INSTALL_COUNT is rewritten.
            DataObject pubDobj = getPublicAppDO(origInfo.getCanvasurl());
            Row pubRow = pubDobj.getRow("APPLICATION_INFO");
            if (pubRow != null)
              {
              pubRow.set("INSTALL_COUNT", origInfo.getCount());
              pubDobj.updateRow(pubRow);
              AppCreatorUtil.getPersistence("Public").update(pubDobj);
              }
            }
          }  
        } 
    }
    catch (DataAccessException e)
    {
      // DataAccessException passes through unchanged. Anything else is wrapped below.
      throw e;
    }
    catch (Exception ns)
    {
      throw new DataAccessException(ns);
    }
  
  }

  /**
   * Maps PAGE_ID to PAGE_NAME for the owner's app with this callback URL. It returns null, not an
   * empty map, when the app has no pages.
   */
  public HashMap getPages(String ownerName, String callbackUrl) throws Exception
  {
    HashMap pages = null;
    Persistence pers = AppCreatorUtil.getPersistence(ownerName);
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
    selectQuery.addSelectColumn(new Column(null, "*"));
    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_PAGES",
            new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
    selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0));
    DataObject dobj = pers.get(selectQuery);
    // Pages are counted first, so an app without pages gives null instead of an empty map.
    if (dobj.size("APPLICATION_PAGES") > 0)
    {
      pages = new HashMap();
      Iterator<Row> iterator = dobj.getRows("APPLICATION_PAGES");
      while (iterator.hasNext())
      {
        Row row = iterator.next();
        pages.put(row.get("PAGE_ID"), row.get("PAGE_NAME"));
      }
    }
    return pages;
  }

  private String getString(java.io.InputStream is) throws java.io.IOException
  {
    return Util.getString(is);
  }

  /**
   * Runs only for apps without pages. It fetches the app's tab names from the host and generates
   * one HTML page per non-blank tab, the first stored as "index". It then copies the server's
   * creator.js and creator.css as app.js and app.css, and sets ZML to "Z" in the default and
   * public stores. An app that already has pages is left unchanged.
   */
  public void customize(ApplicationInfo info, String ticket) throws Exception
  {
    HashMap pages = getPages(info.getOwnername(), info.getCallbackUrl());
    // null from getPages means no pages yet. Any existing page skips the whole generation.
    if (pages == null)
    {
        
      NVPair[] nvpairs = new NVPair[4];
      nvpairs[0] = new NVPair("applink", info.getCallbackUrl());
      nvpairs[1] = new NVPair("apikey", Util.APIKEY);
      nvpairs[2] = new NVPair("ticket", ticket);
      nvpairs[3] = new NVPair("sharedBy", info.getOwnername());
      
      String tabUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/getTabs.jsp";
      String tabsString = getString(Util.getContent(tabUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
      // One tab name per line, split on the platform line separator.
      String[] tabs = tabsString.split(System.getProperty("line.separator"));
      String indexPage = "index";
      boolean firstTab = true;

      for (int i = 0; i < tabs.length; i++)
      {
      String tabName = tabs[i];
      // Blank lines are skipped, and they do not use up the index name.
      if (tabName.trim().length() > 0) {
        String pageUrl = System.getProperty("CREATOR_HOST", "http://localhost") + "/platform/srcgen/generateJSONPage.jsp?tabname=" + tabName + "&zsurl=" + info.getCanvasurl();
                
        String pageContent = getString(Util.getContent(pageUrl, "POST", nvpairs, String.valueOf(System.currentTimeMillis())));
        // Only the first generated page is renamed "index". Later tabs keep their own names.
        if (firstTab) {
        tabName = indexPage;
        firstTab = false;
        }
        createPage(info, tabName, pageContent);
      }
      }
      
      info.getAppName();
      // Both files are read from the server's install directory under server.home.
      String jsUrl = System.getProperty("server.home") + "/webapps/zohocreator/platform/js/creator.js";
      String cssUrl = System.getProperty("server.home") + "/webapps/zohocreator/platform/images/creator.css";

      java.io.FileInputStream jsis = null;
      java.io.FileInputStream cssis = null;
      try
      {
      jsis = new java.io.FileInputStream(new java.io.File(jsUrl));
      String jsContent = getString(jsis);
      cssis = new java.io.FileInputStream(new java.io.File(cssUrl));
      String cssContent = getString(cssis);
      
      String jsFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.js";
      String cssFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/app.css";
      
      createNewPage(info, "app.js", jsFilePath, jsContent);
      createNewPage(info, "app.css", cssFilePath, cssContent);
      }
      finally
      {
      if (jsis != null) {
        jsis.close();
      }
      if (cssis != null)
        cssis.close();
      }

      // The same ZML change goes to the default store here and to the public store below, both
      // matched by callback URL.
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
   * Creates the app row with ZML "Z" and one page named after the callback URL at
   * "/<owner>/<canvas>/<callback>.html". Both rows are saved in one update, then a placeholder
   * HTML body is written at that path. Returns the new APP_ID read from the row.
   */
  public long createPageApp(ApplicationInfo info) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();
    DataObject dobj = DataAccess.constructDataObject();
    Row row = getAppInfo(info);
    row.set("ZML", "Z");
    dobj.addRow(row);

    String pageName = info.getCallbackUrl();
    String pageFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + ".html";
    Row page = new Row("APPLICATION_PAGES");
    // APP_ID is read from the unsaved row, so the page is linked to the app before either is
    // saved.
    page.set("APP_ID", row.get("APP_ID"));
    page.set("PAGE_NAME", pageName);
    page.set("FILEPATH", pageFilePath);
    dobj.addRow(page);
    pers.update(dobj);
    String defaultPageContent = "<b>My Index Page</b>";
    // The file is written after the rows are saved. A failed write leaves a page row without its
    // file.
    createPageInFileStore(info.getOwnerzuid(), pageFilePath, defaultPageContent);
    return (Long)row.get("APP_ID");
  }

  /**
   * Writes string content at filePath in the zuid's file store. This bean lookup passes no key.
   */
  public void createPageInFileStore(Long ownerzuid, String filePath, String pageContent) throws Exception
  {
    FileStoreBean fsb = (FileStoreBean)BeanUtil.lookup("FileStoreBean");
    fsb.storeFile(ownerzuid, pageContent, filePath);
  }

  /**
   * Finds a free file path for the page and creates it with createNewPage. The loop keeps adding a
   * number to the page name until no APPLICATION_PAGES row has that FILEPATH.
   */
  public void createPage(ApplicationInfo info, String pageName, String pageContent) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();
    // This first path has no leading "/", while the numbered paths in the loop do.
    String pageFilePath = info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + ".html";
        
    DataObject pageDO = pers.get("APPLICATION_PAGES", new Criteria(new Column("APPLICATION_PAGES", "FILEPATH"), pageFilePath, 0));
    int suffix = 1;
    while (pageDO.size("APPLICATION_PAGES") > 0)
    {
      // While a page already exists at this path, the next free number is appended to the name.
      // With one existing "Orders" page the new path ends in "Orders2.html".
      suffix++;
      pageFilePath = "/" + info.getOwnername() + "/" + info.getCanvasurl() + "/" + pageName + suffix + ".html";
      pageDO = pers.get("APPLICATION_PAGES", new Criteria(new Column("APPLICATION_PAGES", "FILEPATH"), pageFilePath, 0));
    }
    createNewPage(info, pageName, pageFilePath, pageContent);
  }

  /**
   * Adds one page row for info's app to the default store, then writes the content to
   * pageFilePath. Nothing here checks whether a row already uses that path.
   */
  public void createNewPage(ApplicationInfo info, String pageName, String pageFilePath, String pageContent) throws Exception
  {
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

  public String getPageContent(String canvasUrl, String pageName) throws Exception
  {
    return "";
  }

  /**
   * Pages joined with their app, filtered by canvas URL and, when given, by page name, from the
   * owner's store. A null pageName returns every page of the app.
   */
  public DataObject getAppInfoFromPage(String canvasUrl, String pageName, String ownername) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence(ownername);  
    
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
    selectQuery.addSelectColumn(new Column(null, "*"));
    selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", 
                               new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
    Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
    if (pageName != null)
    {
      criteria = criteria.and(new Criteria(new Column("APPLICATION_PAGES", "PAGE_NAME"), pageName, 0));
    }
    selectQuery.setCriteria(criteria);
    return pers.get(selectQuery);
  }

  /**
   * Same join, selected by PAGE_ID from the default store.
   */
  public DataObject getAppInfoFromPage(Long pageId) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();
    SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
    selectQuery.addSelectColumn(new Column(null, "*"));
    selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", 
                               new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
    selectQuery.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
    return pers.get(selectQuery);
  }

  /**
   * Renames a page. If it was the app's index page, the app's CALLBACK_URL is renamed with it.
   * createPageApp names the first page after the callback URL. Both rows are saved in one update.
   */
  public void renamePage(Long pageId, String pageName) throws Exception
  {
    DataObject dobj = getAppInfoFromPage(pageId);
    Row appRow = dobj.getRow("APPLICATION_INFO");
    Row pageRow = dobj.getRow("APPLICATION_PAGES");
    String indexPage = (String)appRow.get("CALLBACK_URL");
    String oldPageName = (String)pageRow.get("PAGE_NAME");
    // The page whose name equals CALLBACK_URL counts as the index, so renaming it keeps the two
    // equal.
    if (oldPageName.equals(indexPage))
    {
      appRow.set("CALLBACK_URL", pageName);
      dobj.updateRow(appRow);
    }
    pageRow.set("PAGE_NAME", pageName);
    dobj.updateRow(pageRow);
    Persistence pers = AppCreatorUtil.getPersistence();
    pers.update(dobj);
  }

  /**
   * Sets any single column on the page, matching PAGE_ID against the String id as given.
   */
  public void updatePage(String pageId, String columnName, Object value) throws Exception
  {
    UpdateQuery up = new UpdateQueryImpl("APPLICATION_PAGES");
    up.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
    up.setUpdateColumn(columnName, value);
    Persistence pers = AppCreatorUtil.getPersistence();
    pers.update(up);
  }

  /**
   * A null pageName returns all pages of the app from the default store.
   */
  public DataObject getPageInfo(long appId, String pageName) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence();  
    Criteria criteria = new Criteria(new Column("APPLICATION_PAGES", "APP_ID"), appId, 0);
    if (pageName != null)
    {
      criteria = criteria.and(new Criteria(new Column("APPLICATION_PAGES", "PAGE_NAME"), pageName, 0));
    }
    return pers.get("APPLICATION_PAGES", criteria);
  }

  /**
   * Adds a review dated now to the owner's store. Each call adds a new row, even for a reviewer
   * who reviewed before.
   */
  public void addReview(long appid, Long ownerzuid, String reviewer, long reviewerZUID, String reviewtitle, String reviewcomment) throws Exception
  {
    Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
    DataObject dobj = DataAccess.constructDataObject();
    Row row = new Row("APPLICATION_REVIEWS");
    row.set("APP_ID", Long.valueOf(appid));
    row.set("REVIEWER", reviewer);
    row.set("REVIEWER_ZUID", Long.valueOf(reviewerZUID));
    row.set("TITLE", reviewtitle);
    row.set("COMMENT", reviewcomment);
    row.set("DATE", System.currentTimeMillis());
    dobj.addRow(row);
    pers.update(dobj);
  }

  /**
   * Returns the app's reviews newest first as maps with reviewer, title, comment and date.
   */
  public ArrayList<HashMap> getReviews(Long ownerzuid, long appid) throws Exception
  {
    ArrayList<HashMap> reviews = new ArrayList();

    Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
    Criteria criteria = new Criteria(new Column("APPLICATION_REVIEWS", "APP_ID"), Long.valueOf(appid), 0);
    
    SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_REVIEWS"));
    sql.addSelectColumn(new Column("APPLICATION_REVIEWS", "*"));
    sql.setCriteria(criteria);
    sql.addSortColumn(new SortColumn(new Column("APPLICATION_REVIEWS", "DATE"), false));
    DataObject dobj = pers.get(sql);

    Iterator<Row> iter = dobj.getRows("APPLICATION_REVIEWS");
        
    while (iter.hasNext())
    {
      Row row1 = iter.next();
      // Columns are read by position 3 to 6, so this depends on the table's column order staying
      // as it is.
      String reviewer = (String)row1.get(3);
      String reviewtitle = (String)row1.get(4);
      String reviewcomment = (String)row1.get(5);
      Long date = (Long)row1.get(6);
      HashMap props = new HashMap();
      props.put("reviewer", reviewer);
      props.put("reviewtitle", reviewtitle);
      props.put("reviewcomment", reviewcomment);
      // DATE holds the millis written by addReview and is turned into a Date here.
      props.put("date", new Date(date));
      reviews.add(props);
    }
    return reviews;
  }

  /**
   * Fills props with the developer's profile from DEVELOPER_INFO. props must already hold "zuid"
   * as a Long. A missing row leaves nulls and false flags. Country and a "developersince" date
   * come from the user record only when asked for or when no registration time is stored. Failures
   * in that lookup are only logged. Chat and online flags are always false.
   */
  public void setProfile(HashMap props, boolean needMoreInfo) throws Exception
  {
    Long zuid = (Long)props.get("zuid");
    Long spaceID = zuid;
    Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(zuid);
    // The default workspace's store wins over the zuid's own when one exists, matching
    // makeDeveloper.
    spaceID = defaultWorkspace != null ? defaultWorkspace : spaceID;
    Persistence per = AppCreatorUtil.getPersistence(spaceID+"");
    DataObject dobj = per.get("DEVELOPER_INFO", new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), zuid, 0));
    Row developerRow = dobj.getRow("DEVELOPER_INFO");
    String aboutMe=null;
    String wikiUrl=null;
    boolean isEmailVisible=false;
    boolean isDeveloper=false;
    String websiteUrl=null;
    String companyName=null;
    String emailId=null;
    String phoneNo=null;
    
    Long registeredTime=null;
    if (developerRow != null)
    {
      aboutMe = (String)developerRow.get("ABOUT_ME");
      wikiUrl = (String)developerRow.get("WIKI_URL");
      websiteUrl = (String)developerRow.get("WEBSITE_URL");
      // These casts unbox, so a null IS_EMAIL_VISIBLE or ISDEVELOPER in an existing row throws.
      isEmailVisible = (Boolean)developerRow.get("IS_EMAIL_VISIBLE");
      isDeveloper = (Boolean)developerRow.get("ISDEVELOPER");
      emailId = (String)developerRow.get("EMAILID");
      companyName = (String)developerRow.get("COMPANY_NAME");
      phoneNo = (String)developerRow.get("PHONE_NO");
      registeredTime = (Long)developerRow.get("REGISTERED_TIME");
    }
    
    props.put("aboutme", aboutMe);
    props.put("isEmailVisible",isEmailVisible);
    props.put("isDeveloper",isDeveloper);
    props.put("wikiUrl", wikiUrl);
    props.put("websiteUrl", websiteUrl);
    props.put("emailId", emailId);
    props.put("companyName", companyName);
    props.put("phoneNo", phoneNo);
    try{
      // Either flag triggers the lookup of the user record.
      if (needMoreInfo || registeredTime==null){
        IAMProxy.getInstance();
        CreatorUser user=CreatorUser.getUserByZuid(zuid);
        if (user!=null){
           if (user.getCountry()!=null){
             props.put("country",user.getCountry());
           }
           // developersince is set only from the user record. A REGISTERED_TIME stored in
           // DEVELOPER_INFO is not put into props.
           if (registeredTime==null){
             registeredTime=user.getRegisteredTime();
             props.put("developersince",new Date(registeredTime));  
           }
        }
      }
    } catch (Exception e){
       LOGGER.log(java.util.logging.Level.SEVERE,"Error", e);
    }

    props.put("isChatEnabled", false);
    props.put("isOnline", "false");
  
  }

	/**
	 * Returns listed public apps (GLOBALAPP true, STATUS 1) that share at least one tag with
	 * appId, leaving out appId itself. Errors are logged and give what was collected so far,
	 * usually an empty list.
	 */
	public List getSimilarApplications(Long appId) {
		ArrayList<ApplicationInfo> similarApplications = new ArrayList<ApplicationInfo>();
		try {
			Persistence pers = AppCreatorUtil.getPersistence("Public");
			Table origTags = new Table("APPLICATION_TAGS","ORIG_TAGS");
			Table matchingTags = new Table("APPLICATION_TAGS","MATCHING_TAGS");
			Table appInfo = new Table("APPLICATION_INFO","APP_INFO");
			
			SelectQuery selectQuery = new SelectQueryImpl(origTags);
			selectQuery.addSelectColumn(new Column("APP_INFO","*")); 
			// Self-join on TAG: ORIG_TAGS holds the given app's tags and MATCHING_TAGS holds other
			// apps with the same tag.
			selectQuery.addJoin(new Join(origTags,matchingTags, new String[]{"TAG"},new String[]{"TAG"},2));
			selectQuery.addJoin(new Join(matchingTags,appInfo, new String[]{"APP_ID"},new String[]{"APP_ID"},2));
			Criteria criteria = new Criteria(new Column("ORIG_TAGS","APP_ID"),appId,0);
			// Comparator 1 removes the app's own tags from the matches.
			criteria = criteria.and(new Criteria(new Column("MATCHING_TAGS","APP_ID"),appId,1));
			criteria = criteria.and(new Criteria(new Column("APP_INFO","GLOBALAPP"),Boolean.TRUE,0));
			criteria = criteria.and(new Criteria(new Column("APP_INFO","STATUS"),1,0));
			selectQuery.setCriteria(criteria);
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("APP_INFO");
			while(iter.hasNext()) {
				Row row = iter.next();
				ApplicationInfo info = getAppInfo(row);
				similarApplications.add(info);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return similarApplications;
	}

	/**
	 * No search, category or owner filter. Results are sorted by install count.
	 */
	public ArrayList<ApplicationInfo> getPopularApps(int type, int startIndex, int limit)
	{
		return getPopularApps(null, -1L, null, type, startIndex, limit, false);
	}

	/**
	 * Uses getAppsCriteria for the filters and sorts by AVG_RATING or INSTALL_COUNT, both
	 * descending.
	 */
	public ArrayList<ApplicationInfo> getPopularApps(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit, boolean sortByRating)
	{
		Criteria criteria = getAppsCriteria(searchString, categoryID, ownername, type);
		SortColumn sortCol = sortByRating ? new SortColumn(new Column("APPLICATION_INFO","AVG_RATING"), false) : new SortColumn(new Column("APPLICATION_INFO","INSTALL_COUNT"), false);
		// Tags are joined only when searching, because only the search criteria refer to
		// APPLICATION_TAGS.TAG.
		return getApps(criteria, type, startIndex, limit, sortCol, (searchString != null && searchString.length() > 0));
	}

	/**
	 * Newest first by CREATEDTIME, with null criteria. No STATUS filter is added here, unlike the
	 * search and popular listings.
	 */
	public ArrayList<ApplicationInfo> getRecentApps(int type, int startIndex, int limit)
	{
		return getApps(null, type, startIndex, limit, new SortColumn(new Column("APPLICATION_INFO","CREATEDTIME"), false));
	}

	/**
	 * Counts distinct APP_IDs matching the same criteria as the listing methods, through the
	 * public ApplicationBean. Errors give 0.
	 */
	public int getAppCount(String searchString, long categoryID, Object ownername, int type)
	{
		try
		{
			Criteria criteria = getAppsCriteria(searchString, categoryID, ownername, type);
			SelectQuery selectQuery = getAppsQuery(criteria, null, (searchString != null && searchString.length() > 0));
			// Counting distinct ids keeps an app with several matching tags from being counted
			// once per tag.
			selectQuery.addSelectColumn(new Column("APPLICATION_INFO","APP_ID").distinct().count());
			ApplicationBean appBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean", "Public");
			return appBean.getCount(selectQuery);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Problem while getting apps count", e);
			return 0;
		}
	}

	/**
	 * Same filters as getPopularApps with no sort, so the order is whatever the store returns.
	 */
	public ArrayList<ApplicationInfo> searchApp(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit)
	{
		Criteria criteria = getAppsCriteria(searchString, categoryID, ownername, type);
		return getApps(criteria, type, startIndex, limit, null, (searchString != null && searchString.length() > 0));
	}

	/**
	 * Combines optional filters with AND: a text search over several columns, a category unless
	 * -1, an owner, and a type unless -1. STATUS 1 is always added. A search for "crm" in category
	 * 5 becomes (name, about page, tag, link or owner matches "crm") AND CATEGORY_ID 5 AND STATUS
	 * 1.
	 */
	private Criteria getAppsCriteria(String searchString, long categoryID, Object ownername, int type)
	{
		Criteria criteria = null;
		if(searchString!=null && searchString.length()>0)
		{
			criteria = new Criteria(new Column("APPLICATION_INFO","APP_NAME"),searchString,12, false);
			criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO","ABOUTPAGE"),searchString,12, false));
			criteria = criteria.or(new Criteria(new Column("APPLICATION_TAGS","TAG"),searchString,0, false));
			criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),searchString,0, false));
			// Owner name is searched only when no owner filter is given.
			if(ownername == null) {
				criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO","OWNERNAME"),searchString,0, false));
			}
		}
		// -1 means any category.
		if(categoryID != -1L)
		{
			Criteria catCriteria = new Criteria(new Column("APPLICATION_INFO","CATEGORY_ID"),Long.valueOf(categoryID),0);
			if(criteria == null) {
				criteria = catCriteria;
			}
			else {
				criteria = criteria.and(catCriteria);
			}
		}
		if(ownername != null)
		{
			Criteria ownerCriteria = null;
			// A Long is matched against OWNER_ZUID, any other object against OWNERNAME.
			if(ownername instanceof Long) {
				ownerCriteria = new Criteria(new Column("APPLICATION_INFO","OWNER_ZUID"),ownername,0);
			}
			else {
				ownerCriteria = new Criteria(new Column("APPLICATION_INFO","OWNERNAME"),ownername,0, false);
			}
			if(criteria == null) {
				criteria = ownerCriteria;
			}
			else {
				criteria = criteria.and(ownerCriteria);
			}
		}
		if(type != -1)
		{
			Criteria typeCriteria = null;
			// 1000 selects both type 1 and type 2 applications
			if(type == ApplicationInfo.PRODUCTS) {
				typeCriteria = new Criteria(new Column("APPLICATION_INFO","TYPE"),Integer.valueOf(1),0);
				typeCriteria = typeCriteria.or(new Criteria(new Column("APPLICATION_INFO","TYPE"),Integer.valueOf(2),0));
			}
			else {
				typeCriteria = new Criteria(new Column("APPLICATION_INFO","TYPE"),Integer.valueOf(type),0);
			}
			if(criteria == null) {
				criteria = typeCriteria;
			}
			else {
				criteria = criteria.and(typeCriteria);
			}
		}
		// Always applied, so even a call with no filters lists only STATUS 1 apps.
		Criteria pubCriteria = new Criteria(new Column("APPLICATION_INFO","STATUS"),Integer.valueOf(1),0);
		if(criteria == null) {
			criteria = pubCriteria;
		}
		else {
			criteria = criteria.and(pubCriteria);
		}
		return criteria;
	}

	/**
	 * Builds the base query on APPLICATION_INFO with optional criteria, sort and tag join. No
	 * select columns are added here; callers add what they need.
	 */
	private SelectQuery getAppsQuery(Criteria criteria, SortColumn sortColumn, boolean includeTags)
	{
		SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
		if (criteria != null)
		{
			selectQuery.setCriteria(criteria);
		}
		if (sortColumn != null)
		{
			selectQuery.addSortColumn(sortColumn);
		}
		if (includeTags)
		{
			selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"),new Table("APPLICATION_TAGS"), new String[] {"APP_ID"}, new String[] {"APP_ID"}, 1));
		}
		// The VERSION_INFO join is always added, so getApps can read licence type and price from
		// the version row.
		selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("VERSION_INFO"),	new String[]{"APP_ID"},  new String[]{"APP_ID"}, 2));
		return selectQuery;
	}

	public ArrayList<ApplicationInfo>  getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn )
	{
		return getApps(criteria, type, startIndex, limit, sortColumn, false);
	}

	/**
	 * Lists public apps from the cached read-only public store, each with licence type, price,
	 * install count and average rating. Errors are logged and give the list built so far.
	 */
	public ArrayList<ApplicationInfo>  getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn, boolean includeTags )
	{
		ArrayList<ApplicationInfo> applications = new ArrayList<ApplicationInfo>();
		try
		{
			// The cached read-only public persistence is used for all queries here.
			ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer("Public");
			Criteria pkListCriteria = null;
			SelectQuery selectQuery = getAppsQuery(criteria, sortColumn, false);
			// Callers pass a zero-based index and the Range gets one more, so 0 becomes 1.
			startIndex = startIndex+1;
			// Joining tags could repeat an app once per tag and throw off paging. So a page of
			// APP_IDs is fetched first, grouped by APP_ID, and the full rows are then loaded for
			// just those ids.
			if(includeTags) {
				// Fetch the matching primary keys first, then load the rows for them
				SelectQuery pkQuery = (SelectQuery) selectQuery.clone();
				pkQuery.addJoin(new Join(new Table("APPLICATION_INFO"),new Table("APPLICATION_TAGS"),
						new String[]{"APP_ID"},new String[]{"APP_ID"},1));
				Column pkCol = new Column("APPLICATION_INFO", "APP_ID");
				pkQuery.addSelectColumn(pkCol);
				pkQuery.setRange(new Range(startIndex, limit));
				List<Column> gbCols = new ArrayList<Column>(1);
				gbCols.add(pkCol);
				GroupByClause gbc = new GroupByClause(gbCols);
				pkQuery.setGroupByClause(gbc);
				DataObject pkDobj = pers.get(pkQuery);
				Iterator<Row> pkIter = pkDobj.getRows("APPLICATION_INFO");
				// An empty page returns at once, without running the second query.
				if(pkDobj.size("APPLICATION_INFO") <= 0) {
					return applications;
				}
				long pkArr[] = new long[pkDobj.size("APPLICATION_INFO")];
				int i = 0;
				while(pkIter.hasNext()) {
					pkArr[i] = (Long) pkIter.next().get("APP_ID");
					i++;
				}
				// Replaces the original criteria, which the ids already satisfy. No range is
				// needed because the ids make up exactly one page.
				selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO","APP_ID"), pkArr, 8));
			}
			else {
				// Without tags the page is applied directly to the main query.
				selectQuery.setRange(new Range(startIndex,limit));
			}
			selectQuery.addSelectColumn(new Column("APPLICATION_INFO","*")); 
			selectQuery.addSelectColumn(new Column("VERSION_INFO","*"));
			DataObject dobj = pers.get(selectQuery);
			Iterator<Row> iter = dobj.getRows("APPLICATION_INFO");
			while(iter.hasNext()) {
				Row row = iter.next();
				ApplicationInfo info = getAppInfo(row);
				applications.add(info);
				// The version row linked to this app row. When there are several, only the one
				// getRow returns is used.
				Row versionRow = dobj.getRow("VERSION_INFO", row);
				if(versionRow!=null) {
					info.setLicenseType((Integer)versionRow.get("LICENSE_TYPE"));
					info.setPrice((String)versionRow.get("PRICE"));
				}		
				// Install count and rating are read from columns stored on the public row, not
				// computed here.
				info.setCount((Integer)row.get("INSTALL_COUNT"));
				info.setRating((Float)row.get("AVG_RATING"));	
			}

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while searching apps : ", e);
		}	
		return applications;
	}

	/**
	 * Replaces a user's rating of an app. Earlier ratings by ratedBy are deleted for appId in the
	 * owner's store and for pubAppId in the public store, then a new row is added to each. Errors
	 * while deleting are only logged, but errors while adding propagate.
	 */
	public void setRating(int rating, String ratedBy, long ratedUserZUID, Long ownerzuid, Long appId, Long pubAppId) throws Exception {
		Persistence ownerPer = AppCreatorUtil.getPersistence(ownerzuid+"");
		Persistence publicPer = AppCreatorUtil.getPersistence("Public");
		try {
			Criteria criteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), appId, 0);
			criteria = criteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
			// The owner's store and the public store use different app ids for the same app, so
			// each delete uses its own.
			ownerPer.delete(criteria);
			Criteria pubCriteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubAppId, 0);
			pubCriteria = pubCriteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
			publicPer.delete(pubCriteria);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while removing the rating ", e);
		}

		// update ownerPer
		DataObject ownerDobj = DataAccess.constructDataObject();
		// The same rating is written twice, once under each store's app id.
		Row row = new Row("APPLICATION_RATINGS");
		row.set("APP_ID", appId);
		row.set("RATED_BY", ratedBy);
		row.set("RATED_USER_ID", ratedUserZUID);
		row.set("RATING", rating);
		ownerDobj.addRow(row);
		ownerPer.add(ownerDobj);
		//update publicper
		DataObject publicDobj = DataAccess.constructDataObject();
		Row pubRow = new Row("APPLICATION_RATINGS");
		pubRow.set("APP_ID", pubAppId);
		pubRow.set("RATED_BY", ratedBy);
		pubRow.set("RATED_USER_ID", ratedUserZUID);
		pubRow.set("RATING", rating);
		publicDobj.addRow(pubRow);
		publicPer.add(publicDobj);
	}

	/**
	 * Maps OWNER_APP_ID (Long) to its number of installations (Integer), using a plain JDBC
	 * statement on the RelationalAPI connection. The result set, statement and connection are
	 * closed in finally, and errors while closing are ignored.
	 */
	public Hashtable fetchAppInstallationCount() throws Exception 
	{
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection con = null;
		java.sql.Statement statement = null;
		ResultSet rs=null;
		try{
			con = relapi.getConnection();
			statement = con.createStatement();
			// The SQL is fixed, with no parameters, and groups every installation row in the
			// database the connection points at.
			String sq="select OWNER_APP_ID,count(INSTALL_ID) from APP_INSTALLATION_INFO group by(OWNER_APP_ID)";
			rs=statement.executeQuery(sq);	
			Hashtable installCountHash = new Hashtable();
			while(rs.next())
			{
				installCountHash.put(rs.getLong(1), rs.getInt(2));
			}
			return installCountHash;
		}finally{
			try{
				if(rs!=null)
					rs.close();

				if(statement!=null)
					statement.close();

				if(con!= null)
					con.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Maps APP_ID (Long) to its average RATING (Float) over all rating rows, closing resources as
	 * in fetchAppInstallationCount.
	 */
	public Hashtable fetchRating() throws Exception 
	{
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection con = null;
		java.sql.Statement statement = null;
		ResultSet rs = null;
		try{
			con = relapi.getConnection();
			statement = con.createStatement();
			String sq=" select APP_ID,AVG(RATING) from APPLICATION_RATINGS group by(APP_ID)";
			rs=statement.executeQuery(sq);	
			Hashtable ratingHash = new Hashtable();
			while(rs.next())
			{
				ratingHash.put(rs.getLong(1), rs.getFloat(2));
			}
			return ratingHash;
		}finally{
			try{
				if(rs!=null)
					rs.close();

				if(statement!=null)
					statement.close();

				if(con!= null)
					con.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Average rating of one app, through a prepared statement with the id bound as a parameter. It
	 * returns 0 when the app has no ratings, since the GROUP BY then yields no row.
	 */
	public float getRating(Long appId) throws Exception
	{
		float rating = 0;
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		java.sql.Statement statement = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try{
			conn = relapi.getConnection();
			statement = conn.createStatement();
			String sq = "select AVG(APPLICATION_RATINGS.RATING) from APPLICATION_RATINGS AS APPLICATION_RATINGS where APPLICATION_RATINGS.APP_ID=? group by APPLICATION_RATINGS.APP_ID";
			pstmt = conn.prepareStatement(sq);
			pstmt.setLong(1, appId);
			rs = pstmt.executeQuery();
			// The group-by on one APP_ID gives at most one row, so this loop sets the value at
			// most once.
			while(rs.next())
			{
				rating = rs.getFloat(1);
			}
			return rating;
		}finally{
			try{
				if(rs!=null)
					rs.close();
				if(statement!=null)
					statement.close();
				if(pstmt!=null)
					pstmt.close();
				if(conn!= null)
					conn.close();
			}catch(Exception e){}
		}
	}

	//Method to save to the installation info to both owner and user
	protected void appInstallInfo(long ownerAppId, long usersAppId, String ownerLinkName, String userLinkName, Long ownerZUID, String ownerName, Long userZUID, String userName, float version ) throws Exception
	{
		// Writes one installation row to the user's store. When the user installs someone else's
		// app, an identical row also goes to the owner's store, so both sides can list the
		// installation.
		Persistence pers = AppCreatorUtil.getPersistence(userZUID+"");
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

		//If user is not adding his own app, insert into owner info as well
		if(!(userZUID.equals(ownerZUID)))
		{
			// The owner's copy holds the same ids, version and sharing names as the user's row.
			Persistence pers1 = AppCreatorUtil.getPersistence(ownerZUID+"");
			dobj =DataAccess.constructDataObject();				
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
	 * Sets the demo link, the data path and, when given, the demo account on the owner's version
	 * row for exactly this version, then returns the saved DataObject. If no row matches, getRow
	 * returns null and the next set throws.
	 */
	private DataObject updateVersionInfo(Long appId, Float version, String demolinkname, String ownerzuidStr, Long demoAccountZuid, String demoAccountName, String dataPath) throws Exception
	{
		Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
		Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0);
		// Between version and version selects exactly that version, since both bounds are equal.
		criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
		SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
		sql.addSelectColumn(new Column("VERSION_INFO", "*"));
		sql.setCriteria(criteria);
		DataObject dobj = pers.get(sql);
		Row row = dobj.getRow("VERSION_INFO");
		row.set("DEMO_LINK_NAME", demolinkname);
		if(demoAccountZuid != null){
			row.set("DEMO_ACCOUNT_NAME", demoAccountName);
			row.set("DEMO_ACCOUNT_ID", demoAccountZuid);
		}
		row.set("DATA_PATH", dataPath);
		dobj.updateRow(row);
		pers.update(dobj);

		return dobj;
	}

    /*
     * Fetches the app info DO joined with its version rows for the given callback url, newest version first.
     * A non-private app only yields versions with status 0 and a demo link; a private app yields versions with status 3.
     */
    protected DataObject getDemoAppInfoDobj(Long ownerzuid, String callbackUrl, float version, boolean isPrivateApp) throws Exception {
        // Reads through the owner's cached read-only persistence.
        ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuid + "");

        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
        selectquery.addSelectColumn(new Column("VERSION_INFO", "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));

        Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
        // -1 means any version. The VERSION sort below then puts the newest first.
        if(version != -1) {
            // between the same bounds, i.e. exactly this version
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
        }
        // Public demos need a demo link and status 0. Private apps use status 3 with no demo-link
        // condition.
        if(!isPrivateApp) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(0), 0));
        }
        else {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(3), 0));
        }
        selectquery.setCriteria(criteria);
        selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));//NO I18N

        return pers.get(selectquery);
    }

    /*
     * Gets the app info for the latest demo version of the app with the given callback url,
     * with the demo link name as callback url and the demo account name as owner name.
     */
    public ApplicationInfo getDemoAppInfo(Long ownerzuid, String callbackUrl, float version) throws Exception {      
        DataObject dobj = getDemoAppInfoDobj(ownerzuid, callbackUrl, version, false);
        
        Row appRow = dobj.getRow("APPLICATION_INFO");
        if(appRow == null) {
            return null;
        }
        ApplicationInfo info = getAppInfo(appRow);
        
        // The newest matching version, because the query sorts by VERSION descending.
        Row row = dobj.getRow("VERSION_INFO");
        String demoLinkName = (String) row.get("DEMO_LINK_NAME");
        String demoAccountName = (String) row.get("DEMO_ACCOUNT_NAME");
        info.setCallbackUrl(demoLinkName);
        info.setOwnername(demoAccountName);
        return info;
    }

    /**
     * Counts the installations of the app through getCount on a RelationalAPI connection.
     */
    public Integer getAppInstallationCount(long appId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        sql.addSelectColumn(new Column("APP_INSTALLATION_INFO", "INSTALL_ID").count());
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), appId, 0);
        sql.setCriteria(criteria);

        return getCount(sql);
    }

    /**
     * Runs a query whose first column is a count and returns it as Integer, or 0 when no row comes
     * back. The DataSet and connection are closed in finally, and errors while closing are
     * ignored.
     */
    public Integer getCount(SelectQuery sql) throws Exception {
        Integer count = 0;
        Connection con = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            // Only the first row is read. The query is expected to return a single aggregate row.
            if (ds.next()) {
                count = (Integer)ds.getValue(1);
            }
        } 
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
            }
        }
        return count;
    }

    /**
     * Finds the public copy by canvas URL, the value shared by it and the owner's row.
     */
    public DataObject getPublicAppDO(String canvasUrl) throws Exception {
        Persistence pubPers = AppCreatorUtil.getPersistence("Public");
        return pubPers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO","CANVAS_URL"), canvasUrl, 0));
    }

    /**
     * Returns null when the app has no public copy.
     */
    public Row getPublicAppRow(String canvasUrl) throws Exception {
        return getPublicAppDO(canvasUrl).getRow("APPLICATION_INFO");
    }

    public ApplicationInfo getPublicAppInfo(String canvasUrl) throws Exception {
        return getAppInfo(getPublicAppRow(canvasUrl));
    }

    // The actual row is the app row in the owner's scope, found through the public row
    public Row getActualAppRow(String canvasUrl) throws Exception {
        Row prow = getPublicAppRow(canvasUrl);
        return getActualAppRow(prow);
    }

    /**
     * Uses the public row's OWNER_ZUID to pick the owner's store, then finds the row there with
     * the same canvas URL. It returns null when prow is null or the owner has no such row.
     */
    public Row getActualAppRow(Row prow) throws Exception {
        Row appRow = null;
        if (prow != null) {
            String ownerzuidStr = (Long) prow.get("OWNER_ZUID") + "";
            String canvasUrl = (String) prow.get("CANVAS_URL");
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            DataObject dobj = pers.get("APPLICATION_INFO", criteria);
            appRow = dobj.getRow("APPLICATION_INFO");
        }
        return appRow;
    }

    // The actual row is the app row in the owner's scope, found through the public row
    public Long getActualAppId(String canvasUrl) throws Exception {
        Row appRow = getActualAppRow(canvasUrl);
        if (appRow == null) {
            return null;
        }
        return (Long)appRow.get("APP_ID");
    }

    /**
     * Looks up the owner's own row by canvas URL, without going through the public store.
     */
    public Row getAppRowUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
        DataObject dobj = pers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0));
        return dobj.getRow("APPLICATION_INFO");
    }

    public Long getAppIdUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        Row appRow = getAppRowUsingCanvasUrl(ownerzuid, canvasUrl);
        if (appRow == null) {
            return null;
        }
        return (Long)appRow.get("APP_ID");
    }

    /**
     * Sets licence type and price from the app's latest version in the default store. info is left
     * unchanged when the app has no version row.
     */
    public void setVersionInfoFromDB(ApplicationInfo info) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria crit = new Criteria(new Column("VERSION_INFO", "APP_ID"), info.getAppId(), 0);
        sql.setCriteria(crit);
        sql.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), Boolean.FALSE));
        // Sorting by VERSION descending with Range(0, 1) keeps only the newest version.
        sql.setRange(new Range(0, 1));

        Persistence pers = AppCreatorUtil.getPersistence();
        DataObject dobj = pers.get(sql);
        Row versionRow = dobj.getRow("VERSION_INFO");
        if (versionRow != null) {
            info.setLicenseType((Integer)versionRow.get("LICENSE_TYPE"));
            info.setPrice((String)versionRow.get("PRICE"));
        }
    }

    /*
     * Gets the application information for the corresponding canvas url, looked up through the public scope.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl){
            return getAppInfoFromDB(canvasUrl, false);
    }

    /*
     * Gets the application information for the corresponding canvas url, looked up through the public scope.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl, boolean fillAllInfos){
            return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

    /*
     * Gets the application information for the corresponding canvas url, looked up through the public scope.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType){
        // Creator apps are passed on to the owner-scope lookup by callback URL. Other types are
        // read by canvas URL from the owner's cached store, with optional joins. A missing public
        // row, any error, or no owner row gives null.
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] canvasUrl: {0} version: {1} includeInfoProps: {2} includeInfoProps:{3} includeTags: {4} includeRatings: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[] {canvasUrl, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType});
        try {
            Row pubRow = getPublicAppRow(canvasUrl);
            if(pubRow == null) {
                LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] App not exists for (canvasUrl) : " + canvasUrl);
                return null;
            }
            String ownerzuidStr = (Long) pubRow.get("OWNER_ZUID") + "";

            // TYPE is unboxed. A null value throws here, and the catch below turns that into null.
            int type = (Integer) pubRow.get("TYPE");//NO I18N
            if(type == ApplicationInfo.CREATOR_APPS){
                String callbackurl = (String) pubRow.get("CALLBACK_URL");
                return getAppInfoFromDB(ownerzuidStr, callbackurl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
            }
            else{
                SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));//NO I18N
                selectQuery.addSelectColumn(new Column(null, "*"));
                if(includeInfoProps){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
                }
                if(includeTags){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
                }
                if(includeLicenseType){
                    // With a version given, a different join type is used and the version criteria
                    // below restrict the rows. Without one, versions are sorted newest first so
                    // that the latest is read.
                    int joinType = 1;
                    if(version != null) {
                        joinType = 2;
                    }
                    else {
                        selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                    }
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, joinType));
                }
                Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
                if(version != null) {
                    criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
                }
                selectQuery.setCriteria(criteria);
                // The owner's store is found through the public row's OWNER_ZUID.
                ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
                DataObject dobj = pers.get(selectQuery);
                Row row = dobj.getRow("APPLICATION_INFO");//NO I18N
                if(row == null) {
                    return null;
                }
                LOGGER.log(Level.SEVERE, "[Marketplace DEBUG]ownerzuidStr - {0}", new Object[] {ownerzuidStr});
                ApplicationInfo info = getAppInfo(row);
                setTags(row, dobj,info);

                // The owner's bean supplies the rating when it is asked for.
                ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean",ownerzuidStr);
                if(includeRatings){
                    info.setRating(ownerBean.getRating(info.getAppId()));
                }
                if(includeLicenseType){
                    Row versionInfoRow = dobj.getRow("VERSION_INFO");
                    if(versionInfoRow != null){
                        info.setLicenseType((Integer)versionInfoRow.get("LICENSE_TYPE"));
                        info.setVersion((Float)versionInfoRow.get("VERSION"));
                        info.setWithData((Boolean)versionInfoRow.get("HAS_DATA"));
                        info.setWithSource((Boolean)versionInfoRow.get("WITH_SOURCE"));
                        info.setPrice((String)versionInfoRow.get("PRICE"));            
                        Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                        if(eperiod != null){
                            info.setEvaluationPeriod((Integer) eperiod);
                        }
                    }
                }
                return info;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app details from user scope (canvasUrl) : " + canvasUrl , e);
        }
        return null;
    }

    /**
     * A null owner is passed on as null, not as the text "null".
     */
    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception {
        return getAppInfoFromDB(ownerzuid == null ? null : ownerzuid + "", callbackurl);
    }

    protected ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, false);
    }

    /**
     * Looks up by app id with no optional data.
     */
    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId) throws Exception {
        return getAppInfoFromDB(ownerzuid, appId, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid == null ? null : ownerzuid + "", callbackurl, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, null, fillAllInfos, fillAllInfos, fillAllInfos,fillAllInfos,fillAllInfos, null);
    }

    /**
     * Looks up by app id with no version filter. One flag turns every optional part on or off.
     */
    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, null, appId, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos,fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Float version, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, version, fillAllInfos, fillAllInfos, fillAllInfos,fillAllInfos,fillAllInfos, null);
    }

    /* Either one of the callbackurl or appId Should be passed.
     */
    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) throws Exception{
        return getAppInfoFromDB(ownerzuid == null ? null : ownerzuid + "", callbackurl, appId, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);

    }

    /**
     * Either one of the callbackurl or appId Should be passed.
     */
    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType, Integer status) throws Exception {
        // Reads one app from the owner's cached store, by callback URL or, when that is null, by
        // APP_ID. Status 2 is excluded unless a status is given; then only status 2 is returned,
        // whatever value was passed. Install count and rating come from the owner's
        // ApplicationBean. Any error is logged and gives null.
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ownerzuid: {0} callbackurl: {1} appId: {2} version:{3} includeInfoProps: {4} includeTags: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[] {ownerzuid, callbackurl, appId, version, includeInfoProps, includeTags,includeInstallsCount, includeLicenseType});
        try {
            
            SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));//NO I18N
            selectQuery.addSelectColumn(new Column(null, "*"));
            // Properties are also joined for licence type, because the without-source option below
            // is read from them.
            if(includeLicenseType || includeInfoProps){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
            }
            if(includeTags){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
            }
            if(includeLicenseType){
                int joinType = 1;
                if(version != null) {
                    joinType = 2;
                }
                else {
                    selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                }
                selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, joinType));
            }
            Criteria criteria = null;
            // The callback URL takes priority. appId is used only when the URL is null.
            if(callbackurl != null) {
                criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackurl, 0);
            }
            else {
                criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0);
            }
            // Any non-null status selects status 2. The value itself is not used.
            if(status != null) {
                // only apps with status 2
                criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),Integer.valueOf(2), 0));
            }
            else{
                // all apps except those with status 2
                criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),Integer.valueOf(2), 1));//NO I18N
            }
            if(version != null) {
                criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
            }
            selectQuery.setCriteria(criteria);
            
            // The owner's cached read-only persistence is used for the main query.
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuid);
            DataObject dobj = pers.get(selectQuery);
            Row row = dobj.getRow("APPLICATION_INFO");
            if(row == null) {
                return null;
            }
            ApplicationInfo info = getAppInfo(row);
            setTags(row, dobj,info);

            ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean",ownerzuid);
            if(includeInstallsCount){
                info.setCount(ownerBean.getAppInstallationCount(info.getAppId()));
            }
            if(includeRatings){
                info.setRating(ownerBean.getRating(info.getAppId()));
            }
            if(includeLicenseType){
                Row versionInfoRow = dobj.getRow("VERSION_INFO");
                if(versionInfoRow != null){
                    info.setLicenseType((Integer)versionInfoRow.get("LICENSE_TYPE"));
                    info.setVersion((Float)versionInfoRow.get("VERSION"));
                    info.setWithData((Boolean)versionInfoRow.get("HAS_DATA"));
                    info.setWithSource((Boolean)versionInfoRow.get("WITH_SOURCE"));
                    info.setPrice((String)versionInfoRow.get("PRICE"));
                    Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                    if(eperiod != null){
                        info.setEvaluationPeriod((Integer) eperiod);
                    }
                    
                    // For an app without source, a WITHOUT_SOURCE_OPTION property equal to "1"
                    // sets hideScriptOnly. Any other value leaves it unset.
                    if(!info.isWithSource()){
                        Row propsRow = dobj.getRow("APPLICATION_INFO_PROPERTIES",new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION",0));
                        if(propsRow != null && String.valueOf(1).equals(propsRow.get("PROP_VALUE"))){
                            info.setHideScriptOnly(true);
                        }
                    }
                }
            }
            return info;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app info from user scope (ownerzuid) : " + ownerzuid + " (callbackUrl) : " + callbackurl + " (appId) " + appId, e);
            return null;
        }
    }

    /**
     * Builds a minimal ApplicationInfo from a WebApplication row. It sets id, name, description,
     * creation time in millis, link name as callback URL, internal true and ZML "I".
     */
    private ApplicationInfo getWebAppInfo(Row row) {

        ApplicationInfo info = new ApplicationInfo();

        Long appId = (Long) row.get("APPLICATION_ID");
        // toString is called on name, description and link name, so a null in any of them throws.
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
	 * Builds multi-line debug text from selected fields, or returns "App Info is null". If a
	 * getter throws, the error is logged and null is returned.
	 */
	public String getInfoDetails(ApplicationInfo origInfo) {
        try {
            if (origInfo == null) {
                return "App Info is null";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("APPID >>>>> " + origInfo.getAppId() + " | APPNAME >>>>> " + origInfo.getAppName());
            sb.append("\n");
            sb.append("OWNERZUID >>>>> " + origInfo.getOwnerzuid() + " | OWNERNAME >>>>> " + origInfo.getOwnername());
            sb.append("\n");
            sb.append("LOGINZUID >>>>> " + origInfo.getLoginZuid() + " | USEREMAILD >>>>> " + origInfo.getUsermailID());
            sb.append("\n");
            sb.append("CALLBACKURL >>>>> " + origInfo.getCallbackUrl() + " | CANVASURL >>>>> " + origInfo.getCanvasurl());
            sb.append("\n");
            sb.append("CREATORAPPNAME >>>>> " + origInfo.getCreatorAppName() + " | PORTALID >>>>> " + origInfo.getPortalId());
            sb.append("\n");
            sb.append("STATUS >>>>> " + origInfo.getStatus() + " | VERSION >>>>> " + origInfo.getVersion());
            sb.append("\n");
            sb.append("DEVELOPEROWNERZUID  >>>>> " + origInfo.getDeveloperOwnerzuid() + " | DEVELOPEROWNERNAME >>>>> " + origInfo.getDeveloperOwnername());
            sb.append("\n");
            sb.append("LIVEREDIRECTION >>>>> " + origInfo.getLiveRedirection() + " | ISORG >>>>> " + origInfo.getIsOrg());
            return sb.toString();
        } catch (Exception ex) {
            LOGGER.severe("Error :: " + ex);
            return null;
        }

    }

    /**
     * Loads the WebApplication row by id through AppCreatorUtil and maps it with the private
     * helper.
     */
    public ApplicationInfo getWebAppInfo(long webAppId) throws Exception {
        DataObject dataObject = AppCreatorUtil.getAppDetailsForAppId(webAppId);
        Row row = dataObject.getRow("WebApplication");
        return getWebAppInfo(row);
    }

    /**
     * @param ownerZUID    the id of the user whose persistence is queried
     * @param loginUserId  the id of the logged in user, may be null
     *
     * @return the web applications mapped to the default user (ZUID -100)
     * or to the logged in user, sorted as requested.
     */
    public List getPublicApps(Long ownerZUID, Long loginUserId, String sortBy, boolean isAsc) throws Exception {
        // Reads from the owner's store the web applications mapped through User_Applications and
        // MyUsers to the default user or the logged-in user.
        ArrayList<ApplicationInfo> publicApps = new ArrayList<>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerZUID + "");
        SelectQuery selectquery = new SelectQueryImpl(new Table("User_Applications"));
        selectquery.addSelectColumn(new Column("WebApplication", "*"));
        selectquery.addJoin(new Join("User_Applications", "WebApplication", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, 2));
        selectquery.addJoin(new Join("User_Applications", "MyUsers", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        // -100 is the ZUID of the default user named in the javadoc. The login user is ORed in
        // only when known.
        Criteria criteria = new Criteria(new Column("MyUsers", "ZUID"), -100l, 0);
        if (loginUserId != null) {
            criteria = criteria.or(new Criteria(new Column("MyUsers", "ZUID"), loginUserId, 0));
        }
        selectquery.setCriteria(criteria);
        // Newest first by creation date for any sortBy other than "appName" or "createdDate".
        // Those two honour isAsc. A null sortBy throws.
        SortColumn sortCol = new SortColumn("WebApplication", "CREATION_DATE", false);
        if(sortBy.equals("appName")){
        	 sortCol = new SortColumn("WebApplication", "APPLICATION_NAME", isAsc);
        }else if(sortBy.equals("createdDate")){
        	sortCol = new SortColumn("WebApplication", "CREATION_DATE", isAsc);
        }
        selectquery.addSortColumn(sortCol);
        DataObject dobj = pers.get(selectquery);
        Iterator<Row> iter = dobj.getRows("WebApplication");
        while (iter.hasNext()) {
            Row row = iter.next();
            ApplicationInfo info = getWebAppInfo(row);
            publicApps.add(info);
        }
        return publicApps;
    }

    /**
     * Lists the owner's web applications that are not published. A web app is kept when it has no
     * matching APPLICATION_INFO row, or a non-global one whose STATUS passes the {7, 8} test.
     * Excluded apps and APP_TYPE 4 are left out. Link names that also have a global info row are
     * dropped, as are apps that are installed copies.
     */
    public ArrayList getUnPublishedApplications(Long ownerzuid) throws Exception {

        String ownerzuidStr = ownerzuid + "";
        ArrayList<ApplicationInfo> unpublishedApps = new ArrayList<>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);

        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));

        // Join condition: the web app's link name equals the info row's callback URL, and the
        // owner matches.
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, 1));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, 1));
        selectquery.addJoin(new Join(new Table("APPLICATION_INFO", "APPLICATION_INFO"), new Table("APP_INSTALLATION_INFO", "OWNER_APP_INSTALL_INFO"), new String[]{"APP_ID"}, new String[]{"OWNER_APP_ID"}, 1));

        // Either no APPLICATION_INFO row at all, or a non-global one with STATUS tested against
        // {7, 8}.
        Criteria publicCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), null, 0);
        Criteria listCrit = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, 0);
        listCrit = listCrit.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), new int[]{7, 8}, 9));
        publicCrit = publicCrit.or(listCrit);
        publicCrit = publicCrit.and(AppCreatorUtil.filterAllExcludableAppsCriteria());
        publicCrit = publicCrit.and(new Criteria(new Column("WebApplication", "APP_TYPE"), 4, 1));
        selectquery.setCriteria(publicCrit);
        DataObject dobj = pers.get(selectquery);

        List<String> callbackUrls = new ArrayList<>(1);
        // Callback URLs of status 2 rows in the result are collected. They are then checked
        // against the owner's global rows.
        Iterator<Row> appItr = dobj.getRows("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "STATUS"), 2, 0));
        while (appItr.hasNext()) {
            Row row = appItr.next();
            callbackUrls.add((String) row.get("CALLBACK_URL"));
        }
        // Skips the extra query when nothing was collected.
        if (callbackUrls.size() > 0) {
            Criteria crt = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrls.toArray(), 8);
            crt = crt.and(new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), true, 0));
            DataObject ppDobj = pers.get("APPLICATION_INFO", crt);
            Iterator<Row> appPPItr = ppDobj.getRows("APPLICATION_INFO");
            while (appPPItr.hasNext()) {
                Row row = appPPItr.next();
                // Only removes rows from the in-memory DataObject. dobj is never saved, so nothing
                // is deleted in the database.
                dobj.deleteRows("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"), (String) row.get("CALLBACK_URL"), 0));
            }
        }

        // Each remaining web app is turned into an ApplicationInfo, unless its info row is an
        // installed copy.
        Iterator<Row> iter = dobj.getRows("WebApplication");
        while (iter.hasNext()) {
            Row row = iter.next();
            Row appInfoRow = dobj.getRow("APPLICATION_INFO", row); //lookup,join
            // Kept when there is no info row, or an info row with no installation row joined by
            // USER_APP_ID.
            if (appInfoRow == null || dobj.getRow("APP_INSTALLATION_INFO", appInfoRow) == null) {
                ApplicationInfo info = getWebAppInfo(row);
                unpublishedApps.add(info);
            } 
        }
        return unpublishedApps;
    }

    /**
     * Builds the owner's privately published apps. It takes non-global info rows, newest published
     * first, one per callback URL. Each is kept only if a non-excluded web application with that
     * link name exists and the app has at least one version and one APPLICATION_USERS row. Results
     * carry the latest version's licence data, distinct user names, install count, rating and the
     * web app's id and name.
     */
    public ArrayList getPrivatePublishedApplications(Long ownerzuid, boolean nolimit) throws Exception {

        String ownerzuidStr = ownerzuid + "";
        ArrayList<ApplicationInfo> privatePublishedApps = new ArrayList<>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);

        ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
        // Both maps cover every app id at once, so the loop below does no per-app query for them.
        Hashtable installCountHash = ownerBean.fetchAppInstallationCount();
        Hashtable ratingHash = ownerBean.fetchRating();

        // APPLICATION_INFO table
        SelectQuery appquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        appquery.addSelectColumn(new Column(null, "*"));
        // Only this owner's own non-global apps are candidates.
        Criteria appCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, 0);
        appCriteria = appCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        appquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "PUBLISHED_TIME"), false));
        appquery.setCriteria(appCriteria);
        Map<String, Row> linkNameVsAppInfo = new LinkedHashMap<>();
        Iterator<Row> iterator = pers.get(appquery).getRows("APPLICATION_INFO");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // The first row per callback URL wins. With the PUBLISHED_TIME sort that is the most
            // recently published one. Blank callback URLs are skipped.
            if (StringUtils.isNotBlank((String) row.get("CALLBACK_URL")) && !linkNameVsAppInfo.containsKey((String) row.get("CALLBACK_URL"))) {
                linkNameVsAppInfo.put((String) row.get("CALLBACK_URL"), row);
            }
        }
        // With no candidates, the rest is skipped and an empty list is returned.
        if (!linkNameVsAppInfo.isEmpty()) {
            // WebApplication table
        SelectQuery webquery = new SelectQueryImpl(new Table("WebApplication"));
        webquery.addSelectColumn(new Column("WebApplication", "LINK_NAME"));
        webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_ID"));
        webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_NAME"));
        // Web apps filtered by the basic exclusion rules and limited to the candidate link names.
        Criteria webCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
        webCriteria = webCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), linkNameVsAppInfo.keySet().toArray(), 8));
        webquery.setCriteria(webCriteria);
        HashMap<Object, Object> webAppList = new HashMap<>();
        Iterator<Row> iterator1 = pers.get(webquery).getRows("WebApplication");
        while (iterator1.hasNext()) {
            Row row = iterator1.next();
            webAppList.put(row.get("LINK_NAME"), row);
        }
        // Drop app infos that have no matching web application
        Set<String> junkList = new HashSet<>();
        for (String linkName : linkNameVsAppInfo.keySet()) {
            if (!webAppList.containsKey(linkName)) {
                junkList.add(linkName);
            }
        }
        // Candidates whose link name has no web application are removed before the per-id maps are
        // built.
        for (String linkName : junkList) {
            linkNameVsAppInfo.remove(linkName);
        }
        // Re-keyed by APP_ID for the version and user queries, keeping the published-time order.
        Map<Long, Row> appIdVsAppInfo = new LinkedHashMap<>();
        for (Row row : linkNameVsAppInfo.values()) {
            appIdVsAppInfo.put((Long) row.get("APP_ID"), row);
        }
        // VERSION_INFO table
        SelectQuery versionquery = new SelectQueryImpl(new Table("VERSION_INFO"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION_ID"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "LICENSE_TYPE"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "PRICE"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "APP_ID"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "EVALUATION_PERIOD"));
        versionquery.setCriteria(new Criteria(new Column("VERSION_INFO", "APP_ID"), appIdVsAppInfo.keySet().toArray(), 8));
        // VERSION descending, with only the first row kept per APP_ID, leaves the latest version
        // of each app.
        versionquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
        HashMap<Long, Object> versionList = new HashMap<>();
        Iterator iter = pers.get(versionquery).getRows("VERSION_INFO");
	while (iter.hasNext()) {
            Row row = (Row) iter.next();
            // The first row seen per app is kept, so later, older versions are ignored.
            if (!versionList.containsKey((Long) row.get("APP_ID"))) {
                versionList.put((Long) row.get("APP_ID"), row);
            }
        }
        // Apps without a version are marked here and removed after the user check.
        Set<Long> junkAppIdList = new HashSet<>();
        for (Long appId : appIdVsAppInfo.keySet()) {
            if (!versionList.containsKey(appId)) {
                junkAppIdList.add(appId);
            }
        }
        //app_users table
        SelectQuery appUsersquery = new SelectQueryImpl(new Table("APPLICATION_USERS"));
        appUsersquery.addSelectColumn(new Column(null, "*"));
        appUsersquery.setCriteria(new Criteria(new Column("APPLICATION_USERS", "APP_ID"), appIdVsAppInfo.keySet().toArray(), 8));
        MultiValueMap map = new MultiValueMap();
        Iterator<Row> iterator2 = pers.get(appUsersquery).getRows("APPLICATION_USERS");
        while (iterator2.hasNext()) {
            Row row = iterator2.next();
            // MultiValueMap.get returns the list of names stored under the key. A name already in
            // it is skipped, so each user appears once per app.
            if (map.containsKey((Long) row.get("APP_ID"))) {
                ArrayList<String> list = (ArrayList) map.get((Long) row.get("APP_ID"));
                if (!list.contains((String) row.get("USER_NAME"))) {
                    map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
                }
            } else {
                map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
            }
        }
        for (Long appId : appIdVsAppInfo.keySet()) {
            if (!map.containsKey(appId)) {
                junkAppIdList.add(appId);
            }
        }
        // Apps without a version or without users are removed, after both checks have marked them.
        for (Long appId : junkAppIdList) {
            appIdVsAppInfo.remove(appId);
        }

        // Iterates in published-time order, so the result keeps that order.
        for (Long appId : appIdVsAppInfo.keySet()) {
            Row appInfoRow = appIdVsAppInfo.get(appId);
            String callBackURL = (String) appInfoRow.get("CALLBACK_URL");

            ApplicationInfo info = getAppInfo(appInfoRow);
            Row licInfoRow = (Row) versionList.get(appId);
            Row webAppRow = (Row) webAppList.get(callBackURL);

            info.setVersion((Float) licInfoRow.get("VERSION"));
            info.setLicenseType((Integer) licInfoRow.get("LICENSE_TYPE"));
            info.setPrice((String) licInfoRow.get("PRICE"));
            Object eperiod = licInfoRow.get("EVALUATION_PERIOD");
            if (eperiod != null) {
                info.setEvaluationPeriod((Integer) eperiod);
            }
            List<String> installedUsers = new ArrayList<>();
            installedUsers = (ArrayList) map.get(appId);
            info.setInstalledUsers(installedUsers);

            // The count and rating are set only when the owner's maps have an entry for this app.
            if (installCountHash.get(info.getAppId()) != null) {
                info.setCount((Integer) installCountHash.get(info.getAppId()));
            }

            if (ratingHash.get(info.getAppId()) != null) {
                info.setRating((Float) ratingHash.get(info.getAppId()));
            }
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
     * Queries the owner's store for WebApplication rows with the app's callback URL that pass the
     * basic exclusion filter. Returns true when the result holds any such row.
     */
    public boolean isDeletedApplication(Long ownerzuid, Row appInfoRow) throws Exception {
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid + "");
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria cr = new Criteria(new Column("WebApplication", "LINK_NAME"), appInfoRow.get("CALLBACK_URL"), 0);
        cr = cr.and(AppCreatorUtil.filterBasicExcludableAppsCriteria());
        sql.setCriteria(cr);
        DataObject dobj = pers.get(sql);
        // containsTable is true only when at least one WebApplication row was returned.
        return dobj.containsTable("WebApplication");
    }

    /**
     * Groups the owner's installed copies, installed from other users, by OWNER_APP_ID. Each entry
     * is a map of app name, link, ids, install date, sharer, recipient and version.
     * allowToCopyData is true when an OLD_INSTALL_INFO row passes the version check and the copy
     * lacks the data-copied property.
     */
    public HashMap getInstalledApplications(Long ownerzuid) throws Exception { //Installed apps grouped by OWNER_APP_ID

	HashMap installedApps = new HashMap();
        DataObject dobj = getInstalledApplicationsDO(ownerzuid);
	Iterator<Row> iter = dobj.getRows("NEW_INSTALL_INFO");
	while (iter.hasNext()) {
	    Row row = iter.next();
	    Row appInfoRow = dobj.getRow("APPLICATION_INFO", row);

            boolean isPatchAvailable = false;
	    ArrayList<HashMap> installedAppsList;
	    // The list per owner app is created once and reused for its later rows.
	    if (installedApps.containsKey(row.get("OWNER_APP_ID"))) {
		installedAppsList = (ArrayList) installedApps.get(row.get("OWNER_APP_ID"));
            }
	    else {
		installedAppsList = new ArrayList(); 
            }
	    HashMap props = new HashMap();
	    props.put("appName", appInfoRow.get("APP_NAME"));
	    props.put("appLinkName", appInfoRow.get("CALLBACK_URL"));
	    props.put("userAppId", row.get("USER_APP_ID"));
	    props.put("ownerAppId", row.get("OWNER_APP_ID"));
	    props.put("installedOn", new Date(((Long) appInfoRow.get("CREATEDTIME")).longValue()));
	    props.put("sharedBy", row.get("SHARED_BY"));
	    props.put("sharedTo", row.get("SHARED_TO"));
	    props.put("version", row.get("VERSION"));

	    boolean isDataCopyAllowed = false;
	    // Looks in the loaded result for another installation of the same owner app that passes
	    // the version comparison.
	    Criteria criteria = new Criteria(new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), row.get("OWNER_APP_ID"), 0);
	    criteria = criteria.and(new Criteria(new Column("OLD_INSTALL_INFO", "VERSION"), row.get("VERSION"), 7));
	    Row oldInstallInfoRow = dobj.getRow("OLD_INSTALL_INFO", criteria);

	    // Copying is offered only when such an installation exists and the
	    // IS_DATA_COPIED_FROM_OLDAPP=true property is not already present.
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

    /**
     * Loads the data for getInstalledApplications in one query from the owner's store. Web apps
     * are joined to their APPLICATION_INFO rows for this owner, and each to its installation row
     * as NEW_INSTALL_INFO. The same owner app's other installations are joined as
     * OLD_INSTALL_INFO, along with the data-copied property.
     */
    private DataObject getInstalledApplicationsDO(Long ownerzuid)
    throws Exception
    {
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid + "");

        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));

        Criteria joinCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
        joinCriteria = joinCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0));
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        // The join condition also applies the basic exclusion filter, so excluded web apps drop
        // out.
        selectquery.addJoin(new Join("WebApplication", "WebApplication", "APPLICATION_INFO", "APPLICATION_INFO", joinCriteria, 2));

        // Aliased NEW_INSTALL_INFO so that the same table can be joined again as OLD_INSTALL_INFO.
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, "APPLICATION_INFO", "NEW_INSTALL_INFO", 2));

        selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), false));
        selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "VERSION"), false));
        selectquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "CREATEDTIME"), false));

        // Pairs each installation with other installations of the same owner app that pass the
        // version comparison.
        joinCriteria = new Criteria(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "VERSION"), new Column("OLD_INSTALL_INFO", "VERSION"), 5));
        selectquery.addJoin(new Join("APP_INSTALLATION_INFO", "NEW_INSTALL_INFO", "APP_INSTALLATION_INFO", "OLD_INSTALL_INFO", joinCriteria, 1));

        // Only a data-copied property set to "true" is joined, so getInstalledApplications can
        // test for its presence.
        joinCriteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "IS_DATA_COPIED_FROM_OLDAPP", 0));
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_VALUE"), "true", 0));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", "APPLICATION_INFO_PROPERTIES", joinCriteria, 1));

        // Only copies given to this owner by someone else count, not the owner's own installs.
        Criteria criteria = new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_TO_ZUID"), ownerzuid, 0);
        criteria = criteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_BY_ZUID"), ownerzuid, 1));
        selectquery.setCriteria(criteria);
        return pers.get(selectquery);
    }

    /**
     * Returns apps in status 7, or in status 8 when status is "reject", from the default store.
     * Unless all services are asked for, only type 2 apps are included.
     */
    public ArrayList<ApplicationInfo> getServices(String status, boolean isAllServices)throws Exception {
        ArrayList<ApplicationInfo> services = new ArrayList<ApplicationInfo>();
        int statusInt = 7;
        // Any text other than "reject" gives status 7. A null status throws.
        if (status.equals("reject")) {
            statusInt = 8;
        }
        Persistence ownerPersistence = AppCreatorUtil.getPersistence();
        SelectQuery serviceSq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        serviceSq.addSelectColumn(new Column(null, "*"));
        Criteria serviceCri = new Criteria(new Column("APPLICATION_INFO", "STATUS"), Integer.valueOf(statusInt), 0);
        if (!isAllServices) {
            serviceCri = serviceCri.and(new Criteria(new Column("APPLICATION_INFO", "TYPE"), Integer.valueOf(2), 0));
        }
        serviceSq.setCriteria(serviceCri);
        DataObject serviceDobj = ownerPersistence.get(serviceSq);
        Iterator<com.adventnet.persistence.Row> serviceItr = serviceDobj.getRows("APPLICATION_INFO");
        while (serviceItr.hasNext()) {
            Row serviceRow = serviceItr.next();
           ApplicationInfo info = getAppInfo(serviceRow);
            services.add(info);
        }
        return services;
    }

   /**
    * Upserts one USER_PROPERTY value for the zuid in the default store, adding the row when none
    * exists.
    */
   public void addOrUpdateProperty(long zuid, String propName, String propValue)
    throws Exception
    {
        Persistence pers = AppCreatorUtil.getPersistence();
        Criteria criteria = new Criteria(new Column("USER_PROPERTY","ZUID"), Long.valueOf(zuid), 0);
        criteria = criteria.and(new Criteria(new Column("USER_PROPERTY","PROP_NAME"), propName, 0));
        DataObject dobj = pers.get("USER_PROPERTY", criteria);
        Row row = dobj.getRow("USER_PROPERTY"); //NO I18N
        if(row == null)
        {
            row = new Row("USER_PROPERTY"); //NO I18N
            row.set("ZUID", Long.valueOf(zuid)); //NO I18N
            row.set("PROP_NAME", propName); //NO I18N
            row.set("PROP_VALUE", propValue); //NO I18N

            dobj.addRow(row);
        }
        else
        {
            row.set("PROP_VALUE", propValue); //NO I18N
            dobj.updateRow(row);
        }
        pers.update(dobj);
    }

    /**
     * Moves the request matching app, requester and old status to the new status. The owner's
     * store is updated first and must succeed. The requester's store is updated after, with errors
     * only logged. The same UpdateQuery is reused for both stores.
     */
    public void updateInstallationRequest(long appId, Long ownerzuid, Long requesterZuid, int oldStatus, int newStatus)
    throws Exception
    {
        if(ownerzuid == null)
        {
            throw new RuntimeException("Ownername cannot be null");
        }

        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), Long.valueOf(appId), 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), requesterZuid, 0));
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(oldStatus), 0));

        UpdateQuery updateQuery = new UpdateQueryImpl("APP_INSTALLATION_REQUESTS");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("STATUS", newStatus); //NO I18N
        // A failure in the owner's store propagates before the requester's copy is touched.
        Persistence pers1 = AppCreatorUtil.getPersistence(ownerzuid + ""); //NO I18N
        pers1.update(updateQuery);
        // The requester's copy is updated on a best-effort basis, so the two copies can differ if
        // this fails.
        try
        {
            Persistence pers = AppCreatorUtil.getPersistence(requesterZuid + ""); //NO I18N
            pers.update(updateQuery);
        }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Error :: ", ex); //NO I18N
            }
    }

    /**
     * Reads from the default store the requests matching app, requester and status.
     */
    public DataObject getInstallationRequest(long appId, Long requestedByZuid, int status)
    throws Exception
    {
        Persistence pers = AppCreatorUtil.getPersistence();
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), Long.valueOf(appId), 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), requestedByZuid, 0));
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(status), 0));

        return pers.get("APP_INSTALLATION_REQUESTS", criteria);
    }

     /**
      * Creates a pending request (STATUS 1) in the default store unless this user already has one
      * for this app. An identical row with the same timestamp then goes to the owner's store. If a
      * pending request exists, nothing is written.
      */
     public void requestApp(ApplicationInfo info, Long userZUID, String ticket, String serverPrefix)
    throws Exception
    {
        long appId = info.getAppId();
        Long ownerZUID = info.getOwnerzuid();
        String ownername = info.getOwnername();
        String username = Util.getScreenName(userZUID);
        Persistence pers = AppCreatorUtil.getPersistence();
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), Long.valueOf(appId), 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), userZUID, 0));
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(1), 0));

        DataObject dobj = pers.get("APP_INSTALLATION_REQUESTS", criteria);
        Row row = dobj.getRow("APP_INSTALLATION_REQUESTS"); //NO I18N
        // Only a missing pending request leads to new rows, so repeating the call does not
        // duplicate them.
        if(row == null)
        {
            long requestedTime = System.currentTimeMillis();
            row = new Row("APP_INSTALLATION_REQUESTS"); //NO I18N
            row.set("APP_ID", Long.valueOf(appId)); //NO I18N
            row.set("OWNERNAME", ownername); //NO I18N
            row.set("REQUESTED_BY", username); //NO I18N
            row.set("OWNERNAME_ZUID", ownerZUID); //NO I18N
            row.set("REQUESTED_BY_ZUID", userZUID); //NO I18N
            row.set("STATUS", Integer.valueOf(1)); //NO I18N
            row.set("REQUESTEDTIME", Long.valueOf(requestedTime)); //NO I18N
            dobj.addRow(row);
            pers.update(dobj);

            // the same request is also stored in the owner's database
            Row row1 = new Row("APP_INSTALLATION_REQUESTS"); //NO I18N
            // Same values and timestamp as the first row, so the two stores hold matching records.
            row1.set("APP_ID", Long.valueOf(appId)); //NO I18N
            row1.set("OWNERNAME", ownername); //NO I18N
            row1.set("REQUESTED_BY", username); //NO I18N
            row1.set("OWNERNAME_ZUID", ownerZUID); //NO I18N
            row1.set("REQUESTED_BY_ZUID", userZUID); //NO I18N
            row1.set("STATUS", Integer.valueOf(1)); //NO I18N
            row1.set("REQUESTEDTIME", Long.valueOf(requestedTime)); //NO I18N

            Persistence pers1 = AppCreatorUtil.getPersistence(ownerZUID + "");
            DataObject dobj1 = DataAccess.constructDataObject();
            dobj1.addRow(row1);
            pers1.update(dobj1);
        }
    }

    /**
     * Lists matching requests newest first as maps. It then adds app name, callback URL and canvas
     * URL from each owner's store, with one query per owner. Requests whose app no longer exists
     * keep only the request fields.
     */
    private List getMyAppRequests(Criteria criteria)
    throws Exception
    {
        List appRequests = new ArrayList();
        Persistence pers = AppCreatorUtil.getPersistence();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APP_INSTALLATION_REQUESTS")); //NO I18N
        selectQuery.addSelectColumn(new Column(null, "*")); //NO I18N
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("APP_INSTALLATION_REQUESTS", "REQUESTEDTIME", false)); //NO I18N
        DataObject dobj = pers.get(selectQuery);
        Iterator<Row> iter = dobj.getRows("APP_INSTALLATION_REQUESTS"); //NO I18N
        // Distinct app ids are grouped by owner, so each owner's store is queried once.
        HashMap<String, List<Long>> ownerzuidVsAppIds = new HashMap();
        HashMap<Long, List<HashMap>> appIdVsAppInfos = new HashMap();
        while(iter.hasNext())
        {
            Row row = iter.next();
            long appId = (Long)row.get("APP_ID"); //NO I18N
            int status = (Integer)row.get("STATUS"); //NO I18N
            long requestId = (Long)row.get("REQUEST_ID"); //NO I18N
            long requestedTime = (Long)row.get("REQUESTEDTIME"); //NO I18N
            String requestedBy = (String)row.get("REQUESTED_BY"); //NO I18N
            String ownername = (String)row.get("OWNERNAME"); //NO I18N
            Long ownerzuid = (Long)row.get("OWNERNAME_ZUID"); //NO I18N
            String ownerzuidStr = ownerzuid+"";

            HashMap info = new HashMap();
            info.put("appId", appId); //NO I18N
            info.put("status", status); //NO I18N
            info.put("ownername", ownername); //NO I18N
            info.put("ownerzuid", ownerzuid); //NO I18N
            info.put("requestId", requestId); //NO I18N
            info.put("requestedBy", requestedBy); //NO I18N
            info.put("requestedDate", new Date(requestedTime)); //NO I18N

            // Each app id is listed once per owner even if it has several requests.
            List<Long> appIds = ownerzuidVsAppIds.get(ownerzuidStr);
            if(appIds == null)
            {
                appIds = new ArrayList();
                appIds.add(appId);
                ownerzuidVsAppIds.put(ownerzuidStr, appIds);
            }
            else if(!appIds.contains(appId))
            {
                appIds.add(appId);
            }

            // Several requests can refer to the same app, so each app id maps to all of its
            // request maps.
            List<HashMap> appInfos = appIdVsAppInfos.get(appId);
            if(appInfos == null)
            {
                appInfos = new ArrayList();
                appIdVsAppInfos.put(appId, appInfos);
            }
            appInfos.add(info);

            appRequests.add(info);
        }

        // app details live in each owner's database
        Iterator<String> ownerzuids = ownerzuidVsAppIds.keySet().iterator();
        // One query per owner fetches all of that owner's requested apps.
        while(ownerzuids.hasNext())
        {
            String ownerzuidStr = ownerzuids.next();
            List<Long> appIds = ownerzuidVsAppIds.get(ownerzuidStr);
            Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
            DataObject infoDo = ownerPers.get("APPLICATION_INFO",new Criteria(new Column("APPLICATION_INFO","APP_ID"), appIds.toArray(), 8));
            Iterator<Row> infoRows = infoDo.getRows("APPLICATION_INFO");
            while(infoRows.hasNext())
            {
                Row infoRow = infoRows.next();
                long appId = (Long)infoRow.get("APP_ID"); //NO I18N
                String appName = (String)infoRow.get("APP_NAME"); //NO I18N
                String canvasurl = (String)infoRow.get("CANVAS_URL"); //NO I18N
                String callbackUrl = (String)infoRow.get("CALLBACK_URL"); //NO I18N
                // Every request map for this app receives the same app details.
                Iterator<HashMap> infos = appIdVsAppInfos.get(appId).iterator();
                while(infos.hasNext())
                {
                    HashMap info = infos.next();
                    info.put("appName", appName); //NO I18N
                    info.put("callbackUrl", callbackUrl); //NO I18N
                    info.put("canvasurl", canvasurl); //NO I18N
                }
            }
        }

        return appRequests;
    }

    public List getMyAppRequests(Long userzuid)
    throws Exception
    {
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), userzuid, 0);
        // Status 1, 2 or 4 for requests made by this user.
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), new int[] {1, 2, 4}, 8));
        return getMyAppRequests(criteria);
    }

    /**
     * Returns pending (STATUS 1) requests addressed to this owner, newest first, from the default
     * store. Each map carries app details from the joined APPLICATION_INFO row and the requester's
     * email.
     */
    public List getPendingAppRequests(Long userzuid)
    throws Exception
    {
        List appRequests = new ArrayList();
        Persistence pers = AppCreatorUtil.getPersistence();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APP_INSTALLATION_REQUESTS")); //NO I18N
        selectQuery.addSelectColumn(new Column(null, "*")); //NO I18N
        // Requests whose app row is not found do not appear, given this join.
        selectQuery.addJoin(new Join("APP_INSTALLATION_REQUESTS", "APPLICATION_INFO", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2)); //NO I18N
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "OWNERNAME_ZUID"), userzuid, 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(1), 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("APP_INSTALLATION_REQUESTS", "REQUESTEDTIME", false)); //NO I18N
        DataObject dobj = pers.get(selectQuery);
        Iterator<Row> iter = dobj.getRows("APP_INSTALLATION_REQUESTS"); //NO I18N
        while(iter.hasNext())
        {
            Row row = iter.next();
            long appId = (Long)row.get("APP_ID"); //NO I18N
            int status = (Integer)row.get("STATUS"); //NO I18N
            long requestId = (Long)row.get("REQUEST_ID"); //NO I18N
            long requestedTime = (Long)row.get("REQUESTEDTIME"); //NO I18N
            String requestedBy = (String)row.get("REQUESTED_BY"); //NO I18N
            Long requesterZuid = (Long)row.get("REQUESTED_BY_ZUID"); //NO I18N
            String ownername = (String)row.get("OWNERNAME"); //NO I18N
            Long ownerzuid = (Long)row.get("OWNERNAME_ZUID"); //NO I18N
            Row infoRow = dobj.getRow("APPLICATION_INFO", row);
            String appName = (String)infoRow.get("APP_NAME"); //NO I18N
            String canvasurl = (String)infoRow.get("CANVAS_URL"); //NO I18N
            String callbackUrl = (String)infoRow.get("CALLBACK_URL"); //NO I18N

            HashMap info = new HashMap();
            info.put("appId", appId); //NO I18N
            info.put("status", status); //NO I18N
            info.put("ownername", ownername); //NO I18N
            info.put("ownerzuid", ownerzuid); //NO I18N
            info.put("requestId", requestId); //NO I18N
            info.put("requestedBy", requestedBy); //NO I18N
            info.put("requestedDate", new Date(requestedTime)); //NO I18N
            info.put("appName", appName); //NO I18N
            info.put("callbackUrl", callbackUrl); //NO I18N
            info.put("canvasurl", canvasurl); //NO I18N
            // Looks up each requester's email, one call per request.
            info.put("requesterEmail", AppCreatorUtil.getEmailFromZuid(requesterZuid)); //NO I18N
            appRequests.add(info);
        }

        return appRequests;
    }

    /**
     * True when the user's app with this link name is an installed copy and the owner's matching
     * version has LICENSE_TYPE 2. If the owner's store cannot be read, the error is logged and
     * false is returned.
     */
    public boolean isInstalledAppIsPremiumLicensed(String oldAppLinkName, String userzuidStr)
    throws Exception
    {
        boolean isPremiumLicensed = false;
        Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), oldAppLinkName, 0);
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column(null, "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[] {"APP_ID"}, new String[] {"USER_APP_ID"}, 2));
        selectquery.setCriteria(appInfoCriteria);

        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        DataObject dobj = pers.get(selectquery);
        Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
        // Only installed copies have an installation row joined by USER_APP_ID. Apps the user
        // built give false.
        if(appInstallRow != null)
        {
            String sharedByZuidStr = (Long)appInstallRow.get("SHARED_BY_ZUID") + "";
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Float version = (Float)appInstallRow.get("VERSION");

            SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
            versionQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), ownerAppId, 0);
            // Exactly the installed version, using equal bounds.
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
            versionQuery.setCriteria(criteria);
            versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            versionQuery.setRange(new Range(0, 1));

            Persistence ownerPers = null;
            DataObject versionDobj = null;
            // Errors reaching the sharer's store are logged and give false instead of propagating.
            try
            {
                ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
                versionDobj = ownerPers.get(versionQuery);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Error :: ", ex); //NO I18N
                return isPremiumLicensed;
            }

            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            // LICENSE_TYPE is unboxed, so a null value in a found row throws.
            if(versionInfoRow != null && (Integer)versionInfoRow.get("LICENSE_TYPE") == 2) // No i18N
            {
                isPremiumLicensed = true;
            }
        }

        return isPremiumLicensed;
    }

	/**
	 * True when the user's app with this link name is an installed copy and the owner's matching
	 * version has WITH_SOURCE false. It gives false when the owner's store cannot be read.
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
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
		// Apps that are not installed copies give false without touching the owner's store.
		if (appInstallRow != null) {
			String sharedByZuidStr = (Long) appInstallRow.get("SHARED_BY_ZUID") + "";
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Float version = (Float) appInstallRow.get("VERSION");
			SelectQuery versionQuery = new SelectQueryImpl(new Table(
					"VERSION_INFO"));
			versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
			Criteria criteria = new Criteria(new Column("VERSION_INFO",
					"APP_ID"), ownerAppId, 0);
			criteria = criteria.and(new Criteria(new Column("VERSION_INFO",
					"VERSION"), new float[] { version, version },
					14));
			versionQuery.setCriteria(criteria);
			versionQuery.addSortColumn(new SortColumn(new Column(
					"VERSION_INFO", "VERSION"), false));
			versionQuery.setRange(new Range(0, 1));
			Persistence ownerPers = null;
			DataObject versionDobj = null;
			try {
				ownerPers = AppCreatorUtil
						.getPersistence(sharedByZuidStr);
				versionDobj = ownerPers.get(versionQuery);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error :: ", ex);
				return isSourceRestricted;
			}
			Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
			if (versionInfoRow != null) {
				// WITH_SOURCE is unboxed, so a null value throws.
				if (!(Boolean) versionInfoRow.get("WITH_SOURCE")) {
					isSourceRestricted = true;
				}
				
			}
		}
		return isSourceRestricted;
	}

	/**
	 * Returns -1 when the app is not an installed copy, when the logged-in user is the one who
	 * shared it, when the owner's store cannot be read, or when the version has source. Otherwise
	 * returns 0, or the integer stored in WITHOUT_SOURCE_OPTION when present. A without-source
	 * version with option "1" gives 1.
	 */
	public int getInstalledAppSourceRestrictionStatus(String userzuidStr,
			String loginUserIdStr, String appLinkName) throws Exception {
		// A non-numeric login id throws NumberFormatException before any query runs.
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
			// The sharer sees its own app unrestricted, so -1 is returned.
			if (sharedByZuid.equals(loginUserId)) {
				return status;
			}
			Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");
			Float version = (Float) appInstallRow.get("VERSION");
			SelectQuery versionQuery = new SelectQueryImpl(new Table(
					"APPLICATION_INFO"));
			versionQuery.addSelectColumn(new Column(null, "*"));
			versionQuery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
			// Properties are joined so that the without-source option can be read from the same
			// result.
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
			// No matching version leaves status -1.
			if (versionInfoRow != null) {
				if (!(Boolean) versionInfoRow.get("WITH_SOURCE")) {
					status = 0;
					Row propsRow = versionDobj.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION", 0));
					if(propsRow != null){
						// A non-numeric option value throws here.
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
		checkAndAddInstallationInfo(oldAppLinkName, newAppLinkName, new Long(
				ownerzuidStr));
	}

	/**
	 * Handles a clone made from an installed copy. If the owner's old app is a copy whose version
	 * has LICENSE_TYPE 2 or no source, the new app gets an APPLICATION_INFO row and an
	 * installation row copying the old sharing details. When shared by someone else, an
	 * installation row also goes to the sharer's store. The original app's public INSTALL_COUNT is
	 * then rewritten.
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
		// The WebApplication is joined to the owner's APPLICATION_INFO row by link name.
		selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO",
				joinCriteria, 2));
		// Only installed copies have a row joined here, so other apps end the method with nothing
		// written.
		selectquery.addJoin(new Join("APPLICATION_INFO",
				"APP_INSTALLATION_INFO", new String[] { "APP_ID" },
				new String[] { "USER_APP_ID" }, 2));

		selectquery.setCriteria(webAppCriteria);
		Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
		DataObject dobj = pers.get(selectquery);
		Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
		dobj.getRow("WebApplication");
		// Sharing details from the old installation are carried over to the new one.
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
			// The joined APPLICATION_INFO row provides the owner app's canvas URL used at the end.
			versionQuery.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO",
					new String[] {}, new String[] {}, 2));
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
			if (versionInfoRow != null) {
				// Licence type 2 or a version without source triggers the new records. Otherwise
				// nothing is written.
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
					info.setAppName((String) webAppRow.get(2));

					// The canvas URL is "<position 1 value>_<new link name>", cut to 50
					// characters.
					String canvasUrl = webAppRow.get(1) + "_"
							+ newAppLinkName;
					if (canvasUrl.length() > 50) {
						canvasUrl = canvasUrl.substring(0, 50);
					}
					info.setCanvasurl(canvasUrl);
					// A new row built from the old app's info with the new link name, display
					// name, canvas URL and creation time.
					Row newAppInfoRow = ApplicationDao.getAppInfo(info);
					Row newAppInstallRow = new Row("APP_INSTALLATION_INFO");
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
					// When the sharer installed its own app, only the owner's store gets the new
					// row.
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
					// The count from the sharer's bean, plus one, becomes the public copy's
					// INSTALL_COUNT.
					int count = ownerBean.getAppInstallationCount(ownerAppId)
							.intValue() + 1;
					// The owner's info row comes from the join in versionQuery, and its canvas URL
					// finds the public copy.
					Row ownerAppRow = versionDobj.getRow("APPLICATION_INFO");
					DataObject pubDobj = getPublicAppDO((String) ownerAppRow
							.get("CANVAS_URL"));
					Row pubRow = pubDobj.getRow("APPLICATION_INFO");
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
	 * True when the owner's store has at least one GLOBALAPP row. Range(0, 1) stops at the first.
	 */
	public boolean hasPublishedApps(String ownerZuid) throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence(ownerZuid);
		SelectQuery appsQuery = new SelectQueryImpl(new Table(
				"APPLICATION_INFO"));
		appsQuery.addSelectColumn(new Column("APPLICATION_INFO", "APP_ID"));
		appsQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO",
				"GLOBALAPP"), Boolean.TRUE, 0));
		// One row is enough to answer, so at most one is fetched.
		appsQuery.setRange(new Range(0, 1));
		DataObject dobj = pers.get(appsQuery);
		Row appRow = dobj.getRow("APPLICATION_INFO");
		if (appRow == null) {
			return false;
		}
		return true;
	}

	/**
	 * True when the owner has a non-global app in status 7 or 8. At most one row is fetched.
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
	 * True when the owner has a non-global app with at least one APPLICATION_USERS row.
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
	 * Checks the default store for an installation shared to this zuid by a different user.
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
	 * Checks for at least one unpublished web app in the owner's store, using much the same
	 * selection as getUnPublishedApplications. It also requires that the app is not an installed
	 * copy and not a private-publish clone.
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

		// No APPLICATION_INFO row, or a non-global one with STATUS tested against {7, 8}.
		Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), null, 0);
		Criteria listCrit = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), Boolean.FALSE,0);
		listCrit = listCrit.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), new int[] { 7, 8 }, 9));
		criteria = criteria.or(listCrit);
		// A null USER_APP_ID means the app is not an installed copy.
		criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_INFO", "USER_APP_ID"), null, 0));
		// Clones made by cloneAppInOwnerWorkspace carry this status, so they are not counted here.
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
	 * True when the default store has no non-excluded web application passing the APP_TYPE test
	 * against {3, 4}.
	 */
	public boolean isWebAppsEmpty() throws Exception {
		Persistence pers = AppCreatorUtil.getPersistence();
		SelectQuery appsQuery = new SelectQueryImpl(new Table(
				"WebApplication"));
		appsQuery.addSelectColumn(new Column("WebApplication", "APPLICATION_ID"));
		Criteria cr = AppCreatorUtil.filterAllExcludableAppsCriteria();
		// The APP_TYPE values 3 and 4 are tested with comparator 9.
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

    /**
     * Returns active MyUsers rows whose email passes the test against the configured id list, each
     * as Properties with name, zuid and isOnline "false". The logged-in user's store is used when
     * known, the default store otherwise.
     */
    public ArrayList  getMyUsers(Long loginUserZuid) throws Exception
    {
    	ArrayList<Properties> myUsers = new ArrayList<Properties>();
        Persistence pers = AppCreatorUtil.getPersistence();
        // A given login zuid switches to that user's store.
        if( loginUserZuid != null ) {
        	pers = AppCreatorUtil.getPersistence(String.valueOf(loginUserZuid));
        }
        SelectQuery selQry = new SelectQueryImpl(new Table("MyUsers"));
        selQry.addSelectColumn(new Column("MyUsers","*"));
        Criteria cc = new Criteria(new Column("MyUsers","STATUS"),"Active",0);
        // The configured email list is tested with comparator 9.
        cc = cc.and(new Criteria(new Column("MyUsers","EMAIL_ID"),AppCreatorUtil.getPrimitiveStringArray(DataModelConstants.ZC_EMAIL_IDS),9));
        selQry.setCriteria(cc);
        DataObject dobj = pers.get(selQry);
        Iterator iterator = dobj.getRows("MyUsers");
        HashMap usersMap = new HashMap();
        String ulist = "";
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            String username = (String)row.get("USER_NAME");
            Long userzuid = (Long)row.get("ZUID");
            Properties props = new Properties();
            props.setProperty("name", username);
            props.put("zuid", userzuid);
            props.setProperty("isOnline", "false");
            usersMap.put(username, props);
            ulist+=(username+",");
            myUsers.add(props);
        }
        setOnlineStatus(ulist,usersMap);
        return myUsers;
    }

    public void setOnlineStatus(String ulist , Map usersMap) throws  Exception
    {
        boolean isChatEnabled = false;
        Hashtable usersStatus = new Hashtable();
        Enumeration keys = usersStatus.keys();
        while(keys.hasMoreElements())
        {
            String username = (String)keys.nextElement();
            Map userMap = (Map)usersMap.get(username);
            if(isChatEnabled)
            {
                userMap.put("isOnline", usersStatus.get(username));
            }
            else
            {
                userMap.put("isOnline",false);
            }
        }

    }

    /**
     * Adds a Scheduler_Def_Task_Input row with columns set by position: 1 the task input id, 2 the
     * variable name, 3 the type "CHAR", 4 the value. getTaskInputParamValue reads position 4 back.
     */
    public void addDefaultTaskInput(Long taskInputId,String varName, String varValue) throws Exception
    {
        Persistence pers = AppCreatorUtil.getPersistence();
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("Scheduler_Def_Task_Input");
        row.set(1,taskInputId);
        row.set(3,"CHAR");
        row.set(2,varName);
        row.set(4,varValue);
        dobj.addRow(row);
        pers.add(dobj);
    }

    /**
     * Updates VARIABLE_VALUE for the matching SCHEDULE_ID and VARIABLE_NAME. When no row matches,
     * nothing changes, so addDefaultTaskInput must have created the row first.
     */
    public void updateDefaultTaskInput(Long taskInputId,String varName, String varValue) throws Exception
    {
        Criteria criteria = new Criteria(new Column("Scheduler_Def_Task_Input","SCHEDULE_ID"),taskInputId,0);
        criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input","VARIABLE_NAME"),varName,0));
        UpdateQuery updateQuery = new UpdateQueryImpl("Scheduler_Def_Task_Input");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("VARIABLE_VALUE",varValue);
        Persistence pers  = AppCreatorUtil.getPersistence();
        pers.update(updateQuery);
    }

    /**
     * Stores the new app's callback URL as NEW_CALLBACKURL for the task. When installed, it raises
     * origInfo's count by one and writes that count and origInfo's rating to the public copy.
     */
    public void updateInstalledAppStatus(Long taskInputId,String newCallbackURL,ApplicationInfo origInfo,boolean isAppInstalled) throws Exception
    {
         this.updateDefaultTaskInput(taskInputId,"NEW_CALLBACKURL",newCallbackURL);
          // For 5 installs in origInfo, the public row gets 6. The count is taken from origInfo,
          // not re-read from the database.
          if( isAppInstalled ) {
        	  origInfo.setCount( origInfo.getCount() + 1 );
        	  DataObject pubDobj = getPublicAppDO( origInfo.getCanvasurl() );
        	  Row pubRow = pubDobj.getRow( "APPLICATION_INFO" );
        	  if( pubRow != null ) {
        		  pubRow.set( "INSTALL_COUNT", Integer.valueOf( origInfo.getCount() ) );
        		  // The rating is copied from origInfo as it stands.
        		  pubRow.set( "AVG_RATING", Float.valueOf( origInfo.getRating() ) );
        		  pubDobj.updateRow( pubRow );
        		  AppCreatorUtil.getPersistence( "Public" ).update( pubDobj );
        	  }
          }
        
    }

    /**
     * Deletes Scheduler_Task_Input rows for this SCHEDULE_ID in the default store. Rows in
     * Scheduler_Def_Task_Input are not touched.
     */
    public void removeDefaultTaskInput(Long taskInputId) throws Exception
    {
        Criteria cr = new Criteria(new Column("Scheduler_Task_Input","SCHEDULE_ID"),taskInputId,0);
        AppCreatorUtil.getPersistence().delete(cr);
    }

    public String getTaskInputParamValue(Long taskInputId, String paramName) throws DataAccessException
    {
        return getTaskInputParamValue(taskInputId, paramName, null);
    }

    /**
     * Returns the value at position 4 of the first row matching task id and variable name. The
     * sharer's store is used when sharedBy is given, the default store otherwise.
     */
    public String getTaskInputParamValue(Long taskInputId,String paramName, String sharedBy) throws DataAccessException
    {
        Criteria criteria = new Criteria(new Column("Scheduler_Def_Task_Input","SCHEDULE_ID"),taskInputId,0);
        criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input","VARIABLE_NAME"),paramName,0));
        Persistence pers;
        if(sharedBy != null)
        {
            pers = AppCreatorUtil.getPersistence(sharedBy);
        }
        else
        {
            pers = AppCreatorUtil.getPersistence();
        }
        DataObject dobj = pers.get("Scheduler_Def_Task_Input",criteria);
        // With no matching row, getFirstValue decides the result.
        return (String)dobj.getFirstValue("Scheduler_Def_Task_Input",4);
    }

    public String getInstalledAppCallbackUrl(Long taskInputId) {
        
        return getInstalledAppCallbackUrl(taskInputId, null);
    }

    /**
     * Reads NEW_CALLBACKURL for the task. On any error it returns the YETTOIMPLEMENT text instead
     * of throwing.
     */
    public String getInstalledAppCallbackUrl(Long taskInputId, String sharedBy) {
        
        try
        {
            return getTaskInputParamValue(taskInputId, "NEW_CALLBACKURL", sharedBy);
        }
        catch(Exception e)
        {
            LOGGER.log( Level.SEVERE,"Exception", e);
            return "YET TO IMPLEMENT";
        }
    }

    public Row getWebAppRow(String callbackUrl) {
        
        return getWebAppRow(callbackUrl, null);
    }

    /**
     * Returns the WebApplication row with this link name, from the owner's store when given and
     * the default store otherwise. Errors are logged and give null.
     */
    public Row getWebAppRow(String callbackUrl, String ownerZuid) {
        try {
            
            Persistence pers = null;
            if(ownerZuid == null)
            {
                pers = AppCreatorUtil.getPersistence();
            }
            else
            {
                pers = AppCreatorUtil.getPersistence(ownerZuid);
            }
            Table table = new Table("WebApplication");
            SelectQueryImpl selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0);
            selectQuery.setCriteria(criteria);
            DataObject dobj = pers.get(selectQuery);
            return dobj.getRow("WebApplication");
        } catch (Exception e) {
            LOGGER.log( Level.SEVERE,"Exception", e);
        }
        return null;
    }

    /**
     * For an id other than -1, raises the APPS limit of the plan to 10 when it is finite and
     * lower. It then upserts DEVELOPER_INFO with name, developer flag and REGISTERED_TIME set to
     * now, in the default workspace's store. A limit of 3 becomes 10; -1 and 25 stay.
     */
    public void makeDeveloper(long developerID, String devName, boolean isDeveloper) throws Exception
    {
        // -1 means no developer, and the call does nothing.
        if(developerID != -1)
        {
        	Long spaceID = developerID;
        	Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(developerID);
        	spaceID = (defaultWorkspace != null) ? defaultWorkspace : spaceID;
 
            Persistence per = AppCreatorUtil.getPersistence(String.valueOf(spaceID));
            UpdatePlanBean updatePlan = UpdatePlanImpl.getInstance(String.valueOf(spaceID));
            long maxNoOfApps = updatePlan.getMaxLimit(Limit.APPS);
            // Raise the app limit to at least 10 unless it is unlimited
            if (maxNoOfApps != -1 && maxNoOfApps < 10L) {
            	// Only limits that are finite and below 10 are raised, so larger limits stay.
            	updatePlan.updateZCUsageProMaxlimit(Limit.APPS.getLimitName(), 10L);
            }
            // An existing row is updated in place, otherwise a new row is added.
            boolean isRowExists = true;
            DataObject developerDO = per.get("DEVELOPER_INFO",new Criteria(new Column("DEVELOPER_INFO","DEVELOPER_ID"),developerID,0));
            Row developerRow = developerDO.getRow("DEVELOPER_INFO");
            if(developerRow == null)
            {
                isRowExists = false;
                developerRow = new Row("DEVELOPER_INFO");
            }
            developerRow.set("DEVELOPER_ID",developerID);
            developerRow.set("DEVELOPER_NAME",devName);
            developerRow.set("ISDEVELOPER",isDeveloper);
            // Overwritten on every call, so this records the latest change, not the first
            // registration.
            developerRow.set("REGISTERED_TIME",System.currentTimeMillis());
            if( isRowExists ) {
            	developerDO.updateRow(developerRow);
            } else {
            	developerDO.addRow(developerRow);
            }
            per.update(developerDO);
        }
    }

    /**
     * Maps a demo app back to its owner name and the owner's own callback URL. The demo user may
     * be a zuid or a screen name. The owner's version row must hold this demo account and link.
     * Returns {null, null} when nothing matches or on error.
     */
    public String[] getOwnerNameAndCallbackUrl(String demousername, String democallbackurl) throws Exception
    {
        Long demouserid = null;
        try {
            demouserid = Long.parseLong(demousername);
            demousername = Util.getScreenName( demouserid );
        } catch(NumberFormatException e) {
            demouserid = Util.getZUID(demousername);
        }
        // Both entries stay null unless the owner's version row is found.
        String result[] = {null, null};
        
        try {
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(demouserid+"");
            DataObject dobj = pers.get("APPLICATION_INFO",new Criteria(new Column("APPLICATION_INFO","CALLBACK_URL"),democallbackurl,0));
            Row row = dobj.getRow("APPLICATION_INFO");
            // OWNERNAME and OWNER_ZUID on the demo app's row point to the owner's store.
            if(row != null) {
                
                String ownername = (String)row.get("OWNERNAME");
                String ownerzuidStr = (Long)row.get("OWNER_ZUID")+"";
                
                SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
                selectquery.addSelectColumn(new Column("APPLICATION_INFO","*"));
                selectquery.addJoin(new Join("APPLICATION_INFO","VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
                // The version must record both this demo account and this demo link.
                Criteria criteria = new Criteria(new Column("VERSION_INFO","DEMO_ACCOUNT_ID"),demouserid,0);
                criteria = criteria.and(new Criteria(new Column("VERSION_INFO","DEMO_LINK_NAME"),democallbackurl,0));
                selectquery.setCriteria(criteria);
                
                ReadOnlyPersistence owner_pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
                DataObject owner_dobj = owner_pers.get(selectquery);
                Row owner_row = owner_dobj.getRow("APPLICATION_INFO");
                
                if( owner_row != null ) {
                    String callbackUrl = (String)owner_row.get("CALLBACK_URL");
                    result = new String[] {ownername, callbackUrl};
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Error : "+e);
        }
        
        return result;
    }

    /**
     * Marks as DELETED each info, other than external services or products, whose callback URL has
     * no WebApplication in the default cached store. The infos are changed in place and nothing is
     * saved. For duplicate callback URLs only the first info is kept and marked.
     */
    public void updateAppStatus(ArrayList<ApplicationInfo> infos) throws Exception
    {
       if( infos.size() > 0 ) {
            List<String> callbackUrls = new ArrayList<String>();
            HashMap<String,ApplicationInfo> urlsVsInfo = new HashMap<String,ApplicationInfo>();
            for( int i = 0; i < infos.size(); i++ )
            {
                ApplicationInfo info = infos.get(i);
                String callbackUrl = info.getCallbackUrl();
                // External services and products have no WebApplication, so they are never
                // checked.
                if( info.getType() != ApplicationInfo.EXTERNAL_SERVICES && info.getType() != ApplicationInfo.EXTERNAL_PRODUCTS ) {
                    if( !callbackUrls.contains(callbackUrl) ) {
                        callbackUrls.add(callbackUrl);
                        urlsVsInfo.put(callbackUrl, info);
                    }
                }
            }
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer();
            // One query covers every collected callback URL.
            DataObject dobj = pers.get("WebApplication",new Criteria(new Column("WebApplication","LINK_NAME"),callbackUrls.toArray(),8));
            Iterator<Row> iterator = dobj.getRows("WebApplication");
            while(iterator.hasNext()) {
                Row row = iterator.next();
                // The link name is read from position 7 of the row. Every URL found is removed
                // from both collections.
                String callbackUrl = (String)row.get(7);
                callbackUrls.remove(callbackUrl);
                urlsVsInfo.remove(callbackUrl);
            }
            // Apps whose web application no longer exists are marked with status 5
            for( int i = 0; i < callbackUrls.size(); i++ )
            {
                // Only URLs with no web application remain at this point.
                String callbackUrl = callbackUrls.get(i);
                ApplicationInfo info = urlsVsInfo.get(callbackUrl);
                info.setStatus(ApplicationInfo.DELETED);
            }
       }
    }

    /**
     * Handles a user's web app that is still in evaluation. A paid version (price above 0) gets
     * EVALUATION_STATUS 2 and the user is emailed; a free one gets 0. A price that is not a number
     * is logged and treated as 0. Failures are logged with app details and rethrown.
     */
    public void setAppEvalulationPeriodExpired(String userzuidStr, Long userWebAppId, String ownerzuidStr, String callbackUrl, Float version, String ticket) throws Exception {
    	LOGGER.log(Level.SEVERE, "OLD_MARKETPLACE setAppEvalulationPeriodExpired");
        // Reads the owner's app with licence data for exactly this version.
        ApplicationInfo info = getAppInfoFromDB(ownerzuidStr,callbackUrl,null,version,false,false,false,false,true,null);
        try {
            Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
            DataObject dobj = pers.get("WebApplication",new Criteria(new Column("WebApplication","APPLICATION_ID"),userWebAppId,0));
            Row webAppRow = dobj.getRow("WebApplication");
            // A missing web app, or one already at status 0, ends the call without changes.
            if (null == webAppRow || 0 == (int) webAppRow.get("EVALUATION_STATUS")) {
                return;
            }
            
            // Stays 0.0 when the price cannot be parsed, which leads to the free branch.
            double price = 0.0;
            try {
                price = Double.parseDouble(info.getPrice());
            } catch (NumberFormatException ne) {
                LOGGER.log( Level.SEVERE,"Exception", ne);
            }
            
            if (price > 0.0) {
                webAppRow.set("EVALUATION_STATUS", Integer.valueOf(2));
                Long userzuid = Long.parseLong(userzuidStr);
                String userEmailId = AppCreatorUtil.getEmailFromZuid(userzuid);
                
                String mailSubject = "Your "  + webAppRow.get("APPLICATION_NAME")+"'s Evaluation Period has expired.";
                StringBuffer mailContent = new StringBuffer();
                String developerZoneUrl = "<a href=\"http://" + BusinessUtil.getRebrandValForKey("creatorservername")  + "/developer/#apprequests\">" + "Developer Zone" + "</a>";
                mailContent.append("Dear " + Util.getScreenName(userzuid) + ", <br><br>");
                mailContent.append(mailSubject + " Here after this application will not be active.\n<br><br>");
                mailContent.append("Check out your " + developerZoneUrl + " in Zoho Creator for more details.<br><br>");
                mailContent.append("Thanks, <br>");
                mailContent.append("Zoho Marketplace <br><br>");
                mailContent.append("<br>PS: This is a System generated email and please do not reply to this mail.");
                
                // The mail goes to the user's address looked up from the zuid, as HTML.
                SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY, userEmailId, mailSubject, mailContent.toString(), "HTML", "Notification", null, "", "", false);
                
            } else if (price == 0.0) {
                // A price below zero matches neither branch, but the row is still saved unchanged
                // below.
                webAppRow.set("EVALUATION_STATUS", Integer.valueOf(0));
            }
            
            dobj.updateRow(webAppRow);
            pers.update(dobj);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            LOGGER.log(Level.SEVERE, "Error in setAppEvalulationPeriodExpired ", ex);
            try {
                boolean isLocalServer  = PropertiesUtil.StaticResource.getIsDevSetup();
                String message = "Problem while updating app evalulation period expired status\n";
                message += "\nIs Local Server : "+isLocalServer;
                message += "\nCreator Host : "+DataModelConstants.ZC_SETUPNAME;
                message += "\n\nApplication Details:\n";
                message += "\nAppName : "+info.getAppName();
                message += "\nAppLinkName : "+info.getCallbackUrl();
                message += "\nOwnerName : "+ownerzuidStr;
                message += "\nUserName : "+userzuidStr;
                message += "\nUserAppId : "+userWebAppId;
                LOGGER.log(Level.SEVERE, CreatorExceptionTag.APP_EVALUATION_PERIOD_EXPIRATION_STATUS_UPDATION_ISSUE.toString()+" :: [Eval App Expired] Problem while updating app evalulation period expired status "+message,ex);
            } catch (Exception ee) {
                LOGGER.log(Level.SEVERE, "Error in setAppEvalulationPeriodExpired sendMail error :: userName : " +userzuidStr +" :: webAppId : "+ userWebAppId , ee);
            }
            // The original exception is rethrown after logging.
            throw ex;
        }
    }

    /**
     * Sets EVALUATION_STATUS 0 on every web app in the user's store that is an installed copy of
     * ownerAppId. Returns true when at least one copy was found.
     */
    public boolean checkAndUpdateExpiredApp(Long ownerAppId,Long ownerzuid,Long userzuid) throws Exception
    {
        boolean isUpdated = false;
        Persistence pers = AppCreatorUtil.getPersistence(userzuid+"");
        SelectQuery sql = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        sql.addSelectColumn(new Column("APPLICATION_INFO","*"));
        // The installation rows lead from the owner app id to the user's own info rows and their
        // link names.
        sql.addJoin(new Join("APP_INSTALLATION_INFO","APPLICATION_INFO",new String[] {"USER_APP_ID"},new String[] {"APP_ID"},2));
        sql.setCriteria(new Criteria(new Column("APP_INSTALLATION_INFO","OWNER_APP_ID"),ownerAppId,0));
        DataObject appDO = pers.get(sql);
        List<String> linkNames = new ArrayList<String>();
        Iterator<Row> rows = appDO.getRows("APPLICATION_INFO");
        while(rows.hasNext())
        {
            Row row = rows.next();
            linkNames.add((String)row.get("CALLBACK_URL"));
        }
        // One update covers all the collected link names.
        if( linkNames.size() > 0 ) {
            isUpdated = true;
            UpdateQuery uq = new UpdateQueryImpl("WebApplication");
            uq.setCriteria(new Criteria(new Column("WebApplication","LINK_NAME"),linkNames.toArray(),8));
            uq.setUpdateColumn("EVALUATION_STATUS",0);
            pers.update(uq);
        }
        return isUpdated;
    }

    /**
     * Method to get the properties of an application which is a licensed application
     * in the user persistence
     *
     * @param   userzuidStr: userzuid of the application owner
     * @param   callbackUrl : callback Url of the application
     * @return  HashMap : containing owner application id, application name,
     *                    expire time, price, owner name
     * @throws  Exception 
     */
    public HashMap getEvaluationAppProperties(String userzuidStr,String callbackUrl) throws Exception {
        // Reads the app from the user's store joined with its installation row, then reads the
        // matching version from the sharer's store.
        HashMap properties = new HashMap();
        Long userzuid = new Long(userzuidStr);
        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        sql.addSelectColumn(new Column(null, "*"));
        
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), userzuid, 0));
        // The join keeps the web app even when it has no APPLICATION_INFO row.
        sql.addJoin(new Join("WebApplication","APPLICATION_INFO", joinCriteria,1));
        
        sql.addJoin(new Join("APPLICATION_INFO","APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"}, 1 ));
        sql.setCriteria(new Criteria(new Column("WebApplication","LINK_NAME"),callbackUrl,0));
        
        DataObject appDO = pers.get(sql);
        Row appInstallRow = appDO.getRow("APP_INSTALLATION_INFO");
        
        // Only installed copies produce properties. Other apps give an empty map.
        if(appInstallRow!=null){
            Row appInfoRow = appDO.getRow("APPLICATION_INFO",appInstallRow);
            String sharedBy = (String)appInstallRow.get("SHARED_BY");
            String sharedByZuidStr = (Long)appInstallRow.get("SHARED_BY_ZUID")+"";
            
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Float version = (Float)appInstallRow.get("VERSION");
            
            SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
            versionQuery.addSelectColumn(new Column("VERSION_INFO","*"));
            Criteria criteria = new Criteria(new Column("VERSION_INFO","APP_ID"),ownerAppId,0);
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO","VERSION"),new float[]{version,version},14 ));
            versionQuery.setCriteria(criteria);
            Persistence ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
            DataObject versionDobj = ownerPers.get(versionQuery);
            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            
            // Only licence type 2 versions fill the map. Other types give an empty map.
            if(versionInfoRow != null && ((Integer)versionInfoRow.get("LICENSE_TYPE")) == 2){
                Integer evaluationPeriod = (Integer)versionInfoRow.get("EVALUATION_PERIOD");
                String price = (String)versionInfoRow.get("PRICE");
                Long createdTime = (Long)appInfoRow.get("CREATEDTIME");
                // Expiry is creation time plus the period in days as millis. A 30-day period adds
                // 30*24*60*60*1000 = 2,592,000,000 ms. The 24L makes the product a long, so large
                // periods do not overflow int.
                Long expireTime = createdTime + (evaluationPeriod*24L*60*60*1000);
                properties.put("expireTime", expireTime);
                properties.put("price",price);
                properties.put("ownerAppId", ownerAppId);
                properties.put("ownername",sharedBy);

                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                properties.put("expireson",sdf.format(new Date(expireTime)));
                // The app name is read from position 2 of the WebApplication row linked to the
                // info row.
                properties.put("appname",appDO.getRow("WebApplication",appInfoRow).get(2));
            }
        }
        return properties;
    }

    /**
     * Method to get the properties of an application from the user persistence
     * 
     * @param   appID        : application id
     * @param   ownerzuidStr : owner of the application
     * @return  HashMap      : containing all the properties
     * @throws  DataAccessException
     */ 
    public HashMap getAppProperties(Long appID, String ownerzuidStr) throws DataAccessException {
        // Collects all properties of the app into a map. Any failure is wrapped in
        // DataAccessException.
        HashMap properties = new HashMap();
        try {
            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
            sql.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appID, 0);
            sql.setCriteria(criteria);
            DataObject appPropDO = pers.get(sql);
            if (appPropDO != null) {
                Iterator<Row> iter = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
                while (iter.hasNext()) {
                    Row appPropRow = iter.next();
                    String propName = (String) appPropRow.get("PROP_NAME");
                    String propValue = (String) appPropRow.get("PROP_VALUE");
                    // A later row with the same PROP_NAME replaces an earlier one in the map.
                    properties.put(propName, propValue);
                }
            }
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
        return properties;
    }

    /**
     * Method to get the properties of an application from the user persistence
     * 
     * @param   cr           : criteria for match from APPLICATION_INFO_PROPERTIES table
     * @param   ownerzuidStr : owner of the application
     * @return  HashMap      : containing all the properties
     * @throws  DataAccessException 
     */
    public HashMap getAppProperties(Criteria cr, String ownerzuidStr) throws DataAccessException {
        // Same as above, but the caller supplies the criteria.
        HashMap properties = new HashMap();
        try {
            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_INFO_PROPERTIES"));
            sql.addSelectColumn(new Column(null, "*"));
            sql.setCriteria(cr);
            DataObject appPropDO = pers.get(sql);
            if (appPropDO != null) {
                Iterator<Row> iter = appPropDO.getRows("APPLICATION_INFO_PROPERTIES");
                while (iter.hasNext()) {
                    Row appPropRow = iter.next();
                    String propName = (String) appPropRow.get("PROP_NAME");
                    String propValue = (String) appPropRow.get("PROP_VALUE");
                    properties.put(propName, propValue);
                }
            }
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
        return properties;
    }

    /**
     * Same tag joining as setTags, but it reads APPLICATION_TAGS by APP_ID from the owner's store
     * itself. info's tags change only when tags exist.
     */
    public void setTagsFromDB(ApplicationInfo info) throws DataAccessException {
        String tags = "";
        try {
            Persistence pers = AppCreatorUtil.getPersistence(info.getOwnerzuid() + "");
            Criteria tagCriteria = new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), Long.valueOf(info.getAppId()), 0);
            DataObject dobj = pers.get("APPLICATION_TAGS", tagCriteria);
            Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS");
            while (tagsItr.hasNext()) {
                tags += "," + tagsItr.next().get("TAG");
            }
            if (tags.length() > 0) {
                tags = tags.substring(1);
                info.setTags(tags);
            }
        } catch (Exception exp) {
            // The cause is printed and then dropped. The DataAccessException thrown carries no
            // cause.
            exp.printStackTrace();
            throw new DataAccessException();
        }
    }

    /**
     * Changes an app's state using its latest version row. PUBLIC for internal apps lists it in
     * both stores, with version status 0. UNAPPROVED sets version status 1 and refreshes the
     * public copy through AppPublish. REJECTED sets version status 2 and removes the public copy.
     * DELETED, only from unapproved or rejected, removes the app from both stores. Other
     * combinations change nothing. Any error becomes an Exception with no cause.
     */
    public void changeStatus(ApplicationInfo appInfo, int status, boolean isInternal) throws Exception {
        try {
            Persistence ownerPers = AppCreatorUtil.getPersistence(appInfo.getOwnerzuid() + "");
            SelectQuery sq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            sq.addSelectColumn(new Column(null, "*"));
            // The join with VERSION_INFO, sorted by VERSION descending and limited to one row,
            // gives the latest version.
            sq.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            Criteria cri = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), appInfo.getCanvasurl(), 0);
            sq.setCriteria(cri);
            sq.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            sq.setRange(new Range(0, 1));
            DataObject dobj = ownerPers.get(sq);
            Row appInfoRow = dobj.getRow("APPLICATION_INFO");
            // Read before the null check. The branches below assume both rows exist.
            Row versionRow = dobj.getRow("VERSION_INFO", appInfoRow);
            if (appInfoRow != null) {
                // PUBLIC applies only to internal apps. An external app asked to go PUBLIC is left
                // unchanged.
                if (status == ApplicationInfo.PUBLIC && isInternal) {
                    boolean global = true;
                    appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
                    appInfoRow.set("STATUS", Integer.valueOf(status));
                    dobj.updateRow(appInfoRow);
                    versionRow.set("STATUS", Integer.valueOf(0));
                    dobj.updateRow(versionRow);
                    ownerPers.update(dobj);
                    appInfo.setStatus(status);
                    appInfo.setGlobal(global);
                    appInfo.setVersion((Float) versionRow.get("VERSION"));
                    appInfo.setLicenseType((Integer) versionRow.get("LICENSE_TYPE"));
                    appInfo.setPrice((String) versionRow.get("PRICE"));
                    this.setTagsFromDB(appInfo);

                    //public persistence
                    Persistence publicPers = AppCreatorUtil.getPersistence("Public");
                    // This branch assumes a public copy already exists for the canvas URL.
                    Row publicInfoRow = this.getPublicAppRow(appInfo.getCanvasurl());
                    DataObject publicDobj = publicPers.get("APPLICATION_INFO", publicInfoRow);
                    publicInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
                    publicInfoRow.set("STATUS", Integer.valueOf(status));
                    publicDobj.updateRow(publicInfoRow);
                    publicPers.update(publicDobj);

                    // The public version row is found by the public copy's own APP_ID.
                    Criteria publicVersionCrit = new Criteria(new Column("VERSION_INFO", "APP_ID"), publicInfoRow.get("APP_ID"), 0);
                    publicDobj = publicPers.get("VERSION_INFO", publicVersionCrit);
                    Row publicVersionRow = publicDobj.getRow("VERSION_INFO");
                    publicVersionRow.set("STATUS", Integer.valueOf(0));
                    publicDobj.updateRow(publicVersionRow);
                    publicPers.update(publicDobj);

                }else if(status == ApplicationInfo.UNAPPROVED){
                    // Unapproved apps are unlisted in the owner's store. AppPublish then refreshes
                    // the public records from the new version row.
                    boolean global = false;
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
                    // AppPublish receives the updated version row.
                    publish.addUpdatePublicInfos(appInfo,versionRow);
                }else if(status == ApplicationInfo.REJECTED){
                    boolean global = false;
                    appInfoRow.set("GLOBALAPP", Boolean.valueOf(global));
                    appInfoRow.set("STATUS", Integer.valueOf(status));
                    dobj.updateRow(appInfoRow);
                    versionRow.set("STATUS", Integer.valueOf(2));
                    dobj.updateRow(versionRow);
                    ownerPers.update(dobj);
                    ownerPers.update(dobj);
                    // A rejected app's public copy is removed across five tables, when one exists.
                    Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
                    if(pubRow!=null){
                        Persistence publicPers = AppCreatorUtil.getPersistence("Public");
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), pubRow.get("APP_ID"), 0));
                    }
                }else if(status == ApplicationInfo.DELETED && (appInfo.getStatus() == ApplicationInfo.UNAPPROVED || appInfo.getStatus() == ApplicationInfo.REJECTED)){

                    // The deletes run across five tables in the owner's store, then again in the
                    // public store if a copy exists.
                    long appId = (Long)appInfoRow.get("APP_ID");
                    ownerPers.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0));
                    ownerPers.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0));
                    ownerPers.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), appInfoRow.get("APP_ID"), 0));
                    ownerPers.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), appInfoRow.get("APP_ID"), 0));
                    ownerPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), appInfoRow.get("APP_ID"), 0));

                    Row pubRow = getPublicAppRow(appInfo.getCanvasurl());
                    if(pubRow!=null){
                        Persistence publicPers = AppCreatorUtil.getPersistence("Public");
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("VERSION_INFO", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_TAGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubRow.get("APP_ID"), 0));
                        publicPers.delete(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), pubRow.get("APP_ID"), 0));
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            throw new Exception();
        }
    }

    /**
     * For one fixed owner and link name, and only when the logged-in user is a paid user, enables
     * every ZC_Event of the app in that user's store. Errors are logged.
     */
    public void handleSpecialApplications(HashMap map, ApplicationInfo info){
        try{
            String appName = (String)map.get("CALLBACKURL");
            String loginUserZuid = (String)map.get("USERNAME");
            Long appId = info.getWebAppId();
            String appOwner = info.getOwnername();
            
            // Every other app returns at once.
            if("exampleowner".equals(appOwner) && "apitite".equals(appName)){
                boolean isPaidUser = BusinessUtil.isPaidUser(loginUserZuid);
                if(isPaidUser){
                    Persistence pers = AppCreatorUtil.getPersistence(loginUserZuid);
                    Criteria criteria = new Criteria(new Column("ZC_Event","APPLICATION_ID"),appId,0);
                    SelectQuery sql = new SelectQueryImpl(new Table("ZC_Event"));
                    sql.addSelectColumn(new Column("ZC_Event","*"));
                    sql.setCriteria(criteria);
                    DataObject dobj = pers.get(sql);
                    Iterator<Row> iter = dobj.getRows("ZC_Event");
                    while(iter.hasNext()){
                        Row eventRow = iter.next();
                        Long eventID = (Long)eventRow.get("EVENT_ID");
                        CommonScheduleUtil.enableEvent(eventID);
                    }                    
                }
            }
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, " Problem while handling special applications ::: ",exp);
        }
    }

    /**
     * Finds the counterpart web application of appid in the sharer's store. With isProdApp the app
     * is treated as the original, and the join goes from its app id as OWNER_APP_ID to the copy.
     * Otherwise the join goes from its USER_APP_ID back to the original. The "Ref" aliases hold
     * the counterpart's info and web app rows.
     */
    public Row getDevelopmentOrProdcutionAppRow(Long appid, Long sharedByZuid,boolean isProdApp)throws Exception{
        String ALIAS = "Ref";
        Persistence pers = AppCreatorUtil.getPersistence(""+sharedByZuid);
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        sql.addSelectColumn(new Column(ALIAS+"WebApplication","*"));
        
        // The first join links the given web app to its info row by link name.
        Join j1 = new Join("WebApplication","APPLICATION_INFO",new String[]{"LINK_NAME"},new String[]{"CALLBACK_URL"},2);
        sql.addJoin(j1);
        
        // The two branches only swap which installation column matches the given app.
        if(isProdApp){
            Join j2 = new Join("APPLICATION_INFO","APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"OWNER_APP_ID"},2);
            sql.addJoin(j2);
            
            Join j3 = new Join("APP_INSTALLATION_INFO","APPLICATION_INFO",new String[]{"USER_APP_ID"},new String[]{"APP_ID"},
                                    "APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO",2);
            sql.addJoin(j3);
        }else{
            Join j2 = new Join("APPLICATION_INFO","APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"},2);
            sql.addJoin(j2);

            Join j3 = new Join("APP_INSTALLATION_INFO","APPLICATION_INFO",new String[]{"OWNER_APP_ID"},new String[]{"APP_ID"},
                                    "APP_INSTALLATION_INFO",ALIAS+"APPLICATION_INFO",2);
            
            sql.addJoin(j3);
        }
        
        // Links the counterpart's info row to its own web app, the row returned at the end.
        Join j4 = new Join(ALIAS+"APPLICATION_INFO","WebApplication",new String[]{"CALLBACK_URL"},
                                    new String[]{"LINK_NAME"},ALIAS+"APPLICATION_INFO",ALIAS+"WebApplication",2);
        sql.addJoin(j4);
        
        // Only installations the sharer made to itself match, since both sharing columns equal
        // sharedByZuid.
        Criteria cr = new Criteria(new Column("WebApplication","APPLICATION_ID"),appid,0);
        cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_BY_ZUID"),sharedByZuid,0));
        cr = cr.and(new Criteria(new Column("APP_INSTALLATION_INFO","SHARED_TO_ZUID"),sharedByZuid,0));
        sql.setCriteria(cr);
        
        DataObject dobj = pers.get(sql);
        return dobj.getRow(ALIAS+"WebApplication");
    }

    /**
     * True unless a patchTaskID property exists and Patch reports a null status for that task. A
     * non-numeric task id throws.
     */
    public boolean isApplyPatchCompletedForProductionApp(Long appid)throws Exception{
        boolean applyPatchCompleted = true;
        Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"),appid,0);
        cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"),"patchTaskID",0));
        DataObject dobj = AppCreatorUtil.getPersistence().get("APPLICATION_INFO_PROPERTIES", cr);
        Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
        if(appInfoProp != null){
            String taskID = (String)appInfoProp.get("PROP_VALUE");
            Patch patch = Patch.getInstance();
            // Only a null status means not completed. Any other value counts as done.
            String status = patch.getPatchStatus(Long.parseLong(taskID));
            if(status == null)
                applyPatchCompleted = false;
        }
        return applyPatchCompleted;
    }

    /**
     * True when the app has a property with this name. The given zuid's store is used when
     * provided, the default store otherwise.
     */
    public boolean isPropertyPresent(String zuid,Long appid,String propName)throws Exception{
        Persistence pers =null;
        if(zuid != null)
            pers = AppCreatorUtil.getPersistence(zuid);
        else
            pers = AppCreatorUtil.getPersistence();
        Criteria cr = new Criteria(new Column("APPLICATION_INFO_PROPERTIES","APP_ID"),appid,0);
        cr = cr.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES","PROP_NAME"),propName,0));
        DataObject dobj = pers.get("APPLICATION_INFO_PROPERTIES", cr);
        Row appInfoProp = dobj.getRow("APPLICATION_INFO_PROPERTIES");
        if(appInfoProp != null){
            return true;
        }
        return false;
    }

    /**
     * The logo stored by uploadLogo for this app, or null when the app or its file is missing.
     */
    public InputStream getLogoAsStream(Long appId) {
        // Uses the fixed path that uploadLogo writes to.
        return getAppFileAsStream(appId, "/" + appId + "/LOGO.gif");
    }

    /**
     * The icon stored by uploadIcon for this app, or null when the app or its file is missing.
     */
    public InputStream getIconAsStream(Long appId) {
        return getAppFileAsStream(appId, "/" + appId + "/ICON.gif");
    }

    /**
     * Checks that the app exists in the store chosen by its id, then reads filePath from the
     * owner's file store. Errors are logged and give null.
     */
    private InputStream getAppFileAsStream(Long appId, String filePath) {
        try {
            // The app's OWNER_ZUID, not the caller, decides which file store is read.
            Row appRow = AppCreatorUtil.getPersistence(appId).get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0)).getRow("APPLICATION_INFO");
            if (appRow == null) {
                return null;
            }
            FileStoreBean fsb = (FileStoreBean) com.adventnet.mfw.bean.BeanUtil.lookup("FileStoreBean");
            return fsb.getFileAsStream((Long) appRow.get("OWNER_ZUID"), filePath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while reading " + filePath, e);
            return null;
        }
    }

    /**
     * The owner's apps published to the gallery, newest first; ten at most unless nolimit.
     */
    public ArrayList<ApplicationInfo> getPublishedApplications(Long ownerzuid, boolean nolimit) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        query.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0);
        query.setCriteria(criteria.and(new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), true, 0)));
        query.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "PUBLISHED_TIME"), false));
        if (!nolimit) {
            // Without nolimit, Range(1, 10) caps the list at ten.
            query.setRange(new Range(1, 10));
        }
        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        Iterator<Row> rows = AppCreatorUtil.getPersistence(ownerzuid + "").get(query).getRows("APPLICATION_INFO");
        while (rows.hasNext()) {
            apps.add(getAppInfo(rows.next()));
        }
        return apps;
    }

    /**
     * The users to whom the signed-in developer's apps are published.
     */
    public ArrayList getMyCustomers() throws Exception {
        // Uses the zuid of the signed-in user.
        return getMyCustomers(com.adventnet.appcreator.util.CreatorIAMUtil.getCurrentZuid());
    }

    /**
     * The users to whom this developer's apps are published (APPLICATION_USERS), each once.
     */
    public ArrayList getMyCustomers(Long developerZuid) throws Exception {
        // Reads the developer's store and keeps only users of apps this developer owns.
        Persistence pers = AppCreatorUtil.getPersistence(developerZuid + "");
        SelectQuery query = new SelectQueryImpl(new Table("APPLICATION_USERS"));
        query.addSelectColumn(new Column("APPLICATION_USERS", "*"));
        query.addJoin(new Join("APPLICATION_USERS", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), developerZuid, 0));
        ArrayList<String> customers = new ArrayList<String>();
        Iterator<Row> rows = pers.get(query).getRows("APPLICATION_USERS");
        while (rows.hasNext()) {
            String userName = (String) rows.next().get("USER_NAME");
            // Null names are skipped, and a user of several apps is listed once.
            if (userName != null && !customers.contains(userName)) {
                customers.add(userName);
            }
        }
        return customers;
    }

    /**
     * The active users of the app owner's workspaces, to whom the app may be published.
     */
    public HashMap getClients(ApplicationInfo info) throws Exception {
        // Delegates to AppInstallation with the owner's zuid as a string.
        return AppInstallation.getInstance().getMyWorkSpaceActiveUsers(String.valueOf(info.getOwnerzuid()));
    }

    /**
     * Publishes the app's latest version privately to the given clients.
     */
    public void installAppToClients(Long[] clients, String agentToken, long appId) throws Exception {
        // Picks the app's version in the default store and passes clients, app id and VERSION_ID
        // to AppPublish.
        SelectQuery query = new SelectQueryImpl(new Table("VERSION_INFO"));
        query.addSelectColumn(new Column("VERSION_INFO", "*"));
        query.setCriteria(new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0));
        // VERSION_ID descending makes getFirstRow return the row with the highest version id.
        query.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION_ID"), false));
        Row versionRow = AppCreatorUtil.getPersistence().get(query).getFirstRow("VERSION_INFO");
        if (versionRow == null) {
            throw new RuntimeException("No such application exists");
        }
        // An app with no version throws above, so AppPublish is only called with a real version
        // id.
        AppPublish.getInstance().addClientsForPrivatePublish(clients, appId, (Long) versionRow.get("VERSION_ID"));
    }
}
