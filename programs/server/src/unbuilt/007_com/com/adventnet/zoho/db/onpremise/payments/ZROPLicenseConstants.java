/*
 * Gathers the license constants and lookup enums used by the on-premise payments code: message
 * keys, license file locations, scheduler task names, usage limits and object indexes. Because
 * this is an interface, every field is implicitly public static final and every nested enum is
 * implicitly static, so other classes can read them directly or by implementing the interface. The
 * error-code enum turns a failure message into a reason by parsing the number after the error-code
 * separator, and each reason carries a message key and a code string. ExpiryState asks
 * ZROPLicense.getInstance() for the license type each time a key is requested, while
 * ExpiryMessageForEdition takes the license type as an argument.
 */
package com.adventnet.zoho.db.onpremise.payments;

import java.io.File;

public interface ZROPLicenseConstants
{
    String LICENSE_FILE_LICENSE_DETAILS = "LicenseDetails";
    String LICENSE_ID                   = "LicenseID";
    /**
     * The dummy ID is the string "0", not a number, so compare it with equals rather than by
     * parsing.
     */
    String DUMMY_LICENSE_ID = "0";
    String PRIMARY_CONTACT = "PrimaryContact";
    String VERSION = "BUILDNUMBER";
    String UNLIMITED="unlimited";
    String ZROP_LIC_FILE_COMPONENT = "ZROP";
    String NEVER = "never";
    String NEVER_EXPIRED="zrpt.schsettings.js.warnmail.never";
    /**
     * This is a SimpleDateFormat-style pattern: abbreviated weekday, abbreviated month, two-digit
     * day and four-digit year, separated by commas. The day and month names depend on the
     * formatter's locale.
     */
    String EXPIRY_DATE_PATTERN = "EEE, MMM dd, yyyy";
    String EVALUATION_START_TIME = "zdb.zrop.evaluation.startTime";
    String AMS_NOTIFICATION_FLAG = "zrop.ams.flag.expiry.notification";
    int EVALUATION_DAYS = 30;
    int GRACE_PERIOD = 15;
	int PERSONAL_DAYS = 365;
    String NOT_SUPPORTED = "Not Supported";
    /**
     * These paths are built once, when the interface is first initialized, so later changes to the
     * server.dir property are not seen. If the property is unset, string concatenation puts the
     * text null at the front of each path.
     */
    String REGISTERED_LICENSE_FILE_PATH = System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "RegisteredLicense.xml";
    String FREE_LICENSE_FILE_PATH = System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "Free.xml";
    String FREE_PERSONAL_LICENSE_FILE_PATH = System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "Personal.xml";
    String TEMP_LICENSE_FILE_PATH = System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "temp.xml";
    /**
     * This properties file sits in the same lib directory as the license XML files above.
     */
    String OLD_LICENSE_PROPERTIES = System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "oldlicinfo.properties";
    String TRACK_LICENSE_CHANGE_PROPERTIES = System.getProperty("server.dir") + File.separatorChar + "lib" + File.separatorChar + "editionChange.properties";
    String ZROP_AMS_COMPONENT = "AMS";
    String EXPIRED = "zr.share.js.privatelink_expired";
    String EXTENDED_TRIAL_LICENSE = "Extended";
    /**
     * This holds the same value as LICENSE_FILE_LICENSE_DETAILS, so either name finds the same
     * component.
     */
    String LICENSE_COMPONENT                    = "LicenseDetails";

