// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.filesync.dfs.config;

/** The state of the last copying of files to a file store node, and when it was tried and last succeeded; null while the framework's file sync has not run. */
public class PCDfsReplicationStatus {
    private Integer replicationStatus;
    private Long lastAttemptedTime;
    private Long lastSuccessTime;

    public Integer getReplicationStatus() {
        return replicationStatus;
    }

    public Long getLastAttemptedTime() {
        return lastAttemptedTime;
    }

    public Long getLastSuccessTime() {
        return lastSuccessTime;
    }
}
