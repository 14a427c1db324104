/*
 * Names the GoogleToken table and its columns as string constants for query code, with a private
 * constructor so no instances are created outside the class.
 */
package com.adventnet.zc.server.db;

public final class GOOGLETOKEN {

	public static final String TABLE = "GoogleToken";
	public static final String GOOGLETOKENID = "GOOGLETOKENID";
	public static final String ZUID = "ZUID";
	public static final String GSERVICE = "GSERVICE";
	/**
	 * GTOKEN and ACCESSTOKEN map to column strings that carry an ENC_ prefix.
	 */
	public static final String GTOKEN = "ENC_GTOKEN";
	public static final String ACCESSTOKEN = "ENC_ACCESSTOKEN";
	public static final String REFTOKENTIME = "REFTOKENTIME";
	public static final String ACCTOKENTIME = "ACCTOKENTIME";
	public static final String IPADDRESS = "IPADDRESS";
	public static final String ZSERVICE = "ZSERVICE";

		private GOOGLETOKEN() {
	        /// Avoid object creation
	    }
	}
