package com.adventnet.adimport.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Checks that a directory server can be reached before it is asked anything. */
public class IpUtil {

    private static final Logger LOGGER = Logger.getLogger(IpUtil.class.getName());
    private static final int TIMEOUT_MILLIS = 5000;
    private static final int LDAP_PORT = 389;

    /**
     * True when the host answers an echo, or accepts a connection on the LDAP port (hosts that
     * drop echo requests are still found this way).
     */
    public boolean javaPing(String host) {
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        try {
            if (InetAddress.getByName(host.trim()).isReachable(TIMEOUT_MILLIS)) {
                return true;
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Echo to {0} failed", host);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.trim(), LDAP_PORT), TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "The directory server {0} is not reachable", host);
            return false;
        }
    }
}
