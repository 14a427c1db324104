/*
 * Collects, normalises, checks and renders the row filter criteria that limit what a shared user
 * sees in a view. getFilterCriteria turns stored criteria rows into a map keyed by recipient ZUID
 * or email, expands group rows to their members, and adds a permission-row-id lookup under a
 * reserved key. getFilterCriteriaInfoForViewForUser finds one user's entries, following reshares
 * back to their sharer. The _set… methods place typed entries into a ZDBFilterCriteriaWrapper, and
 * the construct… methods merge that wrapper into one AND/OR criteria string. Validation methods
 * parse criteria against the view's graph model and throw ZDBException codes.
 * ZDBSecurityAPI.isFilterCriteriaRefiningEnabled picks between two assembly and rendering paths,
 * and a lookup and its rendering must use the same path.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.zoho.db.api.ZDBReportAPICriteria;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDashboardConstants;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.fc.ZDBFCRenameUpdater;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.adventnet.zoho.za.rel.ZDBZohoCriteriaUniqueColsFetcher;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.rel.ZRRelationConstants;
import com.adventnet.zoho.za.rel.model.CriteriaConfig;
import com.adventnet.zoho.za.rel.model.ZRTable;
import com.adventnet.zoho.za.rel.model.internal.TableComparator;
import com.adventnet.zoho.za.vud.ZAVUDUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.model.ZAQueryDataUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.variable.ZRDBVarInfo;
import com.zoho.reports.variable.ZRVariableErrors;
import com.zoho.reports.variable.ZRVariableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements several constant interfaces so that error codes such as FILTER_CRITERIA_INVALID can
 * be used unqualified. Every member is static, so the class keeps no state between calls except
 * the two constants below.
 */
public class ZDBFilterCriteriaUtil implements ZDBSecurityConstants,SQLQueryColConstants,ZDBMetaDataConstants,ZDBSecurityErrorCodes,ZDBDashboardConstants,ZDBDataErrorCodes, ZRRelationConstants,ZAErrorCodes
{
	
	/**
	 * Built once when the class loads and made unmodifiable. A column type with no entry gives
	 * null from getClassNameForColType, and that null is stored as the column's class in COLINFO.
	 */
	private static final Map<String, String> COLTYPE_CLASSNAME_MAP = fillColTypeClassNameMap();
    
	private static final Logger LOGGER = Logger.getLogger(ZDBFilterCriteriaUtil.class.getName());

	/**
	 * A user who is not the DB owner only gets the FCMSG message and nothing else. For the owner,
	 * the method can set TABLESLIST (table names) and COLINFO (table name to a map of column name
	 * to type class) for every table the view depends on. In edit mode it also checks the stored
	 * criteria and sets INVALID_CRITERIA when they fail. ENABLE_FILTER_CRITERIA is set to true
	 * whenever the owner branch is reached.
	 */
	public static void setAttributesForFilterCriteria(Long objId, boolean isEditMode, ZDBRequest req) throws Exception
	{
		HashMap tableVsColInfo = new HashMap();
		List involvedTables = new ArrayList();
		List involvedTableNames = new ArrayList();	
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long dbId = (Long) vc.viewDet[6];
		ZDBSecurityAPI.isObjectOwner(objId, req);
		boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
		// A missing attribute counts as true, so the column scan is skipped only when a caller
		// stores an explicit Boolean false under this name.
		boolean isTableVsColsNeeded = (req.getAttribute("ISTABLEVSCOLSNEEDED") == null) ? true : (Boolean)req.getAttribute("ISTABLEVSCOLSNEEDED");
		if(!isDBOwner)
		{
			req.setAttribute("FCMSG",I18NAPI.getValForRequest(req, "zrpt.security.filtercriteria.shareduserdisabledmsg"));
			return;
		}
		if(isTableVsColsNeeded)
		{
			// The ids depend on the view type, as resolved by getInvolvedObjIds: the view itself,
			// its parent, or the related tables of an analysis view or dashboard.
			involvedTables = getInvolvedObjIds(objId,req);
			
			for(int l=0;l<involvedTables.size();l++)
			{
				long involvedViewId = (Long) involvedTables.get(l);
				ViewConfig involvedVC = ZDBCacheAPI.getConfig(involvedViewId, req);	
				ArrayList<Object[]> viewCols = involvedVC.viewCols;
				String tableName = (String) involvedVC.viewDet[1];
				HashMap colNameVsTypeClassMap = new HashMap();
				for(int i=0;i<viewCols.size();i++)
				{
					Object[] viewColDet = viewCols.get(i);
					String colName = (String)viewColDet[2];
					// The internal __ZDBID column is left out, so it never shows up as a column
					// that criteria can be written against.
					if(!colName.equals("__ZDBID"))  ///No I18N
					{
						String colType = (String)viewColDet[6];
						// Lookup columns are classed by the type they resolve to, not by REFCOL or
						// RELCOL. The RELCOL test runs after the REFCOL substitution, so a REFCOL
						// whose slot 24 holds RELCOL is resolved a second time through slot 51.
						if("REFCOL".equals(colType))
						{
							colType = (String)viewColDet[24];		
						}
						if("RELCOL".equals(colType))
						{
							colType = (String)viewColDet[51];		
						}
						String colTypeClass = getClassNameForColType(colType);
						colNameVsTypeClassMap.put(colName,colTypeClass);	
						
					}
				}
				// If two involved views share a table name, the list gets both names but the map
				// keeps only the columns of the later view.
				involvedTableNames.add(tableName);
				tableVsColInfo.put(tableName,colNameVsTypeClassMap);
				
			}
			req.setAttribute("TABLESLIST",involvedTableNames);
			req.setAttribute("COLINFO",tableVsColInfo);
		}
		if(isEditMode)
		{
			// Builds the user's wrapper through getFilterCriteriaForView and runs
			// checkAndThrowIfInvalidFilterCriteria on every entry. The first entry that throws
			// makes the result false.
			boolean isValid = fetchFilterCriteriaAndCheckIfValid(objId,req);
			if(!isValid)
			{
				req.setAttribute("INVALID_CRITERIA", true);	
				req.setAttribute("ENABLE_FILTER_CRITERIA", true);	
			}
		}
		req.setAttribute("ENABLE_FILTER_CRITERIA", true);	
		
	}
	
	/**
	 * Maps storage column types to the lowercase class names used in COLINFO. Some types share a
	 * class: GEO and GEO_NUM both map to geo, and DATE and DATE_AS_DATE both map to date.
	 */
	private static Map fillColTypeClassNameMap()
    {
        Map<String, String> colTypeClassNameMap = new HashMap<>();
        
        colTypeClassNameMap.put("PLAIN","plain");                 //No I18N
        colTypeClassNameMap.put("GEO","geo");                     //No I18N
        colTypeClassNameMap.put("MULTI_LINE","multiline");        //No I18N
        colTypeClassNameMap.put("EMAIL","email");                 //No I18N
        colTypeClassNameMap.put("NUMBER","number");               //No I18N
		colTypeClassNameMap.put("POSITIVE_NUMBER","positive");    // No I18N
		colTypeClassNameMap.put("DECIMAL_NUMBER","decimal");      // No I18N
        colTypeClassNameMap.put("GEO_NUM","geo");                 //No I18N
        colTypeClassNameMap.put("CURRENCY","currency");           //No I18N
		colTypeClassNameMap.put("PERCENT","percentage");          //No I18N
		colTypeClassNameMap.put("DATE","date");                   //No I18N
		colTypeClassNameMap.put("BOOLEAN","boolean");             //No I18N
		colTypeClassNameMap.put("URL","url");                     //No I18N
		colTypeClassNameMap.put("AUTO_NUMBER","autoNumber");      //No I18N
        colTypeClassNameMap.put("DATE_AS_DATE","date");           //No I18N
        return Collections.unmodifiableMap(colTypeClassNameMap);
    }
	private static String getClassNameForColType(String colType) throws Exception
	{
		return COLTYPE_CLASSNAME_MAP.get(colType);
	}
	
	/**
	 * Each criteria row is read as [email, sharedTo, criteria, inheritParent, sharedBy, permId,
	 * isGroup]. A row goes under its sharedTo id, or under its email when sharedTo is -10, or to
	 * each member of its group. Members are keyed by whatever getZuidOrMembersEmail returns. The
	 * reserved key ___ZDB_PERMID_VS_FC_MAP is added last and maps each permission row id to its
	 * criteria.
	 */
	public static HashMap getFilterCriteria(Long objId, Long dbId, ZDBRequest req, ViewConfig vc) throws Exception
	{
		ArrayList criteriaList = vc.getCriteriaList();
		HashMap filterCriteriaMap = new HashMap();
		ZDBFilterCriteria grpFC = null ;
		HashMap permIdVsZDBFC = new HashMap();
		HashMap<Long,ZDBFilterCriteria> grp = new HashMap();
		// Set to 1 once any group row is seen. When it stays 0, grp is nulled and the group
		// expansion below is skipped.
		int flag = 0;
		for(int i=0;i<criteriaList.size();i++)
		{
			Object[] criteriaInfo = (Object[]) criteriaList.get(i);
			String emailId =(String) criteriaInfo[0];
			long sharedTo = (Long) criteriaInfo[1];
			String criteria = (String) criteriaInfo[2];
			Boolean inheritParentFilterCriteria = (Boolean) criteriaInfo[3];
			long sharedBy = (Long) criteriaInfo[4];
			long permId = (Long) criteriaInfo[5];
			boolean isGroup = (boolean)criteriaInfo[6];
			ZDBFilterCriteria fc = new ZDBFilterCriteria(criteria,inheritParentFilterCriteria.booleanValue(),sharedBy,permId);
			
			// Every row is registered here whatever kind of recipient it has, so the rename
			// updaters can find a criteria by permission row id. A duplicate permId replaces the
			// earlier entry.
			permIdVsZDBFC.put(permId,fc);
			
			// Only one criteria is kept per group id. A later row for the same group replaces the
			// earlier one before the expansion runs.
			if(isGroup == true)
			{
				flag =1;
				grpFC = fc;
				grp.put(sharedTo,grpFC);
				
			}
			
			else if(sharedTo != -10)
			{
				// Rows for the same recipient build up in one list in row order, and a new list is
				// created on the first row.
				Object fcListObj = filterCriteriaMap.get(sharedTo);
				List fcList = null;
				if(fcListObj != null)
				{
					fcList = (List) fcListObj;
				}	
				else
				{
					fcList = new ArrayList();
				}
				fcList.add(fc);
				filterCriteriaMap.put(sharedTo,fcList);
			}
			else
			{
				// Rows with sharedTo -10 are keyed by the email string instead of a numeric id, so
				// lookups must also try the user's email addresses.
				Object fcListObj = filterCriteriaMap.get(emailId);
				List fcList = null;
				if(fcListObj != null)
				{
					fcList = (List) fcListObj;
				}	
				else
				{
					fcList = new ArrayList();
				}
				fcList.add(fc);
				filterCriteriaMap.put(emailId,fcList);
				
			}
			
		}
		if(flag == 0)
		{
			grp = null ;
		}
		if(grp != null)
		{
			Set<Long> key = grp.keySet();
			Object[] grpIds = key.toArray();
			for(int i= 0; i<grp.size();i++)
			{
				// Group membership is resolved for the database at the time the map is built. Each
				// member then gets the group's criteria added after any entries already stored for
				// that member.
				ZDBGroup grpDetails = ZDBGroupAPI.getGroupDetails(dbId , (Long) grpIds[i], req);
				ArrayList groupMembers = grpDetails.getZuidOrMembersEmail();
				int h = groupMembers.size();
				for(int g=0;g<h;g++)
				{
					Object grpMember = groupMembers.get(g);
					String oldCriteria = null;
					Boolean inheritParentFilterCriteria = false;
					Object oldFCObj = filterCriteriaMap.get(grpMember) ;
					List grpFCList = null;
					if(oldFCObj != null)
					{
						grpFCList = (List) oldFCObj;
					}
					
					else
					{
						grpFCList = new ArrayList();
					}
					// Each member gets a separate clone, so later setOperation, setType or
					// setCriteria calls on one member's entry do not change another member's entry
					// or the stored group object.
					grpFCList.add((grp.get( grpIds[i] )).clone());
					filterCriteriaMap.put(grpMember,grpFCList);
				}
			}
		}
		// Without refining, a recipient with any entry whose criteria is null has all of their
		// entries replaced by null-criteria clones. For example, [A, null] becomes [null, null].
		// The string builders skip null criteria, so that recipient's share entries then add no
		// condition.
		if(!ZDBSecurityAPI.isFilterCriteriaRefiningEnabled())
		{
			// This loop runs before the reserved permId key is put into the map, so every value it
			// sees is a criteria List.
			for(Map.Entry<Object,Object> entry : ((Set<Map.Entry<Object,Object>>)filterCriteriaMap.entrySet()))
			{
				List lst = (List) entry.getValue();
				boolean nocri = false;
				for(int i=0;i<lst.size();i++)
				{
					ZDBFilterCriteria fc = (ZDBFilterCriteria) lst.get(i);
					if(fc.getCriteria() == null)
					{
						nocri = true;
						break;
					}
				}

				if(nocri)
				{
					for(int i=0;i<lst.size();i++)
					{
						ZDBFilterCriteria fc = (ZDBFilterCriteria) lst.get(i);
						// Clones are changed, not the originals, because the same objects are also
						// values in permIdVsZDBFC. That keeps the permId map holding the real
						// stored criteria that the rename updaters rewrite.
						ZDBFilterCriteria fcNew = fc.clone();
						fcNew.setCriteria(null);
						lst.set(i, fcNew);
					}

				}
			}
		}
		filterCriteriaMap.put("___ZDB_PERMID_VS_FC_MAP",permIdVsZDBFC);
		return filterCriteriaMap;
	}
	
