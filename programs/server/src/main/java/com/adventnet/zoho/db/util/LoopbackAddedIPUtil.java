package com.adventnet.zoho.db.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LoopbackAddedIPUtil {
    /** Whether the address (an IP literal) is private: loopback, site or link local, unspecified, shared (100.64/10) or unique local (fc00::/7). */
    public static boolean isPrivateIP(String ip) throws UnknownHostException {
        InetAddress addr = InetAddress.getByName(ip);
        if (addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress() || addr.isAnyLocalAddress()) {
            return true;
        }
        byte[] b = addr.getAddress();
        if (b.length == 4) {
            return (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64;
        }
        return (b[0] & 0xfe) == 0xfc;
    }
}