    String LICENSE_MODULE_PROPERTY              = "licenseusertype";
    /**
     * 1000000 stands for unlimited. UNLIMITED_USERS holds the same value as a long and
     * UNLIMITED_USR_COUNT as an int, so any check against one matches the others numerically.
     */
    int UNLIMITED_QT = 1000000;
    /**
     * getZROPLicenseErrorCode(String) searches a message for this exact text, including its
     * spaces, and reads the number that follows it.
     */
    String ERROR_CODE_MSG_SEP = "ERROR CODE : ";
    String PUBLISHUSER_CATEGORY = "PublishUser";
    /**
     * Each state holds a header name, a message key, a popover flag and separate URLs for admins
     * and non-admins. Stable has empty strings for all of these and no popover.
     */
    public enum LicenseState {
        Stable("stable","",false,"",""),//NO I18N
        Violated("LicenseViolated","zrop.register.license.js.admin.licenseviolated",true,"/ZROPSettingsNew.cc#licencetab","/ZROPLicenseViolation.cc"),//NO I18N
        Expired("LicenseExpired","zrop.register.license.js.license.expired",false,"/ZROPSettingsNew.cc#licencetab","/ZROPLicenseViolation.cc");//NO I18N

        private String i18nMsg;
        private String headerName;
        private boolean showPopOver;
        private String adminUrl;
        private String nonadminUrl;
        /**
         * The header name comes first and the message key second, which is the reverse of the
         * field order, so new constants must follow the parameter order.
         */
        LicenseState(String headerName,String i18nMsg, boolean showPopOver,String adminUrl,String nonadminUrl){
            this.i18nMsg = i18nMsg;
            this.headerName = headerName;
            this.showPopOver = showPopOver;
            this.adminUrl = adminUrl;
            this.nonadminUrl = nonadminUrl;
        }

        public String getMsgI18NKey() {
            return i18nMsg;
        }
        /**
         * This returns the header name, not the message key. For Violated and Expired it equals
         * LICVIOLATED and LICEXPIRED, and for Stable it equals STABLE, so code can compare it with
         * those constants.
         */
        public String getState(){
            return headerName;
        }

        public boolean showPopOver() {
            return showPopOver;
        }

        public String getAdminUrl() {
            return adminUrl;
        }

        public String getNonadminUrl() {
            return nonadminUrl;
        }

    }
    /**
     * These constants carry no data and only name a value type. They are separate from the
     * java.lang classes of the same names.
     */
    public enum DataType {
    	Long,
		Integer,
		String,
		Boolean
    }
	/**
	 * Each constant carries one message key. ExpiryState and ExpiryMessageForEdition branch on
	 * these constants to choose their text.
	 */
	public enum LicenseType {
		T("zrpt.license.js.trial"),
		F("zrpt.pricing.plan.free"),
		R("zrop.license.registered"),
		E("zrop.license.extended");
		
		private String i18NKey;
		
		LicenseType(String i18NKey){
			this.i18NKey = i18NKey;
		}
		
		public String getI18nKey() {
			return i18NKey;
		}
	}
	
	/**
	 * Each edition carries a display message key, and the same keys also appear as the
	 * *_EDITION_DISPLAY strings below.
	 */
	public enum Edition {
		Personal("zrop.edition.personal"),
		Professional("zrpt.pricing.plan.professional"),
		Standard("zrpt.pricing.js.plan.standard"),
		Enterprise("zrpt.pricing.plan.enterprise");
		
		private String i18NKey;
		
		Edition(String i18NKey){
			this.i18NKey = i18NKey;
		}
		
