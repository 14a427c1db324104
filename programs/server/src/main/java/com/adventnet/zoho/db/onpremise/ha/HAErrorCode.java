/*
 * Catalogue of HA failures, each pairing a numeric code with a localization message key, where an
 * empty key marks an error with no user-facing text. The asHAError overloads turn a constant into
 * a throwable HAError with an optional cause and optional message arguments. getAsZDBErrorCode
 * converts a constant to the framework's error code with HTTP status 400.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.common.ZDBErrorCode;

import java.io.Serializable;
import java.net.HttpURLConnection;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter(AccessLevel.PACKAGE)
public enum HAErrorCode implements Serializable {

    /**
     * Codes are not declared in numeric order and several constants share one message key, so
     * neither position nor key identifies an error; each constant has its own code value.
     */
    INVALID_CONFIGURATION_ARGUMENTS(1000, ""),
    INVALID_IP(1001, "zrop.ha.js.error.invalid.ip"),
    VIRTUAL_HOST_ALREADY_EXISTS_IN_NETWORK(1002, "zrop.ha.js.error.virtual.ip.exists"),
    INVALID_VIRTUAL_HOST(1022, "zrop.ha.js.error.invalid.ip"),
    PRIMARY_AND_STANDBY_IP_CANNOT_BE_SAME(1023,"zrop.ha.js.error.primary.standby.ip.same"),
    NETWORK_WIN_SHARE_NOT_CONFIGURED(1003, "zrop.ha.js.error.windows.network.share"),
    NETWORK_SHARE_PERMISSION_DENIED(1004, "zrop.ha.js.error.windows.network.share"),
    NETWORK_SHARE_WRITE_PERMISSION_DENIED(1005, "zrop.ha.js.error.windows.network.share"),
    NETWORK_SHARE_SANITY_TEST_FAILED(1006, "zrop.ha.js.error.windows.network.share"),
    NETWORK_SHARE_CREDENTIALS_INVALID(1024,"zrop.ha.js.error.network.share.credentials"),
    NETWORK_SHARE_CREATION_FAILED(1020, "zrop.ha.js.error.windows.network.share.creation"),
    STANDBY_NETWORK_SHARE_CREATION_FAILED(1021, "zrop.ha.js.error.windows.network.share.creation"),
    LINUX_PASSWORDLESS_SSH_NOT_CONFIGURED(1030, "zrop.ha.js.error.linux.ssh.not.configured"),
    VIRTUAL_IP_SUDO_NOT_CONFIGURED(1031, "zrop.ha.js.error.virtual.ip.sudo.not.configured"),
    VIRTUAL_IP_PROCESSING_FAILED(1032, "zrop.ha.js.error.virtual.ip.processing.failed"),

    GRPC_AGENT_CONNECTION_FAILED(1007, "zrop.ha.js.error.grpc.agent.not.reachable"),
    INVALID_PRIMARY_IP_ADDRESS(1008, "zrop.ha.js.error.invalid.ip"),
    STANDBY_BUILD_VERSION_MISMATCH(1009, "zrop.ha.js.error.build.version.mismatch"),

    FAILED_TO_DELETE_STANDBY(1013, ""),
    CANNOT_DELETE_STANDBY_RUNNING(1016, "zrop.ha.js.cant.delete.since.standby.running"),
    STANDBY_ALREADY_CONFIGURED_WITH_HA(1010, "zrop.ha.js.error.standby.already.configured"),
    HA_ALREADY_CONFIGURED(1011, "zrop.ha.js.error.ha.already.configured"),
    HA_NOT_SUPPORTED_WITH_MULTI_SERVER(1025, "zrop.ha.js.error.multi.server.configured"),

    INVALID_ACTION_AS_HA_NOT_ENABLED(1012, ""),
    APP_HA_REQUIRES_REMOTE_DB(1014, "zrop.ha.js.error.app.ha.requires.remote.db"),
    HA_UPDATE_NOT_ALLOWED_WHEN_CONFIGURATION_PENDING(1015,""),

    FAILED_TO_GET_STANDBY_DETAILS(1098, ""),
    FAILED_TO_SETUP_ON_STANDBY(1099, ""),
    UNEXPECTED_ERROR_OCCURRED(1100, "");

    /**
     * Getters for both fields are package-private, so HAAction in the same package reads them when
     * it builds the framework error.
     */
    private final int code;
    private final String message;

    /**
     * Passes the key unchanged even when it is empty, whereas HAAction swaps a blank key for a
     * generic internal-error key.
     */
    public ZDBErrorCode getAsZDBErrorCode() {
        return new ZDBErrorCode(code, this.name(), message, HttpURLConnection.HTTP_BAD_REQUEST);
    }

    public HAError asHAError() {
        return HAError.create(this);
    }
    /**
     * The varargs array becomes the message arguments; HAAction forwards them only when this
     * constant has a non-blank message key.
     */
    public HAError asHAError(final String... argsForI18n) {
        return HAError.create(this, argsForI18n);
    }

    /**
     * Keeps the exception as the cause and adds no message arguments.
     */
    public HAError asHAError(final Exception exception) {
        return HAError.create(this, exception);
    }

    public HAError asHAError(final Exception exception, final String... argsForI18n) {
        return HAError.create(this, exception, argsForI18n);
    }
}
