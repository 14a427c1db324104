/*
 * Holds the shared constants for plans, addons, trials and API metering: plan and product ids,
 * addon and edition labels, slot numbers for the arrays that carry plan, user and usage details,
 * trial spans in milliseconds, and property key names. Most fields are compile-time constants that
 * javac copies into every class that reads them, so changing one means recompiling its users. A
 * smaller set is read from ZDBGlobalSettings when the interface initializes, and reading any of
 * those fields triggers that initialization. The arrays, lists and map are single shared objects
 * whose contents can be changed.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ZDBPricingConstants
{
	/**
	 * Plan ids fill 0 through 18 with no gaps or repeats; the edition label constants further down
	 * use the same names.
	 */
	public static final int FREE_EDITION_PLAN_ID = 0;
	public static final int OLD_BASIC_EDITION_PLAN_ID = 1;
	public static final int OLD_STANDARD_EDITION_PLAN_ID = 2;
	public static final int PROFESSIONAL_EDITION_PLAN_ID =  3;
	public static final int PROFESSIONALPLUS_EDITION_PLAN_ID =  4;
	public static final int OLD_ENTERPRISE_EDITION_PLAN_ID =  5;

	public static final int MSP_EDITION_PLAN_ID = 6;
	public static final int RECRUITS_FREE_EDITION_PLAN_ID = 7;
	public static final int CRMPLUS_EDITION_PLAN_ID = 8;
	public static final int ZOHOONE_ENTERPRISE_EDITION_PLAN_ID = 9;
	public static final int ZOHOONE_STANDARD_EDITION_PLAN_ID = 10;
	public static final int CRM_ULTIMATE_EDITION_PLAN_ID = 11;
	public static final int BASIC_EDITION_PLAN_ID = 12;
	public static final int STANDARD_EDITION_PLAN_ID = 13;
	public static final int PREMIUM_EDITION_PLAN_ID = 14;
	public static final int ENTERPRISE_EDITION_PLAN_ID =  15;
	
	public static final int CREATORPLUS_EDITION_PLAN_ID =  16;
	
	public static final int PREMIUM_PLATFORM_EDITION_PLAN_ID = 17;
	
	public static final int SNOWPLUGIN_EDITION_PLAN_ID =  18;	

	/**
	 * Row addon product ids; ROW_ADDONS lists all seven in this same order.
	 */
	public static final long ONE_L_ADDONROWS_PID = 4L;
	public static final long TWO_FIVE_L_ADDONROWS_PID = 5L;
	public static final long FIVE_L_ADDONROWS_PID = 6L;
	public static final long ONE_M_ADDONROWS_PID = 66L;
	public static final long TWO_M_ADDONROWS_PID = 67L;
	public static final long FIVE_M_ADDONROWS_PID = 173L;
	public static final long TEN_M_ADDONROWS_PID = 174L;
	       
	/**
	 * Values are not ascending in declaration order (3348 sits before 3322, and 3328 before 3327),
	 * so nothing should assume sorted ids here.
	 */
	public static final long RECRUIT_CONNECTOR_PID = 3301L;
	public static final long EMAILSCHEDULER_PID = 3302L;
	public static final long PROJECTS_CONNECTOR_PID = 3303L;
	public static final long BUGTRACKER_CONNECTOR_PID = 3304L;
	public static final long GANALYTICS_CONNECTOR_PID = 3315L;
	public static final long ZENDESK_CONNECTOR_PID = 3316L;
	public static final long CRMPLUS_USER_PID = 3318L;
	public static final long CRMPLUS_TRIALUSER_PID = 3319L;
	public static final long CRMULTIMATE_USER_PID = 3348L;	
	public static final long ZOHO_RECRUIT_CONNECTOR_PID = 3322L;
	public static final long CRMPLUS_M_ADDONROWS_PID = 3323L;
	public static final long QUICK_BOOKS_CONNECTOR_PID = 3324L;
	public static final long ZOHO_BOOKS_CONNECTOR_PID = 3325L;
	public static final long MCHIMP_CONNECTOR_PID = 3328L;
	public static final long XERO_CONNECTOR_PID = 3327L;
	
	/**
	 * Each trial-user id is one above its paid id: 3332 after 3331, 3339 after 3338, as with the
	 * CRM Plus pair 3318 and 3319.
	 */
	public static final long ZOHOONE_ENTERPRISE_USER_PID = 3331L;
	public static final long ZOHOONE_ENTERPRISE_TRIALUSER_PID = 3332L;
	public static final long ZOHOONE_STANDARD_USER_PID = 3338L;
	public static final long ZOHOONE_STANDARD_TRIALUSER_PID = 3339L;	
	
	public static final long CONTACT_CONNECTOR_PID = 3390L;

	public static final long CRM_TRAINING_AND_CERTIFICATION_PID = 11725L;	
	public static final long PREMIUM_PLATFORM_USER_PID = 11726L;
	
	/**
	 * Parsed while the interface initializes, unlike the literal ids around it. A setting value
	 * that isn't a decimal long makes Long.parseLong throw NumberFormatException, which surfaces
	 * as ExceptionInInitializerError; later reads of any non-constant field here then fail with
	 * NoClassDefFoundError.
	 */
	public static final long SNOW_PLUGIN_ADDON_PID =   Long.parseLong(ZDBGlobalSettings.get("plugin.store.paid.addon.id")) ;   
    /**
     * Same parse-at-initialization rule; a changed setting is not seen until the interface is
     * loaded again.
     */
    public static final long SNOW_PLUGIN_TRIALUSER_ADDON_PID = Long.parseLong(ZDBGlobalSettings.get("plugin.store.trial.addon.id")) ;	
    
    /**
     * These three ids are in neither CONNECTOR_ADDONS nor PAIDPLAN_CONNECTOR_ADDONS.
     */
    public static final long OPM_CONNECTOR_PID = 20000L;
    public static final long APM_CONNECTOR_PID = 20001L;
    public static final long SNOW_CONNECTOR_PID = 20004L ;

    public static final String SNOW_CONNECTOR_ADDON  =  "ServiceNow Connector";
    
    /**
     * Addon type ids 1 through 10; the string keys ending in _ADDON_CONST further down name the
     * same ten types.
     */
    public static final int ADDON_USER_ID = 1;
	public static final int ADDON_ROWS_ID = 2;
	public static final int ADDON_SCHMAIL_ID = 3;
	public static final int ADDON_CONNECTOR_ID = 4;
	public static final int ADDON_APIUNITS_ID = 5;
	public static final int ADDON_CRMPLUS_ROWS_ID = 6;
	public static final int ADDON_SINGLE_PLAN_ROWS_ID = 7;
	public static final int ADDON_SINGLE_PLAN_SCHMAIL_ID = 8;
	public static final int ADDON_ALERTSCH_ID = 9;
	public static final int ADDON_SNAPSHOTSCH_ID = 10;
	/**
	 * Fixed-size list from Arrays.asList: set works, but add and remove throw
	 * UnsupportedOperationException. It holds nine of the ten type ids; ADDON_CONNECTOR_ID is not
	 * among them, so contains(4) returns false.
	 */
	public static final List<Integer> ADDON_IDS_LIST = Arrays.asList(ADDON_USER_ID,ADDON_ROWS_ID,ADDON_SCHMAIL_ID, ADDON_APIUNITS_ID,ADDON_CRMPLUS_ROWS_ID,ADDON_SINGLE_PLAN_ROWS_ID,ADDON_SINGLE_PLAN_SCHMAIL_ID,ADDON_ALERTSCH_ID,ADDON_SNAPSHOTSCH_ID);
	
	/**
	 * Display labels for the row addons, paired by name with the row product ids above.
	 */
	public static final String ADDONUSER = "AddOn_1User";
	public static final String ONE_L_ADDONROWS = "100,000 Rows";
	public static final String TWO_FIVE_L_ADDONROWS = "250,000 Rows";
	public static final String FIVE_L_ADDONROWS = "500,000 Rows";
	public static final String ONE_M_ADDONROWS = "1 Million Rows";
	public static final String TWO_M_ADDONROWS = "2 Million Rows";
	public static final String FIVE_M_ADDONROWS = "5 Million Rows";
	public static final String TEN_M_ADDONROWS = "10 Million Rows";
	
	/**
	 * EMAILSCHEDULER_ADDONS keeps these from 10 to 200, so array index order is size order.
	 */
	public static final String TEN_EMAILSCHEDULER_ADDON = "10 Email Schedulers";
	public static final String TWENTTY_EMAILSCHEDULER_ADDON = "20 Email Schedulers";
	public static final String FIFTY_EMAILSCHEDULER_ADDON = "50 Email Schedulers";
	public static final String HUNDRED_EMAILSCHEDULER_ADDON = "100 Email Schedulers";	   
	public static final String TWOHUNDRED_EMAILSCHEDULER_ADDON = "200 Email Schedulers";

	/**
	 * final fixes only the reference; any holder can overwrite an element, and every reader sees
	 * the one shared array.
	 */
	public static final String[] EMAILSCHEDULER_ADDONS = {TEN_EMAILSCHEDULER_ADDON,TWENTTY_EMAILSCHEDULER_ADDON,FIFTY_EMAILSCHEDULER_ADDON,HUNDRED_EMAILSCHEDULER_ADDON,TWOHUNDRED_EMAILSCHEDULER_ADDON};

	/**
	 * API_UNITS_ADDONS orders these from 10,000 to 200,000 units.
	 */
	public static final String TEN_K_APIUNITS = "10,000 API Units";
	public static final String TWENTYFIVE_K_APIUNITS = "25,000 API Units";
	public static final String FIFTY_K_APIUNITS = "50,000 API Units";
	public static final String ONE_L_APIUNITS = "100,000 API Units";
	public static final String TWO_L_APIUNITS = "200,000 API Units";
	public static final String[] API_UNITS_ADDONS = {TEN_K_APIUNITS,TWENTYFIVE_K_APIUNITS,FIFTY_K_APIUNITS,ONE_L_APIUNITS,TWO_L_APIUNITS};
	
	/**
	 * Two separate Recruit labels exist, matching by name the two Recruit product ids 3301 and
	 * 3322.
	 */
	public static final String RECRUIT_CONNECTOR_ADDON = "Recruit Connector";
	public static final String PROJECTS_CONNECTOR_ADDON = "Projects Connector";
	public static final String BUGTRACKER_CONNECTOR_ADDON = "BugTracker Connector";	
	public static final String GANALYTICS_CONNECTOR_ADDON = "Google Analytics MultiClient Connector";
	public static final String ZENDESK_CONNECTOR_ADDON = "Zendesk Connector";
	public static final String ZOHO_RECRUIT_CONNECTOR_ADDON = "Zoho Recruit Connector";	
	public static final String QUICK_BOOKS_CONNECTOR_ADDON = "QuickBooks Connector";
	public static final String QUICKBOOKS_DESKTOP_CONNECTOR_ADDON = "QuickBooks Desktop Connector";	
	public static final String ZOHO_BOOKS_CONNECTOR_ADDON = "Zoho Books Connector";
	public static final String MCHIMP_CONNECTOR_ADDON = "MailChimp Connector";
	public static final String XERO_CONNECTOR_ADDON = "Xero Connector";
	public static final String FACEBOOK_CONNECTOR_ADDON = "Facebook Connector";

	public static final String CONTACT_CONNECTOR_ADDON = "Constant Contact Connector";
	
	public static final String OPM_CONNECTOR_ADDON = "OpManager Connector";
	public static final String APM_CONNECTOR_ADDON = "AppManager Connector";
	public static final String SURVEYMONKEY_CONNECTOR_ADDON = "SurveyMonkey Connector";
	public static final String TW_CONNECTOR_ADDON = "Teamwork Connector";
	
	public static final String ALERTSCHEDULER_ADDON = "Alert Scheduler";
	public static final String SNAPSHOTSCHEDULER_ADDON = "Snapshot Scheduler";
	
	/**
	 * Change kinds are plain strings; a value built at run time is a different String object from
	 * these literals, so compare with equals, not ==.
	 */
	public static final String CANCEL = "CANCEL";
	public static final String DOWNGRADE = "DOWNGRADE";
	public static final String UPGRADE = "UPGRADE";
	public static final String NOCHANGE = "NOCHANGE";
	public static final String MODIFY = "MODIFY";

	/**
	 * Autoboxing fills this with Long.valueOf, which caches -128 to 127: the elements 4, 5, 6, 66
	 * and 67 are cached objects while 173 and 174 are not, so == against another boxed Long only
	 * happens to work for the first five.
	 */
	public static final Long [] ROW_ADDONS = {ONE_L_ADDONROWS_PID, TWO_FIVE_L_ADDONROWS_PID, FIVE_L_ADDONROWS_PID, ONE_M_ADDONROWS_PID, TWO_M_ADDONROWS_PID, FIVE_M_ADDONROWS_PID, TEN_M_ADDONROWS_PID};
	/**
	 * Every id here is above 127, so each element is its own Long object and must be compared with
	 * equals or unboxed.
	 */
	public static final Long[] CONNECTOR_ADDONS = {PROJECTS_CONNECTOR_PID, BUGTRACKER_CONNECTOR_PID,RECRUIT_CONNECTOR_PID,ZENDESK_CONNECTOR_PID,ZOHO_RECRUIT_CONNECTOR_PID,ZOHO_BOOKS_CONNECTOR_PID,QUICK_BOOKS_CONNECTOR_PID,XERO_CONNECTOR_PID};
	
	
	/**
	 * The ids of CONNECTOR_ADDONS in the same order with RECRUIT_CONNECTOR_PID removed, seven
	 * entries against eight.
	 */
	public static final Long[] PAIDPLAN_CONNECTOR_ADDONS = {PROJECTS_CONNECTOR_PID, BUGTRACKER_CONNECTOR_PID,ZENDESK_CONNECTOR_PID,ZOHO_RECRUIT_CONNECTOR_PID,ZOHO_BOOKS_CONNECTOR_PID,QUICK_BOOKS_CONNECTOR_PID,XERO_CONNECTOR_PID};
	/**
	 * One string key per ADDON_*_ID number. The two single-plan keys hold values starting with
	 * SINGLEADDONID, not their constant names, so search by value when tracing them.
	 */
	public static final String USER_ADDON_CONST= "USER";
	public static final String ROWS_ADDON_CONST= "ROWS";
	public static final String MAILSCHED_ADDON_CONST = "MAILSCHED";
	public static final String CONNECTORS_ADDON_CONST = "CONNECTORS";
	
	public static final String APIUNITS_ADDON_CONST = "APIUNITS";
	public static final String CRMPLUSROWS_ADDON_CONST = "CRMPLUSROWS";
	public static final String ROWS_SINGLEPLANID_ADDON_CONST = "SINGLEADDONIDROWS";
	public static final String MAILSCHED_SINGLEPLANID_ADDON_CONST = "SINGLEADDONIDMAILSCHED";
	public static final String ALERTSCHED_ADDON_CONST = "ALERTSCHED";
	public static final String SNAPSHOTSCHED_ADDON_CONST = "SNAPSHOTSCHED";
	public static final long DUMMY_PLAN_ID = 1111L;
	/**
	 * Four term codes; the array index is the only order this gives them.
	 */
	public static final String[] PAYTERMS = {"MONT","QTER","SMYR","YEAR"};
	/**
	 * Stored as the raw setting string without parsing, so its content cannot cause a
	 * NumberFormatException here; callers interpret it.
	 */
	public static final String ENABLE_ZOHO_PAYMENTS = ZDBGlobalSettings.get("enable.payments");
	public static final String ENABLE_OLD_BASIC_PLAN = ZDBGlobalSettings.get("enable.old_basic.plan");
	/**
	 * Both service ids follow the same parse-at-initialization rule as the plugin addon ids.
	 */
	public static final long ZOHO_REPORTS_SERVICE_ID = Long.parseLong(ZDBGlobalSettings.get("store.zr.service.id"));
	public static final long SNOW_PLUGIN_SERVICE_ID =   Long.parseLong(ZDBGlobalSettings.get("plugin.store.service.id")) ;
	public static final String TRIAL_PROFILEID_PREFIX =  ZDBGlobalSettings.get("store.trial.profileId.prefix") ;   
	/**
	 * These four hold property key names, not the URLs themselves; the value comes from looking
	 * the key up.
	 */
	public static final String PAYMENTS_EXTERNAL_DOMAIN_CONFIG = "payments.external.domain";
	public static final String STORE_URL_WITH_PID_APPPROP = "store.card.info.url.with.profile.id";
	public static final String STORE_URL_WITHOUT_PID_APPPROP = "store.card.info.url.without.profile.id";
	public static final String STORE_URL_CHANGE_CARD_DETAIL_APPPROP = "store.change.card.info";
	
	/**
	 * The plain Basic, Standard and Enterprise labels go with plan ids 12, 13 and 15, while the
	 * labels with an Old suffix go with the OLD_ plan ids 1, 2 and 5.
	 */
	public static final String FREE_EDITION  =  "Free";
	public static final String BASIC_EDITION  =   "Basic" ;
	public static final String STANDARD_EDITION  =  "Standard";
	public static final String PREMIUM_EDITION  =  "Premium";
	public static final String ENTERPRISE_EDITION  =  "Enterprise";
	public static final String OLD_BASIC_EDITION = "Basic Old";
	public static final String OLD_STANDARD_EDITION = "Standard Old";
	public static final String PROFESSIONAL_EDITION  =  "Professional";	
	public static final String PROFESSIONALPLUS_EDITION  =  "Professional Plus";
	public static final String OLD_ENTERPRISE_EDITION  =  "Enterprise Old";	
	public static final String MSP_EDITION  =  "MSP";
	public static final String RECRUITS_FREE_EDITION  =  "Recruits_Free";
	public static final String CRMPLUS_EDITION  =  "CRM Plus";
	public static final String ZOHOONE_ENTERPRISE_EDITION  =  "Zoho One";
	public static final String ZOHOONE_STANDARD_EDITION  =  "Zoho One Standard";
	public static final String CRM_ULTIMATE_EDITION  =  "CRM Ultimate";
	
	public static final String CREATORPLUS_EDITION  =  "Creator Plus";
	
	public static final String PREMIUM_PLATFORM_EDITION  =  "Premium Platform";
	
	public static final String SERVICENOW_PLUGIN = "ServiceNow Plugin" ;   
	/**
	 * 100 is above every slot number in the layouts below (the highest is 45), so it cannot
	 * collide with a real slot.
	 */
	public static final int 	ALL_DETAILS = 100;
	
	/**
	 * Built with new Long(0), so this is a distinct object from the cached zero that autoboxing
	 * yields; ZERO == Long.valueOf(0) is false, so compare with equals or unbox.
	 */
	public static final Long ZERO  = new Long(0) ;

	/**
	 * Slots 0 to 8. EXST_USERCOUNT and EXST_USERLIST are both 2, so whatever sits at index 2 is
	 * reached through either name.
	 */
	public static final int EXST_ROWCOUNT = 0 ;
	public static final int EXST_QTCOUNT = 1 ;
	public static final int EXST_USERLIST = 2 ;
	public static final int EXST_USERCOUNT = EXST_USERLIST;
	public static final int EXST_DBCOUNT = 3 ;
	public static final int EXST_VERSION = 4 ;
	public static final int EXST_MAIL_SCH = 5 ;
	public static final int EXST_REPORTCOUNT = 6;
	public static final int EXST_ALERT_SCH = 7 ; 
	public static final int EXST_SNAPSHOT_SCH = 8 ;
	
	/**
	 * A separate six-slot layout, 0 to 5, not interchangeable with the EXST_ slots.
	 */
	public static final int BONUS_DBCOUNT = 0 ;
	public static final int BETA_ROWCOUNT = 1 ;
	public static final int BONUS_ROWCOUNT = 2 ;
	public static final int BETA_USERCOUNT = 3 ;
	public static final int BONUS_USERCOUNT = 4 ;
	public static final int BONUS_QTCOUNT = 5 ;
	
	/**
	 * Slots 0 to 20 with no gaps, so a 21-element array covers them. ADDON_PLAN_ID reuses
	 * TRIAL_ID's slot 9, so writing through either name writes the same element.
	 */
	public static final int DISPLAY_NAME = 0 ;
	public static final int COST = 1 ;
	public static final int NO_OF_USERS = 2 ;
	public static final int NO_OF_DB = 3 ;
	public static final int NO_OF_ROWS = 4 ;
	public static final int NO_OF_QT = 5 ;
	public static final int REBRANDING = 6 ;
	public static final int BACKUP = 7 ;
	public static final int ID = 8 ;
	public static final int TRIAL_ID = 9 ;
	public static final int ADDON_PLAN_ID = TRIAL_ID ;
	public static final int SCHEDULED_IMPORT = 10 ;
	public static final int MULTIPLE_DBOWNERS = 11 ;
	public static final int API_UNITS = 12 ;
	public static final int NO_OF_MAIL_SCH = 13 ;
	public static final int NO_OF_REPORTS = 14 ;
	public static final int DBGROUP = 15 ;
	public static final int PVTLINK = 16 ;
	public static final int SLIDESHOW = 17 ;
	public static final int LIVECHAT = 18 ;
	public static final int IMPORT_FROM_EMAIL = 19 ;
	public static final int AUDITLOG = 20 ;
	
	/**
	 * Slots 0 to 21. Three pairs share a slot: USR_ADDON_ID with USR_PLAN_ID at 0, USR_ADDON_QTY
	 * with USR_PAYMENT_DATE at 10, and USR_ADDON_PLANID with USR_SUBSCRIPTION at 11; one array can
	 * hold only one meaning per slot, so the two names of a pair can't both be filled in it.
	 */
	public static final int USR_PLAN_ID = 0 ;
	public static final int USR_ADDON_ID = USR_PLAN_ID ;
	public static final int USR_PROFILE_ID = 1 ; 
	public static final int USR_DBCOUNT = 2 ;
	public static final int USR_ROWCOUNT = 3 ;
	public static final int USR_USERCOUNT = 4 ;
	public static final int USR_QTCOUNT = 5 ;
	
	public static final int USR_REBRANDING = 6 ;
	public static final int USR_BACKUP = 7 ;
	public static final int USR_SCHIMPORT = 8 ;
	public static final int USR_DBOWNERS = 9 ;
	public static final int USR_PAYMENT_DATE  =10 ;
	public static final int USR_ADDON_QTY  =  10 ;
	public static final int USR_SUBSCRIPTION = 11 ;
	public static final int USR_ADDON_PLANID  =  11 ;
	public static final int USR_ADDON_API_UNITS  =  12 ;
	public static final int USR_EMAILSCHCOUNT = 13;
	public static final int USR_REPORTCOUNT = 14;
	public static final int USR_DBGROUP = 15 ;
	public static final int USR_PVTLINK = 16 ;
	public static final int USR_SLIDESHOW = 17 ;
	public static final int USR_LIVECHAT = 18 ;
	public static final int USR_IMPORT_FROM_EMAIL = 19 ;
	public static final int USR_AUDITLOG = 20 ;
	public static final int USR_ALERTSCHCOUNT = 21 ;
	
	/**
	 * Slots 0 to 45 with no gaps, so a 46-element array covers them. Paired UP_ and UA_ slots for
	 * one quantity sit side by side, UP_ first, e.g. UP_TOTALROWS at 3 and UA_TOTALROWS at 4;
	 * slots 0, 13 to 15, 20 to 22 and 25 have only a UP_ name.
	 */
	public static final int UP_PLANID  =  0 ;
	public static final int UP_TOTALDB   =  1 ;
	public static final int UA_TOTALDB    =  2 ;
	public static final int UP_TOTALROWS =  3 ;
	public static final int UA_TOTALROWS   = 4 ;
	public static final int UP_TOTALUSERS 	 = 5 ;
	public static final int UA_TOTALUSERS 	 = 6 ;
	public static final int UP_TOTALQT    	 = 7 ;
	public static final int UA_TOTALQT    	 = 8 ;
	public static final int UP_REBRAND    	 = 9 ;
	public static final int UA_REBRAND    	 = 10 ;
	public static final int UP_BACKUP    = 11 ;
	public static final int UA_BACKUP    = 12 ;
	public static final int UP_PROFILEID  = 13 ;
	public static final int UP_BILLING_DATE   = 14 ;
	public static final int UP_SUBSCRIPTION = 15; 
	public static final int UP_SCHIMPORT   = 16 ;
	public static final int UA_SCHIMPORT   = 17 ;
	public static final int UP_DBOWNERS    = 18 ;
	public static final int UA_DBOWNERS    = 19 ;
	public static final int UP_SHOWMGEQTPAGE = 20;	
	public static final int UP_SHOW_DG_SUM_DLG = 21 ;
	public static final int UP_LAST_MOD_TIME  = 22 ;
	public static final int UP_API_UNITS  = 23 ;
	public static final int UA_API_UNITS  = 24 ;
	public static final int UP_API_FREQ_LIMIT  = 25 ;
	public static final int UP_EMAILSCHCOUNT = 26;
	public static final int UA_EMAILSCHCOUNT = 27;
	public static final int UP_REPORTSCOUNT = 28 ;
	public static final int UA_REPORTSCOUNT = 29 ;
	public static final int UP_DBGROUP = 30 ;
	public static final int UA_DBGROUP = 31 ;
	public static final int UP_PVTLINK = 32 ;
	public static final int UA_PVTLINK = 33 ;
	public static final int UP_SLIDESHOW = 34 ;
	public static final int UA_SLIDESHOW = 35 ;
	public static final int UP_LIVECHAT = 36 ;
	public static final int UA_LIVECHAT = 37 ;
	public static final int UP_IMPORTFROMEMAIL = 38 ;
	public static final int UA_IMPORTFROMEMAIL = 39 ;
	public static final int UP_AUDITLOG = 40 ;
	public static final int UA_AUDITLOG = 41 ;
	public static final int UP_ALERTSCHCOUNT = 42 ;
	public static final int UA_ALERTSCHCOUNT = 43 ;
	public static final int UP_SNAPSHOTSCHCOUNT = 44 ;
	public static final int UA_SNAPSHOTSCHCOUNT = 45 ;

	/**
	 * Slots 0 to 6, declared out of order (DEACT_USER_ID at 4 before DEACT_MAIL_SCH_COUNT at 3),
	 * so use the values, not the line order, when sizing or walking such an array.
	 */
	public static final int DEACT_QT_COUNT    	 = 0 ;
	public static final int DEACT_USER_COUNT 	 = 1 ;
	public static final int DEACT_SCH_COUNT 	 = 2 ;
	public static final int DEACT_USER_ID 	 = 4 ;
	public static final int DEACT_MAIL_SCH_COUNT  = 3;
	public static final int DEACT_ALERT_SCH_COUNT  = 5;
	public static final int DEACT_SNAPSHOT_SCH_COUNT  = 6;
	
	/**
	 * Four slots, 0 to 3.
	 */
	public static final int BD_DESCRIPTION = 0 ;
	public static final int BD_PROFILEID = 1 ; 
	public static final int BD_BILLING_DATE  = 2 ;
	public static final int BD_SUBSCRIPTION  = 3;
	

	
	/**
	 * Java requires every platform to support UTF-8, so converting with this name cannot fail for
	 * lack of the charset.
	 */
	public static final String CON_CHAR_SET = "UTF-8" ;
	/**
	 * The EMAIL_ codes and the DBGROUP_ codes reuse 1 and 2, so a value from one group must never
	 * be compared with the other.
	 */
	public static final int EMAIL_ERR_TO_BE_DECIDED = 0 ;
	public static final int EMAIL_NOT_SUPPORTED = 1 ;
	public static final int EMAIL_NOT_ALLOWED = 2 ;
	public static final int DBGROUP_CREATION = 1 ;
	public static final int DBGROUP_SHARING = 2 ;
	
	public static final int MANAGE_USERS_LIST_COUNT = 14;   
	public static final int MANAGE_USERS_DBLIST_COUNT = 20; 
	public static final String MANAGE_USERS_LIST_ALL  = "__list__all__"; 
	public static final String INDEX_LISTING = "user_index";
	public static final String SEARCH_LISTING = "search_user";
	/**
	 * Neither view is 0, so an int left at its default matches no view.
	 */
	public static final int USER_LIST_VIEW = 1;
	public static final int DB_LIST_VIEW = 2;
	
	
	public static final long PAYMENT_USER_ZUID = -3L;
  	public static final int MSP_TRIAL_PERIOD_IN_DAYS = 30;
  	public static final int MSP_TRIAL_USER_REMINDER_1_IN_DAYS = 20;
  	public static final int MSP_TRIAL_USER_REMINDER_2_IN_DAYS = 25;
  	public static final int EXT_TRIAL_PERIOD_IN_DAYS = 15;
  	
  	/**
  	 * 24 × 60 × 60 × 1000 = 86,400,000 is computed in int, which it fits, and then widened to
  	 * long.
  	 */
  	public static final long DAY_IN_MILLISEC = 24*60*60*1000 ;  	
  	
  	/**
  	 * int times long is long arithmetic: 30 × 86,400,000 = 2,592,000,000 ms, which would pass
  	 * Integer.MAX_VALUE if both operands were int.
  	 */
  	public static final long MSP_TRIAL_USER_EXPIRY_PERIOD = MSP_TRIAL_PERIOD_IN_DAYS * DAY_IN_MILLISEC;
  	/**
  	 * Expiry minus the days after the reminder: 2,592,000,000 − (30 − 20) × 86,400,000 =
  	 * 1,728,000,000 ms, which is day 20 of the trial.
  	 */
  	public static final long MSP_TRIAL_USER_REMINDER_1_DATE = MSP_TRIAL_USER_EXPIRY_PERIOD - (MSP_TRIAL_PERIOD_IN_DAYS -  MSP_TRIAL_USER_REMINDER_1_IN_DAYS) * DAY_IN_MILLISEC;
  	/**
  	 * Same shape with 25: 2,592,000,000 − 5 × 86,400,000 = 2,160,000,000 ms, which is day 25.
  	 */
  	public static final long MSP_TRIAL_USER_REMINDER_2_DATE = MSP_TRIAL_USER_EXPIRY_PERIOD - (MSP_TRIAL_PERIOD_IN_DAYS -  MSP_TRIAL_USER_REMINDER_2_IN_DAYS) * DAY_IN_MILLISEC;      
  	/**
  	 * Expiry plus the 15-day extension: 2,592,000,000 + 1,296,000,000 = 3,888,000,000 ms, which is
  	 * day 45.
  	 */
  	public static final long MSP_TRIAL_USER_DB_DEL_DATE = MSP_TRIAL_USER_EXPIRY_PERIOD + (EXT_TRIAL_PERIOD_IN_DAYS) *DAY_IN_MILLISEC ;  
  	
  	

	
		/**
		 * 15 × 86,400,000 = 1,296,000,000 ms; the L suffix makes the product long.
		 */
		public static final long TRIAL_USER_EXPIRY_PERIOD = 15 * 86400000L;
		
		/**
		 * Both lines are computed wholly in int and widened afterwards; 1,296,000,000 fits below
		 * Integer.MAX_VALUE (2,147,483,647), so they equal TRIAL_USER_EXPIRY_PERIOD, but a span of
		 * 25 days or more written this way would wrap to a negative number.
		 */
		public static final long TRIAL_USER_EXPIRY_PERIOD_CRMPLUS = 15*24*60*60*1000;
		public static final long FIFTEEN_DAYS_TRIAL = 15*24*60*60*1000;
		/**
		 * 30 × 24 × 60 × 60 = 2,592,000 stays int, then the 1000L factor moves to long, giving
		 * 2,592,000,000, the same as MSP_TRIAL_USER_EXPIRY_PERIOD.
		 */
		public static final long THIRTY_DAYS_TRIAL = 30*24*60*60*1000L;	

		
		
		
		/**
		 * 2 days, 172,800,000 ms, int arithmetic that fits.
		 */
		public static final long TRIAL_USER_REMINDER_DATE = 2*24*60*60*1000;
  	
  	// Service names
  	public static final String MSP_TRIAL_SERVICENAME = "ZRMSPTrial" ;
  	public static final String EXT_TRIAL_SERVICENAME = "ZRExtTrial" ;    	
  	/**
  	 * Three entries: task name, fully qualified class name, service name. The third repeats the
  	 * text of MSP_TRIAL_SERVICENAME instead of referring to it, so renaming the service means
  	 * editing both.
  	 */
  	public static final String[] MSP_TRIALSCHEDULE_TASK_DETAILS = {"ZRMSPTrialScheduleTask","com.adventnet.zoho.payments.ZRMSPTrialScheduleTask","ZRMSPTrial"} ;
  	
  	/**
  	 * TRIAL_EXPIRED is 0, so an int state left at its default reads as expired.
  	 */
  	public static final int TRIAL_EXPIRED = 0;
  	public static final int TRIAL_ALIVE = 1;
  	public static final int TRIAL_EXPIRY_REMINDER_1_SENT = 2;
  	public static final int TRIAL_EXPIRY_REMINDER_2_SENT = 3;
  	public static final int EXTENDED_TRIAL_ALIVE = 4;
  	public static final int TRIAL_EXPIRED_MAIL_TO_BE_SENT = 5;
  	public static final int TRIAL_EXPIRED_DB_TO_BE_DELETED = 6;

  	
  	/**
  	 * Source service ids; 4 is not assigned, and OTHER_SERVICE sits at 100.
  	 */
  	public static final long ZOHO_REPORTS = 1;
  	public static final long ZOHO_CSV_UPLOAD = 2;
  	public static final long ZOHO_CREATOR = 3;
  	public static final long ZOHO_DOCS = 5;
  	public static final long ZOHO_RECRUIT = 6;
  	public static final long ZOHO_ZSM = 7;
  	public static final long ZOHO_SDP = 8;
  	public static final long ZOHO_SCP = 9;
  	public static final long ZOHO_SDPMSP = 10;

  	public static final long OTHER_SERVICE = 100;  	
  	
  	public static final String ADDROW_APIREQ = "ADDROW";	
  	public static final String UPDATE_APIREQ = "UPDATE";	
  	public static final String DELETE_APIREQ = "DELETE";
  	public static final String EXPORT = "EXPORT";
  	public static final String IMPORT_APPEND = "IMPORT";
  	public static final String IMPORT_TRUNCATE_ADD = "IMPORT_TRUNCATE_ADD";
  	public static final String IMPORT_UPDATE_ADD = "IMPORT_UPDATE_ADD";
  	public static final String EXPORT_DATA = "EXPORT_DATA";
  	public static final String EXPORT_CHART = "EXPORT_CHART";
  	public static final String EXPORT_PDF = "EXPORT_PDF";
  	public static final String EXPORT_DASHBOARD = "EXPORT_DASHBOARD";
  	public static final String EXPORT_HTML = "EXPORT_HTML";
  	public static final String COPYDB_WO_DATA = "COPYDB_WO_DATA";
  	public static final String COPYDB_WITH_DATA = "COPYDB_WITH_DATA";
  	public static final String FETCH_DB_LIST = "FETCH_DB_LIST";
  	public static final String FETCH_OBJ_LIST = "FETCH_OBJ_LIST";
  	public static final String FETCH_DATA_TYPES = "FETCH_DATA_TYPES";
  	public static final String FETCH_OBJ_TYPES = "FETCH_OBJ_TYPES";
  	public static final String SHAREDWORKSPACELIST = "SHAREDWORKSPACELIST";
  	/**
  	 * Six actions are in this list but only EXPORT is in the frequency list below, so ADDROW,
  	 * UPDATE, DELETE, IMPORT and SHAREDWORKSPACELIST appear in one and not the other. contains
  	 * uses String.equals, so case must match exactly: "export" is not found.
  	 */
  	public static final List<String> API_REQ_SKIP_ACTIONS = Arrays.asList(ADDROW_APIREQ, UPDATE_APIREQ, DELETE_APIREQ, IMPORT_APPEND,EXPORT,SHAREDWORKSPACELIST);
  	public static final List<String> API_REQ_SKIP_FREQ_ACTIONS = Arrays.asList(EXPORT);
  	/**
  	 * Autoboxing caches 13, so == with another boxed 13L holds, but equals is the comparison that
  	 * does not depend on the cache.
  	 */
  	public static final Long COPYDB_WD_APIID = 13L;
  	  	
  	// API types and default frequency limits
  	public static final int DML_API_TYPE = 1;
  	public static final int BULK_API_TYPE = 2;
  	public static final int METADATA_API_TYPE = 3;
  	/**
  	 * Autoboxed through Integer.valueOf; DMLAPIFREQLIMIT and OVERALLAPIFREQLIMIT are both 100 from
  	 * the Integer cache and so are the same object, but limits above 127 would not be.
  	 */
  	public static final Integer BULKAPIFREQLIMIT = 40;
  	public static final Integer DMLAPIFREQLIMIT = 100;
  	public static final Integer METADATAAPIFREQLIMIT = 60;
  	public static final Integer OVERALLAPIFREQLIMIT = 100;
  	public static final Integer DEF_FREQ_TIME_FRAME = 1; 	
  	
    /**
     * Another shared array whose elements any holder can overwrite.
     */
    public static final String[] ADMIN_USERGROUP = {"adminconsole.userslist","adminconsole.salesteam.userslist","adminconsole.crmplus.userslist","adminconsole.sdpinteg.userslist"};	  	
    
    public static final String NEGATIVE_ROW_COUNT = "NEGATIVE_ROW_COUNT";
    
    //about units exceed and frequency exceed apis
    public static final String UNIT_THROTTLE_FOR_PLAN = "api.req.throttle.enabled.plan"; // no i18n
    /**
     * Property key names, not values.
     */
    public static final String FREQ_THROTTLE_FOR_PLAN = "api.freq.throttle.enabled.plan"; // no i18n
    public static final String UNIT_THROTTLE_DISABLED = "api.req.throttle.disabled.users"; // no i18n
    public static final String FREQ_THROTTLE_DISABLED = "api.freq.throttle.disabled.users"; // no i18n
    public static final String FREQ_THROTTLE_ENABLED_USERS = "api.freq.throttle.enabled.users"; // no i18n
    public static final String FREQ_TIME_FRAME = "api.req.freq.time.frame"; // no i18n

    public static final String DML_FREQ_LIMIT_PROP = "zr.api.freq.dml.limit";
    public static final String BULK_FREQ_LIMIT_PROP = "zr.api.freq.bulk.limit";
    public static final String METADATA_FREQ_LIMIT_PROP = "zr.api.freq.metadata.limit";
    public static final String OVERALL_FREQ_LIMIT_PROP = "zr.api.freq.overall.limit";
    public static final String CAN_SHOW_UNITS_UI = "zr.api.units.ui.enable";
    public static final String CAN_SHOW_RECRUIT_UI = "zr.recruit.connector.ui.enable";

    
    /**
     * PAYMENT_MODES puts "NONE" at index 0 ahead of the four named modes, so index 0 maps to no
     * named mode.
     */
    public static final String INTERNAL = "INTERNAL"; 
    public static final String OFFLINE = "OFFLINE"; 
    public static final String PARTNER = "PARTNER";    
    public static final String TRIAL = "TRIAL";    
    public static final String[] PAYMENT_MODES = {"NONE", OFFLINE, INTERNAL, PARTNER, TRIAL};

    /**
     * ISO 4217 currency codes.
     */
    public static final String USD = "USD";
    public static final String INR = "INR";
    public static final String EUR = "EUR";
    
    /**
     * Double-brace initialization creates an anonymous HashMap subclass filled during class
     * initialization. Keys are Strings, so get(1) with an Integer returns null while get("1")
     * returns USD, and any code other than 1, 8 or 9 also yields null. The map remains mutable and
     * unsynchronized for every reader.
     */
    public static final Map<String,String> STORE_CURRENCY = new HashMap<String, String>() {
        {
            put("1", USD);
            put("8", INR);
            put("9", EUR);
        }
    };
    
    /**
     * Stored without parsing, so this field cannot make initialization throw a
     * NumberFormatException.
     */
    public static final String STORE_USER_LICENSE_URL = ZDBGlobalSettings.get("store.user.license.url");
    public static final String AUDIT_LOG_ACCESS_LOG_USER_PROP = "ACCESS_LOG_ENABLED";
    public static final String AUDIT_LOG_DATABASE = "Zoho Reports Audits";
    /**
     * Key names for stored values, not the values themselves.
     */
    public static final String TRIAL_PROFILE_ID = "TRIAL_PROFILE_ID";
    public static final String TRIAL_COUNT = "TRIAL_COUNT";
    public static final String AUDIT_LOG_ACTIVITY_LOG_USER_PROP = "ACTIVITY_LOG_ENABLED";
}