		public String getI18nKey() {
			return i18NKey;
		}

	}
    /**
     * These strings repeat the keys held by LicenseType and Edition, so a key changed in one place
     * must also be changed in the other.
     */
    String TRIAL = "zrpt.license.js.trial";
    String FREE = "zrpt.pricing.plan.free";
    String REGISTERED                           = "zrop.license.registered";
    String EXTENDED = "zrop.license.extended";
    String PERSONAL_EDITION_DISPLAY             = "zrop.edition.personal";
    String PROFESSIONAL_EDITION_DISPLAY         = "zrpt.pricing.plan.professional";
    String STANDARD_EDITION_DISPLAY             = "zrpt.pricing.js.plan.standard";
    String ENTERPRISE_EDITION_DISPLAY           = "zrpt.pricing.plan.enterprise";
	long UNLIMITED_USERS    = 1000000l;
    String UNLIMITED_STRING = "zrop.license.unlimited";
    String AWS_PAYASYOUGOEMAILID = "admin@vendor.example";
    String MEPRIME_COMPONENT = "MEPrime";
    String PUBLISH_USER = "UP_DASHBOARD_VIEWERS";
    /**
     * These are positions, not counts. ZROPLicCategMetaData stores them as used-count indexes for
     * Table, TabularViews, AnalysisViews, Pivot, Summary, Dashboards and ScheduleImports.
     */
    int TABLE_IDX = 7;
    int TABULARVIEW_IDX = 8;
    int ANALYSISVIEW_IDX = 9;
    int PIVOT_IDX = 10;
    int SUMMARYVIEW_IDX = 11;
    int DASHBOARDS_IDX = 12;
    int SCHEDULEIMPORTS_IDX = 13;
    /**
     * AppServer uses MULTI_APP and MULTI_APP_USED as its allowed and used indexes, and Cstore uses
     * MULTI_CSTORE and MULTI_CSTORE_USED.
     */
    int MULTI_APP = 91;
    int MULTI_APP_USED = 92;
    int MULTI_CSTORE = 93;
    int MULTI_CSTORE_USED = 94;
    int PLAN_ID = 0;
    int SUBSCRIPTION = 15;
    int LAST_MOD_TIME = 22;
    int SHOWMGEQTPAGE = 20;
    int BILLING_DATE = 14;
    int REPORTSCOUNT = 28;
    int API_FREQ_LIMIT = 25;
    int PROFILEID = 99;
    String ZROP_LIC_EXPIRY_TASK_NAME                                            = "ZROP_LIC_EXPIRY_TASK_NAME";
    /**
     * Task classes are named here as plain strings, so the compiler does not check them. Renaming
     * or moving a task class means updating its string by hand.
     */
    String ZROP_LIC_EXPIRY_TASK_CLASS           = "com.adventnet.zoho.db.onpremise.payments.ZROPLicenseExpirySchedulerTask";
    String ZROP_LIC_AMSNOTIFICATION_TASK_NAME = "ZROP_LIC_AMSEXPIRY_TASK_NAME";
	String ZROP_LIC_AMSNOTIFICATION_TASK_CLASS  = "com.adventnet.zoho.db.onpremise.payments.ZROPAMSLicExpiryNotificationTask";
	String ZROP_LIC_AMSNOTIFICATION_REP  = "00,10_WEEKLY_2";
    String TWELVE_FIVE_AM = "00,05_daily";

	String ZROP_LIC_MULTILANGUAGE_SUPPORT       = "zrop.license.multilanguagesupported";
	String IS_MULTI_LANG                        = "IS_MULTI_LANG";

    String IS_SDP = "IS_SDP";
    String UP_ROUSER = "UP_READONLYUSER_COUNT";
    String UP_EMAILSCHCOUNT = "UP_EMAILSCHCOUNT";
	String ZROP_LIC_SDP_SUPPORT         = "zrop.license.sdpsupported";
    int ZROP_SCH_IMP_USG = 4;
    String IS_PLUGIN = "IS_PLUGIN";
    String ALLOWED_CONNECTORS = "ALLOWED_CONNECTORS";
    String ZROP_CV_CLEANUP_TASK_NAME = "ZROP_CV_CLEANUP_TASK_NAME";
    String ZROP_CV_CLEANUP_TASK_CLASS = "com.adventnet.zoho.db.onpremise.payments.ZROPCVCleanupSchedulerTask";
    /**
     * An explicit public static final changes nothing here, since every interface field already
     * has these modifiers.
     */
    public final static int UNLIMITED_USR_COUNT = 1000000;
    
