package com.adventnet.zoho.db.gallery.wsmigration.exporter;

public class ZAWSMExportHandler {
    public ZAWSMExportHandler(WSMExportRequest wSMExportRequest) {
        throw new UnsupportedOperationException("ZAWSMExportHandler constructor not written yet");
    }

    public void migrateExportWorkspaces() {
        throw new UnsupportedOperationException("ZAWSMExportHandler.migrateExportWorkspaces not written yet");
    }
}
