package com.adventnet.zoho.db.common;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIServlet;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.sas.ZDBPersistenceTxnReq;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdminAction extends TxnAction implements ZDBSecurityConstants, ZDBMetaDataErrorCodes, SQLQueryColConstants,ZDBPricingConstants,ZRGeocodingConstants,ZRGeoRedisConstants
{
    public static Logger logger = Logger.getLogger(AdminAction.class.getName());

    public static void addColDBProp(String key,String value,long nodeId) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ColDBAdminPropAddQuery",new String[][]{{"PROPKEY",key},{"PROPVALUE",value},{"NODEID",""+nodeId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(COLDBNAMESPACEZSOID));

    }

    public static void delDBProps(String key,long dbId,ZDBRequest req) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBDBPropsDel",new Object[][]{{"KEY",key},{"DBID",dbId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId,req);
    }

    public static void addDBProps(String key,String value,long dbId,ZDBRequest req) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBDBPropsAdd",new Object[][]{{"KEY",key},{"VALUE",value},{"DBID",dbId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(dbId));
        ZDBCacheAPI.setDBConfigModified(dbId,req);

    }

    public static void addDBPropInTxn(final String key, final String value, final long dbId,final ZDBRequest req) throws Exception
    {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
            public boolean executeCode(Object callBackData) throws Exception
            {
                AdminAction.addDBProps(key,value,dbId,req);
                return true;
            }
        },null);

    }

    public static void addViewProps(String key,String value,long objId,ZDBRequest req) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBOBJPropsAdd",new Object[][]{{"KEY",key},{"VALUE",value},{"OBJID",objId}},true);
        SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(objId));
        ZDBCacheAPI.setConfigModified(objId,req);
    }

    public static void createUserDataLimitTable(ZDBRequest req) throws Exception
    {
        String ddXml = AppResources.getProperty("server.dir")+"/conf/ZohoUserDB/UserDataLimit.xml";
        ZDBImportAPI.importTemplateDDXML(req, ddXml);        
    }

    public static String createGeoDBUserIfnotExists() throws Exception{

        if(!APIFactoryProvider.getPersistenceAPI().dataSpaceExists(CURRENT_GEODBUSER)){

            APIFactoryProvider.getPersistenceAPI().reserveDataSpace(CURRENT_GEODBUSER);

        }

        return "GeoUser schema created successfully!!!";
    }
    
     public static void createPostgresUDF(ZDBRequest req) throws Exception
    {
        String xmlFile = AppResources.getProperty("server.dir")+File.separator+"conf"+File.separator+"ZohoDB"+File.separator+"postgresUDF.xml";
        createAndLoadFromXML(req, xmlFile);        
    }
    public static void createAndLoadFromXML(ZDBRequest req, String xmlFile) throws Exception
    {
        DocumentBuilder bld = SecurityUtil.getDocumentBuilder();
        Document doc = bld.parse(xmlFile);

        NodeList nodes = doc.getElementsByTagName("sql");
	for (int j=0; j< nodes.getLength(); j++)
        {
            Element sqlEl = (Element)nodes.item(j);
            String function = null;

            NodeList ChildNodes = sqlEl.getChildNodes();
            int nodes_length = ChildNodes.getLength();
            for (int i=0;i<nodes_length;i++)
            {
                Node node = ChildNodes.item(i);

                if( node.getNodeType()==4 )
                {
                    function = node.getNodeValue();
                    try
                    {
                        DDLApi.executeDDLUpdate(function, new RptSQLAdapter((Long)null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.INFO, "Postgres UDF Exception:"+e);
                    }
                }
            }
        }
    }
    
    public static void addNewColumn(final ZDBRequest req,Long zuId, String dbName, String tableName, final String columnName,String subTypeName) throws Exception
    {
        Object[] td = ZDBReportAPIServlet.getTableDetails(req,true,false,zuId,dbName,tableName);
        final Long objId = (Long)td[0];
        final Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(subTypeName);
        final Long dbid = (Long)td[2];

        ZDBPersistenceTxnReq pers = ZDBPersistenceUtil.getZDBPersistenceTxnReq(dbid);
        pers.invokeInTransactionForUser(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                public boolean executeCode(Object callBackData) throws Exception
                {
                    ZDBMetaDataAPI.addNewColumn(objId, columnName, subType, null,req,true);
                    return true;
                }
        
            },null);
        
    }

    public static String tableInfoForIndex(ZDBRequest req) throws Exception
    {
        String sql = "";
        Object dbId = null;
        if(req.getRequiredIntParam("TABLEOROBJECT").intValue() == 1)
        {
            long tableId = req.getRequiredLongParam("TABLEID");
            sql = SQLQueryAPI.getSQLString("ZDBGetDBIDFromTableId",null,new Object[][]{{"TABLEID",tableId}});
            dbId = SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(tableId));
        }
        else if(req.getRequiredIntParam("TABLEOROBJECT").intValue() == 2)
        {
            long objId = req.getRequiredLongParam("OBJID");
            sql = SQLQueryAPI.getSQLString("ZDBGetTableID",null,new Object[][]{{"OBJID",objId}});
            Object[] tableDet = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(objId));
            if(tableDet != null)
            {
                dbId = tableDet[1];
            }
        }
        return "dbId = " + dbId.toString();
    }
    
    
    public static String physicalLookupConversionCheckForUsers(ZDBRequest req) throws Exception
    {
        StringBuilder res = new StringBuilder();
        if(req.getParam("ZUIDOROBJID") != null)
        {
            String[] zuidArr = req.getParameterValues("ZUIDOROBJID");
            Set<Long> zuidToConvert = new HashSet<Long>();
            Set<Long> zuidToSendMail = new HashSet<Long>();
            boolean canZUIDBeConverted = true;
            Long dbIdForStats = 3253000036697005l;
            for(String zuid : zuidArr)
            {
                Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.parseLong(zuid),req);
                String sql = "select distinct C_3253000037879009 from T_3253000037879001 where FROM_UNIXTIME(C_3253000037879006/1000) between DATE_SUB(now(), interval 60 day)  and  now() and  C_3253000037879007="+zuid;
                ArrayList<Long> parentTabObjIds = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(dbIdForStats));
                res.append("\nZUID::"+zuid+" \n\n");
                if(parentTabObjIds.isEmpty())
                {
                   res.append("Can convert the lookup. No del action present for the last 2 months");  
                   zuidToConvert.add(Long.parseLong(zuid));
                }
                else
                {
                    sql = SQLQueryAPI.getSQLString("ZDBGetChildTablesForGivenParentObjIds",new Object[][]{{"PARENTOBJIDS",parentTabObjIds}});
                    ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId.toString()));
                    HashMap<Long,String> childObjIdVsCountQuery = new HashMap<Long,String>();
                    HashMap<Long,ArrayList<Long>> childObjIdColIdList = new HashMap<Long,ArrayList<Long>>();
                    HashMap<Long,String> childColIdVsNullCheckQuery = new HashMap<Long,String>();
                    Set<Long> childObjIds = new HashSet<Long>();
                    Long dbId = null;

                    for(Object[] resArr : result)
                    {
                        Long childColId = Long.parseLong((String)resArr[0]);
                        Long childTableId = (Long)resArr[1];
                        Long childObjId = (Long)resArr[2];
                        Long parentTableId = (Long)resArr[3];
                        Long parentObjId = (Long)resArr[4];
                        dbId = (Long)resArr[5];

                        if(parentTabObjIds.contains(childObjId))
                        {
                            res.append("Child OBJID::"+childObjId+" is a parent of another and also involved in del/import operations. Can convert this OBJID\n");
                            continue;
                        }
                        if(!childObjIdVsCountQuery.containsKey(childObjId))
                        {
                            childObjIdVsCountQuery.put(childObjId,"select count(1) from T_"+childTableId);
                        }
                        if(!childObjIds.contains(childObjId))
                        {
                            childObjIds.add(childObjId);
                        }
                        if(!childObjIdColIdList.containsKey(childObjId))
                        {
                          ArrayList<Long> colIds = new ArrayList<Long>();
                          childObjIdColIdList.put(childObjId,colIds);
                        }
                        childObjIdColIdList.get(childObjId).add(childColId);
                        if(!childColIdVsNullCheckQuery.containsKey(childColId))
                        {
                            childColIdVsNullCheckQuery.put(childColId,"select count(1) from T_"+childTableId+" where C_"+childColId+" is NULL");
                        }

                    }
                    for(Iterator it = childObjIdVsCountQuery.entrySet().iterator(); it.hasNext(); ) 
                    {
                        Integer importDetails = 0;
                        Map.Entry pair = (Map.Entry)it.next();
                        Long objId = (Long)pair.getKey();
                        String countQuery = (String)pair.getValue();
                        Long val = (Long)SQLQueryAPI.getFirstValue(countQuery,new RptSQLAdapter(dbId));

                        sql = SQLQueryAPI.getSQLString("ZDBCheckIfImportDoneForObject",new Object[][]{{"OBJID",objId}});
                        ArrayList<String> importVals = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(dbId));
                        if(importVals != null && importVals.size() > 0)
                        {
                            if(importVals.contains("TRUNCATEADD")){
                                importDetails = 1;
                            }else 
                            {
                                importDetails = 2;
                            }
                        }
                        res.append("Child OBJID::"+objId+" import details option is ::"+importDetails);
                        if(val == 0)
                        {
                            res.append("Child OBJID::"+objId+" has ZERO rows Can convert this OBJID\n");
                            continue;
                        }
                        else
                        {
                          res.append("Child OBJID::"+objId+" has "+val+" rows\n");  
                          for(Iterator it1 = childColIdVsNullCheckQuery.entrySet().iterator(); it1.hasNext(); )
                          {
                              Map.Entry pair1 = (Map.Entry)it1.next();
                              Long colId = (Long)pair1.getKey();
                              String nullCheckQuery = (String)pair1.getValue();
                              Long val1 = (Long)SQLQueryAPI.getFirstValue(nullCheckQuery,new RptSQLAdapter(dbId)); 
                              if(val.equals(val1))
                              {
                                  res.append("\tChild COLID::"+colId+" has all values as null. Rel pertaining to this id can be changed\n");  
                              }
                              else
                              {
                                  if(importDetails.equals(1)){
                                    res.append("\tChild COLID::"+colId+" has "+val1+" values as null. And the import is TRUNCATEADD Rel pertaining to this id can be changed\n");  
                                  }
                                  else
                                  {
                                    res.append("\tChild COLID::"+colId+" has "+val1+" values as null. Rel pertaining to this id should not be changed\n");  
                                    canZUIDBeConverted = false;
                                  }
                              }
                          }
                        }   
                    }
                    if(canZUIDBeConverted)
                    {
                       zuidToConvert.add(Long.parseLong(zuid));
                    }
                    else
                    {
                        zuidToSendMail.add(Long.parseLong(zuid));
                    }
                    res.append("\n\nZUID to change :: \n" + zuidToConvert);
                    res.append("\n\nZUID to Mail :: \n" + zuidToSendMail);
                }
            }
        }
        return res.toString();    
    }
    
    public static String newPhysicalLookupPossibilityCheck(ZDBRequest req) throws Exception
    {
        String resp = "";
        if(req.getParam("ZUIDOROBJID") != null)
        {
            String[] objidArr = req.getParameterValues("ZUIDOROBJID");
            Set processedColIds = new HashSet();
            for(String objId : objidArr)
            {
                RptSQLAdapter adapter = new RptSQLAdapter(Long.parseLong(objId));
                String sql = SQLQueryAPI.getSQLString("ZDBGetChildTablesFK",new Object[][]{{"OBJID",objId}});             
               ArrayList<Object[]>  lookupInfo = SQLQueryAPI.getAsListOfArray(sql,adapter);
               for(Object[] arr : lookupInfo)
               {
                  Long colId = (Long)arr[2];
                  Long tableId = (Long)arr[4];
                  if(!processedColIds.contains(colId))
                  {
                     if(DesignViewController.checkIfColumnCanBePK("C_"+colId, "T_"+tableId, Long.parseLong(objId)))
                     {
                        resp += objId+","+colId+"\n"; 
                     } 
                     Thread.sleep(1000);
                     processedColIds.add(colId);
                  }
               }            
            }
        }
        return resp;
    }

     public static String indexManipulation(ZDBRequest req, boolean isCreateIndex) throws Exception
    {
        long ownerId = Long.parseLong(req.getParameter("DBID"));
        Object[] tableColDetails = req.getParameterValues("TableColumnDetails");
        String indexedCols = "";
        String notIndexedCols = "";
        if(tableColDetails != null && tableColDetails.length > 0)
        {
            for(int i=0;i<tableColDetails.length;i++)
            {
                String tableColumn = (String)tableColDetails[i];
                StringTokenizer str = new StringTokenizer(tableColumn,".");
                String zTableName = str.nextToken();
                long zTableId = Long.parseLong(str.nextToken());
                String zColumnName = str.nextToken();
                long zColumnId = Long.parseLong(str.nextToken());
                if(isCreateIndex)
                {
                    ArrayList resultSet = ZDBMetaDataUtil.getIndexStatus(zTableId,zColumnId);
                    if(resultSet.size() > 0)
                    {
                        notIndexedCols = notIndexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                    else
                    {
                        AdminAction.createIndex(zTableId,zColumnId,zTableName,zColumnName);
                        indexedCols = indexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                }
                else
                {
                    ArrayList resultSet = ZDBMetaDataUtil.dropIndexFromAdmin(zTableId,zColumnId,zTableName);
                    if(resultSet.size() > 0)
                    {
                        indexedCols = indexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                    else
                    {
                        notIndexedCols = notIndexedCols + zColumnName + " - " + zColumnId + "<BR>";
                    }
                }
            }
            if(isCreateIndex)
            {
                if(!indexedCols.equalsIgnoreCase(""))
                {
                    indexedCols = "The following column(s) are successfully indexed : <BR>" + indexedCols;
                }
                if(!notIndexedCols.equalsIgnoreCase(""))
                {
                    notIndexedCols = "<BR>The following column(s) are not indexed as they are already indexed : <BR>" + notIndexedCols;
                }
            }
            else
            {
                if(!indexedCols.equalsIgnoreCase(""))
                {
                    indexedCols = "Successfully dropped the index on the following column(s): <BR>" + indexedCols;
                }
                if(!notIndexedCols.equalsIgnoreCase(""))
                {
                    notIndexedCols = "<BR>The following column(s) are not indexed : <BR>" + notIndexedCols;
                }
            }
            return indexedCols + "\n" + notIndexedCols;
        }
        else
        {
            return "Kindly select atleast one column to perform the required operation";
        }
    }
     
    public static String multiIndexManipulation(ZDBRequest req,boolean isIndex)throws Exception{
        long dbId = req.getRequiredLongParam("DBID");
        long tableId = req.getRequiredLongParam("TABLEID");
        String tableName = req.getRequiredParam("TABLENAME");
        String result = "";
        if(isIndex)
        {
            String colDetails = req.getRequiredParam("ColumnDetails");
            StringTokenizer str = new StringTokenizer(colDetails,",");
            ArrayList<Long>colIds = new ArrayList<>();
            ArrayList colName = new ArrayList(); 
            int n=0;
            n=0;
            while(str.hasMoreTokens()){
                StringTokenizer colIdAndName = new StringTokenizer(str.nextToken(),".");
                colIds.add(Long.parseLong(colIdAndName.nextToken()));
                 colName.add(colIdAndName.nextToken());
                 n++;
                 }
            ArrayList resultSet = ZDBMetaDataUtil.getIndexStatus(null, colIds, n);
            if(!resultSet.isEmpty()){
                Object [] name = (Object[])(Object[])resultSet.get(0);
                 result = "Given columns already Indexed <br> Index id =" +(String)name[1];
            }
            else {
                AdminAction.createMultiIndex(tableId, colIds, tableName,colName);
                result = "<Blink> Index created for the Given Column </blink>";
            }
           
        }
        else
        {
           StringTokenizer idxName = new StringTokenizer(req.getRequiredParam("columnDetails"),",");
           ArrayList indexList = new ArrayList();
           ArrayList idxIds = new ArrayList();
           int i=0;
           while(idxName.hasMoreTokens()){
           Long indexId = Long.parseLong(idxName.nextToken());
           idxIds.add(indexId);
           i++;
           }
           String sql = SQLQueryAPI.getSQLString("ZDBGetIndexDetailsByIds",new Object[][]{{"IDXIDS",idxIds.toArray()}});
           indexList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter((Long)idxIds.get(0)));
           ZDBMetaDataUtil.dropIndex(indexList, tableName);
           int len=indexList.size();
           for(int i1=0; i1<len; i1++){
               Object[] idxDetails = (Object[])(Object[])indexList.get(i1);
               result = result + "<br><br>" +String.valueOf(idxDetails[0])+"_"+tableName;
               idxIds.remove(Long.valueOf(Long.parseLong(idxDetails[0].toString())));
           }
           result = "<br>Index Droped for the following Table Columns<br>" + result + "<br><br> Following Index Id  are not Found :<br>";
           int len1 = idxIds.size();
           for(int i1=0; i1<len1; i1++)
           {
               result=result+"<br><br>"+idxIds.get(i1);
           }
        }
        return "<center><h1>Multi Column Indexing </h1>DB Id = "+dbId+"<br><br>Table ID ="+tableId+"<br><br>"+result+"</center>";
    }

    
    public static void createMultiIndex(long tableId, ArrayList<Long> columnIds, String zTableName,ArrayList columnName)throws Exception{
      AdminAction.createMultiIndex(tableId, columnIds, zTableName,columnName,false,null);  
    }
}
