package com.zoho.reports.variable;

/** Names and marks of a workspace's variables. */
public interface ZRVariableConstants
{
	/** The value that stands for all values: a criteria on it filters nothing. */
	String ALL_VALUE = "__All__Value";
	/** The variable that holds a workspace's time line range. */
	String TIMELINE_RANGE_VARIABLE = "$$$ZRTIMELINERANGE$$$";
	String SYSTEM_LOGIN_EMAIL = "system.login.email";
	String SYSTEM_LOGIN_FULLNAME = "system.login.fullname";
	String SYSTEM_LOGIN_FIRSTNAME = "system.login.firstname";
	String SYSTEM_LOGIN_LASTNAME = "system.login.lastname";
	/** How a formula's expression names a variable: V_ and its id. */
	String VARIABLE_ID_PREFIX = "V_";
}
