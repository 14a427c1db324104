/*
 * Runs a per-user export of every active database owned by a service org's super admin, then
 * reports the result to a callback URL and serves the file for download. scheduleDCMExportProcess
 * records one user row at status 0 and one row per database at status 1, then schedules a one-time
 * job. exportForDCMovement runs the stages in order from whatever stage is stored. It backs up
 * each database into its own DFS file, then packs those files with a JSON entry of user, plan and
 * add-on rows (plus share rows when enabled) into one DFS zip. Progress lives in table rows, so a
 * rerun skips finished work.
 */
package com.adventnet.zoho.db.dcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.reports.connector.ZRConnectionUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;

public class DCMExportUtil implements ZDBSecurityErrorCodes, DCMConstants, DCMErrorCodes {

	private static final Logger LOGGER = Logger.getLogger(DCMExportUtil.class.getName());

	/**
	 * Connect and connection-pool waits are 60000 ms each and the socket read timeout is 300000
	 * ms. Only the callback request in initiateCallbackUrl uses this.
	 */
	static RequestConfig gethttpClientRequestConfig() {
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		requestConfig.setConnectTimeout(60 * 1000);
		requestConfig.setConnectionRequestTimeout(60 * 1000);
		requestConfig.setSocketTimeout(5 * 60 * 1000);
		return requestConfig.build();
	}

