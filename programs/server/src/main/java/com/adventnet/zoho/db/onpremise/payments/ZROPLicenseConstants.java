/*
 * Holds the shared constants of on-premise licensing: i18n message keys, file locations under the
 * server's lib folder, default limits, and enums that tie a license type, edition or state to its
 * display keys. Most enums are lookup tables: a caller picks a value and then asks it for a key,
 * URL, CSS class or count index. ExpiryState is different because it reads live state. On each
 * call it asks the ZROPLicense singleton for the current license type, so its keys depend on that
 * singleton being set up. Registration error messages are turned into ZROPLicenseErrorCode values,
 * and each of those carries a ZROPReason with a message and a code string.
 */
package com.adventnet.zoho.db.onpremise.payments;

import java.io.File;

public interface ZROPLicenseConstants {
    
    
    /**
     * LICENSE_FILE_LICENSE_DETAILS and LICENSE_COMPONENT hold the same string but are separate
     * constants, so editing one does not change the other.
     */
    public static final String LICENSE_FILE_LICENSE_DETAILS     = "LicenseDetails";
    public static final String LICENSE_ID                       = "LicenseID";
    /**
     * A license ID value of "0", unlike LICENSE_ID just above, which is the name of a field rather
     * than a value.
     */
    public static final String DUMMY_LICENSE_ID                 = "0";
    public static final String PRIMARY_CONTACT                  = "PrimaryContact";
    public static final String VERSION                          = "BUILDNUMBER";
    public static final String UNLIMITED                        = "unlimited";
    public static final String ZROP_LIC_FILE_COMPONENT          = "ZROP";
    public static final String NEVER                            = "never";
    /**
     * NEVER is a plain word, while NEVER_EXPIRED is an i18n key meant to be translated before it
     * is shown.
     */
    public static final String NEVER_EXPIRED                    = "zrop.license.never";
    /**
     * Uses java.text date pattern letters: short day name, comma, short month name, two-digit day,
     * comma, four-digit year, with the spacing exactly as written.
     */
    public static final String EXPIRY_DATE_PATTERN              = "EEE, MMM dd, yyyy";

    /**
     * Name of the key under which the evaluation start time is stored; it holds the key string,
     * not the time itself.
     */
    public static final String EVALUATION_START_TIME    = "zdb.zrop.evaluation.startTime";

    public static final int EVALUATION_DAYS             = 30;   // Evaluation period is set to 30 days
    /**
     * Fixed day count, kept next to EVALUATION_DAYS.
     */
    public static final int PERSONAL_DAYS               = 365;
    
    public static final String NOT_SUPPORTED                    = "Not Supported";  
    /**
     * Each path below is built only once, when the interface is initialized, as the server.dir
     * system property followed by lib and a file name. If the property is unset, Java string
     * concatenation gives a path beginning with "null". The paths do not see later changes to the
     * property.
     */
    public static final String REGISTERED_LICENSE_FILE_PATH     = (System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "RegisteredLicense.xml");   
    public static final String FREE_LICENSE_FILE_PATH           = (System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "Free.xml");
    public static final String FREE_PERSONAL_LICENSE_FILE_PATH  = (System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "Personal.xml");
    
    public static final String OLD_LICENSE_PROPERTIES           = (System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "oldlicinfo.properties");
    public static final String TRACK_LICENSE_CHANGE_PROPERTIES  = (System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "editionChange.properties");
    public static final String TEMP_LICENSE_FILE_PATH           = (System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "temp.xml");

    public static final String ZROP_AMS_COMPONENT  = "AMS";
    public static final String EXPIRED        = "zrop.license.expired";
    public static final String EXTENDED_TRIAL_LICENSE = "Extended";
    
    public static final String LICENSE_COMPONENT = "LicenseDetails";
    
    public static final String LICENSE_MODULE_PROPERTY = "licenseusertype";

    /**
     * The same one-million ceiling appears here as an int, as a long in UNLIMITED_USERS, and as a
     * string in UNLIMITED_USR_COUNT; change all three together.
     */
    public static final int UNLIMITED_QT = 1000000;
    /**
     * getZROPLicenseErrorCode searches for this exact text, including its spaces, and parses
     * whatever follows it as the error code.
     */
    public static final String ERROR_CODE_MSG_SEP = "ERROR CODE : ";
    public static final String PUBLISHUSER_CATEGORY = "PublishUser";
    
