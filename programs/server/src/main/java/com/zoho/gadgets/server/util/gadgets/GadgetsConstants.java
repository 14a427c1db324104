/*
 * Holds the shared constant values of the server: HTTP method names and status codes, JSON and
 * request keys, response status words, error message texts, content types, scheduler names and
 * external authorization endpoints. The class has no methods or state, and callers such as
 * GadgetsUtil read these fields. For example, makeHTTPRequest(JSONObject) looks up its inputs by
 * the HTTP_MODE, URL, BODY, QUERY_PARAMS and HEADERS keys, and createErrorMessage builds its reply
 * from STATUS, ERROR and MESSAGE. Every field is a static final String, int or long with a
 * constant initializer, so Java inlines the value into each compiled caller, and changing one here
 * needs those callers recompiled too.
 */
package com.zoho.gadgets.server.util.gadgets;

public class GadgetsConstants 
{
    //Http methods
    
    public static final String HTTP_GET = "GET";
	/**
	 * Method names are upper case; GadgetsUtil hands its httpMode string on to HttpRequestUtil
	 * unchanged, with no mapping or case folding, so the spelling here is exactly what reaches it.
	 */
	public static final String HTTP_POST = "POST";
	public static final String HTTP_PUT = "PUT";
	public static final String HTTP_PATCH = "PATCH";
	public static final String HTTP_DELETE = "DELETE";
	public static final String HTTP_HEAD = "HEAD";
	
	//Scheduler keys
	public static final String THREADPOOLNAME = "com.zoho.gadgets.server.scheduler.default";
    /**
     * Dotted names used as identifiers for the thread pool and the schedulers; they are plain
     * strings, so nothing here ties them to a class of that name.
     */
    public static final String REPEATIONNAME = "com.zoho.gadgets.scheduler.oneTimeScheduler";
    public static final String GAPPSUSERDETAILSONETIMESCHEDULER = "com.zoho.gadgets.server.scheduler.GappsUserDetailsOneTimeScheduler";
    public static final String GAPPSUSERDETAILSDAILYSCHEDULER = "com.zoho.gadgets.server.scheduler.GappsUserDetailsDailyScheduler";
    public static final String GAPPSUSERDETAILSWEEKLYSCHEDULER  = "com.zoho.gadgets.server.scheduler.GappsUserDetailsWeeklyScheduler";
	/**
	 * Frequency words are lower case, unlike the upper-case state words ACTIVE and INACTIVE
	 * further down; a comparison against them with equals is case-sensitive.
	 */
	public static final String SCHEDULARDAILY = "daily";
	public static final String SCHEDULARWEEKLY = "weekly";
	public static final String SCHEDULARMONTHLY = "monthly";
	
	public static final String ZOHOACCOUNTS = "ZohoAccounts";
	public static final String SCHEMANAME = "ZohoConnects";
	public static final String DOMAINNAME = "domainName";
	public static final String ZSERVICE = "zservice";
	public static final String EMAIL = "email";
	public static final String USERZUID = "userZuid";
	public static final String ADMINEMAIL = "adminEmail";
	public static final String USERCOUNT = "userCount";
	public static final String LASTLOGINTIME = "latestTime";
	public static final String STATE = "state";
	public static final String LASTSTATE = "lastState";
	public static final String CURRENTSTATE = "currentState";
	public static final String INSTALLATIONTIME = "installationTime";
	public static final String LOGINSOURCE = "loginSource";
	public static final String FS_USER = "fsUser";
	/**
	 * The two values that go with the FS_USER key just above.
	 */
	public static final String FS_USER_NEW = "new";
	public static final String FS_USER_ASSOCIATE = "associate";
	public static final String STATETIME = "stateTime";
	public static final String STATETIMESTRING = "stateTimeString";
	public static final String EMPTY = "";
	public static final long ZEROLONG = 0l;
	public static final long EPOCHLONG = 27023400000l;
	public static final String TIMEDIFFERENCE = "timeDifference";
	public static final String CHANGETYPE = "changeType";
	public static final String ISADMIN = "isAdmin";
	
	public static final String ACTIVE = "ACTIVE";
	public static final String INACTIVE = "INACTIVE";
	public static final String ALL = "ALL";
	public static final String IGNORE = "IGNORE";
	public static final String COUNT = "count";
	public static final String ISUNINSTALLED = "isUninstalled";
	public static final String ISINSTALLED = "isInstalled";
	/**
	 * Two distinct keys for the token: camelCase here and snake_case on the next line, as with
	 * EXPIRES_IN; a JSON lookup with one spelling does not find a value stored under the other.
	 */
	public static final String ACCESSTOKEN = "accessToken";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String ACCESSTOKENTIME = "accessTokenTime";	

	//Response attributes

