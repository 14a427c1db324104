// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Addresses of this machine and reachability of others. */
public final class IPUtils {

    private IPUtils() {
    }

    public static String getLocalIpAddress() {
        try {
            return java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    /**
     * The address of this machine that the given host reaches it at: the local end of the route to
     * the host (no packet is sent); the default address when the host cannot be resolved within the
     * timeout (seconds).
     */
    public static String getLocalIpAddress(String host, int timeoutSeconds) {
        java.util.concurrent.CompletableFuture<String> lookup = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
                socket.connect(java.net.InetAddress.getByName(host), 9);
                return socket.getLocalAddress().getHostAddress();
            } catch (IOException e) {
                return getLocalIpAddress();
            }
        });
        try {
            return lookup.get(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            return getLocalIpAddress();
        }
    }

    public static boolean isValidIPv4(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String p : parts) {
            if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean pingIP(String host) {
        try {
            return host != null && java.net.InetAddress.getByName(host).isReachable(3000);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isIPInNetworkInterface(String ip) {
        try {
            return java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(ip)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static NetworkAddress getIPAndHostName(String host) throws java.net.UnknownHostException {
        java.net.InetAddress address = java.net.InetAddress.getByName(host);
        return new NetworkAddress(address.getHostAddress(), address.getCanonicalHostName());
    }

    public static final class NetworkAddress {
        private final String ip;
        private final String hostName;

        public NetworkAddress(String ip, String hostName) {
            this.ip = ip;
            this.hostName = hostName;
        }

        public String getIp() {
            return ip;
        }

        public String getHostName() {
            return hostName;
        }
    }
}
