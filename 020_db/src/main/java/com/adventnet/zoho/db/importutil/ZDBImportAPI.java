package com.adventnet.zoho.db.importutil;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dcm.DCMImport;

public class ZDBImportAPI {
    public static Object createCompleteDB(ZDBRequest request, String name, boolean flag, boolean flag3, boolean flag4, Object obj, DCMImport dCMImport) {
        throw new UnsupportedOperationException("ZDBImportAPI.createCompleteDB not written yet");
    }

    public static Long createDB(String name, String name1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBImportAPI.createDB not written yet");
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
