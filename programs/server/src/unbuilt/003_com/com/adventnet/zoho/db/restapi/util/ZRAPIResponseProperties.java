/*
 * Holds shared constants for the REST layer. These are the JSON key names used in responses for
 * workspaces, views, folders, users, groups, sharing and table metadata, plus fixed index
 * positions for reading fields out of row arrays. Code that builds or reads those rows must use
 * the same positions these constants give, so any reordering must change both sides together.
 */
package com.adventnet.zoho.db.restapi.util;

public interface ZRAPIResponseProperties
{
	/**
	 * "[0-9]+" requires one or more digits after the last slash. For example,
	 * "/restapi/internal/v1/view/42" fits the pattern and "/restapi/internal/v1/view/abc" does
	 * not.
	 */
	String GET_VIEWINFO_FROM_ID_URL_INTERNAL = "/restapi/internal/v1/view/[0-9]+";
	
	String WORKSPACE_LIST_KEY 		= "workspaceList";
	String MY_WORKSPACE_LIST_KEY 	= "myWorkspaceList";
	String SHARED_WORKSPACE_LIST_KEY 	= "sharedWorkspaceList";
	String WORKSPACE_ID_KEY 	= "workspaceId";
	String WORKSPACE_NAME_KEY 	= "workspaceName";
	String WORKSPACE_DESC_KEY 	= "workspaceDesc";
	String ORG_ID_KEY = "orgId";
	String NEW_WORKSPACE_ID_KEY = "newWorkspaceId";
	
	String VIEW_LIST_KEY 		 = "viewList";
	String MY_VIEW_LIST_KEY 	 = "myViewList";
	String SHARED_VIEW_LIST_KEY  = "sharedViewList";
	String RECENT_VIEWLIST_KEY   = "recentViewList";
	String VIEW_INFO_KEY 		 = "viewInfo";
	String VIEW_ID_KEY 		     = "viewId";
	String VIEW_NAME_KEY 		 = "viewName";
	String VIEW_TYPE_KEY 		 = "viewType";
	String VIEW_PARENT_VIEWID_KEY 		 = "parentViewId";
	String VIEW_SUBTYPE_KEY 	 = "viewSubType";
	String VIEW_DESC_KEY 		 = "viewDesc";
	String VIEW_LAST_ACCESSED_TIME_KEY 	 = "viewLastAccessedTime";
	
	String FOLDER_LIST_KEY 		= "folderList";
	String FOLDER_ID_KEY 		= "folderId";
	String FOLDER_NAME_KEY 		= "folderName";
	String FOLDER_DESC_KEY 		= "folderDesc";
	String FOLDER_INDEX_KEY 	= "folderIndex";
	String PARENT_FOLDERID_KEY 	= "parentFolderId";
	
	String CREATEDTIME_KEY 		 = "createdTime";
	String CREATEDBY_ZUID_KEY 	 = "createdByZuId";
	String CREATEDBY_KEY 		 = "createdBy";
	
	String LAST_MOD_TIME_KEY 		 = "lastModifiedTime";
	String LAST_DATA_MOD_TIME_KEY 	 = "lastDataModifiedTime";
	String LAST_MOD_BY_KEY 		 	 = "lastModifiedBy";
	String LAST_DESIGN_MOD_TIME_KEY  = "lastDesignModifiedTime";
	String LAST_DESIGN_MOD_BY_KEY    = "lastDesignModifiedBy";
	
	/**
	 * These keys describe who shared an item and with whom, the public permission level, and the
	 * status of the auth key.
	 */
	String SHAREDBY_ZUID_KEY 	 = "sharedByZuId";
	String SHAREDBY_KEY 		 = "sharedBy";
	String SHAREDBY_DOMAIN_NAME_KEY 		 = "sharedByDomainName";
	String SHAREDTO_ZUID_KEY 	 = "sharedToZuId";
	String SHAREDTO_KEY 		 = "sharedTo";
	String PUBLIC_PERMLEVEL_KEY  = "publicPermLevel";
	String ISDEFAULT_KEY 		 = "isDefault";
	String ISFAV_KEY 		     = "isFavourite";
	String AUTHKEY_STATUS_KEY 	   = "authKeyStatus";
	String AUTHKEY_KEY 	   = "authKey";
	
