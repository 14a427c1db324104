// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class MyAppUsers {
  public MyAppUsers() { }
  public static com.adventnet.ds.query.Join getReversedProfileIdJoin(int a0) { throw new UnsupportedOperationException(); }
}
