/*
 * Ties each constant to a ZDBErrorCode built from its numeric code. The constructor passes the
 * number to getZdbErrorCode, which builds an object holding the number, the constant's name, a
 * message key and 400. getErrorCode reads the number back from that object, so the number passed
 * to the constructor and the switch case must match.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public enum ZAOPColDBErrorCodes {
    ZROP_COLDB_SYNC_TIMEOUT_ERROR(9022),
    ZROP_CONTROLLER_DB_AUTHORIZATION_EXCEPTION(9025),
    ZROP_ANALYTICS_DB_AUTHORIZATION_EXCEPTION(9026),
    ZROP_CONTROLLER_DB_CONNECTION_REFUSED(9027),
    ZROP_ANALYTICS_DB_CONNECTION_REFUSED(9028),
    ;

    /**
     * Built once per constant when the enum initialises, so every getErrorCode call on that
     * constant reads from the same object.
     */
    public final ZDBErrorCode zdbErrorCode;

    ZAOPColDBErrorCodes(int errorCode) {
        this.zdbErrorCode = getZdbErrorCode(errorCode);
    }

    public int getErrorCode() {
        return this.zdbErrorCode.errorCode;
    }

    /**
     * A number with no case falls to default and yields null. A constant declared with such a
     * number would hold a null zdbErrorCode, and getErrorCode on it would throw
     * NullPointerException.
     */
    public static ZDBErrorCode getZdbErrorCode(int errorCode) {
        switch (errorCode) {
            case 9022:
                return new ZDBErrorCode(errorCode, "ZROP_COLDB_SYNC_TIMEOUT_ERROR", "zrop.coldb.sync.timeout.error", 400);
            case 9025:
                return new ZDBErrorCode(errorCode, "ZROP_CONTROLLER_DB_AUTHORIZATION_EXCEPTION", "zrop.multicontroller.no.hba.entry.for.analytics.server", 400);
            case 9026:
                return new ZDBErrorCode(errorCode, "ZROP_ANALYTICS_DB_AUTHORIZATION_EXCEPTION", "zrop.multicontroller.no.hba.entry.for.controller.node", 400);
            case 9027:
                return new ZDBErrorCode(errorCode, "ZROP_CONTROLLER_DB_CONNECTION_REFUSED", "zrop.multicontroller.controller.db.connection.refused", 400);
            case 9028:
                return new ZDBErrorCode(errorCode, "ZROP_ANALYTICS_DB_CONNECTION_REFUSED", "zrop.multicontroller.analytics.db.connection.refused", 400);
            default:
                return null;
        }
    }
}
