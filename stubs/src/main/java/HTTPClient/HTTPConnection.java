// Stand-in for the HTTPClient package's connection: GET and form POST over java.net.HttpURLConnection, with the context's cookies and an optional proxy.
package HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public class HTTPConnection {
  private final URL base;
  private Object context;
  private Proxy proxy = Proxy.NO_PROXY;

  public HTTPConnection(URL base) {
    this.base = base;
  }

  public void setContext(Object context) {
    this.context = context;
  }

  public void setCurrentProxy(String host, int port) {
    proxy = host == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
  }

  // Each request's connection is read whole and its stream closed in send(), so nothing is left open to stop.
  public void stop() {
  }

  public HTTPResponse Get(String file) throws IOException {
    return send("GET", file, null);
  }

  public HTTPResponse Get(String file, NVPair[] query) throws IOException {
    String q = encode(query);
    return send("GET", q.isEmpty() ? file : file + (file.contains("?") ? "&" : "?") + q, null);
  }

  public HTTPResponse Post(String file, NVPair[] form) throws IOException {
    return send("POST", file, encode(form));
  }

  private static String encode(NVPair[] pairs) {
    StringJoiner out = new StringJoiner("&");
    if (pairs != null) {
      for (NVPair p : pairs) {
        if (p != null) {
          out.add(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8));
        }
      }
    }
    return out.toString();
  }

  private HTTPResponse send(String method, String file, String form) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(base, file).openConnection(proxy);
    con.setRequestMethod(method);
    StringJoiner cookies = new StringJoiner("; ");
    for (Cookie c : CookieModule.cookies(context)) {
      cookies.add(c.name + "=" + c.value);
    }
    if (cookies.length() > 0) {
      con.setRequestProperty("Cookie", cookies.toString());
    }
    if (form != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream i = in) {
        i.transferTo(body);
      }
    }
    return new HTTPResponse(status, body.toByteArray());
  }
}
