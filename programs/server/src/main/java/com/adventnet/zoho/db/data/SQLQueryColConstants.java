package com.adventnet.zoho.db.data;

public interface SQLQueryColConstants {
    /** The details of a generic plain text column, for values that are formatted as group-by text. */
    public static final Object[] GEN_TEXT_COL = genTextCol();

    private static Object[] genTextCol() {
        Object[] viewCol = new Object[76];
        viewCol[1] = "GEN_TEXT_COL"; // No I18N
        viewCol[5] = Boolean.TRUE;
        viewCol[6] = "PLAIN"; // No I18N
        viewCol[12] = "PLAIN"; // No I18N
        viewCol[17] = com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI.PLAIN;
        viewCol[23] = Boolean.FALSE;
        viewCol[32] = 0;
        viewCol[33] = 0;
        viewCol[34] = Boolean.FALSE;
        viewCol[36] = Boolean.FALSE;
        viewCol[44] = 0;
        viewCol[45] = Boolean.FALSE;
        return viewCol;
    }
}
