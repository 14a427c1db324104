// Stand-in for the sign-in service: a user's preferences; the directory keeps no newsletter subscription.
package com.adventnet.iam;

public class UserPreference {
  /** 0: not subscribed to the newsletter. */
  public int getNewsLetterSubscription() { return 0; }
}
