/*
 * Converts cell text into typed values for Aspose Cells according to a data type and format
 * pattern, and returns the original string when parsing fails.
 */
package com.adventnet.zoho.db.exportutil;

import com.aspose.cells.ICustomParser;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomParserForXLS implements ICustomParser{
	
	private String formatString=null;
	
	private static final Logger LOGGER = Logger.getLogger(CustomParserForXLS.class.getName());
	private String dataType=null;
	
	public CustomParserForXLS(String formatString,String dataType)
	{
		this.formatString=formatString;
		this.dataType=dataType;
	}

    /**
     * DATE and DATE_AS_DATE parse with formatString as a date pattern, PERCENT parses with it as a
     * decimal pattern, and anything else becomes a BigDecimal, so "12.50" yields 12.50. On any
     * failure the text is logged and returned unchanged, so "n/a" stays "n/a".
     */
    public Object parseObject(String value) 
    {
    	 try
    	 {
    		if(dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATE_AS_DATE") )
    		{
    			SimpleDateFormat format=new SimpleDateFormat(formatString);
    			Date date=format.parse(value);
    			return date;
    		}
    		else if(dataType.equalsIgnoreCase("PERCENT"))
    		{
    			DecimalFormat parsedVal=new DecimalFormat(formatString);
    			return parsedVal.parse(value);
    		}
    		else
    		{
    			Number parsedVal=new BigDecimal(value);
    			return parsedVal;
    		}
    	 }
    	 catch(Exception ex)
    	 {
    		 LOGGER.log(Level.INFO,"The value '"+value+"' cannot be parsed as "+dataType);
    	 }
    	 return value;
    }

    public String getFormat() 
    {
    	return formatString;
    }
}
