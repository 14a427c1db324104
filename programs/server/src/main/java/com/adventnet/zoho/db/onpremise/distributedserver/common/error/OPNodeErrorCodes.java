/*
 * Defines the distributed server's node and deployment error codes, each enum constant holding a
 * number from 11000 to 11009. The constructor passes that number to a static switch that builds
 * the matching ZDBErrorCode once, when the class is initialized, and getErrorCode returns that
 * cached object.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.error;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public enum OPNodeErrorCodes implements OPErrorCodes {
    NODE_COMMON_INTERNAL_ERROR(11000),
    NODE_NAME_ALREADY_EXISTS(11001),
    NODE_UNABLE_TO_CONNECT(11002),
    NODE_UNABLE_TO_REACH_HOST(11003),
    NODE_ALREADY_EXISTS(11004),
    DIST_UNEXPECTED_ERROR_OCCURRED(11005),
    UPDATE_DEFAULT_MACHINE_IP_BEFORE_FIRST_NODE_ADDITION(11006),
    DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT(11007),
    DEPLOYMENT_FAILED_DUE_TO_LICENSE_VIOLATION(11008),
    DEPLOYMENT_FAILED_DUE_TO_SYSTEM_TIME_MISMATCH(11009);
    /**
     * Built once per constant and shared by every caller of getErrorCode.
     */
    private final ZDBErrorCode zdbErrorCode;

    /**
     * The int is used only to choose a switch case and is kept nowhere except inside the built
     * ZDBErrorCode.
     */
    OPNodeErrorCodes(int errorCode) {
        zdbErrorCode = getZdbErrorCode(errorCode);
    }

    @Override
    public ZDBErrorCode getErrorCode() {
        return zdbErrorCode;
    }

    /**
     * Each case pairs the number with the constant's own name, a message key and a status value,
     * which is 500 for 11000 and 400 for the others. A new constant needs a matching case here.
     * Without one, the default throws while the enum is being initialized, so no constant of this
     * type can be used.
     */
    private static ZDBErrorCode getZdbErrorCode(int errorCode) {
        switch (errorCode) {
            case 11000:
                return new ZDBErrorCode(errorCode, "NODE_COMMON_INTERNAL_ERROR", "zrop.node.common.internal.error", 500);
            case 11001:
                return new ZDBErrorCode(errorCode, "NODE_NAME_ALREADY_EXISTS", "zrop.node.name.already.exists", 400);
            case 11002:
                return new ZDBErrorCode(errorCode, "NODE_UNABLE_TO_CONNECT", "zrop.node.unable.to.connect", 400);
            case 11003:
                return new ZDBErrorCode(errorCode, "NODE_UNABLE_TO_REACH_HOST", "zrop.node.unable.to.reach.host", 400);
            case 11004:
                return new ZDBErrorCode(errorCode, "NODE_ALREADY_EXISTS", "zrop.node.already.exits", 400);
            case 11005:
                return new ZDBErrorCode(errorCode, "DIST_UNEXPECTED_ERROR_OCCURRED", "zrop.dist.js.unknow.error.occurred", 400);
            case 11006:
                return new ZDBErrorCode(errorCode, "UPDATE_DEFAULT_MACHINE_IP_BEFORE_FIRST_NODE_ADDITION", "zrop.machine.update.default.machine.static.ip", 400);
            case 11007:
                return new ZDBErrorCode(errorCode, "DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT", "zrop.deployment.failed.server.port.does.not.match", 400);
            case 11008:
                return new ZDBErrorCode(errorCode, "DEPLOYMENT_FAILED_DUE_TO_LICENSE_VIOLATION", "zrop.deployment.failed.license.violation", 400);
            case 11009:
                return new ZDBErrorCode(errorCode, "DEPLOYMENT_FAILED_DUE_TO_SYSTEM_TIME_MISMATCH", "zrop.deployment.failed.system.time.mismatch", 400);
            default:
                throw new IllegalArgumentException("Invalid error code");
        }
    }
}
