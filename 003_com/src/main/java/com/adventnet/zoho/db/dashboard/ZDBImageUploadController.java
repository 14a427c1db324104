package com.adventnet.zoho.db.dashboard;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class ZDBImageUploadController {
    public static String[] split(String name) {
        throw new UnsupportedOperationException("ZDBImageUploadController.split not written yet");
    }

    public static String updateURLsAndAddFileIds(List<DFSFileInfo> list, String name, Long id, Long id3, String name4, ZDBRequestHttpImpl request, HashMap<String,String> hashMap, HashMap<String,String> hashMap7, JSONObject json) {
        throw new UnsupportedOperationException("ZDBImageUploadController.updateURLsAndAddFileIds not written yet");
    }
}
