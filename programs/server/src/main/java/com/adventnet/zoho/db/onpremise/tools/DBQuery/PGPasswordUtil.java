/*
 * Reads the password stored for the "postgres" database user from the DBCredentialsAudit table and
 * can replace it with a random one. The read happens while the object is constructed: if no
 * RelationalAPI exists yet, the data dictionary from meta.jar under server.home/lib is registered
 * and the relational API is initialized from server.home/conf before the query runs.
 * changeSuperUserPassword uses the fetched value as the current password, keeps the new one in the
 * field, and records a changed flag plus the encrypted new password as system properties. main
 * builds one instance, logs the value when found, and exits.
 */
package com.adventnet.zoho.db.onpremise.tools.DBQuery;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.mickey.tools.ChangePassword;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will give you the Postgres 'postgres' user password
 */
public class PGPasswordUtil {

    public static final Logger LOGGER = Logger.getLogger(PGPasswordUtil.class.getName());

    private static final String DEFAULT_USER_NAME = "postgres";

    /**
     * Must stay above superUserPassword: field initializers run in textual order and the lookup
     * below uses this name in its criteria, so swapping the two declarations would query with
     * null.
     */
    private String superUserName = DEFAULT_USER_NAME;
    /**
     * Null when no row matches or when the lookup throws; the exception is only logged, so
     * construction itself never fails on it.
     */
    private String superUserPassword = PGPasswordUtil.this.fetchSuperUserPasswordFromDB();

    public String getSuperUserPassword() {
        return superUserPassword;
    }

    public String getSuperUserName() {
        return superUserName;
    }

    private String fetchSuperUserPasswordFromDB() {
        try {
            // An existing RelationalAPI is reused; otherwise the data dictionary is registered
            // first and only then is the API initialized from the conf directory.
            if (RelationalAPI.getInstance() == null) {
                String libPath = System.getProperty("server.home") + File.separator + "lib";
                URL url = null;
                url = new URL("jar:file:" + libPath + "/meta.jar!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml");
                MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
                PersistenceInitializer.initializeRelationalAPI(System.getProperty("server.home") + File.separator + "conf");
            }
            DataObject dao = DataAccess.get("DBCredentialsAudit", new Criteria(new Column("DBCredentialsAudit", "USERNAME"), superUserName, 0));

            Iterator<Row> iterator = dao.getRows("DBCredentialsAudit");
            if(!iterator.hasNext()) {
                return null;
            }
            // If several rows match, only the PASSWORD of the first returned row is used.
            Row row = iterator.next();
            return (String) row.get("PASSWORD");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting super user password from DB: ", e);
        }
        return null;
    }

    public void changeSuperUserPassword() {
        try {
            String newPassword = PersistenceUtil.generateRandomPassword();
            LOGGER.log(Level.SEVERE, "Changing the postgres user password");
            // The current password passed here is the one fetched at construction.
            ChangePassword.changePassword(RelationalAPI.getInstance().getDBAdapter(), superUserName, superUserPassword, newPassword);
            // The field and both system properties change only after the database call returns; if
            // a property write then throws, the error is logged while the database already holds
            // the new password.
            superUserPassword = newPassword;
            ZDBUtil.updateOrInsertSysPropValue("zrop.postgres.user.pass.changed", "true");
            ZDBUtil.updateOrInsertSysPropValue("zrop.postgres.user.password", EARUtil.encrypt(newPassword));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while changing DB Password : ", e);
        }
    }

    public static void main(String[] args) {
        try {
            PGPasswordUtil passwordUtil = new PGPasswordUtil();
            String password = passwordUtil.getSuperUserPassword();
            if (password != null) {
                LOGGER.log(Level.INFO, "Postgres User Password  :::  {0}", password);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch the DB Password");
        }
        // Exits with status 0 whether or not a password was found or an exception occurred.
        System.exit(0);
    }
}
