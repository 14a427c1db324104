// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.collaboration;

public class Collaboration {
  public Collaboration() { }
  public boolean dataSpaceExists(String a0) { throw new UnsupportedOperationException(); }
}