    String APP_SERVER = "UP_ADD_APPSERVER_COUNT";
    String HA = "IS_HA";
    /**
     * Each constant pairs a numeric code with a ZROPReason. E0 is also the fallback for any code
     * that matches no other constant.
     */
    public enum ZROPLicenseErrorCode {
    	E512(512, ZROPReason.ERRORCODE_512_REASON),
    	E0(0, ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE);


    	private ZROPReason reason;
    	private int errorCode;
    	
    	public ZROPReason getReason() {
			return reason;
		}

		public int getErrorCode() {
			return errorCode;
		}

    	
    	private ZROPLicenseErrorCode(int errorCode, ZROPReason reason) {
    		this.reason = reason;
    		this.errorCode = errorCode;
    	}
    	/**
    	 * Takes the text after the separator, trims it and parses it. For example, "Renewal failed
    	 * ERROR CODE : 512" yields "512", then 512, then E512.
    	 */
    	public static ZROPLicenseErrorCode getZROPLicenseErrorCode(String errorMsg) {
    		int errorCode = 0;
    		try {
    			// indexOf finds the first separator, and substring runs to the end of the message.
    			// Any non-digit text after the code makes parseInt throw.
    			String errCodeString = errorMsg.substring(errorMsg.indexOf(ERROR_CODE_MSG_SEP) + ERROR_CODE_MSG_SEP.length()).trim();
    			errorCode = Integer.parseInt(errCodeString);
    		}catch(Exception e) {
    			// Any failure, including a null message or text that cannot be parsed, is caught
    			// here. errorCode then stays 0 and the lookup below returns E0.
    			e.printStackTrace();
    		}
    		return getZROPLicenseErrorCode(errorCode);
    	}
    	/**
    	 * Scans values() in declaration order and stops at the first matching code. With 512 the
    	 * result is E512; with 404 nothing matches, so the preset E0 is returned. The method never
    	 * returns null.
    	 */
    	public static ZROPLicenseErrorCode getZROPLicenseErrorCode(int errorCode) {
    		ZROPLicenseErrorCode toReturn = ZROPLicenseErrorCode.E0;
    		for(ZROPLicenseErrorCode errCodeObj : values()) {
    			if(errCodeObj.getErrorCode() == errorCode) {
    				toReturn = errCodeObj;
    				break;
    			}
    		}
    		return toReturn;
    	}
    }
  
    /**
     * Each reason holds a message and a code string. Callers should look up reasons by getErrCode
     * and not by ordinal, because the declaration order does not follow the codes.
     */
    public enum ZROPReason {
    	 ERRORCODE_512_REASON("zrop.register.license.js.expired.failure","9000"),
         OTHER("Other Reason","9001"),
         ZROP_LICENSE_INSTANTIATION_FAILED("CAN'T INSTANTIATE ZROPLicense Object","9002"),
         REGISTRATION_FAILED("Registration Failed","9003"),
         REGISTRATION_FAILED_INVALID_LIC_FILE("zrop.register.license.js.failure","9004"),
         DB_LIMIT_REACHED("zrop.license.js.db.violate","9005"),
         ROW_LIMIT_REACHED("zrop.license.js.row.violate.prompt","9006"),
         INTERNAL_ERROR("zrop.license.js.internal.error.occured","9007"),
         DELETEDB_FAILURE("zrop.license.downgrade.js.delete.failure","9009"),
         TRASH_DB_FAILURE("zrop.license.downgrade.js.trash.failure","9008"),
         CONNECTOR_NOT_ALLOWED("zrop.license.downgrade.js.notallowedconnector","9010"),
         EDITION_DIFFERS_AMS("zrop.license.ams.edition.differs","9011"),
         AMS_NOT_OVER_PERPETUAL("zrop.license.js.ams.notover.perpetual","9012"),
         ADMIN_PSWD_NOT_CHANGED("zrop.license.js.msg.changePswd","9013"),
         INVALID_LICENSE("zrop.license.js.file.invalidfile","9014"),
		 CHILD_SERVER_NOT_ALLOWED("zrop.lic.js.redirect.to.primaryserver","9015"),
         DB_LIMIT_VIOLATED("zrop.license.js.db.limit.reach","9016");