	/**
	 * Only the super admin of the given org may start an export, and only once: any row from
	 * DCMCheckIfSecondTime rejects the call. The two inserts run in their own new transactions.
	 * They are committed before the scheduling transaction starts, so a scheduling failure leaves
	 * them in place.
	 */
	public static void scheduleDCMExportProcess(ZDBRequestHttpImpl req, Long zuId) throws Exception {
		// Parameters
		String callBackUrl = req.getRequiredParam("callbackurl");
		HashMap<String, String[]> addtnlParamsMap = new HashMap<String, String[]>();
		try {
			// The parameter is parsed as a single Long, so a list of several org ids fails here.
			Long zsoId = req.getRequiredLongParam("zsoidlist");
			// Check if the User Has the right
			if (zuId.equals(ZDBServiceOrgAPI.getSuperAdmin(zsoId))) {
				// Check if its a second time
				if (isSecondTime(zuId)) {
					throw new ZDBException(CALL_NOT_ALLOWED);
				}
				// Insert in User Table
				Long exportUserId = insertIntoDCMExportUserInfo(zuId, callBackUrl);
				insertExportDBDetsIntoDCMExport(zuId, exportUserId, zsoId);

				// AdditionalParams
				addtnlParamsMap.put("DCMEXPORTUSERINFOID", new String[] { String.valueOf(exportUserId), "java.lang.String" });
				addtnlParamsMap.put("ZUID", new String[] { String.valueOf(zuId), "java.lang.String" });
				ZDBPackageAccessUtil.invokeInTransaction((callback) -> {
					// calculate name
					String min = ZDBGlobalSettings.get("conn.dcmexport.schedule", "2");
					// The setting is read in minutes and converted to milliseconds in int
					// arithmetic. The default "2" gives 2*60*1000 = 120000 ms. A non-numeric value
					// throws NumberFormatException.
					long mins = Integer.parseInt(min) * 60 * 1000;
					String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(mins);
					// The schedule is keyed by the org id string and the one-time scheduler name
					// derived from the delay.
					ZDBSchedulerUtil.updateScheduleWithAddtnlParams(zsoId.toString(), String.class.getName(), schedulerName, ZDB_DCEXPORT_SCH_DETAILS, true, null,
							addtnlParamsMap, false, null, ZRNewSchedulerConstants.ZR_TASK_DEFAULT_THREADPOOL_NAME);
					return true;
				}, null);
			} else {
				throw new ZDBException(NOT_PERMITTED_COMMON, new Object[] { ZDBSecurityAPI.getFullName() }, null);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The switch has no breaks, so execution starts at the stored user stage and falls through
	 * every later one. For example, stage 2 skips the per-database exports and only builds the
	 * combined zip and calls back. Stage 3 only calls back. Any other value does nothing.
	 */
	public static void exportForDCMovement(String zsoId, ZDBRequest req, Long zuId, String exportUserInfoId) throws NumberFormatException, Exception {
		int stage = getExportStatusOfUser(exportUserInfoId);
		// Stages fall through: 0 initial, 1 exporting, 2 storing in DFS, 3 completed
		switch (stage) {
		case 0:
			// Started Export for DB
			updateExportStatusOfUser(exportUserInfoId, 1);
		// Status moves to 2 only after every database export succeeds. A failure propagates and
		// leaves the user at stage 1 for the next run.
		case 1:
			doExportForDCMovement(zsoId, req, exportUserInfoId, zuId);
			updateExportStatusOfUser(exportUserInfoId, 2);
		case 2: {
			// The block has no break, so the callback in case 3 always follows a successful
			// combine.
			Long dfsId = zipToOne(exportUserInfoId, zuId, zsoId, req);
			updateDfsIdAndExportStatusOfUser(exportUserInfoId, 3, dfsId);
		}
		case 3: {
			// The value 3 only appears in the failure parameter. success or failure is recomputed
			// from the stored stage.
			initiateCallbackUrl(exportUserInfoId, zuId, zsoId, 3);
			break;
		}
		}
	}

	/**
	 * The whole combined archive is built in memory before it is written to DFS. One DataObject
	 * gathers the user rows and, for each database, its share rows, and it becomes the final JSON
	 * entry. Each database's stored file is nested as an entry named after the database. Two
	 * databases with the same name make ZipOutputStream throw a duplicate-entry ZipException.
	 */
	private static Long zipToOne(String exportUserInfoId, Long zuId, String zsoId, ZDBRequest req) throws Exception {
		// Get DCM Export Entries of all dbids for user -> iterate and add to zip
		// stream | write in dfs
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataObject dao = exportUserDCMPreOpInfo(zuId, zsoId);
		try (ZipOutputStream zos = new ZipOutputStream(os);) {
			ArrayList<Object[]> dfsIds = getDCMExportDbDets(exportUserInfoId);
			for (int i = 0; i < dfsIds.size(); i++) {
				Long dfsId = (Long) dfsIds.get(i)[2];
				Long dbId = (Long) dfsIds.get(i)[1];
				DBConfig config = ZDBCacheAPI.getDBConfig(dbId, req);
				ZipEntry entry = new ZipEntry(config.getDBName() + ".zip");
				// putNextEntry closes the previous entry, so no closeEntry is needed between
				// databases.
				zos.putNextEntry(entry);
				DataObject data = DFSUtil.fetchDFSDOByUserId(dfsId, zuId, zsoId);
				Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
				DFSUtil.readFromDFS(zos, dfsRow, true);
				exportSharedDBInfo(dbId, dao);
			}
			addUserDCMPreOpInfoToZip(zos, dao);
			zos.closeEntry();
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: Error while making ZipToOne: {0} ", new Object[] { ex.getLocalizedMessage() });
			throw ex;
		}
		// The bytes are read only after try-with-resources has closed the zip stream. Closing
		// writes the central directory, and reading before that would give an incomplete archive.
		byte[] b = os.toByteArray();
		InputStream writeFileToDFS = new ByteArrayInputStream(b);
		return DFSUtil.writeForUsersInNamespace(writeFileToDFS, "DCMEXPORT", "zip", zuId, zsoId.toString());
	}

	/**
	 * Fetches every column of the rows matching the user in ZDBUserPlan, ZDBUserAddOns and
	 * ZDBUserList, all from the org's persistence. The results are appended into one DataObject,
	 * which the caller then extends.
	 */
	private static DataObject exportUserDCMPreOpInfo(Long zuId, String zsoId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZDBUserPlan"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria c = new Criteria(new Column("ZDBUserPlan", 16), zuId, 0);
		sql.setCriteria(c);
		DataObject dao = ZDBPersistenceUtil.getPurePersistence(zsoId).get(sql);

		SelectQueryImpl sql1 = new SelectQueryImpl(new Table("ZDBUserAddOns"));
		sql1.addSelectColumn(new Column(null, "*"));
		Criteria c1 = new Criteria(new Column("ZDBUserAddOns", 13), zuId, 0);
		sql1.setCriteria(c1);
		dao.append(ZDBPersistenceUtil.getPurePersistence(zsoId).get(sql1));

		SelectQueryImpl sql2 = new SelectQueryImpl(new Table("ZDBUserList"));
		sql2.addSelectColumn(new Column(null, "*"));
		Criteria c2 = new Criteria(new Column("ZDBUserList", 3), zuId, 0);
		sql2.setCriteria(c2);
		dao.append(ZDBPersistenceUtil.getPurePersistence(zsoId).get(sql2));
		return dao;
	}

	/**
	 * Does nothing unless the share-info setting is true. Otherwise it reads the database's
	 * ZDBSharedDatabase rows from the share-info namespace, plus rows from the ZRDCMSharedDBInfo
	 * query. Both are added to the caller's DataObject.
	 */
	private static void exportSharedDBInfo(Long dbId, DataObject dao) throws Exception {
		if (!(canCopyShareInfo())) {
			return;
		}
		// Share Info
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZDBSharedDatabase"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria c = new Criteria(new Column("ZDBSharedDatabase", 1), dbId, 0);
		sql.setCriteria(c);
		dao.append(ZDBPersistenceUtil.getPurePersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID).get(sql));

		// Database Share Info
		String qry = SQLQueryAPI.getSQLString("ZRDCMSharedDBInfo", new Object[][] { { "DBID", dbId } });
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(qry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

		for (int i = 0; i < result.size(); i++) {
			Object[] curRw = result.get(i);
			// The first six result columns are copied by position into columns 1 to 6 of a new
			// ZDBDBShareInfo row. The query's column order must match that table.
			Row r = new Row("ZDBDBShareInfo");
			r.set(1, curRw[0]);
			r.set(2, curRw[1]);
			r.set(3, curRw[2]);
			r.set(4, curRw[3]);
			r.set(5, curRw[4]);
			r.set(6, curRw[5]);
			dao.addRow(r);
		}

	}

	/**
	 * The writer is flushed but not closed, because closing it would close the shared zip stream.
	 * The entry stays open until the caller's closeEntry and stream close.
	 */
	private static void addUserDCMPreOpInfoToZip(ZipOutputStream zos, DataObject dao) throws Exception {
		zos.putNextEntry(new ZipEntry("_ZA_DCM_PreOp.json"));
		Writer writer = new BufferedWriter(new OutputStreamWriter(zos));
		JSONObject obj = Do2JsonConverter.getSerializedJSONObject(dao);
		writer.write(obj.toString());
		writer.flush();
	}

	/**
	 * Exports each database row still at stage 1 and skips rows already at 2. A rerun therefore
	 * redoes only the databases that did not finish. Each backup goes into a fresh in-memory zip
	 * with a single entry named after the database, and that entry's content is then stored in
	 * DFS.
	 */
	private static void doExportForDCMovement(String zsoid, ZDBRequest request, String exportUserInfoId, Long zuId) throws Exception {
		Long zsoId = Long.valueOf(zsoid);
		// The org id is set as the ZSOID request attribute before any backup runs on this request.
		request.setAttribute("ZSOID", zsoId);
		ArrayList<Object[]> dbDets = getDCMExportDbDets(exportUserInfoId);
		ByteArrayOutputStream os = null;
		ZipOutputStream zos = null;
		for (int i = 0; i < dbDets.size(); i++) {
			Long dcmExportId = (Long) dbDets.get(i)[0];
			int stage = getExportStatusOfDB(dcmExportId);
			try {
				switch (stage) {
				case 1: {
					// Perform Export for DB
					// Write to ZipStream and store in dfs
					os = new ByteArrayOutputStream();
					zos = new ZipOutputStream(os);
					Long dbId = (Long) dbDets.get(i)[1];
					DBConfig config = ZDBCacheAPI.getDBConfig(dbId, request);
					Boolean expDBWithData = true;
					zos.putNextEntry(new ZipEntry(config.getDBName() + ".zip"));
					ZDBExportAPI.backupCompleteDatabaseWithoutFormat(dbId, zos, request, expDBWithData, false, true, null, true);
					byte[] zipBytes = os.toByteArray();
					// This call moves this database's row to status 2 with its DFS id, so later
					// runs skip it.
					writeInDfsAndUpdateDBExportStatus(zipBytes, zuId, zsoId, dcmExportId);
					LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: Export complete for dbid : {0}", dbId);
					break;
				}
				}
			} catch (Exception ex) {
				// The exception is rethrown after logging, so the remaining databases are not
				// attempted in this run.
				LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: Error while exporting dbid: {0} , stage: {1}, Error: {2}", new Object[] { dbDets.get(i)[1], stage, ex.getLocalizedMessage() });
				throw ex;
			}
		}
	}

	/**
	 * Opens the in-memory wrapper zip and stores only the content of its first entry, because
	 * ZipInputStream reads one entry at a time. It then sets the row's status to 2, the DFS id and
	 * the export time in a new transaction. With no entry, nothing is stored and the row stays at
	 * status 1.
	 */
	private static void writeInDfsAndUpdateDBExportStatus(byte[] zipBytes, Long zuId, Long zsoId, Long dcmExportId) throws IOException, Exception {
		ZipEntry ze = null;
		InputStream bis = new ByteArrayInputStream(zipBytes);
		try (ZipInputStream zis = new ZipInputStream(bis);) {
			if ((ze = zis.getNextEntry()) != null) {
				Long dfsId = DFSUtil.writeForUsersInNamespace(zis, "DCMEXPORT", "zip", zuId, zsoId.toString());
				String sql = SQLQueryAPI.getSQLString("UpdateDFSIdAndStatusInDCMExport",
						new Object[][] { { "EXPORTTIME", System.currentTimeMillis() }, { "STATUS", 2 }, { "DFSID", dfsId }, { "DCMEXPORTID", dcmExportId } });
				SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			}
		}
	}

	/**
	 * Writes the whole byte array as one entry whose size is declared up front. A different array
	 * length would make the declared size wrong.
	 */
	public static void zipToOne(ZipOutputStream zos, String filename, byte[] input) throws IOException {
		ZipEntry entry = new ZipEntry(filename);
		entry.setSize(input.length);
		zos.putNextEntry(entry);
		zos.write(input);
		zos.closeEntry();
	}

	/**
	 * The callback URL comes from the user row and passes the private-IP check before any request.
	 * The result is success only when the stored user stage is 3. A non-200 reply is only logged
	 * and does not throw.
	 */
	static void initiateCallbackUrl(String exportUserInfoId, Long zuId, String zsoId, int errorResp) throws Exception {
		String callBackURL = getcallBackURLforUser(exportUserInfoId);
		ZDBImportUtil.checkPrivateIPAndThrowException_WL(callBackURL);
		int stage = getExportStatusOfUser(exportUserInfoId);
		String status = stage == 3 ? "success" : "failure";
		LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: CALLBACKURL :: initiating callback url {0}, STAGE: {1}, errorResp:{2}",
				new Object[] { callBackURL, status, errorResp });
		ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(callBackURL);
		targetURL.addParam("status", status, false);
		if (status.equals("success")) {
			String downloadURL = "https://" + ZDBGeneralUtil.getAnalyticsServerUrl() + "/reportsapi/dcdownload?exportId=" + exportUserInfoId;
			targetURL.addParam("exporturlpath", URIUtil.encodeQuery(downloadURL), false);
			targetURL.addParam("iscsignature", SecurityUtil.sign(), true);
			LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: DOWNLOADURL :: " + downloadURL);
		} else {
			targetURL.addParam("errorresponse", String.valueOf(errorResp), false);
		}
		HttpGet httpMethod = new HttpGet(targetURL.getFullUrl());
		httpMethod.setConfig(gethttpClientRequestConfig());
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpMethod)) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// The whole response body is read into a string so it can be logged with the status
			// code.
			String resp = IOUtils.toString(httpResponse.getEntity().getContent());
			if (statusCode != 200) {
				LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: CALLBACKURL status:failed" + targetURL.getURLForLogging() + "\nResponse=" + resp + "statuscode=" + statusCode);
			} else {
				LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: CALLBACKURL status:success" + targetURL.getURLForLogging() + "\nResponse=" + resp + "statuscode=" + statusCode);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Streams the stored combined zip only when the caller's ZUID equals the owner recorded for
	 * the export id. Any other caller gets NOT_PERMITTED_COMMON. The download is named after the
	 * org id, for example 123.zip.
	 */
	public static void dcMigrationDownloadData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		Long reqZuId = req.getZUID();
		Long dcmExportUserId = req.getRequiredLongParam("exportId");
		Long zuId = getZuIdforExportId(dcmExportUserId);
		if (zuId.equals(reqZuId)) {
			Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
			Long dfsId = getDfsIdforExportID(dcmExportUserId);
			String fileName = zsoId + ".zip";
			try {
				response.setContentType("application/x-zip-compressed");
				response.setHeader("Content-Disposition", "attachement;filename=\"" + fileName + "\"");
				DataObject data = DFSUtil.fetchDFSDOByUserId(dfsId, zuId, zsoId.toString());
				Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
				DFSUtil.readFromDFS(response.getOutputStream(), dfsRow);
				LOGGER.log(Level.INFO, "DCMOVEMENTDOWNLOAD :: DOWNLOAD DATA SUCCESS FOR " + dcmExportUserId);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "DCMOVEMENTDOWNLOAD :: DOWNLOAD DATA FAILED FOR " + dcmExportUserId);
				throw e;
			}
		} else {
			throw new ZDBException(NOT_PERMITTED_COMMON, new Object[] { ZDBSecurityAPI.getFullName() }, null);
		}
	}

