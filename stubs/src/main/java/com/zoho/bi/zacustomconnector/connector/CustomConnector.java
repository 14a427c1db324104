// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.connector;

/** A connection of a workspace to a custom connector. */
public abstract class CustomConnector
{
	/** Deletes the connection (mode 1: with its workspace restored, 2: to trash it). */
	public abstract void deleteConnector(int mode, Object request) throws Exception;

	/** Enables the connection's tables again and tells what is to be restored. */
	public abstract CustomConnectorUtil.CustomConnectorDetsHolder enableTablesAlone(Object request) throws Exception;
}
