// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.config;

import java.util.Properties;

/** The settings read from one configuration file. */
public class Configurations {

    private final Properties values;

    Configurations(Properties values) {
        this.values = values;
    }

    /** The value of the key; null when the file does not set it. */
    public String getString(String key) {
        return values.getProperty(key);
    }
}
