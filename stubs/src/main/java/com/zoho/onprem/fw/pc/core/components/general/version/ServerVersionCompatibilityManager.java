// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.version;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Whether a node of another machine may join: its build number (BUILDNUMBER of its
 * conf/build_info.properties) must be this installation's.
 */
public final class ServerVersionCompatibilityManager {

    private static final ServerVersionCompatibilityManager INSTANCE = new ServerVersionCompatibilityManager();

    private ServerVersionCompatibilityManager() {
    }

    public static ServerVersionCompatibilityManager getInstance() {
        return INSTANCE;
    }

    public boolean isCompatible(ServerType serverType, String remoteBuildNumber) {
        String local = getLocalBuildNumber();
        return remoteBuildNumber != null && local != null && local.trim().equals(remoteBuildNumber.trim());
    }

    private static String getLocalBuildNumber() {
        Path file = PCUtil.getConfPath().resolve("build_info.properties");
        if (!Files.exists(file)) {
            return null;
        }
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            props.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props.getProperty("BUILDNUMBER");
    }
}