	/**
	 * parseBoolean is true only for "true", ignoring case. A missing setting defaults to "false".
	 */
	public static boolean canCopyShareInfo() {
		return Boolean.parseBoolean(ZDBGlobalSettings.get("zr.dcmovement.copyshareinfo", "false"));
	}

	/**
	 * The GetExportUserInfoForUser row is read by position: 0 callback URL, 1 status, 2 DFS id, 3
	 * ZUID. Each reader takes the first row and throws IndexOutOfBoundsException when there is
	 * none.
	 */
	private static Long getDfsIdforExportID(Long exportId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetExportUserInfoForUser", new Object[][] { { "DCMEXPORTUSERINFOID", exportId } });
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return (Long) result.get(0)[2];
	}

	/**
	 * The id comes from the table's sequence generator. The row starts at status 0 in its own new
	 * transaction.
	 */
	public static long insertIntoDCMExportUserInfo(long zuId, String callBackUrl) throws Exception {
		long exportUserId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBDCMExportUserInfo.DCMEXPORTUSERINFOID");
		String sql = SQLQueryAPI.getSQLString("InsIntoDCMExportUserInfo",
				new Object[][] { { "DCMEXPORTUSERINFOID", exportUserId }, { "ZUID", zuId }, { "STATUS", 0 }, { "EXPORTREQUESTEDTIME", System.currentTimeMillis() },
						{ "CALLBACKURL", callBackUrl } });
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return exportUserId;
	}

