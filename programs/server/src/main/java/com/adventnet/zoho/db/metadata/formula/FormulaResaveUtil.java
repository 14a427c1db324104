package com.adventnet.zoho.db.metadata.formula;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Saves custom formulas again, as migrations that change how formulas translate need. */
public class FormulaResaveUtil {
    private static final Logger LOGGER = Logger.getLogger(FormulaResaveUtil.class.getName());

    /**
     * The custom formula of the column: [0] display name, [1] display expression, [2] object id
     * of its table, [3] ZUID of the table's owner; null when the column has no formula.
     */
    public static Object[] getFormulaInfo(long colId, boolean flag) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForQTDetails", new Object[][] {{"REFCOLS", colId}});
        Object[] data = SQLQueryAPI.getFirstResultAsArray(sql, null);
        if (data == null) {
            return null;
        }
        Long objId = (Long) data[0];
        return new Object[] {data[1].toString(), data[2].toString(), objId, ZDBZIDUtil.getZUIDFromObjId(objId, null)};
    }

    /**
     * Saves the custom formula FORMULAID again, with DISPLAY_EXPR as its expression when given.
     * Answers "Success", or the failure's text.
     */
    public static String resaveFormula(ZDBRequest request) {
        try {
            long colId = Long.parseLong(request.getRequiredParam("FORMULAID"));
            Object[] info = getFormulaInfo(colId, false);
            if (info == null) {
                return "No formula for column " + colId; // No I18N
            }
            String dispExpr = request.getParam("DISPLAY_EXPR");
            ZDBCustomFormula.addDerivedField((Long) info[2], (String) info[0], dispExpr != null ? dispExpr : (String) info[1], colId, request, null, false);
            return "Success"; // No I18N
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while resaving custom formula ", ex);
            return ex.getCause() != null ? ex.getCause().toString() : String.valueOf(ex.getMessage());
        }
    }
}
