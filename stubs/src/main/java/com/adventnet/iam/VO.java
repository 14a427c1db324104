// Stand-in for the sign-in service: a set of named values (a service organisation's properties).
package com.adventnet.iam;

import java.util.Properties;

public class VO {
  private final Properties values;

  VO(Properties values) {
    this.values = values;
  }

  public String getProperty(String name) {
    return values.getProperty(name);
  }
}
