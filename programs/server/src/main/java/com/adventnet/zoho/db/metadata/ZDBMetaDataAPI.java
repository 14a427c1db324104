/*
 * Static operations over report metadata: creating, deleting, trashing and restoring databases,
 * tables, views, columns and folders; building physical tables from a DataObject of metadata rows;
 * adding a column by rebuilding the table into a temporary copy; copying a view; and reading
 * dependency, filter, lookup and property metadata. Most reads and writes go through named SQL
 * templates resolved by SQLQueryAPI.getSQLString and run with an RptSQLAdapter keyed by a
 * database, object or namespace id. Most changes end by marking cached configuration modified
 * through ZDBCacheAPI so later reads reload it. The static moduleName and moduleId are shared
 * state that initVariables sets. Creation paths run inside transactions and drop the tables they
 * made when a later step fails.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptions;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.data.ZDBSheetFilter;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.delete.ZDBDeleteAllDataForUser;
import com.adventnet.zoho.db.delete.ZDBDeleteErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshot;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.formula.ZDBFormulaComponent;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.database.ZRDBViews;
import com.zoho.reports.metadata.organization.ZROrganization;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the physical tables and per-table column alterations for a database described by a
 * DataObject of metadata rows.
 *
 * Static helpers that read table, view, filter and property metadata, and that copy table data
 * into a temporary table with a changed column type.
 */
