/*
 * Takes versioned database backups as zip files and keeps up to three of them per database in DFS.
 * It also records backup failures, sends warning mails about them, schedules backup cleanup, and
 * builds a combined data archive for a user. The table-level path starts from the latest stored
 * zip, removes the entries whose data changed, and re-exports only those objects; the full path
 * exports every table into a directory and zips it. Both paths skip work when the database status
 * is zero or nothing changed since the last backup. Both route any failure to
 * handleExceptionForBackup instead of throwing. After a backup, a new transaction records the
 * version, file id and per-table export times.
 */
package com.adventnet.zoho.db.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * Static-only helper; the implemented interfaces supply constants such as BACKUP_FILE_DIR and
 * SHAREINFONAMESPACEZSOID.
 */
public class ZDBBackupUtil implements ZDBMetaDataConstants, ZDBMetaDataErrorCodes, ZDBCommonErrorCodes, ZDBReportAPIConstants, ZDBBackupConstants, ZDBSecurityConstants {
	private static Logger logger = Logger.getLogger(ZDBBackupUtil.class.getName());
	/**
	 * Number of recorded failures per warning cycle, read once at class load from the app
	 * property, default 10.
	 */
	private static final int BACKUP_WARNING_MAIL_COUNT = new Integer(AppResources.getProperty("audit.mail.count.dbbackup", "10"));
	/**
	 * When true, a failure count that reaches a multiple of BACKUP_WARNING_MAIL_COUNT also mails
	 * the database owner; default false.
	 */
	private static final boolean ISBCKUP_FAIL_MSG_SEND_TO_CUST = Boolean.valueOf(AppResources.getProperty("isbackup.fail.msg.send.cust", "false"));
	/**
	 * Shared options for every zip FileSystem opened on an existing archive; filled once by the
	 * static block and only read afterwards.
	 */
	private static Map<String,String> table_level_backup_zip_props = null;
	
	static{
		// With "create" set to false, the zip provider requires the archive to already exist, so
		// the download step must write it before it is opened.
		Map<String,String> zip_properties = new HashMap<String,String>();
		zip_properties.put("create", "false");
		zip_properties.put("encoding", "UTF-8");
		table_level_backup_zip_props = zip_properties;
	}

	/**
	 * Private constructor so the class is used only through its static methods.
	 */
	private ZDBBackupUtil() {};

