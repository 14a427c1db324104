// Stand-in for the maker's HTTP client: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package HTTPClient;

public class HTTPConnection {
  public HTTPConnection() { }
  public HTTPConnection(java.net.URL a0) { }
  public HTTPClient.HTTPResponse Get(String a0) { throw new UnsupportedOperationException(); }
  public HTTPClient.HTTPResponse Get(String a0, HTTPClient.NVPair[] a1) { throw new UnsupportedOperationException(); }
  public HTTPClient.HTTPResponse Post(String a0, HTTPClient.NVPair[] a1) { throw new UnsupportedOperationException(); }
  public void setContext(String a0) { throw new UnsupportedOperationException(); }
  public void setCurrentProxy(Object a0, int a1) { throw new UnsupportedOperationException(); }
}