	/**
	 * Builds one status-1 row per active database the user owns and inserts them all in one
	 * statement. With no databases nothing is inserted. A later run then exports nothing and the
	 * combined zip holds only the JSON entry.
	 */
	public static void insertExportDBDetsIntoDCMExport(Long zuId, Long exportUserId, Long zsoId) throws Exception {
		String dbIdsSQL = SQLQueryAPI.getSQLString("ZDBGetAllActiveDBsForUser", new Object[][] { { "OWNER_ZUID", zuId } });
		List<Object[]> databases = SQLQueryAPI.getAsListOfArray(dbIdsSQL, new RptSQLAdapter(zsoId.toString()));
		List<Object[]> exportInfo = new ArrayList<>();
		for (int i = 0; i < databases.size(); i++) {
			long exportId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBDCMExport.DCMEXPORTID");
			// The values are in order: export id, user row id, database id, status 1, time. The
			// InsDCMExportInfo template must take them in this order.
			exportInfo.add(new Object[] { exportId, exportUserId, (Long) databases.get(i)[0], Integer.valueOf(1), System.currentTimeMillis() });
		}
		if (exportInfo.isEmpty()) {
			return;
		}
		String sql = SQLQueryAPI.getSQLString("InsDCMExportInfo", new Object[][] { { "EXPORTINFO", exportInfo } });
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

	public static String getcallBackURLforUser(String exportUserInfoId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetExportUserInfoForUser", new Object[][] { { "DCMEXPORTUSERINFOID", exportUserInfoId } });
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return (String) result.get(0)[0];
	}

	static int getExportStatusOfUser(String exportUserInfoId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetExportUserInfoForUser", new Object[][] { { "DCMEXPORTUSERINFOID", exportUserInfoId } });
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return (Integer) result.get(0)[1];
	}

	static void updateExportStatusOfUser(String exportUserInfoId, int status) throws Exception {
		String sql = SQLQueryAPI.getSQLString("UpdateDCMExportUserStatus", new Object[][] { { "DCMEXPORTUSERINFOID", exportUserInfoId }, { "STATUS", status } });
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

	private static int getExportStatusOfDB(Long exportId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetDCMExportStatusOfDB", new Object[][] { { "DCMEXPORTID", exportId } });
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return (Integer) result.get(0)[0];
	}

	/**
	 * Rows are read by position as 0 export id, 1 database id, 2 DFS id.
	 */
	private static ArrayList<Object[]> getDCMExportDbDets(String exportUserInfoId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetDCMExportDBDetails", new Object[][] { { "DCMEXPORTUSERINFOID", exportUserInfoId } });
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

	private static void updateDfsIdAndExportStatusOfUser(String exportUserInfoId, int status, Long dfsId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("UpdateDfsIdAndStatusForUser",
				new Object[][] { { "DFSID", dfsId }, { "DCMEXPORTUSERINFOID", exportUserInfoId }, { "STATUS", status } });
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

	/**
	 * A null or empty result means no earlier export exists. Any row means one does.
	 */
	private static boolean isSecondTime(Long zuId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("DCMCheckIfSecondTime", new Object[][] { { "ZUID", zuId } });
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return (result != null && result.size() != 0);
	}

	public static Long getZuIdforExportId(Long exportUserInfoId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("GetExportUserInfoForUser", new Object[][] { { "DCMEXPORTUSERINFOID", exportUserInfoId } });
		ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		return (Long) result.get(0)[3];
	}

	/**
	 * Deletes every DFS file listed for the user's exports, then deletes the user's export rows.
	 * The first failed delete rethrows and leaves all rows in place. When the query returns no DFS
	 * ids, no rows are deleted.
	 */
	public static void resetExportDbEntries(long zuId) throws Exception {
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String query = SQLQueryAPI.getSQLString("GetDfsIdForDCMExportCleaup", new Object[][] { { "ZUID", zuId }, });
		ArrayList<Object[]> dfsIds = SQLQueryAPI.getAsListOfArray(query, new RptSQLAdapter(zsoId.toString()));
		if (dfsIds.size() > 0) {
			for (int i = 0, len = dfsIds.size(); i < len; i++) {
				try {
					Object[] curDfsEntry = dfsIds.get(i);
					Long dfsId = (Long) curDfsEntry[0];
					DFSUtil.deleteForUsersInNamespace(dfsId, new RptSQLAdapter(zsoId.toString()));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while cleaning up DFS Entry: " + dfsIds.get(i) + " with exception " + e.getLocalizedMessage());
					throw e;
				}
			}
			// Deleting the entries from Export User Info
			String sql = SQLQueryAPI.getSQLString("DeleteExportUserInfo", new Object[][] { { "ZUID", zuId } });
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		}
	}
}
