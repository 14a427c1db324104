/*
 * Manages the on-premise licence lifecycle on top of the licensing library's Validation, Wield and
 * CMDClass classes. It records and caches the evaluation start time, checks on a schedule whether
 * a trial or registered licence has run out, and falls back to a free licence file when it has.
 * Registration validates and installs an uploaded licence, then applies the edition change. Moving
 * down deactivates other users, disables schedules and trashes workspaces and connectors the new
 * licence does not allow; moving up restores them and turns schedules back on. Throughout, the
 * cached ZROPLicense singleton is invalidated and rebuilt once the new file is installed, so later
 * reads see the new edition. The class also builds resource-usage arrays, allowed-connector lists
 * and app-server and controller node counts that the licence pages read.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.tools.prevalent.Indication;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.datasource.DataSourcesListing;
import com.adventnet.zoho.db.datasource.DataSourcesListingConstants;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.scheduler.LicenseValidatorTask;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.ha.license.HALicenseManager;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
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
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshot;
import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.zacustomconnector.connector.CustomConnector;
import com.zoho.bi.zacustomconnector.connector.CustomConnectorUtil;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerPublishInfo;
import com.zoho.bi.zacustomconnector.customconnector.connectors.ZAConnConsumerConnector;
import com.zoho.framework.utils.FileUtils;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZROPLicenseUtil implements ZROPLicenseConstants{
	
	private static Logger logger = Logger.getLogger(ZROPLicenseUtil.class.getName());
	
	/**
	 * Maps each licence module property key to a ZropParamDetails holding the same key, a numeric
	 * id and the data type used to read the value. The map comes from Map.ofEntries, so it cannot
	 * be changed: get on an unknown key returns null, and any attempt to put or remove throws
	 * UnsupportedOperationException.
	 */
	private static final Map<String, ZropParamDetails> ZROP_LIC_PARAM_MAP = Map.ofEntries(Map.entry("UP_TOTALDB",new ZropParamDetails("UP_TOTALDB", 101, ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_TOTALROWS",new ZropParamDetails("UP_TOTALROWS", 102,ZROPLicenseConstants.DataType.Long)),
														Map.entry("UP_TOTALUSERS", new ZropParamDetails("UP_TOTALUSERS", 103,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_TOTALQT", new ZropParamDetails("UP_TOTALQT", 104,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_REBRAND", new ZropParamDetails("UP_REBRAND", 107,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_BACKUP", new ZropParamDetails("UP_BACKUP", 108,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_SCHIMPORT", new ZropParamDetails("UP_SCHIMPORT", 105,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_DBOWNERS",new ZropParamDetails("UP_DBOWNERS", 106,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_SHOWMGEQTPAGE", new ZropParamDetails("UP_SHOWMGEQTPAGE", 20,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_API_UNITS", new ZropParamDetails("UP_API_UNITS", 109,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_API_FREQ_LIMIT", new ZropParamDetails("UP_API_FREQ_LIMIT", 25,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_EMAILSCHCOUNT",new ZropParamDetails("UP_EMAILSCHCOUNT", 110,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_REPORTSCOUNT",new ZropParamDetails("UP_REPORTSCOUNT",28,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_DBGROUP",new ZropParamDetails("UP_DBGROUP", 111,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_PVTLINK",new ZropParamDetails("UP_PVTLINK", 120,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_SLIDESHOW", new ZropParamDetails("UP_SLIDESHOW", 112,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_IMPORTFROMEMAIL", new ZropParamDetails("UP_IMPORTFROMEMAIL", 113,ZROPLicenseConstants.DataType.Boolean)),
														Map.entry("UP_ALERTSCHCOUNT", new ZropParamDetails("UP_ALERTSCHCOUNT", 115,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_READONLYUSER_COUNT", new ZropParamDetails("UP_READONLYUSER_COUNT", 125,ZROPLicenseConstants.DataType.Integer)),
														Map.entry("UP_PORTAL_COUNT", new ZropParamDetails("UP_PORTAL_COUNT", 124,ZROPLicenseConstants.DataType.Integer))
														);
													
	/**
	 * Maps an object type code to an index. For example, type 3 maps to 10 and type 7 to 12. Codes
	 * 5 and 6 have no entry, so a lookup of them returns null. Like the other maps here it cannot
	 * be changed.
	 */
	private static final Map<Integer, Integer> DB_OBJ_TYPE_INDEX_MAP = Map.ofEntries(Map.entry(0, 7),
														Map.entry(1, 8),
														Map.entry(2, 9),
														Map.entry(3, 10),
														Map.entry(4, 11),
														Map.entry(7, 12)); 
	
	/**
	 * Maps connector names as they appear in the licence's ALLOWED_CONNECTORS property to service
	 * identifiers. Most values are a single service id. A few are JSON object text whose keys are
	 * several service ids and whose values are display labels, which is why readers try new
	 * JSONObject first and fall back to the plain string. Several names may share one service id,
	 * but keys must be unique, or Map.ofEntries throws IllegalArgumentException when the class
	 * loads.
	 */
	private static final Map<String, String> LIC_CONNECTOR_VS_SERVICES_MAP = Map.ofEntries(Map.entry("ServiceDesk Plus", "zdbintegsdp"),
			Map.entry("ServiceDesk Plus MSP", "zdbintegsdpmsp"),
			Map.entry("SupportCenter Plus", "zdbintegscp"),
			Map.entry("AssetExplorer", "zdbintegae"),
			Map.entry("Desktop Central", "desktopcentralop"),
			Map.entry("Endpoint Central", "desktopcentralop"), 
			Map.entry("Patch Manager Plus", "patchmanagerplusop"), 
			Map.entry("Mobile Device Manager Plus", "mobiledevicemanagerop"),
			Map.entry("Endpoint Central MSP", "desktopcentralopmsp"), 
			Map.entry("Mobile Device Manager MSP", "mobiledevicemanageropmsp"), 
			Map.entry("RMM Central", "{\"rmmecmsp\":\"RMM Central - Endpoints\",\"rmmopmmsp\":\"RMM Central - Network Devices\"}"),
			Map.entry("OpManager", "opm"), 
			Map.entry("OpManager MSP", "opmmsp"),
			Map.entry("Applications Manager", "apm"), 
			Map.entry("Password Manager Pro", "passwordmanagerpro"),
			Map.entry("Zendesk", "zendesk"), 
			Map.entry("ServiceNow", "servicenow"),
			Map.entry("Jira Software On-Premise", "jirasoftop"),
			Map.entry("Jira Software On-Premise Plugin", "jirasoftopplugin"),
			Map.entry("Jira Software Cloud", "jirasoftcloud"),
			Map.entry("PAM360", "pam"),
			Map.entry("ServiceDesk Plus On-Demand", "sdpod"),
			Map.entry("Files / Feeds and Cloud storage", "files"),
			Map.entry("Local and Cloud Databases", "databases"),
			Map.entry("Salesforce", "sf"), 
			Map.entry("Zoho Gadgets", "gad"), 
			Map.entry("Zoho Creator", "creator"), 
			Map.entry("Zoho Recruit", "recruit"), 
			Map.entry("Zoho Finance", "zfinance"), 
			Map.entry("QuickBooks", "qbooks"), 
			Map.entry("Xero", "xero"), 
			Map.entry("MailChimp", "mailchimp"),
			Map.entry("Microsoft Dynamics CRM", "mscrm"), 
			Map.entry("Zoho Survey", "survey"), 
			Map.entry("Zoho CRM", "{\"zohocrm\":\"Zoho CRM\",\"newzohocrm\":\"Zoho CRM\"}"),
			Map.entry("Survey Monkey", "surveymonkey"), 
			Map.entry("Zoho Projects", "projects"),
			Map.entry("Zoho Desk", "zohodesk"), 
			Map.entry("Teamwork Projects", "tw"), 
			Map.entry("Zoho Campaigns", "zcampaigns"), 
			Map.entry("Stripe", "stripe"), 
			Map.entry("Teamwork Desk", "twdesk"), 
			Map.entry("Jira ServiceDesk Server","jirasdop"), 
			Map.entry("Jira ServiceDesk Cloud", "jirasd"), 
			Map.entry("HubSpot","hubspot"), 
			Map.entry("Zoho People", "zohopeople"),
			Map.entry("Survey Gizmo", "surveygizmo"),
			Map.entry("Google Analytics", "googleanalytics"),
			Map.entry("Business Manager", "businessmanager"), 
			Map.entry("Bing Ads", "bingads"), 
			Map.entry("Twitter Ads", "twitterads"), 
			Map.entry("Twitter", "twitter"),
			Map.entry("Facebook Pages", "fbpages"), 
			Map.entry("Facebook Comp", "fbcomp"),
			Map.entry("Twitter Insights", "twitterinsights"), 
			Map.entry("QuickBooks Desktop", "qbdesktop"), 
			Map.entry("Shopify", "shopify"), 
			Map.entry("Erply", "erply"), 
			Map.entry("YouTube", "youtube"), 
			Map.entry("LinkedIn Ads", "linkedinads"), 
			Map.entry("Zoho SalesIQ", "zsalesiq"), 
			Map.entry("Site 24x7", "site24x7"), 
			Map.entry("Eventbrite", "eventbrite"), 
			Map.entry("Exact Online", "exactonline"),
			Map.entry("Zoho DataPrep", "dataprep"), 
			Map.entry("Sage Accounting", "sage"), 
			Map.entry("Instagram", "instagram"), 
			Map.entry("LinkedIn Pages", "linkedinpage"), 
			Map.entry("WooCommerce", "woocommerce"), 
			Map.entry("AppCreator", "creatorop"), 
			Map.entry("Splunk Enterprise", "splunk"), 
			Map.entry("Key Manager Plus", "keymanagerplus"), 
			Map.entry("Ivanti Neurons for ITSM On-premise", "ivanti"),
			Map.entry("Nagios XI", "nagiosxi"), 
			Map.entry("SolarWinds", "solarwinds"),
			Map.entry("Dynatrace", "dynatrace"), 
			Map.entry("AppDynamics", "appdynamics"), 
			Map.entry("Microsoft Intune", "msintune"), 
			Map.entry("Freshdesk", "freshdesk"), 
			Map.entry("Google Analytics 4(GA4)", "ga4"), 
			Map.entry("AWS cost and usage", "awsca"), 
			Map.entry("Azure cost and usage", "azureca"), 
			Map.entry("SentinelOne", "sentinelone"), 
			Map.entry("AWS Cloud Watch", "awscloudwatch"), 
			Map.entry("Smartsheet", "smartsheet"), 
			Map.entry("Instagram Profile", "custominstagram"), 
			Map.entry("Datadog", "datadog"), 
			Map.entry("Vulnerability Manager Plus","vulnerabilityop"),
			Map.entry("RingCentral", "ringcentral"),
			Map.entry("Mosyle", "mosyle"),
			Map.entry("PRTG", "prtg"),
			Map.entry("Lansweeper", "lansweeper"),
			Map.entry("BMC HeliX OPM", "bmchelixopm"),
			Map.entry("NetSuite", "netsuite"),
			Map.entry("Crowdstrike", "crowdstrike")
			);
	
	/**
	 * Names allowed for the Personal edition; getAllowedConnectors joins them with commas so they
	 * can go through the same name-to-service lookup as a licence property.
	 */
	public static final List<String> PERSONAL_EDITION_CONNECTORS_KEYS = Arrays.asList("Files / Feeds and Cloud storage","Local and Cloud Databases");
	
	/**
	 * Service ids that match PERSONAL_EDITION_CONNECTORS_KEYS position by position, as the two map
	 * entries above show.
	 */
	public static final List<String> PERSONAL_EDITION_CONNECTORS_VALUES = Arrays.asList("files","databases");
	
	/**
	 * Cached evaluation start time in epoch milliseconds, where -1 means it is not loaded yet.
	 * getEvaluationStartTime fills it lazily and updateEvaluationStartTimeInDBAndCache overwrites
	 * it with the current time.
	 */
	private static Long evaluationStartTime=-1L;
	
	/**
	 * Reads the start time from the database only while the cache still holds -1. On any failure
	 * the stack trace is printed and -1 is returned, so the next call tries the read again. A
	 * stored value that is not numeric fails Long.parseLong and takes the same path.
	 */
	public static Long getEvaluationStartTime() {
		if(evaluationStartTime==-1L) {
			try {
				String qry = (String) SQLQueryAPI.getSQLString("ZROPEvaluationStartTimeQuery",
						new Object[][] {	{ "CRITERIA", "zdb.zrop.evaluation.startTime"} });
				evaluationStartTime= Long.parseLong(((String) SQLQueryAPI.getFirstValue(qry,
						(Adapter) AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID))));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return evaluationStartTime;
	}
	
	/**
	 * The multiplication runs left to right in int and widens to long only at the final 1000l. For
	 * example, 365*24*60*60 = 31,536,000 fits in an int, and times 1000L gives 31,536,000,000.
	 * Professional gets 30 days (2,592,000,000 ms) and every other edition gets 365.
	 */
	public static long getEvaluationDaysAllowed(Edition currentEdition) {
		return (currentEdition.equals(Edition.Professional)?30:365)*24*60*60*1000l;
	}
	
	/**
	 * Registers the bundled free licence with no request, so registerLicense skips downgrade
	 * handling, enterprise component handling and post-registration actions. The old edition and
	 * type are saved so the expiry page can later treat them as the edition being left. If
	 * registration fails the exception reaches the caller; if writing the properties file fails,
	 * that is only logged.
	 */
	public static void moveToFreeLicense() throws Exception {
		
		logger.log(Level.INFO,"LICENSE EXPIRED MOVING TO FREE EDITION FROM "+ZROPLicense.getInstance().getEdition());
		Properties prop = new Properties();
		// Read before registerLicense, because registration invalidates and rebuilds the
		// singleton, after which these getters report the free licence.
		prop.setProperty("oldEdition", ZROPLicense.getInstance().getEdition().toString());
		prop.setProperty("oldLicType", ZROPLicense.getInstance().getLicenseType().toString());
		registerLicense(FREE_LICENSE_FILE_PATH, null);
		try {
			overwrite(OLD_LICENSE_PROPERTIES, prop);
			logger.log(Level.INFO, "SUCCESSFULLY  UPDATED THE OLDLICENSE PROPERTIES");
		}catch(Exception ex) {
			logger.log(Level.INFO, "ERROR WRITING OLD LICENSE PROPERTIES");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs only while the global setting has no start time, so repeated calls neither reset the
	 * clock nor add a second daily expiry task. Any failure is printed and swallowed.
	 */
	public static void evaluationStarted() {
		try {
			if (ZDBGlobalSettings.get("zdb.zrop.evaluation.startTime") == null) {
				updateEvaluationStartTimeInDBAndCache();
				logger.log(Level.INFO, "ZROP_LICENSE>> EVALUATION_START_TIME:"+new Date(getEvaluationStartTime()));
				logger.log(Level.INFO, "ZROP_LICENSE>> CREATING LICENSE EXPIRY TASK:ZROP_LIC_EXPIRY_TASK_NAME");
				ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROP_LIC_EXPIRY_TASK_NAME",
						"com.adventnet.zoho.db.onpremise.payments.ZROPLicenseExpirySchedulerTask", "00,05_daily");
			}	

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Adds the edition's allowance to the cached start time. For example, a Professional start of
	 * S gives S + 2,592,000,000 ms.
	 */
	public static long getTrialEndTime(Edition currentEdition) {
		return getEvaluationDaysAllowed(currentEdition)+getEvaluationStartTime();
	}
	
	/**
	 * Sets the cache first, then persists it as a system property and in the global settings. The
	 * order lets getEvaluationStartTime return the new value without a database read. Registration
	 * of a Personal licence and continuePersonal call this to restart the evaluation clock.
	 */
	public static void updateEvaluationStartTimeInDBAndCache() {
		try {
			evaluationStartTime=System.currentTimeMillis();
			ZRUserAnalyticsAPI.updateSysProp("zdb.zrop.evaluation.startTime",String.valueOf(evaluationStartTime));
			ZDBGlobalSettings.addSettings("zdb.zrop.evaluation.startTime",String.valueOf(evaluationStartTime));
		}catch(Exception e) {
			logger.log(Level.INFO, "Error while updating the starttime of evaluation");
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the schedule instance ids returned by the named query and disables them in one bulk
	 * call. Failures are logged at INFO and the method returns normally.
	 */
	public static void disableNonUserSch() {
		try {

			String query = SQLQueryAPI.getSQLString("GetInstanceIDForNonUserSch");
			ArrayList<Long> instanceIds = (ArrayList<Long>) SQLQueryAPI.getAsList(query, 1,
					(Adapter) AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

			ZDBSchedulerUtil.bulkScheduleEnableOrDisable(instanceIds, false);

		} catch (Exception ex) {
			logger.info("Error while disabling non-user schedules");
		}
	}

	/**
	 * Uses the current user's ZUID to choose the account's adapter and joins an existing
	 * transaction, or creates one. With no current user the ZUID stays null, Long.valueOf throws
	 * NumberFormatException, and that is caught and logged like any other failure.
	 */
	public static void removeNonUserFromSchedules(String[] emailIds) {

		String zuid = null;

		if (ZAAccountsUtil.getCurrentUser() != null) {
			zuid = ZAAccountsUtil.getCurrentUser().getZUID() + "";
		}

		try {

			String deleteEmailFromSchedules = SQLQueryAPI.getSQLString("ZROPRemoveEmailIDSFromSchs", null,
					new Object[][] { { "EMAILIDS", emailIds } });
			SQLQueryAPI.executeUpdate(deleteEmailFromSchedules,
					(Adapter) AdapterUtil.getResourceMetaDataAdapter(ZDBUtil.getZSOID(Long.valueOf(zuid)),
							TransactionOption.EXISTING_OR_CREATE_TXN));
		}

		catch (Exception ex) {
			logger.log(Level.INFO, "Error while removing users from schedules. reason : {0} ", new Object[] { ex.getMessage() });
		}

	}
	
	/**
	 * Decides whether the installed licence has run out and, if so, registers the free licence and
	 * records the scheduler as the one that applied it. Perpetual or already expired licences only
	 * construct a ZROPLicenseExpiryState and return. Types T and F, and Personal with type E, are
	 * judged against the trial end time. Types R and E outside Personal are judged by the
	 * licence's days left. All exceptions are printed and swallowed.
	 */
	public static void licenseExpiryCheck() {
		try {
			boolean isLicMoved = false;
			ZROPLicense zropLicense = ZROPLicense.getInstance();
			logger.log(Level.INFO, "ZROP_LICENSE>> LICENSE DETAILS:"+zropLicense);
			if (ZROPLicense.getInstance().isPerpetualLicense() || ZROPLicense.getInstance().isLicenseExpired() ) {
				logger.log(Level.INFO, "ZROP_LICENSE>> NEVER EXPIRED and As followa AMS expiry calculation ");
				new ZROPLicense.ZROPLicenseExpiryState();
				return;
			}
			LicenseType userType = zropLicense.getLicenseType();
			Edition edition= zropLicense.getEdition();
				// This branch is checked first, so a Personal licence of type E follows the
				// trial-time rule and never reaches the days-left branch below.
				if (userType == LicenseType.T || userType == LicenseType.F || (edition==Edition.Personal && userType==LicenseType.E)) {
					long trialStartTime = getEvaluationStartTime();
					long trialEndTime = getTrialEndTime(zropLicense.getEdition());
					logger.log(Level.INFO, "ZROP_LICENSE>> Trial Start time "+new Date(trialStartTime));
					logger.log(Level.INFO, "ZROP_LICENSE>> Trial End time " + new Date(trialEndTime));
					long currentTime = System.currentTimeMillis();
					// The comparison is inclusive, so the move happens at the exact millisecond
					// the trial ends.
					if (currentTime >= trialEndTime) {
						isLicMoved = true;
						moveToFreeLicense();
					}
				} else if (userType == LicenseType.R || userType==LicenseType.E) {
					long daysToExpire = zropLicense.getEvaluationDaysLeft();
					if (daysToExpire <= 0) {
						// Before downgrading, the licensing library validates the installed file
						// again, so isBare and the library's error code reflect the current file.
						// The move happens only when isBare is false and the error code is either
						// absent or contains "519".
						Wield wield = Wield.getInstance();
						String homeDir = System.getProperty("server.dir");
						wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
						if (!wield.isBare() && (LUtil.getErrorCode() == null || LUtil.getErrorCode().contains("519"))) {
							isLicMoved = true;
							moveToFreeLicense();
						}
					} else {
						// Logs one more than the value read. For example, 4 days left is logged as
						// 5. Zero or fewer never gets here.
						logger.log(Level.INFO, "ZROP_LICENSE>> DAYS TO EXPIRE : " + (daysToExpire + 1));
					}

				}
			if(isLicMoved) {
				ZROPLicense.getInstance().updateAppliedBy(false, "LicenseScheduler");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Rewrites licDetails.txt under the conf directory; opening the FileOutputStream truncates the
	 * old contents first. Each licence detail is stored under its name and translated through
	 * i18n. The exception is EXPIRY_DATE on an expired licence: its value is translated only when
	 * it is flagged as an i18n key, otherwise it is written as it stands. The file always ends
	 * with is_RestoreStartup=false. Failures are logged without detail.
	 */
	public static void updateLicenseDetailsINFile() {
		try {
			File licProp = new File(ZDBUtil.ZROP_CONF + File.separator + "licDetails.txt");
			I18NMap i18n = I18NAPI.get(null, null, null, null);
			Properties prop = new Properties();
			OutputStream op = new FileOutputStream(licProp);
			ZROPLicense license = ZROPLicense.getInstance();
			Collection<ZROPLicense.ZROPLicDetailComp> values;
			values = license.getLicenseDetails().values();
			for (ZROPLicense.ZROPLicDetailComp comp : values) {
				if(license.isLicenseExpired() && comp.getName().equals("EXPIRY_DATE")) {
					prop.setProperty(comp.getName(),comp.isValueI18NKey()?i18n.g(comp.getValue()):comp.getValue());
					continue;
				}				
				prop.setProperty(comp.getName(), i18n.g(comp.getValue()));
			}
			prop.setProperty("is_RestoreStartup","false");
			prop.store(op, "License Details");
			op.close();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while updating license details");
		}
	}
	
	/**
	 * The map returned cannot be changed, so callers cannot alter the shared table.
	 */
	public static Map<String, ZropParamDetails> getZropLicParamMap() {
		return ZROP_LIC_PARAM_MAP;
	}

	public static Map<Integer, Integer> getdbObjTypetoIndexMap() {
		return DB_OBJ_TYPE_INDEX_MAP;
	}
	
	public static Map<String, String> getLicConnectorVsServicesMap() {
		return LIC_CONNECTOR_VS_SERVICES_MAP;
	}

	/**
	 * Deletes the target first so the file holds only the request body just written.
	 */
	private static void writeLicFile(HttpServletRequest request, String toFilePath) throws Exception {
		ZDBFileUtil.deleteFile(toFilePath);
		ZDBFileUtil.writeFileFromReq(request, toFilePath);
	}
	
	/**
	 * Only users whose role is 5 or 1 may register (getRoleStrForLic labels these Manager and
	 * Server Administrator); any other role gets REGISTRATION_FAILED_INVALID_LIC_FILE. For an
	 * allowed role with a null request or a zuId of 0 or less, nothing happens and no error is
	 * raised. A ZROPLicenseException from the inner registration is rethrown unchanged so its
	 * specific reason survives. Any other exception is wrapped with the invalid-file reason.
	 */
	public static void registerLicense(HttpServletRequest request, Long zuId) throws ZROPLicenseException {
		try {
			User user = IAMProxy.getInstance().getUserAPI().getUser(zuId);
			if (user.getUserRole() == 5 || user.getUserRole() == 1) {
				if (request != null && zuId > 0) {
						writeLicFile(request, REGISTERED_LICENSE_FILE_PATH);
						registerLicense(REGISTERED_LICENSE_FILE_PATH, request);
				}
			} else {
				throw new ZROPLicenseException(ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE);
			}
		} catch (ZROPLicenseException e) {
			throw e;
		} catch (Exception e) {
			throw new ZROPLicenseException(ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE, e);
		}
	}
	
	/**
	 * Validates and installs the licence file at regLicFilePath, then applies the edition change.
	 * Passing a request turns on the web-only steps: downgrade handling, enterprise node handling,
	 * the LICDETAILS attribute and post-registration actions. The old edition and type are taken
	 * before validation, because the singleton is rebuilt from the new file partway through.
	 */
	public static void registerLicense(String regLicFilePath, HttpServletRequest request) throws ZROPLicenseException {
		CMDClass cmd = new CMDClass();
		ZROPLicense zropLicense = ZROPLicense.getInstance();
		// The DOWNGRADE action comes from the expiry page, where the installed licence is already
		// the free one. The edition being left is therefore read from the properties saved by
		// moveToFreeLicense, defaulting to Professional with type T when that file is absent.
		boolean IsRequestFromExpiryPage = (request != null) && (request.getParameter("ZDBACTION") != null) && (request.getParameter("ZDBACTION").equals("DOWNGRADE"));
		Properties oldLicProperties = zropLicense.getOldLicenseProperties();
		Edition oldEdition = IsRequestFromExpiryPage ? (oldLicProperties != null ? Edition.valueOf(oldLicProperties.getProperty("oldEdition")): Edition.Professional):zropLicense.getEdition();
		Boolean isoldLicPerpetual = false;
		try {
			isoldLicPerpetual = zropLicense.isPerpetualLicense();
		}catch(Exception e) {		}
		LicenseType oldLicType = IsRequestFromExpiryPage ? (oldLicProperties != null ? LicenseType.valueOf(oldLicProperties.getProperty("oldLicType")) : LicenseType.T) : zropLicense.getLicenseType();
		// The first licensee name read from the file is used as the user for validation. A file
		// with no users is rejected before the licensing library is called.
		Vector users = cmd.getUserList(regLicFilePath);
		if (users == null || users.size() == 0) {
			throw new ZROPLicenseException(ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE, new NullPointerException("Users is null or empty "));
		}
		String user = (String) users.elementAt(0);
		LUtil.setISMP(true);
		Validation valid = Validation.getInstance();
		System.setProperty("IsWeb", "true");
		long oldPublishUserLicenseCount = 0L;
		try {
			// Captures the PublishUser count before the licence is reloaded, so it can be compared
			// with the new count after registration.
			if (isPublishUserLicense()) {
				oldPublishUserLicenseCount = ((ZROPLicense.ZROPLicenseCategory)ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("PublishUser")).getLicenseCount();
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching old Publish User session Count");
			logger.log(Level.INFO, e.getMessage());
		}
		
		// A false result sends control to the failure branch at the bottom, which throws.
		boolean success =
				valid.doValidation(System.getProperty("server.dir"), user, regLicFilePath, false, false);
		if (success) {
			valid.copyLicenseFile(System.getProperty("server.dir"), regLicFilePath);
			// The library's licence type string must match an Edition constant name; otherwise
			// Edition.valueOf throws IllegalArgumentException after the file has already been
			// copied.
			Edition newEdition = Edition.valueOf(Wield.getInstance().getLicenseTypeString());
			updateInstallTxt(newEdition.getI18nKey().toString());
			boolean isItADowngrade = isItADowngrade(oldEdition, newEdition);
			// Downgrade cleanup runs only for web requests and before the cached licence is
			// rebuilt just below.
			if (request != null && isItADowngrade) {
				handleDowngrade(request, oldEdition, newEdition);
			}
			// Drops the cached singleton and builds it again from the newly copied file, so later
			// getInstance calls, including the checks below, see the new edition.
			ZROPLicense.invalidate();
			ZROPLicense.getInstance();
			if (request != null)
			{
				enterpriseComponentHandling(request);
			}
			try{		
			// When the new licence is not Personal and has no read-only user allowance, every
			// viewer is turned into role 0. A failure here is logged at SEVERE and registration
			// still continues.
			if (!APIFactoryProvider.getZRGeneralUtil().isPersonalEdition() && !APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(0l, null)) {
				switchROtoPowerUsers();
			}
			}catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in checking RO License",e);
			}
			// Without an email schedule allowance, non-user schedules are disabled, but only on a
			// ZROP build.
			if(!APIFactoryProvider.getZRGeneralUtil().isEmailSchLicEnabled())
			{
				if(ZDBUtil.IS_ZROP_BUILD) {
				disableNonUserSch();
				}
			}
			// Summary handed back to the web layer as the LICDETAILS request attribute.
			// ALLOWEDCONNECTORS is the raw comma split of the allowed connector names.
			JSONObject licDetails = new JSONObject();
			licDetails.put("NEWEDITION", newEdition);
			licDetails.put("OLDEDITION", oldEdition);
			licDetails.put("ALLOWEDCONNECTORS", getAllowedConnListForLic());
			licDetails.put("VALIDITY", zropLicense.getExpiryDate());
			licDetails.put("VIOLATEDCATEGS", zropLicense.getViolatedCategs());
			if(request!=null)
			{
				request.setAttribute("LICDETAILS", licDetails);
			}
			logger.log(Level.INFO,"ZROP_LICENSE>> The License file has been registered successfully ");
			logger.log(Level.INFO,"ZROP_LICENSE>> "+ ZROPLicense.getInstance().toString());
			postRegistrationActions(request, newEdition, oldEdition);
			// Publish user sessions are cleared when the new licence carries no publish user
			// count, or when the count went down. For example, going from 10 to 5 clears them;
			// staying at 10 keeps them.
			try {
				if(isPublishUserLicense()) {
					if (oldPublishUserLicenseCount > ((ZROPLicense.ZROPLicenseCategory)ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("PublishUser")).getLicenseCount()) {
						clearAllPublishUserSessions();
					}
				}
				else {
					clearAllPublishUserSessions();
				}
			}
			catch (Exception e) {
				logger.log(Level.INFO, "Exception while clearing publish user session while License downgrade");
				logger.log(Level.INFO, e.getMessage());
			}
			// Spreads the change to other servers, stores the licence row, stores its components
			// under the id that row returned, and finally rewrites licDetails.txt. The component
			// write depends on the id from the licence row.
			APIFactoryProvider.getZRGeneralUtil().applyLicenseChangeToAllServers();
			Long licenseId = ZROPLicense.getInstance().updateLicenseDetailsINDB();
			ZROPLicense.getInstance().updateLicenseComponentsDetailsInDB(licenseId);
			updateLicenseDetailsINFile();
		} else {
			// Validates the installed licence again so that LUtil.getErrorCode reports this
			// failure, maps that code to a ZROPLicenseErrorCode and throws with its reason.
			Wield.getInstance().validateInvoke("License Agreement", System.getProperty("server.dir"), false, "lib",
					true);
			ZROPLicenseErrorCode errorCode = ZROPLicenseErrorCode
					.getZROPLicenseErrorCode(LUtil.getErrorCode());
			logger.log(Level.SEVERE,"ZROP_LICENSE>> The License file registration failed. Reason : {0} ",new Object[] { errorCode.getReason() });
			throw new ZROPLicenseException(errorCode.getReason());
		}
	}
	
	
	/**
	 * Reconciles high-availability, app-server and controller nodes with the new licence. Node ids
	 * come as comma-separated request parameters, and each token goes through Long.valueOf. A
	 * token that is not a number throws NumberFormatException; the catch at the end logs it and
	 * every later step in this method is skipped. For app servers, nodes are moved into grace
	 * before any upgrade; for controllers, nodes are upgraded before any move into grace.
	 */
	private static void enterpriseComponentHandling(HttpServletRequest request) {
		try {
			if (!APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()) {
				// Outside Personal, the high-availability child nodes are upgraded every time a
				// licence is registered through the web.
				HALicenseManager.getInstance().upgradeComponent(HALicenseManager.getInstance().getChildNodeIds());
			}
			if (request.getParameter("appserverId") != null)
			{
				MultiAppLicenseManager.getInstance().moveToGracePeriod(Arrays.stream(request.getParameter("appserverId").split(",")).map(Long::valueOf).collect(Collectors.toSet()),
						Integer.valueOf(LicenseValidatorTask.MULTI_APP_GRACE_PERIOD_DAYS));
			}
			else if (MultiAppLicenseManager.getInstance().isLicenseViolated())
			{
				MultiAppLicenseManager.getInstance().moveToGracePeriod(Integer.valueOf(LicenseValidatorTask.MULTI_APP_GRACE_PERIOD_DAYS));
			}
			if (request.getParameter("upgradeAppserverId") != null)
			{
				MultiAppLicenseManager.getInstance().upgradeComponent(Arrays.stream(request.getParameter("upgradeAppserverId").split(",")).map(Long::valueOf).collect(Collectors.toSet()));
			}
			else if (MultiAppLicenseManager.getInstance().getAllowedNodesCount().intValue() >= MultiAppLicenseManager.getInstance().getNodeIdsInGracePeriod().size() + MultiAppLicenseManager.getInstance().getConfiguredNodesCount().intValue())
			{
				MultiAppLicenseManager.getInstance().upgradeComponent(MultiAppLicenseManager.getInstance().getNodeIdsInGracePeriod());
			}
			if (request.getParameter("upgradeCstoreId") != null)
			{
				ControllerLicenseManager.getInstance().upgradeComponent(Arrays.stream(request.getParameter("upgradeCstoreId").split(",")).map(Long::valueOf).collect(Collectors.toSet()));
			}
			else if (ControllerLicenseManager.getInstance().getAllowedNodesCount().intValue() >= ControllerLicenseManager.getInstance().getNodeIdsInGracePeriod().size() + ControllerLicenseManager.getInstance().getConfiguredNodesCount().intValue())
			{
				ControllerLicenseManager.getInstance().upgradeComponent(ControllerLicenseManager.getInstance().getNodeIdsInGracePeriod());
			}
			if (request.getParameter("cstoreId") != null)
			{
				ControllerLicenseManager.getInstance().moveToGracePeriod(Arrays.stream(request.getParameter("cstoreId").split(",")).map(Long::valueOf).collect(Collectors.toSet()),
						Integer.valueOf(LicenseValidatorTask.CONTROLLER_GRACE_PERIOD_DAYS_FOR));
			}
			else if (ControllerLicenseManager.getInstance().isLicenseViolated())
			{
				ControllerLicenseManager.getInstance().moveToGracePeriod(Integer.valueOf(LicenseValidatorTask.CONTROLLER_GRACE_PERIOD_DAYS_FOR));
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "--- Error while updating enterpriseComponentHandling  ---{0}", new Object[] { e.getMessage() });
		}
	}
	
	/**
	 * Looks up the tickets of user id -20 in a new transaction that suspends any current one, then
	 * removes each ticket by the first column of its row. Errors are printed and swallowed.
	 */
	public static void clearAllPublishUserSessions() {
		try {
			String getUserTicketListQuery = SQLQueryAPI.getSQLString("GetZROPUserTicketForUser", new Object[][] {{"USERID", Integer.valueOf(-20) } });
			List<Object[]> userTicketList = SQLQueryAPI.getAsListOfArray(getUserTicketListQuery, (Adapter)AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			for (Object[] obj : userTicketList) {
				OneAuthUtil.removeTicketFromDB((String)obj[0]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the translated edition name as product.edition in the install text file, then reloads
	 * InstallTxt so in-memory readers see the new value. Failures are logged with their message
	 * only.
	 */
	public static void updateInstallTxt(String key) {
		try {
			I18NMap i18n = I18NAPI.get(null, null, null, null);
			ZDBFileUtil.writeIntoPropertyFile(ZROPConstants.INSTALL_TXT, "product.edition", i18n.g(key));
			InstallTxt.initProps();
		} catch (Exception e) {
			logger.log(Level.INFO,"--- Error while updating edition value in install.txt ---{0}",
					new Object[] { e.getMessage() });
		}
	}
	
	/**
	 * Sets up the licensing library at startup and checks the installed licence before the server
	 * continues. The CheckLicenseInClient value in the persistence configuration chooses between a
	 * direct check and a client-side check that needs a product name and validator file. If isBare
	 * is false afterwards, the bundled Free.xml is validated and installed when it exists. Without
	 * Free.xml and without client-side checking, a console check runs, and the JVM exits if isBare
	 * is still false.
	 */
	public static void initializeLicenseDuringStartUp() throws Exception{
		// A lock file from the update manager means an upgrade is in progress, so licence setup is
		// skipped entirely.
		if (isPPMUpgradeInProgress()) {
			logger.log(Level.INFO, "Skipping license initialization during PPM startup or upgrade");
			return;
		}
		
		String homeDir = System.getProperty("server.dir");
		Indication.getInstance().resetFlag();
		Wield wield = Wield.getInstance();
		String freeXmlPath = homeDir + File.separatorChar + "lib" + File.separatorChar
				+ "Free.xml";

		System.setProperty("IsWeb", "true");
		wield.setLocale("en", "US");
		wield.setBundleName("LicenseManager.properties");
		wield.setSearchPath(Paths.get(FileUtils.SERVER_HOME, "conf").toString());
		String fileName = Paths.get(FileUtils.SERVER_HOME, "conf", "Persistence","persistence-configurations.xml").toString();
		ConfigurationParser parser = new ConfigurationParser(fileName);
		Object CheckLicenseInClient = parser.getConfigurationValue("CheckLicenseInClient");
		// Anything other than the exact string "true", including a missing entry, takes the direct
		// path and records the property as "false".
		if(CheckLicenseInClient == null || !CheckLicenseInClient.equals("true")) {
			System.setProperty("CheckLicenseInClient", "false");
			wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
		}
		else {
			String productName = parser.getConfigurationValue("ProductName");
			String licenseFile = parser.getConfigurationValue("LicenseValidator");
			if(licenseFile == null || productName == null)
				throw new IllegalArgumentException("Either the licence file or the ProuctName is InValid.");
		
			System.setProperty("CheckLicenseInClient", (String)CheckLicenseInClient);
			System.setProperty("ProductName", productName);
			System.setProperty("LicenseValidator", licenseFile);
			Indication i = Indication.getInstance();
			i.deSerialize();
			
			// On a first run, validation is skipped here; the fall-through below then decides
			// based on the library's state.
			if(!i.getFirstTimeUser()) {
				System.setProperty("WEB_LICENSE_CHECK", "true");
				wield.validateInvoke("License Agreement", homeDir, false, "lib", true);
			}
		}		

		// False from isBare is treated as the expired state, as the console message below says,
		// and leads to the free edition when Free.xml is present.
		if (!wield.isBare()) {
			File freeXmlFile = new File(freeXmlPath);
			if (freeXmlFile.exists()) {
				Validation valid = Validation.getInstance();
				valid.doValidation(homeDir, "Evaluation User", freeXmlPath, false);
				ConsoleOut.println("Your license has expired. Moving to free edition");
				valid.copyLicenseFile(homeDir, freeXmlPath);
			}else if (System.getProperty("CheckLicenseInClient").equals("false")){
				System.setProperty("IsWeb", "false");
				wield.validateInvoke("License Agreement", homeDir, false, "lib", false);
				if(!wield.isBare())
					System.exit(0);
			}
		} else {
			// A null user type is turned into "" so the string comparisons below cannot throw;
			// types other than R and F print nothing.
			String userType = wield.getUserType();
			userType = userType == null ? "" : userType;

			if (userType.equals("R"))
			{
				ConsoleOut.println("This copy is licensed to " + wield.getCompanyName() + "\n");
				
			} else if (userType.equals("F")) {
				ConsoleOut.println("Free edition...\n");
			}
		}	
							
	}
	
	
	/**
	 * Looks for bin/um.lock under server.dir, or under FileUtils.SERVER_HOME when that property is
	 * missing or empty.
	 */
	private static boolean isPPMUpgradeInProgress() {
		String homeDir = System.getProperty("server.dir");
		if (homeDir == null || homeDir.isEmpty()) {
			homeDir = FileUtils.SERVER_HOME;
		}
		File updateManagerLock = new File(homeDir + File.separator + "bin" + File.separator + "um.lock");
		return updateManagerLock.exists();
	}
	/**
	 * Builds the usage array for the whole installation: the resource query runs with an empty
	 * owner criteria, while zuId selects the adapter for the report count and the row count. The
	 * query columns are shifted one place right, then fixed slots are overwritten. For example,
	 * with 6 columns the array has 11 slots and columns fill 1–6. Slot 0 is the row count, 2 the
	 * admin count, 4 and 9 are zero, 5 the mail schedule count and 6 the report count; slots 7, 8
	 * and 10 stay null.
	 */
	public static Object[] getZROPResourcesInfo(Long zuId) throws Exception {
		String userDetailsQry;
		userDetailsQry = (String) SQLQueryAPI.getSQLString("ZROPResourceUsage", new Object[][] {
				{ "CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY },
				{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
				{ "CRITERIA", getCriteria(-1L) } }, true);

		Object[] userDetailsObj = (Object[]) SQLQueryAPI.getFirstResultAsArray(userDetailsQry,
				AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));

		Object[] reportType = new Object[] { Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4),
				Integer.valueOf(1) };
		String reportDetailsQry = (String) SQLQueryAPI.getSQLString("ZROPReportUsage",
				new Object[][] { { "TYPE", reportType }, { "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
						{ "CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY } });
		Object[] reportDetailsObj = (Object[]) SQLQueryAPI.getFirstResultAsArray(reportDetailsQry,
				AdapterUtil.getResourceMetaDataAdapter(ZDBUtil.getZSOID(zuId)));

		Object[] resourceArray = new Object[userDetailsObj.length + 5];
		System.arraycopy(userDetailsObj, 0, resourceArray, 1, userDetailsObj.length);
		resourceArray[0] = getTotalRowCount(zuId);
		resourceArray[2] = getUsersList("Server Administrator", new Integer[] { 1 }).size();
		// The third query column must come back as a Long; any other type throws
		// ClassCastException here.
		resourceArray[3] = ((Long) resourceArray[3]).intValue();
		resourceArray[6] = reportDetailsObj[0];
		resourceArray[5] = getActiveMailSchedulesCount();
		resourceArray[4] = Integer.valueOf(0);
		resourceArray[9] = Integer.valueOf(0);
		// Runs last so every BigDecimal from the queries becomes an int.
		_changeBigDecToIntArr(resourceArray);

		return resourceArray;
	}
	
	/**
	 * Returns one row per object type from the named query, limited to the owner when zuId is 0 or
	 * more.
	 */
	public static ArrayList<Object[]> getObjectTypeUsage(Long zuId) throws Exception {
		String query = SQLQueryAPI.getSQLString("ZROPDBObjTypeUsage",
				new Object[][] { { "CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY },
						{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
						{ "CRITERIA", getCriteria(zuId) } });
		return (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(query,
				AdapterUtil.getResourceMetaDataAdapter(ZDBUtil.getZSOID(zuId)));
	}

	/**
	 * Viewers with status 1 or 0 are changed to role 0, first in the identity service and then in
	 * the local table. The first failure throws INTERNAL_ERROR and stops the loop. Users switched
	 * before the failure keep their new role.
	 */
	private static void switchROtoPowerUsers() throws ZROPLicenseException {
		ArrayList<String> roUsersList = getUsersList("Viewer", new Integer[] { 1, 0 });
		for (int i = 0; i < roUsersList.size(); i++) {
			Long roUserZuid = Long.valueOf((String) roUsersList.get(i));
			try {
				logger.log(Level.INFO, "About to switch ReadOnly user {0} to power user", new Object[] { roUserZuid });
				IAMProxy.getInstance().getUserAPI().changeUserRole(String.valueOf(roUserZuid), 0);
				String query = SQLQueryAPI.getSQLString("autoUserRoleChange",
						new Object[][] { { "user_zuid", roUserZuid }, { "role", Integer.valueOf(0) } });
				SQLQueryAPI.executeUpdate(query, AdapterUtil.getResourceMetaDataAdapter());
				logger.log(Level.INFO, "Successfully switched ReadOnly user {0} to power user",
						new Object[] { roUserZuid });
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while switching ReadOnly user {0} to power user. Reason : {1}",
						new Object[] { roUserZuid, ex });
				throw new ZROPLicenseException(ZROPReason.INTERNAL_ERROR, ex);
			}
		}
	}

	/**
	 * Counts scheduled imports, limited to one owner when zuId is 0 or more.
	 */
	public static Long getSchImpcount(Long zuId) throws Exception {

		String qry = SQLQueryAPI.getSQLString("ZROPSchImportCount",
				new Object[][] { { "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
						{ "CRITERIA", getCriteria(zuId) } },
				true);
		return (Long) SQLQueryAPI.getFirstValue(qry, AdapterUtil.getResourceMetaDataAdapter(ZDBUtil.getZSOID(zuId)));
	}

	/**
	 * For a negative zuId the work goes to ZRResource, with -1 when a violation check is wanted
	 * and -2 otherwise. Otherwise the per-owner query result is shifted one slot right into an
	 * array two longer than the result.
	 */
	public static Object[] getUserResourcesInfo(Long zuId, boolean isCheckForViolation) throws Exception {

		if (zuId < 0)
		{
			long tempZuid = isCheckForViolation ? -1 : -2;
			return ZRResource.getUserResourcesInfo(tempZuid, null, false,
					ZDBServiceOrgAPI.getServiceZSOID(zuId));
		}
		String userDetailsQry;
		userDetailsQry = (String) SQLQueryAPI.getSQLString("ZROPResourceUsage", new Object[][] {
				{ "CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY },
				{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
				{ "CRITERIA", getCriteria(zuId) } });

		Object[] userDetailsObj = (Object[]) SQLQueryAPI.getFirstResultAsArray(userDetailsQry,
				AdapterUtil.getResourceMetaDataAdapter(ZDBUtil.getZSOID(zuId)));

		Object[] resourceArray = new Object[userDetailsObj.length + 2];
		System.arraycopy(userDetailsObj, 0, resourceArray, 1, userDetailsObj.length); // index 0 is reserved for the row count
		resourceArray[0] = getTotalRowCount(zuId, isCheckForViolation);
		resourceArray[2] = getUsersList("Server Administrator", new Integer[] { 1 }).size();
		resourceArray[3] = ((Long) resourceArray[3]).intValue();
		// Moves column 5 to slot 6 before slot 5 is overwritten by the mail schedule count;
		// swapping these two lines would lose that column.
		resourceArray[6] = resourceArray[5];
		resourceArray[5] = getActiveMailSchedulesCount();
		resourceArray[4] = Integer.valueOf(0);
		_changeBigDecToIntArr(resourceArray);

		return resourceArray;
	}

	/**
	 * With an email schedule allowance, only non-user email schedules are counted; otherwise all
	 * active mail schedules are counted.
	 */
	public static Long getActiveMailSchedulesCount() throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetActiveMailSchCount");
		if(APIFactoryProvider.getZRGeneralUtil().isEmailSchLicEnabled())
			{
				sql = SQLQueryAPI.getSQLString("GetNonUserEmailSchCountForOP",new Object[][]{});
			}

		return (Long) SQLQueryAPI.getFirstValue(sql,
				AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
	}

	public static Long getUsedMailSchCount() throws Exception {
			
		return (Long) SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("GetNonUserEmailSchCountForOP",new Object[][]{}),
				AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
	}

	/**
	 * Returns an SQL fragment for the owner filter. A zuId of 0 or more gives "AND
	 * zd.OWNER_ZUID=<id>", while -1 or lower gives "", meaning all owners. A null zuId throws on
	 * unboxing.
	 */
	public static String getCriteria(Long zuId) {
		if (zuId > -1) {
			return "AND zd.OWNER_ZUID=" + zuId.toString();
		}
		return "";
	}

	/**
	 * Re-runs the singleton's validation; any failure is printed and ignored.
	 */
	public static void validateLicense() {
		try {
			ZROPLicense.getInstance().validateLicense();
			}
		catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Converts in place. BigDecimal.intValue drops any fraction and keeps only the low 32 bits of
	 * larger values; other element types are left as they are.
	 */
	private static void _changeBigDecToIntArr(Object[] objArr) {
		for(int i=0; i<objArr.length; i++) {
			Object res= objArr[i];
			if(res instanceof BigDecimal) {
				objArr[i]=((BigDecimal)res).intValue();
			}
		}		
	}
	/**
	 * Logs in as the template account and posts to the home action; errors are printed and
	 * ignored.
	 */
	public static void createZropLicInstUsingZDBTemplateLogin() {
		try {
		InitialSetup.invokeActionAsPost("/ZDBHome.cc" , ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME, ZROPInitialSetup.getDefaultAccountPassword(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	/**
	 * The admin action returns the count as text, which is trimmed and parsed. Any failure,
	 * including text that is not a number, yields 0.
	 */
	private static Long getTotalApplnUserCountUsingZDBTemplateAccount() {
		Long toReturn = 0L;
		try {
			String userCount = InitialSetup.invokeActionAsPost(
					"/ZDBAdminActionMI.ma?ZDBACTION=ZROPIAMUSERCOUNT",
							ZDBSecurityConstants.SHAREINFONAMESPACE_USERNAME, ZROPInitialSetup.getDefaultAccountPassword(), null);
			toReturn = new Long(userCount.trim());
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}
	/**
	 * The adapter is chosen from zuId before branching. A negative zuId counts all users through
	 * the template account action; otherwise the named count query is limited to that owner.
	 */
	public static Long getTotalUserCount(Long zuId) throws Exception {
		Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(ZDBUtil.getZSOID(zuId));
		if(zuId < 0)
		{
			try {
				return getTotalApplnUserCountUsingZDBTemplateAccount();
			}
			catch(Exception e) {}
			return (Long) SQLQueryAPI.getFirstValue("ZROPActiveUserCount",
					new Object[][] { { "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
							{ "CRITERIA", getCriteria(-1L) } },
					adapter);
		}
		return (Long) SQLQueryAPI.getFirstValue("ZROPActiveUserCount",
				new Object[][] { { "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
						{ "CRITERIA", "AND OWNER_ZUID=" + zuId } },
				adapter);
	}
	
	
	public static Long getTotalRowCount(Long zuId) throws Exception {
		return getTotalRowCount(zuId,true);
	}

	/**
	 * A zuId of -2 always counts rows, because it clears the check flag. The skip path returns 1
	 * rather than a real count. The query result is read as a BigDecimal, so any other numeric
	 * type would throw ClassCastException.
	 */
	public static Long getTotalRowCount(Long zuId, boolean isCheckForViolation) throws Exception {

		/*
		 * Outside the Personal edition the row check is skipped while the server
		 * property is "true", which is its default.
		 */

		if (zuId == -2) {
			isCheckForViolation = false;
		}
		if (isCheckForViolation
				&& !APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()
				&& (ZDBGlobalSettings.get("zrop.skip.rowcount.validation", "true").equals("true")))
			return (long) 1; // rows are not validated

		String userDetailsQry = (String) SQLQueryAPI.getSQLString("ZROPRowCount",
				new Object[][] { { "CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY },
						{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
						{ "CRITERIA", getCriteria(zuId) } });

		return ((BigDecimal) (SQLQueryAPI.getFirstValue(userDetailsQry,
				AdapterUtil.getResourceMetaDataAdapter(ZDBUtil.getZSOID(zuId))))).longValue();

	}

	/**
	 * Compares the decimal text of zuId with each excluded entry as strings.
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
	 * Returns true only for "opm" or "apm"; the list is rebuilt on every call.
	 */
	public static boolean serviceEnabled(String serviceName) {
		ArrayList<String> enabledServices = new ArrayList<String>();
		enabledServices.add("opm");
		enabledServices.add("apm");
		return enabledServices.contains(serviceName);
	}
	
	/**
	 * Checks for a dashboard viewer count in the ZROP module properties. Any value other than a
	 * missing one or "0" counts as licensed, so "00" would pass this test.
	 */
	public static boolean isPublishUserLicense() {
		return (Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_DASHBOARD_VIEWERS") != null) && !Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_DASHBOARD_VIEWERS").equalsIgnoreCase("0");
	}
	
	/**
	 * The allow.concurrent.viewer.browsermode configuration chooses between the browser-mode and
	 * plain session count queries, both for ZUID -20. Any failure is printed and returns 0.
	 */
	public static long getUsedPublishSessionCount() {
		try {
			boolean isConcurrentViewerConfigEnabled = false;
			String publishSessionCountQuery = null;
			isConcurrentViewerConfigEnabled = ZDBGeneralUtil.getPropFromConfiguration("allow.concurrent.viewer.browsermode","false").equals("true");
			publishSessionCountQuery = isConcurrentViewerConfigEnabled ? "GetPublishUserSessionCountBrowserMode":"GetPublishUserSessionCount";
			String publishSessionCount = SQLQueryAPI.getSQLString(publishSessionCountQuery,new Object[][] { {"ZUID", Integer.valueOf(-20)}});
			return Long.parseLong(String.valueOf(SQLQueryAPI.getFirstValue(publishSessionCount,(Adapter)AdapterUtil.getResourceMetaDataAdapter(true, TransactionOption.NEW_TXN_SUSPEND_IFEXISTING))));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	
	/**
	 * Parses the same property isPublishUserLicense tested. A value that is not a number throws
	 * NumberFormatException to the caller.
	 */
	public static long getAllowedPublishCount() {
		if (isPublishUserLicense()) {
			return Long.parseLong(Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_DASHBOARD_VIEWERS"));
		}
		return 0;
	}
	
	/**
	 * Only the category "Viewer" selects role "4"; any other string, including "Server
	 * Administrator", selects roles "1,0,5". On failure, an empty list is returned after a SEVERE
	 * log.
	 */
	public static ArrayList<String> getUsersList(String category, Integer[] statusArr) {
		ArrayList<String> roUsersList = new ArrayList<String>();
		try {
			String role = category.equals("Viewer") ? "4" : "1,0,5";
			String roUsersQuery = SQLQueryAPI.getSQLString("ZROPGetUsersListByRole",
					new Object[][] { { "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() }, { "ROLE", role },
							{ "STATUS", statusArr } });
			roUsersList = (ArrayList<String>) SQLQueryAPI.getAsList(roUsersQuery, 1,
					AdapterUtil.getResourceMetaDataAdapter(
							APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching ReadOnly list. Reason : {0}",new Object[] {e});
		}
		return roUsersList;
	}
	
	/**
	 * Keeps slot 3 of each row from getNotAllowedConnectors, which holds the workspace id. A parse
	 * failure ends the loop and returns the ids collected so far.
	 */
	public static ArrayList<Long> getFullDeletionDBIDList(ArrayList<String> allowedConnList, Edition edition) throws Exception {
		ArrayList<String[]> notAllowedList = getNotAllowedConnectors(allowedConnList, edition.toString());
		ArrayList<Long> fullDeletionList = new ArrayList<Long>(); 
		try {
			for(String[] dbArray : notAllowedList) {
				Long dbId = Long.parseLong(dbArray[3]);	
				fullDeletionList.add(dbId);
			}
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching not allowed connector list. Reason : {0}",new Object[] {ex});
		}
		return fullDeletionList;
	}
	
	/**
	 * Builds one row for each workspace whose data source the allowed list does not cover. Each
	 * row holds the source label, column 1 of the query row as text, the owner's display name with
	 * its first letter capitalised, and the workspace id. Personal considers every workspace of
	 * non-excluded users. Other editions use a query filtered by the split connector lists. Any
	 * failure is logged and the rows built so far are returned.
	 */
	public static ArrayList<String[]> getNotAllowedConnectors(ArrayList<String> allowedConnList, String edition) throws Exception {
		ArrayList<String[]> notAllowedList = new ArrayList<String[]>();
		ArrayList<Object[]> resultList;
		String auditLogDBId = ZDBUserProps.getUserProp("AUDIT_LOG_DBID", null, APIFactoryProvider.getZRGeneralUtil().getAdminUserId(), null);
		ArrayList<ArrayList<String>> allAllowedConnectors = splitConnNCustomConn(allowedConnList);
		Adapter adapter = AdapterUtil
				.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID());
		try {
			if (edition.equals(Edition.Personal.toString())) {
				String sql = SQLQueryAPI.getSQLString("ZROPListOfDatabases",
						new Object[][] { { "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() } });
				resultList = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(sql, adapter);
			}
			else {
				String sql = SQLQueryAPI.getSQLString("ZROP_NotAllowedConnectors",
						new Object[][] { { "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
								{ "CONNCRITERIA", allAllowedConnectors.get(0) },
								{ "CUSTOMCONNCRITERIA", allAllowedConnectors.get(1) } });
				resultList = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(sql, adapter);				
			}
			for(Object[] dbData : resultList) {
				String[] dbDataStr = new String[4];
				dbDataStr[0] = getDataSourceName((Long)dbData[0], allowedConnList);
				// Skips file and database sources that are allowed. In Standard they are skipped
				// for any owner; in Personal only when the admin owns the workspace. Professional
				// and Enterprise never skip here.
				if((edition.equals(Edition.Standard.toString())  || edition.equals(Edition.Personal.toString())) && ((allowedConnList.contains("files") && dbDataStr[0].contains("File Import"))
                        || (allowedConnList.contains("databases") && (dbDataStr[0].contains("Local Database") || dbDataStr[0].contains("Cloud Database")))) && (edition.equals(Edition.Personal.toString()) && (dbData[2].equals(APIFactoryProvider.getZRGeneralUtil().getAdminUserId())) || edition.equals(Edition.Personal.toString()) == false)) {
					continue;
				}
				String cloudStorageDBDetails = SQLQueryAPI.getSQLString("ZDBGetCloudStorageDBDetails",
						new Object[][] {{ "DBID", (Long)dbData[0] }});
                List<Object> cldStorageDb = SQLQueryAPI.getAsList(cloudStorageDBDetails, 1, null);
				// Outside Standard, a workspace whose label matches one of its cloud storage names
				// is skipped.
				if(!edition.equals(Edition.Standard.toString())) {
					if(cldStorageDb.contains(dbDataStr[0])) {
					continue;
					}
				}
				String createdbyService = (String) dbData[3];
				// A workspace is listed only if its creating service is not allowed and it is not
				// the admin's audit log workspace. A missing id or "-1" means there is no audit
				// log workspace to spare.
				if(!allowedConnList.contains(createdbyService) && ((auditLogDBId==null || auditLogDBId.equalsIgnoreCase("-1")) || !dbData[0].toString().equals(auditLogDBId)) ) {
					dbDataStr[1] = (dbData[1]).toString();
					String name = ZDBZIDUtil.getIamUser((Long)dbData[2]).getDisplayName();
					// An empty display name makes substring throw, which the catch below turns
					// into a partial result.
					dbDataStr[2] = name.substring(0, 1).toUpperCase() + name.substring(1);
					dbDataStr[3] = (dbData[0]).toString();
					notAllowedList.add(dbDataStr);	
					logger.log(Level.INFO, "Not allowed connector : {0}",new Object[] {Arrays.toString(dbDataStr)});
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching not allowed connector list. Reason : {0}",new Object[] {ex});
		}
		return notAllowedList;
	}

	/**
	 * Copies the excluded list and adds the admin id at the end. For example, 3 excluded ids give
	 * a 4-element array with the admin at index 3.
	 */
	private static String[] getExcludedUserListWithAdmin() throws IAMException {
		String[] excludedList = ZDBGeneralUtil.getExcludedUsersList();
		String[] excludedListWithAdmin = new String[excludedList.length+1];
		for(int iterator=0;iterator<excludedList.length;iterator++) {
			excludedListWithAdmin[iterator] = excludedList[iterator];
		}
		excludedListWithAdmin[excludedList.length] = String.valueOf(APIFactoryProvider.getZRGeneralUtil().getAdminUserId());
		return excludedListWithAdmin;
	}
	
	/**
	 * Returns false in all cases.
	 */
	public static boolean getIsPluginEnabled() {
		boolean isPluginEnabled = false;
		return isPluginEnabled;
	}
	
	/**
	 * Personal on an APLUS build gets the two fixed Personal names joined with commas, and
	 * Standard gets the licence's ALLOWED_CONNECTORS property, which may be null. Every other case
	 * returns "".
	 */
	public static String getAllowedConnectors() {
		String connectors = "";
		if (APIFactoryProvider.getZRGeneralUtil().isPersonalEdition() && ZDBUtil.IS_APLUS_BUILD) {
			connectors = String.join(",", PERSONAL_EDITION_CONNECTORS_KEYS);
		}
		else if (APIFactoryProvider.getZRGeneralUtil().isStandardEdition()) {
			connectors = Wield.getInstance().getModuleProperties("ZROP").getProperty("ALLOWED_CONNECTORS");
		}
		return connectors;
	}
	
	/**
	 * False for any edition but Enterprise. Boolean.parseBoolean treats a missing IS_HA as false.
	 */
	public static boolean isHALicenseEnabled()
	{
		if (!APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition()) {
			return false;
		}
		return Boolean.parseBoolean(Wield.getInstance().getModuleProperties("ZROP").getProperty("IS_HA"));
	}

	/** A licence of the ME Prime bundle carries IS_MEPRIME in the module's licence properties. */
	public static boolean isMEPrimeLicense()
	{
		return Boolean.parseBoolean(Wield.getInstance().getModuleProperties("ZROP").getProperty("IS_MEPRIME"));
	}

	/**
	 * Outside Enterprise this is false. Otherwise a missing or non-numeric UP_ADD_APPSERVER_COUNT
	 * throws NumberFormatException, and a count of 0 gives false.
	 */
	public static boolean isMultiServerLicenseEnabled()
	{
		if (!APIFactoryProvider.getZRGeneralUtil().isEnterpriseEdition()) {
			return false;
		}
		int appServerCount = Integer.parseInt(Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_ADD_APPSERVER_COUNT"));
		return appServerCount > 0;
	}
	
	/**
	 * Turns licence connector names into service ids. Each comma-separated name is trimmed, looked
	 * up in the connector map, and either expanded from its JSON keys or used as a single id. Each
	 * id then goes through serviceNameVersionIdMap, which replaces custom connector ids and leaves
	 * others as they are. A null or blank property yields an empty list. A name whose value is
	 * JSON with two keys contributes two entries.
	 */
	public static ArrayList<String> getAllowedConnectorsList() {
		ArrayList<String> allowedConnectorsList = new ArrayList<String>();
		String allowedConnectors = getAllowedConnectors();
		logger.log(Level.INFO, "Allowed connector list : {0}", new Object[] {allowedConnectors});
		if(allowedConnectors == null || allowedConnectors.trim().isEmpty()) {
			logger.log(Level.INFO, "Allowed connector list as service names : {0}", new Object[] {allowedConnectorsList});
			return allowedConnectorsList;
		}
		List<String> allowedConsArray = Arrays.asList(allowedConnectors.split(","));
		for (String conn : allowedConsArray) {
			String service = getLicConnectorVsServicesMap().get(conn.trim());
			try {
				JSONObject servicesObj = new JSONObject(service);
				for (String serviceKey : servicesObj.keySet()) {
					allowedConnectorsList.add(ZAConnConsumerPublishInfo.serviceNameVersionIdMap.getOrDefault(serviceKey, serviceKey));
				}
			} catch (Exception e) {
				// Plain service ids are not JSON objects, so the JSONObject constructor throws and
				// this branch adds the value itself.
				allowedConnectorsList.add(ZAConnConsumerPublishInfo.serviceNameVersionIdMap.getOrDefault(service, service));
			}
		}
		logger.log(Level.INFO, "Allowed connector list as service names : {0}", new Object[] {allowedConnectorsList});
		return allowedConnectorsList;
	}
	
	/**
	 * Unlike getAllowedConnectorsList, the names are neither trimmed nor mapped. "".split(",")
	 * yields one empty element, so an empty property gives a one-element list. Arrays.asList
	 * returns a list whose size cannot change.
	 */
	public static List<String> getAllowedConnListForLic(){		
		String allowedConnectors = getAllowedConnectors();
		List<String> allowedCons = new ArrayList<>();
		if(allowedConnectors != null) {
			allowedCons = Arrays.asList(allowedConnectors.split(","));
		}
		return allowedCons;
	}
	
	/**
	 * Returns the read-only user allowance when it is positive, otherwise 0. A value that is not a
	 * number throws NumberFormatException.
	 */
	public static long getAllowedNoOfRoUsers() {
		String roUser = Wield.getInstance().getModuleProperties("ZROP").getProperty("UP_READONLYUSER_COUNT");
		if (roUser!=null && Long.parseLong(roUser) > 0) {
			return Long.parseLong(roUser);
		}
		return 0;
	}	
		
	/**
	 * Reverse lookup from a service id, after serviceNameVersionIdMap translation, to a display
	 * name. For a JSON-valued entry it returns the label stored in the JSON; for a plain entry it
	 * returns the map key. It returns null when nothing matches. Map.ofEntries has no fixed
	 * iteration order, so when two names share one service id, which of them is returned is not
	 * fixed.
	 */
	public static String getKeyFromConnMap (String value){
		for (Map.Entry<String, String> entry : getLicConnectorVsServicesMap().entrySet()) {
			String service = entry.getValue().toString();
			try {
				JSONObject servicesObj = new JSONObject(service);
				for (String serviceKey : servicesObj.keySet()) {
					serviceKey = ZAConnConsumerPublishInfo.serviceNameVersionIdMap.getOrDefault(serviceKey, serviceKey);
					if(serviceKey.equals(value)){
						return servicesObj.getString(serviceKey);
					}
				}
			} catch (Exception e) {
				service = ZAConnConsumerPublishInfo.serviceNameVersionIdMap.getOrDefault(service, service);
				if(service.equals(value)){
					return entry.getKey().toString();
				}
			}
		}
		return null;
	}
	
	/**
	 * Does nothing without a request. Upgrades to Professional or Enterprise run in a new thread
	 * inside a new transaction: trashed items are restored for all non-admin users and schedules
	 * are enabled. Errors inside that thread are only logged and never reach the caller. Moving
	 * from Personal to Standard restores synchronously, and a new Personal licence restarts the
	 * evaluation clock. Synchronous failures are rethrown as INTERNAL_ERROR.
	 */
	public static void postRegistrationActions(HttpServletRequest request, Edition newEdition, Edition oldEdition) throws ZROPLicenseException {
		if (request != null){
			ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
			try {				
				if (isItAProfUpgrade(oldEdition, newEdition) || isItAEnterpriseUpgrade(oldEdition, newEdition)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction()
								{
									@Override
									public boolean executeCode(Object callBackData) throws Exception
									{
										// The thread builds an internal request from the name,
										// email, ZUID and ZSOID of the original request instead of
										// passing the HTTP request on.
										ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), zdbRequest.getEmailId(), "RegisterLicense", zdbRequest.getZUID(), zdbRequest.getZSOID());
										ZROPTrashDBUtil.upgradeToProf(req, getArrayListOfUsers());
										toggleSchedules(req, true);
										return true;
									}
								}, null);
							}
							catch(Exception e) {
								logger.log(Level.INFO, "Error while upgrading upgradeToProf {0} ", new Object[] {e.getMessage()});}
						}
					}).start();
				}
				else if (isItAStandardUpgrade(oldEdition, newEdition)) {		
					ZROPTrashDBUtil.upgradeToStandard(zdbRequest);
				}
				else if (newEdition.equals(Edition.Personal)) {
					updateEvaluationStartTimeInDBAndCache();
				}
			}
			catch (Exception ex) {
				logger.log(Level.INFO, "Error while upgrading from {0} to {1}. Reason : {2}",new Object[] {oldEdition, newEdition, ex.getMessage()});
				throw new ZROPLicenseException(ZROPReason.INTERNAL_ERROR, ex);
			}
		}		
	}
	
	/**
	 * Besides true downgrades, this also counts Standard to Standard and Personal to Standard.
	 * Re-registering a Standard licence therefore runs handleDowngrade and its connector cleanup;
	 * Professional to Professional does not.
	 */
	protected static boolean isItADowngrade(Edition oldEd, Edition newEd) {
		boolean isDowngrade = (oldEd.equals(Edition.Professional) && newEd.equals(Edition.Personal))
				|| (oldEd.equals(Edition.Professional) && newEd.equals(Edition.Standard))
				|| (oldEd.equals(Edition.Standard) && newEd.equals(Edition.Personal))
				|| (oldEd.equals(Edition.Standard) && newEd.equals(Edition.Standard))
				|| (oldEd.equals(Edition.Personal) && newEd.equals(Edition.Standard))
				|| (oldEd.equals(Edition.Enterprise) && newEd.equals(Edition.Standard))
				|| (oldEd.equals(Edition.Enterprise) && newEd.equals(Edition.Professional))
				|| (oldEd.equals(Edition.Enterprise) && newEd.equals(Edition.Personal));
		return isDowngrade;
	}
	
	/**
	 * Personal or Standard moving to Professional.
	 */
	private static boolean isItAProfUpgrade(Edition oldEd, Edition newEd) {
		return (oldEd.equals(Edition.Personal) || oldEd.equals(Edition.Standard)) && newEd.equals(Edition.Professional);
	}
	
	/**
	 * Any of Personal, Standard or Professional moving to Enterprise.
	 */
	private static boolean isItAEnterpriseUpgrade(Edition oldEd, Edition newEd) {
		return (oldEd.equals(Edition.Personal) || oldEd.equals(Edition.Standard) || oldEd.equals(Edition.Professional))
				&& newEd.equals(Edition.Enterprise);
	}
	
	/**
	 * Only Personal moving to Standard; Professional or Enterprise moving to Standard is a
	 * downgrade instead.
	 */
	private static boolean isItAStandardUpgrade(Edition oldEd, Edition newEd) {
		return oldEd.equals(Edition.Personal) && newEd.equals(Edition.Standard);
	}
	
	/**
	 * Registers the free Personal licence with the caller's request. Its ZDBACTION parameter
	 * decides whether the edition being left comes from the saved old-licence properties.
	 */
	public static JSONObject downgrade(HttpServletRequest request) throws Exception {
		JSONObject jsonObject = new JSONObject();
		registerLicense(FREE_PERSONAL_LICENSE_FILE_PATH, request);
		jsonObject.put("message", "zrop.license.js.downgrade");
		return jsonObject;
	}
	
	/**
	 * Restarts the Personal evaluation clock at the current time.
	 */
	public static void continuePersonal() throws Exception{
		updateEvaluationStartTimeInDBAndCache();
	}
	
	/**
	 * Only Personal and Standard targets trigger cleanup; a move to Professional just logs both
	 * messages. Any failure is wrapped as INTERNAL_ERROR, which aborts the registration that
	 * called it.
	 */
	private static void handleDowngrade(HttpServletRequest request, Edition oldEdition, Edition newEdition)
			throws ZROPLicenseException {
		try {
			logger.log(Level.INFO, "Handling downgrade from {0} edition to {1} edition",
					new Object[] { oldEdition, newEdition });
			ZDBRequest req = new ZDBRequestHttpImpl(request);
			if (newEdition.equals(Edition.Personal)) {
				performPersonalDowngrade(req);
			}
			else if (newEdition.equals(Edition.Standard)) {
				performStandardDowngrade(req);
			}
			logger.log(Level.INFO, "Successfully downgraded from {0} edition to {1} edition",
					new Object[] { oldEdition, newEdition });
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while downgrade from {0} edition to {1} edition. Reason : {2}",
					new Object[] { oldEdition, newEdition, ex.getMessage() });
			throw new ZROPLicenseException(ZROPReason.INTERNAL_ERROR,ex);
		}
	}
	
	/**
	 * Workspaces of unallowed connectors  - trash
	 */
	private static final void performStandardDowngrade(ZDBRequest zdbRequest) throws Exception {
		 // trashDataBases acts only when the refreshed licence reports a violation.
		 trashDataBases(zdbRequest, Edition.Standard);		
	}
	
	/**
	 * Deactivates the other users and the schedules, trashes the audit log
	 * workspace, the workspaces of unallowed connectors and the other users'
	 * workspaces, and stops alert schedules and snapshots.
	 */
	private static final void performPersonalDowngrade(ZDBRequest zdbRequest) throws Exception {
		// Users are turned off before schedules, and the cached licence is invalidated afterwards
		// so the later validation counts the reduced usage. Active alert schedules get status 2.
		// The whole sequence stops at the first step that throws, except those that catch their
		// own errors.
		toggleUsers(zdbRequest, false);
		toggleSchedules(zdbRequest, false);
		ZROPLicense.invalidate();
		handleAuditLogWS(zdbRequest);
		if(ZDBUtil.IS_APLUS_BUILD) {
		trashDataBases(zdbRequest, Edition.Personal);
		}
		ArrayList alertSchList = ZDBUserDBDetails.getActiveAlertSchedulesListForAccount(zdbRequest.getZSOID());
		JSONArray toBeDeActivatedSch = new JSONArray();
		for(int k=0; k<alertSchList.size();k++){
			toBeDeActivatedSch.put(alertSchList.get(k));
		}
		AlertUtil.changeAlertStatus(null, toBeDeActivatedSch, 2, zdbRequest, true);
		downgradeDeleteUsersWorkspace(zdbRequest);
		deactivatesnapshotsch(zdbRequest);
		ZROPRebrandUtil.handleRebrandViolation();
		haDowngrade();
	}
	
	/**
	 * Only when high availability is enabled; failures are logged and ignored.
	 */
	private static void haDowngrade() {
		if (OPHAUtil.isHAEnabled()) {
			try {
				HALicenseManager.getInstance().moveToGracePeriod(LicenseValidatorTask.HA_GRACE_PERIOD_DAYS);
			}catch(Exception e) {
				logger.log(Level.INFO, "Exception while downgrading HA : {0}", new Object[] {e.getMessage()});
			}
		}

	}



	/**
	 * Lists workspaces owned by anyone outside the excluded users and the admin, then trashes each
	 * one without deleting its sharing. Any exception ends the loop silently, leaving the
	 * remaining workspaces untouched.
	 */
	private static void downgradeDeleteUsersWorkspace(ZDBRequest zdbRequest) {
		try {
			ArrayList<Object[]> personalUserWorkspaceDeletion = new ArrayList<Object[]>();
			ArrayList<Long> dbIds = new ArrayList<>();
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID());
			String sql = SQLQueryAPI.getSQLString("ZROPListOfDatabases",
					new Object[][] { { "EXCLUDEDUSERS", getExcludedUserListWithAdmin() } });
			personalUserWorkspaceDeletion = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(sql, adapter);
	
			for (Object[] dbArray : personalUserWorkspaceDeletion) {
				dbIds.add(Long.parseLong(String.valueOf(dbArray[0])));
			}
			
			logger.log(Level.INFO, "About to trash Users workspaces : {0}", new Object[] { dbIds });
			for (Long dbId : dbIds) {
				logger.log(Level.INFO, "About to trash workspace {0}", new Object[] { dbId });
	            zdbRequest.setAttribute("skipdeletesharing", true);
	            ZDBMetaDataAPI.deleteDB(dbId, zdbRequest, false);
				logger.log(Level.INFO, "Successfully trashed workspace {0}", new Object[] { dbId });
			}
		}catch(Exception e){}
	}
	

	/**
	 * Validates again first so that isLicenseViolated reflects the usage now. Without a violation
	 * nothing is trashed. For Standard, or Personal violated by connectors, the disallowed
	 * connectors inside workspaces are trashed first. After that, whole workspaces listed by
	 * getFullDeletionDBIDList are trashed and their cached configuration cleared.
	 */
	private static void trashDataBases(ZDBRequest zdbRequest, Edition edition) throws Exception {
		logger.log(Level.INFO, "Entering  trashDatabases");
		ZROPLicense zropLicense = ZROPLicense.getInstance();
		zropLicense.validateLicense();
		if (zropLicense.isLicenseViolated()) {
			boolean isPersonalViolatedByConn = Edition.Personal.equals(edition)
					&& ZROPLicense.getInstance().getViolatedCategs().contains("Allowed Connectors");
			ArrayList<String> allowedConnList = ZROPLicenseUtil.getAllowedConnectorsList();
			ArrayList<Long> dbIds = getFullDeletionDBIDList(allowedConnList, edition);
			if (edition.equals(Edition.Standard) || isPersonalViolatedByConn) {
				logger.log(Level.INFO, "License violated by connector. Hence unsupported conncetors to be moved to trash");
				ArrayList<ArrayList<String>> allUnsupportedConnInWS = getListOfUnsupportedConnectorsWithinWorkspace(allowedConnList, -1L);
				deleteUnsupportedConnInWS(zdbRequest, allUnsupportedConnInWS);
			}		
			if(dbIds.size() > 0) {
				logger.log(Level.INFO, "About to trash workspaces : {0}", new Object[] { dbIds });
				for (Long dbId : dbIds) {
					logger.log(Level.INFO, "About to trash workspace {0}", new Object[] { dbId });			
		            zdbRequest.setAttribute("skipdeletesharing", true);		 
		            ZDBMetaDataAPI.deleteDB(dbId, zdbRequest, false);
		            ZDBCacheAPI.clearDBConfig(dbId);
					logger.log(Level.INFO, "Successfully trashed workspace {0}", new Object[] { dbId });
				}
			}
		}
		logger.log(Level.INFO, "Exiting  trashDatabases");
	}
	
	
	/**
	 * Runs the built-in and custom connector queries with the same status and owner filters and
	 * joins the results. Every value is turned into text with String.valueOf, so a null column
	 * becomes "null". Callers read column 0 as the workspace id, 2 as the service and 3 as the
	 * connector info id.
	 */
	public static ArrayList<ArrayList<String>> getConnectorDBsWithinWorkspace(Long zuId, Integer[] connDeleteStatus, String criteria, Integer[] dbStatus) throws Exception {
		ArrayList<ArrayList<String>> connDBDetails = new ArrayList<ArrayList<String>>();
		Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID());
		String sql1 = SQLQueryAPI.getSQLString("ZROPConnectorDBsWithinWorkspace",
				new Object[][] {
						{ "DELETESTATUS", connDeleteStatus },
						{ "DBSTATUS", dbStatus },
						{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
						{ "CRITERIA", criteria } });
		ArrayList<Object[]> dbDetails = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(sql1, adapter);		
		String sql2 = SQLQueryAPI.getSQLString("ZROPCustomConnectorDBsWithinWorkspace",
				new Object[][] {
						{ "DELETESTATUS", connDeleteStatus },
						{ "DBSTATUS", dbStatus },
						{ "EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList() },
						{ "CRITERIA", criteria } });
		dbDetails.addAll((ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(sql2, adapter));
		
		for(Object[] array : dbDetails){
            ArrayList<String> arr = new ArrayList<>();
            for(Object o : array){
                arr.add(String.valueOf(o));
            }
            connDBDetails.add(arr);
        }
		
		return connDBDetails;
	}
	
	
	/**
	 * Each row is deleted with status 2 as its owner, through a dummy request built from that
	 * owner's name and email. Services not found among the custom connector ids use the built-in
	 * connector path; the rest use the custom connector path. Both check first that the connector
	 * belongs to the workspace. The first exception stops the loop and reaches the caller.
	 */
	public static void deleteUnsupportedConnInWS(ZDBRequest req, ArrayList<ArrayList<String>> allUnsupportedConnInWS) throws Exception{

		logger.log(Level.INFO, "Entering  deleteUnsupportedConnInWS");
		for(ArrayList<String> connRow : allUnsupportedConnInWS) {
			String service = connRow.get(2);
			Long dbId = Long.parseLong(connRow.get(0));
			Long connDBInfoID = Long.parseLong(connRow.get(3));
			logger.log(Level.INFO, "About to trash connector : {0} in workspace : {1} with connectorid : {2}", new Object[] { service, dbId, connDBInfoID });
			if(!ZAConnConsumerPublishInfo.serviceNameVersionIdMap.containsValue(service)) {				
				ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoID, dbId);
				String group = ConnectorService.getByService(service).getGroup();
				Connector conn = ZRConnectorFactory.getConnector(group, connDBInfoID, req);
				Long connOwner = ConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoID);
				com.adventnet.iam.User user = ZDBZIDUtil.getIamUser(connOwner);
				ZDBRequest request = ZDBRequest.getDummyRequest(user.getFullName(), user.getPrimaryEmail(), "", connOwner);
				conn.deleteConnector(2, request);
			}
			else {
				CustomConnectorUtil.throwIfConnNotAssoToDB(connDBInfoID, dbId);				
				CustomConnector conn = new ZAConnConsumerConnector(req, connDBInfoID, false);
				Long connOwner = CustomConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoID);
				com.adventnet.iam.User user = IAMProxy.getInstance().getUserAPI().getUser(connOwner);
				ZDBRequest request = ZDBRequest.getDummyRequest(user.getFullName(), user.getPrimaryEmail(), "", connOwner);
				conn.deleteConnector(2, request);		
			}			
			logger.log(Level.INFO, "Successfully trashed connector : {0} in workspace : {1}", new Object[] { service, dbId });			
		}
		logger.log(Level.INFO, "Exiting  deleteUnsupportedConnInWS");
	}
	
	/**
	 * Considers every owner's active connectors in active workspaces. Rows whose service or group
	 * is allowed are removed from a shallow clone while the original is iterated, which avoids a
	 * ConcurrentModificationException. Custom connectors get group "", so only their service id
	 * can make them allowed.
	 */
	public static ArrayList<ArrayList<String>> getListOfUnsupportedConnectorsWithinWorkspace(ArrayList<String> allowedList, long zuid) throws Exception{
		ArrayList<ArrayList<String>> allConnInsWS = getConnectorDBsWithinWorkspace(zuid, new Integer[] { 0 }, getCriteria(-1L), new Integer[] { 1 });
		ArrayList<ArrayList<String>> allConnInsWSclone = (ArrayList<ArrayList<String>>) allConnInsWS.clone();
		for(ArrayList<String> connRow : allConnInsWS) {
			String service = connRow.get(2);
			String group = !ZAConnConsumerPublishInfo.serviceNameVersionIdMap.containsValue(service) ? ConnectorService.getByService(service).getGroup() : "";
			logger.log(Level.INFO, "Checking connector : {0}, group {1}", new Object[] { service, group });
			if(allowedList.contains(service) || allowedList.contains(group)) {
				logger.log(Level.INFO, "connector : {0}, group {1} is allowed", new Object[] { service, group });
				allConnInsWSclone.remove(connRow);
			}
			else {
				logger.log(Level.INFO, "connector : {0}, group {1} is NOT allowed", new Object[] { service, group });
			}
		}
		logger.log(Level.INFO, "Returning unsupported connector list within workspace : {0}", new Object[] { allConnInsWSclone });
		return allConnInsWSclone;
	}
	
	
	/**
	 * Deactivating turns off every non-admin org user. The admin's email is then added, all emails
	 * are resolved to ZUIDs, and shared user status is changed once for each non-admin ZUID.
	 * Activating turns users back on only when they all fit in the free user slots; otherwise
	 * nothing is activated.
	 */
	private static final void toggleUsers(ZDBRequest zdbRequest, boolean activate) throws Exception {
		ZROPUserMgmtHandler zropUserMgmtHandler = ZROPUserMgmtHandler.getInstance();
		ArrayList<String> userEmails = getArrayListOfUsers();
		if (!activate) {
			if (userEmails.size() > 0) {
				String[] userEmailIds = userEmails.toArray(new String[0]);
				zropUserMgmtHandler.deActivateUser(zdbRequest, userEmailIds);
			}
			userEmails.add(ZROPUtil.getAdminUserEmail());
			ArrayList<Long> zuIdList = ZDBZIDUtil.getZUIDsFromEmailIds(userEmails);
			ArrayList<Long> clonedzuIdList = (ArrayList<Long>) zuIdList.clone();
			for (Long zuId : zuIdList) {
				if (zuId.longValue() != ZROPUtil.getAdminUserId()) {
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
	 * True means the users fit. For example, an allowance of 10 with 7 used leaves 3, so adding 3
	 * returns true and adding 4 returns false.
	 */
	private static boolean checkForUserViolation(int countOfUsersToBeAdded) {
		ZROPLicense.ZROPLicenseCategory zropLicenseCategory = (ZROPLicense.ZROPLicenseCategory)ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("Users");
		Long possibleDBCount = zropLicenseCategory.getLicenseCount() - zropLicenseCategory.getUsedCount();
		return (countOfUsersToBeAdded <= possibleDBCount); 
	}
	
	
	/**
	 * Applies the same enable flag to every instance the named query returns. A failure on one
	 * instance is logged and the loop goes on.
	 */
	private static void toggleSchedules(ZDBRequest zdbRequest, boolean enable) throws Exception {
		String sql2 = SQLQueryAPI.getSQLString("ZROPDisableSchedules");
		ArrayList<Long> instanceIds = (ArrayList<Long>) SQLQueryAPI.getAsList(sql2, 1, AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));		
		for (Long instanceId : instanceIds) {
			try {
				ZDBSchedulerUtil.enableOrDisableSchedule(instanceId,enable);
			} catch (Exception ex) {
				logger.log(Level.INFO, "Unable to delete the task, instance id : {0}\nReason : {1}\nTrace {2}", new Object[] { instanceId, ex.getMessage(), ex });
			}
		}
	}

    /**
     * Treats the first column of each snapshot row with status 1 or 2 as its id and calls
     * deleteDBProcess with 2 for it under the request's ZUID. The first failure ends the loop and
     * is logged.
     */
    private static void deactivatesnapshotsch(ZDBRequest req) {
    	try {
	        String sql = "select * from ZRSnapshot where status=1 or status=2";
	        ArrayList<Object[]> list = (ArrayList<Object[]>) SQLQueryAPI.getAsListOfArray(sql, null);
	
	        for (int i = 0; i < list.size(); i++) {
	            ZRSnapshot snapshot = new ZRSnapshot((Long) list.get(i)[0]);
	            snapshot.deleteDBProcess(2, req.getZUID());
	        }
    	} catch(Exception e) {
    		logger.log(Level.INFO, "Unable to deactivate the snapshot", e.getMessage());
    	}
    }


	/**
	 * Creates the file if needed, then replaces its whole contents with the given properties,
	 * because the loaded set is cleared before putAll.
	 */
	private static void overwrite(String path, Properties properties) throws Exception{
		File file = new File(path);
		if (!file.exists()) {
			file.createNewFile();
		}
		Properties prop = readFileAsProperties(file);
		prop.clear();
		prop.putAll(properties);
		updateFileProperties(file, prop);
	}
	
	/**
	 * Opening the FileOutputStream truncates the file before the properties are stored.
	 */
	public static void updateFileProperties(File file, Properties prop) throws Exception {
		FileOutputStream outs = null;
		try {
			outs = new FileOutputStream(file);
			prop.store(outs, null);
				
		}finally {
			outs.close();
		}
	}	


	/**
	 * Returns null when the file is missing or cannot be read; read errors are printed rather than
	 * thrown.
	 */
	public static Properties readFileAsProperties(File file) throws IOException {
		FileInputStream fis = null;
		try {
			if (!file.exists()) {
				return null;
			}
			Properties properties = new Properties();
			fis = new FileInputStream(file);
			properties.load(fis);
			fis.close();
			return properties;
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
	 * Writes the from and to edition and type, with the current time, to the tracking file when
	 * the transition counts as trackable. Errors are printed and logged only.
	 */
	public static void trackEditionChanges(Edition oldEdition, LicenseType oldLicenseType) {
		try {
			if(isItATrackableTransition(oldEdition, oldLicenseType)) {
				Properties props=new Properties();
				props.put("FromEdition", oldEdition.toString());
				props.put("ToEdition", ZROPLicense.getInstance().getEdition().toString());
				props.put("FromLicType", oldLicenseType.toString());
				props.put("ToLicType", ZROPLicense.getInstance().getLicenseType().toString());
				props.put("Time", String.valueOf(System.currentTimeMillis()));
				overwrite(TRACK_LICENSE_CHANGE_PROPERTIES, props);
			}
			}
		catch(Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, "Error while tracking the license transition");
		}
	}
	
	/**
	 * True when the edition stays Personal and the licence type changes to E.
	 */
	private static boolean isPersonalToPersonal(Edition oldEdition, LicenseType oldLicenseType) {
		Edition newEdition = ZROPLicense.getInstance().getEdition();
		LicenseType newLicType = ZROPLicense.getInstance().getLicenseType();
		if (oldEdition.equals(newEdition) && newEdition.equals(Edition.Personal) && oldLicenseType != newLicType && newLicType.equals(LicenseType.E)) {
			return true;
		}
		return false;
	}

	
	/**
	 * A transition counts when isItADowngrade accepts the edition pair, or when Personal stays
	 * Personal and moves to type E.
	 */
	private static boolean isItATrackableTransition(Edition oldEdition, LicenseType oldLicenseType) {
		return (isItADowngrade(oldEdition, ZROPLicense.getInstance().getEdition()) || (isPersonalToPersonal(oldEdition, oldLicenseType)));
	}
	
	/**
	 * Collects the primary emails of the partner org's users, leaving out the admin by exact
	 * string match.
	 */
	private static ArrayList<String> getArrayListOfUsers() throws Exception {
		ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
		Collection<User> iamUsers= zropIamHandler.getAllOrgUsers(ZROPUtil.getPartnerOrgId());
		ArrayList<String> userEmails = new ArrayList<>();
		for (User u : iamUsers) {
			String email = u.getPrimaryEmail();
			if (!email.equals(ZROPUtil.getAdminUserEmail())) {
				userEmails.add(email);
			}
		}
		return userEmails;
	}
	
    /**
     * Roles 0 and 5 both read "Manager"; any unlisted role gives "".
     */
    public static String getRoleStrForLic(int role) {
    	String roleStr = "";
    	switch(role) {
    		case 0:
    			roleStr = "Manager";
    			break;
    		case 1:
    			roleStr = "Server Administrator";
    			break;
    		case 4:
    			roleStr = "Viewer";
    			break;
    		case 5:
    			roleStr = "Manager";
    			break;
    		default:
    			break;
    	}
    	return roleStr;
    }
    
    /**
     * Returns a comma-joined label for the data sources of one workspace. Connector names take
     * priority over cloud storage names, which take priority over local or cloud database labels;
     * with none of these the label is "File Import". For example, two connectors give "A, B". An
     * empty allowed list has "" added to the caller's own list so the SQL parameters are never
     * empty.
     */
    public static String getDataSourceName(Long dbId, ArrayList<String> allowedConn) throws Exception {
    	String dsNames = "";
    	if (allowedConn.size() == 0) {
    		allowedConn.add("");
    	}
    	
    	ArrayList<ArrayList<String>> allAllowedConnectors = splitConnNCustomConn(allowedConn);
    		
		String cloudDBDetails = SQLQueryAPI.getSQLString("ZDBGetCloudDBDetails", new Object[][] {{ "DBID", dbId }});
		String cloudStorageDBDetails = SQLQueryAPI.getSQLString("ZDBGetCloudStorageDBDetails", new Object[][] {{ "DBID", dbId }});
		String connectorDBDetails = SQLQueryAPI.getSQLString("ZDBGetConnectorDBDetails",
				new Object[][] { { "DBID", dbId }, {"ALLOWEDCONN", allAllowedConnectors.get(0)}, {"ALLOWEDCUSTOMCONN", allAllowedConnectors.get(1)} });

		ArrayList connDb = (ArrayList) SQLQueryAPI.getAsList(connectorDBDetails, 1, (Adapter) null);
		ArrayList cldDb = (ArrayList) SQLQueryAPI.getAsList(cloudDBDetails, 1, (Adapter) null);

		List<Object> colDbNames = new ArrayList<Object>();
		for (Object serviceNo : cldDb) {
			// Service numbers index CloudDBConstants.SERVICENAME_LIST. Only "Local Database" keeps
			// its name; every other number becomes "Cloud Database".
			String dbCategory = CloudDBConstants.SERVICENAME_LIST.get((Integer) serviceNo).equals("Local Database")
					? "Local Database"
					: "Cloud Database";
			colDbNames.add(dbCategory);
		}

		List<Object> connDBNames = new ArrayList<Object>();
		for (Object conn : connDb) {
			String dataSource = getKeyFromConnMap((String)conn);
			// A service id with no entry in the reverse lookup is labelled "File Import".
			connDBNames.add((dataSource != null ? dataSource : "File Import"));
		}

		// When files or databases are allowed, import sources are added too: CLOUDDATABASE becomes
		// "Cloud Database" and anything else "File Import". These entries are used only when the
		// workspace also has connectors, because the choice below checks connDb.
		if (allowedConn.contains("files") || allowedConn.contains("databases")) {
			ArrayList<Object[]> otherConnectorInConnDB = DataSourcesListing.getImportConnectorDetailsOfDatabase(dbId);	
			for(Object[] otherConn : otherConnectorInConnDB) {
				String tempConn = "File Import";
				if(DataSourcesListingConstants.SOURCELOCATION.contains(otherConn[0])) {
					tempConn = "File Import";
				}
				else if(otherConn[0].equals("CLOUDDATABASE")) {
					tempConn = "Cloud Database";
				}
				connDBNames.add(tempConn);
			}
		}

		List<Object> cldStorageDb = SQLQueryAPI.getAsList(cloudStorageDBDetails, 1, (Adapter) null);

		List<Object> dsArr = connDb.size() > 0 ? connDBNames : cldStorageDb.size() > 0 ? cldStorageDb : colDbNames;
		if (dsArr.size() == 0) {
			dsArr.add("File Import");
		}
		
		for (Object dsName : dsArr) {
			dsNames += dsName.toString() + ", ";
		}
		// Cuts the trailing ", " left by the loop; dsArr is never empty here, so the string is at
		// least two characters long.
		dsNames = dsNames.substring(0, dsNames.length() - 2);
    	return dsNames;
    }
    
    /**
     * Reads licence facts straight from the XML using SecurityUtil's document builder. The Product
     * Name must match the real product name. ALLOWED_CONNECTORS, where the last one wins, and
     * UP_ADD_APPSERVER_COUNT come from the first Component's Properties elements. A licence is
     * perpetual when its UserInfo ExpiryDate attribute is empty (getAttribute returns "" when it
     * is absent) and its LicenseType is not AddOn. A product mismatch and any parse or structure
     * failure both end as INVALID_LICENSE, because the catch below also catches the mismatch
     * exception.
     */
    public static Map<String, String> getProperties(String xmlFile) throws ZROPLicenseException {
    	Map<String, String> property = new HashMap<String, String>();
    	try {
			File inputFile = new File(xmlFile);
            DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
            Document doc = dBuilder.parse(inputFile);
            doc.getDocumentElement().normalize();            
            NodeList nList = doc.getElementsByTagName("LicenseeDetails");
            NodeList nListUserInfo = doc.getElementsByTagName("Users");
            NodeList ele = ((Element) nList.item(0)).getElementsByTagName("Component");
        	org.w3c.dom.Element productEle = (Element) ((Element) nList.item(0)).getElementsByTagName("Product").item(0);
        	if(productEle.getAttribute("Name").equals(ZADomainAPI.getRealProductName())) {
        		org.w3c.dom.Element licCompEle = (org.w3c.dom.Element) ele.item(0);
            	NodeList licComNodeList = licCompEle.getElementsByTagName("Properties");
            	boolean expiryNotExist = ((Element)((Element) nListUserInfo.item(0)).getElementsByTagName("UserInfo").item(0)).getAttribute("ExpiryDate").equalsIgnoreCase("");
            	boolean isAMSRenewalLic = ((Element)((Element) nListUserInfo.item(0)).getElementsByTagName("UserInfo").item(0)).getAttribute("LicenseType").equalsIgnoreCase("AddOn");
            	boolean isPerpetual = expiryNotExist && !isAMSRenewalLic;
            	String allowedConns = "";
            	for (int i=0; i< licComNodeList.getLength(); i++) {
            		Element el = (Element) licComNodeList.item(i);
            		if(el.hasAttribute("Name") && el.getAttribute("Name").equals("ALLOWED_CONNECTORS")) {
            			allowedConns = el.getAttribute("Value");
            		}
            		if (el.hasAttribute("Name") && el.getAttribute("Name").equals("UP_ADD_APPSERVER_COUNT")) {
            			property.put("UP_ADD_APPSERVER_COUNT", el.getAttribute("Value"));
            		}
            	}
            	property.put("ALLOWEDCONNECTORS", allowedConns);
            	property.put("IS_AMS", String.valueOf(isAMSRenewalLic));
            	property.put("IS_PERPETUAL", String.valueOf(isPerpetual));
            	property.put("EDITION", productEle.getAttribute("Type"));
            	return property;
            }
        	logger.log(Level.INFO,"Product Name Differs .. Invalid File ");
        	throw new ZROPLicenseException(ZROPReason.INVALID_LICENSE);
		}
		catch(Exception ie) {
			logger.log(Level.INFO,"Exception while getting License details: {0}", ie);
			throw new ZROPLicenseException(ZROPReason.INVALID_LICENSE);
		}
	}
    
    /**
     * The admin's AUDIT_LOG_DBID names the audit log workspace, and null or "-1" means there is
     * none. Otherwise the workspace is trashed and access and activity logging are turned off for
     * the admin.
     */
    private static void handleAuditLogWS(ZDBRequest zdbRequest) throws Exception{
    	Long zuId = zdbRequest.getAdminZuId();
    	String dbId = ZDBUserProps.getUserProp("AUDIT_LOG_DBID", zdbRequest, zuId, null);
    	if(dbId!=null && !dbId.equalsIgnoreCase("-1")) {
    		logger.log(Level.INFO, "About to trash Audit Logs workspace {0}", new Object[] { dbId });
    		zdbRequest.setAttribute("skipdeletesharing", true);
    		ZDBMetaDataAPI.deleteDB(Long.parseLong(dbId), zdbRequest, false);
    		logger.log(Level.INFO, "Successfully trashed Audit Logs workspace {0}", new Object[] { dbId });
    		ZDBUserProps.updateUserProp("ACCESS_LOG_ENABLED", "false", zuId, zdbRequest);
            ZDBUserProps.updateUserProp("ACTIVITY_LOG_ENABLED", "false", zuId, zdbRequest);
    		logger.log(Level.INFO, "Access & Activity Logs Disabled ## ZUID: {0}", new Object[] { zuId });
    	}
	}
        
    /**
     * Throws ADMIN_PSWD_NOT_CHANGED unless the stored flag is exactly "true".
     */
    public static void checkAndThrowPreCheck() throws ZROPLicenseException {
    	boolean isAdminPaswdChanged = ZDBUtil.getZdbSysProbValue("zrop.administrator.password.changed", "false").equals("true");
    	if(!isAdminPaswdChanged) {
    		throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.ADMIN_PSWD_NOT_CHANGED);
    	}
	}
    
    /**
     * Days left on the AMS module as reported by the licensing library.
     */
    public static int daysLeftInAMS() {
    	int toReturn = Integer.valueOf(Wield.getInstance().getRemainingDaysForModule("AMS"));
    	return toReturn;
	}
    
    /**
     * Adds the weekly AMS expiry notification task only when no task row with that name exists, so
     * repeated calls add it once. Failures are logged at SEVERE and not rethrown.
     */
    public static void addAMSExpiryNotificationFlagTask() throws Exception {
    	try {
        	logger.log(Level.INFO, "About to add ZROP_LIC_AMSEXPIRY_TASK_NAME");
    		boolean isExist = ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME","ZROP_LIC_AMSEXPIRY_TASK_NAME");
    		if(!isExist) {
    			ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROP_LIC_AMSEXPIRY_TASK_NAME","com.adventnet.zoho.db.onpremise.payments.ZROPAMSLicExpiryNotificationTask","00,10_WEEKLY_2");
            }	
    	}
    	catch(Exception ex) {
    		logger.log(Level.SEVERE, "ZROP_LIC_AMSNOTIFICATION_TASK_NAME failed to add");
    	}
	}
    
    /**
     * True only when HOSTED_IN has one fixed value and the licence's primary email differs from a
     * fixed placeholder address.
     */
    public static boolean isApplicableFrAMSWarning() {
    	boolean toReturn = false;
    	if(ZDBUtil.HOSTED_IN.equals("In Product") && ! ZROPLicense.getInstance().getPrimaryEmail().equals("admin@product.example")){
    		toReturn = true;
    	}
    	return toReturn;
    }
    
    /**
     * Index 0 holds built-in connector ids and index 1 holds custom ones, recognised as values of
     * serviceNameVersionIdMap. An empty side is replaced by ["-1"] so the query parameter is never
     * an empty list; when both sides are empty they share that same list object. For example,
     * ["files", c] with c a custom id gives [["files"], [c]].
     */
    public static ArrayList<ArrayList<String>> splitConnNCustomConn(ArrayList<String> allConn){
    	ArrayList<ArrayList<String>> allConnectors = new ArrayList<>();
    	ArrayList<String> connectors = new ArrayList<>();
    	ArrayList<String> customConnectors = new ArrayList<>();
    	ArrayList<String> dummyList = new ArrayList<>(Collections.singletonList("-1"));
    	allConn.forEach(conn -> {
    		if(ZAConnConsumerPublishInfo.serviceNameVersionIdMap.containsValue(conn)) {
    			customConnectors.add(conn);
    		}
    		else {
    			connectors.add(conn);
    		}
    	});
    	allConnectors.add(0, connectors.isEmpty() ? dummyList : (ArrayList<String>) connectors);
    	allConnectors.add(1, customConnectors.isEmpty() ? dummyList : (ArrayList<String>) customConnectors);
    	return allConnectors;
    }
    
    /**
     * Strict parsing with the pattern "EEE, MMM dd, yyyy" in the default locale; text that does
     * not match returns -1. A null date throws NullPointerException at trim.
     */
    public static long getMilliSecondsFromDate(String date){
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
    	simpleDateFormat.setLenient(false);
    	try {
    		return simpleDateFormat.parse(date.trim()).getTime();    		
    	} 
    	catch (ParseException e) {
    		return -1L;
    	}
    }
    
    
	/**
	 * The licence's extra app-server count plus one gives the allowed servers, a missing value
	 * counting as 0. For example, 2 extra gives 3 allowed, an app-server capacity of 1500 and a
	 * controller capacity of 6. A violation means allowed is below configured. On an expired
	 * licence, the existing allowance comes from the last mapped count. Errors after the first
	 * entry are logged and the partly filled JSON is returned.
	 */
	protected static JSONObject getAPPServerDetailsJSON(Map<String, String> licProperties) {
		JSONObject appserverDetails = new JSONObject();
		String appserverCount = String.valueOf(Integer.parseInt(licProperties.getOrDefault("UP_ADD_APPSERVER_COUNT", "0")) + 1);
		appserverDetails.put("appServerAllowed",appserverCount );
		try {
			appserverDetails.put("isAppserverViolated",
					(Integer.parseInt(licProperties.getOrDefault("UP_ADD_APPSERVER_COUNT", "0")) + 1) < MultiAppLicenseManager.getInstance().getConfiguredNodesCount());
			appserverDetails.put("isCstoreViolated",
					(Integer.parseInt(licProperties.getOrDefault("UP_ADD_APPSERVER_COUNT", "0")) + 1) < ControllerLicenseManager.getInstance().getConfiguredNodesCount());
			appserverDetails.put("appServerUsed", MultiAppLicenseManager.getInstance().getConfiguredNodesCount());
			appserverDetails.put("cstoreUsed", ControllerLicenseManager.getInstance().getConfiguredNodesCount());
			appserverDetails.put("ASInGracePeriod", MultiAppLicenseManager.getInstance().getNodeIdsInGracePeriod().size());
			int existingASCount = ZROPLicense.getInstance().isLicenseExpired()?
				LicenseMappingManager.getInstance().getLastAppserverAllowedCount() :
				MultiAppLicenseManager.getInstance().getAllowedNodesCount();
			appserverDetails.put("existingASAllowed", existingASCount);
			appserverDetails.put("cstoreInGracePeriod", ControllerLicenseManager.getInstance().getNodeIdsInGracePeriod().size());
			if (Integer.parseInt(appserverCount) > 0) {
				appserverDetails.put("appServerCapacity", 500 * Integer.parseInt(appserverCount));
				appserverDetails.put("cstoreCapacity", 2 * Integer.parseInt(appserverCount));
			} else {
				appserverDetails.put("appServerCapacity",
						500 * MultiAppLicenseManager.getInstance().getAllowedNodesCount());
				appserverDetails.put("cstoreCapacity",
						2 * MultiAppLicenseManager.getInstance().getAllowedNodesCount());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "--- Error while getting enterpriseComponent  -",e);
		}
		return appserverDetails;
	}

	// Components in grace period are upgraded when the allowed count exceeds the used count
	public static void checkAndUpgradeEnterpriseComponent(){
		try {
			int allowedAppserverCount = MultiAppLicenseManager.getInstance().getAllowedNodesCount();
			int usedAppserverCount = MultiAppLicenseManager.getInstance().getConfiguredNodesCount();
			int downgradeAppserverCount = MultiAppLicenseManager.getInstance().getNodeIdsInGracePeriod().size();
			int allowedCstoreCount = ControllerLicenseManager.getInstance().getAllowedNodesCount();
			int usedCstoreCount = ControllerLicenseManager.getInstance().getConfiguredNodesCount();
			int downgradeCstoreCount = ControllerLicenseManager.getInstance().getNodeIdsInGracePeriod().size();
			// The test is strict, so 3 allowed with 3 used upgrades nothing. Controllers are
			// checked before app servers.
			if (allowedCstoreCount > usedCstoreCount && downgradeCstoreCount > 0) {
				ControllerLicenseManager.getInstance().upgradeComponent(ControllerLicenseManager.getInstance().getNodeIdsInGracePeriod());
			}
			if (allowedAppserverCount > usedAppserverCount && downgradeAppserverCount > 0) {
				MultiAppLicenseManager.getInstance().upgradeComponent(MultiAppLicenseManager.getInstance().getNodeIdsInGracePeriod());
			}
		}catch (Exception e) {
			logger.log(Level.INFO, "--- Error while updating enterpriseComponent  -",e);
		}
	}
}
