/*
 * Manages the folders that group a database's objects, and each user's navigation, layout and sort
 * preferences for that database. Every read and write goes through named statements in
 * SQLQueryAPI. Before writing, the folder operations run their checks: checkParentFolder (which
 * relies on isParentFolder), name uniqueness through checkFolderNameExists, and protection of the
 * default and shared folders through checkDefaultFolder. Folders under the top level (parent id
 * -1) keep an ordering index that starts at 2. Preferences are keyed by database id and the
 * current user's ZUID. Navigation and layout writes are skipped in read-only mode.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

public class ZDBNavigation implements SQLQueryColConstants,ZDBMetaDataErrorCodes{

	/**
	 * Allowed values for the NAVIGTYPE parameter, enforced by saveNavigPref.
	 */
	public static final String[] NAVIG_UI_OPTIONS    = {"All", "Related", "Folder"};
	/**
	 * checkDefaultFolder refuses to delete a folder with this id, as it does the database's
	 * default folder.
	 */
	public static final Long     SHARED_USERS_FOLDER_ID   = -2L;
	public static final String   DEFAULT_FOLDER_NAME      = "zpt.data.explorer.tblRpt";
	public static final String   DEFAULT_FOLDER_DESC      = "" ;
	/**
	 * An i18n key, not a literal name. Its localized value for the request's locale is rejected as
	 * a folder name by checkFolderNameExists.
	 */
	public static final String   SHARED_USERS_FOLDER_NAME = "zrpt.explorer.js.myRpt" ;
	public static final Integer  DEFAULT_FOLDER_INDEX     = 1;
	public static final Integer  DEFAULT_SHARED_FOLDER_INDEX     = 0;
	public static final String   ASC_SORT_ORDER = "ASC";
	public static final String   DESC_SORT_ORDER = "DESC";
	public static final String   DISPLAYNAME_COL = "DISPLAYNAME";
	/**
	 * The permitted layout values. updateLayoutUserPref enforces the same range, 0 to 1, and falls
	 * back to DEFAULT_LAYOUT.
	 */
	public static final Integer[] LAYOUT_OPTIONS = {0,1};
	public static final Integer DEFAULT_LAYOUT = 1;
	/**
	 * Parent id meaning top level. saveFolder skips the parent check for it, and moveFolderAbove
	 * only reorders folders under it.
	 */
	public static final Long     	    PRIMARY_PARENT_FOLDER_ID = -1L;

	/**
	 * The name is capped at 50 characters and the description at 250. A missing description
	 * becomes an empty string, so the stored value is never null.
	 */
	public static JSONObject saveFolder(Long dbId,ZDBRequest request) throws Exception{
		String folderName = request.getRequiredParam("FOLDERNAME",50);
		String desc = request.getOptionalParameter("FOLDERDESC",250);
		if(desc == null){ desc = ""; }
		return saveFolder(dbId,request,folderName,desc);
	}



	/**
	 * The parent is checked only when one other than the top level is given. A new id is drawn
	 * from the folder sequence, the name is checked for duplicates in the database, and the folder
	 * is then inserted at the next index under its parent.
	 */
	public static JSONObject saveFolder(Long dbId,ZDBRequest request,String folderName,String desc) throws Exception{
		JSONObject folderInfo = new JSONObject();
		Long parFolderId = request.getLongParam("PARENTFOLDERID", PRIMARY_PARENT_FOLDER_ID);
		if(!PRIMARY_PARENT_FOLDER_ID.equals(parFolderId)){
			checkParentFolder(dbId,parFolderId,true);
		}
		Long zuId = request.getZUID();
		Long folderId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBFolder.FOLDERID");
		checkFolderNameExists(folderName,dbId,folderId,request);
		Integer folOrder = folderIndex(dbId, parFolderId) ;
		Long curTime = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ZDBFolderSave",new Object[][] {
				{"FOLDERID",folderId},
				{"FOLDERNAME",folderName},
				{"FOLDERDESC",desc},
				{"FOLDERINDEX",folOrder},
				{"DBID",dbId},
				{"PARENTFOLDERID",parFolderId},
				{"CREATEDBY",zuId},
				{"MODIFIEDBY",zuId},
				{"LASTMODIFIEDTIME",curTime}
		},null);
		folderInfo.put("FOLDERNAME",folderName);
		folderInfo.put("FOLDERDESC",desc);
		folderInfo.put("FOLDERID", folderId)	;
		folderInfo.put("FOLDERINDEX", folOrder)	;
		// Parent id, user ids and time are returned as strings, while FOLDERID and FOLDERINDEX
		// stay numeric.
		folderInfo.put("PARENTFOLDERID", parFolderId.toString());
		folderInfo.put("CREATEDBY", zuId.toString());
		folderInfo.put("MODIFIEDBY", zuId.toString());
		folderInfo.put("ACT_MODTIME", curTime.toString());
		return folderInfo;
	}


	/**
	 * Resolves the folder by name within the view's database, read from viewDet[6].
	 * FOLDER_NOT_PRESENT is thrown when no folder has that name.
	 */
	public static void moveToNamedFolder(ViewConfig vc,String folderName,ZDBRequest request) throws Exception{
		Long dbId = (Long) vc.viewDet[6];
		String sql = SQLQueryAPI.getSQLString("ZDBGetFolderInDB", new Object[][] {{"DBID",dbId},{"FOLDERNAME",folderName}});
		Long folderId = (Long) SQLQueryAPI.getFirstValue(sql,null);
		if(folderId == null){
			throw new ZDBException(FOLDER_NOT_PRESENT,new Object [] {folderName},null);
		}
		moveTo(vc,folderId,request);
	}

	public static void moveTo(ViewConfig vc,Long folderId,ZDBRequest request) throws Exception{
		Long objId = vc.viewId;
		moveTo(objId,folderId,request);
	}

	/**
	 * The object is always removed from its current folder first, so it never sits in two folders.
	 * A folderId of -1 stops after that removal, leaving the object in no folder. folderId must be
	 * non-null because it is unboxed.
	 */
	public static void moveTo(Long objId,Long folderId,ZDBRequest req) throws Exception{
		SQLQueryAPI.executeUpdate("ZDBRemoveViewFromFolder",new Object[][] {{"OBJIDS",objId}},null);
		if(folderId.longValue() != -1L){
			SQLQueryAPI.executeUpdate("ZDBMoveViewToFolder",new Object[][] {{"FOLDERID",folderId},{"OBJID",objId}},null);
		}
	}


	/**
	 * The localized shared-folder name is reserved for every database. Otherwise a non-null first
	 * column from the name query, which also receives the folder's own id, counts as a duplicate
	 * and throws FOLDER_NAME_DUPLICATED.
	 */
	public static void checkFolderNameExists(String folderName,Long dbId, Long folderId,ZDBRequest req) throws Exception {
		String sharedFolder = I18NAPI.getValForRequest(req, SHARED_USERS_FOLDER_NAME);
		if(folderName.equals(sharedFolder)){
			throw new ZDBException(FOLDER_NAME_DUPLICATED,null,null);
		}
		String sqlString = SQLQueryAPI.getSQLString("ZDBFolderNameExistsForRename", new Object[][] {{"FOLDERNAME",folderName},{"DBID",dbId},{"FOLDERID",folderId}});
		Object [] result = SQLQueryAPI.getFirstResultAsArray(sqlString, null);
		if (result != null && result[0] != null)	{
			throw new ZDBException(FOLDER_NAME_DUPLICATED,null,null);
		}
	}

	/**
	 * Refuses the default and shared folders, moves every object into the database's default
	 * folder, then sets FOLDERSTATUS to 0 rather than deleting the row. It returns a forward to
	 * the folder listing only when REFRESHUI is exactly "true"; otherwise it returns null.
	 */
	public static ActionForward deleteFolder(Long folderId,ZDBRequest req)throws Exception{
		long dbId = req.getRequiredLongParam("DBID");
		checkDefaultFolder(folderId,dbId);
		Object[] ob = ListDBObjectsController.getDefaultFolderInfo(dbId);
		// Parsing through toString accepts the default folder id whether the query returns it as a
		// number or as text.
		long defaultFolderId = Long.parseLong(ob[0].toString());
		moveObjsFromOneFolderToOtherFolder(folderId,defaultFolderId);
		Long zuId = req.getZUID();
		Long curTime = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ChangeFolderStatus", new Object[][]{{"FOLDERSTATUS",Integer.valueOf(0)},
			{"MODIFIEDBY",zuId},
			{"FOLDERID",folderId},
			{"LASTMODIFIEDTIME",curTime}},null);
		if("true".equals(req.getParameter("REFRESHUI"))){
			return new ActionForward(req.getReportsContextName()+"/ZDBListObjectsForDB.cc?DBID="+dbId+"&RELATED=Folder&NAVIGTYPE=Folder");

		}
		return null;
	}

	/**
	 * Reassigns every object in oldFolder to newFolder in one update. Objects in the old folder
	 * are not checked beforehand.
	 */
	public static void moveObjsFromOneFolderToOtherFolder(long oldFolder,long newFolder) throws Exception{
		SQLQueryAPI.executeUpdate("ZDBChangeFolder", new Object[][]{
			{"OLD_FOLDERID",oldFolder},
			{"NEW_FOLDERID",newFolder}
		},null);
	}
	
	public static void makeFolderDefault(Long folderId,ZDBRequest req) throws Exception{
		long dbId = req.getRequiredLongParam("DBID");

		makeFolderDefault(dbId,folderId,req);
	}

	/**
	 * The folder must pass checkParentFolder with true. On an on-premise build with no current
	 * default folder, the plain ZDBMakeFolderDefault update is used. Otherwise ZAFolderDefault
	 * receives the previous default's id as PREDEFFOLID alongside the new one.
	 */
	public static void makeFolderDefault(Long dbId,Long folderId,ZDBRequest req) throws Exception{

		checkParentFolder(dbId,folderId,true);

		Long zuId = req.getZUID();
		Long curTime = System.currentTimeMillis();
		Object[] ob = ListDBObjectsController.getDefaultFolderInfo(dbId);
		if(ZDBUtil.IS_ONPREMISE_BUILD && ob==null) {

			SQLQueryAPI.executeUpdate("ZDBMakeFolderDefault", new Object[][]{{"FOLDERID",folderId},
				{"DBID",dbId},
				{"MODIFIEDBY",zuId},
				{"LASTMODIFIEDTIME",curTime}},null);

		} else {

		Long preDefFolderId = (Long)ob[0];
		SQLQueryAPI.executeUpdate("ZAFolderDefault", new Object[][]{{"FOLDERID",folderId},
			{"DBID",dbId},
			{"MODIFIEDBY",zuId},
			{"LASTMODIFIEDTIME",curTime},
			{"PREDEFFOLID", preDefFolderId}},null);

		}
	}

	/**
	 * Reads the same name and description limits as saveFolder and runs the same duplicate check
	 * before updating, with the folder's own id passed to the query.
	 */
	public static void renameFolder(ZDBRequest request) throws Exception{
		Long folderId = request.getRequiredLongParam("FOLDERID");
		String folderName = request.getRequiredParam("FOLDERNAME",50);
		String folderDesc = request.getOptionalParameter("FOLDERDESC",250);
		if(folderDesc == null){ folderDesc = ""; }
		Long dbId = request.getRequiredLongParam("DBID");
		Long zuId = request.getZUID();
		Long curTime = System.currentTimeMillis();

		checkFolderNameExists(folderName,dbId,folderId,request);
		SQLQueryAPI.executeUpdate("ZDBRenameFolder",new Object[][] {{"FOLDERNAME",folderName},
			{"FOLDERDESC",folderDesc},
			{"FOLDERID",folderId},
			{"DBID",dbId},
			{"MODIFIEDBY",zuId},
			{"LASTMODIFIEDTIME",curTime}},null);
	}

	/**
	 * NAVIGTYPE is validated before the read-only check, so a bad value fails even in read-only
	 * mode. The early return also skips setDBConfigModified, so the cache is marked modified only
	 * after a write.
	 */
	public static void saveNavigPref(Long dbId,ZDBRequest req) throws Exception{
		String navigType = req.getRequiredParam("NAVIGTYPE",NAVIG_UI_OPTIONS);
		Long zuId = ZDBSecurityAPI.getZUID();
		if(ZDBGeneralUtil.READONLYMODE) {
			return;
		} else {
			SQLQueryAPI.executeUpdate("ZDBUpdateNavigUserPref", new Object[][]{
				{"DBID",dbId},
				{"NAVIGTYPE",navigType},
				{"ZUID",zuId}
			},null,true);
		}
		ZDBCacheAPI.setDBConfigModified(dbId,req);
	}
	/**
	 * Falls back to DEFAULT_LAYOUT (1) when the user has no stored row or the stored value is
	 * null. The stored value is cast to Integer.
	 */
	public static int getLayoutUserPref(Long dbId) throws Exception{
		Long zuId = ZDBSecurityAPI.getZUID();
		String sql = SQLQueryAPI.getSQLString("ZDBGetLayoutUserPref", new Object[][]{
			{"DBID",dbId},
			{"USER_ZUID",zuId}
		});
		Object[] layoutPref = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(dbId));
		int layout = (layoutPref != null && layoutPref[0] != null)?(Integer)layoutPref[0]:DEFAULT_LAYOUT;
		return layout;
	}

	public static void updateLayoutUserPref(Long dbId,ZDBRequest req) throws Exception{
		int layout = req.getValidIntParam("LAYOUT", DEFAULT_LAYOUT, 0, 1);
		Long zuId = ZDBSecurityAPI.getZUID();
		if(ZDBGeneralUtil.READONLYMODE) {
			return;
		} else {
			SQLQueryAPI.executeUpdate("ZDBUpdateLayoutUserPref", new Object[][]{
				{"DBID",dbId},
				{"LAYOUT",layout},
				{"USER_ZUID",zuId}
			},null,true);
		}
		ZDBCacheAPI.setDBConfigModified(dbId,req);
	}

	/**
	 * Maps in both directions over three pairs. With isUpdateSort true, a UI key becomes a column,
	 * for example "viewName" to DISPLAYNAME. With it false, a column is looked up by value and its
	 * key returned, for example LASTMODIFIED to "modifiedTime". An unknown input returns null
	 * either way.
	 */
	public static String getMappedSortedColName(String sortedKey, boolean isUpdateSort) throws Exception{
		HashMap<String,String>  sortedColumnName = new HashMap<String,String>();
		sortedColumnName.put("viewName", "DISPLAYNAME");
		sortedColumnName.put("desc", "DESCRIPTION");
		sortedColumnName.put("modifiedTime", "LASTMODIFIED");
		
		String StoredVal = null;
		
		if(!isUpdateSort){
            for(Map.Entry<String,String> entry : sortedColumnName.entrySet()) {
            	if(sortedKey.equals(entry.getValue())){
            		StoredVal = entry.getKey();
            		return StoredVal; 
            	}
            }
		}else{
			StoredVal = sortedColumnName.get(sortedKey);
			return StoredVal;
		}
		return StoredVal;
	}
	
	public static void updateNavSortDetails(Long dbId,ZDBRequest req) throws Exception{
		Long zuId = ZDBSecurityAPI.getZUID();
		// The UI key is translated to a column here, so only viewName, desc and modifiedTime are
		// accepted.
		String sortedCol = getMappedSortedColName(req.getRequiredParam("SORTBYCOLUMN"),true);
		int sortedOrder = req.getRequiredIntParam("SORTORDER");
			
		// An unknown column is reported first. Only when the column is valid does an order outside
		// 0 and 1 report SORTORDER.
		if((sortedCol == null || ( sortedOrder!= 0 && sortedOrder!= 1))){
			ZDBCommonExceptionAPI.throwParamNotFound(sortedCol == null ? "SORTBYCOLUMN" : "SORTORDER", req);
		}
		SQLQueryAPI.executeUpdate("ZDBUpdateSortedCoulmnDetails",
								   new Object[][]{
									{"DBID",dbId},
									{"USER_ZUID",zuId},
									{"SORTED_COLUMN_NAME",sortedCol},
								    {"SORTED_ORDER",sortedOrder}},null,true);
	}
	
	/**
	 * Returns a two-element array holding the stored column name and "ASC" or "DESC". With no
	 * stored row it returns DISPLAYNAME and ASC. A stored order other than 0 or 1 leaves the
	 * second element null.
	 */
	public static Object[] getNavSortDetails(Long dbId)throws Exception{
		Long zuId = ZDBSecurityAPI.getZUID();
		String sql = SQLQueryAPI.getSQLString("ZDBGetSortedCoulmnDetails",new Object[][]{
				{"DBID",dbId},
				{"USER_ZUID",zuId} });
		Object[] sortDetails = SQLQueryAPI.getFirstResultAsArray(sql,null);
		Object[] sortDetResp = new Object[2];
		if(sortDetails != null && sortDetails[0] != null){
			Integer sortOrder = (Integer)sortDetails[1]; 
			sortDetResp[0] = sortDetails[0];
			if(sortOrder == 0){
				sortDetResp[1] = ASC_SORT_ORDER;
			}else if(sortOrder == 1){
				sortDetResp[1] = DESC_SORT_ORDER;
			}
		}else{
			sortDetResp[0] = DISPLAYNAME_COL;
			sortDetResp[1] = ASC_SORT_ORDER;
		}
		return sortDetResp;
	}


	/**
	 * Throws DEFAULT_FOLDERS_CANNOT_BE_DELETED for the database's default folder, as reported by
	 * getDefaultFolderInfo, or for the shared folder id -2.
	 */
	public static void checkDefaultFolder(Long folderId,long dbId) throws Exception{
		Object[] ob = ListDBObjectsController.getDefaultFolderInfo(dbId);
		long defaultFolderId = Long.parseLong(ob[0].toString());
		if(folderId.longValue() == defaultFolderId || folderId.longValue() == SHARED_USERS_FOLDER_ID.longValue()) {
			throw new ZDBException(DEFAULT_FOLDERS_CANNOT_BE_DELETED,null,null);
		}
	}


	/**
	 * Access is granted when element 8 of the database details is true (read as the public flag),
	 * when the user owns the database, or when it is shared to the user's ZUID or one of their
	 * email ids. Otherwise it throws PERMISSION_DENIED_FOR_DOMAINUSER.
	 */
	public static void checkForDBPerm(Long dbId, ZDBRequest req) throws Exception{
		Object[] dbDet = ZDBMetaDataAPI.getDBDetails(dbId,req);
		Boolean isPublic = (Boolean)dbDet[8];
		String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
		if(!isPublic && !ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds, req)){
			throw new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER,new Object[] {ZDBSecurityAPI.getFullName()},null);
		}
	}

	/**
	 * Folder permission is granted to the database owner alone.
	 */
	public static boolean folderPermission(Long dbId,ZDBRequest req) throws Exception{
		Boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId,req);
		Boolean folderPerm = false;
		if(isDBOwner){
			folderPerm = true;
		}
		return folderPerm;
	}


	/**
	 * Returns the query's first value plus one. If the query returns 5, the result is 6. With no
	 * result it returns 2, the lowest index these methods assign.
	 */
	public static int folderIndex(Long dbId, Long parFolderId) throws Exception{

		String sql = SQLQueryAPI.getSQLString("ZDBGetFolderIndices", new Object[][] {
				{"DBID",dbId},
				{"PARFOLDERID",parFolderId}
		});

		int index = 2;

		Object result = SQLQueryAPI.getFirstValue(sql, null);
		if(result != null) index  = (Integer) result + 1;

		return index;

	}

	/**
	 * The new parent must pass checkParentFolder with true and the moved folder with false. The
	 * moved folder is then placed last under the new parent, at the index folderIndex gives.
	 */
	public static void changeParentFolder(Long dbId, ZDBRequest req) throws Exception{
		Long subFolId = req.getRequiredLongParam("MOVESUBFOLDER");

		Long newParentId = req.getRequiredLongParam("NEWPARFOLDER");
		
		checkParentFolder(dbId,newParentId,true);
		checkParentFolder(dbId,subFolId,false);

		Integer index = folderIndex(dbId, newParentId) ;

		Long zuId = req.getZUID();
		Long curTime = System.currentTimeMillis();

		SQLQueryAPI.executeUpdate("ZASetFolderIndex", new Object[][] {
			{"FOLDERINDEX",index},
			{"MODIFIEDBY",zuId},
			{"LASTMODIFIEDTIME",curTime},
			{"PARENTFOLDERID", newParentId},
			{"FOLDERID",subFolId},
			{"DBID",dbId}
		} , null);
	}

	/**
	 * Loads the ids of the top-level folders in order, takes the moved folder out, reinserts it
	 * just before the target, and renumbers every folder from 2 in one batch. For [A, B, C],
	 * moving C above A gives [C, A, B] with indices 2, 3 and 4.
	 */
	public static void moveFolderAbove(ZDBRequest request) throws Exception {
		Long dbId = request.getRequiredLongParam("DBID");
		Long moveAbove = request.getRequiredLongParam("MOVEABOVE");
		Long moveFolder = request.getRequiredLongParam("MOVEFOLDER");
		
		checkParentFolder(dbId,moveAbove,true);
		checkParentFolder(dbId,moveFolder,true);
		
		Long parFolderId = PRIMARY_PARENT_FOLDER_ID;
		
		String sql = SQLQueryAPI.getSQLString("ZDBGetOrderedFolders", new Object[][] {
				{"DBID",dbId},
				{"PARFOLDERID",parFolderId}
		});

		ArrayList arr = SQLQueryAPI.getAsList(sql,1,null);

		// indexOf relies on the list holding Long values equal to the request ids. A folder not
		// found in the list yields -1 and leads to the RuntimeException below.
		int curIndex = arr.indexOf(moveFolder);
		int newIndex = arr.indexOf(moveAbove);
		
		if(curIndex >= 0 && newIndex >= 0) {
			arr.remove(curIndex);
			// The target's position is looked up again because removal shifts later elements. For
			// [A, B, C], moving A above C finds C at 2 before removal and at 1 after, giving [B,
			// A, C].
			newIndex = arr.indexOf(moveAbove);
			arr.add(newIndex, moveFolder);

			Long zuId = request.getZUID();
			Object[][] newFolderOrd = new Object[arr.size()][5];
			Long curTime = System.currentTimeMillis();
			
			for(int i=0,j = arr.size(); i < j; i++) {
				newFolderOrd[i][0] = arr.get(i);
				newFolderOrd[i][1] = dbId;
				newFolderOrd[i][2] = i+2;
				newFolderOrd[i][3] = zuId;
				newFolderOrd[i][4] = curTime;
			}
			SQLQueryAPI.executeUpdate("ZDBInsertUpdateFolderIndex", new Object[][]{
				{"FOLDERINFO", newFolderOrd},
				{"FOLDERID",moveFolder}
			}, null, true);
		} else {
			throw new RuntimeException (curIndex + " " + newIndex + " " + moveAbove + " " + moveFolder + " " + dbId);
		}
	}
	
	
	/**
	 * Throws NO_SUCH_FOLDER_IN_DB when the folder/database pair yields no row.
	 */
	public static void checkValidFolderInDB(Long folderId, Long dbId) throws Exception{

			String sqlString = SQLQueryAPI.getSQLString("CheckValidFolderInDB", new Object[][] {{"DBID",dbId},{"FOLDERID",folderId}});
			Object result = SQLQueryAPI.getFirstValue(sqlString, new RptSQLAdapter(dbId));
			if (result == null) {
				throw new ZDBException(NO_SUCH_FOLDER_IN_DB);
			}



	}
	
	/**
	 * Returns the ids from GetSubFolders for the given parent exactly as the query lists them.
	 */
	public static ArrayList<Long> getAllSubFoldersOfParent(Long dbId,Long folderId,ZDBRequest req) throws Exception{

		String sql = SQLQueryAPI.getSQLString("GetSubFolders", new Object[][] {{"DBID",dbId},{"PARENTID",folderId}});
	
		ArrayList<Long> foldersList = SQLQueryAPI.getAsList(sql,1,null);

		return foldersList;
	}

	/**
	 * Validates the folder first, so an unknown folder throws NO_SUCH_FOLDER_IN_DB instead of
	 * returning. It returns true exactly when ZAGetParFolderId yields a non-null value.
	 */
	public static boolean isParentFolder(Long dbId,Long folderId) throws Exception{
		checkValidFolderInDB(folderId,dbId);
		String sqlString = SQLQueryAPI.getSQLString("ZAGetParFolderId", new Object[][] {{"DBID",dbId},{"FOLDERID",folderId}});
		Long parfolderId = (Long)SQLQueryAPI.getFirstValue(sqlString, new RptSQLAdapter(dbId));
		if(parfolderId == null) return false;
		return true;
	}

	//When checkParent is true, throws an exception unless the folder is a parent folder; when false, throws if it is one.
	public static void checkParentFolder(Long dbId,Long folderId,Boolean checkParent) throws Exception{
		// isParentFolder can itself throw NO_SUCH_FOLDER_IN_DB before this check runs, whichever
		// mode is chosen.
		boolean isParFolder = isParentFolder(dbId,folderId);
		if((checkParent && !isParFolder) || (!checkParent && isParFolder)){
			throw new ZDBException(CANNOT_PERFORM_ON_SUBFOLDERS,null,null);
		}
	}

}