    public static final long UNLIMITED_USERS = 1000000L;
    
    public static final String UNLIMITED_STRING = "zrop.license.unlimited";
    public static final String UNLIMITED_USR_COUNT = "1000000";
    
    public static final String PUBLISH_USER = "UP_DASHBOARD_VIEWERS";
    
    /**
     * Each edition holds only its i18n display key; the declaration order gives ordinal() values
     * from 0 for Personal to 3 for Enterprise.
     */
    public static enum Edition {

        Personal("zrop.edition.personal"),
        Professional("zrop.edition.professional"),
        Standard("zrop.edition.standard"),
        Enterprise("zrop.edition.enterprise");

        private Edition(String i18NKey) {
            this.i18NKey = i18NKey;
        }

        public String getI18nKey() {
            return i18NKey;
        }
        
        private String i18NKey;
    }
    
    /**
     * Names of value types only; these constants carry no fields.
     */
    public static enum DataType {

        Long, Integer, String, Boolean
    }

    public static enum LicenseType {
        //Values should be a i18n key. which will be translated back to string, to show in screen. 
        
        T("zrop.license.trial"),
        F("zrop.license.free"),
        R("zrop.license.registered"),
        E("zrop.license.extended");

        private LicenseType(String i18NKey) {
            this.i18NKey = i18NKey;
        }

        public String getI18nKey() {
            return i18NKey;
        }
        
        private String i18NKey;

    }
    
    /**
     * Used-count indices for the view categories in ZROPLicCategMetaData, running from 7 to 13 in
     * steps of one.
     */
    public static final int TABLE_IDX            = 7;
    public static final int TABULARVIEW_IDX      = 8;
    public static final int ANALYSISVIEW_IDX     = 9;
    public static final int PIVOT_IDX            = 10;
    public static final int SUMMARYVIEW_IDX      = 11;
    public static final int DASHBOARDS_IDX       = 12;
    public static final int SCHEDULEIMPORTS_IDX  = 13;

    /**
     * Metadata for each license category: a display key, an index into the allowed-count data, an
     * index into the used-count data, and three flags. Table through Dashboards carry -1 as their
     * allowed-count index, which would throw if used directly as an array position, so read it
     * with that case in mind.
     */
    public static enum ZROPLicCategMetaData {

        /**
         * Only Users has isEnabled true. Users, DataBases, Rows and QueryTables are the only
         * entries checked for violation. TabularViews, AnalysisViews, Pivot, Summary and
         * Dashboards are the only entries with isEnabledForUser false.
         */
        Users("zrpt.pricing.currentplan.users", 3, 2, true, true, true),
        DataBases("zrpt.pricing.currentplan.js.database", 1,3, false, true, true),
        Rows("zrpt.common.rowcount.js.rows", 2, 0, false, true, true),
        QueryTables("zrpt.pricing.currentplan.qry_tbl", 4, 1, false, true, true),
        Reports("zrop.license.reports", 16, 6, false, false, true),
        MailSchedule("zrpt.pricing.currentplan.sch_emails", 15, 5, false, false, true),
        Table("zrop.license.table", -1, TABLE_IDX, false, false, true),
        TabularViews("zrop.license.tabularview", -1, TABULARVIEW_IDX, false, false, false),
        AnalysisViews("zrop.license.analysisview", -1, ANALYSISVIEW_IDX, false, false, false),
        Pivot("zrop.license.pivot", -1, PIVOT_IDX, false, false, false),
        Summary("zrop.license.summary", -1, SUMMARYVIEW_IDX, false, false, false),
        Dashboards("zrop.license.dashboards", -1, DASHBOARDS_IDX, false, false, false),
        /**
         * Java allows the comma before the semicolon; it adds no constant.
         */
        ScheduleImports("zrpt.pricing.currentplan.sch_import", 10, SCHEDULEIMPORTS_IDX, false, false, true),;
        
        /**
         * Every constant uses this shorter constructor, which passes a null description, so
         * getDescriptionI18NKey returns null for every category.
         */
        ZROPLicCategMetaData(String i18nKey, int allowedCountObjectIndex, int usedCountObjectIndex,
                             boolean isEnabled, boolean toCheckForViolation, boolean isEnabledForUser) {
            this(i18nKey, allowedCountObjectIndex, usedCountObjectIndex, isEnabled, toCheckForViolation, isEnabledForUser,(String) null);
        }

