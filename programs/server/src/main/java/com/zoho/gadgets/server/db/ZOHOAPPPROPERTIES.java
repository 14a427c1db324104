/*
 * Names the ZohoAppProperties table and its columns as constants. The class is final but has no
 * private constructor, so it can still be instantiated.
 */
package com.zoho.gadgets.server.db;

public final class ZOHOAPPPROPERTIES
{
	
	public static final String TABLE="ZohoAppProperties";
	public static final String PROPERTYID="PROPERTYID";
	public static final String CLIENTKEY="CLIENTKEY";
	public static final String ZSERVICE="ZSERVICE";
	public static final String SCOPES="SCOPES";
	public static final String INTEGRATEDSERVICE="INTEGRATEDSERVICE";
	public static final String SERVICENAME="SERVICENAME";
}
