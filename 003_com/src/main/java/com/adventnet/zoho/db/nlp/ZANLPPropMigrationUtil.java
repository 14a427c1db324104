package com.adventnet.zoho.db.nlp;

public class ZANLPPropMigrationUtil {
    public static boolean updateSynonymsForDatabaseFromTemplate(Long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZANLPPropMigrationUtil.updateSynonymsForDatabaseFromTemplate not written yet");
    }
}