        /**
         * Argument order differs from field order here: the fifth argument is the violation-check
         * flag and the sixth is the per-user flag.
         */
        ZROPLicCategMetaData(String i18nKey, int allowedCountObjectIndex, int usedCountObjectIndex,
                             boolean isEnabled, boolean toCheckForViolation,boolean isEnabledForUser, String description) {
            this.descriptionI18NKey = description;
            this.displayNameI18NKey = i18nKey;
            this.allowedCountObjectIndex = allowedCountObjectIndex;
            this.usedCountObjectIndex = usedCountObjectIndex;
            this.isEnabled = isEnabled;
            this.isEnableForUser = isEnabledForUser;
            this.toCheckForViolation = toCheckForViolation;
        }
      
        public String getDisplayNameI18NKey() {
            return displayNameI18NKey;
        }
        public boolean isEnableForUser(){
            return isEnableForUser;
        }
        public String getDescriptionI18NKey() {
            return descriptionI18NKey;
        }
        public int getAllowedCountObjectIndex() {
            return allowedCountObjectIndex;
        }
        public int getUsedCountObjectIndex() {
            return usedCountObjectIndex;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        /**
         * Returns the violation-check flag; the getter name and the field name differ.
         */
        public boolean canCheckForViolation() {
            return toCheckForViolation;
        }

        /**
         * These fields are package-private and not final, so an assignment from any class in this
         * package changes the value every user of that constant sees.
         */
        String displayNameI18NKey;
        String descriptionI18NKey;
        int allowedCountObjectIndex;
        boolean isEnabled;
        boolean isEnableForUser;
        boolean toCheckForViolation;
        int usedCountObjectIndex;

    }
    
    /**
     * These strings equal the keys held by LicenseType T, F, R and E and by the Personal and
     * Professional editions, but they are separate copies that must be kept in step by hand.
     */
    public static final String TRIAL               = "zrop.license.trial";
    public static final String FREE                = "zrop.license.free";
    public static final String REGISTERED          = "zrop.license.registered";
    public static final String EXTENDED            = "zrop.license.extended";
    public static final String PERSONAL_EDITION_DISPLAY      = "zrop.edition.personal";
    public static final String PROFESSIONAL_EDITION_DISPLAY      = "zrop.edition.professional";
    
    /**
     * Task name and fully qualified class name for the expiry task. The class name is a plain
     * string, not a class reference, so the compiler does not check it if the class is moved or
     * renamed.
     */
    public static final String ZROP_LIC_EXPIRY_TASK_NAME = "ZROP_LIC_EXPIRY_TASK_NAME";
    public static final String ZROP_LIC_EXPIRY_TASK_CLASS = "com.adventnet.zoho.db.onpremise.payments.ZROPLicenseExpirySchedulerTask";
    
    public static final String TWELVE_FIVE_AM = "00,05_daily";
    
    public static final String ZROP_LIC_MULTILANGUAGE_SUPPORT = "zrop.license.multilanguagesupported";
    
    public static final String IS_MULTI_LANG = "IS_MULTI_LANG";
    public static final String IS_SDP = "IS_SDP";
    public static final String ZROP_LIC_SDP_SUPPORT = "zrop.license.sdpsupported";
    
    public static final int ZROP_SCH_IMP_USG = 4 ;
    public static final String IS_PLUGIN = "IS_PLUGIN";
    public static final String ALLOWED_CONNECTORS = "ALLOWED_CONNECTORS";
    
    public static final String ZROP_CV_CLEANUP_TASK_NAME = "ZROP_CV_CLEANUP_TASK_NAME";
    /**
     * Like the expiry task above, this class name is an unchecked string.
     */
    public static final String ZROP_CV_CLEANUP_TASK_CLASS = "com.adventnet.zoho.db.onpremise.payments.ZROPCVCleanupSchedulerTask";

    /**
     * Empty string that the enums below use as "no key"; ExpiryState.Clear and several
     * ExpiryMessageForEdition slots return it.
     */
    public static final String CLEAR = "";

    public static final String EVALMSG = "zrop.license.evalmsg";
    public static final String REGMSG = "zrop.license.regmsg";
    public static final String EXTENDMSG = "zrop.license.extmsg";
    
