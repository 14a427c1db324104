/*
 * Enumerates multi-app-server failures, each holding a ZDBErrorCode built once, when the enum
 * class initializes, from the constant's number. The constructor passes that number to a static
 * switch, which returns the name, a dotted key string and 400 for each mapped code. getErrorCode
 * then hands back the cached object through the OPErrorCodes interface.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.multiappserver;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPErrorCodes;

public enum OPAppErrorCodes implements OPErrorCodes {

    DEFAULT_APP_SERVER_CANT_BE_DELETED(14001),
    DEFAULT_APP_SERVER_ALREADY_EXIST(14002),
    APP_SERVER_DEPLOYMENT_FAILED(14003),
    GRPC_SERVER_NOT_REACHABLE(14004),
    DEPLOYMENT_FAILED_AS_APP_SERVER_ALREADY_DEPLOYED(14005),
    UNABLE_TO_DEPLOY_BUILD_VERSION_MISMATCH(14006),
    UNABLE_TO_DEPLOY_A_DELETED_APP_SERVER_NODE(14007),
    ;

    private final ZDBErrorCode errorCode;

    OPAppErrorCodes(final int errorCode) {
        // Runs once per constant. A number with no matching case leaves this field null, so each
        // new constant needs its own case in getZdbErrorCode.
        this.errorCode = getZdbErrorCode(errorCode);
    }

    @Override
    public ZDBErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Builds a new object on every call, so the constructor keeps the result instead of calling
     * this again. For example, 14004 yields code 14004 named GRPC_SERVER_NOT_REACHABLE with 400.
     */
    private static ZDBErrorCode getZdbErrorCode(final int errorCode) {
        switch (errorCode) {
            case 14001:
                return new ZDBErrorCode(errorCode, "DEFAULT_APP_SERVER_CANT_BE_DELETED", "zrop.multiapp.cannot.delete.default.app", 400);
            case 14002:
                return new ZDBErrorCode(errorCode, "DEFAULT_APP_SERVER_ALREADY_EXIST", "zrop.multiapp.default.app.already.exists", 400);
            case 14003:
                return new ZDBErrorCode(errorCode, "APP_SERVER_DEPLOYMENT_FAILED", "zrop.multiapp.deployment.failed", 400);
            case 14004:
                return new ZDBErrorCode(errorCode, "GRPC_SERVER_NOT_REACHABLE", "zrop.multiapp.grpc.server.not.reachable", 400);
            case 14005:
                return new ZDBErrorCode(errorCode, "DEPLOYMENT_FAILED_AS_APP_SERVER_ALREADY_DEPLOYED", "zrop.multiapp.deployment.failed.node.already.deployed", 400);
            case 14006:
                return new ZDBErrorCode(errorCode, "UNABLE_TO_DEPLOY_BUILD_VERSION_MISMATCH", "zrop.multiapp.deployment.failed.version.mismatch", 400);
            case 14007:
                return new ZDBErrorCode(errorCode, "UNABLE_TO_DEPLOY_A_DELETED_APP_SERVER_NODE", "zrop.multiapp.deployment.failed.node.already.deleted", 400);
            case 14008:
                return new ZDBErrorCode(errorCode, "UNABLE_TO_DEPLOY_A_DELETED_APP_SERVER_NODE", "zrop.multiapp.deployment.app.server.already.deleted", 400);
            // An unmapped number gives null rather than an exception.
            default:
                return null;
        }
    }

}
