package com.adventnet.zoho.db.onpremise.ha;

/**
 * What the HA setup tool gathers on the standby machine before it asks the primary to set up
 * high availability: both servers' addresses and ports, the machine accounts and the standby's
 * build and operating system.
 */
public class OPHAConfig {

    String primaryServerIP;
    String primaryWebServerPort;
    String primaryMachineUsername;
    String primaryMachinePassword;
    String standbyServerIP;
    String standbyMachineUsername;
    String standbyMachinePassword;
    String standbyWebServerPort;
    String standbyDBPort;
    String standbyBuildVersion;
    String standbyOS = System.getProperty("os.name");
    String serverType;

    public void setPrimaryServerIP(String primaryServerIP) {
        this.primaryServerIP = primaryServerIP;
    }

    public void setPrimaryWebServerPort(String primaryWebServerPort) {
        this.primaryWebServerPort = primaryWebServerPort;
    }

    public void setPrimaryMachineUsername(String primaryMachineUsername) {
        this.primaryMachineUsername = primaryMachineUsername;
    }

    public void setPrimaryMachinePassword(String primaryMachinePassword) {
        this.primaryMachinePassword = primaryMachinePassword;
    }

    public void setStandbyServerIP(String standbyServerIP) {
        this.standbyServerIP = standbyServerIP;
    }

    public void setStandbyMachineUsername(String standbyMachineUsername) {
        this.standbyMachineUsername = standbyMachineUsername;
    }

    public void setStandbyMachinePassword(String standbyMachinePassword) {
        this.standbyMachinePassword = standbyMachinePassword;
    }

    public void setStandbyWebServerPort(String standbyWebServerPort) {
        this.standbyWebServerPort = standbyWebServerPort;
    }

    public void setStandbyDBPort(String standbyDBPort) {
        this.standbyDBPort = standbyDBPort;
    }

    public void setStandbyBuildVersion(String standbyBuildVersion) {
        this.standbyBuildVersion = standbyBuildVersion;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }
}
