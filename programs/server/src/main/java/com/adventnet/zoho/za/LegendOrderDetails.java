package com.adventnet.zoho.za;

import java.util.ArrayList;
import java.util.List;

/**
 * A legend entry as the client sent it: the legend's value, its original and shown value, its
 * colour and the key of its instance, with the sub types and operations of a date legend.
 */
public class LegendOrderDetails
{
    public Object legendValue;
    public Object originalValue;
    public String displayValue;
    public String color;
    public String instKey;
    public List<Integer> subTypes = new ArrayList<Integer>();
    public List<String> operations = new ArrayList<String>();

    public LegendOrderDetails( Object legendValue , Object originalValue , String displayValue , String color , String instKey )
    {
        this.legendValue = legendValue;
        this.originalValue = originalValue;
        this.displayValue = displayValue;
        this.color = color;
        this.instKey = instKey;
    }

    public void addSubType( Integer subType )
    {
        subTypes.add( subType );
    }

    public void addOperation( String operation )
    {
        operations.add( operation );
    }
}
