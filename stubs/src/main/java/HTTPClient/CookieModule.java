// Stand-in for the HTTPClient package's cookie store: cookies kept per connection context and sent with its requests.
package HTTPClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CookieModule {
  private static final Map<Object, List<Cookie>> COOKIES = new ConcurrentHashMap<Object, List<Cookie>>();

  public static void addCookie(Cookie cookie, Object context) {
    COOKIES.computeIfAbsent(context, c -> new ArrayList<Cookie>()).add(cookie);
  }

  static List<Cookie> cookies(Object context) {
    List<Cookie> cookies = context == null ? null : COOKIES.get(context);
    return cookies != null ? cookies : new ArrayList<Cookie>();
  }
}
