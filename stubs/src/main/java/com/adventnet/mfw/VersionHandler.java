// Stand-in for the maker's application framework: tells the framework the running build's version and whether a peer's version can work with it.
package com.adventnet.mfw;

public interface VersionHandler {

  String getCurrentVersion();

  boolean isCompatible(String version);
}
