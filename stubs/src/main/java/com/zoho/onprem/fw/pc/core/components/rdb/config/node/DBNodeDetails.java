// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.rdb.config.node;

/** The details of a database node: its role in the replication. */
public class DBNodeDetails {
    private final Integer role;

    public DBNodeDetails(Integer role) {
        this.role = role;
    }

    /** The role by its id; null when the node has none. */
    public DBRole getRole() {
        for (DBRole r : DBRole.values()) {
            if (role != null && r.getRoleId() == role) {
                return r;
            }
        }
        return null;
    }
}