    /**
     * The "crit" keys sit under a js segment, unlike the plain reminder keys above them;
     * ExpiryState picks between the two sets.
     */
    public static final String EVALCRITMSG = "zrop.license.js.evalcritmsg";
    public static final String REGCRITMSG = "zrop.license.js.regcritmsg";
    public static final String EXTENDCRITMSG = "zrop.license.js.extcritmsg";
    
    public static final String EVALMSGTODAY = "zrop.license.evalmsgtoday";
    public static final String REGMSGTODAY = "zrop.license.regmsgtoday";
    public static final String EXTENDMSGTODAY = "zrop.license.extmsgtoday";
    
    public static final String EVALCRITMSGTODAY = "zrop.license.js.evalcritmsgtoday";
    public static final String REGCRITMSGTODAY = "zrop.license.js.regcritmsgtoday";
    public static final String EXTENDCRITMSGTODAY = "zrop.license.js.extcritmsgtoday";
    
    public static final String EXPIRYMSG = "zrop.register.license.js.license.expired";
    public static final String LICVIOLMSG = "zrop.register.license.js.admin.licenseviolated";
    
    /**
     * Free-license column of ExpiryState, with one key for each level from reminder to very
     * critical.
     */
    public static final String FREEMSG         = "zrop.license.free.evalmsg";
    public static final String FREEEXTMSG      = "zrop.license.free.extmsg";
    public static final String FREE_CRITICAL_MSG = "zrop.license.free.js.criticalmsg" ;
    public static final String FREE_CRITICAL_EXTENDED_MSG = "zrop.license.free.js.criticalextmsg";
    public static final String FREE_VERY_CRITICAL_MSG = "zrop.license.free.js.verycriticalmsg" ;
    public static final String FREE_VERY_CRITICAL_EXTENDED_MSG = "zrop.license.free.verycritical.js.extmsg";

    /**
     * Button label keys; ExpiryMessageForEdition uses the first for Professional and Default and
     * the second for Personal.
     */
    public static final String BUTTON_PROFESSIONAL = "zrop.license.downgrade";
    public static final String BUTTON_PERSONAL = "zrop.license.continuepersonal";
    
    /**
     * Expired-message and note keys for each license type, grouped into editions by
     * ExpiryMessageForEdition below.
     */
    public static final String  EVAL_EXPIRED        = "zrop.license.eval.expired";
    public static final String  EXT_EXPIRED         = "zrop.license.extd.eval.expired";
    public static final String  REG_EXPIRED         = "zrop.license.reg.expired";
    public static final String  FREE_EXPIRED        = "zrop.license.personal.expired";
    public static final String  FREE_EXT_EXPIRED    = "zrop.license.personal.expired";
    
    public static final String  EVAL_NOTE         = "zrop.license.eval.note";
    public static final String  EXT_NOTE          = "zrop.license.evalext.note";
    public static final String  REG_NOTE          = "zrop.license.reg.note";
    public static final String  FREE_NOTE         = "zrop.license.free.note";
    public static final String  FREE_EXT_NOTE     = "zrop.license.free.note";
    
    public static final String LICENSE_EXPIRED = "zrop.license.default.expired";
    public static final String LICENSE_NOTE = "zrop.license.default.note";
    
    /**
     * Expiry texts for each edition: a flag for the caution prompt, a button label key, and, for
     * each license type, an expired-message key and a note key. Personal has CLEAR for its
     * registered message and note. Default has CLEAR everywhere except its evaluation message and
     * note.
     */
    public static enum ExpiryMessageForEdition
    {
        Professional(true, BUTTON_PROFESSIONAL, EVAL_EXPIRED, REG_EXPIRED, EXT_EXPIRED, EVAL_NOTE, EXT_NOTE, REG_NOTE),
        Personal(false, BUTTON_PERSONAL, FREE_EXPIRED, CLEAR, FREE_EXT_EXPIRED, FREE_NOTE, FREE_NOTE, CLEAR),
        Default(true, BUTTON_PROFESSIONAL, LICENSE_EXPIRED, CLEAR, CLEAR, LICENSE_NOTE, CLEAR, CLEAR);
        
