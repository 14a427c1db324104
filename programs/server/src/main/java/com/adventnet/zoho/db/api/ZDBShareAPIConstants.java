package com.adventnet.zoho.db.api;

/**
 * Parameters of the sharing actions of the report API (SHARE, REMOVESHARE, ADDDBOWNER and
 * REMOVEDBOWNER). Lists are comma separated.
 */
public interface ZDBShareAPIConstants {

	String SHARE_PARAM_EMAILS = "ZOHO_EMAILS";
	String SHARE_PARAM_VIEWS = "ZOHO_VIEWS";
	String SHARE_PARAM_ALLVIEWS = "ZOHO_ALLVIEWS";
	String SHARE_PARAM_DOMAINNAME = "ZOHO_DOMAINNAME";
	String SHARE_PARAM_CRITERIA = "ZOHO_CRITERIA";
	String SHARE_PARAM_INHERIT_PARENT_CRITERIA = "ZOHO_INHERIT_PARENT_CRITERIA";
	String SHARE_PARAM_INVITE_MAIL = "ZOHO_INVITE_MAIL";
	String SHARE_PARAM_INVITE_MAIL_CCME = "ZOHO_INVITE_MAIL_CCME";
	String SHARE_PARAM_MAIL_SUBJECT = "ZOHO_MAIL_SUBJECT";
	String SHARE_PARAM_MAIL_MESSAGE = "ZOHO_MAIL_MESSAGE";

	/**
	 * The permission parameters (true or false) and the names under which the sharing code takes
	 * them, in the same order; read must be true.
	 */
	String[][] SHARE_PERMISSION_PARAMS = {
		{"ZOHO_READ", "read"}, {"ZOHO_EXPORT", "export"}, {"ZOHO_VUD", "vud"}, {"ZOHO_ADDROW", "addRow"},
		{"ZOHO_UPDATEROW", "updateRow"}, {"ZOHO_DELETEROW", "deleteRow"}, {"ZOHO_DELETEALLROWS", "deleteAllRows"},
		{"ZOHO_IMPORT_APPEND", "importAppend"}, {"ZOHO_IMPORT_ADDORUPDATE", "importAddOrUpdate"},
		{"ZOHO_IMPORT_DELETEALLADD", "importDeleteAllAdd"}, {"ZOHO_IMPORT_DELETEUPDATEADD", "importDeleteUpdateAdd"},
		{"ZOHO_SHARE", "share"}, {"ZOHO_VUD_SELCOL", "vudSelectedColumns"}, {"ZOHO_DRILLDOWN", "drillDown"},
		{"ZOHO_DISCUSSION", "discussion"}
	};
}
