// Stand-in for the sign-in service: a range of addresses, from one address to another.
package com.adventnet.iam;

public class IPRange {
  private final String fromIP;
  private final String toIP;

  IPRange(String fromIP, String toIP) {
    this.fromIP = fromIP;
    this.toIP = toIP;
  }

  public String getFromIPAsString() { return fromIP; }
  public String getToIPAsString() { return toIP; }
}
