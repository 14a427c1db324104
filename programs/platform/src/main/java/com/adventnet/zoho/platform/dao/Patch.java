/*
 * Checks whether a user's installed app lags behind its owner's published version and applies
 * patches and data moves between app copies. Version checks compare the highest matching
 * VERSION_INFO version in the owner's store with the VERSION kept in APP_INSTALLATION_INFO in the
 * user's store. A patch goes through the six-argument apply: it backs up the target app, runs the
 * script bean's patch, records new version numbers, and mails the user on failure. Copying data
 * pages each old form's records into the matching new form through migrateRecords, collecting
 * selection-list details as it goes. Only after every form is copied does migrateRelationalData
 * rebuild the selection-list links from those details.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.bean.DelugeScriptLocal;
import com.adventnet.appcreator.objects.CreatorRequest;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.CreatorExceptionTag;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SendMailUtil;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.FileStoreBean;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.dmo.util.BackupUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Has no instance fields, so every method works only from its arguments and the database; callers
 * reach it through getInstance.
 */
public class Patch {

    public static final int COPY_APP_DATA = 0;

    public static final int INSTALLED_APP = 1;

    public static final int PRODUCTION_APP = 2;

    private static final Logger LOGGER = Logger.getLogger(Patch.class.getName());

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Patch patch = null;

    /**
     * Last stamp handed out by nextFileStamp; it is read and written only inside that static
     * synchronized method, so all threads draw from one increasing sequence.
     */
    private static long lastFileStamp = 0L;

    public static Patch getInstance() {
        if (patch == null) {
            patch = new Patch();
        }
        return patch;
    }

