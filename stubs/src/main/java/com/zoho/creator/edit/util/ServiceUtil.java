// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.edit.util;

public class ServiceUtil {
  public ServiceUtil() { }
  public static int getCurrentServiceConstant() { throw new UnsupportedOperationException(); }
}