	/**
	 * Incremental backup that reuses the newest stored zip and re-exports only changed objects.
	 * With no earlier version it falls back to the full backup. A zero or null status disables the
	 * schedule. An unchanged database takes the optimized path. Any exception is passed to
	 * handleExceptionForBackup, and the local zip is deleted in finally.
	 */
	public static void takeBackupForDBTableLevel(Long dbId, boolean isForExportAllData, ZDBRequest req) throws Exception {
		long sTime = System.currentTimeMillis();
		File dbFile = null;
		boolean backupOptimized = false;
		// The version count is the number of stored backup rows, taken before the try block so the
		// first-backup fallback can use it.
		int version = getBackupCountForDB(dbId);
		try{
			if(version == 0){//for first time backup db , take old backup
				takeBackupForDB(dbId, isForExportAllData, req);
				return;
			}
			
			String sqlQry = SQLQueryAPI.getSQLString("ZDBGetDBStatus", new Object[][]{{"DBID",dbId},{"TIMEPERIOD",sTime}});
			Object status = SQLQueryAPI.getFirstValue(sqlQry, new RptSQLAdapter(dbId));
			// A null or zero status result resets the backup schedule to "none" and ends without
			// writing a file.
			if(status == null || ((Integer)status) == 0){
				ZDBSchedulerUtil.updateSchedule(dbId.toString(), "none", BACKUP_SCHEDULE_TASK_DETAILS, null);
				return;
			}
			
			// If backupInOptimizedWay recorded the run as a no-change backup, no archive is
			// produced.
			backupOptimized = backupInOptimizedWay(version,dbId);
			if(backupOptimized){
				return;
			}
			
			String sqlQryForobjInfo = SQLQueryAPI.getSQLString("ZDBDBObjectForBackupTableLevel", new Object[][]{{"DBID",dbId}});
			ArrayList<Object[]> objInfoInDB = SQLQueryAPI.getAsListOfArray(sqlQryForobjInfo, new RptSQLAdapter(dbId));
			int liveObjects = objInfoInDB.size();
			int modifiedObjects = 0;
			ArrayList<Object[]> entriesToAdd = new ArrayList<Object[]>();
			ArrayList<String> entriesToRetain = new ArrayList<String>();
			// Sorts each live object into entries to keep from the old zip and entries to export
			// again, using column 3 as the object kind, 4 as data modification time, 5 as last
			// backup time (-1 when never backed up), and 6 as the stored entry name.
			for(int i = 0; i < liveObjects; i++) {
				Object[] obj = objInfoInDB.get(i);
				// Only rows whose kind is 0 are checked by time; every other kind is always
				// re-added.
				if(Integer.parseInt(obj[3].toString()) == 0) {
					long lastBackupTime = Long.parseLong(obj[5].toString());
					long lastDataModTime = Long.parseLong(obj[4].toString());
					// An entry is kept only when its backup is strictly newer than its data. For
					// example, backup 9000 and modification 8000 keeps it, but equal times of 8000
					// do not.
					if(lastBackupTime != -1L && lastBackupTime > lastDataModTime) {
						entriesToRetain.add((obj[6] != null)?obj[6].toString():"");
					}
					// A never-backed-up object is counted and queued, and continue skips the time
					// comparison, which would otherwise compare against -1.
					if(lastBackupTime == -1L){
						modifiedObjects++;
						entriesToAdd.add(obj); 
						continue;
					}
					// Uses >= so a modification at the same millisecond as the backup still causes
					// a re-export; this is the exact complement of the retain test above.
					if(lastDataModTime >= lastBackupTime){
						modifiedObjects++;
						entriesToAdd.add(obj);
					}
				}
				else {
					modifiedObjects++;
					entriesToAdd.add(obj);
				}
			}
			
			// If every live object needs re-exporting, patching the old zip gains nothing, so the
			// else branch takes a full backup instead.
			if(liveObjects != modifiedObjects) {
				logger.log(Level.INFO, "Backup Process started for database "+ dbId);
				ZDBFileUtil.createDirIfNotExists(BACKUP_FILE_DIR);
				// The zip name combines the database id with the start time, for example 42_1700
				// becomes a file-name-friendly form of that string plus ".zip".
				String dbFileName = ZDBExportUtil.convertToFileNameFriendly(dbId + "_" + sTime) + ".zip";
				String fileNameWithAbsPath = BACKUP_FILE_DIR + File.separator + dbFileName;
				dbFile = new File(fileNameWithAbsPath);
				
				// Looks up the DFS id of the backup whose version equals the current count, and
				// the old archive is streamed from it into the new local file.
				long pkId = getBackupFileID(dbId, version, req);
				OutputStream out = new FileOutputStream(dbFile);
				
				try{
					DFSUtil.readFileForDB(out, pkId, dbId);
				}
				finally{
				// The stream is closed in finally so the zip is fully flushed before ZipFile and
				// the zip FileSystem open it below.
				if(out != null){
					try{
						out.close();
					}
					catch(Exception ex) {
						logger.log(Level.SEVERE, "error while closing stream", ex);
						}
					}
				}
				
				// Names are compared by their last path segment, so retained names match entry
				// names regardless of any folder prefix inside the archive.
				ArrayList<String> entriesToBeRemovedInArchive = getAllEntryNamesFromZipFile(fileNameWithAbsPath);
				// What remains after removing the retained names is every entry that is stale or
				// no longer live. These are deleted so that only current objects end up in the
				// patched zip.
				entriesToBeRemovedInArchive.removeAll(entriesToRetain);
				removeFilesFromZip(dbFile, entriesToBeRemovedInArchive);
				
				boolean useSlave = Boolean.valueOf(ZDBGlobalSettings.get("use.backup.slave", "true"));
				// Pause in milliseconds after each table export, default 5000, applied only to
				// rows that produce a CSV.
				int sleepTime = Integer.parseInt(ZDBGlobalSettings.get("backup.sleep.time.between.each.table.export", "5000"));
				ArrayList<Object[]> tblObjList = new ArrayList<Object[]>();
				
				// One zip FileSystem is open for all additions, and try-with-resources closes it
				// before the zip is pushed. Closing it writes the changes back to the file on
				// disk.
				try(FileSystem zipfs = FileSystems.newFileSystem(getURIForExistingZipFile(dbFile), table_level_backup_zip_props);) {
					for(int k = 0; k < entriesToAdd.size(); k++) {
						Object[] obj = entriesToAdd.get(k);
						try{
							// Rows whose kind is 6 get no CSV export; the text in column 7, or an
							// empty string when null, is written straight into a ".sql" entry
							// using the platform default charset.
							if(Integer.valueOf(obj[3].toString()) == 6) {
								Path newSQLFile = zipfs.getPath(ZDBExportUtil.convertToFileNameFriendly(obj[1].toString()) + ".sql");
								Files.copy(new ByteArrayInputStream((obj[7] != null)?obj[7].toString().getBytes():"".getBytes()), newSQLFile);
								continue;
							}
							// The temporary export file name includes the loop index so every
							// export in this run writes to its own file in BACKUP_FILE_DIR.
							String tempFileName = ZDBExportUtil.convertToFileNameFriendly(dbId + "_" + sTime + "_backup_modTbl_" +k);
							String fileName = ZDBExportUtil.convertToFileNameFriendly(obj[1].toString());
							long startTime = System.currentTimeMillis();
							ZDBExportAPI.exportRawDataOfViewAsCSV(Long.valueOf(obj[0].toString()), req, ZDBBackupConstants.BACKUP_FILE_DIR, tempFileName, 
									Long.valueOf(obj[2].toString()), useSlave, false, 0);
							// Each exported table records its view id, export start time and CSV
							// entry name; these rows are later inserted as per-object backup info.
							Object[] tblObj = new Object[3];
							tblObj[0] = obj[0].toString();
							tblObj[1] = startTime;
							tblObj[2] = fileName + ".csv";
							tblObjList.add(tblObj);
							File tempFile = new File(ZDBBackupConstants.BACKUP_FILE_DIR+File.separator+tempFileName+".csv");
							try{
								Path newCSVFile = zipfs.getPath(fileName + ".csv");
								try(FileInputStream tempIn = new FileInputStream(tempFile)) {
									// Files.copy without a replace option throws if an entry with
									// that name is still in the archive.
									Files.copy(tempIn, newCSVFile);
								}
							}finally {
								try{
									// The temp CSV is deleted in finally even when copying fails,
									// and a failed delete is only logged.
									boolean delSts = tempFile.delete();
									logger.log(Level.INFO, "Temp file delete status:{0}, filename: {1} ", new Object[]{delSts, tempFile.getName()});
								} catch(Exception ex){
									logger.log(Level.INFO, "Error in Backup Temp File deletion: {0} ",tempFileName);
								}
							}
							ZDBGeneralUtil.sleepFor(sleepTime);
						}
						catch(Exception e1){
							logger.log(Level.INFO,"error while appending file to zip: "+obj[1].toString(),e1);
							// Rethrowing stops the loop, closes the zip FileSystem, and lets the
							// outer catch record the failure audit.
							throw e1;
						}
					}
				}
				
				// An export-all request stores the zip through the export API, using fields 4 and
				// 16 of the database details; otherwise the zip becomes the next versioned backup.
				if(isForExportAllData) {
					Object[] dbDet = ZDBCacheAPI.getDBConfig(dbId, req).getDBDetails();
					ZDBExportAPI.storeExportedDataInDFS(dbFile, dbId, (Long)dbDet[4], (Long)dbDet[16], "zip");
				}
				else {
					 pushDBFileInDFS(dbFile,version,dbId,req,sTime,tblObjList);
				}
				logger.log(Level.INFO, "TABLE LEVEL BACKUP " + dbId + " Objects Count:"+liveObjects+" Modified Objects:"+modifiedObjects);
			}
			else{
				takeBackupForDB(dbId, isForExportAllData, req);
			}
		}catch(Exception ex){
			handleExceptionForBackup(dbId, sTime, req, ex);
		}finally{
			// Deletes the local zip on every path that created it, including failures and after
			// the DFS push.
			if(dbFile != null){
				try{
					dbFile.delete();
				}catch(Exception ex){
					logger.log(Level.SEVERE, "error while deleting file", ex);
				}
			}
		}	
	}
	
