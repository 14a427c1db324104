/*
 * Constants shared by the DC-movement export and import code: the scheduler task descriptors, the
 * status codes written to the export and import user and database records, and positions within
 * object arrays.
 */
package com.adventnet.zoho.db.dcm;

public interface DCMConstants {

    // Task class info
    String[] ZDB_DCEXPORT_SCH_DETAILS = {"DCMExportSchTask", "com.adventnet.zoho.db.dcm.DCMExportSchTask", "DCEXPORTZSOID"};
    /**
     * Each descriptor holds the task name, the task class name and the name of a ZSOID input key.
     */
    String[] ZDB_DCIMPORT_SCH_DETAILS = {"DCMImportSchTask", "com.adventnet.zoho.db.dcm.DCMImportSchTask", "DCIMPORTZSOID"};
    
    int DFSID = 0;
    int DCMIMPORTID = 1;
    int DBNAME = 2;
    
    // ZDBDCMExportUserInfo constants
    int DCM_EXPORT_SCHEDULED_FORUSER = 0; 
    int DBEXPORTINITIATED = 1; 
    int DBEXPORTCOMPLETED = 2; 
    int USEREXPORTCOMPLETED = 3; 
    /**
     * DCMExportSchTask writes this status whenever the export throws.
     */
    int USEREXPORTFAILED = 4;
    
    // ZDBDCMExportDBInfo constants
    int DCM_EXPORT_SCHEDULED_FORDB = 1;
    int DCM_EXPORT_SUCCESS_FORDB = 2;
    
    // ZDBDCMImportUserInfo constants
    int DCM_IMPORT_SCHEDULED_FORUSER = 0;
    int DOWNLOADFROMIAMCOMPLETE = 1;
    int WRITEINDFSCOMPLETE = 2;
    int DCMIMPORTSUCCESS = 3;
    int DCMIMPORTFAILED = 4;
    
    // ZDBDCMImportDBInfo constants
    int DFSUPLOADCOMPLETE = 1;
    int DCMDBIMPORTCOMPLETE = 2;
    int DCMDBIMPORTFAILED = 3;
    
    // Indexes for object
    int DCMEXPORTID = 0;
    int DBID = 1;
    int DFS = 2;
    
    // Table details File name 
    String PRE_OP_TBL_DETS_FILENAME = "_ZA_DCM_PreOp.json";
}
