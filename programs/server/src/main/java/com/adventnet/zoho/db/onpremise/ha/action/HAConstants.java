/*
 * Holds the JSON keys used in HA setup requests and the file names and paths HA setup relies on,
 * with paths resolved under the server home.
 */
package com.adventnet.zoho.db.onpremise.ha.action;

import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;

import java.nio.file.Path;

public final class HAConstants {
    private HAConstants() {
    }

    // ANNO : -------------------------------- HA configuration request keys --------------------------------

    public static final String DOMAIN_NAME = "domainName"; // No I18N
    /**
     * The request key for the virtual host is virtualIp, so the JSON must use that name.
     */
    public static final String VIRTUAL_HOST = "virtualIp"; // No I18N

    public static final String PRIMARY = "primary"; // No I18N
    public static final String IP_ADDRESS = "ipaddress"; // No I18N
    public static final String USER = "user"; // No I18N
    public static final String PASSWORD = "password"; // No I18N
    public static final String SERVER_NIC = "serverNIC"; // No I18N
    public static final String SUBNET_MASK = "subnetMask"; // No I18N

    public static final String STANDBY = "standby"; // No I18N
    /**
     * Same key as IP_ADDRESS, read inside the standby object instead of the primary one.
     */
    public static final String STANDBY_IP_ADDRESS = "ipaddress"; // No I18N

    /**
     * A bare file name with no directory, unlike the lock paths below.
     */
    public static final String HA_PG_EXT_CONF_FILE = "03ha_ext.conf"; // No I18N

    /**
     * These paths are built once, when the class loads, from the server home OPHAHelper reports at
     * that moment, joined with the platform separator through Path.of.
     */
    public static final String PRIMARY_STARTUP_LOCK_FILE = Path.of(OPHAHelper.getServerHome(), "bin", "ha_primary_startup.lck").toString();
    public static final String STANDBY_STARTUP_LOCK_FILE = Path.of(OPHAHelper.getServerHome(), "bin", "ha_standby_startup.lck").toString();
    public static final String PRIMARY_RESTART_AWAIT_LOCK_FILE = Path.of(OPHAHelper.getServerHome(), "bin", "primary_restart_await.lck").toString();

    // ANNO : -------------------------------- CSTORE configurations --------------------------------

    public static final String COLDB_PROPERTIES_FILE = Path.of(OPHAHelper.getServerHome(), "ColDB", "conf", "coldb.properties").toString();
    public static final String CSTORE_WAL_SERVER_ENABLED_KEY = "op.coldb.cstore.wal.server.enabled"; // No I18N
    public static final String HA_CSTORE_RESYNC_LOCK = Path.of(OPHAHelper.getServerHome(), "bin", "ha_cstore_sync.lock").toString();
}
