/*
 * Copies objects from a source database into an existing destination database. It reuses the
 * copy-task flow with no new name or description, with data and the public flag off, and with a
 * fixed creating service. executeInTxn is overridden to run the copy steps directly against
 * destDBID, without the base version's nested transaction or its permission, scheduler and
 * user-count steps.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBFormatAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;

/**
 * API for copy objects from one db to another
 * 
 */
public class ZDBCopyObjects extends ZDBCopyDBTask
{
    Long destDBID=null;

    public ZDBCopyObjects(Long dbToCopy,Long destDBID)
    {
        super(dbToCopy,null,null,false,false,"zdbintegreports"); 
        this.destDBID=destDBID;
    }

    @Override
    protected ZDBCopyDBOptions getCopyDBOptions() throws Exception {
        return new ZDBCopyDBOptions(false, false, true, onlyTables);
    }

    @Override
    protected void copyDBEndListener(Long newDBID, ZDBMetaDataFetchUtil.MetaDataFetcher mf, ZDBRequest req) throws Exception {
    }
     /**
      * Data is populated whenever copyWithData is set, whatever the separation setting; the
      * constructor sets it to false. Query tables, dashboards and formats then go to destDBID
      * rather than to the new ID.
      */
     public Long  executeInTxn(Long zuId, ZDBMetaDataFetchUtil.MetaDataFetcher mf, Object[] dbDetails, ZDBCopyDBOptions cpDBOpts, ZDBRequest req) throws Exception {
        Long newDBID = ZDBCopyDBAPI.copyDatabase(mf, dbToCopy, newDBName, newDBDesc, isPublic, copyWithData,  req, createdByService, cpDBOpts);
        if (copyWithData) {
            mf.populateTableData();
        }
        ZDBCopyDBUtil.copyQueryTable(mf,req,destDBID);
        ZDBCopyDBUtil.addDashboardViewsInDFS_new(mf.dao, destDBID);
        ZDBFormatAPI.copyFormat(mf, destDBID, req);
        copyDBEndListener(newDBID, mf, req);
        return newDBID;
    }
}
