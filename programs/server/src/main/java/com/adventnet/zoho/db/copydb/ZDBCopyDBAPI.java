/*
 * Static helpers that copy a whole database or a single object from metadata loaded into a
 * ZDBMetaDataFetchUtil.MetaDataFetcher, and that flag databases and their tables with properties.
 * A copy runs as a fixed sequence on the fetcher: optional CSV export of the data, an id update,
 * building the data object, id and lookup fix-ups, the import, then the data load and the
 * sequence-generator update. The new id is then read back from the fetcher's data object. The
 * remaining methods write database or view properties, or the exclude-resource column, through
 * AdminAction and SQLQueryAPI.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;

public class ZDBCopyDBAPI implements SQLQueryColConstants{


	public static Long copyDatabase(ZDBMetaDataFetchUtil.MetaDataFetcher mf, Long dbToCopy, String newDBName, String description, boolean isPublic, boolean copyData, ZDBRequest req, String createdByService, ZDBCopyDBOptions cpDBOpts) throws Exception {

        // The owner ZUID of the source database, which is passed on to importDatabase.
        long oldAdminZUID = ZDBZIDUtil.getZUIDFromDBId(dbToCopy, req);

		baseCopyDB(mf, newDBName, description, isPublic, copyData, req, createdByService, oldAdminZUID);
		Long newDBID =null;
		// When copying into the same database, the id comes from the options; otherwise it is read
		// from the first ZDBDatabase row of the fetcher's data object after the import.
		if(cpDBOpts.copyInSameDB){
			newDBID =cpDBOpts.dbId;
		}else{
			newDBID = (Long)mf.dao.getFirstValue("ZDBDatabase", 1);
		}
		return newDBID;
	}
	
	private static void baseCopyDB(ZDBMetaDataFetchUtil.MetaDataFetcher mf, String newDBName, String description, boolean isPublic, boolean copyData, ZDBRequest request, String createdByService, long oldAdminZUID) throws Exception {

        if(copyData){
			mf.writeAsCSVForImport();
		}
		mf.update();
		mf.isCopyDB=true;
		mf.addToDataObject();
		ZDBImportAPI.updatesubFolderParentIds(mf.dao, mf.idMap);
		mf.setDefaultValuesForQueryTable();
		mf.changeLookupIfParentNotAvailable();
		ZDBImportAPI.importDatabase(mf.dao, newDBName, description, isPublic, request, true, createdByService, oldAdminZUID, mf.cpDBOpts.isAdminTakeOver, false);
		mf.queryTableSet(); 

        // The setting defaults to 'true', and then no data is inserted here even when copyData is
        // set; only another value, such as 'false', makes this method load the rows.
        if(copyData && ! ZDBGlobalSettings.get("copydb.task.transaction.nontransaction.separation", "true").equals("true")){ // Insert data here only if txn/non-txn separation is disabled.
			mf.populateTableData();
		}
		// Runs whether or not data was copied.
		mf.updateZRUserTableSeqIdGenerator();
	}
	
	public static Long copyDBObject(Long objToCopy, String newObjName, String description, ZDBRequestHttpImpl req) throws Exception{
		ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(2, req);
		mf.fetchDBObject(objToCopy);
		mf.writeAsCSVForImport();
		mf.update();
		mf.isCopyDB=true;
		mf.addToDataObject();
		
		Row r = mf.dao.getFirstRow("ZDBDBObject");
		if(newObjName != null){
			r.set("DISPLAYNAME",newObjName);	
		}else{
			// Without a new name, a first column of 5001 gives 'O_5001'; that same column is the
			// id the method returns.
			r.set("DISPLAYNAME","O_"+r.get(1));
		}
		// The description is set even when it is null, which replaces the source object's
		// description.
		r.set("DESCRIPTION",description);
		
		ZDBImportAPI.importDBConfig(mf.dao,true,req.getEmailId(),true,req.getZUID());
		mf.populateTableData();
		mf.updateZRUserTableSeqIdGenerator();
        // The source object's config gives its database id, and the fetcher's id map is stored
        // under that id.
        ViewConfig vc = ZDBCacheAPI.getConfig(objToCopy, req);
        ZDBCopyReportUtil.checkAndStoreIdMapForObjCopy(vc.getDBID(), mf);
		return (Long)r.get(1);
	}

	public static void makeSystemDatabase(ZDBRequest req, Long newDBId) throws Exception
	{
		AdminAction.addDBProps("zdb.system.table", "true", newDBId, req);
	}
	
	public static void setShowOrHideHiddenColumnsAsFalseInReports(ZDBRequest req, Long dbId) 
                                                                                    throws Exception
	{
		AdminAction.addDBProps("SHOW_HIDDEN_COLS_IN_REPORT_CREATION", "false", dbId, req);
	}
	
	public static void makeSystemTables(ZDBRequest req, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		Object dbId = mf.dao.getFirstValue("ZDBDatabase", 1); 
		// Only objects of type code 0 are listed; element 3 of each row is the object id.
		ArrayList<Object[]> list = ZDBMetaDataAPI.getTableAndViewForDB((Long)dbId, new Integer[]{Integer.valueOf(0)});
		for (int i = 0; i < list.size(); i++) 
		{
			long objId = ((Long)list.get(i)[3]).longValue();
			AdminAction.addViewProps("zdb.system.table", "true", objId, req);
		}
	}
	
	
	public static void makeExcludeResource(ZDBRequest req, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		Object dbId = mf.dao.getFirstValue("ZDBDatabase", 1); 
		ArrayList<Object[]> list = ZDBMetaDataAPI.getTableAndViewForDB((Long)dbId, new Integer[]{Integer.valueOf(0)});
		for (int i = 0; i < list.size(); i++) 
		{
			long objId = ((Long)list.get(i)[3]).longValue();
			// Issues one update per listed object.
			setExcludeResourceForObject(objId, true);
		}
	}
	
	public static void setExcludeResourceForObject(Long objId,boolean status) throws Exception
	{
		// Runs the named update ZDBMakeViewAsIntegObj with OBJID and EXCLUDERESOURCE bound,
		// through an adapter built for that object.
		SQLQueryAPI.executeUpdate("ZDBMakeViewAsIntegObj", new Object[][]{{"OBJID", objId}, {"EXCLUDERESOURCE", status}}, new RptSQLAdapter(objId));
	}

}
