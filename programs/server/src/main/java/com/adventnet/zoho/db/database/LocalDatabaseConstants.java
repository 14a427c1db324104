/*
 * Shared constants for on-premise databases. They cover the storage folder, the index layouts of a
 * connection-information row and of an on-premise query row, numeric database-type codes with
 * their display labels, query-type and SSH-authentication codes, and fixed names and message
 * texts. Every field of an interface is implicitly public, static and final, so implementing
 * classes read them by bare name.
 */
package com.adventnet.zoho.db.database;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface LocalDatabaseConstants {

	// Server Folder Constants
	public static final String ONPREMISEDB_FILE_DIR = AppResources.getProperty("service.startPath") + File.separator + "localdbdata";//server folder
	
	// DB CONNECTION INFORMATIONS
	public static final int CONNECTIONID_IDX = 0;
	public static final int SERVICENAME_IDX = 1;
	public static final int DBTYPE_IDX = 2;
	public static final int HOSTNAME_IDX = 3;
	public static final int INSTANCENAME_IDX = 4;
	public static final int SID_IDX = 5;
	public static final int LOCALDBNAME_IDX = 6;
	public static final int PORT_IDX = 7;
	public static final int DBUSERNAME_IDX = 8;
	public static final int DBPASSWORD_IDX = 9;
	public static final int USESSHTUNNELING_IDX = 10;
	public static final int SSHHOSTNAME_IDX = 11;
	public static final int SSHPORT_IDX = 12;
	public static final int SSHUSERNAME_IDX = 13;
	public static final int SSHAUTHTYPE_IDX = 14;
	public static final int SSHPASSWORD_IDX = 15;
	public static final int USESSL_IDX = 16;
	public static final int CREATEDBY_IDX = 17;
	public static final int MODIFIEDBY_IDX = 18;
	public static final int CREATEDTIME_IDX = 19;
	public static final int MODIFIEDTIME_IDX = 20;
	public static final int DATABASEID_IDX = 21;
	public static final int ADDSSHKEY_IDX = 22;
	/**
	 * ADDSSHKEY_IDX and ACCEPTEDFINGERPRINT_IDX lie beyond CONNINFO, which has 22 names for
	 * indices 0 to 21.
	 */
	public static final int ACCEPTEDFINGERPRINT_IDX = 23;
	
	// ONPREMISE DB INFORMATIONS
	public static final int ONPREMISEQUERYTYPE_IDX = 17;
	/**
	 * These reuse slots 17 to 19, which CONNINFO gives to CREATEDBY, MODIFIEDBY and CREATEDTIME,
	 * so they index a different row layout.
	 */
	public static final int ONPREMISETBNAME_IDX = 18;
	public static final int ONPREMISECUSTOMQUERY_IDX = 19;
	
	
	/**
	 * Position i holds the column name for index constant i, e.g. DATABASEID_IDX 21 gives DBID;
	 * Arrays.asList yields a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> CONNINFO = Arrays.asList(new String[]{"CONNECTIONID","SERVICENAME","DBTYPE","HOSTNAME","INSTANCENAME","SID","LOCALDBNAME","PORT","DBUSERNAME","DBPASSWORD","USESSHTUNNELING","SSHHOSTNAME","SSHPORT","SSHUSERNAME","SSHAUTHENTICATIONTYPE","SSHPASSWORD","USESSL","CREATEDBY","MODIFIEDBY","CREATEDTIME","MODIFIEDTIME","DBID"});

	// DB DETAILS
	// Static identifier for LocalDatabase
	public static final String LOCALHOST = "localhost";
	public static final int LOCALPORT = 0;
	/**
	 * Type codes double as indexes into DBTYPE_LABEL; AZURE is 7 and AMAZONRDS 8 despite their
	 * declaration order, and the codes run without gaps from 0 to 15.
	 */
	public static final int MYSQL = 0;
	public static final int SQLSERVER = 1;
	public static final int ORACLE = 2;
	public static final int POSTGRESQL = 3;
	public static final int SYBASE = 4;
	public static final int DB2 = 5;
	public static final int REDSHIFT = 6;
	public static final int AMAZONRDS = 8;
	public static final int AZURE = 7;
	public static final int OTHERS = 9;
	public static final int AURORA = 10;
	public static final int MARIADB = 11;
	public static final int LOCALDB = 12;
	public static final int INFORMIX = 13;
	public static final int PERVASIVE = 14;
	public static final int MONGODB = 15;
	
	/**
	 * Sixteen labels, one per code, so DBTYPE_LABEL.get(MONGODB) is "Mongo DB"; a new type needs
	 * its label at the matching position.
	 */
	public static final List<String> DBTYPE_LABEL = Arrays.asList(new String[]{"MySQL","SQL Server","Oracle","PostgreSQL","Sybase","DB2","Amazon Redshift","Microsoft Azure","Amazon RDS","Others","Amazon Aurora","Maria DB","Local Database","IBM Informix", "Pervasive SQL","Mongo DB"});

	/**
	 * Shares slot 6 with LOCALDBNAME_IDX.
	 */
	public static final int ONPREMISEDBNAME_IDX = 6;
	public static final String ONPREMISEDBNAME = "ONPREMISEDBNAME";
	
	public static final String ONPREMISEQUERYTYPE = "ONPREMISEQUERYTYPE";
	public static final String ONPREMISETBNAME = "ONPREMISETBNAME";	
	public static final String ONPREMISECUSTOMQUERY = "ONPREMISECUSTOMQUERY";	
	public static final String ENCRYPTED_ONPREMISETBNAME = "ENCRYPTED_ONPREMISETBNAME";
	public static final String ENCRYPTED_ONPREMISESCHEMA = "ENCRYPTED_ONPREMISESCHEMA";	
	public static final String ENCRYPTED_ONPREMISECUSTOMQUERY = "ENCRYPTED_ONPREMISECUSTOMQUERY";
	
	/**
	 * -1 is distinct from both query-type codes 1 and 2.
	 */
	public static final int NULL_QUERYTYPE = -1;
	public static final int SINGLETABLE_NO = 1;
	public static final int CUSTOMQUERY_NO = 2; 
	
	public static final int SSHAUTH_PASSWORD = 1;
	public static final int SSHAUTH_PUBLICKEY = 2;
	
	/**
	 * The null Long and the primitive -10 are distinct values, so comparisons against
	 * NULL_CONNECTIONID must handle null rather than unboxing.
	 */
	public static final Long NULL_CONNECTIONID = null;
	public static final long DEFAULT_CONNECTIONID=-10;
	/**
	 * A SimpleDateFormat-style pattern with the day before the month and hours on a 24-hour clock.
	 */
	public static final String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";
	
	public static final String ADMIN = "ADMIN";
	public static final String DBOWNER = "DBOWNER";
	public static final String SHARED_USER = "SHARED_USER";
	
	public static final String DATABASE = "DATABASE";
	public static final String FILELOCATION = "LOCALDATABASE";
	public static final String ONPREMISEDATABASEDATA = "ONPREMISEDATABASEDATA";
	
	/**
	 * Pairs a task name with a fully qualified class name; final fixes only the reference, so the
	 * array's elements can still be changed.
	 */
	public static final String[] LOCALDB_SCH_CLASS_DETAILS = new String[] {"LocalDBScheduleTask", "com.adventnet.zoho.db.database.ZDBLocalDBScheduleTask"};
	
	
	/**
	 * CONNECTION_TIME_OUT and SOCKET_TIME_OUT differ in wording and capitalisation, so each must
	 * be matched on its own.
	 */
	public static final String CONNECTIION_REFUSED = "Connection refused";
	public static final String NO_ROUTE_TO_HOST = "No route to host";
	public static final String CONNECTION_TIME_OUT = "Connection timed out";
	public static final String SOCKET_TIME_OUT = "connect timed out";
	
	public static final String TYPE_LOCALDB = "LOCALDB";
	public static final String TYPE_LOCALFILE = "LOCALFILE";
	
}
