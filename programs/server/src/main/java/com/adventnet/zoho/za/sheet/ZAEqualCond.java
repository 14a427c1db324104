/*
 * Condition that holds when the cell value equals the condition value.
 */
package com.adventnet.zoho.za.sheet;

import java.math.BigDecimal;

class ZAEqualCond extends ZACondFormEvaluator
{
    ZAEqualCond( BigDecimal valOfCell, BigDecimal valOfCond )
    {
        this.valOfCell = valOfCell;
        this.valOfCond = valOfCond;
    }
    
    @Override
    boolean evalCond()
    {
        // Uses compareTo, so 2.0 and 2.00 count as equal; a null on either side means no match.
        if( valOfCell != null && valOfCond != null && valOfCell.compareTo( valOfCond ) == 0 ) 
        {
            return true;
        }
        return false;
    }
}
