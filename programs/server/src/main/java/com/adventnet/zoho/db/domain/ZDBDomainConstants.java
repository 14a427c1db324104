package com.adventnet.zoho.db.domain;

public interface ZDBDomainConstants {
    public static final Long INVALID_DFS_ID = -1L;

    /** The settings of a white-label domain that its admin sets, each stored as a domain prop. */
    public static final String[] DM_PROPS = {"PRODUCT_NAME", "LINKURL", "REDIRECTURL", "SIGNUPURL", "MAIL_SUFFIX", "THEME", "FONT", // No I18N
        "LOGO", "LOGO_WHITE", "PDF_LOGO", "PWD_BY_LOGO", "FAVICON_FILE_NAME", "SHOW_PWD_BY_LOGO", "REBRAND_LOGO_PRESENT", // No I18N
        "SUPPORT_MAIL_ID", "SALES_MAIL_ID", "ADMIN_EMAILID", "AUDIT_MAIL_ID", "IMPORT_AUDIT_MAIL_ID", "INTEG_AUDIT_MAIL_ID", "NOTIFICATIONS_MAIL_ID", // No I18N
        "FORGOT_PWD_MAILID", "FORGOT_PWD_MAIL_CONTENT", "SHARETO_SUPPORT_MAILID", "CONTACT_NUMBER", // No I18N
        "WELCOME_MAIL_SUB", "WELCOME_MAIL_BODY", "WELCOME_MAIL_AU_REGION_BODY", "WELCOME_MAIL_OTHER_REGION_BODY", // No I18N
        "META_DESC", "META_KEYWORDS", "BROWSER_TXT", "HOME_BROWSER_TXT", "LOGIN_BROWSER_TXT", "EXP_BROWSER_TXT", "IS_EXP_BROWSER_TXT_ALONE", // No I18N
        "HEADER_OPTION", "HEADER_LINKS_POS", "LOGIN_OPTION", "LOGIN_PAGE", "TOP_BANNER", "REMOVE_TOOLBAR", "EMPTY_DB_MSG", "SUBSCRIPTION_PLAN_LINK", // No I18N
        "CUSTOMIZED_LOGINURL", "CUSTOMIZED_LOGOUTURL", "CUSTOMIZED_CHANGEPASSWORDURL", "CUSTOMIZED_SIGNUP", // No I18N
        "NEW_SIGNUP_ALLOWED", "ENABLE_MULTIUSER_SIGNUP", "SIGNUP_NOTIFICATION", "ENABLE_FORGOT_PWD_UI", "ENABLE_DEL_ACCOUNT", "ENABLE_DOC_LINKS", // No I18N
        "ENABLE_GOOGLE_GADGETS", "GOOGLE_DRIVE", "ENABLE_NEW_UI", "ENABLE_NEW_UI_USERS", "ENABLE_PAYMENT_DET", "ENABLE_PRICING_CURPLAN_BUTTONS", // No I18N
        "ENABLE_UPGRADE_TAB", "SHOW_DB_NAME", "USE_CUSTOMSTATIC_DOMAIN", "IS_STATICURL_REBRAND", "IS_REM_NOTE_FROM_FOOTER", "RETAIN_OLD_CHARTS", // No I18N
        "MAPCHARTS_ENABLED", "ZIA_NAME", "ZAPPS_TLD", "IS_CAPTCHA_ENABLED", "CAPTCHA_FAILURE_COUNT", "IS_ALLOWED_IPS_CONFIG", "IPS", "TRUSTEDDOMAIN_LIST", // No I18N
        "HOMEPAGE_VIEWS", "HOMEPAGE_VIEWS_CONFIG", "HOMEPAGE_VIEWS_ID", "HOMEPAGE_VIEWS_TYPE", "HOMEPAGE_VIEWS_ORDERBY", "HOMEPAGE_VIEWS_DISABLE_VALLRPT", // No I18N
        "SAML_ENABLE", "SAML_PUBLICKEY", "SAML_ALGORITHM", "IS_REBRANDED_SAML_REQ", "INTERNAL_SERVICENAME"}; // No I18N

    /** The password policy of a domain's portal. */
    public static final String[] DM_PASSWORD_POLICY_PROPS = {"MIN_PASSWORD_LENGTH", "MAX_PASSWORD_LENGTH", "MIN_NUMERIC_CHARS", "MIN_SPECIAL_CHARS", // No I18N
        "NUM_OF_PASSWORD_REMEMBER", "PASSWORD_EXPIRY_DAYS", "ENFORCED_MIXED_CASE"}; // No I18N

    /** Request flags that remove an uploaded logo of a domain. */
    public static final String[] LOGO_REMOVE_OPTS_PARAMS = {"REMOVE_PWD_BY_LOGO", "REMOVE_PDF_LOGO", "REMOVE_FAVICON_LOGO"}; // No I18N

    /**
     * The links of the header, in the order of the positions in a domain's HEADER_LINKS_POS
     * ("1$0$1…": 1 shows the link); each gives the domain map its flag &lt;name&gt;_COM.
     */
    public static final String[] HEADER_LINKS_ARR = {"HEADER_LINKS_HME", "HEADER_LINKS_WHTNEW", "HEADER_LINKS_SUBS", "HEADER_LINKS_HELP", // No I18N
        "HEADER_LINKS_THEME", "HEADER_LINKS_ZAPPS", "HEADER_LINKS_FBACK", "HEADER_LINKS_SINOUT", "HEADER_LINKS_ZROP_NOTIF"}; // No I18N

    /** The header links of a domain that has not chosen them: all shown. */
    public static final int[] DEFAULT_ZR_HEADER_LINKS = {1, 1, 1, 1, 1, 1, 1, 1, 1};

    /** Languages of the sign-up page: {label, code}. */
    public static final String[][] SIGNUP_SUPPORT_LANGS = {{"English", "en"}, {"Deutsch", "de"}, {"Espa\u00f1ol", "es"}, {"Fran\u00e7ais", "fr"}, // No I18N
        {"Italiano", "it"}, {"Portugu\u00eas", "pt"}, {"Nederlands", "nl"}, {"\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "ru"}, {"\u65e5\u672c\u8a9e", "ja"}, {"\u4e2d\u6587", "zh"}}; // No I18N
}
