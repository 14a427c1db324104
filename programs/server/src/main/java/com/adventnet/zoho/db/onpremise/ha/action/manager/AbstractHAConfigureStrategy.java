/*
 * Sets up and tears down high-availability configuration on a server in one fixed sequence.
 * configure validates the optional virtual host, registers the module processor entry, writes
 * ha.conf, creates a restart-await lock on a standby, copies the HA tool scripts into the server
 * bin directory, and then runs the subclass hook. On failure it calls cleanup, which reverses
 * those steps and runs the subclass cleanup hook before the error propagates. Subclasses supply
 * the module processor class name and may add ha.conf entries, file changes and matching cleanup.
 * Virtual host checks are a ping, a subnet match against local IPv4 interfaces and, on Linux only,
 * a sudo check and a trial add and delete of the address.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.HAErrorCode;
import com.adventnet.zoho.db.onpremise.ha.HASetupUtil;
import com.adventnet.zoho.db.onpremise.ha.OPDefaultFileReplicationHandler;
import com.adventnet.zoho.db.onpremise.ha.action.HAConfigParams;
import com.adventnet.zoho.db.onpremise.ha.action.HAConstants;
import com.adventnet.zoho.db.onpremise.ha.action.HAServerDetails;
import com.adventnet.zoho.db.onpremise.ha.action.UserCredential;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Abstract base class providing common HA configuration functionality.
 * Subclasses only need to override methods that differ from the common flow.
 */
public abstract class AbstractHAConfigureStrategy implements HAConfigureStrategy {

    private static final Logger LOGGER = Logger.getLogger(AbstractHAConfigureStrategy.class.getName());
    /**
     * Time limit used by the sudo probe and by each ipHandler.sh run; a process still running
     * after it is killed and reported as a missing passwordless sudo rule.
     */
    private static final int SUDO_TIMEOUT_SECONDS = 5;
    /**
     * Absolute path of the ip tool. The sudo probe runs exactly this path and the log hint names
     * it, so a sudoers rule has to match this path.
     */
    private static final String IP_BINARY = "/usr/sbin/ip";

    /**
     * Final, so subclasses change behaviour only through the hooks. The order matters because
     * createHAConfigFile reads the same virtual host, NIC and subnet mask that validateVirtualHost
     * has already checked.
     */
    @Override
    public final void configure(final ConfigContext ctx) throws HAError {
        try {
            validateVirtualHost(ctx);
            addModuleEntry();
            createHAConfigFile(ctx);
            createPrimaryRestartAwaitLock(ctx);
            moveHABinFiles();
            doModelSpecificFileChanges(ctx);
            LOGGER.log(Level.INFO, "[HA] Property file changes are completed for HA setup");
        } catch (final HAError haError) {
            // Rolls back the partial setup and then rethrows the HAError unchanged, so callers
            // keep its error code; if cleanup itself throws, that exception propagates instead.
            CodeBlockExecutor.runAsUnchecked(() -> cleanup(ctx));
            throw haError;
        } catch (final Exception exception) {
            // Any other failure, such as an I/O error or an unchecked exception from a step, is
            // also rolled back and then wrapped in a RuntimeException.
            CodeBlockExecutor.runAsUnchecked(() -> cleanup(ctx));
            throw new RuntimeException(exception);
        }
    }

    @Override
    public final void cleanup(final ConfigContext ctx) throws HAError {
        // The file deletions tolerate absent files, so cleanup can follow a configure that stopped
        // at any step. Every exception here, including an HAError from the hook, is wrapped in a
        // RuntimeException.
        try {
            HASetupUtil.removeHAEntryFromModuleXML();
            HASetupUtil.removeVirtualIpDeleteOnWrapperStop();
            Files.deleteIfExists(Path.of(OPHAHelper.getServerHome(), "conf", "ha.conf"));
            // Deletes the startup lock for this node's role: the standby lock on a standby,
            // otherwise the primary lock.
            Files.deleteIfExists(Path.of(ctx.isStandby() ? HAConstants.STANDBY_STARTUP_LOCK_FILE : HAConstants.PRIMARY_STARTUP_LOCK_FILE));
            // Deleted for both roles, although configure creates this lock only on a standby.
            Files.deleteIfExists(Path.of(HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE));
            cleanupModelSpecificChanges(ctx);
        } catch (final Exception exception) {
            throw new RuntimeException("Failed to cleanup HA configuration", exception);
        }
    }

