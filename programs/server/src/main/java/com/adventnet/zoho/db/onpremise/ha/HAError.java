/*
 * Checked exception that carries an HAErrorCode, an optional cause and optional arguments for the
 * localized message. Instances come only from the package-private create factories, which
 * HAErrorCode's asHAError methods call.
 */
package com.adventnet.zoho.db.onpremise.ha;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(staticName = "create", access = AccessLevel.PACKAGE)
@AllArgsConstructor(staticName = "create", access = AccessLevel.PACKAGE)
@Getter
public class HAError extends Exception {

    private final HAErrorCode errorCode;
    /**
     * Not final, so the create overload that takes a cause can assign it after construction; it
     * stays null when no arguments are given.
     */
    private String[] messageArgs;

    static HAError create(final HAErrorCode errorCode, final Exception exception) {
        return new HAError(errorCode, exception);
    }

    private HAError(final HAErrorCode errorCode, final Exception exception) {
        super(exception);
        this.errorCode = errorCode;
    }

    static HAError create(final HAErrorCode errorCode, final Exception exception, final String... messageArgs) {
        final HAError haError = new HAError(errorCode, exception);
        haError.messageArgs = messageArgs;
        return haError;
    }

    public Optional<String[]> getMessageArgs() {
        // Returns empty for both a null and a zero-length array, so callers test one condition;
        // asHAError() and asHAError() with no varargs both give an empty Optional.
        return Optional.ofNullable(messageArgs).filter(args -> args.length > 0);
    }
}