        /**
         * Most messages are i18n keys, but OTHER, ZROP_LICENSE_INSTANTIATION_FAILED and
         * REGISTRATION_FAILED hold plain English text.
         */
        private ZROPReason(String message,String errcode)
        {
            this.message = message;
            this.errCode = errcode;
        }

        private String message;
        private String errCode;
        
        public String getMessage()
        {
            return this.message;
        }

        public String getErrCode()
        {
            return this.errCode;
        }
    }

    /**
     * CLEAR is the empty string. ExpiryState.Clear uses it for every key and for the CSS class.
     */
    public final static String  CLEAR                           = "";
    
    //License Approaching Message
    String EVALMSG = "zrop.license.evalmsg";
    String REGMSG = "zrop.license.regmsg";
    String EXTENDMSG = "zrop.license.extmsg";
    String EVALCRITMSG = "zrop.license.js.evalcritmsg";
    String REGCRITMSG = "zrop.license.js.regcritmsg";
    String EXTENDCRITMSG = "zrop.license.js.extcritmsg";
    String EVALMSGTODAY = "zrop.license.evalmsgtoday";
    String REGMSGTODAY = "zrop.license.regmsgtoday";
    String EXTENDMSGTODAY = "zrop.license.extmsgtoday";
    String EVALCRITMSGTODAY = "zrop.license.js.evalcritmsgtoday";
    String REGCRITMSGTODAY = "zrop.license.js.regcritmsgtoday";
    String EXTENDCRITMSGTODAY = "zrop.license.js.extcritmsgtoday";
    String EXPIRYMSG = "zrop.register.license.js.license.expired";// No I18N
    String LICVIOLMSG = "zrop.register.license.js.admin.licenseviolated";// No I18N
    
    String FREEMSG = "zrop.license.free.evalmsg";
    String FREEEXTMSG = "zrop.license.free.extmsg";
    String FREE_CRITICAL_MSG = "zrop.license.free.js.criticalmsg";
    String FREE_CRITICAL_EXTENDED_MSG =  "zrop.license.free.js.criticalextmsg";
    String FREE_VERY_CRITICAL_MSG =  "zrop.license.free.js.verycriticalmsg";
    String FREE_VERY_CRITICAL_EXTENDED_MSG =  "zrop.license.free.verycritical.js.extmsg";
    
    //Popup Action buttons
    String BUTTON_PROFESSIONAL = "zrop.license.downgrade";
    String BUTTON_PERSONAL = "zrop.license.continuepersonal";
    
    /**
     * FREE_EXPIRED and FREE_EXT_EXPIRED hold the same key, as do FREE_NOTE and FREE_EXT_NOTE
     * below.
     */
    String EVAL_EXPIRED = "zrop.license.eval.expired";
    String EXT_EXPIRED = "zrop.license.extd.eval.expired";
    String REG_EXPIRED = "zrop.license.default.expired";//No i18N
    String FREE_EXPIRED = "zrop.license.personal.expired";
    String FREE_EXT_EXPIRED = "zrop.license.personal.expired";
    
    String EVAL_NOTE = "zrop.license.eval.note";//NO I18N
    String EXT_NOTE = "zrop.license.evalext.note";//NO I18N
    String REG_NOTE = "zrop.license.reg.note";//NO I18N
    String FREE_NOTE = "zrop.license.free.note";
    String FREE_EXT_NOTE = "zrop.license.free.note";
    String LICENSE_EXPIRED = "zrop.license.default.expired";
    String LICENSE_NOTE = "zrop.license.default.note";
    
    String AMSCRITICALMSG = "zrop.license.js.amscritical.note";
    String AMSVERYCRITICALMSG = "zrop.license.js.amsverycritical.note";
    
