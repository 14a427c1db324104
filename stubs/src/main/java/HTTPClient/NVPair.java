// Stand-in for the maker's HTTP client: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package HTTPClient;

public class NVPair {
  public NVPair() { }
  public NVPair(String a0, String a1) { }
}
