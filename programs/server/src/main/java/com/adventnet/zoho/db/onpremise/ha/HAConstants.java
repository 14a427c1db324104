/*
 * Constants shared by the HA tooling: file-system locations under the server home, parameter keys
 * for primary and standby details, and validation result codes. Classes that implement this
 * interface, such as HAGeneralUtil, read them without qualification. The server home comes from
 * the SERVER_HOME environment variable, or else the server.home system property. Every path built
 * from it is fixed when the interface is first initialized, so later changes to either source are
 * not picked up.
 */
package com.adventnet.zoho.db.onpremise.ha;

import java.io.File;
import java.nio.file.Path;

public interface HAConstants {
    String SEPARATOR = File.separator;
    String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    public static final String HA_TOOLS_PATH = SERVER_HOME + SEPARATOR + "tools" + SEPARATOR + "ha";
    public static final String POSTGRES_TOOLS_PATH = SERVER_HOME + SEPARATOR + "tools" + SEPARATOR + "postgres";
    public static final String HA_CONF_PATH = SERVER_HOME + SEPARATOR + "conf" + SEPARATOR + "ha.conf";
    /**
     * Unlike the other paths, this one is relative, so it resolves against the process working
     * directory rather than the server home.
     */
    public static final String PORTPROPFILEPATH = ".." + SEPARATOR + "conf" + SEPARATOR + "port.properties";
    public static final String PGSQL_EXT_CONF = SERVER_HOME + SEPARATOR+"pgsql" + SEPARATOR + "ext_conf" + SEPARATOR + "00framework_ext.conf";
    String DEFAULT_LOGIN_VALUE = "dummy";
    String HA_PRIMARY_STARTUP_LOCKFILE = SERVER_HOME + File.separator + "bin" + File.separator + "ha_primary_firststartup.lock";
    String HA_STANDBY_STARTUP_LOCKFILE = SERVER_HOME + File.separator + "bin" + File.separator + "ha_standby_firststartup.lock";
    /**
     * Each bare file name here pairs with a full path below; for example,
     * HA_STANDBY_UPDATE_LOCKFILE is bin/ha_standby_update.lock under the server home.
     */
    String HA_STANDBY_UPDATE_LOCKFILENAME = "ha_standby_update.lock";
    String HA_STANDBY_UPDATE_LOCKFILE = SERVER_HOME + File.separator + "bin" + File.separator + "ha_standby_update.lock";
    String HA_PRIMARY_INFO_FILENAME = "primary_info.txt";
    String HA_PRIMARY_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + "primary_info.txt";
    String HA_PRIMARY_UPDATE_INFO_FILENAME = "primary_update_info.txt";
    String HA_PRIMARY_UPDATE_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + "primary_update_info.txt";
    String HA_DB_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + "ha_db_info.txt";
    /**
     * Path.of joins the parts with the platform separator, giving the same result as the
     * concatenated constants.
     */
    public static final String HA_CSTORE_RESYNC_LOCK = Path.of(SERVER_HOME, "bin", "ha_cstore_resync.lock").toString();

    String ACTION = "action";
    String PRIMARY_IP = "primaryServerIP";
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

    enum HA_VALIDATION_STATUS{
        DIFFERENT_BUILD_VERSION(2),
        DIFFERENT_OS_VERSION(3),
        HA_ALREADY_SETUP_IN_PRIMARY(4),
        HA_UNEXPECTED_ERROR(5),
        STATUS_SUCCESS(0);

        /**
         * The numeric code does not follow declaration order: STATUS_SUCCESS is declared last but
         * carries 0, so read status, not ordinal(), when a number is needed.
         */
        int status;

        HA_VALIDATION_STATUS(int status) {
            this.status = status;
        }
    }
}
