package com.adventnet.zoho.db.cloudupload;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import org.json.JSONArray;

public class ZRCloudUploadAPI {
    public static JSONArray getZSheetUploadHistory(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZRCloudUploadAPI.getZSheetUploadHistory not written yet");
    }
}
