// Stand-in for the HTTPClient package's cookie store: cookies kept per connection context (null: the default context) and sent with its requests; a cookie replaces the one of the same name, domain and path.
package HTTPClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CookieModule {
  private static final Map<Object, List<Cookie>> COOKIES = new ConcurrentHashMap<Object, List<Cookie>>();
  private static final Object DEFAULT_CONTEXT = new Object();

  public static void addCookie(Cookie cookie, Object context) {
    List<Cookie> cookies = COOKIES.computeIfAbsent(context == null ? DEFAULT_CONTEXT : context, c -> new ArrayList<Cookie>());
    synchronized (cookies) {
      cookies.removeIf(c -> c.name.equals(cookie.name) && c.domain.equals(cookie.domain) && c.path.equals(cookie.path));
      cookies.add(cookie);
    }
  }

  static List<Cookie> cookies(Object context) {
    List<Cookie> cookies = COOKIES.get(context == null ? DEFAULT_CONTEXT : context);
    if (cookies == null) {
      return new ArrayList<Cookie>();
    }
    synchronized (cookies) {
      return new ArrayList<Cookie>(cookies);
    }
  }
}
