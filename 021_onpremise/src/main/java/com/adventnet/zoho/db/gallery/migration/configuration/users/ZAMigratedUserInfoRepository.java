package com.adventnet.zoho.db.gallery.migration.configuration.users;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.List;

public class ZAMigratedUserInfoRepository {
    public static long getMigratedUsersInfoFromMailIds(ZDBRequest request, List<String> list) {
        throw new UnsupportedOperationException("ZAMigratedUserInfoRepository.getMigratedUsersInfoFromMailIds not written yet");
    }

    public static void updateMigratedUserInfoStatusAsActive(ZDBRequest request, List<Long> list) {
        throw new UnsupportedOperationException("ZAMigratedUserInfoRepository.updateMigratedUserInfoStatusAsActive not written yet");
    }
}
