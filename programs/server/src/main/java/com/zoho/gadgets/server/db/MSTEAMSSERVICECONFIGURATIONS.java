/*
 * Names the MSTeamsServiceConfigurations table and its columns as string constants, with no state
 * or behavior. Each value equals its field name, so none of these columns carries an ENC_ prefix.
 */
package com.zoho.gadgets.server.db;

public class MSTEAMSSERVICECONFIGURATIONS {


	public static final String TABLE="MSTeamsServiceConfigurations";
	public static final String CONFIGURATION_ID="CONFIGURATION_ID";
	public static final String ZSERVICE="ZSERVICE";
	public static final String MS_TEAMS_ENTITY_ID="MS_TEAMS_ENTITY_ID";
	public static final String MS_TEAMS_ENTITY_TYPE="MS_TEAMS_ENTITY_TYPE";
	public static final String CONFIGURED_BY_AAD_ID="CONFIGURED_BY_AAD_ID";
	public static final String INSTALLATION_TIME="INSTALLATION_TIME";
	public static final String LAST_ACCESS_TIME="LAST_ACCESS_TIME";
	public static final String ZOHO_SERVICE_CONFIGURATIONS="ZOHO_SERVICE_CONFIGURATIONS";


}
