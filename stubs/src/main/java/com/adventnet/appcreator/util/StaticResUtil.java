// Stand-in for the app-builder engine's static-resource test: a script, style sheet, image or font by its name.
package com.adventnet.appcreator.util;

public class StaticResUtil {
  public StaticResUtil() { }
  public static boolean isStaticResourceOrExcludeURI(javax.servlet.http.HttpServletRequest request) {
    return request.getRequestURI().matches(".*\\.(js|css|png|gif|jpg|ico|svg|woff2?)$");
  }
}
