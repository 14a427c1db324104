/*
 * Shared constant values: file paths rooted at the configured service start path, remote directory
 * names joined with a forward slash, and the JSON keys and status values used in service
 * responses. Interface fields are implicitly static and final, so START_PATH is read once when the
 * interface initializes, and every derived path reuses that value.
 */
package com.adventnet.zoho.db.onpremise.microservices;

import com.zoho.sas.container.AppResources;

import java.io.File;

public interface ServiceConstants {

    /**
     * If the property lookup yields null, string concatenation puts the text "null" into every
     * path built from it.
     */
    String START_PATH = AppResources.getProperty("service.startPath");
    String DOWNLOAD_PATH = START_PATH + File.separator + "microservice";
    String DSML_SERVICE_NAME = "DSML";
    String SERVICE_CONFIG_PATH = START_PATH + File.separator + "conf" + File.separator + "microserviceConfig.json";
    String APPS_DIR = "Apps";
    String INSTALLER_SCRIPT_TEMP = "autoMLInstaller.txt";
    String INSTALLER_SCRIPT = "autoMLInstaller.sh";
    /**
     * A fixed forward slash rather than File.separator, because it joins paths on the remote side,
     * as in getHomeDir's "Apps/" + appName.
     */
    String SEPARATOR = "/";
    String CONF_DIR = APPS_DIR + SEPARATOR + "DSML" + SEPARATOR + "conf";
    String SECURITY_PRIVATE_KEY = "webapps/ROOT/WEB-INF/conf/security-privatekey.xml";
    String SECURITY_PROPERTIES_KEY = "webapps/ROOT/WEB-INF/security-properties.xml";

    String DSML_IAM_SERVICE_NAME = "aiops";

    String HEALTH_CHECK_API = "/api/onprem/v1/health";

    String PORT_PROP_FILE = "port.properties";
    String DSML_HTTPS_PORT_KEY = "dsml.https.port";

    String SUCCESS = "success";
    String STATUS = "status";
    String FAILURE = "failure";
    String HAS_ROOT_PRIVILEGES = "hasRootPrivileges";
    String MESSAGE = "message";
    String STAGE = "stage";
    String ERROR_MSG = "errorMsg";
    String HOST = "host";
    String PORT = "port";
    String SERVER_ID = "serverId";
    String MACHINE_NAME = "machineName";

    String FAAS_CTL_ZIP_NAME = "faasctl.zip";
    String CODE_STUDIO_DEP_ZIP = "cs_lib.zip";
}