    /**
     * Returns the callback url of the user's latest installed copy of the owner's application
     *
     * @param userZUID
     * @param ownerzuid
     * @param callbackUrl
     * @return callback url
     * @throws Exception
     */
    public String getInstalledAppCallbackUrl(Long userZUID, Long ownerzuid, String callbackUrl) throws Exception {
        // Two lookups in two stores: the owner's APPLICATION_INFO row by callback URL in the
        // owner's store, then the user's installation of that app in the user's store. A missing
        // row at either step returns null.
        Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuid + "");
        SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        versionQuery.addSelectColumn(new Column(null, "*"));
        Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
        versionQuery.setCriteria(appInfoCriteria);
        DataObject versionDobj = ownerPers.get(versionQuery);
        // If several owner rows pass the filter, only the row getRow returns is used.
        Row appInfoRow = versionDobj.getRow("APPLICATION_INFO");
        if (appInfoRow != null) {
            Long ownerAppId = (Long) appInfoRow.get("APP_ID");
            Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), ownerAppId, 0);
            SelectQuery selectquery = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
            selectquery.addSelectColumn(new Column(null, "*"));
            selectquery.setCriteria(criteria);
            // The join brings in the user's own APPLICATION_INFO row for the installed copy,
            // matching its APP_ID to USER_APP_ID; the returned callback URL is read from that row,
            // not from the owner's.
            selectquery.addJoin(new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[]{"USER_APP_ID"}, new String[]{"APP_ID"}, 2));
            // Sorting VERSION descending and keeping one row picks the highest installed version;
            // with copies installed at 1.0 and 3.0, the 3.0 copy's URL is returned.
            selectquery.addSortColumn(new SortColumn(new Column("APP_INSTALLATION_INFO", "VERSION"), false));
            selectquery.setRange(new Range(1, 1));
            Persistence pers = AppCreatorUtil.getPersistence(userZUID + "");
            DataObject dobj = pers.get(selectquery);
            Row userAppInfoRow = dobj.getRow("APPLICATION_INFO");
            if (userAppInfoRow != null) {
                return (String) userAppInfoRow.get("CALLBACK_URL");
            }
        }
        return null;
    }

    /**
     * Returns the installed app's APPLICATION_INFO row if the owner's latest version differs from the installed version
     *
     * @param userzuid
     * @param userAppId
     * @return APPLICATION_INFO row if new patch exists else null
     * @throws Exception
     */
    public Row getAppRowIfPatchExists(Long userzuid, Long userAppId) throws Exception {
        // Finds the installation by the user's app id in the user's store; the join lets the
        // method return that installed app's APPLICATION_INFO row later.
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "USER_APP_ID"), userAppId, 0);
        SelectQuery selectquery = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        selectquery.addSelectColumn(new Column(null, "*"));
        selectquery.setCriteria(criteria);
        selectquery.addJoin(new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[]{"USER_APP_ID"}, new String[]{"APP_ID"}, 2));
        Persistence pers = AppCreatorUtil.getPersistence(userzuid + "");
        DataObject dobj = pers.get(selectquery);
        Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
        if (appInstallRow != null) {
            Long ownerApplicationId = (Long) appInstallRow.get("OWNER_APP_ID");
            // VERSION is read as a Float; if it is null, Float.equals below reports a difference
            // and the row is returned.
            Float oldVersion = (Float) appInstallRow.get("VERSION");

            SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            versionQuery.addSelectColumn(new Column(null, "*"));
            // The GLOBALAPP and APPLICATION_USERS conditions are joined by or first, and the
            // VERSION_INFO conditions and the owner app id are then and-ed onto that result.
            Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), Boolean.TRUE, 0);
            appInfoCriteria = appInfoCriteria.or(new Criteria(new Column("APPLICATION_USERS", "APP_ID"), null, 1));
            appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
            appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(0), 0));
            appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), ownerApplicationId, 0));
            versionQuery.setCriteria(appInfoCriteria);
            versionQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            versionQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_USERS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            // Descending VERSION with a one-row range keeps only the owner's highest version that
            // passes the filter.
            versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            versionQuery.setRange(new Range(1, 1));
            Persistence ownerPers = null;
            DataObject versionDobj = null;
            try {
                // This overload takes the owner app id, not a user id, to reach the owner's store.
                ownerPers = AppCreatorUtil.getPersistence(ownerApplicationId);
                versionDobj = ownerPers.get(versionQuery);
            }catch (DataAccessException dae){
                LOGGER.log(Level.SEVERE, "Error :: ", dae);
                return null;
            }
            Row appInfoRow = versionDobj.getRow("APPLICATION_INFO");
            if (appInfoRow != null) {
                Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
                Float newVersion = (Float) versionInfoRow.get("VERSION");
                // Any difference counts, not only a newer version: installed 2.0 against owner 1.0
                // also returns the row.
                if (!newVersion.equals(oldVersion)) {
                    // Returns the user's installed APPLICATION_INFO row from the first query, not
                    // the owner's row.
                    return dobj.getRow("APPLICATION_INFO");
                }
            }
        }
        return null;
    }

    /**
     * Checks new patch available, compare current version of production app and installed app
     *
     * @param userzuid
     * @param ownerApplicationId
     * @return true if new patch available else false
     * @throws Exception
     */
    public boolean isPatchAvailable(Long userzuid, Long ownerApplicationId) throws Exception {
        // Passing null makes the overload read the installed version from the user's store.
        return isPatchAvailable(null, userzuid, ownerApplicationId);
    }

    /**
     * Compares the owner's highest matching version with userVersion, or, when userVersion is
     * null, with the highest VERSION among the user's installations of that owner app. Returns
     * false when the owner row or the user's installation is missing, or when the owner store
     * cannot be read.
     */
    public boolean isPatchAvailable(Float userVersion, Long userzuid, Long ownerApplicationId) throws Exception {
        SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        versionQuery.addSelectColumn(new Column(null, "*"));
        // Built the same way as the owner query in getAppRowIfPatchExists, so both methods settle
        // on the same owner version.
        Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), Boolean.TRUE, 0);
        appInfoCriteria = appInfoCriteria.or(new Criteria(new Column("APPLICATION_USERS", "APP_ID"), null, 1));
        appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
        appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(0), 0));
        appInfoCriteria = appInfoCriteria.and(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), ownerApplicationId, 0));
        versionQuery.setCriteria(appInfoCriteria);
        versionQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        versionQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_USERS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
        versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
        versionQuery.setRange(new Range(1, 1));
        Persistence ownerPers = null;
        DataObject versionDobj = null;
        try {
            ownerPers = AppCreatorUtil.getPersistence(ownerApplicationId);
            versionDobj = ownerPers.get(versionQuery);
        }catch (DataAccessException dae){
            LOGGER.log(Level.SEVERE, "Error :: ", dae);
            // Boolean.FALSE unboxes to the primitive false.
            return Boolean.FALSE;
        }
        Row appInfoRow = versionDobj.getRow("APPLICATION_INFO");
        if (appInfoRow != null) {
            Long ownerAppId = (Long) appInfoRow.get("APP_ID");
            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            Float newVersion = (Float) versionInfoRow.get("VERSION");

            Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), ownerAppId, 0);
            SelectQuery selectquery = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
            // Only installation columns are selected, so this lookup needs no join, unlike the one
            // in getAppRowIfPatchExists.
            selectquery.addSelectColumn(new Column("APP_INSTALLATION_INFO", "*"));
            selectquery.setCriteria(criteria);
            selectquery.addSortColumn(new SortColumn(new Column("APP_INSTALLATION_INFO", "VERSION"), false));
            selectquery.setRange(new Range(1, 1));
            // With a given userVersion the user's store is never read: owner 3.0 against
            // userVersion 3.0 gives false, and against 2.0 gives true.
            if (userVersion == null) {
                Persistence pers = AppCreatorUtil.getPersistence(userzuid + "");
                DataObject dobj = pers.get(selectquery);
                Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
                if (appInstallRow != null) {
                    // The highest installed version is used, since the query sorts VERSION
                    // descending with a one-row range.
                    Float oldVersion = (Float) appInstallRow.get("VERSION");
                    if (!newVersion.equals(oldVersion)) {
                        return true;
                    }
                }
            } else {
                if (!newVersion.equals(userVersion)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Apply dev app changes to the production app
     *
     * @param userzuid
     * @param devWebAppId
     * @return true if patch applied else false
     * @throws Throwable
     */
    public boolean applyToProduction(Long userzuid, Long devWebAppId) throws Throwable {
        // Fixed debug marker, logged at SEVERE on every call.
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] Patch applyToProduction");
        boolean isPatchApplied = false;
        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column("APP_INSTALLATION_INFO", "*"));
        // Finds the dev app's installation record in the user's store: WebApplication with
        // devWebAppId, joined to the user's APPLICATION_INFO by LINK_NAME against CALLBACK_URL and
        // OWNER_ZUID, then to APP_INSTALLATION_INFO through APP_ID and USER_APP_ID.
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), userzuid, 0));
        selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, 1));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, 2));
        Criteria appInfoCriteria = new Criteria(new Column("WebApplication", "APPLICATION_ID"), devWebAppId, 0);
        selectquery.setCriteria(appInfoCriteria);
        String userzuidStr = userzuid + "";
        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        DataObject dobj = pers.get(selectquery);
        Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
        // Without an installation record the dev app was never installed from a source app, and
        // the method returns false without changes.
        if (appInstallRow != null) {
            // SHARED_BY_ZUID and OWNER_APP_ID identify the source app this dev app was installed
            // from.
            Long sharedByZUID = (Long) appInstallRow.get("SHARED_BY_ZUID");
            Long ownerAppId = (Long) appInstallRow.get("OWNER_APP_ID");

            // Second query: the source app's WebApplication, matched by CALLBACK_URL against
            // LINK_NAME and OWNER_ZUID against sharedByZUID, plus its VERSION_INFO rows with
            // STATUS 3, sorted by VERSION descending. It runs against the same user store as the
            // first query.
            SelectQuery ownerQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            ownerQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
            ownerQuery.addSelectColumn(new Column("WebApplication", "*"));
            joinCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), new Column("WebApplication", "LINK_NAME"), 0);
            joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), sharedByZUID, 0));
            ownerQuery.addJoin(new Join("APPLICATION_INFO", "WebApplication", joinCriteria, 2));
            ownerQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            ownerQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), ownerAppId, 0);
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(3), 0));
            ownerQuery.setCriteria(criteria);
            Persistence ownerPers = AppCreatorUtil.getPersistence(userzuidStr);
            DataObject ownerDobj = ownerPers.get(ownerQuery);
            Row ownerWebAppRow = ownerDobj.getRow("WebApplication");
            if (ownerWebAppRow != null) {
                // prodWebAppId is the patch target; the dev app is only read to generate content.
                Long prodWebAppId = (Long) ownerWebAppRow.get("APPLICATION_ID");
                String appName = (String) ownerWebAppRow.get("APPLICATION_NAME");
                String callbackUrl =  (String) ownerWebAppRow.get("LINK_NAME");
                Row versionInfoRow = ownerDobj.getRow("VERSION_INFO");
                // Without a VERSION_INFO row nothing is applied and the method returns false.
                if (versionInfoRow != null) {
                    DelugeScriptLocal ownerDSBean = AppScriptUtil.getScriptBean(userzuidStr);
                    // Generates the dev app's full definition as text, which apply then lays over
                    // the production app.
                    String appContent = ownerDSBean.generateApplication(devWebAppId, userzuidStr);
                    // ownerDobj is passed as apply's user data object with null owner arguments.
                    // apply therefore takes this WebApplication row for its backup and bumps this
                    // VERSION_INFO row, but skips the installation-version sync.
                    apply(userzuid, prodWebAppId, appContent, ownerDobj, null, null);
                    isPatchApplied = true;
                    // Runs only after apply returns; if apply throws, this update and the mail are
                    // skipped and the Throwable reaches the caller.
                    ApplicationDao.getInstance().addOrUpdateAppProperties(devWebAppId.longValue(), new String[]{"lastUpdated"}, new String[]{"" + System.currentTimeMillis()});
                }
                // The success mail is sent on a best-effort basis: any failure in building or
                // sending it is logged, and the method still returns true.
                if (isPatchApplied) {
                    try {
                        String userScreenName = Util.getScreenName(userzuid);
                        String userEmailId = AppCreatorUtil.getEmailFromZuid(userzuid);
                        String mailSubject = "Production version updated - " + appName;
                        String fromAddr = DataModelConstants.MAILAPIEMAIL_KEY;
                        StringBuffer mailContent = new StringBuffer();
                        mailContent.append("Dear " + userScreenName + ", <br><br>");
                        mailContent.append("Production version of application <a href='https://creator.zoho.com/"+userScreenName+"/"+callbackUrl+"/'>" + appName + "</a> has been successfully updated.<br><br>");
                        mailContent.append("Thanks, <br>");
                        mailContent.append("Zoho Creator <br><br>");
                        mailContent.append("<br>PS: This is a System generated email and please do not reply to this mail.");
                        // Sent as an HTML notification to the user's own address.
                        SendMailUtil.sendUserNotificationMails(fromAddr, userEmailId, mailSubject, mailContent.toString(), "HTML", "Notification", null, "", "", false);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,"Exception occured while sending message: ",e);
                    }
                }
            }
        }
        return isPatchApplied;
    }

    /**
     * Applies the given app content to the user's application
     *
     * @param userzuid
     * @param userWebAppId
     * @param appContent
     * @throws Exception
     */
    public void apply(Long userzuid, Long userWebAppId, String appContent) throws Exception {
        // Runs the script bean's patch for userWebAppId in the user's own account. It does no
        // backup or version bookkeeping; the six-argument apply adds those around this call.
        String userzuidStr = userzuid + "";
        DelugeScriptLocal userDSBean = AppScriptUtil.getScriptBean(userzuidStr);
        CreatorRequest populateRequest = new CreatorRequest(null, userzuidStr);
        userDSBean.applyPatchForApp(appContent, userWebAppId, userzuidStr, populateRequest);

    }

    /**
     * Apply changes to installed app
     *
     * @param userzuid
     * @param userWebAppId
     * @param appContent
     * @param userDobj
     * @param ownerzuid
     * @param ownerDobj
     * @throws Throwable
     */

    public void apply(Long userzuid, Long userWebAppId, String appContent, DataObject userDobj, Long ownerzuid, DataObject ownerDobj) throws Throwable {
        // userDobj must hold a WebApplication row: its LINK_NAME names the backup and share
        // details, and its APPLICATION_NAME goes into the failure mail.
        Row webAppRow = userDobj.getRow("WebApplication");
        String callbackUrl = (String) webAppRow.get("LINK_NAME");
        String appName = (String) webAppRow.get("APPLICATION_NAME");
        String userzuidStr = userzuid + "";
        Persistence userPers = AppCreatorUtil.getPersistence(userzuidStr);
        String storeName = Util.getScreenName(userzuid);
        ApplicationDao dao = ApplicationDao.getInstance();
        // The backup is taken before the patch runs, so it exists even when the patch fails; its
        // file name later becomes DATA_PATH.
        String fileName = dao.backupAppForAppCloning(userzuid, callbackUrl, storeName, true);
        // The returned share details are not kept here.
        BackupUtil.backupShareDetails(callbackUrl);
        try {
            // Everything from here to the end of the try counts as the patch. A Throwable from any
            // step, including the version writes, triggers the failure handling below.
            apply(userzuid, userWebAppId, appContent);
            // When ownerDobj is given, it must hold VERSION_INFO and APP_INSTALLATION_INFO rows,
            // and ownerzuid must be set to reach the owner's store. Both installation rows get the
            // owner's version, e.g. 3.0, so later version checks compare equal.
            if (ownerDobj != null) {
                Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuid + "");
                Row versionInfoRow = ownerDobj.getRow("VERSION_INFO");
                Float newVersion = (Float) versionInfoRow.get("VERSION");

                Row userAppInstRow = userDobj.getRow("APP_INSTALLATION_INFO");
                userAppInstRow.set("VERSION", newVersion);
                userDobj.updateRow(userAppInstRow);
                // The user side is saved before the owner side, so a failure on the owner side
                // leaves the user's installation already updated.
                userPers.update(userDobj);

                Row ownerAppInstRow = ownerDobj.getRow("APP_INSTALLATION_INFO");
                ownerAppInstRow.set("VERSION", newVersion);
                ownerDobj.updateRow(ownerAppInstRow);
                ownerPers.update(ownerDobj);

            }
            // Bumping VERSION_INFO sits in its own try: any exception here is caught and ignored,
            // and the patch still counts as a success.
            try {
                Row versionRow = userDobj.getRow("VERSION_INFO");
                if (versionRow != null) {
                    Float version = (Float) versionRow.get("VERSION");
                    // Example: version 2.0 becomes 3.0, and DATA_PATH records the backup file
                    // taken before the patch.
                    versionRow.set("VERSION", version + 1);
                    versionRow.set("DATA_PATH", fileName);
                    userDobj.updateRow(versionRow);
                    userPers.update(userDobj);
                }
            } catch (Exception e) {//No i18n
            }

        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            LOGGER.log(Level.SEVERE, "Error in applyPatch ", e);

            // The user mail is attempted only when an address is found. A failure here is logged
            // and does not replace the original error.
            try {
                String userEmailId = AppCreatorUtil.getEmailFromZuid(userzuid);
                if (userEmailId != null) {
                    StringBuffer mailContent = new StringBuffer();
                    String subject = "Problem while updating application " + appName; //No I18N
                    mailContent.append("Dear " + storeName + ", \n\n");
                    mailContent.append("There is some problem while updating your application " + appName + ".\n\n");
                    mailContent.append("Please contact " + DataModelConstants.SUPPORT_EMAILID + " for more details.\n\n");
                    mailContent.append("Thanks, \n");
                    mailContent.append("Zoho Creator \n\n");
                    mailContent.append("PS: This is a System generated email and please do not reply to this mail.");
                    SendMailUtil.sendUserNotificationMails(DataModelConstants.MAILAPIEMAIL_KEY, userEmailId, subject, mailContent.toString(), "TEXT", "Notification", null, "", "", false);
                }
            }catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error in applying patch sendMail to user : ", ex);
            }

            // Builds a diagnostic message naming the host, both accounts and the target app id. It
            // is logged with the APPLY_PATCH_ISSUE tag and the original Throwable.
            try {
                boolean isLocalServer = PropertiesUtil.StaticResource.getIsDevSetup();
                String message = "Problem while applying patch\n";
                message += "\nIs Local Server : " + isLocalServer;
                message += "\nCreator Host : " + DataModelConstants.ZC_SETUPNAME;
                message += "\n\nApplication Details:\n";
                message += "\nFrom Account : " + ownerzuid;
                message += "\nTo Account : " + userzuid;
                message += "\nTo App : " + userWebAppId;
                LOGGER.log(Level.SEVERE,CreatorExceptionTag.APPLY_PATCH_ISSUE.toString()+" :: [Apply Patch] Problem while applying patch "+message,e);
            }
            catch (Exception se) {
                LOGGER.log(Level.SEVERE, "Error in cloneAndCreateApp sendMail error : ", se);
            }
            // Rethrown after notifying, so callers such as applyToProduction see the failure and
            // skip their own follow-up steps.
            throw e;
        }
    }
    /**
     * Returns user old callback url DataObject
     *
     * @param userzuid
     * @param newAppId
     * @return DataObject holding the new app info and the latest older installation
     * @throws Exception
     */
    public DataObject getOldCallbackUrlDO(Long userzuid, Long newAppId) throws Exception {
        // Works within the user's store. NEW_APP_INFO is the new app and NEW_INSTALLATION_INFO its
        // installation. OLD_INSTALLATION_INFO is another installation of the same OWNER_APP_ID,
        // and OLD_APP_INFO is that installation's app.
        Criteria appInfoCriteria = new Criteria(new Column("NEW_APP_INFO", "APP_ID"), newAppId, 0);
        // The two comparisons, with operators 1 and 7, relate the other installation's USER_APP_ID
        // and VERSION to those of the new installation.
        Criteria appInstallCriteria = new Criteria(new Column("OLD_INSTALLATION_INFO", "USER_APP_ID"), new Column("NEW_INSTALLATION_INFO", "USER_APP_ID"), 1);
        appInstallCriteria = appInstallCriteria.and(new Criteria(new Column("OLD_INSTALLATION_INFO", "VERSION"), new Column("NEW_INSTALLATION_INFO", "VERSION"), 7));
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO", "NEW_APP_INFO"));
        selectquery.addSelectColumn(new Column("NEW_APP_INFO", "*"));
        selectquery.addSelectColumn(new Column("OLD_APP_INFO", "*"));
        selectquery.addSelectColumn(new Column("OLD_INSTALLATION_INFO", "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, "NEW_APP_INFO", "NEW_INSTALLATION_INFO", 2));
        selectquery.addJoin(new Join("APP_INSTALLATION_INFO", "APP_INSTALLATION_INFO", new String[]{"OWNER_APP_ID"}, new String[]{"OWNER_APP_ID"}, "NEW_INSTALLATION_INFO", "OLD_INSTALLATION_INFO", 2));
        selectquery.addJoin(new Join("APP_INSTALLATION_INFO", "APPLICATION_INFO", new String[]{"USER_APP_ID"}, new String[]{"APP_ID"}, "OLD_INSTALLATION_INFO", "OLD_APP_INFO", 2));
        selectquery.setCriteria(appInfoCriteria.and(appInstallCriteria));
        // Descending old VERSION with a one-row range picks the highest version that passes the
        // filter; of old copies at 1.0 and 2.0, the 2.0 copy is chosen.
        selectquery.addSortColumn(new SortColumn(new Column("OLD_INSTALLATION_INFO", "VERSION"), false));
        selectquery.setRange(new Range(1, 1));
        Persistence pers = AppCreatorUtil.getPersistence(userzuid + "");
        // When nothing matches, the DataObject has no OLD_APP_INFO row, and copyData treats that
        // as nothing to copy.
        return pers.get(selectquery);
    }

    /**
     * Copies old app data to new app
     *
     * @param userzuid
     * @param newAppId
     * @return true if an older installed app was found and its data copied else false
     * @throws Exception
     */
    public boolean copyData(Long userzuid, Long newAppId) throws Exception {
        String callbackUrl = null;
        String userzuidStr = userzuid + "";
        DataObject dobj = getOldCallbackUrlDO(userzuid, newAppId);
        Row appInfoRow = dobj.getRow("OLD_APP_INFO");
        // No older installation means no records copied, no sharing and no property row.
        if (appInfoRow == null) {
            return false;
        }
        callbackUrl = (String) appInfoRow.get("CALLBACK_URL");
        String newCallbackUrl = (String)dobj.getValue("NEW_APP_INFO", "CALLBACK_URL", (Row) null);
         // Copies records first; sharing and the property row follow only if this returns without
         // throwing.
         copyData(userzuidStr, callbackUrl, newCallbackUrl);

        // The old app's share list is read and reapplied through BackupUtil.shareToUsers to the
        // new app's callback URL.
        Hashtable shareDetails = BackupUtil.backupShareDetails(callbackUrl);
        BackupUtil.shareToUsers(shareDetails, -1L, userzuidStr,(String) dobj.getRow("NEW_APP_INFO").get("CALLBACK_URL"), false);

        // Marks the new app with IS_DATA_COPIED_FROM_OLDAPP set to true. The row is added to the
        // query's DataObject and saved by pers.update together with whatever else that object
        // holds.
        Row row = new Row("APPLICATION_INFO_PROPERTIES");
        row.set("APP_ID", dobj.getRow("NEW_APP_INFO").get("APP_ID"));
        row.set("PROP_NAME", "IS_DATA_COPIED_FROM_OLDAPP");
        row.set("PROP_VALUE", "true");
        dobj.addRow(row);
        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        pers.update(dobj);
        return true;
    }

    /**
     * Copies old app data to new app
     *
     * @param userzuidStr
     * @param callbackUrl
     * @param newCallbackUrl
     * @throws Exception
     */
    private void copyData(String userzuidStr, String callbackUrl, String newCallbackUrl) throws Exception {
        // One query loads an app's whole form structure. It joins WebApplication to Tab_Layout by
        // LAYOUT_ID, then to Page_Component by PAGE_ID, then to Form where PAGE_COMPONENT_ID meets
        // FORM_ID, then to Form_Component by FORM_ID, and, with join type 1 instead of 2, to
        // Form_Select_Option.
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("WebApplication"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        String[] baseTableColumns = {"LAYOUT_ID"};
        String[] referencedTableColumns = {"LAYOUT_ID"};
        Join join = new Join("WebApplication", "Tab_Layout", baseTableColumns, referencedTableColumns, 2);
        selectQuery.addJoin(join);

        baseTableColumns = new String[]{"PAGE_ID"};
        referencedTableColumns = new String[]{"PAGE_ID"};
        join = new Join("Tab_Layout", "Page_Component", baseTableColumns, referencedTableColumns, 2);
        selectQuery.addJoin(join);

        baseTableColumns = new String[]{"PAGE_COMPONENT_ID"};
        referencedTableColumns = new String[]{"FORM_ID"};
        join = new Join("Page_Component", "Form", baseTableColumns, referencedTableColumns, 2);
        selectQuery.addJoin(join);

        baseTableColumns = new String[]{"FORM_ID"};
        referencedTableColumns = new String[]{"FORM_ID"};
        join = new Join("Form", "Form_Component", baseTableColumns, referencedTableColumns, 2);
        selectQuery.addJoin(join);

        baseTableColumns = new String[]{"FORM_COMPONENT_ID"};
        referencedTableColumns = new String[]{"FORM_COMPONENT_ID"};
        join = new Join("Form_Component", "Form_Select_Option", baseTableColumns, referencedTableColumns, 1);
        selectQuery.addJoin(join);
        selectQuery.addSortColumn(new SortColumn(new Column("Form", "FORM_ID"), true));
        selectQuery.setCriteria(new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0));

        // The clone keeps every join and the sort and changes only the criteria, so the old and
        // new DataObjects have the same shape and can be matched table by table.
        SelectQuery newSQ = (SelectQuery) selectQuery.clone();
        newSQ.setCriteria(new Criteria(new Column("WebApplication", "LINK_NAME"), newCallbackUrl, 0));

        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        DataObject oldAppDO = pers.get(selectQuery);
        DataObject newAppDO = pers.get(newSQ);

        // The three maps carry state across forms: formSelListMap holds selection-list details by
        // new FORM_ID, oldFormDataMap holds fetched pages by old table name, and newFormDataMap
        // holds built pages by new table name.
        Iterator<Row> oldFormRows = oldAppDO.getRows("Form");
        HashMap formSelListMap = new HashMap();
        HashMap oldFormDataMap = new HashMap();
        HashMap newFormDataMap = new HashMap();
        while (oldFormRows.hasNext()) {
            Row oldFormRow = oldFormRows.next();
            int formType = (Integer) oldFormRow.get("FORM_TYPE");
            // Forms of type 2 are not migrated.
            if (formType == 2) {
                continue;
            }
            // Old and new forms are paired through their page components: the new component is
            // found by COMPONENT_NAME against the old row's value at column index 2. Old forms
            // with no match in the new app are skipped.
            Row oldPCRow = oldAppDO.getRow("Page_Component", oldFormRow);
            Row newPCRow = newAppDO.getRow("Page_Component", new Criteria(new Column("Page_Component", "COMPONENT_NAME"), oldPCRow.get(2), 0));
            if (newPCRow != null) {
                Row newFormRow = newAppDO.getRow("Form", newPCRow);
                migrateRecords(userzuidStr, oldFormRow, newFormRow, oldAppDO, newAppDO, pers, formSelListMap, oldFormDataMap, newFormDataMap);
            }
        }

        // Selection-list values point at rows of other forms, so they are linked only after every
        // form's records exist. migrateRelationalData runs once for each new form that recorded
        // details.
        Iterator itr = formSelListMap.keySet().iterator();
        while (itr.hasNext()) {
            Long newFormID = (Long) itr.next();
            HashMap selListDetailsMap = (HashMap) formSelListMap.get(newFormID);
            migrateRelationalData(pers, selListDetailsMap, newAppDO, oldFormDataMap, newFormDataMap);
        }
    }

    /**
     * Copies one form's records page by page into the new form's table, pairing fields by label
     * name. Uploaded files are copied under new names. Along the way it collects what
     * migrateRelationalData needs to rebuild selection-list links.
     */
    private void migrateRecords(String userzuidStr, Row oldFormRow, Row newFormRow, DataObject oldAppDO, DataObject newAppDO, Persistence pers, HashMap formSelListMap, HashMap oldFormDataMap, HashMap newFormDataMap) throws Exception {
        String oldFrmTbName = (String) oldFormRow.get(4);
        String newFrmTbName = (String) newFormRow.get(4);
        // Rows of the new table matching this criteria are deleted before copying starts.
        pers.delete(new Criteria(new Column(newFrmTbName, newFrmTbName + "_PK"), null, 1));
        // Pages hold 10000 rows starting at index 1. With 25000 old rows the loop reads from
        // indexes 1, 10001 and 20001, and stops after the third page returns 5000 rows.
        int startIndex = 1;
        int limit = 10000;
        List oldDataList = new ArrayList();
        List newDataList = new ArrayList();
        while (true) {
            SelectQuery sq = new SelectQueryImpl(new Table(oldFrmTbName));
            sq.addSelectColumn(new Column(null, "*"));
            // Sorting by the _PK column keeps the paging order stable from one page to the next.
            sq.addSortColumn(new SortColumn(new Column(oldFrmTbName, oldFrmTbName + "_PK"), true));
            sq.setRange(new Range(startIndex, limit));
            DataObject oldData = pers.get(sq);
            int oldDataSize = oldData.size(oldFrmTbName);
            // An empty page ends the loop before either list grows. With exactly 10000 records
            // both lists end with one entry, and with none both stay empty.
            if (oldDataSize == 0) {
                oldFormDataMap.put(oldFrmTbName, oldDataList);
                newFormDataMap.put(newFrmTbName, newDataList);
                break;
            }
            // oldDataList and newDataList grow in step, one entry per non-empty page, and
            // migrateRelationalData pairs them by index.
            oldDataList.add(oldData);
            // Holds this page's new rows. It is saved even when it holds none, so newDataList
            // keeps one entry per page.
            DataObject data = DataAccess.constructDataObject();
            Properties oldLblNameVsColName = new Properties();
            List<String> oldFCList = new ArrayList();
            List<String> oldFUFList = new ArrayList();
            List<String> oldSelList = new ArrayList();
            Properties oldSelLblNameVsRefTbName = new Properties();
            Properties oldSelRefTbNameVsRefColName = new Properties();
            HashMap<String, DataObject> oldSelLblNameVsDO = new HashMap();
            HashMap<String, DataObject> oldSelLblNameVsRefDO = new HashMap();
            Iterator<Row> oldFCRows = oldAppDO.getRows("Form_Component", oldFormRow);
            while (oldFCRows.hasNext()) {
                Row oldFCRow = oldFCRows.next();
                // Component rows are read by column index: 6 gives the component type, 5 the label
                // name and 12 the column name. The label name is the key that pairs old and new
                // fields.
                Integer oldComType = (Integer) oldFCRow.get(6);
                String oldLabelName = (String) oldFCRow.get(5);
                String oldColName = (String) oldFCRow.get(12);
                // component types 12 and 13 are selection lists, 18 is a file upload field
                if (oldComType.intValue() == 12 || oldComType.intValue() == 13) {
                    Row oldFromSelRow = oldAppDO.getRow("Form_Select_Option", oldFCRow);
                    String oldSelOptTbName = (String) oldFromSelRow.get(4);
                    // Index 3 of the select-option row gives the referenced component id, and
                    // index 4 the option table name.
                    Long oldSelOptRefFC = (Long) oldFromSelRow.get(3);
                    String oldSelRefTbName = null;
                    Row oldSelRefFCRow = oldAppDO.getRow("Form_Component", new Criteria(new Column("Form_Component", "FORM_COMPONENT_ID"), oldSelOptRefFC, 0));
                    // A selection list may point to a form on another page, which oldAppDO does
                    // not hold. The reference column name is recorded in both branches.
                    if (oldSelRefFCRow == null) {
                        //If selection list is referred from other page then we canot get the Form Component row from oldAppDO, so fetch complete row from database
                        SelectQuery selRefTbSq = new SelectQueryImpl(new Table("Form_Component"));
                        selRefTbSq.addSelectColumn(new Column("Form", "FORM_ID"));
                        selRefTbSq.addSelectColumn(new Column("Form", "TABLE_NAME"));
                        selRefTbSq.addSelectColumn(new Column("Form_Component", "FORM_COMPONENT_ID"));
                        selRefTbSq.addSelectColumn(new Column("Form_Component", "COLUMN_NAME"));
                        selRefTbSq.addJoin(new Join("Form_Component", "Form", new String[]{"FORM_ID"}, new String[]{"FORM_ID"}, 2));
                        selRefTbSq.setCriteria(new Criteria(new Column("Form_Component", "FORM_COMPONENT_ID"), oldSelOptRefFC, 0));
                        DataObject selRefTbDo = pers.get(selRefTbSq);
                        oldSelRefTbName = (String) selRefTbDo.getRow("Form").get(4);
                        oldSelRefTbNameVsRefColName.setProperty(oldSelRefTbName, (String) selRefTbDo.getRow("Form_Component").get(12));
                    } else {
                        Row oldSelRefFormRow = oldAppDO.getRow("Form", oldSelRefFCRow);
                        oldSelRefTbName = (String) oldSelRefFormRow.get(4);
                        oldSelRefTbNameVsRefColName.setProperty(oldSelRefTbName, (String) oldSelRefFCRow.get(12));
                    }
                    oldSelList.add(oldLabelName);
                    // The option table and the referenced form's table are each loaded whole, once
                    // per selection list on every page.
                    oldSelLblNameVsDO.put(oldLabelName, pers.get(oldSelOptTbName, (Criteria)null));
                    oldSelLblNameVsRefDO.put(oldLabelName, pers.get(oldSelRefTbName, (Criteria)null));
                    oldSelLblNameVsRefTbName.setProperty(oldLabelName, oldSelRefTbName);

                } else if (oldColName != null) {
                    // Fields with no column name are not copied.
                    oldLblNameVsColName.setProperty(oldLabelName, oldColName);
                    if (oldComType.intValue() == 18) {
                        oldFUFList.add(oldLabelName);
                    } else {
                        oldFCList.add(oldLabelName);
                    }
                }
            }
            // Rows are built when the old form has at least one plain, upload or selection-list
            // field. A form with none of these gets an empty DataObject for each page and no entry
            // in formSelListMap.
            if (oldFCList.size() > 0 || oldFUFList.size() > 0 || oldSelList.size() > 0) {
                Properties newLblNameVsColName = new Properties();
                List<String> newFCList = new ArrayList();
                List<String> newFUFList = new ArrayList();
                List<String> newSelList = new ArrayList();
                Properties newSelLblNameVsRefTbName = new Properties();
                Properties newSelLblNameVsTbName = new Properties();
                Properties newSelLblNameVsRefFCID = new Properties();
                HashMap<String, DataObject> newSelLblNameVsRefDO = new HashMap();
                Iterator<Row> newFCRows = newAppDO.getRows("Form_Component", newFormRow);
                while (newFCRows.hasNext()) {
                    Row newFCRow = newFCRows.next();
                    Integer newComType = (Integer) newFCRow.get(6);
                    String newLabelName = (String) newFCRow.get(5);
                    String newColName = (String) newFCRow.get(12);
                    // A new selection list is used only if the old form had a selection list with
                    // the same label. A new selection list whose label was a plain field in the
                    // old form falls through to the plain branch and gets the old value copied.
                    if ((newComType.intValue() == 12 || newComType.intValue() == 13) && oldSelList.contains(newLabelName)) {
                        Row newFromSelRow = newAppDO.getRow("Form_Select_Option", newFCRow);
                        String newSelOptTbName = (String) newFromSelRow.get(4);
                        Long newSelOptRefFC = (Long) newFromSelRow.get(3);
                        newSelList.add(newLabelName);
                        newSelLblNameVsTbName.setProperty(newLabelName, newSelOptTbName);
                        // The referenced component id is stored as a string because Properties
                        // holds strings; migrateRelationalData parses it back.
                        newSelLblNameVsRefFCID.setProperty(newLabelName, newSelOptRefFC + "");
                    } else if (newColName != null) {
                        newLblNameVsColName.setProperty(newLabelName, newColName);
                        if (newComType.intValue() == 18) {
                            // Upload and plain fields are copied only when the old form had a
                            // field of the same label and the same kind.
                            if (oldFUFList.contains(newLabelName)) {
                                newFUFList.add(newLabelName);
                            }
                        } else {
                            if (oldFCList.contains(newLabelName)) {
                                newFCList.add(newLabelName);
                            }

                        }
                    }
                }
                // Each old row on this page becomes one new row with only the paired fields set.
                Iterator<Row> oldDataRows = oldData.getRows(oldFrmTbName);
                while (oldDataRows.hasNext()) {
                    Row oldRow = oldDataRows.next();
                    Row newRow = new Row(newFrmTbName);
                    for (int i = 0; i < newFCList.size(); i++) {
                        String labelName = newFCList.get(i);
                        // Values are copied as read, with no type conversion between the old and
                        // new columns.
                        newRow.set(newLblNameVsColName.getProperty(labelName), oldRow.get(oldLblNameVsColName.getProperty(labelName)));
                    }
                    for (int i = 0; i < newFUFList.size(); i++) {
                        String labelName = newFUFList.get(i);
                        String newColName = newLblNameVsColName.getProperty(labelName);
                        String oldColName = oldLblNameVsColName.getProperty(labelName);
                        String oldValue = (String) oldRow.get(oldColName);
                        // Each copied upload gets a new stored name. The name is the current
                        // milliseconds, raised past the last name given so none repeat, then "_",
                        // then the old name after its first "_" when that
                        // "_" is not the first character, or else the whole old name. For example
                        // "123_photo.png" and "photo.png" both become "<millis>_photo.png". Null
                        // or empty values, and files missing from the store, leave the field unset
                        // in the new row.
                        String newValue = nextFileStamp() + "_";
                        if (oldValue == null || oldValue.length() == 0) {
                            continue;
                        }
                        if (oldValue.indexOf("_") > 0) {
                            newValue += oldValue.substring(oldValue.indexOf("_") + 1);
                        } else {
                            newValue += oldValue;
                        }
                        // Both the old and new files live in the same user's file store, at paths
                        // formed by prefixing a slash to the stored name.
                        Long userZUID = Long.parseLong(userzuidStr);
                        FileStoreBean fsb = (FileStoreBean) BeanUtil.lookup("FileStoreBean", userzuidStr);
                        InputStream is = null;
                        try {
                            is = fsb.getFileAsStream(userZUID, "/" + oldValue);
                        } catch (FileNotFoundException e) {
                            LOGGER.log(Level.SEVERE, "File Not found :::: ", e);
                            continue;
                        }
                        // The stream is closed whether or not storeFile succeeds; a storage
                        // failure propagates out of the method.
                        try {
                            fsb.storeFile(userZUID, is, "/" + newValue);
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        newRow.set(newColName, newValue);
                    }
                    // The same details are rebuilt for every copied row and put under the new
                    // FORM_ID, each time replacing the previous entry, so one entry per form
                    // remains. It holds the last page's lookups. A form with no records puts no
                    // entry here, so migrateRelationalData never sees it.
                    HashMap selListDetailsMap = new HashMap();
                    selListDetailsMap.put("newSelList", newSelList);
                    selListDetailsMap.put("oldFrmTbName", oldFrmTbName);
                    selListDetailsMap.put("newFrmTbName", newFrmTbName);
                    selListDetailsMap.put("newSelLblNameVsRefDO", newSelLblNameVsRefDO);
                    selListDetailsMap.put("newSelLblNameVsTbName", newSelLblNameVsTbName);
                    selListDetailsMap.put("oldSelLblNameVsDO", oldSelLblNameVsDO);
                    selListDetailsMap.put("oldSelLblNameVsRefDO", oldSelLblNameVsRefDO);
                    selListDetailsMap.put("oldSelLblNameVsRefTbName", oldSelLblNameVsRefTbName);
                    selListDetailsMap.put("oldSelRefTbNameVsRefColName", oldSelRefTbNameVsRefColName);
                    selListDetailsMap.put("newSelLblNameVsRefFCID", newSelLblNameVsRefFCID);
                    formSelListMap.put(newFormRow.get("FORM_ID"), selListDetailsMap);
                    data.addRow(newRow);
                }
            }
            // Each page is saved before the next is read. The saved DataObject is kept in
            // newDataList for the later linking pass.
            pers.update(data);
            newDataList.add(data);
            // A short page means no rows remain, saving one extra query. A full page moves
            // startIndex forward by limit.
            if (oldDataSize < limit) {
                oldFormDataMap.put(oldFrmTbName, oldDataList);
                newFormDataMap.put(newFrmTbName, newDataList);
                break;
            } else {
                startIndex += limit;
            }
        }
    }

    /**
     * Rebuilds selection-list links for one new form. It finds the new record with each old
     * record's RECORD_LINK_ID, then maps each old option row to the new referenced row through
     * RECORD_LINK_ID. All new option-table rows are written in one update at the end.
     */
    public void migrateRelationalData(Persistence pers, HashMap selListDetailsMap, DataObject newAppDO, HashMap oldFormDataMap, HashMap newFormDataMap) throws Exception {
        DataObject data = DataAccess.constructDataObject();
        List<String> newSelList = (List) selListDetailsMap.get("newSelList");
        String oldFrmTbName = (String) selListDetailsMap.get("oldFrmTbName");
        String newFrmTbName = (String) selListDetailsMap.get("newFrmTbName");
        Properties newSelLblNameVsTbName = (Properties) selListDetailsMap.get("newSelLblNameVsTbName");
        HashMap<String, DataObject> oldSelLblNameVsDO = (HashMap) selListDetailsMap.get("oldSelLblNameVsDO");
        HashMap<String, DataObject> oldSelLblNameVsRefDO = (HashMap) selListDetailsMap.get("oldSelLblNameVsRefDO");
        Properties oldSelLblNameVsRefTbName = (Properties) selListDetailsMap.get("oldSelLblNameVsRefTbName");
        Properties oldSelRefTbNameVsRefColName = (Properties) selListDetailsMap.get("oldSelRefTbNameVsRefColName");
        Properties newSelLblNameVsRefFCID = (Properties) selListDetailsMap.get("newSelLblNameVsRefFCID");
        // migrateRecords filled these lists with one entry per page in the same order, so index i
        // of each refers to the same page.
        List oldDataList = (List) oldFormDataMap.get(oldFrmTbName);
        List newDataList = (List) newFormDataMap.get(newFrmTbName);

        int oldDataListSize = oldDataList.size();
        for (int oldDataIndex = 0; oldDataIndex < oldDataListSize; oldDataIndex++) {
            DataObject oldData = (DataObject) oldDataList.get(oldDataIndex);
            DataObject newData = (DataObject) newDataList.get(oldDataIndex);
            Iterator<Row> oldDataRows = oldData.getRows(oldFrmTbName);
            while (oldDataRows.hasNext()) {
                Row oldRow = oldDataRows.next();
                // Old and new records are paired by RECORD_LINK_ID, not by primary key.
                Row newRow = newData.getRow(newFrmTbName, new Criteria(new Column(newFrmTbName, "RECORD_LINK_ID"), oldRow.get("RECORD_LINK_ID"), 0));
                for (int i = 0; i < newSelList.size(); i++) {
                    Long oldPKId = (Long) oldRow.get(oldFrmTbName + "_PK");
                    String labelName = newSelList.get(i);
                    DataObject newRefDO = null;
                    DataObject oldRefDo = oldSelLblNameVsRefDO.get(labelName);
                    String newSelRefTbName = null;
                    // Parses the id that migrateRecords stored as a string.
                    Long newSelOptRefFC = Long.parseLong((String) newSelLblNameVsRefFCID.get(labelName));
                    Row newSelRefFCRow = newAppDO.getRow("Form_Component", new Criteria(new Column("Form_Component", "FORM_COMPONENT_ID"), newSelOptRefFC, 0));
                    // When the referenced form is on another page, newAppDO does not hold it. The
                    // rows of the new referenced table then take the old rows' RECORD_LINK_ID by
                    // matching option text, and the RECORD_LINK_ID lookups below depend on that.
                    // The old column name read here was recorded by migrateRecords for every
                    // selection list.
                    if (newSelRefFCRow == null) {
                         //If selection list is referred from other page then we canot get the Form Component row from newAppDO, so fetch complete row from database
                        SelectQuery selRefTbSq = new SelectQueryImpl(new Table("Form_Component"));
                        selRefTbSq.addSelectColumn(new Column("Form", "FORM_ID"));
                        selRefTbSq.addSelectColumn(new Column("Form", "TABLE_NAME"));
                        selRefTbSq.addSelectColumn(new Column("Form_Component", "FORM_COMPONENT_ID"));
                        selRefTbSq.addSelectColumn(new Column("Form_Component", "COLUMN_NAME"));
                        selRefTbSq.addJoin(new Join("Form_Component", "Form", new String[]{"FORM_ID"}, new String[]{"FORM_ID"}, 2));
                        selRefTbSq.setCriteria(new Criteria(new Column("Form_Component", "FORM_COMPONENT_ID"), newSelOptRefFC, 0));
                        DataObject selRefTbDo = pers.get(selRefTbSq);
                        newSelRefTbName = (String) selRefTbDo.getRow("Form").get(4);
                        newRefDO = pers.get(newSelRefTbName, (Criteria)null);
                        String newSelRefColName = (String) selRefTbDo.getRow("Form_Component").get(12);
                        String oldSelRefTbName = oldSelLblNameVsRefTbName.getProperty(labelName);
                        String oldSelRefColName = oldSelRefTbNameVsRefColName.getProperty(oldSelRefTbName);
                        Iterator<Row> oldRefRows = oldRefDo.getRows(oldSelRefTbName);
                        while (oldRefRows.hasNext()) {
                            Row oldRefRow = oldRefRows.next();
                            String option = (String) oldRefRow.get(oldSelRefColName);
                            // Options are matched by exact text in the referenced column. Old
                            // options with no new counterpart leave the new rows unchanged.
                            Row newRefRow = newRefDO.getRow(newSelRefTbName, new Criteria(new Column(newSelRefTbName, newSelRefColName), option, 0));
                            if (newRefRow != null) {
                                newRefRow.set("RECORD_LINK_ID", oldRefRow.get("RECORD_LINK_ID"));
                                newRefDO.updateRow(newRefRow);
                            }
                        }
                        // In this branch the update runs once per old record and selection list,
                        // since it sits inside the record loop.
                        pers.update(newRefDO);
                    } else {
                        Row newSelRefFormRow = newAppDO.getRow("Form", newSelRefFCRow);
                        newSelRefTbName = (String) newSelRefFormRow.get(4);
                        // When the referenced form is on the same page, the new table's rows are
                        // used as stored.
                        newRefDO = pers.get(newSelRefTbName, (Criteria)null);
                    }
                    String newRefTbName = newSelRefTbName;
                    String newSelOptTbName = newSelLblNameVsTbName.getProperty(labelName);
                    DataObject oldSelOptDO = oldSelLblNameVsDO.get(labelName);
                    DataObject oldRefDO = oldSelLblNameVsRefDO.get(labelName);
                    String oldRefTbName = oldSelLblNameVsRefTbName.getProperty(labelName);
                    // If the old option DataObject holds no tables, nothing is linked for this
                    // label.
                    List tablesList = oldSelOptDO.getTableNames();
                    if (tablesList.size() != 0) {
                        String oldSelOptTbName = (String) tablesList.get(0);
                        // Picks the option rows that belong to this old record through the old
                        // form's _PK column.
                        Iterator<Row> oldSelOptRows = oldSelOptDO.getRows(oldSelOptTbName, new Criteria(new Column(oldSelOptTbName, oldFrmTbName + "_PK"), oldPKId, 0));
                        while (oldSelOptRows.hasNext()) {
                            Row oldSelOptRow = oldSelOptRows.next();
                            // The chain runs from the old option row to the old referenced row's
                            // _PK, then its RECORD_LINK_ID, then the new referenced row. Example:
                            // option ref 9 leads to old row 9 with RECORD_LINK_ID 77, which leads
                            // to the new row with RECORD_LINK_ID 77, say _PK 12.
                            Long oldRefPKId = (Long) oldSelOptRow.get(oldRefTbName + "_PK");
                            Row oldRefRow = oldRefDO.getRow(oldRefTbName, new Criteria(new Column(oldRefTbName, oldRefTbName + "_PK"), oldRefPKId, 0));
                            Long oldRefTbRrdId = (Long) oldRefRow.get("RECORD_LINK_ID");
                            Row newRefRow = newRefDO.getRow(newRefTbName, new Criteria(new Column(newRefTbName, "RECORD_LINK_ID"), oldRefTbRrdId, 0));
                            Row newSelOptRow = new Row(newSelOptTbName);
                            // The new option row pairs the new record's _PK with the new
                            // referenced row's _PK, e.g. record 41 with ref 12.
                            newSelOptRow.set(newFrmTbName + "_PK", newRow.get(newFrmTbName + "_PK"));
                            newSelOptRow.set(newRefTbName + "_PK", newRefRow.get(newRefTbName + "_PK"));
                            data.addRow(newSelOptRow);
                        }
                    }
                }
            }
        }
        // All new option rows for this form are written together here.
        pers.update(data);
    }

    /**
     * Returns a millisecond stamp greater than every earlier one: the current time if it has
     * passed the last stamp, else the last stamp plus one. Example: last 1000 and now 1000 gives
     * 1001, a second call in that millisecond gives 1002, and now 1005 then gives 1005.
     */
    private static synchronized long nextFileStamp() {
        long now = System.currentTimeMillis();
        lastFileStamp = now > lastFileStamp ? now : lastFileStamp + 1;
        return lastFileStamp;
    }

    /**
     * Returns the STATUS task input value for taskInputId from ApplicationDao. Any exception is
     * logged and answered with the string "true", so a failed lookup looks the same to callers as
     * a stored "true".
     */
    public String getPatchStatus(Long taskInputId) {
        try {
            ApplicationDao dao = ApplicationDao.getInstance();
            return dao.getTaskInputParamValue(taskInputId, "STATUS"); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return "true"; //No I18N
        }

    }
}
