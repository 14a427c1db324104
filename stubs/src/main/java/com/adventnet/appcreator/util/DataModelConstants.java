// Stand-in for the app-builder engine's constants: addresses from the settings creator.url and help.url, demo account names from creator.demo.accounts, the service's own mail ids from creator.email.ids, the support address from creator.support.email; the others are not set here.
package com.adventnet.appcreator.util;

public class DataModelConstants {
  public static final String CREATORURL = System.getProperty("creator.url", "http://localhost/creator");
  public static final java.util.List<String> DEMO_ACC_NAMES = java.util.Arrays.asList(System.getProperty("creator.demo.accounts", "demo").split(","));
  public static final String[] ALL_DEMO_ACC_NAMES_ARR = DEMO_ACC_NAMES.toArray(new String[0]);
  /** The roles of a space's users (see NON_ADMIN_USER_ROLES). */
  public static Integer[] ELIGIBLE_USER_ROLES = {1, 2, 4};
  public static boolean IS_CREATE_ACCOUNT_VALIDATION_NEEDED;
  public static final boolean IS_PLATFORM_SERVER = true;
  public static String LABEL_RECORDLINKID;
  public static String MAILAPIEMAIL_KEY;
  /** A space's users: 1 its super admin, 2 an administrator, 4 a member. */
  public static Integer[] NON_ADMIN_USER_ROLES = {4};
  public static String PRE_SALES_EMAILID;
  public static final String PUBLIC_USER_EMAILID = "public@localhost";
  public static String SUPPORT_EMAILID = System.getProperty("creator.support.email");
  public static final String[] ZC_EMAIL_IDS = System.getProperty("creator.email.ids", "").isEmpty() ? new String[0] : System.getProperty("creator.email.ids").split(",");
  public static String ZC_SETUPNAME;
  public static Long ZOHOCORP_ZOID;
  public DataModelConstants() { }
  public static class HelpUrlConstants {
    public static final String SCRIPTURL = System.getProperty("help.url", "http://localhost/help");
    public HelpUrlConstants() { }
  }
  public enum WebApplicationStatus {
    // A status code of its own: the applications seeded here have status 0.
    PRIVATEPUBLISH_CLONED_APP;
    public int getIntValue() { return ordinal() + 1; }
  }
}
