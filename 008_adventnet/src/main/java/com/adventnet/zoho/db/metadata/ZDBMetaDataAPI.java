package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.delete.ZDBDeleteAllDataForUser;
import com.adventnet.zoho.db.delete.ZDBDeleteErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.organization.ZROrganization;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes, ZDBPricingConstants, JavaScriptConstants,ZDBGridConstants
{
	private static final Logger LOGGER=Logger.getLogger(ZDBMetaDataAPI.class.getName());
	
	private static String moduleName = "ZohoUserDB";
	private static Long moduleId = null;
	
	/** 
     * Names of the integration services
     */
	public static final List<String> INTEGSERVICELIST = integServiceList();  
	
	public static final String[] SERVICE_ARRAY = {"zdbintegreports", "zdbintegmsp", "zdbintegrecruit", "zdbintegsdp",
			"zdbintegsdpondemand", "zdbintegscp", "zdbintegsdpmsp", "zdbintegsurvey", "zdbintegremotedb",
			"zdbgdriveinteg", "zrintegaudit"};
	
	/** 
     * It gives the unmodifiable list of the integration service names
     * @return 'List<String>'
     */
	public static List<String> integServiceList()
	{
		List<String> serviceList = new ArrayList<>();
		
		serviceList.add("zdbintegcreator");
		serviceList.add("zdbintegdocs");
		serviceList.add("zdbintegzsm");
		serviceList.add("zdbintegstart");
		serviceList.add("zdbintegpeople");
		
		// Wrapped as unmodifiable so the shared INTEGSERVICELIST constant cannot be changed by
		// callers. Each call still builds a new list.
		return Collections.unmodifiableList(serviceList);
	}
	
	
	/**
	 * Api to check if the user is already using any of the Integ services or not
	 * @param zuId
	 * @return 'boolean'
	 * @throws Exception
	 */
	public static boolean isIntegServiceAvailableForUser(Long zuId) throws Exception
	{
		List<String> serviceList = integServiceList();
		String sql = SQLQueryAPI.getSQLString("ZAIntegrationServiceAvailableForUser", new Object[][] { { "INTEGLIST", serviceList }, { "ZUID", zuId } });

		ArrayList<Object[]> integServiceAvailable = SQLQueryAPI.getAsListOfArray(sql, null);
		
		// A null result and an empty result both mean none of the listed services is in use.
		if(integServiceAvailable == null || integServiceAvailable.isEmpty())
		{
			return false;
		}
		
		return true;
	}

	/**
	 * To initiate the dbhandler with the Module Name
	 * @param moduleNameArg Module Name
	 * @throws Exception Exception
	 */
	public static void initVariables(String moduleNameArg) throws Exception{
		moduleName = moduleNameArg;
		Row r = new Row("SB_Applications");
		r.set("APPL_NAME",moduleNameArg);
		moduleId = (Long)ZDBPersistenceUtil.getPurePersistence().get("SB_Applications",r).getFirstValue("SB_Applications", "APPL_ID");
	}
	
	/**
	 * To get the ZohoUserDB Module Name
	 * @return 'String' - Module Name
	 */
	public static String getUserDBModuleName()
	{
		return moduleName;
	}
	
	/**
	 * Returns null until initVariables has run.
	 */
	public static Long getUserDBModuleID()
	{
		return moduleId;
	}
	
	/**
	 * To create database with the given details
	 * @param dbName
	 * @param description
	 * @param isPublic
	 * @param service
	 * @param req
	 * @return the id of the created database
	 * @throws Exception 
	 */
	public static Long createEmptyDB(String dbName,String description,boolean isPublic,String service,ZDBRequest req) throws Exception
	{
		long zuId = ZDBSecurityAPI.getZUID();
		// Integration services skip the new-database quota check, and later they skip the count
		// and resource updates too.
		if(!INTEGSERVICELIST.contains(service))
		{
			ZDBPaymentAPI.isNewDBAllowed(zuId, true, req);
		}
		ZDBMetaDataUtil.validateDBName(dbName, zuId);
		// The database details and the default folder go into one data object, so a single add
		// persists both.
		DataObject dao = new WritableDataObject();
		Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, dbName, description, isPublic, service, zuId);
		
		ImportDataController.createDefaultFolder(req, dbId, dao);
		
		ZDBPersistenceUtil.add(dao);
		
		// The ID is read back from the data object after the add, and the formula and column-store
		// steps below use that persisted value.
		Long dbIdasLong =  (Long)dao.getFirstValue("ZDBDatabase", "ID");
		ZDBCustomFormula.addDynamicFormulaForVWDB(zuId, dbIdasLong, req);
		
		ColDBAdminUtil.addDBToColStore(zuId, dbIdasLong);
		if(!INTEGSERVICELIST.contains(service))
		{
			ZRResource.updateUserDBCount(1, zuId);
			ZRResource.updateDBResource(new Object[][]{},dbIdasLong);
		}
		
		return dbIdasLong;
		
	}
	
	/**
	 * to add a row to ZRExportAllDataRequest table.
	 * @param zuId
	 * @param dbId
	 * @throws Exception
	 */
	public static void insertExportRequestForDB(long zuId, long dbId)throws Exception
	{
	    WritableDataObject dao = new WritableDataObject(); 
	    Row reqRow = new Row("ZRExportAllDataRequest");
	    // Column 1 is a placeholder holder; generateValue fills in the real ID before the row is
	    // added.
	    UniqueValueHolder reqId = (UniqueValueHolder) reqRow.get(1);
	    ZDBPackageAccessUtil.generateValue(reqRow.getTableName(), reqId);
	    // Columns by index: 2 is the database id, 3 the user, 4 the request time in ms.
	    reqRow.set(3, zuId);
	    reqRow.set(2, dbId);
	    reqRow.set(4, System.currentTimeMillis());
	    dao.addRow(reqRow);
	    DataAccess.add(dao);
	}
	
	public static void initiateExortAllDataRequest(Long zuId) throws Exception
	{
		LOGGER.log(Level.INFO, "ExportAllData Request received for zuid::{0}", zuId);
		// Closed accounts are rejected before anything is scheduled or stored.
		checkIfClosedUserAndThrowError(zuId);
		ZDBExportAPI.exportAllDataForUser(zuId);
	}
	
	public static void checkIfClosedUserAndThrowError(Long zuId) throws Exception
	{
		if (ZDBZIDUtil.isClosedUser(zuId))
		{
			throw new ZDBException(ZDBDeleteErrorCodes.USER_ALREADY_CLOSED_ACCOUNT);
		}
	}
	
	public static void initiateDeleteAllDataRequest(Long zuId) throws Exception
	{
		LOGGER.log(Level.INFO, "DeleteAllData Request received for zuid::{0}", zuId);
		checkIfClosedUserAndThrowError(zuId);
		// 5*60*1000L is 300,000 ms, a five-minute delay before the one-time deletion task.
		String schedulerName = APIFactoryProvider.getSchedulerUtil().getOneTimeSchedulerName(5*60*1000L);
		// The schedule is updated inside a transaction, but the request row below is written after
		// it commits, so a failed insert still leaves the task scheduled.
		ZDBPackageAccessUtil.invokeInTransaction(callBackData -> 
		{ 
			APIFactoryProvider.getSchedulerUtil().updateSchedule(zuId.toString(), schedulerName, ZDBDeleteAllDataForUser.DELETEALLDATAFORUSER_TASK_DETAILS, zuId);
			return true;
		}, null);
		deleteAllDataReqTableEntry(zuId);
	}
	
	public static void deleteAllDataReqTableEntry(Long zuId) throws Exception
	{
	    WritableDataObject dao = new WritableDataObject();
	    Row reqRow = new Row("ZRDeleteAllDataRequest");
	    UniqueValueHolder reqId = (UniqueValueHolder) reqRow.get(1);
	    ZDBPackageAccessUtil.generateValue(reqRow.getTableName(), reqId);
	    reqRow.set(2, zuId);
	    reqRow.set(3, System.currentTimeMillis());
	    dao.addRow(reqRow);
	    DataAccess.add(dao);
	}
		
	public static void initiateBackupRestorationRequest(Long objId, Long dbId, ZDBRequest req, Long timeOfBackupNeeded) throws Exception
	{	
		Object createdTime = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZRGetViewCreatedTime", new Object[][] { { "ID", objId } }), null);
		
		if(createdTime == null)
		{
			throw new ZDBException(ZDBExportErrorCodes.OBJECT_NOT_FOUND_FOR_BACKUP_RESTORATION);
		}
		
		// A backup cannot predate the object; both values are compared as epoch milliseconds. A
		// null timeOfBackupNeeded throws on unboxing.
		if(timeOfBackupNeeded < Long.parseLong(createdTime.toString()))
		{
			throw new ZDBException(ZDBExportErrorCodes.OBJECT_BACKUP_NOT_AVAILABLE_FOR_THE_GIVEN_TIME);
		}
		
		// Called before the row is written, so any exception it throws stops the request before
		// anything is stored or mailed.
		ZDBBackupUtil.getBackupInfo(dbId);
		
		addBackupRestorationRequestRow(objId, dbId, req.getZUID(),timeOfBackupNeeded);
		
		String msg = "Hi, Please take care of this data backup restoration request from customer. \n\n" + "DBID:" + dbId +"\nOBJID:"+ objId +"\nBackupNeededTime:"+ new Date(timeOfBackupNeeded).toString()+"\n\n"+
				"Thank you,\nZoho Reports\n" + ZDBGeneralUtil.getAnalyticsServerUrl()+"\n\n";
		
		// Sent after the row is stored, so a mail failure still leaves the request recorded.
		ZDBMailUtil.sendBackupRestorationRequestMail("Backup Restoration Request from Customer", msg);
	}
	
	public static Long addBackupRestorationRequestRow(Long objId,Long dbId,Long zuId, Long timeOfBackupNeeded) throws Exception
	{		
		String namespace = ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString();
		// The sequence value and the row both use the same org namespace, so the returned ID
		// belongs to that namespace.
		Persistence pers = ZDBPersistenceUtil.getPurePersistence(namespace);
		DataObject dao = pers.constructDataObject();
		Row reqRow = new Row("ZRDataBackupRestorationRequest");
		ZDBMetaUpdatesAPI dbBean = ZDBPersistenceUtil.getZDBMetaUpdatesAPI(namespace);
		Long reqId = dbBean.getSequenceValue("ZRDataBackupRestorationRequest.ID");			
		reqRow.set(1, reqId);
		reqRow.set(4, objId);
		reqRow.set(3, dbId);
		// Column order differs from the parameter order: 1 id, 2 zuId, 3 dbId, 4 objId, 5
		// requested time.
		reqRow.set(2, zuId);
		reqRow.set(5, timeOfBackupNeeded);
		dao.addRow(reqRow);
		pers.add(dao);
		return reqId;
	}
	
	public static void deleteDB(Long dbId, ZDBRequest request, boolean checkSystemDB) throws Exception
	{
		// Defaults to updating resources and connector delete status 3.
		deleteDB(dbId, request, checkSystemDB,true);
	}
		
	public static boolean editRemoteDBdetails(long conId, Object[] conDet, long zuid, long modTime) throws Exception {

		// conDet index 7 is the database type and index 6 the service name.
		Integer dbtype = (Integer) conDet[7];
		Integer serviceName = (Integer) conDet[6];
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
		boolean connectionValid = mdf.checkConnection();
		// If the connection check fails, stored details are left untouched and false is returned.
		if (connectionValid) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ZRCloudDBDataSource"));
			sql.addSelectColumn(new Column(null, "*"));
			Criteria c = new Criteria(new Column("ZRCloudDBDataSource", "CONNECTIONID"), conId, 0);
			sql.setCriteria(c);

			DataObject dao = ZDBPersistenceUtil.getPurePersistence(conId).get(sql);

			ZDBMetaDataUtil.editConnectionDetails(dao, conId, conDet, serviceName, dbtype, zuid, modTime);
			ZDBPersistenceUtil.update(dao);
			return true;
		}
		return false;
	}

	
	public static void copyRemoteConnectionDetails(long conId,long newDBID) throws Exception {
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZRCloudDBDataSource"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria c = new Criteria(new Column("ZRCloudDBDataSource", "CONNECTIONID"), conId, 0);
		sql.setCriteria(c);

		DataObject dao = ZDBPersistenceUtil.getPurePersistence(conId).get(sql);
		
		DataObject daoNew = new WritableDataObject();
		Row dbRow = new Row("ZRCloudDBDataSource");
		
		Long createdTime = System.currentTimeMillis();
		Long modTime=createdTime;
		Long ownerZUID = ZDBSecurityAPI.getZUID();	
		Integer serviceName = (Integer) dao.getFirstValue("ZRCloudDBDataSource", "SERVICENAME");
		Integer dbtype = (Integer) dao.getFirstValue("ZRCloudDBDataSource", "DATABASETYPE");
		// Only the database name is converted with toString first, so a null stored name throws
		// here.
		String dbname = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_CLOUDDATABASENAME").toString());
		String host =  EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_HOSTNAME"));
		String port = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_PORT"));
		String instancename = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_INSTANCENAME"));
		String sid = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_SID"));
		String username = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_USERNAME"));
		String password = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_PASSWORD"));
		Boolean usessl = (Boolean)dao.getFirstValue("ZRCloudDBDataSource", "USESSL");
	
		// The current user is recorded as both owner and creator, and the created and modified
		// times are equal.
		ZDBMetaDataUtil.updateZDBRemoteDBConnections(dbRow, dbname, host, port, username, password, instancename,sid, serviceName, dbtype, ownerZUID, modTime, newDBID, createdTime, ownerZUID,usessl);
		daoNew.addRow(dbRow);
		ZDBPersistenceUtil.add(daoNew);
	}
	
	
	public static void deleteDB(Long dbId, ZDBRequest request,boolean checkSystemDB,boolean resourceUpdReq) throws Exception
	{
		deleteDB(dbId,request,checkSystemDB,resourceUpdReq,3);
	}

	public static void deleteDB(Long dbId, ZDBRequest request,boolean checkSystemDB,boolean resourceUpdReq,int connDelStatus) throws Exception
	{
		// A system database may be deleted only if it is remote. When checkSystemDB is false the
		// check is skipped entirely.
		boolean isSystemDB = (checkSystemDB)?DesignViewController.isSystemDB(request, dbId): false;
		Object[] obj = null;
		if(isSystemDB && !RemoteDBAPI.isRemoteDB(dbId, request))
		{
			throw new ZDBException(SYSTEM_DB_DELETE);
		}
		else
		{
			DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, request);
			// The owner's zuid is read from the cached config before that cache entry is cleared,
			// since later steps need it.
			long zuId = (long) dbConf.dbDet[4];

			// Status 2 is written only on on-premise builds when the request carries
			// skipdeletesharing; otherwise 0. The same tplValues set is reused by every update
			// below, so all of them get the same status and timestamp.
			int status = (ZDBUtil.IS_ONPREMISE_BUILD && request.getAttribute("skipdeletesharing") != null) ? 2 : 0;

			Object[][] tplValues = { { "DBID", dbId }, { "STATUS", status }, { "MODTIME", System.currentTimeMillis() } };

			ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);

			SQLQueryAPI.executeUpdate("ZDBDeleteDatabase1", tplValues, new RptSQLAdapter(dbId));

			ZRSnapshotUtil.deleteSnapshotsOnDBDel(request, dbId);
			
			SQLQueryAPI.executeUpdate("ZDBDeleteDatabaseObj", tplValues, new RptSQLAdapter(dbId), true);
			
			if(RemoteDBAPI.isRemoteDB(dbId, request))
			{
				SQLQueryAPI.executeUpdate("ZDBDeleteRemoteConnection", new Object[][] { { "DBID", dbId } }, new RptSQLAdapter(dbId));
					
				for (Object[] tableObject : getTableAndViewForDB(dbId, new Integer[] { 0 }))
				{
					// Index 3 of each row is used as the table id.
					deleteRemoteTableDetails(dbId, Long.parseLong(String.valueOf(tableObject[3])),  request);
				}		
			}
						
			// Integration-service databases and callers passing resourceUpdReq=false leave the
			// user's database count unchanged.
			if (!ZDBPaymentCache.isReqFromIntegService(dbId, request) && resourceUpdReq)
			{
				ZRResource.updateUserDBCount(-1, zuId);
			}
			ColDBAdminUtil.handleDeleteActionForColDB(dbId, request);
			ConnectorUtil.deleteConnectorDBProcess(dbId,request,connDelStatus);
			
			SQLQueryAPI.executeUpdate("ZDBDeleteRecentItemsOfDB", tplValues, new RptSQLAdapter(dbId));
			
			// This update runs against the share-info namespace, not the database's own.
			SQLQueryAPI.executeUpdate("ZDBDeleteFromPublicDB", tplValues, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

			ZDBUserDBDetails.disableMailSchedulesOfDB(dbId, zuId);
			
			deleteImportSchedulePreviousFile(dbId);
			
			ZDBBackupUtil.clearBackupIfNeeded(dbId);
			
			ZRCacheProvider.dropCache(ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId)), ZROrganization.class);
		}
	}
	
	public static void deleteImportSchedulePreviousFile(long dbId)throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetPrevFilesList", new Object[][] { { "DBID", dbId } });
		List<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, null);
		// Each row gives the file name at index 0, relative to the permanent import directory, and
		// the schedule id at index 1. The file is deleted before its stored name is cleared. An
		// empty list does nothing.
		for(int i=0;i<list.size();i++)
		{
			Object[] curRecord = list.get(i);
			ZDBImportSchedule.deleteExistingFile(ZDBImportUtil.IMPORTED_PERM_FILE_DIR + curRecord[0].toString());
			ZDBImportSchedule.updatePermanFileName(false, null, Long.parseLong(curRecord[1].toString()));
		}
	}
	
	public static void enableDB(long dbId,long zuId,ZDBRequest req) throws Exception
	{

		// Status 2 and 0 are the two values deleteDB writes, so this re-enables databases deleted
		// either way, with or without the on-premise skipdeletesharing flag.
		Object[] statusArr = {2,0};
		Object[][] tplValues = {{"DBID",dbId},{"STATUS",statusArr},{"MODTIME",System.currentTimeMillis()}};
		
		ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);
		
		// Objects are enabled before the database row itself.
		SQLQueryAPI.executeUpdate("ZDBEnableDBObject", tplValues,new RptSQLAdapter(dbId),true);
		SQLQueryAPI.executeUpdate("ZDBEnableDatabase", tplValues,new RptSQLAdapter(dbId));
		
		// Incremented for every enabled database, with no integration-service check.
		ZRResource.updateUserDBCount(1, zuId);
		ZRResource.updateDBResource(new Object[][]{},dbId);
		
		ConnectorUtil.enableConnectorDBProcess(dbId,req);
		ZRSnapshotUtil.enableSnapshotsOnDBRestore(req,dbId);
		
		ZRCacheProvider.dropCache(ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId)), ZROrganization.class);
	}
}
