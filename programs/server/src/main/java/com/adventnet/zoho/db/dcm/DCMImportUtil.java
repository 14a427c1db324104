/*
 * Storage and notification helpers for the import side of DC movement. scheduleDCMImportProcess
 * creates a ZDBDCMImportUserInfo record holding the caller's URLs and registers a one-time
 * DCMImportSchTask that carries the record's id. The other methods read and advance that record
 * and its per-database rows, read a stored file from DFS, save an old-to-new id map, call a notify
 * URL and clear a user's entries. Every statement goes through SQLQueryAPI by named query, and
 * every one except the lookup in resetImportDbEntries passes
 * TransactionOption.NEW_TXN_SUSPEND_IFEXISTING.
 */
package com.adventnet.zoho.db.dcm;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.zoho.reports.connector.ZRConnectionUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;

public class DCMImportUtil implements DCMConstants, DCMErrorCodes{

	private static final Logger LOGGER = Logger.getLogger(DCMImportUtil.class.getName());
	
	/**
	 * The three URL parameters are stored as one JSON string in the record's URL column, with
	 * OLDZUID 0. The record is inserted first, outside the transaction below, so its generated id
	 * can go into the task inputs; nothing here removes it if scheduling then fails.
	 */
	public static void scheduleDCMImportProcess(ZDBRequestHttpImpl req, long zuId) throws Exception {
		HashMap<String, String[]> importAddtnlParamsMap = new HashMap<String,String[]>();
		JSONObject url = new JSONObject();
		long importUserInfo=0L;
		url.put("downloadurl", req.getParameter("downloadurl"));
		url.put("iamfileurl", req.getParameter("iamfileurl"));
		url.put("notifyurl", req.getParameter("notifyurl"));
		// Each extra task input is a pair of value and type name; the task reads the values back
		// as strings.
		importAddtnlParamsMap.put("ZUID",new String[]{String.valueOf(String.valueOf(zuId)),"java.lang.String"});
		importUserInfo = insertIntoDCMImportUserInfo(zuId,url.toString(),0L);
		importAddtnlParamsMap.put("DCMIMPORTUSERINFOID",new String[]{String.valueOf(String.valueOf(importUserInfo)),"java.lang.String"});
		// A missing skipdeletion parameter counts as false.
		Boolean skipDeletion = req.getOptionalBooleanParam("skipdeletion") != null ? req.getOptionalBooleanParam("skipdeletion") : false;
		// SKIPDELETION is only added when true; DCMImportSchTask treats an absent key as false.
		if(skipDeletion) {
		    importAddtnlParamsMap.put("SKIPDELETION",new String[] {"true","java.lang.String"});
		}
		try {
			ZDBPackageAccessUtil.invokeInTransaction(callback -> {
				String min = ZDBGlobalSettings.get("conn.dcmimport.schedule", "2");
				// The setting is in minutes, default 2, and is turned into milliseconds: 2 * 60 *
				// 1000 = 120000 ms before the one-time run.
				long mins = Integer.parseInt(min)*60*1000;
				String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(mins);
				// The task is registered under the requesting user's org id, using the import task
				// descriptor.
				ZDBSchedulerUtil.updateScheduleWithAddtnlParams(String.valueOf(ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID())), "java.lang.String", schedulerName,
		                ZDB_DCIMPORT_SCH_DETAILS, true, null, importAddtnlParamsMap,false,null,ZRNewSchedulerConstants.ZR_TASK_DEFAULT_THREADPOOL_NAME);
				return true;
			}, null);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "DCMIGRATION_IMPORT: Import Scheduler adding failed");
			throw e;
		}
		
		LOGGER.log(Level.INFO, "DCMIGRATION_IMPORT: Import Scheduler added");
	}
	
	/**
	 * Takes the first column of each row as a Long; a null or empty result gives an empty list.
	 */
	public static List<Long> getImportedDbIds(Long importUserInfoId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("getDCMImportedDbIdList", new Object[][]{{"DCMIMPORTUSERINFOID",importUserInfoId}});
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql,
				new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		List<Long> importedDbs = new ArrayList<>();
		if(result == null || result.size() == 0) {
			return importedDbs;
		}
		for(int i = 0; i < result.size(); i++) {
			importedDbs.add((Long) result.get(i)[0]);
		}
		return importedDbs;
	}
	
	/**
	 * The status sent is re-read from the user record, so the caller must store DCMIMPORTFAILED or
	 * DCMIMPORTSUCCESS before calling. Only DCMIMPORTSUCCESS yields "success", and errorResp,
	 * which DCMImportSchTask passes as the earlier stage, is sent only with "failure".
	 */
	static void initiateNotifyURL(String notifyURL, String errorResp, Long importUserInfoId, String zsoId) throws Exception {
		String status = getImportStatusOfUser(importUserInfoId) == DCMIMPORTSUCCESS ? "success" : "failure";
		LOGGER.log(Level.INFO, "DCMOVEMENTIMPORT :: NOTIFYURL" + notifyURL);
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(notifyURL);
		targetURL.addParam("status", status, false);
		targetURL.addParam("iscsignature", SecurityUtil.sign(), true);
		if(status.equals("failure")) {
			targetURL.addParam("errorresponse", errorResp, false);
		}
        // The whole URL, including the signature parameter, is query-encoded before the GET.
        HttpGet httpMethod = new HttpGet(URIUtil.encodeQuery(targetURL.getFullUrl()));
        httpMethod.setConfig(DCMExportUtil.gethttpClientRequestConfig());
		// Try-with-resources closes both client and response; a non-200 reply is only logged,
		// while an exception from execute propagates to the caller.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpMethod)) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String resp = null;
            if (statusCode != 200) {
                // The body is read only for non-200 replies; on 200 the log shows a null response.
                resp = IOUtils.toString(httpResponse.getEntity().getContent());
                LOGGER.log(Level.INFO, "DCMOVEMENTIMPORT :: Failure in Notification = {0}, \nResponse={1}, \nstatuscode= {2}", new Object[]{targetURL.getURLForLogging(), resp, statusCode});
            }
            else {
                LOGGER.log(Level.INFO, "DCMOVEMENTIMPORT :: Notified .. {0}, \nResponse={1}, \nstatuscode= {2}", new Object[]{targetURL.getURLForLogging(), resp, statusCode});
            }
        }
	}
	
	/**
	 * Persists the list left in the request's DCMIDMAP attribute; null or empty means nothing is
	 * written.
	 */
	public static void storeDCMOldVsNewIdMap(ZDBRequest req) throws Exception {
		List<Object[]> list = (List<Object[]>) req.getAttribute("DCMIDMAP");
		if(list == null || list.isEmpty()) {
			return;
		}
		SQLQueryAPI.executeUpdate("InsertDCMIDMap", new Object[][] {
			{"DCM_ID_MAP", list}
		}, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}
	
	public static byte[] getByteFromDFS(Long importUserInfoId, Long zuId, String zsoId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetDCMImportUserInfo", new Object[][]{{"DCMIMPORTUSERINFOID",importUserInfoId}});
        ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        // Column 2 of GetDCMImportUserInfo is the DFS id, column 0 the URL JSON and column 1 the
        // status; a missing record makes get(0) throw.
        Long dfsId = (Long) result.get(0)[2];                    
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataObject data = DFSUtil.fetchDFSDOByUserId(dfsId, zuId, zsoId);
		Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
		// The whole DFS file is buffered in memory and returned as one array.
		DFSUtil.readFromDFS(os, dfsRow);
		return os.toByteArray();
	}
	
	public static long insertIntoDCMImportUserInfo(long zuId,String url, long oldZuId) throws Exception {
		// The id comes from the sequence generator before the insert so it can be returned; the
		// row starts in DCM_IMPORT_SCHEDULED_FORUSER.
		long importUserId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBDCMImportUserInfo.DCMIMPORTUSERINFOID");
		String sql = SQLQueryAPI.getSQLString("InsIntoDCMImportUserInfo", new Object[][] {
			{"DCMIMPORTUSERINFOID", importUserId},
            {"ZUID", zuId},
            {"STATUS", DCM_IMPORT_SCHEDULED_FORUSER},
            {"IMPORTREQUESTEDTIME", System.currentTimeMillis()},
            {"URL",url},
            {"OLDZUID", oldZuId},
		});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return importUserId;
	}
	
	public static String getUrl(Long importUserInfoId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetDCMImportUserInfo", new Object[][]{{"DCMIMPORTUSERINFOID",importUserInfoId}});
        ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        return (String) result.get(0)[0];                    
	}
	
	static int getImportStatusOfUser(Long importUserInfoId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("GetDCMImportUserInfo", new Object[][]{{"DCMIMPORTUSERINFOID",importUserInfoId}});
        ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        // The column must come back as an Integer for this cast; a missing record throws.
        return (int) result.get(0)[1];                    
	}
	
	public static void updateDfsIdAndStatusIntoImportUserInfo(Long importUserInfoId,Long pkId,int status) throws Exception {
		String sql = SQLQueryAPI.getSQLString("updateDFSIDAndStatusIntoDCMImportUserInfo", new Object[][] {
				{"DCMIMPORTUSERINFOID", importUserInfoId},
				{"DFSID", pkId},
				{"STATUS", status}
		});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}
	
	/**
	 * Looks up by user record and database name; returns null rather than throwing when no row
	 * matches.
	 */
	public static Long getImportStatusOfDB(Long importUserInfoId,String dbName) throws Exception{		
		String sql = SQLQueryAPI.getSQLString("GetDCMImportDBStatus", new Object[][]{{"DCMIMPORTUSERINFOID",importUserInfoId},
			{"DBNAME", dbName}
		});
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return result != null && result.size() != 0 ? (Long) result.get(0)[0] : null;                    
	}
	
	public static void updateDCMImportUserStatus(Long importUserInfoId, int status) throws Exception {
		String sql = SQLQueryAPI.getSQLString("UpdateDCMImportUserStatus", new Object[][] {
			{"DCMIMPORTUSERINFOID", importUserInfoId},
			{"STATUS", status}
		});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}
	
	public static List<Object[]> getDfsIds(Long importUserInfoId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("GetDfsIdForDCMImport", new Object[][] {{"DCMIMPORTUSERINFOID", importUserInfoId}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}
	
	/**
	 * Unlike the overload above, this keys on the per-database import id and throws when no row
	 * matches.
	 */
	public static int getImportStatusOfDB(Long importId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("GetDCMImportStatusOfDB", new Object[][]{{"DCMIMPORTID",importId}});
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return (int) result.get(0)[0];                    
	}

	public static void updateDCMImportDBStatus(Long importId, int status) throws Exception {
		String sql = SQLQueryAPI.getSQLString("UpdateDCMImportDBStatus", new Object[][] {
			{"DCMIMPORTID", importId},
			{"STATUS", status}
		});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}
	
	/**
	 * Same as the two-argument form but also records the database id.
	 */
	public static void updateDCMImportDBStatus(Long importId, int status, Long dbId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("UpdateDCMImportDBIdAndStatus", new Object[][] {
				{"DCMIMPORTID", importId},
				{"STATUS", status},
				{"DBID", dbId}
		});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}
	
	/**
	 * Clears a user's import state in their org: each DFS entry found for the ZUID is deleted,
	 * then the rows matched by DeleteImportUserInfo.
	 */
	public static void resetImportDbEntries(long zuId)throws Exception{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String query = SQLQueryAPI.getSQLString("GetDfsIdForDCMImportCleaup", new Object[][] {{"ZUID", zuId}});
		ArrayList<Object[]> dfsIds = SQLQueryAPI.getAsListOfArray(query, new RptSQLAdapter(zsoId.toString()));
		// The user info delete sits inside this check, so it only runs when at least one DFS entry
		// exists.
		if(dfsIds.size() > 0) {
			for (int i = 0, len = dfsIds.size(); i < len; ++i) {
				try {
					Object[] curDfsEntry = dfsIds.get(i);
					Long dfsId = (Long) curDfsEntry[0];
					DFSUtil.deleteForUsersInNamespace(dfsId, new RptSQLAdapter(zsoId.toString()));
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE, "Error while cleaning up DFS Entry: " + dfsIds.get(i) + " with exception " + e.getLocalizedMessage());
					// The first failure is logged and rethrown, leaving later DFS entries and the
					// user info rows in place.
					throw e;
				}
			}
			String sql = SQLQueryAPI.getSQLString("DeleteImportUserInfo", new Object[][]{{"ZUID", zuId}});
	        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		}
	}
}
