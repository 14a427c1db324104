package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import javax.servlet.http.HttpServletRequest;

/** IPv4 addresses as numbers, and the checks of the trusted address ranges of databases and organizations. */
public class IPUtil {
    /** The address a.b.c.d as the number a*2^24 + b*2^16 + c*2^8 + d. */
    public static Long IP_LONG(String ip) {
        String[] parts = ip.trim().split("\\.");
        long value = 0;
        for (String part : parts) {
            value = value * 256 + Integer.parseInt(part.trim());
        }
        return value;
    }

    /** The address lies in one of the ranges ([0] first, [1] last address, as numbers). */
    public static boolean IS_IP_IN_LIST_OF_RANGE(Long ip, ArrayList<Object[]> ranges) {
        for (Object[] range : ranges) {
            if (ip >= ((Number) range[0]).longValue() && ip <= ((Number) range[1]).longValue()) {
                return true;
            }
        }
        return false;
    }

    /** The organization's trusted ranges, when it has any, must hold the address the request came from. */
    public static void checkNThrowIfNotTrustedIPAccessForOrg(long zsoId, ZDBRequest request) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetOrgIPRange", new Object[][] {{"ZSOID", zsoId}});
        ArrayList<Object[]> ranges = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(String.valueOf(zsoId)));
        throwIfNotInRanges(ranges, request);
    }

    /** As above for the organization owning the database; the database owners are not held to it. */
    public static void checkNThrowIfNotTrustedIPAccessForOrg(DBConfig dbConfig, ZDBRequest request, Long objId, String zaId) throws Exception {
        if (ZDBSecurityAPI.isDBOwner(dbConfig.getDbID(), request)) {
            return;
        }
        checkNThrowIfNotTrustedIPAccessForOrg(dbConfig.getZsoId(), request);
    }

    /** The server's name, port and context, Base64 encoded (a key part that tells the servers apart). */
    public static String getEncodedServerPortCtx(HttpServletRequest request) {
        String value = request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** This server's own address, port and context ("10.0.0.5:8080/ctx"), by which the other servers reach it. */
    public static String getServerPortCtx(HttpServletRequest request) {
        return request.getLocalAddr() + ":" + request.getLocalPort() + request.getContextPath();
    }

    /** Whether the address the request came from lies in the organization's trusted ranges (true when it has none). */
    public static boolean checkTrustedIPAccessForOrg(ArrayList<Object[]> ranges, HttpServletRequest request) {
        if (ranges == null || ranges.isEmpty()) {
            return true;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        String ip = forwarded != null && forwarded.trim().length() > 0 ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
        return ip != null && isIPAddressesValid(new String[] {ip}) && IS_IP_IN_LIST_OF_RANGE(IP_LONG(ip), ranges);
    }

    public static String getServerIP() throws Exception {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /** Every address is a valid IPv4 address. */
    public static boolean isIPAddressesValid(String[] ips) {
        for (String ip : ips) {
            if (ip == null || !ip.trim().matches("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])")) {
                return false;
            }
        }
        return true;
    }

    /** The first address is not after the last. */
    public static boolean isIPRangeValid(String first, String last) {
        return IP_LONG(first) <= IP_LONG(last);
    }

    /** A loopback, link-local, site-local (10/8, 172.16/12, 192.168/16) or any-local address. */
    public static boolean isPrivateIP(String ip) throws java.net.UnknownHostException {
        InetAddress address = InetAddress.getByName(ip);
        return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isAnyLocalAddress();
    }

    public static void throwIfUserNotExistInIPRange(DBConfig dbConfig, ZDBRequest request) throws Exception {
        throwIfUserNotExistInIPRange(dbConfig, request, null);
    }

    /** The database's trusted ranges, when it has any, must hold the address of a user who is not an owner. */
    public static void throwIfUserNotExistInIPRange(DBConfig dbConfig, ZDBRequest request, Long objId) throws Exception {
        if (ZDBSecurityAPI.isDBOwner(dbConfig.getDbID(), request)) {
            return;
        }
        throwIfNotInRanges(dbConfig.getIpConfigOfDB(), request);
    }

    private static void throwIfNotInRanges(ArrayList<Object[]> ranges, ZDBRequest request) throws Exception {
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        String ip = getClientIP(request);
        if (ip == null || !isIPAddressesValid(new String[] {ip}) || !IS_IP_IN_LIST_OF_RANGE(IP_LONG(ip), ranges)) {
            throw new ZDBException(ZDBCommonErrorCodes.ACCESS_DENIED, null, null);
        }
    }

    /** The address the request came from: the first of X-Forwarded-For, else the connection's. */
    private static String getClientIP(ZDBRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && forwarded.trim().length() > 0) {
            return forwarded.split(",")[0].trim();
        }
        return request instanceof ZDBRequestHttpImpl ? ((ZDBRequestHttpImpl) request).request.getRemoteAddr() : null;
    }
}
