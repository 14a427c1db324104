// Stand-in for the sign-in service's user: plain, the id, address and name that the sign-in stand-in's directory holds.
package com.adventnet.iam;

public class User {
  private final Long zuid;
  private final String email;
  private final String name;

  public User(Long zuid, String email, String name) {
    this.zuid = zuid;
    this.email = email;
    this.name = name;
  }

  public Long getZUID() { return zuid; }
  public String getZuid() { return zuid == null ? null : String.valueOf(zuid); }
  public String getPrimaryEmail() { return email; }
  public String getFirstName() { return name; }
  public String getLastName() { return null; }
}
