/*
 * Looks up server beans by name through BeanUtil, logging at SEVERE and returning null when a
 * lookup throws. The two UserWidget getters look up again on every call, while the Persistence
 * bean is kept in a static field after its first successful lookup.
 */
package com.zoho.gadgets.server.util.gadgets;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.gadgets.server.user.google.UserWidget;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionUtil {

    public static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());
    /**
     * Shared by all callers; it stays null after a failed lookup, so the next call tries again.
     */
    private static Persistence persistenceRemote = null;

    public UserWidget getGoogleUserWidget() {
        UserWidget userWidget = null;
        try {
            userWidget = (UserWidget) BeanUtil.lookup("UserWidgetGoogle", "ZohoConnects");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Connetion Util ", e);
        }
        return userWidget;
    }

    public com.adventnet.zc.server.user.UserWidget getUserWidget() {
        com.adventnet.zc.server.user.UserWidget userWidget = null;
        try {
            userWidget = (com.adventnet.zc.server.user.UserWidget) BeanUtil.lookup("UserWidget", "ZohoConnects");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Connetion Util ", e);
        }
        return userWidget;
    }

    public static Persistence getPersistenceRemote() {
        if (persistenceRemote == null) {
            try {
                persistenceRemote = (Persistence) BeanUtil.lookup("Persistence");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in Connetion Util 1", e);
            }
        }
        return persistenceRemote;
    }

}
