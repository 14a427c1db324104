/*
 * Holds the settings and metadata of one database and serves them to callers. The constructor
 * builds it from a details row and a list of key/value property rows. At that point it eagerly
 * loads the properties, fiscal year, groups, admin members by domain, backup info, owner email, IP
 * ranges, engine node details and connector services. Most other data is loaded on first request
 * and then kept in fields: relationship and graph models, variable info, user lists, resource
 * counts, limits and ERD responses. Several lazy builders lock on the database id object, on this
 * instance or on a private lock object, so one build serves concurrent callers. Cached values
 * mostly live as long as the object; the table ERD cache refreshes when modification times grow,
 * and updateDBUserList reloads the raw user list.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.similartables.SimilarTables;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.ZAColorModelUtil;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.adventnet.zoho.za.rel.ZRRelationshipModelGraph;
import com.adventnet.zoho.za.timeline.ZRTimelineUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.erdg.ERDGUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.rel.display.RelInfoSet;
import com.zoho.reports.rel.display.ZRDBRelView;
import com.zoho.reports.rel.display.ZRTableRelView;
import com.zoho.reports.variable.ZRDBVarInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBConfig implements SQLQueryColConstants, ZDBSecurityConstants,ZDBGridConstants,ConnectorConstants
{
	ZRRelationshipModel relModel;
	ZRGraphModel graphModel;
	/**
	 * Property name to value, filled only by the constructor; getDBProp and the fiscal, week,
	 * palette, theme and engine checks all read it.
	 */
	Map<String,String> dbProps = new HashMap<>();
	/**
	 * Raw details row. Besides the constructor's casts, index 1 is read by getDBName, 2 by
	 * getDBDesc, 3 by getDBCreatedTime, 8 by isDBPublic, 13 by the created-by methods, 14 by
	 * getDomainId and 15 by getCopyDBKey.
	 */
	Object[] dbDet = null;
	private volatile ZRDBVarInfo zrDBVarInfo;
	Long dbID = new Long(-1);
	Long zsoId = new Long(-1);
	Integer exportType=0;
	String orgName = null;
	long confModTime = -1;
	long lastAccessTime = -1;
	HashMap navigUserPref = null;
	String ownerEmailId= null;
	/**
	 * -1 means the active count has not been computed yet; getActiveUsersInDB fills it on first
	 * call.
	 */
	int activeUserCountInDB = -1;
	//<prn_nt> 
		private Set<String> connectorsUsedInDB = null;
	//</prn_nt>
	private ArrayList<ZDBGroup> groupsDetail = new ArrayList<ZDBGroup>();
	/**
	 * Filled from groupsDetail by getAsDBAndAccountLevelGroups: groups whose global flag is false
	 * go here, global ones go to accountLevelGroups.
	 */
	private ArrayList<ZDBGroup> dbLevelGroups = new ArrayList<ZDBGroup>();
	private ArrayList<ZDBGroup> accountLevelGroups = new ArrayList<ZDBGroup>();
	private HashMap<String,ArrayList> domainIdVsgroupMembers= new HashMap<String,ArrayList>();
	/**
	 * Domain key to admin entries, filled in the constructor; a null domain key from the lookup is
	 * stored under the fixed default key the no-argument getters read.
	 */
	private HashMap<String,ArrayList> domainIdVsAdminMembers= new HashMap<String,ArrayList>();
	private HashMap<String,ArrayList> domainIdVsGroupMembersEmailIds=  new HashMap<String,ArrayList>();
	private HashMap<String,ArrayList> domainIdVsAdminMembersEmailIds= new HashMap<String,ArrayList>();
	private ArrayList<Object[]> backupInfo = new ArrayList<Object[]>();
	private FiscalYear fiscalYear = null;
	private ArrayList<Object[]> ipConfig = new ArrayList<Object[]>();
	/**
	 * Collected user id to admin id pairs follow below; the counters from noOfRows onward use -1
	 * as the "not loaded yet" mark, so a loader that itself returns -1 is asked again on the next
	 * call.
	 */
	private Object[] crmDBDetails = new Object[4];
	private Long zuId = -1L;
	private boolean isVWDatabase = false;
	private  Object[] vwDBAloneNodeDetails = null;

	private Object[] dbLimit = null;
	ArrayList<Object[]> dbUserList = null;
	private HashMap<String,ArrayList> domainIdVsDbDBUsers = null;
	private HashMap<Long,Boolean> userIdvsStatus = null;
	private Long noOfRows = -1l;
	private int noOfSchMail = -1;
	private int noOfQT= -1;
	private Long noOfSchImport= -1l;
	private int noOfAlertSch= -1;
	private ArrayList<String> activeAlertSch =null;
	private int noOfSnapshotSch= -1;
	private ArrayList<Object[]> tableDetails = null;
	private Map<Long,Long> userIdVsAdminZuId = null;
	private Map<Integer,Map<String,Object[]>> customGeoDet = null;
	private ArrayList<String> activeMailSch =null;
	private ArrayList<String> activeSnapshotSch =null;
	private ArrayList<Object[]> activeUserDetails = null;
	private HashMap<String,ArrayList> domainIdVsActiveUsers= new HashMap<String,ArrayList>();

	private volatile HashMap<Long,Set<Long>> permissionIdVsSharedColumns;
	
	private Map<Long,Long> columnIdVsTableIdMap = null;
	private Map<Long,Long> formulaIdVsTableIdMap = null;
	private Map<Long,Long> matchedTableIds = null;
	private Map<String,String> matchedNameMap = null;

	/**
	 * Walks groupsDetail and appends each group to the instance lists dbLevelGroups or
	 * accountLevelGroups by its global flag. The passed lists are not read; each call appends
	 * again, so the constructor's single call is what keeps the lists free of repeats.
	 */
	public void getAsDBAndAccountLevelGroups(ArrayList<ZDBGroup> gd,ArrayList<ZDBGroup> dblg,ArrayList<ZDBGroup> alg) throws Exception
	{
		for(int i=0;i<groupsDetail.size() ; i++)
		{
			ZDBGroup g = groupsDetail.get(i);
			if(!g.getIsGlobal())
			{
				dbLevelGroups.add(g);
			}
			else
			{
				accountLevelGroups.add(g);
			}
		}
	}
	public Long getDbID()
	{
		return this.dbID;
	}

	/**
	 * The construction order matters: properties must be loaded before the fiscal year and engine
	 * checks read them, and zuId must be set before the admin, group, email and IP lookups use it.
	 */
	public DBConfig(Object[] dbDet,ArrayList<Object[]> dbPropArr) throws Exception
	{
		this.dbDet = dbDet;
		this.dbID = (Long)dbDet[0];
		this.zsoId = (Long)dbDet[16];
		this.confModTime = (Long) dbDet[11];
		// Each property row is [name, value]; with repeated names the later row wins, and a null
		// or empty list leaves dbProps empty.
		if(dbPropArr != null)
		{
			if(dbPropArr.size() > 0)
			{
				int j = dbPropArr.size();
				for(int i=0;i<j;i++)
				{
					dbProps.put((String)dbPropArr.get(i)[0], (String)dbPropArr.get(i)[1]);
				}
			}
		}
		// The fiscal year exists only when FISCAL_START_MONTH is set; the format defaults to 1
		// when FISCAL_YEAR_FORMAT is missing. Either value that is not an integer makes the
		// constructor throw NumberFormatException.
		if(dbProps.get("FISCAL_START_MONTH") != null)
		{
			int fYearFormat = 1;
			if(dbProps.get("FISCAL_YEAR_FORMAT") != null){
				fYearFormat = Integer.parseInt(dbProps.get("FISCAL_YEAR_FORMAT"));
			}
			fiscalYear = new FiscalYear(Integer.parseInt(dbProps.get("FISCAL_START_MONTH")),fYearFormat);
		}
		this.zuId = (Long)dbDet[4] ;
		
		HashMap<String,ArrayList> adminMembers = ZDBSecurityAPI.getAdminUsers(dbID, zuId);
		this.groupsDetail = ZDBGroupAPI.getGroupsDetailFromDB(dbID, zuId);
		getAsDBAndAccountLevelGroups(this.groupsDetail,this.dbLevelGroups,this.accountLevelGroups);
		// Admin entries are grouped by domain key. Entries with a null key are stored under the
		// fixed default key and get their emails from the plain lookup; other keys use the
		// domain-user email lookup.
		for(String zaId : adminMembers.keySet()){
			ArrayList adminUsers = adminMembers.get(zaId);
			ArrayList adminUserEmailIds = new ArrayList();
			if(zaId == null){
				zaId = "_ZOHO";
				adminUserEmailIds = ZDBSecurityAPI.getEmailIdsFromEmailIdZUIDList(adminUsers);
			}else{
				adminUserEmailIds = ZDBSecurityAPI.getEmailIdsFromEmailIdZUIDListForDomainUsers(adminUsers,zaId);
			}
			this.domainIdVsAdminMembers.put(zaId, adminUsers);
			
			this.domainIdVsAdminMembersEmailIds.put(zaId, adminUserEmailIds);
		}
		this.backupInfo = ZDBBackupUtil.getBackupInfo(this.dbID);
		this.ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId, null, true);
		// IP ranges are loaded only when the owner has a non-empty email and the details row has a
		// domain id at index 14; otherwise ipConfig stays the empty list set at declaration.
		if((!this.ownerEmailId.equals("")) && (dbDet[14]!=null)){
			this.ipConfig = this.getIPConfig(this.dbID,this.zuId);
		}
		// The node-details query runs only when the advanced-engine property is "true" and this is
		// not a PG build. A returned row marks the database as VW-configured.
		if((Boolean.valueOf(getDBProp("isDatabase.advanced.engine"))) && !ZDBGeneralUtil.isPGBuild()){
			String sql = SQLQueryAPI.getSQLString("ColDBCheckDBAloneUser", new Object[][]{{"DBID",dbID},{"GRIDID",COLDB_GRID_ID},{"NOQRYALLOWED",3},{"YESQRYALLOWED",1},{"NODRQRYALLOWED",5}});

			Object[] val = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID));
			if(val != null){
				isVWDatabase = true; 
				// Layout: [0] true, [1] and [2] integers parsed from row columns 1 and 2, [3]
				// column 3 as is, [4] the fixed "Database Level" label, [5] and [6] integers
				// parsed from columns 4 and 5.
				vwDBAloneNodeDetails = new Object[]{isVWDatabase, Integer.parseInt(val[1].toString()),Integer.parseInt(val[2].toString()),val[3], "Database Level", Integer.parseInt(val[4].toString()), Integer.parseInt(val[5].toString())};
			}
		}
		setUsedConnectorsList();
	}

	/**
	 * Collects the service name from column 11 of each connector row fetched with filter {0}; the
	 * Set keeps one entry per service, so three connectors of one service give a single name.
	 */
	private void setUsedConnectorsList() throws Exception{
		Set<String> connServiceSet = new HashSet<String>();
		ArrayList<Object[]> dbConnectors = ConnectorUtil.getConnectorDetsForDB(dbID, new Integer[] { 0 });
		for(Object[] conn : dbConnectors){
			String service = (String) conn[11];
			connServiceSet.add(service);
		}
		connectorsUsedInDB = connServiceSet;
	}

	//<prn_nt>
	public Set<String> getConnectorsUsedInDB()
	{
		return connectorsUsedInDB;
	}
	//</prn_nt>
	public ArrayList<ZDBGroup> getGroupsDetail()
	{

		return this.groupsDetail;
	}
	public ArrayList<ZDBGroup> getDbLevelGroups()
	{
		return this.dbLevelGroups;
	}
	public ArrayList<ZDBGroup> getAccountLevelGroups()
	{
		return this.accountLevelGroups;
	}

	
	public Long getZsoId()
	{
		return this.zsoId;
	}
	
	/**
	 * The level comes from global setting "zdb.smlrtoanothertable.impl" (default 3) and is forced
	 * to 2 when the owner is flagged by the disable-user setting. Level 2 skips similarity
	 * matching and maps the reference table straight to the parent: ref 10, parent 20 gives
	 * {10=20}, and the name map pairs their display names.
	 */
	public Map<Long,Long> getMatchedTableIds(Long refTblObjId,Long parTblObjId,ZDBRequest req) throws Exception
	{
		int simTblImplLevel = Integer.parseInt(ZDBGlobalSettings.get("zdb.smlrtoanothertable.impl", "3"));
		Long zuId =	ZDBZIDUtil.getZUIDFromDBId(dbID,req);
		boolean isUserDisable=ZDBGlobalSettings.isNewImplmn(zuId, "zdb.smlrtoanothertable.disableuser");
		if(isUserDisable)
			simTblImplLevel = Integer.parseInt("2");	
		if(simTblImplLevel ==2)
		{
			matchedTableIds =  new HashMap<Long,Long>();
			matchedNameMap = new HashMap<String,String>();
			matchedTableIds.put(refTblObjId,parTblObjId);
			matchedNameMap.put(ZDBCacheAPI.getConfig(refTblObjId,req).getDisplayName(),ZDBCacheAPI.getConfig(parTblObjId,req).getDisplayName());
			return matchedTableIds;
		}
		// Other levels reuse the cached map when it already holds refTblObjId. Otherwise
		// SimilarTables recomputes both maps, which getMatchedNameMap shares, so one call fills
		// both caches.
		if(matchedTableIds == null || !( matchedTableIds.containsKey(refTblObjId) && matchedTableIds.containsValue(matchedTableIds.get(refTblObjId)))  )
		{
				SimilarTables simTable = new SimilarTables(refTblObjId,parTblObjId,req);
				simTable.generateIdMap();
				matchedTableIds = simTable.getMatchedTableIds();
				matchedNameMap = simTable.getMatchedTableNames();
		}
		return matchedTableIds;
	}

	/**
	 * Same level choice and caching as getMatchedTableIds, returning the name side. Either method
	 * overwrites both shared fields, so whichever runs last decides what the other reuses.
	 */
	public Map<String,String> getMatchedNameMap(Long refTblObjId,Long parTblObjId,ZDBRequest req) throws Exception
	{
		int simTblImplLevel = Integer.parseInt(ZDBGlobalSettings.get("zdb.smlrtoanothertable.impl", "3"));
		Long zuId =	ZDBZIDUtil.getZUIDFromDBId(dbID,req);
		boolean isUserDisable=ZDBGlobalSettings.isNewImplmn(zuId, "zdb.smlrtoanothertable.disableuser");
		if(isUserDisable)
			simTblImplLevel = Integer.parseInt("2");
		if(simTblImplLevel == 2)
		{
			matchedTableIds =  new HashMap<Long,Long>();
			matchedNameMap = new HashMap<String,String>();
			matchedTableIds.put(refTblObjId,parTblObjId);
			matchedNameMap.put(ZDBCacheAPI.getConfig(refTblObjId,req).getDisplayName(),ZDBCacheAPI.getConfig(parTblObjId,req).getDisplayName());
			return matchedNameMap;
		}

		if(matchedNameMap == null || !( matchedTableIds.containsKey(refTblObjId) && matchedTableIds.containsValue(matchedTableIds.get(refTblObjId)))  )
		{
				SimilarTables simTable = new SimilarTables(refTblObjId,parTblObjId,req);
				simTable.generateIdMap();
				matchedTableIds = simTable.getMatchedTableIds();
				matchedNameMap = simTable.getMatchedTableNames();
		}
		return matchedNameMap;
	}
	
    public boolean isVWConfiguredDatabase(){
    	return this.isVWDatabase;
    }
    
    public  Object[] getVWDBAloneNodeDetails(){
    	return this.vwDBAloneNodeDetails;
    }
	public Long getDBOwnerZuId()
	{
		return this.zuId;
	}

	/**
	 * A null or empty domain id gives a null name; otherwise the id is parsed as a long and looked
	 * up in the domain map.
	 */
	public String getDomainName() {
	    String domainIdList = getDomainId();
	    String domainName = null;
	    if(domainIdList != null && !domainIdList.equals("")) {
	    	ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(Long.parseLong(domainIdList));
        	domainName = dm.getDomainName();
	    }
	    return domainName;
	}
	
	public String getDomainId() {
	    String domainId=null;
	    domainId = (String)this.dbDet[14] ;
	   return domainId;
	}

	public String getDBName() {
	    String dbName=null;
	    dbName = (String)this.dbDet[1] ;
	   return dbName;
	}
	private static final Logger LOGGER = Logger.getLogger(DBConfig.class.getName());
	/**
	 * Lazy build with a second null check inside the lock, so concurrent first callers construct
	 * the model only once; the log lines record start, end and elapsed milliseconds.
	 */
	public ZRRelationshipModel getRelModel() throws Exception
	{
		if(relModel == null)
		{
			synchronized (dbID)
			{
				if(relModel == null)
				{
				    long startTime = System.currentTimeMillis();
				    LOGGER.log(Level.INFO, "RelModel Construction Started -DBID="+dbID+" start time = "+startTime);
					relModel = new ZRRelationshipModel(this.dbID,false);
					long endTime = System.currentTimeMillis(); 
				    LOGGER.log(Level.INFO, "RelModel Construction Completed -DBID="+dbID+" end time = "+endTime+" Time Taken in Ms = "+(endTime-startTime));
					
				}
			}
		}
		return relModel;
	}
	
	 private ZRRelationshipModelGraph relModelGraph;
	 public ZRRelationshipModelGraph getRelModelGraph() throws Exception
	 {
		if(relModelGraph == null)
		{
		  synchronized (dbID)
		  {
			if(relModelGraph == null)
			relModelGraph = new ZRRelationshipModelGraph(dbID,false);
		  }
		}
		 return relModelGraph;
	 }

	 //<prn_pg>
	 public ZRGraphModel getGraphModel() throws Exception
	 {
		if(graphModel == null)
		{
		  synchronized (dbID)
		  {
			if(graphModel == null)
			{
				long startTime = System.currentTimeMillis();
			    LOGGER.log(Level.INFO, "GraphModel Construction Started -DBID="+dbID+" start time = "+startTime);
				graphModel =   ZRGraphUtil.createGraphModel(dbID);
				long endTime = System.currentTimeMillis(); 
			    LOGGER.log(Level.INFO, "GraphModel Construction Completed -DBID="+dbID+" end time = "+endTime+" Time Taken in Ms = "+(endTime-startTime));
			}
		  }
		}
		 return graphModel;
	 }
	 /**
	  * The global "zdb.disable.graphModelPath" setting overrides everything; otherwise the graph
	  * path is used only when the database property "zdb.rel.shortestpath" equals "true", ignoring
	  * case, and a missing property means false.
	  */
	 public boolean useGraphModel()
	 {
		 if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.disable.graphModelPath", "false")))
		 {
			 return false;
		 }
		 String prop = getDBProp("zdb.rel.shortestpath");
		 return (prop == null ? false : prop.equalsIgnoreCase("true") ); 
	 }
	 
	 /**
	  * Set once the column map is stored, so threads that waited on the lock skip a second build
	  * even though they saw the map as null before locking.
	  */
	 volatile boolean columnIdToTableObjbIDMapLock = false;
	 /**
	  * Builds column id to table object id for every table in the graph model, taking result
	  * columns 1 and 2 as key and value. It runs on the database's adapter, and getGraphModel may
	  * be built first as a side effect.
	  */
	 public Map getColumnIdToTableObjbIDMap() throws Exception
	 {
		 if(columnIdVsTableIdMap == null)
		 {
		  synchronized (dbID)
		  {
		    if(!columnIdToTableObjbIDMapLock)	  
			{
			  ZRGraphModel grModel = this.getGraphModel();
			  Set<Long> allTableIds = ZRGraphUtil.getTableDetByTableObjId(grModel).keySet();
		      String query = SQLQueryAPI.getSQLString("ZDBGetColumnIdTableObjIdMap",new Object[][]{{"TABLEOBJIDS",allTableIds.toArray()}});
			  HashMap resultMap = new HashMap();
			  SQLQueryAPI.getAsHashmap(query, resultMap, 1, 2, false,new RptSQLAdapter(dbID));
			  columnIdVsTableIdMap = resultMap;
			  columnIdToTableObjbIDMapLock = true;
			}
		   }
		 }
		 return columnIdVsTableIdMap;
	 }
	 /**
	  * Builds the map on demand; a column id not present in the map gives null.
	  */
	 public Long getObjIDByColID(Long colID) throws Exception
	 {
		 if(columnIdVsTableIdMap == null)
		 {
			 this.getColumnIdToTableObjbIDMap();
		 }
		 return columnIdVsTableIdMap.get(colID);
	 }	 
	 
	 
	 volatile boolean formulaToTableObjbIDMapLock = false;
	 /**
	  * Same one-time build as the column map, keyed by formula id, guarded by its own flag under
	  * the same database-id lock.
	  */
	 public Map getFormulaIdToTableObjbIDMap() throws Exception
	 {
		if(formulaIdVsTableIdMap == null)
		{
		  synchronized (dbID)
		  {
		    if(!formulaToTableObjbIDMapLock)	  
			{
			  ZRGraphModel grModel = this.getGraphModel();
			  Set<Long> allTableIds = ZRGraphUtil.getTableDetByTableObjId(grModel).keySet();
		      String query = SQLQueryAPI.getSQLString("ZDBGetFormulaIdTableObjIdMap",new Object[][]{{"TABLEOBJIDS",allTableIds.toArray()}});
			  HashMap resultMap = new HashMap();
			  SQLQueryAPI.getAsHashmap(query, resultMap, 1, 2, false,new RptSQLAdapter(dbID));
			  formulaIdVsTableIdMap = resultMap;
			  formulaToTableObjbIDMapLock = true;
			}
		  }
		}
		return formulaIdVsTableIdMap;
	 }
	 //</prn_pg>
	 
	public ArrayList getBackupInfo()
	{
		return this.backupInfo;
	}
	public Long getDBCreatedTime()
	{
		return (Long)dbDet[3];
	}
	public Boolean isDBPublic()
	{
		return (Boolean)dbDet[8];
	}
	public String getDBDesc()
	{
		 if(this.dbDet[2] != null)
		 {
			 return this.dbDet[2].toString();
		 }
		 return "";
	}
	/**
	 * This and the seven getters below read the fixed default key or the given domain key. They
	 * return a shallow clone, so callers can add or remove entries without touching the cached
	 * list, and a missing key gives an empty list.
	 */
	public ArrayList getGroupMembers()
	{
		ArrayList members = this.domainIdVsgroupMembers.get("_ZOHO");
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}
	public ArrayList getAdminMembers()
	{
		ArrayList members = this.domainIdVsAdminMembers.get("_ZOHO");
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}
	public ArrayList getGroupMemberEmailIds() throws Exception
	{
		
		ArrayList members = this.domainIdVsGroupMembersEmailIds.get("_ZOHO");
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}
	public ArrayList getAdminMemberEmailIds()
	{
		ArrayList members = this.domainIdVsAdminMembersEmailIds.get("_ZOHO");
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}
	
	public ArrayList getGroupMembersForDomain(String zaId){
		ArrayList members = this.domainIdVsgroupMembers.get(zaId);
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}
	public ArrayList getAdminMembersForDomain(String zaId){
		ArrayList members = this.domainIdVsAdminMembers.get(zaId);
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}
	public ArrayList getGroupMemberEmailIdsForDomain(String zaId)
	{
		ArrayList members = this.domainIdVsGroupMembersEmailIds.get(zaId);
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}
	public ArrayList getAdminMemberEmailIdsForDomain(String zaId)
	{
		ArrayList members = this.domainIdVsAdminMembersEmailIds.get(zaId);
		if(members == null){
			members = new ArrayList();
		}
		return (ArrayList) members.clone();
	}

	/**
	 * Gathers admin entries from every domain, keeping only Long values and skipping e.g. email
	 * strings. No de-duplication is done, so an id listed under two domains appears twice.
	 */
	public ArrayList getAllAdminMemberZUIDs()
	{
		ArrayList adminMemberZUIDs = new ArrayList();
		for(String zaId: domainIdVsAdminMembers.keySet()){
			ArrayList adminUsers = domainIdVsAdminMembers.get(zaId);
			for(Object adminUser: adminUsers){  //Only zuids (Long values) are collected.
				if(adminUser instanceof Long){
					adminMemberZUIDs.add((Long)adminUser);
				}
			}
		}
		return adminMemberZUIDs;
	}
	
	public String getOwnerEmailId()
	{
		return this.ownerEmailId;
	}
	public Object[] getDBDetails()
	{
		return this.dbDet;
	}
	public String getDBProp(String key)
	{
		return this.dbProps.get(key);
	}
	public String getDBProp(String key,String defValue)
	{
		String val = this.dbProps.get(key);
		if(val == null)
		{
			return defValue;
		}
		return val;
	}
	/**
	 * The default palette is computed first on every call; a DB_COLOR_PALETTE property, when
	 * present, replaces it.
	 */
	public String getDBColorPalette(ZDBRequest req,boolean isGeoHeatMap) throws Exception
	{
		String dbColorPlt= ZAColorModelUtil.getDefPlt(req,isGeoHeatMap);
		if(getDBProp("DB_COLOR_PALETTE") != null)
		{
			dbColorPlt = getDBProp("DB_COLOR_PALETTE");
		}
		return dbColorPlt;
	}
	public String getDBColorPaletteForChartUI(ZDBRequest req,boolean isGeoHeatMap) throws Exception
	{
		String dbColorPlt= ZAColorModelUtil.getDefPltForChartUI(isGeoHeatMap);
		if(getDBProp("DB_COLOR_PALETTE") != null)
		{
			dbColorPlt = getDBProp("DB_COLOR_PALETTE");
		}
		return dbColorPlt;
	}
	
	/**
	 * Double-checked lazy load through a local copy of the volatile field; the variable rows are
	 * queried once per instance and wrapped in ZRDBVarInfo.
	 */
	public ZRDBVarInfo getZRDBVarInfo() throws Exception
	{
		ZRDBVarInfo result = this.zrDBVarInfo;
		if(result == null)
		{
			synchronized (this)
			{
				result = this.zrDBVarInfo;
				if(result == null)
				{
					String sql = SQLQueryAPI.getSQLString("ZRGetVarInfo", new Object[][]{{"DBID",this.dbID}});
					ArrayList<Object[]> varInfoList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(this.dbID));
					this.zrDBVarInfo = result = new ZRDBVarInfo(varInfoList,dbID);
					
				}
			}
		}
		return result;
	}
	
	/**
	 * props and ZR_DEFAULT_THEME are paired by position. With props {"A","B"} and only B set, the
	 * result has one key, ZR_DEFAULT_THEME[1], holding B's value.
	 */
	public JSONObject getDBThemeProps(ZDBRequest req,String[] props) throws Exception
	{
		JSONObject themeProps = new JSONObject();
		for(int i=0;i<props.length;i++)
		{
			String value = getDBProp(props[i]);
			if(value != null)
			{
				themeProps.put(ZR_DEFAULT_THEME[i], value);
			}
		}
		return themeProps;
	}
	
	
	/**
	 * Formats the two bounds of getTimelineRangeForDB as "<start> to <end>".
	 */
	public String getDispTimelineRangeForDB() throws Exception
	{		
		Object[] tlbnds = ZRTimelineUtil.getTimelineRngAsBounds(getTimelineRangeForDB());
		return ""+tlbnds[0]+" to "+tlbnds[1]+"";
	}

	public boolean isTLRangeSet() throws Exception
	{
		return getZRDBVarInfo().isVariableDefined("$$$ZRTIMELINERANGE$$$");
	}

	/**
	 * Returns the same fixed range literal on every call, whatever is stored for the database.
	 */
	public String getTimelineRangeForDB() throws Exception
	{
		return "B 01 Jan 1000-30 Dec 2999";
	}
	public String getCreatedByService(){
		return (String)this.dbDet[13];
	}
	
	public boolean isCreatedBy(String serviceName)
	{
		return this.dbDet[13].equals(serviceName);
		
	}
	public String getCopyDBKey()
	{
		return (String)this.dbDet[15];
	}
	public FiscalYear getFiscalYear()
	{
		return fiscalYear;
	}
	
	/**
	 * Reads USE_WEEK_MODE as an integer and defaults to 1 when unset;
	 * setWeekStartDayOrFiscalMonthOpcode turns values 2 to 7 into day-specific opcodes.
	 */
	public int getWeekStartDay()
	{
		if( getDBProp("USE_WEEK_MODE") != null )
		{
			return Integer.parseInt(getDBProp("USE_WEEK_MODE")); 
		}
		return 1;
	}
	
	public int getWeekMode()
	{
		if( getDBProp("WEEK_MODE") != null )
		{
			return Integer.parseInt(getDBProp("WEEK_MODE")); 
		}
		return 1;
	}
	
	/**
	 * Loads every user's navigation type for this database on the first call. Column 2 is the user
	 * id and column 1 the type, and rows with a null user id are dropped. A user with no row gets
	 * null.
	 */
	public String getNavigPrefForUser(Long zuId) throws Exception{
		if(this.navigUserPref == null){
			HashMap hm = null;
			synchronized (this) {
				hm = new HashMap();
				String sql = SQLQueryAPI.getSQLString("ZDBGetNavigUserPref", new Object[][]{{"DBID",this.dbID}});
				List<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
	    		int j = result.size();
	    		for(int i=0;i<j;i++){
		    		Object[] curRow = result.get(i);
		    		Long zuid = ((Long) curRow[2]);
		    		String navigType = (String) curRow[1];
		    		if(zuid != null){
		    			hm.put(zuid,navigType);
		    		}
		    	}
		    }
		    navigUserPref = hm;
		}
		return (String)this.navigUserPref.get(zuId);
	}
	
	/**
	 * Runs the IP-range query through an adapter keyed by the owner's organisation id as a string,
	 * looked up from the owner's user id.
	 */
	private ArrayList<Object[]> getIPConfig(Long dbId,Long zuId) throws Exception{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		String sql = SQLQueryAPI.getSQLString("ZDBGetIPRange", new Object[][]{{"DBID",dbId}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(String.valueOf(zsoId)));
	}
	public ArrayList<Object[]> getIpConfigOfDB(){
		return ipConfig;
	}

	public long getConfModTime() {
		return this.confModTime;
	}

	String erdgResp = null;
	/**
	 * Built once per instance from the database relation view, validated at "DATABASE" level;
	 * later changes to relations do not refresh this cached response.
	 */
	public String getERDGModel(ZDBRequest req) throws Exception  {
		if(erdgResp == null){
			ZRDBRelView dbRelview = new ZRDBRelView(this.dbID, req) ;
			RelInfoSet rs = dbRelview.getRelInfoSet();
			ERDGUtil.validateRelInfoSet(rs,"DATABASE");
			erdgResp = ERDGUtil.getJsonResponseFromERDGServer(req, rs);
		}
		return erdgResp;
	}
	private Map<Long,Set<Long>> drillSetMap = new ConcurrentHashMap<Long,Set<Long>>();
	/**
	 * Drillable tables are computed per table from the graph model and kept in a concurrent map
	 * for later calls.
	 */
	public Set<Long> getDrillTableSet(Long tableObjId) throws Exception
	{
		if(!drillSetMap.containsKey(tableObjId)) 
		{
			Set<Long> drillSet = ZRGraphUtil.getDrillableTablesObjId(tableObjId,this.getGraphModel());
			drillSetMap.put(tableObjId, drillSet);
		}
		return drillSetMap.get(tableObjId);
	}
	protected Map<Long,String> erdgTblRespMap = new ConcurrentHashMap<Long,String>();
	private Map<Long,Long> erdgCacheFetchTimeMap = new ConcurrentHashMap<Long,Long>(); 
	/**
	 * Refreshes when nothing is cached for the table or the cached fetch time is below the newest
	 * modification time of its related tables. Cached 100 with max 150 refetches; cached 150
	 * reuses the stored response. The max-time query runs on every call.
	 */
	public String getERDGModelForTblObj(ZDBRequest req,Long objId) throws Exception  {
		Long erdgCacheFetchTime = erdgCacheFetchTimeMap.get(objId);
		Set<Long> relatedObjIDS = AnalysisConfigUtil.getRelatedTablesSet(objId,ZDBCacheAPI.getConfig(objId,req).getGraphModel(req) );
		String sql = SQLQueryAPI.getSQLString("ZDBMaxConfModTimeForRelOBJID", new Object[][]{{"OBJIDS",relatedObjIDS.toArray(new Long[relatedObjIDS.size()])}});
		Long maxTime = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
		String erdgTblResp = null;
		if(erdgCacheFetchTime == null || erdgCacheFetchTime.compareTo(maxTime) == -1)
		{
			ZRTableRelView tabRelview = new ZRTableRelView(objId, req);
			RelInfoSet rs = tabRelview.getRelInfoSet();
			ERDGUtil.validateRelInfoSet(rs,"TABLE");
			erdgTblResp = ERDGUtil.getJsonResponseFromERDGServer(req, rs);
			erdgTblRespMap.put(objId, erdgTblResp);
			erdgCacheFetchTimeMap.put(objId, maxTime);
		}else
		{
			erdgTblResp = erdgTblRespMap.get(objId);
		}
		return erdgTblResp;
	}

	/**
	 * A per-instance lock object; new Integer makes it distinct from shared boxed values.
	 */
	private final Integer syncInt = new Integer(10);
	private Object metaDataPattern = null;
	public Object getMetaDataPattern(ZDBRequest req) throws Exception 
	{
		if(this.metaDataPattern == null)
		{
			synchronized (syncInt) 
			{
				if(this.metaDataPattern == null)
				{
					this.metaDataPattern = APIFactoryProvider.getZRGeneralUtil().getMetaDataPattern(this.dbID,req);
				}
			}
		}	
		return metaDataPattern;
	}
	
	/**
	 * Limits are loaded only while resource limits are enabled for this database, and are kept
	 * once loaded. The layout is [0] rows as Long, [1] users, [2] mail schedules, [3] alert
	 * schedules and [4] snapshot schedules as Integer. When limits were never enabled this returns null.
	 */
	public Object[] getDbLimit(ZDBRequest req) throws Exception{
		// The organisation id is looked up on every call, and so is the enable check; the limits
		// query runs only while dbLimit is still null.
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		if(ZRDBUserUtil.isDBResourceLimitEnableForDb(req,this.dbID) && dbLimit==null){
			this.dbLimit = ZRDBUserUtil.getDbLimit(zsoId, this.dbID);
		}
		return dbLimit;
	}
	
	/**
	 * This and the four getters below return -1 (or -1L) when no limits are loaded, else the
	 * matching slot of the limit array.
	 */
	public int getAllowedNumberOfUsersInDB(ZDBRequest req) throws Exception{
		Object[] dbLimit = getDbLimit(req); 
		if(dbLimit!=null){
			return (Integer)dbLimit[1];
		}
		return -1;
	}
	
	public Long getAllowedNumberOfRowsInDB(ZDBRequest req) throws Exception{
		Object[] dbLimit = getDbLimit(req); 
		if(dbLimit!=null){
			return (Long)dbLimit[0];
		}
		return -1L;
	}
	
	public int getAllowedNumberOfSchMailInDB(ZDBRequest req) throws Exception{
		Object[] dbLimit = getDbLimit(req);
		if(dbLimit!=null){
			return (Integer)dbLimit[2];
		}
		return -1;
	}
	
	public int getAllowedNumberOfAlertSchInDB(ZDBRequest req) throws Exception{
		Object[] dbLimit = getDbLimit(req);
		if(dbLimit!=null){
			return (Integer)dbLimit[3];
		}
		return -1;
	}
	
	public int getAllowedNumberOfSnapshotSchInDB(ZDBRequest req) throws Exception{
		Object[] dbLimit = getDbLimit(req);
		if(dbLimit!=null){
			return (Integer)dbLimit[4];
		}
		return -1;
	}
	
	/**
	 * Replaces only the raw list; the domain map, active count, active details and status map keep
	 * whatever they computed from the earlier list.
	 */
	public void updateDBUserList() throws Exception{
		dbUserList = ZRDBUserUtil.getDbUserList(zuId,dbID);
	}
	
	public ArrayList getDBUserList() throws Exception{
		if(dbUserList ==null)
		{
			updateDBUserList();
		}
		
		return dbUserList;
	}
	
	/**
	 * User rows are grouped by their domain id at column 2; the map is built once from the list
	 * present at the first call.
	 */
	public HashMap<String,ArrayList> getDomainVsUsers() throws Exception{
		if(dbUserList ==null)
		{
			updateDBUserList();
		}
		if(this.domainIdVsDbDBUsers == null)
		{
			ArrayList<Object[]> arrObj;
			domainIdVsDbDBUsers = new HashMap<String,ArrayList>();
			for(Object user[] :dbUserList)
			{
				arrObj = domainIdVsDbDBUsers.get((String)user[2]);
				
				if(arrObj == null)
				{
					arrObj = new ArrayList<Object[]>();
					domainIdVsDbDBUsers.put((String)user[2],arrObj);
				}
				arrObj.add(user);
			}
		}
		
		return domainIdVsDbDBUsers;
	}
		
	/**
	 * A domain with no users gives null, not an empty list.
	 */
	public ArrayList<Object[]> getDBUserListForDomain(String zaId) throws Exception
	{
		HashMap<String,ArrayList> domainIdVsAdminMembers = getDomainVsUsers();
		return domainIdVsAdminMembers.get(zaId);
	}
	
	/**
	 * Counts rows whose column 1 flag is true; the count is stored, so a later list refresh does
	 * not change it.
	 */
	public int getActiveUsersInDB() throws Exception{
		if(activeUserCountInDB == -1)
		{
			int count=0;
			ArrayList<Object[]> dbUserList = getDBUserList();
			for(Object user[] :dbUserList){
				if((Boolean)user[1]){
					count++;
				}
			}
			activeUserCountInDB = count;
		}
		return activeUserCountInDB;
	}
	
	public ArrayList<Object[]> getActiveUsersDetailsInDB() throws Exception{
		if(activeUserDetails ==null)
		{
			activeUserDetails =new ArrayList<Object[]>();
			ArrayList<Object[]> dbUserList = getDBUserList();
			for(Object user[] :dbUserList){
				if((Boolean)user[1]){
					activeUserDetails.add(user);
				}
			}
		}
		return activeUserDetails;
	}
	
	/**
	 * Active users are cached per domain key; a domain without users caches an empty list, so the
	 * lookup is not repeated.
	 */
	public ArrayList<Object[]> getActiveUsersDetailsForDomain(String zaId) throws Exception
	{
		if(domainIdVsActiveUsers.get(zaId) == null){
			ArrayList<Object[]> users =new ArrayList<Object[]>();
			ArrayList<Object[]> dbUserList = getDBUserListForDomain(zaId);
			if(dbUserList == null){
				dbUserList = new ArrayList<Object[]>();
			}
			for(Object user[] :dbUserList){
				if((Boolean)user[1]){
					users.add(user);
				}
			}
			domainIdVsActiveUsers.put(zaId, users);
		}
		return domainIdVsActiveUsers.get(zaId);
	}
	
	/**
	 * User id at column 3 to active flag at column 1; with duplicate ids the later row wins.
	 */
	public HashMap<Long,Boolean> getExistingUserInDbWithStatus() throws Exception{
		if(userIdvsStatus ==null)
		{
			userIdvsStatus = new HashMap<Long,Boolean>();
			ArrayList<Object[]> dbUserList = getDBUserList();
			for(Object user[] :dbUserList){
				userIdvsStatus.put((Long)user[3], (Boolean)user[1]);
			}
		}
		return userIdvsStatus;
	}
	
	public ArrayList<Object[]> getTableDetails() throws Exception{
		if(tableDetails==null){
			tableDetails = ZRResource.getTableDetailsForDb(zuId, dbID);
		}
		return tableDetails;
	}
	
	public Long getRowCount() throws Exception{
		if(noOfRows == -1l){
			noOfRows = ZRResource.getRowCountOfDB(dbID);
		}
		return noOfRows;
	}
	
	public int getSchMailCount() throws Exception{
		if(noOfSchMail == -1){
			noOfSchMail = ZRResource.getMailSchCountForDB(dbID);
		}
		return noOfSchMail;
	}
	
	public ArrayList<String> getActiveSchMail() throws Exception
	{
		if(activeMailSch == null)
		{
			ArrayList<Long> arrDBId = new ArrayList<Long>();
			arrDBId.add(this.dbID);
			
			activeMailSch = ZDBUserDBDetails.getActiveMailSchedulesListForDB(zuId, arrDBId);
		}
		
		return activeMailSch;
	}
	
	public int getQTCount() throws Exception{
		if(noOfQT == -1){
			noOfQT = ZRResource.getQTCountForDB(dbID);
		}
		return noOfQT;
	}
	
	public Long getSchImportCount() throws Exception{
		if(noOfSchImport==-1){
			noOfSchImport = ZRResource.getNoOfSchImportInDB(zuId,dbID);
		}
		return noOfSchImport;
	}
	
	public Map<Long,Long> getAdminDetails(ZDBRequest req) throws Exception
	{
		if(userIdVsAdminZuId == null){
			userIdVsAdminZuId =  ZRDBUserUtil.getDbAdminDetails(req,dbID);
		}
		return userIdVsAdminZuId;
	}
	
	/**
	 * Scans the user list for the first row with this id: true if that row is active, false if it
	 * is inactive or no row matches.
	 */
	public boolean isUserActiveUserId(Long userId) throws Exception{
		ArrayList<Object[]> dbUserList = getDBUserList();
		for(Object user[] :dbUserList){
			if(userId.compareTo((Long)user[3])==0){
				if((Boolean)user[1]){
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	public Map<Integer,Map<String,Object[]>> getCutomizedGeoLocationDet(ZDBRequest req)throws Exception{
		if(this.customGeoDet == null){
			// The criteria string is built from the database id; result columns 0 and 1 become the
			// outer key and inner map.
			String sql = SQLQueryAPI.getSQLString("ZRGetCustomGeoLocations", new Object[][]{{"CRITERIA","DBID="+this.dbID}});
			this.customGeoDet = SQLQueryAPI.getResultAsHashmap(sql,0,1, new RptSQLAdapter(this.dbID));
		}
		return this.customGeoDet;
	}
	
	public int getAlertSchCount() throws Exception{
		if(noOfAlertSch == -1){
			noOfAlertSch = ZRResource.getAlertSchCountForDB(dbID);
		}
		return noOfAlertSch;
	}
	
	public ArrayList<String> getActiveAlertSch() throws Exception{
		if(activeAlertSch == null)
		{
			ArrayList<Long> arrDBId = new ArrayList<Long>();
			arrDBId.add(this.dbID);
			
			activeAlertSch = ZDBUserDBDetails.getActiveAlertSchedulesListForDB(zuId, arrDBId);
		}
		return activeAlertSch;
	}
	
	public int getSnapshotSchCount() throws Exception{
		if(noOfSnapshotSch==-1){
			noOfSnapshotSch=ZRResource.getSnapshotSchCountForDB(dbID);
		}
		return noOfSnapshotSch;
	}
	
	public ArrayList<String> getActiveSnapshotSch() throws Exception
	{
		if(activeSnapshotSch == null)
		{
			ArrayList<Long> arrDBId = new ArrayList<Long>();
			arrDBId.add(this.dbID);
			
			activeSnapshotSch = ZDBUserDBDetails.getActiveSnapshotSchedulesListForDB(zuId, arrDBId);
		}
		return activeSnapshotSch;
	}

	/**
	 * Only WEEKDAY and MONTH are rewritten; any other opcode comes back unchanged. Week start 3
	 * gives WEEKDAY_3, while 1 or any value outside 2 to 7 keeps WEEKDAY.
	 */
	public int setWeekStartDayOrFiscalMonthOpcode(int opCode) throws Exception {
		if( opCode == ZADataConstants.WEEKDAY ){
			switch(getWeekStartDay())
			{
				case 2:
					opCode = ZADataConstants.WEEKDAY_2;
					break;
				case 3:
					opCode = ZADataConstants.WEEKDAY_3;
					break;
				case 4:
					opCode = ZADataConstants.WEEKDAY_4;
					break;
				case 5:
					opCode = ZADataConstants.WEEKDAY_5;
					break;	
				case 6:
					opCode = ZADataConstants.WEEKDAY_6;
					break;
				case 7:
					opCode = ZADataConstants.WEEKDAY_7;
					break;
				default:
					opCode = ZADataConstants.WEEKDAY;
					break;
			}
		}else if(opCode == ZADataConstants.MONTH){
			FiscalYear fYear = this.getFiscalYear();
			if(fYear != null){
				switch(fYear.getFiscalMonth())
				{
					case 2:
						opCode = ZADataConstants.MONTH_2;
						break;
					case 3:
						opCode = ZADataConstants.MONTH_3;
						break;
					case 4:
						opCode = ZADataConstants.MONTH_4;
						break;
					case 5:
						opCode = ZADataConstants.MONTH_5;
						break;
					case 6:
						opCode = ZADataConstants.MONTH_6;
						break;
					case 7:
						opCode = ZADataConstants.MONTH_7;
						break;
					case 8:
						opCode = ZADataConstants.MONTH_8;
						break;
					case 9:
						opCode = ZADataConstants.MONTH_9;
						break;
					case 10:
						opCode = ZADataConstants.MONTH_10;
						break;
					case 11:
						opCode = ZADataConstants.MONTH_11;
						break;
					case 12:
						opCode = ZADataConstants.MONTH_12;
						break;
					default:
						opCode = ZADataConstants.MONTH;
						break;
				}
			}
		}
		return opCode;
	}

	/** The workspace's data is read from the columnar store (database property READ_FROM_COLSTORE). */
	public boolean isReadConfiguredInColStore() {
		// A missing property counts as "false"; any casing of "true" enables the columnar read.
		return "true".equalsIgnoreCase(getDBProp("READ_FROM_COLSTORE", "false"));
	}
}
