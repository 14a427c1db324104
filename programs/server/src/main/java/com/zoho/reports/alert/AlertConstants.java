package com.zoho.reports.alert;

/** Statuses, matching and the layout of the rows of data alerts. */
public interface AlertConstants
{
	/** Status of an alert: deleted (removed later by the disk cleanup), running, paused. */
	int ALERT_DELETED = 0;
	int ALERT_ACTIVE = 1;
	int ALERT_PAUSED = 2;

	String MATCH_ALL = "AND";
	String MATCH_ANY = "OR";

	String CHANNEL_EMAIL = "EMAIL";
	String CHANNEL_NOTIFICATION = "NOTIFICATION";

	/** The operators a condition may use. */
	String[] OPERATORS = {"=", "<>", ">", ">=", "<", "<="};

	/** The schedule of an alert: task name, task class, and the variable that holds the alert id. */
	String[] ALERT_SCH_DETAILS = {"DataAlertSchTask", AlertSchTask.class.getName(), "ALERTID"};

	/** Columns of an alert row (ZRAlert, in its column order). */
	int ALERT_ID = 0;
	int ALERT_DBID = 1;
	int ALERT_VIEWID = 2;
	int ALERT_NAME = 3;
	int ALERT_DESCRIPTION = 4;
	int ALERT_MATCHTYPE = 5;
	int ALERT_CREATEDTIME = 6;
	int ALERT_ROWAXIS = 7;
	int ALERT_COLUMNAXIS = 8;
	int ALERT_OWNER = 9;
	int ALERT_MODIFIEDBY = 10;
	int ALERT_MODIFIEDTIME = 11;
	int ALERT_STATUS = 12;
	int ALERT_SCHTIME = 13;
	int ALERT_TIMEZONE = 14;

	/** Columns of a condition row (ZRAlertCriteriaMapping). */
	int CRITERIA_ALERTID = 0;
	int CRITERIA_ID = 1;
	int CRITERIA_VCID = 2;
	int CRITERIA_OPERATOR = 3;
	int CRITERIA_VALUE = 4;

	/** Columns of an event row (ZRAlertFeeds). */
	int FEED_ID = 0;
	int FEED_ALERTID = 1;
	int FEED_TIME = 2;
	int FEED_DFSID = 3;
	int FEED_TRIGGERED = 4;
	int FEED_DETAILS = 5;
}
