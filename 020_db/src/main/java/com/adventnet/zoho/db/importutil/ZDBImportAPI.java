package com.adventnet.zoho.db.importutil;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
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
    public static Object createCompleteDB(ZDBRequest request, String name, boolean flag, boolean flag3, boolean flag4, Object obj, DCMImport dCMImport) {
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
