// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.startup;

/** Work of the application that the server runs just before and just after it starts. */
public interface ServerStartupHooks {

    void preStartServer();

    void postStartServer();
}