    private void createPrimaryRestartAwaitLock(final ConfigContext ctx) {
        // On a primary this returns at once. On a standby the file is created only if it is
        // absent, so repeated configure runs leave a single lock.
        if (!ctx.isStandby()) {
            return;
        }
        OPHAHelper.createFileIfNotExists(Path.of(HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE));
        LOGGER.log(Level.INFO, "[HA] Created the primary restart await lock :: {0}", HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE);
    }

    /**
     * Validates the virtual host and its dependencies. If the virtual host is configured and valid,
     * this method proceeds with further validation and testing specific to Linux systems.
     *
     * @param ctx the configuration context containing the configuration parameters for validation
     * @throws HAError if any validation or configuration errors occur
     */
    void validateVirtualHost(final ConfigContext ctx) throws HAError {
        final HAConfigParams configParams = ctx.getConfigParams();
        // With no virtual host there is nothing to check, and the NIC and subnet mask are never
        // read.
        if (configParams.getVirtualHostOpt().isEmpty()) {
            LOGGER.log(Level.INFO, "[HA] virtual host not configured");
            return;
        }

        final HAServerDetails currentDetails = ctx.getCurrentServerDetails();
        // orElseThrow throws NoSuchElementException when a virtual host is set but this server's
        // NIC or subnet mask is missing; configure then rolls back and wraps that exception in a
        // RuntimeException.
        validateVirtualHost(configParams.getVirtualHostOpt().get(), currentDetails.getServerNIC().orElseThrow(), currentDetails.getSubnetMask().orElseThrow());
    }

    @Override
    public void validateVirtualHost(final String virtualHost, final String ifName, final String subnetMask) throws HAError {
        // A ping reply means some host already answers on the address, so it cannot be taken as
        // the virtual IP.
        if (IPUtils.pingIP(virtualHost)) {
            throw HAErrorCode.VIRTUAL_HOST_ALREADY_EXISTS_IN_NETWORK.asHAError(virtualHost);
        }
        // The address must lie in the subnet of an active local IPv4 interface, otherwise this
        // server could not bring it up on that network.
        if (!canAssignVirtualIP(virtualHost)) {
            throw HAErrorCode.INVALID_VIRTUAL_HOST.asHAError(virtualHost);
        }
        // Only on Linux are sudo access and a real add and delete of the address tested; other
        // systems pass once the two checks above succeed.
        if (OSCheckUtil.isLinux()) {
            verifySudoAccessForIP();
            testAddAndDeleteIP(virtualHost, ifName, subnetMask);
        }
        LOGGER.log(Level.INFO, "[HA] Virtual IP validation passed");
    }

