// Stand-in for the sign-in service: the policies set on an organisation, by name.
package com.adventnet.iam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrgPolicy {
  /** The policies an organisation can hold; each is stored under its name. */
  public enum Policy {
    CHANGE_PROFILE_INFO, ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION, ENABLE_TFA_PREF_FOR_ORG, ENFORCED_PHOTO_VIEW_PERMISSION,
    INHERIT_PARTNER_SAML_CONFIG, MAX_USERS, RESTRICTED_USER_INFO, SIGNIN_FAILURE_NOTIFIABLE_ERROR_CODES;
    public String getName() { return name(); }
  }

  private final Map<String, String> values = new ConcurrentHashMap<String, String>();

  void set(String name, String value) {
    values.put(name, value);
  }

  String get(String name) {
    return values.get(name);
  }

  /** The most users the organisation may have; -1 when not limited. */
  public int getMaxAllowedUsers() {
    String max = values.get(Policy.MAX_USERS.getName());
    return max == null ? -1 : Integer.parseInt(max.trim());
  }

  public void setPartnerSamlConfigInherited(boolean inherited) {
    values.put(Policy.INHERIT_PARTNER_SAML_CONFIG.getName(), String.valueOf(inherited));
  }
}
