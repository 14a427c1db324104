// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class ApplicationProperties {
  public ApplicationProperties() { }
  public static void addOrUpdateAppProperty(Long a0, long a1, int a2, String a3) { throw new UnsupportedOperationException(); }
  public static java.util.List<zoho.duk.tuple.Pair<Integer,String>> getApplicationProperties(Object a0, java.util.List<Integer> a1) { throw new UnsupportedOperationException(); }
}
