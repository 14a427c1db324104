// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statements run directly on one database node: the default data source's URL with the node's
 * host and port, signed in with the node's credential (else the default data source's).
 */
public final class DBUtil {

    private DBUtil() {
    }

    public static int execute(DBNode node, String sql) throws SQLException {
        try (Connection connection = getConnection(node); Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return statement.getUpdateCount();
        }
    }

    static Connection getConnection(DBNode node) throws SQLException {
        DBParams params = DBParams.getWithDefaultDS();
        String url = params.getURL();
        String user = params.getUsername();
        String password = params.getPassword();
        NodeConnectionDetails details = node.getNodeConnDetails();
        if (details != null) {
            if (details.getPort() != null && url != null) {
                url = url.replaceFirst("^(jdbc:[a-zA-Z0-9]+://)[^/;?]+", "$1" + node.getHost() + ":" + details.getPort());
            }
            NodeCredential credential = details.getNodeCredential();
            if (credential != null && credential.getUsername() != null) {
                user = credential.getUsername();
                password = credential.getPassword();
            }
        }
        return DriverManager.getConnection(url, user, password);
    }
}