        /**
         * The notes arrive in the order eval, ext, reg, while the messages arrive in the order
         * eval, reg, ext. The named assignments below put each value in its own field, so keep the
         * argument order when adding a constant.
         */
        ExpiryMessageForEdition(boolean showCautionPrompt, String buttonDescription, String evalExpiryMsg, String regExpiryMsg, 
                                String extendedExpiryMsg, String evalNote, String extNote, String regNote)
        {
            this.showCautionPrompt = showCautionPrompt;
            this.buttonDescription = buttonDescription;
            this.evalExpiredMsg = evalExpiryMsg;
            this.regExpiredMsg = regExpiryMsg;
            this.extendedExpiredMsg = extendedExpiryMsg;
            this.evalExpiredNote = evalNote;
            this.regExpiredNote = regNote;
            this.extExpiredNote = extNote;
        }
        
        public String getButtonDescription()
        {
            return this.buttonDescription;
        }
        
        public boolean showCautionPrompt()
        {
            return this.showCautionPrompt;
        }
        
         /**
          * Returns the same key that getMsgI18NKey gives for T or F.
          */
         public String getDefaultMsgKey()
        {
            return this.evalExpiredMsg;
        }
        
        /**
         * T and F share the evaluation message, R picks the registered message, and E picks the
         * extended one. A null type matches no branch and returns CLEAR. Example: Professional
         * with R gives REG_EXPIRED, while Personal with R gives CLEAR.
         */
        public String getMsgI18NKey(LicenseType licenseType)
        {
            String toReturn = CLEAR;
            if(!(licenseType == LicenseType.T || licenseType == LicenseType.F)) {
                if(licenseType == LicenseType.R) {
                    toReturn = this.regExpiredMsg;
                }
                else if(licenseType == LicenseType.E) {
                    toReturn = this.extendedExpiredMsg;
                }
            }
            else {
                toReturn = this.evalExpiredMsg;
            }            
            return toReturn;
        }
        
        /**
         * Chooses in the same way as getMsgI18NKey, but returns notes. Example: Professional with
         * E gives EXT_NOTE, Default with E gives CLEAR, and null gives CLEAR.
         */
        public String getNote(LicenseType licenseType)
        {
            String toReturn = CLEAR;
            if(!(licenseType == LicenseType.T || licenseType == LicenseType.F)) {
                if(licenseType == LicenseType.R) {
                    toReturn = this.regExpiredNote;
                }
                else if(licenseType == LicenseType.E) {
                    toReturn = this.extExpiredNote;
                }
            }
            else {
                toReturn = this.evalExpiredNote;
            }            
            return toReturn;
        }
        
        /**
         * Returns the same note that getNote gives for T or F.
         */
        public String getDefaultNote()
        {
            return this.evalExpiredNote;
        }
        private String buttonDescription;
        private boolean showCautionPrompt;
        private String evalExpiredMsg;
        private String regExpiredMsg;
        private String extendedExpiredMsg;
        
        private String evalExpiredNote;
        private String regExpiredNote;
        private String extExpiredNote;
    }
    
    public static final String  STABLE        = "stable";
    public static final String  LICVIOLATED   = "LicenseViolated";
    public static final String  LICEXPIRED    = "LicenseExpired";
    
    public static enum LicenseState {

        //display name could be directly set to header of UI
        //error codes could be a i18n message ,to the corresponding error.
        //showPopOver, used for to deciding whether the popover need to be added or not
        Stable(STABLE,CLEAR, false,"",""),
        /**
         * Violated and Expired send non-admins to the same page. Only Violated shows a popover,
         * and Stable leaves both URLs empty.
         */
        Violated(LICVIOLATED, LICVIOLMSG, true, "/ZROPSettingsNew.cc#licencetab", "/ZROPLicenseViolation.cc"),
        Expired(LICEXPIRED, EXPIRYMSG, false , "/ZROPLicenseExpiry.cc", "/ZROPLicenseViolation.cc");

        LicenseState(String headerName, String i18nMsg, boolean showPopOver, String adminUrl, String nonadminUrl)
        {
            this.i18nMsg = i18nMsg;
            this.headerName = headerName;
            this.showPopOver = showPopOver;
            this.adminUrl = adminUrl;
            this.nonadminUrl = nonadminUrl;
        }

        public String getMsgI18NKey()
        {
            return i18nMsg;
        }

        /**
         * Returns the header name, which is one of STABLE, LICVIOLATED or LICEXPIRED.
         */
        public String getState()
        {
            return headerName;
        }

        public boolean showPopOver()
        { 
            return showPopOver;
        }

        public String getAdminUrl()
        { 
            return adminUrl;
        }

