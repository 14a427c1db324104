// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.mfw.bean;

public class BeanUtil {
  public BeanUtil() { }
  public static com.adventnet.zoho.platform.bean.FileStoreBean lookup(String a0) { throw new UnsupportedOperationException(); }
  public static Object lookup(String a0, String a1) { throw new UnsupportedOperationException(); }
}
