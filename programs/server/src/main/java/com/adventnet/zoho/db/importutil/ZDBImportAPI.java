package com.adventnet.zoho.db.importutil;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.lingala.zip4j.core.ZipFile;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dcm.DCMImport;

public class ZDBImportAPI {
    /** Name of the data dictionary (the workspace's metadata rows as XML) in a backup zip. */
    private static final String DATA_DICTIONARY_FILE = "___ZDBDATADICTIONARY.xml";

    /**
     * Restores a backup zip (request attribute FILE_INPUT_STREAM; opened with the password when it
     * is encrypted) as the user's workspace dbName: the rows of its data dictionary are stored with
     * the tables they describe, and with withData each table is loaded from its CSV file (the
     * table's name made file-friendly, further parts with "_2", "_3" and so on). A DCM import gets
     * its sharing entries mapped first. Gives the workspace's id.
     */
    public static Long createCompleteDB(ZDBRequest request, String dbName, boolean withData, boolean fillGeneratedVals, boolean isCopyReports, Object password, DCMImport dCMImport) throws Exception {
        File dir = Files.createTempDirectory("zdbbackup").toFile();
        try {
            File zip = new File(dir, "backup.zip");
            try (InputStream in = (InputStream) request.getAttribute("FILE_INPUT_STREAM")) {
                Files.copy(in, zip.toPath());
            }
            ZipFile zipFile = new ZipFile(zip);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(String.valueOf(password));
            }
            File extracted = new File(dir, "files");
            zipFile.extractAll(extracted.getPath());

            DataObject dao = readDataDictionary(new File(extracted, DATA_DICTIONARY_FILE).getPath());
            if (dCMImport != null) {
                dCMImport.updateSharingInfo(dao);
            }
            Row dbRow = dao.getFirstRow("ZDBDatabase");
            Object desc = dbRow.get("DESCRIPTION");
            Object createdByService = dbRow.get("CREATEDBYSERVICE");
            Object exporter = dbRow.get("OWNER_ZUID");
            importDatabase(dao, dbName, desc == null ? "" : desc.toString(), false, request, fillGeneratedVals, createdByService == null ? "ZohoReports" : createdByService.toString(), exporter == null ? 0L : (Long) exporter, false, isCopyReports); // No I18N
            Long dbId = (Long) valueOf(dao.getFirstRow("ZDBDatabase").get("ID"));
            if (withData) {
                Iterator<Row> objects = dao.getRows("ZDBDBObject");
                while (objects.hasNext()) {
                    Row object = objects.next();
                    if (Integer.valueOf(0).equals(object.get("TYPE"))) {
                        loadTableData(request, (Long) valueOf(object.get("ID")), dbId, extracted, ZDBExportUtil.convertToFileNameFriendly((String) object.get("NAME")));
                    }
                }
            }
            return dbId;
        } finally {
            ZDBFileUtil.deleteDir(dir);
        }
    }

    /** Uploads the table's CSV parts (name, name_2, ...) as one batch import, the last part closing it. */
    private static void loadTableData(ZDBRequest request, Long objId, Long dbId, File dir, String fileName) throws Exception {
        ArrayList<File> parts = new ArrayList<>();
        for (File part = new File(dir, fileName); part.isFile(); part = new File(dir, fileName + "_" + (parts.size() + 1))) {
            parts.add(part);
        }
        if (parts.isEmpty()) {
            return;
        }
        // The import settings of the exported CSV (comma, double quotes, a header line, dates as milliseconds): its rows are appended to the
        // restored table's own columns, leaving out the row id (__ZDBID) that the export writes first.
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("FILETYPE", "CSV");
        settings.put("LOCATION", "LOCALDRIVE");
        settings.put("ZDBFILENAME", fileName);
        settings.put("ZDBEXIMPORTTYPE", "APPEND");
        settings.put("FIRSTROWISFIELDS", Boolean.TRUE);
        settings.put("ZOHO_DATE_FORMAT", ZDBImportConstants.MILLI);
        settings.put("ZOHO_DELIMITER", 0);
        settings.put("ZOHO_QUOTED", 2);
        settings.put("ZOHO_SKIPTOP", 0);
        settings.put("ZOHO_COMMENTCHAR", "");
        settings.put("ZOHO_THOUSAND_SEP", 0);
        settings.put("ZOHO_DECIMAL_SEP", 0);
        settings.put("ZOHO_ONIMPORTERROR", 0);
        settings.put("CANADDNEWCOLUMN", Boolean.FALSE);
        DataUploadHandler handler = new DataUploadHandler(request, Boolean.TRUE, parts.size() == 1, objId, dbId, null, null, null, settings, ZDBImportAPI.class.getName(), Boolean.TRUE, Boolean.FALSE);
        for (int i = 0; i < parts.size(); i++) {
            ImportResult ir = handler.upload(parts.get(i));
            if (i == parts.size() - 2) {
                handler = new DataUploadHandler(ir.impIdStr, Boolean.TRUE);
            }
        }
    }

    private static Object valueOf(Object value) {
        return value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value;
    }

    /** Creates an empty workspace of the user (a valid, unused name; default folder) and counts it; gives its id. */
    public static Long createDB(String name, String description, ZDBRequest request) throws Exception {
        Long zuId = ZDBSecurityAPI.getZUID();
        ZDBPaymentAPI.isNewDBAllowed(zuId, true, request);
        String dbName = ZDBMetaDataUtil.validateDBName(name, zuId, true);
        DataObject dao = DataAccess.constructDataObject();
        Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, dbName, description, false, "ZohoReports", zuId); // No I18N
        ImportDataController.createDefaultFolder(request, dbId, dao);
        ZDBMetaDataUtil.addDBPropDynamicColumn(dao, dbId);
        ZDBPersistenceUtil.add(dao);
        Long newDBId = (Long) dao.getFirstValue("ZDBDatabase", "ID");
        ZRResource.updateUserDBCount(1, zuId);
        ZRResource.updateDBResource(new Object[][] {}, newDBId);
        return newDBId;
    }

    /**
     * Stores fetched (copied) metadata for the user: its tables are made in the data store, then
     * its rows added. For copied reports, the workspaces they read are looked up as the user.
     */
    public static void importDBConfig(DataObject dao, boolean fillGeneratedVals, String emailId, boolean isCopyReports, long zuId) throws Exception {
        ZDBRequest req = ZDBRequest.getDummyRequest(emailId, emailId, "IMPORTDBCONFIG", zuId); // No I18N
        ZDBMetaDataAPI.createDatabase(dao, fillGeneratedVals, req, isCopyReports);
    }

    /** Points the copied sub folders (ZDBFolder rows) at the new ids of their parent folders, which idMap holds under "ZDBFolder_<old id>". */
    public static void updatesubFolderParentIds(DataObject dao, Map<String, Object> idMap) throws Exception {
        Iterator<Row> it = dao.getRows("ZDBFolder");
        while (it.hasNext()) {
            Row folder = it.next();
            Object parentId = folder.get("PARENTFOLDERID");
            if (parentId != null && idMap.containsKey("ZDBFolder_" + parentId)) {
                folder.set("PARENTFOLDERID", idMap.get("ZDBFolder_" + parentId));
                dao.updateRow(folder);
            }
        }
    }

    /**
     * Stores a copied workspace (dao) under its new name and description: the copy belongs to the
     * user, also when the user takes over the source admin's (oldAdminZUID) workspace, and so do the
     * views that the source admin owned, created or last modified. Its tables are
     * made in the data store, then its rows added.
     */
    public static void importDatabase(DataObject dao, String name, String description, boolean isPublic, ZDBRequest request, boolean fillGeneratedVals, String createdByService, long oldAdminZUID, boolean isAdminTakeOver, boolean isCopyReports) throws Exception {
        Row dbRow = dao.getFirstRow("ZDBDatabase");
        if (dbRow != null) {
            long now = System.currentTimeMillis();
            dbRow.set("NAME", name);
            dbRow.set("DESCRIPTION", description);
            dbRow.set("ISPUBLIC", isPublic);
            dbRow.set("CREATEDBYSERVICE", createdByService);
            dbRow.set("OWNER_ZUID", ZDBSecurityAPI.getZUID());
            dbRow.set("CREATEDTIME", now);
            dbRow.set("MODTIME", now);
            dao.updateRow(dbRow);
        }
        for (String[] owner : new String[][] {{"ZDBDBObject", "OWNER_ZUID"}, {"ZDBDBObject", "OWNER"}, {"ZDBDBObject", "CREATEDBY"}, {"ZDBDBObject", "MODIFIEDBY_ZUID"}, {"ZDBView", "OWNER_ZUID"}}) { // No I18N
            for (Iterator<Row> it = dao.getRows(owner[0]); it.hasNext();) {
                Row row = it.next();
                if (Long.valueOf(oldAdminZUID).equals(row.get(owner[1]))) {
                    row.set(owner[1], ZDBSecurityAPI.getZUID());
                    dao.updateRow(row);
                }
            }
        }
        ZDBMetaDataAPI.createDatabase(dao, fillGeneratedVals, request, isCopyReports);
    }

    /**
     * Creates a workspace of the user from the data dictionary XML file (its metadata rows), named
     * after the request's DBNAME or else the name in the file; gives the stored rows.
     */
    public static DataObject createDBFromXMLSource(ZDBRequestHttpImpl request, String xmlFilePath, boolean isCopyReports) throws Exception {
        return createDBFromDataDictionary(request, xmlFilePath, request.getParam("DBNAME"), isCopyReports);
    }

    public static void importTemplateDDXML(ZDBRequest request, String ddXmlPath) throws Exception {
        importTemplateDDXML(request, ddXmlPath, false);
    }

    /** Creates the template workspace that the data dictionary XML file describes, under the name it gives. */
    public static void importTemplateDDXML(ZDBRequest request, String ddXmlPath, boolean isCopyReports) throws Exception {
        createDBFromDataDictionary(request, ddXmlPath, null, isCopyReports);
    }

    /** Creates a workspace from each data dictionary XML file of the server's templates folder (conf/Templates). */
    public static void populateTemplateFiles(ZDBRequestHttpImpl request) throws Exception {
        File[] templates = new File(AppResources.getProperty("server.dir"), "conf/Templates").listFiles((d, name) -> name.endsWith(".xml")); // No I18N
        if (templates == null) {
            return;
        }
        Arrays.sort(templates);
        for (File template : templates) {
            importTemplateDDXML(request, template.getPath());
        }
    }

    /** The data dictionary's rows as new rows: their keys generated anew, each table and constraint named after its new id. */
    private static DataObject readDataDictionary(String xmlFilePath) throws Exception {
        DataObject dao = Xml2DoConverter.transform(xmlFilePath);
        DataAccess.fillGeneratedValues(dao);
        ZDBMetaDataUtil.setNamesBasedOnUVHID(dao, "TableDetails", 1, 3, "T_"); // No I18N
        ZDBMetaDataUtil.setNamesBasedOnUVHID(dao, "ConstraintDefinition", 1, 2, "CT_"); // No I18N
        return dao;
    }

    private static DataObject createDBFromDataDictionary(ZDBRequest request, String xmlFilePath, String dbName, boolean isCopyReports) throws Exception {
        DataObject dao = readDataDictionary(xmlFilePath);
        Row dbRow = dao.getFirstRow("ZDBDatabase");
        String name = ZDBMetaDataUtil.validateDBName(dbName != null ? dbName : (String) dbRow.get("NAME"), ZDBSecurityAPI.getZUID(), true);
        Object desc = dbRow.get("DESCRIPTION");
        Object createdByService = dbRow.get("CREATEDBYSERVICE");
        Object exporter = dbRow.get("OWNER_ZUID");
        importDatabase(dao, name, desc == null ? "" : desc.toString(), false, request, true, createdByService == null ? "ZohoReports" : createdByService.toString(), exporter == null ? 0L : (Long) exporter, false, isCopyReports); // No I18N
        return dao;
    }
}
