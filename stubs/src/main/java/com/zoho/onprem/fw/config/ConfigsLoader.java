// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Reads configuration files of key=value lines (such as conf/database_params.conf). */
public final class ConfigsLoader {

    private ConfigsLoader() {
    }

    public static Configurations loadConfigs(Path file) throws IOException {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        }
        return new Configurations(values);
    }
}
