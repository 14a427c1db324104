/*
 * Collects the fixed strings used to talk to Microsoft services: API base URLs and OAuth resource
 * hosts, token endpoints and paths, OAuth form parameter names, HTTP header and method names,
 * content types, keys and message texts for status replies, connection field names and resource
 * category names. Every field is a public static final String set from a literal, so it is a
 * compile-time constant copied into each class that reads it. A changed value therefore reaches
 * only callers that are recompiled. Several names share one value, so either name of such a pair
 * yields the same string.
 */
package com.zoho.gadgets.server.util.microsoft;

/**
 * Holds no state and no methods; only the static fields are used.
 */
public class Office365Constants {
	public static final String OUTLOOK_BATCH_URL = "https://outlook.office.com/api/beta/$batch";

	public static final String OFFICE365_OUTLOOK_URL = "https://outlook.office.com/api/v2.0";

	/**
	 * OFFICE365_WINDOWS_URL and WINDOWS_RESOURCE hold the same value, one named as an API base and
	 * the other as an OAuth resource.
	 */
	public static final String OFFICE365_WINDOWS_URL = "https://graph.windows.net";

	/**
	 * The two Graph bases end in the same segments as VERSION_V1 and BETA and have no trailing
	 * slash, so any path appended to them needs its own leading slash.
	 */
	public static final String OFFICE365_MICROSOFT_GRAPH_URL = "https://graph.microsoft.com/v1.0";

	public static final String OFFICE365_MICROSOFT_GRAPH_URL_BETA = "https://graph.microsoft.com/beta";

	public static final String OUTLOOK_RESOURCE = "https://outlook.office.com";

	/**
	 * Differs from OUTLOOK_RESOURCE only in host name.
	 */
	public static final String OUTLOOK_RESOURCE_SSO = "https://outlook.office365.com";
	
	public static final String GRAPH_RESOURCE = "https://graph.microsoft.com";
	
	public static final String WINDOWS_RESOURCE = "https://graph.windows.net";

	public static final String BOTSCOPEURL = "https://api.botframework.com/.default";

	public static final String ZOHO_ZSERVICE = "ZohoGadgets";

	/**
	 * A complete token endpoint, unlike OFFICE365_SERVICE_APP_TOKENURL, which is only a path.
	 */
	public static final String BOT_OAUTH_TOKEN_URL = "https://login.microsoftonline.com/botframework.com/oauth2/v2.0/token";

	/**
	 * The consent and token paths start with a slash and this base has none at the end, so joining
	 * base and path directly gives exactly one separator.
	 */
	public static final String OFFICE365_SERVICE_APP_URL = "https://login.microsoftonline.com";
	
	public static final String OFFICE365_SERVICE_APP_ADMINCONSENTURL = "/common/adminconsent";

	/**
	 * Same value as CLIENT_CREDENTIALS, just as SCOPE and OAUTH_SCOPE both hold "scope".
	 */
	public static final String OFFICE365_SERVICE_APP_GRANT_TYPE = "client_credentials";
	
	public static final String OFFICE365_SERVICE_APP_SCOPE = ".default";

	public static final String OFFICE365_SERVICE_APP_TOKENURL = "/oauth2/v2.0/token";

	public static final String VERSION_V1 = "v1.0";

	public static final String BETA = "beta";

	public static final String SERVICE_GRAPH = "graph";

	public static final String SERVICE_OUTLOOK = "outlook";
	
	public static final String SERVICE_WINDOWS = "windows";

	public static final String STATUS = "status";

	public static final String ERROR = "error";

	public static final String MESSAGE = "message";

	/**
	 * From here through MUTLTIPLEEMAIL the values are readable message texts, unlike the short key
	 * names above.
	 */
	public static final String ZSERVICE_MISSING = "zservice missing";

	public static final String UNAUTHORIZED = "unauthorized";

	public static final String NOSCOPE = "user does not have required scope";

	public static final String MUTLTIPLEEMAIL = "Multiple Email Id's Authenticated";

	/**
	 * Connection fields use camelCase, while the OAUTH_ parameters below use the snake_case OAuth
	 * 2.0 form names, so the sets are not interchangeable: ACCESS_TOKEN is accessToken, but
	 * OAUTH_ACCESS_TOKEN is access_token.
	 */
	public static final String ACCESS_TOKEN = "accessToken";

	public static final String REFRESH_TOKEN = "refreshToken";

	public static final String ACCTOKENTIME = "accessTokenTime";

	public static final String IS_APP_INSTALLED = "isAppInstalled";

