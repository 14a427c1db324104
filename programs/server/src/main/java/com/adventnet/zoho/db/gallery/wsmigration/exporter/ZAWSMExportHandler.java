package com.adventnet.zoho.db.gallery.wsmigration.exporter;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metaexpimp.ConfigurationInclusion;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports workspaces for a migration: each workspace's data dictionary and images go into a folder
 * named after the request's file name, the folder is zipped and the zip encrypted beside it as
 * &lt;folder&gt;.encrypted (keyed by the folder's name). The folder's name is left in the request attribute
 * COMPRESSED_FOLDER_NAME_ATTRIBUTE.
 */
public class ZAWSMExportHandler {
    private static final Logger LOGGER = Logger.getLogger(ZAWSMExportHandler.class.getName());
    public static final String COMPRESSED_FOLDER_NAME_ATTRIBUTE = "COMPRESSED_FOLDER_NAME_ATTRIBUTE"; // No I18N

    private final WSMExportRequest exportRequest;

    public ZAWSMExportHandler(WSMExportRequest wSMExportRequest) {
        this.exportRequest = wSMExportRequest;
    }

    public void migrateExportWorkspaces() throws Exception {
        ZDBRequest req = exportRequest.request;
        File baseDir = exportRequest.exportDir.orElse(new File(ZDBExportUtil.EXPORT_DIR));
        String folderName = exportRequest.fileName + "_" + ZDBFileUtil.getUniqueNumber();
        File folder = ZDBFileUtil.createDirIfNotExists(baseDir + File.separator + folderName);
        LOGGER.log(Level.INFO, "Migration {0}: exporting workspaces {1} into {2}", new Object[]{exportRequest.migrationId, exportRequest.workspaceIds, folder}); // No I18N
        boolean onlyDBAndCurrentOwner = !exportRequest.inclusion.isIncluded(ConfigurationInclusion.USERS);
        boolean withConnectors = exportRequest.inclusion.isIncluded(ConfigurationInclusion.CONNECTORS);
        for (Long workspaceId : exportRequest.workspaceIds) {
            File workspaceDir = ZDBFileUtil.createDirIfNotExists(folder + File.separator + workspaceId);
            DataObject dao = ZDBMetaDataFetchUtil.getCompleteDatabaseForXML(workspaceId, req, onlyDBAndCurrentOwner, withConnectors, exportRequest.isDCMovement);
            ZDBExportAPI.writeDFSImagesInOutputStream(req, workspaceDir, dao, workspaceId);
            ZDBGeneralUtil.writeDOAsFile(dao, false, null, ZDBFileUtil.createNewFile(workspaceDir.getAbsolutePath(), "___ZDBDATADICTIONARY.xml")); // No I18N
        }
        File zipFile = new File(baseDir, folderName + ".zip"); // No I18N
        try (OutputStream out = new FileOutputStream(zipFile)) {
            if (exportRequest.password == null) {
                ZDBFileUtil.exportZippedFolder(out, folder);
            } else {
                ZDBFileUtil.exportZippedFolderWithPassword(out, folder, exportRequest.password);
            }
        }
        File encryptedFile = new File(baseDir, folderName + ".encrypted"); // No I18N
        try (InputStream in = new FileInputStream(zipFile);
             OutputStream out = FileEncryptAgent.getInstance().getEncryptOutputStream(folderName, new FileOutputStream(encryptedFile), false, EARUtil.REFRESH_TOKEN)) {
            in.transferTo(out);
        }
        req.setAttribute(COMPRESSED_FOLDER_NAME_ATTRIBUTE, folderName);
        if (exportRequest.deleteExportFolder) {
            ZDBFileUtil.deleteDir(folder);
            ZDBFileUtil.deleteFileIgnoreErrors(zipFile);
        }
        if (exportRequest.onExported != null) {
            exportRequest.onExported.accept(encryptedFile);
        }
    }
}
