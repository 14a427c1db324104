package com.adventnet.zoho.db.database;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * A tunnel from a local port of this server, through the SSH gateway of the settings
 * (zdb.ssh.tunnel.host, .port, .user, .keyfile), to a database host and port that this server
 * cannot reach directly.
 */
public class SSHTunneling {
    private final String targetHost;
    private final int targetPort;
    private Session session;
    private int localPort = -1;

    private SSHTunneling(String targetHost, int targetPort) {
        this.targetHost = targetHost;
        this.targetPort = targetPort;
    }

    /** The tunnel is used when the setting zdb.ssh.tunnel.enabled is on. */
    public static boolean useLocalSSHTunnel() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.ssh.tunnel.enabled", "false")); // No I18N
    }

    public static SSHTunneling getLocalSSHTunnel(String host, int port) {
        return new SSHTunneling(host, port);
    }

    /** Opens the tunnel and returns the local port that leads to the database. */
    public int tunnelL() throws Exception {
        JSch jsch = new JSch();
        String keyFile = ZDBGlobalSettings.get("zdb.ssh.tunnel.keyfile"); // No I18N
        if (keyFile != null) {
            jsch.addIdentity(keyFile);
        }
        session = jsch.getSession(ZDBGlobalSettings.get("zdb.ssh.tunnel.user"), ZDBGlobalSettings.get("zdb.ssh.tunnel.host"), // No I18N
            Integer.parseInt(ZDBGlobalSettings.get("zdb.ssh.tunnel.port", "22"))); // No I18N
        String knownHosts = ZDBGlobalSettings.get("zdb.ssh.tunnel.knownhosts"); // No I18N
        if (knownHosts != null) {
            jsch.setKnownHosts(knownHosts);
        }
        session.connect(Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "60")) * 1000); // No I18N
        localPort = session.setPortForwardingL("127.0.0.1", 0, targetHost, targetPort); // No I18N
        return localPort;
    }

    /** Stops forwarding the local port; the session stays. */
    public void stopLocalServer() {
        try {
            if (session != null && localPort != -1) {
                session.delPortForwardingL("127.0.0.1", localPort); // No I18N
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }
}
