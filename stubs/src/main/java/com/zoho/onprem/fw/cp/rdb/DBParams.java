// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.cp.rdb;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Properties;

/**
 * The connection settings of a data source, from the database params file: the JDBC URL, the user
 * and the password (stored encrypted, given back in plain text), and any other key of the file.
 */
public class DBParams extends Properties {

    private static final int DEFAULT_PORT = 5432;

    /** The setting db.password, in plain text, where it differs from the file's stored password. */
    private String plainPassword;

    /**
     * The settings of the default data source (conf/database_params.conf); the settings db.url,
     * db.user and db.password, where set, take precedence.
     */
    public static DBParams getWithDefaultDS() {
        DBParams params = new DBParams();
        try {
            params.putAll(PersistenceInitializer.getDBProps());
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + PersistenceInitializer.getDBParamsFilePath(), e);
        }
        for (String[] key : new String[][] {{"url", "db.url"}, {"username", "db.user"}}) {
            if (System.getProperty(key[1]) != null) {
                params.setProperty(key[0], System.getProperty(key[1]));
            }
        }
        String password = System.getProperty("db.password");
        params.plainPassword = password != null && !password.equals(params.getProperty("password")) ? password : null;
        return params;
    }

    public String getURL() {
        return getProperty("url");
    }

    public String getUsername() {
        return getProperty("username");
    }

    public String getPassword() {
        if (plainPassword != null) {
            return plainPassword;
        }
        String stored = getProperty("password");
        if (stored == null || stored.isEmpty()) {
            return stored;
        }
        try {
            return PersistenceUtil.getDBPasswordProvider().getPassword(stored);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the database password", e);
        }
    }

    /** The port of the URL ("jdbc:postgresql://host:5433/db" gives 5433), 5432 when it names none. */
    public int getPort() {
        String url = getURL();
        if (url == null || !url.startsWith("jdbc:")) {
            return DEFAULT_PORT;
        }
        int port = URI.create(url.substring("jdbc:".length())).getPort();
        return port == -1 ? DEFAULT_PORT : port;
    }
}
