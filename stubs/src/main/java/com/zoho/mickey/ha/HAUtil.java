// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * HA actions on the peer, done through its installation folder as this node reaches it: pushing
 * files, merging settings into its conf/ha.conf, and asking it to stop (lock file conf/ha/ha_shutdown.lock).
 */
public final class HAUtil {

    public enum ACTION {
        RESTART_HA,
        SHUTDOWN_HA
    }

    private static HAConfig config;

    private HAUtil() {
    }

    private static Path serverHome() {
        return Paths.get(System.getProperty("server.home", System.getProperty("user.dir")));
    }

    /** This node's HA settings, read once from conf/ha.conf. */
    public static synchronized HAConfig getHAConfig() throws Exception {
        if (config == null) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(serverHome().resolve("conf").resolve("ha.conf"))) {
                props.load(in);
            }
            HAConfig loaded = new HAConfig();
            loaded.initialize(props);
            config = loaded;
        }
        return config;
    }

    /** Copies the file (relative to the server home) to the same place on the peer. */
    public static void pushFile(HAConfig haConfig, String relativePath, Properties haProps) throws HAException {
        Path target = haConfig.getPeerHome().resolve(relativePath);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(serverHome().resolve(relativePath), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new HAException("Unable to push " + relativePath + " to the peer", e);
        }
    }

    /** Merges the given settings into the peer's conf/ha.conf. */
    public static void updateSecondaryHAConfig(Properties newProps) throws Exception {
        Path peerConf = getHAConfig().getPeerHome().resolve("conf").resolve("ha.conf");
        Properties props = new Properties();
        if (Files.exists(peerConf)) {
            try (InputStream in = Files.newInputStream(peerConf)) {
                props.load(in);
            }
        }
        props.putAll(newProps);
        try (OutputStream out = Files.newOutputStream(peerConf)) {
            props.store(out, null);
        }
    }

    /** Asks the standby to stop; its service restarts it with the settings pushed before. */
    public static void restartSecondaryServer() throws Exception {
        shutDownSecondaryServer();
    }

    public static void shutDownSecondaryServer() throws Exception {
        Path lock = getHAConfig().getPeerHome().resolve("conf" + File.separator + "ha").resolve("ha_shutdown.lock");
        Files.createDirectories(lock.getParent());
        if (Files.notExists(lock)) {
            Files.createFile(lock);
        }
    }
}
