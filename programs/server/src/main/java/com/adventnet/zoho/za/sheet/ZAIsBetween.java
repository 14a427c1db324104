/*
 * Condition that holds when the cell value lies between a start bound and an end bound, both
 * inclusive.
 */
package com.adventnet.zoho.za.sheet;

import java.math.BigDecimal;

class ZAIsBetween extends ZACondFormEvaluator
{
    protected BigDecimal valOfStartCond;
    protected BigDecimal valOfEndCond;
    
    public ZAIsBetween( BigDecimal valOfCell, BigDecimal valOfStartCond, BigDecimal valOfEndCond )
    {
        this.valOfCell = valOfCell;
        this.valOfStartCond = valOfStartCond;
        this.valOfEndCond = valOfEndCond;
    }
    
    @Override
    boolean evalCond()
    {
        // Example: 5 between 1 and 5 passes, while 6 does not. If any of the three values is null,
        // or the start exceeds the end, the condition fails.
        if( valOfCell != null && valOfStartCond != null && valOfEndCond != null &&
            valOfCell.compareTo( valOfStartCond ) >= 0 && valOfCell.compareTo( valOfEndCond ) <= 0 ) 
        {
            return true;
        }
        return false;
    }
}
