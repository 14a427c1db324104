/*
 * Two one-time migrations for the OPM business views, both reached through one shared handler.
 * opmNewColAddition finds each DB object named 'OPM Business Views' in a database created by
 * 'zdbintegreports'. For each one it adds a "Total Devices" column of the POSITIVE_NUMBER subtype
 * and records a matching connection-column row. changeOPMColDataType looks up the "Packet Loss"
 * columns of "OPM Inventory" tables, alters each physical column to double precision, and then
 * rewrites the column metadata for the columns that changed. Each method runs its work in one new
 * transaction and catches its own outer exception, so callers never see a failure.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class OPMigrationHandler5320 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5320.class.getName());
    private static OPMigrationHandler5320 instance = null;
    /**
     * Creates the handler on the first call and returns that same object on every later call.
     */
    public static OPMigrationHandler5320 getInstance() {
        if(instance == null) {
            instance = new OPMigrationHandler5320();
        }
        return instance;
    }
    
    public void opmNewColAddition() {
    	try {
    		LOGGER.info("opmNewColAddition - Migration started");
    		
    		// The whole per-object loop runs in one new transaction. An error in the initial
    		// object query skips every object and is logged by the outer catch.
    		TransactionUtil.invokeInNewTransaction((callBackData) -> {
    			String newColName = "Total Devices";
    			Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName("POSITIVE_NUMBER");
    			
    			String objIDQry = "SELECT zdb.ID, zd.ZSOID FROM ZDBDatabase zd INNER JOIN ZDBDBObject zdb ON zd.ID = zdb.DBID WHERE zd.CREATEDBYSERVICE = 'zdbintegreports' AND zdb.DISPLAYNAME = 'OPM Business Views'";
    	    	ArrayList<Object[]> objList = SQLQueryAPI.getAsListOfArray(objIDQry, AdapterUtil.getResourceMetaDataAdapter());
    	    	
    	    	for(Object[] objInfo : objList) {
    	    		Long objId = (Long)objInfo[0];
    	    		Long zsoid = (Long)objInfo[1];
    	    		try {
	    	    		// A new dummy request is built for each object, and the column is added
	    	    		// under it.
	    	    		ZDBRequest request = ZDBRequest.getDummyRequest("OPM_NEWCOL_MIGRATION", "migration.user@mail.example", null, -4L);
	    	    		// The new column's id is what links the connection-column row inserted
	    	    		// below to this column.
	    	    		Long newColId = ZDBMetaDataAPI.addNewColumn(objId, newColName, subType, null, request, false, true, false, false, false);
	    	    		
	    	    		LOGGER.log(Level.INFO, "Column created: colId: {0}, zsoid: {1}", new Object[] { newColId, zsoid });
	    	    		
	    	    		// The connection-column row uses the new column name as its FIELDNAME. It
	    	    		// is executed against the adapter resolved for this object's id.
	    	    		String connColInsQry = SQLQueryAPI.getSQLString("ZRZohoCRMV1ToV2ConnColDetsInsert", new Object[][] { {"COLUMNID", newColId }, {"FIELDNAME", newColName} });
	    	    		SQLQueryAPI.executeUpdate(connColInsQry, AdapterUtil.getResourceMetaDataAdapter("" + objId));
	    	    		
	    	    		LOGGER.log(Level.INFO, "ConnColDetails added: colId: {0}, zsoid: {1}", new Object[] { newColId, zsoid });
    	    		}
    	    		catch(Exception e1) {
    	    			// A failed object gets the property OPM_NEWCOL_MIGRATION=true and the loop
    	    			// moves on. If this insert itself throws, nothing catches it inside the
    	    			// loop, so the remaining objects are skipped.
    	    			String sql = SQLQueryAPI.getSQLString("ZDBOBJPropsAdd", new String[][]{{"KEY","OPM_NEWCOL_MIGRATION"},{"VALUE","true"},{"OBJID",""+objId}},true);
    	    			SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter("" + objId));

    	    			LOGGER.log(Level.SEVERE, "Column not created for :: {0} - {1}", new Object[] {objId,zsoid});
    	    			LOGGER.log(Level.SEVERE, "Trace: ", e1);
					}
    	    	}
    	    	return true;
			}, null);
    		
    		LOGGER.severe("opmNewColAddition - Migration completed");
    		
    	} catch (Exception e) {
    		LOGGER.info("opmNewColAddition - Migration failed");
    		LOGGER.log(Level.SEVERE, "Trace:",e);
    	}
    }
    
    public void changeOPMColDataType() {
    	LOGGER.info("changeOPMColDataType - Migration started");
    	
    	try {
    		TransactionUtil.invokeInNewTransaction((callBackData) -> {
    			
    			String tableIDvsColIDsQry = SQLQueryAPI.getSQLString("GetITOMTableColIds", new Object[][] { {"SERVICENAME", ConnectorService.OPM.getService() }, {"TABLENAME", "OPM Inventory"}, {"COLUMNNAME", "Packet Loss"} });
    			HashMap tableVsColIDs = new HashMap<Long, Long>();
    			
    			// Result columns 1 and 2 fill the map, with the table id as key and the column id
    			// as value. The forEach below reads each pair as (tableID, colID).
    			SQLQueryAPI.getAsHashmap(tableIDvsColIDsQry, tableVsColIDs, 1, 2, false, null);
    			
    			if(!tableVsColIDs.isEmpty()) {
    				ArrayList<Object> changedColIDs = new ArrayList<>();
    				tableVsColIDs.forEach((tableID, colID) -> {
    					try {
							// For tableID 12 and colID 34 this alters column C_34 of table T_12 to
							// DOUBLE PRECISION. The colID is recorded only after the call returns,
							// so a failed alter leaves that column's metadata untouched.
							SQLQueryAPI.executeUpdate("ChangeColumnDataType", new Object[][] { {"TABLENAME", "T_"+tableID }, {"COLUMNNAME", "C_"+colID}, {"DATATYPE", "DOUBLE PRECISION"} }, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN), true);
							changedColIDs.add(colID);
						} catch (Exception e1) {
							LOGGER.log(Level .SEVERE, "#######[Migration] Exception while changing the datatype for the column id {0} of table id {1}#######", new Object[] { colID, tableID });
							LOGGER.log(Level.SEVERE, "Error Trace: ", e1);
						}
    				});
    				
    				// For recorded ids 34 and 56 this yields "34,56". An empty list joins to an
    				// empty string, which the check below keeps out of the updates.
    				String colIdsCommaSeparated = StringUtils.join(changedColIDs, ',');
    				
    				if(!changedColIDs.isEmpty()) {
    					// Both metadata updates take the same id list, so the metadata moves only
    					// for columns whose physical type actually changed.
    					SQLQueryAPI.executeUpdate("ColumnDetailsChangeDataType", new Object[][] { {"COLUMNIDS", colIdsCommaSeparated }, {"DATATYPE", "DOUBLE"}, {"MAXSIZE", 19L} }, null);
    					SQLQueryAPI.executeUpdate("ZDBColumnChangeDataType", new Object[][] { {"COLUMNIDS", colIdsCommaSeparated }, {"SUBTYPE", 8L}, {"COLTYPE", 1L} }, null);
    				}
    			}
    			
    			return true;
			}, null);
    		
    		LOGGER.info("changeOPMColDataType - Migration completed");    		
    	} catch (Exception e) {
    		LOGGER.severe("changeOPMColDataType - Migration failed");
    		LOGGER.log(Level.SEVERE, "Trace:",e);    		
		}
    }
    
}
