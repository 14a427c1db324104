/*
 * Defines the field names and row positions used on the response side of the REST API layer. The
 * String constants name fields for orgs, workspaces, views, folders, users, sharing, permissions,
 * status and errors, plus three literal org role labels. The int constants are fixed slot numbers
 * into positional rows. Each family (workspace, sample workspace, view, folder, view info, recent
 * view) counts up from 0, so code reading a row must use the index set that matches that row's
 * layout. All fields are compile-time constants copied into each class that uses them, so a
 * changed value needs those classes rebuilt.
 */
package com.adventnet.zoho.db.restapi.util;

public interface ZRAPIResponseProperties
{
    public static final String ORG_LIST                 = "orgList";
    public static final String ORG_ID                   = "orgId";
    /**
     * USER_ROLE is role, while USER_ROLE_KEY further down is userRole; these are distinct names
     * and can't stand in for each other.
     */
    public static final String USER_ROLE               = "role";
    /**
     * Role labels contain spaces and capitals, for example Account Admin, so an exact equals
     * against a lowercase or joined form such as accountadmin fails.
     */
    public static final String ORG_ROLE_ACCOUNT_ADMIN         = "Account Admin"; 
    public static final String ORG_ROLE_ORGANIZATION_ADMIN     = "Organization Admin"; 
    public static final String ORG_ROLE_USER    = "User";
    /**
     * The value is numberOfworkspace with a lowercase w; keys are case-sensitive, so
     * numberOfWorkspace is a different name.
     */
    public static final String NO_OF_WORKSPACE          = "numberOfworkspace";
    public static final String WORKSPACE_LIST_KEY       = "workspaceList";
    public static final String MY_WORKSPACE_LIST_KEY    = "myWorkspaceList";
    public static final String SHARED_WORKSPACE_LIST_KEY = "sharedWorkspaceList";
    public static final String WORKSPACE_ID_KEY         = "workspaceId";
    public static final String WORKSPACE_NAME_KEY       = "workspaceName";
    public static final String WORKSPACE_DESC_KEY       = "workspaceDesc";
    public static final String NEW_WORKSPACE_ID_KEY       = "newWorkspaceId";
    
    public static final String VIEW_LIST_KEY            = "viewList";
    public static final String MY_VIEW_LIST_KEY         = "myViewList";
    public static final String SHARED_VIEW_LIST_KEY     = "sharedViewList";
    public static final String RECENT_VIEWLIST_KEY      = "recentViewList";
    public static final String VIEW_INFO_KEY            = "viewInfo";
    public static final String VIEW_ID_KEY              = "viewId";
    public static final String VIEW_NAME_KEY            = "viewName";
    public static final String VIEW_TYPE_KEY            = "viewType";
    public static final String VIEW_PARENT_VIEWID_KEY   = "parentViewId";
    public static final String VIEW_SUBTYPE_KEY         = "viewSubType";
    public static final String VIEW_DESC_KEY            = "viewDesc";
    public static final String VIEW_LAST_ACCESSED_TIME_KEY = "viewLastAccessedTime";
    
    public static final String FOLDER_LIST_KEY          = "folderList";
    public static final String FOLDER_ID_KEY            = "folderId";
    public static final String FOLDER_NAME_KEY          = "folderName";
    public static final String FOLDER_DESC_KEY          = "folderDesc";
    public static final String FOLDER_INDEX_KEY         = "folderIndex";
    public static final String PARENT_FOLDERID_KEY      = "parentFolderId";
    
    public static final String CREATEDTIME_KEY          = "createdTime";
    /**
     * The ZuId keys keep the capital I, so a lookup spelled createdByZuid or sharedByzuid won't
     * match.
     */
    public static final String CREATEDBY_ZUID_KEY       = "createdByZuId";   
    public static final String CREATEDBY_KEY            = "createdBy";
    public static final String LAST_MOD_TIME_KEY        = "lastModifiedTime";   
    public static final String LAST_DATA_MOD_TIME_KEY   = "lastDataModifiedTime";   
    public static final String LAST_MOD_BY_KEY          = "lastModifiedBy"; 
    public static final String LAST_DESIGN_MOD_TIME_KEY   = "lastDesignModifiedTime";   
    public static final String LAST_DESIGN_MOD_BY_KEY     = "lastDesignModifiedBy";
    
    public static final String SHAREDBY_ZUID_KEY        = "sharedByZuId";
    public static final String SHAREDBY_KEY             = "sharedBy"; 
    public static final String SHAREDBY_DOMAIN_NAME_KEY = "sharedByDomainName"; 
    public static final String SHAREDTO_ZUID_KEY        = "sharedToZuId";
    public static final String SHAREDTO_KEY             = "sharedTo";
    public static final String PUBLIC_PERMLEVEL_KEY     = "publicPermLevel";    
    public static final String ISDEFAULT_KEY            = "isDefault";
    public static final String ISFAV_KEY                = "isFavourite";
    
