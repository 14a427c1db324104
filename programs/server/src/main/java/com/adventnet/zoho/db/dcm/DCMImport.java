/*
 * Moves a user's data onto this server through a staged import that can resume, with its progress
 * stored against importUserInfoId. importForDCMovement downloads the archive into DFS (stage 0),
 * splits it into one DFS file per database plus a pre-op JSON that seeds the plan, add-on and
 * user-list rows (stage 1), creates each database (stage 2), then calls the notify URL (stage 3).
 * Two instance maps carry state between the stages: old to new ZUIDs fetched from the user-map
 * URL, and old to new user-list ids generated while the pre-op rows are inserted.
 * updateSharingInfo uses both maps to rewrite sharing rows, and createCompleteDB is handed this
 * instance.
 */
package com.adventnet.zoho.db.dcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.json.Json2DoConverter;
import com.adventnet.zoho.db.api.ZDBReportAPIMetaData;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.importutil.ZipImportUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class DCMImport implements DCMConstants,DCMErrorCodes {
	private static final Logger LOGGER = Logger
			.getLogger(DCMImport.class.getName());
	/**
	 * Shared by every stage; importForDCMovement sets the DCMOVEMENT attribute on it, and the
	 * database creation path sets the file stream on it.
	 */
	private ZDBRequest req;
	private Long zuId;
	/**
	 * Key of the stored import record: the config lookup and every user-level status read and
	 * write go through it.
	 */
	private Long importUserInfoId;
	/**
	 * When true, a failed database creation is logged and its status set to 3, and the loop moves
	 * on to the next database. No database is deleted and the exception is not rethrown.
	 */
	private boolean skipDeletion;
	private String downloadUrl;
	private String iamFileUrl;
	private String notifyUrl;
	/**
	 * Pre-op JSON as a DataObject. It is set while unzipping in stage 1, or reloaded from DFS when
	 * a run resumes at stage 2, and must be loaded before any database is created.
	 */
	private DataObject preOpDO;
	/**
	 * Reset before each database and set to true by updateSharingInfo when it sees a
	 * ZRDatabaseUserList row. A true value after a successful creation stores the first-visit DB
	 * property.
	 */
	private boolean isDBResourceFirstVisit = false;
	/**
	 * Old ZUID to new ZUID from the user-map response. Callers fall back to -10 or to the
	 * importing zuId for keys it lacks, depending on the column.
	 */
	private HashMap<Long, Long> iamZuIdMap = new HashMap<>();
	/**
	 * Old ZDBUserList id to newly generated id. Only insertDCMPreOpEntries fills it, and
	 * updateSharingInfo reads it to rewrite ZRDatabaseUserList rows.
	 */
	private HashMap<Long, Long> zaUserListIdMap = new HashMap<>();

	/**
	 * Config is loaded eagerly, so construction fails if the stored import details cannot be
	 * parsed or lack any of the three URL keys, because JSONObject.getString throws on a missing
	 * key.
	 */
	public DCMImport(ZDBRequest req, Long zuId, Long importUserInfoId,
			boolean skipDeletion) throws Exception {
		this.req = req;
		this.zuId = zuId;
		this.importUserInfoId = importUserInfoId;
		this.skipDeletion = skipDeletion;
		loadImportConfig();
	}

	private void loadImportConfig() throws Exception {
		String dcmImpDet = DCMImportUtil.getUrl(importUserInfoId);
		JSONObject obj = new JSONObject(dcmImpDet);
		downloadUrl = obj.getString("downloadurl");
		iamFileUrl = obj.getString("iamfileurl");
		notifyUrl = obj.getString("notifyurl");
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	/**
	 * Reads the stored user-level stage and runs from it to stage 3 by falling through the cases.
	 * Example: a stored 2 fetches the user map, reloads preOpDO from DFS, creates the databases,
	 * stores 3, then notifies.
	 */
	public void importForDCMovement() throws Exception {
		int stage = DCMImportUtil.getImportStatusOfUser(importUserInfoId);
		InputStream importFileFromIam = null;
		String zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString();

		byte b[] = null;

		req.setAttribute("DCMOVEMENT", "true");

		// Stage 0 fetches the map inside its own case, and stage 3 only notifies, so only resumes
		// at 1 or 2 fetch it here.
		if (stage == 1 || stage == 2) {
			downloadIAMFileAndParseUserIdMap();
		}

		// Stages fall through so an interrupted import resumes from its last completed stage
		switch (stage) {
		case 0:
			// The whole download is kept in memory so stage 1 in the same run can reuse the bytes
			// without reading DFS again.
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			// iamZuIdMap is filled here, or before the switch when the run resumes at stage 1 or
			// 2, so the ZUID remapping in later stages has it.
			downloadIAMFileAndParseUserIdMap();

			importFileFromIam = downloadDataForDCImport();

			DFSUtil.writeIpInOut(os, importFileFromIam, false, false);
			b = os.toByteArray();
			// The archive is saved to DFS and its id stored with status 1, so a restart at stage 1
			// reads the same bytes.
			Long dfsId = DFSUtil.writeForUsersInNamespace(
					new ByteArrayInputStream(b), "DCMIMPORT", "zip", zuId,
					zsoId);
			DCMImportUtil.updateDfsIdAndStatusIntoImportUserInfo(
					importUserInfoId, dfsId,1 );

		case 1:
			// b is non-null only when this run fell through from stage 0. A resume at stage 1
			// reads the archive back from DFS.
			b = (b != null) ? b : DCMImportUtil
					.getByteFromDFS(importUserInfoId, zuId, zsoId);
			unZipAndWriteDBbyDB(b, zuId, zsoId, importUserInfoId);
			// Status 2 is stored only after every per-database file and its import row are
			// registered.
			DCMImportUtil.updateDCMImportUserStatus(importUserInfoId, 2);

		case 2:
			// On fall-through from stage 1, preOpDO was already set while unzipping, so only a
			// resume at stage 2 reloads it from the archive.
			if (stage == 2) {
				loadPreOpDO(DCMImportUtil.getByteFromDFS(importUserInfoId, zuId, zsoId));
			}
			doImportForDCMovement(req, zuId, zsoId, importUserInfoId);
			DCMImportUtil.updateDCMImportUserStatus(importUserInfoId, 3);

		case 3:
			// Sends the status read back from storage, not the local stage, so a run started at 3
			// and a run that just finished report the same value.
			DCMImportUtil
					.initiateNotifyURL(
							notifyUrl,
							String.valueOf(DCMImportUtil
									.getImportStatusOfUser(importUserInfoId)),
							importUserInfoId, zsoId);
			break;
		}

	}

	/**
	 * Processes each per-database record, reading the DFS id at [0], the import id at [1] and the
	 * name at [2]. Only records whose database status is 1 are handled, so a resumed run skips
	 * databases that already succeeded or failed. importedDBId starts with databases imported
	 * earlier for this user and serves as the delete list on failure.
	 */
	private void doImportForDCMovement(ZDBRequest request, Long zuId,
			String zsoId, Long importUserInfoId) throws IOException, Exception {
		List<Object[]> importInfo = DCMImportUtil.getDfsIds(importUserInfoId);
		List<Long> importedDBId = DCMImportUtil.getImportedDbIds(importUserInfoId);
		
		for (int i = 0; i < importInfo.size(); i++) {
			isDBResourceFirstVisit = false;
			Long importId = (Long) importInfo.get(i)[1];
			int stage = DCMImportUtil.getImportStatusOfDB(importId);
                        
			switch (stage) {
			case 1:
				Long dfsId = (Long) importInfo.get(i)[0];
				DataObject data = DFSUtil.fetchDFSDOByUserId(dfsId, zuId,
						zsoId.toString());
				Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
				// The database's archive is placed on the request under FILE_INPUT_STREAM for the
				// creation call that follows.
				request.setAttribute("FILE_INPUT_STREAM",
						DFSUtil.readFromDFSAndGetInputStream(dfsRow));
				String dbName = (String) importInfo.get(i)[2];
				Long dbId = null;
				// Separates a failure in validateDBName, where no database can exist yet, from a
				// failure after it.
				boolean nameValidated = false;
				try {
					LOGGER.log(Level.INFO, "DCM Import DBName: {0}", dbName);
					ZDBMetaDataUtil.validateDBName(dbName,
							Long.valueOf(request.getZUID()));
					nameValidated = true;
					dbId = ZDBImportAPI.createCompleteDB(request, dbName, true,
							true, true, null, this);
					// After creation, the old-to-new id map is stored, the shared-database rows
					// are copied, and this database is marked 2 with its new id.
					DCMImportUtil.storeDCMOldVsNewIdMap(request);
					updateSharedInfoInCommonNameSpace(dbId, dbName, zuId, zsoId);
					DCMImportUtil.updateDCMImportDBStatus(importId, 2, dbId);
					if (isDBResourceFirstVisit) {
						AdminAction
								.addDBPropInTxn("zdb.db.resource.first.visit",
										"true", dbId, req);
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception In DCM Import: {0}", e);
					// Status 3 keeps this database out of the status-1 loop on any later run.
					DCMImportUtil.updateDCMImportDBStatus(importId, 3);
					// The DB may already exist under this name when creation failed partway, so once
					// the name has passed validation it is looked up by name and added to the delete list.
					dbId = nameValidated ? ZDBReportAPIMetaData.getDatabaseIDFromName(dbName,request.getZUID(),request,false) : null;
					// The break leaves the switch, not the for loop, so processing continues with
					// the next record.
					if (skipDeletion) {
						LOGGER.log(Level.INFO,
								"DCMOVEMENT :: {0} DELETION SKIPPED for ZUID {1} ",
								new Object[] { dbName,
										Long.valueOf(request.getZUID()) });
						break;
					}

					// dbId is null when the name failed validation, and then nothing is added to
					// the delete list.
					if (dbId != null) {
						importedDBId.add(dbId);
					}
					
					LOGGER.log(
							Level.INFO,
							"DCMOVEMENTIMPORT :: EXCEPTION WHILE IMPORTING DB::::::::DBNAME={0},NEWDBID={1}, Exception={2}",
							new Object[] { dbName, dbId,
									e.getLocalizedMessage() });
					// In a new transaction, deletes every id in importedDBId, including databases
					// imported earlier in this run or in earlier runs. Each delete failure is
					// logged and the loop goes on. The original exception is then rethrown, so the
					// user status stays at 2.
					ZDBPackageAccessUtil
							.invokeInNewTransaction(
									new ZDBPackageAccessUtil.InvokeInsideTransaction() {
										@Override
										public boolean executeCode(
												Object callBackData)
												throws Exception {
											for (int i = 0; i < importedDBId
													.size(); i++) {
												try {
													ZDBMetaDataAPI.deleteDB(
															importedDBId
																	.get(i),
															request, false);
												} catch (Exception ex) {
													LOGGER.log(
															Level.INFO,
															"Exception while deleting DB: {0}",
															ex);
												}
												LOGGER.log(
														Level.INFO,
														"DCMOVEMENTIMPORT :: DB DELETED: "
																+ importedDBId
																		.get(i));
											}
											return true;
										}
									}, null);
					throw e;
				}
				// Recording each success means a later failure in this run also deletes this
				// database.
				importedDBId.add(dbId);
				LOGGER.log(Level.INFO,
						"DCMOVEMENTIMPORT :: DB IMPORT SUCCESS :: DBNAME={0},NEWDBID={1}",
						new Object[] { dbName, dbId });
			}
		}
		
		// Runs only once the loop ends without a rethrow. It refreshes the user's resource info
		// and sets ZR_SERVICE_USED.
		ZRResource.updateUserResourcesInfo(request.getZUID());
		ZDBUserProps.updateUserPropInTxn("ZR_SERVICE_USED", "true", zuId, req);
		LOGGER.log(Level.INFO,
				"DCMOVEMENTIMPORT :: DCMOVEMENTIMPORTSTATUS:SUCCESS");
	}

	/**
	 * Each archive entry is either the pre-op JSON or one database archive named after its
	 * database. Pre-op rows are written at once, while database entries are streamed to DFS and
	 * collected as tuples {importId, importUserInfoId, dbName, dfsId, 1, now}. Entries whose
	 * database is already stored with status 1 are skipped, so a rerun does not register them
	 * twice.
	 */
	private void unZipAndWriteDBbyDB(byte[] b, Long zuId, String zsoId,
			Long importUserInfoId) throws Exception {
		LOGGER.log(Level.INFO, "UnZipping DB By DB");
		List<Object[]> importInfo = new ArrayList<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(
				b))) {
			ZipEntry entry;

			while ((entry = zis.getNextEntry()) != null) {
				LOGGER.log(Level.INFO, "Zip Entry Name: {0}", entry.getName());
				if (entry.getName().equals("_ZA_DCM_PreOp.json")) {
					insertDCMPreOpEntries(zis, zuId, zsoId);
				} else {
					String dbName = ZipImportUtil.getFileNameWithoutExtension(entry.getName());
					Long stage = DCMImportUtil.getImportStatusOfDB(
							importUserInfoId, dbName);
					LOGGER.log(Level.INFO, "DB: {0}, Stage : {1}", new Object[] {
							dbName, stage });
					if (stage != null && stage == 1) {
						continue;
					}
					Long dfsId = DFSUtil.writeForUsersInNamespaceForDCM(zis,
							"DCMIMPORT", "zip", zuId, zsoId, true);
					long importId = ZDBMetaDataUtil
							.getNextSeqGenValue("ZDBDCMImport.DCMIMPORTID");
					importInfo.add(new Object[] { importId, importUserInfoId,
							dbName, dfsId, 1,
							Long.valueOf(System.currentTimeMillis()) });
				}
			}
			// All collected rows go in one statement, in a new transaction that suspends any
			// current one. If an entry fails, no row is inserted, but DFS files already written
			// stay.
			String sql = SQLQueryAPI.getSQLString("InsDCMImportDBInfo",
					new Object[][] { { "IMPORTINFO", importInfo } });
			SQLQueryAPI
					.executeUpdate(sql, new RptSQLAdapter(null)
							.txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));

			LOGGER.log(Level.INFO, "UnZipping DB By DB - Completed");
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Failure in UnZipping DB By DB: {0}", ex);
			throw ex;
		}

	}

	/**
	 * Makes a signed GET to the user-map URL and fills iamZuIdMap from its "users" object. A
	 * non-200 status logs the body and throws DOWNLOAD_FROM_IAM_FAILED. Example:
	 * {"users":{"111":"222"}} maps 111 to 222. A key or value that is not numeric throws
	 * NumberFormatException, which is logged and rethrown.
	 */
	private void downloadIAMFileAndParseUserIdMap() throws Exception {
		try {
			LOGGER.log(Level.INFO,
					"DCMOVEMENTIMPORT :: Downloading IAMFile URL: {0}",
					iamFileUrl);
			TargetURL trgtURL = new TargetURL(iamFileUrl, TargetURL.Method.GET);
			trgtURL.addParam("iscsignature", SecurityUtil.sign(), true, true,
					false);
			int status = trgtURL.execute();
			if (status != 200) {
				LOGGER.log(
						Level.INFO,
						"DCMOVEMENTIMPORT :: iamfileurl failed. StatusCode: {0}, Resp: {1}",
						new Object[] { Integer.valueOf(status),
								trgtURL.getResponseAsString() });
				throw new ZDBException(DOWNLOAD_FROM_IAM_FAILED);
			}
			String resposneStr = trgtURL.getResponseAsString();
			LOGGER.log(Level.INFO,
					"DCMOVEMENTIMPORT :: IAMFile Response: {0}", resposneStr);
			JSONObject usersMap = new JSONObject(resposneStr)
					.getJSONObject("users");
			
			usersMap.keySet()
					.forEach(
							old_dc_zuId -> {
								Object cur_dc_zuId = usersMap.get(old_dc_zuId);
								iamZuIdMap.put(Long.parseLong(old_dc_zuId),
										Long.parseLong(cur_dc_zuId.toString()));
							});

			LOGGER.log(Level.INFO,
					"DCMOVEMENTIMPORT :: IAMFile downloaded. User map: {0}",
					iamZuIdMap);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO,
					"DCMOVEMENTIMPORT :: ZUID Map Fetch failed");
			throw ex;
		}
	}

	/**
	 * Scans the whole stored archive for the pre-op entry. If the entry is absent, preOpDO keeps
	 * its prior value, which is null on a new instance.
	 */
	private void loadPreOpDO(byte[] b) throws Exception {
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(b))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName().equals("_ZA_DCM_PreOp.json")) {
					StringWriter writer = new StringWriter();
					IOUtils.copy(zis, writer);
					preOpDO = Json2DoConverter.transformJsonString(writer.toString(), false);
				}
			}
		}
	}

	/**
	 * Reads the rest of the current zip entry as the pre-op JSON into preOpDO. It then writes the
	 * plan, add-on and user-list rows for zuId into zsoId's persistence, and the JSON must contain
	 * a ZDBUserPlan row.
	 */
	private void insertDCMPreOpEntries(ZipInputStream zis, Long zuId,
			String zsoId) throws Exception {
		StringWriter writer = new StringWriter();
		IOUtils.copy(zis, writer);
		String jsonStr = writer.toString();
		preOpDO = Json2DoConverter.transformJsonString(jsonStr, false);

		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZDBUserPlan"));
		sql.addSelectColumn(new Column(null, "*"));
		Criteria c = new Criteria(new Column("ZDBUserPlan", 16), zuId, 0);
		sql.setCriteria(c);
		DataObject existingUsrPlanDO = ZDBPersistenceUtil.getPurePersistence(zsoId).get(sql);
		// Whether a plan row already exists for zuId decides between updating it and inserting the
		// imported one.
		Row existingUserPlanRow = existingUsrPlanDO.getRow("ZDBUserPlan");
		
		Long existingPlanId = existingUserPlanRow != null ? (Long) existingUserPlanRow
				.get(16) : null;
				
		DataObject dao = new WritableDataObject();
		
		Row newUserPlanRow = preOpDO.getRow("ZDBUserPlan");
		// The imported plan row is rebound to the current zuId before it is used either way.
		newUserPlanRow.set(16, zuId);
		
		if (existingPlanId != null) {
			// The imported row replaces the existing one and is written with update. Otherwise it
			// joins dao for the insert below.
			existingUserPlanRow = newUserPlanRow;
			existingUsrPlanDO.updateRow(existingUserPlanRow);
			ZDBPersistenceUtil.getPurePersistence(zsoId).update(existingUsrPlanDO);
		} else {
			dao.addRow(newUserPlanRow);
		}

		Iterator<Row> userAddOns = preOpDO.getRows("ZDBUserAddOns");
		while (userAddOns.hasNext()) {
			Row r = userAddOns.next();
			// Add-on rows are rebound to the importing zuId through column 13.
			r.set(13, zuId);
			dao.addRow(r);
		}

		Iterator<Row> itr = preOpDO.getRows("ZDBUserList");
		while (itr.hasNext()) {
			Row r = itr.next();
			Long oldUserId = (Long) r.get(6);
			Long oldZuId = (Long) r.get(4);
			// Example: old ZUID 111 with 111 mapped to 222 gives 222; an unmapped ZUID gives -10.
			Long newSharedUserZuId = iamZuIdMap.containsKey(oldZuId) ? iamZuIdMap
					.get(oldZuId) : Long.valueOf(-10L);
			LOGGER.log(Level.INFO,
					"User ZUID Mapping. OldZuId: {0}, NewZuId: {1}",
					new Object[] { oldZuId, newSharedUserZuId });
			Boolean sharedUserSts = (Boolean) r.get(2);
			Row userList = new Row("ZDBUserList");
			userList.set(1, r.get(1));
			userList.set(2, sharedUserSts);
			userList.set(3, zuId);
			userList.set(4, newSharedUserZuId);
			userList.set(5, r.get(5));
			// generateValue fills the holder so the new id is known before the insert, which lets
			// it be recorded in zaUserListIdMap.
			UniqueValueHolder uvh = (UniqueValueHolder)userList.get(6);
			ZDBPackageAccessUtil.generateValue("ZDBUserList", uvh);
			Long newUserId = (Long)uvh.getValue();
			userList.set(6,uvh );
			userList.set(7, zsoId);
			userList.set(8, r.get(8));
			dao.addRow(userList);
			zaUserListIdMap.put(oldUserId, newUserId);
		}

		// One add inserts the add-ons, the new user-list rows, and the plan row when none existed.
		ZDBPersistenceUtil.getPurePersistence(zsoId).add(dao);

		// Flags the plan config as modified for zuId inside a transaction after the rows are
		// written.
		ZDBPackageAccessUtil
				.invokeInTransaction(
						new ZDBPackageAccessUtil.InvokeInsideTransaction() {
							@Override
							public boolean executeCode(Object callBackData)
									throws Exception {
								ZDBPaymentCache.setPlanConfigModified(zuId);
								return true;
							}
						}, null);

	}

	/**
	 * Rewrites an imported database's DataObject in place to this server's ids. A group name
	 * (ZDBDBGroup column 2) maps to a group id (column 1), and a group match on a permission's
	 * email takes priority over the ZUID map.
	 */
	public void updateSharingInfo(DataObject dao) throws Exception {
		HashMap<String, Long> groupInfo = new HashMap<String, Long>();
		Iterator<Row> groups = dao.getRows("ZDBDBGroup");
		while (groups.hasNext()) {
			Row grp = groups.next();
			groupInfo.put((String) grp.get(2),
					(Long) grp.get(1));
		}
		Iterator<Row> zdbViewPerItr = dao.getRows("ZDBViewPermission");
		while (zdbViewPerItr.hasNext()) {
			Row zdbViewPermission = zdbViewPerItr.next();
			String emailId = (String) zdbViewPermission.get(2);
			Long sharedTo = (Long) zdbViewPermission.get(15);
			Long sharedBy = (Long) zdbViewPermission.get(16);
			// Column 15 is rewritten unless it holds -30 or -20; otherwise it becomes the matching
			// group id, then the mapped ZUID, then -10.
			if (sharedTo != -30L && sharedTo != -20L && sharedTo != -30L) {
				Long newSharedTo = groupInfo.containsKey(emailId) ? groupInfo
						.get(emailId)
						: (iamZuIdMap.containsKey(sharedTo) ? iamZuIdMap
								.get(sharedTo) : Long.valueOf(-10L));
				zdbViewPermission.set(15, newSharedTo);
			}
			// Example: -1 stays -1, 111 with 111 mapped to 222 becomes 222, and an unmapped sharer
			// becomes the importing zuId.
			Long newSharedBy = (sharedBy == -1L) ? Long.valueOf(-1L) :
				(iamZuIdMap.containsKey(sharedBy) ? iamZuIdMap.get(sharedBy) : zuId);
			
			zdbViewPermission.set(16, newSharedBy);
		}
		Iterator<Row> zdbGroupItr = dao.getRows("ZDBDBGroup");
		while (zdbGroupItr.hasNext()) {
			Row zdbGroup = zdbGroupItr.next();
			Long groupOwnerZuId = (Long) zdbGroup.get(3);
			// Group owners with no mapping fall back to the importing zuId, but unmapped group and
			// admin members get -10.
			zdbGroup.set(3,
					iamZuIdMap.containsKey(groupOwnerZuId) ? iamZuIdMap
							.get(groupOwnerZuId) : zuId);

		}

		Iterator<Row> zdbGroupMemItr = dao.getRows("ZDBGroupMembers");
		while (zdbGroupMemItr.hasNext()) {
			Row zdbGroupMember = zdbGroupMemItr.next();
			Long grpMemberZuId = (Long) zdbGroupMember.get(2);
			zdbGroupMember
					.set(2,
							iamZuIdMap.containsKey(grpMemberZuId) ? iamZuIdMap
									.get(grpMemberZuId) : Long.valueOf(-10L));
		}

		Iterator<Row> zdbAdminMembersItr = dao.getRows("ZDBDBAdminMembers");
		while (zdbAdminMembersItr.hasNext()) {
			Row zdbAdminMember = zdbAdminMembersItr.next();
			Long adminMemberZuId = (Long) zdbAdminMember.get(5);
			zdbAdminMember.set(5,
					iamZuIdMap.containsKey(adminMemberZuId) ? iamZuIdMap
							.get(adminMemberZuId) : Long.valueOf(-10L));
		}
		Iterator<Row> itr = dao.getRows("ZRDatabaseUserList");
		while (itr.hasNext()) {
		    Row r = itr.next();
		    // An id missing from zaUserListIdMap yields null from HashMap.get, which is written
		    // into column 2.
		    r.set(2,zaUserListIdMap.get(r.get(2)));
		    isDBResourceFirstVisit = true;
		}
		// Collects each object's "Private Link" permission row and clears columns 24/25 (or 3/4 on
		// object info) on every row. The collected rows are deleted only after both loops, so no
		// row is removed while those loops iterate.
		List<Row> privteLinkObjId = new ArrayList<Row>();
		Iterator<Row> zdbRows = dao.getRows("ZDBDBObject");
		while(zdbRows.hasNext()){
			Row r = zdbRows.next();
			if(r.get(24) != null){
				Criteria c1 = new Criteria(new Column("ZDBViewPermission", "OBJID"), r.get("ID"), 0);
				c1.and(new Criteria(new Column("ZDBViewPermission", "EMAILID"), "Private Link", 0));
				Row viewPerm = dao.getRow("ZDBViewPermission",c1);
				privteLinkObjId.add(viewPerm);
			}
			r.set(24, null);
			r.set(25, null);
		}
		Iterator<Row>zdbInfoRows = dao.getRows("ZDBDBObjectInfo");
		while(zdbInfoRows.hasNext()){
			Row r = zdbInfoRows.next();
			if(r.get(3) != null){
				Criteria c1 = new Criteria(new Column("ZDBViewPermission", "OBJID"), r.get("OBJID"), 0);
				c1.and(new Criteria(new Column("ZDBViewPermission", "EMAILID"), "Private Link", 0));
				Row viewPerm = dao.getRow("ZDBViewPermission",c1);
				privteLinkObjId.add(viewPerm);
			}
			r.set(3, null);
			r.set(4, null);
		}
		for(Row rw : privteLinkObjId){
			dao.deleteRow(rw);
		}
		Iterator<Row> zdbUserValVariableRows = dao.getRows("ZRUserValue");
		while(zdbUserValVariableRows.hasNext()){
			Row r = zdbUserValVariableRows.next();
			Long zuid = (Long) r.get("ZUID");
			// User-value rows take the mapped ZUID, or -10 when unmapped.
			Long newZuid = iamZuIdMap.containsKey(zuid) ? iamZuIdMap.get(zuid) : Long.valueOf(-10L);
			r.set("ZUID", newZuid);
		}
			
	}

	/**
	 * Makes a signed GET to the download URL and returns the response stream, which the caller
	 * copies into a byte array. A non-200 status throws DOWNLOAD_FROM_IAM_FAILED.
	 */
	private InputStream downloadDataForDCImport() throws Exception {
		try {
			LOGGER.log(Level.INFO,
					"DCMOVEMENTIMPORT :: Download data URL: {0}", downloadUrl);
			TargetURL trgtURL = new TargetURL(downloadUrl, TargetURL.Method.GET);
			trgtURL.addParam("iscsignature", SecurityUtil.sign(), true, true,
					false);
			int status = trgtURL.execute();
			if (status != 200) {
				throw new ZDBException(DOWNLOAD_FROM_IAM_FAILED);
			}

			LOGGER.log(Level.INFO,
					"DCMOVEMENTIMPORT :: DOWNLOADDATA :: STATUS:SUCCESS");
			return trgtURL.getResponseStream();
		} catch (Exception ex) {
			LOGGER.log(Level.INFO,
					"DCMOVEMENTIMPORT :: downloadUrl Failure. {0}", ex);
			throw ex;
		}
	}

	/**
	 * Finds the pre-op ZDBSharedDatabase row whose column 2 equals dbName; with no match nothing
	 * is written. The row is repointed to the new database id, the importing zuId and zsoId.
	 */
	private void updateSharedInfoInCommonNameSpace(long newdbId, String dbName,
			long zuId, String zsoId) throws Exception {
		DataObject dao = new WritableDataObject();
		Criteria c = new Criteria(new Column("ZDBSharedDatabase", 2),
				dbName, 0);
		Row r = preOpDO.getRow("ZDBSharedDatabase", c);
		if (r != null) {
			long olddbId = (Long) r.get(1);
			r.set(1, Long.valueOf(newdbId));
			r.set(8, Long.valueOf(zuId));
			r.set(10, zsoId);
			dao.addRow(r);
			Criteria c1 = new Criteria(new Column("ZDBDBShareInfo", 1),
					Long.valueOf(olddbId), 0);
			// Share-info rows keyed by the old database id are copied into new rows under the new
			// id. Each copy gets a freshly generated column 4 and the mapped ZUID in column 5, or
			// -10 when unmapped.
			Iterator<Row> itr = preOpDO.getRows("ZDBDBShareInfo", c1);
			while (itr.hasNext()) {
				Row row = itr.next();
				Row shareInfo = new Row("ZDBDBShareInfo");
				shareInfo.set(1, Long.valueOf(newdbId));
				shareInfo.set(2, row.get(2));
				shareInfo.set(3, row.get(3));
				UniqueValueHolder uvh = (UniqueValueHolder)shareInfo.get(4);
				ZDBPackageAccessUtil.generateValue("ZDBDBShareInfo", uvh);
				shareInfo.set(4, uvh);
				Long oldZuId = (Long) row.get(5);
				shareInfo.set(5,
						iamZuIdMap.containsKey(oldZuId) ? (Object) iamZuIdMap.get(oldZuId) : Integer.valueOf(-10));
				shareInfo.set(6, row.get(6));
				dao.addRow(shareInfo);
			}
			// The shared-database row and all its share-info rows are added together under
			// SHAREINFONAMESPACEZSOID, not under the user's zsoId.
			ZDBPersistenceUtil.getPurePersistence(
					ZDBSecurityConstants.SHAREINFONAMESPACEZSOID).add(dao);
		}
	}
}
