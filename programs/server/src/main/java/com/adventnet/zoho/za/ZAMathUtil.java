package com.adventnet.zoho.za;

import java.math.BigDecimal;

/** Numbers as the chart settings show them. */
public class ZAMathUtil
{
    /** The number without trailing zeros of its fraction: 5.0 gives "5", 2.50 gives "2.5"; null gives null. */
    public static String remDecimalZero( Double value )
    {
        if( value == null )
        {
            return null;
        }
        if( value.isNaN() || value.isInfinite() )
        {
            return value.toString();
        }
        BigDecimal d = new BigDecimal( value.toString() ).stripTrailingZeros();
        return d.scale() < 0 ? d.setScale( 0 ).toPlainString() : d.toPlainString();
    }
}
