package com.adventnet.zoho.za.expr;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.rel.model.WindowFnProp;
import com.adventnet.zoho.za.rel.model.ZRTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The field of a view column instance that is an expression over the view's other values (its
 * ZAViewColExpr row: 3 sub type, 4 expression) rather than a column of a table: it reads no
 * table and has no column details; its value is the expression's result, a number.
 */
public class ZAExprFieldInstance implements ZAFieldInstance
{
    /** The field type of expressions (plain columns are 100). */
    static final int EXPR_FIELD_TYPE = 101;

    private final ZDBRequest req;
    private final Row row;
    private final String expression;
    private final Object subType;
    private final ZAOperation opInst;
    private Object[] viewCol;
    private WindowFnProp wfp;

    public ZAExprFieldInstance(ZDBRequest req, ChartContext ctx, DataObject config, Row row) throws Exception
    {
        this.req = req;
        this.row = row;
        Row exprRow = config.getRow("ZAViewColExpr", row);
        this.expression = exprRow == null ? null : (String) exprRow.get(4);
        this.subType = exprRow == null ? null : exprRow.get(3);
        this.opInst = new ZAExprAggrOperation((String) row.get(4));
    }

    public ZAOperation getZAOperation()
    {
        return opInst;
    }

    /** A numeric column of the expression's display name. */
    public Object[] getViewCol()
    {
        if (viewCol == null)
        {
            viewCol = new Object[76];
            viewCol[0] = row.get(1);
            viewCol[1] = "EXPR_" + row.get(1); // No I18N
            viewCol[2] = row.get(16);
            viewCol[5] = Boolean.TRUE;
            viewCol[6] = "NUMBER"; // No I18N
            viewCol[10] = -1;
            viewCol[12] = Boolean.TRUE;
            viewCol[14] = 0;
            viewCol[15] = -1;
            viewCol[17] = subType;
            viewCol[19] = expression;
            viewCol[23] = Boolean.FALSE;
        }
        return viewCol;
    }

    public Object[] getViewCol(int opCode) throws Exception
    {
        return getViewCol();
    }

    public List<Object[]> getColDetails() throws Exception
    {
        return Collections.emptyList();
    }

    public List<Object[]> getColMetaList() throws Exception
    {
        return Collections.emptyList();
    }

    public String getDisplayName() throws Exception
    {
        return (String) row.get(16);
    }

    public boolean isStatFuncCol()
    {
        return false;
    }

    public String getDisplayOperation(String displayField)
    {
        return displayField;
    }

    public Long getId() throws Exception
    {
        return (Long) row.get(1);
    }

    public String getDisplayValueForLabel() throws Exception
    {
        return getDisplayName();
    }

    public int getFieldType() throws Exception
    {
        return EXPR_FIELD_TYPE;
    }

    public String getDisplayColName() throws Exception
    {
        return getDisplayName();
    }

    public void setWindowFnProp(WindowFnProp fprop)
    {
        this.wfp = fprop;
    }

    public WindowFnProp getWindowFnProp()
    {
        return wfp;
    }

    public Long getTableObjId()
    {
        return null;
    }

    public List<ZRTable> getTablesList() throws Exception
    {
        return new ArrayList<ZRTable>();
    }

    public boolean isCusJoinAggFormula()
    {
        return false;
    }

    public Integer getGeoRole(Row r) throws Exception
    {
        return null;
    }

    public List<Long> getTableObjIdList()
    {
        return new ArrayList<Long>();
    }

    public boolean isMeasure()
    {
        return true;
    }

    public String getTableName() throws Exception
    {
        return null;
    }

    public ZDBRequest getZDBRequest()
    {
        return req;
    }

    public String getOperation()
    {
        return (String) row.get(4);
    }

    public Set<Long> getColId() throws Exception
    {
        return new HashSet<Long>();
    }

    public Long getReferenceRowId()
    {
        return null;
    }

    public List<Long> getProcessingTableSet() throws Exception
    {
        return new ArrayList<Long>();
    }

    public boolean isExprCol()
    {
        return true;
    }
}
