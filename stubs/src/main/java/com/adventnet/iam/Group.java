// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class Group {
  public Group() { }
}
