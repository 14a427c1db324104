// Stand-in for the sign-in service's password check: a password against a sign-in domain's password policy (length, special characters, digits, mixed case).
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsProto;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class PasswordValidator {
  private final List<IAMException.IAMErrorCode> errorCodes = new ArrayList<IAMException.IAMErrorCode>();

  /** Checks the password; data may name the user ("user"), whose earlier passwords are not kept here. */
  public PasswordValidator(String password, AccountsProto.Account.AuthDomain.PasswordPolicy policy, Map<String, Object> data) {
    int special = 0;
    int digits = 0;
    boolean upper = false;
    boolean lower = false;
    for (char c : password.toCharArray()) {
      if (Character.isDigit(c)) {
        digits++;
      } else if (Character.isUpperCase(c)) {
        upper = true;
      } else if (Character.isLowerCase(c)) {
        lower = true;
      } else if (!Character.isWhitespace(c)) {
        special++;
      }
    }
    if (password.length() < policy.getMinLength()) {
      errorCodes.add(IAMException.IAMErrorCode.PP101);
    }
    if (policy.getMaxLength() > 0 && password.length() > policy.getMaxLength()) {
      errorCodes.add(IAMException.IAMErrorCode.PP102);
    }
    if (special < policy.getMinSpecialChars()) {
      errorCodes.add(IAMException.IAMErrorCode.PP103);
    }
    if (digits < policy.getMinNumericChars()) {
      errorCodes.add(IAMException.IAMErrorCode.PP104);
    }
    if (policy.getMixedCase() && !(upper && lower)) {
      errorCodes.add(IAMException.IAMErrorCode.PP105);
    }
  }

  /** The rules the password breaks; empty when it meets the policy. */
  public List<IAMException.IAMErrorCode> getErrorCodes() {
    return errorCodes;
  }

  /** The message for a broken rule, with the policy's figure. */
  public static String getErrorMessage(HttpServletRequest request, IAMException.IAMErrorCode code, AccountsProto.Account.AuthDomain.PasswordPolicy policy) {
    switch (code) {
      case PP101: return "The password must have at least " + policy.getMinLength() + " characters.";
      case PP102: return "The password must have at most " + policy.getMaxLength() + " characters.";
      case PP103: return "The password must have at least " + policy.getMinSpecialChars() + " special characters.";
      case PP104: return "The password must have at least " + policy.getMinNumericChars() + " digits.";
      case PP105: return "The password must have both capital and small letters.";
      default: return code.getDescription();
    }
  }
}
