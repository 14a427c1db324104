// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

/** The errors that the HA framework reports to its listeners. */
public enum HAErrorCode {
    PEER_NODE_DOWN,
    REPLICATION_FAILED,
    TAKEOVER_FAILED
}
