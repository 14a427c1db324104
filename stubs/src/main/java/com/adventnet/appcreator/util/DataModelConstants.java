// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class DataModelConstants {
  public static String[] ALL_DEMO_ACC_NAMES_ARR;
  public static String CREATORURL;
  public static java.util.List<String> DEMO_ACC_NAMES;
  public static Integer[] ELIGIBLE_USER_ROLES;
  public static boolean IS_CREATE_ACCOUNT_VALIDATION_NEEDED;
  public static boolean IS_PLATFORM_SERVER;
  public static String LABEL_RECORDLINKID;
  public static String MAILAPIEMAIL_KEY;
  public static Integer[] NON_ADMIN_USER_ROLES;
  public static String PRE_SALES_EMAILID;
  public static String PUBLIC_USER_EMAILID;
  public static String SUPPORT_EMAILID;
  public static String[] ZC_EMAIL_IDS;
  public static String ZC_SETUPNAME;
  public static Long ZOHOCORP_ZOID;
  public DataModelConstants() { }
  public static class HelpUrlConstants {
    public static String SCRIPTURL;
    public HelpUrlConstants() { }
  }
  public enum WebApplicationStatus {
    PRIVATEPUBLISH_CLONED_APP;
    public int getIntValue() { throw new UnsupportedOperationException(); }
  }
}
