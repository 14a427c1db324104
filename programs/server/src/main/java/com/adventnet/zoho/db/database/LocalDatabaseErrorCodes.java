/*
 * Defines the error codes raised by the database-connection and query-import code. Each constant
 * pairs a numeric code in the 18001–18058 range with a name string, a dotted text key and the HTTP
 * status to send. All but three carry 400 (SC_BAD_REQUEST); 18051–18053 carry 401
 * (SC_UNAUTHORIZED). Callers pass a constant to ZDBException, as the tunneled-connection classes
 * do with INTERNAL_SSH_TUNNEL_FAIL. Numbers are not unique across the list, so code that must tell
 * two failures apart should compare the constants themselves rather than their numbers.
 */
package com.adventnet.zoho.db.database;

import javax.servlet.http.HttpServletResponse;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Fields of an interface are implicitly public, static and final, so the repeated modifiers change
 * nothing. Any class that implements this interface can use the names unqualified.
 */
public interface LocalDatabaseErrorCodes
{
	/**
	 * Numbers rise in steps of one from here to 18041, but later constants reuse some of these
	 * values, so a new constant should not assume that the next free number is unused.
	 */
	public static final ZDBErrorCode	CONNECTION_ESTABLISH_ERROR  =  new ZDBErrorCode(18001,"CONNECTION_ESTABLISH_ERROR","zrpt.databasedataerr.dbconnec.establisherror",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	SSHTUNNELCONN_ESTABLISH_ERROR  =  new ZDBErrorCode(18002,"SSHTUNNELCONN_ESTABLISH_ERROR","zrpt.databasedataerr.sshconnec_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	SSHLOCALHOST_ERROR  =  new ZDBErrorCode(18003,"SSHLOCALHOST_ERROR","zrpt.databasedataerr.sshconnec_localhost_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DBLOCALHOST_ERROR  =  new ZDBErrorCode(18004,"DBLOCALHOST_ERROR","zrpt.databasedataerr.dbconnec_localhost_err",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * 18005–18008 form the query group. 18006 and 18013 both concern query execution but have
	 * separate numbers and keys.
	 */
	public static final ZDBErrorCode	PARSE_FAILURE  =  new ZDBErrorCode(18005,"PARSE_FAILURE","zrpt.databasedataerr.selectquery.parse_failure",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	QUERY_CANNOT_BE_EXECUTED  =  new ZDBErrorCode(18006,"QUERY_CANNOT_BE_EXECUTED","zrpt.databasedataerr.selectquery.cant.execute",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	INVALID_SQL  =  new ZDBErrorCode(18007,"INVALID_SQL","zrpt.databasedataerr.query.invalid_query",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	INVALID_SQL_NOT_ALLOWED  =  new ZDBErrorCode(18008,"INVALID_SQL_NOT_ALLOWED","zrpt.databasedataerr.query.invalid_selectquery",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	CONN_PARAM_NOT_MATCH  =  new ZDBErrorCode(18009,"CONN_PARAM_NOT_MATCH","zrpt.databasedataerr.connparam.notmatch",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	UNKNOWN_SSHHOST_ERROR  =  new ZDBErrorCode(18010,"UNKNOWN_SSHHOST_ERROR","zrpt.databasedataerr.unknownsshhost_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	UNKNOWN_DBHOST_ERROR  =  new ZDBErrorCode(18011,"UNKNOWN_DBHOST_ERROR","zrpt.databasedataerr.unknowndbhost_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	CONNECTION_NOT_EXIST  =  new ZDBErrorCode(18012,"CONNECTION_NOT_EXIST","zrpt.databasedataerr.connection.notexist",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	QUERY_EXECUTE_ERROR  =  new ZDBErrorCode(18013,"QUERY_EXECUTE_ERROR","zrpt.databasedataerr.query.executeerror",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * The session and schedule variants come in pairs with separate keys: 18014/18015 for fetch
	 * timeouts and 18017/18018 for data size. The caller chooses between them.
	 */
	public static final ZDBErrorCode 	DATA_FETCH_SESSION_TIMEOUT_ERROR  =  new ZDBErrorCode(18014,"DATA_FETCH_SESSION_TIMEOUT_ERROR","zrpt.databasedataerr.data.session.fetch.timeout_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	DATA_FETCH_SCHEDULE_TIMEOUT_ERROR  =  new ZDBErrorCode(18015,"DATA_FETCH_SCHEDULE_TIMEOUT_ERROR","zrpt.databasedataerr.data.schedule.fetch.timeout_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	QUERY_TIMEOUT_ERROR  =  new ZDBErrorCode(18016,"QUERY_TIMEOUT_ERROR","zrpt.databasedataerr.query.timeouterror",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	DATA_SIZE_LARGE_SESSION_ERROR  =  new ZDBErrorCode(18017,"DATA_SIZE_LARGE_SESSION_ERROR","zrpt.databasedataerr.data.session.largeerror",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	DATA_SIZE_LARGE_SCHEDULE_ERROR  =  new ZDBErrorCode(18018,"DATA_SIZE_LARGE_SCHEDULE_ERROR","zrpt.databasedataerr.data.schedule.largeerror",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	NEW_CONN_SHARED_USER  =  new ZDBErrorCode(18019,"NEW_CONN_SHARED_USER","zrpt.databasedataerr.newconn.shareduser.notallow",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	DB_TABLE_NOT_PRESENT  =  new ZDBErrorCode(18020,"DB_TABLE_NOT_PRESENT","zrpt.databasedataerr.database.tables.notpresent",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * The DB_CONN_ERR family (18021–18026, 18039, 18049) uses keys under the databasedata.connerr
	 * prefix rather than databasedataerr. Its members are spread through the list rather than
	 * numbered together.
	 */
	public static final ZDBErrorCode	DB_CONN_ERR_CONN_REFUSED = new ZDBErrorCode(18021, "DB_CONN_ERR_CONN_REFUSED", "zrpt.databasedata.connerr.connrefused", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_ORCL_IOEXP = new ZDBErrorCode(18022, "DB_CONN_ERR_ORCL_IOEXP", "zrpt.databasedata.connerr.oracle.ioexception", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_SQLSERVER_UNABLEGETINFO = new ZDBErrorCode(18023, "DB_CONN_ERR_SQLSERVER_UNABLEGETINFO", "zrpt.databasedata.connerr.sqlserver.unablegetinfo", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_NOROUTETOHOST = new ZDBErrorCode(18024, "DB_CONN_ERR_NOROUTETOHOST", "zrpt.databasedata.connerr.noroutetohost", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_CONN_TIMEOUT = new ZDBErrorCode(18025, "DB_CONN_ERR_CONN_TIMEOUT", "zrpt.databasedata.connerr.conntimeout", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_SOCK_TIMEOUT = new ZDBErrorCode(18026, "DB_CONN_ERR_SOCK_TIMEOUT", "zrpt.databasedata.connerr.socktimeout", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DATA_SOURCE_ALREADY_EXISTS  =  new ZDBErrorCode(18027,"DATA_SOURCE_ALREADY_EXISTS","zrpt.databasedataerr.datasource.exists_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	NO_TABLE_EXISTS_IN_DATA_SOURCE  =  new ZDBErrorCode(18028,"NO_TABLE_EXISTS_IN_DATA_SOURCE","zrpt.databasedataerr.notable.indatasource",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * INTERNAL_SSH_TUNNEL_FAIL is what the tunneled-connection classes throw for failures in
	 * tunnel setup, connection or close. When there is an underlying exception, it is wrapped as
	 * the cause.
	 */
	public static final ZDBErrorCode	INTERNAL_SSH_TUNNEL_FAIL  =  new ZDBErrorCode(18029,"INTERNAL_SSH_TUNNEL_FAIL","zrpt.sshinternal_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	INTERNAL_SFTP_FAIL  =  new ZDBErrorCode(18030,"INTERNAL_SFTP_FAIL","zrpt.sftpinternal_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	CONNECTION_ESTABLISH_ERROR_GENERAL=  new ZDBErrorCode(18031,"CONNECTION_ESTABLISH_ERROR_GENERAL","zrpt.databasedataerr.dbconnec.establisherr_general",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * This code uses a key under the javaerr prefix, unlike its CLOUDDB neighbours, which use
	 * databasedataerr keys.
	 */
	public static final ZDBErrorCode	CLOUDDB_NOT_PERMITTED = new ZDBErrorCode(18032, "CLOUDDB_NOT_PERMITTED", "zrpt.javaerr.sas.unauthorised", HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * 18033 and 18034 differ in number and name but share one key, so any text looked up by key is
	 * the same for both.
	 */
	public static final ZDBErrorCode	CLOUDDB_CONNID_DBID_NOTMATCHED = new ZDBErrorCode(18033, "CLOUDDB_CONNID_DBID_NOTMATCHED", "zrpt.databasedataerr.connid.dbid_notmatched", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	CLOUDDB_CONNID_OBJID_NOTMATCHED = new ZDBErrorCode(18034, "CLOUDDB_CONNID_OBJID_NOTMATCHED", "zrpt.databasedataerr.connid.dbid_notmatched", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	CLOUDDB_MULTIPLETABLE_MAX_TABLECOUNT = new ZDBErrorCode(18035, "CLOUDDB_MULTIPLETABLE_MAX_TABLECOUNT", "zrpt.databasedataerr.js.maxcount.exceeded", HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * 18036 is also used by CONNID_OBJID_NOTMATCHED further down.
	 */
	public static final ZDBErrorCode    ODATA_URL_NOT_VALID      =     new ZDBErrorCode(18036,"ODATA_URL_NOT_VALID","zrpt.url.not.valid.odata",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * 18037 and 18038 likewise share a single key.
	 */
	public static final ZDBErrorCode	ODATA_CONNID_OBJID_NOTMATCHED = new ZDBErrorCode(18037, "ODATA_CONNID_OBJID_NOTMATCHED", "zrpt.databasedataerr.connid.dbid_notmatched.odata", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	ODATA_CONNID_DBID_NOTMATCHED = new ZDBErrorCode(18038, "ODATA_CONNID_DBID_NOTMATCHED", "zrpt.databasedataerr.connid.dbid_notmatched.odata", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_SOCK_ERROR = new ZDBErrorCode(18039, "DB_CONN_ERR_SOCK_ERROR", "zrpt.databasedata.connerr.socketexception", HttpServletResponse.SC_BAD_REQUEST);
	
	/**
	 * 18040 is taken by three constants: this one, SQL_WINDOWS_HOSTNAME_ERROR and
	 * WEB_OAUTH_DATASOURCE_NOT_FOUND. Only their name strings and keys separate them.
	 */
	public static final ZDBErrorCode	DB_CONN_ERR_LOGIN  =  new ZDBErrorCode(18040,"DB_CONN_ERR_LOGIN","zrpt.databasedataerr.dbconnec.loginerror",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_DB_NOT_PRESENT  =  new ZDBErrorCode(18041,"DB_CONN_ERR_DB_NOT_PRESENT","zrpt.databasedataerr.dbconnec.dbdoesnotexist",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	SQL_WINDOWS_HOSTNAME_ERROR  =  new ZDBErrorCode(18040,"SQL_WINDOWS_HOSTNAME_ERROR","zrpt.databasedataerr.dbconnec.sql_win_hostnameWithDomainName",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	WEB_OAUTH_DATASOURCE_NOT_FOUND  =  new ZDBErrorCode(18040,"WEB_OAUTH_DATASOURCE_NOT_FOUND","zrpt.weboautherr.datasourcenotfound",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * This constant shares 18036 with ODATA_URL_NOT_VALID. Its key, which contains ".common.",
	 * differs from the OData-specific keys above.
	 */
	public static final ZDBErrorCode	CONNID_OBJID_NOTMATCHED  =  new ZDBErrorCode(18036,"CONNID_OBJID_NOTMATCHED","zrpt.databasedataerr.connid.common.dbid_notmatched",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * Numbering resumes at 18042, directly after 18041, and runs without gaps to 18058.
	 */
	public static final ZDBErrorCode 	UNKNOWN_S3OUTPUTLOCATION_ERROR  =  new ZDBErrorCode(18042,"UNKNOWN_S3OUTPUTLOCATION_ERROR","zrpt.databasedataerr.unknowns3outputlocation_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	ATHENA_AWSREGION_NOTFOUND = new ZDBErrorCode(18043,"ATHENA_AWSREGION_NOTFOUND","zrpt.databasedataerr.athena.awsregion_not_found",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	BIGQUERY_PROJECT_NOTFOUND  =  new ZDBErrorCode(18044,"BIGQUERY_PROJECT_NOTFOUND","zrpt.databasedataerr.bigquery.projectdoesnotexist",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * 18045 is a separate timeout code from 18025, 18026 and QUERY_TIMEOUT_ERROR, and it uses the
	 * shorter key connerr.timeout.
	 */
	public static final ZDBErrorCode	CONNECTION_TIMEOUT     =  new ZDBErrorCode(18045,"CONNECTION_TIMEOUT","zrpt.databasedata.connerr.timeout",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	ATHENA_DB_CONN_ERR_LOGIN  =  new ZDBErrorCode(18046, "ATHENA_DB_CONN_ERR_LOGIN", "zrpt.databasedataerr.athenadbconnec.loginerror", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	UNKNOWN_ACCOUNTNAME_ERROR  =  new ZDBErrorCode(18047,"UNKNOWN_ACCOUNTNAME_ERROR","zrpt.databasedataerr.unknownaccountname_err",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	NO_DATASET_EXISTS_IN_DATA_SOURCE  =  new ZDBErrorCode(18048,"NO_DATASET_EXISTS_IN_DATA_SOURCE","zrpt.databasedataerr.nodataset.indatasource",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DB_CONN_ERR_CONNECT_ERROR = new ZDBErrorCode(18049, "DB_CONN_ERR_CONNECT_ERROR", "zrpt.databasedata.connerr.connectexception", HttpServletResponse.SC_BAD_REQUEST);
	
	/**
	 * 18050 and 18036 both concern OData URLs but use different keys, ending in odataurl and odata
	 * respectively.
	 */
	public static final ZDBErrorCode	INVALID_ODATA_URL = new ZDBErrorCode(18050, "INVALID_ODATA_URL", "zrpt.url.not.valid.odataurl", HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * 18051–18053 are the only codes in the list answered with HTTP 401 instead of 400.
	 */
	public static final ZDBErrorCode	URL_REQUIRES_AUTHENTICATION = new ZDBErrorCode(18051, "URL_REQUIRES_AUTHENTICATION", "zrpt.url.requirs.authentication.odataurl", HttpServletResponse.SC_UNAUTHORIZED);
	public static final ZDBErrorCode	INVALID_ODATA_USERNAME_PASSWORD = new ZDBErrorCode(18052, "INVALID_ODATA_USERNAME_PASSWORD", "zrpt.url.not.valid.username.password.odataurl", HttpServletResponse.SC_UNAUTHORIZED);
	/**
	 * The name string here is "ACCESSTOKEN NOT VALID", with spaces, unlike the field name.
	 * Anything that matches on the name string must use that spaced form.
	 */
	public static final ZDBErrorCode	ACCESSTOKEN_NOT_VALID = new ZDBErrorCode(18053, "ACCESSTOKEN NOT VALID", "zrpt.url.not.valid.accesstoken.odataurl", HttpServletResponse.SC_UNAUTHORIZED);
	public static final ZDBErrorCode	NOT_ODATA_ROOT_URL = new ZDBErrorCode(18054, "NOT_ODATA_ROOT_URL", "zrpt.url.must.root.odataurl", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	DBTYPE_SERVICENAME_NOTMACHED = new ZDBErrorCode(18055, "DBTYPE_SERVICENAME_NOTMACHED", "zrpt.databasedataerr.common.dbtype_notmatchfor_servicename", HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode	NO_SOURCE_AVAILABLE_FOR_TABLE  =  new ZDBErrorCode(18056,"NO_SOURCE_AVAILABLE_FOR_TABLE","zrpt.databasedataerr.source_unavailable_for_table",HttpServletResponse.SC_BAD_REQUEST);
	public static final ZDBErrorCode 	INVALID_CLOUD_SERVICENAME  =  new ZDBErrorCode(18057,"INVALID_CLOUD_SERVICENAME","zrpt.databasedataerr.invalid_cloud_service",HttpServletResponse.SC_BAD_REQUEST);
	/**
	 * 18058 is the highest number in use, so a new constant taking 18059 keeps the numbers unique
	 * from here on.
	 */
	public static final ZDBErrorCode 	AGENTID_ZUID_NOTMATCHED  =  new ZDBErrorCode(18058,"AGENTID_ZUID_NOTMATCHED","zrpt.databasedataerr.agentid.zuid_notmatched",HttpServletResponse.SC_BAD_REQUEST);
}
