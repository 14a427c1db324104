/*
 * Upgrade steps for build 6440, reached through one lazily created instance. migrate creates
 * bin/isc_key.lock and runs the ISC key generator's setKey over its default file list plus the
 * private-key file of the codestudio webapp. It then stores zrop.publickey.stored.in.iam as false.
 * postDataMigration, which the handler runs in a later phase, copies security-privatekey.xml from
 * the server conf folder into the ROOT webapp, replacing any copy there. Each step logs and
 * swallows its own errors, so a failure does not stop the caller.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.servicelauncher.util.ISCKeyGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6440 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6440.class.getName());
    private static OPMigrationHandler6440 instance = null;
    private static final String HOME = System.getProperty("user.dir");
    private static final String LCK_FILE = HOME + File.separator + "bin" + File.separator + "isc_key.lock";

    /**
     * Created on the first call; the instance holds no fields, so every caller gets the same
     * stateless object.
     */
    public static OPMigrationHandler6440 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6440();
        }
        return instance;
    }

    public void migrate() {
        LOGGER.info("6440 Migration Started");
        updatePublicAndPrivateKeys();
        LOGGER.info("6440 Migration Completed");
    }

    private void updatePublicAndPrivateKeys() {
        try {
            File lockFile = new File(LCK_FILE);
            // createNewFile leaves an existing file as it is and returns false, so a rerun does
            // not fail here; this method does not delete the file afterwards.
            lockFile.createNewFile();
            ISCKeyGenerator iscKeyGenerator = new ISCKeyGenerator() {
                @Override
                protected List<Path> filesToUpdateKey() {
                    List<Path> filePaths = super.filesToUpdateKey();
                    // Adds the codestudio webapp's security-privatekey.xml to the list the
                    // generator returns by default, so setKey updates that file along with the
                    // others. This relies on super returning a list that can be added to.
                    filePaths.add(Paths.get(PCUtil.getServerHome().toString(), "webapps", "codestudio", "WEB-INF", "security-privatekey.xml"));
                    return filePaths;
                }
            };
            iscKeyGenerator.setKey();
            // Runs only after setKey returns, so if key generation throws, the property is left
            // unchanged.
            ZDBUtil.updateOrInsertSysPropValue("zrop.publickey.stored.in.iam", "false");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating public and private keys", e);
        }
    }

    public void postDataMigration() {
        try {
            Path webapps_path = Paths.get(PCUtil.getServerHome().toString(), "webapps", "ROOT", "WEB-INF", "conf", "security-privatekey.xml");
            Path conf_path = Paths.get(PCUtil.getServerHome().toString(), "conf", "security-privatekey.xml");
            // If the source file is absent, nothing is copied and nothing is logged; a missing
            // ROOT/WEB-INF/conf folder makes the copy throw, and that error is logged.
            if(Files.exists(conf_path)) {
                Files.copy(conf_path, webapps_path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while copying security-privatekey.xml to ROOT webapp", e);
        }
    }
}
