package com.adventnet.zoho.db.onpremise.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.onpremise.server.cache.contentcache.DBServerContentCacheUtil;
import com.adventnet.zoho.db.onpremise.server.util.PortInfo;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.postgresql.PGConnection;

/**
 * Details for support: product and build, JVM and installation details, PostgreSQL sizes and
 * statistics, response cache and application usage, the metadata export that goes into the
 * support archive, and the mail to support.
 */
public class ZROPSupportUtil {

    private static final Logger LOGGER = Logger.getLogger(ZROPSupportUtil.class.getName());

    private static final String REPORTS_HOME = System.getProperty("user.dir") + File.separator + ".." + File.separator;

    /** Names of the view types (ZDBDBObject.TYPE) as application usage lists them. */
    private static final String[] VIEW_TYPE_NAMES = {"Tables", "Charts", "Analysis Views", "Pivots", "Summary Views", "Table Views", "Query Tables", "Dashboards", "Widgets"};

    private ZROPSupportUtil() {
    }

    /** conf/build_info.properties (under the server folder, server.dir; a tool run from bin, with no server.home, reads its parent), with PRODUCT_NAME from conf/install.txt when the build info has none. */
    public static Properties getProductInfo() {
        Properties productInfo = new Properties();
        String home = System.getProperty("server.home") != null ? AppResources.getProperty("server.dir") : REPORTS_HOME;
        String conf = home + File.separator + "conf" + File.separator;
        load(productInfo, conf + "build_info.properties");
        if (productInfo.getProperty("PRODUCT_NAME") == null) {
            Properties install = new Properties();
            load(install, conf + "install.txt");
            if (install.getProperty("product.name") != null) {
                productInfo.setProperty("PRODUCT_NAME", install.getProperty("product.name"));
            }
        }
        return productInfo;
    }