    public static final String AUTHKEY_STATUS_KEY       = "authKeyStatus";
    /**
     * Same text as ZRAPIRequestProperties.AUTHKEY.
     */
    public static final String AUTHKEY_KEY               = "authKey";
    public static final String USER_LIST_KEY             = "userList";
    public static final String EMAILID_KEY               = "emailId";
    public static final String USER_STATUS_KEY           = "userStatus";
    public static final String USER_ROLE_KEY             = "userRole";
    public static final String DOMAIN_NAME_KEY           = "domainName";
    
    public static final String STATUS_KEY                = "status";
    public static final String SUMMARY_KEY               = "summary"; 
    public static final String DATA_KEY                  = "data";
    public static final String MESSAGE_KEY               = "message";
    public static final String ERROR_CODE_KEY            = "errorCode"; 
    public static final String ERROR_MESSAGE_KEY         = "errorMessage";
    
    public static final String GROUP_NAME_KEY             = "groupName";
    public static final String GROUP_DESC_KEY            = "groupDesc";
    public static final String GROUP_MEMBERS_KEY         = "groupMembers";
    
    public static final String SHAREINFO_KEY             = "shareInfo";
    public static final String USER_SHAREINFO_KEY        = "userShareInfo";
    public static final String PRIVATE_LINK_SHAREINFO_KEY        = "privateLinkShareInfo";
    public static final String PUBLIC_SHAREINFO_KEY        = "publicShareInfo";
    public static final String GROUP_SHAREINFO_KEY        = "groupShareInfo";  
    
    public static final String VIEWS_KEY                 = "views";
    public static final String PERMISSIONS_KEY           = "permissions";
    /**
     * Response-side permission names. Some spellings differ from the request-side CONFIG_ names;
     * for example, deleteAllRow here is deleteAllRows there, while read, export and vud are
     * spelled the same on both sides.
     */
    public static final String READ_PERMISSION_KEY       = "read";  
    public static final String EXPORT_PERMISSION_KEY     = "export";  
    public static final String VUD_PERMISSION_KEY        = "vud";  
    public static final String ADDROW_PERMISSION_KEY     = "addRow";  
    public static final String UPDATEROW_PERMISSION_KEY  = "updateRow";  
    public static final String DELETEROW_PERMISSION_KEY  = "deleteRow";  
    public static final String DELETEALLROWS_PERMISSION_KEY   = "deleteAllRow";  
    public static final String IMPORT_APPENDROW_PERMISSION_KEY    = "appendRow";  
    public static final String IMPORT_ADDUPDATEROW_PERMISSION_KEY = "addUpdateRow";  
    public static final String IMPORT_DELETEANDADD_PERMISSION_KEY = "deleteAddRow";  
    public static final String IMPORT_ADDREPLACEDELETE_PERMISSION_KEY    = "addReplaceDeleteRow";
    public static final String DRILLDOWN_PERMISSION_KEY  = "drillDown";  
    public static final String SHARE_PERMISSION_KEY      = "share";  
    public static final String DISCUSSION_PERMISSION_KEY      = "discussion";  
    
    public static final String CRITERIA_KEY              = "criteria";
    public static final String FILTER_CRITERIA_KEY       = "filterCriteria";
    public static final String INHERIT_PARENT_CRITERIA_KEY = "inheritParentCriteria";
    
    /**
     * Same text as ZRAPIRequestProperties.RELATION_ID.
     */
    public static final String REL_ID                       = "relId";
    public static final String LOOKUP_DETAILS                = "lookupDetails";
    public static final String TABLE_ID                      = "tableId";
    public static final String TABLE_OBJ_ID                  = "tableObjId";
    public static final String TABLE_NAME                    = "tableName";
    public static final String COLUMN_DETAILS                = "columnDetails";
    public static final String TABLE_DETAILS                 = "tableDetails";
    public static final String COLUMN_ID                     = "colId";
    public static final String COLUMN_NAME                   = "colName";
    public static final String DATATYPE                      = "datatype";
    public static final String OFFSET                        = "offset";
    public static final String SEARCH                        = "search";
    
    /**
     * Slots in a workspace row run from 0 to 7, so an array row needs at least eight elements;
     * reading slot 7 from a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static final int WORKSPACE_NAME_IDX  =  0;
    public static final int WORKSPACE_ISDEFAULT_IDX = 1;
    public static final int WORKSPACE_DESC_IDX = 2;
    public static final int WORKSPACE_ID_IDX = 3;
    public static final int WORKSPACE_CREATEDTIME_IDX = 4;
    public static final int WORKSPACE_ZSOID_IDX = 5;
    public static final int WORKSPACE_OWNER_ZUID_IDX = 6;
    public static final int WORKSPACE_CREATEDBYSERVICE_IDX = 7;
    
    /**
     * Sample workspace rows have their own three-slot layout: the id is at 0 and the name at 1. In
     * workspace rows the name is at 0 and the id at 3, so mixing the two sets reads the wrong
     * field.
     */
    public static final int SAMPLE_WORKSPACE_ID_IDX = 0;
    public static final int SAMPLE_WORKSPACE_NAME_IDX = 1;
    public static final int SAMPLE_WORKSPACE_DESC_IDX = 2;
    
