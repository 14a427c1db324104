/*
 * Manages the on-premise license lifecycle: it stamps and caches the evaluation start time, checks
 * expiry from a daily scheduled task and falls back to a free license file, registers uploaded
 * license files, and reacts to edition changes by trashing databases, toggling users and
 * schedules, or restarting the evaluation clock. The start time lives in a static field loaded
 * lazily from a system-settings query, and updateEvaluationStartTimeInDBAndCache writes the field,
 * the database and the global settings together. Registration runs through registerLicense(String,
 * request), which validates and copies the file, runs downgrade clean-up, rebuilds the cached
 * ZROPLicense and then runs post-registration actions. Usage methods run named SQL templates
 * filtered by getCriteria and reshape the rows into fixed-position arrays, and small
 * properties-file helpers persist old-license and transition records.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.iam.User;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.tools.prevalent.Indication;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ZROPRebrandUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPTrashDBUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Static-only utility; implementing the constants interface gives unqualified access to the
 * license file paths and to the Edition and LicenseType enums used throughout.
 */
public class ZROPLicenseUtil implements ZROPLicenseConstants {
    private static Logger logger = Logger.getLogger(ZROPLicenseUtil.class.getName());
    /**
     * Maps each license parameter name to its position and data type; positions are not contiguous
     * (UP_PLANID 0, UP_TOTALDB 1, UP_TOTALROWS 3), and the getter hands out this same mutable
     * instance.
     */
    private static final Map<String, ZropParamDetails> ZROP_LIC_PARAM_MAP = new HashMap<String, ZropParamDetails>();
	/**
	 * Type ids 5 and 6 have no entry, so a lookup for them returns null.
	 */
	private static final Map<Integer, Integer> DB_OBJ_TYPE_INDEX_MAP = new HashMap<Integer, Integer>();
    /**
     * -1 is the "not loaded" sentinel; getEvaluationStartTime queries the database again on every
     * call while the field still holds -1, including after a failed load.
     */
    private static Long evaluationStartTime = -1L;
    static {
        // Map the dbObject type id to its index
        DB_OBJ_TYPE_INDEX_MAP.put( 0, 7 );
        DB_OBJ_TYPE_INDEX_MAP.put( 1, 8 );
        DB_OBJ_TYPE_INDEX_MAP.put( 2, 9 );
        DB_OBJ_TYPE_INDEX_MAP.put( 3, 10 );
        DB_OBJ_TYPE_INDEX_MAP.put( 4, 11 );
        DB_OBJ_TYPE_INDEX_MAP.put( 7, 12 );

        ZROP_LIC_PARAM_MAP.put("UP_PLANID", new ZropParamDetails("UP_PLANID", 0, DataType.Long));
        ZROP_LIC_PARAM_MAP.put("UP_TOTALDB", new ZropParamDetails("UP_TOTALDB", 1, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_TOTALROWS", new ZropParamDetails("UP_TOTALROWS", 3, DataType.Long));
        ZROP_LIC_PARAM_MAP.put("UP_TOTALUSERS", new ZropParamDetails("UP_TOTALUSERS", 5, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_TOTALQT", new ZropParamDetails("UP_TOTALQT", 7, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_REBRAND", new ZropParamDetails("UP_REBRAND", 9, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_BACKUP", new ZropParamDetails("UP_BACKUP", 11, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_SCHIMPORT", new ZropParamDetails("UP_SCHIMPORT", 16, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_DBOWNERS", new ZropParamDetails("UP_DBOWNERS", 18, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_SHOWMGEQTPAGE", new ZropParamDetails("UP_SHOWMGEQTPAGE", 20, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_SHOW_DG_SUM_DLG", new ZropParamDetails("UP_SHOW_DG_SUM_DLG", 21, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_API_UNITS", new ZropParamDetails("UP_API_UNITS", 23, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_API_FREQ_LIMIT", new ZropParamDetails("UP_API_FREQ_LIMIT", 25, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_EMAILSCHCOUNT", new ZropParamDetails("UP_EMAILSCHCOUNT", 26, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_REPORTSCOUNT", new ZropParamDetails("UP_REPORTSCOUNT", 28, DataType.Integer));
        ZROP_LIC_PARAM_MAP.put("UP_DBGROUP", new ZropParamDetails("UP_DBGROUP", 30, DataType.Boolean));

        ZROP_LIC_PARAM_MAP.put("UP_PVTLINK", new ZropParamDetails("UP_PVTLINK", 32, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_SLIDESHOW", new ZropParamDetails("UP_SLIDESHOW", 34, DataType.Boolean));
        // HashMap keeps no order, so this entry sitting out of index sequence has no effect;
        // lookups go by name only.
        ZROP_LIC_PARAM_MAP.put("UP_PROFILEID", new ZropParamDetails("UP_PROFILEID", 13, DataType.String));
        ZROP_LIC_PARAM_MAP.put("UP_LIVECHAT", new ZropParamDetails("UP_LIVECHAT", 36, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_IMPORTFROMEMAIL", new ZropParamDetails("UP_IMPORTFROMEMAIL", 38, DataType.Boolean));
        ZROP_LIC_PARAM_MAP.put("UP_ALERTSCHCOUNT", new ZropParamDetails("UP_ALERTSCHCOUNT", 42, DataType.Integer));
    }

    /**
     * Returns the live static map rather than a copy, so a caller's change is seen by every later
     * lookup.
     */
    public static Map<Integer, Integer> getdbObjTypetoIndexMap() {
		return DB_OBJ_TYPE_INDEX_MAP;
	}

    /**
     * Loads lazily: the query reads the system property keyed zdb.zrop.evaluation.startTime in the
     * share-info namespace org and parses the first value as epoch milliseconds. If the query
     * fails or yields null, Long.parseLong throws, the trace is printed and -1 is returned, so the
     * next call tries the database again.
     */
    public static Long getEvaluationStartTime() {
        if(evaluationStartTime.longValue() == -1){
            try {
                String qry = SQLQueryAPI.getSQLString("ZROPEvaluationStartTimeQuery", new Object[][] {{"CRITERIA", "zdb.zrop.evaluation.startTime"}});
                evaluationStartTime = Long.parseLong((String) SQLQueryAPI.getFirstValue(qry,
                        new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return evaluationStartTime;
    }

    /**
     * Trial length in milliseconds: Professional gets 30 days = 30*24*60*60*1000 = 2,592,000,000;
     * every other edition gets 365 days = 31,536,000,000. The int product 365*86400 = 31,536,000
     * still fits, and the final multiply by the long 1000l keeps the result from overflowing int.
     */
    public static long getEvaluationDaysAllowed(ZROPLicenseConstants.Edition currentEdition) {
        return (currentEdition.equals(ZROPLicenseConstants.Edition.Professional) ? 30 : 365) * 24 * 60 * 60 * 1000l;
    }

    /**
     * Reads the old edition and license type before registering the free file, because
     * registration rebuilds the ZROPLicense singleton; the keys oldEdition and oldLicType match
     * those registerLicense reads from getOldLicenseProperties for an expiry-page DOWNGRADE.
     */
    private static void moveToFreeLicense() throws Exception {
        logger.log(Level.INFO,"LICENSE EXPIRED MOVING TO FREE EDITION FROM "+ZROPLicense.getInstance().getEdition());
        Properties prop = new Properties();
        prop.setProperty("oldEdition",ZROPLicense.getInstance().getEdition().toString());
        prop.setProperty("oldLicType",ZROPLicense.getInstance().getLicenseType().toString());
        // The null request means registerLicense skips downgrade clean-up and
        // postRegistrationActions does nothing; only validation, install.txt update and the
        // publish-session check run.
        registerLicense(FREE_LICENSE_FILE_PATH, null);
        try {
            // A failure here is logged and not rethrown, so the move to the free license stands
            // even when the old-license record is not written.
            ZROPLicenseUtil.overwrite(OLD_LICENSE_PROPERTIES, prop);
            logger.log(Level.INFO,"SUCCESSFULLY  UPDATED THE OLDLICENSE PROPERTIES");
        } catch (Exception ex) {
            logger.log(Level.INFO,"ERROR WRITING OLD LICENSE PROPERTIES");
            ex.printStackTrace();
        }
    }

    /**
     * Runs its body only while the global setting is absent, so the start time is stamped once and
     * the daily expiry task (schedule "00,05_daily") is created once; the time is stored before
     * the task is added.
     */
    public static void evaluationStarted() {
        try {
            if(ZDBGlobalSettings.get("zdb.zrop.evaluation.startTime") == null){
                updateEvaluationStartTimeInDBAndCache();
                logger.log(Level.INFO, "ZROP_LICENSE>> EVALUATION_START_TIME:" + new Date(getEvaluationStartTime()));
                logger.log(Level.INFO, "ZROP_LICENSE>> CREATING LICENSE EXPIRY TASK:ZROP_LIC_EXPIRY_TASK_NAME");
                ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROP_LIC_EXPIRY_TASK_NAME", "com.adventnet.zoho.db.onpremise.payments.ZROPLicenseExpirySchedulerTask", "00,05_daily");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * End time is the start plus the edition's allowance, e.g. a Professional start of
     * 1,000,000,000,000 ms ends at 1,002,592,000,000 ms.
     */
    public static long getTrialEndTime(ZROPLicenseConstants.Edition currentEdition) {
        return getEvaluationDaysAllowed(currentEdition) + getEvaluationStartTime();
    }

    /**
     * Writes one current-millis value to the static cache, the system property in the database and
     * the global settings, so all three agree; it also serves to restart the clock for Personal.
     * On failure the field may already hold the new value while the stores do not.
     */
    public static void updateEvaluationStartTimeInDBAndCache() {
        try {
            evaluationStartTime = System.currentTimeMillis();
            ZRUserAnalyticsAPI.updateSysProp("zdb.zrop.evaluation.startTime", String.valueOf(evaluationStartTime));
            ZDBGlobalSettings.addSettings("zdb.zrop.evaluation.startTime", String.valueOf(evaluationStartTime));
        } catch (Exception e) {
            logger.log(Level.INFO,"Error while updating the starttime of evaluation");
            e.printStackTrace();
        }
    }

    /**
     * Called by the scheduled task. Perpetual licenses and those already reported expired are
     * skipped. Trial (T), free (F) and Personal-edition E licenses expire by wall clock from the
     * evaluation start; registered (R) and other E licenses expire by the license's own days-left
     * count, confirmed by the licensing library before dropping to free. Exceptions are printed
     * and not rethrown.
     */
    public static void licenseExpiryCheck() {
        try {
            ZROPLicense zropLicense = ZROPLicense.getInstance();
            logger.log(Level.INFO, "ZROP_LICENSE>> LICENSE DETAILS:" + zropLicense);
            if(ZROPLicense.getInstance().isPerpetualLicense() || ZROPLicense.getInstance().isLicenseExpired()){
                logger.log(Level.INFO, "ZROP_LICENSE>> NEVER EXPIRED");
            }
            else{
                ZROPLicenseConstants.LicenseType userType = zropLicense.getLicenseType();
                ZROPLicenseConstants.Edition edition = zropLicense.getEdition();
                // Personal with type E is caught here before the R/E branch below, so it follows
                // the evaluation clock; swapping the order of the two branches would change its
                // expiry rule.
                if (userType == ZROPLicenseConstants.LicenseType.T || userType == ZROPLicenseConstants.LicenseType.F || (edition == Edition.Personal && userType == LicenseType.E)) {
                    long trialStartTime = getEvaluationStartTime();
                    long trialEndTime = getTrialEndTime(zropLicense.getEdition());
                    logger.log(Level.INFO, "ZROP_LICENSE>> Trial Start time " + new Date(trialStartTime));
                    logger.log(Level.INFO, "ZROP_LICENSE>> Trial End time " + new Date(trialEndTime));
                    long currentTime = System.currentTimeMillis();
                    // Uses >=, so the switch also happens at the exact end millisecond.
                    if (currentTime >= trialEndTime) {
                        moveToFreeLicense();
                    }
                } else if (userType == ZROPLicenseConstants.LicenseType.R || userType == ZROPLicenseConstants.LicenseType.E) {

                    // Zero or fewer days left triggers a fresh library validation; otherwise the
                    // logged value is the count plus one, e.g. 3 days left logs 4.
                    long daysToExpire = zropLicense.getEvaluationDaysLeft();
                    if (daysToExpire <= 0) {
                        Wield wield = Wield.getInstance();
                        String homeDir = System.getProperty("server.dir");
                        wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
                        // Drops to free only when the library reports not bare and the error code
                        // is either absent or contains "519"; any other error code leaves the
                        // current license in place.
                        if (!wield.isBare() && (LUtil.getErrorCode() == null || LUtil.getErrorCode().contains("519"))) {
                            moveToFreeLicense();
                        }
                    }
                    else{
                        logger.log(Level.INFO, "ZROP_LICENSE>> DAYS TO EXPIRE : "+(daysToExpire+1));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Map<String, ZropParamDetails> getZropLicParamMap() {
        return ZROP_LIC_PARAM_MAP;
    }

    /**
     * Deletes any existing file at the target first, then writes the uploaded request content to
     * the same path through the upload helper.
     */
    private static void writeLicFile(HttpServletRequest request,String toFilePath) throws Exception {
        ZDBFileUtil.deleteFile(toFilePath);
        ZDBFileUtil.uploadLogo(request, toFilePath);
    }

    /**
     * Does nothing unless a request is given and zuId is positive. A ZROPLicenseException passes
     * through unchanged; any other failure, including a write error, becomes
     * REGISTRATION_FAILED_INVALID_LIC_FILE.
     */
    public static void registerLicense(HttpServletRequest request,Long zuId) throws ZROPLicenseException {
        try {
            if (request != null && zuId > 0) {
                ZROPLicenseUtil.writeLicFile(request, REGISTERED_LICENSE_FILE_PATH);
                registerLicense(REGISTERED_LICENSE_FILE_PATH,request);
            }
        }
        catch (ZROPLicenseException e){
            throw e;
        }
        catch (Exception e) {
            throw new ZROPLicenseException(ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE, e);
        }
    }

    /**
     * Core registration. Steps run in this order: take the first user from the file, validate,
     * copy the file into place, update install.txt, run downgrade clean-up using the old values,
     * rebuild the singleton, run post-registration actions, then compare publish-user counts. On
     * failed validation it re-runs validateInvoke before reading LUtil.getErrorCode() and maps
     * that code to the thrown reason.
     */
    public static void registerLicense(String regLicFilePath,HttpServletRequest request) throws ZROPLicenseException {
        CMDClass cmd = new CMDClass();
        ZROPLicense zropLicense = ZROPLicense.getInstance();
        // Only a request whose ZDBACTION is exactly DOWNGRADE counts as coming from the expiry
        // page.
        boolean IsRequestFromExpiryPage = request != null && request.getParameter("ZDBACTION")!=null && request.getParameter("ZDBACTION").equals("DOWNGRADE");

        Properties oldLicProperties = zropLicense.getOldLicenseProperties();
        // For an expiry-page DOWNGRADE the old values come from the saved properties, defaulting
        // to Professional and T when none exist; otherwise from the current license. Example:
        // saved oldEdition Professional plus a Personal file gives isItADowngrade true and the
        // Personal clean-up.
        Edition oldEdition = IsRequestFromExpiryPage ? (oldLicProperties != null) ? Edition.valueOf(oldLicProperties.getProperty("oldEdition")) : Edition.Professional : zropLicense.getEdition() ;
        LicenseType oldLicType = IsRequestFromExpiryPage ? (oldLicProperties != null) ? LicenseType.valueOf(oldLicProperties.getProperty("oldLicType")) : LicenseType.T : zropLicense.getLicenseType() ;
        Vector users = cmd.getUserList(regLicFilePath);
        // An unreadable file or one listing no users fails before any validation or state change.
        if (users == null || users.size() == 0) {
            throw new ZROPLicenseException(ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE, new NullPointerException("Users is null or empty "));
        }
        // Only the first user listed in the file is passed to validation.
        String user = (String) users.elementAt(0);
        LUtil.setISMP(true);
        Validation valid = Validation.getInstance();
        System.setProperty("IsWeb", "true");
        // The old publish-user count is read before the singleton is rebuilt; it stays 0 when the
        // old license has no publish users or the lookup fails.
        long oldPublishUserLicenseCount = 0;
        try{
            if(isPublishUserLicense()){
                oldPublishUserLicenseCount = ((ZROPLicense.ZROPLicenseCategory) ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("PublishUser")).getLicenseCount();
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while fetching old Publish User session Count");
            logger.log(Level.INFO,e.getMessage());
        }
        boolean success = valid.doValidation(System.getProperty("server.dir"), user,regLicFilePath, false,false);
        if (success) {
            valid.copyLicenseFile(System.getProperty("server.dir"), regLicFilePath);
            // The library's license type string must match an Edition constant name, otherwise
            // valueOf throws IllegalArgumentException, which is not caught here and propagates
            // after the file has already been copied.
            Edition newEdition = Edition.valueOf(Wield.getInstance().getLicenseTypeString());
            try {
                I18NMap i18n = I18NAPI.get(null,null,null,null);
                // install.txt receives the localized edition label and is reloaded; a failure is
                // only logged so registration continues.
                ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.INSTALL_TXT,"product.edition",i18n.g(newEdition.getI18nKey()));
                InstallTxt.initProps();
            } catch (Exception e) {
                logger.log(Level.INFO ,"--- Error while updating edition value in install.txt --- "+e.getMessage());
                e.printStackTrace();
            }
            boolean isItADowngrade = isItADowngrade(oldEdition, newEdition);
            // Clean-up needs a request, so registrations from moveToFreeLicense (null request)
            // trash no data.
            if (request != null && isItADowngrade) {
                handleDowngrade(request, oldEdition, newEdition);
            }

            // Rebuilt after handleDowngrade so the log, postRegistrationActions and the
            // publish-user check see the new license.
            ZROPLicense.invalidate();
            zropLicense = ZROPLicense.getInstance();

            logger.log(Level.INFO, "ZROP_LICENSE>> The License file has been registered successfully ");
            logger.log(Level.INFO, "ZROP_LICENSE>> " + zropLicense.toString());
            postRegistrationActions(request, newEdition, oldEdition);
            try {
                // If the new license has publish users, sessions are cleared only when the count
                // shrank, e.g. 10 to 5 clears and 5 to 10 keeps; if it has none, all are cleared.
                if(isPublishUserLicense()){
                    long newPublishUserLicenseCount = ((ZROPLicense.ZROPLicenseCategory) ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("PublishUser")).getLicenseCount();
                    if(oldPublishUserLicenseCount > newPublishUserLicenseCount){
                        clearAllPublishUserSessions();
                    }
                }else{
                    clearAllPublishUserSessions();
                }
            }catch (Exception e){
                logger.log(Level.INFO,"Exception while clearing publish user session while License downgrade");
                logger.log(Level.INFO,e.getMessage());
            }

        } else {
            // The thrown reason comes from LUtil.getErrorCode() read after this call.
            Wield.getInstance().validateInvoke("License Agreement", System.getProperty("server.dir"), false, "lib", true);
            logger.log(Level.INFO, "ZROP_LICENSE>> The License file registration failed ");
            ZROPLicenseErrorCode errorCode = ZROPLicenseErrorCode.getZROPLicenseErrorCode(LUtil.getErrorCode());
            throw new ZROPLicenseException(errorCode.getReason());
        }
    }

    /**
     * Fetches tickets for USERID -20 in a new transaction that suspends any current one, then
     * removes each ticket; an exception stops the loop, is printed, and leaves the remaining
     * tickets.
     */
    public static void clearAllPublishUserSessions() {
        String getUserTicketListQuery = null;
        try {
            getUserTicketListQuery = SQLQueryAPI.getSQLString("GetZROPUserTicketForUser", new Object[][]{{"USERID", Integer.valueOf(-20)}});
            List<Object[]> userTicketList = SQLQueryAPI.getAsListOfArray(getUserTicketListQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            for (Object[] obj : userTicketList) {
                OneAuthUtil.removeTicketFromDB((String) obj[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Startup initialisation. Configures the library's locale, bundle and search path, then reads
     * the persistence configuration. With client-side checking on, ProductName and
     * LicenseValidator are required and validation runs only for a user who is not first-time;
     * otherwise validation runs directly. If the result is not bare, an existing lib/Free.xml is
     * validated and copied as the active license; without it and with client checking off, a
     * non-web validation is retried and the JVM exits if still not bare.
     */
    public static void initializeLicenseDuringStartUp() throws Exception {
        String homeDir = System.getProperty("server.dir");
        Wield wield = Wield.getInstance();
        String freeXmlPath = homeDir + File.separatorChar + "lib" + File.separatorChar + "Free.xml";

        System.setProperty("IsWeb", "true");
        wield.setLocale("en", "US");
        wield.setBundleName("LicenseManager.properties");
        wield.setSearchPath(AppResources.getProperty("server.home") + "/conf");
        String fileName = (String) AppResources.getProperty("server.home") + "/conf/Persistence/persistence-configurations.xml";
        ConfigurationParser parser = new ConfigurationParser(fileName);

        Object CheckLicenseInClient = parser.getConfigurationValue("CheckLicenseInClient");
        // Only the exact string "true" enables client-side checking; any other value takes the
        // else branch.
        if (CheckLicenseInClient != null && CheckLicenseInClient.equals("true")) {
            String productName = (String) parser.getConfigurationValue("ProductName");
            String licenseFile = (String) parser.getConfigurationValue("LicenseValidator");
            if (licenseFile == null || productName == null) {
                throw new IllegalArgumentException("Either the licence file or the ProuctName is InValid.");
            } else {
                System.setProperty("CheckLicenseInClient", (String) CheckLicenseInClient);
                System.setProperty("ProductName", productName);
                System.setProperty("LicenseValidator", licenseFile);
                Indication i = Indication.getInstance();
                i.deSerialize();
                if (!i.getFirstTimeUser()) {
                    System.setProperty("WEB_LICENSE_CHECK", "true");
                    wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
                }
            }
        } else {
            System.setProperty("CheckLicenseInClient", "false");
            wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
        }

        if (!wield.isBare()) {
            File freeXmlFile = new File(freeXmlPath);
            if (freeXmlFile.exists()) {
                Validation valid = Validation.getInstance();
                valid.doValidation(homeDir, "Evaluation User", freeXmlPath, false);
                ConsoleOut.println("Your license has expired. Moving to free edition");
                valid.copyLicenseFile(homeDir, freeXmlPath);
            } else if (System.getProperty("CheckLicenseInClient").equals("false")) {
                System.setProperty("IsWeb", "false");
                wield.validateInvoke("License Agreement", homeDir, false, "lib", false);
                if (!wield.isBare()) {
                    // Exits the whole server process with status 0.
                    System.exit(0);
                }
            }
        } else {
            // An unset user type is treated as empty, so it prints nothing instead of throwing.
            String userType = wield.getUserType();
            userType = userType == null ? "" : userType;
            if (userType.equals("R")) {
                ConsoleOut.println("This copy is licensed to " + wield.getCompanyName() + "\n");
            } else if (userType.equals("F")) {
                ConsoleOut.println("Free edition...\n");
            }
        }
    }
    /**
     * Usage array for the whole install. The query row is shifted right by one into an array two
     * longer, then slots are rewritten. Example: row [a,b,c,d,e] becomes [_,a,b,c,d,e,_] and then
     * [rows, a, users, int(c), 0, mailSchedules, e]. The row needs at least five columns and its
     * third must be a Long, or the casts and indexing fail.
     */
    public static Object[] getZROPResourcesInfo() throws Exception {

        String userDetailsQry = SQLQueryAPI.getSQLString("ZROPResourceUsage",new Object[][]{{"CREATEDSERVICE",ZDBMetaDataAPI.SERVICE_ARRAY},{"EXCLUDEDUSERS",ZDBGeneralUtil.getExcludedUsersList()},{"CRITERIA",ZROPLicenseUtil.getCriteria(-1L)}},true);
        Object[] userDetailsObj = SQLQueryAPI.getFirstResultAsArray(userDetailsQry,new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
        Object[] resourceArray = new Object[userDetailsObj.length + 2];
        System.arraycopy(userDetailsObj, 0, resourceArray, 1, userDetailsObj.length);
        resourceArray[0] = ZROPLicenseUtil.getTotalRowCount(-1L);
        resourceArray[2] = ZROPLicenseUtil.getTotalUserCount(-1L).intValue();
        resourceArray[3] = ((Long) resourceArray[3]).intValue();
        // Slot 5 is copied to 6 before being overwritten with the mail schedule count; reversing
        // these two lines would lose the query value.
        resourceArray[6] = resourceArray[5];
        resourceArray[5] = getActiveMailSchedulesCount();
        resourceArray[4] = 0;
		// Any BigDecimal left in the array, such as sums from the query, is turned into an int.
		_changeBigDecToIntArr(resourceArray);
        return resourceArray;
    }

	/**
	 * One row per object type; zuId -1 covers all owners, any other value filters to that owner,
	 * and the query runs in that user's org.
	 */
	public static ArrayList<Object[]> getObjectTypeUsage(Long zuId) throws Exception {
		String query = SQLQueryAPI.getSQLString("ZROPDBObjTypeUsage", new Object[][] {
				{ "CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY },
				{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
				{ "CRITERIA", ZROPLicenseUtil.getCriteria(zuId) } });
		return SQLQueryAPI.getAsListOfArray(query, new RptSQLAdapter(ZDBUtil.getZSOID(zuId)));
	}

	/**
	 * The cast assumes the template returns a Long count.
	 */
	public static Long getSchImpcount(Long zuId) throws Exception {
		String qry = SQLQueryAPI.getSQLString("ZROPSchImportCount", new Object[][] {
				{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
				{ "CRITERIA", ZROPLicenseUtil.getCriteria(zuId) } }, true);
		return (Long) SQLQueryAPI.getFirstValue(qry, new RptSQLAdapter(ZDBUtil.getZSOID(zuId)));
	}

	/**
	 * A negative zuId delegates to ZRResource for the whole install; otherwise the same reshaping
	 * as getZROPResourcesInfo applies, scoped to the owner and org. Slot 5 still holds the
	 * install-wide active mail schedule count from the service org.
	 */
	public static Object[] getUserResourcesInfo(Long zuId) throws Exception {
		if (zuId < 0) {
			return ZRResource.getUserResourcesInfo(-1L);
		}
		String userDetailsQry = SQLQueryAPI.getSQLString("ZROPResourceUsage", new Object[][] {
				{ "CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY },
				{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
				{ "CRITERIA", ZROPLicenseUtil.getCriteria(zuId) } });
		Object[] userDetailsObj = SQLQueryAPI.getFirstResultAsArray(userDetailsQry,
				new RptSQLAdapter(ZDBUtil.getZSOID(zuId)));
		Object[] resourceArray = new Object[userDetailsObj.length + 2];
		System.arraycopy(userDetailsObj, 0, resourceArray, 1, userDetailsObj.length);
		resourceArray[0] = ZROPLicenseUtil.getTotalRowCount(zuId);
		resourceArray[2] = ZROPLicenseUtil.getTotalUserCount(zuId).intValue();
		resourceArray[3] = ((Long) resourceArray[3]).intValue();
		resourceArray[6] = resourceArray[5];
		resourceArray[5] = getActiveMailSchedulesCount();
		resourceArray[4] = 0;
		_changeBigDecToIntArr(resourceArray);
		return resourceArray;
	}

	/**
	 * Counts active mail schedules in the service org with no owner filter.
	 */
	public static Long getActiveMailSchedulesCount() throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetActiveMailSchCount");
		return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
	}

	/**
	 * Only -1 means all owners and gives an empty string; any other value, including other
	 * negatives, becomes an owner filter, e.g. 42 gives "AND zd.OWNER_ZUID=42", so the template
	 * must alias the table as zd.
	 */
	public static String getCriteria(Long zuId) {
		if (zuId != -1) {
			return "AND zd.OWNER_ZUID=" + zuId;
		}
		return "";
	}

	/**
	 * Exceptions from validation are printed and not rethrown.
	 */
	public static void validateLicense() {
		try {
			ZROPLicense.getInstance().validateLicense();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Replaces BigDecimal elements in place with their int value, dropping any fraction; other
     * elements are left as they are.
     */
    private static void _changeBigDecToIntArr(Object[] objArr) {
		for (int i = 0; i < objArr.length; i++) {
			Object res = objArr[i];
			if (res instanceof BigDecimal) {
				objArr[i] = ((BigDecimal) res).intValue();
			}
		}
    }

    /**
     * Issues a POST to /ZDBHome.cc as the share-info namespace user; the response is discarded and
     * failures are printed.
     */
    public static void createZropLicInstUsingZDBTemplateLogin() {
        try {
            InitialSetup.invokeActionAsPost("/ZDBHome.cc", ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME, "zradmin", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the user-count admin action and parses the trimmed response; any failure, including a
     * non-numeric response, yields 0 instead of throwing.
     */
    private static Long getTotalApplnUserCountUsingZDBTemplateAccount() {
        String userCount;
        Long toReturn = 0L;
        try {
            userCount = InitialSetup.invokeActionAsPost("/ZDBAdminActionMI.ma?ZDBACTION=ZROPIAMUSERCOUNT", ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME, "zradmin", null);
            toReturn = new Long(userCount.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }


    /**
     * A negative zuId asks the admin action for the install-wide count; a non-negative one counts
     * active users with an OWNER_ZUID filter written without the zd alias.
     */
    public static Long getTotalUserCount(Long zuId) throws Exception {
        if (zuId < 0) {
            try {
                return getTotalApplnUserCountUsingZDBTemplateAccount();
            } catch (Exception e) {
                return (Long) SQLQueryAPI.getFirstValue("ZROPActiveUserCount", new Object[][]{{"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()}, {"CRITERIA", ZROPLicenseUtil.getCriteria(-1L)}}, new RptSQLAdapter(ZDBUtil.getZSOID(zuId)));
            }
        } else {
            return (Long) SQLQueryAPI.getFirstValue("ZROPActiveUserCount", new Object[][]{{"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()}, {"CRITERIA", "AND OWNER_ZUID=" + zuId}}, new RptSQLAdapter(ZDBUtil.getZSOID(zuId)));
        }
    }

    /**
     * The sum is cast to BigDecimal and truncated to long; a null sum would fail on unboxing.
     */
    public static Long getTotalRowCount(Long zuId) throws Exception {
        String userDetailsQry = SQLQueryAPI.getSQLString("ZROPRowCount",new Object[][]{{"CREATEDSERVICE",ZDBMetaDataAPI.SERVICE_ARRAY},{"EXCLUDEDUSERS",ZDBGeneralUtil.getExcludedUsersList()},{"CRITERIA",ZROPLicenseUtil.getCriteria(zuId)}});
        return ((BigDecimal)SQLQueryAPI.getFirstValue(userDetailsQry,new RptSQLAdapter(ZDBUtil.getZSOID(zuId)))).longValue();
    }

    /**
     * Compares as strings against each excluded id, so the list must hold plain decimal ids; a
     * null zuId throws NullPointerException.
     */
    public static boolean isExcludedUser(Long zuId) {
        for (String user : ZDBGeneralUtil.getExcludedUsersList()) {
            if (user.equals(zuId.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "opm" and "apm" are enabled; the match is case sensitive and null returns false.
     */
    public static boolean serviceEnabled(String serviceName) {
        ArrayList<String> enabledServices = new ArrayList<>();
        enabledServices.add("opm");
        enabledServices.add("apm");
        return enabledServices.contains(serviceName);
    }

    /**
     * True when UP_DASHBOARD_VIEWERS is present and not "0" ignoring case: "5" is true, "0" and
     * missing are false, but "00" is true.
     */
    public static boolean isPublishUserLicense(){
        return Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_DASHBOARD_VIEWERS") != null && !Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_DASHBOARD_VIEWERS").equalsIgnoreCase("0");
    }

    /**
     * Counts sessions for ZUID -20 in a new transaction; a null result turns into "null", fails to
     * parse and returns 0 after printing the trace.
     */
    public static long  getUsedPublishSessionCount(){
        try{
            String publishSessionCount = SQLQueryAPI.getSQLString("GetPublishUserSessionCount",new Object[][]{{"ZUID",Integer.valueOf(-20)}});
            return Long.parseLong(String.valueOf(SQLQueryAPI.getFirstValue(publishSessionCount,new RptSQLAdapter().dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING))));
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Lists ids whose connectors are outside the allowed list; the allowed list is null when none
     * are configured. Returns null on failure, which trashDataBases checks for.
     */
    public static ArrayList<Long> getNotAllowedConnectors() {
    	ArrayList<Long> notAllowedList = null;
    	try {
    		ArrayList<String> allowedConnList = getAllowedConnectorsList();
    		String sql = SQLQueryAPI.getSQLString("ZROP_NotAllowedConnectors", new Object[][] {
    			{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() }, { "CRITERIA", allowedConnList }}, false);
    		notAllowedList = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));         
    		logger.log(Level.INFO, "Not allowed connector list : {0}", new Object[] { notAllowedList });
    	}  catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching not allowed connector list. Reason : {0}", new Object[]{ex});
    	}
    	return notAllowedList;
    }
    
    /**
     * Boolean.valueOf gives true only for "true" in any case; a missing property gives false.
     */
    public static boolean getIsPluginEnabled() {
    	return Boolean.valueOf(Wield.getInstance().getModuleProperties("ZROP").getProperty("IS_PLUGIN"));
    }
    
    public static String getAllowedConnectors() {
    	return Wield.getInstance().getModuleProperties("ZROP").getProperty("ALLOWED_CONNECTORS");
    }
    
    /**
     * Returns null, not an empty list, when the property is missing or blank. Items are split on
     * commas without trimming, so "a, b" yields "a" and " b".
     */
    public static ArrayList<String> getAllowedConnectorsList() {
    	ArrayList<String> allowedConnectorsList = null;
    	String allowedConnectors = Wield.getInstance().getModuleProperties("ZROP").getProperty("ALLOWED_CONNECTORS");
    	if(allowedConnectors != null && !allowedConnectors.trim().equals("")) {
    		allowedConnectorsList = new ArrayList<String>(Arrays.asList(allowedConnectors.split(",")));
    	}
    	return allowedConnectorsList;
    }

    /**
     * Acts only when a request is present. Personal to Professional passes the org's non-admin
     * user emails to ZROPTrashDBUtil.upgrade and enables schedules; a new Personal edition
     * restarts the evaluation clock. Any failure becomes INTERNAL_ERROR.
     */
    public static void postRegistrationActions(HttpServletRequest request,ZROPLicenseConstants.Edition newEdition,ZROPLicenseConstants.Edition oldEdition) throws ZROPLicenseException {
        if (request != null) {
            ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
            try {
                if (isItAUpgrade(oldEdition, newEdition)) {
                    ZROPTrashDBUtil.upgrade(zdbRequest, ZROPLicenseUtil.getArrayListOfUsers());
                    ZROPLicenseUtil.toggleSchedules(zdbRequest, true);
                }else if(newEdition.equals(ZROPLicenseConstants.Edition.Personal)){
                    ZROPLicenseUtil.updateEvaluationStartTimeInDBAndCache();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO,"Error while upgrading from personal to professional");
                throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.INTERNAL_ERROR,ex);
            }
        }
    }

    /**
     * Exactly three pairs count as downgrades: Professional to Personal, Professional to Standard
     * and Standard to Personal; same-edition or upward moves return false.
     */
    private static boolean isItADowngrade(ZROPLicenseConstants.Edition oldEd, ZROPLicenseConstants.Edition newEd) {
        return (oldEd.equals(ZROPLicenseConstants.Edition.Professional) && newEd.equals(ZROPLicenseConstants.Edition.Personal)
                || (oldEd.equals(ZROPLicenseConstants.Edition.Professional) && newEd.equals(ZROPLicenseConstants.Edition.Standard))
                || (oldEd.equals(ZROPLicenseConstants.Edition.Standard) && newEd.equals(ZROPLicenseConstants.Edition.Personal))
        );
    }

    /**
     * Only Personal to Professional counts; Standard to Professional gets no upgrade actions.
     */
    private static boolean isItAUpgrade(ZROPLicenseConstants.Edition oldEd, ZROPLicenseConstants.Edition newEd) {
        return ((oldEd.equals(ZROPLicenseConstants.Edition.Personal)) && newEd.equals(ZROPLicenseConstants.Edition.Professional));
    }


    /**
     * Registers the free Personal file with the request, so downgrade clean-up runs, and returns a
     * message key for the client to localize; exceptions propagate.
     */
    public static JSONObject downgrade(HttpServletRequest request) throws Exception{
        JSONObject jsonObject = new JSONObject();
        ZROPLicenseUtil.registerLicense(FREE_PERSONAL_LICENSE_FILE_PATH,request);
        jsonObject.put("message", "zrop.license.js.downgrade");
        return jsonObject;
    }

    /**
     * Restarts the clock at now, e.g. Personal then gets 365 days from this call.
     */
    public static void continuePersonal() throws Exception {
        updateEvaluationStartTimeInDBAndCache();
    }

    /**
     * Routes by the new edition only; a Professional target does nothing, and any failure becomes
     * INTERNAL_ERROR.
     */
    private static void handleDowngrade(HttpServletRequest request, ZROPLicenseConstants.Edition oldEdition, ZROPLicenseConstants.Edition newEdition) throws ZROPLicenseException {
        try {
            logger.log(Level.INFO,"Handling downgrade from {0} edition to {1} edition", new Object[]{oldEdition, newEdition});

            ZDBRequest req = new ZDBRequestHttpImpl(request);
            if (newEdition.equals(ZROPLicenseConstants.Edition.Personal)) {
                performPersonalDowngrade(req);
            } else if (newEdition.equals(ZROPLicenseConstants.Edition.Standard)) {
                performStandardDowngrade(req);
            }
        } catch (Exception ex) {
            throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Standard removes only databases using disallowed connectors, and only when the license is
     * violated.
     */
    private static final void performStandardDowngrade(ZDBRequest zdbRequest) throws  Exception {
        ZROPLicenseUtil.trashDataBases(zdbRequest,ZROPLicenseConstants.Edition.Standard);
    }

    /**
     * Users and schedules are turned off first, then the license is invalidated so trashDataBases
     * builds a fresh instance before validating, then violating databases are trashed and rebrand
     * settings are handled last.
     */
    private static final void performPersonalDowngrade(ZDBRequest zdbRequest) throws Exception{
        ZROPLicenseUtil.toggleUsers(zdbRequest, false);
        ZROPLicenseUtil.toggleSchedules(zdbRequest, false);
        ZROPLicense.invalidate();
        ZROPLicenseUtil.trashDataBases(zdbRequest, ZROPLicenseConstants.Edition.Personal);
        ZROPRebrandUtil.handleRebrandViolation();
    }

    /**
     * Validates first; deletion happens only for a violated license. Personal targets every
     * database in the install (criteria for -1), Standard the disallowed-connector list, and each
     * delete is flagged to skip sharing deletion.
     */
    private static void trashDataBases(ZDBRequest zdbRequest, ZROPLicenseConstants.Edition edition) throws Exception {
        ZROPLicense zropLicense = ZROPLicense.getInstance();
        zropLicense.validateLicense();
        if (zropLicense.isLicenseViolated()) {
        	ArrayList<Long> dbIds = null; 
        	if(edition.equals(ZROPLicenseConstants.Edition.Personal)) {
        		String sql = SQLQueryAPI.getSQLString("ZROPListOfDatabases", new Object[][] {
        			{ "CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY },
        			{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
        			{ "CRITERIA", getCriteria(-1L) } }, false);
        		dbIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
        	} else if(edition.equals(Edition.Standard)) {
        		dbIds = ZROPLicenseUtil.getNotAllowedConnectors();
        	}
            if (dbIds != null) {
                logger.log(Level.INFO, "About to trash workspaces", new Object[]{dbIds});
                for (Long dbId : dbIds) {
                    zdbRequest.setAttribute("skipdeletesharing",true);
                    ZDBMetaDataAPI.deleteDB(dbId,zdbRequest, false);
                }
            }
        }
    }

    /**
     * Deactivate path: non-admin users are deactivated, the admin email is appended, and for each
     * non-admin ZUID shared-user status is modified with the full list. Activate path: users are
     * reactivated only when all of them fit the remaining Users allowance, otherwise none are.
     */
    private static final void toggleUsers(ZDBRequest zdbRequest, boolean activate) throws Exception {
        ZROPUserMgmtHandler zropUserMgmtHandler = ZROPUserMgmtHandler.getInstance();
        ArrayList<String> userEmails = getArrayListOfUsers();
        if(!activate){
        	if(userEmails.size() > 0) {
                String[] userEmailIds = userEmails.toArray(new String[0]);
                zropUserMgmtHandler.deActivateUser(zdbRequest, userEmailIds);
            }
            // The admin is added after deactivation, so it stays active but its ZUID is part of
            // the list passed to modifySharedUserStatus.
            userEmails.add(ZROPUtil.getAdminUserEmail());
            ArrayList<Long> zuIdList = ZDBZIDUtil.getZUIDsFromEmailIds(userEmails);
            // A shallow copy is passed so the list being iterated is not the one handed to the
            // callee.
            ArrayList<Long> clonedzuIdList = (ArrayList<Long>) zuIdList.clone();
        	for (Long zuId : zuIdList) {
            	if (zuId.longValue() != ZROPUtil.getAdminUserId())   {
            		zdbRequest.setAttribute("isUpgrade", true);
            		ZDBPaymentAPI.modifySharedUserStatus(userEmails, clonedzuIdList, false, zuId, zdbRequest);
            	}
            }
       	} else {
            if(checkForUserViolation(userEmails.size())) {
                String[] userEmailIds = userEmails.toArray(new String[0]);
                zropUserMgmtHandler.activateUser(zdbRequest, userEmailIds);
            }
        }
    }

    /**
     * Returns true when the users fit: remaining = license count minus used, e.g. limit 10 and
     * used 7 leaves 3, so 3 fits and 4 does not.
     */
    private static boolean checkForUserViolation(int countOfUsersToBeAdded) {
        ZROPLicense zropLicense = ZROPLicense.getInstance();
        ZROPLicense.ZROPLicenseCategory zropLicenseCategory = (ZROPLicense.ZROPLicenseCategory) zropLicense.getLicenseCategoriesForApplication().get("Users");
        Long possibleDBCount = zropLicenseCategory.getLicenseCount() - zropLicenseCategory.getUsedCount();
        return (countOfUsersToBeAdded <= possibleDBCount);
    }

    /**
     * The same instance list serves both directions; the flag decides whether each schedule is
     * enabled or disabled.
     */
    private static void toggleSchedules(ZDBRequest zdbRequest, boolean enable) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZROPDisableSchedules");
        ArrayList<Long> instanceIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
        for (Long instanceId : instanceIds) {
            ZDBSchedulerUtil.enableOrDisableSchedule(instanceId, enable);
        }
    }

    /**
     * Replaces the file contents entirely: it creates the file if needed, loads it, clears it and
     * puts only the new properties, so no old key survives.
     */
    private static void overwrite(String path, Properties properties) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        Properties prop = readFileAsProperties(file);
        prop.clear();
        prop.putAll(properties);
        ZROPLicenseUtil.updateFileProperties(file, prop);
    }

    /**
     * Truncates the file and writes the properties with no comment header; the stream is closed
     * even when store fails.
     */
    public static void updateFileProperties(File file, Properties prop) throws Exception {
        FileOutputStream outs = null;
        try {
            outs = new FileOutputStream(file);
            prop.store(outs, null);
        } finally {
            if (outs != null) {
                outs.close();
            }
        }
    }

    /**
     * Returns null when the file is missing or loading fails, after printing the trace.
     */
    public static Properties readFileAsProperties(File file) throws IOException {
        FileInputStream fis = null;
        try {
            if (file.exists()) {
                Properties loaded = new Properties();
                fis = new FileInputStream(file);
                loaded.load(fis);
                fis.close();
                return loaded;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Call only after the new license is in place, since the To values come from the current
     * singleton. A record is written only for downgrades or a Personal change to type E, and it
     * overwrites the previous record, so only the latest transition is kept.
     */
    public static void trackEditionChanges(ZROPLicenseConstants.Edition oldEdition, ZROPLicenseConstants.LicenseType oldLicenseType) {
        try {
            if (ZROPLicenseUtil.isItATrackableTransition(oldEdition,oldLicenseType)) {
                Properties props = new Properties();
                props.put("FromEdition", oldEdition.toString());
                props.put("ToEdition", ZROPLicense.getInstance().getEdition().toString());
                props.put("FromLicType", oldLicenseType.toString());
                props.put("ToLicType", ZROPLicense.getInstance().getLicenseType().toString());
                props.put("Time", String.valueOf(System.currentTimeMillis()));
                overwrite(TRACK_LICENSE_CHANGE_PROPERTIES, props);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO,"Error while tracking the license transition");
        }
    }

    /**
     * True only when both sides are Personal, the type changed and the new type is E: Personal T
     * to Personal E is true, Personal E to E is false.
     */
    private static boolean isPersonalToPersonal(ZROPLicenseConstants.Edition oldEdition, ZROPLicenseConstants.LicenseType oldLicenseType) {
        ZROPLicenseConstants.Edition newEdition = ZROPLicense.getInstance().getEdition();
        ZROPLicenseConstants.LicenseType newLicType = ZROPLicense.getInstance().getLicenseType();
        if (oldEdition.equals(newEdition) && newEdition.equals(ZROPLicenseConstants.Edition.Personal) && (oldLicenseType != newLicType) && newLicType.equals(ZROPLicenseConstants.LicenseType.E)) {
            return true;
        }
        return false;
    }

    private static boolean isItATrackableTransition(ZROPLicenseConstants.Edition oldEdition, ZROPLicenseConstants.LicenseType oldLicenseType) {
        return (isItADowngrade(oldEdition, ZROPLicense.getInstance().getEdition()) || isPersonalToPersonal(oldEdition, oldLicenseType));
    }


    /**
     * Collects the primary emails of every partner-org user except the admin email.
     */
    private static ArrayList<String> getArrayListOfUsers() throws Exception {
        ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
        Collection<User> iamUsers = zropIamHandler.getAllOrgUsers(ZROPUtil.getPartnerOrgId());
        ArrayList<String> userEmails = new ArrayList<>();
        for (User u : iamUsers) {
               String email = u.getPrimaryEmail();
               if(!email.equals(ZROPUtil.getAdminUserEmail())){
                   userEmails.add(email);
               }
           }
        return userEmails;
    }
}
