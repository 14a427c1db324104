package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes{
  
  private static Logger logger = Logger.getLogger(DesignViewController.class.getName());


	/**
	 * Applies the lookup changes described by the rows of the submitted design document
	 * and returns the collected per-column errors as a JS array fragment.
	 */
	public static String modifiedLookup(Document document,Long dbId,Long tableId,Boolean checkIfSystemTable, Boolean delDependencies,ZDBRequest request) throws DataAccessException, Exception{
		boolean canThrowError = true;
		ArrayList<Element> arrayOfElements = getRows(document);
		// Work on a deep copy so that stripping attributes below leaves the original rows intact
		// for the second loop and for the error log.
		Document docClone = (Document)document.cloneNode(true);
		ArrayList<Element> cloneChildRows = getRows(docClone);
                ZAActivityLogInfo activityLogInfo = null;
                // The activity log object is optional. The name lists below are filled only when
                // it is present.
                if(request.getAttribute("ACTIVITYLOGINFOOBJ") != null)
                {
                  activityLogInfo = (ZAActivityLogInfo)request.getAttribute("ACTIVITYLOGINFOOBJ");
                }
                ArrayList removedLookupCols = new ArrayList(); 
                ArrayList modifiedLookupCols = new ArrayList();
                ArrayList addNewLookupCols = new ArrayList();
                ArrayList addLookupCols = new ArrayList();
		// If any row carries attributes other than lookup-related ones, errors are collected instead of thrown
		for(Iterator<Element> i = cloneChildRows.iterator();i.hasNext();){
			Element next = i.next();
			next.removeAttribute("FIELDID");
			next.removeAttribute("FKCONSTRAINT");
			next.removeAttribute("REFERREDCOLUMN");
			next.removeAttribute("REFERREDCOLUMNOPT");
			next.removeAttribute("___oper");
			next.removeAttribute("DESCRIPTION");
			next.removeAttribute("DRILLDOWN");
			next.removeAttribute("DRILLDOWNOPT");
			// An attribute left after removing the lookup-related ones means the row also carries
			// other field edits, so errors switch from thrown to collected.
			if(next.getAttributes().getLength() > 0 ){
				canThrowError = false;
			}
		}
		// Declared outside the loop so the catch block can name the column the failing row was
		// working on.
		Long colId = null;
		StringBuilder refOut = new StringBuilder();
		for(Element element :arrayOfElements){
			try{
				// Rows without REFERREDCOLUMN carry no lookup change and are skipped.
				if(!(element.hasAttribute("REFERREDCOLUMN"))){
					continue;
				}
				// A missing FKCONSTRAINT defaults to 2, which selects the plain lookup edit
				// further down unless the relation is physical.
				Integer fkConstraint = ((getAttr(element, "FKCONSTRAINT"))!=null)?Integer.parseInt(getAttr(element, "FKCONSTRAINT")):2;;			
				Integer operation=Integer.parseInt(element.getAttribute("___oper"));
                                // Expected as at least three dot-separated parts, with the parent
                                // column id at index 2. Fewer parts raise an index error only
                                // where index 2 is read, and the catch below reports it.
                                String[] referredColDet = element.getAttribute("REFERREDCOLUMN").split("\\.");
                                Criteria criteria = new Criteria(new Column("ColumnDetails", 2), tableId, 0);
				switch (operation) {
			        case 1: {     	
			        	// A new row with an empty target column has nothing to link and is
			        	// skipped.
			        	if(element.getAttribute("REFERREDCOLUMN").isEmpty()){
                                          continue;
                                        } 
			        	// A new row has no FIELDID, so the child column is found by its display
			        	// name in this table.
			        	String colDispName = element.getAttribute("FIELDNAME");
			        	Long parentColId = Long.parseLong(referredColDet[2]);
				 
			        	Criteria getActiveColCriteria = new Criteria(new Column("ZDBColumn", "STATUS"), 1, 0);
			        	Criteria getParentColCriteria = new Criteria(new Column("ZDBColumn", "ID"), parentColId, 0);
			        	Criteria getChildColByDispName = new Criteria(new Column("ColumnDetails", 11), colDispName, 0);
                                        Criteria getChildColFromTable = new Criteria(new Column("ColumnDetails", 2), tableId, 0);
                                        Criteria getChildColCriteria =  getChildColByDispName.and(getChildColFromTable);

                                        List<String> tableNamesList=new ArrayList<String>();
                                        tableNamesList.add("ZDBColumn");
                                        tableNamesList.add("ColumnDetails");
                        	        // A single fetch of active columns returns both the parent
                        	        // column by id and the child column by display name within
                        	        // this table. Both rows must be present for the reads below.
                        	        DataObject addLookupColDO = DataAccess.get(tableNamesList,getActiveColCriteria.and(getParentColCriteria.or(getChildColCriteria)));
			        	
					Long parentTableId = (Long)addLookupColDO.getRow("ColumnDetails", getParentColCriteria).get(2);
					colId = (Long)addLookupColDO.getRow("ColumnDetails", getChildColCriteria).get("COLUMN_ID");
			        	
					ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId,parentTableId,checkIfSystemTable, true,request);
                                        if(activityLogInfo != null){
                                          addNewLookupCols.add(colDispName);
                                        }
			                break;
			        }
			        case 2: {
                                      colId = Long.parseLong(element.getAttribute("FIELDID"));

                                      criteria=criteria.and(new Criteria(new Column("ZDBRelColInfo", 2), colId, 0));
                                                                                   
                                      Criteria getActiveRelationCriteria = new Criteria(new Column("ZDBTableRelInfo", 8), 1, 0);
                                      criteria=criteria.and(getActiveRelationCriteria); 

				      List<String> tableNamesList=new ArrayList<String>();
                                      tableNamesList.add("ZDBColumn");
                                      tableNamesList.add("ColumnDetails");
                                      tableNamesList.add("ZDBRelColInfo");
                                      tableNamesList.add("ZDBTableRelInfo");
                                      DataObject  dataObject = DataAccess.get(tableNamesList,criteria);			        		        	

			    		Criteria getChildTableCriteria = new Criteria(new Column("ZDBTableRelInfo", 3), tableId, 0);
                                    	Criteria getLogicalRelationCriteria = new Criteria(new Column("ZDBRelColInfo", 2), colId, 0);
                                    	Criteria joinTabRelInfoAndRelColInfoCriteria = new Criteria(new Column("ZDBTableRelInfo", 1), new Column("ZDBRelColInfo", 1), 0); 
 	 
                                    	Join join = new Join("ZDBTableRelInfo", "ZDBRelColInfo", joinTabRelInfoAndRelColInfoCriteria.and(getLogicalRelationCriteria), 2);
                                   			       
                                   	// First look for an active logical relation from this table on
                                   	// the column, joined through the relation's column entry.
                                   	Row tableRelInfoRow = dataObject.getRow("ZDBTableRelInfo",getActiveRelationCriteria.and(getChildTableCriteria),join);	
      			        	
      			        	// No logical relation found; look for a physical (foreign key) one
      			        	if(tableRelInfoRow == null){
                                           // No logical relation matched, so look for an active
                                           // relation reached through the column's foreign-key
                                           // definition.
                                           tableNamesList=new ArrayList<String>();
                                           tableNamesList.add("ZDBColumn");
                                           tableNamesList.add("ColumnDetails");
                                           tableNamesList.add("FKColumnDefinition");
                                           tableNamesList.add("FKDefinition");
                                           tableNamesList.add("ConstraintDefinition");
                                           tableNamesList.add("ZDBTableRelInfo");
                                           Criteria getUsingColIdCriteria = new Criteria(new Column("FKColumnDefinition", 2), colId, 0);
                                           dataObject = DataAccess.get(tableNamesList,getUsingColIdCriteria);
                                           tableRelInfoRow = dataObject.getRow("ZDBTableRelInfo",getActiveRelationCriteria);
      			        	}		            
			        
			        	  // An empty REFERREDCOLUMN on a modified row removes every active
			        	  // relation from this table on the column, then moves to the next row.
			        	  if(element.getAttribute("REFERREDCOLUMN").isEmpty()){
			        		
			        		Iterator<Row> iterator=dataObject.getRows("ZDBTableRelInfo", getActiveRelationCriteria.and(getChildTableCriteria),join);
                                			
			        		while(iterator.hasNext()){
			        			Row next = iterator.next();
                                			Long relId = (Long) next.get(1);
                                			// Dependencies are removed here only when the caller
                                			// asked for it. The edit path below always passes
                                			// false.
                                			ZRLookupAPI.deleteLookup(dbId, relId, delDependencies, checkIfSystemTable, false, true, request);
                                                        if(activityLogInfo != null){
                                                          Row colDetRow = dataObject.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId, 0));
                                                          removedLookupCols.add(colDetRow.get(11).toString());
                                                        }
			    			}
			    			
                                          continue;	  			        					        
			        	}
			        	
			        	// With no existing relation, a modified row with a target column is
			        	// treated as a new lookup.
			        	if(tableRelInfoRow == null){
                                                         				
				        	Long parentColId = Long.parseLong(referredColDet[2]);
                                                String sql = SQLQueryAPI.getSQLString("ZDBTableColDetByColId",new Object[][]{{"COLUMN_ID",parentColId}});
                                        List<Object[]> parentTableDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(parentColId));
                                        Long parentTableId = (Long) parentTableDet.get(0)[0];
        					
                                                ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId,parentTableId,checkIfSystemTable, true,request);
                                                if(activityLogInfo != null){
                                                  // The logged name comes from the child table's view
                                                  // config rather than from the submitted row.
                                                  Object[] childTableDet = ZRGraphUtil.getTableDetByTableId(dbId, request, tableId);
                                                  ViewConfig childViewConfig = ZDBCacheAPI.getConfig((Long)childTableDet[3], request);
                                                  addLookupCols.add(childViewConfig.getColMetaModelByColId(colId)[4]);
                                                }
				        	
                                          continue;
				        	
				        }
				        	Long relId = (Long)(tableRelInfoRow).get("ID");
				        	
				                // A value in column 7 marks the relation as physical (foreign-key
				                // based).
				                Boolean isPhysicalLookup = tableRelInfoRow.get(7) != null;
				        	
				        	Long parentColId = Long.parseLong(referredColDet[2]);
				        	
                                                String sql = SQLQueryAPI.getSQLString("ZDBTableColDetByColId",new Object[][]{{"COLUMN_ID",parentColId}});
                                        List<Object[]> parentTableDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(parentColId));
                                        Long parentTableId = (Long)parentTableDet.get(0)[0];

				                // FKCONSTRAINT other than 2 wins over everything else. A physical
				                // relation kept at 2 is converted to logical. Only a logical
				                // relation at 2 gets a full edit.
				                String action = "EDITLOOKUP";
				                if(fkConstraint.intValue() != 2){
									action = "EDITFKCONSTRAINT";
								}
				                else if(isPhysicalLookup && fkConstraint.intValue() == 2){
				                	action = "CHANGE PHYSICAL TO LOGICAL";
				                }
				                
				                switch(action){
				                case "EDITLOOKUP" :
				                	int i = 0;
				                	// Validate before deleting, so a rejected target leaves the
				                	// current relation in place. ALREADY_LOOKUP is tolerated
				                	// because that relation is the one about to be replaced; every
				                	// other validation error aborts this row.
				                	try{
                                                          	ZRLookupAPI.validateForAddLookup(dbId, tableId, parentTableId, colId, parentColId, null, checkIfSystemTable, true, request);
                                                  	 }catch(ZDBException e){
                                            			if(e.errCode.errorCode == ALREADY_LOOKUP.errorCode){
                                            				i=1;	
                                            			}else{
                                            				throw e;
                                            			}
                                            		}
					
				            		// The old relation is deleted first, because the re-add would
				            		// otherwise hit the existing lookup on this column.
				            		ZRLookupAPI.deleteLookup(dbId, relId, false, checkIfSystemTable, false, false,request);
				            		ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId,parentTableId,checkIfSystemTable, true,request);
                                                  if(activityLogInfo != null){
                                                    Object[] childTableDet = ZRGraphUtil.getTableDetByTableId(dbId, request, tableId);
                                                    ViewConfig childViewConfig = ZDBCacheAPI.getConfig((Long)childTableDet[3], request);
                                                    modifiedLookupCols.add(childViewConfig.getColMetaModelByColId(colId)[4]);
                                                  }
                                      			break;
                                            case "EDITFKCONSTRAINT" :
                                                        logger.log(Level.INFO,"EDITFKCONSTRAINT- DBID ="+dbId +", ZDBTABLERELINFOROW = "+tableRelInfoRow.toString());
                                            		ZRLookupAPI.editFKConstraint(dbId, relId, fkConstraint, request);
                                                  if(activityLogInfo != null){
                                                    Object[] childTableDet = ZRGraphUtil.getTableDetByTableId(dbId, request, tableId);
                                                    ViewConfig childViewConfig = ZDBCacheAPI.getConfig((Long)childTableDet[3], request);
                                                    modifiedLookupCols.add(childViewConfig.getColMetaModelByColId(colId)[4]);
                                                  }
                                      			break;
                                            case "CHANGE PHYSICAL TO LOGICAL" :
                                    			ZRLookupAPI.changePhysicalLookupToLogicalLookup(dbId, relId, request);
                                    			// After a physical-to-logical conversion, any later
                                    			// non-ZDBException from the remaining rows is
                                    			// collected rather than rethrown.
                                    			canThrowError = false;
                                    			break;
				                }
				           
			        	  }
			            }
                                  
				}catch(Exception e){
					ZDBException zdbException;
					if(e instanceof ZDBException){
						zdbException= (ZDBException)e;
					}else{
					String docStr = docToString(document);
					String eleStr = docToString(element);
					logger.log(Level.SEVERE,"ZRLOOKUPAPI ERROR - TableId :"+tableId+" Document :"+docStr+" Element :"+eleStr+" delDependency :"+delDependencies+" checkSysTable :"+checkIfSystemTable+"\n Stack trace:",e);
					// Only non-ZDBExceptions can escape here, and they are logged with the full
					// document first. ZDBExceptions are always turned into an error entry.
					if(canThrowError){
						throw e;
					}
					// Wrapped with the cause only, so the client sees the generic internal error
					// message.
					zdbException= new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR,null,e.getCause());
					}
					String referred = "";
					// A separator is added only between entries, never before the first.
					if(!refOut.toString().equals("")){
						refOut.append(",");
					}
					ArrayList<String> errorFields = new ArrayList<String>();
					errorFields.add("REFERREDCOLUMN");
					String errFieldStr= null;
                                  // With the single field this builds ['REFERREDCOLUMN'].
                                  for(int i=0;i<errorFields.size();i++){
                                    errFieldStr = (errFieldStr == null)?"[":errFieldStr+",";
                                    errFieldStr = errFieldStr +"'"+errorFields.get(i)+"'"; 
                                  }
                                  errFieldStr = errFieldStr +"]";
					// For a relation still used elsewhere, the message becomes an HTML list.
					// dynamicData must hold both "formulas" and "objects" arrays.
					if(zdbException.errCode.errorCode == LOOKUP_INVOLVED_IN_VIEWS.errorCode){
                            String TEMPLATE_ERROR_MSG_FOR_INVOLVED_VIEWS_AND_FORMULAS="The above relation is used in ";					
                            
							StringBuilder uiErrorMessage=new StringBuilder();
							JSONObject errorDepends = zdbException.dynamicData;
							JSONArray aggFormulaDepends=errorDepends.getJSONArray("formulas");
							JSONArray objectDepends=errorDepends.getJSONArray("objects");

							for(int i=0;i<aggFormulaDepends.length();i++){
								JSONObject dependDetails=aggFormulaDepends.getJSONObject(i);
								Long dependId=Long.valueOf(Long.parseLong(dependDetails.getString("id")));
								String displayName=dependDetails.getString("name");
								
									uiErrorMessage.append("<li>").append(TEMPLATE_ERROR_MSG_FOR_INVOLVED_VIEWS_AND_FORMULAS).append("Formula").append(" : ").append(displayName).append("</li>");
							}

							for(int i=0;i<objectDepends.length();i++){
								JSONObject dependDetails=objectDepends.getJSONObject(i);
								String type=dependDetails.getString("type");
								String displayName=dependDetails.getString("name");

									uiErrorMessage.append("<li>").append(TEMPLATE_ERROR_MSG_FOR_INVOLVED_VIEWS_AND_FORMULAS).append(type).append(" : ").append(displayName).append("</li>");
							}

							referred=uiErrorMessage.toString();
					}else{
						referred=zdbException.getMsgForClient(request);
					 }
					// One entry per failed row, shaped as ['colId',['REFERREDCOLUMN'],'message'].
					// Column 12 gives ['12',['REFERREDCOLUMN'],'...']. Entries are comma-separated
					// with no outer brackets, and the result is empty when every row succeeded.
					refOut.append("['"+colId.toString()+"',"+errFieldStr+",'"+JSUtil.getEscapedString(referred)+"']");
				}
			}
                  // One activity entry per kind of change. The key is COLUMNNAME for a single
                  // column and COLUMNS for several.
                  if(activityLogInfo != null){
                    if(removedLookupCols.size()>0) {    
                      String moreDetParam = (removedLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("REMOVELOOKUP", moreDetParam, removedLookupCols);
                    }
                    if(modifiedLookupCols.size()>0) {
                      String moreDetParam = (modifiedLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("EDITLOOKUP", moreDetParam, modifiedLookupCols);
                    }
                    if(addNewLookupCols.size()>0) {
                      String moreDetParam = (addNewLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("ADDLOOKUPCOLUMN", moreDetParam, addNewLookupCols);
                    }
                     if(addLookupCols.size()>0) {
                      String moreDetParam = (addLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("ADDLOOKUP", moreDetParam, addLookupCols);
                    }
                  }

		return  refOut.toString();
	}
        
        /**
         * Serialises a Document or Element without an XML declaration, for logging. Any failure is
         * logged and gives an empty string.
         */
        public static String docToString(Object doc) {
                String xmlString = "";
		try {
			DOMSource source = null;
			if(doc instanceof Document){
				source = new DOMSource((Document)doc);
			}else if(doc instanceof Element){
				source = new DOMSource((Element)doc);
			}
	        
	        TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
	
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			trans.transform(source, result);
			xmlString = sw.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Document to string error", e);
		}
		return xmlString;
	}
}
