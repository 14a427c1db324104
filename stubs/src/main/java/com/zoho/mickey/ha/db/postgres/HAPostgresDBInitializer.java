// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha.db.postgres;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Hooks of the PostgreSQL start-up of an HA node. */
public class HAPostgresDBInitializer {

    /** Whether this node's database server may start; it may unless a subclass says otherwise. */
    public boolean preDBServerStartUp() throws IOException {
        return true;
    }

    /** True when a PostgreSQL server accepts connections at the host and port. */
    protected boolean checkServerStatus(String host, int port, String username) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
