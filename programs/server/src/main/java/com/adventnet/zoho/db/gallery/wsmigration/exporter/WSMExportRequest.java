package com.adventnet.zoho.db.gallery.wsmigration.exporter;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metaexpimp.ConfigurationInclusion;
import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/** What a workspace migration export writes: the workspaces, the configurations with them, and where it goes. */
public class WSMExportRequest {
    final ZDBRequest request;
    final long migrationId;
    final String fileName;
    final String password;
    final Optional<File> exportDir;
    final List<Long> workspaceIds;
    final ConfigurationInclusion inclusion;
    final boolean isDCMovement;
    final boolean deleteExportFolder;
    final Consumer<File> onExported;

    /**
     * migrationId is -1 outside a tracked migration; a null password leaves the zip open; without an
     * export directory the export directory of the server is used; onExported, when given, gets the
     * encrypted file.
     */
    public WSMExportRequest(ZDBRequest request, long migrationId, String fileName, String password, Optional<File> exportDir,
                            List<Long> workspaceIds, ConfigurationInclusion inclusion, boolean isDCMovement, boolean deleteExportFolder,
                            Consumer<File> onExported) {
        this.request = request;
        this.migrationId = migrationId;
        this.fileName = fileName;
        this.password = password;
        this.exportDir = exportDir;
        this.workspaceIds = workspaceIds;
        this.inclusion = inclusion;
        this.isDCMovement = isDCMovement;
        this.deleteExportFolder = deleteExportFolder;
        this.onExported = onExported;
    }
}
