/*
 * Shared constants for connecting to cloud and local databases and importing their data. They
 * include numeric codes for hosting services and database engines, name lists whose positions line
 * up with those codes, and the field positions and labels of a stored datasource record. They also
 * hold sync status codes with matching message keys, and the keys and placeholder tokens used to
 * read per-database property definitions and fill in JDBC URL and query templates. Several lists
 * run parallel to a run of integer codes, so adding a code means updating the matching list in the
 * same order. Three values come from AppResources properties rather than literals.
 */
package com.adventnet.zoho.db.clouddb;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public interface CloudDBConstants {

	/**
	 * Built when the interface is first initialized, from the "service.startPath" property, so it
	 * reflects that property's value at that moment only. Fields holding plain literals are
	 * compile-time constants that the compiler copies into each class using them, so changing one
	 * needs those classes rebuilt.
	 */
	public static final String CLOUDDB_FILE_DIR = AppResources.getProperty("service.startPath")+File.separator+"clouddbdata"+File.separator;
	/**
	 * Uses a literal "/" where CLOUDDB_FILE_DIR uses File.separator, and also ends with a
	 * separator so file names can be appended directly.
	 */
	public static final String CLOUDDB_KEY_FILE_DIR = AppResources.getProperty("service.startPath")+"/clouddbkeyfile/";

	public static final long DEFAULT_CONNECTION_ID = -1;
	public static final String LOCALHOST="localhost";

	/*Below are the SERVICE TYPES*/
	public static final int AMAZONRDS=0;
	public static final int REDSHIFT = 1;
	public static final int AZURE=2;
	public static final int GOOGLECLOUD=4;
	public static final int HEROKU = 5;
	public static final int OTHERCLOUDDB=3;

	public static final int LOCALDATABASE = 6;
	public static final int OPLOCALDATABASE = 9;
	public static final int LOCALFILE = 7;
	public static final int SNOWFLAKE = 8;
	public static final int AMAZONATHENA = 10;
	public static final int GOOGLEBIGQUERY = 11;

	public static final int PANOPLY = 12;
	public static final int RACKSPACE = 13;
	public static final int IBMCLOUD = 14;
	public static final int ORACLECLOUD = 15;


	/*Below is the MAPPING of SERVICE NAMES to SERVICE TYPES*/
	public static final HashMap SERVICENAME_MAP=new HashMap(){
		{
			put("AMAZON RDS",AMAZONRDS);
			put("AMAZON REDSHIFT", REDSHIFT) ;
			put("MICROSOFT AZURE", AZURE);
			put("OTHER CLOUD SERVICES", OTHERCLOUDDB);
			put("GOOGLE CLOUD SQL",GOOGLECLOUD);
			put("HEROKU POSTGRESQL", HEROKU);
			put("LOCAL DATABASE", LOCALDATABASE);
			put("SNOWFLAKE", SNOWFLAKE);
			put("AMAZON ATHENA", AMAZONATHENA);
			put("GOOGLE BIG QUERY", GOOGLEBIGQUERY);
			put("PANOPLY", PANOPLY);
			put("RACKSPACE CLOUD", RACKSPACE);
			put("IBM CLOUD", IBMCLOUD);
			put("ORACLE CLOUD", ORACLECLOUD);
		}
	};

	/*Below are the NAME OF SERVICES*/
	public static final List<String> SERVICENAME_LIST = Arrays.asList("Amazon RDS", "Amazon Redshift",
			"Microsoft Azure", "Cloud database", "Google Cloud SQL", "Heroku PostgreSQL", "Local Database",
			"Local File", "Snowflake", "Local Database", "Amazon Athena", "Google Big Query", "Panoply", "Rackspace Cloud", "IBM Cloud","Oracle Cloud");

	/*Below are the NAME OF THE DATABASES*/
	public static final List<String> DBTYPE_LIST = Arrays.asList("MYSQL","SQLSERVER", "ORACLE", "POSTGRESQL", "MARIADB", "AURORA", "INFORMIX",
			"PERVASIVE", "SYBASE", "SQLSERVERWINDOWSAUTHENTICATION", "MONGODB");

	/*Below are the DB_TYPES*/
	public static final int MYSQL = 0;
	public static final int SQLSERVER = 1;
	public static final int ORACLE = 2;
	public static final int POSTGRESQL=  3;
	public static final int MARIADB = 4;
	public static final int AURORAMYSQL = 5;
	public static final int INFORMIX = 6;
	public static final int PERVASIVE = 7;
	public static final int SYBASE = 8;
	public static final int SQLSERVERWINDOWSAUTHENTICATION = 9;
	public static final int MONGODB = 11;
	public static final int SNOWFLAKEDB = 12;
	public static final int ATHENADB = 13;
	public static final int BIGQUERY = 14;
	public static final int AZURESQLDATABASE = 15;
	public static final int AZURESQLWAREHOUSE = 16;
	public static final int MEMSQL = 17;
	public static final int HEROKUPOSTGRESQL = 18;
	public static final int DB2 = 19;
	public static final int REDSHIFTDB = 20;
	public static final int AURORAPGSQL = 21;
	public static final int EXASOL = 22;
	public static final int VERTICA = 23;
	public static final int SQLITE = 24;
	public static final int ACTIANVECTOR = 25;
	public static final int GREENPLUM = 26;
	public static final int DENODO = 27;
	public static final int JDBCCONNECTION = 28;

	/**
	 * Service codes whose connections may use more than one database engine. For the other
	 * services the engine follows from the service alone.
	 */
	public static final List<Integer> CLOUD_SERVICE_WITH_MULTIPLE_DBTYPE = Arrays.asList(AMAZONRDS, GOOGLECLOUD, AZURE, RACKSPACE, IBMCLOUD);
	/**
	 * Groups engine codes into families (MySQL-like, PostgreSQL-like, SQL Server-like, Oracle), so
	 * a check like MYSQLLIST.contains(MARIADB) treats variants of the same engine the same way.
	 */
	public static final List<Integer> MYSQLLIST = Arrays.asList(MYSQL, MARIADB, AURORAMYSQL, MEMSQL);
	public static final List<Integer> POSTGRESLIST = Arrays.asList(POSTGRESQL, HEROKUPOSTGRESQL, REDSHIFTDB, AURORAPGSQL);
	public static final List<Integer> SQLSERVERLIST = Arrays.asList(SQLSERVER, AZURESQLDATABASE, AZURESQLWAREHOUSE);
	public static final List<Integer> ORACLEIST = Arrays.asList(ORACLE);

	/*Below are the INDEX positions of CLOUDDATASOURCE*/
	public static final int CONNECTIONID = 0;
	public static final int DBID = 1;
	public static final int SERVICENAME = 2;
	public static final int DATABASETYPE = 3;
	public static final int HOSTNAME = 4;
	public static final int PORT = 5;
	public static final int USERNAME = 6;
	public static final int PASSWORD = 7;
	public static final int INSTANCENAME = 8;
	public static final int SID = 9;
	public static final int CLOUDDATABASENAME = 10;
	public static final int USESSL = 11;
	public static final int CREATEDBY = 12;
	public static final int CREATEDTIME = 13;
	public static final int MODIFIEDBY = 14;
	public static final int MODIFIEDTIME = 15;
	public static final int FAILURECOUNT = 16;
	public static final int SCHEDULEFAILUREWARNMAILCOUNT = 17;
	public static final int SYNCNOWCOUNT = 18;
	public static final int LASTSYNCTIME = 19;
	public static final int AGENT_ID = 20;
	public static final int WAREHOUSENAME = 21;
	public static final int S3OUTPUTLOCATION = 22;
	public static final int PROJECTID = 23;
	public static final int REFRESHTOKEN = 24;
	public static final int DRIVERCLASS = 25;
	public static final int JDBCURLNAME = 26;		


	/**
	 * Error numbers the database drivers report. For MySQL and SQL Server these are the engines'
	 * own codes: 18456 and 1045 for a rejected login, 4060 and 1049 for a missing database.
	 */
	public static final int SQLSERVER_LOGIN_ERROR = 18456;
	public static final int SQLSERVER_DB_DOES_NOT_EXIST = 4060;
	public static final int MYSQL_LOGIN_ERROR = 1045;
	public static final int MYSQL_DB_DOES_NOT_EXIST = 1049;
	public static final int ATHENA_LOGIN_ERROR = 100071;
	public static final int ATHENA_AWSREGION_ERROR = 100131;
	public static final int BIGQUERY_PROJECTID_ERROR = 100004;
	public static final int SNOWFLAKE_LOGIN_ERROR = 200002;	

	/**
	 * Has 27 labels, one for each position from CONNECTIONID (0) to JDBCURLNAME (26), so
	 * get(PASSWORD) returns "PASSWORD". Two labels are spelled differently from their constants:
	 * AGENT_ID maps to "AGENTID" and JDBCURLNAME to "JDBCURL".
	 */
	public static final List<String> CLOUDDBDATASOURCE_LABEL= Arrays.asList("CONNECTIONID","DBID", "SERVICENAME",
			"DATABASETYPE", "HOSTNAME", "PORT", "USERNAME", "PASSWORD", "INSTANCENAME", "SID", "CLOUDDATABASENAME",
			"USESSL", "CREATEDBY", "CREATEDTIME", "MODIFIEDBY", "MODIFIEDTIME", "FAILURECOUNT", "SCHEDULEFAILUREWARNMAILCOUNT",
			"SYNCNOWCOUNT", "LASTSYNCTIME", "AGENTID", "WAREHOUSENAME", "S3OUTPUTLOCATION", "PROJECTID", "REFRESHTOKEN", 
			"DRIVERCLASS","JDBCURL"
			);

	/**
	 * Identifier quote characters paired by index with QUERY_RIGHT_LITERALS_MAPPING. Index 0
	 * quotes as `name`, index 1 as "name" and index 2 as [name].
	 */
	public static final List<String>  QUERY_LEFT_LITERALS_MAPPING = Arrays.asList("`","\"","[");
	public static final List<String>  QUERY_RIGHT_LITERALS_MAPPING = Arrays.asList("`","\"","]");

	public static final int CREATECLOUDDATASOURCE_SIZE = 14;
	public static final long DEFAULT_ID =-10;	
	/**
	 * Message fragments for connection failures. "Connection timed out" and "connect timed out"
	 * differ in wording and case, so each is kept as its own constant.
	 */
	public static final String CONNECTION_REFUSED = "Connection refused";
	public static final String NO_ROUTE_TO_HOST = "No route to host";
	public static final String CONNECTION_TIME_OUT = "Connection timed out";
	public static final String CLOUDDB_SOCKET_TIME_OUT = "connect timed out";
	public static final String DATASOURCE_ALREADY_EXISTS = "Datasource already exists";
	public static final String LOCATION = "CLOUDDATABASE";

	//local file
	public static final String URL="DATABASEDATA";
	public static final String FILETYPE="CSV";
	public static final String FIRSTROWHEADER="true";
	public static final int DELIMITER=0;
	public static final int QUALIFIER=2;
	public static final int SKIPROWS=0;
	public static final int DECIMALSEP=0;
	public static final int THOUSANDSEP=0;
	public static final String  COMMENTCHAR="";
	public static final String PREVFILENAME="";

	/**
	 * Ways to pick what a connection imports: one table, a custom query or several tables.
	 */
	public static final int SINGLETABLE = 1;
	public static final int CUSTOMQUERY = 2;										  
	public static final int MULTIPLETABLE =3;

	/**
	 * Message keys indexed by sync status code 0 to 7, with one entry per status from SYNCSTARTED
	 * to SYNCUPLOADED. The first two are the same key, so SYNCSTARTED and SYNCINPROGRESS show the
	 * same message.
	 */
	public static final List<String> MODSTATUSMESSAGE = Arrays.asList("zrpt.conn.js.modstatus.inprogress","zrpt.conn.js.modstatus.inprogress",
			"zrpt.conn.js.modstatus.failed","zrpt.conn.js.modstatus.paused","zrpt.conn.js.modstatus.canceled",
			"zrpt.conn.js.modstatus.success","zrpt.conn.js.modstatus.partialsuccess","zrpt.conn.js.modstatus.uploaded");

	/**
	 * Same layout as MODSTATUSMESSAGE with sync wording, so STATUSMESSAGE.get(SYNCFAILED) returns
	 * "zrpt.conn.js.syncstatus.failed".
	 */
	public static final List<String> STATUSMESSAGE = Arrays.asList("zrpt.conn.js.sync_in_progress","zrpt.conn.js.sync_in_progress",
			"zrpt.conn.js.syncstatus.failed","zrpt.conn.js.syncstatus.paused","zrpt.conn.js.syncstatus.canceled",
			"zrpt.conn.js.syncstatus.success","zrpt.conn.js.syncstatus.partialsuccess","zrpt.conn.js.syncstatus.uploaded");

	/**
	 * Status codes that index MODSTATUSMESSAGE and STATUSMESSAGE. They must stay contiguous from 0
	 * to match those lists.
	 */
	public static final int SYNCSTARTED = 0;
	public static final int SYNCINPROGRESS = 1;
	public static final int SYNCFAILED = 2;
	public static final int SYNCPAUSED = 3;
	public static final int SYNCCANCELED = 4;
	public static final int SYNCSUCCESS = 5;
	public static final int SYNCPARTIALSUCCESS = 6;
	public static final int SYNCUPLOADED = 7;

	public static final int MAXSYNCCOUNT = 5;

	public static final String CLOUDDBGROUP = "clouddb";
	public static final String LOCALFILEGROUP = "localfile";
	/**
	 * A java.text.SimpleDateFormat-style pattern: two-digit day, month, four-digit year, then a
	 * 24-hour clock with seconds.
	 */
	public static final String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";


	public static final String DUMMYIMPSTRFAILED = "QUERYFAILED";
	public static final String DUMMYIMPSTRSUCCESS = "SUCCESS";

	/*Below are the DBPROPERTYCONSTANTS*/
	public static final String DB_TYPE_NAME = "NAME";
	public static final String DB_TYPE_NAME_KEY = "DISPLAY_NAME_KEY";
	public static final String DRIVER_CLASS_NAME = "DRIVER_CLASS";
	public static final String OP_DRIVER_CLASS_NAME = "OP_DRIVER_CLASS";
	public static final String JDBCURL = "JDBCURL";
	public static final String INSTANCENAMEPARAM = "INSTANCENAME";
	public static final String S3OUTPUTLOCATIONPARAM = "S3OUTPUTLOCATION";
	public static final String AWSREGIONPARAM = "AWSREGION";
	public static final String PROJECTIDPARAM = "PROJECTID";
	public static final String WAREHOUSENAMEPARAM = "WAREHOUSENAME";
	public static final String DATABASENAMEPARAM = "DATABASENAME";
	public static final String REQUIREMENT = "REQUIREMENT";
	/**
	 * Brackets that mark an optional part of a JDBC URL template.
	 */
	public static final String JDBCOPTIONALPARAMSTARTCHAR = "[";
	public static final String JDBCOPTIONALPARAMENDCHAR = "]";

	public static final String SIDPARAM = "SID";

	public static final String DATABASENAME_REQUIRED = "DATABASENAME_REQUIRED";

	public static final String SAMPLE_QUERY = "SAMPLE_QUERY";
	public static final String SAMPLE_QUERY_WITH_SCHEMA = "SAMPLE_QUERY_WITH_SCHEMA";
	public static final String SELECT_TABLE_QUERY = "SELECT_TABLE_QUERY";
	public static final String SELECT_TABLE_QUERY_WITH_SCHEMA = "SELECT_TABLE_QUERY_WITH_SCHEMA";
	public static final String SEND_USER_NAME_FOR_TABLES_LIST = "SEND_USER_NAME_FOR_TABLES_LIST";
	public static final String SEND_DBNAME_AS_SCHEMA_PATTERN = "SEND_DBNAME_AS_SCHEMA_PATTERN";
	public static final String SEND_DBNAME_AS_CATALOG = "SEND_DBNAME_AS_CATALOG";
	public static final String SEND_DBNAME_IN_CAPS_AS_CATALOG = "SEND_DBNAME_IN_CAPS_AS_CATALOG";
	/**
	 * Placeholder tokens swapped into query templates. Although named REGEX, they are literal text
	 * in angle brackets.
	 */
	public static final String TABLENAMEREGEX = "<TABLENAME>";
	public static final String SCHEMANAMEREGEX = "<SCHEMANAME>";

	/**
	 * The property flag name differs from the constant's name, so code must refer to the constant
	 * rather than to the name text.
	 */
	public static final String FETCH_SIZE_INTEGER_MIN_VALUE  = "SET_FETCHSIZE_AS_INTEGER_MIN_VALUE"; 

	/*---------Below are the JDBC URL REGEX values-----*/
	public static final String JDBCHOSTNAMEREGEX = "<HOSTNAME>";
	public static final String JDBCDOMAINNAMEREGEX = "<DOMAINNAME>";
	public static final String JDBCPORTNUMBERREGEX = "<PORT>";
	public static final String JDBCDATABASENAMEREGEX = "<DATABASENAME>";
	public static final String JDBCLEFTLITERALREGEX = "<LEFTLITERAL>";
	public static final String JDBCRIGHTLITERALREGEX = "<RIGHTLITERAL>";

	public static final String PARAM_OPEN = "<";
	public static final String PARAM_CLOSE = ">";

	/*---------Below are the DBPROPERTY constants------*/
	public static final String PORTJSON = "DEFAULT_PORT";
	public static final String SERVICESJSON = "SERVICES";
	public static final String DBTYPEDISPLAYNAME = "DISPLAYNAME";
	public static final String OPTIONAL_PARAMS = "OPTIONAL_PARAMS";										  
	public static final String PROPERTY_PARAMS = "PROPERTY_PARAMS";
	public static final String SET_PROXY = "SET_PROXY";
	public static final String SET_PROXY_IN_URL = "SET_PROXY_IN_URL";


	public static final String SYNTAX = "SYNTAX";
	public static final String SSL = "SSL";
	public static final String OAUTH = "OAUTH";

	/**
	 * Domain suffix of Snowflake account hosts. It starts with a dot so it can go straight after
	 * an account name.
	 */
	public static final String SNOWFLAKE_ENDPOINT_CONST = ".snowflakecomputing.com";

	public static final String HOSTNAME_TAG = "HOSTNAME_TAG";
	public static final String HOSTNAME_REQUIRED  = "HOSTNAME_REQUIRED";
	public static final String SSH_TUNNELLING_REQUIRED  = "SSH_TUNNELLING_REQUIRED";
	public static final String SCHEMA_REQUIRED = "SCHEMA_REQUIRED";
	public static final String LIVECONNECT_REQUIRED = "LIVECONNECT_REQUIRED";
	public static final String DEFAULT_ENABLED = "DEFAULT_ENABLED";
	public static final String PROPERTY_KEY = "PROPERTY_KEY";
	public static final String TABLE_TYPE = "TABLE_TYPE";

	/**
	 * Ends with an underscore, so it serves as a prefix with more text joined on to form the full
	 * key.
	 */
	public static final String HELP_LINK = "HELP_LINK_";

	/* Below are the ThreadPool properties for DBTask*/
	public static final String ZR_DB_CONNECTOR_THREADPOOL_NAME = AppResources.getProperty("zr.task.dbconnector.threadpoolname");

}
