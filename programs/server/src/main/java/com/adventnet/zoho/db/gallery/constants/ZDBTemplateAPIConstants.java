/*
 * Holds shared template API constants: string keys for view and folder attributes, fixed workspace
 * names, view-type labels, and integer positions. The integers form separate groups (DBID and
 * COPYDBKEY, a view row group and a folder row group), and several values repeat across groups,
 * such as DBID, VIEWID and FOLDERID, which are all 0. Each group therefore indexes only its own
 * kind of array.
 */
package com.adventnet.zoho.db.gallery.constants;

public interface ZDBTemplateAPIConstants 
{
	/**
	 * Interface fields are implicitly public static final, so implementing classes can use these
	 * names unqualified.
	 */
	public String VIEW_ID = "viewId";
	public String VIEW_NAME = "viewName";
	public String VIEW_TYPE = "viewType";
	public String PARENT_ID = "parentId";
	public String VIEW_DESC = "viewDesc";
	public String FOLDER_ID = "folderId";
	public String VIEW_CREATED_TIME = "viewCreatedTime";
	public String VIEW_OWNER = "viewOwner";
	public String CREATED_BY = "createdBy";
	public String SHARED_BY = "sharedBy";
	public String PUBLIC_PERM_LEVEL = "publicPermLevel";
	public String LAST_DATA_MODIFY = "lastDataModify";
	public String LAST_DATA_MODIFY_BY = "lastDataModifyBy";
	public String LAST_DESIGNED_MODIFY = "lastDesignModify";
	public String LAST_DESIGNED_MODIFY_BY = "lastDesignModifyBy";
	public String OWNER_ZUID = "ownerZUID";
	public String TEMPLATE_ID = "templateid";
	public String SAMPLE_DB_OBJECT_ID = "sampleDBObjId";
	public String TEMPLATE_VERSION_OP = "templateVersionOP";
	public String TEMPALTE_VERSION_COLUD = "templateVersionCloud";
	public String IS_VIEW_AVAILABLE = "isViewAvailable";
	public String TEMPLATE_CREATED_TIME = "templateCreatedTime";
	public String FOLDER_NAME = "folderName";
	public String FOLDER_DESC = "folderDesc";
	public String FOLDER_INDEX = "folderIndex";
	public String IS_DEFAULT = "isDefault";
	public String PARENT_FOLDERID = "parFolderId";
	/**
	 * This shares the value "createdBy" with CREATED_BY, so both names address the same key in any
	 * one map.
	 */
	public String FOL_CREATEDBY_ZUID = "createdBy";
	public String FOL_MODIFYBY_ZUID = "modifiedBy";
	public String ACT_FOL_MODTIME = "actFolderModTime";
	public String USER_DB_EXCLUDE_TYPE = "USER_DB_EXLUDE_TYPE";
	public String USER_DB = "USER_DB";
	/**
	 * Workspace names are stored as literal text.
	 */
	public String SDP_DBNAME = "ME_ServiceDesk_Plus_Analytics";
	public String SDP_MSP_DBNAME = "ME_ServiceDesk_Plus_MSP_Analytics";
	public String SCP_DBNAME = "ME_SupportCenter_Plus_Analytics";
	public String ITOA_DBNAME = "ManageEngine_IT_Operational_Analytics";
	/**
	 * View-type labels; the value need not match the constant name, as TABULAR_REPORT is
	 * "TableView".
	 */
	public String DASHBOARD="Dashboard";
	public String CHART="Charts";
	public String REPORT = "Report";
	public String ANALYSISVIEW = "AnalysisView";
	public String PIVOT="Pivot";
	public String SUMMARY_VIEW="SummaryView";
	public String QUERY_TABLE="QueryTable";
	public String TABULAR_REPORT = "TableView";
	public String TABLE="Table";
	public String ME_INTEG_SERVICE = "meintegservice";
	public int CREATED_BY_SERVICE = 8;

	/**
	 * These two positions are 0 and 10, which leaves positions 1 to 9 unnamed in this group.
	 */
	public int DBID = 0;
	public int COPYDBKEY = 10;

	/**
	 * Indices 0 to 8 into a view row, so row[DISPLAYNAME] is element 1 and
	 * row[TEMPLATECREATEDTIME] is element 8.
	 */
	public int VIEWID = 0;
	public int DISPLAYNAME = 1;
	public int TYPE = 2;
	public int PARENTVIEWID = 3;
	public int DESCRIPTION = 4;
	public int FOLDER_VIEW_ID = 5;
	public int TEMPLATEID = 6;
	public int TEMPLATEVERSION_OP = 7;
	public int TEMPLATECREATEDTIME = 8;

	/**
	 * Indices 0 to 8 into a folder row, parallel in size to the view group but a different layout.
	 */
	public int FOLDERID = 0;
	public int FOLDERNAME = 1;
	public int FOLDERDESC = 2;
	public int FOLDERINDEX = 3;
	public int ISDEFAULT = 4;
	public int PARENTFOLDERID = 5;
	public int FOL_CREATEDBY = 6;
	public int FOL_MODIFYBY = 7;
	public int FOL_ACTMODTIME = 8;
}