	public static final String STATUS = "status";
	/**
	 * STATUS pairs with SUCCESS or ERROR, and MESSAGE carries the text: createErrorMessage with x
	 * yields {status: error, message: x}, and createSuccessMessage gives the same shape with
	 * success.
	 */
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String MESSAGE = "message";
	public static final String G_CODE = "gCode";
	public static final String TRACE_ID = "traceId";
	public static final String ISAUTHENTICATED = "isAuthenticated";
	public static final String ISUSERAUTHENTICATED = "isUserAuthenticated";
	public static final String ISSERVICEAUTHENTICATED = "isServiceAuthenticated";

	public static final String REPORTSAPIKEY = "YOUR_REPORTS_API_KEY"; 

	public static final String FROMDATE = "fromDate";
	public static final String GAPPSUSERDETAILS = "gappsUserDetails";

	public static final String APPNAME = "appName";

	/**
	 * Default key for the one-argument encrypt and decrypt in GadgetsUtil, and also the service
	 * value passed to encryptWithCommonKey when the key is writer_short; a new value here makes
	 * the one-argument decrypt pass a different key name than the one used for data encrypted
	 * before.
	 */
	public static final String GADGETSZSERVICE = "ZohoGadgets";

	public static final String SELECT = "select";
	public static final String TABLENAME = "tableName";
	public static final String CONDITION = "condition";
	public static final String FIELD = "field";
	public static final String AND = "and";
	public static final String OFFSET = "offset";
	public static final String LIMIT = "limit";
	public static final String OR = "or";
	public static final String COMPARATOR = "comparator";
	public static final String LIKE = "like";
	public static final String NEXTCLAUSEOPERATION = "nextClauseOperation";
	/**
	 * Each comparator word is declared next to its symbol: equals with =, lesser with <, greater
	 * with >; like has no symbol constant.
	 */
	public static final String EQUALS = "equals";
	public static final String EQUALS_SYMBOL = "=";
	public static final String LESSER = "lesser";
	public static final String LESSER_SYMBOL = "<";
	public static final String GREATER = "greater";
	public static final String GREATER_SYMBOL = ">";
	public static final String IS_GROUPED = "isGrouped";
	
	//API Specific
	
        public static final String X_ZOHO_SERVICE = "X-ZOHO-SERVICE";
        
        /**
         * Value that goes with the X_ZOHO_SERVICE header name declared just above.
         */
        public static final String X_ZOHO_SERVICE_CRMVALUE = "gadgets";
        public static final String CODE = "code";
        public static final String REQUESTURI = "request_uri";
        public static final String RESPONSETYPE = "response_type";
	public static final String RESPONSE = "response";
	
	// HTTP codes
	public static final int HTTP_BAD_REQUEST_CODE = 400;
	/**
	 * Each reason phrase sits below its numeric code; 201, 204, 301, 302, 413 and 504 have a code
	 * only.
	 */
	public static final String HTTP_BAD_REQUEST = "Bad Request";
	
	public static final int HTTP_UNAUTHORIZED_CODE = 401;
	public static final String HTTP_UNAUTHORIZED = "Unauthorized";
	
	public static final int HTTP_FORBIDDEN_CODE = 403;
	public static final String HTTP_FORBIDDEN = "Forbidden";
	
	public static final int HTTP_NOT_FOUND_CODE = 404;
	public static final String HTTP_NOT_FOUND = "Not Found";
	
	public static final int HTTP_METHOD_NOT_ALLOWED_CODE = 405;
	public static final String HTTP_METHOD_NOT_ALLOWED = "Method Not Allowed";
	
	public static final int HTTP_REQUEST_ENTITY_TOO_LARGE_CODE = 413;
	
	public static final int HTTP_INTERNAL_SERVER_ERROR_CODE = 500;
	public static final String HTTP_INTERNAL_SERVER_ERROR = "Internal Server Error";
	
	public static final int HTTP_BAD_GATEWAY_CODE = 502;
	public static final int HTTP_BAD_GATEWAY_TIMEOUT_CODE = 504;
	public static final String HTTP_BAD_GATEWAY = "Bad Gateway";
	
	public static final int HTTP_OK_CODE = 200;
	public static final String HTTP_OK = "Ok";
	
	public static final int HTTP_CREATED_CODE = 201;

	public static final int HTTP_DELETED_CODE = 204;
	
	public static final int HTTP_PARTIAL_CONTENT_CODE = 206;
	public static final String HTTP_PARTIAL_CONTENT = "Partial Content";
	
	public static final int HTTP_MOVED_PERMANENTLY_CODE = 301;
	public static final int HTTP_FOUND_CODE = 302;
	
	public static final String RESPONSETYPE_GADGETS = "gadgets";
	public static final String RESPONSETYPE_RAW = "raw";
	public static final String RESPONSEFORMAT_JSON = "json";
	
	//Zoho Gadgets error codes
	
