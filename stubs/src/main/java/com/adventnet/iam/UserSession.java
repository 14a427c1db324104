// Stand-in for the sign-in service: a sign-in session of a user, known by its ticket.
package com.adventnet.iam;

public class UserSession {
  public final String ticket;
  public final long zuid;

  public UserSession(String ticket, long zuid) {
    this.ticket = ticket;
    this.zuid = zuid;
  }
}