    private void verifySudoAccessForIP() throws HAError {
        try {
            // -n makes sudo fail at once instead of prompting, so a missing NOPASSWD rule shows up
            // as a non-zero exit rather than a hang; 'link show' only reads interface state.
            final ProcessBuilder pb = new ProcessBuilder("sudo", "-n", IP_BINARY, "link", "show");
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // Output is discarded and stderr is merged into it, so the child cannot block on a
            // full pipe while this thread waits.
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            final boolean finished = process.waitFor(SUDO_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                // Kills the stuck process so it does not outlive the check.
                process.destroyForcibly();
                LOGGER.log(Level.SEVERE, "[HA] sudo -n ip check timed out");
                throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
            }
            if (process.exitValue() != 0) {
                LOGGER.log(Level.SEVERE, "[HA] sudo NOPASSWD not configured for {0} (exit code {1})."
                        + "Run: sudo visudo and add: <user> ALL=(ALL) NOPASSWD: {0}", new Object[]{IP_BINARY, process.exitValue()});
                throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
            }
            LOGGER.log(Level.INFO, "[HA] sudo NOPASSWD access verified for {0}", IP_BINARY);
        } catch (final HAError haError) {
            // HAErrors raised above pass through unchanged. Other failures, such as a process that
            // cannot start or an interrupted wait, are mapped to the same sudo error.
            throw haError;
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Failed to verify sudo access for ip command :: ", exception);
            throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
        }
    }

    private void testAddAndDeleteIP(final String ipAddr, final String ifName, final String subnetMask) throws HAError {
        // Fully qualified because the imported HAConstants is a different class; the script comes
        // from the same HA tools bin directory that moveHABinFiles copies from.
        final String ipHandlerScript = Path.of(com.adventnet.zoho.db.onpremise.ha.HAConstants.HA_TOOLS_PATH, "bin", "ipHandler.sh").toString();
        // Adding and then deleting the address shows that the script can bind it on the given
        // interface, and returns the interface to its earlier state before the real setup.
        executeIPHandlerCommand(ipHandlerScript, "add", ipAddr, ifName, subnetMask);
        executeIPHandlerCommand(ipHandlerScript, "delete", ipAddr, ifName, subnetMask);
        LOGGER.log(Level.INFO, "[HA] Virtual IP add/delete test passed");
    }

    private void executeIPHandlerCommand(final String script, final String action, final String ipAddr,
                                         final String ifName, final String subnetMask) throws HAError {
        try {
            // Each value is passed as its own argument, so no shell parses the address, interface
            // or mask.
            final ProcessBuilder pb = new ProcessBuilder(script, action, ipAddr, ifName, subnetMask);
            pb.directory(new File(OPHAHelper.getServerHome(), "bin"));
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectErrorStream(true);
            final Process process = pb.start();
            final boolean finished = process.waitFor(SUDO_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // A run that outlasts the timeout is read as a pending sudo password prompt and
            // reported as the sudo error; a non-zero exit is reported as a processing failure.
            if (!finished) {
                process.destroyForcibly();
                LOGGER.log(Level.SEVERE, "[HA] ipHandler.sh {0} timed out after {1}s — likely waiting for sudo password. "
                        + "Ensure sudoers NOPASSWD is configured for {2}", new Object[]{action, SUDO_TIMEOUT_SECONDS, IP_BINARY});
                throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
            }
            if (process.exitValue() != 0) {
                LOGGER.log(Level.WARNING, "[HA] ipHandler.sh {0} failed with exit code {1}", new Object[]{action, process.exitValue()});
                throw HAErrorCode.VIRTUAL_IP_PROCESSING_FAILED.asHAError();
            }
        } catch (final HAError haError) {
            throw haError;
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] ipHandler.sh {0} execution failed :: ", new Object[]{action, exception});
            throw HAErrorCode.VIRTUAL_IP_PROCESSING_FAILED.asHAError(exception);
        }
    }

    /**
     * Registers the subclass's processor class in the module XML; cleanup removes this entry
     * again.
     */
    protected void addModuleEntry() {
        HASetupUtil.addHAEntryToModuleXML(getModuleProcessorClassName());
    }

