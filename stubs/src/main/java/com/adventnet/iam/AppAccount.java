// Stand-in for the sign-in service: an application's account, with the ids of its members.
package com.adventnet.iam;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppAccount {
  private final Set<Long> members = ConcurrentHashMap.newKeySet();

  public AppAccount() { }
  public void addMember(long zuid) { members.add(zuid); }
}
