// Stand-in for the maker's persistence library: the installation folder (system property server.home, else the working folder).
package com.adventnet.persistence.internal;

public final class AppResources {
    public static final String SERVER_HOME = System.getProperty("server.home", System.getProperty("user.dir"));

    private AppResources() {
    }
}
