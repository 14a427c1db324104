/*
 * Condition that holds when the cell value is at or above the condition value.
 */
package com.adventnet.zoho.za.sheet;

import java.math.BigDecimal;

class ZAGreaterThanEqual extends ZACondFormEvaluator
{
    public ZAGreaterThanEqual( BigDecimal valOfCell, BigDecimal valOfCond )
    {
        this.valOfCell = valOfCell;
        this.valOfCond = valOfCond;
    }
    
    @Override
    boolean evalCond()
    {
        // Compares numerically through compareTo, so 5.0 against 5 passes; any null value fails.
        if( valOfCell != null && valOfCond != null && valOfCell.compareTo( valOfCond ) >= 0 ) 
        {
            return true;
        }
        return false;
    }
}
