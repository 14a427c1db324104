// Stand-in for the maker's HTTP client: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package HTTPClient;

public class HTTPResponse {
  public HTTPResponse() { }
  public byte[] getData() { throw new UnsupportedOperationException(); }
  public java.io.InputStream getInputStream() { throw new UnsupportedOperationException(); }
  public int getStatusCode() { throw new UnsupportedOperationException(); }
  public String getText() { throw new UnsupportedOperationException(); }
}
