/*
 * Machine-configuration error codes 12000 to 12006 for the distributed server. Each constant
 * passes its number to the constructor, which builds the matching ZDBErrorCode once through a
 * switch. The switch pairs the number with the code name, a message key and an HTTP status.
 * getErrorCode then returns that prebuilt object.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.machine.config;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPErrorCodes;

public enum OPMachineErrorCodes implements OPErrorCodes {
    MACHINE_COMMON_INTERNAL_ERROR(12000),
    MACHINE_NOT_REACHABLE(12001),
    MACHINE_NAME_ALREADY_EXISTS(12002),
    MACHINE_ALREADY_CONFIGURED(12003),
    MACHINE_DELETION_FAILED_AS_NODES_CONFIGURED(12004),
    CANT_DELETE_PRIMARY_MACHINE(12005),
    MULTI_SERVER_NOT_SUPPORTED_WITH_HA(12006);

    /**
     * The field is built once per constant in the constructor and shared by every caller.
     */
    private final ZDBErrorCode zdbErrorCode;

    OPMachineErrorCodes(int errorCode) {
        this.zdbErrorCode = getZdbErrorCode(errorCode);
    }
    @Override
    public ZDBErrorCode getErrorCode() {
        return this.zdbErrorCode;
    }

    /**
     * Numbers without a case return null. Each constant's number has a case, so every constant
     * gets a non-null code.
     */
    private static ZDBErrorCode getZdbErrorCode(int errorCode) {
        switch (errorCode) {
            case 12000:
                return new ZDBErrorCode(errorCode, "MACHINE_COMMON_INTERNAL_ERROR", "zrop.machine.common.internal.error", 500);
            case 12001:
                return new ZDBErrorCode(errorCode, "MACHINE_NOT_REACHABLE", "zrop.machine.not.reachable", 400); 
            case 12002:
                return new ZDBErrorCode(errorCode, "MACHINE_NAME_ALREADY_EXISTS", "zrop.machine.name.already.exists", 400);
            case 12003:
                return new ZDBErrorCode(errorCode, "MACHINE_ALREADY_CONFIGURED", "zrop.machine.already.configured", 400);
            case 12004:
                // Blocked deletion maps to HTTP 403, the internal error to 500, and every other
                // code to 400.
                return new ZDBErrorCode(errorCode, "MACHINE_DELETION_FAILED_AS_NODES_CONFIGURED", "zrop.machine.deletion.failed.nodes.configured", 403);
            case 12005:
                return new ZDBErrorCode(errorCode, "CANT_DELETE_PRIMARY_MACHINE", "zrop.machine.cant.delete.primary.machine", 400);
            case 12006:
                return new ZDBErrorCode(errorCode, "MULTI_SERVER_NOT_SUPPORTED_WITH_HA" , "zrop.machine.multi.server.not.supported.with.ha", 400);
            default:
                return null;
        }
    }

}
