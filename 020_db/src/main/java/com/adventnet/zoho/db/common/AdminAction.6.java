package com.adventnet.zoho.db.common;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBFrequencyAPI;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ZDBImportMailAttachmentConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPublicPermissionsController;
import com.adventnet.zoho.db.security.ZDBRevokeShareToSupportTask;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBSyncStatusFetcher;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminAction extends TxnAction implements ZDBSecurityConstants, ZDBMetaDataErrorCodes, SQLQueryColConstants, ZDBPricingConstants, ZRGeocodingConstants, ZRGeoRedisConstants {

	public static Logger logger = Logger.getLogger(AdminAction.class.getName());

	public static void updateIPConfig(ZDBRequest req, long dbId) throws Exception {
		String isPubRest = req.getParameter("PUBLIC_VIEW_RESTRICT");
		if(isPubRest != null && !isPubRest.equals("")){
			// Boolean.valueOf treats anything other than "true" (in any case) as false. A missing
			// or empty parameter leaves the stored setting unchanged.
			boolean publicRest = Boolean.valueOf(isPubRest);
			SQLQueryAPI.executeUpdate("ZDBInsertIPConfigDet",new Object[][]{{"DBID",dbId},{"PUBLIC_VIEW_RESTRICT",publicRest}},null, true);
		}
	}

	public static void delIPRange(ZDBRequest req) throws Exception {
		String dbId = req.getRequiredParam("DBID");
		String[] delIps = req.getParameterValues("DELIPADRESSES");
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<delIps.length;i++){
			String[] range = delIps[i].split("-");
			// Each entry must look like "start-end", and both ends are converted with
			// IPUtil.IP_LONG. Two entries give "( DBID=.. AND START_IP=.. AND END_IP=.. ) OR ( ...
			// )".
			sb.append(" ( DBID=").append(Long.parseLong(dbId)).append(" AND ").append("START_IP=").append(IPUtil.IP_LONG(range[0])).append(" AND ").append("END_IP=").append(IPUtil.IP_LONG(range[1])).append(" ) ");
			if(i < delIps.length-1){
				sb.append(" OR ");
			}
		}
		SQLQueryAPI.executeUpdate("ZDBDeleteIPDetails",new Object[][] {{"DELIPDETAILS",sb.toString()}},null);
	}

	private String invokeCDCTableCleanup(long dbId,long zuId,int node_id) throws Exception{
		// A nonzero dbId replaces the passed zuId with the DB owner's. The caller's zuId is used
		// only when dbId is 0.
		if (dbId!=0){
			zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, null);
		}
		String vwIP = ColDBAdminUtil.getColDBIPfromNodeId(node_id);
		return ColDBSyncStatusFetcher.cleanupCDCTables(dbId, zuId, vwIP);
	}

	private String addNewControllerOrGridOrNodeMapping(Object[][] data,String[] queryNames,String errorMsg) throws Exception {
		String res="";
		String selQry = SQLQueryAPI.getSQLString(queryNames[0],data);
		Object selController = SQLQueryAPI.getFirstValue(selQry,new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
		// Inserts only when the select query (queryNames[0]) returns no row. Otherwise the insert
		// (queryNames[1]) is skipped and errorMsg is returned.
		if(selController==null){
			String insQry = SQLQueryAPI.getSQLString(queryNames[1],data);
			SQLQueryAPI.executeUpdate(insQry,new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
			res="Added Successfully :";
		}else{
			res = errorMsg;
		}
		return res;
	}
	
	public static void makeAsPublicDB(long dbID,long zuid,ZDBRequest req)
	{
		try{
		String sql1 = SQLQueryAPI.getSQLString("GetZDBObjIds",new Object[][]{{"DBID",dbID},{"ZUIDS",zuid}});
		ArrayList<Long> objIdsList = SQLQueryAPI.getAsList(sql1,1,null);
		
		String objIdsString = objIdsList.toString();
		// ArrayList.toString gives "[11, 12, 13]"; dropping the first and last characters leaves
		// "11, 12, 13" to split on commas.
		objIdsString=objIdsString.substring(1, objIdsString.length()-1);
		long objIds[] = ZDBParseUtil.splitAsLong(objIdsString, ",", "OBJIDS");
		int permsArr[] = ZDBPermissionConstants.READONLY_PERMS;
		String filterCriteria=null;
		boolean inheritParentFilterCriteria=false;
		boolean isListed = false;
		// The locals above are never reassigned, so the anonymous callback can capture them.
		// makeViewsPublic runs inside the transaction this wraps.
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
            	ZDBPublicPermissionsController.makeViewsPublic(objIds,dbID,permsArr,filterCriteria,inheritParentFilterCriteria,isListed, req);
                return true;
            }
		}, null);
		logger.log(Level.INFO,"Successfully made as public views :dbId"+dbID);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void updateGeoDumpStatus(final String propKey, final String propVal,final HttpServletResponse response) throws Exception {
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String sql = addProp(propKey, propVal);
                if (sql != null) {
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
                }
                return true;
            }
		}, new Object[]{});
	}
	
	private String addProp(String key,String value) throws Exception {
        String sql = null;
        String keyValue = ZDBGlobalSettings.get(key);
        if (keyValue == null) {
            logger.log(Level.INFO, "New Key!!");
        }
        else {
            logger.log(Level.INFO, "Before Adding Prop: \nKey: " + key + "\n Value: " + keyValue);
        }
        // Only builds the SQL; nothing is written here. The caller runs it inside its transaction,
        // so the "After Adding Prop" log comes before the update.
        sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery", new String[][] { { "PROPKEY", key }, { "TABLE", "ZDBSysProp" }, { "PROPVALUE", value }, { "KEY", "PROPKEY" }, { "VALUE", "PROPVALUE" } }, true);
        logger.log(Level.INFO, "After Adding Prop: \nKey: " + key + "\n Value: " + value);
        return sql;
	}

	private boolean checkIfValidUser(Long zuId) throws Exception {
		// Negative ids are rejected before any user lookup.
		if(zuId<0){
			return false;
		}
		User user = IAMProxy.getInstance().getUserAPI().getUser(zuId);
		if(user == null ){
			return false;
		}
		if(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).longValue() == -9753L ){
			return false;
		}
		return true;
	}

	public static void addUserResourceInfo(ZDBRequest req) throws Exception{
		// The setting must hold a JSON array of arrays: [email, domain name, portal id, table
		// name].
		JSONArray usersInfo = new JSONArray(ZDBGlobalSettings.get("resource.info.userslist"));
		for(int i=0;i<usersInfo.length();i++){
			JSONArray userDet = usersInfo.getJSONArray(i);
			addResourceInfo(userDet,req);
			// Five-second pause after each user, so a list of 12 users takes at least 60 seconds.
			Thread.sleep(5000);
		}
	}

	private static void addResourceInfo(JSONArray userDet,ZDBRequest req)throws Exception{
		String email = userDet.getString(0);
		String dmName = userDet.getString(1);
		String portId = userDet.getString(2);
		String tabName = userDet.getString(3);
		try{
			Long zuId = ZDBZIDUtil.getZUIDFromEmailId(email);
			ZRResource.updateUserResourcesInfo(zuId);
			Object[] resourceInfo = ZRResource.getUserResourcesInfo(zuId);

			// Positions in the resource array: 0 rows (Long), 1 query tables, 2 users, 3
			// databases, 5 mail schedules, 6 reports. Index 4 is not read. The casts require
			// exactly these types.
			String usersCount = Integer.toString((Integer)resourceInfo[2]);
			String databasesCount = Integer.toString((Integer)resourceInfo[3]);
			String rowsCount = Long.toString((Long)resourceInfo[0]);
			String querytablesCount = Integer.toString((Integer)resourceInfo[1]);
			String reportsCount = Integer.toString((Integer)resourceInfo[6]);
			String mailschedulesCount = Integer.toString((Integer)resourceInfo[5]);
			String apiUnitsCount = Float.toString(ZDBFrequencyAPI.getAPIUnitsSpent(zuId,req));

			// Only the email and domain name are URL-encoded. The other values are numbers or the
			// portal id, appended as they are.
			String columns = "Email="+URLEncoder.encode(email,"UTF-8")+"&DomainName="+URLEncoder.encode(dmName,"UTF-8")+"&PortalID="+portId+"&Users="+usersCount+"&Databases="+databasesCount+"&Rows="+rowsCount+"&QueryTables="+querytablesCount+"&Reports="+reportsCount+"&Mailschedules="+mailschedulesCount+"&ApiUnits="+apiUnitsCount;
			String url = ZDBGlobalSettings.get("user.resource.dburl")+"/"+tabName+"?"+ZDBGlobalSettings.get("user.resource.params");
			url =url+"&authtoken="+ZDBGlobalSettings.get("user.resource.authtoken");

			connectReports(url,columns,email,req);

		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in AdminAction.addResourceInfo while getting resource info : ", ex);
			String sub = "Exception in AdminAction.addResourceInfo";
			String msg = "Exception in AdminAction.addResourceInfo while getting user resource info : "+email+ex.getMessage();
			ZDBMailUtil.sendToSupport(sub, msg, req);
		}
	}

	private static void connectReports(String connectURL,String data,String email,ZDBRequest req) throws Exception{
		OutputStreamWriter osw = null;
		BufferedReader br = null;
		StringBuilder response = new StringBuilder();
		try
		{
			URL url = new URL(connectURL);
			HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
			// The length is counted in UTF-8 bytes and handed to initConnection through extProp.
			byte bytes[] = data.getBytes("UTF-8");
			Properties extProp = new Properties();
			extProp.setProperty("ContentLength",""+bytes.length);
			 
			ZDBPaymentUtil.initConnection(urlCon,extProp);	
			osw = new OutputStreamWriter(urlCon.getOutputStream());
			osw.write(data);
			osw.flush();
			br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				response.append(line);
			}
			// HttpURLConnection.getInputStream throws on error statuses, so those reach the catch
			// block. This branch sees other non-200 codes.
			if(urlCon.getResponseCode()!=200){
				String sub = "Error in AdminAction.connectReports";
				String msg = "Error in AdminAction.connectReports while adding user resource info in reports: "+email+response.toString();
				ZDBMailUtil.sendToSupport(sub, msg, req);
			}
			else {
				logger.log(Level.INFO, "Response for add user resource info : "+email+" :: "+response.toString());
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in AdminAction.connectReports while adding user resource info : "+email+" :: "+ex);
			String sub = "Exception in AdminAction.connectReports";
			String msg = "Exception in AdminAction.connectReports while adding user resource info in reports: "+email+ex.getMessage();
			ZDBMailUtil.sendToSupport(sub, msg, req);
		}
		finally{
			if (osw != null)
				osw.close();
			if (br != null)
				br.close();
		}
	}

	/**
	 * Builds one array per DB: [dbId, column 1 of the DB row, owner zuid, owner email, revoke
	 * schedule info]. The type decides how key is read: 1 is a ZUID, 2 is an email, 4 is a view
	 * id, and anything else is a DB id.
	 */
	public static JSONArray showSupportDatabases(String key,int type,ZDBRequest req) {
		JSONArray dbsList = new JSONArray();
		try {
			if(type==1||type==2)
			{
				Long zuid = type==2? ZDBZIDUtil.getZUIDFromEmailId(key).longValue():Long.parseLong(key);
				Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
				String email = type==1?ZDBZIDUtil.getEmailIdFromZUID(zuid):key;

				if(zsoid.longValue() != -9753L)
				{
					String sql = SQLQueryAPI.getSQLString("ZDBGetSupportDBS",new String[][]{{"OWNER_ZUID",zuid+""}});
					ArrayList <Object[]> data = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoid+""));
					String schsql = SQLQueryAPI.getSQLString("ZDBGetDBRevokeSchDetailsForUser",new String[][]{{"OWNERZUID",zuid+""},{"TASK_NAME",ZDBRevokeShareToSupportTask.REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS[0]}});
					ArrayList <Object[]> schdetails= SQLQueryAPI.getAsListOfArray(schsql,new RptSQLAdapter(zsoid+""));
					HashMap<Object,Object> dbVsSchInfo = new HashMap<>();
					
					// Maps DBID (parsed from the JSON in column 0) to column 1 of the schedule
					// row. A DB with no schedule gets null as its fifth element.
					for(int k=0,l=schdetails.size();k<l;k++) {
						JSONObject schDb = new JSONObject((String)schdetails.get(k)[0]);
						dbVsSchInfo.put(schDb.get("DBID"),schdetails.get(k)[1]);
					}

					for(int j=0,i=data.size();j<i;j++)
					{
						JSONArray dbDetails = new JSONArray();
						dbDetails.put(data.get(j)[0].toString());
						dbDetails.put(data.get(j)[1]);
						dbDetails.put(zuid);
						dbDetails.put(email);
						dbDetails.put(dbVsSchInfo.get(data.get(j)[0]));
						dbsList.put(dbDetails);
					}
				}
			}
			else {
				Long dbId=null;
				if(type==4)
				{
					ViewConfig vc = ZDBCacheAPI.getConfig(Long.parseLong(key),req);
					// Position 6 of the view details holds the DB id of the view.
					dbId= (Long) vc.viewDet[6];
				}
				else dbId=Long.parseLong(key);
				Long zuid  = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
				Long zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
				String email = ZDBZIDUtil.getEmailIdFromZUID(zuid);
				
					String sql = SQLQueryAPI.getSQLString("ZDBGetSupportDBDetails",new String[][]{{"ID",dbId+""}});
					ArrayList <Object[]> data = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoid.toString()));
					String schsql = SQLQueryAPI.getSQLString("ZDBGetDBRevokeSchDetails",new String[][]{{"OWNERZUID",zuid+""},{"TASK_NAME",ZDBRevokeShareToSupportTask.REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS[0]},{"VARNAME",ZDBRevokeShareToSupportTask.REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS[2]},{"DBID",dbId+""}});
					ArrayList <Object[]> schdetails= SQLQueryAPI.getAsListOfArray(schsql,new RptSQLAdapter(zsoid+""));
					for(int j=0,i=data.size();j<i;j++)
					{
						JSONArray dbDetails = new JSONArray();
						dbDetails.put(data.get(j)[0].toString());
						dbDetails.put(data.get(j)[1]);
						dbDetails.put(zuid);
						dbDetails.put(email);
						// Every row takes its schedule info from the first schedule row.
						dbDetails.put(schdetails.get(0)[1]);
						dbsList.put(dbDetails);
					}
				
			}
		}
		catch(Exception exe) {
			logger.log(Level.INFO,"Error in getting shared dbs to support",exe);
		}
		return dbsList;
	}
	
	public static void addReceiveMailAttchmentScheduler() throws Exception{
		// The current thread-local is kept so it can be restored after the schedule is created
		// under the common-space user.
		Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
		APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(ZDBImportMailAttachmentConstants.IFMA_COMMON_SPACE_USER);
		DefaultTaskInputParams dtIp = null;
		String repetitionInfo = "15_Minutes";
		MandatoryJobProps mjp  = ZDBSchedulerUtil.getMandatoryJobProps(ZDBImportMailAttachmentConstants.IFMA_MAIN_SCH_DETAILS, dtIp, repetitionInfo, true);
		OptJobProps ojp = APIFactoryProvider.getOptJobProps();
		ojp.setTxnTimeOut(-1);
		// Any existing schedule is replaced, so repeated calls leave a single schedule that
		// repeats every 15 minutes.
		ZDBSchedulerUtil.deleteIfExistAndCreateNewSchedule(mjp, ojp);
		APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
	}

	public static JSONObject convertTablePropsArrayToJSON(Object[] tableProps) throws Exception {
		JSONObject tablePropMap = new JSONObject();
		// Keys are matched by position, so tableProps may hold at most six entries. Null values
		// become "".
		String keys[] = {"Table Id","Object Id","Table Name","Synonyms","Table Priority","Isneededforzia"};
		for(int i=0;i<tableProps.length;i++){
			if(null!=tableProps[i]) {
				tablePropMap.put(keys[i], tableProps[i].toString());
			} else {
				tablePropMap.put(keys[i],"");
			}
		}
		return tablePropMap;
	}
	
	public static JSONObject convertColPropsArrayToJSON(Object[] colProps) throws Exception {
		JSONObject colPropMap = new JSONObject();
		String keys[] = {"Object Id","Column Id","Display Name","Datatype","Synonyms","Default Function","Column Priority"};
		// Starts at index 1, so "Object Id" never appears in the output. colProps may hold at most
		// seven entries.
		for(int i=1;i<colProps.length;i++){
			if(null!=colProps[i]) {
				colPropMap.put(keys[i], colProps[i].toString());
			} else {
				colPropMap.put(keys[i],"");
			}
		}
		return colPropMap;
	}
	
	/**
	 * Returns res unchanged when values is null, and "Success" when every formula validates.
	 * Otherwise it returns HTML with one table per failing row. Each row must hold a Long id, then
	 * column name, table name and formula as Strings, with no nulls.
	 */
	public static String validateFormulasInSwisSQLParser(ArrayList<Object []> values, String res) throws Exception {
		ArrayList<Object []> resObject = new ArrayList<>();
		int index = 0;
		long formulaId = 0L;
		if(values != null) {
			res = "Success" ;
			for(; index < values.size(); index++) {
				Object[] tblColValues = values.get(index);
				formulaId = (Long)tblColValues[0];
				String columnName = (String)tblColValues[1];
				String tableName = (String)tblColValues[2];
				String dispFormula = (String)tblColValues[3];
				try {
					ZDBCustomFormula.validateAndGetSQSObjForFormulas(dispFormula);
				} catch (Exception e) {
					resObject.add(tblColValues);
				}
			}
		}
		
		if(resObject.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<resObject.size();i++) {
				Object[] details = resObject.get(i);
				sb.append("<table>");
				sb.append("<tr>");
				for(int j=0;j<details.length;j++) {
					sb.append("<td>").append(details[j].toString()).append("</td>");
				}
				sb.append("</tr>");
				sb.append("</table>");
			}
			res = sb.toString();
		}
		return res;
	}
}
