// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The HA settings of this node (conf/ha.conf): its own and its peer's address, the peer's ports
 * and installation folder (reached as a shared folder), and the file replication handler.
 */
public class HAConfig {

    private Properties props = new Properties();

    public void initialize(Properties props) throws HAException {
        if (props == null) {
            throw new HAException("No HA configuration");
        }
        this.props = props;
    }

    public String ipaddr() {
        return props.getProperty("ipaddr");
    }

    public String getPeerIP() {
        return props.getProperty("peer.ip");
    }

    public String getPeerDBPort() {
        return props.getProperty("peer.db.port");
    }

    /** The peer's web server port. */
    public int connectorPort() {
        return Integer.parseInt(props.getProperty("http.poll.connectorport", "0").trim());
    }

    /** The class of the file replication handler. */
    public String ReplicationHandler() {
        return props.getProperty("repl.handler", "com.zoho.mickey.ha.filereplication.DefaultFileReplicationHandler");
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /** The peer's installation folder as this node reaches it (a mounted or UNC share). */
    public Path getPeerHome() throws HAException {
        String dir = props.getProperty("repl.remoteinstallationDir");
        if (dir == null || dir.isEmpty()) {
            throw new HAException("The peer's installation folder (repl.remoteinstallationDir) is not set");
        }
        return Paths.get(dir);
    }
}
