/*
 * Shared names and paths for the microservice code: a start path read from the application
 * properties when the interface is initialised, the download and config locations built on it, the
 * file, directory and key names used for the DSML service, and the keys for request and status
 * maps. Classes implement the interface so that they can use these names unqualified.
 */
package com.adventnet.zoho.db.onpremise.microservices;

import com.zoho.sas.container.AppResources;

import java.io.File;

public interface ServiceConstants {

    /**
     * Service paths, names and files
     */
    String START_PATH = AppResources.getProperty("service.startPath");
    /**
     * Joined with the platform separator, while CONF_DIR below always joins with '/', giving
     * "Apps/DSML/conf" on every platform.
     */
    String DOWNLOAD_PATH = START_PATH + File.separator + "microservice";
    String DSML_SERVICE_NAME = "DSML";
    String SERVICE_CONFIG_PATH = START_PATH + File.separator + "conf" + File.separator + "microserviceConfig.json";
    String APPS_DIR = "Apps";
    String INSTALLER_SCRIPT_TEMP = "autoMLInstaller.txt";
    String INSTALLER_SCRIPT = "autoMLInstaller.sh";
    String SEPARATOR = "/";
    String CONF_DIR = APPS_DIR + SEPARATOR + DSML_SERVICE_NAME + SEPARATOR + "conf";
    String SECURITY_PRIVATE_KEY = "webapps/ROOT/WEB-INF/conf/security-privatekey.xml";
    String SECURITY_PROPERTIES_KEY = "webapps/ROOT/WEB-INF/security-properties.xml";
    String DSML_IAM_SERVICE_NAME = "aiops";
    String HEALTH_CHECK_API = "/api/onprem/v1/health";
    String PORT_PROP_FILE = "port.properties";
    String DSML_HTTPS_PORT_KEY = "dsml.https.port";


    /**
     * Request Keys
     */
    String SUCCESS = "success";
    String STATUS = "status";
    String FAILURE = "failure";
    String MESSAGE = "message";
    String STAGE = "stage";
    String ERROR_MSG = "errorMsg";
    String HOST = "host";
    String PORT = "port";
    String SERVER_ID = "serverId";
    String MACHINE_NAME = "machineName";
    String HAS_ROOT_PRIVILEGES = "hasRootPrivileges";

}
