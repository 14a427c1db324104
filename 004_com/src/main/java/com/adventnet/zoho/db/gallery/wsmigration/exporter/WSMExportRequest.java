package com.adventnet.zoho.db.gallery.wsmigration.exporter;

public class WSMExportRequest {
}
