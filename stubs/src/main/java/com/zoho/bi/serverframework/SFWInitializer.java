// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework;

/** The server's hook into the framework: settings it resolves itself before sfwprops are read. */
public interface SFWInitializer
{
	/** The value for key, or null to let the framework's own properties answer. */
	String getProperty(String key);
}
