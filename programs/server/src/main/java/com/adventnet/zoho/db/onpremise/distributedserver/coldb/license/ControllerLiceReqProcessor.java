/*
 * Names the license request processor and lists the directories under the server home that it
 * hands to its base class for deletion.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.license;

import com.zoho.onprem.fw.pc.core.components.multiapp.license.AbstractAppLicenseReqProcessor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class ControllerLiceReqProcessor extends AbstractAppLicenseReqProcessor {

    /**
     * Read once at class load: the SERVER_HOME environment variable wins, otherwise the
     * server.home system property is used.
     */
    public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");

    private static final ControllerLiceReqProcessor INSTANCE = new ControllerLiceReqProcessor();

    private ControllerLiceReqProcessor () {}

    public static ControllerLiceReqProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    protected List<Path> getFilesToDelete() {
        // Seven fixed directories, returned as an unmodifiable list; the rocksdb entry points at
        // its data subdirectory, not the whole folder.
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

    public static String getReqProcessorName () {
        return "PC_CONTROLLER_REQ_PROCESSOR";
    }
}
