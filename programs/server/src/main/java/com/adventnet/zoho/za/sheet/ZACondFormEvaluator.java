/*
 * Base for numeric conditions: holds the cell value and condition value that each subclass's
 * evalCond compares.
 */
package com.adventnet.zoho.za.sheet;

import java.math.BigDecimal;

abstract class ZACondFormEvaluator 
{
    BigDecimal valOfCell = null;
    BigDecimal valOfCond = null;
    
    abstract boolean evalCond();

}
