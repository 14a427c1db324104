/*
 * Holds shared constants for microservice code: filesystem paths rooted at the service.startPath
 * application property, relative paths inside an installed service, and the string keys used in
 * JSON results.
 */
package com.adventnet.zoho.db.onpremise.microservices;

import com.zoho.sas.container.AppResources;

import java.io.File;

public interface ServiceConstants {
    
    // File System Paths
    String START_PATH = AppResources.getProperty("service.startPath");
    /**
     * Resolved once when the interface initializes, and URLController creates its temp download
     * folders beneath it.
     */
    String DOWNLOAD_PATH = START_PATH + File.separator + "microservice";
    String DSML_SERVICE_NAME = "DSML"; 
    String SERVICE_CONFIG_PATH = START_PATH + File.separator+"conf" + File.separator+"microserviceConfig.json";
    String APPS_DIR =  "Apps";
    String INSTALLER_SCRIPT = "autoMLInstaller.sh";
    /**
     * This path is relative and not rooted at START_PATH; on Unix it reads Apps/DSML/conf.
     */
    String CONF_DIR = APPS_DIR + File.separator + DSML_SERVICE_NAME + File.separator + "conf";
    String SECURITY_PRIVATE_KEY = "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "conf" + File.separator +"security-privatekey.xml";
    String SECURITY_PROPERTIES_KEY = "webapps"+ File.separator + "ROOT" + File.separator +"WEB-INF" + File.separator +"security-properties.xml";
    String DSML_IAM_SERVICE_NAME = "aiops";
    String HEALTH_CHECK_API = "/api/onprem/v1/health";
    String PORT_PROP_FILE = "port.properties";
    String DSML_HTTPS_PORT_KEY = "dsml.https.port";


    /**
     * These values match the literal keys and status words that AbstractMicroServiceUtil writes
     * into its results, such as "status" and "errorMsg".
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
    
}
