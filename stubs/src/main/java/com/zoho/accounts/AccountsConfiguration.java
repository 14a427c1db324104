// Stand-in for the sign-in service's settings: each is read from the Java system property of its name, else from the system
// configurations that the server writes for the service (aaaserver: system.configurations: in <server.home>/conf/onpremise_configurations.yml).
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
    String value = setting(key);
    return value == null ? defaultValue : value;
  }

  /** The system property of the key, else the setting as written into the service's configuration file (read only then). */
  private static String setting(String key) {
    String value = System.getProperty(key);
    return value != null ? value : written(key);
  }

  /** The setting as the server last wrote it into the service's configuration file (read by the YAML library on the class path). */
  @SuppressWarnings("rawtypes")
  private static String written(String key) {
    java.io.File file = new java.io.File(System.getProperty("server.home", "."), "conf/onpremise_configurations.yml");
    try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file.toPath())) {
      Object yaml = Class.forName("org.yaml.snakeyaml.Yaml").getConstructor().newInstance();
      java.util.Map all = (java.util.Map) yaml.getClass().getMethod("load", java.io.Reader.class).invoke(yaml, reader);
      Object service = all == null ? null : all.get("aaaserver");
      Object settings = service instanceof java.util.Map ? ((java.util.Map) service).get("system.configurations") : null;
      Object value = settings instanceof java.util.Map ? ((java.util.Map) settings).get(key) : null;
      return value == null ? null : value.toString();
    } catch (Exception notWritten) {
      return null;
    }
  }

  /** The setting as the type of its default value (a boolean, an integer, a long or a string). */
  public static Object getConfigurationTyped(String key, Object defaultValue) {
    String value = setting(key);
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
