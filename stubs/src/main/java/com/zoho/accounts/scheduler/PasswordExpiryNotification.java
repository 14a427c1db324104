// Stand-in for the sign-in service's password expiry reminder: mails (to the log, as the stand-in has no mail server) the users whose password, set through the stand-in, expires within a week under their organisation's password policy.
package com.zoho.accounts.scheduler;

import com.adventnet.iam.AuthDomainVOAPI;
import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConstants;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class PasswordExpiryNotification {
  private static final long REMINDER_WINDOW = TimeUnit.DAYS.toMillis(7);

  /** Sends the reminders; answers how many were sent. */
  public static int sendPasswordExpiryNotificationToUsers() {
    int sent = 0;
    long now = System.currentTimeMillis();
    for (User user : IAMDirectory.getUsers()) {
      Long setTime = IAMDirectory.getPasswordSetTime(user.getZUID());
      PasswordPolicy policy = setTime == null || !user.isActive() ? null : new AuthDomainVOAPI().getPasswordPolicy(user.getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
      if (policy != null && policy.getPasswordExpiryDays() > 0) {
        long expiry = setTime + TimeUnit.DAYS.toMillis(policy.getPasswordExpiryDays());
        if (expiry > now && expiry - now <= REMINDER_WINDOW) {
          IAMDirectory.mail(null, Collections.singletonList(user.getPrimaryEmail()), "Your password expires soon",
              "Your password expires on " + new java.util.Date(expiry) + ". Please change it before then.");
          sent++;
        }
      }
    }
    return sent;
  }
}
