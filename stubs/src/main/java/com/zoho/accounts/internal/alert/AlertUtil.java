// Stand-in for the sign-in service's alerts: a sign-in failure is mailed to the user (to the log, as the stand-in has no mail server).
package com.zoho.accounts.internal.alert;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.IAMUtil;
import java.util.Collections;
import javax.servlet.http.HttpServletRequest;

public class AlertUtil {
  /** Tells the user of a failed sign-in: the code, when and from where. */
  public static void notifySigninFailure(com.adventnet.iam.User user, HttpServletRequest request, String code) {
    IAMDirectory.mail(null, Collections.singletonList(user.getPrimaryEmail()), "A sign-in to your account failed",
        "A sign-in as " + user.getPrimaryEmail() + " failed (" + code + ") at " + new java.util.Date() + " from " + IAMUtil.getRemoteUserIPAddress(request) + ".");
  }
}
