/*
 * Replaces the fixed default passwords of two admin accounts with generated ones and stores each
 * new password, encrypted, as a system property. The accounts are handled one after the other.
 * Each password is changed first and then persisted. If persisting fails, the password is changed
 * back to the default and the error is rethrown. The outer catch then logs only the message, so a
 * failure on the first account means the second account is never processed. The static IAM proxy
 * and user API fields are reassigned on every call.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler5340 {

    private static IAMProxy iamProxy = null;
    private static UserAPI userAPI = null;
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5340.class.getName());

    public static void changePassForOrgAdminAcc() {
        try {
            iamProxy = IAMProxy.getInstance();
            userAPI = iamProxy.getUserAPI();
            User opAdmin = userAPI.getUser("op+admin@zaop.com");
            // The generator's result is turned into a String before use. The same String is both
            // set as the password and encrypted for storage.
            String opAdminPass = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
            CSPersistenceAPIImpl.changePassword(opAdmin, "<OP_ADMIN_DEFAULT_PASSWORD>", opAdminPass, true);
            try {
                ZDBUtil.updateOrInsertSysPropValue("op.admin.default.user.pass", EARUtil.encrypt(opAdminPass));
            } catch (Exception e) {
                // Restore the previous password so the account stays usable when the property is not stored.
                CSPersistenceAPIImpl.changePassword(opAdmin, opAdminPass, "<OP_ADMIN_DEFAULT_PASSWORD>", true);
                throw e;
            }

            // This account is reached only after the first one's change and its property write
            // have both succeeded.
            User partnerAdmin = userAPI.getUser("hidden+partner+admin@op.com");
            String partnerAdminPass = String.valueOf(new ZROPIAMHandler.ZropPasswordGenerator().generatePassword());
            CSPersistenceAPIImpl.changePassword(partnerAdmin, "<PARTNER_ADMIN_DEFAULT_PASSWORD>", partnerAdminPass, true);
            try {
                ZDBUtil.updateOrInsertSysPropValue("hidden.partner.admin.user.pass", EARUtil.encrypt(partnerAdminPass));
            } catch (Exception e) {
                // Restore the previous password so the account stays usable when the property is not stored.
                CSPersistenceAPIImpl.changePassword(partnerAdmin, partnerAdminPass, "<PARTNER_ADMIN_DEFAULT_PASSWORD>", true);
                throw e;
            }

        } catch (Exception e) {
            // Only the exception message is logged, without its stack trace.
            LOGGER.log(Level.SEVERE, "Failed to change org admin password - {0}", e.getMessage());
        }
    }
}
