/*
 * Condition that holds when the cell value is strictly greater than the condition value.
 */
package com.adventnet.zoho.za.sheet;

import java.math.BigDecimal;

class ZAGreaterCond extends ZACondFormEvaluator {
    ZAGreaterCond(BigDecimal valOfCell, BigDecimal valOfCond)
    {
        this.valOfCell = valOfCell;
        this.valOfCond = valOfCond;
    }
    
    @Override
    boolean evalCond()
    {
        // Equal values such as 5 and 5 fail, and a null on either side fails too.
        if( valOfCell != null && valOfCond != null && valOfCell.compareTo( valOfCond ) > 0 ) 
        {
            return true;
        }
        return false;
    }

}
