/*
 * Moves the stored mail configuration password from CryptoUtil encryption to EARUtil encryption. A
 * caller gets the shared instance from getInstance and calls migratemailconfig, which reads the
 * value with a named query, decrypts it, encrypts it again and writes it back with a second named
 * query, all inside one TransactionUtil callback.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.util.CryptoUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMailConfigMigration {
    private static OPMailConfigMigration migration = null;
    private static final Logger LOGGER = Logger.getLogger(OPMailConfigMigration.class.getName());

    public static OPMailConfigMigration getInstance() {
        if (migration == null) {
            migration = new OPMailConfigMigration();
        }
        return migration;
    }

    /**
     * Decrypts the stored mail configuration password and re-encrypts it using the EAR key
     */
    public void migratemailconfig() {
        try {
            LOGGER.log(Level.INFO, "migratemailconfig() started.");
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    String sql1 = SQLQueryAPI.getSQLString("GetMailConfigPassword");
                    String password = SQLQueryAPI.getFirstValue(sql1, null).toString();
                    // The stored value must still be in CryptoUtil form here; after a successful
                    // run it is in EARUtil form, so a second run would pass that form to
                    // CryptoUtil.decrypt.
                    password = CryptoUtil.decrypt(password);
                    password = EARUtil.encrypt(password);
                    String sql2 = SQLQueryAPI.getSQLString("ZROPMailConfigUpdatePassword", new Object[][]{
                            {"PASSWORD", password}
                    });
                    SQLQueryAPI.executeUpdate(sql2, null);
                    return true;
                }
            }, null);
            LOGGER.log(Level.INFO, "migratemailconfig() finished");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "migratemailconfig() failed. Exception - ", e);
        }
    }
}