        public String getNonadminUrl()
        { 
            return nonadminUrl;
        }

        private String i18nMsg;
        private String headerName;
        private boolean showPopOver;
        private String adminUrl;
        private String nonadminUrl;
    }
        
    public static final String AMSCRITICALMSG = "zrop.license.js.amscritical.note";
    public static final String AMSVERYCRITICALMSG = "zrop.license.js.amsverycritical.note";

    /**
     * Each level maps to message keys for the trial, registered, extended and free license types,
     * plus a CSS class. Critical, VeryCritical and both AMS levels share "zrop-critical". The two
     * AMS levels use one key for every license type.
     */
    public static enum ExpiryState
    {
        Clear( CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR),
        Reminder(EVALMSG, REGMSG, EXTENDMSG, FREEMSG, FREEEXTMSG, "zrop-reminder"),
        Warning(EVALMSG, REGMSG, EXTENDMSG, FREEMSG, FREEEXTMSG, "zrop-warning"),
        Critical(EVALCRITMSG,REGCRITMSG, EXTENDCRITMSG, FREE_CRITICAL_MSG, FREE_CRITICAL_EXTENDED_MSG, "zrop-critical"),
        VeryCritical(EVALCRITMSGTODAY,REGCRITMSGTODAY, EXTENDCRITMSGTODAY, FREE_VERY_CRITICAL_MSG, FREE_VERY_CRITICAL_EXTENDED_MSG, "zrop-critical"),
        AMSCritical(AMSCRITICALMSG, AMSCRITICALMSG, AMSCRITICALMSG, AMSCRITICALMSG, AMSCRITICALMSG, "zrop-critical"),
        AMSVeryCritical(AMSVERYCRITICALMSG, AMSVERYCRITICALMSG, AMSVERYCRITICALMSG, AMSVERYCRITICALMSG, AMSVERYCRITICALMSG, "zrop-critical");
        
        ExpiryState(String evalKey, String regKey, String extendKey, String freeKey, String freeextKey, String cssclassName)
        {
            this.evali18NKey = evalKey;
            this.regi18NKey = regKey;
            this.extendi18NKey = extendKey;
            this.cssClassName = cssclassName;
            this.freeextKey = freeextKey;
            this.freeKey = freeKey;
        }

        /**
         * Reads the license type from the ZROPLicense singleton, calling getInstance anew for each
         * comparison. It returns the evaluation key for T, the extended key for E, and the free
         * key for F. Anything else, including R or a null type, falls to the registered key.
         * Example: Critical with an E license gives EXTENDCRITMSG.
         */
        public String getMsgI18NKey()
        {
            if(ZROPLicense.getInstance().getLicenseType() == LicenseType.T)
            {
                return evali18NKey;
            }
            else if(ZROPLicense.getInstance().getLicenseType() == LicenseType.E)
            {
                return extendi18NKey;
            }
            else if(ZROPLicense.getInstance().getLicenseType() == LicenseType.F)
            {
                return freeKey;
            }
            else
            {
                return regi18NKey;
            }
        }
        
        public String getCssClassName()
        {
            return cssClassName;
        }
        
        private String evali18NKey;
        private String regi18NKey;
        private String extendi18NKey;
        private String cssClassName;
        private String freeKey;
        private String freeextKey;

    }

    /**
     * Known registration error codes. E0 is also the fallback for any code that is not listed.
     */
    public static enum ZROPLicenseErrorCode
    {
        E512(512, ZROPReason.ERRORCODE_512_REASON), E0(0, ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE);
        
        public ZROPReason getReason()
        {
            return this.reason;
        }
        
        public int getErrorCode()
        {
            return this.errorCode;
        }
        
        private ZROPLicenseErrorCode(int errorCode, ZROPReason reason)
        {
            this.reason = reason;
            this.errorCode = errorCode;
        }
        
        /* parses the error code from a registration failure message of the pattern "... ERROR CODE : <errorcode>" */
        public static ZROPLicenseErrorCode getZROPLicenseErrorCode(String errorMsg) {
            // Starts at 0, so any failed parse falls back to E0.
            int errorCode = 0;
            try {
                // Takes the text after the separator, trims it and parses it. For example, "...
                // ERROR CODE : 512" gives 512 and therefore E512. Trailing text that is not an
                // int, or a null message, throws inside the try and leaves 0.
                errorCode = Integer.parseInt(errorMsg.substring(errorMsg.indexOf(ERROR_CODE_MSG_SEP) + ERROR_CODE_MSG_SEP.length()).trim());
            }  
            catch(Exception e) {
                e.printStackTrace();
            }
            return getZROPLicenseErrorCode(errorCode);
        }
        