	public static final int GADGETS_BAD_REQUEST_CODE = 5400;
	/**
	 * Each internal code is 5000 plus the HTTP code, matching the switch in getGadgetsErrorCode:
	 * 404 becomes 5404 and 504 becomes 5504. A code the switch does not list, such as 502 or 200,
	 * comes back unchanged.
	 */
	public static final int GADGETS_UNAUTHORIZED_CODE = 5401;
	public static final int GADGETS_FORBIDDEN_CODE = 5403;
	public static final int GADGETS_NOT_FOUND_CODE = 5404;
	public static final int GADGETS_METHOD_NOT_ALLOWED_CODE = 5405;
	public static final int GADGETS_INTERNAL_SERVER_ERROR_CODE = 5500;
	public static final int GADGETS_BAD_GATEWAY_CODE = 5504;
	public static final int GADGETS_PARTIAL_CONTENT_CODE = 5206;
	
	public static final String ZSERVICE_MISSING = "zservice is required";
	public static final String EVENTBRITE_SERVICE = "31";
	
	// HTTP Connection Constants
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String URL = "url";
	public static final String HEADERS = "headers";
	public static final String PARAMS = "params";
	public static final String BODY = "body";
	public static final String RESPONSETIME = "responseTime";
	
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ACCEPT = "Accept";
	public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
	public static final String CONTENT_TYPE_APPLICATION_STREAM = "application/octet-stream";
	public static final String CONTENT_TYPE_MULTIPART_FORM = "multipart/form-data";
	public static final String CONTENT_TYPE_MULTIPART_MIXED = "Multipart/mixed";
	public static final String CONTENT_TYPE_APPLICATION_HTTP = "application/http";
	public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
	public static final String CHARSET_UTF8 = "UTF-8";
	/**
	 * Written out in full rather than built from CONTENT_TYPE_APPLICATION_JSON and CHARSET_UTF8,
	 * so editing either of those leaves this value as it is.
	 */
	public static final String RESPONSE_CONTENT_TYPE = "application/json;charset=UTF-8";
	/**
	 * Field names of one header entry in the JSONArray form that makeHTTPRequest accepts. Each
	 * entry is copied into a JSONObject by name, so a repeated name keeps only the last value:
	 * Accept a then Accept b gives {Accept: b}. makeInternalZohoRequest appends its Authorization
	 * entry last, so it replaces any Authorization entry the caller sent.
	 */
	public static final String HEADER_NAME = "headerName";
	public static final String HEADER_VALUE = "headerValue";
	public static final String CONTENT_TYPE_APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String REFRESHTOKEN = "refreshToken";
	/**
	 * Keys read by makeHTTPRequest(JSONObject): BODY is taken as any value, and QUERY_PARAMS as a
	 * string only when BODY is absent. A missing mode, url or headers key leaves that argument
	 * null rather than failing at this step.
	 */
	public static final String HTTP_MODE = "httpMode";
	public static final String RESPONSE_CODE = "responseCode";
	public static final String QUERY_PARAMS = "queryParams";
	public static final String CONTENT_LENGTH = "contentLength";
	/**
	 * makeInternalZohoRequest uses this header name but writes its own token prefix rather than
	 * TOKEN_TYPE_BEARER.
	 */
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String TOKEN_TYPE_BEARER = "Bearer";
	
	public static final String ENCRYPTION_TYPE_BLOWFISH = "Blowfish";
	
