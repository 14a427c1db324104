package com.adventnet.zoho.db.accounts;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

/**
 * The user the current thread works for, as sign-in knows it.
 */
public class ZAAccountsUtil {

	public static User getCurrentUser() {
		return IAMUtil.getCurrentUser();
	}

	public static void setCurrentUser(User user) {
		IAMUtil.setCurrentUser(user);
	}
}
