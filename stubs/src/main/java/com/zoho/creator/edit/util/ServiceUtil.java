// Stand-in for the app-builder engine's services: one service runs here, the app builder itself.
package com.zoho.creator.edit.util;

public class ServiceUtil {
  public ServiceUtil() { }
  public static int getCurrentServiceConstant() {
    return 1;
  }
}
