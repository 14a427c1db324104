// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import com.zoho.onprem.fw.cp.rdb.DBParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replication cluster of the database as the replication manager (repmgr) records it in its
 * schema: the nodes with their type (primary or standby) and connection info. This node is the
 * one whose connection info names the default data source's port on a local address.
 */
public final class RepMgrService {

    private static final RepMgrService INSTANCE = new RepMgrService();
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    private RepMgrService() {
    }

    public static RepMgrService getINSTANCE() {
        return INSTANCE;
    }

    /** Each node: node_id, node_name, type, active, conninfo. Empty when repmgr is not set up. */
    public List<Map<String, Object>> getAllNodeDetails() throws SQLException {
        List<Map<String, Object>> nodes = new ArrayList<>();
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery("SELECT to_regclass('repmgr.nodes') IS NOT NULL")) {
                if (!rs.next() || !rs.getBoolean(1)) {
                    return nodes;
                }
            }
            try (ResultSet rs = statement.executeQuery("SELECT node_id, node_name, type, active, conninfo FROM repmgr.nodes ORDER BY node_id")) {
                while (rs.next()) {
                    Map<String, Object> node = new LinkedHashMap<>();
                    node.put("node_id", rs.getInt(1));
                    node.put("node_name", rs.getString(2));
                    node.put("type", rs.getString(3));
                    node.put("active", rs.getBoolean(4));
                    node.put("conninfo", rs.getString(5));
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    public boolean isCurrentNodeConfigured() throws SQLException {
        for (Map<String, Object> node : getAllNodeDetails()) {
            if (isCurrentNode(node)) {
                return true;
            }
        }
        return false;
    }

    /** True while the database is a standby replaying the primary's changes. */
    public boolean isInRecovery() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT pg_is_in_recovery()")) {
            return rs.next() && rs.getBoolean(1);
        }
    }

    /** More than one active node of the cluster is recorded as primary. */
    public boolean isMultipleDCConfigured() throws SQLException {
        return getAllNodeDetails().stream().filter(n -> Boolean.TRUE.equals(n.get("active")) && "primary".equals(n.get("type"))).count() > 1;
    }

    /** Some other node of the cluster accepts connections at its host and port. */
    public boolean isPeerDBRunning() throws SQLException {
        for (Map<String, Object> node : getAllNodeDetails()) {
            if (!isCurrentNode(node)) {
                String conninfo = (String) node.get("conninfo");
                if (isListening(conninfoValue(conninfo, "host"), port(conninfoValue(conninfo, "port")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The type (primary or standby) recorded for this node; null when it is not in the cluster. */
    public String getCurrentNodeType() throws SQLException {
        for (Map<String, Object> node : getAllNodeDetails()) {
            if (isCurrentNode(node)) {
                return (String) node.get("type");
            }
        }
        return null;
    }

    private static boolean isCurrentNode(Map<String, Object> node) {
        String conninfo = (String) node.get("conninfo");
        URI uri = URI.create(DBParams.getWithDefaultDS().getURL().substring("jdbc:".length()));
        int localPort = uri.getPort() == -1 ? 5432 : uri.getPort();
        return port(conninfoValue(conninfo, "port")) == localPort && isLocalAddress(conninfoValue(conninfo, "host"));
    }

    /** The value of a key of a libpq connection string ("host=10.0.0.2 port=5432 user=repmgr"). */
    static String conninfoValue(String conninfo, String key) {
        if (conninfo == null) {
            return null;
        }
        for (String part : conninfo.trim().split("\\s+")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                return part.substring(eq + 1).replace("'", "");
            }
        }
        return null;
    }

    private static int port(String value) {
        return value == null ? 5432 : Integer.parseInt(value);
    }

    private static boolean isLocalAddress(String host) {
        try {
            InetAddress address = InetAddress.getByName(host == null ? "localhost" : host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isListening(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host == null ? "localhost" : host, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Connection connect() throws SQLException {
        DBParams params = DBParams.getWithDefaultDS();
        return DriverManager.getConnection(params.getURL(), params.getUsername(), params.getPassword());
    }
}
