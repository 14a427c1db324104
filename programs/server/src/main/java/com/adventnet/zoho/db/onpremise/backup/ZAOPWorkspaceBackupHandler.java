/*
 * Backs up every workspace row returned by the "ZAOPGetWorkspaceDetailsForBackUp" query into a
 * Backup folder under the service start path. A request property chooses one of two flows for the
 * whole run. The migration-file flow exports each workspace as its owner into a dated per-owner
 * folder, turns the encrypted export into a .wsatpt file, deletes the intermediate files and then
 * prunes that owner's older dated folders. The ZIP flow writes the workspace metadata and images
 * to a temporary export folder and zips it into an undated per-owner folder. Query rows are Object
 * arrays read by the column positions in the nested constants interface.
 */
package com.adventnet.zoho.db.onpremise.backup;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.gallery.util.CommonsUtil;
import com.adventnet.zoho.db.gallery.util.ZDBTemplateAPIUtil;
import com.adventnet.zoho.db.gallery.wsmigration.ZAMigrationUtil;
import com.adventnet.zoho.db.gallery.wsmigration.exporter.WSMExportRequest;
import com.adventnet.zoho.db.gallery.wsmigration.exporter.ZAWSMExportHandler;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metaexpimp.ConfigurationInclusion;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZAOPWorkspaceBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(ZAOPWorkspaceBackupHandler.class.getName());

    /**
     * Computed once per instance from the "service.startPath" property, so a start path of
     * "/srv/app" gives "/srv/app/Backup" on Unix.
     */
    private final String backUpPath = AppResources.getProperty("service.startPath") + File.separator + ZAOPWorkspaceBackupConstants.BACKUP_FOLDER_NAME;

    private static ZAOPWorkspaceBackupHandler zaopWorkspaceBackupHandler = null;

    /**
     * Creates the shared handler on the first call and returns that same instance afterwards.
     */
    public static ZAOPWorkspaceBackupHandler getInstance() {
        if (zaopWorkspaceBackupHandler == null) {
            zaopWorkspaceBackupHandler = new ZAOPWorkspaceBackupHandler();
        }
        return zaopWorkspaceBackupHandler;
    }

    /**
     * The property is read through the request with "false" as the default, and parseBoolean
     * treats any value other than a case-insensitive "true" as false, so the ZIP flow is the
     * fallback.
     */
    public static boolean isMigrationFlowEnabled(ZDBRequest req) {
        return Boolean.parseBoolean(ZDBImportUtil.getPropValue(req, "za.backup.as.migration.file", "false"));
    }

    /**
     * Entry point for one backup run; every exception is logged here, so callers never see a
     * failure.
     */
    public void backupWorkspaceForEveryUser() {
        try {
            LOGGER.log(Level.INFO, ">>>>>>>>>>>>>>>> BACKUP WORKSPACE TASK STARTED >>>>>>>>>>>>>>>>");
            // This request carries the current security context's identity and is used for
            // property lookups and, in the ZIP flow, for the whole export.
            ZDBRequest req = ZDBRequest.getDummyRequest(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), null, ZDBSecurityAPI.getZUID());
            String query = SQLQueryAPI.getSQLString("ZAOPGetWorkspaceDetailsForBackUp");
            ArrayList<Object[]> activeWorkspaces = SQLQueryAPI.getAsListOfArray(query, null);
            if(isMigrationFlowEnabled(req)) {
                exportBackupAsMigrationFile(req, activeWorkspaces);
            } else {
                exportBackupAsZIP(req, activeWorkspaces);
            }
            LOGGER.log(Level.INFO, ">>>>>>>>>>>>>>>> BACKUP WORKSPACE TASK FINISHED >>>>>>>>>>>>>>>>");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "EXCEPTION WHILE CREATING BACKUP :: TRACE:", e);
        }
    }

    /**
     * An exception for any workspace leaves this loop, so the workspaces after it are skipped in
     * that run.
     */
    private void exportBackupAsMigrationFile(ZDBRequest req, ArrayList<Object[]> activeWorkspaces) throws Exception {
        for (Object[] workspaceInfo : activeWorkspaces) {
            Long zuId = (Long) workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_OWNER_ZUID];
            Long zsoId = ZDBServiceOrgAPI.getZsoidFromDbid((Long) workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID]);
            String emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
            String fullName = ZDBZIDUtil.getFullName(zuId);
            // Each export runs under its owner's identity, with the org id resolved from the
            // workspace id, instead of under the identity of the run.
            ZDBRequest reqNew = new ZDBRequestInternalThreadImpl(fullName, emailId, "MIGRATIONEXPORT", zuId, zsoId);
            // A workspace named "Sales" with id 42 gives the base name "Sales_42", made file-name
            // friendly.
            String fileName = ZDBExportUtil.convertToFileNameFriendly(workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_NAME] + "_" + workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID]);
            // The folder name is the owner id followed by the current date as dd_MM_yyyy, so all
            // of one owner's workspaces exported on the same day share this folder.
            String userFolder = backUpPath + File.separator + workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_OWNER_ZUID] + "_" + CommonsUtil.getCurrentDate("dd_MM_yyyy");
            File migrationDir = new File(userFolder);
            preProcess(reqNew, userFolder);
            // The config JSON is looked up through the outer request, not the owner's request, and
            // falls back to the default config details serialised as a string.
            JSONObject configDets = new JSONObject(String.valueOf(ZDBImportUtil.getPropValue(req, "za.backup.as.migration.file.config.details", String.valueOf(ZAMigrationUtil.getDefaultConfigDets(false, false)))));
            WSMExportRequest request = new WSMExportRequest(reqNew, -1L, fileName, null, Optional.of(migrationDir),
                    List.of((Long) workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID]), ConfigurationInclusion.of(configDets), false, false, null);
            ZAWSMExportHandler zawsmExportHandler = new ZAWSMExportHandler(request);
            // postProcess then reads the compressed-folder name from reqNew, so the same request
            // object must reach both the export and postProcess.
            zawsmExportHandler.migrateExportWorkspaces();
            postProcess(reqNew, userFolder, migrationDir, fileName, workspaceInfo);
        }
    }

    /**
     * Must run before the export so the attribute is set and the output folder exists when files
     * are written.
     */
    private void preProcess(ZDBRequest req, String userFolder) {
        setTaskType(req);
        ZDBFileUtil.createDirIfNotExists(userFolder);
    }

    private static void setTaskType(ZDBRequest req) {
        req.setAttribute("ISDAILYBACKUPASWSATPT", true);
    }

    /**
     * If the compressed-folder attribute is missing it defaults to "", and the file names then
     * reduce to the bare extensions.
     */
    private void postProcess(ZDBRequest req, String userFolder, File migrationDir, String fileName, Object[] workspaceInfo) throws Exception {
        String compressMigrationDir = CommonsUtil.getStringAttribute(req, "COMPRESSED_FOLDER_NAME_ATTRIBUTE", "");
        String encryptedZipFileName = compressMigrationDir + ZAOPWorkspaceBackupConstants.ENCRYPTED_FILE_EXTENSION;
        // The try-with-resources block closes the .wsatpt stream before the intermediate
        // .encrypted and .zip files and the folder are deleted.
        try (OutputStream outputStream = new FileOutputStream(migrationDir + File.separator + fileName + ZAOPWorkspaceBackupConstants.MIGRATION_FILETYPE)) {
            ZDBTemplateAPIUtil.exportTemplateFile(outputStream, new File(migrationDir + File.separator + encryptedZipFileName));
        }
        ZDBFileUtil.deleteFile(userFolder + File.separator + compressMigrationDir + ZAOPWorkspaceBackupConstants.ENCRYPTED_FILE_EXTENSION);
        ZDBFileUtil.deleteFile(userFolder + File.separator + compressMigrationDir + ZAOPWorkspaceBackupConstants.ZIP_FILETYPE);
        ZDBFileUtil.deleteDir(new File(userFolder + File.separator + compressMigrationDir));
        // Pruning runs only after the current export is written, so a failed export earlier in
        // this method leaves the old backups in place.
        deleteOldBackupFolders(workspaceInfo);
    }

    /**
     * Deletes old backup folders of the workspace owner from the backUpPath,
     * excluding those dated today or yesterday.
     */
    private void deleteOldBackupFolders(Object[] workspaceInfo) {
        try {
            String ownerZuId = String.valueOf(workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_OWNER_ZUID]);
            // Candidate folders are chosen by the owner id, which is both the undated ZIP-flow
            // folder name and the prefix of each dated migration folder.
            List<String> oldBackupFolders = CommonsUtil.getSimilarFolderNames(new File(backUpPath), ownerZuId);
            if(!oldBackupFolders.isEmpty()) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd_MM_yyyy");
                String currentDate = LocalDate.now().format(formatter);
                String previousDay = LocalDate.now().minusDays(1).format(formatter);
                for (String oldBackupFolderName : oldBackupFolders) {
                    File oldBackupFolder = new File(backUpPath + File.separator + oldBackupFolderName);
                    // A folder named exactly the owner id is the undated ZIP-flow folder, and it
                    // is removed here; it has no date suffix, so the checks below leave it alone.
                    if(ownerZuId.equals(oldBackupFolderName)) {
                        ZDBFileUtil.deleteDir(oldBackupFolder);
                    }
                    String folderName = oldBackupFolder.getName();
                    // With a limit of 2, "12345_05_03_2024" splits into "12345" and "05_03_2024",
                    // so the underscores inside the date are kept.
                    String[] parts = folderName.split("_", 2);
                    if (parts.length > 1) {
                        String dateString = parts[1];
                        // Only suffixes of the form dd_MM_yyyy reach the parse; a digit pattern
                        // that is not a real date throws, and the catch below then quietly stops
                        // pruning for this owner.
                        if (dateString.matches("\\d{2}_\\d{2}_\\d{4}")) {
                            String folderDate = LocalDate.parse(dateString, formatter).format(formatter);
                            // Keeps the folders for today and yesterday and deletes every other
                            // dated folder for this owner.
                            if (!folderDate.equals(currentDate) && !folderDate.equals(previousDay)) {
                                ZDBFileUtil.deleteDir(oldBackupFolder);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the migration flow, this flow uses one undated folder per owner, so each run
     * overwrites the owner's previous zip for that workspace.
     */
    private void exportBackupAsZIP(ZDBRequest req, ArrayList<Object[]> activeWorkspaces) throws Exception {
        for (Object[] workspaceInfo : activeWorkspaces) {
            File expDBDir = ZDBExportUtil.createExportDBDir((Long) workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID]);
            LOGGER.log(Level.INFO, "CREATING BACKUP FOR WORKSPACE :: {0}", workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID]);
            String userFolder = backUpPath + File.separator + workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_OWNER_ZUID];
            ZDBFileUtil.createDirIfNotExists(userFolder);
            ZDBFileUtil.deleteFile(userFolder + File.separator + workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_NAME] + "_" + workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID]);
            performBackup(req, workspaceInfo, expDBDir);
            LOGGER.log(Level.INFO, "BACKUP COMPLETED FOR WORKSPACE :: {0}", workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID]);
        }
    }

    /**
     * Order matters: the metadata DataObject is fetched first, then it drives the image export and
     * the data-dictionary XML, and only then is the filled folder zipped into the output stream.
     */
    private void performBackup(ZDBRequest req, Object[] workspaceInfo, File expDBDir) {
        FileOutputStream fileOutputStream = null;
        Long workspaceId = (Long) workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_ID];
        try {
            fileOutputStream = new FileOutputStream(backUpPath + File.separator + workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_OWNER_ZUID] + File.separator +
                    workspaceInfo[ZAOPWorkspaceBackupConstants.WORKSPACE_NAME] + "_" + workspaceId + ZAOPWorkspaceBackupConstants.ZIP_FILETYPE);
            DataObject dao = ZDBMetaDataFetchUtil.getCompleteDatabaseForXML(workspaceId, req, false, false, false);
            ZDBExportAPI.writeDFSImagesInOutputStream(req, expDBDir, dao, workspaceId);
            File ddXMLFile = ZDBFileUtil.createNewFile(expDBDir.getAbsolutePath(), "___ZDBDATADICTIONARY.xml");
            ZDBGeneralUtil.writeDOAsFile(dao, false, null, ddXMLFile);
            ZDBFileUtil.exportZippedFolder(fileOutputStream, expDBDir);
        } catch (Exception e) {
            // A failure is logged per workspace and not rethrown, so the loop in exportBackupAsZIP
            // goes on with the next workspace.
            LOGGER.log(Level.SEVERE, "EXCEPTION WHILE CREATING BACKUP FOR WORKSPACE : {0} :: TRACE : {1}", new Object[]{workspaceId, e});
        } finally {
            // Runs on success and failure alike, removing the temporary export folder and closing
            // the zip stream, which may be only partly written.
            try {
                ZDBFileUtil.deleteDir(expDBDir);
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "EXCEPTION WHILE POST BACKUP PROCESS :: TRACE:", e);
            }
        }
    }

    /**
     * The three ints are positions of the id, name and owner columns in each query row; the
     * strings are file suffixes and the backup folder name.
     */
    public interface ZAOPWorkspaceBackupConstants {
        int WORKSPACE_ID = 0;
        int WORKSPACE_NAME = 1;
        int WORKSPACE_OWNER_ZUID = 2;
        String ZIP_FILETYPE = ".zip";
        String MIGRATION_FILETYPE = ".wsatpt";
        String ENCRYPTED_FILE_EXTENSION = ".encrypted";
        String BACKUP_FOLDER_NAME = "Backup";
    }

}