	/**
	 * Builds a "jar:file:" URI, which is the scheme the JDK zip FileSystem provider accepts for an
	 * existing archive.
	 */
	private static URI getURIForExistingZipFile(File zipFile) {
		return URI.create("jar:file:" + zipFile.getAbsolutePath());
	}

	/**
	 * Returns the last path segment of each entry name, in archive order; duplicate names from
	 * different folders appear more than once.
	 */
	private static ArrayList<String> getAllEntryNamesFromZipFile(String zipFilePath)
			throws IOException {
		try (ZipFile zipFile = new ZipFile(zipFilePath);) {
			ArrayList<String> entriesInArchive = new ArrayList<String>();
			for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();) {
				String name = e.nextElement().toString();
				entriesInArchive.add(name.substring(name.lastIndexOf(File.separator) + 1));
			}
			return entriesInArchive;
		}
	}
	
	/**
	 * Deletes each named entry through the zip FileSystem. Files.delete throws NoSuchFileException
	 * for a name that is absent, which aborts the remaining deletions.
	 */
	private static void removeFilesFromZip(File zipFile,ArrayList<String> entriesToBeRemovedInArchive)throws IOException{
		try (FileSystem zipfs = FileSystems.newFileSystem(getURIForExistingZipFile(zipFile), table_level_backup_zip_props);) {
			for(int j = 0; j < entriesToBeRemovedInArchive.size(); j++) 
			{
				Path pathInZipfile = zipfs.getPath(entriesToBeRemovedInArchive.get(j));
				Files.delete(pathInZipfile);
			}
		}
	}
	/**
	 * Writes one row per exported table using a multi-row VALUES string, with a
	 * PostgreSQL-specific query on PG builds. Each element is "(viewId,startTime,'name.csv')". A
	 * batch is flushed at index 0, at every multiple of 100, and at the last index; with 250 rows
	 * the batches are rows 0, 1 to 100, 101 to 200, and 201 to 249. The trailing comma is dropped
	 * before each flush.
	 */
	private static void insertTblObjectsInZDBBackupObjectsInfo(Long dbId, ArrayList<Object[]> tblObjList) throws Exception {
		StringBuffer sb = new StringBuffer();
        if(tblObjList != null && tblObjList.size() > 0) {
            int y = tblObjList.size();
            for(int x = 0; x < y; x++) {
                Object[] obj = tblObjList.get(x);
                sb.append("(").append(obj[0].toString()).append(",");
                sb.append(obj[1].toString()).append(",").append("'");
                // quotes in the file name are doubled so they stay inside the SQL literal
                sb.append(obj[2].toString().replace("'", "''")).append("'").append(")").append(",");
                if(((x % 100) == 0 || x == (y-1)) && sb.length() > 0) {
                    // Strips the final comma so the string is a valid value list, then a new
                    // buffer starts the next batch.
                    String valuesStr = sb.substring(0, sb.length()-1).toString();
                    sb = new StringBuffer();
                    if(ZDBGeneralUtil.isPGBuild()) {
                            SQLQueryAPI.executeUpdate("ZDBUpdateObjBackupInfo_pgsql", new Object[][]{{"VALUES",valuesStr}}, new RptSQLAdapter(dbId));
                    }
                    else {
                            SQLQueryAPI.executeUpdate("ZDBUpdateObjBackupInfo", new Object[][]{{"VALUES",valuesStr}}, new RptSQLAdapter(dbId));
                    }
                }
            }
		}
	}
	/**
	 * Full backup that exports every table into a fresh directory, zips it and stores it. It
	 * performs the same status check as the table-level path. The optimized no-change shortcut is
	 * skipped for export-all requests, so those always produce a file. Failures go to
	 * handleExceptionForBackup, and the working directory is removed in finally.
	 */
	public static void takeBackupForDB(Long dbId, boolean isForExportAllData, ZDBRequest req)throws Exception {
		logger.log(Level.INFO, "Backup Process started for database "+ dbId);
		long sTime = System.currentTimeMillis();
		File file = null, dir = null;
		boolean backupOptimized = false;
		try{
			String sqlQry = SQLQueryAPI.getSQLString("ZDBGetDBStatus", new Object[][]{{"DBID",dbId},{"TIMEPERIOD",sTime}});
			Object status = SQLQueryAPI.getFirstValue(sqlQry, new RptSQLAdapter(dbId));
			if(status == null || ((Integer)status) == 0){
				ZDBSchedulerUtil.updateSchedule(dbId.toString(), "none", BACKUP_SCHEDULE_TASK_DETAILS, null);
				return;
			}
			// The version count is taken before writing, so pushDBFileInDFS can compute the next
			// version number.
			int version = getBackupCountForDB(dbId);
			if(!isForExportAllData){
				backupOptimized = backupInOptimizedWay(version,dbId);
			}
			if(!backupOptimized){ 
				String fileName = "DB_" + dbId + "_" + System.currentTimeMillis();
				ZDBFileUtil.createDirIfNotExists(BACKUP_FILE_DIR);
				String dirName = BACKUP_FILE_DIR + fileName;
				String path = BACKUP_FILE_DIR;
				// On-premise builds nest the working directory and zip under a per-database
				// folder, BACKUP_FILE_DIR plus dbId plus separator, which
				// deleteOldBackupFileForOnPremise relies on later.
				if(ZDBUtil.IS_ONPREMISE_BUILD){
			            path = BACKUP_FILE_DIR+dbId+File.separator;
			            dirName = path + fileName;
			            ZDBFileUtil.createDirIfNotExists(path);
				}
				dir = ZDBFileUtil.createDirIfNotExists(dirName);
				String sql = SQLQueryAPI.getSQLString("ZDBListTablesAloneInDB", new Object[][]{{"DBID",dbId}});
				List<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, null);
				ArrayList<Object[]> tblObjList = backupTablesInDatabase(dbId, tables, dirName, req);
				// Tables are exported first and query tables second, both into the same directory
				// before it is zipped.
				ZDBExportAPI.backupQueryTablesInDatabase(dbId, dirName, req);
				boolean isDelFileAfterZip = true;
				// The files are deleted once zipped, so the finally block normally only has the
				// empty directory to remove.
				file = ZDBFileUtil.zipTheFilesExistInDir(dir, path + fileName + ".zip", isDelFileAfterZip);
				if(isForExportAllData) {
					Object[] dbDet = ZDBCacheAPI.getDBConfig(dbId, req).getDBDetails();
					ZDBExportAPI.storeExportedDataInDFS(file, dbId, (Long)dbDet[4], (Long)dbDet[16], "zip");
					file.delete();
				}
				else {
					pushDBFileInDFS(file,version,dbId,req,sTime,tblObjList);
				}
				logger.log(Level.INFO, "Backup Process completed for database "+ dbId);
			}
		} catch(Exception ex){
			handleExceptionForBackup(dbId, sTime, req, ex);
		}
		finally {
            // The directory is null when the run ended before it was created, for example on the
            // optimized path, so no delete is tried then.
            if(dir != null && (!ZDBFileUtil.deleteDir(dir))) {
                if(!backupOptimized) {
                    logger.log(Level.INFO, "Some problem while deleting the directory " + dir.getPath());
                }
            }
        }
    }
	
	/**
	 * Maps the current backup count to the new version number. For example, 0 becomes 1, 1 becomes
	 * 2, 2 becomes 3, and 3 stays 3 with the rotate flag set. When the flag is set, the
	 * transaction drops version 1 and shifts the rest.
	 */
	public static void pushDBFileInDFS(File file, int version, Long dbId, ZDBRequest req,Long sTime, ArrayList<Object[]> tblObjList)throws Exception{
		    boolean gtOrEqLatestVer = false;
            if(version >= 3) {
                gtOrEqLatestVer = true;
                version = version - 1;
            }
			version = version + 1;
			// The file is written to DFS before the transaction, so a later transaction failure
			// leaves this DFS file without a version row.
			Long fId = pushFileInDFS(file, dbId, version);
			// Non-on-premise builds delete the local zip right after the upload; on-premise builds
			// keep it on disk.
			if(!ZDBUtil.IS_ONPREMISE_BUILD){
			    file.delete();
			}
			// The version, file id and rotate flag are packed as callback data, and executeCode
			// casts them back in this same order.
			Object[] verFidGtOrEqLatestVer = {version, fId, gtOrEqLatestVer};
			takeBackupForDBCodeInTxn(dbId, req, file, verFidGtOrEqLatestVer,sTime,tblObjList);
	}
	
	/**
	 * Records a run without creating a file when nothing changed since the previous backup.
	 * Element 0 of the schedule row is the last backup time and element 1 is subtracted from it as
	 * a margin. For example, 10000 and 2000 with a latest change at 7000 gives 7000 < 8000, so it
	 * returns true. Either value being null returns false, which leads to a real backup.
	 */
	public static boolean backupInOptimizedWay(int finalversion, Long dbId)throws Exception{
		String sqlQryMaxModTimeForDBAndObjects = SQLQueryAPI.getSQLString("ZDBFindMaxTimeInDBAndObjects", new Object[][]{{"DBID",dbId}});
		Long maxModTimeInDBAndObjects = (Long) SQLQueryAPI.getFirstValue(sqlQryMaxModTimeForDBAndObjects, new RptSQLAdapter(dbId));

		String sqlQryLastBackupTime = SQLQueryAPI.getSQLString("ZDBLastScheduleTimeBackup", new Object[][]{{"DBID",dbId},{"VERSION",finalversion}});
		Object[] lastBackupScheduleInfo = SQLQueryAPI.getFirstResultAsArray(sqlQryLastBackupTime, new RptSQLAdapter(dbId));
		if(lastBackupScheduleInfo !=null && maxModTimeInDBAndObjects != null) {
			if(maxModTimeInDBAndObjects < ((Long)lastBackupScheduleInfo[0] - (Long)lastBackupScheduleInfo[1])){
				// The schedule-time update runs in its own new transaction, and only after it has
				// run is true returned.
				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData)throws Exception{
						SQLQueryAPI.executeUpdate("ZDBLastScheduleTimeBackupUpdate", new Object[][]{{"VERSION",finalversion},{"DBID",dbId}}, new RptSQLAdapter(dbId), true);
						logger.log(Level.INFO, "Backup Process in Optimized way DBID "+ dbId + " lastbackuptime "+ (Long)lastBackupScheduleInfo[0] +" lastDataModTimeInDB "+ maxModTimeInDBAndObjects );
						return true;
					}
				};
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, dbId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers the new backup in one new transaction: optional rotation first, then the version
	 * row, then per-table info. A failure in any step affects the whole unit.
	 */
	public static void takeBackupForDBCodeInTxn(Long dbId, ZDBRequest req, File file, Object[] verFidGtOrEqLatestVer, long sTime,ArrayList<Object[]> tblObjList)throws Exception{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(Object callBackData)throws Exception{
				Object[] verFidGtOrEqLatestVer = (Object[])callBackData;
				int version = (int)verFidGtOrEqLatestVer[0];
				long fId = (Long)verFidGtOrEqLatestVer[1];
				boolean gtOrEqLatestVer = (boolean)verFidGtOrEqLatestVer[2];
		        /***************Keeping last three backups and deleting other versions***************/
					if(gtOrEqLatestVer) {
                        // On-premise builds also delete the local file of version 1, because it is
                        // not removed through DFS there.
                        if(ZDBUtil.IS_ONPREMISE_BUILD){
                    		deleteOldBackupFileForOnPremise(dbId);
                        }
                		// The DFS id of version 1 must be read before that row is removed and the
                		// versions are renumbered, or it could no longer be found.
                		long dfsId = getBackupFileID(dbId,1,req);
						SQLQueryAPI.executeUpdate("ZDBRemoveOldestBackup", new Object[][]{{"DBID",dbId},{"OLDEST_BACKUP_VERSION",1}}, null);
						SQLQueryAPI.executeUpdate("ZDBRearrangeBackupVersions", new Object[][]{{"DBID",dbId}}, null,true);
						SQLQueryAPI.executeUpdate("ZDBRemoveUnUsedBackupFromDFS", new Object[][]{{"DFSID",dfsId}}, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
						// Rotation also clears this database's failure audit rows.
						SQLQueryAPI.executeUpdate("ZDBBackupAuditDelQry", new Object[][]{{"DBID",dbId}}, null);
					}
				// The time taken is measured from the backup start passed in by the caller, so it
				// covers export, zip and upload.
				long timeTaken = System.currentTimeMillis() - sTime;
				SQLQueryAPI.executeUpdate("ZDBBackupFileWithLatestVersion",new Object[][]{{"DBID",dbId},{"VERSION",version},{"FID",fId},{"TIMETAKEN",timeTaken}}, new RptSQLAdapter(dbId), true);
				insertTblObjectsInZDBBackupObjectsInfo(dbId,tblObjList);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, verFidGtOrEqLatestVer);
	}
	
	/**
	 * Finds the version 1 backup row and its DFS file record, then deletes the matching local file
	 * under BACKUP_FILE_DIR/dbId. A missing row skips the deletion. A file delete error or a
	 * DataAccessException is logged, not thrown, so rotation continues.
	 */
	public static void deleteOldBackupFileForOnPremise(Long dbId)throws Exception{
        Criteria c = new Criteria(new Column("ZDBBackupInfo","DBID"),dbId,0);
        Criteria c1 = new Criteria(new Column("ZDBBackupInfo","VERSION"),1,0);
    	File file = null;
        try {
    		SelectQueryImpl sql = new SelectQueryImpl(new Table("ZDBBackupInfo"));
    		sql.addSelectColumn(new Column("ZDBBackupInfo", "*"));
    		sql.setCriteria(c.and(c1));
    		DataObject data1 = ZDBPersistenceUtil.getPersistence(SHAREINFONAMESPACEZSOID).get(sql);
    		if(!data1.isEmpty()) {
    			 Row r1 = data1.getFirstRow("ZDBBackupInfo");
    			// The cast to primitive long requires FID to be non-null.
    			long fid = (long)r1.get("FID");
    			Criteria c3 = new Criteria(new Column("ZDBDFSFileConfig","ID"),fid,0);
    		    SelectQueryImpl sql2 = new SelectQueryImpl(new Table("ZDBDFSFileConfig"));
    			sql2.addSelectColumn(new Column("ZDBDFSFileConfig", "*"));
    			sql2.setCriteria(c3);
    			DataObject data2 = ZDBPersistenceUtil.getPersistence(SHAREINFONAMESPACEZSOID).get(sql2);
    			if(!data2.isEmpty()) {
    				Row r2 = data2.getFirstRow("ZDBDFSFileConfig");
    				String fileName = (String) r2.get("FILEPATH");
    				String filePath = BACKUP_FILE_DIR+dbId+File.separator+fileName;
    				try{
    					ZDBFileUtil.deleteFile(filePath);
    				}catch(Exception e){
    					logger.log(Level.SEVERE,"Stack Trace : ",e);
    				}
    			}
                logger.log(Level.INFO, "Old Backup database has been deleted for the database "+ dbId);
    		}
        }
        catch (DataAccessException dae) {
        	logger.log(Level.SEVERE,"Stack Trace : ",dae);
        }
	}
	
	/**
	 * Inserts one failure row for the run. For a ZDBSQLException, the cause's message is placed
	 * ahead of the exception's own message, giving "BACKUP :: cause :: message". Any error here is
	 * only logged, so recording a failure never throws.
	 */
	public static void updateTheBackupFailuresAudit(long dbId, long sTime, long endTime, Exception ex)
	{
		try{
			String msg = "BACKUP :: ";
			if(ex instanceof ZDBSQLException) {
				Throwable th = ex.getCause();
				if(th != null) {
					msg = msg + th.getMessage() + " :: ";
				}
			}
			msg = msg + ex.getMessage();
			// The transaction option joins an existing transaction or opens one, so the insert
			// works both inside and outside a transaction.
			int affectedRows = SQLQueryAPI.executeUpdate("ZDBBackupAuditEntryQry", new Object[][]{{"DBID",dbId},{"STARTTIME",sTime},{"ENDTIME",endTime},{"ERRORREPORT",msg}}, new RptSQLAdapter(Long.valueOf(dbId)).dteFlag(true).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
			if(affectedRows != 1)
			{
				logger.log(Level.INFO, "Inserting values into ZDBBackupAudit having some problem{0} at the Time{1}",new Object[]{dbId,sTime});
			}
		} catch(Exception s) {
			logger.log(Level.SEVERE,"Stack Trace : ",s);
		}
	}
	
	/**
	 * Central failure handler. It records the audit row, mails the audit table to the team on
	 * non-on-premise builds, and handles the periodic warning. Every error inside it is caught and
	 * logged, so the scheduled backup never throws from here.
	 */
	public static void handleExceptionForBackup(Long dbId, Long sTime, ZDBRequest req, Exception ex)
	{
		try{
			logger.log(Level.SEVERE, "Error In Backup Schedule",ex);
			long endTime = System.currentTimeMillis();
			updateTheBackupFailuresAudit(dbId, sTime, endTime, ex);
			String sql = SQLQueryAPI.getSQLString("ZDBGetBackupAuditQry", new Object[][]{{"DBID",dbId}});
			String msgForTeam = SQLQueryAPI.getResultAsHtmlTable(sql,new RptSQLAdapter(dbId));
			long auditCntForDB = getBackupAuditCountForDB(dbId);
			String ownerEmailId = ZDBSecurityAPI.getDBOwnerEmailId(dbId, req);
			// The subject includes the database id, the owner's address and the failure count.
			String subject = I18NAPI.get(req).f("zrpt.backup.backup_failed_subject", dbId, ownerEmailId, auditCntForDB);
            String zrSupMailId = ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req);
            String supMailId = req.getDomainMap().getSupportMailId(req);
            String eMailSuffix = req.getDomainMap().getEMailSuffix(req);
			if(!ZDBUtil.IS_ONPREMISE_BUILD)
			{
				ZDBMailUtil.send(subject, msgForTeam, ZDBDomainAPI.getDefaultInst(req).getAuditMailId(), zrSupMailId, zrSupMailId, true, false, eMailSuffix, "system_generated", null, null);
			}
			logger.log(Level.INFO, "Audit count for the DBID :: {0} and Count on Error {1}",new Object[]{dbId,auditCntForDB});
			int warnMailCnt = BACKUP_WARNING_MAIL_COUNT;
			// The warning fires when the count is a positive multiple of the threshold. With 10 it
			// fires at 10, 20 and so on, and deleting the audit rows afterwards restarts the count
			// from zero.
			if(auditCntForDB >= warnMailCnt && ((auditCntForDB%warnMailCnt) == 0)){
				boolean sendMailToCust = ISBCKUP_FAIL_MSG_SEND_TO_CUST;
				if(sendMailToCust){
                    String msgForCust = I18NAPI.get(req).f("zrpt.javaerr.backup.backup_failed_continuous", dbId, supMailId);
					ZDBMailUtil.send(subject, msgForCust, ownerEmailId, supMailId, supMailId, true, false, eMailSuffix, "system_generated", req.getDomainName(), null);
				}
				deleteTheBackupFailuresAudit(dbId);
			}
        } catch(Exception ee) {
                logger.log(Level.SEVERE,"Stack Trace : ",ee);
		}
	}
	
	public static void deleteTheBackupFailuresAudit(long dbId)
	{
		try{
			int affectedRows = SQLQueryAPI.executeUpdate("ZDBBackupAuditDelQry", new Object[][]{{"DBID",dbId}}, new RptSQLAdapter(null).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
			// The result equal to or above the threshold means more rows were deleted than one
			// cycle should hold, which is only logged.
			if(affectedRows>=BACKUP_WARNING_MAIL_COUNT)
			{
				logger.log(Level.INFO, "Previous delete of ZDBBackupAudit records has not done or not reachable for dbId"+ dbId);
			}
        } catch(Exception s) {
                logger.log(Level.SEVERE,"Stack Trace : ",s);
        }
	}
	
	/**
	 * Counts the recorded backup failures for the database; the cast to long requires the query to
	 * return a non-null value.
	 */
	public static long getBackupAuditCountForDB(Long dbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBBackupGetErrCntQry", new Object[][]{{"DBID",dbId}});
		return (long)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
	}

	/**
	 * The number of stored backup rows, which both backup paths treat as the latest version
	 * number.
	 */
	public static int getBackupCountForDB(Long dbId) throws Exception {
			ArrayList backupInfo = getBackupInfo(dbId);
			return backupInfo.size();
	}
	
	public static void removeDFSEntryForDeletedDB(Long dbId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZDBRemoveDFSEntryForDeletedDB",new Object[][]{{"DBID",dbId}}, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
	}

	/**
	 * The version argument is not passed on; DFS stores the file under the database with type
	 * "zip" and returns its new id.
	 */
	public static Long pushFileInDFS(File fileToWrite, Long dbId, int version)throws Exception
	{
		return DFSUtil.writeForDB(fileToWrite, dbId, "zip");
	}

	/**
	 * Scans the stored rows for a matching version (element 0) and returns its file id (element
	 * 1), or null when no row has that version.
	 */
	public static Long getBackupFileID(Long dbId,int version, ZDBRequest req) throws Exception
	{
		Long fId = null;
		ArrayList backupInfo = new ArrayList();
		backupInfo = getBackupInfo(dbId);
		for(int i=0; i<backupInfo.size(); i++)
		{
			Object[] bkpInfo = (Object[]) backupInfo.get(i);
			int ver = (int)bkpInfo[0];
			if(ver == version){
				fId = (Long)bkpInfo[1];
				return fId;
			}
		}
		return fId;
	}

	public static ArrayList getBackupInfo(Long dbId) throws Exception
	{
		ArrayList<Object[]> backupInfo = new ArrayList<Object[]>();
		String sql = SQLQueryAPI.getSQLString("ZDBGetBackupInfo", new Object[][]{{"DBID",dbId}});
		backupInfo = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		return backupInfo;
	}

	/**
	 * Looks up the stored schedule detail for the given variable and parses it; returns null when
	 * the lookup finds nothing.
	 */
	public static Object[] getScheduleType(String scheduleVariableName, long scheduleVariableValue) throws Exception
	{ 
		String sql = SQLQueryAPI.getSQLString("ZDBGetBackupScheduleType",new Object[][]{{"VARIABLE_NAME",scheduleVariableName},{"VARIABLE_VALUE",scheduleVariableValue}});
		Object repInfo = SQLQueryAPI.getFirstValue(sql, null);
		if(repInfo != null)
		{
			return ZDBSchedulerUtil.getRepInfoAsObjectArray(repInfo.toString());
		}
		return null;
    }
	
	public static void deleteBackupForDB()throws Exception{
		SQLQueryAPI.executeStaticUpdate("ZDBRemoveDFSMappingForDB",new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
	}

	/**
	 * Removes any existing backup schedule for the database. If DFS still holds backup info, it
	 * resets the schedule, marks the configuration as modified, queues the database for cleanup
	 * and deletes its backup rows.
	 */
	public static void clearBackupIfNeeded(Long dbId) throws Exception
	{
		String sqlQry = SQLQueryAPI.getSQLString("ZDBCheckBackupScheduleForDB", new Object[][]{{"VARIABLE_VALUE",dbId},{"VARIABLE_NAME","DBID"}});
		Object scheduled = SQLQueryAPI.getFirstValue(sqlQry, new RptSQLAdapter(dbId));
		if( scheduled != null) {
			ZDBSchedulerUtil.deleteSchedule((Long)scheduled);
		}
		if(backupAvailableForDB(dbId)) {
			Long[] dbIds = new Long[] {dbId};
			// The same single-element array is passed to both queries below as the DBIDS
			// parameter.
			scheduleDBForBackupCleanupIfNeeded(dbIds);
			SQLQueryAPI.executeUpdate("ZDBPutDBForBackupCleanup",new Object[][]{{"DBIDS",dbIds}}, new RptSQLAdapter(SHAREINFONAMESPACEZSOID), true);
		    SQLQueryAPI.executeUpdate("ZDBDeleteBackupForDB",new Object[][]{{"DBIDS",dbIds}}, new RptSQLAdapter((dbIds[0])));
		}
	}

	/**
	 * Only resets schedules and cache state for each of the user's databases; it runs no cleanup
	 * queries itself.
	 */
	public static void removeDataBackupForUser(Long zuId) throws Exception
	{
		List dbList = ZDBUserDBDetails.getDBListForAnUser(zuId);
		// The cast assumes every element of the user's list is a Long.
		Long[] dbIds = (Long[]) dbList.toArray(new Long[dbList.size()]);
		scheduleDBForBackupCleanupIfNeeded(dbIds);
	}

	private static boolean backupAvailableForDB(Long dbId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetBackupDFSInfoForDB", new Object[][]{{"DBID",dbId}});
		List dbList = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
		if(dbList.size()>0){
			return true;
		}
		return false;
	}

	/**
	 * Null or empty input does nothing. Otherwise each database gets its schedule set to "none"
	 * and its cached configuration marked as modified.
	 */
	private static void scheduleDBForBackupCleanupIfNeeded(Long[] dbIds) throws Exception {
		if(dbIds != null && dbIds.length > 0) {
			for(int i=0;i<dbIds.length;i++) {
				Long dbId = dbIds[i];
				ZDBSchedulerUtil.updateSchedule (dbId.toString(), "none", BACKUP_SCHEDULE_TASK_DETAILS, null);
				ZDBCacheAPI.setDBConfigModified(dbId, null);
			}
		}
		return;
	}
	
	/**
	 * Exports each table row to a CSV in dirName, reading row element 0 as view id, 1 as name and
	 * 2 as owner id. It pauses between exports and returns the view id, start time and file name
	 * of each export.
	 */
	public static ArrayList<Object[]> backupTablesInDatabase(Long dbId, List<Object[]> tables, String dirName, ZDBRequest req) throws Exception {
		ArrayList<Object[]> tblObjList = new ArrayList<Object[]>();
		int getSleepTime = Integer.parseInt(ZDBGlobalSettings.get("backup.sleep.time.between.each.table.export","5000"));
		boolean useSlave = Boolean.valueOf(ZDBGlobalSettings.get("use.backup.slave", "true"));
		for(int i=0, j = tables.size();i<j;i++) {
			Long viewId = (Long)tables.get(i)[0];
			String name = (String)tables.get(i)[1];
			Long dbOwnerZuId = (Long)tables.get(i)[2];
			// The file name and the recorded CSV name use the same converted name, so they stay in
			// sync.
			name = ZDBExportUtil.convertToFileNameFriendly(name);
			long startTime = System.currentTimeMillis();
			ZDBExportAPI.exportRawDataOfViewAsCSV(viewId, req, dirName, name, dbOwnerZuId, useSlave, false, 0);
			Object[] tblObj = new Object[3];
			tblObj[0] = viewId;
			tblObj[1] = startTime;
			tblObj[2] = name + ".csv";
			tblObjList.add(tblObj);
			try {
				Thread.sleep(getSleepTime);
			}
			catch (InterruptedException e) {
				logger.log(Level.SEVERE,"Stack Trace : ",e);
				Thread.currentThread().interrupt();
				throw e;
			}
		}
		return tblObjList;
	}

	/**
	 * Builds one archive of every active database of a user. Each database is exported into its
	 * own subfolder and zipped, then the whole folder is zipped and stored in DFS under the user.
	 * Unlike the scheduled paths, failures are logged and rethrown, and the DFS id is returned.
	 */
	public static Long takeBackupForAllDBForUser(Long zuId, ZDBRequest req) throws Exception{
		logger.log(Level.INFO, "Backup Process for Legal started for the user "+zuId);
		long sTime = System.currentTimeMillis();
		File file = null, dir = null;
		try{
			String dbIdsSQL = SQLQueryAPI.getSQLString("ZDBGetAllActiveDBsForUser",new Object[][]{{"OWNER_ZUID",zuId}});
			Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
			// Queries run in the user's organization namespace; getIfZsoIdExist must return
			// non-null here, or toString throws.
			List dbIds = SQLQueryAPI.getAsList(dbIdsSQL,1,new RptSQLAdapter(zsoId.toString()));
			String fileName = ""+zuId+"-Reports-alldata-"+System.currentTimeMillis();
			ZDBFileUtil.createDirIfNotExists(BACKUP_FILE_DIR);
			String dirName = BACKUP_FILE_DIR + fileName;
			dir = ZDBFileUtil.createDirIfNotExists(dirName);
			String path = BACKUP_FILE_DIR;
			boolean isDelFileAfterZip = true;
			for (Object dbIdObj : dbIds) {
				Long dbId = (Long) dbIdObj;
				String dbDirName  = dirName+File.separator+dbId;
				ZDBFileUtil.createDirIfNotExists(dbDirName);
				String sql = SQLQueryAPI.getSQLString("ZDBListTablesAloneInDB", new Object[][] { { "DBID", dbId } });
				List<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
				 backupTablesInDatabase(dbId, tables, dbDirName, req);
				 // Calling createDirIfNotExists again returns a File for the existing database
				 // folder, so it can be passed to the zip call.
				 File dbDirNameFile = ZDBFileUtil.createDirIfNotExists(dbDirName);
				 ZDBFileUtil.zipTheFilesExistInDir(dbDirNameFile, dbDirName+".zip", isDelFileAfterZip);
			}
			// The outer zip takes the per-database zips; any files left in the subfolders are also
			// included.
			file = ZDBFileUtil.zipTheFilesExistInDir(dir, path +fileName+ ".zip", isDelFileAfterZip);
			Long dfsId = DFSUtil.writeForUsers(file, "COMPLETE_DATA_FOR_LEGAL", "zip", zuId);
			// On-premise builds write nothing to DFS, so the local zip is the only copy there.
			if(!ZDBUtil.IS_ONPREMISE_BUILD){
			    file.delete();
			}
            String subject = "Complete Data Backup requested by Legal Admin";
            String emailBody = "Dear Team,\n\nLegal Admin has requested for a Complete Backup for the user with ZUID "+zuId+". Backup link is sent to the Legal Admin Shortly.\n\nRegards,\nBackup Service Team";
            ZDBMailUtil.send(subject, emailBody, "legal-alerts@mail.example", "backup-service@mail.example","system_generated", null);
            logger.log(Level.INFO, "Backup Process for Legal completed for the user "+zuId);
            return dfsId;
		} catch(Exception ex){
            logger.log(Level.INFO, "Some problem while taking backup for the user "+zuId);
            throw ex;
		}
	}

}
