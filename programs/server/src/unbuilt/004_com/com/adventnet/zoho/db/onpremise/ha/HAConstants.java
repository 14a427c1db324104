/*
 * Shared HA constants: file system paths under the server home, request parameter names for
 * primary and standby details, and validation result codes. The paths are computed once when the
 * interface is initialized, so later changes to the environment or system property do not reach
 * them.
 */
package com.adventnet.zoho.db.onpremise.ha;

import java.io.File;

public interface HAConstants {
     String SEPARATOR = java.io.File.separator;
     /**
      * The SERVER_HOME environment variable takes precedence over the server.home system property.
      */
     String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
     String  HA_TOOLS_PATH = SERVER_HOME + SEPARATOR + "tools" + SEPARATOR + "ha";
     String  POSTGRES_TOOLS_PATH = SERVER_HOME + SEPARATOR + "tools" + SEPARATOR + "postgres";
     String  HA_CONF_PATH = SERVER_HOME + SEPARATOR +  "conf" + SEPARATOR + "ha.conf" ;
     /**
      * Unlike the other paths this one is relative, so it resolves against the process working
      * directory.
      */
     String  PORTPROPFILEPATH = ".."+SEPARATOR+"conf"+SEPARATOR+"port.properties";
     String  PGSQL_EXT_CONF = SERVER_HOME+SEPARATOR+"pgsql"+SEPARATOR+"ext_conf"+SEPARATOR+"00framework_ext.conf";
     String  DEFAULT_LOGIN_VALUE = "dummy";

     /**
      * Lock files sit under bin and the info files below sit under conf; the bare file names are
      * also exposed for code that needs them without the directory.
      */
     String HA_PRIMARY_STARTUP_LOCKFILE = SERVER_HOME + File.separator + "bin" + File.separator + "ha_primary_firststartup.lock";
     String HA_STANDBY_STARTUP_LOCKFILE = SERVER_HOME + File.separator + "bin" + File.separator + "ha_standby_firststartup.lock";
     String HA_STANDBY_UPDATE_LOCKFILENAME = "ha_standby_update.lock";
     String HA_STANDBY_UPDATE_LOCKFILE = SERVER_HOME + File.separator + "bin" + File.separator + HA_STANDBY_UPDATE_LOCKFILENAME;

     String HA_PRIMARY_INFO_FILENAME = "primary_info.txt";
     String HA_PRIMARY_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + HA_PRIMARY_INFO_FILENAME;
     String HA_DB_INFO_FILENAME = "ha_db_info.txt";
     String HA_DB_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + HA_DB_INFO_FILENAME;
     String HA_PRIMARY_UPDATE_INFO_FILENAME = "primary_update_info.txt";
     String HA_PRIMARY_UPDATE_INFO_FILE = SERVER_HOME + File.separator + "conf" + File.separator + HA_PRIMARY_UPDATE_INFO_FILENAME;
     //HA Server constants
     String  ACTION = "action";
     /**
      * Parameter names for the primary and standby machine details start here.
      */
     String PRIMARY_IP = "primaryServerIP";
     String  DATABASE_REPLICATION_PASSWORD =   "databaseReplPassword";
     String  PRIMARY_MACHINE_USERNAME = "primaryMachineUsername";
     String  PRIMARY_MACHINE_PASSWORD =   "primaryMachinePassword";
     String  PRIMARY_WEB_SERVER_PORT = "primaryWebServerPort";
     String  PRIMARY_DB_PORT = "primaryDBPort";
     String  PRIMARY_INSTALL_DIR = "primaryInstallDir";

     String STANDBY_IP = "standbyServerIP";
     String  STANDBY_MACHINE_USERNAME = "standbyMachineUsername";
     String STANDBY_MACHINE_PASSWORD = "standbyMachinePassword";
     String  STANDBY_WEB_SERVER_PORT = "standbyWebServerPort";
     String  STANDBY_DB_PORT = "standbyDBPort";
     String  STANDBY_INSTALL_DIR = "standbyInstallDir";
     String  STANDBY_BUILD_VERSION = "standbyBuildVersion";
     String  STANDBY_OS = "standbyOS";
     String  SERVER_TYPE = "serverType";

     /**
      * Status values do not follow declaration order: STATUS_SUCCESS is declared last yet has
      * value 0, and 1 is unused, so compare status rather than ordinal().
      */
     enum HA_VALIDATION_STATUS{

          DIFFERENT_BUILD_VERSION (2),
          DIFFERENT_OS_VERSION(3),
          HA_ALREADY_SETUP_IN_PRIMARY (4),
          HA_UNEXPECTED_ERROR (5),
          STATUS_SUCCESS (0);

          int status;
          HA_VALIDATION_STATUS(int status){
               this.status =status;
          }
     }

}