	String USER_LIST_KEY 		 = "userList";
	String EMAILID_KEY 		     = "emailId";
	String USER_STATUS_KEY 		 = "userStatus";
	String USER_ROLE_KEY 		 = "userRole";
	String DOMAIN_NAME_KEY 		     = "domainName";
	
	/**
	 * These keys form the outer status, summary and data envelope and the error fields of a
	 * response.
	 */
	String STATUS_KEY 			= "status";
	String SUMMARY_KEY 			= "summary";
	String DATA_KEY 			= "data";
	String MESSAGE_KEY 			= "message";
	String ERROR_CODE_KEY 		= "errorCode";
	String ERROR_MESSAGE_KEY 	= "errorMessage";
	
	String GROUP_NAME_KEY 	= "groupName";
	String GROUP_DESC_KEY 	= "groupDesc";
	String GROUP_MEMBERS_KEY 	= "groupMembers";
	
	String SHAREINFO_KEY 		= "shareInfo";
	String USER_SHAREINFO_KEY 	= "userShareInfo";
	String PRIVATE_LINK_SHAREINFO_KEY = "privateLinkShareInfo";
	String PUBLIC_SHAREINFO_KEY 	= "publicShareInfo";
	String GROUP_SHAREINFO_KEY 	= "groupShareInfo";
	String VIEWS_KEY 			= "views";
	/**
	 * Several response keys differ from the request keys that ZRAPIShareUtil.getPermArray reads.
	 * For example, "appendRow" is used here where the request uses "importAppend", and
	 * "deleteAllRow" where it uses "deleteAllRows". Renaming one side does not change the other.
	 */
	String PERMISSIONS_KEY 		= "permissions";
	String READ_PERMISSION_KEY 	= "read";
	String EXPORT_PERMISSION_KEY 	= "export";
	String VUD_PERMISSION_KEY 	= "vud";
	String ADDROW_PERMISSION_KEY 	   = "addRow";
	String UPDATEROW_PERMISSION_KEY 	   = "updateRow";
	String DELETEROW_PERMISSION_KEY 	= "deleteRow";
	String DELETEALLROWS_PERMISSION_KEY = "deleteAllRow";
	String IMPORT_APPENDROW_PERMISSION_KEY = "appendRow";
	String IMPORT_ADDUPDATEROW_PERMISSION_KEY = "addUpdateRow";
	String IMPORT_DELETEANDADD_PERMISSION_KEY = "deleteAddRow";
	String IMPORT_ADDREPLACEDELETE_PERMISSION_KEY = "addReplaceDeleteRow";
	String DRILLDOWN_PERMISSION_KEY           = "drillDown";
	String SHARE_PERMISSION_KEY    = "share";
	String DISCUSSION_PERMISSION_KEY    = "discussion";
	
	String CRITERIA_KEY 	= "criteria";
	String FILTER_CRITERIA_KEY = "filterCriteria";
	/**
	 * The response uses "inheritParentCriteria", while shareViews reads
	 * "inheritParentFilterCriteria" from the request.
	 */
	String INHERIT_PARENT_CRITERIA_KEY = "inheritParentCriteria";
	
	
	 /**
	  * These keys describe table, column and lookup relations in metadata responses, along with
	  * "offset" and "search" for paging and filtering.
	  */
	 String REL_ID  									  	= "relId";
	 String LOOKUP_DETAILS								  	= "lookupDetails";
	 String TABLE_ID									  	= "tableId";
	 String TABLE_OBJ_ID								    = "tableObjId";
	 String TABLE_NAME									    = "tableName";
	 String COLUMN_DETAILS							      	= "columnDetails";
	 String TABLE_DETAILS									= "tableDetails";
	 String COLUMN_ID									    = "colId";
	 String COLUMN_NAME									    = "colName";
	 String DATATYPE 										= "datatype";
	 String OFFSET											= "offset";
	 String SEARCH											= "search";
	 
