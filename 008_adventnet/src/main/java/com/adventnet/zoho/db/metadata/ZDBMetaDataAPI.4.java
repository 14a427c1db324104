package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptions;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the physical tables and per-table column alterations for a database described by a
 * DataObject of metadata rows.
 */
public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants,
        ZDBMetaDataErrorCodes , ZDBPricingConstants, JavaScriptConstants, ZDBGridConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBMetaDataAPI.class.getName());

    /**
     * Builds the tables of dbInfo in a new transaction via DDLSQLGenarator, then creates all
     * indices in one pass. Foreign key checks are switched only on non-PostgreSQL builds. Tables
     * created before a failure are dropped again.
     */
    private static void createTables_NonMicky(final DataObject dbInfo, final ZDBRequest req, final boolean isCopyReports) throws Exception {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                RelationalAPI.getInstance();
                Connection con = RelationalAPI.getInstance().getConnection();
                Statement st = null;
                final List<String> createdTables = new ArrayList<>();
                boolean disableForeignKeys = dbInfo.size("FKDefinition") > 0;
                try {
                    if (disableForeignKeys && !ZDBGeneralUtil.isPGBuild()) 
                    {
                    	st = con.createStatement();
                        st.executeUpdate("set session foreign_key_checks = 0");
                    }
                    DataObject referenceDBInfo = null;
                    if(isCopyReports)
                    {
                        referenceDBInfo = (DataObject) dbInfo.clone();
                        List<Long> dbIds = new ArrayList<>();
                        Iterator<Row> row = dbInfo.getRows("ZDBDBObject");
                        while (row.hasNext()) {
                            dbIds.add((Long) row.next().get(7));
                        }
                        for (int i = 0; i < dbIds.size(); i++) {
                            ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(0, req, new ZDBCopyDBOptions(true));
                            referenceDBInfo.append(ZDBMetaDataFetchUtil.getCompleteDatabase(dbIds.get(i), mf, req));
                        }
                    }
                    Set<Long> dynamicFormulaList = new HashSet<>();
                    Iterator ite = dbInfo.getRows("ZDBColumn");
                    while(ite.hasNext()) {
                        Row colRow = (Row) ite.next();
                        Long colId = (Long)colRow.get(1);
                        boolean isMeterialize = (boolean)colRow.get(14);
                        if(!isMeterialize) {
                            dynamicFormulaList.add(colId);
                        }
                    }
                    Iterator ite1 = dbInfo.getRows("TableDetails");
                    while(ite1.hasNext()) {
                        Row tblRow = (Row) ite1.next();
                        Row seqRow = dbInfo.getRow("ZRUserTableSeqIDGeneration", new Criteria(new Column("ZRUserTableSeqIDGeneration", "TABLE_ID"), tblRow.get("TABLE_ID"), 0));
                        if (seqRow == null  && !isCopyReports) {
                            dbInfo.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration((Long) tblRow.get("TABLE_ID"), 0L));
                        }
                    	// When copying reports, the definition is generated from the extended
                    	// clone rather than dbInfo.
                    	DDLSQLGenarator.createTable(null, isCopyReports? referenceDBInfo : dbInfo, null, tblRow, true);
                        createdTables.add((String) tblRow.get(3));
                    }
                    // Indices are created only after every table exists.
                    ZDBImportUtil.createAndUpdateIndices(dbInfo, null, true, true);
                    return true;
                } catch (Exception e) {
                    try {
                        for (int i = createdTables.size() - 1; i >= 0; i--) {
                            SQLQueryAPI.executeUpdate("drop table if exists " + EscapeUtil.escSplCharsAsSQL(createdTables.get(i)), null);
                        }
                    } catch(Exception ex) {
                        LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
                    }
                    throw e;
                } finally {
                    try {
                        if(st != null && con != null && disableForeignKeys && !ZDBGeneralUtil.isPGBuild()) {
                            st.executeUpdate("set session foreign_key_checks = 1");
                        }
                    } finally {
                        if(st != null) {
                            try {
                                st.close();
                            } catch (Exception e) { }
                        }
                        if(con != null) {
                            try {
                               con.close();
                            } catch (Exception e) { }
                        }
                    }
                }
            }
        } ,null);

    }
    
    /**
     * Builds physical tables from the TableDetails rows of dbInfo inside the current transaction.
     * When copying reports, definitions are resolved against a clone extended with each source
     * database's complete metadata. Tables created before a failure are dropped again.
     */
    private static void createTables(final DataObject dbInfo, final ZDBRequest req, final boolean isCopyReports) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                RelationalAPI.getInstance();
                Connection con = RelationalAPI.getInstance().getConnection();
                Statement st = null;
                final List<String> createdTables = new ArrayList<>();
                boolean disableForeignKeys = dbInfo.size("FKDefinition") > 0;
                try {
                    // Foreign key checks are turned off for this session whenever any FKDefinition
                    // row exists. The finally block turns them back on before the statement is
                    // closed.
                    if (disableForeignKeys) {
                       st = con.createStatement();
                        st.executeUpdate("set session foreign_key_checks = 0");
                    }
                    DataObject referenceDBInfo = null;
                    if(isCopyReports)
                    {
                        // Appends go to the clone, not to dbInfo, so rows added to dbInfo later
                        // stay limited to the new database.
                        referenceDBInfo = (DataObject) dbInfo.clone();
                        List<Long> dbIds = new ArrayList<>();
                        Iterator<Row> row = dbInfo.getRows("ZDBDBObject");
                        while (row.hasNext()) {
                            // Column 7 of each ZDBDBObject row must hold a Long database id; any
                            // other type fails the cast.
                            dbIds.add((Long) row.next().get(7));
                        }
                        for (int i = 0; i < dbIds.size(); i++) {
                            ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(0, req, new ZDBCopyDBOptions(true));
                            referenceDBInfo.append(ZDBMetaDataFetchUtil.getCompleteDatabase(dbIds.get(i), mf, req));
                        }
                    }
                    Set<Long> dynamicFormulaList = new HashSet<>();
                    Iterator ite = dbInfo.getRows("ZDBColumn");
                    while(ite.hasNext()) {
                        Row colRow = (Row) ite.next();
                        Long colId = (Long)colRow.get(1);
                        // The flag at index 14 must be non-null; unboxing a null throws.
                        boolean isMeterialize = (boolean)colRow.get(14);
                        if(!isMeterialize) {
                            dynamicFormulaList.add(colId);
                        }
                    }
                    Iterator ite1 = dbInfo.getRows("TableDetails");
                    while(ite1.hasNext()) {
                        Row tblRow = (Row) ite1.next();
                    	TableDefinition tblDef = isCopyReports ? SchemaBrowserUtil.getTableDefinition(referenceDBInfo,tblRow) : SchemaBrowserUtil.getTableDefinition(dbInfo,tblRow);
                        List collist = tblDef.getColumnList();
                        // Columns whose ZDBColumn flag at index 14 is false are dropped from the
                        // definition, so they get no physical column in the created table.
                        for (int i =0; i<collist.size(); i++) {
                        	ColumnDefinition cols = (ColumnDefinition)collist.get(i);
                        	Long actualColId = cols.getColumnID();
                        	String colName = cols.getColumnName();
                            if(dynamicFormulaList.contains(actualColId)) {
                            	tblDef.removeColumnDefinition(colName);
                            }
                        }
                        String tableName =  tblDef.getPrimaryKey().getTableName();
                        if(ZDBGeneralUtil.isPGBuild()){
                            // On PostgreSQL builds the primary key is named after its table, e.g.
                            // "Sales_PK", giving each table's key a distinct name.
                            tblDef.getPrimaryKey().setName(tableName+"_PK");
                        }
                        Row seqRow = dbInfo.getRow("ZRUserTableSeqIDGeneration", new Criteria(new Column("ZRUserTableSeqIDGeneration", "TABLE_ID"), tblRow.get("TABLE_ID"), 0));
                        // A sequence-generation row starting at 0 is added only for a new database
                        // whose row is missing. When copying reports, no row is added.
                        if (seqRow == null && !isCopyReports) {
                            dbInfo.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration((Long) tblRow.get("TABLE_ID"), 0L));
                        }

                        // Only CHAR columns with a max length above 100 count as text columns.
                        // Indexes touching any of them are held back from createTable and rebuilt
                        // below with a key prefix length.
                        List textIdxes = new ArrayList();        // List of index objects which contains atleast text column whose size is > 100 ;
                        List textCols = new ArrayList();         // List of text column names for a table
                        for(int j = 0; j< tblDef.columnCount(); j++) {
                            if(tblDef.getColumnType((String) tblDef.getColumnNames().get(j)).equals("CHAR") &&
                                    		  tblDef.getColumnDefinitionByName((String) tblDef.getColumnNames().get(j)).getMaxLength() > 100) {
                                textCols.add(tblDef.getColumnNames().get(j));
                            }
                        }
                        if(textCols.size() > 0 && tblDef.getIndexes() != null) {
                            // The loop advances i only when the index is kept. removeIndex shifts
                            // the later indexes down, so the next index is already at position i.
                            // Example: for an index on (a, b) where b is a CHAR longer than 100,
                            // the size is 2 before removeAll and 1 after, so the index is pulled
                            // out.
                            for(int i=0; i<tblDef.getIndexes().size();) {
                                List idxCols = new ArrayList(((IndexDefinition) tblDef.getIndexes().get(i)).getColumns());
                                int idxColsSize = idxCols.size();
                                idxCols.removeAll(textCols);
                                if(idxColsSize > idxCols.size()) {
                                    textIdxes.add(tblDef.removeIndex(((IndexDefinition) tblDef.getIndexes().get(i)).getName()));
                                } else {
                                    i++;
                                }
                            }
                        }
                        // An exception from createTable is not rethrown here. It only surfaces if
                        // the following ZDBDBObject lookup finds no row and toString fails.
                        try {
							RelationalAPI.getInstance().createTable(tblDef,new ArrayList<>());
						} catch (Exception ex) {
							Criteria objIdfromTableId = new Criteria(new Column("ZDBTable","ID"), tblDef.getTableID(), 0);
                        	Join getJoinForDBID = new Join("ZDBDBObject", "ZDBTable", objIdfromTableId, 2);
                        	Row objectRow = dbInfo.getRow("ZDBDBObject", (Criteria) null,getJoinForDBID);
                        	objectRow.toString();
						}
                        // Each pulled index is recreated after the table exists, with a prefix
                        // length on every long text column. Example: columns a and b, with b long,
                        // give "`a`,`b`(N)", where N is AdminAction.getTextColumnIndexKeyLength().
                        if(textIdxes.size() > 0) {
                            for(int i =0; i< textIdxes.size(); i++) {
                                String idxName = ((IndexDefinition) textIdxes.get(i)).getName();
                                List idxCols = ((IndexDefinition) textIdxes.get(i)).getColumns();
                                String idxColName = "";
                                for(Object colName : idxCols) {
                                    idxColName +=  (idxColName.equals("")) ? "`"+colName.toString()+"`" : ",`"+colName.toString()+"`";
                                    if(textCols.contains(colName)) {
                                        idxColName += "(" + AdminAction.getTextColumnIndexKeyLength() + ")";
                                    }
                                }
                                String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", idxName}, {"ZTABNAME", tblDef.getTableName()}, {"ZCOLNAME", idxColName}}, true);
                                DDLApi.executeDDLUpdate(createIndexQuery,null);
                            }
                        }

                        // These alters run per table, after its indexes exist. Each one looks up
                        // the ZDBTable row matching this TableDetails row again.
                        updateIfAutoNumberExists(dbInfo, tblRow);
                        updateIfSecureColExists(dbInfo, tblRow);
                        updateIfDateAsDateExists(dbInfo, tblRow);
                        updateIfUserPKExists(dbInfo, tblRow);
                        updateIfCaseSensitiveColExists(dbInfo, tblRow);
                        // The name is recorded only after createTable and every alter for it have
                        // run. The rollback below drops recorded tables only.
                        createdTables.add(tblDef.getTableName());
                    }
                    return true;
                } catch (Exception e) {
                    // Rollback drops the recorded tables newest first. A failure while dropping is
                    // only logged, and the original exception is still rethrown.
                    try {
                        for (int i = createdTables.size() - 1; i >= 0; i--) {
                            SQLQueryAPI.executeUpdate("drop table if exists " + EscapeUtil.escSplCharsAsSQL(createdTables.get(i)), null);
                        }
                    } catch(Exception ex) {
                        LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                    }
                    throw e;
                } finally {
                    try {
                        if(st != null && con != null && disableForeignKeys) {
                            st.executeUpdate("set session foreign_key_checks = 1");
                        }
                    } finally {
                        if(st != null) {
                            try {
                                st.close();
                            } catch (Exception e) { }
                        }
                        if(con != null) {
                            try {
                               con.close();
                            } catch (Exception e) { }
                        }
                    }
                }
            }
        } ,null);

    }

    /**
     * Only the first unique column returned is used. The ColumnDetails lookup matches on column
     * name alone, so the owning table id is compared before altering. The column first gets a
     * unique constraint, then is redefined as NOT NULL.
     */
    private static void updateIfUserPKExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        Long tableId = (Long) zdbTblRow.get("ID");
        Object[] uniqueCols = DesignViewController.getUniqueColsInTable(tableId, (WritableDataObject) dbInfo); 
        if(uniqueCols[0] != null) {
            String colName = (String)uniqueCols[0];
            String tableName = (String)tblRow.get(3);
            Row colDetRow = dbInfo.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), colName, 0));
            Long colTableId = (Long)colDetRow.get(2);
            if(colTableId.equals(tableId)) {
                String alterSQL = "alter table "+tableName+" add unique ("+colName+")";
                SQLQueryAPI.executeUpdate(alterSQL, null);
                String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
                alterSQL = "alter table "+tableName+" modify "+colDataTypeSQL+" NOT NULL";
                SQLQueryAPI.executeUpdate(alterSQL, null);
            }
        }
    }

    /**
     * Only one AUTO_NUMBER column per table is handled, since getRow returns a single row. On
     * PostgreSQL a sequence named table_column_seq becomes the column default, e.g.
     * "Sales_Id_seq". Otherwise the column becomes a BIGINT AUTO_INCREMENT; MySQL requires such a
     * column to be indexed, which UNIQUE provides.
     */
    private static void updateIfAutoNumberExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        Criteria cr = new Criteria(new Column("ZDBColumn",  2), zdbTblRow.get(2), 0);
        cr = cr.and(new Criteria(new Column("ZDBColumn",  4), ZDBUserDefinedTypeAPI.AUTO_NUMBER, 0));
        Row zdbColRow = dbInfo.getRow("ZDBColumn", cr);
        if(zdbColRow!= null) {
                r = new Row("ColumnDetails");
                r.set(1, zdbColRow.get(1));
                Row zdbColDetRow = dbInfo.getFirstRow("ColumnDetails", r);
                String columnName = (String) zdbColDetRow.get(3);
                String tableName = (String) tblRow.get(3);
                
                String alterQuery = "";
                if(ZDBGeneralUtil.isPGBuild())
                {
                    alterQuery = "CREATE SEQUENCE "+ tableName +"_"+columnName +"_seq";
                    SQLQueryAPI.executeUpdate(alterQuery, null);
                    String alterQuery1 = "ALTER TABLE "+ tableName +" ALTER COLUMN "+ columnName +" SET DEFAULT nextval('"+tableName+"_"+columnName+"_seq'::regclass)";
                    SQLQueryAPI.executeUpdate(alterQuery1, null);
                } else 
                {
                    alterQuery = "ALTER TABLE "+ tableName +" MODIFY COLUMN "+ columnName +" BIGINT AUTO_INCREMENT UNIQUE";
                    SQLQueryAPI.executeUpdate(alterQuery, null);
                }
            }
        }
    
    /**
     * When the ZDBTable flag at index 4 is true and PII column support is enabled, the table is
     * switched to an encrypted InnoDB table.
     */
    private static void updateIfSecureColExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        boolean alteQueryNotNeeded = (boolean)zdbTblRow.get(4);
        if(alteQueryNotNeeded) {
            String tableName = (String) tblRow.get(3);
            if (ZDBGeneralUtil.isPiiColDBSupportEnable()) {
            String alterQuery = "ALTER TABLE "+ tableName +" ENGINE= INNODB ENCRYPTION='Y'";
            SQLQueryAPI.executeUpdate(alterQuery, null);
            }
        }
    }
    
    /**
     * Runs only on non-PostgreSQL builds with the millisecond feature enabled. All DATE_AS_DATE
     * columns are folded into one statement, e.g. "ALTER TABLE T MODIFY COLUMN d1 DATETIME(3),
     * MODIFY COLUMN d2 DATETIME(3)". No statement is issued when there are none.
     */
    private static void updateIfDateAsDateExists(DataObject dbInfo, Row tblRow) throws Exception {
        if(!ZDBGeneralUtil.isPGBuild()){
        if(ZDBGeneralUtil.isDateAsDateMilliSecondsSupportEnable()) {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        Criteria cr = new Criteria(new Column("ZDBColumn",  2), zdbTblRow.get(2), 0);
        cr = cr.and(new Criteria(new Column("ZDBColumn",  4), ZDBUserDefinedTypeAPI.DATE_AS_DATE, 0));
        Iterator<Row> iter = dbInfo.getRows("ZDBColumn", cr);
        String tableName = (String) tblRow.get(3);
        boolean dateColContains = false;
        String columnNames = "";
        while(iter.hasNext()) {
        Row zdbColRow = iter.next();
        if(zdbColRow!= null) {
                r = new Row("ColumnDetails");
                r.set(1, zdbColRow.get(1));
                Row zdbColDetRow = dbInfo.getFirstRow("ColumnDetails", r);
                String columnName = (String) zdbColDetRow.get(3);
                if(dateColContains) {
                    columnNames = columnNames + ",";
                }
                columnNames = columnNames + " MODIFY COLUMN "+ columnName +" DATETIME(3)";
                dateColContains =  true;
            }
        }
        if(dateColContains) {
        // columnNames already begins with a space, so no separator is needed after the table name.
        String alterQuery = "ALTER TABLE "+ tableName + ""+ columnNames;
        SQLQueryAPI.executeUpdate(alterQuery, null);
        }
       }
      }
    }
    
    /**
     * Every column whose ZDBColumn flag at index 13 is true is redefined as VARCHAR(100) BINARY in
     * a single ALTER. The table name is read on the first match, and nothing is executed when no
     * column matches.
     */
    private static void updateIfCaseSensitiveColExists(DataObject dbInfo, Row tblRow) throws Exception {
        Row r = new Row("ZDBTable");
        Criteria cri = new Criteria(new Column("ZDBTable",  1), tblRow.get(1), 0);
        Row zdbTblRow = dbInfo.getRow("ZDBTable", cri);
        Criteria cr = new Criteria(new Column("ZDBColumn",  2), zdbTblRow.get(2), 0);
        cr = cr.and(new Criteria(new Column("ZDBColumn",  13), true, 0));
        Iterator<Row> iter = dbInfo.getRows("ZDBColumn", cr);
        boolean isFirstRow = true;
        String tableName = "";
        String columnNames = "";
        boolean hasBinaryCol = false;
        while(iter.hasNext()) {
        Row zdbColRow = iter.next();
        if(zdbColRow!= null) {
                r = new Row("ColumnDetails");
                r.set(1, zdbColRow.get(1));
                Row zdbColDetRow = dbInfo.getFirstRow("ColumnDetails", r);
                String rowColumnName = (String) zdbColDetRow.get(3);
                if(isFirstRow) {
                    columnNames = " CHANGE "+ rowColumnName +" "+ rowColumnName +" VARCHAR(100) BINARY DEFAULT NULL";
                    tableName = (String) tblRow.get(3);
                    isFirstRow = false;
                    hasBinaryCol = true;
                } else {
                    columnNames = columnNames + ", CHANGE "+ rowColumnName +" "+ rowColumnName +" VARCHAR(100) BINARY DEFAULT NULL";
                }
            }
        }
        if(hasBinaryCol) {
            String alterQuery = "ALTER TABLE "+ tableName + columnNames;
            SQLQueryAPI.executeUpdate(alterQuery, null);
        }
    
    }
}
