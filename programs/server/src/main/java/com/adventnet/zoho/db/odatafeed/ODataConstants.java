/*
 * Shared constants for the OData import code, which implementing classes use unqualified: a data
 * directory path, index positions into import-schedule rows and data-source rows, the data-source
 * column labels, authentication-type codes, version strings and a date pattern.
 */
package com.adventnet.zoho.db.odatafeed;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface ODataConstants extends CloudDBConstants
{

	/**
	 * Built once, when the interface is initialized, from the "service.startPath" property, with a
	 * trailing separator so file names can be appended directly.
	 */
	public static final String ODATA_FILE_DIR = AppResources.getProperty("service.startPath") + File.separator  + "clouddbdata" + File.separator;
	
	/**
	 * Positions 0 to 11 of the fields in an import-schedule row; changing a value changes which
	 * field is read at that position.
	 */
	public static final int ODATA_IMP_SCH_OBJID = 0;
	public static final int ODATA_IMP_SCH_FILETYPE = 1;
	public static final int ODATA_IMP_SCH_QUERYURL = 2;
	public static final int ODATA_IMP_SCH_IMPORTTYPE = 3;
	public static final int ODATA_IMP_SCH_MATCHCOLS = 4;
	public static final int ODATA_IMP_SCH_DATEFORMAT = 5;
	public static final int ODATA_IMP_SCH_ONIMPERROR = 6;
	public static final int ODATA_IMP_SCH_FAILURECOUNT  = 7;
	public static final int ODATA_IMP_SCH_CANADDNEWCOLUMN  = 8;
	public static final int ODATA_IMP_SCH_SCHFAILUREWARNMAILCOUNT  = 9;
	public static final int ODATA_IMP_SCH_ISAUTHENTICATED  = 10;
	public static final int ODATA_IMP_SCH_CONNECTIONID  = 11;

	/**
	 * Positions 0 to 15 match, in order, the first sixteen entries of ODATADATASOURCE_LABEL, so
	 * both must change together.
	 */
	public static final int CONNECTIONID = 0;
	public static final int DBID = 1;
	public static final int ODATAURL =2;
	public static final int USERNAME = 3;
	public static final int PASSWORD = 4;
	public static final int ODATAVERSION = 5;
	public static final int AUTHTYPE = 6;
	public static final int CREATEDBY = 7;
	public static final int CREATEDTIME = 8;
	public static final int MODIFIEDBY = 9;
	public static final int MODIFIEDTIME = 10;
	public static final int FAILURECOUNT = 11;
	public static final int SCHEDULEFAILUREWARNMAILCOUNT = 12;
	public static final int SYNCNOWCOUNT = 13;
	public static final int LASTSYNCTIME = 14;
	public static final int ROOTURL = 15;
	/**
	 * Nineteen labels; the last three have no index constant here. Arrays.asList gives a
	 * fixed-size list: set works, but add and remove throw UnsupportedOperationException.
	 */
	public static final List<String> ODATADATASOURCE_LABEL = Arrays.asList("CONNECTIONID","DBID","ODATAURL","USERNAME","PASSWORD", "ODATAVERSION","AUTHTYPE","CREATEDBY","CREATEDTIME","MODIFIEDBY","MODIFIEDTIME","FAILURECOUNT","SCHEDULEFAILUREWARNMAILCOUNT","SYNCNOWCOUNT","LASTSYNCTIME","ROOTURL", "ENCRYPTED_ROOTURL", "ENCRYPTED_USERNAME", "ENCRYPTED_PASSWORD");
	public static final int CREATEODATADATASOURCE_SIZE = 9;
	public static final long DEFAULT_ID = -10L;
	public static final String FILETYPE = "CSV";
	public static final String ODATAGROUP = "odata";
	public static final int MAXSYNCCOUNT = 5;
	public static final String ODATA_V2 = "2.0";
	public static final String ODATA_V4 = "4.0";
	/**
	 * Day before month and a 24-hour clock (HH).
	 */
	public static final String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";
	public static final String DUMMYIMPSTRFAILED = "QUERYFAILED";
	public static final String DUMMYIMPSTRSUCCESS = "SUCCESS";
	/**
	 * Auth-type codes; the import tasks read two extra credential values only for codes 2 and 3.
	 */
	public static final int BASIC = 1;
	public static final int OAUTH1 = 2;
	public static final int OAUTH2 = 3;
	public static final int IMP_ODATA_OAUTH_PROP_LENGTH = 11;
	/**
	 * A separate 0 to 4 numbering, independent of the data-source positions above, so the same
	 * number names different fields depending on the array read.
	 */
	public static final int ODATA_AUTHTYPE = 0;
	public static final int ODATA_USERNAME = 1;
	public static final int ODATA_PASSWORD = 2;
	public static final int ODATA_OAUTH = 3;
	public static final int ODATA_PREFIX = 4;
}
