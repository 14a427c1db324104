// Stand-in for the maker's persistence library: the start of the persistence layer; settings from <conf>/database_params.conf and <conf>/Persistence/persistence-configurations.xml; each module's tables from <conf>/<module>/schema/*.sql. The database itself is run by the project's start script.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.AppResources;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

public class PersistenceInitializer {
    private static String confDir = AppResources.SERVER_HOME + File.separator + "conf";

    /** Points the layer at the conf folder and checks that the database answers. */
    public static void initialize(String confDirectory) throws Exception {
        initializeRelationalAPI(confDirectory);
        startDB();
        createTables();
    }

    /**
     * Creates the modules' tables that are missing: the statements (each ending with ';' at the end
     * of a line) of every <conf>/<module>/schema/*.sql, files in name order, written as
     * CREATE TABLE IF NOT EXISTS and the like, so that a second start changes nothing.
     */
    public static void createTables() throws Exception {
        File[] modules = new File(confDir).listFiles(File::isDirectory);
        if (modules == null) {
            return;
        }
        java.util.List<File> files = new java.util.ArrayList<>();
        for (File module : modules) {
            File[] sql = new File(module, "schema").listFiles((dir, name) -> name.endsWith(".sql"));
            if (sql != null) {
                files.addAll(java.util.Arrays.asList(sql));
            }
        }
        files.sort(java.util.Comparator.comparing(File::getName));
        try (Connection con = RelationalAPI.getInstance().getConnection(); java.sql.Statement st = con.createStatement()) {
            for (File f : files) {
                StringBuilder stmt = new StringBuilder();
                for (String line : java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                    if (line.trim().startsWith("--")) {
                        continue;
                    }
                    stmt.append(line).append('\n');
                    if (line.trim().endsWith(";")) {
                        st.execute(stmt.toString());
                        stmt.setLength(0);
                    }
                }
                if (!stmt.toString().trim().isEmpty()) {
                    st.execute(stmt.toString());
                }
            }
        }
    }

    /**
     * Points the layer at the conf folder; the url, username and password of its
     * database_params.conf become the connection settings where db.url, db.user and db.password
     * are not set.
     */
    public static void initializeRelationalAPI(String confDirectory) throws Exception {
        confDir = confDirectory;
        File params = new File(getDBParamsFilePath());
        if (params.isFile()) {
            Properties p = getDBProps(params.getPath());
            setIfAbsent("db.url", p.getProperty("url"));
            setIfAbsent("db.user", p.getProperty("username"));
            setIfAbsent("db.password", p.getProperty("password"));
        }
    }

    private static void setIfAbsent(String key, String value) {
        if (value != null && System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Checks that the database answers (scripts/start-postgres runs it). */
    public static void startDB() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.isValid(5);
        }
    }

    /** The database is left to the script that started it. */
    public static void stopDB() {
    }

    public static String getDBParamsFilePath() {
        return confDir + File.separator + "database_params.conf";
    }

    /** The settings of a database params file (key=value lines). */
    public static Properties getDBProps(String dbParamsFilePath) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(dbParamsFilePath)) {
            p.load(in);
        }
        return p;
    }

    public static Properties getDBProps() throws IOException {
        return getDBProps(getDBParamsFilePath());
    }

    /** The connection settings in use. */
    public static Properties getDefaultDBProps() {
        return RelationalAPI.getInstance().getDBAdapter().getDBProps();
    }

    /** A value of persistence-configurations.xml, or null (also when there is no such file). */
    /** The value of a persistence configuration; a file that can't be read is an unchecked error (callers don't catch one). */
    public static String getConfigurationValue(String name) {
        try {
            ConfigurationParser p = parser();
            return p == null ? null : p.getConfigurationValue(name);
        } catch (Exception e) {
            throw new IllegalStateException("persistence-configurations.xml can't be read", e);
        }
    }

    public static Properties getConfigurationProps(String name) throws Exception {
        ConfigurationParser p = parser();
        return p == null ? new Properties() : p.getConfigurationProps(name);
    }

    private static ConfigurationParser parser() throws Exception {
        File f = new File(confDir + File.separator + "Persistence" + File.separator + "persistence-configurations.xml");
        return f.isFile() ? new ConfigurationParser(f.getPath()) : null;
    }

    /** Whether this start is the first on a new database: the setting persistence.coldstart. */
    public static boolean isColdStart() {
        return Boolean.getBoolean("persistence.coldstart");
    }

    /** This layer runs the database itself, not on the hosted platform. */
    public static boolean onSAS() {
        return false;
    }
}
