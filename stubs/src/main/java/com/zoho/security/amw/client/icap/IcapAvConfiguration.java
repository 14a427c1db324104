// Stand-in for the maker's security library.
package com.zoho.security.amw.client.icap;

public interface IcapAvConfiguration
{
}
