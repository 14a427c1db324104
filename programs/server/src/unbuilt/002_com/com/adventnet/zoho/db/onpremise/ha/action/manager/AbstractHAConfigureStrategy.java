/*
 * Drives the shared steps that configure a node for HA and undo them, leaving model-specific parts
 * to subclasses through getModuleProcessorClassName and three empty hooks. configure runs a fixed
 * sequence: it checks the optional virtual IP, registers the module entry, writes conf/ha.conf,
 * creates the restart-await lock on a standby, copies the HA tool scripts into the server's bin
 * folder, and then calls the subclass hook. The virtual IP check is a ping, a same-subnet test
 * against local interfaces, and on Linux a sudo probe plus a real add and delete through
 * ipHandler.sh. Any failure triggers cleanup, which removes the same artifacts and then calls the
 * subclass cleanup hook. Two static helpers move the read only database account between the ro.*
 * keys of database_params.conf and the RO_* parameter names.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.HAErrorCode;
import com.adventnet.zoho.db.onpremise.ha.HASetupUtil;
import com.adventnet.zoho.db.onpremise.ha.OPDefaultFileReplicationHandler;
import com.adventnet.zoho.db.onpremise.ha.action.HAConfigParams;
import com.adventnet.zoho.db.onpremise.ha.action.HAConstants;
import com.adventnet.zoho.db.onpremise.ha.action.HAServerDetails;
import com.adventnet.zoho.db.onpremise.ha.action.UserCredential;
import com.zoho.framework.utils.FileUtils;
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
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public abstract class AbstractHAConfigureStrategy implements HAConfigureStrategy {

    private static final Logger LOGGER = Logger.getLogger(AbstractHAConfigureStrategy.class.getName());
    /**
     * Caps each wait on an external process, both the sudo probe and each ipHandler.sh call; a
     * process still running after this many seconds is killed.
     */
    private static final int SUDO_TIMEOUT_SECONDS = 5;

    /**
     * Keys of the read only account in database_params.conf.
     */
    static final String RO_USERNAME_KEY = "ro.username";
    static final String RO_PASSWORD_KEY = "ro.password";
    /** Parameter names under which the read only account is handed to the standby. */
    private static final String RO_USERNAME_PARAM = "RO_USERNAME";
    private static final String RO_PASSWORD_PARAM = "RO_PASSWORD";
    private static final String IP_BINARY = "/usr/sbin/ip";

    /**
     * Reads the read only account from this node's database_params.conf, keyed
     * for the standby. Returns an empty map when either value is missing or blank.
     */
    static Map<String, String> readOnlyCredentialsForStandby() throws IOException {
        Properties dbParams = FileUtils.readPropertyFile(new File(PersistenceInitializer.getDBParamsFilePath()));
        String username = dbParams.getProperty(RO_USERNAME_KEY);
        String password = dbParams.getProperty(RO_PASSWORD_KEY);
        // Map.of rejects null values, so this check must come first; a file holding only one of
        // the two keys yields nothing rather than half an account.
        if (isBlank(username) || isBlank(password)) {
            LOGGER.log(Level.WARNING, "[HA] No read only credentials configured on this node, the standby keeps its own");
            return Map.of();
        }
        // The values leave under RO_USERNAME and RO_PASSWORD; receivedReadOnlyCredentials maps a
        // received pair back to the ro.* keys.
        return Map.of(RO_USERNAME_PARAM, username, RO_PASSWORD_PARAM, password);
    }

    /**
     * The read only account received from the primary, keyed for the standby's
     * database_params.conf. Absent or blank values yield an empty map, so the
     * standby's current values are not overwritten.
     */
    static Map<String, String> receivedReadOnlyCredentials(ConfigContext ctx) {
        // With either value missing, the empty map makes the caller's putAll a no-op, and Map.of
        // below never sees a null.
        if (isBlank(ctx.getRoUsername()) || isBlank(ctx.getRoPassword())) {
            LOGGER.log(Level.WARNING, "[HA] Read only credentials were not received from the primary, this standby keeps its own");
            return Map.of();
        }
        return Map.of(RO_USERNAME_KEY, ctx.getRoUsername(), RO_PASSWORD_KEY, ctx.getRoPassword());
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Validation runs before any file is touched, and the subclass hook runs last. Both catch
     * branches call cleanup even when only validation failed. An HAError is rethrown as is; any
     * other exception, including NoSuchElementException from a missing NIC or subnet mask, is
     * wrapped in a RuntimeException.
     */
    @Override
    public final void configure(ConfigContext ctx) throws HAError {
        try {
            validateVirtualHost(ctx);
            addModuleEntry();
            createHAConfigFile(ctx);
            createPrimaryRestartAwaitLock(ctx);
            moveHABinFiles();
            doModelSpecificFileChanges(ctx);
            LOGGER.log(Level.INFO, "[HA] Property file changes are completed for HA setup");
        } catch (HAError haError) {
            CodeBlockExecutor.runAsUnchecked(() -> cleanup(ctx));
            throw haError;
        } catch (Exception exception) {
            CodeBlockExecutor.runAsUnchecked(() -> cleanup(ctx));
            throw new RuntimeException(exception);
        }
    }

    /**
     * Copes with a configure that stopped at any step, since deleteIfExists tolerates files that
     * were never created. The startup lock removed depends on the role, while the restart-await
     * lock is removed for both roles. Every failure, including an HAError from the hook, is
     * wrapped in a RuntimeException with its cause.
     */
    @Override
    public final void cleanup(ConfigContext ctx) throws HAError {
        try {
            HASetupUtil.removeHAEntryFromModuleXML();
            HASetupUtil.removeVirtualIpDeleteOnWrapperStop();
            Files.deleteIfExists(Path.of(OPHAHelper.getServerHome(), "conf", "ha.conf"));
            Files.deleteIfExists(Path.of(ctx.isStandby() ? HAConstants.STANDBY_STARTUP_LOCK_FILE : HAConstants.PRIMARY_STARTUP_LOCK_FILE));
            Files.deleteIfExists(Path.of(HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE));
            cleanupModelSpecificChanges(ctx);
        } catch (Exception exception) {
            throw new RuntimeException("Failed to cleanup HA configuration", exception);
        }
    }

    private void createPrimaryRestartAwaitLock(ConfigContext ctx) {
        if (!ctx.isStandby()) {
            return;
        }
        OPHAHelper.createFileIfNotExists(Path.of(HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE));
        LOGGER.log(Level.INFO, "[HA] Created the primary restart await lock :: {0}", HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE);
    }

    /**
     * An absent virtual host skips all checks; when one is set, orElseThrow requires both the
     * current server's NIC and its subnet mask.
     */
    void validateVirtualHost(ConfigContext ctx) throws HAError {
        HAConfigParams configParams = ctx.getConfigParams();
        if (configParams.getVirtualHostOpt().isEmpty()) {
            LOGGER.log(Level.INFO, "[HA] virtual host not configured");
            return;
        }
        HAServerDetails currentDetails = ctx.getCurrentServerDetails();
        validateVirtualHost(
                configParams.getVirtualHostOpt().get(),
                currentDetails.getServerNIC().orElseThrow(),
                currentDetails.getSubnetMask().orElseThrow());
    }

    @Override
    public void validateVirtualHost(String virtualHost, String ifName, String subnetMask) throws HAError {
        // An address that already answers a ping is treated as taken by another machine.
        if (IPUtils.pingIP(virtualHost)) {
            throw HAErrorCode.VIRTUAL_HOST_ALREADY_EXISTS_IN_NETWORK.asHAError(virtualHost);
        }

        // The address must lie in the subnet of at least one active local interface.
        if (!canAssignVirtualIP(virtualHost)) {
            throw HAErrorCode.INVALID_VIRTUAL_HOST.asHAError(virtualHost);
        }

        // Other systems get only the ping and subnet checks; on Linux the address is really added
        // and removed on the given interface.
        if (OSCheckUtil.isLinux()) {
            verifySudoAccessForIP();
            testAddAndDeleteIP(virtualHost, ifName, subnetMask);
        }

        LOGGER.log(Level.INFO, "[HA] Virtual IP validation passed");
    }

    /**
     * Verifies passwordless sudo access is configured for the "ip" command.
     * This is run before any ipHandler.sh invocation, which would otherwise
     * wait for a sudo password.
     */
    private void verifySudoAccessForIP() throws HAError {
        try {
            // -n makes sudo exit with an error instead of prompting, and link show only reads
            // interface state.
            ProcessBuilder pb = new ProcessBuilder("sudo", "-n", IP_BINARY, "link", "show");
            // Output is discarded and stderr merged into it, so no unread pipe can fill and block
            // the child before waitFor returns.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            boolean finished = process.waitFor(SUDO_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                LOGGER.log(Level.SEVERE, "[HA] sudo -n ip check timed out");
                throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
            }
            if (process.exitValue() != 0) {
                LOGGER.log(Level.SEVERE, "[HA] sudo NOPASSWD not configured for {0} (exit code {1})." + "Run: sudo visudo and add: <user> ALL=(ALL) NOPASSWD: {0}", new Object[] { IP_BINARY, process.exitValue() });
                throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
            }
            LOGGER.log(Level.INFO, "[HA] sudo NOPASSWD access verified for {0}", IP_BINARY);
        } catch (HAError haError) {
            // An HAError is rethrown unchanged so the generic branch does not remap it; start
            // failures and interruptions become VIRTUAL_IP_SUDO_NOT_CONFIGURED.
            throw haError;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Failed to verify sudo access for ip command :: ", exception);
            throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
        }
    }

    private void testAddAndDeleteIP(String ipAddr, String ifName, String subnetMask) throws HAError {
        // The script runs from the HA tools folder; in configure this happens before
        // moveHABinFiles copies that folder into the server's bin.
        String ipHandlerScript = Path.of(com.adventnet.zoho.db.onpremise.ha.HAConstants.HA_TOOLS_PATH, "bin", "ipHandler.sh").toString();

        // Add must succeed before delete runs; the delete removes the test address again, so a
        // passing check leaves the interface unchanged.
        executeIPHandlerCommand(ipHandlerScript, "add", ipAddr, ifName, subnetMask);
        executeIPHandlerCommand(ipHandlerScript, "delete", ipAddr, ifName, subnetMask);

        LOGGER.log(Level.INFO, "[HA] Virtual IP add/delete test passed");
    }

    private void executeIPHandlerCommand(String script, String action, String ipAddr, String ifName, String subnetMask) throws HAError {
        try {
            ProcessBuilder pb = new ProcessBuilder(script, action, ipAddr, ifName, subnetMask);
            pb.directory(new File(OPHAHelper.getServerHome(), "bin"));
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // A timeout is reported as VIRTUAL_IP_SUDO_NOT_CONFIGURED, and a non-zero exit as
            // VIRTUAL_IP_PROCESSING_FAILED.
            boolean finished = process.waitFor(SUDO_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                LOGGER.log(Level.SEVERE, "[HA] ipHandler.sh {0} timed out after {1}s " + "— likely waiting for sudo password. Ensure sudoers NOPASSWD is configured for /usr/sbin/ip", new Object[] { action, SUDO_TIMEOUT_SECONDS });
                throw HAErrorCode.VIRTUAL_IP_SUDO_NOT_CONFIGURED.asHAError();
            }
            if (process.exitValue() != 0) {
                LOGGER.log(Level.WARNING, "[HA] ipHandler.sh {0} failed with exit code {1}", new Object[] { action, process.exitValue() });
                throw HAErrorCode.VIRTUAL_IP_PROCESSING_FAILED.asHAError();
            }
        } catch (HAError haError) {
            throw haError;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] ipHandler.sh {0} execution failed :: ", new Object[] { action, exception });
            throw HAErrorCode.VIRTUAL_IP_PROCESSING_FAILED.asHAError(exception);
        }
    }

    protected void addModuleEntry() {
        HASetupUtil.addHAEntryToModuleXML(getModuleProcessorClassName());
    }

    protected void createHAConfigFile(ConfigContext ctx) throws HAError {
        OPHAConfig.OPHAConfigUpdater updater = OPHAConfig.configUpdater();
        HAConfigParams configParams = ctx.getConfigParams();

        updater.currentIP(ctx.getCurrentServerDetails().getIpAddress()).peerHttpPort(ctx.getPeerHttpPort()).peerIP(ctx.getPeerServerDetails().getIpAddress()).replHandler(OPDefaultFileReplicationHandler.class.getName()).replUseCredentials(configParams.useCredentials());

        // With credentials on, replication gets the peer's username and password. On non-Windows
        // hosts the branch below sets replUser and currUsername again, to the same usernames.
        if (configParams.useCredentials()) {
            UserCredential peerUserCred = ctx.getPeerServerDetails().getUserCredential();
            updater.replUser(peerUserCred.getUsername()).replPassword(peerUserCred.getPassword()).currUsername(ctx.getCurrentServerDetails().getUserCredential().getUsername());
        }

        // Windows uses the default share name as both share and peer path. The other branch reads
        // both servers' UserCredential whatever useCredentials says, so it must be set there.
        if (OSCheckUtil.isWindows()) {
            String windowsShareName = HAManager.defaultShareName();
            updater.peerShareName(windowsShareName).peerServerPath(windowsShareName);
        } else {
            updater.peerServerPath(ctx.getPeerServerHome()).replUser(ctx.getPeerServerDetails().getUserCredential().getUsername()).currUsername(ctx.getCurrentServerDetails().getUserCredential().getUsername());
        }

        Map<String, String> replListMap = Map.of("repl.filelist", HASetupUtil.getMirrorFilelist(), "repl.mirrorlist", HASetupUtil.getMirrorFolderList(), "repl.mirror.excludefile", HASetupUtil.getMirrorExcludeFileList(), "repl.mirror.excludedir", HASetupUtil.getMirrorExcludeFolderList());

        updater.putAll(replListMap);
        updater.putAll(Map.of("ha.type", ctx.getHaType().name()));
        // Reuses the NIC and mask that validateVirtualHost checked; cleanup undoes the
        // delete-on-wrapper-stop registration made here.
        if (configParams.getVirtualHostOpt().isPresent()) {
            String virtualHost = configParams.getVirtualHostOpt().get();
            HAServerDetails currentDetails = ctx.getCurrentServerDetails();
            String virtualHostInterface = currentDetails.getServerNIC().orElseThrow();
            String subnetMask = currentDetails.getSubnetMask().orElseThrow();

            updater.updateVirtualHost(virtualHost).updateVirtualHostInterface(virtualHostInterface).updateSubnetMask(subnetMask);
            HASetupUtil.registerVirtualIpDeleteOnWrapperStop(virtualHost, virtualHostInterface, subnetMask);

            LOGGER.log(Level.INFO, "[HA] Virtual IP properties added to ha.conf");
        }

        // The subclass hook runs after the common keys and before create, so its entries go into
        // the same ha.conf.
        addModelSpecificConfigEntries(updater, ctx);
        updater.create();

        LOGGER.log(Level.INFO, "[HA] HA configuration file updated successfully");
    }

    /**
     * Copies the HA tools bin folder into the server's bin folder. Outside Windows,
     * ReplicateFiles.sh, matched case-insensitively, is skipped. An IOException is logged by its
     * message and replaced by a RuntimeException without cause.
     */
    protected void moveHABinFiles() {
        try {
            Path serverBin = Paths.get(OPHAHelper.getServerHome(), "bin");
            File haToolsDir = Path.of(com.adventnet.zoho.db.onpremise.ha.HAConstants.HA_TOOLS_PATH).resolve("bin").toFile();

            if (SystemUtils.IS_OS_WINDOWS) {
                org.apache.commons.io.FileUtils.copyDirectory(haToolsDir, serverBin.toFile());
            } else {
                var fileFilter = (FileFilter) file -> !file.getName().equalsIgnoreCase("ReplicateFiles.sh");

                org.apache.commons.io.FileUtils.copyDirectory(haToolsDir, serverBin.toFile(), fileFilter);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "[HA] I/O Exception while copying HA bin files :: {0}", new Object[] { ex.getMessage() });
            throw new RuntimeException("Error occurred when copying HA bin files");
        }
    }

    protected abstract String getModuleProcessorClassName();

    protected void addModelSpecificConfigEntries(OPHAConfig.OPHAConfigUpdater updater, ConfigContext ctx) {
    }

    protected void doModelSpecificFileChanges(ConfigContext ctx) throws HAError {
    }

    protected void cleanupModelSpecificChanges(ConfigContext ctx) throws HAError {
    }

    protected static boolean canAssignVirtualIP(String desiredIpStr) {
        try {
            InetAddress desiredIp = InetAddress.getByName(desiredIpStr);

            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream().filter(nif -> CodeBlockExecutor.getWithUncheckedException(() -> !nif.isLoopback() && !nif.isPointToPoint() && nif.isUp())).map(nif -> nif.getInterfaceAddresses().stream().filter(ia -> ia.getAddress() instanceof Inet4Address).findFirst()).filter(Optional::isPresent).map(Optional::get).filter(ia -> ia.getNetworkPrefixLength() >= 0 && ia.getNetworkPrefixLength() <= 32).anyMatch(ia -> isSameSubnet((Inet4Address) ia.getAddress(), (Inet4Address) desiredIp, ia.getNetworkPrefixLength()));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "[HA] Exception while validating virtual ip, ERR :: {0}", new Object[] { exception });
            return false;
        }
    }

    private static boolean isSameSubnet(Inet4Address ip1, Inet4Address ip2, int prefix) {
        int mask = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
        int a = byteArrayToInt(ip1.getAddress());
        int b = byteArrayToInt(ip2.getAddress());

        return (a & mask) == (b & mask);
    }

    private static int byteArrayToInt(byte[] bytes) {
        // Packs the four bytes big-endian; & 0xFF stops sign extension, which would turn byte 0xC0
        // into 0xFFFFFFC0.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
