// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

/** A node of a primary/standby pair. */
public interface HA {

    enum Mode {
        MASTER,
        SLAVE
    }

    void initialize(HAConfig config) throws HAException;

    void start() throws Exception;
}
