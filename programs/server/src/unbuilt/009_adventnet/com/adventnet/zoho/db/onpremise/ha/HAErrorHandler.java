/*
 * Extends the default HA error handler so that each sync failure or replication result is first
 * reported over HTTPS to the peer server, and then the inherited handling runs. handleError always
 * reports an error under the name ALL. handleReplicationError decides from the platform and the
 * exit code whether the result counts as an error. sendReplicationStatus logs any failure instead
 * of throwing it.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.zoho.mickey.ha.DefaultErrorHandler;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HAErrorHandler extends DefaultErrorHandler {
    
    static final Logger LOGGER = Logger.getLogger(HAErrorHandler.class.getName());

    public HAErrorHandler() {
        
    }
    
    @Override
    public void handleError(HAException exp) {
        LOGGER.log(Level.INFO,"[HA] Error in HAErrorHandler {0}",exp.getMessage());
        // The result is reported under the name ALL with isError forced to true, whatever the
        // error code is.
        sendReplicationStatus(exp.getErrCode(), "ALL", "Error in Sync", true);
        super.handleError(exp);
    }
    
    @Override
    public void handleReplicationError(int exitCode, String dirName, String message, boolean onTakeOver) {
        boolean isError;
        // On Windows only exit code 16 counts as an error. Elsewhere 0, 23 and 24 do not, and
        // every other code does. For example, 8 on Windows reports false, 23 on Linux reports
        // false and 1 on Linux reports true.
        if(HAUtil.isWindows()) {
            if(exitCode == 16) {
                isError=true;
            }else{
                isError=false;
        }
        }else{
            if(exitCode == 0 || exitCode == 23 || exitCode == 24){
                isError=false;
            }else{
                isError=true;
        }
            }
        sendReplicationStatus(exitCode, dirName, message, isError);
        super.handleReplicationError(exitCode, dirName, message, onTakeOver);
        }
        
    public static void sendReplicationStatus(int exitCode, String dirName, String message, boolean isError) {
        try {
            // server.home takes precedence: it also sets server.dir and loads conf/app.properties.
            // Otherwise server.dir is copied into server.home and no file is loaded.
            if (System.getProperty("server.home") != null) {
                AppResources.setProperty("server.dir", System.getProperty("server.home"));
                AppResources.setProperty("server.home", System.getProperty("server.home"));
                AppResources.load(null, System.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties");
            } else {
                String serverHome = System.getProperty("server.dir");
                if (serverHome != null) {
                    AppResources.setProperty("server.home", serverHome);
                }
            }
            HAConfig config = OPHAUtil.getHAConfig();
            // The target is the /ha/setupmaster path on the peer IP, at the connector port taken
            // from the HA configuration.
            String url = "https://"+config.getPeerIP()+":" + config.connectorPort() + "/ha/setupmaster";
            LOGGER.log(Level.INFO,"[HA] Sending replication status to {4} ==> exitcode : {0} , Dirname : {1} , Message : {2} , isError : {3}",new Object[]{exitCode,dirName,message,isError,url});
        TargetURL method = new TargetURL(url, TargetURL.Method.GET);
            // Both timeouts are 10 seconds, which limits how long a report can delay the inherited
            // handling that follows.
            method.setConnectTimeOut(10000);
            method.setRequestTimeOut(10000);
        method.addParam("action", "updateHAFileReplicationStatus", false, false, false);
        method.addParam("exitcode", String.valueOf(exitCode), false, false, false);
        method.addParam("dirname", dirName, false, false, false);
        method.addParam("message", message, false, false, false);
        method.addParam("iserror", String.valueOf(isError), false, false, false);
            int status = method.execute(true);
            LOGGER.log(Level.INFO,"[HA] HTTP Replication status code {0}",status);
        }catch(Exception ex) {
            LOGGER.log(Level.INFO,"[HA] Exception while sending File replication status {0}",ex.getMessage());
    }
    }
}
