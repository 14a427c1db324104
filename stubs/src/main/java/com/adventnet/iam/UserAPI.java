// Stand-in for the sign-in service's user API: users looked up in the sign-in stand-in's directory; members not run here throw UnsupportedOperationException.
package com.adventnet.iam;

public class UserAPI {
  public UserAPI() { }
  /** Plain: the directory keeps the locale and names that the user signed in with. */
  public void changeLocale(long a0, String a1, String a2, String a3) { }
  public void changeProfile(long a0, Object a1, Object a2, String a3, Object a4, Object a5) { }

  /** The signed-in directory's user with this address, or null. */
  public User getUser(String email) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByEmail(email);
    return user == null ? null : new User(user.getZUID(), user.getPrimaryEmail(), user.getLoginName());
  }
}
