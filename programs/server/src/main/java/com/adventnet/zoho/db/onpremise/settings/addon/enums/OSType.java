package com.adventnet.zoho.db.onpremise.settings.addon.enums;

import java.util.Locale;

/**
 * The operating systems an add-on ships a build for.
 */
public enum OSType {
    WINDOWS, LINUX, MAC;

    /** The system this server runs on; any system that is neither Windows nor macOS counts as Linux. */
    public static OSType getCurrentOS() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return WINDOWS;
        }
        return os.contains("mac") ? MAC : LINUX;
    }
}