	// REST connections Constants
	public static final String INVALID_URL = "Invalid Url";
	public static final String WRONG_HTTP_METHOD = "Wrong HTTP method";
	public static final String INVALID_CSRF_TOKEN = "Invalid CSRF token";
	public static final String LESS_THAN_MIN_OCC = " is mandatory"; //For Mandatory parameter missing
	/**
	 * Texts starting with a space are shaped to follow a parameter name, e.g. limit plus this
	 * value reads limit exceeds maximum occurance. Texts ending in a space or colon, such as
	 * EXTRA_KEY_FOUND or URL_ACTION_PARAM_MISSING, take the name after them, so the spaces are
	 * part of each value.
	 */
	public static final String MORE_THAN_MAX_OCC = " exceeds maximum occurance";
	public static final String LESS_THAN_MIN_LEN = " is less than min length";
	public static final String MORE_THAN_MAX_LEN = "  exceeds max length";
	public static final String XSS_DETECTED = "XSS detected";
	public static final String PATTERN_NOT_MATCH = " value is incorrect"; //Invalid data for valid parameters
	public static final String FILE_SIZE_GREATER = "File size is greater than the allowed size";
	public static final String REMOTE_IP_LOCK = "Remote IP is locked";
	public static final String INTERNAL_IP_ACC_ONLY = "Internal IP Access Only";//When the Caller is not an allowed origin
	public static final String UNABLE_TO_PARSE_DATA = " value is invalid";
	public static final String INVALID_TICKET = "Invalid ticket";
	public static final String INVALID_OAUTHTOKEN = "Invalid OAuth Token";
	public static final String IP_NOT_ALLOWED = "IP not allowed";
	public static final String ACC_NOT_ACTIVE = "Account is not active";
	public static final String EXTRA_KEY_FOUND = "Incorrect  element found in "; // for extra element like ,] [][] etc
	public static final String JSON_ARRAY_OUT_OF_SIZE = "JSON Array size exceeded";
	public static final String ISC_KEY_NOT_CONFIGURED = "ISC private key is not configured";
	public static final String JSON_PARSE_ERROR = "Unable to parse JSON ";
	public static final String ISCSCOPE_MISMATCH = "ISC Scope Mismatch";
	public static final String INVALID_OAUTHSCOPE = "Invalid OAuthScope";
	public static final String EXTRA_PARAM_FOUND = "Extra param found ";//missing valid param match
	public static final String PROXY_ACCESS_DENIED_INCOMPATIBLE_CONFIGURATION = "Proxy Access Denied Incompatible Configuration";
	public static final String BROWSER_COOKIES_DISABLED = "Browser Cookies Disabled";
	public static final String ACCOUNT_REGISTRATION_NOT_CONFIRMED = "Account Registration Not Confirmed";
	public static final String UNAUTHORIZED_CORS_REQUEST = "Unauthorized CORS Request";
	public static final String AUTHENTICATION_FAILED = "Authentication Failed";
	public static final String URL_ACTION_PARAM_MISSING = "Operation parameter missing: ";
	public static final String SENSITIVE_PARAM_NOT_ALLOWED_IN_QUERYSTRING = "Sensitive param not allowed in Query String";
	
	public static final String MAILID = "mailId";
	public static final String ITEMS = "items";
	public static final String LABELS = "labels";
	
        public static final String DATA = "data";
        
        //Gadget Response Constants
	public static final String GADGETS = "gadgets";
	public static final String O365 = "o365";
	public static final String ZOHO = "zoho";
	
	//Service specific Constants
	public static final String ISIDPUSER = "isIdpUser";
	
	//Auth URL Constants
	public static final String GOOGLEAUTHURL="https://accounts.google.com/o/oauth2/auth";
	public static final String SLACKAUTHURL = "https://slack.com/oauth/authorize";
	public static final String SLACKAUTHURLV2 = "https://slack.com/oauth/v2/authorize";
	public static final String SALESFORCEAUTHURL  = " https://login.salesforce.com/services/oauth2/authorize";
        public static final String SALESFORCESANDBOXAUTHURL  = "https://test.salesforce.com/services/oauth2/authorize";
        public static final String ASANAAUTHURL  = "https://app.asana.com/-/oauth_authorize";
        public static final String TRELLOAUTHURL  = "https://trello.com/1/authorize";
	//OAuth Scope Constatnts
	public static final String SCOPE = "scope";
	
	//Basecamp Constants
	public static final String BASECAMP_API_URL = "https://3.basecampapi.com";
	public static final String BASECAMP_AUTHORIZATION_URL = "https://launchpad.37signals.com";
	
	public static final String BASECAMP_ALL = "basecamp.All";
	
	// Specific Gadgets Params
	public static final String FILES = "FILES";
	public static final String FOLDERS = "FOLDERS";	
	public static final String ID = "ID";
    public static final String NAME = "NAME";
    public static final String TYPE = "TYPE";
    public static final String PARENT = "PARENT";
    public static final String SIZE = "SIZE";
    public static final String EXTENSION = "EXTENSION";
    public static final String NEXTPAGETOKEN = "NEXTPAGETOKEN";

	
	public static final String CUSTOMSEARCHKEY = "cred.google.customsearch.key";
	
	public static final String FEATURE_STATEPARAM = "stateparam";
	public static final String FEATURE_DEFAULT = "default";
	public static final String FEATURE_ADDTOKEN = "addtoken";
	public static final String RESULTS = "results";
	public static final String CLOUDPICKERWORKDRIVE = "CloudPicker-WorkDrive";

	public static final long ONEDAY_IN_MILLIS =  86400000L; // 24 * 60 * 60 * 1000;
        
     public static final String PATHCOLLECTION = "PATHCOLLECTION";
     //DC Related
     public static final String CURRENT_DC = "currentDc";
     public static final String ALL_DCS = "allDcs";
     public static final String MACHINE_IP = "machineIp";
     public static final String REMOTE_IP = "remoteIp";
    	
     public static final String STATIC = "static";
     public static final String BUILD = "build";
     
    public static final String EXPIRES_IN = "expires_in";
    // download buffer length
    public static final  int DOWNLOAD_BUFFER_LENGTH = 5000000;

}
