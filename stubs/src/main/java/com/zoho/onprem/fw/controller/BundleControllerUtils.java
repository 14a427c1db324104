// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The controller bundled with the server, in the server home's ColDB folder. */
public final class BundleControllerUtils {

    private BundleControllerUtils() {
    }

    public static Path getColDBPath() {
        return PCUtil.getServerHome().resolve("ColDB");
    }

    /** True when the bundled controller is installed and not switched off by "bundled.controller.enabled". */
    public static boolean isEnabled() {
        return Files.isDirectory(getColDBPath()) && PCUtil.getConfig().getBoolean("bundled.controller.enabled", true);
    }

    /** Gives the bundled controller the server's encryption key and IV, when it has none of its own. */
    public static void copyMasterKeyAndIvIfNotPresent() throws IOException {
        for (String name : new String[]{"masterKey", "masterIV"}) {
            Path source = PCUtil.getServerHome().resolve(name);
            Path target = getColDBPath().resolve(name);
            if (Files.exists(source) && Files.notExists(target)) {
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
