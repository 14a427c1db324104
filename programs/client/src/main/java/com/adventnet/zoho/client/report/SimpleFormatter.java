/*
 * Formats each log record as a newline, the current time with zone, a colon, then the message.
 */
package com.adventnet.zoho.client.report;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleFormatter extends Formatter 
{
	Date dat = new java.util.Date ();
	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss z");

	/**
	 * Synchronized because every call mutates the shared Date and formatter.
	 */
	public synchronized String format(LogRecord record) {
    		// Stamps the time of formatting, not the record's creation time.
    		dat.setTime(System.currentTimeMillis());    		
    		return "\n"+sdf.format(dat)+":"+formatMessage(record);		
	}	
}