    /**
     * Each state holds five message keys, one for each kind of license, plus a CSS class name for
     * the banner.
     */
    public static enum ExpiryState {
        Clear(CLEAR,CLEAR,CLEAR,CLEAR,CLEAR,CLEAR),
        /**
         * Reminder and Warning use identical message keys and differ only in their CSS class.
         */
        Reminder(EVALMSG,REGMSG,EXTENDMSG,FREEMSG,FREEEXTMSG,"zrop-reminder"),//NO I18N
        Warning(EVALMSG,REGMSG,EXTENDMSG,FREEMSG,FREEEXTMSG,"zrop-warning"),//NO I18N
        Critical(EVALCRITMSG,REGCRITMSG,EXTENDCRITMSG,FREE_CRITICAL_MSG,FREE_CRITICAL_EXTENDED_MSG,"zrop-critical"),//NO I18N
        VeryCritical(EVALCRITMSGTODAY,REGCRITMSGTODAY,EXTENDCRITMSGTODAY,FREE_VERY_CRITICAL_MSG,FREE_VERY_CRITICAL_EXTENDED_MSG,"zrop-critical"),//No I18N
        /**
         * Both AMS states pass the same key in all five positions, so getMsgI18NKey returns that
         * key whatever the license type.
         */
        AMSCritical(AMSCRITICALMSG,AMSCRITICALMSG,AMSCRITICALMSG,AMSCRITICALMSG,AMSCRITICALMSG,"zrop-critical"),//No I18n
        AMSVeryCritical(AMSVERYCRITICALMSG,AMSVERYCRITICALMSG,AMSVERYCRITICALMSG,AMSVERYCRITICALMSG,AMSVERYCRITICALMSG,"zrop-critical");//NO I18N

        private String evali18NKey;
        private String regi18NKey;
        private String extendi18NKey;
        private String cssClassName;
        private String freeKey;
        private String freeextKey;
        /**
         * The free key comes before the free-extended key, and the CSS class is the last argument,
         * even though it is the fourth field assigned.
         */
        private ExpiryState(String evalKey,String regKey, String extendKey, String freeKey, String freeextKey,String cssclassName){
        	this.evali18NKey = evalKey;
        	this.regi18NKey = regKey;
        	this.extendi18NKey = extendKey;
        	this.cssClassName = cssclassName;
        	this.freeextKey = freeextKey;
        	this.freeKey = freeKey;
        }
		/**
		 * Fetches the license type from ZROPLicense.getInstance() at each check, which happens up
		 * to three times per call. For example, a type of E skips the first check and returns the
		 * extended key.
		 */
		public String getMsgI18NKey()
        {
        	if (ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.T) {
    			return evali18NKey;
			}  
			if (ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.E) {
				return extendi18NKey;
			}
			if (ZROPLicense.getInstance().getLicenseType() == ZROPLicenseConstants.LicenseType.F) {
				return freeKey;
			}
				// Every type other than T, E and F ends here, including R and a null type, and
				// gets the registered key.
				return regi18NKey;
        }
		public String getCssClassName(){
			return cssClassName;
		}
    }

	String LICVIOLATED = "LicenseViolated";
	String LICEXPIRED = "LicenseExpired";
	/**
	 * Each edition maps a license type to an expiry message and a note, and also holds a button
	 * label and whether a caution prompt is shown.
	 */
	enum ExpiryMessageForEdition {
		Professional(true, BUTTON_PROFESSIONAL, EVAL_EXPIRED, REG_EXPIRED, EXT_EXPIRED,EVAL_NOTE,EXT_NOTE,REG_NOTE),
		Standard(true, BUTTON_PROFESSIONAL, EVAL_EXPIRED, REG_EXPIRED, EXT_EXPIRED,EVAL_NOTE,EXT_NOTE,REG_NOTE),
		/**
		 * Personal shows no caution prompt, and its registered message and note are empty, so
		 * getMsgI18NKey(R) and getNote(R) return "" for it.
		 */
		Personal(false, BUTTON_PERSONAL, FREE_EXPIRED, "", FREE_EXT_EXPIRED,FREE_NOTE,FREE_EXT_NOTE,""),
		/**
		 * Default has a message and a note only for T and F. For R and E it returns empty strings.
		 */
		Default(true, BUTTON_PROFESSIONAL, LICENSE_EXPIRED, "", "",LICENSE_NOTE,"",""),
		Enterprise(true, BUTTON_PROFESSIONAL, EVAL_EXPIRED, REG_EXPIRED, EXT_EXPIRED,EVAL_NOTE,EXT_NOTE,REG_NOTE);

