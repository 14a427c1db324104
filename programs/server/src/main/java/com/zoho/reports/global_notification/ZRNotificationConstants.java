package com.zoho.reports.global_notification;

import java.util.ArrayList;
import java.util.Arrays;

/** Kinds of a user's notifications; the numbers are stored with each notification. */
public interface ZRNotificationConstants
{
	int SHARE = 1;
	int GROUPS = 2;
	int SCHEDULE = 3;
	int SCHEDULE_FAIL = 4;
	int DISCUSSIONS = 5;
	int ACCOUNT_TAKEOVER = 6;
	int ALERTS = 7;
	int SERVICE = 8;
	int INPRODUCT = 9;
	int WS_ADMIN = 10;
	int GENERIC = 30;

	/** The kinds a "1111" clear mask stands for, in its order: share, groups, alerts, comments. */
	int[] CLEAR_MASK_TYPES = {SHARE, GROUPS, ALERTS, DISCUSSIONS};

	ArrayList<Integer> ALL_NOTIFICATION_TYPES = new ArrayList<Integer>(Arrays.asList(SHARE, GROUPS, SCHEDULE, SCHEDULE_FAIL, DISCUSSIONS, ACCOUNT_TAKEOVER, ALERTS, SERVICE, INPRODUCT, WS_ADMIN, GENERIC));

	ArrayList<Integer> MOBILE_NOTIFICATION_TYPES = new ArrayList<Integer>(Arrays.asList(SHARE, GROUPS, DISCUSSIONS, ALERTS));
}
