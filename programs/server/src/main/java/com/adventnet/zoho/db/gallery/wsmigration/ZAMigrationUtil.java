package com.adventnet.zoho.db.gallery.wsmigration;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.gallery.migration.configuration.users.ZAMigratedUser;
import com.adventnet.zoho.db.gallery.migration.configuration.users.ZAMigratedUserInfoRepository;
import com.adventnet.zoho.db.metaexpimp.ConfigurationInclusion;
import java.util.List;
import org.json.JSONObject;

public class ZAMigrationUtil {
    /** Whether the address belongs to a migrated user that is still disabled. */
    public static boolean checkIfDisabledMigratedUser(ZDBRequest request, String name) throws Exception {
        for (ZAMigratedUser migratedUser : ZAMigratedUserInfoRepository.getMigratedUsersInfoFromMailIds(request, List.of(name))) {
            if (migratedUser.isDisabled()) {
                return true;
            }
        }
        return false;
    }

    /** The configurations a workspace export carries by default (see ConfigurationInclusion). */
    public static JSONObject getDefaultConfigDets(boolean includeUsers, boolean includeConnectors) {
        JSONObject configDets = new JSONObject();
        configDets.put(ConfigurationInclusion.USERS, includeUsers);
        configDets.put(ConfigurationInclusion.CONNECTORS, includeConnectors);
        return configDets;
    }
}