    private static void load(Properties props, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read " + path, e);
        }
    }

    public static void insertBuildInfoToLogs() {
        Properties productInfo = getProductInfo();
        LOGGER.log(Level.INFO, "Product: {0}, version: {1}, build: {2}", new Object[]{productInfo.getProperty("PRODUCT_NAME"), productInfo.getProperty("VERSION"), productInfo.getProperty("BUILDNUMBER")});
    }

    /** True when no server of this installation answers on its web server port on this machine. */
    public static boolean isServerDown() {
        int port;
        try {
            port = PortInfo.getInstance().getWebServerPort();
        } catch (Exception e) {
            return true;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** A connection straight to the database, for tools that run while the server is down. */
    public static Connection getDBConnection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    public static Properties getJVMDetails() {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        Properties jvm = new Properties();
        jvm.setProperty("Max Memory", runtime.maxMemory() / mb + " MB");
        jvm.setProperty("Total Memory", runtime.totalMemory() / mb + " MB");
        jvm.setProperty("Free Memory", runtime.freeMemory() / mb + " MB");
        jvm.setProperty("Used Memory", (runtime.totalMemory() - runtime.freeMemory()) / mb + " MB");
        jvm.setProperty("Processors", String.valueOf(runtime.availableProcessors()));
        jvm.setProperty("Java Version", System.getProperty("java.version"));
        jvm.setProperty("Java Home", System.getProperty("java.home"));
        jvm.setProperty("Uptime", ManagementFactory.getRuntimeMXBean().getUptime() / 1000 + " s");
        return jvm;
    }

    public static Properties getServerDetails() throws Exception {
        return getServerDetails(isServerDown(), null);
    }

    /** Installation details; with the server up, its ports and (given a request) its URL too. */
    public static Properties getServerDetails(boolean isServerDown, ZDBRequest request) throws Exception {
        Properties productInfo = getProductInfo();
        Properties details = new Properties();
        putIfSet(details, "Product", productInfo.getProperty("PRODUCT_NAME"));
        putIfSet(details, "Version", productInfo.getProperty("VERSION"));
        putIfSet(details, "Build Number", productInfo.getProperty("BUILDNUMBER"));
        details.setProperty("Installed Path", new File(REPORTS_HOME).getCanonicalPath());
        details.setProperty("OS", System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        details.setProperty("Host Name", InetAddress.getLocalHost().getHostName());
        details.setProperty("Server Status", isServerDown ? "Down" : "Running");
        if (!isServerDown) {
            details.setProperty("Web Server Port", String.valueOf(PortInfo.getInstance().getWebServerPort()));
            if (request != null) {
                putIfSet(details, "Server URL", request.getServerURL());
            }
        }
        return details;
    }

    private static void putIfSet(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }

    public static JsonObject propsToJSON(Properties props) {
        JsonObject json = new JsonObject();
        props.forEach((key, value) -> json.addProperty(String.valueOf(key), String.valueOf(value)));
        return json;
    }

    public static Properties getPgsqlDBSizes() {
        return withConnection(ZROPSupportUtil::getPgsqlDBSizes, new Properties());
    }

    /** The size of each database in MB ("12 MB"), and their "Total". */
    public static Properties getPgsqlDBSizes(Connection connection) {
        Properties sizes = new Properties();
        long[] total = {0};
        query(connection, "SELECT datname, pg_database_size(datname) FROM pg_database WHERE NOT datistemplate ORDER BY datname", rs -> {
            sizes.setProperty(rs.getString(1), rs.getLong(2) / (1024 * 1024) + " MB");
            total[0] += rs.getLong(2);
        });
        sizes.setProperty("Total", total[0] / (1024 * 1024) + " MB");
        return sizes;
    }

    /** The largest tables of the database the server uses (the name is of the caller's installation). */
    public static JsonArray getLargestTables(String dbName, int count) {
        return withConnection(connection -> getLargestTables(connection, count), new JsonArray());
    }

    public static JsonArray getLargestTables(Connection connection) {
        return getLargestTables(connection, 5);
    }

    private static JsonArray getLargestTables(Connection connection, int count) {
        JsonArray tables = new JsonArray();
        query(connection, "SELECT table_schema || '.' || table_name, pg_size_pretty(pg_total_relation_size(quote_ident(table_schema) || '.' || quote_ident(table_name))) FROM information_schema.tables"
                + " WHERE table_type = 'BASE TABLE' AND table_schema NOT IN ('pg_catalog', 'information_schema')"
                + " ORDER BY pg_total_relation_size(quote_ident(table_schema) || '.' || quote_ident(table_name)) DESC LIMIT " + count, rs -> {
                    JsonObject table = new JsonObject();
                    table.addProperty("table_full_name", rs.getString(1));
                    table.addProperty("size", rs.getString(2));
                    tables.add(table);
                });
        return tables;
    }

    public static JsonArray getPgsqlStats() {
        return withConnection(ZROPSupportUtil::getPgsqlStats, new JsonArray());
    }

    public static JsonArray getPgsqlStats(Connection connection) {
        JsonArray stats = new JsonArray();
        query(connection, "SELECT datname, numbackends, tup_returned, deadlocks FROM pg_stat_database WHERE datname IS NOT NULL ORDER BY datname", rs -> {
            JsonObject db = new JsonObject();
            db.addProperty("dbname", rs.getString(1));
            db.addProperty("no_of_connections", rs.getString(2));
            db.addProperty("rows_returned", rs.getString(3));
            db.addProperty("deadlocks", rs.getString(4));
            stats.add(db);
        });
        return stats;
    }

    /** Entries of the response cache, grouped by the first part of their key (up to the first '_'). */
    public static JsonArray getContentCacheDetails() {
        Map<String, long[]> groups = new LinkedHashMap<>();
        DBServerContentCacheUtil.streamCacheToConsumer((key, value) -> {
            int cut = key.indexOf('_');
            long[] group = groups.computeIfAbsent(cut > 0 ? key.substring(0, cut) : key, k -> new long[2]);
            group[0]++;
            // Two bytes a character, as the cache counts its entries.
            group[1] += value == null ? 0 : value.length() * 2L;
        });
        JsonArray details = new JsonArray();
        groups.forEach((name, group) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("view_name", name);
            entry.addProperty("total_count", group[0]);
            entry.addProperty("total_size", group[1]);
            details.add(entry);
        });
        return details;
    }

    public static JsonArray getApplicationUsage(ZDBRequest request) {
        return withConnection(ZROPSupportUtil::getApplicationUsageOffline, new JsonArray());
    }

    /** Workspaces, then the views of each type, with their counts. */
    public static JsonArray getApplicationUsageOffline(Connection connection) {
        JsonArray usage = new JsonArray();
        query(connection, "SELECT COUNT(*) FROM ZDBDatabase", rs -> usage.add(usageEntry("Workspaces", rs.getLong(1))));
        query(connection, "SELECT TYPE, COUNT(*) FROM ZDBDBObject GROUP BY TYPE ORDER BY TYPE", rs -> {
            int type = rs.getInt(1);
            usage.add(usageEntry(type >= 0 && type < VIEW_TYPE_NAMES.length ? VIEW_TYPE_NAMES[type] : "Type " + type, rs.getLong(2)));
        });
        return usage;
    }

    private static JsonObject usageEntry(String name, long count) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", name);
        entry.addProperty("usedCount", count);
        return entry;
    }

    /** Exports the workspace and view metadata tables as CSV files into conf/SIFMetadata for the support archive. */
    public static void generateSIFMetadata() {
        File directory = new File(REPORTS_HOME + "conf" + File.separator + "SIFMetadata");
        if (!directory.exists() && !directory.mkdirs()) {
            LOGGER.log(Level.SEVERE, "Unable to create {0}", directory);
            return;
        }
        String[][] exports = {{"zdbdatabase", "zdbDatabase.csv"}, {"zdbdbobject", "zdbdbObject.csv"}, {"zdbdbobjectprops", "zdbdbObjectProps.csv"}};
        try (Connection connection = getDBConnection()) {
            PGConnection pg = connection.unwrap(PGConnection.class);
            for (String[] export : exports) {
                try (OutputStream out = new FileOutputStream(new File(directory, export[1]))) {
                    pg.getCopyAPI().copyOut("COPY (SELECT * FROM " + export[0] + ") TO STDOUT WITH CSV HEADER", out);
                }
            }
            LOGGER.log(Level.INFO, "Successfully generated CSV files");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while generating csv files for metadata", e);
        }
    }

    /** Mails the request's subject and description to the support address; the sender's address is given for replies. */
    public static JsonObject sendSupportMail(HttpServletRequest req) {
        JsonObject result = new JsonObject();
        try {
            String from = req.getParameter("email");
            String subject = req.getParameter("subject");
            String description = req.getParameter("description");
            Properties productInfo = getProductInfo();
            String body = description + "\n\n" + productInfo.getProperty("PRODUCT_NAME") + " " + productInfo.getProperty("VERSION") + " (build " + productInfo.getProperty("BUILDNUMBER") + ")";
            ZDBMailUtil.send(subject, body, ZDBDomainAPI.getSupportMailId(), from, "system_generated", null);
            result.addProperty("status", "success");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while sending mail to support", e);
            result.addProperty("status", "error");
            result.addProperty("message", e.getMessage());
        }
        return result;
    }

    /** An API token for the signed-in user, who confirms with the password. */
    public static JSONObject createAuthToken(ZDBRequest request, String password) throws Exception {
        String token = InitialSetup.createAuthToken(request.getEmailId(), password);
        return new JSONObject().put("status", "success").put("authtoken", token);
    }

    /** The latest-build notice as HTML, read from the address in the setting zrop.latest.build.url; empty when none is set. */
    public static String getLatestBuildInfo(ZDBRequest req) throws Exception {
        String url = AppResources.getProperty("zrop.latest.build.url");
        if (url == null || url.isEmpty()) {
            return "";
        }
        try (InputStream in = new URL(url + (url.contains("?") ? "&" : "?") + "build=" + getProductInfo().getProperty("BUILDNUMBER")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private interface RowReader {
        void read(ResultSet rs) throws Exception;
    }

    private interface ConnectionWork<T> {
        T apply(Connection connection) throws Exception;
    }

    private static <T> T withConnection(ConnectionWork<T> work, T onError) {
        try (Connection connection = getDBConnection()) {
            return work.apply(connection);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read from the database", e);
            return onError;
        }
    }

    private static void query(Connection connection, String sql, RowReader reader) {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                reader.read(rs);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Query failed: " + sql, e);
        }
    }
}
