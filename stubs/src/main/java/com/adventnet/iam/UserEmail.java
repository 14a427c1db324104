// Stand-in for the sign-in service: one address of a user, as its directory holds it.
package com.adventnet.iam;

public class UserEmail {
  /** The status of the primary address; other addresses are confirmed ones. */
  public static final int STATUS_PRIMARY = 5;
  public static final int STATUS_CONFIRMED = 1;

  private final long zuid;
  private final String emailId;
  private boolean primary;
  private final long createdTime = System.currentTimeMillis();

  public UserEmail(long zuid, String emailId, boolean primary) {
    this.zuid = zuid;
    this.emailId = emailId;
    this.primary = primary;
  }

  public long getZUID() { return zuid; }
  public String getEmailId() { return emailId; }
  public boolean isPrimary() { return primary; }
  void setPrimary(boolean primary) { this.primary = primary; }
  public int getStatus() { return primary ? STATUS_PRIMARY : STATUS_CONFIRMED; }
  public long getCreatedTime() { return createdTime; }
}