	public static final String IS_AUTHENTICATED = "isAuthenticated";
	
	public static final String GRANTEDSCOPES = "grantedScopes";

	public static final String REQUESTEDSCOPES = "requestedScopes";

	public static final String SCOPE = "scope";

	public static final String EMAILID = "emailId";

	public static final String DISPLAYNAME = "displayName";

	public static final String ZSERVICE = "zservice";

	public static final String PHOTO = "photo";

	public static final String ISSSOUSER = "isSsoUser";
	
	public static final String VALID_CONNECTION = "validConnection";
	
	public static final String OAUTH_CLIENT_ID = "client_id";
	
	public static final String OAUTH_CLIENT_SECRET = "client_secret";

	public static final String OAUTH_GRANT_TYPE  = "grant_type";

	public static final String OAUTH_ACCESS_TOKEN = "access_token";

	public static final String OAUTH_REFRESH_TOKEN = "refresh_token";

	public static final String CLIENT_CREDENTIALS = "client_credentials";

	/**
	 * OAUTH_CONTENT_TYPE, OAUTH_ACCEPT, OAUTH_AUTHORIZATION, OAUTH_HOST and OAUTH_PREFER hold HTTP
	 * header names despite the OAUTH_ prefix.
	 */
	public static final String OAUTH_CONTENT_TYPE = "Content-Type";

	public static final String  OAUTH_ACCEPT = "Accept";
	
	public static final String OAUTH_RESOURCE = "resource";

	public static final String OAUTH_SCOPE = "scope";

	public static final String OAUTH_ERROR_CODES = "error_codes";
	
	public static final String OAUTH_AUTHORIZATION = "Authorization";

	public static final String OAUTH_HOST = "Host";
	
	public static final String OAUTH_PREFER = "Prefer";

	public static final String OAUTH_CODE = "code";

	public static final String OAUTH_REDIRECTURI = "redirect_uri";

	public static final String OAUTH_AUTHORIZATIONCODE = "authorization_code";
	
	public static final String HTTP_GET = "GET";

	public static final String HTTP_POST = "POST";

	public static final String HTTP_PATCH = "PATCH";

	public static final String HTTP_PUT = "PUT";
	
	public static final String HTTP_DELETE = "DELETE";

	public static final String CHARSET_UTF_8 = "UTF-8";

	/**
	 * Both token prefixes end in a space, so appending the token directly gives a full
	 * Authorization value such as Bearer, a space, then the token.
	 */
	public static final String BEARER = "Bearer ";

	public static final String ZOHO_OAUTHTOKEN = "Zoho-oauthtoken ";

	public static final String CONTENT_TYPE_JSON = "application/json";

	public static final String CONTENT_TYPE_WWWURLENCODED = "application/x-www-form-urlencoded";
	
	public static final String CONTENT_TYPE_TEXTPLAIN = "text/plain";

	public static final String PROJECT_X_ZOHO_OTHER_SERVICE = "X-ZOHO-OTHER-SERVICE";
	
	public static final String CALENDARS = "calendars";
	
	public static final String CONTACTS = "contacts";
	
	public static final String MAIL = "mail";
	
	public static final String USERS = "users";
	
	public static final String GROUPS = "groups";
	
	public static final String PUSH = "push";
	
	public static final String BATCH = "batch";
	
	public static final String TEAMS = "teams";

	public static final String DOMAIN= "domain";
	
	public static final String DIRECTORY = "directory";

	/**
	 * FILE holds the plural "files".
	 */
	public static final String FILE = "files";
	
	public static final String MEETING = "meeting";
	
	public static final String TASKFOLDERS = "taskFolders";
	
	public static final String MANAGED_DEVICES = "managedDevices";

	public static final String DEVICE_APP_MANAGEMENT = "deviceAppManagement";	
	
	public static final String GROUP = "group";
	
	public static final String FOLDER = "folder";
	
	public static final String EVENTS = "events";

	public static final String TASKS = "tasks";

	public static final String NOTES = "notes";

	public static final String SITES = "sites";
	
	/**
	 * Three characters, two of them ^, which is a metacharacter in Java regular expressions, so a
	 * regex-based split must quote it, for example with Pattern.quote.
	 */
	public static final String DELIMITER = "^_^";

	public static final String OLD_USER = "oldUser";

	public static final String REQUIRE_CONSENT = "requireConsent";
	
	public static final String ACCOUNTID = "accountId";
	
	/**
	 * Uses snake_case, unlike the camelCase ACCOUNTID above it.
	 */
	public static final String AAD_ID = "aad_id";
	
}
