/*
 * Holds URL patterns, JSON key names and allowed values for internal REST API requests. Classes
 * implement the interface to use these names unqualified, as ZRAPIMobileUtil does. Keys are
 * grouped by feature: auth keys, mobile demo requests, permission grants, dashboard paging, sample
 * workspace copy, relations, and the accepted values of the type key. Renaming a value changes the
 * JSON clients must send.
 */
package com.adventnet.zoho.db.restapi.util;

/**
 * This class contains all the constants required for the REST API requests sent to this framework
 * 
 */
public interface ZRAPIRequestProperties
{ 
	/**
	 * Regular expression whose last segment must be one or more digits, so
	 * /restapi/internal/v1/mobapp/sample/workspace/42 matches and
	 * /restapi/internal/v1/mobapp/sample/workspace/abc does not.
	 */
	public static final String COPY_SAMPLE_WORKSPACE_URL = "/restapi/internal/v1/mobapp/sample/workspace/[0-9]+";
	/**
	 * Plain path with no pattern characters, unlike the workspace copy URL above.
	 */
	public static final String GET_ZRAUTHKEY_URL="/restapi/internal/v1/authkey";
	public static final String AUTHKEY = "authKey";
    /**
     * Key of the JSON object that carries the CONFIG_* parameters below.
     */
    public static final String CONFIG = "config";
    
    // constants for config params
    public static final String CONFIG_TYPE = "type";
    public static final String CONFIG_REGENERATE = "regenerateKey";
    public static final String CONFIG_DOMAINNAME = "domainName";
    public static final String CONFIG_EMAILIDS = "emailIds";

    //Sending Mobile demo request
    public static final String CONFIG_EMAILID = "emailId";
    /**
     * ZRAPIMobileUtil.sendDemoRequest reads these six keys as required fields.
     */
    public static final String CONFIG_USERNAME = "userName";
    public static final String CONFIG_PHONE_NO = "phoneNo";
    public static final String CONFIG_TIME_TO_CONTACT = "timeToContact";
    public static final String CONFIG_REQUIREMENT = "requirement";
    public static final String CONFIG_COUNTRY = "country";

    //Apply Permission
    public static final String CONFIG_VIEW_IDS = "viewIds";
    /**
     * Permission names used as JSON keys, so their case-sensitive spelling is part of the request
     * format.
     */
    public static final String CONFIG_PERMISSIONS = "permissions";
    public static final String CONFIG_FILTER_CRITERIA = "filterCriteria";
    public static final String CONFIG_INHERIT_PARENT_FILTER_CRITERIA = "inheritParentFilterCriteria";
    public static final String CONFIG_INVITE_MAIL = "inviteMail";
    public static final String CONFIG_MAIL_SUBJECT = "mailSubject";
    public static final String CONFIG_MAIL_MESSAGE = "mailMessage";
    public static final String CONFIG_INVITE_MAIL_CC_ME = "inviteMailCCMe";
    public static final String CONFIG_READ_PERM = "read";
    public static final String CONFIG_EXPORT_PERM = "export";
    public static final String CONFIG_VUD_PERM = "vud";
    public static final String CONFIG_ADDROW_PERM = "addRow";
    public static final String CONFIG_UPDATEROW_PERM = "updateRow";
    public static final String CONFIG_DELETEROW_PERM = "deleteRow";
    public static final String CONFIG_DELETE_ALLROWS_PERM = "deleteAllRows";
    public static final String CONFIG_IMPORT_APPEND_PERM = "importAppend";
    public static final String CONFIG_IMPORT_ADDORUPDATE_PERM = "importAddOrUpdate";
    public static final String CONFIG_IMPORT_DELETEALLADD_PERM = "importDeleteAllAdd";
    public static final String CONFIG_IMPORT_DELETEUPDATEADD_PERM = "importDeleteUpdateAdd";
    public static final String CONFIG_SHARE_PERM = "share";
    public static final String CONFIG_VUD_SELECTEDCOLUMNS_PERM = "vudSelectedColumns";
    public static final String CONFIG_DRILLDOWN_PERM = "drillDown";
    public static final String CONFIG_DISCUSSION_PERM = "discussion";

    /**
     * Key for removing all views, kept beside the permission keys.
     */
    public static final String CONFIG_REMOVE_ALL_VIEWS = "removeAllViews";
    //dashboard view constants
    public static final String CONFIG_START_INDEX = "startIndex";
    /**
     * Paging and sorting keys: a start index plus a result count select a window of rows.
     */
    public static final String CONFIG_NO_OF_RESULT = "noOfResult";
    public static final String CONFIG_SORTED_COLUMN = "sortedColumn";
    public static final String CONFIG_SORTED_ORDER = "sortedOrder";

    // For sample workspace copy
    public static final String CONFIG_WORKSPACEKEY = "workspaceKey";
    /**
     * Keys for copying a sample workspace; the copy URL pattern above carries the numeric
     * workspace id in its path.
     */
    public static final String CONFIG_NEW_WORKSPACE_NAME = "newWorkspaceName";
    public static final String CONFIG_NEW_WORKSPACE_DESC = "newWorkspaceDesc";
    public static final String CONFIG_COPY_WITH_DATA = "copyWithData";
    public static final String CONFIG_COPY_WITH_IMPORT_SOURCE = "copyWithImportSource";
    public static final String CONFIG_CREATEDBY_SERVICE = "createdByService";
    public static final String CONFIG_SELECTED_TABLES = "selectedTables";
    public static final String CONFIG_IS_INTEGRATION = "isIntegration";
    // for relation APIs
    public static final String PARENT_TABLE_ID = "parentTableId";
    /**
     * Keys for relation APIs, naming parent and child table and column ids plus the relation's
     * type, action and id.
     */
    public static final String PARENT_COLUMN_ID = "parentColId";
    public static final String CHILD_TABLE_ID = "childTableId";
    public static final String CHILD_COLUMN_ID = "childColId";
    public static final String DATE_OPERATION = "dateOperation";
    public static final String REL_TYPE = "relType";
    public static final String ACTION = "action";
    public static final String RELATION_ID = "relId";
    
    // Possible values of type
    public static final String TYPE_GETAUTHKEY  = "getauthkey";
    /**
     * Accepted values for the CONFIG_TYPE key, covering auth key retrieval and status plus three
     * org scopes.
     */
    public static final String TYPE_AUTHKEYSTATUS = "authkeystatus";
    public static final String TYPE_ALL_ORG = "allorg";
    public static final String TYPE_MY_ORG = "myorg";
    public static final String TYPE_SHARED_ORG = "sharedorg";
}
