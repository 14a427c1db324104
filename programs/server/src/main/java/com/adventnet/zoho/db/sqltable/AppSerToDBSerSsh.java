package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.zoho.sas.container.AppResources;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs commands on the database servers over SSH, as the files that queries write out live
 * there. The login is the settings dbserver.ssh.username and dbserver.ssh.password; the servers'
 * host keys must be in the known hosts file (setting dbserver.ssh.knownhosts, by default the
 * user's ~/.ssh/known_hosts).
 */
public class AppSerToDBSerSsh {
    private static final Logger LOGGER = Logger.getLogger(AppSerToDBSerSsh.class.getName());
    private static String username;
    private static String password;

    /**
     * Compares two files on the server (diff -q): true when they are the same, and both are then
     * deleted. A failed attempt is tried again, up to the given number of times.
     */
    public static boolean compareFiles(String path, String otherPath, String host, long timeout, int attempts) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < Math.max(1, attempts); attempt++) {
            try {
                String diff = executeCommand("diff -q " + quote(path) + " " + quote(otherPath), host, getUsername(), getPassword(), timeout); // No I18N
                if (!diff.isEmpty()) {
                    return false;
                }
                executeCommand("rm -f " + quote(path) + " " + quote(otherPath), host, getUsername(), getPassword(), timeout); // No I18N
                return true;
            } catch (Exception e) {
                last = e;
                LOGGER.log(Level.INFO, "Comparing files on " + host + " failed, attempt " + (attempt + 1), e); // No I18N
            }
        }
        throw last;
    }

    /**
     * Loads a file that lies on a slave server into the table on the cluster's master: the mysql
     * client on the slave runs LOAD DATA LOCAL INFILE with the mode (REPLACE or IGNORE) into the
     * columns. With deleteOnFailure a failed load deletes the file; the failure is thrown with the
     * given message when the load ran past its time.
     */
    public static String executeUploadScript(DBServerIpCred cred, String masterIp, String fileName, String tableName, String colList, String mode, String module, boolean deleteOnFailure, Long killTime, String killMessage) throws Exception {
        String load = "LOAD DATA LOCAL INFILE '" + fileName.replace("'", "''") + "' " + mode + " INTO TABLE " + tableName + " (" + colList + ")"; // No I18N
        String command = "MYSQL_PWD=" + quote(cred.passWd) + " mysql --local-infile=1 -h " + quote(masterIp) + " -u " + quote(cred.userName) + " " + quote(cred.dbName) + " -e " + quote(load); // No I18N
        try {
            String out = executeCommand(command, cred.ipAddr, getUsername(), getPassword(), killTime == null ? 0L : killTime.longValue());
            LOGGER.log(Level.INFO, "{0} load into {1} done: {2}", new Object[] {module, tableName, out});
            return out;
        } catch (Exception e) {
            if (deleteOnFailure) {
                deleteFile(fileName, cred.ipAddr, killTime);
            }
            if (e instanceof IllegalStateException && killMessage != null) {
                throw new Exception(killMessage, e);
            }
            throw e;
        }
    }

    /** Deletes a file on the server, waiting at most the given seconds; what the command wrote. */
    public static String deleteFile(String path, String host, Long timeout) throws Exception {
        return executeCommand("rm -f " + quote(path), host, getUsername(), getPassword(), timeout == null ? 0L : timeout.longValue()); // No I18N
    }

    /**
     * Runs the command on the host and returns what it wrote to its standard output. It is
     * stopped after the given seconds (0 for no limit).
     */
    public static String executeCommand(String command, String host, String sshUser, String sshPassword, long timeout) throws Exception {
        JSch jsch = new JSch();
        jsch.setKnownHosts(AppResources.getProperty("dbserver.ssh.knownhosts", System.getProperty("user.home") + "/.ssh/known_hosts")); // No I18N
        Session session = jsch.getSession(sshUser, host, AppResources.getInteger("dbserver.ssh.port", 22)); // No I18N
        session.setPassword(sshPassword);
        ChannelExec channel = null;
        try {
            session.connect((int) Math.min(Integer.MAX_VALUE, timeout * 1000L));
            channel = (ChannelExec) session.openChannel("exec"); // No I18N
            channel.setCommand(command);
            InputStream in = channel.getInputStream();
            channel.connect();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long end = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
            byte[] buf = new byte[8192];
            while (true) {
                while (in.available() > 0) {
                    int n = in.read(buf);
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
                if (channel.isClosed() && in.available() == 0) {
                    break;
                }
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Command on " + host + " ran past " + timeout + " seconds"); // No I18N
                }
                Thread.sleep(100);
            }
            return out.toString("UTF-8"); // No I18N
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            session.disconnect();
        }
    }

    public static String getPassword() {
        if (password == null) {
            init();
        }
        return password;
    }

    public static String getUsername() {
        if (username == null) {
            init();
        }
        return username;
    }

    /** Reads the login for the database servers from the settings. */
    public static void init() {
        username = AppResources.getProperty("dbserver.ssh.username"); // No I18N
        password = AppResources.getProperty("dbserver.ssh.password"); // No I18N
    }

    private static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }
}
