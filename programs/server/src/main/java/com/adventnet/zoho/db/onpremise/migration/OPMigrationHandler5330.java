/*
 * Four independent migration steps on an eagerly created singleton. The first applies ColDB
 * meta-table schema changes in one transaction. The next two add a scheduled task and remove an
 * existing one. The last changes the "SNMP Enabled?" column of "OPM MSP Inventory" tables to a
 * 100-character varying type and updates its metadata. Each method catches and logs its own
 * exception, so callers can run them in any order and one failing does not stop the others.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class OPMigrationHandler5330 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5330.class.getName());
    private static final OPMigrationHandler5330 INSTANCE = new OPMigrationHandler5330();
    
    private OPMigrationHandler5330() {}
    
    public static OPMigrationHandler5330 getInstance() {
        return INSTANCE;
    }

    /**
     * Applies schema changes to the ColDB meta tables:
     *   drops the SSHRemotingCredentials table,
     *   replaces the invoke_type column of ColDBNodeDetails with an ssh_id column.
     */
    public void migrateColDBMetaTableChanges() {

        try { 
            LOGGER.info("ColDB meta table changes - Migration Started");

            // All three statements run in a single callback, so an error in any of them reaches
            // the catch below. Dropping invoke_type comes before adding ssh_id.
            TransactionUtil.invokeInTransaction((callBackData) -> {
                Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
                SQLQueryAPI.executeUpdate("DROP TABLE IF EXISTS SSHRemotingCredentials", adapter);
                // Unlike the table drop, the column drop and add have no IF EXISTS guard. They
                // expect invoke_type to still exist and ssh_id not to exist yet; otherwise the
                // statement throws and the failure is logged.
                SQLQueryAPI.executeUpdate("ALTER TABLE ColDBNodeDetails DROP COLUMN invoke_type", adapter);
                SQLQueryAPI.executeUpdate("ALTER TABLE ColDBNodeDetails ADD COLUMN ssh_id BIGINT", adapter);
                return true;
            }, null);

            LOGGER.info("ColDB meta table changes - Migration completed");
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "ColDB meta table changes - Migration failed", e);
        }
    }

    public void addUIDTask() {
        try {
            LOGGER.info("UID task addition - Migration Started");

            // Registers a schedule under this name that runs the DependentViewAccessTimeUpdater
            // class. The timing string is passed through as given.
            ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROP_DEPENDENT_VIEW_ACCESS_TIME_UPDATER", "com.adventnet.zoho.db.metadata.unuseditems.DependentViewAccessTimeUpdater", "05,00_daily");

            LOGGER.info("UID task addition - Migration completed");
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "UID task addition - Migration failed", e);
        }
    }

    
    public void deleteAppServerPreGenTask() {
        try {
            LOGGER.info("AppserverPreGen task deletion - Migration Started");

            // Selects the ZR_Task_Input rows whose TASK_NAME matches AppServerPregenerateTask.
            Criteria c1 = new Criteria(Column.getColumn("ZR_Task_Input",
                    "TASK_NAME"), "AppServerPregenerateTask", 0);
            DataObject dataObject = DataAccess.get("ZR_Task_Input", c1);
            if(!dataObject.isEmpty()) {
                // Only the first matching row's schedule instance is deleted. Any further matching
                // rows stay, and an empty result deletes nothing.
                Row row = dataObject.getFirstRow("ZR_Task_Input");
                long instanceId = row.getLong("INSTANCE_ID");
                ZDBSchedulerUtil.deleteSchedule(instanceId);
            }
            
            LOGGER.info("AppserverPreGen task deletion - Migration completed");
        } catch(Exception e) {
            LOGGER.log(Level.INFO, "AppserverPreGen task deletion - Migration failed", e);
        }
    }
    
    public void changeOPMColDataType() {
    	LOGGER.info("changeOPMColDataType - Migration started");
    	
    	try {
    		TransactionUtil.invokeInNewTransaction((callBackData) -> {
    			
    			// This mirrors the Packet Loss migration, but with the OPMMSP service, the "OPM
    			// MSP Inventory" table and the "SNMP Enabled?" column.
    			String tableIDvsColIDsQry = SQLQueryAPI.getSQLString("GetITOMTableColIds", new Object[][] { {"SERVICENAME", ConnectorService.OPMMSP.getService() }, {"TABLENAME", "OPM MSP Inventory"}, {"COLUMNNAME", "SNMP Enabled?"} });
    			HashMap tableVsColIDs = new HashMap<Long, Long>();
    			
    			SQLQueryAPI.getAsHashmap(tableIDvsColIDsQry, tableVsColIDs, 1, 2, false, null);
    			
    			if(!tableVsColIDs.isEmpty()) {
    				List<Object> migratedColIDs = new ArrayList<>();
    				tableVsColIDs.forEach((tableID, colID) -> {
    					try {
							// The column id is recorded only after its alter succeeds, so the
							// metadata updates below cover just the converted columns.
							SQLQueryAPI.executeUpdate("ChangeColumnDataType", new Object[][] { {"TABLENAME", "T_"+tableID }, {"COLUMNNAME", "C_"+colID}, {"DATATYPE", "character varying(100)"} }, AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN), true);
							migratedColIDs.add(colID);
						} catch (Exception e1) {
							LOGGER.log(Level .SEVERE, "#######[Migration] Exception while changing the datatype for the column id {0} of table id {1}#######", new Object[] { colID, tableID });
							LOGGER.log(Level.SEVERE, "Error Trace: ", e1);
						}
    				});
    				
    				// The ids are joined only after the emptiness check, so no update is ever
    				// built with an empty IN list.
    				if(!migratedColIDs.isEmpty()) {
    					String colIdsCommaSeparated = StringUtils.join(migratedColIDs, ',');
    					
    					SQLQueryAPI.executeUpdate("ColumnDetailsChangeDataType", new Object[][] { {"COLUMNIDS", colIdsCommaSeparated }, {"DATATYPE", "CHAR"}, {"MAXSIZE", 100L} }, null);

    					// The ids are placed straight into the IN clause. They come from the
    					// lookup above as the map's values.
    					String zdbColSql = "UPDATE ZDBColumn SET SubType=1, ColType=0, IsNeededForSRL=true WHERE Id IN ("+colIdsCommaSeparated+")";
    					SQLQueryAPI.executeUpdate(zdbColSql, null);
    					LOGGER.log(Level.INFO,"Migrated columns:: {0}", colIdsCommaSeparated);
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
