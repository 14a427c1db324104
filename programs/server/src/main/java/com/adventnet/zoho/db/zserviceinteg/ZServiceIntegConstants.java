/*
 * Shared integer codes and names for service integration.
 */
package com.adventnet.zoho.db.zserviceinteg;

public interface ZServiceIntegConstants {

    public static final int CRM_ALLOWED_GROUP = 0;
    public static final int CRM_NOTALLOWED_GROUP = 1;

    /**
     * Status values stored per user and service; getZServiceStatus returns SERVICE_NOT_ADDED when
     * no row exists.
     */
    public static final int SERVICE_NOT_ADDED = 0;
    public static final int SERVICE_VALID = 1;
    public static final int SERVICE_EXPIRED = 2;
    public static final String[] ZSERVICE_TRIALSCHEDULE_TASK_DETAILS = new String[]{"ZDBZServiceIntegScheduleTask","com.adventnet.zoho.db.zserviceinteg.ZDBZServiceIntegScheduleTask","SERVICENAME"};
    public static final String SDP_ON_DEMAND_INTEG_SERVICE = "sdpondemand";
    public static final String SDP_INTEG_SERVICE = "sdp";
    public static final String SCP_INTEG_SERVICE = "scp";

}
