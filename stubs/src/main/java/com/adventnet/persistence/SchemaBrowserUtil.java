// Stand-in for the maker's persistence library: the definition of a user table from its metadata rows (TableDetails, ColumnDetails, ConstraintDefinition, PKDefinition, FKDefinition, FKColumnDefinition) as the project's DDL code reads them.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.util.Iterator;

public class SchemaBrowserUtil {
    public static TableDefinition getTableDefinition(DataObject data, Row tableRow) throws DataAccessException {
        Object tableId = tableRow.get("TABLE_ID");
        TableDefinition td = new TableDefinition((String) tableRow.get("TABLE_NAME"));
        td.setTableID((Long) tableId);
        for (Iterator<Row> it = data.getRows("ColumnDetails", eq("ColumnDetails", "TABLE_ID", tableId)); it.hasNext(); ) {
            Row c = it.next();
            ColumnDefinition cd = new ColumnDefinition();
            cd.setTableName(td.getTableName());
            cd.setColumnID((Long) c.get("COLUMN_ID"));
            cd.setColumnName((String) c.get("COLUMN_NAME"));
            cd.setDataType((String) c.get("DATA_TYPE"));
            cd.setMaxLength(c.get("MAX_SIZE") == null ? 0 : ((Number) c.get("MAX_SIZE")).intValue());
            cd.setNullable(!Boolean.FALSE.equals(c.get("ISNULLABLE")));
            cd.setDefaultValue(c.get("DEFAULT_VALUE"));
            td.addColumnDefinition(cd);
        }
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setTableName(td.getTableName());
        td.setPrimaryKey(pk);
        for (Iterator<Row> it = data.getRows("ConstraintDefinition", eq("ConstraintDefinition", "TABLE_ID", tableId)); it.hasNext(); ) {
            Row ct = it.next();
            Object constId = ct.get(1);
            String constName = (String) ct.get(2);
            for (Iterator<Row> p = data.getRows("PKDefinition", eq("PKDefinition", "PK_ID", constId)); p.hasNext(); ) {
                pk.setName(constName);
                pk.addColumnName(columnName(data, p.next().get(1)));
            }
            Row fkDef = data.getRow("FKDefinition", eq("FKDefinition", "FK_CONSTRAINT_ID", constId));
            if (fkDef != null) {
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(constName);
                fk.setSlaveTableName(td.getTableName());
                fk.setMasterTableName((String) data.getValue("TableDetails", "TABLE_NAME", eq("TableDetails", "TABLE_ID", fkDef.get(2))));
                for (Iterator<Row> f = data.getRows("FKColumnDefinition", eq("FKColumnDefinition", "FK_CONSTRAINT_ID", constId)); f.hasNext(); ) {
                    Row fc = f.next();
                    ForeignKeyColumnDefinition fcd = new ForeignKeyColumnDefinition();
                    fcd.setLocalColumnDefinition(td.getColumnDefinitionByName(columnName(data, fc.get("FK_LOCAL_COL_ID"))));
                    ColumnDefinition ref = new ColumnDefinition();
                    ref.setTableName(fk.getMasterTableName());
                    ref.setColumnName(columnName(data, fc.get("FK_REF_COL_ID")));
                    fcd.setReferencedColumnDefinition(ref);
                    fk.addForeignKeyColumns(fcd);
                }
                td.addForeignKey(fk);
            }
        }
        return td;
    }

    private static String columnName(DataObject data, Object columnId) throws DataAccessException {
        return (String) data.getValue("ColumnDetails", "COLUMN_NAME", eq("ColumnDetails", "COLUMN_ID", columnId));
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }
}