    /**
     * View rows span slots 0 to 22, twenty-three in all. VIEW_DISCUSSION_PERM_IDX is the highest
     * at 22, so a row needs length 23 for that slot to be read.
     */
    public static final int VIEW_ID_IDX = 0;
    public static final int VIEW_NAME_IDX = 1;
    public static final int VIEW_TYPE_IDX = 2;
    public static final int VIEW_PARENT_VIEWID_IDX = 3;
    public static final int VIEW_SUBTYPE_IDX =4;
    public static final int VIEW_DESC_IDX = 5;
    public static final int VIEW_FOLDERID_IDX = 6;
    /**
     * VIEW_CREATEDTIME_IDX at 7 and VIEW_CREATEDTIME1_IDX at 15 are separate slots; use the
     * constant for the one actually wanted.
     */
    public static final int VIEW_CREATEDTIME_IDX = 7;
    public static final int VIEW_PUBLIC_PERMLEVEL_IDX = 8;
    public static final int VIEW_LAST_DATA_MOD_TIME_IDX = 9;
    public static final int VIEW_LAST_MOD_BY_IDX = 10;
    public static final int VIEW_LAST_DESIGN_MOD_TIME_IDX = 11;
    public static final int VIEW_LAST_DESIGN_MOD_BY_IDX = 12;
    public static final int VIEW_OWNER_ZUID_IDX = 13;
    public static final int VIEW_SHAREDBY_ZUID_IDX = 14;
    public static final int VIEW_CREATEDTIME1_IDX = 15;
    /**
     * The slot order is not grouped by meaning: last-modified time is at 16, last data-modified
     * time at 9 and last design-modified time at 11. Always read through the constant, never by a
     * remembered position.
     */
    public static final int VIEW_LAST_MOD_TIME_IDX = 16;
    public static final int VIEW_ISFAV_IDX = 17;
    public static final int VIEW_SHARED_TO_IDX = 18;
    public static final int VIEW_WORKSPACE_ID_IDX = 19;
    public static final int VIEW_WORKSPACE_NAME_IDX = 20;
    public static final int VIEW_ZSOID_IDX = 21;
    public static final int VIEW_DISCUSSION_PERM_IDX = 22;
    
    /**
     * Folder rows use slots 0 to 5, six in all.
     */
    public static final int FOLDER_ID_IDX = 0;
    public static final int FOLDER_NAME_IDX = 1;
    public static final int FOLDER_DESC_IDX = 2;
    public static final int FOLDER_INDEX_IDX = 3;
    public static final int FOLDER_ISDEFAULT_IDX = 4;
    public static final int FOLDER_PARENTID_IDX = 5;
    /**
     * The value 6 equals the count of the VIEWINFO_ indexes that follow (0 through 5), so an array
     * of this length holds each of them, with 5 as the last valid index. It also equals the folder
     * slot count above.
     */
    public static final int VIEWINFO_ARRAY_SIZE = 6;
    
    /**
     * View-info rows order fields differently from view rows: here the description is at 2 and the
     * type at 3, while VIEW_TYPE_IDX is 2 and VIEW_DESC_IDX is 5.
     */
    public static final int VIEWINFO_ID_IDX = 0;
    public static final int VIEWINFO_NAME_IDX = 1;
    public static final int VIEWINFO_DESC_IDX = 2;
    public static final int VIEWINFO_TYPE_IDX = 3;
    public static final int VIEWINFO_WORKSPACEID_IDX = 4;
    public static final int VIEWINFO_ZSOID_IDX = 5;
    
    /**
     * Recent-view rows have seven slots, 0 to 6, with the type at 1 before the name at 2. That is
     * the reverse of VIEW_NAME_IDX 1 and VIEW_TYPE_IDX 2, so reading a recent-view row with the
     * VIEW_ indexes swaps name and type.
     */
    public static final int RECENTVIEWS_VIEW_ID_IDX =0;
    public static final int RECENTVIEWS_VIEW_TYPE_IDX =1;
    public static final int RECENTVIEWS_VIEW_NAME_IDX =2;
    public static final int RECENTVIEWS_WORKSPACE_ID_IDX =3;
    public static final int RECENTVIEWS_WORKSPACE_NAME_IDX =4;
    public static final int RECENTVIEWS_ACCESSED_TIME_IDX =5;
    public static final int RECENTVIEWS_USER_ZUID_IDX =6;
    
}
