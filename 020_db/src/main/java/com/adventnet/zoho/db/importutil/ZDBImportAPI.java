package com.adventnet.zoho.db.importutil;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.Map;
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
    public static Long createCompleteDB(ZDBRequest request, String name, boolean flag, boolean flag3, boolean flag4, Object obj, DCMImport dCMImport) {
        throw new UnsupportedOperationException("ZDBImportAPI.createCompleteDB not written yet");
    }

    /** Creates an empty workspace of the user (a valid, unused name; default folder) and counts it; gives its id. */
    public static Long createDB(String name, String name1, ZDBRequest request) throws Exception {
        Long zuId = ZDBSecurityAPI.getZUID();
        ZDBPaymentAPI.isNewDBAllowed(zuId, true, request);
        String dbName = ZDBMetaDataUtil.validateDBName(name, zuId, true);
        DataObject dao = DataAccess.constructDataObject();
        Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, dbName, name1, false, "ZohoReports", zuId); // No I18N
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
     * user, or to the source's admin (oldAdminZUID) when the admin takes it over. Its tables are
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
            dbRow.set("OWNER_ZUID", isAdminTakeOver ? Long.valueOf(oldAdminZUID) : ZDBSecurityAPI.getZUID());
            dbRow.set("CREATEDTIME", now);
            dbRow.set("MODTIME", now);
            dao.updateRow(dbRow);
        }
        ZDBMetaDataAPI.createDatabase(dao, fillGeneratedVals, request, isCopyReports);
    }

    public static DataObject createDBFromXMLSource(ZDBRequestHttpImpl request, String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBImportAPI.createDBFromXMLSource not written yet");
    }

    public static void importTemplateDDXML(ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBImportAPI.importTemplateDDXML not written yet");
    }

    public static void importTemplateDDXML(ZDBRequest request, String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBImportAPI.importTemplateDDXML not written yet");
    }

    public static void populateTemplateFiles(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBImportAPI.populateTemplateFiles not written yet");
    }
}
