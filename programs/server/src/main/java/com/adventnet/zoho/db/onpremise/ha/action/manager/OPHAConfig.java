/*
 * Reads the HA properties file into both a raw Properties and a parsed Config, then lets the
 * inherited HAConfig initialize itself from the same properties. Typed getters read single keys,
 * falling back to defaults or to the parent's values, and decrypt the stored replication password
 * on demand. The nested updater gathers key/value changes in a map. It then applies them to the
 * local ha.conf, either by creating a fresh file from ha_sample.conf or by merging in place behind
 * a backup. It can also push the changes to the standby through HAUtil and then restart or shut
 * that server down.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;

import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

import lombok.extern.java.Log;

@Log
public class OPHAConfig extends HAConfig {

    /**
     * Raw view of the file, used by most getters for plain string lookups.
     */
    private final Properties properties;
    /**
     * Typed view parsed from the same properties; only takeoverOnMachineFailure reads through it.
     */
    private final Config config;

    static OPHAConfig createInstance() {
        // The file name comes from the ha.conf.file setting when present, otherwise ha.conf. For
        // example, a setting of ha_custom.conf resolves to SERVER_HOME/conf/ha_custom.conf.
        Path confPath = Path.of(FileUtils.SERVER_HOME, "conf")
                .resolve(Objects.isNull(PersistenceInitializer.getConfigurationValue("ha.conf.file")) ? "ha.conf" : PersistenceInitializer.getConfigurationValue("ha.conf.file"));
        Properties props = CodeBlockExecutor.getWithUncheckedException(() -> FileUtils.readPropertyFile(confPath.toFile()));

        OPHAConfig config = new OPHAConfig(props);

        // Runs after construction so that the inherited state is filled from the same properties
        // the getters read. Checked exceptions from reading or initializing surface unchecked.
        CodeBlockExecutor.runAsUnchecked(() -> config.initialize(props));
        return config;
    }

    private OPHAConfig(Properties properties) {
        this.properties = properties;
        this.config = ConfigFactory.parseProperties(properties);
    }

    /**
     * Returns 2 when the key is absent. A present value that is not a valid long throws
     * NumberFormatException.
     */
    public long getReplicationDelay() {
        String delayValue = properties.getProperty("repl.scheduledelay");
        if (Objects.nonNull(delayValue)) {
            return Long.parseLong(delayValue);
        }
        return 2L;
    }

    public String getReplUsername() {
        return properties.getProperty("repl.username");
    }

    /**
     * Returns null when no password is stored; otherwise decrypts it, rethrowing any decryption
     * failure unchecked.
     */
    public String getReplPassword() {
        String storedPassword = properties.getProperty("repl.password");
        if (storedPassword == null) {
            return null;
        }
        return CodeBlockExecutor.getWithUncheckedException(() -> CryptoUtil.decrypt(storedPassword));
    }

    /**
     * Encrypted value of repl password in ha.conf which can be directly written to another ha.conf.
     */
    public String getEncryptedReplPassword() {
        return properties.getProperty("repl.password");
    }

    public String getCurrentUsername() {
        return properties.getProperty("curr.username");
    }

    /**
     * An absent key yields false, since parseBoolean(null) is false. Only "true", in any letter
     * case, enables it.
     */
    public boolean isReplUseCredentials() {
        String useCred = properties.getProperty("repl.usecredentials");
        return Boolean.parseBoolean(useCred);
    }

    /**
     * Defaults to true when the key is absent. Any present value other than "true", ignoring case,
     * turns merging off.
     */
    public boolean isFileMergeEnabled() {
        return Boolean.parseBoolean(properties.getProperty("repl.file.merge.enabled", Boolean.TRUE.toString()));
    }

    @Override
    public String getPeerIP() {
        // The inherited value wins, and peer.ip is read only when the parent returns null;
        // getPeerDBPort follows the same rule for peer.db.port.
        return NullSafeExecutor.orElseGet(super.getPeerIP(), () -> properties.getProperty("peer.ip"));
    }

    @Override
    public String getPeerDBPort() {
        return NullSafeExecutor.orElseGet(super.getPeerDBPort(), () -> properties.getProperty("peer.db.port"));
    }

    public String getPeerInstallationDir() {
        return properties.getProperty("repl.remoteinstallationDir");
    }

    public String getPeerShareName() {
        return properties.getProperty("repl.sharename");
    }

    public boolean takeoverOnMachineFailure() {
        // An absent key yields false.
        return this.config.getBoolean("takeover.on.serverfailure", false);
    }

    public HAType getHAType() {
        // An absent key yields DB_HA. A present value must match a constant name exactly (for
        // example "APP_HA"), or valueOf throws IllegalArgumentException; the numeric type codes
        // play no part here.
        String model = properties.getProperty("ha.type", "DB_HA");
        return HAType.valueOf(model);
    }

    public boolean isVirtualHostEnabled() {
        return Boolean.parseBoolean(properties.getProperty("publicIP.enabled", Boolean.FALSE.toString()));
    }

    public String getVirtualHost() {
        return properties.getProperty("publicIP.ipaddr");
    }

    public String getVirtualHostInterface() {
        return properties.getProperty("publicIP.Ifname");
    }

    public String getVirtualHostNetmask() {
        return properties.getProperty("publicIP.netmask");
    }

    public static OPHAConfigUpdater configUpdater() {
        // Each call returns a fresh updater, so pending changes are never shared between callers.
        return new OPHAConfigUpdater();
    }

    public static class OPHAConfigUpdater {
        /**
         * Pending changes keyed by property name. A later put for the same key overwrites an
         * earlier one, so the last setter called wins.
         */
        private final Map<String, String> updatedValues = new HashMap<>();

        OPHAConfigUpdater() {
        }

        public OPHAConfigUpdater peerDBPort(int port) {
            updatedValues.put("peer.db.port", String.valueOf(port));
            return this;
        }

        public OPHAConfigUpdater peerHttpPort(int httpPort) {
            updatedValues.put("http.poll.connectorport", String.valueOf(httpPort));
            return this;
        }

        public OPHAConfigUpdater peerIP(String peerIp) {
            updatedValues.put("peer.ip", peerIp);
            return this;
        }

        public OPHAConfigUpdater currUsername(String currUsername) {
            updatedValues.put("curr.username", currUsername);
            return this;
        }

        public OPHAConfigUpdater replUser(String replUser) {
            updatedValues.put("repl.username", replUser);
            return this;
        }

        public OPHAConfigUpdater replPassword(String password) {
            // The password is encrypted as soon as it is set, so the map and the written file hold
            // only the form that getReplPassword decrypts.
            updatedValues.put("repl.password", CodeBlockExecutor.getWithUncheckedException(() -> CryptoUtil.encrypt(password, 2)));
            return this;
        }

        public OPHAConfigUpdater currentIP(String ipAddress) {
            updatedValues.put("ipaddr", ipAddress);
            return this;
        }

        public OPHAConfigUpdater replUseCredentials(boolean useCredentials) {
            updatedValues.put("repl.usecredentials", String.valueOf(useCredentials));
            return this;
        }

        public OPHAConfigUpdater replHandler(String replHandlerClassName) {
            updatedValues.put("repl.handler", replHandlerClassName);
            return this;
        }

        public OPHAConfigUpdater updateVirtualHost(String virtualHost) {
            updatedValues.put("publicIP.ipaddr", virtualHost);
            // Also flips publicIP.enabled, so isVirtualHostEnabled reports true once the change is
            // written.
            updatedValues.put("publicIP.enabled", String.valueOf(true));
            return this;
        }

        public OPHAConfigUpdater updateVirtualHostInterface(String virtualHostInterface) {
            updatedValues.put("publicIP.Ifname", virtualHostInterface);
            return this;
        }

        public OPHAConfigUpdater updateSubnetMask(String subnetMask) {
            updatedValues.put("publicIP.netmask", subnetMask);
            return this;
        }

        public OPHAConfigUpdater peerServerPath(String peerServerPath) {
            updatedValues.put("repl.remoteinstallationDir", peerServerPath);
            return this;
        }

        public OPHAConfigUpdater peerShareName(String shareName) {
            updatedValues.put("repl.sharename", shareName);
            return this;
        }

        /**
         * Writes blanks instead of dropping the keys. updatePrimary merges onto the existing file,
         * so a key missing from the map would keep its old value.
         */
        public OPHAConfigUpdater removeVirtualHost() {
            updatedValues.put("publicIP.enabled", String.valueOf(false));
            updatedValues.put("publicIP.ipaddr", "");
            updatedValues.put("publicIP.Ifname", "");
            updatedValues.put("publicIP.netmask", "");
            return this;
        }

        public OPHAConfigUpdater putAll(Map<String, String> values) {
            // Rejecting repl.password here keeps every stored password encrypted. All other
            // entries are copied over, replacing earlier values for the same keys.
            if (values.containsKey("repl.password")) {
                throw new IllegalArgumentException("repl.password must be set through replPassword( ... ) so it is encrypted");
            }
            updatedValues.putAll(values);
            return this;
        }

        public void create() {
            Path haConfPath = getHAConfPath();
            try {
                // Files.copy without REPLACE_EXISTING throws if the target exists, so the old file
                // has to be removed before the sample is copied in.
                boolean haConfDeleted = Files.deleteIfExists(haConfPath);
                if (haConfDeleted) {
                    log.log(Level.INFO, "[HA] existing ha conf deleted, path :: {0}", haConfPath);
                }
                Files.copy(haConfPath.resolveSibling("ha_sample.conf"), haConfPath);
                log.log(Level.INFO, "[HA] new ha conf file copied from {0}", haConfPath.resolveSibling("ha_sample.conf"));
                // Runs after the sample is in place, so a rejection reaches the catch block, which
                // deletes the new file.
                validateNecessaryParams();
                log.log(Level.INFO, "[HA] Necessary properties are validated for creating a new ha.conf");
                // Merges the pending values onto the freshly copied sample, which completes the
                // new file.
                updatePrimary();
            } catch (Exception e) {
                CodeBlockExecutor.executeSilently(() -> Files.deleteIfExists(haConfPath));
                throw new RuntimeException("Failed to create ha.conf", e);
            }
        }

        // Hook for subclasses to validate the values before a new ha.conf is written
        protected void validateNecessaryParams() {
        }

        /**
         * Reads ha.conf, overlays the pending values, keeps a copy in ha.conf.bak, and rewrites
         * ha.conf in place. On success the backup is removed; on failure the backup is put back.
         */
        public void updatePrimary() {
            Path haConfPath = Path.of(FileUtils.SERVER_HOME, "conf", "ha.conf");
            Properties haProperties = CodeBlockExecutor.getWithUncheckedException(() -> FileUtils.readPropertyFile(haConfPath.toFile()));
            haProperties.putAll(this.updatedValues);
            log.log(Level.INFO, "[HA] The updated ha.conf properties :: {0}", haProperties);

            // Expects no ha.conf.bak to exist yet, because copying without REPLACE_EXISTING throws
            // FileAlreadyExistsException.
            CodeBlockExecutor.runAsUnchecked(() -> Files.copy(haConfPath, haConfPath.resolveSibling("ha.conf.bak")));

            try (Writer writer = Files.newBufferedWriter(haConfPath, Charset.defaultCharset(), StandardOpenOption.TRUNCATE_EXISTING)) {
                // Properties.store writes every merged entry under a header comment and a
                // timestamp line.
                haProperties.store(writer, "Updated by OPHAConfigUpdater");
                Files.delete(haConfPath.resolveSibling("ha.conf.bak"));
            } catch (Exception e) {
                log.log(Level.SEVERE, "[HA] Exception while updating ha.conf, restoring the original file", e);
                // Removes the partly written file, restores the backup, and drops it. Failures
                // during this restore are swallowed, so the original error is the one that is
                // rethrown.
                CodeBlockExecutor.executeSilently(() -> {
                    Files.delete(haConfPath);
                    Files.copy(haConfPath.resolveSibling("ha.conf.bak"), haConfPath);
                    Files.delete(haConfPath.resolveSibling("ha.conf.bak"));
                });
                throw new RuntimeException("Failed to update ha.conf", e);
            }
        }

        private void updateStandby() {
            Properties props = new Properties();
            // Sends only the pending changes, not the whole merged file.
            props.putAll(updatedValues);
            try {
                HAUtil.updateSecondaryHAConfig(props);
            } catch (Exception e) {
                log.log(Level.SEVERE, "[HA] Failed to update ha config to standby server");
                throw new RuntimeException(e);
            }
        }

        public void updateStandbyAndRestart() {
            // The update must succeed before the restart is attempted; an update failure throws
            // before the standby is touched again.
            updateStandby();
            try {
                HAUtil.restartSecondaryServer();
            } catch (Exception e) {
                log.log(Level.SEVERE, "[HA] Failed to restart standby server after updating config");
                throw new RuntimeException(e);
            }
        }

        public void updateStandbyAndShutdown() {
            // As with the restart path, a failed update throws before any shutdown request is
            // sent.
            updateStandby();
            try {
                HAUtil.shutDownSecondaryServer();
            } catch (Exception e) {
                log.log(Level.SEVERE, "[HA] Failed to shutdown standby server after updating config");
                throw new RuntimeException(e);
            }
        }

        private Path getHAConfPath() {
            return Path.of(FileUtils.SERVER_HOME, "conf", "ha.conf");
        }
    }
}