	/**
	 * Every ${name} token must be a DB variable or a system variable, or VARIABLE_NOT_FOUND is
	 * thrown. Each token is replaced by a quoted, SQL-escaped value. That value is the first key
	 * of the variable's value map, or "1" when there are no values, the key is null or
	 * __All__Value, or the name contains system.login. The result is used to check criteria, not
	 * to filter data.
	 */
	public static String parseFCForVars(String filterCriteria, ZDBRequest req, Long dbid)  throws Exception{
		
	    Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(filterCriteria);
		DBConfig dc = ZDBCacheAPI.getDBConfig(dbid, req);
        ArrayList<String> varNamesList = dc.getZRDBVarInfo().getVariableNames();
        ZRVariableUtil.addSystemVariablesIntoArrayList(varNamesList);

        // Each match is handled in turn, and filterCriteria is rewritten inside the loop. The
        // matcher still scans the original text, so a variable used twice is replaced on its first
        // match, and the second match replaces nothing more.
        while (m.find()){
			String var = m.group(1);
			if (!varNamesList.contains(var)) {
				throw new ZDBException(ZRVariableErrors.VARIABLE_NOT_FOUND, new Object[]{var}, null);
			}
			try{
				String variableValue = "1";
				ZRDBVarInfo zrdbVarInfo = ZDBCacheAPI.getDBConfig(dbid, req).getZRDBVarInfo();
				HashMap<Long, HashMap<String, HashMap<String, ArrayList<String>>>> varIdVsValVsZaIdVsEmailList = zrdbVarInfo.getVarIdVsValVsZaIdVsEmailList();
				if(!var.contains("system.login")){
					long varId = zrdbVarInfo.getVarNameVsVarId().get(var);

					if(varIdVsValVsZaIdVsEmailList.get(varId) !=null) {
						// Uses whichever key the value map returns first, so a variable with
						// several values is checked with only one of them.
						variableValue = (varIdVsValVsZaIdVsEmailList.get(varId).keySet().iterator().next());
						if(variableValue ==  null || variableValue.equals("__All__Value")){
							variableValue = "1";
						}
					}
				}

			    // String.join places the name between the pieces. For var=region the regex is
			    // '\$\{region}'|\$\{region}, so both '${region}' and ${region} become 'value'
			    // without doubled quotes. quoteReplacement keeps any $ or \ in the value literal.
			    filterCriteria = filterCriteria.replaceAll(String.join(var, "'\\$\\{","}'|\\$\\{","}"), Matcher.quoteReplacement("'" + EscapeUtil.escSplCharsAsSQL(variableValue) + "'"));
			}catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception occurred while replacing variable in filter criteria ", e);
				// If any step above throws, the token is replaced by an unquoted 1, so checking
				// can still go on.
				filterCriteria = filterCriteria.replaceAll(String.format("\\$\\{%s\\}" , var), "1");
			}
			LOGGER.log(Level.INFO, "Filter Criteria : {0}", filterCriteria);
		}
		return filterCriteria;
	}
	
	/**
	 * Copies all entries into a new wrapper. If there is at least one entry, the object is a
	 * dashboard, the new wrapper does not report parent-table criteria as included, and the caller
	 * owns the object, one more entry is added. It has null criteria, includeParent true and
	 * sharedBy -1. When the lookup returns null, an empty wrapper is returned instead of null.
	 */
	public static ZDBFilterCriteriaWrapper getFilterCriteriaForViewForAQL(Long objId, ZDBRequest req) throws Exception{
		
		ZDBFilterCriteriaWrapper fcWrapper = new ZDBFilterCriteriaWrapper();
		
		ZDBFilterCriteriaWrapper fcCriWrapper = getFilterCriteriaForView(objId, req);
		if(fcCriWrapper != null){
			
			fcWrapper.addCriteria(fcCriWrapper.getAllFilterCriteria());
			
			if(fcCriWrapper.getAllFilterCriteria().size() > 0){
			
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
				if((vc instanceof DashboardViewConfig) && !fcWrapper.isParentTblCriInclude()){
					boolean isOwner = ZDBSecurityAPI.isObjectOwner(objId, req);
					if(isOwner){
						fcWrapper.addCriteria(new ZDBFilterCriteria(null, true, -1L));
					}
				}
			}
		}
		

		return fcWrapper;
	}
	
	public static ZDBFilterCriteriaWrapper getFilterCriteriaForView(Long objId, ZDBRequest req) throws Exception
	{
		return getFilterCriteriaForView(objId, req, null);
	}
	
	/**
	 * The ZUID is normally the current user's. When the APPLYSHARECRITERIA parameter is true it is
	 * taken from the EMAILADD attribute instead, through the client-portal lookup whenever
	 * getZAIDForEmailWithShrCr returns a domain other than "-1". childId is passed on unchanged.
	 */
	public static ZDBFilterCriteriaWrapper getFilterCriteriaForView(Long objId, ZDBRequest req, Long childId) throws Exception
	{
		long zuId = ZDBSecurityAPI.getCurrentUserZUID(objId, req);
		boolean isAplyShrCrFrEmail = req.getBooleanParam("APPLYSHARECRITERIA" , false);
		if(isAplyShrCrFrEmail){
			String emailadd = (String)req.getAttribute("EMAILADD"); 
			zuId = ZDBZIDUtil.getZUIDFromEmailId(emailadd);
			String domainId = ZDBExportUtil.getZAIDForEmailWithShrCr(req);
			zuId = domainId.equals("-1") ? ZDBZIDUtil.getZUIDFromEmailId(emailadd) : ZRClientPortalAPI.getZUIDFromEmailId(emailadd, domainId);
		}
		return getFilterCriteriaForViewForUser(objId,zuId, req, childId);
	}
	
	/**
	 * A null wrapper, meaning no restriction, is passed back as is. Refinement changes the entries
	 * in place, and only when the refining flag is on.
	 */
	public static ZDBFilterCriteriaWrapper getFilterCriteriaForViewForUser(Long objId,Long zuId, ZDBRequest req, Long childId) throws Exception
	{
		ZDBFilterCriteriaWrapper zdbfcw = _getFilterCriteriaForViewForUser(objId, zuId, req, childId);
		if(zdbfcw != null && ZDBSecurityAPI.isFilterCriteriaRefiningEnabled())
		{
			refineFilterCriteriaListInWrapper(zdbfcw);
		}
		return zdbfcw;
	}
	
	/**
	 * Returns null, not an empty wrapper, when objId is null or negative, or when the user is the
	 * DB owner. With APPLYSHARECRITERIA it checks instead whether zuId is an admin member. Callers
	 * read null as "no filter at all", while an empty wrapper means no entries were found for a
	 * restricted user.
	 */
	private static ZDBFilterCriteriaWrapper _getFilterCriteriaForViewForUser(Long objId,Long zuId, ZDBRequest req, Long childId) throws Exception
	{
		boolean isAplyShrCrFrEmail = req.getBooleanParam("APPLYSHARECRITERIA" , false);
		if(objId ==null || objId < 0)
		{
			return null;
		}
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long dbId = (Long) vc.viewDet[6];
		boolean isDBownerRAdmin = isAplyShrCrFrEmail ? ZDBSecurityAPI.isAdminMember(dbId, zuId, req) : ZDBSecurityAPI.isDBOwner(dbId, req);
		if(isDBownerRAdmin)
		{
			return null;
		}
		ZDBFilterCriteriaWrapper zdbfcw = new ZDBFilterCriteriaWrapper();
		setFilterCriteriaInZDBFilterCriteriaWrapperForUser(objId,zuId,req,zdbfcw,childId);
		return zdbfcw;
	}
	
	/**
	 * Picks the assembly path with the same flag that decides whether refinement runs, so refined
	 * wrappers always come from the newer path.
	 */
	private static void setFilterCriteriaInZDBFilterCriteriaWrapperForUser(Long objId,Long zuId, ZDBRequest req, ZDBFilterCriteriaWrapper zdbfcw, Long childId) throws Exception
	{
		if(ZDBSecurityAPI.isFilterCriteriaRefiningEnabled())
		{
			_setFilterCriteriaInZDBFilterCriteriaWrapperForUser(objId, zuId, req, zdbfcw, childId);
		}
		else
		{
			_setFilterCriteriaInZDBFilterCriteriaWrapperForUserOld(objId, zuId, req, zdbfcw, childId);
		}
	}

	/**
	 * Adds in order: the user's own entries as SHARE_CRITERIA, skipped for zuId -20; clones of the
	 * container's entries as CONTAINER_CRITERIA; the -20 entries as PUBLIC_CRITERIA; the -30
	 * entries when a private key is found; and the -40 entries when the web-tab embed level is
	 * above 0. Only the first entry of each list takes the given operation, and the rest get "or".
	 */
	private static void _setFilterCriteriaInZDBFilterCriteriaWrapperForUserOld(Long objId,Long zuId, ZDBRequest req, ZDBFilterCriteriaWrapper zdbfcw, Long childId) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		
		if(zuId.longValue() != -20L)
		{
			List sfcList = getFilterCriteriaInfoForViewForUser(objId,zuId, req);
			addFilterCriteriaListInWrapper(sfcList,"and","SHARE_CRITERIA",objId,zdbfcw);
		}
		
		Long containerObjId = ZDBPermissionsHandler.getContainerIdIfPresent(vc, req);
		if(containerObjId != null)
		{
			ZDBFilterCriteriaWrapper dashboardCriWrapper = getFilterCriteriaForViewForUser(containerObjId,zuId, req,null);
			Set dashboardCriteriaSet = dashboardCriWrapper.getAllFilterCriteria();
			
			List cfcList = new ArrayList();
			Iterator itr = dashboardCriteriaSet.iterator();
			while(itr.hasNext())
			{
				ZDBFilterCriteria dcri = (ZDBFilterCriteria) itr.next();
				// Clones keep the type already set by the container lookup, so the
				// CONTAINER_CRITERIA label below only fills entries whose type is still null.
				// Cloning also leaves the container wrapper's objects as they were.
				cfcList.add(dcri.clone());
			}
			addFilterCriteriaListInWrapper(cfcList,"and","CONTAINER_CRITERIA",objId,zdbfcw);
		}
		List pfcList = getFilterCriteriaInfoForViewForUser(objId,-20L, req);
		addFilterCriteriaListInWrapper(pfcList,"or","PUBLIC_CRITERIA",objId,zdbfcw);
		
		if(vc.isPrivateKeyFound()){
			List privatefcList = getFilterCriteriaInfoForViewForUser(objId,-30L, req);
			addFilterCriteriaListInWrapper(privatefcList,"or","PRIVATELINK_CRITERIA",objId,zdbfcw);
		}
		
		if(ZDBSecurityAPI.getSFEmbedPermLevel(req, vc) > 0){
			List sfFcList = getFilterCriteriaInfoForViewForUser(objId,-40L, req);
			addFilterCriteriaListInWrapper(sfFcList,"or","SF_WEBTAB_CRITERIA",objId,zdbfcw);
		}
		
		
	}
		
