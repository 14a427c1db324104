package com.adventnet.zoho.db.metadata.formula;

import com.adventnet.zoho.db.common.ZDBRequest;

public class FormulaResaveUtil {
    public static Object[] getFormulaInfo(long id, boolean flag) {
        throw new UnsupportedOperationException("FormulaResaveUtil.getFormulaInfo not written yet");
    }

    public static String resaveFormula(ZDBRequest request) {
        throw new UnsupportedOperationException("FormulaResaveUtil.resaveFormula not written yet");
    }
}