		private String evalExpiredNote;
		private String regExpiredNote;
		private String extExpiredNote;
		private String buttonDescription;
		private boolean showCautionPrompt;
		private String evalExpiredMsg;
		private String regExpiredMsg;
		private String extendedExpiredMsg;
		
		/**
		 * The notes are passed in eval, extended, registered order, while the messages are passed
		 * in eval, registered, extended order. Keep both orders when adding editions.
		 */
		ExpiryMessageForEdition(boolean showCautionPrompt, String buttonDescription, String evalExpiryMsg, String regExpiryMsg, String extendedExpiryMsg,String evalNote,String extNote,String regNote) {
			this.showCautionPrompt = showCautionPrompt;
			this.buttonDescription = buttonDescription;
			this.evalExpiredMsg = evalExpiryMsg;
			this.regExpiredMsg = regExpiryMsg;
			this.extendedExpiredMsg = extendedExpiryMsg;
			this.evalExpiredNote = evalNote;
			this.regExpiredNote = regNote;
			this.extExpiredNote = extNote;
		}

		public String getButtonDescription() {
			return buttonDescription;
		}

		public boolean showCautionPrompt() {
			return showCautionPrompt;
		}

		/**
		 * This always returns the eval or free message key, whatever the license type.
		 */
		public String getDefaultMsgKey() {
			return evalExpiredMsg;
		}
		
		/**
		 * T and F share the eval message, R gets the registered message and E the extended one. A
		 * null type falls through to "".
		 */
		public String getMsgI18NKey(LicenseType licenseType) {
			String toReturn = "";
			if(licenseType == LicenseType.T || licenseType == LicenseType.F) {
				toReturn = evalExpiredMsg;
			}else if(licenseType == LicenseType.R) {
				toReturn = regExpiredMsg;
			}else if(licenseType == LicenseType.E) {
				toReturn = extendedExpiredMsg;
			}
			return toReturn;
		}

		/**
		 * The note follows the same mapping as getMsgI18NKey: T and F give the eval note, R the
		 * registered note, E the extended note, and any other value "".
		 */
		public String getNote(LicenseType licenseType) {
			String toReturn = "";
			if(licenseType == LicenseType.T || licenseType == LicenseType.F) {
				toReturn = evalExpiredNote;
			}else if(licenseType == LicenseType.R) {
				toReturn = regExpiredNote;
			}else if(licenseType == LicenseType.E) {
				toReturn = extExpiredNote;
			}
			return toReturn;
		}
		public String getDefaultNote() {
			return evalExpiredNote;
		}
		
		
	}

	/**
	 * Each add-on holds a display key and the index of its allowed count. Rebranding uses index
	 * 107 and has no description key.
	 */
	public enum ZROPLicAddonMetaData {
		Rebranding("zrop.license.rebranding", 107);

		String displayNameI18NKey;
		String descriptionI18NKey;
		int allowedCountObjectIndex;

		ZROPLicAddonMetaData(String i18nKey, int allowedCountObjectIndex) {
			// This two-argument constructor passes a null description to the full constructor, so
			// getDescriptionI18NKey returns null for such constants.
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
	}

