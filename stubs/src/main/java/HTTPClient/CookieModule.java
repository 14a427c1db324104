// Stand-in for the maker's HTTP client: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package HTTPClient;

public class CookieModule {
  public CookieModule() { }
  public static void addCookie(HTTPClient.Cookie a0, String a1) { throw new UnsupportedOperationException(); }
}
