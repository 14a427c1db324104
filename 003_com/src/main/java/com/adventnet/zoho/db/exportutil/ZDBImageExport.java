package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

public class ZDBImageExport {
    public static void allowedPwdLogoOptInImg(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBImageExport.allowedPwdLogoOptInImg not written yet");
    }

    public static Long getDBIdFromObjId(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBImageExport.getDBIdFromObjId not written yet");
    }

    public static void setExportSettings(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBImageExport.setExportSettings not written yet");
    }
}
