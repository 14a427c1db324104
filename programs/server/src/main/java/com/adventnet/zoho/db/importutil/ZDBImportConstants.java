/*
 * Holds shared constants for the import code: per-row error actions, paths built from application
 * properties, index positions into two settings arrays, update-mode keys, and limits for temporary
 * indexes. As interface fields, every member is implicitly public static final, including the two
 * arrays that lack those modifiers.
 */
package com.adventnet.zoho.db.importutil;

import com.zoho.sas.container.AppResources;

public interface ZDBImportConstants {
	
	public static final String DD_XML_NAME = "___ZDBDATADICTIONARY.xml";
	public static final String CSV_ID_PREFIX = "_ID_";
	
	 
	
	/**
	 * Values 0 to 3 are per-row error actions, while NO_ERROR, ERROR and UPGRADE use negative
	 * values, so the two groups never share a value.
	 */
	public static final int RESET_VALUE = 0;
	public static final int SKIP_ROW = 1;
	public static final int ABORT = 2;
	public static final int WARNED = 3;
	public static final int NO_ERROR = -1;
	public static final int ERROR = -2;
	public static final int UPGRADE = -3;
	
	/**
	 * Both paths are computed once, when the interface is initialized; if a property is absent,
	 * concatenation yields the text "null" followed by the suffix.
	 */
	public static final String PARSED_FILE_DIR = AppResources.getProperty("service.startPath")+"/parseddata/";
	public static final String ASPOSE_LICENSE_PATH = AppResources.getProperty("server.dir")+"/licenses/Aspose.Total.Java.lic";
	public static final String IMPORT_TIME_EXCEED_MESSAGE = "zrpt.javaerr.import.importconst.timeexceed";
	public static final String MILLI = "MILLI";
	
	
	/**
	 * Positions 0 to 5 index one settings array, from import type through sheet name.
	 */
	public static final int ZDB_EIPS_IMPORTTYPE=0;
         public static final int ZDB_EIPS_FILETYPE=1;
         public static final int ZDB_EIPS_FILELOCATION=2;
         public static final int ZDB_EIPS_MATCHCOLS=3;
         public static final int ZDB_EIPS_URL=4;
         public static final int ZDB_EIPS_GSHEETNAME=5;

	
	/**
	 * Positions 0 to 9 index a second array of parsing options. Their numbers overlap those above,
	 * so each group applies only to its own array.
	 */
	public static final int ZDB_EIPS_FIRSTROWHEADER=0;
	public static final int ZDB_EIPS_DATEFORMAT=1;
	public static final int ZDB_EIPS_IMP_SEPARATOR=2;
	public static final int ZDB_EIPS_SKIPROWS=3;
	public static final int ZDB_EIPS_TEXTQUALIFIER=4;
	public static final int ZDB_EIPS_COMMENTCHAR=5;
	public static final int ZDB_EIPS_ONIMPERROR=6;
	public static final int ZDB_EIPS_THOUSANDSEP=7;
	public static final int ZDB_EIPS_DECIMALSEP=8;  
	public static final int ZDB_EIPS_RETAINCOLNAMES=9;

public static final String DELETE_UPDATE_ADD_PARENT="IMPORT_DeleteUpdateAddOperationInParent";

public static final String UPDATE_ONLY="IMPORT_UpdateOnly";
public static final String UPDATE_ADD="IMPORT_UpdateAdd";
public static final String UPDATE_LOOKUP_COLUMN="IMPORT_UpdateLookupColumn";
    String[] GDRIVE_CSV_EXTNS = new String [] {"CSV","TSV","TXT"};

          public static final int TEMP_IDX_COUNT =200000;
  public static final int IDX_KEY_LENGTH =1024;
  

 /**
  * Pairs a task name with the fully qualified class name at index 1.
  */
 static final String[] IMPORT_SCH_CLASS_DETAILS = {"ScheduleTask", "com.adventnet.zoho.db.importutil.ZDBScheduleTask"};
  
}
