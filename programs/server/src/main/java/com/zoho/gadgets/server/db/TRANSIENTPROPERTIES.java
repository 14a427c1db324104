/*
 * Names the TransientProperties table and its key, value and creation-time columns as constants.
 */
package com.zoho.gadgets.server.db;

public class TRANSIENTPROPERTIES {
	
	public static final String TABLE="TransientProperties";
	public static final String PROPERTYID="PROPERTYID";
	public static final String KEY="KEY";
	public static final String VALUE="VALUE";
	public static final String CREATED_TIME="CREATED_TIME";

}
