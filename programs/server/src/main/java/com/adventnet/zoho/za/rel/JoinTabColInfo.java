package com.adventnet.zoho.za.rel;

/**
 * A column named in the join information of a view: its table ("T_" and the table id) unless the
 * column stands alone, and its column ("C_" and the column id) or formula ("F_" and the formula
 * id); the row id column of a table keeps its own name.
 */
public class JoinTabColInfo
{
    private String tableName;
    private String columnName;
    private String formulaColName;
    private final boolean columnAlone;
    private final boolean zdbIdCol;

    public JoinTabColInfo(String tableName, String columnName, String formulaColName, boolean columnAlone, boolean zdbIdCol)
    {
        this.tableName = tableName;
        this.columnName = columnName;
        this.formulaColName = formulaColName;
        this.columnAlone = columnAlone;
        this.zdbIdCol = zdbIdCol;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getFormulaColName()
    {
        return formulaColName;
    }

    public void setFormulaColName(String formulaColName)
    {
        this.formulaColName = formulaColName;
    }

    public boolean isFormulaColumn()
    {
        return formulaColName != null;
    }

    public boolean isIsColumnAlone()
    {
        return columnAlone;
    }

    public boolean isZDBIDCol()
    {
        return zdbIdCol;
    }
}
