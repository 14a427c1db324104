/*
 * Plain copy-database task. Its constructors only forward to the matching ZDBCopyDBTask
 * constructors, and it supplies fixed copy options that vary only by onlyTables. It does nothing
 * after the copy and, when asked, works out the creating service from the source database.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;

import java.util.ArrayList;

public class ZDBBasicCopyDBTask extends ZDBCopyDBTask {

    public ZDBBasicCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc, boolean copyWithData, boolean isPublic) {

        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic);
    }

    public ZDBBasicCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc, boolean copyWithData, boolean isPublic, boolean copyWithImportSource) {

        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic, copyWithImportSource);
    }

    public ZDBBasicCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc, boolean copyWithData, boolean isPublic, String createdByService) {

        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic, createdByService);
    }

    public ZDBBasicCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc, boolean copyWithData, boolean isPublic, String createdByService, boolean onlyTables) {

        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic, createdByService, onlyTables);
    }

    public ZDBBasicCopyDBTask(Long dbToCopy, String newDBName, String newDBDesc, boolean copyWithData, boolean isPublic, String createdByService, boolean onlyTables, ArrayList<Long> selectedObjIds, ZDBCopyDBOptsHandler cpyDBOptsHandler) {
        super(dbToCopy, newDBName, newDBDesc, copyWithData, isPublic, createdByService, onlyTables, selectedObjIds, cpyDBOptsHandler);
    }

    @Override
    protected ZDBCopyDBOptions getCopyDBOptions() throws Exception {

        // Only the last flag depends on the task; the other three are fixed for every basic copy.
        return new ZDBCopyDBOptions(false, false, true, onlyTables);
    }

    /**
     * Left empty, so a basic copy sets no response attribute and changes no user property after it
     * completes.
     */
    @Override
    protected void copyDBEndListener(Long newDBID, ZDBMetaDataFetchUtil.MetaDataFetcher mf, ZDBRequest req) throws Exception {

    }

    @Override
    protected String getCreatedByService(ZDBRequest req) throws Exception {

        // This overwrites the field, so a service passed to the constructor is replaced by the one
        // derived from req and dbToCopy.
        createdByService = ZDBCopyDBUtil.getCreatedByServiceForNewDB(req, dbToCopy);

        return createdByService;
    }
}
