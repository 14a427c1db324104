package com.adventnet.zoho.db.onpremise.ha.action.networkshare;

import com.adventnet.zoho.db.onpremise.fileshare.LinuxNetworkConfig;
import com.adventnet.zoho.db.onpremise.fileshare.NetworkConfig;
import com.adventnet.zoho.db.onpremise.fileshare.NetworkFileShare;
import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.fileshare.WindowsNetworkConfig;
import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.HAErrorCode;
import com.zoho.toolkit.filesync.Result;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validates that the Network Share on another peer is reachable and the credentials allow a write, so an unreachable
 * or misconfigured peer is surfaced up front.
 */
public final class NetworkShareValidator {

    private static final Logger LOGGER = Logger.getLogger(NetworkShareValidator.class.getName());

    private static final String INVALID_CREDENTIALS_TEXT = "network password is not correct";
    private static final String DEVICE_NOT_READY_TEXT = "device is not ready";

    private static final int MAX_VERIFY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MILLIS = 5_000L;
    private static final int MAX_CAUSE_DEPTH = 10;

    private NetworkShareValidator() {
    }

    /**
     * Verifies that the peer's Windows share is reachable with the given credentials by pushing a small probe file to
     * it through {@link NetworkFileShare}
     *
     * @param peerHost       host of the peer whose share is being verified
     * @param shareName      name of the share on the peer
     * @param useCredential  whether the share requires credentials
     * @param userName       username for the share ( when {@code useCredential} is {@code true} )
     * @param password       password for the share ( when {@code useCredential} is {@code true} )
     * @throws HAError if the share is unreachable, the credentials are rejected, or the write test fails
     */
    public static void verifyWindowsShare(
            @Nonnull String peerHost, @Nonnull String shareName, boolean useCredential,
            @Nullable String userName, @Nullable String password)
            throws HAError {

        LOGGER.log(Level.INFO, "[HA] Verifying windows network share on peer :: {0}, share :: {1}", new Object[] { peerHost, shareName });

        Path workingDir = Path.of("").toAbsolutePath();

        var builder = NetworkConfig.windowsBuilder()
                .host(peerHost)
                .shareName(shareName)
                .useCredential(useCredential)
                .localLocation(workingDir)
                .remoteLocation(Path.of(""));

        if (useCredential) {
            builder.userName(userName);
            builder.password(password);
        }

        verify(builder.build(), workingDir, peerHost);
    }

    /**
     * Verifies that the peer's Linux share is reachable by pushing a small probe file to it through
     * {@link NetworkFileShare}
     *
     * @param peerHost       host of the peer whose share is being verified
     * @param peerUsername   username for the share
     * @param peerInstallDir install directory of the peer
     * @throws HAError if the share is unreachable or the write test fails
     */
    public static void verifyLinuxShare(
            @Nonnull String peerHost, @Nonnull String peerUsername,
            @Nonnull Path peerInstallDir)
            throws HAError {

        LOGGER.log(Level.INFO, "[HA] Verifying linux network share on peer :: {0}", peerHost);
        Path workingDir = Path.of("").toAbsolutePath();
        var networkConfig = NetworkConfig.linuxBuilder()
                .host(peerHost)
                .username(peerUsername)
                .localLocation(workingDir)
                .remoteLocation(peerInstallDir)
                .build();
        verify(networkConfig, workingDir, peerHost);
    }

    /**
     * Probes the share, retrying briefly when the peer reports that the device is not ready. Any failure that is not a
     * not-ready condition is translated to an {@link HAError} immediately
     */
    private static void verify(NetworkConfig networkConfig, Path workingDir, String peerHost) throws HAError {
        int attempt = 1;
        while (true) {
            try {
                probe(networkConfig, workingDir, peerHost);
                return;
            } catch (HAError haError) {
                throw haError;
            } catch (Exception e) {
                if (attempt < MAX_VERIFY_ATTEMPTS && flattenedMessages(e).contains(DEVICE_NOT_READY_TEXT)) {
                    LOGGER.log(Level.WARNING, "[HA] Peer {0} was not ready for the share connection, retrying :: attempt {1} of {2}", new Object[] { peerHost, attempt, MAX_VERIFY_ATTEMPTS });
                    awaitRetry();
                    attempt++;
                } else {
                    LOGGER.log(Level.WARNING, "[HA] Network share connectivity check failed on peer :: " + peerHost, e);
                    throw toHAError(e, peerHost);
                }
            }
        }
    }

    /**
     * Pushes a small local probe file to the peer's share and deletes the local probe file afterwards
     */
    private static void probe(NetworkConfig networkConfig, Path workingDir, String peerHost) throws HAError, IOException {
        Path probeFile = null;
        try {
            probeFile = Files.createTempFile(workingDir, "ha_share_probe_", ".tmp");
            Result result = NetworkFileShare.create(networkConfig, null)
                    .transferFile(List.of(OPNetworkSyncInfo.ofFile(probeFile.getFileName())), SyncType.PUSH);

            if (!result.getFileResultMap().isEmpty()) {
                LOGGER.log(Level.WARNING, "[HA] Network share probe transfer failed on peer :: {0}, failed files :: {1}", new Object[] { peerHost, result.getFileResultMap().keySet() });
                throw HAErrorCode.NETWORK_SHARE_SANITY_TEST_FAILED.asHAError();
            }
            LOGGER.log(Level.INFO, "[HA] Network share connectivity verified on peer :: {0}", peerHost);
        } finally {
            deleteQuietly(probeFile);
        }
    }

    private static void awaitRetry() throws HAError {
        try {
            Thread.sleep(RETRY_DELAY_MILLIS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw HAErrorCode.NETWORK_SHARE_SANITY_TEST_FAILED.asHAError(interrupted);
        }
    }

    /**
     * Translates a share failure into an {@link HAError}, surfacing invalid share credentials with
     * {@code NETWORK_SHARE_CREDENTIALS_INVALID}
     */
    private static HAError toHAError(Exception e, String peerHost) {
        if (flattenedMessages(e).contains(INVALID_CREDENTIALS_TEXT)) {
            return HAErrorCode.NETWORK_SHARE_CREDENTIALS_INVALID.asHAError(e, peerHost);
        }
        return HAErrorCode.NETWORK_SHARE_SANITY_TEST_FAILED.asHAError(e);
    }

    /**
     * Concatenates the lower-cased message of {@code throwable} and every cause in its chain, so a wrapped failure
     * is searchable by its root-cause text. Bounded by {@link #MAX_CAUSE_DEPTH} ( and guards against self-referencing
     * causes ) so a cyclic cause chain can never loop forever
     */
    private static String flattenedMessages(Throwable throwable) {
        StringBuilder messages = new StringBuilder();
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < MAX_CAUSE_DEPTH) {
            messages.append(current.getMessage()).append(' ');
            Throwable cause = current.getCause();
            current = (cause == current) ? null : cause;
            depth++;
        }
        return messages.toString().toLowerCase(Locale.ROOT);
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "[HA] Failed to delete local probe file :: {0}", path);
        }
    }

}
