// Stand-in for the sign-in service's settings: each is read from the Java system property of its name.
package com.zoho.accounts;

import java.util.Arrays;

public enum AccountsConfiguration {
  /** The sign-in failure codes (comma-separated) that are notified to the user. */
  SIGNIN_FAILURE_NOTIFIABLE_ERROR_CODES("signin.failure.notifiable.error.codes");

  private final String key;

  AccountsConfiguration(String key) {
    this.key = key;
  }

  /** Whether the value is one of the setting's comma-separated values; whenUnset when the setting is not set. */
  public boolean checkCommaSpearatedList(String value, boolean whenUnset) {
    String list = System.getProperty(key);
    if (list == null || list.trim().isEmpty()) {
      return whenUnset;
    }
    return Arrays.stream(list.split(",")).map(String::trim).anyMatch(v -> v.equals(value));
  }

  public static String getConfiguration(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

  /** The setting as the type of its default value (a boolean, an integer, a long or a string). */
  public static Object getConfigurationTyped(String key, Object defaultValue) {
    String value = System.getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    if (defaultValue instanceof Boolean) {
      return Boolean.valueOf(value.trim());
    }
    if (defaultValue instanceof Integer) {
      return Integer.valueOf(value.trim());
    }
    if (defaultValue instanceof Long) {
      return Long.valueOf(value.trim());
    }
    return value;
  }
}
