/*
 * Builds the paged database list shown to a user and also answers a JSON request that lists the
 * user's own and shared databases. updateViewModel settles a list type and stores it as the
 * ZDB_LISTTYPE request attribute. It picks a named query through getCVName and appends
 * LIMIT/OFFSET paging from getNavigation. While the SQL is built, the query framework calls back
 * getVariableValue, which reads that attribute along with DOMAINNAME and DOMAINID, so these must
 * be set first. The rows are then rewritten in place into elapsed-time text and user emails or
 * names, and processPreRendering chooses the JSP from the same attribute.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Range;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.framework.query.VariableHandler;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import org.apache.struts.action.ActionForward;
import org.json.JSONArray;

public class ListDatabasesController extends DefaultViewController implements JavaScriptConstants, ZDBSecurityConstants, VariableHandler
{
	/**
	 * List Databases of the User
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		// The wrapper supplies the domain map and domain name, while the raw request is used to
		// read and write attributes.
		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		String listType = req.getParameter("LISTTYPE");
		HttpServletRequest request = viewCtx.getRequest();
		if(listType == null)
		{
			listType = "MYDBS";
		}
		ZDBDomainMap dm = req.getDomainMap() ;
		// On a customized dashboard, the domain name and ZAID are stored for the DOMAINCRITERIA
		// and ZAID_CRITERIA variables. Otherwise a true ENABLE_SHARED_DB_LIST attribute forces
		// SHARED, even over an explicit LISTTYPE parameter.
		if( dm.showCustomizedDashboard() )
		{
			request.setAttribute( "DOMAINNAME", req.getDomainName() );
			request.setAttribute( "DOMAINID", dm.getZAID() );
		}
		else
		{
			Object isSharedToMeEnabled = request.getAttribute("ENABLE_SHARED_DB_LIST");
			if( isSharedToMeEnabled != null && (Boolean) isSharedToMeEnabled)
			{
				listType = "SHARED";
			}
		}
		// This must be set before getSQLString, because getVariableValue reads it while
		// substituting variables.
		request.setAttribute("ZDB_LISTTYPE", listType);
		String cvName = getCVName(listType);

		String sql = SQLQueryAPI.getSQLString( cvName, this, viewCtx );
		Range r = getNavigation(viewCtx);
		String limitedSql = sql;
		// With no _FI parameter the range starts at 1 with 20 rows, which appends " LIMIT 20
		// OFFSET 0".
		if(r != null){
			limitedSql = limitedSql+(getLimit(viewCtx, r));
		}
		String reccount = request.getParameter("_TL");
    	String docount  = request.getParameter("_CO");

    	String countsql = null;
		// When the client sends _CO, the count query is skipped and the total comes from _TL
		// further down.
		if(docount==null){

			// The count query reuses the text between " from " and " order by " of the unpaged
			// SQL, so both lowercase markers must be present, in that order. For example, "select
			// a from t where x order by a" becomes "select count(*)  from t where x".
			int index = sql.indexOf(" from ");
			int orderByIndex = sql.indexOf(" order by ");
			countsql = "select count(*) "+sql.substring(index,orderByIndex);
		}
		Object nameSpaceKey = null;
		// Own-database lists run with a null namespace key, and every other list type uses the
		// shared-info namespace.
		if( ! ( ("MYDBS".equals( listType )) || ("DOMAINMYDBS".equals( listType )) ))
		{
			nameSpaceKey = SHAREINFONAMESPACEZSOID;
		}

		TableDatasetModel tdm = SQLQueryAPI.getAsTableModel(limitedSql, countsql,new RptSQLAdapter(nameSpaceKey));

		if(listType.equals( "PUBLIC" ) )
		{
			String query = SQLQueryAPI.getSQLString( "ZDBRecentPublicDatabasesCount", this, viewCtx, true );
			Object recentlyPublishedDBCount = SQLQueryAPI.getFirstValue(query,new RptSQLAdapter(nameSpaceKey));
			request.setAttribute("RECENTLYPUBLISHEDDBCOUNT", recentlyPublishedDBCount);
		}


		// Both parameters are needed, and _TL must parse as an int.
		if(docount!=null && reccount!=null)
		{
			tdm.setTotalRecordsCount(Integer.parseInt(reccount));
		}

		if(r != null)
		{
			tdm.setStartIndex( r.getStartIndex() );
			// For example, start 21 with 20 fetched rows gives an end index of 40.
			tdm.setEndIndex( tdm.getStartIndex() + tdm.getRowCount() - 1L );
			tdm.setPageLength( r.getNumberOfObjects());
		}

		// A single timestamp is used for every row, so all elapsed times are measured against the
		// same instant.
		long currentTime = System.currentTimeMillis();
		transformTime( tdm, 2, currentTime, req );
		fillDefaultValue( tdm, 3, "" );

		// The column layout depends on the list type. Own lists carry a second time column at 6
		// and user ids at 5. PUBLIC shows the full name from column 4, and the other types show
		// the email from column 4.
		if( listType.equals( "MYDBS" ) || "DOMAINMYDBS".equals( listType )  )
		{
			transformTime( tdm, 6, currentTime, req );
			transformZUId( tdm, 5 );
		}
		else if( listType.equals( "PUBLIC" ) )
		{
			transformZUIDInternal( tdm, 4, true );
		}
		else
		{
			transformZUId( tdm, 4 );
		}

		viewCtx.setViewModel( tdm );
		request.setAttribute( "ZDB_NAVIG_ATTRS", getStateAsAttr( tdm, listType) );
	}

	/**
	 * Only SHOWDATABASES and SHOWOWNERDBS write output. Any other action returns null without
	 * writing a response.
	 */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");

   		ZDBSecurityAPI.checkAndThrowNeedsLoginException();

   		if(action.equals("SHOWDATABASES") || action.equals("SHOWOWNERDBS"))
   		{
   			ArrayList<Object[]> dbList = new ArrayList<Object[]>();
			ArrayList<Object> dbIdList = new ArrayList<Object>();
			JSONArray dbInfo = new JSONArray();
			long zuid = req.getZUID();
			Long zsoIdL = ZDBServiceOrgAPI.getIfZsoIdExist(zuid, req);
			String zsoId = null;
			// zsoId stays null both when no id is found and when the lookup returns this specific
			// value.
			if(zsoIdL != null && zsoIdL != -9753L){ //No I18N
				zsoId = zsoIdL.toString();
			}
			String sql = null;
       		// Precedence makes this read "not a suite user, or (org not expired and user active)".
       		// When it fails, dbList stays empty and only shared databases are reported.
       		if(!ZohoSuiteHandlerUtil.isZohoSuiteUser(zuid) || !ZRSuite.isSuiteOrgUserExpiredByZuId(zuid) && ZohoSuiteHandlerUtil.isZohoSuiteUserActive(zuid)) {
				sql = SQLQueryAPI.getSQLString("ZDBListDatabases",this,viewCtx); //No I18N
				dbList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId)); //No I18N
			}

			// dbIdList is shared by both response builders. A database that is both owned and
			// shared therefore appears once, with type 1.
			updateMyDBResponse( zuid, dbInfo, dbList, dbIdList);

			ZDBSecurityAPI.checkAndThrowNeedsLoginException();

	        String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(ZDBSecurityAPI.getZUID(),null,false);

			// The variables are resolved directly here rather than through the handler callback,
			// and EMAILIDS is passed as the raw array.
			sql = SQLQueryAPI.getSQLString("ZDBSharedDatabases_old", new Object[][] {{"ZUID", getVariableValue("ZUID",0,viewCtx)}, { "EMAILIDS",emailIds },  { "SCRITERIA",getVariableValue("SCRITERIA",0,viewCtx) }, { "DOMAINCRITERIA",getVariableValue("DOMAINCRITERIA",0,viewCtx) }, { "SERVICECRITERIA",getVariableValue("SERVICECRITERIA",0,viewCtx) }, {"ZAID_CRITERIA",getVariableValue("ZAID_CRITERIA",0,viewCtx)}}); //No I18N

			dbList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(SHAREINFONAMESPACEZSOID));

			if(action.equals("SHOWOWNERDBS")){
				ArrayList<Object[]> ownedDbList = new ArrayList<Object[]>();

				// Each row is kept only if the user owns that database. Databases that have been
				// deleted (DB_NOT_PRESENT) are skipped, and any other failure propagates.
				for (int i = 0; i < dbList.size(); i++)
				{
					try
					{
						Long dbId = ((Long) dbList.get(i)[0]).longValue();
						if(ZDBSecurityAPI.isDBOwner(dbId, req)) {
							ownedDbList.add(dbList.get(i));
						}
					}
					catch(Exception e)
					{
						if(e instanceof ZDBException && ((ZDBException)e).isInstanceOf(ZDBMetaDataErrorCodes.DB_NOT_PRESENT)) {
							// Skip databases that no longer exist.
							continue;
						}
						throw e;
					}
				}
				updateSharedDBResponse(req, dbInfo, ownedDbList, dbIdList);
			} else{
				updateSharedDBResponse(req, dbInfo, dbList, dbIdList);
			}
			response.setHeader("Content-Type","application/json; charset=UTF-8");
			response.getWriter().append(dbInfo.toString());
   		}

		return null;		
	}

	/**
	 * Appends [id as string, column 1, 1, column 8] for each database id not already seen. The
	 * check uses a linear list lookup, so the cost grows with the list size.
	 */
	private static void updateMyDBResponse(Long zuid, JSONArray dbInfo, ArrayList<Object[]> dbList, ArrayList<Object> dbIdList) throws Exception {
		for (int i = 0 ; i < dbList.size() ; i++ )
		{
			Object[] dbObj = dbList.get( i );
			Object dbId = dbObj[0];
			
			if( dbIdList.contains( dbId ) )
			{
				continue;
			}
			dbIdList.add( dbId );
			JSONArray dbArray = new JSONArray();

			dbArray.put(dbId.toString());
			dbArray.put(dbObj[1]);
			dbArray.put(1);
			dbArray.put(dbObj[8]);

			dbInfo.put(dbArray);

		}
	}

	/**
	 * Works the same way as updateMyDBResponse, but marks entries with 2 and takes the last
	 * element from column 7.
	 */
	private static void updateSharedDBResponse(ZDBRequest req, JSONArray dbInfo, ArrayList<Object[]> dbList, ArrayList<Object> dbIdList) throws Exception {
		for (int i = 0 ; i < dbList.size() ; i++ )
		{
			Object[] dbObj = dbList.get( i );
			Object dbId = dbObj[0];
			
			if( dbIdList.contains( dbId ) )
			{
				continue;
			}
			dbIdList.add( dbId );
			JSONArray dbArray = new JSONArray();

			dbArray.put(dbId.toString());
			dbArray.put(dbObj[1]);
			dbArray.put(2);
			dbArray.put(dbObj[7]);

			dbInfo.put(dbArray);
		}
	}

	/**
	 * Returns SQL fragments for the named variables. Checked failures are wrapped in
	 * RuntimeException, and an unrecognised name also throws one.
	 */
	@Override
	public String getVariableValue(String variableName, int variablePosition, Object handlerContext)
	{
		ViewContext viewCtx = (ViewContext) handlerContext;
		String listType = (String)viewCtx.getRequest().getAttribute("ZDB_LISTTYPE");

		try
		{
			Long    sZUID     = null;
			
			if ( variableName.equals("ZUID") )
			{
				Long zuId = ZDBSecurityAPI.getZUID();
				return String.valueOf(zuId);
			}
			else if ( variableName.equals("SCRITERIA") )
			{
				String search = viewCtx.getRequest().getParameter("SCRITERIA");

				// The search term is also tried as an email address. If the lookup fails, sZUID
				// stays null and only the name and description match are used.
				try
				{
					sZUID = ZDBZIDUtil.getZUIDFromEmailId(search);
				}
				catch(Exception e)
				{
				}
				if( search !=null)
				{
					// For example, "sales" becomes '%sales%' matched against NAME and DESCRIPTION.
					// When the term resolves to a user, the fragment also matches on modifier
					// (MYDBS) or owner (every other type).
					search = '%' + EscapeUtil.escSplCharsAsSQLForLike(search) + '%';

				   	String value = "(zdbd.NAME LIKE '" + search + "')OR (zdbd.DESCRIPTION LIKE '" + search + "')";

				   	if ( sZUID != null )
				   	{
				   		if("MYDBS".equals(listType))
						{
							value += "OR (zdbd.MODIFIEDBY_ZUID = " + sZUID + ")" ;
						}
						else
						{
							value += "OR (zdbd.OWNER_ZUID = " + sZUID + ")";
						}
				   	}
			    	return value;
				}
				else
				{
					// With no search term, an always-true condition keeps the WHERE clause valid.
					return "(1 = 1)";
				}
			}
			else if ( variableName.equals("DOMAINCRITERIA") )
			{
				String domainName = (String) (viewCtx.getRequest().getAttribute("DOMAINNAME"));
				if( domainName != null )
				{
					ZDBDomainMap dm = ZDBDomainAPI.getDomainMap( domainName );
					String domainId = dm.getDomainId().toString();
					// FIND_IN_SET matches the domain id inside the comma-separated DOMAINID
					// column.
					return "(FIND_IN_SET('"+EscapeUtil.escSplCharsAsSQLForLike(domainId)+"', zdbd.DOMAINID) > 0)";
				 }
				 return "(1 = 1)";
			}
			else if ( variableName.equals("SERVICECRITERIA") )
			{
				if( Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db")) ) {
					return "(1 = 1)";
				}
				else
				{
					// When integration databases are not enabled, listing is limited by the
					// creating service.
					return ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
				}
			}
			else if ( variableName.equals("EMAILIDS") )
			{
				ZDBSecurityAPI.checkAndThrowNeedsLoginException();
            	String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(ZDBSecurityAPI.getZUID(),null,false);
				String emailIdsStr = "";
				// Builds a quoted comma list, for example two addresses become 'a','b'.
				for(int i = 0; i < emailIds.length; i++) {
					String emailId = emailIds[i];
					if(i > 0) {
						emailIdsStr += ",";	
					}
					emailIdsStr += "'" + EscapeUtil.escSplCharsAsSQL(emailId) + "'";
				}
				return emailIdsStr ;
			}
			else if ( variableName.equals("ZUID") )
			{
				ZDBSecurityAPI.checkAndThrowNeedsLoginException();
				return ""+ZDBSecurityAPI.getZUID() ;
			}
			else if ( variableName.equals("ZAID_CRITERIA") )
			{
				String zaId                             = (String)(viewCtx.getRequest().getAttribute("DOMAINID"));
				// When no DOMAINID attribute was set, only rows without a ZAID match.
				if ( zaId == null )
				{
					return "zdsi.ZAID IS NULL";
				}
				return "zdsi.ZAID = '"+zaId+"'";
			}
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e);
		}

		throw new RuntimeException("Unknown Variable "+variableName);
	}
	/**
	 * Replaces null or empty-string cells in column idx with defaultData.
	 */
	public void fillDefaultValue( TableModel tdm, int idx, Object defaultData)
	{
		int j = tdm.getRowCount();

		for(int i = 0; i < j ; i++)
		{
			Object value = tdm.getValueAt(i,idx);
			if( ( value == null ) || "".equals( value ) )
			{
				tdm.setValueAt(defaultData, i, idx);
			}
		}
	}

	public void transformTime( TableModel tdm, int timeIdx, long currentTime, ZDBRequest req) throws Exception
	{
		int j = tdm.getRowCount();

		for(int i = 0; i < j ; i++)
		{
			// Every cell in the column must be a non-null Long, otherwise the cast or unboxing
			// throws.
			Long time = (Long)tdm.getValueAt(i,timeIdx);
			String elapsedTime = ZDBGeneralUtil.getElapsedTime(time.longValue(),currentTime,req);
			tdm.setValueAt(elapsedTime,i,timeIdx);
		}
	}

	public void transformZUId(TableModel tdm, int zuIdIdx) throws Exception
	{
		transformZUIDInternal( tdm, zuIdIdx, false );
	}

	private void transformZUIDInternal(TableModel tdm, int zuIdIdx, boolean needFullName) throws Exception
	{
		if( (tdm == null) || (tdm.getRowCount() == 0) )
		{
			return;
		}

		Long zuId = null;
		// All ids are collected first so that the names or emails are fetched in one batch call.
		Long[] zuIds = new Long[tdm.getRowCount()];

		int j = tdm.getRowCount();
		for(int i = 0; i < j ; i++)
		{
			zuId = (Long)tdm.getValueAt(i,zuIdIdx);
			zuIds[i] = zuId;
		}

		HashMap<Long,String> zuIdUserEmailIDOrNameMap  = needFullName ? ZDBZIDUtil.getFullNameMap( zuIds ) : ZDBZIDUtil.getEmailIdsFromZuIds(zuIds,false,true,false);

		// A null map leaves the ids unchanged. Ids missing from the map become "".
		if( zuIdUserEmailIDOrNameMap == null ) return;

		int j1 = tdm.getRowCount();
		for(int i = 0; i < j1 ; i++)
		{
			zuId = (Long)tdm.getValueAt(i,zuIdIdx);
			String eMailOrName = zuIdUserEmailIDOrNameMap.get(zuId);
			eMailOrName = (eMailOrName != null) ? eMailOrName : "";
			tdm.setValueAt(eMailOrName,i,zuIdIdx);
		}
	}

	/**
	 * MYDBS, DOMAINMYDBS, null and any unknown type fall through to ZDBListDatabases. The initial
	 * value is overwritten in every branch.
	 */
	public String getCVName(String listType) throws Exception
	{
		String cvName = "ZDBSharedDatabases_old_domain";
		if( "PUBLIC".equals( listType ) )
		{
			cvName = "ZDBPublicDatabases";
		}
		else if( ("SHARED".equals( listType )) || ("DOMAINSHAREDDBS".equals( listType )) )
		{
			cvName = "ZDBSharedDatabases_old_domain";
			if ("DOMAINSHAREDDBS".equals( listType ) && ZDBUtil.IS_OP_OEM)
			{
				cvName = "ZDBSharedDatabases_OP_OEM";
			}
		}
		else
		{
			cvName = "ZDBListDatabases";
		}
		return cvName;
	}

    @Override
    public String processPreRendering( ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String viewUrl )
    {
    	String listType = (String) request.getAttribute("ZDB_LISTTYPE");
		if ( "PUBLIC".equals( listType ) )
		{
			return "/main/ListPublicDatabases.jsp?UNIQUE_ID=" + viewCtx.getUniqueId();
		}
		else if ("SHARED".equals( listType ))
		{
			return "/main/ListSharedDatabases.jsp?UNIQUE_ID=" + viewCtx.getUniqueId();
		}
		else if( ("DOMAINSHAREDDBS".equals( listType )) || ("DOMAINMYDBS".equals( listType )) )
		{
			return "/main/ListDomainSharedDatabase.jsp?UNIQUE_ID=" + viewCtx.getUniqueId();
			
		}
		else
		{
			return "/main/ListDatabases.jsp?UNIQUE_ID=" + viewCtx.getUniqueId();	
		}

    }

	public Range getNavigation(ViewContext viewCtx) throws Exception
	{
		HttpServletRequest request = viewCtx.getRequest();
		// The page length is fixed at 20. _FI is 1-based, and a non-numeric value throws
		// NumberFormatException.
		int pageLength = 20;
		int fromIndex = 1;

		String fromIndexStr = request.getParameter("_FI");
		if(fromIndexStr != null)
		{
			fromIndex = Integer.parseInt(fromIndexStr);
		}

		return new Range(fromIndex, pageLength);
	}

	public String getStateAsAttr(TableDatasetModel tdm, String listType) throws Exception
	{
		// Pairs are concatenated with no separator, for example _FI='1'_TI='20'_PL='20'... Values
		// are HTML-escaped.
		StringBuilder strBuf = new StringBuilder(150);

		appendAttr( strBuf, "_FI", tdm.getStartIndex() );
		appendAttr( strBuf, "_TI", tdm.getEndIndex() );
		appendAttr( strBuf, "_PL", tdm.getPageLength() );
		appendAttr( strBuf, "_TL", tdm.getTotalRecordsCount() );
		appendAttr( strBuf, "LISTTYPE", listType);
		return strBuf.toString();
	}

	private void appendAttr(StringBuilder strBuf, String name, Object value)
	{
		strBuf.append( name ).append( '=' )
			  .append( "'" )
			  .append( EscapeUtil.escSplCharsAsHTML( value ) )
			  .append( '\'' );
	}

	public String getLimit(ViewContext view, Range r)
	{
		// The 1-based start becomes a 0-based offset, so start 21 gives OFFSET 20.
		String toReturn = " LIMIT "+r.getNumberOfObjects()+" OFFSET "+(r.getStartIndex()-1);
	
		return toReturn;
	}

}
