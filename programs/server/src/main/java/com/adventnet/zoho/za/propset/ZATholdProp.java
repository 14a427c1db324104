package com.adventnet.zoho.za.propset;

/**
 * A threshold property (ZATholdInst row): the column (or formula) whose value draws the
 * threshold, with its operation and add-on type.
 */
public class ZATholdProp {
    public String propName;
    public String operation;
    public String addOnType;
    public Long colId;
    public Long formulaColId;

    ZATholdProp(String propName, String operation, String addOnType, Long colId, Long formulaColId) {
        this.propName = propName;
        this.operation = operation;
        this.addOnType = addOnType;
        this.colId = colId;
        this.formulaColId = formulaColId;
    }
}
