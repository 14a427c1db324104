package com.adventnet.zoho.db.mail;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import org.json.JSONObject;

public class ZDBMailScheduleAPI {
    public static JSONObject checkRemoveUserOrGroupOrDelSchInDB(Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBMailScheduleAPI.checkRemoveUserOrGroupOrDelSchInDB not written yet");
    }

    public static void removeUserFromAllMailSchedules(Long id, String name, ArrayList arrayList, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBMailScheduleAPI.removeUserFromAllMailSchedules not written yet");
    }
}
