// Stand-in for the HTTPClient package's response: status and body of a finished request.
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class HTTPResponse {
  private final int statusCode;
  private final byte[] data;

  HTTPResponse(int statusCode, byte[] data) {
    this.statusCode = statusCode;
    this.data = data;
  }

  public int getStatusCode() { return statusCode; }

  public byte[] getData() { return data; }

  public String getText() { return new String(data, StandardCharsets.UTF_8); }

  public InputStream getInputStream() { return new ByteArrayInputStream(data); }
}
