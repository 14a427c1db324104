/*
 * String constants give the field names for node, server, reachability, status and connection
 * data. Integer codes rank connection health: -1 unknown, 1 ok, 2 warn, 3 critical. ACTIVE and
 * INACTIVE alias true and false.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.occ;

public interface HttpConstants {
    String NODE_NAME = "nodeName";
    String SERVER_TYPE = "serverType";
    String NODE_TYPE = "nodeType";
    String REACHABILITY_STATUS = "reachabilityStatus";
    String STATUS = "status";
    String CONNECTION_STATUS = "connectionStatus";
    String SERVER_IP = "serverIP";
    String SERVER_NAME = "serverName";
    int CONNECTION_UNKNOWN = -1;
    int CONNECTION_OK = 1;
    int CONNECTION_WARN = 2;
    int CONNECTION_CRITICAL = 3;
    boolean ACTIVE = true;
    boolean INACTIVE = false;
}