public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes, ZDBPricingConstants, JavaScriptConstants,ZDBGridConstants
{
	private static final Logger LOGGER=Logger.getLogger(ZDBMetaDataAPI.class.getName());
	
	/**
	 * Module name returned by getUserDBModuleName; it keeps this default until initVariables
	 * replaces it.
	 */
	private static String moduleName = "ZohoUserDB";
	/**
	 * Stays null until initVariables has looked up the module's APPL_ID, so getUserDBModuleID
	 * returns null before that call.
	 */
	private static Long moduleId = null;
	
	/** 
     * Names of the integration services
     */
	public static final List<String> INTEGSERVICELIST = integServiceList();  
	
	/**
	 * Eleven service names in a fixed order; ZROP_SERVICE_ARRAY repeats the first ten in the same
	 * order and leaves out the last one.
	 */
	public static final String[] SERVICE_ARRAY = {"zdbintegreports", "zdbintegmsp", "zdbintegrecruit", "zdbintegsdp",
			"zdbintegsdpondemand", "zdbintegscp", "zdbintegsdpmsp", "zdbintegsurvey", "zdbintegremotedb",
			"zdbgdriveinteg", "zrintegaudit"};

	/** Services whose workspaces the on-premise edition lists and counts: those of SERVICE_ARRAY but the audit one. */
	public static final String[] ZROP_SERVICE_ARRAY = {"zdbintegreports", "zdbintegmsp", "zdbintegrecruit", "zdbintegsdp",
			"zdbintegsdpondemand", "zdbintegscp", "zdbintegsdpmsp", "zdbintegsurvey", "zdbintegremotedb",
			"zdbgdriveinteg"};
	
	/** 
     * It gives the unmodifiable list of the integration service names
     * @return 'List<String>'
     */
	public static List<String> integServiceList()
	{
		// A new list is built on every call, so INTEGSERVICELIST holds the single copy made at
		// class initialisation, while isIntegServiceAvailableForUser builds its own copy each time
		// it runs.
		List<String> serviceList = new ArrayList<>();
		
		serviceList.add("zdbintegcreator");
		serviceList.add("zdbintegdocs");
		serviceList.add("zdbintegzsm");
		serviceList.add("zdbintegstart");
		serviceList.add("zdbintegpeople");
		
		// Wrapping the list makes add or remove on INTEGSERVICELIST throw
		// UnsupportedOperationException, so no caller can change the shared set of service names.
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
		// The whole service list is bound to the INTEGLIST template parameter together with the
		// user id, so a single query checks every service at once.
		String sql = SQLQueryAPI.getSQLString("ZAIntegrationServiceAvailableForUser", new Object[][] { { "INTEGLIST", serviceList }, { "ZUID", zuId } });

		ArrayList<Object[]> integServiceAvailable = SQLQueryAPI.getAsListOfArray(sql, null);
		
		// A null or empty result means no row matched and gives false; any row at all, for any
		// service, gives true.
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
		// The name is assigned before the lookup runs, so if the lookup throws, moduleName already
		// holds the new name while moduleId keeps its previous value.
		moduleName = moduleNameArg;
		// A Row that has only APPL_NAME set serves as the match template for the persistence get,
		// and APPL_ID is read from the first matching row.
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
		// Steps run in this order: allowance check, name validation, building the database and
		// default-folder rows in one DataObject, a single persist, and then formula,
		// columnar-store and resource bookkeeping that needs the persisted id.
		long zuId = ZDBSecurityAPI.getZUID();
		// Workspaces for the integration services in INTEGSERVICELIST skip the new-database
		// allowance check here, and they also skip the count and resource updates near the end.
		if(!INTEGSERVICELIST.contains(service))
		{
			// The boolean result of the allowance check is not used here; the call is passed true
			// and the request.
			ZDBPaymentAPI.isNewDBAllowed(zuId, true, req);
		}
		// Validation runs against this owner's databases before any row is built, so a rejected
		// name leaves nothing persisted.
		ZDBMetaDataUtil.validateDBName(dbName, zuId);
		DataObject dao = new WritableDataObject();
		// addDatabaseDetails fills the DataObject and returns the id as an Object; the Long id is
		// read back from the ZDBDatabase row only after the add has persisted it.
		Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, dbName, description, isPublic, service, zuId);
		
		// The default folder rows go into the same DataObject, so the database and its folder are
		// stored by the single add that follows.
		ImportDataController.createDefaultFolder(req, dbId, dao);
		
		ZDBPersistenceUtil.add(dao);
		
		Long dbIdasLong =  (Long)dao.getFirstValue("ZDBDatabase", "ID");
		// This step and the ones after it need the persisted Long id, which is why they come after
		// ZDBPersistenceUtil.add.
		ZDBCustomFormula.addDynamicFormulaForVWDB(zuId, dbIdasLong, req);
		
		ColDBAdminUtil.addDBToColStore(zuId, dbIdasLong);
		// The database count goes up by one and the resource row is refreshed with no column
		// changes; both happen only for services outside INTEGSERVICELIST.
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
	    // Columns are set by position: 1 is the generated request id, 2 the database id, 3 the
	    // user id and 4 the current time in milliseconds.
	    WritableDataObject dao = new WritableDataObject(); 
	    Row reqRow = new Row("ZRExportAllDataRequest");
	    // The id column of a new Row holds a UniqueValueHolder, and generateValue fills it before
	    // the row is added, so the id is known before DataAccess.add.
	    UniqueValueHolder reqId = (UniqueValueHolder) reqRow.get(1);
	    ZDBPackageAccessUtil.generateValue(reqRow.getTableName(), reqId);
	    reqRow.set(3, zuId);
	    reqRow.set(2, dbId);
	    reqRow.set(4, System.currentTimeMillis());
	    dao.addRow(reqRow);
	    DataAccess.add(dao);
	}
	
	/**
	 * The closed-account check runs before the export starts, so a closed user gets
	 * USER_ALREADY_CLOSED_ACCOUNT and no export is started.
	 */
	public static void initiateExortAllDataRequest(Long zuId) throws Exception
	{
		LOGGER.log(Level.INFO, "ExportAllData Request received for zuid::{0}", zuId);
		checkIfClosedUserAndThrowError(zuId);
		ZDBExportAPI.exportAllDataForUser(zuId);
	}
	
	/**
	 * Returns normally for any user that ZDBZIDUtil does not report as closed; the delete and
	 * export entry points both call it first.
	 */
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
		// The one-time scheduler name is requested with 5*60*1000 = 300000, which is five minutes
		// written in milliseconds.
		String schedulerName = APIFactoryProvider.getSchedulerUtil().getOneTimeSchedulerName(5*60*1000L);
		// Only the schedule update runs inside this transaction; the request row is written after
		// it commits, so a failure while writing that row leaves the schedule in place.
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
	    // Columns are set by position: 1 is the generated id, 2 the user id and 3 the request time
	    // in milliseconds.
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
		// The creation time of the view is fetched first; a null result means no such object, and
		// the request stops with OBJECT_NOT_FOUND_FOR_BACKUP_RESTORATION.
		Object createdTime = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZRGetViewCreatedTime", new Object[][] { { "ID", objId } }), null);
		
		if(createdTime == null)
		{
			throw new ZDBException(ZDBExportErrorCodes.OBJECT_NOT_FOUND_FOR_BACKUP_RESTORATION);
		}
		
		// A requested time strictly earlier than the creation time is rejected. For example, with
		// a creation time of 1000, a request for 900 throws, while a request for 1000 passes.
		if(timeOfBackupNeeded < Long.parseLong(createdTime.toString()))
		{
			throw new ZDBException(ZDBExportErrorCodes.OBJECT_BACKUP_NOT_AVAILABLE_FOR_THE_GIVEN_TIME);
		}
		
		// This call runs before the request row is written, so anything it throws stops the
		// request before any row or mail is produced.
		ZDBBackupUtil.getBackupInfo(dbId);
		
		addBackupRestorationRequestRow(objId, dbId, req.getZUID(),timeOfBackupNeeded);
		
		// The requested time is rendered with Date.toString, which uses the server's default time
		// zone.
		String msg = "Hi, Please take care of this data backup restoration request from customer. \n\n" + "DBID:" + dbId +"\nOBJID:"+ objId +"\nBackupNeededTime:"+ new Date(timeOfBackupNeeded).toString()+"\n\n"+
				"Thank you,\nZoho Reports\n" + ZDBGeneralUtil.getAnalyticsServerUrl()+"\n\n";
		
		ZDBMailUtil.sendBackupRestorationRequestMail("Backup Restoration Request from Customer", msg);
	}
	
	public static Long addBackupRestorationRequestRow(Long objId,Long dbId,Long zuId, Long timeOfBackupNeeded) throws Exception
	{		
		// The namespace is the service-org id returned for the user, written as a string; the
		// persistence handle and the id sequence both come from that namespace.
		String namespace = ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString();
		Persistence pers = ZDBPersistenceUtil.getPurePersistence(namespace);
		DataObject dao = pers.constructDataObject();
		Row reqRow = new Row("ZRDataBackupRestorationRequest");
		ZDBMetaUpdatesAPI dbBean = ZDBPersistenceUtil.getZDBMetaUpdatesAPI(namespace);
		// The id comes from a named sequence rather than a generated-value holder, so it is known
		// at once and can be returned to the caller.
		Long reqId = dbBean.getSequenceValue("ZRDataBackupRestorationRequest.ID");			
		// Columns are set by position: 1 is the request id, 2 the user, 3 the database, 4 the
		// object and 5 the requested backup time.
		reqRow.set(1, reqId);
		reqRow.set(4, objId);
		reqRow.set(3, dbId);
		reqRow.set(2, zuId);
		reqRow.set(5, timeOfBackupNeeded);
		dao.addRow(reqRow);
		pers.add(dao);
		return reqId;
	}
	
	public static void deleteDB(Long dbId, ZDBRequest request, boolean checkSystemDB) throws Exception
	{
		// Delegates with resourceUpdReq set to true, so the owner's database count is decremented
		// unless the request comes from an integration service.
		deleteDB(dbId, request, checkSystemDB,true);
	}
		
	public static boolean editRemoteDBdetails(long conId, Object[] conDet, long zuid, long modTime) throws Exception {

		// conDet is read by position: index 7 holds the database type, index 6 the service, and
		// the whole array also feeds the remote fetcher.
		Integer dbtype = (Integer) conDet[7];
		Integer serviceName = (Integer) conDet[6];
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
		// The stored connection rows are read and changed only after a live connection check
		// succeeds; a failed check returns false and writes nothing.
		boolean connectionValid = mdf.checkConnection();
		if (connectionValid) {
			// Selects every column of the ZRCloudDBDataSource rows whose CONNECTIONID equals
			// conId.
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ZRCloudDBDataSource"));
			sql.addSelectColumn(new Column(null, "*"));
			Criteria c = new Criteria(new Column("ZRCloudDBDataSource", "CONNECTIONID"), conId, 0);
			sql.setCriteria(c);

			// The persistence handle is chosen by the connection id, so the read and the later
			// update go to the same store.
			DataObject dao = ZDBPersistenceUtil.getPurePersistence(conId).get(sql);

			ZDBMetaDataUtil.editConnectionDetails(dao, conId, conDet, serviceName, dbtype, zuid, modTime);
			ZDBPersistenceUtil.update(dao);
			return true;
		}
		return false;
	}

	
	/**
	 * Reads the source connection row, decrypts each stored field, and writes one new row for
	 * newDBID owned by the current user, with creation and modification time both set to now.
	 */
	public static void copyRemoteConnectionDetails(long conId,long newDBID) throws Exception {
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZRCloudDBDataSource"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria c = new Criteria(new Column("ZRCloudDBDataSource", "CONNECTIONID"), conId, 0);
		sql.setCriteria(c);

		DataObject dao = ZDBPersistenceUtil.getPurePersistence(conId).get(sql);
		
		DataObject daoNew = new WritableDataObject();
		Row dbRow = new Row("ZRCloudDBDataSource");
		
		// The same millisecond value is used for both created time and modified time on the copied
		// row.
		Long createdTime = System.currentTimeMillis();
		Long modTime=createdTime;
		Long ownerZUID = ZDBSecurityAPI.getZUID();	
		Integer serviceName = (Integer) dao.getFirstValue("ZRCloudDBDataSource", "SERVICENAME");
		Integer dbtype = (Integer) dao.getFirstValue("ZRCloudDBDataSource", "DATABASETYPE");
		// The database name is converted with toString before decrypting, while the other
		// encrypted fields are passed to decrypt as they were fetched.
		String dbname = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_CLOUDDATABASENAME").toString());
		String host =  EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_HOSTNAME"));
		String port = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_PORT"));
		String instancename = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_INSTANCENAME"));
		String sid = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_SID"));
		String username = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_USERNAME"));
		String password = EARUtil.decrypt(dao.getFirstValue("ZRCloudDBDataSource", "ENCRYPTED_PASSWORD"));
		Boolean usessl = (Boolean)dao.getFirstValue("ZRCloudDBDataSource", "USESSL");
	
		ZDBMetaDataUtil.updateZDBRemoteDBConnections(dbRow, dbname, host, port, username, password, instancename,sid, serviceName, dbtype, ownerZUID, modTime, newDBID, createdTime, ownerZUID,usessl);
		daoNew.addRow(dbRow);
		ZDBPersistenceUtil.add(daoNew);
	}
	
	
	public static void deleteDB(Long dbId, ZDBRequest request,boolean checkSystemDB,boolean resourceUpdReq) throws Exception
	{
		// Delegates with connector delete status 3, which is passed unchanged to
		// ConnectorUtil.deleteConnectorDBProcess.
		deleteDB(dbId,request,checkSystemDB,resourceUpdReq,3);
	}

	public static void deleteDB(Long dbId, ZDBRequest request,boolean checkSystemDB,boolean resourceUpdReq,int connDelStatus) throws Exception
	{
		// The system-database lookup happens only when checkSystemDB is true; otherwise every
		// database is treated as non-system.
		boolean isSystemDB = (checkSystemDB)?DesignViewController.isSystemDB(request, dbId): false;
		Object[] obj = null;
		// A system database is refused only when it is not remote; remote databases go on to
		// deletion even when flagged as system.
		if(isSystemDB && !RemoteDBAPI.isRemoteDB(dbId, request))
		{
			throw new ZDBException(SYSTEM_DB_DELETE);
		}
		else
		{
			DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, request);
			// The owner id at dbDet[4] is used later for the count decrement, for disabling mail
			// schedules and for choosing which org cache to drop.
			long zuId = (long) dbConf.dbDet[4];

			// The status written is 2 only on on-premise builds whose request carries the
			// skipdeletesharing attribute; in every other case it is 0.
			int status = (ZDBUtil.IS_ONPREMISE_BUILD && request.getAttribute("skipdeletesharing") != null) ? 2 : 0;

			// One set of template values is shared by several deletion templates; each template
			// uses the keys it needs.
			Object[][] tplValues = { { "DBID", dbId }, { "STATUS", status }, { "MODTIME", System.currentTimeMillis() } };

			// The cached config time is removed before the status change, so the next reader
			// rebuilds the database config instead of using a stale copy.
			ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);

			// The database row is updated first, then its snapshots, then its objects; the object
			// update passes an extra true flag to executeUpdate.
			SQLQueryAPI.executeUpdate("ZDBDeleteDatabase1", tplValues, new RptSQLAdapter(dbId));

			ZRSnapshotUtil.deleteSnapshotsOnDBDel(request, dbId);
			
			SQLQueryAPI.executeUpdate("ZDBDeleteDatabaseObj", tplValues, new RptSQLAdapter(dbId), true);
			
			// For remote databases, the connection row is removed and each type-0 object listed
			// for the database is cleaned up, with element 3 of each row parsed as the object id.
			if(RemoteDBAPI.isRemoteDB(dbId, request))
			{
				SQLQueryAPI.executeUpdate("ZDBDeleteRemoteConnection", new Object[][] { { "DBID", dbId } }, new RptSQLAdapter(dbId));
					
				for (Object[] tableObject : getTableAndViewForDB(dbId, new Integer[] { 0 }))
				{
					deleteRemoteTableDetails(dbId, Long.parseLong(String.valueOf(tableObject[3])),  request);
				}		
			}
						
			// The owner's database count drops by one only when the request is not from an
			// integration service and the caller asked for resource updates.
			if (!ZDBPaymentCache.isReqFromIntegService(dbId, request) && resourceUpdReq)
			{
				ZRResource.updateUserDBCount(-1, zuId);
			}
			ColDBAdminUtil.handleDeleteActionForColDB(dbId, request);
			ConnectorUtil.deleteConnectorDBProcess(dbId,request,connDelStatus);
			
			SQLQueryAPI.executeUpdate("ZDBDeleteRecentItemsOfDB", tplValues, new RptSQLAdapter(dbId));
			
			// The public-listing row lives in the shared-info namespace, so this update uses that
			// namespace's adapter instead of the database's adapter.
			SQLQueryAPI.executeUpdate("ZDBDeleteFromPublicDB", tplValues, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

			ZDBUserDBDetails.disableMailSchedulesOfDB(dbId, zuId);
			
			deleteImportSchedulePreviousFile(dbId);
			
			ZDBBackupUtil.clearBackupIfNeeded(dbId);
			
			// The organisation cache is dropped last, after all status and listing changes, so it
			// reloads with the database gone.
			ZRCacheProvider.dropCache(ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId)), ZROrganization.class);
		}
	}
	
	public static void deleteImportSchedulePreviousFile(long dbId)throws Exception {
		// Each result row gives a file name at element 0, relative to IMPORTED_PERM_FILE_DIR, and
		// an id at element 1; the file is deleted and its stored permanent name is cleared. An
		// empty result does nothing.
		String sql = SQLQueryAPI.getSQLString("ZDBGetPrevFilesList", new Object[][] { { "DBID", dbId } });
		List<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, null);
		for(int i=0;i<list.size();i++)
		{
			Object[] curRecord = list.get(i);
			ZDBImportSchedule.deleteExistingFile(ZDBImportUtil.IMPORTED_PERM_FILE_DIR + curRecord[0].toString());
			ZDBImportSchedule.updatePermanFileName(false, null, Long.parseLong(curRecord[1].toString()));
		}
	}
	
	/** As below, for a database of the given service org, whose cache is dropped too. */
	public static void enableDB(Long dbId,Long zuId,ZDBRequest req,Long zsoId) throws Exception
	{
		// Unboxes both ids, so neither dbId nor zuId may be null; the extra cache drop uses the
		// given zsoId, not the one looked up from the user.
		enableDB(dbId.longValue(),zuId.longValue(),req);
		ZRCacheProvider.dropCache(zsoId, ZROrganization.class);
	}

	public static void enableDB(long dbId,long zuId,ZDBRequest req) throws Exception
	{

		// Both status values are bound together as the STATUS parameter of the two enable
		// templates.
		Object[] statusArr = {2,0};
		Object[][] tplValues = {{"DBID",dbId},{"STATUS",statusArr},{"MODTIME",System.currentTimeMillis()}};
		
		// The cached config time is cleared before the enable updates, as in deleteDB, so the next
		// read rebuilds the config.
		ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);
		
		// Objects are enabled before the database row; the object update passes the extra true
		// flag.
		SQLQueryAPI.executeUpdate("ZDBEnableDBObject", tplValues,new RptSQLAdapter(dbId),true);
		SQLQueryAPI.executeUpdate("ZDBEnableDatabase", tplValues,new RptSQLAdapter(dbId));
		
		// Restoring a database adds one to the owner's count unconditionally, unlike creation,
		// which skips integration services.
		ZRResource.updateUserDBCount(1, zuId);
		ZRResource.updateDBResource(new Object[][]{},dbId);
		
		ConnectorUtil.enableConnectorDBProcess(dbId,req);
		ZRSnapshotUtil.enableSnapshotsOnDBRestore(req,dbId);
		
		ZRCacheProvider.dropCache(ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId)), ZROrganization.class);
	}

    public static void restoreMultipleDBs(String[] dbIds, long zuId, ZDBRequest req) throws Exception {
        // Each database goes through the count check before it is enabled, and through the row
        // check after it is enabled, because the row count is read from the restored database; a
        // failing row check leaves that database enabled and stops the loop.
        for (int i = 0; i < dbIds.length; i++) {
            // check number of DBs
            ZDBPaymentAPI.isNewDBAllowed(zuId, true, req);

            // check row count
            long dbId = Long.parseLong(dbIds[i]);
            enableDB(dbId, zuId, req);
            long noOfRowsToBeAdded = ZRResource.getRowCountOfDB(dbId);
            ZDBPaymentAPI.isNewRowAllowed(zuId, noOfRowsToBeAdded, true, dbId, req);
        }
    }

    public static void restoreMultipleViews(String[] objIds, Long dbId, ZDBRequest req, boolean resourceCheckReq) throws Exception {
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        long modTime = System.currentTimeMillis();

        // Maps each deleted object of the database to its view type; every id in objIds must be
        // among them, because the int unboxing of a missing entry fails.
        HashMap<Long, Integer> hm = getObjIdWithType(dbId);

        String RecoverdIds = "";
        for (int i = 0; i < objIds.length; i++) {

            Long objId = Long.parseLong(objIds[i]);
            int objType = hm.get(objId);
            long noOfRowsToBeAdded = 0;
            Object[][] tplValues = {{"OBJECTIDS", objIds[i]}, {"MODTIME", modTime}};

            // Tables (type 0) check the row allowance against the deleted table's row count, and
            // query tables (type 6) check the query-table allowance; resourceCheckReq false skips
            // both checks.
            if (objType == 0 && resourceCheckReq) { // check No: of Rows
                noOfRowsToBeAdded = ZDBUserDBDetails.getRowCountForTablesForDeleted(objIds[i], true);
                ZDBPaymentAPI.isNewRowAllowed(zuId, noOfRowsToBeAdded, true, dbId, req);
            }

            if (objType == 6 && resourceCheckReq) { // check QT
                ZDBPaymentAPI.isNewQTAllowed(zuId, 1, true, req);
            }

            // The adapter is keyed by the object id, and the same object id selects the mail
            // schedules that are switched back to status 1.
            SQLQueryAPI.executeUpdate("ZDBEnableMultipleDBObjects", tplValues, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIds[i]))));
            String mailSchCountQry = SQLQueryAPI.getSQLString("ZDBMailSchCountForObjIdStr", new Object[][]{{"OBJIDSTR", Long.valueOf(Long.parseLong(objIds[i]))}});

            ArrayList<Long> instanceIdList = SQLQueryAPI.getAsList(mailSchCountQry, 1, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIds[i]))));
            ZDBMailScheduleSettings.updateZDBEmailScheduleStatus(instanceIdList, 1);

            // The query-table count goes up after the object is enabled, even when
            // resourceCheckReq is false.
            if (objType == 6) {
                ZRResource.updateUserQTCount(1, dbId, Long.valueOf(zuId));
            }

            RecoverdIds = RecoverdIds + objIds[i];
        }
        LOGGER.log(Level.SEVERE, "THE RECOVERED VIEWS ARE : " + RecoverdIds);
    }

    public static void restoreResource(Row r, String typeName, ZDBRequest request) throws Exception {
        // The incoming Row carries only the ID; it serves as a template to fetch the stored row,
        // and r is then replaced by that fetched row.
        Object resourceId = r.get("ID");
        DataObject dao = ZDBPersistenceUtil.getPurePersistence().get(r.getTableName(), r);
        r = dao.getRow(r.getTableName());
        // No stored row gives OBJECT_NOT_PRESENT with the type name and id; a row whose STATUS is
        // already 1 is left unwritten.
        if (r == null) {
            throw new ZDBException(OBJECT_NOT_PRESENT, new Object[]{typeName, resourceId}, null);
        } else if ((int) r.get("STATUS") != 1) {
            //If the resource is present, then update the object
            r.set("STATUS", new Integer(1));
            dao.updateRow(r);
            ZDBPersistenceUtil.update(dao);

        }
    }

    /**
     * Sets the status of the database to active.
     * @param dbId
     * @throws Exception
     */
    public static void restoreDB(Long dbId, ZDBRequest request) throws Exception {

        // Restores one database by its ZDBDatabase ID through restoreResource, which reports a
        // missing row as a "Database" object.
        Row r = new Row("ZDBDatabase");
        r.set("ID", dbId);
        restoreResource(r, "Database", request);
    }

    public static void restoreResources(String[] idsList, String[] resourceTypes) throws Exception {

        // One parameter map collects the DATABASES, TABLES and COLUMNS keys in turn, so later
        // templates also receive the keys set earlier.
        HashMap tplValues = new HashMap();
        // Databases are restored first because the table and column checks below refuse items
        // whose database is still in trash.
        String ids = getIds("DB", idsList, resourceTypes);

        //restore databases from trash
        if (ids.length() > 0) {
            tplValues.put("DATABASES", ids);
            SQLQueryAPI.executeUpdate("ZDBRestoreDBsFromTrash", tplValues, null);  //restore all databases
        }

        //check dependents of tables
        ids = getIds("TABLE", idsList, resourceTypes);
        // Each dependency check throws before its restore update; databases restored earlier in
        // this call stay restored even when a table or column check then fails.
        if (ids.length() > 0) {
            tplValues.put("TABLES", ids);
            checkDependency("ZDBDBForTrashTables", tplValues, "You need to first restore the following databases ", "for ");

            //check for foreign key dependencies of Tables
            checkDependency("ZDBRefTableForTrashTables", tplValues, "You need to first restore the following tables ", "referred by ");

            //restore the tables
            SQLQueryAPI.executeUpdate("ZDBRestoreTablesFromTrash", tplValues, null);
        }

        //check dependencies for columns
        ids = getIds("COLUMN", idsList, resourceTypes);
        if (ids.length() > 0) {
            tplValues.put("COLUMNS", ids);
            checkDependency("ZDBDBForTrashColumns", tplValues, "You need to first restore the following databases ", "for ");

            //check for foreign key dependencies
            checkDependency("ZDBRefColumnsForTrashColumns", tplValues, "You need to first restore the following columns ", "referred by ");

            //restore the columns
            SQLQueryAPI.executeUpdate("ZDBRestoreColumnsFromTrash", tplValues, null);

        }

    }

    private static void checkDependency(String cvName, HashMap tplValues, String errorPrefix, String refString) throws Exception {

        // The template result gives the blocking item at column 0 and the dependent it blocks at
        // column 1. For example, prefix "...databases ", refString "for " and row (Sales, Orders)
        // produce "...databases Sales(for Orders),", and the trailing comma is kept.
        String sql = SQLQueryAPI.getSQLString(cvName, tplValues);
        TableModel model = SQLQueryAPI.getAsTableModel(sql, null, null);
        if (model.getRowCount() > 0) {
            StringBuilder errorStrBuf = new StringBuilder(errorPrefix);

            for (int i = 0; i < model.getRowCount(); i++) {
                errorStrBuf.append(model.getValueAt(i, 0)).append("(").append(refString).append(model.getValueAt(i, 1)).append("),");
            }

            throw new ZDBException(ALERT_MESSAGE, new Object[]{errorStrBuf.toString()}, null);
        }
    }

    /**
     * Returns a string of ids for a particular type. If the ids are {1,2,4,5,8} and the resourceTypes are {"DB","TABLE","TABLE","COLUMN","DB"},
     * getIds("DB",ids,resourceTypes) returns " 1,8"
     * @param type - Resource type ("DB","TABLE","COLUMN")
     * @param ids - String[] that has all the IDs which may be DB, TABLE or COLUMN IDs
     * @param resourceTypes - Indicates what is the type of each if the IDs
     * @return the comma separated ids of the given type, or an empty string if there are none
     */
    private static String getIds(String type, String[] ids, String[] resourceTypes) {
        // A null ids array gives an empty string; otherwise resourceTypes must be at least as long
        // as ids, because it is indexed in step with ids.
        if (ids == null) {
            return "";
        }
        // The leading space is what deleteCharAt removes when nothing matches, so no match yields
        // "" and callers can test the length for zero.
        StringBuilder dbIds = new StringBuilder(" ");
        for (int i = 0; i < ids.length; i++) {
            if (resourceTypes[i].equals(type)) {
                dbIds.append(ids[i]).append(',');
            }
        }
        dbIds.deleteCharAt(dbIds.length() - 1);
        return dbIds.toString();
    }

    public static void restoreTable(Long tableId, ZDBRequest request) throws Exception {
        // Restores one table by its ZDBTable ID through restoreResource, which reports a missing
        // row as a "Table" object.
        Row r = new Row("ZDBTable");
        r.set("ID", tableId);
        restoreResource(r, "Table", request);
    }

    public static void deleteView(Long objId, Boolean delViewDep, ZDBRequest req, boolean skipSysTableCheck, Boolean isExceptionToBeThrown, Boolean includeInvDashboards) throws Exception {
        HashMap hm = new HashMap();
        // Dependents are checked only when the caller does not ask for them to be deleted; the
        // check returns early and trashes nothing when other objects depend on this one.
        boolean checkViewDep = !delViewDep;
        String objIds = "";
        moveObjectToTrash(objId, hm, checkViewDep, objIds, req, skipSysTableCheck, includeInvDashboards);
        // With dependents present, the exception is thrown only if isExceptionToBeThrown is true;
        // otherwise the method returns quietly and the caller reads DEPVIEWS from hm.
        if (hm.containsKey("DEPVIEWSPRESENT") && isExceptionToBeThrown) {
            throw new ZDBException(DEPENDENT_VIEW_DELETE_NOTALLOWED, null, null);
        }
    }

    public static void deleteSelectedViews(ZDBRequestHttpImpl req, String objIdsStr, Long dbId, HashMap hm) throws Exception {
        // Every id is validated first: modify permission always, plus the snapshot and
        // system-table checks for non-remote databases. The views are moved only after all ids
        // pass, so one bad id trashes nothing.
        StringTokenizer strTok = new StringTokenizer(objIdsStr, ",");
        while (strTok.hasMoreTokens()) {
            Long objId = new Long(strTok.nextToken());
            ZDBSecurityAPI.validateModifyPermission(objId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.del_some_select_views"));
            if (!RemoteDBAPI.isRemoteDB(dbId, req)) {
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);

                if (vc.isSnapshotTable()) {
                    throw new ZDBException(SNAPSHOT_TABLE_REMOVAL, new Object[]{ZDBCacheAPI.getConfig(objId, req).getDisplayName()}, null);
                }
                DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, SYSTEM_TABLE_REMOVAL);
            }
        }
        moveSelectedViewsToTrash(objIdsStr, hm, req);
    }

    public static void moveObjectToTrash(Long objId, HashMap hm, boolean checkViewDep, String objIds, ZDBRequest req, boolean skipSysTableCheck, Boolean includeInvDashboards) throws Exception {

        Set<Long> objIdSet = new HashSet<>();
        // The set starts with the object itself, so a size above one means at least one dependent
        // was found.
        objIdSet.add(objId);
        ArrayList<String> list = new ArrayList<>();
        long dbId = getDBIdForView(objId, req);
        RptSQLAdapter adapter = new RptSQLAdapter(Long.valueOf(dbId));

        hm.put("REFTABLES", "");

        String objIdStr = objId.toString();
        if (checkViewDep) {
            // Collects the active child dependents of the object, optionally including dashboards
            // from includeInvDashboards; element 0 of the result is the set of ids.
            List<Object> resultList = ZDBTrashUtil.getTablesChildDependents(Arrays.asList(objId), "ACTIVE", includeInvDashboards, adapter, true, req);
            objIdSet.addAll((Set<Long>) resultList.get(0));

            // DEPVIEWS then lists the object itself as well as its dependents, and the early
            // return leaves the object untouched.
            if (objIdSet.size() > 1) {
                hm.put("DEPVIEWS", StringUtils.join(objIdSet.toArray(), ","));
                hm.put("DEPVIEWSPRESENT", "true");
                return;
            }

        } else {
            // Without the dependency check, extra ids from objIds are appended without duplicates.
            // For example, objId 10 with objIds "10,12,12" gives objIdStr "10,12".
            StringTokenizer st = new StringTokenizer(objIds, ",");
            while (st.hasMoreElements()) {
                String temp = st.nextToken();
                Long tmpObjId = Long.parseLong(temp);
                if (!objIdSet.contains(tmpObjId)) {
                    objIdSet.add(tmpObjId);
                    objIdStr += "," + temp;
                }
            }
        }

        // The remote table-details cleanup runs only for the primary object, not for the extra ids
        // appended above.
        deleteRemoteTableDetails(dbId, objId.longValue(), req);
        // Nothing is added to list before this point, so DEPVIEWS is written as an empty string
        // here, while OBJIDS lists every id being trashed.
        hm.put("DEPVIEWS", (list.size() > 0) ? ZDBGeneralUtil.getListAsCSV(list) : "");
        hm.put("OBJIDS", StringUtils.join(objIdSet.toArray(), ","));
        moveObjectQueries(objIdStr, req, false, skipSysTableCheck, includeInvDashboards);
    }

    public static void deleteRemoteTableDetails(long dbId, long objId, ZDBRequest req) {

        try {
            // Runs only on on-premise builds, for remote databases, and only when the object is a
            // table; TableDetails rows are deleted by the table's physical name.
            if (ZDBUtil.IS_ONPREMISE_BUILD && RemoteDBAPI.isRemoteDB(dbId, req) && ZDBCopyReportUtil.isTable(req, objId)) {
                ZDBPersistenceUtil.getPurePersistence(Long.valueOf(objId)).delete(new Criteria(new Column("TableDetails", "TABLE_NAME"), ZDBMetaDataUtil.getTableNameForObjectId(Long.valueOf(objId)), 0));
            }
        } catch (Exception e) {
            // Any failure here is logged at INFO and swallowed, so database and view deletion go
            // on even when this cleanup fails.
            LOGGER.log(Level.INFO, "Exception while deleting remote table " + e.getMessage());
        }
    }

    public static void moveFolderAndViewsToTrash(Long folderId, Long dbId, HashMap hm, ZDBRequest req) throws Exception {
        // The folder itself is appended after its subfolders, so tables and other objects are
        // collected from the whole subtree, including the folder's own level.
        ArrayList<Long> foldersList = ZDBNavigation.getAllSubFoldersOfParent(dbId, folderId, req);
        ArrayList<Long> tablesList = new ArrayList<Long>();
        ArrayList<Long> objectsList = new ArrayList<Long>();
        foldersList.add(folderId);
        Iterator<Long> it = foldersList.iterator();
        while (it.hasNext()) {
            Long folder = it.next();
            getTablesAndObjectsList(folder, tablesList, objectsList, hm, req);
        }
        moveFolderViewsToTrash(foldersList, tablesList, objectsList, hm, req);
    }

    public static void getTablesAndObjectsList(Long folderId, ArrayList<Long> tablesList, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req) throws Exception {
        // Tables and other objects in the folder come from two separate templates, and they are
        // appended to the caller's lists, so repeated calls build up results across folders.
        String sql = SQLQueryAPI.getSQLString("ZDBGetTablesInFolder", new Object[][]{{"FOLDERID", folderId}});
        ArrayList<Long> tables = SQLQueryAPI.getAsList(sql, 1, null);
        sql = SQLQueryAPI.getSQLString("ZDBGetFolderViews", new Object[][]{{"FOLDERID", folderId}});
        ArrayList<Long> objects = SQLQueryAPI.getAsList(sql, 1, null);

        tablesList.addAll(tables);
        objectsList.addAll(objects);
    }

    public static void moveFolderViewsToTrash(ArrayList<Long> foldersList, ArrayList<Long> tablesList, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req) throws Exception {
        HashMap<Long, Set<Long>> tableDependentViews = new HashMap<Long, Set<Long>>();
        if (!tablesList.isEmpty()) {
            // DELETE_DEPVIEWS defaults to false, so by default a folder whose tables have
            // dependents is not trashed and the dependents are reported instead.
            boolean delDependtViewsIfPresent = req.getBooleanParam("DELETE_DEPVIEWS", false);
            boolean anyDepViewsPre = getTableDependentViews(tablesList, tableDependentViews, hm, req);
            if (anyDepViewsPre && !delDependtViewsIfPresent) {
                Set<Long> tables = new HashSet<Long>();
                HashMap<Long, Set<String>> tableChildDepViews = new HashMap<Long, Set<String>>();
                tables.addAll(tableDependentViews.keySet());
                // Only tables that actually have children are reported; each child id is turned
                // into a string. For example, table 5 with children {7,8} ends up as
                // {"5":["7","8"]} in TABLECHILDVIEWS.
                if (tables.size() > 0) {
                    Iterator<Long> it = tables.iterator();
                    while (it.hasNext()) {
                        Long tableId = it.next();
                        Set<Long> childViews = tableDependentViews.get(tableId);
                        if (childViews.size() > 0) {
                            Set<String> childViewString = childViews.stream().map(s -> s.toString()).collect(Collectors.toSet());
                            tableChildDepViews.put(tableId, childViewString);
                        }
                    }
                }
                JSONObject tableChildViews = new JSONObject(tableChildDepViews);
                hm.put("TABLECHILDVIEWS", tableChildViews);
                // Returning here leaves every folder, table and view untouched, and the caller
                // shows TABLECHILDVIEWS instead.
                return;
            }
        }
        trashViewsInFolder(foldersList, tableDependentViews, objectsList, hm, req, true);
    }

    public static boolean getTableDependentViews(ArrayList<Long> tablesList, HashMap<Long, Set<Long>> tableDependentViews, HashMap hm, ZDBRequest req) throws Exception {
        boolean anyDepViewsPre = false;
        // The system-table check covers all tables before any dependents are gathered, and it
        // throws on the first system table it finds.
        checkIfSystemTable(new ArrayList<Long>(tablesList), req);
        Iterator<Long> it = tablesList.iterator();
        while (it.hasNext()) {
            Long tableId = it.next();
            // Each table's database id is looked up separately, so the tables in the list need not
            // share a database.
            long dbId = getDBIdForView(tableId, req);
            List<Object> resultList = ZDBTrashUtil.getObjIdsChildDependents(Arrays.asList(tableId), dbId, "ACTIVE", false, req);
            Set<Long> childViews = (Set<Long>) resultList.get(0);
            if (!anyDepViewsPre && !childViews.isEmpty()) {
                anyDepViewsPre = true;
            }

            // Every table gets a map entry, including those with an empty child set, so
            // trashViewsInFolder sees all tables as keys.
            tableDependentViews.put(tableId, childViews);
        }
        return anyDepViewsPre;
    }

    public static void trashViewsInFolder(ArrayList<Long> foldersList, HashMap<Long, Set<Long>> tableDependentViews, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req, boolean isFolderDelete) throws Exception {
        // objIdSet is the union of tables, their children and the folder's other objects; it is
        // only reported back through OBJSTODEL.
        Set<Long> objIdSet = new HashSet<Long>();
        if (!tableDependentViews.isEmpty()) {
            Set<Long> tableObjIdSet = new HashSet<Long>();
            tableObjIdSet.addAll(tableDependentViews.keySet());

            if (tableObjIdSet.size() > 0) {
                Iterator<Long> it = tableObjIdSet.iterator();
                while (it.hasNext()) {
                    Long tableId = it.next();
                    objIdSet.add(tableId);
                    Set<Long> childViews = tableDependentViews.get(tableId);
                    objIdSet.addAll(childViews);
                }
            }
        }

        objIdSet.addAll(objectsList);

        // Check whether user has modify permission for all the objects
        for (Long obj : objectsList) {
            ZDBSecurityAPI.validateModifyPermission(obj, req, " for deleting this folder and its views");
        }

        if (objectsList.size() > 0) {
            // Only the objects in objectsList go through moveObjectQueries; table ids reach the
            // caller only through OBJSTODEL.
            moveObjectQueries(StringUtils.join(objectsList.toArray(), ","), req, isFolderDelete);
        }

        if (isFolderDelete) {
            Long zuId = req.getZUID();

            // the folder id must be present in the request
            req.getRequiredLongParam("FOLDERID");
            Long dbId = req.getRequiredLongParam("DBID");

            Long curTime = System.currentTimeMillis();
            Object folderList[][] = new Object[foldersList.size()][5];

            // Format of array is folderid,folderstatus,updatedby,modtime,dbid
            for (int i = 0; i < foldersList.size(); i++) {
                // Each folder in the subtree gets one row holding its id, status 0, the user, one
                // shared timestamp and the database id, written in a single batch update.
                folderList[i][0] = foldersList.get(i);
                folderList[i][1] = 0;
                folderList[i][2] = zuId;
                folderList[i][3] = curTime;
                folderList[i][4] = dbId;
            }

            SQLQueryAPI.executeUpdate("ZAUpdateFoldersStatus", new Object[][]{{"FOLDERINFO", folderList}}, null, true);
        }

        hm.put("FOLSTODEL", StringUtils.join(foldersList.toArray(), ","));
        hm.put("OBJSTODEL", StringUtils.join(objIdSet.toArray(), ","));
    }

    public static void moveSelectedViewsToTrash(String objIds, HashMap hm, ZDBRequest req) throws Exception {
        StringTokenizer objToks = new StringTokenizer(objIds, ",");
        HashMap tableMap = new HashMap();
        ArrayList<Long> objectsList = new ArrayList<>();
        while (objToks.hasMoreTokens()) {

            Long objId = Long.parseLong(objToks.nextToken());

            // viewDet[8] holds the view type and viewDet[1] the name stored in tableMap; tables
            // and query tables go into tableMap, and every id goes into objectsList.
            Object viewDet[] = ZDBCacheAPI.getConfig(objId, req).viewDet;
            int viewType = ((Integer) viewDet[8]).intValue();
            if (viewType == TYPE_TABLE || viewType == TYPE_QUERYTABLE) {
                Object viewInfo[] = new Object[]{objId, viewDet[1]};
                tableMap.put(viewInfo[0], viewInfo[1]);
            }

            objectsList.add(objId);
        }
        trashObjectsAndFolder(tableMap, objectsList, hm, req, false);
    }

	public static void trashObjectsAndFolder(HashMap<Long,String> tablesMap, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req, boolean isFolderDelete) throws Exception
	{	
		Set<Long> tableObjIdSet = new HashSet<Long>();
		// Only the keys of tablesMap are used; its name values are not read here.
		tableObjIdSet.addAll(tablesMap.keySet());
		Set<Long> objIdSet = new HashSet<Long>();
		if(tableObjIdSet.size()>0)
		{
			// The system-table check covers all tables before any dependents are gathered, and the
			// first system table found stops the call.
			checkIfSystemTable(new ArrayList<Long>(tableObjIdSet), req);
			Iterator<Long> it = tableObjIdSet.iterator();
			while(it.hasNext())
			{
				Long tableId = it.next();
				long dbId=getDBIdForView(tableId, req);
				objIdSet.add(tableId);
				// Each table and its active child dependents go into objIdSet, the set later
				// reported as OBJSTODEL.
				List<Object> resultList = ZDBTrashUtil.getObjIdsChildDependents(Arrays.asList(new Long[]{tableId}), dbId,"ACTIVE",false, req);
				objIdSet.addAll((Set<Long>)resultList.get(0));	
			}    		
		}
	 objIdSet.addAll(objectsList);
	
		for(Long obj:objectsList){
	       ZDBSecurityAPI.validateModifyPermission(obj,req," for deleting this folder and its views"); //security check
		}
		if(objectsList.size()>0)
		{
			moveObjectQueries(StringUtils.join(objectsList.toArray(), ","),req,isFolderDelete);
		}
		// With isFolderDelete, the folder named by the FOLDERID request parameter is removed after
		// its objects are trashed.
		if(isFolderDelete){
			Long folderId = req.getRequiredLongParam( "FOLDERID" );
			SQLQueryAPI.executeUpdate("ZDBDeleteFolder",new Object[][]{
				{"FOLDERID",folderId},
			},null);
		}
		hm.put("OBJSTODEL",StringUtils.join(objIdSet.toArray(), ","));
	}

	public static void moveMultiTabAggFormToTrash_Cols(Long colId,Long parentViewId,ZDBRequest req, Long dbId) throws Exception
	{
		// Finds the multi-table formulas that use this column; its status changes and a
		// database-level config change mark happen only when at least one is found.
		String sql                        = SQLQueryAPI.getSQLString("ZRRelFormulasByColIds",new Object[][]{{"COLIDS",colId}});
		ArrayList<Long> multiTableFomulaIds  = SQLQueryAPI.getAsList( sql , 1, null );
		List<Long> objIdsList = new ArrayList<Long>();
		objIdsList.add(parentViewId);
		if(!multiTableFomulaIds.isEmpty()){
				ZDBAggregateFormula.statusUpdateAggregateFormulaByID(multiTableFomulaIds.toArray(),0,1,System.currentTimeMillis());
				ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId,req);
		 }
	}

	public static void moveObjectQueries(String objIdStr,ZDBRequest req,boolean isFolderDelete) throws Exception{
		// Delegates with skipSysTableCheck false and includeInvDashboards false.
		moveObjectQueries(objIdStr,req,isFolderDelete,false,Boolean.valueOf( false ));
	}

	public static void checkIfSystemTable(ArrayList<Long> tableIds,ZDBRequest req)throws Exception{
		// An empty parent table name selects SYSTEM_TABLE_REMOVAL rather than
		// DEPENDENT_SYSTEM_TABLE_REMOVAL.
		checkIfSystemTable(tableIds,req,false ,"");
	}

	public static void checkIfSystemTable(ArrayList<Long> tableIds,ZDBRequest req,boolean skipSysTableCheck ,String parTabName)throws Exception{
		// The database id comes from the first table, and remote status is judged once for it, so
		// the list must be non-empty and its tables are treated as sharing that database.
		Long dbId=getDBIdForView(tableIds.get(0), req);
		ZDBErrorCode errCode = parTabName.isEmpty() ? ZDBMetaDataErrorCodes.SYSTEM_TABLE_REMOVAL : ZDBMetaDataErrorCodes.DEPENDENT_SYSTEM_TABLE_REMOVAL;
		for(Long tableId:tableIds){
			boolean isSysTable=false;
			if(!skipSysTableCheck && !RemoteDBAPI.isRemoteDB(dbId, req))
			{
				// The false argument makes checkAndThrowIfSystemDBObj report a system object by
				// its result, so the error thrown here can carry the table name and the parent
				// name.
				isSysTable= DesignViewController.checkAndThrowIfSystemDBObj(req, tableId, false ,errCode);
			}
			if(isSysTable){
				ViewConfig vc = ZDBCacheAPI.getConfig( tableId, req );
				// Snapshot tables get their own error with the display name, ahead of the generic
				// system-table error.
				if(vc.isSnapshotTable()){
					throw new ZDBException( ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_REMOVAL, new Object[]{vc.getDisplayName()}, null );
				}
				throw new ZDBException( errCode, new Object[]{ vc.viewDet[1], parTabName}, null );
			}
		}
	}

	public static void moveObjectQueries(String objIdStr,ZDBRequest req,boolean isFolderDelete,boolean skipSysTableCheck,Boolean includeInvDashboards) throws Exception{
		long zuId=0L;
		List<Long> objIdsList = new ArrayList<Long>();
		// objIdStr must be a non-empty comma list of numeric ids; the database id and remote
		// status come from the first id only.
		for(String s:objIdStr.split(",")){
			objIdsList.add(Long.parseLong( s ));
		}
		Long dbId=getDBIdForView(objIdsList.get(0), req);
		StringBuilder forColListOfChild = new StringBuilder();
		StringBuilder tblObjIdList = new StringBuilder();
		StringTokenizer strTkzr = new StringTokenizer(objIdStr, ",");
		// Only the first id in objIdStr gets the snapshot and system checks, formula-column
		// marking, drill-by listing and import-file cleanup; the other ids take part only in the
		// batch updates below.
		if(strTkzr.hasMoreTokens())
		{
			long objId = Long.parseLong(strTkzr.nextToken());
			zuId = ZDBZIDUtil.getZUIDFromObjId( objId, req );
			ViewConfig vc = ViewConfig.getConfig( Long.valueOf( objId ), req );
			if(!skipSysTableCheck && !RemoteDBAPI.isRemoteDB(dbId, req))
			{
				if(vc.isSnapshotTable()){
					throw new ZDBException( ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_REMOVAL, new Object[]{vc.getDisplayName()}, null );
				}		
				DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_REMOVAL);
			}
			// View type 1 with formula columns has its view-column status set to 0; type 0 has its
			// drill-by rows deleted and any scheduled import file removed.
			if( vc.getViewType() == 1 && vc.hasFormulaColumn())
			{
				forColListOfChild.append( objId ).append( "," );
			}
			if(vc.getViewType() == 0)
			{
				tblObjIdList.append(objId).append(",");
				Object[] params=ZDBCacheAPI.getConfig(objId, req).getScheduleSet();				
				if(params!=null)
				{
					// Element 13 of the schedule set holds the stored file name, relative to
					// IMPORTED_PERM_FILE_DIR.
					String perviousFileName=ZDBImportUtil.IMPORTED_PERM_FILE_DIR+params[13];
					ZDBImportSchedule.deleteExistingFile(perviousFileName);
					ZDBImportSchedule.updatePermanFileName(false, null, objId);
				}
			}
		}
		if(forColListOfChild.length() != 0){
			// The trailing comma is removed before the list is bound, for example "10," becomes
			// "10".
			forColListOfChild.deleteCharAt( forColListOfChild.lastIndexOf( "," ));
		      SQLQueryAPI.executeUpdate("ZDBUpdateViewColumnStatus",new Object[][]{{"STATUS", Integer.valueOf(0)},{"OBJIDS",forColListOfChild.toString()}},null);
		}
		Object[] obj = null;
		if(!RemoteDBAPI.isRemoteDB(dbId, req))
		{
			// View details are fetched only for non-remote databases; the resource decrement
			// further down reads them under a condition that also requires a non-remote database.
			obj = ZDBUserDBDetails.getViewDetails(objIdStr, dbId, req);
		}
		// Mail schedules for all ids are disabled here, and their count is returned for the
		// resource decrement.
		int mailSchCount = ZDBUserDBDetails.disableMailSchedulesNGetCount(objIdStr);
		if(tblObjIdList.length()!=0)
		{
			tblObjIdList.deleteCharAt( tblObjIdList.lastIndexOf( "," ));
		    SQLQueryAPI.executeUpdate("ZDBDeleteDrillbyOBJIDS",new Object[][]{{"OBJIDS",tblObjIdList.toString()}},null, true);
		}
	    ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId,req);
		long modTime = System.currentTimeMillis();
		// Every id in objIdStr gets status 0 with the same modification time and user, and the
		// database's DDL modification time is stamped with that same time.
		SQLQueryAPI.executeUpdate("ZDBDBObjectUpdateStatus",new Object[][]{{"STATUS", Integer.valueOf(0)},{"MODTIME",Long.valueOf(modTime)},{"MOD_ZUID",ZDBSecurityAPI.getZUID()},{"OBJIDS",objIdStr}},null);
		SQLQueryAPI.executeUpdate("ZDBDatabaseDataDDLModTime",new Object[][]{{"MODTIME",Long.valueOf(modTime)},{"MOD_ZUID",ZDBSecurityAPI.getZUID()},{"OBJID",objIdStr}},null,true);
		if(!ZDBPaymentCache.isReqFromIntegService(dbId,req) && !RemoteDBAPI.isRemoteDB(dbId, req))
		{
			// Counts are reduced by negating each figure. For example, 2 mail schedules, 1 query
			// table and 3 reports give adjustments of -2, -1 and -3.
			ZRResource.updateDBResource(new Object[][] {{"NO_OF_SCH_MAILS",mailSchCount * -1}, {"NO_OF_QT",((Integer) obj[1]) * -1},{"NO_OF_REPORTS",((Integer) obj[2]) * -1}},dbId  );
		}
		SQLQueryAPI.executeUpdate("ZDBDeleteRecentItems",new Object[][]{{"OBJIDS",objIdStr}},null);
		// Active dependents of all trashed ids are gathered, exposed on the request as
		// DELETEDOBJS, and then removed by systemDeleteDependents.
		List<Object> resultList=ZDBTrashUtil.getObjIdsChildDependents(objIdsList,dbId,"ACTIVE",includeInvDashboards, req);
		req.setAttribute("DELETEDOBJS", resultList.get(0));
		ZDBTrashUtil.systemDeleteDependents(resultList,new RptSQLAdapter(dbId), req);
		ZDBDashboardUtil.updateDashboardsIfNeeded(objIdStr);
		// The public flag is checked after the deletes, so a database left with no public views
		// becomes private.
		checkIfDBPublicAndMakeAsPrivateIfNeeded(dbId, req); 		
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}

	public static boolean containsIntegObjects(String objIdStr) throws Exception
	{
		// True when the template returns at least one row for the given object ids; false on an
		// empty result.
		String sql  = SQLQueryAPI.getSQLString("ZDBGetConnModDetailsForObjs",new Object[][]{{"OBJIDS",objIdStr}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, null);
		return list.size() > 0;
	}

	public static void checkIfDBPublicAndMakeAsPrivateIfNeeded(Long dbId, ZDBRequest req) throws Exception
	{
		Object[] dbDet =  getDBDetails(dbId, req);
		// Element 8 of the cached database details is the public flag and must be non-null, since
		// it is unboxed.
		boolean isPublic = (Boolean) dbDet[8];
		if(isPublic)
			changeAsPrivateIfNoPublicViews(dbId);
	}

	public static void changeAsPrivateIfNoPublicViews(Long dbId) throws Exception
	{
		// With no public view left, the database is removed from the listing in the shared-info
		// namespace and then marked private in its own namespace.
		long publicViewsCount = ZDBSecurityAPI.getPublicViewCountForDB( dbId );
		if(publicViewsCount <= 0)
		{
			SQLQueryAPI.executeUpdate("ZDBRemovePublicDBFromListing",new Object[][]{{"DBID",dbId}},new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			SQLQueryAPI.executeUpdate("ZDBChangeDBToPrivate",new Object[][]{{"DBID",dbId}},new RptSQLAdapter(dbId));
		}

	}

	private static void addTablesInList(ArrayList<Object []> values, ArrayList<String> list) {
		for(int i=0;i<values.size();i++)
		{
			// The table name is read from element 0 of each row and appended only when it is not
			// already in the list, so the list keeps first-seen order without duplicates.
			String tableName = (String)values.get(i)[0];
			if(!list.contains(tableName))
				list.add(tableName);
		}
	}

	public static List getRelatedResources ( String tableName) throws Exception
	{
		// A null result gives an empty list; otherwise the foreign keys are copied into a new
		// ArrayList so the worklist can grow without changing the list that MetaDataUtil returned.
		List foreignKeys = MetaDataUtil.getReferringForeignKeyDefinitions ( tableName );

		int i = -1;
		List resourcesToDelete = new ArrayList();
		if ( foreignKeys == null )
			return resourcesToDelete;
		foreignKeys = new ArrayList( foreignKeys );
		while ( true )
		{
			i++;
			if ( i >= foreignKeys.size() )
			{
				break;
			}
			else
			{
				ForeignKeyDefinition fDef = (ForeignKeyDefinition) foreignKeys.get( i );
				if ( fDef == null )
				{
					continue;
				}

				String slaveTableName = fDef.getSlaveTableName();
				TableDefinition sTdef = MetaDataUtil.getTableDefinitionByName( slaveTableName );

				// A slave table whose foreign-key column is part of its primary key is collected
				// as a whole table, and the foreign keys that refer to it are appended, so the
				// loop follows such chains.
				if (isPartOfPrimaryKey( sTdef.getPrimaryKey(), fDef))
				{
					resourcesToDelete.add( sTdef );
					List referringKeys = MetaDataUtil.getReferringForeignKeyDefinitions( slaveTableName );
					if ( referringKeys != null )
						foreignKeys.addAll( referringKeys );
					continue;
				}
				// Other foreign keys are collected as the key definition plus the local column
				// definition of each of its columns.
				resourcesToDelete.add( fDef );

				List fCols = fDef.getForeignKeyColumns();
				for(int j=0; j < fCols.size(); j++ )
				{
					resourcesToDelete.add( ((ForeignKeyColumnDefinition)fCols.get(j)).getLocalColumnDefinition() );
				}
			}
		}

		return resourcesToDelete;
	}

	public static void moveColumnsToTrash(ArrayList<Long> colIds,HashMap<Long,Row> colRowMap,
						ArrayList alterQuerySpecs, ArrayList dynamicFormulaColumnList,
						long objId, String autoNumberColumn,String tableName,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(Long.valueOf(objId));
		// Dependents of the columns are removed before any alter specs or status updates are
		// built.
		List<Object> resultList=ZDBTrashUtil.getColumnsChildDependents(colIds,"ACTIVE");
		ZDBTrashUtil.systemDeleteDependents(resultList,adapter, req);
		String colIdStr = null;
		for(int i=0; i<colIds.size(); i++)
		{
			Long colId = colIds.get(i);
			// Ids are joined in order, for example [4,7] gives "4,7".
			colIdStr = ((colIdStr == null)?"":(colIdStr+",")) + colId.toString();

			// Alter specs are built only when both alterQuerySpecs and colRowMap are given and the
			// column is not a dynamic formula; dynamicFormulaColumnList must then be non-null.
			if ( alterQuerySpecs != null && colRowMap!= null  && !dynamicFormulaColumnList.contains( colId ) )
			{
				boolean isColAutoNum = false;
				Row colRow = colRowMap.get( colId );
				String columnName = (String)colRow.get( "COLUMN_NAME" );

				// Outside SAS every column is treated as unique; on SAS the ISUNIQUE flag of the
				// column row decides.
				boolean isUnique  = true ;	
				if(PersistenceInitializer.onSAS())					
					isUnique   = ((Boolean)colRow.get("ISUNIQUE")).booleanValue();


				// A column counts as a user primary key only when it is unique and the table has
				// no auto-number column.
				Boolean isUserPK  = ( isUnique && (autoNumberColumn == null) );
				if(autoNumberColumn != null)
				{
					if( columnName.equals(autoNumberColumn) )
					{
						isColAutoNum = true;
						// Deleting the auto-number column resets its auto-number metadata to the
						// default.
						SQLQueryAPI.executeUpdate("ZDBUpdateAutoNumMetaToDefault",new Object[][]{{"COLID",colId}},null);
					}
				}
				if(!ZDBGeneralUtil.isPGBuild())
				{
					// Non-PostgreSQL builds make the column nullable and drop an index named after
					// the column when it is a user key or the auto-number column.
					alterQuerySpecs.add("MODIFY COLUMN "+ZDBMetaDataUtil.getColDataTypeSQL(colRow)+" NULL");
					if( isUserPK || isColAutoNum)
					{
						alterQuerySpecs.add(" DROP INDEX "+columnName);
					}
				}
				else
				{
					//postgres
					alterQuerySpecs.add("ALTER COLUMN "+columnName+" DROP NOT NULL");
					if(isColAutoNum)
					{
						alterQuerySpecs.add("ALTER COLUMN "+columnName+" DROP DEFAULT");
					}
					if(isUserPK || isColAutoNum)
					{
						Object constKey = DesignViewController.getPsqlConstraintName(columnName,tableName);
						if(constKey!=null)
						{
							alterQuerySpecs.add(" drop constraint \""+ constKey + "\"");
						}
					}
				}
			}
		}
		
		
		
		String sqlQryMaxModTimeForDBAndObjects=SQLQueryAPI.getSQLString("ZDBLastColDeleteCheck", new Object[][]{{"OBJID",objId},{"COLIDS",colIdStr}});
		// A result of 0 or less throws LAST_COLUMN_DELETE, with the check query attached, before
		// any column status changes.
		Long maxModTimeInDBAndObjects = (Long)SQLQueryAPI.getFirstValue(sqlQryMaxModTimeForDBAndObjects, adapter);
		if(maxModTimeInDBAndObjects <= 0L)
		{
				throw new ZDBException(LAST_COLUMN_DELETE, null, null, sqlQryMaxModTimeForDBAndObjects);
		}
		SQLQueryAPI.executeUpdate("ZDBUpdateStatusForCols", new Object[][]{{"COLIDS",colIdStr},{"STATUS",Integer.valueOf(0)}}, null);
		String checkUpdateEncryptColQry = SQLQueryAPI.getSQLString("ZDBEncryptedColCount", new Object[][]{{"COLIDS",colIdStr}});
		Long countEncryptCol = (Long)SQLQueryAPI.getFirstValue(checkUpdateEncryptColQry, adapter);
		// When any deleted column is encrypted, the table is flagged for an encryption check.
		if(countEncryptCol > 0L)
		{
				SQLQueryAPI.executeUpdate("ZDBUpdateTableTocheckEncyption", new Object[][]{{"OBJID",objId}}, null);
		}
		SQLQueryAPI.executeUpdate("ZDBUpdateColDetsToDefaultVals",new Object[][]{{"COLIDS",colIdStr}},null, true);
	}

	public static String getRelatedColumnsForCol(Long colId) throws Exception
	{
		StringBuilder strBuf = new StringBuilder();
		String result = "";

		String colIds= colId.toString();

		boolean first = true; 
		int count=0; 
		// Each round looks up the columns that refer to the previous round's columns. For example,
		// if column 5 is referred to by 8 and 9, and 8 by 12, the result is "8,9,12".
		while(count++ < 100)
		{
			String sql = SQLQueryAPI.getSQLString("ZDBGetReferringCols", new Object[][]{{"COLIDS",colIds}});
			colIds = SQLQueryAPI.getAsCSV(sql,1,',',false,null);
			if(colIds.length() <= 0) break;
			if(!first)
			{
				strBuf.append(',');
			}
			strBuf.append(colIds);
			first = false;
		}
		// One hundred rounds are allowed; if the hundredth round still finds referring columns,
		// the count ends at 101 and the call throws.
		if(count > 100 )
		{
			//infinite reference relationship
			throw new RuntimeException("Found recursive relationship between columns. It is not supported.");
		}
		return strBuf.toString();
	}

	private static boolean isPartOfPrimaryKey(PrimaryKeyDefinition pkd, ForeignKeyDefinition fkd)
	{
		// Only the first foreign-key column is compared with the primary-key columns.
		String fkColName = (String)fkd.getFkColumns().get(0);
		List pkCols = pkd.getColumnList();
		for(int j=0; j<pkCols.size(); j++)
		{
			if(fkColName.equals(pkCols.get(j)))
			{
				return true;
			}
		}
		return false;
	}

	public static void createDatabase(DataObject dbInfo, boolean fillGeneratedVals) throws Exception  
	{
		// Delegates with no request and copy-reports off.
		createDatabase(dbInfo,fillGeneratedVals,null, false);
	}

	public static void createDatabase(DataObject dbInfo, boolean fillGeneratedVals, ZDBRequest req, boolean isCopyReports) throws Exception  
	{
		try
		{
			
			ZDBMetaDataUtil.validateTable(dbInfo,fillGeneratedVals);
			// The two-part test binds tighter than ||, so PostgreSQL builds always take
			// createTables_NonMicky; other builds take it only when copydb.mysql.flow.change is
			// "true" (the default) and there are no FKDefinition rows.
			if(ZDBGeneralUtil.isPGBuild() || 
					ZDBGlobalSettings.get("copydb.mysql.flow.change", "true").equals("true") && 
					dbInfo.size("FKDefinition") <= 0)
			{
				createTables_NonMicky(dbInfo,req,isCopyReports);
			}
			else
			{
				createTables(dbInfo,req,isCopyReports);
			}
			// The metadata rows, including the sequence rows added while creating tables, are
			// persisted only after every physical table has been created.
			DataAccess.add( dbInfo );

		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

    private static void createTables_NonMicky(final DataObject dbInfo, final ZDBRequest req, final boolean isCopyReports) throws Exception {
        // Creation runs in its own new transaction through the callback, separate from any
        // transaction the caller already has.
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                RelationalAPI.getInstance();
                Connection con = RelationalAPI.getInstance().getConnection();
                Statement st = null;
                final List<String> createdTables = new ArrayList<>();
                // Foreign-key checks are switched off for the session only on non-PostgreSQL
                // builds and only when the metadata carries foreign-key definitions.
                boolean disableForeignKeys = dbInfo.size("FKDefinition") > 0;
                try {
                    if (disableForeignKeys && !ZDBGeneralUtil.isPGBuild()) 
                    {
                    	st = con.createStatement();
                        st.executeUpdate("set session foreign_key_checks = 0");
                    }
                    DataObject referenceDBInfo = null;
                    if(isCopyReports)
                    {
                        // A clone is used so that the appended source-database rows help build
                        // definitions but are not persisted along with dbInfo.
                        referenceDBInfo = (DataObject) dbInfo.clone();
                        List<Long> dbIds = new ArrayList<>();
                        Iterator<Row> row = dbInfo.getRows("ZDBDBObject");
                        while (row.hasNext()) {
                            // Collects the Long at column 7 of each ZDBDBObject row as dbIds; the
                            // complete database for each one is appended to the reference copy.
                            dbIds.add((Long) row.next().get(7));
                        }
                        for (int i = 0; i < dbIds.size(); i++) {
                            ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(0, req, new ZDBCopyDBOptions(true));
                            referenceDBInfo.append(ZDBMetaDataFetchUtil.getCompleteDatabase(dbIds.get(i), mf, req));
                        }
                    }
                    Set<Long> dynamicFormulaList = new HashSet<>();
                    Iterator ite = dbInfo.getRows("ZDBColumn");
                    while(ite.hasNext()) {
                        Row colRow = (Row) ite.next();
                        Long colId = (Long)colRow.get(1);
                        // A column counts as materialized unless ISMATERIALIZED equals Integer 0,
                        // so a null value is treated as materialized.
                        boolean isMeterialize = !Integer.valueOf(0).equals(colRow.get("ISMATERIALIZED"));
                        if(!isMeterialize) {
                            dynamicFormulaList.add(colId);
                        }
                    }
                    Iterator ite1 = dbInfo.getRows("TableDetails");
                    while(ite1.hasNext()) {
                        Row tblRow = (Row) ite1.next();
                        Row seqRow = dbInfo.getRow("ZRUserTableSeqIDGeneration", new Criteria(new Column("ZRUserTableSeqIDGeneration", "TABLE_ID"), tblRow.get("TABLE_ID"), 0));
                        // Each table without a sequence row gets one starting at 0, except when
                        // copying reports; the row is added to dbInfo and persisted later by
                        // createDatabase.
                        if (seqRow == null  && !isCopyReports) {
                            dbInfo.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration((Long) tblRow.get("TABLE_ID"), 0L));
                        }
                    	// Table DDL comes from the reference copy when copying reports, so
                    	// definitions can draw on the source databases' rows.
                    	DDLSQLGenarator.createTable(null, isCopyReports? referenceDBInfo : dbInfo, null, tblRow, true);
                        createdTables.add((String) tblRow.get(3));
                    }
                    // Indexes are created after all tables exist, for the whole metadata set at
                    // once.
                    ZDBImportUtil.createAndUpdateIndices(dbInfo, null, true, true);
                    return true;
                } catch (Exception e) {
                    try {
                        // Tables are dropped newest first; a failed drop is only logged, and the
                        // original exception is rethrown.
                        for (int i = createdTables.size() - 1; i >= 0; i--) {
                            SQLQueryAPI.executeUpdate("drop table if exists " + EscapeUtil.escSplCharsAsSQL(createdTables.get(i)), null);
                        }
                    } catch(Exception ex) {
                        LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
                    }
                    throw e;
                } finally {
                    try {
                        // Foreign-key checks are restored only when the statement was opened, and
                        // before the statement and connection are closed; close errors are
                        // ignored.
                        if(st != null && con != null && disableForeignKeys && !ZDBGeneralUtil.isPGBuild()) {
                            st.executeUpdate("set session foreign_key_checks = 1");
                        }
                    } finally {
                        if(st != null) {
                            try {
                                st.close();
                            } catch (Exception e) { }
                        }
                        if(con != null) {
                            try {
                               con.close();
                            } catch (Exception e) { }
                        }
                    }
                }
            }
        } ,null);

    }

    private static void createTables(final DataObject dbInfo, final ZDBRequest req, final boolean isCopyReports) throws Exception {
        // Unlike the other path, this uses invokeInTransaction rather than invokeInNewTransaction,
        // and it builds each TableDefinition itself before creating the table.
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                RelationalAPI.getInstance();
                Connection con = RelationalAPI.getInstance().getConnection();
                Statement st = null;
                final List<String> createdTables = new ArrayList<>();
                boolean disableForeignKeys = dbInfo.size("FKDefinition") > 0;
                try {
                    if (disableForeignKeys) {
                       st = con.createStatement();
                        st.executeUpdate("set session foreign_key_checks = 0");
                    }
                    DataObject referenceDBInfo = null;
                    if(isCopyReports)
                    {
                        referenceDBInfo = (DataObject) dbInfo.clone();
                        List<Long> dbIds = new ArrayList<>();
                        Iterator<Row> row = dbInfo.getRows("ZDBDBObject");
                        while (row.hasNext()) {
                            dbIds.add((Long) row.next().get(7));
                        }
                        for (int i = 0; i < dbIds.size(); i++) {
                            ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(0, req, new ZDBCopyDBOptions(true));
                            referenceDBInfo.append(ZDBMetaDataFetchUtil.getCompleteDatabase(dbIds.get(i), mf, req));
                        }
                    }
                    Set<Long> dynamicFormulaList = new HashSet<>();
                    Iterator ite = dbInfo.getRows("ZDBColumn");
                    while(ite.hasNext()) {
                        Row colRow = (Row) ite.next();
                        Long colId = (Long)colRow.get(1);
                        boolean isMeterialize = !Integer.valueOf(0).equals(colRow.get("ISMATERIALIZED"));
                        if(!isMeterialize) {
                            dynamicFormulaList.add(colId);
                        }
                    }
                    Iterator ite1 = dbInfo.getRows("TableDetails");
                    while(ite1.hasNext()) {
                        Row tblRow = (Row) ite1.next();
                    	// The definition is built from the reference copy when copying reports,
                    	// otherwise from dbInfo itself.
                    	TableDefinition tblDef = isCopyReports ? SchemaBrowserUtil.getTableDefinition(referenceDBInfo,tblRow) : SchemaBrowserUtil.getTableDefinition(dbInfo,tblRow);
                        List collist = tblDef.getColumnList();
                        for (int i =0; i<collist.size(); i++) {
                        	ColumnDefinition cols = (ColumnDefinition)collist.get(i);
                        	Long actualColId = cols.getColumnID();
                        	String colName = cols.getColumnName();
                            // Non-materialized formula columns are dropped from the definition, so
                            // the physical table gets no column for them.
                            if(dynamicFormulaList.contains(actualColId)) {
                            	tblDef.removeColumnDefinition(colName);
                            }
                        }
                        String tableName =  tblDef.getPrimaryKey().getTableName();
                        if(ZDBGeneralUtil.isPGBuild()){
                            // PostgreSQL builds name the primary-key constraint after the table,
                            // for example table T1 gets T1_PK.
                            tblDef.getPrimaryKey().setName(tableName+"_PK");
                        }
                        Row seqRow = dbInfo.getRow("ZRUserTableSeqIDGeneration", new Criteria(new Column("ZRUserTableSeqIDGeneration", "TABLE_ID"), tblRow.get("TABLE_ID"), 0));
                        if (seqRow == null && !isCopyReports) {
                            dbInfo.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration((Long) tblRow.get("TABLE_ID"), 0L));
                        }

                        List textIdxes = new ArrayList();        // List of index objects which contains atleast text column whose size is > 100 ;
                        List textCols = new ArrayList();         // List of text column names for a table
                        // CHAR columns with a max length above 100 are collected as text columns.
                        for(int j = 0; j< tblDef.columnCount(); j++) {
                            if(tblDef.getColumnType((String) tblDef.getColumnNames().get(j)).equals("CHAR") &&
                                    		  tblDef.getColumnDefinitionByName((String) tblDef.getColumnNames().get(j)).getMaxLength() > 100) {
                                textCols.add(tblDef.getColumnNames().get(j));
                            }
                        }
                        if(textCols.size() > 0 && tblDef.getIndexes() != null) {
                            // Any index containing a text column is removed from the definition
                            // before creation. The index i advances only when nothing is removed,
                            // since a removal shifts later indexes down. For example, with
                            // [idxA(name), idxB(id)] and name as text, idxA goes and idxB is
                            // checked at position 0.
                            for(int i=0; i<tblDef.getIndexes().size();) {
                                List idxCols = new ArrayList(((IndexDefinition) tblDef.getIndexes().get(i)).getColumns());
                                int idxColsSize = idxCols.size();
                                idxCols.removeAll(textCols);
                                if(idxColsSize > idxCols.size()) {
                                    textIdxes.add(tblDef.removeIndex(((IndexDefinition) tblDef.getIndexes().get(i)).getName()));
                                } else {
                                    i++;
                                }
                            }
                        }
                        // An exception from createTable is rethrown after the ZDBDBObject lookup
                        // for its table; if that lookup finds no row, toString fails first.
                        try {
							RelationalAPI.getInstance().createTable(tblDef,new ArrayList<>());
						} catch (Exception ex) {
							Criteria objIdfromTableId = new Criteria(new Column("ZDBTable","ID"), tblDef.getTableID(), 0);
                        	Join getJoinForDBID = new Join("ZDBDBObject", "ZDBTable", objIdfromTableId, 2);
                        	Row objectRow = dbInfo.getRow("ZDBDBObject", (Criteria) null,getJoinForDBID);
                        	objectRow.toString();
                        	throw ex;
						}
                        // Each removed index is recreated after the table exists, with column
                        // names in backquotes and each text column given a key-length prefix. For
                        // example [name,id] becomes "`name`(n),`id`", where n is
                        // AdminAction.getTextColumnIndexKeyLength().
                        if(textIdxes.size() > 0) {
                            for(int i =0; i< textIdxes.size(); i++) {
                                String idxName = ((IndexDefinition) textIdxes.get(i)).getName();
                                List idxCols = ((IndexDefinition) textIdxes.get(i)).getColumns();
                                String idxColName = "";
                                for(Object colName : idxCols) {
                                    idxColName +=  (idxColName.equals("")) ? "`"+colName.toString()+"`" : ",`"+colName.toString()+"`";
                                    if(textCols.contains(colName)) {
                                        idxColName += "(" + AdminAction.getTextColumnIndexKeyLength() + ")";
                                    }
                                }
                                String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", idxName}, {"ZTABNAME", tblDef.getTableName()}, {"ZCOLNAME", idxColName}}, true);
                                DDLApi.executeDDLUpdate(createIndexQuery,null);
                            }
                        }

                        // Auto-number, secure, date-as-date, user-key and case-sensitive
                        // adjustments run in this order, after the table is created; only then is
                        // the table recorded for rollback.
                        updateIfAutoNumberExists(dbInfo, tblRow);
                        updateIfSecureColExists(dbInfo, tblRow);
                        updateIfDateAsDateExists(dbInfo, tblRow);
                        updateIfUserPKExists(dbInfo, tblRow);
                        updateIfCaseSensitiveColExists(dbInfo, tblRow);
                        createdTables.add(tblDef.getTableName());
                    }
                    return true;
                } catch (Exception e) {
                    try {
                        for (int i = createdTables.size() - 1; i >= 0; i--) {
                            SQLQueryAPI.executeUpdate("drop table if exists " + EscapeUtil.escSplCharsAsSQL(createdTables.get(i)), null);
                        }
                    } catch(Exception ex) {
                        LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
                    }
                    throw e;
                } finally {
                    try {
                        if(st != null && con != null && disableForeignKeys) {
                            st.executeUpdate("set session foreign_key_checks = 1");
                        }
                    } finally {
                        if(st != null) {
                            try {
                                st.close();
                            } catch (Exception e) { }
                        }
                        if(con != null) {
                            try {
                               con.close();
                            } catch (Exception e) { }
                        }
                    }
                }
            }
        } ,null);

    }

    private static void updateIfUserPKExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        // The ZDBTable row is the one whose column 1 matches column 1 of the TableDetails row.
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        Long tableId = (Long) zdbTblRow.get("ID");
        Object[] uniqueCols = DesignViewController.getUniqueColsInTable(tableId, (WritableDataObject) dbInfo); 
        if(uniqueCols[0] != null) {
            String colName = (String)uniqueCols[0];
            String tableName = (String)tblRow.get(3);
            // The column details are found by name alone across dbInfo, so the change applies only
            // when that first match belongs to this table.
            Row colDetRow = dbInfo.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), colName, 0));
            Long colTableId = (Long)colDetRow.get(2);
            if(colTableId.equals(tableId)) {
                // A unique constraint is added first, and then the column is modified to NOT NULL
                // using its data-type SQL.
                String alterSQL = "alter table "+tableName+" add unique ("+colName+")";
                SQLQueryAPI.executeUpdate(alterSQL, null);
                String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
                alterSQL = "alter table "+tableName+" modify "+colDataTypeSQL+" NOT NULL";
                SQLQueryAPI.executeUpdate(alterSQL, null);
            }
        }
    }

    private static void updateIfAutoNumberExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        // Looks for a ZDBColumn whose column 2 matches the table's column 2 and whose column 4 is
        // AUTO_NUMBER; if there is none, nothing is done.
        Criteria cr = new Criteria(new Column("ZDBColumn",  2), zdbTblRow.get(2), 0);
        cr = cr.and(new Criteria(new Column("ZDBColumn",  4), ZDBUserDefinedTypeAPI.AUTO_NUMBER, 0));
        Row zdbColRow = dbInfo.getRow("ZDBColumn", cr);
        if(zdbColRow!= null) {
                r = new Row("ColumnDetails");
                r.set(1, zdbColRow.get(1));
                Row zdbColDetRow = dbInfo.getFirstRow("ColumnDetails", r);
                String columnName = (String) zdbColDetRow.get(3);
                String tableName = (String) tblRow.get(3);
                
                String alterQuery = "";
                if(ZDBGeneralUtil.isPGBuild())
                {
                    // PostgreSQL gets a sequence named table_column_seq as the column default, for
                    // example T and C give T_C_seq; other builds make the column BIGINT
                    // AUTO_INCREMENT UNIQUE.
                    alterQuery = "CREATE SEQUENCE "+ tableName +"_"+columnName +"_seq";
                    SQLQueryAPI.executeUpdate(alterQuery, null);
                    String alterQuery1 = "ALTER TABLE "+ tableName +" ALTER COLUMN "+ columnName +" SET DEFAULT nextval('"+tableName+"_"+columnName+"_seq'::regclass)";
                    SQLQueryAPI.executeUpdate(alterQuery1, null);
                } else 
                {
                    alterQuery = "ALTER TABLE "+ tableName +" MODIFY COLUMN "+ columnName +" BIGINT AUTO_INCREMENT UNIQUE";
                    SQLQueryAPI.executeUpdate(alterQuery, null);
                }
            }
        }

    private static void updateIfSecureColExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        // Column 4 of the ZDBTable row is read as a boolean; when it is true and PII support is
        // enabled, the table engine is set to encrypted InnoDB.
        boolean alteQueryNotNeeded = (boolean)zdbTblRow.get(4);
        if(alteQueryNotNeeded) {
            String tableName = (String) tblRow.get(3);
            if (ZDBGeneralUtil.isPiiColDBSupportEnable()) {
            String alterQuery = "ALTER TABLE "+ tableName +" ENGINE= INNODB ENCRYPTION='Y'";
            SQLQueryAPI.executeUpdate(alterQuery, null);
            }
        }
    }

    private static void updateIfDateAsDateExists(DataObject dbInfo, Row tblRow) throws Exception {
        // Applies only to non-PostgreSQL builds with date-as-date millisecond support enabled.
        if(!ZDBGeneralUtil.isPGBuild()){
        if(ZDBGeneralUtil.isDateAsDateMilliSecondsSupportEnable()) {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        Criteria cr = new Criteria(new Column("ZDBColumn",  2), zdbTblRow.get(2), 0);
        cr = cr.and(new Criteria(new Column("ZDBColumn",  4), ZDBUserDefinedTypeAPI.DATE_AS_DATE, 0));
        Iterator<Row> iter = dbInfo.getRows("ZDBColumn", cr);
        String tableName = (String) tblRow.get(3);
        boolean dateColContains = false;
        String columnNames = "";
        while(iter.hasNext()) {
        Row zdbColRow = iter.next();
        if(zdbColRow!= null) {
                r = new Row("ColumnDetails");
                r.set(1, zdbColRow.get(1));
                Row zdbColDetRow = dbInfo.getFirstRow("ColumnDetails", r);
                String columnName = (String) zdbColDetRow.get(3);
                if(dateColContains) {
                    columnNames = columnNames + ",";
                }
                // All date-as-date columns go into one ALTER. For example D1 and D2 give "ALTER
                // TABLE T MODIFY COLUMN D1 DATETIME(3), MODIFY COLUMN D2 DATETIME(3)".
                columnNames = columnNames + " MODIFY COLUMN "+ columnName +" DATETIME(3)";
                dateColContains =  true;
            }
        }
        if(dateColContains) {
        String alterQuery = "ALTER TABLE "+ tableName + ""+ columnNames;
        SQLQueryAPI.executeUpdate(alterQuery, null);
        }
       }
      }
    }

    private static void updateIfCaseSensitiveColExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        Criteria cr = new Criteria(new Column("ZDBColumn",  2), zdbTblRow.get(2), 0);
        // Selects the table's columns whose column 13 is true; each becomes VARCHAR(100) BINARY
        // DEFAULT NULL in a single combined ALTER.
        cr = cr.and(new Criteria(new Column("ZDBColumn",  13), true, 0));
        Iterator<Row> iter = dbInfo.getRows("ZDBColumn", cr);
        boolean isFirstRow = true;
        String tableName = "";
        String columnNames = "";
        boolean hasBinaryCol = false;
        while(iter.hasNext()) {
        Row zdbColRow = iter.next();
        if(zdbColRow!= null) {
                r = new Row("ColumnDetails");
                r.set(1, zdbColRow.get(1));
                Row zdbColDetRow = dbInfo.getFirstRow("ColumnDetails", r);
                String rowColumnName = (String) zdbColDetRow.get(3);
                if(isFirstRow) {
                    columnNames = " CHANGE "+ rowColumnName +" "+ rowColumnName +" VARCHAR(100) BINARY DEFAULT NULL";
                    tableName = (String) tblRow.get(3);
                    isFirstRow = false;
                    hasBinaryCol = true;
                } else {
                    columnNames = columnNames + ", CHANGE "+ rowColumnName +" "+ rowColumnName +" VARCHAR(100) BINARY DEFAULT NULL";
                }
            }
        }
        if(hasBinaryCol) {
            String alterQuery = "ALTER TABLE "+ tableName + columnNames;
            SQLQueryAPI.executeUpdate(alterQuery, null);
        }
    
    }

	public static void updateColumnUIDetails(ViewConfig vc, ZDBRequest request) throws Exception {
		Long viewId = vc.viewId;
		String[] queryFields = {"COLUMNID", "WIDTH", "VIEWINDEX", "VISIBLE", "SORTORDER", "SORTINDEX", "GROUPED", "SECTION", "ALIGNMENT", "DECIMALPLACES", "DECIMALSEPSYMBOL",
								"THOUSANDSEPSYMBOL", "SHOWSYMBOL", "SHOWNEGATIVESIGN", "DATEFORMAT", "USERLOCALE", "UNITS"};
		ArrayList<Object[]> cols = vc.viewCols;
		int colLen = cols.size();
		// Each column gets one row of 18 values: the view id in slot 0 and the 17 fields after it.
		// For example, 3 columns give a 3x18 array.
		Object[][] values = new Object[colLen][queryFields.length + 1];
		for(int i=0; i<colLen; i++) {
			Object[] curColInfo = cols.get(i);
			for(int j=-1; j<queryFields.length; j++) {
				if( j == -1 ) {
					values[i][j+1] = viewId;
				} else {
					// ViewConfig.colPropMap gives, for each field, its index in the column info
					// and its type; fields without an entry stay null.
					Object[] propMap = ViewConfig.colPropMap.get(queryFields[j]);
					if( propMap != null ) {
						int propIndex = (Integer)propMap[0];
						String type = (String)propMap[1];
						// BOOLEAN values are normalised through the validator before parseBoolean,
						// so only text that normalises to "true" becomes true.
						if( type.equals("BOOLEAN")) {
							values[i][j+1] = Boolean.parseBoolean(ZDBDataValidator.getValueForValidation(curColInfo[propIndex].toString(), ZDBUserDefinedTypeAPI.BOOLEAN));
						} else {
							values[i][j+1] = curColInfo[propIndex];
						}
					}
				}
			}
		}
		SQLQueryAPI.executeUpdate("ZDBUpdateViewColumnUIDetails", new Object[][] { { "VALUEOBJS", values } }, null, true);
		ZDBCacheAPI.setConfigModified(viewId, request);
	}

	public static void updateThemeProps(Long viewId, ZDBRequest request) throws Exception {
		// The existing theme rows are deleted first, so any theme parameter left out of the
		// request is cleared.
		SQLQueryAPI.executeUpdate("ZDBDeleteThemeDetails", new Object[][] { { "OBJID", viewId } }, null);
		String[] queryFields = ZR_DEFAULT_THEME;
		List<Object[]> validProps = new ArrayList<>();
		for (int i = 0; i < queryFields.length; i++) {
			String paramValue = request.getParameter(queryFields[i]);
			// Each parameter present becomes a triple of (viewId, key, value); when none is
			// present only the delete happens, and the cache is still marked modified.
			if (paramValue != null) {
				Object[] tempValues = new Object[3];
				tempValues[2] = paramValue;
				tempValues[0] = viewId;
				tempValues[1] = queryFields[i];
				validProps.add(tempValues);
			}
		}

		Object[][] values = new Object[validProps.size()][3];

		for (int i = 0; i < validProps.size(); i++) {
			values[i] = validProps.get(i);
		}
		if (validProps.size() > 0) {
			SQLQueryAPI.executeUpdate("ZDBDBObjPropsAddMultiple", new Object[][] { { "VALUEOBJS", values } }, null, true);
		}
		ZDBCacheAPI.setConfigModified(viewId, request);
	}

	public static void deleteThemeProps(Long viewId, ZDBRequest request) throws Exception {
		SQLQueryAPI.executeUpdate("ZDBDeleteThemeDetails", new Object[][] { { "OBJID", viewId } }, null);
		ZDBCacheAPI.setConfigModified(viewId, request);
	}

	public static void updateDBThemeProps(Long dbId, ZDBRequest request) throws Exception {
		int type = request.getRequiredIntParam("TYPE");
		String[] queryFields = new String[0];
		String likeCriteria = "zr_";
		// TYPE 1 is tabular, 3 pivot and 4 summary; any other type leaves no fields and gives the
		// pattern "zr_theme%". For example, TYPE 3 gives "zr_pvt_theme%".
		switch (type) {
			case 1:
				queryFields = ZR_TABULAR_THEME;
				likeCriteria = likeCriteria + "tabular_";
				break;
			case 3:
				queryFields = ZR_PVT_THEME;
				likeCriteria = likeCriteria + "pvt_";
				break;
			case 4:
				queryFields = ZR_SUM_THEME;
				likeCriteria = likeCriteria + "sum_";
		}
		likeCriteria = likeCriteria + "theme%" ;
		SQLQueryAPI.executeUpdate("ZDBDeleteDBThemeDetailsWithCriteria", new Object[][] { { "LIKE", likeCriteria }, { "DBID", dbId } }, null);
		List<Object[]> validProps = new ArrayList<>();
		for (int i = 0; i < queryFields.length; i++) {
			// The value is read under the default theme key at the same index but stored under the
			// type-specific key, so the two arrays are treated as parallel by position.
			String paramValue = request.getParameter(ZR_DEFAULT_THEME[i]);
			if (paramValue != null) {
				Object[] tempValues = new Object[3];
				tempValues[2] = paramValue;
				tempValues[0] = dbId;
				tempValues[1] = queryFields[i];
				validProps.add(tempValues);
			}
		}

		Object[][] values = new Object[validProps.size()][3];

		for (int i = 0; i < validProps.size(); i++) {
			values[i] = validProps.get(i);
		}
		if (validProps.size() > 0) {
			SQLQueryAPI.executeUpdate("ZDBDBPropsAddMultiple", new Object[][] { { "VALUEOBJS", values } }, null, true);
		}
		ZDBCacheAPI.setDBConfigModified(dbId, request);
		// Marks both the database config and the configs of its objects of this TYPE as modified.
		ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(dbId, Long.valueOf(request.getZUID()), type);
	}

	public static void deleteThemePropOfAllGrid(Long dbId, ZDBRequest request) throws Exception {
		int type = request.getRequiredIntParam("TYPE");
		// The TYPE is passed to the reset template as a string, together with the database id.
		SQLQueryAPI.executeUpdate("ZDBResetAllThemeProp", new Object[][] { { "TYPE", Integer.toString(type) }, { "DBID", dbId } }, null, true);
	}

	public static JSONObject getDbThemeProps(Long dbId, ZDBRequest request) throws Exception{
		DBConfig dc = ZDBCacheAPI.getDBConfig(dbId, request);
		JSONObject dbThemeProps = new JSONObject();
		// Builds a JSON object with PIVOT, SUMMARY and TABULAR keys, each filled from the cached
		// database config.
		dbThemeProps.put("PIVOT", dc.getDBThemeProps(request, ZR_PVT_THEME));
		dbThemeProps.put("SUMMARY", dc.getDBThemeProps(request, ZR_SUM_THEME));
		dbThemeProps.put("TABULAR", dc.getDBThemeProps(request, ZR_TABULAR_THEME));
		return dbThemeProps;
	}

	public static void updateViewColInfo(ArrayList<Object[]> cols, String[] queryFields, Object[][] values, Long viewId, boolean isViewCols) {
		for(int i=0; i<cols.size(); i++) {
			Object[] curColInfo = cols.get(i);
			// With isViewCols true the layout matches updateColumnUIDetails, with the view id in
			// slot 0. With false, no view id is written and each field k lands in slot k, for k
			// from 0 to the last field.
			int len = isViewCols ? queryFields.length : queryFields.length - 1; 
			for(int j=-1; j<len; j++) {
				if( j == -1 && isViewCols) {
					values[i][j+1] = viewId;
				} else {
					int k = isViewCols ? j : j + 1;
					Object[] propMap = ViewConfig.colPropMap.get(queryFields[k]);
					if( propMap != null ) {
						int propIndex = (Integer)propMap[0];
						String type = (String)propMap[1];
						if( type.equals("BOOLEAN")) {
							values[i][j+1] = Boolean.parseBoolean(ZDBDataValidator.getValueForValidation(curColInfo[propIndex].toString(), ZDBUserDefinedTypeAPI.BOOLEAN));
						} else {
							values[i][j+1] = curColInfo[propIndex];
						}
					}
				}
			}
		}
	}

	public static ViewConfig saveAsNewView(ViewConfig vc, ZDBRequest request) throws Exception {
		Long dbId = (Long) vc.viewDet[6];
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, request);
		String tableName = vc.viewDet[0].toString();
		// The report allowance is checked before anything is copied.
		ZDBPaymentAPI.isNewReportAllowed(zuId, dbId, 1, request, true);
		ViewConfig newVc = vc.createCopy();
		newVc.updateObjDetailsFromRequest(request);
		// The new type is 1 when OBJTYPE equals TYPES[1], and 5 otherwise.
		newVc.viewDet[8] = TYPES[1].equals(request.getParameter("OBJTYPE")) ? 1 : 5;
		DataObject viewDetails = new WritableDataObject();
		Long folderId = request.getOptionalLongParam("FOLDERID");
		newVc.copyConfig(viewDetails, request.getEmailId(),folderId, request);
		ZDBPersistenceUtil.add(viewDetails);		
		// The copied rows are persisted first so that the new view id exists; the complete object
		// is then loaded to add column rows to it.
		newVc.viewId = (Long) viewDetails.getFirstValue("ZDBDBObject", 1);
		WritableDataObject tableDetDAO = ZDBMetaDataFetchUtil.getCompleteDBObject(Long.valueOf(newVc.viewId), request);
		StringBuilder strBuf = new StringBuilder();
		int count = 0;
		HashMap<Object,Object> oldVsNewColIdMap = new HashMap<>();
		HashMap<String,String> oldVsNewColNameMap = new HashMap<>();
		// Columns are sorted by derived index, null counting as 0, so a formula column comes after
		// the columns it refers to and finds them already remapped.
		newVc.viewCols = sortViewColsBasedOnDervIdx(newVc.viewCols);
		
		// The materialized flags are read from the source view at viewDet[5]; every view column id
		// must be present, because the flag is unboxed.
		String sqlString = SQLQueryAPI.getSQLString("ZRIsColMaterializedForView", new Object[][] { { "VIEWID", (Long)vc.viewDet[5] } });
		HashMap<Long,Boolean> isColMaterializedMap = new HashMap<Long,Boolean>();
		SQLQueryAPI.getAsHashmap(sqlString, isColMaterializedMap, 1, 2, false, new RptSQLAdapter(dbId));
		
		for(int i=0,j=newVc.viewCols.size(); i<j; i++) {
			Object viewCol[] = newVc.viewCols.get(i);
			
			// Non-materialized columns are recreated for the new view; materialized ones only get their view settings copied
			if(!isColMaterializedMap.get(viewCol[0])){
				String oldColDisplayName = viewCol[2].toString();
				// Gives a fresh display name, for example "Sales" becomes "Sales_copy_1", avoiding
				// names in the table and names already given in this copy.
				String newColDisplayName = getNewColDisplayName(oldColDisplayName, oldVsNewColNameMap, newVc.viewDet[4]);
				oldVsNewColNameMap.put(oldColDisplayName.toLowerCase(), newColDisplayName);
				
				Row colDet = ZDBMetaDataUtil.createColumnDetails( newVc.viewDet[4], newColDisplayName, ZDBUserDefinedTypeAPI.getDataTypeForSubType(Long.valueOf(viewCol[17].toString())), ZDBUserDefinedTypeAPI.getMaxSize(Long.valueOf(viewCol[17].toString())), Long.valueOf(viewCol[17].toString()));
				colDet.set(8, request.getParam("DESCRIPTION"));								
				colDet.set(5, viewCol[5]);
				colDet.set(9, viewCol[13]);				
				tableDetDAO.addRow(colDet);
				Object newColId = ((UniqueValueHolder) colDet.get(1)).getValue();				
				String formulaExpr = viewCol[49].toString();
				
				oldVsNewColIdMap.put(viewCol[0], newColId);
				Row zdbcol = ZDBMetaDataUtil.createZDBColumn(newVc.viewId, newColId, Long.valueOf(viewCol[17].toString()), null, Boolean.valueOf(viewCol[42].toString()), oldColDisplayName);
				zdbcol.set(10, viewCol[27]);
				zdbcol.set(5, null);
				zdbcol.set(6, ZDBCustomFormula.changeDispFormulaForTabularView(viewCol[19].toString(), oldVsNewColNameMap));				
				zdbcol.set(8, viewCol[20]);
				zdbcol.set(14, 0);
				zdbcol.set(9, viewCol[22]);
				zdbcol.set(10, viewCol[27]);
				zdbcol.set(13, 0);
				zdbcol.set(16, viewCol[60]);
				zdbcol.set(17, viewCol[62]);
				zdbcol.set(20, viewCol[35]);
				zdbcol.set(21, viewCol[64]);
				zdbcol.set(22, viewCol[65]);
				zdbcol.set(23, viewCol[66]);
				tableDetDAO.addRow(zdbcol);				
				Row zdbViewCol = new Row("ZDBViewColumn");
				zdbViewCol.set(2, newColId);
				zdbViewCol.set(1, Long.valueOf(newVc.viewId));
				zdbViewCol.set(3, viewCol[10]);
				zdbViewCol.set(4, viewCol[11]);
				zdbViewCol.set(5, viewCol[12]);
				zdbViewCol.set(6, viewCol[14]);
				zdbViewCol.set(7, viewCol[15]);
				zdbViewCol.set(8, viewCol[16]);
				zdbViewCol.set(9, viewCol[23]);
				zdbViewCol.set(12, viewCol[32]);
				ZDBSheetFormat.setFormatInViewColRow(viewCol, zdbViewCol, zdbcol);
				
				tableDetDAO.addRow(zdbViewCol);
				// Columns referenced by the formula are mapped to their new ids; those not
				// recreated keep their own id.
				HashMap<Object, Object> newDerivedRefColIdMap = getNewDerivedRefColIdMap(viewCol[0], oldVsNewColIdMap, dbId);
				for(Map.Entry<Object, Object> entry : newDerivedRefColIdMap.entrySet()) {
					Row dervRefRow = new Row("ZDBDervRefColumns");
					dervRefRow.set(1, newColId);
					dervRefRow.set(2, entry.getValue());
					tableDetDAO.addRow(dervRefRow);
				}
				DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, request);
				HashMap<String, String> varIdStringVsVarName = dbConf.getZRDBVarInfo().getVarIDStringVsVarName();
				// The formula is rewritten so that each C_ column reference points at the mapped
				// id.
				formulaExpr = getNewFormulaExpr(formulaExpr, newDerivedRefColIdMap, tableName, vc.viewColNameMap, varIdStringVsVarName);				
				zdbcol.set(7, formulaExpr);
			} else {
				if(count>0) {
					strBuf.append(',');
				}
				// Materialized columns keep their column id, and only their view settings are
				// copied, as SQL tuples joined by commas.
				getViewColDetailsForNewCopy(newVc.viewId, viewCol, strBuf, request);
				count++;
			}			
		}
		tableDetDAO = mapFunctionsToNewReport((ReportViewConfig) newVc, tableDetDAO, oldVsNewColIdMap);
		tableDetDAO = mapConditionalFormatToNewReport(newVc.viewId, vc, tableDetDAO, oldVsNewColIdMap, request);
		// The view-column settings are written before DataAccess.update saves the recreated
		// columns, functions and formats.
		SQLQueryAPI.executeUpdate("ZDBUpdateViewCols", new Object[][] { { "UPDATEINFO", strBuf.toString() } }, new RptSQLAdapter(dbId), true);
		DataAccess.update(tableDetDAO);
		ZDBCacheAPI.setDesignModifiedDMLAlone(newVc.viewId, request);
		newVc = ZDBCacheAPI.getConfig(newVc.viewId, request);
		// The database views cache is dropped after the new view config is reloaded.
		ZRCacheProvider.dropCache(dbId, ZRDBViews.class);
		return newVc;
	}

	public static void fetchDesignViewModel(ZDBDesignGrid grid) throws Exception {
		String filter = grid.request.getParam("ZDBSEARCHVALUE");
		String sql = SQLQueryAPI
				.getSQLString("ZDBTableDesign", new Object[][] { { "OBJID", grid.viewId }, { "AUTOTYPEID", ZDBUserDefinedTypeAPI.AUTO } }, true);
		// A non-empty search value adds an AND clause matching any of eight name, formula, default
		// and description fields.
		if (filter != null && !filter.isEmpty()) {
			sql = sql + getSQL(filter);
		}
		sql = sql + getGroupByFn();
		ZDBDataSetModel tdm = new ZDBDataSetModel(grid.vc.viewCols);
		tdm.setZDBReq(grid.req);
		SQLQueryAPI.updateDataSetModel(tdm, sql, null, null);
		// The whole result is one page: the start index is 1 and the end index and total count are
		// both the row count.
		tdm.setStartIndex(1L);
		tdm.setEndIndex(tdm.getRowCount());
		tdm.setTotalRecordsCount(tdm.getRowCount());
		grid.setDataModel(tdm);
	}

	private static String getGroupByFn() {
		// PostgreSQL requires every selected non-aggregated column in the GROUP BY, so SUBTYPE is
		// added and rows are ordered by column id.
		if (ZDBGeneralUtil.isPGBuild()) {
			return " group by zdc.ID,dbc.SUBTYPE ORDER BY zdc.ID";
		}
		return " group by zdc.ID ";
	}

	private static String getSQL(String filter) {
		String sql = "";
		// The filter is split on commas, with backslash as the escape character, and each term
		// becomes LIKE '%term%' on each field. For example "a,b" searches for both terms in all
		// eight fields.
		sql = sql + " and (( "
				+ ZDBSheetFilter.getSql("cd.DISPLAY_NAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("zdst.DISPLAYNAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("cd.DEFAULT_VALUE", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'",
						true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("rcd.DISPLAY_NAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("dbobj.DISPLAYNAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("zdc.DISP_FORMULA", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("cd.COLUMN_DESC", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%", "%'", true)
				+ ") OR ( "
				+ ZDBSheetFilter.getSql("ddc.DISPLAY_NAME", ZDBParseUtil.splitString(filter, ",".charAt(0), '\\'), "like", true, "'%",
						"%'", true) + "))";
		return sql;
	}

	public static void saveNewTableWithData( HttpServletRequest request, HttpServletResponse response, Long dbId, HashMap hm, boolean enterDataBol) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		StringBuilder enterData = new StringBuilder();
		ArrayList<String> colNames = new ArrayList<String>();
		Document doc = ZDBGeneralUtil.parseDocFromXMLRequest(req, "ZDBMetaDataAPI.saveNewTableWithData");
		
		// The XML root's cols attribute and each element child's values attribute are turned into
		// CSV text, which is then imported like an uploaded file.
		extractColsAndData(doc, colNames, enterData);
		ImportConfig ic = new ImportConfig();
		
		ic.initializeImportReqParams(req);
		ic.identifyTableSchema(false,enterData,req);
		ic.typeUpgradable = true;
		ic.fieldNames = colNames;
		ArrayList<Boolean> colMandatoryInfo = new ArrayList<Boolean>();
		for(int i=0; i<ic.fieldNames.size(); i++) {
			// Every field gets the value true in fieldnullable, one entry per column name.
			colMandatoryInfo.add(Boolean.TRUE);
		}
		ic.fieldnullable = colMandatoryInfo;
		
		ImportResult ir = ImportDataController.importCSVFile(req, ic, dbId, enterData, enterDataBol); 
		ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		Long tableId = (ZDBCacheAPI.getConfig(ir.objId, req).getTableId());
		// The table's row count goes up by the rows imported successfully plus those imported with
		// warnings.
		ZRResource.updateTableRowCount(Long.valueOf(ir.successRowCnt + ir.warnRowCnt), dbId, tableId, req);
		ir.setInfoAsAttrs(hm);
	}

    private static void extractColsAndData(Document doc, ArrayList<String> colNames, StringBuilder enterData) throws Exception {
        // For example <root cols="A,B"><r values="1,2"/></root> gives "A,B\n1,2\n"; text nodes
        // such as whitespace are skipped.
        String cols = doc.getDocumentElement().getAttribute("cols");
        colNames.addAll(new ArrayList(Arrays.asList(cols.split(","))));
        NodeList childNodes = doc.getDocumentElement().getChildNodes();

        enterData.append(cols);
        enterData.append("\n");
        for (int i = 0; i < childNodes.getLength(); i++) {

            if (childNodes.item(i) instanceof Element) {
                enterData.append(((Element) childNodes.item(i)).getAttribute("values"));
                enterData.append("\n");
            }
        }
    }

    public static Object[] getDBDetails(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getDBDetails();
    }

    public static Long getDBIdForView(Long objId, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        // Reads the database id from element 6 of the cached view details, rather than querying
        // the database.
        return (Long) vc.viewDet[6];
    }

    public static Long getDBIdForViewFromDB(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdForObj", new Object[][]{{"OBJID", objId}});
        // Queries the stored object row instead of the cache, and returns null when no row
        // matches.
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
    }

    public static Long checkAndReturnDBIdForViewFromDB(Long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdForObj", new Object[][]{{"OBJID", objId}});
        Object dbId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
        // Like getDBIdForViewFromDB, but a missing row throws VIEWS_NOT_FOUND with the object id.
        if(dbId == null){
            throw new ZDBException(ZDBReportAPIErrorCodes.VIEWS_NOT_FOUND, new Object[]{objId+""},null);
        }
        return (Long)dbId;
    }

    public static Long getDBIdForViewId(Object viewId) throws Exception {
        Long viewIdAsLong = (Long) viewId;
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdForViewId", new Object[][]{{"VIEWID", viewIdAsLong}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(viewIdAsLong));
    }

    public static Long getDBLastModTime(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBLastModTime", new Object[][]{{"DBID", dbId}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    public static Long addNewColumn(Long objId, String columnName, Long subType, Integer geoRole, ZDBRequest req,boolean useNameForColName) throws Exception {
        // Delegates with skipSysTableCheck false.
        return addNewColumn(objId,columnName,subType,geoRole,req,useNameForColName,false);
    }

    public static Long addNewColumn(Long objId, String columnName, Long subType, Integer geoRole, ZDBRequest req,boolean useNameForColName, boolean skipSysTableCheck) throws Exception {
        // Delegates with addNewCol false, names over sixty characters allowed, and a non-PII
        // column.
        return addNewColumn(objId, columnName, subType, geoRole, req, useNameForColName, skipSysTableCheck, false, true, false);
    }

    public static Long addNewColumn(Long objId, String columnName, Long subType, Integer geoRole, ZDBRequest req, boolean useNameForColName, boolean skipSysTableCheck, boolean addNewCol, boolean isMoreThanSixtyCharAllowed, boolean isPIICol) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Map<Long, Object[]> vColsMap = vc.viewColsMap;
        Iterator<Map.Entry<Long, Object[]>> it = vColsMap.entrySet().iterator();
        StringBuilder columnNamesInOrigTable = new StringBuilder();
        String autoNumberColumn = null;
        boolean isEsncryptTable = false;
        String columnNamesInOrigTableString = null;
        // On PostgreSQL the names of columns with a null element 19 are joined for the data copy,
        // and the auto-number column (subtype 18) is noted; a second subtype-18 column is refused
        // unless the existing one is __ZDBID.
        if(ZDBGeneralUtil.isPGBuild())
        {
            while (it.hasNext()) {
                Map.Entry<Long, Object[]> ent = it.next();
                Object[] obArr = ent.getValue();
                if(obArr[19] == null) {
                    columnNamesInOrigTable.append(obArr[1].toString() + ",");
                }
                if(((Long)obArr[17]).longValue() == 18L) {
                    autoNumberColumn = obArr[1].toString();
                }
                if ((subType.longValue() == 18L) && ((Long) obArr[17]).longValue() == 18L && !(obArr[1].toString().equalsIgnoreCase("__ZDBID"))) { // No I18N
                    throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, null);
                }
            }
            // The trailing comma is dropped, for example "A,B," becomes "A,B".
            columnNamesInOrigTableString = columnNamesInOrigTable.toString().substring(0, StringUtils.length(columnNamesInOrigTable.toString()) - 1);
        }
        else {
            while (it.hasNext()) {
                Map.Entry<Long, Object[]> ent = it.next();
                Object[] obArr = ent.getValue();
                // Other builds refuse the new column whenever an existing column other than
                // __ZDBID has element 6 equal to AUTO.
                if (obArr[6].toString().equalsIgnoreCase("AUTO") && !obArr[1].toString().equalsIgnoreCase("__ZDBID")) { // No I18N
                    throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, null);
                }
            }
        }
        Object[] viewDet = vc.viewDet;
        if(!skipSysTableCheck) {
            if (vc.isSnapshotTable()) {
                throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_MODIFICATION, new Object[]{vc.getDisplayName()}, null);
            }
        DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION);
        }
        Long tableId = (Long) viewDet[4];
        int maxSize = -1;
        ArrayList<Long> subTypes = new ArrayList<Long>();
        // Only plain, multi-line and URL subtypes get a max size; other subtypes keep -1.
        if (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.URL.longValue()) {
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
        }
        subTypes.add(subType);
        String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
        // On non-PostgreSQL builds a date-as-date column is stored as DATETIME.
        if(subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && !ZDBGeneralUtil.isPGBuild()){
            dataType = "DATETIME"; //NO I18N
        }
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req);
        Long dbId = (Long) viewDet[6];
        // Plain text columns for integration-service requests are capped at 255.
        if(ZDBPaymentCache.isReqFromIntegService(dbId, req) && subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()){
            maxSize = 255;
        }
        Row colDet = ZDBMetaDataUtil.createColumnDetails(tableId, columnName, dataType, maxSize, subType);
        if(PersistenceInitializer.onSAS() && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()){
            colDet.set(6, true);
        }
        // With useNameForColName, the display name is also used as the physical column name.
        if (useNameForColName){
            colDet.set(3, columnName);
        }

        tableDet.addRow(colDet);
        String dbColName = (String) colDet.get(3);
        Object newColId = colDet.get("COLUMN_ID");

        boolean toBeListed = true;
        // ZOHO_TOBELISTED defaults to true; false marks the column as not listed and also hides it
        // in the view.
        if (req.getBooleanParam("ZOHO_TOBELISTED", true) == false) {
            toBeListed = false;
        }
        Row zdbcol = ZDBMetaDataUtil.createZDBColumn(objId, newColId, subType, geoRole, toBeListed, columnName);
        zdbcol.set(17, isPIICol);
        tableDet.addRow(zdbcol);
        // Adding a PII column to a table not yet flagged sets the flag (column 4) and asks for
        // table encryption during the DDL.
        if(isPIICol) {
            HashMap zdbTableRowMap = DesignViewController.updateSecureColDetails(tableDet);
            Row zdbTableRow = (Row) zdbTableRowMap.get(objId);
            boolean alteQueryNotNeeded = (Boolean) zdbTableRow.get(4);
            if (!alteQueryNotNeeded) {
                isEsncryptTable = true;
                zdbTableRow.set(4, true);
                tableDet.updateRow(zdbTableRow);
            }
        }
        // The new column goes at the view's current max view index.
        int viewIndex = ZDBMetaDataUtil.getMaxViewIndex(objId);
        Row zdbColUI = ZDBMetaDataUtil.createZDBViewColumn(objId, newColId, viewIndex);
        if (req.getBooleanParam("ZOHO_TOBELISTED", true) == false) {
            zdbColUI.set(5, false);
        }
        ZDBMetaDataUtil.setNumericFormat(zdbColUI, subType);
        tableDet.addRow(zdbColUI);
        String tableName = ZDBMetaDataUtil.getTableNameForObjectId(objId);
        String tableDisplayName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objId, req);
        // Columns are validated before any DDL, so a bad name fails with no table change.
        ZDBMetaDataUtil.validateColumns(tableDet, tableDisplayName, tableId, isMoreThanSixtyCharAllowed);
        // When the setting is "true" (the default) and the table is not relational, the table is
        // rebuilt into a temporary copy that has the new column; otherwise the metadata is updated
        // and the live table altered directly.
        if(ZDBGlobalSettings.get("designview.addnewcolumn.optimized.way", "true").equals("true") && !ZDBMetaDataUtil.isRelationalTable(objId, req)) //NO I18N
        {
            // The temp name is "temp" + table + "_" + current millis, for example tempSales_1234.
            String tempTable = "temp"+tableName+"_"+System.currentTimeMillis(); //NO I18N
            try {
                createTmpTableAndLoadData(tableName, objId, dataType, maxSize, subTypes, dbColName, tempTable, columnNamesInOrigTableString, autoNumberColumn, subType, isEsncryptTable);
            }
            catch(Exception e) {
                // A failed copy drops the temp table in a new transaction, logging any drop error,
                // and rethrows the original failure; the metadata is not yet saved.
                try {
                    DDLApi.dropTable(tempTable, true, new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                }
                catch(Exception ex) {
                    LOGGER.log(Level.INFO,"Stack Trace Add New Col : ",ex); //NO I18N
                }
                throw e;
            }
            insertMetaDataInTxnForAddNewCol(tableName, objId, dataType, maxSize, subTypes, dbColName, tempTable, req, newColId, dbId, tableDet, addNewCol);
        }
        else {
            // On this path the metadata is saved before the ALTER runs, unlike the temp-table
            // path, which saves both together.
            DataAccess.update(tableDet);
            ArrayList<String> alterQueries = new ArrayList<String>();
            alterQueries.add(ZDBMetaDataUtil.getAlterQuery(tableName, dbColName, dataType, Integer.valueOf(maxSize), true, null, subType));
            if (isEsncryptTable && ZDBGeneralUtil.isPiiColDBSupportEnable()) {
                alterQueries.add("engine = innodb ENCRYPTION='Y'"); //NO I18N
            }
            ZDBMetaDataUtil.addNewColumns(alterQueries, tableName);

            ColDBAdminUtil.setAttributeIfVWUser(dbId, req);
            ZDBCacheAPI.setDesignModified(objId, req);
            ZDBCacheAPI.setDBConfigModified(dbId, req);
        }
        CstoreONPremiseIntegUtil.copyTableWithoutEndlistener(tableName, new RptSQLAdapter(null));
        SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
        // On-premise builds return the id directly; other builds unwrap it from the
        // UniqueValueHolder.
        return ZDBUtil.IS_ONPREMISE_BUILD ? ((Long) newColId) : ((Long) ((UniqueValueHolder) newColId).getValue());
    }

    public static void dropDefaultCreateAndUpdatePostgresSequence(String tempTable, String autoNumberColumn, Long objId, String tableSeqName, String tableName) throws Exception {
        SQLQueryAPI.getSQLString("ZDBSetSequenceLastValue", new Object[][]{{"SEQUENCENAME", tableSeqName}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}, {"TABLENAME", tableName.toLowerCase()}});
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // In one new transaction, the temp column's default is dropped, a new sequence is
                // created, its last value is set from the original table, and the sequence becomes
                // the column default; names are lower-cased.
                String alterQuery = SQLQueryAPI.getSQLString("ZDBAlterTableDropDefaults", new Object[][]{{"TABLENAME", tempTable.toLowerCase()}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}});
                SQLQueryAPI.executeUpdate(alterQuery, new RptSQLAdapter(objId));
                alterQuery = SQLQueryAPI.getSQLString("ZDBCreateSequence", new Object[][]{{"SEQUENCENAME", tableSeqName}});
                SQLQueryAPI.executeUpdate(alterQuery, new RptSQLAdapter(objId));
                ZDBMetaDataAPI.updatePostgresSequenceLastValue(tableSeqName, autoNumberColumn, tableName, objId);
                alterQuery = SQLQueryAPI.getSQLString("ZDBAlterTableSetSequence", new Object[][]{{"SEQUENCENAME", tableSeqName}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}, {"TABLENAME", tempTable.toLowerCase()}});
                SQLQueryAPI.executeUpdate(alterQuery, new RptSQLAdapter(objId));
                return true;
            }
        }, new RptSQLAdapter(objId));
    }

    public static void updatePostgresSequenceLastValue(DataObject tableDetails, String tableName, Long objId) throws Exception {
        // Does nothing unless the DataObject has a column with SUBTYPE 18.
        Criteria criteria1 = new Criteria(new Column("ZDBColumn", "SUBTYPE"), Integer.valueOf(18), 0); // No I18N
        Row r = tableDetails.getRow("ZDBColumn", criteria1);
        if(r != null){
            Long autoNumberColumnId = (Long) r.get("ID");
            Row rColDet = tableDetails.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), autoNumberColumnId, 0));    // No I18N
            String columnName = (String)rColDet.get("COLUMN_NAME"); //No I118N
            String seqName = getPostgresSeqNameFromTableName(tableName.toLowerCase(), objId, autoNumberColumnId);
            // Cuts the sequence name out of the returned default expression, from position 9 up to
            // the first "'::".
            seqName = seqName.substring(9, seqName.indexOf("'::"));
            updatePostgresSequenceLastValue(seqName, columnName, tableName, objId);
        }
    }

    public static void updatePostgresSequenceLastValue(String tableSeqName, String autoNumberColumn, String tableName, Long objId) throws Exception {
        // Builds the set-last-value SQL from the lower-cased table and column names and runs it in
        // a transaction.
        String query = SQLQueryAPI.getSQLString("ZDBSetSequenceLastValue", new Object[][]{{"SEQUENCENAME", tableSeqName}, {"COLUMN_NAME", autoNumberColumn.toLowerCase()}, {"TABLENAME", tableName.toLowerCase()}});
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.execute(query, new RptSQLAdapter(null));
                return true;
            }
        }, new RptSQLAdapter(objId));
    }

    public static String getPostgresSeqNameFromTableName(String tableName, Long objId, Long autoNumberColumnId) throws Exception {
        String alterQuery = SQLQueryAPI.getSQLString("ZDBGetSequenceName", new Object[][]{{"TABLENAME", tableName.toLowerCase()}, {"AUTONUMBERCOLUMNID", autoNumberColumnId}});
        // Returns the first value of the lookup, or null when there is none.
        Object obj = SQLQueryAPI.getFirstValue(alterQuery, new RptSQLAdapter(objId));
        if (obj != null) {
            return (String) obj;
        }
        return null;
    }

    public static void insertMetaDataInTxnForAddNewCol(String tableName, Long objId, String dataType, int maxSize, ArrayList<Long> subTypes, String dbColName, String tempTable, ZDBRequest req, Object newColId, Long dbId, WritableDataObject tableDet, boolean addNewCol) throws Exception{
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // Saving the metadata, swapping the temp table in for the original, and marking
                // the caches all run in one transaction.
                DataAccess.update(tableDet);
                QueryUpdaterUtil.renameTableAndDropTable(tempTable, tableName, null);
                ColDBAdminUtil.setAttributeIfVWUser(dbId, req);
                ZDBCacheAPI.setDesignModified(objId, req);
                ZDBCacheAPI.setDBConfigModified(dbId, req);
                if(addNewCol) {
                    // Format details are set only for addNewCol, and the request must then be a
                    // ZDBRequestHttpImpl.
                    Long columnId = ZDBUtil.IS_ONPREMISE_BUILD ? ((Long) newColId) : ((Long) ((UniqueValueHolder) newColId).getValue());
                    ZDBSheetFormat.setFormatDetails_New(objId, (ZDBRequestHttpImpl) req, columnId, false);
                }
                return true;
            }
        }, null);
    }

	public static boolean createTmpTableAndLoadData (String tableName,  Long objId,String dataType, int maxSize,ArrayList<Long> subTypes, String dbColName, String tempTable, String columnNamesInOrigTable, String autoNumberColumn, Long subType, boolean isEsncryptTable) throws Exception {
		String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable",new Object[][] {{"TEMPTABLENAME",tempTable},{"TABLENAME",tableName}},true);
		// The temp table copies the original's structure and is created in a new transaction under
		// the slow-query monitor.
		DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(objId,true,"DataTypeChange",MonitorSlowQueries.SQLTABLESAVE_MAXTIME.longValue(),"QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		ArrayList<String> alterQueries = new ArrayList<String>();
		alterQueries.add(ZDBMetaDataUtil.getAlterQuery(tempTable, dbColName, dataType, maxSize, true, null, subType));
		
		if(isEsncryptTable && ZDBGeneralUtil.isPiiColDBSupportEnable()) {
			alterQueries.add("engine = innodb ENCRYPTION='Y'");
		}
		ZDBMetaDataUtil.addNewColumns(alterQueries, tempTable);
		if(ZDBGeneralUtil.isPGBuild() && autoNumberColumn != null && !autoNumberColumn.equals("")){			
			// The sequence name is lower-cased and ends in current millis, for example tempSales_5
			// and Id at millis 7 give tempsales_5_id_seq_7.
			String tableSeqName = (tempTable + "_" + autoNumberColumn + "_seq_" + System.currentTimeMillis()).toLowerCase();
			dropDefaultCreateAndUpdatePostgresSequence(tempTable,autoNumberColumn,objId,tableSeqName,tableName);
		}
		// Data is copied only after the new column and sequence exist on the temp table.
		loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, true);
		return true;
		
	}

	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable) throws Exception {
		return loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, false);
	}

	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable, boolean isAddNewCol) throws Exception {
		String queryName = null;
		// Given column names select the first template; without them, the "1" template is used, or
		// the "2" template when adding a column.
		if(columnNamesInOrigTable != null) {
			queryName = "ZDBLoadDataFromOneTableToAnother";
		}
		else {
			queryName = "ZDBLoadDataFromOneTableToAnother1";
			if(isAddNewCol)
				queryName = "ZDBLoadDataFromOneTableToAnother2";
		}
		return loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, queryName);

	}

	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable, String queryName) throws Exception {
		return loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTable, queryName, null, false);
	}

	public static boolean loadDataFromOneTableToAnother(String tableName, String tempTable, Long objId, String columnNamesInOrigTable, String queryName, String selectColumnInOrigTableString, boolean ifSetStrictTables) throws Exception {
		
		String selectCountSql = SQLQueryAPI.getSQLString("ZDBSelectDeleteCount", new Object[][] { {"TABLENAME_JOIN_WHERE", tableName} });
		Object[] count = SQLQueryAPI.getFirstResultAsArray(selectCountSql, new RptSQLAdapter(null, true, "zrpt.javaerr.import.importconst.timeexceed", 300L, ZDBDataAPI.class.getName()));
		// The count query runs with a 300-second limit under the import timeout message key.
		long selectCount = Long.parseLong(count[0].toString());
		// The batch size comes from the setting and defaults to 200000.
		long defaultLimit = Long.parseLong(ZDBGlobalSettings.get("zdb.defaultlimit.loaddatafromonetabletoanother", "200000"));
		long offset = 0L;
		// copy the rows in batches of at most defaultLimit
		while(selectCount > 0L) {
			// The last batch is shrunk to what remains. For example, 450000 rows copy as 200000 at
			// offset 0, 200000 at 200000, then 50000 at 400000.
			defaultLimit = selectCount > defaultLimit ? defaultLimit : selectCount;
			String sql = SQLQueryAPI.getSQLString(queryName, new Object[][]{{"TEMPTABLENAME", tempTable}, {"TABLENAME", tableName}, {"DEFAULTLIMIT", defaultLimit}, {"OFFSET", offset}, {"COLUMNNAMES", columnNamesInOrigTable},{ "SELCOLUMNNAMES", selectColumnInOrigTableString}});
			if(ifSetStrictTables) {
				// Each batch runs in its own new transaction, so batches already copied stay
				// committed if a later one fails; the strict flag runs batches in
				// STRICT_ALL_TABLES mode.
				SQLQueryAPI.setSQLModeAndExecuteUpdate("STRICT_ALL_TABLES", sql, new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			} else {
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			}
			selectCount -= defaultLimit;
			offset += defaultLimit;
			
		}
		
		return true;
	}

	//to get the details of all the queries which depend on this table
	public static ArrayList<Object[]> getDependentQuerytbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetChildQueryTables", null, new Object[][]{{"OBJID", objid}},true);
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
	}

	//to get the objid and view details of all views and analysis views related to this table obj id
	public static ArrayList<Object[]> getDependentViews(Long objid) throws Exception {
		ArrayList<Object[]> allViews = new ArrayList<Object[]>();
		
		// Reports and then analysis views are each looked up to give [id, detail 1, detail 8]; the
		// refined template is used when zr.zdbdbobject.cleanup is "true".
		String sql = SQLQueryAPI.getSQLString("ZDBRelReportIds", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> listViews = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		String queryName = "ZDBGetViewDetails";
		if (ZDBGlobalSettings.get("zr.zdbdbobject.cleanup", "false").equals("true")) {
			queryName = "ZDBGetViewDetails_refined";
		}
		for (Object[] o : listViews) {
			sql = SQLQueryAPI.getSQLString(queryName, null, new Object[][]{{"OBJID", Long.valueOf(o[0].toString())}});
			ArrayList<Object[]> viewDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(o[0]));
			Object[] viewObject =new Object[3];
			viewObject[0]=o[0];
			viewObject[1]=viewDetails.get(0)[1];
			viewObject[2]=viewDetails.get(0)[8];
			allViews.add(viewObject);
		}
		
		sql = SQLQueryAPI.getSQLString("ZDBRelAnalysisViewIds", null, new Object[][]{{"OBJID", objid}});
		listViews = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		for (Object[] o : listViews) {
			sql = SQLQueryAPI.getSQLString(queryName, null, new Object[][]{{"OBJID", Long.valueOf(o[0].toString())}});
			ArrayList<Object[]> viewDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(o[0]));
			Object[] viewObject =new Object[3];
			viewObject[0]=o[0];
			viewObject[1]=viewDetails.get(0)[1];
			viewObject[2]=viewDetails.get(0)[8];
			allViews.add(viewObject);
		}
		return allViews;
	}

	//to get all the coumns in a view
	public static ArrayList<Object[]> getColumnList(Long objid) throws Exception {
		ArrayList<Object[]> TblColInfoList = new ArrayList<Object[]>();
		String sql = SQLQueryAPI.getSQLString("ZAViewColList", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));

		for (Object[] obj : list) {
			sql = SQLQueryAPI.getSQLString("ZDBGetTablObjIdFromColID", null, new Object[][]{{"OBJID", Long.valueOf(obj[0].toString())}});
			ArrayList<Object[]> tableLookup = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
			
			// Each base row is widened to 18 slots, with the source table's id and name from the
			// column lookup in slots 16 and 17.
			Object[] o=new Object[18];
			for (int i = 0; i < obj.length; i++) {
				o[i] = obj[i];
			}
			o[16] = tableLookup.get(0)[0];
			o[17] = tableLookup.get(0)[1];
			TblColInfoList.add(o);
		}
		String sql1 = SQLQueryAPI.getSQLString("ZAFormulaViewColList", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> formulaColList = SQLQueryAPI.getAsListOfArray(sql1, new RptSQLAdapter(objid));
		
		for (Object[] obj : formulaColList) {
			Object[] o = new Object[18];
			// Formula rows copy all but their last two values and move those two, elements 14 and
			// 15, into slots 16 and 17.
			for (int i = 0; i < obj.length-2; i++) {
				o[i] = obj[i];
			}
			o[16] = obj[14];
			o[17] = obj[15];
			TblColInfoList.add(o);
		}
		return TblColInfoList;
	}

	//to return aggregate formulae
	public static ArrayList<Object[]> getFormulaColumnForView(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetAggColsForView", null, new Object[][]{{"OBJID", objid}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
	}

	//to get filters for a view
	public static ArrayList<Object[]> getFiltersForView(Long objid) throws Exception {
		ArrayList<Object[]> FilterInfoList = new ArrayList<Object[]>();
		String sql = SQLQueryAPI.getSQLString("ZACriteriaColList", null, new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
		for (Object[] obj : list) {
			sql = SQLQueryAPI.getSQLString("ZDBGetTablObjIdFromColID", null, new Object[][]{{"OBJID", Long.valueOf(obj[0].toString())}});
			ArrayList<Object[]> tableLookup = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));

			// Criteria rows drop their last three values and get the table lookup in slots 7 and
			// 8; the formula and view-filter rows that follow are copied as they are into 9 slots.
			Object[] o=new Object[9];
			for (int i = 0; i < obj.length-3; i++) {
				o[i] = obj[i];
			}
			o[7] = tableLookup.get(0)[0];
			o[8] = tableLookup.get(0)[1];
			FilterInfoList.add(o);
		}
		String AggFormulaInFilter = SQLQueryAPI.getSQLString("ZACriteriaFormulaColList", new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> AggFormulaInFilterList = SQLQueryAPI.getAsListOfArray(AggFormulaInFilter, new RptSQLAdapter(objid));
		for (Object[] obj : AggFormulaInFilterList) {
			Object[] o=new Object[9];
			for (int i = 0; i < obj.length; i++) {
				o[i] = obj[i];
			}
			FilterInfoList.add(o);
		}
		String VMFilterCriteria = SQLQueryAPI.getSQLString("ZAVMFilterColListAdminTool", new Object[][]{{"OBJID", objid}});
		ArrayList<Object[]> VMFilterCriteriaList = SQLQueryAPI.getAsListOfArray(VMFilterCriteria, new RptSQLAdapter(objid));
		for (Object[] obj : VMFilterCriteriaList) {
			Object[] o=new Object[9];
			for (int i = 0; i < obj.length; i++) {
				o[i] = obj[i];
			}
			FilterInfoList.add(o);
		}

		return FilterInfoList;
	}

	//returns the tables that make up the query table
	public static ArrayList<Object[]> getTblsInvolvedInQtbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetTblDepOnQTbl", null, new Object[][]{{"OBJID", objid}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
	}

	//columns in a view along with their tables are returned
	public static ArrayList<Object[]> getColsInView(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBViewColumns", null, new Object[][]{{"OBJID", objid}, { "DYNAMICFORMULACONDITION", ""  } });
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
	}

	public static ArrayList<Object[]> getDBsForUser(Long zuid) throws Exception {
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
		String sql = SQLQueryAPI.getSQLString("ZDBListFromZUID", null, new Object[][]{{"OWNER_ZUID",zuid}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId+""));
	}

	public static ArrayList<Object[]> getSharedDBsForUser(Long zuid, String emailId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBSharedDBlistFromZUID", null,  new Object[][]{{"ZUID",zuid},{"EMAILID",emailId}},true);
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
	}

	public static ArrayList<Object[]> getTableAndViewForDB(Long dbid, Integer[] types) throws Exception {
		return getTableAndViewForDB(dbid, types, 1);
	}

	public static ArrayList<Object[]> getTableAndViewForDB(Long dbid, Integer[] types, int status) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllViewList", new Object[][]{{"DBID",dbid},{"TYPES",types},{"STATUS", status}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbid));
	}

	public static ArrayList<Object[]> getQueriesInQtbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableDet", null, new Object[][]{{"OBJID", objid}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
	}

	public static ArrayList<Object[]> getAggFormulaeInQtbl(Long objid) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableAggFormulaeDet", null, new Object[][]{{"OBJID", objid}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
	}

	// follows lookup columns transitively from the given table and renders them as an HTML table
	public static String getlookupsAsTable(Long objid, ZDBRequest req) throws Exception {
		Set<Object> originalSet = new HashSet<Object>();
		originalSet.add(objid);
		Set<Object> processed = new HashSet<Object>();
		Set<Object> toDo = new HashSet<Object>(originalSet);
		toDo.removeAll(processed);
		String table="<table border=1><th>Table Name<th>Column ID</th><th>Column Name</th><th>Referred Table Name</th><th>Column Referred";

		// Each pass takes one unprocessed table, adds the tables its lookup columns refer to, and
		// recomputes the remaining set as all found tables minus processed ones, so each table is
		// visited once.
		while (!toDo.isEmpty()) {
			Object item = toDo.iterator().next();
			String sql = SQLQueryAPI.getSQLString("ZDBLookUpInfo", null, new Object[][]{{"OBJID", Long.valueOf(item.toString())}});
			ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objid));
			ViewConfig tbl = ZDBCacheAPI.getConfig(Long.valueOf(item.toString()), req);
		    for (Object[] obj:list) {
		    	// Every cell value is HTML-escaped before it is put into the markup.
		    	table += "<tr><td>"+escapeHtml(tbl.getDisplayName())+ "<td>"+ escapeHtml(obj[0]) + "</td><td>";
		    	table += escapeHtml(obj[1]) + "</td>";
		    	sql = SQLQueryAPI.getSQLString("ZDBGetTablObjIdFromColID", null, new Object[][]{{"OBJID", Long.valueOf(obj[0].toString())}});
		    	Object[] arr = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objid));
		    	originalSet.add(arr[0]);
		    	table += "<td>"+ escapeHtml(obj[2]) +"</td><td>"+escapeHtml(obj[3])+"</td></tr>";
		    }
		    processed.add(item);
			toDo = new HashSet<Object>(originalSet);
			toDo.removeAll(processed);
		}
		table +="</table>";
		return table;
	}

	private static String escapeHtml(Object value) {
		// A null value becomes the text "null"; &, <, >, " and ' are each replaced by their
		// entity.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static ArrayList<ArrayList<Object[]>> getViewProps(Long objId) throws Exception {
		ArrayList<ArrayList<Object[]>> properties = new ArrayList<ArrayList<Object[]>>();
		String strPropStr = SQLQueryAPI.getSQLString("ZDBGetPropSet", new Object[][]{{"OBJID", objId}});
		ArrayList<Object[]> propTdm = SQLQueryAPI.getAsListOfArray(strPropStr, new RptSQLAdapter(objId));
		Long propSetId = null;
		// An object with no property set gives an empty list; otherwise the five lists come in the
		// order string, double, color, font and multi-value.
		if (propTdm.size() != 0) {
			propSetId = Long.valueOf(propTdm.get(0)[0].toString());
			String strPropSQLStr = SQLQueryAPI.getSQLString("ZDBGetStringProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> strPropTdm = SQLQueryAPI.getAsListOfArray(strPropSQLStr, new RptSQLAdapter(objId));
			String doublePropSQLStr= SQLQueryAPI.getSQLString("ZDBGetDoubleProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> doublePropTdm = SQLQueryAPI.getAsListOfArray(doublePropSQLStr, new RptSQLAdapter(objId));
			String clrPropSQLStr= SQLQueryAPI.getSQLString("ZDBGetColorProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> clrPropTdm = SQLQueryAPI.getAsListOfArray(clrPropSQLStr, new RptSQLAdapter(objId));
			String fontPropSQLStr= SQLQueryAPI.getSQLString("ZDBGetFontProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> fontPropTdm = SQLQueryAPI.getAsListOfArray(fontPropSQLStr, new RptSQLAdapter(objId));
			String mulValPropSQLStr=SQLQueryAPI.getSQLString("ZDBGetMultiValProp", new Object[][]{{"PROPSETID",propSetId}});
			ArrayList<Object[]> mulValPropTdm = SQLQueryAPI.getAsListOfArray(mulValPropSQLStr, new RptSQLAdapter(objId));
			properties.add(strPropTdm);
			properties.add(doublePropTdm);
			properties.add(clrPropTdm);
			properties.add(fontPropTdm);
			properties.add(mulValPropTdm);
		}
		return properties;
	}

	public static ArrayList<Object[]> getDependentId(Long dbId, int viewType) throws Exception
	{
		String sql="";
		// Types 0 and 2 share one template, and types 1 and 3 have their own.
		if(viewType == 0 || viewType == 2)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetParentChildIdDelViewAndZDBGetParentViewForQT", new Object[][]{{"DBID",dbId}});
		}
		else if(viewType == 1)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetParentViewForAnalyisView", new Object[][]{{"DBID",dbId}});
		}
		else if(viewType == 3)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetTabViewParent", new Object[][]{{"DBID",dbId}});
		}
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
	}

	public static ArrayList<Object[]> getAllDeletedViewsType(Long dbId) throws Exception
	{
		String sql="";
		sql= SQLQueryAPI.getSQLString("ZDBGetDelViewTyp", new Object[][]{{"DBID",dbId}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
	}

	public static HashMap<Long, Integer> getObjIdWithType(Long dbId) throws Exception
	{
		ArrayList<Object[]> list = getAllDeletedViewsType(dbId);
		HashMap<Long, Integer> hm=new HashMap<Long, Integer>(); 
		for(Iterator iterator=list.iterator();iterator.hasNext();)
		{
			Object[] objects=(Object[]) iterator.next();
			Integer viewType=(Integer)objects[0];
			// Element 0 is the view type and element 1 the object id; a repeated id keeps the last
			// type seen.
			Long objIds =(Long)objects[1];
			hm.put(objIds, viewType);
		}
		return hm;
	}

	public static HashMap<Integer, Set<Long>> creatingDelViewsMap(Long dbId) throws Exception
	{
		ArrayList<Object[]> list = getAllDeletedViewsType(dbId);
		HashMap<Integer, Set<Long>> delViewsMap= new HashMap<Integer, Set<Long>>();
		for(Iterator iterator=list.iterator();iterator.hasNext();)
		{
			Object[] objects=(Object[]) iterator.next();
			Integer viewType=(Integer)objects[0];
			Long objIds =(Long)objects[1];
			// Tables go to 0, pivot, summary and analysis views to 1, query tables to 2, reports
			// to 3 and dashboards to 4; any other type falls into 0.
			int actualType=0;
			if (viewType==TYPE_TABLE){
				actualType=0;
			}else if (viewType==TYPE_PIVOT || viewType==TYPE_SUMMARY || viewType==TYPE_ANALYSISVIEW){
				actualType=1;
			}else if (viewType==TYPE_QUERYTABLE){
				actualType=2;
			}else if (viewType==TYPE_REPORT){
				actualType=3;
			}else if (viewType==TYPE_DASHBOARD){
				actualType=4;
			}
			Set<Long> objIDSet=delViewsMap.get(actualType);
			if (objIDSet==null){
				objIDSet=new HashSet<Long>();
			}
			objIDSet.add(objIds);
			delViewsMap.put(actualType, objIDSet);
		}
		return delViewsMap;
	}

	/**
	 * Maps each child object id to the ids of its parent objects.
	 */
	public static HashMap<Long, Set<Long>> creatingDepMap(Long dbId, int viewType,Set<Long> objIds) throws Exception
	{
		ArrayList<Object[]> list = getDependentId(dbId, viewType);
		HashMap<Long, Set<Long>> depMap= new HashMap<Long, Set<Long>>();
		for(Iterator iterator=list.iterator();iterator.hasNext();)
		{
			Object[] objects=(Object[]) iterator.next();
			// Element 1 is the child and element 0 its parent; a child with several parents
			// collects them all.
			Long child=(Long)objects[1];
			Long parent =(Long)objects[0];
			Set<Long> parentSet=depMap.get(child);
			if (parentSet==null){
				parentSet=new HashSet<Long>();
			}
			parentSet.add(parent);
			depMap.put(child, parentSet);
		}
		return depMap;
	}

	public static HashSet<Long> depMethod(Long Id,HashMap<Long, HashSet<Long>> resMap, HashMap<Long, Set<Long>> depMap,HashSet<Long> tableSet)
	{
		// Collects every ancestor of Id, using resMap as a memo and tableSet to stop cycles. For
		// example, with 3→{2} and 2→{1}, the call for 3 gives {2,1} and records 1→{}, 2→{1} and
		// 3→{2,1}.
		tableSet.add(Id);
		if(resMap.containsKey(Id))
		{
			return resMap.get(Id);
		}
		HashSet<Long> resSet=new HashSet<Long>();
		Set tempSet=new HashSet();
		Set<Long> parSet=depMap.get(Id);
		if(parSet!=null){
			for(Long key:parSet){
				if(tableSet.contains(key)){
					continue;
				}
				resSet.add(key);
				tempSet=depMethod(key, resMap,depMap,tableSet);
				if(tempSet!=null){
					resSet.addAll(tempSet);
				}
			}
		}
		resMap.put(Id, resSet);
		return resSet;
	}

	public static void computeDependancy(Long dbId,Set<Long> objIds, int viewType,HashMap<Long, HashSet<Long>> resMap) throws Exception
	{
		HashMap<Long, Set<Long>> depMap=creatingDepMap(dbId,viewType,objIds);
		Set ObjIds=depMap.keySet();
		// A null id set does nothing; each id starts with a fresh visited set, and results go into
		// the shared resMap.
		if(objIds!=null)
		{
			for (Iterator itr=objIds.iterator();itr.hasNext(); )
			{
				Long objId=(Long) itr.next();
				depMethod(objId, resMap, depMap, new HashSet<Long>());
			}
		}
	}

	public static HashMap<Long, HashSet<Long>> getAllDependency(Long dbId) throws Exception
	{
		HashMap<Long, HashSet<Long>> res = new HashMap<Long, HashSet<Long>>();
		HashMap<Integer, Set<Long>> delViewsTyps=creatingDelViewsMap(dbId);
		// Types are resolved in the order tables, query tables, views and reports, sharing one
		// result map; dashboards (4) are not resolved.
		int arr[]={0,2,1,3};
		for (int i=0;i<=3;i++){
			computeDependancy(dbId,delViewsTyps.get(arr[i]),arr[i], res);
		}
		return res;
	}

	/**
	 * Checks and updates the name duplicates for deleted and restored objects
	 */
	public static void checkNameDuplicates(Long dbId, String[] objIds) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		String sql = SQLQueryAPI.getSQLString("ZDBViewNameFetch", new Object[][]{{"DBID",dbId}});
		List undeletedList = SQLQueryAPI.getAsList(sql, 1, null);
		Iterator iterator = undeletedList.iterator();
		List<String> temp = new ArrayList<String>();
		while(iterator.hasNext())
		{
			temp.add(iterator.next().toString().toLowerCase());
		}
		sql = SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][]{{"OBJIDS",objIds}});
		ArrayList<Object[]> deletedList = SQLQueryAPI.getAsListOfArray(sql, adapter);
		iterator = deletedList.iterator();
		while(iterator.hasNext())
		{
			int count = 1;
			boolean mod = false;
			Object[] object = (Object[])iterator.next();
			String newName = String.valueOf(object[0]);
			// Names are compared case-insensitively and "(n)" is appended until the name is free.
			// For example, if "Sales" and "Sales(1)" exist, the restored view becomes "Sales(2)".
			// Each chosen name is added, so later views in the batch avoid it.
			while(temp.contains(newName.toLowerCase())){
				mod = true;
				newName = object[0] + "("+ count++ +")";
			}
			if(mod){
				sql = SQLQueryAPI.getSQLString("ZDBUpdateViewDispName", new Object[][]{{"OBJID",object[1]},{"DISPLAYNAME",newName}});
				SQLQueryAPI.executeUpdate(sql, adapter);
			}
			temp.add(newName.toLowerCase());
		}
	}

	public static void updateFolderDet(String[] objIds,Long dbId,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		// Only the database owner's restores are moved, and only when the database has a default
		// folder.
		Boolean isDBOwner =ZDBSecurityAPI.isDBOwner(dbId, req);
		if(isDBOwner)
		{
			String sql = SQLQueryAPI.getSQLString("ZDBGetDefFolderForDB", new Object[][]{{"DBID",dbId}});
			Object obj =SQLQueryAPI.getFirstValue(sql, adapter);
			if(obj!=null){
				for (String objId : objIds) 
				{
					sql = SQLQueryAPI.getSQLString("ZAGetFolderIdAndStatus", new Object[][]{{"VIEWID",objId}});
					Object[] folIdStatus = SQLQueryAPI.getFirstResultAsArray(sql, adapter);
					int folStatus;
					// A view with no folder row, or whose folder status is not 1, is put into the
					// default folder.
					if(folIdStatus==null||(folStatus=(Integer)folIdStatus[1])!=1) 
					{
						sql = SQLQueryAPI.getSQLString("ZAUpdateFolderInfo", new Object[][]{{"FOLDERID",obj},{"OBJID",objId}},true);
						SQLQueryAPI.executeUpdate(sql, adapter);
					}
				}
			}
		}
		
	}

	//HashMap <Long(parentTableId) , Set<Long> (ColIds)>
	public static HashMap<Long,Set<Long>> createParentIdToColIdMapping(String []colIds,Long dbId) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		Long parentId=null;
		HashMap<Long,Set<Long>> map=new HashMap<Long, Set<Long>>();
		String sql=null;
		Set<Long> temp=null;
		for(String col:colIds)
		{
			sql= SQLQueryAPI.getSQLString("ZDBGetColumnParentId", new Object[][]{{"COLID",col}});
			// Groups columns by parent. For example, columns 11 and 12 with parent 5 and column 13
			// with parent 6 give {5:{11,12}, 6:{13}}.
			parentId = (Long)SQLQueryAPI.getFirstResultAsArray(sql, adapter)[0];
			
			if(map.containsKey(parentId))
			{
				temp=map.get(parentId);
				temp.add(Long.parseLong(col));
				map.put(parentId, temp);
			}
			else
			{
				temp=new HashSet<Long>();
				temp.add(Long.parseLong(col));
				map.put(parentId, temp);
			}
		}
		return map;
	}

	//agg formula
	public static void checkColumnNameChanges_aggFormula(Long formulaId,Long parentObjId, Long dbId,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		String sql="";
		sql=SQLQueryAPI.getSQLString("ZDBParentAggFormulaColumns", new Object[][]{{"OBJIDS",parentObjId}});
		ArrayList<Object[]> presentColList = SQLQueryAPI.getAsList(sql, 1, adapter);  //to get present columns in view that has to be restored
		Iterator iterator = presentColList.iterator();
		Set<String> presentColNames = new HashSet<String>();        
		while(iterator.hasNext())
		{
			String name = (String)iterator.next();
			presentColNames.add(name.toLowerCase());			
		}
		sql=SQLQueryAPI.getSQLString("ZDBAggFormulaColumnName", new Object[][]{{"FORMULAID",formulaId}});
		String formulaName = (String)SQLQueryAPI.getFirstValue(sql, adapter);
		boolean mod=false;
		Integer count=1;
		String tempFormulaName=formulaName;
		// Adds a number with no brackets until the name is free among the parent's columns,
		// compared case-insensitively. For example, "Total" becomes "Total1", then "Total2".
		while(presentColNames.contains(tempFormulaName.toLowerCase())) 
		{
			mod=true;
			tempFormulaName = formulaName +count;
			count++;
		}
		if(mod)
		{
			formulaName=tempFormulaName;
			changeAggFormulaColName(formulaId,formulaName,dbId);
		}
	}

	//for analysis view
	public static void checkColumnNameChanges(Long colId,Long parentId, Long dbId,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		String sql="";
		sql=SQLQueryAPI.getSQLString("ZDBParentColumns", new Object[][]{{"TABLEIDS",parentId}});
		ArrayList<Object[]> list=SQLQueryAPI.getAsListOfArray(sql, adapter);
		Iterator iterator = list.iterator();
		sql= SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][]{{"OBJIDS",parentId}});
		String parentName = SQLQueryAPI.getFirstValue(sql, adapter).toString();
		
		sql=SQLQueryAPI.getSQLString("ZDBGetTableIdFromObjectIdForTrash", new Object[][]{{"OBJID",parentId}});
		Long tableId = (Long)SQLQueryAPI.getFirstValue(sql, adapter);
		
		Set<String> presentColNames = new HashSet<String>();        
		Set<Long> colIds = new HashSet<Long>();
		HashMap<Long, String> modColsMap=null;
		HashMap<String,String[]> oldNewColsMap=null;
		HashMap<String,String> oldColToNewCol=null;
		
		while(iterator.hasNext())
		{
			Object[] obj = (Object[])iterator.next();
			presentColNames.add(obj[0].toString().toLowerCase());//present column names are stored in this variable.
		}
		
		sql= SQLQueryAPI.getSQLString("ZDBGetColumnNamesAndId", new Object[][]{{"DELCOLUMNS",colId}});
		list=SQLQueryAPI.getAsListOfArray(sql, adapter);
		iterator = list.iterator();
		while(iterator.hasNext())
		{
			boolean mod=false;
			Integer count=1;
			Object[] obj = (Object[])iterator.next();
			String oldColName=obj[0].toString();
			// A clashing deleted column gets a numeric suffix, as in "Amount" becoming "Amount1";
			// then its name is changed, the derived formulas that refer to it are rewritten, and
			// caches involving it are refreshed.
			while(presentColNames.contains(obj[0].toString().toLowerCase())) //if present Col name contains deleted col name, then chck for duplicates in deleted col names
			{
				mod=true;
				obj[0] = obj[0].toString()+count;
				count++;
			}
			if(mod)
			{
				oldColToNewCol = new HashMap<String,String>();
				modColsMap = new HashMap<Long, String>(); //mapping old col id to modified name
				oldNewColsMap = new HashMap<String,String[]>();
				modColsMap.put((Long)obj[1], obj[0].toString());
				oldNewColsMap.put(oldColName, new String[]{parentName,obj[0].toString()});
				oldColToNewCol.put(oldColName,obj[0].toString());
				changeColName((Long)obj[1],parentId,obj[0].toString(),dbId);
				
				updateDerivedDispFormula(modColsMap,tableId,parentId,oldColToNewCol,req);//updating the disp formulas and update cache
				ZDBCacheAPI.updateDBConfigIfRelInvolvedByColId(new Long[]{(Long)obj[1]},dbId);
			}
		}
	}

	public static void changeAggFormulaColName(Long formulaID,String newName,Long dbId) throws Exception
	{
		Long milliseconds = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ZDBChangeAggFormulaColumnName", new Object[][]{{"FORMULANAME",newName},{"FORMULAID",formulaID},{"LASTMODIFIEDTIME",milliseconds}}, new RptSQLAdapter(dbId));
	}

	public static void changeColName(Long colId,Long parentId,String name,Long dbId) throws Exception
	{
		Long milliseconds = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ZDBChangeColumnName", new Object[][]{{"COLNAME",name},{"MODIFIED",milliseconds},{"COLIDS",colId},{"PARENTVIEWID",parentId},{"DBID",dbId}}, new RptSQLAdapter(dbId));
	}

	public static void updateDerivedDispFormula(HashMap modColsMap,Long tableId,Long tblObjId,HashMap oldColToNewCol,ZDBRequest request) throws Exception
	{
		// The ids of renamed columns are joined, for example {4,9} gives "4,9", to find the
		// derived fields that refer to them.
		Set colIds=modColsMap.keySet();
		Iterator it=colIds.iterator();
		StringBuilder refColBuff=null;
		while(it.hasNext())
		{
			Object obj=it.next();
			if(refColBuff==null)
			{
				refColBuff=new StringBuilder();
			}
			else
			{
				refColBuff.append(",");
			}
			refColBuff.append(obj.toString());
		}
		String sql=SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForTrash", new Object[][]{{"REFCOLS",refColBuff.toString()}});
		ArrayList dervFieldRefColList=SQLQueryAPI.getAsListOfArray(sql,null);
		HashMap dervFieldRefColMap=new HashMap();
		for(int i=0;i<dervFieldRefColList.size();i++)
		{
			Object [] arr=(Object[]) dervFieldRefColList.get(i);
			ArrayList list=(ArrayList)dervFieldRefColMap.get(arr[0]);
			if(list==null)
			{
				list=new ArrayList();
				dervFieldRefColMap.put(arr[0],list);
			}
			list.add(arr[1]);
		}
		if(dervFieldRefColMap.size()>0)
		{
			// The table's derived-field formulas are keyed by element 2, the field id, and read
			// from element 3, the display formula.
			sql=SQLQueryAPI.getSQLString("ZDBGetDerivedFieldsForTrash", new Object[][]{{"TABLEID",tableId}});
			ArrayList list=SQLQueryAPI.getAsListOfArray(sql,null);
			HashMap dervFieldDispFormulaMap=new HashMap();
			for(int i=0;i<list.size();i++)
			{
				Object [] arr=(Object[]) list.get(i);
				dervFieldDispFormulaMap.put(arr[2],arr[3]);
			}
			Set set=dervFieldRefColMap.keySet();
			it=set.iterator();
			StringBuilder dispBuff=new StringBuilder();
			StringBuilder colBuff=null;
			while(it.hasNext())
			{
				Object obj=it.next();
				if(dervFieldDispFormulaMap.containsKey(obj))
				{
					String dispFormula=(String)dervFieldDispFormulaMap.get(obj);
					String newDispFormula=changeDispFormula(dispFormula,modColsMap,tblObjId,oldColToNewCol,request);
					if(newDispFormula!=null)
					{
						// Each rewritten formula adds " when id then 'formula'" to a CASE-style
						// update, and every id listed is one whose formula is replaced.
						dispBuff.append(" when "+obj+" then '"+newDispFormula+"'");
					}
					if(colBuff==null)
					{
						colBuff=new StringBuilder();
					}
					else
					{
						colBuff.append(",");
					}
					colBuff.append(obj.toString());
				}
			}
			if(colBuff!=null&&!dispBuff.equals(""))
			{
				SQLQueryAPI.executeUpdate("ZDBUpdateDispFormula", new Object[][]{{"DISPSTR",dispBuff.toString()},{"COLIDS",colBuff.toString()}},null);
			}
		}                                                                                   
	}

	public static String changeDispFormula(String dispFormula,HashMap modColsMap,Long tblObjId,HashMap<String,String> oldColToNewCol,ZDBRequest request) throws Exception
	{
		List<String> linearExprList=ZDBFormulaParserUtil.getParsedExprInString(dispFormula);
		String expression="";
		for(int i=0;i<linearExprList.size();i++)
		{
			String exprElement=linearExprList.get(i);
			String nextElement=null;
			if(i+1<linearExprList.size())
			{
				Object nextObj=linearExprList.get(i+1);
				if(nextObj instanceof String)
				{
					nextElement=(String)nextObj;
				}
			}
			String quote="";
			if( exprElement.toLowerCase().startsWith("\"") && exprElement.toLowerCase().endsWith("\""))
			{
				quote="\"";
			}
			Map<String, String> oldColToNewColMap = new HashMap<String, String>();
			// Each old name is stored as given and lower-cased, so a lower-cased token still
			// matches a mixed-case old name.
			for (Map.Entry<String, String> entry : oldColToNewCol.entrySet()) 
			{				    
			    oldColToNewColMap.put(entry.getKey(), entry.getValue());
			    oldColToNewColMap.put(entry.getKey().toLowerCase(), entry.getValue());
			}
			String colName=ZDBParseUtil.removeEnclosedChars(exprElement.toLowerCase(),"\"");
			// a column reference is renamed unless it is followed by "(" (a function call)
			if((oldColToNewColMap.containsKey(colName)) && (nextElement==null || (nextElement!=null && !nextElement.equals("("))))
			{
				String modStr=oldColToNewColMap.get(colName);
				// Every piece is escaped so the joined formula can go inside the single-quoted
				// literal built by updateDerivedDispFormula.
				modStr=escapeQuotedLiteral(modStr);
				expression+=quote+modStr+quote;
			}
			else
			{
				expression+=escapeQuotedLiteral(exprElement);
			}
		}
		return expression;
	}

	private static String escapeQuotedLiteral(String value)
	{
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again. For example, it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

    // System tables that are not snapshot tables cannot be restored while their status is "0"
    public static void checkIntegrationCases(String[] objIds, Long dbId, ZDBRequestHttpImpl req) throws Exception
    {
        RptSQLAdapter adapter = new RptSQLAdapter(dbId);
        for(String obj : objIds)
        {
            String sql = SQLQueryAPI.getSQLString("ZDBGetSystemTableInfo", new Object[][]{{"OBJID",obj}});
            Object[] object = SQLQueryAPI.getFirstResultAsArray(sql, adapter);
            // Objects with no system-table row are skipped, and the first system table that cannot
            // be restored stops the whole check.
            if(object != null)
            {
                String property = object[0].toString();
                String propertyValue = object[1].toString();
                if(property.equalsIgnoreCase("zdb.system.table") && propertyValue.equalsIgnoreCase("true")
                        && !ZRSnapshotUtil.isSnapshotTable(Long.valueOf(obj)))
                {
                    sql = SQLQueryAPI.getSQLString("ZDBGetStatus", new Object[][]{{"OBJID",obj}});
                    object = SQLQueryAPI.getFirstResultAsArray(sql, adapter);
                    String status = object[0].toString();
                    if(status.equals("0"))
                    {
                        throw new ZDBException(ZDBCommonErrorCodes.SYSTEM_TABLE_CANT_RESTORE, null, null);
                    }
                }
            }
        }
    }

    public static void checkSnapshotCases(String[] objIds, Long dbId, ZDBRequestHttpImpl req) throws Exception
    {
        for(String obj : objIds)
        {
            Object[] snapshotDets = ZRSnapshotUtil.getSnapshotTableInfoFromTgtObjId(Long.valueOf(obj));
            // Restoring is refused when a snapshot target's design change has left view-column
            // mappings missing; the error carries the snapshot id and the missing ids.
            if(snapshotDets != null && snapshotDets.length != 0)
            {
                Long snapshotId = (Long) snapshotDets[0];
                List<Long> missingVCIds = ZRSnapshotUtil.getDesignModSnapshotColMappingForTrash(snapshotId);
                if(missingVCIds != null && !missingVCIds.isEmpty())
                {
                    throw new ZDBException(ZDBCommonErrorCodes.SNAPSHOT_DESIGN_MOD_CANT_RESTORE, null, null,
                            "Snapshot Id: "+snapshotId+", Missing ViewColInst Ids :"+missingVCIds);
                }
            }
        }
    }

    public static void restoreSnapshots(String[] objIds, Long dbId, ZDBRequestHttpImpl req) throws Exception
    {
        for(String obj : objIds)
        {
            // Each snapshot target runs its own restore process; objects that are not snapshot
            // targets are skipped.
            Object[] snapshotDets = ZRSnapshotUtil.getSnapshotTableInfoFromTgtObjId(Long.valueOf(obj));
            if(snapshotDets != null && snapshotDets.length != 0)
            {
                Long snapshotId = (Long) snapshotDets[0];
                ZRSnapshot snapshot = new ZRSnapshot(snapshotId.longValue());
                snapshot.restoreDBProcess(req);
            }
        }
    }

    public static void checkAndUpdateInDashboardConfig(String[] objIds, Long dbId, ZDBRequest request) throws Exception
    {
        // An empty array does nothing; PostgreSQL runs three enable templates and other builds
        // two, and then both remove the ids from the inner-view dashboard audit.
        if(objIds.length >= 1)
        {
            Long curTime = System.currentTimeMillis();
            if(ZDBGeneralUtil.isPGBuild())
            {
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElementsUpdateObjConfigModTime_pgsql",
                        new Object[][]{{"OBJIDS",objIds},{"MODTIME",curTime}}, new RptSQLAdapter(dbId));
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElementsUpdateObjDashboardconfig_pgsql",
                        new Object[][]{{"OBJIDS",objIds}}, new RptSQLAdapter(dbId));
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElementsUpdateObjDashboardconfig_new_pgsql",
                        new Object[][]{{"OBJIDS",objIds}}, new RptSQLAdapter(dbId));
            }
            else
            {
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElements",
                        new Object[][]{{"OBJIDS",objIds},{"MODTIME",curTime}}, new RptSQLAdapter(dbId));
                SQLQueryAPI.executeUpdate("ZDBEnableDashboardElements_new",
                        new Object[][]{{"OBJIDS",objIds},{"MODTIME",curTime}}, new RptSQLAdapter(dbId));
            }
            SQLQueryAPI.executeUpdate("ZDBRemoveFromInnerViewDashboardAudit", new Object[][]{{"OBJIDS",objIds}},
                    new RptSQLAdapter(dbId));
        }
    }

    // Views of type 6 are query tables
    public static void setNeedsRefreshForQTs(String[] objIds, Long dbId, ZDBRequest req) throws Exception
    {
        RptSQLAdapter adapter = new RptSQLAdapter(dbId);
        for(int i = 0; i < objIds.length; i++)
        {
            String sql = SQLQueryAPI.getSQLString("ZDBGetViewType",
                    new Object[][]{{"OBJID",objIds[i]},{"DBID",dbId}});
            Object type = SQLQueryAPI.getFirstValue(sql, adapter);
            // Views of type 6 are marked as needing refresh; each id's type is looked up
            // separately.
            if(((Integer) type).intValue() == 6)
            {
                ZDBDataAPI.setQueryTableAsNeedsRefresh(null, Long.valueOf(Long.parseLong(objIds[i])), req, dbId);
            }
        }
    }

    public static void attachAggregateFormulaInfo(Long objID, Long dbID) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBCheckAggFormulaPresent", new Object[][]{{"OBJID",objID}});
        RptSQLAdapter adapter = new RptSQLAdapter(dbID);
        ArrayList tempList = SQLQueryAPI.getAsList(sql, 1, adapter);
        // Throws NO_COLUMNS_FOUND_ERROR when the check query returns no rows, and has no other
        // effect.
        if(tempList.size() <= 0)
        {
            throw new ZDBException(ZDBCommonErrorCodes.NO_COLUMNS_FOUND_ERROR, null, null);
        }
    }

    public static void releaseDDLLock(Long objID, ZDBRequest req) throws Exception
    {
        final String sqlName = "ZDBOBJPropsDel";
        // The delete template receives the ENABLEDDLLOCK key, the value "false" and the object id.
        final String sql = SQLQueryAPI.getSQLString(sqlName ,
                                                      new String[][]{{"KEY","ENABLEDDLLOCK"} , {"VALUE","false"}, {"OBJID",objID.toString()}}  ,false);
        final Long objID1 = objID;
        final ZDBRequest req1 = req;
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
        {
            // The property delete and the cache change mark run together in a new transaction.
            public boolean  executeCode(Object callBackData) throws Exception
            {
                SQLQueryAPI.executeUpdate(sql ,  new RptSQLAdapter(objID1));
                ZDBCacheAPI.setConfigModified(objID1,req1);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    public static boolean enableDDLLock(Long objID, ZDBRequest req) throws Exception
    {
        // A null id or -1 returns false without writing; otherwise the ENABLEDDLLOCK property is
        // added as "true" in a new transaction and true is returned.
        if(objID != null &&  objID != -1)
        {
            final String sqlName = "ZDBOBJPropsAdd";
            final String sql = SQLQueryAPI.getSQLString(sqlName , 
                                                          new String[][]{{"KEY","ENABLEDDLLOCK"} , {"VALUE","true"}, {"OBJID",objID.toString()}}  ,true); 
            final Long objID1 = objID;
            final ZDBRequest req1 = req;
            ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
            {
                public boolean  executeCode(Object callBackData) throws Exception 
                {
                    SQLQueryAPI.executeUpdate(sql ,  new RptSQLAdapter(objID1));
                    ZDBCacheAPI.setConfigModified(new Long[]{objID1},req1);
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            return true;   
        }
        return false;
    }

        public static HashMap<Object,Object> getNewDerivedRefColIdMap(Object colId, HashMap<Object,Object> oldVsNewColIdMap, long dbId) throws Exception
        {
            HashMap<Object,Object> newDerivedRefColIdMap = new HashMap<>();
            String sqlString = SQLQueryAPI.getSQLString("ZDBRefferedColFetch", new Object[][]{{"COLUMNID",colId}});
            List<Object> refColList = (List<Object>) SQLQueryAPI.getAsList(sqlString, 1, new RptSQLAdapter(Long.valueOf(dbId)));
            // Each referenced column maps to its new id, or to itself, and the identity mapping is
            // also written into the caller's map. For example, refs {3,4} with {3→30} give {3→30,
            // 4→4}.
            for(Object refColId : refColList)
            {
                if(null != oldVsNewColIdMap.get(refColId))
                {
                    newDerivedRefColIdMap.put(refColId, oldVsNewColIdMap.get(refColId));
                }
                else
                {
                    oldVsNewColIdMap.put(refColId, refColId);
                    newDerivedRefColIdMap.put(refColId, refColId);
                }
            }
            
            return newDerivedRefColIdMap;
        }

    public static void getViewColDetailsForNewCopy(Long viewId ,Object[] viewCol, StringBuilder strBuf, ZDBRequest request) throws Exception
    {
        int pos =  (Integer) viewCol[11];

        // A view index of -1 adds a diagnostic message to the request and the column is still
        // copied.
        if(pos == -1)
        {
            String logMsg =  "NEGVIEWINDEXISSUE:: COLID: "+viewCol[0]+" VIS: "+viewCol[12]+" SO: "+viewCol[14]+" SI: "+viewCol[15]
                +" GR: "+viewCol[16]+" SGR: "+viewCol[23];
            request.setAttribute("ADDITIONALLOGPARAMS", logMsg);
        }

        // Writes one SQL tuple; text values are escaped and single-quoted, and a null value in
        // element 48 or 57 is written as a bare null.
        strBuf.append('(').append(viewId).append(',').append(viewCol[0]).append(',')
                      .append(viewCol[10]).append(',').append(viewCol[11]).append(',')
                      .append(viewCol[12]).append(',').append(viewCol[14]).append(',')
                      .append(viewCol[15]).append(',').append(viewCol[16]).append(',')
                      .append(viewCol[23]).append(',')
                      .append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[31])).append("',").append(viewCol[33]).append(',')
                      .append(viewCol[44]).append(',').append(viewCol[32]).append(',')
                      .append(viewCol[34]).append(',').append(viewCol[36]).append(',')
                      .append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[35])).append("',")
                      .append(viewCol[45]).append(',');
        if(viewCol[48] !=  null)
        {
            strBuf.append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[48])).append("',");  
        }
        else
        {
            strBuf.append(viewCol[48]).append(',');
        }
        if(viewCol[57] != null) 
        {
            strBuf.append("'").append(EscapeUtil.escSplCharsAsSQL(viewCol[57])).append("'"); 
        }
        else
        {
            strBuf.append(viewCol[57]);
        }
        strBuf.append(")");
    }

    public static String getNewColDisplayName(String colDisplayName, HashMap<String, String> oldVsNewColNameMap, Object tableId) throws Exception {
        int count = 1;
        final String separator = "_copy_";

        // A name that already has the separator is cut back after its last "_copy_"; any other
        // name gets the separator appended. Either way a number is then added.
        if (colDisplayName.contains(separator)) {
            colDisplayName = getColNameWithoutCopyCount(colDisplayName, separator);
        } else {
            colDisplayName = colDisplayName + separator;
        }

        String sqlQry = SQLQueryAPI.getSQLString("ZRGetSimilarColNameFromTable", new Object[][]{{"TABLEID",Long.valueOf(tableId.toString())},{"DISPLAYNAME",colDisplayName}});
        ArrayList<String> similarColDispNameList = SQLQueryAPI.getAsList(sqlQry, 1, new RptSQLAdapter(tableId));

        String resultColDisplayName = null;

        // The number counts up from 1 until it matches neither a name similar to one in the table
        // nor a name given earlier in this copy. For example, if "Sales_copy_1" is taken, the
        // result is "Sales_copy_2".
        do {
            resultColDisplayName = colDisplayName + count;
            count++;
        }while(similarColDispNameList.contains(resultColDisplayName) || oldVsNewColNameMap.containsValue(resultColDisplayName));

        return resultColDisplayName;
    }

    public static String getColNameWithoutCopyCount(String colName, String separator) {
        // For example, "A_copy_3" gives "A_copy_", and a name without the separator is returned
        // unchanged.
        int pos = colName.lastIndexOf(separator);
        if(pos == -1){
            return colName;
        }else{
            pos += separator.length();
            return colName.substring(0,pos);
        }
    }

    private static ArrayList<Object[]> sortViewColsBasedOnDervIdx(ArrayList<Object[]> viewCols)
    {
        // Sorts the list in place by ascending derived index, treating null as 0, and returns the
        // same list.
        Collections.sort(viewCols, (Object o1, Object o2) -> {
            Object dervIndexOfObj1 = ((Object[]) o1)[22];
            Object dervIndexOfObj2 = ((Object[]) o2)[22];
            Integer dervIndex1 = 0;
            Integer dervIndex2 = 0;
            if(null != dervIndexOfObj1) {
                dervIndex1 = Integer.parseInt(dervIndexOfObj1.toString());
            }
            if(null != dervIndexOfObj2) {
                dervIndex2 = Integer.parseInt(dervIndexOfObj2.toString());
            }

            return (dervIndex1 - dervIndex2);
        });

        return viewCols;
    }

    public static String getNewFormulaExpr(String oldFormulaExpr,HashMap<Object,Object> newDerivedRefColIdMap,String baseTableName,Map<String,Object[]> colMetaDataByColName,HashMap<String,String> varIdStringVsVarName) throws Exception
    {
        FunctionCallExpList.FormulaExpr forExpr=  FunctionCallExpList.getFormulaExprList(oldFormulaExpr);
        ArrayList exprTree = forExpr.getExprList();
        ArrayList exprCompTree = ZDBFormulaParserUtil.convToCompTree(exprTree,baseTableName,colMetaDataByColName,new HashMap(),varIdStringVsVarName);
        List<ZDBFormulaComponent> formulaExprList = ZDBFormulaParserUtil.getLinearExprList(exprCompTree);
        String convertedFormulaExpr = "";
        for (int i = 0; i < formulaExprList.size(); i++) 
        {
            ZDBFormulaComponent formulaComp = formulaExprList.get(i);
            String formulaCompStr = formulaComp.toString();
            // A component string of "C_" followed by an id is remapped when the map has that Long
            // key. For example, "C_12" with 12→40 becomes "C_40"; other components are kept.
            if(formulaCompStr.startsWith("C_"))
            {
                Long formColId = Long.valueOf(formulaCompStr.substring(2));
                Object newFormulaCompStr = newDerivedRefColIdMap.get(formColId);
                if(null != newFormulaCompStr)
                {
                    formulaCompStr = "C_"+newFormulaCompStr.toString();
                }
            }

            convertedFormulaExpr=convertedFormulaExpr+formulaCompStr;
        }
        return convertedFormulaExpr;
    }

     public static WritableDataObject mapFunctionsToNewReport( ReportViewConfig newVc,WritableDataObject tableDetDAO,HashMap<Object,Object> oldVsNewColIdMap) throws Exception
     {
        TableModel functions = newVc.functions;
        Long newViewId = newVc.viewId;
        for(int i =0;  i < functions.getRowCount(); i++)
        {
            // The column at position 1 is remapped when the map has it; the function values at
            // positions 2 and 3 are copied onto a row for the new view.
            Object colId = functions.getValueAt(i, 1);
            if(null != oldVsNewColIdMap.get(colId))
            {
                colId = oldVsNewColIdMap.get(colId);
            }
            Row reportFuncRow = new Row("ZDBReportFunction");
            reportFuncRow.set(1, newViewId );
            reportFuncRow.set(2,colId);
            reportFuncRow.set(3,functions.getValueAt(i, 2));
            reportFuncRow.set(4,functions.getValueAt(i, 3));
            tableDetDAO.addRow(reportFuncRow);
        }
        return tableDetDAO;
    }

    public static WritableDataObject mapConditionalFormatToNewReport(Long newViewID, ViewConfig oldVc,  WritableDataObject tableDetDAO,HashMap<Object,Object> oldVsNewColIdMap,ZDBRequest req) throws Exception
    {
        
        HashMap<Object,ArrayList<Object[]>> oldColFmtMap = oldVc.colFmtMap;
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(oldVc.getDBID(), req);
        Set<Map.Entry<Object,ArrayList<Object[]>>> set = oldColFmtMap.entrySet();
        for(Map.Entry<Object, ArrayList<Object[]>> entry : set)
        {
            for (Object[] values : entry.getValue())
            {
                // colID starts from the old key for every entry and is reassigned once a
                // mapping is found, so each entry looks up the old id.
                Object colID = entry.getKey();
                // The old column's view details come from the old config and are used when
                // building the new criteria.
                Object[] oldViewCol = oldVc.viewColsMap.get(colID);
                String formula = values[2].toString();
                // For a remapped column, the criteria are rebuilt against "C_" plus the new id,
                // using the two parts of values[1] split on "##"; other columns keep their old
                // formula.
                if(null != oldVsNewColIdMap.get(colID))
                {
                    colID = oldVsNewColIdMap.get(colID);
                    String colName = "C_"+colID;
                    String[] dispCriteria = ZDBParseUtil.splitString(values[1].toString(), "##");
                    formula = ZDBSheetFilter.getCriteriaStr(oldViewCol,colName,dispCriteria[0],dispCriteria[1],req, isRemoteDB);
                } 
               
                // Each copied format takes a new id from the ZDBFormat.ID sequence.
                Long fmtId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBFormat.ID");
                Row formatRow = new Row("ZDBFormat");
                formatRow.set(1,fmtId);
                formatRow.set(2,newViewID);
                formatRow.set(3,colID);
                formatRow.set(4,formula);
                formatRow.set(5,values[1]);
                formatRow.set(6,values[3]);
                formatRow.set(7,values[4]);
                formatRow.set(8,values[5]);
                formatRow.set(9,values[6]);
                formatRow.set(10,values[7]);
                
                tableDetDAO.addRow(formatRow);
            }
        }
        
        return tableDetDAO;
    }

     public static void clearRecentItems(long zuId) throws Exception{
         String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
         // In the common-space model, items are deleted in the namespace from the service-org
         // lookup, or in the shared-info namespace when that lookup returns -9753. They are also
         // deleted in the default space when it differs. Otherwise only the default space is
         // cleared.
         if(ZRDefaultOrgSpaceUtil.isCommonSpaceModel()) {
             Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));

             String nameSpace = "";
             if(zsoId == -9753L) {
                 nameSpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
             } else {
                 nameSpace = zsoId.toString();
             }
             SQLQueryAPI.executeUpdate("ZDBRecentItemsDelQry", new Object[][] {{"OWNER_ZUID", zuId}}, new RptSQLAdapter(nameSpace));

             if(defaultSpace != null && !nameSpace.equals(defaultSpace)) {
                 SQLQueryAPI.executeUpdate("ZDBRecentItemsDelQry", new Object[][] {{"OWNER_ZUID", zuId}}, new RptSQLAdapter(defaultSpace));
             }

         } else {
             SQLQueryAPI.executeUpdate("ZDBRecentItemsDelQry",new Object[][] {{"OWNER_ZUID",zuId}},new RptSQLAdapter(defaultSpace));
         }
     }
}
