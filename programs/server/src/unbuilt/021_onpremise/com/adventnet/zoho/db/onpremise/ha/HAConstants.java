/*
 * Constants for the high-availability setup. Paths to tools, config, lock and info files are built
 * once from the server home directory. An enum holds numeric validation result codes. The
 * remaining string keys name the primary and standby server settings. Interface fields are
 * implicitly public static final.
 */
package com.adventnet.zoho.db.onpremise.ha;

import java.io.File;
import java.nio.file.Path;

public interface HAConstants {
    String SEPARATOR = File.separator;
    /**
     * Uses the SERVER_HOME environment variable if set, otherwise the server.home system property.
     * It is read once at interface initialization. If both are missing, the concatenated paths
     * below begin with the text "null".
     */
    String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    String HA_TOOLS_PATH = SERVER_HOME + SEPARATOR + "tools" + SEPARATOR+"ha";
    String POSTGRES_TOOLS_PATH = SERVER_HOME + SEPARATOR + "tools" + SEPARATOR + "postgres";
    String HA_CONF_PATH = SERVER_HOME + SEPARATOR + "conf" + SEPARATOR +"ha.conf";
    /**
     * Unlike the other paths, this one is relative to the process working directory, not
     * SERVER_HOME.
     */
    String PORTPROPFILEPATH = ".." + SEPARATOR + "conf" + SEPARATOR + "port.properties";
    String PGSQL_EXT_CONF =
            SERVER_HOME + SEPARATOR + "pgsql" + SEPARATOR + "ext_conf" + SEPARATOR + "00framework_ext.conf";
    String DEFAULT_LOGIN_VALUE = "dummy";

    String HA_PRIMARY_STARTUP_LOCKFILE = SERVER_HOME  + File.separator + "bin" + File.separator + "ha_primary_firststartup.lock";
    String  HA_STANDBY_STARTUP_LOCKFILE = SERVER_HOME  + File.separator + "bin" + File.separator + "ha_standby_firststartup.lock";
    /**
     * Each *_FILENAME holds the bare name, and its paired *_FILE joins that name under
     * SERVER_HOME's bin or conf directory.
     */
    String HA_STANDBY_UPDATE_LOCKFILENAME = "ha_standby_update.lock";
    String HA_STANDBY_UPDATE_LOCKFILE = SERVER_HOME + File.separator + "bin" + File.separator + "ha_standby_update.lock";

    String HA_PRIMARY_INFO_FILENAME = "primary_info.txt";
    String HA_PRIMARY_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + "primary_info.txt";
    String HA_DB_INFO_FILENAME = "ha_db_info.txt";
    String HA_DB_INFO_FILE = SERVER_HOME +  File.separator + "conf" + File.separator + "ha_db_info.txt";

    String HA_PRIMARY_UPDATE_INFO_FILENAME = "primary_update_info.txt";
    String HA_PRIMARY_UPDATE_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + "primary_update_info.txt";

    String HA_CSTORE_RESYNC_LOCK = Path.of(HAConstants.SERVER_HOME, "bin", "ha_cstore_resync.lock").toString();

    /**
     * STATUS_SUCCESS maps to 0 and each failure case to 2 through 5.
     */
    enum HA_VALIDATION_STATUS {
        DIFFERENT_BUILD_VERSION(2),
        DIFFERENT_OS_VERSION(3),
        HA_ALREADY_SETUP_IN_PRIMARY(4),
        HA_UNEXPECTED_ERROR(5),
        STATUS_SUCCESS(0),;

        /**
         * There is no getter, so callers read this field directly.
         */
        int status;

        HA_VALIDATION_STATUS(int status) {
            this.status = status;
        }
    }

    /**
     * Keys describing the primary server; the block after it mirrors these for the standby server.
     */
    String ACTION = "action";
    String PRIMARY_IP = "primaryServerIP";
    String DATABASE_REPLICATION_PASSWORD = "databaseReplPassword";
    String PRIMARY_MACHINE_USERNAME = "primaryMachineUsername";
    String PRIMARY_MACHINE_PASSWORD = "primaryMachinePassword";
    String PRIMARY_WEB_SERVER_PORT = "primaryWebServerPort";
    String PRIMARY_DB_PORT = "primaryDBPort";
    String PRIMARY_INSTALL_DIR = "primaryInstallDir";

    String STANDBY_IP = "standbyServerIP";
    String STANDBY_MACHINE_USERNAME = "standbyMachineUsername";
    String STANDBY_MACHINE_PASSWORD = "standbyMachinePassword";
    String STANDBY_WEB_SERVER_PORT = "standbyWebServerPort";
    String STANDBY_DB_PORT = "standbyDBPort";
    String STANDBY_INSTALL_DIR = "standbyInstallDir";
    String STANDBY_BUILD_VERSION = "standbyBuildVersion";
    String STANDBY_OS = "standbyOS";
    String SERVER_TYPE = "serverType";

}
