// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.util;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Locations and settings of this installation. */
public final class PCUtil {

    private static volatile Config config;

    private PCUtil() {
    }

    public static Path getServerHome() {
        return PCDistributionConstants.SERVER_HOME.toAbsolutePath().normalize();
    }

    public static Path getConfPath() {
        return getServerHome().resolve("conf");
    }

    public static Path getPCConfPath() {
        return getConfPath().resolve("PC");
    }

    /** A cold start is the first start of this installation: no distribution settings file yet. */
    public static boolean isColdStart() {
        return !Files.exists(getPCConfPath().resolve("pc_global.properties"));
    }

    /** The distribution settings from conf/PC/pc_global.properties; empty when the file is absent. */
    public static Config getConfig() {
        if (config == null) {
            reload();
        }
        return config;
    }

    public static synchronized void reload() {
        Path file = getPCConfPath().resolve("pc_global.properties");
        config = Files.exists(file) ? ConfigFactory.parseFile(file, ConfigFormat.PROPERTIES) : ConfigFactory.parseMap(Collections.emptyMap());
    }

    /** A fresh random secret, encrypted with the installation key. */
    public static String generateAndGetEncryptedPassword() {
        byte[] secret = new byte[24];
        new java.security.SecureRandom().nextBytes(secret);
        return CryptoUtil.encrypt(Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
    }
}
