/*
 * Lists the controller error codes 15001 to 15007. Each constant hands its number to the
 * constructor, which builds its ZDBErrorCode once through the switch in createZDBErrorCode. Each
 * built code carries the number, the constant's name, a dotted message key and the value 400.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.error;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPErrorCodes;

public enum OPControllerErrorCodes implements OPErrorCodes {

    UNABLE_TO_REACH_GRPC_DEPLOYMENT_SERVER(15001),
    DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DELETED(15002),
    DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DEPLOYED(15003),
    DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH(15004),
    UNSUPPORTED_OS_TYPE_FOR_CONTROLLER_DEPLOYMENT(15005),
    CONTROLLER_DEPLOYMENT_FAILED(15006),
    CONTROLLER_DELETION_FAILED_AS_WORKSPACES_ASSOCIATED(15007)
    ;

    private final ZDBErrorCode errorCode;

    OPControllerErrorCodes(int errorId) {
        // The switch keys on the number, not the constant, so a new constant needs a matching
        // case. Otherwise default yields null and getErrorCode returns null.
        errorCode = createZDBErrorCode(errorId);
    }

    @Override
    public ZDBErrorCode getErrorCode() {
        return this.errorCode;
    }

    private static ZDBErrorCode createZDBErrorCode(int errorId) {
        switch (errorId) {
            // Every case passes the same 400 value. The name string is typed to match the constant
            // name rather than derived from it.
            case 15001:
                return new ZDBErrorCode(errorId, "UNABLE_TO_REACH_GRPC_DEPLOYMENT_SERVER","zrop.multiapp.grpc.server.not.reachable",400);
            case 15002:
                return new ZDBErrorCode(errorId, "DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DELETED","zrop.controller.already.deleted",400);
            case 15003:
                return new ZDBErrorCode(errorId, "DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DEPLOYED","zrop.controller.already.deployed",400);
            case 15004:
                return new ZDBErrorCode(errorId, "DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH","zrop.controller.deployment.build.version.mismatch",400);
            case 15005:
                return new ZDBErrorCode(errorId, "UNSUPPORTED_OS_TYPE_FOR_CONTROLLER_DEPLOYMENT","zrop.controller.deployment.unsupported.os.type",400);
            case 15006:
                return new ZDBErrorCode(errorId, "CONTROLLER_DEPLOYMENT_FAILED","zrop.multiapp.deployment.failed",400);
            case 15007:
                return new ZDBErrorCode(errorId, "CONTROLLER_DELETION_FAILED_AS_WORKSPACES_ASSOCIATED","zrop.controller.deletion.failed.workspaces.associated",400);
            default:
                return null;
        }
    }
}