        /**
         * Linear search over the values. Both 0 and any unmatched code, such as 404, return E0.
         */
        public static ZROPLicenseErrorCode getZROPLicenseErrorCode(int errorCode) {
            ZROPLicenseErrorCode toReturn = E0;
            for (ZROPLicenseErrorCode errCodeObj : ZROPLicenseErrorCode.values())
            {
                if (errCodeObj.getErrorCode() == errorCode)
                {
                    toReturn = errCodeObj;
                    break;
                }
            }            
            return toReturn;
        }
        
        private ZROPReason reason;
        private int errorCode;
    }
    
    /**
     * Each reason pairs a message with a four-digit code string. Most messages are i18n keys, but
     * OTHER, ZROP_LICENSE_INSTANTIATION_FAILED and REGISTRATION_FAILED hold plain English text,
     * which callers that translate the message will pass through unchanged or fail to find.
     */
    public static enum ZROPReason
    {
        ERRORCODE_512_REASON ("zrop.register.license.js.expired.failure", "9000"),
        OTHER ("Other Reason", "9001"),
        ZROP_LICENSE_INSTANTIATION_FAILED ("CAN'T INSTANTIATE ZROPLicense Object", "9002"),
        REGISTRATION_FAILED ("Registration Failed", "9003"),
        REGISTRATION_FAILED_INVALID_LIC_FILE ("zrop.register.license.js.failure", "9004"),
        DB_LIMIT_REACHED ("zrop.license.js.db.violate", "9005"),
        ROW_LIMIT_REACHED ("zrop.license.js.row.violate.prompt", "9006"),
        INTERNAL_ERROR ("zrop.license.js.internal.error.occured", "9007"),
        DELETEDB_FAILURE ("zrop.license.downgrade.js.delete.failure", "9009"),
        TRASH_DB_FAILURE ("zrop.license.downgrade.js.trash.failure", "9008"),
        CONNECTOR_NOT_ALLOWED("zrop.license.downgrade.js.notallowedconnector", "9010"),
        EDITION_DIFFERS_AMS("zrop.license.ams.edition.differs", "9011"),
        AMS_NOT_OVER_PERPETUAL("zrop.license.js.ams.notover.perpetual", "9012"),
        ADMIN_PSWD_NOT_CHANGED("zrop.license.js.msg.changePswd", "9013"),
        INVALID_LICENSE("zrop.license.js.file.invalidfile", "9014"),
        CHILD_SERVER_NOT_ALLOWED("zrop.lic.js.redirect.to.primaryserver", "9015"),
        DB_LIMIT_VIOLATED("zrop.license.js.db.limit.reach", "9016");
        
        public String getMessage()
        {
            return this.message;
        }
        
        public String getErrCode()
        {
            return this.errCode;
        }
        
        private ZROPReason(String message, String errCode)
        {
            this.message = message;
            this.errCode = errCode;
        }
        
        private String message;
        private String errCode;
    }
    
    /**
     * Add-on metadata shaped like the category data, without a used-count index or flags.
     * Rebranding reaches the full constructor through the short one, so its description is null.
     */
    public static enum ZROPLicAddonMetaData {

        Rebranding("zrop.license.rebranding", 5);

        ZROPLicAddonMetaData(String i18nKey, int allowedCountObjectIndex) {
            this(i18nKey, allowedCountObjectIndex, null);
        }

        ZROPLicAddonMetaData(String i18nKey, int allowedCountObjectIndex, String description) {
            this.displayNameI18NKey = i18nKey;
            this.descriptionI18NKey = description;
            this.allowedCountObjectIndex = allowedCountObjectIndex;
        }

        public String getDisplayNameI18NKey() {
            return displayNameI18NKey;
        }

        public String getDescriptionI18NKey() {
            return descriptionI18NKey;
        }

        public int getAllowedCountObjectIndex() {
            return allowedCountObjectIndex;
        }

        String displayNameI18NKey;
        String descriptionI18NKey;
        int allowedCountObjectIndex;
    }
  
}
