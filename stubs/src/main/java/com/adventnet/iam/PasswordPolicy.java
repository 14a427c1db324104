// Stand-in for the sign-in service's password policy: the rules a password must meet, kept under the names the service uses (MIN_LEN, MAX_LEN, MIN_SPECIAL_CHARS, MIN_NUMERIC_CHARS, MIXED_CASE, PASS_EXPIRY, PASSWORD_HISTORY, ...).
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import java.util.HashMap;
import java.util.Map;

public class PasswordPolicy {
  private final Map<String, Object> data = new HashMap<String, Object>();
  private long zid = -1;

  /** The default policy: 8 to 250 characters, no other rule, no expiry, no history. */
  public PasswordPolicy() {
    data.put("MIN_LEN", 8);
    data.put("MAX_LEN", 250);
    data.put("MIN_SPECIAL_CHARS", 0);
    data.put("MIN_NUMERIC_CHARS", 0);
    data.put("MIXED_CASE", false);
    data.put("PASS_EXPIRY", -1);
    data.put("PASSWORD_HISTORY", -1);
  }

  public PasswordPolicy(Map<String, Object> values) {
    this();
    data.putAll(values);
  }

  /** The id of the organisation (account) the policy is set for. */
  public void setZID(long zid) { this.zid = zid; }

  /** The rules, by name (a copy). */
  public Map<String, Object> getData() { return new HashMap<String, Object>(data); }

  private int getInt(String name) { return ((Number) data.get(name)).intValue(); }

  public int getMinimumPasswordLength() { return getInt("MIN_LEN"); }
  public void setMinimumPasswordLength(int v) { data.put("MIN_LEN", v); }
  public int getMaximumPasswordLength() { return getInt("MAX_LEN"); }
  public void setMaximumPasswordLength(int v) { data.put("MAX_LEN", v); }
  public int getMinimumSpecialChars() { return getInt("MIN_SPECIAL_CHARS"); }
  public void setMinimumSpecialChars(int v) { data.put("MIN_SPECIAL_CHARS", v); }
  public int getMinimumNumericChars() { return getInt("MIN_NUMERIC_CHARS"); }
  public void setMinimumNumericChars(int v) { data.put("MIN_NUMERIC_CHARS", v); }
  public boolean isMixedCaseEnforced() { return Boolean.TRUE.equals(data.get("MIXED_CASE")); }
  public void setEnforceMixedCase(boolean v) { data.put("MIXED_CASE", v); }
  /** Days a password is valid; -1: no expiry. */
  public int getPasswordExpiryDays() { return getInt("PASS_EXPIRY"); }
  public void setPasswordExpiryDays(int v) { data.put("PASS_EXPIRY", v); }
  /** How many earlier passwords may not be used again; -1: none. */
  public int getNumberOfPasswordsToRember() { return getInt("PASSWORD_HISTORY"); }
  public void setNumberOfPasswordsToRember(int v) { data.put("PASSWORD_HISTORY", v); }

  /** The policy as a sign-in domain holds it. */
  AccountsProto.Account.AuthDomain.PasswordPolicy toProto() {
    return AccountsProto.Account.AuthDomain.PasswordPolicy.newBuilder().setMinLength(getMinimumPasswordLength()).setMaxLength(getMaximumPasswordLength())
        .setMinSpecialChars(getMinimumSpecialChars()).setMinNumericChars(getMinimumNumericChars()).setMixedCase(isMixedCaseEnforced())
        .setPasswordHistoryCount(getNumberOfPasswordsToRember()).setExpiryDays(getPasswordExpiryDays()).build();
  }

  static PasswordPolicy fromProto(AccountsProto.Account.AuthDomain.PasswordPolicy p) {
    PasswordPolicy policy = new PasswordPolicy();
    policy.setMinimumPasswordLength(p.getMinLength());
    policy.setMaximumPasswordLength(p.getMaxLength());
    policy.setMinimumSpecialChars(p.getMinSpecialChars());
    policy.setMinimumNumericChars(p.getMinNumericChars());
    policy.setEnforceMixedCase(p.getMixedCase());
    policy.setNumberOfPasswordsToRember(p.getPasswordHistoryCount());
    policy.setPasswordExpiryDays(p.getExpiryDays());
    return policy;
  }
}
