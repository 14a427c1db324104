/*
 * Operations that a request's action parameter can select; HAAction maps the text to a constant by
 * exact name.
 */
package com.adventnet.zoho.db.onpremise.ha;

public enum HAActionType
{
	STANDBY_STARTUP_NOTIFY,
	STANDBY_REPL_ERROR,
	GET_HA_INFO, 
	CONFIGURE_STANDBY, 
	UPDATE_STANDBY, 
	DELETE_STANDBY, 
	PRIMARY_HA_STATUS,
}
