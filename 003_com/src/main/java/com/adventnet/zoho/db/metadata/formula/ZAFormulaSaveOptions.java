package com.adventnet.zoho.db.metadata.formula;

public class ZAFormulaSaveOptions {
    public static Object getDateAsDateMigSaveOptions() {
        throw new UnsupportedOperationException("ZAFormulaSaveOptions.getDateAsDateMigSaveOptions not written yet");
    }
}