	/**
	 * Positions 0 to 7 of a workspace row, running from name through the creating service.
	 */
	int WORKSPACE_NAME_IDX 			= 0;
	int WORKSPACE_ISDEFAULT_IDX 	= 1;
	int WORKSPACE_DESC_IDX 			= 2;
	int WORKSPACE_ID_IDX 			= 3;
	int WORKSPACE_CREATEDTIME_IDX 	= 4;
	int WORKSPACE_ZSOID_IDX 		= 5;
	int WORKSPACE_OWNER_ZUID_IDX 	= 6;
	int WORKSPACE_CREATEDBYSERVICE_IDX = 7; 
	
	int SAMPLE_WORKSPACE_ID_IDX 			= 0;
	int SAMPLE_WORKSPACE_NAME_IDX 			= 1;
	int SAMPLE_WORKSPACE_DESC_IDX 			= 2;
	
	/**
	 * Positions 0 to 17 of a view row. VIEW_CREATEDTIME_IDX (7) and VIEW_CREATEDTIME1_IDX (15) are
	 * separate slots.
	 */
	int VIEW_ID_IDX 					= 0;
	int VIEW_NAME_IDX 					= 1;
	int VIEW_TYPE_IDX 					= 2;
	int VIEW_PARENT_VIEWID_IDX 		    = 3;
	int VIEW_SUBTYPE_IDX 				= 4;
	int VIEW_DESC_IDX 					= 5;
	int VIEW_FOLDERID_IDX 				= 6;
	int VIEW_CREATEDTIME_IDX 			= 7;
	int VIEW_PUBLIC_PERMLEVEL_IDX 		= 8;
	int VIEW_LAST_DATA_MOD_TIME_IDX 	 = 9;
	int VIEW_LAST_MOD_BY_IDX 	 = 10;
	int VIEW_LAST_DESIGN_MOD_TIME_IDX 	 = 11;
	int VIEW_LAST_DESIGN_MOD_BY_IDX 	 = 12;
	int VIEW_OWNER_ZUID_IDX 	 =  13;
	int VIEW_SHAREDBY_ZUID_IDX 	 = 14;
	int VIEW_CREATEDTIME1_IDX 				= 15;
	int VIEW_LAST_MOD_TIME_IDX 	 = 16;
	int VIEW_ISFAV_IDX 	         = 17;
	
	/**
	 * The view row continues at positions 18 to 22, covering shared-to, workspace id and name,
	 * ZSOID and discussion permission.
	 */
	int VIEW_SHARED_TO_IDX 	         = 18;
	int VIEW_WORKSPACE_ID_IDX 	         = 19;
	int VIEW_WORKSPACE_NAME_IDX 	         = 20;
	int VIEW_ZSOID_IDX 	         = 21;
	int VIEW_DISCUSSION_PERM_IDX 	 = 22;
	
	int FOLDER_ID_IDX 					= 0;
	int FOLDER_NAME_IDX 				= 1;
	int FOLDER_DESC_IDX 				= 2;
	int FOLDER_INDEX_IDX 				= 3;
	int FOLDER_ISDEFAULT_IDX 			= 4;
	int FOLDER_PARENTID_IDX 			= 5;
	
	/**
	 * VIEWINFO_ARRAY_SIZE equals the six VIEWINFO positions 0 to 5, so adding a position here also
	 * means raising the size.
	 */
	int VIEWINFO_ARRAY_SIZE = 6;
	int VIEWINFO_ID_IDX      = 0;
	int VIEWINFO_NAME_IDX    = 1;
	int VIEWINFO_DESC_IDX    = 2;
	int VIEWINFO_TYPE_IDX    = 3;
	int VIEWINFO_WORKSPACEID_IDX    = 4;
	int VIEWINFO_ZSOID_IDX    = 5;
	
	/**
	 * Positions 0 to 6 of a recent-views row, ending with the accessing user's ZUID.
	 */
	int RECENTVIEWS_VIEW_ID_IDX 	= 0;
	int RECENTVIEWS_VIEW_TYPE_IDX 	= 1;
	int RECENTVIEWS_VIEW_NAME_IDX 	= 2;
	int RECENTVIEWS_WORKSPACE_ID_IDX 	= 3;
	int RECENTVIEWS_WORKSPACE_NAME_IDX 	= 4;
	int RECENTVIEWS_ACCESSED_TIME_IDX 	= 5;
	int RECENTVIEWS_USER_ZUID_IDX 	= 6;
}
