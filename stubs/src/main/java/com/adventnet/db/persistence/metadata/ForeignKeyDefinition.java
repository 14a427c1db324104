// Stand-in for the maker's persistence library: a foreign key from a slave (referring) table to a master table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable {
    private String name;
    private String slaveTableName;
    private String masterTableName;
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition fkColumn) {
        foreignKeyColumns.add(fkColumn);
    }

    /** The names of the local (slave) columns. */
    public List<String> getFkColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : foreignKeyColumns) {
            names.add(c.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    /** The names of the referenced (master) columns. */
    public List<String> getFkRefColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : foreignKeyColumns) {
            names.add(c.getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }
}
