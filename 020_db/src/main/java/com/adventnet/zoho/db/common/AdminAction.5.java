package com.adventnet.zoho.db.common;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.CustomDomainErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.sas.query.ProcessResultAndAddColumnHandler;
import com.adventnet.zoho.db.sas.query.QueryAllSchema;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.QueryTableUpdateConvQueryHandler;
import com.adventnet.zoho.db.sqltable.UpdateQtMetaData;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBSyncStatusFetcher;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

public class AdminAction extends TxnAction implements ZDBSecurityConstants, ZDBMetaDataErrorCodes, SQLQueryColConstants, ZDBPricingConstants, ZRGeocodingConstants, ZRGeoRedisConstants 
{
	/**
	 * The <code>Logger</code> variable defines the logger object to log the exceptions.
	 */
	public static Logger logger = Logger.getLogger(AdminAction.class.getName());
	
	public static void createMultiIndex(long tableId, ArrayList<Long> columnIds, String zTableName, ArrayList columnName, boolean createAlreadyPresentIndex, ArrayList indexDetails) throws Exception{
		WritableDataObject dao = null;
		Row constRow = null;
		if(!createAlreadyPresentIndex){
			dao = new WritableDataObject();
			constRow = ZDBMetaDataUtil.createIndexDetails(dao, tableId, columnIds, columnIds.size());
		}
		String zColumnName= "";
		if (!ZDBGeneralUtil.isPGBuild()) {
			HashMap<String, String> colsMap = getTableDescMap(zTableName);
			
			int maxColsSize = columnName.size() < 16 ? columnName.size() : 16;
			for (int i = 0; i < maxColsSize; i++) {
				zColumnName =  zColumnName + (zColumnName.equals("") ? "`" + (String) columnName.get(i) + "`" : ",`" + (String) columnName.get(i) + "`");
				if (colsMap.containsKey(columnName.get(i)) && colsMap.get(columnName.get(i)).contains("text")) {
						zColumnName =  zColumnName + "(" + getTextColumnIndexKeyLength() + ")";
				}
			}
		} else {
			for (int i = 0; i < columnName.size(); i++) {
				zColumnName =  zColumnName + (zColumnName.equals("") ? (String) columnName.get(i) : "," + (String) columnName.get(i));
			}
		}
		String idxName;
		if(!createAlreadyPresentIndex){
			idxName = (String)constRow.get(2);
		}
		else{
			idxName = (String)((Object[])(Object[])indexDetails.get(0))[1];
		}
		
		String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][] {

			{ "IDXNAME", idxName }, { "ZTABNAME", zTableName }, { "ZCOLNAME", zColumnName } }, true);

		try {
			DDLApi.executeDDLUpdate( createIndexQuery, new RptSQLAdapter(new Long(tableId)).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));

		} catch (SQLException ex) {
			logger.log(Level.SEVERE, "Error While Creating MultiCol Index", ex);
			if (createAlreadyPresentIndex) {
				String errorIndexString = ((Object[])indexDetails.get(0))[0] + "::" + ((Object[])indexDetails.get(0))[1] + "::" + zTableName;
				logger.log(Level.INFO, "Error Index Details: " + errorIndexString);

				RedisAPI.zadd(RedisConstants.GENERAL, "ERROR_INDEXES", errorIndexString, System.currentTimeMillis());

			}
			throw ex;

		}
		if(!createAlreadyPresentIndex){
			DataAccess.add(dao);
		}
	}
	
	public static void createIndex(long tableId, long columnId, String zTableName, String zColumnName ) throws Exception {
		createIndex(tableId, columnId, zTableName, zColumnName, false, null, new Long(1000).longValue());
	}

	public static void createIndex(long tableId, long columnId, String zTableName, String zColumnName, boolean killable, String killablemsg, long maxtime) throws Exception {

		if (ZDBMetaDataUtil.idxPresentInMetaOrTbl(zTableName, zColumnName, killable, killablemsg, maxtime)) {
			return;
		}
		WritableDataObject dao = new WritableDataObject();
		Row constRow = ZDBMetaDataUtil.createIndexDetails(dao, tableId, columnId);
		String idxName = (String) constRow.get(2);
		executeCreateIndex(tableId,zTableName, zColumnName,  idxName, killable, killablemsg, maxtime);
		DataAccess.add(dao);
	}

	public static void executeCreateIndex(long tableId,String zTableName, String zColumnName,  String idxName ) throws Exception {
		executeCreateIndex(tableId,zTableName, zColumnName,  idxName, false, null, new Long(1000).longValue());
	}

		public static void executeCreateIndex(long tableId,String zTableName, String zColumnName,  String idxName, boolean killable, String killablemsg, long maxtime) throws Exception {
			
			boolean isTextColumn = checkIfColumnIsTextType(zColumnName, zTableName);

			String createIndexQuery;
			if (isTextColumn) {
				createIndexQuery = getCreateIndexQueryForTextColumn(idxName, zTableName, zColumnName);
			} else {
				createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][] { { "IDXNAME", idxName }, { "ZTABNAME", zTableName }, { "ZCOLNAME", zColumnName } }, true);
			}
			DDLApi.executeDDLUpdate( createIndexQuery,  new RptSQLAdapter(new Long(tableId), killable, killablemsg, maxtime, "CREATE_INDEX").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		}
		
		public static boolean checkIfColumnIsTextType(String columnName, String tblName) {
			try {
				HashMap<String, String> colsMap = getTableDescMap(tblName);
				if(colsMap != null && colsMap.containsKey(columnName)){
					return colsMap.get(columnName).contains("text");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "error in columnTypeCheck:" + columnName , e);
			}			
			return false;
		}

		public static HashMap<String, String> getTableDescMap(String tblName)
				throws Exception {
			HashMap<String, String> colsMap = new HashMap<String, String>();
			String columnTypeQry = SQLQueryAPI.getSQLString("ZDBGetFieldsName", new Object[][] { {"TABLENAME", tblName} }, true);
			SQLQueryAPI.getAsHashmap(columnTypeQry, colsMap, 1, 2, false, new RptSQLAdapter().txnOpt(TransactionOption.NO_TXN_SUSPEND_IFEXISTING));
			return colsMap;
		}

		public static String getCreateIndexQueryForTextColumn(String idxName, String tblName, String colName) throws Exception {
			String idxKeyLength = getTextColumnIndexKeyLength();
			return SQLQueryAPI.getSQLString("ZDBCreateIndexForText", new Object[][] { { "IDXNAME", idxName }, { "ZTABNAME", tblName }, { "ZCOLNAME", colName }, {"KEYLENGTH", idxKeyLength} }, true);
		}

		public static String getTextColumnIndexKeyLength() {
			return ZDBGlobalSettings.get("text.index.key.length", "100");
		}
	/**
	 * Checks whether the version sent by the client is older than the server version.
	 */
	public static Object checkVersionChange(ZDBRequestHttpImpl req) throws IOException {
		int curZVersion = req.getIntParam("_ZVER_", 0);
		int defZVersion = AppResources.getInteger("zdb.server.version", 0);
		return (curZVersion < defZVersion);// True only when the server version is higher.
	}
	/**
	 * To update the query table metadata of the database.
	 */ 
	public static String updateZDBQtTable(ZDBRequest req) throws Exception 
	{
		long dbId = req.getRequiredLongParam("DBID");
		Object[] queryTableDetails = req.getParameterValues("QUERYTABLEDETAILS");
		int val = req.getRequiredIntParam("NOOFSECONDS");
		int opt = req.getRequiredIntParam("FETCHQUERYTABLESOPT");
	
		return UpdateQtMetaData.updateZDBQueryTable(dbId, Arrays.asList(queryTableDetails), val, opt);	
	}

	/**
	 * 
	 * @param zuid
	 * @return String -- Database Id's related to the requested zuid
	 *  represented in the format <DBID>,<DBID>,<DBID> ....
	 */

	private String getDBIdsFromZUIds(Long zuid) throws Exception{
		ArrayList al = ZDBUserDBDetails.getDBListForAnUser(zuid.longValue());
		StringBuilder sb = new StringBuilder();
		int len =  al.size();
		for(int i = 0 ; i < len ; i++){
			sb.append(String.valueOf(al.get(i)));
			if(i != len - 1){
				sb.append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param dbids -- Database Ids
	 * @param zuId -- requested zuid
	 * @return The Object details
	 */
	public String getOBJListForAnUser(Long[] dbids , Long zuId , ZDBRequest req) throws Exception{
		Long zsoId =  ZDBServiceOrgAPI.getIfZsoIdExist(zuId , req);
		String dbObjQry = SQLQueryAPI.getSQLString("ZDBObjInfo", new Object[][] {{"DBIDS", dbids}}, true);
		ArrayList<Object[]>  dbList =  SQLQueryAPI.getAsListOfArray(dbObjQry, new RptSQLAdapter(zsoId.toString()));
		if(dbList.isEmpty()){
			return "Databases are not found";
		}
		return constructListData(dbList , req);
	}
	//constructs the string with database,view,user and role information for a zuid in csv format
	private String constructListData(ArrayList< Object[]> al , ZDBRequest req) throws Exception{
		final int  DATABASE_NAME = 0 ,DATABASE_ID = 1,VIEW_NAME = 2 ,ZU_ID_LOC = 4 , USR_ROLE = 6; 
		StringBuilder sb = new StringBuilder();
		HashMap<Long , String> zuIdvsUsername = new HashMap<Long, String>();
		HashMap<String , String> usrRole = new HashMap<String, String>();
		sb.append("\"Database Name\",\"DB Id\",\"View Name\",\"View Id\",\"Created By\",\"Created Time\",\"User Role\"\n");
		String username;
		int len = al.size();
		for(int i  = 0 ; i < len ; i++){
			Object[] objArr  = (Object[])al.get(i);
			int arrLen  = objArr.length;
			long zuid =     (Long)objArr[ZU_ID_LOC];
			long dbid =  new Long(objArr[DATABASE_ID].toString());
			for(int j = 0 ; j < arrLen ; j++){
				if(j == ZU_ID_LOC){
					username = zuIdvsUsername.get((Long)objArr[ZU_ID_LOC]);
					if(username == null){
						username = ZDBZIDUtil.getUserFullName((Long)objArr[ZU_ID_LOC], req);
						zuIdvsUsername.put((Long)objArr[ZU_ID_LOC], username);
					}
					objArr[ZU_ID_LOC] = '"'+username+'"';
				}else if(j==VIEW_NAME || j==DATABASE_NAME){
					objArr[j]='"'+(String)objArr[j]+'"';
				}
				else if(j==USR_ROLE){
					String key = dbid+"_"+zuid;
					String role = usrRole.get(key);
					if(role == null){
						role =  getUserRole(dbid,zuid,req);
						usrRole.put(key, role);
					}
					objArr[j]= '"' + role + '"';
				}
				sb.append(objArr[j]);
				if(j != arrLen - 1){
					sb.append(',');
				}
			}
			if(i != len - 1){
				sb.append('\n');
			}
		}
		return sb.toString();
	}
	private String getUserRole(long dbId, long zuId,ZDBRequest req) throws Exception{
		if(ZDBSecurityAPI.getDBOwnerZUID(Long.valueOf(dbId),req) == zuId){
			return "ADMIN";
		}
		else if(ZDBSecurityAPI.isAdminMember(dbId, zuId,req)){
			return "DBOwner";
		}
		return "USER";
	}
	public static void sasQuery_ConvQuery_Parse_Check(HttpServletResponse response, final ZDBRequestHttpImpl req) throws Exception
	{
		ProcessResultAndAddColumnHandler prch = new QueryTableUpdateConvQueryHandler(){
			
			@Override
			public void doOperation(Object callback){
				if(callback instanceof ArrayList){
					ArrayList<Object[]> al = (ArrayList)callback;
					int size = al.size();
					for(int i=1;i<size;i++)
					{
						Object[] ob = al.get(i);
						Long dbId = (Long)ob[0]; 
						Long id = (Long)ob[1];
						String userQuery = ob[2].toString(); 
						int[] colCount = {0};
						String colListStr = getColumnListOfToMysqlSelect(dbId, id, userQuery, req,colCount);
						ob[2] = colListStr;
						ob[ob.length -1] = colCount[0];
					}
				}
				
			}
		};
		new QueryAllSchema(response, req, prch);

	}
	private String addNewController(String nodeIP,String type) throws Exception
	{
		String res = "";
		// escape quote and backslash characters before building the queries
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		String nodeType = type == null ? null : type.replace("\\", "\\\\").replace("'", "''");
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"'";
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if (selVIP == null) {
			String insQry = "insert into ColDBNode(IPADDRESS,TYPE) values ('" + ip + "','"+ nodeType + "')";
			SQLQueryAPI.executeUpdate(insQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "IP added sucessfully:";
		} else {
			res = "Failluare to ADD VirualIP : NodeIP already Found :";
		}
		return res;
	}
	
	/*
	 * Changes the IP of the controller with the given node id
	 */
	private String editControllerIP(String nodeIP,int nodeId) throws Exception
	{
		String res="";
		// escape quote and backslash characters before building the queries
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"'";
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if(selVIP == null)
		{
			String insQry = "update ColDBNode set IPADDRESS = '" + ip +"',status=0,ACTIVE_INSTANCE_ID=NULL  where IPADDRESS <>'"+ip+"' and NODE_ID ="+nodeId;
			SQLQueryAPI.executeUpdate(insQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "IP Change sucessfully:";
		}else
		{
			res="Failluare to modify IP : controller ip already exist :";
		}
		return res;
	}
	
	/*
	 * Resets the controller status and clears the last failure time of its active instance
	 */
	private String editControllerStatus(String nodeIP,int nodeId) throws Exception
	{
		String res="";
		// escape quote and backslash characters before building the queries
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"'";
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if(selVIP != null)
		{
			String insQry = "UPDATE ColDBNode cd inner join ColDBInstance ci on ci.INSTANCE_ID=cd.ACTIVE_INSTANCE_ID set cd.STATUS = 0,ci.LAST_FAILURE_TIME=NULL where cd.IPADDRESS='"+ip+"' and cd.NODE_ID ="+nodeId;
			SQLQueryAPI.executeUpdate(insQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "Controller status changed sucessfully:";
		}else
		{
			res="Failluare to Edit Status : NodeIP NOT Found :";
		}
		return res;
	}
	/*
	 * Remove SyncLock from Controller  
	 */
	private String removeSyncLock(String nodeIP,int nodeId) throws Exception
	{
		String res="";
		// escape quote and backslash characters before building the query
		String ip = nodeIP == null ? null : nodeIP.replace("\\", "\\\\").replace("'", "''");
		String selQry = "select IPADDRESS  from ColDBNode where IPADDRESS='"+ip+"' and NODE_ID ="+nodeId;
		Object selVIP = SQLQueryAPI.getFirstValue(selQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
		if(selVIP != null)
		{
			String delQry = "delete from SyncLock where NODE_ID ="+ nodeId;
			SQLQueryAPI.executeUpdate(delQry, new RptSQLAdapter(COLDBNAMESPACEZSOID));
			res = "SyncLock Remove sucessfully:";
		}else
		{
			res="Failluare to Remove SyncLock : NodeID NOT Found :";
		}
		return res;
	}
	/*
	 * Invoke Object Sync for ZUID s DBIDs
	 */
	public static String invokeZUIDSync(long zuId, int insId) throws Exception {
		String result = "";
		
		List dbList = getDBListFromZUID(zuId);
		for (int i = 0; i < dbList.size(); i++) {
			result += invokeDBIDSync(((Long) dbList.get(i)).longValue(), insId) + ",";
		}
		if (result.isEmpty()) {
			return result;
		}
		return result.substring(0, result.length() - 1);
	}
	
	/*
	 * Invoke Object Sync for DBID
	 */
	public static String invokeDBIDSync(long dbId, int node_id) throws Exception {
		long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, null);
		String vwIP = ColDBAdminUtil.getColDBIPfromNodeId(node_id);
		return ColDBSyncStatusFetcher.getDBSyncStatus(new Long(dbId), zuId, vwIP, ColDBSyncStatusFetcher.DUMMY_VWREQID_ADMIN);
	}
	
	/*
	 * Get the ids of the active databases owned by the ZUID
	 */
	public static List getDBListFromZUID(long zuId) throws Exception {
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));
		String selQry = "select ID from ZDBDatabase where OWNER_ZUID ="+ zuId +" and STATUS=1";
		return SQLQueryAPI.getAsList(selQry, 1, new RptSQLAdapter(zsoId + ""));
	}
	
	/*
	 * Check all dbid's are optimally build with ANSI standards 
	 */
	private String checkANSIStandardForUser(long zuId, int controllerId, String actionStr) throws Exception {
		StringBuilder res = new StringBuilder();
		List dbList = getDBListFromZUID(zuId);
		for (int i = 0; i < dbList.size(); i++) {
			res.append(checkANSIStandardForDB(((Long) dbList.get(i)).longValue(), controllerId, actionStr));
		}
		return res.toString();
	}

	/*
	 * Check dbid is optimally build with ANSI standards 
	 */
	public static String checkANSIStandardForDB(long dbId, int controllerId, String actionStr) throws Exception {
		return  checkANSIStandardForDB(dbId,controllerId,actionStr,true);
	}

	/*
	 * Check dbid is optimally build with ANSI standards 
	 */
	public static String checkANSIStandardForDB(long dbId, int controllerId, String actionStr,boolean returnCompleteAnalysis) throws Exception {
		long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, null);
		return ColDBAdminUtil.checkDBANSIStandard(dbId, zuId, controllerId, actionStr,returnCompleteAnalysis);
	}
	
	/*
	 * Invoke ColDB Disk Usage
	 */
	public static String getDiskUsage(int node_id) throws Exception {
		String vwIP = ColDBAdminUtil.getColDBIPfromNodeId(node_id);
		return ColDBSyncStatusFetcher.getColDBFileName(vwIP, "","DISKUSAGE","","");
	}

	/*
	 * Imports the SalesDB template
	 */
	public static void createSalesDBForColDB(ZDBRequest req) throws Exception {
		String ddXml = AppResources.getProperty("server.dir") + "/conf/ZohoUserDB/SalesDB.xml";
		ZDBImportAPI.importTemplateDDXML(req, ddXml);
	}
	
	public static void addIPRange(ZDBRequest req) throws Exception{
		String dbId = req.getRequiredParam("DBID");
		String[] addIps = req.getParameterValues("ADDIPADRESSES");
		int renageValsLen = addIps.length;
		for(int i=0;i<renageValsLen;i++){
			String fromToIp = addIps[i];
			for(int j=i+1;j<renageValsLen;j++){
				if(addIps[j].equals(fromToIp)){
					throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_DUPLICATE_RANGE);
				}
			}
		}
		Object[][] ipDet = new Object[addIps.length][3];
		for(int i  = 0 ; i < addIps.length ; i++){
			String[] range = addIps[i].split("-");
			boolean isIPAddressesValid = IPUtil.isIPAddressesValid(range);
			if(!isIPAddressesValid){
				throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_INVALID);
			}
			boolean isIPAddressRangeCorrect = IPUtil.isIPRangeValid(range[0], range[1]);
			if(!isIPAddressRangeCorrect){
				throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_RANGE_INVALID);
			}
			ipDet[i] = new Object[]{dbId,IPUtil.IP_LONG(range[0]), IPUtil.IP_LONG(range[1])};
		}
		try{
			SQLQueryAPI.executeUpdate("ZDBInsertIPDetails", new Object[][]{{"IPDETAILS",ipDet}}, null);
		}catch(ZDBSQLException e){
			logger.log(Level.SEVERE,"Exception while adding ip address"+ dbId + e.getCause(),e);
			throw new ZDBException(CustomDomainErrorCodes.DM_IPADDRESS_DUPLICATE_RANGE); 
		}
	}
}