    protected void createHAConfigFile(final ConfigContext ctx) throws HAError {
        // Settings are collected in the updater and written once, by the create call at the end,
        // after the subclass hook has added its entries.
        final OPHAConfig.OPHAConfigUpdater updater = OPHAConfig.configUpdater();
        final HAConfigParams configParams = ctx.getConfigParams();
        updater.currentIP(ctx.getCurrentServerDetails().getIpAddress())
            .peerHttpPort(ctx.getPeerHttpPort())
            .peerIP(ctx.getPeerServerDetails().getIpAddress())
            .replHandler(OPDefaultFileReplicationHandler.class.getName())
            .replUseCredentials(configParams.useCredentials());
        // With credentials, the peer's username and password and this server's username are stored
        // for replication.
        if (configParams.useCredentials()) {
            final UserCredential peerUserCred = ctx.getPeerServerDetails().getUserCredential();
            updater.replUser(peerUserCred.getUsername())
                .replPassword(peerUserCred.getPassword())
                .currUsername(ctx.getCurrentServerDetails().getUserCredential().getUsername());
        }
        // On Windows the peer path is the default share name. On other systems it is the peer's
        // server home, and the usernames are set even without useCredentials, so both servers need
        // user credentials there.
        if (OSCheckUtil.isWindows()) {
            final String windowsShareName = HAManager.defaultShareName();
            updater.peerShareName(windowsShareName).peerServerPath(windowsShareName);
        } else {
            updater.peerServerPath(ctx.getPeerServerHome())
                .replUser(ctx.getPeerServerDetails().getUserCredential().getUsername())
                .currUsername(ctx.getCurrentServerDetails().getUserCredential().getUsername());
        }
        // Map.of rejects null values, so each HASetupUtil list getter has to return a non-null
        // string or this throws NullPointerException.
        final Map<String, String> replListMap = Map.of(
            "repl.filelist", HASetupUtil.getMirrorFilelist(),
            "repl.mirrorlist", HASetupUtil.getMirrorFolderList(),
            "repl.mirror.excludefile", HASetupUtil.getMirrorExcludeFileList(),
            "repl.mirror.excludedir", HASetupUtil.getMirrorExcludeFolderList()
        );
        updater.putAll(replListMap);
        // Stores the enum name of the context's HA type, for example APP_HA for the app strategy.
        updater.putAll(Map.of("ha.type", ctx.getHaType().name()));
        if (configParams.getVirtualHostOpt().isPresent()) {
            final String virtualHost = configParams.getVirtualHostOpt().get();
            final HAServerDetails currentDetails = ctx.getCurrentServerDetails();
            // Same NIC and subnet mask preconditions as validateVirtualHost, which has already
            // passed by this point in configure.
            final String virtualHostInterface = currentDetails.getServerNIC().orElseThrow();
            final String subnetMask = currentDetails.getSubnetMask().orElseThrow();
            updater.updateVirtualHost(virtualHost)
                .updateVirtualHostInterface(virtualHostInterface)
                .updateSubnetMask(subnetMask);
            // Arranges for the virtual IP to be removed when the wrapper stops; cleanup undoes
            // this registration.
            HASetupUtil.registerVirtualIpDeleteOnWrapperStop(virtualHost, virtualHostInterface, subnetMask);
            LOGGER.log(Level.INFO, "[HA] Virtual IP properties added to ha.conf");
        }
        // Subclass entries are added after the common ones and before create is called.
        addModelSpecificConfigEntries(updater, ctx);
        updater.create();
        LOGGER.log(Level.INFO, "[HA] HA configuration file updated successfully");
    }

    protected void moveHABinFiles() {
        // Copies rather than moves: the HA tools bin directory stays in place, and files with the
        // same name in the server bin directory are overwritten.
        try {
            final Path serverBin = Paths.get(OPHAHelper.getServerHome(), "bin");
            final File haToolsDir = Path.of(com.adventnet.zoho.db.onpremise.ha.HAConstants.HA_TOOLS_PATH).resolve("bin").toFile();
            
            if (SystemUtils.IS_OS_WINDOWS) {
                FileUtils.copyDirectory(haToolsDir, serverBin.toFile());
            } else {
                // On non-Windows systems ReplicateFiles.sh, matched in any letter case, is not
                // copied.
                final FileFilter fileFilter = (file) -> !file.getName().equalsIgnoreCase("ReplicateFiles.sh");
                FileUtils.copyDirectory(haToolsDir, serverBin.toFile(), fileFilter);
            }
        } catch (final IOException ex) {
            LOGGER.log(Level.SEVERE, "[HA] I/O Exception while copying HA bin files :: {0}", new Object[]{ex.getMessage()});
            // The IOException is logged and replaced by a RuntimeException, which configure
            // catches as a general Exception before rolling back.
            throw new RuntimeException("Error occurred when copying HA bin files");
        }
    }