/**
 * Has four stages. First come the user's own entries, typed by context. Next come the container's
 * entries, and reshared parent criteria when the container was shared by someone else. Then, for a
 * child call, come the sharer's criteria as PARENT_SHARE_CRITERIA. Last come the public,
 * private-link and web-tab entries. The type labels chosen here decide how
 * _constructFilterCriteriaString groups the entries.
 */
private static void _setFilterCriteriaInZDBFilterCriteriaWrapperForUser(Long objId,Long zuId, ZDBRequest req, ZDBFilterCriteriaWrapper zdbfcw, Long childId) throws Exception
	{
	
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long containerObjId = ZDBPermissionsHandler.getContainerIdIfPresent(vc, req);
		Long parentViewId = (Long) vc.viewDet[9];
		Long contSharedby;
		boolean parcrineed = false;
		 String critype = "SHARE_CRITERIA";
		 
		 
		if(zuId.longValue() != -20L)
		{
			
			List sfcList = getFilterCriteriaInfoForViewForUser(objId,zuId, req);
			// When called for a parent table or query table on behalf of childId, the user's own
			// entries count as parent criteria. For a dashboard they count as container criteria,
			// and otherwise as share criteria.
			if(childId != null && (vc.getViewType() == ZDBMetaDataConstants.TYPE_TABLE || vc.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE))
				{
					critype ="PARENT_SHARE_CRITERIA";
				}
			if(vc.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD){
				critype = "CONTAINER_CRITERIA";
			}
			addFilterCriteriaListInWrapper(sfcList,"and",critype,objId,zdbfcw);
		}
		
		
		if(containerObjId != null && childId == null)
		{
			ViewConfig contvc = ZDBCacheAPI.getConfig(containerObjId, req);
			
			 // Gives who shared the container with this user, or null when it was not shared to
			 // them directly. In that case no parent criteria are brought in below.
			 contSharedby = contvc.getSharedToSharedByMapForView().get(zuId);
			 List parcri = new ArrayList();
			 String critype1 ="PARENT_SHARE_CRITERIA";
			 
			ZDBFilterCriteriaWrapper dashboardCriWrapper = _getFilterCriteriaForViewForUser(containerObjId,zuId, req,null);
			// Parent criteria are needed only when the container was shared to the user, the user
			// does not own it, and the sharer does not own it either. Reshares by the owner add
			// nothing extra.
			if(contSharedby != null && !ZDBSecurityAPI.isObjectOwner(containerObjId, req) && !ZDBSecurityAPI.isUserObjectOwner(containerObjId, contSharedby, req))
			{
				parcrineed = true;
				ZDBFilterCriteriaWrapper parentcrt = new ZDBFilterCriteriaWrapper();
				if(parentViewId != null)
				{
					// containerObjId is passed as childId, so in that call a table or query-table
					// parent labels the sharer's own entries PARENT_SHARE_CRITERIA.
					parentcrt = getFilterCriteriaForViewForUser(parentViewId,contSharedby, req,containerObjId);
					
					 // The user's own entries on the parent view are combined with the sharer's
					 // wrapper entries into one list. The list stays null only when parentViewId
					 // is negative, because the info lookup returns null for negative ids.
					 parcri = getFilterCriteriaInfoForViewForUser(parentViewId,zuId, req);
					 if(parcri != null)
					 {
						parcri.addAll(parentcrt.getAllFilterCriteria());
					 }
					 
				}
				else
				{
					// With no parent view, the sharer's criteria and the user's entries are read
					// for this view itself.
					parentcrt = getFilterCriteriaForViewForUser(objId,contSharedby, req,null);
					
					 parcri = getFilterCriteriaInfoForViewForUser(objId,zuId, req);
					 if(parcri != null)
					 {
						parcri.addAll(parentcrt.getAllFilterCriteria());
					 }
				}
			}
			

			Set dashboardCriteriaSet = dashboardCriWrapper.getAllFilterCriteria();
			
			List cfcList = new ArrayList();
			Iterator itr = dashboardCriteriaSet.iterator();
			
			while(itr.hasNext())
			{
				ZDBFilterCriteria dcri = (ZDBFilterCriteria) itr.next();
				cfcList.add(dcri.clone());
				
				// parcri is added once for each container entry typed CONTAINER_CRITERIA that has
				// includeParent set. Each time, the same list objects get their operation and
				// objId reset, with the first one set to "and".
				if(dcri.getType().equals("CONTAINER_CRITERIA") && dcri.isIncludeParentCriteria() && parcrineed)
					{
						
						addFilterCriteriaListInWrapper(parcri,"and",critype1,objId,zdbfcw);	
					}
			
			}
			
			addFilterCriteriaListInWrapper(cfcList,"and","CONTAINER_CRITERIA",objId,zdbfcw);		
			
		}
		
		Iterator itr = null;
		// Runs for a child call when the view has no container, or when it is a table or query
		// table. The sharer is read from the container's share map when there is a container, and
		// from the child's map otherwise.
		if(childId != null && (containerObjId == null || vc.getViewType() == ZDBMetaDataConstants.TYPE_TABLE || vc.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE))
			{
				ViewConfig checkvc = ZDBCacheAPI.getConfig(childId, req);
				List sfcList = getFilterCriteriaInfoForViewForUser(childId,zuId, req);
				
				if(containerObjId != null) {
					ViewConfig contvc = ZDBCacheAPI.getConfig(containerObjId, req);
					contSharedby = contvc.getSharedToSharedByMapForView().get(zuId);
					// With a container, the list checked for includeParent is the user's container
					// entries, not their entries on the child.
					sfcList = getFilterCriteriaInfoForViewForUser(containerObjId,zuId, req);
				}
				else{
					contSharedby = checkvc.getSharedToSharedByMapForView().get(zuId);
				}				 
				if(sfcList != null && (contSharedby != null) && (vc.getViewType() == ZDBMetaDataConstants.TYPE_TABLE || vc.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE))
				{
					
					itr = sfcList.iterator();
					while(itr.hasNext())
					{
					ZDBFilterCriteria parcrifc = (ZDBFilterCriteria) itr.next();
					
					// The sharer's criteria are added only when this entry asks for parent
					// criteria, the current user does not own objId, and the sharer is not both
					// owner of the child and DB owner of the child's database.
					if(parcrifc.isIncludeParentCriteria() && !ZDBSecurityAPI.isObjectOwner(objId, req) && !(ZDBSecurityAPI.isUserObjectOwner(childId, contSharedby, req) && ZDBSecurityAPI.isUserDBOwner(checkvc.getDBID(), contSharedby, req)))
					{
			
							List cri1 =  new ArrayList();
							// Uses the unrefined variant, so the sharer's entries come in as
							// stored. Refinement happens once over the whole wrapper in
							// getFilterCriteriaForViewForUser. A null result, when the sharer is
							// the DB owner, adds nothing.
							ZDBFilterCriteriaWrapper parcri1 = _getFilterCriteriaForViewForUser(objId, contSharedby, req, childId);
							if(parcri1 != null)
							{
								cri1.addAll(parcri1.getAllFilterCriteria());
							}
							
							addFilterCriteriaListInWrapper(cri1,"and","PARENT_SHARE_CRITERIA",objId,zdbfcw);  
							
					}
					}
				}
				
					}
		
		// Entries stored under -20 are ORed with the others. They are labelled per context so they
		// pair with the matching share type in refineFilterCriteriaToBeOred.
		List pfcList = getFilterCriteriaInfoForViewForUser(objId,-20L, req);
		critype = "PUBLIC_CRITERIA";
		if(vc.getViewType() == ZDBMetaDataConstants.TYPE_DASHBOARD){
			critype = "CONTAINER_PUBLIC_CRITERIA";
		}
		if(childId != null && (vc.getViewType() == ZDBMetaDataConstants.TYPE_TABLE || vc.getViewType() == ZDBMetaDataConstants.TYPE_QUERYTABLE))
			{
				critype ="PARENT_PUBLIC_CRITERIA";
			}
		
		addFilterCriteriaListInWrapper(pfcList,"or",critype,objId,zdbfcw);
		
		// Unlike the older path, which checks isPrivateKeyFound, private-link entries here depend
		// on the private permission level being above 0.
		if(ZDBSecurityAPI.getPrivatePermLevel(vc, req) > 0)
			
		{
			List privatefcList = getFilterCriteriaInfoForViewForUser(objId,-30L, req);
			addFilterCriteriaListInWrapper(privatefcList,"or","PRIVATELINK_CRITERIA",objId,zdbfcw);
			}
		
		if(ZDBSecurityAPI.getSFEmbedPermLevel(req, vc) > 0){
			List sfFcList = getFilterCriteriaInfoForViewForUser(objId,-40L, req);
			addFilterCriteriaListInWrapper(sfFcList,"or","SF_WEBTAB_CRITERIA",objId,zdbfcw);
		}
		
	}
		
	
	/**
	 * Order matters. The same-type pass can clear PARENT_SHARE_CRITERIA entries, and the pairing
	 * pass after it then sees those entries as null and clears their public partners in turn.
	 */
	private static void refineFilterCriteriaListInWrapper(ZDBFilterCriteriaWrapper zdbfcw) throws Exception
	{
		if(zdbfcw == null)
		{
			return;
		}
		String[] criTypesToBeRefined = new String[]{"SHARE_CRITERIA", "CONTAINER_CRITERIA", "PARENT_SHARE_CRITERIA"};
		
		for(String criType : criTypesToBeRefined)
		{
			refineSameTypeFilterCriteria(criType, zdbfcw);
		}
		
		String[][] criteriaTypesToBeOred = new String[][]{{"SHARE_CRITERIA", "PUBLIC_CRITERIA"},{"CONTAINER_CRITERIA", "CONTAINER_PUBLIC_CRITERIA"},{"PARENT_SHARE_CRITERIA", "PARENT_PUBLIC_CRITERIA"}};
		
		for(String[] criTypes : criteriaTypesToBeOred)
		{
			refineFilterCriteriaToBeOred(criTypes, zdbfcw);
		}
	}
	
	/**
	 * Balances a type with the type it is ORed with during rendering. If every primary entry is
	 * null and one excludes the parent, all secondary entries are cleared. Example: share {A,
	 * includeParent true} and public {null, includeParent false}. The public entry has no criteria
	 * and excludes the parent, so share A is set to null with includeParent false, and neither
	 * side then adds a condition.
	 */
	private static void refineFilterCriteriaToBeOred(String[] criTypes, ZDBFilterCriteriaWrapper zdbfcw) throws Exception
	{
		if(zdbfcw == null)
		{
			return;
		}
		boolean makeAllCriAsNull = true;
		boolean makeAllIncPCAsFalse = false;
		boolean makeAllCriAsNull2 = true;
		boolean makeAllIncPCAsFalse2 = false;
		String criType = criTypes[0] ;
		String criType2 = criTypes[1] ;
		Set<ZDBFilterCriteria> fcSet = zdbfcw.getFilterCriteriaSetByType(criType);
		Set<ZDBFilterCriteria> fcSet2 = zdbfcw.getFilterCriteriaSetByType(criType2);
		// Nothing changes unless both types have at least one entry.
		if(fcSet2.isEmpty() || fcSet.isEmpty())
		{
			return;
		}
		for(ZDBFilterCriteria fc: fcSet)
		{
            if(fc.getCriteria()!=null)
            {
                makeAllCriAsNull = false;
            }
            if(!fc.isIncludeParentCriteria())
            {
                makeAllIncPCAsFalse = true;
            }
		}
		if(makeAllCriAsNull && makeAllIncPCAsFalse)
		{
			for(ZDBFilterCriteria fc2 : fcSet2)
			{
				fc2.setCriteria(null);
				fc2.setIncludeParentCriteria(false);
			}
			return;
		}
		// When the primary side is all null, every secondary criteria is cleared. Otherwise the
		// loop tracks whether every secondary entry is null. includeParent is handled the same way
		// and pushed down from the primary side when any primary entry excludes it.
		for(ZDBFilterCriteria fc2 : fcSet2)
		{
            if(makeAllCriAsNull)
            {
                fc2.setCriteria(null);
            }
            else if(fc2.getCriteria()!=null)
            {
                makeAllCriAsNull2 = false;
            }
            if(makeAllIncPCAsFalse)
            {
	            fc2.setIncludeParentCriteria(false);
            }
            else if(!fc2.isIncludeParentCriteria())
            {
                makeAllIncPCAsFalse2 = true;
            }
		}
		// Changes made on the secondary side are copied back to the primary entries, so both
		// halves of the OR end up with the same null and includeParent state.
		if(makeAllCriAsNull2 || makeAllIncPCAsFalse2)
		{
			for(ZDBFilterCriteria fc : fcSet)
			{
                if(makeAllCriAsNull2)
                {
                    fc.setCriteria(null);
                }
                if(makeAllIncPCAsFalse2)
                {
                    fc.setIncludeParentCriteria(false);
                }
			}
		}
	}
	
	/**
	 * With two or more entries of one type, any entry that excludes parent criteria turns
	 * includeParent off for all of them. An entry that is both null and excludes the parent nulls
	 * every criteria as well. For example, {A, true} and {B, false} keep A and B but set both to
	 * false. Whenever anything is reset for a type other than PARENT_SHARE_CRITERIA, every
	 * parent-share entry is cleared too.
	 */
	private static void refineSameTypeFilterCriteria(String criteriaType, ZDBFilterCriteriaWrapper zdbfcw) throws Exception
	{
		if(zdbfcw == null ) 
		{
			return;
		}
		boolean allNull = false;
		boolean applyPCFalse = false;
		Set<ZDBFilterCriteria> fcSet = zdbfcw.getFilterCriteriaSetByType(criteriaType);
		if(fcSet.size() < 2)
		{
			return;
		}
		for(ZDBFilterCriteria fc :fcSet)
		{
			String criteria = fc.getCriteria();
			boolean applyPC = fc.isIncludeParentCriteria();
			// The check runs at the top of the next pass. The loop therefore stops right after the
			// first all-null entry, since everything is reset anyway.
			if(allNull)
			{
				break;
			}
			if(criteria == null && !applyPC)
			{
				allNull = true;
			}
			if(!applyPC)
			{
				applyPCFalse = true;
			}
		}
		if(allNull || applyPCFalse)
		{
			for(ZDBFilterCriteria fc :fcSet)
			{
				if(allNull)
				{
					fc.setCriteria(null);
				}
				fc.setIncludeParentCriteria(false);
			}
			if(!criteriaType.equals("PARENT_SHARE_CRITERIA"))
			{
				Set<ZDBFilterCriteria> parentCriSet = zdbfcw.getFilterCriteriaSetByType("PARENT_SHARE_CRITERIA");
				for(ZDBFilterCriteria pfc : parentCriSet)
				{
					pfc.setCriteria(null);
					pfc.setIncludeParentCriteria(false);
				}
			}
		}
	}
	
	/**
	 * Changes the given entries in place. The first gets the given operation and every later one
	 * gets "or", so [a, b, c] with "and" becomes and, or, or. A type is filled only where it is
	 * null, and objId is always overwritten. Callers pass clones when the source objects must stay
	 * unchanged. A null list does nothing.
	 */
	public static void addFilterCriteriaListInWrapper(List fcList, String operation, String criType, Long objId, ZDBFilterCriteriaWrapper zdbfcw) throws Exception
	{
		if(fcList== null)
		{
			return;
		}
		int j = fcList.size();
		for(int i=0;i<j;i++)
		{
            ZDBFilterCriteria fc = (ZDBFilterCriteria) fcList.get(i);
            if(i > 0)
            {
                fc.setOperation("or");
            }
            else
            {
                fc.setOperation(operation);
            }
            if(fc.getType() == null)
            {
                fc.setType(criType);
            }
            fc.setObjId(objId);
            zdbfcw.addCriteria(fc);
		}		
	}

	/**
	 * Looks up entries by zuId, then by EMAILADD when APPLYSHARECRITERIA is set and zuId is -10,
	 * then by each of the user's emails until one matches. Entries shared by an admin, the DB
	 * owner or sharedBy -1 are cloned as they are. Entries shared by another user are replaced
	 * with that sharer's own entries for the view, looked up recursively. Self-shared entries get
	 * includeParent true. Returns an empty list when nothing matches, and null only for a null or
	 * negative objId.
	 */
	public static List getFilterCriteriaInfoForViewForUser(Long objId,Long zuId, ZDBRequest req) throws Exception
	{
		boolean isAplyShrCrFrEmail = req.getBooleanParam("APPLYSHARECRITERIA" , false);
		if(objId == null || objId < 0)
		{
			return null;
		}
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long dbId = (Long) vc.viewDet[6];
		HashMap<Object, List> filterCriteriaMap = vc.getFilterCriteria(req);
		String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId.longValue(), req, true);
		List filterCriteriaList = filterCriteriaMap.get(zuId);
		if(isAplyShrCrFrEmail && zuId == -10L){
			String emailadd = (String)req.getAttribute("EMAILADD"); 
			filterCriteriaList = filterCriteriaMap.get(emailadd);
		}
		if(filterCriteriaList == null)
		{
			for(String emailId:emailIds)
			{
				filterCriteriaList = filterCriteriaMap.get(emailId);
				if(filterCriteriaList != null)
				{
					break;
				}	
			}
		}
		List dbOwners = ZDBSecurityAPI.getAllAdminMemberZUIDsList(dbId, req);
		// The DB owner is added to the admin list, so criteria set by either are used as they
		// stand and the reshare chain is not followed.
		dbOwners.add(ZDBSecurityAPI.getDBOwnerZUID(dbId, req));
		List origFilterCriteriaList = new ArrayList();
		if(filterCriteriaList != null)
		{
			int j = filterCriteriaList.size();
			for(int i=0;i<j;i++)
			{
			    ZDBFilterCriteria fc = (ZDBFilterCriteria) filterCriteriaList.get(i);
			    Long sharedBy = fc.getSharedBy();
			    if((dbOwners.contains(sharedBy)) || (sharedBy == -1))
			    {
				    origFilterCriteriaList.add(fc.clone());
			    }
			    else
			    {
				// Follows the reshare chain one level up and keeps going until it reaches an entry
				// shared by an owner, an admin, -1 or the user themselves. The entries returned
				// are appended without cloning.
				if(!sharedBy.equals(zuId))
				{
					List<String> systemVar = new ArrayList<String>() ;
					systemVar.add("system.login.email");
					systemVar.add("system.login.fullname");
					systemVar.add("system.login.firstname");
					systemVar.add("system.login.lastname");
					List actualFilterCriteriaList = getFilterCriteriaInfoForViewForUser(objId,sharedBy, req);
					for(int k=0; k<actualFilterCriteriaList.size(); k++)
					{
						ZDBFilterCriteria temp = (ZDBFilterCriteria) actualFilterCriteriaList.get(k);
						String cri=temp.getCriteria();
						if(cri != null)
						{
							// Wraps the sharer's criteria in a select over the graph's table names
							// so SwisSQL can parse it. parseVariables resolves the listed
							// system.login variables with sharedBy as the user. The rewritten
							// where clause then replaces the criteria text on the returned entry.
							cri = ZRVariableUtil.maskVariableInParseCriteria(cri);
							String sql = "";
							ZohoDBConversion conv = new ZohoDBConversion(req);
							ZRGraphModel graphModel = vc.getGraphModel(req);
							List tableNameList = new ArrayList(ZRGraphUtil.getTableDetByTableDispName(graphModel).keySet());
							conv.acceptQTVisitor(new ZohoDBConversion.CriteriaVisitor());
							sql = SQLQueryAPI.getSQLString("ZDBMultiTableZohoCriteria", new Object[][]{{"TABLENAMELIST",tableNameList},{"CRITERIA",cri}});
							SwisSQLStatement origSwisStmt = (new ZohoDBConversion()).queryParseTimeOutCheck(sql);
							SelectQueryStatement sqlStmtForVar = (SelectQueryStatement)origSwisStmt;
							WhereExpression compoundWhereExpr = sqlStmtForVar.getWhereExpression();
							ZDBReportAPICriteria.parseVariables(compoundWhereExpr, systemVar, null, null, dbId, req, sharedBy, req.getZAID());

							cri = compoundWhereExpr.toString();
							temp.setCriteria(cri);
						}
					}
					origFilterCriteriaList.addAll(actualFilterCriteriaList);
				}
				else  
				{
					// The flag is set on the stored entry before it is cloned, so the cached
					// object keeps includeParent true as well.
					fc.setIncludeParentCriteria(true);
					origFilterCriteriaList.add(fc.clone());
				}
			   }
			}
		}
		return origFilterCriteriaList;
	}
	
	public static void checkAndThrowIfInvalidFilterCriteria(Long objId,String filterCriteria,ZDBRequest req) throws Exception
	{
		checkAndThrowIfInvalidFilterCriteria(objId,filterCriteria,req,false);
	}
	/**
	 * Null or empty criteria always pass. Variables are replaced first. A type 7 view passes if at
	 * least one of its inner views accepts the criteria in dashboard mode, and otherwise
	 * FILTER_CRITERIA_NOT_MATCHED is thrown. Types 2, 3, 4 and 8 go to the analysis-view check.
	 * Any other type except 0 and 6 is parsed against its parent view. On success,
	 * INVOLVED_COLUMNS is set on the request.
	 */
	public static void checkAndThrowIfInvalidFilterCriteria(Long objId,String filterCriteria,ZDBRequest req,boolean isDashBoard) throws Exception
	{
		if(filterCriteria == null || "".equals(filterCriteria))
		{
			return;
		}
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		filterCriteria = parseFCForVars(filterCriteria, req, vc.getDBID());
		int viewType = (int) vc.viewDet[8];
		boolean isMatched = false;
		if(viewType == 7)
		{
			List<Long> dashboardConfigRows = ((DashboardViewConfig)vc).getAllInnerViews(req);

			for(int i=0;i < dashboardConfigRows.size();i++)
			{
				Long innerViewId = dashboardConfigRows.get(i);
				try
				{
					// Passes criteria whose variables are already replaced, so the inner call's
					// parseFCForVars finds no tokens left. Any failure only moves on to the next
					// inner view.
					checkAndThrowIfInvalidFilterCriteria(innerViewId, filterCriteria, req, true);
					isMatched = true;
					break;
				}
				catch(Exception e)
				{
					// try the next inner view
				}
			}
			if(!isMatched)
			{
				throw new ZDBException(FILTER_CRITERIA_NOT_MATCHED, null, null);
			}
			return; 
		}
		if(viewType == 2 || viewType == 3 || viewType == 4 || viewType == 8)
		{
			checkAndThrowIfInValidCriteriaForAnalysisViews(objId,filterCriteria,req,isDashBoard);
		}
		else
		{
			if(viewType != 0 && viewType != 6)
			{
				Long parentViewId =(Long) vc.viewDet[9]; 
				vc = ZDBCacheAPI.getConfig(parentViewId,req);
			}
			SQLQueryContext qc = ZDBDataAPI.getSQLForView((String) vc.viewDet[0], vc, req);
			ZDBReportAPICriteria crit = new ZDBReportAPICriteria();
			crit.refColMap = qc.refColMap;
			
			ZRGraphModel graphModel = vc.getGraphModel(req);
			ZDBZohoCriteriaUniqueColsFetcher ucf = new  ZDBZohoCriteriaUniqueColsFetcher(graphModel, req);
			ZDBReportAPICriteria zohoCRParser  = new ZDBReportAPICriteria(ucf);
			try
			{	
				// The first parse uses the strict mode (fourth argument false). In dashboard mode
				// only, a failed strict parse is retried with that argument true, which allows
				// criteria over related tables.
				zohoCRParser .parseCriteria(filterCriteria, vc, req,false, false, true);
				
			}
			catch(ZDBException ze)
			{	
				if(isDashBoard)
				{
					try
					{
						zohoCRParser .parseCriteria(filterCriteria, vc, req, true, false, true);
					}
					catch(ZDBException zex)
					{
						throwExceptionBasedOnZDBException(zex,filterCriteria);
					}
					
					Set<ZRTable> involvedTablesSet = ucf.getTableSet();
					Iterator<ZRTable> itr = involvedTablesSet.iterator();
					Long objIdToCheck  = (Long) vc.viewDet[5];
					boolean isUnRelated = true;
					while(itr.hasNext())
					{
						String tableName = itr.next().getTableName();
						Object[] tableDet =  graphModel.getTabDetByName(tableName);
						Long viewId = (Long) tableDet[3];
						if(viewId.equals(objIdToCheck))
						{
							isUnRelated = false;
						}						
					}
					// After the lenient parse, criteria that touch the view's own table together
					// with any other table are rejected. Criteria that leave that table out pass
					// here.
					if(isUnRelated == false && involvedTablesSet.size() > 1)
					{
						throw new ZDBException(FILTER_CRITERIA_INVALID,null,null);
					}
				}
				else{
				throwExceptionBasedOnZDBException(ze,filterCriteria);}
			}
			catch(Exception e)
			{
				// Exceptions that are not ZDBException pass to the caller unchanged.
				throw e;
			}

			Set<Long> involvedCols = ucf.getColumnIdsSet();
			req.setAttribute("INVOLVED_COLUMNS",involvedCols);		
		}
	}
	/**
	 * Maps the parser's error numbers to filter-criteria error codes. Only the unknown-column case
	 * keeps the parser's replacement values and the criteria text, and the unknown-table case
	 * keeps the values. Any other number becomes FILTER_CRITERIA_INVALID. The method never returns
	 * normally.
	 */
	private static void throwExceptionBasedOnZDBException(ZDBException ze, String filterCriteria) throws Exception{
		int errorNumCode = ze.errorNumCode;
			if(errorNumCode == 8004)
			{
				throw new ZDBException(UNKNOWN_COLUMN_IN_FILTERCRITERIA, ze.valsToReplace, null,filterCriteria);
			}
			if(errorNumCode == 8003)
			{
				throw new ZDBException(FILTER_CRITERIA_INVALID,null,null);
			}
			if(errorNumCode == 8002)
			{
				throw new ZDBException(FILTERCRITERIA_PARSE_ERROR,null,null);
			}
			if(errorNumCode == 7427)
			{
				throw new ZDBException(UNKNOWN_TABLE_IN_FILTERCRITERIA, ze.valsToReplace, null);
			}
			if(errorNumCode == 7414)
			{
				throw new ZDBException(INVALID_GROUP_FUNC_USE_IN_FILTERCRITERIA, null, null);
			}
			throw new ZDBException(FILTER_CRITERIA_INVALID,null,null);
	}
	public static void checkAndThrowIfInValidCriteriaForAnalysisViews(Long objId,String criteria,ZDBRequest req) throws Exception
	{
		checkAndThrowIfInValidCriteriaForAnalysisViews(objId,criteria,req,false);
	}
	/**
	 * Parses the criteria against the view of the analysis view's first table. Views with more
	 * than one table go straight to the lenient mode, while single-table views try strict first.
	 * If none of the touched tables is among the related tables, the criteria are invalid, or in
	 * dashboard mode they are silently accepted. Otherwise they go on to the structural check.
	 */
	public static void checkAndThrowIfInValidCriteriaForAnalysisViews(Long objId,String criteria,ZDBRequest req,boolean isDashBoard) throws Exception
	{
		AnalysisViewConfig avc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(objId, req);
		ZRGraphModel graphModel = avc.getGraphModel(req);
		Set<ZRTable> criteriaTableSet = new HashSet();
		List<ZRTable> allTablesList = new ArrayList(avc.getAllTableSet(req));
		ZDBZohoCriteriaUniqueColsFetcher ucf = new  ZDBZohoCriteriaUniqueColsFetcher(graphModel, req);
		ZDBReportAPICriteria zohoCRParser  = new ZDBReportAPICriteria(ucf);
		// Table details slot 3 holds the view id used to load that table's config. An analysis
		// view with no tables makes get(0) throw.
		Object[] tabDet = graphModel.getTabDetByName((allTablesList.get(0)).getTableName());
		ViewConfig vc  = ZDBCacheAPI.getConfig( (Long)tabDet[3],req);
		if(allTablesList.size() > 1 ){	zohoCRParser .parseCriteria(criteria, vc, req, true, false, true);}
			else{
			try
			{	
				zohoCRParser .parseCriteria(criteria, vc, req,false, false, true);
				
			}
			catch(ZDBException e)
			{	
				zohoCRParser .parseCriteria(criteria, vc, req, true, false, true);
			}}
		
		criteriaTableSet.addAll(ucf.getTableSet());
		Set<Long> involvedCols = ucf.getColumnIdsSet();
		req.setAttribute("INVOLVED_COLUMNS",involvedCols);
		if(isUnrelatedCriteria(criteriaTableSet,avc.getRelatedTablesSet(req)))
		{
			if(!isDashBoard)
			{
				throw new ZDBException(FILTER_CRITERIA_INVALID,null,null);
			}
			else
			{
				return ;
			}
		}
                
		// An empty allTablesList makes the structural check load the measures, dimensions and
		// graph model from objId itself. isZohoCriteria false picks the filter-criteria error
		// codes.
		checkAndThrowIfInvalidCriteriaForAnalysisViews(objId,new ArrayList(criteriaTableSet),false,req, null, null, new ArrayList<ZRTable>(),null);
	}
	
	/**
	 * Chooses the error to throw by source: ZOHO_CRITERIA entries get
	 * INVALID_ZOHO_CRITERIA_INVOLVED, while other entries get the shared-user or the owner
	 * message, depending on whether the caller owns the graph's database.
	 */
	public static void validateCriteria(ZDBFilterCriteria fc, ZRGraphModel graphModel, ZDBRequest req) throws Exception
    {
        boolean isValidCriteria = isValidCriteria(fc.getCriteriaConfig(req), graphModel, req);
        if(!isValidCriteria)
        {
            if("ZOHO_CRITERIA".equals(fc.getType()))
            {
                throw new ZDBException(INVALID_ZOHO_CRITERIA_INVOLVED, null, null);
            }
            else
            {
                if(!ZDBSecurityAPI.isDBOwner(ZRGraphUtil.getDBID(graphModel), req))
                {
                    throw new ZDBException(FILTER_CRITERIA_INVALID_FORSHAREDUSERS,null,null);
                }
                else
                {
                    throw new ZDBException(FILTER_CRITERIA_INVALID, null, null);
                }
            }
        }
    }
        
         /**
          * The first name in the sorted list is the base. Every other distinct table must be a
          * child of the base and must not relate to it many-to-many, checked with the optional
          * OBJID request parameter. A single table is always valid. An empty list makes get(0)
          * throw.
          */
         public static boolean isValidCriteria( CriteriaConfig criteriaConf, ZRGraphModel graphModel, ZDBRequest req) throws Exception
         {
            boolean isValidCriteria = true;
            List<String> criTblList = criteriaConf.getSortedTableNameList();
            String baseTable = criTblList.get(0);
            Long baseTableId = graphModel.getTableIdFromTblName(baseTable);
            int is = criTblList.size();
            for( int i = 1; i < is; i++)
            {
                String parTable=criTblList.get(i);
                Long parTableId = graphModel.getTableIdFromTblName(parTable);
                if ( !parTable.equals( baseTable ) )
                {
                    if ( !ZRGraphUtil.isChild( graphModel, parTableId, baseTableId ) )
                    {
                        isValidCriteria = false;
                        break;
                    }
                    else
                    {
                        if ( ZAVUDUtil.isRelTypeManyToManyForRelatedTbls( graphModel, baseTableId, parTableId, req.getOptionalLongParam("OBJID"), req ) )
                        {
                            isValidCriteria = false;
                            break;
                        }
                    }
                }
            }
            return isValidCriteria;
         }
	
	/**
	 * Checks that criteria over several tables can be joined for this report. When allTablesList
	 * is empty, measures, dimensions and the graph model are loaded from objId first. For a
	 * dashboard only the graph model is loaded. The criteria tables must form a chain under the
	 * first one after sorting. A second check then runs, its form depending on whether AQL is
	 * enabled.
	 */
	public static void checkAndThrowIfInvalidCriteriaForAnalysisViews(Long objId,List<ZRTable> criteriaTablesList,boolean isZohoCriteria,ZDBRequest req, List<ZRTable> allMeaList, List<ZRTable> selDimList, List<ZRTable> allTablesList, ZRGraphModel graphModel) throws Exception
	{
		if(allTablesList.isEmpty())
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			if(vc instanceof AnalysisViewConfig)
			{
				AnalysisViewConfig avc = (AnalysisViewConfig) vc;
				graphModel = avc.getGraphModel(req);
				allMeaList = avc.getMeaTableList(req);
				selDimList = avc.getSelDimTableList(req);
				allTablesList = new ArrayList(avc.getAllTableSet(req));
			}
			else if(vc instanceof DashboardViewConfig)
			{
				DashboardViewConfig dvc = (DashboardViewConfig) vc;
				graphModel = dvc.getGraphModel(req);
			}
		}
		Long dbId = ZRGraphUtil.getDBID(graphModel);
      // The sort changes the caller's list in place, so it is done while holding that list's lock.
      // Later steps rely on element 0 being the base table.
      synchronized (criteriaTablesList)
      {
		Collections.sort(criteriaTablesList, new TableComparator(graphModel));
      }
		ZRTable baseCriTable = criteriaTablesList.get(0);
		String baseCriteriaTableName = baseCriTable.getTableName();
		int is = criteriaTablesList.size();
		// Every other criteria table must be a child of the base. A non-child throws one of three
		// codes, and a child joined many-to-many throws MULTI_TABLE_CRITERIA_NOT_POSSIBLE_NXN.
		for ( int i = 1; i < is; i++)
		{
			ZRTable parTable = criteriaTablesList.get(i);
			Long parTableId = graphModel.getTableIdFromTblName(parTable.getTableName());
			Long baseTableId = graphModel.getTableIdFromTblName(baseCriteriaTableName);
			if(!parTable.getTableName().equals(baseCriteriaTableName))
			{
				if(!ZRGraphUtil.isChild(graphModel, parTableId, baseTableId))
				{
					if(isZohoCriteria)
					{
						throw new ZDBException(INVALID_ZOHO_CRITERIA_INVOLVED, null, null);
					}
					if(!ZDBSecurityAPI.isDBOwner(dbId, req))
					{
						throw new ZDBException(FILTER_CRITERIA_INVALID_FORSHAREDUSERS,null,null);
					}
					else
					{
						throw new ZDBException(FILTER_CRITERIA_INVALID, null, null);
					}
				}
				else if (ZAVUDUtil.isRelTypeManyToManyForRelatedTbls(graphModel, baseTableId, parTableId, objId, req))
				{
					throw new ZDBException(MULTI_TABLE_CRITERIA_NOT_POSSIBLE_NXN,null,null);
				}
			}
			
		}
		// Without AQL and with measures, the base criteria table must be a child of at least one
		// measure table. If it is not, it must be a child of every selected dimension table.
		// Without measures, all report and criteria tables together must form a chain or have a
		// common child.
		if(!ZAQueryDataUtil.enableAQL(ZRGraphUtil.getDBID(graphModel),req))
		{
			boolean canApply = false;
			if(!allMeaList.isEmpty())
			{
				ZRTable baseTable = criteriaTablesList.get(0);
				String criteriaTableName = baseTable.getTableName();
				Iterator<ZRTable> meaTableIte = allMeaList.iterator();
				while(meaTableIte.hasNext())
				{
					ZRTable meaTable = meaTableIte.next();
					Long parentTableId = graphModel.getTableIdFromTblName(meaTable.getTableName());
					Long childTableId = graphModel.getTableIdFromTblName(criteriaTableName);
					if(ZRGraphUtil.isParentChild(graphModel, parentTableId, childTableId))
					{
						canApply = true;
						break;
					}
				}
				if(!canApply)
				{
					// Starts as true, so an empty dimension list accepts the criteria. Any single
					// dimension table that is not a parent of the criteria table rejects it.
					canApply = true;
					int j = selDimList.size();
					for(int i = 0 ; i < j ; i++)
					{
						String parTable=selDimList.get(i).getTableName(); 
						Long parentTableId = graphModel.getTableIdFromTblName(parTable);
						Long childTableId = graphModel.getTableIdFromTblName(criteriaTableName);
						if(!ZRGraphUtil.isParentChild(graphModel, parentTableId, childTableId))
						{
							canApply = false;
							break;
						}
					}
					if(!canApply)
					{
						if(isZohoCriteria)
						{
							throw new ZDBException(INVALID_ZOHO_CRITERIA_INVOLVED, null, null);
						}
						if(!ZDBSecurityAPI.isDBOwner(dbId, req))
						{
							throw new ZDBException(FILTER_CRITERIA_INVALID_FORSHAREDUSERS,null,null);
						}
						else
						{
							throw new ZDBException(FILTER_CRITERIA_INVALID, null, null);
						}
					}
				}
			}
			else
			{
				List<ZRTable> tableList = new ArrayList();
				tableList.addAll(allTablesList);
				tableList.addAll(criteriaTablesList);
				Collections.sort(tableList, new TableComparator(graphModel));
				if(tableList.size() > 0)
				{
					ZRTable baseTable = tableList.get(0);
					List<Long> tableIdList = new ArrayList(tableList.size());
					for(ZRTable tableName : tableList)
					{
						// Slot 1 of each table's details gives the table id used by the
						// common-child search below.
						tableIdList.add( (Long)ZRGraphUtil.getTableDetByTableName(graphModel,tableName.getTableName())[1]);
					}
					int is1 = tableList.size();
					for(int i=1 ; i< is1; i++)
					{
						ZRTable parTable = tableList.get(i);
						Long parTableId = graphModel.getTableIdFromTblName(parTable.getTableName());
						if(!parTable.getTableName().equals(baseTable.getTableName()))
						{
							if(!ZRGraphUtil.isChild(graphModel, parTableId, graphModel.getTableIdFromTblName(baseTable.getTableName())))
							{
								// Tried only when some table is not under the base. Null means
								// these tables share no common child, so the criteria cannot be
								// joined.
								Long includeCommonChildtable = ZRGraphUtil.getCommonChildsBtwParents(graphModel,tableIdList);
								if(includeCommonChildtable == null)
								{
									if(isZohoCriteria)
									{
										throw new ZDBException(INVALID_ZOHO_CRITERIA_INVOLVED, null, null);
									}
									if(!ZDBSecurityAPI.isDBOwner(dbId, req))
									{
										throw new ZDBException(FILTER_CRITERIA_INVALID_FORSHAREDUSERS,null,null);
									}
									else
									{
										throw new ZDBException(FILTER_CRITERIA_INVALID, null, null);
									}
								}
								// Once a common child is found, the method returns without
								// checking the rest of the tables.
								return;
							}
						}
					}
				}
			}
		}
            else
            {
                // Collect selected dims, filter dims and measures
                Set<Long> selDim = new HashSet();
                // With AQL, every table is turned into an id set: selected dimensions, the
                // criteria's base table as the filter dimension, and measures. These are passed to
                // validateAQL with an empty fourth set. A false result throws the same three codes
                // chosen by criteria source and ownership.
                Set<Long> filDim = new HashSet();
                Set<Long> selMea = new HashSet();
                ZRTable baseTable = criteriaTablesList.get(0);
                String criteriaTableName = baseTable.getTableName();		
                filDim.add(ZRGraphUtil.getTableIdByTableName(graphModel, criteriaTableName));		
                for(ZRTable tbl : selDimList) 
                {
                    String tblName = tbl.getTableName();
                    selDim.add(ZRGraphUtil.getTableIdByTableName(graphModel,tblName));
                }
                for(ZRTable tbl : allMeaList) 
                {
                    String tblName = tbl.getTableName();
                    selMea.add(ZRGraphUtil.getTableIdByTableName(graphModel,tblName));
                }

                boolean status = ZRRelUtil.validateAQL(selDim, filDim, selMea, new HashSet(), graphModel);
                if(status==false){
                    if(isZohoCriteria)
                    {
                         throw new ZDBException(INVALID_ZOHO_CRITERIA_INVOLVED, null, null);
                    }
                    if(!ZDBSecurityAPI.isDBOwner(dbId, req))
                    {
                         throw new ZDBException(FILTER_CRITERIA_INVALID_FORSHAREDUSERS,null,null);
                    }
                    else
                    {
                         throw new ZDBException(FILTER_CRITERIA_INVALID, null, null);
                    }
                }
            }
        }

	/**
	 * Returns true when no criteria table name is in the related set, so an empty criteria set
	 * counts as unrelated. A single match is enough to return false.
	 */
	public static boolean isUnrelatedCriteria(Set<ZRTable> criTableSet, Set<String> relatedTablesSet) throws Exception
	{
		boolean isUnrelated = true;
		Iterator<ZRTable> criTabIte = criTableSet.iterator();
		while(criTabIte.hasNext())
		{
			String criTable = criTabIte.next().getTableName();
			if(relatedTablesSet.contains(criTable))
			{
				isUnrelated = false;
				break;
			}
		}
		return isUnrelated;
	}
	
	/**
	 * Returns true only when the view sits in a container, the criteria parse in lenient mode, and
	 * none of the touched tables belongs to viewDet[5] of the resolved view. A view outside any
	 * container, a parse failure or any other exception returns false, so the criteria are kept.
	 */
	public static boolean isFilterCriteriaNotRelatedForGridViews(Long objId,String filterCriteria,ZDBRequest req)
	{
		boolean isUnRelated = false;
		try
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			// The copy keeps the original view for the container lookup after vc is replaced by
			// its parent config.
			ViewConfig curvc = vc.createCopy();
			int viewType = (int) vc.viewDet[8];
			if(viewType != 0 && viewType != 6)
			{
				Long parentViewId =(Long) vc.viewDet[9]; 
				vc = ZDBCacheAPI.getConfig(parentViewId,req);
			}
			ZDBDataAPI.getSQLForView((String) vc.viewDet[0], vc, req);
			Long containerObjId = ZDBPermissionsHandler.getContainerIdIfPresent(curvc, req);
			if(containerObjId == null)
			{
				return isUnRelated;
			}
			
			ZRGraphModel graphModel = vc.getGraphModel(req);
			ZDBZohoCriteriaUniqueColsFetcher ucf = new  ZDBZohoCriteriaUniqueColsFetcher(graphModel, req);
			ZDBReportAPICriteria zohoCRParser  = new ZDBReportAPICriteria(ucf);
			zohoCRParser .parseCriteria(filterCriteria, vc, req,true, false, true);
		
			Set<ZRTable> involvedTablesSet = ucf.getTableSet();
			Iterator<ZRTable> itr = involvedTablesSet.iterator();
			Long objIdToCheck  = (Long) vc.viewDet[5];
			isUnRelated = true;
			while(itr.hasNext())
			{
				String tableName = itr.next().getTableName();
				Object[] tableDet =  graphModel.getTabDetByName(tableName);
				Long viewId = (Long) tableDet[3];
				if(viewId.equals(objIdToCheck))
				{
					isUnRelated = false;
				}						
			}
			// Both returns give the same isUnRelated value, which is true when no touched table
			// maps to the view's own object id. That includes the case of a single other table.
			if(isUnRelated == false || involvedTablesSet.size() ==1)
			{
				return isUnRelated;
			}
		
		}
		catch(Exception e)
		{
			return false;
		}
		return isUnRelated;
	}
	
	/**
	 * Types 0 and 6 give the view itself, and type 1 gives its parent. Types 2 to 5 give the
	 * related tables of the analysis view, type 7 gives every related table of the dashboard, and
	 * any other type gives an empty list.
	 */
	public static List<Long> getInvolvedObjIds(Long objId, ZDBRequest req) throws Exception
	{
		List<Long> objIds = new ArrayList<Long>();
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		int viewType = (int) vc.viewDet[8];
		
		switch(viewType)
		{
			case 0 :
			case 6 :
				objIds.add(objId);
				break;
			case 1 :
				Long parentViewId = (Long) vc.viewDet[9];
				objIds.add(parentViewId);
				break;
			case 2 :
			case 3 :
			case 4 :
			case 5 :
				objIds.addAll(getRelatedTablesList(objId,req));
				break;
			case 7 :
				objIds.addAll(ZDBDashboardUtil.getAllRelatedTableObjIds(objId, req));
				break;
			default :
				break;
		}
		return objIds;
	}
	
	/**
	 * Turns each related table name into the view id in slot 3 of its relationship details. The
	 * list is empty when the analysis view has no tables.
	 */
	public static List<Long> getRelatedTablesList(Long objId, ZDBRequest req) throws Exception{
		AnalysisViewConfig avc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(objId, req);
		List<Long> objIds = new ArrayList();
		if(avc.getAllTableSet(req).size() > 0)
		{
			Set<String> tableNameSet =avc.getRelatedTablesSet(req);
			Iterator<String> ite = tableNameSet.iterator();
			while(ite.hasNext())
			{
				Object[] tabDet = (avc.getRelationshipData(req)).getTabDetByName((ite.next())); 
				objIds.add((Long)tabDet[3]);
			}
		}
		return objIds;
	}
	
	/**
	 * A null wrapper, meaning an owner or no restriction, counts as valid. Entries with null
	 * criteria pass, because the check returns early for them. Any exception from any entry gives
	 * false.
	 */
	public static boolean fetchFilterCriteriaAndCheckIfValid(Long objId, ZDBRequest req) throws Exception
	{
		ZDBFilterCriteriaWrapper zdbfcw = getFilterCriteriaForView(objId,req);
		if(zdbfcw == null)
		{
			return true;
		}
		Set filterCriteriaSet = zdbfcw.getAllFilterCriteria();
		Iterator itr = filterCriteriaSet.iterator();
		try
		{
			while(itr.hasNext())
			{
			ZDBFilterCriteria fc = (ZDBFilterCriteria) itr.next();
			checkAndThrowIfInvalidFilterCriteria(objId,fc.getCriteria(), req);
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Turns a false result into FILTER_CRITERIA_INVALID_FORSHAREDUSERS, whichever entry or error
	 * caused it.
	 */
	public static void fetchFilterCriteriaAndThrowIfInvalid(Long objId, ZDBRequest req) throws Exception
	{
		boolean isValidFilterCriteria = fetchFilterCriteriaAndCheckIfValid(objId, req);
		if(!isValidFilterCriteria)
		{
			throw new ZDBException(FILTER_CRITERIA_INVALID_FORSHAREDUSERS,null,null);
		}
	}
	
	public static String andCriteriaArray(String[] criteriaArray) throws Exception
	{
		return mergeCriteriaArray(criteriaArray,"AND"); //No I18N
	}
	
	public static String orCriteriaArray(String[] criteriaArray) throws Exception
	{
		return mergeCriteriaArray(criteriaArray,"OR"); //No I18N
	}
	
	/**
	 * Skips null and empty items, wraps each kept item and then the whole result in parentheses.
	 * For example, ["a", null, "", "b"] with AND gives ((a) AND (b)). If nothing is kept the
	 * result is "", which lets nested merges drop empty groups.
	 */
	private static String mergeCriteriaArray(String[] criteriaArray, String operation) throws Exception
	{
		StringBuilder appendedCriteria = new StringBuilder("");
		boolean criteriaFormed = false;
		for(String criteria : criteriaArray)
		{
			if((criteria != null) && (!"".equals(criteria)))
			{
				if(criteriaFormed)
				{
					appendedCriteria.append(" ");
					appendedCriteria.append(operation);
					appendedCriteria.append(" ");
				}		
				appendedCriteria.append("(");
				appendedCriteria.append(criteria);
				appendedCriteria.append(")");
				criteriaFormed = true;
			}

		}
		if(criteriaFormed)
		{
			return "("+appendedCriteria.toString()+")";
		}
		return "";
	}
	
	/**
	 * Unlike mergeCriteriaArray, items are not wrapped one by one and are not checked for empty
	 * text. ["x", "y"] with OR gives (x OR y). A null or empty list gives "".
	 */
	private static String criteriaListMerge(List criteria, String operation)
	{
		if(criteria == null || criteria.size() < 1 )
		{
			return "";
		}
		StringBuilder resultstr = new StringBuilder("");
		boolean criteriaFormed = false;
		Iterator itr = criteria.iterator();
		while(itr.hasNext())
		{
			String cri = (String) itr.next();
			if(criteriaFormed)
			{
				resultstr.append(" ");
				resultstr.append(operation);
				resultstr.append(" ");
			}
			else 
			{
				criteriaFormed = true;
			}
			resultstr.append(cri);
		}
		
		if(criteriaFormed)
		{
			return "("+resultstr.toString()+")";
		}
		return "";
	}
	
	public static String constructFilterCriteriaString(Set<ZDBFilterCriteria> filterCriteriaSet) throws Exception
	{
		if(ZDBSecurityAPI.isFilterCriteriaRefiningEnabled())
		{
			return _constructFilterCriteriaString(filterCriteriaSet);
		}
		else
		{	
			return _constructFilterCriteriaStringOld(filterCriteriaSet);
		}
	}
	public static String constructFilterCriteriaStringFromFCVsCriMap(HashMap fcVsCriMap) throws Exception
	{
		if(ZDBSecurityAPI.isFilterCriteriaRefiningEnabled())
		{
			return _constructFilterCriteriaString(fcVsCriMap);
		}
		else
		{	
			return _constructFilterCriteriaStringOld(fcVsCriMap);
		}
	}
	/**
	 * Accepts either a Set of criteria or a HashMap from criteria to rendered SQL, with map values
	 * replacing getCriteria. Entries with null text or an unlisted type are dropped. Share and
	 * public are ORed, container and container-public are ORed, and parent and parent-public are
	 * ORed. These groups are ANDed, then ORed with private-link and web-tab criteria, and finally
	 * ANDed with ZOHO and VUD criteria. For example, share A, public B, container C and private
	 * link P give the logic ((A OR B) AND C) OR P.
	 */
	private static String _constructFilterCriteriaString(Object obj) throws Exception
	{
		List sharecri = new ArrayList();
		List contcri = new ArrayList();
		List pubcri = new ArrayList();
		List parcri = new ArrayList();
		List conpubcri = new ArrayList();
		List parpubcri = new ArrayList();
		List zohocri = new ArrayList();
		List sfembedcri = new ArrayList();
		List privatelinkcri = new ArrayList();
		List vudsearchcri = new ArrayList();
		List vudcolumncri = new ArrayList();
			Iterator itr = null;
			boolean isMap = true;
			if(obj instanceof Set )
			{
				isMap = false;
				itr = ((Set)obj).iterator();
			}
			else if(obj instanceof HashMap )
			{
				isMap = true;
				itr = ((HashMap) obj).keySet().iterator();
			}
			while(itr.hasNext())
			{
				ZDBFilterCriteria fc = (ZDBFilterCriteria) itr.next();
				String criteria;
				if(isMap)
				{
					HashMap fcVsCriMap = (HashMap) obj;
					criteria = (String) fcVsCriMap.get(fc);
				}
				else
				{
					criteria = fc.getCriteria();
				}
				if(criteria == null)
				{
					continue;
				}
				if(fc.getType().equals("SHARE_CRITERIA"))
				{
					sharecri.add(criteria);
				}
				else if(fc.getType().equals("PUBLIC_CRITERIA"))
				{
					pubcri.add(criteria);
				}
				else if(fc.getType().equals("CONTAINER_CRITERIA"))
				{
					contcri.add(criteria);
				}
				else if(fc.getType().equals("CONTAINER_PUBLIC_CRITERIA"))
				{
					conpubcri.add(criteria);
				}
				else if(fc.getType().equals("PARENT_SHARE_CRITERIA"))
				{
					parcri.add(criteria);
				}
				else if(fc.getType().equals("PARENT_PUBLIC_CRITERIA"))
				{
					parpubcri.add(criteria);
				}
				else if(fc.getType().equals("PRIVATELINK_CRITERIA"))
				{
					privatelinkcri.add(criteria);
				}
				else if(fc.getType().equals("ZOHO_CRITERIA"))
				{
					zohocri.add(criteria);
				}
				else if(fc.getType().equals("SF_WEBTAB_CRITERIA"))
				{
					sfembedcri.add(criteria);
				}
				else if(fc.getType().equals("VUD_OVERALL_SEARCH_CRITERIA"))
				{
					vudsearchcri.add(criteria);
				}
				else if(fc.getType().equals("VUD_COLUMN_FILTER_CRITERIA"))
				{
					vudcolumncri.add(criteria);
				}
			}
			// Each type pair is merged into one flat OR group before the AND step, so a public
			// entry widens only its matching share group.
			String sharecriteria = criteriaListMerge(new ArrayList<String>(){{addAll(sharecri);addAll(pubcri);}},"OR");
			String containercriteria = criteriaListMerge(new ArrayList<String>(){{addAll(conpubcri);addAll(contcri);}},"OR");
			String parentcriteria = criteriaListMerge(new ArrayList<String>(){{addAll(parcri);addAll(parpubcri);}},"OR");
			String zohocriteria = criteriaListMerge(zohocri,"OR");
			String vudsearchcriteria = criteriaListMerge(vudsearchcri,"OR");
			String vudcolumncriteria = criteriaListMerge(vudcolumncri,"OR");
			String privatelinkcriteria = criteriaListMerge(privatelinkcri,"OR");
			String sfEmbedcriteria = criteriaListMerge(sfembedcri,"OR");
			String usercriteria = andCriteriaArray(new String[] {sharecriteria,containercriteria,parentcriteria});
			String userAndPriCriteria = orCriteriaArray(new String[] {usercriteria,privatelinkcriteria,sfEmbedcriteria});
			return andCriteriaArray(new String[] {userAndPriCriteria,zohocriteria,vudsearchcriteria,vudcolumncriteria});
			
	
	}
	
	/**
	 * Entries with operation "and" are ANDed together, all others are ORed, and the two groups are
	 * ORed. For example, and A, and B, or C gives (((A) AND (B)) OR (C)).
	 */
	private static String _constructFilterCriteriaStringOld(Object obj) throws Exception
	{
		// Entries with null text are skipped. Every other entry needs a non-null operation, as set
		// by addFilterCriteriaListInWrapper, since it is compared with "and".
		String andCriteria = "";
		String orCriteria = "";
		boolean anded = false;
		boolean ored = false;
		boolean isMap = true;
		Iterator itr = null;
		
		if(obj instanceof Set )
		{
			isMap = false;
			itr = ((Set)obj).iterator();
		}
		else if(obj instanceof HashMap )
		{
			isMap = true;
			itr = ((HashMap) obj).keySet().iterator();
		}
		
		while(itr.hasNext())
		{
			ZDBFilterCriteria fc = (ZDBFilterCriteria) itr.next();
			String criteria = null;
			if(isMap)
			{
				HashMap fcVsCriMap = (HashMap) obj;
				criteria = (String) fcVsCriMap.get(fc);
			}
			else
			{
				criteria = fc.getCriteria();
			}
			if(criteria == null)
			{
				continue;
			}
			if(fc.getOperation().equals("and")) //No I18n
			{
				if(anded)
				{
					andCriteria = andCriteria + " AND ";
				}
				andCriteria = andCriteria + "(" + criteria + ")";
				anded = true;
			}
			else 
			{
				if(ored)
				{
					orCriteria = orCriteria + " OR ";
				}
				orCriteria = orCriteria + criteria;
				ored = true;
			}
		}
		return orCriteriaArray(new String[]{andCriteria,orCriteria});
	}

	/**
	 * The refining flag also decides how parent criteria are collected: the newer path fetches
	 * them only for entries with includeParent set.
	 */
	public static String getFilterCriteriaStringForGridViews(Long viewId, ZDBRequest req) throws Exception
	{
		if(ZDBSecurityAPI.isFilterCriteriaRefiningEnabled())
		{
			return _getFilterCriteriaStringForGridViews(viewId, req);
		}
		else
		{	
			return _getFilterCriteriaStringForGridViewsOld(viewId, req);
		}
	}
	
	/**
	 * Combines the view's entries with the wrapper's entries for the parent view when the view
	 * type is not 7, 6 or 0. Entries judged unrelated by isFilterCriteriaNotRelatedForGridViews
	 * are dropped. Returns null when the wrapper is null, nothing is left, or the rendered string
	 * is empty.
	 */
	public static String _getFilterCriteriaStringForGridViewsOld(Long viewId, ZDBRequest req) throws Exception
	{
		
		ZDBFilterCriteriaWrapper zdbFilterCriteriaWrapper = getFilterCriteriaForView(viewId,req);
		if(zdbFilterCriteriaWrapper == null)
		{
			return null;
		}
		Set zdbFilterCriteriaSet = new HashSet();
		Set zdbFilterCriteriaSetForView = zdbFilterCriteriaWrapper.getAllFilterCriteria();
		zdbFilterCriteriaSet.addAll(zdbFilterCriteriaSetForView);
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
		int viewType = (int) vc.viewDet[8];
		if((viewType != 7) && viewType != 6 && (viewType != 0 ))
		{
			Long parentViewId =(Long) vc.viewDet[9]; 
			ZDBFilterCriteriaWrapper zdbFilterCriteriaWrapperForParent = zdbFilterCriteriaWrapper.getFilterCriteriaForParentViewId(parentViewId,req);
			if(zdbFilterCriteriaWrapperForParent != null)
			{
				Set zdbFilterCriteriaSetForParent = zdbFilterCriteriaWrapperForParent.getAllFilterCriteria();
				zdbFilterCriteriaSet.addAll(zdbFilterCriteriaSetForParent);
			}
		}
		Iterator itr = zdbFilterCriteriaSet.iterator();
		Set<ZDBFilterCriteria> validFilterCriteriaSet = new HashSet();
		while(itr.hasNext())
		{
			ZDBFilterCriteria zfc = (ZDBFilterCriteria) itr.next();
			boolean isFilterCriteriaNotRelated = isFilterCriteriaNotRelatedForGridViews(viewId,zfc.getCriteria(),req);
			if(!isFilterCriteriaNotRelated)
			{
				validFilterCriteriaSet.add(zfc);
			}	
		}
		if(validFilterCriteriaSet == null || validFilterCriteriaSet.isEmpty())
		{
			return null;
		}
		String filterCriteria = constructFilterCriteriaString(validFilterCriteriaSet);
		if(filterCriteria == null || "".equals(filterCriteria))
		{
			return null;
		}
		return filterCriteria;
	}
	
	/**
	 * Like the older variant, except the parent view's criteria are fetched with this view as
	 * childId. They are fetched only when an entry has includeParent true, once for each such
	 * entry, into the same set. Returns null when the wrapper is null, nothing related is left, or
	 * the rendered string is empty.
	 */
	public static String _getFilterCriteriaStringForGridViews(Long viewId, ZDBRequest req) throws Exception
	{
		
		ZDBFilterCriteriaWrapper zdbFilterCriteriaWrapper = getFilterCriteriaForView(viewId,req);
		if(zdbFilterCriteriaWrapper == null)
		{
			return null;
		}
		Set zdbFilterCriteriaSet = new HashSet();
		// A separate copy is iterated so that adding parent entries to zdbFilterCriteriaSet cannot
		// change the set being looped over.
		Set zdbFilterCriteriaSetclone = new HashSet();
		Set zdbFilterCriteriaSetForView = zdbFilterCriteriaWrapper.getAllFilterCriteria();
		zdbFilterCriteriaSet.addAll(zdbFilterCriteriaSetForView);
		zdbFilterCriteriaSetclone.addAll(zdbFilterCriteriaSetForView);
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
		int viewType = (int) vc.viewDet[8];
		Iterator itr1 = zdbFilterCriteriaSetclone.iterator();
		while(itr1.hasNext())
		{
		ZDBFilterCriteria zfc = (ZDBFilterCriteria) itr1.next();
		if(zfc.isIncludeParentCriteria() ==true)
		{
		if((viewType != 7) && viewType != 6 && (viewType != 0 ))
		{
			Long parentViewId =(Long) vc.viewDet[9]; 
			ZDBFilterCriteriaWrapper zdbFilterCriteriaWrapperForParent = getFilterCriteriaForView(parentViewId,req,viewId);
			if(zdbFilterCriteriaWrapperForParent != null)
			{
				Set zdbFilterCriteriaSetForParent = zdbFilterCriteriaWrapperForParent.getAllFilterCriteria();
				zdbFilterCriteriaSet.addAll(zdbFilterCriteriaSetForParent);
			}
		}
		}
		}
		Iterator itr = zdbFilterCriteriaSet.iterator();
		Set<ZDBFilterCriteria> validFilterCriteriaSet = new HashSet();
		while(itr.hasNext())
		{
			ZDBFilterCriteria zfc = (ZDBFilterCriteria) itr.next();
			boolean isFilterCriteriaNotRelated = isFilterCriteriaNotRelatedForGridViews(viewId,zfc.getCriteria(),req);
			if(!isFilterCriteriaNotRelated)
			{
				validFilterCriteriaSet.add(zfc);
			}	
		}
		if(validFilterCriteriaSet == null || validFilterCriteriaSet.isEmpty())
		{
			return null;
		}
		String filterCriteria = constructFilterCriteriaString(validFilterCriteriaSet);
		if(filterCriteria == null || "".equals(filterCriteria))
		{
			return null;
		}
		return filterCriteria;
	}
	/**
	 * Each result row is [permRowId, objId holding the criteria, stored criteria text], found for
	 * any column of the renamed table. The criteria object comes from the reserved permId map. Its
	 * rewritten text is saved together with the old text, and the owning view's config is marked
	 * as modified.
	 */
	public static void updateFilterCriteriaTablesOnTableRename(Long objId, HashMap tableMap,ZDBRequest request) throws Exception
	{
		List filterCriteriaList = getInvolvedFilterCriteriaListForTable(objId, request);
		int j = filterCriteriaList.size();
		for(int i=0;i<j;i++)
		{
			Object[] oldFilterCriteriaInfo = (Object[]) filterCriteriaList.get(i);
			Long permRowId = (Long) oldFilterCriteriaInfo[0];
			Long filterCriteriaObjId = (Long) oldFilterCriteriaInfo[1];
			String oldFilterCriteria = (String) oldFilterCriteriaInfo[2]; 
			ViewConfig vc = ZDBCacheAPI.getConfig(filterCriteriaObjId, request);
			HashMap filterCriteriaMap = vc.getFilterCriteria(request);
			HashMap permIdVsFCMap = (HashMap) filterCriteriaMap.get("___ZDB_PERMID_VS_FC_MAP");
			ZDBFilterCriteria fc = (ZDBFilterCriteria) permIdVsFCMap.get(permRowId);
			String newFilterCriteria = updateFilterCriteriaTables(objId, fc, tableMap, request);
			updateFilterCriteria(oldFilterCriteria, newFilterCriteria,permRowId);
			ZDBCacheAPI.setConfigModified(filterCriteriaObjId,request);
		}
	}

	/**
	 * modColsMap keys are column ids used to find the affected criteria rows. oldNewColsMap drives
	 * the rewrite, which is saved and marked the same way as for table renames.
	 */
	public static void updateFilterCriteriaColNamesOnColumnRename(Long objId, HashMap modColsMap, HashMap oldNewColsMap,ZDBRequest request) throws Exception
	{
			List filterCriteriaList = getInvolvedFilterCriteriaListForColumn(modColsMap, request);
			int j = filterCriteriaList.size();
			for(int i=0;i<j;i++)
			{
				Object[] oldFilterCriteriaInfo = (Object[]) filterCriteriaList.get(i);
				Long permRowId = (Long) oldFilterCriteriaInfo[0];
				Long filterCriteriaObjId = (Long) oldFilterCriteriaInfo[1];
				String oldFilterCriteria = (String) oldFilterCriteriaInfo[2]; 
				ViewConfig vc = ZDBCacheAPI.getConfig(filterCriteriaObjId, request);
				HashMap filterCriteriaMap = vc.getFilterCriteria(request);
				HashMap permIdVsFCMap = (HashMap) filterCriteriaMap.get("___ZDB_PERMID_VS_FC_MAP");
				ZDBFilterCriteria fc = (ZDBFilterCriteria) permIdVsFCMap.get(permRowId);
				String newFilterCriteria = updateFilterCriteriaColumns(objId,fc, oldNewColsMap, request);
				updateFilterCriteria(oldFilterCriteria, newFilterCriteria,permRowId);
				ZDBCacheAPI.setConfigModified(filterCriteriaObjId,request);
			}
	}
	
	/**
	 * Marks the config of every object returned by the ZDBGetObjIdsWithInvolvedColumn query as
	 * modified. req is used only for that marking.
	 */
	public static void updateObjIdsWithInvolvedFilterCriteriaColumn(Long colId, ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdsWithInvolvedColumn", new Object[][]{{"COLID",colId}});
		List objIds = SQLQueryAPI.getAsList(sql, 1, null);
		int j = objIds.size();
		for(int i=0;i<j;i++)
		{
			Long objId =(Long) objIds.get(i);
			ZDBCacheAPI.setConfigModified(objId,req);
		}
	}
	
	/**
	 * True when at least one permission row's criteria uses the column. A null query result counts
	 * as not involved.
	 */
	public static boolean isColumnInvolved(Long colId, ZDBRequest req) throws Exception
	{
		List involvedPermRows = getInvolvedColumnPermRowIds(colId);
		return ((involvedPermRows != null) && (involvedPermRows.size() > 0));
	}
	
	private static List getInvolvedColumnPermRowIds(Long colId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetInvolvedColsPermsRowsIds", new Object[][]{{"COLID",colId}});
		List permRowIds = SQLQueryAPI.getAsList(sql, 1, null);
		return permRowIds;
	}	
	public static HashMap<Long, Set<Long>> getTableIdsVsColIdMapFromPermId(long permId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetInvolvedColDetailsForPermId", new Object[][]{{"PERMROWID",permId}});
		List<Object[]> involvedTableIdsListOfArray = SQLQueryAPI.getAsListOfArray(sql, null);
		return constructTableIdVsColIdMap(involvedTableIdsListOfArray);
	}
	
	/**
	 * Groups [tableId, colId] rows by table. For example, rows [1,10], [1,11], [2,20] give
	 * {1:{10,11}, 2:{20}}. A repeated pair is stored once, since the values are sets.
	 */
	public static HashMap<Long, Set<Long>> constructTableIdVsColIdMap(List<Object[]> involvedTableIdsListOfArray) throws Exception
	{
		HashMap<Long, Set<Long>> tableIdVsColIdMap = new HashMap();
		int j = involvedTableIdsListOfArray.size();
		for(int i=0;i<j;i++)
		{
			Object[] tableIdColIdInfo = involvedTableIdsListOfArray.get(i);
			Long tableId = (Long) tableIdColIdInfo[0];
			Long colId = (Long) tableIdColIdInfo[1];
			Object obj = tableIdVsColIdMap.get(tableId);
			Set<Long> colIdSet = null;
			if(obj == null)
			{
				colIdSet = new HashSet();
				tableIdVsColIdMap.put(tableId, colIdSet);
			}
			else
			{
				colIdSet = (Set<Long>) obj;
			}
			colIdSet.add(colId);
		}
		return tableIdVsColIdMap;
	}
	
	
	/**
	 * Only the keys of modColsMap are used, as column ids. The values and req are not read here.
	 */
	private static List<Object[]> getInvolvedFilterCriteriaListForColumn(HashMap modColsMap,ZDBRequest req) throws Exception
	{
		Iterator itr = modColsMap.keySet().iterator();
		List colIds = new ArrayList();
		while(itr.hasNext())
		{
			Long colId = (Long) itr.next();
			colIds.add(colId);
		}
		return getInvolvedFilterCriteriaList(colIds);
	}
		
	/**
	 * Slot 0 of each view column is its id, so every column of the table is checked for criteria
	 * that use it.
	 */
	private static List<Object[]> getInvolvedFilterCriteriaListForTable(Long objId, ZDBRequest req) throws Exception
	{
		 ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		 List viewCols = vc.viewCols;
		 List<Long> colIds = new ArrayList();
		 int j = viewCols.size();
		 for(int i = 0;i<j;i++)
		 {
			 Object[] viewColInfo = (Object[]) viewCols.get(i);
			 Long colId = (Long) viewColInfo[0];
			 colIds.add(colId);
		 }
		 return getInvolvedFilterCriteriaList(colIds);
	}
	
	private static List<Object[]> getInvolvedFilterCriteriaList(List colIds) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetInvolvedFilterCriteriaListForColumn", new Object[][]{{"COLIDS",colIds}});
		List filterCriteriaList = SQLQueryAPI.getAsListOfArray(sql, null);
		return filterCriteriaList;
	}
	
	private static String updateFilterCriteriaColumns(Long objId,ZDBFilterCriteria fc, HashMap oldNewColsMap, ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		// The last constructor argument false picks column renaming, and true in
		// updateFilterCriteriaTables picks table renaming. Both rewrite the criteria's where
		// clause against objId's config.
		ZDBFCRenameUpdater zdbfcRenameHandler = new ZDBFCRenameUpdater(oldNewColsMap,vc,req,false);
		return zdbfcRenameHandler.getModifiedWhere(fc);
	}
	
	private static String updateFilterCriteriaTables(Long objId, ZDBFilterCriteria fc, HashMap tableMap, ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		ZDBFCRenameUpdater zdbfcRenameHandler = new ZDBFCRenameUpdater(tableMap,vc,req,true);
		return zdbfcRenameHandler.getModifiedWhere(fc);
	}
	
	private static void updateFilterCriteria(String oldFilterCriteria, String newFilterCriteria, Long permRowId) throws Exception
	{
		// The old text is passed together with the new text and the permission row id.
		String updateSQL = SQLQueryAPI.getSQLString("ZDBUpdateFilterCriteriaOnColRename", new Object[][]{{"OLDFILTERCRITERIA",oldFilterCriteria},{"NEWFILTERCRITERIA",newFilterCriteria},{"PERMROWID",permRowId}});
		SQLQueryAPI.executeUpdate(updateSQL, null);
	}
	
	/**
	 * Renders each non-null criteria to SQL with the given table aliases and drops entries whose
	 * SQL is null. The result is merged through the map-based builder. Returns null for a null
	 * wrapper or when the result is blank, so callers can skip the condition.
	 */
	public static String getShareFilterStr(ZDBFilterCriteriaWrapper fcWrapper, HashMap<String, String> tableAliasMap, ZDBRequest req) throws Exception
	{
		if(fcWrapper == null){
			return null;
		}
		HashMap<ZDBFilterCriteria, String> fcVsCriMap = new HashMap();
		Iterator<ZDBFilterCriteria> filterCriIte = fcWrapper.getAllFilterCriteria().iterator();
		while(filterCriIte.hasNext()){
			ZDBFilterCriteria filterCriteriaInfo = filterCriIte.next();
			if(filterCriteriaInfo == null || filterCriteriaInfo.getCriteria() == null )
			{
				continue;
			}
			CriteriaConfig criteriaConf = filterCriteriaInfo.getCriteriaConfig(req);
			String whereSQL = criteriaConf.getWhereSQL(tableAliasMap);
			if(whereSQL != null){
				fcVsCriMap.put(filterCriteriaInfo, whereSQL);
			}
		}
		String tableShareCriteria = constructFilterCriteriaStringFromFCVsCriMap(fcVsCriMap);
		if(tableShareCriteria !=null && tableShareCriteria.trim().equals("")){
			tableShareCriteria = null;
		}
		return tableShareCriteria;
	}
	
	
    
}
