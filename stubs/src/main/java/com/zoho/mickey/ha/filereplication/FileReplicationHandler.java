// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha.filereplication;

import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAException;
import java.util.List;

/** Keeps the standby's files in step with the primary's. */
public interface FileReplicationHandler {

    void initialize(HAConfig config, String confPath) throws HAException;

    void startReplication() throws HAException;

    void stopReplication() throws HAException;

    /** Copies the given files (relative to the server home) from the peer; names in excludes are skipped. */
    void replicateFiles(HAConfig config, List<String> files, List excludes) throws HAException;
}