    // ============ Methods to be implemented or overridden by subclasses ============

    /**
     * Returns the fully qualified class name of the HA module processor.
     * 
     * @return the module processor class name
     */
    protected abstract String getModuleProcessorClassName();

    /**
     * Allows subclasses to add model-specific configuration entries to ha.conf.
     * Default implementation does nothing.
     * 
     * @param updater the HA config updater
     * @param ctx the configuration context
     */
    protected void addModelSpecificConfigEntries(final OPHAConfig.OPHAConfigUpdater updater, final ConfigContext ctx) {
        // Default: no additional entries
    }

    /**
     * Executes model-specific file changes during HA setup.
     * Default implementation does nothing - subclasses can override for custom changes.
     *
     * @param ctx the configuration context
     * @throws HAError if any error occurs during file changes
     */
    protected void doModelSpecificFileChanges(final ConfigContext ctx) throws HAError {
        // Default: no additional file changes
    }

    /**
     * Cleans up model-specific changes made during HA configuration.
     * Default implementation does nothing - subclasses can override for custom cleanup.
     *
     * @param ctx the configuration context
     * @throws HAError if any error occurs during cleanup
     */
    protected void cleanupModelSpecificChanges(final ConfigContext ctx) throws HAError {
        // Default: no additional cleanup
    }

    /**
     * Resolves the address, then checks up interfaces that are neither loopback nor
     * point-to-point. For each it takes only the first IPv4 address and returns true if the
     * desired address shares that address's network prefix. Any exception gives false, including a
     * name that cannot be resolved or an IPv6 address failing the Inet4Address cast.
     */
    protected static boolean canAssignVirtualIP(final String desiredIpStr) {
        try {
            final InetAddress desiredIp = InetAddress.getByName(desiredIpStr);
            // An interface with several IPv4 addresses is compared only against the first one
            // listed; interfaces without IPv4 are dropped.
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .filter(nif -> CodeBlockExecutor.getWithUncheckedException(() -> !nif.isLoopback() && !nif.isPointToPoint() && nif.isUp()))
                .map(nif ->
                        nif.getInterfaceAddresses().stream()
                            .filter(ia -> ia.getAddress() instanceof Inet4Address)
                            .findFirst()
                ).filter(Optional::isPresent)
                .map(Optional::get)
                .filter(ia -> ia.getNetworkPrefixLength() >= 0 && ia.getNetworkPrefixLength() <= 32)
                .anyMatch(ia -> isSameSubnet((Inet4Address) ia.getAddress(), (Inet4Address) desiredIp, ia.getNetworkPrefixLength()));
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Exception while validating virtual ip, ERR :: {0}", new Object[]{exception});
            return false;
        }
    }

    private static boolean isSameSubnet(final Inet4Address ip1, final Inet4Address ip2, final int prefix) {
        final int mask = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
        final int ip1Bits = byteArrayToInt(ip1.getAddress());
        final int ip2Bits = byteArrayToInt(ip2.getAddress());
        return (ip1Bits & mask) == (ip2Bits & mask);
    }

    private static int byteArrayToInt(final byte[] bytes) {
        // Packs the four network-order bytes big-endian. The & 0xFF stops sign extension: 192 is
        // stored as byte -64 and would otherwise fill the upper bits with ones.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
