package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * This class used for fetching viewlist or shared views of viewlist from the given database
 * <p>
 */
public class ZDBReportSearchAPIUtil implements ZDBReportAPIConstants, ZDBExportConstants, SQLQueryColConstants, ZDBSecurityConstants
        , ZDBMetaDataErrorCodes {

    /**
     * Returns viewlist based upon given search condition
     * @param keyword
     *                 String - keyword for fetching list of viewlist
     * @return ArrayList<Object[]> - list of viewList which is given by user for search
     * @throws Exception - Throws an exception if an error occurs.
     */
    public static ArrayList<Object[]> getViewList(int searchBy, String keyword, Long dbId, int startIndex, int noOfResults, String orderBy , Long criteriaZuid, String filterBy, ZDBRequest req )throws Exception {
        Long zuId = req.getZUID();

        String queryName="";
        Object[][] queryObjArray=null;

        // Alias "zdbobj" here and in zuidCriteria must be the same alias.
        String displayNameCriteria = getDisplayNameCriteria("zdbobj" , keyword);
        // "(1 = 1)" fills the criteria slot with an always-true condition when no ZUID filter is
        // given.
        String zuidCriteria = "(1 = 1)";
        String createdByService = ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
        // When the integration setting is true, the created-by-service restriction is replaced by
        // an always-true condition.
        if(Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db"))){
            createdByService =  "(1 = 1)";
        }
        // criteriaZuid is a Long, so only digits and a sign reach the SQL. Rows match when that
        // user owns or last modified them.
        if(criteriaZuid != null){
            zuidCriteria = "( zdbobj.OWNER_ZUID = "+Long.toString(criteriaZuid)+ " OR zdbobj.MODIFIEDBY_ZUID = "+Long.toString(criteriaZuid)+")";
        }
        // orderBy is placed into the query as is, so only plain column lists are accepted
        if(orderBy == null || !orderBy.matches("[A-Za-z0-9_., ]+")){
            orderBy = "CREATEDTIME";
        }
        // Time orderings sort newest first: "CREATEDTIME" becomes "CREATEDTIME DESC ". Other
        // columns keep the SQL default, ascending.
        if(orderBy.equalsIgnoreCase("CREATEDTIME")|| orderBy.equalsIgnoreCase("LASTMODIFIEDTIME")){
            orderBy = orderBy+" DESC ";
        }
        // 3 and 4 are SEARCH_VIEWS_IN_DB and SEARCH_VIEWS_IN_DB_BY_TYPE in the servlet.
        if(3 == searchBy) {
            queryName = "ZDBSearchAPIViewListForDB";
            queryObjArray = new Object[][]{
                    {"USER_ZUID", zuId}, {"DISPLAYNAME_CRITERIA", displayNameCriteria}, {"DBID", dbId},
                    {"CREATEDBY_SERVICES", createdByService}, {"ORDER_BY", orderBy}, {"LIMIT", noOfResults}, {"OFFSET", startIndex},
                    {"ZUID_CRITERIA", zuidCriteria}
            };
        } else if(4 == searchBy) {
            queryName = "ZDBSearchAPIViewListForDBByType";
            // filterBy must be non-null. An unknown name becomes 10, which matches none of the
            // codes 0 to 8.
            int objType = getTableTypeAsInt(filterBy);
            queryObjArray = new Object[][]{
                    {"USER_ZUID", zuId}, {"DISPLAYNAME_CRITERIA", displayNameCriteria}, {"DBID", dbId},
                    {"TYPE", objType}, {"CREATEDBY_SERVICES", createdByService}, {"ORDER_BY", orderBy}, {"LIMIT", noOfResults}, {"OFFSET", startIndex},
                    {"ZUID_CRITERIA", zuidCriteria}
            };
        }
        String sql = SQLQueryAPI.getSQLString(queryName, queryObjArray);
        ArrayList<Object[]> viewList = SQLQueryAPI.getAsListOfArray(sql, null);
        // Column 2 comes back as an Integer type code and is replaced in place by its name, for
        // example 3 becomes "Pivot". ZDBReportSearchAPIResponse casts it to String.
        for(int i=0; i<viewList.size(); i++){
            viewList.get(i)[2] = getTableType((Integer) viewList.get(i)[2]);
        }
        return viewList;
    }
	/**
	 * Returns sharedviewlist based on the given search condition
	 *
	 * @param searchKey String
	 *                 - keyword for fetching list of shared viewlist
	 * @return ArrayList<Object[]> - list of shared viewlist which is given by user for search
	 * @throws Exception - Throws an exception if an error occurs.
	 */
	public static ArrayList<Object[]> getSharedViewsListForDB(int searchBy, String searchKey, Long dbId, int startIndex, int noOfResults, String orderBy , Long criteriaZuid, String filterBy, HttpServletRequest request ) throws Exception {
		// The allowed types are read from the request, not from filterBy. filterBy only matters
		// when searchBy is 6.
		String[] stdViewTypes = getTableTypes(request);
		return getAllViews(searchBy, searchKey, dbId, startIndex, noOfResults, orderBy , criteriaZuid , filterBy, request, stdViewTypes);
	}


	/**
	 * Returns string array of table types based on request.
	 *
	 * @param request HttpServletRequest
	 *                - http request
	 * @return String[] - array of table types
	 */
	private static String[] getTableTypes(HttpServletRequest request) {

		String tableType = request.getParameter("ZOHO_TABLETYPES");

		// Only one type is accepted. Names other than exactly "TABLE", "VIEW" or "REPORT"
		// contribute no codes later.
		if (tableType != null && !"".equals(tableType)) {
			return new String[]{tableType};
		} else {
			return new String[]{"TABLE", "VIEW", "REPORT"};
		}
	}

	/**
	 * Returns list of all types of table for given dbid based on given be criteria.
	 *
	 * @param databaseId Object
	 *                - id of the database
	 * @param stdTypes   String[]
	 *                   - types of viewList which will contain :- Table, View, Report
	 * @param request    HttpServletRequest
	 *                   - http request
	 * @return ArrayList<Object[]>
	 * - list of viewList
	 * @throws Exception - Throws an exception if an error occurs.
	 */
	private static ArrayList<Object[]> getAllViews(int searchBy, String searchKey, Object databaseId, int startIndex, int noOfResults, String orderBy , Long criteriaZuid, String filterBy, HttpServletRequest request, String[] stdTypes)
			throws Exception {

		Long dbId = (Long)databaseId;
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ArrayList currentUsers = ZDBSecurityAPI.getCurrentUsersAsAvailableZUIDEmailIdList(dbId,req);
		ArrayList emailIdsList = new ArrayList();
		ArrayList zuIdsList = new ArrayList();
		// The Public Visitor entry and its id go ahead of the database's current users, so both
		// lists always have at least one element.
		emailIdsList.add("Public Visitor"); //No I18N
		zuIdsList.add(-20L); //No I18N

		long zuId = req.getZUID();
		String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
		// A single placeholder keeps EMAILIDS non-empty when the user has no email ids.
		if(emailIds == null || emailIds.length <= 0){
			emailIds = new String[]{"DUMMY_EMAILID"};
		}

		ZDBZIDUtil.fillEmailIdsZUIDSFromZUIDEmailIdList(currentUsers,emailIdsList,zuIdsList);

		String zaId = null;
		ZDBDomainMap dm = req.getDomainMap();
		// zaId stays null unless the request comes through a custom domain.
		if(dm.isCustomDomain()){
			zaId = dm.getZAID();
		}

		Long owner_Zuid = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
		String zper_zaIdCri =  ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
		String zgrp_zaIdCri = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID",zaId,true);
		List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();

		// Alias "dbobj" here and in zuidCriteria below must be the same alias.
		String displayNameCriteria = getDisplayNameCriteria("dbobj",searchKey);
		List zrAdminUsersList =  ZDBSecurityProvider.zrSupportAdminMembersZUID();
		boolean isDBSharedToSupport = ZDBPermissionsHandler.isDBSharedToZRAdmin(dbId,req);
		String zuidCriteria = "(1 = 1)";
		if(criteriaZuid != null){
			zuidCriteria = "( dbobj.OWNER_ZUID = "+Long.toString(criteriaZuid)+ " OR dbobj.MODIFIEDBY_ZUID = "+Long.toString(criteriaZuid)+")";
		}
		// orderBy is placed into the query as is, so only plain column lists are accepted
		if(orderBy == null || !orderBy.matches("[A-Za-z0-9_., ]+")){
			orderBy = "CREATEDTIME";
		}
		if(orderBy.equalsIgnoreCase("CREATEDTIME")|| orderBy.equalsIgnoreCase("LASTMODIFIEDTIME")){
			orderBy = orderBy+" DESC ";
		}
		String types = null;
		// 6 is SEARCH_SHARED_VIEWS_BY_TYPE, which narrows the search to one type code. Otherwise
		// the codes come from the std types: "TABLE" expands to every ZDBTABLE_TYPE_MAP key looked
		// up in ZDBALL_TYPE_MAP and joined with commas.
		if(searchBy == 6){
			types = Integer.toString(getTableTypeAsInt(filterBy));
		}
		else {
			types = getZDBViewTypesAsIntStr(stdTypes);
		}
	    String sql= SQLQueryAPI.getSQLString("ZDBSearchAPISharedViewList",new Object[][]{
	    		{"DBID", dbId},
				{"CURRENT_USER_EMAILIDS", emailIdsList},
				{"CURRENT_USER_ZUIDS", zuIdsList},
				{"EMAILIDS",emailIds},
				{"ZUID",zuId},
				{"ZPER_ZAID_CRI",zper_zaIdCri},
				{"GRP_ZAID_CRI",zgrp_zaIdCri},
				{"ZRSUPPORT_ADMIN_ZUIDS",zrAdminUsersList},
				{"ISDBSHAREDTOSUPPORT", isDBSharedToSupport},
				{"CREATEDBYSERVICES",integServiceSkippingSharePermission},
				{"OWNER_ZUID",owner_Zuid},
				{"DISPLAYNAME_CRITERIA",displayNameCriteria},
				{"ZUID_CRITERIA",zuidCriteria},
				{"TYPES",types},
				{"ORDER_BY", orderBy},
				{"LIMIT",noOfResults},
				{"OFFSET",startIndex},
	    },false);
	    // Unlike getViewList, which passes null, this query runs through an RptSQLAdapter for the
	    // database.
	    ArrayList<Object[]> viewList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(databaseId));
	    for(int i=0; i<viewList.size(); i++){
			viewList.get(i)[2] = getTableType((Integer) viewList.get(i)[2]);
		}
	    return viewList;
	}

	/**
	 * Returns the string representation of int type, Returns "INVALID TYPE" if it does not belong to the types mentioned.
	 *
	 * @param index int
	 *                 - Type of the table as int
	 * @return String
	 * - String representation of type
	 */
	public static String getTableType(int index) {
		// getTableType and getTableTypeAsInt are inverses for 0 to 8 and must change together. Any
		// other code gives "INVALID TYPE".
		if (index == 0) {
			return "Table"; //No I18N
		} else if (index == 1) {
			return "Report"; //No I18N
		} else if (index == 2) {
			return "AnalysisView"; //No I18N
		} else if (index == 3) {
			return "Pivot"; //No I18N
		} else if (index == 4) {
			return "SummaryView"; //No I18N
		} else if (index == 5) {
			return "TableView"; //No I18N
		} else if (index == 6) {
			return "QueryTable"; //No I18N
		} else if (index == 7) {
			return "Dashboard";//No I18N
		} else if (index == 8) {
			return "WIDGET";//No I18N
		} else {
			return "INVALID TYPE"; //No I18N
		}
	}

	/**
	 * Returns the int representation of string. Returns 10 if it is not one of the types
	 *
	 * @param type String
	 *                  - string representation of table type
	 * @return int
	 * - int representation of the type
	 */
	public static int getTableTypeAsInt(String type) {
		// Matching is case-insensitive, so "pivot" gives 3. A null type throws
		// NullPointerException.
		if (type.equalsIgnoreCase("Table")) {
			return 0;
		} else if (type.equalsIgnoreCase("Report")) {
			return 1;
		} else if (type.equalsIgnoreCase("AnalysisView")) {
			return 2;
		} else if (type.equalsIgnoreCase("Pivot")) {
			return 3;
		} else if (type.equalsIgnoreCase("SummaryView")) {
			return 4;
		} else if (type.equalsIgnoreCase("TableView")) {
			return 5;
		} else if (type.equalsIgnoreCase("QueryTable")) {
			return 6;
		} else if (type.equalsIgnoreCase("Dashboard")) {
			return 7;
		} else if (type.equalsIgnoreCase("WIDGET")) {
			return 8;
		} else {
			return 10;
		}
	}

	/**
	 * Return comma separated string of table types represented as int.
	 *
	 * @param tableTypes String[]
	 *                        - String of table types
	 * @return String
	 * - String of table types
	 */
	public static String getZDBViewTypesAsIntStr(String[] tableTypes) {
		String[] zdbTypes = getZDBTableTypes(tableTypes);
		Object[] typeIds = new Object[zdbTypes.length];
		for (int i = 0; i < typeIds.length; i++) {
			typeIds[i] = ZDBMetaDataConstants.ZDBALL_TYPE_MAP.get(zdbTypes[i]);
		}
		return ZDBParseUtil.join(typeIds, ',');
	}
	/**
	 * This method returns the displayname criteria for searching
	 * @param objName
	 *              String - Alias name of the table
	 * @param keyword
	 *              String - keyword for fetching list of viewlist
	 * @return String - append the keyword to table Alias name for search
	 */
	public static String getDisplayNameCriteria(String objName, String keyword){
		String displayNameCriteria = "";
		// Whitespace is collapsed first so the split yields one term per word: "  sales   north "
		// becomes "sales north", giving two terms.
		keyword = keyword.replaceAll("\\s+", " ").trim();
		// escape the keyword so it stays inside the quoted LIKE pattern
		keyword = keyword.replace("\\", "\\\\").replace("'", "''");
		// A blank keyword splits into one empty term, and "LIKE '%%'" matches every name.
		// Otherwise every word must appear in DISPLAYNAME, in any order.
		String[] keywordArr = keyword.split(" ");
		for(int i = 0; i < keywordArr.length; i++){
			displayNameCriteria += (i == 0)? (objName+".DISPLAYNAME LIKE '%"+keywordArr[i]+"%'") : (" AND "+objName+".DISPLAYNAME LIKE '%"+keywordArr[i]+"%'");
		}
		return displayNameCriteria;
	}

	/**
	 * Returns the table types belonging to given std types.
	 *
	 * @param stdTypes String[]
	 *                      - Standard types :- Table, View, Report
	 * @return String[]
	 * - Returns array of table types
	 */
	private static String[] getZDBTableTypes(String[] stdTypes) {
		ArrayList<String> zdbTypes = new ArrayList<>();
		// Codes follow the order of stdTypes. The names are case-sensitive, and unrecognised ones
		// are skipped.
		for (String tableType : stdTypes) {
			if ("TABLE".equals(tableType)) {
				zdbTypes.addAll(ZDBMetaDataConstants.ZDBTABLE_TYPE_MAP.keySet());
			} else if ("VIEW".equals(tableType)) {
				zdbTypes.addAll(ZDBMetaDataConstants.ZDBVIEW_TYPE_MAP.keySet());
			} else if ("REPORT".equals(tableType)) {
				zdbTypes.addAll(ZDBMetaDataConstants.ZDBREPORT_TYPE_MAP.keySet());
			}
		}
		return zdbTypes.toArray(new String[0]);
	}
}
