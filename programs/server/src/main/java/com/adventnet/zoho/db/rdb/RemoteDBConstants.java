/*
 * Shared integer codes, lookup maps, quoting strings and property keys for remote database
 * connections. Index constants address positions in connection-detail and sync-detail rows, and
 * type and service codes translate to and from display text through unmodifiable maps. Sync status
 * codes double as indexes into STATUSMESSAGE, so their order must match that list.
 */
package com.adventnet.zoho.db.rdb;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*************************************************************************
 * This class holds the RDB constants.
 *
 * Usage :
 * 	   refer the variable you need
 ************************************************************************/
public class RemoteDBConstants {
	
	/**
	 * Positions in the connection-detail array. For example, RDBDesignSyncTask reads the
	 * connection id at 0, the database name at 5 and the SID at 16.
	 */
	public static final int CONNECTIONID 				=  0 ;
	public static final int HOST 						=  1 ;
	public static final int PORT 						=  2 ;
	public static final int USERNAME 					=  3 ;
	public static final int PASSWORD 					=  4 ;
	public static final int DBNAME 						=  5 ;
	public static final int SERVICENAME 				=  6 ;
	public static final int DBTYPE		 				=  7 ;
	public static final int OWNER_ZUID 					=  8 ;
	public static final int DBID 						=  9 ;
	public static final int MODIFIEDBY 					=  10 ;
	public static final int CREATEDTIME 				=  11 ;
	public static final int MODIFIEDTIME 				=  12 ;
	public static final int LASTSYNCTIME                =  13 ; 
	public static final int USESSL						=  14 ;
	public static final int INSTANCENAME				=  15 ;
	public static final int SID							=  16 ;
	public static final int SYNCSTATUS					=  17 ;
	public static final int SYNCSTATUSDETAILS			=  18 ;
	
	/**
	 * Only MySQL, SQL Server, Oracle and PostgreSQL have text names and entries in
	 * DBTYPETXT_VAL_MAP; AURORA and MARIADB have no text mapping here.
	 */
	public static final int MYSQL   					=  0 ;
	public static final int SQLSERVER 					=  1 ;
	public static final int ORACLE 						=  2 ;
	public static final int POSTGRESQL 					=  3 ;
	public static final int AURORA                   	= 4;
	public static final int MARIADB 					=  5 ;
	public static final String MYSQLTXT 				=  "MySQL" ;
	public static final String SQLSERVERTXT 			=  "SQLServer" ;
	public static final String ORACLETXT				=  "Oracle" ;
	public static final String POSTGRESQLTXT			=  "PostgreSQL" ;
	public static final String LOCALHOST				= "localhost";

	/**
	 * Service codes run 0 to 5, and OPLOCALDB uses 9.
	 */
	public static final int AMAZONRDS   				=  0 ;
	public static final int REDSHIFT 					=  1 ;
	public static final int AZURE 						=  2 ;
	public static final int OTHERCLOUDDB 				=  3 ;
	public static final int GOOGLECLOUD 				= 4 ;
	public static final int HEROKU 						= 5 ;
	
	public static final int OPLOCALDB   				=  9 ;
	

	
	public static final String AMAZONRDSTXT  			=  "Amazon RDS" ;
	public static final String REDSHIFTTXT 				=  "Redshift" ;
	public static final String AZURETXT  				=  "SQL Azure" ;
	public static final String OTHERCLOUDDBTXT 			=  "Cloud Database" ;
	public static final String LOCALDBTXT 				=  "Local Database" ;
    

	/**
	 * GOOGLECLOUD and HEROKU have no entries, so lookups for codes 4 and 5 return null.
	 */
	public static final Map<Integer,String> SERVICENAME_TEXT_MAP;

   static{

	   Map<Integer,String> temp = new HashMap<Integer,String>();
	   temp.put(AMAZONRDS, AMAZONRDSTXT);
	   temp.put(REDSHIFT, REDSHIFTTXT);
	   temp.put(AZURE, AZURETXT);
	   temp.put(OTHERCLOUDDB, OTHERCLOUDDBTXT);
	   temp.put(OPLOCALDB, LOCALDBTXT);
	   temp = Collections.unmodifiableMap(temp);
       SERVICENAME_TEXT_MAP = temp;
 
}
   /**
    * The reverse map is keyed by lower-cased text, so callers must lower-case before the lookup:
    * "sql azure" gives 2. Amazon RDS is not included.
    */
   public static final Map<String,Integer> SERVICENAMETXT_VAL_MAP;

   static{
	   Map<String,Integer> temp = new HashMap<String,Integer>();
	   temp.put(REDSHIFTTXT.toLowerCase(), REDSHIFT);
	   temp.put(AZURETXT.toLowerCase(), AZURE);
	   temp.put(OTHERCLOUDDBTXT.toLowerCase(), OTHERCLOUDDB);
	   temp.put(LOCALDBTXT.toLowerCase(), OPLOCALDB);
	   temp = Collections.unmodifiableMap(temp);
       SERVICENAMETXT_VAL_MAP = temp;
       }
   
