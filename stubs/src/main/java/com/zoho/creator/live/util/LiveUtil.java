// Stand-in for the app-builder engine's live-mode flags: the per-request flag that the upload interceptor sets.
package com.zoho.creator.live.util;

public class LiveUtil {
  public static final ThreadLocal<Boolean> checkC5AccountProperty = new ThreadLocal<Boolean>();
}
