package com.adventnet.zoho.db.gallery.migration.configuration.users;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAMigratedUsersUtil {
    private static final Logger LOGGER = Logger.getLogger(ZAMigratedUsersUtil.class.getName());

    /**
     * Mails the invitation to the migrated users of the request (attribute MIGRATED_USERS) that were
     * still disabled, whom the activation mail skipped; returns their ZUIDs.
     */
    public static List<Long> sendInvitationMailForMigratedUsers(ZDBRequest request) throws Exception {
        List<Long> invitedZuids = new ArrayList<Long>();
        List<ZAMigratedUser> migratedUsers = (List<ZAMigratedUser>) request.getAttribute("MIGRATED_USERS");
        if (migratedUsers == null) {
            return invitedZuids;
        }
        String productName = ZADomainAPI.getProductName();
        String fromAddress = request.getEmailId();
        String serverUrl = ZADomainAPI.getServerAliasUrl(request);
        String sub = I18NAPI.get(request).f("zrop.user.activation.notification.mail.sub", productName);
        String body = I18NAPI.get(request).f("zrop.user.activation.notification.mail.body", productName, fromAddress, serverUrl);
        for (ZAMigratedUser migratedUser : migratedUsers) {
            if (migratedUser.isDisabled()) {
                ZDBMailUtil.send(sub, body, migratedUser.getEmailId(), null, fromAddress, true, true, null, null, null, null);
                invitedZuids.add(migratedUser.getZuid());
                LOGGER.log(Level.INFO, "Invitation mail sent to the migrated user {0}", migratedUser.getZuid()); // No I18N
            }
        }
        return invitedZuids;
    }
}
