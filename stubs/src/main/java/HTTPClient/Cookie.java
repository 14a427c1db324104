// Stand-in for the maker's HTTP client: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package HTTPClient;

public class Cookie {
  public Cookie() { }
  public Cookie(String a0, String a1, String a2, String a3, Object a4, boolean a5) { }
}
