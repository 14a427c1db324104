// Stand-in for the sign-in service: the address ranges an organisation's users of a role (-1: every role) may sign in from.
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;

public class OrgIPRange {
  private final int userRole;
  private final List<IPRange> ipRanges = new ArrayList<IPRange>();

  OrgIPRange(int userRole) {
    this.userRole = userRole;
  }

  int getUserRole() { return userRole; }
  public List<IPRange> getIPRanges() { return ipRanges; }
}
