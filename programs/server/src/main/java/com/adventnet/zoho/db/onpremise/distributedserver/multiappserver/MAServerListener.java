/*
 * Callbacks for a changed PS IP and for a server ID becoming unreachable or reachable.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.multiappserver;

public interface MAServerListener {

    void onPSIpChange(final String ip);

    void onNotReachable(final long serverID);

    void onReachable(final long serverID);
}
