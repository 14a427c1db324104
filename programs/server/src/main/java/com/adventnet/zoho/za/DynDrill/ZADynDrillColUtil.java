/*
 * Works out which columns a user may drill into on a view under dynamic drill sharing, and returns
 * null when no column limit applies. getDynDrillColsToBeShown skips owners and exempt requests.
 * For everyone else it gathers the user's drill permission objects: their own, the -20 bucket, and
 * the -30 bucket when private permissions exist. Perms granted by non-owner sharers are resolved
 * into the sharer's own perms, and the perm ids are then mapped to column sets. Perms with
 * explicit columns are unioned, while perms without them fall back to a display mode that can
 * yield hidden selected columns, nothing, or no limit; both paths write the request attribute
 * "dyndrill_index", which the entry point reads back afterwards.
 */
package com.adventnet.zoho.za.DynDrill;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZADynamicDrillColumns;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.drilldown.DrillDownConstants;
import com.adventnet.zoho.za.sheet.SheetConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZADynDrillColUtil implements DrillDownConstants, ZDBPermissionConstants, ZDBSecurityConstants, SQLQueryColConstants, SheetConstants, ZDBMetaDataConstants
{
	static final Logger LOGGER = Logger.getLogger(ZADynDrillColUtil.class.getName());
	
	/**
	 * Returns a two-element array: slot 0 holds the allowed column ids, or null for no
	 * restriction, and slot 1 holds the display mode, which is 3 unless the lookup stored another
	 * value in "dyndrill_index".
	 */
	public static Object[] getDynDrillColsToBeShown(ZDBRequest req) throws Exception{ // return cols where dyn drill perms are set & the dyn drill perm is showViewColsForDynamicDrill
	    Object[] result = new Object[2];
	    long start = System.currentTimeMillis();
		Set<Long> sharedcols = null; 	// null means we have access to all cols - true when the view is opened by the report owner or db owner
		int dyndrill_index = 3;
		Long objId = req.getOptionalLongParam( "OBJID" );
		// A request carrying "FS", or one for a new view, returns {null, 3} before any owner or
		// permission lookup.
		if( req.getParameter( "FS" ) != null || ViewConfig.isNewView( objId ) ){
			result[0] = null;
	        result[1] = dyndrill_index;
	        return result; // fetch structure requests and new views are not restricted by dynamic drill columns
		}
		LOGGER.log(Level.INFO, " Total DynDrill Sharing= "+(System.currentTimeMillis()-start));
		sharedcols = reportOrDBOwner( objId, req ) ? null : getDynDrillDetForSharedUser( req, objId );
		// This read must come after getDynDrillDetForSharedUser, because that path is what sets
		// the attribute. For owners nothing sets it here, so the default 3 stays unless something
		// set it earlier in the request.
		dyndrill_index = req.getAttribute( "dyndrill_index" )==null  ? dyndrill_index :  ( Integer)req.getAttribute( "dyndrill_index" );
		result[0] = sharedcols;
        result[1] = dyndrill_index;
		return result;
	}
	
	private static Set<Long> getDynDrillDetForSharedUser(ZDBRequest req, Long objId) throws Exception{
		Set<Long> cols = getDrillCols( objId, req );		
		return cols;
	}
	
	/**
	 * True when the current user owns the database holding the view (its id comes from viewDet[6])
	 * or owns the view itself; both checks always run.
	 */
	public static boolean reportOrDBOwner(Long objId, ZDBRequest req) throws Exception{
	    long start = System.currentTimeMillis();
		ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
		Long dbId = (Long)vc.viewDet[6];
		Boolean isDBOwner = ZDBSecurityAPI.isDBOwner( dbId, req );
		boolean reportOwner = ZDBSecurityAPI.isObjectOwner( objId, req );
		LOGGER.log(Level.INFO, " DynDrill Sharing= "+(System.currentTimeMillis()-start));
		return  ( isDBOwner || reportOwner );
	}
	/**
	 * Keeps the perm objects' order and duplicates, and boxes each id as a Long so that later map
	 * lookups and List.remove(Object) match the Long keys.
	 */
	public static List getPermIdsForView( Long objId, ZDBRequest req ) throws Exception{
		List permIds = new ArrayList();
		List<ZADynamicDrillColumns> drillPerms = getDrillPermObjListForView( objId, req );
		for(ZADynamicDrillColumns drillPerm : drillPerms ){
			permIds.add( Long.valueOf( drillPerm.getPermId() ) );
		}
		return permIds;
	}
	
	/**
	 * Owners see only the perms filed under their own zuid; everyone else gets the merged list
	 * from getCmpltDrillPermObjLstForViewForUser.
	 */
	private static List<ZADynamicDrillColumns> getDrillPermObjListForView( Long objId, ZDBRequest req ) throws Exception{
		long currentUser = ZDBSecurityAPI.getCurrentUserZUID( objId, req );
		if(reportOrDBOwner( objId, req ) ){
			return getDrillPermObjListForViewForUser( objId , currentUser , req, true );
		}
		return getCmpltDrillPermObjLstForViewForUser( objId , currentUser , req );
	}
	
	/**
	 * Concatenates the perms under the user's zuid, the -20 bucket and, when the private
	 * permission level is above zero, the -30 bucket. The zuid != -20 check stops the -20 perms
	 * being added twice when the caller is that bucket.
	 */
	private static List<ZADynamicDrillColumns> getCmpltDrillPermObjLstForViewForUser(Long objId , Long zuid, ZDBRequest req ) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
		
		List<ZADynamicDrillColumns> completeDrillPermList = new ArrayList<>();
		if(zuid != -20L )
		{
			List<ZADynamicDrillColumns> drillPermDet = getDrillPermObjListForViewForUser( objId , zuid , req, true );
			completeDrillPermList.addAll(drillPermDet);
		}
		
		List<ZADynamicDrillColumns> pdrillPemrs = getDrillPermObjListForViewForUser( objId, -20L , req, true );
		completeDrillPermList.addAll(pdrillPemrs);
		
		if(ZDBSecurityAPI.getPrivatePermLevel( vc, req) >0)
		{
			List<ZADynamicDrillColumns> privatedrillPerms = getDrillPermObjListForViewForUser( objId, -30L, req ,true );
			completeDrillPermList.addAll(privatedrillPerms);
		}
		return completeDrillPermList;
	}
	/**
	 * The cached map is keyed both by zuid and by email id. The list is copied so the additions
	 * below never alter the cached list.
	 */
	public static List<ZADynamicDrillColumns> getDrillPermObjListForViewForUser( Long objId, Long zuid, ZDBRequest req , Boolean unionGroup) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
		Long dbId = (Long)vc.viewDet[6];
		HashMap DrillColPermMap = vc.getzuidDrillPermsMap( req );
		String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuid, req, true);
		List<ZADynamicDrillColumns> drillPermList = ( List<ZADynamicDrillColumns> )DrillColPermMap.get( zuid );
		List<ZADynamicDrillColumns> drillPermListClone = new ArrayList<>();
		if(drillPermList != null){
			drillPermListClone.addAll(drillPermList);
		}
		// With unionGroup set, only the first email id that has an entry is merged; the break
		// skips every later email id.
		if(unionGroup)
		{
		for( String emailId:emailIds)
		{
			List<ZADynamicDrillColumns> tempdrillPermList = ( List<ZADynamicDrillColumns> )DrillColPermMap.get( emailId );
			if(tempdrillPermList != null)
			{
				drillPermListClone.addAll(tempdrillPermList);
				break;
			}
		}
		}
		List dbOwners = ZDBSecurityAPI.getDBOwnersZUIDs( dbId, req );
		List<ZADynamicDrillColumns> origDrillPermsList = new ArrayList<>();
		if( drillPermListClone != null )
		{
			// A perm is replaced by the sharer's own perms, found recursively, when its sharer is
			// not a DB owner, not -1, not this user and not the view's owner, so a delegated grant
			// resolves up the chain. For example, if delegate A granted a perm to B, B receives
			// A's perms for this view in place of that one entry.
			for ( int i = 0, j = drillPermListClone.size(); i < j; i++ )//Replace the delegated users Perm in Sharing Popup
			{
				ZADynamicDrillColumns drillc = drillPermListClone.get( i );
				Long sharedBy = drillc.getSharedBy();
				if( !dbOwners.contains( sharedBy ) && sharedBy != -1L && !sharedBy.equals( zuid ) && !ZDBSecurityAPI.isUserObjectOwner( objId, sharedBy, req ) )
				{
					List drillpermsForView = getDrillPermObjListForViewForUser( objId , sharedBy , req, true ) ;
					origDrillPermsList.addAll( drillpermsForView );
				}
				else
				{
					origDrillPermsList.add( drillc );
				}
			}
		}
		return origDrillPermsList;
	}
	
	/**
	 * When the view sits in a container, perms and column maps are read from the container's id
	 * instead of the view's. A null result means no limitation.
	 */
	private static Set getDrillCols(Long objId, ZDBRequest req) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
		Long containerId = ZDBPermissionsHandler.getContainerIdIfPresent( vc, req );
		List permIds = new ArrayList();
		if( containerId != null ){
			permIds = getPermIdsForView( containerId, req );
			objId = containerId;
		} else {
			permIds = getPermIdsForView( objId, req );
		}
		Set<Long> drillCols = getDrillColsForPermIdList( objId, permIds, req );
		if( drillCols == null ){
			return null;
		}
		return drillCols;
	}
	/**
	 * Unions the explicit column lists of every perm id, and any perm with explicit columns sets
	 * the mode to 2. If a perm without columns resolves to null, the whole result becomes null and
	 * the columns already gathered are dropped, because one unlimited perm lifts the limit.
	 */
	private static Set<Long> getDrillColsForPermIdList( ChartContext ctx, Long objId, List permIds, ZDBRequest req ) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
		HashMap permVsCols = vc.getPermIdDrillColsMap( req );
		Set<Long> drillcols = new HashSet<Long>();
		for( Object permId : permIds ){
			if( permVsCols.containsKey( permId ) ){
				List cols = (List)permVsCols.get( permId );
				drillcols.addAll( cols );
				req.setAttribute( "dyndrill_index", 2);
			} else {
				Set<Long> result = getDrillcolsForPermIdNotHavingSelCols( ctx, objId, (Long)permId, req ); // permissions with no selected cols
				if( result != null )
                {
                    drillcols.addAll( result );
                }
                else
				{
					return null; // if null returned means no limitation can be put on drill columns
				}
			}
		}
		return drillcols;
	}
	/**
	 * Views that are neither analysis views nor of type 7 give an empty set, and so do perms where
	 * drilling is not allowed.
	 */
	private static Set<Long> getDrillcolsForPermIdNotHavingSelCols(ChartContext ctx, Long objId, Long permId, ZDBRequest req) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
		if( !vc.isAnalysisView() && vc.getViewType() != 7 ){
			return new HashSet<Long>();
		}
		Set<Long> drillCols = new HashSet<Long>();
		HashMap zuidDrillPermsMap = vc.getzuidDrillPermsMap( req );
		HashMap PermIdDrillColPermsMap = (HashMap) zuidDrillPermsMap.get( "___ZDB_PERMID_VS_DRILLC_MAP" );
		ZADynamicDrillColumns drillPerms = (ZADynamicDrillColumns) PermIdDrillColPermsMap.get( permId );
		if( drillPerms.isDrillAllowed() ){
			// The mode is stored when none is set yet, or when the stored mode is not 2 and this
			// perm's mode is not 4. So a 2 set by an explicit-column perm is kept, and mode 4 only
			// fills an empty slot.
			if( req.getAttribute( "dyndrill_index" ) == null || (( Integer ) req.getAttribute( "dyndrill_index" ) != 2 && drillPerms.showViewColsForDynamicDrill() != 4))
			{
				req.setAttribute( "dyndrill_index", drillPerms.showViewColsForDynamicDrill() );
			}
			if( drillPerms.showViewColsForDynamicDrill() == 1 ){
				return ctx.getInvSelCols(); // invisible selected cols
			} else if( drillPerms.showViewColsForDynamicDrill() == 4 ){
				return drillCols; //return empty cols
			} else if( drillPerms.showViewColsForDynamicDrill() == 3 ){
				return null; // all visible cols
			}
			// Other modes inherit from the sharer. If the sharer is an admin member who does not
			// own the view, the sharer's perms define the columns; otherwise no limit applies.
			List permIds = new ArrayList();
			Long sharedBy = drillPerms.getSharedBy();
			if(ZDBSecurityAPI.getAdminMembersZUIDs( vc.getDBID(), req ).contains( sharedBy ) && !ZDBSecurityAPI.isUserObjectOwner( objId, sharedBy, req ) ){
				List<ZADynamicDrillColumns> permObjs = getDrillPermObjListForViewForUser( objId, sharedBy, req, true );
				for( ZADynamicDrillColumns drillPerm : permObjs ){
					permIds.add( Long.valueOf( drillPerm.getPermId() ) );
				}
			} else {
				return null; // sharing user is not an admin member or is the object owner: all visible cols
			}
			if( permIds.isEmpty() ){
				return null;
			}
			// permIds holds Longs and permId is a Long, so this calls remove(Object) and drops the
			// first matching id rather than an index. For example, a sharer list of just [permId]
			// becomes empty, and the recursive call then returns an empty set for an analysis
			// view.
			permIds.remove( permId ); // use the perm list of the user who shared this perm, excluding this perm
			drillCols = getDrillColsForPermIdList( ctx, objId, permIds, req );
			return drillCols;
		}
		return drillCols;
	}
	
	/**
	 * Takes zuid's perms with delegated perms resolved and turns them into a column set through
	 * the public getDrillColsForPermIdList.
	 */
	public static Set<Long> getDrillColsSharedForUser(Long objId, Long zuid, ZDBRequest req, Boolean unionGroup) throws Exception{
		List<ZADynamicDrillColumns> drillPerms = getDrillPermObjListForViewForUser( objId , zuid , req, unionGroup ); // zuid is the user to whom permissions are shared
		List permIds = new ArrayList();
		for(ZADynamicDrillColumns drillPerm : drillPerms ){
			permIds.add( Long.valueOf( drillPerm.getPermId() ) );
		}
		return getDrillColsForPermIdList( objId, permIds, req );
	}
	
	/**
	 * Analysis views get a ChartContext built from their analysis data object. Type 7 views loop
	 * over their analysis views, each with its own context, while perms are still looked up on
	 * objId, and a null from any one makes the whole result null. Other view types yield an empty
	 * set.
	 */
	public static Set<Long> getDrillColsForPermIdList(Long objId, List permIds,ZDBRequest req) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
		if( vc.isAnalysisView() ){
			ChartContext ctx = new ChartContext( req, ((AnalysisViewConfig)vc).getAnalysisDO( req ) );
			return getDrillColsForPermIdList( ctx, objId, permIds, req );
		}
		else if( vc.getViewType() == 7 ){
			DashboardViewConfig dvc = (DashboardViewConfig)vc;
			List<Long> analysisViews = dvc.getAnalysisViews( req );
			Set<Long> drillColsForDashboard = new HashSet<Long>();
			for( Long viewId : analysisViews ){
				AnalysisViewConfig avc = (AnalysisViewConfig) ZDBCacheAPI.getConfig( viewId, req );
				ChartContext ctx = new ChartContext( req, avc.getAnalysisDO( req ) );
				Set<Long> drillCols = getDrillColsForPermIdList( ctx, objId, permIds, req );	
				if( drillCols == null ){
					return null;
				}
				drillColsForDashboard.addAll( drillCols );
			}
			return drillColsForDashboard;
		}
		else 
		{  
			return new HashSet<Long>();
		}				
	}
	
}
