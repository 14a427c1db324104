package com.adventnet.zoho.db.gallery.migration.configuration.users;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.List;

public class ZAMigratedUsersUtil {
    public static List<Long> sendInvitationMailForMigratedUsers(ZDBRequest request) {
        throw new UnsupportedOperationException("ZAMigratedUsersUtil.sendInvitationMailForMigratedUsers not written yet");
    }
}
