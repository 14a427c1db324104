package com.adventnet.zc.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.zc.server.user.UserWidget;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * The gadgets' connection helper, with the user widget of a given module and a plain database
 * connection.
 */
public class ConnectionUtil extends com.zoho.gadgets.server.util.gadgets.ConnectionUtil {

    /** The user widget bean of the given module (for example "ZROP" or "ZohoConnects"); null when none can be made. */
    public UserWidget getUserWidget(String module) {
        try {
            return (UserWidget) BeanUtil.lookup("UserWidget", module);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Connetion Util ", e);
            return null;
        }
    }

    /** A database connection of its own; the caller closes it. */
    public Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }
}
