/*
 * Parses date text with a Java date pattern and reports that pattern rewritten in spreadsheet
 * notation as its format; text that fails to parse is logged and returned as the string.
 */
package com.adventnet.zoho.db.exportutil;

import com.aspose.cells.ICustomParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateParserForXLS implements ICustomParser {

	private SimpleDateFormat parser = null;
    private String dateFormatForXLS=null;
    private static final Logger LOGGER = Logger.getLogger(DateParserForXLS.class.getName());  

    /**
     * EEEE is replaced before EEE so a full weekday becomes DDDD rather than DDD plus a stray E.
     * For example, "EEEE hh:mm a" becomes "DDDD hh:mm AM/PM", while parsing keeps the original
     * Java pattern.
     */
    public DateParserForXLS(String dateFormat) {
    	// Translate the Java date pattern into the spreadsheet's format notation
    	dateFormatForXLS=dateFormat.replace("a", "AM/PM").replace("EEEE", "DDDD").replace("EEE", "DDD");
    	parser= new SimpleDateFormat(dateFormat);
    }

	public Object parseObject(String value) 
	{
		try 
		{	      
			 Date parseValue=parser.parse(value);
			 return parseValue;
		} 
 		catch (ParseException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
       	return value;
	}
	public String getFormat() {
	    return dateFormatForXLS;
	}

}
