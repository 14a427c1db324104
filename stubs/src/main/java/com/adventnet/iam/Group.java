// Stand-in for the sign-in service: a group of users (the platform names the type only).
package com.adventnet.iam;

public class Group {
  public Group() { }
}
