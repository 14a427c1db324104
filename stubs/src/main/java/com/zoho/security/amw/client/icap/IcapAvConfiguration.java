// Stand-in for the maker's security library.
package com.zoho.security.amw.client.icap;

/** Where the ICAP antivirus server that scans uploads runs, and how it takes previews. */
public interface IcapAvConfiguration
{
	String getHost();

	int getPort();

	String getService();

	Integer getPreviewSize();

	boolean isPreviewModeSupported();
}
