/*
 * A single shared license-request processor for the multi-app setup. It supplies a fixed processor
 * name and the list of data directories under the server home that its base class works with.
 * Every path is built from one home directory that is resolved once, when the class loads.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.license;

import com.zoho.onprem.fw.pc.core.components.multiapp.license.AbstractAppLicenseReqProcessor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The multi-app license request processor.
 */
public class MultiAppLicReqProcessor extends AbstractAppLicenseReqProcessor {

    /**
     * The SERVER_HOME environment variable wins over the server.home system property, and the
     * value is read only once, at class load.
     */
    public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null
        ? System.getenv("SERVER_HOME")
        : System.getProperty("server.home");
    private static final MultiAppLicReqProcessor INSTANCE = new MultiAppLicReqProcessor();

    private MultiAppLicReqProcessor() {
    }

    public static MultiAppLicReqProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * Each path is resolved against SERVER_HOME, so with a home of /opt/srv the last entry becomes
     * /opt/srv/Backup.
     */
    protected List<Path> getFilesToDelete() {
        return List.of(
            Paths.get(SERVER_HOME, "op_files"),
            Paths.get(SERVER_HOME, "snapshots"),
            Paths.get(SERVER_HOME, "localdfsnonimgfiles"),
            Paths.get(SERVER_HOME, "pclocaldfs"),
            Paths.get(SERVER_HOME, "importeddata"),
            Paths.get(SERVER_HOME, "rocksdb", "data"),
            Paths.get(SERVER_HOME, "Backup")
        );
    }

    /**
     * The method is static so that MultiAppLicenseManager can report this name without holding an
     * instance.
     */
    public static String getReqProcessorName() {
        return "PC_APP_LICENSE_REQ_PROCESSOR";
    }
}
