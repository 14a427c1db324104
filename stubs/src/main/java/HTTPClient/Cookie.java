// Stand-in for the HTTPClient package's cookie: name, value, domain and path.
package HTTPClient;

import java.util.Date;

public class Cookie {
  final String name;
  final String value;
  final String domain;
  final String path;

  public Cookie(String name, String value, String domain, String path, Date expires, boolean secure) {
    this.name = name;
    this.value = value;
    this.domain = domain;
    this.path = path;
  }
}
