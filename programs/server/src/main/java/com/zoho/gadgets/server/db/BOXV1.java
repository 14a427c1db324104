/*
 * Names the BoxToken table and its columns as string constants. BOXID and BOXEMAIL differ from
 * their column strings, which start with ENC_, as the two token constants do.
 */
package com.zoho.gadgets.server.db;

public final class BOXV1{
	
	public static final String TABLE="BoxToken";
	public static final String BOXTOKENID="BOXTOKENID";
	public static final String ZUID="ZUID";
	public static final String ZSERVICE="ZSERVICE";
	public static final String ACCESSTOKENTIME="ACCESSTOKENTIME";
	public static final String REFRESHTOKENTIME="REFRESHTOKENTIME";
	public static final String IPADDRESS="IPADDRESS";
	public static final String BOXID="ENC_BOXID";
	public static final String BOXEMAIL="ENC_BOX_EMAIL";
	public static final String ENC_ACCESSTOKEN="ENC_ACCESSTOKEN";
	public static final String ENC_REFRESHTOKEN="ENC_REFRESHTOKEN";
}