	/**
	 * Each category maps a display key to the indexes of its allowed and used counts, plus three
	 * flags: enabled, checked for violation and enabled for users.
	 */
	public enum ZROPLicCategMetaData {
		Users("zrpt.pricing.currentplan.users", 103, 2, true, true, true),
		DataBases("zrpt.pricing.currentplan.js.database", 101, 3, false, true, true),
		Rows("zrpt.common.rowcount.js.rows", 102, 0, false, true, true),
		QueryTables("zrpt.pricing.currentplan.qry_tbl", 104, 1, false, true, true),
		/**
		 * An allowed index of -1 means the category has no allowed-count slot. In every such case
		 * the violation flag is false.
		 */
		Reports("zrpt.common.export.js.reports", -1, 6, false, false, true),
		MailSchedule("zrpt.pricing.js.currentplan.sch_emails", 110, 5, false, true, true),
		Table("zrpt.home.import.step1.table", -1, TABLE_IDX, false, false, true),
		TabularViews("zrpt.newrpt.js.tabularview", -1, TABULARVIEW_IDX, false, false, false),
		AnalysisViews("zrop.license.analysisview", -1, ANALYSISVIEW_IDX, false, false, false),
		Pivot("zrop.license.pivot", -1, PIVOT_IDX, false, false, false),
		Summary("zrpt.newrpt.js.summaryview", -1, SUMMARYVIEW_IDX, false, false, false),
		Dashboards("zrpt.metadata.constant.js.dashboards", -1, DASHBOARDS_IDX, false, false, false),
		ScheduleImports("zrpt.pricing.currentplan.js.sch_import", 105, SCHEDULEIMPORTS_IDX, false, false, true),
		AppServer("zrop.settings.tab.js.appserver", MULTI_APP, MULTI_APP_USED, true, true, true),
		Cstore("CStore", MULTI_CSTORE, MULTI_CSTORE_USED, true, true, true);

		String displayNameI18NKey;
		String descriptionI18NKey;
		int allowedCountObjectIndex;
		boolean isEnabled;
		boolean isEnableForUser;
		boolean toCheckForViolation;
		int usedCountObjectIndex;

		public boolean isEnableForUser() {
			return isEnableForUser;
		}

		public int getAllowedCountObjectIndex() {
			return allowedCountObjectIndex;
		}

		public int getUsedCountObjectIndex() {
			return usedCountObjectIndex;
		}

		/**
		 * The argument order is enabled, violation check, then enabled-for-user. This differs from
		 * the order in which the fields are declared, so new constants must follow this signature.
		 */
		ZROPLicCategMetaData(String i18nKey, int allowedCountObjectIndex, int usedCountObjectIndex, boolean isEnabled, boolean toCheckForViolation, boolean isEnabledForUser) {
			this(i18nKey, allowedCountObjectIndex, usedCountObjectIndex, isEnabled, toCheckForViolation, isEnabledForUser, (String) null);
		}

		ZROPLicCategMetaData(String i18nKey, int allowedCountObjectIndex, int usedCountObjectIndex, boolean isEnabled, boolean toCheckForViolation, boolean isEnabledForUser, String description) {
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

		public String getDescriptionI18NKey() {
			return descriptionI18NKey;
		}

		public boolean isEnabled() {
			return isEnabled;
		}

		/**
		 * This returns the flag passed as the fifth constructor argument. It is true for Users,
		 * DataBases, Rows, QueryTables, MailSchedule, AppServer and Cstore.
		 */
		public boolean canCheckForViolation() {
			return toCheckForViolation;
		}
	}

	/**
	 * STABLE holds the same text as LicenseState.Stable.getState(), so it can be compared with
	 * that header name.
	 */
	public static final String STABLE = "stable";
	/**
	 * CONN_SERVICES and CUSTOMCONN_SERVICES are two distinct int values, 0 and 1, that code can
	 * use to tell the two cases apart.
	 */
	int CONN_SERVICES = 0;
	int CUSTOMCONN_SERVICES = 1;
}
