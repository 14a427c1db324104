// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

/** Called on the standby when it takes over from a primary that went down. */
public interface TakeOverHandler {

    void initialize(HAConfig config);

    void onTakeover() throws HAException;
}