   /**
    * The keys are lower-cased as well, so "postgresql" gives 3.
    */
   public static final Map<String,Integer> DBTYPETXT_VAL_MAP;
   static{
	   Map<String, Integer> temp = new HashMap<String, Integer>();
	   temp.put(MYSQLTXT.toLowerCase(), MYSQL);
	   temp.put(SQLSERVERTXT.toLowerCase(), SQLSERVER);
	   temp.put(ORACLETXT.toLowerCase(), ORACLE);
	   temp.put(POSTGRESQLTXT.toLowerCase(), POSTGRESQL);
	   temp = Collections.unmodifiableMap(temp);
       DBTYPETXT_VAL_MAP = temp;
   }
   /**
    * Only Redshift (mapped to PostgreSQL, 3) and Azure (mapped to SQL Server, 1) have an implied
    * database type.
    */
   public static final Map<Integer,Integer> SERVICENAME_DBTYPE_MAP;
   static{
	   Map<Integer, Integer> temp = new HashMap<Integer, Integer>();
	   temp.put(REDSHIFT, POSTGRESQL);
	   temp.put(AZURE, SQLSERVER);
	   temp = Collections.unmodifiableMap(temp);

       SERVICENAME_DBTYPE_MAP = temp;
   }


   public static final String AZURE_ENABLE_PROP = "zdb.azure.live.enabled";
   public static final String RDB_IPCHECK_PROP = "zdb.rdb.ipcheck";


   public static final String RDB_ENABLED_SERVICENAMEDBTYPES_PROP = "zdb.rdb.enabled.servicenamesanddbtypes";	
   public static final String RDB_ENABLED_SERVICENAMEDBTYPESFORUSERS_PROP = "zdb.rdb.enabled.servicenamesanddbtypes.users";
   /**
    * The start and end markers are the same literal "$#". The regex forms escape it for split or
    * replaceAll, and the PostgreSQL table form also matches a trailing underscore.
    */
   public static final String RDB_QUALIFIER_START = "$#";
   public static final String RDB_QUALIFIER_END = "$#";
   public static final String RDB_QUALIFIER_START_REGEX = "\\$\\#";
   public static final String RDB_QUALIFIER_END_REGEX_FOR_PGTABLE = "\\$\\#_";
   public static final String RDB_QUALIFIER_END_REGEX = "\\$\\#";
   public static final String RDB_SCHEMA_QUALIFIER = "__SEPARATOR__";
   public static final String RDB_SCHEMA_QUALIFIER_REGEX = "__SEPARATOR__";
   
   public static final String RDB_DISABLE_EXCLUDE_CLIENTPORTAL_ADMIN_PROP = "zdb.rdb.disable.exclude.clientportal";

   /**
    * These are identifier quotes: a backtick for MySQL and a double quote for PostgreSQL. The
    * schema value joins a quoted schema and table, as in "s"."t".
    */
   public static final String RDB_MYSQL_QUALIFIER = "`";
   public static final String RDB_PGSQL_QUALIFIER = "\"";
   public static final String RDB_SQL_SCHEMA_QUALIFIER_VALUE = "\".\"";
   public static final String RDB_SQL_SCHEMA_QUALIFIER_WITHOUT_QUOTATION_VALUE = ".";
   
   /**
    * Codes 0 to 7 classify the design mismatches a sync can find.
    */
   public static final int RDB_TABLE_NOT_EXISTS = 0 ;
   public static final int RDB_COL_NOT_EXISTS 	= 1 ;
   public static final int RDB_COL_TYPE_ERR 	= 2 ;
   public static final int RDB_COL_REF_ADD 		= 3 ;
   public static final int RDB_COL_REF_DEL 		= 4 ;
   public static final int RDB_COL_REF_CHANGE 	= 5 ;
   public static final int RDB_COL_ADD 			= 6 ;
   public static final int RDB_COL_TYPE_REF 		= 7 ;
   
   /**
    * Codes 0 to 6 name the kinds of column change applied to a mismatch.
    */
   public static final int COL_REMAP			= 0 ;
   public static final int COL_DATATYPE 		= 1 ;
   public static final int COL_DEL 				= 2 ;
   public static final int COL_ADD 				= 3 ;
   public static final int COL_CONVERT_REF 		= 4 ;
   public static final int COL_REF_DEL			= 5 ;
   public static final int COL_REF_MOD			= 6 ;

   
   /**
    * Each status is also an index into STATUSMESSAGE: 0 and 1 both map to the in-progress key, 2
    * and 3 map to the mismatch keys, and 4 maps to the failed key.
    */
   public static final int SYNCSTARTED		= 0 ;
   public static final int SYNCINPROGRESS	= 1 ;
   public static final int SYNCMISMATCHFOUND= 2 ;
   public static final int SYNCNOMISMATCHFOUND= 3 ;
   public static final int SYNCFAILED		= 4 ;
   
   /**
    * Arrays.asList returns a fixed-size list, and a status outside 0 to 4 makes get throw
    * IndexOutOfBoundsException.
    */
   public static final List<String> STATUSMESSAGE = Arrays.asList("zrpt.conn.js.sync_in_progress","zrpt.conn.js.sync_in_progress","zrpt.conn.js.syncstatus.mismatch.found","zrpt.conn.js.syncstatus.mismatch.not.found","zrpt.conn.js.syncstatus.failed");

   /* ------------- For sync design details table ---------------*/
   public static final int CONNECTIONID_IDX        =  0 ;
   /**
    * Positions in a sync-design-details row, next to CONNECTIONID_IDX at 0.
    */
   public static final int SYNCSTATUS_IDX		   =  1 ;
   public static final int SYNCDETAIL_IDX		   =  2 ;
   public static final int LASTFETCHTIME_IDX	   =  3 ;

   /**
    * Database property keys that RemoteDBCachingManager writes and deletes for each database.
    */
   public static final String REMOTEDB_CACHING_ENABLED   		 = "REMOTEDB_CACHING_ENABLED";
   public static final String REMOTEDB_CACHING_TTL   			 = "REMOTEDB_CACHING_TTL";
   public static final String REMOTEDB_PREGEN_INSTANCEID	 	 = "REMOTEDB_PREGEN_INSTANCEID";

 }
